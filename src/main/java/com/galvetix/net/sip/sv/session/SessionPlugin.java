package com.galvetix.net.sip.sv.session;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.sv.session.plugins.ReferSession;
import com.galvetix.net.sip.sv.session.plugins.SingleRequest;
import com.galvetix.net.sip.sv.session.plugins.SubscribeSession;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.MessageableListener;

import java.lang.reflect.InvocationTargetException;

//
// processor of SIP session. ex. INVITE
//
// The method of inheritance
// - init()
// - procZombie()
// - clear()
// - procPacket()
// - procRecvTimeOut()
// - procTimerUp()
//
public abstract class SessionPlugin implements MessageableListener {

	public static final String PLUGIN_PKG_SESSION = "com.galvetix.net.sip.sv.session.plugins";

	public static final long MSG_SP_TIMER_UP = 5001;
	public static final long MSG_SP_TERMINATE = 5002;

	static Class[] paraClass = { ClientStat.class, SIPpacket.class,
			boolean.class };

	public long[] timePhase = null; // Control state per phase
	public long[] timeOut = null; // Timeout per phase
	public boolean[] flagTimeExpand = null; // Timeout expansion flag per phase

	public SIPsvListener listener = null;
	public SIPex sipex = null;
	public SessionStat ss = null; // Session status
	public Envrnmt env = null;
	public String[] arg = null; // Arguments following the plugin name in the
								// session setting of the rule
	public Logging log = null;
	public LogLevel loglevel = null;

	private SIPpacket packetWork = null;

	// -----------------------------------------------------------------------

	// Generate SessionPlugin
	public static SessionPlugin load(SessionStat ss, SIPex sipex,
			SIPpacket packetInitial, Envrnmt env, Logging log,
			LogLevel loglevel, RuleMatch match) throws Exception {
		SessionPlugin ssplg = null;
		if (match.session != null) {
			// If plugin specified within the rule, then get it
			String method = null;
			String[] tmpPlugin = null;
			// The setting is split only when a space follows its first character. arg then holds
			// every token, including the plugin name at index 0. A single-word setting leaves arg
			// null.
			if (match.session.indexOf(' ') > 0) {
				tmpPlugin = StrUtil.splitOneOf(match.session, " \t");
				method = tmpPlugin[0];
			} else {
				method = match.session;
			}
			// Initialize using the arg that has a specified class with package
			// name(without package name, search within the
			// configured plugin package)
			if (method.indexOf('.') > 0) {
				try {
					ssplg = (SessionPlugin) Class.forName(method)
							.newInstance();
					ssplg.arg = tmpPlugin;
				} catch (Throwable t) {
					if ((t instanceof ClassNotFoundException) == false) {
						log.println(t, loglevel, 64);
					}
				}
			} else {
				ssplg = loadWithPackage(method, env);
				if (ssplg != null)
					ssplg.arg = tmpPlugin;
			}
		} else if (packetInitial.hashrequest == SIPheader.REQ_INVITE) {
			// INVITE
			ssplg = new InviteSession();
		} else if (packetInitial.hashrequest == SIPheader.REQ_SUBSCRIBE) {
			// subscribe
			ssplg = new SubscribeSession();
		} else if (packetInitial.hashrequest == SIPheader.REQ_REFER) {
			// refer
			ssplg = new ReferSession();
		} else if(packetInitial.hashrequest == SIPheader.REQ_REFER) {
			ssplg = new SingleRequest();
		} else {
			// load XXXSession from the plugin package
			StringBuilder sbMethod = new StringBuilder(
					packetInitial.requestmethod.length() + 7);
			sbMethod.append(packetInitial.requestmethod.charAt(0));
			sbMethod.append(packetInitial.requestmethod.substring(1).toLowerCase());
			sbMethod.append("Session");
			ssplg = loadWithPackage(sbMethod.toString(), env);
		}
		// load default plugin
		if(ssplg == null) {
			if(packetInitial.hashrequest == SIPheader.REQ_INVITE) {
				// INVITE
				ssplg = new InviteSession();
			} else {
				ssplg = new SingleRequest();
			}
		}
		// Fields are set before init() so that init() can use them.
		ssplg.ss = ss;
		ssplg.listener = sipex.listener;
		ssplg.sipex = sipex;
		ssplg.env = env;
		ssplg.log = log;
		ssplg.loglevel = loglevel;
		ssplg.init();
		return ssplg;
	}
	
