/*
 * Finds the address and port a NAT maps a local UDP port to. It sends a STUN Binding Request to
 * the configured server and reads MAPPED-ADDRESS from the response whose transaction ID matches.
 * Each resolve variant checks cacheTable per local port first, returns null if no server is set,
 * then calls resolveSub. In MODE_RECV resolveSub reads the socket itself; in MODE_PUT the code
 * that reads the socket must pass packets to static put(), which hands them to receive() through
 * the shared static hashRecvPacket. Repeated failed exchanges stop further queries for
 * cacheTable.interval.
 */
package com.galvetix.net.stun;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;

/**
 * STUN 送信アドレスポートの取得
 * <pre>
 * STUN(Simple Traversal of UDP through NATs) は RFC3489 参照<br>
 * 
 * 取得結果はローカルポートごとにキャッシュされ、
 * 保持時間内であれば新規の取得はしない。
 * </pre>
 */

public class STUNclient
{
	/** socket receive mode */
	public static final int MODE_RECV = 0;
	/** wait for packets registered via put() */
	public static final int MODE_PUT = 1;

	/** 初回送出後に応答がない場合の最大再送回数 (net.stun.resend) */
	public static final int RESEND_MAX_COUNTER = 5;

	/** タイムアウト時間のデフォルト値 [1/1,000 sec] (net.stun.timeout) */
	public static final int TIME_OUT = 1000;

	/** これを超えて連続で応答がなければSTUNサーバをダウンとみなす */
	public static final int STUN_SV_DOWN_THRESHOLD = 5;

	/** パラメータ */
	Envrnmt env = null;

	/** STUNサーバアドレス(nullのときにSTUN機能を使用しない) */
	public AddrPort apStunSv = null;

	/** STUNの結果のキャッシュのテーブル */
	public STUNcacheTable cacheTable = new STUNcacheTable();

	/** 受信したパケット */
	static Hashtable hashRecvPacket = new Hashtable();

	/** 最終更新のローカルポート */
	int portRecent = 0;
	/** 再送の最大回数 */
	int resendCounter = RESEND_MAX_COUNTER;
	/** タイムアウト値 */
	int timeoutSocket = TIME_OUT;
	/** STUNサーバのダウンカウンタ */
	int cntServerDown = 0;
	/** 最後に応答がなかった時刻 (ダウン中のサーバへは cacheTable.interval 経過後に再度問い合わせる) */
	long timeServerDown = 0;

////////////////////////////////////////////////////////////////////////
//
//  メソッド
//
////////////////////////////////////////////////////////////////////////

	public STUNclient(Envrnmt env) throws Exception {
		init(env);
	}
	public void init(Envrnmt env) throws Exception {

		this.env = env;
		String serv = env.getStr("net.stun.server");
		if (serv != null && serv.length() > 0) {
			// Without net.stun.server, apStunSv stays null and the resolve methods return only
			// cached results or null.
			apStunSv = new AddrPort(serv, STUNpacket.STUN_PORT);
		}
		// This interval sets both how long cached entries live and how long a server counted as
		// down is skipped.
		cacheTable.interval = env.getLong(
			"net.stun.interval", STUNcacheTable.TIME_INTERVAL);
		resendCounter = env.getInt(
			"net.stun.resend", RESEND_MAX_COUNTER);
		timeoutSocket = env.getInt(
			"net.stun.timeout", TIME_OUT);
	}

	/** 最新のマッピング状態 */
	public STUNresult resolve() throws Exception {

		// 最後に使用したポートのキャッシュがあればそれを返す
		STUNresult o = cacheTable.get(portRecent);
		if (o != null) {
			return o;
		}

		// キャッシュが無ければ任意のポートで解決する
		return resolve(0);
	}

	/**
	 * 指定ポートで送出する場合のアドレスを解決する。
    * @param port      ローカルポート
    * @return ローカルポートの送出時のアドレス。STUNサーバへの接続エラー時はnull
	 */
	public STUNresult resolve(int port) throws Exception {

		// ローカルポートがすでにある場合は, それに対応するアドレスを取得する
		if (port > 0) {
			// Port 0 skips the cache because binding to 0 gets an ephemeral port; the result is
			// cached under that port.
			STUNresult o = cacheTable.get(port);
			if (o != null) {
				return o;
			}
		}

		// STUNサーバ設定のないときはnullを返す
		if (apStunSv == null) {
			return null;
		}

		// MODE_RECVでは, ソケットから直接STUNパケットを受信・解析する.
		DatagramSocket sock = 
			new DatagramSocket(port, PacketEx.getBindAddress());
		try {
			sock.setSoTimeout(timeoutSocket);
			return resolveSub(sock, MODE_RECV);
		} finally {
			sock.close();
		}
    }

	/**
	 * 指定ソケットに対してマッピングアドレスの送信先・ポートの変換を取得する
    * @param sock      取得対象のソケット
	 */
	public STUNresult resolve(DatagramSocket sock, int mode)
		throws Exception {

		// ローカルポートがすでにある場合は, それに対応するアドレスを取得する
		int port = sock.getLocalPort();
		STUNresult o = cacheTable.get(port);
		if (o != null) {
			return o;
		}

		// STUNサーバ設定のないときはnullを返す
		if (apStunSv == null) {
			return null;
		}

		return resolveSub(sock, mode);
    }

