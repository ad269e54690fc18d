/*
 * Result of GetExternalIPAddress. It holds the trimmed address text and checks whether that
 * address can be used.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetExternalIPAddress extends ControlResult {

	public String szExternalIPAddress = null;
	
	public ResultGetExternalIPAddress() {
	}

	public boolean isAcceptable() {
		return isSucceed() && szExternalIPAddress != null && !szExternalIPAddress.equals("0.0.0.0");
	}

}
