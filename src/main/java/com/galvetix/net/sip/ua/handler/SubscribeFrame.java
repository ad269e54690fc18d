/*
 * Handles SIP SUBSCRIBE and NOTIFY on top of HandlerPlugin, for both the subscriber role and the
 * notifier role. Incoming packets enter through dispatch, which sends SUBSCRIBE and NOTIFY
 * requests and responses to procSUBSCRIBE and procNOTIFY. Those methods build a SubscribeRecord
 * from the packet, match it against the static SubscribeTable shared by all handlers, answer the
 * peer, and report the outcome through the event* methods, which forward to client callbacks. On
 * the outgoing side, doSubscription and sendSUBSCRIBE register and send a subscription and
 * schedule a timer; the timer comes back as MSG_EVENT_SUBSCRIBE_TIMER in messageHandler, which
 * sends the refresh and schedules the next one. Records enter and leave the table only through
 * addSubscribe and removeSubscribe, which keep cntSubscribe in step, and receive uses the records'
 * expiry times to bound its wait.
 */
package com.galvetix.net.sip.ua.handler;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPtimerTask;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.str.StrUtil;

import java.util.Enumeration;

/**
 * Per-handler counters and the last responses sent are kept here, while the records themselves sit
 * in SubscribeTable and are tied to this handler by comparing their hRequester with this.
 */
public abstract class SubscribeFrame extends HandlerPlugin
{

    // === Session phase & Timeout paramators ======================================

    public static final int PHASE_INIT        = 0;
    public static final int PHASE_REQUESTING  = 1;
    public static final int PHASE_ESTABLISHED = 2;
    public static final int PHASE_PENDING     = 3;
    public static final int PHASE_ACTIVE      = 4;
    public static final int PHASE_TERMINATED  = 5;
    /**
     * MAX_PHASE equals the number of phase values, 0 through 5.
     */
    public static final int MAX_PHASE         = 6;

    /**
     * Values are milliseconds. TIMEOUT_TERMINATED is also the fallback in detectExpires when the
     * configured or requested expiry is negative.
     */
    public static final long TIMEOUT_REQUESTING  = 60 * 1000;    // 60000ms = 1min.
    public static final long TIMEOUT_ESTABLISHED = 120 * 1000;   // 120000ms = 2min.
    public static final long TIMEOUT_PENDING     = 120 * 1000;   // 120000ms = 2min.
    public static final long TIMEOUT_ACTIVE      = 120 * 1000;   // 120000ms = 2min.
    public static final long TIMEOUT_TERMINATED  = 60 * 1000;    // 60000ms = 1min.

    /**
     * Default codes for refusing a SUBSCRIBE or a NOTIFY. Each can be replaced through its env
     * key, and a NOTIFY code below 400 is forced back to 481.
     */
    public static final int RES_REJECT_SUBSCRIBE = 403;
    public static final int RES_REJECT_NOTIFY  = 481;


    //=== Event ID ==================================================================

    // MessageHandler 用 以下の値域はイベントＩＤ以外の用途に使用してはいけない。
    public static final long MSG_EVENT_SUBSCRIBE_TIMER = 3200L;


    // === default Subscribe Event's "Allow-Events" Header infomation            ====

    protected static String strAllowEvents = null;


    // === Parameters for Subscribe handler on this device.                      ====

    protected int            cntSubscribe      = 0;     // Subscribeハンドラが関知しているSubscribeのレコード数を返す
    /**
     * Never decremented, so it also tells whether this handler has ever accepted or sent a
     * subscription. procSUBSCRIBE tests it for zero, and doSubscription uses it to make ids.
     */
    protected int            cntTotalSubscribe = 0;     // Subscribe受付やSubscribe要求をしたSubscribeの総数を返す。SubscribeID(ID引数を省略)の生成に用いる。

    /**
     * An id equal to this value is left out of the Event header, and an incoming NOTIFY that has
     * no id is given this value before the table lookup.
     */
    protected String         idInit         = null;     // 初期デフォルト値は、SubscribeIDが無しの意味

    /**
     * Set to false when the first record this handler ever sees is an incoming SUBSCRIBE. Each
     * record also carries its own bSubscriber flag.
     */
    protected boolean        bSubscriber   = true;      // Subscribe要求ハンドラならtrue,notify側はfalseを保持する

    protected boolean        bAllowReceivingTimeout = true;  // タイムアウトによるレシーブで受信処理のループを繰り返すためのフラグ。

    /**
     * The last final response to each method is kept, so that a retransmitted request with the
     * same CSeq number gets the identical packet again instead of being processed twice.
     */
    protected SIPpacket sippacketResSubscribe = null;  // ハンドラが持つ最終応答パケットを後でリトランスミットするために保持する
    protected SIPpacket sippacketResNotify    = null;

    /**
     * When true, sendSUBSCRIBE caches the last non-null body in contentSubscribe, and timer-driven
     * refreshes resend that cached body.
     */
    protected boolean   bSendSameContentInAll = true;      // 全ての要求・通知にそのサブスクライブのユニーク（同じ）な本文をセットするためtrueに設定
    protected Content   contentSubscribe      = null;      // Subscribe要求共通ボディ（本文）のエンコードされたデータを格納


    /**
     * When true, a refresh goes through eventRequestSubscriptionRefresh, which subclasses can
     * override. When false, doSubscriptionRefresh is called directly.
     */
    protected boolean  flagCallEventForRefreshing = true;    // Subscribeリフレッシュのタイミングで eventRequestSubscriptionRefresh を呼び出す(通常の場合 true )
    /**
     * Percent of the record's expires after which the refresh fires. For example, 3600000 ms at 50
     * gives 1800000 ms.
     */
    protected int      rateRefresh                = 50;      // Subscription Expriesの%でSubscription Refreshの発呼をするタイミングを指定する
    /**
     * When true, a refresh copies the record's targetTag into tagYou before the SUBSCRIBE is
     * composed.
     */
    protected boolean  flagAddToTagInRefresh      = false;   // Refresh要求時に相手のto-tageパラメータをトランスミットパケットに含めるならtrue



