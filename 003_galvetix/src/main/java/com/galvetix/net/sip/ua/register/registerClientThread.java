package com.galvetix.net.sip.ua.register;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Keeps each REGISTER binding alive by refreshing it and retransmitting it. Requests go out spaced
 * at least timeLagSending apart. Responses are matched through tblSentJob, keyed by the CSeq value
 * followed by the Call-ID. All timing fields are in milliseconds, and a record's expires is in
 * seconds.
 */
public class registerClientThread extends SIPthread {
	public long timePeriodResendReduce = TIME_PERIOD_RESEND_REDUCE;
	public long timeMinExpires = TIME_PERIOD_MIN_EXPIRE;
	public long timeLagSending = TIME_LAG_SENDING;
	public long timeLastSent = 0;
	public long periodOverResend = 300000; //5min.
	public long periodCongestion = 300000; //5min.
	public long periodErrorResend = 300000; //5min.
	public long periodAuthFailResend = 1800000; //30min.
	public int maxAuthChallenge = MAX_AUTH_CHALLENGE;

	String defUrlRegistrar = null;
	AddrPort defApTarget = null;
	boolean bAdjustContactIfNAT = false;
	boolean bUseDefaultExpires = true;

	RegisteredTableClient tblRegistered = new RegisteredTableClient();
	HashMap tblSentJob = new HashMap();

	static final long TIME_PERIOD_RESEND_REDUCE = 5000; //5sec.
	static final long TIME_PERIOD_MIN_EXPIRE = 60000; //1min.
	static final long TIME_LAG_SENDING = 200; //200msec.
	public static final long TIMEOUT_DESTROY_THREAD = 30000; //30sec.
	static final int MAX_AUTH_CHALLENGE = 3;

	protected SIPclient client = null;
	protected Envrnmt env = null;

	public registerClientThread(SIPclient client, AddrPort apDef, Envrnmt env, Logging logging)
		throws Exception
	{
		super();

		this.client = client;
		this.env = env;
		this.log = logging;
		bRemoval = false;

		// The registrar falls back from ua.regist.registrar to net.proxy and then to apDef, so
		// apDef must be non-null whenever both settings are empty.
		defUrlRegistrar = env.getStr("ua.regist.registrar");
		if ((defUrlRegistrar == null) || (defUrlRegistrar.length() == 0)) {
			defUrlRegistrar = env.getStr("net.proxy");
			if ((defUrlRegistrar == null) || (defUrlRegistrar.length() == 0)) {
				defUrlRegistrar = apDef.toString();
			}
		}
		defApTarget = new SIPaddrPort(defUrlRegistrar);
		openSocket(client.socket);
		this.setPriority(Thread.MIN_PRIORITY);

		loglevel = new LogLevel(
			env.getInt("net.register.loglevel.console", 0),
			env.getInt("net.register.loglevel.file", 8));
		if (loglevel.Require(1)) {
			logging.println("register: start", loglevel, 1);
		}

		timePeriodResendReduce = env.getLong("net.register.time.resend.precede", timePeriodResendReduce);
		timeMinExpires = env.getLong("net.register.time.expires.min", timeMinExpires);
		timeLagSending = env.getLong("net.register.time.lag.sending", timeLagSending);
		periodOverResend = env.getLong("net.register.time.overresend", periodOverResend);
		periodCongestion = env.getLong("net.register.time.congestion", periodCongestion);
		periodErrorResend = env.getLong("net.register.time.errorresend", periodErrorResend);
		periodAuthFailResend = env.getLong("net.register.time.authfailresend", periodAuthFailResend);

		bAdjustContactIfNAT = env.getFlag("net.register.contact.adjustifnat", bAdjustContactIfNAT);
		bUseDefaultExpires = env.getFlag("net.register.use.defaultexpires", bUseDefaultExpires);
		maxAuthChallenge = env.getInt("net.register.authchallenge.max", maxAuthChallenge);
	}

	/**
	 * A failure while logging must not stop the socket from being closed.
	 */
	public void close() {
		try {
			log.println("register: close", loglevel, 1);
		} catch (Throwable e) {	}
		super.close();
	}

	/**
	 * Append a new record to REGISTER
	 *
	 * The home address (urlAlias) must be registered to the default
	 * Registrar server. The registration is performed in this
	 * thread. The registered status is discriminated according to
	 * the result of RegisteredRecordClient.
	 * The result is changed asynchronously.
	 *
	 * @param urlAlias the home address of the phone
	 * @param urlOriginal the original address of the phone
	 * @param name name of the phone to register
	 * @return true if the initial REGISTER is sent successfully
	 */
	public boolean append(String urlAlias, String urlOriginal, String name) {
		return append(new RegisteredRecordClient(urlAlias, urlOriginal, name, 3600));
	}

