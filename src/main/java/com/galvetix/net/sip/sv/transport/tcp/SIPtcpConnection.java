/*
 * A single SIP connection over TCP, run as its own thread. The constructor numbers the connection,
 * wraps the socket input in a reader, registers the connection and raises the active count. run()
 * then builds one SIPpacket after another from this connection and passes each to the
 * SIPsvListener's dispatch. It stops when the thread stops running, the socket is closed or shut
 * down, or a read fails in one of the ways that end the loop. On the way out it logs the closing
 * status, calls close(), lowers the active count and unregisters. The two static counters are
 * guarded by the class lock, which SIPtcpListener also takes through countsActive() to enforce its
 * connection limit.
 */
package com.galvetix.net.sip.sv.transport.tcp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.buffer.ByteBufferReader;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.transport.SIPtransportSocketConnection;
import com.galvetix.str.StrDate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/*****************************************************************************
* [Class_Name]
*		SIPtcpConnection
* [Description]
*		One SIP connection over TCP.
*		Reads packets from the socket and dispatches them to the listener.
*_____________________________________________________________________________
*/
public class SIPtcpConnection extends SIPtransportSocketConnection
{
	/** count of created connections. */
	static long  cntConnection       = 0;
	/** count of active connections. */
	static long  cntActiveConnection = 0;

	/** log prefix. */
	String  logPrefix  = null;
	/** logger. */
	Logging  log;
	/** log level. */
	LogLevel  loglevel;
	/** status logging enabled. */
	boolean  bLoggingStatus = false;
	/** debug logging enabled. */
	boolean  bLoggingDebug  = false;
	/** environment. */
	Envrnmt  env;
	/** close() already called. */
	boolean  bCalledClose = false;


	/*************************************************************************
	* get transport type.
	*************************************************************************/
	@Override
	public String  getTransportType()
	{
		return  "TCP";
	}

	/*************************************************************************
	* get plugin name.
	*************************************************************************/
	@Override
	public String  getPluginName()
	{
		// The name is the log prefix followed by the class name, for example "tcp-con.3: " plus
		// the fully qualified name of this class.
		return  logPrefix + getClass().getName();
	}

	/*************************************************************************
	* get ID (the log prefix).
	*************************************************************************/
	@Override
	public String  getID()
	{
		return  logPrefix;
	}

	/*************************************************************************
	* constructor.
	*************************************************************************/
	public SIPtcpConnection(SIPtcpListener tpListener,
		Envrnmt env, Logging log, LogLevel loglevel, Socket socket)
		throws Exception
	{
		super();
		// This takes the same class lock as the static synchronized countsActive(), so numbering
		// and counting stay consistent across threads. cntConnection only ever increases, so the
		// third connection built gets "tcp-con.3: " and no later one reuses that prefix.
		synchronized (SIPtcpConnection.class) {
			cntConnection ++;
			StringBuilder builder = new StringBuilder();
			builder.append("tcp-con.");
			builder.append(cntConnection);
			builder.append(": ");
			logPrefix = builder.toString();
		}
		// run() casts this listener to SIPsvListener, so the transport listener must carry one.
		// Otherwise the ClassCastException in run() is caught by its outer handler and the
		// connection closes straight away.
		this.tpListener = tpListener;
		this.listener = tpListener.listener;
		this.env = env;
		this.log = log;
		this.loglevel = loglevel;

		// The level is checked once here and cached, so the hot paths in run() and send() only
		// test two booleans.
		bLoggingDebug = loglevel.Require(64);		//  debug
		bLoggingStatus = loglevel.Require(16);		//  status

		if (bLoggingStatus) {
			StringBuilder builder = new StringBuilder();
			builder.append('\n');
			builder.append(logPrefix);
			builder.append("tid.");
			builder.append(tid);
			builder.append(" start at ");
			builder.append(StrDate.dateSimple());
			builder.append('\n');
			log.filewrite(builder.toString());
		}

		// The reader wraps inp, so it can only be built once init(socket) has run;
		// SIPpacket.bNewReader chooses which reader type every connection uses.
		init(socket);
		if (SIPpacket.bNewReader) {
			reader = new ByteBufferReader(inp, 2000);
		} else {
			reader = new BufferedReader(new InputStreamReader(inp));
		}

		if (bLoggingStatus) {
			StringBuilder builder = new StringBuilder();
			builder.append(logPrefix);
			builder.append("open:");
			builder.append(toString());
			builder.append("\n\n");
			log.filewrite(builder.toString());
		}

		// The active count is raised only when construction reaches its end, and run() lowers it
		// exactly once on exit.
		putConnection();

		setPriority(  env.getInt("net.sip.tcp.connection.thread.priority",
			Thread.NORM_PRIORITY)  );
		synchronized (SIPtcpConnection.class) {
			cntActiveConnection ++;
		}
	}

