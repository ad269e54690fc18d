package com.galvetix.sound.dtmf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvetix.sound.UlawUtil;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import org.junit.jupiter.api.Test;

public class DtmfManagerTest {

	static final String KEYS = "123A456B789C*0#D";
	static final int[] LOW = {697, 770, 852, 941};
	static final int[] HIGH = {1209, 1336, 1477, 1633};

	/** µ-law file of 100 ms tones, each after 100 ms of silence */
	public static byte[] tones(String digits) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (char ch : (digits + " ").toCharArray()) {
			for (int i = 0; i < 800; i++) bo.write(UlawUtil.pcm16ToUlaw(0));
			int k = KEYS.indexOf(ch);
			for (int i = 0; k >= 0 && i < 800; i++) {
				double t = i / 8000.0;
				bo.write(UlawUtil.pcm16ToUlaw((int) (4000 * (Math.sin(2 * Math.PI * LOW[k / 4] * t)
						+ Math.sin(2 * Math.PI * HIGH[k % 4] * t)))));
			}
		}
		return bo.toByteArray();
	}

	@Test
	void decodesDigitsOfUlawTones() throws Exception {
		StringBuilder got = new StringBuilder();
		OutputStream dec = DtmfManager.getDecoder(got::append, new Properties());
		byte[] b = tones("1590*#AD");
		for (int i = 0; i < b.length; i += 160) dec.write(b, i, Math.min(160, b.length - i));
		assertEquals("1590*#AD", got.toString());
	}
}
