package com.galvetix.notification;

import java.util.Properties;

/**
 * Application plugin, loaded by class name from pn.appplugin.* (or a device record), that fills a
 * notification's custom content for its application before the service plugin sends it.
 */
public interface PushNotificationAppPlugin {

	public void init(Properties pr) throws Exception;

	/**
	 * @param idService service of the device (1: Apn, 2: Gcm)
	 * @param rec the notification, with recordDevice set
	 */
	public void prepareNotification(byte idService, PushNotificationQueueRecord rec) throws Exception;
}
