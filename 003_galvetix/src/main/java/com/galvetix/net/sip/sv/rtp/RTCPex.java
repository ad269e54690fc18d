/*
 * Relays RTCP packets: each instance receives on its own socket and forwards every packet through
 * its paired sender's socket to this instance's apTarget. init sets the log levels, opens the
 * socket and applies the timeout, packet size and traffic class from configuration, while
 * setSender links the partner. runImple waits until both apTarget and the partner are set, then
 * loops receiving and forwarding until stopping is requested, either socket closes or 255 errors
 * occur in a row. When the partner asks for it, the source address of a received packet can
 * replace the partner's target.
 */
package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.rtp.rtcp.RTCPpacketEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class RTCPex extends RTCPpacketEx {
	// vars
	Envrnmt env = null;
	Logging log = null;
	LogLevel loglevel = null;
	RTCPex rtcpSend = null;
	
	// i/f : RTCPpacketEx
	
	// init
	public void init(Envrnmt env_, Logging log_, DatagramSocket ds) throws Exception {
		env = env_;
		log = log_;
		loglevel = new LogLevel(
				env.getInt("net.rtcp.loglevel.console", 0),
				env.getInt("net.rtcp.loglevel.file", 8));
		if (loglevel.Require(1)) {
			StringBuffer sb = new StringBuffer();
			sb.append("rtcp."); sb.append(tid); sb.append(": start: port=");
			sb.append(getLocalPort());
			sb.append('\n');
			log.println(sb.toString(), loglevel, 1);
		}
		openSocket(ds);
		// The receive timeout makes receive return at least once a second by default, so the loop
		// can recheck isRunning.
		socket.setSoTimeout(env.getInt("net.rtcp.timeout", 1000));	// CONFIG
		setPriority(MAX_PRIORITY - 5);
		sizePacket = env.getInt("net.rtcp.size", 200);	// CONFIG
		try {
			socket.setTrafficClass(env.getHex("net.rtcp.tos", 0x10));	// CONFIG
		} catch (Exception e) {
			// A traffic class that cannot be read or applied from the configuration falls back to
			// 0x10.
			socket.setTrafficClass(0x10);
		}
	}
		
	// close
	public void close() {
		// The partner reference is dropped before the socket is closed.
		rtcpSend = null;
		try {
			if (loglevel.Require(1)) {
				StringBuffer sb = new StringBuffer();
				sb.append("rtcp."); sb.append(tid); sb.append(": close: total.pkt=");
				sb.append(cntPacket);
				sb.append(" packet/sec="); sb.append(getPacketPerSec());
				sb.append('\n');
				log.println(sb.toString(), loglevel, 1);
			}
		}catch (Throwable t) {
		}
		// The empty catch ensures that a failure while logging still lets the socket close.
		super.close();
	}
	
	// imple();
	public void runImple() {
		DatagramPacket packet;
		// wait until target and sender are set
		while (isRunning()) {
			// Polls every 20 ms until both the target and the partner are set, or until stopping
			// is requested.
			if ((apTarget == null) || (rtcpSend == null)) {
				try {
					sleep(20);
				} catch (Exception e) { }
			} else
				break;
		}
		if (!isRunning()) {
			close();
			return;
		}
		// Datagrams longer than sizePacket (200 bytes by default) are truncated on receive.
		byte[] pkt = new byte[sizePacket];
		packet = new DatagramPacket(pkt, pkt.length);
		int errCont = 0;
		RTCPex sender = rtcpSend;
		DatagramSocket target = sender.socket;
		while ((isRunning()) && (socket != null) && (!socket.isClosed()) 
				&& (sender.socket != null) && (!sender.socket.isClosed())) {
			try {
				socket.receive(packet);
				
				// follow the actual source of the peer
				if ((sender.bCheckResponsePort == true) && (sender.apTarget != null)) {
					AddrPort nap = new AddrPort(packet.getAddress(), packet.getPort());
					if (!nap.equals(sender.apTargetPre)) {
						sender.apTarget = nap;
						sender.apTargetPre = sender.apTarget.duplicate();
						sender.bCheckResponsePort = false;
					}
				}
				
				cntPacket++;
				
				// The packet is readdressed to this instance's target and sent through the
				// partner's socket, so the peer sees the partner's port as the source.
				packet.setAddress(apTarget.inetaddr);
				packet.setPort(apTarget.port);
				target.send(packet);
				// Each success resets the counter, so only consecutive failures count toward the
				// limit of 255.
				errCont = 0;
			} catch (SocketTimeoutException e) {
				// ignore
			} catch (Throwable t) {
				try {
				// A failure caused by stopping or by a closed socket ends the loop quietly.
				if ((!isRunning()) || (socket ==null) || (socket.isClosed()) 
				|| (sender.socket == null) || (sender.socket.isClosed())) {
					break;
				}
				++errCont;
				// it may include another host's packet,
				// if single packet make error.
				if (loglevel.Require(8)) {
					StringBuffer sb = new StringBuffer();
					sb.append("rtcp."); sb.append(tid); sb.append(": warning: pkt="); sb.append(cntPacket);
					if ((packet != null) && (packet.getAddress() != null)) {
						sb.append("  from "); sb.append(packet.getAddress().getHostAddress());
						sb.append(':'); sb.append(packet.getPort());
					}
					log.println(sb.toString(), loglevel, 8);
					log.print(t, loglevel, 8);
				}
				if (errCont >= 255) {
					break;
				}
				} catch (Throwable tt) {
					// An error while handling an error also ends the loop.
					break;
				}
			}
		}
		// The loop has ended or been left, so the socket is closed and the totals are logged.
		close();
	}
	
	// rtcpSend
	public void setSender(RTCPex sender) {
		rtcpSend = sender;
	}
}
