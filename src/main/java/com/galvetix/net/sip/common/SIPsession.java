/*
 * Session thread that adds an environment, a per-session log and a SessionPhase to SIPthread;
 * changePhase updates the phase and then interrupts the pending receive so the thread reacts to
 * the change.
 */
package com.galvetix.net.sip.common;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

/**
 *  セッション処理用スレッド
 */
public class SIPsession extends SIPthread
{
	
	public static final int SIDE_CALL_SOURCE      = 0;
	public static final int SIDE_CALL_DESTINATION = 1;
	
	public static final int HOOK_OFF = 0;
	public static final int HOOK_ON  = 1;
	
	/**
	 * 環境設定アクセス
	 */
	public  Envrnmt env = null;
	
	/**
	 * セッション毎のログ情報
	 */
 	public  Logging logSession = null;
 	
 	public  SessionPhase ssphase = null;
	
	
	public void cleer()
	{
		env        = null;
		logSession = null;
		ssphase	   = null;
		super.clear();
	}
	

	

	/**
	 * フェーズを変更し、受信待ちを中断する
	 */
	public void changePhase(int phase)
	{
	  // With no SessionPhase the call does nothing, and no receive is interrupted either.
	  if( ssphase != null )
	  {
        ssphase.changePhase(phase);
        interruptReceive();
      }
	}
	
	public SessionPhase getSessionPhase()
	{
		return ssphase;
	}
    
    public static int getOppositeSide(int side)
    {
        int sideOpposite;
        // Any value other than SIDE_CALL_SOURCE, including invalid ones, yields SIDE_CALL_SOURCE.
        if( side == SIDE_CALL_SOURCE )
          sideOpposite = SIDE_CALL_DESTINATION;
        else
          sideOpposite = SIDE_CALL_SOURCE;
        return sideOpposite;
    }
	
}
