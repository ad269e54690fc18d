/*
 * Checks SIP Authorization or Proxy-Authorization headers against a user directory plugin loaded
 * at construction, and builds the matching digest challenge. For each header, authorization parses
 * it with AuthParam, then checks realm, nonce age, the configured policy bits and the user record,
 * and finally compares a response computed by AuthCommon. generateAuthenticate and generateNonce
 * produce the challenge, and generateNonce places the issue time at the start of the nonce, which
 * authorization later reads back to reject stale nonces. close releases the plugin after use.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.str.MsgDigest;
import com.galvetix.str.StrDate;

import java.util.Enumeration;

//
// 認証処理
//
public class Authorization {
	// 
	Envrnmt env = null;
	Logging log = null;
	LogLevel loglevel = null;
	//
	public UserDir usrdir = null; // ユーザディレクトリ
	//

	/**
	 * コンストラクタ
	 * @param _env 環境設定
	 * @param _log ロギング
	 * @throws Exception
	 */
	public Authorization(Envrnmt _env, Logging _log) throws Exception {
		env = _env;
		log = _log;
		// Console and file log levels default to 0 and 8; detailed OK/NG lines are only written at
		// level 64.
		loglevel = new LogLevel(
			_env.getInt("net.auth.loglevel.console", 0),
			_env.getInt("net.auth.loglevel.file", 8));
		log.println("auth: start:", loglevel, 1);
		// ユーザディレクトリプラグインをロードする
		String usrdirPlugin = _env.getStr("net.usrdir.plugins", "SqlUserDir");
		// A plugin name without a dot gets the default package, so "SqlUserDir" loads
		// com.galvetix.net.usrdir.plugins.SqlUserDir.
		if (usrdirPlugin.indexOf('.')<0) usrdirPlugin = "com.galvetix.net.usrdir.plugins." + usrdirPlugin;
		try {
			// パッケージ名省略時は com.galvetix.net.usrdir.plugins を補う
			usrdir = (UserDir)Class.forName(usrdirPlugin).newInstance();
			usrdir.init(_env, _log);
			log.println("auth: plugin=" + usrdirPlugin + " : loaded", loglevel, 1);
		} catch (Exception e) {
			log.println("auth: plugin=" + usrdirPlugin + " : loading failed", loglevel, 1);
			// Loading or init failure is logged and rethrown, so no Authorization is built without
			// a working directory.
			throw e;
		}
	}

	/**
	 * ユーザディレクトリをクローズする
	 */
	public void close() {
		if (usrdir != null) {
			try {
				usrdir.close();
			} catch (Exception e) {
				// A close failure is only logged, so shutdown continues.
				log.println("auth: plugin=" + usrdir.getClass().getName() + " : closing failed", loglevel, 1);
			}
		}
	}


	/**
	 * 認証する（ヘッダ複数件時）
	 * @param _sipdata 受信SIPパケット上のヘッダ解析結果
	 * @param _authinfos 認証ヘッダ （authorization/proxy-authorization）
	 * @param _authpolicy 認証参加ポリシ
	 * @return AuthResult認証結果
	 */
	public AuthResult authorization(SIPpacket _sipdata, String[] _authinfos, AuthPolicy _authpolicy) {
		AuthResult ret = null;
		AuthResult ret2 = null;
		// Tries each header in order and returns the first success at once.
		for (int i=0; i<_authinfos.length; i++) {
			ret = authorization(_sipdata, _authinfos[i], _authpolicy);
			if (ret.result == AuthResult.RESULT_AUTHORIZED) return ret;
			// Keeps the last plain UNAUTHORIZED result so that a challenge is preferred over
			// syntax or policy errors from other headers.
			if (ret.result == AuthResult.RESULT_UNAUTHORIZED) ret2 = ret;
		}
		if (ret2 != null) return ret2;
		// An empty header array gives UNAUTHORIZED; otherwise the last header's result, whatever
		// it was, is returned.
		if (ret == null) {
			ret = new AuthResult();
			ret.result = AuthResult.RESULT_UNAUTHORIZED;
		}
		return ret;
	}


	/**
	 * 認証する
	 * @param _sipdata 受信SIPパケット上のヘッダ解析結果
	 * @param _authinfo 認証ヘッダ （authorization/proxy-authorization）
	 * @param _authpolicy 認証参加ポリシ
	 * @return AuthResult認証結果
	 */
	public AuthResult authorization(SIPpacket _sipdata, String _authinfo, AuthPolicy _authpolicy) {
		AuthResult ret = new AuthResult();
		try {
			if (_authinfo == null) {
				// authorization指定されていない
				ret.result = (ret.RESULT_UNAUTHORIZED);
				return ret;
			}
			// パラム解析（QOP対応）
			ret.param = AuthParam.getInstance(_authinfo);
			// username, uri and response are optional in AuthParam parsing but required here;
			// realm and nonce are already enforced by the parser.
			if (ret.param == null || ret.param.username == null || ret.param.uri == null || ret.param.response == null) {
				// ヘッダ構文不正
				ret.result = (ret.RESULT_INVALID_AUTHINFO);
				return ret;
			}
			// realm 一致チェック
			if (!ret.param.realm.equals(_authpolicy.realm)) {
				// realm値が一致しない
				ret.result = (ret.RESULT_UNAUTHORIZED);
				return ret;
			}
			// nonce 鮮度チェック（generateNonce が先頭8桁に埋めた発行時刻）
			long noncetime = -1;
			// The first 8 nonce characters are read as hex seconds; a short or non-hex nonce
			// leaves -1, which always counts as expired.
			try { noncetime = Long.parseLong(ret.param.nonce.substring(0, 8), 16); } catch (Exception e) {}
			// Default lifetime is 60 seconds, e.g. a nonce issued 61 seconds ago is rejected and
			// the client is challenged again.
			if (System.currentTimeMillis() / 1000 - noncetime > env.getInt("net.auth.nonce-expires", 60)) {
				// 期限切れ、または発行時刻のない nonce は再チャレンジ
				ret.result = (ret.RESULT_UNAUTHORIZED);
				return ret;
			}
			// 特定ポリシ要件チェック
			if ((_authpolicy.policy & _authpolicy.POLICY_DENY_NO_FQDN) != 0) {
				// FQDN利用しているかをチェックする
				if (!checkPolicyDenyNoFQDN(_sipdata)) {
					// IPアドレス利用を許可していない
					ret.result = (ret.RESULT_POLICY_OFFENSE);
					ret.policyOffense = (AuthPolicy.POLICY_DENY_NO_FQDN);
					return ret;
				}
			}
			if ((_authpolicy.policy & _authpolicy.POLICY_DENY_DIFFER_USER_AS_FROM) != 0) {
				// FROMユーザ不一致を許可しない
				if (!checkPolicyDenyDifferUserAs(_sipdata.header.get("From"), ret.param.username)) {
					ret.result = (ret.RESULT_POLICY_OFFENSE);
					ret.policyOffense = (AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM);
					return ret;
				}
			}
			if ((_authpolicy.policy & _authpolicy.POLICY_DENY_DIFFER_USER_AS_TO) != 0) {
				// TOユーザ不一致を許可しない(REGISTERのみでよい）
				if (_sipdata.hashrequest == SIPheader.REQ_REGISTER && !checkPolicyDenyDifferUserAs(_sipdata.header.get("To"), ret.param.username)) {
					ret.result = (ret.RESULT_POLICY_OFFENSE);
					ret.policyOffense = (AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO);
					return ret;
				}
			}
			//
			// ユーザ情報取得
			String method = _sipdata.requestmethod;
			String uri = SIPprotocol.getUri(_sipdata.request);
			// The directory gets the full raw header as well as the user, method and URI, so a
			// plugin can decide on its own.
			UserRecord rec = usrdir.lookup(ret.param.username, method, uri, _authinfo);
			if (rec == null) {
				// ユーザ未登録
				ret.result = (ret.RESULT_RECORD_NOT_FOUND);
				return ret;
			}
			//
			// 認証情報突合せ（資格情報レコードの構成による？）
			boolean bAuth = rec.bAuthorized;
			// A record already marked authorized skips the digest comparison; otherwise the
			// response is recomputed from the stored password.
			if (!bAuth) {
				// 未認証の場合はレスポンスを計算して突合せを行う
				String response = AuthCommon.calcResponse(ret.param, _authpolicy.algorithm, method, rec.password);
				//
				bAuth = response.equals(ret.param.response);
			}
			//
			if (loglevel.Require(64)) log.println(new StringBuffer().append("auth: ").append(bAuth ? "OK" : "NG").append(": user=").append(ret.param.username).toString(), loglevel, 64);
			if (bAuth) {
				ret.result = (ret.RESULT_AUTHORIZED);
				// The password is returned so callers can reuse it after a successful check.
				ret.password = rec.password;
			} else {
				ret.result = (ret.RESULT_UNAUTHORIZED);
			}
		} catch (Exception e) {
			// Any unexpected exception, including one from the plugin or digest code, is reported
			// as OTHER_ERROR, not UNAUTHORIZED.
			ret.result = (ret.RESULT_OTHER_ERROR);
			log.println(e, loglevel, 8);
		}
		return ret;
	}


	/**
	 * Authentication ヘッダ値を生成する
	 * @param _sipdata 受信SIPパケット上のヘッダ解析結果
	 * @param _authpolicy 認証参加ポリシ
	 * @return "WWW-Authenticate"/"Proxy-Authentication" のヘッダ値
	 */
	public String generateAuthenticate(SIPpacket _sipdata, AuthPolicy _authpolicy)
	throws Exception
	{
		//		[0]credential < [1]realm="value" >,[2]nonce="value" [3]domain=<urilist>,[4]opaque="value",[5]stale=<true|false>, [6]algorithm=<MD5>, [7]qop=<auth>
		StringBuffer buf = new StringBuffer();
		buf.append(AuthParam.CRE_DIGEST); // [0]credential < Digest >
		buf.append(' ');
		//-------------
		String lastnonce = generateNonce(_authpolicy, _sipdata.header.get("Call-ID"));
		//-------------
		buf.append("realm=\"");
		buf.append(_authpolicy.realm); // [1]realm="value"
		buf.append("\",");
		// When qop is enabled the same nonce is also sent as opaque; the algorithm parameter is
		// never sent.
		if (_authpolicy.bEnableQop && _authpolicy.qop!=null && _authpolicy.qop.length()>0) {
			buf.append("qop=\"");
			buf.append(_authpolicy.qop); // [7]qop=<auth>
			buf.append("\",opaque=\"");
			buf.append(lastnonce); // [4]opaque="value"
			buf.append("\",");
			//-------------
		}
		buf.append("nonce=\"");
		buf.append(lastnonce); // [2]nonce="value"
		buf.append("\"");
		//-------------
		//[6]algorith=MD5  >>>あえてデフォルト値は明示しない（QoP対応であってもなくても）
		return buf.toString();
	}

	/**
	 * nonce値を生成する
	 * @param _authpolicy 認証参加ポリシ
	 * @param _callid 受信SIPパケットの Call-ID タグ値
	 * @return nonce値 
	 */
	public String generateNonce(AuthPolicy _authpolicy, String _callid)
	throws Exception
	{
		//
		// random challenge const : <一意文字列>,callid,productname,productversion,revision,date,cright
		StringBuffer buf = new StringBuffer();
		// The first digest mixes a unique id and the Call-ID with product constants, so nonces
		// differ per call and per moment.
		buf.append(StrDate.idUniq());
		buf.append(_callid);
		buf.append(ProductInfo.productName);
		buf.append(ProductInfo.productVersion);
		buf.append(ProductInfo.productRevision);
		buf.append(ProductInfo.date);
		buf.append(ProductInfo.copyright);
		String ustr = MsgDigest.calcDigest(_authpolicy.algorithm, buf.toString());
		//-------------
		//
		// server const : sv.name, sv.description, sv.location, local name
		buf = new StringBuffer();
		buf.append(env.getStr("sv.name", ""));
		buf.append(env.getStr("sv.description", ""));
		buf.append(env.getStr("sv.location", ""));
		buf.append(AddressCommon.nameLocal);
		//-------------
		// 先頭8桁は発行時刻（秒の16進）: authorization が鮮度を確かめる
		String nonce = Long.toHexString(System.currentTimeMillis() / 1000) + ustr + MsgDigest.calcDigest(_authpolicy.algorithm, buf.toString());
		//-------------
		if (nonce.length() > _authpolicy.lenNonce) { // 文字列長
			// Truncation keeps the leading time prefix, so lenNonce must be at least 8 for the
			// freshness check to work.
			nonce = nonce.substring(0, _authpolicy.lenNonce);
		}
		//-------------
		return nonce;
	}

	/**
	 * Request-URI/from/toタグの内容がFQDNを利用しているかチェックする
	 * @param _sipdata 受信SIPパケット上のヘッダ解析結果 
	 * @return FQNDを使ってる場合 true、使ってない場合 false
	 */
	public boolean checkPolicyDenyNoFQDN(SIPpacket _sipdata)
	throws Exception
	{
		//
		// can Check no FQDN => String Request-URI, Phone-Context, related addrspec(if not tel-URI), Form tag, To tag
		//
		String uri = SIPprotocol.getUri(_sipdata.request);
		int st = uri.indexOf('@');
		if (st < 0) st = 3;
		st++;
		// Request-URI, From and To are checked in turn; any IP-address host fails the policy.
		if (AddrPort.isIpDigitsPort(uri.substring(st))) return false;
		//
		uri = SIPprotocol.getUri(_sipdata.header.get("From"));
		st = uri.indexOf('@');
		if (st < 0) st = 3;
		st++;
		if (AddrPort.isIpDigitsPort(uri.substring(st))) return false;
		//
		uri = SIPprotocol.getUri(_sipdata.header.get("To"));
		st = uri.indexOf('@');
		if (st < 0) st = 3;
		st++;
		if (AddrPort.isIpDigitsPort(uri.substring(st))) return false;
		return true;
	}

	/**
	 * SIPヘッダタグ(from/to等)のユーザ部を引数 user 変数と比較し一致チェックする
	 * @param _header SIPヘッダタグ値 (fromタグ等）
	 * @param _user ユーザ名
	 * @return 一致した場合 true, 一致しない場合 false
	 */
	public boolean checkPolicyDenyDifferUserAs(String _header, String _user)
	throws Exception
	{
		//
		// Form,To のユーザ部とauthuserの比較.(tel-URIでもsipURIでも）（ユーザ部が取り出せない場合は不許可）
		//
		String uri = SIPprotocol.getUri(_header);
		int st = uri.indexOf('@'); // sip:になっている想定
		if (st > 0) {
			// The user part is taken from index 4 to '@', e.g. "sip:alice@host" gives "alice"; a
			// URI without '@' never matches.
			if (uri.substring(4, st).equals(_user)) return true;
		}
		return false;
	}

	/**
	 * SIPパケットが認証評価要件に適合するかチェックする
	 * @param _sipdata 受信SIPパケット上のヘッダ解析結果 
	 * @param _authpolicy 認証参加ポリシ
	 * @return 認証評価要件に適合する場合 true, 適合しない場合 false
	 */
	public boolean checkRequestMatched(SIPpacket _sipdata, AuthPolicy _authpolicy) {
		// REQUEST_NONE disables authentication for every request.
		if (_authpolicy.request==_authpolicy.REQUEST_NONE) return false; // 認証禁止
		if (_authpolicy.request>=_authpolicy.REQUEST_ALL) return true; // 全メソッド対象
		// Each remaining bit is matched against the request's hashed method code.
		if ((_authpolicy.request & _authpolicy.REQUEST_REGISTER) != 0 && _sipdata.hashrequest ==SIPheader.REQ_REGISTER) return true;
				if ((_authpolicy.request & _authpolicy.REQUEST_INVITE) != 0 && _sipdata.hashrequest ==SIPheader.REQ_INVITE) return true;
				if ((_authpolicy.request & _authpolicy.REQUEST_MESSAGE) != 0 && _sipdata.hashrequest ==SIPheader.REQ_MESSAGE) return true;
				if ((_authpolicy.request & _authpolicy.REQUEST_MANAGEMENT) != 0 && _sipdata.hashrequest ==SIPheader.REQ_MANAGEMENT) return true;
		return false;
	}

	/**
	 * SIPヘッダ中の指定されたレルムヘッダが一致する場合、ヘッダを削除する
	 * @param _hdrname 指定SIPヘッダ名
	 * @param _realm レルム名
	 * @param _hdrtable SIPヘッダテーブル
	 */
	public void discardRealm(String _hdrname, String _realm, SIPheaderTable _hdrtable) {
		// Header names are lower-cased before comparison with the stored names.
		_hdrname = _hdrname.toLowerCase();
		int skip = 0;
		for (Enumeration enumr=_hdrtable.elements(); enumr.hasMoreElements(); skip++) {
			SIPheadVal hval = (SIPheadVal)enumr.nextElement();
			if (hval != null && _hdrname.equals(hval.name)) {
				String realm = AuthParam.getParam(hval.val, "realm");
				// After a removal the enumeration restarts, and skip becomes 0 after the loop
				// increment so that indexes match the table again.
				if (realm!=null && realm.equals(_realm)) { _hdrtable.remove(skip); enumr = _hdrtable.elements(); skip = -1; }
			}
		}
	}

}
