package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrUtil;

/**
 * threadlist.java - get thread list
 * <ul>
 * <li>*Response Body*<br>
 * Text</li>
 * <li>*Configuration Parameters*<br>
 * "_depth_","_detail_","_group_"
 * <ul>
 * <li>_depth_ : maximum depth of traverse. Default is 2.</li>
 * <li>_detail_ : flag passed to the thread dump. Default is 1.</li>
 * <li>_group_ : name of thread group. Default is null.</li>
 * </ul>
 * </li>
 * </ul>
 */
public class threadlist extends ManagementThread {

	public void run() {
		log.println("threadlist: processing.", loglevel, 1);

		Throwable anyFailure = null;
		try {
			SIPpacket packetRequest = receive();

			String status = null;
			try {
				int depth = 2;
				boolean showDaemon = true;
				String group = null;
				// With no parameters the defaults apply: depth 2, flag on and no group name.
				if (param != null) {
					// A non-numeric depth throws here, and the inner catch turns that into a
					// "failed" body.
					if (param.length >= 1)
						depth = Integer.parseInt(param[0]);

					if (param.length >= 2)
						showDaemon = StrUtil
								.detectFlag(param[1], showDaemon);

					if (param.length >= 3)
						group = param[2];
				}

				status = makeList(depth, showDaemon, group);
			} catch (Throwable t) {
				status = RESULT_FAILED + "\r\n";
				anyFailure = t;
			}

			sendResponseSession(packetRequest, null, status);
		} catch (Throwable t) {
			anyFailure = t;
		}
		close(anyFailure);
	}

	public static String makeList(int depth, boolean showDaemon, String group) {
		StringBuilder buffer = new StringBuilder();
		ThreadGroup tg = ObjectStat.findThreadGroup(group);
		// If no group is found, the response body is empty rather than an error.
		if (tg != null) {
			buffer.append(ObjectStat.dumpThreadGroup(tg, 0, depth, showDaemon));
		}

		return buffer.toString();
	}
}
