package com.galvetix.net.stun;

import com.galvetix.str.StrDate;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * STUN のローカルポートと送出アドレスポートのキャッシュ
 * ローカルポートをキーとして STUNresult を格納する。<br>
 * 保持時間内に同じポートを使用する場合は
 * 再度の STUN 通信は行わない (設定無しのデフォルトは 10 分)。
 */

public class STUNcacheTable extends Hashtable {
	/** キャッシュ保持時間のデフォルト値 (msec; 10 min) */
	public static final int TIME_INTERVAL = 10 * 60 * 1000;

	/** 期限切れチェックを行う件数の閾値;300を超えたらチェックする */
	public static final int CACHE_REFRESH_THRESHOLD = 300;

	/** キャッシュ保持時間 (msec) */
	public long interval = TIME_INTERVAL;

	/**
	 * 指定ローカルポートに対応するキャッシュを取得する。
	 * @param port      取得対象のUDPポート
	 * @return 取得したキャッシュ。無ければnull。
	 */
	STUNresult get(int port) {

		Integer key = new Integer(port);
		STUNresult o = (STUNresult)(super.get(key));
		if (o != null) {
			if (o.update + interval > System.currentTimeMillis()) {
				return o;
			}
			else {
				// 古いキャッシュは削除
				super.remove(key);
			}
		}
		return null;
	}

	/** 指定portのSTUNresultを削除 */
	STUNresult remove(int port) {
		return (STUNresult)super.remove(new Integer(port));
	}

	/**
	 * 指定ローカルポートに対応するキャッシュを登録する。
	 * 登録前に期限切れのキャッシュを削除する。
	 * @param port      登録対象のUDPポート
	 * @param result    対応する情報
	 */
	STUNresult put(int port, STUNresult result) {

		this.refreshCache();

		return (STUNresult)super.put(new Integer(port), result);
	}

	/** すべてのキャッシュをチェックし, 
	 * 期限切れの古いものがあれば削除する。
	 */
	public void refreshCache() {

		if (super.size() <= CACHE_REFRESH_THRESHOLD) {
			return;
		}
		// only after table size has exceeded THRESHOLD
		long now = System.currentTimeMillis();
		Enumeration e = super.elements();
		while (e.hasMoreElements()) {
			STUNresult r = (STUNresult)e.nextElement();
			if (r.update + interval < now) {
				super.remove(new Integer(r.port));
			}
		}

		return;
	}

	/**
	 * キャッシュされているポートの表形式リストを得る。
	 */
	public String makeList() {

		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		Enumeration e = super.elements();
		while (e.hasMoreElements()) {
			STUNresult r = (STUNresult)e.nextElement();
			long limit = r.update + interval - now;
			if (limit < 0) {
				super.remove(new Integer(r.port));
			}
			else {
				sb.append(r.port).append(" = ");
				sb.append(r.apMapped.toString());
				sb.append(" (").append(StrDate.timeLength(limit)).append(")\n");
			}
		}
		return sb.toString();
	}
}
