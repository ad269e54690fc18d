/*
 * Lists the RTP relays of a session picked by the given parameters, one text line per relay.
 * getList walks the source side's table and then the destination side's. getLine formats a relay
 * together with its paired sender. Sessions that are not SessionStat get only their sid and
 * toString.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexOpenFlow;

public class rtplist extends ManagementThread {

	public String pluginMain(String[] param) throws Exception {
		SIPsessionImple ses = null;
		if (param != null) {
			try {
				// If the lookup throws, ses stays null and the reply is "Invalid Index".
				ses = session.getSessionObject(param);
			}
			catch (Exception e) {
			}
			if (ses == null) {
				return "failed\r\nInvalid Index";
			}
			if (ses instanceof SessionStat) {
				return getList((SessionStat)ses);
			}
			return "sid." + ses.getSID() + " is " + ses.toString() + "\r\n";
		}
		return "failed\r\nNo Parameter";
	}

	String getList(SessionStat ses) {
		StringBuilder buffer = new StringBuilder();
		int num = ses.csSrc.tblRtpex.size();
		for (int ii = 0; ii < num; ii++) {
			RTPex rtp = (RTPex)ses.csSrc.tblRtpex.get(ii);
			if (rtp != null) {
				buffer.append(getLine(rtp));
			}
		}
		num = ses.csDst.tblRtpex.size();
		for (int ii = 0; ii < num; ii++) {
			RTPex rtp = (RTPex)ses.csDst.tblRtpex.get(ii);
			if (rtp != null) {
				// Destination relays whose sender already appears in the source table are skipped,
				// so a pair is not printed twice.
				if (!ses.csSrc.tblRtpex.contains(rtp.getSender())) {
					buffer.append(getLine(rtp));
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * The line has the form "media: target <--(stats)-- senderPort:localPort --(sender stats)-->
	 * senderTarget". OpenFlow relays put ":OpenFlow:" between the two ports. A relay without a
	 * sender prints "?:" followed by its own local port and stops there.
	 */
	String getLine(RTPex rtp) {
		StringBuilder buffer = new StringBuilder();
		MediaIndex mdx = rtp.getMediaIndex();
		if (mdx != null) {
			buffer.append(mdx.media);
			buffer.append(": ");
		} else {
			buffer.append("?: ");
		}
		AddrPort ap = rtp.getTarget();
		if (ap != null) {
			buffer.append(ap.toString());
		} else {
			buffer.append("n/a");
		}
		buffer.append(" <--(");
		// OpenFlow relays supply their own stat string. Other relays print the packet count and
		// the per-second value separated by '/'.
		if (rtp instanceof RTPexOpenFlow) {
			buffer.append(((RTPexOpenFlow)rtp).getPacketStat());
		} else {
			buffer.append(rtp.getCntPacket());
			buffer.append('/');
			buffer.append(rtp.getPacketPerSec());
		}
		if (mdx != null) {
		// The media label and content are added as "/l=…" and "/c=…", each only when present.
		if (mdx.label != null || mdx.content != null) {
			if (mdx.label != null) {
				buffer.append('/');
				buffer.append("l=");
				buffer.append(mdx.label);
			}
			if (mdx.content != null) {
				buffer.append('/');
				buffer.append("c=");
				buffer.append(mdx.content);
			}
		}
		}
		buffer.append(")-- ");
		RTPex ax = rtp.getSender();
		if (ax == null) {
			if (rtp instanceof RTPexOpenFlow) {
				buffer.append('?');
				buffer.append(':');
				buffer.append("OpenFlow");
				buffer.append(':');
			} else {
				buffer.append('?');
				buffer.append(':');
			}
			buffer.append(rtp.getLocalPort());
		} else {
			buffer.append(ax.getLocalPort());
			if (rtp instanceof RTPexOpenFlow) {
				buffer.append(':');
				buffer.append("OpenFlow");
				buffer.append(':');
			} else {
				buffer.append(':');
			}
			buffer.append(rtp.getLocalPort());
			MediaIndex mdx2 = ax.getMediaIndex();
			buffer.append(" --(");
			if (ax instanceof RTPexOpenFlow) {
				buffer.append(((RTPexOpenFlow)ax).getPacketStat());
			} else {
				buffer.append(ax.getCntPacket());
				buffer.append('/');
				buffer.append(ax.getPacketPerSec());
			}
			if (mdx2 != null) {
			if (mdx2.label != null || mdx2.content != null) {
				if (mdx2.label != null) {
					buffer.append('/');
					buffer.append("l=");
					buffer.append(mdx2.label);
				}
				if (mdx2.content != null) {
					buffer.append('/');
					buffer.append("c=");
					buffer.append(mdx2.content);
				}
			}
			}
			buffer.append(")--> ");
			ap = ax.getTarget();
			if (ap != null) {
				buffer.append(ap.toString());
			} else {
				buffer.append("n/a");
			}
		}
		buffer.append("\r\n");
		return buffer.toString();
	}

}
