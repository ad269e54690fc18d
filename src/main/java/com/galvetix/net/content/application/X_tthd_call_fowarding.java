/*
 * Declares the application/x-tthd-call-fowarding type over a plain TextContent body and adds no
 * parsing. Its type string differs from that of X_tthd_call_forwarding, so the two report
 * different content codes.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class X_tthd_call_fowarding extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/x-tthd-call-fowarding";


	//===========================================================
	//--= Constructor
	//===========================================================
	public X_tthd_call_fowarding()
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
