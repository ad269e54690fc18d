package com.galvetix.str;

import java.util.ArrayList;

/**
 * Static string helpers. Parameter lists are name or name=value entries separated by a delimiter,
 * ';' unless one is given. Names match case-insensitively on ASCII letters, and '>' and ')' also
 * end an entry.
 */
public class StrUtil {
	/**
	 * Entry n is the largest value with n + 1 decimal digits. The last entry is Integer.MAX_VALUE,
	 * so any int stops the scan inside the table.
	 */
	static final int[] sizeTable = { 9, 99, 999, 9999, 99999, 999999, 9999999,
			99999999, 999999999, Integer.MAX_VALUE };

	/**
	 * Returns the index of the first occurrence of a character in the set which has BNF:rulechar.
	 * @param buff - The string to perform the search in
	 * @param chars - The set of characters to search (BNF:rulechar string)
	 * @return The index of the first occurrence of a character in the set,
	 *         or -1 if none was found
	 */
	public static int indexOfOneOf(String buff, String chars) {
		return indexOfOneOf(buff, chars, 0);
	}

	/**
	 * Returns the index of the first occurrence of a character in the set which has BNF:rulechar.
	 * @param buff - The string to perform the search in
	 * @param chars - The set of characters to search (BNF:rulechar string)
	 * @param start - The offset to start the search at
	 * @return The index of the first occurrence of a character in the set,
	 *         or -1 if none was found
	 */
	public static int indexOfOneOf(String buff, String chars, int start) {
		return indexOfOneOf(buff, chars.toCharArray(), start);
	}

	/**
	 * Returns the index of the first occurrence of a character in the set which has BNF:rulechar.
	 * @param buff - The string to perform the search in
	 * @param chars - The set of characters to search (BNF:rulechar string)
	 * @param start - The offset to start the search at
	 * @return The index of the first occurrence of a character in the set,
	 *         or -1 if none was found
	 */
	public static int indexOfOneOf(String buff, char chars[], int start) {
		// buff.length() marks "not found", since indexOf never returns it. Each character scans
		// the string on its own; an empty chars gives -1.
		int min = buff.length();
		for (int n = 0; n < chars.length; n++) {
			int offset = buff.indexOf(chars[n], start);
			if (offset >= 0 && offset < min) {
				min = offset;
			}
		}

		if (min == buff.length()) {
			min = -1;
		}

		return min;
	}

	/**
	 * Returns the index of the last occurrence of a character in the set which has BNF:rulechar.
	 * @param buff - The string to perform the search in
	 * @param chars - The set of characters to search (BNF:rulechar string)
	 * @return The index of the last occurrence of a character in the set,
	 *         or -1 if none was found
	 */
	public static int lastIndexOfOneOf(String buff, String chars) {
		// A from-index at or past the end makes lastIndexOf search the whole string.
		return lastIndexOfOneOf(buff, chars, buff.length());
	}

	/**
	 * Returns the index of the last occurrence of a character in the set which has BNF:rulechar.
	 * @param buff - The string to perform the search in
	 * @param chars - The set of characters to search (BNF:rulechar string)
	 * @param start - The offset to start the search at
	 * @return The index of the last occurrence of a character in the set,
	 *         or -1 if none was found
	 */
	public static int lastIndexOfOneOf(String buff, String chars, int start) {
		int max = -1;

		char[] bts = chars.toCharArray();
		for (int n = 0; n < bts.length; n++) {
			int offset = buff.lastIndexOf(bts[n], start);
			if (offset > max) {
				max = offset;
			}
		}

		return max;
	}

	/**
	 * Removes leading and trailing white space, like String.trim().
	 */
	public static String trim(String buff) {
		return buff.trim();
	}

	/**
	 * Removes a matching first and last character from the specified string.
	 * @param ch - The character to remove
	 * @param buff - The string to cut
	 * @return The truncated string, or the original string if the first or last character does not match
	 */
	public static String leaveOut(char ch, String buff) {
		int len = buff.length();
		// Requires at least two characters, so a lone ch is not taken as both the opening and the
		// closing one.
		if (len >= 2 && buff.charAt(0) == ch && buff.charAt(len - 1) == ch) {
			buff = buff.substring(1, len - 1);
		}
		return buff;
	}

	/**
	 * Convert and returns a boolean flag from the specified string.
	 * @param buff - "on", "true", "yes" or "enable" (case-insensitive) : true
	 *               "off", "false", "no" or "disable" (case-insensitive) : false
	 *               other : defaultVal
	 * @return The boolean flag.
	 */
	public static boolean detectFlag(String buff, boolean defaultVal) {
		if (buff == null) {
			return defaultVal;
		} else {
			// Surrounding blanks and case are ignored. An empty string or any other word gives
			// defaultVal.
			buff = buff.trim().toLowerCase();
		}

		if (buff.equals("on") || buff.equals("true") || buff.equals("yes")
				|| buff.equals("enable")) {
			return true;
		} else if (buff.equals("off") || buff.equals("false")
				|| buff.equals("no") || buff.equals("disable")) {
			return false;
		}

		return defaultVal;
	}

	/**
	 * Convert and returns an auto flag from the specified string.
	 * @param defaultVal - 0:Auto, 1:true, 2:false
	 * @param buff - "auto" or "0" (case-insensitive) : 0
	 *               "on", "true", "yes", "enable" or "1" (case-insensitive) : 1
	 *               "off", "false", "no", "disable" or "2" (case-insensitive) : 2
	 *               other : defaultVal
	 * @return The auto flag
	 */
	public static byte detectFlagOrAuto(String buff, byte defaultVal) {
		if (buff == null) {
			return defaultVal;
		} else {
			buff = buff.trim().toLowerCase();
		}

		// The digits "0", "1" and "2" are accepted as the codes themselves. Anything else gives
		// defaultVal, returned as given even outside 0..2.
		if (buff.equals("auto") || buff.equals("0")) {
			return 0;
		} else if (buff.equals("on") || buff.equals("true")
				|| buff.equals("yes") || buff.equals("enable")
				|| buff.equals("1")) {
			return 1;
		} else if (buff.equals("off") || buff.equals("false")
				|| buff.equals("no") || buff.equals("disable")
				|| buff.equals("2")) {
			return 2;
		}

		return defaultVal;
	}

