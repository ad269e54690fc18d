package com.galvetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;

/**
 * Encodes text as URL form parameters and checks URL syntax.
 */
public class NetUtil {

	static BitSet dontNeedEncoding;
    static final int caseDiff = ('a' - 'A');

    static {
		// Characters in this set are copied through unchanged, except that a space becomes '+'.
		// Every other char becomes %XX for each of its bytes in the chosen encoding.
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /* encoding a space to a + is done
									 * in the encodeURLParam() method */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}	
	
	/**
	 *   encode string to URL parameter for any encoding.
	 *
	 * @param  s  string for encoding
	 * @param  enc encoding type such as EUC,SJIS,ISO,UTF8...
	 * @return  URL escaped string.
	 */
	public static String encodeURLParam(String s, String enc) 
	{
		StringBuffer out     = new StringBuffer(s.length());
		ByteArrayOutputStream buf =
			new ByteArrayOutputStream(10);
		OutputStreamWriter writer;
		try {
			writer =
				(enc == null || enc.length() == 0)
				? new OutputStreamWriter(buf)
				: new OutputStreamWriter(buf, enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name falls back to the platform default charset instead of
			// failing.
			writer = new OutputStreamWriter(buf);
		}

		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			if (dontNeedEncoding.get(c)) {
				if (c == ' ') {
					c = '+';
				}
				out.append((char) c);
			} else {
				// convert to external encoding before hex conversion
				try {
					writer.write(c);
					writer.flush();
				} catch (IOException e) {
					// The char is dropped. The buffer is cleared so its partial bytes don't end up
					// in front of the next char's bytes.
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// Masking with 0xF undoes sign extension for negative bytes. For example, byte
					// -29 (0xE3) >> 4 gives -2, and & 0xF gives 14. That yields 'e', and
					// subtracting caseDiff (32) gives 'E', so the output is "%E3".
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				// The buffer must hold only the current char's bytes.
				buf.reset();
			}
		}

		return out.toString();	
	}

	/**
     *  Checks the URL syntax.
     *  If the URL is well-formed, the return value is true,
     *  If the URL is malformed, the return value is false.
     * @param url  URL including protocol
	 * @return		true if well-formed, false others
     */
	public static boolean isCorrectURL(String url)
	{
		try{
			 new URL(url);
		}catch(MalformedURLException e){
			return(false);
		}
		return(true);
	}	
}
