package com.galvetix.format.json;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read access to parsed JSON by key. Each getter also has a form taking a start index that marks
 * where the lookup begins.
 */
public interface JsonParser
{
	/**
	 * Sets maximum indent to use json parse
	 * 
	 * @param indent
	 */
	public void setMaxIndent(int indent);
	
	/**
	 * Sets preferred number type when parsing number
	 * 
	 * @param type
	 */
	public void setPreferredNumberType(int type);

	/**
	 * JSONオブジェクトからパースされた要素の数を返す。
	 *
	 * @return 要素の数
	 */
	public int size();

	/**
	 * {name: 123} という文字列から、
	 * "name" という key に対して 123 を取得するメソッド。
	 *
	 * @param name サーチする name
	 * @return int nameに対する数値
	 */
	public int getIndexValue(String name) throws Exception;
	
	/**
	 * @param start index start
	 * @param name key
	 * @return index
	 */
	public int getIndexValue(int start, String name) throws Exception;
	
	/**
	 * 指定した key に対応する要素が null かどうかを確認する
	 * 
	 * @param name サーチする key name
	 * @return key name に対応する要素が null の場合 true
	 */
	public boolean isNull(String name) throws Exception;
	
	/**
	 * @param start index start
	 * @param name サーチする key name
	 * @return key name に対応する要素が null の場合 true
	 */
	public boolean isNull(int start, String name) throws Exception;

	/**
	 * スキーマなどから文字列型であることがわかっている key に対する値を取得する。
	 *
	 * @param key キー
	 * @return 文字列型のvalue
	 */
	public String getStringValue(String key) throws Exception;
	
	/**
	 * @param start index start
	 * @param key キー
	 * @return 文字列型のvalue
	 */
	public String getStringValue(int start, String key) throws Exception;

	/**
	 * スキーマなどから数値型であることがわかっている key に対する値を取得する。
	 *
	 * @param key キー
	 * @return 数値型のvalue
	 */
	public int getIntValue(String key) throws Exception;
	
	/**
	 * @param start index start
	 * @param key キー
	 * @return 数値型のvalue
	 */
	public int getIntValue(int start, String key) throws Exception;

	/**
	 * The long form of getIntValue. The two-argument form searches from start.
	 */
	public long getLongValue(String key) throws Exception;
	public long getLongValue(int start, String key) throws Exception;

	/**
	 * The double form of getIntValue. The two-argument form searches from start.
	 */
	public double getDoubleValue(String key) throws Exception;
	public double getDoubleValue(int start, String key) throws Exception;
	
	/**
	 * The boolean form of getIntValue. The two-argument form searches from start.
	 */
	public boolean getBooleanValue(String key) throws Exception;
	public boolean getBooleanValue(int start, String key) throws Exception;

	/**
	 * Returns the string array for key. The start form below searches from an index.
	 */
	public String[] getStringArray(String key) throws Exception;
	
	/**
	 * @param start index start
	 * @param key キー
	 * @return value
	 */
	public String[] getStringArray(int start, String key) throws Exception;

	/**
	 * Returns the int array for key. The start form below searches from an index.
	 */
	public int[] getIntArray(String key) throws Exception;
	
	/**
	 * @param start index start
	 * @param key キー
	 * @return value
	 */
	public int[] getIntArray(int start, String key) throws Exception;

	public long[] getLongArray(String key) throws Exception;
	public long[] getLongArray(int start, String key) throws Exception;
	
	public double[] getDoubleArray(String key) throws Exception;
	public double[] getDoubleArray(int start, String key) throws Exception;
	
	public boolean[] getBooleanArray(String key) throws Exception;
	public boolean[] getBooleanArray(int start, String key) throws Exception;

	
	/**
	 * Returns the object for key as a HashMap. The start form below searches from an index.
	 */
	public HashMap getJsonObjectValue(String key) throws Exception;
	
	/**
	 * @param start index start
	 * @param key キー
	 * @return value
	 */
	public HashMap getJsonObjectValue(int start, String key) throws Exception;

	/**
	 * パースして、そのパース結果を返す。
	 * 
	 * @return パース結果
	 */
	public Object parse() throws Exception;
	
	/**
	 * 文字列から JSONオブジェクトリストを作成して返す。
	 *
	 * @return JSONオブジェクトリスト
	 */
	public Object getValue() throws Exception;
	/**
	 * These overloads add a start index, a key, or both to getValue.
	 */
	public Object getValue(int start) throws Exception;
	public Object getValue(int start, String key) throws Exception;
	public Object getValue(String key) throws Exception;

	/**
	 * Returns the array for key as an ArrayList. The second form searches from start.
	 */
	public ArrayList getArray(String key) throws Exception;
	public ArrayList getArray(int start, String key) throws Exception;
}
