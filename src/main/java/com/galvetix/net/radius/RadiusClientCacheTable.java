/*
 * Keeps a process-wide pool of RadiusClient objects as a singly linked stack of RadiusClientCache
 * nodes. init stores the server settings, get pops a cached client or opens a new one, and put
 * pushes it back or closes it; each successful get should be paired with one put. cntOpenedPort
 * counts every open client, whether lent out or cached. Creation is bounded by maxOpenedPort,
 * while maxCachedPort limits how many clients stay open after being returned.
 */
package com.galvetix.net.radius;

import net.sourceforge.jradiusclient.RadiusClient;
import net.sourceforge.jradiusclient.exception.RadiusException;

public class RadiusClientCacheTable
{
	private static RadiusClientCache cacheStart = null;
	static int maxCachedPort = 100;
	static int maxOpenedPort = 1024;
	static int cntOpenedPort = 0;

	static String hostRadius = null;
	static String sharedSecret = null;
	static int portAuth = 1812;
	static int portAcct = 1813;
	static int timeoutSocket = 3000;

	public static synchronized void init(
			String hostRadius, int portAuth, int portAcct, String sharedSecret, int timeoutSocket)
	{
		// First call wins; later calls are ignored once a host is stored.
		if (RadiusClientCacheTable.hostRadius == null) {
			RadiusClientCacheTable.hostRadius = hostRadius;
			RadiusClientCacheTable.portAuth   = portAuth;
			RadiusClientCacheTable.portAcct   = portAcct;
			RadiusClientCacheTable.sharedSecret = sharedSecret;
			RadiusClientCacheTable.timeoutSocket = timeoutSocket;
		}
	}

	public static void setMaxCachedPort(int max)
	{
		maxCachedPort = max;
	}

	public static void setMaxOpenedPort(int max)
	{
		maxOpenedPort = max;
	}

	public static RadiusClientCache get() throws Exception
	{
		synchronized (RadiusClientCacheTable.class) {
			if (cacheStart != null) {
				RadiusClientCache cache = cacheStart;
				if (cacheStart.next != null) {
					cacheStart = cacheStart.next;
					cache.next = null;
				} else
					cacheStart = null;
				return cache;
			}

			// E.g. with the default limit of 1024 and no cached client, the get that would open
			// the 1025th client throws.
			if (cntOpenedPort >= maxOpenedPort)
				throw new RadiusException("Reached the max number of ports");
			cntOpenedPort++;
		}

		// The slot is reserved under the lock, but the client is built outside it so a slow socket
		// setup does not block other threads; if construction fails, the reservation is undone
		// before rethrowing.
		RadiusClientCache cache = new RadiusClientCache();
		try {
			cache.rc = new RadiusClient(
				hostRadius, portAuth, portAcct, sharedSecret, timeoutSocket);
		} catch (Exception e) {
			synchronized (RadiusClientCacheTable.class) {
				cntOpenedPort--;
			}
			throw e;
		}

		return cache;
	}

	public static synchronized void put(RadiusClientCache cache)
	{
		// Closes instead of caching while more than maxCachedPort are open: with the default 100
		// and 101 open, the returned client is closed and the count drops to 100.
		if (cntOpenedPort > maxCachedPort) {
			cache.rc.closeSocket();
			cntOpenedPort--;
		} else {
			if (cacheStart == null)
				cacheStart = cache;
			else {
				cache.next = cacheStart;
				cacheStart = cache;
			}
		}
	}

	/**
	 * Lists each cached client's local port on its own line, then the cached and opened totals.
	 */
	public static synchronized String list()
	{
		RadiusClientCache cache = cacheStart;
		StringBuilder strb = new StringBuilder();
		int cntCached = 0;

		while (cache != null) {
			strb.append(cache.rc.getLocalPort());
			strb.append("\n");
			cache = cache.next;
			cntCached++;
		}

		strb.append("cached=");
		strb.append(cntCached);
		strb.append("\n");
		strb.append("opened=");
		strb.append(cntOpenedPort);
		strb.append("\n");

		return strb.toString();
	}

	public static synchronized int sizeCachedPort()
	{
		RadiusClientCache cache = cacheStart;
		int cntCached = 0;

		while (cache != null) {
			cache = cache.next;
			cntCached++;
		}

		return cntCached;
	}

	/**
	 * Reads the counter without taking the class lock.
	 */
	public static int sizeOpenedPort()
	{
		return cntOpenedPort;
	}
}
