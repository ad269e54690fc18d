/*
 * Result of GetSpecificPortMappingEntry: the internal side and settings of a mapping looked up by
 * protocol and external port. The caller supplies that key, so it is not stored here.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.upnp.ctrlpoint.ControlResult;

public class ResultGetSpecificPortMappingEntry extends ControlResult {

	public int portInternal = 0;
	public String szClientInternal = null;
	public boolean bEnabled = true;
	public String szDescription = null;
	public long lenDuration = -1;
	
	public ResultGetSpecificPortMappingEntry() {
	}
	
	/**
	 * Copies the five mapping fields from another result. The rescode and errorcode inherited from
	 * ControlResult are not copied, and a null argument throws.
	 */
	public void set(ResultGetSpecificPortMappingEntry from) {
		this.portInternal = from.portInternal;
		this.szClientInternal = from.szClientInternal;
		this.bEnabled = from.bEnabled;
		this.szDescription = from.szDescription;
		this.lenDuration = from.lenDuration;
	}
}
