/*
 * Abstract SIP user-agent session that keeps one dialog's state. This state covers both tags, the
 * From and To values, both Contacts, the route set and the destination address. It builds requests
 * and responses from that state. Two CSeq-keyed tables are shared by send, receive and response
 * composition: tblSentMethod holds requests this side sent, and tblRecvMethod holds received
 * requests that have no final response yet. openstart runs the subclass's open, then setUriTarget
 * to fix the From identity and target, registers the session and starts it. receive filters
 * incoming objects, updates dialog state and hands responses to the client, while dispatch routes
 * INFO, OPTIONS and other requests.
 */
package com.galvetix.net.sip.ua.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.MathUtil;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Phone_action;
import com.galvetix.net.content.text.Plain;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPobject;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.net.DatagramSocket;
import java.util.Hashtable;

/**
 * Subclasses supply open(id, socket, ...), and the receive, compose and send overrides here wrap
 * the SIPsession versions with dialog bookkeeping.
 */
public abstract class HandlerPlugin extends SIPsession {
	public static final String PLUGIN_PKG_SESSION = "com.galvetix.net.sip.ua.handler.plugins";

	/**
	 * Default comma-separated method list; it is sent as the Allow header in OPTIONS replies and
	 * searched by preDispatchRequest.
	 */
	public static final String ALLOW_REQUEST =
		"INVITE,ACK,BYE,CANCEL,INFO,MESSAGE,REFER,NOTIFY,SUBSCRIBE,UPDATE,PRACK";

	public static final String ACCEPT_FIELD = "application/sdp";

	public static final long MSG_EVENT_RECV_TIMEOUT = 3100L;
	/** SIP INFO [application/phone-action] msg  */
	public static final long MSG_EVENT_RECV_PHONEACTION = 3101L;

	/**
	 * Default for maxAuthChallenge, which init can replace from net.sip.authchallenge.max.
	 */
	static final int MAX_AUTH_CHALLENGE = 3;
	/**
	 * Default for timerAbandon, which init can replace from net.sip.timer.abandon or
	 * setAbandonTimer can set.
	 */
	static final long TIMER_ABANDON = 15000L;
	/**
	 * Length of the random Contact user part built in init when net.sip.contact.random.use is set.
	 */
	static final int LEN_RANDOM_CONTACT_USERNAME = 32;

	/**
	 * Owning client; used for the socket, the registration thread, the proxy address, the
	 * local-interface lookup and event callbacks.
	 */
	public SIPclient client = null;
	/**
	 * Registration record matched to this dialog, looked up in receive or setUriTarget, and used
	 * for Contact, From and route set.
	 */
	public RegisteredRecordClient regrecord = null;

	/** tag of own side */
	public String tagMine = StrID.uniqTag();
	/** tag of partner */
	public String tagYou = null;
	/** parameter of uri (URL) */
	public String urlParamMine = null;
	/**
	 * URI parameters from the partner's latest Contact, appended to the Request-URI in
	 * composeRequestPacket.
	 */
	public String urlParamYou = null;
	/**
	 * URI parameters of the target passed to setUriTarget; they are used for the Request-URI only
	 * while no partner Contact has been seen.
	 */
	public String urlParamInitYou = null;
	/** uri of own side */
	public String urlMine = null;
	/** uri of partner */
	public String urlYou = null;
	/**
	 * Own Contact URI; whenever it holds neither '@' nor '.', it is completed with "@" plus apMine
	 * before use.
	 */
	public String urlContactMine = null;
	/**
	 * Partner Contact URI, refreshed from every received request and every response below 400.
	 */
	public String urlContactYou = null;

	/** from-header */
	public String headerUrlMine = null;
	/**
	 * To value for outgoing requests; composeRequestPacket may strip parameters from it and stores
	 * the result back.
	 */
	public String headerUrlYou = null;

	/** IP address / port number of own side */
	public AddrPort apMine = null;
	/**
	 * Method list for the Allow header and for the rejection check; init can replace it from
	 * net.sip.allow.
	 */
	public String strAllowRequest = ALLOW_REQUEST;
	public boolean bRejectUnAllowedRequest = false;
	public String strAcceptField = ACCEPT_FIELD;
	/*
	* 0 : active open side
	* 1 : passive open side
	* -1: not defined yet
	*/
	public int statSide = -1;
	/** 記録用 sent request table key:request header cseq number value:request packet */
	public Hashtable tblSentMethod = new Hashtable();
	/** 記録用method table recv key:request header cseq number value:method */
	public Hashtable tblRecvMethod = new Hashtable();
	/** cseq number 初期の送信packetのもの */
	protected long seqInitial = 0L;
	/** destination address */
	public AddrPort apTarget = null;
	/**
	 * Address of the first non-ACK request sent; MODE_RD_INIT reuses it for later requests when
	 * this is the active side.
	 */
	public AddrPort apInitTarget = null;
	/**
	 * Route set; whether its first entry carries ";lr" decides loose or strict routing in
	 * composeRequestPacket.
	 */
	public String arrRoute[] = null;
	/**
	 * Written as Max-Forwards on every composed request; setMaxForwards ignores negative values.
	 */
	public int maxForwards = 70;
	/**
	 * When set, receive takes the route set from every request and every matching response, not
	 * only the initial exchange.
	 */
	public boolean bAcceptRouteSetAlways = false;
	/**
	 * When set, every received INVITE replaces the route set from its Record-Route headers.
	 */
	public boolean bAcceptRouteSetAnyINVITE = false;
	public boolean bAcceptRouteSetInitialINVITE = false;
	/**
	 * In setUriTarget, take the registration record's Path list as the route set.
	 */
	public boolean bRouteUsePath = true;
	/**
	 * In setUriTarget, append the registration record's Service-Route list to the route set.
	 */
	public boolean bRouteUseServiceRoute = true;
	/**
	 * Chooses 200 instead of 405 as the reply to requests that dispatch does not handle.
	 */
	public boolean bAcceptUnknownRequest = false;
	/**
	 * When false, composeRequestPacket removes the subscriber parameter from the To value.
	 */
	public boolean bTelSubscriberTo = false;
	/**
	 * When false, composeRequestPacket removes URI parameters from the To value.
	 */
	public boolean bUriParamTo = true;
	/**
	 * Destination rule: prefer apInitTarget on the active side, then the first route, then the
	 * partner Contact.
	 */
	static final byte MODE_RD_INIT = 0;
	/**
	 * Destination rule: the first route, then the partner Contact.
	 */
	static final byte MODE_RD_ROUTE = 1;
	/**
	 * Destination rule: the partner Contact only.
	 */
	static final byte MODE_RD_CONTACT = 2;
	/**
	 * Selects one of the MODE_RD_* rules, read from net.sip.mode.dest; any other value leaves
	 * apTarget as it is.
	 */
	public byte modeRequestDest = 0;
	/** request packet */
	public SIPpacket sippacketYourInitial = null;
	/** call brach ID */
	public String brachIdAccept = null;
	/** max-count of authenticate */
	protected int maxAuthChallenge = MAX_AUTH_CHALLENGE;
	protected int cntChallenge = 0;
	protected KeyRecord keyrecLast = null;
	/** timers-T1 */
	public long timerT1 = RESEND_INIT_TIMER;
	/** タイマー：最終アブンダン */
	public long timerAbandon = TIMER_ABANDON;
	public String strLogPrefix = null;

