/*
 * Builds one binary push notification frame from a queue record and its application record, plus
 * the constants shared with the response monitor. compose first writes the JSON payload text.
 * Per-message values on the queue record win over device values, which win over application
 * defaults. It then checks the UTF-8 payload size and computes the exact frame length. Finally it
 * fills the frame as a 5-byte header followed by items, each an id byte, a two-byte big-endian
 * length and its data.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.format.json.JsonObject;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.str.StrUtil;

/**
 * <p>Title: ApnFrame</p>
 * <p>Description: common const for APN Service</p>
 */
public class ApnFrame {

	/**
	 * static member
	 */
	public static final int MAX_PAYLOAD_SIZE			= 256;
	public static final int MAX_PAYLOAD_SIZE_IOS8		= 2048;
	/**
	 * Fixed token length, written as the item length at 208 and skipped by index at 210.
	 */
	public static final int SIZE_DEVICE_TOKEN			= 32;
	/**
	 * A response is exactly six bytes: the command at byte 0, the status at byte 1 and the
	 * notification id in bytes 2 to 5.
	 */
	public static final int SIZE_ERROR_RESPONSE			= 6;
	public static final int SIZE_FEEDBACK_TUPLE			= 38;

	/**
	 * Command byte written first in every frame that compose produces.
	 */
	static final byte COMMAND_BINARY_INTERFACE			= 2;
	static final byte COMMAND_ERROR_RESPONSE			= 8;

	/**
	 * Item ids that open each item in the frame body.
	 */
	static final byte ITEM_DEVICE_TOKEN					= 1;
	static final byte ITEM_PAYLOAD						= 2;
	static final byte ITEM_NOTIFICATION_ID				= 3;
	static final byte ITEM_EXPIRATION_DATE				= 4;
	static final byte ITEM_PRIORITY						= 5;

	/**
	 * Status values that can arrive in byte 1 of an error response; the monitor logs only the
	 * number.
	 */
	static final int ERROR_NO_ERROR						= 0;
	static final int ERROR_PROCESSING					= 1;
	static final int ERROR_MISSING_DEV_TOKEN			= 2;
	static final int ERROR_MISSING_TOPIC				= 3;
	static final int ERROR_MISSING_PAYLOAD				= 4;
	static final int ERROR_INVALID_TOKEN_SIZE			= 5;
	static final int ERROR_INVALID_TOPIC_SIZE			= 6;
	static final int ERROR_INVALID_PAYLOAD_SIZE			= 7;
	static final int ERROR_INVALID_TOKEN				= 8;
	static final int ERROR_SHUTDOWN						= 10;
	static final int ERROR_UNKNOWN						= 255;

