/*
 * Tags an application/dialog-info+xml body. Storage and text handling come from this package's
 * Text class, and only the reported type string and its derived code are overridden.
 */
package com.galvetix.net.content.application;

public class Dialog_info_xml extends Text
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/dialog-info+xml";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Dialog_info_xml()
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
		// The code is recomputed from the type string on each call, and String.hashCode always
		// gives the same result for the same string.
		return CONTENT_TYPE.hashCode();
	}
}
