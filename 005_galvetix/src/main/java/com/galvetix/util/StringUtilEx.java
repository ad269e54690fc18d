/*
 * Static helpers for text: splitting comma-separated text with backslash escapes into a caller's
 * list, parsing tab-separated text with double-quoted fields from a Reader into a table of
 * strings, wildcard matching with '?' and '*', and comparing two runs of characters. No state is
 * shared between calls, since each method builds its own buffers and lists. In matchWildcardString
 * the second argument, not the first, is the one whose '?', '*' and '\' act as wildcards.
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
	 * 指定したtextを＼とカンマを用いて分割し、listに追加します。<br>
	 * listには毎回初期化されずに追加されます。textに ＼＼はそのまま１つの＼に、<br>
	 * ＼nは改行に、＼tはタブに、＼，はカンマにそして,はそのまま分割文字列として扱われます。
	 * 
	 * @param list
	 * @param text
	 */
	public static void separateByCommaAndEscape(final List list, final String text) {
		final StrBuf buff = new StrBuf(160);
		synchronized (buff) {
			char ch;
			char el;
			int length = text.length();
			int i;
			for (i = 0; i < length; i++) {
				ch = text.charAt(i);
				switch (ch) {
				case '\\':
					// A backslash as the last character is dropped. Any other escaped character,
					// including ',' and '\', is appended literally and does not split. For
					// example, "a\,b,c" gives "a,b" and "c".
					if (++i < length) {
						el = text.charAt(i);
						switch (el) {
						case 'n':
							buff.append('\n');
							break;
						case 't':
							buff.append('\t');
							break;
						default:
							buff.append(el);
							break;
						}
					}
					break;
				case ',':
					list.add(buff.toString());
					buff.setLength(0);
					break;
				default:
					buff.append(ch);
					break;
				}
			}
			// The last field is always added. So empty text adds one empty string, and "a," adds
			// "a" and "".
			list.add(buff.toString());
		}
	}

	/**
	 * タブ区切りテキストを2次元文字列配列に変換します。<br>
	 * 
	 * @param tabTextReader
	 * @return
	 */
	public static String[][] fromTabText(final Reader tabTextReader) throws ParseException, IOException {
		
		AryLst recordList = new AryLst(100);
		AryLst partList	= new AryLst(100);
		StrBuf buffer	= new StrBuf(100);		
		int ai;
		// The first flag marks the start of a field, where a '"' opens quoted mode. The second
		// flag keeps newlines inside a quoted field as data instead of ending the row.
		boolean firstAfterTabOrNewLine = true; // tabまたは改行の直後であることを示すフラグ
		boolean insideDQuote = false; // "があるときtrue
		outer: while (true) {
			ai = tabTextReader.read();
			switch (ai) {
			// The current field and row are always appended at end of input. So "a\tb\n" yields
			// two rows: {"a","b"} and {""}.
			case -1:
				partList.add(buffer.toString()); // 断片を追加
				recordList.add(partList); // 列を追加
				break outer;
			case '\t':
				partList.add(buffer.toString()); // 断片を追加
				buffer.setLength(0); // 断片をリセットして待ち
				firstAfterTabOrNewLine = true;
				insideDQuote = false;
				break;
			// Carriage returns are discarded everywhere, including inside quotes, so CRLF input
			// parses like LF input.
			case '\r':
				break;
			case '\n':
				if (!insideDQuote) {
					partList.add(buffer.toString()); // 断片を追加
					recordList.add(partList); // 列を追加
					partList = new AryLst(); // 列をリセット
					buffer.setLength(0); // 断片をリセットして待ち
					firstAfterTabOrNewLine = true;
					insideDQuote = false;
				} else {
					buffer.append((char) ai);
					firstAfterTabOrNewLine = false;
				}
				break;
			// A quote at the start of a field opens quoted mode and is not stored. Any later quote
			// must be followed by a tab, a newline, another quote (a doubled quote stores one
			// '"'), a carriage return or end of input. Anything else, as in "a"b, throws
			// ParseException with offset 0.
			case '"':
				if (firstAfterTabOrNewLine) {
					insideDQuote = true;
					firstAfterTabOrNewLine = false;
				} else {
					innerLoop: while (true) {
						ai = tabTextReader.read();
						switch (ai) {
						case -1:
							// After a quote, end of input adds a row only if something was
							// collected. Input of exactly "" therefore yields zero rows.
							if (buffer.length() > 0 || partList.size() > 0) {
								partList.add(buffer.toString());
								recordList.add(partList);
							}
							break outer;
						case '\t':
							partList.add(buffer.toString()); // 断片を追加
							buffer.setLength(0); // 断片をリセットして待ち
							firstAfterTabOrNewLine = true;
							insideDQuote = false;
							break innerLoop;
						case '\r':
							break;
						case '\n':
							partList.add(buffer.toString()); // 断片を追加
							recordList.add(partList); // 列を追加
							partList = new AryLst(); // 列をリセット
							buffer.setLength(0); // 断片をリセットして待ち
							firstAfterTabOrNewLine = true;
							insideDQuote = false;
							break innerLoop;
						case '"':
							buffer.append('"');
							firstAfterTabOrNewLine = false;
							break innerLoop;
						default:
							throw new ParseException(ai + " can not be after '\"'", 0);
						}
					}
				}
				break;
			default:
				buffer.append((char) ai);
				firstAfterTabOrNewLine = false;
				break;
			}
		}
		// Each row list is copied to its own array, so rows may differ in length.
		String[][] ret = new String[recordList.size()][];
		for (int i = 0; i < ret.length; i++) {
			AryLst partList1 = (AryLst) recordList.get(i);
			String[] row = new String[partList1.size()];
			partList1.toArray(row);
			ret[i] = row;
		}
		return ret;
	}

	/**
	 * ワイルドカードとして「？」と「＊」を使える文字列マッチ。
	 * 文字列比較はchar単位でOKとする。
	 */
	public static boolean matchWildcardString(final String wild, final String target) {
		
		if (wild.length() == 0){
			
			if (target.length() == 0)
				return true;
			for (int k = 0; k < target.length(); k++)
				if (target.charAt(k) != '*')
					return false;
			return true;
		} else if (target.length() == 0) {
			return false;
		} else {
			return matchWildcardString(wild, 0, wild.length(), target, 0, target.length());
		}
	}
	
	/**
	 * wi and ti index into wild and target; wiEnd and tiEnd are exclusive ends. Each branch
	 * consumes pattern characters from target and plain characters from wild.
	 */
	private static boolean matchWildcardString(final String wild, int wi, final int wiEnd, 
			final String target, int ti, final int tiEnd) {
		
		for (;;) {
			
			// An exhausted pattern matches only if every character of wild was consumed.
			if (ti == tiEnd)
				return wi == wiEnd;
			
			char t = target.charAt(ti++);
			switch (t) {
			case '?':
				if (wi++ >= wiEnd)
					return false;
				break;
			// A trailing '*' matches whatever is left. Otherwise each start position k from wi
			// through wiEnd is tried recursively for the rest of the pattern. Matching "abc"
			// against "*c" tries k = 0, 1, 2 and succeeds at 2.
			case '*':
				if (ti == tiEnd)
					return true;
				for (int k = wi; k <= wiEnd; k++)
					if (matchWildcardString(wild, k, wiEnd, target, ti, tiEnd))
						return true;
				return false;
			// A backslash makes the next pattern character literal. A pattern that ends in a
			// backslash, or that runs past the end of wild, fails.
			case '\\':
				if (ti == tiEnd)
					return false;
				if (wi == wiEnd)
					return false;
				t = target.charAt(ti++); // fall through
			default:
				if (wi == wiEnd)
					return false;
				if (t != wild.charAt(wi++))
					return false;
			}
		}
	}

	public static void main(final String[] args) throws Exception{
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoi?*s?f"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoiefaasdfna;sdf"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoi?faasdfna;sdf"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoieaasdfna;sdf"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "?woiefaasdfna;sdf"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "?woiefaasdfna;sd?"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoiefaasdfna;sd"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "*woiefaasdfna;sd"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "*woiefaasdfna;s*"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoiefaasd*na;sd"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoi*na;sd"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoi*f\u3060na;sd"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "pwoi*"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "*"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "*da*"));
		System.out.println(matchWildcardString("pwoiefaasdfna;sdf", "*df*"));
	}

	public static boolean equalsSubseq(final CharSequence x, int xPos, final CharSequence y, int yPos, int length) {
		// Returns false when either range would run past its sequence. A length of 0 within bounds
		// returns true. The counter only counts down, while both positions advance forward.
		if (x.length() < xPos + length || y.length() < yPos + length) return false;
		for (int i = length - 1; i >= 0; i--) {
			if (x.charAt(xPos++) != y.charAt(yPos++)) {
				return false;
			}
		}
		return true;
	}
}
