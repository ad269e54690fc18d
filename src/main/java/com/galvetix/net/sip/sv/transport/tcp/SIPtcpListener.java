/*
 * A SIP TCP listener thread that owns the server socket and creates connections in both
 * directions. The constructor reads settings from the Envrnmt, binds the server socket and stores
 * the socket options for accepted connections, then registers itself under its local port. run()
 * accepts sockets, drops ones that are blocked or over the active-connection limit, applies the
 * stored options and starts a SIPtcpConnection thread for each. createConnection() opens outgoing
 * sockets instead: it reads options afresh from the Envrnmt it is given, binds to the listener's
 * local address and starts the connection the same way. close() only closes the server socket.
 */
package com.galvetix.net.sip.sv.transport.tcp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.str.StrUtil;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/*****************************************************************************
* [Class_Name]
*		SIPtcpListener
* [Description]
*		Accepts SIP connections over TCP and opens outgoing ones.
*_____________________________________________________________________________
*/
public class SIPtcpListener extends SIPtransportListener
{
	/** default backlog of the server socket. */
	public static final int  MAX_QUEUE = 50;
	/** default SO_TIMEOUT of the server socket (ms). */
	public static final int  TIMEOUT_SERVER = 0;
	/** default SO_TIMEOUT of connection sockets (ms). */
	public static final int  TIMEOUT_CLIENT   = 1200;
	/** default connect timeout (ms). */
	public static final int  TIMEOUT_CONNECT  = 800;

	/** environment. */
	Envrnmt  env;
	/** logger. */
	Logging  log;
	/** log level. */
	LogLevel  loglevel;
	/** server socket. */
	ServerSocket     socketServer = null;
	/** local AddrPort. */
	AddrPort  apLocal = null;
	/** max number of active connections (0: no limit). */
	int       maxActiveConnection = 0;
	/** use timer in connections. */
	boolean  bUseTimer       = true;
	/** Wait Data Closing (ms). */
	long     lenWaitClosing  = SIPtransportConnection.LEN_WAIT_CLOSING;
	/** SO_KEEPALIVE for accepted sockets. */
	boolean  flagKeepAlive = true;
	/** TCP_NODELAY for accepted sockets (-1: unset). */
	int  modeNoDelay = -1;
	/** OOBINLINE for accepted sockets (-1: unset). */
	int  modeOOBInline = -1;
	/** traffic class for accepted sockets (-1: unset). */
	int  tosConnection = -1;
	/** SO_TIMEOUT for accepted sockets (-1: unset). */
	int     lenSoTimeout = -1;
	/** SO_LINGER for accepted sockets (-1: unset). */
	int     lenSoLinger  = -1;
	/** SO_SNDBUF for accepted sockets (-1: unset). */
	int     sizeSendBuffer = -1;


	/*************************************************************************
	* get transport type.
	*************************************************************************/
	@Override
	public String  getTransportType()
	{
		return  "TCP";
	}

