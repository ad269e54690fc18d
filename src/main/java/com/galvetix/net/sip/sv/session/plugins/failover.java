/*
 * Retries an initial INVITE or REGISTER against other target URIs when the current target times
 * out, cannot be reached, or answers with an error. init takes the targets from arg and the timers
 * and flags from env. procINVITE and procREGISTER arm a SessionTimerTask and inspect responses,
 * and timer expiry comes back through messageHandler. Each failover runs doFailoverPre, which
 * picks the next usable target and its parameters, then doFailoverPost, which resets the session
 * state and queues a copy of the initial packet for the new target. bInFailover, checked under
 * synchronized(this), keeps a second failover from starting while one is running, and tblInvite
 * lets late responses from abandoned targets be answered with CANCEL, ACK or BYE.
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
import java.util.regex.Pattern;

public class failover extends InviteSession {
	static final String VERSION_PLUGIN = "7.4";

	/**
	 * Limit on how far redirect Contacts may grow the target list: a merge whose result would
	 * reach 128 entries or more is skipped and the list stays as it was.
	 */
	static final int MAX_TARGETS = 128;
	
	// for Initial INVITE
	int cntTry = -1;
	/**
	 * Number of failover targets; another failover is possible only while maxTry > cntTry + 1, so
	 * with two targets the tries use cntTry 0 and 1 and then stop.
	 */
	int maxTry = 0;

	// timer timeout : Inviting / Provisional
	SessionTimerTask timerFailover = null;
	/**
	 * Milliseconds; replaced in init by getTimerValue, which reads seconds unless the value ends
	 * in "ms".
	 */
	long lenTimerInviting = 10000; // default 10 seconds
	long lenTimerProvisional = 20000; // default 20 seconds 

	/**
	 * When true, a 3xx or 485 response with Contact headers adds those contacts as extra targets
	 * instead of ending the call.
	 */
	boolean flagSupportRedirection = true; // default : support 3xx
	boolean flagAddTerminateGwName = false;
	
	/**
	 * Set by procCANCEL so that a later 487 is forwarded to the caller rather than treated as a
	 * reason for failover.
	 */
	boolean bCancelReceived = false;

	/**
	 * Reentrancy guard, always set and cleared inside synchronized(this), so one failover sequence
	 * runs at a time.
	 */
	boolean bInFailover = false;

	/**
	 * True once the current target has sent any response; selects the provisional timer and, in
	 * messageHandler, whether a CANCEL is needed.
	 */
	boolean bRecvRes = false;
	boolean bRecvFinalRes = false;

	/**
	 * If set, failover happens only for response codes whose decimal text the pattern finds;
	 * find() rather than matches(), so "^5" accepts 503.
	 */
	Pattern patResponse = null;

	// Target URI by failover
	String uriFailover = null;
	/**
	 * Failover targets, possibly spliced with redirect contacts by doFailoverPre.
	 */
	String[] arrUriTarget = null;
	/**
	 * Address of the target now in use; also written back into stat when a late response from an
	 * old target is swallowed.
	 */
	AddrPort apContactCurrent = null;
	/**
	 * Mapped address found in the Registrar for a local target; cleared at the start of every
	 * doFailoverPre.
	 */
	AddrPort apRegisterRemote = null;
	/**
	 * Contact URI of a 2xx accepted when no failover remains; restored into stat for late
	 * responses from other targets.
	 */
	String szUriContactCurrent = null;

	/**
	 * Set after a timer-driven failover so that isToClose can hold the session as a zombie;
	 * cleared when an old target sends a final response.
	 */
	boolean bReserveZombie = false;
	
	boolean flagSetCaleeAsRadiusUserName = false;
    
	// JERA compatible parameters 
	// : jera.proxy=parameter  ... type: int (0:RTP-Off, 1:RTP-On, 4:UDP, 5:TCP)
	boolean flagJeraDefiendProxyParam = false;
	/**
	 * True if the source leg already had an RTPex table when the first INVITE was sent; each
	 * target starts from this value.
	 */
	boolean flagJeraRTPDefault = false;
	boolean flagJeraRTP = false;
	// : jera.dst_number=destination  ... type: URI
	String uriJeraDestination = null;
	// : jera.src_number=source  ... type: URI
	String uriJeraSource = null;
	/**
	 * Identity URI that replaces Remote-Party-ID and P-Asserted-Identity in outgoing INVITEs while
	 * a src_number target is in use.
	 */
	String uriJeraReplacedFrom = null;
	/**
	 * Saved once, before the first src_number rewrite, and restored when a later target has no
	 * src_number.
	 */
	String dstFromOriginal = null;
	SIPheaderURI huDstFromOriginal = null;
	byte modeRepFromOriginal = 0;

	/**
	 * Transport for the next target, upper-cased; written to csDst.transport in doFailoverPostSub.
	 */
	String transportPreferred = null;

	/**
	 * Maps a remote address string to the first INVITE sent there, so responses from targets
	 * already abandoned can be matched and answered.
	 */
	HashMap tblInvite = null;

	/**
	 * Setup runs only when SvInfo.edition equals 5; otherwise the plugin keeps its defaults, and
	 * every handler below returns early or defers to the superclass.
	 */
	public void init() throws Exception {
		super.init();
		if (SvInfo.edition != 5)
			return;

		if (ss.bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(ss.prefixLog).append(": failover: ").append(VERSION_PLUGIN);
			log.filewriteln(sb.toString());
		}

		// Target URI of failure
		if (arg != null) {
			// arg[0] is skipped and the rest become targets, so arg = [x, u1, u2] gives maxTry 2
			// and arrUriTarget [u1, u2].
			maxTry = arg.length - 1;
			if (maxTry > 0) {
				arrUriTarget = new String[maxTry];
				System.arraycopy(arg, 1, arrUriTarget, 0, maxTry);
			}
		}

		// timeout setting [ sec. ]
		lenTimerInviting = getTimerValue("failover.timer.inviting", lenTimerInviting);
		lenTimerProvisional = getTimerValue("failover.timer.provisional", lenTimerProvisional);
		flagSupportRedirection = env.getFlag("failover.redirection", flagSupportRedirection);
		flagAddTerminateGwName = env.getFlag("failover.add.terminate_gw_name", flagAddTerminateGwName);

		// error code 
		String pat = env.getStr("failover.pattern.response");
		if (pat != null && pat.length() > 0) {
			patResponse = Pattern.compile(pat);
		}

		// call-id
		if (ss.flagReplaceUniqCallID == false) {
			ss.flagReplaceUniqCallID = env.getFlag("failover.uniq-callid", true);
		}

		// RADIUS ; callee -> Acct.User-Name
		flagSetCaleeAsRadiusUserName = env.getFlag("failover.radius.username.callee", flagSetCaleeAsRadiusUserName);
		
		// <scenario> a - b - c : B is failover
		// timer setting (B) a==>b  b==>alive(a)
		// timer setting (C) b==>c  c==>alive(a)
		// timeOut index 1: inviting, 2: provisional, 3: ringing
		if (timeOut[PHASE_INVITING] <= lenTimerInviting)
			timeOut[PHASE_INVITING] = lenTimerInviting*2;
		if (timeOut[PHASE_PROVISIONAL] <= lenTimerProvisional)
			timeOut[PHASE_PROVISIONAL] = lenTimerProvisional*2;
		if (timeOut[PHASE_RINGING] <= lenTimerProvisional)
			timeOut[PHASE_RINGING] = lenTimerProvisional*2;

		// A fresh table per session; entries are only added, never removed here.
		tblInvite = new HashMap();
	}

	/**
	 * Converts a setting to milliseconds: "500ms" gives 500, "15" gives 15000, a missing key gives
	 * defVal.
	 */
	long getTimerValue(String key, long defVal) {
		String val = env.getStrTrim(key);
		if (val != null) {
			if (val.endsWith("ms")) {
				return Long.parseLong(val.substring(0,val.indexOf("ms")).trim());
			} else {
				return Long.parseLong(val) * 1000;
			}
		} else {
			return defVal;
		}
	}

	/**
	 * The pending failover timer is cancelled first so it cannot post MSG_SP_TIMER_UP to a session
	 * that is shutting down.
	 */
	public void exit() {
		if (timerFailover != null) {
			timerFailover.cancel();
			timerFailover = null;
		}
		super.exit();
	}

	/**
	 * Applies the INVITE failover scheme to an initial REGISTER: arms the inviting timer on send,
	 * closes on 2xx, and fails over on a matching error response or closes when no target is left.
	 */
	public void procREGISTER(ClientStat stat, SIPpacket packet, boolean flagRequest) {
		if (SvInfo.edition != 5)
			return;

		// A response from the destination cancels the timer if it is the first response or a final
		// one; later provisionals leave the provisional timer running.
		if (timerFailover != null) {
			if (flagRequest == false && stat.bSrc == false) {
				if (bRecvRes == false || packet.responsecode >= 200) {
					timerFailover.cancel();
					timerFailover = null;
				}
			}
		}

		// Only the initial transaction is handled; later REGISTERs on the session pass through
		// untouched.
		if (ss.packetInitial.seqnum == packet.seqnum) {
			if (flagRequest) {
				// initial REGISTER
				if (stat.bSrc && timerFailover == null && ss.ssph.phase == PHASE_INIT) {
					// MSG_SP_TIMER_UP is the event code that messageHandler treats as a failover timeout.
					timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
					// Armed only while the phase is still PHASE_INIT, so a resent REGISTER does
					// not start a second timer.
					listener.timer.schedule(timerFailover, lenTimerInviting);
					bRecvRes = false;
					bRecvFinalRes = false;
				}
			} else {
				// REGISTER response
				if (stat.bSrc == false) {
					if (packet.responsecode >= 200 && packet.responsecode < 300) {
						// response is FINAL: maybe 200
						changePhase(PHASE_CLOSING);
						ss.ssph.result = 0;
					} else {
						// maxTry is FIRST + FailoverCount
						if (maxTry > cntTry + 1) {
							bRecvRes = true;
							if (packet.responsecode >= 200) {
								bRecvFinalRes = true;
							}
							// The first provisional swaps the cancelled inviting timer for the
							// longer provisional timer.
							if (packet.responsecode < 200 && timerFailover == null) {
								// set provisional timer
								timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
								listener.timer.schedule(timerFailover, lenTimerProvisional);
							}

							if (packet.responsecode >= 300) {
								// failover IF ... error code matches
								boolean bFailover = true;
								if (patResponse != null) {
									bFailover = patResponse.matcher(String.valueOf(packet.responsecode)).find();
								}
								if (bFailover) {
									// Under the lock, doFailoverPre picks the target and
									// doFailoverPost resends; if no target passes the checks, the
									// response is relayed as usual.
									synchronized (this) {
										if (bInFailover == false) {
											bInFailover = true;
											if (doFailoverPre(packet)) {
												// The error is hidden from the caller and its CSeq
												// entry removed from the wait table, because the
												// caller will get the new target's answer instead.
												packet.bBeIgnored = true; // stop relaying response
												ss.csSrc.tblWaitResponse.remove(packet.header.get("CSeq", "cseq"));
												doFailoverPost();
											}
											bInFailover = false;
										}
									}
								} else {
									changePhase(PHASE_CLOSING);
									ss.ssph.result = 3;
								}
							}
						} else {
							// failover NG, cancel registration
							if (packet.responsecode >= 200) {
								// With no targets left, only final responses close the session;
								// provisionals are relayed normally.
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
	 * Intercepts INVITE traffic before and after the base handler: an early connection failure,
	 * late responses from abandoned targets, timer control, target recording, header rewriting,
	 * and failover on error responses.
	 */
	public void procINVITE(ClientStat stat, SIPpacket packet, boolean flagRequest) {
		if (SvInfo.edition != 5) {
			super.procINVITE(stat, packet, flagRequest);
			return;
		}

		if (flagRequest && stat.bSrc) {
			// The transport failed before the first send, so failover starts at once; the return
			// skips super.procINVITE, and the initial packet is queued again by doFailoverPost.
			if (cntTry < 0 && ss.bTransportConnectionFailed) {
				// doing failover BEFORE sipex.sendSipPacket
				synchronized (this) {
					if (bInFailover == false) {
						bInFailover = true;
						doFailoverPre( (SIPpacket) null);
						ss.csSrc.tblWaitResponse.remove(packet.header.get("CSeq", "cseq"));
						ss.csDst.svside.tblWaitResponse.remove(packet.header.get("CSeq", "cseq"));
						doFailoverPost();
						bInFailover = false;
					}
				}
				return;
			}
		} else if (flagRequest == false && stat.bSrc == false) {
			// response from a target other than the current one
			if (packet.apRemote.equals(ss.csSrc.apLastSentInvite) == false) {
			
				String remoteaddrstring = packet.apRemote.getAddrPortStr();
				// Only addresses that were sent an INVITE are treated as stale; any other address
				// falls through to normal processing.
				RecordInvite record = (RecordInvite)tblInvite.get(remoteaddrstring);
				if (record != null) {
					// The stale response is never relayed, and stat is set back to the current
					// target so it does not take on the late responder's contact.
					packet.bBeIgnored = true;
					// stat keeps pointing at the current target, not at the late responder.
					if (apContactCurrent != null) {
						stat.apContact = apContactCurrent;
					}
					if (szUriContactCurrent != null) {
						stat.uriContact = szUriContactCurrent;
					}
				
					try {
						// A provisional means the old target is still ringing, so it is cancelled
						// using the recorded INVITE.
						if (packet.responsecode < 200) {
							this.sendCANCEL(record, packet);
						} else {
							// A final response from the old target ends its transaction, so the
							// zombie hold is no longer needed and no ACK is awaited from the
							// caller.
							bReserveZombie = false;
							stat.responseWaitACK = 0;
							
							String strTagTo = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
							// cancel dialog in a 2xx response
							if (packet.responsecode < 300) {
								if (ss.bLoggingStatus) {
									StringBuilder sb = new StringBuilder();
									sb.append(ss.prefixLog).append(": close the dialog which UAS accepted");
									log.filewriteln(sb.toString());
								}
								String requestUri = packet.header.get("Contact", "contact");
								if (requestUri != null) {
									requestUri = SIPprotocol.getUri(requestUri);
									sendACK(record, packet, requestUri, strTagTo);
									sendBYE(record, packet, requestUri, strTagTo);
								} else {
									if (ss.bLoggingStatus) {
										StringBuilder sb = new StringBuilder();
										sb.append(ss.prefixLog).append(": failover: N1");
										log.filewriteln(sb.toString());
									}
								}
							} else {
								// A non-2xx final answer only needs an ACK, whose request URI is
								// the aor of the recorded INVITE.
								sendACK(record, packet, record.packet.aor, strTagTo);
							}
						}
					} catch (Exception e) {
						if (ss.bLoggingStatus) {
							StringBuilder sb = new StringBuilder();
							sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ").append(e.toString());
							log.filewriteln(sb.toString());
						}
					}
					return;
				}
			}
			
			// Same rule as for REGISTER: the first response or a final response stops the timer,
			// and later provisionals do not.
			if (timerFailover != null) {
				if (bRecvRes == false || packet.responsecode >= 200) {
					timerFailover.cancel();
					timerFailover = null;
				}
			}
		}
		super.procINVITE(stat, packet, flagRequest);

		// Everything below applies only to the initial INVITE transaction and runs after the base
		// handler has processed the packet.
		if (ss.packetInitial.seqnum == packet.seqnum) {
			if (flagRequest) {
				// initial INVITE
				if (stat.bSrc && timerFailover == null && ss.ssph.phase == PHASE_INVITING) {
					timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
					listener.timer.schedule(timerFailover, lenTimerInviting);
					bRecvRes = false;
					bRecvFinalRes = false;

					// Before the first failover the rule's transport and the RTPex state of the
					// source leg become the defaults that doFailoverPre starts from for each
					// target.
					if (cntTry < 0) {
						// failover 対象でなければ、元々のディフォルト値
						transportPreferred = ss.rulematch.transport;
						if (ss.csSrc.tblRtpex != null) {
							flagJeraRTPDefault = true;
						}
					}
				}
				// remember the INVITE sent to each target
				String remoteaddrstring = ss.csDst.apContact.getAddrPortStr();
				if (tblInvite.containsKey(remoteaddrstring) == false) {
					tblInvite.put(remoteaddrstring, new RecordInvite(packet, ss.csDst.callid));
				}
				// While a src_number target is in use, both identity headers carry the replaced
				// source URI so they agree with the rewritten From.
				if (uriJeraReplacedFrom != null) {
					// remote-party-id
					String str = packet.header.get("Remote-Party-ID", "remote-party-id");
					if (str != null) {
						String newstr = SIPprotocol.replaceUriLine(str, null, uriJeraReplacedFrom);
						packet.header.replace("Remote-Party-ID", "remote-party-id", newstr);
					}
					// p-asserted-identity
					str = packet.header.get("P-Asserted-Identity", "p-asserted-identity");
					if (str != null) {
						String newstr = SIPprotocol.replaceUriLine(str, null, uriJeraReplacedFrom);
						packet.header.replace("P-Asserted-Identity", "p-asserted-identity", newstr);
					}
				}
			} else {
				// INVITE response
				if (stat.bSrc == false) {
					// Only responses whose To tag matches the destination leg's tag are
					// considered, or the server-side tag when unique Call-IDs are in use; two null
					// tags also count as a match.
					String strTagTo = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
					if ((ss.flagReplaceUniqCallID == false && ((ss.csDst.tag != null && ss.csDst.tag.equals(strTagTo)) || (ss.csDst.tag == null && strTagTo == null))) ||
						(ss.flagReplaceUniqCallID == true && ((ss.csSrc.svside.tag != null && ss.csSrc.svside.tag.equals(strTagTo)) || (ss.csSrc.svside.tag == null && strTagTo == null)))) {
						// tag値が一致した場合のみ処理継続
						if (packet.responsecode == 487 && bCancelReceived) {
							// stop failover
							if (timerFailover != null) {
								timerFailover.cancel();
								timerFailover = null;
							}
							// forward 487
							if (ss.bLoggingStatus) {
								StringBuilder sb = new StringBuilder();
								sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): forward 487 because CANCEL is received").append("\n");
								log.filewriteln(sb.toString());
							}
						} else {
							// no target left and no usable redirection
							if (maxTry <= cntTry + 1
								&& (flagSupportRedirection == false
									|| (packet.responsecode < 300 || packet.responsecode > 399) && packet.responsecode != 485 // 3xx IF redirection flag ON
									|| packet.header.get("Contact", "contact") == null) ) {
								// keep the contact of an accepted response
								if (packet.responsecode >= 200 && packet.responsecode < 300) {
									szUriContactCurrent = stat.uriContact;
								}
							} else {
								// Responses are tracked here only while failover is still
								// possible.
								bRecvRes = true;
								if (packet.responsecode >= 200) {
									bRecvFinalRes = true;
								}
		
								if (packet.responsecode < 200 && timerFailover == null) {
									// set provisional timer
									timerFailover = new SessionTimerTask(ss.packetInitial.keystat, MSG_SP_TIMER_UP);
									listener.timer.schedule(timerFailover, lenTimerProvisional);
								}
	
								// failover IF ... error code matches
								if (packet.responsecode >= 300) {
									boolean flagDoFailover = true;
									if (patResponse != null) {
										flagDoFailover = patResponse.matcher(String.valueOf(packet.responsecode)).find();
									}
									if (flagDoFailover) {
										synchronized (this) {
											if (bInFailover == false) {
												bInFailover = true;
												// The failed target gets its ACK here because the
												// response will not reach the caller, who would
												// otherwise ACK it.
												if (doFailoverPre(packet)) {
													// ACK the failed response with its own Call-ID
													String bkcallid = stat.callid;
													// The failed response is ACKed with its own Call-ID,
													// which may differ under unique Call-IDs. stat.callid
													// is then restored.
													stat.callid = packet.callid;
													sendACK(stat, packet);
													stat.callid = bkcallid;
													packet.bBeIgnored = true; // stop relaying response
													ss.csSrc.tblWaitResponse.remove(packet.header.get("CSeq", "cseq"));
													ss.csDst.svside.tblWaitResponse.remove(packet.header.get("CSeq", "cseq"));
													doFailoverPost();
												}
												bInFailover = false;
											}
										}
									}
								}
							}
						} 
					} else {
						// tag不一致
						if (packet.responsecode >= 300) {
							synchronized (this) {
								packet.bBeIgnored = true; // stop relaying response
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Records that the caller cancelled, so the next 487 is relayed instead of starting a
	 * failover.
	 */
	public void procCANCEL(ClientStat stat, SIPpacket packet, boolean flagRequest) {
		if (SvInfo.edition != 5)
			return;

		if (flagRequest) {
			bCancelReceived = true;
			// This uses the session-wide ss.bRecvRes, not this plugin's bRecvRes, so the timer is
			// stopped only if the session has not seen any response yet.
			if (ss.bRecvRes == false && timerFailover != null) {
				timerFailover.cancel();
				timerFailover = null;
			}
			if (ss.bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): CANCEL is received").append("\n");
				log.filewriteln(sb.toString());
			}
		}
	}

	/**
	 * Handles the failover timer events this plugin posts; other senders and messages are ignored,
	 * as are all events once sipex has stopped.
	 */
	public void messageHandler(Object from, long msg, Object param) {
		if (SvInfo.edition != 5)
			return;

		if (sipex.isRunning() && from == this) {
			// failover timer
			if (msg == MSG_SP_TIMER_UP) {
				// Cancelling and nulling first means a second, late timer event finds null and
				// returns.
				if (timerFailover != null) {
					timerFailover.cancel();
					timerFailover = null;
				} else {
					return; // already cancelled
				}
	
				if (maxTry > cntTry + 1) {
					// An INVITE with a provisional but no final answer is still alive at the
					// target, so it is cancelled before moving on; with a fixed destination
					// address, the CANCEL goes to that address.
					if (ss.packetInitial.hashrequest == SIPheader.REQ_INVITE && bRecvRes && !bRecvFinalRes) {
						// send CANCEL before terminate session
						if (ss.csDst.flagFixedAddrPort && ss.csDst.apFixedAddrPort != null) {
							ss.csSrc.apLastSentInvite = ss.csDst.apFixedAddrPort;
						}
						sendCANCEL(ss.csDst);
					}
					// do failover
					sipex.clearAllResendStat(ss);
					synchronized (this) {
						if (bInFailover == false) {
							bInFailover = true;
							if (doFailoverPre( (SIPpacket) null)) {
								doFailoverPost();
							}
							bInFailover = false;
						}
					}
					// Set even if no target passed the checks; isToClose then keeps the session as
					// a zombie for the transaction lifetime.
					bReserveZombie = true;
				} else {
					// When an INVITE times out with no target left, nothing happens here and the
					// base phase timeouts end the call.
					if (ss.packetInitial.hashrequest == SIPheader.REQ_REGISTER) {
						changePhase(PHASE_CLOSING);
						ss.ssph.result = 3;
					}
				}
			}
		}
	}

	// returns false when no usable target is left
	boolean doFailoverPre(SIPpacket packet) {
		// Always advances, so repeated calls cannot pick the same index twice; after the list is
		// exhausted, cntTry equals maxTry and no further failover is allowed.
		cntTry++;
		apRegisterRemote = null;

		// for 3xx, 485 MyInvite On && Contact exists->get contact
		if (ss.packetInitial.hashrequest == SIPheader.REQ_INVITE && packet != null && flagSupportRedirection && 
			( (packet.responsecode >= 300 && packet.responsecode <= 399) || packet.responsecode == 485)) {
			String[] str = packet.header.getArray("Contact", "contact");
			// With no configured targets, the Contacts become the whole list and cntTry 0 picks
			// the first one.
			if (arrUriTarget == null) {
				arrUriTarget = str;
				maxTry = str.length;
			} else {
				// str.length -> new str buffer , keep current try, set Contact from currentTry+1
				int lenAfterRedirection = arrUriTarget.length + str.length;
				if (lenAfterRedirection < MAX_TARGETS) {
					String[] buf = new String[lenAfterRedirection];
					if (cntTry > 0) {
						System.arraycopy(arrUriTarget, 0, buf, 0, cntTry);
					}
					System.arraycopy(str, 0, buf, cntTry, str.length);
					System.arraycopy(arrUriTarget, cntTry, buf, cntTry + str.length, arrUriTarget.length - cntTry);
					maxTry = lenAfterRedirection;
					arrUriTarget = buf;
				}
			}
		}

		// check NG URI - NULL etc
		while (cntTry < maxTry - 1 && (arrUriTarget[cntTry] == null || arrUriTarget[cntTry].length() == 0)) {
			cntTry++;
		}

		// Loop detection compares candidates only with the entries before this index, which were
		// tried or skipped earlier.
		int indexUriCurrentDefault = cntTry;

		// check LOOP
		while (cntTry < maxTry && (arrUriTarget[cntTry] == null || arrUriTarget[cntTry].length() == 0 || !checkLoop(cntTry, indexUriCurrentDefault) )) {
			cntTry++;
		}

		// No usable target is left; callers then relay the original response or end the call.
		if (cntTry == maxTry) {
			return false;
		}

		String strUri = arrUriTarget[cntTry];
		uriFailover = SIPprotocol.getUri(strUri);

		if (flagSetCaleeAsRadiusUserName) {
			// RADIUS Acct.User-Name
			env.setStr("radius.acct.username", SIPprotocol.getUserPart(uriFailover));
		}
		
		// get SCP param : default is current parameter, updated at postOperation
		flagJeraRTP = flagJeraRTPDefault;

		transportPreferred = ss.rulematch.transport; // if no tansport param, composed

		// transport parameter -> uriFailover / <- check proxy param
		int idx = uriFailover.indexOf('/');	
		if (idx > 0) {
			// transport
			transportPreferred = uriFailover.substring(idx + 1).toUpperCase();
			// remove "/{tranport}"
			uriFailover = uriFailover.substring(0, idx);

		}

		// "sip:user@" -> "sip:user@localhost"
		if (uriFailover.charAt(uriFailover.length()-1) == '@') {
			uriFailover += "localhost";
		}

		// retrieve registered URI
		try {
			if (listener.util.isLocalHost(SIPaddrPort.toAddrPort(uriFailover), listener)) {
				RegisteredRecord rcdTarget = Registrar.lookup(uriFailover);
				if (rcdTarget != null) {
					uriFailover = rcdTarget.urlOriginal;
					apRegisterRemote = rcdTarget.apMapped;
					if (rcdTarget.transport != null) {
						transportPreferred = rcdTarget.transport.toUpperCase();
					}
				}
			}
		} catch (Exception e) {
			// ignore lookup failure
		}
		
		// The proxy parameter is read from the raw entry: 0 and 1 turn RTP off and on, 4 and 5
		// force UDP and TCP, and other or unparseable values change nothing.
		String strProxyParam = SIPprotocol.getParam(strUri, "proxy");
		if (strProxyParam != null) {
			flagJeraDefiendProxyParam = true;
			if (ss.bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): jera.proxy=").append(strProxyParam);
				log.filewriteln(sb.toString());
			}
			try {
				int intParaProxy = Integer.parseInt(strProxyParam);
				if (intParaProxy == 0) {
					flagJeraRTP = false;
				} else if (intParaProxy == 1) {
					flagJeraRTP = true;
				} else if (intParaProxy == 4) {
					transportPreferred = "UDP";
				} else if (intParaProxy == 5) {
					transportPreferred = "TCP";
				}
			} catch (Exception e) {
			}
		}

		// The last source wins: a transport parameter in the raw entry overrides the suffix, the
		// Registrar and the proxy parameter, and one in the parsed URI overrides them all.
		String transport = SIPprotocol.getParam(strUri, "transport");
		if (transport != null) {
			transportPreferred = transport.toUpperCase();
		}
		// check param in url too
		transport = SIPprotocol.getParam(uriFailover, "transport");
		if (transport != null) {
			transportPreferred = transport.toUpperCase();
		}

		// dst_number
		uriJeraDestination = null;
		transport = SIPprotocol.getParam(strUri, "dst_number");
		if (transport != null) {
			uriJeraDestination = transport;
		}

		// src_number
		uriJeraSource = null;
		transport = SIPprotocol.getParam(strUri, "src_number");
		if (transport != null) {
			uriJeraSource = transport;
		}

		// Adds the RADIUS vendor-specific attribute with the new target's user part.
		if (flagAddTerminateGwName) {
			// RADIUS VSA 9-33 ; Cisco : xxx_gw_name=name
			env.setStr("radius.acct.vsa", "true");
			env.setStr("radius.acct.vsa.9.33", "terminate_gw_name=" + SIPprotocol.getUserPart(uriFailover));
		}

		if (ss.bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ");
			// A null packet means a timer or connection failure; bRecvRes tells which timer
			// expired.
			if (packet == null) {
				sb.append(bRecvRes ? "provisional" : "inviting").append("-timeout");
			} else {
				sb.append("rescode=").append(packet.responsecode);
			}
			sb.append(": OLD=").append(ss.dstTo).append(" to NEW=").append(uriFailover).append("\n");
			log.filewriteln(sb.toString());
		}
		return true;
	}

	/**
	 * Applies the chosen target; if that throws, the following targets are tried in turn, each
	 * step advancing cntTry, and when none is left the caller gets a 603 and the session becomes a
	 * zombie.
	 */
	void doFailoverPost() {
		try {
			doFailoverPostSub();
		} catch (Exception e) {
			if (ss.bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ").append(e.toString());
				log.filewriteln(sb.toString());
			}
			if (maxTry > cntTry + 1 && doFailoverPre( (SIPpacket) null)) {
				// try the next target
				doFailoverPost();
			} else {
				// no target left: reject the call
				try {
					sipex.sendFinalResponse(603, "No more FailOver", ss, ss.csSrc, ss.packetInitial, true);
					sipex.becomeZombie(ss);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Rebinds the destination leg to uriFailover, clears the session's transaction and dialog
	 * state, and queues a copy of the initial packet so it is processed as a new INVITE or
	 * REGISTER.
	 */
	void doFailoverPostSub() throws Exception {
		String oldB = ss.dstTo;
		String newB = uriFailover;

		// A Registrar mapping takes priority over the address in the URI.
		if (apRegisterRemote != null) {
			apContactCurrent = apRegisterRemote;
		} else {
			apContactCurrent = SIPaddrPort.toAddrPort(newB);
		}

		// failover-start
		bRecvRes = false;
		bRecvFinalRes = false;

		// If the new target has the same address as before, unique Call-IDs are switched on so the
		// retried request carries a Call-ID other than the one already sent there.
		if (ss.flagReplaceUniqCallID == false && ss.csDst.apContact.equals(apContactCurrent)) {
			// same contact as before: use a unique Call-ID
			ss.flagReplaceUniqCallID = true;
		}

		// convert RTPex
		if (flagJeraDefiendProxyParam == true) {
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
						StringBuilder sb = new StringBuilder();
						sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ").append(e.toString());
						log.filewriteln(sb.toString());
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
						StringBuilder sb = new StringBuilder();
						sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ").append(e.toString());
						log.filewriteln(sb.toString());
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
						StringBuilder sb = new StringBuilder();
						sb.append(ss.prefixLog).append(": failover(").append(cntTry+1).append("): ").append(e.toString());
						log.filewriteln(sb.toString());
					}
				}
			}
		}

		// These session flags are cleared so the copied initial packet goes through the same path
		// as the very first send.
		ss.bKeyStatSetInit = false;
		ss.bKeyStatSetSpiralB2B = false;
		ss.bRecvACK = false;

		ss.bInitialPacket = true;
		// init spiral-state
		ss.totalHopSpiral = 0;

		ss.bRecvRes = false;
		ss.bRecvFinalRes = false;
		ss.bSentResSv = false;
		ss.bSentFinalResSv = false;
		ss.bWaitRetry = false; // set initial packet
		ss.bReserveTerminateClose = false;
		ss.cntFailover = 0;
		ss.cntFailoverSrv = 0;

		ss.bCancelReserved = false;

		ss.ssph.result = 6;

		// For the last target the phase timeouts go back to the configured values, replacing the
		// doubled ones set in init, since no later failover needs the extra time.
		if (cntTry == maxTry - 1) {
			// last target: provisional / ringing timeouts from settings
			ss.ssph.timeOut[PHASE_PROVISIONAL] = ss.env.getLong("net.sip.timeout.provisional", TIMEOUT_PROVISIONAL);
			ss.ssph.timeOut[PHASE_RINGING] = ss.env.getLong("net.sip.timeout.ringing", TIMEOUT_RINGING);
		}

		// Sequence numbers and the destination's dialog data are reset because the new target
		// starts a new transaction and dialog.
		ss.csSrc.seq = 0;
		ss.csDst.seq = 0;
		ss.csDst.seqInvite = 0;
		ss.csDst.hopSpiral = -1;
		ss.csDst.apFixedAddrPort = null;

		ss.csDst.uriContact = null;
		ss.csDst.uriReplacedContact  = null;
		ss.csDst.uriReplacedContactOrg = null;
		ss.csDst.tag = null;

		// dst_number with '@' replaces the whole URI; without it only the user part changes:
		// "sip:alice@h" with "123" becomes "sip:123@h".
		if (uriJeraDestination != null) {
			if (uriJeraDestination.indexOf('@') > 0) {
				newB = uriJeraDestination;
			} else {
				int idxat = newB.indexOf('@');
				if (idxat > 0) {
					int idxcolon = newB.indexOf(':');
					if (idxcolon > 0 && idxcolon < idxat) {
						newB = newB.substring(0, idxcolon+1) + uriJeraDestination + newB.substring(idxat);
					}
				}
			}
		}
		// src_number rewrites From; a bare number becomes "sip:number@" plus the destination leg's
		// interface string as it is at this point.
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
				sb.append("sip:").append(uriJeraSource).append('@').append(ss.csDst.strIFap);
				ss.dstFrom = sb.toString();
			}
			uriJeraReplacedFrom = SIPprotocol.getUri(ss.dstFrom);
			ss.rulematch.huDstFrom = new SIPheaderURI(uriJeraReplacedFrom, true);
			ss.rulematch.modeRepFrom = 1;
		} else if (uriJeraReplacedFrom != null) {
			uriJeraReplacedFrom = null;
			ss.dstFrom = dstFromOriginal;
			ss.rulematch.huDstFrom = huDstFromOriginal;
			ss.rulematch.modeRepFrom = modeRepFromOriginal;
		}

		// The new URI and address are written to every field that routing and retransmission read.
		ss.rulematch.huDstTo = new SIPheaderURI(newB, true);
		ss.rulematch.dstContact = newB;
		ss.dstTo = newB;
		ss.rulematch.apCallDst = apContactCurrent;
		ss.csSrc.apLastSent = apContactCurrent;
		ss.csSrc.apLastSentInvite = apContactCurrent;

		ss.csSrc.keycode = ss.packetInitial.keystat.getKeyCode(); // OUT request
		ss.csSrc.keycodeBase = ss.csSrc.keycode;

		ss.csDst.apContact = apContactCurrent; // [IN] sTarget (B)

		ss.csDst.transport = transportPreferred;

		// Transports other than UDP open or reuse a connection, and the local interface comes from
		// it; UDP selects the interface by the destination address.
		if (ss.csDst.transport.equals("UDP") == false) {
			ss.csDst.trancon = SIPtransportListener.obtainConnection(ss.csDst.transport, ss.csDst.apContact, env);
			// apIF
			ss.csDst.apIF = ss.csDst.trancon.getLocalAddrPort(); 
		} else {
			// get apIF immediate
			ss.csDst.trancon = null;
			ss.csDst.apIF = listener.util.getLocalInterface(ss.csDst.apContact.getInetAddr(), sipex);
		}

		// Interface-derived flags and strings are recomputed because the new target may be reached
		// through another local interface.
		ss.csDst.bGlobalIF = (ss.csDst.apIF.isGlobalAddress());
		ss.csDst.strIFap = ss.csDst.apIF.toString();
		ss.csDst.strIFapInvite = ss.csDst.strIFap;
		// refresh adr, port, strIFapListener
		ss.csDst.strIFadr = ss.csDst.apIF.szAddr; // localIF
		ss.csDst.portInit = ss.csDst.apIF.port; // localIF
		ss.csDst.strIFapListener = ss.composeListenerInterface(ss.csDst);

		// iface-lg
		ss.bIfaceLocalGlobal = !ss.csSrc.bGlobalIF && ss.csDst.bGlobalIF;
		// iface-lloc
		ss.bIfaceBridgeLocal = (ss.csSrc.bGlobalIF == false && ss.csDst.bGlobalIF == false && ss.csSrc.apIF.equalsInetAddr(ss.csDst.apIF) == false);
		// iface_ip
		ss.bIfaceBridgeAddrType = ss.csSrc.apIF.isIPv6() == !ss.csDst.apIF.isIPv6();

		// x-spiral
		if (sipex.listener.apMapped != null && sipex.listener.apMapped.equals(ss.csDst.apIF)) {
			ss.csDst.bMappedRouter = true;
		}

		// Under unique Call-IDs a new Call-ID is composed from the new contact and interface;
		// otherwise the caller's Call-ID is reused.
		if (ss.flagReplaceUniqCallID) {
			ss.csDst.callid = SIPprotocol.composeAnotherCallID(ss.csDst.callid, ss.csDst.apContact, ss.csDst.apIF);
		} else {
			ss.csDst.callid = ss.csSrc.callid;
		}

		if (eventStat != null) {
			eventStat.urlCallee = SIPprotocol.getUri(ss.dstTo);
		}

		// create new packet
		sipex.changePhaseForce(ss, PHASE_INIT);
		long timeFailover = System.currentTimeMillis();
		ss.ssph.timePhase[PHASE_INVITING] = timeFailover;
		SIPpacket newPacket = ss.packetInitial.duplicate();
		newPacket.ssi = ss;
		newPacket.timeStamp = timeFailover;
		sipex.putToTop(newPacket);
	}

	/**
	 * Drops the target list and pattern before the base cleanup.
	 */
	public void clear() {
		patResponse = null;
		arrUriTarget = null;
		super.clear();
	}

	/**
	 * Returns false when the candidate equals the caller's own aor or any entry before
	 * indexUriCurrentDefault; with [a, b, a] and index 2, the second a is rejected.
	 */
	boolean checkLoop(int cntChecker, int indexUriCurrentDefault) {
		// detect LOOP : A-a--b--c : error log
		// check a == A
		if (arrUriTarget[cntChecker].equals(ss.packetInitial.aor)) {
			if (ss.bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(ss.prefixLog).append(": failover(").append(indexUriCurrentDefault+1);
				sb.append("): loop-detected: ").append(arrUriTarget[cntChecker]).append("\n");
				log.filewriteln(sb.toString());
			}
			return false;
		}
		// check b == a
		for (int i = 0; i < indexUriCurrentDefault; i++) {
			if (arrUriTarget[cntChecker].equals(arrUriTarget[i])) {
				if (ss.bLoggingStatus) {
					StringBuilder sb = new StringBuilder();
					sb.append(ss.prefixLog).append(": failover(").append(indexUriCurrentDefault+1);
					sb.append("): loop-detected: ").append(arrUriTarget[cntChecker]).append("\n");
					log.filewriteln(sb.toString());
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a CANCEL that matches the recorded INVITE by reusing its request URI, From, To,
	 * Call-ID, CSeq number and Via, and sends it to the address that answered.
	 */
	private void sendCANCEL(RecordInvite recordInviting, SIPpacket packetREQ) throws Exception {
		SIPpacket packet = new SIPpacket(listener.tagListener);
		packet.putRequestLine("CANCEL" + recordInviting.packet.request.substring(recordInviting.packet.request.indexOf(' ')));
		packet.header.add("From", "from", recordInviting.packet.header.get("From", "from"));
		packet.header.add("To", "to", recordInviting.packet.header.get("To", "to"));

		// max-forwards
		packet.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		packet.header.add("Call-ID", "call-id", recordInviting.callid);
		packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		// csequence
		packet.putCSeq(recordInviting.packet.seqnum, "CANCEL");

		// via: same as the recorded INVITE
		packet.header.add(0, "Via", "via", recordInviting.packet.header.get("Via", "via"));

		try {
			sipex.sendSipPacket(packet, packetREQ.apRemote);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}
		if (ss.bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(ss.prefixLog).append(": failover: send CANCEL: to=");
			sb.append(packetREQ.apRemote.toString()).append(packet.packetDump());
			log.filewriteln(sb.toString());
		}
	}

	/**
	 * Acknowledges a final response from an abandoned target; a 2xx gets a new Via branch and a
	 * route from Record-Route, and a non-2xx gets the INVITE's own Via and goes back to the
	 * responder.
	 */
	private void sendACK(RecordInvite recordInviting, SIPpacket packetRES, String requestUri, String strTagTo) throws Exception {
		SIPpacket packet = new SIPpacket(listener.tagListener);
		AddrPort apDst = null;
		
		packet.putRequestLine("ACK " + requestUri + " " + "SIP/2.0");

		if (packetRES.responsecode < 300) {
			// add Route from Record-Route
			String[] rr = packetRES.header.getArrayReverse("Record-Route", "record-route");
			// With more than one Record-Route entry, entry 0 is this node, so the ACK is addressed
			// to entry 1; otherwise it goes to the response's Contact address.
			if (rr != null && rr.length > 1) {
				packet.header.add("Route", "route", rr);
				packet.header.discard("Route", "route");
				apDst = SIPpacket.analyzeRouteAddress(rr[1]); // [0]->myself
			} else {
				apDst = packetRES.apContact;
			}
		} else {
			apDst = packetRES.apRemote;
		}

		// From/To  add tag
		packet.header.add("From", "from", recordInviting.packet.header.get("From", "from"));
		packet.putTo(SIPprotocol.getUri(recordInviting.packet.header.get("To", "to")), strTagTo);

		// max-forwards
		packet.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		packet.header.add("Call-ID", "call-id", recordInviting.callid);
		packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		// csequence シーケンスを合わせるためRecordInvitingのシーケンスNOとする
		packet.putCSeq(recordInviting.packet.seqnum, "ACK");
		// for 200-INVITE ,add via with a new branch
		if (packetRES.responsecode < 300) {
			String branchID = packet.composeBranchIDListener(ss.csSrc.keycodeBase, ss.csSrc.hopSpiral + 1, 0);
			String strViaBranch = StrUtil.removeParam(recordInviting.packet.header.get("Via", "via"), "branch") + ";branch=" + branchID;
			packet.header.add(0, "Via", "via", strViaBranch);
		} else {
			packet.header.add(0, "Via", "via", recordInviting.packet.header.get("Via", "via"));
		}

		// send ACK , no resend
		try {
			sipex.sendSipPacket(packet, apDst);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}

		if (ss.bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(ss.prefixLog).append(": failover: send ACK: to=");
			sb.append(apDst.toString()).append(packet.packetDump());
			log.filewriteln(sb.toString());
		}
	}
	/**
	 * Ends a dialog that an abandoned target accepted, routing like the 2xx ACK; its CSeq is one
	 * above the INVITE's, because a BYE needs a higher number in the same dialog.
	 */
	private void sendBYE(RecordInvite recordInviting, SIPpacket packetRES, String requestUri, String strTagTo) throws Exception {
		SIPpacket dialogPacket = new SIPpacket(listener.tagListener);
		AddrPort apDst = null;

		dialogPacket.putRequestLine("BYE " + requestUri + " " + "SIP/2.0");

		String[] rr = packetRES.header.getArrayReverse("Record-Route", "record-route");
		if (rr != null && rr.length > 1) {
			dialogPacket.header.add("Route", "route", rr);
			dialogPacket.header.discard("Route", "route"); // RemoveSelf
			apDst = SIPpacket.analyzeRouteAddress(rr[1]); // [0]->myself
		} else {
			apDst = packetRES.apContact;
		}

		// From/To  add tag
		dialogPacket.header.add("From", "from", recordInviting.packet.header.get("From", "from"));

		dialogPacket.putTo(SIPprotocol.getUri(recordInviting.packet.header.get("To", "to")), strTagTo);
		// max-forwards
		dialogPacket.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		dialogPacket.header.add("Call-ID", "call-id", recordInviting.callid);
		dialogPacket.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		// csequence
		dialogPacket.putCSeq(recordInviting.packet.seqnum + 1, "BYE");
		String branchID = dialogPacket.composeBranchIDListener(ss.csSrc.keycodeBase, ss.csSrc.hopSpiral + 1, 0);
		String strViaBranch = StrUtil.removeParam(recordInviting.packet.header.get("Via", "via"), "branch") + ";branch=" + branchID;
		dialogPacket.header.add(0, "Via", "via", strViaBranch);

		try {
			sipex.sendSipPacket(dialogPacket, apDst, false);
		} catch (Exception e) {
			log.println(e, loglevel, 8);
		}

		if (ss.bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(ss.prefixLog).append(": failover: send BYE : to=");
			sb.append(apDst.toString()).append(dialogPacket.packetDump());
			log.filewriteln(sb.toString());
		}
	}

	/**
	 * Delays closing after a timer-driven failover: the session is kept as a zombie until 64 × T1
	 * after the first final response; with T1 500 that is 32000 ms, and the last timeout slot
	 * receives the remaining time.
	 */
	public boolean isToClose() {
		boolean bSuperToClose = super.isToClose();
		if (bReserveZombie && bSuperToClose) {
			long timeZombie = timeRecvFirstFinal + (64L * ss.timerT1) - System.currentTimeMillis();
			if (timeZombie > 0) {
				becomeZombie();
				ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = timeZombie;
				if (ss.bLoggingStatus) {
					StringBuilder sb = new StringBuilder();
					sb.append(ss.prefixLog).append(": failover: Zombie");
					log.filewriteln(sb.toString());
				}
				return false;
			}
		}
		return bSuperToClose;
	}


	// ////////////////////////////////////////////////////////////////
	// / inner object for Record of "INVITE"
	// ////////////////////////////////////////////////////////////////
	class RecordInvite {
		SIPpacket packet = null;
		String callid = null;

		RecordInvite(SIPpacket topacket, String tocallid) {
			this.packet = topacket;
			this.callid = tocallid;
		}
	}
}
