package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.sipadmin.web.SessionListFilter;

import java.util.Enumeration;

/**
 * Management command that replies with one page of the sessions passing an optional filter:
 * "sessionlist2 skip size method filter". method is a request name ("-" for every method) and
 * filter the parameter of sessionlistcount. A line a session: sid,from,from-AP,to,to-AP,start
 * time (ms),phase.
 */
public class sessionlist2 extends ManagementThread {

    public void run() {
        log.println("sessionlist2: processing.", loglevel, 1);

        Throwable thrown = null;
        int skip = 0;
        int size = sessionlistcount.DEFAULT_RANGE_SIZE;
        int method = SIPheader.REQ_INVITE;
        String filterText = "";

        try {
            SIPpacket packetRequest;
            String bodyResponse = null;

            packetRequest = receive();
            if (listener instanceof SIPsvListener) {

                try {
                    if (param != null) {
                        if (param.length >= 1) skip = Integer.parseInt(param[0]);
                        if (param.length >= 2) size = Integer.parseInt(param[1]);
                        if (param.length >= 3) method = param[2].equals("-") ? 0 : param[2].hashCode();
                        if (param.length >= 4) filterText = param[3];
                    }
                }
                catch (Throwable t) {
                    bodyResponse = RESULT_FAILED+"\r\n"+"invalid parameter"+"\r\n";
                }

                if (bodyResponse == null) {
                    try {
                        bodyResponse = getSessionList(skip, size, method, filterText);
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
        close(thrown);
    }

    /**
     * Passes over the first skip sessions that match the method and the filter, then lists up to
     * size more. Method 0 takes every session; a named method only live sessions of it.
     */
    String getSessionList(int skip, int size, int method, String filterText) {
        StringBuffer buf = new StringBuffer();
        SessionListFilter filter = null;
        if (!filterText.equals(""))
            filter = new SessionListFilter(filterText);

        Enumeration elements = listener.getSessionElements();
        while (elements.hasMoreElements() && size > 0) {
            SIPthread sipth = (SIPthread)elements.nextElement();
            SIPex thSession;
            if (sipth instanceof SIPex) {
                thSession = (SIPex)sipth;
            }
            else if (sipth != null && sipth.thWrapped instanceof SIPex) {
                thSession = (SIPex)sipth.thWrapped;
            }
            else {
                continue;
            }

            SessionStat stat = thSession.getSessionStat();
            if (stat == null
                || (method != 0 && (stat.packetInitial == null || method != stat.packetInitial.hashrequest
                    || (stat.ssph != null && stat.ssph.bZombie)))
                || sessionlistcount.shouldFilter(filter, stat)
                || skip-- > 0)
                continue;

            buf.append(stat.sid);
            buf.append(',').append(stat.srcFrom);
            buf.append(',').append(stat.rulematch.apCallSrc.toString());
            buf.append(',').append(stat.dstTo);
            buf.append(',').append(stat.rulematch.apCallDst.toString());
            if (stat.ssph != null) {
                buf.append(',').append(stat.ssph.timePhase[0]);
                buf.append(',').append(stat.ssplg.getPhasePhrase(stat.ssph.phase));
                if (stat.ssph.bZombie) {
                    buf.append(" (zombie)");
                }
            }
            else {
                buf.append(",Initializing");
            }
            buf.append("\r\n");
            size--;
        }
        return buf.toString();
    }
}
