/*
 * Declares the application/x-tthd-call-forwarding type over a plain TextContent body and adds no
 * parsing. Its type string differs from that of the similarly named X_tthd_call_fowarding, so the
 * two report different codes.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class X_tthd_call_forwarding extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/x-tthd-call-forwarding";

	
	//===========================================================
	//--= Constructor
	//===========================================================
	public X_tthd_call_forwarding()
	{
	}
	
	
	//===========================================================
	//-- Constant methods
	//===========================================================
	public String getContentType()
	{
		return CONTENT_TYPE;
	}
	
	public int getContentCode()
	{
		return CONTENT_TYPE.hashCode();
	}
}
