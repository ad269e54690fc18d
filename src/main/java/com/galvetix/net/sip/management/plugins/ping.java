/*
 * Sends a "ping" management packet to the address given as the first parameter and replies with
 * the answer plus " from " and the target. A missing target replies success without sending
 * anything. Any failure replies with an error text naming the target.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.management.ManagementClient;

public class ping extends ManagementThread {

	public String pluginMain(String[] arrParam) throws Exception {
		if ((arrParam == null) || (arrParam.length < 1) || (arrParam[0] == null)) {
			// no uri
			return RESULT_SUCCEEDED;
		}

		try {
			// target
			SIPaddrPort client = new SIPaddrPort(arrParam[0]);

			// send ping
			String res = ManagementClient.invokeManagementPacket(client, "ping", null, true);

			// return result
			return res + " from " + arrParam[0];
		} catch (Exception ee) {
			// failed..
			return "error from " + arrParam[0];
		}
	}
}
