/*
 * Keeps the DTMF digits received on a call, together with a stop flag and a result code, and lets
 * a thread wait for them. addDtmf appends a digit, sets stop with result 1 when the digit is
 * outside the non-stop set, and wakes a waiter. waitForEvent returns the result at once if stop is
 * already set, and otherwise after its wait. initializeDtmfBuffer resets the state, and so does
 * popOneDtmf when it empties the buffer.
 */
package com.galvetix.tel;

import com.galvetix.lite.StrBuf;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPhandler;

/**
 * <BR>[概 要] I/Oに関するイベントのためのクラスです。
 * <BR>[説 明] 
 * 		このクラスは、host側の窓口と通話部分でイベントをやり取りするため、操作の終了や再生時のDTMFの
 * 		通知などを受け渡します。
 */
public class SimpleTelephoneEventManager implements TelephoneEventManager {
	protected StrBuf sbDtmf = new StrBuf();
	protected String strNonStopDtmfs = "";
	protected boolean bStop = false;
	protected int nResult = 0;

	/*
	 *	バッファをリセットします。
	 */
	public synchronized StrBuf initializeDtmfBuffer() {
		StrBuf s = sbDtmf;
		sbDtmf = new StrBuf();
		bStop = false;
		nResult = 0;
		return s;
	}
	/*
	 *	中断しないDTMFを取得します。
	 */
	public synchronized String getNonStopDtmfs() {
		return strNonStopDtmfs;
	}
	/*
	 *	中断しないDTMFを設定します。
	 */
	public synchronized void setNonStopDtmfs(
		String strNonStop,
		boolean bCheckDtmf) {
		strNonStopDtmfs = strNonStop;
		bStop = false;
		if (bCheckDtmf) {
			for (int n = 0; n < sbDtmf.length(); n++) {
				if (strNonStopDtmfs.indexOf(sbDtmf.charAt(n)) < 0) {
					nResult = 1;
					bStop = true;
				}
			}
		}
	}
	/*
	 *	DTMFを追加します。
	 *	@param ch DTMFの文字
	 */
	public synchronized boolean addDtmf(char ch, String encoding) {
		sbDtmf.append(ch);
		// With the non-stop set "*#", a 1 stops the operation while a * is only buffered.
		if (strNonStopDtmfs.indexOf(ch) < 0) {
			nResult = 1;
			bStop = true;
		}
		// Non-stop digits wake the waiter too, so waitForEvent can return 0 before any stop digit
		// arrives.
		notify();
		return bStop;
	}
	/*
	 *	DTMFバッファを取得します。
	 */
	public synchronized StrBuf getDtmfBuffer() {
		return new StrBuf(sbDtmf.length()).append(sbDtmf.toString());
	}
	/*
	 *	DTMFバッファから１文字取り出して削除します。
	 */
	public synchronized char popOneDtmf() {
		char c = sbDtmf.removeCharAt(0);
		if (sbDtmf.length() == 0) {
			bStop = false;
			nResult = 0;
		}
		return c;
	}
	/*
	 *	イベントの終了を待ちます。
	 */
	public synchronized int waitForEvent(long nMillis) {
		try {
			if (bStop) {
				bStop = false;
				return nResult;
			}
			// A zero timeout waits until notified; an interrupt ends the wait early and the
			// current result is returned.
			wait(nMillis);
			bStop = false;
		} catch (InterruptedException ex) {
		}
		return nResult;
	}
	/*
	 *	処理が中断されたかどうか判断します。
	 */
	public boolean isStop() {
		return bStop;
	}
	/*
	 *	結果を返します。
	 */
	public int getResult() {
		return nResult;
	}
	public synchronized void disconnected() {
	}
	public synchronized void phoneAction(PhoneAction p) {
	}
	public void eventEndTalking(SIPhandler h) {
	}
}
