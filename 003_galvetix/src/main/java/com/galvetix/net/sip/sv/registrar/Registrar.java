/*
 * Keeps SIP registrations in a static in-memory table (tblCache) and, when a plugin is loaded,
 * also in a RegisteredDB store; init must run first, since it creates the table, loads the plugin,
 * optionally starts a RegisterAwaker that shares the same table, and refills the table through
 * recover. REGISTER packets go through update(SIPpacket), which works out the reachable address
 * and response, then update(record), which either adds a record (removing any old one first) or
 * deletes one. Lookups try the table first and fall back to the store, copying hits into the
 * table. When caching is off, the table holds only records flagged bAwake.
 */
package com.galvetix.net.sip.sv.registrar;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.util.Util;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Registrar {
	public static final String DEFAULT_DB_PLUGIN = "RegisteredSqlDB";
	public static final int DEFAULT_CACHE_SIZE = 2000;

	static RegisteredTable tblCache = null;
	static boolean bCacheUse = true;
	static int sizeCache = DEFAULT_CACHE_SIZE;
	static boolean bNATenv = true;

	static RegisteredDB dbRegistered = null;
	static RegisterAwaker awaker = null;
	static Envrnmt env = null;

	public static Logging log = null;
	public static LogLevel loglevel = null;

	static int portSv;
	static SIPlistener listener = null;

	/**
	 *  初期化
	 *  @param _listener  リスナー
	 */
	public static void init(SIPlistener _listener, int _portSv
			,Envrnmt _env, Logging _log) throws Exception {
		listener = _listener;
		portSv = _portSv;
		env = _env;
		log = _log;
		loglevel = new LogLevel(
			env.getInt("net.registrar.loglevel.console", 0)
			,env.getInt("net.registrar.loglevel.file", 8)
		);
		log.println("registrar: start", loglevel, 1);
		if (tblCache == null) {
			tblCache = new RegisteredTable();
			bCacheUse = env.getFlag("net.registrar.cache.use", bCacheUse);
			sizeCache = env.getInt("net.registrar.cache.size", DEFAULT_CACHE_SIZE);
			if (bCacheUse) {
				log.println("registrar: cache: alloc-size=" + sizeCache, loglevel, 1);
			}
			else {
				log.println("registrar: cache: not-use", loglevel, 1);
			}
		}
		if (dbRegistered == null) {
			String cclassname = env.getStr("net.registrar.plugins", DEFAULT_DB_PLUGIN);
			if (cclassname != null && cclassname.length() > 0) {
				// A bare class name is taken from the plugins package, so the default
				// "RegisteredSqlDB" loads
				// com.galvetix.net.sip.sv.registrar.plugins.RegisteredSqlDB.
				if (cclassname.indexOf('.') < 0) {
					cclassname = "com.galvetix.net.sip.sv.registrar.plugins." + cclassname;
				}
				try {
					dbRegistered = (RegisteredDB)Class.forName(cclassname).newInstance();
					dbRegistered.init(env.pr, log, loglevel);
					if (loglevel.Require(1)) {
						StringBuffer strbf = new StringBuffer();
						strbf.append("registrar: plugin=");
						strbf.append(cclassname);
						strbf.append(" : loaded\n");
						strbf.append("registrar: plugin: registered-size=");
						strbf.append(dbRegistered.getCount());
						log.println(strbf.toString(), loglevel, 1);
					}
				}
				catch (Exception ex) {
					log.println("registrar: plugin=" + cclassname + " : loading failed", loglevel, 1);
					log.println(ex, loglevel, 8);
					// Rethrowing stops init here, so neither the awaker nor recover runs after a
					// failed plugin load.
					throw ex;
				}
			}
			else {
				log.println("registrar: no plugin", loglevel, 1);
			}
		}
		// Without a store the table is the only copy, so caching is forced on, and a size of 0
		// turns off eviction, because every eviction check requires sizeCache > 0.
		if (dbRegistered == null) {
			bCacheUse = true;
			sizeCache = 0;
		}
		if (awaker == null && env.getFlag("net.registrar.awake.use", false)) {
			try {
				awaker = new RegisterAwaker(env, _listener, tblCache);
				awaker.start();
				log.println("registrar: awaker : started", loglevel, 1);
			}
			catch (Exception ex) {
				// A failed awaker start is only logged and does not abort init.
				log.println("registrar: awaker : starting failed", loglevel, 1);
			}
		}
		bNATenv = env.getFlag("net.registrar.natenv", bNATenv);
		//++++ キャッシュの再セット ++++
		recover();
	}

	public static void close() {
		if (dbRegistered != null) {
			try { dbRegistered.close(); } catch (Exception ex) {
				log.println(ex, loglevel, 8);
			}
		}
		if (awaker != null) awaker.toDie();
	}

	/**
	 * Returns false only when the store's clear throws; the table is emptied in every case.
	 */
	public static boolean clear() {
		tblCache.clear();
		boolean bResult = true;
		if (dbRegistered != null) {
			try { dbRegistered.clear(); bResult = true; } catch (Exception ex) {
				log.println(ex, loglevel, 8);
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Rebuilds the table from the store, only when caching is on and a store exists. With 2500
	 * stored records and a limit of 2000, read gets 500 and 2000; with a limit of 0 or 2500 or
	 * more, everything is read. reviewExpire then runs on whatever was loaded.
	 */
	public static void recover() {
		if (bCacheUse && dbRegistered != null) {
			try {
				tblCache.clear();
				int iCount = dbRegistered.getCount();
				if (sizeCache == 0 || sizeCache >= iCount) dbRegistered.readAll(tblCache);
				else dbRegistered.read(tblCache, iCount - sizeCache, sizeCache);
				tblCache.reviewExpire();
				if (loglevel.Require(1)) log.println("registrar: recovered: " + tblCache.size() + " record(s).", loglevel, 1);
			}
			catch (Exception ex) {
				log.println("registrar: warning: can not recover because an exception has occurred.", loglevel, 4);
				log.println(ex, loglevel, 8);
			}
		}
	}

	/**
	 * Removes any existing entry first, so a re-registration replaces the old one. When the table
	 * is full and no non-awake record can be evicted, a non-awake record is stored only in the DB,
	 * while an awake record is always added. The result is true only if both the table add and the
	 * store append succeed.
	 */
	public synchronized static boolean appendRecord(RegisteredRecord reg) {
		removeRecord(reg);
		boolean bRet1 = true;
		if (bCacheUse) {
			boolean bCachePush = true;
			if (sizeCache > 0 && tblCache.size() >= sizeCache) bCachePush = tblCache.removeCacheNotAwake();
			if (bCachePush || reg.bAwake) bRet1 = tblCache.add(reg);
		}
		else {
			if (reg.bAwake) bRet1 = tblCache.add(reg);
		}
		boolean bResult = true;
		if (dbRegistered != null) {
			try { bResult = dbRegistered.append(reg); } catch (Exception ex) {
				log.println(ex, loglevel, 8);
				bResult = false;
			}
		}
		return (bRet1 & bResult);
	}

	public synchronized static boolean removeRecord(RegisteredRecord reg) {
		tblCache.remove(reg);
		boolean bResult = true;
		if (dbRegistered != null) {
			try {
				boolean bRemove = dbRegistered.remove(reg);
				// In a NAT setup the stored record may not match this request exactly. In that
				// case the record registered under the same alias is removed, but only if it has
				// the same mapped address. The lookup may put that match into the table first,
				// which is why it is also removed from the table.
				if (bNATenv && !bRemove && reg.apMapped != null) {
					RegisteredRecord match = lookupByUser(reg.urlAlias);
					if (match != null && reg.apMapped.equals(match.apMapped)) {
						tblCache.remove(match);
						dbRegistered.remove(match);
					}
				}
			} catch (Exception ex) {
				log.println(ex, loglevel, 8);
				bResult = false;
			}
		}
		return bResult;
	}

	public static RegisteredRecord lookup(SIPpacket sReq) {
		return lookup(sReq.request);
	}

	/**
	 * "user@host" is reduced to its user part only when the host is this server, as judged against
	 * the listener. A bare name without "sip:" is prefixed, so "alice" becomes "sip:alice". Any
	 * other form yields null.
	 */
	public static RegisteredRecord lookup(String request) {
		if (request != null) {
			String userrequest = null;
			if (request.indexOf('@') >= 0) {//+++++ user@host
				String userpart = SIPprotocol.getUri(request);
				int foundat = userpart.indexOf('@');
				if (foundat > 0) {
					String hostpart = userpart.substring(foundat + 1);
					if (Util.isLocalHost(hostpart, listener)) userrequest = userpart.substring(0, foundat);
				}
			}
			else if (request.indexOf("sip:") < 0){//++++ user -> sip:user
				userrequest = "sip:" + request;
			}
			if (userrequest != null) return lookupByUser(userrequest);
		}
		return null;
	}

	public static RegisteredRecord lookupByUser(String userrequest) {
		RegisteredRecord rec = null;
		if (bCacheUse) {
			rec = tblCache.lookup(userrequest);
			if (rec == null && dbRegistered != null) {
				try { rec = dbRegistered.lookup(userrequest); } catch (Exception ex) {
					log.println(ex, loglevel, 8);
				}
				if (rec != null) {
					// The second check under the class lock keeps two threads that both missed
					// from each adding the same record. If another thread has already cached it,
					// that cached instance is returned instead.
					synchronized (Registrar.class) {
						RegisteredRecord cached = tblCache.lookup(userrequest);
						if (cached != null) rec = cached;
						else {
							boolean bCachePush = true;
							if (sizeCache > 0 && tblCache.size() >= sizeCache) bCachePush = tblCache.removeCacheNotAwake();
							if (bCachePush) tblCache.add(rec);
						}
					}
				}
			}
		}
		else if (dbRegistered != null) {
			try { rec = dbRegistered.lookup(userrequest); } catch (Exception ex) {
				log.println(ex, loglevel, 8);
			}
			// With caching off, only awake records enter the table, and removing before adding
			// refreshes the entry.
			if (rec != null && rec.bAwake) {
				tblCache.remove(rec);//+++ ONLY AWAKE RECORD -> TABLE
				tblCache.add(rec);
			}
		}
		if (log != null && loglevel.Require(16)) {
			StringBuffer strbf = new StringBuffer();
			strbf.append("registrar: lookuped: '");
			strbf.append(userrequest);
			strbf.append("' ");
			if (rec != null && rec.urlOriginal != null) {
				strbf.append("as '");
				strbf.append(rec.urlOriginal);
				strbf.append("' (");
				strbf.append(rec.rid);
				strbf.append(')');
			}
			else {
				strbf.append("is not found.");
			}
			log.println(strbf.toString(), loglevel, 16);
		}
		return rec;
	}
	
	/**
	 * Uses the same admission rule as appendRecord: when the table is full, the record is added
	 * only if a non-awake entry could be evicted.
	 */
	synchronized static void caching(RegisteredRecord rec) {
		boolean bCachePush = true;
		if (sizeCache > 0 && tblCache.size() >= sizeCache) bCachePush = tblCache.removeCacheNotAwake();
		if (bCachePush) tblCache.add(rec);
	}

	/**
	 * Matches by contact first, then by the alias formed by stripping the host from the contact.
	 * An alias hit counts only when its mapped address equals the contact's address and port. Any
	 * exception is logged and yields null.
	 */
	public static RegisteredRecord lookupByContact(String contact) {
		try {
			contact = SIPaddrPort.adjustUri(contact);
			RegisteredRecord reg = null;
			if (bCacheUse) {
				reg = tblCache.lookupByContact(contact);//++++ CONTACT TABLE
				if (reg != null) return reg;
				reg = tblCache.lookup(adjustUrl(contact, true));//++++ ALIAS TABLE
				if (reg != null && reg.apMapped.equals(SIPaddrPort.toAddrPort(contact))) return reg;
				if (dbRegistered != null) {
					reg = dbRegistered.lookupByContact(contact);//++++ CONTACT TABLE
					if (reg != null) {
						caching(reg);
						return reg;
					}
					reg = dbRegistered.lookup(adjustUrl(contact, true));//++++ ALIAS TABLE
					if (reg != null && reg.apMapped.equals(SIPaddrPort.toAddrPort(contact))) {
						caching(reg);
						return reg;
					}
				}
			}
			else {
				if (dbRegistered != null) {
					reg = dbRegistered.lookupByContact(contact);
					if (reg != null) {
						if (reg.bAwake) {
							tblCache.remove(reg);//--- ONLY AWAKE RECORD -> TABLE
							tblCache.add(reg);
						}
						return reg;
					}
					reg = dbRegistered.lookup(adjustUrl(contact, true));//++++ ALIAS TABLE
					if (reg != null && reg.apMapped.equals(SIPaddrPort.toAddrPort(contact))) {
						if (reg.bAwake) {
							tblCache.remove(reg);//--- ONLY AWAKE RECORD -> TABLE
							tblCache.add(reg);
						}
						return reg;
					}
				}
			}
		}
		catch (Exception ex) {
			log.println(ex, loglevel, 8);
		}
		return null;
	}

	public static SIPpacket update(SIPpacket sReq, boolean bMustBeCommon) {
		RegisteredRecord reg = null;
		try {
			reg = new RegisteredRecord();
			reg.requester = sReq.apRemote.toString();
			String toHd = sReq.header.get("To");
			reg.nameAlias = SIPprotocol.getUserName(toHd);
			reg.urlAlias = SIPprotocol.getUri(toHd);
			reg.analyzePacket(sReq);
			// A negative expires value is replaced by 3600 seconds.
			if (reg.expires < 0) reg.expires = 3600;
			boolean bFoundNAT = false;
			if (reg.urlOriginal != null) {
				reg.apMapped = SIPaddrPort.toAddrPort(reg.urlOriginal);
				// bFoundNAT records whether the address in the Contact URL itself is private,
				// before any substitution below.
				if (!reg.apMapped.isGlobalAddress()) bFoundNAT = true;
				if (reg.apMapped.equals(SIPaddrPort.toAddrPort(sReq.header.get("Contact")))) {
					reg.apMapped = sReq.apContact;
				}
				else if (reg.apMapped.equals(sReq.apSentBy)) {
					reg.apMapped = sReq.apResponsable;
				}
				// If the contact names this host, the port is kept but the address is replaced by
				// the sender's, when the sender is also local or when the contact is global but
				// the sender is private.
				if (Util.isLocalHost(reg.apMapped.inetaddr)) {
					if (Util.isLocalHost(sReq.apRemote.inetaddr)
					|| (reg.apMapped.isGlobalAddress() && !sReq.apRemote.isGlobalAddress())) {
						reg.apMapped = new AddrPort(sReq.apRemote.inetaddr, reg.apMapped.port);
					}
				}
				else {
					// When both the contact and the sender are global, the record is awake if the
					// mapped address is still global. Otherwise a substitution above swapped in a
					// private address, and the request is refused with 403.
					if (!bFoundNAT && sReq.apRemote.isGlobalAddress()) {
						if (reg.apMapped.isGlobalAddress()) {
							reg.bAwake = true;//--- APMAPPED: global, REMOTE: global
						}
						else {
							StringBuffer strbf = new StringBuffer();
							strbf.append("registrar: : warning: '");
							strbf.append(reg.urlOriginal);
							strbf.append("' is in far-end-NAT and can not be reached.");
							log.println(strbf.toString(), loglevel, 4);
							return sReq.composeResponse(403, null, null);//=== EXIT RETURN ===
						}
					}
				}
			}
			int resultcode = 403;
			if (update(reg, bMustBeCommon)) resultcode = 200;
			//header: Contact:
			String hd_contact = null;
			if (reg.urlOriginal != null && reg.urlOriginal.length() > 0) {
				StringBuffer strbuff = new StringBuffer();
				if (reg.nameOriginal != null && reg.nameOriginal.length() > 0) {
					strbuff.append('\"').append(reg.nameOriginal).append("\" ");
				}
				strbuff.append('<').append(SIPprotocol.getUri(sReq.header.get("Contact")));
				strbuff.append('>');
				if (reg.acceptpattern == null || reg.acceptpattern.indexOf("expires=") < 0) {
					strbuff.append(';').append("expires=").append(reg.expires);
				}
				if (reg.acceptpattern == null || reg.acceptpattern.indexOf("q=") < 0) {
					// priority is in thousandths, so 1000 gives q=1.0 and 500 gives q=0.5. expires
					// and q are added only when the accept pattern does not already carry them.
					strbuff.append(';').append("q=").append(((double)reg.priority) / 1000.0D);
				}
				if (reg.acceptpattern != null && reg.acceptpattern.length() > 0) {
					strbuff.append(';').append(reg.acceptpattern);
				}
				hd_contact = strbuff.toString();
			}
			//===== Response
			return sReq.composeResponse(resultcode, hd_contact, null);
		}
		catch (Exception ex) {
			SIPpacket sRes = null;
			try {
				log.println(ex, loglevel, 8);
				// If building the 403 response also fails, null is returned.
				sRes = sReq.composeResponse(403, null, null);
			}
			catch (Exception ex2) {}
			return sRes;
		}
	}

	public static boolean update(String urluser, String urlorg, boolean bMustBeCommon) {
		return update(urluser, urlorg, 3600, 1000, bMustBeCommon);
	}
	
	public static boolean update(String urluser, String urlorg, long expires, int priority, boolean bMustBeCommon) {
		return update(new RegisteredRecord(urluser, urlorg, expires, priority), bMustBeCommon);
	}
	
	public static boolean update(String nameAlias, String urlAlias
		, String nameOriginal, String urlOriginal, String requester, long expires, int priority, boolean bMustBeCommon) {
		return update(new RegisteredRecord(nameAlias, urlAlias, nameOriginal, urlOriginal, requester, expires, priority), bMustBeCommon);
	}

	/**
	 * Adds the record when expires is positive, the alias and original are non-empty, and the
	 * original is not "*". Deletes it when expires is 0. Any other case, such as "*" with a
	 * positive expires or a negative expires, does nothing and returns false, which is logged as
	 * an error.
	 */
	public static boolean update(RegisteredRecord reg, boolean bMustBeCommon) {
		boolean bRegistered = false;
		reg.urlAlias = adjustUrl(reg.urlAlias, bMustBeCommon);
		if (reg.expires > 0 && reg.urlAlias != null && reg.urlAlias.length() > 0
		&& reg.urlOriginal != null && reg.urlOriginal.length() > 0 && !reg.urlOriginal.equals("*")) {//+++ APPEND
			bRegistered = appendRecord(reg);
		}
		else if (reg.expires == 0) {//+++ REMOVE (DELETE)
			bRegistered = removeRecord(reg);
		}
		if (log != null && loglevel.Require(16)) {
			StringBuffer strbf = new StringBuffer();
			strbf.append("registrar: ");
			if (reg.expires > 0) {
				strbf.append("registed(");
				strbf.append(reg.expires);
				strbf.append("):");
			}
			else if (reg.expires == 0) {
				strbf.append("deleted:");
			}
			if (!bRegistered) strbf.append("error:");
			strbf.append(" '");
			if (reg.urlAlias != null) strbf.append(reg.urlAlias);
			strbf.append("' as '");
			if (reg.urlOriginal != null) strbf.append(reg.urlOriginal);
			strbf.append("' (");
			strbf.append(reg.rid);
			strbf.append(')');
			log.println(strbf.toString(), loglevel, 16);
		}
		return bRegistered;
	}

	/**
	 * With bMustBeCommon, any host part is dropped, so "alice@host" becomes "alice". Otherwise it
	 * is dropped only when the host parses to this server's port on a local address. A host that
	 * fails to parse leaves the value unchanged.
	 */
	public static String adjustUrl(String urluser, boolean bMustBeCommon) {
		if (bMustBeCommon) {
			int foundat = urluser.indexOf('@');
			if (foundat > 0) urluser = urluser.substring(0, foundat);//++++ user@...有り -> user
		}
		else {
			int foundat = urluser.indexOf('@');//+++ user@もし本サバのaddr:portならば、user
			if (foundat > 0) {
				try {
					AddrPort ap = new SIPaddrPort(urluser.substring(foundat + 1));
					if (ap.port == portSv && Util.isLocalHost(ap.inetaddr)) urluser = urluser.substring(0, foundat);
				}
				catch (Exception ex) {}
			}
		}
		return urluser;
	}
	
	/**
	 * Prefers the store's count and falls back to the table size when there is no store or the
	 * count throws.
	 */
	public static int getSize() {
		if (dbRegistered != null) {
			try {
				return dbRegistered.getCount();
			}
			catch (Exception ex) {
				log.println(ex, loglevel, 8);
			}
		}
		return tblCache.size();
	}
	
	public static String makeList(boolean cache, boolean brief) {
		Vector table = null;
		// When reading the store fails, the listing falls back to the table, and the header line
		// reports which source was used.
		if (cache || dbRegistered == null) {
			table = tblCache;
		}
		else {
			table = new Vector();
			try {
				dbRegistered.readAll(table);
			} catch (Exception ex) {
				log.println(ex, loglevel, 8);
				table = tblCache;
			}
		}
		Enumeration enumRegs = table.elements();
		StringBuffer strbf = new StringBuffer();
		int count = 0;
		long timeMln = System.currentTimeMillis();
		if (table == tblCache) {
			strbf.append("# from cache table\n");
		}
		else {
			strbf.append("# from registered-DB\n");
		}
		while (enumRegs.hasMoreElements()) {
			RegisteredRecord rec = (RegisteredRecord)enumRegs.nextElement();
			// Records whose timeUpdate + expires have passed are skipped. The remaining-time
			// column uses whole seconds: an update at 1,000,000 ms with expires 60, listed at
			// 1,030,000 ms, shows 1000 + 60 - 1030 = 30.
			if (timeMln < (rec.timeUpdate + rec.expires * 1000L)) {
				count++;
				strbf.append(rec.rid);
				strbf.append(',');
				strbf.append(rec.urlAlias);
				strbf.append(',');
				strbf.append(rec.urlOriginal);
				strbf.append(',');
				if (!brief) {
					strbf.append(rec.expires);//second
					strbf.append(',');
					strbf.append((new Date(rec.timeUpdate)));
					strbf.append(',');
					strbf.append(rec.timeUpdate / 1000L + rec.expires - timeMln / 1000L);//second
					strbf.append(',');
				}
				else {
					strbf.append(' ');
					strbf.append(rec.apMapped.toString());
					strbf.append(", ");
				}
				if (rec.bAwake) {
					strbf.append("aw-on");
				}
				else {
					strbf.append("aw-off");
				}
				strbf.append('\n');
			}
		}
		strbf.append("total are ");
		strbf.append(count);
		strbf.append(" record(s)\n");
		return strbf.toString();
	}

	public static RegisteredDB getRegisteredDB() {
		return dbRegistered;
	}
}
