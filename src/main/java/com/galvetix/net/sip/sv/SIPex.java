package com.galvetix.net.sip.sv;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Envrnmt;
import com.galvetix.common.ErrorInfo;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ObjectStat;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.PacketTooBigException;
import com.galvetix.net.PortMap;
import com.galvetix.net.PortMappingException;
import com.galvetix.net.RouterCtrlTimerTask;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.content.multipart.Mixed;
import com.galvetix.net.dns.AddrPortSrv;
import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.net.radius.RadiusAcct;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPheaderURI;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.RejectException;
import com.galvetix.net.sip.common.ResendStat;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexImpl;
import com.galvetix.net.sip.sv.rtp.RTPexJNI;
import com.galvetix.net.sip.sv.rtp.RTPexOpenFlow;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import javax.net.ssl.SSLPeerUnverifiedException;

public class SIPex extends SIPsession
{
	/**
	 * Direction codes kept in runImple's direction variable. 1 is a request from the session's
	 * source side and 2 is a response coming back from the destination. 3 is a request sent by the
	 * destination side and 4 is the source side's response to it. The log line and the exception
	 * report print dstTo before srcFrom for every code except 1 and 4, and several checks compare
	 * against 1 or 2 to tell the initial transaction apart.
	 */
	public static final byte DIRPAT_SRC_DST_REQ = 1;
	public static final byte DIRPAT_DST_SRC_RES = 2;
	public static final byte DIRPAT_DST_SRC_REQ = 3;
	public static final byte DIRPAT_SRC_DST_RES = 4;

	public static final int PRE_CREATE = 10;
	public static final int MAX_SESSION_STAT = 50;

	/**
	 * Shared across all instances and incremented once per init call; init updates it inside a
	 * lock on SIPex.class, so concurrent threads starting at the same time do not lose counts.
	 */
	public static int cntActiveSIPex = 0;

	/**
	 * When true, init reads a per-thread priority key, and runImple does not leave its loop on the
	 * idle condition, so the thread keeps waiting for packets with no session attached.
	 */
	public boolean bPreCreated = false;

	/**
	 * Incremented by createSession for every session linked into the chain and never decremented;
	 * close prints it as total-sessions.
	 */
	public int totalSessionStat = 0;         // Debug: total #

	/**
	 * The two bytes "<$" that replaceSDPcontentVariable searches for in raw body bytes before it
	 * pays for a string conversion and regex replacement.
	 */
	static byte[] byprefix = {'<', '$'};
	static Pattern ptnIfVariable = Pattern.compile("<\\$if:.*>");

	/**
	 * Tail of this thread's session chain. Traversal starts here and follows ssExPrev, and
	 * createSession and closeSession change the links only while holding the lock on this object.
	 */
	private SessionStat ssExLast = null;

	/**
	 * Owner of this thread, set by init. It supplies the session table, the dispatcher, interface
	 * utilities, mirroring state and statistics dumps used throughout the class.
	 */
	public SIPsvListener	listener = null;

	/**
	 * Thread-level logging switches computed once in init from loglevel; per-session code uses the
	 * SessionStat flags of the same names instead.
	 */
	public boolean bLoggingStatus = false;
	public boolean bLoggingSystem = false;
	public boolean bLoggingWarning = false; 
	
	public void init(DatagramSocket socket, Envrnmt env, Logging log, SIPsvListener listener, Logging logSession, SIPthreadTable tblSIPthread)
	{
		// The call id doubles as the key under which this thread is registered in tblSIPthread at
		// the end of init and as the prefix of every thread-level log line.
		this.callid = "sipex." + sid;
		this.env = env;
		this.log = log;
		this.listener = listener;
		this.logSession = logSession;
		this.tblSIPthread = tblSIPthread;

		// The counter is static, so the class object is the lock; an instance lock would not stop
		// two threads racing on it.
		synchronized(SIPex.class) {
			cntActiveSIPex++;
		}

		// Console level defaults to 0 and file level to 10 when the environment has no
		// net.sipex.loglevel entries.
		this.loglevel = new LogLevel(env.getInt("net.sipex.loglevel.console", 0),
				env.getInt("net.sipex.loglevel.file", 10));
		
		// Each flag is the loglevel's answer for one mask (4, 16 and 1), taken once here so later
		// checks are simple field reads.
		this.bLoggingWarning = loglevel.Require(4);
		this.bLoggingStatus = loglevel.Require(16);
		this.bLoggingSystem = loglevel.Require(1);
		
		if(bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder(callid.length() + 9);
			sb.append(callid).append(": start\r\n");
			log.filewriteln(sb.toString());
		}

		// The socket is opened before priority and registration, so the thread is only published
		// in the table once it can send.
		openSocket(socket);

		// pre-created sipex threads may have their own priority setting
		int sipexPriority = -1;
		// A pre-created thread first looks for "net.sipex.<sid>.thread.priority". The -1 default
		// marks the key as absent, and in that case the general key applies, defaulting to 8.
		if(bPreCreated){
			StringBuilder sb = new StringBuilder(31);
			sb.append("net.sipex.").append(sid).append(".thread.priority");
			sipexPriority = env.getInt(sb.toString(),-1);
		}
		
		if(sipexPriority==-1){
			sipexPriority = env.getInt("net.sipex.thread.priority",8);
		}
		setPriority(sipexPriority);
		
		// Registration comes last, so any lookup through tblSIPthread finds a fully configured
		// thread.
		tblSIPthread.put(callid, this);
	}

	@Override
	public synchronized void close()
	{
		// Repeated close calls return at once; the walk below must not run twice over sessions
		// already cleared.
		if(bClosed)	return;

		// Walks from the tail toward the head. ssExPrev is saved before closeSession because
		// closeSession nulls both links of the session it unlinks, and reading ssStat.ssExPrev
		// afterwards would end the walk after one step.
		SessionStat ssStat = ssExLast;
		SessionStat ssPrev = null;
		while(ssStat != null)
		{
			ssPrev = ssStat.ssExPrev;
			if(ssStat.bClosed == false)
				closeSession(ssStat);

			ssStat = ssPrev;
		}

		// Logging is wrapped so that a failure in it cannot skip super.close, which releases the
		// thread's own resources.
		try {
			if(bLoggingSystem){
				StringBuilder sb = new StringBuilder();
				sb.append(callid).append(": close: total-sessions=").append(totalSessionStat).append("\r\n");
				log.filewriteln(sb.toString());
			}
		} catch(Throwable t) {}
			
		super.close();
	}

	@Override
	public void cleer()
	{
		// Drops the reference to the chain before the base class clears its own state. Sessions
		// are not closed here, so this is for a thread whose sessions are already gone or are
		// being discarded.
		ssExLast = null;
		super.clear();
	}

	public SessionStat createSession(SIPpacket spInvite, RuleMatch rulematch, Envrnmt env) throws Throwable
	{
		// sidLatest is shared with every SIPthread, and the increment happens under the
		// SIPthread.class lock, so ids stay unique across threads. For example, two threads
		// creating at once get 41 and 42 rather than both 41.
		long id = 0;
		synchronized(SIPthread.class) {
			id = ++sidLatest;
		}

		// The session object is built outside any lock; only the linking below needs the instance
		// lock, keeping the critical section short.
		SessionStat ssStat = new SessionStat(id, this, spInvite, rulematch, env);

		if(bLoggingStatus){
			StringBuilder sb = new StringBuilder();
			sb.append(callid).append(": add:").append(ssStat.prefixLog).append(": ").append(StrDate.dateSimple());
			log.filewriteln(sb.toString());
		}
			

		synchronized(this) {
			// Appends at the tail: the old tail's ssExNext and the new session's ssExPrev are
			// joined before ssExLast moves. Every traversal follows ssExPrev from ssExLast, so the
			// order of these three writes inside the lock keeps the chain walkable.
			if(ssExLast != null) {
				ssExLast.ssExNext = ssStat;
				ssStat.ssExPrev = ssExLast;
			}
			ssExLast = ssStat;

			// cntReferenced rises once per linked session and closeSession lowers it once per
			// unlink; runImple tests it to decide when an idle thread may exit.
			cntReferenced++;
			totalSessionStat++;
		}

		return ssStat;
	}

	/**
	 * Completes a session created by createSession, using the first packet seen for it. The
	 * session lock makes init and closeSession exclusive, and a session already closing is left
	 * alone. Exceptions are not caught here; runImple reads ss.bInit to tell a failure during init
	 * from one afterwards and chooses the response from that.
	 */
	private void initSessionStat(SessionStat ssStat, SIPpacket spInvite) throws Throwable
	{
		synchronized(ssStat)
		{
			// A session closed before its first packet is processed must not be initialised;
			// returning leaves bInit false, and runImple then sees the closing flag on the next
			// packet.
			if(ssStat.flagClosing || ssStat.bClosed) return;

			ssStat.init(spInvite);
		}

		if(ssStat.bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ssStat.prefixLog).append(": sipex.").append(this.sid).append(": start: from=<");
			sb.append(ssStat.srcFrom).append("> to=<").append(ssStat.dstTo).append(">\r\n");
			log.filewriteln(sb.toString());
		}

		if(ssStat.bLoggingDebug)
			log.filewriteln(ssStat.toString());

		// changePhase only moves forward, so this has an effect only if the phase object still
		// holds a phase below 0.
		changePhase(ssStat, 0);

		ssStat.ssplg.initEvent();

		// The destination side's transport connection learns about the session so that the
		// connection can notify it; addSessionTransport ignores a null connection.
		addSessionTransport(ssStat.csDst.trancon, ssStat);

		// Only prepares the per-side relay tables; the relays themselves are created later, when
		// replaceSDP meets each media line.
		createRTPsessions(ssStat);

