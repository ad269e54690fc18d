/*
 * Answers a management request with the address selector's policy table rendered as text, turning
 * any exception into the plain failure result.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * policytable[ number]
 */
public class policytable extends ManagementThread {

	/**
	 * A non-numeric first parameter makes this return "failed".
	 */
	public String pluginMain(String[] arrParam) throws Exception {
		try {
			int id = 0;
			if ((arrParam != null) && (arrParam.length >= 1)) {
				id = Integer.parseInt(arrParam[0]);
			}
			return AddressSelector.getPolicyTable().toString();
		} catch (Exception ee) {
			// Failures while fetching or formatting the table also end up here, not only a bad
			// first parameter.
			return RESULT_FAILED;
		}
	}
}