    // === Initialization method                                                 ====

    protected void init()
    {
        // Each env read passes the current field value as its fallback, so the field defaults hold
        // when a key is not configured.
        rateRefresh             = env.getInt ("net.sip.subscribe.refresh.rate",          rateRefresh);
        flagAddToTagInRefresh   = env.getFlag("net.sip.subscribe.refresh.add.totag",     flagAddToTagInRefresh);
        flagCallEventForRefreshing = env.getFlag("net.sip.subscribe.refresh.call.event", flagCallEventForRefreshing);

        super.init();
    }

    public void close()
    {
        try {
            // Drops every table entry tied to this handler. Any Throwable is swallowed so that the
            // counter reset and super.close still run.
            SubscribeTable.removeRelated(this);
        } catch(Throwable e) {}
        cntSubscribe = 0;

        super.close();
    }


    // === Ondeathbedフェーズへ状態を移す、このフェーズでは仕掛かり中のSIPジョブをすべて完結し終了する。 ==============

    public void toOnDeathbed()
    {
        // セッションすべてに対するSUBSCRIBEを中止する
        doCloseAllSubscription();
        // Unsubscribe or terminate messages for this handler's live records are sent before the
        // parent changes phase.
        super.toOnDeathbed();
    }


    // === interface of Subscribe Method ====

    public boolean isSubscriber()
    {
        return bSubscriber;
    }
    public int getSubscribeCounts()
    {
        return cntSubscribe;
    }


    // === style methods of subscribe extension (public) ===

    //  Subscribe Entry のヘルパーメソッド群

    public static void setAllowEvents(String s)
    {
        strAllowEvents = s;
    }
    
