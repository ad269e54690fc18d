/*
 * A sample accounting plugin that overrides the session event hooks so each one logs a heading
 * with a date and then stat.dump(). The session and talk entries use the times stored in
 * EventStat, while the re-INVITE, timer and receive-timeout entries use the current clock.
 * Returning 0 from eventSessionStart keeps init from rejecting the session.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.sv.session.EventStat;

public class CDRsample extends AccountingBase {

	public int eventSessionStart(EventStat stat, String arg[]) {
		log.println("\nCDRsample.eventSessionStart: " + new java.util.Date(stat.timeSessionStart));
		log.println(stat.dump());
		return 0;
	}

	public void eventTalkStart(EventStat stat) {
		log.println("\nCDRsample.eventTalkStart: " + new java.util.Date(stat.timeTalkStart));
		log.println(stat.dump());
		checkMedia();
	}

	public void eventReInvite(EventStat stat) {
		log.println("\nCDRsample.eventReInvite: " + new java.util.Date(System.currentTimeMillis()));
		log.println(stat.dump());
		checkMedia();
	}

	public void eventTalkEnd(EventStat stat) {
		log.println("\nCDRsample.eventTalkEnd: " + new java.util.Date(stat.timeTalkEnd));
		log.println(stat.dump());
	}

	public void eventSessionEnd(EventStat stat) {
		log.println("\nCDRsample.eventSessionEnd: " + new java.util.Date(stat.timeSessionEnd));
		log.println(stat.dump());
	}

	public void eventTimerup(EventStat stat, long timeRemain) {
		log.println("\nCDRsample.eventTimerup: " + new java.util.Date(System.currentTimeMillis()));
		log.println(stat.dump());
	}

	public void eventRecvTimeout(EventStat stat) {
		log.println("\nCDRsample.eventRecvTimeout: " + new java.util.Date(System.currentTimeMillis()));
		log.println(stat.dump());
	}

	/**
	 * Runs after talk start and after each 2xx re-INVITE; its body is empty.
	 */
	void checkMedia() {
	}

}
