package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

/*
 * This management plugin is used to save rules to a file. If no filename is specified,
 * the rule table is saved without a filename argument.
 *
 */

public class rulesave
extends ManagementThread {
	/**
	* execute a management plugin
	* @throws Exception The caller will handle the Exception
	* @return a string containing the results of the execution of pluginMain
	*/
	public String pluginMain(String[] args) throws Exception {
		String result;

		try {
			// Rules can only be saved through a SIPsvListener's rule table.
			if (! (listener instanceof SIPsvListener)) return "failed";
			// With no filename argument, the table is saved by the no-argument save.
			if (args == null || args.length == 0 || args[0] == null) {
				((SIPsvListener) listener).ruletbl.save();
			} else {
				((SIPsvListener) listener).ruletbl.save(args[0]);
			}
			result = "succeeded";

		} catch (Exception e) {
			result = "failed";
		}
		return result;
	}

}
