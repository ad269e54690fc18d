/*
 * Runs one SIP call as a user-agent session and drives it through numbered phases kept in ssphase
 * (0 idle, 1 off-hook, 2 dialing or incoming, 3 ringing, 4 talking, 5 terminated, 6 after
 * hang-up). open() counts the handler, configures logging, sets up the RTP sender and receiver,
 * the socket, the per-phase timeouts and the configuration flags. runImple() then loops on
 * receive(): it checks SDP bodies, matches ACKs, keeps the session timer in step and dispatches
 * each packet to the proc* methods. User actions (doOffHook, doDial, doRinging, doOnHook and the
 * others) change the phase and send requests, and the event* methods report back to client under
 * this session's sid. close() stops RTP and writes one session-log line.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.application.Dtmf_relay;
import com.galvetix.net.content.application.None;
import com.galvetix.net.content.application.Phone_action;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.content.application.sdp.SdpInvalidException;
import com.galvetix.net.content.application.sdp.SdpUnsupportedMediaException;
import com.galvetix.net.content.text.PlainDtmf;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.SIPsessionTimer;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.ua.handler.InviteFrame;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;
import com.galvetix.telephony.Dtmf;
import com.galvetix.thread.MessagingTimerTask;

import java.net.DatagramSocket;
import java.util.Date;
import java.util.HashMap;

/**
 * One call session built on InviteFrame. Packet handling, user actions and RTP callbacks all read
 * and write the same unsynchronised flags, so their order follows the receive loop and the message
 * queue.
 */
public class SIPhandler extends InviteFrame {

	/**
	 * Message codes this handler emits through sendMessage. messageHandler also acts on
	 * MSG_EVENT_RECV_ACK when another object posts it.
	 */
	public static final long MSG_EVENT_START_RINGING = 3000;
	public static final long MSG_EVENT_START_TALKING = 3001;
	public static final long MSG_EVENT_END_TALKING = 3002;
	public static final long MSG_EVENT_RECV_DTMF = 3003;
	public static final long MSG_EVENT_FLASH_HOOK = 3004;
	public static final long MSG_EVENT_SESSION_TIMEOUT = 3005;
	public static final long MSG_EVENT_RTP_SESSION_TIMEOUT = 3006;
	public static final long MSG_EVENT_RECV_ACK = 3008;
	public static final long MSG_EVENT_RECV_RE_INVITE = 3009;
	public static final long MSG_EVENT_FAILED_RE_INVITE = 3010;

	/**
	 * An instance field declared before payloadTypes, whose initializer reads it; moving it below
	 * would hand payloadTypes a null. It lists payload type 0 followed by the telephone-event
	 * type, space-separated.
	 */
	public String DEFAULT_PAYLOAD_TYPES = "0 " + PayloadTypes.PT_TELEPHONE_EVENT;

	/**
	 * Both counters change only under the SIPhandler.class lock. open() raises both, close()
	 * lowers only cntActiveHandler, so cntHandler counts every handler ever opened.
	 */
	public static int cntActiveHandler = 0;		// active count
	public static int cntHandler = 0;			// all generated count

	// static behavior
	public int statHook = 1;			// 1: on-hook, 0: off-hook
	/**
	 * Chooses the DTMF transport in sendDTMF: 1 dtmf-relay INFO, 5 application/dtmf INFO, 2 None
	 * INFO, 3 plain-text INFO, 4 in-band RTP, and any other value RFC 2833 events over RTP.
	 */
	public int modeDtmf = 1;
	public boolean muteInput = false;
	public boolean muteOutput = false;
	public boolean bOnHold = false;

	// temporary behavior
	public String strPushed = "";
	/**
	 * Set by sendINVITE and cleared when a final response to an INVITE is handled in procINVITE.
	 */
	public boolean bDoINVITE = false;
	/**
	 * Latch that lets eventEndTalking run only once. runImple also reads it at exit to decide
	 * whether doDisconnect is still needed.
	 */
	public boolean bEventEndTalking = false;	

	// technical content
	boolean bRecvResProvisional = false;
	/**
	 * Set once a final response to the initial INVITE arrives. From then on sendCANCEL does
	 * nothing, because only BYE can end the call.
	 */
	boolean bRecvResFinal = false;
	/**
	 * Records that a CANCEL was asked for before any provisional response arrived. procINVITE
	 * sends it as soon as the first 1xx to the initial INVITE comes in.
	 */
	boolean bCANCELreserved = false;
	/**
	 * Set when a CANCEL arrives while our 2xx still waits for its ACK. runImple sends the BYE
	 * after that ACK, so the dialog is never torn down before it is confirmed.
	 */
	boolean bBYEreserved = false;
	/**
	 * Counts INVITEs sent by this handler. A value of 1 marks the initial INVITE and its retries
	 * after 401/407/422; later values are re-INVITEs, such as session refreshes.
	 */
	int cntINVITE = 0;
	/**
	 * CSeq number of the initial INVITE. Responses carrying it drive call setup, and responses
	 * with other numbers are treated as answers to re-INVITEs.
	 */
	long seqInitial = 0;
	boolean bLaunchEventIncoming = false;
	boolean bLaunchEventReINVITE = false;
	protected boolean bSendByeAfterCancel = true;
	/**
	 * When true, an INVITE re-sent after an authentication challenge goes to the address the
	 * rejected INVITE was actually sent to (apSent), not to the one composeInvitePacket leaves in
	 * apTarget.
	 */
	boolean bFeelingBad = true;

	/**
	 * Last INVITE sent. It is the template that sendCANCEL and the non-2xx ACK copy, and it
	 * carries the credentials reused on retries.
	 */
	SIPpacket sippacketMyINVITE = null;
	/**
	 * Incoming re-INVITE waiting for an answer. doRespondReInvite keeps it through 1xx replies and
	 * clears it once a final response is sent.
	 */
	SIPpacket sippacketReINVITE = null;
	/**
	 * Time of the first INVITE. sendCANCEL and sendBYE wait until at least 500 ms have passed
	 * since it.
	 */
	long timeSentInvite = 0;
	/**
	 * Time the first final response to the initial INVITE arrived, or 0 before that. It opens the
	 * 64*T1 window in which responses from other forks are answered and the loop stays alive.
	 */
	long timeRecvFirstFinal = 0;

	/**
	 * When true, the ACK for a 2xx to our INVITE is held in responseACKthrow/seqACKthrow rather
	 * than sent at once. It goes out on MSG_EVENT_RECV_ACK, on hang-up, or when the receive loop
	 * ends.
	 */
	public boolean bACKthrow = false;
	int responseACKthrow = 0;
	long seqACKthrow = 0;

	/**
	 * Status code of the final response we sent that still awaits an ACK, or 0. A nonzero value
	 * keeps runImple looping, and eventRecvACK resets it.
	 */
	int responseWaitACK = 0;
	/**
	 * CSeq of the request answered by that response. An ACK is accepted only when its CSeq equals
	 * this.
	 */
	long seqACKacceptable = 0;

	// sdp content
	Sdp sdpContent = null;

	// RTP
	public RTPsender		rtpSender = null;
	public RTPreceiver		rtpReceiver = null;
	/**
	 * When set, composeSDP advertises this address instead of the local interface plus the
	 * receiver's port.
	 */
	public AddrPort			apRtpRecv = null;
	/**
	 * Space-separated payload types we offer. analyzeSDPcontent matches the remote m= list against
	 * it.
	 */
	public String			payloadTypes = DEFAULT_PAYLOAD_TYPES;

	// SIP Session Timer
	public SIPsessionTimer sesstimer = null;

	// Forked INVITE
	HashMap tblTagCallee = new HashMap();
	/**
	 * Controls tblTagCallee, which maps to-tags from provisional responses to their Contact. While
	 * the table is not empty, isToClose keeps the session open for forked answers. These flags say
	 * whether an error final response or a BYE exchange empties it early.
	 */
	boolean	bClearToTagTableAfterErr = true;
	boolean bClearToTagTableAfterClose = true;



	/**
	 * Must run before the handler thread starts. It fills the inherited session fields, builds the
	 * RTP pair, opens the SIP socket and loads every per-call setting from env. Any failure stops
	 * RTP and the exception is rethrown to the caller.
	 */
	public void open(String callid0, DatagramSocket socket0
							,Envrnmt env0, Logging log0, Logging logSession0, SIPthreadTable tblSession0, SIPclient client0, int statSide0) throws Exception {

		synchronized (SIPhandler.class) {
			++ cntActiveHandler;
			++ cntHandler;
		}
		callid = callid0;
		env = env0;
		log = log0;
		logSession = logSession0;
		tblSession = tblSession0;
		client = client0;
		statSide = statSide0;
		// Console level defaults to 0 and file level to 10. loglevel.Require(n) below gates each
		// message on these levels.
		loglevel = new LogLevel(env.getInt("net.sip.loglevel.console", 0), env.getInt("net.sip.loglevel.file", 10));
		StringBuffer stbuf = new StringBuffer();
		stbuf.append("session.");
		stbuf.append(sid);
		stbuf.append(": ");
		strLogPrefix = stbuf.toString();
		if (loglevel.Require(1)) {
			stbuf = new StringBuffer();
			stbuf.append(strLogPrefix);
			stbuf.append("start ");
			stbuf.append(getClass().getName());
			stbuf.append(": side=");
			if (statSide == 0) stbuf.append("src\n");
			else stbuf.append("dst\n");
			log.println(stbuf.toString(), loglevel, 1);
		}
		// Must run before the RTP objects exist; the prefix above was built from sid, so sid has
		// to be set before open() is called.
		init();

		// RTP
		try {
			rtpSender = newRTPsender();
			rtpSender.init(env, log, null);
			rtpReceiver = newRTPreceiver();
			// With net.rtp.sameport (the default), the receiver reuses the sender's socket, so one
			// local port both sends and receives media.
			if (env.getFlag("net.rtp.sameport", true)) {
				rtpReceiver.init(env, log, rtpSender.socket);
			} else {
				rtpReceiver.init(env, log, null);
			}
			// RTP threads report back through messageHandler: 2000 for an RTP timeout and 2001 for
			// a received Dtmf.
			rtpSender.addListener(this);
			rtpReceiver.addListener(this);

			openSocket(socket0);

			// The signalling thread runs at minimum priority while the RTP threads get maximum
			// priority, so media timing wins over SIP processing.
			setPriority(Thread.MIN_PRIORITY);
			setSessionPriority(Thread.MAX_PRIORITY);
			// The index is the phase number: 1 off-hook, 2 inviting, 3 ringing, 4 talking, 5 bye,
			// 6 done, values in milliseconds. Phase 0 has no timeout, and talking defaults to 0
			// (used in runImple as no limit for the off-hook wait).
			long[] timeout = { 0, env.getLong("net.sip.timeout.offhook", 60000)
										,env.getLong("net.sip.timeout.inviting", 60000)
										,env.getLong("net.sip.timeout.ringing", 1200000)
										,env.getLong("net.sip.timeout.talking", 0)
										,env.getLong("net.sip.timeout.bye", 60000)
										,env.getLong("net.sip.timeout.done", 60000) };
			ssphase = new SessionPhase(timeout);
			changePhase(0);
			modeDtmf = env.getInt("tel.dtmf.method", modeDtmf);
			payloadTypes = env.getStr("net.rtp.payloadtype", DEFAULT_PAYLOAD_TYPES);
			// A null or blank net.rtp.payloadtype falls back to the default list, so payloadTypes
			// is never empty.
			if (payloadTypes != null) {
				payloadTypes = payloadTypes.trim();
				if (payloadTypes.length() == 0)	payloadTypes = DEFAULT_PAYLOAD_TYPES;
			} else {
				payloadTypes = DEFAULT_PAYLOAD_TYPES;
			}
			maxForwards = env.getInt("net.sip.max-forwards", maxForwards);
			// A zero or negative configured Max-Forwards is replaced by 70.
			if (maxForwards <= 0) maxForwards = 70;
			bLaunchEventIncoming = env.getFlag("net.sip.event.incoming", bLaunchEventIncoming);
			bLaunchEventReINVITE = env.getFlag("net.sip.event.reinvite", bLaunchEventReINVITE);
			bSendByeAfterCancel = env.getFlag("net.sip.sendbye.aftercancel", bSendByeAfterCancel);
			bFeelingBad = env.getFlag("net.sip.feeling.bad", bFeelingBad);
			bClearToTagTableAfterErr = env.getFlag("net.sip.cleartotagtbl.errorres", bClearToTagTableAfterErr);
			bClearToTagTableAfterClose = env.getFlag("net.sip.cleartotagtbl.close", bClearToTagTableAfterClose);
		} catch (Exception ex) {
			toDieRTP();
			log.print(ex, loglevel, 8);
			throw ex;
		}
	}