    public static String getAllowEvents()
    {
    	return strAllowEvents;
    }

    
    /**
     * Maps a termination reason to a result number. "timeout" gives 4; "deactivated", "probation",
     * "rejected" and "giveup" give 3; a null or any other reason gives 0.
     */
    public int reason2result(SubscribeRecord r)
    {
        int result = 0;
        if (r.reason != null) {
            if (r.reason.equals("timeout")) {
                result = 4;
            } else if (r.reason.equals("deactivated") ||
                       r.reason.equals("probation") ||
                       r.reason.equals("rejected") ||
                       r.reason.equals("giveup")) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Maps the record's substate onto a phase constant. A null or unrecognised substate keeps the
     * handler's current ssphase.phase.
     */
    public int substate2Phase(SubscribeRecord r)
    {
        int phase = ssphase.phase;
        if (r.substate != null) {
            if (r.substate.equals("active")) {
                phase = PHASE_ACTIVE;
            } else if (r.substate.equals("pending")) {
                phase = PHASE_PENDING;
            } else if (r.substate.equals("terminated")) {
                phase = PHASE_TERMINATED;
            }
        }
        return phase;
    }

    /**
     * Builds the key net.sip.subscribe.<event>.timeout; the fixed prefix and suffix are 18 + 8 =
     * 26 characters, which sizes the buffer. The record's own expires is the fallback. A negative
     * result, such as -1 with no key set, becomes TIMEOUT_TERMINATED, which is 60000.
     */
    public long detectExpires(SubscribeRecord sr)
    {
        StringBuilder buf = new StringBuilder(26 + sr.event.length());
        buf.append("net.sip.subscribe.");
        buf.append(sr.event);
        buf.append(".timeout");
        long value = env.getLong(buf.toString(), sr.expires);

        if (value < 0L) value = TIMEOUT_TERMINATED;

        return value;
    }

    /**
     * Factory used by procSUBSCRIBE and procNOTIFY. It is public and non-final, so a subclass can
     * override it to supply its own record type.
     */
    public SubscribeRecord newRecord(SIPpacket p)
    {
        return new SubscribeRecord(this, p);
    }


    // === Get Subscribe's Handler ====

    public static SubscribeFrame getSubscribeHandler(int srid)
    {
        // Static lookup by srid across all handlers. It returns null when no record has that id,
        // and otherwise returns the record's hRequester cast to this class.
        SubscribeRecord sr = SubscribeTable.get(srid);
        if (sr != null) {
            return (SubscribeFrame)sr.hRequester;
        }
        return null;
    }


    // === check and add/remove Subscribe ====

    public void    addSubscribe(SubscribeRecord sr)
    {
        // The start line is built only when log level 16 is enabled, and a null id or requester is
        // logged as '-'.
        if (loglevel.Require(16)) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("subscribe-job.");
            buf.append(Integer.toString(sr.srid));
            buf.append(": start: event=");
            buf.append(sr.event);
            buf.append(" id=");
            if(sr.id != null) buf.append(sr.id);
            else buf.append('-');
            buf.append(" requester=");
            if(sr.requesterUri != null) buf.append(sr.requesterUri);
            else buf.append('-');
            log.println(buf.toString(), loglevel, 16);
        }
        // The table entry and both counters change together. removeSubscribe reverses the entry
        // and cntSubscribe, but cntTotalSubscribe only grows.
        SubscribeTable.put(sr);
        cntSubscribe++;
        cntTotalSubscribe++;
    }
    public void removeSubscribe(SubscribeRecord sr)
    {
        if (loglevel.Require(16)) {
            StringBuilder buf = new StringBuilder();
            buf.append(strLogPrefix);
            buf.append("subscribe-job.");
            buf.append(Integer.toString(sr.srid));
            buf.append(": end: event=");
            buf.append(sr.event);
            buf.append(" id=");
            if(sr.id != null) buf.append(sr.id);
            else buf.append('-');
            if (sr.reason != null) {
                buf.append(" reson=");
                buf.append(sr.reason);
            }
            log.println(buf.toString(), loglevel, 16);
        }
        // Only cntSubscribe drops here; cntTotalSubscribe stays as a running total of every record
        // ever added.
        SubscribeTable.remove(sr);
        cntSubscribe--;
    }


    // === Override Method of HandlerFrame ====

    public SIPpacket composeRequestPacket(String method)
    {
        // Every request composed through this handler, including the SUBSCRIBE and NOTIFY built
        // below, gets the Allow-Events header once setAllowEvents has given it a value.
        SIPpacket p = super.composeRequestPacket(method);
        if (strAllowEvents != null) {
            p.header.add("Allow-Events", "allow-events", strAllowEvents);
        }
        return p;
    }

    /**
     * Scans this handler's records under the table lock and keeps the latest timeExpired. The
     * result is -1 when the counter says none exist or none has a positive expiry. Otherwise it is
     * the milliseconds left until that time, floored at 0: an expiry 5000 ms ahead gives 5000, and
     * one already passed gives 0.
     */
    public long getRemainderTime()
    {
        long lastTime = 0L;
        
        if (cntSubscribe <= 0) return -1L;

        synchronized(SubscribeTable.getLock()) {
            Enumeration e = SubscribeTable.elements();
            while(e.hasMoreElements()) {
                SubscribeRecord sr = (SubscribeRecord)e.nextElement();
                if (sr.hRequester == this) {
                    if (sr.timeExpired > lastTime) {
                        lastTime = sr.timeExpired;
                    }
                }
            }
        }
        if (lastTime == 0) return -1;

        long remaind = lastTime - System.currentTimeMillis();
        return (remaind >= 0L) ? remaind : 0L;
    }

    public SIPpacket receive()
    {
        if (cntSubscribe > 0) {
            long rem = getRemainderTime();
            // The counter says records exist, but none owned by this handler has an expiry, so the
            // counter is reset to zero.
            if (rem < 0) cntSubscribe = 0; // security
            // If the current phase has a timeout of 0, it is passed on as-is. Otherwise the phase
            // timeout is stretched by the time left: 120000 plus 30000 remaining gives
            // receive(150000). With no expiry found, null is returned at once.
            if (ssphase.timeOut[ssphase.phase] == 0) {
                return receive(0L);
            } else {
                if (rem < 0) return null;
                return receive(ssphase.timeOut[ssphase.phase] + rem);
            }
        } else {
            return receive(ssphase.timeOut[ssphase.phase]);
        }
    }


    // === Override Method of HandlerPlugin ====

    public void dispatch(SIPpacket sippacket) throws Exception
    {
        // A sign of 0 marks a request; any other value is handled as a response to something this
        // side sent.
        boolean bRequester = (sippacket.sign == 0) ? true : false;

        // Methods other than SUBSCRIBE and NOTIFY fall through to the parent's dispatch.
        if (sippacket.hashrequest == SIPheader.REQ_SUBSCRIBE) {
            procSUBSCRIBE(bRequester, sippacket);
        } else if (sippacket.hashrequest == SIPheader.REQ_NOTIFY) {
            procNOTIFY(bRequester, sippacket);
        } else {
            super.dispatch(sippacket);
        }
    }


    // === SUBSCRIBE packet processing                                           ====

    public void procSUBSCRIBE(boolean bRequester, SIPpacket sippacket) throws Exception
    {
        // The request branch acts as notifier and answers the peer. The response branch acts as
        // subscriber and matches replies to this handler's own SUBSCRIBEs by CSeq.
        if (bRequester) {

            //  SUBSCRIBE REQUEST の場合の処理
            // =========================================================

            // #0. 受信パケットシーケンス番号が直前のものと等しい場合はトランスミットされたパケットの再送と判断し、前回と同じ処理を繰り返す
            if (sippacket.seqnum == seqRemoteLast) {

                // 本ハンドラが、ラストレスポンスがまだ作成されていないケース
                if (sippacketResSubscribe == null) {
                    // A repeat arrived before any response was stored, so a 400 is composed. It is
                    // resent only if its seqnum matches the incoming one.
                    sippacketResSubscribe = composeResponsePacket(sippacket, 400, null, null);
                }

                // 本ハンドラが、ラストレスポンスとシーケンスIDが一致する場合は再送
                if (sippacketResSubscribe != null && sippacketResSubscribe.seqnum == sippacket.seqnum) {
                    sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
                    // The CSeq header value is also the key removed from tblRecvMethod.
                    String keySubscribe = sippacket.header.get("CSeq", "cseq");
                    tblRecvMethod.remove(keySubscribe);
                }
                return;
            }

            // #1 SubscribeRecord インスタンスの作成とテーブルルックアップ
            SubscribeRecord sr = newRecord(sippacket);
            // Without an Event, the request gets 489, with the Allow-Events list when one is
            // configured. The record is never added to the table.
            if (sr.event == null) {
                sippacketResSubscribe = composeResponsePacket(sippacket, 489, null, null);
                if (sippacketResSubscribe != null) {
                    if (strAllowEvents != null) sippacketResSubscribe.header.add("Allow-Events", "allow-events", strAllowEvents);
                    sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
                }
                return;
            }

            // #2 SrTableへ登録
            SubscribeRecord sr0 = SubscribeTable.get(sr);
            if (sr0 == null) {
                // The check must come before addSubscribe increments the counter: zero means this
                // handler has not yet handled any subscription, so it takes the notifier role.
                if (cntTotalSubscribe == 0) bSubscriber = false;  // Subscribe要求側からきたSubscribeを受けるNotify側のデバイス情報
                sr.bSubscriber = false;
                addSubscribe(sr);

                // #3 Subscribeの許可確認・カウント数・その他条件等からアプトメンやコンタクトが登録可能かチェック
                long expires = detectExpires(sr);

                // The shorter expiry wins, and -1 in the record is replaced outright. For example,
                // a request for 3600000 with 600000 configured keeps 600000, while a request for
                // 60000 keeps 60000.
                if (sr.expires == -1L || expires < sr.expires) sr.expires = expires;
                // The application decides through client.eventSubscribeRequired. While the handler
                // is not running, that method returns false and the request is refused.
                if (eventSubscribeRequired(sr, sippacket.content)) {

                    // #4 成功時のそのサブスクリプションの受理の処理
                    // -----------------------------------------------------------------------------------------
                    sippacketResSubscribe = composeResponsePacket(sippacket, sr.getSubscribeInitResponseCode(), urlContactMine, sr.getSubscribeResponseContent());
                    if (sippacketResSubscribe != null) {
                        // The To tag of this side's own response becomes the record's targetTag.
                        sr.targetTag = SIPprotocol.getParam(sippacketResSubscribe.header.get("To", "to"),
                                                            "tag");
                        if (sr.expires > 0L) {
                            // The header carries seconds, so 600000 ms is sent as "600". Zero or a
                            // negative value is sent as "0".
                            sippacketResSubscribe.header.add("Expires", "expires", Long.toString(sr.expires / 1000L));
                        } else {
                            sippacketResSubscribe.header.add("Expires", "expires", "0");
                        }
                        sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
                    }
                    sr.refresh();
                    sr.cntRequest++;

                    // サブスクリプションステイトメントのコード 1) 全ての REQ に対する対応
                    sr.substate = "active"; // デフォルト（補足：可能なら上位メソッドで変更）
                    sr.bEstablished = true;
                    eventSubscribeEstablished(sr, sippacket.content);

                    // An expiry of 0 means the peer asked to end or only fetch the subscription,
                    // so eventUnsubscribe is raised instead of a refresh.
                    if (sr.expires > 0L) {
                        eventSubscribeRefresh(sr, sippacket.content);
                    } else {
                        // サブスクリプション解除
                        eventUnsubscribe(sr, sippacket.content);
                    }

                } else {

                    // #5 サブスクリプション要求の拒絶
                    int resCode = env.getInt("net.sip.subscribe.response.reject.subscribe",
                                             RES_REJECT_SUBSCRIBE);
                    // The code comes from configuration and defaults to 403.
                    sippacketResSubscribe = composeResponsePacket(sippacket, resCode, null, sr.getSubscribeResponseContent());
                    if (sippacketResSubscribe != null) {
                        sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
                    }

                    // The callback runs while the record is still in the table; it is removed only
                    // afterwards, so the counters balance.
                    eventSubscribeRejected(sr, resCode, sippacket.content);
                    removeSubscribe(sr);
                }

            } else {

                // #6 すでにSubscribeを確立している場合の再登録。いわゆる再トランスミットとは異なるので注意。
                // 再Subscribeの場合、ハンドラはそのレコードだけを更新してトランスミットする。ほかの項目は変更しない
                sr0.refresh(sr);
                sr0.cntRequest++;
                sr0.seqRequest = sr.seqRequest;

                sippacketResSubscribe = composeResponsePacket(sippacket, 200, urlContactMine, sr0.getSubscribeResponseContent());
                if (sippacketResSubscribe != null) {
                    if (sr0.expires > 0L) {
                        sippacketResSubscribe.header.add("Expires", "expires", Long.toString(sr0.expires / 1000L));
                    } else {
                        sippacketResSubscribe.header.add("Expires", "expires", "0");
                    }
                    sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
                }
                if (sr0.expires > 0L) {
                    eventSubscribeRefresh(sr0, sippacket.content);
                } else {
                    // サブスクリプション解除
                    eventUnsubscribe(sr0, sippacket.content);
                }
            }

        } else {

            //  SUBSCRIBE RESPONSE の場合の処理
            // =========================================================

            if (sippacket.responsecode >= 200) {

                // 自分からのサブスクライブ要求に対するレスポンスを処理する。（ハンドラがサブスクライバＵＡスの場合）
                SubscribeRecord sr = SubscribeTable.getSeqRequest(this, sippacket.seqnum);
                if (sr != null) {
                    // The peer's To tag is stored so that a later refresh can reuse it when
                    // flagAddToTagInRefresh is set.
                    sr.targetTag = SIPprotocol.getParam(sippacket.header.get("To", "to"), "tag");

                    if (sippacket.responsecode < 300) {
                        long expMillis;
                        String exp = sippacket.header.get("Expires", "expires");
                        if (exp != null) {
                            // Expires arrives in seconds and is converted, so "1800" becomes
                            // 1800000 ms. A value of 0 marks the record as a fetch.
                            expMillis = Long.parseLong(exp) * 1000L;
                            sr.refresh(expMillis);
                            if (expMillis == 0L) sr.bFetch = true;
                        } else {
                            sr.refresh();
                        }
                        // The established event fires only once per record, on the first 2xx;
                        // later refresh successes stay silent.
                        if (!sr.bEstablished) {
                            sr.bEstablished = true;
                            eventSubscribeEstablished(sr, sippacket.content);
                        }
                    } else {

                        // 最初のリクエストに対する応答判定、なお、481は再発呼でもイベントで呼び出す
                        if (loglevel.Require(32)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(strLogPrefix);
                            buf.append("Receive: SUBSCRIBE response: srid=");
                            buf.append(Integer.toString(sr.srid));
                            buf.append(" rescode=");
                            buf.append(Integer.toString(sippacket.responsecode));
                            buf.append(" event=");
                            buf.append(sr.event);
                            log.println(buf.toString(), loglevel, 32);
                        }
                        // A failure removes the record only on the first request, or on 481 at any
                        // time. Other failures on refreshes are logged and the record is kept.
                        if (sr.cntRequest == 1 || sippacket.responsecode == 481) {
                            eventSubscribeRejected(sr, sippacket.responsecode, sippacket.content);
                            removeSubscribe(sr);
                        }
                    }
                }
            }
        }
    }


    // === NOTIFY packet processing                                           ====

    public void procNOTIFY(boolean request, SIPpacket sippacket) throws Exception
    {
        SubscribeRecord sr;

        if (request) {

            //  NOTIFY REQUEST の場合の処理
            // =========================================================

            // #0. 受信パケットシーケンス番号が直前のものと等しい場合はトランスミットされたパケットの再送と判断し、前回と同じ処理を繰り返す
            if (sippacket.seqnum == seqRemoteLast) {

                // 本ハンドラが、ラストレスポンスがまだ作成されていないケース
                if (sippacketResNotify == null) {
                    sippacketResNotify = composeResponsePacket(sippacket, 400, null, null);
                }

                // 本ハンドラが、ラストレスポンスとシーケンスIDが一致する場合は再送
                if (sippacketResNotify != null && sippacketResNotify.seqnum == sippacket.seqnum) {
                    sendSipPacket(sippacketResNotify, sippacketResNotify.apResponsable, false);
                }
                return;
            }

            // #1 SubscribeRecord インスタンスの作成とテーブルルックアップ
            sr = newRecord(sippacket);
            // IDがトランスミットされていない場合は idInit を使用する。
            if (sr.id == null) sr.id = idInit;

            // テーブルルックアップ
            SubscribeRecord sr0 = SubscribeTable.get(sr);
            if (sr0 != null) {

                // #2 NOTIFYが受理できるか確認
                sr0.seqNotify = sr.seqNotify;
                if (eventNotifyReceived(sr0, sippacket.content)) {

                    // #3 応答可能な場合の受理処理
                    sippacketResNotify = composeResponsePacket(sippacket, 200, urlContactMine, null);
                    if (sippacketResNotify != null) {
                        sendSipPacket(sippacketResNotify, sippacketResNotify.apResponsable, false);
                    }

                    // #4 受信した新しい情報でSubscribeChannelを更新する
                    sr0.retryafter = sr.retryafter;
                    sr0.substate = sr.substate;
                    sr0.reason = sr.reason;
                    updateSubStat(sr0);
                    if(!sr0.substate.equals("terminated")) {
                        // リフレッシュ（受信したExpiresヘッダデータが0以上の場合は更新、-1のときはそのまま）
                        if (sr.expires >= 0L) sr0.refresh(sr.expires);
                        // expires=0 またはフェッチの場合、設定によりSubscriptionを終了扱いにする
                        if ((sr0.expires == 0L || sr0.bFetch) && env.getFlag("net.sip.subscribe.terminate.when-expires0", false)) {
                            eventSubStateTerminate(sr0, sippacket.content);
                            removeSubscribe(sr0);
                        } else {
                            eventSubStateUpdate(sr0, sippacket.content);
                        }
                    } else {
                        eventSubStateTerminate(sr0, sippacket.content);
                        removeSubscribe(sr0);
                    }

                } else {

                    // #5 応答不可能な場合の処理
                    int resCode = env.getInt("net.sip.subscribe.response.reject.notify",
                                             RES_REJECT_NOTIFY);
                    // A configured code below 400 is replaced, so 200 becomes 481. A refused
                    // NOTIFY also ends the subscription.
                    if (resCode < 400) resCode = RES_REJECT_NOTIFY;
                    sippacketResNotify = composeResponsePacket(sippacket, resCode, null, null);
                    if (sippacketResNotify != null) {
                        sendSipPacket(sippacketResNotify, sippacketResNotify.apResponsable, false);
                    }

                    eventNotifyRejected(sr0, resCode, sippacket.content);
                    removeSubscribe(sr0);
                }

            } else {

                // ライブラリ第３者コントロールで存在しないAORへのNOTIFYが届いた場合、あるいはすでに終わっているチャンネル宛のNOTIFYが届いた場合はここを通る
                sippacketResNotify = composeResponsePacket(sippacket, 481, null, null);
                if (sippacketResNotify != null) {
                    sendSipPacket(sippacketResNotify, sippacketResNotify.apResponsable, false);
                }
            }

        } else {

            //  NOTIFY_RESPONSE の場合の処理
            // =========================================================

            // 300番台以上以外のレスポンスは無視する
            if (sippacket.responsecode >= 300) {

                SubscribeRecord sr0 = SubscribeTable.getSeqNotify(this, sippacket.seqnum);
                if (sr0 != null) {
                    if (loglevel.Require(32)) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(strLogPrefix);
                        buf.append("Receive: NOTIFY response: srid=");
                        buf.append(Integer.toString(sr0.srid));
                        buf.append(" rescode=");
                        buf.append(Integer.toString(sippacket.responsecode));
                        buf.append(" event=");
                        buf.append(sr0.event);
                        log.println(buf.toString(), loglevel, 32);
                    }
                    if (sippacket.responsecode == 481) {
                        eventNotifyRejected(sr0, sippacket.responsecode, sippacket.content);
                        removeSubscribe(sr0);
                    }
                }
            }
        }
    }


