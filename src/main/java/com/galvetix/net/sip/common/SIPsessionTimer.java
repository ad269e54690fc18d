/*
 * Holds session-timer settings for one SIP session: the interval in seconds (expires), its floor
 * (expiresMin), which side refreshes, and the share of the interval after which a refresh is due.
 * The constructor and setMinSE raise expires to at least the floor. The setSessionExpires methods
 * parse a header value such as "1800;refresher=uac", and getTimerPeriod turns the result into
 * milliseconds.
 */
package com.galvetix.net.sip.common;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPprotocol;

import java.util.TimerTask;

public class SIPsessionTimer {
	final public static long MSG_SE_TIMEUP = 4001;

	final public static int TIMER_EXPIRES = 1800;
	final public static int TIMER_MIN = 90;
	final public static int RATE_INTERVAL = 50; // 50% (Refresher_UAC) existing user agent will attempt to refresh the session at half the session interval.
	final public static int PERIOD_PRE_EXPIRE = 0;

	final public static int REFRESHER_UAC = 0;
	final public static int REFRESHER_UAS = 1;
	final public static int REFRESHER_SERVER = 2;

	public int method = SIPheader.REQ_UPDATE;
	public boolean flagFixedMethod = true;
	public boolean flagInitHasMinSE = false;
	public boolean flagKeepMinSE = false;

	public int refresher = REFRESHER_UAC;
	public int expires = TIMER_EXPIRES;
	public int expiresMin = TIMER_MIN;
	public int rateInterval = RATE_INTERVAL;
	public int periodPreExpire = PERIOD_PRE_EXPIRE;
	public boolean bAccepted = false;
	public boolean bSetMinSE = false;

	public int counter = 0;
	public TimerTask timertask = null;

	public SIPsessionTimer(int method, int expires, int expiresMin, int minimummode, int rateInterval, int periodPreExpire) {
		this.method = method;

		this.expires = expires;
		this.expiresMin = expiresMin;
		this.rateInterval = rateInterval;
		this.periodPreExpire = periodPreExpire;

		// Clamped to 1..100 because getTimerPeriod uses it as a percentage of expires.
		if (this.rateInterval > 100) this.rateInterval = 100;
		else if (this.rateInterval < 1) this.rateInterval = 1;

		adjustMinExpires(minimummode);
	}

	public void cancel() {
		if (timertask != null) timertask.cancel();

		timertask = null;
	}

	/**
	 * The floor only rises; e.g. expires 60, expiresMin 90, minimumMode 120 gives expiresMin 120
	 * and expires 120.
	 */
	public void adjustMinExpires(int minimumMode) {
		if (expiresMin < minimumMode) expiresMin = minimumMode;

		if (expires < expiresMin) expires = expiresMin;
	}

	/**
	 * Values other than uac or uas (case-insensitive) leave refresher unchanged.
	 */
	public void setRefresher(String refresher_str) {
		if (refresher_str.equalsIgnoreCase("uac")) refresher = REFRESHER_UAC;
		else if (refresher_str.equalsIgnoreCase("uas")) refresher = REFRESHER_UAS;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the text before ';' is not an integer;
	 * unlike setSessionExpiresRes, this method does not trim it.
	 */
	public boolean isTooSmall(String expires_str) {
		int expires = 0;
		int inisemi = expires_str.indexOf(';');

		if (inisemi > 0) {
			expires = Integer.parseInt(expires_str.substring(0, inisemi));
		} else {
			expires = Integer.parseInt(expires_str);
		}
		return (expires < expiresMin);
	}

	public void setSessionExpiresRes(String expires_str) {
		int inisemi = expires_str.indexOf(';');
		String refresher_str = null;

		if (inisemi > 0) {
			expires = Integer.parseInt(expires_str.substring(0, inisemi).trim());
			if ((refresher_str = SIPprotocol.getParam(expires_str, "refresher")) != null) setRefresher(refresher_str);
		} else {
			expires = Integer.parseInt(expires_str);
		}
	}

	public void setSessionExpiresReq(String expires_str) {
		int inisemi = expires_str.indexOf(';');
		String refresher_str = null;

		if (inisemi > 0) {
			expires = Integer.parseInt(expires_str.substring(0, inisemi));
			if ((refresher_str = SIPprotocol.getParam(expires_str, "refresher")) != null) {
				setRefresher(refresher_str);
				// The role is swapped after parsing, so refresher=uac here is stored as
				// REFRESHER_UAS and the reverse. The swap also applies to the previous value when
				// the parameter is neither.
				refresher = (refresher == REFRESHER_UAC)?REFRESHER_UAS:REFRESHER_UAC;
			}
		} else {
			expires = Integer.parseInt(expires_str);
		}
	}

	public void setMinSE(String minse_str) {
		bSetMinSE = true;
		adjustMinExpires(Integer.parseInt(minse_str));
	}

	public void setAccepted(boolean flag) { this.bAccepted = flag; }

	public long getTimerPeriod() {
		// Result is in milliseconds: as UAC, 1800 s at rate 50 gives 1800*10*50 = 900000 ms.
		// Otherwise it is the full interval less periodPreExpire, e.g. 1800000 ms.
		return ((refresher == REFRESHER_UAC)?(expires * 10 * rateInterval):((expires - periodPreExpire) * 1000));
	}
}
