package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

/*
* This management plugin is used to enable or disable a rule
*
*/

public class ruleswitch
extends ManagementThread {
	/**
	* execute a management plugin
	* @throws Exception The caller will handle the Exception
	* @return a string containing the results of the execution of pluginMain
	*/
	public String pluginMain(String[] args) throws Exception {
		String result;
		boolean flag = false;

		try {
			// Needs both an action and a non-empty rule name; the name is trimmed before lookup.
			if (!(listener instanceof SIPsvListener) || args == null || args.length < 2 || args[1] == null || args[1].length() <=0) {
				result = "failed";
			} else {
				// Any action other than "enable" or "disable" leaves flag false, so the result is
				// "failed".
				if ("enable".equals(args[0])) {
					flag = ((SIPsvListener) listener).ruletbl.enableRule(args[1].trim(), true);
				} else if ("disable".equals(args[0])) {
					flag = ((SIPsvListener) listener).ruletbl.enableRule(args[1].trim(), false);
				}
				result = (flag) ? "succeeded" : "failed";
			}

		} catch (Exception e) {
			result = "failed";
		}
		return result;
	}

}