	/**
	 * Append a new record to REGISTER
	 *
	 * The home address (urlAlias) must be registered to the default
	 * Registrar server. The registration is performed in this
	 * thread. The registered status is discriminated according to
	 * the result of RegisteredRecordClient.
	 * The result is changed asynchronously.
	 *
	 * @param urlAlias the home address of the phone
	 * @param urlOriginal the original address of the phone
	 * @param name name of the phone to register
	 * @param sec expires setting in each REGISTER in second
	 * @return true if the initial REGISTER is sent successfully
	 */
	public boolean append(String urlAlias, String urlOriginal, String name, long sec) {
		return append(new RegisteredRecordClient(urlAlias, urlOriginal, name, sec));
	}

	/**
	 * Append a new record to REGISTER
	 *
	 * The home address (urlAlias) must be registered to the
	 * Registrar server specified by urlServer.
	 * The registration is performed in this thread.
	 * The registered status is discriminated according to
	 * the result of RegisteredRecordClient.
	 * The result is changed asynchronously.
	 *
	 * @param urlAlias the home address of the phone
	 * @param urlOriginal the original address of the phone
	 * @param name name of the phone to register
	 * @param sec expires setting in each REGISTER in second
	 * @param urlServer the Registrar server
	 * @param apTarget the Registrar server address and port
	 * @return true if the initial REGISTER is sent successfully
	 */
	public boolean append(String urlAlias, String urlOriginal, String name, long sec, String urlServer, AddrPort apTarget) {
		return append(new RegisteredRecordClient(urlAlias, urlOriginal, name, sec, urlServer, apTarget));
	}

	/**
	 * Append a new record to REGISTER
	 *
	 * The home address (urlAlias) must be registered to the
	 * Registrar server specified by urlServer.
	 * The registration is performed in this thread.
	 * The registered status is discriminated according to
	 * the result of RegisteredRecordClient.
	 * The result is changed asynchronously.
	 *
	 * @param urlAlias the home address of the phone
	 * @param urlOriginal the original address of the phone
	 * @param name name of the phone to register
	 * @param sec expires setting in each REGISTER in second
	 * @param priority priority of Contact URI
	 * @param urlServer the Registrar server
	 * @param apTarget the Registrar server address and port
	 * @return true if the initial REGISTER is sent successfully
	 */
	public boolean append(String urlAlias, String urlOriginal, String name, long sec, int priority, String urlServer, AddrPort apTarget) {
		return append(new RegisteredRecordClient(urlAlias, urlOriginal, name, sec, priority, urlServer, apTarget));
	}
	
	/**
	 * Append a new record to REGISTER
	 * @param record a new record to append
	 * @return true if the initial REGISTER is sent successfully.
	 */
	public boolean append(RegisteredRecordClient record) {
		// A record with no alias is rejected before it enters the table, so nothing is sent for
		// it.
		if ((record.urlAlias == null) || (record.urlAlias.length() == 0)) {
			return false;
		}
		adjustRecord(record);
		// Expiry is raised to the configured floor; with the default of 60000 ms, a request for 30
		// s becomes 60 s.
		long sec = timeMinExpires / 1000;
		if (record.expires < sec) {
			record.expires = sec;
		}
		tblRegistered.add(record);
		return sendRegisterPacket(record);
	}

	/**
	 * Remove the record from REGISTER
	 * @param name the home address of the phone
	 * @return true if the un-REGISTER is sent successfully
	 */
	public boolean remove(String name) {
		return remove(new RegisteredRecordClient(name, "*", 0, 0));
	}


	/**
	 * Remove the record from REGISTER
	 * @param urlAlias the home address of the phone
	 * @param urlOriginal the original address of the phone
	 * @return true if the un-REGISTER is sent successfully
	 */
	public boolean remove(String urlAlias, String urlOriginal) {
		return remove(new RegisteredRecordClient(urlAlias, urlOriginal, 0, 0));
	}