    // === Request Subscribe & Notify ====

    public void sendSUBSCRIBE(SubscribeRecord sr, Content content) throws Exception
    {
        // 複数の SUBSCRIBE(例：内部で Subscription Refresh で複数発呼される可能性があるが)対応のメッセージボディは１つのコンテントを共用するケースが多い
        if (bSendSameContentInAll && content != null && content != contentSubscribe) {
            // The cache changes only when a new non-null body is given, so a refresh with null
            // content keeps the previous body for later timer refreshes.
            contentSubscribe = content; // キャッシュ
        }

        // A record not yet in the table is registered here as a subscriber record, together with
        // the local tag. A record already present is a refresh.
        if (SubscribeTable.get(sr.srid) == null) {
            sr.bSubscriber = true;
            addSubscribe(sr);
            sr.requesterTag = tagMine;
        } else {
            if (flagAddToTagInRefresh) tagYou = sr.targetTag;
        }

        // tagYou is set before the packet is composed.
        SIPpacket sp = composeRequestPacket("SUBSCRIBE");

        // The Event value is, for example, "presence" with id "7" giving "presence;id=7". The +4
        // reserves room for ";id=". A null id, or one equal to idInit, leaves the bare event name.
        String strSubscribeIDVal = sr.event;
        // id パラメータの付加（ idあり かつ idがイニシャル値で無い場合）
        if (!(sr.id == null || sr.id.equals(idInit))) {
            StringBuilder buf = new StringBuilder(strSubscribeIDVal.length() + sr.id.length() + 4);
            buf.append(strSubscribeIDVal);
            buf.append(";id=");
            buf.append(sr.id);
            strSubscribeIDVal = buf.toString();
        }
        sp.header.add("Event", "event", strSubscribeIDVal);
        // A negative expiresRequest leaves the header out. Otherwise milliseconds become seconds,
        // and 0 stays "0".
        if (sr.expiresRequest >= 0) { // 自動設定の場合
            long value = sr.expiresRequest;
            if (value > 0) value = value / 1000L; // 秒数に変換
            sp.header.add("Expires", "expires", Long.toString(value));
        }

        if (sr.contentTypeAccept != null) sp.header.add("Accept", "accept", sr.contentTypeAccept);
        
        sp.content = content;

        removeResendMethod(SIPheader.REQ_SUBSCRIBE);
        
        // 送信
        sr.cntRequest++;
        // cntRequest is bumped before sending, so the first response sees 1. seqRequest lets
        // getSeqRequest match the response to this record.
        sr.seqRequest = sp.seqnum;
        sendSipPacket(sp, apTarget, true);

        // An expiry of 0 marks a fetch, which procNOTIFY can treat as terminating.
        if (sr.expires == 0L) sr.bFetch = true;
    }

