/*
 * Drives one REFER session on its own receive thread. open must run first: it copies the shared
 * session objects and configuration, then opens the socket, builds the phase timeout table and
 * sets Max-Forwards. runImple then receives packets, dispatching requests and the responses to
 * requests this handler sent, and calls close at the end. The overrides sendSipPacket, procREFER
 * and removeSubscribe move ssphase forward as responses go out, REFER requests arrive and
 * subscriptions are removed. The loop stays alive while ssphase.result is 6 or tblSentMethod still
 * holds an unanswered CSeq.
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
import com.galvetix.net.sip.ua.handler.ReferFrame;

import java.net.DatagramSocket;

/*
 * Refer Handler
 */
public class ReferHandler extends ReferFrame {
	// -----------------
	// Thread
	// -----------------
	/**
	 * Initialize.
	 * 
	 * @param callid  Call-ID
	 * @param socket  UDP Socket
	 * @param env  Environment Parameter consignment
	 * @param log  System Log consignment
	 * @param logSession  Session Log consignment
	 * @param tblSession  SIP session list
	 * @param sipclient  SIP Client consignment
	 * @param statSide  Thread side  [ 0:src 1:dst ]
	 * @throws Exception  any Error occures
	 *
	 */
	public void open(String callid, DatagramSocket socket,
					 Envrnmt env, Logging log, Logging logSession,
					 SIPthreadTable tblSession,
					 SIPclient sipclient, int statSide)
					 throws Exception {
		// statSide 0 is the src side; the start log and procREFER treat any other value as the dst
		// side.
		this.callid = callid;
		this.env = env;
		this.log = log;
		this.logSession = logSession;
		this.tblSession = tblSession;
		client = sipclient;
		this.statSide = statSide;
		
		// logging level
		loglevel = new LogLevel(
						env.getInt("net.sip.refer.loglevel.console", 0),
						env.getInt("net.sip.refer.loglevel.file", 10));
		
		// log prefix
		StringBuffer buff = new StringBuffer();
		// The prefix reads refer.<sid>: and starts every later log line from this handler, so it
		// is built before the start message.
		buff.append("refer.");
		buff.append(sid);
		buff.append(": ");
		strLogPrefix = buff.toString();
		
		// Start
		if(loglevel.Require(1)) {
			// The start message is built only when level 1 logging is enabled, which saves the
			// string work otherwise.
			buff = new StringBuffer();
			buff.append(strLogPrefix);
			buff.append("start ");
			buff.append(getClass().getName());
			buff.append(": side=");
			if(this.statSide == 0)
				buff.append("src\n");
			else
				buff.append("dst\n");
			log.println(buff.toString(), loglevel, 1);
		}
		
		// initialize
		init();
		
		// Any failure in the setup steps below is logged at level 8 and rethrown, so open never
		// returns normally after one of them fails.
		try {
			// Socket open
			openSocket(socket);
			
			// Priority
			setPriority(1);
			
			// Phase
			ssphase = new SessionPhase(
					new long[] {
							0,
							env.getLong("net.sip.refer.timeout.requesting", 60000),
							env.getLong("net.sip.refer.timeout.established", 120000),
							env.getLong("net.sip.refer.timeout.pending",     120000),
							env.getLong("net.sip.refer.timeout.active",      120000),
							env.getLong("net.sip.refer.timeout.terminated",   60000),
					}
			);
			// After a leading 0, the timeouts follow the config key order requesting, established,
			// pending, active, terminated. The session starts in phase 0, and sendSipPacket and
			// procREFER advance it from there.
			changePhase(0);
			
			// Max-Forwards
			maxForwards = env.getInt("net.sip.max-forwards", maxForwards);
			// A configured value of 0 or less, e.g. -1, falls back to 70; when the key is absent,
			// the field keeps its prior value.
			if(maxForwards <= 0) maxForwards = 70;
		}
		catch (Exception e) {
			log.print(e, loglevel, 8);
			throw e;
		}
	}
	// --------------------
	// Execute
	// --------------------
	/**
	 * Process Body
	 */
	public void runImple() {
		// The outer try catches anything that escapes the loop, so close below is still reached.
		try {
			SIPpacket sippacket = null;
			boolean isTimeout = false;
			String strCseq = null;
			// Once ssphase.result leaves 6, the loop only drains transactions that are still
			// outstanding in tblSentMethod.
			while(isExistence() && 
					(ssphase.result == 6 || tblSentMethod.size() > 0)) {
				try {
					sippacket = receive();  // Receiving
					// A null packet means the receive timed out. An interrupted wait just retries.
					// The first real timeout before phase 5 fires the timeout event, disconnects
					// and keeps receiving. A second timeout, or any timeout in phase 5, ends the
					// loop.
					if(sippacket == null) {  // Receive Time Out
						// Interrupted ?
						if (isInterruptedReceive())
							continue;
						
						// Normally end
						if(!isTimeout && ssphase.phase != 5) {
							// Event
							isTimeout = true;
							eventPacketReceivingTimeOut();
							
							// Disconnect
							doDisconnect();
							continue;
						}
						break;
					}
					
					// sign 0 marks a request, which is dispatched unconditionally; any other
					// packet is a response.
					if(sippacket.sign == 0) {
						dispatch(sippacket);
					}
					else {
						strCseq = sippacket.header.get("CSeq");
						// A response is dispatched only when its CSeq matches a request this
						// handler sent, and any other response is dropped. Final codes remove the
						// entry: a 180 then a 200 on one CSeq are both dispatched, but only the
						// 200 clears it.
						if(tblSentMethod.get(strCseq) != null) {
							if(sippacket.responsecode >= 200)
								tblSentMethod.remove(strCseq);
							
							dispatch(sippacket);
						}
					}
				}
				catch (Throwable e) {
					if(loglevel.Require(4)) {
						StringBuffer buff = new StringBuffer();
						buff.append(strLogPrefix);
						buff.append("warning: exception: ");
						buff.append(e.toString());
						buff.append(" recv=\"");
						if(sippacket != null && sippacket.request != null)
							buff.append(sippacket.request);
						buff.append('"');
						log.println(buff.toString(), loglevel, 4);
					}
					log.print(e, loglevel, 8);
					// Changing result 6 to 3 means the loop stops as soon as no sent request is
					// pending.
					if(ssphase.result == 6)
						ssphase.result = 3;
					// Disconnect is attempted only when sippacket is non-null. A failure there is
					// logged rather than thrown, so the loop continues.
					if(sippacket != null) {
						try {
							doDisconnect();
						}
						catch (Throwable e2) {
							log.println(e2, loglevel, 4);
						}
					}
				}
			} // while
		}
		catch (Throwable e1) {
			// Exception Handler
			try {
				// Any failure while logging is swallowed here so that close still runs.
				if(loglevel.Require(4)) {
					StringBuffer buff = new StringBuffer();
					buff.append(strLogPrefix);
					buff.append("warning: exception: ");
					buff.append(e1.toString());
					log.println(buff.toString(), loglevel, 4);
				}
				log.print(e1, loglevel, 8);
			}
			catch (Throwable e2) {
			}
		}
		
		// Close
		close();
	}
	
