/*
 * Socket-backed connection. init takes a connected socket and caches its addresses and streams.
 * close tears down the streams and the socket before the base class releases its sessions. The
 * connection counts as closed once the socket is closed or half-shut, or once setFinishedLoop
 * marks its reading loop as finished. The followable address defaults to the remote one.
 */
package com.galvetix.net.sip.transport;

import com.galvetix.net.AddrPort;
import com.galvetix.net.connection.SocketOptionConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SIPtransportSocketConnection extends SIPtransportConnection {
	
	/**
	 * Any one of the four conditions is enough, so a finished read loop marks the connection
	 * closed even while the socket is still open.
	 */
	public boolean isClosed() {
		return boolFinishedLoop.get() || socket.isClosed()
				|| socket.isInputShutdown() || socket.isOutputShutdown();
	}

	protected Socket socket = null;
	protected SocketOptionConnection sockopt = null;
	protected AddrPort apRemote = null;
	protected AddrPort apLocal = null;
	protected AddrPort apFollowable = null;
	protected InputStream inp = null;
	protected OutputStream outp = null;
	protected Object reader = null;

	/**
	 * tpListener must be set before this call. The connection is in server mode when its local
	 * port equals the listener's port, as for sockets the listener accepted; an outgoing socket
	 * normally gets a different local port.
	 */
	public void init(Socket _socket) throws Exception {
		socket = _socket;
		apRemote = new AddrPort(socket.getInetAddress(), socket.getPort());
		apLocal = new AddrPort(socket.getLocalAddress(), socket.getLocalPort());
		// check server mode
		this.bServerMode = apLocal.port == tpListener.getLocalAddrPort().port;
		inp = socket.getInputStream();
		outp = socket.getOutputStream();
	}

	/**
	 * Closes output first, then input, then the socket, and super.close then releases the
	 * sessions. Exceptions from each step are ignored, so the later steps still run.
	 */
	public synchronized void close() {
		if (outp != null) {
			synchronized (outp) {
				try { outp.close(); } catch (Exception _e) {}
			}
			outp = null;
		}
		if (inp != null) {
			try {
				inp.close();
				inp = null;
				reader = null;
			} catch (Exception _e) {}
		}
		if (socket != null) {
			try { socket.close(); } catch (Exception _e) {}
		}
		super.close();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (apLocal != null) {
			if (bServerMode) {
				sb.append("Incoming-Connection: ");
			}
			else {
				sb.append("Outgoing-Connection: ");
			}
			sb.append("server=");
			sb.append(apLocal.toString());
		}
		if (apRemote != null) {
			sb.append(" remote=");
			sb.append(apRemote.toString());
		}
		return sb.toString();
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public Object getReader() {
		return reader;
	}
	
	public InputStream getInputStream() {
		return inp;
	}

	public AddrPort getLocalAddrPort() {
		return apLocal;
	}
	
	public AddrPort getRemoteAddrPort() {
		return apRemote;
	}
	
	public AddrPort getFollowableAddrPort() {
		if (apFollowable != null) {
			return apFollowable;
		}
		return apRemote;
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	public boolean isBound() {
		return socket.isBound();
	}

	private AtomicBoolean boolFinishedLoop = 
	new AtomicBoolean(false);

	public void setFinishedLoop() {
		boolFinishedLoop.set(true);
	}
	
	public boolean isFinishedLoop() {
		return boolFinishedLoop.get();
	}


}