	/**
	 * 指定ソケットに対して、
	 * 送出されるアドレスの送信先・ポートの変換を取得する
    * @param sock      取得対象のソケット
	 * @param mode      STUNパケットの受信モード
	 * - MODE_RECV : ソケットから STUN パケットを受信・解析する
	 * - MODE_PUT  : put() で登録される STUN パケットを待つ
	 */
   STUNresult resolveSub(DatagramSocket sock, int mode)
		throws Exception {

		// With the defaults, after six failed exchanges in a row (count above 5), null is returned
		// without sending until 600000 ms have passed since the last failure.
		if (cntServerDown > STUN_SV_DOWN_THRESHOLD &&
			timeServerDown + cacheTable.interval > System.currentTimeMillis()) {
			return null;
		}

		int port = sock.getLocalPort();

		// リクエストのパケット
		STUNpacket packet = new STUNpacket(STUNpacket.MT_BIND_REQ);

		// リクエストのデータ
		byte[] buffPacket = packet.getData();

		// リクエストのデータグラム
		DatagramPacket reqUDP = new DatagramPacket(
			buffPacket, buffPacket.length,
			apStunSv.inetaddr, apStunSv.port);
		
		// 受信応答
		DatagramPacket resUDP = null;
		STUNpacket resPacket = null;
		if (mode == MODE_RECV) {
			byte[] buffReceive = new byte[STUNpacket.PACKET_SIZE];
			resUDP = new DatagramPacket(buffReceive, buffReceive.length);
		}

		int counter = resendCounter;
		// Storing this as a placeholder lets put() accept packets for the port; receive() treats
		// the placeholder as nothing received yet.
		hashRecvPacket.put(new Integer(port), this);
		try {
		
		while (true) {
			sock.send(reqUDP);
			resPacket = null;
			try {
				if (mode == MODE_RECV) {
					// Timeouts and parse errors are swallowed below and leave resPacket null, so
					// they count as one missed attempt.
					sock.receive(resUDP);
					if (resUDP != null) {
						resPacket = new STUNpacket(resUDP.getData());
					}
				}
				else {
					resPacket = receive(port, timeoutSocket);
				}
			}
			catch (Exception e) {
			}
		
			if (resPacket != null) {
				if (packet.isSameTranID(resPacket)) {
					cntServerDown = 0;
					break;
				}
				// トランザクションIDが異なる応答は再送回数に数えない
				hashRecvPacket.put(new Integer(port), this);
				continue;
			}
			// With resendCounter 5, the fifth missed reply brings counter to 0, so at most five
			// requests are sent before giving up.
			if (--counter <= 0) {
				cntServerDown++;
				timeServerDown = System.currentTimeMillis();
				return null;
			}
		}
		}
		finally {
			// Removing the entry makes put() drop later packets for this port.
			hashRecvPacket.remove(new Integer(port));
		}

		// A matching response without MAPPED-ADDRESS yields null and is not cached.
		AddrPort apMapped = resPacket.getAddrPort(Attribute.AT_MAPPED_ADDRESS);
		if (apMapped == null) {
			return null;
		}
		STUNresult result = new STUNresult();
       result.apMapped = apMapped;
		result.apServer = apStunSv;
		result.port = port;
		result.update = System.currentTimeMillis();

		// Caching here and setting portRecent lets resolve() answer later calls without network
		// traffic.
		cacheTable.put(port, result);
		portRecent = port;
		return result;
	}

	/**
	 * Polls hashRecvPacket until a STUNpacket replaces the placeholder or the timeout passes; with
	 * timeout 1000 it waits about one second.
	 */
	synchronized STUNpacket receive(int port, long timeout)
		throws Exception {

		Integer key = new Integer(port);
		long limit = System.currentTimeMillis() + timeout;
		Object o;
		while (true) {
			if ((o = hashRecvPacket.get(key)) != null &&
				o != this) {
				hashRecvPacket.remove(key);
				return (STUNpacket)o;
			}
			// wait(1) needs this method's monitor and releases it while waiting; put() sends no
			// notify, so the loop checks again about every millisecond.
			wait(1);
			if (limit < System.currentTimeMillis()) {
				break;
			}
		}
		return null;
	}

	/** 登録済みの待ちエントリに対してSTUNパケットを登録する */
	public static void put(int port, DatagramPacket recv)
		throws Exception {
		
		Integer key = new Integer(port);
		// A packet is stored only while a waiter is registered for the port; a buffer whose
		// message type is out of range throws here.
		if (hashRecvPacket.get(key) != null) {
			hashRecvPacket.put(key, new STUNpacket(recv.getData()));
		}
	}

	/**
	 * 指定ローカルポートに対するアドレスをキャッシュに登録する
    * @param port      ローカルポート
    * @param apMapped  ポート＋アドレスのマッピング
	 */
	public void cachePut(int port, AddrPort apMapped) throws Exception {

		// apServer stays null because this entry is set by the caller, not obtained from a server.
		STUNresult result = new STUNresult();
		result.apMapped = apMapped;
		result.apServer = null;
		result.port = port;
		result.update = System.currentTimeMillis();

		cacheTable.put(port, result);
		portRecent = port;
	}
}
