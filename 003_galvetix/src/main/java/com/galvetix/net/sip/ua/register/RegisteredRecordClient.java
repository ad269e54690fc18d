package com.galvetix.net.sip.ua.register;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.register.Record;
import com.galvetix.secure.keyring.KeyRecord;

/**
 * コネクション毎の登録状態を保持するクラス
 *
 */
public class RegisteredRecordClient extends Record {

	/**
	 * 登録してないことを示す<code>result</code>値
	 */
	public static final int RESULT_UN_REGISTERED = 0;

	/**
	 * 登録したことを示す<code>result</code>値
	 */
	public static final int RESULT_REGISTERED = 1;

	/**
	 * 登録タイムアウトを示す<code>result</code>値
	 */
	public static final int RESULT_TIMEOUT = 2;

	/**
	 * 登録失敗を示す<code>result</code>値
	 */
	public static final int RESULT_FAIL_RESPONSE = 3;

	/**
	 * 登録認証失敗を示す<code>result</code>値
	 */
	public static final int RESULT_FAIL_AUTH = 4;

	/**
	 * 有効期限切れを示す<code>result</code>値
	 */
	public static final int RESULT_EXPIRED = 5;

	/**
	 * 登録更新（REGISTER再送）に対するサーバの応答が無かった場合の更新間隔
	 */
	public static final long PERIOD_OVERRESEND = 5 * 60 * 1000;

	/**
	 * 登録更新（REGISTER再送）に対するサーバの応答が503Congested等だった場合の更新間隔
	 */
	public static final long PERIOD_CONGESTION = 5 * 60 * 1000;

	/**
	 * 登録更新（REGISTER再送）に対するサーバの応答が（503Congestedを除く）4xx,5xx,6xxレスポンス応答だった場合の更新間隔
	 */
	public static final long PERIOD_ERRORRESEND = 5 * 60 * 1000;

	/**
	 * 登録更新（REGISTER再送）に対するサーバの応答が403 Forbidden/401Unauthorized等認証失敗だった場合の更新間隔
	 */
	public static final long PERIOD_AUTH_FAIL = 30 * 60 * 1000;

	/**
	 * 再送間隔のデフォルト値
	 */
	public static final int RATE_RESEND_INTERVAL = 100;

	/**
	 * registrarへのアウトバウンド送信先指定があった場合そのURLを格納する。
	 */
	public String urlServer = null;

	/**
	 * <code>urlServer</code>が存在した場合それを構成とするアドレスドメイン
	 */
	public AddrPort apServer = null;

	/**
	 * 登録先サーバのアドレス
	 */
	public AddrPort apTarget = null;
	public AddrPort apInterface = null;

	/**
	 * 登録先を特定するコネクション<code>callid</code>
	 */
	public String callid = null;

	public String fromtag = null;

	public String key = null;

	/**
	 * 登録状態を示す結果の格納変数
	 *
	 * @see #RESULT_UN_REGISTERED
	 * @see #RESULT_REGISTERED
	 * @see #RESULT_TIMEOUT
	 * @see #RESULT_FAIL_RESPONSE
	 * @see #RESULT_FAIL_AUTH
	 * @see #RESULT_EXPIRED
	 */
	public int result = RESULT_UN_REGISTERED;

	public int response = 0;

	/**
	 * CSeq値
	 */
	public long cntSeq = 0L;

	/**
	 * update index
	 */
	public int cntUpdate = 1;

	/**
	 * resend counter
	 */
	public int cntResend = 0;

	/**
	 * 登録期間のデフォルト初期値
	 */
	public long expiresDefault = -1;

	/**
	 * Register送信開始時刻
	 */
	public long timeLastSent = 0L;

	/**
	 * Register次回送信時刻の見込み
	 */
	public long timeNextSent = 0L;

	/**
	 * resend interval
	 */
	public int rateResend = RATE_RESEND_INTERVAL;

	public SIPpacket sippacket = null;

	// server response information
	public int cntChallenge = 0;
	public KeyRecord keyrecLast = null;

	public boolean bAccepted = false;

	/**
	 * Default constructor.
	 */
	public RegisteredRecordClient() {
		super();
	}

	/**
	 * コンストラクタ
	 *
	 * @param urlAlias このClientのユーザ登録に使うIDであるAlias
	 * @param urlOriginal
	 * @param callid 登録先サーバと紐づくCall-ID
	 * @param expires 期限
	 * @param rate 再送間隔
	 * @param urlSrvDomain 登録先サーバ
	 * @param apAddr 登録先サーバのアドレス
	 */
	public RegisteredRecordClient(String urlAlias, String urlOriginal, String callid, long expires, int rate,
			String urlSrvDomain, AddrPort apAddr) {
		super(urlAlias, urlOriginal, callid, expires);
		rateResend = rate;
		// Intervals below 50 are raised to 50, so a rate of 20 is stored as 50.
		if (rateResend < 50) {
			// 再送間隔の最小値
			rateResend = 50;
		}
		// expiresDefault keeps the expires given at construction. Only the default constructor
		// leaves it at -1.
		expiresDefault = expires;
		apTarget = apAddr;
		// A null or blank server leaves urlServer null. apServer is never filled in here.
		if (urlSrvDomain != null) {
			urlSrvDomain = urlSrvDomain.trim();
			if (urlSrvDomain.length() > 0) {
				urlServer = urlSrvDomain;
				// Everything up to and including the first "sip:" is dropped, so " sip:host:5060 "
				// becomes "host:5060" after trimming. A value without "sip:" is kept as trimmed.
				int idx = urlServer.indexOf("sip:");
				if (idx >= 0) {
					urlServer = urlServer.substring(idx + 4);
				}
			}
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param urlAlias このClientのユーザ登録に使うIDであるAlias
	 * @param urlOriginal
	 * @param callid 登録先サーバと紐づくCall-ID
	 * @param expires 期限
	 * @param urlSrvDomain 登録先サーバ
	 * @param apAddr 登録先サーバのアドレス
	 */
	public RegisteredRecordClient(String urlAlias, String urlOriginal, String callid, long expires,
			String urlSrvDomain, AddrPort apAddr) {
		// The default of 100 already satisfies the minimum of 50.
		this(urlAlias, urlOriginal, callid, expires, RATE_RESEND_INTERVAL, urlSrvDomain, apAddr);
	}

	/**
	 * コンストラクタ
	 *
	 * @param urlAlias このClientのユーザ登録に使うIDであるAlias
	 * @param urlOriginal
	 * @param callid 登録先サーバと紐づくCall-ID
	 * @param expires 期限
	 */
	public RegisteredRecordClient(String urlAlias, String urlOriginal, String callid, long expires) {
		// This path sets no server and applies no minimum, so rateResend keeps its initial 100.
		super(urlAlias, urlOriginal, callid, expires);
		expiresDefault = expires;
	}

	/**
	 * コンストラクタ
	 *
	 * @param urlAlias このClientのユーザ登録に使うIDであるAlias
	 * @param urlOriginal
	 * @param expires 期限
	 * @param rate
	 */
	public RegisteredRecordClient(String urlAlias, String urlOriginal, long expires, int rate) {
		super(urlAlias, urlOriginal, expires, rate);
		expiresDefault = expires;
	}

	/**
	 * Resets only the authentication challenge state. Result, sequence and timing fields stay as
	 * they are.
	 */
	public void clearCache() {
		cntChallenge = 0;
		keyrecLast = null;
	}

}
