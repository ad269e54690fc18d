/*
 * Carries the outcome of one authorization check and turns its code into a short text phrase. It
 * holds a result code, the parsed AuthParam, the offending policy flag, retry count, nonce time,
 * reject code, extra headers and the matched user record.
 */
package com.galvetix.net.sip.auth;

import com.galvetix.net.usrdir.UserRecord;

import java.util.Hashtable;

public class AuthResult {

	public static final int RESULT_NO_AUTH_HEADER = 0;
	public static final int RESULT_AUTHORIZED = 1;
	public static final int RESULT_UNAUTHORIZED = 2;
	public static final int RESULT_INVALID_AUTHINFO = 3;
	public static final int RESULT_RECORD_NOT_FOUND = 4;
	public static final int RESULT_POLICY_OFFENSE = 5;
	public static final int RESULT_DATABASE_DOWN = 6;
	public static final int RESULT_STALE_NONCE = 7;
	public static final int RESULT_OVER_RETRY = 8;
	public static final int RESULT_INVALID_NONCE = 9;
	public static final int RESULT_BLOCKED = 10;

	public static final int RESULT_OTHER_ERROR = 99;

	public int result = RESULT_NO_AUTH_HEADER;
	public AuthParam param = null;
	public int policyOffense = 0;

	public int cntRetry = 0;
	public long timeNonce = 0L;
	public int rejectcode = 0;
	public Hashtable tblHeader = null;
	public UserRecord usrrecord = null;

	/**
	 * Copies references, so param, tblHeader and usrrecord are shared with org. cntRetry and
	 * timeNonce are not copied and keep this object's values; a null org changes nothing.
	 */
	public void init(AuthResult org) {
		if (org != null) {
			this.result = org.result;
			this.param = org.param;
			this.policyOffense = org.policyOffense;
			this.rejectcode = org.rejectcode;
			this.tblHeader = org.tblHeader;
			this.usrrecord = org.usrrecord;
		}
	}

	/**
	 * POLICY_OFFENSE appends the offense phrase and OVER_RETRY the retry count, e.g. "retry over
	 * (3)"; unknown codes give "other".
	 */
	public String getResultPhrase() {
		if (result == RESULT_NO_AUTH_HEADER)
			return "No Auth header";
		else if (result == RESULT_UNAUTHORIZED)
			return "unauthorized";
		else if (result == RESULT_AUTHORIZED)
			return "authorized";
		else if (result == RESULT_INVALID_AUTHINFO)
			return "invalid authorization header";
		else if (result == RESULT_RECORD_NOT_FOUND)
			return "record not found";
		else if (result == RESULT_POLICY_OFFENSE) {
			StringBuilder sb = new StringBuilder();
			sb.append("policy offense (");
			sb.append(getPolicyOffensePhrase());
			sb.append(')');
			return sb.toString();
		} else if (result == RESULT_DATABASE_DOWN)
			return "database down";
		else if (result == RESULT_STALE_NONCE)
			return "stale nonce";
		else if (result == RESULT_OVER_RETRY) {
			StringBuilder sb = new StringBuilder();
			sb.append("retry over (");
			sb.append(cntRetry);
			sb.append(')');
			return sb.toString();
		} else if (result == RESULT_INVALID_NONCE) {
			return "invalid nonce";
		} else if (result == RESULT_BLOCKED) {
			return "blocked user";
		} else
			return "other";
	}

	/**
	 * Matches one flag exactly: 0 means the password check failed, and a combination such as 6
	 * falls through to the empty string.
	 */
	public String getPolicyOffensePhrase() {
		if (policyOffense == 0)
			return "Password doesn't match";
		else if (policyOffense == AuthPolicy.POLICY_DENY_NO_FQDN)
			return "No FQDN in URI";
		else if (policyOffense == AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO)
			return "To-URI doesn't match the user";
		else if (policyOffense == AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM)
			return "From-URI doesn't match the user";
		else
			return "";
	}
}
