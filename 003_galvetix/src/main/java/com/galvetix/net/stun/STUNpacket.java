package com.galvetix.net.stun;

import com.galvetix.net.AddrPort;
import com.galvetix.str.StrUtil;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * STUN メッセージのクラス<br>
 * パケットの構成とメソッドを提供する。<br>
 *
 * RFC3489: 11.2 Binding Request
 *
 *  <pre>
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |0 0|     STUN Message Type     |         Message Length        |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |                         Transaction ID                        |
 *    |                                                               |
 *    |                                                               |
 *    |                                                               |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public class STUNpacket {

	/** サーバのデフォルトポート (設定のないときに使用されるdefault value; 3478) */
	public static final int STUN_PORT = 3478;

	/** 受信バッファのサイズ */
	public static final int PACKET_SIZE = 100;

	/** STUNパケットのメッセージタイプ: バインドリクエスト */
	public static final short MT_BIND_REQ = (short)0x0001;
	/** STUNパケットのメッセージタイプ: バインド成功時のレスポンス */
	public static final short MT_BIND_RES = (short)0x0101;
	/** STUNパケットのメッセージタイプ: バインド失敗時のレスポンス */
	public static final short MT_BIND_ERR_RES = (short)0x0111;
	/** STUNパケットのメッセージタイプ: 共有シークレットリクエスト */
	public static final short MT_SH_SEC_REQ = (short)0x0002;
	/** STUNパケットのメッセージタイプ: 共有シークレットリクエストでシークレット返却のレスポンス */
	public static final short MT_SH_SEC_RES = (short)0x0102;
	/** STUNパケットのメッセージタイプ: 共有シークレットリクエストでエラー返却のレスポンス */
	public static final short MT_SH_SEC_ERR_RES = (short)0x0112;

	/** トランザクションID長 (16 byte) */
	public static final int LEN_TRANS_ID = 16;


	////////////////////////////////////////////////////////////////////////
	//
	//  メンバ変数
	//
	////////////////////////////////////////////////////////////////////////

	/** メッセージタイプ: bit 0-1 must be zero */
	public short msgType = 0x0000;

	/** 
	* transaction IDs
	*  - replies to a request copy last 128 bits
	*  - STUN client should use a randomly-chosen value
	 */
	public byte[] tranID = null;

	/** アトリビュート */
	public ArrayList listAttr = null;

	////////////////////////////////////////////////////////////////////////
	//
	//  メソッド
	//
	////////////////////////////////////////////////////////////////////////

	/**
    * ランダムなトランザクションID付きのコンストラクタ。
    * 使い方の例を下記に示す。
    *
    * STUNpacket pack = new STUNpacket(STUNpacket.MT_BIND_REQ);
    * byte[] buff = pack.getData();
    * @param msgType メッセージタイプ
    * @see #getData()
	 */
	public STUNpacket(short msgType) throws Exception {
		this(msgType, null);
	}

	/**
    * トランザクションIDを直接呼出元で、セットするときのコンストラクタ。
    * 使い方の例を下記に示す。
    *
	 * SecureRandom secRand =
	 *    SecureRandom.getInstance("SHA1PRNG", "SUN")
	 * byte[] a = new byte[STUNpacket.LEN_TRANS_ID];
	 * secRand.nextBytes(a)
    * STUNpacket pack = new STUNpacket(STUNpacket.MT_BIND_REQ, a);
    * byte[] buff = pack.getData();
    *
	 * @param msgType メッセージタイプ
    * @param tranID  トランザクションID(16byte 固定長)
    * @see #getData()
    */
	public STUNpacket(short msgType, byte[] tranID) throws Exception {

		// メッセージの処理タイプによるチェック
		if (msgType < MT_BIND_REQ || msgType > MT_SH_SEC_ERR_RES) {
			throw new STUNexception(
				"Invalid message type : "+ msgType);
				
		}
		this.msgType = msgType;

		// 引数の ID の長さのチェック
		if (tranID != null && tranID.length == LEN_TRANS_ID) {
			// 正常な場合は値セット
			this.tranID = tranID;
		}
		else {
			// 不正な場合はランダム値生成
         this.tranID = new byte[LEN_TRANS_ID];
         SecureRandom rand = new SecureRandom();
			rand.nextBytes(this.tranID);
		}
	}

	/**
	 * バイト配列の値を解析する
	 * @param buff  元のバイト配列
	 */
	public STUNpacket(byte[] buff) throws Exception {

		// メッセージタイプのチェック
		msgType =
			(short)(
			((int)buff[0] & 0x00ff) << 8 |
			((int)buff[1] & 0x00ff) );
		if (msgType < MT_BIND_REQ || msgType > MT_SH_SEC_ERR_RES) {
			throw new STUNexception(
				"Invalid message type : "+ msgType);
		}

		// メッセージ(の一部)長
		short size =
			(short)(
			((int)buff[2] & 0x00ff) << 8 |
			((int)buff[3] & 0x00ff) );

		// トランザクションID
		tranID = new byte[LEN_TRANS_ID];
		System.arraycopy(buff, 4, tranID, 0, LEN_TRANS_ID);

		// アトリビュート
		if (size > 0) {
			listAttr = new ArrayList(3);
			int pos = 0;
			while (true) {
				Attribute attr = new Attribute(buff, 20+pos);
				listAttr.add(attr);
				pos += (attr.length & 0xFFFF) + 4;
				if (pos >= size) {
					break;
				}
			}
		}
	}

	/**
	 * 送出したリクエストと受信したレスポンスの
    * パケットのトランザクションIDが一致するかを調べる。
	 */
	public boolean isSameTranID(STUNpacket pack) {

		for (int i = 0; i < LEN_TRANS_ID; i++) {
			if (tranID[i] != pack.tranID[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * バイト配列にパケットの内容を書き込む。
	 */
	public byte[] getData()
	{
		byte[] buff;
		int attrSize = 0;
		int countAttr = listAttr == null ? 0 : listAttr.size();
		if (countAttr == 0) {
			buff = new byte[LEN_TRANS_ID + 4];
		}
		else {
			for (int i = 0; i < countAttr; i++) {
				Attribute a = (Attribute)listAttr.get(i);
				attrSize += a.length + 4;
			}
			buff = new byte[LEN_TRANS_ID + 4 + attrSize];
		}
		buff[0] = (byte)(msgType >> 8 & 0x00ff);
		buff[1] = (byte)(msgType & 0x00ff);
		buff[2] = (byte)(attrSize >> 8 & 0x00ff);
		buff[3] = (byte)(attrSize & 0x00ff);

		System.arraycopy(tranID, 0, buff, 4, LEN_TRANS_ID);
		if (countAttr > 0) {
			int pos = 20;
			for (int i = 0; i < countAttr; i++) {
				Attribute a = (Attribute)listAttr.get(i);
				a.getData(buff, pos);
				pos += a.length + 4;
			}
		}
		return buff;
	}

	/**
	 * AT_MAPPED_ADDRESS などの AddrPort を内容に持つアトリビュートのアドレスポートを取得する。
	 * @param atType アトリビュートのタイプ
	 * @return アトリビュートのデータ中のアドレスポート
	 */
	public AddrPort getAddrPort(short atType)
	{
		Attribute attr;
		int countAttr = listAttr == null ? 0 : listAttr.size();
		for (int i = 0; i < countAttr; i++) {
			attr = (Attribute)listAttr.get(i);
			if (atType == attr.type && attr.value != null) {
				AttrAddress a = (AttrAddress)attr.value;
				return a.addrport;
			}
		}
		return null;
	}

	/**
	 * パケットの内容をダンプする。
	 * @return ダンプ文字列
	 */
	public String dump()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("================================\n");
		sb.append("msg-type = 0x0").append(Integer.toHexString(msgType))
			.append('\n');
		sb.append("tran-ID = ").append(StrUtil.bytes2String(tranID))
			.append('\n');

		if (listAttr != null && listAttr.size() > 0) {
			int size = listAttr.size();
			for (int i = 0; i < size; i++) {
				Attribute attr = (Attribute)listAttr.get(i);
				sb.append(attr.dump());
			}
		}
		sb.append("================================\n");
		return sb.toString();
	}

}
