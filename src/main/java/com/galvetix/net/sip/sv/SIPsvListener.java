/*
 * Runs the UDP side of a SIP server and routes every SIP packet it receives, or that other
 * transports hand to it, to the code that will handle it. The constructor reads the Envrnmt
 * settings, sets JVM network properties, opens the UDP socket and the TCP/TLS/WS/WSS listeners,
 * the session and error logs, the dial-plan RuleTable and one or more Dispatcher queues. run()
 * starts those workers and then loops: it receives a datagram, drops blocked or short input,
 * passes binary-prefixed datagrams to non-SIP plugins, parses the rest into SIPpacket and calls
 * dispatch(). dispatch() hands a packet to an existing session thread found in tblSession or
 * tblSIPthread. Otherwise it applies the dial-plan precheck, the 100 Trying reply and
 * wait-for-register handling, or queues the packet on a Dispatcher chosen from the Call-ID hash.
 * The static listener field, tblSession and the inherited tblSIPthread are shared by all of these
 * paths, and the constructor must finish before run() starts.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.ErrorInfo;
import com.galvetix.common.LogLevel;
import com.galvetix.common.LogWriter;
import com.galvetix.common.Logging;
import com.galvetix.common.ObjectStat;
import com.galvetix.common.ProductInfo;
import com.galvetix.common.VmStat;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.PacketEx;
import com.galvetix.net.PortMap;
import com.galvetix.net.RouterCtrlTimerTask;
import com.galvetix.net.block.BlockListManager;
import com.galvetix.net.content.Content;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.ipv6.IPv6Info;
import com.galvetix.net.openflow.handler.OpenFlowManager;
import com.galvetix.net.radius.AcctRequest;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.Authorization;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPmirroring;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.common.SIPsessionTable;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.management.plugins.registerex;
import com.galvetix.net.sip.sv.management.plugins.sessionlist;
import com.galvetix.net.sip.sv.nonsip.NonSipHandlerPlugin;
import com.galvetix.net.sip.sv.nonsip.NonSipListener;
import com.galvetix.net.sip.sv.notification.PushNotificationManagerSIP;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingRequestRecord;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingTable;
import com.galvetix.net.sip.sv.rtp.RTPexJNI;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.net.sip.sv.session.plugins.RadiusAcct;
import com.galvetix.net.sip.sv.transport.tcp.SIPtcpListener;
import com.galvetix.net.sip.sv.transport.tls.SIPtlsListener;
import com.galvetix.net.sip.sv.transport.ws.SIPwsListener;
import com.galvetix.net.sip.sv.transport.wss.SIPwssListener;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNexception;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.websocket.WebSocketServerHandshake;
import com.galvetix.str.MatchPattern;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Fields and methods used here but not declared in this class (socket, log, loglevel, util, timer,
 * mirroring, tagListener, tblSIPthread, portListen, apMapped, cntPacket) are inherited from
 * SIPlistener.
 */
public class SIPsvListener extends SIPlistener {
	public static final String DEFAULT_PATH_LOG = "log";
	public static final String DEFAULT_FNAME_LOG_SESSION = "session";
	public static final String DEFAULT_FNAME_LOG_ERROR = "error";
	public static final String DEFAULT_FNAME_HOST_TABLE = "/etc/hosts";
	public static final String DEFAULT_FNAME_DIAL_PLAN = "etc/dialplan.tbl";
	public static final String PLUGIN_PKG_MANAGEMENT = "com.galvetix.net.sip.sv.management.plugins";

	public static final int SC_SUCCESS = 0;
	public static final int SC_WARNING = 1;

	/**
	 * Set to the newest instance by the constructor; dispatch() reads listener.ruletbl and
	 * listener.tblSIPthread through it, and sendExtipchg() reads listener.portListen.
	 */
	public static SIPsvListener listener = null;

	public Envrnmt env = null;
	public LogWriter logwriter = null;
	public Logging logSession = null;
	public boolean flagLogSessionMemory = false;
	public boolean flagLogSessionDateStr = false;
	public Logging logError = null;
	/**
	 * When true, doWriteErrorLog() writes lines for INVITE requests only; it is read from
	 * file.log.error.onlyinvite only when the error log opens.
	 */
	private boolean flagLogErrorOnlyINVITE = true;
	public RuleTable ruletbl = null;
	public SIPsessionTable tblSession = new SIPsessionTable();
	public SIPtcpListener listenerTCP = null;
	public SIPtlsListener listenerTLS = null;
	public SIPwsListener listenerWS = null;
	public SIPwssListener listenerWSS = null;
	/**
	 * Number of dispatchers created in multiple mode when net.dispatcher.multiple.max is not set.
	 */
	final static int DEFAULT_DISPATCHER_MULTIPLE = 8;
	int maxDispatcher = 0;
	/**
	 * After construction exactly one of tblDispatcher and dispatcher is non-null: the table only
	 * in edition 5 with multiple mode on and a configured maximum above 1, the single dispatcher
	 * otherwise.
	 */
	ArrayList<Dispatcher> tblDispatcher = null;
	public Dispatcher dispatcher = null;
	/**
	 * Milliseconds, overridable by net.dispatcher.max.stacked.time in updateEnvironment().
	 */
	public long lenMaxStackedTime = 120000; // msec

	/**
	 * Pre-creation counts consumed by precreateSIPex() and precreateRegisterex() in run(), which
	 * only runs them for edition 5; statDump() reports the first two.
	 */
	public int sizePrecreateSIPex = SIPex.PRE_CREATE; // /< integer
	public int sizeSessionPerSIPex = SIPex.MAX_SESSION_STAT; // /< integer
	public int sizePrecreateRegEx = 0; // /< integer
	public int sizeRegisterPerRegEx = 10; // /< integer
	/**
	 * Keyed by the first byte of a datagram as a boxed Byte; loadNonSipHandlerPlugins() puts
	 * (byte) keys and run() looks up bt[0], so both sides box to Byte and the keys match.
	 */
	private HashMap tblNonSIPlistener = null;
	public Authorization auth = null;

	/**
	 * Enables the STUN cache update in dispatch() from the received parameter of a Via on
	 * responses this host sent.
	 */
	boolean bAdjustIfReceived = true; // /< flag
	boolean bDetectRequestNonUA = true; // /< flag
	boolean bResponse100All = false; // /< flag
	public boolean bAcctStopOnFailure = false; // /< flag
	boolean bSpiralRemoveFromInit = false; // /< flag
	public boolean bParseContent = false; // /< flag
	private boolean flagAcceptMidEntityACK = false; // /< flag
	private boolean flagAcceptMidEntityAny = false; // /< flag
	public boolean flagResendResponse = true; // /< flag

	/**
	 * With the rate at 100 percent the memory check in dispatch() is skipped entirely.
	 */
	final static int RATE_MEMORY_LIMIT = 100; // /< percent
	int rateMemoryLimit = RATE_MEMORY_LIMIT; // /< integer
	/**
	 * Limit in KB derived in updateEnvironment(): maxMemory * rate / 102400; for a maxMemory of
	 * 1,073,741,824 bytes and a rate of 80 this is 838,860 KB.
	 */
	long sizeMemLimit = 0; // /< integer

	/**
	 * Derived from loglevel bits in updateEnvironment(): 1 system, 4 warning, 8 exception, 32
	 * detail, 64 debug.
	 */
	public boolean bLoggingSystem = false;
	public boolean bLoggingDetail = false;
	public boolean bLoggingWarning = false;
	public boolean bLoggingDebug = false;
	public boolean bLoggingException = false;
	public boolean bLogKeyStat = false;

	public OpenFlowManager mgrOpenFlow = null; // /< reference
	public BlockListManager mgrBlockList = null; // /< reference
	public PushNotificationManagerSIP mgrPushNotification = null; // /< reference

