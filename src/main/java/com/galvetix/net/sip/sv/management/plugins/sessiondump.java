/*
 * Handles the sessiondump management command. pluginMain checks the listener type and parses a
 * session id and an optional dump depth. getSessionDump then looks the session up and, when it is
 * a SessionStat, joins three parts: a one-line status header, a grid of pending responses from
 * ssDump, and a recursive object dump cut off at the given depth. Any exception thrown while
 * parsing or dumping is caught in pluginMain and turned into the reply "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

/**
 *  指定したセッションの内容をダンプする.
 *
 **/
public class sessiondump extends ManagementThread {
/*********************************************************************************
 * インプリメント
 *********************************************************************************/

  /*****************************************
   * execute
   *
   * 指定セッションの情報を文字列で返す.
   *  sessiondump sid [depth]
   *
   * @return STRING セッションダンプの文字列
   ****************************************/
  public String pluginMain(String[] strParam) throws Exception {
    try {
      // Only a SIPsvListener is accepted; any other listener kind gets "failed" before the
      // parameters are looked at.
      if (!(listener instanceof SIPsvListener)) {
        return "failed";
      }

      long sid     = -1;
      // Default nesting depth passed to ObjectStat.dumpObject when no second parameter is given.
      int depth    =  3;

      if (strParam != null
        && strParam.length > 0)
      {
        try {
          // The sid is parsed as a long; if it fails to parse, sid stays -1. If only the
          // depth fails to parse, sid is already set and depth stays 3.
          sid = Long.parseLong(strParam[0]);
          if (strParam.length > 1) {
            depth = Integer.parseInt(strParam[1]);
          }
        }
        catch (Exception exception) { }
      }

      // -1 serves as the "no session id" marker, so a missing or unparsable first parameter ends
      // here, and an explicit -1 is rejected the same way.
      if (sid == -1) {
        //sid 未指定
        return "failed\r\ninvalid parameter\r\n";
      }

      return getSessionDump(sid, depth);
    }
		catch (Exception exception) {
      return "failed";
    }
  }

  String getSessionDump(long sid, int depth) {
    StringBuilder buffer = new StringBuilder();

    //指定SIDのセッションを取得
    SIPsessionImple session = listener.getSession(sid);

    // A missing session, or one that is not a SessionStat, yields an empty string rather than an
    // error.
    if (session instanceof SessionStat) {
      SessionStat tableRecord = (SessionStat)session;
      buffer.append(ssDump(tableRecord));
      buffer.append("--------------------------------\n");
      // The object dump starts at level 0 and stops at depth, e.g. the default 3.
      buffer.append(ObjectStat.dumpObject(tableRecord, 0, depth));
    }

    return buffer.toString();
  }

  String ssDump(SessionStat stat) {
    StringBuilder buffer = new StringBuilder();

    buffer.append("session.");
    buffer.append(stat.sid);
    buffer.append(": stat: result=").append(stat.ssph.getResultPhrase());
    buffer.append('(').append(stat.ssph.result).append(')');
    buffer.append("  close=").append(stat.isToClose());
    buffer.append("\n");

    // length starts at 1 so the grid always has at least one row, even when all four columns are
    // empty.
    int length = 1;
    int length_each;
    // Four columns, left to right: csSrc, csSrc.svside, csDst.svside and csDst. Each holds the
    // keys of that side's tblWaitResponse plus, when responseWaitACK is positive, its value as the
    // last entry.
    String[][] srcs = new String[4][];
    int i;

    length_each = stat.csSrc.tblWaitResponse.size();
    // One extra slot is reserved for the ACK value; e.g. two waiting keys and responseWaitACK 5
    // give length_each 3 with "5" in slot 2. toArray fills the first two slots and, because the
    // array is larger, sets the slot after them to null, which is then overwritten.
    if (stat.csSrc.responseWaitACK > 0) length_each++;
    srcs[0] = new String[length_each];
    stat.csSrc.tblWaitResponse.keySet().toArray(srcs[0]);
    if (stat.csSrc.responseWaitACK > 0) srcs[0][length_each - 1] = Integer.toString(stat.csSrc.responseWaitACK);
    if (length_each > length) {
      length = length_each;
    }

    length_each = stat.csSrc.svside.tblWaitResponse.size();
    if (stat.csSrc.svside.responseWaitACK > 0) length_each++;
    srcs[1] = new String[length_each];
    stat.csSrc.svside.tblWaitResponse.keySet().toArray(srcs[1]);
    if (stat.csSrc.svside.responseWaitACK > 0) srcs[1][length_each - 1] = Integer.toString(stat.csSrc.svside.responseWaitACK);
    if (length_each > length) {
      length = length_each;
    }

    length_each = stat.csDst.svside.tblWaitResponse.size();
    if (stat.csDst.svside.responseWaitACK > 0) length_each++;
    srcs[2] = new String[length_each];
    stat.csDst.svside.tblWaitResponse.keySet().toArray(srcs[2]);
    if (stat.csDst.svside.responseWaitACK > 0) srcs[2][length_each - 1] = Integer.toString(stat.csDst.svside.responseWaitACK);
    if (length_each > length) {
      length = length_each;
    }

    length_each = stat.csDst.tblWaitResponse.size();
    if (stat.csDst.responseWaitACK > 0) length_each++;
    srcs[3] = new String[length_each];
    stat.csDst.tblWaitResponse.keySet().toArray(srcs[3]);
    if (stat.csDst.responseWaitACK > 0) srcs[3][length_each - 1] = Integer.toString(stat.csDst.responseWaitACK);
    if (length_each > length) {
      length = length_each;
    }

    buffer.append("  +-----+-----+-----+-----+\n");
    // Rows run to the longest column; a shorter column prints a blank cell of the same width.
    for (i = 0; i < length; i++) {
      buffer.append("  ");
      for (int jj = 0; jj < 4; jj++) {
        if (srcs[jj].length > i) {
          String strFragment = srcs[jj][i];
          if (strFragment.length() > 3) {
            // Longer entries are cut to the 3 characters after the first space, e.g. "X 180 Y"
            // gives "180". With no space, indexOf returns -1, so the first 3 characters are used.
            // Too few characters after the space makes substring throw, which surfaces as
            // "failed".
            int isub = strFragment.indexOf(' ') + 1;
            strFragment = strFragment.substring(isub, isub + 3);
          }
          buffer.append("| ").append(strFragment).append(' ');
        }
        else {
          buffer.append("|     ");
        }
      }
      buffer.append("|\n");
    }
    buffer.append("  +-----+-----+-----+-----+\n");

    return buffer.toString();
  }

}
