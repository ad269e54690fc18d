/*
 * Splits and normalizes strings: comma lines with quotes and backslash escapes go into a caller's
 * list, tab-separated text from a Reader becomes a jagged String array, '*' and '?' wildcards are
 * matched by recursive backtracking, dotted versions are compared numerically, and MAC and IPv4
 * text is rewritten into fixed forms. The class has no fields, so the static methods share no
 * state; splitting and integer parsing are delegated to StringUtil.
 */
package com.galvetix.util;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.StrBuf;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.List;

public class StringUtilEx {

/**
 * ","で区切り, "内に","があった場合と"と"が連続する場合の対応
 * 
 * @param str
 */
	public static void separateByCommaAndEscape(List	 elements, String		str) {
		// buf holds the current field; it is reset after each separator and added once more after
		// the loop, so an empty input still adds one empty string.
		final StrBuf	buf		= new StrBuf(160); 
		synchronized (buf) {
			final int		len	= str.length();
			boolean			isQuoted	= false;
			for (int i = 0; i < len; i ++) {
				char			c	= str.charAt(i);
				switch (c) {
				case '"' :
					// A quote opens quoting only as the first character of a field; any later
					// quote looks at the next character, where a doubled quote gives one literal
					// quote and a quote followed by a comma inside quotes ends the field, e.g.
					// "a""b",c gives a"b and c.
					if (buf.length() == 0 && ! isQuoted)
						isQuoted	= true;
					else {
						if (++ i < len) {
							final char	next	= str.charAt(i);
							if (next == '"')
								buf.append(next);
							else
							if (isQuoted && next == ',') {
								elements.add(buf.toString());
								isQuoted	= false;
								buf.setLength(0);
							}
						}
					}
					break;
				// n and t become newline and tab, any other escaped character is taken literally,
				// and a backslash at the very end adds nothing.
				case '\\' :
					if (++ i < len) {
						final char	next	= str.charAt(i);
						switch (next) {
						case 'n':
							buf.append('\n'); break;
						case 't':
							buf.append('\t'); break;
						default:
							buf.append(next); break;
						}
					}
					break;
				// An unquoted comma ends the field, so a,,b gives a, an empty string and b.
				case ',' :
					if (isQuoted)
						buf.append(c);
					else {
						elements.add(buf.toString());
						isQuoted	= false;
						buf.setLength(0);
					}
					break;
				default:
					buf.append(c);
				}
			}
			elements.add(buf.toString());
		}
	}

/**
 * TABで区切られたテキスト[][]を読み込み
 * @param	reader	テキスト入力
 * @return	テキスト[][]
 */
	public static String[][] fromTabText(Reader reader)
		throws ParseException, IOException
	{
		// isFirst stays true until a character of the current field is read, which decides whether
		// a quote opens quoting or starts the lookahead below.
		final AryLst	rows	= new AryLst(100);
		AryLst			row		= new AryLst(100);
		final StrBuf	buf		= new StrBuf(100);
		boolean			isInDQuote	= false;
		boolean			isFirst		= true;
etc:
		while (true) {
			// read returns -1 at end of input, and that case always adds the pending row, so text
			// ending in LF yields a last row holding one empty string.
			final int c	= reader.read();
			switch (c) {
			case -1 :
				{
					row.add(buf.toString());
					rows.add(row);
				}
				break	etc;

			case 9:		// TAB
				{
					row.add(buf.toString());
					buf.setLength(0);
					isFirst		= true;
					isInDQuote	= false;
				}
				break;

			case 10:		// LF
				{
					// Inside an opened quote an LF is kept as field data instead of ending the
					// row.
					if (isInDQuote) {
						buf.append((char)c);
						isFirst	= false;
					} else {
						row.add(buf.toString());
						rows.add(row);
						row	= new AryLst();
						buf.setLength(0);
						isFirst		= true;
						isInDQuote	= false;
					}
				}
				break;

			// CR is skipped here and in the lookahead, so CRLF line ends act like LF.
			case 13:		// CR
				break ;

			case 34:	// "
				if (isFirst) {
					isInDQuote	= true;
					isFirst		= false;
				} else {
inquote:
					while (true) {
						final int		cc	= reader.read();
						switch (cc) {
						case -1 :
							{
								// The pending row is kept unless both it and the last field are empty.
								if (buf.length() > 0 || row.size() > 0) {
									row.add(buf.toString());
									rows.add(row);
								}
							}
							break	etc;
						case 34:
							{
								buf.append('"');
								isFirst	= false;
							}
							break inquote;
						case 13:	// CR
							break;
						case 10:	// LF
							{
								row.add(buf.toString());
								rows.add(row);
								row	= new AryLst();
								buf.setLength(0);
								isFirst		= true;
								isInDQuote	= false;
							}
							break inquote;
						case 9:	// TAB
							{
								row.add(buf.toString());
								buf.setLength(0);
								isFirst		= true;
								isInDQuote	= false;
							}
							break inquote;
						default:
							// Any other character after such a quote stops parsing, with error
							// offset 0.
							throw new ParseException(cc + " can not be after '\"'", 0);
						}
					}
				}
				break;
			default:
				buf.append((char)c);
				isFirst		= false;
				break;
			}
		}
		// Each row becomes its own array, so rows may differ in length.
		final String[][]	array	= new String[rows.size()][];
		for (int i = 0; i < array.length; i ++) {
			final AryLst 	val	= (AryLst)rows.get(i);
			final String[] 	as	= new String[val.size()];
			val.toArray(as);
			array[i]	= as;
		}
		return array;
	}

/**
 * 文字列をワイルドカード '*' '?' 付きのパターンにマッチングする。<br>
 * '\' により直後の1文字の特殊意味を除去する<br>
 * @param	str	文字列
 * @param	pat	ワイルドカードが入ったパターン
 * @return	マッチングすればtrue
 */
	public static boolean matchWildcardString(final String str, final String pat) {
		// Empty text matches only a pattern made of '*' alone, e.g. "**" matches but "*?" does
		// not.
		final int strLen		= str.length();
		final int patLen		= pat.length();
		if (strLen == 0) {
			if (patLen == 0)
				return true;
			for (int i = 0; i < pat.length(); i ++)
				if (pat.charAt(i) != '*')
					return false;
			return true;
		}
		if (patLen == 0)
			return false;
		return matchWildcardString(str, 0, strLen, pat, 0, patLen);
	}

