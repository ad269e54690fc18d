/*
 * Holds the shared conversion from a pager result code to a SIP response status, used by the
 * PagerRauland subclass, which also overrides the empty run method.
 */
package com.galvetix.pager.manager.management;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.pager.PagerResult;

public class Pager extends ManagementThread 
{

	public void run() {
	}

	/**
	 * convert from PagerResult to SIP Response Code
	 */
	static public int doConvertResponse(PagerResult res) {
		// A null res throws NullPointerException when its code field is read.
		if (res.code == PagerResult.RESULT_SUCCEEDED) {
			return 200;
		} else if (res.code == PagerResult.RESULT_TIMEOUT) {
			return 408;
		} else if (res.code == PagerResult.RESULT_TEMP_NOT_DELIVER) {
			return 480;
		} else if (res.code == PagerResult.RESULT_NOT_FOUND) {
			return 404;
		} else if (res.code == PagerResult.RESULT_TEMP_UNAVAILABLE) {
			// Both temporary failures give 480.
			return 480;
		} else if (res.code == PagerResult.RESULT_INTERNAL_CONNECTION_TIMEOUT) {
			return 504;
		} else if (res.code == PagerResult.RESULT_INTERNAL_CONNECTION_ERROR) {
			return 502;
		} else if (res.code == PagerResult.RESULT_OTHER_INTERNAL_ERROR) {
			return 500;
		} else {
			// Any code not listed above, including any unknown code, falls back to 400.
			return 400;
		}
	}
}
