package com.galvetix.net.sip.ua.control;

/**
 * Thrown when a call transfer can not be made.
 */
public class TransferFailedException extends Exception {

	public TransferFailedException(String message) {
		super(message);
	}
}
