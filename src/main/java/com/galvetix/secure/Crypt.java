package com.galvetix.secure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored passwords ("crypt.&lt;name&gt;.password" settings, the user
 * directory, the key ring). AES/CBC with a key shared by every part of the product, so that a
 * value written by the web admin reads back in the server. The result is one line of Base64:
 * a random 16-byte IV followed by the cipher text.
 */
public class Crypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LEN = 16;
	private static final String KEY_SEED = "com.galvetix.secure.Crypt";

	private static SecretKeySpec key = null;
	private static SecureRandom random = null;

	/** prepares the key; safe to call more than once */
	public static synchronized void init() {
		if (key != null) {
			return;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
			random = new SecureRandom();
		} catch (Exception e) {
			throw new IllegalStateException("Crypt.init failed: " + e.getMessage(), e);
		}
	}

	/**
	 * encrypt
	 * @param plain - plain text
	 * @return encrypted text (Base64, one line)
	 */
	public static String crypt(String plain) throws Exception {
		init();
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LEN + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * decrypt
	 * @param encrypted - text made by crypt
	 * @return plain text
	 * @throws Exception when the text was not made by crypt
	 */
	public static String decrypt(String encrypted) throws Exception {
		init();
		byte[] in = Base64.getDecoder().decode(encrypted.trim());
		if (in.length <= IV_LEN) {
			throw new IllegalArgumentException("not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LEN));
		byte[] dec = cipher.doFinal(in, IV_LEN, in.length - IV_LEN);
		return new String(dec, StandardCharsets.UTF_8);
	}
}
