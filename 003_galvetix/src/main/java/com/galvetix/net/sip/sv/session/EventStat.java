/*
 * Plain record of one SIP session's identities, caller and callee endpoints, start and end methods
 * and sequence numbers, timestamps and outcome codes, held in public mutable fields that default
 * to zero or null, with a dump method that renders them all as a framed multi-line text block.
 */
package com.galvetix.net.sip.sv.session;

import com.galvetix.net.AddrPort;

import java.util.Date;

/**
 * Session event information
 */
public class EventStat {

	public EventStat() {
	}

	public int sid = 0;

	public String username = null;

	public String usernameAuth = null;

	public String urlCaller = null;

	public String urlCallee = null;

	public String tagCaller = null;

	public String tagCallee = null;

	public AddrPort apCaller = null;

	public AddrPort apCallee = null;

	public String callid = null;

	public String methodStart = null;

	public String methodEnd = null;

	public long seqStart = 0;

	public long seqEnd = 0;

	public int senderEnd = 0;

	/**
	 * The four time fields are read as epoch milliseconds, since dump passes them to
	 * java.util.Date; 0 marks a time that is not set.
	 */
	public long timeSessionStart = 0;

	public long timeSessionEnd = 0;

	public long timeTalkStart = 0;

	public long timeTalkEnd = 0;

	public int result = 0;

	public int errorcode = 0;

	/**
	 * Dump session event information
	 * 
	 * @return Event information dump
	 */
	public String dump() {
		// apCaller and apCallee may be unset; like the other fields they then print as
		// null.
		StringBuffer sb = new StringBuffer();
		// The same separator line opens and closes each dump, so several dumps joined together
		// stay visually apart.
		sb.append("================================================\n");
		sb.append("sid: ").append(sid).append("  username: ").append(username);
		sb.append("  usernameAuth: ").append(usernameAuth).append('\n');
		sb.append("callid: ").append(callid).append('\n');
		sb.append("urlCaller: ").append(urlCaller).append("  tagCaller: ")
				.append(tagCaller).append('\n');
		sb.append("apCaller: ").append(apCaller).append('\n');
		sb.append("urlCallee: ").append(urlCallee).append("  tagCallee: ")
				.append(tagCallee).append('\n');
		sb.append("apCallee: ").append(apCallee).append('\n');
		sb.append("methodStart: ").append(methodStart);
		sb.append("  seqStart: ").append(seqStart);
		sb.append("  methodEnd: ").append(methodEnd);
		sb.append("  seqEnd: ").append(seqEnd);
		sb.append("  senderEnd: ").append(senderEnd).append('\n');
		sb.append("timeSessionStart: ");
		// Zero is treated as unset, so the label is followed directly by the newline instead of an
		// epoch date; for example, timeSessionStart 0 yields the line "timeSessionStart: ".
		if (timeSessionStart != 0) {
			sb.append(new Date(timeSessionStart));
		}
		sb.append('\n');
		sb.append("timeSessionEnd: ");
		if (timeSessionEnd != 0) {
			sb.append(new Date(timeSessionEnd));
		}
		sb.append('\n');
		sb.append("timeTalkStart: ");
		if (timeTalkStart != 0) {
			sb.append(new Date(timeTalkStart));
		}
		sb.append('\n');
		sb.append("timeTalkEnd: ");
		if (timeTalkEnd != 0) {
			sb.append(new Date(timeTalkEnd));
		}
		sb.append('\n');
		sb.append("result: ").append(result);
		sb.append("  errorcode: ").append(errorcode).append('\n');
		sb.append("================================================\n");
		return sb.toString();
	}

}
