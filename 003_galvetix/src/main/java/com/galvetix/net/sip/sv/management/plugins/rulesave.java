/*
 * Management command that saves the listener's rule table, to args[0] when given and otherwise
 * through the table's no-argument save(). Any exception or a non-server listener yields
 * RESULT_FAILED.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

public class rulesave extends ManagementThread {

	public String pluginMain(String[] args) throws Exception {
		try {
			if (listener instanceof SIPsvListener) {
				if (args != null && args.length > 0 && args[0] != null) {
					((SIPsvListener)listener).ruletbl.save(args[0]);
				} else {
					((SIPsvListener)listener).ruletbl.save();
				}
				return RESULT_SUCCEEDED;
			}
		} catch (Exception e) { }
		return RESULT_FAILED;
	}
}
