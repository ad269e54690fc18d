/*
 * Answers a management request by receiving it, replying with a fixed-width text table of every
 * subscribe record read under the table's lock, then closing the session with any caught error.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;

import java.util.Enumeration;

/**
 * Issues the list of the recorded Subscribes.
 */
public class subsclist extends ManagementThread {

  public void run() {
    log.println("subsclist: processing.", loglevel, 1);
    Throwable err = null;
    try {
      sendResponseSession(receive(), null, makeList());
    } catch (Throwable t) {
      err = t;
    }
    // Runs on success too, with err still null.
    close(err);
  }

  public static String makeList() {
    long currentTimeMillis;
    StringBuffer b = new StringBuffer();
    b.append("SRID  Event       ID       SubStat      Remain[sec]\n");
    synchronized (SubscribeTable.getLock()) {
      Enumeration enu = SubscribeTable.elements();
      currentTimeMillis = System.currentTimeMillis();
      while (enu.hasMoreElements()) {
        SubscribeRecord r = (SubscribeRecord)enu.nextElement();
        // Padding then cutting fixes the width at 5 characters, so srid 7 becomes "7    " and
        // longer values are truncated.
        b.append((r.srid + "    ").substring(0, 5));
        b.append(' ');
        b.append((r.event + "           ").substring(0, 11));
        b.append(' ');
        if (r.id != null) {
          b.append((r.id + "       ").substring(0, 8));
          b.append(' ');
        } else {
          b.append("-        ");
        }
        b.append((r.substate + "            ").substring(0, 12));
        b.append(' ');
        // Integer division truncates toward zero; an expired record shows zero or a negative
        // count, e.g. -2500 ms gives -2.
        b.append((r.timeExpired - currentTimeMillis) / 1000);
        b.append('\n');
      }
    }
    return b.toString();
  }

}
