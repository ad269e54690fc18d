/*
 * Connects a TAP handler to its remote end over a plain TCP socket. init parses "host:port" and
 * reads the socket, timeout and buffer settings. connectImple opens the socket and wraps its
 * streams into the inp, outp and reader fields, and disconnectImple tears them down. Connect,
 * disconnect and the status line share the instance lock, so a status report does not interleave
 * with a connect or disconnect.
 */
package com.galvetix.pager.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.ObjectStat;
import com.galvetix.common.buffer.ByteBufferReader;
import com.galvetix.common.buffer.TimeoutInputStream;
import com.galvetix.net.AddrPort;
import com.galvetix.net.connection.SocketOptionConnection;
import com.galvetix.pager.PagerException;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TAP over TCP
 */
public class TapHandlerTCP extends TapHandlerBase
{
	/**
	 * Connect timeout in milliseconds (1 s) and close timeout for the input stream (5 s); init can
	 * override both from settings.
	 */
	private static final int TIMEOUT_CONNECT = 1 * 1000;
	private static final long TIMEOUT_CLOSE = 5 * 1000;

	Socket socket = null;

	SocketOptionConnection sockopt = null;

	int timeoutConnect = TIMEOUT_CONNECT;
	long timeoutClose = TIMEOUT_CLOSE;

	int bufsizeStrem = 1000;
	int bufsizeReader = 1000;

	AddrPort apLocal = null;
	InetSocketAddress isaRemote = null;

	/**
	 * Must run before connectImple, which needs isaRemote and sockopt. The log prefix is only
	 * built when a log is present.
	 */
	void init (final String dest, final String option, final Envrnmt env) throws Exception
	{
		if (log != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("TAP-TCP-Handler.");
			sb.append(getId());
			sb.append(": ");
			prefixlog = sb.toString();
			sb.append("start: dest=");
			sb.append(dest);
			log.filewriteln(sb);
		}
		
		if (dest == null) {
			throw new PagerException("Destination is not defiend");
		}

		// Splits at the first colon: "host:5000" gives host "host" and port 5000. A port that is
		// not a number makes Integer.parseInt throw.
		int port = dest.indexOf(':');
		if (port < 0) {
			throw new PagerException("Destination port number is not defiend");
		}

		isaRemote = new InetSocketAddress(dest.substring(0, port), Integer.parseInt(dest.substring(port + 1)));

		sockopt = new SocketOptionConnection(env, "pager.tap.tcp");
		// Unless the client SO timeout key is configured, its value is forced to 0 rather than the
		// value SocketOptionConnection loaded.
		if (env.pr.contains("pager.tap.tcp.sotimeout.client") == false) {
			sockopt.SO_TIMEOUT_CLIENT = 0;
		}

		timeoutConnect = env.getInt("pager.tap.tcp.connect.timeout", timeoutConnect);
		timeoutClose = env.getLong("pager.tap.inputstream.timeout.close", timeoutClose);
		bufsizeStrem = env.getInt("pager.tap.inputstream.bufsize", bufsizeStrem);
		bufsizeReader = env.getInt("pager.tap.reader.bufsize", bufsizeReader);
	}

	/**
	 * Any previous connection is torn down first, ignoring errors, so a reconnect always starts
	 * from a fresh Socket.
	 */
	synchronized void connectImple () throws Exception
	{
		try {
			disconnectImple();
		}
		catch (Exception ign) {
		}

		socket = new Socket();

		// Options are applied while the socket is still unconnected, before connect.
		sockopt.applyForOutgoing(socket, log, prefixlog);

		socket.connect(isaRemote, timeoutConnect);

		outp = socket.getOutputStream();
		
		// The handler itself is passed as the monitor only when flagMonitorRecvBuffer is set.
		inp = new TimeoutInputStream(socket.getInputStream(), bufsizeStrem, -1, timeoutClose, (flagMonitorRecvBuffer ? this : null));
		
		reader = new ByteBufferReader(inp, bufsizeReader);

		// Cleared only after all streams exist, so the connection still reads as closed if connect
		// or stream setup throws.
		bClosedStream = false;

		apLocal = new AddrPort(socket.getLocalAddress(), socket.getLocalPort());

		if (flagLogDebug) {
			try {
				log.filewriteln(SocketOptionConnection.dump(socket, prefixlog));
			}
			catch (Exception ign) {
			}
		}
	}

	String getConnectInfo ()
	{
		return apLocal + " -->" + isaRemote.getAddress().getHostAddress() + ':' + isaRemote.getPort();
	}

	public boolean isClosed ()
	{	
		// bClosedStream is tested first. disconnectImple sets it before nulling socket, so the
		// socket calls are not reached on a torn-down connection.
		if (bClosedStream || phase == TAP_PHASE_CLOSED || socket.isClosed() 
				|| socket.isInputShutdown() || socket.isOutputShutdown()) {
			return true;
		}

		return false;
	}

	synchronized void disconnectImple () throws Exception
	{
		// Marked closed before anything is released, so isClosed callers on other threads already
		// see the connection as gone.
		bClosedStream = true;

		// Each resource is closed in its own try so that a failure on one does not stop the
		// others. A field is only nulled when its close succeeded.
		if (outp != null) {
			try {
				outp.close();
				outp = null;
			}
			catch (Exception ign) {
			}
		}

		if (inp != null) {
			try {
				inp.close();
				inp = null;
			}
			catch (Exception ign) {
			}
		}
		
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			}
			catch (Exception ign) {
			}
		}
	}

	public void statLine (StringBuilder sb, boolean flagVerbose)
	{
		// The queue size is read before the instance lock is taken. The line lists the remote
		// address, class, phase, sent, failed and queued counts. Verbose mode adds the stream's
		// available bytes and its total received.
		final long qsize = queueTask.size();

		synchronized(this) {
			sb.append("TAP/TCP, ");
			sb.append(isaRemote.getAddress().getHostAddress());
			sb.append(':');
			sb.append(isaRemote.getPort());
			sb.append(", ");
			sb.append(ObjectStat.getClassName(this));
			sb.append(", ");
			sb.append(getTapPhasePhrase());
			sb.append(", ");
			sb.append(cntSent);
			sb.append(", ");
			sb.append(cntFailed);
			sb.append(", ");
			sb.append(qsize);
			if (flagVerbose) {
				sb.append(", [");
				sb.append("available=");
				try {
					sb.append(inp.available());
				}
				catch (Exception ign) {
				}
				sb.append("  totalrecv=");
				if (inp != null) {
					sb.append(inp.getSizeTotalReceive());
				}
				sb.append(']');
			}
		}
	}
}
