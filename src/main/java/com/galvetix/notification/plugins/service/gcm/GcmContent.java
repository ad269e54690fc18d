/*
 * Turns one queued push record plus its application settings into the bytes of a GCM send request,
 * either as a JSON body or as form-encoded text. Both builders read per-message values from the
 * queue record first. They fall back to the application record when a string there is null or
 * empty or a number is negative, so a negative number means unset at both levels. The JSON builder
 * also measures its data object against a per-device or default cap and throws rather than return
 * an oversized body. Each builder returns UTF-8 bytes and throws when the record has no device.
 */
package com.galvetix.notification.plugins.service.gcm;

import com.galvetix.format.json.JsonObject;
import com.galvetix.notification.PushNotificationQueueRecord;

import java.net.URLEncoder;

public class GcmContent
{
  public static final int MAX_SIZE_REG_ID = 4096;
  /**
   * Default cap, in characters, on the JSON data object when the device record gives a negative
   * sizeMaxPayload.
   */
  public static final int MAX_SIZE_PAYLOAD = 4096;
  public static final int MAX_SIZE__NOTIFICATION_PAYLOAD = 2048;


  /**
   * Appends JSON by hand into one builder, escaping each string value; the HTTP handler picks this
   * builder when the application format is 0. A protocol of 1 or below writes to,
   * restricted_package_name and dry_run, while a higher protocol writes to, message_id and
   * delivery_receipt_requested instead.
   */
  public static byte[] composeJson(GcmApplicationRecord ar, PushNotificationQueueRecord rq)
    throws Exception
  {
    // Both branches below read the device id and later the device counter, so a missing device
    // fails before anything is built.
    if (rq.recordDevice == null) {
      throw new Exception("GCM-Content: No Device Record: id=" + rq.idMessage);
    }

    StringBuilder sb = new StringBuilder();
    if (ar.protocol <= 1) {
      sb.append("{\"to\":\"");
      JsonObject.escape(rq.recordDevice.idDevice, sb);
      sb.append("\"");
      if (ar.namePackageRestricted != null && ar.namePackageRestricted.length() > 0) {
        sb.append(",\"restricted_package_name\":\"");
        JsonObject.escape(ar.namePackageRestricted, sb);
        sb.append("\"");
      }
      if (rq.dry_run || ar.flagDryRun) {
        sb.append(",\"dry_run\":true");
      }
    }
    else {
      sb.append("{\"to\":\"");
      JsonObject.escape(rq.recordDevice.idDevice, sb);
      sb.append("\"");
      sb.append(",\"message_id\":\"").append(rq.idMessage).append("\"");
      if (ar.flagDeliveryReceiptRequested) {
        sb.append(",\"delivery_receipt_requested\":true");
      }
    }

    // The notification object is written only when there is a message; its title falls back from
    // the record's title to the application's nameTitle to the literal Notification.
    if (ar.flagUseNotificationKey && rq.message != null) {
      // GCM Notification Key
      sb.append(",\"notification\":{\"text\":\"");
      JsonObject.escape(rq.message, sb);
      sb.append("\",\"title\":\"");
      if (rq.title != null && rq.title.length() > 0) {
        JsonObject.escape(rq.title, sb);
      }
      else if (ar.nameTitle != null && ar.nameTitle.length() > 0) {
        JsonObject.escape(ar.nameTitle, sb);
      }
      else {
        sb.append("Notification");
      }
      sb.append("\"}");
    }

    //----------------------------------------
    // common fields
    //----------------------------------------
    if (rq.content_available) {
      sb.append(",\"content_available\":true");
    }
    // Negative means unset: rq.priority -1 with ar.priority 10 writes priority 10, and when both
    // are negative the field is left out.
    short priority = rq.priority;
    if (priority < 0) {
      priority = ar.priority;
    }
    if (priority >= 0) {
      sb.append(",\"priority\":").append(priority);
    }
    String collapsekey = null;
    if (rq.collapsekey != null && rq.collapsekey.length() > 0) {
      collapsekey = rq.collapsekey;
    }
    else if (ar.nameCollapsekey != null && ar.nameCollapsekey.length() > 0) {
      collapsekey = ar.nameCollapsekey;
    }
    if (collapsekey != null) {
      sb.append(",\"collapse_key\":\"");
      JsonObject.escape(collapsekey, sb);
      sb.append("\"");
    }

    // time_to_live follows the same rule, with a negative record value taking ar.lenExpires.
    long expires = rq.expires;
    if (expires < 0) {
      expires = ar.lenExpires;
    }
    if (expires >= 0) {
      sb.append(",\"time_to_live\":").append(expires);
    }
    if (ar.flagDelayWhileIdle) {
      sb.append(",\"delay_while_idle\":true");
    }

    // The badge counter falls back to the device record's counter when the message carries none.
    short counter = rq.counter;
    if (counter < 0) {
      counter = rq.recordDevice.counter;
    }

    boolean flagOpenData = false;
    if (ar.flagUseDataKey && rq.message != null) {
      flagOpenData = true;
    }

    // The data object is emitted for an open message, a badge or any non-null custom value; a
    // custom value that is neither String nor JsonObject still yields an empty data object.
    if (flagOpenData || counter >= 0 || rq.custom != null) {
      // Marks where the data object starts so its size can be measured afterwards, counting from
      // the leading comma.
      int index = sb.length();
      sb.append(",\"data\":{");
      // true once an entry was written, so the next one needs a comma
      boolean flagComma = false;
      if (flagOpenData) {
        if (ar.nameKeyMessage != null && ar.nameKeyMessage.length() > 0) {
          sb.append("\"");
          JsonObject.escape(ar.nameKeyMessage, sb);
          sb.append("\":\"");
        }
        else {
          sb.append("\"message\":\"");
        }
        JsonObject.escape(rq.message, sb);
        sb.append("\"");
        flagComma = true;
      }
      if (counter >= 0) {
        if (flagComma) sb.append(",\"badge\":");
        else sb.append("\"badge\":");
        sb.append(counter);
        flagComma = true;
      }
      if (rq.custom != null) {
        if (rq.custom instanceof String) {
          // A String custom value is spliced in verbatim, so it must already be a comma-separated
          // run of JSON members without surrounding braces.
          String s = (String) rq.custom;
          if (s.length() > 0) {
            if (flagComma) sb.append(',');
            sb.append(s);
          }
        }
        else if (rq.custom instanceof JsonObject) {
          // Outer braces are removed so the object's members merge into data; for example {"a":1}
          // becomes "a":1.
          String j = String.valueOf(((JsonObject)rq.custom).toJson()).trim();
          if (j.length() >= 2 && j.charAt(0) == '{' && j.charAt(j.length() - 1) == '}') {
            j = j.substring(1, j.length() - 1).trim();
          }
          if (j.length() > 0) {
            if (flagComma) sb.append(',');
            sb.append(j);
          }
        }
      }
      sb.append('}');

      //-- Check size
      int sizeMaxPayload;
      if (rq.recordDevice.sizeMaxPayload >= 0) {
        sizeMaxPayload = rq.recordDevice.sizeMaxPayload;
      }
      else {
        sizeMaxPayload = MAX_SIZE_PAYLOAD;
      }

      // Counts characters rather than UTF-8 bytes; for example ,"data":{"badge":3} is 19
      // characters against the default cap of 4096.
      int sizePayload = sb.length() - index;
      if (sizePayload > sizeMaxPayload) {
        throw new Exception("GCM-Content: Payload Size over: id=" + rq.idMessage + " size=" + sizePayload);
      }
    }
    // Closes the top-level object opened by the to field.
    sb.append("}");

    //-- JSON
    return sb.toString().getBytes("UTF-8");
  }


