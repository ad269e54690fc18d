package com.galvetix.net.sip.ua.register;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.register.Record;
import com.galvetix.secure.keyring.KeyRecord;

// クライアント側のレジストレーションテーブルのレコード
public class RegisteredRecordClient extends Record {
//	-----------------------------------------------
	
	public static final int RESULT_UN_REGISTERED = 0;
	public static final int RESULT_REGISTERED = 1;
	public static final int RESULT_TIMEOUT = 2;
	public static final int RESULT_FAIL_RESPONSE = 3;
	public static final int RESULT_FAIL_AUTH = 4;
	public static final int RESULT_EXPIRED = 5;
	public static final int RESULT_TIMEOUT_UNREG = 6;
	
	/**
	 * Periods are in milliseconds: 1800 * 1000 is 30 minutes and 300 * 1000 is 5 minutes.
	 */
	public static final long PERIOD_AUTH_FAIL = 1800 * 1000; // 0:disable
	public static final long PERIOD_CONGESTION = 300 * 1000; // 0:disable
	public static final long PERIOD_ERRORRESEND = 300 * 1000; // 0:disable
	public static final long PERIOD_OVERRESEND = 300 * 1000; // 0:disable
	public static final long LENGTH_RANDOM_RANGE = 300; // sec
	public static final int RATE_RESEND_INTERVAL = 90;
	public static final int MIN_RATE_RESEND_INTERVAL = 10;
	
	// parameters
	public String urlServer = null;
	public String szDestination = null; // Server(ID party)
	public AddrPort apTarget = null; // null:switch mode
	public AddrPort apInterface = null;
	public String callid = null;
	public String fromtag = null;
	public String key = null;
	/**
	 * Holds one of the RESULT_ codes above.
	 */
	public int result = RESULT_UN_REGISTERED;
	public int response = 0;
	public boolean bBeTimeout = false;
	
	// temporary
	public long cntSeq = 0;
	public int cntUpdate = 1;
	public int cntResend = 0;
	public long expiresDefault = -1;
	public long timeLastSent = 0;
	public long timeNextSent = 0;
	public long periodAuthFailResend = -1; // can be changed by config
	public long periodCongestion = -1; // can be changed by config
	public long periodErrorResend = -1; // can be changed by config
	public long periodOverResend = -1; // can be changed by config
	public int rateResend = RATE_RESEND_INTERVAL; // can be changed by config
	public int rateRandomExpires = 0;
	
	public SIPpacket sippacket = null; // send cache
	public int cntChallenge = 0; // send cache
	public KeyRecord keyrecLast = null; // send cache
	public boolean bAccepted = false;
	public boolean bUseWildCardUnReg = false; // switch mode
	public boolean bUseWildCardUnRegEx = false; // switch mode
	public boolean bRemoveFirst = false; // switch mode
	public boolean bCheck = false; // switch mode
	
	public boolean bRandomOverResend = false; // switch mode
	public long lenRandomRange = LENGTH_RANDOM_RANGE; // switch mode
	
	public short maxForwards = 70;
	public SIPheaderTable tblHeaders = null;
	public String[] listPath = null;
	public String[] listServiceRoute = null;
	public String[] listAssociatedURI = null;
	public boolean bQparam = true; // add q value
	public boolean bExpiresParam = true; // add expires param
	public String strAllowHeader = null; // add allow header value
	public String strSupportedHeader = null; // add supported header value
	public boolean bUseDefExpires = true; // false:don't use "default expires" for un-register
	public String strTrustedIPrange = null; // comma-separated IP patterns, e.g. "203.0.113.*"
	
	public int modeSending = 0;
	
//	-----------------------------------------------
	public RegisteredRecordClient() {
		super();
	}
	
	public RegisteredRecordClient(
		String contact, String alias, String callid, long expires, int intervalUpdate,
		String szDestination, AddrPort apTarget
	) {
		super(contact, alias, callid, expires);
		this.rateResend = intervalUpdate;
		// Intervals below the minimum are raised to it, so 5 becomes 10. Only this constructor
		// applies the bound.
		if (rateResend < MIN_RATE_RESEND_INTERVAL) { // [10]+
			rateResend = MIN_RATE_RESEND_INTERVAL;
		}
		this.expiresDefault = expires;
		this.apTarget = apTarget;
		// A null or blank destination leaves urlServer null.
		if (szDestination != null) {
			szDestination = szDestination.trim();
			if (szDestination.length() > 0) {
				urlServer = szDestination;
				int idx;
				//++
				if ((idx = urlServer.indexOf("sip:")) >= 0) {
					urlServer = urlServer.substring(idx + 4);
				}
				//++
				urlServer = SIPaddrPort.omitPortIfPossible(urlServer).toLowerCase();
			}
		}
	}
	
	public RegisteredRecordClient(
		String contact, String alias, String callid, long expires,
		String szDestination, AddrPort apTarget
	) {
		this(contact, alias, callid, expires, RATE_RESEND_INTERVAL, szDestination, apTarget);
	}
	
	/**
	 * Leaves rateResend at RATE_RESEND_INTERVAL without the minimum check, and leaves urlServer
	 * and apTarget null.
	 */
	public RegisteredRecordClient(String contact, String alias, String callid, long lifetimeLimit) {
		super(contact, alias, callid, lifetimeLimit);
		this.expiresDefault = lifetimeLimit;
	}
	
	public RegisteredRecordClient(String contact, String alias, long lifetimeLimit, int rid) {
		super(contact, alias, lifetimeLimit, rid);
		this.expiresDefault = lifetimeLimit;
	}
	
//	-----------------------------------------------
	public void clearCache() {
		cntChallenge = 0;
		keyrecLast = null;
		listServiceRoute = null;
		listPath = null;
	}
	
//	-----------------------------------------------
	public boolean contactMatch(String head) {
		// Prefix match. lookupContact passes the contact cut just after its '@', so any host part
		// matches.
		return urlOriginal.startsWith(head);
	}
	
//	-----------------------------------------------
	public void eventBeforeRegister(registerClientThread regclient) {
		return;
	}
	
	public void eventRegisterResult(registerClientThread regclient, int result) {
		return;
	}
}
