package com.galvetix.sipadmin;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.sip.sv.SvInfo;

public class OssProductInfo extends ProductInfo {

	public static final String PRODUCT2 = " Admintool";
	public static String VERSION = "2.2.7.8";
	public static String REVISION = SvInfo.REVISION;
	public static String DATE = SvInfo.DATE;
	
	public static final String COPYRIGHT = "Copyright (C) 2002-2008 Example Corp.  All rights reserved.";
	
	/**
	 * Example: set("SIP Server") stores "SIP Server Admintool" as the product name, followed by
	 * the version fields below.
	 */
	public static void set(String product) {
		setProductName(product+PRODUCT2);
		setVersion(VERSION);
		setRevision(REVISION);
		setDate(DATE);
		setCopyright(COPYRIGHT);
	}

}