	public static SessionPlugin loadWithPackage(String sessionName, Envrnmt env){
		SessionPlugin ret = null;
		String pluginPkg = env.getStr("net.sip.session.plugins.pkg", PLUGIN_PKG_SESSION);
		// Looks first in the configured package, then in the default plugin package. Any failure
		// in either lookup, including a class that is not a SessionPlugin, yields null.
		String clazz = null;
		if(pluginPkg != null) {
			StringBuilder buf = new StringBuilder(pluginPkg.length() + sessionName.length() + 1);
			clazz = buf.append(pluginPkg).append('.').append(sessionName).toString();
		} else {
			// With no configured package, sessionName is used as a full class name.
			clazz = sessionName;
		}
		try {
			ret = (SessionPlugin) Class.forName(clazz).newInstance();
		} catch (Throwable t1) {
			// A second attempt would only repeat the same lookup.
			if(PLUGIN_PKG_SESSION.equals(pluginPkg)) {
				return null;
			}
			// fall back to the default plugin package
			StringBuilder buf = new StringBuilder(PLUGIN_PKG_SESSION.length() + sessionName.length() + 1);
			clazz = buf.append(PLUGIN_PKG_SESSION).append('.').append(sessionName).toString(); 
			try {
				ret = (SessionPlugin) Class.forName(clazz).newInstance();
			} catch (Throwable t2) {
			}
		}
		return ret;
	}

	// -----------------------------------------------------------------------

	// Initialize
	public abstract void init() throws Exception;

	// Initialize the real-time event controlling
	public void initEvent() throws Exception {
	}

	// Destruction
	public void exit() {
	}

	// Name of phase (for using trace log)
	public String getPhasePhrase(int phase) {
		return "";
	}

	// Incoming packet on working
	public SIPpacket getPacket(){
		return packetWork;
	}

