package com.galvetix.net.radius;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.session.EventStat;
import com.galvetix.net.sip.sv.session.plugins.AccountingBase;

/**
 * Accounting plugin that sends a RADIUS start record (typeStat 1) when talk starts and a stop
 * record (typeStat 2) when talk ends. The static sendStop methods send stop records for calls that
 * ended without a talk event. Every entry point returns early unless this node is the primary of a
 * mirrored pair.
 */
public class RadiusAcct extends AccountingBase
{

	/**
	 * Set at talk start when radius.same.remote-address is on, which is the default. Once set,
	 * this class never resets it, so every later stop record from this instance reports this
	 * address.
	 */
	AddrPort apOriginalCallee = null;
	

	/**
	 * eventTalkStart
	 *    Sends the RADIUS accounting start record when the talk starts.
	 *    
	 *  @param eventStat		Event information
	 *                       	
	 */
	@Override
	public void eventTalkStart(EventStat eventStat)
	{
		// With mirroring, only the primary sends accounting, so a mirrored pair does not report
		// the same call twice.
		if(SIPsvListener.listener.mirroring != null) {
			if(!SIPsvListener.listener.mirroring.bPrimary) return;
		}

		if(loglevel.Require(64))
			log.println("\nRadiusAcct: eventTalkStart: sid=" + ss.sid, loglevel, 64);

		AcctParam param = new AcctParam();
		
		// 1 marks a start record, and every stop path uses 2.
		param.typeStat  = AcctParam.ACCT_STAT_START;

		// User-Name
		//   authenticated name if available
		if(eventStat.usernameAuth != null) {
			param.nameUser = eventStat.usernameAuth;
		} else {
			param.nameUser = eventStat.username;
		}
		
		// Caller URI
		param.uriCaller = eventStat.urlCaller;


		// Callee URI
		param.uriCalled = eventStat.urlCallee;
		
		// Request-URI of the initial (incoming) and outgoing INVITE
		param.urlReqIncoming = ss.packetInitial.aor;
		param.urlReqOutgoing = ss.uriReqOutgoing;
		  
		// user part from the From header (incoming / outgoing)
		param.numSrcIn  = SIPprotocol.getUserPart(ss.srcFrom);
		if(ss.dstFrom != null) {
			param.numSrcOut = SIPprotocol.getUserPart(ss.dstFrom);
		} else {
			// With no outgoing From recorded, the outgoing number is the same as the incoming one.
			param.numSrcOut = param.numSrcIn;
		}

		// user part from the To header (incoming / outgoing)
		param.numDstIn  = SIPprotocol.getUserPart(ss.srcTo);
		// With no outgoing To recorded, the outgoing number is the same as the incoming one.
		if(ss.dstTo != null) {
			param.numDstOut = SIPprotocol.getUserPart(ss.dstTo);
		} else {
			param.numDstOut = param.numDstIn;
		}

		//The physical source address of the packet that NS received
		//e.g. "192.168.59.50"
		param.apSrc = eventStat.apCaller;
		
		//The physical destination address of the packet that NS send
		//e.g. "192.168.59.50"
		param.apDst = eventStat.apCallee;
		
		// Remember the original callee address so the stop record
		// reports the same remote address even after a transfer.
		if(env.getFlag("radius.same.remote-address", true)){
			apOriginalCallee = eventStat.apCallee;
		}

		//Timestamps of session start, talk start in Java format i.e. in milliseconds since 01/01/1970   
		param.timeSessionStart = eventStat.timeSessionStart;
		param.timeTalkStart = eventStat.timeTalkStart;

		//Post-Dial-Delay in milliseconds.  timeRingStart - timeRequestReceive
		param.lenPdd = eventStat.timeRingStart - this.eventStat.timeRequestReceive;
		
		//Method name
		param.nameMethod = eventStat.methodStart;
				
		//Method ID
		param.idMethod = 0;
	
		//Response code
		param.codeResponse = 200;
		
		//Call-ID header
		param.callid = eventStat.callid;
		
		//CSeq header
		param.cseq = eventStat.seqStart;
		
		//To and From header tags
		param.tagTo  =	eventStat.tagCallee;	// To	
		param.tagFrom = eventStat.tagCaller;	// From
		
		//Original Call-ID (i.e. Call-ID as sent by originating phone).
		param.callidOriginal =	ss.packetInitial.callid;
		
		// A failure to send is only logged, and the credit-time scheduling below still runs.
		try {
			new AcctRequest(param, env, log, this).start();
		} catch (Exception ex){
			log.println(ex, loglevel, 8);
		}
		//Schedule termination when the user record has a credit time
		if(env.getFlag("radius.schedule.terminate", true) && 	
				ss.rulematch.authresult != null &&
				ss.rulematch.authresult.usrrecord != null) {
			// A credit time of zero or less schedules no termination.
			if (ss.rulematch.authresult.usrrecord.lenCreditTime > 0) {
				log.println("\nRadiusAcct: Credit-Time=" + ss.rulematch.authresult.usrrecord.lenCreditTime, 
					loglevel, 16); 
				setScheduleTerminate(ss.rulematch.authresult.usrrecord.lenCreditTime);
			}
		}
	} //eventTalkStart
	
