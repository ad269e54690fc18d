package com.galvetix.util.proptool;

/**
 * A value that its template entry refuses; the message is for the user.
 */
public class PropWrongValueException extends Exception {
	public static final long serialVersionUID = 239842979L;

	public PropWrongValueException(String message) {
		super(message);
	}
}
