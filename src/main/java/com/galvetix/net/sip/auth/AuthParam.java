/*
 * Holds the fields of a Digest Authorization or Proxy-Authorization header, parsing them from a
 * header string and writing them back with composeCredential. getAuthInfo picks, from a SIP
 * packet, the header whose realm equals the wanted one, trying Proxy-Authorization before
 * Authorization. getInstance wraps parsing and returns null on any failure.
 * AuthCommon.calcResponse reads and fills these public fields directly.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.str.StrUtil;

public class AuthParam {

	public static final String CRE_DIGEST = "Digest";

	public String credentials = null; // Digest
	public String username = null;
	public String realm = null;
	public String nonce = null;
	public String uri = null;
	public String response = null;
	public String algorithm = null; // MD5, MD5-sess etc.
	public String cnonce = null;
	public String opaque = null;
	public String qop = null; // auth, auth-int
	public String noncecount = null;
	public String stale = null;

	public boolean bProxyAuth = true;

	public AuthParam() {
	}

	/**
	 * Copy constructor.
	 * 
	 * @param org source
	 */
	public AuthParam(AuthParam org) {
		this.credentials = org.credentials;
		this.username = org.username;
		this.realm = org.realm;
		this.nonce = org.nonce;
		this.uri = org.uri;
		this.response = org.response;
		this.algorithm = org.algorithm;
		this.cnonce = org.cnonce;
		this.opaque = org.opaque;
		this.qop = org.qop;
		this.noncecount = org.noncecount;
		this.stale = org.stale;
		this.bProxyAuth = org.bProxyAuth;
	}

	public AuthParam(String strAuth) throws Exception {
		parseParams(strAuth);
	}

	public static AuthParam getInstance(String strAuth) {
		try {
			return new AuthParam(strAuth);
		} catch (Exception e) {
			return null;
		}
	}

	public static AuthParam getInstance(SIPpacket pkt, AuthPolicy policy) {
		String strAuth = getAuthInfo(pkt, policy.realm);
		if (strAuth != null) {
			try {
				return new AuthParam(strAuth);
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}

	public static String getAuthInfo(SIPpacket pkt, String realm) {
		String authorization[] = pkt.header.getArray("Proxy-Authorization", "proxy-authorization");
		String strAuth = getAuthInfo(authorization, realm);
		if (strAuth == null) {
			authorization = pkt.header.getArray("Authorization", "authorization");
			strAuth = getAuthInfo(authorization, realm);
		}

		return strAuth;
	}

	public static String getAuthInfo(String strAuthorization[], String realm) {
		if (strAuthorization == null)
			return null;
		for (int i = 0; i < strAuthorization.length; i++) {
			// Each entry needs a scheme followed by a space; its realm is compared
			// case-sensitively and the first matching entry is returned whole.
			int idx = strAuthorization[i].indexOf(' ');
			if (idx > 0) {
				String strRealm = getParam(strAuthorization[i].substring(idx + 1), "realm");
				if (strRealm != null && strRealm.equals(realm))
					return strAuthorization[i];
			}
		}
		return null;
	}

	public void parseParams(String hdrAuthorizaton) throws Exception {

		if (hdrAuthorizaton == null)
			throw new AuthorizationException("Invalid authorization string");

		// The scheme must be followed by a space that is not at index 0. Realm is required, and
		// every other parameter is left null when absent.
		int idxCut = hdrAuthorizaton.indexOf(' ');
		if (idxCut > 0) {
			this.credentials = hdrAuthorizaton.substring(0, idxCut);
			String str = hdrAuthorizaton.substring(idxCut + 1);

			realm = getParam(str, "realm");
			if (realm == null)
				throw new AuthorizationException("Invalid 'realm'");

			nonce = getParam(str, "nonce");
			username = getParam(str, "username");
			uri = getParam(str, "uri");
			response = getParam(str, "response");
			algorithm = getParam(str, "algorithm");
			cnonce = getParam(str, "cnonce");
			opaque = getParam(str, "opaque");
			qop = getParam(str, "qop");
			noncecount = getParam(str, "nc");
			stale = getParam(str, "stale");

		} else
			throw new AuthorizationException("Invalid credentials");
	}

	public static String getParam(String strAuth, String strParam) {
		int idx = StrUtil.indexOfIgnoreCase(strAuth, strParam + '=');
		// Name matching ignores case, and a hit counts only at index 0 or after a comma or
		// whitespace. So searching "nonce" in cnonce="x", nonce="y" skips the hit inside cnonce,
		// resumes one character later and lands on the second.
		while (idx > 0 && strAuth.charAt(idx - 1) != ',' && !Character.isWhitespace(strAuth.charAt(idx - 1))) {
			int idxNext = StrUtil.indexOfIgnoreCase(strAuth.substring(idx + 1), strParam + '=');
			idx = (idxNext >= 0) ? idx + 1 + idxNext : -1;
		}
		if (idx >= 0) {
			int idxBegin = idx + strParam.length() + 1;
			// A name followed by "=" at the very end of the string yields null rather than an
			// empty value.
			if (idxBegin >= strAuth.length())
				return null;
			// A quoted value ends at its closing quote, so commas inside it are kept; an unquoted
			// one ends at the next comma. If no terminator is found, idxEnd is 0 or -1 and the
			// rest of the string is taken.
			int idxEnd;
			if (strAuth.charAt(idxBegin) == '"')
				idxEnd = strAuth.indexOf('"', idxBegin + 1) + 1;
			else
				idxEnd = strAuth.indexOf(',', idxBegin);
			String strRet = (idxEnd > 0) ? strAuth.substring(idxBegin, idxEnd) : strAuth.substring(idxBegin);
			return StrUtil.leaveOut('"', strRet.trim());
		} else
			return null;
	}

	public String composeCredential() {

		StringBuilder sb = new StringBuilder(120);

		// Scheme defaults to Digest. Algorithm, nc and a single qop are written unquoted and the
		// rest quoted; stale and bProxyAuth are never written.
		sb.append((credentials != null) ? credentials : CRE_DIGEST);
		sb.append(' ');

		if (username != null) {
			sb.append("username=\"");
			sb.append(username);
			sb.append("\",");
		}
		if (realm != null) {
			sb.append("realm=\"");
			sb.append(realm);
			sb.append("\",");
		}
		if (nonce != null) {
			sb.append("nonce=\"");
			sb.append(nonce);
			sb.append("\",");
		}
		if (uri != null) {
			sb.append("uri=\"");
			sb.append(uri);
			sb.append("\",");
		}
		if (response != null) {
			sb.append("response=\"");
			sb.append(response);
			sb.append("\",");
		}

		if (algorithm != null) {
			sb.append("algorithm=");
			sb.append(algorithm);
			sb.append(',');
		}

		if (cnonce != null) {
			sb.append("cnonce=\"");
			sb.append(cnonce);
			sb.append("\",");
		}
		if (opaque != null) {
			sb.append("opaque=\"");
			sb.append(opaque);
			sb.append("\",");
		}

		if (qop != null) {
			// A qop list such as "auth,auth-int" is quoted; a single token is not.
			if (qop.indexOf(',') > 0) {
				sb.append("qop=\"");
				sb.append(qop);
				sb.append("\",");
			} else {
				sb.append("qop=");
				sb.append(qop);
				sb.append(',');
			}
		}

		if (noncecount != null) {
			sb.append("nc=");
			sb.append(noncecount);
			sb.append(',');
		}

		// Drops the trailing comma; with every field null the output is the scheme plus a space.
		if (sb.charAt(sb.length() - 1) == ',')
			sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * The copy shares the same immutable String objects, so later assignments to the copy's fields
	 * don't reach the original.
	 */
	public Object clone() {
		return new AuthParam(this);
	}
}
