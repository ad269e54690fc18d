/*
 * Runs one SIP session as a receive queue on top of the resend handling inherited from
 * SIPpacketEx. put, putToTop and putObject add SIPobject nodes to a singly linked queue and wake a
 * waiting receiver. The receive overloads pull through receiveSub and discard packets that do not
 * match the requested call-id, sign, sequence number or request type. receiveSub blocks on this
 * object's monitor until a packet arrives, the timeout passes or interruptReceive is called, and
 * while a resend is pending it wakes at the resend time to resend.
 */
package com.galvetix.net.sip.common;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPobject;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.str.StrDate;

public class SIPthread extends SIPpacketEx implements SIPsessionImple {
	public static final long MSG_CLOSE_SIP_SESSION = 4000;
	/**
	 * Class-wide counters guarded by the SIPthread.class lock; sid values are handed out as 1, 2,
	 * 3 in construction order.
	 */
	public static int cntActiveSession = 0;

	public static long sidLatest = 0;
	public long sid = 1;
	public long getSID() { return (sid); }

	public SIPthread getThread() { return (this); }

	public int cntReferenced = 0;

	public SIPthreadTable tblSIPthread = null;
	public String callid = null;

	/**
	 * The session thread this thread wraps (see WrappingThread), or null.
	 */
	public SIPthread thWrapped = null;

	/**
	 * Set by interruptReceive and cleared at the start of each receiveSub, so it only stops a
	 * receive already under way.
	 */
	public boolean bReceiveInterrupt = false;

	/**
	 * Changed only under the instance lock, but sizeStackedPacket reads it without the lock.
	 */
	private int cntStackedPacket = 0;

	public long seqLocalFirst = 1;
	/**
	 * seqLocal starts one below seqLocalFirst, that is at 0.
	 */
	public long seqLocal = seqLocalFirst - 1;
	/**
	 * Latest and previous sequence numbers seen on sign-0 packets; receive(long) uses seqRemote to
	 * drop older ones.
	 */
	public long seqRemote = 0;
	public long seqRemoteLast = 0;

	/**
	 * True only while a receiver is inside wait(); producers call notifyAll only then.
	 */
	public boolean bWaitPacket = false;

	private SIPobject packetStackFirst = null;
	private SIPobject packetStackLast = null;
	public boolean bRemoval = true;

	public boolean bClosed = false;

	public SIPthread() {
		synchronized(SIPthread.class) {
			++cntActiveSession;
			sid = ++sidLatest;
		}
	}

	public synchronized void close() {
		// Runs its body once. A failure sending MSG_CLOSE_SIP_SESSION is ignored, so super.close()
		// still runs.
		if (bClosed) return;
		bClosed = true;
		synchronized (SIPthread.class) { --cntActiveSession; }

		if (tblSIPthread != null && callid != null) {
			tblSIPthread.remove(callid);
		}

		try { sendMessage(MSG_CLOSE_SIP_SESSION); } catch (Exception e) {
		}
		super.close();
	}

	public synchronized void clearStackedPacket() {
		packetStackFirst = packetStackLast = null;
		cntStackedPacket = 0;
	}

	public void clear() { clearStackedPacket(); }

	public void sendUdpPacket(SIPpacket packet, AddrPort apRemote, int sendmode, int senddelay, int resend_t1, int resend_t2) throws Exception {
		try {
			super.sendUdpPacket(packet, apRemote, sendmode, senddelay, resend_t1, resend_t2);
		} catch (Exception e) {
			throw e;
		}

		// Wakes a waiting receiver so that receiveSub re-reads getResendStat and recomputes how
		// long to wait.
		if (sendmode > 0) {
			synchronized (this) {
				if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
			}
		}
	}

	public void clearAllResendStat(SIPsessionImple ssi) {
		try {
			super.clearAllResendStat(ssi);
		} catch (Exception e) {
		}
		// Same wake-up, so a waiting receiver re-reads the resend state after it is cleared.
		synchronized (this) {
			if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
		}
	}

	public void clearAllResendStat() {
		try {
			super.clearAllResendStat();
		} catch (Exception e) {
		}
		synchronized (this) {
			if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
		}
	}