	/**
	 * Builds the whole server from e in a fixed order. Logging flags come first, then the socket
	 * and transports, logs, tables and dispatchers, and finally the optional managers. A failure
	 * to open the UDP port is rethrown and aborts construction. Failures of the logs, the dial
	 * plan or the managers are logged, and the server starts without them.
	 */
	public SIPsvListener(Envrnmt e, Logging l) throws Throwable {
		super();
		// Published before anything else so code reached from the steps below can find this
		// instance through the static field.
		listener = this;

		env = e;
		log = l;
		// Product identity is filled in only when nothing has set a product name yet.
		if (ProductInfo.getProductName().length() == 0)
			SvInfo.set();
		// The default locale is fixed to US, so locale-sensitive output such as the NumberFormat
		// in statDump() uses a dot as decimal separator.
		Locale.setDefault(Locale.US);

		// Sizes the ErrorInfo store that run() feeds with the "L1" errors; the default is 20.
		ErrorInfo.init(env.getInt("errorinfo.size", 20));

		String s;
		boolean b;
		// The interface properties are published as system properties before the socket and
		// interface table are used; the filter properties are only set when interface use is
		// enabled.
		if ((b = env.getFlag("net.interface.ni.use", true)) == true)
			System.setProperty("galvetix.net.interface.ni.use", "true");
		else
			System.setProperty("galvetix.net.interface.ni.use", "false");
		if (b) {
			if ((s = env.getStr("net.interface.ni.filter.use")) != null)
				System.setProperty("galvetix.net.interface.ni.filter.use", s);
			if ((s = env.getStr("net.interface.ni.filter.pattern")) != null)
				System.setProperty("galvetix.net.interface.ni.filter.pattern", s);
		}

		// IPv6 mode decides the default of java.net.preferIPv4Stack ("false" with IPv6, "true"
		// without), and an explicit setting overrides it; these properties are set before the
		// socket is opened.
		if (env.getFlag("net.ipv6.use", false)) {
			IPv6Info.use = true;
			System.setProperty("java.net.preferIPv4Stack",
					env.getStr("java.net.preferIPv4Stack", "false"));
		} else {
			IPv6Info.use = false;
			System.setProperty("java.net.preferIPv4Stack",
					env.getStr("java.net.preferIPv4Stack", "true"));
		}
		System.setProperty("java.net.preferIPv6Addresses",
				env.getStr("java.net.preferIPv6Addresses", "false"));

		// Copies the approximate sessions-per-second setting into the session table, which
		// statDump() later reports through getInviteSessionPerSec().
		tblSession.flagSPSapprox = env.getFlag("net.sip.sps.approx", true);

		// Must run before the first bLoggingSystem test below, because it builds loglevel and all
		// of the logging flags.
		updateEnvironment(); // -->init-logging

		if (bLoggingSystem) {
			StringBuilder sb = new StringBuilder();
			sb.append("svlistener: start at ");
			sb.append(StrDate.dateSimple());
			sb.append(" (");
			sb.append(tagListener);
			sb.append(")");
			log.println(sb.toString(), loglevel, 1);
		}

		// The DNS client shares the listener's inherited timer.
		DnsClient.init(env, log, timer);

		// An address that cannot be resolved is logged and ignored, and the default binding stays
		// in place.
		if ((s = env.getStr("net.bind.interface")) != null) {
			s = s.trim();
			if (s.length() > 0) {
				try {
					PacketEx.setBindAddress(InetAddress.getByName(s));
				} catch (Exception x) {
					log.println("svlistener: warning: can not resolve bind interface '" + s + "'.",
							loglevel, 4);
				}
			}
		}

		// Opens the UDP socket on net.sip.port.local, defaulting to SIPaddrPort.SIP_PORT; a
		// failure is logged and rethrown.
		int n = 0;
		n = env.getInt("net.sip.port.local", SIPaddrPort.SIP_PORT);
		try {
			openSocket(n);
			// The receive timeout, 1000 ms by default, makes socket.receive() in run() return
			// periodically so the loop condition is re-checked even without traffic.
			socket.setSoTimeout(env.getInt("net.sip.timeout", 1000));
			if (env.getFlag("net.sip.listener-listener", false))
				putListenerToListener(this);
		} catch (Exception x) {
			log.println("svlistener: error: can not open port=" + n + ".",
					loglevel, 2);
			throw x;
		}
		// The port is published to SIPaddrPort only after the socket opened successfully.
		SIPaddrPort.setListenerPort(n);

		// Read as hex with a default of 0x04; a value of 0 or less leaves the traffic class alone,
		// and a value the socket rejects falls back to 0x04, with a second failure ignored.
		n = env.getHexInt("net.sip.tos", 0x04);
		if (n > 0) {
			try {
				socket.setTrafficClass(n);
			} catch (Exception ex) {
				try {
					socket.setTrafficClass(0x04);
				} catch (Exception x) {
				}
			}
		}
		// A non-numeric or rejected receive buffer size is silently ignored and the platform
		// default stays.
		if ((s = env.getStrTrim("net.sip.udp.recv.bufsize")) != null) {
			try {
				socket.setReceiveBufferSize(Integer.parseInt(s));
			} catch (Exception ex) {
			}
		}

		// The transport listeners are only constructed here; run() starts them.
		openListeners();

		// Non-SIP plugins must be loaded before run() starts receiving, since the receive loop
		// consults tblNonSIPlistener.
		loadNonSipHandlerPlugins();

		if (env.getFlag("net.rtp.native", false))
			RTPexJNI.initStatic();

		// The LogWriter queues writes for doWriteErrorLog().
		logwriter = LogWriter.getLogWriter(env.getInt(
				"file.log.writer.queue.size", LogWriter.DEFAULT_SIZE_QUEUE));
		String path = null;
		String f = null;
		// The directory falls back to "log" and the file name to "session" when the configured
		// values are null or empty; any exception while loading or configuring the plugin only
		// logs a warning.
		if (env.getFlag("file.log.session.enable", true)) {
			path = env.getFilePath("path.work", "file.log.directory",
					DEFAULT_PATH_LOG);
			if (path == null || path.length() == 0)
				path = DEFAULT_PATH_LOG;
			f = env.getStr("file.log.session", DEFAULT_FNAME_LOG_SESSION);
			if (f == null || f.length() == 0)
				f = DEFAULT_FNAME_LOG_SESSION;
			try {
				logSession = Logging.loadLoggingPlugin(env
						.getStr("file.log.session.plugin"));
				logSession.init(path, f, env.getByte("file.log.session.op",
						Logging.ACT_OP_APPEND), env);
				logSession.setSizeLimit(env.getLong("file.log.session.size",
						Logging.SIZE_LIMIT_FILE));
				logSession.setActOverflow(env.getByte(
						"file.log.session.overflow",
						logSession.getActOverflow()));
				flagLogSessionDateStr = env.getFlag("file.log.session.date.str",
						flagLogSessionDateStr);
				flagLogSessionMemory = env.getFlag("file.log.session.memory",
						flagLogSessionMemory);

				if (bLoggingSystem) {
					log.println("svlistener: open session-log '"
							+ logSession.getCurrentFileName() + "'.", loglevel,
							1);
				}
			} catch (Exception x) {
				log.println("svlistener: warning: can not open session-log.",
						loglevel, 4);
			}
		}
		// When the session log is enabled, path already holds its directory; otherwise it is
		// computed here with the same fallback.
		if (env.getFlag("file.log.error.enable", true)) {
			if (path == null)
				path = env.getFilePath("path.work", "file.log.directory",
						DEFAULT_PATH_LOG);
			if (path == null || path.length() == 0)
				path = DEFAULT_PATH_LOG;
			f = env.getStr("file.log.error", DEFAULT_FNAME_LOG_ERROR);
			if (f == null || f.length() == 0)
				f = DEFAULT_FNAME_LOG_ERROR;
			try {
				logError = Logging.loadLoggingPlugin(env
						.getStr("file.log.error.plugin"));
				// The error log reuses the directory computed for the session log. When the
				// session log is disabled, the same directory is computed above.
				logError.init(path, f, env.getByte("file.log.error.op",
						Logging.ACT_OP_APPEND), env);
				logError.setSizeLimit(env.getLong("file.log.error.size",
						Logging.SIZE_LIMIT_FILE));
				logError.setActOverflow(env.getByte("file.log.error.overflow",
						logError.getActOverflow()));
				flagLogErrorOnlyINVITE = env.getFlag("file.log.error.onlyinvite",
						flagLogErrorOnlyINVITE);
				if (bLoggingSystem) {
					log.println("svlistener: open error-log '"
							+ logError.getCurrentFileName() + "'.", loglevel,
							1);
				}
			} catch (Exception x) {
				log.println("svlistener: warning: can not open error-log.",
						loglevel, 4);
			}
		}

		// Hosts table falls back to /etc/hosts when unset or empty.
		f = env.getFilePath("path.work", "file.hosts.table",
				DEFAULT_FNAME_HOST_TABLE);
		if (f == null || f.length() == 0)
			f = DEFAULT_FNAME_HOST_TABLE;
		AddressCommon.setHosttable(f);
		// Util is built after the hosts table is set; when IPv6 is off, the IPv6 entries are then
		// removed from the interface table.
		util = new Util(this, env);
		if (!IPv6Info.use)
			AddressCommon.iftable.clearIPv6();

		f = env.getFilePath("path.work", "file.dialplan.table",
				DEFAULT_FNAME_DIAL_PLAN);
		if (f == null || f.length() == 0)
			f = DEFAULT_FNAME_DIAL_PLAN;
		try {
			// A missing or unreadable dial plan leaves ruletbl null, which disables the precheck
			// in dispatch().
			ruletbl = new RuleTable(f);

			if (bLoggingSystem) {
				log.println("svlistener: open dial-plan '" + f + "'.",
						loglevel, 1);
			}

			// The debug-record settings are applied here as well as in updateEnvironment(),
			// because ruletbl was still null when the constructor called updateEnvironment().
			if (env.getFlag("dialplan.debug.log", false))
				RuleTable.log = log;
			ruletbl
					.setMaxRecordRuleMatch(env.getInt("dialplan.debug.record",
							0));
			ruletbl.setRecordOnlyInvite(env.getFlag("dialplan.debug.invite",
					false));
		} catch (Exception x) {
			log.println(
					"svlistener: warning: can not open dial-plan'" + f + "'.",
					loglevel, 4);
			ruletbl = null;
		}

		if (bLoggingSystem) {
			StringBuilder sb = new StringBuilder();
			sb.append("svlistener: hostname=");
			sb.append(AddressCommon.nameLocal);
			sb.append("  listen-port=");
			sb.append(getLocalPort());
			sb.append("\r\n");
			sb.append("svlistener: ");
			if (IPv6Info.use)
				sb.append("IPv6/IPv4:");
			else
				sb.append("IPv4:");
			sb.append(" preferIPv6Addresses=");
			sb.append(System.getProperty("java.net.preferIPv6Addresses"));
			sb.append("  preferIPv4Stack=");
			sb.append(System.getProperty("java.net.preferIPv4Stack"));
			sb.append("\r\n");
			sb.append("svlistener: interface={ ");
			sb.append(util.ifList(this));
			sb.append(" }");
			// apMapped is the externally mapped address; it is null when no mapping exists, for
			// example after sendExtipchg() clears it.
			if (apMapped != null) {
				sb.append(" mapped=");
				sb.append(apMapped.toString());
			}
			sb.append("\r\n");
			if (util.routerCtrl != null) {
				InetAddress ia = util.routerCtrl.getGatewayAddress();
				if (ia != null) {
					sb.append("svlistener: gateway=");
					sb.append(ia.getHostAddress());
					sb.append("\r\n");
				}
				s = util.routerCtrl.toString();
				if (s != null) {
					sb.append("svlistener: router=");
					sb.append(s);
					sb.append("\r\n");
				}
			}
			s = VmStat.getClassPath();
			sb.append("svlistener: classpath=");
			sb.append(s);
			sb.append("\r\n");
			// The check searches the class path text for "openjdk" without regard to case and only
			// adds a warning line to the log.
			if (StrUtil.indexOfIgnoreCase(s, "openjdk") >= 0) {
				sb
						.append("svlistener: warning: CLASSPATH indicates OpenJDK.");
				sb.append("\r\n");
			}
			log.print(sb.toString(), loglevel, 1);
		}
		if (bLoggingSystem) {
			StringBuilder sb = new StringBuilder();
			sb
					.append("\r\nInterfaces =====================================================\r\n");
			sb.append(util.listInterface());
			sb
					.append("================================================================\r\n");
			log.filewriteln(sb.toString());
		}

		// Mirroring is configured after util exists, because updateEnvironmentMirroring() needs
		// util to find the local interface toward the pair.
		updateEnvironmentMirroring();
		if (mirroring != null) {
			util.updateIfAddrMirroring();
			if (bLoggingSystem) {
				log.println("mirroring: " + mirroring.toString(), loglevel,
						1);
			}
		}

		// Multiple dispatchers exist only in edition 5 with net.dispatcher.multiple.mode on; for
		// example a max of 8 yields eight Dispatcher objects and maxDispatcher 8, while a max of 1
		// falls back to the single dispatcher.
		if (SvInfo.edition == 5) {
			if (env.getFlag("net.dispatcher.multiple.mode", false)) {
				int nm = env.getInt("net.dispatcher.multiple.max",
						DEFAULT_DISPATCHER_MULTIPLE);
				if (nm > 1) {
					tblDispatcher = new ArrayList<Dispatcher>(nm);
					for (int i = 0; i < nm; i++)
						tblDispatcher.add(new Dispatcher(this));
					maxDispatcher = tblDispatcher.size();
				}
			}
		}
		// Guarantees a dispatcher whenever the table was not built.
		if (tblDispatcher == null)
			dispatcher = new Dispatcher(this);
		// The registrar is initialised with the listen port chosen above.
		Registrar.init(this, portListen, env, log);
		auth = new Authorization(env, log);
		// Each optional manager is created only when its flag is set; any Throwable is logged and
		// not rethrown, so the server starts without that feature.
		if (env.getFlag("of.use", false)) {
			try {
				mgrOpenFlow = new OpenFlowManager(env, log);
				mgrOpenFlow.start();
			} catch (Throwable ex) {
				log.println(ex, loglevel, 8);
			}
		}
		// Unlike the other managers, the block list is enabled unless net.block.use is set to
		// false.
		if (env.getFlag("net.block.use", true)) {
			try {
				mgrBlockList = new BlockListManager(env, log);
			} catch (Throwable ex) {
				log.println(ex, loglevel, 8);
			}
		}
		if (env.getFlag("pn.use", false)) {
			try {
				mgrPushNotification = new PushNotificationManagerSIP(env, log);
				mgrPushNotification.start();
			} catch (Throwable ex) {
				log.println(ex, loglevel, 8);
			}
		}
	}

