/*
 * Contract for a push service plugin: it is initialized with a service byte and properties, then
 * asked about application ids, given messages to send, queried for status and closed.
 */
package com.galvetix.notification;

import java.util.Properties;

public interface PushNotificationServicePlugin {

	public void init(byte idService, Properties prop, PushNotificationManager mgr) throws Exception;
	public byte getServiceID();

	public boolean checkApplicationID(String idAppPlugin);

	public boolean sendNotification(PushNotificationQueueRecord recMessage);

	public void close();

	public boolean checkFeedbackService(String idAppPlugin);

	public String status();
	public String debugInfo();

}
