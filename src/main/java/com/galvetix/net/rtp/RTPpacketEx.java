/*
 * Holds settings for an RTP session: message codes, timeout defaults, timing constants, a payload
 * type, a mute flag and a map shared by all instances. setSessionTimeOutTimer writes the initial
 * and current timeout fields together, under the instance lock.
 */
package com.galvetix.net.rtp;

import java.util.HashMap;

/**
 * RTP packet class.
 */
public class RTPpacketEx extends RTpacketEx {

	public static final long MSG_TIMEOUT_SESSION = 2000;
	public static final long MSG_TEL_EVENT       = 2001;
	public static final long MSG_SESSION_FAILED  = 2002;

	/**
	 * 10 * 60 * 1000 = 600000 ms, which is 10 minutes.
	 */
	public static final long TIME_OUT_SESSION_DEFAULT= (long)10*60*1000;
	public static final long TIME_OUT_SESSION_UNLIMIT= 0;

	public static final int PACKET_TIME = 20;
	public static final int STACK_SIZE = 500;

	public static final int TOS_RTP = 0x10;

	public static final int TIMEOUT_DESTROY_RTP_SESSION = 1000;

	/**
	 * Stays at -1 until setPayloadType is called, and no check limits the value passed in.
	 */
	public int payloadType = -1;
	/**
	 * Static, so this map is shared by every instance.
	 */
	public static HashMap tblMediaStat = new HashMap();

	public long timeoutSessionInitial = 0;
	public long timeoutSessionTimer   = 0;
	public long timeoutSocket = 0;

	public boolean bMute = false;


	public long getSessionTimeOutTimer() {return this.timeoutSessionTimer;}
	public void setSessionTimeOutTimer(long v) {
		// Negative values are clamped to 0, the same value as TIME_OUT_SESSION_UNLIMIT.
		if (v < 0) v = 0;
		synchronized (this) {
			// Both fields get the same value inside one synchronized block, so code that also
			// locks on this instance never sees them differ.
			this.timeoutSessionInitial = v;
			this.timeoutSessionTimer = v;
		}
	}
	public void setPayloadType(int v) {this.payloadType = v;}
	public int getPayloadType() {return this.payloadType;}
	public void muteOn() { bMute = true; }
	public void muteOff() { bMute = false; }
}
