/*
 * Runs one SUBSCRIBE session for the side given to open, under the net.sip.subscribe settings, and
 * moves its session phase from 0 to the terminated phase 5 as SUBSCRIBEs are sent or received and
 * subscription states change. open must run before runImple: it keeps the environment and loggers,
 * calls init, binds a socket, builds the phase timeouts and reads two optional flags. runImple
 * passes requests through preDispatchRequest and dispatches only responses whose CSeq is in
 * tblSentMethod. How a receive timeout is handled depends on bAllowReceivingTimeout. The overrides
 * set phase or error around their superclass calls, and the last subscription's removal ends the
 * session.
 */
package com.galvetix.net.sip.ua.handler.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.handler.SubscribeFrame;

import java.net.DatagramSocket;

@SuppressWarnings({ "deprecation", "hiding" })
public class SubscribeHandler extends SubscribeFrame
{
	/**
	 * Sets up logging, the socket, the session phase timeouts and optional flags.
	 */
	@Override
	public void open(
		String callid,
		DatagramSocket sockBase,
		Envrnmt envrnmt,
		Logging log,Logging logSession,
		SIPthreadTable tblSIPthread,
		SIPclient client,
		int side)
		throws Exception {

		this.callid = callid;

		// All configuration below is read from this duplicate rather than from the Envrnmt
		// argument.
		this.env = envrnmt.duplicate();
		this.log = log;
		this.logSession = logSession;

		this.tblSIPthread = tblSIPthread;
		this.client = client;

		statSide = side;

		loglevel = new LogLevel(
			env.getInt("net.sip.subscribe.loglevel.console", 0),
			env.getInt("net.sip.subscribe.loglevel.file", 10));

		strLogPrefix = "subscribe." + sid + ": ";

		if (loglevel.Require(1)) {
			log.println(
				strLogPrefix + "start " + getClass().getName()
					+ ": side=" + ((statSide == 0) ? "src\n" : "dst\n"),
				loglevel, 1); 
		}

		init();
		
		try {
			// With port.uniq on, a socket of its own is opened and its port logged; otherwise the
			// shared sockBase is used.
			if (env.getFlag("net.sip.subscribe.port.uniq", false)) {
				openSocket();
				if (loglevel.Require(1)) {
					log.println(strLogPrefix + "port=" + portListen, loglevel, 1);
				}
			}
			else {
				openSocket(sockBase);
			}
			
			// Unlike the REFER handler, the key has no "thread." segment and the default priority
			// is 6.
			setPriority(env.getInt("net.sip.subscribe.priority", 6));
			
			// タイムアウト値
			ssphase = new SessionPhase(new long[] {
				0L,
				env.getLong("net.sip.subscribe.timeout.requesting", TIMEOUT_REQUESTING),
				env.getLong("net.sip.subscribe.timeout.established", TIMEOUT_ESTABLISHED),
				env.getLong("net.sip.subscribe.timeout.pending", TIMEOUT_PENDING),
				env.getLong("net.sip.subscribe.timeout.active", TIMEOUT_ACTIVE),
				env.getLong("net.sip.subscribe.timeout.terminated", TIMEOUT_TERMINATED)
				});
				
			// Timeouts in the array: 0L for phase 0, then the requesting, established, pending,
			// active and terminated values with TIMEOUT_ defaults. Phase 0 is entered only after
			// ssphase is built.
			changePhase(0);
			
			maxForwards = env.getInt("net.sip.max-forwards", maxForwards);

			// A zero or negative setting becomes 70; for example, max-forwards=-1 gives 70.
			if (maxForwards <= 0) {
				maxForwards = 70;
			}
			
			// optional
			
			// 受信コンテンツ・タイムアウト許容
			bAllowReceivingTimeout = env.getFlag("net.sip.subscribe.recv.timeout", bAllowReceivingTimeout);
			
			// 送信コンテンツ・すべてのSUBSCRIPTION同一内容
			bSendSameContentInAll = env.getFlag("net.sip.subscribe.content.all", bSendSameContentInAll);
		}
		catch (Exception ex) {
			// The failure is logged at level 8 and rethrown so open fails in the caller.
			log.print(ex, loglevel, 8);
		
			throw ex;
		}
	}
	
