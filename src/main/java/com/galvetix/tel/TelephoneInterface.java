/*
 * Contract for one telephone line: lifecycle, calling, playback, recording, DTMF input, speech
 * recognition and call information. Provider creates implementations by class name through a
 * no-argument constructor. Before storing each one, it calls init with that line's own properties
 * and with itself, and Provider.closeAllTelephone later calls close on each. Result constants come
 * from CoreResult.CoreResultCode, and Status holds the line-state values for getStatus.
 */
package com.galvetix.tel;

import com.galvetix.lite.StrBuf;
import com.galvetix.netutil.FileCache;

import java.util.List;
import java.util.Properties;

public interface TelephoneInterface extends CoreResult.CoreResultCode {
	/**
	 * CLOSED is -1 and IDLE is 0, while the active states run from CONNECT at 1 to RINGING at 4.
	 */
	static public interface Status {
		/** 閉じているか初期化していない状態 */
		static final public int CLOSED = -1;
		/** 使用可能な状態 オープンしているが 動作中でない 受信も発信もしない状態 */
		static final public int IDLE = 0;
		/** 接続中 */
		static final public int CONNECT = 1;
		/** 回線は確保してあるが、まだ接続されていない状態 */
		static final public int WAITCALL = 2;
		/** 通話中 */
		static final public int CALL = 3;
		/** 呼び出し中 */
		static final public int RINGING = 4;
	}

	/**
	 * Receives the line's properties with the lineN. prefix removed, plus workdir when the
	 * provider's properties have one.
	 */
	public abstract void init(Properties prop, Provider p);
	public abstract boolean open();
	public abstract boolean isOpened();
	public abstract void close();

	public abstract int call(CallParam c);
	public abstract int waitCall(int millisec);

	public abstract int waitAnswerCall(int millisec);

	public abstract int waitSpeak();
	public abstract void setMaxConnectingTime(int millisec);
	public abstract void dropCall();
	public abstract PlayResult play(PlayParam config);
	public abstract int record(RecordParam config);
	public abstract int sendSignals(String signal);
	/**
	 *	DTMF入力をバッファ内から取り出します。
	 */
	public abstract InputResult getInput(InputParam p);
	/**
	 *	DTMFの入力ベッファを返します。
	 */
	public abstract StrBuf clearDTMF();
	/**
	 *	DTMFのベッファ内から１文字取得してバッファから取り除きます。
	 */
	public abstract char popOneDTMF();
	public abstract void clearInput();

	//
	//	音声認識
	//	
	public abstract int startRecognition(RecognitionParam param);
	public abstract void clearRecognition();

	public abstract CallInfo getCallInfo();

	public abstract int getStatus();
	public abstract String getStatusString();
	public abstract String getError();
	public abstract void clearError();
	public abstract String getProperty(String key);

	/**
	 *	文法を生成します。
	 */
	public abstract Grammar createGrammar(List grammarFileList);
	/**
	 *	文法を生成します。
	 */
	public abstract Grammar createGrammar(String grammarFile, FileCache fc);

	/**
	 *	プロパティのセットを行います。
	 */
	public abstract void setCallProperty(String key, String value);

	/**
	 *	中断しないｄｔｍｆを取得します。
	 */
	public abstract String getNonStopDtmfs();
	/**
	 *	中断しないｄｔｍｆを設定します。
	 */
	public abstract void setNonStopDtmfs(String s);
	/**
	 *	全てのＤＴＭＦを含む音声の検知を中断します。
	 *	ＤＴＭＦや音声ファイルよりも文法による音声認識の機能設定を優先させます。
	 */
	public abstract void prevent();
	
	public abstract void setCallEventListener(CallEventListener l);
}