	// -----------------
	// Inherits
	// -----------------
	public void removeSubscribe(SubscribeRecord record) {
		// When no subscriptions remain after super drops the record (cntSubscribe 0 or below), the
		// session ends in phase 5 with the result reason2result maps from that record.
		super.removeSubscribe(record);
		
		if(cntSubscribe <= 0)
			changePhaseTerminated(5, reason2result(record));
	}
	
	public void sendSipPacket(SIPpacket sendSipPacket, AddrPort addrport, boolean isFragment) 
	   throws Exception {
		// Only outgoing responses (sign 1) to REFER sent before phase 2 change state. 1xx codes
		// change nothing, and every packet is then sent through super.
		if(sendSipPacket.sign == 1 && 
		   sendSipPacket.hashrequest == SIPheader.REQ_REFER && ssphase.phase < 2) {
			// For example, sending 202 moves the session to phase 2, while sending 403 stores 403
			// in ssphase.error and terminates with phase 5 and result 3.
			if(sendSipPacket.responsecode >= 200 && 
			   sendSipPacket.responsecode < 300)
				changePhase(2);
			else if(sendSipPacket.responsecode >= 300) {
				ssphase.error = sendSipPacket.responsecode;
				changePhaseTerminated(5, 3);
			}
		}
		super.sendSipPacket(sendSipPacket, addrport, isFragment);
	}
	
	public void procREFER(boolean isRequest, SIPpacket sippacketYourInitial) throws Exception {
		if(isRequest) {
			// from dst-ua (not need)
			if(statSide == 0) {
				// On side 0, a REFER arriving before phase 2 is refused and super is skipped. The
				// code is 482 when its From tag equals tagMine, and 400 otherwise.
				if(ssphase.phase < 2) {
					String strFromTag = SIPpacket.getParam(sippacketYourInitial.header.get("From"), "tag");
					if(strFromTag != null && strFromTag.equals(tagMine))
						ssphase.error = 482;
					else
						ssphase.error = 400;
					
					sendResponse(sippacketYourInitial, ssphase.error, urlContactMine, null, false);
					return;
				}
			}
			// from src-ua (need)
			else
			{
				// Only the first REFER before phase 1 is captured: the phase moves to 1, the
				// packet is kept, its To header is replaced with headerUrlMine, and its Via branch
				// is stored in brachIdAccept.
				if (ssphase.phase < 1)
				{
					// change phase
					changePhase(1);

					// packet
					this.sippacketYourInitial = sippacketYourInitial;
					sippacketYourInitial.header.replace("To", headerUrlMine);
					
					// Branch (Accept,Authorize)
					brachIdAccept = SIPprotocol.getParam(sippacketYourInitial.header.get("Via"), "branch");
				}
			}
		}
		
		// Requests that were not refused, and all responses (isRequest false), continue to the
		// frame's REFER handling.
		super.procREFER(isRequest, sippacketYourInitial);
	}
}
