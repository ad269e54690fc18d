/*
 * Management plugin that clears every registration held by the Registrar. Unlike the other plugins
 * it overrides run(): it receives the request packet, computes the result with the no-argument
 * pluginMain, sends it back as the session response, and then closes the thread, passing along the
 * last failure seen.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.registrar.Registrar;

public class regclear
	extends ManagementThread
{
	public regclear()
	{
		super();
	}


	/**
	*  Receives the request, clears the registrations and sends the result.
	*/
	public void run()
	{
		String          buf;
		SIPpacket       packet;
		Throwable cause = null;

		log.println("regclear: processing.", loglevel, 1 );
		// The do/while(false) lets a failed receive break straight to close(), because without a
		// packet there is nothing to respond to.
		do {
			try {
				packet = receive();
			} catch (Throwable t) {
				cause = t;
				break;
			}

			try {
				// A failure while clearing still sends a "failed" reply, and the cause is kept for
				// close().
				buf = pluginMain();
			} catch (Throwable t) {
				buf = "failed" + "\r\n";
				cause = t;
			}

			try {
				// A send failure replaces any earlier cause, so close() receives only the most
				// recent Throwable.
				sendResponseSession(packet, null, buf);
			} catch (Throwable t) {
				cause = t;
			}
		} while (false);

		// Runs on every path, including a failed receive, so the thread is always closed.
		close(cause);
	}

	public String pluginMain()
		throws Exception
	{
		String ret;
		// Each reply ends with CRLF, matching the line endings of the other plugins.
		if (Registrar.clear()) {
			ret = "succeeded" + "\r\n";
		} else {
			ret = "failed" + "\r\n";
		}
		return ret;
	}
}
