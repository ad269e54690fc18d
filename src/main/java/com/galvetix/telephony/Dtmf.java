package com.galvetix.telephony;

/**
 * One DTMF event. code follows RFC 2833: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D', 16 flash.
 * duration is in ms, volume in -dBm0 (0-63). srctype tells where it came from: 1 RFC 2833,
 * 2 SIP INFO, 3 in-band tone.
 */
public class Dtmf
{
	public static final String	CHARS	= "0123456789*#ABCD";

	public int	code;
	public int	duration	= 100;
	public int	volume		= 10;
	public int	srctype		= 0;

	public Dtmf(int code)
	{
		this.code = code;
	}

	public Dtmf(int code, int duration)
	{
		this.code = code;
		this.duration = duration;
	}

	public Dtmf(int code, int duration, int volume)
	{
		this.code = code;
		this.duration = duration;
		this.volume = volume;
	}

	/** @return the RFC 2833 code of ch, or -1 if ch is no DTMF key */
	public static int toDtmfCode(char ch)
	{
		return CHARS.indexOf(Character.toUpperCase(ch));
	}

	/** @return the key of an RFC 2833 code (0-15), 0 if none */
	public static char toDtmfChar(int code)
	{
		return (code >= 0 && code < CHARS.length()) ? CHARS.charAt(code) : 0;
	}

	public static boolean isDTMF(char ch)
	{
		return toDtmfCode(ch) >= 0;
	}

	public String toString()
	{
		return String.valueOf(toDtmfChar(code));
	}
}