	/**
	 * Receive loop: dispatches requests and matching responses until the session ends.
	 */
	@Override
	public void runImple()
	{
		try {
			boolean bFiredTimeout = false;
			SIPpacket sppkt = null;
	
			// Once the result is no longer 6, the loop continues only until every sent request has
			// received its final response.
			while (isExistence() &&
					((ssphase.result == 6) ||
					(tblSentMethod.size() > 0))) {
				try {
					sppkt = receive();
	
					// An interrupted receive retries, and phase 5 exits. If bAllowReceivingTimeout
					// is set, the first timeout fires the event and disconnects, and a second
					// exits. If it is not set, each timeout only fires the event and the loop
					// keeps waiting.
					if (sppkt == null) {
						if (isInterruptedReceive()) {
							continue;
						}
						else if (ssphase.phase == 5) {
							break;
						}
						else if (bAllowReceivingTimeout) {
							if (bFiredTimeout) {
								break;
							}
							bFiredTimeout = true;
							eventPacketReceivingTimeOut();
							doDisconnect();
						}
						else {
							eventPacketReceivingTimeOut();
						}
						continue;
					}
	
					// Requests (sign 0) skip the CSeq check; preDispatchRequest may reject them.
					if (sppkt.sign == 0) {
						if (!preDispatchRequest(sppkt)) {
							continue;
						}
						dispatch(sppkt);
						continue;
					}
					String ccseq = sppkt.header.get("CSeq", "cseq");
					
					// A response whose CSeq was never sent, or was already finished, is ignored.
					if (tblSentMethod.get(ccseq) == null) {
						continue;
					}
					// Entries are removed only on final responses (200 or above), so provisional
					// ones keep the loop alive.
					if (sppkt.responsecode >= 200) {
						tblSentMethod.remove(ccseq);
					}
					dispatch(sppkt);
				}
				catch (Throwable ex) {
					if (loglevel.Require(4)) {
						StringBuilder sbWarn = new StringBuilder();
						sbWarn.append(strLogPrefix);
						sbWarn.append("warning: exception: ");
						sbWarn.append(ex.toString());
						sbWarn.append(" recv=\"");
						if ((sppkt != null) && (sppkt.request != null)) {
							sbWarn.append(sppkt.request);
						}
						sbWarn.append('\"');
						log.println(sbWarn.toString(), loglevel, 4);
					}
					log.print(ex, loglevel, 8);
					// An exception during a live session sets result 3, and a disconnect is tried
					// only when a packet was received.
					if (ssphase.result == 6) {
						ssphase.result = 3;
					}
					if (sppkt != null) {
						try {
							doDisconnect();
						}
						catch (Throwable t) {
							log.println(t, loglevel, 4);
						}
					}
				}
			}
		}
		catch (Throwable exOuter) {
			try {
				if (loglevel.Require(4)) {
					StringBuilder sbWarn = new StringBuilder();
					sbWarn.append(strLogPrefix);
					sbWarn.append("warning: exception: ");
					sbWarn.append(exOuter.toString());
					log.println(sbWarn.toString(), loglevel, 4);
				}
				log.print(exOuter, loglevel, 8);
			}
			catch (Throwable t) {
				//＊＊＊just in case★＊＊＊
			}
		}

		// close is reached both after the loop ends and after an outer Throwable.
		close();
	}
	
	/**
	 * documented at class super
	 */
	@Override
	public void removeSubscribe(SubscribeRecord rec) {
		super.removeSubscribe(rec);
		
		// The count is checked after the superclass removal, so only the last subscription ends
		// the session, with a result derived from its reason.
		if (cntSubscribe <= 0) {
			changePhaseTerminated(5, reason2result(rec));
		}
	}

	/**
	 * documented at class super
	 */
	@Override
	public void updateSubStat(SubscribeRecord rec) {
		int phase = substate2Phase(rec);
		
		// Phases only advance, and 5 is left to removeSubscribe; for example, at phase 3 a mapped
		// phase of 2 is ignored.
		if (phase > ssphase.phase && phase != 5) {
			changePhase(phase);
		}
		super.updateSubStat(rec);
	}
	
	/**
	 * documented at class super
	 */
	@Override
	public void procSUBSCRIBE(boolean bDialogInitial, SIPpacket sppktInitial)
		throws Exception 
	{	
		if (bDialogInitial) {
			// Side 0 refuses a dialog-initial SUBSCRIBE before phase 2. It uses 482 if the From
			// tag matches tagMine, otherwise 400, then terminates with result 3 and returns
			// without calling the superclass.
			if (statSide == 0) {
				if (ssphase.phase < 2) {
					String tag = SIPprotocol.getParam(sppktInitial.header.get("From", "from"), "tag");
					
					if (tag != null && tag.equals(tagMine)) {
						ssphase.error = 482;
					}
					else {
						ssphase.error = 400;
					}
					changePhaseTerminated(5, 3);
					sendResponse(sppktInitial, ssphase.error, urlContactMine, null, false);
					return;
				}
			}
			else {
				// The receiving side adopts only the first initial SUBSCRIBE, at phase 0. It moves
				// to phase 1, stores the packet, rewrites To with headerUrlMine and records the
				// Via branch in brachIdAccept.
				if (ssphase.phase < 1) {
					changePhase(1);
					this.sippacketYourInitial = sppktInitial;
					sppktInitial.header.replace("To", "to", headerUrlMine);
					brachIdAccept = SIPprotocol.getParam(sppktInitial.header.get("Via", "via"), "branch");
				}
			}
		}
		super.procSUBSCRIBE(bDialogInitial, sppktInitial);
	}

	/**
	 * documented at class super
	 */
	@Override
	public void sendSUBSCRIBE(SubscribeRecord rec, Content content) throws Exception {
		// The phase is set to at least 1 before the superclass sends.
		if (ssphase.phase < 1) {
			changePhase(1);
		}
		super.sendSUBSCRIBE(rec, content);
	}

	/**
	 * documented at class super
	 */
	@Override
	public void eventSubscribeEstablished(SubscribeRecord rec, Content content) {
		// Establishment raises the phase to 2 but never lowers a later one.
		if (ssphase.phase < 2) {
			changePhase(2);
		}
		super.eventSubscribeEstablished(rec, content);
	}

	/**
	 * documented at class super
	 */
	@Override
	public void eventSubscribeRejected(SubscribeRecord rec, int nResponseCode, Content content) {
		super.eventSubscribeRejected(rec, nResponseCode, content);
		
		// The rejecting response code is stored only after the superclass has processed the
		// rejection.
		ssphase.error = nResponseCode;
	}
	

}
