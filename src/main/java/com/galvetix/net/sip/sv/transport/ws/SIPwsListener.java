/*
 * Serves SIP over WebSocket. The constructor reads settings from the environment and binds a
 * ServerSocket, closing it if any setup step fails. It also caches socket options for accepted
 * connections and registers the listener under its local port. run accepts sockets, rejects those
 * the block list refuses or that exceed the active-connection cap, applies the cached options and
 * starts one SIPwsConnection thread per socket. createConnection opens outbound sockets bound to
 * the listener's local address with options read from the given environment, enforcing the same
 * cap. When run ends it closes the server socket and unregisters.
 */
package com.galvetix.net.sip.sv.transport.ws;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.transport.websocket.WebSocketFrameHandler;
import com.galvetix.net.transport.websocket.WebSocketUtil;
import com.galvetix.str.StrUtil;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SIPwsListener extends SIPtransportListener {
	
	/**
	 * Default bind backlog; net.sip.ws.size.queue overrides it.
	 */
	public static final int MAX_QUEUE = 50;
		// max length of incoming connection queue.
		// Any additional connections are refused
	
	public static final int TIMEOUT_SERVER = 0;
		// msec. don't use any timeout values
	
	public static final int TIMEOUT_CLIENT = 1200; // msec
	/**
	 * Default connect timeout for outbound sockets; net.sip.ws.connect.timeout overrides it.
	 */
	public static final int TIMEOUT_CONNECT = 800; // msec
	
	Envrnmt env;
	Logging log;
	LogLevel loglevel;
	
	ServerSocket socketServer = null;
	AddrPort apLocal = null;
	
	/**
	 * Compared with SIPwsConnection.countsActive(); with 2, a new socket is refused while two
	 * connections are active.
	 */
	int maxActiveConnection = 0; // unlimited if 0 or smaller.
	
	boolean bUseTimer = true;
	
	/**
	 * Passed to every connection through setWaitClosing.
	 */
	long lenWaitClosing = SIPtransportConnection.LEN_WAIT_CLOSING; // msec
	
	// about socket options
	boolean flagKeepAlive = true;
	/**
	 * For the mode fields, -1 leaves the socket default and 0 or 1 sets false or true; for the
	 * other fields, a negative value leaves the socket unchanged.
	 */
	int modeNoDelay = -1;
	int modeOOBInline = -1;
	int tosConnection = -1;
	int lenSoTimeout = -1;
	int lenSoLinger = -1;
	int sizeSendBuffer = -1;
	
	public String getTransportType() {
		return "WS";
	}
	
	public SIPwsListener(SIPlistener listener, Envrnmt env, Logging log)
			throws Exception {
		
		this.listener = listener;
		
		this.env = env;
		this.log = log;
		
		// Console level defaults to 0 and file level to 11.
		loglevel = new LogLevel(
				env.getInt("net.ws.loglevel.console", 0),
				env.getInt("net.ws.loglevel.file", 11));
		
		log.println("ws-listener: start", loglevel, 1);
		
		setPriority(env.getInt("net.sip.ws.listener.thread.priority",
					Thread.NORM_PRIORITY));
		
		socketServer = new ServerSocket();
		
		try {
		/*
		 * Following ServerSocket options should be set before
		 * calling bind method.
		 */
		
		String strPerformancePrefs =
			env.getStrTrim("net.sip.ws.performance.preferences");
		// Accepts exactly three digits, each char minus '0'; "012" gives connection time 0,
		// latency 1, bandwidth 2. Any other length is ignored. This must happen before bind.
		if (strPerformancePrefs != null &&
				strPerformancePrefs.length() == 3) {
			int[] args = new int[3];
			args[0] = strPerformancePrefs.charAt(0) - '0';
			args[1] = strPerformancePrefs.charAt(1) - '0';
			args[2] = strPerformancePrefs.charAt(2) - '0';
			
			socketServer.setPerformancePreferences(args[0], args[1], args[2]);
		}
		
		String rcvbufsize = env.getStrTrim("net.sip.ws.recv.bufsize");
		if (rcvbufsize != null) {
			socketServer.setReceiveBufferSize(Integer.parseInt(rcvbufsize));
		}
		
		String prmReuse = env.getStrTrim("net.sip.ws.reuse");
		if (prmReuse != null) {
			socketServer.setReuseAddress(
					StrUtil.detectFlag(prmReuse, socketServer.getReuseAddress()));
		}
		
		// The default 0 makes accept block with no timeout.
		String soTimeout = env.getStrTrim("net.sip.ws.sotimeout.server");
		if (soTimeout != null) {
			socketServer.setSoTimeout(Integer.parseInt(soTimeout));
		} else {
			socketServer.setSoTimeout(TIMEOUT_SERVER);
		}
		
		// With SvInfo.edition 2 the cap is fixed at 2 and the environment setting is not read.
		if (SvInfo.edition == 2) {
			maxActiveConnection = 2;
		} else {
			maxActiveConnection = env.getInt("net.sip.ws.max.connection",
						maxActiveConnection);
		}
		
		int sizeQueue = env.getInt("net.sip.ws.size.queue", MAX_QUEUE);
		InetAddress inetAddr = null;
		// The WebSocket-specific key falls back to the general bind key; a blank or unresolvable
		// value binds to the wildcard address.
		String strAddr = env.getStrTrim("net.sip.ws.bind.interface",
					env.getStrTrim("net.bind.interface"));
		
		if (strAddr != null) {
			String str = strAddr.trim();
			if (str.length() > 0) {
				try {
					inetAddr = InetAddress.getByName(str);
				} catch (Exception e) {}
			}
		}
		
		int local_port = env.getInt("net.sip.ws.port", WebSocketUtil.WS_PORT_LISTEN);
		
		if (inetAddr == null) {
			socketServer.bind(new InetSocketAddress(local_port), sizeQueue);
		} else {
			socketServer.bind(
				new InetSocketAddress(inetAddr, local_port), sizeQueue);
		}
		} catch (Exception e) {
			// Closes the server socket before rethrowing, so a failed setup leaves no open socket.
			close();
			throw e;
		}
		
		// Taken from the bound socket, so it holds the address actually bound; createConnection
		// binds outbound sockets to this address.
		apLocal = new AddrPort(
				socketServer.getInetAddress(), socketServer.getLocalPort());
		
		bUseTimer = env.getFlag("net.sip.ws.timer.use", bUseTimer);
		lenWaitClosing = env.getLong("net.sip.ws.wait.closing", lenWaitClosing);
		
		modeNoDelay = -1;
		String str_nodelay = env.getStrTrim("net.sip.ws.nodelay");
		if (str_nodelay != null) {
			modeNoDelay =
				(StrUtil.detectFlag(str_nodelay, false))? 1 : 0;
		}
		
		flagKeepAlive = env.getFlag(
				"net.sip.ws.keepalive.use", flagKeepAlive);
		
		modeOOBInline = -1;
		String str_oobinline = env.getStrTrim("net.sip.ws.oobinline.use");
		if (str_oobinline != null) {
			modeOOBInline =
				(StrUtil.detectFlag(str_oobinline, false))? 1 : 0;
		}
		
		String tos = env.getStrTrim("net.sip.tos");
		if (tos != null) {
			// Read as hex, so "b8" gives 184.
			tosConnection = StrUtil.hex2int(tos);
		} else {
			tosConnection = -1;
		}
		
		lenSoTimeout =
			env.getInt("net.sip.ws.sotimeout.client", TIMEOUT_CLIENT);
		
		lenSoLinger = env.getInt("net.sip.ws.solinger", -1);
		
		sizeSendBuffer = env.getInt("net.sip.ws.send.bufsize", -1);
		
		if (loglevel.Require(1)) {
			StringBuilder sb = new StringBuilder();
			sb.append("ws-listener: listen-port=");
			sb.append(apLocal.port);
			sb.append('\n');
			
			log.println(sb.toString(), loglevel, 1);
		}
		
		// Registers by port only after binding and option setup have succeeded.
		putTransportListener(apLocal.port);
	}
	
	public void run() {
		
		while (true) {
			if (!isRunning()) break;
			
			Socket socket = null;
			SIPwsConnection connection = null;
			
			try {
				socket = socketServer.accept();
				
				if (((SIPsvListener)listener).mgrBlockList != null) {
					InetAddress sender = socket.getInetAddress();
					// Loopback peers skip the block list; other peers are dropped if blocked for
					// "TCP", otherwise an attempt with code 5 is recorded.
					if (!sender.isLoopbackAddress()) {
						if (((SIPsvListener)listener).mgrBlockList
								.isBlockedIPaddr(
								sender, socket.getPort(), "TCP")) {
							
							socket.close();
							continue;
						}
						
						((SIPsvListener)listener).mgrBlockList
							.addAttemptIPaddr(5, sender);
					}
				}
				
				// The cap is checked after the block list, and the socket is closed without a
				// reply.
				if (maxActiveConnection > 0) {
					if (maxActiveConnection
						<= SIPwsConnection.countsActive()) {
					
						socket.close();
						continue;
					}
				}
				
				if (modeNoDelay >= 0) {
					socket.setTcpNoDelay(modeNoDelay >= 1);
				}
				socket.setKeepAlive(flagKeepAlive);
				if (modeOOBInline >= 0) {
					socket.setOOBInline(modeOOBInline >= 1);
				}
				if (tosConnection >= 0) {
					socket.setTrafficClass(tosConnection);
				}
				if (lenSoTimeout >= 0) {
					socket.setSoTimeout(lenSoTimeout);
				}
				if (lenSoLinger >= 0) {
					socket.setSoLinger(true, lenSoLinger);
				}
				if (sizeSendBuffer >= 0) {
					socket.setSendBufferSize(sizeSendBuffer);
				}
				
				// A failure creating or starting the connection is logged and the socket closed;
				// accepting continues.
				try {
					connection =
						new SIPwsConnection(this, env, log, loglevel, socket);
					connection.setUseTimer(bUseTimer);
					connection.setWaitClosing(lenWaitClosing);
					
					// Ping is on by default, using net.sip.ws.ping.interval or INTERVAL_PING.
					if (env.getFlag("net.sip.ws.ping.use", true)) {
						connection.startPingTimer(
							env.getLong("net.sip.ws.ping.interval", WebSocketFrameHandler.INTERVAL_PING));
					}
					
					connection.start();
				} catch (Exception e) {
					log.println("ws-listener: ", e, loglevel, 8);
					try {
						socket.close();
					} catch (Exception error) {}
				}
				
			} catch (SocketTimeoutException e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception error) {}
				socket = null;
				
			} catch (Exception e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception error) {}
				socket = null;
				
				// After a stop request close makes accept throw; since isRunning is then false,
				// that error is not logged.
				if (isRunning()) {
					log.println("ws-listener: ", e, loglevel, 8);
				}
			}
		}
		
		log.println("ws-listener: close port", loglevel, 1);
		
		// The server socket is closed before the listener is unregistered.
		close();
		removeTransportListener();
	}
	
	public void close() {
		if (socketServer != null) {
			if (!socketServer.isClosed()) {
				try {
					socketServer.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public SIPtransportConnection createConnection(AddrPort apRemote)
			throws Exception {
		
		// Uses the listener's own environment.
		return createConnection(apRemote, env);
	}
	
	public SIPtransportConnection createConnection(
			final AddrPort apRemote, final Envrnmt env) throws Exception {
		
		// Throws ConnectException instead of opening a socket once the cap is reached.
		if (maxActiveConnection > 0) {
			if (maxActiveConnection <= SIPwsConnection.countsActive()) {
				throw new ConnectException(
						"reach the max number of active connections");
			}
		}
		
		Socket socket = new Socket();
		SIPwsConnection connection = null;
		
		// Unlike accepted sockets, options are read fresh from env on each call, with unset flags
		// keeping the socket's current value; a failing option is only logged and the connection
		// still proceeds.
		try {
			String str;
			
			if ((str =
				env.getStrTrim("net.sip.ws.nodelay")) != null) {
			
				socket.setTcpNoDelay(StrUtil.detectFlag(str,
						socket.getTcpNoDelay()));
			}
			if ((str =
				env.getStrTrim("net.sip.ws.reuse")) != null) {
			
				socket.setReuseAddress(StrUtil.detectFlag(str,
						socket.getReuseAddress()));
			}
			socket.setKeepAlive(env.getFlag("net.sip.ws.keepalive.use",
					flagKeepAlive));
			
			if ((str =
				env.getStrTrim("net.sip.ws.oobinline.use")) != null) {
			
				socket.setOOBInline(StrUtil.detectFlag(str,
						socket.getOOBInline()));
			}
			if ((str = env.getStrTrim("net.sip.tos")) != null) {
				socket.setTrafficClass(StrUtil.hex2int(str));
			}
			if ((str =
				env.getStrTrim("net.sip.ws.sotimeout.client")) != null) {
			
				socket.setSoTimeout(Integer.parseInt(str));
			} else {
				socket.setSoTimeout(TIMEOUT_CLIENT);
			}
			if ((str =
				env.getStrTrim("net.sip.ws.solinger")) != null) {
			
				socket.setSoLinger(true, Integer.parseInt(str));
			}
			if ((str =
				env.getStrTrim("net.sip.ws.send.bufsize")) != null) {
			
				socket.setSendBufferSize(Integer.parseInt(str));
			}
			if ((str =
				env.getStrTrim("net.sip.ws.recv.bufsize")) != null) {
			
				socket.setReceiveBufferSize(Integer.parseInt(str));
			}
			
			if ((str =
				env.getStrTrim("net.sip.ws.performance.preferences")) != null
				&& str.length() == 3) {
				
				socket.setPerformancePreferences(str.charAt(0) - '0',
						str.charAt(1) - '0', str.charAt(2) - '0');
			}
		} catch (Exception e) {
			log.println("ws-listener: ", e, loglevel, 8);
		}
		
		try {
		// Binds to the listener's local address with port 0, so the system picks the local port.
		socket.bind(new InetSocketAddress(apLocal.getInetAddr(), 0));
		
		int timeout = env.getInt(
				"net.sip.ws.connect.timeout", TIMEOUT_CONNECT);
		socket.connect(
			new InetSocketAddress(apRemote.getInetAddr(), apRemote.port),
				timeout);
		connection = new SIPwsConnection(this, env, log, loglevel, socket);
		connection.setUseTimer(env.getFlag("net.sip.ws.timer.use", bUseTimer));
		connection.setWaitClosing(
				env.getLong("net.sip.ws.wait.closing", lenWaitClosing));
		
		if (env.getFlag("net.sip.ws.ping.use", true)) {
			connection.startPingTimer(
				env.getLong("net.sip.ws.ping.interval", WebSocketFrameHandler.INTERVAL_PING));
		}
		
		connection.start();
		} catch (Exception e) {
			// Any failure up to start closes the socket and rethrows, so the caller never gets a
			// half-built connection.
			try {
				socket.close();
			} catch (Exception error) {}
			throw e;
		}
		
		return connection;
	}
	
	public AddrPort getLocalAddrPort() {
		return apLocal;
	}
	
	public boolean isBound() {
		// Reflects the server socket, as does isClosed.
		return socketServer.isBound();
	}
	
	public boolean isClosed() {
		return socketServer.isClosed();
	}
}