	/*************************************************************************
	* Thread-loop.
	*************************************************************************/
	@Override
	public void  run()
	{
		/** socket options. */
		if (bLoggingStatus) {
			// This only dumps the socket options; a failing getter is logged and the read loop
			// still runs.
			try {
				StringBuilder builder = new StringBuilder();
				builder.append(logPrefix);
				builder.append("status: SO_KEEPALIVE=");
				builder.append(socket.getKeepAlive() ? 'T' : 'F');
				builder.append("  SO_REUSEADDR=");
				builder.append(socket.getReuseAddress() ? 'T' : 'F');
				builder.append("  TCP_NODELAY=");
				builder.append(socket.getTcpNoDelay() ? 'T' : 'F');
				builder.append("  OOBINLINE=");
				builder.append(socket.getOOBInline() ? 'T' : 'F');
				builder.append('\n');
				builder.append(logPrefix);
				builder.append("status: SO_RCVBUF=");
				builder.append(socket.getReceiveBufferSize());
				builder.append("  SO_SNDBUF=");
				builder.append(socket.getSendBufferSize());
				builder.append("  SO_TIMEOUT=");
				builder.append(socket.getSoTimeout());
				builder.append("  SO_LINGER=");
				builder.append(socket.getSoLinger());
				builder.append("\n\n");
				log.filewrite(builder.toString());
			} catch (Exception e) {
				log.filewriteln(logPrefix + e.toString());
			}
		}

		/** exception that ended the read loop. */
		Exception  exceptionLast = null;
		try {
			// Both values are read once from the listener before the loop and reused for every
			// packet.
			final String  tagListener =
				((SIPsvListener)this.listener).tagListener;
			final boolean  bParseContent =
				((SIPsvListener)this.listener).bParseContent;
			// The loop exits on a stopped thread or on any closed or half-shut socket, so a
			// shutdown of either direction ends the connection.
			while (  isRunning() &&
				!socket.isClosed() &&
				!socket.isInputShutdown() &&
				!socket.isOutputShutdown()
			) {
				try {
					// Building the packet reads from this connection. When the socket's SO_TIMEOUT
					// (1200 ms by default from SIPtcpListener) expires, a SocketTimeoutException
					// is thrown and the loop just checks its conditions again.
					SIPpacket pPacket = new SIPpacket(this, tagListener,
						bParseContent);
					if (bLoggingDebug) {
						StringBuilder builder = new StringBuilder();
						builder.append(logPrefix);
						builder.append("debug: receive: from=");
						builder.append(apRemote.toString());
						builder.append(pPacket.packetDump());
						builder.append('\n');
						log.filewrite(builder.toString());
					}

					if (apFollowable == null &&
						pPacket.sign == SIPpacket.SIGN_REQUEST) {
						//  use the Contact address as followable address
						//  when it matches the sender
						String strContact = pPacket.header.get(
							"Contact", "contact");
						// "*" is the SIP wildcard Contact and carries no address, so it is
						// skipped.
						if (strContact != null &&
							!strContact.equals("*")) {
							try {
								AddrPort apContact =
									SIPaddrPort.toAddrPort(strContact);
								if (pPacket.apSentBy != null &&
									apContact.szAddr.equals(
									pPacket.apSentBy.szAddr)  ||
									apContact.szAddr.equals(apRemote.szAddr)){
									setFollowableAddrPort(apContact);
								}
							} catch (Exception se) {
								//  ignore an unparsable Contact
							}
						}
					}

					// cntPacket counts received packets here and sent ones in send(), so the
					// closing log reports both together.
					cntPacket ++;
					((SIPsvListener)this.listener).dispatch(pPacket);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (Exception e) {
					/** connection closed or reset by the other party. */
					boolean bCanceled = false;
					if (e instanceof SocketException) {
						bCanceled = true;
					} else if (e instanceof InvalidSIPException &&
						e.getMessage().startsWith("No headers")) {
						bCanceled = true;
					}
					if (bCanceled) {
						exceptionLast = e;
						break;
					}
					if ((e instanceof InvalidSIPException) &&
						e.getMessage().startsWith("Too large")) {
						if (bLoggingStatus) {
							log.filewriteln(logPrefix + e.getMessage());
						}
						exceptionLast = e;
						break;
					}
					if (e instanceof InvalidSIPException) {
						//  record the invalid packet for the block list
						if (((SIPsvListener)this.listener).mgrBlockList !=
							null) {
							((SIPsvListener)this.listener).mgrBlockList
								.addAttemptIPaddr(4,
								apRemote.getInetAddr());
						}
						break;
					}
					if (bLoggingStatus) log.filewriteln(logPrefix+e.toString());
					log.println(logPrefix, e, loglevel, 8);
					continue;
				}
			}
		} catch (Exception e) {
			if (bLoggingStatus) log.filewriteln(logPrefix+e.toString());
			log.println(logPrefix, e, loglevel, 8);
		}

		/** closing status. */
		if (bLoggingStatus) {
			StringBuilder builder = new StringBuilder();
			builder.append(logPrefix);
			builder.append("close socket");
			// When close() had not been called before the loop ended, the ending is put down to
			// the other party.
			if (!bCalledClose) {
				builder.append(": by other party");
			}
			builder.append(": class-running=");
			builder.append(isRunning() ? 'T' : 'F');
			builder.append(" socket-close=");
			builder.append(socket.isClosed() ? 'T' : 'F');
			builder.append("  InDown=");
			builder.append(socket.isInputShutdown() ? 'T' : 'F');
			builder.append("  OutDown=");
			builder.append(socket.isOutputShutdown() ? 'T' : 'F');
			builder.append("  SessionActive=");
			builder.append(sizeSessions());
			builder.append('\n');

			if (exceptionLast != null) {
				builder.append(logPrefix);
				if ((exceptionLast instanceof InvalidSIPException)  ||
					(exceptionLast instanceof SocketException)) {
					builder.append("close: reason=");
					builder.append(exceptionLast.getMessage());
				} else {
					builder.append("close: exception=");
					builder.append(exceptionLast.toString());
				}
				builder.append('\n');
			}

			builder.append(logPrefix);
			builder.append("close: length=");
			builder.append(StrDate.timeLength(
				(System.currentTimeMillis() - timeStart) ) );
			builder.append("  packet=");
			builder.append(cntPacket);
			builder.append(" at ");
			builder.append(StrDate.dateSimple());
			builder.append('\n');

			builder.append(logPrefix);
			builder.append("close: ");
			builder.append(toString());
			builder.append("\n\n");
			log.filewrite(builder.toString());
		}

		// close() must run before the counter is lowered and the connection unregistered, so that
		// nothing is found in the registry with a live socket. The guard in close() makes a second
		// call from clear() harmless.
		close();
		synchronized (SIPtcpConnection.class) {
			cntActiveConnection --;
		}
		removeConnection();
	}

	/*************************************************************************
	* close this connection.
	*************************************************************************/
	@Override
	public synchronized void  close()
	{
		// Because the method is synchronized and has this flag, super.close() runs at most once
		// even when run() and clear() race.
		if (bCalledClose) return;
		bCalledClose = true;
		super.close();
	}

	/**************************************************************************
	* send(pPacket).
	**************************************************************************/
	@Override
	public void  send(SIPpacket pPacket)
		throws Exception
	{
		send(pPacket.getData());
	}

	/**************************************************************************
	* send(enc).
	**************************************************************************/
	@Override
	public void  send(byte[] enc)
		throws Exception
	{
		// Sending on a closed socket fails with SIPtransportException instead of writing.
		if (this.isClosed()) {
			if (bLoggingDebug) {
				StringBuilder builder = new StringBuilder();
				builder.append(logPrefix);
				builder.append("debug: send: but already closed: to=");
				builder.append(apRemote.toString());
				builder.append('\n');
				log.filewrite(builder.toString());
			}
			throw new SIPtransportException("Socket closed");
		}

		if (bLoggingDebug) {
			StringBuilder builder = new StringBuilder();
			builder.append(logPrefix);
			builder.append("debug: send: to=");
			builder.append(apRemote.toString());
			builder.append(" at ");
			builder.append(StrDate.dateSimple());
			builder.append("\n==============================================\n");
			// The bytes are decoded with the platform default charset; this is used only for the
			// debug log.
			builder.append(new String(enc));
			builder.append("\n==============================================\n");
			log.filewriteln(builder.toString());
		}

		if (outp != null) {
			// Locking on the stream keeps two threads sending at once from interleaving the bytes
			// of their packets on the TCP stream.
			synchronized (outp) {
				outp.write(enc);
				outp.flush();
			}
		}

		// The count goes up even when outp is null and nothing was written.
		cntPacket ++;
	}

	/*************************************************************************
	* get count of active connections.
	*************************************************************************/
	public static synchronized long  countsActive()
	{
		return  cntActiveConnection;
	}

	/*************************************************************************
	* set follow-able AddrPort.
	*************************************************************************/
	@Override
	public void  setFollowableAddrPort(AddrPort apFollowable)
	{
		// A null address is ignored. A non-null one is always stored, but it is registered as an
		// extra lookup key only when it differs from the remote address and
		// net.sip.tcp.connection.put.followable is set.
		if (apFollowable != null) {
			this.apFollowable = apFollowable;
			//  register under the followable address when enabled
			if (!this.apRemote.equals(this.apFollowable) &&
				this.env.getFlag("net.sip.tcp.connection.put.followable",
				false) ) {
				putConnectionFollowable();

				if (this.bLoggingStatus) {
					StringBuilder builder = new StringBuilder();
					builder.append(this.logPrefix);
					builder.append("Followable: ");
					builder.append(this.apFollowable.toString());
					builder.append(" --> ");
					builder.append(this.apRemote.toString());
					builder.append("\n\n");
					this.log.filewrite(builder.toString());
				}
			}
		}
	}

	/*************************************************************************
	* close if needed and clear references.
	*************************************************************************/
	@Override
	public void  clear()
	{
		// The connection is closed before its references are dropped, so close() still has
		// everything it needs.
		if (!this.bCalledClose) close();
		this.log = null;
		this.loglevel = null;
		this.env = null;
		this.apRemote = null;
		this.apLocal = null;
		this.apFollowable = null;
		super.clear();
	}
}
