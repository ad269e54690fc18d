package com.galvetix.net.sip.common;

/**
 * Exception when session is rejected by SIP server.
 */
public class RejectException extends Exception {

	/**
	 * @param rescode
	 *            response code
	 */
	public RejectException(int rescode) {
		// The message reads like "reject (486)". The code is also kept for getCode().
		super(new StringBuffer().append("reject (").append(rescode).append(")")
				.toString());
		this.rescode = rescode;
	}

	/**
	 * Get return code
	 * 
	 * @return Error code
	 */
	public int getCode() {
		return rescode;
	}

	/**
	 * Error code
	 */
	int rescode = 0;

}
