/*
 * Handles the stackeddump command: it takes a session id and one or both of -l and -c, finds the
 * thread serving that session through the listener, and lists its stacked packets, clears them, or
 * both. Any unexpected exception yields "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;

/**
 *  スレッドの stacked パケットをダンプ・クリアする.
 *
 **/
public class stackeddump extends ManagementThread {
  /*****************************************
   * execute
   *
   *  stackeddump sid [-l] [-c]
   *
   * @return STRING 処理結果の文字列
   ****************************************/
  public String pluginMain(String[] arrParam) throws Exception {
    try {
      // At least one option is required; a bare session id is answered with "failed".
      if (arrParam != null && arrParam.length >= 2) {
        int iarg = 1;
        boolean list = false;
        boolean clear = false;
        boolean reset = false;
        int sid;

        try {
          // The session id is parsed as an int here.
          sid = Integer.parseInt(arrParam[0]);
        }
        catch (Exception exception) {
          return "failed\r\nInvalid SID\r\n";
        }

        for (; iarg < arrParam.length; iarg++) {
          if (arrParam[iarg].equals("-c")) {
            clear = true;
          }
          else if (arrParam[iarg].equals("-l")) {
            list = true;
          }
          else {
            return "failed\r\nInvalid options: " + arrParam[iarg] + "\r\n";
          }
        }

        SIPsessionImple session = listener.getSession(sid);
        if (session == null) {
          return "failed\r\nSID is not found\r\n";
        }
        SIPthread thread = session.getThread();
        if (thread == null) {
          return "failed\r\nThread is not found\r\n";
        }
        StringBuilder buffer = new StringBuilder();

        // Listing runs before clearing, so with both options the reply shows the packets that are
        // then removed.
        if (list) {
          buffer.append(thread.getStackedPacketList());
        }
        if (clear) {
          // The count is read before clearing so the reply can report how many were dropped.
          int count = thread.sizeStackedPacket();
          thread.clearStackedPacket();
          buffer.append("Cleared: ").append(count).append(" stacked packets").append("\r\n");
        }

        return buffer.toString();
      }
      return "failed";
    }
		catch (Exception exception) {
      return "failed";
    }
  }
}
