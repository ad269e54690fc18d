package com.galvetix.util;

/**
 * A checked exception that wraps the failure of a reflective or conversion step.
 */
public class GenericException extends Exception {
	public static final long serialVersionUID = 239842959L;

	public GenericException(Throwable cause) {
		super(cause);
	}

	public GenericException(String message, Throwable cause) {
		super(message, cause);
	}
}
