/*
 * Result of the GetAutoDisconnectTime action. It holds the parsed time, which stays -1 when the
 * reply omits it or it does not parse.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetAutoDisconnectTime extends ControlResult {

	public int lenAutoDisconnectTime = -1;
	
	public ResultGetAutoDisconnectTime() {
	}
}
