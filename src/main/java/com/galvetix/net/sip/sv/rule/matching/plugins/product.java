package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SvInfo;

import java.util.Properties;

/**
 * Rule functions of the product group. Arguments, packet and properties are ignored.
 */
public class product  {

	// @plugin product 分類
	// @name edition
	// @desc SIPMPのエディションを示す数値を返します.
	// @args 
	// @eg (product.edition) => エディション
	public static String edition(String[] args, SIPpacket packet,Properties prop) throws Exception {
		// The edition number is returned as a decimal string.
		return String.valueOf(SvInfo.edition);
	}
	

    // @name oem
    // @desc SIPMPのOEM構成を示す数値を返します.
    // @args 
    // @eg (product.oem) => OEMの種類
    public static String oem(String[] args, SIPpacket packet, Properties prop) throws Exception {
        return String.valueOf(SvInfo.oemCode);
    }
}
