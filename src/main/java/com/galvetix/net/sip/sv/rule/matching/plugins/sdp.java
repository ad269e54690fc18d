/*
 * doDispatch finds the media description named by md in the packet's application/sdp body. It
 * returns the value for key args[0], falling back to the session-level description. It returns
 * null when args[0] is missing, there is no SDP body, or no media description matches md.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.sip.SIPpacket;

import java.util.Properties;

/**
 * sdp internal plugin class
 */
public class sdp {
// static members ------------------------------------------------------------
  public static String doDispatch (String md, String[] args, SIPpacket sip, Properties prop)
                                                               throws Exception {
    if (args == null || args[0] == null) return null;
    Sdp sdp = (Sdp)Content.getContent(sip.getContent(), "application/sdp");
    if (sdp != null) {
      MediaDescription desc = sdp.takeMediaDesc(md);
      if (desc != null) {
        String val = desc.getValue(args[0]);
        // The session-level fallback is reached only when the media description exists.
        if (val == null) val = sdp.descSession.getValue(args[0]);
        return val;
      }
    }
    return null;
  }
}
