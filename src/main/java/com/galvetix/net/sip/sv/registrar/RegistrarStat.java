/*
 * Holds the exchange with one upstream registrar: its address, the Call-ID, the last request and
 * response, a realm table, and whether to re-request.
 */
package com.galvetix.net.sip.sv.registrar;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;

import java.util.Hashtable;

public class RegistrarStat {
	public AddrPort apRegistrar = null;
	public String callid = null;
	public SIPpacket packetReq = null;
	public SIPpacket packetRes = null;
	public Hashtable tblRealm = null;
	public boolean bReRequest = true;

	/**
	 * 401 and 407 count as non-errors because they are authentication challenges; a missing
	 * response counts as an error.
	 */
	public boolean isError() {
		if (packetRes == null) return true;
		if (packetRes.responsecode == 200) return false;
		if (packetRes.responsecode == 401) return false;
		if (packetRes.responsecode == 407) return false;
		return true;
	}
	public boolean isAuthRequire() {
		return (packetRes != null && (packetRes.responsecode == 401
			|| packetRes.responsecode == 407));
	}
}
