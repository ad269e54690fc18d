/*
 * Holds one lookup result: the name it was stored under, its expiry, the addresses (InetAddress)
 * or SRV entries found, and any exception. Access to the list locks on the list itself, while the
 * other fields are plain public fields set by the resolver.
 */
package com.galvetix.net.dns;

import java.net.InetAddress;
import java.util.ArrayList;

public class ResolvedRecord {

	public String hostname = null;	
	public long timeExpire = 0;
	public int usagetype = 0;
	ArrayList list = new ArrayList();
	public Exception exception = null; 
	
	public ResolvedRecord(String name) {
		hostname = name;
	}

	public void clear() {
		synchronized (list) {
			list.clear();
		}
		exception = null;
		usagetype = 0;
	}
	
	public void add(Object addr) {
		synchronized (list) {
			list.add(addr);
		}
	}

	public int size() {
		synchronized (list) {
			return list.size();
		}
	}

	public boolean isExistHost() {
		synchronized (list) {		
			return list.size() > 0;
		}
	}
	
	/**
	 * Returns the live list; callers must lock on it themselves.
	 */
	public ArrayList getList() {
		return list;
	}
	
	/**
	 * @param index
	 * @return Object (InetAddress or AddrPortSrv)
	 */
	public Object get(int index) {
		synchronized (list) {
			return list.get(index);
		}
	}
	
	public String getListString() {
		StringBuilder buf = new StringBuilder();
		synchronized (list) {
			Object obj;
			// Lists entries newest first, each followed by ", ".
			for (int i=list.size()-1; i >= 0; i--) {
				obj = list.get(i);
				if (obj instanceof InetAddress) {
					buf.append(((InetAddress)obj).getHostAddress());
				} else { // (obj instanceof AddrPortSrv)
					buf.append(obj.toString());
				}
				buf.append(", ");
			}
		}
		return buf.toString();
	}
	
}
