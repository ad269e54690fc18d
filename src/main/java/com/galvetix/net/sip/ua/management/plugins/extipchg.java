/*
 * Forwards an external IP change to the SIP client: the new address comes from the first argument
 * and any request content comes as SDP text, then eventExtIPchanged is called and the answer is
 * "succeeded" or "failed".
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.SIPuaListener;

public class extipchg extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
	try {
        if (!(listener instanceof SIPuaListener)) {
            return "failed";
        }
	    // A null argv skips the event but still answers "succeeded"; an empty array throws here
	    // and is caught as "failed".
	    if ((argv != null) && (argv[0] != null)) {
	        String strIP = argv[0];
	        // A lone "-" clears the address, so the client receives null instead of an IP.
	        if (strIP.equals("-")) {
	            strIP = null;
	        }

	        String strSDP = null;
	        Content contSDP = getContent();
	        if (contSDP != null) {
	            strSDP = contSDP.toString();
	        }
	        ((SIPclient)listener).eventExtIPchanged(strIP, strSDP);
		}
        return  "succeeded";
    }
    catch (Exception e) {
        return  "failed";
    }
	}
}
