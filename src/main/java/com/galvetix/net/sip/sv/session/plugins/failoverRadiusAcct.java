/*
 * Re-sends the initial INVITE or REGISTER of a session to a list of alternative targets when the
 * current one fails, times out or redirects, and adds RADIUS accounting through its base class.
 * The targets come from the plugin arguments after the first and, for INVITE, from Contact headers
 * of 3xx and 485 responses. procINVITE, procREGISTER and messageHandler watch responses and a
 * single failover timer; doFailoverPre picks the next target and doFailoverPost rebuilds the
 * session and queues a copy of the initial packet again. The index cntTry, the bInFailover guard
 * taken under synchronized(this) and tblInvite are shared by these paths, and the hooks only act
 * when SvInfo.edition is 5.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderURI;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.sv.session.SessionTimerTask;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.str.StrUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class failoverRadiusAcct extends com.galvetix.net.radius.RadiusAcct
{
	/**
	 * Written to the session log by init so the running plugin build can be identified.
	 */
	static final String VERSION_PLUGIN = "7.4R";
	//-----
	static final int MAX_TARGETS = 128;

	/**
	 * cntTry is the index in arrUriTarget of the target being tried, with -1 while the original
	 * destination is still in use; maxTry is the list length, so "maxTry > cntTry + 1" means
	 * another target remains.
	 */
	int cntTry = -1, maxTry = 0;
	/**
	 * At most one timer is pending; when it fires it posts MSG_SP_TIMER_UP back to this plugin,
	 * which messageHandler turns into a failover.
	 */
	SessionTimerTask timerFailover = null;
	/**
	 * Milliseconds to wait for a first response (10 s) and, after a provisional one, for a final
	 * response (20 s) before moving to the next target.
	 */
	long lenTimerInviting = 10000L, lenTimerProvisional = 20000L;
	boolean flagSupportRedirection = true;
	boolean flagAddTerminateGwName = false;
	/**
	 * Set by procCANCEL so that a later 487 from the current target is forwarded to the caller
	 * instead of starting a failover.
	 */
	boolean bCancelReceived = false;
	/**
	 * Guards against a second failover starting while one runs; read and written only inside
	 * synchronized(this).
	 */
	boolean bInFailover = false;
	/**
	 * Whether the current target has answered at all and whether with a final code; on timeout
	 * these decide if a CANCEL is needed and which cause is logged.
	 */
	boolean bRecvRes = false, bRecvFinalRes = false;
	/**
	 * When set, only response codes whose decimal text contains a match (find, not matches)
	 * trigger failover; for example "^5" lets 503 fail over but makes 404 close the session.
	 */
	Pattern patResponse = null;
	/**
	 * Request URI of the chosen target, with any "/transport" suffix removed and possibly replaced
	 * by a registrar record.
	 */
	String uriFailover = null;
	String[] arrUriTarget = null;
	//-----
	AddrPort apContactCurrent = null;
	/**
	 * Mapped address from a registrar record when the target is a local user; cleared at each
	 * doFailoverPre so a stale value never carries over.
	 */
	AddrPort apRegisterRemote = null;
	/**
	 * Contact URI saved on a 2xx when no failover is left, and written back into the side state
	 * when stray responses from earlier targets arrive.
	 */
	String szUriContactCurrent = null;
	/**
	 * Set after a timeout failover so isToClose keeps the session alive as a zombie long enough to
	 * absorb late responses.
	 */
	boolean bReserveZombie = false;
	boolean flagSetCaleeAsRadiusUserName = false;
	/**
	 * Stays true once any target carried a "proxy" parameter; from then on every doFailoverPostSub
	 * creates or tears down the RTP relay tables according to flagJeraRTP.
	 */
	boolean flagJeraDefiendProxyParam = false;
	/**
	 * True when the source side already had an RTP table at the first INVITE; each new target
	 * starts from this value before its "proxy" parameter is applied.
	 */
	boolean flagJeraRTPDefault = false;
	boolean flagJeraRTP = false;
	/**
	 * Per-target values of the "dst_number" and "src_number" URI parameters; uriJeraReplacedFrom
	 * is the From URI built from src_number and is also written into identity headers.
	 */
	String uriJeraDestination = null;
	String uriJeraSource = null;
	String uriJeraReplacedFrom = null;
	/**
	 * Original From settings, saved once before the first src_number rewrite so they can be
	 * restored when a later target has none.
	 */
	String dstFromOriginal = null;
	SIPheaderURI huDstFromOriginal = null;
	byte modeRepFromOriginal = 0;
	String transportPreferred = null;
	/**
	 * Maps the "addr:port" string of each destination to the first initial INVITE sent there, so
	 * responses from earlier targets can be recognised and answered.
	 */
	HashMap tblInvite = null;
	//-----
	class RecordInvite {
		SIPpacket packet = null;
		String callid = null;
		RecordInvite(SIPpacket pInvite, String szCallID) {
			packet = pInvite;
			callid = szCallID;
		}
	}

	public failoverRadiusAcct()
	{
		super();
	}

	public void init()
	throws Exception
	{
		super.init();
		// Only edition 5 enables failover; other editions get the base accounting only.
		if (SvInfo.edition != 5) {
			return;
		}
		if (ss.bLoggingStatus) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": failover: ");
			sbLog.append(VERSION_PLUGIN);
			log.filewriteln(sbLog.toString());
		}
		//-----
		if (arg != null) {
			// arg[0] is not a target; arg[1..] are copied in order, so three arguments give maxTry
			// 2.
			maxTry = arg.length - 1;
			if (maxTry > 0) {
				arrUriTarget = new String[maxTry];
				System.arraycopy(arg, 1, arrUriTarget, 0, maxTry);
			}
		}
		// Values accept either "ms" or plain seconds; see getTimerValue.
		lenTimerInviting = getTimerValue("failover.timer.inviting", lenTimerInviting);
		lenTimerProvisional = getTimerValue("failover.timer.provisional", lenTimerProvisional);
		flagSupportRedirection = env.getFlag("failover.redirection", flagSupportRedirection);
		flagAddTerminateGwName = env.getFlag("failover.add.terminate_gw_name", flagAddTerminateGwName);
		String sr = env.getStr("failover.pattern.response");
		if (sr != null && sr.length() > 0) {
			patResponse = Pattern.compile(sr);
		}
		// Unless already enabled, a unique Call-ID per target is turned on by default.
		if (!ss.flagReplaceUniqCallID) {
			ss.flagReplaceUniqCallID = env.getFlag("failover.uniq-callid", true);
		}
		flagSetCaleeAsRadiusUserName = env.getFlag("failover.radius.username.callee", flagSetCaleeAsRadiusUserName);
		//-----
		if (timeOut[PHASE_INVITING] <= lenTimerInviting) {
			timeOut[PHASE_INVITING] = lenTimerInviting * 2L;
		}
		if (timeOut[PHASE_PROVISIONAL] <= lenTimerProvisional) {
			timeOut[PHASE_PROVISIONAL] = lenTimerProvisional * 2L;
		}
		if (timeOut[PHASE_RINGING] <= lenTimerProvisional) {
			timeOut[PHASE_RINGING] = lenTimerProvisional * 2L;
		}
		tblInvite = new HashMap();
	}

	/**
	 * Reads a duration in milliseconds: "500ms" gives 500, "15" gives 15000 and a missing key
	 * gives plDefault; text that is not a number makes Long.parseLong throw out of init.
	 */
	long getTimerValue(String key, long plDefault)
	{
		long plValue;
		String sr = env.getStrTrim(key);
		if (sr != null) {
			if (sr.endsWith("ms")) {
				plValue = Long.parseLong(sr.substring(0, sr.indexOf("ms")).trim());
			} else {
				plValue = Long.parseLong(sr) * 1000L;
			}
		} else {
			plValue = plDefault;
		}
		return plValue;
	}

	public void exit()
	{
		// The pending timer is cancelled first so it cannot post MSG_SP_TIMER_UP after the session
		// ends.
		if (timerFailover != null) {
			timerFailover.cancel();
			timerFailover = null;
		}
		super.exit();
	}

	public void procREGISTER(ClientStat cs, SIPpacket sp, boolean bRequest)
	{
		if (SvInfo.edition != 5) {
			return;
		}
		if (timerFailover != null) {
			// A response from the destination side stops the timer if it is the first one or a
			// final one; later provisional responses leave the running provisional timer alone.
			if (!bRequest && !cs.bSrc && (!bRecvRes || sp.responsecode >= 200)) {
				timerFailover.cancel();
				timerFailover = null;
			}
		}
		// Only the transaction of the initial request is watched; other requests in the session
		// pass through.
		if (ss.packetInitial.seqnum == sp.seqnum) {
			if (bRequest) {
				// Arms the inviting timer when the source side sends the initial REGISTER and no
				// timer runs yet.
				if (cs.bSrc && timerFailover == null && ss.ssph.phase == PHASE_INIT) {
					// for INVITING retransmiting
					timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
					listener.timer.schedule(timerFailover, lenTimerInviting);
					bRecvRes = false;
					bRecvFinalRes = false;
				}
			} else {
				if (!cs.bSrc) {
					// A 2xx ends the failover with result 0.
					if (sp.responsecode >= 200 && sp.responsecode < 300) {
						changePhase(PHASE_CLOSING);
						ss.ssph.result = 0;
					} else if (maxTry > cntTry + 1) {
						bRecvRes = true;
						if (sp.responsecode >= 200) {
							bRecvFinalRes = true;
						}
						if (sp.responsecode < 200) {
							if (timerFailover == null) {
								// for PROVISIONAL/FINAL retransmiting
								timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
								listener.timer.schedule(timerFailover, lenTimerProvisional);
							}
						}
						// A 3xx-6xx that matches patResponse (or any, if no pattern) fails over;
						// the response is dropped and its CSeq removed from the caller's wait
						// table so it is never relayed.
						if (sp.responsecode >= 300) {
							boolean bf = true;
							if (patResponse != null) {
								Matcher matcher = patResponse.matcher(String.valueOf(sp.responsecode));
								bf = matcher.find();
							}
							if (bf) {
								synchronized (this) {
									if (!bInFailover) {
										bInFailover = true;
										if (doFailoverPre(sp)) {
											sp.bBeIgnored = true;
											ss.csSrc.tblWaitResponse.remove(sp.header.get("CSeq", "cseq"));
											doFailoverPost();
										}
										bInFailover = false;
									}
								}
							} else {
								// A failure code excluded by patResponse closes the session with
								// result 3 instead.
								changePhase(PHASE_CLOSING);
								ss.ssph.result = 3;
							}
						}
					} else {
						// No target left, so the final response is returned and the session
						// closes.
						if (sp.responsecode >= 200) {
							//--- return response ---
							changePhase(PHASE_CLOSING);
							ss.ssph.result = 3;
						}
					}
				}
			}
		}
	}

	public void procINVITE(ClientStat cs, SIPpacket sp, boolean bRequest)
	{
		if (SvInfo.edition != 5) {
			super.procINVITE(cs, sp, bRequest);
			return;
		}
		// The transport to the first destination could not be connected, so the failover happens
		// at once before any target was tried, and the request is not handed to the base class.
		if (bRequest && cs.bSrc && cntTry < 0 && ss.bTransportConnectionFailed) {
			// for failover upon initial failure
			synchronized (this) {
				if (!bInFailover) {
					bInFailover = true;
					doFailoverPre(null);
					// The CSeq is removed from both wait tables so neither side waits for a reply
					// to the abandoned INVITE.
					String cseq = sp.header.get("CSeq", "cseq");
					ss.csSrc.tblWaitResponse.remove(cseq);
					ss.csDst.svside.tblWaitResponse.remove(cseq);
					doFailoverPost();
					bInFailover = false;
				}
			}
			return;
		}
		if (!bRequest && !cs.bSrc) {
			// for response for former INVITE
			if (!sp.apRemote.equals(ss.csSrc.apLastSentInvite)) {
				String saprec = sp.apRemote.getAddrPortStr();
				RecordInvite recInvite = (RecordInvite)tblInvite.get(saprec);
				if (recInvite != null) {
					// Such a response is never relayed; the side's contact is set back to the
					// current target's values before answering it.
					sp.bBeIgnored = true;
					if (apContactCurrent != null) {
						cs.apContact = apContactCurrent;
					}
					if (szUriContactCurrent != null) {
						cs.uriContact = szUriContactCurrent;
					}
					try {
						// A 1xx means that INVITE is still pending, so it is cancelled; a final
						// response is acknowledged instead.
						if (sp.responsecode < 200) {
							sendCANCEL(recInvite, sp);
						} else {
							bReserveZombie = false;
							cs.responseWaitACK = 0;
							String tag = SIPprotocol.getParam(sp.header.get("To", "to"), "tag");
							// A 2xx means the earlier target accepted the call after failover, so
							// it is acknowledged and immediately torn down with BYE to its Contact
							// URI.
							if (sp.responsecode < 300) {
								if (ss.bLoggingStatus) {
									StringBuilder sbLog = new StringBuilder();
									sbLog.append(ss.prefixLog);
									sbLog.append(": close the dialog which UAS accepted");
									log.filewriteln(sbLog.toString());
								}
								String uriRoute = sp.header.get("Contact", "contact");
								if (uriRoute != null) {
									uriRoute = SIPprotocol.getUri(uriRoute);
									sendACK(recInvite, sp, uriRoute, tag);
									sendBYE(recInvite, sp, uriRoute, tag);
								} else if (ss.bLoggingStatus) {
									StringBuilder sbLog = new StringBuilder();
									sbLog.append(ss.prefixLog);
									sbLog.append(": failover: N1");
									log.filewriteln(sbLog.toString());
								}
							} else {
								// For 3xx-6xx the ACK reuses the request URI of the earlier
								// INVITE.
								sendACK(recInvite, sp, recInvite.packet.aor, tag);
							}
						}
					} catch (Exception e) {
						if (ss.bLoggingStatus) {
							StringBuilder sbLog = new StringBuilder();
							sbLog.append(ss.prefixLog);
							sbLog.append(": failover(");
							sbLog.append(cntTry + 1);
							sbLog.append("): ");
							sbLog.append(e.toString());
							log.filewriteln(sbLog.toString());
						}
					}
					return;
				}
			}
		}
		if (timerFailover != null) {
			if (!bRequest && !cs.bSrc && (!bRecvRes || sp.responsecode >= 200)) {
				timerFailover.cancel();
				timerFailover = null;
			}
		}
		// The base class handles the packet first; the failover logic below reads the phase and
		// dialog state it leaves.
		super.procINVITE(cs, sp, bRequest);
		if (ss.packetInitial.seqnum == sp.seqnum) {
			if (bRequest) {
				if (cs.bSrc) {
					// Arms the inviting timer once the base class has moved the session to
					// INVITING.
					if (timerFailover == null && ss.ssph.phase == PHASE_INVITING) {
						// for INVITING retransmiting
						timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
						listener.timer.schedule(timerFailover, lenTimerInviting);
						bRecvRes = false;
						bRecvFinalRes = false;
						//-----
						if (cntTry < 0) {
							transportPreferred = ss.rulematch.transport;
							if (ss.csSrc.tblRtpex != null) {
								flagJeraRTPDefault = true;
							}
						}
					}
				}
				// Records the first INVITE sent to each destination address; retries to the same
				// address keep the older record.
				String saprec = ss.csDst.apContact.getAddrPortStr();
				if (!tblInvite.containsKey(saprec)) {
					tblInvite.put(saprec, new RecordInvite(sp, ss.csDst.callid));
				}
				//-----
				if (uriJeraReplacedFrom != null) {
					String szVal;
					szVal = sp.header.get("Remote-Party-ID", "remote-party-id");
					if (szVal != null) {
						szVal = SIPprotocol.replaceUriLine(szVal, null, uriJeraReplacedFrom);
						sp.header.replace("Remote-Party-ID", "remote-party-id", szVal);
					}
					szVal = sp.header.get("P-Asserted-Identity", "p-asserted-identity");
					if (szVal != null) {
						szVal = SIPprotocol.replaceUriLine(szVal, null, uriJeraReplacedFrom);
						sp.header.replace("P-Asserted-Identity", "p-asserted-identity", szVal);
					}
				}
			} else {
				if (!cs.bSrc) {
					//--- RTR:B response or logging ---
					String tag = SIPprotocol.getParam(sp.header.get("To", "to"), "tag");
					// The response belongs to the current attempt when its To tag equals the tag
					// stored on the destination side, or on the source side's server leg when
					// Call-IDs are replaced; two null tags also count as equal.
					if ((!ss.flagReplaceUniqCallID && (
							(ss.csDst.tag != null && ss.csDst.tag.equals(tag)) ||
							(ss.csDst.tag == null && tag == null)
						)) || (ss.flagReplaceUniqCallID && (
							(ss.csSrc.svside.tag != null && ss.csSrc.svside.tag.equals(tag)) ||
							(ss.csSrc.svside.tag == null && tag == null)
						))) {
						// After the caller cancelled, a 487 is passed through instead of
						// triggering failover.
						if (sp.responsecode == 487 && bCancelReceived) {
							//--- CANCEL is received RTR:B final response ---
							if (timerFailover != null) {
								timerFailover.cancel();
								timerFailover = null;
							}
							if (ss.bLoggingStatus) {
								StringBuilder sbLog = new StringBuilder();
								sbLog.append(ss.prefixLog);
								sbLog.append(": failover(");
								sbLog.append(cntTry + 1);
								sbLog.append("): forward 487 because CANCEL is received");
								sbLog.append("\n");
								log.filewriteln(sbLog.toString());
							}
						} else if (maxTry > cntTry + 1 || (flagSupportRedirection &&
								((sp.responsecode >= 300 && sp.responsecode <= 399) || sp.responsecode == 485) &&
								sp.header.get("Contact", "contact") != null)) {
							bRecvRes = true;
							if (sp.responsecode >= 200) {	// final
								bRecvFinalRes = true;
							}
							if (sp.responsecode < 200) {	// 1xx
								if (timerFailover == null) {
									// for PROVISIONAL/FINAL retransmiting
									timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
									listener.timer.schedule(timerFailover, lenTimerProvisional);
								}
							}
							if (sp.responsecode >= 300) {	// redirection or error
								boolean bf = true;
								if (patResponse != null) {
									Matcher matcher = patResponse.matcher(String.valueOf(sp.responsecode));
									bf = matcher.find();
								}
								if (bf) {
									synchronized (this) {
										if (!bInFailover) {
											bInFailover = true;
											if (doFailoverPre(sp)) {
												// The ACK for the failure must carry the Call-ID the
												// response came with, so the side's Call-ID is
												// swapped for the send and restored afterwards.
												String callidOrig = cs.callid;
												cs.callid = sp.callid;
												//-----
												sendACK(cs, sp);
												//-----
												cs.callid = callidOrig;
												sp.bBeIgnored = true;
												String cseq = sp.header.get("CSeq", "cseq");
												ss.csSrc.tblWaitResponse.remove(cseq);
												ss.csDst.svside.tblWaitResponse.remove(cseq);
												doFailoverPost();
											}
											bInFailover = false;
										}
									}
								}
							}
						} else {
							if (sp.responsecode >= 200 && sp.responsecode < 300) {
								szUriContactCurrent = cs.uriContact;
							}
						}
					} else {
						// A failure whose tag does not match the current attempt is dropped rather
						// than relayed.
						if (sp.responsecode >= 300) {
							synchronized (this) {
								sp.bBeIgnored = true;
							}
						}
					}
				}
			}
		}
	}

	public void procCANCEL(ClientStat cs, SIPpacket sp, boolean bRequest)
	{
		if (SvInfo.edition != 5) {
			return;
		}
		if (bRequest) {
			bCancelReceived = true;
			// The timer is only stopped when the session has not received any response yet.
			if (!ss.bRecvRes && timerFailover != null) {
				timerFailover.cancel();
				timerFailover = null;
			}
			if (ss.bLoggingStatus) {
				StringBuilder sbLog = new StringBuilder();
				sbLog.append(ss.prefixLog);
				sbLog.append(": failover(");
				sbLog.append(cntTry + 1);
				sbLog.append("): CANCEL is received");
				sbLog.append("\n");
				log.filewriteln(sbLog.toString());
			}
		}
	}

	public void messageHandler(Object from, long msg, Object param)
	{
		if (SvInfo.edition != 5) {
			return;
		}
		if (sipex.isRunning()) {
			if (from == this) {
				if (msg == MSG_SP_TIMER_UP) {
					if (timerFailover != null) {
						timerFailover.cancel();
						timerFailover = null;
						if (maxTry > cntTry + 1) {
							if (ss.packetInitial.hashrequest == SIPheader.REQ_INVITE) {
								// Only provisional responses were received, so the pending INVITE
								// is cancelled before moving on; a fixed destination address, when
								// set, is used as the address the CANCEL goes to.
								if (bRecvRes && !bRecvFinalRes) {
									// The time-out causes cancelling of INVITE transaction and retransmission.
									// for the case of resending PROVISIONAL response
									if (ss.csDst.flagFixedAddrPort && ss.csDst.apFixedAddrPort != null) {
										ss.csSrc.apLastSentInvite = ss.csDst.apFixedAddrPort;
									}
									sendCANCEL(ss.csDst);
								}
							}
							// Pending retransmissions of the old attempt are dropped so they do
							// not reach the old target after failover.
							sipex.clearAllResendStat(ss);
							synchronized (this) {
								if (!bInFailover) {
									bInFailover = true;
									if (doFailoverPre(null)) {
										doFailoverPost();
									}
									bInFailover = false;
								}
							}
							bReserveZombie = true;
						} else {
							// With no target left, a REGISTER timeout closes the session with
							// result 3; an INVITE is left to the phase timeouts.
							if (ss.packetInitial.hashrequest == SIPheader.REQ_REGISTER) {
								changePhase(PHASE_CLOSING);
								ss.ssph.result = 3;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Advances cntTry to the next usable target and loads its settings, returning false when none
	 * is left; callers must call doFailoverPost only after true, except for the immediate failover
	 * on transport failure.
	 */
	boolean doFailoverPre(SIPpacket sp)
	{
		cntTry++;
		apRegisterRemote = null;
		//--- redirection ---
		if (ss.packetInitial.hashrequest == SIPheader.REQ_INVITE && sp != null) {
			if (flagSupportRedirection && ((sp.responsecode >= 300 && sp.responsecode <= 399) || sp.responsecode == 485)) {
				String[] arrUri = sp.header.getArray("Contact", "contact");
				// Contacts of a redirection are spliced in right after the failed entry. Example:
				// targets [A,B,C], A answers 302 with [X,Y]; cntTry is 1, the list becomes
				// [A,X,Y,B,C], maxTry 5, and X is tried next. With no target list yet, the
				// Contacts alone become the list.
				if (arrUriTarget == null) {
					// 300 Multiple Chaices
					arrUriTarget = arrUri;
					maxTry = arrUri.length;
				} else {
					// 300 ... n
					int max = arrUri.length + arrUriTarget.length;
					if (max < MAX_TARGETS) {
						String[] arrTmp = new String[max];
						if (cntTry > 0) {
							System.arraycopy(arrUriTarget, 0, arrTmp, 0, cntTry);
						}
						System.arraycopy(arrUri, 0, arrTmp, cntTry, arrUri.length);
						System.arraycopy(arrUriTarget, cntTry, arrTmp, cntTry + arrUri.length, arrUriTarget.length - cntTry);
						maxTry = max;
						arrUriTarget = arrTmp;
					}
				}
			}
		}
		// Skips empty entries but stops at the last index, so the loop below still checks it.
		while (cntTry < maxTry - 1 && (arrUriTarget[cntTry] == null || arrUriTarget[cntTry].length() == 0)) {
			cntTry++;
		}
		// levelLoop is where the search starts; checkLoop compares a candidate only against
		// entries before this index and against the original request URI.
		int levelLoop = cntTry;
		boolean bPass = false;
		while (cntTry < maxTry && !bPass) {
			bPass = true;
			if (arrUriTarget[cntTry] == null || arrUriTarget[cntTry].length() == 0 || !checkLoop(cntTry, levelLoop)) {
				bPass = false;
			}
			if (!bPass) {
				cntTry++;
			}
		}
		// Every remaining entry was empty or a loop, so there is nothing to try.
		if (cntTry == maxTry) {
			return false;
		}
		//-----
		String szURI = arrUriTarget[cntTry];
		uriFailover = SIPprotocol.getUri(szURI);
		if (flagSetCaleeAsRadiusUserName) {
			env.setStr("radius.acct.username", SIPprotocol.getUserPart(uriFailover));
		}
		flagJeraRTP = flagJeraRTPDefault;
		transportPreferred = ss.rulematch.transport;
		int transportDelim = uriFailover.indexOf('/');
		if (transportDelim > 0) {
			transportPreferred = uriFailover.substring(transportDelim + 1).toUpperCase();
			uriFailover = uriFailover.substring(0, transportDelim);
		}
		// A URI ending in '@' names a user on this host: "sip:1000@" becomes "sip:1000@localhost".
		if (uriFailover.charAt(uriFailover.length() - 1) == '@') {
			uriFailover = uriFailover + "localhost";
		}
		try {
			AddrPort apTmp = SIPaddrPort.toAddrPort(uriFailover);
			// A target on this host is resolved through the registrar to the registered URL, its
			// mapped address and transport; any exception here leaves the target as written.
			if (listener.util.isLocalHost(apTmp, listener)) {
				RegisteredRecord rr = Registrar.lookup(uriFailover);
				if (rr != null) {
					uriFailover = rr.urlOriginal;
					apRegisterRemote = rr.apMapped;
					if (rr.transport != null) {
						transportPreferred = rr.transport.toUpperCase();
					}
				}
			}
		} catch (Exception e) {
		}
		//-----
		String sr = SIPprotocol.getParam(szURI, "proxy");
		if (sr != null) {
			flagJeraDefiendProxyParam = true;
			if (ss.bLoggingStatus) {
				StringBuilder sbLog = new StringBuilder();
				sbLog.append(ss.prefixLog);
				sbLog.append(": failover(");
				sbLog.append(cntTry + 1);
				sbLog.append("): jera.proxy=");
				sbLog.append(sr);
				log.filewriteln(sbLog.toString());
			}
			try {
				int tmp = Integer.parseInt(sr);
				if (tmp == 0) {
					flagJeraRTP = false;
				} else if (tmp == 1) {
					flagJeraRTP = true;
				} else if (tmp == 4) {
					transportPreferred = "UDP";
				} else if (tmp == 5) {
					transportPreferred = "TCP";
				}
			} catch (Exception e) {
			}
		}
		// The transport settings are applied in this order, each later one overriding: rule, "/"
		// suffix, registrar, "proxy", "transport" on the list entry, then "transport" on the final
		// URI.
		sr = SIPprotocol.getParam(szURI, "transport");
		if (sr != null) {
			transportPreferred = sr.toUpperCase();
		}
		sr = SIPprotocol.getParam(uriFailover, "transport");
		if (sr != null) {
			transportPreferred = sr.toUpperCase();
		}
		//-----
		uriJeraDestination = null;
		sr = SIPprotocol.getParam(szURI, "dst_number");
		if (sr != null) {
			uriJeraDestination = sr;
		}
		uriJeraSource = null;
		sr = SIPprotocol.getParam(szURI, "src_number");
		if (sr != null) {
			uriJeraSource = sr;
		}
		//-----
		if (flagAddTerminateGwName) {
			env.setStr("radius.acct.vsa", "true");
			env.setStr("radius.acct.vsa.9.33", "terminate_gw_name=" + SIPprotocol.getUserPart(uriFailover));
		}
		//-----
		if (ss.bLoggingStatus) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": failover(");
			sbLog.append(cntTry + 1);
			sbLog.append("): ");
			if (sp == null) {
				sbLog.append(bRecvRes ? "provisional" : "inviting");
				sbLog.append("-timeout");
			} else {
				sbLog.append("rescode=");
				sbLog.append(sp.responsecode);
			}
			sbLog.append(": OLD=");
			sbLog.append(ss.dstTo);
			sbLog.append(" to NEW=");
			sbLog.append(uriFailover);
			sbLog.append("\n");
			log.filewriteln(sbLog.toString());
		}
		//-----
		return true;
	}

	/**
	 * Runs the rebuild; on failure it tries the following target, recursing at most once per
	 * remaining entry because cntTry only grows, and when none is left answers the caller with 603
	 * and turns the session into a zombie.
	 */
	void doFailoverPost()
	{
		try {
			doFailoverPostSub();
		} catch (Exception e) {
			if (ss.bLoggingStatus) {
				StringBuilder sbLog = new StringBuilder();
				sbLog.append(ss.prefixLog);
				sbLog.append(": failover(");
				sbLog.append(cntTry + 1);
				sbLog.append("): ");
				sbLog.append(e.toString());
				log.filewriteln(sbLog.toString());
			}
			if (maxTry > cntTry + 1 && doFailoverPre(null)) {
				doFailoverPost();
			} else {
				try {
					sipex.sendFinalResponse(603, "No more FailOver", ss, ss.csSrc, ss.packetInitial, true);
					sipex.becomeZombie(ss);
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Rewrites the session so the initial request goes out again to uriFailover: resets dialog and
	 * transaction state, applies number rewrites, picks transport and interface, sets the Call-ID
	 * and queues a copy of the initial packet.
	 */
	void doFailoverPostSub()
	throws Exception
	{
		String szAOROrg = ss.dstTo;
		String szURIContact = uriFailover;
		// A registrar's mapped address wins over the address parsed from the URI.
		if (apRegisterRemote != null) {
			apContactCurrent = apRegisterRemote;
		} else {
			apContactCurrent = SIPaddrPort.toAddrPort(szURIContact);
		}
		bRecvRes = false;
		bRecvFinalRes = false;
		//-----
		if (!ss.flagReplaceUniqCallID && ss.csDst.apContact.equals(apContactCurrent)) {
			ss.flagReplaceUniqCallID = true;
		}
		//-----
		if (flagJeraDefiendProxyParam) {
			if (flagJeraRTP) {
				try {
					if (ss.csSrc.tblRtpex == null) {
						ss.csSrc.tblRtpex = new RTPexTable();
					}
					if (ss.csDst.tblRtpex == null) {
						ss.csDst.tblRtpex = new RTPexTable();
					}
				} catch (Exception e) {
					if (ss.bLoggingStatus) {
						StringBuilder sbLog = new StringBuilder();
						sbLog.append(ss.prefixLog);
						sbLog.append(": failover(");
						sbLog.append(cntTry + 1);
						sbLog.append("): ");
						sbLog.append(e.toString());
						log.filewriteln(sbLog.toString());
					}
				}
			} else {
				try {
					if (ss.csSrc.tblRtpex != null) {
						ss.csSrc.tblRtpex.doClose();
						ss.csSrc.tblRtpex.clear();
						ss.csSrc.tblRtpex = null;
					}
				} catch (Exception e) {
					if (ss.bLoggingStatus) {
						StringBuilder sbLog = new StringBuilder();
						sbLog.append(ss.prefixLog);
						sbLog.append(": failover(");
						sbLog.append(cntTry + 1);
						sbLog.append("): ");
						sbLog.append(e.toString());
						log.filewriteln(sbLog.toString());
					}
				}
				try {
					if (ss.csDst.tblRtpex != null) {
						ss.csDst.tblRtpex.doClose();
						ss.csDst.tblRtpex.clear();
						ss.csDst.tblRtpex = null;
					}
				} catch (Exception e) {
					if (ss.bLoggingStatus) {
						StringBuilder sbLog = new StringBuilder();
						sbLog.append(ss.prefixLog);
						sbLog.append(": failover(");
						sbLog.append(cntTry + 1);
						sbLog.append("): ");
						sbLog.append(e.toString());
						log.filewriteln(sbLog.toString());
					}
				}
			}
		}
		//-----
		ss.bKeyStatSetInit = false;
		ss.bKeyStatSetSpiralB2B = false;
		ss.bRecvACK = false;
		//-----
		ss.bInitialPacket = true;
		ss.totalHopSpiral = 0;
		ss.bRecvRes = false;
		ss.bRecvFinalRes = false;
		ss.bSentResSv = false;
		ss.bSentFinalResSv = false;
		ss.bWaitRetry = false;
		ss.bReserveTerminateClose = false;
		ss.cntFailover = 0;
		ss.cntFailoverSrv = 0;
		ss.bCancelReserved = false;
		//-----
		ss.ssph.result = 6;
		// On the last target the provisional and ringing timeouts go back to the configured
		// values, since no provisional failover timer will be armed for it.
		if (cntTry == maxTry - 1) {
			ss.ssph.timeOut[PHASE_PROVISIONAL] = ss.env.getLong("net.sip.timeout.provisional", TIMEOUT_PROVISIONAL);
			ss.ssph.timeOut[PHASE_RINGING] = ss.env.getLong("net.sip.timeout.ringing", TIMEOUT_RINGING);
		}
		ss.csSrc.seq = 0L;
		ss.csDst.seq = 0L;
		ss.csDst.seqInvite = 0L;
		ss.csDst.hopSpiral = -1;
		ss.csDst.apFixedAddrPort = null;
		ss.csDst.uriContact = null;
		ss.csDst.uriReplacedContact = null;
		ss.csDst.uriReplacedContactOrg = null;
		ss.csDst.tag = null;
		if (uriJeraDestination != null) {
			if (uriJeraDestination.indexOf('@') > 0) {
				szURIContact = uriJeraDestination;
			} else {
				int posAT = szURIContact.indexOf('@');
				if (posAT > 0) {
					int poslt = szURIContact.indexOf(':');
					if (poslt > 0 && poslt < posAT) {
						StringBuilder sb = new StringBuilder();
						sb.append(szURIContact.substring(0, poslt + 1));
						sb.append(uriJeraDestination);
						sb.append(szURIContact.substring(posAT));
						szURIContact = sb.toString();
					}
				}
			}
		}
		// src_number sets a new From: as given when it contains '@', otherwise as "sip:<number>@"
		// plus the destination interface string.
		if (uriJeraSource != null) {
			if (dstFromOriginal == null) {
				dstFromOriginal = ss.dstFrom;
				huDstFromOriginal = ss.rulematch.huDstFrom;
				modeRepFromOriginal = ss.rulematch.modeRepFrom;
			}
			if (uriJeraSource.indexOf('@') > 0) {
				ss.dstFrom = uriJeraSource;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("sip:");
				sb.append(uriJeraSource);
				sb.append('@');
				sb.append(ss.csDst.strIFap);
				ss.dstFrom = sb.toString();
			}
			uriJeraReplacedFrom = SIPprotocol.getUri(ss.dstFrom);
			ss.rulematch.huDstFrom = new SIPheaderURI(uriJeraReplacedFrom, true);
			ss.rulematch.modeRepFrom = 1;
		} else {
			// A target without src_number after one with it restores the saved From settings.
			if (uriJeraReplacedFrom != null) {
				uriJeraReplacedFrom = null;
				ss.dstFrom = dstFromOriginal;
				ss.rulematch.huDstFrom = huDstFromOriginal;
				ss.rulematch.modeRepFrom = modeRepFromOriginal;
			}
		}
		ss.rulematch.huDstTo = new SIPheaderURI(szURIContact, true);
		ss.rulematch.dstContact = szURIContact;
		ss.dstTo = szURIContact;
		ss.rulematch.apCallDst = apContactCurrent;
		ss.csSrc.apLastSent = apContactCurrent;
		ss.csSrc.apLastSentInvite = apContactCurrent;
		ss.csSrc.keycode = ss.packetInitial.keystat.getKeyCode();
		ss.csSrc.keycodeBase = ss.csSrc.keycode;
		ss.csDst.apContact = apContactCurrent;
		ss.csDst.transport = transportPreferred;
		// Non-UDP transports need a connection, whose local end becomes the interface; UDP only
		// picks the local interface that reaches the contact.
		if (!ss.csDst.transport.equals("UDP")) {
			ss.csDst.trancon  = SIPtransportListener.obtainConnection(ss.csDst.transport, ss.csDst.apContact, env);
			ss.csDst.apIF = ss.csDst.trancon.getLocalAddrPort();
		} else {
			ss.csDst.trancon  = null;
			ss.csDst.apIF = listener.util.getLocalInterface(ss.csDst.apContact.getInetAddr(), sipex);
		}
		ss.csDst.bGlobalIF = ss.csDst.apIF.isGlobalAddress();
		ss.csDst.strIFap = ss.csDst.apIF.toString();
		ss.csDst.strIFapInvite = ss.csDst.strIFap;
		ss.csDst.strIFadr = ss.csDst.apIF.szAddr;
		ss.csDst.portInit = ss.csDst.apIF.port;
		ss.csDst.strIFapListener = ss.composeListenerInterface(ss.csDst);
		// Interface relations between the two sides are recomputed because the new target may be
		// reached through another interface or address family.
		ss.bIfaceLocalGlobal = !ss.csSrc.bGlobalIF && ss.csDst.bGlobalIF;
		ss.bIfaceBridgeLocal = !ss.csSrc.bGlobalIF && !ss.csDst.bGlobalIF && !ss.csSrc.apIF.equalsInetAddr(ss.csDst.apIF);
		ss.bIfaceBridgeAddrType = ss.csSrc.apIF.isIPv6() != ss.csDst.apIF.isIPv6();
		//-----
		if (sipex.listener.apMapped != null && sipex.listener.apMapped.equals(ss.csDst.apIF)) {
			ss.csDst.bMappedRouter = true;
		}
		//-----
		if (ss.flagReplaceUniqCallID) {
			ss.csDst.callid = SIPprotocol.composeAnotherCallID(ss.csDst.callid, ss.csDst.apContact, ss.csDst.apIF);
		} else {
			ss.csDst.callid = ss.csSrc.callid;
		}
		if (eventStat != null) {
			eventStat.urlCallee = SIPprotocol.getUri(ss.dstTo);
		}
		//-----
		sipex.changePhaseForce(ss, PHASE_INIT);
		long time = System.currentTimeMillis();
		ss.ssph.timePhase[PHASE_INVITING] = time;
		SIPpacket spTmp = ss.packetInitial.duplicate();
		spTmp.ssi = ss;
		spTmp.timeStamp = time;
		sipex.putToTop(spTmp);
	}

	/**
	 * Drops the pattern and target list before the base class clears its own state.
	 */
	public void clear()
	{
		patResponse = null;
		arrUriTarget = null;
		super.clear();
	}

	/**
	 * Returns false when the candidate equals the original request URI or any entry before index
	 * level. Example: with [A,B,A] and level 2, the A at index 2 matches index 0 and is skipped.
	 */
	boolean checkLoop(int current, int level)
	{
		if (arrUriTarget[current].equals(ss.packetInitial.aor)) {
			if (ss.bLoggingStatus) {
				StringBuilder sbLog = new StringBuilder();
				sbLog.append(ss.prefixLog);
				sbLog.append(": failover(");
				sbLog.append(level + 1);
				sbLog.append("): loop-detected: ");
				sbLog.append(arrUriTarget[current]);
				sbLog.append("\n");
				log.filewriteln(sbLog.toString());
			}
			return false;
		}
		for (int i = 0; i < level; i++) {
			if (arrUriTarget[current].equals(arrUriTarget[i])) {
				if (ss.bLoggingStatus) {
					StringBuilder sbLog = new StringBuilder();
					sbLog.append(ss.prefixLog);
					sbLog.append(": failover(");
					sbLog.append(level + 1);
					sbLog.append("): loop-detected: ");
					sbLog.append(arrUriTarget[current]);
					sbLog.append("\n");
					log.filewriteln(sbLog.toString());
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a CANCEL matching the recorded INVITE: its request URI, From, To, Call-ID, CSeq
	 * number and top Via, then sends it to the responder's address; a send failure is logged, not
	 * thrown.
	 */
	private void sendCANCEL(RecordInvite recInvite, SIPpacket sp)
	throws Exception
	{
		SIPpacket spCancel = new SIPpacket(listener.tagListener);
		//-----
		spCancel.putRequestLine(new StringBuilder().append("CANCEL").append(recInvite.packet.request.substring(recInvite.packet.request.indexOf(' '))).toString());
		spCancel.header.add("From", "from", recInvite.packet.header.get("From", "from"));
		spCancel.header.add("To", "to", recInvite.packet.header.get("To", "to"));
		spCancel.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		spCancel.header.add("Call-ID", "call-id", recInvite.callid);
		spCancel.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		spCancel.putCSeq(recInvite.packet.seqnum, "CANCEL");
		spCancel.header.add(0, "Via", "via", recInvite.packet.header.get("Via", "via"));
		try {
			sipex.sendSipPacket(spCancel, sp.apRemote);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}
		if (ss.bLoggingStatus) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": failover: send CANCEL: to=");
			sbLog.append(sp.apRemote.toString());
			sbLog.append(spCancel.packetDump());
			log.filewriteln(sbLog.toString());
		}
	}

	/**
	 * ACKs a final response to an earlier INVITE: for 2xx it goes to the second reversed
	 * Record-Route address when there are two or more, else to the response's contact address,
	 * with a new branch; otherwise it goes to the response's source address and reuses the
	 * INVITE's Via. The To tag comes from the response.
	 */
	private void sendACK(RecordInvite recInvite, SIPpacket sp, String strRequsestURI, String localtag)
	throws Exception
	{
		SIPpacket spAck = new SIPpacket(listener.tagListener);
		AddrPort apAck = null;
		String szVal;
		//-----
		spAck.putRequestLine(new StringBuilder().append("ACK").append(' ').append(strRequsestURI).append(' ').append("SIP/2.0").toString());
		if (sp.responsecode < 300) {
			String[] lr = sp.header.getArrayReverse("Record-Route", "record-route");
			if (lr != null && lr.length > 1) {
				spAck.header.add("Route", "route", lr);
				spAck.header.discard("Route", "route");
				apAck = SIPpacket.analyzeRouteAddress(lr[1]);
			} else {
				apAck = sp.apContact;
			}
		} else {
			apAck = sp.apRemote;
		}
		//-----
		spAck.header.add("From", "from", recInvite.packet.header.get("From", "from"));
		spAck.putTo(SIPprotocol.getUri(recInvite.packet.header.get("To", "to")), localtag);
		spAck.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		spAck.header.add("Call-ID", "call-id", recInvite.callid);
		spAck.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		spAck.putCSeq(recInvite.packet.seqnum, "ACK");
		if (sp.responsecode < 300) {
			// for 2xx, the ACK gets a new branch; for not 2xx, the Via header of INVITE is reused (RFC3261 17.1.1.3)
			String szBranch = spAck.composeBranchIDListener(ss.csSrc.keycodeBase, ss.csSrc.hopSpiral + 1, 0);
			szVal = recInvite.packet.header.get("Via", "via");
			szVal = StrUtil.removeParam(szVal, "branch");
			szVal = new StringBuilder().append(szVal).append(';').append("branch").append('=').append(szBranch).toString();
			spAck.header.add(0, "Via", "via", szVal);
		} else {
			spAck.header.add(0, "Via", "via", recInvite.packet.header.get("Via", "via"));
		}
		//-----
		try {
			sipex.sendSipPacket(spAck, apAck);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}
		if (ss.bLoggingStatus) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": failover: send ACK: to=");
			sbLog.append(apAck.toString());
			sbLog.append(spAck.packetDump());
			log.filewriteln(sbLog.toString());
		}
	}

	/**
	 * Ends a dialog that an earlier target accepted: routed the same way as a 2xx ACK, with CSeq
	 * one past the INVITE's and a new branch in the copied Via.
	 */
	private void sendBYE(RecordInvite recInvite, SIPpacket sp, String strRequsestURI, String localtag)
	throws Exception
	{
		SIPpacket spBye = new SIPpacket(listener.tagListener);
		AddrPort apBye = null;
		String szVal;
		//-----
		spBye.putRequestLine(new StringBuilder().append("BYE").append(' ').append(strRequsestURI).append(' ').append("SIP/2.0").toString());
		String[] lr = sp.header.getArrayReverse("Record-Route", "record-route");
		if (lr != null && lr.length > 1) {
			spBye.header.add("Route", "route", lr);
			spBye.header.discard("Route", "route");
			apBye = SIPpacket.analyzeRouteAddress(lr[1]);
		} else {
			apBye = sp.apContact;
		}
		//-----
		spBye.header.add("From", "from", recInvite.packet.header.get("From", "from"));
		spBye.putTo(SIPprotocol.getUri(recInvite.packet.header.get("To", "to")), localtag);
		spBye.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		spBye.header.add("Call-ID", "call-id", recInvite.callid);
		spBye.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		long seqRequest = recInvite.packet.seqnum + 1L;
		spBye.putCSeq(seqRequest, "BYE");
		//-----
		String szBranch = spBye.composeBranchIDListener(ss.csSrc.keycodeBase, ss.csSrc.hopSpiral + 1, 0);
		szVal = recInvite.packet.header.get("Via", "via");
		szVal = StrUtil.removeParam(szVal, "branch");
		szVal = new StringBuilder().append(szVal).append(';').append("branch").append('=').append(szBranch).toString();
		spBye.header.add(0, "Via", "via", szVal);
		//-----
		try {
			sipex.sendSipPacket(spBye, apBye, false);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}
		if (ss.bLoggingStatus) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": failover: send BYE : to=");
			sbLog.append(apBye.toString());
			sbLog.append(spBye.packetDump());
			log.filewriteln(sbLog.toString());
		}
	}

	/**
	 * After a timeout failover, a close the base class asks for is deferred: the session stays a
	 * zombie until 64 × T1 after the first final response, so with T1 at 500 ms late messages are
	 * absorbed for up to 32 s.
	 */
	public boolean isToClose()
	{
		boolean bClose = super.isToClose();
		if (bReserveZombie && bClose) {
			long plReserve = timeRecvFirstFinal + 64L * ss.timerT1 - System.currentTimeMillis();
			if (plReserve > 0) {
				becomeZombie();
				// The remaining time is stored as the timeout of the last phase, which bounds the
				// zombie's life.
				ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = plReserve;
				if (ss.bLoggingStatus) {
					StringBuilder sbLog = new StringBuilder();
					sbLog.append(ss.prefixLog);
					sbLog.append(": failover: Zombie");
					log.filewriteln(sbLog.toString());
				}
				bClose = false;
			}
		}
		return bClose;
	}
}
