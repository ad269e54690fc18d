/*
 * Handles the sessionlist command and its sl subclass. pluginMain parses a start selector,
 * options, a row limit, a request method and a comma-separated filter, picks the starting
 * SessionStat from the listener's session table, and then either lists sessions one per line or
 * only counts them. Both walkers advance with tblSession.getNext(stat, filter), so the Filter's
 * checkFilter decides which records the table returns, while the walkers themselves apply the
 * method and zombie check. bShowFromAuthName is a shared static switch that fills the auth-user
 * column of every listing.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.common.SIPsessionTableFilterBase;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.sv.session.plugins.SubscribeSession;
import com.galvetix.str.StrEscape;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 *  セッションリストを表示する.
 *
 *  -C オプションで件数のみを出力する.
 **/
public class sessionlist extends ManagementThread {
  /**
   * Row limit used when no count argument is given.
   */
  static final public int DEFAULT_LENGTH = 20;

  ////設定値==============
  static public boolean bShowFromAuthName = false;

/*********************************************************************************
 * インプリメント
 *********************************************************************************/

  /*****************************************
   * execute
   *
   * セッション情報を文字列で返す.
   *  sessionlist
   *  sessionlist -a
   *  sessionlist (-i index | -k key | -s sid) [-R] [-C] [count [method [filter]]]
   *    -R     : filter を正規表現として扱う
   *    -C     : 件数のみ返す
   *    count  : 表示セッション数
   *    method : INVITE 等 ("-" で全て)
   *    filter : <From>,<To>,<開始時刻:HHMM>,<終了時刻:HHMM>,
   *             <状態:"Ringing"など>,<ルール>
   *
   * @return STRING セッションリストの文字列
   ****************************************/
  public String pluginMain(String[] strParam) throws Exception {
    //以下オプションがセットされていなければオプション無しと見なす.
    int    nMaxDisplay = DEFAULT_LENGTH;
    // Methods are matched by the hashCode of their name against packetInitial.hashrequest; 0 means
    // every method.
    int    nMethod     = SIPheader.REQ_INVITE; //デフォルトは INVITE
    Filter filter      = null;
    boolean bCountOnly = false;
    SessionStat tableRecord = null; //開始セッション

    if (strParam != null) {
      try {
        int    config = 1;
        boolean bUseRegex = false;
        // The selector form needs at least a selector and its value. E.g. "-s 42 -R 5 -
        // foo,,0900": i starts at 2, -R turns on regex, 5 becomes the limit, "-" selects all
        // methods, and the last word becomes the filter.
        if (strParam.length > config) {
          int i = 2;
          // An empty argument here throws StringIndexOutOfBoundsException, which the catch below
          // reports as an invalid parameter.
          while ((strParam.length > i) && (strParam[i].charAt(0) == '-')) {
            if (strParam[i].equals("-R")) {
              bUseRegex = true;
            }
            else if (strParam[i].equals("-C")) {
              bCountOnly = true;
            }
            else {
              //command mis-match
              return "failed\r\nInvalid Parameter at Option-2";
            }
            i++;
          }
          if (strParam.length > i) {
            nMaxDisplay = Integer.parseInt(strParam[i++]);
            if (strParam.length > i) {
              if (strParam[i].equals("-")) {
                nMethod = 0;
              }
              else {
                nMethod = strParam[i].hashCode();
              }
              // The filter is built before the selector is resolved so that -i can pass it to
              // getByIndex.
              if (strParam.length > ++i)
              {
                filter = parseFilter(strParam[i], nMethod, bUseRegex);
              }
            }
          }

          if (strParam[0].equals("-i")) {
            //index
            int nIndex = Integer.parseInt(strParam[1]);
            if (nIndex >= 0) {
              tableRecord = (SessionStat)SIPsvListener.listener.tblSession.getByIndex(nIndex, filter);
            }
          }
          else if (strParam[0].equals("-k")) {
            //key
            tableRecord = (SessionStat)SIPsvListener.listener.tblSession.get(new KeyStat(strParam[1]));
          }
          else if (strParam[0].equals("-s")) {
            tableRecord = (SessionStat)SIPsvListener.listener.tblSession.getBySid(Long.parseLong(strParam[1]));
          }
          else {
            return "failed\r\nInvalid Parameter at Option-1";
          }
        }
        else if ((strParam.length >= 1) && strParam[0].equals("-a")) {
          //Get All session
          tableRecord = (SessionStat)SIPsvListener.listener.tblSession.getFirstRecord();
          // -a ignores every other argument: it uses all methods, starts at the first record, and
          // sets the limit to the active session counter.
          nMethod = 0;
          nMaxDisplay = SessionStat.cntActiveSession;
        }
        else if (strParam.length == 1) {
          return "failed\r\nNo value at Option-1";
        }
      }
  		catch (Exception exception) {
        // Covers bad numbers, and bad regular expressions from parseFilter, by echoing the
        // exception text.
        return "failed\r\nInvalid Parameter\r\nerror=" + exception.toString();
      }
    }
    else {
      // No parameters at all means: first record, INVITE only, 20 rows, no filter.
      tableRecord = (SessionStat)SIPsvListener.listener.tblSession.getFirstRecord();
    }


    if (bCountOnly) {
      // Count mode reports 0 when there is no start record, while list mode reports failure.
      if (tableRecord == null) return "0";
      return getSessionCount(tableRecord, nMethod, filter);
    }
    else {
      if (tableRecord == null) return "failed\r\nNo Session";
      return getSessionList(tableRecord, nMaxDisplay, nMethod, filter);
    }
  }