	/**
	 * Remove the record from REGISTER
	 * @param record a new record to remove
	 * @return true if the un-REGISTER is sent successfully.
	 */
	public boolean remove(RegisteredRecordClient record) {
		// A record that is not currently registered (result 1) is dropped locally and its Call-ID
		// released, and no un-REGISTER is sent.
		if ((record.result != 1)
				|| (record.urlAlias == null) || (record.urlAlias.length() == 0)) {
			if (record.callid != null) {
				client.tblSession.remove(record.callid);
			}
			tblRegistered.remove(record);
			return false;
		}
		adjustRecord(record);
		RegisteredRecordClient r;
		for (Enumeration e = tblRegistered.elements(); e.hasMoreElements(); ) {
			r = (RegisteredRecordClient)e.nextElement();
			// An original of "*" matches every contact of the alias. Matches get expires 0 and
			// their timers cleared, so no refresh races the un-REGISTER.
			if (((record.urlAlias == null) || record.urlAlias.equals(r.urlAlias))
				&& ((record.urlOriginal == null) || record.urlOriginal.equals("*") || record.urlOriginal.equals(r.urlOriginal)))
			{
				r.expires = 0;
				r.timeNextSent = 0;
			}
		}
		return sendRegisterPacket(record);
	}

	/**
	 * Remove all records from REGISTER
	 */
	public void removeAll() {
		RegisteredRecordClient record;
		// Walks backwards because remove() can delete entries from tblRegistered while the loop
		// runs.
		for (int i = tblRegistered.size()-1; i >= 0; i--) {
			record = (RegisteredRecordClient)tblRegistered.get(i);
			if ((record != null) && (record.expires > 0)) {
				remove(record);
			}
		}
	}

	/**
	 * Send a REGISTER packet to the Registrar server specified
	 * in the given record
	 * @param rec a record to send REGISTER for
	 * @return true if the REGISTER is sent successfully
	 */
	public boolean sendRegisterPacket(RegisteredRecordClient rec){
		try {
			return sendRegisterPacket(rec, composeRegisterPacket(rec));
		} catch (Exception e) {
			StringBuffer b = new StringBuffer();
			b.append("register.");
			b.append(rec.rid);
			b.append('-');
			b.append(rec.cntUpdate);
			b.append(": failed: exception at compose a packet");
			log.println(b.toString(), loglevel, 32);
			log.println(e, loglevel, 8);
			return false;
		}
	}

	public boolean sendRegisterPacket(RegisteredRecordClient rec, SIPpacket s) {
		// After the thread stops running, only un-REGISTERs (expires 0) may go out, so shutdown
		// can still unregister.
		if (!isRunning() && (rec.expires > 0)) {
			return false;
		}
		try {
			// Spaces sends by timeLagSending; if the last send was 50 ms ago and the lag is 200
			// ms, this sleeps 150 ms.
			long millis = timeLastSent + timeLagSending - System.currentTimeMillis();
			if (millis > 0) {
				try {
					sleep(millis);
				} catch (InterruptedException e) {	}
			}
			// Only the first transmission of a request gets a new tblSentJob key; retransmissions
			// reuse it. A job still pending under the old key is discarded first.
			if (rec.cntResend == 0) {
				if (loglevel.Require(64)) {
					StringBuffer b = new StringBuffer();
					b.append("register.");
					b.append(rec.rid);
					b.append('-');
					b.append(rec.cntUpdate);
					b.append(": send: ");
					b.append(s.packetDump());
					log.println(b.toString(), loglevel, 64);
				}
				if (rec.key != null) {
					synchronized(tblSentJob) {
						if (tblSentJob.get(rec.key) != null) {
							tblSentJob.remove(rec.key);
							rec.clearCache();
						}
					}
				}
				StringBuffer b = new StringBuffer();
				// The key must be built exactly as in receiveRegisterPacket (CSeq value, then
				// Call-ID), or responses will not be matched.
				b.append(s.header.get("CSeq")).append(rec.callid);
				rec.key = b.toString();
				synchronized(tblSentJob) {
					tblSentJob.put(rec.key, rec);
				}
			}
			rec.response = 0;
			rec.sippacket = s;
			rec.cntResend++;
			sendSipPacket(s, rec.apTarget, false);
			timeLastSent = System.currentTimeMillis();
			rec.timeLastSent = timeLastSent;
			// Retransmit back-off is 500, 1000 and 2000 ms, then 4000 ms up to the tenth send.
			// After the eleventh unanswered send the count resets and the next try waits
			// periodOverResend.
			if (rec.cntResend > 10) {
				rec.cntResend = 0;
				rec.timeNextSent = rec.timeLastSent + periodOverResend;
			} else {
				int i;
				if (rec.cntResend < 4) {
					i = rec.cntResend - 1;
				} else {
					i = 3;
				}
				rec.timeNextSent = rec.timeLastSent + (long)(500 * Math.pow(2, i));
			}
			interruptSleep();
			return true;
		} catch (Exception e) {
			StringBuffer b = new StringBuffer();
			b.append("register.");
			b.append(rec.rid);
			b.append('-');
			b.append(rec.cntUpdate);
			b.append(": failed: exception at sending");
			log.println(b.toString(), loglevel, 32);
			log.println(e, loglevel, 8);
			interruptSleep();
			return false;
		}
	}

