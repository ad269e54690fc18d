/*
 * Carries the settings for placing one call: the target address, a wait time returned by
 * getTimeout, the caller's own address, a max-forwards count, an ack flag and a transfer phone.
 */
package com.galvetix.tel;

public class CallParam {

	protected String strAddress;
	protected int nWaitTimeMills;
	/**
	 * Stays false until setAckThrow is called.
	 */
	protected boolean bAckThrow = false;
	protected String strMyAddress;
	protected TelephoneInterface phone;
	protected int maxforwards = 0;

	public CallParam(String strAddress, int nWaitTimeMills) {
		this.strAddress = strAddress;
		this.nWaitTimeMills = nWaitTimeMills;
	}

	/**
	 *  get phone number: the part of the address after the first ':'.
	 */
	public String getDialNumber() {
		// Only the first ':' splits the address, so "sip:100" gives "100" and "a:b:c" gives "b:c";
		// an address without ':' is returned whole.
		int nIdx = strAddress.indexOf(":");
		if (nIdx < 0) {
			return strAddress;
		}
		return strAddress.substring(nIdx + 1);
	}

	public String getAddress() {
		return strAddress;
	}

	public int getTimeout() {
		return nWaitTimeMills;
	}

	public void setMyAddress(String address) {
		strMyAddress = address;
	}

	public String getMyAddress() {
		return strMyAddress;
	}

	public void setMaxForwards(int maxforwards) {
		this.maxforwards = maxforwards;
	}

	public int getMaxForwards() {
		return maxforwards;
	}

	public boolean getAckThrow() {
		return bAckThrow;
	}

	public void setAckThrow(boolean bAckThrow) {
		this.bAckThrow = bAckThrow;
	}

	public void setTransferPhone(TelephoneInterface phone) {
		this.phone = phone;
	}
	public TelephoneInterface getTransferPhone() {
		return phone;
	}

}
