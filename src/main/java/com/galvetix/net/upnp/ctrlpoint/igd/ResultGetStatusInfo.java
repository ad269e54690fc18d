/*
 * Result of GetStatusInfo: the trimmed connection status and last-error strings, plus the uptime,
 * which is -1 when missing or unparseable.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetStatusInfo extends ControlResult {

	public String szConnectionStatus = null;
	public String szLastConnectionError = null;
	public long lenUptime = -1;
	
	public ResultGetStatusInfo() {
	}

}