	/**
	 * Runs once at the end of runImple. RTP teardown and the session log are wrapped in a
	 * Throwable catch, so super.close() always runs and the active count is always lowered.
	 */
	public void close() {
		synchronized (SIPhandler.class) {
			-- cntActiveHandler;
		}

		try {
			closeRTPsessions();
			doMakeSessionLog();
		} catch (Throwable th) {
			log.println(th, loglevel, 8);
		}

		super.close();
	}

	/**
	 * Writes one comma-separated record: sid, remote URI, side, talk length, the times stored for
	 * phases 2, 4 and 5, the result phrase and the error code. Sessions with no time recorded for
	 * phase 2 write nothing.
	 */
	void doMakeSessionLog() {
		if (ssphase == null || ssphase.timePhase == null || ssphase.timePhase[2] == 0) return;
		StringBuffer stbuf = new StringBuffer();
		stbuf.append(sid);
		stbuf.append(", ");
		stbuf.append(urlYou);
		stbuf.append(", ");
		stbuf.append(statSide);
		stbuf.append(", ");
		stbuf.append(StrDate.timeLength(getTalkLength()));
		stbuf.append(", ");
		if (ssphase.timePhase[2] > 0) stbuf.append(new Date(ssphase.timePhase[2]));
		stbuf.append(", ");
		if (ssphase.timePhase[4] > 0) stbuf.append(new Date(ssphase.timePhase[4]));
		stbuf.append(", ");
		if (ssphase.timePhase[5] > 0) stbuf.append(new Date(ssphase.timePhase[5]));
		stbuf.append(", ");
		stbuf.append(ssphase.getResultPhrase());
		stbuf.append(", ");
		stbuf.append(ssphase.error);
		stbuf.append("\r\n");
		logSession.filewrite(stbuf.toString());
	}


	/**
	 * Applies the priority to both RTP threads; either may be null before open() creates them or
	 * after close().
	 */
	public void setSessionPriority(int priority) {
		if (rtpSender != null)	rtpSender.setPriority(priority);
		if (rtpReceiver != null)	rtpReceiver.setPriority(priority);
	}



//  messaging
	public void messageHandler(Object objSender, long lnMsg, Object content) {
		// Only acts while running, but super.messageHandler is called in every case. Code 4001
		// comes from this handler's own MessagingTimerTask for a session refresh; 2000, 2001 and
		// MSG_EVENT_RECV_ACK come from other objects, such as the RTP threads.
		if (isRunning()) {
			if (objSender == this) {
				// session refresh request
				if (lnMsg == 4001) {
					// Only a refresher value of 0 sends the refresh. The next 4001 is scheduled in
					// runImple when the refresh's 2xx arrives with Session-Expires.
					if (sesstimer != null && sesstimer.refresher == 0)
						sendRefreshRequest();
				}
			} else {
				if (lnMsg == 2000) {
					eventRtpSessionTimeOut();
				} else if (lnMsg == 2001) {
					Dtmf dt = (Dtmf)content;
					eventCatchDtmf(dt);
				} else if (lnMsg == MSG_EVENT_RECV_ACK) {
					if (bACKthrow) {
						// Cleared before sending, so a second MSG_EVENT_RECV_ACK cannot send the
						// held ACK twice.
						bACKthrow = false;
						try {
							sendACK();
						} catch (Exception ex) {
							log.println(ex, loglevel, 4);
						}
					}

				}
			}
		}
		super.messageHandler(objSender, lnMsg, content);
	}


	public boolean checkClearResendable(SIPpacket packet) {
		// An incoming ACK while a final response awaits its ACK counts as clearing; every other
		// packet is left to InviteFrame.
		if (packet.sign == 0 && responseWaitACK > 0
				&& packet.hashrequest == SIPheader.REQ_ACK)	return true;
		return super.checkClearResendable(packet);
	}

	/**
	 * Records the code and the request's CSeq before sending, so runImple can accept only the
	 * matching ACK. The final true matches the flag used for INVITE, CANCEL and BYE, and differs
	 * from ACK and provisional replies, which pass false.
	 */
	void sendResponse4ACK(SIPpacket packetTo, int responsecode, Content content) throws Exception {
		responseWaitACK = responsecode;
		seqACKacceptable = packetTo.seqnum;
		sendResponse(packetTo, responseWaitACK, urlContactMine, content, true);
	}

	/**
	 * Same bookkeeping for a response that is already composed; the code is taken from the packet
	 * itself.
	 */
	void sendResponse4ACK(SIPpacket packetTo) throws Exception {
		responseWaitACK = packetTo.responsecode;
		seqACKacceptable = packetTo.seqnum;
		sendSipPacket(packetTo, packetTo.apResponsable, true);
	}


