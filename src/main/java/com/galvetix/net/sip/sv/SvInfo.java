/*
 * Holds the server's product constants and copies them into the shared ProductInfo state when set
 * is called. SIPsvLoader calls set before applying any overrides.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.ProductInfo;

public class SvInfo extends ProductInfo
{
	public static final String PRODUCT = "Examplesoft SIP Server";
	public static final String PRODUCT_CODE = "s";
	public static final String VERSION = "3.6";
	public static final String REVISION = "454";
	public static final String DATE = "October 8, 2016";
	public static final String COPYRIGHT = "Copyright (C) 2002-2016 Examplesoft Software, Inc.  All rights reserved.";

	public static final int EDITION_SRANDARD	= 1;
	public static final int EDITION_EVALUATION	= 2;
	public static final int EDITION_PERSONAL	= 3;
	public static final int EDITION_ACADEMIC	= 4;
	public static final int EDITION_ADVANCED	= 5;

	/**
	 * Indexed by edition code: Evaluation (2), Personal (3) and Academic (4) have names, while 0,
	 * 1 (standard) and 5 (advanced) map to null.
	 */
	public static String[] tblEditionSv = {
			null,
			null,
			"Evaluation",
			"Personal",
			"Academic",
			null
	};

	public static int modeProtocol = 0;



	public static void set()
	{
		setProductName(PRODUCT);
		setProductCode(PRODUCT_CODE);
		setVersion(VERSION);
		setRevision(REVISION);
		setDate(DATE);
		setCopyright(COPYRIGHT);
		// Replaces the inherited edition table with this server's edition names.
		tblEdition = tblEditionSv;
	}
}
