/*
 * Marks a text body as application/callcontrol content and adds no parsing of its own. The
 * inherited TextContent code stores and handles the body, and this class supplies only the type
 * string and a code derived from it.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class Callcontrol extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/callcontrol";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Callcontrol()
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
		// The code is the Java String hash of the type string, so it is the same in every run.
		return CONTENT_TYPE.hashCode();
	}
}
