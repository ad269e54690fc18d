/*
 * A Vector of RegistrarStat entries, searched linearly by registrar address or by Call-ID.
 */
package com.galvetix.net.sip.sv.registrar;

import com.galvetix.net.AddrPort;

import java.util.Vector;

public class RegistrarStatTable extends Vector {
	
	/**
	 * Scans the backing array directly up to elementCount, skips null entries or null keys, and
	 * returns the first match or null.
	 */
	public RegistrarStat get(AddrPort ap) {
		for (int i = 0; i < elementCount; i++) {
			RegistrarStat stat = (RegistrarStat)elementData[i];
			if (stat != null && stat.apRegistrar != null && stat.apRegistrar.equals(ap)) return stat;
		}
		return null;
	}

	public RegistrarStat get(String callid) {
		for (int i = 0; i < elementCount; i++) {
			RegistrarStat stat = (RegistrarStat)elementData[i];
			if (stat != null && stat.callid != null && stat.callid.equals(callid)) return stat;
		}
		return null;
	}

	/**
	 * Removes only the first matching entry and returns true; returns false if none matches.
	 */
	public boolean delete(AddrPort ap) {
		for (int i = 0; i < elementCount; i++) {
			RegistrarStat stat = (RegistrarStat)elementData[i];
			if (stat != null && stat.apRegistrar != null && stat.apRegistrar.equals(ap)) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	public boolean delete(String callid) {
		for (int i = 0; i < elementCount; i++) {
			RegistrarStat stat = (RegistrarStat)elementData[i];
			if (stat != null && stat.callid != null && stat.callid.equals(callid)) {
				remove(i);
				return true;
			}
		}
		return false;
	}
}
