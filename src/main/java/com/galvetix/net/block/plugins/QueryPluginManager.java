/*
 * Runs query plugins over addresses in a background thread and hands any address a plugin flags to
 * the BlockListManager. The constructor loads the plugins and sizes the queue and the optional
 * cache; doQuery feeds the queue, and run drains it. The cache acts as a dedupe set: an address is
 * not removed from it after a clean verdict, so repeat requests for it are dropped, and it is
 * removed once it is blocked.
 */
package com.galvetix.net.block.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.HashCache;
import com.galvetix.common.Logging;
import com.galvetix.net.block.BlockListManager;
import com.galvetix.thread.ThreadCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/***
 *   QueryPluginManager
 */
public class QueryPluginManager extends ThreadCommon {

	/**
	 * Used when the queue size setting is absent.
	 */
	static final int DEFAULT_SIZE_QUEUE = 128;		/** 128 entries */
	/*
	 *   This is the cache size.
	 */
	static final int DEFAULT_SIZE_CACHE = 64;

	/**
	 * System plugins are listed first, so they are asked first for each address.
	 */
	private QueryPlugin[] arrQueryPlugin = null;
	/***  
	 *   This is queue
	 */
	private LinkedBlockingQueue queue = null;

	// It is cache
	private Set setCache = null;

	private BlockListManager mgr = null;

	public QueryPluginManager(BlockListManager pmgr, Envrnmt env, Logging log) throws Exception {
		mgr = pmgr;
		QueryPlugin plugin = null;
		String name = null;
		ArrayList listP = new ArrayList();
		// Plugins are read from keys numbered from 1 up to the first missing number, so a gap ends
		// the list.
		for (int id=1; ; id++) {
			if ((name = env.getStrTrim("net.block.query.plugin.system." + id)) == null) {
				break;
			}
			try {
				plugin = (QueryPlugin) Class.forName(name).newInstance();
				plugin.init(env.pr);
				listP.add(plugin);

				if (log != null) {
					log.filewriteln("blockmgr: Query-Plugin: loaded: " + name);
				}
			} catch (Throwable er) {
				// A class that fails to load or init is logged and left out without stopping the
				// rest.
				if (log != null) {
					log.filewriteln("blockmgr: Query-Plugin: error: " + name +
						"  ex=" + er.toString());
				}
			}
		}
		for (int id=1; ; id++) {
			if ((name = env.getStrTrim("net.block.query.plugin." + id)) == null) {
				break;
			}
			try {
				plugin = (QueryPlugin) Class.forName(name).newInstance();
				plugin.init(env.pr);
				listP.add(plugin);

				if (log != null) {
					log.filewriteln("blockmgr: Query-Plugin: loaded: " + name);
				}
			} catch (Throwable er) {
				if (log != null) {
					log.filewriteln("blockmgr: Query-Plugin: error: " + name +
						"  ex=" + er.toString());
				}
			}
		}
		// Zero usable plugins makes construction fail.
		if (listP.size() == 0) {
			throw new Exception("No Query-Plugin loaded");
		}
		arrQueryPlugin = new QueryPlugin[listP.size()];
		listP.toArray(arrQueryPlugin);

		queue = new LinkedBlockingQueue<String>(
								env.getInt("net.block.query.plugin.queue.size", 
														DEFAULT_SIZE_QUEUE));
		int sizeCache = env.getInt("net.block.query.plugin.cache.size", 
														DEFAULT_SIZE_CACHE);
		// A size of zero or less disables the cache and its dedupe.
		if (sizeCache > 0) {
			setCache = Collections.newSetFromMap(
										new HashCache<String, Boolean>(sizeCache));
		}
	}
	private void close() {

		for (QueryPlugin plugin : arrQueryPlugin) {
			try {
				plugin.close();
			} catch (Throwable er) {
			}
		}
	}
	/**
	 * interrupt breaks a waiting take(), and run's catch lets the loop check isRunning again.
	 */
	public void toDie() {
		super.toDie();
		try {
			this.interrupt();
		} catch (Throwable ignore) {
		}
	}
	/***
	 *   It is called to dispatch an IP address to be judged.
	 *
	 *   @param ip   The target IP address
	 */
	public void doQuery(String ip) {
		// A full queue drops the address before it is put in the cache.
		if (queue.remainingCapacity() == 0) {
			return;					//  Discarded
		}
		if (setCache != null) {
			synchronized (setCache) {
				if (setCache.contains(ip)) {
					return;			//  Discarded
				} else {
					setCache.add(ip);
				}
			}
		}
		queue.offer(ip);
	}

	public void run() {
		String ip = null;
		while (isRunning()) {
			try {
				ip = (String) queue.take();
				for (QueryPlugin plugin : arrQueryPlugin) {
					try {
						if (plugin.query(ip) == 1) {

							// Found the malicious IP address
							mgr.addBlockIPaddr(ip, "QueryPlugin: " + plugin.getClass().getName());
							// Removing the blocked address from the cache lets a later doQuery for
							// it reach the plugins again.
							if (setCache != null) {
								synchronized (setCache) {
									setCache.remove(ip);
								}
							}
							// Later plugins are not asked once one has flagged the address.
							break;
						}
					} catch (Throwable ignore) {
					}
				} 
			} catch (Throwable error) {
			}
		}
		close();
	}
	/**
	 * Snapshots the cache, when enabled, under [cache], then the waiting queue under [queue], one
	 * address per line.
	 */
	public synchronized String makeList() {

		StringBuilder bufs = new StringBuilder();
		String[] array = null;

		if (setCache != null) {
			synchronized (setCache) {
				array = new String[setCache.size()];
				setCache.toArray(array);
			}
			bufs.append("[cache]\r\n");
			for (String elm : array) {
				bufs.append(elm);
				bufs.append("\r\n");
			}
		}
		array = new String[queue.size()];
		queue.toArray(array);
		bufs.append("[queue]\r\n");
		for (String elm : array) {
			bufs.append(elm);
			bufs.append("\r\n");
		}
		return bufs.toString();
	}
}
