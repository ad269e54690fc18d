/*
 * Runs a console test front end for a SIP user agent: the constructor starts a UaInterface, and
 * prompt() reads one key at a time and hands it to dispatch(), which calls the exec, test and show
 * methods. Most commands act on one current session, held in sidCurrent and handlerCurrent, and
 * check its handler type and phase before doing anything. Capture and playback threads are kept in
 * two tables keyed by handler, and relays between two handlers are kept in a TransferList. The
 * public event methods react to session events: they implement auto-accept, auto-play, auto-echo
 * and call forwarding, where an incoming leg and an outgoing leg are tracked by sid and then
 * joined with a TransferRelay. They also answer subscription and REFER requests.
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
import com.galvetix.net.content.application.Text;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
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
import com.galvetix.net.sip.ua.handler.plugins.ReferHandler;
import com.galvetix.net.sip.ua.handler.plugins.SubscribeHandler;
import com.galvetix.net.sip.ua.io.RtpInputStream;
import com.galvetix.net.sip.ua.io.RtpOutputStream;
import com.galvetix.net.sip.ua.io.VoiceListener;
import com.galvetix.net.sip.ua.io.VoiceSpeaker;
import com.galvetix.net.sip.ua.management.UnknownCommandException;
import com.galvetix.net.sip.ua.management.plugins.sessionlist;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

//-----------------------------------------------------------------------------------------------------------------------

/**
* UA Front End class.
* This class has the console interface for UA test.
*/
public class UaFrontEnd {
	//-------------------------------------------------------------------------------------------------------------------
	/** product name (UaFrontEnd.PRODUCT_NAME) */
	public static final String PRODUCT_NAME = "One of SIP user-agent implementation" ;

	//-------------------------------------------------------------------------------------------------------------------
	UaInterface uaif = null ;
	/**
	 * Environment settings read here: speed-dial codes ("speed.N"), the two forwarding flags and
	 * the user-directory plugin name. The log receives the exceptions caught in the event methods.
	 */
	Envrnmt env = null ;
	Logging log = null ;

	//-------------------------------------------------------------------------------------------------------------------
	int sidCurrent = -1 ;
	/**
	 * The session that console commands act on, paired with sidCurrent. A sidCurrent of -1 means
	 * there is no current session, and a sid with a null handler is shown as still being made.
	 * Both fields are cleared together on reject, on-hook, quit, disconnect-all and when that
	 * session stops talking.
	 */
	HandlerPlugin handlerCurrent = null ;

	/**
	 * Capture threads keyed by InviteHandler, with at most one VoiceListener per handler, because
	 * a new capture closes the one it replaces. The session list marks column C only while the
	 * stored thread is alive.
	 */
	Hashtable tblListener = new Hashtable() ;
	/**
	 * File playback threads keyed by InviteHandler, shown as column P in the session list. Entries
	 * are closed and removed on on-hook, when play is toggled off and before a transfer relay
	 * starts on that handler.
	 */
	Hashtable tblSpeaker = new Hashtable() ;
	/**
	 * Active relays between two handlers. execTransferSub refuses a handler that already appears
	 * in any relay, so each handler is in at most one.
	 */
	TransferList tblTransfer = new TransferList() ;

	UserDir usrdir = null ;
	/**
	 * Repeat-dial test thread. It is created on first use, reconfigured through init() after that,
	 * and told to die on stop or quit.
	 */
	RepeatDial thRepeatDial = null ;
	/**
	 * URL of the last dial whose doDial returned normally; redial reuses it.
	 */
	String urlLast = null ;
	/**
	 * Last file name used for capture, play or transfer play. An empty file prompt falls back to
	 * this name.
	 */
	String fileLast = null ;
	/**
	 * Auto-accept rule. "*" matches every session; any other non-empty value must equal the user
	 * part of the session's local URI. Null or empty disables auto-accept.
	 */
	String urlAutoAccept = null ;
	/**
	 * File played automatically on auto-accepted calls once they start talking. When set, it wins
	 * over auto-echo.
	 */
	String fileAutoPlay = null ;
	boolean bAutoEcho = false ;
	/**
	 * Forwarding target; null disables forwarding. A call whose URL equals this target is never
	 * forwarded.
	 */
	String urlForward = null ;
	/**
	 * sid of the incoming leg being forwarded, with sidForwardOut holding the leg dialed to
	 * urlForward. The value 0 means no forwarding is in progress, which lets only one forward run
	 * at a time.
	 */
	int sidForwardIn = 0 ;
	int sidForwardOut = 0 ;
	/**
	 * True when forwarding began at the incoming event, which needs net.sip.event.incoming. In
	 * that mode ringing, answer and re-INVITEs are relayed from one leg to the other. It is false
	 * when forwarding begins at the ringing event instead.
	 */
	boolean bIncoming = false ;
	/**
	 * REFER record, cleared when its handler starts talking, or stops talking with a non-zero
	 * referring cid.
	 */
	ReferRecord referrecord = null ;

	/**
	 * Static, so it is shared by all instances. A value of false arms a one-shot capture: the next
	 * accepted SDP sets it back to true and captures into "x.ul".
	 */
	static boolean bAutoCaptured = true ;

	/**
	 * Subscription id of the last refreshed subscription, used by testSendNotify. It stays -1
	 * until the first refresh.
	 */
	int sridLast = -1 ;

	static int cnttest = 0 ;

	/**
	 * Last inputs of the subscribe test, offered as defaults on the next run. The expiry is in
	 * seconds.
	 */
	String subscUriTarget = null ;
	String subscEvent = "presence" ;
	int subscExpires = 60 ;

	/**
	 * Last inputs of the refer test, offered as defaults on the next run.
	 */
	String referUriTarget = null ;
	String referUriTo = null ;

	/**
	 * Registration count for the bulk test. It is kept across runs, so unparsable input reuses the
	 * previous count.
	 */
	int maxBigRegistration = 1 ;
	int cntBigRegistrationOK = 0 ;
	/**
	 * Static counter that supplies the default message text of testPutObject.
	 */
	static int cntObj = 0 ;


	//-------------------------------------------------------------------------------------------------------------------
	// constructor
	//-------------------------------------------------------------------------------------------------------------------