	/**
	 * Walks pattern and text from the given indexes and returns true only when both are used up
	 * together.
	 */
	private static boolean matchWildcardString(
		final String	text,
		int				textIndex,
		final int		tlen,
		final String	pat,
		int				patIndex,
		final int		plen)
	{
		loop:
		while (true) {
			if (patIndex == plen)
				return textIndex == tlen;
			final char p	= pat.charAt(patIndex++);
			switch (p) {
			case '?':
				if (textIndex == tlen)
					return false;
				textIndex ++;
				break;
			case '*':
				{
					// A trailing '*' matches the rest at once; otherwise every split point from
					// textIndex up to tlen inclusive is tried, so '*' may match nothing, e.g.
					// "abc" against "a*c" fails at "bc" and succeeds at "c".
					if (patIndex == plen)
						return true;
					for (int ts = textIndex; ts <= tlen; ts ++)
						if (matchWildcardString(text, ts, tlen, pat, patIndex, plen))
							return true;
					break loop;
				}
			// A backslash makes the next pattern character literal, and a backslash ending the
			// pattern never matches.
			case '\\':
				if (patIndex == plen)
					return false;
				if (textIndex == tlen)
					return false;
				if (pat.charAt(patIndex ++) !=
					text.charAt(textIndex ++))
				{
					return false;
				}
				break;
			default:
				if (textIndex == tlen)
					return false;
				if (p != text.charAt(textIndex ++))
					return false;
			}
		}
		return false;
	}

/**
 * 文字列seq1から文字列seq2へ写像した時に、指定文字数分の部分が合致しているかを判定する。
 * @param	seq1	比較文字列
 * @param	start1	比較開始位置
 * @param	seq2	比較文字列
 * @param	start2	比較開始位置
 * @param	length	文字数
 * @return	合致していればtrue
 */
	public static boolean equalsSubseq(
		CharSequence	seq1,
		int				start1,
		CharSequence	seq2,
		int				start2,
		int				length)
	{
		// Returns false when either range runs past its sequence's end, then compares length
		// characters front to back.
		if ((seq1.length() < (start1 + length)) ||
			(seq2.length() < (start2 + length)))
		{
			return false;
		}
		for (int i = length - 1; i >= 0; i --) {
			if (seq1.charAt(start1) != seq2.charAt(start2))
				return false;
			start1 ++;
			start2 ++;
		}
		return true;
	}

/**
 * 文字列が無ければdefaultを返す
 * @param	string
 * @param	defaultString
 * @return	空文字列ならばdefault値
 */
	public static String getOne(String string, final String defaultString) {
		// Null or whitespace-only input gives the default; otherwise the trimmed string is
		// returned.
		if (string == null)
			return defaultString;
		string	= string.trim();
		if (string.length() == 0)
			return defaultString;
		return string;
	}