    public void sendNOTIFY(SubscribeRecord sr, Content content) throws Exception
    {
        SIPpacket sp;

        // Notify側でターミネートした場合は終了状態(terminated;reason=..」の形式)のサブスクリプションステートメントを生成
        String strSubstate;

        // A terminated record defaults to reason "rejected", giving "terminated;reason=rejected".
        // The 18 in the buffer size is the 10 + 8 fixed characters. The record leaves the table,
        // but the NOTIFY is still sent.
        if (sr.substate.equals("terminated")) {
            if (sr.reason == null) sr.reason = "rejected";
            StringBuilder buf = new StringBuilder(sr.reason.length() + 18);
            buf.append("terminated");
            buf.append(";reason=");
            buf.append(sr.reason);
            strSubstate = buf.toString();
            removeSubscribe(sr);
        } else {
            // Time left is appended as ";expires=", which is the 9 extra characters. If none is
            // left, the subscription is ended with reason timeout and removed.
            long remain = sr.getRemaindTime();
            if (remain > 0L) {
                StringBuilder buf = new StringBuilder(sr.substate.length() + StrUtil.stringSizeOfLong(remain) + 9);
                buf.append(sr.substate);
                buf.append(";expires=");
                buf.append(remain);
                strSubstate = buf.toString();
            } else {
                // タイムアウトのとき
                sr.substate = "terminated";
                sr.reason   = "timeout";
                strSubstate = "terminated;reason=timeout";
                removeSubscribe(sr);
            }
        }
        updateSubStat(sr);
        
        String strSubscribeIDVal = sr.event;
        // id パラメータの付加（ idあり かつ idがイニシャル値で無い場合）
        if (!(sr.id == null || sr.id.equals(idInit))) {
            StringBuilder buf = new StringBuilder(strSubscribeIDVal.length() + sr.id.length() + 4);
            buf.append(strSubscribeIDVal);
            buf.append(";id=");
            buf.append(sr.id);
            strSubscribeIDVal = buf.toString();
        }

        sp = composeRequestPacket("NOTIFY");
        sp.header.add("Event", "event", strSubscribeIDVal);
        sp.header.add("Subscription-State", "subscription-state", strSubstate);
        sp.content = content;

        removeResendMethod(SIPheader.REQ_NOTIFY);

        // The NOTIFY's CSeq is kept so that getSeqNotify can match the response.
        sr.seqNotify = sp.seqnum;
        sendSipPacket(sp, apTarget, true);
    }