	// Returns whether to delete at the time of clear out
	public boolean isToClose() {
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------

	// Return the current phase of session
	public int getPhase() {
		return ss.ssph.phase;
	}

	// Transfer the phase of session
	public void changePhase(int phase) {
		sipex.changePhase(ss, phase);
	}

	// Turn the session into a zombie
	public void becomeZombie() {
		sipex.becomeZombie(ss);
	}

	// Reserve to send timer
	public void setSchedule(long msg, long sec) {
		// A sec of 0 or less schedules nothing. The task carries the session key, not this object,
		// so the session is looked up again when the timer fires.
		if (sec > 0) {
			final SessionTimerTask task = new SessionTimerTask(
					ss.packetInitial.keystat, MSG_SP_TIMER_UP, new Long(msg));
			listener.timer.schedule(task, sec * 1000l);
		}
	}

	// Reserve to send terminate timer
	public void setScheduleTerminate(long sec) {
		if (sec > 0) {
			final SessionTimerTask task = new SessionTimerTask(
					ss.packetInitial.keystat, MSG_SP_TERMINATE);
			listener.timer.schedule(task, sec * 1000l);
			if (ss.loglevel.Require(64)) {
				StringBuilder sbToPrint = new StringBuilder();
				sbToPrint.append(ss.prefixLog).append(
						": schedule-terminate: set: ").append(sec).append("sec");
				log.println(sbToPrint.toString(), ss.loglevel,
						64);
			}
		}
	}

	// Handler function of message received
	@Override
	public void messageHandler(Object from, long msg, Object param) {

		// Ignores messages once sipex has stopped and messages not addressed to this plugin.
		if (sipex.isRunning() == false || from != this)
			return;

		if (msg == MSG_SP_TIMER_UP) {
			// For MSG_SP_TIMER_UP the param must be the Long that setSchedule stored.
			procTimerUp(((Long) param).longValue());
		} else if (msg == MSG_SP_TERMINATE) {
			if (ss.loglevel.Require(64)) {
				StringBuilder sbToPrint = new StringBuilder();
				sbToPrint.append(ss.prefixLog).append(
						": schedule-terminate: done");
				log.println(sbToPrint.toString(), ss.loglevel,
						64);
			}
			doTerminate();
		}
	}

	// Send the delete request
	public void doTerminate() {
		sipex.toOnDeathbed(ss);
	}

	// Send the terminate
	public void sendTerminate() {
		sendTerminate(null);
	}

	// Send the terminate
	public void sendTerminate(SIPpacket packet) {
	}

	// useful functions for protocol analysis (UAS/UAC)
	// Send a packet
	public void sendSipPacket(ClientStat csRecv, SIPpacket packet,
			AddrPort toAP) throws Exception {

		sipex.sendSipPacket(ss, csRecv, packet, toAP);
	}

	// Send the response packet
	public void sendResponse(ClientStat csRecv, SIPpacket request, int resCode,
			String resstr, Content content) throws Exception {
		sipex.sendResponse(ss, csRecv, request, resCode, resstr, content);
		// Record responses sent by the server to the initial request
		if (csRecv.bSrc && ss.packetInitial.seqnum == request.seqnum
				&& ss.packetInitial.hashrequest == request.hashrequest) {
			ss.bSentResSv = true;
			if (resCode >= 200) {
				ss.bSentFinalResSv = true;
				// 6: on the way -> 5: server error
				if (ss.ssph.result == 6) {
					ss.ssph.result = 5;
					ss.ssph.error = resCode;
				}
			}
		}
	}

	// Process. Return value is: "allow to forward", but if it doesn't work
	// good, then as true
	public boolean invokeProc(ClientStat csRecv, SIPpacket packet)
			throws Exception {

		// sign 0 marks a request, and anything else is handled as a response.
		boolean newRequest = (packet.sign == SIPpacket.SIGN_REQUEST);

		boolean hasNext = true;

		// Process state transitions of INVITE dialog
		if (this.getClass().equals(InviteSession.class)) {
			if (packet.hashrequest == SIPheader.REQ_INVITE) {
				// Process state transitions - INVITE
				((InviteSession) this).procINVITE(csRecv, packet, newRequest);
			} else if (packet.hashrequest == SIPheader.REQ_ACK) {
				// Process state transitions - ACK
				((InviteSession) this).procACK(csRecv, packet, newRequest);
			} else if (packet.hashrequest == SIPheader.REQ_BYE) {
				// Process state transitions - BYE
				((InviteSession) this).procBYE(csRecv, packet, newRequest);
			}
			// RFC4028 proc
			if (newRequest == false) {
				String headerSE = packet.header.get("Session-Expires",
						"session-expires");
				if (headerSE != null) {
					int scIndex = headerSE.indexOf(';');
					if (scIndex > 0) {
						((InviteSession) this).lenSessTimerExpires = Integer
								.parseInt(headerSE.substring(0, scIndex).trim());
						String refresher = SIPprotocol.getParam(
								headerSE, "refresher");
						if (refresher != null) {
							if (refresher.equalsIgnoreCase("uac")) {
								((InviteSession) this).nSessTimerRefresher = csRecv.bSrc ? 2
										: 1;
							} else if (refresher.equalsIgnoreCase("uas")) {
								((InviteSession) this).nSessTimerRefresher = csRecv.bSrc ? 1
										: 2;
							}
						}
					} else {
						int se = Integer.parseInt(headerSE);
						((InviteSession) this).lenSessTimerExpires = se;
					}
				}
			}
		} else {
			// Other sessions: dispatch to procXXXX by the request method
			Object[] paras = { csRecv, packet, new Boolean(newRequest) };
			// Invoke ssplg.procXXXX(csRecv, packet, new Boolean(newRequest))
			try {
				// getPacket() returns this packet only while the reflective call runs.
				this.packetWork = packet;
				// Calls e.g. procMESSAGE(ClientStat, SIPpacket, boolean). A non-Boolean return
				// keeps true. A missing method falls back to procPacket, while an exception thrown
				// inside the method is dropped and forwarding is still allowed.
				Object obj = getClass().getMethod(
						"proc" + packet.requestmethod, paraClass)
						.invoke(this, paras);
				if (obj instanceof Boolean) {
					hasNext = ((Boolean) obj).booleanValue();
				}
			} catch (InvocationTargetException te) {
				// Exceptions thrown within the plugin are ignored
			} catch (Exception e) {
				// Common packet processing
				hasNext = procPacket(csRecv, packet, newRequest);
			}
			this.packetWork = null;
		}
		return hasNext;
	}

	// Process common packet
	public boolean procPacket(ClientStat csRecv, SIPpacket packet,
			boolean newRequest) {
		return true;
	}

	// Process the timer of specified timing. The parameter represents timer of
	// assignment
	public void procTimerUp(long timer) {
	}

	// ------------------------------------------------------------------------------------------------------------
	// Zombie processing of session
	public void procZombie() {
	}

	// Process the receiving timeout
	public void procRecvTimeOut() {
		doTerminate();
	}

	public String composeBranchID(SIPpacket packet, ClientStat csRecv) {
		// keycodeBase is used when it is nonzero, otherwise keycode.
		return sipex.composeBranchID(packet, ss, csRecv,
				csRecv.keycodeBase != 0 ? csRecv.keycodeBase : csRecv.keycode, 0);
	}

	// -------------------------------------------------------------------------------------------------------------

	// Function of clearing out
	public void clear() {
		// log and loglevel are kept. Other members that use the cleared fields will fail after
		// this.
		timePhase = null;
		timeOut = null;
		flagTimeExpand = null;
		listener = null;
		sipex = null;
		ss = null;
		env = null;
		arg = null;
		packetWork = null;
	}
	
	public void sendFinalResponse(int sc, String rs) throws Exception{
		sipex.sendFinalResponse(sc, rs, ss, ss.csSrc, ss.packetInitial, true);
	}
}