	public boolean receiveRegisterPacket(long timeout) {
		SIPpacket s = receive(timeout);
		if (s != null) {
			if (s.sign == 1) {
				RegisteredRecordClient record;
				StringBuffer b = new StringBuffer();
				b.append(s.header.get("CSeq")).append(s.header.get("Call-ID"));
				synchronized(tblSentJob) {
					record = (RegisteredRecordClient)tblSentJob.get(b.toString());
				}
				if (record != null) {
					record.cntResend = 0;
					if (s.responsecode < 200) {
						// A provisional response stops retransmission. The final response is then
						// awaited for periodOverResend plus 32 s before the request is sent again.
						record.timeNextSent = System.currentTimeMillis() + periodOverResend + 32000;
						return true;
					}
					synchronized(tblSentJob) {
						tblSentJob.remove(record.key);
					}
					long lastExpires = record.expires;
					record.analyzePacket(s);
					record.response = s.responsecode;
					record.key = null;
					record.sippacket = null;
					record.setCurrentTime();
					// A negative expiry after analyzePacket, or a positive one in answer to an
					// un-REGISTER, is replaced by the value that was sent.
					if ((record.expires < 0) || ((record.expires > 0) && (lastExpires == 0))) {
						record.expires = lastExpires;
					}
					if (loglevel.Require(64)) {
						b = new StringBuffer();
						b.append("register.");
						b.append(record.rid);
						b.append('-');
						b.append(record.cntUpdate);
						b.append(": recv: ");
						b.append(s.packetDump());
						log.println(b.toString(), loglevel, 64);
					}
					if (loglevel.Require(1)) {
						b = new StringBuffer();
						b.append("register.");
						b.append(record.rid);
						b.append('-');
						b.append(record.cntUpdate);
						b.append(": res=");
						b.append(s.responsecode);
						b.append(": ");
						b.append(record.toString());
						b.append(" ex=");
						b.append(record.expires);
						log.println(b.toString(), loglevel, 1);
					}
					// When the response was sent by this host, the Via "received" parameter gives
					// the address seen by the registrar. It becomes the interface address and,
					// optionally, the Contact host.
					if ((s.apSentBy != null) && Util.isLocalHost(s.apSentBy, this)) {
						String viaValue = s.header.get("Via");
						String addrvia = SIPprotocol.getParam(viaValue, "received");
						if (addrvia != null) {
							if (!Util.isRestrictInterface(addrvia)) {
								try {
									record.apInterface = SIPpacket.analyzeViaAddress(viaValue);
									if (bAdjustContactIfNAT) {
										AddrPort ap = SIPaddrPort.toAddrPort(record.urlOriginal);
										// Only a non-global Contact is rewritten; any user part
										// before '@' is kept.
										if (!ap.isGlobalAddress()) {
											int i = record.urlOriginal.indexOf('@');
											if (i < 0) {
												record.urlOriginal = new StringBuffer().append("sip:").append(record.apInterface.toString()).toString();
											} else {
												record.urlOriginal = new StringBuffer().append(record.urlOriginal.substring(0, i+1)).append(record.apInterface.toString()).toString();
											}
										}
									}
								} catch (Exception e) { }
							}
						}
					}
					if (s.responsecode < 300) {
						// A success after a challenge marks the key as accepted, so a later
						// challenge in the same realm reuses it without counting a new attempt.
						if (record.cntChallenge > 0) {
							record.cntChallenge--;
							record.bAccepted = true;
						}
						if (record.expires > 0) {
							// The lowered lead time is stored in the shared field and applies to
							// every record from then on.
							if ((record.expires * 1000) < timePeriodResendReduce) {
								timePeriodResendReduce = (record.expires * record.rateResend * 10);
							}
							// expires*rateResend*10 is rateResend/100 of the expiry in ms. For
							// example, 3600 s at 80 gives 2,880,000 ms, less the 5,000 ms default
							// lead.
							record.timeNextSent = record.timeUpdate
								+ (record.expires * record.rateResend * 10) - timePeriodResendReduce;
							setResult(record, 1);
						} else {
							if (loglevel.Require(32)) {
								b = new StringBuffer();
								b.append("register.");
								b.append(record.rid);
								b.append('-');
								b.append(record.cntUpdate);
								b.append(": remove: un-registered");
								log.println(b.toString(), loglevel, 32);
							}
							client.tblSession.remove(record.callid);
							tblRegistered.remove(record);
							setResult(record, 0);
						}
					} else if ((s.responsecode == 401) || (s.responsecode == 407)) {
						if (!challengeAuthorization(record, s)) {
							setResult(record, 4);
							// With periodAuthFailResend at 0 or below, an authentication failure
							// drops the record instead of retrying later.
							if (periodAuthFailResend > 0) {
								record.clearCache();
								record.timeNextSent = record.timeUpdate + periodAuthFailResend;
							} else {
								if (loglevel.Require(32)) {
									b = new StringBuffer();
									b.append("register.");
									b.append(record.rid);
									b.append('-');
									b.append(record.cntUpdate);
									b.append(": remove: auth-failed as error-response: ");
									b.append(s.responsecode);
									log.println(b.toString(), loglevel, 32);
								}
								client.tblSession.remove(record.callid);
								tblRegistered.remove(record);
							}
						}
					} else {
						record.clearCache();
						// 503 waits periodCongestion; every other error waits periodErrorResend.
						if (s.responsecode == 503) { //STATUS_503SERVICEUNAVAILABLE
							record.timeNextSent = record.timeUpdate + periodCongestion;
						} else {
							record.timeNextSent = record.timeUpdate + periodErrorResend;
						}
						setResult(record, 3);
						if (loglevel.Require(32)) {
							b = new StringBuffer();
							b.append("register.");
							b.append(record.rid);
							b.append('-');
							b.append(record.cntUpdate);
							b.append(": failed as error-response: ");
							b.append(s.responsecode);
							log.println(b.toString(), loglevel, 32);
						}
					}
				}
			} else {
				// Any request arriving on this socket is answered with 400.
				try {
					sendResponse(sippacketCurrent, 400, null, null, false); //Bad Request
				} catch (Exception e) {
					log.println(e, loglevel, 8);
				}
			}
			return true;
		} else if (isInterruptedReceive()) {
			return true;
		} else {
			return false;
		}
	}