	/**
	 * Main loop of the handler thread. Each packet goes through an SDP check, ACK matching or
	 * session-timer handling, then dispatch. Timeouts, exceptions and a held ACK are dealt with
	 * before the handler waits for on-hook and finally closes.
	 */
	public void runImple() {
		try {
			SIPpacket recv = null;

			boolean bReceiveTimedOut = false;
			// Keeps running while a final response awaits its ACK, the result is still 6 (the
			// in-progress value that the other branches replace), sent requests await answers,
			// REFER work is counted, or forked responses may still arrive (isToClose false).
			while (isExistence() && (responseWaitACK > 0 || ssphase.result == 6 || tblSentMethod.size() > 0
									|| cntRefer > 0 || !isToClose())
			) {
				try {
					recv = receive();

					if (recv != null) {
						SIPheaderTable hdrs = recv.header;
						String hdrCSeq = hdrs.get("CSeq");
						if (recv.sign == 0) {
							// Every request carrying SDP is checked before dispatch, so a bad
							// offer is refused before procINVITE or other handlers see it.
							// Unsupported media and any other SDP error both become 415.
							if (recv.content != null
								&& recv.content.getContentCode() == "application/sdp".hashCode()) {
								int errorcode = 0;
								Exception ex = null;
								try {
									analyzeSDPcontent((Sdp)recv.content);
								} catch (SdpUnsupportedMediaException ex2) {
									errorcode = 415;
									ex = ex2;
								} catch (Exception ex2) {
									errorcode = 415;	//415 only
									ex = ex2;
								}
								if (ex != null) {
									if (loglevel.Require(16)) {
										StringBuffer st = new StringBuffer();
										st.append(strLogPrefix);
										st.append("bad SDP: ");
										st.append(ex.getMessage());
										log.println(st.toString(), loglevel, 16);
									}
									// first packet on the callee side
									if (statSide == 1 && cntPacket == 1) {
										// The callee side's first packet is the initial INVITE. A
										// bad offer rejects the whole call with 415, ends it with
										// result 3 and skips dispatch.
										ssphase.error = errorcode;
										sendResponse4ACK(recv, errorcode, null);
										if (loglevel.Require(16))
											log.println(strLogPrefix +"send " +SIPheader.getResponsePhrase(errorcode) +" (1): to :" +recv.apResponsable, loglevel, 16);
										changePhaseTerminated(5, 3);
										eventEndTalking();
										continue;
									}
									// SDP error for any other request except ACK
									else if (recv.hashrequest != SIPheader.REQ_ACK) {
										// Later requests with bad SDP get a plain 415 and are not
										// dispatched. An ACK with bad SDP falls through, because
										// an ACK cannot be answered.
										sendResponse(recv, errorcode);
										continue;
									}
								}
							}
						}

						if (recv.sign == 0) {
							if (recv.hashrequest == SIPheader.REQ_ACK) {
								// An ACK counts only when its CSeq matches the request we
								// answered. For an error response (300 or more) the Via branch
								// must also equal the accepted INVITE's branch, because that ACK
								// belongs to the same transaction; a 2xx ACK needs no branch
								// match.
								if (seqACKacceptable == recv.seqnum) {
									if (responseWaitACK >= 300) {
										String branchRecv = SIPprotocol.getParam(hdrs.get("Via"), "branch");
										if (brachIdAccept == null || brachIdAccept.equals(branchRecv)) {
											eventRecvACK();
										}
									} else if (responseWaitACK >= 200) {
										eventRecvACK();
										// A CANCEL that arrived while our 2xx awaited this ACK
										// reserved a BYE. It is sent now, ending the call with
										// result 0.
										if (bBYEreserved) {
											sendBYE();
											changePhaseTerminated(5, 0);
											eventEndTalking();
										}
									}
								}
							} else {
								// A remote INVITE, UPDATE or refresh-method request may carry a
								// new Session-Expires, which replaces the timer's current expiry.
								if (sesstimer != null) {
									if (recv.hashrequest == SIPheader.REQ_INVITE
										|| recv.hashrequest == SIPheader.REQ_UPDATE
										|| recv.hashrequest == sesstimer.method) {
										String strSs = hdrs.get("Session-Expires");
										if (strSs != null) sesstimer.setSessionExpires(strSs);
									}
								} else {							// sesstimer == null
									// Without a local timer, one is created only if
									// net.sip.timer.use.ifrequired allows it and the remote side
									// both lists timer in Supported and sends Session-Expires.
									if ((recv.hashrequest == SIPheader.REQ_INVITE
																|| recv.hashrequest == SIPheader.REQ_UPDATE)
									 			&& env.getFlag("net.sip.timer.use.ifrequired", true)) {
										String strSu = hdrs.get("Supported");
										if (strSu != null && strSu.indexOf("timer") >= 0) {
											String strSs = hdrs.get("Session-Expires");
											if (strSs != null) {
												createSessionTimer();
												sesstimer.setSessionExpires(strSs);
											}
										}
									}
								}

								// ACKs never reach dispatch; they are fully handled above.
								dispatch(recv);
							}
						} else {	// response

							// Responses are matched to our pending requests by the exact CSeq
							// header string.
							SIPpacket sentPacket = (SIPpacket)tblSentMethod.get(hdrCSeq);
							// Unmatched responses are dropped, except responses to the initial
							// INVITE, which go on to procINVITE for fork handling even after their
							// entry has been removed. A stray final response to any other INVITE
							// still gets an ACK (or a held one) so the remote side stops
							// resending.
							if (sentPacket == null
									&& ! (recv.hashrequest == SIPheader.REQ_INVITE
											&& recv.seqnum == seqInitial) ) {
								if (recv.responsecode >= 200 && recv.hashrequest == SIPheader.REQ_INVITE) {
								 	if (bACKthrow && recv.responsecode < 300) {
										responseACKthrow = recv.responsecode;
										seqACKthrow = recv.seqnum;
									} else {
										sendACK(recv.responsecode, recv.seqnum, SIPpacket.getParam(hdrs.get("To"), "tag"));
									}
								}
							} else {
								// Provisional responses leave the request pending; only a final
								// response removes it.
								if (recv.responsecode >= 200) {
									tblSentMethod.remove(hdrCSeq);
						    		// A 2xx to a request that carried credentials proves the last
						    		// key worked. cntChallenge drops and keyrecLast is marked
						    		// accepted, so challengeAuthorization reuses it for the same
						    		// realm.
						    		if (recv.responsecode < 300
						    				&& cntChallenge > 0 && sentPacket != null) {
						    			if (sentPacket.header.get("Proxy-Authorization") != null
						    						|| sentPacket.header.get("Authorization") != null ) {
											-- cntChallenge;
											if (keyrecLast != null) keyrecLast.bAccepted = true;
							    		}
						    		}
									if (recv.responsecode == 401
														|| recv.responsecode == 407) {
										// When challengeAuthorization sends a retry, the 401/407
										// is consumed and not dispatched. Otherwise it falls
										// through to dispatch like any other error.
										if (challengeAuthorization(recv)) continue;
									} else {
										// session timer
										if (sesstimer != null) {
											// && binds tighter than ||: this matches a response to
											// the refresh method, or a response to the initial
											// INVITE.
											if (recv.hashrequest == sesstimer.method
													|| recv.hashrequest == SIPheader.REQ_INVITE
													&& recv.seqnum == seqInitial) {
												if (recv.responsecode >= 200 && recv.responsecode < 300) {
													String strSs = hdrs.get("Session-Expires");
													if (strSs != null) {
														sesstimer.setSessionExpires(strSs);
														// Schedules the next refresh as message 4001 to this
														// handler after sesstimer.getTimerPeriod().
														client.timer.schedule(new MessagingTimerTask(this, 4001L), sesstimer.getTimerPeriod());
													} else {
														String strReq = hdrs.get("Require");
														if (strReq != null && strReq.indexOf("timer") >= 0) {
															// A 2xx that requires timer but gives no
															// Session-Expires drops the local timer.
															sesstimer = null;
														}
													}
												} else if (recv.responsecode == 422) {
													// A 422 carrying Min-SE is ACKed, the new minimum is
													// applied, and the request is repeated: the INVITE
													// is rebuilt and resent to the address the previous
													// one went to, or UPDATE is resent. Dispatch is
													// skipped.
													String strMinSe = hdrs.get("Min-SE");
													if (strMinSe != null) {
														sendACK(recv.responsecode, recv.seqnum, SIPpacket.getParam(hdrs.get("To"), "tag"));
														sesstimer.setMinSE(strMinSe);
														if (recv.hashrequest == SIPheader.REQ_INVITE) {
															// Saved and restored around composeInvitePacket so
															// the retry goes to the same address as the rejected
															// INVITE.
															AddrPort apTarget0 = apTarget;
															if (sippacketMyINVITE.apSent != null) {
																apTarget0 = sippacketMyINVITE.apSent;
															}
															sippacketMyINVITE = composeInvitePacket(null);
															apTarget = apTarget0;
															sendSipPacket(sippacketMyINVITE, apTarget, true);
														} else {
															sendUPDATE();
														}
														continue;
													}
												}
											}

										} else { // sesstimer == null
											// A 2xx to INVITE or UPDATE that requires timer
											// creates a timer here, if allowed, and schedules its
											// first refresh.
											if ((recv.hashrequest == SIPheader.REQ_INVITE
														|| recv.hashrequest == SIPheader.REQ_UPDATE)
												 && recv.responsecode >= 200 && recv.responsecode < 300
									 			&& env.getFlag("net.sip.timer.use.ifrequired", true)) {
												String strReq = hdrs.get("Require");
												if (strReq != null && strReq.indexOf("timer") >= 0) {
													String strSs = hdrs.get("Session-Expires");
													if (strSs != null) {
														createSessionTimer();
														sesstimer.setSessionExpires(strSs);
														client.timer.schedule(new MessagingTimerTask(this, 4001L), sesstimer.getTimerPeriod());
													}
												}
											}
										}
									}
								}

								dispatch(recv);
							}

						}

						// A peer whose Allow list lacks UPDATE forces refreshes to use re-INVITE.
						if (sesstimer != null) {
							String strAllow = hdrs.get("Allow");
							if (strAllow != null && strAllow.indexOf("UPDATE") < 0) sesstimer.method = SIPheader.REQ_INVITE;
						}
					} else {	// recv == null
						// A null receive means either an interrupt (message-queue work, so the
						// loop goes on) or a timeout. The first timeout outside phase 6 raises the
						// timeout event and disconnects; the next null ends the loop.
						if (isInterruptedReceive()) {
							continue;	// message queue
						} else if (!bReceiveTimedOut && ssphase.phase != 6) {
							bReceiveTimedOut = true;
							eventPacketReceivingTimeOut();
							doDisconnect();
						} else {
							break;
						}
					}
				} catch (Throwable th) {		// ignore recoverable
					// An exception on one packet is logged and does not stop the loop. A call
					// still in progress (result 6) becomes result 3, and the call is disconnected
					// if a packet was being handled.
					if (loglevel.Require(4)) {
						StringBuffer stbuf = new StringBuffer();
						stbuf.append(strLogPrefix);
						stbuf.append("warning: exception: ");
						stbuf.append(th.toString());
						stbuf.append(" recv=\"");
						if (recv != null && recv.request != null) stbuf.append(recv.request);
						stbuf.append('"');
						log.println(stbuf.toString(), loglevel, 4);
					}
					log.print(th, loglevel, 8);
					if (ssphase.result == 6) {
						ssphase.result = 3;
					}

					if (recv != null) {
						try {
							doDisconnect();
						} catch (Throwable e) {
							log.println(e, loglevel, 4);
						}
					}

				}
			}

			// A 2xx ACK still held when the loop ends is sent so the remote side stops resending
			// its 2xx.
			if (responseACKthrow > 0) {
				if (loglevel.Require(4)) {
					StringBuffer stbuf = new StringBuffer();
					stbuf.append(strLogPrefix);
					stbuf.append("warning: throw-ACK was't sent");
					log.println(stbuf.toString(), loglevel, 4);
				}
				sendACK();
			}

			// While the user stays off-hook, the thread polls every 20 ms. With the phase-1
			// timeout at its default of 60000 it waits at most 60 s; a timeout of 0 waits with no
			// limit.
			long timeRefuge = Long.MAX_VALUE;
			if (ssphase.timeOut[1] > 0) timeRefuge = System.currentTimeMillis() + ssphase.timeOut[1];
			while (isExistence() && statHook == 0 && System.currentTimeMillis() < timeRefuge) {
				sleep(20);
			}

			// Ensures a disconnect unless the end event already fired and the phase reached 5 or
			// more.
			if (!bEventEndTalking || ssphase.phase < 5) {
				try {
					doDisconnect();
				} catch (Exception e) {
					log.println(e, loglevel, 4);
				}
			}

		} catch (Throwable th) {
			// Errors outside the loop are only logged, so close() below always runs.
			try {
				if (loglevel.Require(4)) {
					StringBuffer stbuf = new StringBuffer();
					stbuf.append(strLogPrefix);
					stbuf.append("warning: exception: ");
					stbuf.append(th.toString());
					log.println(stbuf.toString(), loglevel, 4);
				}
				log.print(th, loglevel, 8);
			} catch (Throwable th2) {
			}
		}
		close();
	}


//  main SIP events
	public void dispatch(SIPpacket recv) throws Exception {
		// INVITE, BYE, CANCEL and MESSAGE are handled here for both requests and responses; every
		// other method, INFO included, goes to InviteFrame.dispatch.
		boolean isRequest = (recv.sign == 0);
		if (recv.hashrequest == SIPheader.REQ_INVITE) {
			procINVITE(isRequest, recv);
		} else if (recv.hashrequest == SIPheader.REQ_BYE) {
			procBYE(isRequest, recv);
		} else if (recv.hashrequest == SIPheader.REQ_CANCEL) {
			procCANCEL(isRequest, recv);
		} else if (recv.hashrequest == SIPheader.REQ_MESSAGE) {
			procMESSAGE(isRequest, recv);
		} else {	// other methods
			super.dispatch(recv);
		}
	}


	public void toDie() {
		// RTP threads are told to stop before the session itself.
		toDieRTP();
		super.toDie();
	}

	public void toOnDeathbed() {
		toDieRTP();
		super.toOnDeathbed();
	}


//  user interface

