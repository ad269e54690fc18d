/*
 * Answers a SIP server management command by counting the live sessions that pass an optional
 * filter and replying with that count. run reads the request and takes the filter text from the
 * first parameter. It then calls getSessionListCount, which walks the listener's session elements,
 * unwraps each one to a SIPex and asks shouldFilter whether its SessionStat should be left out.
 * Any failure produces a failure result with a short reason, and close is called at the end with
 * whatever exception was caught.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.sipadmin.web.SessionListFilter;
import com.galvetix.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

public class sessionlistcount extends ManagementThread {

    public static final int DEFAULT_RANGE_SIZE = 20;

    public sessionlistcount() {
    }

    public void run() {
        log.println("sessionlistcount: processing.", loglevel, 1);

        Throwable thrown = null;
        String filterText = "";

        try {
            SIPpacket packetRequest;
            String bodyResponse = null;

            // The request is read before the listener check so every branch has a packet to reply
            // to.
            packetRequest = receive();
            if (listener instanceof SIPsvListener) {

                try {
                    // take the optional filter parameter
                    if (param != null && param.length >= 1) {
                            filterText = param[0];
                    }
                }
                catch (Throwable t) {
                    bodyResponse = RESULT_FAILED+"\r\n"+"invalid parameter"+"\r\n";
                }

                // A null body means the parameter was read without error; a body set by that catch
                // skips counting, so the parameter error is what gets sent.
                if (bodyResponse == null) {
                    try {
                        bodyResponse = getSessionListCount(filterText);
                    }
                    catch (Throwable t) {
                        bodyResponse = RESULT_FAILED+"\r\n"+"internal error"+"\r\n";
                    }
                }
            }
            else {
                bodyResponse = RESULT_FAILED+"\r\n"+"this management command is for the SIP server" + "\r\n";
            }

            sendResponseSession(packetRequest, null, bodyResponse);
        }
        catch (Throwable t) {
            thrown = t;
        }
        // close gets the caught Throwable, or null when the reply was sent without error.
        close(thrown);
    }

    /**
     * Returns true when the session must be left out of the count; a null filter keeps every
     * session. The from and to checks are case-insensitive substring matches that keep the session
     * if either the header text or the rule-match address contains the filter text, e.g. filter
     * "alice" keeps a session whose srcFrom is "sip:Alice@host".
     */
    static boolean shouldFilter(SessionListFilter filter, SessionStat sessionStat) {

        if (filter != null) {

            if((filter.fromFilter != "") &&
                (sessionStat.srcFrom).toLowerCase().indexOf(filter.fromFilter.toLowerCase()) == -1 &&
                sessionStat.rulematch.apCallSrc.toString().toLowerCase().indexOf(filter.fromFilter.toLowerCase()) == -1)
                return true;

            if((filter.toFilter != "") &&
                (sessionStat.dstTo).toLowerCase().indexOf(filter.toFilter.toLowerCase()) == -1 &&
                sessionStat.rulematch.apCallDst.toString().toLowerCase().indexOf(filter.toFilter.toLowerCase()) == -1)
                return true;

            // "HH" is the hour 0-23, so 14:05 gives 1405 and 00:30 gives 0030. The result is
            // compared as a number with startTime and endTime inclusive, in the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
            // timePhase[0] is read as milliseconds since the epoch, with 0 used when it cannot be
            // parsed as a long.
            String timeStr = dateFormat.format(new java.util.Date( StringUtil.toLong((sessionStat.ssph.timePhase[0]) + "", 0L) ) );

            if((Integer.parseInt(timeStr) < Integer.parseInt(filter.startTime)) || (Integer.parseInt(timeStr) > Integer.parseInt(filter.endTime))) //Time Filter
                return true;

            // "All" turns the status check off; otherwise the phrase for the session's current
            // phase must equal the filter text exactly.
            if( !filter.statusFilter.equals("All") && !sessionStat.ssplg.getPhasePhrase(sessionStat.ssph.phase).equals(filter.statusFilter) )
                return true;
        }

        return false;
    }

    String getSessionListCount(String filterText) {
        Enumeration elements;
        SIPthread sipth;
        SIPex thSession;
        SessionStat sessionStat;
        StringBuffer buf;
        int activeSessionCount = 0;
        SessionListFilter filter = null;

        buf = new StringBuffer();
        elements = listener.getSessionElements();
        // Empty filter text leaves filter null, so no session is filtered out.
        if(!filterText.equals(""))
            filter = new SessionListFilter(filterText);

        for (; elements.hasMoreElements();) {
            sipth = (SIPthread)elements.nextElement();
            if (sipth == null)
                continue;
            // the sipth may be wrapped, so extract it.
            thSession = null;
            if (sipth instanceof SIPex) {
                thSession = (SIPex)sipth;
            }
            else if (sipth.thWrapped != null && sipth.thWrapped instanceof SIPex) {
                thSession = (SIPex)sipth.thWrapped;
            }
            else {
                continue;
            }

            sessionStat = thSession.getSessionStat();
            // Sessions with no statistics object are not counted.
            if ((sessionStat == null) || shouldFilter(filter, sessionStat))
                continue;

            activeSessionCount++;
        }
        // The response body is only the decimal count, e.g. "3".
        buf.append(activeSessionCount);

        return buf.toString();
    }
}
