package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;

/**
 * This is a application of socket management plugin class for SIPsv.
 * Syntax: ...   [add|remove|addcache|removecache] [addr|user] 
 *                  ([-r reason] blocklist&lt;CR&gt;) ...
 *
 * blocklist: list of IP Address or UserName.
 *            In the request body, delimiters are SPCL (space).
 *
 * If keyword is "addcache" or "removecache", the block address is treated as temporary block list. 
 *
 */
public
class blockctrl extends ManagementThread
{

    @Override
    public
    void runImple()
    {						 				
	Throwable result	    = null;

	try{

	SIPpacket	pk_last	= receive();

	String szRes	= null;

	if(!(((SIPsvListener)listener).mgrBlockList==null
	  || param==null || param.length<2
	  || param[0]==null || param[1]==null))
	{
	    int cmd		= -1;	// 0: add, 1: remove
	    int disttype	= -1;	// 0: IP address, 1: user
	    boolean toCache	= false;
	    if(param[0].equals("add"))
		cmd		= 0;
	    else
	    if(param[0].equals("remove"))
		cmd		= 1;
	    else
	    if(param[0].equals("addcache"))
	    {
		cmd		= 0;
		toCache		= true;
	    }
	    else
	    if(param[0].equals("removecache"))
	    {
		cmd		= 1;
		toCache		= true;
	    }

	    if(param[1].equals("addr"))
		disttype	= 0;
	    else
	    if(param[1].equals("user"))
		disttype	= 1;

	    if(cmd<0
	    || disttype<0)
		;
	    else
	    {
		try{

		InetAddress iaddr	= pk_last.apRemote.getInetAddr();
		String r		= " ["+iaddr.getHostAddress()+"]";
		String option	= "blockctrl-command:"+r;    // optional option (reason)
		if(iaddr.isLoopbackAddress())
		    r		= null;

		if(param.length >= 3)
		for(int i=2;i<param.length;i++)
		{
		    if(param[i].equals("-r"))
		    {
			if(i+1<param.length)
			{
			    if(r!=null)
				option	= param[i+1]+r;
			    else				// if local address, the reason is used without the address
				option	= param[i+1];
			    i++;
			}
		    }
		    else
			actionWithType(cmd, disttype, param[i], option, toCache);

		}

		if(contentRequest!=null && contentRequest instanceof TextContent)
		{
		    String szBody = ((TextContent)contentRequest).toString().trim();
		    if(szBody.indexOf(' ') > 0)
		    {
			String array[]	= StrUtil.split(szBody, ' ');
			for(int i=0;i<array.length;i++)
			    actionWithType(cmd, disttype, array[i].trim(), option, toCache);
		    }
		    else
			actionWithType(cmd, disttype, szBody, option, toCache);
		}

		szRes	= "succeeded\r\n";

		}
		catch(Throwable e){
		    result	= e;
		}
	    }
	}
	    if(szRes==null)
		szRes	= "failed\r\n";

	    sendResponseSession(pk_last, null, szRes);
	}
	catch(Throwable e){
	    result	= e;
	}
	close(result);
    }

    void actionWithType(int cmd, int disttype, String v, String option, boolean toCache)
    {
	if(disttype == 0)
	{
	    if(AddressCommon.isIpDigits(v))
	    {
		if(cmd == 0)
		    ((SIPsvListener)listener).mgrBlockList.addBlockIPaddr(v, option, toCache);
		else
		if(cmd == 1)
		    ((SIPsvListener)listener).mgrBlockList.removeBlockIPaddr(v, toCache);
	    }
	}
	else
	if(disttype == 1)
	{
	    if(cmd == 0)
		((SIPsvListener)listener).mgrBlockList.addBlockUser(v, toCache);
	    else
	    if(cmd == 1)
		((SIPsvListener)listener).mgrBlockList.removeBlockUser(v, toCache);
	}
    }
}