	public void doOffHook() throws Exception {
		// Throws when already off-hook and does nothing once the call reached phase 5. From phase
		// 0 it only moves to phase 1, ready for dialing. During an incoming call (phase 2 or 3) it
		// answers the stored INVITE with 200 plus our SDP and starts talking.
		if (statHook == 0) {
			throw new Exception("the phone is already off-hook.");
		}
		if (ssphase.phase >= 5) return;

		statHook = 0;

		if (ssphase.phase == 0) {
			changePhase(1);
		} else if (ssphase.phase == 2 || ssphase.phase == 3) {
			if (sippacketYourInitial != null) {
				sendResponse4ACK(sippacketYourInitial, 200, getSDP());
				if (ssphase.phase < 4) {
					changePhase(4);
					eventStartTalking(null);
				}
			}
		}
	}

	/**
	 * Throws when already on-hook. What it sends depends on the phase: the caller CANCELs, or just
	 * drops the pending INVITE if no 1xx came; the callee rejects with getRejectCode(); a talking
	 * call sends BYE; phase 1 ends with result 0. Send errors are only logged, and the method
	 * always ends in phase 6 with the end event.
	 */
	public void doOnHook() throws Exception {
		if (statHook == 1) {
			throw new Exception("the phone is already on-hook.");
		}
		statHook = 1;
		try {
			if (responseACKthrow > 0) {
				if (loglevel.Require(4)) {
					StringBuffer stbuf = new StringBuffer();
					stbuf.append(strLogPrefix);
					stbuf.append("warning: throw-ACK was't sent");
					log.println(stbuf.toString(), loglevel, 4);
				}
				sendACK();
			}
			if (ssphase.phase == 2 || ssphase.phase == 3) {
				if (statSide == 0) {
					if (ssphase.phase == 2 && !bRecvResProvisional) {
						// With no provisional response yet, a CANCEL could only be reserved.
						// Removing the INVITE from tblSentMethod keeps later answers from being
						// matched to it in runImple.
						tblSentMethod.remove(sippacketMyINVITE.header.get("CSeq"));
					} else {
						sendCANCEL();
					}

				} else {	// callee side
					ssphase.error = getRejectCode();
					if (sippacketYourInitial != null) {
						sendResponse4ACK(sippacketYourInitial, ssphase.error, null);
						if (loglevel.Require(16))
							log.println(strLogPrefix +"send " +SIPheader.getResponsePhrase(ssphase.error) +" (2): to :" +sippacketYourInitial.apResponsable, loglevel, 16);
					}
				}
				changePhaseTerminated(5, 2);
			} else if (ssphase.phase == 4) {
				sendBYE();
				changePhaseTerminated(5, 0);
			} else if (ssphase.phase == 1) {
				ssphase.result = 0;
				toDie();
			}
		} catch (Exception e) {
			StringBuffer stbuf = new StringBuffer();
			stbuf.append(strLogPrefix);
			stbuf.append("warning: exception: ");
			stbuf.append(e.toString());
			stbuf.append(": doOnHook() is uncompleted.");
			log.println(stbuf.toString(), loglevel, 4);
		}
		changePhase(6);
		eventEndTalking();
	}

	/**
	 * On-hook: only a callee not yet terminated acts, rejecting the stored INVITE with the reject
	 * code and ending with result 2. Off-hook: the whole doOnHook path runs.
	 * InviteFrame.doDisconnect follows in both cases.
	 */
	public void doDisconnect() throws Exception {
		if (statHook == 1) {
			if (statSide == 1) {
				if (ssphase.phase < 5) {
					ssphase.error = getRejectCode();
					if (sippacketYourInitial != null) {
						sendResponse4ACK(sippacketYourInitial, ssphase.error, null);
						if (loglevel.Require(16))
							log.println(strLogPrefix +"send " +SIPheader.getResponsePhrase(ssphase.error) +" (3): to :" +sippacketYourInitial.apResponsable, loglevel, 16);
					}
					changePhaseTerminated(5, 2);
					eventEndTalking();
				}
			}
		} else {
			doOnHook();
		}
		super.doDisconnect();
	}

	public void doReject() throws Exception {
		doDisconnect();
	}


	public void doDial(String strTo) throws Exception {
		doDial(strTo, true);
	}


	/**
	 * Dials the URI of a REFER record looked up by number and links that record to this handler.
	 * An unknown number does nothing.
	 */
	public void doDial(int ranum) throws Exception {
		ReferRecord rec = (ReferRecord)SubscribeTable.get(ranum);
		if (rec != null) {
			rec.hRefer = this;
			doDial(rec.uri, true);
		}
	}


	/**
	 * Valid only in phase 1 while off-hook. It picks the target (proxy or the URI's own address),
	 * the local interface, and our identity from a matching registration or configuration, builds
	 * the From value, then sends the initial INVITE.
	 */
	public void doDial(String strTo, boolean bUseProxy) throws Exception {
		if (! (ssphase.phase == 1 && statHook != 1)) {
			throw new Exception("invalid phase-change for dialing");
		}
		changePhase(2);

		headerUrlYou = strTo;
		urlYou = SIPprotocol.getUri(headerUrlYou);
		// A target given without sip: is replaced by its bare URI in the To header.
		if (headerUrlYou.indexOf("sip:") < 0) headerUrlYou = urlYou;

		if (bUseProxy && client.apProxy != null) {
//Proxy
			apTarget = client.apProxy;
		} else {
			try {
				apTarget = SIPaddrPort.toAddrPort(urlYou);
			} catch (Exception e) {
				throw new Exception("Invalid SIP url.\'" +urlYou +"\'");
			}
		}

		// The local interface that reaches the target supplies the host part of our URIs and the
		// SDP address.
		apMine = Util.getLocalInterface(apTarget.inetaddr, client);


		String urlAlias = null;

		RegisteredRecordClient recRegister = null;
		// A registration suited to the callee supplies contact, URI and display name, but only
		// when no From value was set beforehand.
		if (headerUrlMine == null && client.thRegister != null
				&& (recRegister = client.thRegister.getSuitedRecord(urlYou)) != null ) {
			if (urlContactMine == null) urlContactMine = recRegister.urlOriginal;
			urlMine = recRegister.urlAlias;
			if (recRegister.nameAlias != null && recRegister.nameAlias.length() > 0)
				urlAlias = recRegister.nameAlias;
			else urlAlias = recRegister.nameOriginal;
		} else {
			if (headerUrlMine != null && headerUrlMine.length() > 0)
			     urlAlias = headerUrlMine;
			else urlAlias = env.getStr("ua.user.sip");
			if (urlAlias != null && urlAlias.length() > 0) {
				urlMine = SIPprotocol.getUri(urlAlias);
				// A bare user such as sip:user gets @ plus our local address and port appended. A
				// URI with a host but no port after the scheme, such as sip:user@host, becomes
				// sip:user@host:5060.
				if (urlMine.indexOf('@') < 0 && urlMine.indexOf('.') < 0) {
					StringBuffer st = new StringBuffer();
					st.append(urlMine);
					st.append('@');
					st.append(apMine.toString());
					urlMine = st.toString();
				} else if (urlMine.indexOf(':', 4) < 0) {
					StringBuffer st = new StringBuffer();
					st.append(urlMine);
					st.append(':');
					st.append(5060);
					urlMine = st.toString();
				}
			} else {
				urlMine = "sip:" + apMine.toString();
			}
			if (urlContactMine == null) urlContactMine = "sip:" + apMine.toString();
			// The display name is reduced to the user part, then falls back to ua.user.name and
			// finally the OS user.name property.
			if (urlAlias != null && urlAlias.length() > 0) {
				urlAlias = SIPprotocol.getUserName(urlAlias);
			}
			if (urlAlias == null || urlAlias.length() == 0) {
				urlAlias = env.getStr("ua.user.name");
				if (urlAlias == null || urlAlias.length() == 0) {
					urlAlias = System.getProperty("user.name");
				}
			}
		}

		// Produces "name" <uri>;tag=tagMine; the display name is omitted when none was found.
		StringBuffer stbuf = new StringBuffer();
		if (urlAlias != null && urlAlias.length() > 0) {
			stbuf.append('\"');
			stbuf.append(urlAlias);
			stbuf.append("\" ");	//display-name
		}
		stbuf.append('<');
		stbuf.append(urlMine);
		stbuf.append(">;tag=");
		stbuf.append(tagMine);
		headerUrlMine = stbuf.toString();

		// send INVITE
		sendINVITE();
	}


	/**
	 * Sends 183 when net.sip.send183 is set, else 180.
	 */
	public void doRinging() throws Exception {
		if (env.getFlag("net.sip.send183", false)) {
			doRinging(183);
		} else {
			doRinging(180);
		}
	}

	/**
	 * 180 goes without SDP; every other provisional code carries our SDP (early media).
	 */
	public void doRinging(int stat) throws Exception {
		if (stat == 180) {
			doRinging(stat, false);
		} else {
			doRinging(stat, true);
		}
	}


	/**
	 * Callee only, in phase 3 or earlier; otherwise it throws. Codes of 200 or more are ignored
	 * here. The first provisional response moves the call to phase 3 and raises eventStartRinging;
	 * repeats only resend.
	 */
	public void doRinging(int stat, boolean bSdp) throws Exception {
		if (ssphase.phase <= 3 && statSide != 0) {
			if (stat >= 200) return;
			SIPpacket resPacket;
			if (bSdp) {
				resPacket = composeResponsePacket(sippacketYourInitial, stat, getSDP());
			} else {
				resPacket = composeResponsePacket(sippacketYourInitial, stat, null);
			}
			if (resPacket != null) {
				sendSipPacket(resPacket, resPacket.apResponsable, false);
				if (ssphase.phase < 3) {
					changePhase(3);
					eventStartRinging(headerUrlYou, resPacket);
				}
			}
		} else {
			throw new Exception("invalid phase-change for ringing");
		}
	}


	public void doRespondReInvite() throws Exception {
		doRespondReInvite(200);
	}

	/**
	 * 1xx keeps the re-INVITE pending. A final 2xx carries our SDP, 300 or more carries none, and
	 * both wait for an ACK and clear the pending re-INVITE. Nothing happens without a pending
	 * re-INVITE.
	 */
	public void doRespondReInvite(int stat) throws Exception {
		if (sippacketReINVITE != null) {
			if (stat < 200) {
				sendResponse(sippacketReINVITE, stat, urlContactMine, null, false);
			} else {
				if (stat < 300) {
					sendResponse4ACK(sippacketReINVITE, stat, getSDP());
				} else {
					sendResponse4ACK(sippacketReINVITE, stat, null);
				}
				sippacketReINVITE = null;
			}
		}
	}


