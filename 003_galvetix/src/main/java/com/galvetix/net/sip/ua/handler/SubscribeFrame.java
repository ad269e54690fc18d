/*
 * Runs the SIP SUBSCRIBE/NOTIFY event-subscription logic for one dialog handler, keeping each
 * subscription as a SubscribeRecord in the static SubscribeTable shared by all handlers. dispatch
 * sends SUBSCRIBE to procSUBSCRIBE, which checks the request, sets its lifetime, asks the client
 * through eventSubscribeRequired and answers with an Expires header; NOTIFY goes to procNOTIFY.
 * State changes are reported with sendNOTIFY, which removes a record once its state is terminated
 * or its time has run out. cntSubscribe follows addSubscribe and removeSubscribe and lengthens the
 * wait used by receive, and a failed or timed-out NOTIFY drops its record.
 */
package com.galvetix.net.sip.ua.handler;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;

import java.util.Enumeration;

public abstract class SubscribeFrame extends HandlerPlugin
{
	/** subscribe session phases
	 */
	public static final int		PHASE_INIT			= 0;
	public static final int		PHASE_REQUESTING	= 1;	// subscribe or receives SUBSCRIBE 
	public static final int		PHASE_ESTABLISHED	= 2;	// subscribe or receives 2xx
	public static final int		PHASE_PENDING		= 3;	// receives NOTIFY(100-200)
	public static final int		PHASE_ACTIVE		= 4;	// receives NOTIFY(2xx)
	public static final int		PHASE_TERMINATED	= 5;	// send NOTIFY(fin) or receives NOTIFY(fin)

	/**
	 * One more than the highest phase number, usable as a size for per-phase arrays.
	 */
	public static final int		MAX_PHASE			= 6;

	/** protocol timeout by subscription session phase
	 */
	public static final long	TIMEOUT_REQUESTING	= (long)(1000*60*1);
	/**
	 * Values in milliseconds: one minute for requesting and terminated, two minutes for the
	 * others.
	 */
	public static final long	TIMEOUT_ESTABLISHED	= (long)(1000*60*2);
	public static final long	TIMEOUT_PENDING		= (long)(1000*60*2);
	public static final long	TIMEOUT_ACTIVE		= (long)(1000*60*2);
	/**
	 * Also the lifetime given to a new subscription whose expires is -1 and which no configured
	 * value replaces.
	 */
	public static final long	TIMEOUT_TERMINATED	= (long)(1000*60*1);

	/**
	 * Number of records this handler has put into SubscribeTable and not yet removed; receive and
	 * getRemainderTime treat zero or less as no subscriptions.
	 */
	protected	int		cntSubscribe	= 0;				// count of subscription
	/**
	 * Id of the first REFER record, set by ReferFrame; sendNOTIFY leaves the ;id parameter off the
	 * Event header for this id.
	 */
	protected	String	idInit			= null;
	/**
	 * Last response code sent to a SUBSCRIBE, replayed for a retransmitted request; a duplicate
	 * seen before any answer gets 400.
	 */
	private		int		resSentForSubscribe = 0;			// response-code sent for received SUBSCRIBE request

	public SubscribeFrame ()
	{
	}

