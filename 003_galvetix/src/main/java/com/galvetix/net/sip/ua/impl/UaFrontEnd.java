/*
 * Runs an interactive console for a SIP user agent and reacts to that agent's session events. The
 * constructor starts a UaInterface thread that holds a back-reference to this object. prompt()
 * then reads one key at a time, and dispatch() routes it to an exec, show or test method that acts
 * on the selected session (sidCurrent/handlerCurrent). The public event methods share the same
 * fields and drive call forwarding between an incoming and an outgoing leg, the completion of a
 * pending REFER, auto-accept, auto-play, echo and a one-shot capture. Three tables tie media
 * helper threads and transfer relays to the InviteHandler they serve.
 */
package com.galvetix.net.sip.ua.impl;

import com.galvetix.common.Console;
import com.galvetix.common.ConsoleInterruptException;
import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.subscribe.refer.ReferRecordTable;
import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.UaInfo;
import com.galvetix.net.sip.ua.control.Transfer;
import com.galvetix.net.sip.ua.control.TransferList;
import com.galvetix.net.sip.ua.control.TransferRelay;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.ReferFrame;
import com.galvetix.net.sip.ua.handler.SubscribeFrame;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.io.RtpInputStream;
import com.galvetix.net.sip.ua.io.RtpOutputStream;
import com.galvetix.net.sip.ua.io.VoiceListener;
import com.galvetix.net.sip.ua.io.VoiceSpeaker;
import com.galvetix.net.sip.ua.management.UnknownCommandException;
import com.galvetix.net.sip.ua.management.plugins.sessionlist;
import com.galvetix.net.sip.ua.register.registerClientThread;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNresult;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.secure.keyring.KeyRing;
import com.galvetix.str.StrDate;
import com.galvetix.telephony.Dtmf;
import com.galvetix.thread.ThreadCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class UaFrontEnd
{
	public static final String PRODUCT_NAME = "One of SIP user-agent implementation";


	/**
	 * The user-agent thread that owns the sessions; every command and event reaches a session
	 * through it by sid.
	 */
	UaInterface uaif = null;
	Envrnmt env = null;
	Logging log = null;

	/**
	 * -1 means no session is selected. If a sid is set while handlerCurrent is still null, the
	 * status lines show the session as "is making". Commands that end or drop a session reset both
	 * fields together.
	 */
	int		sidCurrent = -1;
	HandlerPlugin	handlerCurrent = null;
	/**
	 * Maps an InviteHandler to the VoiceListener capturing its received audio, with at most one
	 * per handler. The session list marks a handler only while that thread isAlive.
	 */
	Hashtable	tblListener = new Hashtable();
	/**
	 * Maps an InviteHandler to the VoiceSpeaker playing a file into its RTP sender;
	 * execTransferSub closes and removes these entries before a relay starts.
	 */
	Hashtable	tblSpeaker = new Hashtable();
	/**
	 * Active transfer relays, searched by handler so that one session is never put into two
	 * transfers.
	 */
	TransferList	tblTransfer = new TransferList();
	/**
	 * Built on the first 'U' command and kept for later calls.
	 */
	UserDir		usrdir = null;
	RepeatDial	thRepeatDial = null;

	/**
	 * urlLast feeds redial, and fileLast is the fallback for a blank file prompt. urlAutoAccept is
	 * either "*" or the user part of a local URL. fileAutoPlay is played into auto-accepted calls.
	 */
	String		urlLast = null, fileLast = null, urlAutoAccept = null, fileAutoPlay = null;
	boolean		bAutoEcho = false;
	
	/**
	 * Forwarding target; null disables forwarding. The sids of the two forwarded legs are 0 while
	 * no pair is active, and bIncoming records that the pair was started from eventIncoming rather
	 * than eventStartRinging.
	 */
	String		urlForward = null;
	int		sidForwardIn = 0, sidForwardOut = 0;
	boolean		bIncoming = false;
	
	/**
	 * The single REFER being carried out; a newer REFER overwrites it, and it is cleared once
	 * reported as answered, failed or timed out.
	 */
	ReferRecord referrecord = null;
	
	/**
	 * Static, so every instance shares it. It is false while a one-shot capture is armed;
	 * execAutoCaptureFile arms it and eventAcceptedSDP consumes it.
	 */
	static boolean bAutoCaptured = true;
	/**
	 * Counts calls to eventAuthRequired.
	 */
	static int cnttest = 0;

	public UaFrontEnd(Envrnmt env, Logging log) throws Exception
	{
		this.env = env;
		this.log = log;
		
		// Product info is set up before the banner below reads it.
		UaInfo.set();
		System.out.println(ProductInfo.getProductName() + "  "
				+ ProductInfo.getVersion() + '/' + ProductInfo.getRevision());
		System.out.println(ProductInfo.getCopyright());
		System.out.println();


		uaif = new UaInterface(env, log);
		// The back-reference is assigned before start(), so it is already in place when the thread
		// begins.
		uaif.uafe = this;
		uaif.start();
	}

	/**
	 * Prints a one-line summary of the selection, covering three cases: no sid, a sid without a
	 * handler yet, or a handler with its hook, side and phase.
	 */
	void showStatus()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("------------------------------------------------\n");
		if (sidCurrent == -1) {
			buf.append("no current session");
		} else if (handlerCurrent == null) {
			buf.append("sid:" + sidCurrent + " is making.");
		} else {
			buf.append("sid:");
			buf.append(handlerCurrent.sid);

			if (handlerCurrent instanceof InviteHandler) {
				buf.append("  hook:");
				// statHook 0 is shown as "off" and any other value as "on"; the hook state exists
				// only on InviteHandler.
				if (((InviteHandler)handlerCurrent).statHook == 0) {
					buf.append("off");
				} else {
					buf.append("on");
				}
			}

			buf.append("  side:");
			if (handlerCurrent.statSide == 0) {
				buf.append("src");
			} else {
				buf.append("dst");
			}

			buf.append("  phase:");
			// The phase number indexes sessionlist.tblPhase directly, so a phase outside that
			// table throws here and the error is reported by prompt().
			buf.append(sessionlist.tblPhase[handlerCurrent.ssphase.phase]);
		}
		buf.append('\n');
		buf.append("------------------------------------------------");
		System.out.println(buf.toString());
	}

	/**
	 * Lists the keys that dispatch() handles; the two must be kept in step when a command is
	 * added.
	 */
	void showMenu()
	{
		StringBuffer buf = new StringBuffer();
		buf.append('\n');
		buf.append("session related:\n");
		buf.append("    d: dial             e: refer\n");
		buf.append("    j: join session     n: off hook for new session\n");
		buf.append("    o: on/off hook      r: redial\n");
		buf.append("    s: session switch   x: reject\n");
		buf.append("    f: flash hook       0-9,#,*: push DTMF\n");
		buf.append("    X: disconnect all   P: send PhoneAction\n");
		buf.append("    D: dial direct      F: set call forwarding\n");

		buf.append("transfer related:\n");
		buf.append("    t: transfer         S: stop transfer\n");
		buf.append("    R: play on transfer\n");

		buf.append("file related:\n");
		buf.append("    c: capture          p: play a file\n");
		buf.append("    C: auto capture\n");

		buf.append("information related:\n");
		buf.append("    i: information      l: session list\n");
		buf.append("    u: set ua-name      ?: menu\n");

		buf.append("management commands:\n");
		buf.append("    g: register         m: management\n");
		buf.append("    L: registed list    U: user directory\n");
		buf.append("    k: key management\n");

		buf.append("other commands:\n");
		buf.append("    q: quit             T: test\n");

		buf.append("dialing:\n");
		buf.append("    input SIP-url, or speed-dial-code as '#n'.\n");
		
		System.out.print(buf.toString());
	}

	/**
	 * Loops for as long as the user-agent thread reports existence, so quitting through execQuit
	 * ends this loop.
	 */
	public void prompt()
	{
		while(uaif.isExistence()) {
			System.out.println();
			showStatus();
			System.out.print("command> ");
			try {
				// A console interrupt is ignored and the prompt simply repeats. Any other error,
				// even one thrown by a command, is printed, and the loop goes on.
				dispatch(Console.getch());
			} catch (ConsoleInterruptException iex) {
			} catch (Throwable ex) {
				System.out.println(Logging.getExceptionMessage(ex));
				System.out.println();
			}
		}
	}

	/**
	 * Reads a sid and returns its handler. A non-number, an unknown sid or any other failure
	 * prints "invalid sid." and returns null instead of throwing. Callers cast the result to
	 * InviteHandler.
	 */
	HandlerPlugin consoleGetHandler(String msg) throws Exception
	{
		try {
			if (msg == null) {
				msg = "sid";
			}
			System.out.print(msg);
			System.out.print("> ");
			// Integer.parseInt throws on empty or non-numeric input; that exception lands in the
			// catch below together with an unknown sid.
			int sid = Integer.parseInt(Console.gets().trim());
			HandlerPlugin h;
			if((h = uaif.getHandler(sid)) == null) {
				throw new Exception();
			}
			return h;
		} catch (Exception ex) {
			System.out.println("invalid sid.");
			return null;
		}
	}

	/**
	 * Reads a file name; a blank answer reuses fileLast, which is null until a capture or play has
	 * succeeded.
	 */
	String consoleGetFile(String msg) throws Exception
	{		
		try {
			if (msg == null) {
				msg = "file";
			}
			System.out.print(msg);
			System.out.print("> ");

			String f = Console.gets().trim();
			if (f == null || f.length() == 0) {
				f = this.fileLast;
			}

			return f;
		} catch (Exception ex) {
			System.out.println("invalid input.");
			return null;
		}
	}

	/**
	 * Keys are case-sensitive: for example, 'd' dials via the server and 'D' dials directly. A
	 * carriage return is ignored, and any key not listed is tried as a DTMF tone before being
	 * rejected.
	 */
	void dispatch(int ch) throws Exception
	{
		switch (ch) {
		case 'd':	execDial(true);			break;
		case 'D':	execDial(false);		break;
		case 'o':	execOnOffHook();		break;
		case 'n':	execOffHookNewSession();	break;
		case 'f':	execFlashHook();		break;
		case 'r':	execReDial();			break;
		case 's':	execSessionSwitch();		break;
		case 'x':	execReject();			break;
		case 'c':	execCaptureFile();		break;
		case 'C':	execAutoCaptureFile();		break;
		case 'X':	execDisconnectAll();		break;
		case 'p':	execPlayFile();			break;
		case 't':	execTransfer();			break;
		case 'S':	execTransferStop();		break;
		case 'R':	execTransferPlay();		break;
		case 'i':	showInfo();			break;
		case 'l':	showSessionList();		break;
		case '?':	showMenu();			break;
		case 'j':	execJoin();			break;
		case 'e':	execRefer();			break;
		case 'q':	execQuit(); 			break;
		case 'u':	setUAname();			break;
		case 'm':	execManagement();		break;
		case 'g':	execRegister();			break;
		case 'L':	showRegistedList();		break;
		case 'P':	execSendPhoneAction();		break;
		case 'U':	menuUserDir();			break;
		case 'k':	execKeyManage();		break;
		case 'T':	execTest();			break;
		case 'F':	testSetUrlForward();	break;
		case '\r':
			break;
		default:
			if (Dtmf.isDTMF((char)ch)) {
				execPushDtmf((char)ch);
			} else {
				System.out.println("bad commnad ('?' is menu.)");
			}
		}
	}

	/**
	 * Builds the report in three separately guarded sections: the selected session, the listener
	 * and the agent itself. An exception cuts its own section short, but the text already appended
	 * and the later sections are still printed.
	 */
	void showInfo()
	{
		StringBuffer buf = new StringBuffer();

		try {
			buf.append("handler:\n");
	
			buf.append("    session:\n");
			if (sidCurrent == -1) {
				buf.append("        sid: no current session\n");
			} else {
				buf.append("        sid: ");
				buf.append(sidCurrent);
				if (handlerCurrent == null) {
					buf.append(" is making.\n");
				} else {
	
					buf.append('\n');
					buf.append("        call-id: ");
					buf.append(handlerCurrent.callid);
					buf.append('\n');
	
					buf.append("    url/addrss:\n");
					buf.append("        my-url: ");
					buf.append(handlerCurrent.urlMine);
					buf.append('\n');
					// Addresses that are not yet known are left out rather than printed as null.
					if (handlerCurrent.apMine != null) {
						buf.append("        my-ip: ");
						buf.append(handlerCurrent.apMine.toString());
						buf.append('\n');
					}
					buf.append("        your-url: ");
					buf.append(handlerCurrent.urlYou);
					buf.append('\n');
					buf.append("        contact-url: ");
					buf.append(handlerCurrent.urlContactMine);
					buf.append('\n');
					if (handlerCurrent.apTarget != null) {
						buf.append("        target-ip: ");
						buf.append(handlerCurrent.apTarget.toString());
						buf.append('\n');
					}

					buf.append("        local-port: ");
					buf.append(handlerCurrent.getLocalPort());
					buf.append('\n');
	
					buf.append("    status:\n");
					if (handlerCurrent instanceof InviteHandler) {
						buf.append("        hook: ");
						if (((InviteHandler)handlerCurrent).statHook == 0) {
							buf.append("off");
						} else {
							buf.append("on");
						}
						buf.append('\n');
					}

					buf.append("        side: ");
					if (handlerCurrent.statSide == 0) {
						buf.append("src");
					} else {
						buf.append("dst");
					}
					buf.append('\n');

					buf.append("        phase: ");
					buf.append(sessionlist.tblPhase[handlerCurrent.ssphase.phase]);
					buf.append('\n');

					buf.append("    time:\n");
					buf.append("        start-handler:  ");
					buf.append(new Date(handlerCurrent.timeStart));
					buf.append('\n');
					if (handlerCurrent instanceof InviteHandler) {
						InviteHandler h = (InviteHandler)handlerCurrent;
						long time;

						buf.append("        on-hook:        ");
						// timePhase slots 0 to 5 match the labels on-hook, off-hook,
						// start-inviting, start-ringing, start-talking and start-bye. A value of 0
						// or less means that phase was never reached and prints '-'.
						if ((time = h.ssphase.timePhase[0]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        off-hook:       ");
						if ((time = h.ssphase.timePhase[1]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        start-inviting: ");
						if ((time = h.ssphase.timePhase[2]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        start-ringing:  ");
						if ((time = h.ssphase.timePhase[3]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        start-talking:  ");
						if ((time = h.ssphase.timePhase[4]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        start-bye:      ");
						if ((time = h.ssphase.timePhase[5]) > 0) {
							buf.append(new Date(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');

						buf.append("        talk-length:    ");
						if ((time = h.getTalkLength()) > 0) {
							buf.append(StrDate.timeLength(time));
						} else {
							buf.append('-');
						}
						buf.append('\n');
					}
	
					buf.append("    packet:\n");
					buf.append("        count: ");
					buf.append(handlerCurrent.cntPacket);
					buf.append('\n');
					buf.append("        stacked-count: ");
					buf.append(handlerCurrent.stackPacket.size());
					buf.append('\n');

					// A negative resend count means nothing is scheduled, so the next-time line is
					// omitted.
					int resendCount = handlerCurrent.getResendCount();
					buf.append("        resend-cnt: ");
					buf.append(resendCount);
					buf.append('\n');
					if(resendCount >= 0){
						buf.append("        next-time: ");
						buf.append(new Date(handlerCurrent.getResendNextTime()));
						buf.append('\n');
					}

					if (handlerCurrent instanceof InviteHandler) {
						InviteHandler ih = (InviteHandler)handlerCurrent;
						RTPsender rs = ih.getRtpSender();
						if (rs != null) {
							buf.append("    rtp-sender:\n");
							buf.append("        tid:");
							buf.append(rs.tid);
							buf.append('\n');
							buf.append("        listen-port: ");
							buf.append(rs.getLocalPort());
							buf.append('\n');
							// Target and stack figures are printed only while the sender runs; a
							// stopped sender shows only its tid and port.
							if (rs.isRunning()) {
								buf.append("        target: ");
								buf.append(rs.getTarget().toString());
								buf.append('\n');
								buf.append("        stack-size: ");
								buf.append(rs.stack.sizeStack);
								buf.append('\n');
								buf.append("        stacked-count: ");
								buf.append(rs.getCurrentStackCount());
								buf.append('\n');
								buf.append("        packet-time: ");
								buf.append(rs.packettime);
								buf.append('\n');
								buf.append("        payload-type: ");
								buf.append(PayloadTypes.getPayloadTypeName(rs.payloadType));
								buf.append('\n');
								buf.append("        packet-count: ");
								buf.append(rs.cntPacket);
								buf.append('\n');
								buf.append("        packet/sec: ");
								buf.append(rs.getPacketPerSec());
								buf.append('\n');
							}
						}
	
						RTPreceiver rr =ih.getRtpReceiver();
						if (rr != null) {
							buf.append("    rtp-receiver:\n");
							buf.append("        tid:");
							buf.append(rr.tid);
							buf.append('\n');
							buf.append("        listen-port: ");
							buf.append(rr.getLocalPort());
							buf.append('\n');
							if (rr.isRunning()) {
								buf.append("        stack-size: ");
								buf.append(rr.stack.sizeStack);
								buf.append('\n');
								buf.append("        stacked-count: ");
								buf.append(rr.getCurrentStackCount());
								buf.append('\n');
								buf.append("        payload-type: ");
								buf.append(PayloadTypes.getPayloadTypeName(rr.payloadType));
								buf.append('\n');
								buf.append("        packet-count: ");
								buf.append(rr.cntPacket);
								buf.append('\n');
								buf.append("        packet/sec: ");
								buf.append(rr.getPacketPerSec());
								buf.append('\n');
							}
						}
					}
				}
			}
	
		} catch (Exception ex) {
		}
		
		try {
	
			buf.append("listener:\n");
			buf.append("    startup-time: ");
			buf.append(new Date(uaif.timeStart));
			buf.append('\n');
			buf.append("    life-length: ");
			// Uptime is the difference between now and uaif.timeStart, formatted by
			// StrDate.timeLength.
			buf.append(StrDate.timeLength(System.currentTimeMillis()-uaif.timeStart));
			buf.append('\n');
	
			buf.append("    listen-port: ");
			buf.append(uaif.getLocalPort());
			buf.append('\n');
		

			buf.append("interface: ");
			buf.append(Util.ifList(uaif));
			buf.append('\n');
				
	
			if (uaif.apProxy != null) {
				buf.append("    proxy: ");
				buf.append(uaif.apProxy.toString());
				buf.append('\n');
			}
			
			{
				registerClientThread rc = null;
				
				// The register line appears only when a register client is configured.
				if ((rc = uaif.getRegisterClient()) != null) {
					buf.append("    register-record: ");
					buf.append(rc.getSize());
					buf.append('\n');
				}
	
				buf.append("    session-active: ");
				buf.append(HandlerPlugin.cntActiveSession);
				buf.append('\n');
				buf.append("    session-total: ");
				buf.append(HandlerPlugin.sidLatest);
				buf.append('\n');
			}
			buf.append('\n');
	
		} catch (Exception ex) {
		}

		try {
	
			buf.append("user-agent:\n");

			buf.append("    ua-name: ");
			buf.append(ProductInfo.getProductName());
			buf.append('\n');
			buf.append("    version: ");
			buf.append(ProductInfo.getVersion());
			buf.append('/');
			buf.append(ProductInfo.getRevision());
			buf.append('\n');
			buf.append("    copyright: ");
			buf.append(ProductInfo.getCopyright());
			buf.append('\n');

			buf.append("    startup-user: ");
			buf.append(System.getProperty("user.name"));
			buf.append('\n');
			buf.append("    work-directory: ");
			buf.append(System.getProperty("user.dir"));
			buf.append('\n');
	
			buf.append("    os-name: ");
			buf.append(System.getProperty("os.name"));
			buf.append('\n');
			buf.append("    os-ver: ");
			buf.append(System.getProperty("os.version"));
			buf.append('\n');
			buf.append("    java-ver: ");
			buf.append(System.getProperty("java.version"));
			buf.append('\n');
	
		} catch (Exception ex) {
		}
		System.out.println();
		System.out.println(buf.toString());
	}

	/**
	 * Prints one fixed-width row per InviteHandler; sessions of other handler types are skipped
	 * but still counted in the total.
	 */
	void showSessionList()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("\n  SID S  URL                      Phase     Hook  Talk-time  P C Sst  Rst\n");
		buf.append("=====+=+========================+==========+=====+==========+=+=+====+===\n");

		for (Enumeration e = uaif.getSessionElements(); e.hasMoreElements();) {
			SIPthread ss = (SIPthread)e.nextElement();
			if (ss != null) {
				if (ss instanceof InviteHandler) {
					InviteHandler h = (InviteHandler)ss;
					String win;

					// '*' marks the selected session.
					if (handlerCurrent != null && handlerCurrent.sid == h.sid) {
						buf.append('*');
					} else {
						buf.append(' ');
					}

					// Pads and cuts to four characters: sid 7 becomes "7   " and sid 12345 becomes
					// "1234".
					buf.append((win= h.sid + "   ").substring(0, 4));
					buf.append('|');

					if (h.statSide == 0) {
						buf.append('S');
					} else {
						buf.append('D');
					}
					buf.append("| ");

					if (h.urlYou == null) {
						win = "----";
					} else {
						// Drops the first four characters of the remote URL, e.g. "sip:100@host"
						// becomes "100@host". The result is then padded or cut to 23 columns.
						win = h.urlYou.substring(4);
					}
					buf.append((win + "                       ").substring(0,23));
					buf.append("| ");

					buf.append(win =
					       (sessionlist.tblPhase[h.ssphase.phase] + "        ").substring(0, 8));
					buf.append(" | ");

					if (h.statHook == 1) {
						buf.append("On ");
					} else {
						buf.append("Off");
					}
					buf.append(" | ");

					long time = h.getTalkLength();
					if (time > 0) {
						buf.append(StrDate.timeLength(time));
					} else {
						buf.append("--------");
					}
					buf.append(" |");

					ThreadCommon x;
					// The P column is marked when a live file player feeds this session, and the C
					// column when a live capture reads from it.
					x = (ThreadCommon)tblSpeaker.get(h);
					if (x == null || !x.isAlive()) {
						buf.append(' ');
					} else {
						buf.append('X');
					}
					buf.append('|');

					x = (ThreadCommon)tblListener.get(h);
					if (x == null || !x.isAlive()) {
						buf.append(' ');
					} else {
						buf.append('X');
					}
					buf.append('|');

					// Sst and Rst show the stack ids of the RTP sender and receiver, or blanks
					// when either is missing.
					if (h.rtpSender != null && h.rtpSender.stack != null) {
						win = String.valueOf(h.rtpSender.stack.stid);
					} else {
						win = "";
					}
					buf.append((win + "    ").substring(0,4));
					buf.append('|');

					if (h.rtpReceiver != null && h.rtpReceiver.stack != null) {
						win = String.valueOf(h.rtpReceiver.stack.stid);
					} else {
						win = "";
					}
					buf.append((win + "    ").substring(0,4));

					buf.append('\n');
				}
			}
		}
		buf.append("=====+=+========================+==========+=====+==========+=+=+====+===\n");
		buf.append("total " + uaif.getSessionCount() + " session(s)\n");
		System.out.print(buf.toString());
	}

	void execDial(boolean bViaServer) throws Exception
	{
		execDialSub(null, bViaServer);
	}

	/**
	 * Redial passes urlLast; before any dial it is null, so execDialSub prompts as 'd' would.
	 */
	void execReDial() throws Exception
	{
		execDialSub(urlLast, true);
	}

	/**
	 * Dials from the selected InviteHandler, which must be in phase 1 (off hook). A null or empty
	 * url makes it prompt, and if the answer is blank or an unknown speed code nothing is dialled.
	 */
	void execDialSub(String url, boolean bViaServer) throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h.ssphase.phase != 1) {
			System.out.println("it is not off hook.");
			return;
		}

		if (url == null || url.length() == 0) {
			System.out.print("url> ");
			url = Console.gets().trim();

			// A speed code such as "#3" becomes the environment key "speed.3"; a lone "#" is
			// dialled as typed.
			if (url.startsWith("#") && url.length() >= 2) {
				url = env.getStr("speed."+ url.substring(1));
			}

			if (url == null || url.length() == 0) {
				return;
			}
		}

		h.doDial(url, bViaServer);
		System.out.print("dialing '" + h.urlYou + "' ");
		if (bViaServer) {
			System.out.println("via server");
		} else {
			System.out.println("directly");
		}

		// The resolved URL is stored, so a later redial repeats the target without looking the
		// speed code up again.
		urlLast = url;
	}

	/**
	 * Rejects the selected call and clears the selection, so later commands need 'n' or 's' first.
	 */
	void execReject() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		System.out.println("rejecting sid:" + h.sid);

		h.doReject();

		sidCurrent = -1;
		handlerCurrent = null;
	}

	void execOffHookNewSession() throws Exception
	{
		// doOffHook creates a new session and returns its sid, which becomes the selection.
		sidCurrent = uaif.doOffHook();
		handlerCurrent = uaif.getHandler(sidCurrent);
	}

	/**
	 * Toggles the hook state. When the hook is on it takes the same session off hook. Otherwise it
	 * closes any capture and playback, hangs up and clears the selection.
	 */
	void execOnOffHook() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h.statHook == 1) {
			uaif.doOffHook(h.sid);
		} else {
			// Media threads are closed and removed before hanging up, so none is left tied to the
			// ended session.
			VoiceListener v = (VoiceListener)tblListener.get(h);
			if (v != null) {
				v.close();
				tblListener.remove(h);
				System.out.println("capture file of sid."+ sidCurrent +" is closed.");
			}
			VoiceSpeaker s = (VoiceSpeaker)tblSpeaker.get(h);
			if (s != null) {
				s.close();
				tblSpeaker.remove(h);
				System.out.println("play file of sid."+ sidCurrent +" is closed.");
			}

			try {
				uaif.doOnHook(h.sid);
			} catch (Exception ex) {
				System.out.println("already on-hooked");
			}

			sidCurrent = -1;
			handlerCurrent = null;
		}

	}

	/**
	 * Stops repeat dialing, asks the user-agent thread to wind down and waits for it with join().
	 * When that thread stops existing, the prompt loop ends.
	 */
	void execQuit() throws Exception
	{
		System.out.println("disconnecting");

		if (thRepeatDial != null) {
			thRepeatDial.toDie();
		}
		uaif.toOnDeathbed();
		try {
			uaif.join();
		} catch (Exception ex) {
			System.out.println("interrupted");
		}

		sidCurrent = -1;
		handlerCurrent = null;
	}

	/**
	 * Changes the selection only when the sid maps to a handler; bad input keeps the old
	 * selection.
	 */
	void execSessionSwitch()
	{
		System.out.print("sid> ");
		try {
			int sid = Integer.parseInt(Console.gets().trim());
			HandlerPlugin h = uaif.getHandler(sid);
			if (h != null) {
				sidCurrent = sid;
				handlerCurrent = h;
			} else {
				System.out.println("invalid sid.");
			}
		} catch (Exception ex) {
			System.out.println("invalid sid.");
		}
	}

	/**
	 * Both the current session and the typed one must be handled by doJoin; the current one has to
	 * be talking (phase 4).
	 */
	void execJoin() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}
		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h.ssphase.phase != 4) {
			System.out.println("it is not talking.");
			return;
		}

		System.out.print("join-sid> ");
		try {
			int sid = Integer.parseInt(Console.gets().trim());
			// Any failure here, whether in parsing, in the cast or from doJoin, is reported as
			// "invalid sid.".
			InviteHandler hh = (InviteHandler)uaif.getHandler(sid);
			uaif.doJoin(sidCurrent, sid);
			System.out.println("joinning '" + h.urlYou + "' & '"
						+ hh.urlYou + '\'');
		} catch (Exception ex) {
			System.out.println("invalid sid.");
		}
	}

	/**
	 * Toggles capture. If a capture runs for the selected session it is closed and nothing else
	 * happens. Otherwise a new one starts, but only in the talking phase, to a typed file or to
	 * fileLast.
	 */
	void execCaptureFile() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h == null) {
			return;
		}

		VoiceListener v = (VoiceListener)tblListener.get(h);
		if (v != null) {
			v.close();
			tblListener.remove(h);
			System.out.println("capture file of sid."+ sidCurrent +" is closed.");
			return;
		}

		if (h.ssphase.phase != 4) {
			System.out.println("it is not talking.");
			return;
		}

		System.out.print("file> ");
		String f = Console.gets().trim();
		if (f == null || f.length() == 0) {
			f = this.fileLast;
			if (f == null || f.length() == 0) {
				return;
			}
		}
		doCaptureFile(sidCurrent, f);
	}

	/**
	 * Flips the shared flag: setting it to false arms a single automatic capture on the next
	 * accepted SDP.
	 */
	void execAutoCaptureFile() throws Exception
	{		
		if (bAutoCaptured) {
			System.out.println("auto capture is enabled");
			bAutoCaptured = false;
		} else {
			System.out.println("auto capture is disabled");
			bAutoCaptured = true;
		}
	}

	/**
	 * Starts writing the received audio of session sid to file f, and replaces any capture already
	 * running for that handler.
	 */
	void doCaptureFile(int sid, String f) throws Exception
	{

		InviteHandler h = (InviteHandler)uaif.getHandler(sid);
		if (h == null) {
			return;
		}

		// The receiver is started here when it reports ready, since a capture needs incoming
		// packets.
		if (h.rtpReceiver != null && h.rtpReceiver.isReady()) {
			h.rtpReceiver.start();
		}

		// The file is opened before the old listener is closed, so a bad path leaves an existing
		// capture running. FileOutputStream creates the file or truncates it.
		FileOutputStream s = new FileOutputStream(f);
		VoiceListener o = (VoiceListener)tblListener.get(h);
		if (o != null) {
			o.close();
		}
		RtpInputStream i = new RtpInputStream(h.rtpReceiver, 0L);
		VoiceListener v = new VoiceListener(s, i);
		// put() replaces the closed listener's entry, which keeps one listener per handler.
		tblListener.put(h, v);
		v.start();
		System.out.println("'"+ f +"' is capturing at session."+ sid);

		this.fileLast = f;
	}

	/**
	 * Toggles playback in the same way as capture: a running player is closed, and otherwise a
	 * file is played into the session's RTP sender while it is talking.
	 */
	void execPlayFile() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		VoiceSpeaker s = (VoiceSpeaker)tblSpeaker.get(h);
		if (s != null) {
			s.close();
			tblSpeaker.remove(h);
			System.out.println("play file of sid."+ sidCurrent +" is closed.");
			return;
		}

		if (h.ssphase.phase != 4) {
			System.out.println("it is not talking.");
			return;
		}

		System.out.print("file> ");
		String f = Console.gets().trim();
		if (f == null || f.length() == 0) {
			f = this.fileLast;
			if (f == null || f.length() == 0) {
				return;
			}
		}

		// An unreadable file is reported and leaves the speaker table unchanged.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
		} catch (Exception ex) {
			System.out.println("can not open '"+ f +"'.");
			return;
		}

		RtpOutputStream os = new RtpOutputStream(h.rtpSender);
		s = new VoiceSpeaker(fin, os);
		
		tblSpeaker.put(h, s);
		s.start();
		System.out.println("'"+ f +"' is playing.");

		this.fileLast = f;
	}

	/**
	 * Sends a REFER from the selected session, which must be a ReferFrame; a "#n" speed code
	 * resolves exactly as in dialing.
	 */
	void execRefer() throws Exception
	{		
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof ReferFrame)) {
			return;
		}

		ReferFrame h = (ReferFrame)handlerCurrent;

		System.out.print("refer-url> ");
		String url = Console.gets().trim();

		if (url.startsWith("#") && url.length() >= 2) {
			url = env.getStr("speed."+ url.substring(1));
		}
		
		if (url != null && url.length() != 0) {
			h.sendREFER(url);
			System.out.println("refering '" + url + '\'');
		}
	}

	/**
	 * Adds a registration through the register client. An expiry that cannot be parsed becomes
	 * 3600, and any exception from append() counts as failure.
	 */
	void execRegister() throws Exception
	{		
		registerClientThread rc = uaif.getRegisterClient();

		if (rc != null) {
			System.out.print("alias-uri> ");
			String auri = Console.gets().trim();
			System.out.print("contact-uri> ");
			String curi = Console.gets().trim();
			System.out.print("expire> ");
			long expire;
			try {
				expire = Long.parseLong(Console.gets().trim());
			} catch (Exception ex) {
				expire = 3600;
			}
	
			boolean b;
			try {
				b = rc.append(null, auri, curi, expire);
			} catch (Exception ex) {
				b = false;
			}
			if (b) {
				System.out.println("succeeded");
			} else {
				System.out.println("failed");
			}
		} else {
			System.out.println("please, set 'net.register' on environment file.");
		}
	}

	/**
	 * Passes one command line to the management layer. An unknown command and other errors get
	 * separate messages, and a blank line does nothing.
	 */
	void execManagement() throws Exception
	{		
		System.out.print("mng-command> ");
		String cmd = Console.gets().trim();
		if (cmd.length() == 0) {
			return;
		}

		try {
			String msg = uaif.doManagement(cmd);
			System.out.println(msg);
		} catch (UnknownCommandException ex) {
			System.out.println("Unknown management command.");
		} catch (Exception ex) {
			System.out.println("command execute error.");
		}
	}

	/**
	 * Flash hook and DTMF both require the selected InviteHandler to be talking (phase 4).
	 */
	void execFlashHook() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h.ssphase.phase != 4) {
			System.out.println("it is not talking.");
			return;
		}

		h.doFlashHook();
	}

	void execPushDtmf(char dtmf) throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return;
		}

		InviteHandler h = (InviteHandler)handlerCurrent;
		if (h.ssphase.phase != 4) {
			System.out.println("it is not talking.");
			return;
		}

		h.doPush(dtmf);

	}

	void execSetUserUrl() throws Exception
	{		
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}

		System.out.print("my-url> ");
		String url = Console.gets().trim();

		uaif.setUserUrl(handlerCurrent.sid, url);
	}

	void showRegistedList() throws Exception
	{
		registerClientThread rc = uaif.getRegisterClient();
		if (rc != null) {
			System.out.println(rc.makeList());
		}
	}

	/**
	 * Reads two sids; if either is invalid, consoleGetHandler has already printed why and nothing
	 * is done.
	 */
	void execTransfer() throws Exception
	{		
		InviteHandler h1 = (InviteHandler)consoleGetHandler("sid1");
		if (h1 == null) {
			return;
		}
		InviteHandler h2 = (InviteHandler)consoleGetHandler("sid2");
		if (h2 == null) {
			return;
		}
		execTransferSub(h1, h2);
	}

	/**
	 * Starts a relay between two sessions once TransferRelay.isPrepared accepts them. The same
	 * handler may be passed twice, which is how auto-echo loops a call back to itself.
	 */
	void execTransferSub(InviteHandler h1, InviteHandler h2) throws Exception
	{		
		if (!TransferRelay.isPrepared(h1, h2)) {
			System.out.println("they are not prepared for transfer.");
			return;
		}

		// Each handler may belong to only one transfer; an existing transfer for either side is
		// reported with its pair of sids.
		Transfer x = tblTransfer.getByHandler(h1);
		if (x != null) {
			System.out.println(h1.sid +"is already transferred as "
							+ x.sh1.sid +"/"+ x.sh2.sid);
			return;
		}
		x = tblTransfer.getByHandler(h2);
		if (x != null) {
			System.out.println(h2.sid +"is already transferred as "
							+ x.sh1.sid +"/"+ x.sh2.sid);
			return;
		}

		// File players on both sessions are stopped so that only the relay feeds their senders.
		VoiceSpeaker sp = null;
		sp = (VoiceSpeaker)tblSpeaker.get(h1);
		if (sp != null) {
			sp.close();
			tblSpeaker.remove(h1);
		}
		sp = (VoiceSpeaker)tblSpeaker.get(h2);
		if (sp != null) {
			sp.close();
			tblSpeaker.remove(h2);
		}

		x = new TransferRelay(h1, h2);
		tblTransfer.add(x);
		System.out.println("transid="+ x.transid);
	}

	void execTransferStop() throws Exception
	{		
		InviteHandler h1 = (InviteHandler)consoleGetHandler("sid1");
		if (h1 == null) {
			return;
		}
		InviteHandler h2 = (InviteHandler)consoleGetHandler("sid2");
		if (h2 == null) {
			return;
		}

		// removeByHandler finds the transfer for exactly this pair; doTranStop is called only
		// after it has left the table.
		Transfer x = tblTransfer.removeByHandler(h1, h2);
		if (x == null) {
			System.out.println(h1.sid +" and "+ h2.sid +" are not transferred.");
			return;
		}
		x.doTranStop();
		x = null;
	}

	/**
	 * Plays a file into one side of an existing transfer. A blank or invalid third sid makes the
	 * target fall back to the selected session.
	 */
	void execTransferPlay() throws Exception
	{		
		InviteHandler h1 = (InviteHandler)consoleGetHandler("sid1");
		if (h1 == null) {
			return;
		}
		InviteHandler h2 = (InviteHandler)consoleGetHandler("sid2");
		if (h2 == null) {
			return;
		}
		InviteHandler h = (InviteHandler)consoleGetHandler("target");
		if (h == null) {
			h = (InviteHandler)handlerCurrent;
		}
		Transfer x = tblTransfer.getByHandler(h1, h2);
		if (x == null) {
			System.out.println(h1.sid +" and "+ h2.sid +" are not transferred.");
			return;
		}
		String fname = consoleGetFile(null);
		if (fname == null) {
			return;
		}
		File f = new File(fname);
		if (!f.exists()) {
			System.out.println("can not open '"+ fname +"'.");
			return;
		}
		FileInputStream fin = new FileInputStream(f);
		// The whole file is read into one array sized by its length, so its size must fit in an
		// int.
		byte[] buf = new byte[(int)f.length()];
		fin.read(buf);
		fin.close();
		fileLast = fname;
		System.out.print("playing....");
		// buttIn receives the target handler and the whole buffer; "done" is printed once the call
		// returns.
		x.buttIn(h, buf);
		System.out.println("done");
	}

	void execSendPhoneAction() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}
		
		System.out.print("phoneaction> ");
		String value = Console.gets().trim();

		handlerCurrent.sendPhoneAction(value);
	}
	
	/**
	 * The selection is cleared before closeAllSession, so it never points at a closed session.
	 */
	void execDisconnectAll() throws Exception
	{
		sidCurrent = -1;
		handlerCurrent = null;
		uaif.closeAllSession();
	}

	void setUAname() throws Exception
	{		
		System.out.print("ua-name> ");
		ProductInfo.setProductName(Console.gets().trim());
	}


	/**
	 * Decides whether session sid is answered automatically. "*" accepts every session. Otherwise
	 * the user part of the session's URL must equal urlAutoAccept, and null or empty disables the
	 * check.
	 */
	public boolean isAutoAccept(int sid)
	{
		if (urlAutoAccept != null && urlAutoAccept.length() > 0) {

			if (urlAutoAccept.equals("*")) {
				return true;
			}

			String url = uaif.getUserUrl(sid);
			if (url != null) {
				// For example, the URI "sip:100@host" loses its first four characters and becomes
				// "100@host", and the cut at '@' (index 3) leaves "100", which matches an
				// urlAutoAccept of "100". An '@' at index 0 is not cut.
				url = SIPprotocol.getUri(url).substring(4);
				int idx = url.indexOf('@');
				if (idx > 0) {
					url = url.substring(0, idx);
				}
				if (this.urlAutoAccept.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Handles a new incoming call. Either it rings locally, or it starts a forwarded outgoing leg
	 * that carries the caller's SDP.
	 */
	public void eventIncoming(int sid, String uri, Sdp s)
	{
		try {
			// Forwarding starts only when no pair is active, a target is set, the caller is not
			// the target itself (which would loop) and the net.sip.event.incoming flag is on.
			if (this.sidForwardIn == 0 && this.urlForward != null
					&& !this.urlForward.equals(uri) && 
					env.getFlag("net.sip.event.incoming", false)) {
				
				bIncoming = true;
				this.sidForwardIn = sid;
				this.sidForwardOut = uaif.doOffHook();
				InviteHandler ih = (InviteHandler) uaif.getHandler(this.sidForwardOut);
				// The caller's SDP is offered on the outgoing leg, so media can be negotiated end
				// to end.
				ih.setSDP(s);
				ih.doDial(this.urlForward);
			} else {
				InviteHandler ih = (InviteHandler) uaif.getHandler(sid);
				ih.doRinging();
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * Reacts to ringing. On an incoming-forward pair, ringing on the outgoing leg is mirrored to
	 * the caller with its code and SDP. Otherwise it may start a forward pair itself, or take the
	 * call off hook when auto-accept applies.
	 */
	public void eventStartRinging(int sid, String uri, int code, Sdp s)
	{
		try {
			if (bIncoming == true) {
				if (sid == this.sidForwardOut) {
					InviteHandler ih = (InviteHandler) uaif.getHandler(this.sidForwardIn);
					ih.setSDP(s);
					ih.doRinging(code);
				}
			} else {
				// This forward path dials the target without copying SDP and leaves bIncoming
				// false, so eventStartTalking later bridges the legs with a transfer relay.
				if (this.sidForwardIn == 0 && this.urlForward != null && !this.urlForward.equals(uri)) {
					this.sidForwardIn = sid;
					this.sidForwardOut = uaif.doOffHook();
					uaif.doDial(this.sidForwardOut, this.urlForward);
				} else if (uaif.getCallSide(sid) == 1 && isAutoAccept(sid)) {
					uaif.doOffHook(sid);
				}
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * Reacts to a session starting to talk. It answers a pending REFER with 200, completes a
	 * forward pair, or applies auto-play or auto-echo to an auto-accepted call.
	 */
	public void eventStartTalking(int sid, Sdp s)
	{
		try {
			// The REFER is reported as successful only for the session that was dialed on its
			// behalf.
			if (referrecord != null && referrecord.hRefer.sid == sid) {
				((ReferFrame)referrecord.hRequester).doResponseReferred(referrecord.srid, 200);
				referrecord = null;
			}
			if (bIncoming == true) {
				if (sid == this.sidForwardOut) {
					InviteHandler ih = (InviteHandler) uaif.getHandler(this.sidForwardIn);
					ih.setSDP(s);
					ih.doOffHook();
				}
			} else {
				// In the non-incoming forward path, the incoming leg is answered if it is still on
				// hook, and then both legs are joined with a transfer relay.
				if (this.sidForwardIn == sid || this.sidForwardOut == sid) {
					InviteHandler inh = (InviteHandler) uaif.getHandler(sidForwardIn);
					InviteHandler outh = (InviteHandler) uaif.getHandler(sidForwardOut);
					if (inh.isOffHook() == false) {
						inh.doOffHook();
					}
					execTransferSub(inh, outh);
				} else if (isAutoAccept(sid)) {
					if (this.fileAutoPlay != null && this.fileAutoPlay.length() > 0) {
						// Registration is done under the tblSpeaker lock, so this event and the
						// console do not interleave their table updates here. Auto-play takes
						// precedence over auto-echo.
						synchronized (tblSpeaker) {
							InviteHandler h = (InviteHandler) uaif.getHandler(sid);
							RtpOutputStream os = new RtpOutputStream(h.rtpSender);
							FileInputStream s1 = new FileInputStream(fileAutoPlay);
							VoiceSpeaker vs = new VoiceSpeaker(s1, os);
							tblSpeaker.put(h, vs);
							vs.start();
						}
					} else if (bAutoEcho) {
						InviteHandler h = (InviteHandler) uaif.getHandler(sid);
						execTransferSub(h, h);
					}
				}
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * On a forwarded pair with net.sip.event.reinvite on, the new SDP is re-offered on the other
	 * leg. Otherwise the re-INVITE is answered locally.
	 */
	public void eventReINVITE(int sid, Sdp s)
	{
		try {
			if (bIncoming == true && (sidForwardIn == sid || sidForwardOut == sid)
					&& env.getFlag("net.sip.event.reinvite", false)) {
				int sidOther = 0;
				if (sidForwardIn == sid) {
					sidOther = sidForwardOut;
				} else if (sidForwardOut == sid) {
					sidOther = sidForwardIn;
				}
				InviteHandler ih = (InviteHandler) uaif.getHandler(sidOther);
				ih.setSDP(s);
				ih.sendINVITE();
			} else {
				InviteHandler ih = (InviteHandler) uaif.getHandler(sid);
				ih.doRespondReInvite();
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * Relays the answer to a forwarded re-INVITE back to the leg that asked, keeping the same
	 * status code and SDP. Outside a forwarded pair nothing is done.
	 */
	public void eventResReINVITE(int sid, int code, Sdp s)
	{
		try {
			if (bIncoming == true && (sidForwardIn == sid || sidForwardOut == sid)
					&& env.getFlag("net.sip.event.reinvite", false)) {
				int sidOther = 0;
				if (sidForwardIn == sid) {
					sidOther = sidForwardOut;
				} else if (sidForwardOut == sid) {
					sidOther = sidForwardIn;
				}
				InviteHandler ih = (InviteHandler) uaif.getHandler(sidOther);
				ih.setSDP(s);
				ih.doRespondReInvite(code);
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * Cleans up after a session ends. It drops the selection if that session was selected, reports
	 * a failed REFER, and hangs up the other leg of a forward pair.
	 */
	public void eventEndTalking(int sid, int code)
	{
		if (sidCurrent == sid)
		{
			sidCurrent = -1;
			handlerCurrent = null;
		}
		try {

			// A code of 0 sends no REFER report; eventStartTalking already answered 200 for that
			// case.
			if (code != 0 && referrecord != null && referrecord.hRefer.sid == sid) {
				int refcode;
				InviteHandler h = (InviteHandler) uaif.getHandler(sid);
				// An error recorded on the session wins; otherwise end code 2 maps to SIP 487,
				// code 4 to 408 and every other code to 603.
				if (h.ssphase.error > 0) {
					refcode = h.ssphase.error;
				} else {
					if (code == 2) {
						refcode = 487;
					} else if (code == 4) {
						refcode = 408;
					} else {
						refcode = 603;
					}
				}
				((ReferFrame)referrecord.hRequester).doResponseReferred(referrecord.srid, refcode);
				referrecord = null;
			}
			int sidOther = 0;
			if (sidForwardIn == sid) {
				sidOther = sidForwardOut;
			} else if (sidForwardOut == sid) {
				sidOther = sidForwardIn;
			}
			// The pair is cleared before the other leg is hung up, so the end event of that leg
			// finds no partner and does not recurse.
			if (sidOther != 0) {
				sidForwardOut = sidForwardIn = 0; 
				bIncoming = false;
				InviteHandler h = (InviteHandler) uaif.getHandler(sidOther);
				if (h != null && h.isOffHook()) {
					h.doOnHook();
				}
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * A packet timeout on the session dialed for a REFER is reported to the requester, and the
	 * pending record is dropped.
	 */
	public void eventPacketReceivingTimeOut(int sid, int code)
	{
		try {
		if (referrecord != null && referrecord.hRefer.sid == sid) {
			((ReferFrame)referrecord.hRequester).doTimeoutReferred(referrecord.srid);
			referrecord = null;
		}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}

	}

	/**
	 * Fires the armed one-shot capture into "x.ul" in the working directory, then disarms it
	 * before starting so that one capture runs per arming.
	 */
	public void eventAcceptedSDP(int sid, Sdp s)
	{
		if(bAutoCaptured == false){
			bAutoCaptured = true;
			try {
				doCaptureFile(sid, "x.ul");
			} catch (Exception e) {
				log.println(e);
			}
		}
	}
	
	/**
	 * Synchronized so the call counter is updated under this object's lock; a failure building the
	 * record returns null.
	 */
	public synchronized KeyRecord eventAuthRequired(int sid, String realm, String user, String nonce, String uri, String method)
	{
		cnttest++;
		try {
			return new KeyRecord(realm, "testuser", "<password>");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts a REFER by opening a new session and dialing the referred request through it.
	 * Targets that do not start with "sip:" are accepted without any action, and any failure
	 * refuses the REFER.
	 */
	public boolean eventReferRequired(int sid, int reqid, String remoteurl, String url, String callid, String tag)
	{
		try {
			if (!url.startsWith("sip:")) {
				return true;
			}
			referrecord = ReferRecordTable.get(reqid);
			// The new session is stored in the record so that later talk, end and timeout events
			// can recognise it by sid.
			referrecord.hRefer = uaif.getHandler(uaif.doOffHook());
			((InviteHandler)referrecord.hRefer).doDial(reqid);
		} catch (Exception ex) {
			log.println(ex);
			log.println();
			return false;
		}
		return true;
	}

	/**
	 * Disconnects the session opened for a REFER when that REFER is cancelled; the record looked
	 * up replaces referrecord.
	 */
	public void eventReferCancelled(int sid, int reqid)
	{
		try {
			referrecord = ReferRecordTable.get(reqid);
			if (referrecord != null && referrecord.hRefer != null &&
					referrecord.hRefer instanceof InviteHandler) {
				((InviteHandler)referrecord.hRefer).doDisconnect();
			}
		} catch (Exception ex) {
			log.println(ex);
			log.println();
		}
	}

	/**
	 * Every subscription is accepted.
	 */
	public boolean eventSubscribeRequired(int sid, int sbsid,
			String transport, String dstaddr, String from, Content accept)
	{
		return true;
	}
	/**
	 * A refresh and an unsubscribe both send the subscription's current state, and only when a
	 * handler for sbsid exists.
	 */
	public void eventSubscribeRefresh(int sid, int sbsid, Content accept)
	{
		SubscribeFrame sf = SubscribeFrame.getSubscribeHandler(sbsid);
		if (sf != null) {
			sf.doSendCurrentStat(sbsid, null);
		}
	}
	public void eventUnsubscribe(int sid, int sbsid, Content accept)
	{
		eventSubscribeRefresh(sid, sbsid, accept);
	}


	/**
	 * The user directory is built on first use. A class name without a dot gets the plugins
	 * package, e.g. the default "SqlUserDir" becomes "com.galvetix.net.usrdir.plugins.SqlUserDir".
	 * Unlisted keys are ignored and the loop repeats.
	 */
	void menuUserDir() throws Exception
	{		
		if (usrdir == null) {
			String cname = env.getStr("net.usrdir.plugins", "SqlUserDir");
			if (cname.indexOf('.') < 0) {
				cname = "com.galvetix.net.usrdir.plugins."+ cname;
			}
			// newInstance needs a public no-argument constructor, and the cast fails if the class
			// does not implement UserDir; either error leaves usrdir null for the next try.
			usrdir = (UserDir)Class.forName(cname).newInstance();
			usrdir.init(env, log);
		}

		// The sub-menu also ends when the user-agent thread stops existing.
		menuLoop:while (uaif.isExistence()) {

			System.out.print("ud> ");
			switch (Console.getch()) {
			case '?':
				showMenuUserDir();
				break;
			case 'a':
				udAppendUser();
				break;
			case 'l':
				udLookupUser();
				break;
			case 'r':
				udRemoveUser();
				break;
			case 'q':
				break menuLoop;
			}
		}
	}

	void showMenuUserDir()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("  a: append\n");
		buf.append("  r: remove\n");
		buf.append("  l: lookup\n");
		buf.append("  q: quit\n");
		System.out.print(buf.toString());
	}

	/**
	 * Adds a user only when lookup by name finds no record, so an existing entry is never
	 * overwritten.
	 */
	void udAppendUser() throws Exception
	{		
		System.out.print("username> ");
		String username = Console.gets().trim();
		UserRecord r = usrdir.lookup(username, null, null, null);
		if (r != null) {
			System.out.println("'"+ username +"' is already recorded.");
		} else {
			System.out.print("password> ");
			String pass = Console.gets().trim();
			r = new UserRecord();
			r.username = username;
			r.password = pass;
			usrdir.append(r);
			System.out.println("'"+ username +"' is recorded.");
		}
	}

	void udRemoveUser() throws Exception
	{		
		System.out.print("username> ");
		String username = Console.gets().trim();
		if (usrdir.remove(username)) {
			System.out.println("'"+ username +"' is removed.");
		} else {
			System.out.println("'"+ username +"' is not recorded.");
		}
	}

	void udLookupUser() throws Exception
	{		
		System.out.print("username> ");
		String username = Console.gets().trim();
		UserRecord r = usrdir.lookup(username, null, null, null);
		if (r != null) {
			System.out.println("'"+ username +"' is recorded.");
		} else {
			System.out.println("'"+ username +"' is not recorded.");
		}
	}


	/**
	 * Numeric sub-menu: 0 shows the menu, 1 adds a key and 2 lists keys; other numbers do nothing.
	 */
	void execKeyManage() throws Exception
	{
		System.out.print("key-management> ");
		switch (Console.getNum(0)) {
		case  0:	showMenuKeyManage();		break;
		case  1:	execKeyInput();			break;
		case  2:	execKeyList();			break;
		}
	}

	void showMenuKeyManage() throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "0 - menu\n");
		buf.append( "1 - input\n");
		buf.append( "2 - list\n");
		System.out.print(buf.toString());
	}

	void execKeyList() throws Exception
	{
		KeyRing keyRing = uaif.getKeyRing();
		System.out.println("=======================================================================");
		System.out.println(keyRing.list());
		System.out.println("=======================================================================");
	}

	/**
	 * An empty username cancels before the password is asked. The key is saved at once. Any
	 * failure is reported on the console.
	 */
	void execKeyInput() throws Exception
	{
		try {
			System.out.print("realm> ");
			String realm = Console.gets().trim();
			System.out.print("username> ");
			String username = Console.gets().trim();
			if(username == null || username.length() == 0){
				System.out.println("Canceled!");
				return;
			}
			System.out.print("password> ");
			String paswd = Console.gets().trim();
			
			KeyRing keyRing = uaif.getKeyRing();
			KeyRecord kr = new KeyRecord(realm,username, paswd);
			keyRing.put(realm, kr);
			// The ring is saved straight after put, so the new key is persisted without a separate
			// command.
			keyRing.save();
			System.out.print("key of '"+ username +"' is appended");
		} catch(Exception e){
			System.out.println("key input failed: " + Logging.getExceptionMessage(e));
		}
	}


	/**
	 * Runs a numbered test command; numbers that are not listed fall through and do nothing.
	 */
	void execTest() throws Exception
	{		
		System.out.print("test> ");
		switch (Console.getNum(0)) {
		case  0:	testShowMenu();			break;
		case  1:	testSetUrlAutoAccept();		break;
		case  2:	testSetFileAutoPlay();		break;
		case  3:	testMakeBigSession();		break;
		case  4:	testAutoEcho();			break;
		case  8:	testSetCosoleMessageLevel();	break;
		case  9:	testOthers();			break;
		case 10:	testInetAddress();		break;
		case 11:	testSTUNclient();		break;
		case 12:	testGC();			break;
		case 13:	testRepeatDial();		break;
		case 14:	testStopRepeatDial();		break;
		case 15:	testReportRepeatDial();		break;
		case 16:	testUnregister();		break;
		}
	}

	void testUnregister() throws Exception
	{
		try {
			System.out.print("username> ");
			// The name is not trimmed here. A missing register client raises an exception, which
			// is caught and printed.
			String s = Console.gets();
			if(s != null && s.length() > 0){
				uaif.getRegisterClient().remove(s);
			}
		} catch (Exception ex){
			System.out.println(ex.toString());
		}
	}

	void testSetCosoleMessageLevel() throws Exception
	{
		System.out.print("loglevel> ");
		try {
			// Input is parsed without trimming; text that does not parse leaves the level
			// unchanged.
			uaif.nShowRequire = Integer.parseInt(Console.gets());
		} catch (Exception ex) {}
	}

	void testOthers() throws Exception
	{
	}

	void testAutoEcho() throws Exception
	{
		System.out.println("current auto-echo = " + (bAutoEcho ? "on" : "off"));
		System.out.print("auto-echo (y/n) > ");
		int ch = Console.getch();
		if (ch == 'y' || ch == 'Y') {
			bAutoEcho = true;
		} else if (ch == 'n' || ch == 'N') {
			bAutoEcho = false;
		}
	}

	/**
	 * Prints how the JDK and the address helpers see one address. Each group runs in its own try,
	 * so a failure in one still lets the others print.
	 */
	void testInetAddress() throws Exception
	{
		System.out.print("address> ");
		String saddr = Console.gets().trim();
		if (saddr != null && saddr.length() > 0) {

			InetAddress addr;
			String hostname = null;

			try {
				addr = AddressCommon.getByName(saddr);
			} catch (Exception ex) {
				System.out.println("'"+ saddr +"' is invalid address.");
				return;
			}

			try {
				System.out.println();
				System.out.println("getHostAddress = " + addr.getHostAddress());
				hostname = addr.getHostName();
				System.out.println("getHostName    = " + hostname);
				System.out.println("toString       = " + addr.toString());
	
				System.out.println("getCanonicalHostName = " + addr.getCanonicalHostName());
				System.out.println("isAnyLocalAddress    = " + (addr.isAnyLocalAddress()    ? "true" : "false"));
				System.out.println("isLinkLocalAddress   = " + (addr.isLinkLocalAddress()   ? "true" : "false"));
				System.out.println("isLoopbackAddress    = " + (addr.isLoopbackAddress()    ? "true" : "false"));
				System.out.println("isMCGlobal           = " + (addr.isMCGlobal()           ? "true" : "false"));
				System.out.println("isMCLinkLocal        = " + (addr.isMCLinkLocal()        ? "true" : "false"));
				System.out.println("isMCNodeLocal        = " + (addr.isMCNodeLocal()        ? "true" : "false"));
				System.out.println("isMCOrgLocal         = " + (addr.isMCOrgLocal()         ? "true" : "false"));
				System.out.println("isMulticastAddress   = " + (addr.isMulticastAddress()   ? "true" : "false"));
				System.out.println("isSiteLocalAddress   = " + (addr.isSiteLocalAddress()   ? "true" : "false"));

			} catch (Exception x) {
				System.out.println(Logging.getExceptionMessage(x));
			}

			try {
				System.out.println();
				System.out.println("isLocalHost          = " + (Util.isLocalHost(addr) ? "true" : "false"));
				InetAddress localip = AddressCommon.getLocalInterface(addr);
				String strip = ((localip != null) ? localip.getHostAddress(): "null");
				System.out.println("AC.getLocalInterface = " + strip);
				AddrPort ap = Util.getLocalInterface(addr, uaif);
				strip = ((ap != null) ? ap.toString() : "null");
				System.out.println("UT.getLocalInterface = " + strip);

				if (hostname != null) {
					// All addresses for the resolved host name are sorted and printed
					// comma-separated.
					InetAddress[] addrs = AddressCommon.sort(AddressCommon.getAllByName(hostname));
					System.out.print("getAllByName = { ");
					int i;
					for (i=0; i < addrs.length -1; i++) {
						System.out.print(addrs[i].getHostAddress());
						System.out.print(',');
					}
					System.out.print(addrs[i].getHostAddress());
					System.out.println(" }");
				}
			} catch (Exception x) {
				System.out.println(Logging.getExceptionMessage(x));
			}
		}
	}

	/**
	 * Asks AddressCommon whether NAT is needed between two interfaces; lookup failures print
	 * nothing.
	 */
	void testIsNATrequired() throws Exception
	{
		System.out.print("if-1> ");
		String if1 = Console.gets().trim();
		System.out.print("if-2> ");
		String if2 = Console.gets().trim();
		if (if1 != null && if1.length() > 0 && if2 != null && if2.length() > 0) {
			try {
				if (AddressCommon.isNATrequiredIF(AddressCommon.getByName(if1), AddressCommon.getByName(if2))) {
					System.out.println("NAT is required. ");
				} else {
					System.out.println("NAT is not required. ");
				}
			} catch (Exception ex) {
			}
		}
	}

	void testMyContactUrl() throws Exception
	{
		if (sidCurrent == -1) {
			System.out.println("invalid sid.");
			return;
		}

		System.out.print("url> ");
		String url = Console.gets().trim();

		handlerCurrent.setUserContactUrl(url);
	}

	void testLogLimitSize()
	{
		
		long size = 0;
		try {
			System.out.print("logsize> ");
			size = Long.parseLong(Console.gets().trim());
		} catch (Exception ex) {
		}
		// A size that cannot be parsed leaves 0, which is still passed to setSizeLimit.
		uaif.log.setSizeLimit(size);
	}

	void testShowMenu()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("big session test:\n");
		buf.append("  1 - set auto accept url\n");
		buf.append("  2 - set auto play file\n");
		buf.append("  3 - make big sessions\n");
		buf.append('\n');

		buf.append("  8 - console message level\n");
		buf.append("  9 - others\n");
		buf.append("  10 - address test\n");
		buf.append("  11 - STUN client\n");
		buf.append("  12 - GC\n");
		buf.append("  13 - repeat dial\n");
		buf.append("  0 - menu\n");

		System.out.print(buf.toString());
	}

	/**
	 * A blank answer stores null and so turns call forwarding off.
	 */
	void testSetUrlForward() throws Exception
	{
		System.out.print("forward-url> ");
		urlForward = Console.gets().trim();
		if(urlForward.length() == 0) {
			urlForward = null;
		}
	}

	/**
	 * Entering "*" auto-accepts every call; a blank answer turns auto-accept off, because
	 * isAutoAccept needs a non-empty value.
	 */
	void testSetUrlAutoAccept() throws Exception
	{
		System.out.print("auto-accept-my-url> ");
		urlAutoAccept = Console.gets().trim();
	}

	/**
	 * A blank answer turns auto-play off in eventStartTalking.
	 */
	void testSetFileAutoPlay() throws Exception
	{
		System.out.print("auto-play-file>");
		fileAutoPlay = Console.gets().trim();
	}

	/**
	 * Opens and dials max sessions to one URL; max defaults to 1, and the last session opened
	 * stays selected.
	 */
	void testMakeBigSession() throws Exception
	{
		System.out.print("target-url> ");
		String url = Console.gets().trim();

		long max = 1;
		try {
			System.out.print("session-max> ");
			max = Long.parseLong(Console.gets().trim());
		} catch (Exception ex) {
		}

		if (url != null && url.length() > 0) {
			for (int i=0; i < max; i++) {
				sidCurrent = uaif.doOffHook();
				handlerCurrent = uaif.getHandler(sidCurrent);
				((InviteHandler)handlerCurrent).doDial(url);
			}
		}
	}

	/**
	 * Prints free, total and max heap before and after requesting a collection.
	 */
	void testGC() throws Exception
	{
		Runtime r = Runtime.getRuntime();
		System.out.println("before: free="+ r.freeMemory()
					+"  total="+ r.totalMemory()
					+"  max="+ r.maxMemory());
		System.gc();
		System.out.println("after:  free="+ r.freeMemory()
					+"  total="+ r.totalMemory()
					+"  max="+ r.maxMemory());
	}

	/**
	 * A blank port lists the STUN cache and "c" clears it. A number resolves the mapped address
	 * for that local port, and anything else throws NumberFormatException to the prompt.
	 */
	void testSTUNclient() throws Exception
	{
		if (Util.stunClient == null) {
			System.out.print("STUN: object is not created.");
		} else {
			System.out.print("STUN: port> ");
			String s = Console.gets().trim();
			if (s.length() == 0) {
				System.out.print(Util.stunClient.cacheTable.makeList());
	
			} else if(s.equals("c")) {
				Util.stunClient.cacheTable.clear();
				System.out.println("STUN: cleared cache");

			} else {
				int port = Integer.parseInt(s);
				AddrPort ap = null;
				// The UA's own port is resolved through its existing socket, since a second socket
				// could not be bound to it.
				if (port == uaif.socket.getLocalPort()) {
					STUNresult result = Util.stunClient.resolve(
								uaif.socket, 1);
					if(result != null) {
						ap = result.apMapped;
					}
				} else {
					STUNresult result = Util.stunClient.resolve(port);
					if(result != null) {
						ap = result.apMapped;
					}
				}
				System.out.println("STUN: resolved = " + ((ap != null) ? ap.toString() : "failed"));
			}
		}
	}


	/**
	 * Dumps an object's identity, class, superclass and package description to the console.
	 */
	void showInfoObject(Object o)
	{
		StringBuffer buf = new StringBuffer();
	
		buf.append("toString = ");
		buf.append(o.toString());
		buf.append('\n');
	
		buf.append("hash code = ");
		buf.append(o.hashCode());
		buf.append('\n');
	
		Class sub = o.getClass();
	
		buf.append("class.toString= ");
		buf.append(sub.toString());
		buf.append('\n');
	
		buf.append("class.name = ");
		buf.append(sub.getName());
		buf.append('\n');
	
		Class sup = sub.getSuperclass();
	
		buf.append("super.class.toString= ");
		buf.append(sup.toString());
		buf.append('\n');
	
		buf.append("super.class.name = ");
		buf.append(sup.getName());
		buf.append('\n');
	
		Package pkg = sub.getPackage();
	
		buf.append("pkg.toString = ");
		buf.append(pkg.toString());
		buf.append('\n');
	
		buf.append("pkg.getImplementationTitle = ");
		buf.append(pkg.getImplementationTitle());
		buf.append('\n');
	
		buf.append("pkg.getImplementationVendor = ");
		buf.append(pkg.getImplementationVendor());
		buf.append('\n');
	
		buf.append("pkg.getName = ");
		buf.append(pkg.getName());
		buf.append('\n');
	
		System.out.println(buf.toString());
	}


	/**
	 * Starts or reconfigures a background RepeatDial. Answers that do not parse keep the defaults:
	 * an interval of 5000, 32 simultaneous sessions and a total of 0.
	 */
	void testRepeatDial() throws Exception
	{
		System.out.print("target-url> ");
		String sUrl = Console.gets().trim();
		if (sUrl == null || sUrl.length() == 0) {
			return;
		}

		System.out.print("interval-time> ");
		long interval = 5000L;
		try {
			// These answers are not trimmed, so surrounding spaces make parsing fail and the
			// default is kept.
			interval = Long.parseLong(Console.gets());
		} catch (Exception ex) {
		}

		System.out.print("simultaneous-session> ");
		int connect = 32;
		try {
			connect = Integer.parseInt(Console.gets());
		} catch (Exception ex) {
		}

		System.out.print("total-session> ");
		int total = 0;
		try {
			total = Integer.parseInt(Console.gets());
		} catch (Exception ex) {
		}

		boolean bIncrement = false;
		System.out.print("increment-number(y/n)> ");
		// Only an exact "y" turns on URL incrementing.
		if(Console.gets().equals("y")){
			bIncrement = true;
		}

		// A running dialer is re-initialised in place rather than a second one being started.
		if (thRepeatDial == null) {
			thRepeatDial = new RepeatDial(uaif, sUrl, interval, connect, total);
			thRepeatDial.bIncrementUrl = bIncrement;
			thRepeatDial.start();
			System.out.print("starting a repeat dialing");
		} else {
			thRepeatDial.init(uaif, sUrl, interval, connect, total);
			thRepeatDial.bIncrementUrl = bIncrement;
		}
	}

	/**
	 * The final report is printed before the thread is stopped; the field is cleared so the next
	 * repeat-dial command creates a fresh thread.
	 */
	void testStopRepeatDial() throws Exception
	{
		testReportRepeatDial();
		if (thRepeatDial != null) {
			thRepeatDial.toDie();
			thRepeatDial = null;
			System.out.println("ending a repeat dialing");
		}
	}

	void testReportRepeatDial() throws Exception
	{
		if (thRepeatDial != null) {
			System.out.println(thRepeatDial.makeReport());
		}
	}
}
