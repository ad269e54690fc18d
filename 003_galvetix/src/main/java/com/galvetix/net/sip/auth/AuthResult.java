package com.galvetix.net.sip.auth;

//
// 認証結果
//
public class AuthResult {

	public static final int RESULT_AUTHORIZED = 0; // 認証OK
	public static final int RESULT_UNAUTHORIZED = 1; // 認証NG
	public static final int RESULT_INVALID_AUTHINFO = 2; // パケットヘッダの構文不正
	public static final int RESULT_RECORD_NOT_FOUND = 3; // ユーザレコード未登録
	public static final int RESULT_POLICY_OFFENSE = 4; // 認証ポリシ違反
	public static final int RESULT_OTHER_ERROR = 99; // その他の異常
	//
	public int result = -1; // 認証結果（以下)
	public AuthParam param = null; // 解析したパラメータ
	public String password = null; // 認証時利用した sipでパスワード
	public int policyOffense = 0; // RESULT_POLICY_OFFENSE時の 違反コード

}
