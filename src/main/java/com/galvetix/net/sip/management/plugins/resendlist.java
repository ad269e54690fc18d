/*
 * Returns the resend statistics of one SIP packet handler chosen by the first argument. It returns
 * RESULT_FAILED when the argument is missing, no handler matches, or the lookup throws.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

public class resendlist extends ManagementThread
{
	public String pluginMain(String[] params) throws Exception
	{
		try {
			if (params == null || params[0] == null || params[0].length() <= 0) {
				return RESULT_FAILED;
			}

			SIPpacketEx sip = null;

			// "l" selects the listener, "d" the dispatcher, and "t" followed by a number a thread
			// by tid; any other text is parsed as a session id.
			if (params[0].charAt(0) == 'l') {
				sip = listener;
			}
			else if (params[0].charAt(0) == 'd') {
				// The listener is cast to a server listener here; on any other listener type the
				// cast throws and the catch returns RESULT_FAILED.
				SIPpacketEx dispatcher = ((SIPsvListener) listener).dispatcher;
				if (dispatcher != null) {
					sip = dispatcher;
				}
			}
			else if (params[0].charAt(0) == 't') {
				//tid no
				long tid = Long.parseLong(params[0].substring(1));
				sip = listener.tblSIPthread.getByTid(tid);
			}
			else {
				//sid no
				long sid = Long.parseLong(params[0]);
				sip = listener.getSessionThread(sid);
			}

			if (sip == null) {
				return RESULT_FAILED;
			}

			return sip.listResendStat();
		}
		catch (Exception ex) {
		}
		return RESULT_FAILED;
	}
}
