/*
 * Runs one SIP call as a user agent, either as caller (statSide 0) or callee (statSide 1), on top
 * of InviteFrame. open() reads settings and builds the RTP sender, the RTP receiver and the phase
 * timeouts. runImple() then receives packets, applies the SDP, session-timer and 100rel checks,
 * and hands each packet to dispatch(), which routes it by method to a proc handler. Control calls
 * such as doDial, doOffHook and doOnHook move the phase in ssphase and send INVITE, CANCEL, BYE or
 * final responses. Event methods report each step to the owning client, and close() stops RTP and
 * writes the session log once the loop ends.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.application.Dtmf_relay;
import com.galvetix.net.content.application.None;
import com.galvetix.net.content.application.Phone_action;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.content.application.sdp.SdpInvalidException;
import com.galvetix.net.content.application.sdp.SdpUnsupportedMediaException;
import com.galvetix.net.content.text.PlainDtmf;
import com.galvetix.net.ipv6.UnsupportedIPv6Exception;
import com.galvetix.net.rtp.RTPpacket;
import com.galvetix.net.rtp.RTPpacketEx;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.ResendStat;
import com.galvetix.net.sip.common.SIP100rel;
import com.galvetix.net.sip.common.SIPsessionTimer;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SIPtimerTask;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.ua.handler.InviteFrame;
import com.galvetix.net.sip.ua.handler.ReferFrame;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;
import com.galvetix.telephony.Dtmf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.util.HashMap;

/**
 * One instance handles one call. open() sets its fields from the environment, the receive loop in
 * runImple() reads and updates them, and the control methods the client calls change them. Most
 * fields are therefore plain flags recording which step of the INVITE, CANCEL or BYE exchange has
 * been reached.
 */
public class SIPhandler extends InviteFrame {
    // event type
    public static final long MSG_EVENT_START_RINGING        = 3000;
    public static final long MSG_EVENT_START_TALKING        = 3001;
    public static final long MSG_EVENT_END_TALKING          = 3002;
    public static final long MSG_EVENT_RECV_DTMF            = 3003;
    public static final long MSG_EVENT_FLASH_HOOK           = 3004;

    public static final long MSG_EVENT_SESSION_TIMEOUT      = 3005;
    public static final long MSG_EVENT_RTP_SESSION_TIMEOUT  = 3006;

    public static final long MSG_EVENT_RECV_ACK             = 3008;
    public static final long MSG_EVENT_RECV_RE_INVITE       = 3009;
    public static final long MSG_EVENT_FAILED_RE_INVITE     = 3010;


    /**
     * Space-separated payload type list used whenever net.rtp.payloadtype is absent or blank. The
     * list in payloadTypes is offered by composeSDP() and matched against the peer's m= line in
     * analyzeSDPcontent().
     */
    public String DEFAULT_PAYLOAD_TYPES = "0 101";

    /**
     * Process-wide counters, changed only inside synchronized (SIPhandler.class) blocks in open()
     * and close(). cntHandler only grows, cntActiveHandler falls again in close(), and
     * cntActiveHandlerPeak keeps the highest active count. Three handlers opened and one closed
     * leave cntHandler 3, active 2 and peak 3.
     */
    public static int cntActiveHandler = 0;
    public static int cntActiveHandlerPeak = 0;
    public static int cntHandler = 0;


    /**
     * statHook is 1 while on-hook and 0 while off-hook. doOffHook() and doOnHook() flip it and
     * throw when asked for the state already in force. modeDtmf picks the encoding used by
     * sendDTMF(); 1 means a Dtmf_relay INFO body, and open() overrides it from tel.dtmf.method.
     */
    public int statHook = 1;
    public int modeDtmf = 1;

    /**
     * The mute flags are only stored here, by doMuteInput() and doMuteOutput(). bOnHold mirrors
     * the peer's last SDP. analyzeSDPcontent() flips it and calls eventHold() only when the state
     * changes, so repeated hold offers are reported once.
     */
    public boolean muteInput = false;
    public boolean muteOutput = false;
    public boolean bOnHold = false;


    /**
     * strPushed gathers keys typed in phase 1 until doPush() sees CR or LF and dials them.
     * bDoINVITE is true from sendINVITE() until a final INVITE response arrives while the session
     * continues, and cancelReINVITE() needs it. bEventEndTalking makes eventEndTalking() run at
     * most once.
     */
    public String strPushed = "";
    public boolean bDoINVITE = false;
    public boolean bEventEndTalking = false;

    /**
     * Progress of the caller's initial INVITE. procINVITE() sets these only for responses whose
     * CSeq equals seqInitial, and composeInvitePacket() resets them whenever that INVITE is
     * rebuilt. sendCANCEL() reads them because a CANCEL may only go out after a provisional
     * response and is pointless after a final one.
     */
    boolean bRecvResProvisional = false;
    boolean bRecvResFinal = false;

    /**
     * bCANCELreserved marks a CANCEL asked for before any provisional response; procINVITE() calls
     * sendCANCEL() again when the first provisional arrives. bCANCELprocessed stays set once a
     * CANCEL was asked for. It stops runImple() from retrying the INVITE after a 401, 407 or 422.
     */
    boolean bCANCELreserved = false;
    boolean bCANCELprocessed = false;

    /**
     * bBYEreserved defers a BYE until the ACK for our 2xx arrives, and runImple() sends the BYE
     * then. bBYEpostponed is set when sendBYE() finds a response still being resent;
     * eventPacketSendingTimeOut() sends the BYE when that response times out.
     */
    boolean bBYEreserved = false;
    boolean bBYEpostponed = false;


    /**
     * cntINVITE counts calls to sendINVITE(): 1 means the initial INVITE and any higher value a
     * re-INVITE. The 401/407, 422 and redirect retries call composeInvitePacket() directly. They
     * therefore keep the count at 1 and are treated as the initial INVITE again. The two flags
     * below track provisional and final responses to the latest re-INVITE.
     */
    protected int cntINVITE = 0;
    boolean bRecvResReInviteProvisional = false;
    boolean bRecvResReInviteFinal = false;

    /**
     * When these flags are false the handler acts on its own. An incoming INVITE gets doRinging(),
     * a re-INVITE gets doRespondReInvite() with 200, and a session-timer tick calls
     * sendRefreshRequest(). When a flag is true, the client is told instead and must answer
     * itself.
     */
    boolean bLaunchEventIncoming = false;
    boolean bLaunchEventReINVITE = false;
    boolean bLaunchEventRefreshSession = false;

    /**
     * flagSendByeAfterCancel makes procCANCEL() end an established call with BYE.
     * flagSendByeAfterResendRes makes sendBYE() wait while a response is still being resent.
     * bFeelingBad decides, in challengeAuthorization(), whether the retried INVITE goes to the
     * address the previous INVITE was actually sent to.
     */
    protected boolean flagSendByeAfterCancel = true;
    protected boolean flagSendByeAfterResendRes = false;
    boolean bFeelingBad = true;

    /**
     * sippacketMyINVITE is the last INVITE this side composed. ACKs for error responses, CANCELs
     * and the credentials of the next INVITE are all built from it. sippacketReINVITE is the
     * peer's re-INVITE that still awaits a final answer from doRespondReInvite().
     */
    SIPpacket sippacketMyINVITE = null;
    SIPpacket sippacketReINVITE = null;

    /**
     * timeSentInvite is stamped when the caller's first INVITE leaves; sendCANCEL() and sendBYE()
     * wait until 500 ms after it. timeRecvFirstFinal opens the 64*T1 window used for forked
     * responses. lenExpires is in seconds. bReINVITEauth makes later INVITEs copy the credentials
     * of the previous one.
     */
    long timeSentInvite = 0;
    long timeRecvFirstFinal = 0;
    long lenExpires = 0;
    boolean bReINVITEauth = true;
    public boolean bAuthIncludeUriParam = false;

    /**
     * With bACKthrow set, the ACK for a 2xx INVITE response is held in responseACKthrow and
     * seqACKthrow until sendACK() or MSG_EVENT_RECV_ACK releases it. responseWaitACK is the final
     * code this side sent to an INVITE. It stays nonzero, and keeps runImple() looping, until an
     * ACK with CSeq seqACKacceptable arrives.
     */
    public boolean bACKthrow = false;
    int responseACKthrow = 0;
    long seqACKthrow = 0;
    public int responseWaitACK = 0;
    long seqACKacceptable = 0;

    /**
     * Set when the initial INVITE gets a final response above 200. From then on isToClose() no
     * longer returns true merely because no early dialogs remain.
     */
    boolean bWaitRetry = false; // for 3xx


    /**
     * sdpContent caches the local offer built by composeSDP(), and sdpExtended marks the object
     * that already received the extension lines. bAcceptedSDP, bInitInviteSDP and
     * flagIgnoreRecvSDP together let procINVITE() skip the SDP of a final response when an answer
     * was already accepted.
     */
    protected Sdp sdpContent = null;
    private Sdp sdpExtended = null;
    boolean bAcceptedSDP = false;
    boolean bInitInviteSDP = true;
    boolean flagIgnoreRecvSDP = false;
    boolean flagRejectIPv6SDP = true;

    /**
     * Created in open() only when net.rtp.use is on, so every use checks for null. apRtpRecv, when
     * set, is the address and port that composeSDP() advertises instead of the receiver's own.
     */
    public RTPsenderBase rtpSender = null;
    public RTPreceiverBase rtpReceiver = null;
    public AddrPort apRtpRecv = null;
    public String payloadTypes = DEFAULT_PAYLOAD_TYPES;

    // RFC 4028
    public SIPsessionTimer sesstimer = null;
    // RFC 3262
    public SIP100rel rel100 = null;

    /**
     * Plain resending of 1xx responses for peers without 100rel, read in setenvUAS(). idResend1xx
     * holds the ID of the 1xx currently being resent, so that sendResponse4ACK() can stop it
     * before the final response goes out.
     */
    protected boolean bResend1xx = false;
    protected int nResend1xxMax = 0;
    protected int nResend1xxPeriod = 0;
    protected String idResend1xx = null;

    /**
     * Read from net.sip.foma.use in setenvUAS(). When set, it forces bResend1xx on. In
     * clearResendStat() it also makes an acceptable PRACK replace the resent 1xx with a plain 180
     * instead of stopping it.
     */
    protected boolean bFoma = false;

    // RFC 3515 (REFER)
    public ReferRecord referrecord = null;

    // to-tags of the callees (forking)
    HashMap<String, String> tblTagCallee = new HashMap<>();
    /**
     * tblTagCallee maps each to-tag seen in a provisional response to the caller's initial INVITE
     * onto that response's Contact, so it holds one entry per early dialog. A final response
     * removes its tag, and isToClose() keeps the loop open while entries remain. The flags choose
     * when the table is cleared and whether responses with other tags are accepted or adopted.
     */
    boolean bClearToTagTableAfterErr = true;
    boolean bClearToTagTableAfterClose = true;
    boolean bAcceptAllToTag = false;
    boolean bUpdateAllToTag = false;

    /**
     * Agent text for the Warning header added to the 488 sent when an SDP offer carries an IPv6
     * address; with null, no Warning is added.
     */
    String szWarnAgent = null;


    /**
     * Must be called once, before the thread runs. The counters are bumped first, and settings are
     * read from a duplicate of envrnmt. The RTP endpoints are then built, the SIP socket opened
     * and the phase timeouts set, before phase 0 is entered. Any failure after init() stops the
     * RTP threads, logs the error and rethrows it.
     */
    public void open(
        String callid,
        DatagramSocket socket,
        Envrnmt envrnmt,
        Logging log,
        Logging logSession,
        SIPthreadTable tblSIPthread,
        SIPclient client,
        int statSide)
        throws Exception
    {
        synchronized (SIPhandler.class) {
            cntActiveHandler++;
            cntHandler++;
            if (cntActiveHandler > cntActiveHandlerPeak) cntActiveHandlerPeak = cntActiveHandler;
        }

        this.callid = callid;
        this.env = envrnmt.duplicate();

        this.log = log;
        this.logSession = logSession;
        this.tblSIPthread = tblSIPthread;
        this.client = client;
        this.statSide = statSide;

        loglevel = new LogLevel(
            env.getInt("net.sip.loglevel.console", 0),
            env.getInt("net.sip.loglevel.file", 10));
        strLogPrefix = "session."+sid+": ";

        if (loglevel.Require(1)) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("start ");
            buf.append(getClass().getName());
            buf.append(": side=");
            if (statSide == 0)
                buf.append("src\n");
            else
                buf.append("dst\n");
            log.println(buf.toString(), loglevel, 1);
        }


        init();


        try {

            // RTP
            if (env.getFlag("net.rtp.use", true)) {
                rtpSender = newRTPsender();
                rtpSender.init(env, log, null);
                rtpReceiver = newRTPreceiver();
                if (env.getFlag("net.rtp.sameport", true)) {
                    rtpReceiver.init(env, log, rtpSender);
                } else {
                    rtpReceiver.init(env, log, null);
                }

                // Both endpoints register this handler as listener, so RTP session timeouts and
                // telephone events come back through messageHandler().
                rtpSender.addListener(this);
                rtpReceiver.addListener(this);
            }


            // With net.sip.port.uniq this handler opens its own socket and logs the port.
            // Otherwise it uses the socket passed in by the client.
            if (env.getFlag("net.sip.port.uniq", false)) {
                openSocket();
                if (loglevel.Require(1)) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(strLogPrefix);
                    buf.append("port=").append(this.portListen);
                    log.println(buf.toString(), loglevel, 1);
                }
            } else {
                openSocket(socket);
            }

            // Thread priorities: by default 8 for SIP handling and the maximum for the RTP
            // threads.
            setPriority(env.getInt("net.sip.invite.thread.priority", 8));
            setSessionPriority(env.getInt("net.rtp.thread.priority", Thread.MAX_PRIORITY));

            // The timeout array is indexed by phase. runImple() uses slot 1 as the off-hook wait,
            // and composeInvitePacket() overwrites slot 3 when it sends Expires. Each value comes
            // from the environment, with the class default as fallback.
            ssphase = new SessionPhase( new long[] {
                0, // Session phase
                env.getLong("net.sip.timeout.offhook", TIMEOUT_OFF_HOOK), // offhook -> on hook
                env.getLong("net.sip.timeout.inviting", TIMEOUT_INVITING), // session -> ringing/talking
                env.getLong("net.sip.timeout.ringing", TIMEOUT_RINGING), // ringing -> term./talking
                env.getLong("net.sip.timeout.talking", TIMEOUT_TALKING), // noack/talking -> term./talking
                env.getLong("net.sip.timeout.bye", TIMEOUT_BYE), // bye sent/rcvd, cancel sent -> term.
                env.getLong("net.sip.timeout.done", TIMEOUT_DONE)}); // term. -> otherhook/end

            changePhase(0);

            modeDtmf = env.getInt("tel.dtmf.method", modeDtmf);
            // A null or blank setting falls back to the default list; a value of only spaces trims
            // to empty and is replaced as well.
            payloadTypes = env.getStr("net.rtp.payloadtype", DEFAULT_PAYLOAD_TYPES);
            if (payloadTypes != null) {
                payloadTypes = payloadTypes.trim();
                if (payloadTypes.length() == 0) payloadTypes = DEFAULT_PAYLOAD_TYPES;
            } else {
                payloadTypes = DEFAULT_PAYLOAD_TYPES;
            }
            maxForwards = env.getInt("net.sip.max-forwards", maxForwards);
            // A zero or negative Max-Forwards setting is replaced by 70.
            if (maxForwards <= 0) maxForwards = 70;

            bLaunchEventIncoming = env.getFlag("net.sip.event.incoming", bLaunchEventIncoming);
            bLaunchEventReINVITE = env.getFlag("net.sip.event.reinvite", bLaunchEventReINVITE);
            bLaunchEventRefreshSession = env.getFlag("net.sip.event.refresh.session", bLaunchEventRefreshSession);
            flagSendByeAfterCancel = env.getFlag("net.sip.sendbye.aftercancel", flagSendByeAfterCancel);
            flagSendByeAfterResendRes = env.getFlag("net.sip.sendbye.afterresendres", flagSendByeAfterResendRes);
            bFeelingBad = env.getFlag("net.sip.feeling.bad", bFeelingBad);

