/*
 * Marks a text body as application/x-monitor-registrar-board with no parsing of its own.
 * TextContent keeps the text; this class only reports the type string and a content code equal to
 * that string's Java hash.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class X_monitor_registrar_board extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/x-monitor-registrar-board";


	//===========================================================
	//--= Constructor
	//===========================================================
	public X_monitor_registrar_board()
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
