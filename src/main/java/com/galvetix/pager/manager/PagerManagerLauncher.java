/*
 * Background thread that builds the pager settings, then runs PagerManager.init once with the
 * listener's log. The settings come from the SIP listener's environment merged with the pager ini
 * file, or from that file alone when the listener has no environment. An init error is logged and
 * ends the thread.
 */
package com.galvetix.pager.manager;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.sv.SIPsvListener;

import java.io.FileNotFoundException;

/**
 * Thread class for PagerManager initializing
 */
public class PagerManagerLauncher extends Thread 
{
	public static final String DEFAULT_FILENAME_INI = "etc/pager.ini";

	public void run ()
	{
		Envrnmt env = null;

		SIPsvListener L = SIPsvListener.listener;
		// Nothing is initialized when no listener exists yet.
		if (L == null) {
			return;
		}

		if (L.env != null) {
			env = L.env;
			String fnameHandler = L.env.getFilePath("path.work", "pager.ini.file", DEFAULT_FILENAME_INI);
			if (fnameHandler != null) {
				// loadMerge runs on the result of duplicate(). If duplicate throws, env stays
				// L.env, and a missing file is logged as a fallback to the default settings.
				try {
					env = L.env.duplicate();
					env.loadMerge(fnameHandler);
				}
				catch (Exception e) {
					if (L.log != null) {
						try {
							if (e instanceof FileNotFoundException) {
								L.log.filewriteln("pager-mgr-launcher: env : use default setting");
							}
							else {
								L.log.filewriteln("pager-mgr-launcher: env : error: " + e.toString());
							}
						}
						catch (Exception ex) {
						}
					}
				}
			}
		}
		else {
			// Without a listener environment, the default ini path is loaded directly; if that
			// fails, the thread ends without calling init.
			try {
				env = new Envrnmt(DEFAULT_FILENAME_INI);
			}
			catch (Exception e) {
				try {
					L.log.filewriteln("pager-mgr-launcher: env : error: " + e.toString());
				}
				catch (Exception ign) {
				}
				return;
			}
		}

		try {
			PagerManager.init(env, L.log);
		}
		catch (Exception e) {
			// Exceptions from init() are logged and end the thread; init() itself logs
			// the no-handler case when logging is on.
			if (L.log != null) {
				try {
					L.log.filewriteln("pager-mgr-launcher: init : error: " + e.toString());
				}
				catch (Exception ex) {
				}
			}
			return;
		}
	} 
}
