/*
 * Runs one SUBSCRIBE session as its own receive thread. open must run first: it stores the shared
 * objects, builds the log prefix, opens the socket and sets the phase timeouts. runImple then
 * loops on receive, dispatching requests and the responses to sent CSeqs, and calls close at the
 * end. State moves through ssphase: sendSipPacket advances it on outgoing SUBSCRIBE responses,
 * procSUBSCRIBE on incoming requests, and removeSubscribe ends it when the last subscription goes.
 */
package com.galvetix.net.sip.ua.handler.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.handler.SubscribeFrame;

import java.net.DatagramSocket;

public class SubscribeHandler extends SubscribeFrame {
	public void open(String callid, DatagramSocket socket, Envrnmt env,
	                 Logging log, Logging logSession,
	                 SIPthreadTable tblSession, SIPclient sipclient, int statSide)
			throws Exception {
		// statSide 0 is the src side; any other value counts as dst in the start log and in
		// procSUBSCRIBE.
		this.callid = callid;
		this.env = env;
		this.log = log;
		this.logSession = logSession;
		this.tblSession = tblSession;
		this.client = sipclient;
		this.statSide = statSide;

		// logging level
		loglevel = new LogLevel(
				env.getInt("net.sip.subscribe.loglevel.console", 0),
				env.getInt("net.sip.subscribe.loglevel.file", 10));

		// log prefix
		StringBuffer buff = new StringBuffer();
		// The prefix subscribe.<sid>: starts every log line this handler writes.
		buff.append("subscribe.");
		buff.append(sid);
		buff.append(": ");
		this.strLogPrefix = buff.toString();

		// Start
		if (loglevel.Require(1)) {
			buff = new StringBuffer();
			buff.append(this.strLogPrefix);
			buff.append("start ");
			buff.append(getClass().getName());
			buff.append(": side=");
			if (this.statSide == 0)
				buff.append("src\n");
			else
				buff.append("dst\n");
			log.println(buff.toString(), this.loglevel, 1);
		}

		// initialize
		init();

		// A failure in any setup step below is logged at level 8 and rethrown to the caller.
		try {
			// Socket open
			openSocket(socket);

			// Priority
			setPriority(1);

			// Phase
			ssphase = new SessionPhase(
					new long[]{0,
							env.getLong("net.sip.subscribe.timeout.requesting", 60000),
							env.getLong("net.sip.subscribe.timeout.established", 120000),
							env.getLong("net.sip.subscribe.timeout.pending", 120000),
							env.getLong("net.sip.subscribe.timeout.active", 120000),
							env.getLong("net.sip.subscribe.timeout.terminated", 60000)}
			);
			// After a leading 0, the timeouts follow the key order requesting, established,
			// pending, active, terminated; the session begins in phase 0.
			changePhase(0);

			// Max-Forwards
			this.maxForwards = env.getInt("net.sip.max-forwards", this.maxForwards);
			// A configured Max-Forwards of zero or below is replaced by 70.
			if (this.maxForwards <= 0) {
				this.maxForwards = 70;
			}
		}
		catch (Exception e) {
			log.print(e, this.loglevel, 8);
			throw e;
		}
	}

