/*
 * Follows SIP subscriptions through seven phases and keeps one SubscribeRecord per subscription in
 * the shared SubscribeTable. SUBSCRIBE requests create or refresh records. Their responses,
 * matched back by sequence number, mark establishment, renew expiry and extend the current phase
 * timeout. NOTIFY requests carry the subscription state that moves the session to pending, active
 * or terminated. Records leave through removeSubscribe, which maps the last record's reason to a
 * result and moves to terminated once the count reaches zero.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.session.SessionPlugin;

/**
 * ss.ssph.error          response rescode
 */

public class SubscribeSession extends SessionPlugin
{
	public final static int PHASE_INIT = 0;
	public final static int PHASE_REQUESTING = 1;
	public final static int PHASE_PROVISIONAL = 2;
	public final static int PHASE_ESTABLISHED = 3;
	public final static int PHASE_PENDING = 4;
	public final static int PHASE_ACTIVE = 5;
	public final static int PHASE_TERMINATED = 6;

	/**
	 * Size of the per-phase arrays, one past PHASE_TERMINATED.
	 */
	public final static int MAX_PHASE = 7;

	public final static long TIMEOUT_REQUESTING = 60000;
	public final static long TIMEOUT_PROVISIONAL = 60000;
	public final static long TIMEOUT_ESTABLISHED = 120000;
	public final static long TIMEOUT_PENDING = 120000;
	public final static long TIMEOUT_ACTIVE = 120000;
	public final static long TIMEOUT_TERMINATED = 60000;

	public final static String[] tblPhase = {" initializing", " requesting", " provisional", " established", " pending", " active", " terminated"};

	/**
	 * Taken from the event of each newly added record; while null, phase phrases read plain
	 * "Subscribe".
	 */
	public String event = null;

	protected int cntSubscribe = 0;				// active subscribe count
	protected int cntTotalSubscribe = 0;		// total subscribe count

	/**
	 * Set by ReferSession from the first REFER, and used as the id of a NOTIFY that carries none.
	 */
	protected String idInit = null;
	/**
	 * Latest expiry time seen among this session's records; it is only replaced by a larger value.
	 */
	protected long timeExpiredLongest = 0;

	/**
	 * Configured per-phase timeouts; timeOut holds the live values, which responses and NOTIFYs
	 * raise by the subscription time left.
	 */
	protected long[] timeOutDefault = null;

	/**
	 * Built once, while timePhase is null. Established, pending and active start at 0 in timeOut
	 * and are set only when an expiry is known.
	 */
	public void init() throws Exception
	{
		if (timePhase == null)
		{
			timePhase = new long[MAX_PHASE];

			timeOutDefault = new long[MAX_PHASE];
			timeOutDefault[PHASE_INIT] = 800;
			timeOutDefault[PHASE_REQUESTING] = env.getLong("net.sip.subscribe.timeout.requesting", TIMEOUT_REQUESTING);
			timeOutDefault[PHASE_PROVISIONAL] = env.getLong("net.sip.subscribe.timeout.provisional", TIMEOUT_PROVISIONAL);
			timeOutDefault[PHASE_ESTABLISHED] = env.getLong("net.sip.subscribe.timeout.established", TIMEOUT_ESTABLISHED);
			timeOutDefault[PHASE_PENDING] = env.getLong("net.sip.subscribe.timeout.pending", TIMEOUT_PENDING);
			timeOutDefault[PHASE_ACTIVE] = env.getLong("net.sip.subscribe.timeout.active", TIMEOUT_ACTIVE);
			timeOutDefault[PHASE_TERMINATED] = env.getLong("net.sip.subscribe.timeout.terminated", TIMEOUT_TERMINATED);

			timeOut = new long[MAX_PHASE];
			timeOut[PHASE_INIT] = timeOutDefault[PHASE_INIT];
			timeOut[PHASE_REQUESTING] = timeOutDefault[PHASE_REQUESTING];
			timeOut[PHASE_PROVISIONAL] = timeOutDefault[PHASE_PROVISIONAL];
			timeOut[PHASE_ESTABLISHED] = 0;
			timeOut[PHASE_PENDING] = 0;
			timeOut[PHASE_ACTIVE] = 0;
			timeOut[PHASE_TERMINATED] = timeOutDefault[PHASE_TERMINATED];
		}
	}

	public void exit()
	{
		// A failure while cleaning the table is ignored, so the count reset and the parent exit
		// still run.
		try{SubscribeTable.removeRelated(this);}
		catch(Throwable e){}
		synchronized(SubscribeSession.class)
		{
			cntSubscribe = 0;
		}
		super.exit();
	}

