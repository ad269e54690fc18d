/*
 * Lists REFER subscriptions as a fixed-width text table. run reads the incoming request, answers
 * it with the table from makeList, then closes the thread, passing along any caught error so close
 * runs on both paths. makeList holds the subscribe table's lock while walking its entries,
 * skipping any entry that is not a ReferRecord.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;

import java.util.Enumeration;

public class referlist
    extends ManagementThread
{
    public void run() {
        log.println("referlist: processing.", loglevel, 1);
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

    static public String makeList() {

        StringBuilder str = new StringBuilder();
        // header
        str.append("SRID  URI                 Method  ID       Remain[sec]\n");

        synchronized (SubscribeTable.getLock()) {
            Enumeration enm = SubscribeTable.elements();
            // Read once so every row's remaining time is measured against the same instant.
            long curTime = System.currentTimeMillis();
            while (enm.hasMoreElements()) {
                Object obj = enm.nextElement();
                if (obj instanceof ReferRecord) {
                    ReferRecord subs = (ReferRecord)obj;
                    // Each column is padded with spaces then cut to width, e.g. srid 7 becomes "7
                    // ", and a longer value is truncated.
                    str.append((subs.srid + "    ").substring(0, 5));
                    str.append(' ');
                    str.append((subs.uri + "                   ").substring(0, 19));
                    if (subs.method == null) {
                        // Nine characters, the same width as the space, padded method and space
                        // written in the other branch.
                        str.append(" -       ");
                    }
                    else {
                        str.append(' ');
                        str.append((subs.method + "       ").substring(0, 7));
                        str.append(' ');
                    }
                    str.append((subs.id + "       ").substring(0, 8));
                    str.append(' ');
                    // Integer division truncates, so 12500 ms left prints 12; an expired record
                    // prints a negative number.
                    str.append(  (subs.timeExpired - curTime) / 1000);
                    str.append('\n');
                }
            }
        }

        return  str.toString();
    }
}