	/**
	 * In phase 1, characters are collected and CR or LF dials them and starts a new buffer. In
	 * phase 4 each character goes out as DTMF. Other phases ignore input.
	 */
	public void doPush(char chInput) throws Exception {
		if (ssphase.phase == 1) {
			if (chInput == '\r' || chInput == '\n') {
				doDial(strPushed);
				strPushed = "";
			} else {
				strPushed += chInput;
			}
		} else if (ssphase.phase == 4) {
			sendDTMF(new Dtmf(Dtmf.toDtmfCode(chInput)));
		}
	}


	public void doFlashHook() throws Exception {
		// Code 16 is the flash-hook event, the same code eventCatchDtmf turns into eventFlashHook
		// on receipt.
		sendDTMF(new Dtmf(16, 0, 0));
	}


	public void doMuteInput(boolean bMute) {
		muteInput = bMute;
	}

	public void doMuteOutput(boolean bMute) {
		muteOutput = bMute;
	}



	public boolean isOffHook() {
		return (statHook == 0);
	}


	/**
	 * Example: talking started at 1000 and ended at 61000 gives 60000 ms. While still talking the
	 * current time is used, and a call that never talked gives 0.
	 */
	public long getTalkLength() {
		long ln = 0;
		if (ssphase.timePhase[4] > 0) {
			if (ssphase.timePhase[5] > 0) {
				ln = ssphase.timePhase[5] - ssphase.timePhase[4];
			} else {
				ln = System.currentTimeMillis() - ssphase.timePhase[4];
			}
		}
		return ln;
	}


// SIP protocols

	public SIPpacket composeRequestPacket(String strMethod) {
		return composeRequestPacket(strMethod, null);
	}


	/**
	 * When a session timer exists, every request built here advertises Supported: timer.
	 */
	public SIPpacket composeRequestPacket(String strMethod, AuthParam auth) {
		SIPpacket sp = super.composeRequestPacket(strMethod, auth);
		if (sesstimer != null) {
			sp.header.add("Supported", "timer");
		}
		return sp;
	}


	/**
	 * A retry of the initial INVITE (after 401/407 or 422) keeps the earlier To header. Its
	 * request-URI is the first route entry when that route is strict (no ;lr), else the callee
	 * URI. An initial INVITE also records its CSeq as seqInitial and clears the fork state for a
	 * fresh attempt.
	 */
	public SIPpacket composeInvitePacket(AuthParam auth) throws Exception {
		SIPpacket	sp;
		if (sippacketMyINVITE != null && statSide == 0 && cntINVITE == 1 ) {
			String strTo = sippacketMyINVITE.header.get("To");
			sp = composeRequestPacket("INVITE", auth);
			sp.header.replace("To", strTo);
			String uriTarget = urlYou;
			if (arrRoute != null && arrRoute[0].indexOf(";lr") < 0) uriTarget = SIPprotocol.getUri(arrRoute[0]);
			sp.putRequestLine("INVITE " + uriTarget +" SIP/2.0");
		} else {
			sp = composeRequestPacket("INVITE", auth);
		}
		if (statSide == 0 && cntINVITE == 1) {
			seqInitial = seqLocal;
			timeRecvFirstFinal = 0;
			// Clearing the remote tag lets procINVITE accept whichever fork answers first.
			tagYou = null;		// for Forked INVITE
			if (timerAbandon > 0) {
				sp.header.add("Abandon-Timer", String.valueOf(timerAbandon) +"ms");
			}

		}
		sp.header.add("Allow", strAllowRequest);


	// Credentials from the previous INVITE carry over, except those for the realm being challenged
	// now, which are nulled so that realm is answered with the newly computed response.
	if (sippacketMyINVITE != null) {	// with proxy-authorization
		String strAuth[] = sippacketMyINVITE.header.getArray("Proxy-Authorization");
    	if (strAuth != null && auth != null) {
        	for (int i = 0; i < strAuth.length; ++ i) {
        		if (strAuth[i] != null && strAuth[i].length() > 0
        						&& AuthParam.getParam(strAuth[i], "realm").equals(auth.realm))
        				strAuth[i] = null;
    		}
    	}
		sp.header.add("Proxy-Authorization", strAuth);
		String strAuthz[] = sippacketMyINVITE.header.getArray("Authorization");
    	if (strAuthz != null && auth != null) {
        	for (int i = 0; i < strAuthz.length; ++ i) {
        		if (strAuthz[i] != null && strAuthz[i].length() > 0
        						&& AuthParam.getParam(strAuthz[i], "realm").equals(auth.realm))
        				strAuthz[i] = null;
    		}
    	}
		sp.header.add("Authorization", strAuthz);
	}


		setSessionTimerHeaders(sp);

		// getSDP caches its result, so retries and re-INVITEs offer the same SDP.
		sp.content = getSDP();
		return sp;
	}


	public void sendINVITE() throws Exception {
		// A timer is created here only when net.sip.timer.use is set; otherwise runImple may
		// create one when the peer requires it.
		if (sesstimer == null && env.getFlag("net.sip.timer.use", false))
			createSessionTimer();

		++ cntINVITE;
		bDoINVITE = true;
		sippacketMyINVITE = composeInvitePacket(null);

		sendSipPacket(sippacketMyINVITE, apTarget, true);

		if (cntINVITE == 1) timeSentInvite = System.currentTimeMillis();
	}


	/**
	 * Sends the held 2xx ACK at most once. The fields are cleared before sending, so a send
	 * failure does not make it go out twice.
	 */
	public void sendACK() throws Exception {
		if (responseACKthrow > 0) {
			int responsecode = responseACKthrow;
			long seqnum = seqACKthrow;
			responseACKthrow = 0;
			seqACKthrow = 0;
			sendACK(responsecode, seqnum, tagYou);
		}
	}


	/**
	 * An ACK for 2xx is a new request. An ACK for 300 or more copies our INVITE, keeping its Via
	 * and request-URI, with the method swapped, e.g. INVITE sip:x SIP/2.0 becomes ACK sip:x
	 * SIP/2.0, and goes where the INVITE went. Without a stored INVITE, a non-2xx ACK is skipped.
	 */
	public void sendACK(int responsecode, long seqnum, String toTag) throws Exception {
		if (responsecode >= 300 && sippacketMyINVITE == null) return;	// in case of illegal receiving

		SIPpacket dupPacket = null;
		if (responsecode < 300) {
			dupPacket = composeRequestPacket("ACK");
		} else {
			dupPacket = sippacketMyINVITE.duplicate(1);
			dupPacket.putRequestLine("ACK" +dupPacket.request.substring(dupPacket.request.indexOf(' ')));
			if (sippacketMyINVITE.apSent != null) apTarget = sippacketMyINVITE.apSent;
		}

		dupPacket.putTo(headerUrlYou, toTag);
		dupPacket.putCSeq(seqnum, "ACK");
		// Negotiation and authorization headers inherited from the template are dropped; an ACK
		// carries none of them.
		dupPacket.header.remove("Require");
		dupPacket.header.remove("Proxy-Require");
		dupPacket.header.remove("Proxy-Authorization");
		dupPacket.header.remove("Supported");
		dupPacket.header.remove("Allow");
		dupPacket.header.remove("Abandon-Timer");

		// false: an ACK gets no response.
		sendSipPacket(dupPacket, apTarget, false);
	}


	/**
	 * Does nothing after a final response. Before any provisional response it only reserves the
	 * CANCEL. Otherwise it waits until 500 ms after the first INVITE (sent 200 ms ago means
	 * sleeping 300 ms) and sends a copy of the INVITE turned into CANCEL.
	 */
	public void sendCANCEL() throws Exception {
		if (bRecvResFinal) return;
		if (! bRecvResProvisional) {
			bCANCELreserved = true;
			return;
		}
		bCANCELreserved = false;

		long timeSleep = 500 - (System.currentTimeMillis() - timeSentInvite);
		if (timeSleep > 0) sleep(timeSleep);

		if (sippacketMyINVITE != null) {
			SIPpacket cancel = sippacketMyINVITE.duplicate(1);
			cancel.putRequestLine("CANCEL" +cancel.request.substring(cancel.request.indexOf(' ')));
			// A CANCEL keeps the INVITE's CSeq number and changes only the method.
			cancel.putCSeq(sippacketMyINVITE.seqnum, "CANCEL");
			cancel.header.remove("Contact");
			cancel.header.remove("Require");
			cancel.header.remove("Proxy-Require");
			cancel.header.remove("Proxy-Authorization");
			cancel.header.remove("Allow");
			cancel.header.remove("Abandon-Timer");
			cancel.header.remove("Min-SE");
			cancel.header.remove("Session-Expires");
			if (sippacketMyINVITE.apSent != null) apTarget = sippacketMyINVITE.apSent;

			sendSipPacket(cancel, apTarget, true);
		}
	}


	public void sendBYE() throws Exception {
		sendBYE((AuthParam)null);
	}


	/**
	 * Waits the same 500 ms after the first INVITE as sendCANCEL, then sends a BYE without
	 * Contact, with the given credentials if any.
	 */
	public void sendBYE(AuthParam auth) throws Exception {
		long timeSleep = 500 - (System.currentTimeMillis() - timeSentInvite);
		if (timeSleep > 0) sleep(timeSleep);

		SIPpacket ppt = composeRequestPacket("BYE", auth);
		ppt.header.remove("Contact");
		sendSipPacket(ppt, apTarget, true);
	}

	// BYE addressed with the to-tag of the received response
	public void sendBYE(SIPpacket recv) throws Exception {
		long timeSleep = 500 - (System.currentTimeMillis() - timeSentInvite);
		if (timeSleep > 0) sleep(timeSleep);

		SIPpacket ppt = composeRequestPacket("BYE");
		String strToRecv = recv.header.get("To");
		String strTag = SIPpacket.getParam(strToRecv, "tag");
		ppt.putTo(headerUrlYou, strTag);
		ppt.header.remove("Contact");

		sendSipPacket(ppt, apTarget, true);
	}


	/**
	 * UPDATE carries the session-timer headers and is used for refreshes and after a 422.
	 */
	public void sendUPDATE() throws Exception {
		SIPpacket ppt = composeRequestPacket("UPDATE");
		setSessionTimerHeaders(ppt);
		sendSipPacket(ppt, apTarget, true);
	}


//  SIP events

