/*
 * Stores the request packet's response address when constructed; arrVia is left null.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;

public class RequestPacketStat
{
	AddrPort apResponse = null;
	String []arrVia = null;
	
	public RequestPacketStat(SIPpacket pac)
	{
		apResponse = pac.apResponsable;
	}
}
