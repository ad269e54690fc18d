package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

/**
 * This is a application of socket management plugin class for SV.
 * The first argument '0' or '1' switches the mirroring role.
 * 
 */
public
class changerole extends ManagementThread
{

    @Override
    public String pluginMain(String[] args)  throws Exception
    {
	short type;
	if(args!=null && args.length>0
	&& args[0]!=null && args[0].length()>0
	&& (((type=(short)args[0].charAt(0))=='0') || type=='1'))
	{
	    ((SIPsvListener)listener).switchMirroring(type=='0');
	    return "succeeded";
	}
	return "failed";
    }
}
