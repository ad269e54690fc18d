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
		if (res.code == 0) {
			return 200;
		} else if (res.code == 101) {
			return 408;
		} else if (res.code == 102) {
			return 480;
		} else if (res.code == 103) {
			return 404;
		} else if (res.code == 104) {
			return 480;
		} else if (res.code == 212) {
			return 504;
		} else if (res.code == 213) {
			return 502;
		} else if (res.code == 214) {
			return 500;
		} else {
			return 400;
		}
	}
}
