package com.galvetix.net.sip.sv.rule;

import java.util.regex.Pattern;

/**
 * Holds a key and a compiled regular expression. Both start null.
 */
public class RulePattern {

	public String key;

	/** regular expression pattern */
	public Pattern pattern;

	/** false when the entry is negated ('!'): it matches when the pattern is not found */
	public boolean require = true;

	public RulePattern()
	{
		key = null;
		pattern = null;
	}

}
