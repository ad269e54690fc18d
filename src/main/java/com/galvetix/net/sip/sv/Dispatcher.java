/*
 * Receives SIP packets on a single loop and routes each one: packets that belong to a live session
 * are passed straight to that session's queue, and every other request goes through several steps
 * in order. Those steps are age checks, CANCEL and in-dialog handling, rule-table matching,
 * authorization, rule-driven responses or blocking, then outbound and registrar lookup. The
 * request is then handed to an action plugin, to wait-for-register handling, or to a new session
 * on a pooled or new SIPex worker, and that item is recorded in the listener's tables and started.
 * Packets reach the loop through put(), which appends to a private linked queue. receive() sleeps
 * on this object's monitor until put(), clearResendStatACK() or toDie() notifies it, or until the
 * next resend time held in the inherited resend state. Responses leave through the overridden
 * sendSipPacket(), which can rewrite the status code from configuration and turns off resending
 * for non-INVITE responses.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.ErrorInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.dns.DnsException;
import com.galvetix.net.radius.RadiusAcct;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.ResendStat;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.management.plugins.register;
import com.galvetix.net.sip.sv.management.plugins.registerex;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingRequestRecord;
import com.galvetix.net.sip.sv.rule.RuleException;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.str.StrUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * Inherits the socket, resend bookkeeping, cntPacket and the
 * composeResponsePacket/sendResponse/sendSipPacket helpers from SIPpacketEx. It shares the
 * listener's log, session table, thread table and block-list manager with every other dispatcher
 * and worker.
 */
public class Dispatcher extends SIPpacketEx {

    /**
     * Set once in the constructor from the static counter. The first instance built gets 1, the
     * next gets 2, and so on.
     */
    public int idDispatcher = 0;

    /** Serial number (static) */
    static int idDispatcherLast = 0;

    /**
     * Built from the id, for example "Dispatcher.3: ", and put in front of every log line and
     * packet dump this object writes.
     */
    String prefixlog = null;

    /**
     * Source of all configuration, logging switches, tables and managers used by the routing steps
     * in run().
     */
    SIPsvListener listener = null;

    /**
     * True only while receive() is inside its synchronized wait. put(), clearResendStatACK() and
     * toDie() call notify() only when it is set.
     */
    boolean bWaitPacket = false;

    /**
     * Head of a singly linked FIFO chained through SIPpacket.objectNext. The head and tail are
     * both null exactly when the queue is empty.
     */
    private SIPpacket packetStackFirst = null;
    /**
     * Tail of the queue. put() links the new packet after it, so it must be non-null whenever
     * packetStackFirst is non-null.
     */
    private SIPpacket packetStackLast = null;
    /**
     * High-water mark of sizeStack, raised in put() and never lowered.
     */
    private int sizePeakStack = 0;
    /**
     * Current number of queued packets: incremented in put() and decremented in
     * pullStackedPacket(), both under this object's lock.
     */
    private int sizeStack = 0;

    /**
     * Creates a new Dispatcher object.
     *
     * @param listener a SIPsvListener object
     * @exception Exception 例外
     */
    public Dispatcher(SIPsvListener listener) throws Exception {
        // The counter is static and shared across instances, so the class object is locked rather
        // than this instance.
        synchronized (Dispatcher.class) {
            idDispatcher = ++idDispatcherLast;
        }
        prefixlog = "Dispatcher." + idDispatcher + ": ";

        this.listener = listener;
        // Logging goes to the listener's own log at its level, so all dispatcher output lands in
        // the same file.
        this.log = listener.log;
        this.loglevel = listener.loglevel;

        // Works over the listener's socket. The inherited socket field is later handed to every
        // SIPex created by this dispatcher.
        openSocket(listener.socket);
        // Falls back to priority 6 when net.dispatcher.thread.priority is not configured.
        setPriority(listener.env.getInt("net.dispatcher.thread.priority", 6));
    }

