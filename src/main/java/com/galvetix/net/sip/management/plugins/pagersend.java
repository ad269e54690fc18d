/*
 * Sends one or more paging messages through PagerManager and replies with the last result's text.
 * Parameters may appear in any order: -d sets the domain, -t the timeout (default 5000) and -T the
 * repeat count. The first other value is the recipient and the second is the body; any further
 * values are ignored.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.manager.PagerManager;

/*
  Send a test paging message
 */
public class pagersend extends ManagementThread {

	public String pluginMain(String[] arrParam) throws Exception {
		try {
			if (PagerManager.isInit() == false) {
				// not initialized
				return "Manager isn't initialized yet";
			}

			// get parameter
			String sTo = null;
			String sBody = null;
			String sDomain = null;
			long iTimeout = 5000;
			int iRepeat = 0;

			// A null parameter array or a non-numeric -t or -T value throws here and ends in
			// RESULT_FAILED.
			for (String s : arrParam) {
				// parameter
				if (s.startsWith("-d")) {
					// domain
					sDomain = s.substring(2);
				} else if (s.startsWith("-t")) {
					// timeout
					iTimeout = Long.parseLong(s.substring(2));
				} else if (s.startsWith("-T")) {
					// repeat count
					iRepeat = Integer.parseInt(s.substring(2));
				} else if (sTo == null) {
					// to
					sTo = s;
				} else if (sBody == null) {
					// body
					sBody = s;
				}
			}

			// send message
			PagerResult cRes = null;
			try {
				// A repeat count of N sends N messages with a space and the index appended to the
				// body. For example, -T3 with body "hi" sends "hi 0", "hi 1" and "hi 2", and only
				// the last result is kept.
				if (iRepeat == 0) {
					cRes = PagerManager.doSendMessage(sDomain, sTo, sBody, iTimeout);
				} else {
					for (int i = 0; i < iRepeat; i++) {
						cRes = PagerManager.doSendMessage(sDomain, sTo, sBody + ' ' + i, iTimeout);
					}
				}
			} catch (Exception ee) {
				// exception at sending message
				return "Error: " + ee.toString();
			}

			// result
			if (cRes != null) {
				return cRes.toString();
			}

			// no result
			return "No Result";
		} catch (Exception ee) {
			// exception at preparing
			return RESULT_FAILED;
		}
	}
}
