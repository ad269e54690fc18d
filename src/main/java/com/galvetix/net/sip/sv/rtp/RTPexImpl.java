/*
 * Relays one RTP media stream by receiving datagrams on this endpoint's socket and forwarding each
 * one through the socket of a paired sender endpoint to this endpoint's target. init binds the
 * socket, either from a shared PortMap or by searching a configured range for an even RTP port
 * with the odd port above it for RTCP. It then reads timeouts, buffer size, traffic class and log
 * levels from Envrnmt. runImple waits until setTarget and setSender have supplied apTarget and
 * rtpSend, then loops: it receives, grows the buffer when needed, forwards, and counts down the
 * session timer on socket timeouts. A MediaStat looked up by media name remembers the last used
 * port and buffer size for later instances, and an optional RTCPexImpl companion mirrors target,
 * sender, cache flag and shutdown.
 */
package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PortMap;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class RTPexImpl extends RTPpacketEx implements RTPex {

	// variables---------------------------------------------------------------
	Envrnmt		env = null;
	Logging		log = null;

	LogLevel	loglevel = null;

	// operator internal object

	// RTCP
	public RTCPexImpl	rtcpEx = null;

	// RTP
	RTPexImpl	rtpSend = null;

	// informations for operator
	public Object		parent = null;
	MediaIndex			mediaIndex = null;

	public MediaStat	mediaStat = null;
	public int			sizePacketCurrent = 0;
	/**
	 * Stays -1 until the first packet arrives, then holds the low 7 bits of the second RTP header
	 * byte.
	 */
	public int			typePayload = -1;

	public int			portMapped = 0;

	/**
	 * True only while runImple is inside its synchronized wait, so setTarget, setSender and toDie
	 * call notifyAll only when a waiter may exist.
	 */
	boolean bWaitResource = false;

	// check flagInUse
	boolean flagInUse = false;

	// method-----------------------------------------------------------------

	public RTPexImpl (){}

	/**
	 *  initialize object
	 *
	 * @param parent parent object
	 * @param envA Envrnmt
	 * @param logA Logging
	 * @param mediaIndexA Media
	 * @param portMap <code>PortMap</code> to share RTP/RTCP Port. If null, share nothing.
	 * @param ipMode <code>0</code> for IPv4, otherwise IPv6
	 * @throws Exception  throw <code>Exception</code> if the RTP-socket cannot bind.
	 * @see PortMap
	 */
	public void init (Object parent, Envrnmt envA, Logging logA, MediaIndex mediaIndexA, PortMap portMap, short ipMode) throws Exception {

		this.parent     = parent;
		this.env        = envA;
		this.log        = logA;
		this.mediaIndex = mediaIndexA;

		// RTPstat
		mediaStat = (MediaStat)tblMediaStat.get(mediaIndex.media);
		// No stat recorded yet for this media name, so one is created and registered for later
		// instances with the same media.
		if (mediaStat == null) {
			mediaStat = new MediaStat(mediaIndex.media);
			tblMediaStat.put(mediaIndex.media, mediaStat);
		}

		// socket
		if (portMap != null && portMap.socket != null) {

			// A socket prebound in the PortMap is reused as is, and no port range search takes
			// place.
			openSocket((DatagramSocket)portMap.socket);

			// share the RTCP port too, if paired
			if (portMap.pair != null && portMap.pair.socket != null && env.getFlag("net.rtcp.use", true)) {
				rtcpEx = new RTCPexImpl();
				rtcpEx.init(env, log, (DatagramSocket)portMap.pair.socket);
			}

		// if not portMap
		} else {

			int pmin = 0;
			int pmax = 0;
			if (mediaIndex.media != null) {

				// The capacity is 17 because "net.rtp." is 8 characters and ".port.min" is 9, plus
				// the media name.
				StringBuilder key = new StringBuilder(17 + mediaIndex.media.length());
				key.append("net.rtp.").append(mediaIndex.media).append(".port.min");
				pmin = env.getInt(key.toString(), pmin);

				key.setLength(0);
				key.append("net.rtp.").append(mediaIndex.media).append(".port.max");
				pmax = env.getInt(key.toString(), pmax);
			}

			// If either media-specific bound is missing (0), both bounds fall back to the global
			// range, which defaults to 10000 to 39999.
			if (pmin == 0 || pmax == 0) {
				pmin = env.getInt("net.rtp.port.min", 10000);
				pmax = env.getInt("net.rtp.port.max", 39999);
			}

			openSocketWithRTPC(pmin, pmax);
		}


		// update portMapped
		this.portMapped = this.portListen;

		// reset portMappedLast
		if (RTPexTable.portMappedLast == 0) {
			// Seeded only while it is still 0, so the first endpoint to bind sets it and later
			// ones leave it alone.
			RTPexTable.portMappedLast = this.portListen;
		}

		// setPriority
		final int priority = env.getInt("net.rtp.thread.priority", Thread.MAX_PRIORITY);
		this.setPriority(priority);

		// timeoutSO
		this.timeoutSessionInitial = env.getLong("net.rtp.session.timeout", TIME_OUT_SESSION_DEFAULT); // 10min
		// The timer counts down from the initial value; runImple subtracts timeoutSocket on each
		// receive timeout and resets it on each forwarded packet.
		this.timeoutSessionTimer   = this.timeoutSessionInitial;
		this.timeoutSocket         = env.getInt("net.rtp.timeout", 1000); // 1000msec
		// The receive timeout makes socket.receive return periodically, so the loop can notice
		// shutdown and drive the session timer.
		this.socket.setSoTimeout((int)this.timeoutSocket);

		// receive packet size -------------------------------------------------

		// sizeBuffer assigned?
		if (mediaStat.sizeBuffer > 0) {
			// A size already learned for this media, possibly enlarged by runImple, is reused
			// instead of the defaults.
			this.sizePacket = mediaStat.sizeBuffer;
		}
		else {

			// default size
			if (mediaIndex.media != null) {

				if (mediaIndex.media.equals("audio")) {
					// Defaults are 260 for audio and 6400 for video; other media keep the
					// inherited sizePacket. Any of these can be overridden by
					// net.rtp.<media>.size.
					this.sizePacket = 260;
				}
				else if (mediaIndex.media.equals("video")) {
					this.sizePacket = 6400;
				}

				// The capacity 13 is "net.rtp." (8) plus ".size" (5), plus the media name.
				final StringBuilder key = new StringBuilder(13 + mediaIndex.media.length());
				key.append("net.rtp.").append(mediaIndex.media).append(".size");
				this.sizePacket = env.getInt(key.toString(), this.sizePacket);
			}
			else {
				this.sizePacket = env.getInt("net.rtp.size", this.sizePacket);
			}

			// The size is stored so later endpoints for the same media take the first branch.
			mediaStat.sizeBuffer = this.sizePacket;
		}

		// TrafficClass
		final int traffic_class = env.getHexInt("net.rtp.tos", TOS_RTP);
		// The value is read as hex. A value of 0 or less leaves the traffic class untouched; if
		// the configured value is rejected, TOS_RTP is tried, and failure of that is ignored.
		if (traffic_class > 0) {
			try {
				socket.setTrafficClass(traffic_class);
			} catch (Exception ex) {
				// set as defaultclass
				try {
					socket.setTrafficClass(TOS_RTP);
				} catch (Exception ex2) {
					// not supported : do nothing
				}
			}
		}

		// OPTION: check response-port
		this.bResponsePort = env.getFlag("net.rtp.responseport", true);
		if (rtcpEx != null) {
			rtcpEx.bResponsePort = this.bResponsePort;
		}

		// By default, console logging is at 0x00 and file logging at 0x08.
		this.loglevel = new LogLevel(env.getInt("net.rtp.loglevel.console", 0x00),
									 env.getInt("net.rtp.loglevel.file",    0x08));

		// LOG
		if (loglevel.Require(1)) {

			StringBuilder buff = new StringBuilder();
			buff.append("rtp.").append(tid)
				.append(": start"
					  + ": media=" + mediaIndex.media
					  + " port="   + getLocalPort());

			if (ipMode == 0)
				buff.append(" (IPv4)\r\n");
			else
				buff.append(" (IPv6)\r\n");

			buff.append("rtp.").append(tid).append(": mediaindex: ").append(mediaIndex.toString()).append("\r\n");

			log.println(buff.toString(), loglevel, 1);
		}
	}


	// RTPexImpl Method ******************************************************

	/** open socket */
	public void openSocketWithRTPC (int pmin, int pmax) throws Exception {

		// !! notice : check RTP:even & RTCP:odd

		int tmp;
		if (pmin > pmax) {
			tmp  = pmax;
			pmax = pmin;
			pmin = tmp;
		}

		// The top is lowered by one so that the RTCP port i+1 stays within the original maximum.
		// For example, 10001 to 39999 becomes pmin 10002 and pmax 39998, so the last pair tried is
		// 39998/39999.
		pmax--;

		if ((pmin & 1) == 1) pmin++;
		if ((pmax & 1) == 1) pmax--;

		// The search resumes from the last used port, rounded up to even, when it lies strictly
		// inside the range; otherwise it starts at pmin.
		tmp = mediaStat.portLastUse;
		if (tmp > pmin && tmp < pmax) {
			if ((tmp & 1) == 1) tmp++;
		}
		else {
			tmp = pmin;
		}

		boolean bRtcp = env.getFlag("net.rtcp.use", true);

		// first half
		DatagramSocket sock  = null;
		DatagramSocket sockC = null;
		InetAddress bindAddress = getBindAddress();

		int i;
		// Each failed bind closes whichever socket of the pair did open and tries the next even
		// port. break leaves i at the port that bound.
		for (i=tmp; i<=pmax; i+=2) {

			try {
				sock  = new DatagramSocket(i, bindAddress);
				if (bRtcp) sockC = new DatagramSocket(i + 1, bindAddress);
			}
			catch (Exception ex) {

				if (sock != null) {
					if (!sock.isClosed()) sock.close();
					sock = null;
				}

				if (sockC != null) {
					if (!sockC.isClosed()) sockC.close();
					sockC = null;
				}

				continue;
			}

			break;

		} // end_for (first half)

		// latter half
		if (sock == null) {

			// Wraps around and scans the ports below the start point that the first loop skipped.
			for (i=pmin; i<tmp; i+=2) {

				try {
					sock  = new DatagramSocket(i, bindAddress);
					if (bRtcp) sockC = new DatagramSocket(i + 1, bindAddress);
				}
				catch (Exception ex) {

					if (sock != null) {
						if (!sock.isClosed()) sock.close();
						sock = null;
					}

					if (sockC != null) {
						if (!sockC.isClosed()) sockC.close();
						sockC = null;
					}

					continue;
				}

				break;

			} // end_for (latter half)
		}

		if (sock != null) {

			// setup
			mediaStat.portLastUse = i + 2;
			openSocket(sock);

			if (sockC != null) {
				rtcpEx = new RTCPexImpl();
				rtcpEx.init(env, log, sockC);
			}

			return;
		}

		// no free port pair in the range
		throw new BindException("Address already in use: Cannot bind (" + mediaStat.portLastUse + ")");
	}

	// RTP Method ********************************************************

	/** close */
	public void close () {

		// RTCP is stopped first, then references are dropped. Logging is wrapped so that a logging
		// failure cannot keep super.close from running.
		if (this.rtcpEx != null) this.rtcpEx.toDie();
		this.rtcpEx  = null;
		this.rtpSend = null;
		parent       = null;

		mediaStat    = null;

		try {
			// LOG
			if (loglevel.Require(1)) {

				StringBuilder buff = new StringBuilder();
				buff.append("rtp.").append(tid)
					.append(": close"
						  + ": total.pkt=" + cntPacket
						  + " packet/sec=" + getPacketPerSec()
						  + "\r\n");

				log.println(buff.toString(), loglevel, 1);
			}
		}
		catch (Throwable ex) {}

		super.close();
	}

	/** runImple */
	public void runImple () {

		// wait for Resource
		while (isRunning() && (apTarget == null || rtpSend == null)) {

			// sync
			synchronized (this) {

				bWaitResource = true;
				try {
					// The condition is rechecked under the lock; the outer while loop also
					// rechecks isRunning after each wakeup.
					if (apTarget == null || rtpSend == null) wait();
				}
				catch (Exception ex) {}
				bWaitResource = false;
			}
		}

		// check die
		if (!isRunning()) {
			// Shut down while waiting for a target or a sender.
			close();
			return;
		}

		// preparation
		DatagramPacket dp = null;
		byte[] barr = null;

		barr = new byte[sizePacket];
		dp   = new DatagramPacket(barr, sizePacket);

		// Packets go out through the sender's socket, so the far side sees them coming from the
		// sender's local port.
		DatagramSocket sock = rtpSend.socket;
		int error = 0;
		int i = 0;

		while (true) {

			try {

				// packet
				socket.receive(dp);
				// Counted before the size check, so packets that are dropped as possibly truncated
				// are counted as well.
				cntPacket++;

				// get payload type at first RTP-packet
				if (typePayload == -1) {
					// payload type: least 7bit
					typePayload = barr[1] & 0x007F;
				}

				// response port
				if (rtpSend.bCheckResponsePort && rtpSend.apTarget != null) {

					// When the sender checks its response port, the first packet from a source
					// other than apTargetPre redirects the sender's target there, and the check is
					// then switched off.
					AddrPort ap = new AddrPort(dp.getAddress(), dp.getPort());
					if (!ap.equals(rtpSend.apTargetPre)) {

						// inform that apTarget is changed
						rtpSend.apTarget = ap;

						// for next
						rtpSend.apTargetPre = rtpSend.apTarget.duplicate();

						// done
						rtpSend.bCheckResponsePort = false;
					}
				}

				// buffer size
				sizePacketCurrent = dp.getLength();
				// A packet that fills the buffer may be truncated, so it is dropped and the buffer
				// grows by 16 bytes times the number of resizes. For example, 260 becomes 276, and
				// a later full packet at 276 makes it 308.
				if (sizePacketCurrent >= sizePacket) {

					// size recalculation ( resize )
					i++;
					sizePacket = sizePacketCurrent + (16 * i);
					if (mediaStat.sizeBuffer < sizePacket) {
						mediaStat.sizeBuffer = sizePacket;
					}

					barr = new byte[mediaStat.sizeBuffer];
					dp.setData(barr);
					continue;
				}

				// forward
				dp.setAddress(apTarget.getInetAddr());
				dp.setPort(apTarget.port);

				sock.send(dp);

				// to reset the timer
				synchronized (this) {
					// A forwarded packet restarts the session timer and clears the consecutive
					// error count.
					timeoutSessionTimer = timeoutSessionInitial;
					error = 0;
				}
			}
			catch (SocketTimeoutException ex) {

				// not die
				if (!isRunning() || (socket == null || socket.isClosed()) ||
												(rtpSend.socket == null || rtpSend.socket.isClosed())) {
					break;
				}

				// timeout session
				long tmp;
				synchronized (this) {
					// A value of 0 means the session timer is off.
					tmp = timeoutSessionInitial;
				}

				if (tmp != 0) {

					// For example, with net.rtp.session.timeout 600000 and net.rtp.timeout 1000,
					// 600 idle timeouts in a row send MSG_TIMEOUT_SESSION. Setting the initial
					// value to 0 afterwards keeps it from firing again.
					timeoutSessionTimer -= timeoutSocket;
					if (timeoutSessionTimer < 0) timeoutSessionTimer = 0;

					if (timeoutSessionTimer == 0) {

						// CallBack
						sendMessage(MSG_TIMEOUT_SESSION, this);

						// stop the timer
						synchronized (this) {
							timeoutSessionInitial = 0; // stop the timer
						}
					}
				}
			}

			catch (Throwable ex) {

				// close if die
				try {
					if (!isRunning() || (socket == null || socket.isClosed()) ||
									(rtpSend.socket == null || rtpSend.socket.isClosed())) {
						break;
					}

					// error
					error++;
					if (loglevel.Require(8)) {

						StringBuilder buff = new StringBuilder();
						buff.append("rtp.").append(tid)
							.append(": warning"
							  + ": pkt=" + cntPacket);

						if ((dp != null) && (dp.getAddress() != null)) {
							buff.append("  from ")
								.append(dp.getAddress().getHostAddress())
								.append(':')
								.append(dp.getPort());
						}

						log.println(buff.toString(), loglevel, 8);
						log.print(ex, loglevel, 8);
					}

					if (error >= 0xFF) {
						break;
					}
				}
				catch (Throwable e) {
					// Any failure while handling an error also ends the loop.
					break;
				}
			}
		}

		// close if die
		close();
	}

	// RTPex *******************************************************************

	public RTPex getSender () {
		return rtpSend;
	}

	/** start */
	public void start () {

		// RTCP start
		if (rtcpEx != null) rtcpEx.start();

		// start
		super.start();
	}


	// RTPex Implementaion *****************************************************

	public long setTarget (AddrPort ap, AddrPort apc, boolean bCheckResponsePort, long sessionTimeout) throws Exception {

		// LOG
		if (loglevel.Require(1)) {
			StringBuilder buff = new StringBuilder();
			buff.append("rtp.").append(tid).append(": target=");
			buff.append(ap.toString());
			log.println(buff.toString(), loglevel, 1);
		}

		// set target
		synchronized (this) {

			super.setTarget(ap, bCheckResponsePort);
			// Wakes runImple only if it is actually waiting for the target.
			if (bWaitResource) this.notifyAll(); // send signal
		}

		if (rtcpEx != null) {
			if (apc == null) {
				// Without an explicit RTCP target, the RTP port plus one is used; for example,
				// 5004 gives 5005.
				apc = new AddrPort(ap.getInetAddr(), (ap.port + 1));
			}
			rtcpEx.setTarget(apc, bCheckResponsePort);
		}

		// The timeout is returned unchanged; this method does not apply it.
		return sessionTimeout;
	}

	public void setSender (RTPex rpTarget) {

		// sync
		synchronized (this) {

			// The cast requires the sender to be an RTPexImpl. Its rtcpEx, which may be null, is
			// paired with this endpoint's RTCP companion below.
			this.rtpSend = (RTPexImpl)rpTarget;

			if (bWaitResource) this.notifyAll(); // send signal
		}

		// setSender : RTCPex
		if (rtcpEx != null) {
			rtcpEx.setSender(((RTPexImpl)rpTarget).rtcpEx);
		}
	}

	public void toDie () {

		// die : RTCPex
		if (rtcpEx != null) {
			rtcpEx.toDie();
		}

		super.toDie();

		// sync
		synchronized (this) {
			// Wakes a waiting runImple so it sees it is no longer running and closes.
			if (bWaitResource) this.notifyAll();
		}
	}

	public void toOnDeathbed () {

		toDie();
	}

	public void setNeedCache (boolean bNeedCache) {

		// The cache flag is mirrored to the RTCP companion when one exists.
		this.bNeedCache = bNeedCache;

		if (rtcpEx != null) {
			rtcpEx.bNeedCache = bNeedCache;
		}
	}

	public int getTypePayload () {
		return typePayload;
	}

	public void setMediaIndex (MediaIndex mediaIndexA) {
		mediaIndex = mediaIndexA;
	}

	public MediaIndex getMediaIndex () {
		return mediaIndex;
	}

	public MediaStat getMediaStat () {
		return mediaStat;
	}

	public String getTransportName () {
		// Throws NullPointerException if no MediaIndex has been set.
		return mediaIndex.transport;
	}

	public boolean isOnHold () {
		return bOnHold;
	}

	public void setOnHold (boolean bOnHoldA) {
		bOnHold = bOnHoldA;
	}

	public long getCntPacket () {
		return cntPacket;
	}

	public long getTimeStart () {
		return timeStart;
	}

	public int getSizePacketCurrent () {
		return sizePacketCurrent;
	}

	public int getSizePacket () {
		return sizePacket;
	}

	public Object getParent () {
		return parent;
	}

	public int getPortMapped () {
		return portMapped;
	}

	public void setPortMapped (int portMappedA) {
		portMapped = portMappedA;
	}

	public Object getSocketObject () {
		return socket;
	}

	public RTCPex getRTCPex () {
		return rtcpEx;
	}

	public void clearFlagInUse () {
		flagInUse = false;
	}

	public void setFlagInUse () {
		flagInUse = true;
	}

	public boolean getFlagInUse () {
		return flagInUse;
	}
}
