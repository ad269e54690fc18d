package com.galvetix.net.sip.sv.notification;

import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.notification.PushNotificationAppPlugin;
import com.galvetix.notification.PushNotificationDeviceRecord;

import java.util.Properties;

/**
 * Plugin that builds a device record from a REGISTER. A null result makes the manager fall back to
 * the configured pn.reg.* parameters.
 */
public interface PushNotificationSipAppPlugin extends PushNotificationAppPlugin {

	/**
	 * parse REGISTER
	 * 
	 * @param r
	 *            register record
	 * @param pr
	 *            properties
	 * @return device record
	 */
	public PushNotificationDeviceRecord parseREGISTER(RegisteredRecord r, Properties pr) throws Exception;

}
