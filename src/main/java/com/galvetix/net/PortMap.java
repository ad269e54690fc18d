package com.galvetix.net;

import java.net.DatagramSocket;

/**
 * This class keeps a bind between internal ip:port and external ip:port. Every packet between
 * external ip:port and internal ip:port has same external ip:port. This class has these
 * information.
 *
 */
public class PortMap {
	public Object owner = null;
	public String protocol = null;
	public int portEx = -1;
	public AddrPort apInternal = null;
	public PortMap pair = null;
	public boolean bCached = false;
	public long timeMapped = 0;
	public Object socket = null;

	public PortMap(Object owner, String protocol, int portEx,
			AddrPort internal) {
		this.owner = owner;
		this.protocol = protocol;
		this.portEx = portEx;
		this.apInternal = internal;
		// Mapping time is taken at construction, in milliseconds.
		this.timeMapped = System.currentTimeMillis();
	}

	/**
	 * UDP channel used with this mapping will be closed by this method.
	 */
	public void close() {
		// Only a DatagramSocket is closed; any other socket object is just released.
		if (socket instanceof DatagramSocket) {
			DatagramSocket ds = (DatagramSocket) socket;
			try {
				if (!ds.isClosed()) {
					ds.close();
				}
			} catch (Exception ign) {
			}
		}
		socket = null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(34);
		sb.append(protocol);
		sb.append('/');
		sb.append(portEx);
		sb.append(" -> ");
		// apInternal must be non-null here. Protocol "udp" and portEx 5060 give "udp/5060 -> "
		// followed by apInternal's text.
		sb.append(apInternal.toString());
		return sb.toString();
	}
}
