/*
 * Builds a text report of the listener's session table, one line per non-null entry, when the
 * listener is a SIPsvListener. Each line gives a letter chosen by the session's runtime type, its
 * SID and thread tid, then the table key. Any other listener, or any exception while building the
 * report, yields RESULT_FAILED.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

import java.util.Iterator;
import java.util.Map;

public class keysessionlist
    extends ManagementThread {

    public String pluginMain(String[] xParam)
        throws Exception {

        // verify SIP Server
        try {
            if (listener instanceof SIPsvListener) {
                // Holding the table's monitor keeps code that changes the table under the same
                // lock from doing so during this iteration.
                synchronized (((SIPsvListener)listener).tblSession) {
                    StringBuffer buf = new StringBuffer();
                    Iterator iterator = ((SIPsvListener)listener).tblSession.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        if (entry != null) {
                            SIPsessionImple session = (SIPsessionImple)entry.getValue();
                            if (session != null) {
                                // The checks run in order, so a session that is both a SessionStat
                                // and one of the later types gets "s".
                                if (session instanceof SessionStat) {
                                    buf.append("s");
                                    if (((SessionStat)session).packetInitial != null) {
                                        // Appends the request method's first character, so
                                        // "INVITE" gives "sI"; an empty method string throws and
                                        // the whole listing fails.
                                        buf.append(((SessionStat)session).packetInitial.requestmethod.charAt(0));
                                    }
                                } else if (session instanceof SIPex) {
                                    buf.append("x");
                                } else if (session instanceof register) {
                                    buf.append("r");
                                } else if (session instanceof ManagementThread) {
                                    buf.append("m");
                                } else {
                                    buf.append("_");
                                }
                                buf.append(".");
                                buf.append(session.getSID());
                                buf.append("/");
                                // A null thread here throws, which also discards the partial
                                // listing.
                                buf.append(session.getThread().tid);
                            } else {
                                // A null session prints only "-", giving a line like "-: key".
                                buf.append("-");
                            }
                            buf.append(": ");
                            // A key that is not a String throws ClassCastException and the result
                            // becomes RESULT_FAILED.
                            buf.append((String)entry.getKey());
                            buf.append("\n");
                        }
                    }
                    return buf.toString();
                }
            }
        } catch (Exception e) {
        }
        return RESULT_FAILED;
    }
}
