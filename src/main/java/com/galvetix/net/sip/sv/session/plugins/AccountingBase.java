/*
 * Reports whether a flow id has live (not on hold) media and totals its packet counts, checking
 * the source and then the destination side of the session's RTP tables.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.sv.rtp.RTPex;

public class AccountingBase extends InviteSession
{
	public boolean isServing(String fid)
	{
		RTPex rtpex = ss.csSrc.tblRtpex.get(fid);

		if (rtpex != null && !rtpex.isOnHold())
			{return true;}

		rtpex = ss.csDst.tblRtpex.get(fid);

		if (rtpex != null && !rtpex.isOnHold())
			{return true;}

		return false;
	}

	public long getPacketCounts(String fid)
	{
		long cnt = 0;
		RTPex rtpex = null;
		// Each call gets the previous entry back, so the loop adds up every entry the table yields
		// for fid until it returns null.
		while ((rtpex = ss.csSrc.tblRtpex.get(fid, rtpex)) != null)
			{cnt += rtpex.getCntPacket();}

		while ((rtpex = ss.csDst.tblRtpex.get(fid, rtpex)) != null)
			{cnt += rtpex.getCntPacket();}

		return cnt;
	}
}
