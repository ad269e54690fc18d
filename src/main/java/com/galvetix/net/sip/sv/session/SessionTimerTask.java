/*
 * Carries a session key, a message number and an optional parameter to a timer. When it fires, it
 * looks the session up in the global listener's table and, if the session is still there and
 * running with a plugin, hands msg and param to that plugin's messageHandler.
 */
package com.galvetix.net.sip.sv.session;

import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

import java.util.TimerTask;

public class SessionTimerTask extends TimerTask {
	KeyStat ks = null; // key
	long msg = 0; // Message number
	Object param = null; // Parameters

	public SessionTimerTask(KeyStat ks, long msg) {
		this.ks = ks;
		this.msg = msg;
	}

	public SessionTimerTask(KeyStat ks, long msg, Object param) {
		this.ks = ks;
		this.msg = msg;
		this.param = param;
	}

	@Override
	public void run() {
		try {
			if (SIPsvListener.listener != null
					&& SIPsvListener.listener.isExistence() && ks != null) {
				SIPsessionRecord sr = SIPsvListener.listener.tblSession.get(ks);
				if (sr instanceof SessionStat) {
					SessionStat ss = (SessionStat) sr;
					if (ss.isRunning()) {
						if (ss.ssplg != null) {
							try {
								// The plugin is passed as its own sender because messageHandler
								// ignores messages from any other source; throwables are swallowed
								// so the timer thread keeps running.
								ss.ssplg.messageHandler(ss.ssplg, msg, param);
							} catch (Throwable t) {
							}
						}
					}
				}
			}
		} catch (Throwable t) {
		}
	}
}
