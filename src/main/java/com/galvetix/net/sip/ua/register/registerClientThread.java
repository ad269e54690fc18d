/*
 * Keeps SIP REGISTER bindings alive with one or more registrars from a dedicated thread. Records
 * come from numbered configuration entries or from append calls. Each is completed by
 * adjustRecord, stored in tblRegistered and sent at once. Every outgoing transaction is indexed in
 * tblSentJob by its CSeq value plus Call-ID, so receiveRegisterPacket can match responses to
 * records. The run loop alternates between receiving responses, sleeping until the earliest
 * timeNextSent and calling update(), which retransmits, refreshes or times out due records.
 * Responses set results through setResult, trigger re-authentication through
 * challengeAuthorization and reschedule the next refresh or retry; both shutdown paths first
 * unregister each binding with a positive expiry.
 */
package com.galvetix.net.sip.ua.register;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.MathUtil;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.ua.RetryAfterRecord;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class registerClientThread extends SIPthread
{

	/**
	 * Milliseconds subtracted from each computed refresh time so the re-REGISTER goes out before
	 * the binding lapses; receiveRegisterPacket lowers it when a binding's expiry is shorter than
	 * this lead.
	 */
	public long timePeriodResendReduce = TIME_PERIOD_RESEND_REDUCE;
	public long timeMinExpires         = TIME_PERIOD_MIN_EXPIRE;
	public long timeLagSending         = TIME_LAG_SENDING;
	/**
	 * Wall-clock time of the latest send by this thread, shared by all records; it paces sends
	 * without credentials timeLagSending apart.
	 */
	public long timeLastSent           = 0;
	/**
	 * Wait in ms after a provisional response, or after the eleventh unanswered transmission,
	 * before update() handles the transaction as timed out.
	 */
	public long timeTimeout            = TIME_TIMEOUT;
	/**
	 * Thread-wide retry delays in ms, used only when the record's own field of the same name is
	 * negative; if both are negative, the record's expires is added instead.
	 */
	public long periodAuthFailResend   = RegisteredRecordClient.PERIOD_AUTH_FAIL;
	public long periodCongestion       = RegisteredRecordClient.PERIOD_CONGESTION;
	public long periodErrorResend      = RegisteredRecordClient.PERIOD_ERRORRESEND;
	public long periodOverResend       = RegisteredRecordClient.PERIOD_OVERRESEND;
	/**
	 * Upper bound on cntChallenge when challengeAuthorization looks for credentials from the
	 * default keyring entry or from the client callback.
	 */
	public int  maxAuthChallenge       = MAX_AUTH_CHALLENGE;

	/**
	 * Fallback registrar host, lowercased and with the port omitted where possible; defApTarget is
	 * its parsed address and serves as the default send target.
	 */
	String defUrlRegistrar = null;
	AddrPort defApTarget = null;
	boolean bAdjustContactIfNAT = false;
	boolean bAdjustIfReceived = false;
	boolean bRandomContact = false;
	int     lenRandomContact = LEN_RANDOM_CONTACT_USERNAME;

	/**
	 * Every registration being kept or removed; iteration over it and the snapshot in removeAll
	 * lock on the table object itself.
	 */
	RegisteredTableClient tblRegistered = new RegisteredTableClient();
	/**
	 * Maps the CSeq header value concatenated with the Call-ID to the record awaiting a response.
	 * Entries are added on a transaction's first send and removed on a final response or when a
	 * new transaction starts.
	 */
	HashMap tblSentJob = new HashMap();
	/**
	 * Set only around the sleep calls in run, so senders interrupt the thread only while it sleeps
	 * and not while it receives.
	 */
	boolean bSleeping = false;

	protected SIPclient client = null;
	protected Envrnmt    env = null;

	/**
	 * Scratch list that update() fills under the table lock and drains afterwards; it is cleared
	 * at the end of every update.
	 */
	ArrayList arrUpdate = new ArrayList();

	/**
	 * Names printed by setResult, indexed directly by the record's result value, so result values
	 * must stay within this array's bounds.
	 */
	String[] szResult = {"unregistered", "registered", "timeout", "fail_response", "fail_auth", "expired",
			"timeout at unregistering"};



	static final long TIME_PERIOD_RESEND_REDUCE = 5000;       // (milli-second)
	static final long TIME_PERIOD_MIN_EXPIRE    = 5000;       // (milli-second)
	static final long TIME_LAG_SENDING          = 200;        // (milli-second)
	static final long TIME_TIMEOUT              = 3000;       // (milli-second)

	public static final long TIMEOUT_DESTROY_THREAD = 10000;

	static final int  MAX_AUTH_CHALLENGE = 3;

	static final int LEN_RANDOM_CONTACT_USERNAME = 32;

	/**
	 * Cap in ms on one idle sleep in run, so a changed schedule is noticed within ten seconds even
	 * if no interrupt arrives.
	 */
	private static final int MAX_SLEEP = 10000;



	/**
	 * Resolves the default registrar by trying ua.regist.registrar, then net.proxy, then the
	 * listen address. It then opens the client's socket and lets configuration keys override each
	 * timing, contact and challenge default.
	 */
	public registerClientThread (SIPclient client, AddrPort apListenFrom,
				Envrnmt env, Logging log) throws Exception
	{
		this.client = client;
		this.env    =  env;
		this.log = log;
		bRemoval = false;

		defUrlRegistrar = env.getStr("ua.regist.registrar");
		if (defUrlRegistrar == null || defUrlRegistrar.length() == 0) {
			defUrlRegistrar = env.getStr("net.proxy");
			if (defUrlRegistrar == null || defUrlRegistrar.length() == 0) {
				defUrlRegistrar = apListenFrom.toString();
			}
		}
		if (defUrlRegistrar != null) {
			// Dropping the port where possible and lowercasing keep later string comparisons
			// against urlServer, as in getSuitedRecord, consistent.
			defUrlRegistrar = SIPaddrPort.omitPortIfPossible(defUrlRegistrar).toLowerCase();
		}
		defApTarget = new SIPaddrPort(defUrlRegistrar);

		openSocket(client.socket);
		setPriority(env.getInt("net.register.thread.priority", 6));

		loglevel = new LogLevel(
			env.getInt("net.register.loglevel.console", 0),
			env.getInt("net.register.loglevel.file", 8)
		);
		if (loglevel.Require(1)) {
			log.println("register: start", loglevel, 1);
		}

		// Each lookup passes the current field value as its default, so an absent key leaves the
		// constant above in force.
		timePeriodResendReduce = env.getLong("net.register.time.resend.precede", timePeriodResendReduce); 
		timeMinExpires         = env.getLong("net.register.time.expires.min", timeMinExpires);
		timeLagSending         = env.getLong("net.register.time.lag.sending", timeLagSending);
		timeTimeout            = env.getLong("net.register.time.timeout", timeTimeout);
		periodAuthFailResend   = env.getLong("net.register.time.authfailresend", periodAuthFailResend);
		periodCongestion       = env.getLong("net.register.time.congestion", periodCongestion);
		periodErrorResend      = env.getLong("net.register.time.errorresend", periodErrorResend);
		periodOverResend       = env.getLong("net.register.time.overresend", periodOverResend);

		bAdjustContactIfNAT = env.getFlag("net.register.contact.adjustifnat", bAdjustContactIfNAT);
		bRandomContact      = env.getFlag("net.register.contact.random.use", bRandomContact);
		lenRandomContact    = env.getInt("net.register.contact.random.len", lenRandomContact);

		bAdjustIfReceived = env.getFlag("net.sip.adjustif", bAdjustIfReceived);

		maxAuthChallenge   = env.getInt("net.register.authchallenge.max", maxAuthChallenge);

	}



	/**
	 * Builds one record per numbered entry ua.regist.1, ua.regist.2 and so on, stopping at the
	 * first index with no alias, so a gap in the numbering hides all later entries. Global keys
	 * read first serve as defaults that each entry's own keys can override, and append sends each
	 * record's first REGISTER right away.
	 */
	public void registering ()
	{
		String keybase;
		String alias;
		String contact;
		String registrar;
		long   expires;
		int    resendRate;
		boolean bRemoveFirst;
		boolean bRandomExpires;
		long    lenRandomRange;
		int    priority;
		String str;
		int    index;
		AddrPort apTarget;
		RegisteredRecordClient rec;

		boolean bQparam;
		boolean bExpiresParam;
		String strAllowHeader;
		String strSupportedHeader;
		String strTrustedIPrange;
		boolean bUseDefExpires;
		boolean bUseWildCardUnReg;
		boolean bUseWildCardUnRegEx;

		// The default record name comes from the user part of ua.user.sip, else from ua.user.name,
		// else from the JVM user.name property.
		String sipuri = env.getStr("ua.user.sip");
		String myname = null;
		if (sipuri != null && sipuri.length() > 0) {
			myname = SIPprotocol.getUserName(sipuri);
		}
		if (myname == null || myname.length() == 0) {
			myname = env.getStr("ua.user.name");
			if (myname == null || myname.length() == 0) {
				myname = System.getProperty("user.name");
			}
		}

		// Expiry is in seconds; checkNextUpdate multiplies it by 1000 to compare it with
		// millisecond clock values.
		expires       = env.getLong("ua.regist.expires", 3600);
		resendRate    = env.getInt("net.register.time.resend.rate", RegisteredRecordClient.RATE_RESEND_INTERVAL);
		priority      = env.getInt("net.register.priority", 1000);
		bRemoveFirst  = env.getFlag("net.register.remove.first", false);
		bRandomExpires = env.getFlag("net.register.time.overresend.random", false);
		lenRandomRange = RegisteredRecordClient.LENGTH_RANDOM_RANGE;

		bQparam              = env.getFlag("net.register.use.q-param", true);
		bExpiresParam        = env.getFlag("net.register.use.expires-param", true);
		strAllowHeader       = env.getStr("net.register.allow.header");
		strSupportedHeader   = env.getStr("net.register.supported.header");
		strTrustedIPrange    = env.getStr("net.register.trusted.ip");
		bUseDefExpires       = env.getFlag("net.register.use.defaultexpires", true);
		bUseWildCardUnReg    = env.getFlag("net.register.use.wildcard.unreg", false);
		bUseWildCardUnRegEx  = env.getFlag("net.register.use.wildcard.unreg.ex", false);

		for (index=1; ; index++) {
			keybase = "ua.regist." + index;
			alias = env.getStr(keybase + ".alias");
			if (alias == null || alias.length() == 0) break;

			contact = env.getStr(keybase + ".contact");
			if (contact == null || contact.length() == 0) {
				int iPos = alias.indexOf('@');
				if (iPos > 0) {
					contact = alias.substring(0, iPos);
				} else {
					contact = alias;
				}
			}
			registrar = env.getStr(keybase + ".registrar");
			if (registrar == null || registrar.length() == 0) {
				int iPos = alias.indexOf('@');
				if (iPos > 0) {
					registrar = alias.substring(iPos+1);
					int iPos2 = registrar.indexOf(';');
					if (iPos2 > 0) {
						registrar = registrar.substring(0, iPos2);
					}
				} else {
					registrar = defUrlRegistrar;
				}
			}
			apTarget = null;
			str = env.getStr(keybase + ".target");
			if (str != null && str.length() > 0) {
				// An unparsable target is ignored and the default target is used instead.
				try {
					apTarget = new SIPaddrPort(str);
				} catch (Exception e) {}
			}
			if (apTarget == null) {
				apTarget = defApTarget;
			}

			rec = new RegisteredRecordClient(
				env.getStr(keybase + ".name", myname),
				alias,
				contact,
				env.getLong(keybase + ".expires", expires),
				env.getInt(keybase + ".resend.rate", resendRate),
				registrar,
				apTarget
			);
			rec.bRandomOverResend = env.getFlag(keybase + ".time.overresend.random", bRandomExpires);
			rec.bRemoveFirst = env.getFlag(keybase + ".remove.first", bRemoveFirst);
			rec.priority = env.getInt(keybase + ".priority", priority);
			rec.param = env.getStr(keybase + ".param");
			rec.acceptpattern = env.getStr(keybase + ".header-param");
			rec.szDestination = env.getStr(keybase + ".destination");
			rec.lenRandomRange = env.getLong(keybase + ".time.overresend.random.range", lenRandomRange);
			rec.maxForwards = env.getShort(keybase + ".max.forwards", (short)70);

			rec.bQparam = env.getFlag(keybase + ".use.q-param", bQparam);
			rec.bExpiresParam = env.getFlag(keybase + ".use.expires-param", bExpiresParam);
			rec.strAllowHeader = env.getStr(keybase + ".allow.header", strAllowHeader);
			rec.strSupportedHeader = env.getStr(keybase + ".supported.header", strSupportedHeader);
			rec.strTrustedIPrange = env.getStr(keybase + ".trusted.ip", strTrustedIPrange);
			rec.bUseDefExpires = env.getFlag(keybase + ".use.defaultexpires", bUseDefExpires);
			rec.bUseWildCardUnReg = env.getFlag(keybase + ".use.wildcard.unreg", bUseWildCardUnReg);
			rec.bUseWildCardUnRegEx = env.getFlag(keybase + ".use.wildcard.unreg.ex", bUseWildCardUnRegEx);
			// Extra headers are loaded only when the entry's .header.ex.1 key exists; setFromEnv
			// then reads the whole numbered prefix.
			String strKey = keybase + ".header.ex.1";
			if (env.getStr(strKey) != null) {
				rec.tblHeaders = new SIPheaderTable();
				rec.tblHeaders.setFromEnv(env, keybase + ".header.ex.");
			}

			append(rec);
		}
	}



	/**
	 * A logging failure is swallowed so super.close() still runs.
	 */
	public void close ()
	{
		try {
			log.println("register: close", loglevel, 1);
		} catch (Throwable t) {}

		super.close();
	}



	/**
	 * Each convenience overload builds a record from the given fields and delegates to
	 * append(RegisteredRecordClient); this shortest form uses an expiry of 3600 seconds.
	 */
	public boolean append (String name, String alias, String contact)
	{
		return append(new RegisteredRecordClient(name, alias, contact, 3600));
	}

	public boolean append (String name, String alias, String contact, long expires)
	{
		return append(new RegisteredRecordClient(name, alias, contact, expires));
	}

	public boolean append (String name, String alias, String contact, long expires,
				String registrar, AddrPort apTarget)
	{
		return append(new RegisteredRecordClient(name, alias, contact, expires, registrar, apTarget));
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget)
	{
		return append(new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget));
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget, int priority)
	{
		RegisteredRecordClient rec =
			new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget);
		rec.priority = priority;
		return append(rec);
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget, String szDestination)
	{
		RegisteredRecordClient rec =
			new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget);
		rec.szDestination = szDestination;
		return append(rec);
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget, int priority, String szDestination)
	{
		RegisteredRecordClient rec =
			new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget);
		rec.priority = priority;
		rec.szDestination = szDestination;
		return append(rec);
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget, int priority, String szDestination, boolean bRemoveFirst)
	{
		RegisteredRecordClient rec =
			new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget);
		rec.priority = priority;
		rec.szDestination = szDestination;
		rec.bRemoveFirst = bRemoveFirst;
		return append(rec);
	}

	public boolean append (String name, String alias, String contact, long expires, int resendRate,
				String registrar, AddrPort apTarget, int priority, String szDestination, boolean bRemoveFirst,
				boolean bRandomOverResend, String param, String acceptPattern, long lenRandomRange)
	{
		RegisteredRecordClient rec =
			new RegisteredRecordClient(name, alias, contact, expires, resendRate, registrar, apTarget);
		rec.priority = priority;
		rec.szDestination = szDestination;
		rec.bRemoveFirst = bRemoveFirst;
		rec.param = param;
		rec.acceptpattern = acceptPattern;
		rec.bRandomOverResend = bRandomOverResend;
		rec.lenRandomRange = lenRandomRange;
		return append(rec);
	}



	/**
	 * Rejects a record with no alias, then completes it and raises its expiry to the minimum. It
	 * adds the record to the table and sends the first REGISTER. The return value is the send
	 * result, and the record stays in the table even when that send fails.
	 */
	public boolean append (RegisteredRecordClient rec)
	{
		if (rec.urlAlias == null || rec.urlAlias.length() == 0) return false;

		adjustRecord(rec);

		// timeMinExpires is in ms and expires in seconds, so with the default 5000 any expiry
		// below 5 becomes 5. expiresDefault follows, so composed packets use the clamped value.
		long limit = timeMinExpires / 1000;
		if (rec.expires < limit) {
			rec.expires = limit;
			rec.expiresDefault = limit;
		}

		rec.eventBeforeRegister(this);

		tblRegistered.add(rec);

		return sendRegisterPacket(rec);
	}



	/**
	 * Unregisters the record stored under this address of record; returns false when no record is
	 * found.
	 */
	public boolean unregister (String aor)
	{
		RegisteredRecordClient rec = getRecord(aor);

		if (rec != null) {
			return remove(rec);
		} else {
			return false;
		}
	}



	/**
	 * Builds a throwaway record with a wildcard contact and expiry 0, marked registered so
	 * remove(rec) does not discard it; this unregisters every contact of the alias.
	 */
	public boolean remove (String alias)
	{
		RegisteredRecordClient rec = new RegisteredRecordClient(alias, "*", 0, 0);
		rec.result = RegisteredRecordClient.RESULT_REGISTERED;
		return remove(rec);
	}



	public boolean remove (String alias, String contact)
	{
		RegisteredRecordClient rec = new RegisteredRecordClient(alias, contact, 0, 0);
		rec.result = RegisteredRecordClient.RESULT_REGISTERED;
		return remove(rec);
	}



	/**
	 * Unregisters matching bindings. A record that is not registered or has no alias is only
	 * dropped locally, and false is returned. Otherwise each table entry with the same alias, and
	 * with the same contact or any contact when the given one is null or '*', gets expires 0 and
	 * timeNextSent 0. That takes it out of update()'s schedule, and then one REGISTER is sent for
	 * the given record.
	 */
	public boolean remove (RegisteredRecordClient rec)
	{
		if (rec.result != RegisteredRecordClient.RESULT_REGISTERED || rec.urlAlias == null || rec.urlAlias.length() == 0) {
			removeFromTable(rec);
			return false;
		}

		adjustRecord(rec);

		synchronized(tblRegistered) {
			RegisteredRecordClient r;
			Enumeration enu = tblRegistered.elements();
			while(enu.hasMoreElements()) {
				r = (RegisteredRecordClient)enu.nextElement();

				if ((rec.urlAlias == null || rec.urlAlias.equals(r.urlAlias))
				&& (rec.urlOriginal == null || rec.urlOriginal.equals("*") || rec.urlOriginal.equals(r.urlOriginal))) {
					r.expires = 0;
					r.timeNextSent = 0;
				}
			}
		}

		return sendRegisterPacket(rec);
	}



	/**
	 * Copies the table under the lock so remove can send without holding it. It then walks the
	 * copy backwards and unregisters only the entries whose expiry is still positive.
	 */
	public void removeAll ()
	{
		RegisteredRecordClient[] recarr = null;
		synchronized(tblRegistered) {
			recarr = new RegisteredRecordClient[tblRegistered.size()];
			tblRegistered.toArray(recarr);
		}
		for (int i = recarr.length-1; i >= 0; i--) {
			if (recarr[i] != null) {
				if (recarr[i].expires > 0) {
					remove(recarr[i]);
				}
			}
		}
	}



	/**
	 * Sends a query REGISTER without Contact (bCheck). The response path clears bCheck and
	 * reschedules the next refresh instead of changing the result.
	 */
	public boolean checkExistence (RegisteredRecordClient rec)
	{
		if (rec.urlAlias == null || rec.urlAlias.length() == 0) return false;

		adjustRecord(rec);

		rec.bCheck = true;

		return sendRegisterPacket(rec);
	}



	/**
	 * The temporary record is never added to the table; after a 2xx, its Call-ID mapping is
	 * dropped when no table entry has that alias.
	 */
	public boolean checkExistence (String alias)
	{
		RegisteredRecordClient rec = new RegisteredRecordClient();
		rec.urlAlias = alias;
		return checkExistence(rec);
	}



	/**
	 * Composing a fresh packet advances CSeq; a compose exception is logged and reported as false.
	 */
	public boolean sendRegisterPacket (RegisteredRecordClient rec)
	{
		SIPpacket packet;
		try {
			packet = composeRegisterPacket(rec);
		} catch (Exception e) {
			log.println("register."+rec.rid+'-'+rec.cntUpdate+": failed: exception at compose a packet", loglevel, 32);
			log.println(e, loglevel, 8);
			return false;
		}
		return sendRegisterPacket(rec, packet);
	}



	/**
	 * Sends or resends one REGISTER and schedules its retransmission. Once the thread stops
	 * running, only unregistrations are allowed. Packets without credentials are paced
	 * timeLagSending apart across all records, while authenticated retries after a challenge go
	 * out at once.
	 */
	public boolean sendRegisterPacket (RegisteredRecordClient rec, SIPpacket packet)
	{
		long   interval;

		if (!isRunning() && rec.expires > 0) return false;
		if (packet == null) return false;

		try {
			if (packet.header.get("Authorization", "authorization") == null
			&& packet.header.get("Proxy-Authorization", "proxy-authorization") == null) {
				// With lag 200 and the last send 50 ms ago, the thread sleeps 150 ms. The interval
				// exceeds the lag only if timeLastSent is ahead of the clock, so it is capped.
				interval = (timeLastSent + timeLagSending) - System.currentTimeMillis();
				if (interval > timeLagSending) {
					interval = timeLagSending;
				}
				if (interval > 0) {
					try {
						sleep(interval);
					} catch (InterruptedException e) {}
				}
			}
			// A cntResend of zero marks a new transaction. Any job left under the old key is
			// dropped along with its cache, and the packet is indexed under CSeq plus Call-ID, the
			// same key receiveRegisterPacket builds from a response.
			synchronized(rec) {
				if (rec.cntResend == 0) {
					if (loglevel.Require(64)) {
						if (rec.bRemoveFirst) {
							log.println("register."+rec.rid+'-'+rec.cntUpdate+": send: remove at first", loglevel, 64);
						} else if (rec.bCheck) {
							log.println("register."+rec.rid+'-'+rec.cntUpdate+": send: check existence", loglevel, 64);
						}
						log.println("register."+rec.rid+'-'+rec.cntUpdate+": send:"+packet.packetDump(), loglevel, 64);
					}
					if (rec.key != null) {
						synchronized(tblSentJob) {
							if (tblSentJob.get(rec.key) != null) {
								tblSentJob.remove(rec.key);
								rec.clearCache();
							}
						}
					}
					rec.key = packet.header.get("CSeq", "cseq") + rec.callid;
					synchronized(tblSentJob) {
						tblSentJob.put(rec.key, rec);
					}
				}
				// The packet is kept so that update() can retransmit the identical packet in mode
				// 2.
				rec.response = 0;
				rec.sippacket = packet;
				rec.cntResend ++;
			}

			sendSipPacket(packet, rec.apTarget, false);

			// timeLastSent is stamped after sending, so both pacing and the retransmit timer count
			// from the actual send.
			timeLastSent = System.currentTimeMillis();
			rec.timeLastSent = timeLastSent;

			synchronized(rec) {
				// Retransmit delay by send count: 1 gives 500 ms, 2 gives 1000, 3 gives 2000, and
				// 4 to 10 give 4000. After the eleventh send the counter resets and bBeTimeout is
				// set, and update() handles the timeout after timeTimeout, 3000 ms by default.
				if (rec.cntResend <= 10) {
					// retransmission interval doubles from 500 ms up to 4 s
					int i = rec.cntResend;
					if (i < 4) {
						i --;
					} else {
						i = 3;
					}
					interval = 500 << i;
					rec.timeNextSent = rec.timeLastSent + interval;
				} else {
					rec.cntResend = 0;
					rec.bBeTimeout = true;
					rec.timeNextSent = rec.timeLastSent + timeTimeout;
				}
			}
			// Wakes a pending receive, and the thread if it is sleeping, so run recomputes its
			// wait with the new timeNextSent.
			interruptReceive();

			if (bSleeping) {
				interrupt();
			}
			return true;
		} catch (Exception e) {
			log.println("register."+rec.rid+'-'+rec.cntUpdate+": failed: exception at sending", loglevel, 32);
			log.println(e, loglevel, 8);
			interruptReceive();

			if (bSleeping) {
				interrupt();
			}
			return false;
		}
	}



	/**
	 * Waits up to timeout for one packet and applies it to the matching record. Returns true when
	 * a packet was handled, a challenge was answered or the receive was interrupted. Returns false
	 * only when the wait ended with neither, which lets run fall through to update().
	 */
	public boolean receiveRegisterPacket (long timeout)
	{
		SIPpacket packet = receive(timeout);
		if (packet != null) {
			// Packets with sign 1 are looked up as responses by CSeq plus Call-ID; any other
			// packet is answered with 400, and an unmatched response is ignored.
			if (packet.sign == 1) {
				RegisteredRecordClient rec;
				synchronized(tblSentJob) {
					rec = (RegisteredRecordClient)tblSentJob.get(packet.header.get("CSeq", "cseq") + packet.callid);
				}
				if (rec != null) {
					long currenttime;

					// Any matched response stops the retransmit sequence.
					rec.cntResend = 0;

					currenttime = System.currentTimeMillis();
					// A provisional response only extends the wait by timeTimeout; the job stays
					// in tblSentJob until the final response arrives.
					if (packet.responsecode < 200) {
						rec.bBeTimeout = true;
						rec.timeNextSent = currenttime + timeTimeout;
					} else {
						rec.bBeTimeout = false;
						synchronized(tblSentJob) {
							tblSentJob.remove(rec.key);
						}

						// A 2xx counts as success only outside the remove-first step, whose 2xx
						// only clears old bindings before the real registration.
						boolean bSuccess = packet.responsecode < 300 && !rec.bRemoveFirst;
						long    exOld = rec.expires;

						rec.analyzePacket(packet);
						synchronized (rec) {
							rec.response = packet.responsecode;
							rec.key = null;
							rec.sippacket = null;
						}
						// analyzePacket may rewrite expires from the reply. The old value is
						// restored on failure, on a negative result, or when a binding sent with
						// expiry 0 would come back positive.
						if (!bSuccess || rec.expires < 0 || rec.expires > 0 && exOld == 0) {
							rec.expires = exOld;
						}
						if (bSuccess) {
							rec.setCurrentTime();
						}

						if (loglevel.Require(64)) {
							log.println("register."+rec.rid+'-'+rec.cntUpdate+": recv:"+packet.packetDump(), loglevel, 64);
						}
						if (loglevel.Require(1)) {
							log.println("register."+rec.rid+'-'+rec.cntUpdate+": res="+packet.responsecode+": "+
								rec.toString()+" ex="+rec.expires, loglevel, 1);
						}

						// When enabled and the response's sent-by address is local, the Via
						// received parameter becomes the record's interface. With NAT adjustment,
						// a contact whose host is not global is rewritten to that interface,
						// keeping any user part before '@'.
						if (bAdjustIfReceived && packet.apSentBy != null && client.util.isLocalHost(packet.apSentBy, this)) {
							String viaval = packet.header.get("Via", "via");
							String received = SIPprotocol.getParam(viaval, "received");
							if (received != null && !client.util.isRestrictInterface(received)) {
								try {
									rec.apInterface = SIPpacket.analyzeViaAddress(viaval);

									if (bAdjustContactIfNAT) {
										if ( !SIPaddrPort.toAddrPort(rec.urlOriginal).isGlobalAddress() ) {
											int iPos = rec.urlOriginal.indexOf('@');
											if (iPos < 0) {
												rec.urlOriginal = "sip:" + rec.apInterface.toString();
											} else {
												rec.urlOriginal = rec.urlOriginal.substring(0, iPos+1)
														+ rec.apInterface.toString();
											}
										}
									}

								} catch (Exception e) {}
							}
						}

						// On a 2xx, one outstanding challenge is paid back and bAccepted is set,
						// so the next challenge in the same realm reuses the key.
						if (packet.responsecode < 300) {
							if (rec.cntChallenge > 0) {
								rec.cntChallenge --;
								rec.bAccepted = true;
							}
							if (rec.bRemoveFirst) {
								rec.bRemoveFirst = false;
								sendRegisterPacket(rec);
							} else if (rec.bCheck) {
								rec.bCheck = false;
								// Refresh time is now + expires × rateResend × 10 − lead, which is
								// rateResend percent of the expiry in ms. For example, 3600 s at
								// rate 50 gives 1,800,000 − 5000 = 1,795,000 ms. A positive
								// rateRandomExpires pulls it earlier by expires × randInt(rate) ×
								// 10 ms.
								rec.timeNextSent = currenttime + rec.expires * rec.rateResend * 10 - timePeriodResendReduce;

								if (rec.rateRandomExpires > 0) {
									rec.timeNextSent -= rec.expires * MathUtil.randInt(rec.rateRandomExpires) * 10;
								}
								// A check record that is not in the table releases its Call-ID
								// mapping here.
								if (tblRegistered.lookup(rec.urlAlias) == null) {
									client.tblSIPthread.removeKey(rec.callid);
								}
							} else if (rec.expires > 0) {
								rec.timeNextSent = currenttime + rec.expires * rec.rateResend * 10 - timePeriodResendReduce;

								if (rec.rateRandomExpires > 0) {
									rec.timeNextSent -= rec.expires * MathUtil.randInt(rec.rateRandomExpires) * 10;
								}
								// If the expiry is shorter than the lead, for example 4 s against
								// 5000 ms, the shared lead becomes 4 × rateResend × 10 ms. This
								// changes scheduling for every record.
								if (rec.expires * 1000 < timePeriodResendReduce) {
									timePeriodResendReduce = rec.expires * rec.rateResend * 10;
								}

								// Path is stored in reverse order. Service-Route and
								// P-Associated-URI are split on commas or cleared when absent, so
								// values from an earlier reply do not survive.
								rec.listPath = packet.header.getArrayReverse("Path", "path");
								String p_str = packet.header.get("Service-Route", "service-route");
								if (p_str != null)
									rec.listServiceRoute = StrUtil.split(p_str, ',');
								else
									rec.listServiceRoute = null;
								p_str = packet.header.get("P-Associated-URI", "p-associated-uri");
								if (p_str != null)
									rec.listAssociatedURI = StrUtil.split(p_str, ',');
								else
									rec.listAssociatedURI = null;

								setResult(rec, RegisteredRecordClient.RESULT_REGISTERED);
							} else {
								if (loglevel.Require(32)) {
									log.println("register."+rec.rid+'-'+rec.cntUpdate+": remove: un-registered", loglevel, 32);
								}
								removeFromTable(rec);
								setResult(rec, RegisteredRecordClient.RESULT_UN_REGISTERED);
							}
						} else if (packet.responsecode == 401 || packet.responsecode == 407) { // auth-required
							if (challengeAuthorization(rec, packet)) {
								return true;
							}
							rec.clearCache();

							if (rec.bRemoveFirst) {
								rec.bRemoveFirst = false;
								sendRegisterPacket(rec);
							} else if (rec.bCheck) {
								rec.bCheck = false;
								rec.timeNextSent = rec.timeUpdate + rec.expires * rec.rateResend * 10 - timePeriodResendReduce;
								if (rec.rateRandomExpires > 0) {
									rec.timeNextSent -= rec.expires * MathUtil.randInt(rec.rateRandomExpires) * 10;
								}
							} else {
								setResult(rec, RegisteredRecordClient.RESULT_FAIL_AUTH);
								// The auth-failure retry delay is the record's
								// periodAuthFailResend if not negative, else the thread's, else
								// expires. An unregistration that fails auth is simply dropped.
								if (rec.expires > 0) {
									if (rec.periodAuthFailResend >= 0) {
										rec.timeNextSent = currenttime + rec.periodAuthFailResend;
									} else if (periodAuthFailResend >= 0) {
										rec.timeNextSent = currenttime + periodAuthFailResend;
									} else {
										rec.timeNextSent = currenttime + rec.expires;
									}
								} else {
									if (loglevel.Require(32)) {
										log.println("register."+rec.rid+'-'+rec.cntUpdate+": remove: auth-failed as error-response: "+packet.responsecode, loglevel, 32);
									}
									removeFromTable(rec);
								}
							}
						} else {
							if (rec.bRemoveFirst) {
								rec.bRemoveFirst = false;
								sendRegisterPacket(rec);
							} else if (rec.bCheck) {
								rec.bCheck = false;
								rec.timeNextSent = rec.timeUpdate + rec.expires * rec.rateResend * 10 - timePeriodResendReduce;
								if (rec.rateRandomExpires > 0) {
									rec.timeNextSent -= rec.expires * MathUtil.randInt(rec.rateRandomExpires) * 10;
								}
							} else {
								// For 423, a Min-Expires value becomes the new expiry and the
								// REGISTER is resent at once. Without one, the error retry below
								// applies, and an unregistration is dropped from the table.
								if (packet.responsecode == 423) {
									if (rec.expires > 0) {
										String minExpires = packet.header.get("Min-Expires", "min-expires");
										if (minExpires != null) {
											rec.expires = Long.parseLong(minExpires);
											rec.expiresDefault = rec.expires;
											sendRegisterPacket(rec);
											return true;
										}
									} else {
										removeFromTable(rec);
									}
									rec.clearCache();
									if (rec.periodErrorResend >= 0) {
										rec.timeNextSent = currenttime + rec.periodErrorResend;
									} else if (periodErrorResend >= 0) {
										rec.timeNextSent = currenttime + periodErrorResend;
									} else {
										rec.timeNextSent = currenttime + rec.expires;
									}
									setResult(rec, RegisteredRecordClient.RESULT_FAIL_RESPONSE);
								} else {
									rec.clearCache();
									setResult(rec, RegisteredRecordClient.RESULT_FAIL_RESPONSE);
									// For these codes a Retry-After value sets the delay. Without
									// one, 503 uses the congestion period chain and the other
									// codes use the error period chain; an unregistration is
									// dropped.
									if (packet.responsecode == 404		// Not Found
									|| packet.responsecode == 413		// Request Entity Too Large
									|| packet.responsecode == 480		// Temporarily Unavailable
									|| packet.responsecode == 486		// Busy Here
									|| packet.responsecode == 500		// Server Internal Error
									|| packet.responsecode == 503		// Service Unavailable
									|| packet.responsecode == 600		// Busy Everywhere
									|| packet.responsecode == 603) {	// Decline
										String retryAfter = packet.header.get("Retry-After", "retry-after");
										if (retryAfter != null) {
											rec.timeNextSent = currenttime + RetryAfterRecord.anayzeRetryAfter(retryAfter);
										} else if (packet.responsecode == 503) {
											if (rec.periodCongestion >= 0) {
												rec.timeNextSent = currenttime + rec.periodCongestion;
											} else if (periodCongestion >= 0) {
												rec.timeNextSent = currenttime + periodCongestion;
											} else {
												rec.timeNextSent = currenttime + rec.expires;
											}
										} else {
											if (rec.expires > 0) {
												if (rec.periodErrorResend >= 0) {
													rec.timeNextSent = currenttime + rec.periodErrorResend;
												} else if (periodErrorResend >= 0) {
													rec.timeNextSent = currenttime + periodErrorResend;
												} else {
													rec.timeNextSent = currenttime + rec.expires;
												}
											} else {
												removeFromTable(rec);
											}
										}
									} else {
										if (rec.expires > 0) {
											if (rec.periodErrorResend >= 0) {
												rec.timeNextSent = currenttime + rec.periodErrorResend;
											} else if (periodErrorResend >= 0) {
												rec.timeNextSent = currenttime + periodErrorResend;
											} else {
												rec.timeNextSent = currenttime + rec.expires;
											}
										} else {
											removeFromTable(rec);
										}
									}
									if (loglevel.Require(32)) {
										log.println("register."+rec.rid+'-'+rec.cntUpdate+": failed as error-response: "+packet.responsecode, loglevel, 32);
									}
								}
							}
						}
					}
				}
			} else if (packet != null) {
				try {
					sendResponse(packet, 400, null, null, false);
				} catch (Exception e) {
					log.println(e, loglevel, 8);
				}
			}
		} else if (isInterruptedReceive()) {
			return true;
		} else {
			return false;
		}
		return true;
	}



	/**
	 * Keeps looping while running, or while on deathbed with records still present, so pending
	 * unregistrations can complete. Queued packets are handled first; otherwise the wait from
	 * checkNextUpdate decides whether to receive, sleep or go straight to update().
	 * InterruptedException only ends a sleep early, other throwables are logged, and the loop
	 * breaks only if logging itself fails.
	 */
	public void run ()
	{
		while (isRunning() || isOnDeathbed() && tblRegistered.size() > 0) {
			try {
				if (tblRegistered.size() == 0) {
					bSleeping = true;
					sleep(20);
					bSleeping = false;
					continue;
				}

				if (sizeStackedPacket() > 0) {
					receiveRegisterPacket(1);
					continue;
				}
				// Positive: ms until the earliest due record; -1: one is already due; 0: no record
				// is scheduled.
				long waittime = checkNextUpdate();

				if (waittime >= 0) {
					// With transactions open, the wait is spent receiving, and a handled packet or
					// interrupt restarts the loop. A quiet timeout falls through to update().
					if (tblSentJob.size() > 0) {
						if (receiveRegisterPacket(waittime)) {
							continue;
						}
					} else if (waittime == 0) {
						bSleeping = true;
						sleep(20);
						bSleeping = false;
					} else {
						bSleeping = true;
						if (waittime > MAX_SLEEP) {
							waittime = MAX_SLEEP;
						}
						sleep(waittime);
						bSleeping = false;
					}
				}
				update();
			} catch (InterruptedException e) {
				bSleeping = false;
			} catch (Throwable t) {
				try {
					log.println(t, loglevel, 8);
				} catch (Throwable t2) {
					break;
				}
			}
		}
		close();

		return;
	}



	/**
	 * Scans all records under the table lock and marks each registered one whose timeUpdate plus
	 * expires seconds has passed as expired, clearing its cache. For example, with expires 60 it
	 * turns expired 60000 ms after timeUpdate. It also finds the earliest positive timeNextSent.
	 */
	public long checkNextUpdate ()
	{
		long nextupdate = Long.MAX_VALUE;
		long currentTime;
		long diff;
		RegisteredRecordClient rec;

		currentTime = System.currentTimeMillis();

		synchronized(tblRegistered) {
			Enumeration enumeration = tblRegistered.elements();
			while (enumeration.hasMoreElements()) {
				rec = (RegisteredRecordClient) enumeration.nextElement();

				if (rec.result == RegisteredRecordClient.RESULT_REGISTERED && rec.expires > 0) {
					if (rec.timeUpdate + rec.expires * 1000 <= currentTime) {
						//--- over-expiration
						setResult(rec, RegisteredRecordClient.RESULT_EXPIRED);
						currentTime = System.currentTimeMillis();
						rec.clearCache();
					}
				}

				// A timeNextSent of 0 or below means unscheduled and is skipped.
				if (rec.timeNextSent > 0 && rec.timeNextSent < nextupdate) {
					nextupdate = rec.timeNextSent;
				}
			}
		}

		if (nextupdate != Long.MAX_VALUE) {
			diff = nextupdate - System.currentTimeMillis();
			if (diff > 0) {
				return diff;
			} else {
				return -1;
			}
		} else {
			return 0;
		}
	}



	/**
	 * Picks due records under the lock but sends only after releasing it, since sendRegisterPacket
	 * can sleep for pacing. modeSending 1 composes a fresh refresh, 2 resends the kept packet, and
	 * 3 composes the real registration after a remove-first step timed out.
	 */
	private void update () throws Exception
	{
		RegisteredRecordClient rec;

		long currentTime = System.currentTimeMillis();

		//
		// pick-up records due for sending
		//
		synchronized(tblRegistered) {
			Enumeration enumeration = tblRegistered.elements();
			while (enumeration.hasMoreElements()) {
				rec = (RegisteredRecordClient) enumeration.nextElement();

				if (rec.timeNextSent <= 0 || rec.timeNextSent > currentTime) continue;

				// A timed-out transaction is resolved by the record's phase. Remove-first moves on
				// to registering, a check is rescheduled, a registration reports timeout and
				// retries later, and an unregistration is dropped.
				if (rec.bBeTimeout) {
					rec.bBeTimeout = false;
					if (rec.bRemoveFirst) {
						rec.bRemoveFirst = false;
						rec.modeSending = 3;
						arrUpdate.add(rec);
					} else if (rec.bCheck) {
						rec.bCheck = false;
						rec.timeNextSent = rec.timeUpdate + rec.expires * rec.rateResend * 10
								- timePeriodResendReduce;
					} else if (rec.expires > 0) {
						setResult(rec, RegisteredRecordClient.RESULT_TIMEOUT);

						if (rec.periodOverResend >= 0) {
							rec.timeNextSent = rec.timeLastSent + rec.periodOverResend;
						} else if (periodOverResend >= 0) {
							rec.timeNextSent = rec.timeLastSent + periodOverResend;
						} else {
							rec.timeNextSent = rec.timeLastSent + rec.expires;
						}

						// Optional jitter adds (rand % lenRandomRange) whole seconds to the retry.
						if (rec.bRandomOverResend) {
							rec.timeNextSent += (MathUtil.rand() % rec.lenRandomRange) * 1000;
						}
					} else {
						removeFromTable(rec);
						setResult(rec, RegisteredRecordClient.RESULT_TIMEOUT_UNREG);
					}
				} else if (rec.cntResend > 0) {
					if (rec.sippacket != null) {
						rec.modeSending = 2;
						arrUpdate.add(rec);
					}
				} else {
					// A due record with no open transaction starts a new refresh; cntUpdate
					// numbers refreshes in log lines.
					rec.eventBeforeRegister(this);

					rec.cntUpdate ++;
					rec.modeSending = 1;
					arrUpdate.add(rec);
				}
				currentTime = System.currentTimeMillis();
			}
		}

		if (arrUpdate.size() > 0) {
			Iterator it = arrUpdate.iterator();
			while (it.hasNext()) {
				rec = (RegisteredRecordClient) it.next();

				if (rec.modeSending == 1) {
					sendRegisterPacket(rec);
				} else if (rec.modeSending == 2) {
					sendRegisterPacket(rec, rec.sippacket);
				} else if (rec.modeSending == 3) {
					sendRegisterPacket(rec);
				}
				rec.modeSending = 0;
			}
		}
		arrUpdate.clear();
	}



	/**
	 * Bindings are unregistered before the superclass changes state. On deathbed the run loop
	 * continues while records remain, so their responses can still be processed.
	 */
	public void toOnDeathbed ()
	{
		removeAll();
		if (bSleeping) {
			interrupt();
		}

		super.toOnDeathbed();
	}



	public void toDie ()
	{
		removeAll();
		if (bSleeping) {
			interrupt();
		}

		super.toDie();
	}



	/**
	 * Fills in what a record lacks from its alias and the defaults before any REGISTER is
	 * composed. The order matters: urlServer and apTarget are set before the alias is completed
	 * and the local interface is looked up.
	 */
	public void adjustRecord (RegisteredRecordClient rec)
	{
		if (rec.urlServer == null || rec.urlServer.length() == 0) {
			int iCut = rec.urlAlias.indexOf('@');
			if (iCut < 0) {
				rec.urlServer = defUrlRegistrar;
			} else {
				rec.urlServer
				= SIPaddrPort.omitPortIfPossible(rec.urlAlias.substring(iCut+1)).toLowerCase();
			}
		}
		if (rec.apTarget == null) {
			rec.apTarget = defApTarget;
		}
		if (rec.apInterface == null) {
			try {
				// A lookup failure is only logged and leaves apInterface unset.
				rec.apInterface = client.util.getLocalInterface(rec.apTarget.getInetAddr(), client);
			} catch (Exception e) {
				log.println(e, loglevel, 8);
			}
		}
		if (rec.urlAlias.indexOf('@') < 0) {
			StringBuilder buf = new StringBuilder(rec.urlAlias.length() + rec.urlServer.length() + 1);
			buf.append(rec.urlAlias);
			buf.append('@');
			buf.append(rec.urlServer);
			rec.urlAlias = buf.toString();
		}
		// An empty contact, one ending in '-', or a bare sip: is replaced by sip: plus the local
		// interface. When bRandomContact is set, a random user part of lenRandomContact characters
		// is added.
		if (rec.urlOriginal == null || rec.urlOriginal.length() == 0
				|| rec.urlOriginal.endsWith("-") || rec.urlOriginal.equals("sip:")) {
			if (bRandomContact) {
				String src = rec.apInterface.toString();
				StringBuilder buf = new StringBuilder(src.length()+lenRandomContact+5);
				buf.append("sip:");
				buf.append(MathUtil.randstr(lenRandomContact));
				buf.append('@');
				buf.append(src);
				rec.urlOriginal = buf.toString();
			} else {
				rec.urlOriginal = "sip:" + rec.apInterface.toString();		// IP:PORT
			}
		} else if (rec.urlOriginal.equals("*")) {
			// wildcard contact is kept as it is
		} else if (rec.urlOriginal.indexOf('@') < 0  &&  !AddressCommon.isIpDigitsPort(rec.urlOriginal.substring(4))) {
			// A contact without '@' whose text after the first four characters is not an IP with
			// port is treated as a user part, and '@' plus the interface is appended; for example,
			// sip:100 becomes sip:100@ followed by the interface.
			String src = rec.apInterface.toString();
			StringBuilder buf = new StringBuilder(rec.urlOriginal.length() + src.length()+1);
			buf.append(rec.urlOriginal);
			buf.append('@');
			buf.append(src);
			rec.urlOriginal = buf.toString();
		} else if (SIPprotocol.indexOfPort(rec.urlOriginal) < 0) {
			// A contact with a host but no port gets 5060 appended.
			StringBuilder buf = new StringBuilder(rec.urlOriginal.length()+5);
			buf.append(rec.urlOriginal);
			buf.append(":5060");
			rec.urlOriginal = buf.toString();
		}
	}



	public int getSize ()
	{
		return tblRegistered.size();
	}



	public int getSizeRegistered ()
	{
		return tblRegistered.sizeRegistered();
	}



	public String makeList () throws Exception
	{
		return tblRegistered.makeList();
	}



	/**
	 * Builds a REGISTER for the record's current state. Each call bumps cntSeq, so retransmits of
	 * one packet share a CSeq while each newly composed packet, including an authenticated retry,
	 * gets the next. The From tag and Call-ID are created once per record and reused, and the
	 * Call-ID is mapped to this thread in client.tblSIPthread.
	 */
	public SIPpacket composeRegisterPacket (RegisteredRecordClient rec) throws Exception
	{
		SIPpacket packet = new SIPpacket(client.tagListener);

		String head = "REGISTER sip:" + rec.urlServer + " SIP/2.0";		// REGISTER
		packet.putRequestLine(head);

		synchronized(rec) {
			rec.cntSeq ++;
			packet.putCSeq(rec.cntSeq, "REGISTER");
		}

		if (rec.fromtag == null) {
			rec.fromtag = StrID.uniqTag();
		}

		StringBuilder content = new StringBuilder();

		//--- from
		if (rec.nameAlias != null && rec.nameAlias.length() > 0) {
			content.append('"').append(rec.nameAlias).append("\" ");
		}
		content.append('<').append(rec.urlAlias).append('>');
		// To reuses the From address without the tag.
		String tohdr = content.toString();
		content.append(";tag=").append(rec.fromtag);
		packet.header.add("From", "from", content.toString());

		//--- to
		packet.header.add("To", "to", tohdr);

		//--- call-id
		if (rec.callid == null) {
			rec.callid = StrID.uniqID();
			client.tblSIPthread.putKey(rec.callid, this);
		}
		packet.header.add("Call-ID", "call-id", rec.callid);

		//--- contact
		if (!rec.bCheck) {
			// Check mode sends no Contact. Remove-first or a '*' contact yields Contact * with
			// Expires 0; otherwise the contact carries the record's expiry.
			String contacthdr;
			String expires;

			if (rec.urlOriginal != null && rec.urlOriginal.length() > 0
			&& !rec.bRemoveFirst && !rec.urlOriginal.equals("*")) {
				contacthdr = null;

				// When unregistering with the wildcard option, the extended variant keeps the
				// normal contact and adds X-Replace-Contact *, while the plain variant sends
				// Contact *.
				if (rec.bUseWildCardUnReg && rec.expires == 0) {
					if (rec.bUseWildCardUnRegEx) {
						packet.header.add("X-Replace-Contact", "x-replace-contact", "*");
					} else {
						contacthdr = "*";
					}
				}

				// When registering with bUseDefExpires, expiresDefault is requested rather than
				// the current expires, which analyzePacket may have changed.
				if (rec.expires > 0 && rec.bUseDefExpires) {
					expires = Long.toString(rec.expiresDefault);
				} else {
					expires = Long.toString(rec.expires);
				}

				if (contacthdr == null) {
					content.setLength(0);
					if (rec.nameOriginal != null && rec.nameOriginal.length() > 0) {
						content.append('"').append(rec.nameOriginal).append("\" ");
					}
					content.append('<').append(rec.urlOriginal);
					if (rec.param != null && rec.param.length() > 0) {
						content.append(';').append(rec.param);
					}
					content.append('>');
					if (rec.bExpiresParam) {
						content.append(";expires=").append(expires);
					}

					if (rec.bQparam) {
						content.append(";q=").append(rec.getQvalue());
					}

					if (rec.acceptpattern != null) {
						// expires and q are stripped because they are written above, and the
						// stripped pattern is stored back into the record.
						rec.acceptpattern = SIPprotocol.removeParam(rec.acceptpattern, "expires");
						rec.acceptpattern = SIPprotocol.removeParam(rec.acceptpattern, "q");

						if (rec.acceptpattern.length() > 0) {
							if (rec.acceptpattern.charAt(0) != ';') {
								content.append(';');
							}
							content.append(rec.acceptpattern);
						}
					}
					contacthdr = content.toString();
				}
				packet.header.add("Expires", "expires", expires);
			} else {
				contacthdr = "*";
				packet.header.add("Expires", "expires", "0");
			}
			packet.header.add("Contact", "contact", contacthdr);
		}

		//--- max-forwards
		packet.header.add("Max-Forwards", "max-forwards", Integer.toString(rec.maxForwards));

		//--- via
		packet.header.add(0, "Via", "via", SIPpacket.composeVia(rec.apInterface, packet.calcBranchID()));

		// X-Destination is added only for non-blank text.
		String strDestination = rec.szDestination;
		if (strDestination != null) {
			strDestination = strDestination.trim();
			if (strDestination.length() > 0) {
				packet.header.add("X-Destination", "x-destination", strDestination);
			}
		}

		// Configured extra headers are applied through replace before User-Agent and the optional
		// Allow, Supported and X-Trust-IP headers are added.
		if (rec.tblHeaders != null) {
			packet.header.replace(rec.tblHeaders);
		}

		//--- user-agent
		packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());
		if (rec.strAllowHeader != null && rec.strAllowHeader.length() > 0) {
			packet.header.add("Allow", "allow", rec.strAllowHeader);
		}
		if (rec.strSupportedHeader != null && rec.strSupportedHeader.length() > 0) {
			packet.header.add("Supported", "supported", rec.strSupportedHeader);
		}
		if (rec.strTrustedIPrange != null && rec.strTrustedIPrange.length() > 0) {
			packet.header.add("X-Trust-IP", "x-trust-ip", rec.strTrustedIPrange);
		}

		return packet;
	}



	/**
	 * Answers a 401 or 407 by resending the REGISTER with credentials; returns false when no
	 * usable header, key or attempt remains. The last key is reused in the same realm after a
	 * success or a stale nonce. Otherwise the first challenge tries the realm's keyring entry.
	 * Below maxAuthChallenge, counts up to 1 try the default entry, then the client callback. A
	 * candidate equal to the last key is discarded, so failing credentials are not resent.
	 */
	boolean challengeAuthorization (RegisteredRecordClient rec, SIPpacket packet)
	{
		try {
			AuthParam authparam;
			String authhdr = packet.header.get("WWW-Authenticate", "www-authenticate");

			if (authhdr == null) {
				authhdr = packet.header.get("Proxy-Authenticate", "proxy-authenticate");
			}
			if (authhdr == null) return false;

			authparam = AuthParam.getInstance(authhdr);
			if (authparam == null) return false;

			KeyRecord keyrec = null;
			boolean bSameRealm = false;

			if (rec.keyrecLast != null) {
				bSameRealm = authparam.realm.equals(rec.keyrecLast.realm);
			}
			if (bSameRealm && (rec.bAccepted 
				|| authparam.stale != null && authparam.stale.equalsIgnoreCase("true"))
			) {
				keyrec = rec.keyrecLast;
			} else {
				if (!bSameRealm) {
					rec.clearCache();
				}
				if (rec.cntChallenge == 0) {
					keyrec = client.keyring.get(authparam.realm);
					if (rec.keyrecLast != null && rec.keyrecLast.equals(keyrec)) {
						keyrec = null;
					}
				}
				if (keyrec == null && rec.cntChallenge < maxAuthChallenge) {
					if (rec.cntChallenge <= 1) {
						keyrec = client.keyring.get();
						if (rec.keyrecLast != null && rec.keyrecLast.equals(keyrec)) {
							keyrec = null;
						}
					}
					if (keyrec == null) {
						keyrec = client.eventAuthRequiredRegister(authparam.realm, rec);

						if (rec.keyrecLast != null && rec.keyrecLast.equals(keyrec)) {
							keyrec = null;
						}
					}
				}
			}

			if (keyrec == null) return false;

			// A copy tagged with the challenge realm is kept, bAccepted stays false until a 2xx,
			// and cntChallenge counts unanswered challenges.
			rec.keyrecLast = new KeyRecord(keyrec);
			rec.keyrecLast.realm = authparam.realm;
			rec.bAccepted = false;
			rec.cntChallenge ++;

			// The digest is computed for method REGISTER with sip: plus urlServer as the URI.
			authparam.response = AuthCommon.calcResponse(
				authparam, "MD5", "REGISTER",
				keyrec.username, keyrec.passwd, "sip:"+rec.urlServer
			);

			SIPpacket pc = composeRegisterPacket(rec);

			// The retry keeps the challenged response's Call-ID.
			pc.header.replace("Call-ID", "call-id", packet.callid);

			// The callers pass only 401 or 407, so any other code here means a proxy challenge.
			if (packet.responsecode == 401) {
				pc.header.add("Authorization", "authorization", authparam.composeCredential());
			} else {
				pc.header.add("Proxy-Authorization", "proxy-authorization", authparam.composeCredential());
			}
			sendRegisterPacket(rec, pc);
		} catch (Exception e) {
			log.println("register."+rec.rid+'-'+rec.cntUpdate+": failed: exception at authorization", loglevel, 32);
			log.println(e, loglevel, 8);
			return false;
		}
		return true;
	}



	public boolean isRegistered (String alias)
	{
		RegisteredRecordClient recClient;
		// The alias is reduced to its URI with getUri before the table lookup.
		String url = SIPprotocol.getUri(alias);
		boolean result = false;

		recClient = tblRegistered.lookup(url);
		if (recClient != null) {
			if (recClient.result == RegisteredRecordClient.RESULT_REGISTERED) {
				result = true;
			}
		}

		return result;
	}



	/**
	 * The record's own event fires on every call; only an actual change updates result, notifies
	 * the client and logs the change.
	 */
	void setResult (RegisteredRecordClient rec, int result)
	{
		rec.eventRegisterResult(this, result);

		if (rec.result != result) {
			rec.result = result;

			client.eventChangeRegisterResult(rec);

			if (loglevel.Require(1)) {
				log.println("register."+rec.rid+'-'+rec.cntUpdate+": result="+szResult[rec.result]
				+ ": " + rec.toString()
				+ " at " + StrDate.dateSimple(), loglevel, 1);
			}
		}
	}



	public RegisteredRecordClient getRecord ()
	{
		return getRecord(0);
	}



	public RegisteredRecordClient getRecord (int index)
	{
		synchronized(tblRegistered) {
			if (tblRegistered.size() > 0) {
				return (RegisteredRecordClient)tblRegistered.elementAt(index);
			} else {
				return null;
			}
		}
	}



	public RegisteredRecordClient getRecord (String alias)
	{
		return tblRegistered.lookup(alias);
	}



	public RegisteredRecordClient getRecordContact (String contact)
	{
		return tblRegistered.lookupContact(contact);
	}



	public RegisteredRecordClient getRecordID (int id)
	{
		return tblRegistered.lookup(id);
	}



	/**
	 * The Call-ID mapping to this thread is removed before the record leaves the table.
	 */
	private void removeFromTable (RegisteredRecordClient rec)
	{
		if (rec.callid != null) {
			client.tblSIPthread.removeKey(rec.callid);
		}
		tblRegistered.remove(rec);
	}



	/**
	 * Normalizes the host part of a request URI the same way as defUrlRegistrar. The first record
	 * with that exact server wins; otherwise the last record on the default registrar is returned,
	 * and otherwise null. Any exception during the search also yields null.
	 */
	public RegisteredRecordClient getSuitedRecord (String urlServer)
	{
		String url;
		int iCut = SIPprotocol.indexOfHostInfo(urlServer);

		if (iCut >= 0) {
			url = urlServer.substring(iCut);
		} else {
			url = defUrlRegistrar;
		}
		url = SIPaddrPort.omitPortIfPossible(url).toLowerCase();

		try {
			RegisteredRecordClient recr;
			RegisteredRecordClient recClient = null;
			synchronized(tblRegistered) {
				Enumeration enu = tblRegistered.elements();
				while(enu.hasMoreElements()) {
					recr = (RegisteredRecordClient)enu.nextElement();
					if (recr.urlServer.equals(url)) {
						return recr;
					} else if (recr.urlServer.equals(defUrlRegistrar)) {
						recClient = recr;
					}
				}
			}
			if (recClient != null) {
				return recClient;
			}
		} catch (Exception e) {}
		return null;
	}



	/**
	 * Adds pre-emptive credentials only when no Authorization header exists, and returns whether
	 * it added them.
	 */
	public static boolean addAuthWithoutChallenge (SIPpacket packet, String user, String passwd, String realm, String url) throws Exception
	{
		if (packet.header.get("Authorization", "authorization") == null) {
			packet.header.add("Authorization", "authorization",
							composeAuthWithoutChallenge(user, passwd, realm, url));
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Builds Digest MD5 credentials with a locally generated nonce, so a REGISTER can carry
	 * Authorization before any challenge.
	 */
	public static String composeAuthWithoutChallenge (String user, String password, String realm, String uri) throws Exception
	{
		AuthParam auth = new AuthParam();
		auth.credentials = "Digest";
		auth.algorithm = "MD5";
		auth.username = user;
		auth.realm = realm;
		auth.uri = uri;
		auth.nonce = AuthCommon.generateNonce(auth.algorithm, 40, user, 1);
		auth.response = AuthCommon.calcResponse(auth, auth.algorithm, "REGISTER", password);
		return auth.composeCredential();
	}



}
