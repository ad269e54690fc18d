/*
 * Keeps one leg's pending requests keyed by branch ID, with sizeActive counting entries whose
 * timeExpire is still zero. Entries with a nonzero timeExpire stay in the map until refresh or
 * listActive finds their deadline has passed. Both purge scans are skipped while size() does not
 * exceed sizeActive.
 */
package com.galvetix.net.sip.sv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestPacketTable extends HashMap
{
	public int sizeActive = 0;



	public RequestPacketTable() {}



	/**
	 * A key that already maps to a stat is left alone and sizeActive is not raised, so a duplicate
	 * branch ID keeps the first stat.
	 */
	public void put(String branchID, RequestPacketStat rps)
	{
		if (super.get(branchID) == null) {
			super.put(branchID, rps);
			sizeActive += 1;
		}
	}


	public RequestPacketStat get(String branchID)
	{
		return (RequestPacketStat)super.get(branchID);
	}


	public void remove(String branchID)
	{
		RequestPacketStat rp = (RequestPacketStat)super.remove(branchID);
		// Only an entry that is still active (timeExpire 0) was counted, so only that case lowers
		// sizeActive.
		if (rp != null && rp.timeExpire == 0L)	sizeActive -= 1;
	}


	public void refresh()
	{
		if (size() > sizeActive) {
			Iterator it = entrySet().iterator();
			long timeNow = System.currentTimeMillis();
			// Keys are gathered first and removed after the loop, because removing from the map
			// while iterating its entry set would break the iterator.
			ArrayList listExpired = new ArrayList();
			Map.Entry entry;
			RequestPacketStat rp;
			while (it.hasNext()) {
				entry = (Map.Entry)it.next();
				if (entry != null) {
					rp = (RequestPacketStat)entry.getValue();
					// Example: timeExpire 1000 with now at 1500 is purged; timeExpire 0 is never
					// purged.
					if (rp.timeExpire != 0L && rp.timeExpire <= timeNow)	listExpired.add(entry.getKey());
				}
			}
			removeList(listExpired);
		}
	}


	/**
	 * Writes active keys into branchIDlist from index 0, in hash-map order. The array needs at
	 * least as many slots as there are active entries, and slots after the last key are left
	 * unchanged.
	 */
	public void listActive(String[] branchIDlist)
	{
		Iterator it = entrySet().iterator();
		long timeNow = System.currentTimeMillis();
		ArrayList listExpired = null;
		if (size() > sizeActive)	listExpired = new ArrayList();
		Map.Entry entry;
		RequestPacketStat rp;
		int count = 0;
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			if (entry != null) {
				rp = (RequestPacketStat)entry.getValue();
				if (rp.timeExpire == 0L) {
					branchIDlist[count] = (String)entry.getKey();
					count += 1;
				}
				else if (listExpired != null) {
					if (rp.timeExpire <= timeNow)	listExpired.add(entry.getKey());
				}
			}
		}
		if (listExpired != null)	removeList(listExpired);
	}


	private void removeList(ArrayList listKey)
	{
		int loop = listKey.size();
		while (loop > 0) {
			loop -= 1;
			// Uses super.remove, so sizeActive is not changed; the purged entries all have a
			// nonzero timeExpire.
			super.remove(listKey.get(loop));
		}
	}
}
