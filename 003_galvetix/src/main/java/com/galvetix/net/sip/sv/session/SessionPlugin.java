package com.galvetix.net.sip.sv.session;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.thread.MessageableListener;
import com.galvetix.thread.MessagingTimerTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SIP session plugin.<BR>
 * Sip process for first transaction within dialog on SIP server.</BR>
 * Sip process for second and subsequent transaction and timer event is defined
 * in subclass.</BR>
 */
public abstract class SessionPlugin implements MessageableListener {

	/**
	 * Default session plugin package<BR>
	 */
	public static final String PLUGIN_PKG_SESSION = "com.galvetix.net.sip.sv.session.plugins";

	/**
	 * Message type: timer up.
	 * 
	 */
	public static final long MSG_SP_TIMER_UP = 5001;

	/**
	 * Message type: terminate.
	 * 
	 */
	public static final long MSG_SP_TERMINATE = 5002;

	/**
	 * Table of phase: time[ms] of phase<BR>
	 */
	public long[] timePhase = null;

	/**
	 * Table of phase: time[ms] of timeout<BR>
	 */
	public long[] timeOut = null;

	/**
	 * SIP exchange<BR>
	 */
	public SIPex sipex = null;

	/**
	 * Session state<BR>
	 */
	public SessionStat ss = null;

	/**
	 * Parameters<BR>
	 */
	public Envrnmt env = null;

	/**
	 * Arguments of 'session' matching value<BR>
	 */
	public String[] arg = null;

	/**
	 * Log<BR>
	 */
	public Logging log = null;

	/**
	 * Log level<BR>
	 */
	public LogLevel loglevel = null;

	/**
	 * Get session plugin instance.
	 * 
	 * @param ss
	 *            session state
	 * @param sipex
	 *            SIP runner
	 * @param ppacket
	 *            SIP packet
	 * @param env
	 *            Parameters for SIP
	 * @param log
	 *            Log
	 * @param loglevel
	 *            Log level
	 * @param match
	 *            RuleMatch
	 * @return SessionPlugin
	 * @exception Exception
	 *                exception occurred
	 */
	public static SessionPlugin load(SessionStat ss, SIPex sipex,
			SIPpacket ppacket, Envrnmt env, Logging log, LogLevel loglevel,
			RuleMatch match) throws Exception {
		// match.session may be "name args". A name containing a dot is a full class name.
		// Otherwise the name, or one derived from the request method, is looked up in the
		// configured package and then in the default package. SingleRequest is used when nothing
		// loads.
		SessionPlugin session = null;
		{
			String scn = null, sargs = null, args[] = null;
			if (match.session != null) {
				// A leading space is not treated as a separator. args keeps the name at index 0.
				if (match.session.indexOf(' ') > 0) {
					// cn and args : packageclassname args
					args = match.session.split(" ");
					sargs = args[0];
				} else {
					sargs = match.session;
				}
				// If a full class name fails to load, scn stays set, so the package search below
				// is skipped and SingleRequest is used.
				if (sargs.lastIndexOf('.') > 0) { // dot means classname.
					scn = sargs;
					sargs = sargs.substring(scn.lastIndexOf('.') + 1);
					try {
						session = (SessionPlugin) Class.forName(scn)
								.newInstance();
					} catch (Throwable t) {
						// nothing to do.
					}
				}
			}

			if (scn == null) {
				if (sargs == null) {
					StringBuffer sb = new StringBuffer();
					// Example: REGISTER becomes RegisterSession.
					sb.append((char) ppacket.requestmethod.charAt(0));
					sb.append((String) (ppacket.requestmethod.substring(1)
							.toLowerCase()));
					sb.append("Session"); // like InviteSession...
					sargs = sb.toString();
				}
				String spkg = env.getStr("net.sip.session.plugins.pkg",
						PLUGIN_PKG_SESSION); // package name
				// A null package means the bare name is used as the class name.
				if (spkg == null) {
					scn = sargs; // no default package
				} else { // specified package name.
					scn = spkg + '.' + sargs;
				}
				try {
					session = (SessionPlugin) Class.forName(scn).newInstance();
				} catch (Throwable t) {
					// nothing to do.
				}
				// The default package is retried only when the configured package differs from it.
				if (session == null // not found.
						&& !PLUGIN_PKG_SESSION.equals(spkg)) { // not default
					// pkg.
					try {
						// then try server-default package-name.
						scn = new StringBuffer().append(PLUGIN_PKG_SESSION)
								.append('.').append(sargs).toString();
						session = (SessionPlugin) Class.forName(scn)
								.newInstance();
					} catch (Throwable t) {
						// nothing to do.
					}
				}
			}

			if (session == null) {
				session = new SingleRequest();
			}
			// arg stays null when match.session had no space.
			session.arg = args;

		}
		session.ss = ss;
		session.sipex = sipex;
		session.env = env;
		session.log = log;
		session.loglevel = loglevel;
		// init() runs after all fields are set, so subclasses can read ss and env there.
		session.init();
		return session;
	}

	/**
	 * Sip initilization processing.
	 * 
	 * @exception Exception
	 */
	public abstract void init() throws Exception;

	public void exit() {
	}

