package com.galvetix.net.sip.sv;

import com.galvetix.common.ProductInfo;

public class SvInfo extends ProductInfo {
	public static final String PRODUCT = "Acme Labs OnDO SIP Server";

	public static String VERSION = "1.2.5.0";
	public static String REVISION = "172";

	public static String DATE = "Nov 17, 2005";
	public static final String COPYRIGHT =
		"Copyright (C) 2002-2005 Acme Labs.  All rights reserved.";

	/**
	 * VERSION, REVISION and DATE are not final, so call this again after changing them.
	 */
	public static void set() {
		setProductName(PRODUCT);
		setVersion(VERSION);
		setRevision(REVISION);
		setDate(DATE);
		setCopyright(COPYRIGHT);
	}
}
