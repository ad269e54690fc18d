package com.galvetix.sipadmin;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.sip.sv.SvInfo;

public class OssProductInfo extends ProductInfo
{
	public static final String PRODUCT2 = " Admintool";
	public static String VERSION  = "2.4.7.3";
	public static String REVISION = SvInfo.REVISION;
	public static String DATE     = SvInfo.DATE;

	public static final String COPYRIGHT = "Copyright (C) 2002-2010 Acme Corp.  All rights reserved.";

	/**
	 * Appends PRODUCT2 to the given name, so "X" becomes "X Admintool"; revision and date are
	 * copied from SvInfo.
	 */
	public static void set(String product1){
		setProductName(product1 + PRODUCT2);
		setVersion(VERSION);
		setRevision(REVISION);
		setDate(DATE);
		setCopyright(COPYRIGHT);
	}
}