	/**
	 * Re-reads settings from env into this listener and into static fields of SIPpacket,
	 * SIPheaderTable, StrDate, ProductInfo and sessionlist, so it changes behaviour for every user
	 * of those classes. It is called from the constructor before logs and the rule table exist,
	 * and may be called again later.
	 */
	public void updateEnvironment() throws Exception {
		loglevel = new LogLevel(env.getInt("net.listener.loglevel.console", 0),
				env.getInt("net.listener.loglevel.file", 11));
		// The console and file levels default to 0 and 11; each flag tests one bit of the combined
		// level.
		bLoggingSystem = loglevel.Require(1);
		bLoggingWarning = loglevel.Require(4);
		bLoggingDetail = loglevel.Require(32);
		bLoggingDebug = loglevel.Require(64);
		bLoggingException = loglevel.Require(8);

		// Most settings below fall back to the current value, so a key absent on a later call
		// leaves the earlier setting in place.
		bLogKeyStat = env.getFlag("net.sip.log.keystat", bLogKeyStat);

		limitSession = env.getInt("net.session.limit", limitSession);
		// Supplies the default management plugin package only when none is configured.
		if (env.getStr("mng.plugins.pkg") == null)
			env.setStr("mng.plugins.pkg", PLUGIN_PKG_MANAGEMENT);

		// The unique-ID key defaults to "galvetix" and is stored in StrID for all later IDs.
		StrID.setUniqKey(env.getStr("key.uniq", "galvetix"));
		StrID.setFlagAddIPaddr(env.getFlag("key.add.ipaddr", false));

		bParseContent = env
				.getFlag("net.sip.parse.content", bParseContent);

		// These SIPpacket flags are static, so they affect packets built by every listener and
		// transport, not only this one.
		SIPpacket.bResponsePort = env.getFlag("net.sip.responseport",
				SIPpacket.bResponsePort);
		SIPpacket.bNatIfPortDiffer = env.getFlag("net.sip.nat.portnotmatch",
				SIPpacket.bNatIfPortDiffer);
		SIPpacket.bAddRport = env.getFlag("net.sip.addrport",
				SIPpacket.bAddRport);
		SIPpacket.bAddRportReceived = env.getFlag("net.sip.addrport.recv",
				SIPpacket.bAddRportReceived);
		SIPpacket.modeInvalidContactBehavior = env.getByte(
				"net.sip.invalid.contact",
				SIPpacket.modeInvalidContactBehavior);
		SIPpacket.bReceivedForLocalhost = env.getFlag(
				"net.sip.addreceivedforlocalhost",
				SIPpacket.bReceivedForLocalhost);
		SIPpacket.bResponsePortFromSameBehindNAT = env.getFlag(
				"net.sip.responseport.samebehindnat",
				SIPpacket.bResponsePortFromSameBehindNAT);
		SIPpacket.bHideServer = env.getFlag("net.sip.hide.server",
				SIPpacket.bHideServer);
		SIPpacket.maxSizePacket = env.getInt("net.sip.max.size",
				SIPpacket.maxSizePacket);
		SIPpacket.bKeyIgnoreURI = env.getFlag("net.sip.key.ignoreuri",
				SIPpacket.bKeyIgnoreURI);
		SIPpacket.bNewReader = env.getFlag("net.sip.packet.reader",
				SIPpacket.bNewReader);
		flagAcceptMidEntityACK = env
				.getFlag("net.sip.ack.midentity", flagAcceptMidEntityACK);
		flagAcceptMidEntityAny = env
				.getFlag("net.sip.any.midentity", flagAcceptMidEntityAny);
		// An older key name, net.sip.timeout.provisioning, is copied to
		// net.sip.timeout.provisional when only the older one is set.
		if (env.getStr("net.sip.timeout.provisional") == null) {
			String s = env.getStr("net.sip.timeout.provisioning");
			if (s != null)
				env.setStr("net.sip.timeout.provisional", s);
		}
		SIPheaderTable.bConvCompactForm = env.getFlag(
				"net.sip.header.compact.convert",
				SIPheaderTable.bConvCompactForm);
		StrDate.flagPutDays = env.getFlag("time.length.put.days",
				StrDate.flagPutDays);
		StrDate.flagLengthPutMillisecond = env.getFlag("time.length.put.ms",
				StrDate.flagLengthPutMillisecond);
		StrDate.nLengthRoundUpThreshold = env.getInt(
				"time.length.round-upper.threshold",
				StrDate.nLengthRoundUpThreshold);
		ProductInfo.setHidden(env.getFlag("net.sip.hidden.productname", false));
		ProductInfo.setHiddenVersion(env.getFlag(
				"net.sip.hidden.version", false));
		bAdjustIfReceived = env.getFlag("net.sip.adjustif", true);
		bSpiralRemoveFromInit = env.getFlag(
				"net.sip.spiral.remove.frominitial", bSpiralRemoveFromInit);

		// Sets this listener thread's priority, 5 by default.
		setPriority(env.getInt("net.listener.thread.priority", 5));

		bResponse100All = env.getFlag("net.sip.res100.all", bResponse100All);
		bAcctStopOnFailure = env.getFlag("radius.acct.send.stop.infailure",
				bAcctStopOnFailure);
		// RADIUS accounting is initialised only when stop records on failure are enabled, which
		// sendSipPacket() then relies on.
		if (bAcctStopOnFailure)
			AcctRequest.init(env);

		sessionlist.bShowFromAuthName = env.getFlag("net.sessionlist.show.authname",
				sessionlist.bShowFromAuthName);

		// Null during the constructor's call; on later calls it reapplies the dial-plan debug
		// settings to the loaded table.
		if (ruletbl != null) {
			ruletbl
					.setMaxRecordRuleMatch(env.getInt("dialplan.debug.record",
							0));
			ruletbl.setRecordOnlyInvite(env.getFlag("dialplan.debug.invite",
					false));
		}

		// The rate is read with the bounds 10 and 100 and then turned into a KB limit;
		// RATE_MEMORY_LIMIT (100) disables the check in dispatch().
		rateMemoryLimit = env.getInt("sv.memory.limit.rate", rateMemoryLimit,
				10, 100);
		sizeMemLimit = (Runtime.getRuntime().maxMemory() * rateMemoryLimit) / 102400L;

		lenMaxStackedTime = env.getLong("net.dispatcher.max.stacked.time",
				lenMaxStackedTime);
		sizePrecreateSIPex = env.getInt("net.sipex.precreate",
				sizePrecreateSIPex);
		sizeSessionPerSIPex = env
				.getInt("net.sipex.session.max", sizeSessionPerSIPex);
		sizePrecreateRegEx = env.getInt("net.registerex.precreate",
				sizePrecreateRegEx);
		sizeRegisterPerRegEx = env.getInt("net.registerex.job.max",
				sizeRegisterPerRegEx);

		flagResendResponse = env.getFlag("net.sip.listener.response.resend",
				flagResendResponse);
	}

	/**
	 * Stops helpers in a fixed order: unregisters this listener, then push notification, block
	 * list, OpenFlow, non-SIP listeners, authorization, registrar, util, DNS and the log writer.
	 * It writes a closing summary and calls super.close() last. Each step catches its own
	 * Throwable, so one failing helper does not prevent the rest from closing.
	 */
	public void close() {
		removeListenerToListener(this);

		try {
			if (mgrPushNotification != null)
				mgrPushNotification.toDie();
		} catch (Throwable t) {
		}
		try {
			if (mgrBlockList != null)
				mgrBlockList.close();
		} catch (Throwable t) {
		}
		try {
			if (mgrOpenFlow != null)
				mgrOpenFlow.toDie();
		} catch (Throwable t) {
		}

		if (tblNonSIPlistener != null) {
			Iterator it = tblNonSIPlistener.values().iterator();
			while (it.hasNext()) {
				try {
					((NonSipListener) it.next()).toDie();
				} catch (Throwable t) {
				}
			}
		}

		// auth has no null check, but a failure here is swallowed like the others.
		try {
			auth.close();
		} catch (Throwable t) {
		}
		try {
			Registrar.close();
		} catch (Throwable t) {
		}
		try {
			util.close();
		} catch (Throwable t) {
		}
		// Called outside a try, so an exception from DnsClient.close() would skip the remaining
		// steps.
		DnsClient.close();
		try {
			logwriter.toDie();
		} catch (Throwable t) {
		}
		try {
			if (bLoggingSystem) {
				long lt = System.currentTimeMillis();
				StringBuilder sb = new StringBuilder();
				sb.append("svlistener: close: port=");
				sb.append(getLocalPort());
				sb.append("  current=");
				sb.append(StrDate.dateSimple(lt));
				sb.append("  life-length=");
				sb.append(StrDate.timeLength(lt - timeStart));
				sb.append("  total-session=");
				sb.append(SessionStat.cntSession);
				sb.append("\r\n");
				log.println(sb.toString(), loglevel, 1);
			}
		} catch (Throwable t) {
		}

		super.close();
	}

	/**
	 * Thread body: starts the transport listeners and dispatchers, pre-creates workers in edition
	 * 5 and launches autoexec plugins, then runs the receive loop. It ends by stopping and joining
	 * the dispatchers, closing all transport connections and calling close().
	 */
	public void run() {
		// Receive buffer size, 9000 bytes by default; longer datagrams are truncated by
		// DatagramPacket.
		int len = env.getInt("net.sip.size", 9000);
		byte[] bt = new byte[len];
		DatagramPacket dp = new DatagramPacket(bt, bt.length);
		SIPpacket p = null;

		int noPackets = 0;

		// Transport listeners were only constructed in the constructor; they start here, so no
		// TCP/TLS/WS/WSS traffic flows before run() begins.
		if (listenerTCP != null)
			listenerTCP.start();
		if (listenerTLS != null)
			listenerTLS.start();
		if (listenerWS != null)
			listenerWS.start();
		if (listenerWSS != null)
			listenerWSS.start();

		// Dispatchers are started before any packet is received, since dispatch() puts packets
		// onto their queues.
		if (tblDispatcher != null) {
			Iterator it = tblDispatcher.iterator();
			while (it.hasNext())
				((Dispatcher) it.next()).start();
		}
		else if (dispatcher != null)
			dispatcher.start();
		// Pre-creation runs only in edition 5.
		if (SvInfo.edition == 5) {
			precreateSIPex();
			precreateRegisterex();
		}
		// Autoexec plugins start after the dispatchers, so they find the packet path ready.
		createAutoexecObjects();

		// Keeps receiving while running, and after shutdown begins, while on deathbed, until the
		// count of active sessions drops to 0, so live calls can finish.
		while (isRunning() || (isOnDeathbed() && SessionStat.cntActiveSession > 0)) {
			try {
				p = null;
				socket.receive(dp);
				cntPacket++;
				int lenRecv = dp.getLength();
				// Datagrams of 4 bytes or less are dropped, which covers the CRLFCRLF keep-alive.
				if (lenRecv <= 4)
					continue;
				// Blocked non-loopback sources are dropped before any parsing; loopback addresses
				// are never checked.
				if (mgrBlockList != null) {
					InetAddress ia = dp.getAddress();
					if (!ia.isLoopbackAddress()) {
						if (mgrBlockList.isBlockedIPaddr(ia, dp.getPort(),
								"UDP"))
							continue;
					}
				}
				// A first byte below 0x20 that is not tab, LF or CR marks a binary, non-SIP
				// datagram. It is handed to the plugin registered for that byte, or dropped when
				// none matches. Text datagrams shorter than 10 bytes are dropped after this check.
				if (bt[0] < 0x20 && bt[0] != 0x09 && bt[0] != 0x0a
						&& bt[0] != 0x0d) {
					if (tblNonSIPlistener != null) {
						NonSipListener nsl = (NonSipListener) tblNonSIPlistener
								.get(bt[0]);
						if (nsl != null) {
							nsl.put(dp);
							// The plugin keeps the DatagramPacket and its buffer, so a fresh
							// buffer and packet are allocated before the next receive.
							bt = new byte[len];
							dp = new DatagramPacket(bt, bt.length);
						}
					}
					continue;
				}
				else if (lenRecv < 10)
					continue;

				// The packet is tagged with this listener's tagListener, which
				// updateEnvironmentMirroring() may have derived from the mirroring address.
				try {
					p = new SIPpacket(bt, lenRecv, new AddrPort(dp.getAddress(), dp.getPort()),
							tagListener, bParseContent);
				} catch (InvalidSIPException ix) {
					if (bLoggingException) {
						log.println("svlistener: invalid packet: "
								+ ix.toString() + " : "
								+ SIPpacket.packetDump(dp), loglevel,
								8);
					}
					// Each unparseable datagram counts as a block-list attempt from its source
					// with weight 4.
					if (mgrBlockList != null)
						mgrBlockList.addAttemptIPaddr(4, dp
								.getAddress());
					continue;
				} catch (Exception x) {
					log.println(x, loglevel, 8);
					continue;
				}
				// Keep-alive responses are recognised by the parser and need no dispatch.
				if (p.bKeepAliveResponse)
					continue;

				// MANAGEMENT and MACK requests are never written to the debug dump.
				if (bLoggingDebug) {
					if (p.hashrequest != SIPheader.REQ_MANAGEMENT
							&& p.hashrequest != SIPheader.REQ_MACK)
						log.filewrite("svlistener: debug: "
								+ SIPpacket.packetDump(dp));
				}

				// run() calls dispatch(p) directly, having already counted the packet above; the
				// two-argument overload counts packets from other entry points.
				dispatch(p);
			} // try
			catch (SocketTimeoutException e) {
			} catch (STUNexception sx) {
				log.print(sx, loglevel, 8);
			} catch (Throwable ex) {
				// Any unexpected Throwable is recorded in ErrorInfo under "L1" and the loop
				// continues. A SocketTimeoutException only means no datagram arrived within the
				// timeout.
				try {
					ErrorInfo.addError("L1", ex);
					if (bLoggingException) {
						log.print("svlistener: " + Logging.getExceptionMessage(ex),
								loglevel, 8);
						log.print(statDump(), loglevel, 8);
					}
					// p is reset to null at the top of each pass, so a 500 reply is only sent when
					// this datagram parsed and the failure came later.
					if (p != null) {
						if (bLoggingDetail || bLoggingWarning)
							packetDump(p, "send response=500: warning: exception: "
									+ ex.toString(), 4);
						// ACK and MACK never get a response; every other request gets 500 with the
						// exception text as reason.
						if (p.sign == SIPpacket.SIGN_REQUEST
								&& p.hashrequest != SIPheader.REQ_ACK
								&& p.hashrequest != SIPheader.REQ_MACK) {
							sendResponse(p, 500, null, null, false, "Exception(L): "
									+ ex.toString(), null);
						}
					}
				}
				catch (Throwable tx) {
				}
			} // catch(Throwable)
		} // while()

		// When the loop ended by draining sessions, toDie() closes any sessions still open.
		if (isOnDeathbed()) {
			try {
				toDie();
			} catch (Throwable t) {
			}
		}
		// Each dispatcher is told to stop and joined, so queued packets are handled before the
		// transports close.
		if (tblDispatcher != null) {
			Iterator it = tblDispatcher.iterator();
			while (it.hasNext()) {
				Dispatcher disp = (Dispatcher) it.next();
				try {
					disp.toDie();
					disp.join();
				}
				catch (Throwable t) {
				}
			}
		}
		else if (dispatcher != null) {
			try {
				dispatcher.toDie();
				dispatcher.join();
			}
			catch (Throwable t) {
			}
		}
		// Transport connections close after the dispatchers, so nothing still queued tries to send
		// on a closed connection.
		log.println("svlistener: close all transport listeners and connections",
				loglevel, 1);
		try {
			SIPtransportListener.closeAll();
		} catch (Throwable t) {
		}
		close();
	}

