/*
 * Marks a text body as application/simple-message-summary. The body is stored and read only
 * through inherited TextContent methods; the class adds the type string and a content code
 * computed as that string's hash.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class Simple_message_summary extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/simple-message-summary";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Simple_message_summary()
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
