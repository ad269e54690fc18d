package com.galvetix.sipadmin.web;

/**
 * Filter of the session list: from and to (substrings), a time window (hhmm, 0000-2400) and a
 * status ("All" for any). getFilterString() gives the one parameter of the management commands
 * sessionlistcount and sessionlist2, which build the filter again from it.
 */
public class SessionListFilter
{
	private static final char SEP = '\t';

	public String fromFilter = "";
	public String toFilter = "";
	public String startTime = "0000";
	public String endTime = "2400";
	public String statusFilter = "All";

	public SessionListFilter()
	{
	}

	/** the filter from a string of getFilterString() (without its quotes) */
	public SessionListFilter(String filter)
	{
		String f[] = filter.split(String.valueOf(SEP), -1);
		// empty fields are the literal "", which the server compares by reference
		if (f.length > 0) fromFilter = f[0].intern();
		if (f.length > 1) toFilter = f[1].intern();
		if (f.length > 2 && f[2].length() > 0) startTime = f[2];
		if (f.length > 3 && f[3].length() > 0) endTime = f[3];
		if (f.length > 4 && f[4].length() > 0) statusFilter = f[4];
	}

	private static String clean(String s)
	{
		return s == null ? "" : s.replace("\"", "").replace("\\", "").replace(String.valueOf(SEP), "");
	}

	/** the filter as one quoted management parameter */
	public String getFilterString()
	{
		return "\"" + clean(fromFilter) + SEP + clean(toFilter) + SEP + clean(startTime) + SEP
				+ clean(endTime) + SEP + clean(statusFilter) + "\"";
	}
}
