package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;

import java.util.Properties;

public class pn {
	
    /**
     * return "true" if the first parameter is a user known to the push notification manager
     */
	public static String user(String[] param, SIPpacket spacket, Properties p)  throws Exception {
	    if (SIPsvListener.listener.mgrPushNotification != null) {
	        if (param != null) {
	            if (param[0] != null && param[0].length() != 0) {
	                if (SIPsvListener.listener.mgrPushNotification.isExistingUser(param[0])) { 
	                    return "true";
	                }
	            }
	        }
	    }
	    
	    return "false";
	}
	
}
