/*
 * Resolves names through the JDK's JNDI DNS provider and caches outcomes in the inherited table.
 * resolve and resolveSRV answer from an unexpired entry, cached failures included, and query
 * otherwise; refresh always queries. Each query runs through resolveByType on the next context of
 * a fixed round-robin pool. publish then stamps the expiry and stores the record, and any stored
 * exception is thrown only after that.
 */
package com.galvetix.net.dns;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DnsResolverJNDI
 * "com.sun.jndi.dns.DnsContextFactory"<br>
 * 
 * <ul>
 * <li> TIMEOUT_REQUEST
 * <li> RETRY_REQUEST
 * </ul>
 */
public class DnsResolverJNDI extends DnsResolver {
	
	private static final String[] TYPE_A = {"A"};
	private static final String[] TYPE_AAAA = {"AAAA"};
	private static final String[] TYPE_SRV = {"SRV"};
	/**
	 * Requests both IDs in one query when net.dns.resolver.any is set.
	 */
	private static final String[] TYPE_ANY = {"A", "AAAA"};
	private static final int MAX_DC = 5;
	
	/**
	 * All contexts share one environment; idxDC, the next one to use, is guarded by this object's
	 * monitor.
	 */
	private DirContext[] arrDC = null;
	private int idxDC = 0;
	
	private boolean flagUseAny = false;
	
	private Logging log = null;

	public DnsResolverJNDI() throws Exception {
		// No settings and no fallback server: the contexts ask the system's DNS.
		init(null, null, null);
	}
	
	public DnsResolverJNDI(Envrnmt em, Logging log, String fallback) throws Exception {
		init(em, log, fallback);
	}
	
	protected void init(Envrnmt em, Logging log, String fallback) throws Exception {
		super.init(em);
		this.log = log;
		Hashtable env = new Hashtable(1); // "com.sun.jndi.dns.DnsContextFactory"
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		int size = MAX_DC;
		if (fallback!=null) {
			if ((fallback.indexOf(' ') > 0) || (fallback.indexOf(',') > 0)) {
				String arr[] = StrUtil.splitOneOf(fallback, " ,");
				StringBuilder buf = new StringBuilder();
				for (int i=0; i < arr.length; i++) {
					buf.append("dns://");
					buf.append(arr[i]);
					buf.append(' ');
				}
				env.put(Context.PROVIDER_URL, buf.toString());
			} else {
				env.put(Context.PROVIDER_URL, "dns://" + fallback);
			}
		}
		if (em!=null) {
			// The provider's initial timeout in milliseconds and its retry count, by default 800
			// and 3.
			String timeout = em.getStr("net.dns.resolver.timeout", Integer.toString(TIMEOUT_REQUEST));
			if (timeout!=null) {
				env.put("com.sun.jndi.dns.timeout.initial", timeout);
			}
			String retries = em.getStr("net.dns.resolver.retry", Integer.toString(RETRY_REQUEST));
			if (retries!=null) {
				env.put("com.sun.jndi.dns.timeout.retries", retries);
			}
			flagUseAny = em.getFlag("net.dns.resolver.any", flagUseAny);
			size = em.getInt("net.dns.resolver.max.dc", size);
		}
		// At least one context is needed for resolveByType to pick from; a negative size throws
		// NegativeArraySizeException here.
		arrDC = new DirContext[size];
		for (int i=0; i < size; i++) {
			arrDC[i] = new InitialDirContext(env);
		}
	}

	public void close() {
	}
	
	/**
	 * Skips the cache read but still stores its result, replacing any entry. Returns null for a
	 * name without a dot after its first character, such as "localhost", or when A and AAAA are
	 * both disabled; a filtered name throws and is not cached.
	 */
	public ResolvedRecord refresh(String hostname) throws Exception {
		// check valid domain and host
		if ((hostname.indexOf('.')<=0) || ((typeUsage & USAGE_TYPE_A_N_AAAA)==0)) {
			return null;
		}
		String domain = hostname.toLowerCase();
		if (patFilterUnknown!=null) {
			if (patFilterUnknown.matcher(domain).find()) {
				throw new DnsException("DNS: Filtered: " + domain);
			}
		}
		ResolvedRecord record = new ResolvedRecord(domain);
		try {
			// With ANY off, A and AAAA are queried separately; every failure of the AAAA query is
			// dropped, so the record keeps what the A query added.
			if ((typeUsage & USAGE_TYPE_A)!=0 && (typeUsage & USAGE_TYPE_AAAA)!=0) {
				if (flagUseAny) {
					resolveByType(record, TYPE_ANY, domain);
				} else {
					try {
						resolveByType(record, TYPE_A, domain);
					} catch (java.net.UnknownHostException e) {}
					try {
						resolveByType(record, TYPE_AAAA, domain);
					} catch (Exception e) {}
				}
			} else if ((typeUsage & USAGE_TYPE_A)!=0) {
				resolveByType(record, TYPE_A, domain);
			} else if ((typeUsage & USAGE_TYPE_AAAA)!=0) {
				resolveByType(record, TYPE_AAAA, domain);
			}
		} catch (DnsException e) {
			record.exception = e;
		}
		// refresh always replaces the entry with a fresh record.
		publish(domain, record);
		if (record.exception!=null) {
			throw record.exception;
		}
		if (!record.isExistHost()) {
			throw new java.net.UnknownHostException(domain);
		}
		return record;
	}
	