	/** バージョン値としての比較.
	 * @param	ver1	.区切りのバージョン表記
	 * @param	ver2	.区切りのバージョン表記
	 * @return	ver1が大きければ1、等しければ0、小さければ-1
	 */
	public static int compareVersionNumber(final String ver1, final String ver2){
		return compareVersionNumber(ver1, ver2, ".");
	}

/** バージョン値としての比較.
 * @param	ver1		バージョン表記
 * @param	ver2		ver1と同じバージョン表記
 * @param	separatorStr ver1及びver2で使用されている区切り文字
 * @return	ver1が大きければ1、等しければ0、小さければ-1
 */
	public static int compareVersionNumber(String ver1, String ver2, final String separatorStr) {
		// Parts are trimmed and parsed with 0 for non-numbers, so "1.10" ranks above "1.9"; the
		// loop compares only as many parts as the shorter version has.
		final String[]	vers1	= StringUtil.separateToArrayWithTrim(ver1, separatorStr);
		final String[]	vers2	= StringUtil.separateToArrayWithTrim(ver2, separatorStr);
		final int		len	= Math.min(vers1.length, vers2.length);
		for (int i = 0; i < len; i ++) {
			final int	v1	= StringUtil.toInt(vers1[i], 0);
			final int	v2	= StringUtil.toInt(vers2[i], 0);
			if (v1 < v2)
				return -1;
			else
			if (v1 > v2)
				return 1;
		}
		if (vers1.length == vers2.length)
			return 0;
		return 0;
	}

	/** MACアドレス文字列の表記を正規化.
	 * @param	macAddress	MAC表記の文字列
	 * @return	xx:xx:xx:xx:xx:xx 形式に正規化されたMAC文字列
	 */
	public static String formatMacAddress(final String macAddress) {
		// Colons are removed and letters uppercased, then the text is brought to exactly 12
		// characters by '0' alignment or by cutting, and written as six colon-joined pairs.
		String	ma	= StringUtil.replace(macAddress, ":", "").toUpperCase();
		if (ma.length() < 12)
			ma		= StringUtil.leftAlignment(ma, '0', 12);
		else
		if (ma.length() > 12)
			ma		= ma.substring(0, 12);
		final StringBuffer		buf	= new StringBuffer(17);
		buf.append(ma.charAt(0));
		buf.append(ma.charAt(1));
		buf.append(':');
		buf.append(ma.charAt(2));
		buf.append(ma.charAt(3));
		buf.append(':');
		buf.append(ma.charAt(4));
		buf.append(ma.charAt(5));
		buf.append(':');
		buf.append(ma.charAt(6));
		buf.append(ma.charAt(7));
		buf.append(':');
		buf.append(ma.charAt(8));
		buf.append(ma.charAt(9));
		buf.append(':');
		buf.append(ma.charAt(10));
		buf.append(ma.charAt(11));
		return buf.toString();
	}

	/** IPアドレス文字列表記を正規化.
	 * @param	ipAddress	.区切りのIPアドレス表記
	 * @return	0から255以外及び欠落した表記を0にした.で区切りのIPアドレス
	 */
	public static String formatIPAddress(final String ipAddress) {
		final String[]	vers1	= StringUtil.separateToArrayWithTrim(ipAddress, '.');
		String			ret		= "";
		for (int i = 0; i < 4; i ++) {
			if (vers1.length <= i)
				ret		+= '0';
			else {
				try {
					final int	x	= Math.max(0, Math.min(Integer.parseInt(vers1[i]), 255));
					ret	+= String.valueOf(x);
				} catch (final NumberFormatException e) {
					ret	+= '0';
				}
			}
			if (i < 3)
				ret	+= '.';
		}
		return ret;
	}

/**
 * IPアドレス文字列表記を正規化.
 * @param	ipAddress	.区切りのIPアドレス表記
 * @return	.区切りのIPアドレス、またはIPアドレスでない場合はNULLを返す。
 */
	public static String formatIPAddress2(final String ipAddress) {
		// Returns null unless there are exactly four parts, each an integer from 0 to 255; parsing
		// also drops leading zeros, so "010" is written as "10".
		final String[]	vers1	= StringUtil.separateToArrayWithTrim(ipAddress, '.');
		String			ret		= "";
		if (vers1.length != 4)
			return null;
		for (int i = 0; i < 4; i ++) {
			try {
				final int	x	= Integer.parseInt(vers1[i]);
				if ((x < 0) || (x > 255))
					return null;
				ret	+= String.valueOf(x);
			} catch (final NumberFormatException e) {
				return null;
			}
			if (i < 3)
				ret	+= '.';
		}
		return ret;
	}

/**
 * items中の項目から指定文字列から始まるものを全文検索し一致した項目から更に指定文字を除去した文字列を返す。
 * @param	items			比較される文字列群
 * @param startsWithString	比較する文字列先頭部分
 * @return					一致した項目の指定文字列からstartsWithStringの文字数分の文字を除去したもの。該当なければnull。
 */
	public static String findItemStartsWithAndGetRight(final String[] items, final String startsWithString) {
		// The first item starting with the prefix wins and its remainder after the prefix is
		// returned, e.g. items {"k=1"} with prefix "k=" give "1".
		if (items == null)
			return null;
		for (int i = 0; i < items.length; i ++) {
			if (items[i].startsWith(startsWithString))
				return items[i].substring(startsWithString.length());
		}
		return null;
	}

/**
 * test.
 * 
 * @param	args	引数
 */
	public static void main(final String[] args) throws Exception {
	}

}
