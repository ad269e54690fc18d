package com.galvetix.str;

import java.util.regex.Pattern;

// ----------------------------------------------------------------------------
// -- MatchPattern
// ----------------------------------------------------------------------------
/**
 *      Regular expression match class
 *
 */
public class MatchPattern {
	private Pattern pattern = null;		// pattern object
    private boolean bNot = false;		// not condition

	/**
	 * create
	 * @param strPattern - string pattern
	 * @throws Exception
	 */
	public MatchPattern(String strPattern) throws Exception {
		// A null pattern throws NullPointerException and a blank one throws
		// StringIndexOutOfBoundsException. A leading '!' inverts the match, and spaces after it
		// are trimmed too.
		strPattern = strPattern.trim();
		if (strPattern.charAt(0) == '!') {
			bNot = true;
			strPattern = strPattern.substring(1).trim();
		}
		pattern = Pattern.compile(strPattern);
	}

	/**
	 * check if the the string is matched with  pattern
	 * @param str - matching target string
	 * @return - true: matched, false:not match
	 */
    public boolean isMatched(String str) {
		// find() matches anywhere in the string; anchor with ^ and $ for a whole-string match.
		boolean result = pattern.matcher(str).find();
        if (bNot) {
            return !result;
        } else {
            return result;
		}
	}
}