    public void eventIncoming(String uri, SIPpacket pt) {
        // The event* methods do nothing once the handler has stopped running, and pass the
        // session's sid to client.
        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("CallIncoming: from=");
				stbuf.append(uri);
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventIncoming(sid, uri, Sdp.cast(pt.content));
		}
    }

    public void eventStartRinging(String uri, SIPpacket pt) {
        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("StartRinging: from=");
				stbuf.append(uri);
				log.println(stbuf.toString(), loglevel, 32);
			}
			// Only the caller passes the remote SDP of the provisional response; the callee's
			// packet is our own response.
			if (statSide == 0) {
				client.eventStartRinging(sid, uri, pt.responsecode, Sdp.cast(pt.content));
			} else {
				client.eventStartRinging(sid, uri, pt.responsecode, null);
			}
		}
    }

    /**
     * The ACK wait state is cleared even when the handler is no longer running, so runImple's loop
     * condition can fall through. The code of the response that was waiting goes to the client.
     */
    public void eventRecvACK() {
    	int responsecodeWait = responseWaitACK;
    	responseWaitACK = 0;
    	seqACKacceptable = 0;

        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("ReceiveACK");
				log.println(stbuf.toString(), loglevel, 32);
			}
			if (bACKthrow) {
				sendMessage(MSG_EVENT_RECV_ACK);
				bACKthrow = false;
			}
			client.eventRecvACK(sid, responsecodeWait);
		}
    }

    public void eventStartTalking(SIPpacket pt) {
        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("StartTalking");
				log.println(stbuf.toString(), loglevel, 32);
			}
			// Each RTP thread starts only if it reports ready.
			startRTPsessions();
			Sdp sdp = null;
			if (pt != null) sdp = Sdp.cast(pt.content);
			client.eventStartTalking(sid, sdp);
		}
    }

    public void eventReINVITE(SIPpacket pt) {
        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("re-INVITE");
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventReINVITE(sid, Sdp.cast(pt.content));
		}
    }

    public void eventResReINVITE(SIPpacket pt) {
        if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("response for re-INVITE");
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventResReINVITE(sid, pt.responsecode, Sdp.cast(pt.content));
		}
    }


    /**
     * Runs at most once per handler and, unlike the other events, even after the handler stops
     * running.
     */
    public void eventEndTalking() {
    	if (bEventEndTalking) return;
    	bEventEndTalking = true;

		if (loglevel.Require(32)) {
			StringBuffer stbuf = new StringBuffer();
			stbuf.append(strLogPrefix);
			stbuf.append("EndTalking: result=");
			stbuf.append(ssphase.getResultPhrase());
			log.println(stbuf.toString(), loglevel, 32);
		}

        sendMessage(MSG_EVENT_END_TALKING);

        client.eventEndTalking(sid, ssphase.result);
    }


    public void eventCatchDtmf(Dtmf dt) {
        // The raw Dtmf is posted before any other handling. Code 16 is reported as a flash hook
        // and nothing else.
        sendMessage(MSG_EVENT_RECV_DTMF, dt);
		if (dt.code == 16) {
			eventFlashHook();
		} else {
			if (isRunning()) {
				char chDtmf = Dtmf.toDtmfChar(dt.code);
				if (loglevel.Require(32)) {
					StringBuffer stbuf = new StringBuffer();
					stbuf.append(strLogPrefix);
					stbuf.append("CatchDtmf: dtmf=\'");
					stbuf.append(chDtmf);
					stbuf.append('(');
					stbuf.append(dt.code);
					stbuf.append(')');
					stbuf.append("\' duration=");
					stbuf.append(dt.duration);
					stbuf.append(" volume=");
					stbuf.append(dt.volume);
					log.println(stbuf.toString(), loglevel, 32);
				}
				// A code with no character mapping (0) produces no PhoneAction. srctype gives the
				// source: 1 RFC 2833, 2 SIP INFO (set in procINFO), 3 in-band.
				if (chDtmf != 0) {
					PhoneAction act = new PhoneAction();
					act.action = String.valueOf(chDtmf);
					act.type = 1;
					if (dt.srctype == 1) {
						act.attrib = "RFC2833";
					} else if (dt.srctype == 2) {
						act.attrib = "SIP";
					} else if (dt.srctype == 3) {
						act.attrib = "INBAND";
					}

					client.eventPhoneAction(sid, act);
				}
			}
		}
    }


	public void eventFlashHook() {
		if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("FlashHook");
				log.println(stbuf.toString(), loglevel, 32);
			}
			PhoneAction act = new PhoneAction();
			act.action = "flashhook";

			client.eventPhoneAction(sid, act);
		}
    }


	public void eventHold() {
		if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append(bOnHold ? "On" : "Off");
				stbuf.append("-Hold");
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventHold(sid, bOnHold);
		}
	}


	public void eventReceiveStrMessage(String strUri, String strMsg, boolean bOutdated) {
		if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("ReceiveStrMessage: from=");
				stbuf.append(strUri);
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventReceiveStrMessage(sid, strUri, strMsg, bOutdated);
		}
	}


	public void eventRtpSessionTimeOut() {
		if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("RtpSessionTimeOut");
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventRtpSessionTimeOut(sid);
		}
	}


	public void eventPacketReceivingTimeOut() {
		// A call still in progress (result 6) is given result 4 before the end event.
		super.eventPacketReceivingTimeOut();
		if (ssphase.result == 6)
			ssphase.result = 4;
		eventEndTalking();
	}

	public void eventAcceptedSDP(Sdp sdp) {
		if (isRunning()) {
			if (loglevel.Require(32)) {
				StringBuffer stbuf = new StringBuffer();
				stbuf.append(strLogPrefix);
				stbuf.append("eventAcceptedSDP");
				log.println(stbuf.toString(), loglevel, 32);
			}
			client.eventAcceptedSDP(sid, sdp);
		}
	}



