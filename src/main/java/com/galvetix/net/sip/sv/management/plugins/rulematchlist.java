/*
 * Builds a comma-separated listing of the rule matches recorded by the listener's rule table, one
 * row per match, each ending in CRLF, as the reply to a management command. pluginMain delegates
 * to makeList and turns any exception into "failed". makeList returns error text when recording is
 * off (null array) or nothing has been recorded yet. Some columns come from the session
 * statistics, filled only when the packet's session object is a SessionStat.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rule.RuleMatch;

public class rulematchlist
extends ManagementThread {
	/**
	* execute a management plugin
	* @throws Exception The caller will handle the Exception
	* @return a string containing the results of the execution of pluginMain
	*/
	public String pluginMain(String[] args) throws Exception {
		String result;

		try {
			result = makeList();

		} catch (Exception e) {
			result = "failed";
		}
		
		return result;
	}

	public String makeList() {
	    
	    // The cast assumes the listener is a SIPsvListener; a ClassCastException here reaches
	    // pluginMain, which reports "failed".
	    RuleMatch[] ruleset = ((SIPsvListener) listener).ruletbl.getRecordedRuleMatchArray();
        if (ruleset == null) {
            return "error: the mode is not enabled.";
        } else if (ruleset.length == 0) {
            return "error: no data.";
        } else {
        	StringBuilder sb = new StringBuilder();
    		for (RuleMatch rule : ruleset) {
    			SessionStat stat = null;
    			// stat stays null unless ssi is a SessionStat, and the session-only columns below
    			// stay empty in that case.
    			if (rule.sippacket.ssi != null && rule.sippacket.ssi instanceof SessionStat) {
    				stat = (SessionStat) rule.sippacket.ssi;
    			}
    			
    			sb.append(rule.id).append(',');
    			sb.append(rule.rulename).append(',');
    			sb.append(rule.sippacket.timeStamp).append(',');
    			sb.append(rule.sippacket.requestmethod).append(',');
    			if (rule.sippacket.ssi != null) sb.append(rule.sippacket.ssi.getSID());
    			sb.append(',');
    			if (rule.sippacket.apRemote != null) {
        			sb.append(rule.sippacket.apRemote.toString()).append(" (").append(rule.sippacket.transport).append(")");
    			}
    			sb.append(',');
    			if (stat != null) {
    				sb.append(rule.apCallDst.toString()).append(" (").append(stat.dstTransport).append(")");
    			}
    			sb.append(',');
    			// With a session, the AOR comes from the session's initial packet rather than from
    			// this matched packet.
    			if (stat != null) {
    				sb.append(stat.packetInitial.aor);
    			} else {
    				sb.append(rule.sippacket.aor);
    			}
    			sb.append(',');
    			if (stat != null) {
    				sb.append(stat.uriReqOutgoing);
    			}
    			sb.append(',');
    			// A reject code of zero or less leaves this column empty.
    			if (rule.rescode > 0) {
    				sb.append(rule.rescode);
    			}
    			sb.append(',');
    			sb.append(rule.sippacket.timeStampDispatchIn).append(',');
    			sb.append(rule.timeDone).append(',');
    			// All twelve fields are followed by a comma, so every row ends in ",\r\n".
    			sb.append("\r\n");
    		}
            return sb.toString();
        }
	}

}
