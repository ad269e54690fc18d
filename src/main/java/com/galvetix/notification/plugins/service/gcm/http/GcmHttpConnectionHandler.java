/*
 * Sends queued push messages to GCM by HTTP POST, one request per message through a connection
 * object that is replaced after each send. The constructor opens the first connection. Each
 * sendNotification call checks expiry, composes the body through GcmContent, writes it and reads
 * the status, and for 2xx replies also reads the body. It then removes devices reported as
 * unregistered or updates device ids that the server returns. Every successful send ends by
 * preparing a fresh connection with openConnectionSub, so sendNotification can be called again
 * without reopening. I/O failures clear the shared flagActiveConnection under the instance lock
 * and rethrow.
 */
package com.galvetix.notification.plugins.service.gcm.http;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.format.json.JsonByteParser;
import com.galvetix.format.json.JsonString;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.notification.plugins.service.gcm.GcmApplicationRecord;
import com.galvetix.notification.plugins.service.gcm.GcmConnectionBase;
import com.galvetix.notification.plugins.service.gcm.GcmContent;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class GcmHttpConnectionHandler extends GcmConnectionBase
{
  public static final String CONNECTION_SERVER = "https://gcm-http.googleapis.com/gcm/send";


  /**
   * Connection for the current request; replaced by openConnectionSub after every send because one
   * HttpURLConnection carries one request.
   */
  private HttpURLConnection con = null;
  /**
   * Built once from ar.serverConnection and reused for every later connection object.
   */
  private URL urlHttpConnection = null;


  /**
   * Opens at construction, so the handler is ready to send as soon as it exists; a bad server URL
   * or setup error fails the constructor.
   */
  public GcmHttpConnectionHandler(GcmApplicationRecord ar, PushNotificationManager mgr, Logging log)
    throws Exception
  {
    super(ar, mgr, log);
    openConnection();
  }


  /**
   * Counts the connection in the shared TLS counter only for protocol 0, mirrored by
   * closeConnection, and builds the log prefix on first open so later opens reuse it.
   */
  @Override
  public void openConnection() throws Exception
  {
    openConnectionSub();

    //----------------------------------------
    //-- Increment TLS Counter
    //----------------------------------------
    if (ar.protocol == 0) {
      TlsCommon.doIncrementCounter();
    }

    if (log != null) {
      StringBuilder sb = new StringBuilder();
      // The prefix combines tid and the application id and is reused by every later log line of
      // this handler.
      if (szLogPrefix == null) {
        sb.append("pn: gcm: http-con.").append(tid);
        sb.append(": idApp=").append(ar.idApp);
        szLogPrefix = sb.toString();
      }
      else {
        sb.append(szLogPrefix);
      }

      sb.append(": open at ").append(StrDate.dateSimple());
      log.filewriteln(sb.toString());
    }
  }


  /**
   * sub-method for openConnection()
   */
  protected void openConnectionSub() throws Exception
  {
    //----------------------------------------
    // Reconnect processing
    //----------------------------------------
    if (urlHttpConnection == null) {
      urlHttpConnection = new URL(ar.serverConnection);
    }

    // Protocol 0 requires an https URL, since the cast to HttpsURLConnection fails otherwise;
    // other protocols accept any HttpURLConnection.
    if (ar.protocol == 0) {
      con = (HttpsURLConnection)urlHttpConnection.openConnection();
    }
    else {
      con = (HttpURLConnection) urlHttpConnection.openConnection();
    }

    // No network traffic happens yet; these settings only prepare the request, which connects when
    // sendNotification asks for the output stream.
    con.setDoOutput(true);
    con.setDoInput(true);
    con.setRequestMethod("POST");
    con.setConnectTimeout(ar.timeoutConnect);
    con.setReadTimeout(ar.timeoutRead);

    //-- Set-Header
    if (ar.keyAPI != null) {
      con.setRequestProperty("Authorization", "key=" + ar.keyAPI);
    }
    // Format 0 matches GcmContent.composeJson and any other value matches composePlainText, the
    // same choice sendNotification makes.
    if (ar.format == 0) {
      con.setRequestProperty("Content-Type", "application/json");
    }
    else {
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    }
    con.setRequestProperty("Accept", "*/*");

    String s = ProductInfo.getProductName();
    if (s != null && s.length() > 0) {
      con.setRequestProperty("User-Agent", s);
    }

    // flagActiveConnection is read and written under this instance's lock throughout.
    synchronized (this) {
      flagActiveConnection = true;
    }
  }


  /** closes the connection */
  @Override
  protected void closeConnection()
  {
    // Disconnect errors are swallowed so the TLS counter and the flag below are still reset.
    try {
      con.disconnect();
    }
    catch (Exception e) {
    }

    //----------------------------------------
    //-- Decrement TLS Counter
    //----------------------------------------
    if (ar.protocol == 0) {
      TlsCommon.doDecrementCounter();
    }

    synchronized (this) {
      flagActiveConnection = false;
    }

    if (log != null) {
      StringBuilder sb = new StringBuilder();
      sb.append(szLogPrefix).append(": close at ").append(StrDate.dateSimple());
      log.filewriteln(sb.toString());
    }
  }


  @Override
  protected void sendNotification(PushNotificationQueueRecord rq) throws Exception
  {
    //----------------------------------------
    //-- check expired
    //----------------------------------------
    long timeQueue = System.currentTimeMillis() - rq.timeStamp;
    // rq.expires is in seconds and the queue time in milliseconds; expires 60 with 61000 ms queued
    // gives 60000 < 61000, so the message is dropped without sending or retry. Zero or negative
    // expires skips this check.
    if (rq.expires > 0 && rq.expires * 1000L < timeQueue) {
      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": error: expired-1 at ").append(StrDate.dateSimple());
        log.filewriteln(sb.toString());
      }
      if (mgr != null && mgr.logEvent != null) {
        mgr.doWriteEventLog(rq.recordDevice, "Sending Failed: Expired", rq);
      }
      return;
    }

    // lenAllowedRemainInQueue is compared directly with milliseconds; zero or negative disables
    // this check.
    if (ar.lenAllowedRemainInQueue > 0 && ar.lenAllowedRemainInQueue < timeQueue) {
      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": error: expired-2 at ").append(StrDate.dateSimple());
        log.filewriteln(sb.toString());
      }
      if (mgr != null && mgr.logEvent != null) {
        mgr.doWriteEventLog(rq.recordDevice, "Sending Failed: Expired", rq);
      }
      return;
    }

    //----------------------------------------
    //-- compose notification message
    //----------------------------------------
    byte[] arrByteContent = null;
    // A compose failure, such as a missing device or oversized data, drops only this message; the
    // connection stays usable and no exception escapes.
    try {
      if (ar.format == 0) {
        arrByteContent = GcmContent.composeJson(ar, rq);
      }
      else {
        arrByteContent = GcmContent.composePlainText(ar, rq);
      }
    }
    catch (Exception e) {
      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": error: compose: exception=").append(e.toString());
        sb.append(" at ").append(StrDate.dateSimple());
        log.filewriteln(sb.toString());
      }
      if (mgr != null && mgr.logEvent != null) {
        mgr.doWriteEventLog(rq.recordDevice, "Sending Failed: Compose Error: " + e.toString(), rq);
      }
      return;
    }

    //----------------------------------------
    //-- Send (Write Output Stream)
    //----------------------------------------
    {
      //----------------------------------------
      //-- get output stream
      //----------------------------------------
      OutputStream o = null;
      try {
        // Asking for the output stream is where the connection is made, so connect errors arrive
        // here and rethrow after the connection is marked inactive.
        o = con.getOutputStream();
      }
      catch (Exception e) {
        synchronized (this) {
          flagActiveConnection = false;
        }
        if (log != null) {
          StringBuilder sb = new StringBuilder();
          sb.append(szLogPrefix);
          sb.append(": idMsg=").append(rq.idMessage);
          sb.append(": error: output: exception=").append(e.toString());
          sb.append(" at ").append(StrDate.dateSimple());
          log.filewriteln(sb.toString());
        }
        if (mgr != null && mgr.logEvent != null) {
          mgr.doWriteEventLog(rq.recordDevice, "Sending Failed: Stream Error: " + e.toString(), rq);
        }
        throw e;
      }

      //----------------------------------------
      //-- write and flush
      //----------------------------------------
      try {
        o.write(arrByteContent);
        try {
          // A flush failure is ignored; errors from write go to the handler below.
          o.flush();
        }
        catch (Exception e) {
        }

        if (log != null) {
          StringBuilder sb = new StringBuilder();
          sb.append(szLogPrefix);
          sb.append(": idMsg=").append(rq.idMessage);
          sb.append(": sent at ").append(StrDate.dateSimple());

          if (ar.flagLogDumpMessage) {
            sb.append("\r\n================================================================================\r\n");
            sb.append(new String(arrByteContent));
            sb.append("\r\n================================================================================\r\n");
          }
          log.filewriteln(sb.toString());
        }
      }
      catch (Exception e) {
        //-- check retry count
        if (e instanceof SocketException || e instanceof SSLException) {
          if (rq.cntRetry < 3) {
            rq.cntRetry += 1;
            queueNotification(rq);
          }
        }

        synchronized (this) {
          flagActiveConnection = false;
        }
        if (log != null &&
            (!(e instanceof SocketException || e instanceof SSLException))) {
          StringBuilder sb = new StringBuilder();
          sb.append(szLogPrefix);
          sb.append(": idMsg=").append(rq.idMessage);
          sb.append(": error: send: exception=").append(e.toString());
          sb.append(" at ").append(StrDate.dateSimple());
          log.filewriteln(sb.toString());
        }
        if (mgr != null && mgr.logEvent != null) {
          mgr.doWriteEventLog(rq.recordDevice, "Sending Failed: Sending Error: " + e.toString(), rq);
        }
        throw e;
      }
      finally {
        // Closing the stream ends the request body before the response is read; close errors are
        // ignored.
        if (o != null) {
          try {
            o.close();
            o = null;
          }
          catch (Exception e) {
          }
        }
      }
    }

    //----------------------------------------
    //-- get response code
    //----------------------------------------
    int responseCode = 0;
    try {
      // Reading the status waits for the reply, bounded by ar.timeoutRead; a failure marks the
      // connection inactive and rethrows without an event log entry. Non-2xx bodies are never
      // read.
      responseCode = con.getResponseCode();

      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": response=").append(responseCode);
        sb.append(" at ").append(StrDate.dateSimple());
        log.filewriteln(sb.toString());
      }
      if (mgr != null && mgr.logEvent != null) {
        StringBuilder sbTemp = new StringBuilder();
        sbTemp.append("Sent Message: mid=").append(rq.idMessage);
        sbTemp.append(" response=").append(responseCode);
        mgr.doWriteEventLog(rq.recordDevice, sbTemp.toString(), rq);
      }
    }
    catch (Exception e) {
      synchronized (this) {
        flagActiveConnection = false;
      }
      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": error: read: exception=").append(e.toString());
        sb.append(" at ").append(StrDate.dateSimple());
        log.filewriteln(sb.toString());
      }
      throw e;
    }

    //-- Read response result
    //-- only for 2xx responses
    if (responseCode >= 200 && responseCode <= 299) {

      //----------------------------------------
      //-- get input stream
      //----------------------------------------
      InputStream is = null;
      int lenRead = 0;
      byte[] arrByteBuffer = null;
      try {
        // If getInputStream throws an IOException even on a 2xx status, the error stream is read
        // instead.
        try {
          is = con.getInputStream();
        }
        catch (IOException e) {
          is = con.getErrorStream();
        }

        // Fills a buffer of sizeRecvBuffer bytes until end of stream or until it is full; a full
        // buffer leaves len positive, and the rest then flows into a growing
        // ByteArrayOutputStream. With a 1024-byte buffer and a 1500-byte body, the first loop
        // stops at 1024, the second appends 476 more, and lenRead becomes 1500.
        arrByteBuffer = new byte[ar.sizeRecvBuffer];
        lenRead = 0;
        int len;
        while (true) {
          len = is.read(arrByteBuffer, lenRead, arrByteBuffer.length - lenRead);
          if (len < 0) {
            break;
          }
          lenRead += len;
          if (lenRead == arrByteBuffer.length) {
            //-- Too Large!!
            break;
          }
        }

        //-- check EOF or BUFFER
        if (len > 0) { // True: Buffer is filled
          ByteArrayOutputStream bo = new ByteArrayOutputStream(ar.sizeRecvBuffer*2);
          bo.write(arrByteBuffer, 0, lenRead);

          //-- buffer extend
          while (true) {
            len = is.read(arrByteBuffer);
            if (len < 0) {
              break;
            }
            bo.write(arrByteBuffer, 0, len);
            lenRead += len;
          }

          //-- Convert ByteArrayOutputStream
          arrByteBuffer = bo.toByteArray();
        }
      }
      catch (Exception e) {
        synchronized (this) {
          flagActiveConnection = false;
        }
        if (log != null) {
          StringBuilder sb = new StringBuilder();
          sb.append(szLogPrefix);
          sb.append(": idMsg=").append(rq.idMessage);
          sb.append(": error: read: exception=").append(e.toString());
          sb.append(" at ").append(StrDate.dateSimple());
          log.filewriteln(sb.toString());
        }
        throw e;
      }
      finally {
        if (is != null) {
          try {
            is.close();
            is = null;
          }
          catch (Exception e) {
          }
        }
      }

      //----------------------------------------
      //-- Log - Json Text
      //----------------------------------------
      String jsonContentType = con.getContentType();
      String charset = null;
      if (jsonContentType != null) {
        // The charset parameter of the Content-Type header, or null, is handed to the JSON parser.
        charset = StrUtil.getParam(jsonContentType, "charset");
      }

      if (log != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(szLogPrefix);
        sb.append(": idMsg=").append(rq.idMessage);
        sb.append(": content-type=").append(jsonContentType);
        sb.append(" length=").append(lenRead);
        if (ar.flagLogDumpMessage && lenRead > 0) {
          sb.append("\r\n================================================================================\r\n");
          sb.append(new String(arrByteBuffer, 0, lenRead));
          sb.append("\r\n================================================================================\r\n");
        }
        log.filewriteln(sb.toString());
      }

      //----------------------------------------
      //-- Parse- JSON Results
      //----------------------------------------
      if (jsonContentType != null && jsonContentType.startsWith("application/json")) {
        //-- Check Failure
        if (ByteUtil.indexOfBySimple(arrByteBuffer, arrByteJsonFailure0, 0) < 0 ||
            ByteUtil.indexOfBySimple(arrByteBuffer, arrByteJsonCanonicalId0, 0) < 0) {
          // The results array is parsed only when the body lacks "failure":0 or lacks
          // "canonical_ids":0; when both appear there is nothing to act on. Each result is read
          // for an error or a registration_id.
          ArrayList array = new JsonByteParser(arrByteBuffer, lenRead, true, charset).getArray("results");
          if (array != null) {
            int cntArray = array.size();
            for (int i = 0; i < cntArray; ++i) {
              HashMap hash = (HashMap)array.get(i);
              if (hash != null) {
                Object objError = hash.get("error");
                if (objError instanceof JsonString || objError instanceof String) {
                  String s = objError.toString();
                  if (mgr != null && mgr.logEvent != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error: mid=").append(rq.idMessage).append(" message=").append(s);
                    mgr.doWriteEventLog(rq.recordDevice, sb.toString(), rq);
                  }
                  // NotRegistered and InvalidRegistration mean the stored device id no longer
                  // works, so its record is removed through the manager with type 2; other errors
                  // are only logged.
                  if (s.equals("NotRegistered") || s.equals("InvalidRegistration")) {
                    // - remove failure device record
                    if (log != null) {
                      StringBuilder sb = new StringBuilder();
                      sb.append(szLogPrefix);
                      sb.append(": idMsg=").append(rq.idMessage);
                      sb.append(": remove-record: id=").append(rq.recordDevice.idDevice);
                      sb.append(" reason=").append(s);
                      log.filewriteln(sb.toString());
                    }
                    if (mgr != null) {
                      mgr.removeDeviceRecord((byte) 2, rq.recordDevice.idDevice);
                      if (mgr.logEvent != null) {
                        mgr.doWriteEventLog(rq.recordDevice, "Removed the record: " + s, rq);
                      }
                    }
                  }
                }
                else { //registration_id
                  // A result without an error may carry a replacement registration_id, which is
                  // stored through updateDeviceID.
                  Object objRegId = hash.get("registration_id");
                  if (objRegId instanceof JsonString || objRegId instanceof String) {
                    String ss = objRegId.toString();
                    if (ss.length() > 0) {
                      updateDeviceID(rq, ss);
                    }
                  }
                }
              }
            }
          }
        }
      }
      else if (arrByteBuffer[0] == 'E' && arrByteBuffer[1] == 'r' &&
               arrByteBuffer[2] == 'r' && arrByteBuffer[3] == 'o' &&
               arrByteBuffer[4] == 'r' && arrByteBuffer[5] == '=') {
        // A form-encoded reply reports failure as Error= followed by a code, taken after the
        // six-byte prefix; that code gets the same removal rule as the JSON error field.
        String s = new String(arrByteBuffer, 6, lenRead - 6);

        if (mgr != null && mgr.logEvent != null) {
          StringBuilder sb = new StringBuilder();
          sb.append("Error: mid=").append(rq.idMessage).append(" message=").append(s);
          mgr.doWriteEventLog(rq.recordDevice, sb.toString(), rq);
        }

        // - remove failure device record
        if (s.equals("NotRegistered") || s.equals("InvalidRegistration")) {
          if (log != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(szLogPrefix);
            sb.append(": idMsg=").append(rq.idMessage);
            sb.append(": remove-record: id=").append(rq.recordDevice.idDevice);
            sb.append(" reason=").append(s);
            log.filewriteln(sb.toString());
          }
          if (mgr != null) {
            mgr.removeDeviceRecord((byte) 2, rq.recordDevice.idDevice);
            if (mgr.logEvent != null) {
              mgr.doWriteEventLog(rq.recordDevice, "Removed the record: " + s, rq);
            }
          }
        }
      }

      //--Plain/Text
      else {
        // Otherwise a registration_id= key in a plain-text reply supplies the new device id, taken
        // from after the key to the end of the body.
        int ix = ByteUtil.indexOfBySimple(arrByteBuffer, arrBytePlainTxtRegID, 0);
        if (ix > 0) {
          ix += arrBytePlainTxtRegID.length;
          if (ix < lenRead) {
            String ss = new String(arrByteBuffer, ix, lenRead - ix);
            updateDeviceID(rq, ss);
          }
        }
      }
    }

    //----------------------------------------
    //-- Increment messageCounter
    //----------------------------------------
    synchronized (ar) {
      // The application record is shared, so its counter is locked on ar while this handler's
      // count uses the instance lock; both count each message whose status was read, whatever that
      // status.
      ar.cntMessage += 1;
    }

    synchronized (this) {
      cntMessage += 1;
    }

    // Only non-2xx replies disconnect; after a 2xx the body was read and the stream closed, which
    // lets HttpURLConnection keep the socket for the next request.
    if (responseCode < 200 || responseCode > 299) {
      con.disconnect();
    }
    // Prepares the next request's connection object without touching the TLS counter, which still
    // reflects one open connection.
    openConnectionSub();
  }


  /**
   * Byte patterns searched in the raw response; they are plain ASCII, so the default charset gives
   * the same bytes.
   */
  static byte[] arrByteJsonFailure0 = "\"failure\":0".getBytes();
  static byte[] arrByteJsonCanonicalId0 = "\"canonical_ids\":0".getBytes();
  static byte[] arrBytePlainTxtRegID = "registration_id=".getBytes();

}
