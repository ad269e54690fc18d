/*
 * Management command that clears the registrar and replies with a success or failure line.
 * pluginMain runs in its own try, so a throwing clear still produces a failure reply, and the
 * error is kept for close().
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.registrar.Registrar;

public class regclear extends ManagementThread {

	public void run() {
		String return_ret;
		log.println("regclear: processing.", loglevel, 1);
		Throwable thrown = null;
		try {
			//packet
			SIPpacket packetin = receive();
			try {
				//core session processing
				return_ret = pluginMain();
			} catch (Throwable e) {
				return_ret = RESULT_FAILED + "\r\n";
				thrown = e;
			}
			//return data
			sendResponseSession(packetin, null, return_ret);
		} catch (Throwable e) {
			thrown = e;
		}
		close(thrown);
	}

	/**
	 * plug-in process
	 * @return session-management-return-data
	 */

	public String pluginMain() throws Exception {
		String ret;
		//update, and then return
		if (Registrar.clear()) {
			ret = RESULT_SUCCEEDED + "\r\n";
		} else {
			ret = RESULT_FAILED + "\r\n";
		}
		return ret;
	}
}
