/*
 * Tracks REFER jobs in a session on top of the inherited subscription bookkeeping. A REFER request
 * creates a ReferRecord and registers it, and responses matched by sequence number move the phase
 * and extend the timeout. SUBSCRIBE requests with a refer event refresh the matching record, and
 * other events go to the parent. Refer counters change under the class lock next to the parent's
 * subscribe counters.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.subscribe.refer.ReferRecordTable;
import com.galvetix.net.sip.sv.ClientStat;

/**
 * refer session control for refer
 */
public class ReferSession extends SubscribeSession
{
	/**
	 * Indexed by the inherited phase numbers 0 to 6, so the order must match PHASE_INIT through
	 * PHASE_TERMINATED.
	 */
	private final static String[] tblPhase = {"Refer initializing", "Refer requesting", "Refer provisional", "Refer established",
	"Refer pending", "Refer active", "Refer terminated"};

	protected int cntRefer = 0;				// active refer count
	protected int cntTotalRefer = 0;		// total refer count

	/**
	 * Replaces the parent's init and reads refer-specific keys. The tables are built once, while
	 * timePhase is null. Established, pending and active start at 0 in timeOut until an expiry
	 * sets them.
	 */
	public void init() throws Exception
	{
		if (timePhase == null)
		{
			timePhase = new long[PHASE_TERMINATED + 1];

			timeOutDefault = new long[PHASE_TERMINATED + 1];
			timeOutDefault[PHASE_INIT] = 800;
			timeOutDefault[PHASE_REQUESTING] = env.getLong("net.sip.refer.timeout.requesting", TIMEOUT_REQUESTING);
			timeOutDefault[PHASE_PROVISIONAL] = env.getLong("net.sip.refer.timeout.provisional", TIMEOUT_PROVISIONAL);
			timeOutDefault[PHASE_ESTABLISHED] = env.getLong("net.sip.refer.timeout.established", TIMEOUT_ESTABLISHED);
			timeOutDefault[PHASE_PENDING] = env.getLong("net.sip.refer.timeout.pending", TIMEOUT_PENDING);
			timeOutDefault[PHASE_ACTIVE] = env.getLong("net.sip.refer.timeout.active", TIMEOUT_ACTIVE);
			timeOutDefault[PHASE_TERMINATED] = env.getLong("net.sip.refer.timeout.terminated", TIMEOUT_TERMINATED);

			timeOut = new long[PHASE_TERMINATED + 1];
			timeOut[PHASE_INIT] = timeOutDefault[PHASE_INIT];
			timeOut[PHASE_REQUESTING] = timeOutDefault[PHASE_REQUESTING];
			timeOut[PHASE_PROVISIONAL] = timeOutDefault[PHASE_PROVISIONAL];
			timeOut[PHASE_ESTABLISHED] = 0;
			timeOut[PHASE_PENDING] = 0;
			timeOut[PHASE_ACTIVE] = 0;
			timeOut[PHASE_TERMINATED] = timeOutDefault[PHASE_TERMINATED];
		}

		event = "refer";
	}

	/**
	 * The refer count is cleared before the parent removes related table entries and clears its
	 * own count.
	 */
	public void exit()
	{
		synchronized (ReferSession.class)
		{
			cntRefer = 0;
		}
		super.exit();
	}

	public String getPhasePhrase(int nPhase)
	{
		return tblPhase[nPhase];
	}

	public void addSubscribe(SubscribeRecord rec)
	{
		super.addSubscribe(rec);
		// The parent has already stored and counted the record; only ReferRecord instances also
		// add to the refer counters.
		if (rec instanceof ReferRecord)
		{
			ReferRecord ref = (ReferRecord)rec;
			if (loglevel.Require(16))
			{
				StringBuilder buf = new StringBuilder();
				buf.append("session.");
				buf.append(ss.sid);
				buf.append(": refer-job.");
				buf.append(ref.srid);
				buf.append(": start: to=");
				buf.append(ref.uri);
				log.println(buf.toString(), loglevel, 16);
			}
			synchronized (ReferSession.class)
			{
				cntRefer++;
				cntTotalRefer++;
			}
		}
	}