    // Open,Activate the Subscription（Send Subscribe Request）

    public void updateSubStat(SubscribeRecord sr)
    {}

    /**
     * Same as the full form with a null id.
     */
    public int doSubscription(String event, String calleeUri, long expires, Content sippacketContent, boolean bRefresh)
    {
        return doSubscription(event, null, calleeUri, expires, sippacketContent, bRefresh);
    }

    /**
     * The first subscription with a null id keeps null. Later ones take the running total as their
     * id, so after three subscriptions the id is "3". The counter is read before sendSUBSCRIBE
     * increments it.
     */
    public int doSubscription(String event, String id, String calleeUri, long expires, Content sippacketContent, boolean bRefresh)
    {
        String idInternal = id;
        if (cntTotalSubscribe > 0 && id == null) {
            idInternal = Long.toString(cntTotalSubscribe);
        }
        SubscribeRecord sr = new SubscribeRecord(this, event, idInternal, calleeUri, expires);

        try {
            sendSUBSCRIBE(sr, sippacketContent);
        } catch(Exception e) {
            // A send failure is logged and reported as -1 instead of an srid.
            log.println(e, loglevel, 8);
            return -1;
        }

        // The first refresh is scheduled at rateRefresh percent of the record's expires, for
        // example 3600000 * 50 / 100 = 1800000 ms. The timer posts MSG_EVENT_SUBSCRIBE_TIMER with
        // the record to messageHandler.
        if (bRefresh) {
            if (sr.expires > 0L) {
                SIPtimerTask curTimerTask = new SIPtimerTask(client, this.sid,
                                                             MSG_EVENT_SUBSCRIBE_TIMER, // イベント（メッセージ）ID
                                                             sr); // MessageHandlerへ渡すパラメータ
                client.timer.schedule(curTimerTask, ((sr.expires * rateRefresh) / 100L));
            }
        }

        return sr.srid;
    }