	public void run() {
		long millis;
		// During shutdown the loop keeps running while records remain, so un-REGISTER replies can
		// still be handled.
		while (isRunning() || (isOnDeathbed() && (tblRegistered.size() > 0))) {
			try {
				if (tblRegistered.size() == 0) {
					sleep(20);
				} else {
					if (!stackPacket.isEmpty()) {
						receiveRegisterPacket(1);
					} else {
						// -1 means some record is due now, 0 means no record has a timer, and a
						// positive value is the wait in ms.
						millis = checkNextUpdate();
						if (millis >= 0) {
							if (tblSentJob.size() > 0) {
								// A received packet or an interrupted receive restarts the loop
								// without calling update().
								if (receiveRegisterPacket(millis)) {
									continue;
								}
							} else {
								if (millis == 0) {
									sleep(20);
								} else {
									sleep(millis);
								}
							}
						}
						update();
					}
				}
			} catch (InterruptedException e) { } catch (Throwable e) {
				try {
					log.println(e, loglevel, 8);
				} catch (Throwable _e) {
					break;
				}
			}
		}
		close();
	}

	/**
	 * Check whether it is time to update registration for all
	 * records.
	 * @return -1 if it is time to update registration for some records,
	 *             current time in milliseconds is gotten again after return
	 * @return 0: no next update time for any record
	 * @return > 0: not time to update yet
	 */
	public long checkNextUpdate() {
		Enumeration e = tblRegistered.elements();
		RegisteredRecordClient record;
		long millis = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
		while (e.hasMoreElements()) {
			record = (RegisteredRecordClient)e.nextElement();
			if ((record.result == 1)
				&& (record.expires > 0)
				&& ((record.timeUpdate + (record.expires * 1000)) <= now))
			{
				setResult(record, 5);
				now = System.currentTimeMillis();
				record.clearCache();
			}
			if ((record.timeNextSent > 0) && (record.timeNextSent < millis)) {
				millis = record.timeNextSent;
			}
		}
		if (millis != Long.MAX_VALUE) {
			millis -= System.currentTimeMillis();
			if (millis > 0) {
				return millis;
			}
			millis = -1;
		} else {
			millis = 0;
		}
		return millis;
	}