	/**
	 * Logs a packet under msg: with the detail level on, the full dump goes to the file;
	 * otherwise, when the given level bit is set, one line with the From and To URIs (or "") and
	 * the remote address is printed.
	 */
	public void packetDump(SIPpacket p, String msg, int level) {
		if (bLoggingDetail) {
			StringBuilder sb = new StringBuilder();
			sb.append("svlistener: ");
			sb.append(msg);
			sb.append("\r\n");
			sb.append(p.packetDump());
			log.filewriteln(sb.toString());
		}
		else if (loglevel.Require(level)) {
			// The summary line is only built when the level is enabled, keeping header parsing off
			// the normal path.
			StringBuilder sb = new StringBuilder();
			sb.append("svlistener: ");
			sb.append(msg);
			sb.append(": f:");
			String s = SIPprotocol.getUri(p.header.get("From", "from"));
			if (s != null)
				sb.append(s);
			else
				sb.append("\"\"");
			sb.append(" t:");
			s = SIPprotocol.getUri(p.header.get("To", "to"));
			if (s != null)
				sb.append(s);
			else
				sb.append("\"\"");
			sb.append(" r:");
			sb.append(p.getAddrPortRemote().toString());
			sb.append(")\r\n");
			log.println(sb.toString(), loglevel, level);
		}
	}

	/**
	 * Closes every session before the superclass marks the thread as dying.
	 */
	public void toDie() {
		closeAllSession();
		super.toDie();
	}

	/**
	 * Linear scan of the session table through getSessionWithUri().
	 */
	public boolean isTalking(String aor) {
		return (getSessionWithUri(aor) != null);
	}

	/**
	 * Builds a multi-line text report of counters: uptime, packets, dispatcher queue sizes and
	 * peaks, session counts, table sizes, users, threads, errors and JVM memory. run() prints it
	 * after an unexpected exception.
	 */
	public String statDump() {
		StringBuilder sb = new StringBuilder();
		long lt = System.currentTimeMillis();

		sb.append("startup-time: ");
		sb.append(StrDate.dateStamp(timeStart));
		sb.append("\r\n");
		sb.append("life-length: ");
		sb.append(StrDate.timeLength(lt - timeStart));
		sb.append("\r\n");
		sb.append("sip-packet-total: ");
		sb.append(cntPacket);
		sb.append("\r\n");
		// In multiple mode each dispatcher gets its own three lines, numbered by idDispatcher.
		if (tblDispatcher != null) {
			Iterator it = tblDispatcher.iterator();
			while (it.hasNext()) {
				Dispatcher disp = (Dispatcher) it.next();
				sb.append("dispatcher");
				sb.append(disp.idDispatcher);
				sb.append("-stacked-packet: ");
				sb.append(disp.getStackSize());
				sb.append("\r\n");
				sb.append("dispatcher");
				sb.append(disp.idDispatcher);
				sb.append("-stacked-packet-peak: ");
				sb.append(disp.getPeakStackSize());
				sb.append("\r\n");
				sb.append("dispatcher");
				sb.append(disp.idDispatcher);
				sb.append("-received-packet: ");
				sb.append(disp.getPacketCount());
				sb.append("\r\n");
			}
		}
		else if (dispatcher != null) {
			sb.append("dispatcher-stacked-packet: ");
			sb.append(dispatcher.getStackSize());
			sb.append("\r\n");
			sb.append("dispatcher-stacked-packet-peak: ");
			sb.append(dispatcher.getPeakStackSize());
			sb.append("\r\n");
			sb.append("dispatcher-received-packet: ");
			sb.append(dispatcher.getPacketCount());
			sb.append("\r\n");
		}
		sb.append("session-active-invite: ");
		sb.append(SessionStat.cntActiveInvite);
		sb.append("\r\n");
		sb.append("session-active-subscribe: ");
		sb.append(SessionStat.cntActiveSubscribe);
		sb.append("\r\n");
		sb.append("session-active-all: ");
		sb.append(SessionStat.cntActiveSession);
		sb.append("\r\n");
		sb.append("session-total: ");
		sb.append(SessionStat.cntInvite);
		sb.append("\r\n");
		sb.append("session-peak: ");
		sb.append(SessionStat.cntActiveInvitePeak);
		sb.append("\r\n");
		if (tblSIPthread != null) {
			sb.append("thread-tbl-size: ");
			sb.append(tblSIPthread.size());
			sb.append("\r\n");
		}
		if (tblSession != null) {
			sb.append("session-tbl-size: ");
			sb.append(tblSession.size());
			sb.append("\r\n");
			sb.append("session-per-sec: ");
			sb.append(tblSession.getInviteSessionPerSec());
			sb.append("\r\n");
		}
		sb.append("registered-record: ");
		sb.append(Registrar.getSize());
		sb.append("\r\n");
		sb.append("route-tbl-size: ");
		sb.append(RuleTable.sizeTableRoute());
		sb.append("\r\n");
		if (auth != null && auth.usrdir != null) {
			sb.append("user-dir-size: ");
			try {
				sb.append(auth.usrdir.getCount());
			} catch (Exception x) {
				sb.append("error");
			}
			sb.append("\r\n");
		}
		sb.append("thread-active-cnt: ");
		sb.append(Thread.activeCount());
		sb.append("\r\n");
		if (SvInfo.edition == 5) {
			sb.append("SIPex-thread-share: ");
			sb.append(sizePrecreateSIPex);
			sb.append(" / ");
			sb.append(sizeSessionPerSIPex);
			sb.append("\r\n");
		}
		else
			sb.append("SIPex-thread-share: 0 / 1\r\n");
		sb.append("SIP-error: ");
		sb.append(SessionStat.cntError);
		sb.append("\r\n");
		sb.append("Internal-error: ");
		sb.append(ErrorInfo.getErrorCount());
		sb.append("\r\n");

		// Two fixed decimals without grouping; for example 52,428,800 bytes in use prints as 50.00
		// MB (51200.00 KB).
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(false);
		Runtime rt = Runtime.getRuntime();
		// 1 Mbytes = 1,048,576 bytes = 1024 Kbytes
		// 1 Kbytes = 1,024 bytes
		// 1 Mbytes = 1,024 Kbytes
		long t = rt.totalMemory();
		long f = rt.freeMemory();
		long u = t - f;
		// Used memory is total minus free; each value is divided by 1024 once for KB and again for
		// MB.
		double du = (double) u / 1024.0D;
		sb.append("java-use-memory:   ");
		sb.append(nf.format(du / 1024.0D)); // [MB]
		sb.append(" MB  (");
		sb.append(nf.format(du)); // [KB]
		sb.append(" KB  ");
		sb.append(u); // [Byte]
		sb.append(" Byte)");
		sb.append("\r\n");
		double df = (double) f / 1024.0D;
		sb.append("java-free-memory:  ");
		sb.append(nf.format(df / 1024.0D));
		sb.append(" MB  (");
		sb.append(nf.format(df));
		sb.append(" KB  ");
		sb.append(f);
		sb.append(" Byte)");
		sb.append("\r\n");
		double dt = (double) t / 1024.0D;
		sb.append("java-total-memory: ");
		sb.append(nf.format(dt / 1024.0D));
		sb.append(" MB  (");
		sb.append(nf.format(dt));
		sb.append(" KB  ");
		sb.append(t);
		sb.append(" Byte)");
		sb.append("\r\n");
		t = rt.maxMemory();
		dt = (double) t / 1024.0D;
		sb.append("java-max-memory:   ");
		sb.append(nf.format(dt / 1024.0D));
		sb.append(" MB  (");
		sb.append(nf.format(dt));
		sb.append(" KB  ");
		sb.append(t);
		sb.append(" Byte)");
		sb.append("\r\n\r\n");
		return sb.toString();
	}