//   protocol subroutine

	protected void procINVITE(boolean isRequest, SIPpacket recv) throws Exception {
		// Incoming INVITE before phase 4: the caller refuses it with 482 if the From tag is its
		// own (a loop), else 400. A callee takes the first one as the initial request and either
		// raises eventIncoming or auto-rings; in phase 3 an INVITE with the accepted branch is
		// answered again.
		if (isRequest) {
			if (ssphase.phase < 4) {
				if (statSide == 0) {
					String tagFrom = SIPpacket.getParam(recv.header.get("From"), "tag");
					if (tagFrom != null && tagFrom.equals(tagMine)) {
						ssphase.error = 482;
					} else {
						ssphase.error = 400;
					}
					sendResponse4ACK(recv, ssphase.error, null);
					if (loglevel.Require(16))
						log.println(strLogPrefix +"send " +SIPheader.getResponsePhrase(ssphase.error) +" (4): to :" +recv.apResponsable, loglevel, 16);
					changePhaseTerminated(5, 3);
					eventEndTalking();
				} else {
					if (ssphase.phase < 2) {
						changePhase(2);
						sippacketYourInitial = recv;
						// The To header is overwritten with our tagged From value, so every
						// response to this INVITE carries our tag.
						recv.header.replace("To", headerUrlMine);

						brachIdAccept = SIPprotocol.getParam(recv.header.get("Via"), "branch");

						if (bLaunchEventIncoming) eventIncoming(headerUrlYou, recv);
						else doRinging();
					} else if (ssphase.phase == 3) {
						String branchRecv = SIPprotocol.getParam(recv.header.get("Via"), "branch");
						if (brachIdAccept == null || brachIdAccept.equals(branchRecv)) {
							sippacketYourInitial = recv;
							doRinging();
						}
					}
				}
			} else {		// re-INVITE
				// From phase 4 on, only a CSeq newer than the last remote one is a re-INVITE;
				// retransmissions are ignored.
				if (recv.seqnum > seqRemoteLast) {
					sendMessage(MSG_EVENT_RECV_RE_INVITE);
					sippacketReINVITE = recv;
					if (bLaunchEventReINVITE) eventReINVITE(recv);
					else doRespondReInvite();
				}
			}
		} else {
			// Forked responses to the initial INVITE: each 1xx to-tag is stored with its Contact
			// and the first becomes tagYou. A final response removes its tag, and the first final
			// fixes tagYou and the fork window start time.
			String strTo = recv.header.get("To");
			String tagThem = SIPpacket.getParam(strTo, "tag");
			if (recv.seqnum == seqInitial) {
				if (recv.responsecode < 200) {
					if (tagThem != null) {
						tblTagCallee.put(tagThem, recv.header.get("Contact"));
						if (tagYou == null)		tagYou = tagThem;
					}
				} else {	//recv.responsecode >= 200
					if (tagThem != null)	tblTagCallee.remove(tagThem);
				   	if (timeRecvFirstFinal == 0) {
				   		timeRecvFirstFinal = System.currentTimeMillis();
				   		tagYou = tagThem;
				   		if (recv.responsecode >= 300 && bClearToTagTableAfterErr)
				   			tblTagCallee.clear();
				   	}
				}
			}
			// A final response from another fork inside 64*T1 of the first final (32 s with a T1
			// of 500 ms) is ACKed, and a 2xx is also ended with BYE. Provisional responses from
			// other forks are ignored.
			if (tagYou != null && !tagYou.equals(tagThem)) {
				if (System.currentTimeMillis() < timeRecvFirstFinal + 64L*timerT1
						&& recv.responsecode >= 200) {
					if (loglevel.Require(16)) {
						StringBuffer stbuf = new StringBuffer();
						stbuf.append(strLogPrefix);
						stbuf.append("unacceptable to-tag: ");
						stbuf.append(tagThem);
						log.println(stbuf.toString(), loglevel, 16);
					}
					sendACK(recv.responsecode, recv.seqnum, tagThem);
					if (recv.responsecode < 300)	sendBYE(recv);
				}
			} else {
				// Responses from the chosen dialog update the To header and the route set; a 1xx
				// to the initial INVITE also releases a reserved CANCEL.
				headerUrlYou = strTo;
				if (recv.seqnum == seqInitial) {
					if (recv.responsecode < 200) {
						bRecvResProvisional = true;
						if (bCANCELreserved)	sendCANCEL();
					} else {
						bRecvResFinal = true;
					}
				}
				// The route set takes Record-Route in reverse order, as seen from the caller side.
				String[] strRecordRoute = recv.header.getArrayReverse("Record-Route");
				if (strRecordRoute != null) arrRoute = strRecordRoute;

				if (recv.content != null
					&& recv.content.getContentCode() == "application/sdp".hashCode()) {
					try {
						analyzeSDPcontent((Sdp)recv.content);
					} catch (Exception ex) {
						if (loglevel.Require(16)) {
							StringBuffer st = new StringBuffer();
							st.append(strLogPrefix);
							st.append("bad SDP: ");
							st.append(ex.getMessage());
							log.println(st.toString(), loglevel, 16);
						}
						// Bad SDP in a response to the initial INVITE ends the call with result 3:
						// CANCEL while no final response has come, otherwise ACK plus BYE.
						if (recv.seqnum == seqInitial) {
							if (! bRecvResFinal) {
								sendCANCEL();
							} else {
								sendACK(recv.responsecode, recv.seqnum, SIPpacket.getParam(recv.header.get("To"), "tag"));
								sendBYE();
							}
							changePhaseTerminated(5, 3);
							eventEndTalking();
							return;
						}
					}
				}
				if (recv.responsecode < 200) {
					// Only 180 to 189 on the initial INVITE move the call to ringing; 183 carries
					// early media in the body without a phase change.
					if (recv.seqnum == seqInitial && recv.responsecode >= 180 && recv.responsecode < 190 && ssphase.phase < 3) {
						changePhase(3);
						eventStartRinging(headerUrlYou, recv);
					}

				} else {
					if (bACKthrow && recv.responsecode < 300) {
						responseACKthrow = recv.responsecode;
						seqACKthrow = recv.seqnum;
					} else {
						sendACK(recv.responsecode, recv.seqnum, tagThem);
					}

					// Result 6 (in progress). A 2xx to the initial INVITE passes through ringing
					// then talking, so both events fire in order. Failures end the call: 486 gives
					// result 1, 504 goes through the timeout path, others give result 3, and the
					// error code is kept. Re-INVITE answers only raise events.
					if (ssphase.result == 6) {
					 	if (recv.responsecode < 300) {
							bDoINVITE = false;
							if (recv.seqnum == seqInitial) {
								if (ssphase.phase < 3) {
									changePhase(3);
									eventStartRinging(headerUrlYou, recv);
								}
								if (ssphase.phase < 4) {
									changePhase(4);
									eventStartTalking(recv);
								}
							} else {
								if (bLaunchEventReINVITE) eventResReINVITE(recv);
							}
						} else {
							bDoINVITE = false;
							if (recv.seqnum == seqInitial) {
								if (recv.responsecode == 486) {
									ssphase.result = 1;
								} else if (recv.responsecode == 504) {
									ssphase.error = recv.responsecode;
									eventPacketReceivingTimeOut();
								} else {
									ssphase.result = 3;
								}
								ssphase.error = recv.responsecode;
								changePhase(5);
								eventEndTalking();
							} else {
								if (bLaunchEventReINVITE) eventResReINVITE(recv);
								sendMessage(MSG_EVENT_FAILED_RE_INVITE);
							}
						}
					} else if (ssphase.result == 2) {
						if (recv.responsecode >= 200 && recv.responsecode < 300) {
							sendBYE();
						}
					}
				}
			}
		}
	}


	/**
	 * True when no forked 1xx tags are pending, or when 64*T1 has passed since the first final
	 * response; with timeRecvFirstFinal still 0 the second test is true almost at once.
	 */
	public boolean isToClose() {
		if (tblTagCallee.size() == 0) {
			return true;
		}
		if (System.currentTimeMillis() > timeRecvFirstFinal + 64L*timerT1) {
			return true;
		}
		return false;
	}





	/**
	 * Every BYE gets 200, retransmissions included; only a newer CSeq acts. Result 6 becomes 0 if
	 * talking had started, else 2. A BYE after termination while on-hook stops the handler. A
	 * final response to our BYE may empty the fork table.
	 */
	protected void procBYE(boolean isRequest, SIPpacket recv) throws Exception {
		if (isRequest) {
			sendResponse(recv, 200, urlContactMine, null, false);
			if (recv.seqnum > seqRemoteLast) {
			   	if (responseWaitACK != 0) {
					if (loglevel.Require(4))
						log.println(strLogPrefix +"warning: Invalid flow because BYE is received before ACK", loglevel, 4);
				}
				if (ssphase.phase < 5) {
					if (ssphase.result == 6) {
						if (ssphase.timePhase[4] > 0) {
							ssphase.result = 0;
						} else {
							ssphase.result = 2;
						}
					}
					if (bClearToTagTableAfterClose)	tblTagCallee.clear();
				   	changePhase(5);
					eventEndTalking();
				} else if (statHook == 1) {
					toDie();
				}
		   	}
		} else {
			if (recv.responsecode >= 200 && bClearToTagTableAfterClose)
				tblTagCallee.clear();
		}
	}


	/**
	 * Adds our tag to To when the CANCEL lacks one, so the 200 carries it. Before talking, a
	 * CANCEL with the accepted branch answers the initial INVITE with 487 and ends with result 2.
	 * After that, if configured, it ends a call still in progress with BYE, or reserves the BYE
	 * until the pending ACK arrives.
	 */
	protected void procCANCEL(boolean isRequest, SIPpacket recv) throws Exception {
		if (isRequest) {
			String strTo = recv.header.get("To");
			if (strTo.indexOf(";tag=") < 0) {
				StringBuffer st = new StringBuffer();
				st.append(strTo);
				st.append(";tag=");
				st.append(tagMine);
				recv.header.replace("To", st.toString());
			}
			sendResponse(recv, 200, urlContactMine, null, false);
		   	if (ssphase.phase < 4) {
				String strBranch = SIPprotocol.getParam(recv.header.get("Via"), "branch");
				if (brachIdAccept == null || brachIdAccept.equals(strBranch)) {
			        ssphase.error = 487;
			        if (sippacketYourInitial != null) {
						sendResponse4ACK(sippacketYourInitial, ssphase.error, null);
				        if (loglevel.Require(16))
				        	log.println(strLogPrefix +"send " +SIPheader.getResponsePhrase(ssphase.error) +" (5): to :" +recv.apResponsable, loglevel, 16);
			        }
			        changePhaseTerminated(5, 2);
				    eventEndTalking();
				}
			} else if (bSendByeAfterCancel && ssphase.result == 6) {
				if (responseWaitACK == 0) {
					sendBYE();
					changePhaseTerminated(5, 0);
					eventEndTalking();
				} else {
					bBYEreserved = true;
				}
			}
		}
	}


	/**
	 * Always answers 200, then reads a body only from a newer CSeq. DTMF body types give a Dtmf.
	 * text/plain gives a Dtmf for a digit, a type 3 PhoneAction for other single characters, and
	 * otherwise is parsed as a phone action. InviteFrame.procINFO still runs afterwards.
	 */
	protected void procINFO(boolean isRequest, SIPpacket recv) throws Exception {
		if (isRequest) {
			sendResponse(recv, 200, urlContactMine, null, false);

			if (recv.seqnum > seqRemoteLast && recv.content != null) {
				int hashcode = recv.content.getContentCode();
				if (hashcode == "application/dtmf-relay".hashCode()
							|| hashcode == "application/dtmf".hashCode()
							|| hashcode == "application/none".hashCode()) {
					Dtmf dt = ((DtmfContent)recv.content).getDtmf();

					if (dt != null) {
						dt.srctype = 2;
						eventCatchDtmf(dt);
					}
				} else if (hashcode == "text/plain".hashCode()) {
					PlainDtmf pt = new PlainDtmf();	//ASCII	'0'...'9' '*' '#'
					pt.setData(recv.content.getData());
					Dtmf dt = pt.getDtmf();
					if (dt != null) {
						dt.srctype = 2;
						eventCatchDtmf(dt);
					} else if (pt.chDtmf != 0) {	//other ASCII
						PhoneAction act = new PhoneAction();
						act.type = 3;
						act.action = String.valueOf(pt.chDtmf);
						act.attrib = "Teldex";

						eventPhoneAction(act);
					} else {
						Phone_action pt2 = new Phone_action();
						pt2.setData(recv.content.getData());
						PhoneAction act = pt2.getAction();
						if (act != null) {
							eventPhoneAction(act);
						}
					}
		    	}
	    	}
		}
		super.procINFO(isRequest, recv);
	}



	/**
	 * Always answers 200. Only a newer CSeq with a text/plain body is passed on, along with the
	 * negation of checkExpired().
	 */
	protected void procMESSAGE(boolean isRequest, SIPpacket recv) throws Exception {
		if (isRequest) {
			sendResponse(recv, 200, urlContactMine, null, false);

			if (recv.seqnum > seqRemoteLast && recv.content != null
					&& recv.content.getContentCode() == "text/plain".hashCode()) {
				eventReceiveStrMessage(SIPprotocol.getUri(headerUrlYou)
						,recv.content.toString(), !recv.checkExpired());
			}
		}
	}




	/**
	 * Picks credentials for a 401/407. A key already accepted in the same realm is reused. A new
	 * realm resets the count. The first try takes the keyring entry for the realm, the second the
	 * keyring default, and later ones ask the client, up to maxAuthChallenge. A key equal to the
	 * last tried one is skipped. Returns true only when an INVITE retry was sent.
	 */
	boolean challengeAuthorization(SIPpacket recv) {
		try {
			String strChallenge = recv.header.get("Proxy-Authenticate");
			boolean bProxyAuth = true;
			if (strChallenge == null) {
				strChallenge = recv.header.get("WWW-Authenticate");
				bProxyAuth = false;
			}
			if (strChallenge == null) return false;
			AuthParam auth = AuthParam.getInstance(strChallenge);
			if (auth == null) return false;
			auth.bProxyAuth = bProxyAuth;
			KeyRecord rec = null;
			boolean bSameReal = false;
			if (keyrecLast != null) bSameReal = auth.realm.equals(keyrecLast.realm);
			if (bSameReal && keyrecLast.bAccepted) {
				rec = keyrecLast;
			} else {
				if (! bSameReal) {
					cntChallenge = 0;
					keyrecLast = null;
				}
				if (cntChallenge == 0) {
					rec = client.keyring.get(auth.realm);
					if (keyrecLast != null && keyrecLast.equals(rec)) rec = null;
				}
				if (rec == null && cntChallenge < maxAuthChallenge) {
					if (cntChallenge <= 1) {
						rec = client.keyring.get();
						if (keyrecLast != null && keyrecLast.equals(rec)) rec = null;
					}
					if (rec == null) {
						rec = client.eventAuthRequired(sid,auth.realm, recv.requestmethod
							,SIPprotocol.getUri(recv.header.get("From"))
							,SIPprotocol.getUri(recv.header.get("To"))
							,SIPprotocol.getUri(recv.header.get("Contact")) );
						if (keyrecLast != null && keyrecLast.equals(rec)) rec = null;
					}
				}
			}
			if (rec == null) return false;
			// A copy of the chosen key is stored unaccepted; runImple marks it accepted when a 2xx
			// answers the authorized request.
			keyrecLast = new KeyRecord(rec);
			keyrecLast.realm = auth.realm;
			keyrecLast.bAccepted = false;
			++ cntChallenge;

			auth.response = AuthCommon.calcResponse(auth, "MD5", recv.requestmethod, rec.username, rec.passwd, urlYou);
			SIPpacket packetSent = null;
			if (recv.requestmethod.equals("INVITE")) {
				// The challenge itself is ACKed before the new INVITE; the provisional and final
				// flags are reset so CANCEL logic starts over for the retry.
				sendACK(recv.responsecode, recv.seqnum, SIPpacket.getParam(recv.header.get("To"), "tag"));
				AddrPort apTarget0 = apTarget;
				if (sippacketMyINVITE.apSent != null) {
					apTarget0 = sippacketMyINVITE.apSent;
				}

				// retry
				sippacketMyINVITE = composeInvitePacket(auth);
				packetSent = sippacketMyINVITE;
				if (bFeelingBad) apTarget = apTarget0;
				bRecvResProvisional = false;
				bRecvResFinal = false;
				sendSipPacket(packetSent, apTarget, true);

			} else if (recv.requestmethod.equals("BYE")) {
				// A BYE retry is sent, but packetSent stays null, so false is returned and
				// runImple also dispatches the challenge response.
				sendBYE(auth); // retry
			}
			if (packetSent == null) return false;
		} catch (Exception ex) {
			log.println(ex, loglevel, 4);
			return false;
		}
		return true;
	}


	/**
	 * Built at most once per call from configuration. The method name is stored as its hash to
	 * compare with hashrequest, with defaults UPDATE, uac, 1800, 90 and 50.
	 */
	void createSessionTimer() {
		if (sesstimer == null)
			sesstimer = new SIPsessionTimer(
						env.getStr("net.sip.timer.method", "UPDATE").hashCode()
						, env.getStr("net.sip.timer.refresher", "uac")
						, env.getInt("net.sip.timer.expires", 1800)
						, env.getInt("net.sip.timer.expires-min", 90)
						, env.getInt("net.sip.timer.interval-rate", 50));
	}


	/**
	 * Min-SE is always added. A plain Session-Expires goes on the caller's initial INVITE or when
	 * refresher is 1; every other request names uac as refresher.
	 */
	void setSessionTimerHeaders(SIPpacket packet) {
		if (sesstimer != null) {
			packet.header.add("Min-SE", String.valueOf(sesstimer.expiresMin));
			if (	(statSide == 0 && cntINVITE == 1 && packet.hashrequest == SIPheader.REQ_INVITE)
				 || sesstimer.refresher == 1)	 {
				packet.header.add("Session-Expires", String.valueOf(sesstimer.expires));
			} else {
				packet.header.add("Session-Expires", String.valueOf(sesstimer.expires)
											+";refresher=uac");
			}
		}
	}


	/**
	 * Only a talking call refreshes, by re-INVITE or UPDATE according to the timer method; errors
	 * are only logged.
	 */
	public void sendRefreshRequest() {
		if (sesstimer != null && ssphase.phase == 4) {
			if (isRunning()) {
				try {
					if (sesstimer.method == SIPheader.REQ_INVITE) {
						sendINVITE();
					} else {
						sendUPDATE();
					}
				} catch (Exception e) {
					log.println(e, loglevel, 4);
				}
			}
		}
	}



