/*
 * Labels a body as application/none and inherits all DTMF parsing and writing from VegaInfo, so it
 * reads and writes the same event lines. Only the type string and its hash code differ.
 */
package com.galvetix.net.content.application;

public class None extends VegaInfo
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/none";


	//===========================================================
	//--= Constructor
	//===========================================================
	public None()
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