	/**
	 * Handles timer and router messages while the listener is running. Router port-map and
	 * external-IP events go to sendExtipchg(). An expired wait-for-register request is answered
	 * with 404. Every message is passed on to the superclass, whether running or not.
	 */
	public void messageHandler(Object sender, long code, Object obj) {
		if (isRunning()) {
			// All eight router-control codes share one handler, which picks its text by code.
			if (code == RouterCtrlTimerTask.MSG_PORTMAP_ASSIGNED
					|| code == RouterCtrlTimerTask.MSG_PORTMAP_FAILED
					|| code == RouterCtrlTimerTask.MSG_NO_EXTERNAL_IP
					|| code == RouterCtrlTimerTask.MSG_CHG_EXTERNAL_IP
					|| code == RouterCtrlTimerTask.MSG_CHG_PORTMAP
					|| code == RouterCtrlTimerTask.MSG_COLLISION
					|| code == RouterCtrlTimerTask.MSG_NO_FOCUS_PORT
					|| code == RouterCtrlTimerTask.MSG_INIT_FAILED) {
				sendExtipchg(code, obj);
			}
			else if (code == WaitingTable.MSG_TIMER_UP) { // wait4register timer-up
				// The object is the request that procWait4reg() placed in the registrar's waiting
				// table; a null object is ignored.
				SIPpacket p = (SIPpacket) obj;
				if (p != null) {
					try {
						sendResponse(p, 404, null, null, false,
								"wait4register: Timer-up", null);
						if (bLoggingDetail || bLoggingWarning) {
							packetDump(p,
									"send response=404: wait4register: timer-up",
									4);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// Called after the local handling, including for messages that arrive when the listener is
		// not running.
		super.messageHandler(sender, code, obj);
	}

	/**
	 * Turns a router-control event into a reason text and an address, and sends both as an
	 * "extipchg" management packet to the client named by net.upnp.timer.client. addr defaults to
	 * "-". When no branch sets res, or the setting is empty, nothing is sent.
	 */
	private void sendExtipchg(long code, Object obj)
	{
		String res = null;
		String addr = "-";
		// The three changed-address events carry an InetAddress, which is reported as the new
		// address after all port mappings are rebuilt.
		if (obj != null &&
			(code == RouterCtrlTimerTask.MSG_CHG_EXTERNAL_IP ||
			 code == RouterCtrlTimerTask.MSG_CHG_PORTMAP ||
			 code == RouterCtrlTimerTask.MSG_COLLISION)) // new-IP
		{
			if (util.routerCtrl != null)
				util.routerCtrl.deleteAllPortMapping();
			try {
				// If rebuilding the mappings throws, res stays null and no notification goes out
				// for this event.
				util.updatePortMapping();
				addr = ((InetAddress)obj).getHostAddress();
				if (code == RouterCtrlTimerTask.MSG_CHG_EXTERNAL_IP)
					res = "external IP address was changed";
				else
				if (code == RouterCtrlTimerTask.MSG_CHG_PORTMAP)
					res = "mapping-port was changed";
				else
					res = "mapping-port collision";
			}
			catch (Exception e) {
			}
		}
		else
		if (code == RouterCtrlTimerTask.MSG_NO_EXTERNAL_IP ||
			code == RouterCtrlTimerTask.MSG_INIT_FAILED)
		{
			// Losing the external address clears the mapped address, erases the interface entries
			// of method 64 and deletes all port mappings.
			apMapped = null;
			AddressCommon.iftable.eraseMethod(64);
			if (util.routerCtrl != null)
				util.routerCtrl.deleteAllPortMapping();
			if (code == RouterCtrlTimerTask.MSG_NO_EXTERNAL_IP)
				res = "no external IP address is obtained";
			else
				res = "initialize failed";
		}
		else
		if (obj != null &&
			code == RouterCtrlTimerTask.MSG_NO_FOCUS_PORT)
		{
			// The object is an InetAddress; mappings are deleted and rebuilt, and a positive port
			// from updatePortMapping() counts as success.
			addr = ((InetAddress)obj).getHostAddress();
			if (util.routerCtrl != null)
				util.routerCtrl.deleteAllPortMapping();
			int myport = -1;
			try {
				myport = util.updatePortMapping();
			}
			catch (Exception ex) {
			}
			// For example a returned port of 5062 gives "mapping-port was assigned (SIP:5062)"; a
			// port of -1 or less falls to the failure text with the private client address and
			// this listener's port.
			if (myport > 0) // mapping-port was ASSIGNED
			{
				StringBuilder sb = new StringBuilder();
				sb.append("mapping-port was assigned (SIP:");
				sb.append(myport);
				sb.append(')');
				res = sb.toString();
			}
			else // mapping-port FAILED
			{
				StringBuilder sb = new StringBuilder();
				sb.append("mapping-port failed (SIP:");
				if (util.routerCtrl.iaClientPrivate != null) {
					sb.append(util.routerCtrl.iaClientPrivate.getHostAddress());
					sb.append(':');
				}
				sb.append(SIPsvListener.listener.portListen);
				sb.append(')');
				res = sb.toString();
			}
		}
		else
		if (obj != null && // MAPRTP-OK
			code == RouterCtrlTimerTask.MSG_PORTMAP_ASSIGNED)
		{
			// The object is a PortMap; its RTCP pair is appended when present.
			PortMap pm = (PortMap)obj;
			StringBuilder sb = new StringBuilder();
			sb.append("mapping-port was assigned (RTP:");
			sb.append(pm.toString());
			if (pm.pair != null) {
				sb.append(", RTCP:");
				sb.append(pm.pair.toString());
			}
			sb.append(')');
			res = sb.toString();
		}
		else
		if (obj != null && // MAPRTP-NG
			code == RouterCtrlTimerTask.MSG_PORTMAP_FAILED)
		{
			// The object is the failed RTP port as an Integer; RTCP is reported as the next port,
			// so 10000 gives "RTP:...:10000, RTCP:...:10001".
			int myport = ((Integer)obj).intValue();
			StringBuilder sb = new StringBuilder();
			sb.append("mapping-port failed (RTP:");
			if (util.routerCtrl.iaClientPrivate != null) {
				sb.append(util.routerCtrl.iaClientPrivate.getHostAddress());
				sb.append(':');
			}
			sb.append(myport);
			sb.append(", RTCP:");
			if (util.routerCtrl.iaClientPrivate != null) {
				sb.append(util.routerCtrl.iaClientPrivate.getHostAddress());
				sb.append(':');
			}
			sb.append(myport+1);
			sb.append(')');
			res = sb.toString();
		}
		if (res != null) {
			try {
				// The target comes from configuration at send time; any failure to send is
				// swallowed.
				String URI = env.getStr("net.upnp.timer.client");
				if (URI != null && URI.length() > 0)
					ManagementClient.invokeManagementPacket(new AddrPort(URI),
			    		"extipchg", addr, res, true);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Entry for packets that reach the listener through another path, such as a transport
	 * connection: it counts the packet, optionally writes a debug dump naming the class of pex,
	 * then runs the normal dispatch.
	 */
	public void dispatch(SIPpacket p, SIPpacketEx pex) throws Exception {
		// Counted here because run() increments cntPacket itself and calls dispatch(p) directly.
		cntPacket++;
		if (bLoggingDebug) {
			if (p.hashrequest != SIPheader.REQ_MANAGEMENT
					&& p.hashrequest != SIPheader.REQ_MACK) {
				StringBuilder sb = new StringBuilder();
				sb
						.append("svlistener: debug: ");
				sb.append("remote=");
				sb
						.append(p.apRemote.toString());
				sb.append(" [");
				sb.append(ObjectStat.getClassName(pex));
				sb.append(']');
				sb.append(p.packetDump());
				log.filewrite(sb.toString());
			}
		}
		dispatch(p);
	}

	/**
	 * Routes one parsed packet. Malformed requests are rejected, and the packet may be mirrored. A
	 * packet that matches an existing session goes to that session's thread; otherwise a new
	 * request passes the memory limit and dial-plan precheck, may get 100 Trying, and is queued on
	 * a dispatcher or parked for wait-for-register. A response with no session is only queued when
	 * mirroring is on and is dropped otherwise.
	 */
	public void dispatch(SIPpacket p) throws Exception {
		SIPsessionImple ssi = null;
		String s;

		// A request needs From and To headers, and except for REGISTER its From must contain "tag"
		// anywhere in the text; a failure adds a weight-4 block-list attempt and a 603 reply,
		// except for ACK and MACK.
		if (p.sign == SIPpacket.SIGN_REQUEST) {
			if ((s = p.header.get("From", "from")) == null
					|| (p.hashrequest != SIPheader.REQ_REGISTER 
							&& s.indexOf("tag") < 0)
					|| p.header.get("To", "to") == null)
			{
				if (mgrBlockList != null)
					mgrBlockList.addAttemptIPaddr(4, p.apRemote
							.getInetAddr());
				if (p.hashrequest != SIPheader.REQ_ACK && // ACK or MACK
						p.hashrequest != SIPheader.REQ_MACK) {
					if (bLoggingDetail || bLoggingWarning) {
						packetDump(p,
								"send response=603: warning: Invalid SIP packet",
								4);
					}
					sendResponse(p, 603, null, null, false, "Invalid SIP packet",
							null);
				}
				return;
			}
		}

		// When the interface table holds names rather than addresses, it is refreshed by DNS
		// before addresses are compared below.
		if (AddressCommon.iftable.bFQDNcontained)
			AddressCommon.iftable.updateByDNS();

		// Only the primary mirroring node acts here, and never for MANAGEMENT, MACK or MIDCTRL
		// requests.
		if (mirroring != null) {
			if (p.hashrequest != SIPheader.REQ_MANAGEMENT 
					&& p.hashrequest != SIPheader.REQ_MACK 
					&& p.hashrequest != SIPheader.REQ_MIDCTRL 
					&& mirroring.bPrimary) {
				// A packet that already carries the mirrored mark is dropped on the primary, which
				// stops copies from looping back.
				if (p.bMirroring)
					return;
				// Copies are forwarded only while timeSwitched is 0; once switchMirroring()
				// changes the role, this primary never mirrors again.
				if (mirroring.timeSwitched == 0)
					sendMirroringPacket(p);
			}
		}
		// Looks up by Route key code, then p.keystat, then the mid-entity ACK key, then the
		// Call-ID in the thread table.
		ssi = getSession(p);

		// A session with patternOutsideDialog lets other methods whose name matches the pattern
		// run as separate out-of-dialog transactions. INVITE, PRACK, ACK, CANCEL and BYE are
		// excluded. Such a packet is re-keyed and looked up again, and the original session is
		// kept on the packet.
		if (ssi instanceof SessionStat) {
			SessionStat ss = (SessionStat) ssi;
			if (ss.patternOutsideDialog != null
					&& p.hashrequest != SIPheader.REQ_INVITE
					&& p.hashrequest != SIPheader.REQ_PRACK
					&& p.hashrequest != SIPheader.REQ_ACK
					&& p.hashrequest != SIPheader.REQ_CANCEL
					&& p.hashrequest != SIPheader.REQ_BYE
					&& ss.patternOutsideDialog.matcher(p.requestmethod).find()) {
				if (bLogKeyStat) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("svlistener: KS:ORIGINAL(");
						sb.append(ssi.getSID());
						sb.append("): ");
						sb.append(p.sph);
						sb.append('/');
						s = SIPprotocol.getParam(p.header.get("To", "to"), "tag");
						if (s != null)
							sb.append(s);
						sb.append('/');
						if (p.aor != null)
							sb.append(p.aor);
						sb.append(" = ");
						if (p.keystat != null)
							sb.append(p.keystat.toString());
						else
							sb.append("null");
						sb.append("\n");
						log.filewrite(sb.toString());
					} catch (Exception lx) {
					}
				}
				// SUBSCRIBE and REFER are keyed as NOTIFY, so the later NOTIFY requests of that
				// subscription find the same out-of-dialog session.
				if (p.hashrequest == SIPheader.REQ_SUBSCRIBE
						|| p.hashrequest == SIPheader.REQ_REFER)
					p.hashRequestOutsideDialog = SIPheader.REQ_NOTIFY;
				else
					p.hashRequestOutsideDialog = p.hashrequest;
				// The re-keyed lookup may return null, in which case the packet continues as a new
				// request below.
				p.ssiOriginalDialog = ssi;
				p.keystat = new KeyStat(p.callid, p.hashRequestOutsideDialog, p
						.getKeyCode());
				ssi = getSession(p);
			}
		}

		// Logs the key used and whether a session was found, followed by a blank line.
		if (bLogKeyStat) {
			try {
				StringBuilder sb = new StringBuilder();
				if (ssi != null) {
					sb.append("svlistener: KS:FOUND(");
					sb.append(ssi.getSID());
					sb.append("): ");
				}
				else {
					sb.append("svlistener: KS:NOT-FOUND: ");
				}
				sb.append(p.sph);
				sb.append('/');
				s = SIPprotocol.getParam(p.header.get("To", "to"), "tag");
				if (s != null)
					sb.append(s);
				sb.append('/');
				if (p.aor != null)
					sb.append(p.aor);
				sb.append(" = ");
				if (p.keystat != null)
					sb.append(p.keystat.toString());
				else
					sb.append("null");
				sb.append("\n\n");
				log.filewrite(sb.toString());
			} catch (Exception lx) {
			}
		}

		// Only a found session that is not closing consumes the packet here; a closing SessionStat
		// falls through and the packet is handled as new.
		if (ssi != null) {
			// With STUN in use, a response to a request this host sent carries the address the
			// peer saw in the Via received parameter. That address is cached for the listen port
			// when it is not a restricted interface and not in the local interface table.
			if (util.stunClient != null && p.sign == SIPpacket.SIGN_RESPONSE
					&& bAdjustIfReceived && p.apSentBy != null
					&& util.isLocalHost(p.apSentBy, this)) {
				s = p.header.get("Via", "via");
				String rc = SIPprotocol.getParam(s, "received");
				if (rc != null && !util.isRestrictInterface(rc)) {
					AddrPort ap = SIPpacket.analyzeViaAddress(s);
					if (ap != null && AddressCommon.iftable.get(ap.getInetAddr()) == null) {
						try {
							util.stunClient.cachePut(portListen, ap);
						} catch (Exception ex) {
						}
					}
				}
			}

			if (!(ssi instanceof SessionStat)
					|| !(((SessionStat) ssi).flagClosing)) {
				SIPthread t;
				// A session without a thread still consumes the packet: the return below runs
				// either way.
				if ((t = ssi.getThread()) != null) {
					if (t.isAlive())
						ssi.put(p);
					else {
						// A request reaching a dead thread gets 481, except ACK, which never gets
						// a response; the thread is then marked dying and closed.
						if (p.sign == SIPpacket.SIGN_REQUEST
								&& p.hashrequest != SIPheader.REQ_ACK) {
							if (bLoggingDebug) {
								StringBuilder sb = new StringBuilder();
								sb
										.append("svlistener: return-481: Thread.");
								sb.append(t.tid);
								sb
										.append(" is not alive: ");
								sb.append(p.request);
								sb.append(" (");
								sb.append(p.apRemote.toString());
								sb.append(")\r\n");
								log.filewrite(sb.toString());
							}
							try {
								sendResponse(p, 481, null, null, false);
							} catch (Exception tx) {
							}
						}
						t.toOnDeathbed();
						t.close();
					}
				}
				return;
			}
		}

		// With multiple dispatchers the queue is chosen from the Call-ID hash, so packets of one
		// call share a queue.
		Dispatcher disp = null;
		if (tblDispatcher != null)
			disp = getAvailableDispatcher(p);
		else
			if (dispatcher != null)
				disp = dispatcher;
		// Only requests continue past this point; responses are handled at the end.
		if (p.sign == SIPpacket.SIGN_REQUEST) {
			if (mirroring == null) {
				// Without mirroring, an ACK or MACK with no session only clears the dispatcher's
				// resend state for the matching response.
				if (p.hashrequest == SIPheader.REQ_ACK
						|| p.hashrequest == SIPheader.REQ_MACK) { // ACK or MACK
					disp.clearResendStatACK(p); // --> Dispatcher
					return;
				}
			}

			// The memory guard applies only when the rate is below 100 percent.
			if (rateMemoryLimit < RATE_MEMORY_LIMIT) {
				// The check runs only while SessionStat.cntSession is a multiple of 10, for
				// example at 0, 10 or 20, so memory is sampled instead of measured on every
				// request; MANAGEMENT requests are exempt.
				if ((SessionStat.cntSession) % 10 == 0) {
					if (p.hashrequest != SIPheader.REQ_MANAGEMENT) {
						long lu = ObjectStat.getUsedMemorySize();
						// sizeMemLimit and the used size are both in KB; at or above the limit the
						// request gets 603 with the measured value as reason.
						if (sizeMemLimit <= lu) {
							if (bLoggingWarning) {
								StringBuilder sb = new StringBuilder();
								sb
										.append("svlistener: Exception: Used-Memory=");
								sb.append(lu);
								sb.append("[KB]\nsvlistener: reject: ");
								sb
										.append(p.apRemote.toString());
								sb.append("\n");
								log.filewriteln(sb.toString());
							}
							try {
								sendResponse(p, 603, null, null, false,
										"Used-Memory=" + lu + "[KB]", null);
							} catch (Exception x) {
							}
							return;
						}
					}
				}
			}

			boolean bResponse100 = true;
			String userWait4Reg = null;
			RuleMatch rm = null;

			// The dial-plan precheck runs only when a rule table is loaded and it asks for one;
			// any Throwable inside is logged and the request continues with the defaults set
			// above.
			if (listener.ruletbl != null && listener.ruletbl.bPreCheckRequired) {
				try {
					rm = listener.ruletbl.getMatch(p, env.duplicate(), true);
					if (rm != null) {
						if ((s = rm.messageLog) != null && s.length() > 0) {
							int pos = 0;
							int pos0;
							// Splits the rule's log message on the two-character text \n; for
							// example "a\nb" writes the lines "a" and "b".
							while ((pos0 = s.indexOf("\\n", pos)) >= 0) {
								log.filewrite(s.substring(pos, pos0) + "\r\n");
								pos = pos0 + 2;
							}
							log.filewrite(s.substring(pos) + "\r\n");
						}
						if (rm.flagLogDump) { // $dump
							StringBuilder sb = new StringBuilder();
							sb
									.append("svlistener: DialPlan: $dump: rule=\"");
							sb.append(rm.rulename);
							sb.append("\"  remote=");
							sb
									.append(p.apRemote.toString());
							sb.append(" ");
							sb
									.append(p.packetDump());
							log.filewrite(sb.toString());
						}

						// A rejected request is dropped silently, with no response, and reported
						// to the block list.
						if (!rm.flagAccept) { // REJECT or BLOCK
							if (bLoggingDebug) {
								log.filewrite("svlistener: precheck:reject: "
										+ p.request + " (" 
										+ p.apRemote.toString()
										+ ") [" + rm.rulename + "]\r\n");
							}
							if (mgrBlockList != null) {
								mgrBlockList.doReportBlockIPaddr(
										p.apRemote.toString(), p.transport,
										"DialPlan: " + rm.rulename);
							}
							return;
						}

						// On UDP a positive net.sip.mode.resdest.uac in the rule's environment
						// changes where responses for this request are sent.
						if (rm.env != null && p.transport.equals("UDP")) {
							byte ms = rm.env.getByte(
									"net.sip.mode.resdest.uac", (byte) 0);
							if (ms > 0)
								p.adjustResponseDestination(ms);
						}

						// A rule response code ends processing; codes from 200 to 606 are sent
						// with the rule's headers and logged, and any other positive code drops
						// the request without a reply.
						if (rm.rescode > 0) { // RESPONSE
							SIPpacket s2;
							if (rm.rescode >= 200 && rm.rescode <= 606) {
								s2 = composeResponsePacket(p, rm.rescode, null, null);
								rm.setResHeaders(s2);
								if (logError != null) {
									doWriteErrorLog(p, rm.rescode,
											"$response=" + rm.rescode, rm);
								}
								// The rule target, when set, replaces the normal response address.
								if (rm.apTarget != null)
									sendSipPacket(s2, rm.apTarget, false);
								else
									sendSipPacket(s2, s2.apResponsable, false);
								if (mgrPushNotification != null && rm.bUpdatedEnv)
									mgrPushNotification.dispatch(rm);
							}
							return;
						}
						// Request-line, header and environment rewrites apply before the request
						// is queued; setting rule headers clears the packet's earlier parse
						// exception.
						if (rm.requestline != null)
							p.putRequestLine(rm.requestline);
						if (rm.tblHeaderReq != null) {
							rm.setHeaders(p);
							p.exception = null;
						}
						if (rm.env != null)
							p.env = rm.env;
						// The rule decides whether 100 Trying is sent.
						bResponse100 = rm.flagReturn100;

						// The action "block" adds the source to the block list and drops the
						// request; any other action names a management thread to load.
						if (rm.action != null) { // ACTION
							if (rm.action.equals("block")) { // BLOCK
								if (mgrBlockList != null) {
									StringBuilder sb = new StringBuilder();
									sb.append("DialPlan: ");
									sb.append(rm.rulename);
									if (rm.param != null) {
										sb.append(" (");
										sb.append(rm.param);
										sb.append(')');
									}
									mgrBlockList.addBlockIPaddrAndReport(
											p.apRemote, p.transport, sb
													.toString());
								}
								return;
							}

							// A load failure answers 503 and a missing action answers 404, each
							// with an error-log line.
							try {
								ssi = ManagementThread.load(p.callid, rm.action, p,
										listener, rm.env, rm);
							} catch (Exception ex) {
								log.print(ex, loglevel, 8);
								if (bLoggingDetail || bLoggingWarning) {
									packetDump(p,
											"send response=503: management thread: "
													+ rm.action + ": Initialization error",
											4);
								}
								sendResponse(p, 503, null, null, false,
										"$action=" + rm.action + ": Init error",
										rm);
								return;
							}
							if (ssi == null) {
								if (logError != null) {
									StringBuilder sb = new StringBuilder();
									sb.append("$action=");
									sb.append(rm.action);
									sb.append(": Doesn't exist");
									doWriteErrorLog(p, 404, sb.toString(), rm);
								}
								sendResponse(p, 404, null, null, false);
								return;
							}
							// The thread is entered in the thread table under the Call-ID before
							// it starts and before the packet is put, so later packets of the same
							// call reach it through getSession().
							listener.tblSIPthread.put(p.callid, ssi);
							ssi.getThread().start();
							ssi.put(p);
							if (mgrPushNotification != null && rm.bUpdatedEnv)
								mgrPushNotification.dispatch(rm);
							return;
						}

						// The user list moves from the rule match into a local and is cleared on
						// rm.
						if (rm.userWait4Reg != null) {
							userWait4Reg = rm.userWait4Reg;
							rm.userWait4Reg = null;
						}
					} // if(rm != null)
				}
				catch (Throwable x) {
					log.print(x, loglevel, 8);
				}
			}

			// 100 Trying is never sent for mirrored packets, CANCEL, BYE, ACK or MACK; among the
			// rest it goes to INVITE only, unless bResponse100All is set.
			if (bResponse100 && !p.bMirroring) { // 100Trying
				if (p.hashrequest != SIPheader.REQ_CANCEL
						&& p.hashrequest != SIPheader.REQ_BYE
						&& p.hashrequest != SIPheader.REQ_ACK 
						&& p.hashrequest != SIPheader.REQ_MACK) { // ACK or MACK
					if (bResponse100All || p.hashrequest == SIPheader.REQ_INVITE)
						sendRes100(p);
				}
			}

			// A request waiting for a registration is parked in the registrar instead of being
			// queued.
			if (userWait4Reg != null) {
				procWait4reg(userWait4Reg, p, p.env, rm);
				return;
			}
			// Reached for each new request not handled above.
			disp.put(p);
		}
		else { // RESPONSE
			// Without mirroring, a response with no session is dropped.
			if (mirroring != null)
				disp.put(p);
		}
	}

	/**
	 * Forwards a copy of p to the mirroring pair when a pair is set and the pattern, if any,
	 * matches the method. The copy carries an X-Mirroring header with the packet counter, source,
	 * transport, local interface and time. The header is removed and the connection restored
	 * afterwards, so p continues unchanged.
	 */
	void sendMirroringPacket(SIPpacket p) throws Exception {
		if (mirroring.apPair != null
				&& (mirroring.pattern == null || mirroring.pattern.isMatched(p.requestmethod))) {
			String s = p.apRemote.toString();
			String t = mirroring.apIF.toString();
			// Capacity is the two addresses plus 59 for the fixed field names and short values.
			StringBuilder sb = 
					new StringBuilder(s.length() + t.length() + 59);
			sb.append(cntPacket);
			sb.append(";src=");
			sb.append(s);
			sb.append(";transport=");
			sb.append(p.transport);
			sb.append(";sender=");
			sb.append(t);
			sb.append(";time=");
			sb.append(p.timeStamp);
			p.header.add("X-Mirroring", "x-mirroring", sb.toString());
			// The connection is detached so the copy is sent to the pair address rather than back
			// on the connection the packet came in on.
			SIPtransportConnection spc = p.trancon;
			p.trancon = null;
			// TLS copies go to the pair's port plus 1, the same offset openListeners() uses for
			// the TLS listener.
			if (p.transport.equals("TLS")) {
				sendSipPacketX(p, new AddrPort(mirroring.apPair.getInetAddr(), 
						mirroring.apPair.port + 1),
						0, 0, 0);
			}
			else {
				sendSipPacketX(p, mirroring.apPair,
						0, 0, 0);
			}
			// Restoring the connection here lets later processing of p reply on the original
			// connection.
			p.trancon = spc;
			p.header.remove("X-Mirroring", "x-mirroring");
		}
	}

	/**
	 * Builds or clears the mirroring settings; mirroring exists only in edition 5 with
	 * net.sip.mirroring.use set. net.sip.mirroring.addr is required, and the pair and pattern are
	 * optional. Any exception, such as an unparseable address, disables mirroring and is logged.
	 */
	public void updateEnvironmentMirroring()
	{
		if (SvInfo.edition == 5 &&
			env.getFlag("net.sip.mirroring.use", false))
		{
			if (mirroring == null)
				mirroring = new SIPmirroring();
			try {
				// Reuses an existing SIPmirroring object, so its bPrimary and timeSwitched fields
				// are only overwritten where assigned below.
				mirroring.apAddr = new SIPaddrPort(env.getStr("net.sip.mirroring.addr"));
				String s = env.getStr("net.sip.mirroring.pair");
				if (s != null) {
					// The local interface toward the pair is resolved with the configured listen
					// port and becomes the sender field of the X-Mirroring header.
					mirroring.apPair = new SIPaddrPort(s);
					mirroring.apIF = util.getLocalInterface(mirroring.apPair.getInetAddr(),
							env.getInt("net.sip.port.local", SIPaddrPort.SIP_PORT));
				}
				else {
					mirroring.apPair = null;
					mirroring.apIF = null;
				}
				// tagListener becomes the hex hash of the mirroring address text, so every node
				// configured with the same address tags packets alike.
				tagListener = Integer.toHexString(mirroring.apAddr.toString().hashCode());
				mirroring.bPrimary = env.getFlag("net.sip.mirroring.primary",false);
				// An invalid pattern is ignored and leaves the pattern null, in which case every
				// method is mirrored.
				mirroring.pattern = null;
				s = env.getStr("net.sip.mirroring.pattern");
				if (s != null) {
					try {
						mirroring.pattern = new MatchPattern(s);
					}
					catch (Exception ex) {
					}
				}
				SIPpacket.bDebugMirroring = env.getFlag("net.sip.mirroring.debug",SIPpacket.bDebugMirroring);
			}
			catch (Exception ex) {
				mirroring = null;
				log.print(ex, loglevel, 8);
			}
		}
		else
			mirroring = null;
	}

	/**
	 * Changes the primary role when mode differs from the current one and records the time of the
	 * switch; calls with the same mode change nothing.
	 */
	public void switchMirroring(boolean mode)
	{
		if (mirroring != null && mirroring.bPrimary != mode) { // switched
			mirroring.bPrimary = mode;
			// A nonzero timeSwitched permanently stops the primary from forwarding copies in
			// dispatch().
			mirroring.timeSwitched = System.currentTimeMillis();
			if (bLoggingSystem) {
				StringBuilder sb = new StringBuilder();
				sb.append("mirroring: switched: ");
				sb.append(StrDate.dateSimple(mirroring.timeSwitched));
				sb.append("\r\n");
				sb.append("mirroring: ");
				sb.append(mirroring.toString());
				sb.append("\r\n");
				log.println(sb.toString(), loglevel, 1);
			}
		}
	}

	/**
	 * Starts sizePrecreateSIPex SIPex worker threads marked as pre-created and bound to this
	 * listener's socket, logs and thread table; a worker that fails is cancelled and closed, and
	 * the loop goes on with the next.
	 */
	private void precreateSIPex() {
		int n = sizePrecreateSIPex;
		while (n-- > 0) {
			SIPex sx = null;
			try {
				sx = new SIPex();
				sx.bPreCreated = true;
				sx.init(socket, env, log, this, logSession, tblSIPthread);
				sx.start();
			} catch (Throwable t) {
				if (sx != null) {
					try {
						sx.cancel();
						sx.close();
					} catch (Throwable x) {
					}
				}
				log.print(t, loglevel, 8);
			}
		}
	}

	/**
	 * Same pattern for registerex workers: sizePrecreateRegEx of them, each cleaned up on failure
	 * without stopping the loop.
	 */
	private void precreateRegisterex() {
		int n = sizePrecreateRegEx;
		while (n-- > 0) {
			registerex re = null;
			try {
				re = new registerex();
				re.bPreCreated = true;
				re.init(null, "registerex", null, this, env, null);
				re.start();
			} catch (Throwable t) {
				if (re != null) {
					try {
						re.cancel();
						re.close();
					} catch (Throwable x) {
					}
				}
				log.print(t, loglevel, 8);
			}
		}
	}

	/**
	 * Starts the plugin classes named by autoexec.plugins.1, .2 and so on, stopping at the first
	 * missing or empty key; keys 1, 2 and 4 load only the first two.
	 */
	void createAutoexecObjects() {
		int n = 1;
		String plugin;
		while ((plugin = env.getStrTrim("autoexec.plugins." + n++)) != null
				&& plugin.length() != 0) {
			try {
				Class c = Class.forName(plugin);
				// Each class needs a public no-argument constructor and must be a Thread;
				// otherwise the error is logged and the scan continues.
				Thread th = (Thread) c.newInstance();
				th.start();
			} catch (Throwable t) {
				if (log != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("AutoExec: Error: class=");
					sb.append(plugin);
					sb.append("  ex=");
					sb.append(t.toString());
					sb.append("\n");
					log.filewrite(sb.toString());
				}
			}
		}
	}

	// for SIP-packet
	public AddrPort getOutboundAddr(SIPpacket p, String transport) throws Exception {
		// Picks the next hop for forwarding p: X-Destination first, then the top Route unless it
		// points at this host (then the second Route), then the request URI. Null means do not
		// forward: an unresolvable ".invalid" name, the connection's own local address, or any
		// local address.
		AddrPort ap = null;

		if ((ap = parseXdestination(p)) == null) {
			String to = null;
			String[] r;
			// A top Route naming this host has already been consumed, so the next Route, if any,
			// is used.
			if ((r = p.header.getArray("Route", "route")) != null) {
				if (!util.isLocalHostEx(SIPaddrPort.toAddrPort(r[0]), this,	p.trancon))
					to = r[0];
				else if (r.length > 1)
					to = r[1];
			}
			if (to == null)
				to = p.aor;
			ap = SIPaddrPort.toAddrPort(to, transport);
			// A name containing ".invalid" after its first character that does not resolve gives
			// null instead of an address.
			if (ap == null && StrUtil.indexOfIgnoreCase(to, ".invalid") > 0)
				return null;
		}

		// Forwarding to the local end of the connection the packet came in on would loop back to
		// this server.
		if (p.trancon != null && !p.trancon.isClosed()
				&& ap.equals(p.trancon.getLocalAddrPort()))
			return null; // Don't forward to himself !!
		if (!util.isLocalHostEx(ap, this, p.trancon))
			return ap;
		return null;
	}

	// for SIP-packet
	public AddrPort parseXdestination(SIPpacket p) throws Exception {
		// Resolves the X-Destination header once and caches it in p.apXdestination. "@user" uses
		// the registrar's mapped address for that user, and any other value is parsed as an
		// address. A lone "@", an unknown user or a user without a mapped address throws.
		if (p.apXdestination != null)
			return p.apXdestination;
		String to = p.header.get("X-Destination", "x-destination");
		if (to != null) {
			if (to.charAt(0) == '@') {
				RegisteredRecord rr;
				if (to.length() == 1
						|| (rr = Registrar.lookup(to.substring(1))) == null
						|| rr.apMapped == null)
					throw new Exception("X-Destination: No registered user: " + to);
				p.apXdestination = rr.apMapped;
			}
			else
				p.apXdestination = new SIPaddrPort(to);
			return p.apXdestination;
		}
		return null;
	}

	/**
	 * Applies response overrides before the superclass sends. A rescode.<code> setting replaces
	 * the status line by that number. A final failure (400 or higher) to INVITE sends a RADIUS
	 * stop when enabled. For responses to other methods l is passed on as 0.
	 */
	public void sendSipPacket(SIPpacket p, AddrPort a, int l, int r, int s) throws Exception {
		if (p.sign == SIPpacket.SIGN_RESPONSE) {
			int rl = env.getInt("rescode." + p.responsecode, -1);
			if (rl > 0)
				p.putRequestLine(rl);
			if (p.hashrequest == SIPheader.REQ_INVITE) {
				if (bAcctStopOnFailure 
						&& p.responsecode >= 400) // final-fail
					RadiusAcct.sendStop(p);
			}
			else
				l = 0;
		}
		super.sendSipPacket(p, a, l, r, s);
	}

	/**
	 * The session table is searched first, then the thread table.
	 */
	public SIPsessionImple getSession(long sid) {
		SIPsessionImple ssi = tblSession.getBySid(sid);
		if (ssi == null)
			ssi = tblSIPthread.getBySid(sid);
		return ssi;
	}

	/**
	 * Finds the session for a packet, trying several keys in order. Each successful alternative
	 * lookup replaces p.keystat with the key that matched.
	 */
	public SIPsessionImple getSession(SIPpacket p) {
		SIPsessionImple ssi = null;
		String to = null;
		try {
			// A Route to this host may carry a "kc" parameter in hex, which is combined with the
			// Call-ID and the out-of-dialog method; without "kc" the key code is 0. Parse errors
			// fall through to the normal lookup.
			if ((to = p.header.get("Route", "route")) != null
					&& util.isLocalHost(SIPaddrPort.toAddrPort(to), this)) {
				KeyStat ks;
				if ((to = SIPprotocol.getParam(to, "kc")) != null)
					ks = new KeyStat(p.callid,
							p.hashRequestOutsideDialog,
							StrUtil.hex2int(to));
				else
					ks = new KeyStat(p.callid,
							p.hashRequestOutsideDialog, 0);
				ssi = tblSession.get(ks);
				if (ssi != null) {
					p.keystat = ks;
					return ssi;
				}
			}
		} catch (Exception x) {
		}
		ssi = tblSession.get(p.keystat);
		if (ssi == null) {
			// With mid-entity ACK enabled, an unmatched ACK is looked up by its Via branch and
			// request URI. It matches only a SessionStat whose destination is waiting for an ACK
			// to a final failure (300 or above).
			if (flagAcceptMidEntityACK && p.hashrequest == SIPheader.REQ_ACK) {
				if ((to = SIPprotocol.getParam(p.header.get("Via", "via"),
						"branch")) != null) {
					KeyStat ks = new KeyStat(p.callid, 0, SIPpacket.getKeyCode(
							to.hashCode(), p.aor, null));
					SIPsessionRecord ssr = tblSession.get(ks);
					if (ssr instanceof SessionStat) {
						SessionStat ss = (SessionStat) ssr;
						if (ss.csDst.responseWaitACK >= 300) { // final-fail
							p.keystat = ks;
							return ssr;
						}
					}
				}
			}
			// Management and other threaded sessions are found by Call-ID alone.
			ssi = tblSIPthread.get(p.callid);
		}
		return ssi;
	}

	/**
	 * Same two-table lookup, keyed by a ready-made KeyStat.
	 */
	public SIPsessionImple getSession(KeyStat ks) {
		SIPsessionImple ssi = tblSession.get(ks);
		if (ssi == null)
			ssi = tblSIPthread.get(ks.getCallID());
		return ssi;
	}

	/**
	 * Two-table lookup from Call-ID, request hash and key code.
	 */
	public SIPsessionImple getSession(String cid, int hreq, int kc) {
		SIPsessionImple ssi = tblSession.get(new KeyStat(cid, hreq, kc));
		if (ssi == null)
			ssi = tblSIPthread.get(cid);
		return ssi;
	}

	/**
	 * Two-table lookup from the Call-ID alone.
	 */
	public SIPsessionImple getSession(String cid) {
		SIPsessionImple ssi = tblSession.get(new KeyStat(cid));
		if (ssi == null)
			ssi = tblSIPthread.get(cid);
		return ssi;
	}

	/**
	 * Returns the first INVITE session whose From or To URI equals aor, or null; a comparison that
	 * throws skips that session.
	 */
	public SIPsessionImple getSessionWithUri(String aor) {
		SessionStat ss = null;
		// The table stays locked for the whole scan, so other threads cannot change it
		// mid-iteration.
		synchronized (tblSession) {
			Iterator it = tblSession.elements();
			while (it.hasNext()) {
				if ((ss = (SessionStat) it.next()) != null
						&& ss.packetInitial.hashrequest == SIPheader.REQ_INVITE) {
					try {
						if (SIPprotocol.isSameUri(ss.srcFrom, aor)
								|| SIPprotocol.isSameUri(ss.dstTo, aor))
							return ss;
					} catch (Exception x) {
					}
				}
			}
			return null;
		}
	}

	/**
	 * These overloads find the session first; the found session, possibly null, goes to
	 * closeSession.
	 */
	public boolean closeSession(String cid, int hreq, int kc) {
		return closeSession(getSession(cid, hreq, kc));
	}

	public boolean closeSession(String cid) {
		return closeSession(getSession(cid));
	}

	public boolean closeSession(long sid) {
		return closeSession(getSession(sid));
	}

	/**
	 * Sends 100 Trying for request p. Errors are only logged, and only at debug level, so a failed
	 * 100 never stops processing of the request itself.
	 */
	public void sendRes100(SIPpacket p) {
		byte[] bt = null;
		try {
			if (tblInternalListener != null
					&& p.apResponsable.szAddr.equals("127.0.0.1")) {
				SIPpacket s = new SIPpacket(tagListener);
				SIPheaderTable header = s.header;
				s.transport = p.transport;
				s.trancon = p.trancon;
				s.request = p.request;
				s.requestmethod = p.requestmethod;
				s.hashrequest = p.hashrequest;
				s.sign = p.sign;
				s.putRequestLine(100);
				p.header.copy("Via", "via", header);
				header.add("From", "from", p.header.get("From", "from"));
				header.add("To", "to", p.header.get("To", "to"));
				header.add("Call-ID", "call-id", p.callid);
				header.add("CSeq", "cseq", p.header.get("CSeq", "cseq"));
				if (!SIPpacket.bHideServer)
					header.add("Server", "server", ProductInfo.getInfo());
				sendSipPacketX(s, p.apResponsable, 0, 0, 0);
			}
			else {
				// Otherwise the text is built directly; the builder is sized in advance from the
				// fixed text plus the copied headers.
				int len = 4 + 61 + 9 + p.header.get("From", "from").length()
						+ p.header.get("To", "to").length()
						+ p.header.get("CSeq", "cseq").length()
						+ p.callid.length();
				String s;
				int cnt;
				String[] via = p.header.getArray("Via", "via");
				if (via != null) {
					cnt = via.length;
					// Each Via adds its own text plus 7 for the line break and "Via: " prefix.
					len += 7 * cnt;
					cnt--;
					while (cnt >= 0) {
						len += via[cnt--].length();
					}
				}

				String server = null;
				if (!SIPpacket.bHideServer) {
					server = ProductInfo.getInfo();
					// The Server line adds 10 characters for its break and prefix ("\r\nServer:
					// ").
					len += 8 + server.length() + 2;
				}

				StringBuilder sb = new StringBuilder(len);
				sb.append("SIP/2.0 100 Trying");
				if (via != null) {
					cnt = via.length;
					for (int i = 0; i < cnt; i++) {
						sb.append("\r\nVia: ");
						sb.append(via[i]);
					}
				}
				sb.append("\r\nFrom: ");
				s = p.header.get("From", "from");
				sb.append(s);
				sb.append("\r\nTo: ");
				sb.append(p.header.get("To", "to"));
				sb.append("\r\nCall-ID: ");
				sb.append(p.callid);
				sb.append("\r\nCSeq: ");
				sb.append(p.header.get("CSeq", "cseq"));
				if (server != null) {
					sb.append("\r\nServer: ");
					sb.append(server);
				}
				sb.append("\r\nContent-Length: 0\r\n\r\n");
				bt = sb.toString().getBytes();

				// An open connection is reused; for other non-UDP transports a connection to the
				// response address is obtained and kept on p for later sends.
				if (p.trancon != null && !p.trancon.isClosed())
					p.trancon.send(bt);
				else if (!p.transport.equals("UDP")) {
					p.trancon = SIPtransportListener.obtainConnection(p.transport, p.apResponsable);
					p.trancon.send(bt);
				}
				else {
					// UDP replies go straight out of the listener socket to the response address.
					DatagramPacket dp = new DatagramPacket(bt, bt.length,
							p.apResponsable.getInetAddr(), p.apResponsable.port);
					// The lock on SIPpacketEx.class serialises this send with other code that
					// takes the same lock around the socket.
					synchronized (SIPpacketEx.class) {
						socket.send(dp);
					}
				}
			}
		}
		catch (Throwable tx) {
			// A missing From, To or CSeq header also ends up here, as an exception while building
			// the text.
			if (bLoggingDebug) {
				if (p.apResponsable != null)
					log.print("svlistener: Error: 100 Trying: remote=" + p.apResponsable.toString(), loglevel,
						64);
				else
					log.print("svlistener: Error: 100 Trying: remote=unknown", loglevel,
							64);
				log.print(tx, loglevel, 64);
			}
		}
	}

	/**
	 * Resolves the rule name from rm, which may be null, before writing.
	 */
	public void doWriteErrorLog(SIPpacket p, int code, String reason, RuleMatch rm) {
		String rn = null;
		if (rm != null)
			rn = rm.rulename;
		doWriteErrorLog(p, code, reason, rn);
	}

	/**
	 * Appends one comma-separated line: time stamp, remote address, method, code, reason, request
	 * URI, From URI, To URI, rule name and User-Agent. Absent remote, rule or agent leave an empty
	 * field, and write failures are ignored.
	 */
	public void doWriteErrorLog(SIPpacket p, int code, String reason, String rn) {
		if (logError == null)
			return;
		// With the INVITE-only flag, other methods are skipped.
		if (flagLogErrorOnlyINVITE && p.hashrequest != SIPheader.REQ_INVITE)
			return;
		try {
			StringBuilder sb = new StringBuilder(240);

			sb.append(p.timeStamp);
			sb.append(", ");
			if (p.apRemote != null)
				sb.append(p.apRemote.toString());

			sb.append(", ");
			sb.append(p.requestmethod);
			sb.append(", ");
			sb.append(code);
			sb.append(", ");
			sb.append(reason);
			sb.append(", ");
			sb.append(p.aor);
			sb.append(", ");
			sb.append(SIPprotocol.getUri(p.header.get("From", "from")));
			sb.append(", ");
			sb.append(SIPprotocol.getUri(p.header.get("To", "to")));

			sb.append(", ");
			if (rn != null)
				sb.append(rn);

			sb.append(", ");
			String s = p.header.get("User-Agent", "user-agent");
			if (s != null)
				sb.append(s);
			sb.append("\r\n");
			// Queued through the shared LogWriter rather than written on the caller's thread.
			logwriter.doPrint(logError, sb.toString());
		}
		catch (Exception x) {
		}
	}

	/**
	 * Writes the error-log line first, then sends the response; reason1 goes only to the log,
	 * reason to the peer.
	 */
	public void sendResponse(SIPpacket p, int code, String reason,
			Content cx, boolean nobranch, String reason1, RuleMatch rm) throws Exception {
		if (logError != null) {
			doWriteErrorLog(p, code, reason1, rm);
		}
		sendResponse(p, code, reason, cx, nobranch); 
	}

	/**
	 * Same as above for the overload without the branch flag.
	 */
	public void sendResponse(SIPpacket p, int code, String reason,
			Content cx, String reason1, RuleMatch rm) throws Exception {
		if (logError != null) {
			doWriteErrorLog(p, code, reason1, rm);
		}
		sendResponse(p, code, reason, cx); 
	}

	/**
	 * Loads non-SIP handler plugins from net.nonsip.handler.N.plugin and .prefix for N from 1. It
	 * stops at the first N lacking either key. Each plugin gets its own NonSipListener on the
	 * listen port with the configured queue size.
	 */
	void loadNonSipHandlerPlugins() {
		int sizeQueue = env.getInt("net.nonsip.listener.queue.size", NonSipListener.DEFAULT_SIZE_QUEUE);
		int n = 1;
		NonSipHandlerPlugin np = null;
		NonSipListener nl = null;
		String plugin = null, prefix = null;
		String[] pf = null;
		while ((plugin = env.getStrTrim("net.nonsip.handler." + n + ".plugin")) != null) {
			// A plugin without a prefix ends the scan without loading it.
			if ((prefix = env.getStrTrim("net.nonsip.handler." + n + ".prefix")) == null)
				break;
			n++;
			try {
				// A failed plugin is logged and skipped, and later numbers are still read.
				np = (NonSipHandlerPlugin) Class.forName(plugin).newInstance();
				np.init(env.pr);
				nl = new NonSipListener(portListen, np, sizeQueue);
				nl.start();
				pf = StrUtil.split(prefix, ',');
				if (tblNonSIPlistener == null)
					tblNonSIPlistener = new HashMap();
				for (int i = 0; i < pf.length; i++) {
					// Prefixes are comma-separated hex bytes; "00,01" maps 0x00 and 0x01 to the
					// same listener. run() only consults the table for first bytes below 0x20
					// other than tab, LF and CR, so other prefixes are never reached.
					tblNonSIPlistener.put((byte) StrUtil.hex2short(pf[i]), nl);
				}
				if (log != null)
					log.filewriteln("NonSIP: Handler-Plugin: loaded: " + plugin + "  prefix=" + prefix);
			} catch (Throwable t) {
				if (log != null)
					log.filewriteln("NonSIP: Handler-Plugin: error: " + plugin + "  prefix=" + prefix + "  ex=" + t.toString());
			}
		}
	}

	/**
	 * Constructs the stream transport listeners allowed by the product edition and enabled in
	 * settings; each failure is logged and leaves its field null, so that transport is skipped in
	 * run().
	 */
	private void openListeners() {
		int TCP = 0x01;
		int TLS = 0x02;
		int WS = 0x04;
		int WSS = 0x08;
		// The allowed-protocol mask starts from SvInfo.modeProtocol; edition 1 adds TCP only, and
		// editions 2 and 5 add all four.
		int modeTR = SvInfo.modeProtocol;
		if (SvInfo.edition == 1)
			modeTR |= TCP;
		else if (SvInfo.edition == 2)
			modeTR |= TCP | TLS | WS | WSS;
		else if (SvInfo.edition == 5)
			modeTR |= TCP | TLS | WS | WSS;

		// TCP is on unless disabled; TLS, WS and WSS are off unless enabled.
		if ((modeTR & TCP) != 0 && env.getFlag("net.sip.tcp.use", true)) {
			try {
				listenerTCP = new SIPtcpListener(this, env, log, portListen);
			} catch (Exception ex) {
				if (bLoggingException || bLoggingDetail) {
					log.println("svlistener: TCP-Listener: " + ex.toString(),
							loglevel, 8);
					if (bLoggingDetail) {
						log.println(ex, loglevel, 8);
					}
				}
			}
		}

		if ((modeTR & TLS) != 0 && env.getFlag("net.sip.tls.use", false)) {
			try {
				// TLS listens on the UDP port plus 1.
				listenerTLS = new SIPtlsListener(this, env, log, portListen + 1);
			} catch (Exception ex) {
				if (bLoggingException || bLoggingDetail) {
					log.println("svlistener: TLS-Listener: " + ex.toString(),
							loglevel, 8);
					if (bLoggingDetail) {
						log.println(ex, loglevel, 8);
					}
				}
			}
		}

		if ((modeTR & WS) != 0 && env.getFlag("net.sip.ws.use", false)) {
			try {
				listenerWS = new SIPwsListener(this, env, log);
			} catch (Exception ex) {
				if (bLoggingException || bLoggingDetail) {
					log.println("svlistener: WS-Listener: " + ex.toString(),
							loglevel, 8);
					if (bLoggingDetail) {
						log.println(ex, loglevel, 8);
					}
				}
			}
		}

		if ((modeTR & WSS) != 0 && env.getFlag("net.sip.wss.use", false)) {
			try {
				listenerWSS = new SIPwssListener(this, env, log);
			} catch (Exception ex) {
				if (bLoggingException || bLoggingDetail) {
					log.println("svlistener: WSS-Listener: " + ex.toString(),
							loglevel, 8);
					if (bLoggingDetail) {
						log.println(ex, loglevel, 8);
					}
				}
			}
		}

		// The WebSocket handshake is initialised once when either WebSocket listener exists.
		if (listenerWS != null || listenerWSS != null) {
			try {
				WebSocketServerHandshake.init(env);
			} catch (Exception ex) {
				if (bLoggingException || bLoggingDetail) {
					log.println("svlistener: WS-Handshake: " + ex.toString(),
							loglevel, 8);
					if (bLoggingDetail) {
						log.println(ex, loglevel, 8);
					}
				}
			}
		}
	}

	/**
	 * Parks p in the registrar until one of users registers. Expiry, after
	 * net.registrar.waitreg.timer, ends in messageHandler() with a 404. A failure to park answers
	 * 404 at once with the exception message.
	 */
	protected void procWait4reg(String users, SIPpacket p, Envrnmt env, RuleMatch rm) {
		String r;
		WaitingRequestRecord wr = null;
		try {
			// The wait time defaults to WaitingTable.TIME_WAIT.
			wr = Registrar.putWait4Register(users, p,
					env.getLong("net.registrar.waitreg.timer",
							WaitingTable.TIME_WAIT));
		} catch (Exception x) {
			try {
				sendResponse(p, 404, null, null, false, "wait4register: "
						+ x.getMessage(), rm);
			} catch (Exception ex) {
			}
			if (bLoggingDetail || bLoggingWarning) {
				packetDump(p,
						"send response=404: wait4register: " + x.toString(),
						4);
			}
			return;
		}
		// A null record sends nothing and logs nothing further.
		if (wr != null) {
			if (mgrPushNotification != null && rm != null && rm.bUpdatedEnv) {
				mgrPushNotification.dispatch(rm);
				// Marks the parked packet so it is known that a push notification was already
				// dispatched for it.
				if (rm.bPNsendNotification 
						&& wr instanceof WaitingRequestRecord
						&& wr.sippacket != null) {
					wr.sippacket.bPNdispatched = true;
				}
			}
			if (bLoggingDebug) {
				StringBuilder sb = new StringBuilder();
				sb.append("wait4register: UserName=");
				sb.append(users);
				sb.append("  Requester=");
				r = SIPprotocol.getUri(p.header.get("From", "from"));
				sb.append(r);
				sb.append("  Method=");
				sb.append(p.requestmethod);
				log.filewriteln(sb.toString());
			}
		}
	}

	/**
	 * Collects up to three startup warnings, in the order Java, AddressCommon and TLS, into an
	 * array sized to those present; returns null when there are none, or a single exception entry
	 * if gathering fails.
	 */
	public String[] getWarning() {
		try {
			String java = null;
			String sys = System.getProperty("java.version");
			// Only version strings starting with 1.4. or 1.5. count as too old.
			if (sys.startsWith("1.4.") || sys.startsWith("1.5.")) {
				java = "java: Java version is too old: " + sys;
			}
			String bc = AddressCommon.getWarning();
			String tls = TlsCommon.getWarning();
			// The cases are checked from all three down to single ones, so each combination
			// returns exactly the present warnings.
			if (java != null && bc != null && tls != null)
				return new String[]{java, bc, tls};
			if (java != null && bc != null)
				return new String[]{java, bc};
			if (java != null && tls != null)
				return new String[]{java, tls};
			if (bc != null && tls != null)
				return new String[]{bc, tls};
			if (java != null)
				return new String[]{java};
			if (bc != null)
				return new String[]{bc};
			if (tls != null)
				return new String[]{tls};
			return null;
		}
		catch(Exception x) {
			log.filewrite("\n" + Logging.getExceptionMessage(x) + "\n");
			return new String[]{"exception: " + x.toString()};
		}
	}
	
	/**
	 * Queues p on the dispatcher chosen for its Call-ID; with no dispatcher the packet is dropped
	 * silently.
	 */
	public void dispatcherPut(SIPpacket p) throws Exception {
		Dispatcher disp = null;
		if (tblDispatcher != null)
			disp = getAvailableDispatcher(p);
		else
		if (dispatcher != null)
			disp = dispatcher;
		if (disp != null)
			disp.put(p);
	}

	/**
	 * In multiple mode, sums the queue sizes of all dispatchers; 0 when there is none.
	 */
	public int getStackSizeInDispatcher() {
		if (tblDispatcher != null) {
			int sz = 0;
			Iterator it = tblDispatcher.iterator();
			while (it.hasNext())
				sz += ((Dispatcher) it.next()).getStackSize();
			return sz;
		}
		else
		if (dispatcher != null)
			return dispatcher.getStackSize();
		return 0;
	}
	
	/**
	 * Maps a Call-ID to one dispatcher, so all packets with the same Call-ID land in the same
	 * queue; throws when no dispatcher exists.
	 */
	Dispatcher getAvailableDispatcher(SIPpacket p) throws Exception {
		if (tblDispatcher != null) {
			// Java's % keeps the sign of the hash, so a negative remainder is negated: hash -13
			// with 8 dispatchers gives -5, then index 5.
			int l = p.callid.hashCode() % maxDispatcher;
			if (l < 0)
				l *= -1;
			return tblDispatcher.get(l);
		}
		else
		if (dispatcher != null)
				return dispatcher;
		else
			throw new Exception("No Available Dispatcher");
	}

}