	public SIPpacket receive() { return (receive(0)); }
	public SIPpacket receive(long timeout)
	{
		// A timeout of 0 waits without limit. Otherwise the deadline is fixed once and each round
		// waits only the remaining time.
		long timeStart = System.currentTimeMillis(), timeForTimeout = timeStart + timeout;
		SIPpacket packet = null;

		// Sign-0 packets other than ACK and CANCEL whose seqnum is below seqRemote are pulled and
		// dropped.
		do {
				if (timeout == 0) packet = (SIPpacket)receiveSub(0);
				else {
						timeout = timeForTimeout - System.currentTimeMillis();
						// A remaining time of exactly 0 becomes 1, because receiveSub treats 0 as
						// wait forever. Negative time makes receiveSub return only an already
						// queued packet or null.
						if (timeout == 0) timeout = 1;
						packet = (SIPpacket)receiveSub(timeout);
				}
		} while (packet != null && packet.sign == 0 &&
						packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_CANCEL &&
						packet.seqnum < seqRemote
		);
		// ACK and CANCEL are returned without advancing the remote sequence number
		if (packet != null && packet.sign == 0 &&
				packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_CANCEL) {
			seqRemoteLast = seqRemote;
			seqRemote = packet.seqnum;
		}

		return (packet);
	}

	/**
	 * Pulls and discards until callid matches (null accepts any) and sign matches (-1 accepts
	 * any). A matching sign-0 packet always updates seqRemote, even an ACK or an older one.
	 */
	public SIPpacket receive(long timeout, String callid, int sign)
	{
		long timeStart = System.currentTimeMillis(), timeForTimeout = timeStart + timeout;
		SIPpacket packet = null;

		do {
				if (timeout == 0) packet = (SIPpacket)receiveSub(0);
				else {
						timeout = timeForTimeout - System.currentTimeMillis();
						if (timeout == 0) timeout = 1;
						packet = (SIPpacket)receiveSub(timeout);
				}
		} while (packet != null && ((callid != null && !callid.equals(packet.callid)) || (packet.sign != sign && sign != -1)));
		if (packet != null && packet.sign == 0) {
			seqRemoteLast = seqRemote;
			seqRemote = packet.seqnum;
		}

		return (packet);
	}

	public SIPpacket receive(long timeout, String callid, int sign, long seqnum)
	{
		long timeStart = System.currentTimeMillis(), timeForTimeout = timeStart + timeout;
		SIPpacket packet = null;

		while (true) {
				if (timeout == 0) packet = (SIPpacket)receiveSub(0);
				else {
						timeout = timeForTimeout - System.currentTimeMillis();
						if (timeout == 0) timeout = 1;
						packet = (SIPpacket)receiveSub(timeout);
				}
				if (packet == null) return (null);
				if ((callid != null && !callid.equals(packet.callid)) || (packet.sign != sign && sign != -1)) continue;

				if (packet.sign == 0) {
					seqRemoteLast = seqRemote;
					seqRemote = packet.seqnum;
					// seqRemote is updated even when the packet is then skipped for a seqnum below
					// the wanted one. Other matching packets must carry exactly seqnum unless it
					// is -1, or they are dropped.
					if (packet.seqnum < seqnum && seqnum != -1) continue;
					return (packet);
				}
				if (seqnum == packet.seqnum || seqnum == -1) return (packet);
		}
	}

	/**
	 * Same as the previous overload, with a request-type filter where -1 accepts any.
	 */
	public SIPpacket receive(long timeout, String callid, int sign, long seqnum, int reqhashcode)
	{
		long timeStart = System.currentTimeMillis(), timeForTimeout = timeStart + timeout;
		SIPpacket packet = null;

		while (true) {
			if (timeout == 0) packet = (SIPpacket)receiveSub(0);
			else {
				timeout = timeForTimeout - System.currentTimeMillis();
				if (timeout == 0) timeout = 1;
				packet = (SIPpacket)receiveSub(timeout);
			}
			if (packet == null) return (null);
			if ((callid != null && !callid.equals(packet.callid)) || (packet.sign != sign && sign != -1) || (packet.hashrequest != reqhashcode && reqhashcode != -1)) continue;

			if (packet.sign == 0) {
				seqRemoteLast = seqRemote;
				seqRemote = packet.seqnum;
				if (packet.seqnum < seqnum && seqnum != -1) continue;
				return (packet);
			}
			if (seqnum == packet.seqnum || seqnum == -1) return (packet);
		}
	}

