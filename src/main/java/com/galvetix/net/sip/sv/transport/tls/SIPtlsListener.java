/*
 * Accepts incoming SIP-over-TLS connections on a bound server socket and opens outgoing ones,
 * wrapping each socket in a SIPtlsConnection thread. The constructor reads settings from the
 * Envrnmt, then creates, configures and binds the SSLServerSocket, and registers the listener
 * under its bound port. run then loops on accept until isRunning turns false, and finally closes
 * the socket and deregisters. Both directions share the per-listener cap maxActiveConnection,
 * checked against SIPtlsConnection.countsActive, and the TlsCommon counter. That counter is
 * incremented before a connection is built and decremented when building or starting the
 * connection fails. createConnection relies on apLocal, so it works only after the constructor has
 * bound the socket.
 */
package com.galvetix.net.sip.sv.transport.tls;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.connection.SocketOptionConnection;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsListenerInterface;
import com.galvetix.net.transport.tls.TlsSocketUtil;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class SIPtlsListener extends SIPtransportListener implements TlsListenerInterface {
	// Constant
	static public final int MAX_QUEUE = 50;

	static public final int TIMEOUT_SERVER = 0;
	static public final int TIMEOUT_CLIENT = 60 * 20;
	/**
	 * Default connect timeout in milliseconds, as Socket.connect takes it, for outgoing sockets;
	 * net.sip.tls.connect.timeout overrides it.
	 */
	static public final int TIMEOUT_CONNECT = 800;

	// Variable
	Envrnmt env;
	Logging log;
	LogLevel loglevel;
	boolean bLoggingSystem = false;
	boolean bLoggingDebug = false;
	boolean bLoggingException = false;
	boolean bLoggingReject = false;

	SSLServerSocket socketServer = null;
	/**
	 * Socket options read under the net.sip.tls prefix. They are applied to the server socket,
	 * handed to every accepted connection, and used as defaults for outgoing ones.
	 */
	SocketOptionConnection sockopt = null;
	/**
	 * Set only after bind succeeds; outgoing sockets bind to its address.
	 */
	AddrPort apLocal = null;

	/**
	 * Zero means no cap: both limit checks skip it, and the status dump prints unlimited.
	 */
	int maxActiveConnection = 0;

	// Implements method of TransportListener
	@Override
	public String getTransportType() {
		return "TLS";
	}

	// Constructor
	public SIPtlsListener(SIPlistener listener, Envrnmt env, Logging log, int port) throws Exception {
		// Log
		this.listener = listener;
		this.env = env;
		this.log = log;
		loglevel = new LogLevel(env.getInt("net.tls.loglevel.console", 0), env.getInt(
				"net.tls.loglevel.file", 11));
		bLoggingSystem = loglevel.Require(1);
		bLoggingDebug = loglevel.Require(64);
		bLoggingException = loglevel.Require(8);
		bLoggingReject = env.getFlag("net.sip.tls.log.reject", bLoggingReject);
		log.println("tls-listener: start", loglevel, 1);

		// Thread
		setPriority(env.getInt("net.sip.tls.listener.thread.priority", Thread.NORM_PRIORITY));

		// ServerSocket
		socketServer = TlsCommon.createServerSocket(env, (bLoggingSystem ? log : null));

		// Configuration of Socket
		TlsCommon.configureServerSocket(env, "net.sip.tls", socketServer);
		// The net.sip.tls key only serves as the default for net.tls.log.dump.info, so the net.tls
		// key wins when both are set.
		if ((log != null) && env.getFlag("net.tls.log.dump.info", env.getFlag("net.sip.tls.log.dump.info", false))) {
			log.filewriteln(TlsCommon.dumpTLSinfo(socketServer));
		}

		sockopt = new SocketOptionConnection(env, "net.sip.tls");
		// Options are applied before bind, because settings such as SO_REUSEADDR affect a server
		// socket only if set before it binds.
		sockopt.applyServer(socketServer, (bLoggingException ? log : null), (bLoggingException ? "tls-listener: ex="
				: null));

		// Limit of active connections and bind
		if (SvInfo.edition == 2) {
			maxActiveConnection = 2;
		}
		else {
			maxActiveConnection = env.getInt("net.sip.tls.max.connection", maxActiveConnection);
		}
		int backlog = env.getInt("net.sip.tls.size.queue", MAX_QUEUE);
		if (bLoggingDebug) {
			dumpServerSocketStatus();
		}
		InetAddress addrLocal = null;
		// The TLS-specific interface key falls back to net.bind.interface. A name that fails to
		// resolve leaves addrLocal null, so the socket binds to the wildcard address instead.
		String strBindAddr = env.getStrTrim("net.sip.tls.bind.interface", env.getStrTrim("net.bind.interface"));
		if (strBindAddr != null) {
			strBindAddr = strBindAddr.trim();
			if (strBindAddr.length() > 0) {
				try {
					addrLocal = InetAddress.getByName(strBindAddr);
				}
				catch (Exception e) {
				}
			}
		}
		try {
			if (addrLocal == null) {
				socketServer.bind(new InetSocketAddress(port), backlog);
			}
			else {
				socketServer.bind(new InetSocketAddress(addrLocal, port), backlog);
			}
		}
		catch (Exception e) {
			// Closing before the rethrow releases the socket, since the caller gets no listener
			// object to close.
			close();
			throw e;
		}

		// Local Address for the listener
		apLocal = new AddrPort(socketServer.getInetAddress(), socketServer.getLocalPort());
		if (bLoggingSystem) {
			StringBuilder sb = new StringBuilder();
			sb.append("tls-listener: listen-port=");
			sb.append(apLocal.port);
			sb.append('\n');
			log.filewriteln(sb);
		}

		// Registration uses the bound port, not the port argument.
		putTransportListener(apLocal.port);
	}

	// Thread

	@Override
	public void run() {
		SSLSocket socketAccept = null;
		// Each pass accepts at most one socket; every rejection path closes it and continues to
		// the next accept.
		while (isRunning()) {
			socketAccept = null;
			try {
				socketAccept = (SSLSocket)socketServer.accept();

				// Check IP address of the incoming connection
				// to protect from DoS by incoming TCP/TLS connection.
				if (((SIPsvListener)listener).mgrBlockList != null) {
					InetAddress addrRemote = socketAccept.getInetAddress();
					// Loopback peers bypass the block list entirely and are not counted as
					// attempts.
					if (!addrRemote.isLoopbackAddress()) {
						if (((SIPsvListener)listener).mgrBlockList.isBlockedIPaddr(addrRemote, socketAccept.getPort(),
								"TLS")) {
							// Reject this connection
							try {
								socketAccept.close();
							}
							catch (Exception e) {
							}
							continue;
						}
						else {
							// Increase counter of accept
							((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(5, addrRemote);
						}
					}
				}

				// Check the number of the active connection
				if ((maxActiveConnection > 0) && (maxActiveConnection <= SIPtlsConnection.countsActive())) {
					if (bLoggingDebug) {
						log.filewriteln("tls-listener: incoming: reached the limit: max=" + maxActiveConnection
								+ "  remote=" + socketAccept.getInetAddress().getHostAddress());
					}
					// Reject this connection
					try {
						socketAccept.close();
					}
					catch (Exception e) {
					}
					continue;
				}
				try {
					// An exception here counts as a global limit being reached; only the socket
					// has to be closed, since nothing was incremented.
					TlsCommon.doIncrementCounter();
				}
				catch (Exception e) {
					if (bLoggingDebug) {
						log.filewriteln("tls-listener: incoming: reached the limit: remote="
								+ socketAccept.getInetAddress().getHostAddress());
					}
					// Reject this connection
					try {
						socketAccept.close();
					}
					catch (Exception e1) {
					}
					continue;
				}

				// Start new thread for the connection
				SIPtlsConnection conn = null;
				try {
					// Accepted sockets get the shared sockopt, unlike outgoing ones, which receive
					// null plus explicit timer and wait settings.
					conn = new SIPtlsConnection(this, env, log, loglevel, socketAccept, sockopt);
					conn.start();
				}
				catch (Exception e) {
					// Undoes the increment, since no running connection took over the socket.
					TlsCommon.doDecrementCounter();
					// Reject this connection
					try {
						socketAccept.close();
					}
					catch (Exception ex) {
					}
					if (conn != null) {
						try {
							conn.close();
						}
						catch (Exception ex) {
						}
					}
					if (bLoggingDebug) {
						log.filewriteln("tls-listener: incoming: thread: failed: ex=" + e.toString() + "  remote="
								+ socketAccept.getInetAddress().getHostAddress());
					}
				}
			}
			catch (Exception e) {
				// Error handling
				if (socketAccept != null) {
					try {
						socketAccept.close();
					}
					catch (Exception ex) {
					}
				}

				// Accept timeouts from a configured SO_TIMEOUT are routine and only let the loop
				// recheck isRunning. Other errors are logged only while still running, so errors
				// after the listener stopped stay silent.
				if (!(e instanceof SocketTimeoutException)) {
					if (isRunning() && bLoggingException) {
						log.filewriteln("tls-listener: ", e);
					}
				}
			}
		}

		// Close the listener
		if (bLoggingSystem) {
			log.filewriteln("tls-listener: close port");
		}
		// Close and deregistration happen on the listener thread, once the loop ends.
		close();
		removeTransportListener();
	}

	@Override
	public void close() {
		// Guarded so that a second call, from a bind failure or the end of run, does nothing once
		// the socket is closed.
		if ((socketServer != null) && !socketServer.isClosed()) {
			try {
				socketServer.close();
			}
			catch (Exception e) {
				if (bLoggingException) {
					log.filewriteln("tls-listener: ", e);
				}
			}
		}
	}

	// Connect to remote

	@Override
	public SIPtransportConnection createConnection(AddrPort remote) throws Exception {
		return createConnection(remote, env);
	}

	@Override
	public SIPtransportConnection createConnection(AddrPort remote, Envrnmt env) throws Exception {
		// Check the number of the active connection
		if ((maxActiveConnection > 0) && (maxActiveConnection <= SIPtlsConnection.countsActive())) {
			// Reject this connection
			if (bLoggingDebug) {
				log.filewriteln("tls-listener: outgoing: reached the limit: max=" + maxActiveConnection + "  remote="
						+ remote.toString());
			}
			throw new ConnectException("Reached the max number of active connections: max=" + maxActiveConnection
					+ "  remote=" + remote.toString());
		}
		try {
			TlsCommon.doIncrementCounter();
		}
		catch (Exception e) {
			// Reject this connection
			if (bLoggingDebug) {
				log.filewriteln("tls-listener: outgoing: reached the limit: remote=" + remote.toString());
			}
			// Rethrown before the outer try is entered, so a failed increment is never followed by
			// a decrement.
			throw e;
		}

		boolean acceptAnyCert = env.getFlag("net.sip.tls.accept.anycert", false);
		if (bLoggingDebug && acceptAnyCert) {
			log.filewriteln("tls-listener: outgoing: accept any cert: remote=" + remote.toString());
		}
		SSLSocket socket = null;
		try {
			try {
				socket = TlsSocketUtil.createConnectionSocket(acceptAnyCert);

				// List of Protocols
				if (env.getStrTrim("net.sip.tls.protocol.1") != null) {
					try {
						int pcnt = 1;
						String proto = null;
						String protocols[] = null;
						ArrayList list = new ArrayList();
						// Reads net.sip.tls.protocol.1, .2 and so on, stopping at the first
						// missing index. For example, with .1 and .2 set and .3 absent, two
						// protocols are enabled. A failure here is only logged, and the socket
						// keeps its default protocols.
						for (; null != (proto = env.getStrTrim("net.sip.tls.protocol." + pcnt)); pcnt++) {
							list.add(proto);
						}
						pcnt = list.size();
						if (pcnt > 0) {
							protocols = new String[pcnt];
							list.toArray(protocols);
							socket.setEnabledProtocols(protocols);
						}
					}
					catch (Exception e) {
						if (bLoggingException) {
							log.filewriteln("tls-listener: outgoing: connection: ex=" + e.toString());
						}
					}
				}

				SocketOptionConnection.applyForOutgoing(this.sockopt, this.env, "net.sip.tls", socket, (bLoggingException ? log
						: null), (bLoggingException ? "tls-listener: outgoing: connection: ex=" : null));

				// Port 0 lets the system pick the local port, while the source address is pinned
				// to the listener's.
				socket.bind(new InetSocketAddress(apLocal.getInetAddr(), 0));

				int timeout = env.getInt("net.sip.tls.connect.timeout", TIMEOUT_CONNECT);
				socket.connect(new InetSocketAddress(remote.getInetAddr(), remote.port), timeout);
			}
			catch (Exception e) {
				if (bLoggingDebug) {
					log.filewriteln("tls-listener: outgoing: connection: faild: ex=" + e.toString() + "  remote="
							+ remote.toString());
				}
				throw e;
			}
			try {
				// The handshake is forced here, so certificate or protocol failures reach the
				// caller before any connection thread exists.
				socket.startHandshake();
			}
			catch (Exception e) {
				if (bLoggingDebug) {
					log.filewriteln("tls-listener: outgoing: handshake: failed: ex=" + e.toString() + "  remote="
							+ remote.toString());
				}
				throw e;
			}
			SIPtlsConnection conn = null;
			try {
				// With a null sockopt, the timer and close-wait settings come from env, using the
				// listener's sockopt values as defaults.
				conn = new SIPtlsConnection(this, env, log, loglevel, socket, null);
				conn.setUseTimer(env.getFlag("net.sip.tls.timer.use", sockopt.flagUseTimer));
				conn.setWaitClosing(env.getLong("net.sip.tls.wait.closing", sockopt.lenWaitClosing));
			}
			catch (Exception e) {
				if (conn != null) {
					try {
						conn.close();
					}
					catch (Exception e1) {
					}
				}
				if (bLoggingDebug) {
					log.filewriteln("tls-listener: outgoing: thread: failed: ex=" + e.toString() + "  remote="
							+ remote.toString());
				}
				throw e;
			}
			// Runs before start, so an exception here goes to the outer catch, which undoes the
			// counter and closes the socket.
			conn.verifySession();
			conn.start();
			return conn;
		}
		catch (Exception e) {
			// Failures inside this try, including those rethrown by the inner blocks, land here,
			// so the counter is undone once and the socket released.
			TlsCommon.doDecrementCounter();
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception e1) {
				}
			}
			throw e;
		}
	}

	// Access methos

	@Override
	public AddrPort getLocalAddrPort() {
		return apLocal;
	}

	@Override
	public boolean isBound() {
		return socketServer.isBound();
	}

	@Override
	public boolean isClosed() {
		return socketServer.isClosed();
	}

	// TLS infomation

	@Override
	public String dumpTLSinfo() {
		return TlsCommon.dumpTLSinfo(socketServer);
	}

	/**
	 * Logs the server socket's TLS and socket settings and the cap. Called from the constructor
	 * before bind, so Bound reads false there. Any getter exception is logged, not thrown.
	 */
	void dumpServerSocketStatus() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("tls-listener: ServerSocket Status ========================");
			sb.append("\n  EnableSessionCreation = ");
			sb.append(socketServer.getEnableSessionCreation());
			sb.append("\n  UseClientMode = ");
			sb.append(socketServer.getUseClientMode());
			sb.append("\n  NeedClientAuth = ");
			sb.append(socketServer.getNeedClientAuth());
			sb.append("\n  WantClientAuth = ");
			sb.append(socketServer.getWantClientAuth());
			sb.append("\n  SO_RCVBUF = ");
			sb.append(socketServer.getReceiveBufferSize());
			sb.append("\n  SO_REUSEADDR = ");
			sb.append(socketServer.getReuseAddress());
			sb.append("\n  SO_TIMEOUT = ");
			sb.append(socketServer.getSoTimeout());
			sb.append("\n  Bound = ");
			sb.append(socketServer.isBound());
			sb.append("\n  Closed = ");
			sb.append(socketServer.isClosed());
			sb.append("\n  MaxAllowed= ");
			if (maxActiveConnection == 0) {
				sb.append("unlimited");
			}
			else {
				sb.append(maxActiveConnection);
			}
			sb.append("\n============================================\n");
			log.filewriteln(sb);
		}
		catch (Exception e) {
			if (bLoggingException) {
				log.filewriteln("tls-listener: ex=" + e.toString());
			}
		}
	}
}
