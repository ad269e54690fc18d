/*
 * Result of GetGenericPortMappingEntry: one mapping's full description, as filled by
 * execGetGenericPortMappingEntry. Ports keep 0, the lease keeps -1, enabled keeps true and strings
 * stay null when the reply lacks a value or it fails to parse.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetGenericPortMappingEntry extends ControlResult {

	public String szRemoteHost = null;
	public int portExternal = 0;
	public String szProtocol = null;
	public int portInternal = 0;
	public String szClientInternal = null;
	public boolean bEnabled = true;
	public String szDescription = null;
	public long lenDuration = -1;
	
	public ResultGetGenericPortMappingEntry() {
	}

}
