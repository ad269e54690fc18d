/*
 * Result of GetNATRSIPStatus. Both flags start true and stay true when the reply omits them.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetNATRSIPStatus extends ControlResult {

	public boolean bRSIPAvailable = true;
	public boolean bNATEnabled = true;
	
	public ResultGetNATRSIPStatus() {
	}
}
