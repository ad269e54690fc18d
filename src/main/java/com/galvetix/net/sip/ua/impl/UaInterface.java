/*
 * Prints SIPclient's call, registration, subscription and refer events to the log at console
 * level, and hands some of them on to a UaFrontEnd. Most event methods build one line of the form
 * "event: <sessionId>: <name>" and print it against loglevelConsole at level nShowRequire.
 * Call-state methods read the session's InviteHandler through getHandler to label the peer, send a
 * refresh, or hang up and report talk length. Methods that must return an answer (authentication,
 * subscribe, refer, NOTIFY) take it from uafe when one is set, and otherwise return a fixed
 * default.
 */
package com.galvetix.net.sip.ua.impl;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;

/**
 * Console front for SIPclient events. Each event is logged, and some are passed on to uafe when it
 * is set. uafe is null after construction, and while it stays null events are only logged.
 */
public class UaInterface extends SIPclient {
    /**
     * Package-private, so code in the same package can attach a front end after construction;
     * every forwarding method checks it for null at the time of the event.
     */
    UaFrontEnd uafe;
    /**
     * Built once in the constructor and shared by every event method, so all event lines follow
     * the same console level.
     */
    LogLevel loglevelConsole;
    /**
     * Public so callers can change the level passed with every event line; it starts at 1 and each
     * log call reads its current value.
     */
    public int nShowRequire = 1;

    /**
     * The superclass constructor runs first and supplies the inherited log and loglevel that the
     * console level below is built from.
     */
    public UaInterface(Envrnmt env, Logging log) throws Exception {
        super(env, log);
        uafe = null;
        // Takes the console level from the inherited loglevel with file level 0. Every event line
        // is printed against this LogLevel at level nShowRequire.
        loglevelConsole = new LogLevel(loglevel.console, 0);
    }

    /**
     * The log shows only the URI part that SIPprotocol.getUri extracts, while the front end
     * receives uripeer unchanged along with the offered Sdp.
     */
    public void eventIncoming(int sessionId, String uripeer, Sdp content) {
        // print leaves the line open so the following println finishes the same event line.
        log.print("\nevent: " + sessionId + ": CallIncoming:", loglevelConsole, nShowRequire);
        log.println("from=" + SIPprotocol.getUri(uripeer), loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventIncoming(sessionId, uripeer, content);
        }
    }

    /**
     * The handler is cast and read with no null check, so this event expects the session to have
     * an InviteHandler; the timer is not printed and is only passed to the front end.
     */
    public void eventStartRinging(int sessionId, String uripeer, int timer, Sdp content) {
        log.print("\nevent: " + sessionId + ": StartRinging: ", loglevelConsole, nShowRequire);
        // The handler for this session is cast to InviteHandler. statSide 0 is the source side, so
        // the peer is labelled "to"; otherwise it is labelled "from".
        InviteHandler handler = (InviteHandler)getHandler(sessionId);
        if (handler.statSide == 0) {
            log.println("to=" + SIPprotocol.getUri(uripeer), loglevelConsole, nShowRequire);
        } else {
            log.println("from=" + SIPprotocol.getUri(uripeer), loglevelConsole, nShowRequire);
        }
        if (uafe != null) {
            uafe.eventStartRinging(sessionId, uripeer, timer, content);
        }
    }

    /**
     * The timer value is printed as the response; this event is logged only and is not passed to
     * the front end.
     */
    public void eventRecvACK(int sessionId, int timer) {
        log.println("\nevent: " + sessionId + ": ReceiveACK (response=" + timer + ")",
                     loglevelConsole, nShowRequire);
    }

    /**
     * The Sdp is not printed; it reaches only the front end.
     */
    public void eventStartTalking(int sessionId, Sdp content) {
        log.println("\nevent: " + sessionId + ": StartTalking", loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventStartTalking(sessionId, content);
        }
    }

    /**
     * Only the fact of the re-INVITE is logged; the offered Sdp goes to the front end.
     */
    public void eventReINVITE(int sessionId, Sdp sdp) {
        log.println("\nevent: " + sessionId + ": received a re-INVITE",
                     loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventReINVITE(sessionId, sdp);
        }
    }

