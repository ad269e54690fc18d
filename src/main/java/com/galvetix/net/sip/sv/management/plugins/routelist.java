/*
 * Returns the route list text built by RuleTable, or "failed" if building it throws.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.rule.RuleTable;

public class routelist extends ManagementThread {

	public String pluginMain(String[] param) throws Exception {
		try {
			return RuleTable.makeRouteList();
		}
		catch (Exception e) {
			return "failed";
		}
	}

}