	/**
	 * When set, receive logs the resend table after each received packet.
	 */
	public boolean flagDumpStat = false;

	/**
	 open

	 @param id
	 @param socket
	 @param env
	 @param log
	 @param logSession
	 @param tblSIPthread
	 @param client
	 @param timer
	 @exception Exception
	 */
	public abstract void open(String id, DatagramSocket socket, Envrnmt env, Logging log,
			Logging logSession, SIPthreadTable tblSIPthread, SIPclient client, int timer) throws Exception;

	/**
	 Writes the log lines cached for this session (loglevel's cache) to the log file and empties
	 the cache.
	 */
	public void dumpChachedLog() {
		// Does nothing when either the log level or the log is missing.
		StringBuffer buf = (loglevel != null) ? loglevel.getCachedBuffer() : null;
		if (buf != null && log != null) {
			// Writing and emptying are done under the buffer's lock, so lines appended by code
			// that locks the same buffer are neither lost nor written twice.
			synchronized (buf) {
				log.filewrite(buf.toString());
				buf.setLength(0);
			}
		}
	}

	/**
	 open

	 @param urlTarget	相手先url
	 @param id
	 @param socket
	 @param env
	 @param log
	 @param logSession
	 @param tblSIPthread
	 @param client
	 @param timer
	 @exception Exception
	 */
	public void open(String urlTarget, String id, DatagramSocket socket, Envrnmt env, Logging log,
			Logging logSession, SIPthreadTable tblSIPthread, SIPclient client, int timer) throws Exception {
		// setUriTarget dereferences this.client and the environment, so it runs only after the
		// subclass open that is given them.
		open(id, socket, env, log, logSession, tblSIPthread, client, timer);
		setUriTarget(urlTarget);
	}

	/**
	 open then start.
	 */
	public void openstart(SIPclient client, String urlTarget) throws Exception {
		// Fresh id used both for open and as this session's key in the client's thread table.
		String id = StrID.uniqID();
		try {
			open(urlTarget, id, client.socket, client.env, client.log, client.logSession, client.tblSIPthread, client, 0);
		} catch (Exception e) {
			// A failed open cancels and closes the session and rethrows, so it never enters the
			// thread table and never starts.
			cancel();
			close();
			throw e;
		}
		// Registered under its id before the thread starts running.
		client.tblSIPthread.put(id, this);
		this.start();
	}

	/**
	 close

	 */
	public void close() {
		try {
			// Summary logging sits inside a catch of any Throwable, so a logging failure can never
			// skip super.close.
			if (loglevel.Require(1)) {
				StringBuilder sb = new StringBuilder();
				sb.append(this.strLogPrefix);
				if (this.ssphase != null) {
					sb.append("close: result=");
					sb.append(this.ssphase.getResultPhrase());
					if (this.ssphase.error > 0) {
						sb.append(" error=");
						sb.append(this.ssphase.error);
					}
				}
				sb.append(" total.pkt=");
				sb.append(this.cntPacket);
				sb.append("  remain.pkt=");
				sb.append(this.sizeStackedPacket());
				sb.append(" at ");
				sb.append(StrDate.dateSimple());
				sb.append("\r\n");
				log.println(sb.toString(), loglevel, 1);
			}
		} catch (Throwable e) {}
		// Drops the route set before the superclass closes the session.
		this.arrRoute = null;

		super.close();
	}

	/**
	 clear

	 */
	public void clear() {
		// Releases references to the client, addresses, the initial packet and the last key
		// record.
		client = null;
		regrecord = null;

		apMine = null;
		apTarget = null;
		apInitTarget = null;

		sippacketYourInitial = null;
		keyrecLast = null;

		// Both tables end up null, so clear must not be followed by any send, receive or response
		// composition on this session.
		if (tblSentMethod != null) {
			tblSentMethod.clear();
			tblSentMethod = null;
		}
		if (tblRecvMethod != null) {
			tblRecvMethod.clear();
			tblRecvMethod = null;
		}

		super.clear();
	}

	/**
	 init

	 */
	protected void init() {
		// Each setting keeps its current value as the default when the environment key is absent.
		timerT1 = this.env.getLong("net.sip.timer.t1", timerT1);
		// The configured first CSeq is read with bounds 1 and Integer.MAX_VALUE, then lowered by
		// one because composeRequestPacket increments before use. With a value of 100, seqLocal
		// becomes 99 and the first request carries CSeq 100.
		seqLocal = this.env.getLong("net.sip.sequence.init", seqLocal + 1, 1L, Integer.MAX_VALUE) - 1L;
		timerAbandon = this.env.getLong("net.sip.timer.abandon", timerAbandon);
		maxAuthChallenge = this.env.getInt("net.sip.authchallenge.max", maxAuthChallenge);
		bAcceptRouteSetAlways = this.env.getFlag("net.sip.routeset.accept.always", bAcceptRouteSetAlways);
		bAcceptRouteSetAnyINVITE = this.env.getFlag("net.sip.routeset.accept.invite", bAcceptRouteSetAnyINVITE);
		modeRequestDest = this.env.getByte("net.sip.mode.dest", modeRequestDest);
		bRouteUsePath = this.env.getFlag("net.sip.routeset.path", bRouteUsePath);
		bRouteUseServiceRoute = this.env.getFlag("net.sip.routeset.service-route", bRouteUseServiceRoute);
		bAcceptUnknownRequest = this.env.getFlag("net.sip.accept.unknown.request", bAcceptUnknownRequest);

		this.strAllowRequest = this.env.getStr("net.sip.allow", this.strAllowRequest);
		this.bRejectUnAllowedRequest = this.env.getFlag("net.sip.reject.unallowed", this.bRejectUnAllowedRequest);
		this.strAcceptField = this.env.getStr("net.sip.accept", this.strAcceptField);

		// Builds "sip:" plus a random string with no host part; the later '@'/'.' checks append
		// "@" and apMine when the address is known.
		if (this.env.getFlag("net.sip.contact.random.use", false)) {
			String strRandom = MathUtil.randstr(this.env.getInt("net.sip.contact.random.len", LEN_RANDOM_CONTACT_USERNAME));
			StringBuilder sb = new StringBuilder(strRandom.length() + 4);
			sb.append("sip:");
			sb.append(strRandom);
			this.urlContactMine = sb.toString();
		}

		// An env value replaces urlParamMine only when it is non-blank after trimming.
		String str = this.env.getStr("net.sip.uri-param", this.urlParamMine);
		if (str != null) {
			str = str.trim();
			if (str.length() > 0) {
				this.urlParamMine = str;
			}
		}

		this.bTelSubscriberTo = this.env.getFlag("net.sip.telsubsc-param.to", bTelSubscriberTo);
		this.bUriParamTo = this.env.getFlag("net.sip.uri-param.to", this.bUriParamTo);

		// Passes the env flag through to the superclass's resend handling.
		this.setClearResendBeforeSend(this.env.getFlag("net.sip.clearresendbeforesend", false));

		// for debug
		str = this.env.getStr("net.sip.debug.tag");
		if (str != null) {
			this.tagMine = str + this.sid;
		}
		str = null;

		this.flagDumpStat = env.getFlag("net.sip.log.dump.stat", flagDumpStat);
	}

