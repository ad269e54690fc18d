/*
 * Runs one WebSocket SIP connection as its own thread. The constructor numbers the connection into
 * a log prefix, calls init(socket), registers it with putConnection and then counts it as active.
 * run first does the HTTP handshake while in HTTP mode, then reads SIP packets and hands each to
 * the server listener's dispatch until the running state, the socket or an error ends the loop. It
 * then logs, closes, lowers the active count and removes its registration. countsActive exposes
 * that count, which SIPwsListener checks against its connection cap.
 */
package com.galvetix.net.sip.sv.transport.ws;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.transport.websocket.WebSocketPacketException;
import com.galvetix.str.StrDate;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SIPwsConnection extends WebSocketConnection {
	
	/**
	 * cntConnection counts every connection ever constructed and only feeds the log prefix;
	 * cntActiveConnection goes up only once the constructor reaches its end and goes down when run
	 * finishes.
	 */
	protected static long cntConnection = 0;
	protected static long cntActiveConnection = 0;
	
	Envrnmt env = null;
	
	/**
	 * Makes close run super.close at most once; run's closing log also reads it, and false there
	 * means the loop ended before anyone called close.
	 */
	boolean bCalledClose = false;
	
	public String getTransportType() {
		return "WS";
	}
	
	public SIPwsConnection(SIPwsListener tpListener, Envrnmt env,
			Logging log, LogLevel loglevel, Socket socket) throws Exception {
		
		// Both counters are shared by all connection threads, so updates lock on the class; the
		// third connection gets the prefix "ws-con.3: ".
		synchronized (SIPwsConnection.class) {
			cntConnection++;
			StringBuilder sb = new StringBuilder();
			sb.append("ws-con.");
			sb.append(cntConnection);
			sb.append(": ");
			logPrefix = sb.toString();
		}
		
		this.tpListener = tpListener;
		this.listener = tpListener.listener;
		
		this.env = env;
		this.log = log;
		this.loglevel = loglevel;
		
		// Log flags are taken once from level bits 64, 32 and 16 and reused for the whole
		// connection.
		bLoggingDebug = loglevel.Require(64);
		bLoggingDetail = loglevel.Require(32);
		bLoggingStatus = loglevel.Require(16);
		
		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append('\n');
			sb.append(logPrefix);
			sb.append("tid.");
			sb.append(tid);
			sb.append(" start at ");
			sb.append(StrDate.dateSimple());
			
			log.filewriteln(sb.toString());
		}
		
		// init(socket) runs before the open log and putConnection, so the connection is registered
		// only after it has been set up from the socket.
		init(socket);
		
		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(logPrefix);
			sb.append("open:");
			sb.append(this.toString());
			sb.append("\n\n");
			
			log.filewrite(sb.toString());
		}
		putConnection();
		
		setPriority(env.getInt("net.sip.ws.connection.thread.priority",
				Thread.NORM_PRIORITY));
		
		synchronized (SIPwsConnection.class) {
			cntActiveConnection++;
		}
	}
	
	public void run() {
		
		if (bLoggingStatus) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(logPrefix);
				sb.append("status: SO_KEEPALIVE=");
				sb.append(socket.getKeepAlive()? 'T' : 'F');
				sb.append("  SO_REUSEADDR=");
				sb.append(socket.getReuseAddress()? 'T' : 'F');
				sb.append("  TCP_NODELAY=");
				sb.append(socket.getTcpNoDelay()? 'T' : 'F');
				sb.append("  OOBINLINE=");
				sb.append(socket.getOOBInline()? 'T' : 'F');
				sb.append('\n');
				
				sb.append(logPrefix);
				sb.append("status: SO_RCVBUF=");
				sb.append(socket.getReceiveBufferSize());
				sb.append("  SO_SNDBUF=");
				sb.append(socket.getSendBufferSize());
				sb.append("  SO_TIMEOUT=");
				sb.append(socket.getSoTimeout());
				sb.append("  SO_LINGER=");
				sb.append(socket.getSoLinger());
				sb.append("\n\n");
				
				log.filewrite(sb.toString());
			} catch (Exception e) {
				log.filewriteln(logPrefix + e.toString());
			}
		}
		
		Exception exErr = null;
		
		try {
			// These checks are repeated before every read, so a stop request or a shut-down half
			// of the socket ends the loop on the next pass.
			for (;;) {
				if (!isRunning()) break;
				if (socket.isClosed()) break;
				if (socket.isInputShutdown()) break;
				if (socket.isOutputShutdown()) break;
				
				try {
					// While in HTTP mode each pass runs the handshake; false ends the connection,
					// true loops so the mode is checked again before reading packets.
					if (isHttpMode()) {
						if (!doHttpHandshake()) {
							break;
						}
						continue;
					}
					
					SIPpacket pkt = receivePacket();
					if (pkt == null) {
						continue;
					}
					
					if (bLoggingDebug) {
						StringBuilder sb = new StringBuilder();
						sb.append(logPrefix);
						sb.append("debug: receive: from=");
						sb.append(apRemote.toString());
						sb.append(pkt.packetDump());
						
						log.filewriteln(sb.toString());
					}
					
					if (apFollowable == null && pkt.sign == SIPpacket.SIGN_REQUEST) {
						String contact = pkt.header.get("Contact", "contact");
						if (contact != null && !contact.equals("*")) {
							try {
								AddrPort apFollow =
									SIPaddrPort.toAddrPort(contact);
								if ((
									pkt.apSentBy != null
									&& apFollow.szAddr.equals(pkt.apSentBy.szAddr)
									) || apFollow.szAddr.equals(
										apRemote.szAddr) ) {
									setFollowableAddrPort(apFollow);
								}
							} catch (Exception e) {}
						}
					}
					
					cntPacket++;
					((SIPsvListener)listener).dispatch(pkt);
					
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					// A SocketTimeoutException is swallowed just above, so the client SO_TIMEOUT
					// only makes the loop recheck its conditions; framing errors, socket errors
					// and "No headers" end the loop and keep the error as the close reason.
					if (e instanceof WebSocketPacketException
						|| e instanceof SocketException
						|| (e instanceof InvalidSIPException
							&& e.getMessage().startsWith("No headers"))) {
						
						exErr = e;
						break;
						
					} else if (e instanceof InvalidSIPException
							&& e.getMessage().startsWith("Too large")) {
						
						if (bLoggingStatus) {
							log.filewriteln(logPrefix + e.getMessage());
						}
						exErr = e;
						break;
					}
					
					// Any other InvalidSIPException reports the peer address to the block list
					// with code 4 and ends the loop without a close reason.
					if (e instanceof InvalidSIPException) {
						// The header of the packet was broken
						
						if (((SIPsvListener)listener).mgrBlockList != null) {
							((SIPsvListener)listener).mgrBlockList
								.addAttemptIPaddr(4, apRemote.getInetAddr());
						}
						break;
					}
					
					// Exceptions of any other kind are logged and the loop keeps reading.
					if (bLoggingStatus) {
						log.filewriteln(logPrefix + e.toString());
					}
					log.println(logPrefix, e, loglevel, 8);
				}
			}
		} catch (Exception e) {
			if (bLoggingStatus) {
				log.filewriteln(logPrefix + e.toString());
			}
			log.println(logPrefix, e, loglevel, 8);
		}
		
		if (bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append(logPrefix);
			sb.append("close socket");
			if (!bCalledClose) {
				sb.append(": by other party");
			}
			
			sb.append(": class-running=");
			sb.append(isRunning()? 'T' : 'F');
			sb.append(" socket-close=");
			sb.append(socket.isClosed()? 'T' : 'F');
			sb.append("  InDown=");
			sb.append(socket.isInputShutdown()? 'T' : 'F');
			sb.append("  OutDown=");
			sb.append(socket.isOutputShutdown()? 'T' : 'F');
			sb.append("  SessionActive=");
			sb.append(sizeSessions());
			sb.append('\n');
			
			if (exErr != null) {
				sb.append(logPrefix);
				// Expected error classes print only their message; anything else prints the full
				// exception text.
				if (exErr instanceof InvalidSIPException
					|| exErr instanceof WebSocketPacketException
					|| exErr instanceof SocketException) {
					sb.append("close: reason=");
					sb.append(exErr.getMessage());
				} else {
					sb.append("close: exception=");
					sb.append(exErr.toString());
				}
				sb.append('\n');
			}
			
			sb.append(logPrefix);
			sb.append("close: length=");
			sb.append(StrDate.timeLength(System.currentTimeMillis() - timeStart));
			sb.append("  packet=");
			sb.append(cntPacket);
			sb.append(" at ");
			sb.append(StrDate.dateSimple());
			sb.append('\n');
			
			sb.append(logPrefix);
			sb.append("close: ");
			sb.append(this.toString());
			sb.append("\n\n");
			
			log.filewrite(sb.toString());
		}
		
		// Closing comes before the active count drops and the registration is removed.
		close();
		
		synchronized (SIPwsConnection.class) {
			cntActiveConnection--;
		}
		
		removeConnection();
	}
	
	/**
	 * Synchronized together with bCalledClose, so repeated calls from run, clear or elsewhere
	 * return without effect.
	 */
	public synchronized void close() {
		if (bCalledClose) {
			return;
		}
		bCalledClose = true;
		
		super.close();
	}
	
	/**
	 * Reads the count under the same class lock that guards its updates.
	 */
	public static synchronized long countsActive() {
		return cntActiveConnection;
	}
	
	// override
	public void setFollowableAddrPort(AddrPort apFollow) {
		
		// A null address is ignored; the extra followable registration happens only when the
		// address differs from the peer and net.sip.ws.connection.put.followable is true, the
		// default.
		if (apFollow != null) {
			apFollowable = apFollow;
			
			// put the connection for followable address
			
			if (!apRemote.equals(apFollowable) &&
				env.getFlag("net.sip.ws.connection.put.followable", true)) {
				
				putConnectionFollowable();
				
				if (bLoggingStatus) {
					StringBuilder sb = new StringBuilder();
					sb.append(logPrefix);
					sb.append("Followable: ");
					sb.append(apFollowable.toString());
					sb.append(" --> ");
					sb.append(apRemote.toString());
					sb.append("\n\n");
					
					log.filewrite(sb.toString());
				}
			}
		}
	}

	// override
	public void clear() {
		// Closes first if needed, then drops the references before super.clear.
		if (!bCalledClose) {
			close();
		}
		
		log = null;
		loglevel = null;
		env = null;
		
		apRemote = null;
		apLocal = null;
		apFollowable = null;
		
		super.clear();
	}
}
