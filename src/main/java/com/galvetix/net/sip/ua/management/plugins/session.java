/*
 * Dumps the state of one SIP session or subscription handler for a management request. pluginMain
 * turns the first argument into a handler, then sessionInfo renders it as titled sections:
 * session, thread and SIP, then for SIPhandler instances call flags, a phase timeline and RTP, and
 * finally the methods sent and received. Phase names come from sessionlist.tblPhase, so this dump
 * and the session list share that table.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.net.sip.ua.SIPuaListener;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.SubscribeFrame;
import com.galvetix.str.StrDate;

import java.util.Map;
import java.util.Set;

public class session extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
	try {
		if (!(listener instanceof SIPuaListener)) {
			return "failed";
		}
	    // Listener, argument, lookup and parse problems all end in the same "failed" answer, so
	    // callers cannot tell them apart.
	    if ((argv == null) || (argv[0] == null)) {
	    	return "failed";
	    }
	    String strTID = argv[0];

	    // find HandlerPlugin
	    HandlerPlugin handler = null;
		// A leading 's' marks a subscription id, so "s12" looks up srid 12; anything else must
		// parse as a thread id such as "1234". An empty string makes charAt throw, which the catch
		// turns into "failed".
		if (strTID.charAt(0) == 's') {
	    	// subscribe
	    	int srid = Integer.parseInt(strTID.substring(1));
	    	handler = SubscribeFrame.getSubscribeHandler(srid);
	    }
		else {
	    	// session
	    	long tid = Long.parseLong(strTID);
	    	handler = ((SIPuaListener)listener).getHandler(tid);
	    }
	    if (handler == null) {
	    	return "failed";
	    }

        return sessionInfo(handler);
    }
    catch (Exception e) {
        return  "failed";
    }
	}

    /**
     * Any Exception raised while building does not escape: the catch appends an Exception section
     * after whatever text was already built and still returns it.
     */
    public static String sessionInfo(HandlerPlugin handler) {

        StringBuilder str = new StringBuilder();
        try {
            str.append("[Session]=======================================================");
            str.append("\nSID: ");
            str.append(handler.sid);
            str.append("\nStartTime: ");
            str.append(StrDate.dateSimple(handler.timeStart));
            str.append("\nLength: ");
            // Elapsed time since the session started, e.g. a start 90000 ms ago gives a 90-second
            // length formatted by StrDate.timeLength.
            str.append(StrDate.timeLength(System.currentTimeMillis() - handler.timeStart));

            str.append("\nClass: ");
            str.append(handler.getClass().getName());
            str.append("\nPhase: ");
            str.append(handler.ssphase.phase);
            str.append("  Error: ");
            str.append(handler.ssphase.error);
            str.append("  Result: ");
            str.append(handler.ssphase.getResultPhrase());
            str.append("  Zombie: ");
            str.append(handler.ssphase.bZombie? "yes" : "no");

            str.append("\nPort: ");
            str.append(handler.portListen);
            str.append("  Processed: ");
            str.append(handler.cntPacket);
            str.append("  In-Stack: ");
            str.append(handler.sizeStackedPacket());

            str.append("\n\n[Thread]========================================================");
            str.append("\nTID: ");
            str.append(handler.tid);
            str.append("  Phase: ");
            // Only the first matching state is printed; if none match, the Phase label stays
            // empty.
            if (handler.isReady()) {
                str.append("Ready");
            }
            else if (handler.isRunning()) {
                str.append("Running");
            }
            else if (handler.isOnDeathbed()) {
                str.append("OnDeathbed");
            }
            else if (handler.isToDie()) {
                str.append("ToDie");
            }
            str.append("\nName: ");
            str.append(handler.getName());
            str.append("  ID: ");
            str.append(handler.getId());
            str.append("  Priority: ");
            str.append(handler.getPriority());

            str.append("  Status: ");
            // These flags are checked independently, so several can appear together, each followed
            // by a space.
            if (handler.isAlive()) {
                str.append("Alive ");
            }
            if (handler.isDaemon()) {
                str.append("Daemon ");
            }
            if (handler.isInterrupted()) {
                str.append("Interrupted");
            }

            str.append("\n\n[SIP]===========================================================");
            str.append("\nRoll: ");
            // statSide 0 puts the local URL and address in the UAC row and the peer's in the UAS
            // row; the UAS row shows local values only for statSide 1, so any other value shows
            // the peer in both rows.
            str.append((handler.statSide == 0)? "UAC" : "UAS");
            str.append("\nUAC: ");
            if (handler.statSide == 0) {
                str.append(handler.urlMine);
                str.append("  Address: ");
                str.append(handler.apMine != null? handler.apMine.toString() : "-");
            }
            else {
                str.append(handler.urlYou);
                str.append("  Address: ");
                str.append(handler.apTarget != null? handler.apTarget.toString() : "-");
            }
            str.append("\nUAS: ");
            if (handler.statSide == 1) {
                str.append(handler.urlMine);
                str.append("  Address: ");
                str.append(handler.apMine != null? handler.apMine.toString() : "-");
            }
            else {
                str.append(handler.urlYou);
                str.append("  Address: ");
                str.append(handler.apTarget != null? handler.apTarget.toString() : "-");
            }
            str.append("\nCall-ID: ");
            str.append(handler.callid);

            str.append("\nRoute: ");
            if (handler.arrRoute != null) {
                // Every route entry, the last one included, is followed by a comma; a null route
                // array leaves the line empty.
                for (int i = 0; i < handler.arrRoute.length; i++) {
                    str.append(handler.arrRoute[i]);
                    str.append(',');
                }
            }

            if (handler instanceof SIPhandler) {
                SIPhandler sipSession = (SIPhandler)handler;
                str.append("\nHook: ");
                str.append(sipSession.statHook == 0? "off" : "on");
                str.append("  Hold: ");
                str.append(sipSession.bOnHold? "yes" : "no");
                str.append("  DoINVITE: ");
                str.append(sipSession.bDoINVITE? "yes" : "no");
                str.append("  EventEndTalking: ");
                str.append(sipSession.bEventEndTalking? "yes" : "no");

                str.append("\nResponseWaitACK: ");
                str.append(sipSession.responseWaitACK);

                str.append("\n\n[Phase]=========================================================");
                // Lists each phase from the first up to the current one inclusive, e.g. phase 4
                // gives five lines, OnHook through Talking; a phase past the table's seven names
                // throws and ends in the Exception section.
                for (int i = 0; i <= sipSession.ssphase.phase; i++) {
                    str.append("\n");
                    str.append(sessionlist.tblPhase[i]);
                    str.append(": ");
                    // A time of zero or less prints "-" instead of a date.
                    if (sipSession.ssphase.timePhase[i] > 0) {
                        str.append(StrDate.dateSimple(sipSession.ssphase.timePhase[i]));
                    }
                    else {
                        str.append("-");
                    }
                }

                // The RTP header is printed only when a sender exists, so receiver lines follow
                // the phase section directly when there is no sender.
                if (sipSession.rtpSender != null) {
                    str.append("\n\n[RTP]===========================================================");
                    str.append("\nSender-Class: ");
                    str.append(sipSession.rtpSender.getClass().getName());
                    AddrPort ap = sipSession.rtpSender.getTarget();
                    str.append("\nSender-Target: ");
                    str.append(ap != null? ap.toString() : "-");
                    str.append("\nSender-LocalPort: ");
                    str.append(sipSession.rtpSender.getLocalPort());
                }
                if (sipSession.rtpReceiver != null) {
                    str.append("\nReceiver-Class: ");
                    str.append(sipSession.rtpReceiver.getClass().getName());
                    AddrPort ap = sipSession.rtpReceiver.getTarget();
                    str.append("\nReceiver-Target: ");
                    str.append(ap != null? ap.toString() : "-");
                    str.append("\nReceiver-LocalPort: ");
                    str.append(sipSession.rtpReceiver.getLocalPort());
                }
            }

            str.append("\n\n[Method]========================================================");
            str.append("\nSent: ---------------------------------\n");
            // The raw entry sets are cast unchecked; each sent value must be a SIPpacket or the
            // cast throws into the Exception section. Null keys are skipped.
            for (Map.Entry entry : (Set<Map.Entry>)handler.tblSentMethod.entrySet()) {
                String      method = (String)entry.getKey();
                SIPpacket   sipsent = (SIPpacket)entry.getValue();
                if (method != null) {
                    str.append(method);
                    str.append(" (");
                    str.append((sipsent.apSent != null)? sipsent.apSent.toString() : "-");
                    str.append(") \n");
                }
            }
            str.append("Received: -----------------------------\n");
            // Received entries show only the method name; their values are not read.
            for (Map.Entry entry : (Set<Map.Entry>)handler.tblRecvMethod.entrySet()) {
                String method = (String)entry.getKey();
                if (method != null) {
                    str.append(method);
                    str.append("\n");
                }
            }
        }
        catch (Exception e) {
            str.append("\n\n[Exception]=====================================================\n");
            str.append(Logging.getExceptionMessage(e));
        }
        return  str.toString();
    }

}
