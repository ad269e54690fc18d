/*
 * Timer task that fires a waiting request's timeout once the delay the table scheduled it with
 * elapses.
 */
package com.galvetix.net.sip.sv.registrar.waittable;

import java.util.TimerTask;

/**
	Waking-up Timer
*/
public class WaitingTimerTask extends TimerTask {

	WaitingRequestRecord recRequest = null;

	public WaitingTimerTask(WaitingRequestRecord recRequest) {
		this.recRequest = recRequest;
	}

	public void run() {
		// Cancels and unchains the record, then notifies the listener only when the request is
		// stateless.
		this.recRequest.timeoutRequest();
	}

} // WaitingTimerTask
