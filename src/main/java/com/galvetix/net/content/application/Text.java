/*
 * Plain application/text content built on TextContent. It is also the base of this package's XML
 * body classes, which override only the type string and code.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class Text extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/text";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Text(String szText)
	{
		// The text is stored at construction, so no separate setData call is needed before use.
		setData(szText);
	}
	
	public Text()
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
