/*
 * Answers media questions about a call for InviteSession subclasses. Both methods look up the
 * Call-ID's RTPex entry in ss.csSrc.tblRtpex and ss.csDst.tblRtpex, and a side with no entry is
 * skipped.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.sv.rtp.RTPex;

public class AccountingBase extends InviteSession {

	/**
	 * True if either side's entry exists and is not on hold, so an unknown Call-ID gives false.
	 */
	public boolean isServing(String callid) {
		RTPex rtpex;
		rtpex = (RTPex) ss.csSrc.tblRtpex.get(callid);
		if (rtpex != null && !rtpex.bOnHold) {
			return true;
		}
		rtpex = (RTPex) ss.csDst.tblRtpex.get(callid);
		if (rtpex != null && !rtpex.bOnHold) {
			return true;
		}
		return false;
	}

	/**
	 * Sums cntPacket over both sides, so an unknown Call-ID gives 0.
	 */
	public long getPacketCounts(String callid) {
		long cnt = 0;
		RTPex rtpex;
		rtpex = (RTPex) ss.csSrc.tblRtpex.get(callid);
		if (rtpex != null) {
			cnt += rtpex.cntPacket;
		}
		rtpex = (RTPex) ss.csDst.tblRtpex.get(callid);
		if (rtpex != null) {
			cnt += rtpex.cntPacket;
		}
		return cnt;
	}
}
