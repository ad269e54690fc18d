/*
 * Result of GetConnectionTypeInfo: the current and the possible connection types as trimmed
 * strings, each left null when the reply omits it.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetConnectionTypeInfo extends ControlResult {

	public String szConnectionType = null;
	public String szPossibleConnectionTypes = null;
	
	public ResultGetConnectionTypeInfo() {
	}

}
