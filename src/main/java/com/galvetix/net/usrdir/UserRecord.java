package com.galvetix.net.usrdir;

public class UserRecord {
	public long    uid = 0;
	public String  username = null;
	public boolean bAuthorized = false;
	public String  longname = null;
	public String  password = null;
	public String  email = null;
	public String  desc = null;
	/**
	 * Expiry in epoch milliseconds; 0 means the record never expires.
	 */
	public long timeexpire = 0;
	public long    gid = 0;
	public long timemake = System.currentTimeMillis();
	public Object  ext = null;	
	/**
	 * Credit given by the authorizing server (RADIUS h323-credit-amount, h323-currency,
	 * h323-credit-time in seconds, h323-return-code); -1 / null when not given.
	 */
	public String  amountCredit = null;
	public String  szCurrency = null;
	public long    lenCreditTime = -1;
	public int     codeReturn = -1;
}
