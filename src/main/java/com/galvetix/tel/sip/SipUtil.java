/*
 * Parses and normalizes SIP address strings. The helpers extract the user part, wrap addresses in
 * angle brackets and force a sip scheme. They also check user and password characters and locate
 * where a user part starts and ends.
 */
package com.galvetix.tel.sip;

import com.galvetix.str.StrUtil;
import com.galvetix.util.CharUtil;

public class SipUtil {

	public static String USERS_CHAR = "&=+$,;?/-_.!~*'()";

	public static String PW_CHAR = "-_.!~*'()&=+$,";

	/**
	 *	SIP URL をユーザー名のフォーマットに変換します。
	 */
	public static String sipurlToUser(String sipurl) {
		// sip:100@host, 100@host, tel:100 and sip:100 all give 100, but sip:host.example with no @
		// gives an empty string.
		String ret = "";

		if (sipurl == null || sipurl.length() == 0)
			return ret;
		if (sipurl.startsWith("sip:") || sipurl.startsWith("sips:")) {
			int index0 = sipurl.indexOf(":") + 1;
			int index1 = sipurl.indexOf("@");
			if (index1 < 0) {
				if (sipurl.indexOf(".") >= 0)
					return "";
				ret = sipurl.substring(index0);
				return ret;
			}
			ret = sipurl.substring(index0, index1);
		} else if (sipurl.startsWith("tel:")) {
			int index0 = 4;
			ret = sipurl.substring(index0);
			return ret;
		} else {
			int index1 = sipurl.indexOf("@");
			if (index1 >= 0) {
				ret = sipurl.substring(0, index1);
			} else {
				ret = sipurl;
			}
		}
		return ret;
	}

	/**
	 * call()メソッドに招き入れる形式に変換します。構造化されていないURLには、クライアントの設定で補完します。
	 */
	public static String formatSipurlToFromEtcForCall(
		String uri,
		SipClient sc) {
		String ret = uri.trim();

		// An unclosed < gets a > appended; bare input is expanded by sc.toSipAddress and wrapped,
		// so " 100 " becomes < plus toSipAddress("100") plus >.
		int index0 = ret.indexOf('<');
		if (index0 >= 0) {
			int index1 = ret.indexOf('>', index0);
			if (index1 < 0) {
				ret = ret + '>';
			}
		} else {
			ret = sc.toSipAddress(ret);
			ret = "<" + ret + ">";
		}

		return ret;
	}

	public static String formatUri(String uri) {
		if (uri.length() < 4) {
			return "";
		}

		// Without a colon at index 3, sip: is prepended, so 100@host becomes sip:100@host. A
		// different three-letter scheme is rewritten, so tel:100 becomes sip:100, and sips: is
		// left alone.
		if (uri.charAt(3) != ':' && !uri.startsWith("sips:")) {
			uri = "sip:" + uri;
		} else {
			if (!uri.startsWith("sip")) {
				uri = "sip" + uri.substring(3);
			}
		}

		return uri;
	}

	public static boolean isUser(String s) {

		class Check extends CharUtil.CharCheckHalfLetterOrDigit {
			public boolean check(char ch) {
				if (super.check(ch))
					return true;
				if (USERS_CHAR.indexOf(ch) >= 0)
					return true;
				return false;
			}
		}

		return CharUtil.checkAllTrue(s, new Check());
	}

	public static boolean isPw(String s) {

		class Check extends CharUtil.CharCheckHalfLetterOrDigit {
			public boolean check(char ch) {
				if (super.check(ch))
					return true;
				if (PW_CHAR.indexOf(ch) >= 0)
					return true;
				return false;
			}
		}

		return CharUtil.checkAllTrue(s, new Check());
	}

	/**
	 * For <sip:100@h> the result is 5, just after sip:. Without sip:, leading spaces are skipped,
	 * and -1 means nothing follows.
	 */
	public static int getSIPUserFirstIndex(String s) {
		if (s == null || s.length() == 0)
			return -1;

		int sindex = s.indexOf('<');
		if (sindex < 0)
			sindex = 0;

		int start = s.indexOf("sip:", sindex);
		// < >上手く入れてないやつ対応
		if (start < 0) {
			for (start = 0; sindex + start < s.length(); start++) {
				if (s.charAt(sindex + start) != ' ') {
					break;
				}
			}
			start += sindex;
		} else {
			start = start + "sip:".length();
		}

		if (start == s.length())
			return -1;
		return start;
	}

	/**
	 * Ends at the @ when one comes before the first >, ; or space, so <sip:100@h> with index 5
	 * gives 8, and substring(5, 8) is 100.
	 */
	public static int getSIPUserLastIndex(String s, int index) {
		int lind = StrUtil.indexOfOneOf( s, ">; ", index);
		if (lind < 0)
			lind = s.length();

		int at = s.indexOf('@', index);
		if (at >= 0 && at < lind)
			return at;
		return lind;
	}
}
