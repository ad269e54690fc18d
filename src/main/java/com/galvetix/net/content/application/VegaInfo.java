/*
 * Shared DTMF handling for text bodies made of "event" lines; subclasses supply the content type.
 * parseData reads the text into a telephony Dtmf kept in dtmf. setDtmf replaces the text with a
 * single event line built from a Dtmf, and code 16 stands for a flash hook in both directions.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.TextContent;
import com.galvetix.telephony.Dtmf;

public abstract class VegaInfo extends TextContent implements DtmfContent
{
	//===========================================================
	//--= Variables
	//===========================================================
	Dtmf		dtmf	= null;		// parsed DTMF information


	//===========================================================
	//-- Constructor
	//===========================================================
	public VegaInfo()
	{
	}
	
	
	//===========================================================
	//-- Non-constant methods
	//===========================================================
	//--
	//-- Parse DTMF information
	//--
	public void parseData()
	{
		int		offset;
		int		next;
		int		dtmfCode	= -1;
		int		duration	= 20;

		String str = toString() + "\n";
		for (offset = 0;
			 (next = str.indexOf('\n', offset)) >= 0;
			 offset = next + 1) {
			// Lines are lower-cased before matching, and the digit is the character after the last
			// space. For example, "Event DTMF 1 5" yields 5.
			String line = str.substring(offset, next).trim().toLowerCase();
			if (line.startsWith("event")) {
				int i = line.indexOf(' ');
				if (i > 0) {
					String event = line.substring(i + 1).trim();
					if (event.startsWith("dtmf")) {
						i = event.lastIndexOf(' ');
						if (i > 0) {
							dtmfCode = Dtmf.toDtmfCode(event.charAt(i + 1));
						}
					} else if (event.startsWith("flashhook")) {
						dtmfCode = 16;
					}
				}
			}
		}
		// A later event line overrides an earlier one, and with none, dtmf keeps its previous
		// value.
		if (dtmfCode != -1) {
			dtmf = new Dtmf(dtmfCode, duration);
		}
	}

	//--
	//-- Create DTMF information
	//--
	public void setDtmf(Dtmf dtmf)
	{
		this.dtmf = dtmf;
		clear();
		if (this.dtmf.code == 16) {
			add("event flashhook\r\n");
		} else {
			add("event DTMF 1 " + Dtmf.toDtmfChar(this.dtmf.code) + "\r\n");
		}
	}

	//--
	//-- Get the parsed DTMF information
	//--
	public Dtmf getDtmf()
	{
		return dtmf;
	}
}