    /**
     * The refresh is sent whatever the result value is; result appears only in the log line.
     */
    public void eventSessionTimerRefresh(int sessionId, int result) {
        log.println("\nevent: " + sessionId + ": sending a refresh packet (" + result + ")",
                     loglevelConsole, nShowRequire);
        InviteHandler handler = (InviteHandler)getHandler(sessionId);
        // A refresh is sent only while the session still has a handler.
        if (handler != null) {
            handler.sendRefreshRequest();
        }
    }

    /**
     * The result code and Sdp are not printed; both go only to the front end.
     */
    public void eventResReINVITE(int sessionId, int result, Sdp sdp) {
        log.println("\nevent: " + sessionId + ": response for re-INVITE",
                     loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventResReINVITE(sessionId, result, sdp);
        }
    }

    /**
     * The handler is fetched before anything is printed, but it is first used inside the try, so a
     * missing handler ends up in the catch.
     */
    public void eventEndTalking(int sessionId, int result) {
        InviteHandler handler = (InviteHandler)getHandler(sessionId);
        log.print("\nevent: " + sessionId + ": " + "EndTalking: " + "result=" + InviteHandler.getResultPhrase(result) + '(' + result + ')',
                     loglevelConsole, nShowRequire);

        // A missing handler or a failure in these calls adds " already closed" to the same line
        // instead of the details. The line is then ended below either way.
        try {
            // The handler is put on hook before its talk length is read, so a session still off
            // hook is hung up here.
            if (handler.isOffHook()) {
                handler.doOnHook();
            }
            long length = handler.getTalkLength();
            // Talk length is shown only when positive, and the error only when non-negative.
            if (length > 0) {
                log.print(" length=" + StrDate.timeLength(length), loglevelConsole, nShowRequire);
            }
            if (handler.ssphase.error >= 0) {
                log.print(" error=" + handler.ssphase.error, loglevelConsole, nShowRequire);
            }
        } catch (Exception e) {
            log.print(" already closed", loglevelConsole, nShowRequire);
        }
        log.println(loglevelConsole, nShowRequire);

        // The front end is told after the line is finished, even when the handler details could
        // not be read.
        if (uafe != null) {
            uafe.eventEndTalking(sessionId, result);
        }
    }

    /**
     * For a null action only the header is printed and no println follows. For example, a DTMF
     * action "5" with no attrib prints "PhoneAction: DTMF='5'" and then ends the line; the front
     * end is not told.
     */
    public void eventPhoneAction(int sessionId, PhoneAction action) {
        log.print("\nevent: " + sessionId + ": " + "PhoneAction: ", loglevelConsole, nShowRequire);
        if (action != null) {
            if (action.action != null) {
                // Types 1, 2 and 3 print as DTMF, message and key. Any other type prints its
                // number.
                if (action.type == PhoneAction.TYPE_DTMF) {
                    log.print("DTMF", loglevelConsole, nShowRequire);
                } else if (action.type == PhoneAction.TYPE_MESSAGE) {
                    log.print("message", loglevelConsole, nShowRequire);
                } else if (action.type == PhoneAction.TYPE_KEY) {
                    log.print("key", loglevelConsole, nShowRequire);
                } else {
                    log.print("unkown-action(" + action.type + ")", loglevelConsole, nShowRequire);
                }
                log.print("='" + action.action + "'", loglevelConsole, nShowRequire);
            } else {
                log.print("unknown-action", loglevelConsole, nShowRequire);
            }
            // The attrib is printed whether or not action.action was null.
            if (action.attrib != null) {
                log.print(" : attrib='" + action.attrib + "'",
                             loglevelConsole, nShowRequire);
            }
            log.println(loglevelConsole, nShowRequire);
        }
    }

    /**
     * Logged only; the front end is not told.
     */
    public void eventPacketSendingTimeOut(int sessionId) {
        log.println("\nevent: " + sessionId + ": PacketSendingTimeOut", loglevelConsole, nShowRequire);
    }

    public void eventRtpSessionTimeOut(int sessionId) {
    }

