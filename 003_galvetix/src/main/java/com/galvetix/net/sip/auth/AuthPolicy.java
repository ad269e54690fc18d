/*
 * Reads the authentication settings from the environment once at construction: which request types
 * need authentication, extra policy bits, realm, hash algorithm and qop. The request and policy
 * values are bit sets that Authorization tests with masks. When no realm is configured, it falls
 * back to a local interface address held in a static field, so every instance reuses the first
 * address found.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.sip.util.Util;

import java.net.InetAddress;

//
// 認証ポリシ値管理
//
public class AuthPolicy {
	public static final int NONCE_LENGTH = 40; // length of nonce value

	public static final int REQUEST_NONE = 0x00;
	public static final int REQUEST_REGISTER = 0x01;
	public static final int REQUEST_INVITE = 0x02;
	public static final int REQUEST_MESSAGE = 0x04;
	public static final int REQUEST_MANAGEMENT = 0x08;
	/**
	 * REQUEST_ALL is all four request bits together; Authorization treats any value at or above it
	 * as covering every method.
	 */
	public static final int REQUEST_ALL = 0x0F;
	//
	public static final int POLICY_ONLY_USER_PASSWORD = 0x00; // default
	/**
	 * Policy bits can be combined, e.g. 0x03 enforces both the FQDN check and the To-user check.
	 */
	public static final int POLICY_DENY_NO_FQDN = 0x01;
	public static final int POLICY_DENY_DIFFER_USER_AS_TO = 0x02;
	public static final int POLICY_DENY_DIFFER_USER_AS_FROM = 0x04;
	//-------
	public int lenNonce = NONCE_LENGTH; // nonce文字列長
	public int request = REQUEST_NONE; // 認証対象SIPリクエストフラグ
	public int policy = POLICY_ONLY_USER_PASSWORD; // 認証以外のポリシ
	public String realm = null; // "net.auth.realm"
	public String algorithm = null; // 認証用ハッシ方式名
	public boolean bEnableQop = false; // qop対応の場合 true
	public String qop = AuthCommon.QOP_AUTH; // qop方式

	public AuthPolicy(Envrnmt env) {
		lenNonce = env.getInt("net.auth.nonce-length", NONCE_LENGTH);
		//
		request = env.getInt("net.auth.request", REQUEST_NONE);
		// The net.registrar.auth flag overrides the REGISTER bit, with the bit already in
		// net.auth.request as its default.
		if (env.getFlag("net.registrar.auth", (request & REQUEST_REGISTER) != 0)) {
			request |= REQUEST_REGISTER;
		}
		else {
			request &= ~REQUEST_REGISTER;
		}
		//
		policy = env.getInt("net.auth.policy", POLICY_ONLY_USER_PASSWORD);
		//
		realm = env.getStr("net.auth.realm");
		if (realm != null) realm = realm.trim();
		// A missing or blank realm falls back to a local address, first the global interface and
		// otherwise the first entry of the interface table.
		if (realm == null || (realm!=null && realm.length()==0)) { // default をとりなおし
			if (inetaddr == null) {
				try {
					inetaddr = Util.getGlobalInterface();
				}
				catch (Exception e) {}
			}
			if (inetaddr == null) inetaddr = ((IFstat)AddressCommon.iftable.firstElement()).addr;
			// By default the realm is the host name; with usedomain false it is the textual IP
			// address.
			if (env.getFlag("net.auth.realm.usedomain", true)) {
				realm = inetaddr.getHostName();
			}
			else {
				realm = inetaddr.getHostAddress();
			}
		}
		//
		algorithm = env.getStr("net.auth.algorithm", AuthCommon.ALG_MD5);
		if (algorithm != null) algorithm = algorithm.trim();
		//
		bEnableQop = env.getFlag("net.auth.enable-qop", false);
		// The qop value is only put into challenges when bEnableQop is true.
		qop = env.getStr("net.auth.qop", AuthCommon.QOP_AUTH);
		if (qop != null) qop = qop.trim();
	}

	//
	static InetAddress inetaddr = null;
}
