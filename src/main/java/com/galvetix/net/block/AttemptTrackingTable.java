/*
 * Counts repeated suspicious activity per IP address or username in a HashCache and asks the
 * BlockListManager to block the source once a count reaches its limit within a time window. Each
 * entry is keyed by the address or name followed by the activity number, so one source holds up to
 * six separate counters. updateParam loads a window length and a limit for each activity from
 * Envrnmt. add opens, increments or restarts counters and triggers blocking, remove drops a
 * counter, and makeList and size report on the table. All access to the table and the limits
 * happens inside methods synchronized on this object.
 */
package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.HashCache;
import com.galvetix.str.StrUtil;

import java.util.Iterator;
import java.util.Map;

public class AttemptTrackingTable {

	public static final int DEFAULT_SIZE_CACHE = 256;

	private BlockListManager mgr = null;
	private HashCache table = null;
	/**
	 * These names are indexed by the ACTIVITY_ constants of AttemptTrackingRecord, so their order
	 * must match those values; the array length sets MAX_ACTIVITIES.
	 */
	private String nameActivity[] = { "Auth-Failed", "Not-Found", "Multi-Access", "Prefix-Scan", "Malformed-Packet", "Multi-Transport" };
	private final int MAX_ACTIVITIES = nameActivity.length;

	/**
	 * For each activity, arrPeriod holds the window length in milliseconds and arrCntMax holds the
	 * count that triggers a block; updateParam fills both.
	 */
	private int[] arrPeriod = null;
	private int[] arrCntMax = null;

	public AttemptTrackingTable(BlockListManager mgr, Envrnmt env) {
		this.mgr = mgr;
		table = new HashCache(env.getInt("net.block.tracking.size", DEFAULT_SIZE_CACHE));
		arrPeriod = new int[MAX_ACTIVITIES];
		arrCntMax = new int[MAX_ACTIVITIES];
		updateParam(env);
	}

	/**
	 * The period's lower bound argument is 1 and the count's is 0; add treats a count of 0 as
	 * disabled and returns before touching the table.
	 */
	public synchronized void updateParam(Envrnmt env) {
		arrPeriod[AttemptTrackingRecord.ACTIVITY_AUTH_FAILED]	 = env.getInt("net.block.tracking.authfailed.period", 259200000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_AUTH_FAILED]	 = env.getInt("net.block.tracking.authfailed.count", 50, 0, Integer.MAX_VALUE);
		arrPeriod[AttemptTrackingRecord.ACTIVITY_NOT_FOUND]	 = env.getInt("net.block.tracking.notfound.period", 30000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_NOT_FOUND]	 = env.getInt("net.block.tracking.notfound.count", 20, 0, Integer.MAX_VALUE);
		arrPeriod[AttemptTrackingRecord.ACTIVITY_MULTI_ACCESS]	 = env.getInt("net.block.tracking.multiaccess.period", 5000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_MULTI_ACCESS]	 = env.getInt("net.block.tracking.multiaccess.count", 1000, 0, Integer.MAX_VALUE);
		arrPeriod[AttemptTrackingRecord.ACTIVITY_PREFIX_SCAN]	 = env.getInt("net.block.tracking.prefixscan.period", 60000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_PREFIX_SCAN]	 = env.getInt("net.block.tracking.prefixscan.count", 60, 0, Integer.MAX_VALUE);
		arrPeriod[AttemptTrackingRecord.ACTIVITY_MALFORMED_PACKET] = env.getInt("net.block.tracking.invalidpacket.period", 10000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_MALFORMED_PACKET] = env.getInt("net.block.tracking.invalidpacket.count", 10, 0, Integer.MAX_VALUE);
		arrPeriod[AttemptTrackingRecord.ACTIVITY_MULTI_TRANSPORT]  = env.getInt("net.block.tracking.multitransport.period", 60000, 1, Integer.MAX_VALUE);
		arrCntMax[AttemptTrackingRecord.ACTIVITY_MULTI_TRANSPORT]  = env.getInt("net.block.tracking.multitransport.count", 50, 0, Integer.MAX_VALUE);
	}

	// type: 0 = address, 1 = username
	public void remove(int activity, String ipAddr, String uname) {
		remove(activity, 0, ipAddr);
		remove(activity, 1, uname);
	}
	public void removeIPaddr(int activity, String ipAddr) {
		remove(activity, 0, ipAddr);
	}
	public synchronized void remove(int activity, int type, String address) {
		if(address==null || activity>=MAX_ACTIVITIES)
			return;
		String key = address + activity;
		AttemptTrackingRecord record = (AttemptTrackingRecord)table.get(key);
		if(record!=null)
			table.remove(key);
	}