		if(ssStat.bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ssStat.prefixLog).append(": System Used Memory = ").append(ObjectStat.getUsedMemorySize());
			log.filewriteln(sb.toString());							
		}
	}

	/**
	 * Tears down one session. flagClosing is set under the session lock, so a second call returns
	 * at once even from another thread. Each teardown step runs in its own try block, so a failure
	 * in one (recorded with its code S5 to S9) still lets the remaining steps run. The order is
	 * router port mappings, the 7001 message, the session-table entry, RTP relays, resend state,
	 * then the session itself; the chain unlink, result log and clear follow outside the session
	 * lock.
	 */
	public void closeSession(SessionStat ssStat)
	{
		synchronized(ssStat)
		{
			if(ssStat.flagClosing || ssStat.bClosed) return;

			ssStat.flagClosing = true;

			try{
				if(Util.routerCtrl != null)
				{
					// With flagPortMap4UAlocal only the range recorded for the user agent,
					// nPortMin4UA to nPortMax4UA, is removed; otherwise every mapping tied to the
					// session goes.
					if(ssStat.flagPortMap4UAlocal){
						Util.routerCtrl.deletePortMapping(ssStat, ssStat.nPortMin4UA, ssStat.nPortMax4UA);
					}
					else{
						Util.routerCtrl.deletePortMapping(ssStat);
					}
				}
			} catch(Throwable t) {
				try {
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				ssStat.sendMessage(7001L, Long.toString(ssStat.sid));
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S5", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				// Once removed from the listener's table, new packets for this call no longer
				// resolve to this session.
				listener.tblSession.remove(ssStat);
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S6", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				// RTP relays are closed before the resend state and the session object, so no
				// media keeps flowing toward a session that has been cleared.
				closeRTPsessions(ssStat);
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S7", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				clearAllResendStat(ssStat);
			} catch(Throwable t) {
		        try{
		            ErrorInfo.addError("S8", t);
		            log.println(ssStat.prefixLog+":", t, ssStat.loglevel, 8);
		        }catch(Throwable t1){}
			}

			try {
				ssStat.close();
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S9", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}
		}

		// unlink the session from the list
		synchronized(this) {

			if(ssStat.ssExPrev != null)
				ssStat.ssExPrev.ssExNext = ssStat.ssExNext;

			if(ssStat.ssExNext != null)
				ssStat.ssExNext.ssExPrev = ssStat.ssExPrev;

			if(ssStat == ssExLast)
				ssExLast = ssStat.ssExPrev;

			ssStat.ssExPrev = null;
			ssStat.ssExNext = null;

			cntReferenced--;
		}

		if(ssStat.bLoggingSystem)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				sb.append(ssStat.prefixLog).append(": sipex."+sid+": close:");
				if(ssStat.ssph != null)
				{
					sb.append(" result=");
					sb.append(ssStat.ssph.getResultPhrase());

					if(ssStat.ssph.error > 0)
						sb.append(" error=").append(ssStat.ssph.error);

					// Talk length is reported only for InviteSession plugins whose phase-5
					// timestamp is set.
					if((ssStat.ssplg instanceof InviteSession) && (ssStat.ssph.timePhase[5] > 0L))
					{
                		long lenTime = ((InviteSession)ssStat.ssplg).getTalkLength();
                		sb.append(" length=").append(StrDate.timeLength(lenTime));
                	}

					sb.append(" total-pkt=").append(ssStat.cntPacket);
				}
				sb.append(" at ").append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewriteln(sb.toString());
			}
			catch(Throwable t) {}
		}

		// clear runs last, after the close log above has read the phase object, and under the
		// session lock so no concurrent init sees a half-cleared session.
		synchronized(ssStat) {
			ssStat.clear();
		}
	}

	@Override
	public void messageHandler(Object sender, long event, Object data)
	{
		// Events arriving after the thread stopped running are not acted on, but every event still
		// reaches the base handler below.
		if(isRunning() == true) 
		{
			// An RTP session timeout ends the call only for an audio relay, and only when both
			// sides have timed out. A side counts as timed out when it has no audio relay or its
			// timer value is 0 or less. For example, if the caller's relay fired but the callee's
			// relay still holds a positive timer, nothing happens yet.
			if(event == RTPpacketEx.MSG_TIMEOUT_SESSION)
			{
				if(data instanceof RTPex)
				{
					RTPex rtpex = (RTPex)data;
					MediaStat mstat = rtpex.getMediaStat();

					if(mstat != null && mstat.medianame.equals("audio"))
					{
						SessionStat ssStat = (SessionStat)rtpex.getParent();

						RTPex rtpex0 = ssStat.csSrc.tblRtpex.get("audio");
						RTPex rtpex1 = ssStat.csDst.tblRtpex.get("audio");

						if((rtpex0 == null || rtpex0.getSessionTimeOutTimer() <= 0L)
							 && (rtpex1 == null || rtpex1.getSessionTimeOutTimer() <= 0L))
						{
							// The result phrase is set before toOnDeathbed, which keeps an
							// existing phrase in the log when it decides the disconnect reason.
							ssStat.ssph.setResultPhrase("RTP Timeout");
							toOnDeathbed(ssStat);
						}
					}
				}
			}
		}

		super.messageHandler(sender, event, data);
	}





	@Override
	public void runImple() {
		try {

			// These variables live across iterations. ss is kept so the next pass can close the
			// session last handled if it was marked to close, and direction, packet and packetSend
			// are read by the exception report at the bottom.
			SIPpacket packet = null;
			SIPpacket packetSend = null;
			// direction of the packet in the session: 1 and 3 are requests, 2 and 4 are responses
			int direction = -1;
			boolean bResend = false;
			boolean bInvite = false;
			boolean matchNum = false;
			String topMost = null;
			SessionStat ss = null;
			ClientStat csSrc = null;

			while (isExistence()) {
				try {
					if (ss != null && !ss.bClosed && ss.isToClose()) {
						closeSession(ss);
					}
					// An idle thread ends once its reference count is down to one, no packets are
					// stacked and it was not pre-created; the loop then falls through to close.
					if (this.cntReferenced == 1 && this.sizeStackedPacket() == 0 && false == bPreCreated) {
						break;
					}

					csSrc = null;
					// set when the initial request is resent to a failover destination
					boolean failedOver = false;
					// getSessionStatComing picks the session with the nearest phase deadline and
					// stores the remaining milliseconds in timeWait. receiveSub waits at most that
					// long, or uses 0 when no session has a running timeout.
					ss = getSessionStatComing();
					long sessionTimeout = 0L;
					if (ss != null) {
						sessionTimeout = ss.timeWait;
					}

					packet = (SIPpacket) receiveSub(sessionTimeout);
					if (packet == null) {
						// A null packet means a deadline passed or the wait was interrupted. An
						// interrupted wait only restarts the loop so the deadline is recomputed,
						// because changePhaseForce and toOnDeathbed interrupt the receive whenever
						// timeouts change.
						if (isInterruptedReceive()) {
							continue;
						}

						// A real timeout on a session whose result is still open. A session with a
						// decided result that reached its deadline is closed in the else branch
						// instead.
						if (isRunning() && ss.ssph != null && ss.ssph.result == SessionPhase.RESULT_UNDEFINED) {

							// A final response already arrived, so the transaction part is done
							// and the plugin decides what a silence timeout means for the dialog.
							if (ss.bRecvRes && ss.bRecvFinalRes) {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog)
											.append(": packet receiving timeout\r\n").toString());
								}
								try {
									ss.ssplg.procRecvTimeOut();
								} catch (Throwable th) {
								}
							} else {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": termination: reason=timeout\r\n").toString());
								}
								// No response of any kind arrived. The failing DNS SRV record is
								// reported before the next destination is picked, so the resolver
								// can rank it lower.
								if (!ss.bRecvRes) {
									SIPaddrPort sap = null;
									AddrPortSrv apSrv = null;
									if (ss.csDst.apContact instanceof SIPaddrPort) {
										sap = (SIPaddrPort) ss.csDst.apContact;
										if (sap.apSrv != null) {
											apSrv = sap.apSrv;
											apSrv.reportError();
										}
									}

									// Failover runs while maxFailover equals
									// SessionStat.MAX_FAILOVER, which allows it regardless of the
									// count, or while fewer attempts than maxFailover have been
									// made. The three strategies are tried in order: registrar
									// record, next SRV record, next address of the contact.
									if (ss.maxFailover == SessionStat.MAX_FAILOVER || ss.maxFailover > ss.cntFailover) {
										RegisteredRecord regrec;
										boolean bRegisterFailover = false;
										// Registrar failover needs the rule to carry a
										// registration id, and the registrar to return a record
										// for the initial request whose rid differs from the
										// current one. resetRegisterRecord then retargets the
										// session, and the SRV counter restarts for the new
										// target.
										if (ss.flagFailoverRegDB && ss.rulematch.rid >= 0
												&& (regrec = Registrar.lookup(ss.packetInitial)) != null
												&& regrec.rid != ss.rulematch.rid) {
											failedOver = true;
											ss.cntFailoverSrv = 0;
											ss.resetRegisterRecord(regrec);
											bRegisterFailover = true;
										} else if (ss.flagFailoverDnsSrv && apSrv != null
												&& (apSrv.getListSize() - 1 > ss.cntFailoverSrv)) {
											AddrPortSrv apSrvNew = null;
											try {
												apSrvNew = apSrv.getNextSrv();
											} catch (Throwable th) {
											}
											if (apSrvNew != null) {
												sap.apSrv = apSrvNew;
												sap.set(apSrvNew);
												failedOver = true;
												ss.cntFailoverSrv++;
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
															": failover by DNS SRV: new destination = ").append(
															apSrvNew.toString()).append("\r\n").toString());
												}
											}
										} else {
											// Multi-target failover moves to the next address in
											// the contact's list; getNext returning null means the
											// list is used up.
											AddrPort ap = ss.csDst.apContact.getNext();
											if (ap != null) {
												ss.csDst.apContact = ap;
												failedOver = true;
												ss.cntFailoverSrv = 0;
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
															": failover by multiple-targets:"
																	+ " new destination = ").append(ap.toString())
															.append("\r\n").toString());
												}
											}
										}
										// A duplicate of the initial request becomes the packet
										// handled below exactly as if it had just arrived. Apart
										// from registrar failover, bInitialPacket is set so the
										// send path treats it as the session's first transmission
										// with retransmission tracking. The local interface
										// strings are recomputed for the new destination and the
										// phase-1 timestamp restarts.
										if (failedOver) {
											packet = ss.packetInitial.duplicate();
											packet.ssi = ss;
											ss.cntFailover++;
											if (!bRegisterFailover) {
												ss.bInitialPacket = true;
												ss.csDst.apIF = listener.util.getLocalInterface(ss.csDst.apContact
														.getInetAddr(), this);
												ss.csDst.strIFap = ss.csDst.apIF.toString();
												ss.csDst.strIFapInvite = ss.csDst.strIFap;
												ss.csDst.strIFadr = ss.csDst.apIF.szAddr;
												ss.csDst.strIFapListener = ss.composeListenerInterface(ss.csDst);
												ss.ssph.timePhase[1] = System.currentTimeMillis();
											}
										}
									}

									// No failover was possible. The session moves to its final
									// phase with a timeout result. If the source side still waits
									// on the initial CSeq, it gets 504. The session then lingers
									// as a zombie for 64 times T1, the SIP transaction timeout
									// span; with T1 at 500 ms that is 32000 ms.
									if (packet == null) {
										changePhaseFinal(ss);
										ss.ssph.result = SessionPhase.RESULT_TIMEOUT;
										if (ss.csSrc.tblWaitResponse.get(ss.packetInitial.header.get("CSeq", "cseq")) != null) {
											ss.ssph.error = 504;
											sendResponse(ss, ss.csSrc, ss.packetInitial, ss.ssph.error, null, null);
										}
										becomeZombie(ss);
										ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = 64L * ss.timerT1;
									}
								} else {
									// A provisional response came but no final one. The caller
									// receives 408 and the plugin sends its termination toward the
									// callee side.
									changePhaseFinal(ss);
									ss.ssph.result = SessionPhase.RESULT_TIMEOUT;
									ss.ssph.error = 408;
									sendResponse(ss, ss.csSrc, ss.packetInitial, ss.ssph.error, null, null);
									ss.ssplg.sendTerminate();
								}
							}
							// Recording the time here keeps a session that just timed out from
							// being treated as silent again straight away.
							ss.ssph.timeLast = System.currentTimeMillis();
						} else if (ss != null) {
							closeSession(ss);
						}
						// Only a failover duplicate continues into packet processing; every other
						// timeout path waits again.
						if (packet == null) {
							continue;
						}
					}

					// packet.ssi links the packet to its session, set by the dispatcher or by the
					// failover path above.
					if (packet.ssi != null) {
						ss = (SessionStat) packet.ssi;
						// A session being closed forwards new requests to the dispatcher, which
						// can start a fresh session for them; responses are dropped.
						if (ss.flagClosing) {
							if (packet.sign == SIPpacket.SIGN_REQUEST) {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": Subsequent request: Dispatcher [1]\r\n").toString());
								}
								listener.dispatcherPut(packet);
							}
							continue;
						}
						// The first packet for a session completes its setup.
						if (!ss.bInit) {
							try {
								initSessionStat(ss, packet);
							} catch (Throwable th) {
								// bInit set means SessionStat.init itself completed and a later
								// step failed, so the session can answer with a full final
								// response: the plugin's code for a RejectException, otherwise
								// 603. Without bInit there is no usable session state, and a plain
								// 603 is built from the packet unless its connection has already
								// closed.
								if (ss.bInit) {
									changePhase(ss, 1);
									if (th instanceof RejectException) {
										int errorCode = ((RejectException) th).getCode();
										if (ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
													": send response=").append(String.valueOf(errorCode)).append(
													": rejected by session-plugin").toString());
										}
										sendFinalResponse(errorCode, "Rejected by SessionPlugin", ss, ss.csSrc,
												packet, true);
									} else {
										log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
										if (ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
													": send response=603: session making error").toString());
										}
										sendFinalResponse(603, "Session Making Error", ss, ss.csSrc, packet, true);
									}
									continue;
								} else {
									ErrorInfo.addError("S1", th);
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": send response=603: SessionStat: ").append(th.toString())
												.toString());
									}
									if (packet.trancon != null && packet.trancon.isClosed()) {
										if (ss.bLoggingWarning || ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": Warning: Transport connection has been closed (1): ")
													.append(packet.trancon.getPluginName()).toString());
										}
									} else {
										super.sendResponse(packet, 603, null, null, false);
									}
									continue;
								}
							}
							// A transport failure recorded during setup produces 603 with the
							// rule's transport and the exception message as reason. Connection
							// refusals, timeouts, bind and route failures and unverified TLS peers
							// are logged without a stack trace, as they are expected network
							// conditions.
							if (ss.exTransport != null) {
								changePhase(ss, 1);
								if (!(ss.exTransport instanceof ConnectException)
										&& !(ss.exTransport instanceof SocketTimeoutException)
										&& !(ss.exTransport instanceof BindException)
										&& !(ss.exTransport instanceof NoRouteToHostException)
										&& !(ss.exTransport instanceof SSLPeerUnverifiedException)) {
									log.println(ss.prefixLog + ":", ss.exTransport, ss.loglevel, 8);
								}
								if (ss.bLoggingStatus) {
									StringBuilder sb = new StringBuilder();
									sb.append(ss.prefixLog).append(": send response=603: transport=")
											.append(ss.rulematch.transport);
									if (ss.rulematch.apCallDst != null) {
										sb.append("  dest=").append(ss.rulematch.apCallDst.toString());
									}
									sb.append(" : ").append(ss.exTransport.toString());
									log.filewriteln(sb.toString());
								}
								sendFinalResponse(603, new StringBuilder().append(ss.rulematch.transport).append(':')
										.append(ss.exTransport.getMessage()).toString(), ss, ss.csSrc, packet, true);
								continue;
							}
						}
						// For a closed session, a new INVITE or SUBSCRIBE is re-dispatched, a
						// CANCEL repeats the code already sent for an earlier CANCEL, and other
						// requests except ACK and MACK get 481.
						if (ss.bClosed) {
							if (packet.sign == SIPpacket.SIGN_REQUEST) {
								if (packet.hashrequest == SIPheader.REQ_INVITE
										|| packet.hashrequest == SIPheader.REQ_SUBSCRIBE) {
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": Subsequent request: Dispatcher [2]\r\n").toString());
									}
									listener.dispatcherPut(packet);
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": warning: put a stacked packet in the dispatcher.\r\n")
												.toString());
									}
								} else if (packet.hashrequest == SIPheader.REQ_CANCEL) {
									if (ss.sCancelAccepted > 0) {
										super.sendResponse(packet, ss.sCancelAccepted, null, null, false);
									}
								} else if (packet.hashrequest != SIPheader.REQ_ACK
										&& packet.hashrequest != SIPheader.REQ_MACK) {
									super.sendResponse(packet, 481, null, null, false);
								}
							}
							continue;
						}
						// While the session is still in its initial phase, packets carrying a
						// higher CSeq number than the initial request are dropped.
						if (ss.ssph.phase == SessionPhase.PHASE_INIT && packet.seqnum > ss.packetInitial.seqnum) {
							continue;
						}
						// MIDCTRL packets come from the mirroring pair and are processed, not
						// forwarded.
						if (packet.hashrequest == SIPheader.REQ_MIDCTRL) {
							try {
								procMidSessionControl(ss, packet);
							} catch (Throwable th) {
							}
							continue;
						}

						this.cntPacket++;
						ss.cntPacket++;
						addSessionTransport(packet.trancon, ss);
						SIPheaderTable header = packet.header;
						SessionPhase ssph = ss.ssph;

						// The CSeq value, such as "102 INVITE", is the key of every wait-response
						// table; the CANCEL check below builds the same form from the sequence
						// number.
						String cseqHead = header.get("CSeq", "cseq");
						String from = header.get("From", "from");
						String head = SIPprotocol.getParam(from, "tag");
						ssph.timeLast = System.currentTimeMillis();

						// A From tag equal to the source's tag or to the tag this relay uses
						// toward the destination marks the source as originator: its requests get
						// code 1 and the destination's responses code 2. Before the source's tag
						// is known, a From containing the source or destination address is enough.
						if ((head != null && (head.equals(ss.csSrc.tag) || head.equals(ss.csDst.svside.tag)))
								|| (ss.csSrc.tag == null && (from.indexOf(ss.srcFrom) >= 0 || from
										.indexOf(ss.dstFrom) >= 0))) {
							if (packet.sign == SIPpacket.SIGN_REQUEST) {
								csSrc = ss.csSrc;
								direction = DIRPAT_SRC_DST_REQ;
							} else {
								csSrc = ss.csDst;
								direction = DIRPAT_DST_SRC_RES;
							}
						} else if (packet.sign == SIPpacket.SIGN_REQUEST) {
							// A request without a known tag whose To has no tag yet and whose
							// Contact equals the source's contact is a new request from the
							// source, and the source's tag is learnt from it. Any other request
							// comes from the destination side (code 3), and an unmatched response
							// answers such a request (code 4).
							if (head != null
									&& packet.header.get("To", "to").indexOf("tag=") < 0
									&& ss.csSrc.uriContact != null
									&& ss.csSrc.uriContact.equalsIgnoreCase(SIPprotocol
											.getUri(packet.header.get("Contact", "contact")))) {
								csSrc = ss.csSrc;
								direction = DIRPAT_SRC_DST_REQ;
								ss.csSrc.tag = head;
							} else {
								csSrc = ss.csDst;
								direction = DIRPAT_DST_SRC_REQ;
							}
						} else {
							csSrc = ss.csSrc;
							direction = DIRPAT_SRC_DST_RES;
						}
						// Failover duplicates are not logged as received, because they never
						// arrived from the network.
						if (!failedOver && ss.bLoggingDebug) {
							StringBuilder sb = new StringBuilder();
							sb.append(ss.prefixLog);
							if (packet.bMirroring) {
								sb.append(": mirroring");
							}
							sb.append(": receive: from=").append(csSrc.bSrc ? "UAC:" : "UAS:")
									.append(packet.apRemote.toString()).append('(').append(packet.transport);
							if (packet.trancon != null) {
								sb.append('/').append(packet.trancon.getID());
							}
							sb.append(')').append(packet.packetDump());
							log.filewriteln(sb.toString());
						}

						RequestPacketStat rps;
						if (packet.sign == SIPpacket.SIGN_REQUEST) {
							// A request carrying a RegisteredRecord retargets the session, but
							// only while no response has been received; after that the request is
							// dropped.
							if (packet.obj != null) {
								Object obj = packet.getObject();
								if (obj instanceof RegisteredRecord) {
									if (ss.bRecvRes) {
										continue;
									}
									ss.resetRegisterRecord((RegisteredRecord) obj);
								}
							}
							// For UDP senders a configured response mode adjusts where responses
							// to this request are sent.
							if (csSrc.modeResponseDest > 0 && csSrc.transport.equals("UDP")) {
								packet.adjustResponseDestination(csSrc.modeResponseDest);
							}
							// Copy taken before any rewriting; error and final responses toward
							// the sender are built from it, so they carry the original Via and
							// headers.
							packetSend = packet.duplicate((byte) 3);
							// True when the request repeats the initial request's method and CSeq
							// number from the source, which covers both the initial request itself
							// and its retransmissions; the bInitialPacket test below separates the
							// two.
							bResend = (ss.hashMethod == packet.hashrequest)
									&& (ss.packetInitial.seqnum == packet.seqnum)
									&& (direction == DIRPAT_SRC_DST_REQ);

							// A request that failed to parse gets 400, except ACK, which has no
							// response; an ACK is still forwarded, but the session is marked to
							// terminate.
							if (packet.exception != null) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									sendFinalResponse(400, "Invalid SIP packet", ss, csSrc, packetSend, bResend);
									continue;
								}
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP packet");
							}

							// Contact addresses are learnt from every request except BYE and
							// CANCEL, which end or abort a dialog rather than update its target.
							if (packet.hashrequest != SIPheader.REQ_BYE
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								if (packet.apContactOrg != null)
									csSrc.apContactOrg = packet.apContactOrg;
								if (packet.apContact != null)
									csSrc.apContact = packet.apContact;
							}

							// The first transmission of the initial request stamps phase 1. With
							// unique Call-ID replacement it also registers a KeyStat under the
							// other side's Call-ID, so packets arriving with the replaced Call-ID
							// find this session.
							if (ss.bInitialPacket) {
								ss.ssph.timePhase[1] = System.currentTimeMillis();
								if (ss.flagReplaceUniqCallID) {
									KeyStat keystat = new KeyStat(csSrc.other.callid,
											ss.hashMethodOutsideDialog, packet.keystat.getKeyCode());
									listener.tblSession.put(keystat, ss);
									if (listener.bLogKeyStat) {
										log.filewrite(new StringBuilder().append(ss.prefixLog).append(
												": KS:NEW-B2B: ").append(packet.sph).append("//")
												.append(packet.aor).append(" = ").append(
														keystat.toString()).append("/SD\n\n")
												.toString());
									}
								}
							} else if (bResend) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": ignore ").append(packet.requestmethod).append(
											": it is resent initial request packet").toString());
								}
								continue;
							}

							// Snapshot of the request used later to match its responses: the saved
							// Via list, route set, From and To headers and response address.
							rps = new RequestPacketStat(packet);

							boolean bResendViaFrom = false;
							boolean matchRequestUri = false;
							boolean bReqUriSet = false;
							// Default next hop is the other side's contact; later steps may
							// replace it with a maddr, Route or fixed address.
							csSrc.apPacketDst = csSrc.other.apContact;
							matchNum = false;

							// An ACK matching the sequence waiting for ACK on the server side is
							// tied to its INVITE. For a non-2xx final response, SIP requires that
							// ACK to reuse the INVITE's branch and destination, which
							// matchRequestUri arranges at the Via step. An ACK for a failed
							// initial INVITE makes the session a zombie waiting for a retry.
							if (packet.hashrequest == SIPheader.REQ_ACK) {
								if (csSrc.svside.seqWaitACK == packet.seqnum
										&& csSrc.svside.responseWaitACK > 0) {
									matchNum = true;
									if (csSrc.other.responseWaitACK >= 300
											|| csSrc.svside.responseWaitACK >= 300) {
										bResendViaFrom = true;
										matchRequestUri = true;
										if (ss.packetInitial.seqnum == packet.seqnum) {
											ss.bWaitRetry = true;
											becomeZombie(ss);
										}
									}
								}
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									continue;
								}
							} else if (packet.hashrequest == SIPheader.REQ_CANCEL) {

								// A CANCEL repeated after one was accepted gets the same code
								// again.
								if (ss.sCancelAccepted > 0) {
									sendResponse(ss, csSrc, packetSend, ss.sCancelAccepted, null, null);
									continue;
								}
								// The CANCEL needs an INVITE with the same sequence number that
								// still waits for a response; otherwise 481.
								if (csSrc.tblWaitResponse.get(packet.seqnum + " INVITE") == null) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: ignore ").append(packet.requestmethod)
												.append(": there are no related INVITE").toString());
									}
									sendResponse(ss, csSrc, packetSend, 481, null, null);
									continue;
								}

								// matchNum is set only for the first CANCEL, when its own CSeq is
								// not yet waiting; a repeat is forwarded without invoking the
								// plugin again.
								if (csSrc.tblWaitResponse.get(cseqHead) == null) {
									matchNum = true;
								}
								// CANCEL must follow its INVITE's branch and destination, so the
								// request URI check and the Via step use the initial request.
								matchRequestUri = true;
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									sendResponse(ss, csSrc, packetSend, 481, null, null);
									continue;
								}
							} else {
								// A request whose URI fails the check is answered: INVITE with
								// 404, UPDATE with 404 when flag404UPDATEifUniqReqURI is set,
								// everything else with 481.
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									if (packet.hashrequest == SIPheader.REQ_INVITE) {
										sendResponse(ss, csSrc, packetSend, 404, null, null);
										continue;
									} else if (packet.hashrequest == SIPheader.REQ_UPDATE
											&& ss.flag404UPDATEifUniqReqURI) {
										sendResponse(ss, csSrc, packetSend, 404, null, null);
										continue;
									} else {
										sendResponse(ss, csSrc, packetSend, 481, null, null);
										continue;
									}
								}
								// Only a higher CSeq number advances the source's sequence; the
								// other side's server-side view is kept equal so both agree on the
								// next expected number. For example, moving from 3 to 4 sets both
								// to 4, and an INVITE also updates seqInvite.
								if (packet.seqnum > csSrc.seq) {
									matchNum = true;
									csSrc.seq = packet.seqnum;
									csSrc.other.svside.seq = csSrc.seq;
									if (packet.hashrequest == SIPheader.REQ_INVITE) {
										csSrc.seqInvite = packet.seqnum;
										csSrc.other.svside.seqInvite = csSrc.seqInvite;
									}
									// A new INVITE after a failed initial INVITE, while the
									// session sits in its final phase, re-initialises the session.
									// The KeyStat derived from the old Via branch is removed and
									// one derived from the new branch is added, so retransmissions
									// of the new INVITE resolve here.
									if (ss.bWaitRetry) {
										ss.bWaitRetry = false;
										if (ss.ssph.phase == ss.ssph.timeOut.length - 1) {

											if (packet.hashrequest == SIPheader.REQ_INVITE) {
												String sBranch = SIPprotocol.getParam(
														ss.packetInitial.header.get("Via", "via"), "branch");
												if (sBranch != null) {
													int oldKeyCode = SIPpacket.getKeyCode(sBranch.hashCode(),
															ss.packetInitial.aor, null);
													KeyStat oldStatRemove = new KeyStat(ss.packetInitial.callid,
															ss.hashMethodOutsideDialog, oldKeyCode);
													listener.tblSession.removeKeyStat(oldStatRemove);
													if (listener.bLogKeyStat) {
														log.filewrite(new StringBuilder().append(
																ss.prefixLog).append(": KS:REMOVE: ")
																.append(ss.packetInitial.sph).append("//")
																.append(ss.packetInitial.aor).append(" = ")
																.append(oldStatRemove.toString())
																.append("/CANCEL\n\n").toString());
													}
												}
												sBranch = SIPprotocol.getParam(packet.header.get("Via", "via"),
														"branch");
												if (sBranch != null) {
													int newKeyCode = SIPpacket.getKeyCode(sBranch.hashCode(),
															packet.aor, null);
													KeyStat keyStatP = new KeyStat(packet.callid,
															ss.hashMethodOutsideDialog, newKeyCode);
													listener.tblSession.put(keyStatP, ss);
													if (listener.bLogKeyStat) {
														log.filewrite(new StringBuilder().append(
																ss.prefixLog).append(": KS:NEW-INIT: ")
																.append(packet.sph).append("//")
																.append(packet.aor).append(" = ")
																.append(keyStatP.toString()).append(
																		"/CANCEL\n\n").toString());
													}
												}
											}

											// The session now restarts from phase 0 with the new
											// request as initial packet, clearing response flags,
											// the destination tag, zombie state and result phrase,
											// and incrementing the route's concurrent count.
											ss.bSessionContinues = true;

											ss.packetInitial = packet.duplicate();
											ss.bRecvACK = false;
											ss.bRecvRes = false;
											ss.bRecvFinalRes = false;
											ss.bReserveTerminateClose = false;
											ss.csDst.tag = null;
											ss.ssph.bZombie = false;
											ss.ssph.setResultPhrase(null);
											ss.doIncRouteConcurrent();
											changePhaseForce(ss, 0);

											ss.bInitialPacket = true;
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder()
														.append(ss.prefixLog)
														.append(": Subsequent request: Re-Initialize the session\r\n")
														.toString());
											}
										}
									}
								}
							}

							// The source tag is learnt from the first request, and renewed from
							// every copy of the initial request. Toward the other side the relay
							// either passes the tag through or, with unique Call-ID replacement,
							// derives a fresh tag from tag and Call-ID.
							if (csSrc.tag == null || bResend) {
								csSrc.tag = head;
								if (ss.flagReplaceUniqCallID) {
									csSrc.other.svside.tag = StrID.uniqTag(csSrc.tag + csSrc.callid);
								} else {
									csSrc.other.svside.tag = csSrc.tag;
								}
							}

							String srcReqLine;
							String srcSubscriberParam;
							String srcURIparam;
							// For the initial request (or a request routed via From after a failed
							// ACK) the rule's configured request line supplies the pieces;
							// otherwise they come from the packet itself. srcReqLine is the text
							// from the last space, so "INVITE sip:b@h SIP/2.0" yields " SIP/2.0".
							if (ss.rulematch.requestline != null && (bResend || bResendViaFrom)) {
								if (bResend) {
									packet.request = ss.rulematch.requestline;
									packet.aor = SIPprotocol.getUri(packet.request);
								}
								srcReqLine = ss.rulematch.requestline.substring(ss.rulematch.requestline.lastIndexOf(' '));
								srcSubscriberParam = SIPprotocol.getSubscriberParam(ss.rulematch.requestline);
								srcURIparam = SIPprotocol.getHeaderParam(ss.rulematch.requestline);
							} else {
								srcReqLine = packet.request.substring(packet.request.lastIndexOf(' '));
								srcSubscriberParam = SIPprotocol.getSubscriberParam(packet.request);
								srcURIparam = SIPprotocol.getHeaderParam(packet.request);
								// URI parameters forwarded as-is get their transport parameter set
								// to the transport used toward the other side.
								String str = SIPprotocol.replaceTransport(srcURIparam, csSrc.other.transport);
								if (str != null) {
									srcURIparam = str;
								}
							}

							// A rule that sets the destination discards maddr for the initial
							// request. Otherwise a maddr naming this listener is folded into the
							// request URI, and any other maddr becomes the next hop.
							if (ss.rulematch.flagUserSetDest && (bResend || bResendViaFrom)) {
								srcURIparam = SIPprotocol.removeParam(srcURIparam, "maddr");
							} else {
								String maddr = SIPprotocol.getParam(srcURIparam, "maddr");
								if (maddr != null) {
									try {
										InetAddress ia = InetAddress.getByName(maddr);
										if (ia != null) {
											String aor = packet.aor;
											int port = this.portListen;
											// A port is parsed only from a colon past index 4,
											// which skips the colon of "sip:". For example,
											// "sip:a@h:5070" gives port 5070 and aor "sip:a@h",
											// while "sip:a@h" keeps portListen.
											int pos = aor.lastIndexOf(':');
											if (pos > 4) {
												try {
													port = Integer.parseInt(aor.substring(pos + 1));
													aor = aor.substring(0, pos);
												} catch (Exception ex) {
													log.print(ss.prefixLog + ":", ex, ss.loglevel, 8);
												}
											}
											AddrPort ap = new AddrPort(ia, port);
											if (isThisListener(ap, csSrc)) {
												packet.request = SIPprotocol.composeRequestLine(
														packet.requestmethod, aor, srcSubscriberParam,
														srcURIparam, srcReqLine);
												packet.aor = SIPprotocol.getUri(packet.request);
											} else {
												csSrc.apPacketDst = ap;
											}
										}
									} catch (Exception ex) {
										log.print(ss.prefixLog + ":", ex, ss.loglevel, 8);
									}
								}
							}

							// Without multiple Via, all Via headers are removed and saved in the
							// request snapshot (ACK has no response to restore them on); the
							// response path reinstates them. flagPubAddrInVia instead marks a
							// private Via from this host with received set to the other side's
							// address, and flagHideLoopbackVia rewrites loopback Vias.
							if (!ss.flagMultiVia) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									rps.arrVia = header.getArray("Via", "via");
								}
								header.remove("Via", "via");
							} else if (ss.flagPubAddrInVia) {
								String via = header.get("Via", "via");
								if (via != null) {
									AddrPort ap = SIPpacket.analyzeViaAddress(via);
									if (ap != null && !ap.isGlobalAddress() && csSrc.apPacketDst.isGlobalAddress()
											&& isLocalHost(ap, csSrc)) {
										if (packet.hashrequest != SIPheader.REQ_ACK) {
											rps.arrVia = header.getArray("Via", "via");
										}
										String str = SIPprotocol.removeParam(via, "received");
										StringBuilder sb = new StringBuilder(str.length()
												+ csSrc.other.strIFadr.length() + 10);
										sb.append(str);
										sb.append(";received=");
										sb.append(csSrc.other.strIFadr);
										header.replace("Via", "via", sb.toString());
									}
								}
							} else if (ss.flagHideLoopbackVia) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									rps.arrVia = header.getArray("Via", "via");
								}
								replaceVia(ss, csSrc, packet);
							}

							// Requests from the source have From and To rewritten by the rule's
							// header URIs. Requests from the destination get From and To swapped
							// back to the source's view, using the source's original To and From
							// with their parameters.
							if (direction == DIRPAT_SRC_DST_REQ) {
								if (ss.rulematch.tblHeaderReq != null) {
									header.replace(ss.rulematch.tblHeaderReq);
								}
								replaceHeaderHu(ss, csSrc, packet, "From", ss.rulematch.huDstFrom);
								replaceHeaderHu(ss, csSrc, packet, "To", ss.rulematch.huDstTo);

								if (ss.packetInitial.seqnum == packet.seqnum
										&& ss.hashMethod == packet.hashrequest) {
									// The initial request may carry Abandon-Timer, which is
									// removed and sets the phase-1 timeout. A bare number is in
									// seconds and a "ms" suffix means milliseconds, so "30" gives
									// 30000 and "1500ms" gives 1500; zero or negative values are
									// ignored.
									String str = header.get("Abandon-Timer", "abandon-timer");
									if (str != null) {
										header.remove("Abandon-Timer", "abandon-timer");
										boolean bMs = false;
										if (str.endsWith("ms")) {
											bMs = true;
											str = str.substring(0, str.length() - 2);
										}
										long tm = Long.parseLong(str);
										if (tm > 0L) {
											if (bMs) {
												ssph.timeOut[1] = tm;
											} else {
												ssph.timeOut[1] = tm * 1000L;
											}
										}
									}
								}

							} else {
								replaceHeader(ss, csSrc, packet, "From", ss.srcTo + ss.srcToPara, null);
								replaceHeader(ss, csSrc, packet, "To", ss.srcFrom + ss.srcFromPara, null);
							}

							// For the initial request, a rule that sets the destination or carries
							// a route set replaces the Route headers, or, when original routes are
							// kept, inserts the rule's routes where the first Route was, after
							// dropping that Route if it points here.
							if (bResend && (ss.rulematch.flagUserSetDest || ss.rulematch.szRouteSet != null)) {
								if (ss.flagKeepOriginalRoute == false) {
									header.remove("Route", "route");
									if (ss.rulematch.szRouteSet != null) {
										header.add("Route", "route", ss.rulematch.szRouteSet);
									}
								} else if (ss.rulematch.szRouteSet != null) {
									int index = header.getIndex("Route", "route");
									if (index >= 0) {
										String route = header.get("Route", "route");
										if (route != null) {
											if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
												header.discard("Route", "route");
											}
										}
										header.add(index, "Route", "route", ss.rulematch.szRouteSet);
									} else {
										header.add("Route", "route", ss.rulematch.szRouteSet);
									}
								}
							}
							// A top Route naming this listener is consumed, since this hop is the
							// listener itself.
							String route = header.get("Route", "route");
							if (route != null) {
								if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
									header.discard("Route", "route");
								}
							}

							// A request URI naming this listener (the listener address, interface
							// address, or interface with initial port) is the form a strict router
							// sends. The last Route then holds the real target, minus ";lr", and
							// becomes the request URI, and a replaced contact is mapped back to
							// the original one.
							String aor = packet.aor;
							if (aor.equals("sip:" + csSrc.strIFapListener)
									|| aor.equals("sip:" + csSrc.strIFap)
									|| aor.equals("sip:" + csSrc.strIFadr + ':' + csSrc.portInit)) {

								String lastRoute = header.getLast("Route", "route");
								if (lastRoute != null) {
									String str = SIPprotocol.removeParam(SIPprotocol.getUriAndParam(lastRoute), "lr");
									if (csSrc.other.uriReplacedContact != null
											&& str.equalsIgnoreCase(csSrc.other.uriReplacedContact)
											|| csSrc.other.uriReplacedContactOrg != null
											&& str.equalsIgnoreCase(csSrc.other.uriReplacedContactOrg)) {
										str = csSrc.other.uriContact;
									}
									packet.request = SIPprotocol.composeRequestLine(
											packet.requestmethod, str,
											(ss.flagKeepSubscParam) ? srcSubscriberParam : null,
											(ss.flagKeepURIparam) ? srcURIparam : null, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
									header.discardLast("Route", "route");
									bReqUriSet = true;
								}
							}

							// A last Route without ";lr" that names this listener is also
							// consumed.
							route = header.getLast("Route", "route");
							if (route != null && StrUtil.indexOfIgnoreCase(route, ";lr") < 0) {
								if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
									header.discardLast("Route", "route");
								}
							}

							// For a sender behind NAT, a last Record-Route equal to its sent-by
							// address is remembered together with the real remote address. With
							// flagReplLastRRouteNAT, the header is rewritten to the address the
							// packet actually came from so later requests reach it.
							if (packet.bFromBehindNAT && packet.apSentBy != null) {
								String recordRoute = header.getLast("Record-Route", "record-route");
								if (recordRoute != null) {
									AddrPort ap = SIPpacket.analyzeRouteAddress(recordRoute);
									if (ap.equals(packet.apSentBy)) {
										csSrc.apRoute = packet.apRemote;
										csSrc.apRouteOrg = ap;
										if (ss.flagReplLastRRouteNAT) {
											header.discardLast("Record-Route", "record-route");
											header.add("Record-Route", "record-route",
													SIPprotocol.replaceUriLine(recordRoute, null,
															"sip:" + csSrc.apRoute.toString()));
										}
									}
								}
							}

							// The source's route set is learnt from the initial request, from
							// every request with flagAcceptRouteSetAlways, or from any INVITE with
							// flagAcceptRouteSetAnyINVITE.
							if (bResend || ss.flagAcceptRouteSetAlways
									|| (ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest == SIPheader.REQ_INVITE)) {
								String[] arrRoute = header.getArray("Record-Route", "record-route");
								if (arrRoute != null) {
									csSrc.arrRoute = arrRoute;
									if (ss.flagReqStatRoute) {
										rps.arrRoute = arrRoute;
									}
								}
							}

							if (ss.flagReqStatRoute && rps.arrRoute == null) {
								rps.arrRoute = header.getArray("Record-Route", "record-route");
							}

							// Unless multiple Record-Route is in use, incoming Record-Route
							// headers are removed and the other side's learnt route set is sent as
							// Route, so this relay stays the only visible hop.
							if (!ss.flagMultiRecordRoute && !bResendViaFrom) {
								header.remove("Record-Route", "record-route");
								if (csSrc.other.arrRoute != null) {
									header.add("Route", "route", csSrc.other.arrRoute);
								}
							}

							route = header.get("Route", "route");
							if (route != null) {
								AddrPort ap = SIPpacket.analyzeRouteAddress(route);

								// The top Route picks the next hop unless the sender is behind NAT
								// and the route address is private, in which case it is ignored
								// unless flagFollowRouteNAT is set. A route equal to the other
								// side's original contact, or its original NAT route address, is
								// swapped for the reachable address, and a next hop on this host
								// becomes the other side's interface.
								if (ss.flagFollowRouteNAT || !csSrc.bInNAT || ap.isGlobalAddress()) {
									if (ap.equals(csSrc.other.apContactOrg)) {
										csSrc.apPacketDst = csSrc.other.apContact;
									} else {
										if (csSrc.other.apRouteOrg != null && ap.equals(csSrc.other.apRouteOrg)) {
											ap = csSrc.other.apRoute;
										}
										csSrc.apPacketDst = ap;
									}
									if (isLocalHost(csSrc.apPacketDst, csSrc)) {
										csSrc.apPacketDst = new AddrPort(csSrc.other.apIF);
									}
								}
								// A top Route without ";lr" is strict. It is removed, and with
								// flagReplaceReqURIwithRoute it becomes the request URI, while the
								// old URI (mapped back from a replaced contact) is appended as the
								// last Route, as strict routing expects.
								if (StrUtil.indexOfIgnoreCase(route, ";lr") < 0) {
									header.discard("Route", "route");
									if (ss.flagReplaceReqURIwithRoute) {
										String str = packet.aor;
										packet.request = SIPprotocol.composeRequestLine(
												packet.requestmethod, SIPprotocol.getUriAndParam(route),
												(ss.flagKeepSubscParam) ? srcSubscriberParam : null,
												(ss.flagKeepURIparam) ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
										bReqUriSet = true;
										if (csSrc.other.uriReplacedContact != null
												&& str.equalsIgnoreCase(csSrc.other.uriReplacedContact)) {
											str = csSrc.other.uriContact;
										}
										StringBuilder sb = new StringBuilder(str.length() + 2);
										sb.append('<');
										sb.append(str);
										sb.append('>');
										header.add("Route", "route", sb.toString());
									}
								}
							}

							// The Record-Route capacity is the listener string plus 6 for "<sip:"
							// and ">", plus 14 for ";transport=" and a three-letter transport,
							// plus 4 and the hex digits for ";kc=", plus 3 for ";lr". The kc
							// parameter appears only for spirals, and a Record-Route without lr
							// also registers a KeyStat for the listener URI.
							if (ss.flagAddRRoute) {
								int capacity = csSrc.other.strIFapListener.length() + 6;
								if (!csSrc.other.transport.equals("UDP")) {
									capacity += 14;
								}
								String kcHex = null;
								if (ss.csSrc.hopSpiral > 0) {
									kcHex = Integer.toHexString(csSrc.keycodeBase != 0 ? csSrc.keycodeBase : csSrc.keycode);
									capacity = capacity + 4 + kcHex.length();
								}
								if (ss.flagAddRRouteLR) {
									capacity += 3;
								}
								StringBuilder sb = new StringBuilder(capacity);
								sb.append('<');
								sb.append("sip:");
								sb.append(csSrc.other.strIFapListener);
								if (!csSrc.other.transport.equals("UDP")) {
									sb.append(";transport=");
									sb.append(csSrc.other.transport.toLowerCase());
								}
								if (kcHex != null) {
									sb.append(";kc=");
									sb.append(kcHex);
								}
								if (ss.flagFtagRecordRoute) {
									sb.append(";ftag=");
									sb.append(csSrc.svside.tag);
								}
								if (ss.flagAddRRouteLR) {
									sb.append(";lr>");
								} else {
									sb.append('>');
									packet.keystat = addNewKeyStat(ss, csSrc, csSrc.other.callid,
											csSrc.svside.tag, "sip:" + csSrc.strIFapListener,
											csSrc.hopSpiral);
								}
								header.insert("Record-Route", "record-route", sb.toString());
							}

							// replaceContact throws IllegalArgumentException for an unusable port,
							// answered with 603; other failures are logged inside it.
							try {
								replaceContact(ss, csSrc, packet);
							} catch (IllegalArgumentException e) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": failed: invalid SIP port number").toString());
								}
								sendFinalResponse(603, "Invalid SIP port", ss, csSrc, packetSend, bResend);
								continue;
							}

							// Whenever the other side is not in an unset spiral state and a
							// Contact is present, a KeyStat keyed by the contact lets in-dialog
							// requests find the session.
							if (csSrc.other.hopSpiral >= 0 && header.get("Contact", "contact") != null) {
								KeyStat keystat = addNewKeyStat(ss, csSrc);
								if (keystat != null) {
									packet.keystat = keystat;
								}
							}

							header.remove("X-Destination", "x-destination");
							// A Refer-To pointing at this listener, but not the other side's own
							// interface, is rewritten to the listener address of the other side,
							// keeping the user part. For example, "sip:b@<here>" becomes
							// "sip:b@<other listener>". An unresolvable URI is logged and left as
							// it is.
							String referTo = header.get("Refer-To", "refer-to");
							if (referTo != null) {
								try {
									SIPaddrPort sap = SIPaddrPort.toAddrPort(referTo);
									if (!csSrc.other.apIF.equals(sap) && isThisListener(sap, csSrc)) {
										String uri = SIPprotocol.getUri(referTo);
										int at = uri.indexOf('@');
										String userPart;
										if (at > 0) {
											userPart = uri.substring(0, at + 1);
										} else {
											userPart = "sip:";
										}
										StringBuilder sb = new StringBuilder(userPart.length()
												+ csSrc.other.strIFapListener.length());
										sb.append(userPart);
										sb.append(csSrc.other.strIFapListener);
										header.replace("Refer-To", "refer-to",
												SIPprotocol.replaceUriLine(referTo, null, sb.toString()));
									}
								} catch (Throwable th) {
									log.println(new StringBuilder().append(ss.prefixLog)
											.append(": failed: Unresolvable Refer-To URI: ")
											.append(SIPprotocol.getUri(referTo)).append(": ")
											.append(th.toString()).toString(), ss.loglevel, 16);
								}
							}

							// If no step above set the request URI, it is chosen as follows.
							// Source requests use the other side's contact, except for the initial
							// request or an ACK routed via From, which use the rule's request
							// line. Without a contact, the rule's destination contact is used,
							// then the packet's own URI converted to the other side's URL type.
							// Destination requests use the source's contact, or failing that its
							// From address.
							if (!bReqUriSet) {
								if (direction == DIRPAT_SRC_DST_REQ) {
									if (csSrc.other.uriContact != null && !bResend && !bResendViaFrom) {
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												csSrc.other.uriContact,
												ss.flagKeepSubscParam ? srcSubscriberParam : null,
												ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else if (ss.rulematch.requestline != null && (bResend || bResendViaFrom)) {
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												SIPprotocol.getUri(ss.rulematch.requestline), srcSubscriberParam,
												srcURIparam, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else if (ss.rulematch.dstContact != null) {
										if (SIPprotocol.getParam(ss.rulematch.dstContact, "transport") != null) {
											srcURIparam = SIPprotocol.removeParam(srcURIparam, "transport");
										}
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												ss.rulematch.dstContact,
												ss.flagKeepSubscParam ? srcSubscriberParam : null,
												ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else {
										String str = packet.aor;
										if (csSrc.other.urltype != null) {
											str = SIPprotocol.convURLtype(csSrc.other.urltype, str,
													csSrc.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
										}
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod, str,
												null, srcURIparam, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									}
								} else if (csSrc.other.uriContact != null) {
									packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
											csSrc.other.uriContact, ss.flagKeepSubscParam ? srcSubscriberParam : null,
											ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
								} else {
									packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
											ss.srcFrom + ss.srcFromPara, srcSubscriberParam, srcURIparam, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
								}
							}

							// ACK for a non-2xx final response and CANCEL reuse the INVITE's
							// destination, branch and interface. Other requests get a new branch;
							// a null branch means the branch already appears in this request, so
							// 482 is returned. The INVITE's values are recorded for later ACK and
							// CANCEL.
							if (matchRequestUri) {
								csSrc.apPacketDst = csSrc.apLastSentInvite;
								csSrc.apLastSent = csSrc.apPacketDst;
								csSrc.branchID = csSrc.branchIDinvite;
								header.insert("Via", "via",
										SIPpacket.composeVia(csSrc.other.strIFapInvite, csSrc.branchID,
												ss.flagAddRport, csSrc.other.transport));
							} else {
								csSrc.apLastSent = csSrc.apPacketDst;
								if (!ss.flagMultiVia) {
									// Without multiple Via, the original top branch from the
									// unchanged copy is hashed into the packet, since the Via
									// itself was removed above.
									String via = packetSend.header.get("Via", "via");
									if (via != null) {
										String sBranch = SIPprotocol.getParam(via, "branch");
										if (sBranch != null) {
											packet.hashOriginalBranch = sBranch.hashCode();
										}
									}
								}
								String branchID = composeBranchID(packet, ss, csSrc);
								if (branchID == null) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: loop detected from ").append(
												packet.apRemote.toString()).toString());
									}
									sendFinalResponse(482, "Loop Detected", ss, csSrc, packetSend, bResend);
									continue;
								}
								csSrc.branchID = branchID;
								if (ss.flagMultiVia) {
									header.insert("Via", "via",
											SIPpacket.composeVia(csSrc.other.strIFap, csSrc.branchID, ss.flagAddRport,
													csSrc.other.transport));
								} else {
									header.add(0, "Via", "via",
											SIPpacket.composeVia(csSrc.other.strIFap, csSrc.branchID, ss.flagAddRport,
													csSrc.other.transport));
								}
								if (packet.hashrequest == SIPheader.REQ_INVITE) {
									csSrc.apLastSentInvite = csSrc.apPacketDst;
									csSrc.branchIDinvite = csSrc.branchID;
									csSrc.other.strIFapInvite = csSrc.other.strIFap;
								}
							}

						} else {
							// A response is matched to the request snapshot waiting on the server
							// side under its CSeq; a response with no waiting request is dropped,
							// and it is sent to the address recorded for that request.
							rps = csSrc.svside.tblWaitResponse.get(cseqHead);
							if (rps == null) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": failed: no request: CSeq=").append(cseqHead).append(
											"  res=").append(packet.responsecode).toString());
								}
								continue;
							}
							csSrc.apPacketDst = rps.apResponse;

							// An unparsable response is still forwarded, but the session is marked
							// to terminate; an unknown-host error alone does not count.
							if (packet.exception != null && !(packet.exception instanceof UnknownHostException)) {
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP packet");
							}

							ssph.timeLastResponse = ssph.timeLast;

							// Contact addresses are learnt from successful or provisional
							// responses, except to BYE and CANCEL.
							if (packet.responsecode < 300 && packet.hashrequest != SIPheader.REQ_BYE
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								if (packet.apContactOrg != null)
									csSrc.apContactOrg = packet.apContactOrg;
								if (packet.apContact != null)
									csSrc.apContact = packet.apContact;
							}
							// True for responses from the destination to the initial request, the
							// ones that settle the session's outcome.
							bInvite = ss.hashMethod == packet.hashrequest
									&& ss.packetInitial.seqnum == packet.seqnum && direction == DIRPAT_DST_SRC_RES;

							// The destination's To tag is learnt from the first response above
							// 100, and renewed from responses to the initial request until a final
							// response arrives, which covers forked provisional responses.
							if (!ss.bRecvFinalRes && packet.responsecode > 100 && (csSrc.tag == null || bInvite)) {
								csSrc.tag = SIPprotocol.getParam(header.get("To", "to"), "tag");
								if (ss.flagReplaceUniqCallID) {
									csSrc.other.svside.tag = StrID.uniqTag(csSrc.tag + csSrc.callid);
								} else {
									csSrc.other.svside.tag = csSrc.tag;
								}
							}

							// apSentBy set means the top Via is this relay's own. With
							// flagAdjustIF, a received parameter reports the address the peer saw,
							// which becomes the source side's interface, and a replaced contact on
							// the other side is rebuilt with the corrected listener address.
							if (packet.apSentBy != null) {
								topMost = header.get("Via", "via");
								if (ss.flagAdjustIF) {
									String received = SIPprotocol.getParam(topMost, "received");
									if (received != null && !listener.util.isRestrictInterface(received)) {
										AddrPort ap = SIPpacket.analyzeViaAddress(topMost);
										if (ap != null) {
											csSrc.apIF = ap;
											csSrc.strIFap = csSrc.apIF.toString();
											csSrc.strIFadr = csSrc.apIF.szAddr;
											if (csSrc.other.uriReplacedContact != null
													&& !SIPaddrPort.toAddrPort(csSrc.other.uriReplacedContact).szAddr
															.equals(csSrc.apIF.szAddr)) {
												int at = csSrc.other.uriReplacedContact.indexOf('@');
												String userPart;
												if (at > 0) {
													userPart = csSrc.other.uriReplacedContact.substring(0, at + 1);
												} else {
													userPart = "sip:";
												}
												StringBuilder sb = new StringBuilder(userPart.length()
														+ csSrc.strIFapListener.length());
												sb.append(userPart);
												sb.append(csSrc.strIFapListener);
												csSrc.other.uriReplacedContact = sb.toString();
											}
										}
									}
								}

								// The Vias saved from the request replace whatever the response
								// carries, restoring the original chain; otherwise only this
								// relay's own top Via is removed.
								if (rps.arrVia != null) {
									header.remove("Via", "via");
									header.add(0, "Via", "via", rps.arrVia);
									topMost = rps.arrVia[0];
								} else {
									topMost = header.discard("Via", "via");
								}
								// With flagReParseVia the next hop follows the restored top Via.
								// That happens when response ports are off, when its address
								// differs from the recorded one, when it names this host, or when
								// it asks for rport.
								if (ss.flagReParseVia && topMost != null) {
									AddrPort ap = SIPpacket.analyzeViaAddress(topMost);
									if (ap != null) {
										if (!SIPpacket.bResponsePort || csSrc.apPacketDst != null
												&& !ap.szAddr.equals(csSrc.apPacketDst.szAddr)
												|| isLocalHost(ap, csSrc)
												|| StrUtil.indexOfIgnoreCase(topMost, ";rport") > 0) {
											csSrc.apPacketDst = ap;
										}
									}
								}
							}

							// The source's route set is learnt from responses too, reversed,
							// because in a response the Record-Route order runs from the far end.
							// With multiple Record-Route, the part already known from the other
							// side plus this relay's own entry is skipped. For example, 5 reversed
							// entries with 2 known leave 2 new ones copied from index 3.
							if (ss.flagAcceptRouteSetAlways
									|| ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest == SIPheader.REQ_INVITE
									|| ss.packetInitial.seqnum == packet.seqnum && !csSrc.bSrc
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								String[] routeReverse = header.getArrayReverse("Record-Route", "record-route");
								if (routeReverse != null) {
									if (ss.flagMultiRecordRoute) {
										if (csSrc.other.arrRoute != null) {
											int cnt = routeReverse.length - csSrc.other.arrRoute.length - 1;
											if (cnt > 0) {
												csSrc.arrRoute = new String[cnt];
												System.arraycopy(routeReverse, csSrc.other.arrRoute.length + 1,
														csSrc.arrRoute, 0, csSrc.arrRoute.length);
											}
										} else {
											int cnt = routeReverse.length - 1;
											csSrc.arrRoute = new String[cnt];
											if (cnt > 0) {
												System.arraycopy(routeReverse, 1, csSrc.arrRoute, 0,
														csSrc.arrRoute.length);
											}
										}
									} else {
										csSrc.arrRoute = routeReverse;
									}
								} else if (packet.responsecode >= 200 && packet.responsecode < 300) {
									csSrc.arrRoute = null;
								}
							}

							// Without multiple Record-Route, the response keeps only this relay's
							// own entry. The relay entry plus the other side's route set is
							// re-added for responses 180 to 299, the ones that can establish a
							// dialog.
							if (!ss.flagMultiRecordRoute) {
								String route = header.getLast("Record-Route", "record-route");
								if (route != null && route.indexOf(csSrc.strIFapListener) >= 0) {
									header.discardLast("Record-Route", "record-route");
								} else {
									route = null;
								}
								header.remove("Record-Route", "record-route");
								if (packet.responsecode >= 180 && packet.responsecode <= 299) {
									if (route != null) {
										header.add("Record-Route", "record-route", route);
									}
									if (ss.flagReqStatRoute) {
										if (rps.arrRoute != null) {
											header.add("Record-Route", "record-route", rps.arrRoute);
										}
									} else if (csSrc.other.arrRoute != null) {
										header.add("Record-Route", "record-route", csSrc.other.arrRoute);
									}
								}
							}

							try {
								// In this step a bad port only marks the session to terminate,
								// since a response cannot be refused.
								if (ss.flagMultiRecordRoute) {
									replaceResponseRecordRoute(ss, csSrc, packet);
								}
								replaceContact(ss, csSrc, packet);
							} catch (IllegalArgumentException e) {
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP port");
							}
							// From and To return to the text of the forwarded request. The To tag
							// becomes the tag this relay uses toward the sender, replacing the tag
							// on initial-request responses and appended when missing on others.
							packet.header.replace("From", "from", rps.headerFrom);
							String toTag = ss.flagReplaceUniqCallID ? csSrc.other.svside.tag : csSrc.tag;
							if (bInvite) {
								if (toTag != null) {
									rps.headerTo = SIPprotocol.replaceTag(rps.headerTo, toTag);
								}
							} else if (toTag != null && StrUtil.indexOfIgnoreCase(rps.headerTo, "tag=") < 0) {
								StringBuilder sb = new StringBuilder(rps.headerTo.length() + toTag.length() + 5);
								sb.append(rps.headerTo);
								sb.append(";tag=");
								sb.append(toTag);
								rps.headerTo = sb.toString();
							}
							packet.header.replace("To", "to", rps.headerTo);
						}

						if (packet.content != null) {
							int contentCode = packet.content.getContentCode();
							// Only SDP bodies and multipart mixed bodies containing SDP are
							// rewritten; the body is duplicated first so the original packet's
							// content is untouched.
							if (contentCode == Sdp.CONTENT_TYPE_HASH || contentCode == Mixed.CONTENT_TYPE_HASH) {

								if (ss.flagAddRemoteIpIfSDP) {
									header.add("X-Remote", "x-remote", packet.apRemote.toString());
								}

								if (csSrc.tblRtpex != null || ss.flagNATforce
										|| ss.payloadTypesAudio != null || ss.payloadTypesVideo != null
										|| ss.flagTakeSDPmultipart) {
									packet.duplicateContent();

									Sdp sdp = (Sdp) Content.getContent(packet.getContent(), "application/sdp");
									if (sdp != null) {
										try {
											if (csSrc.tblRtpex != null || ss.flagNATforce) {
												replaceSDP(packet, sdp, ss, csSrc);
											}

											if (ss.payloadTypesAudio != null || ss.payloadTypesVideo != null) {
												replacePayload(packet, sdp, ss);
											}
										} catch (Throwable th) {
											// Port allocation and mapping failures map to 486;
											// anything else is treated as invalid SDP, 603. A
											// request is refused with that code, while a response
											// is still forwarded and the session marked to
											// terminate.
											int errorCode;
											String phrase;
											if (th instanceof BindException) {
												errorCode = 486;
												phrase = "Port Allocation failed";
											} else if (th instanceof PortMappingException) {
												errorCode = 486;
												phrase = "Port Mapping failed";
											} else {
												errorCode = 603;
												phrase = "Invalid SDP";
												log.print(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (packet.sign == SIPpacket.SIGN_REQUEST) {
												sendFinalResponse(errorCode, phrase, ss, csSrc, packetSend, bResend);
												continue;
											}
											ss.ssph.setResultPhrase(phrase);
											ss.bReserveTerminateClose = true;
										}

										// With flagTakeSDPmultipart, a multipart body is replaced
										// by its SDP part.
										if (ss.flagTakeSDPmultipart) {
											packet.content = sdp;
										}
									}
								}

								if (ss.flagContentVariable) {
									replaceSDPcontentVariable(packet.content, ss, csSrc);
								}
							}

							if (ss.bLoggingStatus) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog)
										.append(": content-type=").append(
												packet.content.getContentType()).append("  plugin=")
										.append(packet.content.getClass().getName()).append("\r\n")
										.toString());
							}
						}

						// X-SDP-C is only an input for replaceSDPConnectInfo and is not forwarded.
						packet.header.remove("X-SDP-C", "x-sdp-c");

						if (ss.flagReplaceUniqCallID) {
							header.replace("Call-ID", "call-id", csSrc.other.callid);
						}

						// A fixed address is captured from the first destination and then reused
						// for every later packet to that side.
						if (csSrc.other.flagFixedAddrPort) {
							if (csSrc.other.apFixedAddrPort == null) {
								csSrc.other.apFixedAddrPort = csSrc.apPacketDst;
							} else {
								csSrc.apPacketDst = csSrc.other.apFixedAddrPort;
							}
						}

						if (ss.bLoggingStatus) {
							StringBuilder sb = new StringBuilder();
							sb.append(ss.prefixLog);
							if (packet.bMirroring) {
								sb.append(": mirroring");
							}
							sb.append(": pkt=").append(ss.cntPacket).append(" dp=").append(direction)
									.append(" st=").append(sizeStackedPacket()).append(' ');
							if (direction != DIRPAT_SRC_DST_REQ && direction != DIRPAT_SRC_DST_RES) {
								sb.append(ss.dstTo).append('(').append(packet.apRemote.toString())
										.append(") --> ").append(ss.srcFrom).append('(')
										.append(csSrc.apPacketDst != null ? csSrc.apPacketDst.toString() : "server")
										.append(')');
							} else {
								sb.append(ss.srcFrom).append('(').append(packet.apRemote.toString())
										.append(") --> ").append(ss.dstTo).append('(')
										.append(csSrc.apPacketDst != null ? csSrc.apPacketDst.toString() : "server")
										.append(')');
							}
							sb.append("\r\n    send=\"").append(packet.request).append("\"\r\n");
							log.filewriteln(sb.toString());
						}

						boolean invokeSucceeded = true;

						if (packet.sign == SIPpacket.SIGN_REQUEST) {
							if (packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_MACK) {
								// The request waits for its response on the sender's side before
								// the plugin runs. If the plugin removes the entry, the request
								// was consumed, and invokeSucceeded turns false so it is not
								// forwarded.
								csSrc.tblWaitResponse.put(cseqHead, rps);
							}
							if (matchNum) {
								try {
									invokeSucceeded = ss.ssplg.invokeProc(csSrc, packet);
								} catch (Throwable th) {
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
								}
								if (invokeSucceeded && packet.hashrequest != SIPheader.REQ_ACK
										&& csSrc.tblWaitResponse.get(cseqHead) == null) {
									invokeSucceeded = false;
								}
							}
							ssph.timeLast = System.currentTimeMillis();

							// An ACK clears the pending ACK state. When the relay itself waits for
							// ACK from the other side, the other side's state is cleared only if
							// the plugin accepted the ACK. An ACK for a final response the relay
							// generated locally is absorbed and not forwarded.
							if (packet.hashrequest == SIPheader.REQ_ACK) {
								ss.bRecvACK = true;
								if (csSrc.other.responseWaitACK > 0) {
									csSrc.svside.responseWaitACK = 0;
									csSrc.svside.seqWaitACK = 0L;
									if (invokeSucceeded) {
										csSrc.other.responseWaitACK = 0;
										csSrc.other.seqWaitACK = 0L;
									}
								} else if (csSrc.svside.responseWaitACK > 0 || csSrc.svside.bIgnoreACK) {
									csSrc.svside.responseWaitACK = 0;
									csSrc.svside.seqWaitACK = 0L;
									csSrc.svside.bIgnoreACK = true;
									if (ss.bLoggingWarning || ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": Accept ACK and doesn't forward it").toString());
									}
									continue;
								}
							}
							if (invokeSucceeded == false) {
								continue;
							}
							// CANCEL of the initial request. Before any response, it gets 200, the
							// session fails with 487 toward the caller and lingers as a zombie for
							// 64 times T1. After a provisional response, it gets 200 and the
							// plugin terminates. After a final response, it gets 481, and the
							// relay may still send CANCEL to the destination.
							if (packet.hashrequest == SIPheader.REQ_CANCEL
									&& ss.packetInitial.seqnum == packet.seqnum && direction == DIRPAT_SRC_DST_REQ) {
								if (ss.bRecvRes) {
									if (!ss.bRecvFinalRes) {
										sendResponse(ss, csSrc, packetSend, 200, null, null);
										ss.sCancelAccepted = 200;
										ss.ssplg.sendTerminate(packet);
										ss.senderEnd = 1;
										if (ssph.result == SessionPhase.RESULT_UNDEFINED) {
											ssph.result = SessionPhase.RESULT_CANCEL;
										}
									} else {
										if (ss.flagRejectCANCELAfterFinal) {
											sendResponse(ss, csSrc, packetSend, 481, null, null);
										} else {
											sendResponse(ss, csSrc, packetSend, 481, null, null);
											ss.sCancelAccepted = 481;
											if (ss.ssplg instanceof InviteSession) {
												((InviteSession) ss.ssplg).sendCANCEL(ss.csDst, packet);
												ss.ssph.timeOut[ss.ssph.phase] = 64L * ss.timerT1;
											}
										}
									}
									continue;
								}
								sendResponse(ss, csSrc, packetSend, 200, null, null);
								ss.sCancelAccepted = 200;
								if (ssph.result == SessionPhase.RESULT_UNDEFINED) {
									changePhaseFinal(ss);
									ssph.result = SessionPhase.RESULT_CANCEL;
									ssph.error = 487;
									sendResponse(ss, csSrc, ss.packetInitial, ssph.error, null, null);
									becomeZombie(ss);
									ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = 64L * ss.timerT1;
								}
								continue;
							}

							String maxForwards = header.get("Max-Forwards", "max-forwards");
							if (maxForwards != null) {
								// The decremented hop count must stay above the session's limit.
								// For example, Max-Forwards 1 with a limit of 0 gives 0 hops,
								// answered with 483; otherwise the header is lowered by one.
								int hops = Integer.parseInt(maxForwards) - 1;
								if (hops <= ss.limitHopCount) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: too many hops from ").append(
												packet.apRemote.toString()).toString());
									}
									sendFinalResponse(483, "Too many hops", ss, csSrc, packetSend, bResend);
									continue;
								}
								header.replace("Max-Forwards", "max-forwards", Integer.toString(hops));
							}

							if (packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_MACK) {
								// The other side also records the request under the same CSeq, as
								// its server-side view; responses look it up there.
								csSrc.other.svside.tblWaitResponse.put(cseqHead, rps);
							}
						} else {
							// A final INVITE response puts the destination side into waiting for
							// ACK for that sequence.
							if (packet.hashrequest == SIPheader.REQ_INVITE && packet.responsecode >= 200) {
								csSrc.responseWaitACK = packet.responsecode;
								csSrc.seqWaitACK = packet.seqnum;
							}
							// The plugin sees each response until its request's final response has
							// set an expiry. Responses to the initial INVITE from the destination
							// always reach it, including retransmitted finals.
							if (rps.timeExpire == 0L || (packet.hashrequest == SIPheader.REQ_INVITE
									&& ss.packetInitial.seqnum == packet.seqnum && direction == DIRPAT_DST_SRC_RES)) {
								try {
									invokeSucceeded = ss.ssplg.invokeProc(csSrc, packet);
								} catch (Throwable th) {
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
								}
							}

							if (packet.bBeIgnored) {
								continue;
							}

							// A response to the initial request ends the no-response timeout state
							// and cancels any pending wait-for-response record.
							if (bInvite) {
								ss.bRecvRes = true;
								if (ss.recRequestW4R != null) {
									ss.recRequestW4R.cancelRequest();
									ss.recRequestW4R = null;
								}

								// For a spiral of more than one hop with unique Call-IDs, both
								// directions get a KeyStat built from the other side's replaced
								// contact and tag, once per session.
								if (!ss.bKeyStatSetSpiralB2B && ss.flagReplaceUniqCallID
										&& ss.csSrc.svside.tag != null && ss.csDst.svside.tag != null
										&& ss.totalHopSpiral > 1) {
									ss.bKeyStatSetSpiralB2B = true;
									KeyStat keystatSD = new KeyStat(ss.csSrc.callid, ss.hashMethodOutsideDialog,
											SIPpacket.getKeyCode(0, ss.csDst.uriReplacedContact, ss.csSrc.svside.tag));
									listener.tblSession.put(keystatSD, ss);
									if (listener.bLogKeyStat) {
										StringBuilder sb = new StringBuilder();
										sb.append(ss.prefixLog).append(": KS:NEW-B2B-SPIRAL: 0").append('/');
										if (ss.csDst.tag != null) {
											sb.append(ss.csSrc.svside.tag);
										}
										sb.append('/');
										sb.append(ss.csDst.uriReplacedContact).append(" = ");
										sb.append(keystatSD.toString());
										sb.append("/SD");
										log.filewriteln(sb.toString());
									}

									KeyStat keystatDS = new KeyStat(ss.csDst.callid, ss.hashMethodOutsideDialog,
											SIPpacket.getKeyCode(0, ss.csSrc.uriReplacedContact, ss.csDst.svside.tag));
									listener.tblSession.put(keystatDS, ss);
									if (listener.bLogKeyStat) {
										StringBuilder sb = new StringBuilder();
										sb.append(ss.prefixLog).append(": KS:NEW-B2B-SPIRAL: 0").append('/');
										if (ss.csSrc.tag != null) {
											sb.append(ss.csDst.svside.tag);
										}
										sb.append('/');
										sb.append(ss.csSrc.uriReplacedContact).append(" = ");
										sb.append(keystatDS.toString());
										sb.append("/DS\r\n");
										log.filewriteln(sb.toString());
									}
								}

								if (packet.responsecode >= 200) {
									ss.bRecvFinalRes = true;

									String agent = packet.header.get("Server", "server");
									if (agent == null) {
										agent = packet.header.get("User-Agent", "user-agent");
									}

									if (agent != null) {
										ss.csDst.nameUserAgent = agent;
									}
								} else if (packet.responsecode == 100 && !ss.bSessionContinues) {
									continue;
								}
								ss.rulematch.setResHeaders(packet);
								// Error finals register a KeyStat for the initial request URI so
								// the ACK and a retry find the session.
								if (packet.responsecode >= 300) {
									addNewKeyStat(ss, csSrc, csSrc.other.callid,
											ss.flagReplaceUniqCallID ? csSrc.other.svside.tag : csSrc.tag,
											ss.packetInitial.aor, csSrc.other.hopSpiral);
								}
							}

							// With multiple Record-Route in a spiral, a KeyStat with key code 0
							// lets the first hop resolve the Call-ID.
							if (bInvite && ss.flagMultiRecordRoute && ss.totalHopSpiral > 1
									&& csSrc.other.hopSpiral == 0) {
								KeyStat keystat = new KeyStat(packet.callid, ss.hashMethodOutsideDialog, 0);
								listener.tblSession.put(keystat, ss);
								if (listener.bLogKeyStat) {
									log.filewrite(new StringBuilder().append(ss.prefixLog)
											.append(": KS:NEW-ROUTE: = ").append(keystat.toString())
											.append("\n\n").toString());
								}
							}

							if (csSrc.other.hopSpiral >= 0 && header.get("Contact", "contact") != null) {
								addNewKeyStat(ss, csSrc);
								if (ss.flagSubscribeRefreshNoToTag && packet.hashrequest == SIPheader.REQ_SUBSCRIBE) {
									addNewKeyStat(ss, csSrc, csSrc.other.callid, null,
											csSrc.uriReplacedContact != null ? csSrc.uriReplacedContact
													: SIPprotocol.getUri(csSrc.uriContact), csSrc.other.hopSpiral);
								}
							}

							ssph.timeLast = System.currentTimeMillis();
							ssph.timeLastResponse = ssph.timeLast;
							// A response to a request the relay generated itself is consumed here.
							// Its finals set a 70-second expiry on the request snapshot and lower
							// the active count, and a final INVITE response is acknowledged by the
							// plugin.
							if (csSrc.other.tblWaitResponse.get(cseqHead) == null) {
								if (packet.responsecode >= 200) {
									if (rps.timeExpire == 0L) {
										rps.timeExpire = packet.timeStamp + 70000L;
										csSrc.svside.tblWaitResponse.sizeActive--;
									}
									if (packet.hashrequest == SIPheader.REQ_INVITE && csSrc.responseWaitACK > 0
											&& ss.ssplg instanceof InviteSession) {
										((InviteSession) ss.ssplg).sendACK(csSrc, packet);
									}
								}
								continue;
							}
							// The first final response expires the snapshot 70 seconds after the
							// packet's timestamp and lowers the active count on both sides (the
							// other side only if the plugin accepted it). A final INVITE response
							// then makes the other side wait for ACK.
							if (packet.responsecode >= 200) {
								if (rps.timeExpire == 0L) {
									rps.timeExpire = packet.timeStamp + 70000L;
									csSrc.svside.tblWaitResponse.sizeActive--;
									if (invokeSucceeded) {
										csSrc.other.tblWaitResponse.sizeActive--;
									}
								}
								if (invokeSucceeded && packet.hashrequest == SIPheader.REQ_INVITE) {
									csSrc.other.svside.responseWaitACK = packet.responsecode;
									csSrc.other.svside.seqWaitACK = packet.seqnum;
								}
							}
						}
						if (invokeSucceeded == false) {
							continue;
						}

						if (ss.tblHeaders != null && direction == DIRPAT_SRC_DST_REQ) {
							packet.header.replace(ss.tblHeaders);
						}
						// An environment entry "rescode.<code>" rewrites the status code before
						// sending; for example, rescode.486 = 603 sends 603 instead of 486.
						int rescode = ss.env.getInt("rescode." + packet.responsecode, -1);
						if (rescode > 0) {
							packet.putRequestLine(rescode);
						}

						// No next hop could be derived; the packet is dropped after an error log
						// listing the rule and its call addresses.
						if (csSrc.apPacketDst == null) {
							if (ss.bLoggingError) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog)
										.append(": error: no destination address\r\n")
										.append("  rule=\"").append(ss.rulematch.rulename)
										.append("\"  cs=").append(csSrc.bSrc ? "src" : "dst")
										.append("  packet=\"").append(packet.request).append("\"\r\n")
										.append("  apCallSrc=")
										.append(ss.rulematch.apCallSrc != null ? ss.rulematch.apCallSrc.toString() : "null")
										.append("  apCallDst=")
										.append(ss.rulematch.apCallDst != null ? ss.rulematch.apCallDst.toString() : "null")
										.append("\r\n").toString());
							}
							continue;
						}

						if (ss.bLoggingDebug) {
							log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": processtime=")
									.append(System.currentTimeMillis() - packet.timeStamp).append("\r\n").toString());
						}

						// A CANCEL already reserved stops further forwarding toward the
						// destination until a final response arrives. A mirroring secondary
						// processes everything but sends nothing.
						if (csSrc.bSrc && ss.bCancelReserved && !ss.bRecvFinalRes) {
							if (ss.bLoggingDebug) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
										": Warning: Not forward becaude CANCEL has been received")
										.append("\r\n").toString());
							}
						} else if (listener.mirroring != null && !listener.mirroring.bPrimary) {
							if (ss.bLoggingDebug) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
										": mirroring: send: to=").append(csSrc.bSrc ? "UAS:" : "UAC:")
										.append(csSrc.apPacketDst.toString())
										.append('(').append(csSrc.other.transport)
										.append(')').append(packet.packetDump())
										.toString());
							}
						} else {
							try {
								String transport;
								// Requests use the other side's transport. Responses use the
								// transport named in the restored top Via, so "SIP/2.0/TCP h:5060"
								// gives "TCP".
								if (packet.sign == SIPpacket.SIGN_REQUEST) {
									transport = csSrc.other.transport;
								} else if (topMost != null) {
									int pos = topMost.lastIndexOf('/') + 1;
									transport = topMost.substring(pos, topMost.indexOf(' ', pos)).trim()
											.toUpperCase();
								} else {
									transport = csSrc.other.transport;
								}
								if (transport.equals("UDP")) {
									if (ss.bLoggingDebug) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": send: to=")
												.append(csSrc.bSrc ? "UAS:" : "UAC:")
												.append(csSrc.apPacketDst.toString()).append("(UDP)")
												.append(packet.packetDump()).toString());
									}

									// An IPv6 destination takes the scope id of the outgoing
									// interface so link-local addresses resolve.
									if (csSrc.other.apIF.isIPv6()) {
										csSrc.apPacketDst.setScopeID(csSrc.other.apIF.getScopeID());
									}

									// The first transmission of the initial request goes through
									// sendUdpPacket with retransmission. Its resend id and
									// outgoing URI are kept so changePhaseForce can stop the
									// retransmission later. With flagCheckSizeMTU the session's
									// MTU limits the size.
									if (ss.bInitialPacket) {
										try {
											if (ss.flagCheckSizeMTU) {
												sendUdpPacket(packet, csSrc.apPacketDst, 1, 0, 0, ss.sizeMTU);
											} else {
												sendUdpPacket(packet, csSrc.apPacketDst, 1, 0, 0, -1);
											}
											ss.bInitialPacket = false;
											ss.idResendInitPacket = ResendStat.getID(packet, true);
											ss.uriReqOutgoing = packet.aor;
										} catch (PacketTooBigException e) {
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": error: Packet Too Big: ").append(e.toString()).toString());
											}

											// An oversized initial request fails with 603 unless
											// reduction is allowed and one of the header-growing
											// features is on. Those features are then turned off,
											// the waiting entries removed, and the initial request
											// requeued to this thread so it is rebuilt smaller.
											if (!ss.flagReduceSizeIfMTU || !(ss.flagMultiVia
													| ss.flagMultiRecordRoute | ss.flagAddRRoute)) {
												sendFinalResponse(603, "Packet Too Big", ss, csSrc, packetSend, bResend);
												continue;
											}
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": Disable Multiple Via/Record-Route to reduce the size of packet")
														.toString());
											}
											ss.flagMultiVia = false;
											ss.flagMultiRecordRoute = false;
											ss.flagAddRRoute = false;
											csSrc.other.svside.tblWaitResponse.remove(cseqHead);
											csSrc.tblWaitResponse.remove(cseqHead);
											ss.packetInitial.ssi = ss;
											put(ss.packetInitial);
										}
									} else if (ss.flagResendReliableToNonReliable && packet.trancon != null
											&& isResendable(packet)) {
										if (packet.sign == SIPpacket.SIGN_RESPONSE) {
											packet.aor = rps.aor;
										}
										sendUdpPacket(packet, csSrc.apPacketDst,
												isResendable(packet) ? 1 : 0, 0, 0, -1);
									} else if (!sendListenerToListener(packet, csSrc.apPacketDst)) {
										byte[] data = packet.getData();
										DatagramPacket packetDatagram = new DatagramPacket(data, data.length,
												csSrc.apPacketDst.getInetAddr(), csSrc.apPacketDst.port);
										synchronized (SIPpacketEx.class) {
											socket.send(packetDatagram);
										}
										if (ss.bLoggingStatus && ss.sizeMTU > 0 && data.length > ss.sizeMTU) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": error: Packet Too Big: packet_size=")
													.append(data.length).toString());
										}
									}
								} else {
									if (ss.bInitialPacket) {
										ss.bInitialPacket = false;
									}
									// A response whose request connection has closed cannot be
									// delivered and is dropped.
									if (packet.sign == SIPpacket.SIGN_RESPONSE && rps.trancon != null && rps.trancon.isClosed()) {
										if (ss.bLoggingWarning || ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": Warning: Transport connection has been closed (2): ")
													.append(rps.trancon.getPluginName())
													.toString());
										}
										continue;
									}
									SIPtransportConnection tcpObt;
									// Connection choice: for responses, the request's open
									// connection; else the other side's open connection when its
									// transport matches and it reaches the same address (or the
									// followable address for requests with
									// flagTransportFollowReq); else a newly obtained connection.
									if (packet.sign == SIPpacket.SIGN_RESPONSE && rps.trancon != null && !rps.trancon.isClosed()) {
										tcpObt = rps.trancon;
									} else if (csSrc.other.trancon != null
											&& !csSrc.other.trancon.isClosed()
											&& csSrc.other.trancon.getTransportType().equals(transport)
											&& (csSrc.apPacketDst.equals(csSrc.other.trancon.getRemoteAddrPort())
													|| packet.sign == SIPpacket.SIGN_REQUEST && ss.flagTransportFollowReq
													&& csSrc.apPacketDst.equals(csSrc.other.trancon.getFollowableAddrPort()))) {
										tcpObt = csSrc.other.trancon;
									} else {
										try {
											tcpObt = SIPtransportListener.obtainConnection(transport,
													csSrc.apPacketDst, ss.env);
										} catch (Throwable th) {
											// Failing to connect logs expected network errors
											// without a stack trace. A request that expects a
											// response is removed from the waiting table and
											// refused with 503.
											if (!(th instanceof ConnectException)
													&& !(th instanceof SocketTimeoutException)
													&& !(th instanceof BindException)
													&& !(th instanceof NoRouteToHostException)) {
												log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (ss.bLoggingWarning || ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder()
														.append(ss.prefixLog)
														.append(": Warning: Transport connection can not be established: destination=")
														.append(csSrc.apPacketDst.toString())
														.append('/').append(transport).toString());
											}
											if (packet.sign == SIPpacket.SIGN_REQUEST
													&& packet.hashrequest != SIPheader.REQ_ACK
													&& packet.hashrequest != SIPheader.REQ_MACK) {
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder()
															.append(ss.prefixLog)
															.append(": send response=503: transport: ")
															.append(transport).append(": ")
															.append(th.toString()).append(": remote=")
															.append(csSrc.apPacketDst.toString())
															.append("\r\n").toString());
												}
												csSrc.other.svside.tblWaitResponse.remove(cseqHead);
												sendFinalResponse(503, transport + "-connection refused", ss, csSrc,
														packetSend, bResend);
											}
											continue;
										}
										csSrc.other.trancon = tcpObt;
										addSessionTransport(tcpObt, ss);
										// A new connection may use a different local address. The
										// other side's interface becomes the connection's local
										// address, either when configured or when it matches the
										// rule's interface; otherwise the rule's interface is
										// kept. All derived interface strings are recomputed.
										if (ss.env.getFlag(csSrc.other.bSrc ? "net.sip.transport.interface.uac"
												: "net.sip.transport.interface.uas", false)) {
											csSrc.other.apIF = csSrc.other.trancon.getLocalAddrPort();
										} else {
											AddrPort apRequest = csSrc.other.trancon.getLocalAddrPort();
											if (apRequest.equalsInetAddr(csSrc.other.bSrc ? ss.rulematch.apIFSrc
													: ss.rulematch.apIFDst)) {
												csSrc.other.apIF = apRequest;
											} else {
												csSrc.other.apIF = csSrc.other.bSrc ? ss.rulematch.apIFSrc
														: ss.rulematch.apIFDst;
											}
										}
										csSrc.other.strIFap = csSrc.other.apIF.toString();
										csSrc.other.strIFapInvite = csSrc.other.strIFap;
										csSrc.other.strIFadr = csSrc.other.apIF.szAddr;
										csSrc.other.strIFapListener = ss.composeListenerInterface(csSrc.other);
										// Headers already written with the old interface are
										// fixed. Record-Route gets the new listener address (or,
										// for responses toward the destination with
										// flagRRouteUseInitPort, the initial port), the replaced
										// contact and Contact header follow it, and a request's
										// Via gets the new interface.
										String recordRoute = packet.header.get("Record-Route", "record-route");
										if (recordRoute != null) {
											if (ss.flagRRouteUseInitPort && packet.sign == SIPpacket.SIGN_RESPONSE && !csSrc.bSrc) {
												StringBuilder sb = new StringBuilder(csSrc.other.strIFadr.length() + 6);
												sb.append(csSrc.other.strIFadr);
												sb.append(':');
												sb.append(csSrc.other.portInit);
												packet.header.replace("Record-Route", "record-route",
														SIPprotocol.replaceHostInfo(recordRoute, sb.toString()));
											} else {
												packet.header.replace("Record-Route", "record-route",
														SIPprotocol.replaceHostInfo(recordRoute,
																csSrc.other.strIFapListener));
											}
										}
										if (ss.flagRepContact) {
											if (csSrc.uriReplacedContact != null) {
												if (csSrc.uriReplacedContactOrg == null) {
													csSrc.uriReplacedContactOrg = csSrc.uriReplacedContact;
												}
												csSrc.uriReplacedContact = SIPprotocol.replaceHostInfo(
														csSrc.uriReplacedContact, csSrc.other.strIFapListener);
												addNewKeyStat(ss, csSrc);
											}
											String contact = packet.header.get("Contact", "contact");
											if (contact != null) {
												packet.header.replace("Contact", "contact",
														SIPprotocol.replaceHostInfo(contact, csSrc.other.strIFapListener));
											}
										}
										if (packet.sign == SIPpacket.SIGN_REQUEST) {
											String via = packet.header.get("Via", "via");
											if (via != null) {
												packet.header.replace("Via", "via",
														SIPprotocol.replaceVia(via, csSrc.other.strIFap));
											}
										}

										if (ss.bLoggingDebug && tcpObt.cntPacket == 0L) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": new ")
													.append(transport)
													.append(" interface: server=")
													.append(tcpObt.getLocalAddrPort().toString())
													.append(" remote=")
													.append(tcpObt.getRemoteAddrPort().toString())
													.append("\r\n")
													.toString());
										}
									}
									if (tcpObt != null) {
										if (ss.bLoggingDebug) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": send: to=")
													.append(csSrc.bSrc ? "UAS:" : "UAC:")
													.append(csSrc.apPacketDst.toString())
													.append('(').append(transport).append('/')
													.append(tcpObt.getID()).append(')')
													.append(packet.packetDump()).toString());
										}
										// A send failure removes the waiting entry and refuses the
										// request with 603. Transport and socket errors are logged
										// without a stack trace.
										try {
											tcpObt.send(packet);
										} catch (Throwable th) {
											if (!(th instanceof SIPtransportException) && !(th instanceof SocketException)) {
												log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": send response=603: send: ").append(transport)
														.append(':').append(th.toString()).toString());
											}
											csSrc.other.svside.tblWaitResponse.remove(cseqHead);
											sendFinalResponse(603, transport + ": Socket Error", ss,
													csSrc, packetSend, bResend);
											continue;
										}
									}
								}
							} catch (NoRouteToHostException e) {
								ErrorInfo.addError("S2", e);
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder()
											.append(ss.prefixLog)
											.append(": failed: send: to=")
											.append(csSrc.apPacketDst.toString())
											.append(' ')
											.append(e.getMessage())
											.toString());
								}

								if (packet.sign == SIPpacket.SIGN_REQUEST && packet.hashrequest != SIPheader.REQ_ACK
										&& packet.hashrequest != SIPheader.REQ_MACK) {
									csSrc.other.svside.tblWaitResponse.remove(cseqHead);
									sendFinalResponse(500, "Sending Error", ss, csSrc, packetSend, bResend);
									continue;
								}
							}
						}
						// Logged after every attempt to send, including mirroring and
						// reserved-CANCEL cases.
						log.packetDump(3, packet, csSrc.apPacketDst);
						// A termination reserved earlier, for example by an invalid packet, is
						// carried out once the INVITE session is in its talking phase.
						if (ss.bReserveTerminateClose && ss.ssplg instanceof InviteSession && ss.ssph.phase == InviteSession.PHASE_TALKING) {
							ss.bReserveTerminateClose = false;
							toOnDeathbed(ss);
						}
					}

				} catch (Throwable th) {
					// Any unexpected error in a packet pass is recorded as S3. With a session, it
					// is marked to terminate, sent toward toOnDeathbed and, if no result existed,
					// failed with 500. A request also gets 500, built from the unmodified copy
					// when available. Without a session, the listener's statistics are dumped. The
					// loop then continues.
					try {
						ErrorInfo.addError("S3", th);
						if (ss != null) {
							ss.bReserveTerminateClose = true;
							if (ss.bLoggingWarning) {
								try {
									StringBuilder sb = new StringBuilder();
									sb.append(ss.prefixLog).append(": warning: exception: ").append(th.toString());
									sb.append("\r\n    ");
									if (direction != DIRPAT_DST_SRC_RES && direction != DIRPAT_DST_SRC_REQ) {
										sb.append(ss.srcFrom).append(" --> ").append(ss.dstTo);
									} else {
										sb.append(ss.dstTo).append(" --> ").append(ss.srcFrom);
									}
									if (packet != null && packet.request != null) {
										sb.append("\r\n    send=\"").append(packet.request).append('"');
									}
									log.filewriteln(sb.toString());
								} catch (Exception ex) {
								}
							}
							log.println(ss.prefixLog + ":", th, ss.loglevel, 8);

							ss.ssph.setResultPhrase("Error: " + th.toString());
							toOnDeathbed(ss);
							if (ss.ssph != null && ss.ssph.result == SessionPhase.RESULT_UNDEFINED) {
								changePhaseFinal(ss);
								ss.ssph.setResultPhrase("Internal Error");
								ss.ssph.result = SessionPhase.RESULT_FAILURE;
								ss.ssph.error = 500;
								ss.bRecvFinalRes = true;
								if (packet != null && packet.sign == SIPpacket.SIGN_REQUEST
										&& packet.hashrequest != SIPheader.REQ_ACK) {
									if (packetSend == null) {
										packetSend = packet;
									}
									try {
										sendResponse(ss, csSrc, packetSend, 500, null, null);
									} catch (Throwable th2) {
									}
								}
							}
							continue;
						}
						if (bLoggingWarning) {
							log.filewriteln(new StringBuilder().append(this.callid).append(
									": warning: exception: ").append(th.toString()).toString());
						}
						log.println(th, loglevel, 8);
						log.print(listener.statDump(), loglevel, 8);
					} catch (Throwable thx) {
					}
				}
			}

		} catch (Throwable th) {
			// An error escaping the loop itself ends the thread; it is recorded as S4 and close
			// still runs.
			try {
				ErrorInfo.addError("S4", th);
				if (bLoggingWarning) {
					log.filewriteln(new StringBuilder().append(this.callid).append(
							": warning: exception: ").append(th.toString()).toString());
				}
				log.println(th, loglevel, 8);
				log.print(listener.statDump(), loglevel, 8);
			} catch (Throwable thx) {
			}

		}

		// Reached on idle exit, when the thread stops existing, or after an escaped error; close
		// tears down every remaining session.
		close();
	}


	// reference to the SIPsvListener

	//======================================================================================================
	/**
	 * it creates RTP session.
	 */
	private void createRTPsessions(SessionStat ss) throws Exception {
		// Relay tables are prepared only for INVITE sessions whose rule does not switch relaying
		// off, and only when NAT handling or relaying is on, the interfaces bridge address types,
		// or net.rtp.relay is set.
		if( ss.packetInitial.hashrequest==SIPheader.REQ_INVITE && ss.rulematch.modeRTPrelay!=RuleMatch.MODE_OFF ) {
			if( ss.rulematch.modeNAT==RuleMatch.MODE_ON
			|| ss.rulematch.modeRTPrelay==RuleMatch.MODE_ON
			|| ss.bIfaceBridgeAddrType
			|| ss.env.getFlag("net.rtp.relay", false)
			) {
				ss.csSrc.tblRtpex = new RTPexTable();
				ss.csDst.tblRtpex = new RTPexTable();
			}
		}
	}

	//======================================================================================================
	/**
	 * it closes RTP session.
	 */
	private void closeRTPsessions(SessionStat ss) {
		// Each side's relays are closed before the table is cleared and dropped, so a side without
		// a table is simply skipped.
		if( ss.csSrc!=null && ss.csSrc.tblRtpex!=null ) {
			ss.csSrc.tblRtpex.doClose();
			ss.csSrc.tblRtpex.clear();
			ss.csSrc.tblRtpex = null;
		}
		if( ss.csDst!=null && ss.csDst.tblRtpex!=null ) {
			ss.csDst.tblRtpex.doClose();
			ss.csDst.tblRtpex.clear();
			ss.csDst.tblRtpex = null;
		}
	}

	//======================================================================================================
	/**
	 * it replaces To/From/RequestURI header.
	 */
	private void replaceHeader(SessionStat ss, ClientStat cs, SIPpacket packet, String headername, String strIFapListener, String hostListening) throws Exception {
		// Rewrites the From or To header for packets from the destination side. modeReplaceUriMid,
		// when nonzero, overrides the rule's mode. Mode 1 always replaces, and mode 0 replaces a
		// private address when the interfaces connect local and global with NAT on, or, when
		// bridging local networks, an address not reachable through the other side's interface.
		// Unparsable addresses are replaced only with flagReplaceIfUnknown.
		int select = 0;
		boolean needReplace = false;
		boolean bReplaced = false;
		boolean bFrom = headername.equals("From");
		String contents = SIPprotocol.removeUriParam(packet.header.get(headername));
		byte modeRep = ss.modeReplaceUriMid;
		if( modeRep==0 ) {
			modeRep = bFrom ? ss.rulematch.modeRepTo : ss.rulematch.modeRepFrom;
		}
		if( modeRep==1 ) {
			needReplace = true;
		} else if( modeRep==0 ) {
			if( ss.bIfaceLocalGlobal && ss.rulematch.modeNAT==RuleMatch.MODE_ON ) {
				AddrPort ap = null;
				try {
					ap = SIPaddrPort.toAddrPort(strIFapListener);
					if( !ap.isGlobalAddress() ) {
						needReplace = true;
					}
				} catch( Exception e ) {
					if( ss.flagReplaceIfUnknown ) {
						needReplace = true;
					}
				}
			} else if( ss.bIfaceBridgeLocal ) {
				AddrPort ap = null;
				try {
					ap = SIPaddrPort.toAddrPort(contents);
					if( (!ap.isGlobalAddress()) ) {
						if( !listener.util.getLocalInterface(ap.getInetAddr(), this).equalsInetAddr(cs.other.apIF) ) {
							needReplace = true;
						}
					}
				} catch( Exception e ) {
					if( ss.flagReplaceIfUnknown ) {
						needReplace = true;
					}
				}
			}
		}
		if( select==0 ) {
			if( cs.bSrc ) {
				if( !needReplace ) {
					strIFapListener=SIPprotocol.getUri(contents);
				}
				// For Loopback Hiding
				int idx = 0;
				if( ss.flagHideLoopback
				&&  !(ss.flagThruAnonymousLocalhost && strIFapListener.equalsIgnoreCase("sip:anonymous@localhost"))
				&&  ( (idx=strIFapListener.indexOf("127.0.0.1"))>0
				 ||   (idx=strIFapListener.indexOf("localhost"))>0
				)) {
					strIFapListener = strIFapListener.substring(0, idx) + ss.csDst.strIFapListener;
					needReplace = true;
				}
			} else {
				// For Loopback Hiding
				if( !needReplace ) {
					if( ss.flagHideLoopback
					&&  ( strIFapListener.indexOf("127.0.0.1")>0
					 || strIFapListener.indexOf("localhost") >0
					) ) {
						needReplace = true;
					} else {
						strIFapListener=SIPprotocol.getUri(contents);
					}
				}
			}
			// A URL type configured for the other side converts the URI, and the header counts as
			// replaced whenever the conversion changed it.
			if((null != cs.other.urltype) && (cs.bSrc ||(false == needReplace))){
				String tmpStr = SIPprotocol.convURLtype(cs.other.urltype, strIFapListener, cs.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
				if (!strIFapListener.equalsIgnoreCase(tmpStr)) {
					strIFapListener =tmpStr;
					needReplace=true;
				}
			}
		}
		if( !bFrom ) {
			// For To, a transport URI parameter is rewritten to the other side's transport and
			// re-attached to the chosen URI.
			if( (StrUtil.indexOfIgnoreCase(contents, ";transport=")>0) ) {
				String tmpValue = SIPprotocol.getUriParam(contents);
				if(null != tmpValue) {
					tmpValue = SIPprotocol.replaceTransport(tmpValue, cs.other.transport);
					StringBuilder tmpSb = new StringBuilder(strIFapListener.length() + tmpValue.length() +1);
					tmpSb.append(strIFapListener);
					tmpSb.append(';');
					tmpSb.append(tmpValue);
					strIFapListener = tmpSb.toString();
					tmpValue = SIPprotocol.removeUriParam(contents);
					contents = SIPprotocol.replaceUriLine(tmpValue, hostListening, strIFapListener);
					bReplaced = true;
				}
			}
		}
		if( !bReplaced && needReplace ) {
			contents = SIPprotocol.replaceUriLine(contents, hostListening, strIFapListener);
			bReplaced = true;
		}
		// With unique Call-ID replacement, the tag value runs from "tag=" to the next '@', ';' or
		// '>' or to the end. For example, "<sip:b@h>;tag=abc;x=1" gets "abc" replaced by the other
		// side's tag. When no tag exists for that side, the text from the first ';' through the
		// tag value is cut out. From without a tag gets one appended.
		if( ss.flagReplaceUniqCallID ) {
			int idx = contents.indexOf(';');
			if( idx>0 ) {
				// has parameters
				int idxTag = StrUtil.indexOfIgnoreCase(contents, "tag", idx);
				if( idxTag>0 ) {
					// has tag
					int idxValue = contents.indexOf('=', idxTag+1);
					if( idxValue>0 ) {
						// has tag=
						idxValue += 1;
						int idx2 = StrUtil.indexOfOneOf(contents, "@;>", idxValue);
						String tag = (bFrom) ? cs.other.svside.tag : cs.other.tag;
						if( null!=tag ) {
							StringBuilder tmpSb = new StringBuilder(contents.length() + tag.length());
							tmpSb.append(contents.substring(0, idxValue));
							// replace tag value
							tmpSb.append(tag);
							if( idx2>0 ) {
								// has part behind tag value
								tmpSb.append(contents.substring(idx2));
							}
							contents = tmpSb.toString();
						} else {
							if( idx2>0 ) {
								// strip from the first ';' through the tag value
								contents = contents.substring(0, idx)
										+ contents.substring(idx2);
							} else {
								contents = contents.substring(0, idx); // strip from the first ';'
							}
						}
						bReplaced = true;
					}
				} else {
					// has not tag
					if( bFrom ) {
						StringBuilder tmpSb = new StringBuilder(contents.length() + cs.other.svside.tag.length() + 5);
						tmpSb.append(contents);
						tmpSb.append(";tag=");
						tmpSb.append(cs.other.svside.tag);
						contents = tmpSb.toString();
						bReplaced = true;
					}
				}
			} else {
				// has not tag
				if( bFrom ) {
					StringBuilder tmpSb = new StringBuilder(contents.length() + cs.other.svside.tag.length() + 5);
					tmpSb.append(contents);
					tmpSb.append(";tag=");
					tmpSb.append(cs.other.svside.tag);
					contents = tmpSb.toString();
					bReplaced = true;
				}
			}
		}
		// A request from the source with flagRemoveDisplayName writes the header back even if
		// nothing else changed.
		if( cs.bSrc && ss.flagRemoveDisplayName ) {
			bReplaced = true;
		}
		if( bReplaced ) {
			packet.header.replace(headername, contents);
		}
	}

	//======================================================================================================
	/**
	 * it replaces To/From/RequestURI header.
	 */
	private void replaceHeaderHu(SessionStat ss, ClientStat cs, SIPpacket packet, String headername, SIPheaderURI shuURI_real) throws Exception {
		boolean bChanged = false;
		boolean bFrom = headername.equals("From");
		// Rewrites From or To of source requests as a parsed SIPheaderURI. A configured real URI
		// from the rule is merged in. Without one, a private address (or unreachable, or
		// unparsable with flagReplaceIfUnknown) is replaced by the other side's listener address,
		// and loopback hosts are hidden.
		byte modeRep = bFrom ? ss.rulematch.modeRepFrom : ss.rulematch.modeRepTo;
		SIPheaderURI shu = new SIPheaderURI(packet.header.get(headername));
		if( modeRep!=RuleMatch.MODE_OFF ) {
			if( (shuURI_real==null) || (shuURI_real.uri==null) ) {
				boolean needReplace = false;
				if( ss.bIfaceLocalGlobal ) {
					// replace a local address
					AddrPort ap = null;
					try {
						ap = shu.toAddrPort();
						if( (!ap.isGlobalAddress()) ) {
							needReplace = true;
						}
					} catch( Exception e ) {
						if( ss.flagReplaceIfUnknown ) {
							needReplace = true;
						}
					}
				} else if( ss.bIfaceBridgeLocal ) {
					// replace a local address not reachable through this interface
					AddrPort ap = null;
					try {
						// try to match rulematch.apCallDst
						// if uri(hu) is like "alias@<rulematch.apCallDst.ap>"
						if( (ss.rulematch.apCallDst instanceof SIPaddrPort) ) {
							SIPaddrPort sap = (SIPaddrPort) ss.rulematch.apCallDst;
							AddrPortSrv apSrv = sap.apSrv;
							if( apSrv!=null && apSrv.record!=null ) {
								// strip the fixed-length service prefix of the hostname
								String aliashost = apSrv.record.hostname.substring(10);
								String host = null;
								int istart = shu.uri.indexOf('@');
								if( istart>0) {
									host = shu.uri.substring(istart+1);
								}
								if( aliashost.equalsIgnoreCase(host) ) {
									ap = ss.rulematch.apCallDst;
								}
							}
						}
						if( ap==null ) {
							ap = shu.toAddrPort();
						}
						if( !ap.isGlobalAddress()
						&& !listener.util.getLocalInterface(ap.getInetAddr(), this).equalsInetAddr(cs.other.apIF)
						) {
							needReplace = true;
						}
					} catch( Exception e ) {
						if( ss.flagReplaceIfUnknown ) {
							needReplace = true;
						}
					}
				}
				// For Loopback Hiding
				if( !needReplace
				&&  ss.flagHideLoopback
				&&  !(ss.flagThruAnonymousLocalhost && shu.uri.equalsIgnoreCase("sip:anonymous@localhost"))
				&&  ((shu.uri.indexOf("127.0.0.1")>0)||(shu.uri.indexOf("localhost")>0))
				) {
					needReplace = true;
				}
				if( needReplace ) {
					bChanged = true;
					String uriPrefix;
					// The user part through '@' is kept, and only the host changes. A port that
					// beOmittedPort accepts is dropped, so only the address is written.
					int j = shu.uri.indexOf('@');
					if( j>=0 ) {
						uriPrefix = shu.uri.substring(0, j+1);
					} else {
						uriPrefix = "sip:";
					}
					if( SIPaddrPort.beOmittedPort(cs.other.apIF.port) ) {
						// use strIPadrOfListener, omit port
						shu.uri = uriPrefix + cs.other.strIFadr;
					} else {
						// use strIPadrOfListener:portOfListener
						shu.uri = uriPrefix + cs.other.strIFapListener;
					}
				}
			}
			if( shuURI_real!=null ) {
				shu.merge(shuURI_real);
				bChanged = true;
			}
		}
		if((null != cs.other.urltype)){
			String tmpStr = SIPprotocol.convURLtype(cs.other.urltype, shu.uri, cs.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
			if( !shu.uri.equalsIgnoreCase(tmpStr) ) {
				shu.uri =tmpStr;
				bChanged = true;
			}
		}
		// for Transport-protocol service
		if( !bFrom && shu.getUriParam("transport")!=null ) {
			shu.putUriParam("transport", cs.other.transport);
			bChanged = true;
		}
		// With unique Call-ID replacement, From carries the tag this relay uses toward the other
		// side. To carries the other side's learnt tag, or loses its tag while that tag is
		// unknown.
		if( ss.flagReplaceUniqCallID ) {
			if( bFrom ) {
				shu.putHeaderParam("tag", cs.other.svside.tag);
			} else {
				if( cs.other.tag!=null ) {
					shu.putHeaderParam("tag", cs.other.tag);
				} else {
					shu.putHeaderParam("tag", null);
				}
			}
			bChanged = true;
		}
		if( ss.flagRemoveDisplayName ) {
			shu.displayname = null;
			bChanged = true;
		}
		// The header is written back when a step changed it or when parsing flagged that it needs
		// rewriting.
		if( bChanged || shu.flagNeedRepalce ) {
			packet.header.replace(headername, shu.toString());
		}
	}

	//======================================================================================================
	/**
	 * it replaces the address of Contact header.
	 */
	private void replaceContact(SessionStat ss, ClientStat cs, SIPpacket packet) throws Exception {
		// Rewrites the Contact header so the far side reaches this relay. Redirect responses, a
		// missing Contact, an unparsable URI or "*" leave it alone. Work is only done when the
		// contact differs from the one already remembered for this side. Parse errors are logged,
		// except IllegalArgumentException, which is rethrown to the caller.
		if( packet.sign==SIPpacket.SIGN_RESPONSE
		&&  packet.responsecode>=300 && packet.responsecode<=399 ) {
			// 3xx (redirection) responses keep their Contact header
			return;
		}
		String contents = packet.header.get("Contact", "contact");
		SIPaddrPort apContactListener = null;
		if( contents!=null ) {
			String uriAndParam = SIPprotocol.getUriAndParam(contents);
			if( uriAndParam==null ) {
				// format error thus return with not replace.
				return;
			} else if( uriAndParam.equals("*") ) {
				return;
			}
			try {
				if( cs.uriContact==null ||
					!cs.uriContact.equalsIgnoreCase(uriAndParam) ) {

					try {
						apContactListener = SIPaddrPort.toAddrPort(contents);
					} catch( Exception e ) {
						log.println(ss.prefixLog + ": " + e.toString(), loglevel, 8);
						if( !(e instanceof UnknownHostException) ) {	// no stack trace for unknown hosts
							log.print(ss.prefixLog+":", e, loglevel, 8);
						}
					}

					// The new contact is remembered only from requests and non-error responses,
					// the messages that can set a dialog target.
					if( packet.sign==SIPpacket.SIGN_REQUEST || packet.responsecode<300 ) {
						cs.uriContact = uriAndParam;
					}

					// Replacement happens with flagRepContact, or with flagRepContactNAT when the
					// contact is private or unparsable and the next hop is global.
					if( ss.flagRepContact
					||  ss.flagRepContactNAT
					&&  (apContactListener==null || !apContactListener.isGlobalAddress())
					&&  cs.apPacketDst.isGlobalAddress()
					) {
						// Replacement mode: flagRepContactIfAddr keeps the user part and replaces
						// host and port; flagRepContactOnlyIfAddr replaces the whole URI;
						// flagRepContactRegDB uses the registered alias for the contact, completed
						// with the listener address when it has no host, and a record marked awake
						// flags the side as behind NAT.
						if( ss.flagRepContactIfAddr ) {
							// replace IP address and port
							int i = uriAndParam.indexOf('@');
							if( i>0 ) {
								cs.uriReplacedContact = uriAndParam.substring(0, i+1)
													+ cs.other.strIFapListener;
							} else {
								cs.uriReplacedContact = "sip:"
													+ cs.other.strIFapListener;
							}
						} else if( ss.flagRepContactOnlyIfAddr ) {
							// replace entire URL string
							cs.uriReplacedContact = "sip:"
												+ cs.other.strIFapListener;
						} else if( ss.flagRepContactRegDB ) {
							// replace with the alias registered for this contact
							RegisteredRecord rcrd = Registrar.lookupByContact(SIPprotocol.getUri(uriAndParam));
							if( rcrd!=null ) {
								if( rcrd.bAwake ) {
									cs.bInNAT = true;
								}
								if( rcrd.urlAlias.indexOf('@')>0 ) {	// like "sip:user@network1"
									cs.uriReplacedContact = rcrd.urlAlias;
								} else {								// like "sip:user"
									StringBuilder tmpSb = new StringBuilder(rcrd.urlAlias.length()+cs.other.strIFapListener.length()+1);
									tmpSb.append(rcrd.urlAlias);
									tmpSb.append('@');
									tmpSb.append(cs.other.strIFapListener);
									cs.uriReplacedContact = tmpSb.toString();
								}
							}
						}
						// If no mode produced a URI, a global-replace flag or a private or
						// unparsable contact gives a URI built from the user part of the contact
						// or alias and the other side's listener address.
						if( (cs.uriReplacedContact==null)
						&&  ( ss.flagRepContactGlobal
						  ||  apContactListener==null
						  ||  (apContactListener!=null && !apContactListener.isGlobalAddress())
					   	)) {
							// replace IP address, port, user part(alias)
							String uriPrefix = null;
							int j;
							if( (cs.uriContact!=null)
							&&  ((j=cs.uriContact.indexOf('@'))>0) ) {
								uriPrefix = uriAndParam.substring(0, j+1);
							} else {
								j = cs.uriAlias.indexOf('@');
								if( j>0 ) {
									uriPrefix = cs.uriAlias.substring(0, j+1);
								} else {
									uriPrefix = "sip:";
								}
							}
							StringBuilder tmpSb = new StringBuilder(uriPrefix.length()+cs.other.strIFapListener.length());
							tmpSb.append(uriPrefix);
							tmpSb.append(cs.other.strIFapListener);
							cs.uriReplacedContact = tmpSb.toString();
						}
					}
				}
				// Still nothing, but the other side uses a global interface: a contact on this
				// host with a private address is rewritten to the other side's interface address,
				// keeping the contact's port, or this thread's listen port when the contact did
				// not parse.
				if( cs.uriReplacedContact==null ) {
					// a local Contact address sent out through the global interface
					if( cs.other.bGlobalIF ) {
						if( apContactListener==null ) {
							try {
								apContactListener = SIPaddrPort.toAddrPort(contents);
							} catch( Exception e ) {
								log.println(ss.prefixLog + ": " + e.toString(), loglevel, 8);
								if( !(e instanceof UnknownHostException) ) {	// no stack trace for unknown hosts
									log.print(ss.prefixLog+":", e, loglevel, 8);
								}
							}
						}
						if( apContactListener==null
						||  (!apContactListener.isGlobalAddress() && isLocalHost(apContactListener, cs)) ) {
							int j = uriAndParam.indexOf('@');
							String strPrefix;
							if( j<0 ) {
								strPrefix = "sip:";
							} else {
								strPrefix = uriAndParam.substring(0, j+1);
							}
							StringBuilder tmpSb = new StringBuilder(strPrefix.length() + cs.other.strIFadr.length() + 6);
							tmpSb.append(strPrefix);
							tmpSb.append(cs.other.strIFadr);
							tmpSb.append(':');
							if( apContactListener!=null ) {
								tmpSb.append(apContactListener.port);
							} else {
								tmpSb.append(portListen);
							}
							cs.uriReplacedContact = tmpSb.toString();
						}
					}
				}
				// The replacement drops maddr and transport from the header. For a non-UDP other
				// side, the transport is added back in lowercase, so a contact sent toward TCP
				// ends with ";transport=tcp".
				if( cs.uriReplacedContact != null ) {
					String contactNoParam = SIPprotocol.removeParam(contents, "maddr");
					contactNoParam = SIPprotocol.removeParam(contactNoParam, "transport");
					if( cs.other.transport.equals("UDP") ) {
						packet.header.replace("Contact", "contact",
							SIPprotocol.replaceUriLine(contactNoParam, null, cs.uriReplacedContact));
					} else {
						packet.header.replace("Contact", "contact",
							SIPprotocol.replaceUriLine(contactNoParam, null, cs.uriReplacedContact + ";transport=" + cs.other.transport.toLowerCase()));
					}
				}
			} catch( Exception e ) {
				if( e instanceof IllegalArgumentException ) {
					throw e;
				}
				log.print(e, loglevel, 8);
			}
		}
	}

	//======================================================================================================
	/**
	 * it replaces the Record-Route header of a response that points to this listener.
	 */
	private void replaceResponseRecordRoute(SessionStat ss, ClientStat cs, SIPpacket packet) throws Exception {
		// Finds this listener's entry among the response's Record-Route headers. Entries before it
		// belong to the same direction, and their count is nCountSameDirectionRoute. A listener
		// entry matches when its kc parameter equals the other side's base key code, or when there
		// is no kc and the spiral hop is 0. Only the first match is processed.
		Enumeration e = packet.header.elements();
		SIPheadVal head = null;
		String recordroute = "record-route";
		int nCountSameDirectionRoute = -1;
		while( e.hasMoreElements() ) {
			head = (SIPheadVal)e.nextElement();
			if( head!=null && recordroute.equals(head.name) ) {
				try {
					nCountSameDirectionRoute++;
					AddrPort apUri = SIPaddrPort.toAddrPort(head.val);
					if(isThisListener(apUri, cs)) {
						String strKeycodeOfRoute = SIPprotocol.getParam(head.val, "kc");
						if( (cs.other.hopSpiral==0 && strKeycodeOfRoute==null) ||
							(strKeycodeOfRoute!=null && StrUtil.hex2int(strKeycodeOfRoute)==cs.other.keycodeBase) ) {

							// drop the Route Set entries before this listener
							if( (cs.arrRoute!=null)
							&&  ( ss.flagAcceptRouteSetAlways
							  ||  (ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest==SIPheader.REQ_INVITE)
							  ||  (ss.packetInitial.seqnum==packet.seqnum && !cs.bSrc) ) ) {
								// The learnt route set keeps only its last n entries, where n
								// counts headers before this listener. For example, 4 entries with
								// n = 1 keep only index 3; with n = 0 the set is cleared.
								for( int i=cs.arrRoute.length-nCountSameDirectionRoute-1; i>=0; --i ) {
									cs.arrRoute[i] = null;
								}
								if( nCountSameDirectionRoute>0 ) {
									String[] tmp = new String[nCountSameDirectionRoute];
									System.arraycopy(cs.arrRoute, cs.arrRoute.length-nCountSameDirectionRoute, tmp, 0, nCountSameDirectionRoute);
									cs.arrRoute = tmp;
								} else {
									cs.arrRoute = null;
								}
							}

							// With flagReplRRoute the entry is rewritten to the other side's
							// listener address, or interface plus initial port toward the
							// destination with flagRRouteUseInitPort. A transport parameter that
							// disagrees with the other side's transport is replaced, and a missing
							// one is added for non-UDP transports.
							if( ss.flagReplRRoute ) {
								String strIFapWithSchemePrefix;
								if( ss.flagRRouteUseInitPort && !cs.bSrc ) {
									StringBuilder tmpSb = new StringBuilder(cs.other.strIFadr.length()+10);
									tmpSb.append("sip:");
									tmpSb.append(cs.other.strIFadr);
									tmpSb.append(':');
									tmpSb.append(cs.other.portInit);
									strIFapWithSchemePrefix = tmpSb.toString();
								} else {
									strIFapWithSchemePrefix = "sip:" + cs.other.strIFapListener;
								}
								// correct the "transport" parameter in the Record-Route header
								String contacturi = SIPprotocol.getUriParam(head.val);
								String keycode = SIPprotocol.getParam(contacturi, "transport");
								boolean needReplaceUri = false;
								if( keycode!=null ) {
									if( !keycode.equalsIgnoreCase(cs.other.transport) ) {
										// need replace transport parameter
										//  e.g. header has ";transport=TCP" but with UDP client.
										contacturi = SIPprotocol.removeParam(contacturi, "transport");
										needReplaceUri = true;
									}
								} else if( !cs.other.transport.equals("UDP") ) {
									// need append transport parameter
									//  e.g. without ";transport=" param but has TCP client.
									needReplaceUri = true;
								}
								if( needReplaceUri ) {
									if( contacturi.length()>0 ) {
										StringBuilder tmpSb = new StringBuilder(contacturi.length()+14);
										tmpSb.append(contacturi);
										tmpSb.append(";transport=");
										tmpSb.append(cs.other.transport.toLowerCase());
										contacturi = tmpSb.toString();
									} else {
										contacturi = "transport=" + cs.other.transport.toLowerCase();
									}
									StringBuilder tmpSb = new StringBuilder(strIFapWithSchemePrefix.length()+contacturi.length()+1);
									tmpSb.append(strIFapWithSchemePrefix);
									tmpSb.append(';');
									tmpSb.append(contacturi);
									strIFapWithSchemePrefix = tmpSb.toString();
									contacturi = SIPprotocol.removeUriParam(head.val);
								} else {
									contacturi = head.val;
								}
								head.val = SIPprotocol.replaceUriLine(contacturi, null, strIFapWithSchemePrefix);
							}
							break;
						}
					}
				} catch( Exception exc ) {
					log.print(exc, loglevel, 8);
					if( exc instanceof IllegalArgumentException ) {
						throw exc;
					}
				}
			}
		}
	}



    private void replaceSDP(SIPpacket packet, Sdp sdp, SessionStat stat, ClientStat senderStat) throws Exception {
        // Relays are marked unused first; those not marked in use while walking the media lines
        // are removed at the end.
        if ((null != senderStat.tblRtpex) && (stat.flagRemoveRTPexNotInUse)) {
            senderStat.tblRtpex.clearFlagInUse();
        }
        InetAddress cnAddr = null;
        boolean bOnHold = false;
        SdpDescription dSession = sdp.takeSessionDesc();
        if (null != dSession) {
            // update $o (for B2BUA or NAT-Traversal)
            if (stat.flagB2B || (null != senderStat.tblRtpex)) {
                try {
                    String value = dSession.getValue('o');
                    if (null != value) {
                        int pos = value.indexOf(" IN ");
                        if (0 > pos) {
                            pos = value.indexOf(" in ");
                        }
                        if (0 < pos) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(value.substring(0, pos + 4));
                            if (senderStat.other.apIF.isIPv6()) {
                                buf.append("IP6 ");
                                buf.append(AddressCommon.removeBracket(senderStat.other.strIFadr));
                            } else {
                                buf.append("IP4 ");
                                buf.append(senderStat.other.strIFadr);
                            }
                            dSession.replaceValue('o', buf.toString());
                        }
                    }
                } catch (Exception ignore) {
                    // ignore
                }
            }
            // update $c
            if (null != dSession.getValue('c')) {
                cnAddr = replaceSDPConnectInfo(dSession, stat, senderStat, packet, senderStat.strRtpIF);
                bOnHold = (null == cnAddr);
            }
            // update $m
            if (null != sdp.tblDescMedia) {
                RTPex rtp = null;
                for (int id = 0, idmax = sdp.tblDescMedia.size(); id < idmax; id++) {
                    MediaDescription dMedia = sdp.tblDescMedia.get(id);
                    if (null != dMedia) {
                        InetAddress rtpAddr = cnAddr;     // RTP destination address
                        InetAddress cnAddrMedia = cnAddr; // address taken from $c
                        int idRawRTP = 0;
                        boolean bRTPaddrUseRemoteAddr = false;
                        String port = null;               // port token of $m
                        int posCandidateAttr = -1;
                        String sval;
                        String rtpIF = senderStat.strRtpIF; // default value
                        String rtpPort = senderStat.strRtpPort; // default value
                        // replace RTP/RTCP interface and port per medianame
                        sval = stat.env.getStr(((senderStat.bSrc) ? "net.rtp.ifsrc." : "net.rtp.ifdst.") + dMedia.medianame);
                        if (null != sval) {
                            int pos = sval.indexOf(':');
                            if (0 <= pos) {
                                rtpIF = sval.substring(0, pos).trim();
                                rtpIF = (0 < rtpIF.length()) ? rtpIF : senderStat.strRtpIF;
                                rtpPort = sval.substring(pos + 1).trim();
                                rtpPort = (0 < rtpPort.length()) ? rtpPort : null;
                            } else {
                                rtpIF = sval.trim();
                                rtpIF = (0 < rtpIF.length()) ? rtpIF : null;
                            }
                        }
                        // rewrite $c within the media description
                        if (null != dMedia.getValue('c')) {
                            rtpAddr = replaceSDPConnectInfo(dMedia, stat, senderStat, packet, rtpIF);
                            cnAddrMedia = rtpAddr;
                            bOnHold = (null == rtpAddr);
                        } else if ((null != rtpIF)
                                && ((null == senderStat.strRtpIF) || !rtpIF.equals(senderStat.strRtpIF))) {
                            // $c was not included; add new $c with (network=IN, address=rtpIF)
                            if (AddressCommon.isIPv6Digits(rtpIF)) {
                                dMedia.addValue('m', "c=IN IP6 " + AddressCommon.removeBracket(rtpIF));
                            } else {
                                dMedia.addValue('m', "c=IN IP4 " + rtpIF);
                            }
                        }
                        // update $m
                        String value = dMedia.getValue('m');
                        if (null != value) {
                            int posEnd = -1;
                            // The port is the token after the first space, cut at '/'. "m=audio
                            // 49170/2 RTP/AVP 0" yields 49170, and port 0 means paused media, so
                            // the port stays unchanged.
                            int pos = value.indexOf(' ');
                            if (0 < pos) {
                                pos++;
                                int posStart = pos;
                                while (' ' == value.charAt(posStart)) {
                                    posStart++;
                                }
                                posEnd = value.indexOf(' ', posStart);
                                if (0 < posEnd) {
                                    port = value.substring(posStart, posEnd);
                                    int portStart = port.indexOf('/');
                                    if (0 < portStart) {
                                        port = port.substring(0, portStart);
                                    }
                                    idRawRTP = Integer.parseInt(port); // raw port
                                    if (0 == idRawRTP) { // port==0 means Media Stream Pausing
                                        bOnHold = true;
                                        posEnd = -1;
                                    }
                                }
                            }
                            // Port mapping on the user agent side applies when the other side is
                            // behind a mapped router, the router control knows the private client
                            // address, the port is nonzero and the SDP address is on this host. A
                            // cached mapping is reused first.
                            if (stat.flagPortMap4UAlocal                            // mapping on SIDE-A
                                    && senderStat.other.bMappedRouter               // SIDE-B mapping router found
                                    && (null != Util.routerCtrl)                    // routerCtrl already created
                                    && (null != Util.routerCtrl.iaClientPrivate)    // private IP gathered
                                    && (0 < idRawRTP)                               // port > 0
                                    && (null != rtpAddr) && isLocalHost(rtpAddr, senderStat)) { // $c:ip --> localhost
                                PortMap mapping = Util.routerCtrl.reallocCachedPort(stat,
                                        Util.routerCtrl.iaClientPrivate, idRawRTP);
                                if (null != mapping) {
                                    // there was mapping cached
                                    if (stat.bLoggingStatus) {
                                        StringBuilder buf = new StringBuilder();
                                        buf.append(stat.prefixLog).append(": portmap: localhost: cached: ");
                                        buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                        buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                        log.filewriteln(buf.toString());
                                    }
                                } else {
                                    // no cached port mapping
                                    int portInside = idRawRTP;
                                    int portMapped = idRawRTP;
                                    // If the port is already in the mapping table, the next port
                                    // is taken from portMappedLast. After a successful mapping it
                                    // moves past the mapped port and the following one, matching
                                    // the paired mapping.
                                    if ((null != Util.routerCtrl.tablePortMapping) && (null != Util.routerCtrl.tablePortMapping.get("UDP", portMapped))) {
                                        portMapped = RTPexTable.portMappedLast;
                                    }
                                    // here, no mapping entry for $c:ip:port --> localhost:*
                                    mapping = Util.routerCtrl.makeCouplePortMapping(stat, "UDP", portMapped, stat.cntPortMapRetry, new AddrPort(Util.routerCtrl.iaClientPrivate, portInside));
                                    if (null != mapping) {
                                        // mapping OK
                                        RTPexTable.portMappedLast = mapping.portEx + 2;
                                        if (stat.bLoggingStatus) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(stat.prefixLog).append(": portmap: localhost: mapped: ");
                                            buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                            buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                            log.filewriteln(buf.toString());
                                        }
                                        listener.messageHandler(this, RouterCtrlTimerTask.MSG_PORTMAP_ASSIGNED, mapping);
                                    } else {
                                        // map failed
                                        if (stat.bLoggingStatus) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(stat.prefixLog).append(": portmap: localhost: failed: ");
                                            log.filewriteln(buf.toString());
                                        }
                                        listener.messageHandler(this, RouterCtrlTimerTask.MSG_PORTMAP_FAILED, new Integer(portMapped));
                                        // A failed mapping is reported to the listener; with
                                        // flagDropIfPortMapFailed the exception aborts the SDP
                                        // rewrite and the caller answers 486.
                                        if (stat.flagDropIfPortMapFailed) {
                                            throw new PortMappingException();
                                        }
                                    }
                                }
                                if ((null != mapping) && (0 < posEnd)) {
                                    StringBuilder buf = new StringBuilder(value.length() + 5);
                                    buf.append(value.substring(0, pos));
                                    buf.append(mapping.portEx);
                                    buf.append(value.substring(posEnd));
                                    dMedia.replaceValue('m', buf.toString());
                                }

                            } else if (null != senderStat.tblRtpex) {
                                // RTP relay
                                MediaIndex mIndex = sdp.tblDescMedia.getMediaIndex(dMedia);
                                rtp = senderStat.tblRtpex.get(mIndex, stat.modeMediaIndex, stat.algorithmMediaIndex);
                                if (null != rtp) {
                                    // re-use existing relay exec
                                    rtp.setMediaIndex(mIndex);
                                } else {
                                    // establish new Relay exec for UDP
                                    if (stat.flagOpenFlowRtpRelay) {
                                        rtp = new RTPexOpenFlow(senderStat.bSrc);
                                    } else if (stat.flagNativeRTPex) {
                                        rtp = new RTPexJNI(stat.sid);
                                    } else {
                                        // default using java classes
                                        rtp = new RTPexImpl();
                                    }
                                    // Automatic mapping for the relay's own socket uses a cached
                                    // mapping when caching is on, otherwise maps the relay's local
                                    // port. On success the relay's sockets are stored in the
                                    // mapping for reuse by the cache.
                                    if (stat.flagAutoPortMapRTP                     // port mapping needed for responser RTP socket
                                            && senderStat.other.bMappedRouter                  // SIDE-B mapping router found
                                            && (null != Util.routerCtrl)            // routerCtrl already created
                                            && (null != Util.routerCtrl.iaClientPrivate)) {// private IP gathered
                                        PortMap mapping = null;
                                        if (Util.routerCtrl.bCacheMapping) {
                                            mapping = Util.routerCtrl.reallocCachedPort(stat);
                                        }
                                        rtp.init(stat, stat.env, log, mIndex, mapping, (short) (senderStat.other.apIF.isIPv6() ? 1 : 0));
                                        if (null != mapping) {
                                            rtp.setNeedCache(Util.routerCtrl.bCacheMapping);
                                            if (stat.bLoggingStatus) {
                                                StringBuilder buf = new StringBuilder();
                                                buf.append(stat.prefixLog).append(": portmap: server: cached: ");
                                                buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                                buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                                log.filewriteln(buf.toString());
                                            }
                                        } else {
                                            int portInside = rtp.getLocalPort();
                                            int portMapped = portInside;
                                            if ((null != Util.routerCtrl.tablePortMapping) && (null != Util.routerCtrl.tablePortMapping.get("UDP", portMapped))) {
                                                portMapped = RTPexTable.portMappedLast;
                                            }
                                            mapping = Util.routerCtrl.makeCouplePortMapping(stat, "UDP", portMapped, stat.cntPortMapRetry, new AddrPort(Util.routerCtrl.iaClientPrivate, portInside));
                                            if (null != mapping) {
                                                rtp.setPortMapped(mapping.portEx);
                                                RTPexTable.portMappedLast = mapping.portEx + 2;
                                                if (Util.routerCtrl.bCacheMapping) {
                                                    // store wire-socket into mapping entry
                                                    rtp.setNeedCache(Util.routerCtrl.bCacheMapping);
                                                    mapping.socket = rtp.getSocketObject();
                                                    if ((null != mapping.pair) && (null != rtp.getRTCPex())) {
                                                        mapping.pair.socket = rtp.getRTCPex().getSocketObject();
                                                    }
                                                }
                                                if (stat.bLoggingStatus) {
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(stat.prefixLog).append(": portmap: server: mapped: ");
                                                    buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                                    buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                                    log.filewriteln(buf.toString());
                                                }
                                                listener.messageHandler(this, RouterCtrlTimerTask.MSG_PORTMAP_ASSIGNED, mapping);
                                            } else {
                                                if (stat.bLoggingStatus) {
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(stat.prefixLog).append(": portmap: server: failed: ");
                                                    log.filewriteln(buf.toString());
                                                }
                                                listener.messageHandler(this, RouterCtrlTimerTask.MSG_PORTMAP_FAILED, new Integer(portMapped));
                                                if (stat.flagDropIfPortMapFailed) {
                                                    throw new PortMappingException();
                                                }
                                            }
                                        }
                                    } else {
                                        rtp.init(stat, stat.env, log, mIndex, null, (short) (senderStat.other.apIF.isIPv6() ? 1 : 0));
                                    }
                                    rtp.addListener(this);
                                    senderStat.tblRtpex.add(rtp);
                                    // reciprocal link
                                    RTPex rtpSender = senderStat.other.tblRtpex.get(mIndex, stat.modeMediaIndex, stat.algorithmMediaIndex);
                                    if ((null == rtpSender) && (stat.flagMixMediaTransportSAVP || stat.flagMixMediaTransport)) {
                                        if ("RTP/AVP".equals(dMedia.transportname)) {
                                            rtpSender = senderStat.other.tblRtpex.get(mIndex, "RTP/SAVP", stat.modeMediaIndex, stat.algorithmMediaIndex);
                                        } else if ("RTP/SAVP".equals(dMedia.transportname)) {
                                            rtpSender = senderStat.other.tblRtpex.get(mIndex, "RTP/AVP", stat.modeMediaIndex, stat.algorithmMediaIndex);
                                        }
                                        if ((null == rtpSender) && stat.flagMixMediaTransport) {
                                            rtpSender = senderStat.other.tblRtpex.get(dMedia.medianame);
                                        }
                                    }
                                    if (null != rtpSender) {
                                        rtp.setSender(rtpSender);
                                        rtpSender.setSender(rtp);
                                    }
                                    rtp.start();
                                }
                                rtp.setFlagInUse(); // flag in-use ON
                                // The media port in the SDP becomes the relay's mapped port, so
                                // the far side sends to the relay.
                                if (0 < posEnd) {
                                    StringBuilder buf = new StringBuilder(value.length() + 5);
                                    buf.append(value.substring(0, pos));
                                    int portMapped = rtp.getPortMapped();
                                    buf.append(portMapped);
                                    buf.append(value.substring(posEnd));
                                    dMedia.replaceValue('m', buf.toString());
                                }
                                // replace a=alt:
                                if (stat.flagUseAltAttrib) {
                                    String sValueAlt = dMedia.getValue("a=alt:");
                                    if (null != sValueAlt) {
                                        int endPort = sValueAlt.lastIndexOf(' ');
                                        if (0 < endPort) {
                                            int endIPadr = sValueAlt.lastIndexOf(' ', endPort - 1);
                                            if (0 < endIPadr) {
                                                idRawRTP = Integer.parseInt(sValueAlt.substring(endPort + 1)); // raw port
                                                rtpAddr = InetAddress.getByName(sValueAlt.substring(endIPadr + 1, endPort));
                                                if (stat.flagDelAltAttrib) {
                                                    dMedia.removeValue("a=alt:");
                                                } else {
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(sValueAlt.substring(0, endIPadr + 1));
                                                    buf.append(senderStat.other.strIFadr).append(' ');
                                                    buf.append(rtp.getPortMapped());
                                                    dMedia.replaceValue("a=alt:", buf.toString());
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (stat.flagDelAltAttrib) {
                                        dMedia.removeValue("a=alt:");
                                    }
                                }

                                if (null != rtpAddr) {
                                    // FLAG_ON always sends media to the packet's source address.
                                    // FLAG_AUTO does so when the signalling source is global but
                                    // the SDP address is private, when the SDP address is this
                                    // host's global one but the source is private, or when both
                                    // are local. It also marks the relay to follow the remote
                                    // address when the side is behind NAT.
                                    if (stat.modeRTPfollowRemoteAddr == Envrnmt.FLAG_ON) {
                                        rtpAddr = packet.apRemote.getInetAddr();
                                        bRTPaddrUseRemoteAddr = true;
                                    } else if (stat.modeRTPfollowRemoteAddr == Envrnmt.FLAG_AUTO) {
                                        // follow the remote addr or not
                                        boolean loInBody = AddressCommon.isGlobalAddress(rtpAddr);
                                        boolean laInBody = isLocalHost(rtpAddr, senderStat);
                                        boolean loInHeader = packet.apRemote.isGlobalAddress();
                                        boolean laInHeader = isLocalHost(packet.apRemote, senderStat);
                                        if (loInHeader && !laInHeader && !loInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                            bRTPaddrUseRemoteAddr = true;
                                        } else if (!loInHeader && loInBody && laInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                            bRTPaddrUseRemoteAddr = true;
                                        } else if (laInHeader && laInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                        }
                                        if (senderStat.bInNAT || packet.bFromBehindNAT) {
                                            bRTPaddrUseRemoteAddr = true; // from behind NAT
                                        }
                                    }
                                    // build parameters for RTPex (bit 1: ICE, bit 2: rtcp-mux)
                                    long param = 0L;
                                    // parse media parameter $a=candidate, build parameter for ICE
                                    posCandidateAttr = dMedia.getIndexFromLast("a=candidate:");
                                    // An ICE candidate sets bit 1. When both ends use ICE, the
                                    // relay is closed on both sides with flagICEcloseRTP, or kept
                                    // with its timeout disabled; the caller's support is learnt
                                    // from the source side's SDP.
                                    if (0 <= posCandidateAttr) {
                                        param |= 1L;
                                        if (!stat.flagICEuseRTP) {
                                            if (senderStat.bSrc) {
                                                // to get the info from the Caller: request packet
                                                stat.bUACsupportsICE = true;
                                            } else if (stat.bUACsupportsICE) {
                                                if (stat.flagICEcloseRTP) {
                                                    // close RTPex because ICE is used at both UA
                                                    try {
                                                        RTPex rSender = rtp.getSender();
                                                        rtp.toDie();
                                                        senderStat.tblRtpex.remove(rtp);
                                                        if (0 == senderStat.tblRtpex.size()) {
                                                            senderStat.tblRtpex = null;
                                                        }
                                                        if (null != rSender) {
                                                            rSender.toDie();
                                                            senderStat.other.tblRtpex.remove(rSender);
                                                            if (0 == senderStat.other.tblRtpex.size()) {
                                                                senderStat.other.tblRtpex = null;
                                                            }
                                                        }
                                                    } catch (Exception ide) {
                                                        log.println(stat.prefixLog + ":", ide, stat.loglevel, 8);
                                                    }
                                                    if (stat.bLoggingStatus) {
                                                        StringBuilder buf = new StringBuilder();
                                                        buf.append(stat.prefixLog).append(": Close RTPex because ICE is used at both UA: media=").append(dMedia.medianame);
                                                        log.filewriteln(buf.toString());
                                                    }
                                                } else {
                                                    // ICE instead, RTP-Timeout disabled
                                                    rtp.setSessionTimeOutTimer(0L);
                                                    RTPex rSender = rtp.getSender();
                                                    if (null != rSender) {
                                                        rSender.setSessionTimeOutTimer(0L);
                                                    }
                                                    if (stat.bLoggingStatus) {
                                                        StringBuilder buf = new StringBuilder();
                                                        buf.append(stat.prefixLog).append(": Disable RTP-timeout because ICE is used at both UA: media=").append(dMedia.medianame);
                                                        log.filewriteln(buf.toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // parse media parameter $a=rtcp-mux, build parameter for RTCP-MUX
                                    if (null != dMedia.getValue("a=rtcp-mux")) {
                                        param |= 2L;
                                    }
                                    long outparam = param;                          // returned parameters
                                    // parse media parameter $a=rtcp, store the address-port RTCP destination
                                    AddrPort apRTCPdest = null;
                                    String pvalue = dMedia.getValue("a=rtcp:");
                                    if (null != pvalue) {
                                        try {
                                            int posSP = StrUtil.indexOfOneOf(pvalue, " \t");
                                            if (0 < posSP) {    // "a=rtcp:port IN IP4 addr"
                                                String[] tokens = StrUtil.splitOneOf(pvalue, " \t");
                                                apRTCPdest = new AddrPort(tokens[3], Integer.parseInt(tokens[0].substring(7)));
                                            } else {            // "a=rtcp:port"
                                                apRTCPdest = new AddrPort(rtpAddr, Integer.parseInt(pvalue.substring(7)));
                                            }
                                        } catch (Exception ex) {
                                            if (stat.bLoggingStatus) {
                                                StringBuilder buf = new StringBuilder();
                                                buf.append(stat.prefixLog).append(": SDP: parse error: ").append(pvalue);
                                                log.filewriteln(buf.toString());
                                            }
                                        }
                                        // remove-a
                                        dMedia.removeValue("a=rtcp:");
                                    }
                                    // The relay target is updated only when the address or port
                                    // changed, for IPv6 with the scope of the interface that
                                    // selects that address. setTarget returns the parameters the
                                    // relay accepted.
                                    if (0 < idRawRTP) {
                                        AddrPort apDest = rtp.getTarget(); // Current RTP target (Remote side)
                                        if ((null == apDest) // first time
                                                || (idRawRTP != apDest.port) || !rtpAddr.equals(apDest.getInetAddr())) {
                                            // Make new target to use if IPadr or port changed
                                            if (rtpAddr instanceof Inet6Address) {
                                                IFstat ifStat = AddressSelector.getSource(rtpAddr);
                                                if (null != ifStat) {
                                                    AddrPort ap = new AddrPort(rtpAddr, idRawRTP);
                                                    ap.setScopeID(((Inet6Address) ifStat.addr).getScopeId());
                                                    outparam = rtp.setTarget(ap, apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                                } else {
                                                    outparam = rtp.setTarget(new AddrPort(rtpAddr, idRawRTP), apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                                }
                                            } else {
                                                outparam = rtp.setTarget(new AddrPort(rtpAddr, idRawRTP), apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                            }
                                        }
                                    }
                                    if (stat.bLoggingStatus) {
                                        StringBuilder buf = new StringBuilder();
                                        buf.append(stat.prefixLog).append(": RTPparam: IN=").append(Long.toBinaryString(param));
                                        buf.append("  OUT=").append(Long.toBinaryString(outparam));
                                        log.filewriteln(buf.toString());
                                    }
                                    // If some parameter was changed....
                                    if (outparam != param) {
                                        int iBfIN = (0 != (param & 1L)) ? 1 : 0;
                                        int iAfOUT = (0 != (outparam & 1L)) ? 1 : 0;
                                        if ((iBfIN != iAfOUT) && (0 == iAfOUT)) {
                                            // Should remove ICE attribute coming from the remote party
                                            stat.flagICEattrRemove = true;
                                        }
                                        // change a=rtcp-mux
                                        iBfIN = (0 != (param & 2L)) ? 1 : 0;
                                        iAfOUT = (0 != (outparam & 2L)) ? 1 : 0;
                                        if (iBfIN != iAfOUT) {
                                            if (0 != iAfOUT) {
                                                dMedia.addValue('a', "a=rtcp-mux");
                                            } else {
                                                dMedia.removeValue("a=rtcp-mux");
                                            }
                                        }
                                    }
                                }
                                // set on-hold mode
                                rtp.setOnHold(bOnHold);
                            } else if ((null != rtpPort) && (0 < posEnd)) {
                                // ordinaly routing
                                StringBuilder buf = new StringBuilder(value.length() + 5);
                                buf.append(value.substring(0, pos));
                                buf.append(rtpPort);
                                buf.append(value.substring(posEnd));
                                dMedia.replaceValue('m', buf.toString());
                            }
                        }
                        if (stat.flagICEaddInterfaceAsCndidate) {
                            // update (REWRITE) $a=cadidate:
                            if (0 <= posCandidateAttr) {
                                StringBuilder buf = new StringBuilder();
                                buf.append("a=candidate:0 1 udp 1 ");   // foundation of TURN-candidate: 0
                                String val = dMedia.getValue('c');
                                if (null == val) {
                                    val = dSession.getValue('c');
                                }
                                if (null != val) {
                                    // the part of $c after network type and address type
                                    buf.append(val.substring(val.indexOf(' ', val.indexOf(' ') + 1) + 1));
                                } else {
                                    buf.append(senderStat.other.strIFadr);
                                }
                                buf.append(' ');
                                if (null != rtp) {
                                    buf.append(rtp.getPortMapped());
                                } else {
                                    buf.append(port);
                                }
                                buf.append(" typ relay");
                                dMedia.add(posCandidateAttr, buf.toString());
                            }
                        } else if (stat.flagICEattrRemove) {
                            // In case of ICE, possibility to remove ICE-attribute
                            if (0 <= posCandidateAttr) {
                                dMedia.removeValue("a=candidate:");
                            }
                            dMedia.removeValue("a=remote-candidates");

                            dSession.removeValue("a=ice-lite");
                            dMedia.removeValue("ice-mismatch");
                            dSession.removeValue("a=ice-pwd");
                            dMedia.removeValue("a=ice-pwd");
                            dSession.removeValue("a=ice-ufrag");
                            dMedia.removeValue("a=ice-ufrag");

                            dSession.removeValue("a=ice-options");
                        } else if (stat.flagICEattrReplace) {
                            // In case of ICE, possibility to find and modify ICE-attribute
                            try {
                                // flagICEattrReplace rewrites the first UDP candidate whose port
                                // matches the media port and whose address equals the connection
                                // address. A "<$if:x>" address is unwrapped first. Tokens 0 to 3
                                // are kept, then the connection address, the relay port and tokens
                                // from 6 on.
                                String arr[] = dMedia.getValueArry("a=candidate:");
                                for (int i = 0; i < arr.length; i++) {
                                    String[] tokens = StrUtil.splitOneOf(arr[i], " \t");
                                    // (0="a=candidate:1"), (4=address), (5=port)
                                    // check if UDP-PORT matched
                                    if ((tokens.length > 5) && tokens[5].equals(port)
                                            // protocol: (2="UDP")
                                            && (3 == tokens[2].length())
                                            && (('U' == tokens[2].charAt(0)) || ('u' == tokens[2].charAt(0)))
                                            && (('D' == tokens[2].charAt(1)) || ('d' == tokens[2].charAt(1)))
                                            && (('P' == tokens[2].charAt(2)) || ('p' == tokens[2].charAt(2)))) {

                                        // handle "<$if:addr>" given by a UA
                                        String xHostAdr = tokens[4];
                                        if (stat.flagContentVariable) {
                                            if (xHostAdr.startsWith("<$if:")) {
                                                int lastChar = xHostAdr.length() - 1;
                                                if ('>' == xHostAdr.charAt(lastChar)) {
                                                    xHostAdr = xHostAdr.substring(5, lastChar);
                                                }
                                            }
                                        }
                                        // found UDP candidate line
                                        if (null != cnAddrMedia && cnAddrMedia.getHostAddress().equals(xHostAdr)) {
                                            // candidate address matches the address of $c
                                            dMedia.removeValue("a=candidate:");
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(tokens[0]).append(' ');
                                            buf.append(tokens[1]).append(' ');
                                            buf.append(tokens[2]).append(' ');
                                            buf.append(tokens[3]).append(' '); // skip the address token
                                            String val = dMedia.getValue('c');
                                            if (null == val) {
                                                val = dSession.getValue('c');
                                            }
                                            if (null != val) {
                                                // the part of $c after network type and address type
                                                buf.append(val.substring(val.indexOf(' ', val.indexOf(' ') + 1) + 1));
                                            } else {
                                                buf.append(senderStat.other.strIFadr);
                                            }
                                            buf.append(' ');
                                            if (null != rtp) {
                                                buf.append(rtp.getPortMapped());
                                            } else {
                                                buf.append(port);
                                            }
                                            for (int k = 6; k < tokens.length; k++) { // skip the port token
                                                buf.append(' ');
                                                buf.append(tokens[k]);
                                            }
                                            dMedia.addValue('a', buf.toString());
                                            break; // only once at the first UDP candidate line
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (stat.bLoggingStatus) {
                                    StringBuilder buf = new StringBuilder();
                                    buf.append(stat.prefixLog).append(": Exception from the candidate replacement: ");
                                    log.filewriteln(buf.toString());
                                    log.println(ex, stat.loglevel, 16);
                                }
                            }
                        }
                    }
                }
            }
        }
        if ((null != senderStat.tblRtpex) && (stat.flagRemoveRTPexNotInUse)) {
            senderStat.tblRtpex.removeNotInUse();
        }
    }


    // last of the chain of sessions, linked through ssExPrev



    private void replacePayload(SIPpacket packet, Sdp content,
                                SessionStat ssi) throws Exception {
        // Only requests are changed; a response keeps the answer the far side chose.
        if (packet.sign != SIPpacket.SIGN_REQUEST || content.tblDescMedia == null) return;

        int nMedia = content.tblDescMedia.size();

        for (int i = 0; i < nMedia; i++) {
            MediaDescription mediaDesc = content.tblDescMedia.get(i);
            String pt;
            if (mediaDesc == null) {
                continue;
            } else if ("audio".equals(mediaDesc.medianame)) {
                pt = ssi.payloadTypesAudio;
            } else if ("video".equals(mediaDesc.medianame)) {
                pt = ssi.payloadTypesVideo;
            } else {
                StringBuilder sbDebug = new StringBuilder(mediaDesc.medianame
                        .length() + 20);
                sbDebug.append("net.rtp.");
                sbDebug.append(mediaDesc.medianame);
                sbDebug.append(".payloadtype");
                pt = ssi.env.getStr(sbDebug.toString());
            }
            if (pt == null) continue;
            pt = pt.trim();
            if (pt.length() <= 0) continue;

            // replace payload list of m line
            String line = mediaDesc.getValue('m');
            if (line != null) {
                String[] params = StrUtil.splitOneOf(line, " \t=");
                int idx = line.indexOf(params[3]);
                if (idx > 0) {
                    mediaDesc.replaceValue('m', line.substring(0,
                            idx + params[3].length() + 1)
                            + pt);
                }
            }
            // add missing a=rtpmap lines
            String[] payloads = StrUtil.split(pt, ' ');
            for (int j = 0; j < payloads.length; j++) {
                StringBuilder sbDebug = new StringBuilder(payloads[j].length() + 10);
                sbDebug.append("a=rtpmap:");
                sbDebug.append(payloads[j]);
                sbDebug.append(' ');
                String key = sbDebug.toString();
                if (mediaDesc.getValue(key) == null) {
                    try {
                        String val = PayloadTypes
                                .getPayloadTypeName(Integer.parseInt(payloads[j]));
                        if (val != null) {
                            mediaDesc.addValue('a', key + val);
                        }
                    } catch (Exception ignore) {
                    }

                }
            }
        }
    }

    // REPLACE Connect Info returns the instance of the retrieved SDP
    // ip-address object.
    private InetAddress replaceSDPConnectInfo(SdpDescription sd,
                                              SessionStat ssi, ClientStat csDst, SIPpacket packet,
                                              String szAlternateIFadr) throws Exception {
        // An X-SDP-C header overrides the address found in the body, and the body is then left
        // unchanged.
        String str = packet.header.get("X-SDP-C", "x-sdp-c");
        if (str != null) {
            return InetAddress.getByName(str);
        }
        InetAddress ia = null;
        str = sd.getValue('c');
        if (str != null) {
            String[] tokens = StrUtil.split(str, ' ');
            if (tokens.length >= 3) {
                String strAdr = tokens[2];
                str = null;
                // A "/ttl" suffix on the address is cut off and re-appended after rewriting.
                // "<$if:...>" is unwrapped and the other side's interface is used.
                int idx = strAdr.indexOf('/');
                if (idx > 0) {
                    str = strAdr.substring(idx);
                    strAdr = strAdr.substring(0, idx);
                }
                String strIFadr = null;
                if (ssi.flagContentVariable && strAdr.startsWith("<$if:")) {
                    if (strAdr.charAt(strAdr.length() - 1) == '>') {
                        strAdr = strAdr.substring(5, strAdr.length() - 1);
                        strIFadr = csDst.other.strIFadr;
                    }
                }
                if (!strAdr.equals("0.0.0.0")
                        && !strAdr.endsWith(".invalid")) {
                    ia = InetAddress.getByName(strAdr);
                    if (strIFadr == null) strIFadr = detectBestAddr4RTP(ssi, csDst, packet.apRemote, ia, szAlternateIFadr);
                    if (strIFadr != null) {
                        StringBuilder sbDebug = new StringBuilder(7 + strIFadr.length() + (str != null ? str.length() : 0));
                        if (AddressCommon.isIPv6Digits(strIFadr)) {
                            sbDebug.append("c=IN IP6 ");
                            sbDebug.append(AddressCommon.removeBracket(strIFadr));
                        } else {
                            sbDebug.append("c=IN IP4 ");
                            sbDebug.append(strIFadr);
                        }
                        if (str != null) {
                            sbDebug.append(str);
                        }
                        sd.replaceValue('c', sbDebug.toString());
                    }
                }
            }
        }
        return ia;
    }

    String detectBestAddr4RTP(SessionStat ssi, ClientStat csDst,
                              AddrPort apRemote, InetAddress defaultAddr, String szAlternateIFadr)
            throws Exception {
        // A relay side always advertises the relay interface; an explicit RTP interface comes
        // next; without flagRepSDPaddr the address is kept.
        if (csDst.tblRtpex != null) {
            //rtpex=1
            return csDst.other.strIFadr;  //<- IP address of RTPproxy listener is: ClientStat.other.strIFadr
        } else if (szAlternateIFadr != null) {
            return szAlternateIFadr;
        } else if (!ssi.flagRepSDPaddr) {
            return null;
        }

        boolean isGlobalI = AddressCommon.isGlobalAddress(defaultAddr);
        boolean isLocalI = isLocalHost(defaultAddr, csDst);
        boolean isGlobalR = apRemote.isGlobalAddress();
        boolean isLocalR = isLocalHost(apRemote, csDst);

        InetAddress localAddress = null;
        // The remote global with a private SDP address uses the packet source, when far NAT
        // replacement is on or the two sides' contacts differ. The remote private with this host's
        // global SDP address uses the source, when the other contact is private. Any SDP address
        // on this host uses the other side's interface. An address equal to the current one gives
        // null.
        if (isGlobalR && !isLocalR && !isGlobalI) {
            // remote is global, SDP address is private
            if (ssi.flagRepSDPaddrFarNAT || !(csDst.other.apContact.szAddr.equals(csDst.apContact.szAddr))) {
                localAddress = apRemote.getInetAddr();
            }
        } else if (!isGlobalR && !isLocalR && isGlobalI && isLocalI) {
            // remote is private, SDP address is a global one of this host
            if (!(csDst.other.apContact.isGlobalAddress())) {
                localAddress = apRemote.getInetAddr();
            }
        } else if (isLocalI) {
            // SDP address is one of this host: use the interface of the other side
            localAddress = csDst.other.apIF.getInetAddr();
        }

        if (!defaultAddr.equals(localAddress) && localAddress != null) {
            return localAddress.getHostAddress();
        } else {
            return null;
        }
    }


    // dispose RTP proxy session
    public void toDieRTP(SessionStat ssi) {
        // Relays only receive pre-close here; closeRTPsessions closes them fully when the session
        // is closed.
        if (ssi.csSrc != null) {
            if (ssi.csSrc.tblRtpex != null) {
                try {
                    ssi.csSrc.tblRtpex.doPreClose();
                } catch (Throwable tex) {
                }
            }
        }
        if (ssi.csDst != null) {
            if (ssi.csDst.tblRtpex != null) {
                try {
                    ssi.csDst.tblRtpex.doPreClose();
                } catch (Throwable tex) {
                }
            }
        }
    }

    // dispose RTP proxy session
    synchronized public void toDieRTP() {
        // Holds the instance lock so the chain cannot change during the walk from the tail.
        SessionStat ssi = ssExLast;
        while (ssi != null) {
            toDieRTP(ssi);
            ssi = ssi.ssExPrev;
        }
    }

    // dispose
    @Override
    public void toDie() {
        // stop RTP traffic
        toDieRTP();
        // Media is stopped before the base class shuts the thread down.
        super.toDie();
    }

    // prepare for death
    public void toOnDeathbed(SessionStat ssi) {
        // Ends a session from outside. With the result still open, the mirroring pair is told to
        // disconnect first. A spiral hop hands over to the first session when
        // bSpiralRemoveFromInit is set; otherwise the result becomes a system disconnect.
        if (ssi == null || ssi.ssph == null)
            return;
        try {
            if (ssi.ssph.result == SessionPhase.RESULT_UNDEFINED) {
                try {
                    sendMidSessionControl(ssi, "disconnect");
                } catch (Throwable thx) {
                }
                if (ssi.ssSpiralPrev != null && listener.bSpiralRemoveFromInit) {
                    // spiral: delegate to the first session
                    SessionStat ssiq = ssi.getFirstSessionStat();
                    ssiq.toOnDeathbed(); // re-entrance
                } else {
                    ssi.ssph.result = SessionPhase.RESULT_SYS_DIS;
                    if (ssi.bLoggingStatus) {
                        try {
                            StringBuilder sbFile = new StringBuilder();
                            sbFile.append(ssi.prefixLog);
                            sbFile.append(": termination: reason=disconnect: ");
                            sbFile.append(StrDate.dateSimple());
                            log.filewriteln(sbFile.toString());
                        } catch (Exception e) {
                        }
                    }
                    // Without any response, the caller gets 603 and the session lingers as a
                    // zombie for 64 times T1. With provisional only, the caller gets 603 and the
                    // callee side is terminated. After a final response, only the plugin's
                    // termination is sent. Then final phase and RTP pre-close.
                    if (ssi.ssph.phase < ssi.ssph.timeOut.length - 1) {
                        // SS still alive
                        if (!ssi.bRecvRes) { // response has not arrived at caller side
                            try {
                                ssi.ssph.error = 603;
                                sendResponse(ssi, ssi.csSrc, ssi.packetInitial, ssi.ssph.error, null, null);
                            } catch (Exception ex) {
                                try {
                                    log.println(ssi.prefixLog + ":", ex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                            becomeZombie(ssi);
                            ssi.ssph.timeOut[ssi.ssph.timeOut.length - 1] = 64L * ssi.timerT1;
                        } else if (!ssi.bRecvFinalRes) { // final response has not arrived at caller side
                            try {
                                ssi.ssph.error = 603;
                                sendResponse(ssi, ssi.csSrc, ssi.packetInitial, ssi.ssph.error, null, null);
                            } catch (Exception ex) {
                                try {
                                    log.println(ssi.prefixLog + ":", ex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                            try {
                                ssi.ssplg.sendTerminate();
                            } catch (Throwable tex) {
                                try {
                                    log.println(ssi.prefixLog + ":", tex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }

                        } else {
                            try {
                                ssi.ssplg.sendTerminate();
                            } catch (Throwable tex) {
                                try {
                                    log.println(ssi.prefixLog + ":", tex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                        }
                        changePhaseFinal(ssi);
                        toDieRTP(ssi);
                    }
                }
            } else {
                // A decided result with a zero timeout gets 1 ms, because getSessionStatComing
                // skips sessions whose current timeout is 0. The receive is interrupted so the
                // deadline is picked up immediately.
                if (ssi.ssph.timeOut[ssi.ssph.phase] == 0L) {
                    // set minimum timeout to wake up the receiver
                    ssi.ssph.timeOut[ssi.ssph.phase] = 1L;
                    interruptReceive();
                }
                interrupt();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public synchronized void toOnDeathbed() {
        // Closed threads are skipped; otherwise every session gets toOnDeathbed from the tail
        // backward, under the instance lock.
        if (bClosed) {
            return;
        }
        SessionStat ssi = ssExLast;
        while (ssi != null) {
            toOnDeathbed(ssi);
            ssi = ssi.ssExPrev;
        }
        super.toOnDeathbed();
    }

    public void changePhaseFinal(SessionStat ssi) {
        // The pending request record is cancelled even when no phase object exists. The final
        // phase is the last timeout index, so an array of 7 entries gives phase 6.
        if (ssi.recRequestW4R != null) {
            ssi.recRequestW4R.cancelRequest();
            ssi.recRequestW4R = null;
        }
        if (ssi.ssph == null)
            return;
        try {
            changePhase(ssi, ssi.ssph.timeOut.length - 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same lock as chain edits. A request for phase 1 when phase 2 is current does
     * nothing.
     */
    synchronized public void changePhase(SessionStat ssi, int phase) {
        if (ssi.ssph == null) {
            return;
        }
        if (ssi.ssph.phase < phase) // only move forward
            changePhaseForce(ssi, phase);
    }

    /**
     * Bypasses the forward-only rule; the retry path uses it to restart at phase 0.
     */
    synchronized public void changePhaseForce(SessionStat ssi, int phase) {
        if (ssi.ssph != null) {
            if (ssi.bLoggingSystem)
                try {
                    StringBuilder sbFile = new StringBuilder();
                    sbFile.append(ssi.prefixLog);
                    sbFile.append(": phase=");
                    sbFile.append(phase);
                    sbFile.append(": ");
                    sbFile.append(ssi.ssplg.getPhasePhrase(phase));
                    if (ssi.ssph.bZombie) {
                        sbFile.append(" (zombie)");
                    }
                    log.filewriteln(sbFile.toString());
                } catch (Exception e) {
                }
            try {
                // Entering the final phase stops retransmission of the initial request, and
                // phaseLast records the phase being left.
                if (phase == ssi.ssph.timeOut.length - 1 && ssi.idResendInitPacket != null) {
                    clearResendStat(ssi.idResendInitPacket);
                    ssi.idResendInitPacket = null;
                    if (ssi.phaseLast != phase)
                        ssi.phaseLast = ssi.ssph.phase;
                }
                ssi.ssph.changePhase(phase);
            } catch (Exception ex) {
            }
        }
        // Always interrupts the receive so runImple recalculates the nearest deadline for the new
        // timeouts.
        interruptReceive();
    }

    public void becomeZombie(SessionStat ssi) {
        // A session becomes a zombie once; repeated calls return before logging or notifying the
        // plugin again.
        if (ssi.ssph == null || ssi.ssph.bZombie)
            return;
        if (ssi.bLoggingSystem) {
            try {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                sbFile.append(": status: Zombie at ");
                sbFile.append(ssi.ssplg.getPhasePhrase(ssi.ssph.phase));
                log.filewriteln(sbFile.toString());
            } catch (Exception e) {
            }
        }
        ssi.ssph.bZombie = true;
        try {
            ssi.ssplg.procZombie();
        } catch (Throwable ex) {
            // ignore
        }
    }

    //return true if looping is detected
    private boolean checkLoop(SIPpacket packet, String branch) {
        // True when a Via contains "branch=" followed by the given branch past its first
        // character.
        Enumeration eHeader = packet.header.elements();
        Object val = null;
        String name = "via";
        String param = "branch=" + branch;
        SIPheadVal entryH;
        while (eHeader.hasMoreElements()) {
            entryH = (SIPheadVal) eHeader.nextElement();
            if (entryH != null && name.equals(entryH.name)) {
                if (entryH.val.indexOf(param) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isThisListener(AddrPort ap, ClientStat csDst) {
        // True for the router's private client address with this interface's port when mapped.
        // Otherwise true when the address matches either side's interface with the listen port,
        // listen port plus one, interface port or initial port, or when the listener's util
        // reports a local address.
        if (csDst.bMappedRouter && ap.port == csDst.apIF.port
                && Util.routerCtrl != null
                && Util.routerCtrl.iaClientPrivate != null
                && ap.szAddr.equals(Util.routerCtrl.szClientPrivate)) {
            return true;
        } else if ((ap.szAddr.equals(csDst.apIF.szAddr)
                && (ap.port == portListen
                || ap.port == portListen + 1
                || ap.port == csDst.apIF.port
                || ap.port == csDst.portInit
        ))
                || (ap.szAddr.equals(csDst.other.apIF.szAddr)
                && (ap.port == portListen
                || ap.port == portListen + 1
                || ap.port == csDst.other.apIF.port
                || ap.port == csDst.other.portInit))
                ||  // MSR loop over the InterDomainRouter
                listener.util.isLocalHostEx(ap, this, csDst.trancon)) {
            return true;
        } else {
            return false;
        }
    }


    // true if the address belongs to this host
    private boolean isLocalHost(InetAddress ia, ClientStat csDst) {
        // True for either side's interface address or any address Util reports as this host.
        if (csDst.apIF.getInetAddr().equals(ia) || csDst.other.apIF.getInetAddr().equals(ia) || Util.isLocalHost(ia)) {
            return true;
        } else {
            return false;
        }
    }

    // true if the address belongs to this host
    private boolean isLocalHost(AddrPort ap, ClientStat csDst) {
        if (csDst.apIF.equalsInetAddr(ap) || csDst.other.apIF.equalsInetAddr(ap) || Util.isLocalHost(ap.getInetAddr())) {
            return true;
        } else {
            return false;
        }
    }

    // returns the session chained last, or null when none is chained
    public SessionStat getSessionStat() {
        // Returns the tail, the most recently created session still linked.
        return ssExLast;
    }

    // returns the session whose timeout expires first and sets its wait time
    synchronized private SessionStat getSessionStatComing() {
        // Scans every session with a running timeout and picks the earliest expiry. Its wait is
        // measured from now and clamped to 1 ms, so a deadline 250 ms away gives 250 and one
        // already past gives 1.
        long tiOutMin = Long.MAX_VALUE;
        long tiOut = Long.MAX_VALUE;
        SessionStat ssi = ssExLast;
        SessionStat ssiMin = null;
        while (ssi != null) {
            if (ssi.ssph != null && ssi.ssph.phase >= 0 && ssi.ssph.timeOut[ssi.ssph.phase] > 0) {
                tiOut = ssi.getTimeoutExpire();
                if (tiOut < tiOutMin) {
                    tiOutMin = tiOut;
                    ssiMin = ssi;
                }
            }
            ssi = ssi.ssExPrev;
        }
        if (ssiMin != null) {
            ssiMin.timeWait = tiOutMin - System.currentTimeMillis();
            if (ssiMin.timeWait <= 0L)
                ssiMin.timeWait = 1L;
            return ssiMin;
        } else {
            return null;
        }
    }

    /**
     * Keeps response tracking in step even on a mirroring secondary, which skips only the actual
     * send. Outgoing requests are recorded in the server-side table under their CSeq.
     */
    public void sendSipPacket(SessionStat ssi, ClientStat csDst, SIPpacket packet, AddrPort ap) throws Exception {
        boolean flagSent = listener.mirroring == null || listener.mirroring.bPrimary; // do not send if secondary
        if (csDst != null) {
            if (packet.sign == SIPpacket.SIGN_REQUEST) {
                if (packet.hashrequest == SIPheader.REQ_ACK) {
                    ssi.bRecvACK = true;
                    csDst.responseWaitACK = 0;
                    csDst.seqWaitACK = 0L;
                } else {
                    csDst.svside.tblWaitResponse.put(packet.header.get("CSeq", "cseq"), new RequestPacketStat(packet));
                }
            } else {
                String cseq = packet.header.get("CSeq", "cseq");
                int replaceResCodeTo = ssi.env.getInt("rescode." + packet.responsecode, -1);
                if (replaceResCodeTo > 0) {
                    packet.putRequestLine(replaceResCodeTo);
                }
                // A final response to a waiting request removes it. For INVITE it also sets the
                // ACK wait, registers a KeyStat with the callee tag and, with bAcctStopOnFailure,
                // sends accounting stop for errors of 400 and above.
                if (csDst.tblWaitResponse.get(cseq) != null && packet.responsecode >= 200) {
                    csDst.tblWaitResponse.remove(cseq);
                    if (packet.hashrequest == SIPheader.REQ_INVITE) {
                        csDst.svside.responseWaitACK = packet.responsecode;
                        csDst.svside.seqWaitACK = packet.seqnum;
                        String calleeTag = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
                        addNewKeyStat(ssi, csDst.other, csDst.callid, calleeTag, ssi.packetInitial.aor, csDst.hopSpiral);
                        if (listener.bAcctStopOnFailure && packet.responsecode >= 400) {
                            RadiusAcct.sendStop(ssi, ((InviteSession) ssi.ssplg).eventStat, packet);
                        }
                    }
                }
            }
        }
        if (flagSent) {
            packet.ssi = ssi;
            if (csDst != null) {
                packet.trancon = csDst.trancon;
            }
            try {
                // A transport error on send returns quietly, skipping the debug log and the
                // timestamp.
                super.sendSipPacket(packet, ap);
            } catch (SIPtransportException e) {
                return;
            }
        }
        if (ssi != null) {
            if (ssi.bLoggingDebug) {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                if (!flagSent) {
                    sbFile.append(": mirroring");
                }
                sbFile.append(": send: to=");
                if (csDst != null) {
                    sbFile.append((csDst.bSrc ? ("UAC:") : ("UAS:")));
                }
                sbFile.append(ap.toString());
                sbFile.append('(');
                sbFile.append((csDst != null ? (csDst.transport) : ("UDP")));
                sbFile.append(')');
                sbFile.append(packet.packetDump());
                log.filewriteln(sbFile.toString());
            }
            ssi.ssph.timeLast = System.currentTimeMillis();
        }
    }

    public void sendResponse(SessionStat ssi, ClientStat csTo, SIPpacket requestPacket, int responseCode, String reasonPhrase, Content content) throws Exception {
        // Closed sessions send nothing. The response carries the tag this relay uses toward that
        // side, and goes to the address the request asked responses to use.
        if (ssi.bClosed) {
            return;
        }
        SIPpacket packetRes;
        packetRes = requestPacket.composeResponse(responseCode, reasonPhrase, content, null, csTo.svside.tag);
        sendSipPacket(ssi, csTo, packetRes, packetRes.apResponsable);
    }

    protected KeyStat addNewKeyStat(SessionStat ssi, ClientStat csFrom) {
        // The key uses the replaced contact when there is one, otherwise the bare contact URI;
        // without either, no key is added.
        String aor = (csFrom.uriReplacedContact != null ? csFrom.uriReplacedContact : SIPprotocol.getUri(csFrom.uriContact));
        if ((aor) != null) {
            return addNewKeyStat(ssi, csFrom, csFrom.other.callid,
                    (ssi.flagReplaceUniqCallID ? (csFrom.other.svside.tag) : csFrom.tag),
                    aor, csFrom.other.hopSpiral);
        } else {
            return null;
        }
    }

    protected KeyStat addNewKeyStat(SessionStat ssi, ClientStat csFrom, String callid2, String fromtag, String aor2, int hop) {
        // A key code is registered only when it differs from both the side's current and base
        // codes. The first one registered becomes the base code used for branch ids and kc
        // parameters, and the KeyStat is returned even when not registered.
        int keycode = SIPpacket.getKeyCode(hop, aor2, fromtag);
        KeyStat ks = new KeyStat(callid2, ssi.hashMethodOutsideDialog, keycode);
        if (keycode != csFrom.keycode && keycode != csFrom.keycodeBase) {
            if (listener.bLogKeyStat) {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                if (listener.tblSession.get(ks) == null) {
                    sbFile.append(": KS:NEW: ");
                } else {
                    sbFile.append(": KS:UPDATE: ");
                }
                sbFile.append(hop);
                sbFile.append('/');
                if (fromtag != null) {
                    sbFile.append(fromtag);
                }
                sbFile.append('/');
                sbFile.append(aor2);
                sbFile.append(" = ");
                sbFile.append(ks.toString());
                if (csFrom.bSrc) {
                    sbFile.append("/DS\n\n");
                } else {
                    sbFile.append("/SD\n\n");
                }
                log.filewrite(sbFile.toString());
            }
            csFrom.keycode = keycode;
            if (csFrom.keycodeBase == 0)
                csFrom.keycodeBase = keycode;
            listener.tblSession.put(ks, ssi);
        }
        return ks;
    }

    public void sendFinalResponse(int error, String reason, SessionStat ssi, ClientStat csFrom, SIPpacket packet, boolean weakReq) throws Exception {
        // weakReq becomes bChangeFinal, and zombie handling stays off.
        sendFinalResponse(error, reason, ssi, csFrom, packet, weakReq, false);
    }






	public void sendFinalResponse(int code, String phrase, SessionStat ss,
				ClientStat cs, SIPpacket spUpper, boolean bChangeFinal,
				boolean bChangeZombie) throws Exception {

		if (ss.bClosed) return;
		
		// Only requests other than ACK are answered. With bChangeFinal, a still-open session fails
		// with the code and phrase, then becomes a zombie for 64 times T1 or is marked as having
		// its final response.
		if (spUpper.sign == SIPpacket.SIGN_REQUEST &&
		    spUpper.hashrequest != SIPheader.REQ_ACK) {
			sendResponse(ss, cs, spUpper, code, null, null);
			if (bChangeFinal) {
				if (ss.ssph.result == SessionPhase.RESULT_UNDEFINED) {
					changePhaseFinal(ss);
					ss.ssph.setResultPhrase(phrase);
					ss.ssph.result = SessionPhase.RESULT_FAILURE;
					ss.ssph.error = code;
					if (bChangeZombie) {
						becomeZombie(ss);
						ss.ssph.timeOut[ss.ssph.timeOut.length-1] =
										64L*ss.timerT1;
					} else {
						ss.bRecvFinalRes = true;
					}
				}
			}
		}

	}


	protected void addSessionTransport(SIPtransportConnection con,
												SessionStat ss) {
		// A connection reports the session id once; only on a new registration does the session
		// listen to it.
		if (con != null) {
			if (con.addSession(Long.toString(ss.sid))) {
				ss.addListener(con);
				if (ss.bLoggingDebug) {
					StringBuilder buf = new StringBuilder();
					buf.append(ss.prefixLog);
					buf.append(": Transport-Listener-cnt=");
					buf.append(ss.countListeners());
					buf.append("\r\n");
					log.filewriteln(buf.toString());
				}
			}
		}
	}

	public String composeBranchID(SIPpacket sp, SessionStat ss, 
													ClientStat cs) {
		// The base key code keeps branch ids stable across contact changes, and the hop count is
		// one past this side's spiral hop.
		int keycode = (cs.keycodeBase != 0) ? cs.keycodeBase : cs.keycode;
		return composeBranchID(sp, ss, cs, keycode, cs.hopSpiral + 1);
	}
	
	public String composeBranchID(SIPpacket sp, SessionStat ss,
								ClientStat cs, int keycode, int hopSpiral) {
		String branch = sp.composeBranchIDListener(
					keycode, hopSpiral, ss.hashMethodOutsideDialog);
		// With flagViaDebug the branch gets ";sid=" and ";sh=" suffixes naming session and spiral
		// hop.
		if (!ss.flagViaDebug) return branch;
		StringBuilder buf = new StringBuilder(branch.length()+20-5);
		buf.append(branch);
		buf.append(";sid=");
		buf.append(ss.sid);
		buf.append(";sh=");
		buf.append(hopSpiral);
		return buf.toString();
	}

	/*
	 * Replaces a loopback sent-by address in the Via headers with the
	 * interface address of the other side.
	 */
	private void replaceVia(SessionStat ss, ClientStat cs, 
						SIPpacket sp) throws Throwable {

		Enumeration e = sp.header.elements();
		SIPheadVal sh = null;
		String name = "via";
		while (e.hasMoreElements()) {
			sh = (SIPheadVal)e.nextElement();
			if (sh == null || !name.equals(sh.name)) continue;
			try {
				String transport = null;
				String adr = null;
				String end = null;
				int start = 0;
				int end0 = 0;
				if ((end0=sh.val.indexOf('/')) > 0 &&
					(start=sh.val.indexOf('/',end0+1)) > 0 &&
					(end0=sh.val.indexOf(' ',start + 1)) > 0) {
					transport = sh.val.substring(start+1, end0);
					start = end0+1;
					transport = transport.toUpperCase();
				} else continue;
				if ((end0 = sh.val.indexOf(';', start)) > 0) {
					adr = sh.val.substring(start, end0);
					end = sh.val.substring(end0);
				} else {
					adr = sh.val.substring(start);
				}
				adr = adr.trim();
				end0 = adr.indexOf("127.0.0.1");
				if (end0 < 0) {
					end0 = adr.indexOf("localhost");
					if (end0 < 0) continue;
				}
				StringBuilder buf = new StringBuilder(
								cs.other.strIFadr.length()+12);
				buf.append("SIP/2.0");
				buf.append('/');
				buf.append(transport);
				buf.append(' ');
				buf.append(cs.other.strIFadr);
				if ((end0=adr.indexOf(':')) > 0) {
					buf.append(adr.substring(end0));
				}
				if (end != null) buf.append(end);
				sh.val = buf.toString();
			} catch (Throwable t) {
				log.print(t, loglevel, 8);
				if (t instanceof IllegalArgumentException) throw t;
			}
		}
	}


	/**
	 * Defaults the parameter to none.
	 */
	public void sendMidSessionControl(SessionStat ss, String command)
												throws Exception {
		sendMidSessionControl(ss, command, null);
	}

	public void sendMidSessionControl(SessionStat ss, String command, 
											String param) throws Exception {
		// Only a mirroring primary with a pair address sends. It builds a MIDCTRL request carrying
		// the command and the source's base key code, using the mirroring Call-ID and an
		// increasing sequence. Send errors are logged and not thrown.
		if (listener.mirroring != null && 
				listener.mirroring.bPrimary && 
						listener.mirroring.apPair != null) {
			if (ss.bLoggingDebug) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": mid-session control: send: ");
				buf.append(command);
				log.filewriteln(buf.toString());
			}

			SIPpacket out = new SIPpacket(listener.tagListener);
			AddrPort apPair = listener.mirroring.apPair;
			AddrPort apIF = listener.mirroring.apIF;
			StringBuilder buf = new StringBuilder();
			buf.append("MIDCTRL");
			buf.append(' ');
			buf.append("sip:");
			buf.append(apPair.toString());
			buf.append(' ');
			buf.append("SIP/2.0");
			out.putRequestLine(buf.toString());
			out.header.add("From",
						"from", "sip:"+
										apIF.toString());
			out.header.add("To",
						"to", "sip:"+
										apPair.toString());
			out.header.add("Max-Forwards",
						"max-forwards", Integer.toString(SIPpacket.MAX_FORWARDS));
			out.header.add("Call-ID",
						"call-id", listener.mirroring.callid);
			out.header.add("X-Keycode",
						"x-keycode", 
								Integer.toString(ss.csSrc.keycodeBase));
			out.header.add("Command",
						"command", command);
			if (param != null) {
				out.header.add("Param",
								"param", param);
			}
			out.putCSeq(listener.mirroring.seqnum, "MIDCTRL");
			listener.mirroring.seqnum++;
			out.header.add(0, "Via", 
							"via", 
								SIPpacket.composeVia(apIF, out.calcBranchID()));
			try {
				sendSipPacketX(out, apPair, 0, 0, 0);
			} catch (Throwable t) {
				log.println(t, loglevel, 8);
			}
		}
	}

	/**
	 * Receives MIDCTRL from the pair. Only "disconnect" acts, ending the session here as on the
	 * primary.
	 */
	private void procMidSessionControl(SessionStat ss, SIPpacket sp) {
		String command = sp.header.get("Command", 
												"command");
		if (command != null) { 
			if (ss.bLoggingDebug) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": mid-session control: receive: ");
				buf.append(command);
				log.filewriteln(buf.toString());
			}
			sp.header.get("Param",
												"param");
			if (command.equals("disconnect")) {
				toOnDeathbed(ss);
			}
		}
	}

	private boolean checkRequestUri(SessionStat ss, ClientStat cs,
								SIPpacket sp, boolean bUseInitial) {
		// Without flagIgnoreWrongReqURI every URI passes. Otherwise the source's copy of the
		// initial request must match the initial URI. Other requests must match the replaced
		// contact, its original form or the initial URI, when a replaced contact exists.
		if (!ss.flagIgnoreWrongReqURI) return true;
		boolean ret = true;
		if (bUseInitial && cs.bSrc &&
			ss.packetInitial.seqnum == sp.seqnum) {
			/* Initial-Packetは初回のみチェックする */
			ret = sp.aor.equalsIgnoreCase(ss.packetInitial.aor);
		} else if (cs.other.uriReplacedContact != null && 
				   !SIPprotocol.isSameUriOmittedPort(sp.aor,
						cs.other.uriReplacedContact) &&
				   (cs.other.uriReplacedContactOrg == null ||
				   !SIPprotocol.isSameUriOmittedPort(sp.aor,
						cs.other.uriReplacedContactOrg)) &&
				   !sp.aor.equalsIgnoreCase(ss.packetInitial.aor)) {
			ret = false;
		}

		if (!ret) {
			if (ss.bLoggingSystem) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": failed: ignore ");
				buf.append(sp.requestmethod);
				buf.append(": invalid request-URI");
				log.filewriteln(buf.toString());
			}
		}
		return ret;
	}


	public SessionStat getLastSessionStat() {
		// Same tail as getSessionStat.
		return ssExLast;
	}

	/**
	 * Replaces "<$if:...>" variables in SDP session and media lines, in text bodies, or in raw
	 * bytes found to contain "<$".
	 */
	void replaceSDPcontentVariable(Content content, 
									SessionStat ss, ClientStat cs) {
		if (content instanceof Sdp) {
			Sdp sdp = (Sdp)content;
			if (sdp.descSession != null) {
				String val = null;
				for (int i=0, size=sdp.descSession.size(); i<size; i++) {
					val = (String)sdp.descSession.get(i);
					int pos = val.indexOf("<$");
					if (pos >= 0) {
						sdp.descSession.set(i, 
							replaceSDPcontentVariableSub(val, cs, pos));
					}
				}
			}
			if (sdp.tblDescMedia != null) {
				for (int i=0, sizeMedia=sdp.tblDescMedia.size(); 
												i<sizeMedia; i++) {
					MediaDescription media = sdp.tblDescMedia.get(i);
					if (media == null) continue;
					for (int k=0, sizeGroup=media.size(); 
												k<sizeGroup; k++) {
						String val = (String)media.get(k);
						int pos = val.indexOf("<$");
						if (pos >= 0) {
							media.set(k,
								replaceSDPcontentVariableSub(val, cs, pos));
						}
					}
				}
			}
		} else if (content instanceof TextContent) {
			((TextContent)content).setData(replaceSDPcontentVariableSub(
							((TextContent)content).toString(), cs, 0));
		} else {
			byte[] buf = content.getData();
			int pos = ByteUtil.indexOfBySimple(buf, byprefix, 0);
			if (pos >= 0) {
				content.setData(replaceSDPcontentVariableSub(
									new String(buf), cs, pos).getBytes());
			}
		}
	}
	/**
	 * Every match of ptnIfVariable becomes the other side's interface address; pos is not used for
	 * the replacement.
	 */
	private String replaceSDPcontentVariableSub(String val, ClientStat cs,
																int pos) {
		return ptnIfVariable.matcher(val).replaceAll(cs.other.strIFadr);
	}
}
