/*
 * Handles the shutdown command. It reads the request, picks a shutdown mode from the Param header
 * and tells the listener, then replies with a status text. close always runs at the end and
 * receives any error caught along the way.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrEscape;

import java.net.DatagramSocket;

public class shutdown extends ManagementThread {


	public void run() {
		log.println("shutdown: processing.", listener.loglevel, 1);
		Throwable errorThr = null;
		bRemoval = false;
		try {
			String buff = null;
			SIPpacket packet = null;
			packet = receive();

			log.println("shutdown: sender=" + packet.apRemote.toString(), listener.loglevel, 1);

				// With no Param the server shuts down at once; a quoted value is unwrapped before
				// it is compared.
				String param = packet.header.get("Param", "param");
				String result;
				try {
					if (param == null) {
						result = "succeeded\r\nshutdowned\r\n";
						log.println("shutdown: now", listener.loglevel, 1);
						listener.toDie();
						socket = new DatagramSocket();
					}
					else {
						//===elim double quotes
						if (param.length() >= 2 && param.charAt(0) == '"' && param.charAt(param.length() - 1) == '"') {
							// Drops the surrounding quotes and passes the inner text through
							// StrEscape.remind.
							param = StrEscape.remind(param.substring(1, param.length() - 1));
						}
						//===elim double quotes

						if (param.equals("wait")) {
							result = "succeeded\r\nwaiting for all session to be ending.\r\n";
							log.println("shutdown: waiting for all session to be ending.", listener.loglevel, 1);
							listener.toOnDeathbed();
						}
						else if (param.equals("disconnect")) {
							result = "succeeded\r\ndisconnect all active sesssions before shutdown.\r\n";
							log.println("shutdown: disconnect all active sesssions before shutdown.", listener.loglevel, 1);
							listener.closeAllSession();
							listener.toOnDeathbed();
						}
						else if (param.equals("noactive")) {
							// Shuts down only when active sessions minus management commands in
							// progress reach zero or less. For example, 2 sessions and 2 commands
							// give 0 and shut down; 3 sessions and 2 commands give 1 and fail.
							if (SIPthread.cntActiveSession - ManagementThread.cntActiveCommand <= 0) {
								result = "succeeded\r\nshutdowned\r\n";
								log.println("shutdown: now", listener.loglevel, 1);
								listener.toDie();
								socket = new DatagramSocket();
							}
							else {
								result = RESULT_FAILED + "\r\n";
							}
						}
						else {
							result = "failed\r\ninvalid parameter\r\n";
						}
					}
				}
				catch (Throwable thr) {
					// Any error from the listener calls still sends an "invalid parameter" reply,
					// and the error is kept for close.
					errorThr = thr;
					result = "failed\r\ninvalid parameter\r\n";
				}
				sendResponseSession(packet, null, result);
		}
		catch (Throwable thr) {
			errorThr = thr;
		}
		close(errorThr);
	}
}
