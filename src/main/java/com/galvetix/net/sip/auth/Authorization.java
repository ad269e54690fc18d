/*
 * Authenticates SIP requests by checking Digest credentials against a user directory plugin, and
 * builds the challenge header sent back when they fail. The constructor reads its settings from
 * Envrnmt, stores a default realm in a static AuthPolicy field and loads the plugin by reflection.
 * A caller gets a policy from getAuthPolicy, asks checkRequestMatched whether the request needs
 * authentication, then calls authorization, which parses the header, runs the nonce and policy
 * checks, looks the user up and compares digests. generateAuthenticate turns a failed AuthResult
 * into a new challenge whose nonce carries the next retry count, and close releases the plugin.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.transport.ws.WebSocketConnection;
import com.galvetix.net.transport.websocket.WebSocketHandshakeStat;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserDirException;
import com.galvetix.net.usrdir.UserRecord;

import java.util.Enumeration;

public class Authorization {
    Envrnmt     env = null;
    Logging     log = null;
    LogLevel    loglevel = null;
    boolean     bLoggingDebug = false;

    /**
     * Stays null when the plugin class cannot be created, and usrdirLookup then throws; if only
     * init fails, the created instance is kept.
     */
    public UserDir   usrdir = null;
    boolean     bBringRemoteAddr = false;
    boolean     bMultipleDomain = false;
	boolean     bForcedRegister = false;
	boolean		bAcceptWhileDown = true;

	public Authorization(Envrnmt env, Logging log) throws Exception {
		this.env = env;
		this.log = log;
		// Runs first because getDefaultRealm reads env; the value goes into a static field, so it
		// is shared by every AuthPolicy.
		AuthPolicy.realmDefault = getDefaultRealm();

		loglevel = new LogLevel(
			env.getInt("net.auth.loglevel.console", 0),
			env.getInt("net.auth.loglevel.file", 8));
		// Debug messages in this class are all logged at level 64, so they are built only when
		// that level is required.
		bLoggingDebug = loglevel.Require(64);
		log.println("auth: start:", loglevel, 1);

		String szUserDirPlugin = env.getStr("net.usrdir.plugins", "SqlUserDir");
		// A plain name gets the plugin package prefix, so "SqlUserDir" becomes
		// "com.galvetix.net.usrdir.plugins.SqlUserDir"; any name with a dot is used as the full
		// class name.
		if (szUserDirPlugin.indexOf('.') < 0)
			szUserDirPlugin = "com.galvetix.net.usrdir.plugins." + szUserDirPlugin;
		try {
		    // Throwable is caught, so a missing class or a failing init is only logged and the
		    // constructor still completes.
		    usrdir = (UserDir)Class.forName(szUserDirPlugin).newInstance();
		    usrdir.init(env, log);
			log.println("auth: plugin=" + szUserDirPlugin + " : loaded",
				loglevel, 1);
		} catch (Throwable e) {
			log.println("auth: plugin=" + szUserDirPlugin + " : loading failed" +
				": " + e.toString(),   
				loglevel, 1);
		}

		bBringRemoteAddr = env.getFlag("net.usrdir.remoteaddr", bBringRemoteAddr);
		bMultipleDomain = env.getFlag("net.auth.multipledomain", bMultipleDomain);
		log.println("auth: multiple domains: " + (bMultipleDomain ? "on" : "off"),
			loglevel, 1);

		bForcedRegister = env.getFlag("net.auth.forced.register", bForcedRegister);
		log.println("auth: forced register: " + (bForcedRegister ? "on" : "off"),
			loglevel, 1);

		bAcceptWhileDown = env.getFlag("net.auth.accept.down", bAcceptWhileDown);
	}

    /**
     * A new policy is built on every call; in multiple-domain mode it is keyed by the domain of
     * the packet's AOR, otherwise the default policy is used.
     */
    public AuthPolicy getAuthPolicy(Envrnmt env, SIPpacket ppacket) {
		AuthPolicy policy;
		if (bMultipleDomain) {
		    String szSipDomain = SIPprotocol.getDomainFromUri(ppacket.aor);
			policy = new AuthPolicy(env, szSipDomain);
		} else
			policy = new AuthPolicy(env);

		return policy;
    }

    public UserRecord usrdirLookup(SIPpacket ppacket, String user, String szReqNameCaps, String szSrcUri, String param) throws Throwable {
		if (usrdir == null) {
			throw new Exception("Userdir database doesn't exist.");
		}
		
		if (bMultipleDomain) {
		    if (user.indexOf('@') < 0) {
				String szTo = ppacket.aor;
				String szDomain = SIPprotocol.getDomainFromUri(szTo);
				StringBuilder buf = new StringBuilder(user.length() + szDomain.length() + 1);
				buf.append(user).append('@').append(szDomain);
				user = buf.toString();
			}
		}

		String addedParam;
		// When enabled, the remote address is appended to the plugin parameter; the extra 8 in the
		// capacity is the length of ",remote=".
		if (bBringRemoteAddr && ppacket != null && ppacket.apRemote != null) {
			String tmpRemoteAddr = ppacket.apRemote.toString();
			StringBuilder buf = new StringBuilder(param.length() + tmpRemoteAddr.length() + 8);
			buf.append(param).append(",remote=").append(tmpRemoteAddr);
			addedParam = buf.toString();
		} else {
			addedParam = param;
		}

		return usrdir.lookup(user, szReqNameCaps, szSrcUri, addedParam);
    }

    public void close() {
		if (usrdir != null) {
            try {
			    usrdir.close();
            } catch (Exception e) {
			    // A failed close is only logged, so shutdown goes on.
			    log.println("auth: plugin=" + usrdir.getClass().getName() + " : closing failed",    
                    loglevel, 1);
            }
		}
    }

    /**
     * Tries each header in turn; the first successful one wins, otherwise the
     * last unauthorized or missing-header result is preferred.
     */
    public AuthResult authorization(SIPpacket ppacket, String[] szHeaders, AuthPolicy policy) {
    // If szHeaders is empty, result stays null and an UNAUTHORIZED result is made; with a stale
    // result followed by a missing header, the missing-header result is returned.
    AuthResult result = null, resultEx = null;
		for (int i = 0; i < szHeaders.length; i++) {
			result = authorization(ppacket, szHeaders[i], policy);
			if (result.result == AuthResult.RESULT_AUTHORIZED)  {
				return result;
			}
			if (result.result == AuthResult.RESULT_UNAUTHORIZED || result.result == AuthResult.RESULT_NO_AUTH_HEADER) {
				resultEx = result;
			}
		}
		if (resultEx != null)
			result = resultEx;
		else if (result == null) {
			result = new AuthResult();
			result.result = AuthResult.RESULT_UNAUTHORIZED;
		}
		return result;
    }

    public AuthResult authorization(SIPpacket ppacket, String szHeader, AuthPolicy policy) {
    AuthResult result = new AuthResult();
	try {
		// A null header means the request carried no credentials, which callers can tell apart
		// from bad credentials.
		if (szHeader == null) {
	    	result.result = AuthResult.RESULT_NO_AUTH_HEADER;
	    	return result;
		}
		// 1. parse szHeader
		result.param = AuthParam.getInstance(szHeader);

		// 2. strip the part after the user name separator
		String user = result.param.username;
		// Only the local user is cut, so "alice;dev" with separator ';' becomes "alice" while
		// result.param.username keeps the full name for logging; a separator at index 0 leaves the
		// name whole.
		if (policy.chUserNameSeparator != '\0' && user != null ) {
			int pos = user.indexOf(policy.chUserNameSeparator);
			if (pos > 0) {
				user = user.substring(0, pos);
				if (bLoggingDebug) {
					StringBuilder buff = new StringBuilder();
					buff.append("auth: username: ").append(result.param.username).append(" -> ").append(user);
					log.println(buff.toString(), loglevel, 64);
				}
			}
		}

		// Credentials with neither nonce nor response are treated as a plain UNAUTHORIZED, not as
		// invalid data.
		if ((result.param.nonce == null || result.param.nonce.length() == 0) &&
				(result.param.response == null || result.param.response.length() == 0)) {
			result.result = AuthResult.RESULT_UNAUTHORIZED;
			return result;
		}

		if (result.param == null || user == null || result.param.uri == null || result.param.response == null) {
			result.result = AuthResult.RESULT_INVALID_AUTHINFO;
			return result;
		}

		// The block list is checked with the stripped user name before the realm or nonce is
		// looked at.
		if (SIPsvListener.listener.mgrBlockList != null &&
		        SIPsvListener.listener.mgrBlockList.isBlockedUser(
		                user, ppacket.apRemote.szAddr, ppacket.apRemote.port, ppacket.transport)) {
			result.result = AuthResult.RESULT_BLOCKED;
			return result;
		}

		// A realm that differs from the policy's gives UNAUTHORIZED rather than INVALID_AUTHINFO.
		if (!result.param.realm.equals(policy.realm)) {
			result.result = AuthResult.RESULT_UNAUTHORIZED;
			return result;
		}
		
		// 3. nonce test
		result.timeNonce = AuthCommon.getNonceTime(result.param.nonce);
		result.cntRetry = AuthCommon.getRetryCounts(result.param.nonce);
		if (result.timeNonce <= 0) {
			result.result = AuthResult.RESULT_INVALID_NONCE;
			return result;
		}

		// Received time is in milliseconds, so with timeNonce 1000, received 1300500 ms and
		// expiresNonce 200, the age is 300 and the nonce is stale; an age equal to expiresNonce
		// still passes.
		long currentSecs = ppacket.getReceivedTime() / (long)1000;
		if (currentSecs - result.timeNonce > policy.expiresNonce) {
			// stale nonce
			result.result = AuthResult.RESULT_STALE_NONCE;
			return result;
		}

		// Policy bits are tested in order, and the first failing one is recorded in policyOffense.
		if ( (policy.policy & AuthPolicy.POLICY_DENY_NO_FQDN) != 0) {
			if (!checkPolicyDenyNoFQDN(ppacket)) {
				result.result = AuthResult.RESULT_POLICY_OFFENSE;
				result.policyOffense = AuthPolicy.POLICY_DENY_NO_FQDN;
				return result;
			}
		}
		
		if ( (policy.policy & AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM) != 0) {
			if (!checkPolicyDenyDifferUserAs(ppacket.header.get("From", "from"), user, policy.chUserNameSeparator)) {
				result.result = AuthResult.RESULT_POLICY_OFFENSE;
				result.policyOffense = AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM;
				return result;
			}
		}
		
		// The To-user check applies only to REGISTER; the From-user check above applies to every
		// request.
		if ( (policy.policy & AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO) != 0 &&
		        ppacket.hashrequest == SIPheader.REQ_REGISTER) {
			if (!checkPolicyDenyDifferUserAs(ppacket.header.get("To", "to"), user, policy.chUserNameSeparator)) {
				result.result = AuthResult.RESULT_POLICY_OFFENSE;
				result.policyOffense = AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO;
				return result;
			}
		}

		String szUri = ppacket.aor;
		String szReqNameCaps = ppacket.requestmethod;
		try {
			// The raw header is passed as the plugin parameter, with the remote address added when
			// enabled.
			result.usrrecord = usrdirLookup(ppacket, user, szReqNameCaps, szUri, szHeader);
			// A record with codeReturn 34 is turned into a 503 reject through the catch below.
			if (result.usrrecord != null && result.usrrecord.codeReturn == 34) {
				throw new UserDirException(503);
			}
		} catch (Throwable e) {
			if (e instanceof UserDirException) {
				result.rejectcode = ((UserDirException)e).getCode();
				result.tblHeader = ((UserDirException)e).getHeaders();
			}
			// A positive reject code gives OTHER_ERROR with the code and headers kept in result
			// for the reply.
			if (result.rejectcode > 0) {
				{
					StringBuilder buff = new StringBuilder();
					if (bLoggingDebug) {
						buff.append("auth: NG").append(": reject with ");
						buff.append(result.rejectcode).append(" : ");
						buff.append("user=").append(result.param.username);
						if (bMultipleDomain) {
							buff.append('@').append(policy.domainname);
						}
						log.println(buff.toString(), loglevel, 64);
					}
				}
				result.result = AuthResult.RESULT_OTHER_ERROR;
				return result;
			}
			if (bLoggingDebug) {
				StringBuilder buff = new StringBuilder();
				buff.append("auth: ").append(bAcceptWhileDown ? "OK" : "NG").append(": DB-down").append(": ");
				buff.append("user=").append(result.param.username);
				if (bMultipleDomain) {
					buff.append('@').append(policy.domainname);
				}
				buff.append(" : ").append(e.toString());
				log.println(buff.toString(), loglevel, 64);
			}
			// Any other lookup failure, a null usrdir included, counts as the database being down;
			// with bAcceptWhileDown set the user is authorized without any digest check.
			if (bAcceptWhileDown) {
				result.result = AuthResult.RESULT_AUTHORIZED;
			} else {
				result.result = AuthResult.RESULT_DATABASE_DOWN;
			}
			return result;
		}
		if (result.usrrecord == null) {
			result.result = AuthResult.RESULT_RECORD_NOT_FOUND;
			return result;
		}
		
		// A record may already be marked authorized; otherwise the digest is computed from the
		// stored password and compared case-sensitively, and a record with no password fails.
		boolean	bAuthorized = result.usrrecord.bAuthorized;
		if (!bAuthorized && result.usrrecord.password != null) {
			String responsevalue = AuthCommon.calcResponse(result.param, policy.algorithm, szReqNameCaps, result.usrrecord.password);
			if (responsevalue != null) {
				bAuthorized = responsevalue.equals(result.param.response);
			}
		}

		{
			StringBuilder buff = new StringBuilder();
			if (bLoggingDebug) {
				buff.append("auth: ").append(bAuthorized ? "OK" : "NG").append(": ");
				buff.append("user=").append(result.param.username);
				if (bMultipleDomain) {
					buff.append('@').append(policy.domainname);
				}
				log.println(buff.toString(), loglevel, 64);
			}
		}
		if (bAuthorized) {
			result.result = AuthResult.RESULT_AUTHORIZED;
		} else {
			// The retry count comes from the nonce, so with maxRetry 3 a response to a nonce
			// carrying count 3 gives OVER_RETRY instead of UNAUTHORIZED.
			if (result.cntRetry >= policy.maxRetry) {
				result.result = AuthResult.RESULT_OVER_RETRY;
			} else {
				result.result = AuthResult.RESULT_UNAUTHORIZED;
			}
		}

	} catch (Exception e) {
		// Any exception, including a null realm or From header, ends as OTHER_ERROR and is logged
		// at level 8.
		result.result = AuthResult.RESULT_OTHER_ERROR;
		log.println(e, loglevel, 8);
	}
	return result;
    }

	public String generateAuthenticate(SIPpacket ppacket, AuthPolicy policy) throws Exception {
		return generateAuthenticate(ppacket, policy, null);
	}

    public String generateAuthenticate(SIPpacket ppacket, AuthPolicy policy, AuthResult result) throws Exception {
		// set realm, qop, opaque, nonce, algorithm and stale
		StringBuilder builder = new StringBuilder(120);
		builder.append(AuthParam.CRE_DIGEST);
		int cntRetry = 1;
		// The count restarts at 1 for a first challenge or a stale nonce; otherwise it is the
		// failed nonce's count plus one, which is what authorization compares with maxRetry.
		if (result == null || result.result == AuthResult.RESULT_STALE_NONCE)
			cntRetry = 1;
		else
			cntRetry = result.cntRetry + 1;
		builder.append(" realm=\"").append(policy.realm).append('"');
		// Opaque is sent only with qop and is made like the nonce, but with lenOpaque.
		if (policy.bEnableQop && policy.qop != null && policy.qop.length() > 0) {
			builder.append(",qop=\"").append(policy.qop).append("\"");
			builder.append(",opaque=\"");
			builder.append(AuthCommon.generateNonce(policy.algorithm, policy.lenOpaque, ppacket.callid, cntRetry));
			builder.append('"');
		}
		builder.append(",nonce=\"");
		builder.append(AuthCommon.generateNonce(policy.algorithm, policy.lenNonce, ppacket.callid, cntRetry));
		builder.append('"');
		if (policy.algorithm != null) {
			builder.append(",algorithm=").append(policy.algorithm);
		}
		// stale=TRUE lets the client retry with the new nonce without asking the user again.
		if (result != null && result.result == AuthResult.RESULT_STALE_NONCE) {
			builder.append(",stale=TRUE");
		}
		return builder.toString();
    }

	public boolean checkPolicyDenyNoFQDN(SIPpacket ppacket) throws Exception {
		// Request-URI ?
		String szUri = ppacket.aor;
		// 3.1 look for "@"
		int ind = szUri.indexOf('@');
		if (ind < 0) {
			// if there is no "@", skip the "sip:" scheme
			ind = 3;
		}
		// get substring[url] after "@"
		String szUrl = szUri.substring(ind + 1);

		// if this is an IP, deny
		if (AddressCommon.isIpDigitsPort(szUrl)) {
			return false;
		}

		// From ?
		String szTo = ppacket.header.get("From", "from");
		String szTmp = null;
		// 3.1 look for "@"
		szTmp = SIPprotocol.getUri(szTo);
		ind = szTmp.indexOf('@');
		if (ind < 0) {
			// if there is no "@", skip the "sip:" scheme
			ind = 3;
		}
		// get substring[url] after "@"
		szUrl = szTmp.substring(ind + 1);

		// if this is an IP, deny
		if (AddressCommon.isIpDigitsPort(szUrl)) {
			return false;
		}


		// To ?
		szTo = ppacket.header.get("To", "to");
		// 3.1 look for "@"
		szTmp = SIPprotocol.getUri(szTo);
		ind = szTmp.indexOf('@');
		if (ind < 0) {
			// if there is no "@", skip the "sip:" scheme
			ind = 3;
		}
		// get substring[url] after "@"
		szUrl = szTmp.substring(ind + 1);

		// if this is an IP, deny
		if (AddressCommon.isIpDigitsPort(szUrl)) {
			return false;
		}
		return true;
	}

	/**
	 * The user part is taken from index 4, just after "sip:", up to '@', then cut at the separator
	 * as in authorization, so "sip:Alice;dev@host" with ';' matches user "alice"; a URI without
	 * '@', or with '@' at 0, never matches.
	 */
	public boolean checkPolicyDenyDifferUserAs(String szHeader, String user, char ch) throws Exception {
		String szTmp = SIPprotocol.getUri(szHeader);
		int ind = szTmp.indexOf('@');
		// sip:userinfo@host
		if (ind > 0) {
			szTmp = szTmp.substring(4, ind);

			if (ch != '\0') {
				int pos = szTmp.indexOf(ch);
				if (pos > 0) {
					szTmp = szTmp.substring(0, pos);
				}
			}
			if (szTmp.equalsIgnoreCase(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * REQUEST_NONE and a WebSocket handshake whose inspection result is 2 both skip authentication
	 * before the REQUEST_ALL test; otherwise each method bit is matched against the request hash.
	 */
	public boolean checkRequestMatched(SIPpacket ppacket, AuthPolicy policy) {
		if (policy.request == AuthPolicy.REQUEST_NONE)
			return false;
		
		// WebSocket-Inspection
		if (ppacket.trancon != null && ppacket.trancon instanceof WebSocketConnection) {
			WebSocketHandshakeStat stat = ((WebSocketConnection)ppacket.trancon).getHandshakeResult();
			if (stat != null && stat.resultInspection == 2)
				return false;
		}

		if (policy.request >= AuthPolicy.REQUEST_ALL)
			return true;
		
		if ((policy.request & AuthPolicy.REQUEST_REGISTER) != 0 &&
				ppacket.hashrequest == SIPheader.REQ_REGISTER)
			return true;

		if ((policy.request & AuthPolicy.REQUEST_INVITE) != 0 &&
				ppacket.hashrequest == SIPheader.REQ_INVITE)
			return true;

		if ((policy.request & AuthPolicy.REQUEST_MESSAGE) != 0 &&
				ppacket.hashrequest == SIPheader.REQ_MESSAGE)
			return true;

		if ((policy.request & AuthPolicy.REQUEST_SUBSCRIBE) != 0 &&
				ppacket.hashrequest == SIPheader.REQ_SUBSCRIBE)
			return true;

		if ((policy.request & AuthPolicy.REQUEST_MANAGEMENT) != 0 &&
				ppacket.hashrequest == SIPheader.REQ_MANAGEMENT)
			return true;

		return false;
	}

    /**
     * Removes every header named szHeaderName whose realm parameter equals szRealm; val.name is
     * compared with the lower-cased name, and headers without a realm are kept.
     */
    public void discardRealm(String szHeaderName, String szRealm, SIPheaderTable headertable) {
		String szHeaderNameSmall = szHeaderName.toLowerCase();
        Enumeration enm = headertable.elements();
        int ind = 0;
        SIPheadVal val = null;
        String param;
        while(enm.hasMoreElements()) {
			val = (SIPheadVal)enm.nextElement();
			if (val != null && szHeaderNameSmall.equals(val.name)) {
				param = AuthParam.getParam(val.val, "realm");
				if (param != null && param.equals(szRealm)) {
					headertable.remove(ind);
					// Removing shifts the later positions, so the enumeration restarts from index
					// 0 to keep ind matching the element being looked at.
					enm = headertable.elements();
					ind = 0;
					continue;
				}
			}
			ind++;
        }
    }

	public boolean isMultipleDomainMode() {
		return bMultipleDomain;
	}

	public boolean isForcedRegisterMode() {
		return bForcedRegister;
	}

	/**
	 * Order is the trimmed net.auth.realm setting, then the host name of the global interface,
	 * then of any bound interface, else null; an exception in the global lookup falls through to
	 * the next step.
	 */
	private String getDefaultRealm() {
		String realm = env.getStrTrim("net.auth.realm");
		if (realm != null && realm.length() > 0)
			return realm;

		try {
			// global first
			IFstat ifstat = AddressCommon.iftable.getGlobal();
			if (ifstat != null)
				return ifstat.addr.getHostName();
		} catch (Exception e) {
		}

		try {
			// any bound address
			IFstat ifstat = AddressCommon.iftable.getAnyway();
			if (ifstat != null)
				return ifstat.addr.getHostName();
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
}