	/*************************************************************************
	* SIPtcpListener.
	* constructor.
	*************************************************************************/
	public SIPtcpListener(SIPlistener listener,
		Envrnmt env, Logging log, int port)
		throws Exception
	{
		super();
		this.listener = listener;
		this.env = env;
		this.log = log;
		// If the settings are missing, the console level is 0 and the file level is 11. This one
		// LogLevel is passed to every connection, so all of them share it.
		this.loglevel = new LogLevel(
			env.getInt("net.tcp.loglevel.console", 0),
			env.getInt("net.tcp.loglevel.file", 11) );

		log.println("tcp-listener: start", loglevel, 1);
		setPriority(  env.getInt("net.sip.tcp.listener.thread.priority",
			Thread.NORM_PRIORITY)  );
		socketServer = new ServerSocket();

		/** net.sip.tcp.performance.preferences. */
		String strPerf = null;
		// The value must be exactly three characters, each turned into a number by subtracting
		// '0'; for example "012" gives connection time 0, latency 1 and bandwidth 2. Any other
		// length is ignored. Java applies these preferences only before the socket is bound, which
		// happens below.
		if ((strPerf = env.getStrTrim("net.sip.tcp.performance.preferences"))
			!= null && strPerf.length() == 3) {
			int prefConnectionTime = strPerf.charAt(0) - '0';
			int prefLatency        = strPerf.charAt(1) - '0';
			int prefBandwidth      = strPerf.charAt(2) - '0';
			socketServer.setPerformancePreferences(
				prefConnectionTime, prefLatency, prefBandwidth);
		}

		/** net.sip.tcp.recv.bufsize. */
		String strRecvBuf = null;
		// This is set before bind so the buffer size can apply to the accepted sockets; a value
		// that is not a number throws and the constructor fails.
		if ((strRecvBuf = env.getStrTrim("net.sip.tcp.recv.bufsize")) != null)
			socketServer.setReceiveBufferSize(Integer.parseInt(strRecvBuf));

		/** net.sip.tcp.reuse. */
		String strReuse = null;
		if ((strReuse = env.getStrTrim("net.sip.tcp.reuse")) != null) {
			// The current reuse setting is the fallback when the flag text is not recognised.
			socketServer.setReuseAddress(
				StrUtil.detectFlag(strReuse, socketServer.getReuseAddress())
			);
		}

		/** net.sip.tcp.sotimeout.server. */
		String strSoTimeoutServer = null;
		// With the default of 0, accept() waits forever. A positive value makes accept() throw
		// SocketTimeoutException, which run() treats as a plain retry.
		if ((strSoTimeoutServer =
			env.getStrTrim("net.sip.tcp.sotimeout.server")) != null) {
			socketServer.setSoTimeout(Integer.parseInt(strSoTimeoutServer));
		} else {
			socketServer.setSoTimeout(TIMEOUT_SERVER);
		}

		// A limit of 0 means any number of active connections is accepted.
		maxActiveConnection =
			env.getInt("net.sip.tcp.max.connection", maxActiveConnection);
		int sizeQueue = env.getInt("net.sip.tcp.size.queue", MAX_QUEUE);

		/**
		 * bind interface:
		 *   "net.sip.tcp.bind.interface", else "net.bind.interface"
		 */
		InetAddress inetBind = null;
		// The TCP-specific key overrides the general one. A name that does not resolve leaves
		// inetBind null, which binds to all interfaces.
		String strBindInterface =
			env.getStrTrim("net.sip.tcp.bind.interface",
			env.getStrTrim("net.bind.interface"));
		if (strBindInterface != null) {
			strBindInterface = strBindInterface.trim();
			if (strBindInterface.length() > 0) {
				try {
					/**  hostname or ip-address like dot-format. */
					inetBind = InetAddress.getByName(strBindInterface);
				} catch (Exception e) {
					//  unresolvable: bind to all interfaces
				}
			}
		}

		try {
			if (inetBind == null) {
				// With port 0 the system picks a free port; apLocal below reads the port actually
				// bound, so it is the one logged and registered.
				socketServer.bind(  new InetSocketAddress(port), sizeQueue  );
			} else {
				socketServer.bind(  new InetSocketAddress(inetBind, port),
					sizeQueue );
			}
		} catch (Exception e) {
			// The unbound socket is closed before the error is passed on, so a failed bind keeps
			// no socket open.
			try { socketServer.close(); } catch (Exception ce) { ; }
			throw e;
		}

		// When bound to all interfaces, this holds the wildcard address; createConnection binds
		// outgoing sockets to it.
		this.apLocal = new AddrPort(  socketServer.getInetAddress(),
			socketServer.getLocalPort() );

		/**  settings for connections. */
		this.bUseTimer =
			env.getFlag("net.sip.tcp.timer.use", this.bUseTimer);
		this.lenWaitClosing = 
			env.getLong("net.sip.tcp.wait.closing", this.lenWaitClosing);
		// -1 leaves the system default in place; otherwise the flag text gives 1 (on) or 0 (off),
		// and run() applies it only when the value is 0 or more.
		this.modeNoDelay = -1;
		String strNoDelay = null;
		if ((strNoDelay = env.getStrTrim("net.sip.tcp.nodelay")) != null) {
			this.modeNoDelay =
				StrUtil.detectFlag(strNoDelay, false) ? 1 : 0;
		}
		this.flagKeepAlive = env.getFlag(
			"net.sip.tcp.keepalive.use", this.flagKeepAlive);
		this.modeOOBInline = -1;
		String strOobInline = null;
		if ((strOobInline = env.getStrTrim("net.sip.tcp.oobinline.use"))!=null){
			this.modeOOBInline =
				StrUtil.detectFlag(strOobInline, false) ? 1 : 0;
		}
		/**  traffic class (hex). */
		String strTos;
		if ((strTos = env.getStrTrim("net.sip.tos")) != null) {
			this.tosConnection = StrUtil.hex2int(strTos);
		} else {
			this.tosConnection = -1;
		}
		// Accepted sockets get a 1200 ms read timeout unless the key sets a negative value, in
		// which case run() leaves SO_TIMEOUT untouched.
		this.lenSoTimeout = 
			env.getInt("net.sip.tcp.sotimeout.client", TIMEOUT_CLIENT);
		this.lenSoLinger =
			env.getInt("net.sip.tcp.solinger", -1);
		this.sizeSendBuffer =
			env.getInt("net.sip.tcp.send.bufsize", -1);

		if (this.loglevel.Require(1)) {
			StringBuilder builder = new StringBuilder();
			builder.append("tcp-listener: listen-port=");
			builder.append(apLocal.port);
			builder.append('\n');
			log.println(builder.toString(),
				this.loglevel, 1);
		}

		// Registration comes last, so the listener is looked up under its port only once it is
		// fully set up.
		putTransportListener(apLocal.port);
	}

