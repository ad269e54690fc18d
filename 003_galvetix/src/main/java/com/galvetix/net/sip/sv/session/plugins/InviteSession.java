/*
 * Follows one INVITE dialog through numbered phases, from Initializing to Closing, as procINVITE,
 * procACK and procBYE see requests and responses in either direction. It reports milestones to
 * subclasses through the event* hooks, which all share one EventStat. init must run first: it
 * allocates the phase-time and timeout arrays, fills eventStat and may reject the session, and
 * exit fires the end event and appends one line to the session log. Callee dialog tags are kept in
 * tblTagCallee, and only the primary callee's responses and BYEs move the phase. isToClose either
 * lets the session end or keeps it as a zombie until Timer B runs out, and meanwhile late
 * responses are cancelled or hung up with sendCANCEL, sendACK and sendBYE.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.session.EventStat;
import com.galvetix.net.sip.sv.session.SessionPlugin;
import com.galvetix.net.sip.sv.session.SessionRejectException;
import com.galvetix.str.StrDate;

import java.util.HashMap;
import java.util.Iterator;

public class InviteSession extends SessionPlugin {

	/**
	 * Phases are ordered integers, so a check like phase < X means X has not been reached.
	 * MAX_PHASE (7) sizes timePhase and timeOut and matches the seven names in tblPhase.
	 */
	public final static int PHASE_INIT = 0;
	public final static int PHASE_INVITING = PHASE_INIT+1;
	public final static int PHASE_PROVISIONING = PHASE_INVITING+1;
	public final static int PHASE_RINGING = PHASE_PROVISIONING+1;
	public final static int PHASE_ACCEPTED = PHASE_RINGING+1;
	public final static int PHASE_TALKING = PHASE_ACCEPTED+1;
	public final static int PHASE_CLOSING = PHASE_TALKING+1;
	public final static int MAX_PHASE = PHASE_CLOSING+1;

	/**
	 * Default timeouts in milliseconds for each phase, which init can override through
	 * net.sip.timeout.* settings; talking defaults to 0.
	 */
	public final static long TIMEOUT_INVITING = 60000L;
	public final static long TIMEOUT_PROVISIONING = 60000L;
	public final static long TIMEOUT_RINGING = 20*60000L;
	public final static long TIMEOUT_ACCEPTED = 60000L;
	public final static long TIMEOUT_TALKING = 0L;
	public final static long TIMEOUT_BYE = 60000L;

	/**
	 * Indexed by phase number, so getPhasePhrase accepts only 0 to 6.
	 */
	protected static String[] tblPhase = {"Initializing","Inviting","provisioning","Ringing","Accepted","Talking","Closing"};

	HashMap tblTagCallee = new HashMap(); // 既に通信しているcalleeタグ
	String tagCalleePrimary = null; // 最初に通信を開始したcalleeのタグ
	/**
	 * Clock time of the first final (>= 200) response to the initial INVITE, 0 until then;
	 * isToClose uses it as the base for Timer B.
	 */
	long timeRecvFirstFinal = 0;
	/**
	 * From and To lines of the first INVITE, reused as they are by sendCANCEL and by sendBYE
	 * toward the non-bSrc side.
	 */
	private String urlFromLineOrg = null;
	private String urlToLineOrg = null;

	/**
	 * Shared record passed to every hook; it is null until init builds it, and the packet handlers
	 * then update it.
	 */
	public EventStat eventStat = null;

	public void init() throws Exception {
		// The arrays are allocated only once, so a later init call keeps the earlier phase times
		// and timeouts.
		if (timePhase == null) {
			timePhase = new long[MAX_PHASE];
			timeOut = new long[MAX_PHASE];
			timeOut[PHASE_INIT] = 0L;
			timeOut[PHASE_INVITING] = env.getLong("net.sip.timeout.inviting", TIMEOUT_INVITING);
			timeOut[PHASE_PROVISIONING] = env.getLong("net.sip.timeout.provisioning", TIMEOUT_PROVISIONING);
			timeOut[PHASE_RINGING] = env.getLong("net.sip.timeout.ringing", TIMEOUT_RINGING);
			timeOut[PHASE_ACCEPTED] = env.getLong("net.sip.timeout.accepted", TIMEOUT_ACCEPTED);
			timeOut[PHASE_TALKING] = env.getLong("net.sip.timeout.talking", TIMEOUT_TALKING);
			timeOut[PHASE_CLOSING] = env.getLong("net.sip.timeout.bye", TIMEOUT_BYE);
		}
		// Stays 0 if anything below throws, so a failure while building eventStat is only logged
		// and the session is not rejected.
		int ret = 0;
		try {
			eventStat = new EventStat();
			eventStat.sid = sipex.sid;
			eventStat.urlCaller = ss.rulematch.srcFrom;
			eventStat.tagCaller = ss.rulematch.tagFrom;
			// Takes the user part of the caller URL. For "sip:alice@host", '@' is at 9, giving
			// "sip:alice"; then ':' is at 3, leaving "alice". Without '@' past index 0, username
			// is left unset.
			int ix = eventStat.urlCaller.indexOf('@');
			if(ix > 0) {
				eventStat.username = eventStat.urlCaller.substring(0, ix);
				ix = eventStat.username.indexOf(':');
				if(ix > 0) {
					eventStat.username = eventStat.username.substring(ix + 1);
				}
			}
			eventStat.urlCallee = ss.rulematch.dstTo;
			eventStat.apCaller = ss.rulematch.apCallSrc;
			eventStat.apCallee = ss.rulematch.apCallDst;
			eventStat.callid = ss.callid;
			eventStat.methodStart = ss.packetInitial.requestmethod;
			eventStat.seqStart = ss.packetInitial.seqnum;
			if (ss.rulematch.authresult != null && ss.rulematch.authresult.param != null) {
				eventStat.usernameAuth = ss.rulematch.authresult.param.username;
			}
			eventStat.timeSessionStart = System.currentTimeMillis();
			ret = eventSessionStart(eventStat, arg);
		} catch (Throwable e) {
			log.println(e, loglevel, 8);
		}
		// A hook result of 400 or more, such as 403, aborts the session with that code.
		if (ret >= 400) {
			throw new SessionRejectException(ret);
		}
	}

	public void exit() {
		try {
			eventStat.result = ss.ssph.result;
			eventStat.errorcode = ss.ssph.error;
			// procINVITE starts error at -1, and a negative value is reported as 0.
			if (eventStat.errorcode < 0) {
				eventStat.errorcode = 0;
			}
			eventStat.timeSessionEnd = System.currentTimeMillis();
			eventSessionEnd(eventStat);
		} catch (Throwable e) {
			log.println(e, loglevel, 8);
		}
		// Runs even when the end event throws.
		doMakeSessionLog();
	}

	void doMakeSessionLog() {
		if (ss.ssph == null) {
			return;
		}
		// A session that never reached Inviting writes no log line.
		if (timePhase[PHASE_INVITING] <= 0L) {
			return;
		}
		// Writes session id, caller, callee, talk length, invite time, talk start, closing start,
		// result phrase and error; a phase that was never reached leaves an empty field between
		// commas.
		StringBuffer buf = new StringBuffer();
		buf.append(ss.sid);
		buf.append(", ");
		buf.append(ss.rulematch.srcFrom);
		buf.append(", ");
		buf.append(ss.rulematch.dstTo);
		buf.append(", ");
		buf.append(StrDate.timeLength(getTalkLength())); // talking time
		buf.append(", ");
		buf.append(new java.util.Date(timePhase[PHASE_INVITING])); // session start
		buf.append(", ");
		if (timePhase[PHASE_TALKING] > 0L) {
			buf.append(new java.util.Date(timePhase[PHASE_TALKING])); // talk start
		}
		buf.append(", ");
		if (timePhase[PHASE_CLOSING] > 0L) {
			buf.append(new java.util.Date(timePhase[PHASE_CLOSING])); // closing start
		}
		buf.append(", ");
		// The default result 6 is rewritten to 5 before its phrase is taken, and this changes
		// ss.ssph.result itself.
		if (ss.ssph.result == 6) {
			ss.ssph.result = 5;
		}
		buf.append(ss.ssph.getResultPhrase());
		buf.append(", ");
		buf.append(ss.ssph.error);
		buf.append("\r\n");
		sipex.logSession.filewrite(buf.toString());
	}

