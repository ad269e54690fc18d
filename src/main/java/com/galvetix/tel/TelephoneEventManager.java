/*
 * Declares the DTMF buffer, non-stop digit set, event wait and call-event callbacks that
 * SimpleTelephoneEventManager implements for the telephone I/O operations.
 */
package com.galvetix.tel;

import com.galvetix.lite.StrBuf;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPhandler;

/**
 * <BR>[概 要] I/Oオペレーションに関する、イベントの受信インターフェースです。
 * <BR>[説 明] 通話、再生、録音の各操作にイベントオブジェクトを渡すインターフェースです。
 */
public interface TelephoneEventManager {
	public abstract StrBuf initializeDtmfBuffer();
	public abstract void setNonStopDtmfs(String s, boolean bCheckDtmf);
	public abstract String getNonStopDtmfs();
	public abstract boolean addDtmf(char ch, String encoding);
	public abstract StrBuf getDtmfBuffer();
	public abstract char popOneDtmf();
	/**
	 * In SimpleTelephoneEventManager this returns the current result code, where 1 follows a digit
	 * outside the non-stop set.
	 */
	public abstract int waitForEvent(long nMillis);
	public abstract boolean isStop();
	public abstract int getResult();
	public abstract void disconnected();
	public abstract void phoneAction(PhoneAction p);
	public abstract void eventEndTalking(SIPhandler h);
}