	/*************************************************************************
	* Thread-loop.
	*************************************************************************/
	@Override
	public void  run()
	{
		while (this.isRunning()) {
			Socket socket = null;
			try {
				socket = socketServer.accept();

				// Loopback peers are never checked. A blocked address is closed at once; any other
				// remote address is recorded as an attempt before the limit check.
				if (((SIPsvListener)this.listener).mgrBlockList != null) {
					//  drop connections from blocked IP addresses
					InetAddress inetRemote = socket.getInetAddress();
					if (!inetRemote.isLoopbackAddress()) {
						if (((SIPsvListener)this.listener).mgrBlockList.
							isBlockedIPaddr(inetRemote, socket.getPort(),
							"TCP"      ) ) { //  drop this connection
							socket.close();
							continue;
						}
						((SIPsvListener)this.listener).mgrBlockList.
							addAttemptIPaddr(5, inetRemote);
					}
				}

				// countsActive() counts connections whose constructor has finished. With a limit
				// of 100 and 100 active, the new socket is closed without a reply.
				if (this.maxActiveConnection > 0 &&
					this.maxActiveConnection <=
					SIPtcpConnection.countsActive()) { // reach the MAX
					socket.close();
					continue;
				}

				//  socket options for the accepted connection
				if (this.modeNoDelay >= 0)
					socket.setTcpNoDelay(this.modeNoDelay >= 1);
				socket.setKeepAlive(this.flagKeepAlive);
				if (this.modeOOBInline >= 0)
					socket.setOOBInline(this.modeOOBInline >= 1);
				if (this.tosConnection >= 0)
					socket.setTrafficClass(this.tosConnection);
				if (this.lenSoTimeout >= 0)
					socket.setSoTimeout(this.lenSoTimeout);
				if (this.lenSoLinger >= 0)
					socket.setSoLinger(true, this.lenSoLinger);
				if (this.sizeSendBuffer >= 0)
					socket.setSendBufferSize(this.sizeSendBuffer);

				// Timer and wait-closing must be set before start() because the connection thread
				// starts running immediately. If the constructor fails, the socket is closed here.
				try {
					SIPtcpConnection connection = new SIPtcpConnection(
						this, this.env, this.log, this.loglevel, socket);
					connection.setUseTimer(this.bUseTimer);
					connection.setWaitClosing(this.lenWaitClosing);
					connection.start();
				} catch (Exception e) {
					log.println("tcp-listener: ", e,
						this.loglevel, 8);
					try { socket.close(); } catch (Exception se) { ; }
				}
			} catch (SocketTimeoutException e) {
				// accept() failed, so the socket is normally still null; the close is guarded only
				// in case one was assigned.
				try { if (socket != null) socket.close(); } catch (Exception se) { ; }
				socket = null;
				continue;
			} catch (Exception e) {
				try { if (socket != null) socket.close(); } catch (Exception se) { ; }
				socket = null;
				// While the thread is still running, errors are logged and accepting goes on;
				// otherwise the loop ends.
				if (this.isRunning()) {
					log.println("tcp-listener: ", e,
						this.loglevel, 8);
					continue;
				}
				break;
			}
		}

		log.println("tcp-listener: close port",
			this.loglevel, 1);
		// The port is closed before the listener is unregistered.
		close();
		removeTransportListener();
	}

	/*************************************************************************
	* close TCP-port.
	*************************************************************************/
	@Override
	public void  close()
	{
		if (this.socketServer != null  &&  !this.socketServer.isClosed()) {
			try {
				this.socketServer.close();
			} catch (Exception e) {
				;
			}
		}
	}

