/*
 * Runs one SIP-over-TLS connection on an SSL socket. The constructor numbers the connection, sets
 * the logging flags and builds the packet reader. run() applies socket options and verifies the
 * TLS session in server mode, then registers the connection. It then reads SIP packets in a loop
 * and hands each to the listener. When the loop ends it logs, closes, adjusts the counters and
 * unregisters. send() writes raw bytes under a lock on the output stream. The static counters are
 * shared by all instances and guarded by the class monitor.
 */
package com.galvetix.net.sip.sv.transport.tls;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.buffer.ByteBufferReader;
import com.galvetix.net.AddrPort;
import com.galvetix.net.connection.SocketOptionConnection;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.transport.SIPtransportSocketConnection;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsConnectionInterface;
import com.galvetix.secure.KeyStoreUtil;
import com.galvetix.str.StrDate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SIPtlsConnection extends SIPtransportSocketConnection implements TlsConnectionInterface {

	/**
	 * cntConnection only grows and numbers each log prefix; cntActiveConnection counts connections
	 * between putConnection() and the end of run().
	 */
	static long cntConnection = 0;
	static long cntActiveConnection = 0;
	String logPrefix=null;

    /**
     * Log and Debug
     */
	Logging log;
	LogLevel loglevel;
	/**
	 * Flags are read once from the log level: 8 exceptions, 16 status, 32 detail, 64 debug.
	 */
	boolean	bLoggingStatus=false, bLoggingDetail=false, bLoggingDebug=false, bLoggingException=false;

	Envrnmt env;
	/**
	 * Makes close() run once and tells the end-of-run log whether this side closed first.
	 */
	boolean bCalledClose = false;

	/**
	 * Cached by verifySession(); null until it succeeds.
	 */
	String szProtocol = null;
	String szCipherSuite = null;

	@Override
	public String getTransportType() {
		return "TLS";
	}
	@Override
	public String getPluginName() {
		return logPrefix + getClass().getName();
	}
	@Override
	public String getID() {
		return logPrefix;
	}

	public SIPtlsConnection(SIPtlsListener tpListener, Envrnmt env, Logging log, LogLevel loglevel,
							SSLSocket socket, SocketOptionConnection sockopt) throws Exception {
		// The class lock gives each connection a distinct number, e.g. the third one logs as
		// "tls-con.3: ".
		synchronized (SIPtlsConnection.class) {
			cntConnection++;
			logPrefix = new StringBuilder().append("tls-con.").append(cntConnection).append(": ").toString();
		}
		this.tpListener = tpListener;
		this.listener = tpListener.listener;
		this.env = env;
		this.log = log;
		this.loglevel = loglevel;
		bLoggingStatus = loglevel.Require(16);
		bLoggingDetail = loglevel.Require(32);
		bLoggingDebug = loglevel.Require(64);
		bLoggingException = loglevel.Require(8);

		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append('\n');
			sb.append(logPrefix);
			sb.append("tid.").append(tid);
			sb.append(" start at ").append(StrDate.dateSimple());
			log.filewriteln(sb);
		}

		this.sockopt = sockopt;
		// The reader is built after init(socket), so it wraps the input stream that init leaves in
		// inp.
		init(socket);
		if (SIPpacket.bNewReader) {
			reader = new ByteBufferReader(inp, 2000);
		} else {
			reader = new BufferedReader(new InputStreamReader(inp));
		}

		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(logPrefix);
			sb.append("open:").append(toString());
			sb.append("\n\n");
			log.filewrite(sb);
		}

		// Priority comes from the environment, defaulting to Thread.NORM_PRIORITY.
		setPriority(env.getInt("net.sip.tls.connection.thread.priority",Thread.NORM_PRIORITY));
	}

	/**
	 * Reading the session from an SSLSocket drives the handshake if needed; a failed handshake can
	 * give a session whose protocol is "NONE" without throwing, so both outcomes are checked.
	 */
	public void verifySession() throws Exception {
		SSLSession session;
		try {
			session = ((SSLSocket)socket).getSession();
			if (session != null) {
				szProtocol = session.getProtocol();
				szCipherSuite = session.getCipherSuite();
			}
		} catch (Exception ex) {
			if (bLoggingStatus)
				log.filewriteln(logPrefix + "handshake: failed(1): " + ex.toString() + '\n');
			throw new Exception("Handshake is failed(1): " + ex.getMessage(), ex);
		}
		if (session == null || szProtocol == null || szProtocol.equals("NONE") || szCipherSuite == null) {
			if (bLoggingStatus)
				log.filewriteln(logPrefix + "handshake: failed(2): No session information: "
						+ " The client might not accept the certificate\n");
			throw new Exception("Handshake is failed(2): No session information");
		}

		// The certificate dump is only logged; its errors are caught so they cannot fail the
		// verification.
		if (bLoggingDetail) {
			try {
				String kind = null;
				Certificate[] certs = null;
				if (bServerMode) {
					kind = "Local-";
					certs = session.getLocalCertificates();
				} else {
					kind = "Peer-";
					certs = session.getPeerCertificates();
				}
				StringBuilder sb = new StringBuilder();
				sb.append(logPrefix);
				sb.append("handshake: succeeded: Protocol=").append(szProtocol);
				sb.append("   CipherSuite=").append(szCipherSuite);
				log.filewriteln(sb);
				if (certs != null)
					log.filewriteln(KeyStoreUtil.dumpCertificates(certs, logPrefix + kind));
			} catch(Exception ex){
				log.filewriteln(logPrefix + "ex=" + ex.toString());
			}
		}
	}

	public void run() {
		// Only server mode sets options and verifies here; on failure it returns before
		// putConnection(), so the active count is never raised.
		if (bServerMode) {
			sockopt.apply(socket, bLoggingException ? log : null, bLoggingException ? logPrefix : null);
			setUseTimer(sockopt.flagUseTimer);
			setWaitClosing(sockopt.lenWaitClosing);
			try {
				verifySession();
			} catch (Exception ex) {
				// The early return skips the TLS counter decrement at the end of run(), so it is
				// done here.
				TlsCommon.doDecrementCounter();
				close();
				return;
			}
		}
		if (bLoggingStatus) {
			try {
				log.filewriteln(SocketOptionConnection.dump(socket, logPrefix));
			} catch (Exception ex0) {}
		}
		putConnection();
		synchronized (SIPtlsConnection.class) {
			cntActiveConnection++;
		}

		Exception ex = null;
		try {
			String tagListener = ((SIPsvListener)listener).tagListener;
			boolean bParseContent = ((SIPsvListener)listener).bParseContent;
			// Stops when the connection stops running or either socket direction shuts down.
			while (isRunning() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown()) {
				try {
					// Each pass builds one packet from this connection; a SocketTimeoutException
					// just starts the next pass.
					SIPpacket packet = new SIPpacket(this,tagListener,bParseContent);
					if (bLoggingDebug) {
						StringBuilder sb = new StringBuilder();
						sb.append(logPrefix);
						sb.append("debug: receive: from=").append(apRemote.toString());
						sb.append(packet.packetDump());
						log.filewriteln(sb);
					}
					if (apFollowable == null && packet.sign == SIPpacket.SIGN_REQUEST) {
						String str = packet.header.get("Contact", "contact");
						if (str != null && !str.equals("*")) {
							try {
								AddrPort ap = SIPaddrPort.toAddrPort(str); 
								if ((packet.apSentBy!=null&&ap.szAddr.equals(packet.apSentBy.szAddr)) || ap.szAddr.equals(apRemote.szAddr))
									setFollowableAddrPort(ap);
							} catch (Exception ex0) {
							}
						}
					}
					// cntPacket counts both received and sent packets.
					cntPacket++;
					((SIPsvListener)listener).dispatch(packet);
				} catch (SocketTimeoutException ex0) {
				} catch (Exception ex0) {
					if (ex0 instanceof SSLHandshakeException ||
						ex0 instanceof SSLException) {
						ex = ex0;
						break;
					}
					if (ex0 instanceof SocketException 
							|| (ex0 instanceof InvalidSIPException && ex0.getMessage().startsWith("No headers"))) {
						ex = ex0;
						break;
					}
					if (ex0 instanceof InvalidSIPException && ex0.getMessage().startsWith("Too large")) {
						if (bLoggingStatus)
							log.filewriteln(logPrefix + "ex=" + ex0.getMessage());
						break;
					}
					if (ex0 instanceof InvalidSIPException) {
						if (((SIPsvListener)listener).mgrBlockList!=null)
							((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(
									4,apRemote.getInetAddr());
						break;
					}
					if (bLoggingStatus)
						log.filewriteln(logPrefix + "ex=" + ex0.toString());
					if (bLoggingException)
						log.filewriteln(logPrefix, ex0);
				}
			}
		} catch (Exception ex0) {
			if (bLoggingStatus)
				log.filewriteln(logPrefix + "ex=" + ex0.toString());
			if (bLoggingException)
				log.filewriteln(logPrefix, ex0);
		}
		setFinishedLoop();

		if (bLoggingStatus) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(logPrefix);
				sb.append("close socket");
				// If close() has not run yet, the ending is attributed to the other party.
				if (!bCalledClose)
					sb.append(": by other party");
				sb.append(": class-running=").append(isRunning() ? 'T' : 'F');
				sb.append(" socket-close=").append(socket.isClosed() ? 'T' : 'F');
				sb.append("  InDown=").append(socket.isInputShutdown() ? 'T' : 'F');
				sb.append("  OutDown=").append(socket.isOutputShutdown() ? 'T' : 'F');
				sb.append("  SessionActive=").append(sizeSessions());
				sb.append('\n');
				if (ex != null) {
					sb.append(logPrefix);
					if (ex instanceof InvalidSIPException || ex instanceof SocketException)
						sb.append("close: reason=").append(ex.getMessage());
					else
						sb.append("close: exception=").append(ex.toString());
					sb.append('\n');
				}
				sb.append(logPrefix);
				sb.append("close: length=").append(StrDate.timeLength(System.currentTimeMillis() - timeStart));
				sb.append("  packet=").append(cntPacket);
				sb.append(" at ").append(StrDate.dateSimple());
				sb.append('\n');
				sb.append(logPrefix);
				sb.append("close: ").append(toString());
				sb.append("\n\n");
				log.filewrite(sb);
			} catch (Exception ex0) {}
		}

		// Cleanup order is close, active count, TLS counter, then unregister. Failed verification
		// returns before reaching this, so nothing is decremented twice.
		close();
		synchronized (SIPtlsConnection.class) {
			cntActiveConnection--;
		}
		TlsCommon.doDecrementCounter();
		removeConnection();
	}

	/**
	 * Synchronized and guarded by bCalledClose, so run() and clear() can both call it and
	 * super.close() runs once.
	 */
	public synchronized void close() {
		if (bCalledClose)
			return;
		bCalledClose = true;
		super.close();
	}

	public void send(SIPpacket packet) throws Exception {
		send(packet.getData());
	}
	/**
	 * Throws SIPtransportException once closed. Locking outp keeps writes from concurrent senders
	 * from interleaving, and flush pushes each message out at once.
	 */
	public void send(byte[] data) throws Exception {
		if (isClosed()) {
			if (bLoggingDebug) {
				StringBuilder sb = new StringBuilder();
				sb.append(logPrefix);
				sb.append("debug: send: but already closed: to=").append(apRemote.toString());
				log.filewriteln(sb);
			}
			throw new SIPtransportException("Socket closed");
		}
		if (bLoggingDebug) {
			StringBuilder sb = new StringBuilder();
			sb.append(logPrefix);
			sb.append("debug: send: to=").append(apRemote.toString());
			sb.append(" at ").append(StrDate.dateSimple());
			sb.append("\n==============================================\n");
			sb.append(new String(data));
			sb.append("\n==============================================\n");
			log.filewrite(sb);
		}
		if (outp != null) {
			synchronized (outp) {
				outp.write(data);
				outp.flush();
			}
		}
		cntPacket++;
	}

	/**
	 * A static synchronized method locks the same class monitor as the counter blocks, so it sees
	 * a consistent value; getActiveCounter() returns the same value.
	 */
	public static synchronized long countsActive() {
		return cntActiveConnection;
	}

	/**
	 * Null is ignored. The extra registration happens only when the address differs from the
	 * remote one and the environment flag, true by default, allows it.
	 */
	@Override
	public void setFollowableAddrPort(AddrPort apFollowable) {
		if (apFollowable == null)
			return;
		this.apFollowable = apFollowable;
		if (!apRemote.equals(this.apFollowable) && env.getFlag("net.sip.tls.connection.put.followable",true)) {
			putConnectionFollowable();
			if (bLoggingStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append(logPrefix);
				sb.append("Followable: ").append(this.apFollowable.toString());
				sb.append(" --> ").append(this.apRemote.toString());
				sb.append("\n\n");
				log.filewrite(sb);
			}
		}
	}

	@Override
	public String getSSLProtocol() {
		return szProtocol;
	}

	@Override
	public String getCipherSuite() {
		return szCipherSuite;
	}

	/**
	 * Unlike getSSLProtocol(), this asks the socket each time instead of using the cached values.
	 */
	@Override
	public SSLSession getSSLSession() {
		if (socket != null) {
			return ((SSLSocket)socket).getSession();
		}
		return null;
	}

	/**
	 * Closes first if needed, then drops references so a cleared connection holds no environment,
	 * logger or addresses.
	 */
	public void clear() {
		if (!bCalledClose)
			close();
		log = null;
		loglevel = null;
		env = null;
		apRemote = null;
		apLocal = null;
		apFollowable = null;
		super.clear();
	}

	public synchronized static long getActiveCounter() {
		return cntActiveConnection;
	}
}
