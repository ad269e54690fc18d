/*
 * Adds handling of the SIP REFER method on top of the subscription logic of SubscribeFrame. A
 * received REFER becomes a ReferRecord in the shared SubscribeTable, and its progress is reported
 * to the referrer by NOTIFY requests carrying a sipfrag status line. dispatch routes REFER to
 * procREFER, which asks the client through eventReferRequired, answers 202 or 603, and on
 * acceptance sends a first NOTIFY with 100. Later results arrive through the doResponseReferred
 * overloads or doTimeoutReferred, and a final code ends the job. A SUBSCRIBE for the refer event
 * refreshes or cancels a job, and cntRefer follows addSubscribe and removeSubscribe alongside the
 * base class counter.
 */
package com.galvetix.net.sip.ua.handler;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.message.Sipfrag;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;

public abstract class ReferFrame extends SubscribeFrame
{
	/**
	 * Number of ReferRecords this handler currently has registered; raised in addSubscribe,
	 * lowered in removeSubscribe, reset by close.
	 */
	protected	int		cntRefer		= 0;				// count of received refer request
	/**
	 * Last response code sent to a REFER, replayed unchanged when the same REFER arrives again;
	 * while it is still 0 a duplicate gets 400.
	 */
	private		int		resSentForRefer	= 0;				// response-code sent for received REFER request

	public ReferFrame ()
	{
	}

