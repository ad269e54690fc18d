/*
 * Carries one DTMF digit as an application/dtmf text body, in one of two layouts chosen by the
 * type field. parseData turns the stored text into a telephony Dtmf object, and setDtmf rebuilds
 * the text from one. parseData resets type from the body it reads, so a later setDtmf writes back
 * the same layout.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.UnsupportDataException;

public class Dtmf extends TextContent implements DtmfContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/dtmf";
	
	
	//===========================================================
	//--= Variables
	//===========================================================
	com.galvetix.telephony.Dtmf		dtmf	= null;		// parsed DTMF information

	//-- 0: "key=value" lines body, 1: body of a single DTMF character
	private short	type = 0;


	//===========================================================
	//-- Constructor
	//===========================================================
	public Dtmf()
	{
	}

	public Dtmf(short type)
	{
		// Selects the layout setDtmf writes; a later parseData may overwrite it.
		this.type = type;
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
	//--
	//-- Parse DTMF information
	//--
	public void parseData()
	{
		int		dtmfCode	= -1;
		// Neither layout carries a duration, so every parsed Dtmf gets 20.
		int duration = 20;

		String str = toString();

		// A body longer than one character is read as lines, and a one-character body is the digit
		// itself. An empty body leaves dtmf unchanged.
		if (str.length() > 1) {
			type = 0;

			int		offset;
			int		next;
	
			// A line feed is appended so that a last line without one is read too.
			str += "\n";
			for (offset = 0;
				 (next = str.indexOf('\n', offset)) >= 0;
				 offset = next + 1) {
				String line = str.substring(offset, next).trim();
				int i = line.indexOf('=');
				if (i > 0) {
					char	name = Character.toLowerCase(line.charAt(0));
					String	value = line.substring(i + 1).trim();
					// Only the first character of the key is tested, so any key starting with d or
					// D matches. A later matching line overrides an earlier one.
					if (name == 'd' && value.length() > 0) {
						dtmfCode = com.galvetix.telephony.Dtmf.toDtmfCode(value.charAt(0));
					}
				}
			}
		} else if (str.length() == 1) {
			type = 1;
			dtmfCode = com.galvetix.telephony.Dtmf.toDtmfCode(str.charAt(0));
		}
		if (dtmfCode != -1) {
			dtmf = new com.galvetix.telephony.Dtmf(dtmfCode, duration);
		}

	}

	//--
	//-- Create DTMF information
	//--
	public void setDtmf(com.galvetix.telephony.Dtmf dtmf) throws Exception
	{
		// Codes of 16 and above are rejected before any state changes, so on failure the old dtmf
		// and body remain.
		if (dtmf.code >= 16) {
			throw new UnsupportDataException("unsupport DTMF code");
		}
		this.dtmf = dtmf;
		clear();
		if (type == 0) {
			add("v=0\r\n");
			add("t=255\r\n");
			add("d=" + com.galvetix.telephony.Dtmf.toDtmfChar(this.dtmf.code) + "\r\n");
		} else {
			String dtmfStr = String.valueOf(com.galvetix.telephony.Dtmf.toDtmfChar(this.dtmf.code));
			add(dtmfStr);
		}
	}

	//--
	//-- Get the parsed DTMF information
	//--
	public com.galvetix.telephony.Dtmf getDtmf()
	{
		return dtmf;
	}
}
