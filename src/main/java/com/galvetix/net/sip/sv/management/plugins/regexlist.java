/*
 * Management plugin that lists the registerex threads in the listener's SIP thread table, one CSV
 * line per thread. makeList walks the table while holding its lock and skips entries of any other
 * type. pluginMain turns any exception into "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrDate;

import java.util.Iterator;

public class regexlist
	extends ManagementThread
{
	public regexlist()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "failed";

		try {
			ret = makeList();

		} catch( Exception e ) {
			ret = "failed";
		}

		return ret;
	}

	public String makeList()
	{
		StringBuilder sb = new StringBuilder();

		do {
			registerex thread;
			Object obj;
			// Read once before the loop, so every row's elapsed time is measured from the same
			// instant.
			long now = System.currentTimeMillis();

			// Holding the table's monitor keeps code that locks the same table from adding or
			// removing threads during the walk.
			synchronized(listener.tblSIPthread) {
				Iterator it = listener.tblSIPthread.elements();
				for (; it.hasNext(); ) {
					obj = it.next();
					if (obj instanceof registerex) {
						thread = (registerex)obj;

						// A leading "*" marks threads flagged as pre-created.
						if (thread.bPreCreated)
							sb.append('*');

						// Row format: mid, request count, stacked packet count, peak request
						// count, "wait" or "busy", elapsed time since timeStart. Example:
						// "*3,12,0,4,wait,<elapsed>".
						sb.append(thread.mid);
						sb.append(',');
						sb.append(thread.cntRequest);
						sb.append(',');
						sb.append(thread.sizeStackedPacket());
						sb.append(',');
						sb.append(thread.cntPeakRequest);
						sb.append(',');
						sb.append((thread.bWaitPacket ? "wait" : "busy"));
						sb.append(',');
						// Elapsed time is now minus the thread's start time, formatted by
						// StrDate.timeLength.
						sb.append(StrDate.timeLength(now-thread.timeStart));
						sb.append("\r\n");
					}
				}
			}

		} while (false);

		return sb.toString();
	}
}
