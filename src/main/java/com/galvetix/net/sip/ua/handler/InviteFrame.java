/*
 * Declares the constants of an INVITE dialog and adds no behaviour to the REFER handling it
 * extends. It holds ordered call phase numbers from on-hook to done, a timeout in milliseconds for
 * each phase, and integer codes for the ways DTMF digits can be sent.
 */
package com.galvetix.net.sip.ua.handler;

/**
 * The INVITE Frame provides INVITE's Dialog
 */
public abstract class InviteFrame extends ReferFrame {

  // PHASE
  public static final int PHASE_ON_HOOK = 0;
  /**
   * Each phase is the previous one plus one, so declaration order fixes the numbering: on-hook 0,
   * off-hook 1, inviting 2, ringing 3, talking 4, bye 5, done 6.
   */
  public static final int PHASE_OFF_HOOK = PHASE_ON_HOOK + 1;
  public static final int PHASE_INVITING = PHASE_OFF_HOOK + 1;
  public static final int PHASE_RINGING = PHASE_INVITING + 1;
  public static final int PHASE_TALKING = PHASE_RINGING + 1;
  public static final int PHASE_BYE = PHASE_TALKING + 1;
  public static final int PHASE_DONE = PHASE_BYE + 1;
  /**
   * MAX_PHASE is one past PHASE_DONE, so it equals 7, the number of phases.
   */
  public static final int MAX_PHASE = PHASE_DONE + 1;

  // OFFHOOK TIMEOUT: 1 min
  public static final long
      TIMEOUT_OFF_HOOK = (long)60*1000;

  // INVITING TIMEOUT: 1 min
  public static final long
      TIMEOUT_INVITING = (long)60*1000;

  // RINGING TIMEOUT: 20 min
  public static final long
      TIMEOUT_RINGING = (long)60*20*1000;

  // TALKING TIMEOUT: no timeout
  public static final long
      TIMEOUT_TALKING = (long)0*1000;

  // BYE TIMEOUT: 1 min
  public static final long
      TIMEOUT_BYE = (long)60*1000;

  // DONE TIMEOUT: 1 min
  public static final long
      TIMEOUT_DONE = (long)60*1000;

  // DTMF
  public static final int DTMF_MODE_RFC2833 = 0;
  /**
   * DTMF mode codes run from 0 to 6 and are all distinct.
   */
  public static final int DTMF_MODE_INFO_DTMF_RELAY = 1;
  public static final int DTMF_MODE_INFO_VEGA = 2;
  public static final int DTMF_MODE_INFO_TEXT = 3;
  public static final int DTMF_MODE_IN_BAND = 4;
  public static final int DTMF_MODE_INFO_DTMF = 5;
  public static final int DTMF_MODE_INFO_DTMF2 = 6;
}