	public void interruptReceive() {
		// Setting the flag under the lock pairs with receiveSub checking it before an untimed
		// wait, so that wake-up cannot slip in between.
		synchronized (this) {
			bReceiveInterrupt = true;
			if (bWaitPacket) {
				try { notifyAll(); } catch (Exception e) {}
			}
		}
	}

	public boolean isInterruptedReceive() { return (bReceiveInterrupt); }

	/**
	 * Both pass on to SIPpacketEx, ignoring failures, and then break any blocked receive.
	 */
	public void toOnDeathbed() { // 死の床へ
		try { super.toOnDeathbed(); } catch (Exception e) {}
		interruptReceive();
	}

	public void toDie() { // 死ぬ
		try { super.toDie(); } catch (Exception e) {}
		interruptReceive();
	}

	public String composeBranchID (SIPpacket pack) { return (pack.calcBranchID()); }

	public void put(SIPpacket packet) {
		// Clears the packet's resend state first, ignoring failures, then appends it and wakes a
		// waiting receiver.
		try { clearResendStat(packet); } catch (Exception e) {}

		synchronized (this) {
			if (packetStackFirst == null) packetStackFirst = packet;
			else packetStackLast.objectNext = packet;
			packetStackLast = packet;
			++cntStackedPacket;
			if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
		}
	}

	/**
	 * Prepends, so this packet is received before everything already queued.
	 */
	public void putToTop(SIPpacket packet) {
		try { clearResendStat(packet); } catch (Exception e) {}

		synchronized (this) {
			if (packetStackFirst == null) {
				packetStackFirst = packet;
				if (packetStackLast == null) packetStackLast = packet;
			} else {
				packet.objectNext = packetStackFirst;
				packetStackFirst = packet;
			}
			++cntStackedPacket;
			if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
		}
	}

	public void putObject(Object object) {
		// Wraps any object in a bare SIPobject so it shares the queue. Code that may meet such
		// nodes must use receiveSub or pullStackedPacket, since the receive overloads cast to
		// SIPpacket.
		SIPobject packet = new SIPobject();
		packet.obj = object;

		synchronized (this) {
			if (packetStackFirst == null) packetStackFirst = packet;
			else packetStackLast.objectNext = packet;
			packetStackLast = packet;
			++cntStackedPacket;
			if (bWaitPacket) { try { notifyAll(); } catch (Exception e) {} }
		}
	}

