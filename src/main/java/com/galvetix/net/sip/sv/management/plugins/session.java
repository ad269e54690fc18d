/*
 * Answers a management command by finding one session in the shared listener's session table and
 * building a CRLF-delimited text report about it. pluginMain resolves the target through
 * getSessionObject from a leading selector flag, then picks a report by runtime type. SessionStat
 * objects get the call report from getSessionDetail, which calls getRtpDetail once per RTP relay
 * table, while SIPex objects get a short counter summary from getSIPexDetail; anything else is
 * printed through toString. A trailing "-d" argument adds a Details block with phase,
 * close-condition, wait and thread state.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexJNI;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.str.StrDate;

/**
 * Management plug-in that reports the state of a single SIP session.
 */
public class session extends ManagementThread {

	/**
	 * Entry point: a null or empty command fails at once, and any exception while resolving the
	 * session, such as NumberFormatException from "-i abc", is swallowed so els stays null and the
	 * reply is "Invalid Index". Example: {"-i","3","-d"} looks up index 3 and sets detail.
	 */
	@Override
	public String pluginMain(String[] cmd) throws Exception {
		SIPsessionImple els = null;
		boolean detail = false;

		if (cmd == null || cmd.length <= 0)
			return "failed\r\nNo Parameter";

		try {
			els = getSessionObject(cmd);
			// The flag is read only from the last element, so "-d" may follow any selector, e.g.
			// {"-f","-d"}; a lone {"-d"} matches no selector and yields null.
			if (cmd[cmd.length - 1].equals("-d"))
				detail = true;
		} catch (Exception e) {
		}
		if (els == null) {
			return "failed\r\nInvalid Index";
		}

		if (els instanceof SessionStat) {
			return getSessionDetail((SessionStat) els, detail);
		} else if (els instanceof SIPex) {
			return getSIPexDetail((SIPex) els, detail);
		} else {
			return "sid." + els.getSID() + " is " + els.toString() + "\r\n";
		}
	}

	/**
	 * The first element picks the lookup: "-f" needs no value and returns the first INVITE record,
	 * while "-i", "-k", "-s" and "-u" use ss[1] as an index, key, numeric SID or URI. An unknown
	 * flag or a missing value returns null, and a malformed number throws to the caller. ss must
	 * be non-null and non-empty, which pluginMain checks before calling.
	 */
	public static SIPsessionImple getSessionObject(String[] ss) {
		if (ss[0].equals("-f"))
			return SIPsvListener.listener.tblSession
					.getFirstRecord(SIPheader.REQ_INVITE);

		// Guards the ss[1] reads below, so a selector given without its value falls through to
		// null.
		if (ss.length >= 2) {
			if (ss[0].equals("-i"))
				return SIPsvListener.listener.tblSession.getByIndex(Integer
						.parseInt(ss[1]));

			if (ss[0].equals("-k"))
				return SIPsvListener.listener.tblSession
						.get(new KeyStat(ss[1]));

			if (ss[0].equals("-s"))
				return SIPsvListener.listener
						.getSession(Long.parseLong(ss[1]));

			if (ss[0].equals("-u"))
				return SIPsvListener.listener.getSessionWithUri(SIPprotocol
						.getUri(ss[1]));
		}
		return null;
	}

