package com.galvetix.net.sip;

/**
 * Thrown when received data is not a valid SIP packet.
 */
public class InvalidSIPException extends Exception {
	public InvalidSIPException(String msg) {
		super(msg);
	}
}