	public void close ()
	{
		// Only the refer counter is reset here; the base close drops this handler's records from
		// the table and resets the subscription counter.
		cntRefer = 0;
		super.close();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Refer Job Management
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * add refer record.
	 */
	public void addSubscribe (SubscribeRecord record)
	{
		// The base method stores and counts the record, so a ReferRecord is counted both in
		// cntSubscribe and in cntRefer.
		super.addSubscribe(record);
		if (record instanceof ReferRecord) {
			ReferRecord rr = (ReferRecord)record;
			cntRefer ++;

			if (loglevel.Require(16)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("refer-job.");
				sb.append(rr.srid);
				sb.append(": start: ");
				sb.append("to=");
				sb.append(rr.uri);
				log.println(sb.toString(), loglevel, 16);
			}
		}
	}

	/**
	 * remove refer record.
	 */
	public void removeSubscribe (SubscribeRecord record)
	{
		if (record instanceof ReferRecord) {
			ReferRecord rr = (ReferRecord)record;
			cntRefer --;

			if (loglevel.Require(16)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("refer-job.");
				sb.append(rr.srid);
				sb.append(": end: ");
				// Only doResponseReferred and doTerminateSubscribe assign rescode here, each
				// before the NOTIFY that removes the record; a refused REFER is removed without
				// either, and a 0 code is logged as not accepted.
				if (rr.rescode == 0)
					sb.append("not accepted");
				else {
					sb.append("res=");
					sb.append(rr.rescode);
				}
				log.println(sb.toString(), loglevel, 16);
			}
		}
		// The base call takes the record out of the table and lowers cntSubscribe for every record
		// type.
		super.removeSubscribe(record);
	}

	/**
	 * detect expires of specified record according to requested method.
	 */
	public long detectExpires (SubscribeRecord record)
	{
		if ((record instanceof ReferRecord) == false)
			return super.detectExpires(record);
	
		ReferRecord rr = (ReferRecord)record;
		String scheme;

		// The scheme is the text before the first colon, lower-cased; a URI with no colon, or one
		// starting with a colon, counts as sip, so "tel:123" gives tel and "alice@host" gives sip.
		int p = rr.uri.indexOf(':');
		if (p <= 0)
			scheme = "sip";
		else
			scheme = rr.uri.substring(0,p).toLowerCase();

		// A sip INVITE referral may run through both inviting and ringing, so the two limits are
		// summed: with neither configured, 60000 + 1200000 = 1260000 ms. Any other case reads
		// net.sip.refer.<scheme>.timeout and keeps the record's own expires when that key is
		// absent.
		if (scheme.equals("sip") && rr.method.equals("INVITE"))
			return env.getLong("net.sip.timeout.inviting", (long)(1000*60)) + env.getLong("net.sip.timeout.ringing", (long)(1000*60*20));
		else
			return env.getLong("net.sip.refer." + scheme + ".timeout", rr.expires);
	}

	/**
	 * get number of refer jobs.
	 */
	public int getReferCount ()
	{
		return cntRefer;
	}


	////////////////////////////////////////////////////////////////////////////////
	// SIP Packet Handler
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * dispatch sip packet
	 */
	public void dispatch (SIPpacket packet) throws Exception
	{
		// sign 0 marks a request; the flag is passed down so responses reach the same procedure.
		boolean req = packet.sign == 0;
		if (packet.hashrequest == SIPheader.REQ_REFER)
			procREFER((req), packet);
		else
			super.dispatch(packet);
	}

	/**
	 * monitor the status of the refer responsibility.
	 */
	public void doTimeoutReferred (int srid)
	{
		// 408 makes doResponseReferred end the job with reason timeout.
		doResponseReferred(srid, 408);
	}

	public void doResponseReferred (int srid, boolean isOK)
	{
		// true maps to 200 and false to 603; both are final codes, so either call ends the job.
		doResponseReferred(srid, isOK ? 200 : 603);
	}

	public void doResponseReferred (int srid, int rescode)
	{
		// srid must belong to a ReferRecord, or the cast fails; an unknown srid yields null, which
		// the next overload ignores.
		ReferRecord rr = (ReferRecord)SubscribeTable.get(srid);
		doResponseReferred(rr, rescode);
	}

	public void doResponseReferred (ReferRecord rr, int rescode)
	{
		if (rr == null) return;
		// A zero or negative code is taken as 200.
		if (rescode <= 0) rescode = 200;

		// Example: 100 or 183 keep the job active; 200 ends it with reason noresource, 408 with
		// timeout, 486 with rejected.
		if (rescode < 200) {
			// initial response, before 2xx, send like "SIP/2.0 100 Trying" etc
			rr.substate = "active";

		}
		else {
			// final response, 2xx or 3xx-6xx
			rr.substate = "terminated";
			if (rescode < 300)
				rr.reason = "noresource";
			else if (rescode == 408)
				rr.reason = "timeout";
			else
				rr.reason = "rejected";
		}
		try {
			// rescode is stored before sending because a terminated state makes sendNOTIFY call
			// removeSubscribe, whose log line reports this code.
			rr.rescode = rescode;
			sendNOTIFY(rr, new Sipfrag(rescode));

		} catch (Exception ex) {
			log.println(ex, loglevel, 8);
		}
	}

	public void doTerminateSubscribe (SubscribeRecord record, Content content)
	{
		if (record instanceof ReferRecord) {
			ReferRecord rr = (ReferRecord)record;
			// Whatever content the caller passed is replaced by a 603 sipfrag; the base method
			// then marks the record terminated and sends the NOTIFY.
			rr.rescode = 603;
			content = new Sipfrag(rr.rescode);
		}
		super.doTerminateSubscribe(record, content);
	}

	public void procREFER (boolean req, SIPpacket packet) throws Exception
	{
		if (req) {
			// 1. receives refer
			// sends 202 and "SIP/2.0 100 Trying" NOTIFY
			// start session for refer in 18x responses etc

			if (packet.seqnum <= seqRemoteLast) {
				// duplicate request packet
				if (resSentForRefer == 0) resSentForRefer = 400;
				// A sequence number not above the last one seen is treated as a retransmission and
				// gets the same code as before, without creating another job.
				sendResponse(packet, resSentForRefer, urlContactMine, null, false);
				return;
			}

			String gto = packet.header.get("Refer-To");
			if (gto == null) {
				// bad request
				resSentForRefer = 400;
				sendResponse(packet, resSentForRefer, urlContactMine, null, false);
				return;
			}

			// The REFER's sequence number becomes the record id; the first one is kept in idInit,
			// and NOTIFYs for that id omit the ;id parameter of the Event header.
			String id = Long.toString(packet.seqnum);
			if (idInit == null) idInit = id;

			// create refer record
			ReferRecord rr = new ReferRecord(this, gto, SIPprotocol.getUri(packet.header.get("From")), id);
			// The record is registered before the client is asked, so a refusal below must remove
			// it again.
			addSubscribe(rr);

			// detect expires
			rr.expires = detectExpires(rr);
			// if specified and longer, use the requested one
			String to = packet.header.get("Expires");
			if (to != null) {
				try {
					// Expires is in seconds and can only lengthen the limit: with 60000 ms
					// detected, Expires: 300 gives 300000 ms, while Expires: 30 leaves 60000.
					long ltimeout = Long.parseLong(to) * 1000L;
					if (ltimeout > rr.expires) rr.expires = ltimeout;
				} catch (NumberFormatException ex) {
					// a value that is not a number leaves the configured limit as it is
				}
			}

			// check refer
			if (eventReferRequired(rr)) {
				rr.refresh();
				// Accepted: reply 202, then send the first NOTIFY with a 100 sipfrag, which keeps
				// the job active.
				resSentForRefer = 202;
				sendResponse(packet, resSentForRefer, urlContactMine, null, false);
				doResponseReferred(rr, 100);
			}
			else {
				// Refused: the record leaves the table and the REFER is answered 603.
				removeSubscribe(rr);
				resSentForRefer = 603;
				sendResponse(packet, resSentForRefer, urlContactMine, null, false);
			}
		}
	}

	/**
	 * procSUBSCRIBE
	 */
	public void procSUBSCRIBE (boolean req, SIPpacket packet) throws Exception
	{
		if (req) {
			ReferRecord rr = null;
			SubscribeRecord record = newRecord(packet);
			// Only a SUBSCRIBE for the refer event is handled here, matched by event and id to a
			// job created by a REFER; anything else goes to the base class.
			if (record.event != null && record.event.equals("refer")) {
				rr = (ReferRecord)SubscribeTable.get(this, record.event, record.id);
				SIPpacket ack;
				if (rr == null) {
					// A refer subscription cannot be created by SUBSCRIBE alone, so a request with
					// no matching job gets 403.
					sendResponse(packet, 403, urlContactMine, null, false);
				}
				else {
					rr.refresh(record);
					ack = composeResponsePacket(packet, 200, null);
					if (ack != null) {
						if (rr.expires > 0)
							ack.header.add("Expires", Long.toString(rr.expires/1000));
						else
							ack.header.add("Expires", "0");
						sendSipPacket(ack, ack.apResponsable, false);
					}
					// Expires 0 cancels the job through the client callback; otherwise the
					// referrer receives a NOTIFY with a 183 sipfrag, which keeps the job active.
					if (rr.expires == 0)
						eventReferCancelled(rr);
					else
						doResponseReferred(rr, 183);
				}
				return;
			}
		}
		super.procSUBSCRIBE(req, packet);
	}

	public void sendREFER (String referTo) throws Exception
	{
		SIPpacket p = composeRequestPacket("REFER");
		// A target without a colon gets sip: prepended, so "bob@host" is sent as "sip:bob@host".
		if (referTo.indexOf(':') < 0) referTo = "sip:" + referTo;
		p.header.add("Refer-To", referTo);
		// The request goes to the dialog target, with this handler's own URI as Referred-By.
		p.header.add("Referred-By", urlMine);
		sendSipPacket(p, apTarget, true);
	}


	////////////////////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * called as soon as refer received. It tests if client permits the REFER request.
	 * @return true if client permits the REFER request.
	 *         false means "reject"
	 */
	public boolean eventReferRequired (ReferRecord record)
	{
		if (isRunning())
		{
			if (loglevel.Require(32)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("ReferRequired:");
				sb.append(" srid=");	sb.append(record.srid);
				if (record.method != null) {
					sb.append(" method=");	sb.append(record.method);
				}
				sb.append(" uri=");		sb.append(record.uri);
				log.println(sb.toString(), loglevel, 32);
			}
			// The client's answer decides between 202 and 603 in procREFER.
			return client.eventReferRequired(sid, record.srid, record.method, record.uri, record.header, record.param);
		}
		// A handler that is not running refuses every REFER.
		return false;
	}

	/**
	 * called when refer-job is canceled.
	 */
	public void eventReferCancelled (ReferRecord record)
	{
		if (isRunning())
		{
			if (loglevel.Require(32)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("ReferCanceled:");
				sb.append(" srid=");	sb.append(record.srid);
				if (record.method != null) {
					sb.append(" method=");	sb.append(record.method);
				}
				sb.append(" uri=");		sb.append(record.uri);
				log.println(sb.toString(), loglevel, 32);
			}
			// Called from procSUBSCRIBE when a refer subscription is refreshed with expires 0; the
			// record is not removed here.
			client.eventReferCancelled(sid, record.srid);
		}
	}
}