  /**
   * Fields are positional: From, To, start HHMM, end HHMM, status name, rule; an empty From, To or
   * rule field leaves that check off. Substring fields are stored lowercased. Regex fields are
   * compiled from the original text with case-insensitive Unicode matching, and a bad pattern
   * throws out to pluginMain.
   */
  Filter parseFilter(String strFilter, int nMethod, boolean bUseRegex) {
    String[] strElems;

    if (   strFilter == null
        || (strElems = StrEscape.split(strFilter, ',')).length < 1)
    {
      return null;
    }

    Filter filter = new Filter();
    filter.nMethod = nMethod;

    if (strElems[0].length() > 0) {
      filter.szFrom = strElems[0].toLowerCase();
      if (bUseRegex) {
        filter.patFrom = Pattern.compile(strElems[0], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      }
    }

    if (strElems.length >= 2) {
      if (strElems[1].length() > 0) {
        filter.szTo = strElems[1].toLowerCase();
        if (bUseRegex) {
          filter.patTo = Pattern.compile(strElems[1], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
      }

      if (strElems.length >= 3) {
        try {
          // A non-numeric time is ignored and leaves the bound at -1, meaning no limit.
          filter.timeStart = parseTime(strElems[2]);
        }
        catch (Exception exception) { }

        if (strElems.length >= 4) {
          try {
            filter.timeEnd = parseTime(strElems[3]);
          }
          catch (Exception exception) { }

          if (strElems.length >= 5) {
            try {
              // Status names are looked up in the phase table of the chosen method; an unknown
              // name throws and leaves status at -1.
              filter.status = parseStatus(nMethod, strElems[4]);
            }
            catch (Exception exception) { }

            if (strElems.length >= 6) {
              filter.szRule = strElems[5].toLowerCase();
              if (bUseRegex) {
                filter.patRule = Pattern.compile(strElems[5], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
              }
            }
          }
        }
      }
    }
    return filter;
  }

  /**
   * Only INVITE and SUBSCRIBE have phase tables; any other method, including 0 for all, gives -1,
   * which turns the status check off.
   */
  int parseStatus(int nMethod, String strStatus) throws Exception {
    if (nMethod == SIPheader.REQ_INVITE) {
      return SessionPhase.getPhaseCode(InviteSession.tblPhase, strStatus);
    }
    else if (nMethod == SIPheader.REQ_SUBSCRIBE) {
      return SessionPhase.getPhaseCode(SubscribeSession.tblPhase, strStatus);
    }
    return -1;
  }

  /**
   * Clamps to 0..2400, e.g. "2530" becomes 2400 and "-5" becomes 0; non-numbers throw to the
   * caller.
   */
  int parseTime(String strTime) throws Exception {
    int nTime = Integer.parseInt(strTime);
    if (nTime < 0) {
      nTime = 0;
    }
    else if (nTime > 2400) {
      nTime = 2400;
    }
    return nTime;
  }

	/*****************************************
	 * セッションリストから文字列を取得.
	 *
     * 形式: sid,from,from-AP,to,to-AP,開始時刻,phase,認証ユーザー名,
     *       transport(src-dst),key
     *      sid:    セッション管理ID
     *      phase フィールドが無い場合は "Initializing"
     ****************************************/
  String getSessionList(SessionStat tableRecord,
                        int nMaxDisplay, int nMethod, Filter filter) {
    StringBuilder strRet = new StringBuilder();
    SessionStat stat = tableRecord;

    // nMaxDisplay counts only rows that pass the method check, so skipped records do not use up
    // the limit.
    while ((nMaxDisplay > 0) && (stat != null)) {
      // With a method given, sessions that lack an initial packet, use another method, or are
      // marked zombie are skipped; with 0, all sessions are listed, zombies included. The start
      // record itself reaches this check without going through the filter, unlike the records
      // returned by getNext.
      if (nMethod == 0
        || ((stat.packetInitial != null) && (nMethod == stat.packetInitial.hashrequest)
          //zombie セッションは除外する
          && ((stat.ssph == null) || !(stat.ssph.bZombie))
        )
      ) {
      // A failure part-way through, such as a null field, leaves a truncated row that is still
      // ended and counted below.
      try {
        //sid
        strRet.append(stat.sid);
        //from
        strRet.append(',').append(stat.srcFrom);
        //fromrulename
        strRet.append(',').append(stat.rulematch.apCallSrc.toString());
        //to
        strRet.append(',').append(stat.dstTo);
        //torulename
        strRet.append(',').append(stat.rulematch.apCallDst.toString());
        //firsttime,phase
        if (stat.ssph != null) {
          // The first phase timestamp is printed as its raw long value.
          strRet.append(',').append(stat.ssph.timePhase[0]);
          strRet.append(',').append(stat.ssplg.getPhasePhrase(stat.ssph.phase));
          if (stat.ssph.bZombie) {
            //状態・zombieの追加
            strRet.append(" (zombie)");
          }
        }
        else {
          //フェーズ情報なし
          strRet.append(",Initializing");
        }
        //認証ユーザー名
        strRet.append(',');
        // The separating comma is always written, so with the switch off this column is empty.
        if (bShowFromAuthName) {
          if (   stat.rulematch          != null
              && stat.rulematch.authresult != null
              && stat.rulematch.authresult.param != null
              && stat.rulematch.authresult.param.username != null)
          {
            strRet.append(stat.rulematch.authresult.param.username);
          }
          else {
            strRet.append('-');
          }
        }
        //transport
        strRet.append(',')
              .append(stat.csSrc.transport)
              .append('-')
              .append(stat.csDst.transport);
        //key
        strRet.append(',');
        if (stat.packetInitial != null) {
          strRet.append(stat.packetInitial.keystat.toString());
        }
      }
			catch (Exception exception) {
      }
        strRet.append("\r\n");
        nMaxDisplay--;
      }
      // The walk advances even after a skipped record; without this the loop would never end.
      stat = (SessionStat)SIPsvListener.listener.tblSession.getNext(stat, filter);
    }
    return strRet.toString();
  }

	/*****************************************
	 * セッションリストから件数カウントを取得.
	 *
     * 形式: count
     *      count:  セッション件数
     *
     ****************************************/
  String getSessionCount(SessionStat tableRecord, int nMethod, Filter filter) {
    int cntRecord = 0;
    SessionStat stat = tableRecord;

    // Unlike the list, there is no row limit: it walks the whole remaining table from the start
    // record, applying the same method and zombie rule.
    while (stat != null) {
      if (nMethod == 0
        || ((stat.packetInitial != null) && (nMethod == stat.packetInitial.hashrequest)
          //zombie セッションは除外する
          && ((stat.ssph == null) || !(stat.ssph.bZombie))
        )
      ) {
        cntRecord++;
      }
      stat = (SessionStat)SIPsvListener.listener.tblSession.getNext(stat, filter);
    }

    return String.valueOf(cntRecord);
  }
  
  
  /**
   * Unset criteria are null strings or -1 numbers and are skipped; every set criterion must hold
   * for a record to pass.
   */
  class Filter implements SIPsessionTableFilterBase {
    public int      nMethod    = 0;
    public String   szFrom     = null;
    public Pattern  patFrom    = null;
    public String   szTo       = null;
    public Pattern  patTo      = null;
    public int      timeStart  = -1;
    public int      timeEnd    = -1;
    public int      status     = -1;
    public String   szRule     = null;
    public Pattern  patRule    = null;

    public boolean checkFilter(SIPsessionRecord record) {
      if (!(record instanceof SessionStat)) {
        return false;
      }
      SessionStat stat = (SessionStat)record;

      try {
        //match prefix
      if (szFrom != null) {
        if (patFrom != null) {
          // From passes when either the session's From value or its source AP name matches. The
          // From value is lowercased first, and the pattern is case-insensitive as well.
          if (   !patFrom.matcher(stat.srcFrom.toLowerCase()).find()
              && !patFrom.matcher(stat.rulematch.apCallSrc.toString()).find()) {
            return false;
          }
        }
        else {
          if (   (stat.srcFrom.toLowerCase().indexOf(szFrom) == -1)
              && (stat.rulematch.apCallSrc.toString().toLowerCase().indexOf(szFrom) == -1)) {
            return false;
          }
        }
      }

      if (szTo != null) {
        if (patTo != null) {
          if (   !patTo.matcher(stat.dstTo.toLowerCase()).find()
              && !patTo.matcher(stat.rulematch.apCallDst.toString()).find()) {
            return false;
          }
        }
        else {
          if (   (stat.dstTo.toLowerCase().indexOf(szTo) == -1)
              && (stat.rulematch.apCallDst.toString().toLowerCase().indexOf(szTo) == -1)) {
            return false;
          }
        }
      }

      if (stat.ssph != null && stat.ssph.timePhase != null) {
        // The start time is reduced to local-time HHmm as a number, e.g. 09:05 gives 905, and
        // compared inclusively with the bounds, so 900..1800 accepts it. Sessions without phase
        // data skip the time check.
        int intTime = Integer.parseInt(new SimpleDateFormat("HHmm").format(new Date(stat.ssph.timePhase[0])));
        if (timeStart >= 0) {
          if (timeStart > intTime) {
            return false;
          }
        }
        if (timeEnd >= 0) {
          if (timeEnd < intTime) {
            return false;
          }
        }
      }

      if (status >= 0) {
        // With no phase data this dereference throws, and the catch rejects the record.
        if (stat.ssph.phase != status) {
          return false;
        }
      }

      if (szRule != null) {
        if (patRule != null) {
          if (!patRule.matcher(stat.rulematch.rulename.toLowerCase()).find()) {
            return false;
          }
        }
        else {
          if (stat.rulematch.rulename.toLowerCase().indexOf(szRule) == -1) {
            return false;
          }
        }
      }
      }
      catch (Exception exception) {
        // Any exception, e.g. from a null rulematch, excludes the record rather than failing the
        // command.
        return false;
      }

      return true;
    }
  }
}
