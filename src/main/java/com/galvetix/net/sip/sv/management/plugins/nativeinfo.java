/*
 * Management plugin that forwards its first argument to the native RTP layer and returns that
 * layer's info string unchanged.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.rtp.RTPexJNI;

public class nativeinfo
	extends ManagementThread
{
	public nativeinfo()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = null;

		// A missing or empty argument list passes "" rather than null to the native call.
		String argone = "";
		if ((arg == null)
		 || (arg.length <= 0))
		{
		}
		else {
			argone = arg[0];
		}

		ret = RTPexJNI.getNativeInfo(argone);

		return ret;
	}
}
