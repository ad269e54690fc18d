/*
 * Returns the registration list. On a server listener this is the registrar's list, built with two
 * flags taken from the arguments. On a user agent listener it is the register client's list. In
 * any other case, or when there is no register client, the result is RESULT_FAILED.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.ua.SIPuaListener;
import com.galvetix.net.sip.ua.register.registerClientThread;

public class reglist extends ManagementThread
{
	public String pluginMain(String[] params) throws Exception
	{
		String buf = RESULT_FAILED + "\r\n";
		if (listener instanceof SIPsvListener) {
			boolean param0 = false;
			boolean param1 = false;
			try {
				if (params != null) {
					// Each flag is set only when its argument is exactly 1. A non-numeric argument
					// stops parsing and leaves the remaining flags false.
					if ((params.length >= 1) && (Integer.parseInt(params[0]) == 1)) {
						param0 = true;
					}
					if ((params.length >= 2) && (Integer.parseInt(params[1]) == 1)) {
						param1 = true;
					}
				}
			}
			catch (Exception ex) {
			}
			buf = Registrar.makeList(param0, param1);
		}
		else if (listener instanceof SIPuaListener) {
			registerClientThread thread = ((SIPuaListener) listener).getRegisterClient();
			if (thread != null) {
				buf = thread.makeList();
			}
		}
		return buf;
	}
}
