/*
 * Adds relay state to the RTP sender: a timestamp offset, a pairing flag, and buffers for one
 * 160-byte payload.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.net.sip.ua.RTPsender;

public class RTPsenderEx extends RTPsender {
	public final SIPhandlerEx sh;
	
	public RTPsenderEx(SIPhandlerEx sh) {
		this.sh = sh;
	}
	
	/**
	 * Zeroing both makes the next relay compute a new offset and start a new pair.
	 */
	public void initEx() {
		timestampOffset = 0;
		idx30 = 0;
	}
	
	public int timestampOffset = 0;
	public int idx30 = 0;
	public byte[] bufPacket = new byte[ 12 + 80 * 2 ];
	public short[] mixbuf = new short[80 * 2];
}
