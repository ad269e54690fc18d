/*
 * Builds parts of TAP paging blocks. toByte turns text with backslash escapes and <NAME> control
 * tokens into bytes. makeMessageBlock frames two fields between STX and ETX, then appends a
 * checksum and CR through checksum. convResponse maps numeric response codes to PagerResult
 * outcomes.
 */
package com.galvetix.pager.protocols.tap;

import com.galvetix.pager.PagerException;
import com.galvetix.pager.PagerResult;
import com.galvetix.str.AsciiCodeUtil;

/*
* Pager Agent for TAP
*   includes Common class for TAP.
*/

/**
 * Common methods and values for TAP classes.
 * 
 */
public class TapCommon
{
	/**
	 * Sums bytes startIndex..endIndex-1 as signed values into a short. It writes the low 12 bits
	 * as three characters '0'|nibble (0x30..0x3F), then CR, at endIndex..endIndex+3, so four bytes
	 * must remain. For example, 0x02 0x41 0x0D 0x03 sums to 0x47 and gives "047".
	 */
	public static void checksum(byte[] byt, int startIndex, int endIndex) throws Exception {
		if (byt.length - endIndex < 4)
			throw new PagerException("TAP: Insufficient buffer size for checksum: size="+byt.length);
		short sum = 0;
		for (int i = startIndex; i < endIndex; i++) sum += (short)byt[i];
		byt[endIndex] = (byte)('0' | ((sum >> 8) & 0x0f)); 
		byt[endIndex+1] = (byte)('0' | ((sum >> 4) & 0x0f)); 
		byt[endIndex+2] = (byte)('0' | (sum & 0x0f)); 
		byt[endIndex+3] = (byte)0x0d;
	}
	/**
	 * Same sum and encoding, but the four bytes go into des[0..3].
	 */
	public static void checksum(byte[] src, int startIndex, int endIndex, byte[] des) throws Exception {
		if (des.length < 4)
			throw new PagerException("TAP: Insufficient buffer size for checksum: size="+des.length);
		short sum = 0;
		for (int i = startIndex; i < endIndex; i++) sum += (short)src[i];
		des[0] = (byte)('0' | ((sum >> 8) & 0x0f)); 
		des[1] = (byte)('0' | ((sum >> 4) & 0x0f)); 
		des[2] = (byte)('0' | (sum & 0x0f)); 
		des[3] = (byte)0x0d;
	}
	public static byte[] makeMessageBlock(String text, byte[] asci) throws Exception {
		byte[] messagebyte = text.getBytes();
		// The size is exact: STX, text, CR, asci, CR, ETX, three checksum characters and CR, which
		// is text + asci + 8 bytes.
		byte[] byt = new byte[messagebyte.length + asci.length + 1 + 6 + 1]; // + <STX> + <CR><CR><ETX>EEE<CR>
		byt[0] = (byte)0x02;
		System.arraycopy(messagebyte, 0, byt, 1, messagebyte.length);
		int idx = 1 + messagebyte.length;
		byt[idx++] = (byte)0x0d;
		System.arraycopy(asci, 0, byt, idx, asci.length);
		idx = idx + asci.length;
		byt[idx++] = (byte)0x0d; // <CR>
		byt[idx++] = (byte)0x03; // <ETX>
		// The checksum covers every byte from STX through ETX.
		checksum(byt, 0, idx);
		return byt;
	}
	public static byte[] toByte(String str) throws Exception {
		int len = str.length();
		byte[] ret = new byte[len];
		int j = 0;
		// ret cannot overflow, because every two-byte output consumes at least two input
		// characters. Plain characters keep only their low 8 bits.
		for (int i=0; i < len; i++) {
			char tmp = str.charAt(i);
			// A backslash followed by a listed letter becomes 0x1A plus a letter byte, and any
			// other following character is copied as is. A trailing backslash makes charAt throw.
			if (tmp == '\\') {
				i++;
				char c = str.charAt(i);
				if (c == 'a') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x47; // G
				} else if (c == 'b') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x48; // H
				} else if (c == 'f') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x4C; // L
				} else if (c == 'n') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x4A; // J
				} else if (c == 'r') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x4D; // M
				} else if (c == 't') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x49; // I
				} else if (c == 'v') {
					ret[j++] = (byte)0x1a; // \x
					ret[j++] = (byte)0x4B; // K
				} else {
					ret[j++] = (byte)c;
				}
			} else if (tmp == '<') {
				int tmpi;
				if ((tmpi = str.indexOf('>', i+1)) >= 0) {
					// The token, brackets included, may be at most five characters long, like
					// "<STX>". It is uppercased and matched against the 32 arrCtrlChar entries. A
					// match at index k2 yields 0x1A, then k2+0x40; for example, index 2 gives 0x1A
					// 0x42.
					if (tmpi - i > 4) throw new Exception("Invalid Control Character");
					String cc = str.substring(i, tmpi+1).toUpperCase();
					i = tmpi;
					int k2;
					for (k2 = 0; k2 < 32; k2++) {
						if (cc.equals(AsciiCodeUtil.arrCtrlChar[k2])) {
							ret[j++] = (byte)0x1a;
							ret[j++] = (byte)(k2 + 0x40);
							break;
						}
					}
					if (k2 == 32) throw new Exception("Unknown Control Character: "+cc);
				} else {
					throw new Exception("No '>' is found");
				}
			} else {
				ret[j++] = (byte)tmp;
			}
		}
		byte[] trimmed = new byte[j];
		System.arraycopy(ret, 0, trimmed, 0, j);
		return trimmed;
	}
	/**
	 * 2xx means success. The listed 5xx codes map to specific failures, and any other code maps to
	 * a generic protocol error.
	 */
	public static short convResponse(int code) throws Exception {
		if (code >= 200 && code <= 299) {
			return PagerResult.RESULT_SUCCEEDED;
		} else if (code == 501) {
			return PagerResult.RESULT_TIMEOUT;
		} else if (code == 511) {
			return PagerResult.RESULT_NOT_FOUND;
		} else if (code == 512) {
			return PagerResult.RESULT_TEMP_NOT_DELIVER;
		} else if (code == 516) {
			return PagerResult.RESULT_TEMP_UNAVAILABLE;
		} else if (code == 502) {
			return PagerResult.RESULT_UNEXPECTED_CHAR;
		} else if (code == 503 || code == 514) {
			return PagerResult.RESULT_CHECKSUM_ERROR;
		} else if (code >= 504 && code <= 506) {
			return PagerResult.RESULT_OTHER_PROTOCOL_ERROR;
		} else if (code >= 507 && code <= 509) {
			return PagerResult.RESULT_INVALID_LOGON;
		} else if (code == 510) {
			return PagerResult.RESULT_INVALID_PAGER_ID;
		} else if (code == 513 || code == 517) {
			return PagerResult.RESULT_EXCEED_CHAR_LEN;
		} else if (code == 515) {
			return PagerResult.RESULT_FORMAT_ERROR;
		} else {
			return PagerResult.RESULT_OTHER_PROTOCOL_ERROR;
		}
	}

	/**
	 * for test mode
	 */
	static public void main (String[] args) throws Exception {
		// Prints one sample decoded both by AsciiCodeUtil.toByte and by the local toByte, for
		// comparison.
		try {
			String s1 = "<STX>123<CR>ABC<CR><SI>\\n ";
			System.out.println(s1);
			System.out.println("===========");
			byte[] b = AsciiCodeUtil.toByte(s1);
			String out = AsciiCodeUtil.toString(b);
			System.out.println(out);
			b = toByte(s1);
			out = AsciiCodeUtil.toString(b);
			System.out.println(out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