	/**
	 * Sends the RADIUS accounting stop record when the talk ends.
	 *    
	 *  @param eventStat		Event information
	 */
	@Override
	public void eventTalkEnd(EventStat eventStat)
	{
		if(SIPsvListener.listener.mirroring != null) {
			if(!SIPsvListener.listener.mirroring.bPrimary) return;
		}

		if(loglevel.Require(64))
			log.println("\nRadiusAcct: eventTalkEnd: sid=" + ss.sid, loglevel, 64);

		AcctParam param = new AcctParam();

		param.typeStat = AcctParam.ACCT_STAT_STOP;	

		// User-Name
		//   authenticated name if available
		if(eventStat.usernameAuth != null) {
			param.nameUser = eventStat.usernameAuth;
		} else {
			param.nameUser = eventStat.username;
		}
		
		// Caller URI
		param.uriCaller = eventStat.urlCaller;

		// Callee URI
		param.uriCalled = eventStat.urlCallee;

		
		// Request-URI of the initial (incoming) and outgoing INVITE
		param.urlReqIncoming = ss.packetInitial.aor;
		param.urlReqOutgoing = ss.uriReqOutgoing;

		
		// user part from the From header (incoming / outgoing)
		param.numSrcIn  = SIPprotocol.getUserPart(ss.srcFrom);
		if(ss.dstFrom != null) {
			param.numSrcOut = SIPprotocol.getUserPart(ss.dstFrom);
		} else {
			param.numSrcOut = param.numSrcIn;
		}

		// user part from the To header (incoming / outgoing)
		param.numDstIn  = SIPprotocol.getUserPart(ss.srcTo);
		if(ss.dstTo != null) {
			param.numDstOut = SIPprotocol.getUserPart(ss.dstTo);
		} else {
			param.numDstOut = param.numDstIn;
		}

		//The physical source address of the packet that NS received
		//e.g. "192.168.59.50"
		param.apSrc = eventStat.apCaller;
		
		//The physical destination address of the packet that NS send
		//e.g. "192.168.59.50"
		//Use the original callee if remembered at talk start,
		//otherwise the current callee. 
		if(apOriginalCallee != null){
			// Keeps the stop record's remote address the same as the start record's, even if the
			// callee changed in between.
			param.apDst = apOriginalCallee;
		} else {
			param.apDst = eventStat.apCallee;
		}


		//Timestamps of session start, talk start, talk end in Java format i.e. in milliseconds since 01/01/1970   
		param.timeSessionStart = eventStat.timeSessionStart;
		param.timeTalkStart = eventStat.timeTalkStart;
		param.timeTalkEnd = eventStat.timeTalkEnd;

		//SIP Session length in milliseconds
		if ((eventStat.timeTalkStart > 0) && (eventStat.timeTalkEnd > 0)){
			// Set only when both timestamps are positive. For example, talk start 1000 and talk
			// end 61000 give 60000 ms. Otherwise the AcctParam default is kept.
			param.lenSession = eventStat.timeTalkEnd - eventStat.timeTalkStart;
		}

		//PDD not set yet (e.g. the caller hangs up while ringing): 
		//take it from ring start, or from talk end if there was no ringing. 
		if(param.lenPdd < 0){
			// Example: request received at 1000 and ringing at 3500 give a PDD of 2500 ms. With no
			// ring time, the delay runs up to talk end instead.
			if (eventStat.timeRingStart > 0){
				param.lenPdd = eventStat.timeRingStart - this.eventStat.timeRequestReceive;
			}else{
				param.lenPdd = eventStat.timeTalkEnd-this.eventStat.timeRequestReceive;
			}
		}
		
		//Method name
		param.nameMethod = eventStat.methodEnd;
		
		//Method ID
		if(eventStat.methodEnd.compareTo("CANCEL") == 0){
			// CANCEL is reported with method ID 3, and every other ending method with 1. This
			// compareTo requires methodEnd to be non-null.
			param.idMethod = 3;
		} else {
			param.idMethod = 1;
		}
	
		//Response code
		param.codeResponse = 200;
		
		//Call-ID header
		param.callid = eventStat.callid;
		
		//CSeq number
		param.cseq = eventStat.seqEnd;
		
		//To and From header tags
		param.tagTo = eventStat.tagCallee;
		param.tagFrom = eventStat.tagCaller;
		
		//Original Call-ID (i.e. Call-ID as sent by originating phone).
		param.callidOriginal =	ss.packetInitial.callid;

		//Cause-Terminate handling 
		if(eventStat.result == SessionPhase.RESULT_SUCCESS) {
			// Maps the session result to a Cause-Terminate value: 0 to 1, 1 to 3 to 3, 4 to 5, 5
			// to 6 and 6 to 15. Any other result leaves the AcctParam default.
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_USER_REQUEST;
		} else if(eventStat.result > SessionPhase.RESULT_SUCCESS &&  eventStat.result < SessionPhase.RESULT_TIMEOUT) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_LOST_SERVICE;
		}
		else if(eventStat.result == SessionPhase.RESULT_TIMEOUT) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SESSION_TIMEOUT;
		} else if(eventStat.result == SessionPhase.RESULT_SYS_DIS) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_ADMIN_RESET;
		} else if(eventStat.result == SessionPhase.RESULT_UNDEFINED) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SERVICE_UNAVAILABLE;
		}

		//Send RADIUS request
		try {
			new AcctRequest(param, env, log, this).start();
		} catch (Exception ex){
			log.println(ex, loglevel, 8);
		}
	} 


	/**
	 * Only logs at level 64. Any statType other than 1 is labelled End, and only results 5, 6 and
	 * 10 are labelled as success.
	 */
	void radiusresult(int statType, byte result)
	{
		if(loglevel.Require(64)){
			StringBuilder sb = new StringBuilder();
			sb.append("RadiusAcct: eventTalk");
			if(statType == AcctParam.ACCT_STAT_START){
				sb.append("Start");
			}
			else {
				sb.append("End");
			}
			sb.append(": response=");
			sb.append(result);
			if(result == 10 ||
				result == 5 ||
				result == 6){
				sb.append(" (Succeed)");
			}
			else {
				sb.append(" (Failed)");
			}
			log.println(sb.toString(), loglevel, 64);
		}
	}
	/**
	 * sendStop SIPpacket only
	 */
	public static void sendStop(SIPpacket packet)
	{
		// Uses the packet's own Request-URI as the incoming URI and its remote address as the
		// source. It gives no outgoing Request-URI and no destination address.
		sendStop(packet, packet.aor, null, packet.apRemote, null);
	}

	/**
	 * sendStop	Sends a RADIUS accounting stop record for the given packet,
	 *           taking caller and callee URIs from its From and To headers.
	 *    
	 *  @param packet Message sent or received, for message information.
	 *  @param aor Incoming Request-URI.
	 *  @param urlReqOutgoing Outgoing Request-URI.
	 *  @param apSrc Source address.
	 *  @param apDst Destination address.
	 */
	public static void sendStop(SIPpacket packet, String aor, String urlReqOutgoing, AddrPort apSrc, AddrPort apDst)
	{
		// The From and To headers are looked up under both capitalisations given here.
		sendStop(packet, SIPprotocol.getUri(packet.header.get("From", "from")), SIPprotocol.getUri(packet.header.get("To", "to")), 
				aor, urlReqOutgoing, apSrc, apDst);
	}

	/**
	 * sendStop	Sends a RADIUS accounting stop record for the given packet.
	 *    
	 *  @param packet Message sent or received, for message information.
	 *  @param uriCaller Caller URI.
	 *  @param uriCallee Callee URI.
	 *  @param aor Incoming Request-URI.
	 *  @param uriSrc Outgoing Request-URI.
	 *  @param apSrc Source address.
	 *  @param apDst Destination address.
	 */
	public static void sendStop(SIPpacket packet, String uriCaller, String uriCallee, String aor, String uriSrc, AddrPort apSrc, AddrPort apDst)
	{
		if(SIPsvListener.listener.mirroring != null) {
			if(!SIPsvListener.listener.mirroring.bPrimary) return;
		}

		AcctParam param = new AcctParam();

		param.typeStat = AcctParam.ACCT_STAT_STOP;	

		// User-Name from the caller URI
		param.nameUser = SIPprotocol.getUserPart(uriCaller);

		param.uriCaller = uriCaller;

		param.uriCalled = uriCallee;

		
		// Incoming and outgoing Request-URI
		param.urlReqIncoming = aor;
		param.urlReqOutgoing = uriSrc;

		
		// user part of the caller URI
		param.numSrcIn  = SIPprotocol.getUserPart(uriCaller);

		// user part of the callee URI
		param.numDstIn  = SIPprotocol.getUserPart(uriCallee);

		//The physical source address of the packet that NS received
		//e.g. "192.168.59.50"
		param.apSrc = apSrc;
		
		//The physical destination address of the packet that NS send
		//e.g. "192.168.59.50"
		param.apDst = apDst;


		//Timestamps of session start, talk end in Java format i.e. in milliseconds since 01/01/1970   
		param.timeSessionStart = packet.timeStamp;
		// No talk took place, so the session length is 0 and the talk end is the send time. For
		// example, packet.timeStamp 10000 and now 14000 give a PDD of 4000 ms.
		param.timeTalkEnd = System.currentTimeMillis();

		//SIP Session length in milliseconds
		param.lenSession = 0;

		//Post-Dial-Delay: from session start until now
		param.lenPdd = param.timeTalkEnd - param.timeSessionStart;
		
		//Method name
		param.nameMethod = packet.requestmethod;
		
		//Method ID
		param.idMethod = 0;
	
		//Response code
		param.codeResponse = packet.responsecode;	
		
		//Call-ID header
		param.callid = packet.callid;
		
		//CSeq number
		param.cseq = packet.seqnum;
		
		//To and From header tags
		param.tagTo = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
		param.tagFrom = SIPprotocol.getParam(packet.header.get("From", "from"), "tag");
		
		//Original Call-ID
		param.callidOriginal =	param.callid;

		//Cause-Terminate handling 
		if(packet.responsecode == 487) {
			// Maps the final response to a Cause-Terminate value: 487 to 1, 401 or 407 to 18, 408
			// or 504 to 5, and anything else to 15.
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_USER_REQUEST;
		} else if(packet.responsecode == 401 || packet.responsecode == 407) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_HOST_REQUEST;
		} else if(packet.responsecode == 408 || packet.responsecode == 504) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SESSION_TIMEOUT;
		} else {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SERVICE_UNAVAILABLE;
		}

		//Send RADIUS request
		try {
			// Uses the listener's global env and log and passes no plugin instance, unlike
			// eventTalkStart and eventTalkEnd, which pass this.
			AcctRequest acct = new AcctRequest(param, 
											   SIPsvListener.listener.env, 
											   SIPsvListener.listener.log, null);
			acct.start();
		} catch (Exception ex){
			SIPsvListener.listener.log.println(ex, SIPsvListener.listener.loglevel, 8);
		}
	} //sendStop
	

	/**
	 * Sends a RADIUS accounting stop record for a session that ended
	 *    with the given packet.
	 *    
	 *  @param ss Session status.
	 *  @param eventStat Event information.
	 *  @param packet Message sent or received, for message information.
	 */
	public static void sendStop( SessionStat ss, EventStat eventStat, SIPpacket packet)
	{
		if(SIPsvListener.listener.mirroring != null) {
			if(!SIPsvListener.listener.mirroring.bPrimary) return;
		}

		if(ss.loglevel.Require(64))
			ss.sipex.log.println("\nRadiusAcct: sendStop", ss.loglevel, 64);

		AcctParam param = new AcctParam();

		param.typeStat = AcctParam.ACCT_STAT_STOP;	

		// User-Name
		//   authenticated name if available
		if(eventStat.usernameAuth != null) {
			param.nameUser = eventStat.usernameAuth;
		} else {
			param.nameUser = eventStat.username;
		}
		
		// Caller URI
		param.uriCaller = ss.srcFrom;

		// Callee URI
		param.uriCalled = ss.dstTo;

		
		// Request-URI of the initial (incoming) and outgoing INVITE
		param.urlReqIncoming = ss.packetInitial.aor;
		param.urlReqOutgoing = ss.uriReqOutgoing;

		
		// user part from the From header (incoming / outgoing)
		param.numSrcIn  = SIPprotocol.getUserPart(ss.srcFrom);
		if(ss.dstFrom != null) {
			param.numSrcOut = SIPprotocol.getUserPart(ss.dstFrom);
		} else {
			param.numSrcOut = param.numSrcIn;
		}

		// user part from the To header (incoming / outgoing)
		param.numDstIn  = SIPprotocol.getUserPart(ss.srcTo);
		if(ss.dstTo != null) {
			param.numDstOut = SIPprotocol.getUserPart(ss.dstTo);
		} else {
			param.numDstOut = param.numDstIn;
		}

		//The physical source address of the packet that NS received
		//e.g. "192.168.59.50"
		param.apSrc = ss.packetInitial.apRemote;
		
		//The physical destination address of the packet that NS send
		//e.g. "192.168.59.50"
		param.apDst = ss.csDst.apContact;

		//Timestamps of session start, talk end in Java format i.e. in milliseconds since 01/01/1970   
		param.timeSessionStart = eventStat.timeSessionStart;
		param.timeTalkEnd = System.currentTimeMillis();


		
		//SIP Session length in milliseconds
		param.lenSession = 0;

		//PDD not set yet (e.g. the caller hangs up while ringing): 
		//take it from ring start, or from talk end if there was no ringing. 
		if(param.lenPdd < 0){
			if (eventStat.timeRingStart > 0){
				param.lenPdd = eventStat.timeRingStart - eventStat.timeRequestReceive;
			}else{
				param.lenPdd = param.timeTalkEnd-eventStat.timeRequestReceive;
			}
		}
		
		//Method name
		param.nameMethod = packet.requestmethod;
		
		//Method ID
		param.idMethod = 0;
	
		//Response code
		param.codeResponse = packet.responsecode;	
		
		//CSeq number
		param.cseq = packet.seqnum;
		
		//To and From header tags
		param.tagTo = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");

		// The From tag comes from the session, but the To tag comes from the ending packet's To
		// header.
		param.tagFrom = eventStat.tagCaller;
		

		//Use the unique Call-ID of the destination leg if enabled
		if (ss.flagReplaceUniqCallID) {
			// The destination leg's Call-ID is used only when both flags are set. Otherwise the
			// session's own Call-ID is reported.
			if (ss.flagAcctUniqCallID) {
				param.callid =  ss.csDst.callid;
			} else {
				param.callid = ss.callid;
			}
		} else {
			param.callid = ss.callid;
		}
		
		//Original Call-ID (i.e. Call-ID as sent by originating phone).
		param.callidOriginal =	ss.packetInitial.callid;

		//Cause-Terminate handling 
		if(packet.responsecode == 487) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_USER_REQUEST;
		} else if(packet.responsecode == 401 || packet.responsecode == 407) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_HOST_REQUEST;
		} else if(packet.responsecode == 408 || packet.responsecode == 504) {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SESSION_TIMEOUT;
		} else {
			param.causeTerminate = AcctParam.ACCT_TERM_CAUSE_SERVICE_UNAVAILABLE;
		}

		//Send RADIUS request
		try {
			AcctRequest acct = new AcctRequest(param, 
					ss.env, 
					ss.sipex.log, null);
			acct.start();
		} catch (Exception ex){
			SIPsvListener.listener.log.println(ex, SIPsvListener.listener.loglevel, 8);
		}
	} //sendStop
}