	/**
	 * The username is counted first and its result discarded; only the address result is returned.
	 */
	public boolean add(int activity, String ipAddr, String uname) {
		add(activity, 1, uname);
		return add(activity, 0, ipAddr);
	}
	public boolean addIPaddr(int activity, String ipAddr) {
		return add(activity, 0, ipAddr);
	}
	public boolean addIPaddr(int activity, String ipAddr, String param) {
		return add(activity, 0, ipAddr, param);
	}
	public boolean addUser(int activity, String uname) {
		return add(activity, 1, uname);
	}
	public boolean add(int activity, int type, String address) {
			return add(activity, type, address, null);
	}
	/**
	 * Returns true only on the call that reaches the limit and triggers a block.
	 */
	public synchronized boolean add(int activity, int type, String address, String param) {
		if(address==null || activity>=MAX_ACTIVITIES)
			return false;
		if (arrCntMax[activity] == 0) {
			return false;
		}
		boolean ret = false;
		String key = address + activity;
		AttemptTrackingRecord record = (AttemptTrackingRecord)table.get(key);
		long current = System.currentTimeMillis();

		// The first sighting opens a window of arrPeriod milliseconds with the counter at 1.
		if(record==null) {
			record = new AttemptTrackingRecord();
			record.type = type;
			record.timeExpire = current + arrPeriod[activity];
			record.counter = 1;
			record.param = param;
			table.put(key, record);
		}
		else {
			// Inside the window the counter grows; with the not-found defaults of 20 per 30000 ms,
			// the 20th call before the window ends triggers the block.
			if(record.timeExpire>current) {
				record.counter ++;
				if(record.counter>=arrCntMax[activity]) {
					ret = true;
					if(type == 0) {
						// timeExpire minus the period gives the window start, so this is the
						// elapsed time in whole seconds; for example, with period 30000, a start
						// at t and now at t+12500, it yields 12.
						long time = (current - (record.timeExpire - arrPeriod[activity])) / 1000;
						StringBuilder bld = new StringBuilder();
						bld.append("Attempt: ");
						bld.append(nameActivity[activity]);
						bld.append(" (");
						bld.append(arrCntMax[activity]);
						bld.append(" within ");
						bld.append(time);
						bld.append("sec)");
						mgr.addBlockIPaddr(address, bld.toString());
					}
					else
						mgr.addBlockUser(address);
					// After a block, the triggering counter and the other activity counters for
					// the same value are dropped, so tracking restarts from zero.
					table.remove(key);
					if(activity!=AttemptTrackingRecord.ACTIVITY_AUTH_FAILED)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_AUTH_FAILED);
					if(activity!=AttemptTrackingRecord.ACTIVITY_NOT_FOUND)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_NOT_FOUND);
					if(activity!=AttemptTrackingRecord.ACTIVITY_MULTI_ACCESS)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_MULTI_ACCESS);
					if(activity!=AttemptTrackingRecord.ACTIVITY_PREFIX_SCAN)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_PREFIX_SCAN);
					if(activity!=AttemptTrackingRecord.ACTIVITY_MALFORMED_PACKET)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_MALFORMED_PACKET);
					if(activity!=AttemptTrackingRecord.ACTIVITY_MULTI_TRANSPORT)
						table.remove(address+AttemptTrackingRecord.ACTIVITY_MULTI_TRANSPORT);
				}
			}
			else {
				// An expired window is restarted in place, and this call counts as its first.
				record.timeExpire = current + arrPeriod[activity];
				record.counter = 1;
			}
			// For a multi-access call that did not block, a param of at least 8 characters that
			// passes StrUtil.isPhoneDigits is remembered. When it changes and StrUtil.compareLast
			// of the old and new values is at least 8, one prefix-scan attempt is counted for the
			// same address through a nested add, which may block it.
			if(!ret && activity==AttemptTrackingRecord.ACTIVITY_MULTI_ACCESS && param!=null && param.length()>=8 && StrUtil.isPhoneDigits(param)) {
				if(record.param==null) {
					record.param = param;
				}
				else if(!record.param.equals(param)) {
					if(StrUtil.compareLast(record.param, param)>=8)
						add(AttemptTrackingRecord.ACTIVITY_PREFIX_SCAN, 0, address, param);
					record.param = param;
				}
			}
		}
		return ret;
	}

	/**
	 * Writes one line per entry, expired ones included; the activity is read back from the key's
	 * last character, which works because activity numbers are single digits.
	 */
	public synchronized String makeList() {
		long current = System.currentTimeMillis();
		StringBuilder bld = new StringBuilder();
		bld.append("# IP-Address|Username, Activity, Counter, Remain[ms], Param\r\n");
		Iterator iter = table.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			AttemptTrackingRecord record = (AttemptTrackingRecord)entry.getValue();
			String key = (String)entry.getKey();
			int len = key.length() - 1;
			int activity = key.charAt(len) - '0';
			bld.append(key.substring(0, len));
			bld.append(", ");
			bld.append(nameActivity[activity]);
			bld.append(", ");
			bld.append(record.counter);
			bld.append(", ");
			// Shows the remaining window in milliseconds, or "expired", because records are not
			// removed here when their window ends.
			if(record.timeExpire>current)
				bld.append(record.timeExpire-current);
			else
				bld.append("expired");
			if(record.param!=null) {
				bld.append(", ");
				bld.append(record.param);
			}
			bld.append("\r\n");
		}
		return bld.toString();
	}

	/**
	 * Counts only records whose window is still open, so the result can be lower than the number
	 * of lines in makeList.
	 */
	public synchronized int size() {
		int count = 0;
		long curTime = System.currentTimeMillis();
		Iterator iter = table.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry e = (Map.Entry)iter.next();
			AttemptTrackingRecord record = (AttemptTrackingRecord)e.getValue();
			if(record.timeExpire>curTime)
				count ++;
		}
		return count;
	}
}
