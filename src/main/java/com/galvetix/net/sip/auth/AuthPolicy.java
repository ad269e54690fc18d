/*
 * Loads per-domain authentication settings from an Envrnmt at construction. They cover nonce and
 * opaque lengths, nonce lifetime, retry limit, request and policy bit masks, realm, algorithm, qop
 * and a user-name separator. Each setting is read under "net.auth.<domain>.<key>", falling back to
 * "net.auth.<key>" and then a built-in default; with no domain only the second key is tried.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.common.Envrnmt;

public class AuthPolicy {

	public static final int NONCE_LENGTH = 40;
	public int lenNonce = NONCE_LENGTH;

	public static final int NONCE_EXPIRES = 60;
	public int expiresNonce = NONCE_EXPIRES;

	public static final int OPAQUE_LENGTH = 40;
	public int lenOpaque = OPAQUE_LENGTH;

	public static final int CNONCE_LENGTH = 16;

	public static final int CHALLENGE_RETRY_MAX = 3;
	public int maxRetry = CHALLENGE_RETRY_MAX;

	/**
	 * Request kinds are distinct bits, so they can be OR-ed into the request mask; 255 sets the
	 * low eight bits.
	 */
	public static final int REQUEST_NONE = 0;
	public static final int REQUEST_REGISTER = 1;
	public static final int REQUEST_INVITE = 2;
	public static final int REQUEST_MESSAGE = 4;
	public static final int REQUEST_SUBSCRIBE = 8;
	public static final int REQUEST_MANAGEMENT = 16;
	public static final int REQUEST_ALL = 255;

	/**
	 * Policy flags are distinct bits as well; 0 sets none of the deny bits.
	 */
	public static final int POLICY_ONLY_USER_PASSWORD = 0;
	public static final int POLICY_DENY_NO_FQDN = 1;
	public static final int POLICY_DENY_DIFFER_USER_AS_TO = 2;
	public static final int POLICY_DENY_DIFFER_USER_AS_FROM = 4;

	public String domainname = null;

	public int request = REQUEST_NONE;
	public int policy = POLICY_ONLY_USER_PASSWORD;
	public String realm = null;
	public String algorithm = null;
	public boolean bEnableQop = false;
	public String qop = AuthCommon.QOP_AUTH;
	public char chUserNameSeparator = 0;

	protected static String realmDefault = null;

	public AuthPolicy(Envrnmt envrnmt, String domainname) {
		init(envrnmt, domainname);
	}

	public AuthPolicy(Envrnmt envrnmt) {
		init(envrnmt, null);
	}

	void init(Envrnmt envrnmt, String domainname) {
		this.domainname = domainname;
		// Lengths are clamped to 16..40, so a configured 64 becomes 40 and 8 becomes 16; nonce
		// lifetime and retry limit are taken as given.
		lenNonce = getInt(envrnmt, "nonce-length", domainname, NONCE_LENGTH);
		if (lenNonce > 40)
			lenNonce = 40;
		else if (lenNonce < 16)
			lenNonce = 16;

		expiresNonce = getInt(envrnmt, "nonce-expires", domainname, NONCE_EXPIRES);

		lenOpaque = getInt(envrnmt, "opaque-length", domainname, OPAQUE_LENGTH);
		if (lenOpaque > 40)
			lenOpaque = 40;
		else if (lenOpaque < 16)
			lenOpaque = 16;

		maxRetry = getInt(envrnmt, "retry-max", domainname, CHALLENGE_RETRY_MAX);

		request = getInt(envrnmt, "request", domainname, REQUEST_NONE);
		policy = getInt(envrnmt, "policy", domainname, POLICY_ONLY_USER_PASSWORD);

		realm = getStr(envrnmt, "realm", domainname, null);
		// A blank or missing realm falls back to the class-wide realmDefault, which
		// getDefaultRealm also returns.
		if (realm != null)
			realm = realm.trim();
		if (realm == null || realm.length() == 0)
			realm = realmDefault;

		algorithm = getStr(envrnmt, "algorithm", domainname, AuthCommon.ALG_MD5);
		if (algorithm != null)
			algorithm = algorithm.trim();

		bEnableQop = getFlag(envrnmt, "enable-qop", domainname, false);
		// The default here is the field's current value, "auth" from its initializer.
		qop = getStr(envrnmt, "qop", domainname, qop);
		if (qop != null)
			qop = qop.trim();

		String strCHSep = getStr(envrnmt, "ch-sep", domainname, null);
		// Only a value of exactly one character is used; anything else leaves the separator at 0.
		if (strCHSep != null && strCHSep.length() == 1)
			chUserNameSeparator = strCHSep.charAt(0);
	}

	int getInt(Envrnmt envrnmt, String key, String domainname, int defaultVal) {
		int val;
		if (domainname != null) {
			StringBuilder sb = new StringBuilder(domainname.length() + key.length() + 10);
			sb.append("net.auth.");
			sb.append(domainname);
			sb.append('.');
			sb.append(key);
			// The domain-less lookup is evaluated first and serves as the fallback. For domain D
			// and key "retry-max", "net.auth.D.retry-max" wins, else "net.auth.retry-max", else 3.
			// getStr and getFlag resolve the same way.
			val = envrnmt.getInt(sb.toString(), envrnmt.getInt("net.auth." + key, defaultVal));
		} else {
			val = envrnmt.getInt("net.auth." + key, defaultVal);
		}
		return val;
	}

	String getStr(Envrnmt envrnmt, String key, String domainname, String defaultVal) {
		String val;
		if (domainname != null) {
			StringBuilder sb = new StringBuilder(domainname.length() + key.length() + 10);
			sb.append("net.auth.");
			sb.append(domainname);
			sb.append('.');
			sb.append(key);
			val = envrnmt.getStr(sb.toString(), envrnmt.getStr("net.auth." + key, defaultVal));
		} else {
			val = envrnmt.getStr("net.auth." + key, defaultVal);
		}
		return val;
	}

	boolean getFlag(Envrnmt envrnmt, String key, String domainname, boolean defaultVal) {
		boolean val;
		if (domainname != null) {
			StringBuilder sb = new StringBuilder(domainname.length() + key.length() + 10);
			sb.append("net.auth.");
			sb.append(domainname);
			sb.append('.');
			sb.append(key);
			val = envrnmt.getFlag(sb.toString(), envrnmt.getFlag("net.auth." + key, defaultVal));
		} else {
			val = envrnmt.getFlag("net.auth." + key, defaultVal);
		}
		return val;
	}

	public static String getDefaultRealm() {
		return realmDefault;
	}
}
