/*
 * Per-session record of an absolute expiry time (0 for none) and registrar parameters.
 */
package com.galvetix.net.sip.transport;

public class SIPtransportSessionStat {
	
	public long timeExpire = 0;
	public Object param = null; // String

}
