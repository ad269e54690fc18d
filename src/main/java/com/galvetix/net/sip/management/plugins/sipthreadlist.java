/*
 * Lists every SIP thread in the listener's thread table, one comma-separated line each. A line
 * holds the tid, session id, class, reference count, queued packets, state, thread status and
 * uptime. A total count follows the lines.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrDate;

import java.util.Iterator;

public class sipthreadlist extends ManagementThread {
	public String pluginMain(String[] params) throws Exception {
		try {
			return makeList();
		}
		catch (Exception ex) { }
		return RESULT_FAILED;
	}


	public String makeList() {
		StringBuilder result = new StringBuilder();

		long timeCurrent = System.currentTimeMillis();
		int cntSIPthread = 0;

		result.append("#TID, SID, ClassName, NumberOfReferenced, StackedPackets, Status, ThreadStat, Length");
		result.append("\r\n");

		// Iterates while holding the thread table's lock.
		synchronized (listener.tblSIPthread) {
			for (Iterator iter = listener.tblSIPthread.elements(); iter.hasNext(); ) {
				SIPthread sip = (SIPthread) iter.next();
				if (sip != null) {
					result.append(sip.tid);
					result.append(", ");
					result.append(sip.sid);
					result.append(", ");
					result.append(ObjectStat.getClassName(sip));
					result.append(", ");
					// Shows one less than cntReferenced. A thread with cntReferenced 1 shows 0 and
					// is reported as Empty.
					int ref = sip.cntReferenced - 1;
					result.append(ref);
					result.append(", ");
					result.append(sip.sizeStackedPacket());
					result.append(", ");
					if (ref > 0) {
						result.append("Assigned-");
					}
					else {
						result.append("Empty-");
					}
					result.append(sip.bWaitPacket ? "Wait" : "Busy");
					result.append(", ");
					result.append(sip.getThreadStat());
					result.append(", ");
					result.append(StrDate.timeLength(timeCurrent - sip.timeStart));
					result.append("\r\n");
					// Null entries are skipped and not counted in the total.
					++cntSIPthread;
				}
			}
		}
		result.append("total-SIP-thread= ");
		result.append(cntSIPthread);
		result.append("\r\n");
		return result.toString();
	}

}
