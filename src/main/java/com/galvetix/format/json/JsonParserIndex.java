/*
 * Wraps one mutable position, starting at -1, that holders share and reset can reassign in place.
 */
package com.galvetix.format.json;

public class JsonParserIndex
{
	public int idxCurrent = -1;

	public JsonParserIndex(int index) { this.idxCurrent = index; }
	
	public void reset(int index) { this.idxCurrent = index; }
}
