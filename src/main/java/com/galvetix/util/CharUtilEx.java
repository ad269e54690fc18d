package com.galvetix.util;

/**
 * Combined character checks built on CharUtil.
 */
public class CharUtilEx {

	/**
	 * true when s holds only ASCII letters, digits, '_' and ' '; false for null.
	 */
	public static boolean isHalfLetterOrDigitOrUnderScoreOrSpace(String s) {
		return CharUtil.checkAllTrue(s, new CharUtil.CharCheckHalfLetterOrDigit() {
			public boolean check(char c) {
				return super.check(c) || c == '_' || c == ' ';
			}
		});
	}
}
