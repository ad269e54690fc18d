package com.galvetix.common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Assistance class about byte array
 *
 */
public class ByteUtil {
	public static final byte[] CRLF = { 0xd, 0xa };
    public static final byte[] BLANKLINE = { 0xd, 0xa, 0xd, 0xa };
	
	
	/**
	 * Get location to skip consecutive empty line
	 * @param buf message body
	 * @param start start location
	 * @param length end index of the range
	 * @return location to skip consecutive empty line
	 */
	public static int skipBlankLine(byte[] buf, int start, int length) {
		// Steps two bytes at a time while both are 0x0d. The start + 1 < length test keeps
		// buf[start + 1] in range.
		while ((start + 1 < length) && (buf[start] == 0x0d) && (buf[start + 1] == 0x0d)) {
			start += 2;
		}
		return start;
	}

	/**
	 * Find the index in a message body.
	 * @param buf message body
	 * @param key key
	 * @return the index in a message body
	 */
	public static int indexOfByKMP(byte[] buf, byte[] key) {
		if (buf.length == 0) {
			return -1;
		}
		// On a mismatch q falls back through pi instead of restarting, so each byte of buf is
		// visited once.
		int[] pi = computePrefixFunction(key);
		int q = 0;

		for (int i = 0; i < buf.length; i++) {
			while (q > 0 && key[q] != buf[i]) {
				q = pi[q - 1];
			}
			if (key[q] == buf[i]) {
				q++;
			}
			if (q == key.length) {
				// i is where the match ends. With key length 3 ending at i = 7 the match starts at
				// 5.
				return i - key.length + 1;
			}
		}
		return -1;
	}

	// Builds the KMP failure table for the key
	private static int[] computePrefixFunction(byte[] key) {
		int m = key.length;

		int k, q;

		int[] pi = new int[m];

		k = 0;

		// pi[q] is the length of the longest proper prefix of key[0..q] that is also its suffix.
		// "abab" gives {0,0,1,2}.
		for (q = 1; q < m; q++) {

			while (k > 0 && key[k] != key[q]) {
				k = pi[k - 1];
			}

			if (key[k] == key[q]) {
				k++;

			}
			pi[q] = k;

		}

		return pi;

	}
	
	/**
	 * Find the index in  the message-content by easy algorithm.
	 * @param source in this range in the message-content is set as search range
	 * @param key pattern to search
	 * @return the index
	 */
	public static int indexOfBySimple(byte[] source, byte[] key, int from) {
		return indexOfBySimple(source, key, from, source.length);
	}

	/**
	 * Find the index in  the message-content by easy algorithm.
	 * @param source in this range in the message-content is set as search range
	 * @param key pattern to search
	 * @return the index
	 */
	public static int indexOfBySimple(byte[] source, byte[] key, int from, int to) {
		boolean match;
		int klen = key.length;
		// to is exclusive, and last is the final start where the key still fits. With to = 10 and
		// klen = 4, last is 6.
		int last = to - klen;
		for (int i = from; i <= last; i++) {
			if (source[i] == key[0]) {
				match = true;
				for (int j = 1; j < klen; j++) {
					if (source[i + j] != key[j]) {
						match = false;
					}
				}
				if (match) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int indexOfBySimpleIgnoreCase(byte[] source, byte[] key, int from) {
		return indexOfBySimpleIgnoreCase(source, key, from, source.length);
	}

	// Find the index of the key in b from start up to stop, ignoring ASCII letter case
	public static int indexOfBySimpleIgnoreCase(byte[] b, byte[] key, int start, int stop) {
		boolean isNext = true;
		int kl = key.length;
		int end = stop - kl;
		for (int i = start; i <= end; i++) {
			if (equalsChar(b[i], key[0])) {
				isNext = true;
				for (int j = 1; j < kl; j++) {
					if (!equalsChar(b[i + j], key[j])) {
						isNext = false;
					}
				}
				if (isNext) {
					return i;
				}
			}
		}
		return -1;
	}

	
	public static boolean equalsChar(byte c1, byte c2) {
		// c2 decides the case fold, and only ASCII letters fold ('a' - 'A' = 32). Any other byte
		// must match exactly.
		return (c1 == c2)
				|| //Lowercase → Uppercase
				((c2 >= 'a' && c2 <= 'z') && (c1 == c2 - 32))
				|| //Uppercase → lowercase letters
				((c2 >= 'A' && c2 <= 'Z') && (c1 == c2 + 32));
	}

	public static int lastIndexOfBySimple(byte[] source, byte[] key, int from) {
		boolean match;
		int klen = key.length;
		// The match must end before index from. With from = 10 and klen = 3 the scan starts at 7
		// and moves left.
		for (int i = from - klen; i >= 0; i--) {
			if (source[i] == key[0]) {
				match = true;
				for (int j = 1; j < klen; j++) {
					if (source[i + j] != key[j]) {
						match = false;
					}
				}
				if (match) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Read the file into a byte array
	 * @param fname file name
	 * @return file contents
	 * @throws Exception
	 */
	public static byte[] readFile(String fname) throws Exception {
		byte[] b = null;
		File file = new File(fname);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			DataInputStream ds = new DataInputStream(in);
			// readFully fills the whole array or throws EOFException.
			b = new byte[(int) file.length()];
			ds.readFully(b);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return b;
	}

	public static int indexOf(byte[] b, byte key, int start, int stop) {
		// stop is exclusive.
		for (int i = start; i < stop; i++) {
			if (b[i] == key) {
				return i;
			}
		}
		return -1;
	}

}