	/**
	 * Converts a byte array to a string of hexadecimal characters
	 * @param buff The array to convert
	 * @return The string of hex-characters
	 */
	public static String bytes2String(byte[] buff) {
		return bytes2String(buff, 0, buff.length);
	}

	/**
	 * Converts a byte array to a string of hexadecimal characters with a custom delimiter
	 * @param buff The array to convert
	 * @param delim A single delimiter between pairs of characters
	 * @return The string of hex-characters
	 */
	public static String bytes2String(byte[] buff, char delim) {
		return bytes2String(buff, 0, buff.length, delim);
	}

	/**
	 * Converts a byte array to a string of hexadecimal characters
	 * @param buff The buffer
	 * @param start The position to start
	 * @param len The amount of bytes to convert to characters
	 * @return The string of hex-characters
	 */
	public static String bytes2String(byte[] buff, int start, int len) {
		// Out-of-range arguments are clamped, not rejected. len <= 0 or start past the end gives
		// "", a negative start becomes 0, and len is cut to the bytes left.
		if (len <= 0) {
			return "";
		} else if (start < 0) {
			start = 0;
		}

		if (start >= buff.length) {
			return "";
		}
		if (len + start > buff.length) {
			len = buff.length - start;
		}

		// Two lowercase characters per byte: {0x0a, (byte) 0xff} gives "0aff".
		byte[] chars = new byte[len * 2];
		for (int n = 0; n < len; n++) {
			int idx = n + start;
			// Masking with 0xf drops the sign bits that >> copies in for negative bytes.
			byte nibble = (byte) ((buff[idx] >> 4) & 0xf);

			// High nibble
			if (nibble <= 9) {
				chars[n * 2] = (byte) (nibble + '0');
			} else {
				chars[n * 2] = (byte) (nibble + 'a' - 10);
			}

			// Low nibble
			nibble = (byte) (buff[idx] & 0xf);
			if (nibble <= 9) {
				chars[n * 2 + 1] = (byte) (nibble + '0');
			} else {
				chars[n * 2 + 1] = (byte) (nibble + 'a' - 10);
			}
		}

		return new String(chars);
	}

	/**
	 * Converts a byte array to a string of hexadecimal characters with a custom delimiter
	 * @param buff The array to convert
	 * @param start The position to start
	 * @param len The amount of bytes to convert to characters
	 * @param delim A single delimiter between pairs of characters (if delim is not a [0-9],[a-f],[A-F] character)
	 * @return The string of hex-characters
	 */
	public static String bytes2String(byte[] buff, int start, int len, char delim) {
		if (len <= 0) {
			return "";
		} else if (start < 0) {
			start = 0;
		}

		if (start >= buff.length) {
			return "";
		}

		if (len + start > buff.length) {
			len = buff.length - start;
		}

		if (len > buff.length - start) {
			len = buff.length - start;
		}

		// Three characters per byte, less one because there is no final delimiter: 2 bytes with
		// '-' give "0a-5f", 5 characters.
		byte[] chars = new byte[len * 3 - 1];
		for (int n = 0; n < len; n++) {
			int idx = n + start;
			byte nibble = (byte) ((buff[idx] >> 4) & 0xf);

			// High nibble
			if (nibble <= 9) {
				chars[n * 3] = (byte) (nibble + '0');
			} else {
				chars[n * 3] = (byte) (nibble + 'a' - 10);
			}

			// Low nibble
			nibble = (byte) (buff[idx] & 0xf);
			if (nibble <= 9) {
				chars[n * 3 + 1] = (byte) (nibble + '0');
			} else {
				chars[n * 3 + 1] = (byte) (nibble + 'a' - 10);
			}

			if (n < len - 1) {
				chars[n * 3 + 2] = (byte) delim;
			}
		}

		return new String(chars);
	}

	/**
	 * Convert a hexadecimal string such as "0A-5F" (with separator) to a byte array.<br>
	 * "0A-5F" -> byte[] {0x0a, 0x5f}
	 * @param text The text to convert
	 * @param start The first character in the buffer
	 * @param len The amount of characters to evaluate
	 * @return The byte[] array representation
	 * @throws Exception If the string is not valid
	 */
	private static byte[] String2bytesWithSeparator(String text, int start,
			int len) throws Exception {
		// Each byte takes two hex characters plus one separator, and the last byte has none.
		// "0A-5F" has length 5, and 5 + 1 = 6 gives 2 bytes. The separator characters themselves
		// are never checked.
		if ((len + 1) % 3 != 0) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}

