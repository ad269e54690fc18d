/*
 * Tracks one SIP INVITE dialog relayed between a source client (csSrc) and a destination client
 * (csDst), moving it through the numbered phases as INVITE, ACK and BYE requests and responses are
 * fed to the proc methods. Snapshots of the first INVITE's request line, From, To and Route are
 * kept so that CANCEL and non-2xx ACK toward dst can be rebuilt from them. UAS tags seen in
 * 1xx/2xx responses are collected so isToClose can hold the session open while forked early
 * dialogs may still answer. Accounting hooks (the event* methods) are empty here; they fire from
 * initEvent, launchEventTalkStart, launchEventTalkEnd and exit, but only for subclasses, because
 * initEvent leaves eventStat null otherwise. exit and procZombie each release the concurrent-route
 * count taken in init and write one comma-separated session log line.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.radius.RadiusAcct;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.RejectException;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.session.EventStat;
import com.galvetix.net.sip.sv.session.SessionPlugin;
import com.galvetix.str.StrDate;

import java.util.HashMap;
import java.util.Iterator;

public class InviteSession extends SessionPlugin
{
	/**
	 * Phases are compared with < and >= throughout, so their numeric order is the dialog order and
	 * must be kept when adding one.
	 */
	public static final int PHASE_INIT			= 0;
	public static final int PHASE_INVITING	 	= 1;
	public static final int PHASE_PROVISIONAL 	= 2;
	public static final int PHASE_RINGING		= 3;
	public static final int PHASE_ACCEPTED	 	= 4;
	public static final int PHASE_TALKING		= 5;
	public static final int PHASE_CLOSING 		= 6;
	/**
	 * Sizes timePhase, timeOut and flagTimeExpand; a new phase after CLOSING needs this and
	 * tblPhase updated together.
	 */
	public static final int MAX_PHASE			= PHASE_CLOSING + 1;

	// INVITE_TIME-OUT
	public static final long TIMEOUT_INVITING 	= 20000L;	//   20sec
	public static final long TIMEOUT_PROVISIONAL= 60000L;	//   60sec
	public static final long TIMEOUT_RINGING	= 1200000L;	//   20min
	public static final long TIMEOUT_ACCEPTED	= 1200000L;	//   20min
	public static final long TIMEOUT_TALKING 	= 0L;		//   No Time Out
	public static final long TIMEOUT_CLOSING	= 90000L;	//   90sec


	/**
	 * Indexed directly by phase number in getPhasePhrase, so entries must stay in the same order
	 * as the PHASE_ constants.
	 */
	public static final String tblPhase[] =
	{
		"Initializing", "Inviting", "Provisional", "Ringing", "Accepted", "Talking", "Closing",
	};

	/**
	 * Maps the To-tag of each UAS that sent a 1xx or 2xx to that response's Contact value; entries
	 * are removed on a 3xx-6xx response, on a BYE response, or by sendTerminate.
	 */
	HashMap tblTagUAS = new HashMap();
	/**
	 * Set by the first provisional tag, then overwritten by the first final response's tag; while
	 * null, any tag is accepted as primary.
	 */
	String tagPrimaryUAS = null;

	/**
	 * Stays 0 until the first final response to the initial INVITE; isToClose measures its 64*T1
	 * wait from here.
	 */
	public long timeRecvFirstFinal = 0;

	/**
	 * Null until the first INVITE is seen, and sendCANCEL and the non-2xx ACK path do nothing with
	 * these while it is null.
	 */
	private String requestLineOrg = null;
	private String uriFromLineOrg = null;		// INVITE From line
	private String uriToLineOrg   = null;		// INVITE To   line
	private String arrRouteOrg[]  = null;


	public EventStat eventStat	 	   = null;
	/**
	 * Keeps zombie mode from sending more than one BYE when several 2xx responses arrive.
	 */
	boolean bSentBYEbymyself	 	   = false;
	/**
	 * Set only after a log line is written and reset by a new initial INVITE, so each session
	 * writes at most one line.
	 */
	private boolean bMadeSessionLog	   = false;

	/**
	 * Written as-is into the session log's refresher column.
	 */
	public int nSessTimerRefresher	   = 0;
	public int lenSessTimerExpires	   = -1;						// No Session Timer

	/** initializing */
	public void init() throws Exception
	{
		// Arrays are allocated only once, so calling init again keeps the timeouts already loaded.
		if (timePhase == null)
		{
			timePhase = new long[ MAX_PHASE ];
			timeOut = new long[ timePhase.length ];

			// The init phase timeout is fixed and cannot be set from the environment.
			timeOut[PHASE_INIT]        =800L;

			timeOut[PHASE_INVITING]    = env.getLong("net.sip.timeout.inviting",     TIMEOUT_INVITING);	    //   20sec
			timeOut[PHASE_PROVISIONAL] = env.getLong("net.sip.timeout.provisional",  TIMEOUT_PROVISIONAL);	//   60sec
			timeOut[PHASE_RINGING]     = env.getLong("net.sip.timeout.ringing",      TIMEOUT_RINGING);	    //   20min
			timeOut[PHASE_ACCEPTED]    = env.getLong("net.sip.timeout.accepted",     TIMEOUT_ACCEPTED);	    //   20min
			timeOut[PHASE_TALKING]     = env.getLong("net.sip.timeout.talking",      TIMEOUT_TALKING);	    //   No Time Out
			timeOut[PHASE_CLOSING]     = env.getLong("net.sip.timeout.bye",          TIMEOUT_CLOSING);      //   90sec

			flagTimeExpand = new boolean[ timePhase.length ];
			flagTimeExpand[PHASE_INIT]		   = false;
			flagTimeExpand[PHASE_INVITING]     = env.getFlag("net.sip.timeout.expand.inviting",     false);
			flagTimeExpand[PHASE_PROVISIONAL]  = env.getFlag("net.sip.timeout.expand.provisional",  false);
			flagTimeExpand[PHASE_RINGING]      = env.getFlag("net.sip.timeout.expand.ringing",      false);
			flagTimeExpand[PHASE_ACCEPTED]     = env.getFlag("net.sip.timeout.expand.accepted",     true);
			flagTimeExpand[PHASE_TALKING]      = env.getFlag("net.sip.timeout.expand.talking",      true);
			flagTimeExpand[PHASE_CLOSING]      = env.getFlag("net.sip.timeout.expand.bye",          true);
		}

		// Balanced by doDecRouteConcurrent in exit or procZombie.
		ss.doIncRouteConcurrent();
	}

	/** Accounting Start */
	public void initEvent() throws Exception
	{
		// Returning here leaves eventStat null, which disables every accounting hook guarded by an
		// eventStat null check.
		if (getClass().equals(InviteSession.class))		// Not child class
			return;

		// Stays 0 if building the stats or the hook throws, so such failures are only logged and
		// never reject the call.
		int result = 0;

		try
		{
			eventStat = new EventStat();
			eventStat.sid	 = (int) ss.sid;
			eventStat.urlCaller  = ss.srcFrom;
			eventStat.tagCaller  = ss.csSrc.tag;
			eventStat.username   = SIPprotocol.getUserPart(eventStat.urlCaller);
			eventStat.urlCallee  = ss.dstTo;
			eventStat.apCaller	 = ss.packetInitial.apRemote;
			eventStat.apCallee	 = ss.rulematch.apCallDst;

			// The same Call-ID choice is repeated in both talk launchers, so accounting always
			// reports the same ID.
			if (ss.flagReplaceUniqCallID && ss.flagAcctUniqCallID)
				eventStat.callid = ss.csDst.callid;
			else
				eventStat.callid = ss.callid;

			eventStat.methodStart= ss.packetInitial.requestmethod;
			eventStat.seqStart   = ss.packetInitial.seqnum;

			if (ss.rulematch.authresult != null && ss.rulematch.authresult.param != null)
				eventStat.usernameAuth = ss.rulematch.authresult.param.username;

			eventStat.timeRequestReceive = ss.packetInitial.timeStamp;
			eventStat.timeSessionStart = System.currentTimeMillis();	//  regardless of Auth

			result = eventSessionStart(eventStat, arg);
		}
		catch(Throwable e)
		{
			log.println(e, loglevel, 8);
		}

		// A hook result of 400 or above rejects the call; for example 403 throws
		// RejectException(403), and eventStat is cleared so exit sends no session-end event.
		if (result >= 400)
		{
			eventStat = null;
			throw new RejectException(result);
		}
	}

	/** Called when the session ends */
	public void exit()
	{
		// Released before the hook runs, so the count drops even if accounting fails.
		ss.doDecRouteConcurrent();

		if (eventStat != null)
		{
			try
			{
				eventStat.result = ss.ssph.result;
				eventStat.errorcode = ss.ssph.error;
				// The -1 placed by procINVITE, meaning no status code yet, is reported as 0.
				if (eventStat.errorcode < 0)
					eventStat.errorcode = 0;
				eventStat.timeSessionEnd = System.currentTimeMillis();

				eventSessionEnd(eventStat);
			}
			catch(Throwable e)
			{
				log.println(e, loglevel, 8);
			}
		}

		doMakeSessionLog();
	}


	/**
	 * Handles the same cleanup as exit but fires no session-end accounting event.
	 */
	public void procZombie()
	{
		ss.doDecRouteConcurrent();
		doMakeSessionLog();
	}

	/**
	 * Synchronized together with bMadeSessionLog so that exit and procZombie both calling this
	 * produce one line; any exception is swallowed and no line is written.
	 */
	public synchronized void doMakeSessionLog()
	{
		try
		{
			if (bMadeSessionLog  ||  ss.ssph == null)		// Once only
				return;

			if (sipex == null || sipex.logSession == null)	// Not needed Log
				return;

			// Zero here means the session never entered the inviting phase, so non-INVITE sessions
			// are not logged.
			if (timePhase[PHASE_INVITING] <= 0)			// Not INVITE Session
				return;

			// Filling the closing time with now gives getTalkLength and the closing column a real
			// end point.
			if (timePhase[PHASE_CLOSING] <= 0)
				timePhase[PHASE_CLOSING] = System.currentTimeMillis();

			StringBuilder sb = new StringBuilder(275);
			sb.append(ss.sid);
			sb.append(", ");
			sb.append(ss.srcFrom);
			sb.append(", ");
			sb.append(ss.dstTo);
			sb.append(", ");

			// Chooses between readable dates and raw millisecond values for the time columns;
			// empty fields are still separated by commas so columns stay aligned.
			if (listener.flagLogSessionDateStr)
			{
				sb.append(StrDate.timeLength(getTalkLength()));
				sb.append(", ");
				sb.append(StrDate.dateStamp(timePhase[PHASE_INVITING]));
				sb.append(", ");
				if (timePhase[PHASE_ACCEPTED] > 0)
					sb.append(StrDate.dateStamp(timePhase[PHASE_ACCEPTED]));
				sb.append(", ");
				if (timePhase[PHASE_CLOSING] > 0)
					sb.append(StrDate.dateStamp(timePhase[PHASE_CLOSING]));
			}
			else
			{
				sb.append(getTalkLength());
				sb.append(", ");
				sb.append(timePhase[PHASE_INVITING]);
				sb.append(", ");
				if (timePhase[PHASE_ACCEPTED] > 0)
					sb.append(timePhase[PHASE_ACCEPTED]);
				sb.append(", ");
				if (timePhase[PHASE_CLOSING] > 0)
					sb.append(timePhase[PHASE_CLOSING]);
			}

			sb.append(", ");

			// Result 6 is placed by procINVITE on each INVITE request and replaced once a response
			// or BYE settles the outcome; if still 6, it is logged as 0 with a note.
			if (ss.ssph.result == 6)				// termination reason still unset
			{
				ss.ssph.result = 0;
				StringBuilder builderTerm = new StringBuilder();
				builderTerm.append(ss.prefixLog);
				builderTerm.append(": termination: reason=unknown termination");
				log.println(builderTerm.toString(), loglevel, 8);
			}

			// closed by caller or callee
			if (ss.ssph.result != 2 && (ss.senderEnd == 1 || ss.senderEnd == 2))
			{
				ss.ssph.result = 0;
			}

			sb.append(ss.ssph.getResultPhrase());	// result text
			sb.append(", ");
			sb.append(ss.ssph.error);				// error code
			sb.append(", ");

			if (ss.packetInitial != null)
				sb.append(ss.packetInitial.apRemote.toString());

			sb.append(", ");
			sb.append(ss.csSrc.apLastSent.toString());
			sb.append(", ");
			sb.append(ss.senderEnd);

			sb.append(", ");	// Rule name
			if (ss.rulematch != null && ss.rulematch.rulename != null)
				sb.append(ss.rulematch.rulename);

			sb.append(", ");	// User-Agent From
			if (ss.csSrc != null && ss.csSrc.nameUserAgent != null)
				sb.append(ss.csSrc.nameUserAgent);

			sb.append(", ");	// User-Agent To
			if (ss.csDst != null && ss.csDst.nameUserAgent != null)
				sb.append(ss.csDst.nameUserAgent);

			sb.append(", ");	// Current Phase
			// The recorded last phase is preferred; the current phase is used only when phaseLast
			// is negative.
			if (ss.phaseLast >= 0)
				sb.append(this.getPhasePhrase(ss.phaseLast));
			else
				sb.append(this.getPhasePhrase(ss.ssph.phase));

			sb.append(", ");	// Refresher
			sb.append(this.nSessTimerRefresher);

			sb.append(", ");	// Memory Used
			if (listener.flagLogSessionMemory)
				sb.append(ObjectStat.getUsedMemorySize());

			sb.append("\r\n");

			sipex.logSession.filewrite(sb);

			// Set only after filewrite returns, so a write that throws leaves the flag clear and a
			// later call tries again.
			bMadeSessionLog = true;
		}
		catch(Exception e)
		{}
	}

	public String getPhasePhrase(int phase)
	{
		return tblPhase[phase];
	}

	/**
	 * Returns milliseconds from ACCEPTED to CLOSING, for example accepted at 1000 and closing at
	 * 61000 gives 60000; if closing is earlier, such as still 0, it measures to now, and 0 is
	 * returned if never accepted.
	 */
	public long getTalkLength()
	{
		long lenTalk = 0;
		if (timePhase[PHASE_ACCEPTED] > 0)							// acctStart
		{
			if (timePhase[PHASE_CLOSING] >= timePhase[PHASE_ACCEPTED])
				lenTalk = timePhase[PHASE_CLOSING] - timePhase[PHASE_ACCEPTED];
			else
				lenTalk = System.currentTimeMillis() - timePhase[PHASE_ACCEPTED];
		}
		return lenTalk;
	}

	/**
	 * Closes at once when no UAS tag remains; otherwise waits until 64*T1 after the first final
	 * response, e.g. T1 500 and first final at 10000 keeps it until 42000.
	 */
	public boolean isToClose()
	{
		if (ss.flagDumpStat)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("callee.tag={");
			if (tblTagUAS.size() == 0)
				builder.append('-');
			else
			{
				Iterator iter = tblTagUAS.keySet().iterator();
				while (iter.hasNext())
				{
					builder.append((String) iter.next());
					builder.append(',');
				}
			}
			builder.append('}');
			log.println(builder.toString(), loglevel, 16);
		}

		if (tblTagUAS.size() == 0)				// no need to wait
			return true;

		// If no final response was ever received, timeRecvFirstFinal is 0, so the deadline lies
		// far in the past and the session closes now.
		long timeMustExist = timeRecvFirstFinal + (64L * ss.timerT1);
		long timeToClose   = timeMustExist - System.currentTimeMillis();
		if (timeToClose <= 0)					// close now
			return true;

		// no close yet
		this.becomeZombie();
		ss.ssph.timeOut[ss.ssph.timeOut.length-1] = timeToClose;
		return false;
	}

	/** INVITE process Session Phase only
	 *  Beware that trigger does not send responses.
	 */
	public void procINVITE(ClientStat stat, SIPpacket packet, boolean bRequest)
	{
		// Each INVITE request, including a re-INVITE, resets the outcome to unresolved with no
		// error code.
		if (bRequest)								// INVITE Request
		{
			ss.ssph.result = 6;
			ss.ssph.error  = -1;	// default : Not temination status code yet.

			// Only the first INVITE is snapshotted; re-INVITEs leave the originals used by CANCEL
			// and ACK untouched.
			if (ss.ssph.phase < PHASE_INVITING)		// Most Initial Request
			{
				// A success trigger may not get the first original packet
				// So copy keeps here using trigger
				requestLineOrg = packet.request;
				uriFromLineOrg = packet.header.get("From", "from");
				uriToLineOrg   = packet.header.get("To", "to");
				arrRouteOrg    = packet.header.getArray("Route", "route");

				ss.csSrc.svside.tag = null;			// B2BUA-unique From-tag

				tagPrimaryUAS   = null;				// Primary UAS assumes the tag is the same among 1xx and 2xx
				timeRecvFirstFinal = 0;
				bMadeSessionLog = false;

				changePhase(PHASE_INVITING);
			}
		}
		else										// INVITE Response
		if (ss.packetInitial.seqnum != packet.seqnum || stat.bSrc)	// Re-INVITE from src or from dst
		{
			// Responses whose CSeq differs from the initial INVITE, or that come back on the src
			// side, are re-INVITE responses: only a 2xx fires eventReInvite, and no phase changes.
			if (packet.responsecode >= 200 && packet.responsecode < 300)	// 2xx
			if (eventStat != null)
			{
				// fire re-invite event
				try
				{
					eventReInvite(eventStat);
				}
				catch(Throwable e)
				{
					log.println(e, loglevel, 8);
				}
			}
		}
		else if (ss.ssph.bZombie)					// Zombie Mode
		{
			// Late responses while zombie: 1xx is cancelled, 2xx is acknowledged and hung up, 3xx
			// and above are ignored, and the return blocks any phase change.
			if (packet.responsecode < 200)			// In time of Provisional -> CANCEL
			{
				sendCANCEL(ss.csDst, null);
			}
			else if (packet.responsecode < 300)		// Succeeded -> ACK + BYE
			{
				sendACK(ss.csDst, packet);

				if (! bSentBYEbymyself)
				{
					bSentBYEbymyself = true;
					sendBYE(ss.csDst);
				}
			}
			return;
		}
		else	// response to the initial INVITE from dst
		{
			// Every forked response updates the tag table, even those from non-primary UAS.
			String uriTo = packet.header.get("To", "to");
			String tag = SIPprotocol.getParam(uriTo, "tag");	// tag sometimes can be null if 1xx or 408 Timeout
			if (tag != null)
			{
				if (packet.responsecode < 300)		// 1xx or 2xx
					tblTagUAS.put(tag, packet.header.get("Contact", "contact"));
				else								// 3xx-6xx
					tblTagUAS.remove(tag);
			}

			if (packet.responsecode < 200)			// provisional
			{
				// Primary UAS assumes the tag is the same among 1xx and 2xx
				if (tagPrimaryUAS == null)
					tagPrimaryUAS = tag;
			}
			else if (timeRecvFirstFinal == 0)
			{
				// The first final response fixes the primary tag even if another tag answered
				// provisionally first: 180 with tag a then 200 with tag b makes b primary.
				timeRecvFirstFinal = System.currentTimeMillis();	// record timestamp -- for Early Dialog Time Out(64T1) and for only one 2xx
				tagPrimaryUAS = tag;
			}

			// Only responses from the primary UAS, or any response while no tag is known, drive
			// phase changes.
			if (tagPrimaryUAS == null || tagPrimaryUAS.equals(tag))
			{
				if (ss.ssph.phase < PHASE_PROVISIONAL)
					changePhase(PHASE_PROVISIONAL);

				if (packet.responsecode < 200)				// Provisional
				{
					if (packet.responsecode >= 180 &&
					    packet.responsecode <  190)			// RINGING
					{
						changePhase(PHASE_RINGING);
					}
				}
				else if (packet.responsecode < 300)			// Accepted
				{
					// A 200 with no prior 18x still passes through RINGING, so the phase sequence
					// never skips it before ACCEPTED.
					if (ss.ssph.phase < PHASE_RINGING)		// include 100 Trying
						changePhase(PHASE_RINGING);

					changePhase(PHASE_ACCEPTED);

					// The callee tag is taken from this 2xx; launchEventTalkStart itself ensures
					// the talk start fires only once.
					if (eventStat != null)
						launchEventTalkStart(SIPprotocol.getParam(packet.header.get("To", "to"), "tag"));
				}
				else										// Error
				{
					// Only the first error response before closing sets the outcome; later ones
					// are ignored.
					if (ss.ssph.phase < PHASE_CLOSING)
					{
						changePhase(PHASE_CLOSING);

						// An unresolved outcome becomes 1 for 486 and 3 for any other 3xx-6xx; if
						// the outcome is already 2, only the error code is stored.
						if (ss.ssph.result == 6)
						{
							ss.ssph.error  = packet.responsecode;		// 3xx-6xx

							if (eventStat != null)
								eventStat.tagCallee = tag;

							if (packet.responsecode == 486)
								ss.ssph.result = 1;	// Busy
							else
								ss.ssph.result = 3;
						}
						else if (ss.ssph.result == 2)
						{
							ss.ssph.error  = packet.responsecode;		// 3xx-6xx
						}

						// Stop on failure is sent only for 4xx and above, so a 3xx never triggers
						// it.
						if (eventStat != null && listener.bAcctStopOnFailure)
						if (packet.responsecode >= 400)
							RadiusAcct.sendStop(ss, eventStat, packet);
					}
				}
			}
		}
	}

	/** Moves to the Talking phase on ACK */
	public void procACK(ClientStat stat, SIPpacket packet, boolean bRequest)
	{
		if (bRequest)
		{
			// Only an ACK from src whose awaited final code is below 300, including the 0 written
			// by sendACK, moves to talking.
			if (stat.bSrc && stat.svside.responseWaitACK < 300)
				changePhase(PHASE_TALKING);
		}
	}

	public void procBYE(ClientStat stat, SIPpacket packet, boolean bRequest)
	{
		if (bRequest)												// BYE Request
		{
			String tag;
			if (stat.bSrc)											// From src
			{
				// senderEnd 1 marks caller hang-up and 2 callee hang-up for the log and
				// accounting.
				ss.senderEnd  = 1;
				tag = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");

				// When the To-tag equals the dst tag and a server-side src tag exists, that src
				// tag is compared against the primary tag instead.
				if (ss.csSrc.svside.tag != null &&
				    ss.csDst.tag != null &&
				    ss.csDst.tag.equals(tag))						// Replace using UniqueFlag
				{
					tag = ss.csSrc.svside.tag;						// src.tag
				}
			}
			else													// From dst
			{
				ss.senderEnd  = 2;
				tag = SIPprotocol.getParam(packet.header.get("From", "from"), "tag");
			}

			// A BYE on a non-primary forked dialog neither closes the session nor stops
			// accounting.
			if (tagPrimaryUAS == null || tagPrimaryUAS.equals(tag))
			{
				changePhase(PHASE_CLOSING);

				launchEventTalkEnd(stat, packet.requestmethod, packet.seqnum);
			}
		}
		else if (packet.responsecode >= 200)						// Response
		{
			// Any final BYE response removes its dialog's tag from the table; a 2xx or 481 on the
			// primary dialog also settles an unresolved outcome as 0.
			String tag;
			if (stat.bSrc)											// From src
			{
				tag = SIPprotocol.getParam(packet.header.get("From", "from"), "tag");
				if (ss.csSrc.svside.tag != null &&
				    ss.csDst.tag != null &&
				    ss.csDst.tag.equals(tag))						// Replace using UniqueFlag
				{
					tag = ss.csSrc.svside.tag;						// src.tag
				}
			}
			else													// From dst
			{
				tag = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
			}

			if (tag != null)
				tblTagUAS.remove(tag);

			if (packet.responsecode < 300		// 2xx
			 || packet.responsecode == 481)		// Call/Transaction Does Not Exist
			{
				if (tagPrimaryUAS == null || tagPrimaryUAS.equals(tag))
				{
					if (ss.ssph.result == 6)
						ss.ssph.result = 0;
				}
			}
		}
	}

	/** Timer event */
	public void procTimerUp(long timer)
	{
		// eventStat may be null here when the instance is not a subclass.
		eventTimerup(eventStat, timer);
	}



	/** Sends CANCEL request */
	public void sendCANCEL(ClientStat stat)
	{
		sendCANCEL(stat, null);
	}

	/**
	 * Sent only toward dst and only after the first INVITE was captured; its request URI, From,
	 * To, Route, CSeq number and branch copy the INVITE, as SIP requires for a CANCEL to match its
	 * transaction.
	 */
	public void sendCANCEL(ClientStat stat, SIPpacket reqTrigger)
	{
		if (! stat.bSrc						// To dst
		&&  requestLineOrg != null			// Not Timed-out
		) {
			SIPpacket packetCANCEL = new SIPpacket(listener.tagListener);
			// Swaps the method word, so "INVITE sip:b@h SIP/2.0" becomes "CANCEL sip:b@h SIP/2.0".
			packetCANCEL.putRequestLine("CANCEL" + requestLineOrg.substring(requestLineOrg.indexOf(' ')));
			packetCANCEL.header.add("From", "from", uriFromLineOrg);
			packetCANCEL.header.add("To", "to", uriToLineOrg);
			if (arrRouteOrg != null)
				packetCANCEL.header.add("Route", "route", arrRouteOrg);
			packetCANCEL.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
			packetCANCEL.header.add("Call-ID", "call-id", stat.callid);
			packetCANCEL.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
			packetCANCEL.putCSeq(ss.csDst.svside.seqInvite, "CANCEL");

			String viaHop = SIPpacket.composeVia(ss.csDst.strIFapInvite, ss.csSrc.branchIDinvite, ss.flagAddRport, ss.csDst.transport);
			packetCANCEL.header.add(0, "Via", "via", viaHop);

			// The Reason header of the request that caused the cancel is passed on to dst.
			if (reqTrigger != null)
			{
				String[] arrReason = reqTrigger.header.getArray("Reason", "reason");
				if (arrReason != null)
					packetCANCEL.header.add("Reason", "reason", arrReason);
			}

			try
			{
				// Sent to the address the INVITE went to, so it follows the same hop.
				sendSipPacket(ss.csDst, packetCANCEL, ss.csSrc.apLastSentInvite);
			}
			catch(Exception e)
			{
				log.println(e, loglevel, 8);
			}
		}
	}

	/** Sends ACK for a final response
	 *  Sender: ACK ... req &  res available
	 *          ACK ...         res available, bZombie
	 */
	public void sendACK(ClientStat stat, SIPpacket response)
	{
		// Provisional responses need no ACK.
		int responsecode = response.responsecode;
		if (responsecode < 200)	// provisional
			return;

		stat.responseWaitACK = 0;				// no need for Retransmission

		SIPpacket packetACK = new SIPpacket(listener.tagListener);
		String from;
		String to;
		AddrPort apACK;
		String strIFap;

		// An ACK for 2xx is its own transaction with a fresh branch sent to the Contact; an ACK
		// for 3xx-6xx reuses the INVITE's branch and hop, as SIP requires.
		if (responsecode < 300)								// ACK for 2xx
		{
			stat.svside.branchID = composeBranchID(packetACK, stat.other);
			apACK   = stat.apContact;
			strIFap = stat.strIFap;
		}
		else												// ACK for 3xx - 6xx --- hop-by-hop
		{
			stat.svside.branchID = stat.other.branchIDinvite;
			apACK   = stat.other.apLastSentInvite;
			strIFap = stat.strIFapInvite;
		}

		// ACK for a 3xx-6xx response to the initial INVITE reuses the original request line and Route header
		if (! stat.bSrc
		&&  ss.packetInitial.seqnum == response.seqnum
		&&  responsecode >= 300
		&&  requestLineOrg != null)		// Not timedout
		{
			// Same method-word swap as in sendCANCEL, so the ACK matches the original INVITE
			// request URI.
			packetACK.putRequestLine("ACK" + requestLineOrg.substring(requestLineOrg.indexOf(' ')));
			packetACK.header.add("From", "from", uriFromLineOrg);
			packetACK.putTo(uriToLineOrg, stat.tag);
			if (arrRouteOrg != null)
				packetACK.header.add("Route", "route", arrRouteOrg);
		}
		else
		{
			String uriRequest;
			// The request URI falls back from the peer's Contact to the src From or dst To
			// address.
			if (stat.uriContact != null)
				uriRequest = stat.uriContact;
			else
			if (stat.bSrc)
				uriRequest = ss.srcFrom;
			else
				uriRequest = ss.dstTo;

			// Toward src the server stands as the callee, so src's To becomes From and src's From
			// becomes To.
			from = ss.srcTo;
			to   = ss.srcFrom;

			packetACK.putRequestLine(SIPprotocol.composeRequestLine("ACK", uriRequest, null, null, "SIP/2.0"));

			if (stat.bSrc)
			{
				StringBuilder builder = new StringBuilder();
				builder.append('<');
				builder.append(from);											// A == Source
				if (stat.svside.tag != null)
				{
					builder.append(">;" + "tag" + '=');
					builder.append(stat.svside.tag);							// src-tag
				}
				else if (stat.other.tag != null)
				{
					builder.append(">;" + "tag" + '=');
					builder.append(stat.other.tag);								// dst-tag
				}
				else
					builder.append('>');

				packetACK.header.add("From", "from", builder.toString());

				builder.setLength(0);
				builder.append('<');
				builder.append(to);												// B == Destination
				if (stat.tag != null)
				{
					builder.append(">;" + "tag" + '=');
					builder.append(stat.tag);
				}
				else
					builder.append('>');

				packetACK.header.add("To", "to", builder.toString());
			}
			else
			{
				packetACK.header.add("From", "from", uriFromLineOrg);
				packetACK.putTo(uriToLineOrg, stat.tag);
			}
		}

		String viaHop = SIPpacket.composeVia(strIFap, stat.svside.branchID, ss.flagAddRport, stat.transport);
		packetACK.header.add(0, "Via", "via", viaHop);

		packetACK.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		packetACK.header.add("Call-ID", "call-id", stat.callid);
		packetACK.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		// The ACK carries the CSeq number of the response it acknowledges.
		packetACK.putCSeq(response.seqnum, "ACK");

		try
		{
			sendSipPacket(stat, packetACK, apACK);
		}
		catch(Exception e)
		{
			log.println(e, loglevel, 8);
		}
	}

	/** Sends CANCEL or BYE Request */
	public void sendTerminate(SIPpacket reqTrigger)
	{
		// An accepted or talking call is ended with BYE to both sides; a call with only
		// provisional responses is cancelled toward dst; otherwise nothing is sent.
		if (ss.ssph.phase == PHASE_ACCEPTED || ss.ssph.phase == PHASE_TALKING)
		{
			ss.senderEnd = 3;

			// Dropping the dst tag keeps isToClose from waiting on the dialog just hung up.
			tblTagUAS.remove(ss.csDst.tag);

			sendBYE(ss.csSrc);
			sendBYE(ss.csDst);

			changePhase(PHASE_CLOSING);

			// The phase is changed first because launchEventTalkEnd reads the closing timestamp as
			// the talk end.
			launchEventTalkEnd(null, "BYE", ss.csSrc.svside.seq);
		}
		else if (ss.bRecvRes == true && ss.bRecvFinalRes == false)	// Provisional response received but final response NOT received yet
		{
			ss.senderEnd = 3;
			sendCANCEL(ss.csDst, reqTrigger);
		}
	}



	/**
	 * Fires once, guarded by timeTalkStart, and records the callee tag and the address actually
	 * reached.
	 */
	private void launchEventTalkStart(String tagCallee)
	{
		// Accounting Start
		if (eventStat != null && eventStat.timeTalkStart == 0)		// not yet
		{
			try
			{
				// Actually determined CalleeTag at 200 OK
				eventStat.tagCallee  = tagCallee;
				eventStat.urlCallee  = ss.dstTo;		// in original request
				eventStat.apCallee   = ss.csSrc.apLastSent;

				if (ss.flagReplaceUniqCallID && ss.flagAcctUniqCallID)
					eventStat.callid = ss.csDst.callid;
				else
					eventStat.callid = ss.callid;

				eventStat.timeRingStart = timePhase[PHASE_RINGING];
				eventStat.timeTalkStart = System.currentTimeMillis();	// real acct start

				eventTalkStart(eventStat);
			}
			catch(Throwable e)
			{
				log.println(e, loglevel, 8);
			}
		}
	}

	/**
	 * Fires only after a talk start and only once; callers must change to PHASE_CLOSING first so
	 * timeTalkEnd is set.
	 */
	public void launchEventTalkEnd(ClientStat stat, String methodEnd, long seqEnd)
	{
		// Accounting Stop
		if (eventStat != null && eventStat.timeTalkStart > 0 && eventStat.timeTalkEnd == 0)		// not yet
		{
			try
			{
				eventStat.methodEnd = methodEnd;						// "BYE"
				eventStat.apCallee  = ss.csSrc.apLastSent;
				eventStat.seqEnd    = seqEnd;
				eventStat.senderEnd = ss.senderEnd;
				if (ss.flagReplaceUniqCallID && ss.flagAcctUniqCallID)
					eventStat.callid = ss.csDst.callid;
				else
					eventStat.callid = ss.callid;

				eventStat.timeTalkEnd = timePhase[PHASE_CLOSING];		// real acct stop

				eventTalkEnd(eventStat);
			}
			catch(Throwable e)
			{
				log.println(e, loglevel, 8);
			}
		}
	}



	/**
	 * Default hooks for subclasses; eventSessionStart returning 400 or more makes initEvent reject
	 * the call.
	 */
	public int eventSessionStart(EventStat stat, String argv[]) { return 0; }
	public void eventTalkStart(EventStat stat) {}
	public void eventReInvite(EventStat stat) {}
	public void eventTalkEnd(EventStat stat) {}
	public void eventSessionEnd(EventStat stat) {}
	public void eventTimerup(EventStat stat, long timer) {}



	/** Composes Request */
	public SIPpacket composeRequest(ClientStat stat, String method)
	{
		// Builds an in-dialog request: toward src, From and To are swapped with server-side tags;
		// toward dst, the original INVITE From and To are reused with the peer tag.
		SIPpacket packet = new SIPpacket(listener.tagListener);

		String from;
		String to;
		if (stat.bSrc)
		{
			from = ss.srcTo;
			to   = ss.srcFrom;

			StringBuilder builder = new StringBuilder();
			builder.append(method);
			builder.append(' ');
			if (stat.uriContact != null)
				builder.append(stat.uriContact);
			else
				builder.append(ss.srcFrom);
			builder.append(' ');
			builder.append("SIP/2.0");
			packet.putRequestLine(builder.toString());

			builder.setLength(0);
			builder.append('<');
			builder.append(from);											// A == Source
			if (stat.svside.tag != null)
			{
				builder.append(">;" + "tag" + '=');
				builder.append(stat.svside.tag);		// src-tag
			}
			else if (stat.other.tag != null)
			{
				builder.append(">;" + "tag" + '=');
				builder.append(stat.other.tag);		// dst-tag
			}
			else
				builder.append('>');

			packet.header.add("From", "from", builder.toString());

			builder.setLength(0);
			builder.append('<');
			builder.append(to);												// B == Destination
			if (stat.tag != null)
			{
				builder.append(">;" + "tag" + '=');
				builder.append(stat.tag);
			}
			else
				builder.append('>');

			packet.header.add("To", "to", builder.toString());
		}
		else
		{
			StringBuilder builder = new StringBuilder();
			builder.append(method);
			builder.append(' ');
			if (stat.uriContact != null)
				builder.append(stat.uriContact);
			else
				builder.append(ss.dstTo);
			builder.append(' ');
			builder.append("SIP/2.0");
			packet.putRequestLine(builder.toString());
			packet.header.add("From", "from", uriFromLineOrg);
			packet.putTo(uriToLineOrg, stat.tag);
		}

		packet.header.add("Max-Forwards", "max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
		packet.header.add("Call-ID", "call-id", stat.callid);
		packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());

		// The per-side CSeq is bumped before use, so a side at 1 sends this request as 2.
		stat.svside.seq++;
		packet.putCSeq(stat.svside.seq, method);

		// Each new request gets a fresh branch, making it its own transaction.
		stat.svside.branchID = composeBranchID(packet, stat.other);
		String viaHop = SIPpacket.composeVia(stat.strIFap, stat.svside.branchID, ss.flagAddRport, stat.transport);
		packet.header.add(0, "Via", "via", viaHop);
		packet.apSent = stat.apContact;

		// When a route set exists, the first Route entry becomes the send address; if it cannot be
		// parsed, the Contact address stays.
		if (stat.arrRoute != null)
		{
			packet.header.add("Route", "route", stat.arrRoute);
			try
			{
				packet.apSent = SIPpacket.analyzeRouteAddress(stat.arrRoute[0]);
			}
			catch(Exception e)
			{}
		}

		return packet;
	}

	/** Sends BYE Request */
	public void sendBYE(ClientStat stat)
	{
		// Send failures are logged only; the caller is not told.
		SIPpacket packet = composeRequest(stat, "BYE");
		try
		{
			sendSipPacket(stat, packet, packet.apSent);
		}
		catch(Exception e)
		{
			log.println(e, loglevel, 8);
		}
	}

	/** Send INVITE to dst */
	public void sendINVITE(ClientStat stat, Content content)
	{
		SIPpacket packet = composeRequest(stat, "INVITE");
		// The body is attached after composing, since composeRequest builds headers only.
		packet.content = content;
		try
		{
			sendSipPacket(stat, packet, packet.apSent);
		}
		catch(Exception e)
		{
			log.println(e, loglevel, 8);
		}
	}

	/**
	 * Drops the tag table, route snapshot and accounting stats before the parent cleanup runs.
	 */
	public void clear()
	{
		if (tblTagUAS != null)			// HashMap
		{
			tblTagUAS.clear();
			tblTagUAS = null;
		}

		arrRouteOrg = null;
		eventStat   = null;

		super.clear();
	}
}
