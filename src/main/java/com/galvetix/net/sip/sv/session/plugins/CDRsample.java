/*
 * Writes each session lifecycle callback to the log file as a header line with a timestamp,
 * followed by the full EventStat dump. Session start, talk start, talk end and session end are
 * stamped with times taken from the event; re-invite, timer and receive-timeout use the current
 * clock. Talk start and re-invite call checkMedia after logging.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.sv.session.EventStat;

import java.util.Date;

public class CDRsample extends AccountingBase {
  /**
   * Always returns 0 after logging; argv is not read.
   */
  public int eventSessionStart(EventStat es, String[] argv) {
    log.filewrite("\nCDRsample.eventSessionStart: "
        + new Date(es.timeSessionStart));
    log.filewrite(es.dump());
    return 0;
  }

  public void eventTalkStart(EventStat es) {
    log.filewrite("\nCDRsample.eventTalkStart: "
        + new Date(es.timeTalkStart));
    log.filewrite(es.dump());
    checkMedia();
  }

  public void eventReInvite(EventStat es) {
    log.filewrite("\nCDRsample.eventReInvite: "
        + new Date(System.currentTimeMillis()));
    log.filewrite(es.dump());
    checkMedia();
  }

  public void eventTalkEnd(EventStat es) {
    log.filewrite("\nCDRsample.eventTalkEnd: " + new Date(es.timeTalkEnd));
    log.filewrite(es.dump());
  }

  public void eventSessionEnd(EventStat es) {
    log.filewrite("\nCDRsample.eventSessionEnd: "
        + new Date(es.timeSessionEnd));
    log.filewrite(es.dump());
  }

  /**
   * The timer argument is not written to the log.
   */
  public void eventTimerup(EventStat es, long timer) {
    log.filewrite("\nCDRsample.eventTimerup: "
        + new Date(System.currentTimeMillis()));
    log.filewrite(es.dump());
  }

  public void eventRecvTimeout(EventStat es) {
    log.filewrite("\nCDRsample.eventRecvTimeout: "
        + new Date(System.currentTimeMillis()));
    log.filewrite(es.dump());
  }

  void checkMedia() {
  }
}
