package com.galvetix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Util {

	/**
	 * Epoch seconds subtracted in getId, so ids start small.
	 */
	public static final long STARTID	= 946652400L;	// 2000/01/01 0:0:0 (JST)

	/**
	 * Returns null when the path is not a regular file or reading fails for any reason. It never
	 * throws.
	 */
	public static Properties loadPropertiesNullIfNotExist(final String filepath)
	{
		FileInputStream inst	= null;
		try {
			final File fl	= new File(filepath);
			if (! fl.isFile())
				return null;
			inst	= new FileInputStream(fl);
			final Properties	p	= new Properties();
			p.load(inst);
			return p;
		} catch (final Exception e) {
			// 読み込めない場合はnullを返す
		} finally {
			IOUtil.close(inst);
		}
		return null;
	}

	public static Properties loadPropertiesNullIfNotExist(final File fl)
	{
		FileInputStream inst	= null;
		try {
			if (! fl.isFile())
				return null;
			inst	= new FileInputStream(fl);
			final Properties	p	= new Properties();
			p.load(inst);
			return p;
		} catch (final Exception e) {
			// 読み込めない場合はnullを返す
		} finally {
			IOUtil.close(inst);
		}
		return null;
	}

	public static Properties loadProperties(final String filepath)
	throws IllegalStateException {
		FileInputStream inst	= null;
		try {
			inst	= new FileInputStream(filepath);
			final Properties	p	= new Properties();
			p.load(inst);
			return p;
		} catch (final Exception e) {
			// The exception keeps only the path and the message, not the original cause.
			throw new IllegalStateException (
				"can not read property:" + filepath + " :"
				+ e.getMessage());
		} finally {
			IOUtil.close(inst);
		}
	}

	public static void saveProperties(
		final String		filepath,
		final Properties	p,
		final String		comment)
	throws IllegalStateException
	{
		FileOutputStream outst	= null;
		try {
			outst	= new FileOutputStream(filepath);
			p.store(outst, comment);
		} catch (final Exception e) {
			throw new IllegalStateException (
				"can not write property:" + filepath + " :"
				+ e.getMessage());
		} finally {
			IOUtil.flushAndClose(outst);
		}
	}

	public static void saveProperties(
		final File		fl,
		final Properties	p,
		final String		comment)
	throws IllegalStateException
	{
		FileOutputStream outst	= null;
		try {
			outst	= new FileOutputStream(fl);
			p.store(outst, comment);
		} catch (final Exception e) {
			throw new IllegalStateException (
				"can not write property:" + fl + " :"
				+ e.getMessage());
		} finally {
			IOUtil.flushAndClose(outst);
		}
	}

	/**
	 * Produces the same bytes that Properties.store writes to a file.
	 */
	public static byte[] getPropertiesBytes(
		final Properties	p,
		final String		comment)
	throws IOException
	{
		ByteArrayOutputStream outst	= null;
		try {
			outst	= new ByteArrayOutputStream();
			p.store(outst, comment);
			return outst.toByteArray();
		} finally {
			IOUtil.flushAndClose(outst);
		}
	}

	private static int	lastid	= 0;

	/** ID生成.
	 * @return	起動時刻を起点とした連番のIDを返す
	 */
	public static synchronized long getId() {
		// The first call seeds the counter from the current seconds past STARTID, and later calls
		// add one each. Values are unique within one run because the method is synchronized on the
		// class.
		if (lastid == 0) {
			lastid	= (int)((System.currentTimeMillis() / 1000) - STARTID);
		}
		return lastid ++;
	}

	/** Enumerationの中身を新しく生成する Vectorに保存.
	 * @param	e			Enumeration
	 * @return	新規のVector
	 */
	public static Vector toVector(final Enumeration e) {
		final Vector	v	= new Vector();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		return v;
	}

	/** Objectの配列を新しく生成したVectorに保存.
	 * @param	e			Objectの配列
	 * @return	新規のVector
	 */
	public static Vector toVector(final Object[] e) {
		final Vector	v	= new Vector();
		for (int i = 0; i < e.length; i ++)
			v.addElement(e[i]);
		return v;
	}

	/** Vectorの中身をVectorに追記.
	 * @param	v			写像先のVector
	 * @param	appended	追記するVector
	 */
	public static void addVector(final Vector v, final Vector appended) {
		if (appended == null)
			return ;
		final int	limit	= appended.size();
		for (int i = 0; i < limit; i ++)
			v.addElement(appended.elementAt(i));
	}

	/** 配列内のObjectの出現回数.
	 * @param	objArray			配列
	 * @param	targetObject		出現を調べる対象オブジェクト
	 * @return	targetObjectの出現した個数
	 */
	public static int contains(final Object[] objArray, final Object targetObject) {
		if (objArray == null)
			return 0;
		int		count	= 0;
		for (int i = 0; i < objArray.length; i ++) {
			// Elements must be non-null, since equals is called on each of them.
			if (objArray[i].equals(targetObject))
				count ++;
		}
		return count;
	}

	/** 配列に指定オブジェクト集合の、どれかのひとつでも出現していないかを確認.
	 * @param	objArray			配列
	 * @param	objList				指定オブジェクト集合
	 * @return	該当値が一つでも出現した場合はtrue
	 */
	public static boolean matchOne(final Object[] objArray, final Object[] objList) {
		for (int i = 0; i < objArray.length; i ++) {
			if (getArrayIndexOf(objList, objArray[i]) >= 0)
				return true;
		}
		return false;
	}

	/** Enumerationの要素をVectorに追記.
	 * @param	v	追記するVector
	 * @param	e	Enumeration
	 */
	public static void addEnumeration(final Vector v, final Enumeration e) {
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
	}

	/** Vector中の重複objectを削除.
	 * @param	v	写像先のVector
	 */
	public static void removeDuplicate(final Vector v) {
		if (v == null)
			return ;
		// Walks backward so that removing index i does not shift positions still to be visited.
		// The first occurrence of each value is the one kept.
		for (int i = v.size() - 1; i > 0; i --) {
			final Object	ob	= v.elementAt(i);
			for (int j = 0; j < i; j ++) {
				if (ob.equals(v.elementAt(j))) {
					v.removeElementAt(i);
					break;
				}
			}
		}
	}

	/** Exceptionのトレースを文字列化.
	 * @param	e	Throwable
	 * @return	トレース文字列
	 */
	public static String getStackString(final Throwable e) {
		if (e == null)
			return "";
		final StringWriter	writer	= new StringWriter();
		final PrintWriter	pwriter	= new PrintWriter(writer);
		e.printStackTrace(pwriter);
		return writer.toString();
	}

	/** オブジェクトの配列を文字列化.
	 * @param	strs	配列
	 * @return	文字列
	 */
	public static String toStringFromArray(final Object[] strs) {
		if (strs == null || strs.length == 0)
			return "";
		final StringBuffer	buff	= new StringBuffer(200); 
		for (int i = 0; i < strs.length; i ++) {
			buff.append(String.valueOf(strs[i]));
			// Every element, including the last, is followed by CRLF. A null element is printed as
			// "null".
			buff.append("\r\n");
		}
		return buff.toString();
	}

	/** オブジェクトの出現回数が指定回数以上かどうかチェック.
	 * @param	list	チェック対象
	 * @param	ob		チェック対象の文字列
	 * @param	count	指定回数
	 * @return	指定以上ならtrue
	 */
	public static boolean countEqualsOrMoreThan(
		final List	list,
		final Object	ob,
		int			count)
	{
		int		counts	= 0;
		// Stops as soon as count matches are seen. An empty list gives false.
		for (int i = list.size() - 1; i >= 0; i --) {
			if (list.get(i).equals(ob)) {
				counts ++;
				if (counts >= count)
					return true;
			}
		}
		return false;
	}

	/** listで文字列obが何回出現しているか.
	 * @param	list	チェック対象
	 * @param	ob		チェック対象の文字列
	 * @return	出現回数
	 */
	public static int counts(
		final List	list,
		final Object	ob)
	{
		int		counts	= 0;
		for (int i = list.size() - 1; i >= 0; i --) {
			if (list.get(i).equals(ob))
				counts ++;
		}
		return counts;
	}

	/** リストをソート.
	 * @param	list	ソートするリスト
	 * @param	comp	Comparator.
	 * @exception IllegalArgumentException If any two elements' comparison failed.
	 */
	public static void sort(final List list, final Comparator comp)
	throws IllegalArgumentException
	{
		// Bubble sort in place, repeating passes until one makes no swap. It only swaps on a
		// result greater than 0, so equal elements keep their order. Cost is quadratic.
		final int		limit	= list.size();
		boolean			cont	= false;
		do {
			cont	= false;
			for (int i = 0; i < limit - 1; i ++) {
				final Object	first	= list.get(i);
				final Object	second	= list.get(i + 1);
				if (comp.compare(first, second) > 0) {
					list.set(i , second);
					list.set(i + 1, first);
					cont	= true;
				}
			}
		}
		while (cont);
	}

	/** 配列をソート.
	 * @param	objs		ソートするリスト
	 * @param	comp	Comparator. 
	 * @exception IllegalArgumentException If any two elements' comparison failed.
	 */
	public static void sort(final Object[] objs, final Comparator comp)
	throws IllegalArgumentException
	{
		final int		limit	= objs.length;
		boolean			cont	= false;
		do {
			cont	= false;
			for (int i = 0; i < limit - 1; i ++) {
				final Object	first	= objs[i];
				final Object	second	= objs[i + 1];
				if (comp.compare(first, second) > 0) {
					objs[i]				= second;
					objs[i + 1]			= first;
					cont	= true;
				}
			}
		}
		while (cont);
	}

	/** 配列をVectorに変換.
	 * @param	objs	配列
	 * @return	Vector
	 */
	public static Vector arrayToVector(final Object[] objs) {
		final Vector		vec	= new Vector(objs.length);
		for (int i = 0; i < objs.length; i ++)
			vec.addElement(objs[i]);
		return vec;
	}

/**
 * 配列から指定Objectを検索しその位置を返す
 * @param	objs	対象配列
 * @param	obj		検索対象オブジェクト
 * @return			一致するオブジェクトが複数ある場合は最初に当たったもののインデックス。無い場合は-1
 */
	public static int getArrayIndexOf(final Object[] objs, final Object obj) {
		// A null obj is never found, even if the array holds null.
		if (obj == null || objs == null)
			return -1;
		for (int i = 0; i < objs.length; i ++){
			if (obj.equals(objs[i]))
				return i;
		}
		return -1;
	}

/**
 * 配列から指定Objectと同じオブジェクトを検索しその位置を返す。
 * equalsメソッドとの違いは、一致検査にequalsメソッドを使わずに「==」を実際には使う点だけが違う
 * @param	objs	対象配列
 * @param	obj		検索対象オブジェクト
 * @return			一致するオブジェクトが複数ある場合は最初に当たったもののインデックス。無い場合は-1
 */
	public static int getArrayIndexOfIdenticalObject(final Object[] objs, final Object obj) {
		if (obj == null || objs == null)
			return -1;
		for (int i = 0; i < objs.length; i ++){
			if (obj == objs[i])
				return i;
		}
		return -1;
	}

	/** 配列から指定値を検索し指定の位置を返す
	 * @param	arr		対象配列
	 * @param	obj		検索対象値
	 * @return	見つかった位置。無い場合は-1
	 */
	public static int getArrayIndexOf(final char[] arr, final char obj) {
		if (arr == null)
			return -1;
		for (int i = 0; i < arr.length; i ++){
			if (obj == arr[i])
				return i;
		}
		return -1;
	}

	/** 配列から指定値を検索し指定の位置を返す
	 * @param	arr		対象配列
	 * @param	obj		検索対象値
	 * @return	見つかった位置。無い場合は-1
	 */
	public static int getArrayIndexOf(final int[] arr, final int obj) {
		if (arr == null)
			return -1;
		for (int i = 0; i < arr.length; i ++){
			if (obj == arr[i])
				return i;
		}
		return -1;
	}

	/**
	 * Properties内の全要素値に対して指定文字列を条件に置換
	 * @param p				Properties
	 * @param substituteFrom	置換元文字列
	 * @param substituteTo		置換後文字列
	 */
	public static void replaceValueString(
		final Properties	p,
		final String		substituteFrom,
		final String		substituteTo)
	{
		// setValue writes through to p. All values must be Strings.
		for (final Iterator itro = p.entrySet().iterator(); itro.hasNext();) {
			final Map.Entry	v		= (Map.Entry)itro.next();
			v.setValue(
				StringUtil.replace((String)v.getValue(), substituteFrom, substituteTo));
		}
	}

	/**
	 * Replaces find by replace in every value of values (all values must be Strings).
	 */
	public static void replaceValues(Properties values, String find, String replace) {
		replaceValueString(values, find, replace);
	}

	/**
	 * Properties内の全要素値に対して置換文字列を定義している別のPropertiesを使って置換
	 * @param p				Properties to be replaced.
	 * @param substitutes	Properties which has key and old value and new value.
	 */
	public static void replaceValueString(final Properties p, final Properties substitutes) {
		// Pairs are applied in Hashtable iteration order, and each replacement sees the results of
		// the ones before it.
		for (final Iterator itro = substitutes.entrySet().iterator(); itro.hasNext();) {
			final Map.Entry	v		= (Map.Entry)itro.next();
			replaceValueString(p,
					(String)v.getKey(),
					(String)v.getValue());
		}
	}

/** int値シーケンス内の2つの値の大小を円内の数値シーケンスのリング状ソートに従い大小関係を比較
 * @param	counter1	一つ目の値
 * @param	counter2	二つ目の値
 * @return	-1(counter1が小さい) 1(counter2が小さい) 0(counter1とcounter2が等値になっている) のいずれかを比較結果として返す
 */
	public static int loopOrderNoNegative(
		final int		counter1,
		final int		counter2)
	{
		// For non-negative counters, a gap up to Integer.MAX_VALUE / 4 (536870911) is read as
		// direct order and a larger gap as wrap-around. Example: 5 against 10 gives -1, while 10
		// against Integer.MAX_VALUE gives 1.
		if (counter1 == counter2)
			return 0;
		else
		if (counter1 < counter2) {
			if (counter2 - counter1 <= Integer.MAX_VALUE / 4)
				return -1;
			else
				return 1;
		} else {
			if (counter1 - counter2 <= Integer.MAX_VALUE / 4)
				return 1;
			else
				return -1;
		}
	}

/**
 * array内の指定要素を除去して新たな配列をarraytoにコピー生成
 * @param	array	処理対象
 * @param	delIndex 除去対象要素位置
 * @param	arraryto 出力オブジェクト
 */
	public static void removeItem(
		final Object[]	array,
		final int		delIndex,
		final Object[]	arraryto)
	{
		// arraryto must hold array.length - 1 slots when delIndex is in range. If delIndex is out
		// of range every element is copied, so it needs array.length slots.
		int		j		= 0;
		for (int i = 0; i < array.length; i ++) {
			if (i == delIndex)
				continue;
			arraryto[j]	= array[i];
			j ++;
		}
	}

}