	/*************************************************************************
	* create new connection.
	*************************************************************************/
	@Override
	public SIPtransportConnection  createConnection(AddrPort apRemote)
		throws Exception
	{
		// This uses the listener's own Envrnmt for every setting.
		return  createConnection(apRemote, this.env);
	}
	@Override
	public SIPtransportConnection  createConnection(AddrPort apRemote,
		Envrnmt env)
		throws Exception
	{
		// The limit check is the same one run() uses, but here the caller gets a ConnectException
		// instead of a silent drop.
		if (this.maxActiveConnection > 0 &&
			this.maxActiveConnection <=  SIPtcpConnection.countsActive()) {
			// reach the MAX
			throw new ConnectException(
				"reach the max number of active connections");
		}
		// The options come from the env passed in, with the listener's values as fallback only for
		// keep-alive, timer and wait-closing. They are set in sequence inside one try, so an
		// option that fails, such as a non-numeric buffer size, is logged and skips all the
		// options after it, while the socket is still used.
		Socket socket = new Socket();
		Exception e1 = null;
		try {
			String strNoDelay = null;
			if ((strNoDelay = env.getStrTrim("net.sip.tcp.nodelay"))!=null) {
				socket.setTcpNoDelay( StrUtil.detectFlag(
					strNoDelay, socket.getTcpNoDelay()) );
			}
			String strReuse = null;
			if ((strReuse = env.getStrTrim("net.sip.tcp.reuse"))!=null) {
				socket.setReuseAddress( StrUtil.detectFlag(
					strReuse, socket.getReuseAddress()) );
			}
			socket.setKeepAlive(env.getFlag(
				"net.sip.tcp.keepalive.use", this.flagKeepAlive));
			String strOobInline = null;
			if ((strOobInline = env.getStrTrim("net.sip.tcp.oobinline.use"))
				!=null)
				socket.setOOBInline( StrUtil.detectFlag(
					strOobInline, socket.getOOBInline()) );

			String strTos = null;
			if ((strTos = env.getStrTrim("net.sip.tos"))!=null)
				socket.setTrafficClass( StrUtil.hex2int(strTos) );

			/** net.sip.tcp.sotimeout.client. */
			String strSoTimeoutClient = null;
			if ((strSoTimeoutClient =
				env.getStrTrim("net.sip.tcp.sotimeout.client")) != null) {
				socket.setSoTimeout(Integer.parseInt(strSoTimeoutClient));
			} else {
				// Without the key, outgoing sockets get the same 1200 ms read timeout as accepted
				// ones, so the connection's read loop wakes up regularly.
				socket.setSoTimeout(TIMEOUT_CLIENT);
			}

			String strSoLinger = null;
			if ((strSoLinger = env.getStrTrim("net.sip.tcp.solinger")) != null)
				socket.setSoLinger(true, Integer.parseInt(strSoLinger));

			String strSendBuf = null;
			if ((strSendBuf = env.getStrTrim("net.sip.tcp.send.bufsize"))
				!= null)
				socket.setSendBufferSize(Integer.parseInt(strSendBuf));

			String strRecvBuf = null;
			if ((strRecvBuf = env.getStrTrim("net.sip.tcp.recv.bufsize"))
				!= null)
				socket.setReceiveBufferSize(Integer.parseInt(strRecvBuf));

			/** net.sip.tcp.performance.preferences. */
			String strPerf = null;
			if ((strPerf = env.getStrTrim("net.sip.tcp.performance.preferences"))
				!= null && strPerf.length() == 3) {
				int prefConnectionTime = strPerf.charAt(0) - '0';
				int prefLatency        = strPerf.charAt(1) - '0';
				int prefBandwidth      = strPerf.charAt(2) - '0';
				socket.setPerformancePreferences(
					prefConnectionTime, prefLatency, prefBandwidth);
			}
		} catch (Exception e2) {
			this.log.println("tcp-listener: ", e2, this.loglevel,
				8);
		}

		SIPtcpConnection connection = null;
		try {
			// Port 0 lets the system choose the source port, while the address keeps outgoing
			// traffic on the listener's interface. The connect timeout defaults to 800 ms. On any
			// failure the socket is closed and the error is passed on.
			socket.bind(  new InetSocketAddress(this.apLocal.getInetAddr(), 0)  );
			int timeoutConnect =
				env.getInt("net.sip.tcp.connect.timeout", TIMEOUT_CONNECT);
			socket.connect(  new InetSocketAddress(apRemote.getInetAddr(),
				apRemote.port), timeoutConnect  );
			connection = new SIPtcpConnection(  this, env,
				this.log, this.loglevel, socket  );
		} catch (Exception e) {
			try { socket.close(); } catch (Exception se) { ; }
			throw e;
		}
		// These follow the per-call env, falling back to the listener's settings, and are applied
		// before start() as in run().
		connection.setUseTimer(env.getFlag("net.sip.tcp.timer.use",
			this.bUseTimer));
		connection.setWaitClosing(env.getLong("net.sip.tcp.wait.closing",
			this.lenWaitClosing));
		connection.start();

		return  connection;
	}

	/*************************************************************************
	* get local AddrPort.
	*************************************************************************/
	@Override
	public AddrPort  getLocalAddrPort()
	{
		return  this.apLocal;
	}

	/*************************************************************************
	* is port bound.
	*************************************************************************/
	@Override
	public boolean  isBound()
	{
		// This reflects the server socket, so it stays true after close(); isClosed() is the check
		// for shutdown.
		return  this.socketServer.isBound();
	}

	/*************************************************************************
	* is port closed.
	*************************************************************************/
	@Override
	public boolean  isClosed()
	{
		return  this.socketServer.isClosed();
	}
}
