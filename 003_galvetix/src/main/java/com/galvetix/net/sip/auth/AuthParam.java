package com.galvetix.net.sip.auth;

import com.galvetix.str.StrUtil;

//
// authorizationパラム解析
//
// Authorizationパケットの解析およびAuthenticate用パラムの生成
// 
// 引用：rfc2617 digest authentication
//
// WWW-Authenticate: 
//	challenge = "Digest" digest-challenge
//	digest-challenge = 1# ( realm | [ domain ] | nonce | [ opaque ] |[ stale ] | [ algorithm ] | [ qop-options ] | [auth-param] )
//	
//	domain|max-uses|nextnonce|auth-param は現在は未対応
//
// Authorization: 
//	credentials = "Digest" digest-response
//	digest-response = 1#( username | realm | nonce | uri | response | [ algorithm ] | [cnonce] | [opaque] | [message-qop]|[nonce-count] | [auth-param] )
//
//	qop-options = "qop" "=" <"> 1#qop-value <">
//	qop-value = "auth" | "auth-int" | token
//	
//	realm = "realm" "=" realm-value
//	realm-value = quoted-string
//	nonce = "nonce" "=" nonce-value
//	nonce-value = quoted-string
//	opaque = "opaque" "=" quoted-string
//	stale = "stale" "=" ( "true" | "false" )
//	algorithm = "algorithm" "=" ( "MD5" | "MD5-sess" | token )
//	auth-param = token "=" ( token | quoted-string )
//	
//	username = "username" "=" username-value
//	username-value = quoted-string
//	digest-uri = "uri" "=" digest-uri-value
//	digest-uri-value = request-uri     
//	message-qop = "qop" "=" qop-value
//	cnonce = "cnonce" "=" cnonce-value
//	cnonce-value = nonce-value
//	nonce-count = "nc" "=" nc-value
//	nc-value = 8LHEX
//	response = "response" "=" request-digest
//	request-digest = <"> 32LHEX <">
//	LHEX = "0" | "1" | "2" | "3" | "4" | "5" | "6" | "7" | "8" | "9" | "a" | "b" | "c" | "d" | "e" | "f"
//

public class AuthParam {
	public static final String CRE_DIGEST = "Digest"; // 認証方式
	//
	public String credentials = null; // = 認証方式 ("Digest")
	// Authorization用
	public String username = null; // 認証ユーザ=From user
	public String realm = null; // = realm value
	public String nonce = null; // = nonce value
	public String uri = null; // = SIP request URI
	public String response = null; // = response buffer string
	public String algorithm = null; // = "MD5" or "MD5-sess"
	// 省略可能
	public String cnonce = null; // = option cnonce value
	public String opaque = null; // = option opaque value
	public String qop = null; // = "auth" or "auth-int"
	public String noncecount = null; // = option nc value
	public String stale = null; // = option stale value
	//
	public boolean bProxyAuth = true; // Proxy level

	/**
	 * コンストラクタ
	 */
	public AuthParam() {
	}

	/**
	 * コンストラクタ
	 * @param _buf WWW-Authenticate / Authrorization ヘッダ
	 * @throws Exception
	 */
	public AuthParam(String _buf) throws Exception {
		parseParams(_buf);
	}


	public static AuthParam getInstance(String _buf) {
		AuthParam qc = null;
		try {
			qc = new AuthParam(_buf);
		} catch (Exception e) {}
		return qc;
	}

	/**
	 * パラメータを解析する
	 * @param _buf WWW-Authenticate / Authrorization ヘッダ
	 * @throws Exception
	 */
	public void parseParams(String _buf) throws Exception {
		if (_buf == null) throw new AuthorizationException("Invalid authorization string");
		int credLen = _buf.indexOf(' ');
		if (credLen <= 0) throw new AuthorizationException("Invalid credentials");
		//
		credentials = _buf.substring(0, credLen);
		_buf = _buf.substring(credLen+1);
		//
		realm = getParam(_buf, "realm");
		if (realm == null) throw new AuthorizationException("Invalid 'realm'");
		//
		nonce = getParam(_buf, "nonce");
		if (nonce == null) throw new AuthorizationException("Invalid 'nonce'");
		//
		username = getParam(_buf, "username");
		uri = getParam(_buf, "uri");
		response = getParam(_buf, "response");
		//
		algorithm = getParam(_buf, "algorithm"); // option
		cnonce = getParam(_buf, "cnonce"); // option
		opaque = getParam(_buf, "opaque"); // option
		qop = getParam(_buf, "qop"); // option
		noncecount = getParam(_buf, "nc"); // option
		stale = getParam(_buf, "stale"); // option
	}

	/**
	 * 指定パラムを取得する
	 * @param _buf Authorizationのフルヘッダ値 
	 * @param _name パラム名
	 * @return パラム値文字列
	 */
	public static String getParam(String _buf, String _name) {
		String pname = _name + '=';
		int i = _buf.indexOf(pname);
		// skip hits that are only the tail of a longer name (e.g. "nonce=" in "cnonce=")
		while (i > 0 && _buf.charAt(i-1) != ' ' && _buf.charAt(i-1) != ',' && _buf.charAt(i-1) != '\t') {
			i = _buf.indexOf(pname, i+1);
		}
		if (i >= 0) {
			i += _name.length() + 1;
			if (i >= _buf.length()) return null;
			int fin = -1;
			if (_buf.charAt(i) == '"') {
				fin = _buf.indexOf('"', i+1);
				fin++;
			}
			else {
				fin = _buf.indexOf(',', i);
			}
			if (fin > 0) pname = _buf.substring(i, fin);
			else pname = _buf.substring(i);
			return StrUtil.leaveOut('"', pname.trim());
		}
		return null;
	}
	

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(credentials != null ? credentials : CRE_DIGEST);
		buf.append(' ');
		if (username != null) {
			buf.append("username=\"");
			buf.append(username);
			buf.append("\",");
		}
		if (realm != null) {
			buf.append("realm=\"");
			buf.append(realm);
			buf.append("\",");
		}
		if (nonce != null) {
			buf.append("nonce=\"");
			buf.append(nonce);
			buf.append("\",");
		}
		if (uri != null) {
			buf.append("uri=\"");
			buf.append(uri);
			buf.append("\",");
		}
		if (response != null) {
			buf.append("response=\"");
			buf.append(response);
			buf.append("\",");
		}
		if (algorithm != null) {
			buf.append("algorithm=");
			buf.append(algorithm);
			buf.append(',');
		}
		if (cnonce != null) {
			buf.append("cnonce=\"");
			buf.append(cnonce);
			buf.append("\",");
		}
		if (opaque != null) {
			buf.append("opaque=\"");
			buf.append(opaque);
			buf.append("\",");
		}
		if (qop != null) {
			if (qop.indexOf(',') > 0) {
				buf.append("qop=\"");
				buf.append(qop);
				buf.append("\",");
			}
			else {
				buf.append("qop=");
				buf.append(qop);
				buf.append(',');
			}
		}
		if (noncecount != null) {
			buf.append("nc=");
			buf.append(noncecount);
			buf.append(',');
		}
		if (stale != null) {
			buf.append("stale=");
			buf.append(stale);
			buf.append(',');
		}
		if (buf.charAt(buf.length()-1) == ',') buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}

}
