package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.pager.manager.PagerManager;

/*
  Get the current list of tap handlers the tap manager manages
 */
public class pagerhandlerlist extends ManagementThread {

	/**
	 * "-d" as the first parameter is passed through as true. Any exception becomes "failed".
	 */
	public String pluginMain(String[] arrParam) throws Exception {
		try {
			if (PagerManager.isInit() == false) {
				// not initialized
				return "Manager isn't initialized yet";
			}

			// get handler list
			String res = PagerManager.makeHandlerList((arrParam != null) && (arrParam.length > 0) && (arrParam[0].equals("-d")));

			// return it if valid 
			if (res != null) {
				return res;
			}

			// no handler list
			return "No valid handler";
		} catch (Exception ee) {
			// exception
			return RESULT_FAILED;
		}
	}

}