    /**
     * A fetch is a subscription with expiry 0 and no refresh timer.
     */
    public int doSubscriptionFetch(String event, String id, String calleeUri, Content content)
    {
        return doSubscription(event, id, calleeUri, 0L, content, false);
    }

    /**
     * Hook called from the timer when flagCallEventForRefreshing is set; by default it just
     * refreshes.
     */
    public boolean eventRequestSubscriptionRefresh(SubscribeRecord sr, Content requestContent)
    {
        return doSubscriptionRefresh(sr, requestContent);
    }

    public boolean doSubscriptionRefresh(int srid, Content content)
    {
        return doSubscriptionRefresh(SubscribeTable.get(srid), content);
    }

    public boolean doSubscriptionRefresh(SubscribeRecord sr, Content content)
    {
        // Refreshing is refused for a null record, one no longer in the table, or a notifier-side
        // record.
        if (sr == null || SubscribeTable.get(sr.srid) == null || ! sr.bSubscriber) return false;
        boolean bRet = true;
        try {
            sendSUBSCRIBE(sr, content);
        } catch(Exception e) {
            log.println(e, loglevel, 8);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Walks the table under its lock and acts on each of this handler's records with a positive
     * expiry. Subscriber records are unsubscribed, and notifier records get a terminating NOTIFY.
     */
    public void doCloseAllSubscription()
    {
        synchronized(SubscribeTable.getLock()) {
            Enumeration e = SubscribeTable.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord sr = (SubscribeRecord)e.nextElement();
                if (sr != null && sr.hRequester == this && sr.expires > 0L) {
                    if (sr.bSubscriber) {
                        // Subscribe（Unsubscribe）
                        doUnSubscription(sr, null);
                    } else {
                        // Notify Subscription の terminate
                        doTerminateSubscribe(sr, null);
                    }
                }
            }
        }
    }

    public boolean doUnSubscription(int srid, Content unSubscribeContent)
    {
        return doUnSubscription(SubscribeTable.get(srid), unSubscribeContent);
    }

    public boolean doUnSubscription(SubscribeRecord sr, Content unSubscribeContent)
    {
        // Setting both expiry fields to 0 sends "Expires: 0", marks the record as a fetch, and
        // stops messageHandler from scheduling another timer.
        if (sr == null) return false;
        // Subscribe（Unsubscribe）
        sr.expires = 0L;
        sr.expiresRequest = 0L;
        return doSubscriptionRefresh(sr, unSubscribeContent);
    }


    // === Send Information to Notify ====

    public boolean doSendCurrentStat(int srid, Content content)
    {
        return doSendCurrentStat(SubscribeTable.get(srid), content);
    }

    public boolean doSendCurrentStat(SubscribeRecord sr, Content content)
    {
        // Only notifier-side records still in the table can send state.
        if (sr == null || SubscribeTable.get(sr.srid) == null || sr.bSubscriber == true) return false;
        boolean bRet = true;
        try {
            sendNOTIFY(sr, content);
        } catch(Exception e) {
            log.println(e, loglevel, 8);
            bRet = false;
        }
        return bRet;
    }


    // terminate the subscription

    public boolean doTerminateSubscribe(int srid, Content content)
    {
        return doTerminateSubscribe(SubscribeTable.get(srid), content);
    }

    public boolean doTerminateSubscribe(SubscribeRecord sr, Content content)
    {
        // Notifier-side only. A record without a reason gets "noresource" if time remains and
        // "timeout" otherwise, and sendNOTIFY then removes it.
        if (sr == null || SubscribeTable.get(sr.srid) == null || sr.bSubscriber == true) return false;
        boolean bRet = true;
        sr.substate = "terminated";
        if (sr.reason == null) {
            if (sr.getRemaindTime() > 0) {
                sr.reason = "noresource";
            } else {
                sr.reason = "timeout";
            }
        }
        try {
            sendNOTIFY(sr, content);
        } catch(Exception e) {
            log.println(e, loglevel, 8);
            bRet = false;
        }
        return bRet;
    }


    // === override method ====

    public void doDisconnect() throws Exception
    {
        // ターミネートのときはすべてのサブスクリプションをクローズ
        doCloseAllSubscription();
        // Subscriptions are closed first, so their unsubscribe and terminate messages are sent
        // before the parent disconnects.
        super.doDisconnect();
    }


    // === Override Method of MessageHandler ====

    public void messageHandler(Object sender, long id, Object obj)
    {
        if (isRunning()) {
            // obj にはSubScribeRecordが渡されるが、SubScribe以外からのメッセージではnullで渡される。また obj 自身での条件指定もよくないので、 sender == this && id も条件に入れている。
            if (sender == this && id == MSG_EVENT_SUBSCRIBE_TIMER && obj != null) {
                SubscribeRecord sr = (SubscribeRecord)obj;
                boolean bRet = false;
                // The cached body is reused only when bSendSameContentInAll is set; otherwise the
                // refresh carries no body.
                Content content = bSendSameContentInAll ? contentSubscribe : null;
                if (flagCallEventForRefreshing) {
                    bRet = eventRequestSubscriptionRefresh(sr, content); // リフレッシュ要求
                } else {
                    bRet = doSubscriptionRefresh(sr, content); // リフレッシュ要求
                }
                // A false result, including a refused or failed refresh, is reported through
                // eventSubscribeRefreshFailure.
                if (!bRet) {
                    eventSubscribeRefreshFailure(sr); // リフレッシュ発呼が失敗したイベント通知
                }
                // The next timer is scheduled only while the expiry is positive and the record is
                // still in the table, so an unsubscribe or a removal ends the chain.
                if (sr.expires > 0L && SubscribeTable.get(sr.srid) != null) {
                    SIPtimerTask curTimerTask = new SIPtimerTask(client, this.sid, MSG_EVENT_SUBSCRIBE_TIMER, sr);
                    client.timer.schedule(curTimerTask, ((sr.expires * rateRefresh) / 100L));
                }
            }
        }
        // Every message, timer ones included, is also passed to the parent handler.
        super.messageHandler(sender, id, obj);
    }


    // =========================================================

    // ### SessionController -> User Agent's ClientBind Method

    public boolean eventSubscribeRequired(SubscribeRecord sr, Content sReqContent)
    {
        // Returns false while the handler is not running, which makes procSUBSCRIBE refuse the
        // request.
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubscribeRequired: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            return client.eventSubscribeRequired(this, sr.srid, sr.requesterUri, sr.event, sr.contentTypeAccept, sReqContent);
        }
        return false;
    }

