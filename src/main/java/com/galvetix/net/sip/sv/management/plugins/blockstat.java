package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

/**
 * This is a application of socket management plugin class for SIPsv.
 * Syntax: ... [-d] &lt;CR&gt;
 *
 * If the first argument is '-d', the result includes block list in detail.
 * 
 */
public
class blockstat extends ManagementThread
{

    @Override
    public
    String pluginMain(String args[]) throws Exception
    {
	String result	= "failed";
	try{
	boolean isDetail	= false;
	if(args!=null && args.length>0 && args[0].equals("-d"))
	    isDetail	= true;
	if(((SIPsvListener)listener).mgrBlockList==null)
	{
	    result	= "Status: Inactive\r\n";
	    return result;
	}
	result			= ((SIPsvListener)listener).mgrBlockList.makeReport(isDetail);

	result			= "Status: Active\r\n"+result;

	}
	catch(Exception e){
	    result	= "failed";
	}

	return result;
    }

}
