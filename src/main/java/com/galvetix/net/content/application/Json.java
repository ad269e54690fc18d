/*
 * Holds an application/json body as text in TextContent. The added setData overload lets callers
 * pass a JsonObject, whose serialised form replaces the stored text; reading back goes through the
 * inherited accessors.
 */
package com.galvetix.net.content.application;

import com.galvetix.format.json.JsonObject;
import com.galvetix.net.content.TextContent;

public class Json extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/json";


	//===========================================================
	//--= Constructor
	//===========================================================
	public Json()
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


	//===========================================================
	//-- Non-constant methods
	//===========================================================
	public void setData(JsonObject obj) throws Exception
	{
		// Delegates to the inherited string setData. obj must not be null, because toJson is
		// called on it first.
		setData(obj.toJson());
	}

}
