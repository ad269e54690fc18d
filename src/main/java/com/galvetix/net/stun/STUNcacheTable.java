/*
 * Keeps STUNresult entries keyed by local port, treating an entry as live while its update time
 * plus interval is still ahead of now. get removes and hides an expired entry on lookup. put first
 * runs refreshCache, which sweeps expired entries only once the table holds more than
 * CACHE_REFRESH_THRESHOLD of them. makeList also drops expired entries while it lists the rest
 * with their remaining lifetime.
 */
package com.galvetix.net.stun;

import com.galvetix.str.StrDate;

import java.util.Enumeration;
import java.util.Hashtable;

// hash table used as a cache of STUN results in STUNclient, keyed by local port

public class STUNcacheTable extends Hashtable {

	public static final int CACHE_REFRESH_THRESHOLD = 300;
	public static final int TIME_INTERVAL = 1000 * 60 * 10; // 10 minutes

	public long interval = TIME_INTERVAL;

	STUNresult get(int port) {
		Integer iport = port;
		STUNresult result = (STUNresult) super.get(iport);
		if (result != null) {
			// With the default interval of 600000 ms, an entry updated at time t is returned until
			// t + 600000, and the first lookup after that removes it.
			if (result.update + interval > System.currentTimeMillis()) return result;
			super.remove(iport);
		}
		return null;
	}

	STUNresult remove(int port) {
		return (STUNresult) super.remove(port);
	}

	STUNresult put(int port, STUNresult result) {
		refreshCache();
		return (STUNresult) super.put(port, result);
	}

	public void refreshCache() {
		if (super.size() <= CACHE_REFRESH_THRESHOLD) return;

		long now = System.currentTimeMillis();
		Enumeration enRslt = super.elements();
		while (enRslt.hasMoreElements()) {
			STUNresult cache = (STUNresult) enRslt.nextElement();
			if (cache.update + interval < now) {
				super.remove(cache.port);
			}
		}
	}

	public String makeList() {
		long time_rest;
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();

		Enumeration enCache = super.elements();
		while (enCache.hasMoreElements()) {
			STUNresult cache = (STUNresult) enCache.nextElement();
			time_rest = cache.update + interval - now;
			if (time_rest < 0L) {
				super.remove(cache.port);
				continue;
			}
			sb.append(cache.port);
			sb.append(" = ");
			sb.append(cache.apMapped.toString());
			sb.append(" (");
			sb.append(StrDate.timeLength(time_rest));
			sb.append(")\n");
		}
		return sb.toString();
	}

}
