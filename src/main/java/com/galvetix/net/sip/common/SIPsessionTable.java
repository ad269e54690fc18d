/*
 * Stores session records in a hash map under one or more KeyStat keys, and also links each record
 * once into a doubly linked list in the order it was first added. put and remove keep the map,
 * each record's arrKeyStat key list and the srFirst/srLast links in step. Lookups by key go
 * through the map, while lookups by sid, index, filter or request type walk the list from the
 * head. The rate counters walk backward from srLast, newest first, and getInviteSessionPerSec
 * caches its last count in spsLast and timeLastSPS.
 */
package com.galvetix.net.sip.common;

import com.galvetix.net.sip.SIPheader;

import java.util.HashMap;
import java.util.Iterator;

public class SIPsessionTable extends HashMap {
	private SIPsessionRecord srFirst = null;
	private SIPsessionRecord srLast = null;
	/**
	 * When true, getInviteSessionPerSec answers calls made less than a second apart with an
	 * estimate instead of a full one-second recount.
	 */
	public boolean flagSPSapprox = true;

	/**
	 * Last counted INVITE rate and the time it was taken; timeLastSPS starts at 0, so the first
	 * call always does a full recount.
	 */
	private int spsLast = 0;
	private long timeLastSPS = 0;

	public SIPsessionTable() {
	}

	public synchronized void put(KeyStat key, SIPsessionImple object) {
		SIPsessionRecord value = (SIPsessionRecord)object;

		// HashMap.put returns the previous value, so the key is recorded only when it did not
		// already map to this record. The record goes onto the list tail only with its first key,
		// so extra keys for the same record never add a second list entry.
		if (super.put(key, value) != value) {
			value.arrKeyStat.add(key);
			if (value.arrKeyStat.size() == 1) {
				if (srFirst == null)
					srFirst = value;
				if (srLast != null) {
					srLast.srNext = value;
					value.srPrev = srLast;
				}
				srLast = value;
			}
		}
	}

	public synchronized SIPsessionRecord get(KeyStat key) {
		// A null key returns null without touching the map.
		if (key == null) return (null);
		return ((SIPsessionRecord)super.get(key));
	}

	/**
	 * Linear walk from the oldest record; returns null when no record carries this sid.
	 */
	public synchronized SIPsessionRecord getBySid(long sid) {
		SIPsessionRecord ss = srFirst;
		while (ss != null) {
			if (ss.sid == sid) return (ss);
			ss = ss.srNext;
		}
		return (null);
	}

	/**
	 * Follows srNext index times from the head; returns null when the list has index or fewer
	 * records.
	 */
	public synchronized SIPsessionRecord getByIndex(int index) {
		SIPsessionRecord ss = srFirst;
		while (index > 0 && ss != null) {
			ss = ss.srNext;
			--index;
		}
		return (ss);
	}

	public synchronized SIPsessionRecord getByIndex(int index, SIPsessionTableFilterBase filter) {
		if (filter == null) return (getByIndex(index));

		// Only records after the head that pass the filter decrement index. Once index reaches
		// zero, the walk moves on to the nearest record that passes; it returns null if the list
		// runs out first.
		SIPsessionRecord ss = srFirst;
		while (index > 0 && ss != null) {
			ss = ss.srNext;
			if (ss != null && filter.checkFilter(ss)) {
				--index;
			}
		}

		if (index == 0) {
			while (ss != null) {
				if (filter.checkFilter(ss))
					break;

				ss = ss.srNext;
			}
		}

		return (ss);
	}

	public SIPsessionRecord getFirstRecord() { return (srFirst); }
	public SIPsessionRecord getFirstRecord(int hashrequest) {
		SIPsessionRecord ss = srFirst;
		while (ss != null) {
			if (ss.packetInitial.hashrequest == hashrequest) return (ss);
			ss = ss.srNext;
		}
		return (null);
	}
	public SIPsessionRecord getLastRecord() { return (srLast); }