		byte[] bytes = new byte[(len + 1) / 3];
		for (int n = 0; n < bytes.length; n++) {
			// High nibble
			char ch = text.charAt(n * 3 + start);
			byte b;
			if (ch >= '0' && ch <= '9') {
				b = (byte) (ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				b = (byte) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				b = (byte) (ch - 'A' + 10);
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + n * 2);
			}
			bytes[n] = (byte) (b << 4);

			// Low nibble
			ch = text.charAt(n * 3 + 1 + start);
			if (ch >= '0' && ch <= '9') {
				bytes[n] = (byte) (bytes[n] | (ch - '0'));
			} else if (ch >= 'a' && ch <= 'f') {
				bytes[n] = (byte) (bytes[n] | (ch - 'a' + 10));
			} else if (ch >= 'A' && ch <= 'F') {
				bytes[n] = (byte) (bytes[n] | (ch - 'A' + 10));
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + (n * 2 + 1));
			}
		}

		return bytes;
	}

	/**
	 * Convert a hexadecimal string such as "0A-5F" (with separator) to a byte array.<br>
	 * "0A-5F" or "0A 5F" or "0A.5F" or "0A:5F" -> byte[] {0x0a, 0x5f}
	 * @param txt The text to convert
	 * @return The byte[] array representation
	 * @throws Exception If the string is not valid
	 */
	private static byte[] String2bytesWithSeparator(String txt)
			throws Exception {
		// Same layout as the ranged version. Any character may separate the pairs, so "0A 5F" and
		// "0A:5F" both give {0x0a, 0x5f}.
		int len = txt.length();
		if ((len + 1) % 3 != 0) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}

		byte[] bytes = new byte[(len + 1) / 3];
		for (int n = 0; n < bytes.length; n++) {
			// High nibble
			char ch = txt.charAt(n * 3);
			byte b;
			if (ch >= '0' && ch <= '9') {
				b = (byte) (ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				b = (byte) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				b = (byte) (ch - 'A' + 10);
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + n * 2);
			}
			bytes[n] = (byte) (b << 4);

			// Low nibble
			ch = txt.charAt(n * 3 + 1);
			if (ch >= '0' && ch <= '9') {
				bytes[n] = (byte) (bytes[n] | (ch - '0'));
			} else if (ch >= 'a' && ch <= 'f') {
				bytes[n] = (byte) (bytes[n] | (ch - 'a' + 10));
			} else if (ch >= 'A' && ch <= 'F') {
				bytes[n] = (byte) (bytes[n] | (ch - 'A' + 10));
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + (n * 2 + 1));
			}
		}

		return bytes;
	}

	/**
	 * Converts a string of hexadecimal characters (ex "0A5F") to a byte array.<br>
	 * "0A5F" -> byte[] { 0x0a, 0x5f }
	 * @param pPack The string to convert
	 * @param start The first character in the buffer
	 * @param len The amount of characters (length)
	 * @return The byte[] array representation
	 * @throws Exception If the string is not valid
	 */
	public static byte[] String2bytes(String pPack, int start, int len)
			throws Exception {
		// With two characters or fewer after start there is no third character, and the plain path
		// is taken.
		if (pPack.length() > start + 2) {
			// A non-hex third character means the pairs are separated
			char ch3 = pPack.charAt(start + 2);
			if (!((ch3 >= '0' && ch3 <= '9') || (ch3 >= 'a' && ch3 <= 'f')
					|| (ch3 >= 'A' && ch3 <= 'F'))) {
				return String2bytesWithSeparator(pPack, start, len);
			}
		}
		// Plain form: two characters per byte, so an odd length is rejected before anything is
		// parsed.
		if ((len & 1) == 1) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}

		byte[] bytes = new byte[len / 2];
		for (int n = 0; n < bytes.length; n++) {
			// High nibble
			char ch = pPack.charAt(n * 2 + start);
			byte b;
			if (ch >= '0' && ch <= '9') {
				b = (byte) (ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				b = (byte) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				b = (byte) (ch - 'A' + 10);
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + n * 2);
			}
			bytes[n] = (byte) (b << 4);

			// Low nibble
			ch = pPack.charAt(n * 2 + 1 + start);
			if (ch >= '0' && ch <= '9') {
				bytes[n] = (byte) (bytes[n] | (ch - '0'));
			} else if (ch >= 'a' && ch <= 'f') {
				bytes[n] = (byte) (bytes[n] | (ch - 'a' + 10));
			} else if (ch >= 'A' && ch <= 'F') {
				bytes[n] = (byte) (bytes[n] | (ch - 'A' + 10));
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + (n * 2 + 1));
			}
		}

		return bytes;
	}

	/**
	 * Converts a string of hexadecimal characters (ex "0A5F") to a default byte array.<br>
	 * "0A5F" -> byte[] { 0x0a, 0x5f }
	 * @param pPack The string to convert
	 * @return The byte[] array representation
	 * @throws Exception If the string is not valid
	 */
	public static byte[] String2bytes(String pPack) throws Exception {
		// A string of two characters or fewer is always read as one plain pair; an empty string
		// gives an empty array.
		if (pPack.length() > 2) {
			// A non-hex third character means the pairs are separated
			char ch3 = pPack.charAt(2);
			if (!((ch3 >= '0' && ch3 <= '9') || (ch3 >= 'a' && ch3 <= 'f')
					|| (ch3 >= 'A' && ch3 <= 'F'))) {
				return String2bytesWithSeparator(pPack);
			}
		}
		int len = pPack.length();
		if ((len & 1) == 1) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}

		byte[] bytes = new byte[len / 2];
		for (int n = 0; n < bytes.length; n++) {
			// High nibble
			char ch = pPack.charAt(n * 2);
			byte b;
			if (ch >= '0' && ch <= '9') {
				b = (byte) (ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				b = (byte) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				b = (byte) (ch - 'A' + 10);
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + n * 2);
			}
			bytes[n] = (byte) (b << 4);

			// Low nibble
			ch = pPack.charAt(n * 2 + 1);
			if (ch >= '0' && ch <= '9') {
				bytes[n] = (byte) (bytes[n] | (ch - '0'));
			} else if (ch >= 'a' && ch <= 'f') {
				bytes[n] = (byte) (bytes[n] | (ch - 'a' + 10));
			} else if (ch >= 'A' && ch <= 'F') {
				bytes[n] = (byte) (bytes[n] | (ch - 'A' + 10));
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + (n * 2 + 1));
			}
		}

		return bytes;
	}

	/**
	 * Converts a string of hexadecimal characters (ex "0A5F") to a byte array.<br>
	 * "0A5F" -> byte[] { 0x0a, 0x5f }
	 * @param pPack The string to convert
	 * @param buff The buffer to store the hex-bytes
	 * @param start The position to start to store the hex-bytes
	 * @return The byte[] array representation
	 * @throws Exception If the string is not valid
	 */
	public static byte[] String2bytes(String pPack, byte[] buff, int start)
			throws Exception {
		// Separators are never detected here. Capacity is checked before writing, but an invalid
		// character throws after the earlier bytes are already stored in buff. The same buff is
		// returned.
		int len = pPack.length();
		if ((len & 1) == 1) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}
		if (start + len / 2 > buff.length) {
			throw new IllegalArgumentException(
					"Array is too short to store the input string");
		}

		for (int n = 0; n < len / 2; n++) {
			// High nibble
			char ch = pPack.charAt(n * 2);
			byte b;
			if (ch >= '0' && ch <= '9') {
				b = (byte) (ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				b = (byte) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				b = (byte) (ch - 'A' + 10);
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + n * 2);
			}
			buff[n + start] = (byte) (b << 4);

			// Low nibble
			ch = pPack.charAt(n * 2 + 1);
			if (ch >= '0' && ch <= '9') {
				buff[n + start] = (byte) (buff[n + start] | (ch - '0'));
			} else if (ch >= 'a' && ch <= 'f') {
				buff[n + start] = (byte) (buff[n + start] | (ch - 'a' + 10));
			} else if (ch >= 'A' && ch <= 'F') {
				buff[n + start] = (byte) (buff[n + start] | (ch - 'A' + 10));
			} else {
				throw new IllegalArgumentException(
						"Invalid hex-string: idx=" + (n * 2 + 1));
			}
		}

		return buff;
	}

	/**
	 * Removes '\r\n ' and '\r\n\t' from the string.
	 * @param s The string to process
	 * @return The processed string
	 */
	public static String cutWhiteSpace(String s) {
		// Unfolds lines by deleting only the CR LF and keeping the following space or tab: "a\r\n
		// b" gives "a b". Resuming at i also catches a fold that directly follows another.
		StringBuilder buff = new StringBuilder(s);

		int start = 0;
		int i;
		while ((i = buff.indexOf("\r\n ", start)) >= 0) {
			buff.delete(i, i + 2);
			start = i;
		}

		start = 0;
		while ((i = buff.indexOf("\r\n\t", start)) >= 0) {
			buff.delete(i, i + 2);
			start = i;
		}

		return buff.toString();
	}

	/**
	 * Converts a hex-character string to an integer
	 * @param hex The hex-string
	 * @return The integer
	 */
	public static int hex2int(String hex) {
		// Any character other than 1-9, a-f or A-F counts as a zero digit, '0' and signs included.
		// Only the last eight digits survive the int shifts: "ff" gives 255 and "ffffffff" gives
		// -1.
		int len = hex.length();
		int val = 0;
		for (int n = 0; n < len; n++) {
			char ch = hex.charAt(n);
			if (ch >= '1' && ch <= '9') {
				val = (val << 4) + ch - '0';
			} else if (ch >= 'a' && ch <= 'f') {
				val = (val << 4) + ch - 'a' + 10;
			} else if (ch >= 'A' && ch <= 'F') {
				val = (val << 4) + ch - 'A' + 10;
			} else {
				val <<= 4;
			}
		}

		return val;
	}

	/**
	 * Converts a hex-character string to an integer
	 * @param hex The hex-string
	 * @param start The position to start
	 * @param len The number of characters to evaluate
	 * @return The integer
	 */
	public static int hex2int(String hex, int start, int len) {
		int maxLen = hex.length();
		int val = 0;
		// len becomes the end index, clamped to the string length. Example: "0x1F" with start 2
		// and len 2 reads indexes 2 and 3 and gives 31.
		if (start + len > maxLen) {
			len = maxLen;
		} else {
			len += start;
		}

		for (int n = start; n < len; n++) {
			char ch = hex.charAt(n);
			if (ch >= '1' && ch <= '9') {
				val = (val << 4) + ch - '0';
			} else if (ch >= 'a' && ch <= 'f') {
				val = (val << 4) + ch - 'a' + 10;
			} else if (ch >= 'A' && ch <= 'F') {
				val = (val << 4) + ch - 'A' + 10;
			} else {
				val <<= 4;
			}
		}

		return val;
	}

	/**
	 * Converts a hex-character string to a short
	 * @param hex The hex-string
	 * @return The short
	 */
	public static short hex2short(String hex) {
		// The casts keep the low 16 bits, so only the last four digits count and "ffff" gives -1.
		int len = hex.length();
		short val = 0;
		for (int n = 0; n < len; n++) {
			char ch = hex.charAt(n);
			if (ch >= '1' && ch <= '9') {
				val = (short) ((val << 4) + ch - '0');
			} else if (ch >= 'a' && ch <= 'f') {
				val = (short) ((val << 4) + ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				val = (short) ((val << 4) + ch - 'A' + 10);
			} else {
				val <<= 4;
			}
		}

		return val;
	}

	/**
	 * Converts a byte array to a string of binary characters (01)
	 * @param buff The byte array
	 * @return The string
	 */
	public static String byte2binary(byte[] buff) {
		StringBuilder buf = new StringBuilder();

		int i = buff.length;
		for (int n = 0; n < i; n++) {
			// Masking with 0xff gives 0..255 for negative bytes. The seven padding zeros ensure at
			// least eight characters, and the last eight are kept: 5 gives "101", then "00000101".
			String bin = "0000000"
					+ Integer.toString(0x00ff & buff[n], 2);
			buf.append(bin.substring(bin.length() - 8));
		}

		return buf.toString();
	}

	/**
	 * Splits a string by a delimiter
	 * @param txt The text to split
	 * @param delim The delimiter character
	 * @return The string array
	 */
	public static String[] split(String txt, char delim) {
		// Empty tokens are dropped, so leading, trailing and repeated delimiters add nothing.
		// "a;;b;" gives {"a", "b"} and "" gives an empty array.
		ArrayList<String> list = new ArrayList<String>();

		int first = 0;
		int last = 0;
		while ((last = txt.indexOf(delim, first)) >= 0) {
			if (first < last) {
				list.add(txt.substring(first, last));
			}
			first = last + 1;
		}
		if (first < (last = txt.length())) {
			list.add(txt.substring(first, last));
		}

		String[] array = new String[list.size()];
		list.toArray(array);

		return array;
	}

	/**
	 * Specialized version of "split" by string
	 * @param txt The text to split
	 * @param delim The delimiter string
	 * @return The string array
	 */
	public static String[] split(String txt, String delim) {
		ArrayList<String> list = new ArrayList<String>();

		int first = 0;
		int last = 0;
		int len = delim.length();
		while ((last = txt.indexOf(delim, first)) >= 0) {
			if (first < last) {
				list.add(txt.substring(first, last));
			}
			// Resumes after the whole delimiter, not after its first character.
			first = last + len;
		}
		if (first < (last = txt.length())) {
			list.add(txt.substring(first, last));
		}

		String[] array = new String[list.size()];
		list.toArray(array);

		return array;
	}

	/**
	 * Splits a string by a delimiter which has BNF:rulechar
	 * @param txt The text to split
	 * @param delim The delimiter string (BNF:rulechar)
	 * @return The string array
	 */
	public static String[] splitOneOf(String txt, String delim) {
		// Any one character of delim separates tokens; empty tokens are dropped as in split.
		ArrayList<String> list = new ArrayList<String>();

		int first = 0;
		int last = 0;
		char[] dels = delim.toCharArray();
		while ((last = indexOfOneOf(txt, dels, first)) >= 0) {
			if (first < last) {
				list.add(txt.substring(first, last));
			}
			first = last + 1;
		}
		if (first < (last = txt.length())) {
			list.add(txt.substring(first, last));
		}

		String[] array = new String[list.size()];
		list.toArray(array);

		return array;
	}

	/**
	 * Remove all characters which exist in the delimiter string from the specified text.
	 * @param txt The text to process
	 * @param delim The delimiter string (BNF:rulechar)
	 * @return The processed string
	 */
	public static String remveAllOneOf(String txt, String delim) {
		char[] bytes = txt.toCharArray();
		char[] chars = delim.toCharArray();
		int bytelen = bytes.length;
		int charlen = chars.length;
		// Output can only shrink, so a buffer of the input length is enough; length counts the
		// characters kept.
		char[] buff = new char[bytelen];

		// Loop through all characters
		int length = 0;
		for (int i = 0; i < bytelen; i++) {
			// Compare the char with each char in the delimiter
			int j = 0;
			for (j = 0; j < charlen; j++) {
				if (bytes[i] == chars[j]) {
					break;
				}
			}
			// Store if not found
			if (j == charlen) {
				buff[length++] = bytes[i];
			}
		}

		return new String(buff, 0, length);
	}

	/**
	 * Replaces all occurrences of a string with another string.
	 * @param s The string to process
	 * @param search The search string
	 * @param replace The replacement string
	 * @return The processed string
	 */
	public static String replaceAll(String s, String search, String replace) {
		int start = 0;
		int i = 0;

		int len = search.length();
		// Sixteen extra characters of capacity only when the replacement is not shorter. This only
		// sizes the buffer.
		int growth = 16;
		if (len > replace.length()) {
			growth = 0;
		}

		StringBuilder buff = new StringBuilder(s.length() + growth);
		while ((i = s.indexOf(search, start)) >= 0) {
			buff.append(s.substring(start, i));
			buff.append(replace);
			start = i + len;
		}
		buff.append(s.substring(start));

		return buff.toString();
	}

	/**
	 * Replaces all occurrences of a string with another string, by starting at a specific offset.
	 * @param s The string to process
	 * @param search The search string
	 * @param replace The replacement string
	 * @param start The start offset
	 * @return The processed string
	 */
	public static String replaceAll(String s, String search, String replace,
			int start) {
		int offset = start;
		int i = 0;

		int len = search.length();
		int growth = 16;
		if (len > replace.length()) {
			growth = 0;
		}

		StringBuilder buff = new StringBuilder(s.length() + growth);
		// Text before start is copied unchanged; matches are searched from start on.
		buff.append(s.substring(0, offset));
		while ((i = s.indexOf(search, offset)) >= 0) {
			buff.append(s.substring(offset, i));
			buff.append(replace);
			offset = i + len;
		}
		buff.append(s.substring(offset));

		return buff.toString();
	}

	/**
	 * Returns the index of the first occurrence of a substring, ignoring the case.
	 * @param text The text to process
	 * @param query The query string
	 * @return The index
	 */
	public static int indexOfIgnoreCase(String text, String query) {
		return indexOfIgnoreCase(text, query, 0);
	}

	/**
	 * Returns the index of the first occurrence of a substring, ignoring the case.
	 * @param text The text to process
	 * @param query The query string
	 * @param start The start position
	 * @return The index
	 */
	public static int indexOfIgnoreCase(String text, String query, int start) {
		int sourceCount = text.length();
		int targetCount = query.length();

		// max is the last index where the query still fits. Text of length 5 and a query of length
		// 2 give 3.
		int max = sourceCount - targetCount;
		// Same edge results as String.indexOf: an empty query matches at the clamped start, or at
		// the length when start is past the end.
		if (start >= sourceCount) {
			return (targetCount == 0 ? sourceCount : -1);
		}
		if (start < 0) {
			start = 0;
		}
		if (targetCount == 0) {
			return start;
		}

		char first = query.charAt(0);
		int i = start;

		while (i <= max) {
			/* Look for first character. */
			if (!equalsChar(text.charAt(i), first)) {
				while (++i <= max && !equalsChar(text.charAt(i), first))
					;
			}

			/* Found first character, now look at the rest of the query. */
			if (i <= max) {
				int j = i + 1;
				// end is one past the last text index the query covers; reaching it means every
				// character matched.
				int end = j + targetCount - 1;
				int k = 1;
				while (j < end && equalsChar(text.charAt(j), query.charAt(k))) {
					j++;
					k++;
				}

				if (j == end) {
					/* Found whole string. */
					return i;
				}
			}
			i++;
		}

		return -1;
	}

	/**
	 * Compares two characters, ignoring the case.
	 * @param ch1 The character to compare
	 * @param ch2 The character to compare
	 * @return TRUE if both characters are equal
	 */
	public static boolean equalsChar(char ch1, char ch2) {
		// Case folding covers only ASCII letters, by the fixed distance of 32 between 'a' and 'A'.
		// Other characters must match exactly.
		return ch1 == ch2
				|| (ch2 >= 'a' && ch2 <= 'z' && ch1 == (char) (ch2 - 32))
				|| (ch2 >= 'A' && ch2 <= 'Z' && ch1 == (char) (ch2 + 32));
	}

	/**
	 * Returns the first character which is not a whitespace character.
	 * @param text The string to search
	 * @return The first character, or '\0' if not found
	 */
	public static char getFirstChar(String text) {
		return getFirstChar(text, 0);
	}

	/**
	 * Returns the first character which is not a whitespace character, by starting at a specific offset.
	 * @param text The string to search
	 * @param offset The start offset
	 * @return The first character, or '\0' if not found
	 */
	public static char getFirstChar(String text, int offset) {
		int len = text.length();

		for (int n = offset; n < len; n++) {
			char ch = text.charAt(n);
			// Only space, tab, CR and LF are skipped. '\0' is also returned when offset is at or
			// past the end.
			if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
				return ch;
			}
		}

		return '\0';
	}

	/**
	 * Tests whether the specified string ends with a given suffix, ignoring the case.
	 * @param text The text to match against
	 * @param suffix The suffix to match
	 * @return TRUE if the suffix was found
	 */
	public static boolean endsWithIgnoreCase(String text, String suffix) {
		int start = text.length() - suffix.length();
		if (start < 0) {
			return false;
		}
		// The suffix can only fit at start, so only a match there returns start. An empty suffix
		// yields the length and counts as a match.
		int idx = indexOfIgnoreCase(text, suffix, start);

		return (idx == start);
	}

	/**
	 * Tests whether the specified string starts with a given prefix, ignoring the case.
	 * @param text The string to process
	 * @param prefix The prefix to match
	 * @return TRUE if the prefix was found
	 */
	public static boolean startsWithIgnoreCase(String text, String prefix) {
		return startsWithIgnoreCase(text, prefix, 0);
	}

	/**
	 * Tests whether the specified string starts with a given prefix, ignoring the case, by starting at a specific offset.
	 * @param text The string to process
	 * @param prefix The prefix string to match
	 * @param offset The start position to search
	 * @return TRUE if the prefix was found
	 */
	public static boolean startsWithIgnoreCase(String text, String prefix,
			int offset) {
		int len0 = text.length();
		int len1 = prefix.length();

		// Rejects a prefix that would run past the end from offset. An empty prefix always matches
		// when offset is within the length.
		if (len0 < offset + len1) {
			return false;
		}

		char ch0;
		char ch1;
		int j = offset;
		for (int i = 0; i < len1; i++) {
			ch0 = text.charAt(j++);
			ch1 = prefix.charAt(i);
			// Same ASCII-only folding as equalsChar, with the two characters in swapped roles.
			if (ch1 != ch0
					&& !(ch0 >= 'a' && ch0 <= 'z' && ch1 == (char) (ch0 - 32))
					&& !(ch0 >= 'A' && ch0 <= 'Z' && ch1 == (char) (ch0 + 32))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Retrieves a parameter value from a string.
	 * @param s The string containing the parameters
	 * @param paramName The parameter to search for
	 * @return The parameter value if found, otherwise null
	 */
	public static String getParam(String s, String paramName) {
		return getParam(s, paramName, ';');
	}

	/**
	 * Retrieves a parameter value from a string.
	 * @param s The string containing the parameters
	 * @param paramName The parameter to search for
	 * @param delim The parameter delimiter
	 * @return The parameter value if found, otherwise null
	 */
	public static String getParam(String s, String paramName, char delim) {
		if (s == null || paramName == null) {
			return null;
		}
		int bufferLen = s.length();
		if (bufferLen == 0) {
			return null;
		}
		int paramLen = paramName.length();
		if (paramLen == 0) {
			return null;
		}
		// A value ends at the first of these characters: the delimiter, '>', ')', space, tab or
		// newline. Example with ';': in "a=1; b = 2;c", b gives "2", c gives "" and a name not
		// present gives null.
		String stop = delim + ">) \t\n";
		search: for (int idx = indexOfIgnoreCase(s, paramName); idx >= 0; idx = indexOfIgnoreCase(
				s, paramName, idx + 1)) {
			int n;
			// Accept this hit only if nothing but blanks lies between the name and the previous
			// delimiter or the start of the string. Otherwise it is the tail of another word, as
			// "b" inside "ab=1".
			for (n = idx - 1; n >= 0; n--) {
				char ch = s.charAt(n);
				if (ch == delim) {
					n = -1;
					break;
				}
				if (ch != ' ' && ch != '\t') {
					break;
				}
			}
			if (n != -1) {
				continue;
			}
			// Scan past the name. '=' starts a value; a delimiter, '>' or ')' means the name
			// stands without a value and gives "".
			for (n = idx + paramLen; n < bufferLen; n++) {
				char ch = s.charAt(n);
				if (ch == '=') {
					n++;
					break;
				}
				if (ch == delim || ch == '>' || ch == ')') {
					return "";
				}
				if (ch == ' ' || ch == '\t') {
					continue;
				}
				// A non-blank after blanks starts another token, so the name has no value. A
				// non-blank right after the name means the match was only the start of a longer
				// name.
				if (n > idx + paramLen) {
					return "";// This is not parameter.
				} else {
					// Only a longer name starts here, search the next occurrence
					continue search;
				}
			}
			// Nothing follows the name or its '=', so the value is empty.
			if (n == bufferLen) {
				return "";
			}
			while (n < bufferLen) {
				char ch = s.charAt(n);
				if (ch != ' ' && ch != '\t') {
					break;
				}
				n++;
			}
			if (n == bufferLen) {
				return "";
			}
			idx = StrParse.indexOfOneOf(s, stop, n);
			if (idx >= 0) {
				return s.substring(n, idx);
			} else {
				return s.substring(n);
			}
		}
		return null;
	}

	/**
	 * Puts a parameter into a string, overwriting a previous value if necessary.
	 * @param s The string to put the parameter into
	 * @param paramName The parameter name
	 * @param paramValue The value of the parameter (null is possible, means no value is given for the parameter)
	 * @return The modified string
	 */
	public static String putParam(String s, String paramName, String paramValue) {
		if (paramName == null) {
			return s;
		}
		int paramLen = paramName.length();
		if (paramLen == 0) {
			return s;
		}
		// An empty value is handled as null, so no '=' is written.
		if (paramValue != null) {
			if (paramValue.length() == 0) {
				paramValue = null;
			}
		}
		int n, k, l;
		// With nothing to add to, the result is just "name=value" or "name", with no leading ';'.
		if (s == null || (l = s.length()) == 0) {
			if (paramValue != null) {
				StringBuilder buf = new StringBuilder(paramName.length()
						+ paramValue.length() + 1);
				buf.append(paramName);
				buf.append('=');
				buf.append(paramValue);
				return buf.toString();
			} else {
				return paramName;
			}
		}
		// Examples: ("a=1;b", "b", "2") gives "a=1;b=2". ("a=1;b=2", "a", null) gives "a;b=2". A
		// name that is not found is appended as ";name=value".
		search: for (int idx = indexOfIgnoreCase(s, paramName); idx >= 0; idx = indexOfIgnoreCase(
				s, paramName, idx + 1)) {
			// Same start-of-entry test as getParam, but always with ';' as the delimiter.
			for (n = idx - 1; n >= 0; n--) {
				char ch = s.charAt(n);
				if (ch == ';') {
					n = -1;
					break;
				}
				if (ch != ' ' && ch != '\t') {
					break;
				}
			}
			if (n != -1) {
				continue;
			}
			for (n = idx + paramLen; n < l; n++) {
				char ch = s.charAt(n);
				if (ch == '=') {
					if (paramValue != null) {
						/* replace the old value. */
						for (n++; n < l; n++) {
							ch = s.charAt(n);
							if (ch != ' ' && ch != '\t') {
								k = StrParse.indexOfOneOf(s, ";>) \t\n", n);
								if (k >= 0) {
									return s.substring(0, n) + paramValue + s.substring(k);
								} else {
									return s.substring(0, n) + paramValue;
								}
							}
						}
						// Only blanks follow '=', so the new value is appended after them.
						return s + paramValue;
					}
					/* remove the old value together with '='. */
					int eq = n;
					for (n++; n < l; n++) {
						ch = s.charAt(n);
						if (ch != ' ' && ch != '\t') {
							k = StrParse.indexOfOneOf(s, ";>) \t\n", n);
							if (k >= 0) {
								return s.substring(0, eq) + s.substring(k);
							} else {
								return s.substring(0, eq);
							}
						}
					}
					return s.substring(0, eq);
				}
				// A bare name followed by ';', '>' or ')': '=value' goes in front of that
				// character. With no value, the string already has the requested form.
				if (ch == ';' || ch == '>' || ch == ')') {
					if (paramValue != null) {
						StringBuilder buf = new StringBuilder(idx + paramLen
								+ 1 + paramValue.length()
								+ (s.length() - n));
						buf.append(s.substring(0, idx + paramLen));
						buf.append('=');
						buf.append(paramValue);
						buf.append(s.substring(n));
						return buf.toString();
					} else {
						return s;
					}
				}
				if (ch == ' ' || ch == '\t') {
					continue;
				}
				// A blank and then another token: the blanks are replaced by "=value " so a space
				// still separates the token.
				if (n > idx + paramLen) {
					if (paramValue != null) {
						StringBuilder buf = new StringBuilder(idx + paramLen
								+ 2 + paramValue.length()
								+ (s.length() - n));
						buf.append(s.substring(0, idx + paramLen));
						buf.append('=');
						buf.append(paramValue);
						buf.append(' ');
						buf.append(s.substring(n));
						return buf.toString();
					} else {
						return s;
					}
				} else {
					// Only a longer name starts here, search the next occurrence
					continue search;
				}
			}
			if (n == l) {
				if (paramValue != null) {
					StringBuilder buf = new StringBuilder(paramValue.length()
							+ idx + paramLen + 1);
					buf.append(s.substring(0, idx + paramLen));
					buf.append('=');
					buf.append(paramValue);
					return buf.toString();
				} else {
					return s;
				}
			}
		}
		/* append the parameter. */
		StringBuilder buf = new StringBuilder(s.length() + paramName.length() + 1);
		buf.append(s);
		buf.append(';');
		buf.append(paramName);
		if (paramValue != null) {
			buf.append('=');
			buf.append(paramValue);
		}
		return buf.toString();
	}

	/**
	 * Removes a parameter from a string.
	 * @param s The string to remove the parameter from
	 * @param paramName The parameter to remove
	 * @return The string without the parameter
	 */
	public static String removeParam(String s, String paramName) {
		if (s == null || paramName == null) {
			return s;
		}
		int bufferLen = s.length();
		if (bufferLen == 0) {
			return s;
		}
		int paramLen = paramName.length();
		if (paramLen == 0) {
			return s;
		}
		// Example: removing "b" from "a=1;b=2;c" cuts from the ';' before b up to the ';' after
		// its value, giving "a=1;c". Removing "a" from "a=1;b" gives "b".
		search: for (int idx = indexOfIgnoreCase(s, paramName); idx >= 0; idx = indexOfIgnoreCase(
				s, paramName, idx + 1)) {
			// k holds the position of the ';' before the name. It stays 0 when the name opens the
			// string, so nothing in front of it is kept.
			int n, k = 0;
			for (n = idx - 1; n >= 0; n--) {
				char ch = s.charAt(n);
				if (ch == ';') {
					k = n;
					n = -1;
					break;
				}
				if (ch != ' ' && ch != '\t') {
					break;
				}
			}
			if (n != -1) {
				continue;
			}
			for (n = idx + paramLen; n < bufferLen; n++) {
				char ch = s.charAt(n);
				if (ch == '=') {
				/* remove param=value. */
					n++;
					break; // go to value search
				}
				if (ch == ';') {
				/* remove param. */
					if (k == 0) {
						// The name opens the string, so its trailing ';' is dropped with it.
						if (n + 1 == bufferLen) {
							return "";
						} else {
							return s.substring(n + 1);
						}
					} else if (n + 1 == bufferLen) {
						return s.substring(0, k);
					} else {
						// Keeps the following ';' so the remaining parameters stay separated.
						return s.substring(0, k) + s.substring(n);
					}
				}
				if (ch == '>' || ch == ')') {
					return s.substring(0, k) + s.substring(n);
				}
				if (ch == ' ' || ch == '\t') {
					continue;
				}
				if (n > idx + paramLen) {
					return s.substring(0, k) + s.substring(n);
				} else {
					// Only a longer name starts here, search the next occurrence
					continue search;
				}
			}
			if (n == bufferLen) {
			/* remove last param [;param=]. */
				return s.substring(0, k);
			}
			while (n < bufferLen) {
				char ch = s.charAt(n);
				if (ch != ' ' && ch != '\t') {
					break;
				}
				n++;
			}
			if (n == bufferLen) {
			/* remove intermediate param [;param = ]. */
				return s.substring(0, k);
			}
			int end = StrParse.indexOfOneOf(s, ";>) \t\n", n);
			if (end >= 0) {
				// When the value ends at ';' and the name opens the string, that ';' goes too, so
				// the result does not start with ';'.
				if (s.charAt(end) == ';') {
				/* remove param = value. */
					if (k == 0) {
						if (end + 1 == bufferLen) {
							return "";
						} else {
							return s.substring(end + 1);
						}
					} else {
						if (end + 1 == bufferLen) {
							return s.substring(0, k);
						} else {
							return s.substring(0, k) + s.substring(end);
						}
					}
				} else {
					// A '>', ')' or blank that ends the value stays in the result.
					return s.substring(0, k) + s.substring(end);
				}
			} else {
			/* remove last param */
				return s.substring(0, k);
			}
		}
		return s;
	}

	/**
	 * Replaces a parameter from a string.<br>
	 * The difference between putParam and replaceParam is that the replaceParam method will first remove the given parameters<br>
	 * and then append the new values at the end.
	 * @param s The string to write the parameter to
	 * @param param The parameter string to write
	 * @return The string with the parameter
	 */
	public static String replaceParam(String s, String param) {
		// Only entries written as name=value are removed first; a bare name in param stays in s.
		// The whole param is then appended after ';', even when s is empty. Example: ("a=1;b=2",
		// "b=3") gives "a=1;b=3".
		if (param.indexOf(';') >= 0) {
			String[] params = split(param, ';');
			for (int i = params.length - 1; i >= 0; i--) {
				int idx = params[i].indexOf('=');
				if (idx > 0) {
					s = removeParam(s, params[i].substring(0, idx).trim());
				}
			}
		} else {
			int idx = param.indexOf('=');
			if (idx > 0) {
				s = removeParam(s, param.substring(0, idx).trim());
			}
		}

		StringBuilder buff = new StringBuilder(s.length() + param.length() + 1);
		buff.append(s);
		buff.append(';');
		buff.append(param);
		return buff.toString();
	}

	/**
	 * Returns the index of the next character that is not a specific character.
	 * @param s The string to search
	 * @param ch The character to match
	 * @param start The start offset into the string
	 * @return The index, or -1 if not found
	 */
	public static int indexOfNot(String s, char ch, int start) {
		int len = s.length();
		// Also -1 when start is at or past the end.
		for (int n = start; n < len; n++) {
			if (ch != s.charAt(n)) {
				return n;
			}
		}

		return -1;
	}

	/**
	 * Returns the number of characters the decimal representation of an integer requires
	 * @param i The integer
	 * @return The amount of characters required for the integer
	 */
	public static int stringSizeOfInt(int i) {
		int n;
		// Example: 1000 passes 9, 99 and 999 and stops at 9999, so n is 3 and the size is 4. Any
		// value up to 9, negatives included, gives 1.
		for (n = 0; i > sizeTable[n];) {
			n++;
		}

		return n + 1;
	}

	/**
	 * Returns the number of characters the decimal representation of a long requires
	 * @param l The long
	 * @return The amount of characters required for the long
	 */
	public static int stringSizeOfLong(long l) {
		long p10 = 10L;

		// p10 is 10^n when tested: 5 gives 1 and 10 gives 2. Values from 10^18 up give 19, the
		// digit count of Long.MAX_VALUE. Negatives give 1.
		for (int n = 1; n < 19; n++) {
			if (l < p10) {
				return n;
			}

			p10 = 10 * p10;
		}

		return 19;
	}

	/**
	 * Tests whether the specified string consists only of digits .
	 * @param text The string to test
	 * @return TRUE if the string consists only of digits between 0 and 9 and at most
	 *         one period '.'
	 */
	public static boolean isDigits(String text) {
		int m = text.length();

		// An empty string and a lone "." both pass; signs and exponents are rejected.
		int period = 0;
		for (int i = 0; i < m; i++) {
			char ch = text.charAt(i);

			if (ch == '.') {
				if (++period > 1) {
					return false;
				}
			} else if (ch < '0' || ch > '9') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares two strings from their ends and returns the number of matching characters
	 * @param host The string to compare
	 * @param match The string to compare
	 * @return The number of matching characters
	 */
	public static int compareLast(String host, String match) {
		int len0 = host.length();
		int len1 = match.length();
		int len = (len0 > len1 ? len1 : len0);
		// n - 1 characters have matched from the end: "abc.com" against "x.com" gives 4.
		int n = 1;

		while (n <= len && host.charAt(len0 - n) == match.charAt(len1 - n)) {
			n++;
		}

		return n - 1;
	}

	/**
	 * Tests whether the specified string can be interpreted as a phone number target
	 * @param text The target
	 * @return TRUE if the string consists only of digits and '-', '.', '+' or '='
	 */
	public static boolean isPhoneDigits(String text) {
		int len = text.length();
		// An empty string passes.
		for (int n = 0; n < len; n++) {
			char ch = text.charAt(n);
			if (ch != '-' && ch != '.' && ch != '+' && ch != '='
					&& (ch < '0' || ch > '9')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares a string to multiple strings in a list, using a delimiter
	 * @param buff The string to compare
	 * @param list The list of strings
	 * @param delim The character used as a delimiter between the items in the list
	 * @return TRUE if the string matched
	 */
	public static boolean isOneOfThem(String buff, String list, char delim) {
		if (buff == null || list == null) {
			return false;
		}

		// Without a delimiter the whole list must equal buff exactly. With one, each token is
		// trimmed but buff is not, so " a" never matches.
		if (list.indexOf(delim) < 0) {
			return list.equals(buff);
		}

		String[] tokens = split(list, delim);
		for (int n = 0; n < tokens.length; n++) {
			if (tokens[n] != null && tokens[n].trim().equals(buff)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts a certain number of spaces in the buffer
	 * @param indent The amount indent
	 * @param buff The buffer to insert the spaces into
	 */
	public static void indent(int indent, StringBuilder buff) {
		for (int n = 0; n < indent; n++) {
			buff.append(' ');
		}
	}

	/**
	 * Converts a number to an integer. Will also handle Hex-numbers.
	 * @param s The number
	 * @return The integer
	 */
	public static int parseInt(String s) {
		// Only a lowercase "0x" takes the hex path, which has no sign handling. Anything else,
		// "0X" included, goes to Integer.parseInt, which throws NumberFormatException for
		// non-decimal text.
		if (s.startsWith("0x")) {
			return hex2int(s, 2, s.length() - 2);
		} else {
			return Integer.parseInt(s);
		}
	}

	/**
	 * Converts a byte array to a string up to the end of the string (0x00)
	 * @param buf The byte array buffer
	 * @return The string
	 */
	public static String parseStringTillNull(byte[] buf) {
		int buflen = buf.length;
		for (int i = 0; i < buflen; i++) {
			// Stops at the first zero byte; a buffer with none is converted whole. Bytes are
			// decoded with the platform default charset.
			if (buf[i] == 0x00) {
				return new String(buf, 0, i);
			}
		}
		return new String(buf);

	}
}