	/**
	 messageHandler

	 @param sender
	 @param msg
	 @param obj
	 */
	public void messageHandler(Object sender, long msg, Object obj) {
		// Only send-timeout messages that this session posted to itself, while it runs, go to
		// eventPacketSendingTimeOut; every message still reaches the superclass.
		if (this.isRunning() && sender == this) {
			// packet sending timeout
			if (msg == MSG_TIMEOUT_SENDPACKET) {
				this.eventPacketSendingTimeOut((SIPpacket) obj);
			}
		}
		super.messageHandler(sender, msg, obj);
	}

	/**
	 変化phase
	 
	 @param phase
	 */
	public void changePhase(int phase) {
		// Logs only real phase changes at log level 1.
		if (phase != this.ssphase.phase && loglevel.Require(1)) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.strLogPrefix);
			sb.append("phase=");
			sb.append(phase);
			log.println(sb.toString(), loglevel, 1);
		}
		super.changePhase(phase);
	}

	/**
	 変化phase

	 @param phase
	 @param result
	 */
	public void changePhaseTerminated(int phase, int result) {
		// The result is written only while it still holds 6, so a result set earlier survives
		// later terminations.
		if (this.ssphase.result == 6) {
			this.ssphase.result = result;
		}
		this.changePhase(phase);
	}

	/**
	 前のrequest/dispatch

	 @param reqpkt
	 @return
	 @exception Exception
	 */
	public boolean preDispatchRequest(SIPpacket reqpkt) throws Exception {
		// The check searches for the method name as plain text in the comma list, so a method
		// passes if its name appears anywhere in strAllowRequest; otherwise 405 is sent and false
		// stops further dispatch.
		if (this.bRejectUnAllowedRequest && this.strAllowRequest != null
				&& this.strAllowRequest.indexOf(reqpkt.requestmethod) < 0) {
			this.sendResponse(reqpkt, 405, null, null, false);
			return false;
		}
		return true;
	}

	/**
	 dispatch

	 @param reqpkt
	 @exception Exception
	 */
	public void dispatch(SIPpacket reqpkt) throws Exception {
		// A sign of 0 marks a request. INFO and OPTIONS packets go to their handlers in either
		// direction. Any other request gets the unknown-request reply, and any other response is
		// ignored here.
		boolean flagRequest = (reqpkt.sign == 0);
		if (reqpkt.hashrequest == SIPheader.REQ_INFO) {
			this.procINFO(flagRequest, reqpkt);

		} else if (reqpkt.hashrequest == SIPheader.REQ_OPTIONS) {
			this.procOPTIONS(flagRequest, reqpkt);

		} else if (flagRequest) {
			this.procUnknownRequest(reqpkt);
		}
	}

	/**
	 get MaxForwardsCallee

	 @return
	 */
	public int getMaxForwardsCallee() {
		// Returns -1 when there is no initial request, no Max-Forwards header, or a value that
		// does not parse as an integer.
		if (this.sippacketYourInitial != null) {
			String str = this.sippacketYourInitial.header.get("Max-Forwards", "max-forwards");
			if (str != null) {
				try {
					return Integer.parseInt(str);
				} catch (Exception e) {}
			}
		}
		return -1;
	}

	/**
	 setMax-Forwards

	 @param m max-forwards
	 */
	public void setMaxForwards(int m) {
		// Negative values are ignored, so the previous maxForwards stays.
		if (m >= 0) {
			this.maxForwards = m;
		}
	}

	/**
	 setユーザーUri param
	 
	 @param str parameter
	 */
	public void setUserUriParam(String str) {
		this.urlParamMine = str;
	}

	/**
	 setAllow-Request

	 @param str allow-request
	 */
	public void setAllowRequests(String str) {
		this.strAllowRequest = str;
	}

	/**
	 get Allow-Request

	 @return
	 */
	public String getAllowRequests() {
		return this.strAllowRequest;
	}

	/**
	 set From-Header

	 @param str from-header
	 */
	public void setUserUrl(String str) {
		this.headerUrlMine = str;
	}

	/**
	 get From-Header

	 @return
	 */
	public String getUserUrl() {
		return this.headerUrlMine;
	}

	/**
	 set Contact-uri

	 @param str contact-uri
	 */
	public void setUserContactUrl(String str) {
		// Only the URI part of the given value is kept; its header parameters are dropped.
		this.urlContactMine = SIPprotocol.getUri(str);
	}

	/**
	 get Contact-uri

	 @return
	 */
	public String getUserContactUrl() {
		return this.urlContactMine;
	}

	/**
	 getresultフレーズ
	 
	 @param result result
	 @return
	 */
	public static String getResultPhrase(int result) {
		return SessionPhase.getResultPhrase(result);
	}

	/**
	 setタイマーアブンダン
	 @param ta timer-Abandon
	 */
	public void setAbandonTimer(long ta) {
		this.timerAbandon = ta;
	}

	/**
	 eventstartwaiting

	 */
	public void eventStartWait() {
	}

	/**
	 receive

	 @param timeout : msec
	 @return
	 */
	public SIPpacket receive(long timeout) {
		// Hook that runs before each wait, including the recursive waits after non-packet objects.
		this.eventStartWait();

		// Start time, used to shorten the remaining timeout if a non-packet object is consumed.
		long t = System.currentTimeMillis();

		SIPobject obj = this.receiveSubHandler(timeout);
		if (obj != null) {
			if (obj instanceof SIPpacket) {
				SIPpacket recvpkt = (SIPpacket) obj;
				// cntPacket counts sent as well as received packets, so the initial-INVITE test
				// below holds only when this is the very first packet of the session.
				this.cntPacket++;

				if (loglevel.Require(64)) {
					StringBuilder sb = new StringBuilder();
					sb.append(this.strLogPrefix);
					sb.append("receive:");
					sb.append(recvpkt.packetDump());
					log.println(sb.toString(), loglevel, 64);
				}

				if (loglevel.Require(16)) {
					// デバッグ
					StringBuilder sb = new StringBuilder();
					sb.append(this.strLogPrefix);
					sb.append("pkt=");
					sb.append(this.cntPacket);
					sb.append(" recv=\"");
					sb.append(recvpkt.request);
					sb.append('"');
					log.filewriteln(sb.toString());
				}

				// debug
				if (this.flagDumpStat) {
					String strStat = this.listResendStat();
					if (strStat != null && strStat.length() > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(this.strLogPrefix);
						sb.append("ResendStat: table=");
						sb.append(strStat);
						sb.append("\r\n");
						log.filewriteln(sb.toString());
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append(this.strLogPrefix);
						sb.append("ResendStat: table=n/a\r\n");
						log.filewriteln(sb.toString());
					}
				}

				// for recvpkt.process (transaction)
				SIPheaderTable header = recvpkt.header;
				// Requests and responses below 400 refresh the partner Contact URI and its
				// parameters; error responses leave them alone.
				if (recvpkt.sign == 0 || recvpkt.responsecode < 400) {
					// request, or response below 400
					String str = header.get("Contact", "contact");
					if (str != null) {
						this.urlContactYou = SIPprotocol.getUri(str);
						this.urlParamYou = SIPprotocol.getUriParam(str);
					}
				}
				if (recvpkt.sign == 0) {
					// save request method of cseq (for response)
					if (recvpkt.hashrequest != SIPheader.REQ_ACK) {
						String strKeyCSeq = header.get("CSeq", "cseq");
						this.tblRecvMethod.put(strKeyCSeq, recvpkt.request);
						strKeyCSeq = null;
					}

					// A Contact address on the request becomes the default destination.
					if (recvpkt.apContact != null) {
						this.apTarget = recvpkt.apContact;
					}

					// The initial INVITE is the first counted packet on the passive side.
					boolean flagInitialInvite = (this.cntPacket == 1L && this.statSide == 1);
					if (flagInitialInvite || this.bAcceptRouteSetAlways
							|| (this.bAcceptRouteSetAnyINVITE && recvpkt.hashrequest == SIPheader.REQ_INVITE)) {
						// The Record-Route list is taken in received order, and its first entry
						// becomes the target. If that parse throws, the target stays as set from
						// the Contact.
						String arrStr[] = header.getArray("Record-Route", "record-route");
						if (arrStr != null) {
							this.arrRoute = arrStr;
							try {
								this.apTarget = SIPpacket.analyzeRouteAddress(this.arrRoute[0]);
							} catch (Exception e) {
							}
						}

						arrStr = null;
					}

					// The initial request fixes the dialog identity: From gives the partner URI
					// and tag, and To with the own tag becomes this side's From value.
					if (flagInitialInvite) {
						this.sippacketYourInitial = recvpkt;
						this.headerUrlYou = header.get("From", "from");
						String str = SIPprotocol.getParam(this.headerUrlYou, "tag");
						if (str != null) {
							this.tagYou = str;
						}
						this.urlYou = SIPprotocol.getUri(this.headerUrlYou);

						this.headerUrlMine = SIPprotocol.replaceTag(header.get("To", "to"), this.tagMine);
						this.urlMine = SIPprotocol.getUri(this.headerUrlMine);

						try {
							// Finds the local interface facing the target. A failure is swallowed
							// and may leave apMine null, which the fallbacks below check.
							this.apMine = this.client.util.getLocalInterface(this.apTarget.getInetAddr(), this.client);
							if (this.urlContactMine != null && this.urlContactMine.indexOf('@') < 0
									&& this.urlContactMine.indexOf('.') < 0) {
								str = this.apMine.toString();
								StringBuilder sb = new StringBuilder(this.urlContactMine.length() + str.length() + 1);
								sb.append(this.urlContactMine);
								sb.append('@');
								sb.append(str);
								this.urlContactMine = sb.toString();
							}
						} catch (Exception e) {}

						// Contact fallback order: the registration record for urlMine, then the
						// one for urlMine without its subscriber parameter, then "sip:" plus
						// apMine.
						if (this.urlContactMine == null && this.client.thRegister != null) {
							this.regrecord = this.client.thRegister.getRecord(this.urlMine);
							if (this.regrecord != null) {
								this.urlContactMine = this.regrecord.urlOriginal;
							} else {
								this.regrecord = this.client.thRegister.getRecord(SIPprotocol.removeSubscriberParam(this.urlMine));
								if (this.regrecord != null) {
									this.urlContactMine = this.regrecord.urlOriginal;
								} else if (this.apMine != null) {
									this.urlContactMine = "sip:" + this.apMine.toString();
								}
							}
						} else {
							if (this.urlContactMine == null && this.apMine != null) {
								this.urlContactMine = "sip:" + this.apMine.toString();
							}
						}
						str = null;
					}

				} else {
					// response
					String strKeyCSeq = header.get("CSeq", "cseq");
					Object objSentRequest = this.tblSentMethod.get(strKeyCSeq);
					if (objSentRequest != null) {
						// 送信したrequestに対するresponseと判断

						if (recvpkt.hashrequest != SIPheader.REQ_INVITE
								&& (this.bAcceptRouteSetAlways || (this.seqInitial == recvpkt.seqnum && this.statSide == 0))) {
							String arrStr[] = header.getArrayReverse("Record-Route", "record-route");
							if (arrStr != null) {
								this.arrRoute = arrStr;
							} else {
								if (recvpkt.responsecode >= 200 && recvpkt.responsecode < 300) {
									this.arrRoute = null;
								}
							}

							arrStr = null;
						}

						this.client.eventRecvResponse(this, recvpkt);
					}
					strKeyCSeq = null;
				}
				return recvpkt;
			}
			// Non-packet objects go to eventGetObject, and waiting resumes: immediately with
			// timeout 0, otherwise with the time left. For example, a 1000 ms wait that yields an
			// object after 300 ms recurses with 700, and returns null once nothing is left.
			this.eventGetObject(obj.obj);
			if (timeout == 0L) {
				return receive(timeout);
			}
			timeout -= (System.currentTimeMillis() - t);
			if (timeout > 0L) {
				return this.receive(timeout);
			}
		}
		return null;
	}

	/**
	 eventGetオブジェクト

	 @param obj
	 */
	public void eventGetObject(Object obj) {}

	/**
	 isSentResponse

	 @param responsepkt
	 @return
	 */
	public boolean isSentResponse(SIPpacket responsepkt) {
		// For a received request this is false while its CSeq entry is still in tblRecvMethod,
		// that is, until a final response is composed; for a response it is always true.
		if (responsepkt.sign == 0) {
			String strKeyCSeq = responsepkt.header.get("CSeq", "cseq");
			if (this.tblRecvMethod.get(strKeyCSeq) != null) {
				// final response not yet sent
				return false;
			}
		}
		return true;
	}

	/**
	 sendSipPacket

	 @param sendpkt
	 @param to
	 @param mode
	 @exception Exception
	 */
	public void sendSipPacket(SIPpacket sendpkt, AddrPort to, int sendTo, int resend, int mode) throws Exception {
		// Every non-ACK request sent is recorded by CSeq so responses can be matched. The first
		// one also fixes seqInitial and apInitTarget.
		if (sendpkt.sign == 0) {
			if (sendpkt.hashrequest != SIPheader.REQ_ACK) {
				String strKeyCSeq = sendpkt.header.get("CSeq", "cseq");
				// 送信したリクエストを保存
				this.tblSentMethod.put(strKeyCSeq, sendpkt);
				if (this.seqInitial == 0L) {
					this.seqInitial = sendpkt.seqnum;
				}
				if (this.apInitTarget == null) {
					this.apInitTarget = to;
				}
			}
		} else {
			// Outgoing responses get the own tag in their To header if it is not already there.
			String str = sendpkt.header.get("To", "to");
			if (str.indexOf(this.tagMine) < 0) {
				// not found
				sendpkt.header.replace("To", "to", SIPprotocol.replaceTag(str, this.tagMine));
			}
			str = null;
		}

		if (loglevel.Require(64)) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.strLogPrefix);
			sb.append("send: to= ");
			sb.append(to.toString());
			sb.append(sendpkt.packetDump());
			log.println(sb.toString(), loglevel, 64);
		}

		// Counted before sending, which is why receive's first-packet test fails once anything has
		// been sent.
		this.cntPacket++;

		super.sendSipPacket(sendpkt, to, sendTo, resend, mode);
	}

	/**
	 * Builds a request with no authorization credentials.
	 */
	public SIPpacket composeRequestPacket(String method) {
		return this.composeRequestPacket(method, null);
	}

	/**
	 compose request-packet

	 @param method
	 @param challenge
	 @return
	 */
	public SIPpacket composeRequestPacket(String method, AuthParam challenge) {

		// ACK and CANCEL reuse the current CSeq number, and other methods take the next one. Above
		// Integer.MAX_VALUE the counter wraps to 1. The lock is on the class, so increments from
		// all sessions are serialized.
		if (method.hashCode() != SIPheader.REQ_ACK && method.hashCode() != SIPheader.REQ_CANCEL) {
			synchronized (HandlerPlugin.class) {
				// 重複しない（はず）
				this.seqLocal++;
				if (this.seqLocal > Integer.MAX_VALUE) {
					this.seqLocal = 1L;
				}
			}
		}

		String str;
		// Request-URI choice: the partner Contact with its parameters, else the initial target URI
		// with its parameters, else urlYou.
		SIPpacket reqpkt = new SIPpacket(this.client.tagListener);
		if (this.urlContactYou != null) {
			if (this.urlParamYou != null) {
				StringBuilder sb = new StringBuilder(this.urlContactYou.length() + this.urlParamYou.length() + 1);
				sb.append(this.urlContactYou);
				sb.append(';');
				sb.append(this.urlParamYou);
				str = sb.toString();
			} else {
				str = this.urlContactYou;
			}
		} else if (this.urlParamInitYou != null) {
			StringBuilder sb = new StringBuilder(this.urlYou.length() + this.urlParamInitYou.length() + 1);
			sb.append(this.urlYou);
			sb.append(';');
			sb.append(this.urlParamInitYou);
			str = sb.toString();
		} else {
			str = this.urlYou;
		}

		reqpkt.header.add("From", "from", this.headerUrlMine);

		// The To value is cleaned and stored back, so removed parameters stay removed for later
		// requests.
		if (!this.bTelSubscriberTo) {
			this.headerUrlYou = SIPprotocol.removeSubscriberParam(this.headerUrlYou);
		}
		if (!this.bUriParamTo) {
			this.headerUrlYou = SIPprotocol.removeUriParam(this.headerUrlYou);
		}

		this.headerUrlYou = reqpkt.putTo(this.headerUrlYou, this.tagYou);

		if (this.arrRoute != null) {
			// Strict routing applies when the first route lacks ";lr", ignoring case. The
			// remaining routes and then the remote target in angle brackets become Route headers,
			// and the first route's URI, plus any maddr, becomes the Request-URI. With routes
			// <sip:p1> and <sip:p2>, the Route headers are <sip:p2> and <target>, and the
			// Request-URI is sip:p1.
			if (StrUtil.indexOfIgnoreCase(this.arrRoute[0], ";lr") < 0) {
				// strict routing
				for (int i = 1; i < this.arrRoute.length; i++) {
					reqpkt.header.add("Route", "route", this.arrRoute[i]);
				}
				{
					StringBuilder sb = new StringBuilder(str.length() + 2);
					sb.append('<');
					sb.append(str);
					sb.append('>');
					reqpkt.header.add("Route", "route", sb.toString());
				}
				str = SIPprotocol.getUri(this.arrRoute[0]);
				// maddr対処
				String maddr = SIPprotocol.getParam(this.arrRoute[0], "maddr");
				if (maddr != null) {
					StringBuilder sb = new StringBuilder(str.length() + maddr.length() + 7);
					sb.append(str);
					sb.append(";maddr=");
					sb.append(maddr);
					str = sb.toString();
				}
				maddr = null;
			} else {
				// Loose routing: every route is sent as a Route header and the Request-URI stays
				// the remote target.
				for (int i = 0; i < this.arrRoute.length; i++) {
					reqpkt.header.add("Route", "route", this.arrRoute[i]);
				}
			}
		}

		reqpkt.header.add("Max-Forwards", "max-forwards", Integer.toString(this.maxForwards));

		// An incomplete own Contact is completed with apMine here too, so both urlContactMine and
		// apMine must be set before composing.
		if (this.urlContactMine.indexOf('@') < 0 && this.urlContactMine.indexOf('.') < 0) {
			String tmp = this.apMine.toString();
			StringBuilder sb = new StringBuilder(this.urlContactMine.length() + tmp.length() + 1);
			sb.append(this.urlContactMine);
			sb.append('@');
			sb.append(tmp);
			this.urlContactMine = sb.toString();
			tmp = null;
		}
		// Contact is written as "<uri;params>", with the params part present only when
		// urlParamMine is set.
		StringBuilder sb = new StringBuilder(this.urlContactMine.length() + 2 + (this.urlParamMine != null ? this.urlParamMine.length() + 1 : 0));
		sb.append('<');
		sb.append(this.urlContactMine);
		if (this.urlParamMine != null) {
			sb.append(';');
			sb.append(this.urlParamMine);
		}
		sb.append('>');
		reqpkt.header.add("Contact", "contact", sb.toString());
		reqpkt.header.add("Call-ID", "call-id", this.callid);
		reqpkt.header.add("User-Agent", "user-agent", ProductInfo.getInfo());

		sb = new StringBuilder(method.length() + str.length() + 9);
		sb.append(method);
		sb.append(' ');
		sb.append(str);
		sb.append(" SIP/2.0");
		reqpkt.putRequestLine(sb.toString());

		// The CSeq is added after the request line. Via is then inserted at position 0, the top of
		// the header list, with a branch that calcBranchID computes from this packet.
		reqpkt.putCSeq(this.seqLocal, method);
		reqpkt.header.add(0, "Via", "via", SIPpacket.composeVia(this.apMine, reqpkt.calcBranchID()));

		// authorization
		if (challenge != null) {
			// Proxy challenges are answered with Proxy-Authorization, and other challenges with
			// Authorization.
			if (challenge.bProxyAuth) {
				reqpkt.header.add("Proxy-Authorization", "proxy-authorization", challenge.composeCredential());
			} else {
				reqpkt.header.add("Authorization", "authorization", challenge.composeCredential());
			}
			challenge = null;
		}

		// Extra headers are added from environment keys that start with the given prefix.
		reqpkt.header.setFromEnv(this.env, "net.sip.header.ex.");

		// The chosen destination is stored in apTarget, which the send methods pass on. If address
		// parsing throws, the error is logged and apTarget keeps its earlier value.
		try {
			AddrPort ap = this.apTarget;
			if (modeRequestDest == MODE_RD_INIT) {
				if (statSide == 0 && apInitTarget != null) {
					// 送信先を明示
					ap = this.apInitTarget;
				} else {
					if (arrRoute != null) {
						// has route
						ap = SIPpacket.analyzeRouteAddress(this.arrRoute[0]);
					} else {
						// no route
						if (this.urlContactYou != null) {
							ap = SIPaddrPort.toAddrPort(this.urlContactYou);
						}
					}
				}
			} else if (modeRequestDest == MODE_RD_ROUTE) {
				if (arrRoute != null) {
					// has route
					ap = SIPpacket.analyzeRouteAddress(this.arrRoute[0]);
				} else {
					// no route
					if (this.urlContactYou != null) {
						ap = SIPaddrPort.toAddrPort(this.urlContactYou);
					}
				}
			} else if (modeRequestDest == MODE_RD_CONTACT) {
				if (this.urlContactYou != null) {
					ap = SIPaddrPort.toAddrPort(this.urlContactYou);
				}
			}
			this.apTarget = ap;
		} catch (Exception e1) {
			this.log.println(e1, this.loglevel, 4);
		}

		return reqpkt;
	}

	// オーバーライド
	/**
	 compose response-packet

	 @param reqpkt request-packet
	 @param responsecode : response status code
	 @param responsephrase
	 @param content
	 @return response-packet
	 @exception Exception
	 */
	public SIPpacket composeResponsePacket(SIPpacket reqpkt, int responsecode, String responsephrase, Content content) throws Exception {
		// 受信リクエストのチェック
		String strKeyCSeq = reqpkt.header.get("CSeq", "cseq");
		// Returns null when the request's CSeq is not recorded, either never received or already
		// finally answered. A final code (200 or above) removes the entry, so only one final
		// response can be composed, while provisional ones leave it in place.
		Object obj = this.tblRecvMethod.get(strKeyCSeq);
		if (obj == null) {
			return null;
		}
		if (responsecode >= 200) {
			this.tblRecvMethod.remove(strKeyCSeq);
		}

		return super.composeResponsePacket(reqpkt, responsecode, responsephrase, content);
	}

	/**
	 sendINFO

	 @param content
	 @exception Exception
	 */
	public void sendINFO(Content content) throws Exception {
		// Resending of INFO follows net.sip.info.resend, which defaults to true.
		SIPpacket reqpkt = this.composeRequestPacket("INFO");
		reqpkt.content = content;
		this.sendSipPacket(reqpkt, this.apTarget, this.env.getFlag("net.sip.info.resend", true));
	}

	/**
	 sendOPTIONS

	 @exception Exception
	 */
	public void sendOPTIONS() throws Exception {
		SIPpacket reqpkt = this.composeRequestPacket("OPTIONS");
		// OPTIONS is always sent with resend enabled, to the address composeRequestPacket
		// selected.
		this.sendSipPacket(reqpkt, this.apTarget, true);
	}

	/**
	 sendMESSAGE

	 @param msg
	 @exception Exception
	 */
	public void sendMESSAGE(String msg) throws Exception {
		this.sendMESSAGE(msg, null);
	}

	/**
	 sendMESSAGE

	 @param msg
	 @param charset
	 @exception Exception
	 */
	public void sendMESSAGE(String msg, String charset) throws Exception {
		// A null message sends MESSAGE without a body; the charset is set only when one is given.
		SIPpacket reqpkt = this.composeRequestPacket("MESSAGE");
		if (msg != null) {
			reqpkt.content = new Plain();
			if (charset != null) {
				((Plain)reqpkt.content).setCharset(charset);
			}
			((Plain)reqpkt.content).setData(msg);
		}
		this.sendSipPacket(reqpkt, this.apTarget, true);
	}

	public void eventPacketSendingTimeOut(SIPpacket pkt) {
		if (this.isRunning()) {
			if (loglevel.Require(32)) {
				StringBuilder sb = new StringBuilder();
				sb.append(this.strLogPrefix);
				sb.append("PacketSendingTimeOut (");
				sb.append(StrDate.dateSimple());
				sb.append(") :");
				if (pkt != null) {
					if (pkt.sign == 0) {
						sb.append("request=");
						sb.append(pkt.request);
					} else {
						sb.append("response=");
						sb.append(pkt.responsecode);
						sb.append('(');
						sb.append(pkt.header.get("CSeq", "cseq"));
						sb.append(')');
					}
				}
				log.println(sb.toString(), loglevel, 32);
			}
			// The client hears of the timeout when the packet is this side's initial request on
			// the active side, or when net.sip.timeout.send.anypacket is on, which it is by
			// default.
			if (pkt.seqnum == this.seqInitial && this.statSide == 0 || this.env.getFlag("net.sip.timeout.send.anypacket", true)) {
				this.client.eventPacketSendingTimeOut(this, pkt);
			}
		}
	}

	public void eventPacketReceivingTimeOut() {
		if (this.isRunning()) {
			if (loglevel.Require(32)) {
				StringBuilder sb = new StringBuilder();
				sb.append(this.strLogPrefix);
				sb.append("PacketReceivingTimeOut (");
				sb.append(StrDate.dateSimple());
				sb.append(')');
				log.println(sb.toString(), loglevel, 32);
			}
			// Reports the current phase to the client along with the timeout.
			this.client.eventPacketReceivingTimeOut(this, this.ssphase.phase);
		}
	}

	public void eventPhoneAction(PhoneAction action) {
		// The action is always posted as a message to this session; the client callback runs only
		// while the session is running.
		this.sendMessage(MSG_EVENT_RECV_PHONEACTION, action);

		if (this.isRunning()) {
			this.client.eventPhoneAction(this, action);
		}
	}

	/**
	 proc未知のrequest

	 @param reqpkt request-packet
	 @exception Exception
	 */
	public void procUnknownRequest(SIPpacket reqpkt) throws Exception {
		// Unhandled requests get 200 or 405 according to bAcceptUnknownRequest.
		this.sendResponse(reqpkt, (this.bAcceptUnknownRequest ? 200 : 405), null, null, false);
	}

	/**
	 procINFO

	 @param flagRequest : リクエストflag
	 @param packet : packet
	 @exception Exception
	 */
	protected void procINFO(boolean flagRequest, SIPpacket packet) throws Exception {
		// Every INFO request is answered with 200. A phone action is delivered only when its CSeq
		// is above seqRemoteLast, the number seen before the latest request, and its content type
		// hash matches application/phone-action.
		if (flagRequest) {
			this.sendResponse(packet, 200, null, null, false);

			if (packet.seqnum > this.seqRemoteLast && packet.content != null
					&& packet.content.getContentCode() == "application/phone-action".hashCode()) {
				PhoneAction action = ((Phone_action) packet.content).getAction();
				if (action != null) {
					this.eventPhoneAction(action);
				}
			}
		}
	}

	/**
	 procOPTIONS

	 @param flagRequest : リクエストflag
	 @param packet : packet
	 @exception Exception
	 */
	protected void procOPTIONS(boolean flagRequest, SIPpacket packet) throws Exception {
		if (flagRequest) {
			// The 200 carries the Allow list; nothing is sent if the request was already answered
			// with a final response.
			SIPpacket plpkt = this.composeResponsePacket(packet, 200, null, null);
			if (plpkt != null) {
				plpkt.header.add("Allow", "allow", strAllowRequest);
				this.sendSipPacket(plpkt, plpkt.apResponsable);
			}
		}
	}

	/**
	 send phone-action

	 @param action phone-action
	 @exception Exception
	 */
	public void sendPhoneAction(PhoneAction action) throws Exception {
		// Wraps the action as an application/phone-action body and sends it in an INFO request.
		Phone_action phoneaction = new Phone_action();
		phoneaction.setAction(action);
		sendINFO(phoneaction);
	}

	/**
	 send phone-action

	 @param action action
	 @exception Exception
	 */
	public void sendPhoneAction(String action) throws Exception {
		// Builds a message-type action from the plain text.
		PhoneAction phoneaction = new PhoneAction();
		phoneaction.type = PhoneAction.TYPE_MESSAGE;
		phoneaction.action = action;
		sendPhoneAction(phoneaction);
	}

	/**
	 To-die

	 */
	public void toDie() {
		// doDisconnect runs first and its failure is only logged, so super.toDie still runs;
		// toOnDeathbed follows the same order.
		try {
			this.doDisconnect(); 
		} catch (Exception e) {
			log.println(e, loglevel, 4);
		}
		super.toDie();
	}

	/**
	 to-on-deathbed

	 */
	public void toOnDeathbed() {
		try {
			this.doDisconnect();
		} catch (Exception e) {
			log.println(e, loglevel, 4);
		}
		super.toOnDeathbed();
	}

	/**
	 disconnect hook

	 @exception Exception
	 */
	public void doDisconnect() throws Exception {}

	/**
	 setURI
	 
	 @param urlTarget : URL（SIP/SIPS/FAXURI／TEL）
	 @exception Exception
	 */
	public void setUriTarget(String urlTarget) throws Exception {
		// Uses the client's proxy address as the first-hop destination.
		this.setUriTarget(urlTarget, this.client.apProxy);
	}

	/**
	 setURI
	 
	 @param urlTarget : URL（SIP/SIPS/FAXURI／TEL）
	 @param apTarget : 宛先IPアドレス/ポート番号
	 @exception Exception
	 */
	public void setUriTarget(String urlTarget, AddrPort apTarget) throws Exception {
		// A target that contains neither "sip:" nor "tel:" is reduced to its bare URI for the To
		// value; its URI parameters are kept apart for the Request-URI.
		this.headerUrlYou = urlTarget;
		this.urlYou = SIPprotocol.getUri(this.headerUrlYou);
		if (this.headerUrlYou.indexOf("sip:") < 0 && this.headerUrlYou.indexOf("tel:") < 0) {
			this.headerUrlYou = this.urlYou;
		}
		this.urlParamInitYou = SIPprotocol.getUriParam(urlTarget);

		this.apTarget = apTarget;

		// Own address: the local interface that faces the target. It also completes a Contact that
		// has no host part.
		this.apMine = this.client.util.getLocalInterface(this.apTarget.getInetAddr(), this.client);
		if (this.urlContactMine != null && this.urlContactMine.indexOf('@') < 0 && this.urlContactMine.indexOf('.') < 0) {
			String tmp = apMine.toString();
			StringBuilder sb = new StringBuilder(this.urlContactMine.length() + tmp.length() + 1);
			sb.append(this.urlContactMine);
			sb.append('@');
			sb.append(tmp);
			this.urlContactMine = sb.toString();
			tmp = null;
		}

		String alias = null;
		StringBuilder sb;
		String urlParamHeader = null, nameHeader = null;

		// A registration record matched to the callee supplies the route set: the Path entries,
		// then the Service-Route entries appended after them.
		if (this.regrecord == null && this.client.thRegister != null) {
			this.regrecord = this.client.thRegister.getSuitedRecord(this.urlYou);
		}
		if (this.regrecord != null) {
			// 送信先（callee）登録時の記録がある場合
			if (this.bRouteUsePath && this.regrecord.listPath != null) {
				// Path
				this.arrRoute = this.regrecord.listPath;
			}
			if (this.bRouteUseServiceRoute && this.regrecord.listServiceRoute != null) {
				// Service-Route
				if (this.arrRoute == null) {
					this.arrRoute = this.regrecord.listServiceRoute;
				} else {
					String arrStr[] = new String[this.arrRoute.length + this.regrecord.listServiceRoute.length];
					System.arraycopy(this.arrRoute, 0, arrStr, 0, this.arrRoute.length);
					System.arraycopy(this.regrecord.listServiceRoute, 0, arrStr, this.arrRoute.length, this.regrecord.listServiceRoute.length);
					this.arrRoute = arrStr;
				}
			}
		}

		// Without an explicit From value, the registration record gives the URI and display name;
		// otherwise the name comes from headerUrlMine or the ua.user.sip setting.
		if (this.headerUrlMine == null && this.regrecord != null) {
			// ログインしているユーザー名称やuri
			if (this.urlContactMine == null) {
				this.urlContactMine = this.regrecord.urlOriginal;
			}
			this.urlMine = this.regrecord.urlAlias;
			if (this.regrecord.nameAlias != null && this.regrecord.nameAlias.length() > 0) {
				alias = this.regrecord.nameAlias;
			} else {
				alias = this.regrecord.nameOriginal;
			}
		} else {
			if (this.headerUrlMine != null && this.headerUrlMine.length() > 0) {
				alias = this.headerUrlMine;
			} else {
				alias = this.env.getStr("ua.user.sip");
			}
			if (alias != null && alias.length() > 0) {
				this.urlMine = SIPprotocol.getUri(alias);
				// A URI with no '@', whose text after the first four characters is not an IP
				// address with port, gets "@" plus apMine appended.
				if (this.urlMine.indexOf('@') < 0 && !AddressCommon.isIpDigitsPort(this.urlMine.substring(4))) {
					String tmp = this.apMine.toString();
					sb = new StringBuilder(this.urlMine.length() + tmp.length() + 1);
					sb.append(this.urlMine);
					sb.append('@');
					sb.append(tmp);
					this.urlMine = sb.toString();
					tmp = null;
				}
				// In the angle-bracket form the URI parameters and header parameters are read
				// separately; otherwise only header parameters are read and used as URI
				// parameters.
				if (alias.indexOf('<') >= 0) {
					// URL形式
					urlParamHeader = SIPprotocol.getUriParam(alias);
					nameHeader = SIPprotocol.getHeaderParam(alias);
				} else {
					// 名前形式
					urlParamHeader = SIPprotocol.getHeaderParam(alias);
				}
			} else {
				// 送信先side_ipにと同じアドレス
				this.urlMine = "sip:" + this.apMine.toString();
			}

			if (this.urlContactMine == null) {
				// 送信先side_ipにと同じアドレス
				this.urlContactMine = "sip:" + this.apMine.toString();
			}

			// The display name is reduced to its user name; if empty it falls back to
			// ua.user.name, then to "".
			if (alias != null && alias.length() > 0) {
				alias = SIPprotocol.getUserName(alias);
			}
			if (alias == null || alias.length() == 0) {
				alias = this.env.getStr("ua.user.name");
				if (alias == null || alias.length() == 0) {
					alias = "";
				}
			}
		}

		// Builds the From value as "name" <uri;params>;headerparams;tag=tagMine, leaving out the
		// quoted name when it is empty.
		sb = new StringBuilder(128);

		// 表示名
		if (alias != null && alias.length() > 0) {
			sb.append('"');
			sb.append(alias);
			sb.append("\" ");
		}
		sb.append('<');
		sb.append(this.urlMine);
		if (urlParamHeader != null) {
			sb.append(';');
			sb.append(urlParamHeader);
		}
		sb.append('>');
		if (nameHeader != null) {
			sb.append(';');
			sb.append(nameHeader);
		}
		sb.append(";tag=");
		sb.append(this.tagMine);
		this.headerUrlMine = sb.toString();
	}


	////////////////////////////////////////////////////////////////////////////////////
	// private

	/**
	 receive with サブハンドル

	 @param timeout : msec
	 @return
	 */
	private SIPobject receiveSubHandler(long timeout) {
		// Absolute deadline; each later wait is the time left until it.
		long tstart = System.currentTimeMillis();
		tstart += timeout;
		SIPpacket recvpkt = null;
		for (;;) {
			SIPobject obj;
			if (timeout == 0L) {
				obj = this.receiveSub(0L);

			} else {
				long wait = (tstart - System.currentTimeMillis());
				// A computed wait of exactly 0 is raised to 1, since 0 is what this method passes
				// when no timeout was asked for.
				if (wait == 0L) {
					wait = 1L;
				}
				obj = this.receiveSub(wait);
			}
			if (obj == null) {
				break;
			}
			if (obj instanceof SIPpacket) {
				recvpkt = (SIPpacket) obj;
				// Responses and ACK, CANCEL and PRACK requests are returned without the sequence
				// check.
				if (recvpkt.sign != 0) {
					return recvpkt;
				}
				if (recvpkt.hashrequest == SIPheader.REQ_ACK || recvpkt.hashrequest == SIPheader.REQ_CANCEL
						|| recvpkt.hashrequest == SIPheader.REQ_PRACK) {
					// cancel/ack to self-session
					return recvpkt;
				}

				// skip requests older than the latest received sequence
				if (recvpkt.seqnum < this.seqRemote && this.seqRemote < Integer.MAX_VALUE) {
					continue;
				}
				// The previous number is kept in seqRemoteLast, which procINFO compares against.
				this.seqRemoteLast = this.seqRemote;
				this.seqRemote = recvpkt.seqnum;
			}
			// Accepted requests and non-packet objects are returned to receive.
			return obj;
		}
		return null;
	}

}