	public void runImple() {
		try {
			boolean isTimeout = false;
			String strCseq = null;
			SIPpacket sippacket = null;
			// The loop continues while the thread exists and either result is still 6 or a sent
			// request still lacks a final response.
			while ((isExistence()) &&
					((ssphase.result == 6) ||
					(tblSentMethod.size() > 0))) {
				try {
					// Receiving
					sippacket = receive();

					// Receive Time Out
					if (sippacket == null) {
						// Interrupted ?
						if (isInterruptedReceive()) {
							// An interrupted receive does not count as a timeout and simply
							// retries.
							continue;
						}

						// Normally end
						if ((!isTimeout) && (this.ssphase.phase != 5)) {
							// Event
							isTimeout = true;
							// The first timeout outside phase 5 raises the timeout event,
							// disconnects and loops again. Because isTimeout is now set, any later
							// timeout breaks out instead.
							eventPacketReceivingTimeOut();

							// Disconnect
							doDisconnect();
							continue;
						}
						break;
					}

					if (sippacket.sign == 0) {
						dispatch(sippacket);
					}
					else {
						strCseq = sippacket.header.get("CSeq");
						// A response whose CSeq is unknown is ignored. A code of 200 or above ends
						// that transaction: a 100 leaves it listed and a 202 removes it, and both
						// are dispatched.
						if (tblSentMethod.get(strCseq) != null) {
							if (sippacket.responsecode >= 200) {
								tblSentMethod.remove(strCseq);
							}

							dispatch(sippacket);
						}
					}
				}
				catch (Throwable e) {
					if (this.loglevel.Require(4)) {
						StringBuffer buff = new StringBuffer();
						buff.append(this.strLogPrefix);
						buff.append("warning: exception: ");
						buff.append(e.toString());
						buff.append(" recv=\"");
						if ((sippacket != null) && (sippacket.request != null)) {
							buff.append(sippacket.request);
						}

						buff.append('"');
						this.log.println(buff.toString(), this.loglevel, 4);
					}

					this.log.print(e, this.loglevel, 8);
					// After an error, result 6 becomes 3, so the loop exits once tblSentMethod is
					// empty.
					if (ssphase.result == 6) {
						ssphase.result = 3;
					}
					// Disconnect is tried only when sippacket is non-null. A failure there is
					// logged and the loop goes on.
					if (sippacket != null) {
						try {
							doDisconnect();
						}
						catch (Throwable e2) {
							this.log.println(e2, this.loglevel, 4);
						}
					}
				}
			}
		}
		catch (Throwable e1) {
			// Any failure while logging is ignored so that close still runs.
			try {
				if (this.loglevel.Require(4)) {
					StringBuffer buff = new StringBuffer();
					buff.append(this.strLogPrefix);
					buff.append("warning: exception: ");
					buff.append(e1.toString());
					this.log.println(buff.toString(), this.loglevel, 4);
				}
				this.log.print(e1, this.loglevel, 8);
			}
			catch (Throwable e) {
			}
		}

		close();
	}

	public void removeSubscribe(SubscribeRecord record) {
		super.removeSubscribe(record);

		// When removing the record leaves no subscriptions, the session terminates in phase 5 with
		// the result reason2result gives for that record.
		if (this.cntSubscribe <= 0) {
			changePhaseTerminated(5,
					reason2result(record));
		}
	}

	public void sendSipPacket(SIPpacket sendSipPacket, AddrPort addrport, boolean isFragment)
			throws Exception {
		// For outgoing SUBSCRIBE responses before phase 2, a 2xx such as 200 moves the session to
		// phase 2. A code of 300 or above is stored in ssphase.error and terminates with phase 5
		// and result 3; provisional codes change nothing.
		if ((sendSipPacket.sign == 1) &&
				(sendSipPacket.hashrequest == SIPheader.REQ_SUBSCRIBE) && (ssphase.phase < 2)) {
			if ((sendSipPacket.responsecode >= 200) && (sendSipPacket.responsecode < 300))
				changePhase(2);
			else if (sendSipPacket.responsecode >= 300) {
				ssphase.error = sendSipPacket.responsecode;
				changePhaseTerminated(5, 3);
			}
		}

		super.sendSipPacket(sendSipPacket, addrport, isFragment);
	}

	public void procSUBSCRIBE(boolean isRequest, SIPpacket sippacketYourInitial) throws Exception {
		if (isRequest) {
			// from dst-ua (not need)
			if (this.statSide == 0) {
				// On side 0, a SUBSCRIBE before phase 2 is answered with 482 if its From tag
				// equals tagMine, otherwise 400, and is not passed on.
				if (ssphase.phase < 2) {
					String strFromTag = SIPpacket.getParam(sippacketYourInitial.header.get("From"), "tag");
					if ((strFromTag != null) && (strFromTag.equals(this.tagMine))) {
						ssphase.error = 482;
					} else {
						ssphase.error = 400;
					}

					sendResponse(sippacketYourInitial, ssphase.error, this.urlContactMine, null, false);
					return;
				}
			}else {
				// On the other side, only a request before phase 1 is recorded: phase 1, the saved
				// packet, its To header set to headerUrlMine, and its Via branch kept as
				// brachIdAccept.
				if (ssphase.phase < 1)
				{
					// change phase
					changePhase(1);

					// packet
					this.sippacketYourInitial = sippacketYourInitial;
					sippacketYourInitial.header.replace("To", this.headerUrlMine);

					// Branch (Accept,Authorize)
					this.brachIdAccept = SIPprotocol.getParam(sippacketYourInitial.header.get("Via"), "branch");
				}
			}

		}

		// Accepted requests and all responses reach the frame's SUBSCRIBE handling.
		super.procSUBSCRIBE(isRequest, sippacketYourInitial);
	}
}
