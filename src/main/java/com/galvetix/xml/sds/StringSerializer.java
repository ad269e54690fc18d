/*
 * Maps String, Character, primitive char and every Date subclass to a "str" element holding text,
 * and parses that text back into the requested class. Dates are written through DateUtil and read
 * back by trying SimpleDateFormat patterns from most to least detailed, so the first pattern that
 * parses wins and a value with fewer fields still reads. A null reference becomes a "null"
 * element.
 */
package com.galvetix.xml.sds;

import com.galvetix.util.DateUtil;
import com.galvetix.util.GenericException;
import com.galvetix.util.StringUtil;
import com.galvetix.xml.DOMUtil;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class StringSerializer implements ObjectSerializer {
	
	/**
	 * Turns slashes into dashes, then tries patterns with milliseconds, seconds, minutes and date
	 * only, in that order; for example "2020/01/02 03:04" fails the first two, which need ":ss",
	 * and parses with "yyyy-MM-dd HH:mm". Returns null when none parses.
	 */
	public static Date toDate(String yyyy_MM_dd_HH_mm_ss) {
		yyyy_MM_dd_HH_mm_ss = StringUtil.replace(yyyy_MM_dd_HH_mm_ss, "/", "-");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			return new Date(sdf1.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return new Date(sdf2.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			return new Date(sdf3.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return new Date(sdf4.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		return null;
	}
	
	/**
	 * Only the full seconds pattern is tried, so a date without a time returns null.
	 */
	public static java.sql.Date toSqlDate(String yyyy_MM_dd_HH_mm_ss) {
		yyyy_MM_dd_HH_mm_ss = StringUtil.replace(yyyy_MM_dd_HH_mm_ss, "/", "-");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return new java.sql.Date(sdf1.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		return null;
	}
	
	/**
	 * Tries "HH:mm:ss" and then "HH:mm", returning null when neither parses.
	 */
	public static Time toTime(String HH_mm_ss) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
		try {
			return new Time(sdf1.parse(HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		try {
			return new Time(sdf2.parse(HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		return null;
	}
	
	/**
	 * Unlike toDate, slashes are not replaced and there is no date-only pattern, so "2020-01-02"
	 * alone returns null.
	 */
	public static Timestamp toTimestamp(String yyyy_MM_dd_HH_mm_ss) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			return new Timestamp(sdf1.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return new Timestamp(sdf2.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			return new Timestamp(sdf3.parse(yyyy_MM_dd_HH_mm_ss).getTime());
		} catch (ParseException pe) {
		}
		
		return null;
	}
	
	public boolean isSerializable(Class clazz) {
		if (clazz.equals(String.class)) return true;
		if (clazz.equals(Character.class)) return true;
		if (clazz.equals(Character.TYPE)) return true;
		if (Date.class.isAssignableFrom(clazz)) return true;
		return false;
	}
	
	public Element toXML(Class clazz, Object obj, String elementName, Document document, ObjectGenerator generator) throws GenericException {
		if (obj == null) {
			Element element = document.createElement("null");
			element.setAttribute("name", elementName);
			return element;
		}
		Element element = document.createElement("str");
		if (elementName != null) {
			element.setAttribute("name", elementName);
		}
		if (obj instanceof Date) {
			String value = DateUtil.getInstance(Locale.getDefault()).toYYYY_MM_DD_HH_MM_SS_SSS((Date) obj);
			element.appendChild(document.createTextNode(value));
		} else {
			element.appendChild(document.createTextNode(obj.toString()));
		}
		
		return element;
	}
	
 	public Object fromXML(Class clazz, Element element, ObjectGenerator generator) throws GenericException {
		if ("null".equals(element.getTagName())) {
			return null;
		}
		String text = DOMUtil.getTextInElement(element);
		// Each date class has its own parser, checked before the general Date case so that a
		// subclass is not returned as a plain Date.
		if (Date.class.isAssignableFrom(clazz)) {
			if (Timestamp.class.equals(clazz)) {
				return toTimestamp(text);
			}
			if (Time.class.equals(clazz)) {
				// A full date-time text is read as a timestamp and kept as a Time; plain "HH:mm"
				// text falls through to toTime.
				Timestamp ts = toTimestamp(text);
				return ts != null ? new Time(ts.getTime()) : toTime(text);
			}
			if (java.sql.Date.class.equals(clazz)) {
				return toSqlDate(text);
			}
			return toDate(text);
		}
		
		if (clazz.equals(Character.class) || clazz.equals(Character.TYPE)) {
			// Only the first character is kept; empty text gives null.
			if (text.length() > 0) {
				return new Character(text.charAt(0));
			}
			return null;
		}
		
		return text;
	}
}
