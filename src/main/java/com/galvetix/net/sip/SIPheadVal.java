package com.galvetix.net.sip;

/**
 * One header line of a SIPheaderTable: name is the lowercase long field name used for lookups,
 * key the spelling kept for output, val the field value.
 */
public class SIPheadVal {
	public String key = null;
	public String name = null;
	public String val = null;

	public SIPheadVal duplicate() {
		SIPheadVal h = new SIPheadVal();
		h.key = key;
		h.name = name;
		h.val = val;
		return h;
	}
}
