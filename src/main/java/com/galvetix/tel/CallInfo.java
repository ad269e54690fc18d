/*
 * Holds the from and to addresses of one call and a max-forwards count, and copies all three with
 * clone.
 */
package com.galvetix.tel;

public class CallInfo {

	private String strFrom;
	private String strTo;
	protected int maxforwards = 0;

	public CallInfo() {}

	public CallInfo(String strFrom, String strTo) {
		this.strFrom = strFrom;
		this.strTo = strTo;
	}

	public void setFrom(String strFrom) {
		this.strFrom = strFrom;
	}

	public String getFrom() {
		return strFrom;
	}

	public void setTo(String strTo) {
		this.strTo = strTo;
	}

	public String getTo() {
		return strTo;
	}

	
	/**
	 * Null gives an empty string, and "sip:a@b;tag=1" gives "sip:a@b"; a string with no ';' comes
	 * back unchanged.
	 */
	public static String beforeSemicolon(String strSip) {
		if (strSip == null) return "";

		int nSemicolon = strSip.indexOf(';');
		if (nSemicolon >= 0) {
			return strSip.substring(0, nSemicolon);
		}
		return strSip;
	}

	/**
	 * Builds a new instance field by field rather than through super.clone, so the class needs no
	 * Cloneable.
	 */
	public Object clone() {
		CallInfo ci = new CallInfo();
		ci.strFrom = strFrom;
		ci.strTo = strTo;
		ci.maxforwards = maxforwards;
		return ci;
	}

	public void setMaxForwards(int maxforwards) {
		this.maxforwards = maxforwards;
	}

	public int getMaxForwards() {
		return maxforwards;
	}

}
