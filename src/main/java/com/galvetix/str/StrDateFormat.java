package com.galvetix.str;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date format for protocol texts (RFC1123 and the like): English names and GMT,
 * whatever the locale and time zone of the host are.
 */
public class StrDateFormat extends SimpleDateFormat {
	private static final long serialVersionUID = 1L;

	/** GMT time zone */
	public static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");

	public StrDateFormat(String pattern) {
		super(pattern, Locale.US);
		setTimeZone(tzGMT);
	}
}
