package com.galvetix.pager.protocols.tap;

import com.galvetix.pager.PagerResult;
import com.galvetix.str.AsciiCodeUtil;

/*
* Pager Agent for TAP
*   includes Message class for TAP Agent
*/

/**
 * Message unit for TAP protocol.
 * 
 */
public class TapMessage implements TapTask
{
	/**
	 * data is held as given, not copied; result starts with protocol "TAP".
	 */
	public byte[] data = null;
	public PagerResult result = null;
	public TapMessage(byte[] src) {
		data = src;
		result = new PagerResult();
		result.protocol = "TAP";
	}
	public String toString() {
		return AsciiCodeUtil.toString(data);
	}
}
