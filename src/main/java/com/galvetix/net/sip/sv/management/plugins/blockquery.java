package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

/**
 * This is a application of socket management plugin class for SIPsv.
 * Syntax: ... [ipaddr] &lt;CR&gt;
 *
 * If ipaddr is listed in the block list, this command returns its entry.
 * if not listed, the return value is "Not-Listed"
 * 
 */
public
class blockquery extends ManagementThread
{

    @Override
    public
    String pluginMain(String args[]) throws Exception
    {

	String result	= "failed";

	try{

	if(((SIPsvListener)listener).mgrBlockList==null)
	    return result;
	if(args!=null && args.length>0)
	{
	    result	= ((SIPsvListener)listener).mgrBlockList.doQueryIPaddr(args[0]);
	    if(result==null)
	    	result	= "Not-Listed";
	}
	}
	catch(Exception e){
	    result	= "failed";
	}
	return result;
    }

}
