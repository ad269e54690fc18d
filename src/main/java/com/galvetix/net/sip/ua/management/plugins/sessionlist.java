/*
 * Lists the INVITE sessions on the listener, one fixed-width text row each. run reads the request,
 * answers it with makeList's table, and closes the thread with any caught error. makeList walks
 * the listener's SIP thread table while holding that table's lock and skips threads that are not
 * InviteHandler. tblPhase maps a phase number to the name printed both here and in the session
 * dump.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.str.StrDate;

import java.util.Iterator;

public class sessionlist
    extends ManagementThread
{
    /**
     * Indexed by ssphase.phase, so valid phases run from 0 (OnHook) to 6 (Done).
     */
    public static final String[] tblPhase = {
    "OnHook", "OffHook", "Inviting", "Ringing", "Talking", "Closing", "Done"
    };

    public void run() {
        log.println("sessionlist: processing.", loglevel, 1);
        Throwable error = null;
        try {
            sendResponseSession(receive(), null, makeList());
        }
        catch (Throwable e) {
            error = e;
        }
        close(error);
        return;
    }

    public String makeList() {

        String strRV = null;

        synchronized (listener.tblSIPthread) {
            Iterator iter = listener.tblSIPthread.elements();
            StringBuilder str = new StringBuilder();

            str.append("SID  Sd URL                   Phase     Hk Time Len. S-Port S-St  R-Port R-St\n");
            while (iter.hasNext()) {
                SIPthread thread = (SIPthread)iter.next();
                if (thread instanceof InviteHandler) {
                    InviteHandler sess = (InviteHandler)thread;
                    String tmpstr = null;

                    // The side letter follows the SID with no gap: statSide 0 gives 's', any other
                    // value gives 'd'.
                    str.append(sess.sid);
                    if (sess.statSide == 0) {
                        str.append("s  ");
                    }
                    else {
                        str.append("d  ");
                    }
                    if (sess.urlYou == null) {
                        str.append(("---- " + "                      ").substring(0, 22));
                    }
                    else {
                        // Drops the first four characters and pads to 22, e.g. "sip:100@host"
                        // prints as "100@host"; a URL shorter than four characters throws, which
                        // run catches and passes to close.
                        str.append(((sess.urlYou.substring(4)) + "                      ").substring(0, 22));
                    }
                    str.append((tblPhase[sess.ssphase.phase] + "          ").substring(0, 10));
                    if (sess.statHook == 1) {
                        str.append("1  ");
                    }
                    else {
                        str.append("0  ");
                    }
                    long tsec = sess.getTalkLength();
                    // A talk length of zero or less prints eight dashes to hold the column.
                    if (tsec > 0) {
                        tmpstr = StrDate.timeLength(tsec);
                        str.append(tmpstr);
                        str.append("  ");
                    }
                    else {
                        str.append("--------  ");
                    }

                    // Sender columns are the port padded to 7 and the stack id padded to 6;
                    // without an RTPsender both are left out, so the receiver columns shift left.
                    if ((sess.rtpSender != null) && (sess.rtpSender instanceof RTPsender)) {
                        RTPsender sender = (RTPsender)sess.rtpSender;
                        str.append((sender.portListen + "       ").substring(0, 7));
                        if (sender.stack != null) {
                            tmpstr = Integer.toString(sender.stack.stid);
                        }
                        else {
                            tmpstr = "";
                        }
                        str.append(((tmpstr) + "      ").substring(0, 6));
                    }

                    if ((sess.rtpReceiver != null) && (sess.rtpReceiver instanceof RTPreceiver)) {
                        RTPreceiver recv = (RTPreceiver)sess.rtpReceiver;
                        str.append((recv.portListen + "       ").substring(0, 7));
                        if (recv.stack != null) {
                            tmpstr = Integer.toString(recv.stack.stid);
                        }
                        else {
                            tmpstr = "";
                        }
                        // The receiver stack id ends the row, so it is not padded.
                        str.append(tmpstr);
                    }

                    str.append('\n');
                }
            }

            strRV = str.toString();
        }

        return  strRV;
    }
}
