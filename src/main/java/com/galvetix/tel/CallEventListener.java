package com.galvetix.tel;

/**
 * The return value of eventRinging alone decides whether the line goes off-hook for the incoming
 * call.
 */
public interface CallEventListener {

	/**
	 * call event. telephone call this method when on telephone
	 * has come a call. If return value is true, telephone answer phone.
	 *
	 * @param ci information of call.
	 * @return yes/no of off-hook.
	 */
	public boolean eventRinging(CallInfo ci);

}
