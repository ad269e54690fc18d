/*
 * Tags an application/pidf+xml body. Storage and text handling come from this package's Text
 * class, and only the reported type string and its hash-based code are overridden.
 */
package com.galvetix.net.content.application;

public class Pidf_xml extends Text
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/pidf+xml";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Pidf_xml()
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
