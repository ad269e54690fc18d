package com.galvetix.net.stun;

/**
 * STUN のアトリビュートの値<br>
 * アトリビュートの値をパースするための親クラス
 */
public class AttrValue {

////////////////////////////////////////////////////////////////////////
//
//  メソッド
//
////////////////////////////////////////////////////////////////////////

    /**
     * アトリビュート値をパースする。
     * 子クラスが本メソッドをオーバライドする。
     * @param buff  アトリビュート値を含む配列
     * @param pos   アトリビュート値の開始位置
     */
    public void setData(byte[] buff, int pos) throws Exception {
    }
    public void getData(byte[] buff, int pos) {
    }

	/**
	 * アトリビュートの値の内容をダンプする。
	 * 子クラスが本メソッドをオーバライドする。
	 * @return ダンプ文字列
	 */
	public String dump() { return ""; }

}
