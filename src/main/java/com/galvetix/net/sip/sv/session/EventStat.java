/*
 * Collects one session's event data (user names, caller and callee URLs, tags and addresses,
 * Call-ID, start and end method and sequence, timestamps, result and final code) as public mutable
 * fields that callers fill in directly. dump renders them as a CRLF-separated text block between
 * two separator lines.
 */
package com.galvetix.net.sip.sv.session;

import com.galvetix.net.AddrPort;
import com.galvetix.str.StrDate;

//
// Information used by controlling by Event.
//
public class EventStat {

	public int sid = 0;
	
	public String username = null; // username of authentication 
	public String usernameAuth = null; // Authentication="user" parameter
	
	public String urlCaller = null;	// telnumber@domain
	public String urlCallee = null;	// telnumber@domain
	public String tagCaller = null;
	public String tagCallee = null;
	
	public AddrPort apCaller = null;
	public AddrPort apCallee = null;

	public String callid = null;
	
	public String methodStart = null;
	public String methodEnd = null;

	public long seqStart = 0;
	public long seqEnd = 0;
	
	public int senderEnd = 0; // 1: src, 2: dst
	
	/**
	 * Every time field uses 0 to mean not set, which dump relies on to decide whether to format
	 * it.
	 */
	public long timeRequestReceive = 0; // time receiving the request
	public long timeSessionStart = 0; // session start time
	public long timeSessionEnd = 0; // session end time
	public long timeRingStart = 0; // ring start time
	public long timeTalkStart = 0; // talk start time
	public long timeTalkEnd = 0; // talk end time

	public int result = 0; // session result (6: on the way)
	public int errorcode = 0; // final response code

	// Dump information
	public String dump() {
		// Each label starts a new CRLF line; null strings and addresses are appended by
		// StringBuilder as the text null.
		StringBuilder buf = new StringBuilder();
		buf.append("\r\n================================================\r\n");
		buf.append("sid: ").append(sid).append("  username: ").append(username)
				.append("  usernameAuth: ").append(usernameAuth);
		buf.append("\r\ncallid: ").append(callid);
		buf.append("\r\nurlCaller: ").append(urlCaller).append("  tagCaller: ")
				.append(tagCaller);
		buf.append("\r\napCaller: ").append(apCaller);
		buf.append("\r\nurlCallee: ").append(urlCallee).append("  tagCallee: ")
				.append(tagCallee);
		buf.append("\r\napCallee: ").append(apCallee);
		buf.append("\r\nmethodStart: ").append(methodStart).append("  seqStart: ")
				.append(seqStart).append("  methodEnd: ").append(methodEnd)
				.append("  seqEnd: ").append(seqEnd).append("  senderEnd: ")
				.append(senderEnd);
		// A timestamp is formatted with StrDate.dateSimple only when non-zero, so an unset time
		// leaves the label bare: timeRingStart of 0 gives the line "timeRingStart: " with nothing
		// after it.
		buf.append("\r\ntimeSessionStart: ");
		if (timeSessionStart != 0)
				buf.append(StrDate.dateSimple(timeSessionStart)); 
		buf.append("\r\ntimeSessionEnd: ");
		if (timeSessionEnd != 0)
				buf.append(StrDate.dateSimple(timeSessionEnd));
		buf.append("\r\ntimeRingStart: ");
		if (timeRingStart != 0)
				buf.append(StrDate.dateSimple(timeRingStart));
		buf.append("\r\ntimeTalkStart: ");
		if (timeTalkStart != 0)
				buf.append(StrDate.dateSimple(timeTalkStart));
		buf.append("\r\ntimeTalkEnd: ");
		if (timeTalkEnd != 0)
				buf.append(StrDate.dateSimple(timeTalkEnd));
		buf.append("\r\nresult: ").append(result).append("  errorcode: ")
				.append(errorcode);
		buf.append("\r\n================================================\r\n");
		return buf.toString();
	}
	
	

}