	/**
	 * Get phase name.
	 * 
	 * @param phase
	 *            PHASE
	 * @return name of phase
	 */
	public String getPhasePhrase(int phase) {
		return "";
	}

	private SIPpacket packetWork = null;

	/**
	 * Get processing SIP packet.</BR>
	 * 
	 * @return current processing SIP packet
	 */
	public SIPpacket getPacket() {
		return packetWork;
	}

	/**
	 * To close session after termination.
	 * 
	 * @return true when need to close session after teardown
	 */
	public boolean isToClose() {
		return true; // no special case
	}

	/**
	 * Get current phase.
	 * 
	 * @return phase
	 */
	public int getPhase() {
		return ss.ssph.phase;
	}

	/**
	 * To change phase.<BR>
	 */
	public void changePhase(int phase) {
		sipex.changePhase(ss, phase);
	}

	/**
	 * Set timer for message event.
	 * 
	 * @param lParam
	 *            parameters
	 * @param time
	 *            [sec]
	 */
	public void setSchedule(long lParam, long time) {
		// time is in seconds; for example, 30 schedules after 30000 ms. Zero or a negative value
		// schedules nothing.
		if (time > 0) {
			SIPlistener.timer.schedule(new MessagingTimerTask(this,
					MSG_SP_TIMER_UP, new Long(lParam)), time * 1000L);
		}
	}

	/**
	 * Set expiration for terminate message event.
	 * 
	 * @param time
	 *            [sec]
	 */
	public void setScheduleTerminate(long time) {
		if (time > 0) {
			SIPlistener.timer.schedule(new MessagingTimerTask(this,
					MSG_SP_TERMINATE), time * 1000L);
		}
	}

	public void messageHandler(Object sender, long message, Object param) { // Listener
		// Messages that arrive after the exchange has stopped are ignored, and so are messages
		// from other senders.
		if (sipex.isRunning()) {
			if (sender == this) {
				if (message == MSG_SP_TIMER_UP) {
					procTimerUp(((Long) param).longValue());
				} else if (message == MSG_SP_TERMINATE) {
					doTerminate();
				}
			}
		}
	}

	/**
	 * Action: To terminate before natural termination.
	 */
	public void doTerminate() {
		sipex.toOnDeathbed();
	}

	/**
	 * Action: Send message before disposing off session.
	 */
	public void sendTerminate() {
	}

	/**
	 * SIP packet send.<BR>
	 */
	public void sendSipPacket(ClientStat cs, SIPpacket ppkt, AddrPort apDest)
			throws Exception {
		sipex.sendSipPacket(ss, cs, ppkt, apDest);
	}

	/**
	 * SIP response packet send.<BR>
	 */
	public void sendResponse(ClientStat cs, SIPpacket ppkt, int responsecode,
			String responsephrase, Content content) throws Exception {
		sipex.sendResponse(ss, cs, ppkt, responsecode, responsephrase, content);
	}

	static Class clientStatClass, sipPacketClass;

	/**
	 * The order must match the aso array in invokeProc: ClientStat, SIPpacket, boolean.
	 */
	static Class[] paraClass = {
			(clientStatClass == null) ? (clientStatClass = classForName("com.galvetix.net.sip.sv.ClientStat"))
					: clientStatClass,
			(sipPacketClass == null) ? (sipPacketClass = classForName("com.galvetix.net.sip.SIPpacket"))
					: sipPacketClass, Boolean.TYPE, };

	/**
	 * Invoke sub process.<BR>
	 * return true if processed.
	 * 
	 * @param cs
	 *            client state
	 * @param ppkt
	 *            SIP packet
	 */
	public boolean invokeProc(ClientStat cs, SIPpacket ppkt) throws Exception {
		// Calls a public method named "proc" plus the request method, for example
		// procINVITE(ClientStat, SIPpacket, boolean). If the method can't be found or called,
		// procPacket is used instead. An exception thrown inside the handler leaves the result
		// true. sign 0 means a request.
		boolean flagRequest = (ppkt.sign == 0);
		Object[] aso = { cs, ppkt, new Boolean(flagRequest) };
		boolean flag = true;
		// getPacket() returns this packet only while the dispatch is running.
		packetWork = ppkt;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("proc").append(ppkt.requestmethod);
			Method method = this.getClass().getMethod(sb.toString(), paraClass);
			Object result = method.invoke(this, aso);
			if (result != null && result instanceof Boolean) {
				flag = ((Boolean) result).booleanValue();
			}
		} catch (InvocationTargetException ite) {
		} catch (Exception e) {
			flag = procPacket(cs, ppkt, flagRequest);
		}
		packetWork = null;
		return flag;
	}

	/**
	 * Action: SIP packet processing.<BR>
	 * To be overridden by subclass.
	 */
	public boolean procPacket(ClientStat cs, SIPpacket ppkt,
			boolean flagRequest) {
		return true;
	}

	/**
	 * Action: timer up event processing besides common.<BR>
	 * To be overridden by subclass.
	 */
	public void procTimerUp(long lParam) {
	}

	/**
	 * Subflow of represents action when receive packet timeout.
	 * 
	 */
	public void procRecvTimeOut() {
		sipex.toOnDeathbed();
	}

	/**
	 * Turns ClassNotFoundException into an unchecked error so it can be used in static
	 * initializers.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}
}