  /**
   * Builds a form-encoded body with the same fallbacks as composeJson; values are URL-encoded, but
   * a String custom value is appended as-is after an ampersand, so it must already be encoded
   * key=value pairs. Unlike composeJson it writes no priority or content_available fields and
   * applies no size cap.
   */
  public static byte[] composePlainText(GcmApplicationRecord ar, PushNotificationQueueRecord rq)
    throws Exception
  {
    if (rq.recordDevice == null) {
      throw new Exception("GCM-Content: No Device Record: id=" + rq.idMessage);
    }

    //-- request params
    StringBuilder sb = new StringBuilder();
    sb.append("registration_id=").append(URLEncoder.encode(rq.recordDevice.idDevice, "UTF-8"));
    if (ar.namePackageRestricted != null && ar.namePackageRestricted.length() > 0) {
      sb.append("&restricted_package_name=").append(ar.namePackageRestricted);
    }
    if (rq.dry_run || ar.flagDryRun) {
      sb.append("&dry_run=true");
    }

    if (ar.flagUseNotificationKey && rq.message != null) {
      // GCM Notification Key
      sb.append("&notification.text=").append(URLEncoder.encode(rq.message, "UTF-8"));
      sb.append("&notification.title=");
      if (rq.title != null && rq.title.length() > 0) {
        sb.append(URLEncoder.encode(rq.title, "UTF-8"));
      }
      else if (ar.nameTitle != null && ar.nameTitle.length() > 0) {
        sb.append(URLEncoder.encode(ar.nameTitle, "UTF-8"));
      }
      else {
        sb.append("Notification");
      }
    }

    //----------------------------------------
    // common fields
    //----------------------------------------
    String collapsekey = null;
    if (rq.collapsekey != null && rq.collapsekey.length() > 0) {
      collapsekey = rq.collapsekey;
    }
    else if (ar.nameCollapsekey != null && ar.nameCollapsekey.length() > 0) {
      collapsekey = ar.nameCollapsekey;
    }
    if (collapsekey != null) {
      sb.append("&collapse_key=").append(URLEncoder.encode(collapsekey, "UTF-8"));
    }

    long expires = rq.expires;
    if (expires < 0) {
      expires = ar.lenExpires;
    }
    if (expires >= 0) {
      sb.append("&time_to_live=").append(expires);
    }
    if (ar.flagDelayWhileIdle) {
      sb.append("&delay_while_idle=true");
    }

    short counter = rq.counter;
    if (counter < 0) {
      counter = rq.recordDevice.counter;
    }
    if (counter >= 0) {
      // Data entries take the data. prefix, so a counter of 3 becomes data.badge=3.
      sb.append("&data.badge=").append(counter);
    }
    if (rq.custom instanceof String) {
      String s = (String) rq.custom;
      if (s.length() > 0) {
        sb.append('&').append(s);
      }
    }

    //-- Append OpenData
    if (ar.flagUseDataKey && rq.message != null) {
      if (ar.nameKeyMessage != null && ar.nameKeyMessage.length() > 0) {
        sb.append("&data.").append(ar.nameKeyMessage).append('=');
      }
      else {
        sb.append("&data.message=");
      }
      sb.append(URLEncoder.encode(rq.message, "UTF-8"));
    }

    //-- Plain-Text
    return sb.toString().getBytes("UTF-8");
  }
}