//  DTMF & RTP

	public void setDTMFmethod(int methodDtmf) {
		modeDtmf = methodDtmf;
	}

	public int getDTMFmethod() {
		return modeDtmf;
	}


	public void sendDTMF(Dtmf dt) throws Exception {
		sendDTMF(dt, modeDtmf);
	}

	/**
	 * Body-based methods (1, 5, 2, 3) send INFO; 4 goes in-band through RTP, and any other value
	 * goes as RFC 2833 events.
	 */
	public void sendDTMF(Dtmf dt, int method) throws Exception {
		DtmfContent content = null;
		switch (method) {
		case 1:
			content = new Dtmf_relay();
			break;
		case 5:
			content = new com.galvetix.net.content.application.Dtmf();
			break;
		case 2:
			content = new None();
			break;
		case 3:
			content = new PlainDtmf();
			break;
		}
		if (content != null) {
			content.setDtmf(dt);
			sendINFO((Content)content);
		} else {
			if (method == 4) {
				rtpSender.sendDtmfInBand(dt);
			} else {
				rtpSender.sendDtmfRfc2833(dt);
			}
		}
	}


	public boolean hasSDP() {
		return sdpContent != null;
	}

	/**
	 * The SDP is built once and cached; composeSDP can return null, in which case it is rebuilt on
	 * the next call.
	 */
	public Sdp getSDP() throws Exception {
		if (sdpContent == null) sdpContent = composeSDP();
		return sdpContent;
	}

	/**
	 * The sender sends silence when no SDP is set, or when the SDP's audio points back at our own
	 * receiver on this host. If reading the address fails, silence is turned off.
	 */
	public void setSDP(Sdp sdp0) {
		sdpContent = sdp0;
		if (sdpContent == null) {
			rtpSender.bSendSilentPacket = true;
		} else {
			try {
				AddrPort ap = sdpContent.getMediaAddrPort("audio");
				if (ap.port == rtpReceiver.getLocalPort() && Util.isLocalHost(ap.inetaddr)) {
					rtpSender.bSendSilentPacket = true;
				} else {
					rtpSender.bSendSilentPacket = false;
				}
			} catch (Exception eee) {
				rtpSender.bSendSilentPacket = false;
			}
		}
	}


	/**
	 * apRtpRecv wins when set; otherwise the local interface plus the receiver's port is used.
	 * Null comes back if neither is known. The SDP is built with 20 as packet time.
	 */
	public Sdp composeSDP() throws Exception {
		AddrPort ap = apRtpRecv;
		if (ap == null) {
			if (apMine == null || rtpReceiver == null) return null;
			ap = new AddrPort(apMine.inetaddr, rtpReceiver.getLocalPort());
		}
		Sdp sdp = new Sdp();
		sdp.compose(System.getProperty("user.name"), ap, payloadTypes, 20, sid);
		return sdp;
	}


	public void analyzeSDPcontent(Sdp sdp) throws Exception {
		SdpDescription desc = sdp.takeSessionDesc();

		String str = "";
		if (desc == null) {
			throw new SdpInvalidException("Invalid SDP content: Session description is not found.");
		}
		str = desc.getValue("o");
		if (str == null) {
			throw new SdpInvalidException("Invalid SDP content: \'o\' is not found.");
		}
		String addr_recv = str.substring(str.lastIndexOf(' ') + 1);

		boolean bOnHold = false;
		str = desc.getValue("c");
		if (str != null) {
			addr_recv = str.substring(str.lastIndexOf(' ') + 1);
			int i = addr_recv.indexOf('/');
			if (i > 0) addr_recv = addr_recv.substring(0, i);
			if (addr_recv.equals("0.0.0.0")) {		// case of Hold
				bOnHold = true;
				addr_recv = null;
			}
		}


		desc = sdp.takeMediaDesc("audio");
		if (desc == null) {
			throw new SdpUnsupportedMediaException("Invalid SDP content: Audio media description is not found.");
		}
		str = desc.getValue("c");
		if (str != null) {
			addr_recv = str.substring(str.lastIndexOf(' ') + 1);
			int i = addr_recv.indexOf('/');
			if (i > 0) addr_recv = addr_recv.substring(0, i);
			// A non-zero media-level address clears a hold set by the session-level c=.
			if (addr_recv.equals("0.0.0.0")) {		// case of Hold
				bOnHold = true;
				addr_recv = null;
			} else {
				bOnHold = false;
			}
		}
		str = desc.getValue("m");
		if (str == null) {
			throw new SdpInvalidException("Invalid SDP content: \'m\' is not found.");
		}
		int port_recv = 0;
		// For m=audio 49170 RTP/AVP 0 101 the port is 49170 and p7 points at 0 101, the list
		// passed to findMatch.
		int p5 = str.indexOf(' ') + 1;
		int p6 = str.indexOf(' ', p5);
		int p7 = str.indexOf(' ', p6 + 1) + 1;
		port_recv = Integer.parseInt(str.substring(p5, p6));
		if (port_recv == 0) {		// case of Hold
			bOnHold = true;
		}
		int newpayloadType = PayloadTypes.findMatch(str.substring(p7), payloadTypes);

		if (newpayloadType >= 0) {
			if (rtpReceiver != null) rtpReceiver.setPayloadType(newpayloadType);
			if (rtpSender != null) rtpSender.setPayloadType(newpayloadType);

			// The RTP target changes only when not on hold; during hold the sender keeps its old
			// target.
			if (bOnHold == false) {
				if (this.bOnHold) {
					this.bOnHold = false;
					eventHold();
				}
				if (rtpSender != null) rtpSender.setTarget(new AddrPort(addr_recv, port_recv), true);		// reflect current target address and port

			} else {
				if (!this.bOnHold) {
					this.bOnHold = true;
					eventHold();
				}
			}
			eventAcceptedSDP(sdp);
		} else {
			throw new SdpUnsupportedMediaException("no mached payload type");
		}
	}




	public RTPreceiver getRtpReceiver() {
		return rtpReceiver;
	}

	public RTPsender getRtpSender() {
		return rtpSender;
	}


	/**
	 * Called from eventStartTalking; a component that is not ready stays unstarted.
	 */
	private void startRTPsessions() {
		if (rtpSender != null && rtpSender.isReady())		rtpSender.start();
		if (rtpReceiver != null && rtpReceiver.isReady())	rtpReceiver.start();
	}


	/**
	 * Listeners are removed first, so no RTP callbacks arrive during teardown. Each thread gets up
	 * to 5 s to finish before its reference is dropped.
	 */
	private void closeRTPsessions() {
		if (rtpSender != null) {
			rtpSender.removeListener(this);
			rtpSender.toDie();
			try {
				rtpSender.join(5000);
			} catch (Exception ex) {
				log.println(ex, loglevel, 8);
			}
			rtpSender = null;
		}
		if (rtpReceiver != null) {
			rtpReceiver.removeListener(this);
			rtpReceiver.toDie();
			try {
				rtpReceiver.join(5000);
			} catch (Exception ex) {
				log.println(ex, loglevel, 8);
			}
			rtpReceiver = null;
		}
	}


	/**
	 * Only signals the RTP threads to stop; it does not wait for them or clear the references.
	 */
	public void toDieRTP() {
		if (rtpSender != null) rtpSender.toDie();
		if (rtpReceiver != null) rtpReceiver.toDie();
	}


	/**
	 * Protected factories let a subclass supply its own RTPsender and RTPreceiver to open().
	 */
	protected RTPsender newRTPsender() {
		return new RTPsender();
	}

	protected RTPreceiver newRTPreceiver() {
		return new RTPreceiver();
	}


}
