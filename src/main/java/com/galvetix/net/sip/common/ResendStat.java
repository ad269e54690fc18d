package com.galvetix.net.sip.common;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;

import java.net.DatagramPacket;

/**
 * Resend state of one packet sent over UDP (see SIPpacketEx.sendUdpPacket and resend).
 */
public class ResendStat {
	public SIPpacket sippacket = null;
	public DatagramPacket packet = null;
	public AddrPort apTarget = null;
	public String id = null;
	public int counter = 0;
	public int maxCounter = SIPpacketEx.RESEND_MAX_COUNTER;
	// fixed resend interval (0: derived from timer T1)
	public long period = 0;
	public long timeLast = System.currentTimeMillis();
	public long timeNext = 0;
	public boolean flagDoubles = false;
	public boolean flagTimeoutAfterLastResend = false;

	public ResendStat(SIPpacket sippacket) {
		this.sippacket = sippacket;
		this.id = getID(sippacket, true);
	}

	/**
	 * Id of a resend entry. With bSent the id of the packet itself (as it is sent); without it
	 * the id of the sent packet that the received packet ends: a response ends its request,
	 * an ACK or CANCEL the response to the INVITE, a MACK the response to the MANAGEMENT request.
	 */
	public static String getID(SIPpacket p, boolean bSent) {
		int sign = p.sign, hash = p.hashrequest;
		if (!bSent) {
			if (sign == 1) sign = 0;
			else {
				sign = 1;
				if (hash == SIPheader.REQ_ACK || hash == SIPheader.REQ_CANCEL) hash = SIPheader.REQ_INVITE;
				else if (hash == SIPheader.REQ_MACK) hash = SIPheader.REQ_MANAGEMENT;
			}
		}
		String callid = p.callid;
		if (callid == null)
			callid = p.header.get("Call-ID", "call-id");
		StringBuilder sb = new StringBuilder();
		sb.append(callid).append('/').append(p.seqnum).append('/');
		sb.append(Integer.toHexString(hash)).append('/').append(sign);
		return sb.toString();
	}
}
