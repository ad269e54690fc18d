/*
 * Management plugin that returns the RADIUS client cache table listing and ignores its arguments.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.radius.RadiusClientCacheTable;
import com.galvetix.net.sip.management.ManagementThread;

public class radiuscachedport
	extends ManagementThread
{
	public radiuscachedport()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "failed";

		try {
			// Any exception from the listing is reported as "failed" instead of being thrown to
			// the caller.
			ret = RadiusClientCacheTable.list();
		} catch( Exception e ) {
			ret = "failed";
		}

		return ret;
	}
}
