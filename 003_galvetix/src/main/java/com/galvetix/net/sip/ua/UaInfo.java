package com.galvetix.net.sip.ua;

import com.galvetix.net.sip.sv.SvInfo;

/**
 * Maintain product information for SIP User Agent.
 * 
 * <P>
 */
public class UaInfo extends SvInfo {
    public static final String PRODUCT = "Northwind SIP User Agent";
    public static final String COPYRIGHT = "Copyright (C) 2003-2005 Northwind Labs Ltd.  All rights reserved.";

    public static void set() {
        setProductName(PRODUCT);
        setVersion(SvInfo.VERSION);
        setRevision(SvInfo.REVISION);
        setDate(SvInfo.DATE);
        setCopyright(COPYRIGHT);
    }
}