	public String getPhasePhrase(int nPhase)
	{
		if(event != null)
		{
			// Capacity covers the event, the phase text and the 12 fixed characters, e.g. event
			// presence in the active phase gives "Subscribe (presence) active".
			StringBuilder buf = new StringBuilder(event.length() + tblPhase[nPhase].length() + 12);
			buf.append("Subscribe (");
			buf.append(event);
			buf.append(')');
			buf.append(tblPhase[nPhase]);
			return buf.toString();
		}
		return "Subscribe" + tblPhase[nPhase];
	}

	public int reason2result(SubscribeRecord rec)
	{
		// A missing or unlisted reason leaves result 0.
		int result = 0;
		if(rec.reason != null)
		{
			if(rec.reason.equals("timeout"))					{result = 4;}
			else if(rec.reason.equals("deactivated"))			{result = 3;}
			else if(rec.reason.equals("probation"))				{result = 3;}
			else if(rec.reason.equals("rejected"))				{result = 3;}
			else if(rec.reason.equals("giveup"))				{result = 3;}
		}
		return result;
	}

	public int substate2Phase(SubscribeRecord rec)
	{
		// Starts from the current phase, so a missing or unknown substate leaves it unchanged.
		int phase = ss.ssph.phase;
		if(rec.substate != null)
		{
			if(rec.substate.equals("active"))					{phase = PHASE_ACTIVE;}
			else if(rec.substate.equals("pending"))				{phase = PHASE_PENDING;}
			else if(rec.substate.equals("terminated"))			{phase = PHASE_TERMINATED;}
		}
		return phase;
	}

	public void addSubscribe(SubscribeRecord rec)
	{
		if (loglevel.Require(16))
		{
			StringBuilder buf = new StringBuilder();
			buf.append("session.");
			buf.append(ss.sid);
			buf.append(": subscribe-job.");
			buf.append(rec.srid);
			buf.append(": start: event=");
			buf.append(rec.event);
			buf.append(" id=");
			if(rec.id != null)												{buf.append(rec.id);}
			else															{buf.append('-');}
			buf.append(" requester=");
			if(rec.requesterUri != null)									{buf.append(rec.requesterUri);}
			else															{buf.append('-');}
			log.println(buf.toString(), loglevel, 16);
		}
		SubscribeTable.put(rec);
		synchronized (SubscribeSession.class)
		{
			cntSubscribe++;
			cntTotalSubscribe++;
		}
	}

	public void removeSubscribe(SubscribeRecord rec)
	{
		if(loglevel.Require(16))
		{
			StringBuilder buf = new StringBuilder();
			buf.append("session.");
			buf.append(ss.sid);
			buf.append(": subscribe-job.");
			buf.append(rec.srid);
			buf.append(": end: event=");
			buf.append(rec.event);
			buf.append(" id=");
			if(rec.id != null)												{buf.append(rec.id);}
			else															{buf.append('-');}
			if(rec.reason != null)	{buf.append(" reson=");			buf.append(rec.reason);}
			log.println(buf.toString(), loglevel, 16);
		}
		SubscribeTable.remove(rec);
		synchronized(SubscribeSession.class)
		{
			cntSubscribe--;
		}
		// When the last record leaves, its reason decides the session result: reason timeout ends
		// with 4, and no reason ends with 0.
		if(cntSubscribe <= 0)
			{
				ss.ssph.result = reason2result(rec);
				changePhase(PHASE_TERMINATED);
			}
	}

