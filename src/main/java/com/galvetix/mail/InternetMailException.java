package com.galvetix.mail;

/**
 * Thrown when a mail can not be built or sent; carries the message of the mail API's failure.
 */
public class InternetMailException extends Exception {
	public static final long serialVersionUID = 239842969L;

	public InternetMailException(String message) {
		super(message);
	}
}
