package com.galvetix.net.sip.sv.rtp;

/**
	class for Exchanging RTCP
*/
public interface RTCPex {

	/**
	 * RTCPexImpl returns its DatagramSocket here.
	 */
	public Object getSocketObject();

}
