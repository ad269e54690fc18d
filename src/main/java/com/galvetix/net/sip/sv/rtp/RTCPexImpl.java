package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.rtp.rtcp.RTCPpacketEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
	class for Exchanging RTCP
	(1 Interface * 2)
*/
public class RTCPexImpl extends RTCPpacketEx implements RTCPex {

	// RAM
	Envrnmt env = null;
	Logging log = null;
	LogLevel loglevel = null;
	RTCPexImpl rtcpSend = null;


	// Status
	boolean bWaitResource = false;


	/** Instance Initialization (inertial off) */
	public void init(Envrnmt env, Logging log, DatagramSocket socket) throws Exception {
		// RAM
		this.env = env;
		this.log = log;

		// Socket
		openSocket(socket);
		// Receive blocks at most this many ms (default 1000), so the loop regularly rechecks
		// running state and the sockets.
		this.socket.setSoTimeout(env.getInt("net.rtcp.timeout", 1000));

		// Thread
		setPriority( env.getInt("net.rtcp.thread.priority", 6) );

		// Params
		this.sizePacket = env.getInt("net.rtcp.size", 200);

		// TOS
		int tos = env.getHexInt("net.rtcp.tos", 0x10);
		// A TOS of zero or less keeps the socket default; if the configured value is rejected,
		// 0x10 is tried instead.
		if (tos > 0) {  try {
			this.socket.setTrafficClass(tos);
		} catch (Exception e) {
			try { this.socket.setTrafficClass(0x10); } catch (Exception ex) {}
		}}

		// Loglevel
		this.loglevel = new LogLevel( env.getInt("net.rtcp.loglevel.console", 0),
										env.getInt("net.rtcp.loglevel.file", 0x00008) );
		if (this.loglevel.Require(1)) {
			StringBuilder sb = new StringBuilder();
			sb.append("rtcp.");
			sb.append(this.tid);
			sb.append(": start: port=");
			sb.append(getLocalPort());
			sb.append('\n');
			log.println(	sb.toString(), this.loglevel, 1 );
		}
	}


	/**
		Finalization
		(inertial off)
	*/
	public void close() {
		this.rtcpSend = null;
		try { if (this.loglevel.Require(1)) {
			StringBuilder sb = new StringBuilder();
			sb.append("rtcp.");
			sb.append(this.tid);
			sb.append(": close:");
			sb.append(" total.pkt=" );
			sb.append(this.cntPacket);
			sb.append(" packet/sec=");
			sb.append(getPacketPerSec());
			sb.append('\n');
			this.log.println(	sb.toString(), this.loglevel, 1 );
		}} catch (Throwable e) {}
		super.close();
	}


	/**
		Communicate
		(inertial + 1)
	*/
	public void runImple() {
		// Set Counter Part
		while ((this.isRunning() == true) && ((this.apTarget == null) || (this.rtcpSend == null) )) {
			// Waits until both target and sender are set; setTarget, setSender and toDie notify
			// only while bWaitResource is true.
			synchronized (this) {
				this.bWaitResource = true;
				try { if ((this.apTarget == null) || (this.rtcpSend == null) ) {
					this.wait();
				}} catch (Exception e) {}
				this.bWaitResource = false;
			}
		}
		if (this.isRunning() == false) {
			close();
			return;
		}

		// Communicate
		byte[] bb = new byte[this.sizePacket];
		DatagramPacket pk = new DatagramPacket(bb, bb.length);
		int cntError = 0;
		// Packets received here go out through the partner's socket, so the far end sees the
		// partner's local port.
		DatagramSocket toward = this.rtcpSend.socket;

		while (true) {  try {
			// Receive
			this.socket.receive(pk);
			// Check Sender and memorize
			if ((this.rtcpSend.bCheckResponsePort) && (this.rtcpSend.apTarget != null)) {
				AddrPort ap = new AddrPort(pk.getAddress(), pk.getPort());
				if (ap.equals(this.rtcpSend.apTargetPre) == false) {
					this.rtcpSend.apTarget = ap;

					//! Caution: copy AddrPort in order to prevent interrupting while tring to send (공정)
					this.rtcpSend.apTargetPre = this.rtcpSend.apTarget.duplicate();
					this.rtcpSend.bCheckResponsePort = false;
				}
			}
			// Send
			this.cntPacket ++;
			// The received packet is reused, and only its address and port are rewritten before
			// forwarding.
			pk.setAddress(this.apTarget.getInetAddr());
			pk.setPort(this.apTarget.port);
			toward.send(pk);
			cntError = 0;
		} catch (SocketTimeoutException e) {
			// A timeout ends the loop only when stopped or when either socket is gone or closed;
			// otherwise it keeps receiving.
			if ((this.isRunning() == false) || (this.socket == null) || (this.socket.isClosed())
				|| (this.rtcpSend.socket == null) || (this.rtcpSend.socket.isClosed()) ) {
				break;
			}
		} catch (Throwable e) {  try {
			if ((this.isRunning() == false) || (this.socket == null) || (this.socket.isClosed())
				|| (this.rtcpSend.socket == null) || (this.rtcpSend.socket.isClosed()) ) {
				break;
			}
			cntError ++;
			//! Caution: <IOException: Operation not permitted> can be happened on UNIX OS in case of setting the firewall
			//!   ->Connection refused (occurs at ICMP on UNIX, UDP on Win)
			//   Connection timed out (occurs at UDP Port Unreacheble on UNIX, UDP on Win)
			//   ScoketException: Socket closed (this is current alowed in case of being closed by other process)
			//   others: (ICMP)
			if (this.loglevel.Require(8)) {
				StringBuilder sb = new StringBuilder();
				sb.append("rtcp.");
				sb.append(this.tid);
				sb.append(": warning: pkt=");
				sb.append(this.cntPacket);
				if ((pk != null) && (pk.getAddress() != null)) {
					sb.append("  from ");
					sb.append(pk.getAddress().getHostAddress());
					sb.append(':');
					sb.append(pk.getPort());
				}
				this.log.println(	sb.toString(), this.loglevel, 8 );
				this.log.print(	e, this.loglevel, 8 );
			}
			// Up to 255 errors in a row are tolerated; any successful send resets the count to
			// zero.
			if (cntError < 0xFF) { continue; }
			break;
		} catch (Throwable t) { break; } }}

		// Finalize
		close();
	}


	/** set Destination Address */
	public void setTarget(AddrPort apNew, boolean bCheckResponsePort) throws Exception {
		synchronized (this) {
			super.setTarget(apNew, bCheckResponsePort);
			// Wakes runImple only while it is waiting for a target and a sender.
			if (this.bWaitResource == true) { notifyAll(); }
		}
	}


	/**
		Make Linker
		(inertial off)
	*/
	public void setSender(RTCPex rtcpex) {
		synchronized (this) {
			this.rtcpSend = (RTCPexImpl)rtcpex;
			if (this.bWaitResource == true) { notifyAll(); }
		}
	}


	/**
		To Die
		(inertial off)
	*/
	public void toDie() {
		super.toDie();
		synchronized (this) {
			if (this.bWaitResource == true) { notifyAll(); }
		}
	}


	/** toDie */
	public void toOnDeathbed() {
		toDie();
	}


	/** Socket */
	public Object getSocketObject() {
		return this.socket;
	}



} // RTCPexImpl
