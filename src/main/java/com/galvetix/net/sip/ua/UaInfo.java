package com.galvetix.net.sip.ua;

import com.galvetix.net.sip.sv.SvInfo;

/**
 * This class provides product information for the UA.
 * 
 */
public class UaInfo extends SvInfo {
	
	/** product name. */
	public final static String PRODUCT      = "Example SIP User Agent";
	/** product code. */
	public final static String PRODUCT_CODE = "u";
	/** copyright notice. */
	public final static String COPYRIGHT    = "Copyright (C) 2003-2016 Example Software, Inc.  All rights reserved.";

	/** set information to UaInfo. */
	public static void set() {
		// set() stores these constants and the values below through the inherited SvInfo setters;
		// call it before the product information is read.
		setProductName(PRODUCT);
		setProductCode(PRODUCT_CODE);
		setVersion("3.6");
		setRevision("454");
		setDate("October 8, 2016");
		setCopyright(COPYRIGHT);
	}
}
