/*
 * Management plugin that dumps the listener's session table as text, one line per session. It runs
 * only when the listener is a SIPsvListener. The whole walk holds the table's monitor, and any
 * exception while formatting an entry makes the whole result "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

import java.util.Iterator;
import java.util.Map;

public class keycodelist
	extends ManagementThread
{
	public keycodelist()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "failed";

		try {
		do {
			if (!(listener instanceof SIPsvListener))
				break;

			// Holding the table's lock during the iteration keeps code that synchronizes on the
			// same table from changing it mid-walk.
			synchronized (SIPsvListener.listener.tblSession) {

			StringBuilder sb = new StringBuilder();

			for (Iterator it = SIPsvListener.listener.tblSession.entrySet().iterator();
				it.hasNext(); )
			{
				Object obj = it.next();
				Map.Entry entry = ( Map.Entry ) obj;

				// An entry returned by the entry-set iterator is never null in standard maps, so
				// this check only skips on unusual implementations.
				if (entry == null)
					continue;

				SessionStat ss = (SessionStat)entry.getValue();

				// Line format: "sid/sipex.sid/sipex.tid,method,phase,key". A null sipex or
				// packetInitial throws and discards the whole listing.
				sb.append(ss.sid);
				sb.append('/');
				sb.append(ss.sipex.sid);
				sb.append('/');
				sb.append(ss.sipex.tid);
				sb.append(',');
				sb.append(ss.packetInitial.requestmethod);
				sb.append(',');
				sb.append(ss.ssph.phase);
				sb.append(',');
				sb.append(((KeyStat)entry.getKey()).toString());
				sb.append('\n');
			}

			ret = sb.toString();

			} //synchronized
		} while (false);
		}
		catch( Exception e ) {
			ret = "failed";
		}

		return ret;
	}
}
