package com.galvetix.net;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Port mappings made on the router by RouterCtrl. A mapping whose owner is gone can be kept
 * on the router as "cached" (marked for reuse) and handed to a new owner later, as long as it
 * is younger than the cache period.
 */
public class PortMapTable extends ArrayList<PortMap> {
	private static final long serialVersionUID = 1L;

	/** maximum number of cached mappings */
	public static int sizeCache = 24;

	/** a cached mapping older than this (ms) is not handed out again */
	public static long periodCache = 24 * 60 * 60 * 1000L;

	/** number of cached mappings in this table */
	public int cntCache = 0;

	public static void setCacheSize(int size) {
		sizeCache = size;
	}

	public static void setCachePeriod(long period) {
		periodCache = period;
	}

	/**
	 * internal address of a mapping
	 * @param protocol - "UDP" or "TCP" (any case)
	 * @param portEx - external port
	 * @return internal address, null if not mapped
	 */
	public synchronized AddrPort get(String protocol, int portEx) {
		PortMap pm = find(protocol, portEx);
		return pm != null ? pm.apInternal : null;
	}

	private PortMap find(String protocol, int portEx) {
		for (int i = 0; i < size(); i++) {
			PortMap pm = get(i);
			if (pm != null && pm.portEx == portEx && pm.protocol.equalsIgnoreCase(protocol)) {
				return pm;
			}
		}
		return null;
	}

	/**
	 * removes a mapping
	 * @return removed mapping, null if none
	 */
	public synchronized PortMap delete(String protocol, int portEx) {
		PortMap pm = find(protocol, portEx);
		if (pm != null) {
			remove(indexOf(pm));
		}
		return pm;
	}

	public synchronized PortMap remove(int index) {
		PortMap pm = super.remove(index);
		if (pm != null && pm.bCached) {
			cntCache--;
		}
		return pm;
	}

	/**
	 * marks every mapping of the owner for reuse
	 * @param owner - mapping owner that ends
	 */
	public synchronized void setcache(Object owner) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < size(); i++) {
			PortMap pm = get(i);
			if (pm != null && pm.owner == owner && !pm.bCached) {
				pm.bCached = true;
				pm.owner = null;
				pm.timeMapped = now;
				cntCache++;
			}
		}
	}

	/**
	 * hands a cached mapping (with its pair) to a new owner
	 * @param owner - new owner
	 * @return the mapping, null if none is cached
	 */
	public synchronized PortMap reallocCachedPort(Object owner) {
		return realloc(owner, null, -1);
	}

	/**
	 * hands the cached mapping of an internal address to a new owner
	 * @param owner - new owner
	 * @param ipTo - internal IP address
	 * @param portTo - internal port
	 * @return the mapping, null if none is cached
	 */
	public synchronized PortMap reallocCachedPort(Object owner, InetAddress ipTo, int portTo) {
		return realloc(owner, ipTo, portTo);
	}

	private PortMap realloc(Object owner, InetAddress ipTo, int portTo) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < size(); i++) {
			PortMap pm = get(i);
			if (pm == null || !pm.bCached || now - pm.timeMapped > periodCache) {
				continue;
			}
			// the lower map of a couple is handed out; the upper one goes with it
			if (pm.pair != null && pm.pair.portEx < pm.portEx) {
				continue;
			}
			if (ipTo != null && (pm.apInternal.port != portTo || !ipTo.equals(pm.apInternal.getInetAddr()))) {
				continue;
			}
			take(pm, owner);
			if (pm.pair != null && pm.pair.bCached) {
				take(pm.pair, owner);
			}
			return pm;
		}
		return null;
	}

	private void take(PortMap pm, Object owner) {
		pm.bCached = false;
		pm.owner = owner;
		cntCache--;
	}

	/** one line per mapping */
	public synchronized String makeList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			PortMap pm = get(i);
			if (pm == null) {
				continue;
			}
			sb.append(pm.toString());
			if (pm.bCached) {
				sb.append(" (cached)");
			}
			sb.append("\r\n");
		}
		sb.append("total=").append(size()).append(" cached=").append(cntCache);
		return sb.toString();
	}
}
