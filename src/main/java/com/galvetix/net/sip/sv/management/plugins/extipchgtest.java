/*
 * Test plugin that injects a router-control message into the listener's message handler. arg[0] is
 * the numeric message code and the optional arg[1] is a host name or address to resolve. The
 * nested do/while(false) blocks let each check break out and leave the result as "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.RouterCtrlTimerTask;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

import java.net.InetAddress;

public class extipchgtest
	extends ManagementThread
{
	public extipchgtest()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "failed";

		try {
		do {
			if (!(listener instanceof SIPsvListener))
				break;

			long msg = 0;
			InetAddress addr = null;

			do {
				if ((arg == null)
				 || (arg.length <= 0))
				{
					break;
				}

				// A non-numeric code throws NumberFormatException, and an unresolvable host throws
				// from InetAddress.getByName. Both are reported as "failed".
				msg = Long.parseLong(arg[0]);
				if (arg.length > 1)
					addr = InetAddress.getByName(arg[1]);

				// only these two messages may be sent without an address
				if (addr == null) {
					if ((msg != RouterCtrlTimerTask.MSG_INIT_FAILED)
					 && (msg != RouterCtrlTimerTask.MSG_NO_EXTERNAL_IP)
					) {
						break;
					}
				}

				// Control reaches this call only with an address, or with one of the two
				// address-less codes, so the handler is never given a null address for any other
				// message.
				listener.messageHandler(listener, msg, addr);

				ret = "succeeded";
			} while (false);
		} while (false);
		}
		catch( Exception e ) {
			ret = "failed";
		}

		return ret;
	}
}
