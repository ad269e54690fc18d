/*
 * Computes SIP digest authentication responses from an AuthParam, a password and the request
 * method, in the MD5 and MD5-sess styles. The seven-argument calcResponse first fills in username,
 * uri, a random cnonce and a padded nonce count when qop is present, then hands off to the
 * four-argument form. The four-argument form narrows a comma-separated qop list, builds A1, A2 and
 * the final digest, and writes the chosen qop back into the AuthParam. The six-argument form draws
 * nonce counts from one static counter shared by every caller.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.str.MsgDigest;

//
// calculating for MD5 digest
//
public class AuthCommon {
	/**
	 * Algorithm names compared case-insensitively against the algorithm argument or the header's
	 * algorithm value.
	 */
	public static final String ALG_MD5 = "MD5";
	public static final String ALG_MD5_SESS = "MD5-sess";
	/**
	 * qop values; only QOP_AUTH_INT changes how A2 is built, and either value turns on the longer
	 * final digest.
	 */
	public static final String QOP_AUTH = "auth";
	public static final String QOP_AUTH_INT = "auth-int";
	//
	static public int noncecount=0;

	public AuthCommon() {
	}

	static public String calcResponse(AuthParam param, String palgorithm, String method, String username, String password, String uri) throws Exception {
		// Each call advances the shared static counter, so the first call sends nc 1, the next 2,
		// and so on across all callers.
		noncecount ++;
		return calcResponse(param, palgorithm, method, username, password, uri, noncecount);
	}

	//
	// calculate to response by Digest algorithm
	//	param --> AuthParam instance
	//	palgorithm --> "MD5", "MD5-sess"
	//	method --> SIP request method name
	//	username --> authorized user name
	//	password --> authorize user password
	//	uri --> request URI
	//	mcnt --> nonce count
	//
	static public String calcResponse(AuthParam param, String palgorithm, String method, String username, String password, String uri, int mcnt) throws Exception {
		// A non-empty algorithm from the challenge overrides the caller's choice; a null or empty
		// one keeps palgorithm.
		if (param.algorithm != null && param.algorithm.length()>0) palgorithm = param.algorithm;
		param.username = username;
		param.uri = uri;
		if (param.qop != null) {
			//
			// set cnonce
			//---------
			byte[] mbuf = new byte[16];
			// The cnonce is 16 fresh random bytes hashed with the chosen algorithm, so it changes
			// on every call.
			new java.security.SecureRandom().nextBytes(mbuf);
			param.cnonce = MsgDigest.calcDigest(palgorithm, mbuf);
			//---------
			//
			// set nc
			//---------
			param.noncecount = "0000000" + Integer.toHexString(mcnt);
			// Keeps the last 8 characters of the zero-padded hex count, e.g. mcnt 26 gives
			// "00000001a" and then "0000001a".
			param.noncecount = param.noncecount.substring(param.noncecount.length()-8);
			//---------
		}
		else {
			// Without qop both fields are cleared so stage 3 falls back to the short nonce:A2
			// form.
			param.cnonce = null;
			param.noncecount = null;
		}
		return calcResponse(param, palgorithm, method, password);
	}

	static public String calcResponse(AuthParam param, String palgorithm, String method, String password) throws Exception {
		// Only lists with a comma after the first character are narrowed; a single value is left
		// as given.
		if (param.qop != null && param.qop.indexOf(',')>0) {
			//
			// 複数の方式の場合は auth方式を優先的に選択する
			String mqop = null;
			String[] aqop = param.qop.split(",");
			// Scans from the end and stops at "auth", e.g. "auth-int,auth" yields "auth"; with no
			// "auth", the loop ends on the first entry, e.g. "auth-int,x" yields "auth-int".
			for (int i=aqop.length-1; i>=0; i--) {
				mqop = aqop[i].trim();
				if (mqop.equalsIgnoreCase(AuthCommon.QOP_AUTH)) break;
			}
			param.qop = mqop;
		}
		// Repeated here because callers can enter this overload directly with a parsed header,
		// skipping the override above.
		if (param.algorithm != null && param.algorithm.length()>0) palgorithm = param.algorithm;
		StringBuffer buf = new StringBuffer();
		//
		// Stage 1
		//----------
		buf.append(param.username);
		buf.append(':');
		buf.append(param.realm);
		buf.append(':');
		buf.append(password);
		// A1 is the digest of username:realm:password.
		String a1 = MsgDigest.calcDigest(palgorithm, buf.toString());
		// For MD5-sess, A1 is hashed again together with nonce and cnonce; a null cnonce leaves an
		// empty field after the colon.
		if (palgorithm.equalsIgnoreCase(AuthCommon.ALG_MD5_SESS)) {
			//
			// in case "MD5-sess"
			//----------
			buf = new StringBuffer();
			buf.append(a1);
			buf.append(':');
			buf.append(param.nonce);
			buf.append(':');
			if (param.cnonce != null) buf.append(param.cnonce);
			a1 = MsgDigest.calcDigest(palgorithm, buf.toString());
		}
		//
		// Stage 2
		//----------
		buf = new StringBuffer();
		buf.append(method);
		buf.append(':');
		buf.append(param.uri);
		// For auth-int, the digest of an empty entity body is appended to method:uri before
		// hashing.
		if (param.qop != null && param.qop.equalsIgnoreCase(AuthCommon.QOP_AUTH_INT)) {
			String entityBody = "";
			buf.append(':');
			buf.append(MsgDigest.calcDigest(palgorithm, entityBody));
		}
		String a2 = MsgDigest.calcDigest(palgorithm, buf.toString());
		//
		// Stage 3
		//----------
		buf = new StringBuffer();
		buf.append(a1);
		buf.append(':');
		buf.append(param.nonce);
		buf.append(':');
		// With qop the final input is A1:nonce:nc:cnonce:qop:A2; null nc or cnonce still leave
		// their colons in place.
		if (param.qop != null) {
			if (param.noncecount != null) buf.append(param.noncecount);
			buf.append(':');
			if (param.cnonce != null) buf.append(param.cnonce);
			buf.append(':');
			buf.append(param.qop);
			buf.append(':');
		}
		buf.append(a2);
		// The returned digest is what the client sends as response and what Authorization compares
		// against the received response.
		return MsgDigest.calcDigest(palgorithm, buf.toString());
	}

}
