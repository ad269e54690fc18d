/*
 * Computes SIP digest authentication values. calcResponse builds a client response hash from a
 * challenge held in an AuthParam. generateNonce packs a timestamp and a retry count into a server
 * nonce, and getNonceTime and getRetryCounts read them back. The response overloads chain
 * downward: the shortest bumps a shared static counter, the next fills username, uri, cnonce and
 * nonce count into the AuthParam, and the last hashes what the AuthParam then holds.
 */
package com.galvetix.net.sip.auth;

import java.security.SecureRandom;

import com.galvetix.str.MsgDigest;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

public class AuthCommon {

	public static final String ALG_MD5 = "MD5";
	public static final String ALG_MD5_SESS = "MD5-sess";
	public static final String QOP_AUTH = "auth";
	public static final String QOP_AUTH_INT = "auth-int";

	/**
	 * Shared by all callers of the shortest calcResponse, which increments it before each use, so
	 * successive responses carry counts 1, 2, 3.
	 */
	public static int noncecount = 0;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String calcResponse(AuthParam param, String algorithm, String method, String username, String password, String uri)
			throws Exception {

		noncecount++;
		return calcResponse(param, algorithm, method, username, password, uri, noncecount);
	}

	public static String calcResponse(AuthParam param, String algorithm, String method, String username, String password, String uri,
			int noncecount) throws Exception {

		if (param.algorithm != null && param.algorithm.length() > 0)
			algorithm = param.algorithm;

		param.username = username;
		param.uri = uri;
		if (param.qop != null) {
			byte b[] = new byte[16];
			RANDOM.nextBytes(b);
			// The client nonce is a digest of 16 random bytes, cut to at most 16 characters.
			param.cnonce = MsgDigest.calcDigest(algorithm, b);
			if (param.cnonce.length() > 16)
				param.cnonce = param.cnonce.substring(0, 16);

			// Pads to eight hex digits: 26 gives "1a", then "00000001a", whose last eight
			// characters are "0000001a".
			param.noncecount = "0000000" + Integer.toHexString(noncecount);
			param.noncecount = param.noncecount.substring(param.noncecount.length() - 8);
		} else {
			// Without qop the formula has no nc or cnonce, so values left from an earlier exchange
			// are cleared.
			param.cnonce = null;
			param.noncecount = null;
		}

		return calcResponse(param, algorithm, method, password);
	}

	/**
	 * Needs username, realm, nonce, uri and password to be non-null; qop, noncecount and cnonce
	 * are used as already stored in param.
	 */
	public static String calcResponse(AuthParam param, String algorithm, String method, String password) throws Exception {

		// consider that qop = "auth, auth-int";
		if (param.qop != null && param.qop.indexOf(',') > 0) {
			// A qop list is reduced in place to one value by scanning back from the last entry and
			// stopping at "auth". So "auth-int,auth" gives "auth", while "auth-int, foo" ends on
			// its first entry, "auth-int".
			String qop = null;
			String qops[] = StrUtil.split(param.qop, ',');
			for (int i = qops.length - 1; i >= 0; i--) {
				qop = qops[i].trim();
				if (qop.equalsIgnoreCase(AuthCommon.QOP_AUTH))
					break;
			}
			param.qop = qop;
		}

		if (param.algorithm != null && param.algorithm.length() > 0)
			algorithm = param.algorithm;

		StringBuilder sb = new StringBuilder(param.username.length() + param.realm.length() + password.length() + 2);
		sb.append(param.username);
		sb.append(':');
		sb.append(param.realm);
		sb.append(':');
		sb.append(password);

		String A1 = MsgDigest.calcDigest(algorithm, sb.toString());

		// For MD5-sess, A1 becomes H(H(username:realm:password):nonce:cnonce), with an empty
		// cnonce field if none is set.
		if (algorithm.equalsIgnoreCase(ALG_MD5_SESS)) {
			int len = A1.length() + param.nonce.length() + 2;
			len += (param.cnonce != null) ? param.cnonce.length() : 0;
			sb = new StringBuilder(len);
			sb.append(A1);
			sb.append(':');
			sb.append(param.nonce);
			sb.append(':');
			if (param.cnonce != null)
				sb.append(param.cnonce);
			A1 = MsgDigest.calcDigest(algorithm, sb.toString());
		}

		sb = new StringBuilder(method.length() + param.uri.length() + 1);
		sb.append(method);
		sb.append(':');
		sb.append(param.uri);
		// For auth-int, A2 is H(method:uri:H(body)), and the body hashed is always empty.
		if (param.qop != null && param.qop.equalsIgnoreCase(QOP_AUTH_INT)) {
			String body = "";// the body is digested as empty
			sb.append(':');
			sb.append(MsgDigest.calcDigest(algorithm, body));
		}
		String A2 = MsgDigest.calcDigest(algorithm, sb.toString());

		// With qop the hashed string is A1:nonce:nc:cnonce:qop:A2, keeping empty fields if nc or
		// cnonce is null; without qop it is A1:nonce:A2.
		int len = A1.length() + param.nonce.length() + A2.length() + 2;
		if (param.qop != null) {
			len += param.qop.length() + 3;
			len += (param.noncecount != null) ? param.noncecount.length() : 0;
			len += (param.cnonce != null) ? param.cnonce.length() : 0;
		}
		sb = new StringBuilder(len);
		sb.append(A1);
		sb.append(':');
		sb.append(param.nonce);
		sb.append(':');
		if (param.qop != null) {
			if (param.noncecount != null)
				sb.append(param.noncecount);
			sb.append(':');
			if (param.cnonce != null)
				sb.append(param.cnonce);
			sb.append(':');
			sb.append(param.qop);
			sb.append(':');
		}
		sb.append(A2);

		String response = MsgDigest.calcDigest(algorithm, sb.toString());

		return response;
	}

