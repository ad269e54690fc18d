package com.galvetix.net.sip.common;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.str.MatchPattern;

/**
 * Settings and state of SIP mirroring between a primary and a secondary server
 * (net.sip.mirroring.*).
 */
public class SIPmirroring {
	// shared address of the pair (net.sip.mirroring.addr)
	public SIPaddrPort apAddr = null;
	// address of the other server (net.sip.mirroring.pair)
	public SIPaddrPort apPair = null;
	// local interface towards the pair
	public AddrPort apIF = null;
	// true while this server is the primary
	public boolean bPrimary = false;
	// time of the last role switch (0: never)
	public long timeSwitched = 0;
	// request methods that are mirrored (null: all)
	public MatchPattern pattern = null;
	// Call-ID and CSeq of the mid-session control requests sent to the pair
	public String callid = Long.toHexString(System.currentTimeMillis()) + "@mirroring";
	public long seqnum = 1;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(bPrimary ? "primary" : "secondary");
		sb.append(" addr=").append(apAddr);
		sb.append(" pair=").append(apPair);
		sb.append(" if=").append(apIF);
		if (pattern != null) sb.append(" pattern=").append(pattern);
		return sb.toString();
	}
}