    /**
     * runメソッド
     */
    public void run() {
        // Filled in by authorization() and later attached to the chosen RuleMatch so plugins and
        // sessions can see the outcome.
        AuthResult result;
        if (listener.bLoggingSystem) {
            log.filewriteln(prefixlog + "Start");
        }

        SIPpacket ppreq = null;
        // Holds the session, plugin or job created for the current packet. The catch block at the
        // bottom uses it to tear that item down if an error occurs later.
        SIPsessionImple litem = null;

        // Handles one packet per pass. Each early exit is a continue, and any throwable is caught
        // at the bottom, so one bad packet does not stop the loop.
        while (isRunning()) {
            try {
                // Reset each pass so the catch block never tears down an item created for an
                // earlier packet.
                litem = null;
                // receive() returns null when it wakes without a queued packet, for example after
                // a resend timer fires or after toDie(), and the loop then re-checks isRunning().
                ppreq = receive();//パケット取得
                if (ppreq == null) {
                    continue;
                }

                //パケットがリクエストかつトランスポートがすでにない場合
                if (ppreq.sign == SIPpacket.SIGN_REQUEST && ppreq.trancon != null && ppreq.trancon.isClosed()) {
                    // The request is dropped without a response. It is only dumped to the log when
                    // detail or warning logging is on.
                    if (listener.bLoggingDetail || listener.bLoggingWarning) {
                        listener.packetDump(ppreq, prefixlog + "Warning: Transport connection has been closed : " + ppreq.trancon.getPluginName(), 4);
                    }
                    continue;
                }

                //パケットをリスナーから番号管理してるアイテムを取得
                SIPsessionImple item = listener.getSession(ppreq);
                // A packet with an existing session goes to it only if the session is not a
                // SessionStat, or is a SessionStat that is neither closing nor closed. Otherwise
                // the packet falls through and is treated like a new one.
                if (item != null) {//パケット送信先にアイテムが見つかった場合
                    if (!(item instanceof SessionStat) || (!((SessionStat) item).flagClosing && !((SessionStat) item).bClosed)) {//パケットをSTACKに保存
                        item.put(ppreq);
                        continue;
                    }
                }

                // Marks when the packet left the queue. The age checks below compare this against
                // timeStamp, which is set earlier.
                ppreq.timeStampDispatchIn = System.currentTimeMillis();
                // Only requests with a known timestamp are aged, and a lenMaxStackedTime of 0 or
                // less turns this off. Example: timeStamp 10000 ms, dispatch at 15500 ms, limit
                // 5000 gives lenStacked 5500, which is over the limit. The 603 reason then reads
                // "Stacked long time: 5sec (Dispatcher)" because of integer division.
                if (listener.lenMaxStackedTime > 0 && ppreq.timeStamp > 0 && ppreq.sign == SIPpacket.SIGN_REQUEST) {
                    long lenStacked = ppreq.timeStampDispatchIn - ppreq.timeStamp;
                    if (lenStacked > listener.lenMaxStackedTime) {
                        StringBuilder _reason_sb = new StringBuilder();
                        _reason_sb.append("Stacked long time: ").append(lenStacked / 1000).append("sec (Dispatcher)");
                        try {
                            sendResponse(ppreq, 603, null, null, _reason_sb.toString(), null);
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                        }
                        continue;
                    }
                }

                SIPpacket ppres;

                // Everything below applies only to requests other than REQ_MIDCTRL. A response
                // with no matching session skips the whole block and is discarded without any
                // reply.
                if (ppreq.sign != SIPpacket.SIGN_RESPONSE && ppreq.hashrequest != SIPheader.REQ_MIDCTRL) {
                    if (listener.mgrBlockList != null) {
                        // Each new request is counted as an attempt from its source address and
                        // the user part of aor.
                        listener.mgrBlockList.addAttemptIPaddr(2, ppreq.apRemote.getInetAddr(), SIPprotocol.getUserPartSub(ppreq.aor));
                    }

                    if (ppreq.hashrequest == SIPheader.REQ_CANCEL && ppreq.sign == SIPpacket.SIGN_REQUEST) {
                        // A CANCEL with no live session is matched against requests parked in the
                        // registrar's wait-for-register table by its keystat.
                        SIPpacket ppreq_invite = Registrar.cancelWaitingRequest(ppreq.keystat);
                        if (ppreq_invite != null) {//CANCELを受けて返答
                            try {
                                // The CANCEL itself gets 200, and any failure sending it is
                                // ignored. The parked request then gets 487, passed with resending
                                // turned off.
                                sendResponse(ppreq, 200, null, null);
                            } catch (Exception e) {
                            }
                            try {
                                sendResponse(ppreq_invite, 487, null, null, false, "wait4register: Cancel", null);
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }
                            continue;
                        }

                        try {
                            // No session and no parked request exist for this CANCEL, so there is
                            // nothing to cancel.
                            sendResponse(ppreq, 481, null, null, "Call Leg does not exist", null);
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                        }
                        continue;
                    } else if (ppreq.hashrequest == SIPheader.REQ_BYE || ppreq.hashrequest == SIPheader.REQ_PRACK || (StrUtil.indexOfIgnoreCase(ppreq.header.get("To", "to"), "tag=") > 0 && (ppreq.hashrequest == SIPheader.REQ_INVITE || ppreq.hashrequest == SIPheader.REQ_SUBSCRIBE || ppreq.hashrequest == SIPheader.REQ_NOTIFY))) {
                        try {
                            sendResponse(ppreq, 481, null, null, "Call Leg does not exist", null);
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                        }
                        continue;
                    }

                    RuleMatch match = null;
                    if (listener.ruletbl != null) {
                        try {
                            // The rule table gets the packet's own env when it has one, otherwise
                            // listener.env.duplicate(). The third argument is false.
                            match = listener.ruletbl.getMatch(ppreq, (ppreq.env != null) ? ppreq.env : listener.env.duplicate(), false);
                            if (match != null) {
                                // Records when matching finished. Matches built later from
                                // outbound or registrar lookup get this time at the check further
                                // down instead.
                                match.timeDone = System.currentTimeMillis();
                            }
                        } catch (Exception e) {

                            // Rule failures are unwrapped to their root cause to build the 404
                            // reason. An unknown host is prefixed with "DNS(1): Unknown Host:", a
                            // DnsException message is used as is, and any other cause is logged as
                            // well.
                            if (e instanceof RuleException) {
                                Throwable t = ((RuleException) e).getRootCause();
                                String reason = null;
                                if (t instanceof UnknownHostException) {
                                    reason = "DNS(1): Unknown Host: " + t.getMessage();
                                } else if (t instanceof DnsException) {
                                    reason = t.getMessage();
                                } else {
                                    if (listener.bLoggingException) {
                                        log.filewriteln(prefixlog, t);
                                    }
                                    reason = t.getMessage();
                                }

                                if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                    listener.packetDump(ppreq, prefixlog + "send response=404(1):" + reason, 4);
                                }

                                if (listener.logError != null) {
                                    // The error log is written here with the failing rule's name,
                                    // which is why the plain sendResponse without a reason is used
                                    // just below.
                                    listener.doWriteErrorLog(ppreq, 404, reason, ((RuleException) e).getRuleName());
                                }

                                try {
                                    sendResponse(ppreq, 404, null, null);
                                } catch (Exception ee) {
                                    if (listener.bLoggingException) {
                                        log.filewriteln(prefixlog, ee);
                                    }
                                }
                                continue;
                            }

                            // Any other exception from the rule table also ends in 404, with the
                            // exception message as the reason.
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                            String reason = e.getMessage();

                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=404(2):" + reason, 4);
                            }

                            try {
                                sendResponse(ppreq, 404, null, null, reason, null);
                            } catch (Exception ee) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, ee);
                                }
                            }
                            continue;
                        }

