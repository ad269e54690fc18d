/*
 * Reads and writes an application/dtmf-relay body made of Signal= and Duration= lines, held as
 * text by TextContent. parseData scans the text into a telephony Dtmf kept in dtmf, which getDtmf
 * returns. setDtmf stores a given Dtmf and replaces the text with two lines built from it.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.UnsupportDataException;
import com.galvetix.telephony.Dtmf;

public class Dtmf_relay extends TextContent implements DtmfContent
{
	//===========================================================
	//--= CONSTANTS
	//===========================================================
	public static final String		CONTENT_TYPE = "application/dtmf-relay";
	
	
	//===========================================================
	//--= Variables
	//===========================================================
	Dtmf		dtmf	= null;		// parsed DTMF information


	//===========================================================
	//-- Constructor
	//===========================================================
	public Dtmf_relay()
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
		String	str = toString();
		int		offset;
		int		next;
		int		dtmfCode	= -1;
		// This is the default when no duration is given; for example, a body of only "Signal=5"
		// gives code 5 with duration 20.
		int		duration	= 20;

		offset = 0;
		while (true) {
			next = str.indexOf('\n', offset);
			String	attr;
			if (next >= 0) {
				attr = str.substring(offset, next);
			} else {
				//-- last line without a line feed
				attr = str.substring(offset);
			}
			int i = attr.indexOf('=');
			if (i > 0) {
				String	name = attr.substring(0, i).trim().toLowerCase();
				String	value = attr.substring(i + 1).trim();
				if (name.equals("signal")) {
					// A duration written on the Signal line itself is split off. For example,
					// "Signal=1 duration=160" gives duration 160 and leaves the value "1". A match
					// at index 0 is ignored.
					i = value.toLowerCase().indexOf("duration=");
					if (i > 0) {
						duration = Integer.parseInt(value.substring(i + 9).trim());
						value = value.substring(0, i).trim();
					}
					char	chCode = (value.length() > 0) ? value.charAt(0) : 0;
					if (value.length() == 0) {
						// An empty Signal value carries no code and is ignored.
					} else if (Character.isDigit(chCode)) {
						dtmfCode = Integer.parseInt(value);
					} else {
						dtmfCode = Dtmf.toDtmfCode(chCode);
					}
				} else if (name.equals("duration")) {
					try {
						duration = Integer.parseInt(value);
					} catch (Exception e) {
						// An unreadable Duration resets the duration to 20, even if an earlier
						// Signal line set another value.
						duration = 20;
					}
				}
			}
			if (next < 0) {
				break;
			}
			offset = next + 1;
		}
		// Without a Signal line, the previous dtmf object is kept.
		if (dtmfCode != -1) {
			dtmf = new Dtmf(dtmfCode, duration);
		}
	}

	public void setDtmf(Dtmf dtmf) throws Exception
	{
		// Codes of 16 and above are rejected before anything changes, so on failure the old body
		// stays.
		if (dtmf.code >= 16)
			throw new UnsupportDataException("unsupport DTMF code");
		this.dtmf = dtmf;
		clear();
		add("Signal=" + Dtmf.toDtmfChar(this.dtmf.code) + "\r\n");
		add("Duration=" + this.dtmf.duration + "\r\n");
	}

	//--
	//-- Get the parsed DTMF information
	//--
	public Dtmf getDtmf()
	{
		return dtmf;
	}
}
