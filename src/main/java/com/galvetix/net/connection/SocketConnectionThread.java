/*
 * Drives one TCP connection on its own thread. run connects a client socket if needed, opens the
 * streams, then repeatedly reads into a fixed-size BufferIndex and passes it to the handler's
 * eventReceived, which runs on this thread. Other threads write through send, which synchronizes
 * on the output stream. The connection ends on end of stream, an exception, or a stop through
 * toOnDeathbed or toDie, and only exceptions raised while bInterrupted is unset reach
 * eventException. After the streams are opened, notify is called on this object under its lock for
 * any caller waiting for the connection.
 */
package com.galvetix.net.connection;

import com.galvetix.common.Logging;
import com.galvetix.common.buffer.BufferIndex;
import com.galvetix.net.AddrPort;
import com.galvetix.str.StrDate;
import com.galvetix.thread.ThreadCommon;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnectionThread extends ThreadCommon {
	/**
	 * True for outgoing connections, which run connects to apRemote if the socket is not yet
	 * connected.
	 */
	boolean flagClient = true;
	Socket socket = null;
	InputStream inp = null;
	OutputStream outp = null;
	protected AddrPort apRemote = null;
	
	public static final int DEFAULT_SIZE_BUFFER = 5000;
	protected int sizeBuffer = DEFAULT_SIZE_BUFFER;

	protected SocketConnectionEventHandler handler = null;
	
	/**
	 * Total bytes read over the connection's lifetime.
	 */
	protected long sizeReceievd = 0; 
	
	protected boolean bInterrupted = false;

	/**
	 * Zero until run has connected and is about to open the streams.
	 */
	protected long timeConnected = 0;
	
	Logging log = null;
	String prefixLog = null;
	boolean bLoggingStatus = false;
	boolean bLoggingDebug = false;

	public SocketConnectionThread(boolean flagClient, Socket socket, AddrPort apRemote, SocketConnectionEventHandler handler) throws Exception {
		this(flagClient, socket, apRemote, DEFAULT_SIZE_BUFFER, handler, (Logging)null, (String)null, false, false);
	}

	/**
	 * Logging flags are kept only with a non-null log. The prefix adds the thread's tid, e.g.
	 * "sip." and tid 7 give "sip.connection.t7: ".
	 */
	public SocketConnectionThread(boolean flagClient, Socket socket, AddrPort apRemote, int sizeBuffer, SocketConnectionEventHandler handler,
			Logging log, String prefixLog, boolean flagStatus, boolean flagDebug) throws Exception {
		this.flagClient = flagClient;
		this.socket = socket;
		this.apRemote = apRemote;
		this.sizeBuffer = sizeBuffer;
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
				sb.append("connection");
				sb.append(".");
				sb.append("t"+tid);
				sb.append(":");
				sb.append(" ");
				this.prefixLog = sb.toString();

				if (bLoggingStatus) {
					sb.setLength(0);
					sb.append("\r\n");
					sb.append(this.prefixLog);
					sb.append("created");
					sb.append(": ");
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
			// If the thread is not running or the socket is already closed, run skips straight to
			// close.
			if (isRunning() && !socket.isClosed()) {
			// The streams are set inside the lock on this before notify, so a waiter woken by it
			// sees inp and outp set.
			synchronized (this) {
				if (flagClient) {
					if (!socket.isConnected()) {
						socket.connect(new InetSocketAddress(apRemote.getInetAddr(), apRemote.port));
					}
				}
				timeConnected = System.currentTimeMillis();
				inp = socket.getInputStream();
				outp = socket.getOutputStream();
				try {
					notify();
				} catch (Exception e) {}
			}
			if (bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(prefixLog);
				sb.append("opened");
				sb.append(": ");
				sb.append("type");
				sb.append("=");
				if (flagClient)
					sb.append("client");
				else
					sb.append("server");
				sb.append("  ");
				sb.append("remote");
				sb.append("=");
				sb.append(apRemote.toString());
				sb.append("  ");
				sb.append("local");
				sb.append("=");
				sb.append(socket.getLocalAddress().getHostAddress());
				sb.append(":");
				sb.append(socket.getLocalPort());
				sb.append("  ");
				sb.append("time");
				sb.append("=");
				sb.append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewrite(sb.toString());
			}

			// A new buffer of sizeBuffer bytes is allocated for each run.
			BufferIndex bi = new BufferIndex(new byte[sizeBuffer]);
			int sz = -1;
			while (isRunning() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown()) {
				try {
					// Reads into the free tail of the buffer. When the buffer is still full after the
					// handler ran, the data can never be consumed and the connection ends with an exception.
					if (bi.idxWrite < sizeBuffer) {sz = inp.read(bi.buf,bi.idxWrite,sizeBuffer-bi.idxWrite);}
					else {throw new Exception("message exceeds buffer size " + sizeBuffer);}
					// End of stream leaves the loop without calling eventException.
					if (sz < 0) {break;}
					else if (sz > 0) {
						sizeReceievd += sz;
						bi.idxWrite += sz;
					}
					// The handler is called whenever unread bytes remain, even after a zero-byte
					// read. It signals consumption by moving idxRead, which this loop changes only
					// when compacting.
					if (bi.idxWrite > bi.idxRead) {
						handler.eventReceived(bi);

						// buffer full: drop consumed bytes and move the rest to the front
						if (bi.idxWrite == sizeBuffer && bi.idxRead > 0) {
							// With sizeBuffer 5000 and idxRead 4200, the 800 unread bytes move to
							// the front, leaving idxRead 0 and idxWrite 800. If idxRead is 0, the
							// buffer stays full and the next pass throws.
							if (bi.idxRead == sizeBuffer) {
								bi.idxRead = 0;
								bi.idxWrite = 0;
							} else {
								bi.idxWrite = sizeBuffer-bi.idxRead;
								System.arraycopy(bi.buf,bi.idxRead,bi.buf,0,bi.idxWrite);
								bi.idxRead = 0;
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// A read timeout happens only if one is set on the socket; the loop then
					// rechecks the stop conditions and keeps the buffered bytes.
					continue;
				}
			}
			}
		} catch (Exception e) {
			// Exceptions caused by a stop request are neither logged nor passed to the handler.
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
				handler.eventException(e);
			}
		}
		close();
		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(prefixLog);
			sb.append("closed");
			sb.append(": ");
			sb.append("remote");
			sb.append("=");
			sb.append(apRemote.toString());
			sb.append("  ");
			sb.append("received");
			sb.append("=");
			sb.append(this.sizeReceievd);
			sb.append("  ");
			sb.append("time");
			sb.append("=");
			sb.append(StrDate.dateSimple());
			sb.append("\r\n");
			log.filewrite(sb.toString());
		}
	}
	
	private void close() {
		// The streams are set to null after closing, which makes isConnected false and send a
		// no-op.
		if (outp != null) {
			try {outp.close(); outp=null;
			} catch (Exception e) {}
		}
		if (inp != null) {
			try {inp.close(); inp=null;
			} catch (Exception e) {}
		}
		if (socket != null) {
			try {socket.close();
			} catch (Exception e) {}
		}
	}

	public void toOnDeathbed() {
		super.toOnDeathbed();
		try {
			bInterrupted = true;
			interrupt();
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (Exception e) {}
	}
	
	public void toDie() {
		super.toDie();
		try {
			bInterrupted = true;
			interrupt();
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * outp is copied to a local first because close may set it to null from the run thread, and
	 * when it is null the data is dropped without error. Locking the stream keeps concurrent sends
	 * from interleaving.
	 */
	public void send(byte[] data) throws Exception {
		OutputStream o = outp;
		if (o != null)
			synchronized (o) {
				o.write(data);
				o.flush();
			}
	}
	
	public boolean isActive() {
		return (isRunning() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown());
	}
	
	/**
	 * True only between stream setup in run and close, provided the socket reports itself
	 * connected.
	 */
	public boolean isConnected() {
		return (socket.isConnected() && inp != null && outp != null);
	}
	
	public long getSizeReceived() {
		return sizeReceievd;
	}

	public AddrPort getRemoteAddrPort() {
		return apRemote;
	}

	public long getTimeConnected() {
		return this.timeConnected;
	}
}
