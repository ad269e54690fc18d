/*
 * Serializes strings, characters and java.util.Date with all its subclasses as "str" elements, and
 * parses them back. Dates are written through DateUtil in the default locale, while other values
 * use toString. fromXML picks a parser by the requested target class. Each date parser tries
 * several SimpleDateFormat patterns from most to least precise and returns null when none matches.
 * A "null" element maps back to null for every type.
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
     * Slashes become dashes first, so "yyyy/MM/dd" style input parses too. SimpleDateFormat.parse
     * reads a leading match and ignores trailing text. A shorter pattern would therefore also
     * accept a longer string but drop its later fields, so the patterns run longest first to keep
     * precision. The result is null when even the date-only pattern fails.
     */
    public static Date toDate(String value) {
        value = StringUtil.replace(value, "/", "-");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            return new Date(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return new Date(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return new Date(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return new Date(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        return null;
    }

    /**
     * Only the seconds pattern is tried, so text holding just a date or just minutes yields null
     * rather than a java.sql.Date.
     */
    public static java.sql.Date toSqlDate(String value) {
        value = StringUtil.replace(value, "/", "-");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return new java.sql.Date(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        return null;
    }

    /**
     * "HH:mm:ss" is tried before "HH:mm", so seconds are kept when present. With no date fields in
     * the pattern, the parsed value falls on the epoch day in the default time zone.
     */
    public static Time toTime(String value) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try {
            return new Time(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("HH:mm");
        try {
            return new Time(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        return null;
    }

    /**
     * Slashes are not replaced here, so only dash-separated text parses, and the minute pattern is
     * the least precise form accepted.
     */
    public static Timestamp toTimestamp(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            return new Timestamp(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return new Timestamp(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return new Timestamp(format.parse(value).getTime());
        } catch (ParseException e) {
            // failed
        }
        return null;
    }

    /**
     * Class objects looked up through classForName on first use and cached in these fields.
     */
    static Class stringClass;
    static Class characterClass;
    static Class dateClass;
    static Class timestampClass;
    static Class timeClass;
    static Class sqlDateClass;

    /**
     * Date is matched with isAssignableFrom, so Timestamp, Time and java.sql.Date are accepted
     * too. String and Character must match exactly, and char is matched as a primitive.
     */
    public boolean isSerializable(Class cls) {
        return cls.equals(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass) ||
                cls.equals(characterClass==null?(characterClass=classForName("java.lang.Character")):characterClass) ||
                cls.equals(char.class) ||
                (dateClass==null?(dateClass=classForName("java.util.Date")):dateClass).isAssignableFrom(cls);
    }

    public Element toXML(Class cls, Object obj, String name,
                         Document root, ObjectGenerator generator) throws GenericException {

        if (obj == null) {
            Element curobj = root.createElement("null");
            curobj.setAttribute("name", name);
            return curobj;
        }
        else {
            Element curobj = root.createElement("str");
            if (name != null) curobj.setAttribute("name", name);
            // Any Date, including its SQL subclasses, takes this branch and is formatted by
            // DateUtil rather than by its own toString.
            if (obj instanceof Date) {
                curobj.appendChild(root.createTextNode(
                        DateUtil.getInstance(Locale.getDefault()).toYYYY_MM_DD_HH_MM_SS_SSS((Date)obj)));
            }
            else {
                curobj.appendChild(root.createTextNode(obj.toString()));
            }
            return curobj;
        }
    }

    public Object fromXML(Class cls, Element el, ObjectGenerator gen) throws GenericException {
        if ("null".equals(el.getTagName())) return null;
        String s = DOMUtil.getTextInElement(el);
        // The SQL subclasses are tested inside the Date branch because each needs its own result
        // type. A plain Date, or any other subclass, goes through toDate.
        if ((dateClass==null?(dateClass=classForName("java.util.Date")):dateClass).isAssignableFrom(cls)) {
            if ((timestampClass==null?(timestampClass=classForName("java.sql.Timestamp")):timestampClass).equals(cls)) {
                return toTimestamp(s);
            }
            else if ((timeClass==null?(timeClass=classForName("java.sql.Time")):timeClass).equals(cls)) {
                // Text led by a date, such as a "yyyy-MM-dd HH:mm:ss" form, fails both time
                // patterns at the first dash. It then falls back to toDate, so the Time keeps the
                // full instant.
                Time t = toTime(s);
                if (t == null) {
                    Date d = toDate(s);
                    if (d != null) t = new Time(d.getTime());
                }
                return t;
            }
            else if ((sqlDateClass==null?(sqlDateClass=classForName("java.sql.Date")):sqlDateClass).equals(cls)) {
                return toSqlDate(s);
            }
            else {
                return toDate(s);
            }
        }
        else if (cls.equals(characterClass==null?(characterClass=classForName("java.lang.Character")):characterClass) || cls.equals(char.class)) {
            // Only the first character is kept. Empty text gives null, even when the target is the
            // primitive char.
            if (s.length() > 0) {
                return new Character(s.charAt(0));
            }
            else {
                return null;
            }
        }
        else {
            return s;
        }
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the cause attached.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
