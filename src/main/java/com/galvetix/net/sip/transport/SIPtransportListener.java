/*
 * Registry of SIP transports and their connections, kept in one static map shared by all
 * listeners. Listeners register under their upper-case transport type. Connections register under
 * "TYPE:addr:port" for their remote address and, optionally, a followable address.
 * obtainConnection reuses a live registered connection or asks the protocol's listener to create
 * one, and removeConnection unregisters and closes a connection. Static synchronized methods and
 * the synchronized(SIPtransportListener.class) blocks share the same class lock.
 */
package com.galvetix.net.sip.transport;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SIPtransportListener extends SIPtransportBase {

	public abstract SIPtransportConnection createConnection(AddrPort apRemote) throws Exception;
	public abstract SIPtransportConnection createConnection(AddrPort apRemote, Envrnmt envrnmt) throws Exception;
	
	/**
	 * Holds listeners and connections alike; listener keys are bare type names, while connection
	 * keys carry ':' separators.
	 */
	static HashMap tblObject = new HashMap();
	/**
	 * Readable list such as "UDP(5060), TCP(5060)", built up by putTransportListener.
	 */
	static String szSupportTransports = null;

	public static String getSupportList() {
		return szSupportTransports;
	}
	
	/**
	 * The type is added to the support list only when no listener was registered for it before.
	 * Registering again replaces the listener but leaves the list unchanged.
	 */
	public void putTransportListener(int port) {
		String p = getTransportType().toUpperCase();
		synchronized (SIPtransportListener.class) {
			if (tblObject.put(p, this) == null) {
				// Not already configured.
				if (szSupportTransports == null) {
					szSupportTransports = p + '(' + port + ')';
				}
				else {
					szSupportTransports += (", " + p + '(' + port + ')');
				}
			}
		}
	}
	
	public void removeTransportListener() {
		String p = getTransportType().toUpperCase();
		synchronized (SIPtransportListener.class) {
			tblObject.remove(p);
		}
	}
	
	public static synchronized SIPtransportListener getTransportListener(String protocol) {
		SIPtransportListener ret = null;
		ret = (SIPtransportListener) tblObject.get(protocol.toUpperCase());
		return ret;
	}

	/**
	 * The key is the upper-case type, remote address and port, as in "TCP:host:5060". A later
	 * connection with the same key replaces this one.
	 */
	public static synchronized void putConnection(SIPtransportConnection thread) {
		AddrPort ap = thread.getRemoteAddrPort();
		StringBuilder sb = new StringBuilder(ap.szAddr.length() + 10);
		sb.append(thread.getTransportType().toUpperCase());
		sb.append(':');
		sb.append(ap.szAddr);
		sb.append(':');
		sb.append(ap.port);
		tblObject.put(sb.toString(), thread);
	}

	public static synchronized void putConnectionFollowable(SIPtransportConnection thread) {
		AddrPort ap = thread.getFollowableAddrPort();
		StringBuilder sb = new StringBuilder(ap.szAddr.length() + 10);
		sb.append(thread.getTransportType().toUpperCase());
		sb.append(':');
		sb.append(ap.szAddr);
		sb.append(':');
		sb.append(ap.port);
		tblObject.put(sb.toString(), thread);
	}

	/**
	 * The followable key is removed only when it differs from the remote key and still maps to
	 * this connection, since another connection may have taken it over. The connection is then
	 * closed through clear.
	 */
	public static synchronized void removeConnection(SIPtransportConnection thread) {
		String t = thread.getTransportType().toUpperCase();

		AddrPort ap_remote = thread.getRemoteAddrPort();
		StringBuilder sb = new StringBuilder(ap_remote.szAddr.length() + 10);
		sb.append(t);
		sb.append(':');
		sb.append(ap_remote.szAddr);
		sb.append(':');
		sb.append(ap_remote.port);
		tblObject.remove(sb.toString());

		AddrPort ap_follow = thread.getFollowableAddrPort();
		if (!ap_remote.equals(ap_follow)) {
			sb = new StringBuilder(ap_follow.szAddr.length() + 10);
			sb.append(t);
			sb.append(':');
			sb.append(ap_follow.szAddr);
			sb.append(':');
			sb.append(ap_follow.port);
			if (thread == tblObject.get(sb.toString())) {
				tblObject.remove(sb.toString());
			}
		}
		
		thread.clear();
	}

	/**
	 * A closed connection still in the table is reported as null, so callers create a fresh one.
	 */
	public static synchronized SIPtransportConnection getConnection(String protocol,
			AddrPort apRemote) {
		SIPtransportConnection ret = null;
		StringBuilder sb = new StringBuilder(apRemote.szAddr.length() + 10);
		sb.append(protocol.toUpperCase());
		sb.append(':');
		sb.append(apRemote.szAddr);
		sb.append(':');
		sb.append(apRemote.port);
		ret = (SIPtransportConnection) tblObject.get(sb.toString());
		if (ret != null && ret.isClosed()) {
			return null;
		}
		return ret;
	}
	
	/**
	 * Scans listeners and connections one by one, matching the tid field.
	 */
	public static synchronized SIPtransportBase getByTid(long id) {
		Iterator ite = tblObject.values().iterator();
		while (ite.hasNext()) {
			SIPtransportBase out = (SIPtransportBase) ite.next();
			if (out.tid == id)
				return out;
		}
		return null;
	}
	
	public static SIPtransportConnection obtainConnection(String protocol, AddrPort apRemote) throws Exception {
		return obtainConnection(protocol, apRemote, null, true);
	}
	
	public static SIPtransportConnection obtainConnection(String protocol, AddrPort apRemote, 
				Envrnmt envrnmt) throws Exception {
		return obtainConnection(protocol, apRemote, envrnmt, true);
	}

	/**
	 * Passing reuse as false skips the lookup, so a new connection is always created.
	 */
	public static SIPtransportConnection obtainConnection(String protocol, AddrPort apRemote, 
				Envrnmt envrnmt, boolean reuse) throws Exception {
		SIPtransportConnection trns_connect = null;
		if (reuse) {
			trns_connect = SIPtransportListener.getConnection(protocol, apRemote);
		}
		if (trns_connect == null) {
			trns_connect = SIPtransportListener.createConnection(protocol, apRemote, envrnmt);
		}
		return trns_connect;
	}

	/**
	 * Calls toDie on every registered entry while holding the class lock; toDie stops each thread
	 * and closes it.
	 */
	public static synchronized void closeAll() {
    	Iterator ite = tblObject.values().iterator();
    	while (ite.hasNext()) {
    		((SIPtransportBase) ite.next()).toDie();
    	}
	}
	
	public static synchronized Object[] getList() {
		return tblObject.values().toArray();
	}

	public static SIPtransportConnection createConnection(String protocol, AddrPort apRemote) throws Exception {
		return createConnection(protocol, apRemote, null);
	}
	
	/**
	 * Throws ConnectException when no listener is registered for the protocol. A null envrnmt
	 * selects the one-argument factory.
	 */
	public static SIPtransportConnection createConnection(String protocol, AddrPort apRemote, Envrnmt envrnmt) throws Exception {
		SIPtransportConnection ret = null;
		SIPtransportListener trns_listener = getTransportListener(protocol);
		if (trns_listener == null) {
			throw new ConnectException("unsupported transport: " + protocol);
		}
		if (envrnmt != null) {
			ret = trns_listener.createConnection(apRemote, envrnmt);
		}
		else {
			ret = trns_listener.createConnection(apRemote);
		}
		return ret;
	}

}
