package com.galvetix.str;

/**
 *      String process with byte array class
 *
 */
public class ByteString {
	
	/**
	 * str2num 
	 * @param array - byte array
	 * @param idx - start index
	 * @param len - str length 
	 * @return Integer/Long
	 * @throws Exception
	 */
	public static Number str2num(byte[] array, int idx, int len) throws Exception {
		// Returns an Integer when the value fits, otherwise a Long: "2147483647" gives Integer,
		// "2147483648" gives Long.
		long result = str2long(array, idx, len);
		if ((result >= Integer.MIN_VALUE) && (result <= Integer.MAX_VALUE)) {
			return (int) result;
		} else {
			return result;
		}
	}
	
	/**
	 * str2int 
	 * @param array - byte array
	 * @param idx - start index
	 * @param len - str length
	 * @return int
	 * @throws Exception
	 */
	public static int str2int(byte[] array, int idx, int len) throws Exception {
		// Accepts only an optional leading '-' followed by decimal digits: no '+' and no spaces.
		// Bad input throws NumberFormatException; reading past the array end throws
		// ArrayIndexOutOfBoundsException.
		if (len <= 0) {
			throw new NumberFormatException("Invalid array length");
		}
		if (idx < 0) {
			throw new NumberFormatException("Invalid index");
		}
		int result = 0;
		int j = idx;
		int e = idx + len;
		boolean negative = false;
		if (array[idx] == '-') { // if negative value
			negative = true;
			// A lone "-" is rejected.
			if ((++j) == e) {
				throw new NumberFormatException("Invalid array length");
			}
		}
		byte b;
		while (j < e) {
			b = array[j];
			if ((b < (byte) '0') || (b > (byte) '9')) {
				throw new NumberFormatException("Invalid character: index=" + j);
			} else {
				if ((result < 0) || (result > Integer.MAX_VALUE / 10)) {
					// Condition for overflow
					throw new NumberFormatException("Invalid value");
				}
				result = result * 10 + (int) b - 0x30;
				// A wrapped negative total is rejected, except Integer.MIN_VALUE, so "-2147483648"
				// can be read: 214748364 * 10 + 8 wraps to exactly MIN_VALUE.
				if ((result < 0) && (result != Integer.MIN_VALUE)) {
					// Condition for overflow
					throw new NumberFormatException("Invalid value");
				}
			}
			j++;
		}
		// "2147483648" also reaches MIN_VALUE, and without a '-' it is rejected here.
		if ((result < 0) && !negative) {
			throw new NumberFormatException("Invalid value");
		}
		// Negating MIN_VALUE leaves MIN_VALUE, which is the wanted result; "-0" returns 0.
		if (negative && (result != 0)) {
			result *= -1;
		}
		return result;
	}
	
	/**
	 * str2long
	 * @param array - byte array
	 * @param idx - start index
	 * @param len - str length
	 * @return long
	 * @throws Exception
	 */
	public static long str2long(byte[] array, int idx, int len) throws Exception {
		// Same rules as str2int over long: only "-9223372036854775808" may wrap to Long.MIN_VALUE.
		if (len <= 0) {
			throw new NumberFormatException("Invalid array length");
		}
		if (idx < 0) {
			throw new NumberFormatException("Invalid index");
		}
		long result = 0L;
		int j = idx;
		int e = idx + len;
		boolean negative = false;
		if (array[idx] == '-') { // if negative value
			negative = true;
			if ((++j) == e) {
				throw new NumberFormatException("Invalid array length");
			}
		}
		byte b;
		while (j < e) {
			b = array[j];
			if ((b < (byte) '0') || (b > (byte) '9')) {
				throw new NumberFormatException("Invalid character: index=" + j);
			} else {
				if ((result < 0L) || (result > Long.MAX_VALUE / 10L)) {
					// Condition for overflow
					throw new NumberFormatException("Invalid value");
				}
				result = result * 10L + (long) b - 0x30L;
				if ((result < 0L) && (result != Long.MIN_VALUE)) {
					// Condition for overflow
					throw new NumberFormatException("Invalid value");
				}
			}
			j++;
		}
		if ((result < 0L) && !negative) {
			throw new NumberFormatException("Invalid value");
		}
		if (negative && (result != 0L)) {
			result *= -1L;
		}
		return result;
	}
	
	/**
	 * hex2int
	 * @param array - byte array
	 * @param idx - start index
	 * @param len - str length (cut at the end of the array)
	 * @return int value
	 */
	public static int hex2int(byte[] array, int idx, int len) {
		// Reads up to len hex digits, cut at the end of the array. Case is ignored, for example
		// "1aF" gives 0x1AF = 431.
		int lenArray = array.length;
		int num = 0;
		int i = idx;
		int end = i + len;
		if (end > lenArray) {
			end = lenArray;
		}
		for (; i < end; i++) {
			if ((array[i] >= 0x31) && (array[i] <= 0x39)) // 1-9
			{
				num = (num << 4) + (array[i] - 0x30);
			} else if ((array[i] >= 0x61) && (array[i] <= 0x66)) // a-f
			{
				num = (num << 4) + (array[i] - 'a' + 10);
			} else if ((array[i] >= 0x41) && (array[i] <= 0x46)) // A-F
			{
				num = (num << 4) + (array[i] - 'A' + 10);
			} else {
				// '0' and any non-hex byte both count as the digit zero.
				num <<= 4;
			}
		}
		return num;
	}
	
	/**
	 * bitview
	 * @param b - byte data
	 * @param sb - result
	 */
	public static void bitview(byte b, StringBuilder sb) {
		// Prints one bit per line, least significant first, each line ending in CRLF. Bit j gets
		// indent width (8 - j) * 2, so bit 0 has 16 and bit 7 has 2.
		byte mask = 1;
		for (int j = 0; j < 8; j++) {
			StrUtil.indent((8 - j) * 2, sb);
			if ((b & mask) != 0) {
				sb.append("1");
			} else {
				sb.append("0");
			}
			sb.append("\r\n");
			mask <<= 1;
		}
	}
	
	/**
	 * bitview
	 * @param buffer - bit array
	 * @param sb - result
	 */
	public static void bitview(byte[] buffer, StringBuilder sb) {
		// Bytes are printed from the last index down. Byte i, bit j gets indent ((i * 9) + (8 -
		// j)) * 2, for example 34 for byte 1, bit 0.
		int step = 9;
		for (int i = buffer.length - 1; i >= 0; i--) {
			byte mask = 1;
			for (int j = 0; j < 8; j++) {
				StrUtil.indent(((i * step) + (8 - j)) * 2, sb);
				if ((buffer[i] & mask) != 0) {
					sb.append("1");
				} else {
					sb.append("0");
				}
				sb.append("\r\n");
				mask <<= 1;
			}
		}
	}

}
