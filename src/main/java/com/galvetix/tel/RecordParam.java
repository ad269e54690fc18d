package com.galvetix.tel;

/**
 * <BR>[概 要] 録音のパラメータクラスです。
 * <BR>[説 明] 録音ファイル名と停止時間を保持します。
 */
public class RecordParam {
	/**
	 * File name and stop timeout in milliseconds, stored as given without checks.
	 */
	protected String strRecordFile;
	protected int nTimeoutMills;

	/**
	 * コンストラクタです
	 * @param fname 録音をするファイル名
	 * @param timeout 終了待ち時間[ms]
	 */
	public RecordParam(String fname, int timeout) {
		strRecordFile = fname;
		nTimeoutMills = timeout;
	}

	/**
	 *	録音ファイル名を返します。
	 */
	public String getRecordFileName() {
		return strRecordFile;
	}

	/**
	 *	録音ファイルの停止時間を返します。
	 */
	public int getTimeout() {
		return nTimeoutMills;
	}
}
