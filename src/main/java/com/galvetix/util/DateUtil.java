/*
 * Converts between Date values and fixed date and time text patterns, and does calendar
 * arithmetic, all for one locale. getInstance keeps one instance per Locale in a static map, so
 * repeated calls with an equal locale return the same object. Each pattern getter builds its
 * SimpleDateFormat on first call and keeps it in a field. The string converters go through those
 * getters and return null instead of throwing when parsing fails. The Calendar helpers create a
 * fresh Calendar for the instance's locale on each call, while addHour works on raw milliseconds.
 */
package com.galvetix.util;

import com.galvetix.lite.HMap;
import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *
 * <pre>
 * 日付ユーティリティ
 * </pre>
 *
 */
public class DateUtil {

    /**
     * Set once at creation and passed to every SimpleDateFormat and Calendar this instance
     * creates.
     */
    private Locale locale;

    /**
     * Formatters are created lazily, one per pattern, and stay null until their getter first runs;
     * after that the same object is reused for the life of the instance.
     */
    private SimpleDateFormat sdYYYY_MM_DD;
    private SimpleDateFormat sdYYYYMMDD;
    private SimpleDateFormat sdHH_MM_SS_SSS;
    private SimpleDateFormat sdYYYY_MM_DD_HH_MM_SS_SSS;
    private SimpleDateFormat sdYYYY_MM_DD_HH_MM_SS;
    private SimpleDateFormat sdHHMM;
    private SimpleDateFormat sdHH_MM;
    private SimpleDateFormat sdYYYYsMMsDD;

    /**
     * Instances keyed by Locale; read and written only inside the static synchronized
     * getInstance(Locale). A null lookup result means no instance exists yet for that locale.
     */
    private static HMap instancesByLocale = new HMap(3);

    /**
     * Private, so instances come only from getInstance, which keeps one per locale.
     */
    private DateUtil(Locale l) {

        locale = l;

    }

    /**
     * Reads the JVM default locale on each call, so a later change of that default maps to a
     * different cached instance.
     */
    public static DateUtil getInstance() {

        return getInstance(Locale.getDefault());

    }

