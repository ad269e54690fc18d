/*
 * Pauses an INVITE request that arrives before the session reaches the inviting phase, then hands
 * it to the normal INVITE handling. The stacked packet count is logged before and after the pause.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.str.StrDate;

public class Delay extends AccountingBase
{
	@Override
	public void procINVITE(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if(bRequest && ss.ssph.phase < PHASE_INVITING)
		{
			int timeout = 10000;
			// The second plugin argument replaces the 10000 default; if it does not parse, the
			// default stays, e.g. arguments {"x", "abc"} still wait 10000.
			if(arg != null && arg.length > 1)
			{
				try{timeout = Integer.parseInt(arg[1]);}
		    	catch(Exception e){}
			}
			log.filewriteln(ss.prefixLog + ": DELAY-IN: stacked=" + sipex.sizeStackedPacket() + " at " + StrDate.dateSimple());
			try{SIPex.sleep(timeout);} catch(Throwable e){log.filewriteln(ss.prefixLog + ": DELAY-EXCEPTION: " + e.toString());}
			log.filewriteln(ss.prefixLog + ": DELAY-OUT: stacked=" + sipex.sizeStackedPacket() + " at " + StrDate.dateSimple());
		}
		super.procINVITE(stat, ppacket, bRequest);
	}
}
