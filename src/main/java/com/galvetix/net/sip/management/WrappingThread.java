package com.galvetix.net.sip.management;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.sv.rule.RuleMatch;

/**
 * Management plugin that wraps a running session thread: the first parameter is the SID of the
 * session. The wrapper takes the session's place in tblSIPthread, so the packets of its Call-ID
 * reach the wrapper (runImple of the plugin), which hands them on to thWrapped. The management
 * request itself is answered at once; close() puts the session back.
 */
public class WrappingThread extends ManagementThread {

	@Override
	public boolean init(String callid, String cmd, SIPpacket packet, SIPlistener listener, Envrnmt env, RuleMatch rulematch) throws Exception {
		if (!super.init(callid, cmd, packet, listener, env, rulematch)) return false;
		if (param == null || param.length == 0) return false;
		thWrapped = listener.getSessionThread(Long.parseLong(param[0].trim()));
		if (thWrapped == null || thWrapped.callid == null) return false;
		synchronized (tblSIPthread) {
			tblSIPthread.removeKey(thWrapped.callid);
			tblSIPthread.put(thWrapped.callid, this);
		}
		return true;
	}

	@Override
	public void put(SIPpacket packet) {
		if (packet.sign == SIPpacket.SIGN_REQUEST && packet.hashrequest == SIPheader.REQ_MANAGEMENT && packet.callid != null && packet.callid.equals(callid)) {
			try { sendResponse(packet, 200, null, null, true); } catch (Exception e) {}
			return;
		}
		super.put(packet);
	}

	@Override
	public void close(Throwable e) {
		SIPthread th = thWrapped;
		if (th != null && tblSIPthread != null && th.callid != null) {
			synchronized (tblSIPthread) {
				if (tblSIPthread.get(th.callid) == this) {
					tblSIPthread.removeKey(th.callid);
					if (th.isRunning()) tblSIPthread.put(th.callid, th);
				}
			}
		}
		super.close(e);
	}
}
