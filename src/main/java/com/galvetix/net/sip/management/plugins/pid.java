/*
 * Replies with the process id from VmStat as decimal text.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.VmStat;
import com.galvetix.net.sip.management.ManagementThread;

public class pid extends ManagementThread {

	public String pluginMain(String[] arrParam) throws Exception {
		// result
		return Integer.toString(VmStat.getPID());
	}
}
