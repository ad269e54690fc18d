/*
 * Checked exception that carries only a message, for SIP transport failures.
 */
package com.galvetix.net.sip.transport;

public class SIPtransportException extends Exception {
	
	public SIPtransportException(String s) {
		super(s);
	}

}