	/**
	 * Drops only the map entry; the record stays linked and keeps the key in its arrKeyStat.
	 */
	public synchronized void removeKeyStat(KeyStat key) {
		super.remove(key);
	}

	public synchronized void remove(SIPsessionImple object) {
		SIPsessionRecord value = (SIPsessionRecord)object;

		// Removes every key the record was stored under, then splices it out and moves srFirst or
		// srLast when it sat at either end; its own links are cleared last.
		Iterator it = value.arrKeyStat.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			super.remove(key);
		}

		if (value.srPrev != null) value.srPrev.srNext = value.srNext;
		if (value.srNext != null) value.srNext.srPrev = value.srPrev;
		if (value == srLast) srLast = value.srPrev;
		if (value == srFirst) srFirst = value.srNext;

		value.srPrev = value.srNext = null;
	}

	/**
	 * Iterates map values, so a record stored under several keys appears once per key.
	 */
	public Iterator elements() { return (super.values().iterator()); }

	/**
	 * Counts from the newest record backward and stops at the first one started before now minus
	 * ms. The count matches the window only while records are added in timeStart order.
	 */
	public synchronized int getSessionPer(long ms) {
		int cnt = 0;
		long timeSince = System.currentTimeMillis() - ms;

		SIPsessionRecord ss = srLast;
		while (ss != null) {
			if (ss.timeStart < timeSince) break;
			++cnt;
			ss = ss.prev();
		}
		return (cnt);
	}

	public synchronized int getSessionPer(long ms, int reqhashcode) {
		int cnt = 0;
		long timeSince = System.currentTimeMillis() - ms;

		SIPsessionRecord ss = srLast;
		while (ss != null) {
			if (ss.timeStart < timeSince) break;
			if (ss.packetInitial != null && ss.packetInitial.hashrequest == reqhashcode) ++cnt;
			ss = ss.prev();
		}
		return (cnt);
	}

	public synchronized int getSessionPer(long ms, int reqhashcode, String method) {
		int cnt = 0;
		long timeSince = System.currentTimeMillis() - ms;

		SIPsessionRecord ss = srLast;
		while (ss != null) {
			if (ss.timeStart < timeSince) break;
			if (ss.isNameMatch(reqhashcode, method)) ++cnt;
			ss = ss.prev();
		}
		return (cnt);
	}

	public synchronized SIPsessionRecord getNext(SIPsessionRecord ss, SIPsessionTableFilterBase filter) {
		// ss must not be null; returns the next record after ss, or with a filter the next one
		// that passes it.
		ss = ss.srNext;

		if (filter == null) return (ss);
		for (;ss != null;ss = ss.srNext) {
			if (filter.checkFilter(ss)) break;
		}
		return (ss);
	}

	public int getInviteSessionPerSec() {
		long ms = System.currentTimeMillis() - timeLastSPS;

		// After more than a second, recount the last 1000 ms. A clock that has not moved returns
		// the cache, and a cached 0 counts just the elapsed window.
		if (ms > 1000) {
			spsLast = getSessionPer(1000, SIPheader.REQ_INVITE);
			timeLastSPS = System.currentTimeMillis();
			return (spsLast);
		}

		if (ms <= 0) {
			return (spsLast);
		}

		if (spsLast == 0) {
			spsLast = getSessionPer(ms, SIPheader.REQ_INVITE);
			timeLastSPS = System.currentTimeMillis();
			return (spsLast);
		}

		if (flagSPSapprox) {
			// The cached count is scaled down by the elapsed share and the INVITEs since then are
			// added, without updating the cache; e.g. spsLast 20 and ms 250 give 20 - 5 = 15 plus
			// the last 250 ms of INVITEs.
			int c1 = spsLast - (int)(spsLast * ms) / 1000;
			int c2 = getSessionPer(ms, SIPheader.REQ_INVITE);
			return (c1 + c2);
		} else {
			spsLast = getSessionPer(1000, SIPheader.REQ_INVITE);
			timeLastSPS = System.currentTimeMillis();
			return (spsLast);
		}
	}
}