	/**
	 * @param algorithm digest algorithm (MD5, MD5-sess)
	 * @param lenNonce length of the nonce
	 * @param domain authentication domain
	 * @param retryCount number of failed attempts
	 * @return nonce string
	 */
	public static String generateNonce(String algorithm, int lenNonce, String domain, int retryCount) throws Exception {

		long l = System.currentTimeMillis();
		long secs = l / 1000;

		// With lenNonce 40 the seed is 20 bytes. The first ten interleave digest bytes 0 to 4 with
		// the low four bytes of the time in seconds and the retry count, each masked with key. The
		// last ten are copied from digest byte 5 on.
		int lenDigest = lenNonce / 2;

		StringBuilder sb = new StringBuilder(15 + domain.length() + StrID.tagUniq.length());
		sb.append(l);
		sb.append(':');
		sb.append(domain);
		sb.append(':');
		sb.append(StrID.tagUniq);

		byte[] digest = MsgDigest.calcDigestByte(algorithm, sb.toString());

		byte[] seed = new byte[lenDigest];

		// The mask is the low four bits of digest byte 0, which is also seed byte 0, so the nonce
		// readers recover it from character 1.
		byte key = (byte) (digest[0] & 0x0000000F);
		for (int i = 0; i < 4; i++) {
			seed[i * 2] = digest[i];
			seed[i * 2 + 1] = (byte) ((secs & 0x000000FF) ^ key);
			secs = secs >> 8;
		}

		seed[8] = digest[4];
		seed[9] = (byte) (retryCount ^ key);

		System.arraycopy(digest, 5, seed, 10, lenDigest - 10);

		return StrUtil.bytes2String(seed);
	}

	/**
	 * @param nonce nonce string
	 * @return time (UnixTime) embedded in the nonce
	 */
	public static long getNonceTime(String nonce) {
		// Character 1 gives the mask. The pairs at characters 2-3, 6-7, 10-11 and 14-15 are seed
		// bytes 1, 3, 5 and 7, which hold the time from its lowest byte up, so the loop starts at
		// the highest. For hex digits, 'a' minus 87 gives 10 and '0' minus 48 gives 0.
		if (nonce.length() >= 16) {
			byte key = (byte) nonce.charAt(1);
			key = (byte) ((key >= 'a') ? key - 87 : key - 48);
			long l = 0;
			for (int i = 3; i >= 0; i--) {
				char ch1 = nonce.charAt(i * 4 + 2);
				char ch2 = nonce.charAt(i * 4 + 2 + 1);
				byte b = (byte) ((ch1 >= 'a') ? ch1 - 87 : ch1 - 48);
				b = (byte) (b << 4);
				b += (ch2 >= 'a') ? ch2 - 87 : ch2 - 48;
				b = (byte) (b ^ key);
				l = (l << 8) + (b & 0xFF);
			}
			return l;
		} else
			return -1L;
	}

	/**
	 * @param nonce nonce string
	 * @return number of failed attempts embedded in the nonce
	 */
	public static int getRetryCounts(String nonce) {
		// Characters 18-19 are seed byte 9, the masked retry count; the result is 0 to 255, or -1
		// for nonces under 20 characters.
		if (nonce.length() >= 20) {
			byte key = (byte) nonce.charAt(1);
			key = (byte) ((key >= 'a') ? key - 87 : key - 48);
			char ch1 = nonce.charAt(18);
			char ch2 = nonce.charAt(19);
			byte b = (byte) ((ch1 >= 'a') ? ch1 - 87 : ch1 - 48);
			b = (byte) (b << 4);
			b += (ch2 >= 'a') ? ch2 - 87 : ch2 - 48;
			b = (byte) (b ^ key);
			int i = b & 0xFF;

			return i;
		} else
			return -1;
	}
}
