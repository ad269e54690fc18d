/*
 * Converts an application/phone-action body of type=, action= and attrib= lines to and from a
 * PhoneAction object. parseData builds a new PhoneAction from the stored text and keeps it in
 * phact only when an action line was found. setAction stores a given PhoneAction and rewrites the
 * text from it, passing the string values through StrEscape.escape.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.UnsupportDataException;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

public class Phone_action extends TextContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/phone-action";
	
	
	//===========================================================
	//--= Variables
	//===========================================================
	PhoneAction		phact	= null;


	//===========================================================
	//-- Constructor
	//===========================================================
	public Phone_action()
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
	public void parseData()
	{
		PhoneAction	pa;
	
		String str = toString() + "\n";
		int			offset;
		int			next;
		pa = new PhoneAction();
		// A line feed is appended so that a last line without one is read too.
		for (offset = 0;
			 (next = str.indexOf('\n', offset)) >= 0;
			 offset = next + 1) {
			String	attr = str.substring(offset, next);
			int i = attr.indexOf('=');
			if (i > 0) {
				String	name = attr.substring(0, i).trim().toLowerCase();
				String	value = StrEscape.remind(StrUtil.leaveOut('"', attr.substring(i + 1).trim()));
				if (name.equals("type")) {
					try {
						pa.type = Integer.parseInt(value);
					} catch (Exception e) {
						// A non-numeric type becomes 0 instead of aborting the parse.
						pa.type = 0;
					}
				} else if (name.equals("action")) {
					pa.action = value;
				} else if (name.equals("attrib")) {
					pa.attrib = value;
				}
			}
		}
		// A body without an action line leaves the previous phact in place, so getAction may still
		// return an older object.
		if (pa.action != null) phact = pa;
	}

	public void setAction(PhoneAction pa) throws Exception
	{
		// An action is required. attrib is optional and written only when set, while type is
		// always written.
		if (pa.action == null) {
			throw new UnsupportDataException("an action is not defined.");
		}
		phact = pa;
		clear();
		add("type=" + phact.type + "\r\n");
		add("action=" + StrEscape.escape(phact.action) + "\r\n");
		if (phact.attrib != null) add("attrib=" + StrEscape.escape(phact.attrib) + "\r\n");
	}

	public PhoneAction getAction()
	{
		return phact;
	}
}