	public void procSUBSCRIBE(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if (bRequest)
		{
			SubscribeRecord rec2 = new SubscribeRecord(this, ppacket);
			// A SUBSCRIBE that matches a stored record is a refresh: only its sequence number and
			// a non-negative expires are copied, and the phase stays.
			SubscribeRecord rec = SubscribeTable.get(rec2);
			if (rec == null)
			{
				rec=rec2;
				event = rec.event;
				addSubscribe(rec);
				changePhase(PHASE_REQUESTING);
			}
			else
			{
				rec.seqRequest = rec2.seqRequest;
				if (rec2.expires>=0)
				{
					rec.expires=rec2.expires;
				}
			}
			// Counts the first request and each refresh; a failing response removes the record
			// only when this is 1 or the code is 481.
			rec.cntRequest++;
		}
		else
		{
			if (ppacket.responsecode < 200)
			{
				changePhase(PHASE_PROVISIONAL);
			}
			else
			{
				// recover subscribe request record from subscribe table using seq
				SubscribeRecord rec = SubscribeTable.getSeqRequest(this, ppacket.seqnum);
				if (rec != null)
				{
					if (ppacket.responsecode < 300)
					{
						if (!rec.bEstablished)
						{
							rec.bEstablished = true;
							// A NOTIFY that came first has already moved the phase further.
							if (ss.ssph.phase < PHASE_ESTABLISHED)
								changePhase(PHASE_ESTABLISHED);
						}
						// 'Expires' header
						String hdr = ppacket.header.get("Expires", "expires");
						if (hdr != null)
						{
							rec.refresh(Long.parseLong(hdr) * 1000);
						}
						else
						{
							rec.refresh();
						}
						// When rec.expires is 3600000 and the established default is 120000, the
						// live established timeout becomes 3720000.
						if (timeExpiredLongest < rec.timeExpired)
						{
							timeExpiredLongest = rec.timeExpired;
							timeOut[ss.ssph.phase] = timeOutDefault[ss.ssph.phase] + rec.expires;
						}
					}
					else
					{
						if (loglevel.Require(32))
						{
							StringBuilder buf = new StringBuilder();
							buf.append("session.");
							buf.append(ss.sid);
							buf.append(": Receive: SUBSCRIBE response: srid=");
							buf.append(rec.srid);
							buf.append(" rescode=");
							buf.append(ppacket.responsecode);
							buf.append(" event=");
							buf.append(rec.event);
							log.println(buf.toString(), loglevel, 32);
						}
						// A failed refresh keeps the subscription; only a failed first request or
						// a 481, which reports an unknown dialog or transaction, removes it.
						if(rec.cntRequest == 1 || ppacket.responsecode == 481)
						{
							removeSubscribe(rec);
							ss.ssph.error = ppacket.responsecode;
						}
					}
				}
			}
		}
	}

	public void procNOTIFY(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if (bRequest)
		{
			SubscribeRecord rec2 = new SubscribeRecord(this, ppacket);
			// if this request from id-less subscribed uas, id is
			// inserted automatically here.
			if(rec2.id == null)
			{
				rec2.id = idInit;
			}
			// A NOTIFY that matches no stored record is ignored.
			SubscribeRecord rec = SubscribeTable.get(rec2);
			if(rec != null)
			{
				rec.seqNotify = rec2.seqNotify;
				rec.retryafter = rec2.retryafter;
				rec.substate = rec2.substate;
				rec.reason = rec2.reason;
				int phase = substate2Phase(rec);
				// The phase only moves forward here and never to terminated; termination goes
				// through removeSubscribe so the result follows the reason.
				if(phase > ss.ssph.phase && phase != PHASE_TERMINATED)
				{
					changePhase(phase);
					// no expiration in this NOTIFY: time-out follows the longest expiration
					if(rec2.expires < 0)
					{
						// Example: a default of 120000 with the longest expiry 30000 ms away gives
						// 150000.
						timeOut[phase] = timeOutDefault[phase] + timeExpiredLongest - System.currentTimeMillis();
					}
				}
				if("terminated".equals(rec.substate))
				{
					removeSubscribe(rec);				
				}
				else
				{
					// With an expiry, the record is renewed and the current phase timeout becomes
					// its default plus the time left to the longest expiry.
					if(rec2.expires >= 0)
					{
						rec.refresh(rec2.expires);
						if(timeExpiredLongest < rec.timeExpired)
						{
							timeExpiredLongest = rec.timeExpired;
						}
						// expired timer
						timeOut[ss.ssph.phase] = timeOutDefault[ss.ssph.phase] + (timeExpiredLongest - System.currentTimeMillis());
					}
					// Expires: 0
					if(rec.expires == 0)
					{
						// Ending on a zero expiry is opt-in through this flag; otherwise the
						// record is kept.
						if(env.getFlag("net.sip.subscribe.terminate.when-expires0", false))
						{
							removeSubscribe(rec);
						}
					}
				}
			}
		}
		else
		{
			// Only failing NOTIFY responses are handled and matched by sequence number; 481
			// removes the record, and other codes are only logged at level 32.
			if(ppacket.responsecode >= 300)
			{
				// recover notify request record from subscribe table using seq
				SubscribeRecord rec = SubscribeTable.getSeqNotify(this, ppacket.seqnum);
				if(rec != null)
				{
					if(loglevel.Require(32))
					{
						StringBuilder buf = new StringBuilder();
						buf.append("session.");
						buf.append(ss.sid);
						buf.append(": Receive: NOTIFY response: srid=");
						buf.append(rec.srid);
						buf.append(" rescode=");
						buf.append(ppacket.responsecode);
						buf.append(" event=");
						buf.append(rec.event);
						log.println(buf.toString(), loglevel, 32);
					}
					if(ppacket.responsecode == 481)
					{
						removeSubscribe(rec);
					}
				}
			}
		}
	}
}