	/**
     * Compose APN Frame
	 * @param appRecord
	 * @param queueRecord
	 * @return
	 * @throws Exception
	 */
    public static byte[] compose(ApnApplicationRecord appRecord, PushNotificationQueueRecord queueRecord)
		throws Exception
    {
		// A null value means no source supplied a non-empty string.
		String title = null;
		String button = null;
		String image = null;
		StringBuilder sb = new StringBuilder();

		/**
		 * compose payload
		 */
		sb.append("{\"aps\":{\"alert\":");
		// An empty string counts as unset, so the application value is used instead.
		if      (queueRecord.title  != null && queueRecord.title.length() > 0)   title  = queueRecord.title;
		else if (appRecord .title   != null && appRecord .title.length() > 0)   title  = appRecord.title;
		if      (queueRecord.button != null && queueRecord.button.length() > 0)  button = queueRecord.button;
		else if (appRecord .buttonLocKey != null && appRecord.buttonLocKey.length() > 0)  button = appRecord.buttonLocKey;
		if      (queueRecord.image  != null && queueRecord.image.length() > 0)   image  = queueRecord.image;
		else if (appRecord .fileImage   != null && appRecord.fileImage.length() > 0)   image  = appRecord.fileImage;
		// If any of title, button or image is set, the alert becomes an object, e.g.
		// {"body":"hi","title":"T"}; otherwise it is the bare escaped message string.
		if (button != null || title != null || image != null) {
			// Each later key first closes the previous string value with a quote, and 84 closes
			// the last one and the alert object.
			sb.append("{\"body\":\"");
			JsonObject.escape(queueRecord.message, sb);
			if (button != null) {
				sb.append("\",\"action-loc-key\":\"");
				JsonObject.escape(button, sb);
			}
			if (image != null) {
				sb.append("\",\"launch-image\":\"");
				JsonObject.escape(image, sb);
			}
			if (title != null) {
				sb.append("\",\"title\":\"");
				JsonObject.escape(title, sb);
			}
			sb.append("\"}");
		} else {
			sb.append("\"");
			JsonObject.escape(queueRecord.message, sb);
			sb.append("\"");
		}

		// A negative counter means unset; if both counters are negative, no badge key is written.
		if (queueRecord.counter >= 0) {
			sb.append(",\"badge\":");
			sb.append(queueRecord.counter);
		}
		else if (queueRecord.recordDevice.counter >= 0) {
			sb.append(",\"badge\":");
			sb.append(queueRecord.recordDevice.counter);
		}

		// Sound, category and custom strings are not JSON-escaped; double quotes are swapped for
		// single quotes.
		if (queueRecord.sound != null && queueRecord.sound.length() > 0) {
			sb.append(",\"sound\":\"");
			sb.append(queueRecord.sound.replace('"', '\''));
			sb.append("\"");
		}
		else if (queueRecord.recordDevice.sound != null && queueRecord.recordDevice.sound.length() > 0) {
			sb.append(",\"sound\":\"");
			sb.append(queueRecord.recordDevice.sound.replace('"', '\''));
			sb.append("\"");
		}
		else if (appRecord.fileSound != null && appRecord.fileSound.length() > 0) {
			sb.append(",\"sound\":\"");
			sb.append(appRecord.fileSound.replace('"', '\''));
			sb.append("\"");
		} 

		if (queueRecord.content_available == true)
			sb.append(",\"content-available\":1");

		if (queueRecord.category != null && queueRecord.category.length() > 0) {
			sb.append(",\"category\":\"");
			sb.append(queueRecord.category.replace('"', '\''));
			sb.append("\"");
		}

		// "}," closes the aps object so that custom members become siblings of "aps", and the
		// final "}" closes the root; every other branch closes both with "}}".
		if (queueRecord.custom != null)
		{
			if (queueRecord.custom instanceof String)
			{
				String strCustom = (String) queueRecord.custom;
				if (strCustom.length() > 0) {
					sb.append("},");
					sb.append(strCustom);
					sb.append("}");
				} else {
					sb.append("}}");
				}
			}
			else if (queueRecord.custom instanceof JsonObject)
			{
				JsonObject json = (JsonObject) queueRecord.custom;
				String strJson = json.toJson().trim();
				// Outer braces are stripped so the members can be spliced in, e.g. {"k":1} becomes
				// "k":1.
				if (strJson.startsWith("{") && strJson.endsWith("}")) {
					strJson = strJson.substring(1, strJson.length() - 1).trim();
				}
				if (strJson.length() > 0) {
					sb.append("},");
					sb.append(strJson);
					sb.append("}");
				} else {
					sb.append("}}");
				}
			}
			else {
				sb.append("}}");
			}
		}
		else {
			sb.append("}}");
		}
        // The limit applies to UTF-8 bytes, so multi-byte characters count more than once.
        byte[] bytesPayload = sb.toString().getBytes("UTF-8");

		/**
		 * payload max size check
		 */
		short sizeMaxPayload = 0;
		// A non-negative device limit overrides the 256-byte default; a device limit of 0 rejects
		// every payload.
		if      (queueRecord.recordDevice.sizeMaxPayload >= 0) sizeMaxPayload = queueRecord.recordDevice.sizeMaxPayload;
		else    sizeMaxPayload = MAX_PAYLOAD_SIZE;
        if (bytesPayload.length > sizeMaxPayload)
		{
			throw new Exception("APN-Frame: Payload Size over: id=" +
				queueRecord.idMessage + " size=" + bytesPayload.length
			);
		}

		/**
		 * expiration and priority (record value, else application default)
		 */
		long expires = queueRecord.expires;
		// A negative value means unset; if the application default is also negative, the
		// expiration item is omitted.
		if (expires < 0) expires = appRecord.lenExpires;
		short priority = queueRecord.priority;
		if (priority < 0) priority = appRecord.priority;

        // Example: a 100-byte payload gives 5+35+103+7 = 150, and with expiration and priority
        // 150+7+4 = 161.
        int frameSize =
					  5 +	// header
					  3 + SIZE_DEVICE_TOKEN +	// device-token
					  3 + bytesPayload.length +	// payload
					  7;	// notification-id
		if (expires >= 0) frameSize = frameSize + 7;
		if (priority >= 0) frameSize = frameSize + 4;

        byte[] frame = new byte[frameSize];
        int index = 0;

		/**
		 * frame header
		 */
        frame[index++] = COMMAND_BINARY_INTERFACE;
        // The length field counts everything after the 5-byte header, written big-endian; for 161
        // bytes it is 156.
        frame[index++] = (byte) ((frame.length - 5) >> 24);
        frame[index++] = (byte) ((frame.length - 5) >> 16);
        frame[index++] = (byte) ((frame.length - 5) >> 8);
        frame[index++] = (byte) ((frame.length - 5) >> 0);

		/**
		 * item: device-token (32 bytes fixed)
		 */
		frame[index++] = ITEM_DEVICE_TOKEN;
		frame[index++] = (byte) 0;
        frame[index++] = (byte) SIZE_DEVICE_TOKEN;	// fixed size
		// index then advances by exactly 32, whatever the converted id length is.
		StrUtil.String2bytes(queueRecord.recordDevice.idDevice, frame, index);
		index += SIZE_DEVICE_TOKEN;

		/**
		 * item: payload
		 */
        frame[index++] = ITEM_PAYLOAD;
        // The size check above keeps the length within a short, so two bytes hold it.
        frame[index++] = (byte) (bytesPayload.length >> 8);
		frame[index++] = (byte) (bytesPayload.length >> 0);
		System.arraycopy(bytesPayload, 0, frame, index, bytesPayload.length);
		index += bytesPayload.length;

		/**
		 * item: notification id (4 bytes fixed)
		 */
        frame[index++] = ITEM_NOTIFICATION_ID;
        frame[index++] = (byte) 0;
		frame[index++] = (byte) 4;
		// Big-endian id, reassembled in the same order by the response monitor.
		frame[index++] = (byte) (queueRecord.idMessage >> 24);
		frame[index++] = (byte) (queueRecord.idMessage >> 16);
		frame[index++] = (byte) (queueRecord.idMessage >> 8);
		frame[index++] = (byte) (queueRecord.idMessage >> 0);

		/**
		 * item: expiration (if user specifies)
		 */
		if (expires >= 0)
		{
			// expires is taken as seconds from now and written as absolute epoch seconds, e.g.
			// 3600 at epoch time t becomes t+3600.
			expires += System.currentTimeMillis()/1000;

			frame[index++] = ITEM_EXPIRATION_DATE;
			frame[index++] = (byte) 0;
			frame[index++] = (byte) 4;
			frame[index++] = (byte) (expires >> 24);
			frame[index++] = (byte) (expires >> 16);
			frame[index++] = (byte) (expires >> 8);
			frame[index++] = (byte) (expires >> 0);
		}

		/**
		 * item: priority (if user specifies)
		 */
		if (priority >= 0)
		{
			frame[index++] = ITEM_PRIORITY;
			frame[index++] = (byte) 0;
			frame[index++] = (byte) 1;
			// Priority is written as a single byte.
			frame[index++] = (byte) priority;
		}

		/**
		 * return value
		 */
        return frame;
    }
}

/* end of file */