	/**
	 * Update registration if it is time for some records
	 *
	 */
	public void update() throws Exception {
		Enumeration e = tblRegistered.elements();
		RegisteredRecordClient record;
		long now = System.currentTimeMillis();

		while (e.hasMoreElements()) {
			record = (RegisteredRecordClient)e.nextElement();
			if ((record.timeNextSent > 0) && (record.timeNextSent <= now)) {
				// A nonzero cntResend means the last request is unanswered, so the same packet
				// (same CSeq) is resent. Otherwise a fresh REGISTER with a new CSeq starts another
				// update cycle.
				if (record.cntResend > 0) {
					if (record.sippacket != null) {
						sendRegisterPacket(record, record.sippacket);
					}
				} else {
					record.cntUpdate++;
					sendRegisterPacket(record);
				}
				now = System.currentTimeMillis();
			}
		}
	}
	/**
	 * Un-REGISTERs are issued before the state change. interruptSleep wakes the loop so it handles
	 * them promptly.
	 */
	public void toOnDeathbed() {
		removeAll();
		super.toOnDeathbed();
		interruptSleep();
	}
	public void toDie() {
		removeAll();
		super.toDie();
		interruptSleep();
	}

	/**
	 * Set urlServer and apServer to record thusly,
	 * urlAlias="public@registrar.example", urlServer="registrar.example",
	 * apServer="registrar.example:5060" --> urlAlias="public@registrar.example"
	 * urlAlias="public", urlServer="registrar.example",
	 * apServer="registrar.example:5060" --> urlAlias="public@registrar.example",
	 * urlAlias="public", urlServer=null,
	 * apServer="registrar.example:5060" --> urlAlias="public@registrar.example"
	 */
	private void adjustRecord(RegisteredRecordClient record) {
		if ((record.urlServer == null) || (record.urlServer.length() == 0)) {
			int i = record.urlAlias.indexOf('@');
			if (i < 0) {
				record.urlServer = defUrlRegistrar;
			} else {
				record.urlServer = record.urlAlias.substring(i+1);
			}
		}
		try {
			record.apServer = new SIPaddrPort(record.urlServer);
		} catch (Exception e) {
			record.apServer = null;
		}
		if (record.apTarget == null) {
			record.apTarget = defApTarget;
		}
		if (record.apInterface == null) {
			try {
				record.apInterface = Util.getLocalInterface(record.apTarget.inetaddr, client);
			} catch (Exception e) {
				log.println(e, loglevel, 8);
			}
		}
		if (record.urlAlias.indexOf('@') < 0) {
			// For a loopback registrar, the alias takes the local interface address. The port is
			// added only when it is not 5060.
			if ((record.urlServer.indexOf("127.0.0.1") >= 0) || (record.urlServer.indexOf("localhost") >= 0)) {
				if (record.apServer.port == 5060) {
					record.urlAlias = new StringBuffer().append(record.urlAlias).append('@').append(record.apInterface.inetaddr.getHostAddress()).toString();
				} else {
					record.urlAlias = new StringBuffer().append(record.urlAlias).append('@').append(record.apInterface.inetaddr.getHostAddress()).append(':').append(record.apServer.port).toString();
				}
			} else {
				record.urlAlias = new StringBuffer().append(record.urlAlias).append('@').append(record.urlServer).toString();
			}
		}
		if ((record.urlOriginal == null) || (record.urlOriginal.length() == 0)) {
			record.urlOriginal = new StringBuffer().append("sip:").append(record.apInterface.toString()).toString();
		} else {
			if (!record.urlOriginal.equals("*")) {
				// An original with neither '@' nor '.' is taken as a user name and gets the
				// interface address appended.
				if ((record.urlOriginal.indexOf('@') < 0) && (record.urlOriginal.indexOf('.') < 0)) {
					record.urlOriginal = new StringBuffer().append(record.urlOriginal).append('@').append(record.apInterface.toString()).toString();
				} else if (record.urlOriginal.indexOf(':', 4) < 0) {
					record.urlOriginal = new StringBuffer().append(record.urlOriginal).append(':').append(5060).toString();
				}
			}
		}
	}

	public int getSize() {
		return tblRegistered.size();
	}
	public int getSizeRegistered() {
		return tblRegistered.sizeRegistered();
	}
	public String makeList() throws Exception {
		return tblRegistered.makeList();
	}

