package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.common.SIPsessionTable;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.sipadmin.web.SessionListFilter;

/**
 * One page of the sessions that pass the filter of sessionlistcount, in the lines of sessionlist.
 *  sessionlist2 skip size method filter
 *    method : INVITE etc. ("-" for all)
 */
public class sessionlist2 extends sessionlist {

  public String pluginMain(String[] strParam) throws Exception {
    int nSkip = Integer.parseInt(strParam[0]);
    int nMaxDisplay = Integer.parseInt(strParam[1]);
    int nMethod = strParam[2].equals("-") ? 0 : strParam[2].hashCode();
    SessionListFilter filter = strParam.length > 3 && strParam[3].length() > 0 ? new SessionListFilter(strParam[3]) : null;

    StringBuilder strRet = new StringBuilder();
    SIPsessionTable tbl = SIPsvListener.listener.tblSession;
    for (SessionStat stat = (SessionStat)tbl.getFirstRecord(); stat != null && nMaxDisplay > 0; stat = (SessionStat)tbl.getNext(stat, null)) {
      // the method check of sessionlist: a named method takes its live sessions only
      if ((nMethod != 0 && (stat.packetInitial == null || nMethod != stat.packetInitial.hashrequest
            || (stat.ssph != null && stat.ssph.bZombie)))
          || sessionlistcount.shouldFilter(filter, stat) || nSkip-- > 0)
        continue;
      strRet.append(getSessionList(stat, 1, 0, null));
      nMaxDisplay--;
    }
    return strRet.toString();
  }
}
