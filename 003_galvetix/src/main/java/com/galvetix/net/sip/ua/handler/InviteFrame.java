package com.galvetix.net.sip.ua.handler;

public abstract class InviteFrame extends ReferFrame
{
  // ********************************************************************************
  //  constants
  // ********************************************************************************

  // session status
  public static final int PHASE_ON_HOOK   = 0;
  /**
   * Phase values follow call progress from on-hook (0) to done (6). Each TIMEOUT constant below
   * belongs to the phase with the same name.
   */
  public static final int PHASE_OFF_HOOK  = 1;
  public static final int PHASE_INVITING  = 2;
  public static final int PHASE_RINGING   = 3;
  public static final int PHASE_TALKING   = 4;
  public static final int PHASE_BYE       = 5;
  public static final int PHASE_DONE      = 6;

  /**
   * This is one more than the highest phase value (PHASE_DONE is 6), so it can size tables indexed
   * by phase.
   */
  public static final int MAX_PHASE       = 7;

  // TIMEOUT value of each phase (msec)
  public static final long TIMEOUT_OFF_HOOK = 60000;  // timeout value for PHASE_OFF_HOOK (=60sec)
  public static final long TIMEOUT_INVITING = 60000;  // timeout value for PHASE_INVITING (=60sec)
  public static final long TIMEOUT_RINGING  = 1200000;  // timeout value for PHASE_RINGING (=20min)
  /**
   * Zero disables the phase timeout, so a call may stay in PHASE_TALKING indefinitely.
   */
  public static final long TIMEOUT_TALKING  = 0;  // timeout value for PHASE_TALKING ( 0 mean not have timeout )
  public static final long TIMEOUT_BYE      = 60000;  // timeout value for PHASE_BYE (=60sec)
  public static final long TIMEOUT_DONE     = 60000;  // timeout value for PHASE_DONE (=60sec)

  // DTMF type definition

  /** DTMF dialpad code encoding via RTP as RFC2833 payload */
  public static final int DTMF_MODE_RFC2833          = 0;
  /** DTMF dialpad code encoding via SIP-INFO method as 'Signal/DTMF relay' content */
  public static final int DTMF_MODE_INFO_DTMF_RELAY  = 1;
  /** DTMF dialpad code encoding via SIP-INFO method as Vega proprietary */
  public static final int DTMF_MODE_INFO_VEGA        = 2;
  /** DTMF dialpad code encoding via SIP-INFO method as 'text/plain' content */
  public static final int DTMF_MODE_INFO_TEXT        = 3;
  /** DTMF dialpad code sent in-band within the audio stream */
  public static final int DTMF_MODE_IN_BAND          = 4;
  /** DTMF dialpad code encoding via SIP-INFO method as 'application/dtmf' content */
  public static final int DTMF_MODE_INFO_DTMF        = 5;

}
