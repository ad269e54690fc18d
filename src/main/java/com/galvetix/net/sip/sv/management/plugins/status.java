/*
 * Answers a status request at once with one comma-separated line. The line holds the current time
 * in milliseconds, the INVITE counter, the active INVITE counter and, when a block-list manager
 * exists, today's blocked count.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

/**
 *  即座に SIP サーバーのステータス情報を返す.
 *
 **/
public class status extends ManagementThread {
/*********************************************************************************
 * インプリメント
 *********************************************************************************/
  /*****************************************
   * インプリメント
   ****************************************/
  public void runImple() {
    Throwable error = null;
    try {
      SIPpacket packet = receive();

      StringBuilder buffer = new StringBuilder();
      try {
        buffer.append(System.currentTimeMillis()).append(',');
        buffer.append(SessionStat.cntInvite).append(',');
        buffer.append(SessionStat.cntActiveInvite).append(',');
  if (((SIPsvListener)listener).mgrBlockList != null) {
    buffer.append(((SIPsvListener)listener).mgrBlockList.getCounterBlockedToday());
  }
      }
      catch (Throwable exception) {
        // An error while building the line is kept, and whatever was built is still sent.
        error = exception;
      }

      sendResponseSession(packet, null, buffer.toString());
    }
    catch (Throwable exception) {
      error = exception;
    }
    // Runs on every path, passing the last caught error, or null if none was caught.
    close(error);
  }
}
