package com.galvetix.net.stun;

/**
 * STUN メッセージのアトリビュート
 *
 * <pre>
 * messageヘッダーの次にあるアトリビュート領域以下に設定
 * （サンプルはFamily:IPv4のみ対応）<br>
 * 
 * RFC3489: 11.2
 *  o 0x0001 : MAPPED-ADDRESS
 *  o 0x0002 : RESPONSE-ADDRESS
 *  o 0x0003 : CHANGE-REQUEST
 *  o 0x0004 : SOURCE-ADDRESS
 *  o 0x0005 : CHANGED-ADDRESS
 *  o 0x0006 : USERNAME
 *  o 0x0007 : PASSWORD
 *  o 0x0008 : MESSAGE-INTEGRITY
 *  o 0x0009 : ERROR-CODE
 *  o 0x000A : UNKNOWN-ATTRIBUTES
 *  o 0x000B : REFLECTED-FROM
 * 
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |             Type              |            Length             |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */

public class Attribute {

	/** Attribute Type: Mapped Address */
	public static final short AT_MAPPED_ADDRESS = 1;
	/** Attribute Type: Response Address */
	public static final short AT_RESPONSE_ADDRESS = 2;
	/** Attribute Type: Change Request */
	public static final short AT_CHANGE_REQUEST = 3;
	/** Attribute Type: Source Address */
	public static final short AT_SOURCE_ADDRESS = 4;
	/** Attribute Type: Changed Address */
	public static final short AT_CHANGED_ADDRESS = 5;
	/** Attribute Type: User Name */
	public static final short AT_USERNAME = 6;
	/** Attribute Type: Password */
	public static final short AT_PASSWORD = 7;
	/** Attribute Type: Message Integrity */
	public static final short AT_MESSAGE_INTEGRITY = 8;
	/** Attribute Type: Error Code */
	public static final short AT_ERROR_CODE = 9;
	/** Attribute Type: Unknown Attributes */
	public static final short AT_UNKNOWN_ATTRIBUTES = 10;
	/** Attribute Type: Reflected From */
	public static final short AT_REFLECTED_FROM = 11;

	/** アトリビュートタイプ (2 byte) */
	public short type = 0x00;
	/** アトリビュートデータの長さ (2 byte) */
	public short length = 0x00;
	/** アトリビュートの値 */
	public AttrValue value = null;

////////////////////////////////////////////////////////////////////////
//
//  メソッド
//
////////////////////////////////////////////////////////////////////////

	/**
	 * アトリビュートをパースする。
	 * @param buff  複数のアトリビュートを含むバイト配列
	 * @param pos   アトリビュート1個あたりの開始位置
	 */
	public Attribute(byte[] buff, int pos) throws Exception {
		type =
			(short) (
			((int)buff[pos+0] & 0x00ff) << 8 |
			((int)buff[pos+1] & 0x00ff));
		length =
			(short) (
			((int)buff[pos+2] & 0x00ff) << 8 |
			((int)buff[pos+3] & 0x00ff));
		if (type == AT_MAPPED_ADDRESS ||
			type == AT_RESPONSE_ADDRESS ||
			type == AT_CHANGED_ADDRESS ||
			type == AT_SOURCE_ADDRESS) {
			value = new AttrAddress();
		}
		else if (type == AT_CHANGE_REQUEST) {
			value = new AttrChgRequest();
		}
		else {
			value = new AttrValue();
		}
		value.setData(buff, pos+4);
	}

	/**
	 * 配列にアトリビュートのデータを書きこむ。
	 * @param buff  出力先配列
	 * @param pos   出力先配列における開始位置。
	 */
	public void getData(byte[] buff, int pos) 
	{
		buff[pos+0] = (byte)(type >> 8 & 0x00ff);
		buff[pos+1] = (byte)(type & 0x00ff);
		buff[pos+2] = (byte)(length >> 8 & 0x00ff);
		buff[pos+3] = (byte)(length & 0x00ff);
		value.getData(buff, pos+4);
	}

	/**
	 * アトリビュートの内容をダンプする。
	 * @return ダンプ文字列
	 */
	public String dump()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("--------------------------------\n");
		sb.append("attr-type = 0x0").append(Integer.toHexString(type)).append('\n');
		sb.append(value.dump());
		return sb.toString();
	}
}
