package com.galvetix.notification;

/**
 * Error of the push notification manager or its plugins (unknown service, application ...).
 */
public class PushNotificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushNotificationException(String message) {
		super(message);
	}
}
