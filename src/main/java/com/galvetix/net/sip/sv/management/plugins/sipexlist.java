/*
 * Handles the sipexlist command, which reports one line per SIPex entry in the listener's thread
 * table. Each line gives its ids, active and total session counts, stacked packets, assignment and
 * wait state, thread state, running time, and the ids of the sessions chained to it. makeList
 * holds the table's monitor for the whole scan and each SIPex's monitor while walking its session
 * chain.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.str.StrDate;

import java.util.Iterator;

/**
 *  現在のセッションプロセスリストを表示する.
 *
 **/
public class sipexlist extends ManagementThread {
/*********************************************************************************
 * インプリメント
 *********************************************************************************/
  /*****************************************
   * execute
   *
   * 全セッションプロセスの情報を文字列で返す.
   *  sipexlist
   *
   * @return STRING セッションプロセスリストの文字列
   ****************************************/
  public String pluginMain(String[] strParam) throws Exception {
    try {
      return makeList();
    }
		catch (Exception exception) {
      return "failed";
    }
  }

  /*****************************************
   * makeList
   *
   * 全セッションプロセスの情報を文字列で返す.
   *
   * @return STRING セッションプロセスリストの文字列
   ****************************************/
  public String makeList() {
    StringBuilder strRet = new StringBuilder();

    long timeCurrent = System.currentTimeMillis();
    //fields name
    strRet.append("#TID, SID, Active-SS, Total-SS, StackedPackets, Status, ThreadStat, Length")
          .append("\r\n");

    // SIPthread テーブルを走査
    Object objRecord;
    synchronized(listener.tblSIPthread) {
      for (Iterator iterator = listener.tblSIPthread.elements();
        iterator.hasNext(); )
      {
        objRecord = iterator.next();

        // Entries of other types are skipped.
        if (objRecord instanceof SIPex) {
          SIPex sipex = (SIPex)objRecord;

          if (sipex.bPreCreated) {
            // A leading '*' marks a pre-created SIPex.
            strRet.append('*');
          }
          //TID
          strRet.append(sipex.tid);
          strRet.append(", ");
          // SID
          strRet.append(sipex.sid);
          strRet.append(", ");
          //Active Sessions
          strRet.append(sipex.cntReferenced - 1);
          strRet.append(", ");
          //Total Sessions
          strRet.append(sipex.totalSessionStat);
          strRet.append(", ");
          //Stacked Packets
          strRet.append(sipex.sizeStackedPacket());
          strRet.append(", ");
          //Status
          if (sipex.cntReferenced - 1 > 0) {
            strRet.append("Assigned-");
          }
          else {
            strRet.append("Empty-");
          }
          strRet.append((sipex.bWaitPacket)? "Wait": "Busy");
          strRet.append(", ");

          // Thread Status
          strRet.append(sipex.getThreadStat());
          strRet.append(", ");

          // Length
          if (sipex.timeStart > 0L) {
            // Elapsed time since timeStart; 0 is printed when timeStart has not been set.
            strRet.append(StrDate.timeLength(timeCurrent - sipex.timeStart));
          }
          else {
            strRet.append("0");
          }

          //sessions list
          SessionStat stat = sipex.getLastSessionStat();
          if (stat != null) {
            strRet.append(", ");
            synchronized (sipex) {
              // Walks from the last session backwards via ssExPrev, so ids come newest first; a
              // trailing 'd' marks closed ones, e.g. "15 12d ".
              while (stat != null) {
                strRet.append(stat.getSID());
                if (stat.bClosed) {
                  strRet.append('d');
                }
                strRet.append(' ');

                stat = stat.ssExPrev;
              }
            }
          }

          strRet.append("\r\n");
        }
      }
    }

    // An extra blank line ends the report.
    strRet.append("\r\n");
    return strRet.toString();
  }

}
