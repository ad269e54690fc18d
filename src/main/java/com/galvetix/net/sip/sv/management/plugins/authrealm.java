package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * Management plugin class.
 * The return string contains the authentication realm  
 * 
 */
public
class authrealm extends ManagementThread
{
    @Override
    public
    String pluginMain(String args[]) throws Exception
    {
	try{
	    return AuthPolicy.getDefaultRealm();
	}
	catch(Exception e){
	    return "failed";
	}
    }

}
