/*
 * Keeps every subscription record in one static Hashtable keyed by its srid, shared by all callers
 * in the process. put replaces any record with the same srid and returns the old one. The session
 * lookups scan every entry and match the requester session by identity, not by equals.
 */
package com.galvetix.net.sip.subscribe;

import com.galvetix.net.sip.common.SIPsession;

import java.util.Hashtable;

/**
 * <p>Subscribeリクエスト情報を管理します。</p>
 */
//.........................................................................#

public class SubscribeTable {

	static Hashtable table = new Hashtable();

	public static java.util.Enumeration elements() {
		return table.elements();
	}
	public static SubscribeRecord get(int srid) {
		return (SubscribeRecord)table.get(new Integer(srid));
	}
	public static SubscribeRecord put(SubscribeRecord stab) {
		return (SubscribeRecord)table.put(new Integer(stab.srid), stab);
	}
	public static SubscribeRecord remove(int srid) {
		return (SubscribeRecord)table.remove(new Integer(srid));
	}
	public static SubscribeRecord remove(SubscribeRecord stab) {
		return remove(stab.srid);
	}

	public static int size() {
		return table.size();
	}

	/**
	 * Drops every record whose session is this exact object.
	 */
	public static void remove(SIPsession hRequester) {
		java.util.Enumeration ens = elements();
		while (ens.hasMoreElements()) {
			SubscribeRecord stab = (SubscribeRecord)ens.nextElement();
			if (stab == null)			continue;
			if (stab.hRequester == hRequester) {
				remove(stab);
			}
		}
	}
	public static SubscribeRecord get(SIPsession hRequester, String event, String id) {
		java.util.Enumeration ens = elements();
		while (ens.hasMoreElements()) {
			SubscribeRecord stab = (SubscribeRecord)ens.nextElement();
			if (stab == null)			continue;
			// Ids match when both are null or are equal strings. equals is called on the stored
			// record's event, so records reaching this scan need a non-null event.
			if (stab.hRequester == hRequester &&
				(stab.id == id || (stab.id != null && stab.id.equals(id))) &&
				stab.event.equals(event)) {
				return stab;
			}
		}
		return null;
	}
	/**
	 * Returns the first record, in enumeration order, for this session whose seqNotify equals
	 * seqnum, or null if there is none.
	 */
	public static SubscribeRecord getBySeqnum(SIPsession hRequester, long seqnum) {
		java.util.Enumeration ens = elements();
		while (ens.hasMoreElements()) {
			SubscribeRecord stab = (SubscribeRecord)ens.nextElement();
			if (stab == null)			continue;
			if (stab.hRequester == hRequester &&
				stab.seqNotify == seqnum) {
				return stab;
			}
		}
		return null;
	}

//-----------------------------------------------------------------------------
}
