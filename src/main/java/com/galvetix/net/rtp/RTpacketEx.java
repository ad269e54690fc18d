package com.galvetix.net.rtp;

import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketEx;

/**
 * RTP packet class.
 */
public class RTpacketEx extends PacketEx {

	public AddrPort apTarget = null;	//forward target
	public AddrPort apTargetOrg = null;	//copy of the last set forward target
	public AddrPort apTargetPre = null;
	
	/** flag as SOURCE address is changed by NAT at initial access */
	public boolean bAtNATSource = false;
	/** flag as forward target need from PROXY response */
	public boolean bResponsePort = false;
	public boolean bCheckResponsePort = false;
	public boolean bOnHold = false;

	public int sizePacket = RTPpacket.PACKET_SIZE;

	/**
	 * response dead message. 
	 */
	public void toDie() {
		super.toDie();
		closeSocket();
	}
	
	/**
	 * change to death bed
	 */
	public void toOnDeathbed() {
		super.toOnDeathbed();
		closeSocket();
	}
	
	/** close immediately */
	public void close() {
		// The socket is closed before the parent's close runs.
		closeSocket();
		super.close();
	}

	/**
	 * This acts only when ap differs from apTargetOrg, so setting the same target again leaves
	 * bCheckResponsePort untouched. A null ap throws NullPointerException.
	 */
	public void setTarget(AddrPort ap, boolean bCheck) throws Exception {
		if (!ap.equals(apTargetOrg)) {
			if (bCheck) {
				// Checking is turned on only when a response port is required.
				bCheckResponsePort = bResponsePort;
			} else {
				bCheckResponsePort = false;
			}
			this.apTarget = ap;
			// apTargetOrg holds the duplicate used by later comparisons, while apTarget keeps the
			// caller's object.
			this.apTargetOrg = this.apTarget.duplicate();
		}
	}
	public AddrPort getTarget() { return this.apTarget; }
	public void setResponsePort(boolean b) {this.bResponsePort= b; this.bCheckResponsePort= b;}
	public boolean getResponsePort(boolean bCheck) {return this.bResponsePort;}
}
