/*
 * Base of the DNS resolvers: holds shared settings and a cache table from lowercased names to
 * ResolvedRecord entries, while subclasses do the lookups. init must run first, since it creates
 * tableCache and every cache method locks on that object. refreshCache may be entered with that
 * lock already held by a subclass's insert path, which works because Java monitors are reentrant.
 */
package com.galvetix.net.dns;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.ipv6.IPv6Info;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

public abstract class DnsResolver {

	public static final int TIMEOUT_REQUEST = 800; //0.8sec
	public static final int RETRY_REQUEST = 3;
	
	protected HashMap tableCache = null;
	public static final int CACHE_SIZE = 64;
	protected int sizeCache = CACHE_SIZE;
	public static final int CACHE_PERIOD_SUCCEED = 3600; //host which succeeded resolving: 3600 sec = 1 hour
	protected long timeCacheSucceed = CACHE_PERIOD_SUCCEED * 1000; // ms
	public static final int CACHE_PERIOD_UNKNOWN = 600;  //host which unknown: 600 sec = 10 min
	protected long timeCacheUnknown = CACHE_PERIOD_UNKNOWN * 1000; // ms
	public static final int CACHE_PERIOD_ERROR = 10; //host which but failed resolving: 10 sec
	protected long timeCacheError = CACHE_PERIOD_ERROR * 1000; // ms
	public static final int USAGE_TYPE_A = 1;
	public static final int USAGE_TYPE_AAAA = 2;
	public static final int USAGE_TYPE_SRV = 4;
	public static final int USAGE_TYPE_ANY = 8;
	public static final int USAGE_TYPE_A_N_AAAA = 3; //USAGE_TYPE_A | USAGE_TYPE_AAAA
	/**
	 * Bit set of USAGE_TYPE flags; the default 1 | 2 | 4 = 7 enables A, AAAA and SRV until init
	 * replaces it.
	 */
	protected int typeUsage = USAGE_TYPE_A_N_AAAA | USAGE_TYPE_SRV;
	
	protected Pattern patFilterUnknown = null;

	protected int algorithm = 0;

	/**
	 * With settings, typeUsage is rebuilt from scratch: AAAA needs IPv6Info.use as well as its own
	 * flag, and the load-balance options are read only when SRV is enabled.
	 */
	protected void init(Envrnmt envrnmt) throws Exception {
		if (envrnmt!=null) {
			sizeCache = envrnmt.getInt("net.dns.cache.size", CACHE_SIZE);
			int opt = 0; 
			boolean flag = envrnmt.getFlag("net.dns.a", true);
			if (flag) {
				opt |= USAGE_TYPE_A;
			}
			if (IPv6Info.use && envrnmt.getFlag("net.dns.aaaa", true)) {
				opt |= USAGE_TYPE_AAAA;
			}
			flag = envrnmt.getFlag("net.dns.srv", true);
			if (flag) {
				opt |= USAGE_TYPE_SRV;
				// Load-Balance
				algorithm = envrnmt.getInt("net.dns.srv.loadbalance", 0);
				AddrPortSrv.lenSuspend = envrnmt.getLong("net.dns.srv.period.error.suspend", AddrPortSrv.lenSuspend);
			}
			typeUsage = opt;
			String strFilter = envrnmt.getStr("net.dns.filter.pattern");
			if (strFilter!=null) {
				patFilterUnknown = Pattern.compile(strFilter); // throws PatternSyntaxException
			}
		}
		// Created on both paths; sizeCache is only the initial capacity here, and the subclass
		// checks the limit before inserts.
		tableCache = new HashMap(sizeCache);
	}
	
	public void setCacheTimeSucceed(long ms) {
		timeCacheSucceed = ms;
	}

	public void setCacheTimeUnknown(long ms) {
		timeCacheUnknown = ms;
	}

	public void setCacheTimeError(long ms) {
		timeCacheError = ms;
	}
	
	public void setUsageType(int i) {
		typeUsage = i;
	}

