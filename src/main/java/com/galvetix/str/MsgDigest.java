package com.galvetix.str;

import java.security.MessageDigest;

// -- class MsgDigest --

/**
 *      Digest Message Class
 *
 */ 
public class MsgDigest {
	public final static String ALG_MD5 = "MD5";
	public final static String ALG_SHA = "SHA";

	/**
	 * getMD5
	 * @return MD5 message digest object
	 */
	private static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance(ALG_MD5);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * getSHA
	 * @return SHA message digest object
	 */
	private static MessageDigest getSHA() {
		try {
			return MessageDigest.getInstance(ALG_SHA);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * getMessageDigest
	 * @param algorithm - algorithm
	 * @return digest message object
	 * @throws Exception
	 */
	private static MessageDigest getMessageDigest(String algorithm) throws Exception {
		// Names are compared case-insensitively. Each call creates a new instance; any other
		// name throws if it is unknown.
		if (algorithm.equalsIgnoreCase(ALG_MD5)) {
			return getMD5();
		} else if (algorithm.equalsIgnoreCase(ALG_SHA)) {
			return getSHA();
		} else {
			return MessageDigest.getInstance(algorithm);
		}
	}
	
	/**
	 * calcDigest
	 * @param algorithm - algorithm
	 * @param str - target string
	 * @return digest value
	 * @throws Exception
	 */
	public static String calcDigest(String algorithm, String str) throws Exception {
		// getBytes uses the platform default charset, so digests of non-ASCII text can differ
		// between platforms.
		return StrUtil.bytes2String(getMessageDigest(algorithm).digest(str.getBytes()));
	}
	
	/**
	 * Hashes the bytes as given, with no charset conversion.
	 */
	public static String calcDigest(String algorithm, byte[] buf) throws Exception {
		return StrUtil.bytes2String(getMessageDigest(algorithm).digest(buf));
	}
	
	/**
	 * calcDigestByte
	 * @param algorithm - algorithm
	 * @param str - target string
	 * @return digest value (byte[])
	 * @throws Exception
	 */
	public static byte[] calcDigestByte(String algorithm, String str) throws Exception {
		return getMessageDigest(algorithm).digest(str.getBytes());
	}

	/**
	 * calcDigestSHA
	 * @param msg - target message
	 * @return digest value (SHA value)
	 */
	public static String calcDigestSHA(String msg) {
		// Uses a new instance, not getMessageDigest.
		return StrUtil.bytes2String(getSHA().digest(msg.getBytes()));
	}

	/**
	 * calcDigestSHAByte
	 * @param msg - target message
	 * @return digest value (SHA value) byte array
	 */
	public static byte[] calcDigestSHAByte(String msg) {
		return getSHA().digest(msg.getBytes());
	}

	/**
	 * calcDigestMD5
	 * @param msg - target message
	 * @return digest value (MD5 string)
	 */
	public static String calcDigestMD5(String msg) {
		return StrUtil.bytes2String(getMD5().digest(msg.getBytes()));
	}
	
	/**
	 * calcDigestMD5
	 * @param buf - byte data
	 * @return digest value (MD5 string)
	 */
	public static String calcDigestMD5(byte[] buf) {
		return StrUtil.bytes2String(getMD5().digest(buf));
	}

	/**
	 * calcDigestMD5Byte
	 * @param msg - target message
	 * @return digest value (MD5 byte array)
	 */
	public static byte[] calcDigestMD5Byte(String msg) {
		return getMD5().digest(msg.getBytes());
	}
	
	/**
	 * calcDigestMD5Byte
	 * @param buf - byte data
	 * @return digest value (MD5 byte array)
	 */
	public static byte[] calcDigestMD5Byte(byte[] buf) {
		return getMD5().digest(buf);
	}

}
