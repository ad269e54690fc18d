package com.galvetix.str;

import java.util.ArrayList;

/**
 *      Character escape management class
 *
 */
public class StrEscape {
	/**
	 * Characters escaped by escape(String); the backslash is included so that remind can reverse
	 * the escaping.
	 */
	private final static String CHARS_ESCAPE_DEFAULT = "#=,;%$\\<>\"";

	/**
	 * escape
	 * @param str - string
	 * @return result string
	 */
	public static String escape(String str) {
		// Each listed character gets a backslash in front, so the output is at most twice the
		// input length.
		StringBuilder sb = new StringBuilder(str.length() * 2);
		int end = str.length();
		char ch;
		for (int i = 0; i < end; i++) {
			ch = str.charAt(i);
			if (CHARS_ESCAPE_DEFAULT.indexOf(ch) >= 0) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * escape
	 * @param str - string
	 * @param charseq - char sequence
	 * @return result string
	 */
	public static String escape(String str, String charseq) {
		// If charseq leaves out the backslash, existing backslashes are not doubled and remind
		// will read them as escapes.
		StringBuilder sb = new StringBuilder(str.length() * 2);
		int end = str.length();
		char ch;
		for (int i = 0; i < end; i++) {
			ch = str.charAt(i);
			if (charseq.indexOf(ch) >= 0) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * remind
	 * @param buffer - buffer
	 * @param start - start index
	 * @param end - end index
	 * @param charsetName - CharsetName
	 * @return string
	 * @throws Exception
	 */
	public static String remind(byte[] buffer, int start, int end, String charsetName) throws Exception {
		// end is exclusive and is cut to the buffer length.
		int lenBuf = buffer.length;
		if (lenBuf == 0) {
			return "";
		}
		if (end < lenBuf) {
			lenBuf = end;
		}
		byte b;
		boolean bExEscSeq = false;
		int idx = 0;
		char buf[] = new char[lenBuf - start];
		int runStart = start;
		for (int i = start; i < lenBuf; i++) {
			// Get next character
			b = buffer[i];
			if (b == '\\') // if escape sequence
			{
				bExEscSeq = true;
				idx = decodeRun(buffer, runStart, i, charsetName, buf, idx);
				runStart = i + 1;
				// under escape sequence
				if (i == (lenBuf - 1)) {
					// A trailing lone backslash is dropped.
					break;
				}
				// skip back slash
				i++;
				// get 1 character after the back slash
				b = buffer[i];
				// convert code to special character
				if (b == 't') // TAB
					b = 0x09;
				else if (b == 'n') // New Line
					b = 0x0A;
				else if (b == 'r') // Return
					b = 0x0D;
				else if (b == 'b') // Back Space
					b = 0x08;
				else if (b == 'f') // Form Feed
					b = 0x0C;
				else if ((b == 'u') && (i + 4 < lenBuf)) {
					// The expression like [\u3042]
					int nCode16 = ByteString.hex2int(buffer, i + 1, 4);
					try {
						idx += Character.toChars(nCode16, buf, idx);
						i += 4;
						runStart = i + 1;
						continue;
					} catch (Exception e) {
						// ignore
					}
				}
			}
			// Any other escaped character is kept as it is, so "\," becomes ",".
			if (b != buffer[i]) {
				buf[idx] = (char) b;
				idx++;
				runStart = i + 1;
			}
		}

		String ret = null;
		// Once an escape is seen, the unescaped byte runs are decoded with charsetName between
		// the escapes.
		if (bExEscSeq) {
			idx = decodeRun(buffer, runStart, lenBuf, charsetName, buf, idx);
			ret = new String(buf, 0, idx);
		} else if (charsetName != null) {
			ret = new String(buffer, start, lenBuf - start, charsetName);
		} else {
			ret = new String(buffer, start, lenBuf - start);
		}
		return ret;
	}

	private static int decodeRun(byte[] buffer, int from, int to, String charsetName, char[] buf, int idx) throws Exception {
		if (to <= from) {
			return idx;
		}
		String s = (charsetName != null) ? new String(buffer, from, to - from, charsetName)
				: new String(buffer, from, to - from);
		s.getChars(0, s.length(), buf, idx);
		return idx + s.length();
	}

	/**
	 * remind
	 * @param src - source
	 * @param start - start index
	 * @param end - end index
	 * @return remind string
	 */
	public static String remind(String src, int start, int end) {
		int lenSrc = src.length();
		if (lenSrc == 0) {
			return src;
		}
		if (end < lenSrc) {
			lenSrc = end;
		}
		char ch;
		boolean bExEscSeq = false;
		int idx = 0;
		char buf[] = new char[lenSrc - start];
		for (int i = start; i < lenSrc; i++) {
			// Get next character
			ch = src.charAt(i);
			if (ch == '\\') // if escape sequence
			{
				bExEscSeq = true;
				// under escape sequence
				if (i == (lenSrc - 1)) {
					break;
				}
				// skip back slash
				i++;
				// get 1 character after the back slash
				ch = src.charAt(i);
				// convert code to special character
				if (ch == 't') // TAB
					ch = 0x09;
				else if (ch == 'n') // New Line
					ch = 0x0A;
				else if (ch == 'r') // Return
					ch = 0x0D;
				else if (ch == 'b') // Back Space
					ch = 0x08;
				else if (ch == 'f') // Form Feed
					ch = 0x0C;
				else if ((ch == 'u') && (i + 4 < lenSrc)) {
					// The expression like [\u3042]
					int nCode16 = StrUtil.hex2int(src, i + 1, 4);
					try {
						idx += Character.toChars(nCode16, buf, idx);
						i += 4;
						continue;
					} catch (Exception e) {
						// ignore
					}
				}
			}
			buf[idx] = ch;
			idx++;
		}

		if (bExEscSeq) {
			return new String(buf, 0, idx);
		} else {
			return src.substring(start, lenSrc);
		}
	}

	/**
	 * remind
	 * @param src - source
	 * @return remind string
	 */
	public static String remind(String src) {
		int lenSrc = src.length();
		if (lenSrc == 0) {
			return src;
		}
		char ch;
		boolean bExEscSeq = false;
		int idx = 0;
		char buf[] = new char[lenSrc];
		for (int i = 0; i < lenSrc; i++) {
			// Get next character
			ch = src.charAt(i);
			if (ch == '\\') // if escape sequence
			{
				bExEscSeq = true;
				// under escape sequence
				if (i == (lenSrc - 1)) {
					break;
				}
				// skip back slash
				i++;
				// get 1 character after the back slash
				ch = src.charAt(i);
				// convert code to special character
				if (ch == 't') // TAB
					ch = 0x09;
				else if (ch == 'n') // New Line
					ch = 0x0A;
				else if (ch == 'r') // Return
					ch = 0x0D;
				else if (ch == 'b') // Back Space
					ch = 0x08;
				else if (ch == 'f') // Form Feed
					ch = 0x0C;
				else if ((ch == 'u') && (i + 4 < lenSrc)) {
					// The expression like [\u3042]
					int nCode16 = StrUtil.hex2int(src, i + 1, 4);
					try {
						idx += Character.toChars(nCode16, buf, idx);
						i += 4;
						continue;
					} catch (Exception e) {
						// ignore
					}
				}
			}
			buf[idx] = ch;
			idx++;
		}

		if (bExEscSeq) {
			return new String(buf, 0, idx);
		} else {
			// Returns the same instance when there is no backslash.
			return src;
		}
	}

	/**
	 * seek
	 * @param src - source
	 * @param tgt - search character
	 * @return index(if notfound, return -1)
	 */
	public static int seek(String src, char tgt) {
		return seek(src, tgt, 0);
	}

	/**
	 * seek
	 * @param src - source
	 * @param tgt - search character
	 * @param start - start index
	 * @return index(if notfound, return -1)
	 */
	public static int seek(String src, char tgt, int start) {
		int lenSrc = src.length();
		char ch;
		// The character after a backslash is skipped, so an escaped target is not found.
		// seek("a\,b,c", ',') returns 4.
		for (int i = start; i < lenSrc; i++) {
			// Get next character
			ch = src.charAt(i);
			// return if found target character
			if (ch == tgt) {
				return i;
			}
			// skip character
			else if (ch == '\\') {
				i++;
			}
		}
		return -1;
	}

	/**
	 * split
	 * @param src - source
	 * @param tgt - target delimiter
	 * @return results
	 */
	public static String[] split(String src, char tgt) {
		// Empty fields are kept and there is always at least one element: "a,,b" gives three
		// fields, "" gives [""]. Fields keep their escapes for remind.
		ArrayList arr = new ArrayList();
		int start = 0;
		int end;
		while ((end = seek(src, tgt, start)) >= 0) {
			arr.add(src.substring(start, end));
			start = end + 1;
		}
		arr.add(src.substring(start));
		String[] result = new String[arr.size()];
		arr.toArray(result);
		return result;
	}

	/**
	 * seek
	 * @param src - source
	 * @param tgt - search string
	 * @return index(if notfound, return -1)
	 */
	public static int seek(String src, String tgt) {
		return seek(src, tgt, 0);
	}

	/**
	 * seek
	 * @param src - source
	 * @param tgt - search string
	 * @param start - start index
	 * @return index(if notfound, return -1)
	 */
	public static int seek(String src, String tgt, int start) {
		int lenSrc = src.length();
		int lenTgt = tgt.length();
		lenSrc -= lenTgt;
		// An empty tgt throws here. The scan stops at length - tgt length, so a match never runs
		// past the end.
		char first = tgt.charAt(0);
		int cp = 0;
		char ch;
		for (int i = start; i <= lenSrc; i++) {
			// Get next character
			ch = src.charAt(i);
			// match check
			if (ch == first) { // first character matched
				cp = 1;
				while ((cp < lenTgt) && (src.charAt(i + cp) == tgt.charAt(cp))) // next
																				// matched
					cp++;
				if (cp == lenTgt) // found target character
					return i;
			}
			// skip character
			if (ch == '\\') {
				// A match starting right after a backslash is skipped.
				i++;
			}
		}
		return -1;
	}

}
