package com.galvetix.tel;

public class InputParam {

	protected int nMaxCount;
	protected int nTimeoutMills;
	/**
	 * '#' ends DTMF input unless other terminators are set.
	 */
	protected String strTerminatChars = "#";

	/**
	 * The timeout is in milliseconds.
	 */
	public InputParam(int nMaxCount, int nTimeoutMills) {
		this.nMaxCount = nMaxCount;
		this.nTimeoutMills = nTimeoutMills;
	}


	/**
	 * get max count of dtmf input.
	 * 
	 * @return max count 
	 */
	public int getDTMFMaxCount() {
		return nMaxCount;
	}
	
	/**
	 * get timeout milli sec.
	 * 
	 * @return timeout (milliseconds)
	 */
	public int getTimeout() {
		return nTimeoutMills;
	}

	/**
	 * set terminate char.
	 */
	public void setTerminateChars(String s) {
		strTerminatChars = s;
	}

	public String getTerminateChars() {
		return strTerminatChars;
	}
}
