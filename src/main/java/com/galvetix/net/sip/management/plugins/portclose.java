/*
 * Closes the packet listener on a given port. The first parameter must parse as an integer; then
 * the first PacketEx whose listen port matches is told to die and has its socket closed. The reply
 * is "closed", "no matched port", or "error" when the scan throws.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.PacketEx;
import com.galvetix.net.sip.management.ManagementThread;

public class portclose extends ManagementThread {

	public String pluginMain(String[] arrParam) throws Exception {
		int port = 0;

		// no port specified
		if ((arrParam == null) || (arrParam.length < 1)) {
			return "please set specific port number.";
		}
		try {
			port = Integer.parseInt(arrParam[0]);
		}
		catch (Exception e) {
			return "please set specific port number.";
		}

		// do
		try {
			// find the packet listener on the port
			PacketEx[] arr = PacketEx.getArryPacketEx();
			for (PacketEx p : arr) {
				if (p.portListen == port) {
					// kill
					p.toDie();
					p.closeSocket();
					return "closed";
				}
			}
		} catch (Exception ee) {
			return "error";
		}

		return "no matched port";
	}

}
