/*
 * Shows a detailed, multi-line report for one recorded rule match chosen by its reference number.
 * pluginMain parses the first argument as an integer. getDetails(int) scans the listener's
 * recorded rule-match array for that id, and getDetails(RuleMatch) formats timestamps, latencies,
 * addresses, the outcome and the raw packet data. A missing or non-numeric argument, or any other
 * exception, yields "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.str.StrDate;

public class rulematchrecord
extends ManagementThread {
	/**
	* execute a management plugin
	* @throws Exception The caller will handle the Exception
	* @return a string containing the results of the execution of pluginMain
	*/
	public String pluginMain(String[] args) throws Exception {
		String result;

		try {
			// Checked before parsing so a missing argument does not reach Integer.parseInt.
			if (args == null || args.length < 1) return "failed";
			 
			// A non-numeric argument throws NumberFormatException, which the catch below turns
			// into "failed".
			int ref = Integer.parseInt(args[0]);
			result = getDetails(ref);

		} catch (Exception e) {
			result = "failed";
		}
		
		return result;
	}

	public String getDetails(int referenceNumber) {
	    
	    RuleMatch[] ruleset = ((SIPsvListener) listener).ruletbl.getRecordedRuleMatchArray();
        if (ruleset == null) {
            return "error: the mode is not enabled.";
        } else if (ruleset.length == 0) {
            return "error: no data.";
        } else {
        	// Linear scan that returns the first entry whose id matches; later entries with the
        	// same id are never shown.
        	for (int i = 0; i < ruleset.length; i++) {
        		if (ruleset[i].id == referenceNumber) {
        			return getDetails(ruleset[i]);
        		}
        	}
            return "error: invalid reference number.";
        }
	}
	
	public String getDetails(RuleMatch rule) {
		StringBuilder sb = new StringBuilder();
		
		SessionStat stat = null;
		// The session-only lines below print "n/a" or are left out when ssi is not a SessionStat.
		if (rule.sippacket.ssi != null && rule.sippacket.ssi instanceof SessionStat) {
			stat = (SessionStat) rule.sippacket.ssi;
		}

		sb.append("Reference#: ");
		sb.append(rule.id);
		sb.append("\nRuleName: ");
		sb.append(rule.rulename);
		sb.append("\nTimeStamp-Listener: ");
		sb.append(StrDate.dateSimple(rule.sippacket.timeStamp));
		sb.append("\nTimeStamp-Dispatcher: ");
		sb.append(StrDate.dateSimple(rule.sippacket.timeStampDispatchIn));
		// Listener-to-dispatcher delay; for example, timeStamp 1000 and timeStampDispatchIn 1012
		// prints "(12ms)".
		sb.append(" (").append((rule.sippacket.timeStampDispatchIn-rule.sippacket.timeStamp)).append("ms)");
		sb.append("\nTimeStamp-Matched: ");
		sb.append(StrDate.dateSimple(rule.timeDone));
		// Delay from dispatch until the rule matched, measured the same way as the line above.
		sb.append(" (").append((rule.timeDone-rule.sippacket.timeStampDispatchIn)).append("ms)");
		sb.append("\nSID: ");
		if (rule.sippacket.ssi != null)
			sb.append(rule.sippacket.ssi.getSID());
		else
			sb.append("n/a");
		sb.append("\nSourceIP: ");
		if (rule.sippacket.apRemote != null) {
			sb.append(rule.sippacket.apRemote.toString()).append(" (").append(rule.sippacket.transport).append(")");
		} else {
			sb.append("n/a");
		}
		sb.append("\nDestIP: ");
		if (stat != null) {
			sb.append(rule.apCallDst.toString()).append(" (").append(stat.dstTransport).append(")");
		} else {
			sb.append("n/a");
		}
		// Only one outcome line is printed, in priority order: reject code first, then the
		// management action, then the session plugin name.
		if (rule.rescode > 0) {
			sb.append("\nRejectCode: ");
			sb.append(rule.rescode);
		} else if (rule.action != null) {
			sb.append("\nManagement-Plugin: ");
			sb.append(rule.action);
		} else if (stat != null && stat.namePlugin != null) {
			sb.append("\nSession-Plugin: ");
			sb.append(stat.namePlugin);
		}
		// With a session, the session's initial packet is shown as incoming and the matched packet
		// as outgoing; without one, the matched packet is shown as incoming.
		if (stat != null) {
			sb.append("\nIncomingPacket:------------------------------------------------------------\n");
			// new String(byte[]) decodes the packet bytes with the platform default charset.
			sb.append(new String(stat.packetInitial.getData()));
			sb.append("\nOutgoingPacket:------------------------------------------------------------\n");
			sb.append(new String(rule.sippacket.getData()));
		} else {
			sb.append("\nIncomingPacket:------------------------------------------------------------\n");
			sb.append(new String(rule.sippacket.getData()));
		}
		sb.append("\n------------------------------------------------------------\n");
		
        return sb.toString();
	}
	
}
