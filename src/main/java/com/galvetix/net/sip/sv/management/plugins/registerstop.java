/*
 * Stops the first register thread whose uriOriginalUser equals the trimmed first parameter,
 * answering "succeeded" or "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;

import java.util.Iterator;

public class registerstop extends ManagementThread {

	public String pluginMain(String[] param) throws Exception {
		try {
			// A missing or empty first parameter fails at once, and so does any exception during
			// the search.
			if (param != null && param.length >= 1 && param[0] != null && param[0].length() > 0) {
				if (doRegisterStop(param[0])) {
					return "succeeded";
				}
			}
		}
		catch (Exception e) {
		}
		return "failed";
	}

	boolean doRegisterStop(String param0) {
		// To
		String userto = param0.trim();
		// The thread table's monitor is held for the whole scan.
		synchronized (listener.tblSIPthread) {
			Iterator itThread = listener.tblSIPthread.elements();
			while (itThread.hasNext()) {
				SIPthread thread = (SIPthread)itThread.next();
				if (thread instanceof register) {
					register threadRegister = (register)thread;
					if (userto.equals(threadRegister.uriOriginalUser)) {
						threadRegister.toDie();
						// Only the first matching thread is stopped; any other threads for the
						// same user keep running.
						return true;
					}
				}
			}
		}
		return false;
	}


}