	/**
	 * exception = null and size = 0 <br> "Unknown host"
	 */
	public ResolvedRecord resolve(String hostname) throws Exception {
		// check valid domain and host
		if ((hostname.indexOf('.')<=0) || ((typeUsage & USAGE_TYPE_A_N_AAAA)==0)) {
			return null;
		}
		String domain = hostname.toLowerCase();
		if (patFilterUnknown!=null) {
			if (patFilterUnknown.matcher(domain).find()) {
				throw new DnsException("DNS: Filtered: " + domain);
			}
		}
		ResolvedRecord record;
		// A cached SRV record under this key counts as a miss and is never returned as an address
		// record.
		synchronized (tableCache) {
			Object o = tableCache.get(domain);
			record = (o instanceof ResolvedSrvRecord) ? null : (ResolvedRecord)o;
		}
		if (record!=null) {
			// An expired entry is replaced by a fresh record, which takes its place in the table.
			if (record.timeExpire < System.currentTimeMillis()) {
				record = new ResolvedRecord(domain);
			} else {
				// A live cached failure is replayed until expiry (10 s or 10 min by default): the
				// same exception object is thrown again, or an empty record gives
				// UnknownHostException.
				if (record.exception!=null) {
					throw record.exception;
				}
				if (!record.isExistHost()) {
					throw new java.net.UnknownHostException(domain);
				}
				return record;
			}
		} else {
			record = new ResolvedRecord(domain);
		}
		// Lookup and publish take the lock separately, so concurrent misses for one name each
		// query DNS and the later publish wins.
		try {
			if ((typeUsage & USAGE_TYPE_A)!=0 && (typeUsage & USAGE_TYPE_AAAA)!=0) {
				if (flagUseAny) {
					resolveByType(record, TYPE_ANY, domain);
				} else {
					try {
						resolveByType(record, TYPE_A, domain);
					} catch (java.net.UnknownHostException e) {}
					try {
						resolveByType(record, TYPE_AAAA, domain);
					} catch (Exception e) {}
				}
			} else if ((typeUsage & USAGE_TYPE_A)!=0) {
				resolveByType(record, TYPE_A, domain);
			} else if ((typeUsage & USAGE_TYPE_AAAA)!=0) {
				resolveByType(record, TYPE_AAAA, domain);
			}
		} catch (DnsException e) {
			record.exception = e;
		}
		publish(domain, record);
		if (record.exception!=null) {
			throw record.exception;
		}
		if (!record.isExistHost()) {
			throw new java.net.UnknownHostException(domain);
		}
		return record;
	}
	
	/**
	 * Sets the record's expiry, then publishes it under key. Expiry is 10 s for an error, 10 min for
	 * unknown, 1 h for success; failed records stay cached and are rethrown by resolve until they
	 * expire. It evicts first only when the key is new and the table is full.
	 */
	private void publish(String key, ResolvedRecord record) {
		// With defaults, a record with addresses expires at now + 3,600,000 ms, one with an
		// exception at now + 10,000, and an empty one at now + 600,000.
		record.timeExpire = System.currentTimeMillis() + ((record.exception!=null) ? timeCacheError
				: (record.isExistHost() ? timeCacheSucceed : timeCacheUnknown));
		synchronized (tableCache) {
			// Overwriting a key never grows the table, so only new keys trigger eviction;
			// refreshCache runs with this thread already holding the lock.
			if (!tableCache.containsKey(key)) {
				if (tableCache.size() >= sizeCache) {
					refreshCache();
				}
			}
			tableCache.put(key, record);
		}
	}