    /**
     * The class lock covers both the lookup and the put, so two threads can't create two instances
     * for one locale.
     */
    public static synchronized DateUtil getInstance(Locale l) {

        DateUtil res = (DateUtil)instancesByLocale.get(l);
        if (res != null) {
            return res;
        }

        res = new DateUtil(l);
        instancesByLocale.put(l, res);
        return res;

    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Synchronized on the instance, so the formatter is created only once; later calls return that
     * same object.
     */
    public synchronized SimpleDateFormat getYYYY_MM_DD() {

        if (sdYYYY_MM_DD != null) {
            return sdYYYY_MM_DD;
        }
        sdYYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd", locale);
        return sdYYYY_MM_DD;

    }

    public synchronized SimpleDateFormat getYYYYMMDD() {

        if (sdYYYYMMDD != null) {
            return sdYYYYMMDD;
        }
        sdYYYYMMDD = new SimpleDateFormat("yyyyMMdd", locale);
        return sdYYYYMMDD;

    }

    public synchronized SimpleDateFormat getHH_MM_SS_SSS() {

        if (sdHH_MM_SS_SSS != null) {
            return sdHH_MM_SS_SSS;
        }
        sdHH_MM_SS_SSS = new SimpleDateFormat("HH:mm:ss.SSS", locale);
        return sdHH_MM_SS_SSS;

    }

    public synchronized SimpleDateFormat getYYYY_MM_DD_HH_MM_SS_SSS() {

        if (sdYYYY_MM_DD_HH_MM_SS_SSS != null) {
            return sdYYYY_MM_DD_HH_MM_SS_SSS;
        }
        sdYYYY_MM_DD_HH_MM_SS_SSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
        return sdYYYY_MM_DD_HH_MM_SS_SSS;

    }

    public synchronized SimpleDateFormat getYYYY_MM_DD_HH_MM_SS() {

        if (sdYYYY_MM_DD_HH_MM_SS != null) {
            return sdYYYY_MM_DD_HH_MM_SS;
        }
        sdYYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return sdYYYY_MM_DD_HH_MM_SS;

    }

    public synchronized SimpleDateFormat getHHMM() {

        if (sdHHMM != null) {
            return sdHHMM;
        }
        sdHHMM = new SimpleDateFormat("HHmm", locale);
        return sdHHMM;

    }

    public synchronized SimpleDateFormat getHH_MM() {

        if (sdHH_MM != null) {
            return sdHH_MM;
        }
        sdHH_MM = new SimpleDateFormat("HH:mm", locale);
        return sdHH_MM;

    }

    public synchronized SimpleDateFormat getYYYYsMMsDD() {

        if (sdYYYYsMMsDD != null) {
            return sdYYYYsMMsDD;
        }
        sdYYYYsMMsDD = new SimpleDateFormat("yyyy/MM/dd", locale);
        return sdYYYYsMMsDD;

    }

    /**
     * Parses yyyy-MM-dd and reformats the result as yyyyMMdd, e.g. "2020-03-05" gives "20200305".
     * SimpleDateFormat is lenient by default, so "2020-13-01" rolls over to "20210101". Text that
     * fails to parse gives null.
     */
    public synchronized String YYYY_MM_DDtoYYYYMMDD(String str) {

        try {
            return toYYYYMMDD(getYYYY_MM_DD().parse(str));
        } catch (ParseException ex) {
            return null;
        }

    }

    public synchronized String toYYYYMMDD(Date date) {

        return getYYYYMMDD().format(date);

    }

    /**
     * The returned Date is midnight of that day in the formatter's time zone; null if parsing
     * fails.
     */
    public synchronized Date fromYYYYMMDD(String str) {

        try {
            return getYYYYMMDD().parse(str);
        } catch (ParseException ex) {
            return null;
        }

    }

    /**
     * Keeps only the time of day with milliseconds and drops the date part.
     */
    public synchronized String toHH_MM_SS_SSS(Date date) {

        return getHH_MM_SS_SSS().format(date);

    }

    public synchronized String toYYYY_MM_DD_HH_MM_SS_SSS(Date date) {

        return getYYYY_MM_DD_HH_MM_SS_SSS().format(date);

    }

    public synchronized String toYYYY_MM_DD_HH_MM_SS(Date date) {

        return getYYYY_MM_DD_HH_MM_SS().format(date);

    }

    public synchronized String toYYYY_MM_DD(Date date) {

        return getYYYY_MM_DD().format(date);

    }

    public synchronized Date fromYYYY_MM_DD(String str) {

        try {
            return getYYYY_MM_DD().parse(str);
        } catch (ParseException ex) {
            return null;
        }

    }

    public synchronized Date fromYYYY_MM_DD_HH_MM_SS_SSS(String str) {

        try {
            return getYYYY_MM_DD_HH_MM_SS_SSS().parse(str);
        } catch (ParseException ex) {
            return null;
        }

    }

    /**
     * Reverse of YYYY_MM_DDtoYYYYMMDD, e.g. "20200305" gives "2020-03-05". Both formatters are
     * used while this instance's lock is held.
     */
    public synchronized String YYYYMMDDtoYYYY_MM_DD(String str) {

        try {
            return getYYYY_MM_DD().format(getYYYYMMDD().parse(str));
        } catch (ParseException ex) {
            return null;
        }

    }

    /**
     * Adds plain milliseconds, computed in long so large counts don't overflow int: hour 2 adds
     * 7,200,000 ms. No calendar rules apply, unlike addDate.
     */
    public Date addHour(Date date, long hour) {

        return new Date(date.getTime() + hour * 60L * 60L * 1000L);

    }

    /**
     * day is cast to int before the add. Calendar.add carries across month and year ends: Jan 31
     * plus 1 gives Feb 1.
     */
    public Date addDate(Date date, long day) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int)day);
        return calendar.getTime();

    }

    /**
     * Takes and returns yyyy-MM-dd text, e.g. "2020-02-28" with day 2 gives "2020-03-01" because
     * 2020 has Feb 29.
     */
    public synchronized String addDateYY_MM_DD(String str, long day) {

        Date date = fromYYYY_MM_DD(str);
        // A parse failure passes through as null rather than an exception.
        if (date == null) {
            return null;
        }
        return toYYYY_MM_DD(addDate(date, day));

    }

    /**
     * Checks the ranges 0-23 and 0-59, then pads each part to two digits, e.g. "7","5" gives
     * "0705". Text such as "24" or "x" gives null.
     */
    public String HH_MM_to_HHMM(String hh, String mm) {

        try {
            int h = Integer.parseInt(hh);
            int m = Integer.parseInt(mm);
            if (h < 0 || h > 23 || m < 0 || m > 59) {
                return null;
            }

            // The <= 9 checks are enough for padding because negatives were already rejected
            // above.
            String s = "";
            if (h <= 9) {
                s = "0";
            }
            s += h;

            if (m <= 9) {
                s += "0";
            }
            s += m;
            return s;

        } catch (NumberFormatException ex) {
            return null;
        }

    }

    public synchronized String toHHMM(Date date) {

        return getHHMM().format(date);

    }

    /**
     * Truncates to midnight of the same day in the Calendar's default time zone.
     */
    public Date toDate(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();

    }

    /**
     * Calendar.add on MONTH pins the day to the end of a shorter month: Jan 31 plus 1 month gives
     * Feb 28, or Feb 29 in a leap year.
     */
    public Date addMonth(Date date, int month) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, month);
        return calendar.getTime();

    }

    public int getYear(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);

    }

    /**
     * Zero-based, as Calendar keeps it: January is 0. toDate(int, int, int) expects the same
     * numbering.
     */
    public int getMonth(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);

    }

    public int getDayOfMonth(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * month is zero-based. The calendar starts at the current time, and the set calls only take
     * effect at getTime, so their order causes no intermediate rollover. Out-of-range values roll
     * over, e.g. day 32.
     */
    public Date toDate(int year, int month, int day) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();

    }

    /**
     * Calendar numbering: 1 is Sunday and 7 is Saturday.
     */
    public int getDayOfWeek(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);

    }

    /**
     * Which occurrence of this weekday falls in the month: days 1-7 give 1 and days 8-14 give 2.
     */
    public int getDayOfWeekInMonth(Date date) {

        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);

    }

    /**
     * Hours are not wrapped at 24. For 3725, h=1, m=2, s=5, giving "01:02:05"; 90000 gives
     * "25:00:00".
     */
    public String secToTimeString(int sec) {

        int h = sec / (60 * 60);
        int m = sec % (60 * 60) / 60;
        int s = sec % 60;

        // The buffer comes from LibCache and is locked while it is cleared, filled and copied, so
        // concurrent callers can't interleave their text.
        StrBuf sb = LibCache.getSharedStrBuf();
        synchronized (sb) {
            sb.setLength(0);
            addStrBuf2Digit(sb, h);
            sb.append(':');
            addStrBuf2Digit(sb, m);
            sb.append(':');
            addStrBuf2Digit(sb, s);
            return sb.toString();
        }

    }

    /**
     * Values below 10 get a leading zero. Values of 100 or more are written in full, so large hour
     * counts widen the field.
     */
    private static void addStrBuf2Digit(StrBuf sb, int i) {

        if (i < 10) {
            sb.append('0').append(i);
        } else {
            sb.append(i);
        }

    }

}