                        // A second age check after rule matching, since matching may itself take
                        // time (it can involve DNS). It applies to every non-response packet in
                        // this block, not only to requests. The reason names the rule, for example
                        // "Stacked long time: 7sec (rule:\"r1\")", or uses "-" when no rule
                        // matched.
                        if (listener.lenMaxStackedTime > 0 && ppreq.timeStamp > 0) {
                            long lenStacked = System.currentTimeMillis() - ppreq.timeStamp;
                            if (lenStacked > listener.lenMaxStackedTime) {
                                StringBuilder _reason_sb = new StringBuilder();
                                _reason_sb.append("Stacked long time: ").append(lenStacked / 1000).append("sec (rule:");
                                if (match == null) {
                                    _reason_sb.append("-)");
                                } else {
                                    _reason_sb.append("\"").append(match.rulename).append("\")");
                                }
                                try {
                                    sendResponse(ppreq, 603, null, null, _reason_sb.toString(), null);
                                } catch (Exception e) {
                                    if (listener.bLoggingException) {
                                        log.filewriteln(prefixlog, e);
                                    }
                                }
                                continue;
                            }
                        }
                    }

                    result = new AuthResult();//認証の結果
                    // REGISTER requests, and requests whose rule sets auth mode MODE_OFF, skip
                    // authorization here.
                    if (ppreq.hashrequest == SIPheader.REQ_REGISTER || (match != null && match.modeAuth == RuleMatch.MODE_OFF)) {//　REGISTERによる送信　or　$auth=2
                        // do nothing
                    } else {//その他によるリクエスト
                        // Authorization uses the rule's env when a rule matched, otherwise the
                        // listener's. A null return lets the request continue; a packet return is
                        // the rejection to send.
                        ppres = authorization(ppreq, (match == null) ? listener.env : match.env, match, result);//認証
                        if (ppres != null) {//認証が失敗した場合のレスポンス
                            boolean is_blocked = false;
                            // A failure is counted against the block list unless the request
                            // simply had no auth header, which is the normal first step before a
                            // challenge. The count is per username when a user record was found,
                            // otherwise per address.
                            if (listener.mgrBlockList != null && result.result != AuthResult.RESULT_NO_AUTH_HEADER) {
                                if (result.usrrecord != null) {
                                    is_blocked = listener.mgrBlockList.addAttempt(0, ppreq.apRemote.getInetAddr(), result.usrrecord.username);
                                } else {
                                    is_blocked = listener.mgrBlockList.addAttemptIPaddr(0, ppreq.apRemote.getInetAddr());
                                }
                            }

                            if (listener.bLoggingDetail) {
                                StringBuilder _detail_sb = new StringBuilder();
                                _detail_sb.append(prefixlog).append("failed: send response=").append(ppres.responsecode);
                                if (result != null) {
                                    _detail_sb.append(": ").append(result.getResultPhrase());
                                }
                                _detail_sb.append("\r\n");

                                log.filewriteln(_detail_sb);
                            }

                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=" + ppres.responsecode + ": authorization failed", 4);//パケットの内容ダンプ
                            }

                            if (listener.logError != null) {
                                listener.doWriteErrorLog(ppreq, ppres.responsecode, "Authorization failed", match);//エラーログ書き出し
                            }

                            try {
                                // If the attempt just blocked the source, the rejection is sent
                                // with resending turned off. Otherwise the listener's resend
                                // setting is used.
                                sendSipPacket(ppres, ppres.apResponsable, (is_blocked ? false : listener.flagResendResponse));
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }
                            continue;
                        }
                    }

                    if (match != null) {
                        // The rule's log message is split on the literal two-character sequence
                        // backslash-n. For example, the characters a\nb are written as two lines,
                        // "a" and "b": pos2 is 1, then pos moves to 3 and the rest is written.
                        if (match.messageLog != null && match.messageLog.length() > 0) {
                            int pos = 0;
                            int pos2 = 0;
                            while ((pos2 = match.messageLog.indexOf("\\n", pos)) >= 0) {
                                log.filewriteln(match.messageLog.substring(pos, pos2));
                                pos = pos2 + 2;
                            }
                            log.filewriteln(match.messageLog.substring(pos));
                        }

                        // The rule's dump flag writes the whole packet, labelled with the rule
                        // name and remote address.
                        if (match.flagLogDump) {
                            StringBuilder _log_sb = new StringBuilder();
                            _log_sb.append(prefixlog).append("DialPlan: $dump: rule=\"").append(match.rulename).append("\"  remote=").append(ppreq.apRemote).append(' ').append(ppreq.packetDump());
                            log.filewrite(_log_sb);
                        }
                    }

                    // A rule-set response code ends processing for this request. Only codes 200 to
                    // 606 are actually sent, built with the rule's headers and sent to the rule's
                    // target if it has one, otherwise to apResponsable. A code outside that range,
                    // such as 100, sends nothing but still reaches the continue.
                    if (match != null && match.rescode > 0) {//$response がルールで設定されている場合
                        if (match.rescode >= 200 && match.rescode <= 606) {
                            ppres = composeResponsePacket(ppreq, match.rescode, null, null);
                            match.setHeaders(ppres);
                            match.setResHeaders(ppres);

                            listener.ruletbl.addRecordedRuleMatch(match);

                            if (listener.logError != null) {
                                listener.doWriteErrorLog(ppreq, match.rescode, "$response=" + match.rescode, match);//エラーログ書き出し
                            }

                            try {
                                if (match.apTarget != null) {//TARGETを記述していた場合
                                    sendSipPacket(ppres, match.apTarget, listener.flagResendResponse);
                                } else {
                                    sendSipPacket(ppres, ppres.apResponsable, listener.flagResendResponse);
                                }
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }

                            if (listener.mgrPushNotification != null) {
                                // A push notification goes out only when the rule updated its env.
                                if (match.bUpdatedEnv) {
                                    listener.mgrPushNotification.dispatch(match);
                                }
                            }
                        }
                        continue;
                    } else if (match != null && match.action != null && match.action.equals("block")) {//送信元をブロックする場合
                        if (listener.mgrBlockList != null) {
                            StringBuilder _reason_sb = new StringBuilder();
                            _reason_sb.append("DialPlan: ").append(match.rulename);
                            if (match.param != null) {
                                _reason_sb.append(" (").append(match.param).append(')');
                            }
                            listener.mgrBlockList.addBlockIPaddrAndReport(ppreq.apRemote, ppreq.transport, _reason_sb.toString());
                        }
                        continue;
                    }

                    // Outbound lookup is tried for non-REGISTER requests that either matched no
                    // rule or matched a rule with no destination and no user-set To URI.
                    if (ppreq.hashrequest != SIPheader.REQ_REGISTER && (match == null || (match.apCallDst == null && !match.flagUserSetUriTo))) {
                        String transport = null;
                        // Transport priority: the rule's transport first, then the Request-URI
                        // transport parameter upper-cased (";transport=tcp" becomes "TCP"), then
                        // the transport the packet arrived on.
                        if (match != null && match.transport != null) {
                            transport = match.transport;
                        } else {
                            String s = SIPprotocol.getParam(ppreq.request, "transport");
                            if (s != null) {
                                transport = s.toUpperCase();
                            } else {
                                transport = ppreq.transport;
                            }
                        }

                        AddrPort apCallDst = null;

                        try {
                            apCallDst = listener.getOutboundAddr(ppreq, transport);
                        } catch (Exception e) {
                            // Lookup failures end in 404 with a "DNS(2)" style reason, and the
                            // matched rule is passed along for the error log.
                            String reason = null;

                            if (e instanceof UnknownHostException) {
                                reason = "DNS(2): Unknown Host: " + e.getMessage();
                            } else if (e instanceof DnsException) {
                                reason = e.getMessage();
                            } else {
                                reason = "DNS(2): " + e.toString();
                                log.filewriteln(prefixlog, e);
                            }

                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=404(3):" + reason, 4);
                            }

                            try {
                                sendResponse(ppreq, 404, null, null, reason, match);
                            } catch (Exception ee) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, ee);
                                }
                            }
                            continue;
                        }
                        // A found outbound address becomes a new "outbound" match, and any earlier
                        // rule match is merged into it before it replaces match. flagOutbound
                        // makes the registrar step below skip this request.
                        if (apCallDst != null) {
                            RuleMatch match_outbound = new RuleMatch(ppreq, "outbound", apCallDst, (ppreq.env != null) ? ppreq.env : listener.env.duplicate(), listener);
                            match_outbound.flagOutbound = true;
                            if (match == null) {
                                match = match_outbound;
                            } else {
                                match_outbound.merge(match, listener);
                                match = match_outbound;
                            }
                        }
                    }

                    // Registrar lookup runs only for non-REGISTER requests that still have no
                    // destination and no outbound match. It looks up the rule's To URI when the
                    // rule set one, otherwise the request itself.
                    if (ppreq.hashrequest != SIPheader.REQ_REGISTER && (match == null || ((match.apCallDst == null && !match.flagOutbound)))) {
                        RegisteredRecord record = null;
                        if (match != null && match.flagUserSetUriTo && match.huDstTo != null && match.huDstTo.uri != null) {
                            record = Registrar.lookup(match.huDstTo.uri);
                        } else {
                            record = Registrar.lookup(ppreq);
                        }

                        if (record != null) {
                            // On a registrar hit, the earlier match has its user-set To fields
                            // cleared. It is then merged into the registrar-based match, which
                            // replaces it.
                            RuleMatch match_reg = new RuleMatch(ppreq, record, (ppreq.env != null) ? ppreq.env : listener.env, listener, match);
                            if (match == null) {
                                match = match_reg;
                            } else {
                                match.flagUserSetUriTo = false;
                                match.huDstTo = null;
                                match.dstContact = null;
                                match_reg.merge(match, listener);
                                match = match_reg;
                            }
                        }
                    }

                    // No rule, outbound address or registration applies. The source is counted as
                    // an attempt and the request gets 404.
                    if (match == null) {
                        if (listener.mgrBlockList != null) {
                            listener.mgrBlockList.addAttemptIPaddr(1, ppreq.apRemote.getInetAddr());
                        }

                        if (listener.bLoggingDetail || listener.bLoggingWarning) {
                            listener.packetDump(ppreq, prefixlog + "send response=404: rules are not matched (" + ppreq.requestmethod + ')', 4);
                        }

                        try {
                            sendResponse(ppreq, 404, null, null, "No matched rules", null);
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                        }
                        continue;
                    }

                    // Covers matches built from outbound or registrar lookup, which never went
                    // through the rule table's timestamping above.
                    if (match.timeDone == 0) {
                        match.timeDone = System.currentTimeMillis();
                    }

                    if (listener.ruletbl != null) {
                        listener.ruletbl.addRecordedRuleMatch(match);
                    }

                    // Set only for register and registerex actions, where pn.sip.register defaults
                    // to true. When set, it stops the push-notification step below.
                    boolean _pn_register = false;
                    match.authresult = result;
                    // Branches in order of precedence: action plugin, then wait-for-register, then
                    // missing destination, then parse error, then session forwarding.
                    if (match.action != null) {
                        try {
                            // For registerex, an idle instance already in the thread table is
                            // reused when one is under its load limit; otherwise a new one is
                            // initialized. Either way it is wrapped in a ServerJob, which becomes
                            // the item for this packet.
                            if (SvInfo.edition == 5 && match.action.equals("registerex")) {
                                registerex mgr = getAvailableRegEx();
                                if (mgr == null) {
                                    mgr = new registerex();
                                    mgr.init(null, "registerex", null, listener, match.env, null);
                                }
                                litem = new ServerJob(mgr, match, match.env);
                                _pn_register = match.env.getFlag("pn.sip.register", true);

                            } else if (match.action.equals("register")) {
                                register mgr = new register();
                                mgr.init(ppreq.callid, "register", ppreq, listener, match.env, match);
                                litem = mgr;
                                _pn_register = match.env.getFlag("pn.sip.register", true);

                            } else {
                                // Other actions are loaded by name. A null return means no such
                                // plugin (404 below), and an exception means it failed to
                                // initialize (503).
                                litem = ManagementThread.load(ppreq.callid, match.action, ppreq, listener, match.env, match);
                            }
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }

                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=503: management thread: " + match.action + ": got an initialization error", 4);
                            }

                            try {
                                sendResponse(ppreq, 503, null, null, "$action=" + (match.action) + ": Init error", match);
                            } catch (Exception ee) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, ee);
                                }
                            }
                            continue;
                        }
                        if (litem == null) {
                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=404: management thread: " + match.action + ": no plugin", 4);
                            }

                            try {
                                sendResponse(ppreq, 404, null, null, "$action=" + (match.action) + ": Doesn't exist", match);
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }

                            continue;
                        }

                        // The rule's headers are applied to the request before the plugin receives
                        // it.
                        match.setHeaders(ppreq);
                    } else if (match.userWait4Reg != null) {
                        // The listener handles the wait-for-register case completely, so nothing
                        // is queued or started here.
                        listener.procWait4reg(match.userWait4Reg, ppreq, match.env, match);
                        continue;
                    } else if (match.apCallDst == null && !match.flagOutbound) {//送信先なし
                        if (listener.bLoggingDetail || listener.bLoggingWarning) {
                            StringBuilder _warning_sb = new StringBuilder();
                            _warning_sb.append(prefixlog).append("send response=404: session is not created (").append(match.rulename).append(')');
                            listener.packetDump(ppreq, _warning_sb.toString(), 4);
                        }
                        try {
                            sendResponse(ppreq, 404, null, null, "Session is not created", match);
                        } catch (Exception e) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, e);
                            }
                        }
                        continue;
                    } else if (ppreq.exception != null) {//PARSING ERROR
                        if (listener.mgrBlockList != null) {
                            listener.mgrBlockList.addAttemptIPaddr(4, ppreq.apRemote.getInetAddr());
                        }

                        if (listener.bLoggingDetail || listener.bLoggingWarning) {
                            listener.packetDump(ppreq, prefixlog + "send response=400: Invalid SIP packet : " + ppreq.exception.toString(), 4);
                        }

                        try {
                            sendResponse(ppreq, 400, null, null, "Invalid SIP packet: " + ppreq.exception.toString(), null);
                        } catch (Exception ee) {
                            if (listener.bLoggingException) {
                                log.filewriteln(prefixlog, ee);
                            }
                        }
                        continue;
                    } else {
                        //セッションの転送
                        if (!isRunning() || (listener.limitSession > 0 && SessionStat.cntActiveSession >= listener.limitSession)) {
                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                listener.packetDump(ppreq, prefixlog + "send response=603: session limit over flow", 4);
                            }
                            try {
                                sendResponse(ppreq, 603, null, null, "Session limit over flow", match);
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }
                            continue;
                        }

                        SIPex mgr = null;
                        // On this edition, a rule can pin the session to an existing worker by
                        // sidSIPex, found directly or through a SessionStat's sipex. A pinned
                        // worker that is no longer alive is closed and dropped, and then a pooled
                        // worker is looked for.
                        if (SvInfo.edition == 5) {
                            if (match.sidSIPex > 0) {
                                SIPsessionImple item_exctl = listener.getSession(match.sidSIPex);
                                if (item_exctl != null) {
                                    if (item_exctl instanceof SIPex) {
                                        mgr = (SIPex) item_exctl;
                                    } else if (item_exctl instanceof SessionStat) {
                                        mgr = ((SessionStat) item_exctl).sipex;
                                    }
                                    if (mgr != null) {
                                        if (!mgr.isAlive()) {
                                            mgr.toOnDeathbed();
                                            mgr.close();
                                            mgr = null;
                                        }
                                    }
                                }
                            }
                            if (mgr == null) {//転送の対象が既存のスレッド以外の場合
                                mgr = getAvailableSIPex();
                            }
                        }

                        // With no reusable worker, a new SIPex is built over this dispatcher's
                        // socket. If init fails, it is cancelled and closed and the request gets
                        // 603.
                        if (mgr == null) {
                            try {
                                mgr = new SIPex();
                                mgr.init(socket, match.env, log, listener, listener.logSession, listener.tblSIPthread);
                            } catch (Throwable t) {
                                ErrorInfo.addError("D1", t);
                                try {
                                    if (mgr != null) {
                                        mgr.cancel();
                                        mgr.close();
                                    }
                                } catch (Throwable tt) {
                                }

                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, t);
                                }

                                if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                    listener.packetDump(ppreq, prefixlog + "send response=603: session making error (SIPex)", 4);
                                }

                                try {
                                    sendResponse(ppreq, 603, null, null, "Session making error (SIPex): " + t.toString(), match);
                                } catch (Exception ee) {
                                    if (listener.bLoggingException) {
                                        log.filewriteln(prefixlog, ee);
                                    }
                                }
                                continue;
                            }
                        }

                        // Reachable when the match came from outbound lookup but carries no
                        // address. After the 404, the worker is closed only if it was not
                        // pre-created and has at most one reference, so pooled or shared workers
                        // stay running.
                        if (match.apCallDst == null) {//送信先が無い
                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                StringBuilder _warning_sb = new StringBuilder();
                                _warning_sb.append(prefixlog).append("send response=404: destination IP address/port is not defined (").append(match.rulename).append(')');
                                listener.packetDump(ppreq, _warning_sb.toString(), 4);
                            }
                            try {
                                sendResponse(ppreq, 404, null, null, "No destination address/port", match);
                            } catch (Exception e) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }
                            if (mgr != null && !mgr.bPreCreated && mgr.cntReferenced <= 1) {
                                try {
                                    mgr.cancel();
                                    mgr.close();
                                } catch (Throwable tt) {
                                }
                            }
                            continue;
                        }

                        //セッション作成
                        try {
                            // Builds the session on the worker. The returned item receives the
                            // request below and is registered in the session table.
                            litem = mgr.createSession(ppreq, match, match.env);
                        } catch (Exception e) {//セッションを作れない場合
                            // Timeouts and refused connections are treated as expected network
                            // outcomes and are not recorded in ErrorInfo. Other failures are
                            // recorded and logged.
                            if (!(e instanceof SocketTimeoutException) && !(e instanceof ConnectException)) {
                                ErrorInfo.addError("D2", e);
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, e);
                                }
                            }
                            if (listener.bLoggingDetail || listener.bLoggingWarning) {
                                StringBuilder _warning_sb = new StringBuilder();
                                _warning_sb.append(prefixlog);
                                _warning_sb.append("send response=603: session making error (ssi)").append(": ").append(e.toString());
                                if (match.apCallDst != null) {
                                    _warning_sb.append(" (").append(match.apCallDst.toString()).append('/').append(match.transport).append(')');
                                }
                                listener.packetDump(ppreq, _warning_sb.toString(), 4);
                            }
                            try {
                                sendResponse(ppreq, 603, null, null, "Session making error (ssi): " + e.toString(), match);
                            } catch (Exception ee) {
                                if (listener.bLoggingException) {
                                    log.filewriteln(prefixlog, ee);
                                }
                            }
                            // Uses the same rule as the no-destination case above: only a worker
                            // that was not pre-created and has at most one reference is torn down.
                            if (mgr != null && !mgr.bPreCreated && mgr.cntReferenced <= 1) {
                                try {
                                    mgr.cancel();
                                    mgr.close();
                                } catch (Throwable tt) {
                                }
                            }
                            continue;
                        }
                    }

                    // X-Destination is removed before the request is forwarded.
                    ppreq.header.remove("X-Destination", "x-destination");

                    // Push notification runs at most once per packet (guarded by bPNdispatched),
                    // only for SessionStat items, only when the rule updated its env, and not for
                    // register actions.
                    if (!ppreq.bPNdispatched && litem instanceof SessionStat) {
                        if (listener.mgrPushNotification != null && match.bUpdatedEnv) {
                            if (!_pn_register) {
                                listener.mgrPushNotification.dispatch(match);

                                // When the rule asks for a notification and has a non-negative
                                // rid, the request is also parked in the registrar under "sip:<To
                                // user>". The timer defaults to 32000 ms, and the wait record is
                                // attached to the session. Failures here are only logged at debug
                                // level.
                                if (match.bPNsendNotification && match.rid >= 0) {
                                    WaitingRequestRecord wrreq = null;
                                    String name = SIPprotocol.getUserPart(ppreq.header.get("To", "to"));
                                    if (name != null) {
                                        try {
                                            wrreq = Registrar.putWait4Register("sip:" + name, ppreq, match.env.getLong("net.registrar.waitreg.timer", 32 * 1000));
                                            if (wrreq != null) {
                                                ((SessionStat) litem).recRequestW4R = wrreq;
                                                if (listener.bLoggingDebug) {
                                                    StringBuilder _reason_sb = new StringBuilder();
                                                    _reason_sb.append("wait4register: PN: UserName=").append(name);
                                                    _reason_sb.append("  Requester=").append(SIPprotocol.getUri(ppreq.header.get("From", "from")));
                                                    _reason_sb.append("  Method=").append(ppreq.requestmethod);
                                                    log.filewriteln(_reason_sb.toString());
                                                }
                                            }
                                        } catch (Exception e) {
                                            if (listener.bLoggingDebug) {
                                                StringBuilder _reason_sb = new StringBuilder();
                                                _reason_sb.append("wait4register: PN: ex=").append(e.toString());
                                                log.filewriteln(_reason_sb.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The aor, and for INVITE the Via branch, are read before the packet is handed
                    // to the item. They are needed for the session-table keys and log lines built
                    // afterwards.
                    String keystat_aorsip = ppreq.aor;
                    String v_branch = null;
                    if (ppreq.hashrequest == SIPheader.REQ_INVITE) {
                        v_branch = SIPprotocol.getParam(ppreq.header.get("Via", "via"), "branch");
                    }

                    // Queues the request to the session or plugin. The item's thread is started
                    // further down, after the table entries are made.
                    litem.put(ppreq);//送信

                    if (litem instanceof SessionStat) {
                        // With no keystat nothing is added to tblSession, and the continue also
                        // skips starting the item's thread below.
                        if (ppreq.keystat == null) {
                            if (listener.bLogKeyStat) {
                                SessionStat stat = (SessionStat) litem;
                                StringBuilder _keystat_log = new StringBuilder();
                                _keystat_log.append(stat.prefixLog).append(": KS:CLEARED: ").append(ppreq.sph).append("//").append(keystat_aorsip);
                                _keystat_log.append(" = null ");
                                log.filewrite(_keystat_log.toString());
                            }
                            continue;
                        } else {
                            // Registers the session under the request's keystat in
                            // listener.tblSession so later packets of the same dialog can be
                            // routed to it.
                            listener.tblSession.put(ppreq.keystat, litem);
                            if (listener.bLogKeyStat) {
                                SessionStat stat = (SessionStat) litem;
                                StringBuilder _keystat_log = new StringBuilder();
                                _keystat_log.append(stat.prefixLog).append(": KS:NEW-INIT: ").append(ppreq.sph).append("//").append(keystat_aorsip);
                                _keystat_log.append(" = ").append(ppreq.keystat.toString()).append("/SD\n");
                                log.filewrite(_keystat_log.toString());
                            }
                            // CANCEL 用 KeyStat
                            if (ppreq.hashrequest == SIPheader.REQ_INVITE && v_branch != null) {
                                int keycode = SIPpacket.getKeyCode(v_branch.hashCode(), keystat_aorsip, null);
                                KeyStat keystat_cancel = new KeyStat(ppreq.callid, ppreq.hashRequestOutsideDialog, keycode);
                                listener.tblSession.put(keystat_cancel, litem);
                                if (listener.bLogKeyStat) {
                                    SessionStat stat = (SessionStat) litem;
                                    StringBuilder _keystat_log = new StringBuilder();
                                    _keystat_log.append(stat.prefixLog).append(": KS:NEW-INIT: ").append(ppreq.sph).append("//").append(keystat_aorsip);
                                    _keystat_log.append(" = ").append(keystat_cancel.toString()).append("/CANCEL\n\n");
                                    log.filewrite(_keystat_log.toString());
                                }
                            }
                        }
                    } else if (litem instanceof SIPthread) {
                        // Plugin threads are registered in tblSIPthread under the request's
                        // Call-ID.
                        listener.tblSIPthread.put(ppreq.callid, litem);
                    }

                    litem.getThread().start();//スレッドのスタート

                }

            } catch (Throwable e) {//最終的なエラーハンドリング
                ErrorInfo.addError("D3", e);
                try {
                    if (litem != null) {
                        SIPthread th = litem.getThread();
                        if (litem instanceof SessionStat) {
                            ((SIPex) th).closeSession((SessionStat) litem);
                        }
                        if (!(th instanceof SIPex) || (!((SIPex) th).bPreCreated && ((SIPex) th).cntReferenced <= 2)) {
                            try {
                                th.cancel();
                                th.close();
                            } catch (Throwable ee) {
                            }
                        }
                    }

                    if (listener.bLoggingException) {
                        log.filewriteln(prefixlog, e);
                    }

                    if (ppreq != null) {
                        if (listener.bLoggingDetail || listener.bLoggingWarning) {
                            listener.packetDump(ppreq, prefixlog + "send response=500: exception: " + e.toString(), 4);
                        }
                        sendResponse(ppreq, 500, null, null, "Exception(D): " + e.toString(), null);
                    }
                } catch (Throwable ee) {
                }
            }
        }
        // Runs once the loop sees isRunning() false, releasing this dispatcher's resources.
        close();
    }

    /**
     * Authorization
     */
    SIPpacket authorization(SIPpacket ppreq, Envrnmt env, RuleMatch match, AuthResult result) throws Exception {
        try {
            AuthPolicy apolicy = listener.auth.getAuthPolicy(env, ppreq);
            // With no rule, or a rule in MODE_AUTO, a request the policy does not cover passes
            // without credentials. A rule with another mode forces the credential check.
            if (match == null || match.modeAuth == RuleMatch.MODE_AUTO) {
                if (!listener.auth.checkRequestMatched(ppreq, apolicy)) {
                    return null;
                }
            }

            // Proxy-Authorization headers take precedence, and Authorization is read only when
            // none are present.
            String[] h_auth_arr = ppreq.header.getArray("Proxy-Authorization", "proxy-authorization");
            if (h_auth_arr == null) {
                h_auth_arr = ppreq.header.getArray("Authorization", "authorization");
            }

            if (h_auth_arr != null) {
                if (result == null) {
                    result = new AuthResult();
                }
                result.init(listener.auth.authorization(ppreq, h_auth_arr, apolicy));
                // Successful authorization clears the failure counters kept for this user, or for
                // this address when no user record was found.
                if (result.result == AuthResult.RESULT_AUTHORIZED) {
                    if (listener.mgrBlockList != null) {
                        if (result.usrrecord != null) {
                            listener.mgrBlockList.removeAttempt(0, ppreq.apRemote.getInetAddr(), result.usrrecord.username);
                        } else {
                            listener.mgrBlockList.removeAttemptIPaddr(0, ppreq.apRemote.getInetAddr());
                        }
                    }
                    return null;
                }
            }

            SIPpacket ppres;
            // An explicit reject code from the authenticator wins and carries its own headers.
            // Missing, wrong, stale or unknown credentials get 407 with a fresh Proxy-Authenticate
            // challenge, and any other result gets 403.
            if (result != null && result.rejectcode > 0) {
                ppres = composeResponsePacket(ppreq, result.rejectcode, null, null, result.tblHeader);
            } else if (result == null || result.result == AuthResult.RESULT_NO_AUTH_HEADER || result.result == AuthResult.RESULT_UNAUTHORIZED || result.result == AuthResult.RESULT_STALE_NONCE || result.result == AuthResult.RESULT_RECORD_NOT_FOUND) {
                ppres = composeResponsePacket(ppreq, 407, null, null);
                ppres.header.add("Proxy-Authenticate", "proxy-authenticate", listener.auth.generateAuthenticate(ppreq, apolicy, result));
                //プロキシに認証するように求める
            } else {//認証の失敗
                ppres = composeResponsePacket(ppreq, 403, null, null);
            }
            return ppres;
        } catch (Exception e) {
            if (listener.bLoggingException) {
                log.filewriteln(prefixlog, e);
            }
        }
        return composeResponsePacket(ppreq, 403, null, null);
    }

    /**
     * After the inherited shutdown, wakes receive() if it is waiting so run() can see that it must
     * stop.
     */
    public void toDie() {
        super.toDie();

        synchronized (this) {
            if (bWaitPacket) {
                try {
                    notify();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Runs under the thread table's lock. It picks the waiting SIPex with the fewest references
     * while counting live SIPex workers. Scanning stops at the first dead worker, which is closed;
     * workers after it are neither counted nor considered.
     */
    private SIPex getAvailableSIPex() {
        synchronized (listener.tblSIPthread) {
            Iterator it = listener.tblSIPthread.elements();

            SIPex ss = null;
            Object oo;
            int cnt = 0;
            int priority = 0;

            while (it.hasNext()) {
                oo = it.next();
                if (!(oo instanceof SIPex)) {
                    continue;
                }
                SIPex mgr = (SIPex) oo;
                if (!mgr.isAlive()) {
                    mgr.toOnDeathbed();
                    mgr.close();
                    break;
                }

                cnt++;

                int pr = mgr.cntReferenced;

                if (mgr.bWaitPacket) {
                    if (ss == null || pr < priority) {
                        ss = mgr;
                        priority = pr;
                    }
                }
            }

            // While fewer live workers exist than sizePrecreateSIPex, a new pre-created worker is
            // started and returned in place of any existing one. A failure is recorded and the
            // method goes on to the normal choice.
            if (cnt < listener.sizePrecreateSIPex) {//カウントがプリクリエイトされたSIPexのサイズより少ない場合
                SIPex cc = null;
                try {
                    cc = new SIPex();
                    cc.bPreCreated = true;
                    cc.init(socket, listener.env, listener.log, listener, listener.logSession, listener.tblSIPthread);//SIPex　スレッドの初期化
                    cc.start();
                    return cc;//途中でエラーが出なかった場合とりあえずここでリターン
                } catch (Throwable t) {
                    ErrorInfo.addError("D4", t);
                    try {
                        if (cc != null) {
                            cc.cancel();
                            cc.close();
                        }
                    } catch (Throwable tt) {
                    }

                    if (listener.bLoggingException) {
                        log.filewriteln(prefixlog, t);
                    }
                }
            }

            // The chosen worker is accepted only while its reference count is at most
            // sizeSessionPerSIPex. With a limit of 10, a count of 10 passes and 11 does not, and
            // null tells the caller to create a worker itself.
            if (ss != null && priority < (listener.sizeSessionPerSIPex + 1)) {
                return ss;
            }

            return null;
        }
    }

    /**
     * Picks the waiting registerex with the fewest stacked packets, under the thread table's lock.
     * It is accepted only when that count is strictly below sizeRegisterPerRegEx; with a limit of
     * 5, a count of 4 passes and 5 returns null.
     */
    private registerex getAvailableRegEx() {
        synchronized (listener.tblSIPthread) {
            Iterator it = listener.tblSIPthread.elements();

            registerex ss = null;
            Object oo;
            int priority = 0;

            while (it.hasNext()) {
                oo = it.next();
                if (!(oo instanceof registerex)) {
                    continue;
                }

                registerex mgr = (registerex) oo;

                int pr = mgr.sizeStackedPacket();

                if (mgr.bWaitPacket) {
                    if (ss == null || pr < priority) {
                        ss = mgr;
                        priority = pr;
                    }
                }
            }
            if (ss != null && priority < listener.sizeRegisterPerRegEx) {
                return ss;
            }

            return null;
        }
    }

    /**
     * Applies only to responses. A configured "rescode.<code>" value replaces the status line, so
     * setting rescode.404 to 480 sends 480 instead, and the default -1 leaves it unchanged.
     */
    public void sendSipPacket(SIPpacket ppkt, AddrPort apReceivable, int flagResend, int lenTimeout, int lenTimeoutResend) throws Exception {
        if (ppkt.sign == SIPpacket.SIGN_RESPONSE) {
            int rescode2 = listener.env.getInt("rescode." + ppkt.responsecode, -1);
            if (rescode2 > 0) {
                ppkt.putRequestLine(rescode2);
            }
            if (ppkt.hashrequest == SIPheader.REQ_INVITE) {
                // INVITE failures (400 and up) send a RADIUS accounting stop when that option is
                // on. Responses to any other method are sent with resending turned off.
                if (listener.bAcctStopOnFailure && ppkt.responsecode >= 400) {
                    RadiusAcct.sendStop(ppkt);
                }
            } else {
                flagResend = 0;
            }
        }
        super.sendSipPacket(ppkt, apReceivable, flagResend, lenTimeout, lenTimeoutResend);
    }

    /**
     * Clears any resend state tied to the packet, then appends it at the tail under the lock and
     * wakes receive() if it is waiting. This is the only way packets enter the queue.
     */
    public void put(SIPpacket ppkt) {
        clearResendStat(ppkt);
        synchronized (this) {
            cntPacket++;
            if (packetStackFirst == null) {
                packetStackFirst = ppkt;
            } else {
                packetStackLast.objectNext = ppkt;
            }
            packetStackLast = ppkt;

            sizeStack++;
            if (sizeStack > sizePeakStack) {
                sizePeakStack = sizeStack;
            }

            if (bWaitPacket) {
                notify();
            }
        }
    }

    /**
     * Clears resend state for an ACKed packet and wakes receive() so it recomputes how long to
     * wait for the next resend.
     */
    public void clearResendStatACK(SIPpacket ppkt) {
        clearResendStat(ppkt);
        synchronized (this) {
            if (bWaitPacket) {
                notify();
            }
        }
    }

    /**
     * The head is first checked without the lock; the actual unlinking happens under the lock.
     * Clearing objectNext detaches the returned packet from the queue, and the tail is reset when
     * the queue becomes empty.
     */
    public SIPpacket pullStackedPacket() {
        if (packetStackFirst != null) {
            synchronized (this) {
                SIPpacket ppkt = packetStackFirst;
                packetStackFirst = (SIPpacket) packetStackFirst.objectNext;
                ppkt.objectNext = null;
                if (packetStackFirst == null) {
                    packetStackLast = null;
                }

                sizeStack--;
                return ppkt;
            }
        }

        return null;
    }

    /**
     * A queued packet is returned at once. Otherwise the method waits indefinitely when no resend
     * is pending, or until the pending resend's timeNext. Example: timeNext 300 ms away gives
     * wait(300), then resend once if due, and a null return if nothing arrived.
     */
    public SIPpacket receive() {
        if (packetStackFirst != null) {
            return pullStackedPacket();
        }

        ResendStat stat = getResendStat();
        if (stat == null) {
            synchronized (this) {
                bWaitPacket = true;
                try {
                    // Re-checking the queue inside the lock keeps a packet put() between the first
                    // check and the wait from being missed.
                    if (packetStackFirst == null) {
                        wait();
                    }
                } catch (Exception e) {
                }
                bWaitPacket = false;
            }
        } else {
            synchronized (this) {
                bWaitPacket = true;
                try {
                    if (packetStackFirst == null) {
                        long wait = stat.timeNext - System.currentTimeMillis();
                        if (wait > 0) {
                            wait(wait);
                        }
                    }
                } catch (Exception e) {
                }
                bWaitPacket = false;
            }

            // The resend is attempted only once its time has passed. A wake-up from put() before
            // then skips it until a later call, and resend errors are ignored.
            if (System.currentTimeMillis() >= stat.timeNext) {
                try {
                    resend(stat);
                } catch (Exception e) {
                }
            }
        }

        return pullStackedPacket();
    }

    /**
     * Writes the error log entry with the reason and rule when error logging is configured, then
     * sends with the given resend flag.
     */
    public void sendResponse(SIPpacket ppreq, int responsecode, String contenttype, Content content, boolean flagResend,
                             String reason, RuleMatch rmatch) throws Exception {
        if (listener.logError != null) {
            listener.doWriteErrorLog(ppreq, responsecode, reason, rmatch);
        }
        sendResponse(ppreq, responsecode, contenttype, content, flagResend);
    }

    /**
     * Same as above, but without the resend flag; the reason only reaches the error log.
     */
    public void sendResponse(SIPpacket ppreq, int responsecode, String contenttype, Content content, String reason,
                             RuleMatch rmatch) throws Exception {
        if (listener.logError != null) {
            listener.doWriteErrorLog(ppreq, responsecode, reason, rmatch);
        }
        sendResponse(ppreq, responsecode, contenttype, content);
    }

    /**
     * Synchronized so the value read matches the updates made in put() and pullStackedPacket().
     */
    synchronized public int getStackSize() {
        return sizeStack;
    }

    synchronized public int getPeakStackSize() {
        return sizePeakStack;
    }

    /**
     * Counts every packet ever passed to put(), not the current queue length.
     */
    synchronized public long getPacketCount() {
        return cntPacket;
    }
}