    public void eventSubscribeEstablished(SubscribeRecord sr, Content sResContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubscribeEstablished: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // The established callback receives only the srid and the content; the listener looks
            // up other details by srid.
            client.eventSubscribeEstablished(this, sr.srid, sResContent);
        }
    }

    public void eventSubscribeRefresh(SubscribeRecord sr, Content sReqContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubscribeRefresh: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // The callback receives the request body of the SUBSCRIBE that caused the refresh.
            client.eventSubscribeRefresh(this, sr.srid, sReqContent);
        }
    }

    public void eventUnsubscribe(SubscribeRecord sr, Content sReqContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("Unsubscribe: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // Called when an incoming SUBSCRIBE carries expiry 0.
            client.eventUnsubscribe(this, sr.srid, sReqContent);
        }
    }

    public void eventSubscribeRejected(SubscribeRecord sr, int resCode, Content sResContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubscribeRejected: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" rescode=");
                buf.append(Integer.toString(resCode));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // resCode is the code sent to the peer, or the one received from it on the subscriber
            // side.
            client.eventSubscribeRejected(this, sr.srid, resCode, sResContent);
        }
    }

    public boolean eventNotifyReceived(SubscribeRecord sr, Content sReqContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("NotifyReceived: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                buf.append(" id=");
                if(sr.id != null) buf.append(sr.id);
                else buf.append('-');
                log.println(buf.toString(), loglevel, 32);
            }
            // Returns false while the handler is not running, which makes procNOTIFY answer with
            // the reject code and drop the record.
            return client.eventNotifyReceived(this, sr.srid, sReqContent);
        }
        return false;
    }

    public void eventNotifyRejected(SubscribeRecord sr, int resCode, Content sResContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("NotifyRejected: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" rescode=");
                buf.append(Integer.toString(resCode));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // Called both for a NOTIFY refused locally and for a 481 received in reply to our own
            // NOTIFY.
            client.eventNotifyRejected(this, sr.srid, resCode, sResContent);
        }
    }

    public void eventSubStateTerminate(SubscribeRecord sr, Content sReqContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubStateTerminate: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // Raised before the record is removed from the table.
            client.eventSubStateTerminate(this, sr.srid, sReqContent);
        }
    }

    public void eventSubStateUpdate(SubscribeRecord sr, Content sReqContent)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubStateUpdate: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // Raised after the record's substate, reason and expiry have been updated from the
            // NOTIFY.
            client.eventSubStateUpdate(this, sr.srid, sReqContent);
        }
    }

    public void eventSubscribeRefreshFailure(SubscribeRecord sr)
    {
        if (isRunning()) {
            if (loglevel.Require(32)) {
                StringBuilder buf = new StringBuilder();
                buf.append(strLogPrefix);
                buf.append("SubRefreshFailure: srid=");
                buf.append(Integer.toString(sr.srid));
                buf.append(" event=");
                buf.append(sr.event);
                log.println(buf.toString(), loglevel, 32);
            }
            // Raised from messageHandler when a timer refresh was refused or failed to send.
            client.eventSubRefreshFailure(this, sr.srid);
        }
    }


    public Content getContentSubscribe()
    {
        // Returns the body last cached by sendSUBSCRIBE, or null if none has been cached.
        return contentSubscribe;
    }

}
