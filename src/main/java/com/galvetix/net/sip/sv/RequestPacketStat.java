/*
 * Records one forwarded request: where its response should go, plus its From, To and AOR values.
 * apResponse is the connection's remote address when the packet came over a transport connection,
 * otherwise the packet's apResponsable address.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.transport.SIPtransportConnection;

public class RequestPacketStat
{
	static final long PERIOD_EXPIRE	= 70000L;

	SIPtransportConnection trancon = null;
	AddrPort apResponse = null;
	String[] arrVia = null;
	String headerFrom = null;
	String headerTo = null;
	String aor = null;
	/**
	 * Zero marks the entry as active in RequestPacketTable; a nonzero value is a millisecond
	 * deadline compared with System.currentTimeMillis().
	 */
	long timeExpire = 0L;
	public String[] arrRoute = null;



	public RequestPacketStat(SIPpacket ppacket)
	{
		trancon = ppacket.trancon;
		if (ppacket.trancon != null)	apResponse = ppacket.trancon.getRemoteAddrPort();
		else							apResponse = ppacket.apResponsable;
		headerFrom = ppacket.header.get("From", "from");
		headerTo = ppacket.header.get("To", "to");
		aor = ppacket.aor;
	}
}
