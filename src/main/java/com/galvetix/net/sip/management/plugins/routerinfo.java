/*
 * Returns the router control's detailed description. The argument "ca" first runs an availability
 * check, and any other argument is rejected as invalid.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.util.Util;

public class routerinfo extends ManagementThread {

	public String pluginMain(String[] params) throws Exception {
		try {
			if (params != null && params.length > 0) {
				if (params[0].equals("ca")) {
					// do check availability
					if (Util.taskRouterCtrl != null) 
						Util.taskRouterCtrl.doCheckAvailability();
				} else {
					return "invalid parameter";
				}
			}
			if (Util.routerCtrl == null) return "no router ctrl.";
			return Util.routerCtrl.toDetailedString();
		}
		catch (Exception ex) { }
		return RESULT_FAILED;
	}
}
