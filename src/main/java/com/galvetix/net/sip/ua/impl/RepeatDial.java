package com.galvetix.net.sip.ua.impl;

import com.galvetix.common.Logging;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.str.StrDate;
import com.galvetix.thread.MessageableThread;

import java.util.ArrayList;

/** repeat dial
 *  attributes:
 *  - url-target: repeat dial target
 *  - interval  : interval to repeat [msec]
 *  - simult-sessions : simultaneous sessions
 *               (a newly dial when num(dialing)<num(simult-sessions) )
 */

public class RepeatDial extends MessageableThread {
  /**
   * Default pause in milliseconds between dial attempts; init replaces it with the caller's
   * interval.
   */
  public static final long TIME_INTERVAL = 5000L;
  /**
   * Default cap on held sessions; init replaces it with the caller's value.
   */
  public static final int SIMUL_SESSIONS = 32;
  public SIPclient client;
  public String urlTarget;
  public long timeInterval;
  public int simSession;
  public int cntSession;
  public int totalSession;

  public long timeStart;
  public boolean bIncrementUrl;

  public ArrayList arrHandler;


  /// constructor
  public RepeatDial(SIPclient client, String target, long interval, int simSessions, int totalSession) {
    super();
    this.client = null;
    this.urlTarget = null;
    this.timeInterval = TIME_INTERVAL;
    this.simSession = SIMUL_SESSIONS;
    this.cntSession = 0;
    this.totalSession = 0;
    this.timeStart = 0;
    this.bIncrementUrl = false;

    arrHandler = new ArrayList();

    init(client, target, interval, simSessions, totalSession);
  }

  public void init(SIPclient client, String target, long interval, int simSessions, int totalSession) {
    this.client = client;
    this.urlTarget = target;
    this.timeInterval = interval;
    this.simSession = simSessions;
    this.totalSession = totalSession;
  }

  public void run() {
    int sid = 0;
    InviteHandler handler = null;
    this.timeStart = System.currentTimeMillis();
    try {
      for( ; isRunning(); ) {
        // A totalSession of 0 means no limit. Otherwise the loop stops once that many dials have
        // been made.
        if( totalSession != 0 && totalSession <= cntSession ) {
          break;
        }
        // When the window is full, the oldest session is dropped and hung up if still off-hook.
        // This frees a slot for a new dial in the same pass. With 5000 ms and 32 sessions, the
        // first hang-up comes about 160000 ms after start.
        if( arrHandler.size() >= simSession ) {
          // close
          handler = (InviteHandler)arrHandler.get(0);
          arrHandler.remove(0);
          if( handler.isOffHook() ) {
            handler.doOnHook();
          }
        }
        if( arrHandler.size() < simSession ) {
          // new session
          sid = (int)client.doOffHook();
          handler = (InviteHandler)client.getHandler(sid);
          // The count is raised before dialing, so the first numbered target gets suffix 1, e.g.
          // "user1".
          this.cntSession++;
          if( this.bIncrementUrl ) {
            handler.doDial( this.urlTarget + this.cntSession );
          }
          else {
            handler.doDial( this.urlTarget );
          }
          arrHandler.add(handler);
        }
        sleep(this.timeInterval);
      }
    }
    catch(Throwable e) {
      // Any throwable ends the thread. It is logged with the last sid and call-id, and a failure
      // while logging is ignored.
      try {
        StringBuffer sb = new StringBuffer();
        sb.append("exception: at sid=").append(sid);
        if( handler!=null ) {
          sb.append("  callid=").append(handler.callid);
        }
        sb.append('\n').append(Logging.getExceptionMessage(e));
        client.log.println( sb.toString() );
      }
      catch(Throwable e0) {}
    }
  }

  // phrase as report
  public String makeReport() {
    long timeLen = System.currentTimeMillis() - this.timeStart;
    StringBuffer sb = new StringBuffer();
    sb.append("url-target     = ").append(this.urlTarget);
    sb.append("\ninterval       = ").append(this.timeInterval);
    sb.append("\nsimult-session  = ").append(this.simSession);
    sb.append("\nactive-session = ").append(this.arrHandler.size());
    sb.append("\ncnt-session  = ").append(this.cntSession);
    sb.append("\ntime-length    = ").append(timeLen).append(" as ").append(StrDate.timeLength(timeLen));
    // A timeInterval of 0 makes this division throw ArithmeticException.
    sb.append("\nlength/intervl = ").append(timeLen/this.timeInterval);
    sb.append('\n');
    return sb.toString();
  }
}