	/**
	 * Returns the queue head at once if there is one. A negative timeout returns null without
	 * waiting, 0 waits without limit, and a timeout or interrupt returns null.
	 */
	public SIPobject receiveSub(long timeout) {
		bReceiveInterrupt = false;
		if (packetStackFirst != null) return (pullStackedPacket());

		if (timeout < 0) return (null);

		long timeCurrent;
		long timeForCheck;
		long timeForTimeout;
		// Read once per call; the recursive calls below read it again.
		ResendStat rs = getResendStat();

		if (rs == null) {
			if (timeout > 0) {
				timeForCheck = System.currentTimeMillis() + timeout;

				synchronized (this) {
					bWaitPacket = true;
					// The queue is checked under the lock before wait(), so a put made just before
					// is not missed.
					try { if (packetStackFirst == null) wait(timeout); } catch (Exception e) {}
					bWaitPacket = false;
				}
				if (packetStackFirst == null) {
					if (bReceiveInterrupt) return (null);
					timeCurrent = System.currentTimeMillis();
					// Woken early with nothing queued, it waits again for the time left; e.g.
					// woken after 300 of 1000 ms, it waits 700 more.
					if (timeForCheck > timeCurrent) return (receiveSub(timeForCheck - timeCurrent));
					return (null);
				}
			} else {
				synchronized (this) {
					bWaitPacket = true;
					try { if (packetStackFirst == null && !bReceiveInterrupt) wait(); } catch (Exception e) {}
					bWaitPacket = false;
				}

				if (packetStackFirst == null) {
					if (bReceiveInterrupt) return (null);
					// An untimed wait woke with nothing queued, for example after sendUdpPacket;
					// it starts over and re-reads the resend state.
					return (receiveSub(0));
				}
			}
		} else {
			timeCurrent = System.currentTimeMillis();
			if (timeout > 0) {
				timeForCheck = timeCurrent + timeout;
				timeForTimeout = timeForCheck;
			}
			else timeForTimeout = timeForCheck = Long.MAX_VALUE;

			synchronized (this) {
				bWaitPacket = true;
				try {
					if (packetStackFirst == null) {
						// wait until the next resend or the timeout, whichever comes first
						if (rs.timeNext < timeForCheck) timeCurrent = rs.timeNext - timeCurrent;
						else timeCurrent = timeForCheck - timeCurrent;
						// Waiting is skipped when the resend time or the deadline has already
						// passed.
						if (timeCurrent > 0) wait(timeCurrent);
					}
				} catch (Exception e) {}
				bWaitPacket = false;
			}

			if (packetStackFirst == null) {
				timeCurrent = System.currentTimeMillis();
				// A due resend is sent with failures ignored, and the clock is read again so the
				// deadline test uses the time after sending.
				if (timeCurrent >= rs.timeNext) { try { resend(rs); } catch (Exception e) {} timeCurrent = System.currentTimeMillis(); }
				if (bReceiveInterrupt) return (null);

				if (timeForTimeout <= timeCurrent) return (null);
				// A timeout of 0 is passed on as 0, so the recursion keeps waiting without limit.
				return (receiveSub((timeout == 0)?0:(timeForTimeout - timeCurrent)));
			}
		}
		return (pullStackedPacket());
	}

	/**
	 * Unlinks the head under the lock and clears its objectNext, so the returned node no longer
	 * points into the queue; returns null when empty.
	 */
	public SIPobject pullStackedPacket() {
		if (packetStackFirst != null) {
			final SIPobject packet;

			synchronized (this) {
				packet = packetStackFirst;

				packetStackFirst = packetStackFirst.objectNext;
				packet.objectNext = null;
				if (packetStackFirst == null) packetStackLast = null;
				--cntStackedPacket;
			}
			return (packet);
		}
		return (null);
	}

	public int sizeStackedPacket() { return (cntStackedPacket); }

	/**
	 * Numbers each node as index/count. Packets show SID, remote address and timestamp, then their
	 * data; other nodes show toString, each between separator lines. Any error yields the
	 * exception text.
	 */
	public String getStackedPacketList() {
		if (packetStackFirst != null) {
			synchronized (this) {
				try {
					StringBuilder sb = new StringBuilder();

					int index = 0;
					SIPobject so = packetStackFirst;	SIPpacket sp;
					while (so != null)
					{
						++index;

						sb.append(index);
						sb.append('/');
						sb.append(cntStackedPacket);
						sb.append(' ');

						if (so instanceof SIPpacket) {
							sp = (SIPpacket)so;
							if (sp.ssi != null) {
								sb.append("SID=");
								sb.append(sp.ssi.getSID());
								sb.append(' ');
							}
							if (sp.apRemote != null) {
								sb.append("Remote=");
								sb.append(sp.apRemote.toString());
								sb.append(' ');
							}
							sb.append("TimeStamp=");
							sb.append(StrDate.dateStamp(sp.timeStamp));
							sb.append(' ');
							sb.append("\r\n==============================================\r\n");
							try { sb.append(new String(sp.getData())); } catch (Exception e) { sb.append(ObjectStat.getExceptionMessage(e)); }
						} else {
							sb.append("\r\n==============================================\r\n");
							try { sb.append(so.toString()); } catch (Exception e) { sb.append(ObjectStat.getExceptionMessage(e)); }
						}
						sb.append("\r\n==============================================\r\n\r\n");

						so = so.objectNext;
					}

					return (sb.toString());
				} catch (Exception e) {
					return (e.toString());
				}
			}
		}
		return ("No Stacked Packet\r\n");
	}
}