	public void close ()
	{
		try {
			// Drops every record owned by this handler; any error is ignored so the counter reset
			// and the base close still run.
			SubscribeTable.remove(this);
		} catch (Throwable ex) { }
		cntSubscribe = 0;
		super.close();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Subscribe Session (APIs)
	////////////////////////////////////////////////////////////////////////////////

	/** create new record.
	 * this method call to create SubscribeRecord. It's useful when SUBSCRIBE session 
	 * need extended SubscribeRecord class object.
	 */
	public SubscribeRecord newRecord (SIPpacket packet)
	{
		// Subclasses may return a subclass of SubscribeRecord; procSUBSCRIBE and
		// eventPacketSendingTimeOut both build their lookup keys through this method.
		return new SubscribeRecord(this, packet);
	}

	/** return SubscribeFrame handler for specified srid
	 * @return SubscribeFrame handler, or null
	 */
	public static SubscribeFrame getSubscribeHandler (int srid)
	{
		SubscribeRecord sr;
		sr = SubscribeTable.get(srid);
		// The cast requires the record's hRequester to be a SubscribeFrame.
		if (sr != null)
			return (SubscribeFrame)sr.hRequester;
		else
			return null;
	}

	/**
	 * sip package-wide variable that specifies SUBSCRIBE request is valid in this package.
	 */
	private static String strAllowEvents = null;

	/**
	 * Static, so one value is shared by every handler; when set it is sent as Allow-Events on each
	 * request composed here and on 489 responses.
	 */
	public static void setAllowEvents (String val) { strAllowEvents = val; }

	public static String getAllowEvents () { return strAllowEvents; }


	////////////////////////////////////////////////////////////////////////////////
	// Subscribe Job Management
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * get number of subscribe jobs.
	 */
	public int getSubscribeCount ()
	{
		return cntSubscribe;
	}

	/**
	 * add new subscribe record to the table.
	 */
	public void addSubscribe (SubscribeRecord sr)
	{
		if (loglevel.Require(16)) {
			StringBuffer sb = new StringBuffer();
			sb.append(strLogPrefix);
			sb.append("subscribe-job.");
			sb.append(sr.srid);
			sb.append(": start: ");
			sb.append("event=");	sb.append(sr.event);
			sb.append(" id=");
			if (sr.id != null)
				sb.append(sr.id);
			else
				sb.append('-');
			log.println(sb.toString(), loglevel, 16);
		}

		// Each call must be matched by one removeSubscribe, or cntSubscribe drifts from the table
		// contents that getRemainderTime scans.
		SubscribeTable.put(sr);
		cntSubscribe ++;
	}

	/**
	 * remove subscribe record from the table.
	 */
	public void removeSubscribe (SubscribeRecord sr)
	{
		if (loglevel.Require(16)) {
			StringBuffer sb = new StringBuffer();
			sb.append(strLogPrefix);
			sb.append("subscribe-job.");
			sb.append(sr.srid);
			sb.append(": end: ");
			sb.append("event=");	sb.append(sr.event);
			sb.append(" id=");
			if (sr.id != null)
				sb.append(sr.id);
			else
				sb.append('-');
			if (sr.reason != null) {
				sb.append(" reson=");
				sb.append(sr.reason);
			}
			log.println(sb.toString(), loglevel, 16);
		}
		SubscribeTable.remove(sr);
		cntSubscribe --;
	}

	/**
	 * detect expires of specified record according to sip event type.
	 */
	public long detectExpires (SubscribeRecord sr)
	{
		// Reads net.sip.subscribe.<event>.timeout, for example net.sip.subscribe.presence.timeout,
		// falling back to the record's own expires.
		return env.getLong("net.sip.subscribe." + sr.event + ".timeout", sr.expires);
	}


	////////////////////////////////////////////////////////////////////////////////
	// Timer handling
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * receive sip packet
	 */
	public SIPpacket receive () {
		long timeOut;
		// With no subscriptions the wait is just the current phase's timeout; otherwise the
		// longest remaining lifetime is added, e.g. a 120000 ms phase timeout and a record
		// expiring in 30000 ms give a 150000 ms wait.
		if (cntSubscribe <= 0) {
			timeOut = ssphase.timeOut[ssphase.phase];
		}
		else {
			long tallest = getRemainderTime();
			// A negative result while the counter is positive means no owned record with an expiry
			// time was found; the counter is reset and null returned without waiting.
			if (tallest < 0L) {
				cntSubscribe = 0;	// NOTE: normaly don't happen
				return null;
			}
			timeOut = ssphase.timeOut[ssphase.phase] + tallest;
		}
		return receive(timeOut);
	}


	/**
	 * get the longest remainder time-out.
	 */
	public long getRemainderTime ()
	{
		if (cntSubscribe <= 0) return -1L;

		// find the longest expire time as listed
		Enumeration e = SubscribeTable.elements();
		// timeExpired is an absolute time in milliseconds; only records owned by this handler take
		// part in the maximum.
		long tallest = 0;
		while (e.hasMoreElements()) {
			SubscribeRecord worker = (SubscribeRecord)e.nextElement();
			if (worker.hRequester == this && worker.timeExpired > tallest)
				tallest = worker.timeExpired;
		}
		// No owned record with a positive expiry time gives -1, the same as an empty count.
		if (tallest == 0L)
			return -1L;

		// as the time is
		tallest = tallest - System.currentTimeMillis();
		// A time already passed is reported as 0 so callers never add a negative wait: expiry 5000
		// ms ago gives 0, expiry 20000 ms ahead gives 20000.
		if (tallest < 0L)
			return 0L;
		else
			return tallest;
	}


	////////////////////////////////////////////////////////////////////////////////
	// SIP Packet Handler
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * dispatch sip packet
	 */
	public void dispatch (SIPpacket packet) throws Exception
	{
		boolean req = packet.sign == 0;
		if (packet.hashrequest == SIPheader.REQ_SUBSCRIBE)
			procSUBSCRIBE((req), packet);
		else if (packet.hashrequest == SIPheader.REQ_NOTIFY)
			procNOTIFY((req), packet);
		else
			super.dispatch(packet);
	}

	/**
	 * check the packet request if it's SUBSCRIBE and execute procedures.
	 */
	public void procSUBSCRIBE (boolean req, SIPpacket packet) throws Exception
	{
		if (req) {
			// A sequence number not above the last one seen marks a retransmission: it gets the
			// previous answer again and no record is made.
			if (packet.seqnum <= seqRemoteLast) {
				// duplicate request packet
				if (resSentForSubscribe == 0) resSentForSubscribe = 400;
				sendResponse(packet, resSentForSubscribe, urlContactMine, null, false);
				return;
			}

			SubscribeRecord sr = newRecord(packet);
			// Without an Event header the request is answered 489, listing the allowed events when
			// they are set.
			if (sr.event == null) {
				SIPpacket ack;
				resSentForSubscribe = 489;
				ack = composeResponsePacket(packet, resSentForSubscribe, null);
				if (ack != null) {
					if (strAllowEvents != null) ack.header.add("Allow-Events", strAllowEvents);
					sendSipPacket(ack, ack.apResponsable, false);
				}
				return;
			}

			// An existing record with the same event and id makes this a refresh; otherwise a new
			// subscription starts.
			SubscribeRecord src = SubscribeTable.get(this, sr.event, sr.id);
			SIPpacket ack;
			if (src == null) {
				// Stored before the client is asked, so a refusal must remove it again.
				addSubscribe(sr);
				// detect the longest available time
				if (sr.expires == -1L) {
					// -1 means the request set no lifetime: the configured one is used, else
					// TIMEOUT_TERMINATED (60000 ms).
					sr.expires = detectExpires(sr);
					if (sr.expires == -1L) sr.expires = TIMEOUT_TERMINATED;
				}
				else {
					// Configuration can only shorten a requested lifetime: 3600000 ms requested
					// with 600000 configured gives 600000 and Expires: 600; with nothing
					// configured detectExpires returns the requested value unchanged.
					long etm = detectExpires(sr);
					if (etm < sr.expires) {
						sr.expires = etm;	// change limit-time for server-side
					}
				}
				// check subscribe
				if (eventSubscribeRequired(sr, packet.content)) {
					// The reply carries Expires in whole seconds, or 0 when the lifetime is 0.
					sr.substate = "active";
					sr.refresh();
					resSentForSubscribe = 202;
					ack = composeResponsePacket(packet, resSentForSubscribe, null);
					if (ack != null) {
						if (sr.expires > 0)
							ack.header.add("Expires", Long.toString(sr.expires/1000));
						else
							ack.header.add("Expires", "0");
						sendSipPacket(ack, ack.apResponsable, false);
					}
					// A lifetime of 0 means the subscriber is unsubscribing, reported through
					// eventUnsubscribe rather than a refresh.
					if (sr.expires == 0)
						eventUnsubscribe(sr, packet.content);
					else
						eventSubscribeRefresh(sr, packet.content);
				}
				else {
					// Refused, or handler not running: the record is taken back out and the
					// request answered 481.
					removeSubscribe(sr);
					resSentForSubscribe = 481;
					sendResponse(packet, resSentForSubscribe, urlContactMine, null, false);
				}
			}
			else {
				// A refresh answers 200 rather than 202 and is not put to the client for approval.
				src.refresh(sr);
				resSentForSubscribe = 200;
				ack = composeResponsePacket(packet, resSentForSubscribe, null);
				if (ack != null) {
					if (src.expires > 0)
						ack.header.add("Expires", Long.toString(src.expires/1000));
					else
						ack.header.add("Expires", "0");
					sendSipPacket(ack, ack.apResponsable, false);
				}
				if (src.expires == 0)
					eventUnsubscribe(src, packet.content);
				else
					eventSubscribeRefresh(src, packet.content);
			}
		}
	}

	/**
	 * check the packet request if it's NOTIFY and execute procedures.
	 */
	public void procNOTIFY (boolean req, SIPpacket packet) throws Exception
	{
		if (req) {
			// Every NOTIFY request gets 200, retransmissions included; its content is not
			// processed here.
			sendResponse(packet, 200, urlContactMine, null, false);
			if (packet.seqnum > seqRemoteLast) {
				// receive notify normally
			}
		}
		else {
			// receive notify response
			if (packet.responsecode >= 300) {
				// response packet is failure, then destroy this record
				SubscribeRecord r = SubscribeTable.getBySeqnum(this, packet.seqnum);
				// A failure answer to a NOTIFY sent from here is matched through the sequence
				// number stored in seqNotify, and that subscription is dropped.
				if (r != null)
					removeSubscribe(r);
			}
		}
	}

	/**
	 * compose SIP packet with request method, add Allow-Events header field
	 */
	public SIPpacket composeRequestPacket (String method)
	{
		SIPpacket packet = super.composeRequestPacket(method);
		// When set, Allow-Events is added to every request built through this handler, including
		// NOTIFY and REFER.
		if (strAllowEvents != null) packet.header.add("Allow-Events", strAllowEvents);
		return packet;
	}

	/**
	 * make NOTIFY request.
	 */
	public void sendNOTIFY (SubscribeRecord sr, Content content) throws Exception
	{
		String stat = null;
		if (sr.substate.equals("terminated")) {
			// remove record
			if (sr.reason == null) sr.reason = "rejected";
			stat = "terminated;reason=" + sr.reason;
			removeSubscribe(sr);
		}
		else {
			long tme = 0;
			if (sr.expires > 0) {
				// Remaining lifetime in whole seconds, truncated: 45500 ms left gives
				// active;expires=45, while 800 ms truncates to 0 and, like an expires of 0 or a
				// time already passed, leads to the terminated branch below.
				tme = sr.timeExpired - System.currentTimeMillis();
				if (tme > 0) tme /= 1000L;
				if (tme > 0) stat = sr.substate + ";expires=" + tme;
			}
			// No positive remaining time: the subscription ends as timed out and its record is
			// removed.
			if (stat == null) {
				sr.substate = "terminated";
				sr.reason = "timeout";
				stat = "terminated;reason=timeout";
				removeSubscribe(sr);
			}
		}

		String event = sr.event;
		// The id is omitted when it equals idInit, so NOTIFYs for the first REFER carry only the
		// event name, e.g. refer, while an id of 42 gives refer;id=42.
		if (sr.id != null && sr.id.equals(idInit) == false)
			event = event + ";id=" + sr.id;

		SIPpacket p = composeRequestPacket("NOTIFY");
		p.header.add("Event", event);
		p.header.add("Subscription-State", stat);
		p.content = content; // maybe null

		// remember seqnum sent
		sr.seqNotify = p.seqnum;

		sendSipPacket(p, apTarget, true);
	}

	public void doSendCurrentStat (int srid, Content content)
	{
		// An unknown srid yields null; the exception that follows inside sendNOTIFY is caught and
		// logged by the next overload.
		SubscribeRecord sr = SubscribeTable.get(srid);
		doSendCurrentStat(sr, content);
	}

	public void doSendCurrentStat (SubscribeRecord sr, Content content)
	{
		try {
			// Failures are logged at level 8 and not passed to the caller.
			sendNOTIFY(sr, content);

		} catch (Exception ex) {
			log.println(ex, loglevel, 8);
		}
	}

	public void doTerminateSubscribe (int srid, Content content)
	{
		SubscribeRecord sr = SubscribeTable.get(srid);
		if (sr != null)
			doTerminateSubscribe(sr, content);
	}

	public void doTerminateSubscribe (SubscribeRecord sr, Content content)
	{
		// Forcing the terminated state makes sendNOTIFY remove the record; noresource applies only
		// when no reason was set before.
		sr.substate = "terminated";
		if (sr.reason == null) sr.reason = "noresource";
		try {
			sendNOTIFY(sr, content);

		} catch (Exception ex) {
			log.println(ex, loglevel, 8);
		}
	}


	/**
	 * doDisconnect
	 */
	public void doDisconnect () throws Exception
	{
		// terminate all subscription
		Enumeration e = SubscribeTable.elements();
		SubscribeRecord sr;
		while (e.hasMoreElements()) {
			sr = (SubscribeRecord)e.nextElement();
			// Each owned record is ended with a terminated NOTIFY without content before the base
			// disconnect runs.
			if (sr.hRequester == this)
				doTerminateSubscribe(sr, null);
		}
		super.doDisconnect();
	}

	////////////////////////////////////////////////////////////////////////////////
	// handling
	////////////////////////////////////////////////////////////////////////////////

	public int reason2result (SubscribeRecord record)
	{
		// timeout gives 4; deactivated, probation, rejected and giveup give 3; noresource, any
		// other reason and null give 0.
		int result = 0;

		if (record.reason != null) {
			if (record.reason.equals("timeout"))
				result = 4;
			else if (record.reason.equals("deactivated") ||
					 record.reason.equals("probation") ||
					 record.reason.equals("rejected") ||
					 record.reason.equals("giveup"))
				result = 3;
		}
		return result;
	}

	public void eventPacketSendingTimeOut (SIPpacket p)
	{
		if (p.hashrequest == SIPheader.REQ_NOTIFY) {
			// The outgoing NOTIFY is parsed into a throwaway record only to read its event and id,
			// which locate the subscription to drop.
			SubscribeRecord sr = newRecord(p);
			SubscribeRecord rr = SubscribeTable.get(this, sr.event, sr.id);
			if (rr != null) removeSubscribe(rr);
		}
		super.eventPacketSendingTimeOut(p);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * create subscription.
	 */
	public boolean eventSubscribeRequired (SubscribeRecord sr, Content content)
	{
		// A handler that is not running refuses, which procSUBSCRIBE answers with 481.
		if (isRunning())
		{
			if (loglevel.Require(32)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("SubscribeRequired:");
				sb.append(" srid=");	sb.append(sr.srid);
				sb.append(" event=");	sb.append(sr.event);
				log.println(sb.toString(), loglevel, 32);
			}
			return client.eventSubscribeRequired(sid, sr.srid, sr.requester, sr.event, sr.contentTypeAccept, content);
		}
		return false;
	}

	/**
	 * refresh subscription.
	 */
	public void eventSubscribeRefresh (SubscribeRecord sr, Content content)
	{
		if (isRunning())
		{
			if (loglevel.Require(32)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("SubscribeRefresh:");
				sb.append(" srid=");	sb.append(sr.srid);
				sb.append(" event=");	sb.append(sr.event);
				log.println(sb.toString(), loglevel, 32);
			}
			// Called for every accepted new SUBSCRIBE and every refresh with a non-zero lifetime.
			client.eventSubscribeRefresh(sid, sr.srid, content);
		}
	}

	/**
	 * terminate subscription.
	 */
	public void eventUnsubscribe (SubscribeRecord sr, Content content)
	{
		if (isRunning())
		{
			if (loglevel.Require(32)) {
				StringBuffer sb = new StringBuffer();
				sb.append(strLogPrefix);
				sb.append("Unsubscribe:");
				sb.append(" srid=");	sb.append(sr.srid);
				sb.append(" event=");	sb.append(sr.event);
				log.println(sb.toString(), loglevel, 32);
			}
			// Called when a SUBSCRIBE arrives with a lifetime of 0; the record stays in the table.
			client.eventUnsubscribe(sid, sr.srid, content);
		}
	}

	public void sendSUBSCRIBE (SubscribeRecord sr, Content content) throws Exception
	{
	}
}
