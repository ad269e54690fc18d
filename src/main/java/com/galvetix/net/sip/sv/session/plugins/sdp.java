/*
 * Appends configured SDP attributes to every media description of a packet's SDP body, then hands
 * the packet to InviteSession.invokeProc.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;

/**
 * Session plug-in that add the specified SDP attributes to the message bodies in INVITE.
 */
public class sdp extends InviteSession
{
	public boolean invokeProc(ClientStat stat, SIPpacket sp) throws Exception
	{	
		if (sp != null)
		{
			Content content = Content.getContent(sp.getContent(), "application/sdp");
			if (content != null)
			{
				Sdp sdp = (Sdp)content;
				if(sdp.tblDescMedia != null) {
					int listsize = sdp.tblDescMedia.size();
					for (int index = 0 ; index < listsize ; index++)
					{
						MediaDescription md = sdp.tblDescMedia.get(index);
						// Capacity 7 covers "sdp." and ".a."; keys are read as sdp.<media>.a.1, .2
						// and on until the first missing one, with no check for attributes already
						// present.
						StringBuilder sb = new StringBuilder(7 + md.medianame.length());
						sb.append("sdp.");
						sb.append(md.medianame);
						sb.append(".a.");
						String propid = sb.toString();
						int attrno = 1;
						for(String value ; (value = ss.env.getStr(propid+attrno))!=null ; attrno++) {
							md.addValue('a', new StringBuilder("a=").append(value).toString());
						}
					}
				}
			}
		}
		return super.invokeProc(stat, sp);
	}
}
