/*
 * Runs an accept loop for a given ServerSocket on its own thread and passes each accepted socket
 * to the handler's eventNewConnection. That callback runs on this thread, so the next accept waits
 * until it returns. The loop ends when isRunning turns false or the server socket is closed.
 * toOnDeathbed and toDie set bInterrupted, interrupt the thread and close the socket so a blocked
 * accept fails, and that failure is then not logged. Logging happens only when a Logging instance
 * and at least one flag were given.
 */
package com.galvetix.net.connection;

import com.galvetix.common.Logging;
import com.galvetix.str.StrDate;
import com.galvetix.thread.ThreadCommon;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnectionServerThread extends ThreadCommon {
	ServerSocket socketServer = null;
	protected SocketConnectionServerEventHandler handler = null;
	/**
	 * Set before shutdown closes the socket, so the exception that follows is treated as expected
	 * and not logged.
	 */
	protected boolean bInterrupted = false;
	Logging log = null;
	String prefixLog = null;
	boolean bLoggingStatus = false;
	boolean bLoggingDebug = false;

	public SocketConnectionServerThread(ServerSocket ss, SocketConnectionServerEventHandler handler) throws Exception {
		this(ss, handler, (Logging)null, (String)null, false, false);
	}

	/**
	 * The flags are kept only when log is non-null, so run can use log whenever a flag is set. The
	 * prefix joins prefixLog and the port, e.g. "sip." and 5060 give "sip.server.p5060: ".
	 */
	public SocketConnectionServerThread(ServerSocket ss, SocketConnectionServerEventHandler handler,
			Logging log, String prefixLog, boolean flagStatus, boolean flagDebug) throws Exception {
		this.socketServer = ss;
		this.handler = handler;
		if (log != null) {
			this.log = log;
			this.bLoggingStatus = flagStatus;
			this.bLoggingDebug = flagDebug;
			if (this.bLoggingStatus || this.bLoggingDebug) {
				StringBuilder sb = new StringBuilder();
				if (prefixLog != null) {
					sb.append(prefixLog);
				}
				int lport = ss.getLocalPort();
				sb.append("server");
				sb.append(".");
				sb.append("p"+lport);
				sb.append(":");
				sb.append(" ");
				this.prefixLog = sb.toString();
				if (bLoggingStatus) {
					sb.setLength(0);
					sb.append("\r\n");
					sb.append(this.prefixLog);
					sb.append("created");
					sb.append(": ");
					sb.append("listen");
					sb.append("=");
					sb.append(ss.getInetAddress().getHostAddress());
					sb.append(":");
					sb.append(lport);
					sb.append("  ");
					sb.append("time");
					sb.append("=");
					sb.append(StrDate.dateSimple());
					sb.append("\r\n");
					log.filewrite(sb.toString());
				}
			}
		}
	}

	public void run() {
		try {
			// Each pass rechecks isRunning, so a timeout set on the server socket, whose
			// SocketTimeoutException is ignored below, bounds how long a stop request waits.
			while (isRunning() && !socketServer.isClosed()) {
				//
				//	accept
				//
				try {
					// accept blocks until a client connects, the socket's timeout expires or the
					// socket is closed.
					Socket sock = socketServer.accept();
					if (sock != null) {
						if (bLoggingStatus) {
							StringBuilder sb = new StringBuilder();
							sb.append(prefixLog);
							sb.append("incoming");
							sb.append(": ");
							sb.append("remote");
							sb.append("=");
							sb.append(sock.getInetAddress().getHostAddress());
							sb.append(":");
							sb.append(sock.getPort());
							sb.append("  ");
							sb.append("time");
							sb.append("=");
							sb.append(StrDate.dateSimple());
							sb.append("\r\n");
							log.filewrite(sb.toString());
						}
						handler.eventNewConnection(sock);
					}
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					// Other accept failures are logged unless shutting down, and the loop keeps
					// going while the socket stays open.
					if (!bInterrupted) {
						if (bLoggingStatus) {
							StringBuilder sb = new StringBuilder();
							sb.append(prefixLog);
							sb.append("exception");
							sb.append(": ");
							sb.append(e.toString());
							sb.append("  ");
							sb.append("time");
							sb.append("=");
							sb.append(StrDate.dateSimple());
							sb.append("\r\n");
							log.filewrite(sb.toString());
						}
						if (bLoggingDebug) {
							log.filewriteln(Logging.getExceptionMessage(e));
						}
					}
				}
			}

		} catch (Exception e) {
			if (!bInterrupted) {
				if (bLoggingStatus) {
					StringBuilder sb = new StringBuilder();
					sb.append(prefixLog);
					sb.append("exception");
					sb.append(": ");
					sb.append(e.toString());
					sb.append("  ");
					sb.append("time");
					sb.append("=");
					sb.append(StrDate.dateSimple());
					sb.append("\r\n");
					log.filewrite(sb.toString());
				}
				if (bLoggingDebug) {
					log.filewriteln(Logging.getExceptionMessage(e));
				}
			}
		}

		// Reached on both normal and exceptional exit, so closing the server socket is attempted
		// before the closing line is logged.
		close();
		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(prefixLog);
			sb.append("closed");
			sb.append(": ");
			sb.append("listen");
			sb.append("=");
			sb.append(socketServer.getInetAddress().getHostAddress());
			sb.append(":");
			sb.append(socketServer.getLocalPort());
			sb.append("  ");
			sb.append("time");
			sb.append("=");
			sb.append(StrDate.dateSimple());
			sb.append("\r\n");
			log.filewrite(sb.toString());
		}
	}

	private void close() {
		if (socketServer != null) {
			try {socketServer.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Same steps as toDie: the flag is set first, then the thread is interrupted and the socket
	 * closed, so the accept failure that the close causes stays silent.
	 */
	public void toOnDeathbed() {
		super.toOnDeathbed();
		try {
			bInterrupted = true;
			interrupt();
			if (socketServer != null && !socketServer.isClosed()) {
				socketServer.close();
			}
		} catch (Exception e) {}
	}

	public void toDie() {
		super.toDie();
		try {
			bInterrupted = true;
			interrupt();
			if (socketServer != null && !socketServer.isClosed()) {
				socketServer.close();
			}
		} catch (Exception e) {}
	}

}
