package com.galvetix.util;

/**
 * Character class checks.
 */
public class CharUtil {

	public interface CharCheck {
		boolean check(char c);
	}

	/**
	 * Half-width (ASCII) letters and digits.
	 */
	public static class CharCheckHalfLetterOrDigit implements CharCheck {
		public boolean check(char c) {
			return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9');
		}
	}

	/**
	 * true when every character of s passes check; false for null, true for "".
	 */
	public static boolean checkAllTrue(String s, CharCheck check) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!check.check(s.charAt(i)))
				return false;
		}
		return true;
	}
}
