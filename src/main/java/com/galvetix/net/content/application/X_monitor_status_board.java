/*
 * Declares the application/x-monitor-status-board content type over a plain TextContent body. All
 * storage and access are inherited, and the content code is the type string's hash, which stays
 * the same across runs.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

public class X_monitor_status_board extends TextContent
{
	//===========================================================
	//--= CONSTANT
	//===========================================================
	public static final String		CONTENT_TYPE = "application/x-monitor-status-board";


	//===========================================================
	//--= Constructor
	//===========================================================
	public X_monitor_status_board()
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
