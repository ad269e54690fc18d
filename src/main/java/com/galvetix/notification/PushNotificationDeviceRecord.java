package com.galvetix.notification;

import com.galvetix.str.StrDate;

/**
 * One registered device of a user: the service (1: Apn, 2: Gcm), application and device (token)
 * IDs, and what the notification to it needs.
 */
public class PushNotificationDeviceRecord {

	public String username = null;
	public byte idService = 0;
	public String idApp = null;
	public String idDevice = null;
	public short counter = 0;
	public String sound = null;
	public String pluginApplication = null;
	public String useragent = null;
	public String ipAddr = null;
	public short sizeMaxPayload = 0;
	public String ext = null;
	public long timeUpdate = 0;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("username=").append(username)
		  .append("  Service-ID=").append(idService)
		  .append("  App-ID=").append(idApp)
		  .append("  Device-ID=").append(idDevice)
		  .append("  counter=").append(counter)
		  .append("  updated=").append(StrDate.dateSimple(timeUpdate));
		return sb.toString();
	}
}
