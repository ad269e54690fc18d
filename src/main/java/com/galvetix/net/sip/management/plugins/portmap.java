/*
 * Returns the router's port mapping table as text. It returns "no portmap" when there is no router
 * control or table, and RESULT_FAILED if listing throws.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.util.Util;

public class portmap extends ManagementThread {

	public String pluginMain(String[] params) throws Exception {
		try {
			if (Util.routerCtrl == null || Util.routerCtrl.tablePortMapping == null) {
				return "no portmap";
			}
			return Util.routerCtrl.tablePortMapping.makeList();
		}
		catch (Exception ex) {
		}
		return RESULT_FAILED;
	}
}
