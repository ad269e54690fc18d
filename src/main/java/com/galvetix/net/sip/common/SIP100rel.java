package com.galvetix.net.sip.common;

import com.galvetix.net.sip.SIPpacket;

/**
 * State of reliable provisional responses (RFC 3262, 100rel) of one session.
 */
public class SIP100rel {
	// last RSeq sent or received
	public long rseq = 0;
	// the last reliable provisional response got its PRACK
	public boolean bAcknowledged = true;
	// the last reliable provisional response carried SDP
	public boolean bContainSDP = false;
	// final 2xx response held back until the PRACK arrives
	public SIPpacket res2xxreserved = null;
}
