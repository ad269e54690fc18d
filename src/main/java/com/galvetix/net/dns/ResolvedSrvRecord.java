package com.galvetix.net.dns;

import com.galvetix.net.loadbalance.LoadbalanceManager;
import com.galvetix.net.loadbalance.LoadbalanceStat;

public class ResolvedSrvRecord extends ResolvedRecord {

	LoadbalanceManager mng = null;
	int algorithm = 0;

	public ResolvedSrvRecord(String name) {
		super(name);
	}

	public ResolvedSrvRecord(String name, int algorithm) {
		super(name);
		this.algorithm = algorithm;
	}

	/**
	 * Sets the back-reference before the entry becomes visible in the list.
	 */
	public void add(AddrPortSrv addr) {
		addr.record = this;
		super.add(addr);
	}
	
	/**
	 * Returns the best entry from the load balancer; if none is available,
	 * the errors are cleared and it is asked again.
	 * 
	 * @return AddrPortSrv or null when empty
	 */
	public AddrPortSrv getBestAddrPort() {
		// With 0 or 1 entries the manager is bypassed, so this works before updateLoadbalance has
		// run. With two or more, mng must already exist.
		synchronized (list) {
			int size = list.size();
			if (size==0) {
				return null;
			} else if (size==1) {
				return (AddrPortSrv)list.get(0);
			}
		}
		AddrPortSrv addr = (AddrPortSrv)mng.getBest();
		if (addr==null) {
			// When the manager returns nothing, its errors are cleared and it is asked once more.
			mng.clearError();
			addr = (AddrPortSrv)mng.getBest();
		}
		return addr;
	}

	/**
	 * AddrPortSrv.getLBstat().reportError() for the entry whose target matches.
	 * 
	 * @param ipaddr_port
	 * @return true:found, false:notfound
	 */
	public boolean reportError(String ipaddr_port) {
		String strAddrPort = ipaddr_port.toLowerCase();
		synchronized (list) {
			int size = list.size();
			AddrPortSrv addrDB;
			LoadbalanceStat stat;
			for (int i=0; i < size; i++) {
				addrDB = (AddrPortSrv)list.get(i);
				// Exact match against the lower-cased argument. Entries without a stat are passed
				// over, and only the first matching entry with a stat is reported.
				if (addrDB.target.equals(strAddrPort)) {
					stat = addrDB.getLBstat();
					if (stat!=null) {	
						stat.reportError();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public String toString() {
		synchronized (list) {
			int size = list.size();
			if (size==0) {
				return "N/A";
			} else if (size==1) {
				return list.get(0).toString();
			}
		}
		if (mng!=null) {
			return mng.toString();
		}
		// Two or more entries but no manager yet gives null.
		return null;
	}
	
	/**
	 * Locks the record, not the list. The manager is created once over the shared list and only
	 * refreshed after that.
	 */
	public synchronized void updateLoadbalance() {
		if (mng==null) {
			mng = new LoadbalanceManager(list, algorithm);
		} else {
			mng.updateList();
		}
	}

}