            bClearToTagTableAfterErr = env.getFlag("net.sip.cleartotagtbl.errorres", bClearToTagTableAfterErr);
            bClearToTagTableAfterClose = env.getFlag("net.sip.cleartotagtbl.close", bClearToTagTableAfterClose);
            bAcceptAllToTag = env.getFlag("net.sip.accept.alltotag", bAcceptAllToTag);
            bUpdateAllToTag = env.getFlag("net.sip.update.alltotag", bUpdateAllToTag);
            bReINVITEauth = env.getFlag("net.sip.re-invite.auth", bReINVITEauth);

            flagIgnoreRecvSDP = env.getFlag("net.sip.sdp.ignore.received", flagIgnoreRecvSDP);
            flagRejectIPv6SDP = env.getFlag("net.sip.sdp.reject.ipv6", flagRejectIPv6SDP);

            lenExpires = env.getLong("net.sip.invite.expires", lenExpires);

            szWarnAgent = env.getStr("net.sip.waring.agent");

        } catch (Exception e) {

            // RTP threads may already be running at this point, so they are told to die before the
            // exception passes to the caller.
            toDieRTP();
            log.print(e, loglevel, 8);
            throw e;
        }
    }


    /**
     * Runs once from runImple() when the loop ends. The session timer is cancelled so no further
     * MSG_SE_TIMEUP arrives, and the RTP threads are stopped and joined. The session log line is
     * written while ssphase is still intact, before the references are dropped and the base class
     * closes.
     */
    public void close() {
        synchronized (SIPhandler.class) {
            cntActiveHandler--;
        }

        if (sesstimer != null) {
            sesstimer.cancel();
            sesstimer = null;
        }

        try {
            closeRTPsessions();
            doMakeSessionLog();
        } catch (Throwable th) {
            log.println(th, loglevel, 8);
        }

        sippacketReINVITE = null;
        sippacketReINVITE = null;
        rtpSender = null;
        rtpReceiver = null;
        apRtpRecv = null;
        rel100 = null;
        referrecord = null;

        super.close();
    }


    /**
     * After this call the to-tag table is null, so procINVITE() and isToClose() must not run on
     * this handler again.
     */
    public void clear() {
        if (tblTagCallee != null) {
            tblTagCallee.clear();
            tblTagCallee = null;
        }

        super.clear();
    }


    /**
     * Writes one comma-separated line per call to the session log. It writes only when a log is
     * set and the call reached phase 2 (timePhase[2] nonzero), so a handler that never invited and
     * was never invited writes nothing. The timestamp columns hold the entry times of phases 2, 4
     * and 5.
     */
    protected void doMakeSessionLog() {

        if (logSession == null ||
            ssphase == null ||
            ssphase.timePhase == null ||
            ssphase.timePhase[2] == 0) return;

        StringBuilder buf = new StringBuilder(240);
        //SID, FROM, SIDE, TALK, TALKSTART, BYE, BYEOK, RESULT, ERROR
        buf.append(sid);
        buf.append(", ");
        buf.append(urlYou);
        buf.append(", ");
        buf.append(statSide);
        buf.append(", ");
        // The talk length comes from getTalkLength(). If phase 4 began at 10000 and phase 5 at
        // 70000, the column shows 60000 ms.
        buf.append(StrDate.timeLength(getTalkLength()));
        buf.append(", ");
        // A phase never reached leaves its column empty while the separators still follow, so
        // every line keeps the same number of columns.
        if (ssphase.timePhase[2] > 0) {
            buf.append(StrDate.dateStamp(ssphase.timePhase[2]));
        }
        buf.append(", ");
        if (ssphase.timePhase[4] > 0) {
            buf.append(StrDate.dateStamp(ssphase.timePhase[4]));
        }
        buf.append(", ");
        if (ssphase.timePhase[5] > 0) {
            buf.append(StrDate.dateStamp(ssphase.timePhase[5]));
        }
        buf.append(", ");
        buf.append(ssphase.getResultPhrase());
        buf.append(", ");
        buf.append(ssphase.error);
        buf.append("\r\n");

        logSession.filewrite(buf.toString());
    }


    /**
     * Called by doDial() before sendINVITE(), so the first INVITE already carries the
     * session-timer and 100rel headers. Both are on unless disabled.
     */
    public void setenvUAC() {
        if (env.getFlag("net.sip.sesstimer.use", true)) {
            createSessionTimer();
        }
        if (env.getFlag("net.sip.100rel.use", true)) {
            create100rel();
        }
    }


    /**
     * Called by procINVITE() for the first INVITE received. 100rel is enabled only when the caller
     * lists it in Supported or Require. The session timer here depends only on
     * net.sip.sesstimer.use.response, but runImple() may already have created one from the
     * INVITE's own headers before dispatch.
     */
    public void setenvUAS(SIPpacket sippacketInitial) {
        if (rel100 == null &&
            env.getFlag("net.sip.100rel.use.ifrequired", true) &&
            (sippacketInitial.header.isIncluded("Supported", "supported", "100rel") ||
             sippacketInitial.header.isIncluded("Require", "require", "100rel"))) {
            create100rel();
        }
        if (env.getFlag("net.sip.sesstimer.use.response", false)) {
            createSessionTimer();
        }

        bResend1xx = env.getFlag("net.sip.1xx.resend.use", bResend1xx);
        nResend1xxMax = env.getInt("net.sip.1xx.resend.max", nResend1xxMax);
        nResend1xxPeriod = env.getInt("net.sip.1xx.resend.period", nResend1xxPeriod);

        bFoma = env.getFlag("net.sip.foma.use", bFoma);
        // bFoma always enables 1xx resending, whatever net.sip.1xx.resend.use says.
        if (bFoma) bResend1xx = true;
    }


    public void setSessionPriority(int priority) {
        if (rtpSender != null) rtpSender.setPriority(priority);
        if (rtpReceiver != null) rtpReceiver.setPriority(priority);
    }


    /**
     * Session-timer messages are recognised by srcobj being this handler; RTP events and
     * MSG_EVENT_RECV_ACK come from other sources. Every message is still passed to the base
     * handler afterwards, even when this handler is no longer running.
     */
    public void messageHandler(Object srcobj, long message, Object arg) {
        if (isRunning()) {
            if (srcobj == this) {
                // session timer fired
                if (message == SIPsessionTimer.MSG_SE_TIMEUP) {
                    if (sesstimer != null) {
                        // counter counts the ticks. refresher 0 means this side refreshes, which
                        // is how composeResponsePacket() and setSessionTimerHeaders() label it. In
                        // that case a tick either sends a refresh or leaves it to the client. Any
                        // other value means the peer should have refreshed, and the tick is
                        // treated as expiry.
                        sesstimer.counter++;
                        if (sesstimer.refresher != 0) {
                            eventSessionTimerExpired();
                        } else if (bLaunchEventRefreshSession) {
                            eventSessionTimerRefresh(sesstimer.counter);
                        } else {
                            sendRefreshRequest();
                        }
                    }
                }
            } else {
                if (message == RTPpacketEx.MSG_TIMEOUT_SESSION) {
                    // RTP session timer
                    eventRtpSessionTimeOut();
                } else if (message == RTPpacketEx.MSG_TEL_EVENT) {
                    eventCatchDtmf((Dtmf)arg);
                } else if (message == MSG_EVENT_RECV_ACK) {
                    // A held ACK is sent once. The flag is cleared first, so a later message
                    // cannot send it again.
                    if (bACKthrow) {
                        bACKthrow = false;
                        try {
                            sendACK();
                        } catch (Exception e) {
                            log.println(e, loglevel, 4);
                        }
                    }
                }
            }
        }

        super.messageHandler(srcobj, message, arg);
    }


    /**
     * Adds two duties to the base send. The caller's first INVITE is time-stamped. Responses to
     * INVITE get special handling when 100rel or 1xx resending is active. Provisional responses
     * other than 100 are resent until acknowledged. Final responses either stop that resending or,
     * under 100rel, wait for the PRACK.
     */
    public void sendSipPacket(SIPpacket sippacket, AddrPort destAp,
        int resendMode, int resendPeriod, int resendTimes) throws Exception
    {
        if (sippacket.sign == 0) {
            if (sippacket.hashrequest == SIPheader.REQ_INVITE &&
                statSide == 0 &&
                cntINVITE == 1) // for difference between sending and receiving INVITE
            {
                timeSentInvite = System.currentTimeMillis();
            }
        } else if (sippacket.hashrequest == SIPheader.REQ_INVITE &&
            (rel100 != null || bResend1xx)) {

            if (sippacket.responsecode >= 101 && sippacket.responsecode <= 199) {
                // Only 1xx responses sent before the talking phase are resent, so provisional
                // answers to a re-INVITE go out once. With 100rel the resend uses mode 2 with
                // resendTimes 6. Without 100rel it uses mode 1 with nResend1xxMax. Both repeat
                // every nResend1xxPeriod.
                if (ssphase.phase < 4) { // for Re-INVITE
                    if (rel100 != null) {
                        rel100.bAcknowledged = false;
                        if (Content.getContent(sippacket.content, "application/sdp") != null) {
                            rel100.bContainSDP = true;
                        }
                        idResend1xx = ResendStat.getID(sippacket, true);
                        super.sendSipPacket(sippacket, destAp,
                            2, nResend1xxPeriod, 6);
                        // With net.sip.100rel.timeout.immediate the resend is marked to time out
                        // right after its last send. That timeout ends in
                        // eventPacketSendingTimeOut(), which rejects the call.
                        if (env.getFlag("net.sip.100rel.timeout.immediate", false)) {
                            ResendStat rs = getActiveResponseResending();
                            if (rs != null) rs.flagTimeoutAfterLastResend = true;
                        }
                        return;
                    } else {
                        idResend1xx = ResendStat.getID(sippacket, true);
                        super.sendSipPacket(sippacket, destAp,
                            1, nResend1xxPeriod, nResend1xxMax);
                        return;
                    }
                }
            } else {
                if (sippacket.responsecode >= 200) {
                    if (rel100 != null) {
                        // A 2xx must not overtake a reliable 1xx that carried SDP. It is parked in
                        // res2xxreserved, and procPRACK() sends it when the PRACK arrives.
                        if (sippacket.responsecode < 300 && rel100.bContainSDP) {
                            if (loglevel.Require(32)) {
                                StringBuilder buf = new StringBuilder();
                                buf.append(strLogPrefix);
                                buf.append("100rel: reserve 2xx response");
                                log.println(buf.toString(), loglevel, 32);
                            }
                            rel100.res2xxreserved = sippacket;
                            return;
                        } else if (!rel100.bAcknowledged) {
                            rel100.bAcknowledged = true;
                            rel100.bContainSDP = false;
                            removeResendMethod(SIPheader.REQ_INVITE);
                        }
                    } else {
                        // cancel 1xx resending, and send the final response
                        removeResendMethod(SIPheader.REQ_INVITE);
                    }
                }
            }
        }

        super.sendSipPacket(sippacket, destAp, resendMode, resendPeriod, resendTimes);
    }


    /**
     * Sends a final INVITE response that expects an ACK. Any 1xx still being resent is stopped
     * first so it cannot follow the final. The code and CSeq are recorded, so runImple() accepts
     * only the matching ACK and keeps looping until it arrives.
     */
    void sendResponse4ACK(SIPpacket request, int code, String toUrl, Content content)
        throws Exception
    {
        if (idResend1xx != null) {
            clearResendStat(idResend1xx);
            idResend1xx = null;
        }
        responseWaitACK = code;
        seqACKacceptable = request.seqnum;
        sendResponse(request, responseWaitACK, toUrl, content, true);
    }


    /**
     * Same bookkeeping for a response that is already composed, such as the 415 or 488 built for a
     * bad SDP.
     */
    void sendResponse4ACK(SIPpacket request) throws Exception
    {
        if (idResend1xx != null) {
            clearResendStat(idResend1xx);
            idResend1xx = null;
        }
        responseWaitACK = request.responsecode;
        seqACKacceptable = request.seqnum;
        sendSipPacket(request, request.apResponsable);
    }


    /**
     * Adds headers to the responses built by the base class. Allow goes on any 405 and on any 2xx
     * to INVITE or UPDATE, because && binds tighter than ||. For the session-timer methods a 2xx
     * settles the negotiation and arms the timer, and a 422 advertises our Min-SE. Reliable 1xx
     * responses to an initial INVITE get the 100rel headers and the next RSeq.
     */
    public SIPpacket composeResponsePacket(SIPpacket request, int code, String toUrl, Content content)
        throws Exception
    {
        SIPpacket response = super.composeResponsePacket(request, code, toUrl, content);
        if (response == null) return null;

        if (strAllowRequest != null &&
            (response.responsecode == 405 ||
             (response.hashrequest == SIPheader.REQ_INVITE ||
              response.hashrequest == SIPheader.REQ_UPDATE) && response.responsecode >= 200 && response.responsecode < 300)) {
            response.header.add("Allow", "allow", strAllowRequest);
        }

        if (sesstimer != null &&
            (response.hashrequest == sesstimer.method ||
             response.hashrequest == SIPheader.REQ_INVITE ||
             response.hashrequest == SIPheader.REQ_UPDATE)) {

            if (code >= 200 && code < 300) {
                boolean bIncludedRequire = true;
                // The request's Session-Expires is applied first. If it names no refresher and the
                // peer does not list timer in Supported, this side becomes the refresher and
                // Require: timer is left out. A request without any Session-Expires also leaves
                // this side as refresher.
                String strSessionExpires = request.header.get("Session-Expires", "session-expires");
                if (strSessionExpires != null) {
                    sesstimer.setSessionExpiresReq(strSessionExpires);
                    if (StrUtil.indexOfIgnoreCase(strSessionExpires, "refresher=") < 0 &&
                        !request.header.isIncluded("Supported", "supported", "timer")) {
                        sesstimer.refresher = 0;
                        bIncludedRequire = false;
                    }
                } else {
                    sesstimer.refresher = 0;
                }
                sesstimer.setAccepted(true);
                scheduleSessionTimer();

                // Example: a request with Session-Expires: 1800 and no Supported: timer yields
                // refresher 0 and no Require header. If the timer keeps 1800, the response carries
                // Session-Expires: 1800;refresher=uas.
                if (bIncludedRequire) {
                    response.header.update("Require", "require", "timer");
                }
                response.header.update("Supported", "supported", "timer");
                String strRefOpt;
                // This side is the UAS here, so refresher 0, which means this side refreshes, is
                // written as uas.
                if (sesstimer.refresher == 0) {
                    strRefOpt = ";refresher=uas";
                } else {
                    strRefOpt = ";refresher=uac";
                }
                response.header.add("Session-Expires", "session-expires",
                    Integer.toString(sesstimer.expires) + strRefOpt);
            } else if (code == 422) {
                response.header.add("Min-SE", "min-se",
                    Integer.toString(sesstimer.expiresMin));
            }
        }

        if (rel100 != null &&
            ssphase.phase < 4 &&
            response.hashrequest == SIPheader.REQ_INVITE &&
            code >= 101 && code <= 199) {

            if (env.getFlag("net.sip.100rel.response.include.require", true)) {
                response.header.update("Require", "require", "100rel");
            }
            if (env.getFlag("net.sip.100rel.response.include.supported", false)) {
                response.header.update("Supported", "supported", "100rel");
            }
            // RSeq is incremented before use, so each reliable 1xx carries a number one above the
            // previous one. isAcceptablePRACK() later checks PRACKs against this number.
            response.header.add("RSeq", "rseq", Long.toString(++rel100.rseq));
        }
        return response;
    }


    /**
     * The thread body. The loop runs while the handler exists and any of these holds: an ACK is
     * awaited, the session continues (result 6), a sent request lacks its final response, a REFER
     * is active, or isToClose() is false. Afterwards it flushes a held ACK, waits for on-hook,
     * disconnects and closes. Finally it passes a queued INVITE back to the client.
     */
    public void runImple()
    {
        SIPpacket recv = null;

        try {
            boolean bTimeoutRecv = false;
            String strCSeq, brachIddUAS;
            while(isExistence() &&
                (responseWaitACK > 0 || // for INVITE transaction
                ssphase.result == 6 || // session continued
                tblSentMethod.size() > 0 || // not closed
                cntRefer > 0 || // REFER is still continued
                !isToClose()))
            { // receive -> dispatch -> [receive] end

                try {
                    recv = receive();

                    if (recv != null) {
                        SIPheaderTable header = recv.header;
                        strCSeq = header.get("CSeq", "cseq");

                        if (recv.sign == 0) { // request
                            // When the base class returns false the request is dropped here and
                            // nothing below runs.
                            if (!preDispatchRequest(recv)) continue;

                            // Any request with SDP is checked before dispatch. An
                            // unsupported-media error uses the response the exception carries, or
                            // a 415. An IPv6 address gives a 488 with an optional Warning, and any
                            // other failure gives a 415.
                            Sdp sdp = (Sdp)Content.getContent(recv.content, "application/sdp");
                            if (sdp != null) {
                                SIPpacket resSend = null;
                                Exception e2 = null;
                                try {
                                    analyzeSDPcontent(sdp, recv);
                                } catch (SdpUnsupportedMediaException e) {
                                    resSend = e.getResponsePacket();
                                    if (resSend == null) resSend = composeResponsePacket(recv, 415, null, null);
                                    e2 = e;
                                } catch (UnsupportedIPv6Exception e) {
                                    resSend = composeResponsePacket(recv, 488, null, null);
                                    if (szWarnAgent != null) {
                                        resSend.header.add("Warning", "warning",
                                            "300 "+szWarnAgent+" \"Incompatible network protocol\"");
                                    }
                                    e2 = e;
                                } catch (Exception e) {
                                    // UnsupportedMediaException etc
                                    resSend = composeResponsePacket(recv, 415, null, null);
                                    e2 = e;
                                }
                                if (e2 != null) {
                                    if (loglevel.Require(16)) {
                                        StringBuilder buf = new StringBuilder();
                                        buf.append(strLogPrefix);
                                        buf.append("bad SDP: ");
                                        buf.append(e2.getMessage());
                                        log.println(buf.toString(), loglevel, 16);
                                    }

                                    // On the callee side, a failure in the first packet received
                                    // rejects the call outright and ends it. A later INVITE gets
                                    // the error as a final response awaiting ACK and then still
                                    // reaches dispatch. Other requests except ACK are answered
                                    // with the error and stop here; an ACK falls through.
                                    if (statSide == 1 && cntPacket == 1) {
                                        ssphase.error = resSend.responsecode;
                                        sendResponse4ACK(resSend);
                                        if (loglevel.Require(16)) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(strLogPrefix);
                                            buf.append("send ");
                                            buf.append(SIPheader.getResponsePhrase(resSend.responsecode));
                                            buf.append(" (1)");
                                            buf.append(": to :");
                                            buf.append(recv.apResponsable);
                                            log.println(buf.toString(), loglevel, 16);
                                        }

                                        changePhaseTerminated(5, 3);
                                        eventEndTalking();
                                        continue;
                                    } else if (recv.hashrequest == SIPheader.REQ_INVITE) {
                                        sendResponse4ACK(resSend); // re-INVITE
                                    } else if (recv.hashrequest != SIPheader.REQ_ACK) {
                                        sendSipPacket(resSend, resSend.apResponsable, false);
                                        continue;
                                    }
                                }
                            }

                            // An ACK counts only with the CSeq being waited for. After an error
                            // response it must also carry the accepted branch, because such an ACK
                            // belongs to the INVITE transaction. After a 2xx any branch is taken,
                            // and a BYE reserved in the meantime is sent now.
                            if (recv.hashrequest == SIPheader.REQ_ACK) {
                                if (seqACKacceptable == recv.seqnum) {
                                    if (responseWaitACK >= 300) {
                                        brachIddUAS = SIPprotocol.getParam(
                                            header.get("Via", "via"), "branch");

                                        if (brachIdAccept == null || brachIdAccept.equals(brachIddUAS)) {
                                            eventRecvACK();
                                        }
                                    } else if (responseWaitACK >= 200) {
                                        eventRecvACK();
                                        if (bBYEreserved) {
                                            sendBYE();
                                            changePhaseTerminated(5, 0);
                                            eventEndTalking();
                                        }
                                    }
                                }
                            } else { // other than ACK
                                // A session timer is created on demand when the peer's request
                                // shows timer support, unless net.sip.sesstimer.use.ifrequired is
                                // off.
                                if (sesstimer == null &&
                                    env.getFlag("net.sip.sesstimer.use.ifrequired", true) &&
                                    (header.get("Session-Expires", "session-expires") != null ||
                                     recv.header.isIncluded("Supported", "supported", "timer") ||
                                     recv.header.isIncluded("Require", "require", "timer"))) {
                                    createSessionTimer();
                                }
                                // For methods that can refresh the session, the peer is first
                                // assumed to be the refresher; composeResponsePacket() may change
                                // that. A Session-Expires below our minimum is refused with 422
                                // and the request is not dispatched. For an initial INVITE, which
                                // arrives before phase 2, the call also ends.
                                if (sesstimer != null &&
                                    (recv.hashrequest == sesstimer.method ||
                                     recv.hashrequest == SIPheader.REQ_INVITE ||
                                     recv.hashrequest == SIPheader.REQ_UPDATE)) {
                                    sesstimer.refresher = 1;
                                    String strMinSE = header.get("Min-SE", "min-se");
                                    if (strMinSE != null) {
                                        sesstimer.setMinSE(strMinSE);
                                    }
                                    String strSessionExpires = header.get("Session-Expires", "session-expires");
                                    if (strSessionExpires != null && sesstimer.isTooSmall(strSessionExpires)) {
                                        if (recv.hashrequest == SIPheader.REQ_INVITE) {
                                            sendResponse4ACK(recv, 422, null, null);
                                            if (ssphase.phase < 2) {
                                                ssphase.error = 422;
                                                changePhaseTerminated(5, 3);
                                                eventEndTalking();
                                            }
                                        } else {
                                            sendResponse(recv, 422, null, null, false);
                                        }
                                        continue;
                                    }
                                }

                                dispatch(recv);
                            }
                        } else { // response
                            // Responses are matched to our requests by the CSeq header text. A
                            // response to the caller's initial INVITE is let through even after
                            // its entry is gone, so forked responses still reach procINVITE().
                            SIPpacket sippacket = (SIPpacket)tblSentMethod.get(strCSeq);

                            if (sippacket == null && !(
                                recv.hashrequest == SIPheader.REQ_INVITE &&
                                recv.seqnum == seqInitial &&
                                statSide == 0)) {
                                // illegal response-packet

                                if (recv.responsecode >= 200 && recv.hashrequest == SIPheader.REQ_INVITE) {
                                    // Any other stray final INVITE response still gets an ACK, so
                                    // the peer stops resending it. A 2xx is held instead when
                                    // bACKthrow is set.
                                    if (bACKthrow && recv.responsecode < 300) {
                                        responseACKthrow = recv.responsecode;
                                        seqACKthrow = recv.seqnum;
                                    } else {
                                        sendACK(
                                            recv.responsecode,
                                            recv.seqnum,
                                            SIPprotocol.getParam(
                                            recv.header.get("To", "to"), "tag"));
                                    }
                                }
                            } else {
                                // A final response ends the transaction. If it is a success to a
                                // request that carried credentials, one challenge is credited back
                                // and the key is marked accepted. challengeAuthorization() then
                                // reuses that key for the next challenge in the same realm.
                                if (recv.responsecode >= 200) {
                                    tblSentMethod.remove(strCSeq);
                                    if (recv.responsecode < 300 &&
                                        cntChallenge > 0 && sippacket != null &&
                                        (sippacket.header.get("Proxy-Authorization", "proxy-authorization") != null ||
                                        sippacket.header.get("Authorization", "authorization") != null)
                                        ) {

                                        cntChallenge--;
                                        if (keyrecLast != null) keyrecLast.bAccepted = true;
                                    }

                                    // A 401 or 407 is answered with credentials unless a CANCEL
                                    // was asked for. A true result means a new request went out,
                                    // so this response is not dispatched.
                                    if (recv.responsecode == 407 || recv.responsecode == 401) {
                                        if (!bCANCELprocessed) {
                                            if (challengeAuthorization(recv)) {
                                                continue;
                                            }
                                        }
                                    } else if ((recv.responsecode >= 300 && recv.responsecode <= 399) ||
                                        recv.responsecode == 485) { // redirect
                                        // A 3xx or 485 to INVITE is followed only when
                                        // net.sip.redirect is on and doRedirectINVITE() succeeds.
                                        if (recv.hashrequest == SIPheader.REQ_INVITE &&
                                            env.getFlag("net.sip.redirect", false) &&
                                            doRedirectINVITE(recv)) {
                                            continue;
                                        }
                                    } else if (recv.responsecode < 300) {
                                        if (recv.hashrequest == SIPheader.REQ_INVITE) {
                                            // On a 2xx to INVITE the session timer is dropped when
                                            // it is configured to need peer support and the peer
                                            // lists none. It is created instead when the peer
                                            // requires it.
                                            if (env.getFlag("net.sip.sesstimer.disable.ifnosupported", false) &&
                                                !recv.header.isIncluded("Supported", "supported", "timer") &&
                                                !recv.header.isIncluded("Require", "require", "timer")) {
                                                if (sesstimer != null) {
                                                    sesstimer.cancel();
                                                    sesstimer = null;
                                                }
                                            } else if (sesstimer == null &&
                                                env.getFlag("net.sip.sesstimer.use.ifrequired", true) &&
                                                recv.header.isIncluded("Require", "require", "timer")) {
                                                createSessionTimer();
                                            }
                                        }

                                        if (sesstimer != null &&
                                            (recv.hashrequest == sesstimer.method ||
                                             recv.hashrequest == SIPheader.REQ_INVITE ||
                                             recv.hashrequest == SIPheader.REQ_UPDATE)) {
                                            // The peer's Session-Expires sets the interval and the
                                            // refresher; without one, this side refreshes. The
                                            // timer is then armed.
                                            String strSessionExpires = header.get("Session-Expires", "session-expires");
                                            if (strSessionExpires != null) {
                                                sesstimer.setSessionExpiresRes(strSessionExpires);
                                            } else {
                                                sesstimer.refresher = 0;
                                            }
                                            sesstimer.setAccepted(true);
                                            scheduleSessionTimer();
                                        }
                                    } else if (recv.responsecode == 422 &&
                                        sesstimer != null &&
                                        (recv.hashrequest == sesstimer.method ||
                                         recv.hashrequest == SIPheader.REQ_INVITE ||
                                         recv.hashrequest == SIPheader.REQ_UPDATE)) {
                                        // A 422 raises our Min-SE to the peer's value and retries.
                                        // An INVITE is ACKed, rebuilt and sent to where the last
                                        // one went; an UPDATE is simply sent again. Without
                                        // Min-SE, or after a CANCEL, the 422 is dispatched like
                                        // any other response.
                                        String strMinSE = header.get("Min-SE", "min-se");
                                        if (strMinSE != null) {
                                            sesstimer.setMinSE(strMinSE);
                                            if (recv.hashrequest == SIPheader.REQ_INVITE) {
                                                if (!bCANCELprocessed) {
                                                    sendACK(
                                                        recv.responsecode,
                                                        recv.seqnum,
                                                        SIPprotocol.getParam(
                                                        recv.header.get("To", "to"), "tag"));

                                                    AddrPort apDestUac = apTarget;
                                                    if (sippacketMyINVITE.apSent != null)
                                                        apDestUac = sippacketMyINVITE.apSent;

                                                    sippacketMyINVITE = composeInvitePacket(null);
                                                    apTarget = apDestUac;
                                                    sendSipPacket(sippacketMyINVITE, apTarget, true);
                                                    continue;
                                                }
                                            } else if (recv.hashrequest == SIPheader.REQ_UPDATE) {
                                                sendUPDATE();
                                                continue;
                                            }
                                        }
                                    }
                                }

                                dispatch(recv);
                            }
                        }

                        // Unless the refresh method is fixed, any packet whose Allow header lacks
                        // UPDATE switches refreshes to INVITE. Allow: INVITE, ACK, BYE would do
                        // so, and nothing in this class switches back.
                        if (sesstimer != null && !sesstimer.flagFixedMethod) { // change method ?
                            String allowHeader = header.get("Allow", "allow");
                            if (allowHeader != null && allowHeader.indexOf("UPDATE") < 0) {
                                sesstimer.method = SIPheader.REQ_INVITE;
                            }
                        }
                    } else if (isInterruptedReceive()) {
                        // An interrupted receive is not a timeout and simply loops.
                        continue;
                    } else {
                        // receive timed out
                        if (!bTimeoutRecv && ssphase.phase != 6) {
                            // The first timeout outside phase 6 reports the event and disconnects.
                            // A second timeout, or any timeout in phase 6, leaves the loop.
                            bTimeoutRecv = true;
                            eventPacketReceivingTimeOut();
                            doDisconnect();
                        } else {
                            break;
                        }
                    }
                } catch (Throwable th) {
                    // An error while handling one packet does not end the thread. A continuing
                    // session is marked result 3, and the call is disconnected if a packet was
                    // involved. The loop then goes on for the remaining exchanges.
                    if (loglevel.Require(4)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("warning: exception: ");
                        buf.append(th.toString());
                        buf.append(" recv=\"");
                        if (recv != null && recv.request != null) buf.append(recv.request);
                        buf.append('\"');
                        log.println(buf.toString(), loglevel, 4);
                    }
                    log.print(th, loglevel, 8);
                    if (ssphase.result == 6) {
                        ssphase.result = 3;
                    }
                    if (recv != null) {
                        try {
                            doDisconnect();
                        } catch (Throwable th2) {
                            log.println(th2, loglevel, 4);
                        }
                    }
                }
            } //while isExist()

            /* throw-ACK */
            if (responseACKthrow > 0) {
                if (loglevel.Require(4)) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(strLogPrefix);
                    buf.append("warning: throw-ACK was\'t sent");
                    log.println(buf.toString(), loglevel, 4);
                }
                // An ACK still held for bACKthrow is sent before the handler stops, so the peer's
                // 2xx gets its answer.
                sendACK();
            }

            // wait while off-hook, up to the off-hook timeout
            long timeStop = Long.MAX_VALUE;
            // The handler stays alive while the phone is off-hook, polling every 20 ms. The wait
            // ends at on-hook, when the handler stops existing, or after timeOut[1] ms. A timeout
            // of zero or less means no limit.
            if (ssphase.timeOut[1] > 0) {
                timeStop = System.currentTimeMillis() + ssphase.timeOut[1];
            }
            while(isExistence()) {
                if (statHook != 0) {
                    break;
                }

                if (System.currentTimeMillis() >= timeStop) {
                    break; // finished
                } else {
                    sleep(20);
                }
            }

            // Disconnects unless the end was already reported and the phase reached termination,
            // so every exit path leaves the call torn down.
            if (!bEventEndTalking || ssphase.phase < 5) {
                try {
                    doDisconnect();
                } catch (Exception e) {
                    log.println(e, loglevel, 4);
                }
            }
        } catch (Throwable th) {
            try {
                if (loglevel.Require(4)) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(strLogPrefix);
                    buf.append("warning: exception: ");
                    buf.append(th.toString());
                    log.println(buf.toString(), loglevel, 4);
                }
                log.print(th, loglevel, 8);
            } catch (Throwable th2) {
            }
        }

        // close() runs before the stacked packet is handed on, so this handler's RTP and counters
        // are released first. Only the first stacked packet is examined, and it is passed back to
        // the client only when it is an INVITE request.
        close();

        if (sizeStackedPacket() > 0) {
            try {
                SIPpacket sippacketNext = (SIPpacket)pullStackedPacket();
                if (sippacketNext != null && sippacketNext.sign == 0 &&
                    sippacketNext.hashrequest == SIPheader.REQ_INVITE) {

                    if (loglevel.Require(1)) {
                        log.println(strLogPrefix+"packet remains", loglevel, 1);
                    }

                    client.dispatch(sippacketNext);
                }
            } catch (Exception e) {
                log.println(e, loglevel, 4);
            }
        }
    }


    /**
     * Routes by method; INFO and every other method fall to the base class dispatch. isRequest
     * tells each handler whether it has a request or a response.
     */
    public void dispatch(SIPpacket recv) throws Exception
    {
        boolean isRequest = recv.sign == 0;

        if (recv.hashrequest == SIPheader.REQ_INVITE) {
            procINVITE(isRequest, recv);
        } else if (recv.hashrequest == SIPheader.REQ_BYE) {
            procBYE(isRequest, recv);
        } else if (recv.hashrequest == SIPheader.REQ_CANCEL) {
            procCANCEL(isRequest, recv);
        } else if (recv.hashrequest == SIPheader.REQ_UPDATE) {
            procUPDATE(isRequest, recv);
        } else if (recv.hashrequest == SIPheader.REQ_PRACK) {
            procPRACK(isRequest, recv);
        } else if (recv.hashrequest == SIPheader.REQ_MESSAGE) {
            procMESSAGE(isRequest, recv);
        } else {
            super.dispatch(recv);
        }
    }


    /**
     * RTP threads are told to die before the base class shutdown.
     */
    public void toDie()
    {
        toDieRTP();

        super.toDie();
    }

    /**
     * Same order as toDie(): RTP first, then the base class.
     */
    public void toOnDeathbed()
    {
        toDieRTP();

        super.toOnDeathbed();
    }


    /**
     * Takes the phone off-hook. From phase 5 on it does nothing, and statHook stays unchanged.
     * From phase 0 it enters phase 1, the only phase doDial() accepts. In phase 2 or 3, with an
     * incoming INVITE stored, it answers with 200 and our SDP and starts talking.
     */
    public void doOffHook() throws Exception
    {
        if (statHook == 0) {
            throw new Exception("the phone is already off-hook.");
        }

        if (ssphase.phase >= 5) return;
        statHook = 0;

        if (ssphase.phase == 0) {

            changePhase(1);

        } else if (ssphase.phase == 2 ||
            ssphase.phase == 3) {

            if (sippacketYourInitial != null) {
                // Required headers: Contact
                sendResponse4ACK(sippacketYourInitial, 200, urlContactMine, getSDP());

                if (ssphase.phase < 4) {
                    changePhase(4);
                    eventStartTalking(null);
                }
            }
        }
    }


    public void doOnHook() throws Exception
    {
        doOnHook(true);
    }

    /**
     * Hangs up according to the phase. It always ends in phase 6 with eventEndTalking(), even when
     * a step throws, because errors inside are logged and not rethrown. With bAllSubscription
     * false, subscriptions stay open, and a talking call moves to termination only when none
     * remain.
     */
    public void doOnHook(boolean bAllSubscription) throws Exception
    {
        if (statHook == 1) {
            throw new Exception("the phone is already on-hook.");
        }

        // The session timer is cancelled first, so no refresh or expiry fires during teardown.
        if (sesstimer != null) sesstimer.cancel();
        statHook = 1;

        try {
            if (bAllSubscription) doCloseAllSubscription(); // dispatch method with subscription

            if (responseACKthrow > 0) {
                if (loglevel.Require(4)) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(strLogPrefix);
                    buf.append("warning: throw-ACK was\'t sent");
                    log.println(buf.toString(), loglevel, 4);
                }
                sendACK();
            }

            // Before talking, the caller sends CANCEL and the callee rejects the INVITE with
            // getRejectCode().
            if (ssphase.phase == 2 ||
                ssphase.phase == 3) {
                if (statSide == 0) {
                    if (ssphase.phase == 2) {
                        // In phase 2 with no provisional response yet, the INVITE's
                        // retransmissions are stopped. sendCANCEL() then only reserves the CANCEL
                        // until a provisional arrives.
                        if (!bRecvResProvisional) clearAllResendStat();
                    }
                    sendCANCEL();
                } else {
                    ssphase.error = getRejectCode();
                    if (sippacketYourInitial != null) {
                        sendResponse4ACK(sippacketYourInitial, ssphase.error, null, null);

                        if (loglevel.Require(16)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("send ");
                            buf.append(SIPheader.getResponsePhrase(ssphase.error));
                            buf.append(" (2)");
                            buf.append(": to :");
                            buf.append(sippacketYourInitial.apResponsable);
                            log.println(buf.toString(), loglevel, 16);
                        }
                    }
                }

                changePhaseTerminated(5, 2);
            } else if (ssphase.phase == 4) {
                sendBYE();
                if (bAllSubscription || cntSubscribe == 0)
                    changePhaseTerminated(5, 0);
            } else if (ssphase.phase == 1) {
                // Off-hook with no call: result 0, and the handler stops.
                ssphase.result = 0;
                toDie();
            }
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("warning: exception: ");
            buf.append(e.toString());
            buf.append(": doOnHook() is uncompleted.");
            log.println(buf.toString(), loglevel, 4);
        }

        changePhase(6);
        eventEndTalking();
    }


    /**
     * An on-hook callee before termination rejects the pending INVITE. An off-hook phone hangs up
     * through doOnHook(). Either way, the base class then disconnects.
     */
    public void doDisconnect() throws Exception
    {
        if (statHook == 1) {
            if (statSide == 1 && ssphase.phase < 5) {
                ssphase.error = getRejectCode();
                if (sippacketYourInitial != null) {
                    sendResponse4ACK(sippacketYourInitial, ssphase.error, null, null);
                    if (loglevel.Require(16)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("send ");
                        buf.append(SIPheader.getResponsePhrase(ssphase.error));
                        buf.append(" (3)");
                        buf.append(": to :");
                        buf.append(sippacketYourInitial.apResponsable);
                        log.println(buf.toString(), loglevel, 16);
                    }
                }

                changePhaseTerminated(5, 2);
                eventEndTalking();
            }
        } else {
            doOnHook();
        }
        super.doDisconnect();
    }


    public void doReject() throws Exception
    {
        doDisconnect();
    }


    public void doDial(String strUrl) throws Exception
    {
        doDial(strUrl, true);
    }


    /**
     * Dials on behalf of a REFER. The record must exist, must not be a subscriber record, and must
     * ask for INVITE or name no method. Linking it to this handler lets procINVITE() report the
     * call's progress to the REFER requester.
     */
    public void doDial(int srid) throws Exception
    {
        ReferRecord referRecord = (ReferRecord)SubscribeTable.get(srid);
        if (referRecord == null || referRecord.bSubscriber ||
            (referRecord.method != null && !referRecord.method.equals("INVITE"))) {
            throw new Exception("Invalid refer information");
        }
        referrecord = referRecord;
        referrecord.hRefer = this;

        doDial(referrecord.uri, true);
    }

    public void doDial(String strUrl, boolean bForceAddr) throws Exception
    {
        doDial(strUrl, bForceAddr, null);
    }

    /**
     * Requires phase 1 and off-hook, so doOffHook() must come first. With bForceAddr false, the
     * destination address is derived from the URL itself. A target still under Retry-After puts
     * the phone on-hook and throws. Otherwise phase 2 is entered and the INVITE is sent.
     */
    public void doDial(String strUrl, boolean bForceAddr, RegisteredRecordClient regrecord) throws Exception
    {
        if (ssphase.phase != 1 || statHook == 1) {
            throw new Exception("invalid phase-change for dialing");
        }
        this.regrecord = regrecord;
        if (!bForceAddr) {
            setUriTarget(strUrl, SIPaddrPort.toAddrPort(strUrl));
        } else {
            setUriTarget(strUrl);
        }
        if (client.isNeedRetryAfter(urlYou)) {
            doOnHook();
            throw new Exception("the target-URI \'"+urlYou+"' needed Retry-After");
        }
        changePhase(2);

        setenvUAC();
        sendINVITE();
    }


    /**
     * Sends 183 when net.sip.send183 is set, otherwise 180.
     */
    public void doRinging() throws Exception
    {
        if (env.getFlag("net.sip.send183", false)) {
            doRinging(183);
        } else {
            doRinging(180);
        }
    }


    /**
     * SDP goes with the provisional when the INVITE had no offer, so the offer must come from us,
     * or when the code is above 180. With an offer in the INVITE, 180 goes without SDP and 183
     * with it. Without an offer, even 180 carries SDP.
     */
    public void doRinging(int code) throws Exception
    {
        boolean bSendingSDP = false;
        if (Content.getContent(
            sippacketYourInitial.content,
            "application/sdp") == null) {

            bSendingSDP = true;
        } else if (code > 180) {
            bSendingSDP = true;
        }

        doRinging(code, bSendingSDP);
    }

    /**
     * Callee only, and no later than phase 3. Codes of 200 or more are ignored silently;
     * doOffHook() sends the final answer. The first provisional moves to phase 3 and reports
     * ringing once; later ones are only sent.
     */
    public void doRinging(int code, boolean bSendingSDP) throws Exception
    {
        if (ssphase.phase > 3 || statSide == 0) {
            throw new Exception("invalid phase-change for ringing");
        }

        if (code >= 200) return;

        SIPpacket resSend;
        if (bSendingSDP) {
            resSend = composeResponsePacket(sippacketYourInitial, code, urlContactMine, getSDP());
        } else {
            resSend = composeResponsePacket(sippacketYourInitial, code, urlContactMine, null);
        }

        if (resSend != null) {
            sendSipPacket(resSend, resSend.apResponsable);

            if (ssphase.phase < 3) {
                changePhase(3);
                eventStartRinging(headerUrlYou, resSend);
            }
        }
    }


    public void doRespondReInvite() throws Exception
    {
        doRespondReInvite(200);
    }

    /**
     * Below 200, the re-INVITE stays pending for a later answer. A 2xx adds contact and SDP, other
     * finals go out bare, and every final clears the pending re-INVITE.
     */
    public void doRespondReInvite(int code) throws Exception
    {
        if (sippacketReINVITE != null) {
            if (code < 200) {
                sendResponse(sippacketReINVITE, code, urlContactMine, null, false);
            } else {
                if (code < 300) {
                    sendResponse4ACK(sippacketReINVITE, code, urlContactMine, getSDP());
                } else {
                    sendResponse4ACK(sippacketReINVITE, code, null, null);
                }
                sippacketReINVITE = null;
            }
        }
    }


    /**
     * In phase 1, keys build up the number until CR or LF dials it and clears the buffer. In phase
     * 4, each key is sent as DTMF. Other phases ignore keys.
     */
    public void doPush(char keyCatch) throws Exception
    {
        if (ssphase.phase == 1) {
            if (keyCatch != '\r' && keyCatch != '\n') {
                strPushed += keyCatch;
            }
            else {
                doDial(strPushed);
                strPushed = "";
            }
        } else if (ssphase.phase == 4) {
            sendDTMF(new Dtmf(Dtmf.toDtmfCode(keyCatch)));
        }
    }


    public void doFlashHook() throws Exception
    {
        // Code 16 is the value that eventCatchDtmf() treats as a flash hook on the receiving side.
        sendDTMF(new Dtmf(16, 0, 0));
    }


    public void doMuteInput(boolean b)
    {
        muteInput = b;
    }

    public void doMuteOutput(boolean b)
    {
        muteOutput = b;
    }


    public boolean isOffHook()
    {
        return (statHook == 0);
    }


    /**
     * Time in ms from entering phase 4 to entering phase 5, or to now while still talking. A call
     * that never talked gives 0, and negative spans are clamped to 0.
     */
    public long getTalkLength()
    {
        long len = 0;
        if (ssphase.timePhase[4] > 0) {
            if (ssphase.timePhase[5] > 0) {
                len = ssphase.timePhase[5] - ssphase.timePhase[4];
            } else {
                len = System.currentTimeMillis() - ssphase.timePhase[4];
            }
        }
        return (len >= 0) ? len: 0;
    }


    /**
     * Builds an INVITE. When the initial INVITE is rebuilt (a previous one exists, caller side,
     * cntINVITE 1), the original To is kept, since no dialog tag applies yet, and the request URI
     * is rebuilt. Initial or re-INVITE state is then reset and credentials carried over. Finally
     * the Allow, session-timer and 100rel headers and the SDP are added.
     */
    public SIPpacket composeInvitePacket(AuthParam auth) throws Exception
    {
        SIPpacket sippacketInvite;
        if (sippacketMyINVITE != null && statSide == 0 && cntINVITE == 1) {
            String strTo = sippacketMyINVITE.header.get("To", "to");
            sippacketInvite = composeRequestPacket("INVITE", auth);
            sippacketInvite.header.replace("To", "to", strTo);

            String strTemp = urlYou;
            // With a strict first route (no ;lr), the request URI is that route's URI plus any
            // maddr; otherwise it is urlYou. urlParamInitYou is then appended after a semicolon.
            if (arrRoute != null && StrUtil.indexOfIgnoreCase(arrRoute[0], ";lr") < 0) {
                strTemp = SIPprotocol.getUri(arrRoute[0]);
                String strMaddr = SIPprotocol.getParam(arrRoute[0], "maddr");
                if (strMaddr != null) {
                    StringBuilder buf = new StringBuilder(strTemp.length()+strMaddr.length()+7);
                    buf.append(strTemp);
                    buf.append(";maddr=");
                    buf.append(strMaddr);
                    strTemp = buf.toString();
                }
            }

            StringBuilder bufReq = new StringBuilder(strTemp.length()+15+(urlParamInitYou==null?0:urlParamInitYou.length()+1));
            bufReq.append("INVITE ");
            bufReq.append(strTemp);
            if (urlParamInitYou != null) {
                bufReq.append(';');
                bufReq.append(urlParamInitYou);
            }
            bufReq.append(" SIP/2.0");
            sippacketInvite.putRequestLine(bufReq.toString());
        } else {
            sippacketInvite = composeRequestPacket("INVITE", auth);
        }
        if (statSide == 0 && cntINVITE == 1) {
            // Resets state for a fresh initial INVITE. Responses are now matched to the new CSeq,
            // and the to-tag is cleared so a tag from an earlier attempt is not taken as the
            // dialog.
            seqInitial = seqLocal;
            timeRecvFirstFinal = 0;
            tagYou = null; // for unacceptable to-tag
            bRecvResProvisional = false;
            bRecvResFinal = false;

            if (timerAbandon > 0) {
                sippacketInvite.header.add("Abandon-Timer", "abandon-timer",
                    Long.toString(timerAbandon)+"ms");
            }
            // Example: lenExpires 60 adds Expires: 60 and gives the ringing phase a timeout of
            // 60000 ms.
            if (lenExpires > 0) {
                sippacketInvite.header.add("Expires", "expires",
                    Long.toString(lenExpires));

                // overwrite timer-ringing
                ssphase.timeOut[3] = lenExpires * 1000;
            }
        } else {
            bRecvResReInviteProvisional = false;
            bRecvResReInviteFinal = false;
        }

        // The credentials of the last INVITE are copied. When a new challenge is being answered,
        // entries whose realm equals auth.realm are nulled, so only credentials for other realms
        // are copied.
        if (bReINVITEauth && sippacketMyINVITE != null) {
            String[] authorarray;

            authorarray = sippacketMyINVITE.header.getArray("Proxy-Authorization", "proxy-authorization");
            if (authorarray != null) {
                if (auth != null) {
                    for (int i = 0; i < authorarray.length; i++) {
                        if (authorarray[i] != null && authorarray[i].length() > 0 &&
                            AuthParam.getParam(authorarray[i], "realm").equals(auth.realm)) {
                            authorarray[i] = null;
                        }
                    }
                }
            }
            sippacketInvite.header.add("Proxy-Authorization", "proxy-authorization", authorarray);

            authorarray = sippacketMyINVITE.header.getArray("Authorization", "authorization");
            if (authorarray != null) {
                if (auth != null) {
                    for (int i = 0; i < authorarray.length; i++) {
                        if (authorarray[i] != null && authorarray[i].length() > 0 &&
                            AuthParam.getParam(authorarray[i], "realm").equals(auth.realm)) {
                            authorarray[i] = null;
                        }
                    }
                }
            }
            sippacketInvite.header.add("Authorization", "authorization", authorarray);
        }

        if (strAllowRequest != null) {
            sippacketInvite.header.add("Allow", "allow", strAllowRequest);
        }

        setSessionTimerHeaders(sippacketInvite);

        if (rel100 != null) {
            sippacketInvite.header.update("Supported", "supported", "100rel");
            if (env.getFlag("net.sip.100rel.require", false)) {
                if (cntINVITE == 1) {
                    sippacketInvite.header.update("Require", "require", "100rel");
                }
            }
        }

        // bInitInviteSDP records whether the offer went in an INVITE sent before talking;
        // procINVITE() uses it to skip a repeated answer.
        sippacketInvite.content = getSDP();
        bInitInviteSDP = (ssphase.phase < 4 && sippacketInvite.content != null);

        return sippacketInvite;
    }


    public void sendINVITE() throws Exception
    {
        // The count goes up first, so the first call composes the initial INVITE and later calls
        // compose re-INVITEs.
        ++cntINVITE;
        bDoINVITE = true;
        sippacketMyINVITE = composeInvitePacket(null);
        sendSipPacket(sippacketMyINVITE, apTarget, true);
    }


    /**
     * Releases the ACK held for bACKthrow. The fields are zeroed before sending, so a second call,
     * from doOnHook() or from the end of runImple(), sends nothing.
     */
    public void sendACK() throws Exception
    {
        if (responseACKthrow > 0) {
            int respthrow = responseACKthrow;
            long seqthrow = seqACKthrow;
            responseACKthrow = 0;
            seqACKthrow = 0;
            sendACK(respthrow, seqthrow, tagYou);
       }
    }

    /**
     * An ACK for an error response is skipped when no INVITE of ours exists. A 2xx is acknowledged
     * with a new in-dialog request. An error is acknowledged with a copy of our last INVITE whose
     * method is swapped, so INVITE sip:b@h SIP/2.0 becomes ACK sip:b@h SIP/2.0, sent to where that
     * INVITE went. Headers an ACK must not carry are removed.
     */
    public void sendACK(int code, long seqnum, String tag) throws Exception
    {
        if (code >= 300 && sippacketMyINVITE == null) return;

        SIPpacket sippacketACK = null;
        if (code < 300) { // new request for 2xx
            sippacketACK = composeRequestPacket("ACK");
        } else { // error response
            sippacketACK = sippacketMyINVITE.duplicate((byte)2);
            sippacketACK.putRequestLine("ACK"+sippacketACK.request.substring(sippacketACK.request.indexOf(' ')));
            if (sippacketMyINVITE.apSent != null) {
                apTarget = sippacketMyINVITE.apSent;
            }
        }
        sippacketACK.putTo(headerUrlYou, tag);
        sippacketACK.putCSeq(seqnum, "ACK");

        sippacketACK.header.remove("Require", "require");
        sippacketACK.header.remove("Proxy-Require", "proxy-require");
        sippacketACK.header.remove("Proxy-Authorization", "proxy-authorization");

        sippacketACK.header.remove("Supported", "supported");
        sippacketACK.header.remove("Allow", "allow");
        sippacketACK.header.remove("Abandon-Timer", "abandon-timer");
        sippacketACK.header.remove("Expires", "expires");

        sippacketACK.header.remove("Session-Expires", "session-expires");
        sippacketACK.header.remove("Min-SE", "min-se");

        sendSipPacket(doModifyACK(sippacketACK), apTarget, false);
    }

    /**
     * Hook for subclasses to adjust every outgoing ACK; here it returns the packet unchanged.
     */
    public SIPpacket doModifyACK(SIPpacket sippacketACK) { return sippacketACK; }

    /**
     * Does nothing after a final response. Before any provisional it only reserves the CANCEL, and
     * procINVITE() calls again on the first provisional. It waits until 500 ms after the INVITE,
     * for example 380 ms when the INVITE left 120 ms ago. If a final response arrived meanwhile
     * and the call is talking, BYE is sent instead.
     */
    public void sendCANCEL() throws Exception
    {
        if (bRecvResFinal) return;
        bCANCELreserved = true;
        bCANCELprocessed = true;

        if (!bRecvResProvisional) return; //wait for provisional response

        if (env.getFlag("net.sip.cancel.wait", true)) {
            long timeInterval = 500 - (System.currentTimeMillis() - timeSentInvite);
            if (timeInterval > 0) {
                if (timeInterval > 500) timeInterval = 500;
                sleep(timeInterval);
            }
        }

        bCANCELreserved = false;
        if (bRecvResFinal) {
            if (ssphase.phase == 4) {
                sendBYE();
                changePhaseTerminated(5, 2);
                eventEndTalking();
            }
            return;
        }
        sendCANCELsub();
    }


    /**
     * Builds the CANCEL from our last INVITE: same request URI and CSeq number, method CANCEL,
     * with the dialog and negotiation headers removed. It is sent to where the INVITE went.
     * Without an INVITE, nothing is sent.
     */
    protected void sendCANCELsub() throws Exception
    {
        if (sippacketMyINVITE == null) return;

        SIPpacket sippacketCANCEL = sippacketMyINVITE.duplicate((byte)2);
        sippacketCANCEL.putRequestLine("CANCEL"+sippacketCANCEL.request.substring(sippacketCANCEL.request.indexOf(' ')));
        sippacketCANCEL.putCSeq(sippacketMyINVITE.seqnum, "CANCEL");

        sippacketCANCEL.header.remove("Contact", "contact");
        sippacketCANCEL.header.remove("Require", "require");
        sippacketCANCEL.header.remove("Supported", "supported");
        sippacketCANCEL.header.remove("Proxy-Require", "proxy-require");
        sippacketCANCEL.header.remove("Proxy-Authorization", "proxy-authorization");

        sippacketCANCEL.header.remove("Allow", "allow");
        sippacketCANCEL.header.remove("Abandon-Timer", "abandon-timer");
        sippacketCANCEL.header.remove("Expires", "expires");

        sippacketCANCEL.header.remove("Min-SE", "min-se");
        sippacketCANCEL.header.remove("Session-Expires", "session-expires");

        if (sippacketMyINVITE.apSent != null) {
            apTarget = sippacketMyINVITE.apSent;
        }
        sendSipPacket(doModifyCANCEL(sippacketCANCEL), apTarget, true);
    }

    /**
     * Hook for subclasses to adjust every outgoing CANCEL; here it returns the packet unchanged.
     */
    public SIPpacket doModifyCANCEL(SIPpacket sippacketCANCEL) { return sippacketCANCEL; }

    /**
     * When a response of ours is still being resent and flagSendByeAfterResendRes is on, the BYE
     * is postponed. The resend is marked to time out after its last send, and
     * eventPacketSendingTimeOut() sends the BYE at that point.
     */
    public void sendBYE() throws Exception
    {
        if (flagSendByeAfterResendRes) {
            ResendStat resend = getActiveResponseResending();
            if (resend != null) {
                resend.flagTimeoutAfterLastResend = true; // timeout required
                bBYEreserved = true;
                bBYEpostponed = true;
                return;
            }
        }
        sendBYE((AuthParam)null);
    }

    /**
     * On the caller side the BYE waits until 500 ms after the INVITE left, with the same clamp as
     * sendCANCEL(). Contact is removed before sending.
     */
    public void sendBYE(AuthParam auth) throws Exception
    {
        if (statSide == 0 && env.getFlag("net.sip.bye.wait", true)) {
            long timeInterval = 500 - (System.currentTimeMillis() - timeSentInvite);
            if (timeInterval > 0) {
                if (timeInterval > 500) timeInterval = 500;
                sleep(timeInterval);
            }
        }

        SIPpacket sippacketBYE = composeRequestPacket("BYE", auth);
        sippacketBYE.header.remove("Contact", "contact");
        sendSipPacket(sippacketBYE, apTarget, true);
    }

    /**
     * Ends a dialog created by a forked 2xx that was not accepted. The To tag comes from that
     * response, and the field tagYou stays unchanged.
     */
    public void sendBYE(SIPpacket recv) throws Exception
    {
        if (statSide == 0 && env.getFlag("net.sip.bye.wait", true)) {
            long timeInterval = 500 - (System.currentTimeMillis() - timeSentInvite);
            if (timeInterval > 0) {
                if (timeInterval > 500) timeInterval = 500;
                sleep(timeInterval);
            }
        }

        SIPpacket sippacketBYE = composeRequestPacket("BYE");

        String tagYou = SIPprotocol.getParam(
            recv.header.get("To", "to"), "tag");

        sippacketBYE.putTo(headerUrlYou, tagYou);
        sippacketBYE.header.remove("Contact", "contact");
        sendSipPacket(sippacketBYE, apTarget, true);
    }


    public void sendUPDATE() throws Exception
    {
        sendUPDATE(null);
    }

    /**
     * content may be null for a refresh without SDP. Session-timer headers are added when a timer
     * exists.
     */
    public void sendUPDATE(Content content) throws Exception
    {
        SIPpacket sippacketUPDATE = composeRequestPacket("UPDATE");
        if (strAllowRequest != null) {
            sippacketUPDATE.header.add("Allow", "allow", strAllowRequest);
        }

        sippacketUPDATE.content = content;
        setSessionTimerHeaders(sippacketUPDATE);

        sendSipPacket(sippacketUPDATE, apTarget, true);
    }


    /**
     * Answers a reliable provisional. Nothing is sent without 100rel or without an RSeq. Once an
     * RSeq has been seen, only the next one is accepted: after 5, a 6 gets RAck 6 followed by the
     * CSeq text, such as 6 1 INVITE, while a repeated 5 or a jump to 7 is ignored. The PRACK
     * carries our SDP when the 1xx brought the offer and our INVITE had none.
     */
    public void sendPRACK(SIPpacket g180) throws Exception
    {
        if (rel100 == null) return;

        String strRSeq = g180.header.get("RSeq", "rseq");
        if (strRSeq == null) return;

        long rseq = Integer.parseInt(strRSeq);

        if (rel100.rseq != 0 && rel100.rseq + 1 != rseq) {
            return;
        }
        rel100.rseq = rseq;

        SIPpacket prack = composeRequestPacket("PRACK");
        String cseq = g180.header.get("CSeq", "cseq");
        StringBuilder buf = new StringBuilder();
        buf.append(strRSeq);
        buf.append(' ');
        buf.append(cseq);
        prack.header.add("RAck", "rack", buf.toString());
        if (Content.getContent(sippacketMyINVITE.content, "application/sdp") == null &&
            Content.getContent(g180.content, "application/sdp") != null) {
            prack.content = getSDP();
        }
        sendSipPacket(prack, apTarget, true);
    }


    /**
     * Notifies the client only while running, passing the INVITE's SDP offer or null.
     */
    public void eventIncoming(String headerUrlYou, SIPpacket sippacket)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("CallIncoming: from=");
                buf.append(headerUrlYou);
                log.println(buf.toString(), loglevel, 32);
            }
            client.eventIncoming(this, headerUrlYou,
                (Sdp)Content.getContent(
                sippacket.content, "application/sdp"));
        }
    }


    /**
     * The caller is given the SDP of the ringing response. The callee is given null, because its
     * own response carried our SDP.
     */
    public void eventStartRinging(String headerUrlYou, SIPpacket sippacket)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("StartRinging: from=");
                buf.append(headerUrlYou);
                log.println(buf.toString(), loglevel, 32);
            }
            if (statSide == 0) {
                client.eventStartRinging(this, headerUrlYou,sippacket.responsecode,
                    (Sdp)Content.getContent(
                    sippacket.content, "application/sdp"));
            } else {
                client.eventStartRinging(this, headerUrlYou,sippacket.responsecode, null);
            }
        }
    }


    /**
     * Clears the ACK wait before the running check, so runImple() can finish even after the
     * handler stops. With bACKthrow set, MSG_EVENT_RECV_ACK is posted so that messageHandler() can
     * release the held ACK.
     */
    public void eventRecvACK()
    {
        int code = responseWaitACK;
        responseWaitACK = 0;
        seqACKacceptable = 0;
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("ReceiveACK");
                log.println(buf.toString(), loglevel, 32);
            }

            if (bACKthrow) {
                sendMessage(MSG_EVENT_RECV_ACK);
                bACKthrow = false;
            }

            client.eventRecvACK(this, code);
        }
    }


    /**
     * RTP threads that are ready are started before the client is told, so media may already flow
     * when the client reacts.
     */
    public void eventStartTalking(SIPpacket sippacketInitialOther)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("StartTalking");
                log.println(buf.toString(), loglevel, 32);
            }

            startRTPsessions();

            Sdp sdp = null;
            if (sippacketInitialOther != null) {
                sdp = (Sdp)Content.getContent(
                    sippacketInitialOther.content, "application/sdp");
            }

            client.eventStartTalking(this, sdp);
        }
    }


    /**
     * Once the handler no longer runs, the re-INVITE is refused with 481 rather than left waiting.
     */
    public void eventReINVITE(SIPpacket sippacket)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("re-INVITE");
                log.println(buf.toString(), loglevel, 32);
            }
            client.eventReINVITE(this,
                (Sdp)Content.getContent(sippacket.content, "application/sdp"));
        } else {
            try {
                doRespondReInvite(481);
            } catch (Exception e) {
                log.println(e, loglevel, 8);
            }
        }
    }


    public void eventResReINVITE(SIPpacket sippacket)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("response for re-INVITE");
                log.println(buf.toString(), loglevel, 32);
            }
            client.eventResReINVITE(this, sippacket.responsecode,
                (Sdp)Content.getContent(sippacket.content, "application/sdp"));
        }
    }


    /**
     * Reports the end once per handler. The flag also lets runImple() skip its final disconnect.
     */
    public void eventEndTalking()
    {
        if (bEventEndTalking) return;
        bEventEndTalking = true;
        if (loglevel.Require(32)) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("EndTalking: result=");
            buf.append(ssphase.getResultPhrase());
            log.println(buf.toString(), loglevel, 32);
        }

        sendMessage(MSG_EVENT_END_TALKING);
        client.eventEndTalking(this, ssphase.result);
    }


    /**
     * Listeners get every DTMF, even when the handler is not running. Code 16 becomes a flash
     * hook. Other codes that map to a key become a DTMF phone action whose attribute records the
     * source: 1 RFC2833, 2 SIP, 3 INBAND. procINFO() sets source 2.
     */
    public void eventCatchDtmf(Dtmf dtmf)
    {
        sendMessage(MSG_EVENT_RECV_DTMF, dtmf);

        // flash hook
        if (dtmf.code == 16) {
            eventFlashHook();
            return;
        }

        if (isRunning()) {
            char keyCatch = Dtmf.toDtmfChar(dtmf.code);
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("CatchDtmf: dtmf=");
                buf.append('\'');
                buf.append(keyCatch);
                buf.append('(');
                buf.append(dtmf.code);
                buf.append(')');
                buf.append('\'');
                buf.append(" duration=");
                buf.append(dtmf.duration);
                buf.append(" volume=");
                buf.append(dtmf.volume);
                log.println(buf.toString(), loglevel, 32);
            }

            if (keyCatch != 0) {
                PhoneAction action = new PhoneAction();
                action.action = String.valueOf(keyCatch);
                action.type = PhoneAction.TYPE_DTMF;
                if (dtmf.srctype == 1) {
                    action.attrib = "RFC2833";
                } else if (dtmf.srctype == 2) {
                    action.attrib = "SIP";
                } else if (dtmf.srctype == 3) {
                    action.attrib = "INBAND";
                }
                client.eventPhoneAction(this, action);
            }
        }
    }


    public void eventFlashHook()
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("FlashHook");
                log.println(buf.toString(), loglevel, 32);
            }

            PhoneAction action = new PhoneAction();
            action.action = "flashhook";
            client.eventPhoneAction(this, action);
        }
    }


    /**
     * Reports bOnHold as analyzeSDPcontent() has already updated it.
     */
    public void eventHold(SIPpacket sippacket)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append(bOnHold ? "On" : "Off");
                buf.append("-Hold");
                log.println(buf.toString(), loglevel, 32);
            }

            client.eventHold(this, bOnHold, sippacket);
        }
    }


    public void eventWarning(String strWarning)
    {
        if (loglevel.Require(32)) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("Warning: ");
            buf.append(strWarning);
            log.println(buf.toString(), loglevel, 32);
        }
        client.eventWarning(this, strWarning);
    }


    public void eventReceiveStrMessage(String fromURI, String text, boolean isOffline)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("ReceiveStrMessage: from=");
                buf.append(fromURI);
                log.println(buf.toString(), loglevel, 32);
            }

            client.eventReceiveStrMessage(this, fromURI, text, isOffline);
        }
    }


    public void eventRtpSessionTimeOut()
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("RtpSessionTimeOut");
                log.println(buf.toString(), loglevel, 32);
            }

            client.eventRtpSessionTimeOut(this);
        }
    }


    /**
     * Handles three cases. A timed-out response with bBYEpostponed set triggers the postponed BYE.
     * A session-refreshing request that timed out after the timer was accepted counts as session
     * expiry and skips the base class. A reliable 1xx never acknowledged by PRACK rejects the
     * initial INVITE with net.sip.100rel.res.timeout (500 by default) and ends the call.
     */
    public void eventPacketSendingTimeOut(SIPpacket sippacket)
    {
        if (sippacket.sign == 1 && bBYEpostponed) {
            try {
                sendBYE();
            } catch (Exception e) {
                log.println(e, loglevel, 8);
            }
        }
        if (sesstimer != null && sippacket.sign == 0 &&
            (sippacket.hashrequest == sesstimer.method ||
             sippacket.hashrequest == SIPheader.REQ_INVITE ||
             sippacket.hashrequest == SIPheader.REQ_UPDATE) &&
            sesstimer.bAccepted) {
            eventSessionTimerExpired();
            return;
        }
        if (rel100 != null &&
            sippacket.hashrequest == SIPheader.REQ_INVITE && sippacket.sign == 1 &&
            sippacket.responsecode >= 101 && sippacket.responsecode <= 199) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("100rel: timeout");
                log.println(buf.toString(), loglevel, 32);
            }
            try {
                int code = env.getInt("net.sip.100rel.res.timeout", 500);
                sendResponse4ACK(sippacketYourInitial, code, null, null);
            } catch (Exception e) {
                log.println(e, loglevel, 4);
            }

            changePhaseTerminated(5, 4);
            eventEndTalking();
        }

        super.eventPacketSendingTimeOut(sippacket);
    }


    /**
     * A session still continuing is marked result 4. A REFER with auto-notify reports the timeout
     * to its requester once, and the link is then dropped.
     */
    public void eventPacketReceivingTimeOut()
    {
        super.eventPacketReceivingTimeOut();
        if (ssphase.result == 6) {
            ssphase.result = 4;
        }

        if (referrecord != null && ((ReferFrame)referrecord.hRequester).bReferAutoNotify) {
            ((ReferFrame)referrecord.hRequester).doTimeoutReferred(referrecord.srid);
            referrecord = null;
        }

        eventEndTalking();
    }


    /**
     * bAcceptedSDP lets procINVITE() ignore the SDP of a later final response when
     * flagIgnoreRecvSDP is on.
     */
    public void eventAcceptedSDP(Sdp sdp)
    {
        if (isRunning()) {
            bAcceptedSDP = true;
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("eventAcceptedSDP");
                log.println(buf.toString(), loglevel, 32);
            }
            client.eventAcceptedSDP(this, sdp);
        }
    }


    /**
     * Unless net.sip.sesstimer.terminate is off, an expired session is ended through doOnHook().
     */
    public void eventSessionTimerExpired()
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SessionTimerExpired");
                log.println(buf.toString(), loglevel, 32);
            }

            if (env.getFlag("net.sip.sesstimer.terminate", true)) {
                try {
                    doOnHook();
                } catch (Exception e) {
                    log.println(e, loglevel, 4);
                }
            }
        }
    }


    /**
     * Used instead of sendRefreshRequest() when bLaunchEventRefreshSession is on; counter is the
     * tick count.
     */
    public void eventSessionTimerRefresh(int counter)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SessionTimerRefresh");
                log.println(buf.toString(), loglevel, 32);
            }

            client.eventSessionTimerRefresh(this, counter);
        }
    }


    /**
     * Handles INVITE requests and responses for both sides. For requests before talking, the
     * caller rejects the INVITE (482 if its From tag is ours, otherwise 400), and the callee takes
     * the first one as the call. Once talking, a newer CSeq is a re-INVITE. Responses track forked
     * early dialogs and choose the dialog, take the route set and SDP, send PRACK, ACK, CANCEL or
     * BYE, and move the phase.
     */
    protected void procINVITE(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            if (ssphase.phase < 4) {
                if (statSide == 0) { // UAC
                    String tagYou = SIPprotocol.getParam(sippacketInitial.header.get("From", "from"), "tag");
                    if (tagYou != null && tagYou.equals(tagMine)) { // loop-detection
                        ssphase.error = 482;
                    } else {
                        ssphase.error = 400;
                    }

                    sendResponse4ACK(sippacketInitial, ssphase.error, null, null);

                    if (loglevel.Require(16)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("send ");
                        buf.append(SIPheader.getResponsePhrase(ssphase.error));
                        buf.append(" (4)");
                        buf.append(": to :");
                        buf.append(sippacketInitial.apResponsable);
                        log.println(buf.toString(), loglevel, 16);
                    }

                    changePhaseTerminated(5, 3);
                    eventEndTalking();
                } else { // UAS
                    // The first INVITE sets phase 2. It is stored with our To header, which
                    // carries our tag, and its branch. It then either goes to the client or is
                    // answered with ringing at once.
                    if (ssphase.phase < 2) {
                        changePhase(2);
                        sippacketYourInitial = sippacketInitial;
                        sippacketYourInitial.header.replace("To", "to", headerUrlMine);
                        brachIdAccept = SIPprotocol.getParam(sippacketYourInitial.header.get("Via", "via"), "branch");

                        setenvUAS(sippacketInitial);

                        if (bLaunchEventIncoming) {
                            eventIncoming(headerUrlYou, sippacketInitial);
                        } else {
                            doRinging();
                        }
                    } else if (ssphase.phase == 3 && rel100 == null) {
                        // In phase 3 without 100rel, an INVITE with the accepted branch, or any
                        // branch if none was recorded, is answered with ringing again.
                        String s = SIPprotocol.getParam(sippacketInitial.header.get("Via", "via"), "branch");
                        if (brachIdAccept == null || brachIdAccept.equals(s)) {
                            // forking ringing
                            sippacketYourInitial = sippacketInitial;
                            doRinging();
                        }
                    }
                }
            } else {
                // Only a CSeq above the last remote one counts as a re-INVITE; older ones are
                // ignored.
                if (sippacketInitial.seqnum > seqRemoteLast) { // re-INVITE
                    sendMessage(MSG_EVENT_RECV_RE_INVITE);

                    sippacketReINVITE = sippacketInitial;
                    brachIdAccept = SIPprotocol.getParam(sippacketReINVITE.header.get("Via", "via"), "branch");

                    if (bLaunchEventReINVITE) {
                        eventReINVITE(sippacketInitial);
                    } else {
                        doRespondReInvite();
                    }
                }
            }
        } else { // response
            String tagYou, headerTo = sippacketInitial.header.get("To", "to");
            tagYou = SIPprotocol.getParam(headerTo, "tag");

            // For the caller's initial INVITE, each provisional with a to-tag records an early
            // dialog. The first tag becomes tagYou, unless bUpdateAllToTag adopts every new one.
            // The first final response fixes tagYou and starts the forking window, and an error
            // final clears the table when configured.
            if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                if (sippacketInitial.responsecode < 200) {
                    if (tagYou != null) {
                        tblTagCallee.put(tagYou, sippacketInitial.header.get("Contact", "contact"));
                        if (this.tagYou == null || bUpdateAllToTag) this.tagYou = tagYou;
                    }
                } else {
                    if (tagYou != null) tblTagCallee.remove(tagYou);
                    if (timeRecvFirstFinal == 0) {
                        timeRecvFirstFinal = System.currentTimeMillis();
                        this.tagYou = tagYou; // 対話開始(Early dialog まで含む)
                        if (sippacketInitial.responsecode >= 300) {
                            if (bClearToTagTableAfterErr) tblTagCallee.clear();
                        }
                    }
                }
            }

            // A response from another dialog is refused only when it is final and arrives within
            // 64*T1 of the first final; with T1 at 500 ms that is 32000 ms. It is ACKed and, if it
            // is a 2xx, ended with BYE. Any other response from another dialog is ignored.
            if (!bAcceptAllToTag && this.tagYou != null && !this.tagYou.equals(tagYou)) {
                if (System.currentTimeMillis() < timeRecvFirstFinal + 64L*timerT1 &&
                    sippacketInitial.responsecode >= 200) {

                    if (loglevel.Require(16)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("unacceptable to-tag: ");
                        buf.append(tagYou);
                        log.println(buf.toString(), loglevel, 16);
                    }
                    sendACK(sippacketInitial.responsecode, sippacketInitial.seqnum, tagYou);
                    if (sippacketInitial.responsecode < 300) {
                        sendBYE(sippacketInitial);
                    }
                }
            } else {
                // Accepted responses update the peer's To header and the progress flags. A CANCEL
                // reserved before any provisional goes out now.
                headerUrlYou = headerTo;

                if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                    if (sippacketInitial.responsecode < 200) {
                        bRecvResProvisional = true;
                        if (bCANCELreserved) sendCANCEL();
                    } else {
                        bRecvResFinal = true;
                        if (sippacketInitial.responsecode > 200) {
                            bWaitRetry = true;
                        }
                    }
                } else {
                    if (sippacketInitial.responsecode < 200) {
                        bRecvResReInviteProvisional = true;
                    } else {
                        bRecvResReInviteFinal = true;
                    }
                }

                // The route set comes from responses to the caller's initial INVITE, unless
                // configured to come from every response. Record-Route is read in reverse order. A
                // 101-299 response without Record-Route clears the route set, while 100 and error
                // responses leave it.
                if (!bAcceptRouteSetAlways && !bAcceptRouteSetAnyINVITE &&
                    (sippacketInitial.seqnum != seqInitial || statSide != 0)) {
                    // route-set has already been taken.

                } else {
                    String[] route = sippacketInitial.header.getArrayReverse("Record-Route", "record-route");
                    if (route != null) {
                        arrRoute = route;
                    } else if (sippacketInitial.responsecode > 100 && sippacketInitial.responsecode < 300) {
                        // When UAC receives a provisional or 2xx response without RRH,
                        // it clears its self route-set.
                        arrRoute = null;
                    }
                }

                // When our offer went in the initial INVITE and an answer was already accepted,
                // the SDP of a final response is skipped if flagIgnoreRecvSDP is on.
                if (bAcceptedSDP && flagIgnoreRecvSDP && bInitInviteSDP &&
                    sippacketInitial.responsecode >= 200 && ssphase.phase < 4) {
                    // received SDP is ignored

                } else {
                    Sdp sdp = (Sdp)Content.getContent(sippacketInitial.content, "application/sdp");
                    if (sdp != null) {
                        try {
                            analyzeSDPcontent(sdp, sippacketInitial);
                        } catch (Exception e) {
                            if (loglevel.Require(16)) {
                                StringBuilder buf = new StringBuilder();
                                buf.append(strLogPrefix);
                                buf.append("bad SDP: ");
                                buf.append(e.getMessage());
                                log.println(buf.toString(), loglevel, 16);
                            }

                            // Bad SDP in answer to the caller's initial INVITE ends the call. It
                            // sends CANCEL if no final has arrived yet, and otherwise ACK followed
                            // by BYE.
                            if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                                if (!bRecvResFinal) {
                                    sendCANCEL();
                                } else {
                                    sendACK(
                                        sippacketInitial.responsecode,
                                        sippacketInitial.seqnum,
                                        SIPprotocol.getParam(
                                        sippacketInitial.header.get("To", "to"), "tag"));

                                    sendBYE();
                                }

                                changePhaseTerminated(5, 3);
                                eventEndTalking();
                                return;
                            }
                        }
                    }
                }

                if (sippacketInitial.responsecode < 200) {
                    if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                        // A peer requiring 100rel gets it enabled here if allowed, so the response
                        // that asked for it already gets a PRACK.
                        if (rel100 == null &&
                            env.getFlag("net.sip.100rel.use.ifrequired", true) &&
                            sippacketInitial.header.isIncluded("Require", "require", "100rel")) {
                            create100rel();
                        }
                        if (rel100 != null &&
                            sippacketInitial.responsecode >= 101 && sippacketInitial.responsecode <= 199) {
                            sendPRACK(sippacketInitial);
                        }
                        // The first 180-189 moves the caller to phase 3; a REFER with auto-notify
                        // is told the code first.
                        if (sippacketInitial.responsecode >= 180 &&
                            sippacketInitial.responsecode < 190 &&
                            ssphase.phase < 3) {
                            if (referrecord != null && ((ReferFrame)referrecord.hRequester).bReferAutoNotify) {
                                ((ReferFrame)referrecord.hRequester).doResponseReferred(
                                    referrecord, sippacketInitial.responsecode);
                            }

                            changePhase(3);
                            eventStartRinging(headerUrlYou, sippacketInitial);
                        }
                    }
                } else {
                    // Every final response gets an ACK, unless it is a 2xx held for bACKthrow.
                    if (bACKthrow && sippacketInitial.responsecode < 300) {
                        responseACKthrow = sippacketInitial.responsecode;
                        seqACKthrow = sippacketInitial.seqnum;
                    } else {
                        sendACK(sippacketInitial.responsecode, sippacketInitial.seqnum, tagYou);
                    }

                    if (sippacketInitial.seqnum == seqInitial && statSide == 0 && referrecord != null && ((ReferFrame)referrecord.hRequester).bReferAutoNotify) {
                        ((ReferFrame)referrecord.hRequester).doResponseReferred(referrecord, sippacketInitial.responsecode);
                        referrecord = null;
                    }

                    // Result 6 means the session still continues. A 2xx to the initial INVITE
                    // moves through ringing, if that was skipped, and into talking. A 2xx to a
                    // re-INVITE is reported when configured.
                    if (ssphase.result == 6) {
                        if (sippacketInitial.responsecode < 300) {
                            bDoINVITE = false;
                            if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                                if (ssphase.phase < 3) {
                                    changePhase(3);
                                    eventStartRinging(headerUrlYou, sippacketInitial);
                                }
                                if (ssphase.phase < 4) {
                                    changePhase(4);
                                    eventStartTalking(sippacketInitial);
                                }
                            } else {
                                if (bLaunchEventReINVITE) eventResReINVITE(sippacketInitial);
                            }
                        } else {
                            bDoINVITE = false;
                            if (sippacketInitial.seqnum == seqInitial && statSide == 0) {
                                // A Retry-After on an error to the initial INVITE is recorded
                                // against the INVITE's AOR; client.isNeedRetryAfter() consults
                                // these records in doDial().
                                if (client.tblRetryAfter != null) {
                                    String strRetryAfter;
                                    if ((strRetryAfter = sippacketInitial.header.get("Retry-After", "retry-after")) != null) {
                                        RetryAfterRecord retryrecord = new RetryAfterRecord(
                                            sippacketMyINVITE.aor, strRetryAfter);
                                        client.tblRetryAfter.add(retryrecord);
                                    }
                                }

                                // 486 gives result 1 and other errors give result 3. A 504 goes
                                // through eventPacketReceivingTimeOut(), which sets result 4 and
                                // reports the end, so the eventEndTalking() below does nothing. In
                                // every case the code is kept as the error.
                                if (sippacketInitial.responsecode == 486) {
                                    ssphase.result = 1;
                                } else if (sippacketInitial.responsecode == 504) {
                                    ssphase.error = sippacketInitial.responsecode;
                                    eventPacketReceivingTimeOut();
                                } else {
                                    ssphase.result = 3;
                                }
                                ssphase.error = sippacketInitial.responsecode;
                                changePhase(5);

                                String strWarning = sippacketInitial.header.get("Warning", "warning");
                                if (strWarning != null) eventWarning(strWarning);

                                eventEndTalking();
                            } else { // re-INVITE rejected
                                // A re-INVITE refused with 408 or 481 means the dialog is gone, so
                                // the call is hung up.
                                if (sippacketInitial.responsecode == 408 || sippacketInitial.responsecode == 481) {
                                    doOnHook();
                                }
                                if (bLaunchEventReINVITE) eventResReINVITE(sippacketInitial);
                                sendMessage(MSG_EVENT_FAILED_RE_INVITE);
                            }
                        }
                    } else if (ssphase.result == 2) {
                        // With ssphase.result 2, a 2xx that still arrives is answered with BYE, so
                        // the late call does not stay up.
                        if (sippacketInitial.responsecode >= 200 &&
                            sippacketInitial.responsecode < 300) {
                            sendBYE();
                        }
                    }

                }
            }
        }
    }


    /**
     * True when no retry is awaited and no early dialog remains, or once 64*T1 has passed since
     * the first final. Before any final, timeRecvFirstFinal is 0, so the second test already
     * holds. The loop then depends on its other conditions, such as the INVITE still awaiting its
     * final response.
     */
    public boolean isToClose()
    {
        if (!bWaitRetry && tblTagCallee.size() == 0) return true;
        if (System.currentTimeMillis() > timeRecvFirstFinal + 64L*timerT1) return true;
        return false;
    }


    /**
     * A BYE is always answered with 200, but only a newer CSeq acts. Before talking, the pending
     * INVITE gets 487 and the call ends. While talking, the call ends. After termination with the
     * phone on-hook, the handler stops. A final response to our BYE clears the to-tag table when
     * configured.
     */
    protected void procBYE(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            sendResponse(sippacketInitial, 200, null, null, false);

            if (sippacketInitial.seqnum > seqRemoteLast) {
                if (responseWaitACK != 0) { // not good flow
                    if (loglevel.Require(4)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("warning: Invalid flow because BYE is received before ACK");
                        log.println(buf.toString(), loglevel, 4);
                    }
                }

                if (ssphase.phase < 4) {
                    ssphase.error = 487;
                    if (sippacketYourInitial != null) {
                        sendResponse4ACK(sippacketYourInitial, ssphase.error, null, null);
                        if (loglevel.Require(16)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("send ");
                            buf.append(SIPheader.getResponsePhrase(ssphase.error));
                            buf.append(" (5)");
                            buf.append(": to :");
                            buf.append(sippacketInitial.apResponsable);
                            log.println(buf.toString(), loglevel, 16);
                        }
                    }

                    changePhaseTerminated(5, 2);
                    eventEndTalking();
                } else if (ssphase.phase < 5) {
                    if (bClearToTagTableAfterClose) tblTagCallee.clear();
                    changePhaseTerminated(5, 0);
                    eventEndTalking();
                } else if (statHook == 1) {
                    toDie(); // release Handler-record on Sip-session-record
                }
            }
        } else { // response
            if (sippacketInitial.responsecode >= 200) {
                if (bClearToTagTableAfterClose) tblTagCallee.clear();
            }
        }
    }


    /**
     * A CANCEL without a To tag gets ours added and is then answered with 200. Before talking,
     * with the accepted branch, the INVITE gets 487 and the call ends. After talking starts, and
     * with flagSendByeAfterCancel on, the call is ended with BYE. That BYE is deferred until our
     * 2xx is ACKed if an ACK is still awaited.
     */
    protected void procCANCEL(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            String toUrl = sippacketInitial.header.get("To", "to");
            if (StrUtil.indexOfIgnoreCase(toUrl, ";tag=") < 0) {
                // Example: To: <sip:a@h> becomes To: <sip:a@h>;tag= followed by tagMine.
                sippacketInitial.header.replace("To", "to", toUrl + ";tag=" + tagMine);
            }
            sendResponse(sippacketInitial, 200, null, null, false);

            if (ssphase.phase < 4) {
                String brachIddUAS = SIPprotocol.getParam(
                    sippacketInitial.header.get("Via", "via"), "branch");
                if (brachIdAccept == null || brachIdAccept.equals(brachIddUAS)) {
                    ssphase.error = 487;
                    if (sippacketYourInitial != null) {
                        sendResponse4ACK(sippacketYourInitial, ssphase.error, null, null);
                        if (loglevel.Require(16)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("send ");
                            buf.append(SIPheader.getResponsePhrase(ssphase.error));
                            buf.append(" (5)");
                            buf.append(": to :");
                            buf.append(sippacketInitial.apResponsable);
                            log.println(buf.toString(), loglevel, 16);
                        }
                    }
                    changePhaseTerminated(5, 2);
                    eventEndTalking();
                }
            } else if (flagSendByeAfterCancel && ssphase.result == 6) {
                if (responseWaitACK == 0) {
                    sendBYE();
                    changePhaseTerminated(5, 0);
                    eventEndTalking();
                } else {
                    bBYEreserved = true;
                }
            }
        }
    }


    /**
     * Answers INFO with 200, then extracts a key only from a newer CSeq with a body. DTMF bodies
     * are recognised by comparing the content code with hashCode() of the type name. A text/plain
     * body is tried as DTMF, then as a key with attribute Teldex, then as a phone action. Decoded
     * DTMF is marked as source 2. The base procINFO() runs afterwards in every case.
     */
    protected void procINFO(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            sendResponse(sippacketInitial, 200, null, null, false);

            if (sippacketInitial.seqnum > seqRemoteLast && sippacketInitial.content != null) {
                int contenttype;
                contenttype = sippacketInitial.content.getContentCode();
                if (contenttype == "application/dtmf-relay".hashCode() ||
                    contenttype == "application/dtmf".hashCode() ||
                    contenttype == "application/none".hashCode()) {
                    DtmfContent cont = (DtmfContent)sippacketInitial.content;
                    Dtmf dtmf = cont.getDtmf();
                    if (dtmf != null) {
                        dtmf.srctype = 2;
                        eventCatchDtmf(dtmf);
                    }
                } else if (contenttype == "text/plain".hashCode()) {
                    PlainDtmf plain = new PlainDtmf();
                    plain.setData(sippacketInitial.content.getData());
                    Dtmf dtmf = plain.getDtmf();
                    if (dtmf != null) {
                        dtmf.srctype = 2;
                        eventCatchDtmf(dtmf);
                    } else {
                        if (plain.chDtmf != 0) {
                            PhoneAction action = new PhoneAction();
                            action.type = PhoneAction.TYPE_KEY;
                            action.action = Integer.toString(plain.chDtmf);
                            action.attrib = "Teldex";
                            eventPhoneAction(action);
                        } else {
                            Phone_action pa = new Phone_action();
                            pa.setData(sippacketInitial.content.getData());
                            PhoneAction action = pa.getAction();
                            if (action != null) {
                                eventPhoneAction(action);
                            }
                        }
                    }
                }
            }
        }

        super.procINFO(isRequest, sippacketInitial);
    }


    /**
     * Answers with 200, then reports the text body of a newer request together with the sender's
     * URI. The offline flag is the negation of checkExpired().
     */
    protected void procMESSAGE(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            sendResponse(sippacketInitial, 200, null, null, false);
            if (sippacketInitial.seqnum > seqRemoteLast) {
                if (sippacketInitial.content instanceof TextContent) {
                    eventReceiveStrMessage(
                        SIPprotocol.getUri(headerUrlYou),
                        sippacketInitial.content.toString(),
                        !sippacketInitial.checkExpired());
                }
            }
        }
    }


    /**
     * A request is answered with 200, including our SDP only if the request carried SDP. The SDP
     * of a 2xx response is applied, and errors are only logged. A 408 or 481 means the dialog is
     * gone, so the call is hung up.
     */
    protected void procUPDATE(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            Sdp sdp = null;
            if (Content.getContent(sippacketInitial.content, "application/sdp") != null) {
                sdp = getSDP();
            }
            sendResponse(sippacketInitial, 200, urlContactMine, sdp, false);
        } else { // response
            if (sippacketInitial.responsecode >= 200 && sippacketInitial.responsecode < 300) {
                Sdp sdp = (Sdp)Content.getContent(
                    sippacketInitial.content, "application/sdp");

                if (sdp != null) {
                    try {
                        analyzeSDPcontent(sdp, sippacketInitial);
                    } catch (Exception e) {
                        if (loglevel.Require(16)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("bad SDP: ");
                            buf.append(e.getMessage());
                            log.println(buf.toString(), loglevel, 16);
                        }
                    }
                }
            } else if (sippacketInitial.responsecode == 408 ||
                sippacketInitial.responsecode == 481) {

                doOnHook();
            }
        }
    }


    /**
     * An acceptable PRACK marks 100rel as acknowledged and is answered with 200, with our SDP if
     * it carried an offer. It then releases a 2xx parked by sendSipPacket(), using
     * super.sendSipPacket() so the parking check does not catch it again. Any other PRACK gets
     * 481.
     */
    protected void procPRACK(boolean isRequest, SIPpacket sippacketInitial) throws Exception
    {
        if (isRequest) { // request
            if (isAcceptablePRACK(sippacketInitial)) {
                rel100.bAcknowledged = true;
                rel100.bContainSDP = false;

                Sdp sdp = null;
                if (Content.getContent(sippacketInitial.content, "application/sdp") != null) {
                    sdp = getSDP();
                }
                sendResponse(sippacketInitial, 200, null, sdp, false);

                if (rel100.res2xxreserved != null) {
                    if (loglevel.Require(32)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("100rel: send reserved 2xx response");
                        log.println(buf.toString(), loglevel, 32);
                    }
                    super.sendSipPacket(rel100.res2xxreserved, rel100.res2xxreserved.apResponsable, true);
                    rel100.res2xxreserved = null;
                }
            } else {
                sendResponse(sippacketInitial, 481, null, null, false);
            }
        } else { // response
            if (sippacketInitial.responsecode >= 200 && sippacketInitial.responsecode < 300) {
                Sdp sdp = (Sdp)Content.getContent(
                    sippacketInitial.content, "application/sdp");

                if (sdp != null) {
                    try {
                        analyzeSDPcontent(sdp, sippacketInitial);
                    } catch (Exception e) {
                        if (loglevel.Require(16)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("bad SDP: ");
                            buf.append(e.getMessage());
                            log.println(buf.toString(), loglevel, 16);
                        }
                    }
                }
            }
        }
    }


    /**
     * Answers a 401 or 407, preferring Proxy-Authenticate over WWW-Authenticate. It returns true
     * only when a new INVITE was sent. A BYE is resent but still returns false, so the response is
     * also dispatched. Any exception gives false.
     */
    boolean challengeAuthorization(SIPpacket sippacket)
    {
        try {
            String strAuthenticate;
            boolean bProxyAuth = true;
            if ((strAuthenticate = sippacket.header.get(
                "Proxy-Authenticate", "proxy-authenticate")) == null) {
                if ((strAuthenticate = sippacket.header.get(
                    "WWW-Authenticate", "www-authenticate")) == null) return false;
                bProxyAuth = false;
            }

            AuthParam authParam = AuthParam.getInstance(strAuthenticate);
            if (authParam == null) return false;
            authParam.bProxyAuth = bProxyAuth;

            KeyRecord keyrec = null;
            boolean bSameRealm = false;
            if (keyrecLast != null) bSameRealm = authParam.realm.equals(keyrecLast.realm);

            // The same realm with an accepted key, or stale=true, reuses the last key. A new realm
            // resets the count. The first try uses the keyring entry for the realm. The first two
            // tries may use the keyring's default key, and after that the client is asked, up to
            // maxAuthChallenge tries. A key equal to the last one is refused each time, so failing
            // credentials are not repeated.
            if (bSameRealm && (keyrecLast.bAccepted || (authParam.stale != null && authParam.stale.equalsIgnoreCase("true")))) {
                keyrec = keyrecLast;
            } else {
                if (!bSameRealm) {
                    cntChallenge = 0;
                    keyrecLast = null;
                }
                if (cntChallenge == 0) {
                    keyrec = client.keyring.get(authParam.realm);
                    if (keyrecLast != null && keyrecLast.equals(keyrec)) {
                        keyrec = null;
                    }
                }
                if (keyrec == null && cntChallenge < maxAuthChallenge) {
                    if (cntChallenge <= 1) {
                        keyrec = client.keyring.get();
                        if (keyrecLast != null && keyrecLast.equals(keyrec)) {
                            keyrec = null;
                        }
                    }
                    if (keyrec == null) {
                        keyrec = client.eventAuthRequired(
                            this,
                            authParam.realm,
                            sippacket.requestmethod,
                            SIPprotocol.getUri(
                            sippacket.header.get("From", "from")),
                            SIPprotocol.getUri(
                            sippacket.header.get("To", "to")),
                            SIPprotocol.getUri(sippacket.header.get("Contact", "contact")));

                        if (keyrecLast != null && keyrecLast.equals(keyrec)) {
                            keyrec = null;
                        }
                    }
                }
            }
            if (keyrec == null) return false;

            // keyrecLast becomes a new KeyRecord built from keyrec, tagged with this realm and not
            // yet accepted. runImple() sets bAccepted when a 2xx arrives.
            keyrecLast = new KeyRecord(keyrec);
            keyrecLast.realm = authParam.realm;
            keyrecLast.bAccepted = false;
            cntChallenge++;

            // The MD5 digest covers urlYou. When bAuthIncludeUriParam is set, the initial URI
            // parameters are appended after a semicolon.
            if (bAuthIncludeUriParam && urlParamInitYou != null) {
                authParam.response = AuthCommon.calcResponse(
                    authParam, "MD5", sippacket.requestmethod,
                    keyrec.username, keyrec.passwd, urlYou+';'+urlParamInitYou);
            } else {
                authParam.response = AuthCommon.calcResponse(
                    authParam, "MD5", sippacket.requestmethod,
                    keyrec.username, keyrec.passwd, urlYou);
            }

            SIPpacket sippacketNew = null;
            // An INVITE challenge is ACKed first, and then our INVITE is rebuilt with credentials.
            // With bFeelingBad set, it goes to the address the last INVITE was sent to.
            if (sippacket.requestmethod.equals("INVITE")) {
                sendACK(
                    sippacket.responsecode,
                    sippacket.seqnum,
                    SIPprotocol.getParam(
                    sippacket.header.get("To", "to"), "tag"));

                AddrPort apDestUac = apTarget;
                if (sippacketMyINVITE.apSent != null) {
                    apDestUac = sippacketMyINVITE.apSent;
                }
                sippacketNew = sippacketMyINVITE = composeInvitePacket(authParam);
                if (bFeelingBad) apTarget = apDestUac;
                sendSipPacket(sippacketNew, apTarget, true);
            } else if (sippacket.requestmethod.equals("BYE")) {
                sendBYE(authParam);
            }
            if (sippacketNew == null) return false;
        } catch (Exception e) {
            log.println(e, loglevel, 4);
            return false;
        }
        return true;
    }


    /**
     * Creates the timer once; later calls keep the existing one. The method name is stored as its
     * hashCode(), the form in which it is compared with hashrequest.
     */
    public void createSessionTimer()
    {
        if (sesstimer == null) {
            sesstimer = new SIPsessionTimer(
                env.getStr("net.sip.sesstimer.method", "UPDATE").hashCode(),

                env.getInt("net.sip.sesstimer.expires", 1800), // RFC4028: 1800s
                env.getInt("net.sip.sesstimer.expires-min", 90), // RFC4028: 90s
                env.getInt("net.sip.sesstimer.expires-valid-min", 90),
                env.getInt("net.sip.sesstimer.interval-rate", 50),
                env.getInt("net.sip.sesstimer.period.pre-expire", 0));
            sesstimer.flagFixedMethod = env.getFlag(
                "net.sip.sesstimer.method.fixed", sesstimer.flagFixedMethod);
            sesstimer.flagInitHasMinSE = env.getFlag(
                "net.sip.sesstimer.initial.minse", sesstimer.flagInitHasMinSE);
            sesstimer.flagKeepMinSE = env.getFlag(
                "net.sip.sesstimer.keep.minse", sesstimer.flagKeepMinSE);
        }
    }

    public void create100rel()
    {
        if (rel100 == null) {
            rel100 = new SIP100rel();
        }
    }


    /**
     * Acts only when a timer exists. Before the peer accepts the timer, the caller proposes the
     * interval. It adds a refresher when net.sip.sesstimer.refresher is set, and Min-SE when
     * learned or configured. In every other case the agreed values are restated. This side sends
     * the request, so refresher 0 is written as uac.
     */
    protected void setSessionTimerHeaders(SIPpacket sippacket)
    {
        if (sesstimer != null) {
            sippacket.header.update("Supported", "supported", "timer");
            if (statSide == 0 && !sesstimer.bAccepted) {
                String strRefresher = env.getStr("net.sip.sesstimer.refresher");
                if (strRefresher == null) {
                    sippacket.header.add("Session-Expires", "session-expires",
                        Integer.toString(sesstimer.expires));
                } else {
                    sesstimer.setRefresher(strRefresher);
                    sippacket.header.add("Session-Expires", "session-expires",
                        Integer.toString(sesstimer.expires)+";refresher="+strRefresher);
                }

                if (sesstimer.bSetMinSE || sesstimer.flagInitHasMinSE) {
                    sippacket.header.add("Min-SE", "min-se",
                        Integer.toString(sesstimer.expiresMin));
                }
            } else {
                String strRefOpt;
                if (sesstimer.refresher == 0) {
                    strRefOpt = ";refresher=uac";
                } else {
                    strRefOpt = ";refresher=uas";
                }
                sippacket.header.add("Session-Expires", "session-expires",
                    Integer.toString(sesstimer.expires)+strRefOpt);
                if (sesstimer.bSetMinSE) {
                    sippacket.header.add("Min-SE", "min-se",
                        Integer.toString(sesstimer.expiresMin));
                }
            }
        }
    }


    /**
     * Each accepted negotiation replaces the pending task. The new task posts MSG_SE_TIMEUP
     * through the client under this session's sid after getTimerPeriod().
     */
    protected void scheduleSessionTimer()
    {
        if (sesstimer != null) {
            sesstimer.cancel();
            sesstimer.timertask = new SIPtimerTask(
                client, sid, SIPsessionTimer.MSG_SE_TIMEUP);
            client.timer.schedule(sesstimer.timertask, sesstimer.getTimerPeriod());
        }
    }


    /**
     * Acts only in the talking phase and while running. Min-SE is dropped unless flagKeepMinSE is
     * set. Any pending request of the same method stops resending, so only the newest refresh is
     * in flight. An INVITE refresh is marked to time out after its last send, and
     * eventPacketSendingTimeOut() turns that timeout into session expiry.
     */
    public void sendRefreshRequest()
    {
        if (sesstimer == null || ssphase.phase != 4 || !isRunning()) return;
        if (!sesstimer.flagKeepMinSE) sesstimer.bSetMinSE = false;
        try {
            removeResendMethod(sesstimer.method);
            if (sesstimer.method == SIPheader.REQ_INVITE) {
                sendINVITE();
                ResendStat resend = getResendStat(ResendStat.getID(sippacketMyINVITE, true));
                if (resend != null) resend.flagTimeoutAfterLastResend = true; // timeout required
            } else {
                sendUPDATE();
            }
        } catch (Exception e) {
            log.println(e, loglevel, 4);
        }
    }


    public void setDTMFmethod(int method)
    {
        modeDtmf = method;
    }

    public int getDTMFmethod()
    {
        return modeDtmf;
    }


    public void sendDTMF(Dtmf dtmf) throws Exception
    {
        sendDTMF(dtmf, modeDtmf);
    }

    /**
     * Methods 1, 2, 3, 5 and 6 send the digit as an INFO body of the chosen type. Method 4 sends
     * it as in-band audio, and any other value as RFC 2833 events. The RTP paths do nothing when
     * RTP is off.
     */
    public void sendDTMF(Dtmf dtmf, int method) throws Exception
    {
        DtmfContent content = null;
        switch(method) {
            case 1:
                content = new Dtmf_relay();
                break;
            case 2:
                content = new None();
                break;
            case 3:
                content = new PlainDtmf();
                break;
            case 5:
                content = new com.galvetix.net.content.application.Dtmf((short)0);
                break;
            case 6:
                content = new com.galvetix.net.content.application.Dtmf((short)1);
                break;
            default:
        }

        if (content != null) {
            content.setDtmf(dtmf);
            sendINFO((Content)content);
        } else {
            if (method == 4) { // in-band
                if (rtpSender != null) {
                    rtpSender.sendDtmfInBand(dtmf);
                }
            } else {
                if (rtpSender != null) {
                    rtpSender.sendDtmfRfc2833(dtmf);
                }
            }
        }
    }


    public boolean hasSDP()
    {
        return (sdpContent != null);
    }


    /**
     * With net.sdp.file set, a fresh Sdp is read from that file on every call and the cache is
     * bypassed. Otherwise the cached SDP is built on first use. Lines net.sdp.line.ex.<media>.1,
     * .2 and so on are added to each media until a key is absent or empty. Only lines with = at
     * index 1 are added, keyed by their first letter, so a=sendrecv goes under a.
     */
    public Sdp getSDP() throws Exception
    {
        String strSdpFile = env.getStr("net.sdp.file");
        if (strSdpFile != null) {
            File file = new File(strSdpFile);
            byte[] buf = new byte[(int)file.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(buf);
            dis.close();
            Sdp sdp = new Sdp();
            sdp.setData(buf);
            return sdp;
        }

        if (sdpContent == null) {
            sdpContent = composeSDP();
        }
        // add extension lines per media, once per SDP.
        int number = (sdpContent == null || sdpContent == sdpExtended) ? 0 : sdpContent.tblDescMedia.size();
        // number is 0 for an object already extended, so the lines are added once per Sdp object
        // even though getSDP() runs for every INVITE and every answer.
        sdpExtended = sdpContent;
        for (int i = 0; i < number; i++) {
            MediaDescription mediadesc = sdpContent.tblDescMedia.get(i);
            String line;
            for (int j = 1; (line = env.getStr("net.sdp.line.ex."+mediadesc.medianame+'.'+j)) != null && line.length() > 0; j++) {
                line = line.trim();
                if (line.charAt(1) == '=') {
                    mediadesc.addValue(line.charAt(0), line);
                }
            }
        }

        return sdpContent;
    }


    /**
     * Ignored without an RTP receiver. A null SDP, or one whose audio address is our own receiver
     * port on this host, turns on silent packets. Any other target, or a failure to read the audio
     * address, turns them off.
     */
    public void setSDP(Sdp sdp)
    {
        if (rtpReceiver == null) return;

        sdpContent = sdp;
        if (sdpContent == null) {
            rtpSender.setSendSilentPacket(true);
        } else {
            try {
                AddrPort apTarget = sdpContent.getMediaAddrPort("audio");
                if (apTarget.port == rtpReceiver.getLocalPort() &&
                    Util.isLocalHost(apTarget.getInetAddr())) {
                    rtpSender.setSendSilentPacket(true);
                } else {
                    rtpSender.setSendSilentPacket(false);
                }
            } catch (Exception e) {
                // no audio
                rtpSender.setSendSilentPacket(false);
            }
        }
    }


    /**
     * The address is chosen in this order: apRtpRecv; then, with net.sdp.use.dummy, a port chosen
     * from sid within the configured RTP range; then our address with the receiver's port;
     * otherwise null. Example: a range of 10000 to 20000 and sid 12345 give a span of 10000 and
     * port 12345.
     */
    public Sdp composeSDP() throws Exception
    {
        AddrPort apRecv = apRtpRecv;
        if (apRecv == null) {
            if (env.getFlag("net.sdp.use.dummy", false)) {
                int rmin = env.getInt("net.rtp.port.min", RTPpacket.RTP_PORT_MIN);
                int rspan = env.getInt("net.rtp.port.max", RTPpacket.RTP_PORT_MAX) - rmin;
                int port = (int)(sid % rspan) + rmin;
                apRecv = new AddrPort(apMine.szAddr, apMine.inetAddr, port);
            } else if (apMine != null && rtpReceiver != null) {
                apRecv = new AddrPort(apMine.szAddr, apMine.inetAddr, rtpReceiver.getLocalPort());
            } else {
                return null;
            }
        }

        Sdp sdp = new Sdp();
        long time = System.currentTimeMillis();
        sdp.compose(env.getStr("net.sdp.owner"), apRecv,
            payloadTypes, 20, time, time);
        return sdp;
    }


    public void analyzeSDPcontent(Sdp sdp, SIPpacket sippacketFrom) throws Exception
    {
        SdpDescription sessiondesc = sdp.takeSessionDesc();
        String szOrigin; // o=<username> <session-id> <version> IN IP4 <addr>
        if (sessiondesc == null || (szOrigin = sessiondesc.getValue('o')) == null) {
            throw new SdpInvalidException("Invalid SDP content: "+
                (sessiondesc == null ? "Session description" : "'o'")+
                " is not found.");
        }

        String szAddr = szOrigin.substring(szOrigin.lastIndexOf(' ')+1);
        boolean bHold = false;

        // c=IN IP4 <addr>
        String szConnect = sessiondesc.getValue('c');
        if (szConnect != null) {
            szAddr = szConnect.substring(szConnect.lastIndexOf(' ')+1);
            int blk = szAddr.indexOf('/');
            if (blk > 0) szAddr = szAddr.substring(0, blk);
            if (szAddr.equals("0.0.0.0") || szAddr.endsWith(".invalid")) {
                szAddr = null;
                bHold = true;
            }
        }

        MediaDescription mediadesc = sdp.takeMediaDesc("audio");
        if (mediadesc == null) {
            throw new SdpUnsupportedMediaException(
                "Invalid SDP content: Audio media description is not found.");
        }

        // m=audio <port> RTP/AVP 8 18 9 0 3
        String szM; // m=<media> <port> RTP/AVP <payload-type>*
        int intPort, pos0, pos1, pos2;
        // c= of the media description
        String szConnectA;
        if ((szConnectA = mediadesc.getValue('c')) != null) {
            szAddr = szConnectA.substring(szConnectA.lastIndexOf(' ')+1);
            int blk = szAddr.indexOf('/');
            if (blk > 0) szAddr = szAddr.substring(0, blk);
            if (szAddr.equals("0.0.0.0") || szAddr.endsWith(".invalid")) {
                szAddr = null;
                bHold = true;
            } else {
                bHold = false;
            }
        }
        // Example: for audio 49170 RTP/AVP 0 8 the port is 49170 and the payload list is 0 8,
        // taken from after the third space-separated word.
        if ((szM = mediadesc.getValue('m')) != null) {
            pos0 = szM.indexOf(' ') + 1;
            pos1 = szM.indexOf(' ', pos0);
            pos2 = szM.indexOf(' ', pos1+1) + 1;
            intPort = Integer.parseInt(szM.substring(pos0, pos1));
            if (intPort == 0) bHold = true;
        } else {
            throw new SdpInvalidException("Invalid SDP content: 'm' is not found.");
        }

        // No common payload type throws SdpUnsupportedMediaException, which runImple() answers
        // with 415. The IPv6 check comes after the payload type is set; it throws
        // UnsupportedIPv6Exception, answered with 488.
        int match = PayloadTypes.findMatch(szM.substring(pos2), payloadTypes);
        if (match >= 0) {
            if (rtpReceiver != null) rtpReceiver.setPayloadType(match);
            if (rtpSender != null) rtpSender.setPayloadType(match);

            if (flagRejectIPv6SDP && szAddr != null && AddressCommon.isIPv6Digits(szAddr)) {
                throw new UnsupportedIPv6Exception("IPv6 address in SDP is not accepted");
            }


            // eventHold() fires only when the hold state changes, while eventAcceptedSDP() fires
            // for every accepted SDP.
            if (!bHold) { // accepted
                if (bOnHold) {
                    bOnHold = false;
                    eventHold(sippacketFrom);
                }

                if (rtpSender != null) rtpSender.setTarget(new AddrPort(szAddr, intPort), true);
            } else {
                if (!bOnHold) {
                    bOnHold = true;
                    eventHold(sippacketFrom);
                }
            }
            eventAcceptedSDP(sdp);
        } else {
            throw new SdpUnsupportedMediaException("no mached payload type");
        }
    }


    public RTPreceiverBase getRtpReceiver()
    {
        return rtpReceiver;
    }


    public RTPsenderBase getRtpSender()
    {
        return rtpSender;
    }


    /**
     * Only endpoints that report ready are started.
     */
    private void startRTPsessions()
    {
        if (rtpSender != null && rtpSender.isReady()) rtpSender.start();
        if (rtpReceiver != null && rtpReceiver.isReady()) rtpReceiver.start();
    }


    /**
     * Listeners are removed before stopping, so no late events reach a closing handler. Each
     * thread gets up to 1000 ms to finish.
     */
    private void closeRTPsessions()
    {
        if (rtpSender != null) {
            rtpSender.removeListener(this);
            rtpSender.toDie();
            try {
                rtpSender.join(1000);
            } catch (Exception e) {
                log.println(e, loglevel, 8);
            }
            rtpSender = null;
        }

        if (rtpReceiver != null) {
            rtpReceiver.removeListener(this);
            rtpReceiver.toDie();
            try {
                rtpReceiver.join(1000);
            } catch (Exception e) {
                log.println(e, loglevel, 8);
            }
            rtpReceiver = null;
        }
    }


    /**
     * Signals both threads to stop without waiting and keeps the references; close() does the full
     * cleanup.
     */
    public void toDieRTP()
    {
        if (rtpSender != null) rtpSender.toDie();
        if (rtpReceiver != null) rtpReceiver.toDie();
    }


    // subclasses may return a sender for another codec.
    protected RTPsenderBase newRTPsender()
    {
        return new RTPsender();
    }

    // subclasses may return a receiver for another codec.
    protected RTPreceiverBase newRTPreceiver()
    {
        return new RTPreceiver();
    }


    /**
     * A PRACK's RAck must give the RSeq, the CSeq number and the method of the initial INVITE,
     * with an RSeq no higher than the last one sent. With initial CSeq 314 and last RSeq 2, RAck 2
     * 314 INVITE and 1 314 INVITE pass, and 3 314 INVITE fails.
     */
    protected boolean isAcceptablePRACK(SIPpacket prack)
    {
        if (rel100 == null) return false;

        String strRack = prack.header.get("RAck", "rack");
        if (strRack == null) return false;
        String[] subval = StrUtil.split(strRack, ' ');
        if (subval == null || subval.length != 3) return false;
        if (!subval[1].equals(Long.toString(sippacketYourInitial.seqnum))) return false;
        if (!subval[2].equals(sippacketYourInitial.requestmethod)) return false;
        try {
            if (Integer.parseInt(subval[0]) > rel100.rseq) return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * An acceptable PRACK stops the reliable 1xx resending; with bFoma, the resent packet is
     * instead replaced by a 180 without SDP. The base class handling follows in every case.
     */
    public void clearResendStat(SIPpacket sippacket)
    {
        if (sippacket.hashrequest == SIPheader.REQ_PRACK && isAcceptablePRACK(sippacket)) {
            if (bFoma) {
                try {
                    updateResendingPacket(ResendStat.getID(sippacketYourInitial, true),
                        composeResponsePacket(sippacketYourInitial, 180, urlContactMine, null));
                } catch (Exception e) {
                }
            } else {
                clearResendStat(ResendStat.getID(sippacketYourInitial, true));
            }
        }

        super.clearResendStat(sippacket);
    }


    /**
     * Follows a redirect. Nothing is done without Contact, or when urlYou already equals
     * urlContactYou. Otherwise the redirect is ACKed, the to-tag cleared, and expires, q and
     * method dropped from the URI parameters. The INVITE is then rebuilt, still counting as the
     * initial one, and its request URI is set to the contact.
     */
    boolean doRedirectINVITE(SIPpacket recv) throws Exception
    {
        String strContact = recv.header.get("Contact", "contact");
        if (strContact == null) return false;
        if (urlYou.equals(urlContactYou)) return false;

        sendACK(
            recv.responsecode,
            recv.seqnum,
            SIPprotocol.getParam(
            recv.header.get("To", "to"), "tag"));

        tagYou = null;
        urlParamYou = SIPprotocol.removeParam(urlParamYou, "expires");
        urlParamYou = SIPprotocol.removeParam(urlParamYou, "q");
        urlParamYou = SIPprotocol.removeParam(urlParamYou, "method");

        sippacketMyINVITE = composeInvitePacket(null);

        StringBuilder buf = new StringBuilder(urlContactYou.length()+15+(urlParamYou==null?0:urlParamYou.length()+1));
        buf.append("INVITE ");
        buf.append(urlContactYou);
        if (urlParamYou != null) {
            buf.append(';');
            buf.append(urlParamYou);
        }
        buf.append(" SIP/2.0");
        sippacketMyINVITE.putRequestLine(buf.toString());

        // copy headers given in the Contact URI, except the dialog-forming ones
        int pos = strContact.indexOf('?');
        // Headers embedded after ? in the Contact are applied, except the dialog-forming ones. For
        // example, sip:b@h?Subject=hi&Call-ID=z sets subject to hi and skips Call-ID.
        if (pos > 0) {
            String[] header = StrUtil.split(strContact.substring(pos+1), '&');
            for (int i = 0; i < header.length; i++) {
                pos = header[i].indexOf('=');
                if (pos > 0) {
                    String key = header[i].substring(0, pos).toLowerCase();
                    if (key.equals("from") || key.equals("to") || key.equals("call-id") || key.equals("user-agent") || key.equals("cseq") || key.equals("via") || key.equals("contact")) continue;
                    sippacketMyINVITE.header.replace(key, header[i].substring(pos+1));
                }
            }
        }

        sendSipPacket(sippacketMyINVITE, apTarget, true);
        return true;
    }


    /**
     * Acts only while a re-INVITE of ours has a provisional but no final response, and builds the
     * CANCEL from that re-INVITE. Returns whether a CANCEL was sent.
     */
    public boolean cancelReINVITE() throws Exception
    {
        if (bDoINVITE && cntINVITE > 1 && bRecvResReInviteProvisional && !bRecvResReInviteFinal) {
            sendCANCELsub();
            return true;
        }
        return false;
    }

}
