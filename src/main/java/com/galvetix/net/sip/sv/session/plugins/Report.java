/*
 * Writes one comma-separated load line to the log file when a talk starts while the active INVITE
 * count is a multiple of ten. The line holds edition, session, thread, memory, packet, dispatcher
 * and error figures, plus the milliseconds since the previous line.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.common.ErrorInfo;
import com.galvetix.common.ObjectStat;
import com.galvetix.common.VmStat;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.session.EventStat;

public class Report extends InviteSession
{
	static long	timeReport = 0;
	static int	pid = VmStat.getPID();

	public void eventTalkStart(EventStat es)
	{
		// Locking the listener's thread table makes reports from this method run one at a time, so
		// timeReport is read and updated consistently.
		synchronized(listener.tblSIPthread)
		{
			if(SessionStat.cntActiveInvite%10 == 0)
			{
				long current = 0;
				StringBuilder buf = new StringBuilder();
				buf.append("report, ");
				if(SvInfo.edition == 5)		buf.append("ADV, ");
				else							buf.append("STD, ");
				buf.append(SessionStat.cntActiveInvite);
				buf.append(", ");
				buf.append(SIPex.cntActiveSIPex);
				buf.append(", ");
				buf.append(Thread.activeCount());
				buf.append(", ");
				buf.append(ObjectStat.getUsedMemorySize());
				buf.append(", ");
				buf.append(listener.cntPacket);
				buf.append(", ");
				buf.append(listener.getStackSizeInDispatcher());
				buf.append(", ");
				buf.append(ErrorInfo.getErrorCount());
				buf.append(", ");
				current = System.currentTimeMillis();
				// The first report prints 0 because timeReport starts at 0.
				if(timeReport > 0)		buf.append(current - timeReport);
				else					buf.append('0');
				timeReport = current;
				buf.append(", ");
				buf.append("\n");
				log.filewrite(buf.toString());
			}
		}
	}
}
