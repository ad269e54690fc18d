package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.common.SIPsessionTable;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rtp.RTPex;

/**
 * Joins the parties of two sessions through the RTP relay (joinClient, SIPclient.doJoin).
 *  join callid0 side0 callid1 side1 conference
 * The RTP of the named side of one session goes to the named side of the other and back; the
 * party on the other side of each session drops out of the media path. There is no media mixer,
 * so a conference is joined the same way.
 */
public class join extends ManagementThread {

	@Override
	public String pluginMain(String[] param) throws Exception {
		ClientStat cs0 = getClientStat(param[0], Integer.parseInt(param[1]));
		ClientStat cs1 = getClientStat(param[2], Integer.parseInt(param[3]));
		boolean bConference = Boolean.valueOf(param[4]).booleanValue();
		if (cs0 == null || cs1 == null || cs0.tblRtpex == null || cs1.tblRtpex == null)
			return "failed\r\nNo Session or No RTP relay";

		// Each relay in a side's table sends to that side; its sender receives what that side
		// sends. The two senders are paired and each one is aimed at the party of the other.
		int cnt = 0;
		for (int i = 0; i < cs0.tblRtpex.size(); i++) {
			RTPex rtp0 = (RTPex)cs0.tblRtpex.get(i);
			RTPex rtp1 = cs1.tblRtpex.get(rtp0.getMediaStat().medianame);
			RTPex in0 = rtp0.getSender(), in1 = rtp1 != null ? rtp1.getSender() : null;
			if (in0 == null || in1 == null)
				continue;
			in0.setSender(in1);
			in1.setSender(in0);
			in0.setTarget(rtp1.getTarget(), null, false, 0);
			in1.setTarget(rtp0.getTarget(), null, false, 0);
			cnt++;
		}
		log.println("join: " + param[0] + " & " + param[2] + " conference=" + bConference + " media=" + cnt, loglevel, 1);
		return cnt > 0 ? RESULT_SUCCEEDED : "failed\r\nNo RTP relay";
	}

	/** The side (SIPsession.SIDE_CALL_*) of the first session with the Call-ID. */
	static ClientStat getClientStat(String callid, int side) {
		SIPsessionTable tbl = SIPsvListener.listener.tblSession;
		for (SIPsessionRecord r = tbl.getFirstRecord(); r != null; r = tbl.getNext(r, null)) {
			if (r instanceof SessionStat && callid.equals(((SessionStat)r).callid))
				return side == SIPsession.SIDE_CALL_SOURCE ? ((SessionStat)r).csSrc : ((SessionStat)r).csDst;
		}
		return null;
	}
}
