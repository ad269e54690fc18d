/*
 * Runs one OpenFlow control connection, either accepted through a listening server socket or
 * opened outward, and splits the bytes it receives into OpenFlow messages. Each message is routed
 * in one of three ways: ARP replies wake a thread resolving that IP in doARP, awaited replies wake
 * a thread blocked in sendAndWaitPacket or waitPacket, and the rest go to the subclass's dispatch.
 * Waiters and the receive thread meet in tblExpectPacket and tblArpCahce, waiting and notifying on
 * the record objects stored there. Packet-ins whose destination has a reserved plugin are queued
 * to a launcher thread. init must run first because it builds these tables and starts the
 * launcher, and close stops everything and wakes all waiters.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.buffer.BufferIndex;
import com.galvetix.net.AddrPort;
import com.galvetix.net.connection.SocketConnectionEventHandler;
import com.galvetix.net.connection.SocketConnectionServerEventHandler;
import com.galvetix.net.connection.SocketConnectionServerThread;
import com.galvetix.net.connection.SocketConnectionThread;
import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.OfpPacketInData;
import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.net.openflow.OpenFlowPacket;
import com.galvetix.net.openflow.OpenFlowPacketParser;
import com.galvetix.net.openflow.packet.OpenFlowEchoPacket;
import com.galvetix.net.openflow.packet.OpenFlowErrorPacket;
import com.galvetix.net.openflow.packet.OpenFlowHelloPacket;
import com.galvetix.net.openflow.packet.OpenFlowPacketInPacket;
import com.galvetix.net.openflow.packet.OpenFlowVendor;
import com.galvetix.net.openflow.packet.stat.OpenFlowFlowStats;
import com.galvetix.net.openflow.protocols.ArpCacheRecord;
import com.galvetix.net.openflow.protocols.ArpCacheTable;
import com.galvetix.net.openflow.protocols.ArpHeader;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.RawAddrPort;
import com.galvetix.net.openflow.protocols.RawIpAddr;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public abstract class OpenFlowHandler implements SocketConnectionEventHandler  {

	// OpenFlow constants
	public final static int PRIORITY_HIGHEST = 0xffff;
	/**
	 * Middle of the 16-bit priority range; PRIORITY_HIGHEST is the top value and is what doARP
	 * uses for its temporary controller-in flow.
	 */
	public final static int PRIORITY_MIDDLE = 0x8000;

	/**
	 * Default idle timeout for flows; no method in this class reads it.
	 */
	public final static int DEFAULT_TIMEOUT_FLOW_IDLE = 60;
	public final static int DEFAULT_TIMEOUT_FLOW_HARD = 0;	// disable
	
	// OpenFlow server / connection
	protected SocketConnectionServerThread server = null;
	/**
	 * Only one switch connection is held at a time; addNewConnection replaces this field and
	 * rejects a newcomer while the current one is active.
	 */
	protected SocketConnectionThread connection = null;
	/**
	 * Both counters are incremented under this object's monitor, because send and
	 * sendAndWaitPacket may run on caller threads while eventReceived runs on the connection
	 * thread.
	 */
	protected long 				   cntSentPacket = 0l;
	protected long 				   cntRecvPacket = 0l;
	
	/**
	 * Receive and connect timeouts are in milliseconds; init reads both from the environment,
	 * passing 0 and 600000 as the bounds.
	 */
	public static final int DEFAULT_TIMEOUT_RECEIVE = 3 * 1000;
	protected int      timeoutRecv    = DEFAULT_TIMEOUT_RECEIVE;
	public static final int DEFAULT_TIMEOUT_CONNECT = 3 * 1000;
	protected int 	   timeoutConnect = DEFAULT_TIMEOUT_CONNECT;

	/**
	 * Set only by close; every wait loop in this class checks it after waking, so close can break
	 * callers out early, and no method here clears it.
	 */
	protected boolean  bInterrupted = false;
	protected boolean  flagNeedToWaitHello   = true;	// need to wait for each hello packet received before next process after new connection
	/**
	 * Compared with the connection time in addNewConnection, so a hello that arrived before the
	 * wait started is not waited for again.
	 */
	protected long     timeHelloReceived     = 0l;		// last time Hello packet received
	protected boolean  flagAddControlerLast  = false;	// set addControlerIn() as last
    
	// handler plugin
	public static final int DEFAULT_HANDLER_PLUGIN_TABLE_SIZE = 64;
	/**
	 * Maps a destination address/protocol/port to the plugin that handles packet-ins for it; every
	 * access synchronizes on the map itself.
	 */
	protected HashMap<RawAddrPort, OpenFlowHandlerPlugin> tblHandlerPlugin = null;
	protected OpenFlowHandlerPluginLauncher launcher = null;

	// ARP cache / resolver
	protected ArpCacheTable tblArpCahce = null;
	/**
	 * ARP timeout is in seconds (doARP multiplies it by 1000), while the resend period below is in
	 * milliseconds.
	 */
	public static final int DEFAULT_ARP_TIMEOUT = 10;	// arp timeout
	protected int timeoutARP = DEFAULT_ARP_TIMEOUT;
	public static final int DEFAULT_ARP_RESEND = 1000;	// arp resend period in ms
	protected int periodARPresend = DEFAULT_ARP_RESEND;

	// logging
	protected Logging log = null;
	protected String prefixLog = null;
	protected boolean bLoggingStatus  = false;
	protected boolean bLoggingDebug   = false;
	protected boolean flagLoggingAnyPacket = false;
	
	// expect-packet table in order to get reply to the request
	public static final int DEFAULT_EXPECT_PACKET_TABLE_SIZE = 16;
	/**
	 * Holds one entry per outstanding wait; the value is the waiting record until the reply
	 * arrives and is then replaced by the reply packet.
	 */
	protected ExpectPacketTable tblExpectPacket = null;


	/**
	 * Must be called before any connect, listen or send, because it creates the plugin,
	 * expect-packet and ARP tables and starts the plugin launcher thread; logging flags are not
	 * read here.
	 */
	public void init(Envrnmt envrnmt) {
		
		// get environment parameters
		flagNeedToWaitHello = envrnmt.getFlag("of.wait.hello", flagNeedToWaitHello);
		flagAddControlerLast = envrnmt.getFlag("of.flow.controler-last", flagAddControlerLast);
		flagLoggingAnyPacket = envrnmt.getFlag("of.log.dump.any.packet", flagLoggingAnyPacket);

		timeoutRecv = envrnmt.getInt("of.timeout.receive", DEFAULT_TIMEOUT_RECEIVE, 0, 600000);
		timeoutConnect = envrnmt.getInt("of.timeout.connect", DEFAULT_TIMEOUT_CONNECT, 0, 600000);
		// The plugin map's initial capacity and the launcher queue size both fall back to
		// DEFAULT_HANDLER_PLUGIN_TABLE_SIZE.
		tblHandlerPlugin = new HashMap<>(envrnmt.getInt("of.handler-plugin.table.size", DEFAULT_HANDLER_PLUGIN_TABLE_SIZE));
		launcher = new OpenFlowHandlerPluginLauncher(envrnmt.getInt("of.handler-plugin.launcher.queue.size", DEFAULT_HANDLER_PLUGIN_TABLE_SIZE),
													 envrnmt.getInt("of.launcher.thread.priority", Thread.MAX_PRIORITY));
		launcher.start();

		tblExpectPacket = new ExpectPacketTable(envrnmt.getInt("of.expect.table.size", DEFAULT_EXPECT_PACKET_TABLE_SIZE));
		tblArpCahce = new ArpCacheTable(envrnmt.getInt("of.arp.cache.capacity", ArpCacheTable.DEFAULT_MAX_CAPACITY),
									  	envrnmt.getInt("of.arp.cache.period", ArpCacheTable.DEFAULT_PERIOD_CACHE));
		timeoutARP = envrnmt.getInt("of.arp.timeout", DEFAULT_ARP_TIMEOUT);
		periodARPresend = envrnmt.getInt("of.arp.resend", DEFAULT_ARP_RESEND);

		if (bLoggingStatus) {
			StringBuilder wsb = new StringBuilder();
			wsb.append(prefixLog);
			wsb.append("initialized: time=");
			wsb.append("  time=");
			wsb.append(StrDate.dateSimple());
			log.filewriteln(wsb);
		}
	}

	/**
	 * Binds the given server socket to the port on all interfaces and starts a server thread that
	 * accepts connections and reports them to eventHandler, which is expected to pass them to
	 * addNewConnection.
	 */
	public void listen(
		SocketConnectionServerEventHandler eventHandler, ServerSocket serverSocket, int port, int backlog
	) throws Exception {
		
		// listen port
		serverSocket.bind(new InetSocketAddress(port), backlog);

		// start server thread to accept
		server = new SocketConnectionServerThread(
			serverSocket, eventHandler, log, prefixLog, bLoggingStatus, bLoggingDebug
		);
		server.start();
	}

	/**
	 * True only after listen has created the accepting server thread.
	 */
	public boolean isServer() {

		return (server != null);
	}

	/**
	 * Opens an outgoing connection as the connecting side; a negative timeout falls back to
	 * timeoutConnect.
	 */
	public void connect(Socket socket, AddrPort ap, long timeout) throws Exception {
		
		// create connection
		int BUFFERSIZE_CONNECTION = 0x10000;
		if (timeout < 0) timeout = timeoutConnect;
		connection = new SocketConnectionThread(
			true,	// OpenFlow Switch tries to connect OpenFlow Controller.
			socket, ap, BUFFERSIZE_CONNECTION, this, log, prefixLog, bLoggingStatus, bLoggingDebug
		);
		connection.start();

		// wait connect
		synchronized (connection) {
			// Waits on the connection's monitor for at most the timeout and then continues to
			// doHello whether or not the connection came up, so a failure surfaces in doHello's
			// send.
			if (!connection.isConnected()) {
				try { connection.wait(timeout); } catch (Exception ee){ /* */ }
			}
		}

		// send hello
		doHello();
	}

	/**
	 * Accepts a socket from the server thread; only one active connection is allowed, so a second
	 * one is closed and false is returned.
	 */
	public boolean addNewConnection(Socket socket) {
	
		// check current connect - 1 connection for now
		if (connection != null && connection.isActive()) {
			try { socket.close(); } catch (Exception e) { /* */ }
			if (bLoggingStatus) {
				StringBuilder wsb = new StringBuilder();
				wsb.append(prefixLog);
				wsb.append("new-connection: reject: remote=");
				wsb.append(socket.getInetAddress().getHostAddress());
				wsb.append(':');
				wsb.append(socket.getPort());
				wsb.append("  time=");
				wsb.append(StrDate.dateSimple());
				log.filewriteln(wsb);
			}
			return false;
		}
		
		try {
			// create connection
			int BUFFERSIZE_CONNECTION = 0x10000;
			SocketConnectionThread sct = new SocketConnectionThread(
				false, socket,
				new AddrPort(socket.getInetAddress(), socket.getPort()),
				BUFFERSIZE_CONNECTION, this, log, prefixLog, bLoggingStatus, bLoggingDebug
			);
			sct.start();
			// The field is assigned before waiting so getTimeConnected and send already use the
			// new connection.
			connection = sct;
	
			// wait connect
			synchronized (connection) {
				if (!connection.isConnected()) {
					try { connection.wait(timeoutConnect); } catch (Exception ee){ /* */ }
				}
			}
	
			// logging
			if (bLoggingStatus) {
				StringBuilder wsb = new StringBuilder();
				wsb.append(prefixLog);
				wsb.append("new-connection: accept: remote=");
				wsb.append(socket.getInetAddress().getHostAddress());
				wsb.append(':');
				wsb.append(socket.getPort());
				wsb.append("  time=");
				wsb.append(StrDate.dateSimple());
				log.filewriteln(wsb);
			}
			
			// wait for hello
			if (flagNeedToWaitHello && timeHelloReceived < getTimeConnected()) {
				if (bLoggingStatus) {
					StringBuilder wsb = new StringBuilder();
					wsb.append(prefixLog);
					wsb.append("wait-for-hello");
					wsb.append("  time=");
					wsb.append(StrDate.dateSimple());
					log.filewriteln(wsb);
				}
				// OpenFlow version 0x01, type HELLO (0)
				waitPacket((byte) 1, (byte) 0, timeoutRecv);
			}
	
			// send hello
			doHello();

		} catch (Exception e) {
			// Any failure while setting up closes the accepted socket and reports false, leaving
			// the connection field pointing at the new thread.
			if (bLoggingStatus) {
				StringBuilder wsb = new StringBuilder();
				wsb.append(prefixLog);
				wsb.append("new-connection: exception: ");
				wsb.append(e.toString());
				wsb.append("  time=");
				wsb.append(StrDate.dateSimple());
				log.filewriteln(wsb);
			}
			if (bLoggingDebug) log.filewriteln(e);
			try { socket.close(); } catch (Exception ee) { /* */ }
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates to the current connection, so calling it before any connection exists throws a
	 * NullPointerException.
	 */
	public long getTimeConnected() {
		
		return connection.getTimeConnected();
	}

	/**
	 * Composes and sends the packet without waiting for a reply; the debug dump skips echo packets
	 * unless flagLoggingAnyPacket is set.
	 */
	public void send(OpenFlowPacket packet) throws Exception {
	
		connection.send(packet.compose());
		synchronized (this) {
			cntSentPacket++;
		} // end synchronized
		if (bLoggingDebug) {
			StringBuilder wsb = new StringBuilder();
			wsb.append(prefixLog);
			wsb.append("sent: cnt=");
			wsb.append(cntSentPacket);
			wsb.append("  type=");
			wsb.append(OpenFlowPacketParser.typeName(packet.header.version, packet.header.type));
			wsb.append("  xid=");
			wsb.append(packet.header.xid);
			wsb.append("  time=");
			wsb.append(StrDate.dateSimple());
			log.filewriteln(wsb);
			if (flagLoggingAnyPacket
				|| !(packet instanceof OpenFlowEchoPacket)
			) {
				wsb.setLength(0);
				wsb.append("SENT (xid: ");
				wsb.append(packet.header.xid);
				wsb.append(") =======================\r\n");
				try {
					wsb.append(OpenFlowPacketParser.dump(packet));
				} catch (Exception e2) { /* */ }
				wsb.append("============================\r\n\r\n");
				log.filewrite(wsb);
			}
		}
	}

	// pre-dispatch: ARP reply and expected reply packets
	private void dispatchPre(OpenFlowPacket lphOfp) {
		
		try {
			// - check if arp reply
			if (lphOfp instanceof OpenFlowPacketInPacket) {
				OpenFlowPacketInPacket opacketin = (OpenFlowPacketInPacket) lphOfp;
				if (opacketin.isActionReason()) {
					OfpPacketInData packetindata = opacketin.getData();
					// Bytes 12-13 are the Ethernet EtherType (0x0806 is ARP) and bytes 20-21 the
					// ARP opcode (2 is a reply); the 4 bytes at offset 28 are the sender's IPv4
					// address, the IP being resolved.
					if (packetindata != null && packetindata.data != null
						&& packetindata.data[12] == (byte) 0x08
						&& packetindata.data[13] == (byte) 0x06
						&& packetindata.data[20] == (byte) 0x00
						&& packetindata.data[21] == (byte) 0x02
					) {
						RawIpAddr ia = new RawIpAddr(packetindata.data, 28, 4);
						ArpCacheRecord r = tblArpCahce.get(ia);
						if (r != null) {
							// Only a record still waiting for resolution takes the reply; replies
							// for resolved, failed or unknown IPs fall through to dispatch.
							if (r.type == ArpCacheRecord.ARP_RESERVED) {
								if (bLoggingDebug && !flagLoggingAnyPacket) {
									StringBuilder sb = new StringBuilder();
									sb.append("RECV (xid: ");
									sb.append(lphOfp.header.xid);
									sb.append(") =======================\r\n");
									try {
										sb.append(OpenFlowPacketParser.dump(lphOfp));
									} catch (Exception e) { /* */}
									sb.append("============================\r\n\r\n");
									log.filewrite(sb);
								}
								synchronized (r) {
									// ARP payload starts after the 14-byte Ethernet header
									r.update(opacketin.getInPort(),
											 opacketin.getData().data,
											 Ethernet2Frame.SIZE);
									// notifyAll is used because both the initiating doARP call and
									// any callers that share the record wait on it.
									try { r.notifyAll(); } catch (Exception e) { /* */ }
									return;
								} // end synchronized
							}
						}
					}
				}
			} else {
				// Hello replies are keyed with xid 0, matching how waitPacket and
				// sendAndWaitPacket register hello waits, so any hello xid is accepted.
				if (lphOfp instanceof OpenFlowHelloPacket) timeHelloReceived = System.currentTimeMillis();
				ExpectPacketRecord epph =
					new ExpectPacketRecord(lphOfp.header.version,
										   lphOfp.header.type,
										   (lphOfp instanceof OpenFlowHelloPacket) ? 0l: lphOfp.header.xid,
										   (lphOfp instanceof OpenFlowErrorPacket));
				// The lookup key is a new record, but the value returned is the waiter's own
				// record object while it is waiting, so notifying it wakes the right thread;
				// putPacket keeps the original key and only replaces the value.
				Object oq = tblExpectPacket.get(epph);
				if (oq != null) {
					tblExpectPacket.putPacket(epph, lphOfp);
					synchronized (oq) {
						// notify rather than notifyAll is used because each expect record has a
						// single waiting thread.
						try { oq.notify(); } catch (Exception ee) { /* */ }
					}
					return;
				}
			}
		} catch (Exception e1) { /* */ } // end of exception

		try {
			dispatch(lphOfp);
		} catch (Throwable e) {
			if (bLoggingStatus) {
				StringBuilder wsb = new StringBuilder();
				wsb.append(prefixLog);
				wsb.append("dispatch: exception: ");
				wsb.append(e.toString());
				wsb.append("  time=");
				wsb.append(StrDate.dateSimple());
				log.filewriteln(wsb);
			}
			if (bLoggingDebug) log.filewriteln(e);
		}
	}
	
	@Override
	public void eventException(Exception e) {
		
	}

	@Override
	public void eventReceived(BufferIndex bi) {
	
		try {
			OfpHeader header;
			OpenFlowPacket lphOfp;
			// 8 = OpenFlow header length
			while ((bi.idxWrite - bi.idxRead) >= OfpHeader.SIZE) {
				header = new OfpHeader();
				header.parse(bi.buf,  bi.idxRead);
				// A length smaller than the header could never advance idxRead, so it is treated
				// as a broken stream: the exception reaches the outer catch, which closes the
				// handler.
				if (header.length < OfpHeader.SIZE) {
					throw new OpenFlowException("invalid header length: " + header.length);
				}
				// A partial message stops the loop with idxRead left at its header, so it is
				// parsed again once more bytes arrive.
				if ((bi.idxWrite - bi.idxRead) < header.length) {
					// it's not enough
					break;
				}
				lphOfp = null;
				try {
					lphOfp = OpenFlowPacketParser.parse(bi.buf, (bi.idxRead + OfpHeader.SIZE), header);
				} catch (Exception e2) {
					if (bLoggingStatus) {
						StringBuilder wsb = new StringBuilder();
						wsb.append(prefixLog);
						wsb.append("parse: exception: ");
						wsb.append(e2.toString());
						wsb.append("  time=");
						wsb.append(StrDate.dateSimple());
						log.filewriteln(wsb);
					}
					if (bLoggingDebug) log.filewriteln(e2);
				} // end of exception
				// The read index advances even when parsing failed, so an unparsable message is
				// skipped rather than retried forever.
				bi.idxRead += header.length;
			
				// received
				if (lphOfp != null) {

					// logging
					synchronized (this) {
						cntRecvPacket++;
					} // end synchronized
					if (bLoggingDebug) {
						StringBuilder wsb = new StringBuilder();
						wsb.append(prefixLog);
						wsb.append("recv: cnt=");
						wsb.append(cntRecvPacket);
						wsb.append("  type=");
						wsb.append(OpenFlowPacketParser.typeName(header.version, header.type));
						wsb.append("  xid=");
						wsb.append(lphOfp.header.xid);
						wsb.append("  size=");
						wsb.append(header.length);
						wsb.append("  idx=");
						wsb.append(bi.idxRead);
						wsb.append("  time=");
						wsb.append(StrDate.dateSimple());
						log.filewriteln(wsb);
						// Packet-ins and echoes are not dumped here unless flagLoggingAnyPacket is
						// set; packet-ins are dumped later only if they turn out to be ARP replies
						// or plugin matches.
						if (flagLoggingAnyPacket
							|| !(lphOfp instanceof OpenFlowPacketInPacket)
											&& !(lphOfp instanceof OpenFlowEchoPacket)
						) {
							wsb.setLength(0);
							wsb.append("RECV (xid: ");
							wsb.append(lphOfp.header.xid);
							wsb.append(") =======================\r\n");
							try {
								wsb.append(OpenFlowPacketParser.dump(lphOfp));
							} catch (Exception e2) { /* */}
							wsb.append("============================\r\n\r\n");
							log.filewrite(wsb);
						}
					}
					
					// dispatch
					dispatchPre(lphOfp);
				}
			}
		} catch (Exception e3) {
			if (bLoggingStatus) {
				StringBuilder wsb = new StringBuilder();
				wsb.append(prefixLog);
				wsb.append("receive: exception: ");
				wsb.append(e3.toString());
				wsb.append("  time=");
				wsb.append(StrDate.dateSimple());
				log.filewriteln(wsb);
			}
			if (bLoggingDebug) log.filewriteln(e3);
			close();
		} // end of exception
	}
	
	/**
	 * Hands an action-reason packet-in to the plugin reserved for the frame's destination
	 * address/port; frames without data, without a destination or without a matching plugin are
	 * dropped silently.
	 */
	public void procPacketIn(OpenFlowPacketInPacket opacketin) throws Throwable {

		// check packet-in packet reason
		if (!opacketin.isActionReason()) return;
		OfpPacketInData packetindata = opacketin.getData();
		if (packetindata == null || packetindata.data == null) return;
		try {
			packetindata.rapDst =
				Ethernet2Frame.getDestinationAddressPort(packetindata.data, 0, packetindata.data.length);
			if (packetindata.rapDst == null) return;
			synchronized (tblHandlerPlugin) {
				packetindata.plugin = tblHandlerPlugin.get(packetindata.rapDst);
			} // end synchronized
			if (packetindata.plugin != null) {
				if (bLoggingDebug && !flagLoggingAnyPacket) {
					StringBuilder sb = new StringBuilder();
					sb.append("RECV (xid: ");
					sb.append(((OpenFlowPacket) opacketin).header.xid);
					sb.append(") =======================\r\n");
					try {
						sb.append(OpenFlowPacketParser.dump((OpenFlowPacket) opacketin));
					} catch (Exception e) { /* */}
					sb.append("============================\r\n\r\n");
					log.filewrite(sb);
				}
				if (bLoggingStatus) {
					StringBuilder wsb = new StringBuilder();
					wsb.append(prefixLog);
					wsb.append("HandlerPlugin: eventPacketReceive: plugin=");
					wsb.append(packetindata.plugin.getClass().getName());
					wsb.append(" (");
					wsb.append(packetindata.plugin.getName());
					wsb.append(")  match=");
					wsb.append(packetindata.rapDst.toString());
					wsb.append("  time=");
					wsb.append(StrDate.dateSimple());
					wsb.append("\r\n\r\n");
					log.filewrite(wsb);
				}
				// The handler is attached so the plugin, running on the launcher thread, can send
				// through this connection.
				packetindata.handler = this;
				launcher.queueIn(packetindata);
			}
		} catch (Exception e) {
			if (bLoggingDebug) log.filewriteln(e);
		}
	}
	
	// send functions
	public abstract void doHello() throws Exception;
	public abstract void doHello(long timeoutReceive) throws Exception;
	/**
	 * Receives every message not consumed by dispatchPre; anything it throws is logged and
	 * otherwise ignored.
	 */
	public abstract void dispatch(OpenFlowPacket lphOfp) throws Throwable;
	public abstract void doSendPacketOut(byte[] packet) throws Exception;
	public abstract void doSendPacketOut(byte[] packet, int inPort) throws Exception;
	public abstract void doAddBLockIPaddress(byte[] ipa, int timeoutIdle) throws Exception;
	public abstract void doRemoveBLockedIPaddress(byte[] ipa) throws Exception;
	public abstract void doAddForward(int tEtherType,
		 							  byte  tProtocol,
		 							  byte[] chAddr,
		 							  int tPort,
		 							  byte[] chgAddr,
									  byte[] chNhAddr,
		 							  int chgPort,
									  byte[] chSrcMAC, 
									  byte[] chDstMAC,
									  int      chVlanId,
		 							  byte   chTos,
		 							  int      tIdleTimeout,
		 							  int      tHardTimeout,
		 							  int      tPriority,
									  int      portOut,
									  OpenFlowHandlerPlugin plugin,
									  int      flagPacketChange
	) throws Exception;
	public abstract void doAddForward(int tEtherType,
		 							  byte  tProtocol,
		 							  byte[] chAddr,
		 							  int tPort,
		 							  byte[] chgAddr,
									  byte[] chNhAddr,
		 							  int chgPort,
		 							  byte   chTos,
		 							  int      tIdleTimeout,
		 							  int      tHardTimeout,
		 							  int      tPriority,
									  int      portOut,
									  OpenFlowHandlerPlugin plugin,
									  int      flagPacketChange
	) throws Exception;
	public abstract void doRemoveForward(int tEtherType,
										 byte  tProtocol,
										 byte[] chAddr,
										 int      tPort,
										 boolean  bStrict) throws Exception;
	public abstract void doAddControllerIn(int		tEtherType,
										   byte[]	chMAC,
										   int		tIdleTimeout,
										   int     	tHardTimeout,
										   int    	tPriority,
										   int    	maxLen,
										   boolean  flagStrict) throws Exception;
	public abstract void doRemoveControllerIn(int	 tEtherType,
											  byte[] chMAC) throws Exception;
	public abstract void doAddControllerIn(int tEtherType,
										   byte tProtocol,
										   byte[] chAddr, 
										   int      tPort,
										   int      tIdleTimeout,
										   int      tHardTimeout,
										   int      tPriority,
										   OpenFlowHandlerPlugin plugin,
										   int      flagPacketChange,
										   boolean  flagStrict
	) throws Exception;
	public abstract void doRemoveControllerIn(int tEtherType,
											  byte tProtocol,
											  byte[] chAddr,
											  int      tPort) throws Exception;
	public abstract OpenFlowFlowStats getFlowStat(int tEtherType,
			  									  byte  tProtocol,
			  									  byte[] chAddr,
			  									  int      tPort,
			  									  long timeoutReceive, boolean dump) throws Exception;
	public abstract SwitchProf getSwitchProfile() throws Exception;
	public abstract OpenFlowFlowStats doDumpFlows(long timeoutReceive) throws Exception;
	public abstract OpenFlowFlowStats doDumpFlows() throws Exception;
	public abstract OpenFlowVendor doVendor(long vendor, long timeoutReceive) throws Exception;
	public abstract OpenFlowVendor doVendor(long vendor) throws Exception;
	public abstract OpenFlowVendor doVendor() throws Exception;

	public abstract OpenFlowPacket composeAddControllerIn(
		int tEtherType,
		byte tProtocol,
		byte[] chAddr, 
		int      tPort,
		int      tIdleTimeout,
		int      tHardTimeout,
		int      tPriority,
		OpenFlowHandlerPlugin plugin,
		int      flagPacketChange,
		boolean  flagStrict
	) throws Exception;
	public abstract OpenFlowPacket composeAddForward(int tEtherType,
													 byte  tProtocol,
													 byte[] chAddr,
		 											 int tPort,
													 byte[] chgAddr,
													 byte[] chNhAddr,
		 											 int chgPort,
													 byte[] chSrcMAC, 
													 byte[] chDstMAC,
													 int      chVlanId,
		 											 byte   chTos,
													 int      tIdleTimeout,
													 int      tHardTimeout,
													 int      tPriority,
													 int      portOut,
									  				 OpenFlowHandlerPlugin plugin,
									  				 int      flagPacketChange
	) throws Exception;
	public abstract OpenFlowPacket composeAddForward(int tEtherType,
													 byte  tProtocol,
													 byte[] chAddr,
		 											 int tPort,
													 byte[] chgAddr,
													 byte[] chNhAddr,
		 											 int chgPort,
		 											 byte   chTos,
													 int      tIdleTimeout,
													 int      tHardTimeout,
													 int      tPriority,
													 int      portOut,
									  				 OpenFlowHandlerPlugin plugin,
									  				 int      flagPacketChange
	) throws Exception;
	public abstract OpenFlowPacket composeRemoveForward(int tEtherType,
										 				byte  tProtocol,
										 				byte[] chAddr,
										 				int      tPort,
										 				boolean  bStrict) throws Exception;

	/**
	 * Sends a request and blocks until a reply with the same version and xid and type typeReply
	 * arrives, or until timeoutReceive ms pass or close is called, in which case it returns null.
	 * An error message with the same xid matches whatever the type and is turned into an
	 * OpenFlowException. The wait is registered before sending so a fast reply is not missed.
	 */
	public OpenFlowPacket sendAndWaitPacket(
		OpenFlowPacket packet, byte typeReply, long timeoutReceive
	) throws Exception {
	
		byte[] bOut = packet.compose();
		ExpectPacketRecord epph =
			new ExpectPacketRecord(packet.header.version,
								   typeReply,
								   (packet instanceof OpenFlowHelloPacket) ? 0l : packet.header.xid,
								   false);
		tblExpectPacket.putWait(epph);
		if (bLoggingDebug) {
			StringBuilder wsb = new StringBuilder();
			wsb.append(prefixLog);
			wsb.append("sent: cnt=");
			wsb.append(cntSentPacket);
			wsb.append("  type=");
			wsb.append(OpenFlowPacketParser.typeName(packet.header.version, packet.header.type));
			wsb.append("  xid=");
			wsb.append(packet.header.xid);
			wsb.append("  time=");
			wsb.append(StrDate.dateSimple());
			log.filewriteln(wsb);
			if (flagLoggingAnyPacket
				|| !(packet instanceof OpenFlowEchoPacket)
			) {
				wsb.setLength(0);
				wsb.append("SENT (xid: ");
				wsb.append(packet.header.xid);
				wsb.append(") =======================\r\n");
				try {
					wsb.append(OpenFlowPacketParser.dump(packet));
				} catch (Exception e2) { /* */ }
				wsb.append("============================\r\n\r\n");
				log.filewrite(wsb);
			}
		}
		synchronized (this) {
			cntSentPacket++;
		} // end synchronized
		
		// send and wait - return
		long t0 = System.currentTimeMillis();
		OpenFlowPacket p = null;
		// Sending while holding the record's monitor means the receive thread cannot notify until
		// this thread is inside wait, so the notification cannot slip in between send and wait.
		synchronized (epph) {
			try {
				connection.send(bOut);
			} catch (Exception e) {
				// A failed send removes the registration so no stale waiter stays in the table.
				tblExpectPacket.remove(epph);
				throw e;
			}
			long ms = System.currentTimeMillis() + timeoutReceive;
			long tms = timeoutReceive;
			for (;;) {
				try { epph.wait(tms); } catch (Exception e) { /* */ }
				if (bInterrupted) break;
				Object ooo = tblExpectPacket.get(epph);
				if (ooo instanceof OpenFlowPacket) {
					p = (OpenFlowPacket) ooo;
					break;
				}
				// Recomputes the remaining time after each wake-up; with a 3000 ms timeout and a
				// wake-up after 1000 ms without a reply, the next wait is about 2000 ms.
				tms = ms - System.currentTimeMillis();
				if (tms <= 0) break;
			}
		} // end synchronized
		// The entry is removed on every exit path, success or timeout, so the table only holds
		// outstanding waits.
		tblExpectPacket.remove(epph);
		if (p != null) {
			if (p instanceof OpenFlowErrorPacket) {
				String strReport = ((OpenFlowErrorPacket) p).getMessage();
				StringBuilder wsb = new StringBuilder();
				wsb.append(OpenFlowPacketParser.typeName(p.header.version, p.header.type));
				wsb.append(" occurs ");
				if (strReport != null) wsb.append(strReport);
				throw new OpenFlowException(wsb.toString());
			} else {
				// Round-trip time measured from just before the send, kept on the reply packet.
				p.lenReplyProcess = System.currentTimeMillis() - t0;
				if (bLoggingStatus) {
					StringBuilder wsb = new StringBuilder();
					wsb.append(prefixLog);
					wsb.append("process-time=");
					wsb.append(p.lenReplyProcess);
					wsb.append("ms : ");
					wsb.append(OpenFlowPacketParser.typeName(packet.header.version, packet.header.type));
					wsb.append(" -> ");
					wsb.append(OpenFlowPacketParser.typeName(p.header.version, p.header.type));
					log.filewriteln(wsb);
				}
			}
		}
		return p;
	}

	/**
	 * Waits for any message of the given version and type without sending anything; xid 0 in the
	 * key matches any incoming xid. It returns null on timeout or close and throws if an error
	 * message of that version arrives first.
	 */
	public OpenFlowPacket waitPacket(byte versionReply, byte typeReply, long timeoutReceive) throws Exception {
	
		ExpectPacketRecord epph =
			new ExpectPacketRecord(versionReply, typeReply, 0l, false);
		tblExpectPacket.putWait(epph);
		
		// wait - return
		OpenFlowPacket p = null;
		synchronized (epph) {
			long ms = System.currentTimeMillis() + timeoutReceive;
			long tms = timeoutReceive;
			for (;;) {
				try { epph.wait(tms); } catch (Exception e) { /* */ }
				if (bInterrupted) break;
				Object ooo = tblExpectPacket.get(epph);
				if (ooo instanceof OpenFlowPacket) {
					p = (OpenFlowPacket) ooo;
					break;
				}
				tms = ms - System.currentTimeMillis();
				if (tms <= 0) break;
			}
		} // end synchronized
		tblExpectPacket.remove(epph);
		if (p != null && p instanceof OpenFlowErrorPacket) {
			String strReport = ((OpenFlowErrorPacket) p).getMessage();
			StringBuilder wsb = new StringBuilder();
			wsb.append(OpenFlowPacketParser.typeName(p.header.version, p.header.type));
			wsb.append(" occurs ");
			if (strReport != null) wsb.append(strReport);
			throw new OpenFlowException(wsb.toString());
		}
		return p;
	}

	/**
	 * Tears the handler down: removes, strictly, the forward flow for each reserved plugin,
	 * choosing IPv4 for 4-byte addresses and IPv6 otherwise, then stops the launcher and the
	 * connection. It then sets bInterrupted and wakes every waiter so blocked callers return null.
	 * Flow removal comes first because it still needs the live connection.
	 */
	public void close() {
	
		synchronized (tblHandlerPlugin) {
			if (tblHandlerPlugin.size() > 0) {
				Set<Entry<RawAddrPort, OpenFlowHandlerPlugin>> entries = tblHandlerPlugin.entrySet();
				for (Entry<RawAddrPort, OpenFlowHandlerPlugin> entry: entries) {
					RawAddrPort rap = entry.getKey();
					try {
						doRemoveForward(
							(rap.address.length == 4) ? Ethernet2Frame.PROTOCOL_IPV4 : Ethernet2Frame.PROTOCOL_IPV6,
							rap.protocol,
							rap.address, 
							rap.port,
							true									   
						);
					} catch (Exception e) { /* */ }
				}
			}
		}
		launcher.toDie();
		connection.toDie();
		bInterrupted = true;
		ExpectPacketRecord[] waiters;
		// ExpectPacketTable methods lock the table object, so this takes the same lock to copy the
		// waiting keys; waiters are notified after the lock is released, each under its own
		// monitor as wait/notify requires.
		synchronized (tblExpectPacket) {
			waiters = tblExpectPacket.table.keySet().toArray(new ExpectPacketRecord[0]);
		}
		for (ExpectPacketRecord w : waiters) {
			synchronized (w) {
				try { w.notifyAll(); } catch (Exception e) { /* */ }
			}
		}
		
		synchronized (this) {
			try { notifyAll(); } catch (Exception e) { /* */ }
		}
	}

	/**
	 * Returns null before any connection has been created.
	 */
	public AddrPort getSwitchAddrPort() {

		// get connected IP address and port
		if (connection == null) return null;
		return connection.getRemoteAddrPort();
	}	

	public String getListExpectPacket() {
	
		// get expect packet list
		return tblExpectPacket.getList();
	}
	
	/**
	 * Uses the configured timeoutARP, in seconds, as the resolution timeout.
	 */
	public ArpCacheRecord doARP(byte[] chSrcMAC, byte[] chSrcIP, byte[] lwtarget, boolean bUseCache) throws Exception {
	
		// send ARP and wait for reply then return ArpCacheReocrd
		return doARP(chSrcMAC, chSrcIP, lwtarget, timeoutARP, bUseCache);
	}
	
	/**
	 * Resolves lwtarget to a MAC address and switch port. The first caller for an IP, or any
	 * caller with bUseCache false, becomes the initiator: it installs a temporary flow that sends
	 * ARP to the controller, then sends ARP requests and waits for dispatchPre to resolve the
	 * record. Other callers that find the record still reserved wait on it for the initiator's
	 * result. The result is null on timeout, on a cached failure or after close.
	 */
	public ArpCacheRecord doARP(byte[] chSrcMAC, 
								byte[] chSrcIP,
								byte[] lwtarget,
								int timeout,
								boolean bUseCache
	) throws Exception {
	
		ArpCacheRecord r = null;
		RawIpAddr ipa = new RawIpAddr(lwtarget);
		
		// find arp table
		boolean bInitiator = false;
		// The check and insert happen under the cache lock, so only one caller creates the
		// reserved record for a given IP.
		synchronized (tblArpCahce) {
			r = tblArpCahce.get(ipa);
			if (r == null) {
				bInitiator = true;
				r = new ArpCacheRecord(ArpCacheRecord.ARP_RESERVED);
				tblArpCahce.put(ipa, r);
			}
		}

		// try to resolve
		synchronized (r) {
			// With bUseCache true, a resolved record is returned at once and a failed one yields
			// null; any other type drops through to the shared-wait path below.
			if (r.type != ArpCacheRecord.ARP_RESERVED) {
				// arp for this ip address has already been resolved or has failed
				if (bUseCache) {
					// use old record if it has been resolved without exception
					if (r.type == ArpCacheRecord.ARP_RESOLVED) {
						return r;
					} else if (r.type == ArpCacheRecord.ARP_NOT_FOUND) {
						return null;
					}
				} else {
					// ignore old one and resend
					bInitiator = true;
					r.type = ArpCacheRecord.ARP_RESERVED;
				}
			}
			// The record's monitor is held for the whole send/wait loop except while inside
			// r.wait, which is also what lets dispatchPre lock it to deliver the reply.
			if (bInitiator) {
				// this is an initiator of ARP request for the specified target ip address
				
				// max length 42 = Ethernet header (14) + ARP packet (28)
				doAddControllerIn(Ethernet2Frame.PROTOCOL_ARP,
								  chSrcMAC,
								  timeout,
								  timeout,
								  OpenFlowHandler.PRIORITY_HIGHEST,
								  42,
								  true
				);
				byte[] bOut
					= ArpHeader.composeArpRequest(chSrcMAC, chSrcIP, lwtarget);

				// send - try number of times before timeout
				int retry = 0;
				// Number of sends spans about timeout seconds; for example, a timeout of 10 with a
				// 500 ms period gives 10*1000/500 = 20 sends, and the default 1000 ms period gives
				// 10. With a timeout of 0 the loop still sends once.
				int maxRetry = 0;
				if (periodARPresend == 1000) {
					maxRetry = timeout;
				} else {
					maxRetry = (timeout * 1000) / periodARPresend;
				}
				long tMS = 0l;
				for (;;) {
					if (bLoggingStatus) {
						StringBuilder wsb = new StringBuilder();
						wsb.append(prefixLog);
						wsb.append("ARP: send: target=");
						wsb.append(ipa.toString());
						wsb.append("  retry=");
						wsb.append(retry);
						wsb.append("  time=");
						wsb.append(StrDate.dateSimple());
						log.filewriteln(wsb);
					}
					doSendPacketOut(bOut);
					tMS = System.currentTimeMillis() + periodARPresend;
					long tmp = periodARPresend;
					for (;;) {
						try { r.wait(tmp); } catch (Exception e) { /* */ }
						if (bInterrupted) return null;
						if (r.type == ArpCacheRecord.ARP_RESOLVED) {
							if (bLoggingStatus) {
								StringBuilder wsb = new StringBuilder();
								wsb.append(prefixLog);
								wsb.append("ARP: resolved: target=");
								wsb.append(ipa.toString());
								wsb.append("  MAC-addr=");
								wsb.append(StrUtil.bytes2String(r.hw_addr, ':'));
								wsb.append("  OpenFlow-Port=");
								wsb.append(r.port);
								wsb.append("  time=");
								wsb.append(StrDate.dateSimple());
								log.filewriteln(wsb);
							}
							return r;
						}
						// Waits out the rest of the resend period after early wake-ups, then
						// resends.
						tmp = tMS - System.currentTimeMillis();
						if (tmp <= 0) break;
					} // end for
					retry++;
					if (retry >= maxRetry) break;
				} // end for
				// time out
				r.type = ArpCacheRecord.ARP_NOT_FOUND;
				if (r.flagShared) {
					try {
						r.notifyAll();
					} catch (Exception e2) { /* */ }
				}
			} else {
				// not first request
				r.flagShared = true;
				long tMS = timeout * 1000;
				long tRest = System.currentTimeMillis() + tMS;
				for (;;) {
					try { r.wait(tMS); } catch (Exception e) { /* */ }
					if (bInterrupted) return null;
					if (r.type == ArpCacheRecord.ARP_RESOLVED) {
						return r;
					} else if (r.type == ArpCacheRecord.ARP_NOT_FOUND) {			
						return null;
					}
					tMS = tRest - System.currentTimeMillis();
					if (tMS <= 0) break;
				} // end for
			}
			
			return null;
		} // end synchronized
	}

	/**
	 * Builds the address/protocol/port key and registers the plugin under it, replacing any plugin
	 * already registered for the same key.
	 */
	public void doReservePlugin(byte protocol, byte[] ipaddr, int port, OpenFlowHandlerPlugin plugin)
		throws Exception {
		
		doReservePlugin(new RawAddrPort(protocol, ipaddr, port), plugin);
	}

	public void doReservePlugin(RawAddrPort rap, OpenFlowHandlerPlugin plugin) throws Exception {
		
		synchronized (tblHandlerPlugin) {
			tblHandlerPlugin.put(rap, plugin);
		}
	}

	public void doCancelPlugin(byte protocol, byte[] ipaddr, int port) throws Exception {

		doCancelPlugin(new RawAddrPort(protocol, ipaddr, port));
	}
	
	/**
	 * Removing a key that is not present does nothing.
	 */
	public void doCancelPlugin(RawAddrPort rap) {

		synchronized (tblHandlerPlugin) {
			tblHandlerPlugin.remove(rap);
		}
	}
	
	/**
	 * Returns one line per reserved plugin with its key, class name and plugin name, separated by
	 * commas.
	 */
	public String listHandlerPlugin() {
	
		StringBuilder sb = new StringBuilder();
		OpenFlowHandlerPlugin plugin;
		synchronized (tblHandlerPlugin) {
			Set<Entry<RawAddrPort, OpenFlowHandlerPlugin>> set = tblHandlerPlugin.entrySet();
			for (Entry<RawAddrPort, OpenFlowHandlerPlugin> e: set) {
				plugin = e.getValue();
				sb.append(e.getKey().toString());
				sb.append(", ");
				sb.append(plugin.getClass().getName());
				sb.append(", ");
				sb.append(plugin.getName());
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}
	
	// ----------
	// ExpectPacketTable
	// ----------
	class ExpectPacketTable {
	
		/**
		 * Key is the waiting record; the value is the same record while waiting, or the arrived
		 * packet, which is how getList tells "waiting" from "received".
		 */
		private HashMap<ExpectPacketRecord, Object> table = null;
		
		public ExpectPacketTable(int capacity) {
			
			this.table = new HashMap<ExpectPacketRecord, Object>(capacity);
		}
		
		/**
		 * Registers a wait by mapping the record to itself, which is the object the waiting thread
		 * later waits on.
		 */
		public synchronized void putWait(ExpectPacketRecord ppr) {
			table.put(ppr, ppr);
		}
		
		/**
		 * Stores the reply under the matching entry; the existing key object is kept, so the
		 * waiter's record stays in the table.
		 */
		public synchronized void putPacket(ExpectPacketRecord ppr, OpenFlowPacket packet) {
			table.put(ppr, packet);
		}
		
		public synchronized Object get(ExpectPacketRecord ppr) {
			return table.get(ppr);
		}
		
		public synchronized void remove(ExpectPacketRecord ppr) {
			table.remove(ppr);
		}
		
		public synchronized int size() {
			return table.size();
		}
		
		public synchronized String getList() {
			Set<Entry<ExpectPacketRecord, Object>> entries = table.entrySet();
			ExpectPacketRecord ppr;
			StringBuilder sb = new StringBuilder();
			for (Entry<ExpectPacketRecord, Object> entry: entries) {
				ppr = entry.getKey();
				sb.append(ppr.xid);	// xid
				sb.append(", ");
				sb.append(OpenFlowPacketParser.typeName(ppr.version, ppr.type));
				sb.append(", ");
				sb.append(ppr.version);	// version
				sb.append(", ");
				if (entry.getValue() instanceof OpenFlowPacket) {
					sb.append("received\r\n");
				} else {
					sb.append("waiting\r\n");
				}
			}
			return sb.toString();
		}
	} // end ExpectPacketTable


	// ----------
	// ExpectPacketRecord
	// ----------
	class ExpectPacketRecord {

		/**
		 * Match key for an expected message; xid 0 acts as a wildcard and bError lets an error
		 * message match any type.
		 */
		public byte version = 0;
		public byte  type = 0;
		public long  xid = 0l;
		public boolean bError = false;
		
		/**
		 * Any version other than 1 is stored as versionAcceptUnknownAs, so records built for
		 * unknown versions all compare equal on version.
		 */
		public ExpectPacketRecord(byte version, byte type, long xid, boolean bError) {
			// OpenFlow version 0x01
			if (version != 1)
				this.version = OpenFlowPacketParser.versionAcceptUnknownAs;
			else
				this.version = version;
			this.type = type;
			this.xid = xid;
			this.bError = bError;
		}
		
		/**
		 * Only the version is hashed, since equals() may ignore the type and treats an xid of 0
		 * as matching any xid.
		 */
		public int hashCode() {
			return (int) version;
		}
		
		/**
		 * Matches when versions agree, the types agree unless either record is an error, and the
		 * xids agree unless either is 0. For example, a waiter (version 1, type T, xid 5, no
		 * error) equals an incoming error record (version 1, any type, xid 5, bError true), which
		 * is how an error reply reaches its requester.
		 */
		public boolean equals(Object object) {
			if (object instanceof ExpectPacketRecord) {
				ExpectPacketRecord o = (ExpectPacketRecord) object;
				return (
					(bError || o.bError || type == o.type)
					&& version == o.version
					&& (xid == 0l || o.xid == 0l || xid == o.xid)
				);
			}
			return false;
		}
	} // end ExpectPacketRecord

} // end OpenFlowHandler