	/**
	 * Returns null when SRV is disabled or the name lacks a dot after its first character. The
	 * filter sees the bare domain, not the prefixed key.
	 */
	public ResolvedSrvRecord resolveSRV(String service, String hostname) throws Exception {
		// check valid domain and host
		if ((hostname.indexOf('.')<=0) || ((typeUsage & USAGE_TYPE_SRV)==0)) {
			return null;
		}
		String domain = hostname.toLowerCase();
		if (patFilterUnknown!=null) {
			if (patFilterUnknown.matcher(domain).find()) {
				throw new DnsException("DNS: Filtered: " + domain);
			}
		}
		// Service and domain are joined without a separator, so the service needs its own trailing
		// dot: "_sip._udp." + "example.com" gives "_sip._udp.example.com", which is both the cache
		// key and the queried name.
		String key = service.toLowerCase() + domain;
		ResolvedSrvRecord record;
		synchronized (tableCache) {
			Object o = tableCache.get(key);
			record = (o instanceof ResolvedSrvRecord) ? (ResolvedSrvRecord)o : null;
		}
		if (record!=null) {
			if (record.timeExpire < System.currentTimeMillis()) {
				record = new ResolvedSrvRecord(key, algorithm);
			} else {
				if (record.exception!=null) {
					throw record.exception;
				}
				if (!record.isExistHost()) {
					throw new java.net.UnknownHostException(key);
				}
				return record;
			}
		} else {
			record = new ResolvedSrvRecord(key, algorithm);
		}
		try {
			// resolve host
			resolveByType(record, TYPE_SRV, key);
		} catch (DnsException e) {
			record.exception = e;
		}
		// Runs even when the query failed. It builds the load balancer on first use and refreshes
		// it from the new list afterwards, before the record is published.
		record.updateLoadbalance();
		publish(key, record);
		if (record.exception!=null) {
			throw record.exception;
		}
		if (!record.isExistHost()) {
			throw new java.net.UnknownHostException(key);
		}
		return record;
	}
	
	/**
	 * Adds results for the requested types to record. Not-found returns normally with the record
	 * unchanged; any other failure becomes a DnsException, which callers store on the record.
	 */
	private void resolveByType(ResolvedRecord record, String[] type, String domain) throws Exception {
		try {
   			NamingEnumeration enu = null;
   			String str = null;
   			Attributes attrsDnsResult;
			// pick the next DirContext in round-robin order
			DirContext dc;
			// With five contexts, successive calls use indexes 0, 1, 2, 3, 4, 0, and so on.
			synchronized (this) {
				dc = arrDC[idxDC];
				idxDC++;
				if (idxDC==arrDC.length) {
					idxDC=0;
				}
			}
			attrsDnsResult = dc.getAttributes(domain, type);
			if (attrsDnsResult!=null) {
				for (int i=0; i < type.length ; i++) {
					Attribute attrDnsA = attrsDnsResult.get(type[i]);
					if (attrDnsA!=null) {
						// A single value is converted outside any inner try, so a bad one fails
						// the whole query; with several values, each bad one is skipped and the
						// rest are kept.
						if (attrDnsA.size()==1) {
							str = (String)attrDnsA.get();
							// Reference comparison; it matches because callers pass the static
							// arrays.
							if (type==TYPE_SRV) {
								((ResolvedSrvRecord)record).add(new AddrPortSrv(str));
							} else {
								// Values are address literals, so getByName parses them without
								// another lookup.
								record.add( InetAddress.getByName(str) );
							}
						} else { // >=2
							enu = attrDnsA.getAll();
							if (type==TYPE_SRV) {
								while (enu.hasMore()) {
									try {
										str = (String)enu.next();
										((ResolvedSrvRecord)record).add(new AddrPortSrv(str));
									} catch (Exception e) {
										continue;
									}
								}
							} else {
								while (enu.hasMore()) {
									try {
										str = (String)enu.next();
										record.add( InetAddress.getByName(str) );
									} catch (Exception e) {
										continue;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (log!=null) {
				StringBuilder buf = new StringBuilder();
				buf.append("DnsResolverJNDI: NG: domain=");
				buf.append(domain);
				buf.append("  type=");
				if (type.length==1) {
					buf.append(type[0]);
				} else {
					for (int i=0; i < type.length; i++) {
						buf.append(type[i]);
						buf.append(',');
					}
				}
				buf.append("  exception=");
				buf.append(e.toString());
				log.filewriteln(buf.toString());
			}
			// A NumberFormatException whose message has a colon after its first character gets the
			// IPv4-server message instead of being wrapped.
			if (e instanceof NumberFormatException) {
				String err = e.getMessage();
				if (err!=null) {
					if (err.indexOf(':') > 0) {
						// :127:0::1
						throw new DnsException("DNS-Server should be IPv4");
					}
				}
			}
			// Only name-not-found returns quietly; a record left empty then surfaces as
			// UnknownHostException and is cached for timeCacheUnknown.
			if (!(e instanceof NameNotFoundException)) {
				throw new DnsException(e);
			}
			return;
		}
		if (log!=null) {
			StringBuilder buf = new StringBuilder();
			buf.append("DnsResolverJNDI: OK: domain=");
			buf.append(domain);
			buf.append("  type=");
			if (type.length==1) {
				buf.append(type[0]);
			} else {
				for (int i=0; i < type.length; i++) {
					buf.append(type[i]);
					buf.append(',');
				}
			}
			buf.append("  addr=");
			buf.append(record.getListString());
			log.filewriteln(buf.toString());
		}
	}

}
