package com.galvetix.util;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.IntList;
import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 文字列に関するさまざまなユーティリティが含まれます<br>
 * 
 */
public final class StringUtil {
	
	/**
	 * 半角カナかかどうかをチェックします。
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isHalfKana(final char ch) {
		// Accepts U+FF61 to U+FF9F, the halfwidth katakana range including its punctuation; U+FF60
		// itself is excluded.
		return ch > 0xff60 && ch <= 0xff9f;
	}

	/**
	 * ASCIIコードかどうかをチェックします。
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isAscii(final char ch) {
		// Printable ASCII only, from space U+0020 to '~' U+007E. Control characters and DEL are
		// rejected.
		return ch < 0x7f && ch >= 0x20;
	}
	
	/**
	 * 半角文字かどうかをチェックします。
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isHalf(final char ch) {
		return isAscii(ch) || isHalfKana(ch);
	}
	
	/**
	 * 半角文字かどうかをチェックします。
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isHalf(final String text) {
		// An empty string returns true; null is not accepted.
		final int length = text.length();
		for (int i = 0; i < length; i++) {
			if (!isHalf(text.charAt(i))) return false;
		}
		return true;
	}
	
	/**
	 * 指定の文字列に、指定の文字列中のいずれかの文字が含まれているかチェックします。<br>
	 * 
	 * @param text
	 *            チェック対象の文字列（含まれているかどうか判定される側）
	 * @param exists
	 *            チェック文字列（含まれているかどうか判定する側）
	 * @return textがnullの場合は false。
	 */
	public static boolean checkCharContains(final String text, final String exists) {
		if (text == null) return false;
		
		// When text is not null, exists must not be null. An empty exists gives false.
		final int length = exists.length();
		for (int i = 0; i < length; i++) {
			if (text.indexOf(exists.charAt(i)) >= 0) return true;
		}
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// join
	
	/**
	 * 点列挙の要素を、一つの文字列に連結します。<br>
	 * その際、要素と要素との間に、delimiterで指定したの文字列を挟み込みます。<br>
	 * 
	 * @param enu
	 *            列挙。String型以外をtoString()すると、String型になります。
	 * @param delimiter
	 *            区切り文字列。
	 * @return
	 */
	public static String join(final Enumeration enu, final String delimiter) {
		// An empty enumeration gives "", and no delimiter ever precedes the first element.
		if (!enu.hasMoreElements()) return "";
		final StrBuf sb = new StrBuf();
		sb.append(enu.nextElement());
		while (enu.hasMoreElements()) {
			sb.append(delimiter).append(enu.nextElement());
		}
		return sb.toString();
	}

	/**
	 * 配列要素を、一つの文字列に連結します。<br>
	 * その際、要素と要素との間に、delimiterで指定したの文字列を挟み込みます。<br>
	 * 
	 * @param items
	 *            要素の入った配列。
	 * @param delimiter
	 *            区切り文字列。
	 * @return
	 */
	public static String join(final String[] items, final String delimiter) {
		if (items == null) return null;
		if (items.length == 0) return "";

		int totalSize = delimiter.length() * (items.length - 1);
		for (int i = 0; i < items.length; i++) {
			totalSize += String.valueOf(items[i]).length();
		}

		// The buffer is shared across callers, so the reset, the appends and toString all happen
		// under its lock.
		final StrBuf sharedStrBuf = LibCache.getSharedStrBuf();
		synchronized (sharedStrBuf) {
			sharedStrBuf.setLength(0);
			sharedStrBuf.append(items[0]);
			for (int i = 1; i < items.length; i++) {
				sharedStrBuf.append(delimiter).append(items[i]);
			}

			return sharedStrBuf.toString();
		}
	}

	/**
	 * 文字列列挙の要素を、一つの文字列に連結します。<br>
	 * その際、要素と要素との間に、delimiterで指定したの文字列を挟み込みます。<br>
	 * 
	 * @param list
	 *            文字列のArrayListまたはVectorなど。
	 * @param delimiter
	 *            区切り文字列。
	 * @return
	 */
	public static String join(final List list, final String delimiter) {
		// list must not be null; an empty list gives "".
		if (list.size() == 0) return "";
		final StrBuf sb = new StrBuf();
		sb.append(list.get(0));
		for (int i = 1; i < list.size(); i++) {
			sb.append(delimiter).append(list.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * 配列要素を、一つの文字列に連結します。<br>
	 * その際、要素と要素との間に、delimiterで指定したの文字列を挟み込みます。<br>
	 * ただし、nullや空白のみの要素は連結されない。<br>
	 *
	 * @param items 連結する要素の入った配列。
	 * @param delimiter 区切り文字列。
	 * @return
	 */
	public static String combination(final String items[], final String delimiter) {
		
		if (items == null)
			return null;
		
		// When no element is kept, the result is "" rather than null.
		String ret = "";
		boolean first = true;
	
		for (int i = 0; i < items.length; i++) {
			
			// trim is used only for the blank test, and kept elements are appended untrimmed.
			// Example: {"a", null, " ", " b"} with "," gives "a, b".
			if (items[i] != null && items[i].trim().length() > 0) {
			
				// The delimiter goes only between kept elements, so skipped ones never leave a
				// leading or doubled delimiter.
				if (first == false) {
					ret += delimiter;
				}
				
				first = false;
				ret += items[i];
			}
		}
		
		return ret;
	}

	
	///////////////////////////////////////////////////////////////////////////////
	// separate
	
	/**
	 * 文字列を分割し、数値の配列にします。<br>
	 *
	 * 前提：StringUtil.separateToArrayと同じです。<br>
	 *<br>
	 *
	 * 例：<br>
	 * "1;2;a;4" をセパレータ;で分割すると、<br>
	 * {1, 2, 4} のような配列を生成します。<br>
	 * 数値以外はスルーされます。<br>
	 *
	 * @param text セパレータで分割する文字列。
	 * @param delimiter セパレータ
	 * @return 数値の配列
	 * @throws NumberFormatException
	 */
	public static int[] separateToIntArray(final String text, final String delimiter)
		throws NumberFormatException {
		
		if (text == null) return null;
	
		final String elements[] = separateToArray(text, delimiter);
		final IntList list = new IntList(elements.length);
	
		for (int i = 0; i < elements.length; i++) {
			try {
				// Each piece is trimmed, and anything that does not parse as an int, including
				// out-of-range values, is skipped. NumberFormatException therefore never leaves
				// this method. Example: "1; 2;a;4" gives {1, 2, 4}.
				final int l = Integer.parseInt(elements[i].trim());
				list.addInt(l);
			} catch (final NumberFormatException ignore) {
			}
		}
		return list.toIntArray();
	}

	/**
	 * 文字列を分類し、文字列の配列にします。<br>
	 * 分類された各文字列は、trim() して保存されます。trim()の意味は、StringのJavaDoc参照。
	 *<br>
	 *
	 * 前提：StringUtil.separateToArrayと同じです。<br>
	 *<br>
	 *
	 * 例：<br>
	 * " The ; quick ; brown ; dog" をセパレータ;で分割すると、<br>
	 * {"The", "quick", "brown", "dog"} のように、4つの要素を持つ配列を生成します。<br>
	 * trim()したので、分割前は" The "の両端にあった空白が消えています。<br>
	 *
	 * @param text セパレータで分割する文字列。
	 * @param delimiter セパレータ
	 * @return 要素が分割された配列
	 */
	public static String[] separateToArrayWithTrim(final String text, final String delimiter) {
		if (text == null) return null;
	
		final String[] elements = separateToArray(text, delimiter);
		for (int i = 0; i < elements.length; i++) {
			elements[i] = elements[i].trim();
		}
		return elements;
	}

	/**
	 * 文字列を分類し、文字列の配列にします。
	 *<br>
	 * 
	 * 例：<br>
	 * "The;quick;brown;dog" をセパレータ;で分割すると、<br>
	 * { "The", "quick", "brown", "dog" } のような配列になります。<br>
	 * 
	 * @param text セパレータで分割する文字列
	 * @param delimiter 要素を分割するセパレータ
	 * @return 要素が分割された配列
	 */
	public static String[] separateToArray(final String text, final String delimiter) {
		if (text == null) return null;
		// separate appends without clearing, so this cached list must be empty on entry. Clearing
		// it after the copy keeps that true for the next caller.
		final AryLst list = LibCache.getAryLstLCache(0);
		separate(list, text, delimiter);
		final String[] ret = new String[list.size()];
		list.toArray(ret);
		list.clear();
		return ret;
	}

	/**
	 * 文字列を分類し、文字列の配列にします。<br>
	 * 分類された各文字列は trim()して保存されます。trim()の意味は、StringのJavaDoc参照。<br>
	 * trim()消去後、長さ0になった文字列（空文字）は無視されます。<br>
	 *
	 * 前提：StringUtil.separateToArray()と同じです。<br>
	 *
	 * @param text セパレータで分割する文字列。
	 * @param delimiter セパレータ
	 * @return 要素が分割された配列
	 */
	public static String[] separateToArrayWithTrimAndExcludeEmpty(final String text, final String delimiter) {
		if (text == null) return null;
		// Same rule as separateToArray: the cached list is cleared after the copy so the next
		// caller finds it empty.
		final AryLst seq = LibCache.getAryLstLCache(0);
		separateWithTrimAndExcludeEmpty(seq, text, delimiter);
		final String[] ret = new String[seq.size()]; 
		seq.toArray(ret);
		seq.clear();
		return ret;
	}

	/**
	 * 文字列を分割する。<br>
	 * 分割された文字列が、Listに登録される。Listはリセットされずに格納される。<br>
	 * 
	 * @param seq 結果を入れるList。null不可。Listはclear()によりリセットされずに格納される。
	 * @param text 分割対象となる文字列。例：「abc、def、ghi」
	 * @param delimiter デリミタ。例：「、」
	 */
	public static void separate(final List seq, final String text, final String delimiter) {
		
		final int delimiterLength = delimiter.length();
		
		// indexOf finds an empty delimiter at startAt every time without moving forward, so that
		// case returns the whole text as one element instead.
		if (delimiter.length() == 0) {
			
			seq.add(text);
			return;
		}
		
		int pos, startAt = 0;
		final int foundPos = 0;
		
		// Adjacent, leading or trailing delimiters yield empty elements: ";a;;" gives {"", "a",
		// "", ""}. At least one element is always added.
		while ((pos = text.indexOf(delimiter, startAt)) >= 0) {
			
			seq.add(text.substring(startAt, pos));
			
			startAt = pos + delimiterLength;
		}
		seq.add(text.substring(startAt)); // 残り
	}

	/**
	 * 文字列を分割する。<br>
	 * 分割された文字列が、AryLstに登録される。AryLstをリセットはされずに格納される。<br>
	 * また、各分割された文字列は、trim()して保存されます。trim()の意味は、StringのJavaDoc参照。<br>
	 * さらにtrim()消去後、長さ0になった文字列（空文字）は無視されます。<br>
	 * 
	 * @param seq 結果を入れるAryLst。null不可。AryLstはclear()によりリセットされずに格納される。
	 * @param text 分割対象となる文字列。例：「abc、def、ghi」
	 * @param delimiter デリミタ。例：「、」
	 */
	public static void separateWithTrimAndExcludeEmpty(final AryLst seq, final String text, final String delimiter) {
		
		final int delimiterLength = delimiter.length();
		
		// With an empty delimiter the text is added as given, with no trim and no empty check.
		if (delimiter.length() == 0) {
			
			seq.add(text);
			return;
		}
		
		int pos, startAt = 0;
		final int foundPos = 0;
		String next;
		
		// Example: " a ;; b " split by ";" gives {"a", "b"}; the blank middle piece is dropped
		// after trimming.
		while ((pos = text.indexOf(delimiter, startAt)) >= 0) {
			
			next = text.substring(startAt, pos).trim();
			
			if (next.length() > 0) {
				seq.add(next);
			}
			
			startAt = pos + delimiterLength;
		}
		
		next = text.substring(startAt).trim();
		
		if (next.length() > 0) {
			seq.add(next);
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	// separateEnclosing
	
	/**
	 * 囲まれている文字列を区切りに、分割します。<br>
	 * 
	 * @param text 分割される文字列。例：<br>
	 *            "(Field(Source((Registrar)StartTime))StartTime)FMT(Source(Field))Source"
	 * @param enclosingStart 囲みはじめ文字列。例："("
	 * @param enclosingEnd 囲み終わり文字列。例：")"
	 * @return
	 */
	public static ArrayList separateEnclosedString(final String text, final String enclosingStart, final String enclosingEnd) {
		
		if (text == null) return null;
		
		final ArrayList ret = new ArrayList();
		
		// An empty text gives an empty list. Any other text adds at least the final substring.
		if (text.length() == 0) return ret;
				
		int startPos, fromIndex; // 囲み開始位置; 見つけた囲みの位置
		
		int depth; // 囲みの深さ。0=囲み外 >0囲みの内部
		
		depth = 0;
		startPos = 0;
		
		for (fromIndex = 0; fromIndex < text.length(); fromIndex++) {
						
			if (text.startsWith(enclosingStart, fromIndex)) {

				if (depth == 0) {
					
					startPos = fromIndex;
				}
				
				depth++;
				
			} else if (text.startsWith(enclosingEnd, fromIndex)) {
				
				if (depth > 0) {
					depth--;
				}
				
				// 区切り文字発見
				if (depth == 0) {
					
					ret.add(text.substring(startPos, fromIndex));
				}		
			}
		}		
		ret.add(text.substring(startPos));
		
		return ret;
	}

	
	///////////////////////////////////////////////////////////////////////////////
	// convert
	
	/**
	 * 数字の配列を、文字列の配列に変換します。<br>
	 * 
	 * @param nums 数字の配列
	 * @return 数字を文字列に直した配列 例 {"123","54","0"}
	 */
	public static String[] toStringArray(final int nums[]) {
		
		if (nums == null)
			return null;
		
		final String ret[] = new String[nums.length];
		for (int i=0; i<nums.length; i++) {
			ret[i] = String.valueOf(nums[i]);
		}
		return ret;
	}

	/**
	 * 数字の配列を、文字列の配列に変換します。<br>
	 * 
	 * @param nums 数字の配列
	 * @return 数字を文字列に直した配列 例 {"123","54","0"}
	 */
	public static String[] toStringArray(final short nums[]) {
		
		if (nums == null)
			return null;
		
		final String ret[] = new String[nums.length];
		for (int i=0; i<nums.length; i++) {
			ret[i] = String.valueOf(nums[i]);
		}
		return ret;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// format
	
	/**
	 * 指定文字列にカンマを挿入します。<br>
	 * 右から3文字ごとにカンマを挿入します。<br>
	 * 
	 * @param text 数値を表す半角文字
	 *             例 "123456" "0" "".
	 *             nullの場合はnullを返す。カンマなどの不要な文字が含まれていても消去しません。
	 * @return カンマを含むよう加工された文字。
	 *
	 * 1) "200" -> "200"
	 * 2) "2000" -> "2,000"; "20000" -> "20,000"
	 * 3) "0" -> "0"; "" -> "0"
	 */
	public static String setComma(final String text) {
		
		if (text == null)
			return null;
		
		String ret = "";
		int combining = 0;
		
		// Characters are taken right to left, and combining counts those already in the current
		// group. When a group holds three, a comma goes between it and the next character.
		// Example: "1234567" gives "1,234,567".
		for (int i = 0; i < text.length(); i++) {
			
			if (combining == 3) {
				ret = text.charAt(text.length() - i - 1) + "," + ret;
				combining = 1;
			} else {
				ret = text.charAt(text.length() - i - 1) + ret;
				combining++;
			}
		}
		
		// 全消去の場合は"0"を返す。
		if (ret.length() == 0) {
			ret = "0";
		}
		
		return ret;
	}

	/**
	 * 指定文字列にカンマを挿入します。<br>
	 * ただし、.以下の数は指定の長さに揃えます。<br>
	 * 
	 * 
	 * @param text 数値を表す半角文字
	 *              例 "123456" "0" "" "123456.78".
	 *              nullの場合はnullを返す。カンマなどの不要な文字が含まれていても消去しません。
	 * @param fractionDigits .以下の桁数。例：2
	 * 
	 * @return カンマを含むよう加工された文字。
	 *     （setComma に加え、fractionDigitsを満たします）。
	 * <br>
	 * 1) fractionDigits = 2の場合："1000" -> "1,000.00"；
	 *    "1000.1" -> "1,000.10"；"1000.13" -> "1,000.13"；"1000.136" -> "1,000.13"
	 * 2) fractionDigits = 0の場合："1000" -> "1,000"；"1000.1" -> "1,000"
	 */
	public static String setCommaAndDecimal(final String text, final int fractionDigits) {
		
		if (text == null)
			return null;
		
		final int dotPos;
		final String integerStr, fractionStr;
		
		// "." があるか？
		dotPos = text.indexOf(".");
		
		// "." がない場合、すべて整数部
		if (dotPos < 0) {
			integerStr = text;
			fractionStr = null;
		}
		
		// 整数部、小数部に分解
		else {
			integerStr = text.substring(0, dotPos);
			fractionStr = text.substring(dotPos + 1);
		}
		
		// integerStr にカンマを適用
		String ret = setComma(integerStr);
		
		// A zero or negative digit count drops both the dot and the fraction.
		if (fractionDigits <= 0)
			return ret;
		
		ret += ".";
		
		// 小数部を指定桁数まで写し、足りない桁は0で埋める
		for (int i = 0; i < fractionDigits; i++) {
			if (fractionStr != null && fractionStr.length() > i) {
				ret += fractionStr.charAt(i);
			} else {
				ret += "0";
			}
		}
		
		return ret;
	}

	/**
	 * 指定文字を指定数だけ並べた文字列を返す。<br>
	 * 
	 * 例：<br>
	 * 	　paddingChar=='0', count=5<br>
	 * 　では、結果が以下のようになる。<br>
	 * 　"00000"<br>
	 * 
	 * @param paddingChar 並べる文字。例：'0'
	 * @param count 文字数。
	 * @return 例「"00000"」
	 */
	public static String charToString(final char paddingChar, final int count) {
	
		String ret = "";
	
		// A zero or negative count gives an empty string.
		for (int i = 0; i < count; i++) {
			ret += paddingChar;
		}
	
		return ret;
	}

	/**
	 * 文字列を左寄せにする。<br>
	 *<br>
	 *
	 * 例：<br>
	 * 　paddingChar=='0', text=='河川敷', cnt=6<br>
	 * 　では、結果が以下のようになる。<br>
	 * 　'河川敷000'<br>
	 * 　cnt=1<br>
	 * 　では、結果が以下のようになる。<br>
	 * 　'河'<br>
	 * 
	 * @param text もとの文字列。例：'河川敷'
	 * @param paddingChar 追加する文字列。例：'0'
	 * @param cnt 合計の文字数。
	 * @return
	 */
	public static String leftAlignment(final String text, final char paddingChar, final int cnt) {
	
		if (text == null)
			return charToString(paddingChar, cnt);
	
		String ret = "";
	
		// cnt must not be negative, or substring throws for any non-null text.
		if (text.length() > cnt) {
			ret = text.substring(0, cnt);
			
		} else if (text.length() < cnt) {
			ret = text + charToString(paddingChar, cnt - text.length());
			
		} else {
			ret = text;
		}
	
		return ret;
	}

	/**
	 * 文字列を右寄せにする。
	 *<br>
	 *
	 * 例：<br>
	 * in：text:=3 cnt:=5 paddingStr:='.'<br>
	 * out:='....3'<br>
	 * 注意点=><br>
	 * もし、text:=decide,cnt:=1のときはout:='d'<br>
	 * という風になります。<br>
	 * 
	 * @param text
	 *            もとの文字列。nullの場合は埋める文字のみの文字列を返す。
	 * @param cnt
	 *            どのくらいの桁数を確保するか
	 * @param paddingChar
	 *            埋める文字
	 * @return
	 */
	public static String rightAlignment(final String text, final int cnt, final char paddingChar) {
		
		if (text == null)
			return charToString(paddingChar, cnt);
	
		// Too-long text keeps its leftmost cnt characters, the same as leftAlignment. cnt must not
		// be negative.
		if (text.length() > cnt)
			return  text.substring(0, cnt);
	
		return charToString(paddingChar, cnt - text.length()) + text;		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// contains

	/**
	 * 文字列に、ある文字列が何個含まれているかカウントする。<br>
	 *<br>
	 *
	 * 例：<br>
	 *	「this is a pen」に「is」が何個含まれるかカウントする。<br>
	 *	is、is、という文字列が２つ含まれている。<br>
	 *	＝＞return:=2<br>
	 * 
	 * @param text 文字列。例：「this is a pen」
	 * @param question　カウントする文字列。例：「is」
	 * @return 文字列中の質問の個数。0以上。例：「2」
	 */
	public static int contains(final String text, final String question) {
		
		// An empty question is rejected here because indexOf finds it at every position and the
		// loop below would never end.
		if (text == null || question == null || text.length() == 0 || question.length() == 0)
			return 0;
	
		int cnt = 0;
		int pos;
		int qLength = question.length();
		
		pos = 0;
		
		while (0 <= (pos = text.indexOf(question, pos))) {
			cnt++;
			// Skipping the whole match counts non-overlapping occurrences: "aaaa" with "aa" gives
			// 2, not 3.
			pos = pos + qLength;
		}
		
		return cnt;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// others
	
	/**
	 * 文字列の左端が、指定文字列と一致するかどうかをチェックし、一致すれば削除します。<br>
	 * 文字列中、一番左にある文字列だけを削除します。<br>
	 * 例："adc:id:jiro" をremoveHead(text, "adc:")<br>
	 * <br>
	 * 1.一致 : return "id:jiro"<br>
	 * 2.不一致：　左端にあるadc:を削除するので、<br>
	 * 　・removeHead("jirocadc:id" 、"adc:") return "jirocadc:id"<br>
	 * 　・removeHead("bcjdiwjdcijefbdsc:" 、"fbds") return "bcjdiwjdcijefbdsc:"<br>
	 * 　・removeHead("ab" 、"adc") return "ab"　textの長さが、headの長さより小さい場合<br>
	 * <br>
	 *
	 * @param text もとの文字列。
	 * @param head 文字列の左端の文字or文字列。null不可。
	 * @return head が削除されたものだったり、全く変化なしのもの。
	 */
	public static String removeHead(final String text, final String head) {
		
		if (text == null) return null;
	
		if (text.length() < head.length()) return text;
		
		if (text.startsWith(head)) {
			// 省いた文字列を返す。
			return text.substring(head.length(), text.length());
		}
		
		return text;
	}

	/**
	 * 文字列の右端が、指定文字列と一致するかどうかをチェックし、一致すれば削除します。<br>
	 * 文字列の一番右にある文字列だけを削除します。<br>
	 * 例："adc:id:jiro" をremoveBack(text, ":jiro")<br>
	 * <br>
	 * 1.一致：return	"adc:id"<br>
	 * 2.不一致：<br>
	 * 　・removeBack("jibro" 、"qwoieiqwosbdfijiro") return "jibro"　textの長さが、backの長さより小さい場合<br>
	 *<br>
	 *
	 * @param text もとの文字列。
	 * @param back 文字列の右端の文字or文字列。null不可。
	 * @return back　が削除されたものだったり、全く変化なしのもの。
	 */
	public static String removeBack(final String text, final String back) {
		if (text == null) return null;
		
		if (text.length() < back.length()) return text;
		
		if (text.endsWith(back)) {
			return text.substring(0, text.length() - back.length());
		}
		return text;
	}

	/**
	 * ipアドレスかどうかをチェック
	 * @param ip 
	 * @return true成功
	 */
	public static boolean isIPv4Address(final String ip) {
		if (ip == null) return false;
		
		// Empty parts are kept, so "1..2.3" has four parts but fails parsing, and a trailing dot
		// makes five parts.
		String parts[] = StringUtil.separateToArray(ip, ".");
		// [A].[B].[C].[D]
		if (parts.length != 4) return false;
		int d;
		try {
			for (int ii = 0; ii < 4; ii++) {
				// Parts are not trimmed, so " 1" fails. A leading minus parses and is then
				// rejected by the range check.
				d = Integer.parseInt(parts[ii]);
				if (d <  0) return false;
				if (d > 255) return false;
			}
		} catch (final NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * text文字列の各文字が、endcodedCharsで入っている文字列に、すべて含まれているかどうか。<br>
	 * text文字列の順番（endcodedCharsに対して）は関係ない。<br>
	 * <br>
	 * text="personal", endcodedChars="abcdefghijklmnopqrstuvwxyz01234567自然"ならtrue
	 * 
	 * @param text	チェックする文字列。nullの場合はtrue
	 * @param endcodedChars	許可する文字の並び
	 * @return
	 */
	public static boolean checkCharInWhich(final String text, final String endcodedChars) {
		if (text == null) return true;
		// Empty text returns true without looking at endcodedChars.
		int len = text.length();
		
		for (int i = 0; i < len; i++) {
			
			// textの文字がendcodedCharsに含まれているか
			if (endcodedChars.indexOf(text.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 文字列中の指定文字列の左の要素を返す。指定文字列の位置があいまいなら最初の位置を使う。
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static String getLeft(final String text, final String delimiter) {
		
		int pos;
		
		// Without the delimiter, the whole text counts as the left side, while getRight returns
		// "". An empty delimiter is found at 0, which gives "" here and the whole text from
		// getRight.
		if ((pos = text.indexOf(delimiter)) <	0)  
			return text;
		return text.substring(0, pos);
	}
	
	/**
	 * 文字列中の指定文字列の右の要素を返す。指定文字列の位置があいまいなら最初の位置を使う。
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static String getRight(final String text, final String delimiter) {
		
		int pos;
		
		if ((pos = text.indexOf(delimiter)) < 0)
			return "";
		return text.substring(pos + delimiter.length());
	}	
	
	/**
	 * 文字列中の指定文字列の右の要素を返す。指定文字列の位置があいまいなら後の位置を使う。
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static String getRightLastOf(final String text, final String delimiter) {
		
		int pos;
		
		// lastIndexOf finds an empty delimiter at the end, so the right side is "" and
		// getLeftLastOf returns the whole text.
		if ((pos = text.lastIndexOf(delimiter)) < 0)
			return "";
		return text.substring(pos + delimiter.length());
	}

	/**
	 * 文字列中の指定文字列の左の要素を返す。指定文字列の位置があいまいなら後の位置を使う。
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static String getLeftLastOf(final String text, final String delimiter) {
		
		int pos;
		
		if ((pos = text.lastIndexOf(delimiter)) < 0)
			return text;
		return text.substring(0, pos);
	}	

	/**
	 * 文字列をlongに変換する。<br>
	 * 変換に失敗した場合は、指定のデフォルト値を返す。
	 * また、textに前後にある空白は無視される
	 * @param text 変換する文字列
	 * @param defaultValue デフォルト値
	 * @return　変換したlongの値orデフォルト値
	 */
	public static long toLong(final String text, final long defaultValue) {
		
		long ret = defaultValue;
		
		if (text == null)
			return ret;
		
		try  {
			ret = Long.parseLong(text.trim());
			
		} catch (final NumberFormatException ignore) {
		}
		
		return ret;
	}
	
	/**
	 * 文字列をintに変換する。<br>
	 * 変換に失敗した場合は、指定のデフォルト値を返す。
	 * また、textに前後にある空白は無視される
	 * 
	 * @param text 変換する文字列
	 * @param defaultValue デフォルト値
	 * @return 変換したintの値orデフォルト値
	 */
	public static int toInt(final String text, final int defaultValue) {
		
		int ret = defaultValue;
		
		if (text == null)
			return ret;
		
		try  {
			ret = Integer.parseInt(text.trim());
		} catch (final NumberFormatException ignore) {
		}
		
		return ret;
	}
	
	/**
	 * 文字列を<b>short</b>に変換する。<br>
	 * 変換に失敗した場合は、指定のデフォルト値を返す。
	 * また、textに前後にある空白は無視される
	 * 
	 * @param text 変換する文字列
	 * @param defaultValue デフォルト値
	 * @return 変換したshort値orデフォルト値
	 */
	public static short toShort(final String text, final short defaultValue) {
		
		short ret = defaultValue;
		
		if (text == null)
			return ret;
		
		try  {
			// Values outside the short range also fail to parse, so "40000" returns defaultValue.
			// toInt and toLong behave the same for their ranges.
			ret = Short.parseShort(text.trim());
		} catch (final NumberFormatException ignore) {
		}
		
		return ret;
	}
	
	/**
	 * 文字列をbooeanに変換する。<br>
	 * 変換に失敗した場合は、指定のデフォルト値を返す。
	 * また、textに前後にある空白は無視される
	 * 
	 * @param text 変換する文字列
	 * @param defaultValue デフォルト値
	 * @return 変換したbooleanの値orデフォルト値
	 */
	public static boolean toBoolean(final String text, final boolean defaultValue) {
		
		boolean ret = defaultValue;
		String s;
				
		if (text == null) return ret;
		
		// The comparison is case-insensitive after trimming: " TRUE " gives true, while "yes" or
		// "1" gives defaultValue.
		s = text.trim().toLowerCase();
		
		if (s.equals("true")) {
			ret = true;
		} else if (s.equals("false")) { 
			ret = false;
		} else {
			return defaultValue;
		}
		return ret;
	}
	
	/**
	 * ワイルドカード*を使用して文字列マッチングを行う。<br>
	 * @param ptn マッチングする文字列
	 * @param target ターゲット文字列
	 * @return true:マッチする false　マッチしない
	 */
	public static boolean matchWildCard(final String ptn, final String target) {
		
		int pos = 0;
		int elementCnt = 0;
		
		if (ptn == null || target == null)
			return false;

		// 最初のほうから文字列を比較していく(*の場合は飛ばす)
		
		// 比較文字列に*がついていないときの例外処理
		if (ptn.indexOf("*") < 0) {
			return ptn.equals(target);
		}
		
		// The cached list is shared with the separate helpers, so every return path below clears
		// it before leaving.
		final AryLst q = LibCache.getAryLstLCache(0);
		separate(q, ptn, "*");
		elementCnt = q.size();

		// トークン数が0の場合
		if (elementCnt == 0) {
			q.clear();
			return true;
		}
		
		String tse = target;
		String element;
		
		// Each token is found at its earliest occurrence, and the match consumes the target up to
		// its end. Tokens must therefore appear in pattern order without overlapping. Empty tokens
		// come from leading, trailing or doubled '*'.
		for (int i = 0; i < elementCnt; i++) {
			
			element = (String)q.get(i);
			
			if (element.length() == 0) {
				continue;
			}
			
			// 見つかった位置の後ろを切る
			if ((pos = tse.indexOf(element)) >= 0) {
				
				// 取れた部分は次回取らない
				tse = tse.substring(pos + element.length());
			}
			
			// 見つからなかった場合
			else {
				q.clear();
				return false;
			}
		}
	
		// 最後のチェック
		// *abc パターンが合わない場合
		if (ptn.charAt(0) != '*' && false == target.startsWith((String)q.get(0))) {
			
			q.clear();
			return false;
		}

		// abc* パターンが合わない場合
		if (ptn.charAt(ptn.length() - 1) != '*' && false == target.endsWith((String)q.get(elementCnt - 1))) {
			
			q.clear();
			return false;
		}
		
		q.clear();
		return true;	
	}

	/**
	 * Stringに対してreplaceを行う
	 * 
	 * @param text
	 *            変更対象のString
	 * @param from
	 *            変更前のString
	 * @param to
	 *            変更後のString
	 * @return
	 *            変更後のString
	 */
	public static String replace( final String text, final String from, final String to ){
		
		// Uses the same shared buffer as join(String[]), and every step stays inside the lock.
		final StrBuf buffer =LibCache.getSharedStrBuf();
		synchronized( buffer ){
			buffer.setLength( 0 );
			buffer.append(text);
			replace(buffer, from,to);
			return buffer.toString();
		}
	}

	/**
	 * Stringに対してreplaceを行う
	 * 1回だけ変更を行う
	 * 
	 * @param text
	 *            変更対象のString
	 * @param from
	 *            変更前のString
	 * @param to
	 *            変更後のString
	 * @return
	 *            変更後のString
	 */
	public static String replaceFirst( final String text, final String from, final String to ){
		
		final StrBuf buffer =LibCache.getSharedStrBuf();
		synchronized( buffer ){
			buffer.setLength( 0 );
			buffer.append(text);
			replaceFirst(buffer, from,to);
			return buffer.toString();
		}
	}

	/**
	 * 文字列から指定したインデックスの文字列を取り出す。
	 * 文字列はデリミタで区切られた構成であるものとする。
	 * 
	 * @param text 文字列
	 * @param index インデックス。０から始まる。
	 * 例　めじろ＄ひばり＄すずめ  1 "＄" は２つめのひばりが返される。
	 * @param delimiter デリミタ文字列 
	 * @return	index番目の文字列。要素が少ない場合はnull
	 */
	public static String getWordIndexOf(final String text, final int index, final String delimiter) {
		
		// StringTokenizer treats each character of delimiter as a separator and never returns
		// empty tokens, so "a$$b" with index 1 gives "b". text must not be null.
		final StringTokenizer st = new StringTokenizer(text, delimiter);
		String ret = null;
		int cnt = 0;
		
		while (true == st.hasMoreTokens()) {
			String next = st.nextToken();
			// A negative index returns the first token.
			if (index <= cnt++) {
				ret = next;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * 特定文字列を削除する。
	 * @param original オリジナルの文字列
	 * @param delstr 削除文字列
	 * @return
	 */
	public static String removeString(String original, final String delstr) {
		String ret = original;
		
		int p;
		// The search restarts from the beginning after each removal, so pieces that join into a
		// new match are removed too: "aabb" minus "ab" gives "ab", then "".
		while ((p = ret.indexOf(delstr)) != -1) {
			ret = ret.substring(0, p) + ret.substring(p + delstr.length(), ret.length());
		}
		return ret;
	}
	
	public static void main(final String[] args) {
	}
	
	

	///////////////////////////////////////////////////////////////////////////////
	// StrBuf / StringBuffer replace
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * StrBufに格納された文字列について、replaceを行う。
	 * 
	 * @param buffer
	 *            変更対象文字列
	 * @param from
	 *            変更前文字列
	 * @param to
	 *            変更後文字列
	 */
	public static void replace( final StrBuf buffer, final String from, final String to ){

		if( buffer == null ) return;
		
		int index = 0;
		while( true ){
			index = buffer.indexOf(from, index );
			if( 0 > index ) return;
			buffer.replace( index, index + from.length(), to );
			// Skipping past the inserted text keeps a replacement that contains from from being
			// matched again. Example: "aa" with "a" to "aa" ends as "aaaa".
			index = index + to.length();
		}
	}

	public static void replaceFirst( final StringBuffer buffer, final String from, final String to ){
		
		if( buffer == null ) return;
		
		int index = buffer.indexOf( from );
		if( 0 > index ) return;
		buffer.replace( index, index + from.length(), to );
	}


	/**
	 * StrBufに格納された文字列について、replaceFirstを行う。
	 * 
	 * @param buffer
	 *            変更対象文字列
	 * @param from
	 *            変更前文字列
	 * @param to
	 *            変更後文字列
	 */
	public static void replaceFirst( final StrBuf buffer, final String from, final String to ){
		
		if( buffer == null ) return;
		
		int index = buffer.indexOf( from );
		if( 0 > index ) return;
		buffer.replace( index, index + from.length(), to );
	}

	
	///////////////////////////////////////////////////////////////////////////////
	// temp(organize)
	
	public static String nullToEmpty(final String text) {
		
		return text == null ? "" : text;
	}
	
	/**
	 * 文字列の左側からlength文字を抜き出す。textの長さlengthより小さい場合は、（空文字"", nullは除く）全文が返る。<br>
	 * 
	 * @param text
	 * @param length
	 * @return
	 */
	public static String getLeft(final String text, final int length) {
		
		// A negative length always throws from substring.
		if (text.length() <= length) {
			return text;
		}
		
		return text.substring(0, length);
	}

	/**
	 * 文字列の右側からlength文字を抜き出す。textの長さlengthより小さい場合は、（空文字"", nullは除く）全文が返る。<br>
	 * 
	 * @param text
	 * @param length
	 * @return
	 */
	public static String getRight(final String text, final int length) {
		
		if (text.length() <= length) {
			return text;
		}
		
		return text.substring(text.length() - length);
	}
}