/********** External Interface **********/

	public String getPhasePhrase(int phase) {
		return tblPhase[phase];
	}

	public long getTalkLength() {
		long lengthTalk = 0;
		// Example: talking at 10000 and closing at 70000 gives 60000 ms. With no closing time the
		// length runs to now, and without talking it is 0.
		if (timePhase[PHASE_TALKING] > 0L) {
			if (timePhase[PHASE_CLOSING] > 0L) {
				lengthTalk = timePhase[PHASE_CLOSING] - timePhase[PHASE_TALKING];
			} else { // 通話中
				lengthTalk = System.currentTimeMillis() - timePhase[PHASE_TALKING];
			}
		}
		return lengthTalk;
	}

	public boolean isToClose() {
		if (ss.flagDumpStat) {
			StringBuffer buf = new StringBuffer();
			buf.append("callee.tag={");
			if (tblTagCallee.size() == 0) {
				buf.append("-");
			} else {
				Iterator iterator = tblTagCallee.keySet().iterator();
				while (iterator.hasNext()) {
					String tagCallee = (String) iterator.next();
					buf.append(tagCallee);
					buf.append(",");
				}
			}
			buf.append("}");
			log.println(buf.toString(), loglevel, 16);
		}
		if (tblTagCallee.size() == 0) {
			return true; // 終了
		}
		// Example: a T1 of 500 gives 32000 ms, so with the first final response at 1000 and now at
		// 20000, 13000 ms remain. If no final response came, timeRecvFirstFinal is 0, the value is
		// negative and the session closes.
		long timeRemain = timeRecvFirstFinal + 64L * ss.timerT1 - System.currentTimeMillis(); // Timer B
		if (timeRemain <= 0) {
			return true; // 終了
		}
		// The last timeout slot gets the remaining time, and the zombie flag sends later INVITE
		// responses to the cleanup branch in procINVITE.
		ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = timeRemain; // Zombie状態
		ss.ssph.bZombie = true;
		return false; // 未終了
	}

	/********** packet handler  **********/

	public void procINVITE(ClientStat stat, SIPpacket packet, boolean bRequest) {
		if (bRequest) {
			// Each INVITE request, re-INVITEs included, resets result to the default 6 and error
			// to -1.
			ss.ssph.result = 6; // result default
			ss.ssph.error = -1;
			// Only the first INVITE records the original From and To lines and enters Inviting.
			if (ss.ssph.phase < PHASE_INVITING) {
				urlFromLineOrg = (String) packet.header.get("From");
				urlToLineOrg = (String) packet.header.get("To");
				changePhase(PHASE_INVITING);
			}
		} else { // response
			// A response whose CSeq differs from the initial INVITE's, or that arrives on the bSrc
			// side, is treated as a re-INVITE answer: a 2xx fires eventReInvite and nothing else
			// changes.
			if (ss.packetInitial.seqnum != packet.seqnum || stat.bSrc) {
				if (packet.responsecode >= 200 && packet.responsecode < 300) {
					try {
						eventReInvite(eventStat);
					} catch (Throwable e) {
						log.println(e, loglevel, 8);
					}
				}
				return;
			}
			// As a zombie, a late provisional response gets a CANCEL and a late 2xx is
			// acknowledged and then hung up; error responses are ignored.
			if (ss.ssph.bZombie) {
				if (packet.responsecode < 200) {
					sendCANCEL(ss.csDst);
				} else if (packet.responsecode < 300) {
					sendACK(ss.csDst, packet);
					sendBYE(ss.csDst);
				}
				return;
			}
			String tagCallee = SIPpacket.getParam((String) packet.header.get("To"), "tag");
			if (tagCallee != null) { // callee.tag が取得できた場合にする
				// A provisional or success response keeps the tag with its Contact, and an error
				// response drops it, so tblTagCallee holds only live forks.
				if (packet.responsecode < 300) {
					tblTagCallee.put(tagCallee, packet.header.get("Contact"));
				} else {
					tblTagCallee.remove(tagCallee);
				}
			}
			// provisional responses set the primary callee only once; the first final response overrides it
			if (packet.responsecode < 200) {
				if (tagCalleePrimary == null) {
					tagCalleePrimary = tagCallee;
				}
			} else {
				// Also starts the clock that isToClose uses for Timer B.
				if (timeRecvFirstFinal == 0L) {
					timeRecvFirstFinal = System.currentTimeMillis();
					tagCalleePrimary = tagCallee;
				}
			}
			// A non-primary fork is tracked but never moves the phase. With no primary yet, every
			// response counts.
			if (tagCalleePrimary == null || tagCalleePrimary.equals(tagCallee)) {
				if (ss.ssph.phase < PHASE_PROVISIONING) {
					changePhase(PHASE_PROVISIONING);
				}
				if (packet.responsecode < 200) {
					// Only 180 to 189 mark Ringing; other provisional codes stop at Provisioning.
					if (packet.responsecode >= 180 && packet.responsecode < 190) {
						changePhase(PHASE_RINGING);
					}
				} else if (packet.responsecode < 300) {
					// A 2xx without an earlier 18x steps through Ringing before Accepted.
					if (ss.ssph.phase < PHASE_RINGING) {
						changePhase(PHASE_RINGING);
					}
					changePhase(PHASE_ACCEPTED);
				} else if (ss.ssph.phase < PHASE_CLOSING) {
					// The first error response closes the session and stores its code as error. If
					// result is still 6, 486 (Busy Here) sets 1, 487 (Request Terminated) sets 2
					// and any other code sets 3.
					changePhase(PHASE_CLOSING);
					if (ss.ssph.result == 6) {
						ss.ssph.error = packet.responsecode;
						eventStat.tagCallee = tagCallee;
						if (packet.responsecode == 486) {
							ss.ssph.result = 1;
						} else if (packet.responsecode == 487) {
							ss.ssph.result = 2;
						} else {
							ss.ssph.result = 3;
						}
					}
				}
			}
		}
	}

	public void procACK(ClientStat stat, SIPpacket packet, boolean bRequest) {
		// Only an ACK request counts, and only when the response it acknowledges was below 300.
		if (bRequest
		  && stat.svside.responseWaitACK < 300) {
			changePhase(PHASE_TALKING);
			if (eventStat.timeTalkStart == 0) {
				/* eventTalkStart() を一度しか呼ばないようにする */
				try {
					// The talk start is read from timePhase after the phase change.
					eventStat.tagCallee = SIPpacket.getParam((String) packet.header.get("To"), "tag");
					eventStat.timeTalkStart = timePhase[PHASE_TALKING];
					eventTalkStart(eventStat);
				} catch (Throwable e) {
					log.println(e, loglevel, 8);
				}
			}
		}
	}

	public void procBYE(ClientStat stat, SIPpacket packet, boolean bRequest) {
		if (bRequest) {
			String tagCallee = null;
			// The sender's tag goes in From, so the callee's tag is in To for a BYE arriving on
			// the bSrc side and in From otherwise.
			if (stat.bSrc) {
				tagCallee = SIPpacket.getParam((String) packet.header.get("To"), "tag");
			} else {
				tagCallee = SIPpacket.getParam((String) packet.header.get("From"), "tag");
			}
			// Only a BYE in the primary dialog, or one before any primary exists, moves the
			// session to Closing.
			if (tagCalleePrimary == null || tagCalleePrimary.equals(tagCallee)) {
				changePhase(PHASE_CLOSING);
			}
		} else {
			if (packet.responsecode >= 200) {
				String tagCallee = null;
				// A response reverses the request's roles, so the callee's tag is in From on the
				// bSrc side and in To otherwise.
				if (stat.bSrc) {
					tagCallee = SIPpacket.getParam((String) packet.header.get("From"), "tag");
				} else {
					tagCallee = SIPpacket.getParam((String) packet.header.get("To"), "tag");
				}
				if (tagCallee != null) {
					// Any final BYE response ends that callee's dialog as far as isToClose is
					// concerned.
					tblTagCallee.remove(tagCallee);
				}
				// 481 (Call/Transaction Does Not Exist) also counts as a completed hang-up. Result
				// 6 becomes 0, and eventTalkEnd fires only once and only if talk had started.
				if ((packet.responsecode < 300 || packet.responsecode == 481)
				  && (tagCalleePrimary == null || tagCalleePrimary.equals(tagCallee))) {
					if (ss.ssph.result == 6) {
						ss.ssph.result = 0;
					}
					if (eventStat.timeTalkStart > 0 && eventStat.timeTalkEnd == 0) {
						try {
							eventStat.methodEnd = packet.requestmethod;
							eventStat.seqEnd = packet.seqnum;
							// senderEnd is 2 for a response on the bSrc side and 1 otherwise.
							if (stat.bSrc) {
								eventStat.senderEnd = 2;
							} else {
								eventStat.senderEnd = 1;
							}
							eventStat.timeTalkEnd = timePhase[PHASE_CLOSING];
							eventTalkEnd(eventStat);
						} catch (Throwable e) {
							log.println(e, loglevel, 8);
						}
					}
				}
			}
		}
	}

	/********** Handler for TimerUp **********/

	public void procTimerUp(long timeRemain) {
		eventTimerup(eventStat, timeRemain);
	}

	/********** Send methods **********/

	public void sendCANCEL(ClientStat c1) {
		if (c1.bSrc) {
			return; // 受話側の時のみ
		}
		SIPpacket cancel = new SIPpacket();
		cancel.putRequestLine(new StringBuffer().append("CANCEL ")
		  .append(ss.rulematch.dstTo).append(' ')
		  .append("SIP/2.0").toString());
		cancel.header.add("From", this.urlFromLineOrg); 
		cancel.header.add("To", this.urlToLineOrg); 
		cancel.header.add("Max-Forwards", String.valueOf(70));
		cancel.header.add("Call-ID", ss.callid);
		cancel.header.add("User-Agent", ProductInfo.getInfo());
		// The CSeq reuses csDst.svside.seq, and the Via reuses csSrc.branchIDinvite, because in
		// SIP a CANCEL must match the INVITE transaction it cancels.
		cancel.putCSeq(ss.csDst.svside.seq, "CANCEL");
		cancel.header.add(0, "Via", SIPpacket.composeVia(ss.csDst.strIFap, ss.csSrc.branchIDinvite, ss.flagAddRport));
		try {
			sendSipPacket(ss.csDst, cancel, ss.csSrc.apLastSentInvite);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}
	}

	public void sendACK(ClientStat stat, SIPpacket packet) {
		sipex.sendACK(ss, stat, packet);
	}

	public void sendBYE(ClientStat c1) {
		// Each branch builds a new BYE, increments that side's svside.seq before writing the CSeq,
		// and stores a newly computed branch ID in svside.branchID.
		if (c1.bSrc) {
			SIPpacket bye = new SIPpacket();
			// Toward the bSrc side, the Request-URI is its Contact with srcFrom as the fallback.
			// From and To are built from srcTo and srcFrom, swapped, and each carries a tag only
			// if one is known.
			if (ss.csSrc.uriContact != null) {
				bye.putRequestLine(new StringBuffer().append("BYE ")
				  .append(ss.csSrc.uriContact).append(' ')
				  .append("SIP/2.0").toString());
			} else {
				bye.putRequestLine(new StringBuffer().append("BYE ")
				  .append(ss.rulematch.srcFrom).append(' ')
				  .append("SIP/2.0").toString());
			}
			if (ss.csDst.tag != null) { // 発話側に返答あり
				bye.header.add("From", new StringBuffer()
				  .append('<').append(ss.rulematch.srcTo).append(">;tag=")
				  .append(ss.csDst.tag).toString()); 
			} else {
				bye.header.add("From", new StringBuffer()
				  .append('<').append(ss.rulematch.srcTo).append('>').toString());
			}
			if (ss.csSrc.tag != null) { // 受話側に返答あり
				bye.header.add("To", new StringBuffer()
				  .append('<').append(ss.rulematch.srcFrom).append(">;tag=")
				  .append(ss.csSrc.tag).toString());
			} else {
				bye.header.add("To", new StringBuffer()
				  .append('<').append(ss.rulematch.srcFrom).append('>').toString());
			}
			bye.header.add("Max-Forwards", String.valueOf(70));
			bye.header.add("Call-ID", ss.callid);
			bye.header.add("User-Agent", ProductInfo.getInfo());
			// ここでは受話側へBYEを送信するのであるから、受
			// 話側に対するsvside(c.svside.*)を使う。
			ss.csSrc.svside.seq ++;
			bye.putCSeq(ss.csSrc.svside.seq, "BYE");
			ss.csSrc.svside.branchID = bye.calcBranchID(AddressCommon.nameLocal);
			bye.header.add(0, "Via", SIPpacket.composeVia(ss.csSrc.strIFap, ss.csSrc.svside.branchID, ss.flagAddRport));
			try {
				sendSipPacket(ss.csSrc, bye, ss.csSrc.apContact);
			} catch (Exception e) {
				log.println(e, loglevel, 8);
			}
		} else {
			SIPpacket bye = new SIPpacket();
			// Toward the other side, the fallback URI is dstTo, and the headers are the original
			// From plus the original To with csDst.tag.
			if (ss.csDst.uriContact != null) {
				bye.putRequestLine(new StringBuffer().append("BYE ")
				  .append(ss.csDst.uriContact).append(' ')
				  .append("SIP/2.0").toString());
			} else {
				bye.putRequestLine(new StringBuffer().append("BYE ")
				  .append(ss.rulematch.dstTo).append(' ')
				  .append("SIP/2.0").toString());
			}
			bye.header.add("From", this.urlFromLineOrg); 
			bye.putTo(this.urlToLineOrg, ss.csDst.tag);
			bye.header.add("Max-Forwards", String.valueOf(70));
			bye.header.add("Call-ID", ss.callid);
			bye.header.add("User-Agent", ProductInfo.getInfo());
			ss.csDst.svside.seq ++;
			bye.putCSeq(ss.csDst.svside.seq, "BYE");
			ss.csDst.svside.branchID = bye.calcBranchID(AddressCommon.nameLocal);
			bye.header.add(0, "Via", SIPpacket.composeVia(ss.csDst.strIFap, ss.csDst.svside.branchID, ss.flagAddRport));
			try {
				sendSipPacket(ss.csDst, bye, ss.csDst.apContact);
			} catch (Exception e) {
				log.println(e, loglevel, 8);
			}
		}
	}

	public void sendTerminate() {
		// After acceptance, csDst.tag leaves tblTagCallee and both sides get a BYE. Before that, a
		// CANCEL goes out only if some response arrived but no final one did; otherwise nothing is
		// sent.
		if (ss.ssph.phase == PHASE_ACCEPTED || ss.ssph.phase == PHASE_TALKING) {
			tblTagCallee.remove(ss.csDst.tag);
			sendBYE(ss.csSrc);
			sendBYE(ss.csDst);
		} else if (ss.bRecvRes && ! ss.bRecvFinalRes) {
			sendCANCEL(ss.csDst);
		}
	}

/********** event methods **********/

	public int eventSessionStart(EventStat stat, String arg[]) {
		return 0;
	}

	public void eventTalkStart(EventStat stat) {

	}

	public void eventReInvite(EventStat stat) {

	}

	public void eventTalkEnd(EventStat stat) {

	}

	public void eventSessionEnd(EventStat stat) {

	}

	public void eventTimerup(EventStat stat, long timeRemain) {

	}

} // class
