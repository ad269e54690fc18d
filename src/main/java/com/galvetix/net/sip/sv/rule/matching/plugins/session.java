/*
 * Rule-matching functions that report session counters as decimal strings; their arguments, packet
 * and properties are ignored.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SessionStat;

import java.util.Properties;

/**
 * session internal plugin class
 */
public class session {
// static members ------------------------------------------------------------
  public static String sid(String[] args, SIPpacket sip, Properties prop)
                                                    throws Exception {
    // Reports one past SIPex.sidLatest, so 41 gives "42". Nothing is reserved, so repeated calls
    // return the same value until sidLatest changes.
    return Long.toString(SIPex.sidLatest + 1L);
  }    
    
  public static String active(String[] args, SIPpacket sip, Properties prop)
    throws Exception {
    // This is the current active INVITE count; peak reads the highest value recorded.
    return Integer.toString(SessionStat.cntActiveInvite);
  }

  public static String total(String[] args, SIPpacket sip, Properties prop)
    throws Exception {
    return Integer.toString(SessionStat.cntInvite);
  }

  public static String peak(String[] args, SIPpacket sip, Properties prop)
    throws Exception {
    return Integer.toString(SessionStat.cntActiveInvitePeak);
  }
}