    /**
     * The phase number is printed as given.
     */
    public void eventPacketReceivingTimeOut(int sessionId, int phase) {
        log.println("\nevent: " + sessionId + ": PacketReceivingTimeOut: phase=" + phase, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }

    /**
     * The accepted Sdp is not printed; it goes only to the front end.
     */
    public void eventAcceptedSDP(int sessionId, Sdp content) {
        log.println("\nevent: " + sessionId + ": eventAcceptedSDP:", loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventAcceptedSDP(sessionId, content);
        }
    }

    /**
     * Printed as one block: a header with the session and sender in quotes, then the message text,
     * then a closing rule. For example, session 3 from 'sip:a' with "hi" prints the header line,
     * "hi", and the rule. The front end is not told.
     */
    public void eventReceiveStrMessage(int sessionId, String uripeer, String msg, boolean bInDlg) {
        StringBuffer sb = new StringBuffer("\nevent: ");
        sb.append(sessionId).append(": ReceiveStrMessage: from='").append(uripeer).append("' ========\n")
        .append(msg).append("\n===================\n");
        log.println(sb.toString(), loglevelConsole, nShowRequire);
    }

    /**
     * Every management command is answered with true.
     */
    public boolean eventManagement(int sessionId, String command, String request, String content) {
        boolean res = true;
        return res;
    }

    /**
     * Logged only, with no session number.
     */
    public void eventClose() {
        log.println("\nevent: close", loglevelConsole, nShowRequire);
    }

    /**
     * Only uripeer and username are printed; domain, realm and method reach only the front end,
     * whose KeyRecord is returned as is, including null.
     */
    public KeyRecord eventAuthRequired(int sessionId, String uripeer, String username, String domain, String realm, String method) {
        log.println("\nevent: AuthRequired from '" + uripeer + "' for " + username, loglevelConsole, nShowRequire);
        if (uafe != null) {
            return uafe.eventAuthRequired(sessionId, uripeer, username, domain, realm, method);
        }
        // Without a front end no key is supplied.
        return null;
    }

    public void eventChangeRegisterResult(RegisteredRecordClient rr) {
        // rr.result indexes this array and must be 0 to 5, e.g. 1 prints "registered" and 5 prints
        // "expired".
        String[] numericStateStrings = {
                                           "unregistered", "registered", "timeout", "fail_response",
                                           "fail_auth", "expired"
                                       };

        // The alias is printed in quotes, e.g. "ChangeRegisterResult: 'home' = registered" for
        // result 1.
        log.println("\nevent: ChangeRegisterResult: '" + rr.urlAlias + "' = " + numericStateStrings[rr.result], loglevelConsole, nShowRequire);
    }

    /**
     * true prints "On-Hold" and false prints "Off-Hold", e.g. "event: 4: On-Hold"; the front end
     * is not told.
     */
    public void eventHold(int sessionId, boolean onHold) {
        log.println("\nevent: " + sessionId + (onHold ? ": On" : ": Off") + "-Hold",
                    loglevelConsole, nShowRequire);
    }

    public SIPpacket eventUnknownRequest(int sessionId, SIPpacket pac) {// pac is a request
        // Every unknown request gets null from here.
        return null;
    }

    /**
     * Only the subscribe id and event name are printed; from, acceptTypes and the content are
     * handed to the front end, whose boolean is the answer.
     */
    public boolean eventSubscribeRequired(int sessionId, int subscribeId, String from, String event, String acceptTypes, Content in_content) {
        log.println("\nevent: " + sessionId + ": SubscribeRequired: srid=" + subscribeId + " event=" + event, loglevelConsole, nShowRequire);
        if (uafe != null) {
            return uafe.eventSubscribeRequired(sessionId, subscribeId, from, event, acceptTypes, in_content);
        }
        // Without a front end the subscription request gets false.
        return false;
    }
    public void eventSubscribeEstablished(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": SubscribeEstablished: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    /**
     * Each subscription callback prints its srid. Refresh, unsubscribe, terminate and update also
     * pass the content to the front end.
     */
    public void eventSubscribeRefresh(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": SubscribeRefresh: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventSubscribeRefresh(sessionId, subscribeId, content);
        }
    }
    public void eventUnsubscribe(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": Unsubscribe: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventUnsubscribe(sessionId, subscribeId, content);
        }
    }
    public void eventSubscribeRejected(int sessionId, int subscribeId, int code, Content content) {
        log.println("\nevent: " + sessionId + ": SubscribeRejected: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    /**
     * The answer does not depend on the content or on whether a front end is set.
     */
    public boolean eventNotifyReceived(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": NotifyReceived: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
        // Every NOTIFY is answered with true.
        return true;
    }
    public void eventNotifyRejected(int sessionId, int subscribeId, int code, Content content) {
        log.println("\nevent: " + sessionId + ": NotifyRejected: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    public void eventSubStateTerminate(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": SubStateTerminate: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventSubStateTerminate(sessionId, subscribeId, content);
        }
    }
    public void eventSubStateUpdate(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": SubStateUpdate: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventSubStateUpdate(sessionId, subscribeId, content);
        }
    }
    /**
     * The answer is 0 whether or not a front end is set.
     */
    public int eventReferProgressRequired(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": ReferProgressRequired: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
        // Refer progress is answered with 0.
        return 0;
    }
    public void eventReferRejected(int sessionId, int subscribeId, int code, Content content) {
        log.println("\nevent: " + sessionId + ": ReferRejected: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    /**
     * Both refer status methods print the response code next to the srid and pass it to the front
     * end with the content.
     */
    public void eventReferredStatUpdate(int sessionId, int subscribeId, Content content, int code) {
        log.println("\nevent: " + sessionId + ": ReferredStatUpdate: srid=" + subscribeId + "  rescode=" + code, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventReferredStatUpdate(sessionId, subscribeId, content, code);
        }
    }
    public void eventReferredStatClose(int sessionId, int subscribeId, Content content, int code) {
        log.println("\nevent: " + sessionId + ": ReferredStatClose: srid=" + subscribeId + "  rescode=" + code, loglevelConsole, nShowRequire);
        if (uafe != null) {
            uafe.eventReferredStatClose(sessionId, subscribeId, content, code);
        }
    }
    /**
     * Only the refer target is printed; the front end's boolean decides the answer.
     */
    public boolean eventReferRequired(int sessionId, int subscribeId, String from, String refto, String supported, String require) {
        log.println("\nevent: " + sessionId + ": ReferRequired: uri=" + refto, loglevelConsole, nShowRequire);
        if (uafe != null) {
            return uafe.eventReferRequired(sessionId, subscribeId, from, refto, supported, require);
        }
        // Without a front end the REFER gets false.
        return false;
    }
    /**
     * Logged with the srid only; from, to, refto and expires are not printed.
     */
    public void eventReferEstablishing(int sessionId, int subscribeId, String from, String to, String refto, String expires, Content content) {
        log.println("\nevent: " + sessionId + ": ReferEstablishing: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    public void eventReferEstablished(int sessionId, int subscribeId, Content content) {
        log.println("\nevent: " + sessionId + ": ReferEstablished: srid=" + subscribeId, loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    /**
     * Logged with the session number only, since no srid is printed for a cancel.
     */
    public void eventReferCancelled(int sessionId, int subscribeId) {
        log.println("\nevent: " + sessionId + ": ReferCancelled", loglevelConsole, nShowRequire);
        if (uafe != null) {
        }
    }
    /**
     * Not tied to a session, so no session number is printed.
     */
    public void eventExtIPchanged(String newWanIP, String reason) {
        // A null address is logged as "n/a".
        if (newWanIP != null) {
            log.println("\nevent: ExtIPchanged: new address = " + newWanIP, loglevelConsole, nShowRequire);
        } else {
            log.println("\nevent: ExtIPchanged: new address = n/a", loglevelConsole, nShowRequire);
        }
        // A null reason is printed as "null" by string concatenation, on a second line after the
        // address.
        log.println("event: ExtIPchanged: reason = " + reason, loglevelConsole, nShowRequire);
    }
}
