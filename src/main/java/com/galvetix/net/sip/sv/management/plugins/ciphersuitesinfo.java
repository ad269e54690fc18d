/*
 * Management plugin that returns the TLS listener's dumpTLSinfo text, or "failed" when the
 * listener has no TLS listener.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.transport.tls.TlsCommon;

/**
 * This is a application of socket management plugin class for SIPsv.
 * 
 */
public
class ciphersuitesinfo extends ManagementThread
{

    @Override
    public
    String pluginMain(String args[]) throws Exception
    {
	String result	= "failed";
	try{

	if(((SIPsvListener)listener).listenerTLS==null)
	    return result;
	result		= ((SIPsvListener)listener).listenerTLS.dumpTLSinfo();

	}
	catch(Exception e){
	    // On an exception the result becomes the message of the last exception TlsCommon recorded,
	    // if any; otherwise "failed" stands.
	    Exception exTLS	= TlsCommon.getException();
	    if(exTLS!=null)
		result	= "Error: "+exTLS.getMessage();
	}
	return result;
    }

}
