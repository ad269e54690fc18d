/*
 * Static helpers for loading and saving Properties files, handing out process-wide ids, copying
 * between Enumerations, arrays, Vectors and Hashtables, de-duplicating and sorting Vectors, and
 * rewriting Properties values. The only mutable state is the counter behind getId; every other
 * method works only on the arguments it is given.
 */
package com.galvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Util {
	public static final long STARTID = 946652400L;
        /**
         * Next id getId returns; zero means it has not been seeded yet.
         */
        private static int lastid = 0;
	/**
	 * Returns null both for a path that is not a regular file and for a read failure, so callers
	 * cannot tell the two apart.
	 */
	public static Properties loadPropertiesNullIfNotExist(String filename) {
		FileInputStream fis = null;
		try {
			File f = new File(filename);
			if (! f.isFile()) {
				return null;
			}
			fis = new FileInputStream(f);
			Properties prop = new Properties();
			prop.load(fis);
			return prop;
		}catch( Exception e ){
			return null;
		}finally{
			IOUtil.close(fis);
		}
	}

	/**
	 * A missing or unreadable file becomes an IllegalStateException carrying the file name and the
	 * cause's message.
	 */
	public static Properties loadProperties(String filename) throws IllegalStateException{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			Properties prop = new Properties();
			prop.load(fis);
			return prop;
		}catch( Exception e ){
			throw new IllegalStateException("can not read property:"+filename+" :"+e.getMessage());
		}finally{
			IOUtil.close(fis);
		}
	}
	/**
	 * Replaces the whole file. Any failure becomes an IllegalStateException, and the stream is
	 * flushed and closed in every case.
	 */
	public static void saveProperties(String filename,Properties prop,String comment) throws IllegalStateException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			prop.store(fos,comment);
		}catch( Exception e ){
			throw new IllegalStateException("can not write property:"+filename+" :"+e.getMessage());
		}finally{
			IOUtil.flushAndClose(fos);
		}
	}
	public static void saveProperties(File f,Properties prop,String comment) throws IllegalStateException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			prop.store(fos,comment);
		}catch( Exception e ){
			throw new IllegalStateException("can not write property:"+f+" :"+e.getMessage());
		}finally{
			IOUtil.flushAndClose(fos);
		}
	}
        /**
         * The first call seeds the counter with the current epoch seconds minus STARTID, and each
         * later call returns one more, e.g. a seed of 1000 gives 1000, 1001, 1002. Synchronized,
         * so concurrent callers in one process get distinct values.
         */
        public static synchronized long getId() {
            if (lastid == 0) {
                lastid = (int)(System.currentTimeMillis()/1000 - STARTID);
            }
            return lastid++;
        }
	public static Vector toVector(Enumeration e) {
		Vector ret = new Vector();
		while (e.hasMoreElements()) {
			ret.addElement(e.nextElement());
		}
		return ret;
	}
	public static Vector toVector(Object[] obj) {
		Vector ret = new Vector();
		for( int i = 0; i < obj.length; i++ ) {
			ret.addElement(obj[i]);
		}
		return ret;
	}
	public static void addVector(Vector dest, Vector src) {
		if( src == null ) {
			return;
		}
		int size = src.size();
		for( int i = 0; i < size; i++ ) {
			dest.addElement(src.elementAt(i));
		}
	}
	/**
	 * Every value goes through StringUtil.replace and is stored back under its own key. Keys and
	 * values must be Strings, or the casts throw.
	 */
	public static void replaceValues(Properties values, String find, String replace) {
		for (Map.Entry<Object, Object> ent : values.entrySet()) {
			String val = (String) ent.getValue();
			values.setProperty((String) ent.getKey(), 
					StringUtil.replace(val, find, replace));
		}
	}

	/**
	 * Returns how many elements equal obj, not a yes or no, so 0 means absent. A null list gives
	 * 0.
	 */
	public static int contains(Object[] list,Object obj) {
		if( list == null ) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(obj)) {
				count++;
			}
		}
		return count;
	}

	public static void addEnumeration(Vector vec,Enumeration e) {
		while (e.hasMoreElements()) {
			vec.addElement(e.nextElement());
		}
	}
	/**
	 * Keeps the first occurrence of each value. Scanning from the end means a removal at i never
	 * shifts the indexes still to visit. For example, [a,b,a,c,b] becomes [a,b,c].
	 */
	public static void removeDuplicate(Vector v) {
		if( v == null ) {
			return;
		}
		for( int i = v.size() - 1; i > 0; i-- ) {
			Object obj = v.elementAt(i);
			for( int k = 0; k < i; k++ ) {
				if( obj.equals(v.elementAt(k)) ) {
					v.removeElementAt(i);
					break;
				}
			}
		}
	}
	public static String getStackString(Throwable t) {
		if( t == null ) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Entries from h replace any values dest already holds under the same keys.
	 */
	public static void putAll(Hashtable dest,Hashtable h) {
		Enumeration e = h.keys();
		while( e.hasMoreElements() ) {
			Object key = e.nextElement();
			dest.put(key,h.get(key));
		}
	}

	/**
	 * Bubble sort in place that repeats passes until one makes no swap. Elements swap only when
	 * compare is positive, so equal elements keep their order. An exception from the Sorter leaves
	 * the Vector partly sorted.
	 */
	public static void sortVector(java.util.Vector v, Sorter sort) throws IllegalArgumentException {
		int num = v.size();
		while(true){
			boolean swap = false;
			for( int i = 0; i < num - 1; i++ ) {
				Object obj1 = v.elementAt(i);
				Object obj2 = v.elementAt(i+1);
				int res = sort.compare(obj1, obj2);
				if( res > 0 ) {

					v.setElementAt(obj2,i);
					v.setElementAt(obj1,i+1);
					swap = true;
				}
			}
			if( !swap ) {
				break;
			}
		}

	}

	public interface Sorter {
		public int compare(Object obj1,Object obj2) throws IllegalArgumentException;
	}

	public static Vector arrayToVector(Object[] a) {
		Vector v = new Vector(a.length);
		for (int i = 0; i < a.length; i++) {
			v.addElement(a[i]);
		}
		return v;
	}
	/**
	 * Returns -1 when obj or a is null, or when no element matches.
	 */
	public static int getArrayIndexOf(Object[] a, Object obj) {
		if (obj == null || a == null) {
			return -1;
		}
		for (int i = 0; i < a.length; i++) {
			if (obj.equals(a[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Same rewrite as replaceValues.
	 */
	public static void replaceValueString(Properties values, String find, String replace) {
		
		for (Map.Entry<Object, Object> ent : values.entrySet()) {
			String val = (String) ent.getValue();
			values.setProperty((String) ent.getKey(), 
					StringUtil.replace(val, find, replace));
		}
	}
}