	/**
	 * Keys are collected during the scan and removed after it, since removing from the map while
	 * iterating its values view would throw ConcurrentModificationException.
	 */
	public void refreshCache() {
		synchronized (tableCache) {
			Iterator itC = tableCache.values().iterator();
			LinkedList listRemove = new LinkedList();
			ResolvedRecord minTime = null;
			long now = System.currentTimeMillis();
			while (itC.hasNext()) {
				ResolvedRecord recordD = (ResolvedRecord)itC.next();
				if (recordD.timeExpire < now) {
					listRemove.add(recordD.hostname);
				} else {
					if (minTime==null) {
						minTime = recordD;
					} else if (recordD.timeExpire < minTime.timeExpire) {
						minTime = recordD;
					}
				}
			}
			// If any entries have expired, all of them are removed; otherwise only the live entry
			// nearest expiry goes, so a non-empty table always shrinks. Example: expiries now-5,
			// now+10 and now+20 remove only the first; expiries now+10 and now+20 remove the
			// now+10 one.
			if (listRemove.size() > 0) {
				Iterator itR = listRemove.iterator();
				while (itR.hasNext()) {
					tableCache.remove((String)itR.next());
				}
			} else if (minTime!=null) {
				tableCache.remove(minTime.hostname);
			}
		}
	}
	
	/**
	 * One line per entry: name, status (Succeed, the exception message or UnknownHost), then
	 * "Expired, 0" or Active with the remaining milliseconds, then the address list.
	 */
	public String cacheList() {
		StringBuilder buf = new StringBuilder();
		synchronized (tableCache) {
			Iterator it = tableCache.values().iterator();
			long now = System.currentTimeMillis();
			while (it.hasNext()) {
				ResolvedRecord record = (ResolvedRecord)it.next();
				buf.append(record.hostname);
				buf.append(", ");
				if (record.isExistHost()) {
					buf.append("Succeed");
				} else {
					if (record.exception!=null) {
						buf.append(record.exception.getMessage());
					} else {
						buf.append("UnknownHost");
					}
				}
				buf.append(", ");
				if (record.timeExpire < now) {
					buf.append("Expired, 0");
				} else {
					buf.append("Active, ");
					buf.append(record.timeExpire - now);
				}
				buf.append(", ");
				buf.append(record.getListString());
				buf.append("\n");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Same layout, but for SRV entries only, with Succeed or NG as the status and the record's
	 * string form on a second line.
	 */
	public String cacheListSRV() {
		StringBuilder buf = new StringBuilder();
		synchronized (tableCache) {
			Iterator it = tableCache.values().iterator();
			long now = System.currentTimeMillis();
			while (it.hasNext()) {
				Object objRecord = it.next();
				if (objRecord instanceof ResolvedSrvRecord) {
					ResolvedSrvRecord record = (ResolvedSrvRecord)objRecord;
					buf.append(record.hostname);
					buf.append(", ");
					if (record.isExistHost()) {
						buf.append("Succeed");
					} else {
						buf.append("NG");
					}
					buf.append(", ");
					if (record.timeExpire < now) {
						buf.append("Expired, 0");
					} else {
						buf.append("Active, ");
						buf.append(record.timeExpire - now);
					}
					buf.append("\n");
					buf.append(record.toString());
					buf.append("\n");
				}
			}
		}
		return buf.toString();
	}
	
	/**
	 * The lowercased argument is used as the cache key as is, so it must equal the
	 * service-plus-domain key that resolveSRV stored. The table lock is released before the error
	 * is reported.
	 */
	public boolean reportErrorSRV(String domain, String target) {
		ResolvedSrvRecord srvRecord;
		synchronized (tableCache) {
			srvRecord = (ResolvedSrvRecord)tableCache.get(domain.toLowerCase());
		}
		if (srvRecord!=null) {
			return srvRecord.reportError(target.toLowerCase());
		}
		return false;
	}
	
	/**
	 * True only when an entry existed under the lowercased name.
	 */
	public boolean removeCache(String hostname) {
		boolean flag = false;
		synchronized (tableCache) {
			if (tableCache.remove(hostname.toLowerCase())!=null) {
				flag = true;
			}
		}
		return flag;
	}
	
	public void removeAllCache() {
		synchronized (tableCache) {
			tableCache.clear();
		}
	}

	/**
	 * resolve hostname to IP-address.
	 * 
	 * @param hostname
	 * @return ResolvedRecord
	 */
	public abstract ResolvedRecord resolve(String hostname) throws Exception;

	/**
	 * resolve host with SRV.
	 * 
	 * @param service "_sip._udp" or "_sip._tcp" or "_sip_tls."
	 * @param domain hostname or IPaddr of domain
	 * @return ResolvedSrvRecord
	 */
	public abstract ResolvedSrvRecord resolveSRV(String service, String domain) throws Exception;
	
	/**
	 * refresh IP-address of hostname.
	 * 
	 * @param hostname
	 * @return ResolvedRecord
	 */
	public abstract ResolvedRecord refresh(String hostname) throws Exception;
	
	public abstract void close();
	
}