	/**
	* UA Front-End class
	* @param env environment information 
	* @param log logging instance
	* @exception Exception if initialization fails
 	*/
	public UaFrontEnd(Envrnmt env, Logging log) throws Exception {
		this.env = env ;
		this.log = log ;

		UaInfo.set() ;
		UaInfo.setProductName("Taro's UA") ;

		System.out.println(ProductInfo.getProductName() + "  " + ProductInfo.getVersion() + '/' + ProductInfo.getRevision() ) ;
		System.out.println(ProductInfo.getCopyright()) ;
		System.out.println() ;

		// The interface gets its back reference to this front end before start() is called, so it
		// already holds it when it starts running.
		uaif = new UaInterface(env, log) ;
		uaif.uafe = this ;
		uaif.start() ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// console interface
	//-------------------------------------------------------------------------------------------------------------------
	
	void showStatus() {
		// Builds one status box with three cases: no session, a sid whose handler is not there
		// yet, or sid, hook (INVITE handlers only), side and phase. statHook 0 prints off and any
		// other value prints on. statSide 0 prints src and any other value dst. The phase is used
		// as an index into sessionlist.tblPhase.
		StringBuffer sb = new StringBuffer() ;
		sb.append("------------------------------------------------\n") ;
		if (sidCurrent == -1) {
			sb.append("no current session") ;
		} else if (handlerCurrent == null) {
			sb.append("sid:" + sidCurrent + " is making.") ;
		} else {
			sb.append("sid:") ;
			sb.append(handlerCurrent.sid) ;
			if (handlerCurrent instanceof InviteHandler) {
				sb.append("  hook:") ;
				if (((InviteHandler)handlerCurrent).statHook == 0) {
					sb.append("off") ;
				} else {
					sb.append("on") ;
				}
			}
			sb.append("  side:") ;
			if (handlerCurrent.statSide == 0) {
				sb.append("src") ;
			} else {
				sb.append("dst") ;
			}
			sb.append("  phase:") ;
			sb.append(sessionlist.tblPhase[handlerCurrent.ssphase.phase]) ;
		}
		sb.append('\n') ;
		sb.append("------------------------------------------------") ;
		System.out.println(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showMenu() {
		// Help text only. 'M' (cached log dump) and 'z' (bulk registration) are handled by
		// dispatch but are not listed here.
		StringBuffer sb = new StringBuffer() ;
		sb.append('\n') ;
		sb.append("session related:\n") ;
		sb.append("    d: dial             \n") ;
		sb.append("    j: join session     n: off hook for new session\n") ;
		sb.append("    o: on/off hook      r: redial\n") ;
		sb.append("    s: session switch   x: reject\n") ;
		sb.append("    f: flash hook       0-9,#,*: push DTMF\n") ;
		sb.append("    X: disconnect all   P: send PhoneAction\n") ;
		sb.append("    D: dial direct      F: set call forwarding\n") ;
		sb.append("transfer related:\n") ;
		sb.append("    t: transfer         S: stop transfer\n") ;
		sb.append("    R: play on transfer\n") ;
		sb.append("file related:\n") ;
		sb.append("    c: capture          p: play a file\n") ;
		sb.append("    C: auto capture\n") ;
		sb.append("information related:\n") ;
		sb.append("    i: information      l: session list\n") ;
		sb.append("    u: set ua-name      ?: menu\n") ;
		sb.append("management commands:\n") ;
		sb.append("    g: register         m: management\n") ;
		sb.append("    L: registed list    e: check the registration existence\n") ;
		sb.append("    k: key management   U: user directory\n") ;
		sb.append("other commands:\n") ;
		sb.append("    q: quit             T: test\n") ;
		sb.append("dialing:\n") ;
		sb.append("    input SIP-url, or speed-dial-code as '#n'.\n") ;

		System.out.print(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	/** UA prompt */
	public void prompt() {
	
		// Each pass prints the status, reads a single key and dispatches it. A console interrupt
		// is ignored. Any other Throwable from a command is printed, so one failing command does
		// not end the loop. The loop ends once uaif.isExistence() returns false.
		int key ;
		while (uaif.isExistence()) {
			System.out.println() ;
			showStatus() ;

			System.out.print("command> ") ;
			try {
				key = Console.getch() ;
				dispatch(key) ;
			} catch (ConsoleInterruptException ex) {
			} catch (Throwable ex) {
				System.out.println(Logging.getExceptionMessage(ex)) ;
				System.out.println() ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	String consoleInput(String message, String default_) throws Exception {
		// The default is shown in brackets, and empty input returns it, which can be null.
		// Example: the prompt "event(presence)> " answered with Enter returns "presence".
		if (default_ != null) {
			System.out.print(message + "(" + default_ + ")> ") ;
		} else {
			System.out.print(message + "> ") ;
		}
		String result = Console.gets().trim() ;
		if (result.length() > 0) {
 			return result ;
		} else {
			return default_ ;
		}
	}

	/**
	 * Numeric variant: the default is always shown, and parsing and falling back to the default
	 * are left to Console.getNum.
	 */
	int consoleInput(String message, int default_) throws Exception {
		System.out.print(message + "(" + default_ + ")> ") ;
		return Console.getNum(default_) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	HandlerPlugin consoleGetHandler(String message) throws Exception {
		// Any failure, whether non-numeric text or a sid with no handler (raised here as a plain
		// Exception), lands in the catch. It prints "invalid sid." and returns null. Callers then
		// stop, except execTransferPlay, which falls back to the current handler for its target.
		try {
			if (message == null) {
				message = "sid" ;
			}

			System.out.print(message) ;
			System.out.print("> ") ;

			int sid = Integer.parseInt(Console.gets().trim()) ;
			HandlerPlugin handler = uaif.getHandler(sid) ;
			if (handler == null) {
				throw new Exception() ;
			}
			return handler ;
		
		} catch (Exception ex) {
			System.out.println("invalid sid.") ;
			return null ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	String consoleGetFile(String message) throws Exception {
		// Empty input falls back to fileLast, which may still be null; callers treat null as
		// cancel.
		try {
			if (message == null) {
				message = "file" ;
			}

			System.out.print(message) ;
			System.out.print("> ") ;

			String file = Console.gets().trim() ;
			if ((file == null) || (file.length() == 0)) {
				file = fileLast ;
			}
			return file ;
		
		} catch (Exception ex) {
			System.out.println("invalid input.") ;
			return null ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void dispatch(int key) throws Throwable {
		// Maps one key to one command. A lower-case and upper-case pair share a case label and are
		// split inside it. A key with no case goes to execPushDtmf when Dtmf.isDTMF accepts it, so
		// digits, '#' and '*' are sent into the current call.
		switch (key) {
		case 'q':
			execQuit() ;
			break ;

		case 'i':
			showInfo() ;
			break ;

		case 'u':
			setUAname() ;
			break ;

		case 'U':
			menuUserDir() ;
			break ;

		case 'd':
		case 'D':
			execDial((key == 'd')) ;
			break ;

		case 'r':
		case 'R':
			if (key == 'r') {
				execReDial() ;
			} else {
				execTransferPlay() ;
			}
			break ;

		case 'j':
			execJoin() ;
			break ;

		case 'o':
			execOnOffHook() ;
			break ;

		case 'n':
			execOffHookNewSession() ;
			break ;

		case 'f':
		case 'F':
			if (key == 'f') {
				execFlashHook() ;
			} else {
				testSetUrlForward() ;
			}
			break ;

		case 'P':
			execSendPhoneAction() ;
			break ;

		case 'x':
		case 'X':
			if (key == 'x') {
				execReject() ;
			} else {
				execDisconnectAll() ;
			}
			break ;

		case 's':
		case 'S':
			if (key == 's') {
				execSessionSwitch() ;
			} else {
				execTransferStop() ;
			}
			break ;

		case 'c':
		case 'C':
			if (key == 'c') {
				execCaptureFile() ;
			} else {
				execAutoCaptureFile() ;
			}
			break ;

		case 'p':
			execPlayFile() ;
			break ;

		case 'l':
		case 'L':
			if (key == 'l') {
				showSessionList() ;
			} else {
				showRegistedList() ;
			}
			break ;

		case 'g':
			execRegister() ;
			break ;

		case 'm':
		case 'M':
			if (key == 'm') {
				execManagement() ;
			} else {
				dumpChachedLog() ;
			}
			break ;

		case 't':
		case 'T':
			if (key == 't') {
				execTransfer() ;
			} else {
				execTest() ;
			}
			break ;

		// A bare carriage return does nothing, so pressing Enter just redraws the status box.
		case '\r':
			break ;

		case 'k':
			execKeyManage() ;
			break ;

		case 'e':
			execChkRegisterExistence() ;
			break ;

		case '?':
			showMenu() ;
			break ;

		case 'z':
			testMakeBigRegistration() ;
			break ;

		default:
			if (Dtmf.isDTMF((char)key)) {
				execPushDtmf((char)key) ; 
			} else {
				System.out.println("bad commnad ('?' is menu.)") ;
			}
			break ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void showInfo() {
		// The whole report is built in one buffer. Any exception stops the building, and whatever
		// was built up to that point is still printed.
		StringBuffer sb = new StringBuffer() ;
		try {
			sb.append("handler:\n") ;
			sb.append("    session:\n") ;
			if (sidCurrent == -1) {
				sb.append("        sid: no current session\n") ;
			} else {
				sb.append("        sid: ") ;
				sb.append(sidCurrent) ;

				if (handlerCurrent == null) {
					sb.append(" is making.\n") ;
				} else {
					sb.append('\n') ;
					sb.append("        call-id: ") ;
					sb.append(handlerCurrent.callid) ;
					sb.append('\n') ;
					sb.append("    url/addrss:\n") ;
					sb.append("        my-url: ") ;
					sb.append(handlerCurrent.urlMine) ;
					sb.append('\n') ;
					if (handlerCurrent.apMine != null) {
						sb.append("        my-ip: ") ;
						sb.append(handlerCurrent.apMine.toString()) ;
						sb.append('\n') ;
					}
					sb.append("        your-url: ") ;
					sb.append(handlerCurrent.urlYou) ;
					sb.append('\n') ;
					sb.append("        contact-url: ") ;
					sb.append(handlerCurrent.urlContactMine) ;
					sb.append('\n') ;
					if (handlerCurrent.apTarget != null) {
						sb.append("        target-ip: ") ;
						sb.append(handlerCurrent.apTarget.toString()) ;
						sb.append('\n') ;
					}
					sb.append("        local-port: ") ;
					sb.append(handlerCurrent.getLocalPort()) ;
					sb.append('\n') ;

					sb.append("    status:\n") ;
					if (handlerCurrent instanceof InviteHandler) {
						sb.append("        hook: ") ;
						if (((InviteHandler)handlerCurrent).statHook == 0) {
							sb.append("off") ;
						} else {
							sb.append("on") ;
						}
						sb.append('\n') ;
					}
					sb.append("        side: ") ;
					if (handlerCurrent.statSide == 0) {
						sb.append("src") ;
					} else {
						sb.append("dst") ;
					}
					sb.append('\n') ;
					sb.append("        phase: ") ;
					sb.append(sessionlist.tblPhase[handlerCurrent.ssphase.phase]) ;
					sb.append('\n') ;

					sb.append("    time:\n") ;
					sb.append("        start-handler:  ") ;
					sb.append(new Date(handlerCurrent.timeStart)) ;
					sb.append('\n') ;

					if (handlerCurrent instanceof InviteHandler) {
						InviteHandler c = (InviteHandler)handlerCurrent ;

						sb.append("        on-hook:        ") ;
						// timePhase holds one timestamp per phase index, from 0 (on-hook) to 5
						// (bye). A value of 0 or less means the phase was never reached and prints
						// '-'.
						long ptime = c.ssphase.timePhase[0] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;
						
						sb.append("        off-hook:       ") ;
						ptime = c.ssphase.timePhase[1] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

						sb.append("        start-inviting: ") ;
						ptime = c.ssphase.timePhase[2] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

						sb.append("        start-ringing:  ") ;
						ptime = c.ssphase.timePhase[3] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

						sb.append("        start-talking:  ") ;
						ptime = c.ssphase.timePhase[4] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

						sb.append("        start-bye:      ") ;
						ptime = c.ssphase.timePhase[5] ;
						if (ptime > 0) {
							sb.append(new Date(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

						sb.append("        talk-length:    ") ;
						// Talk length is formatted by StrDate.timeLength only when it is positive;
						// otherwise '-' is shown.
						ptime = c.getTalkLength() ;
						if (ptime > 0) {
							sb.append(StrDate.timeLength(ptime)) ;
						} else {
							sb.append('-') ;
						}
						sb.append('\n') ;

					}


					sb.append("    packet:\n") ;
					sb.append("        count: ") ;
					sb.append(handlerCurrent.cntPacket) ;
					sb.append('\n') ;
					sb.append("        stacked-count: ") ;
					sb.append(handlerCurrent.sizeStackedPacket()) ;
					sb.append('\n') ;

					if (handlerCurrent instanceof InviteHandler) {
						InviteHandler ch = (InviteHandler)handlerCurrent ;

						// For the RTP sender and receiver, tid and port are always listed, but
						// target, stack and packet figures only while the thread is running.
						RTPsender rs = (RTPsender)ch.getRtpSender() ;
						if (rs != null) {
							sb.append("    rtp-sender:\n") ;
							sb.append("        tid:") ;
							sb.append(rs.tid) ;
							sb.append('\n') ;
							sb.append("        listen-port: ") ;
							sb.append(rs.getLocalPort()) ;
							sb.append('\n') ;

							if (rs.isRunning()) {
								sb.append("        target: ") ;
								sb.append(rs.getTarget().toString()) ;
								sb.append('\n') ;
								sb.append("        stack-size: ") ;
								sb.append(rs.stack.sizeStack) ;
								sb.append('\n') ;
								sb.append("        stacked-count: ") ;
								sb.append(rs.getCurrentStackCount()) ;
								sb.append('\n') ;
								sb.append("        packet-time: ") ;
								sb.append(rs.packettime) ;
								sb.append('\n') ;
								sb.append("        payload-type: ") ;
								sb.append(PayloadTypes.getPayloadTypeName(rs.payloadType)) ;
								sb.append('\n') ;
								sb.append("        packet-count: ") ;
								sb.append(rs.cntPacket) ;
								sb.append('\n') ;
								sb.append("        packet/sec: ") ;
								sb.append(rs.getPacketPerSec()) ;
								sb.append('\n') ;
							}
						}

						RTPreceiver rr = (RTPreceiver)ch.getRtpReceiver() ;
						if (rr != null) {
							sb.append("    rtp-receiver:\n") ;
							sb.append("        tid:") ;
							sb.append(rr.tid) ;
							sb.append('\n') ;
							sb.append("        listen-port: ") ;
							sb.append(rr.getLocalPort()) ;
							sb.append('\n') ;

							if (rr.isRunning()) {
								sb.append("        stack-size: ") ;
								sb.append(rr.stack.sizeStack) ;
								sb.append('\n') ;
								sb.append("        stacked-count: ") ;
								sb.append(rr.getCurrentStackCount()) ;
								sb.append('\n') ;
								sb.append("        payload-type: ") ;
								sb.append(PayloadTypes.getPayloadTypeName(rr.payloadType)) ;
								sb.append('\n') ;
								sb.append("        packet-count: ") ;
								sb.append(rr.cntPacket) ;
								sb.append('\n') ;
								sb.append("        packet/sec: ") ;
								sb.append(rr.getPacketPerSec()) ;
								sb.append('\n') ;
							}
						}

						if (ch.sesstimer != null) {
							sb.append("    session-timer:\n") ;
							sb.append("        refresher: ") ;
							// refresher 0 prints as usc and any other value as uas.
							sb.append((ch.sesstimer.refresher == 0) ? "usc" : "uas") ;
							sb.append('\n') ;
							sb.append("        Session-Expires: ") ;
							sb.append(ch.sesstimer.expires) ;
							sb.append('\n') ;
							sb.append("        Min-SE: ") ;
							sb.append(ch.sesstimer.expiresMin) ;
							sb.append('\n') ;
							sb.append("        bAccepted: ") ;
							sb.append((ch.sesstimer.bAccepted) ? "yes" : "no") ;
							sb.append('\n') ;
							sb.append("        bSetMinSE: ") ;
							sb.append((ch.sesstimer.bSetMinSE) ? "yes" : "no") ;
							sb.append('\n') ;
						}
					}		
				}
			}
		} catch(Exception ex) {
		}
		System.out.println() ;
		System.out.println(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showSessionList() {
		// Prints one fixed-width row per InviteHandler found in the interface's thread table;
		// other SIPthread kinds are skipped and not counted. The table is walked while holding its
		// monitor, and the footer is added inside that block.
		StringBuffer sb = new StringBuffer() ;
		sb.append("\n  SID S  URL                      Phase     Hook  Talk-time  P C Sst  Rst\n") ;
		sb.append("=====+=+========================+==========+=====+==========+=+=+====+===\n") ;

		int cnt = 0 ;
		synchronized (uaif.tblSIPthread) {
			Iterator it = uaif.tblSIPthread.elements() ;
			while (it.hasNext()) {
				SIPthread ssc = (SIPthread)it.next() ;
				if ((ssc != null) && (ssc instanceof InviteHandler)) {
					InviteHandler ch = (InviteHandler)ssc ;

					// leftmost
					if (handlerCurrent != null) {
						// '*' in the first column marks the current session; every other row gets
						// a space.
						if (handlerCurrent.sid == ch.sid) {
							sb.append('*') ;
						} else {
							sb.append(' ') ;
						}
					} else {
						sb.append(' ') ;
					}

					// --> "SID     " (sid format)
					sb.append( 
						(new StringBuffer()).append(ch.sid).append("   ").toString().substring(0, 4)
						) ;

					// The sid before this bar is padded with spaces and cut to 4 characters. For
					// example, 12 becomes "12  ", and a sid of 5 or more digits loses its tail.
					sb.append('|') ;
					if (ch.statSide == 0) {
						sb.append('S') ;
					} else {
						sb.append('D') ;
					}
					sb.append("| ") ;

					// --> "01234567890123456789012" (url format)
					String url ;
					// The first four characters of urlYou ("sip:" for a sip URI) are dropped, and
					// the rest is padded and cut to 23 characters. For example, "sip:user1@host"
					// shows as "user1@host" followed by 13 spaces. A missing URL shows "----".
					if (ch.urlYou == null) {
						url = "----" ;
					} else {
						url = ch.urlYou.substring(4) ;
					}
					sb.append(
						(new StringBuffer()).append(url).append("                       ").toString().substring(0, 23)
					) ;

					sb.append("| ") ;

					// -> "01234567" (sessionlist.tblPhase[])
					sb.append( 
						(new StringBuffer()).append(
						sessionlist.tblPhase[ch.ssphase.phase]
						).append("        ").toString().substring(0, 8)
						) ;

					sb.append(" | ") ;
					// hook
					if (ch.statHook == 1) {
						// statHook 1 shows "On"; every other value shows "Off".
						sb.append("On ") ;
					} else {
						sb.append("Off") ;
					}

					sb.append(" | ") ;
					// talk time
					long ptime = ch.getTalkLength() ;
					// Talk time uses StrDate.timeLength when positive; otherwise eight dashes fill
					// the column.
					if (ptime > 0) {
						sb.append(StrDate.timeLength(ptime)) ;
					} else {
						sb.append("--------") ;
					}
					sb.append(" |") ;

					// P (VoiceSpeaker)
					ThreadCommon ts = (ThreadCommon)tblSpeaker.get(ch) ;
					// 'X' appears only while the stored thread is alive. A finished player left in
					// the table shows a blank.
					if ((ts != null) && (ts.isAlive())) {
						sb.append('X') ;
					} else {
						sb.append(' ') ;
					}
					sb.append('|') ;

					// C (VoiceListener)
					ThreadCommon tl = (ThreadCommon)tblListener.get(ch) ;
					if ((tl != null) && (tl.isAlive())) {
						sb.append('X') ;
					} else {
						sb.append(' ') ;
					}
					sb.append('|') ;

					String p ;
					// Sst and Rst show the stid of the sender's and the receiver's stack, padded
					// or cut to 4 characters. They are blank when there is no sender, receiver or
					// stack.
					if ((ch.rtpSender == null) || (((RTPsender)ch.rtpSender).stack == null)) {
						p = "" ;
					} else {
						p = String.valueOf(((RTPsender)ch.rtpSender).stack.stid) ;
					}
					sb.append(
						(new StringBuffer()).append(p).append("    ").toString().substring(0, 4)
					) ;
					sb.append('|') ;

					if ((ch.rtpReceiver == null) || (((RTPreceiver)(ch.rtpReceiver)).stack == null)) {
						p = "" ;
					} else {
						p = String.valueOf(((RTPreceiver)(ch.rtpReceiver)).stack.stid) ;
					}
					sb.append(
						(new StringBuffer()).append(p).append("    ").toString().substring(0, 4)
					) ;

					sb.append('\n') ;

					// Only listed InviteHandler rows are counted for the total line.
					++cnt ;
				}
			}

			sb.append("=====+=+========================+==========+=====+==========+=+=+====+===\n") ;
			sb.append(
				(new StringBuffer()).append("total ").append(cnt).append(" session(s) \n").toString()
				) ;
		}
		System.out.print(sb.toString()) ;
	}


	//-------------------------------------------------------------------------------------------------------------------
	void execDial(boolean bViaServer) throws Exception {
		// 'd' dials through the server and 'D' dials directly; both prompt for a URL because none
		// is passed.
		execDialSub(null, bViaServer) ;
	}

	void execReDial() throws Exception {
		// Redial passes urlLast and always goes through the server. With no earlier successful
		// dial, urlLast is null and it prompts just like 'd'.
		execDialSub(urlLast, true) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execDialSub(String url, boolean bViaServer) throws Exception {
		// Dialing needs a current InviteHandler in phase 1, which is reported as "off hook" when
		// it is not. A current session of another handler type returns without a message.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		if (ch.ssphase.phase != 1) {
			System.out.println("it is not off hook.") ;
			return ;
		}

		if ((url == null) || (url.length() == 0))  {
			System.out.print("url> ") ;
			url = Console.gets().trim() ;
			// Speed dial: "#3" looks up the environment key "speed.3". A lone "#" is too short and
			// is dialed as typed. If the lookup yields null or an empty string, nothing is dialed.
			if ((url.startsWith("#")) && (url.length() >= 2)) {
				url = env.getStr("speed." + url.substring(1)) ;
			}
			if ((url == null) || (url.length() == 0)) {
				return ;
			}
		}   

		ch.doDial(url, bViaServer) ;

		StringBuffer sb = new StringBuffer() ;
		sb.append("dialing '") ;
		// The message is built after doDial returns, so it shows the handler's urlYou rather than
		// the raw input.
		sb.append(ch.urlYou) ;
		sb.append("' ") ;
		if (bViaServer) {
			sb.append("via server") ;
		} else {
			sb.append("directly") ;
		}	
		System.out.println(sb.toString()) ;

		// urlLast changes only after doDial returned without throwing, so a failed dial keeps the
		// previous redial target.
		urlLast = url ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execReject() throws Exception {
		// After rejecting, the current session is forgotten whatever the outcome of doReject.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		System.out.println("rejecting sid:" + ch.sid) ;
		ch.doReject() ;
		sidCurrent = -1 ;
		handlerCurrent = null ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execOffHookNewSession() throws Exception {
		// A new session is opened off hook and becomes current. The sid comes back as a long and
		// is narrowed to int.
		sidCurrent = (int)uaif.doOffHook() ;
		handlerCurrent = uaif.getHandler(sidCurrent) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execOnOffHook() throws Exception {
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		// statHook 1 means on hook, so the interface takes that sid off hook. Otherwise capture
		// and playback are closed and removed first, then the sid is put on hook. An exception
		// from doOnHook is reported as "already on-hooked", and the current session is cleared in
		// either case.
		if (ch.statHook == 1) {
			uaif.doOffHook(ch.sid) ;
		} else {
 			VoiceListener vl = (VoiceListener)tblListener.get(ch) ;
 			if (vl != null) {
				vl.close() ;
				tblListener.remove(ch) ;
				System.out.println("capture file of sid." + sidCurrent + " is closed.") ;
 			}
			VoiceSpeaker vs = (VoiceSpeaker)tblSpeaker.get(ch) ;
 			if (vs != null) {
				vs.close() ;
				tblSpeaker.remove(ch) ;
				System.out.println("play file of sid." + sidCurrent + " is closed.") ;
 			}
			
			try {
				uaif.doOnHook(ch.sid) ;
			} catch (Exception ex) {
				System.out.println("already on-hooked") ;
			}
			sidCurrent = -1 ;
			handlerCurrent = null ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execQuit() throws Exception {
		// The repeat-dial thread is told to die before the interface is shut down. join() then
		// waits for the interface thread to end, and the prompt loop stops once isExistence()
		// turns false.
		System.out.println("disconnecting") ;

		if (thRepeatDial != null) {
			thRepeatDial.toDie() ;
		}
	
		uaif.toOnDeathbed() ;

		try {
			uaif.join() ;
		} catch (Exception ex) {
			System.out.println("interrupted") ;
		}
		sidCurrent = -1 ;
		handlerCurrent = null ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execSessionSwitch() {
		// The current session changes only when the input parses and a handler exists for it;
		// otherwise the old one stays.
		System.out.print("sid> ") ;
		
		try {
			int sid = Integer.parseInt(Console.gets().trim()) ;
			HandlerPlugin handler = uaif.getHandler(sid) ;
			if (handler != null) {
				sidCurrent = sid ;
				handlerCurrent = handler ;
			} else {
				System.out.println("invalid sid.") ;
			}
		} catch(Exception ex) {
			System.out.println("invalid sid.") ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execJoin() throws Exception {
		// Joining needs the current session to be talking (phase 4). The second sid is read
		// afterwards, and any exception from parsing, lookup or joining prints "invalid sid.".
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		if (ch.ssphase.phase != 4) {
			System.out.println("it is not talking.") ;
			return ;
		}

		System.out.print("join-sid> ") ;
		
		try {
			int sid = Integer.parseInt(Console.gets().trim()) ;
			InviteHandler ch2 = (InviteHandler)uaif.getHandler(sid) ;
 			uaif.doJoin(sidCurrent, sid) ;
			System.out.println("joinning '" + ch.urlYou + "' & '" + ch2.urlYou + '\'') ;
		} catch(Exception ex) {
			System.out.println("invalid sid.") ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execCaptureFile() throws Exception {
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;
		if (ch == null) {
			return ;
		}

		// 'c' works as a toggle. An existing capture is closed and removed and the command ends,
		// so the talking check only applies when a new capture is started.
		VoiceListener vl = (VoiceListener)tblListener.get(ch) ;
		if (vl != null) {
			vl.close() ;
			tblListener.remove(ch) ;
			System.out.println("capture file of sid." + sidCurrent + " is closed.") ;
			return ;
		}

		if (ch.ssphase.phase != 4) {
			System.out.println("it is not talking.") ;
			return ;
		}

		// An empty file name falls back to fileLast; with neither, nothing is captured.
		System.out.print("file> ") ;
		String file = Console.gets().trim() ;
		if ((file == null) || (file.length() == 0)) {
			file = fileLast ;
			if ((file == null) || (file.length() == 0)) {
				return ;
			}
		}

		doCaptureFile(sidCurrent, file) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execAutoCaptureFile() throws Exception {
		// A true flag means nothing is armed: it is set to false, which arms eventAcceptedSDP, and
		// "enabled" is printed. Pressing again sets it back to true, disarming it with "disabled".
		if (bAutoCaptured) {
			System.out.println("auto capture is enabled") ;
			bAutoCaptured = false ;
		} else {
			System.out.println("auto capture is disabled") ;
			bAutoCaptured = true ;
		}	
	}

	//-------------------------------------------------------------------------------------------------------------------
	void doCaptureFile(int sid, String file) throws Exception {
		// Used both by the console command and by eventAcceptedSDP. A sid with no handler returns
		// silently.
		InviteHandler ch = (InviteHandler)uaif.getHandler(sid) ;
		if (ch == null) {
			return ;
		}

		// The RTP receiver is started here when isReady() says it can be, so there is incoming
		// audio to capture.
		if ((ch.rtpReceiver != null) && (ch.rtpReceiver.isReady())) {
			ch.rtpReceiver.start() ;
		}

		// The file is opened before the old listener is closed. If opening throws, the old capture
		// keeps running and the table is left as it was.
		FileOutputStream fs = new FileOutputStream(file) ;
		VoiceListener vlOld = (VoiceListener)tblListener.get(ch) ;
		if (vlOld != null) {
			vlOld.close() ;
		}
		// The listener is given the file stream and an RTP input stream over the session's
		// receiver. It replaces any old entry for the handler and then starts.
		RtpInputStream ris = new RtpInputStream((RTPreceiver)ch.rtpReceiver, 0L) ;
		VoiceListener vl = new VoiceListener(fs, ris) ;
		tblListener.put(ch, vl) ;
		vl.start() ;
		System.out.println('\'' + file + "' is capturing at session." + sid) ;

		fileLast = file ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execPlayFile() throws Exception {
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		// 'p' works as a toggle like 'c': a running playback is closed and removed and the command
		// ends. Starting a new one needs phase 4 and a file name, with fileLast as the fallback.
		VoiceSpeaker vs = (VoiceSpeaker)tblSpeaker.get(ch) ;
		if (vs != null) {
			vs.close() ;
			tblSpeaker.remove(ch) ;
			System.out.println("play file of sid." + sidCurrent + " is closed.") ;
			return ;
		}

		if (ch.ssphase.phase != 4) {
			System.out.println("it is not talking.") ;
			return ;
		}

		System.out.print("file> ") ;
		String file = Console.gets().trim() ;
		if ((file == null) || (file.length() == 0)) {
			file = fileLast ;
			if ((file == null) || (file.length() == 0)) {
				return ;
			}
		}

		FileInputStream fs ;
		try {
			// A file that cannot be opened is reported and the command ends, so nothing is added
			// to the table.
			fs = new FileInputStream(file) ;
		} catch (Exception ex) {
			System.out.println("can not open '" + file + "'.") ;
			return ;
		}

		// The file is sent through an RTP output stream on the session's sender. The VoiceSpeaker
		// is stored under the handler so that on-hook, toggling and transfer can close it later.
		RtpOutputStream ros = new RtpOutputStream((RTPsender)ch.rtpSender) ;
		VoiceSpeaker vss = new VoiceSpeaker(fs, ros) ;
		tblSpeaker.put(ch, vss) ;
		vss.start() ;

		System.out.println('\'' + file + "' is playing.") ;

		fileLast = file ;
	}


	//-------------------------------------------------------------------------------------------------------------------
	void execRegister() throws Exception {
		// Registration needs a register client; without one, the user is told to set net.register
		// in the environment file.
		registerClientThread rct = uaif.getRegisterClient() ;
		if (rct != null) {
			
			System.out.print("alias-uri> ") ;
			String alias = Console.gets().trim() ;

			System.out.print("contact-uri> ") ;
			String contact = Console.gets().trim() ;

			System.out.print("expire> ") ;
			long expires ;
			try {
				// An expiry that is empty or not a number becomes 3600.
				expires = Long.parseLong(Console.gets().trim()) ;
			} catch (Exception ex) {
				expires = 3600 ;
			}

			boolean bOK ;

			try {
				// A false result or any exception from append() is reported as "failed".
				bOK = rct.append(null, alias, contact, expires) ;
			} catch (Exception ex) {
				bOK = false ;
			}

			if (bOK) {
				System.out.println("succeeded") ;
			} else {
				System.out.println("failed") ;
			}
		} else {
			System.out.println("please, set 'net.register' on environment file.") ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execManagement() throws Exception {
		// Empty input cancels. An unknown command and any other failure give two different
		// messages.
		System.out.print("mng-command> ") ;

		String command = Console.gets().trim() ;
		if (command.length() == 0) {
			return ;
		}

		try {
			String strRet = uaif.doManagement(command) ;
			System.out.println(strRet) ;
		} catch (UnknownCommandException ex) {
			System.out.println("Unknown management command.") ;
		} catch (Exception ex) {
			System.out.println("command execute error.") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execFlashHook() throws Exception {
		// A flash hook is only sent while the current session is talking (phase 4).
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		if (ch.ssphase.phase != 4) {
			System.out.println("it is not talking.") ;
			return ;
		}

		ch.doFlashHook() ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execPushDtmf(char ascii) throws Exception {
		// DTMF keys act only while the current INVITE session is talking; otherwise the key is
		// refused with a message.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		if (!(handlerCurrent instanceof InviteHandler)) {
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		if (ch.ssphase.phase != 4) {
			System.out.println("it is not talking.") ;
			return ;
		}

		ch.doPush(ascii) ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execSetUserUrl() throws Exception {
		// Only the presence of a current sid is checked; the new URL is applied to
		// handlerCurrent's sid through the interface.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}

		System.out.print("my-url> ") ;
		String url = Console.gets().trim() ;

		uaif.setUserUrl(handlerCurrent.sid, url) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showRegistedList() throws Exception {
		// Without a register client this prints nothing.
		registerClientThread rct = uaif.getRegisterClient() ;
		if (rct != null) {
			System.out.println(rct.makeList()) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execTransfer() throws Exception {
		
		// Both sids must name existing handlers; an invalid one ends the command after its
		// "invalid sid." message.
		InviteHandler ch1 ;
		if ((ch1 = (InviteHandler)consoleGetHandler("sid1")) == null) {
			return ;
		}
		InviteHandler ch2 ;
		if ((ch2 = (InviteHandler)consoleGetHandler("sid2")) == null) {
			return ;
		}
		
		execTransferSub(ch1, ch2) ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execTransferSub(InviteHandler ch1, InviteHandler ch2) throws Exception {
		// A relay is refused unless TransferRelay.isPrepared accepts the pair. It is also refused
		// if either handler is already in a relay.
		if (!(TransferRelay.isPrepared(ch1, ch2))) {
			System.out.println("they are not prepared for transfer.") ;
			return ;
		}

		Transfer t1 = tblTransfer.getByHandler(ch1) ;
		if (t1 != null) {
			System.out.println(ch1.sid + "is already transferred as " + t1.sh1.sid + "/" + t1.sh2.sid) ;
			return ;
		}

		Transfer t2 = tblTransfer.getByHandler(ch2) ;
		if (t2 != null) {
			System.out.println(ch2.sid + "is already transferred as " + t2.sh1.sid + "/" + t2.sh2.sid) ;
			return ;
		}

		// Any file playback on either leg is closed and removed before the relay is created.
		VoiceSpeaker vs = (VoiceSpeaker)tblSpeaker.get(ch1) ;
		if (vs != null) {
			vs.close() ;
			tblSpeaker.remove(ch1) ;
		}
		vs = (VoiceSpeaker)tblSpeaker.get(ch2) ;
		if (vs != null) {
			vs.close() ;
			tblSpeaker.remove(ch2) ;
		}

		// The new relay is recorded in tblTransfer, which is how the stop and play commands find
		// it by its handlers.
		Transfer tran = new TransferRelay(ch1, ch2) ;
		tblTransfer.add(tran) ;
		System.out.println("transid=" + tran.transid) ;	
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execTransferStop() throws Exception {
		
		InviteHandler ch1 ;
		if ((ch1 = (InviteHandler)consoleGetHandler("sid1")) == null) {
			return ;
		}
		InviteHandler ch2 ;
		if ((ch2 = (InviteHandler)consoleGetHandler("sid2")) == null) {
			return ;
		}
		
		// The relay is looked up and removed by the exact pair, and then told to stop. A pair that
		// is not relayed only gets a message.
		Transfer tran = tblTransfer.removeByHandler(ch1, ch2) ;
		if (tran == null) {
			System.out.println(ch1.sid + " and " + ch2.sid + " are not transferred.") ;
		} else {
			tran.doTranStop() ;
			tran = null ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execTransferPlay() throws Exception {
		
		InviteHandler ch1 ;
		if ((ch1 = (InviteHandler)consoleGetHandler("sid1")) == null) {
			return ;
		}
		InviteHandler ch2 ;
		if ((ch2 = (InviteHandler)consoleGetHandler("sid2")) == null) {
			return ;
		}
		InviteHandler chTarget ;
		if ((chTarget = (InviteHandler)consoleGetHandler("target")) == null) {
			// An invalid target answer prints "invalid sid." and then uses the current session as
			// the target.
			chTarget = (InviteHandler)handlerCurrent ;
		}
   
		// The pair must already be relayed; the audio is injected into that relay.
		Transfer tran = tblTransfer.getByHandler(ch1, ch2) ;
		if (tran == null) {
			System.out.println(ch1.sid + " and " + ch2.sid + " are not transferred.") ;
			return ;
		}

		String file = consoleGetFile(null) ;
		if (file == null) {
			return ;
		}
		File ff = new File(file) ;
		// The file must exist before it is opened; a missing one is reported and nothing is
		// played.
		if (!(ff.exists())) {
			System.out.println("can not open '" + file + "'.") ;
			return ;
		}
		FileInputStream fs = new FileInputStream(ff) ;
		
		// The whole file is read into memory: the array is sized from the file length, and
		// readFully fills it completely before the stream is closed.
		byte[] audio = new byte[(int)ff.length()] ;
		new DataInputStream(fs).readFully(audio) ;
		fs.close() ;
		fileLast = file ;
		
		System.out.print("playing....") ;
		// "done" is printed after buttIn returns with the audio for the target handler.
		tran.buttIn(chTarget, audio) ;
		System.out.println("done") ;		
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execSendPhoneAction() throws Exception {
		// Only the current sid is checked before the text is sent as a phone action on
		// handlerCurrent.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}

		System.out.print("phoneaction> ") ;
		String phoneaction = Console.gets().trim() ;

		handlerCurrent.sendPhoneAction(phoneaction) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execDisconnectAll() throws Exception {
		// The current session is cleared before the interface closes every session.
		sidCurrent = -1 ;
		handlerCurrent = null ;

		uaif.closeAllSession() ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void setUAname() throws Exception {
		// Sets the product name from the input as typed after trimming; empty input is not
		// rejected.
		System.out.print("ua-name> ") ;

		String uaname = Console.gets().trim() ;

		ProductInfo.setProductName(uaname) ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	// event handling
	//-------------------------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------------
	public boolean isAutoAccept(int sid) {
		// Example: with urlAutoAccept "user1" and a local URI "sip:user1@host", dropping the
		// four-character scheme gives "user1@host". Cutting at '@' gives "user1", which matches.
		// An '@' at index 0 leaves the string uncut.
		if ((urlAutoAccept != null) && (urlAutoAccept.length() > 0)) {
			if (urlAutoAccept.equals("*")) {
				return true ;
			}

			String urlMine = uaif.getUserUrl(sid) ;

			if (urlMine != null) {
				urlMine = SIPprotocol.getUri(urlMine).substring(4) ;

				int p = urlMine.indexOf('@') ;
				if (p > 0) {
					urlMine = urlMine.substring(0, p) ;
				}
				if (urlAutoAccept.equals(urlMine)) {
					return true ;
				}
			}
		}
		return false ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventIncoming(int sid, String url, Sdp content) {
		// Forwarding starts here only when none is running (sidForwardIn 0), a target is set, the
		// caller's URL differs from it and net.sip.event.incoming is on. The incoming leg is
		// remembered, and a new session is opened off hook, given the caller's SDP and dialed to
		// urlForward. Otherwise the call simply starts ringing. Errors are logged, not thrown.
		try {
			if ((sidForwardIn == 0) && (urlForward != null) && (!(urlForward.equals(url)))
						&& (env.getFlag("net.sip.event.incoming", false)))
			{
				// forwarding
				bIncoming = true ;
				sidForwardIn = sid ;
				sidForwardOut = (int)uaif.doOffHook() ;
				InviteHandler ch = (InviteHandler)uaif.getHandler(sidForwardOut) ;
				ch.setSDP(content) ;
				ch.doDial(urlForward) ;
			} else {
				// normal
				InviteHandler ch = (InviteHandler)uaif.getHandler(sid) ;
				ch.doRinging() ;
			}
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	/**
	 * In the forwarding mode started at the incoming event, ringing on the outgoing leg is copied
	 * to the incoming leg with the SDP and cid. With the flag off, forwarding starts here instead
	 * by dialing a new session. Otherwise a call for which getCallSide returns 1 is taken off hook
	 * when isAutoAccept agrees.
	 */
	public void eventStartRinging(int sid, String url, int cid, Sdp content) {
		try {
			// affair: forwarding, normal

			if (bIncoming) {
				// forwarding
				if (sid == sidForwardOut) {
					InviteHandler ch = (InviteHandler)uaif.getHandler(sidForwardIn) ;
					ch.setSDP(content) ;
					ch.doRinging(cid) ;
				}
			} else if ((sidForwardIn == 0) && (urlForward != null) && (!(urlForward.equals(url)))) {
				// forwarding
				sidForwardIn = sid ;
				sidForwardOut = (int)uaif.doOffHook() ;
				uaif.doDial(sidForwardOut, urlForward) ;
			} else {
				if (uaif.getCallSide(sid) == 1) {
					if (isAutoAccept(sid)) {
						uaif.doOffHook(sid) ;
					}
				}
			}
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	/**
	 * Talking on the outgoing leg in the incoming-event forwarding mode answers the incoming leg
	 * with that SDP. A session outside any forward gets auto-play or auto-echo when auto-accepted.
	 * If a session that is one of the forward legs starts talking outside that mode, the incoming
	 * leg is taken off hook if needed and both legs are relayed.
	 */
	public void eventStartTalking(int sid, Sdp content) {
		try {
			// he/she joined a conversation.
			if ((referrecord != null) && (referrecord.hRefer.sid == sid)) {
		 		referrecord = null ;
			}

			if (bIncoming) {
				// forwarding
				if (sid == sidForwardOut) {
					InviteHandler ch = (InviteHandler)uaif.getHandler(sidForwardIn) ;
					ch.setSDP(content) ;
					ch.doOffHook() ;
				}
			} else if ((sidForwardIn != sid) && (sidForwardOut != sid)) {
				// normal
				if (isAutoAccept(sid)) {
					if ((fileAutoPlay != null) && (fileAutoPlay.length() > 0)) {
						// Creating and storing the speaker runs inside the tblSpeaker monitor. A
						// file that cannot be opened throws here and is logged by the catch.
						synchronized(tblSpeaker) {
							InviteHandler ch = (InviteHandler)uaif.getHandler(sid) ;
							RtpOutputStream ros = new RtpOutputStream((RTPsender)ch.rtpSender) ;
							FileInputStream fs = new FileInputStream(fileAutoPlay) ;
							VoiceSpeaker vs = new VoiceSpeaker(fs, ros) ;
							tblSpeaker.put(ch, vs) ;
							vs.start() ;
						}
					} else if (bAutoEcho) {
						InviteHandler ch = (InviteHandler)uaif.getHandler(sid) ;
						// Auto-echo relays the handler to itself, so the caller hears its own
						// audio through the transfer relay.
						execTransferSub(ch, ch) ;
					}
				}
			} else {
				// forwarding
				InviteHandler ch1 = (InviteHandler)uaif.getHandler(sidForwardIn) ;
				InviteHandler ch2 = (InviteHandler)uaif.getHandler(sidForwardOut) ;
				if (!(ch1.isOffHook())) {
					ch1.doOffHook() ;
				}
				execTransferSub(ch1, ch2) ;
			}
            
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventReINVITE(int sid, Sdp content) {
		// With forwarding from the incoming event and net.sip.event.reinvite on, a re-INVITE on
		// one leg is re-sent on the other leg with the new SDP. For sidForwardIn 5 and
		// sidForwardOut 6, a re-INVITE on 6 is sent on 5. Otherwise the session answers the
		// re-INVITE itself.
		try {
			// affair: forwarding, normal

			if (bIncoming && ((sidForwardIn == sid) || (sidForwardOut == sid))
			 		&& (env.getFlag("net.sip.event.reinvite", false)))
			{
				// forwarding
				int sidTarget = 0 ;
				if (sidForwardIn == sid) {
					sidTarget = sidForwardOut ;
				} else if (sidForwardOut == sid) {
					sidTarget = sidForwardIn ;
				}
				InviteHandler ch = (InviteHandler)uaif.getHandler(sidTarget) ;
				ch.setSDP(content) ;
				ch.sendINVITE() ;
			} else {
				InviteHandler ch = (InviteHandler)uaif.getHandler(sid) ;
				ch.doRespondReInvite() ;
			}
            
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	/**
	 * In the same forwarding case, the response code and SDP from one leg are passed on as the
	 * reply on the other leg. Outside that case nothing is done here.
	 */
	public void eventResReINVITE(int sid, int sc, Sdp content) {
		try {
			// affair: forwarding, normal

			if (bIncoming && ((sidForwardIn == sid) || (sidForwardOut == sid))
			 		&& (env.getFlag("net.sip.event.reinvite", false)))
			{
				// forwarding
				int sidTarget = 0 ;
				if (sidForwardIn == sid) {
					sidTarget = sidForwardOut ;
				} else if (sidForwardOut == sid) {
					sidTarget = sidForwardIn ;
				}
				InviteHandler ch = (InviteHandler)uaif.getHandler(sidTarget) ;
				ch.setSDP(content) ;
				ch.doRespondReInvite(sc) ;
			}
            
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventEndTalking(int sid, int cidby_referfrom) {
		// The current session is dropped first, so the console no longer points at an ended call.
		if (sidCurrent == sid) {
			sidCurrent = -1 ;
			handlerCurrent = null ;
		}

		try {
			// he/she left a conversation.
			if ((cidby_referfrom != 0) && (referrecord != null) && (referrecord.hRefer.sid == sid)) {
		 		referrecord = null ;
			}

			// If the ended session is one of the forward legs, all forwarding state is reset and
			// the other leg is put on hook if it is still off hook. This frees the forward slot
			// for the next call.
			int sidTarget = 0 ;
			if (sidForwardIn == sid) {
				sidTarget = sidForwardOut ;
			} else if (sidForwardOut == sid) {
				sidTarget = sidForwardIn ;
			}

			if (sidTarget != 0) {
				sidForwardOut = 0 ;
				sidForwardIn = 0 ;
				bIncoming = false ;
				InviteHandler ch = (InviteHandler)uaif.getHandler(sidTarget) ;
				if ((ch != null) && (ch.isOffHook())) {
					ch.doOnHook() ;
				}
			}
		} catch (Exception ex) {
			log.println(ex) ;
			log.println() ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// others
	//-------------------------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------------
	public void eventAcceptedSDP(int sid, Sdp content) {
		// One-shot auto capture: an armed flag (false) is set back to true before capturing into
		// "x.ul", so only the first accepted SDP after arming is captured. A failure is only
		// logged.
		if (!(bAutoCaptured)) {
			bAutoCaptured = true ;
			try {
				doCaptureFile(sid, "x.ul") ;
			} catch (Exception ex) {
				log.println(ex) ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public synchronized KeyRecord eventAuthRequired(int sid, String bindUri, String sipMethod, String EntryUri, String realm, String algorithm) {
		// Always returns null, so no key record is offered from here.
		return null ;
	}

	
	//-------------------------------------------------------------------------------------------------------------------
	void menuUserDir() throws Throwable {
		if (usrdir == null) {
			// The user directory is created once on first use and kept. A name without a dot is
			// taken from the plugins package: "SqlUserDir" becomes
			// "com.galvetix.net.usrdir.plugins.SqlUserDir".
			String plugname = env.getStr("net.usrdir.plugins", "SqlUserDir") ;
			if (plugname.indexOf('.') < 0) {
				plugname = "com.galvetix.net.usrdir.plugins." + plugname ;
			}

			usrdir = (UserDir)Class.forName(plugname).newInstance() ;
			usrdir.init(env, log) ;
		}

		// Reads keys until 'q' or until the interface stops existing. Unknown keys are ignored
		// without a message.
		int key ;
		while (uaif.isExistence()) {
			System.out.print("ud> ") ;
			key = Console.getch() ;
			switch (key) {
			case 'a':
				udAppendUser() ;
				break ;

			case 'r':
				udRemoveUser() ;
				break ;

			case 'l':
				udLookupUser() ;
				break ;

			case 'q':
				return ;

			case '?':
				showMenuUserDir() ;
				break ;

			default:
				break ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showMenuUserDir() {
		StringBuffer sb = new StringBuffer() ;
		sb.append("  a: append\n") ;
		sb.append("  r: remove\n") ;
		sb.append("  l: lookup\n") ;
		sb.append("  q: quit\n") ;
		System.out.print(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void udAppendUser() throws Throwable {
		System.out.print("username> ") ;
		String un = Console.gets().trim() ;

		// A user name that lookup() already finds is refused, so append() is only reached for new
		// names.
		if (usrdir.lookup(un, null, null, null) != null) {
			System.out.println("'" + un + "' is already recorded.") ;
			return ;
		}

		System.out.print("password> ") ;
		String pw = Console.gets().trim() ;

		UserRecord rc = new UserRecord() ;
		rc.username = un ;
		rc.password = pw ;
		usrdir.append(rc) ;

		System.out.println("'" + un + "' is recorded.") ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void udRemoveUser() throws Exception {
		System.out.print("username> ") ;
		String un = Console.gets().trim() ;

		// The boolean from remove() decides which message is printed.
		boolean b = usrdir.remove(un) ;
		if (b) {
			System.out.println("'" + un + "' is removed.") ;
		} else {
			System.out.println("'" + un + "' is not recorded.") ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void udLookupUser() throws Throwable {
		System.out.print("username> ") ;
		String un = Console.gets().trim() ;

		if (usrdir.lookup(un, null, null, null) != null) {
			System.out.println("'" + un + "' is recorded.") ;
		} else {
			System.out.println("'" + un + "' is not recorded.") ;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------

	/** menu manager for Key Ring */
	void execKeyManage() throws Exception {
		// Reads a number with 0 as the default, so Enter or 0 shows the menu and any unknown
		// number is ignored.
		System.out.print("key-management> ") ;
		switch (Console.getNum(0)) {
		case 1:
			execKeyInput() ;
			break ;

		case 2:
			execKeyList() ;
			break ;

		case 0:
			showMenuKeyManage() ;
			break ;

		default:
			break ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showMenuKeyManage() throws Exception {
		StringBuffer sb = new StringBuffer() ;
		sb.append("0 - menu\n") ;
		sb.append("1 - input\n") ;
		sb.append("2 - list\n") ;
		System.out.print(sb.toString()) ;
	}
	

	//-------------------------------------------------------------------------------------------------------------------
	void execKeyList() throws Exception {
		KeyRing keyring = uaif.getKeyRing() ;
		System.out.println("=======================================================================") ;
		System.out.println(keyring.list()) ;
		System.out.println("=======================================================================") ;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void execKeyInput() throws Exception {
		try {
			System.out.print("realm> ") ;
			String realm = Console.gets().trim() ;

			System.out.print("username> ") ;
			String user = Console.gets().trim() ;
			// An empty user name cancels. The realm may be empty, and the record is stored in the
			// key ring under the realm.
			if ((user == null) || (user.length() == 0)) {
				System.out.println("Canceled!") ;
				return ;
			}

			System.out.print("password> ") ;
			String password = Console.gets().trim() ;

			KeyRing keyring = uaif.getKeyRing() ;
			KeyRecord rc = new KeyRecord(realm, user, password) ;
			keyring.put(realm, rc) ;
			// The key ring is saved at once. Any exception in this method is reported on the
			// console.
			keyring.save() ;
			System.out.print("key of '" + user + "' is appended") ;
		} catch (Exception ex) {
			System.out.println("key input failed: " + Logging.getExceptionMessage(ex)) ;
		}
	}
	
 // -------------------------------------------------------------------------------------------------------------------
	// test menu
	// -------------------------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------------
	void execTest() throws Exception {
		// Test commands are chosen by number, with 0 as the default for the menu. Numbers without
		// a case are ignored, and case 9 runs an empty method.
		System.out.print("test> ") ;
		
		switch (Console.getNum(0)) {
		case 0:
			testShowMenu() ;
			break ;
		case 1:
			testSetUrlAutoAccept() ;
			break ;
		case 2:
			testSetFileAutoPlay() ;
			break ;
		case 3:
			testMakeBigSession() ;
			break ;
		case 4:
			testAutoEcho() ;
			break ;
			
		case 8:
			testSetCosoleMessageLevel() ;
			break ;

		case 10:
			testInetAddress() ;
			break ;

		case 11:
			testSTUNclient() ;
			break ;

		case 12:
			testGC() ;
			break ;

		case 13:
			testRepeatDial() ;
			break ;

		case 14:
			testStopRepeatDial() ;
			break ;

		case 15:
			testReportRepeatDial() ;
			break ;

		case 16:
			testUnregister() ;
			break ;

		case 17:
			testReINVITE() ;
			break ;

		case 18:
			testOPTIONS() ;
			break ;

		case 9:
			testOthers() ;
			break ;

		case 20:
			execSubscribe() ;
			break ;

		case 21:
			execRefer() ;
			break ;

		case 30:
			testDnsSrv() ;
			break ;

		case 31:
			testDnsSrvList() ;
			break ;

		case 32:
			testDnsSrvRefreshCache() ;
			break ;

		case 33:
			testMakeBigRegistration() ;
			break ;

		case 34:
			testPutObject() ;
			break ;

		case 40:
			testOnHookImmediate() ;
			break ;

		default:
			break ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testReINVITE() throws Exception {
		// Re-sends an INVITE on the current session, only when it is an INVITE handler.
		if (handlerCurrent != null) {
			if (handlerCurrent instanceof InviteHandler) {
				((InviteHandler)handlerCurrent).sendINVITE() ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testOPTIONS() throws Exception {
		// Sends OPTIONS on any type of current handler.
		if (handlerCurrent != null) {
				handlerCurrent.sendOPTIONS() ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testUnregister() throws Exception {
		try {
			System.out.print("username> ") ;
			// The input is not trimmed before use. Any exception, including one from a missing
			// register client, is printed instead of thrown.
			String uri = Console.gets() ;
			if ((uri != null) && (uri.length() > 0)) {
				uaif.getRegisterClient().remove(uri) ;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString()) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testSetCosoleMessageLevel() throws Exception {
		System.out.print("loglevel> ") ;
		try {
			// Input that does not parse leaves the interface's console level unchanged.
			uaif.nShowRequire = Integer.parseInt(Console.gets()) ;
		} catch (Exception ex) {
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventSubStateUpdate(int sid, int sri, Content content) {
		// Prints the notification body, decoded with the platform default charset; a null body
		// prints nothing. The three methods below work the same way for their own events.
		if (content != null) {
			System.out.println("SubStateUpdate =======================") ;
			System.out.println((new String(content.getData()))) ;
			System.out.println("======================================\n") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventSubStateTerminate(int sid, int sri, Content content) {
		if (content != null) {
			System.out.println("SubStateTerminate =======================") ;
			System.out.println((new String(content.getData()))) ;
			System.out.println("======================================\n") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventReferredStatUpdate(int sid, int sri, Content content, int sc) {
		if (content != null) {
			System.out.println("ReferredStatUpdate =======================") ;
			System.out.println((new String(content.getData()))) ;
			System.out.println("======================================\n") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventReferredStatClose(int sid, int sri, Content content, int sc) {
		if (content != null) {
			System.out.println("ReferredStatClose =======================") ;
			System.out.println((new String(content.getData()))) ;
			System.out.println("======================================\n") ;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void testOthers() throws Exception {
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void testAutoEcho() throws Exception {
		// Only y/Y or n/N change the setting; any other key keeps the current value.
		System.out.println("current auto-echo = " + (bAutoEcho ? "on" : "off")) ;
		System.out.print("auto-echo (y/n) > ") ;
		int key = Console.getch() ;
		if ((key == 'y') || (key == 'Y')) {
			bAutoEcho = true ;
		} else if ((key == 'n') || (key == 'N')) {
			bAutoEcho = false ;
		}	
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void testInetAddress() throws Exception {
		// Empty input cancels, and an address that cannot be resolved is reported. The two groups
		// of output below have separate catches, so a failure in the first still lets the second
		// run.
		System.out.print("address> ") ;
		String addr = Console.gets().trim() ;
		if ((addr == null) || (addr.length() <= 0)) {
			return ;
		}

		InetAddress ia ;
		try {
			ia = AddressCommon.getByName(addr) ;
		} catch (Exception ex) {
			System.out.println("'" + addr + "' is invalid address.") ;
			return ;
		}
		
		String hostname = null ;
		try {
			System.out.println() ;

			System.out.println("getHostAddress = " + ia.getHostAddress()) ;

			hostname = ia.getHostName() ;
			System.out.println("getHostName    = " + hostname) ;

			System.out.println("toString       = " + ia.toString()) ;
			System.out.println("getCanonicalHostName = " + ia.getCanonicalHostName()) ;

			System.out.println("isAnyLocalAddress    = " + ((ia.isAnyLocalAddress()) ? "true" : "false")) ;
			System.out.println("isLinkLocalAddress   = " + ((ia.isLinkLocalAddress()) ? "true" : "false")) ;
			System.out.println("isLoopbackAddress    = " + ((ia.isLoopbackAddress()) ? "true" : "false")) ;
			System.out.println("isMCGlobal           = " + ((ia.isMCGlobal()) ? "true" : "false")) ;
			System.out.println("isMCLinkLocal        = " + ((ia.isMCLinkLocal()) ? "true" : "false")) ;
			System.out.println("isMCNodeLocal        = " + ((ia.isMCNodeLocal()) ? "true" : "false")) ;
			System.out.println("isMCOrgLocal         = " + ((ia.isMCOrgLocal()) ? "true" : "false")) ;
			System.out.println("isMulticastAddress   = " + ((ia.isMulticastAddress()) ? "true" : "false")) ;
			System.out.println("isSiteLocalAddress   = " + ((ia.isSiteLocalAddress()) ? "true" : "false")) ;
		} catch (Exception ex) {
			System.out.println(Logging.getExceptionMessage(ex)) ;
		}

		try {
			System.out.println() ;

			System.out.println("isLocalHost          = " + ((Util.isLocalHost(ia)) ? "true" : "false")) ;
			InetAddress iaLocal = AddressCommon.getLocalInterface(ia) ;
			System.out.println("AC.getLocalInterface = " + ((iaLocal != null) ? iaLocal.getHostAddress() : "null")) ;

			// Asks the interface's util which local address and port it would use toward this
			// address.
			AddrPort ap1 = uaif.util.getLocalInterface(ia, uaif) ;
			System.out.println("UT.getLocalInterface = " + ((ap1 != null) ? ap1.toString() : "null")) ;

			if (hostname != null) {
				InetAddress[] iaa = AddressCommon.sort(AddressCommon.getAllByName(hostname)) ;
				System.out.print("getAllByName = { ") ;
				int i ;
				for (i = 0; i < (iaa.length - 1); i++) {
					System.out.print(iaa[i].getHostAddress()) ;
					System.out.print(',') ;
				}
				System.out.print(iaa[i].getHostAddress()) ;
				System.out.println(" }") ;
			}
		} catch (Exception ex) {
			System.out.println(Logging.getExceptionMessage(ex)) ;
		}
	}
		
	//-------------------------------------------------------------------------------------------------------------------
	void testIsNATrequired() throws Exception {
		// Both interface addresses are required. Resolution errors and errors from the check are
		// swallowed without output.
		System.out.print("if-1> ") ;
		String addr1 = Console.gets().trim() ;
		System.out.print("if-2> ") ;
		String addr2 = Console.gets().trim() ;
		
		if ((addr1 == null) || (addr1.length() <= 0)) {
			return ;
		}
		if ((addr2 == null) || (addr2.length() <= 0)) {
			return ;
		}
		try {
			if (AddressCommon.isNATrequiredIF(AddressCommon.getByName(addr1), AddressCommon.getByName(addr2))) {
				System.out.println("NAT is required. ") ;
			} else {
				System.out.println("NAT is not required. ") ;
			}
		} catch (Exception ex) {
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	void testMyContactUrl() throws Exception {
		// Needs a current sid; the input becomes the contact URL of handlerCurrent.
		if (sidCurrent == -1) {
			System.out.println("invalid sid.") ;
			return ;
		}
		System.out.print("url> ") ;
		String url = Console.gets().trim() ;
		handlerCurrent.setUserContactUrl(url) ;
	}
		
	//-------------------------------------------------------------------------------------------------------------------
	void testLogLimitSize() {
		// Unparsable input leaves the size at 0, and that 0 is still passed to setSizeLimit.
		long size = 0 ;
		try {
			System.out.print("logsize> ") ;
			size = Long.parseLong(Console.gets().trim()) ;
		} catch (Exception ex) {
		}
		uaif.log.setSizeLimit(size) ;
	}
		
	//-------------------------------------------------------------------------------------------------------------------
	void testShowMenu() {
		// Lists only some of the test numbers that execTest handles.
		StringBuffer sb = new StringBuffer() ;
		sb.append("big session test:\n") ;
		sb.append("  1 - set auto accept url\n") ;
		sb.append("  2 - set auto play file\n") ;
		sb.append("  3 - make big sessions\n") ;
		sb.append('\n') ;
		sb.append("  8 - console message level\n") ;
		sb.append("  9 - others\n") ;
		sb.append("  10 - address test\n") ;
		sb.append("  11 - STUN client\n") ;
		sb.append("  12 - GC\n") ;
		sb.append("  13 - repeat dial\n") ;
		sb.append("  0 - menu\n") ;
		System.out.print(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testSetUrlForward() throws Exception {
		System.out.print("forward-url> ") ;
		urlForward = Console.gets().trim() ;
		// An empty answer turns forwarding off by setting the target to null.
		if (urlForward.length() == 0) {
			urlForward = null ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testSetUrlAutoAccept() throws Exception {
		System.out.print("auto-accept-my-url> ") ;
		// An empty answer disables auto-accept, because isAutoAccept requires a non-empty value.
		urlAutoAccept = Console.gets().trim() ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testSetFileAutoPlay() throws Exception {
		System.out.print("auto-play-file>") ;
		// An empty answer disables auto-play, because eventStartTalking requires a non-empty name.
		fileAutoPlay = Console.gets().trim() ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testMakeBigSession() throws Exception {
		// Opens max sessions off hook and dials each to the same URL, with 1 as the default when
		// the count does not parse. Each new session becomes current in turn, so the last one
		// stays current.
		System.out.print("target-url> ") ;
		String url = Console.gets().trim() ;

		long max = 1 ;
		try {
			System.out.print("session-max> ") ;
			max = Long.parseLong(Console.gets().trim()) ;
		} catch (Exception ex) {
		}

		if ((url != null) && (url.length() > 0)) {
			for (int i = 0; i < max; ++i) {
				sidCurrent = (int)uaif.doOffHook() ;
				handlerCurrent = uaif.getHandler(sidCurrent) ;
				((InviteHandler)handlerCurrent).doDial(url) ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testGC() throws Exception {

		// Prints free, total and max heap before and after a requested garbage collection, so the
		// freed amount is the difference between the two free values.
		Runtime rt = Runtime.getRuntime() ;

		long free = rt.freeMemory() ;
		long total = rt.totalMemory() ;
		long max = rt.maxMemory() ;

		System.out.println("before: free=" + free + "  total=" + total + "  max=" + max) ;

		System.gc() ;

		free = rt.freeMemory() ;
		total = rt.totalMemory() ;
		max = rt.maxMemory() ;

		System.out.println("after:  free=" + free + "  total=" + total + "  max=" + max) ;

	}

	//-------------------------------------------------------------------------------------------------------------------
	void testSTUNclient() throws Exception {

		// Empty input lists the STUN cache, and "c" clears it. Otherwise a port equal to the UA
		// socket's local port is resolved on that socket (with argument 1), and any other port is
		// resolved by number. Non-numeric input throws and is printed by the prompt loop.
		if (Util.stunClient == null) {
			System.out.print("STUN: object is not created.") ;
			return ;
		}

		System.out.print("STUN: port> ") ;

		String port = Console.gets().trim() ;
		if (port.length() == 0) {
			System.out.print(Util.stunClient.cacheTable.makeList()) ;
			return ;
		}

		if (port.equals("c")) {
			Util.stunClient.cacheTable.clear() ;
			System.out.println("STUN: cleared cache") ;
			return ;
		}

		int lport = Integer.parseInt(port) ;
		AddrPort ap = null ;
		if (lport == uaif.socket.getLocalPort()) {
			STUNresult sr = Util.stunClient.resolve(uaif.socket, 1) ;
			if (sr != null) {
				ap = sr.apMapped ;
			}
		} else {
			STUNresult sr = Util.stunClient.resolve(lport) ;
			if (sr != null) {
				ap = sr.apMapped ;
			}
		}

		System.out.println("STUN: resolved = " + ((ap != null) ? ap.toString() : "failed")) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void showInfoObject(Object obj) {
		// Prints toString, hash code, class and superclass names, and package details of the
		// object.
		StringBuffer sb = new StringBuffer() ;

		sb.append("toString = ") ;
 		sb.append(obj.toString()) ;
 		sb.append('\n') ;
 		sb.append("hash code = ") ;
 		sb.append(obj.hashCode()) ;
 		sb.append('\n') ;
  
		Class clazz = obj.getClass() ;
 		sb.append("class.toString= ") ;
 		sb.append(clazz.toString()) ;
 		sb.append('\n') ;
 		sb.append("class.name = ") ;
 		sb.append(clazz.getName()) ;
 		sb.append('\n') ;
  
  		Class sclazz = clazz.getSuperclass() ;
 		sb.append("super.class.toString= ") ;
 		sb.append(sclazz.toString()) ;
 		sb.append('\n') ;
  		sb.append("super.class.name = ") ;
   		sb.append(sclazz.getName()) ;
 		sb.append('\n') ;

   		Package pkg = clazz.getPackage() ;
   		sb.append("pkg.toString = ") ;
   		sb.append(pkg.toString()) ;
   		sb.append('\n') ;
 		sb.append("pkg.getImplementationTitle = ") ;
   		sb.append(pkg.getImplementationTitle()) ;
   		sb.append('\n') ;
   		sb.append("pkg.getImplementationVendor = ") ;
   		sb.append(pkg.getImplementationVendor()) ;
   		sb.append('\n') ;
  		sb.append("pkg.getName = ") ;
  		sb.append(pkg.getName()) ;
  		sb.append('\n') ;
		
 		System.out.println(sb.toString()) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testRepeatDial() throws Exception {
		// Defaults: interval 5000 ms, 32 simultaneous sessions and a total of 0 when the input
		// does not parse. The interval, count and y/n inputs are used as read, not trimmed.
		System.out.print("target-url> ") ;
		String url = Console.gets().trim() ;
		if ((url == null) || (url.length() == 0)) {
			return ;
		}

		System.out.print("interval-time> ") ;
		long millis = 5000 ;
		try {
			millis = Long.parseLong(Console.gets()) ;
		} catch (Exception ex) {
		}

		System.out.print("simultaneous-session> ") ;
		int simultaneous = 32 ;
		try {
			simultaneous = Integer.parseInt(Console.gets()) ;
		} catch (Exception ex) {
		}

		System.out.print("total-session> ") ;
		int max = 0 ;
		try {
			max = Integer.parseInt(Console.gets()) ;
		} catch (Exception ex) {
		}

		boolean bInc = false ;
		System.out.print("increment-number(y/n)> ") ;
		// Only an exact "y" enables URL incrementing.
		if (Console.gets().equals("y")) {
			bInc = true ;
		}

		// The first run creates and starts the thread. Later runs reconfigure the running thread
		// with init() instead of starting another.
		if (thRepeatDial == null) {
			thRepeatDial = new RepeatDial(uaif, url, millis, simultaneous, max) ;
			thRepeatDial.bIncrementUrl = bInc ;
			thRepeatDial.start() ;
			System.out.print("starting a repeat dialing") ;
		} else {
			thRepeatDial.init(uaif, url, millis, simultaneous, max) ;
			thRepeatDial.bIncrementUrl = bInc ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testStopRepeatDial() throws Exception {
		// The report is printed before the thread is told to die and forgotten.
		testReportRepeatDial() ;
		if (thRepeatDial != null) {
			thRepeatDial.toDie() ;
			thRepeatDial = null ;
			System.out.println("ending a repeat dialing") ;
		}

	}

	//-------------------------------------------------------------------------------------------------------------------
	void testReportRepeatDial() throws Exception {
		if (thRepeatDial != null) {
			System.out.println(thRepeatDial.makeReport()) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public boolean eventSubscribeRequired(int sid, int sri, String from_me, String to_you, String event, Content body) {
		// Always returns true, so every incoming subscription is accepted.
		return true ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventSubscribeRefresh(int sid, int sri, Content body) {
		// Answers a refresh with a text body containing the current date. The subscription id is
		// remembered so testSendNotify can notify it later.
		SubscribeFrame sh = SubscribeFrame.getSubscribeHandler(sri) ;
		if (sh != null) {
			Text txt = new Text() ;
			txt.setData((new String("this is a test.\n") + new Date()).getBytes()) ;
			sh.doSendCurrentStat(sri, txt) ;

			sridLast = sri ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void eventUnsubscribe(int sid, int sri, Content body) {
		// Ends the subscription with a short text body; an unknown id is ignored.
		SubscribeFrame sh = SubscribeFrame.getSubscribeHandler(sri) ;
		if (sh != null) {
			Text txt = new Text() ;
			txt.setData("to be closed.\n".getBytes()) ;
			sh.doTerminateSubscribe(sri, txt) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public boolean eventReferRequired(int sid, int sri, String from_me, String to_you, String refer_to, String referred_by) {

		// refuse when more than one REFER is already in progress
		int cnt = ((ReferFrame)uaif.getHandler(sid)).getReferCount() ;
		// A count of 0 or 1 is accepted; 2 or more is refused.
		if (cnt > 1) {
			return false ;
		}
		return true ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execSubscribe() throws Exception {

		// The previous target is the default. Entering "-" reuses the current handler as the
		// subscriber, and any other URI opens a new SubscribeHandler.
		subscUriTarget = consoleInput("target-uri", subscUriTarget) ;
		if ((subscUriTarget == null) || (subscUriTarget.length() == 0)) {
			return ;
		}

		SubscribeFrame sh ;
		if (subscUriTarget.equals("-")) {
			if (handlerCurrent == null) {
				return ;
			}
			sh = (SubscribeFrame)handlerCurrent ;
		} else {
			sh = new SubscribeHandler() ;
			sh.openstart(uaif, subscUriTarget) ;
		}

		subscEvent = consoleInput("event", subscEvent) ;
		subscExpires = consoleInput("expires", subscExpires) ;
		System.out.println("sid = " + sh.sid) ;
		// The expiry is entered in seconds and passed multiplied by 1000, so 60 becomes 60000.
		sh.doSubscription(subscEvent, null, subscExpires * 1000, null, true) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execRefer() throws Exception {

		// The previous target is the default. Entering "-" reuses the current handler, and any
		// other URI opens a new ReferHandler.
		referUriTarget = consoleInput("target-uri", referUriTarget) ;
		if ((referUriTarget == null) || (referUriTarget.length() == 0)) {
			return ;
		}

		ReferFrame rh ;
		if (referUriTarget.equals("-")) {
			if (handlerCurrent == null) {
				return ;
			}
			rh = (ReferFrame)handlerCurrent ;
		} else {
			rh = new ReferHandler() ;
			rh.openstart(uaif, referUriTarget) ;
		}

		// The Refer-To URI defaults to the last one entered.
		referUriTo = consoleInput("refter-to-uri", referUriTo) ;
		System.out.println("sid = " + rh.sid) ;
		rh.doRefer(referUriTo) ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testDnsSrv() throws Exception {
		System.out.print("uri> ") ;
		String uri = Console.gets().trim() ;
		if ((uri == null) || (uri.length() <= 0)) {
			return ;
		}

		try {
			// The DNS client is initialised on every run before the URI is resolved to an address
			// and port.
			DnsClient.init() ;
			SIPaddrPort sap = SIPaddrPort.toAddrPort(uri) ;
			System.out.println(uri + " --> " + sap.toString()) ;

		} catch(Exception ex) {
			System.out.println(Logging.getExceptionMessage(ex)) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testDnsSrvList() throws Exception {

		// Prints the cached SRV entries, or nothing when the list is null.
		String list = DnsClient.cacheListSRV() ;
		if (list != null) {
			System.out.println(list) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testDnsSrvRefreshCache() throws Exception {
		// Refreshes the DNS cache, then shows the resulting SRV list.
		DnsClient.refreshCache() ;
		testDnsSrvList() ;
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testOnHookImmediate() throws Exception {
		// Needs a current INVITE session in phase 1. It dials, then puts the session on hook right
		// away without waiting for an answer.
		if (sidCurrent == -1 || !(handlerCurrent instanceof InviteHandler)) {
			System.out.println("invalid sid or handler.") ;
			return ;
		}
		InviteHandler ch = (InviteHandler)handlerCurrent ;

		if (ch.ssphase.phase != 1) {
			System.out.println("it is not off hook.") ;
			return ;
		}

		System.out.print("uri> ") ;
		String url = Console.gets().trim() ;
		if ((url == null) || (url.length() == 0)) {
			return ;
		}

		ch.doDial(url) ;
		System.out.print("dialing '" + ch.urlYou + "' ") ;

		ch.doOnHook() ;
 		System.out.print("on hook '" + ch.urlYou + "' ") ;
	}


	//-------------------------------------------------------------------------------------------------------------------
	void testSendNotify() throws Exception {
		// Sends a status notification on the subscription remembered by eventSubscribeRefresh, if
		// it still has a handler.
		if (sridLast >= 0) {
			SubscribeFrame sh = SubscribeFrame.getSubscribeHandler(sridLast) ;
			if (sh != null) {
				Text txt = new Text() ;
				txt.setData(("by user\n").getBytes()) ;
				sh.doSendCurrentStat(sridLast, txt) ;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void execChkRegisterExistence() throws Exception {
		registerClientThread rct = uaif.getRegisterClient() ;
		RegisteredRecordClient rrc ;
		if (rct != null) {
			System.out.print("rid/uri> ") ;
			String str = Console.gets() ;

			// A positive number is treated as a record id and checked when the record exists.
			// Zero, a negative number or an unknown id does nothing.
			try {
				int r = Integer.parseInt(str) ;
				if (r > 0) {
					rrc = rct.getRecordID(r) ;
					if (rrc != null) {
						rct.checkExistence(rrc) ;
						System.out.print("send REGISTER for checking the existence '" + rrc.urlAlias + "'") ;
					}
				}
			} catch (Exception ex) {
				// not a record id: treat the input as a URI
				if ((str != null) && (str.length() > 0)) {
					rct.checkExistence(str) ;
					System.out.print("send REGISTER for checking the existence '" + str + "'") ;
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void dumpChachedLog() {

		// The buffer size is read before the dump, so the printed size is what was in the buffer
		// when it was flushed.
		if (handlerCurrent != null) {
			int size = handlerCurrent.loglevel.getCachedBufferSize() ;
			dumpChachedLog(sidCurrent) ;

			System.out.println("chached log was flushed (size = " + size + ").") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void dumpChachedLog(int sid) {

		// The cached log of the session is written between begin and end banners in the log file;
		// a sid with no handler writes nothing.
		HandlerPlugin ch = uaif.getHandler(sid) ;
		if (ch != null) {
			log.filewrite("\n\nChached log: begin ===================================================\n") ;
			log.filewrite("Chached log: sid = " + sid + "\n") ;
			log.filewrite("Chached log: size = " + ch.loglevel.getCachedBufferSize() + "\n\n") ;
			ch.dumpChachedLog() ;
			log.filewrite("\n\nChached log: end =====================================================\n\n") ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testMakeBigRegistration() throws Exception {
		registerClientThread rct = uaif.getRegisterClient() ;
		if (rct == null) {
			System.out.println("please, set 'net.register' on environment file.") ;
			return ;
		}

		try {
			System.out.print("number-of-registration> ") ;
			maxBigRegistration = Integer.parseInt(Console.gets().trim()) ;
		} catch (Exception ex) {
		}

		// The time-lag prompt appears only when a non-zero lag is already set; unparsable input
		// keeps the old lag.
		if (rct.timeLagSending != 0) {
			try {
				System.out.print("time-lag(" + rct.timeLagSending + ")> ") ;
				rct.timeLagSending = Long.parseLong(Console.gets().trim()) ;
			} catch (Exception ex) {
			}
		}

		String s ;
		// Registers N entries named user1 to userN, each name passed three times. For example, N =
		// 3 appends user1, user2 and user3.
		for (int i = 1; i <= maxBigRegistration; ++i) {
			s = "user" + i ;
			rct.append(s, s, s) ;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	void testPutObject() throws Exception {
		if (handlerCurrent != null) {
			// The counter is incremented first, so the default message is "1" on the first call,
			// "2" on the next, and so on. Nothing happens without a current handler.
			++cntObj ;
			String str = consoleInput("Message", String.valueOf(cntObj)) ;
			handlerCurrent.putObject(str) ;
		}
	}

}
