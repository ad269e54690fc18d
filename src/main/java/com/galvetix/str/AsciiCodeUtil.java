package com.galvetix.str;

import java.io.ByteArrayOutputStream;

/**
 * Converts between bytes and a readable text in which the ASCII control characters
 * 0x00-0x1f are written by name, e.g. "&lt;STX&gt;123&lt;CR&gt;".
 */
public class AsciiCodeUtil {
	/** names of the control characters 0x00-0x1f (index = code) */
	public static final String[] arrCtrlChar = {
		"<NUL>", "<SOH>", "<STX>", "<ETX>", "<EOT>", "<ENQ>", "<ACK>", "<BEL>",
		"<BS>",  "<HT>",  "<LF>",  "<VT>",  "<FF>",  "<CR>",  "<SO>",  "<SI>",
		"<DLE>", "<DC1>", "<DC2>", "<DC3>", "<DC4>", "<NAK>", "<SYN>", "<ETB>",
		"<CAN>", "<EM>",  "<SUB>", "<ESC>", "<FS>",  "<GS>",  "<RS>",  "<US>"
	};

	/**
	 * text to bytes: a control character name (any case) becomes its code, every other
	 * character its low byte.
	 */
	public static byte[] toByte(String str) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == '<') {
				int end = str.indexOf('>', i + 1);
				if (end > 0) {
					String name = str.substring(i, end + 1).toUpperCase();
					int code = codeOf(name);
					if (code >= 0) {
						out.write(code);
						i = end;
						continue;
					}
				}
			}
			out.write((byte)c);
		}
		return out.toByteArray();
	}

	private static int codeOf(String name) {
		for (int k = 0; k < arrCtrlChar.length; k++) {
			if (arrCtrlChar[k].equals(name)) {
				return k;
			}
		}
		return -1;
	}

	/** bytes to text, control characters by name */
	public static String toString(byte[] buf) {
		return toString(buf, 0, buf.length);
	}

	/** bytes to text, control characters by name */
	public static String toString(byte[] buf, int off, int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = off; i < off + len; i++) {
			int b = buf[i] & 0xff;
			if (b < arrCtrlChar.length) {
				sb.append(arrCtrlChar[b]);
			} else {
				sb.append((char)b);
			}
		}
		return sb.toString();
	}
}