	public SIPpacket composeRegisterPacket(RegisteredRecordClient rec)
		throws Exception
	{
		SIPpacket s = new SIPpacket();
		// Every composed packet, auth retries included, gets a new CSeq, and therefore a new
		// tblSentJob key.
		rec.cntSeq++;
		String expires;
		// With bUseDefaultExpires, a positive expiry is sent as expiresDefault. An un-REGISTER
		// always sends 0.
		if ((rec.expires > 0) && bUseDefaultExpires) {
			expires = String.valueOf(rec.expiresDefault);
		} else {
			expires = String.valueOf(rec.expires);
		}

		StringBuffer b = new StringBuffer();
		b.append("REGISTER").append(' ');
		b.append("sip:").append(rec.urlServer).append(' ');
		b.append("SIP/2.0");
		s.putRequestLine(b.toString());

		s.putCSeq(rec.cntSeq, "REGISTER");

		// The From tag and Call-ID are created once per record and reused for all refreshes.
		// Registering the Call-ID in tblSession routes the responses to this thread.
		if (rec.fromtag == null) {
			rec.fromtag = new StringBuffer().append(String.valueOf(System.currentTimeMillis())).append('-').append(s.hashCode()).toString();
		}
		b = new StringBuffer();
		if ((rec.nameAlias != null) && (rec.nameAlias.length() > 0)) {
			b.append('"').append(rec.nameAlias).append("\" ");
		}
		b.append('<').append(rec.urlAlias).append('>');
		String to = b.toString();

		b.append(";tag=").append(rec.fromtag);
		s.header.add("From", b.toString());
		s.header.add("To", to);

		if (rec.callid == null) {
			rec.callid = StrDate.idUniq();
			client.tblSession.put(rec.callid, this);
		}
		s.header.add("Call-ID", rec.callid);

		String contact;
		if ((rec.urlOriginal == null) || (rec.urlOriginal.length() == 0) || rec.urlOriginal.equals("*")) {
			contact = "*";
		} else {
			b = new StringBuffer();
			if ((rec.nameOriginal != null) && (rec.nameOriginal.length() > 0)) {
				b.append('"').append(rec.nameOriginal).append("\" ");
			}
			b.append('<').append(rec.urlOriginal).append('>');
			// If acceptpattern already carries expires= or q=, the generated parameter is omitted
			// so it is not duplicated.
			if (((rec.acceptpattern == null) || (rec.acceptpattern.indexOf("expires=") < 0))) {
				b.append(";expires=").append(expires);
			}
			if (((rec.acceptpattern == null) || (rec.acceptpattern.indexOf("q=") < 0))) {
				// Priority is in thousandths; 500 gives q=0.5.
				b.append(";q=").append((double)((double)rec.priority / 1000));
			}
			if (rec.acceptpattern != null) {
				if (rec.acceptpattern.length() > 0) {
					b.append(';').append(rec.acceptpattern);
				}
			}
			contact = b.toString();
		}
		s.header.add("Contact", contact);
		s.header.add("Max-Forwards", String.valueOf(70));
		s.header.add("Expires", expires);

		s.header.add("User-Agent", ProductInfo.getInfo());

		// The branch is computed from the packet after all other headers are set, and Via is
		// inserted as the first header.
		s.header.add(0, "Via", SIPpacket.composeVia(rec.apInterface, s.calcBranchID(AddressCommon.nameLocal)));

		return s;
	}