	public void removeSubscribe(SubscribeRecord rec)
	{
		// The refer count drops before the parent call, because the parent may end the session in
		// the terminated phase when its own count reaches zero.
		if (rec instanceof ReferRecord)
		{
			ReferRecord ref = (ReferRecord)rec;
			synchronized (ReferSession.class)
			{
				cntRefer--;
			}
			if (loglevel.Require(16))
			{
				StringBuilder buf = new StringBuilder();
				buf.append("session.");
				buf.append(ss.sid);
				buf.append(": refer-job.");
				buf.append(ref.srid);
				buf.append(": end: ");
				if (ref.rescode == 0)
				{
					buf.append("not accepted");
				}
				else
				{
					buf.append("res=");
					buf.append(ref.rescode);
				}
				log.println(buf.toString(), loglevel, 16);
			}
		}
		super.removeSubscribe(rec);
	}

	public void procREFER(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if (bRequest)
		{
			ReferRecord rec = new ReferRecord(this, ppacket);
			// The first REFER's id becomes idInit, the fallback for a later SUBSCRIBE whose Event
			// header has no id parameter.
			if (idInit == null)
			{
				idInit = rec.id;
			}
			addSubscribe(rec);
			changePhase(PHASE_REQUESTING);
			rec.cntRequest++;
		}
		else
		{
			// Every 1xx sets provisional; a final response finds its record through the response's
			// sequence number.
			if (ppacket.responsecode < 200)
			{
				changePhase(PHASE_PROVISIONAL);
			}
			else
			{
				// recover refer request record using seq
				ReferRecord rec = ReferRecordTable.getSeqRequest(this, ppacket.seqnum);
				if (rec != null)
				{
					if (ppacket.responsecode < 300)
					{
						// Only the first 2xx for a record moves to established; later 2xx
						// responses just renew the expiry.
						if (!rec.bEstablished)
						{
							rec.bEstablished = true;
							changePhase(PHASE_ESTABLISHED);
						}
						// 'Expires' header
						String hdr = ppacket.header.get("Expires", "expires");
						if (hdr != null)
						{
							// Expires is in seconds and is converted to milliseconds, e.g.
							// Expires: 60 refreshes with 60000.
							rec.refresh(Long.parseLong(hdr) * 1000);
						}
						else
						{
							rec.refresh();
						}
						// The current phase timeout widens only when this record outlives every
						// earlier one: a default of 120000 and rec.expires of 60000 give 180000.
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
						// REFER request has failed
						removeSubscribe(rec);
						// The error is set after removal, which may already have moved the session
						// to terminated if this was the last record.
						ss.ssph.error = ppacket.responsecode;
					}
				}
			}
		}
	}

	public void procSUBSCRIBE(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if (bRequest)
		{
			// 'Event' header
			String hdr = ppacket.header.get("Event", "event");
			// Any Event value containing "refer" is handled here. Other events, and all responses,
			// go to the plain subscribe logic.
			if (hdr != null && hdr.indexOf("refer") >= 0)
			{
				String id = SIPprotocol.getParam(hdr, "id");
				if (id == null)
				{
					id = idInit;
				}
				if (id != null)
				{
					ReferRecord rec = ReferRecordTable.get(this, id);
					if (rec != null)
					{
						// Only expiry and counters change here; no record is created and the phase
						// stays. seqRequest lets the final response find this record.
						hdr = ppacket.header.get("Expires", "expires");
						if (hdr != null)
						{
							rec.expires = Long.parseLong(hdr) * 1000;
						}
						rec.cntRequest++;
						rec.seqRequest = ppacket.seqnum;
					}
				}
			}
			else
			{
				super.procSUBSCRIBE(stat, ppacket, bRequest);
			}
		}
		else
		{
			super.procSUBSCRIBE(stat, ppacket, bRequest);
		}
	}
}
