/*
 * Reuses Sipfrag for an application/sip body, so Sipfrag's handling of its content applies
 * unchanged. Only the reported type string and the code obtained by hashing it are replaced.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.message.Sipfrag;

public class Sip extends Sipfrag
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/sip";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Sip()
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
