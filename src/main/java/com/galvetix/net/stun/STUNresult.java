package com.galvetix.net.stun;

import com.galvetix.net.AddrPort;

/**
 * STUN の情報を含むクラス
 */

public class STUNresult {

	/** ローカルポート */
	public int port = 0;

	/** 送出の際のポート＋アドレス */
	public AddrPort apMapped = null;

	/** サーバポート＋アドレス */
	public AddrPort apServer = null;

	/** 更新時刻 (msec) */
	public long update = 0;

}
