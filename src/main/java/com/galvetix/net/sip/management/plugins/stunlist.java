/*
 * Reads the command request and replies with the STUN client's cache table, or a notice when no
 * STUN client exists. close runs last with any error caught.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.util.Util;

public class stunlist extends ManagementThread
{
	public void run() {
		log.println("stunlist: processing.", loglevel, 1);
		Throwable errorThr = null;
		try {
			SIPpacket packet = null;
			packet = receive();
			String result = null;
			if (Util.stunClient != null) {
				result = Util.stunClient.cacheTable.makeList();
			}
			else {
				result = "STUNclient is not working.\n";
			}
			sendResponseSession(packet, null, result);
		}
		catch (Throwable thr) {
			errorThr = thr;
		}
		close(errorThr);
	}
}
