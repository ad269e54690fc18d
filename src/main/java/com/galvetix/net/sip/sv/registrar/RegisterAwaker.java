/*
 * Runs a low-priority thread that keeps registered clients reachable by periodically sending each
 * of them a SIP request (OPTIONS by default). Each pass over the shared RegisteredTable drops
 * expired records and sends a request to every awake-flagged record whose last request is at least
 * one interval old. It then sleeps until the next record falls due. The constructor reads the
 * settings, opens the listener's socket and adds the thread to the listener's session table.
 */
package com.galvetix.net.sip.sv.registrar;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;

import java.util.Enumeration;

public class RegisterAwaker extends SIPthread
{
	/**
	 * Default gap between wake-up requests per record: 2 minutes, in milliseconds.
	 */
	public final static int				TIME_INTERVAL		= 2 * 60 * 1000;

	Envrnmt								env					= null;
	SIPlistener							listener			= null;

	RegisteredTable						tblCache			= null;

	long								interval			= TIME_INTERVAL;
	String								requestAwake		= "OPTIONS";

	public RegisterAwaker(Envrnmt env, SIPlistener listener,
			RegisteredTable tblCache) throws Exception
	{
		this.env = env;
		this.listener = listener;
		this.tblCache = tblCache;

		bRemoval = false;

		// The field values are passed as fallbacks; the interval is used directly as a sleep time
		// in milliseconds.
		interval = env.getLong("net.registrar.awake.interval", interval);
		requestAwake = env.getStr("net.registrar.awake.method", requestAwake);

		openSocket(listener.socket);

		setPriority(MIN_PRIORITY);

		listener.tblSession.put("RegisterAwaker", this);
	}

	public void run()
	{
		long interval1 = 0;
		long tick = 0;
		RegisteredRecord record = null;

		while (isRunning())
		{
			try
			{
				// sleep until the earliest record is due to be woken
				long interval = this.interval;
				Enumeration enu = tblCache.elements();

				while (isRunning() && enu.hasMoreElements())
				{
					record = (RegisteredRecord) enu.nextElement();

					tick = System.currentTimeMillis();
					if (tick < record.timeUpdate + (long) record.expires * 1000)
					{
						// interval1 is the time left until this record is due; zero or less sends
						// now, otherwise the smallest remainder shortens the sleep. Example:
						// interval 120000 ms, last request 30000 ms ago, gives 90000 ms.
						if (record.bAwake
								&& (interval1 = record.timeAwake + this.interval
										- tick) <= 0)
						{
							sendAwakePacket(record);
						}
						else if (record.bAwake && interval1 < interval)
						{
							interval = interval1;
						}
					}
					else
					{
						tblCache.remove(record);
					}
				}

				// An interrupt from toDie or toOnDeathbed ends this sleep with an exception that
				// the empty catch swallows, so the loop then re-tests isRunning().
				sleep(interval);
			}
			catch (Throwable t)
			{
			}
		}
		close();
	}

	public void toOnDeathbed()
	{
		super.toOnDeathbed();
		interrupt();
	}

	public void toDie()
	{
		super.toDie();
		interrupt();
	}

	/**
	 * On the first send to a record, creates the Call-ID, From tag and local interface that later
	 * sends reuse, so all wake-up requests to one record share a Call-ID. Returns false if any
	 * step throws.
	 */
	boolean sendAwakePacket(RegisteredRecord record)
	{
		try
		{
			if (record.callid == null)
			{
				record.callid = StrDate.idUniq();
				record.tag = (new StringBuffer()).append(hashCode())
						.append('-').append(record.hashCode()).toString();
				record.apIFawake = Util.getLocalInterface(
						record.apMapped.inetaddr, listener);
			}
			// timeAwake is set before sending, so a failed send still waits a full interval before
			// the next try.
			record.timeAwake = System.currentTimeMillis();
			sendSipPacket(composeAwakePacket(record), record.apMapped, false);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Builds the request line as method, contact URL and SIP/2.0, then the CSeq, From, To, Call-ID
	 * and Max-Forwards headers. The Via is inserted at index 0 so it heads the header list.
	 */
	SIPpacket composeAwakePacket(RegisteredRecord record) throws Exception
	{
		SIPpacket packet = new SIPpacket();
		StringBuffer line = new StringBuffer();

		line.append(requestAwake);
		line.append(' ');
		line.append(record.urlOriginal);
		line.append(' ');
		line.append("SIP/2.0");
		packet.putRequestLine(line.toString());

		// Incrementing first gives each request to this record a new CSeq number under the shared
		// Call-ID.
		record.cntSeq++;
		packet.putCSeq(record.cntSeq, requestAwake);

		line = new StringBuffer();
		line.append("sip:");
		line.append(record.apIFawake.toString());
		line.append(";tag=");
		line.append(record.tag);
		packet.header.add("From", line.toString());

		line = new StringBuffer();
		line.append('<');
		line.append(record.urlOriginal);
		line.append('>');
		packet.header.add("To", line.toString());

		packet.header.add("Call-ID", record.callid);

		packet.header.add("Max-Forwards", String.valueOf(SIPpacket.MAX_FORWARDS));

		packet.header.add(0, "Via", SIPpacket.composeVia(
				record.apIFawake, packet.calcBranchID(AddressCommon.nameLocal)));

		return packet;
	}
}