	/**
	 * Builds the status report of a session; with detail set, internal
	 * state is appended as well.
	 */
	String getSessionDetail(SessionStat ss, boolean detail) {
		// Taken once so every remaining-time figure in the report is measured from the same
		// instant.
		final long now = System.currentTimeMillis();
		final StringBuilder sb = new StringBuilder();
		sb.append("SID:");
		sb.append(ss.sid);
		sb.append("\r\n");

		// Endpoint, routing and RTP lines are written only after the session is initialised;
		// otherwise the report holds just the SID and, with detail, the Details block.
		if (ss.bInit) {
			sb.append("From-URI: ");
			sb.append(ss.srcFrom);
			sb.append("\r\n");

			if (ss.csSrc != null && ss.csSrc.nameUserAgent != null) {
				sb.append("From-UA: ");
				sb.append(ss.csSrc.nameUserAgent);
				sb.append("\r\n");
			}

			// Source address, interface and source NAT marker come from the matched dial-plan
			// rule, so they are omitted when no rule matched.
			if (ss.rulematch != null) {
				sb.append("From-IP: ");
				sb.append(ss.rulematch.apCallSrc.toString());
				sb.append(" (");
				sb.append(ss.csSrc.transport);
				sb.append(")");
				if (ss.rulematch.flagNATfarEndSrc)
					sb.append("  [Behind NAT]");
				sb.append("\r\n");

				sb.append("From-Interface: ");
				sb.append(ss.rulematch.apIFSrc.toString());
				sb.append("\r\n");
			}

			sb.append("To-URI: ");
			sb.append(ss.dstTo);
			sb.append("\r\n");

			// Destination address and interface come from the destination contact, but its NAT
			// marker comes from the rule match, which is why rulematch is checked again here.
			if (ss.csDst != null) {
				if (ss.csDst.nameUserAgent != null) {
					sb.append("To-UA: ");
					sb.append(ss.csDst.nameUserAgent);
					sb.append("\r\n");
				}

				sb.append("To-IP: ");
				sb.append(ss.csDst.apContact.toString());
				sb.append(" (");
				sb.append(ss.csDst.transport);
				sb.append(")");
				if (ss.rulematch != null && ss.rulematch.flagNATfarEndDst)
					sb.append("  [Behind NAT]");
				sb.append("\r\n");

				sb.append("To-Interface: ");
				sb.append(ss.csDst.strIFap);
				sb.append("\r\n");
			}

			sb.append("Call-ID: ");
			sb.append(ss.callid);
			sb.append("\r\n");

			sb.append("B2B-Mode: ");
			sb.append(ss.flagB2B ? "on" : "off");
			sb.append("\r\n");

			if (ss.rulematch != null) {
				sb.append("DialPlan-Rules: ");
				sb.append(ss.rulematch.rulename);
				sb.append("\r\n");
			}

			if (ss.sipex != null) {
				sb.append("Port-Listen: ");
				sb.append(ss.sipex.getLocalPort());
				sb.append("\r\n");
			}

			// Keeps only the simple class name, e.g. "a.b.InviteSession" becomes "InviteSession";
			// a name with no dot, or whose only dot is at position 0, is kept whole.
			String namePlugin = ss.namePlugin;
			if (namePlugin != null) {
				int idx = namePlugin.lastIndexOf('.');
				if (idx > 0)
					namePlugin = namePlugin.substring(idx + 1);

				sb.append("Session-PlugIn: ");
				sb.append(namePlugin);
				sb.append("\r\n");
			}

			// Status, timeout and time lines need both the session plug-in and its phase holder.
			if (ss.ssplg != null && ss.ssph != null) {
				sb.append("Session-Status: ");
				sb.append(ss.ssplg.getPhasePhrase(ss.ssph.phase));
				sb.append("\r\n");

				if (ss.ssph != null) {
					sb.append("Session-Timeout[sec]: ");
					// The timeout slot is indexed by the current phase and a value of zero or less
					// means no limit. Otherwise the remaining time is truncated to whole seconds:
					// 4500 ms left prints 4, 800 ms prints 0, and zero or less prints "timed-out".
					if (ss.ssph.timeOut[ss.ssph.phase] <= 0) {
						sb.append("unlimited");
					} else {
						long timeout = ss.getTimeoutExpire() - now;
						if (timeout <= 0) {
							sb.append("timed-out");
						} else {
							sb.append(timeout / 1000);
						}
					}
					sb.append("\r\n");
				}

				// Any Throwable raised while testing the type, such as a linkage error, leaves
				// flagInvite false, so the report falls back to the generic Time-Start line.
				boolean flagInvite = false;
				try {
					flagInvite = (ss.ssplg instanceof InviteSession);
				} catch (Throwable se) {
				}
				if (ss.ssplg != null && ss.ssph != null) {

					if (flagInvite) {
						// For INVITE sessions the phase-0 timestamp is shown as the inviting time,
						// and talk time and length appear only once the phase reaches 5 and the
						// plug-in's phase-5 timestamp is set.
						if (ss.ssph.phase >= 0 && ss.ssph.timePhase[0] > 0) {
							sb.append("Time-Inviting: ");
							sb.append(StrDate.dateStamp(ss.ssph.timePhase[0]));
							sb.append("\r\n");
						}
						if (ss.ssph.phase >= 5 && ss.ssplg.timePhase[5] > 0) {
							sb.append("Time-Talking: ");
							sb.append(StrDate
									.dateStamp(ss.ssplg.timePhase[5]));
							sb.append("\r\n");

							sb.append("Length-Talking: ");
							sb.append(StrDate
									.timeLength(((InviteSession) ss.ssplg)
											.getTalkLength()));
							sb.append("\r\n");
						}

						// A refresher code of 0 means no session timer; 1, 2 and 3 print Caller,
						// Callee and Server, and any other nonzero code prints the expiry line
						// with no refresher line.
						if (((InviteSession) ss.ssplg).nSessTimerRefresher == 0) {
							sb.append("ST-Refresher: No Session-Timer\r\n");
						} else {
							sb.append("ST-Expires: ");
							sb.append(((InviteSession) ss.ssplg).lenSessTimerExpires);
							sb.append(" sec");
							sb.append("\r\n");

							if (((InviteSession) ss.ssplg).nSessTimerRefresher == 1) {
								sb.append("ST-Refresher: Caller\r\n");
							} else if (((InviteSession) ss.ssplg).nSessTimerRefresher == 2) {
								sb.append("ST-Refresher: Callee\r\n");
							} else if (((InviteSession) ss.ssplg).nSessTimerRefresher == 3) {
								sb.append("ST-Refresher: Server\r\n");
							}
						}
					} else {
						if (ss.ssph.phase >= 0 && ss.ssph.timePhase[0] > 0) {
							sb.append("Time-Start: ");
							sb.append(StrDate.dateStamp(ss.ssph.timePhase[0]));
							sb.append("\r\n");
						}
					}

					sb.append("Time-Latest-Packet: ");
					sb.append(StrDate.dateStamp(ss.ssph.timeLast));
					sb.append("\r\n");
				}
			}

			sb.append("SIP-Packets-Total: ");
			sb.append(ss.cntPacket);
			sb.append("\r\n");

			// && binds tighter than ||, so the last clause means both relay tables are null; relay
			// is reported on when both call sides exist and at least one side has a table.
			sb.append("rtp-relay: ");
			if (ss == null || ss.csSrc == null || ss.csDst == null
					|| ss.csSrc.tblRtpex == null && ss.csDst.tblRtpex == null) {
				sb.append("off");
				sb.append("\r\n");
			} else {
				sb.append("on");
				sb.append("\r\n");

				// The destination side's table is listed under rtp-srcdst and the source side's
				// table under rtp-dstsrc.
				if (ss.csDst.tblRtpex != null) {
					sb.append("rtp-srcdst: ");
					sb.append("\r\n");
					sb.append(getRtpDetail(ss.csDst.tblRtpex));

					sb.append("\r\n");
				}

				if (ss.csSrc.tblRtpex != null) {
					sb.append("rtp-dstsrc: ");
					sb.append("\r\n");
					sb.append(getRtpDetail(ss.csSrc.tblRtpex));
					sb.append("\r\n");
				}
			}
		}

		// The Details block is written whether or not the session is initialised.
		if (detail) {
			sb.append("\r\n");
			sb
					.append("Details: ================================================================");
			sb.append("\r\n");

			sb.append("Size:MessageableListener: ");
			sb.append(ss.countListeners());
			sb.append("\r\n");
			sb.append("Size:KeyStat: ");
			sb.append(ss.countKeys());
			sb.append("\r\n");
			sb.append("\r\n");

			sb.append("Failover:Counter: ");
			sb.append(ss.cntFailover);
			sb.append("\r\n");
			sb.append("Failover:Counter-SRV: ");
			sb.append(ss.cntFailoverSrv);
			sb.append("\r\n");
			sb.append("\r\n");

			if (ss.sipex != null) {
				sb.append("SID:SIPex: ");
				sb.append(ss.sipex.sid);
				sb.append("\r\n");
			}

			if (ss.ssSpiralPrev != null) {
				sb.append("SID:Spiral: ");
				sb.append(ss.ssSpiralPrev.sid);
				sb.append("\r\n");
			}

			SessionStat stat;

			stat = ss.ssExPrev;
			if (stat != null) {
				sb.append("SID:Prev: ");
				sb.append(stat.sid);
				sb.append("\r\n");
			}

			stat = ss.ssExNext;
			if (stat != null) {
				sb.append("SID:Next: ");
				sb.append(stat.sid);
				sb.append("\r\n");
			}

			sb.append("\r\n");
			sb.append("bSessionContinues: ");
			sb.append(ss.bSessionContinues ? "true" : "false");
			sb.append("\r\n");

			int keycode;
			// The catch drops only the keycode line when the initial packet cannot supply a key
			// code.
			if (ss.packetInitial != null) {
				try {
					keycode = ss.packetInitial.keystat.getKeyCode();
					sb.append("keycode: ");
					sb.append(keycode);
					sb.append("\r\n");
				} catch (Exception e) {
				}
			}

			// ResendStat appears only when the session has a SIPex and that SIPex returns a
			// non-null list for this SID.
			final String list = ss.sipex != null ? ss.sipex.listResendStat(ss.sid) : null;
			if (list != null) {
				sb.append("ResendStat: ");
				sb.append(list);
				sb.append("\r\n");
			}

			if (ss.ssph != null && ss.ssplg != null) {
				sb.append("\r\n");
				sb.append("Phase:Current: ");
				sb.append(ss.ssph.phase);
				sb.append(" (");
				sb.append(ss.ssplg.getPhasePhrase(ss.ssph.phase));
				sb.append(")");
				sb.append("\r\n");

				sb.append("Phase:Zombie: ");
				sb.append(ss.ssph.bZombie ? "true" : "false");
				sb.append("\r\n");

				if (ss.ssph.timePhase != null) {
					// One line per phase slot with the raw stored value, so unset slots show their
					// stored number as is.
					for (int i = 0; i < ss.ssph.timePhase.length; i++) {
						sb.append("Phase:");
						sb.append(i);
						sb.append("-Timestamp: ");
						sb.append(ss.ssph.timePhase[i]);
						sb.append("\r\n");
					}
				}

				if (ss.ssph.timeOut != null) {
					for (int i = 0; i < ss.ssph.timeOut.length; i++) {
						sb.append("Phase:");
						sb.append(i);
						sb.append("-Timeout: ");
						sb.append(ss.ssph.timeOut[i]);
						sb.append("\r\n");
					}
				}
			}

			sb.append("\r\n");

			// Each Close line shows "true" when that condition no longer blocks closing and
			// "FALSE" when it does, followed by the raw values. The block dereferences both call
			// sides and the phase holder, hence the guard.
			if (ss.bInit && ss.ssph != null && ss.csSrc != null
					&& ss.csDst != null) {

				sb.append("Close:to-be: ");
				sb.append(ss.isToClose() ? "true" : "FALSE");
				sb.append("\r\n");

				sb.append("Close:to-be: Result: ");
				// Any result code other than 6 counts as satisfied; the phrase lookup is allowed
				// to fail silently, leaving only the number.
				sb
						.append(ss.ssph.result != 6 ? "true"
								: "FALSE");
				sb.append(" --- ");
				sb.append(ss.ssph.result);
				sb.append(", ");
				try {
					sb.append(ss.ssph.getResultPhrase());
				} catch (Exception e) {
				}
				sb.append("\r\n");

				sb.append("Close:to-be: ResponseWaitACK: ");
				sb
						.append(ss.csSrc.responseWaitACK == 0
								&& ss.csDst.responseWaitACK == 0 ? "true"
								: "FALSE");
				sb.append(" --- SRC:");
				sb.append(ss.csSrc.responseWaitACK);
				sb.append("/DST:");
				sb.append(ss.csDst.responseWaitACK);
				sb.append("\r\n");

				sb.append("Close:to-be: svside.ResponseWaitACK: ");
				sb
						.append(ss.csSrc.svside.responseWaitACK == 0
								&& ss.csDst.svside.responseWaitACK == 0 ? "true"
								: "FALSE");
				sb.append(" --- SRC:");
				sb.append(ss.csSrc.svside.responseWaitACK);
				sb.append("/DST:");
				sb.append(ss.csDst.svside.responseWaitACK);
				sb.append("\r\n");

				sb.append("Close:to-be: SRC.tblWaitResponse: ");
				// The verdict uses sizeActive, and the table's actual size is printed beside it
				// for comparison.
				sb.append(ss.csSrc.tblWaitResponse.sizeActive == 0 ? "true"
						: "FALSE");
				sb.append(" --- Active:");
				sb.append(ss.csSrc.tblWaitResponse.sizeActive);
				sb.append("/Actual:");
				sb.append(ss.csSrc.tblWaitResponse.size());
				sb.append("\r\n");
				sb.append("Close:to-be: DST.tblWaitResponse: ");
				sb.append(ss.csDst.tblWaitResponse.sizeActive == 0 ? "true"
						: "FALSE");
				sb.append(" --- Active:");
				sb.append(ss.csDst.tblWaitResponse.sizeActive);
				sb.append("/Actual:");
				sb.append(ss.csDst.tblWaitResponse.size());
				sb.append("\r\n");

				sb.append("Close:to-be: SRC.svside.tblWaitResponse: ");
				sb.append(ss.csSrc.svside.tblWaitResponse.sizeActive == 0 ? "true"
						: "FALSE");
				sb.append(" --- ");
				sb.append(ss.csSrc.svside.tblWaitResponse.sizeActive);
				sb.append('/');
				sb.append(ss.csSrc.svside.tblWaitResponse.size());
				sb.append("\r\n");
				sb.append("Close:to-be: DST.svside.tblWaitResponse: ");
				sb.append(ss.csDst.svside.tblWaitResponse.sizeActive == 0 ? "true"
						: "FALSE");
				sb.append(" --- ");
				sb.append(ss.csDst.svside.tblWaitResponse.sizeActive);
				sb.append('/');
				sb.append(ss.csDst.svside.tblWaitResponse.size());
				sb.append("\r\n");

				// The retry window ends 64 times T1 after the last response; 64L keeps the
				// arithmetic in long. Example: with T1 = 500 and the last response 10000 ms ago,
				// dif = 22000, so with bWaitRetry set the line reads FALSE with remain:22000.
				long dif = ss.ssph.timeLastResponse + 64L * ss.timerT1 - now;
				boolean done = !(ss.bWaitRetry && dif > 0);
				sb.append("Close:to-be: bWaitRetry: ");
				sb.append(done ? "true" : "FALSE");
				sb.append(" --- ");
				sb.append(ss.bWaitRetry ? "true" : "false");
				if (!done) {
					sb.append(" remain:");
					sb.append(dif);
				}
				sb.append("\r\n");

				// The same 64 times T1 window, counted from the phase-1 timestamp, blocks closing
				// only while no final response was received, none was sent on the server side, and
				// the window is still open.
				dif = ss.ssph.timePhase[1] + 64L * ss.timerT1 - now;
				done = !(!ss.bRecvFinalRes && !ss.bSentFinalResSv && dif > 0);
				sb.append("Close:to-be: Final-Response: ");
				sb.append(done ? "true" : "FALSE");
				sb.append(" --- ");
				if (!done) {
					sb.append(" remain:");
					sb.append(dif);
				}
				sb.append("\r\n");
			}
			sb.append("Close:Reserved: ");
			sb.append(ss.bReserveTerminateClose ? "true" : "FALSE");
			sb.append("\r\n");
			sb.append("Close:Reserved-CANCEL: ");
			sb.append(ss.bCancelReserved ? "true" : "FALSE");
			sb.append("\r\n");
			sb.append("Close:Start-Processing: ");
			sb.append(ss.flagClosing ? "true" : "FALSE");
			sb.append("\r\n");
			sb.append("Close:In-Processing: ");
			sb.append(ss.bClosed ? "true" : "FALSE");
			sb.append("\r\n");

			sb.append("\r\n");

			if (ss.sipex != null) {
				sb.append("Wait:In-Waiting: ");
				sb.append(ss.sipex.bWaitPacket ? "true" : "false");
				sb.append("\r\n");
				sb.append("Wait:Interrupted: ");
				sb.append(ss.sipex.bReceiveInterrupt ? "true" : "false");
				sb.append("\r\n");
				sb.append("Wait:Stacked/Session: ");
				sb.append(ss.sipex.sizeStackedPacket());
				sb.append(" / ");
				// The session count shown is cntReferenced minus one, the same figure
				// getSIPexDetail prints as active-session.
				sb.append(ss.sipex.cntReferenced - 1);
				sb.append("\r\n");
			}

			sb.append("Wait:Timer: ");
			sb.append(ss.timeWait);
			sb.append("\r\n");
			if (ss.ssph != null) {
				sb.append("Wait:Phase-Timeout: ");
				// Unlike the summary timeout line, this prints the raw remaining seconds, so after
				// expiry it turns negative, e.g. 3500 ms past prints -3.
				if (ss.ssph.timeOut[ss.ssph.phase] <= 0) {
					sb.append("unlimited");
				} else {
					sb.append((ss.getTimeoutExpire() - now) / 1000);
				}
				sb.append("\r\n");
				sb.append("Wait:Session-Phase: ");
				sb.append(ss.ssph.phase);
				sb.append(" (");
				sb.append(ss.ssplg.getPhasePhrase(ss.ssph.phase));
				sb.append(")");
				if (ss.ssph.bZombie)
					sb.append(" + Zombie");
				sb.append("\r\n");
			}

			sb.append("\r\n");

			if (ss.sipex != null) {
				sb.append("Thread:TID : ");
				sb.append(ss.sipex.tid);
				sb.append("\r\n");

				sb.append("Thread:Phase: ");
				// The labels are indexed by the thread phase, and any value outside 0 to 3 prints
				// "(Error)" instead of failing.
				String[] phaseLabels = { "Ready", "Running", "OnDeathbed",
						"ToDie" };
				int phase = ss.sipex.getPhase();
				sb.append(phase);
				if (phase >= 0 && phase < phaseLabels.length) {
					sb.append(" (");
					sb.append(phaseLabels[phase]);
					sb.append(")");
				} else {
					sb.append(" (Error)");
				}
				sb.append("\r\n");

				sb.append("Thread:isAlive: ");
				sb.append(ss.sipex.isAlive() ? "true" : "FALSE");
				sb.append("\r\n");
				sb.append("Thread:isDaemon: ");
				sb.append(ss.sipex.isDaemon());
				sb.append("\r\n");
				sb.append("Thread:isInterrupted: ");
				sb.append(ss.sipex.isInterrupted());
				sb.append("\r\n");
			}

			sb.append("\r\n");
			sb.append("SID:");
			sb.append(ss.sid);
			sb.append("\r\n");
		}
		// Every report, detailed or not, ends with an empty CRLF line.
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Lists the state of every RTP relay in the table.
	 */
	private String getRtpDetail(RTPexTable tblRtpex) {
		StringBuilder sb = new StringBuilder();
		MediaIndex idx = null;
		RTPex sender = null;
		RTPex rex = null;
		MediaIndex index;

		// The size is read once before the loop; a null entry adds only the blank separator line
		// that ends every entry.
		for (int i = 0, j = tblRtpex.size(); i < j; i++) {
			rex = (RTPex) tblRtpex.get(i);
			if (rex != null) {
				index = rex.getMediaIndex();
				// Media, transport, label and content come from the relay's media index, and an
				// index without media prints "media: unknown".
				if (index != null && index.media != null) {
					idx = index;
					sb.append("    media: ");
					sb.append(idx.media);
					sb.append("\r\n");

					if (idx.transport != null) {
						sb.append("    transport: ");
						sb.append(idx.transport);
						sb.append("\r\n");
					}

					if (idx.label != null) {
						sb.append("    a=label: ");
						sb.append(idx.label);
						sb.append("\r\n");
					}

					if (idx.content != null) {
						sb.append("    a=content: ");
						sb.append(idx.content);
						sb.append("\r\n");
					}
				} else {
					sb.append("    media: unknown");
					sb.append("\r\n");
				}

				// A negative payload type prints "-", and a name is appended only when
				// PayloadTypes knows the number.
				int payload = -1;
				payload = rex.getTypePayload();
				sb.append("    payload: ");
				if (payload >= 0) {
					sb.append(payload);
					String pstr = PayloadTypes.getPayloadTypeName(payload);
					if (pstr != null) {
						sb.append("  (");
						sb.append(pstr);
						sb.append(')');
					}
				} else {
					sb.append('-');
				}
				sb.append("\r\n");

				boolean onhold = rex.isOnHold();
				sb.append("    status: ");
				if (onhold) {
					sb.append("hold");
				} else {
					sb.append("active");
				}
				sb.append("\r\n");

				sb.append("    listen-port: ");
				sb.append(rex.getLocalPort());
				sb.append("\r\n");

				sb.append("    send-port: ");
				// The send-port line stays empty when the relay has no sender.
				sender = rex.getSender();
				if (sender != null) {
					sb.append(sender.getLocalPort());
				}
				sb.append("\r\n");

				AddrPort apTarget = rex.getTarget();
				if (apTarget != null) {
					sb.append("    target: ");
					sb.append(apTarget.toString());
					sb.append("\r\n");
				}

				long cntPacket = rex.getCntPacket();
				sb.append("    packet-count: ");
				sb.append(cntPacket);
				sb.append("\r\n");

				sb.append("    packet/sec: ");
				sb.append(rex.getPacketPerSec());
				sb.append("\r\n");

				// The current packet size is omitted for RTPexJNI relays; the buffer size below is
				// printed for every relay.
				if (!(rex instanceof RTPexJNI)) {
					int n = rex.getSizePacketCurrent();
					sb.append("    current size: ");
					sb.append(n);
					sb.append("\r\n");
				}

				int n = rex.getSizePacket();
				sb.append("    buffer size: ");
				sb.append(n);
				sb.append("\r\n");

				// The simple class name identifies the relay implementation, e.g. "x.y.RTPexJNI"
				// prints "RTPexJNI".
				String cname = rex.getClass().getName();
				int idx2 = cname.lastIndexOf('.');
				if (idx2 > 0) {
					cname = cname.substring(idx2 + 1);
				}
				sb.append("    rtpex plug-in: ");
				sb.append(cname);
				sb.append("\r\n");
			} // end of "if (rex is not null)"
			sb.append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Prints the counters of a SIPex; active-session is the reference count minus one, so 4
	 * references print 3.
	 */
	String getSIPexDetail(SIPex ss, boolean detail) {
		StringBuilder sb = new StringBuilder();

		sb.append("precreated: ");
		sb.append(ss.bPreCreated);
		sb.append("\r\n");

		sb.append("sid: ");
		sb.append(ss.sid);
		sb.append("\r\n");

		sb.append("active-session: ");
		sb.append(ss.cntReferenced - 1);
		sb.append("\r\n");

		sb.append("total-session: ");
		sb.append(ss.totalSessionStat);
		sb.append("\r\n");

		sb.append("active-msg-listener: ");
		sb.append(ss.countListeners());
		sb.append("\r\n");

		sb.append("listen-port: ");
		sb.append(ss.getLocalPort());
		sb.append("\r\n");

		sb.append("stacked-packet: ");
		sb.append(ss.sizeStackedPacket());
		sb.append("\r\n");

		return sb.toString();
	}

}