	/**
	 * Returns true only when an authorized REGISTER was sent. Candidate keys are tried in this
	 * order: the last accepted key for the same realm, the keyring entry for the realm on the
	 * first attempt, the keyring default on attempts 0 and 1, then the client callback. A key
	 * equal to the previous one is refused so failing credentials are not resent.
	 */
	boolean challengeAuthorization(RegisteredRecordClient record, SIPpacket s) {
		try {
			String auth = s.header.get("WWW-Authenticate");
			if (auth == null) {
				auth = s.header.get("Proxy-Authenticate");
			}
			if (auth == null) {
				return false;
			}
			AuthParam r = AuthParam.getInstance(auth);
			if (r == null) {
				return false;
			}
			boolean sameRealm = false;
			KeyRecord key = null;
			if (record.keyrecLast != null) {
				sameRealm = r.realm.equals(record.keyrecLast.realm);
			}
			if (sameRealm && record.bAccepted) {
				key = record.keyrecLast;
			} else {
				if (!sameRealm) {
					record.clearCache();
				}
				if ((record.cntChallenge == 0)) {
					key = client.keyring.get(r.realm);
					if (record.keyrecLast != null) {
						if (record.keyrecLast.equals(key)) {
							key = null;
						}
					}
				}
				if ((key == null) && (record.cntChallenge < maxAuthChallenge)) {
					if (record.cntChallenge <= 1) {
						key = client.keyring.get();
						if (record.keyrecLast != null) {
							if (record.keyrecLast.equals(key)) {
								key = null;
							}
						}
					}
					if (key == null) {
						key = client.eventAuthRequired(0,
							r.realm, "REGISTER",
							SIPprotocol.getUri(s.header.get("From")),
							SIPprotocol.getUri(s.header.get("To")),
							SIPprotocol.getUri(s.header.get("Contact")));
						if (record.keyrecLast != null) {
							if (record.keyrecLast.equals(key)) {
								key = null;
							}
						}
					}
				}
			}
			if (key == null) {
				return false;
			}

			// A copy is kept, tagged with the realm, so the next challenge can be compared against
			// it.
			record.keyrecLast = new KeyRecord(key);
			record.keyrecLast.realm = r.realm;
			record.bAccepted = false;
			record.cntChallenge++;
			// The digest URI is "sip:" plus urlServer, matching the Request-URI composed for the
			// REGISTER.
			r.response = AuthCommon.calcResponse(r, "MD5", "REGISTER", key.username, key.passwd, new StringBuffer().append("sip:").append(record.urlServer).toString());
			SIPpacket sr = composeRegisterPacket(record);
			// The challenged response's Call-ID is reused so the retry stays in the same dialog
			// key space.
			sr.header.replace("Call-ID", s.header.get("Call-ID"));

			// 401 answers with Authorization, and 407 with Proxy-Authorization.
			if (s.responsecode == 401) {
				sr.header.add("Authorization", r.toString());
			} else {
				sr.header.add("Proxy-Authorization", r.toString());
			}
			sendRegisterPacket(record, sr);
			return true;
		} catch (Exception e) {
			StringBuffer b = new StringBuffer();
			b.append("register.");
			b.append(record.rid);
			b.append('-');
			b.append(record.cntUpdate);
			b.append(": failed: exception at authorization");
			log.println(b.toString(), loglevel, 32);
			log.println(e, loglevel, 8);
			return false;
		}
	}

	/**
	 * Returns true if the phone specified by alias address
	 * is currently registered status.
	 */
	public boolean isRegistered(String alias) {
		RegisteredRecordClient record = tblRegistered.lookup(SIPprotocol.getUri(alias));
		if ((record != null) && (record.result == 1)) {
			return true;
		}
		return false;
	}		

	/**
	 * Listeners are notified only when the result actually changes.
	 */
	void setResult(RegisteredRecordClient record, int result) {
		if (record.result != result) {
			record.result = result;
			client.eventChangeRegisterResult(record);
		}
	}

	/**
	 * Wakes the thread both from sleep() and from a blocking receive.
	 */
	void interruptSleep() {
		interrupt();
		interruptReceive();
	}

	public RegisteredRecordClient getRecord() {
		return getRecord(0);
	}
	public RegisteredRecordClient getRecord(int index) {
		// Only an empty table is guarded; an index past the end is passed on to elementAt.
		if (tblRegistered.size() > 0) {
			return (RegisteredRecordClient)tblRegistered.elementAt(index);
		}
		return null;
	}
	public RegisteredRecordClient getRecord(String aliasAddr) {
		return tblRegistered.lookup(aliasAddr);
	}

	public RegisteredRecordClient getSuitedRecord(String urlServer) {
		// Reduces "user@host" to the host. A name without a dot means the default registrar, and a
		// leading "sip:" is stripped.
		int i = urlServer.indexOf('@');
		if (i > 0) {
			urlServer = urlServer.substring(i+1);
		} else if (urlServer.indexOf('.') < 0) {
			urlServer = defUrlRegistrar;
		} else if (urlServer.startsWith("sip:")) {
			urlServer = urlServer.substring(4);
		}
		try {
			SIPaddrPort ap = new SIPaddrPort(urlServer);
			RegisteredRecordClient recUnknown = null;
			RegisteredRecordClient recKnown = null;
			for (Enumeration e = tblRegistered.elements(); e.hasMoreElements(); ) {
				recKnown = (RegisteredRecordClient)e.nextElement();
				// An exact server match is returned at once. Otherwise the last record registered
				// to the default target is the fallback.
				if (recKnown.apServer != null) {
					if (recKnown.apServer.equals(ap)) {
						return recKnown;
					}
					if (recKnown.apServer.equals(defApTarget)) {
						recUnknown = recKnown;
					}
				}
			}
			if (recUnknown != null) {
				return recUnknown;
			}
		} catch (Exception e) {	}
		return null;
	}
}
