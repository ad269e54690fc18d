package com.galvetix.str;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// ----------------------------------------------------------------------------
// -- StrDate
// ----------------------------------------------------------------------------
/**
 *      Date operation class
 *
 */
public class StrDate {
	public final static long ONE_SEC =      1000;
	public final static long ONE_MIN =     60000;
	public final static long ONE_HOUR =  3600000;
	public final static long ONE_DAY =  86400000;

	/**
	 * These flags are static and change output for every caller of timeLength.
	 */
	public static boolean flagPutDays = true;	// true:Exp:1day 14:08:55
												// false:Exp:38:08:55
	public static boolean flagLengthPutMillisecond = true; // true:Exp:00:00:00.123

	/**
	 * Used only when milliseconds are hidden. A fraction above this many ms rounds up to the next
	 * second: with 0, 1500 ms shows as "00:00:02"; with 500, it shows as "00:00:01".
	 */
	public static int nLengthRoundUpThreshold = 0;  // in msecond

	public static String formated(String str, long count, TimeZone tz) {
		// date format
		SimpleDateFormat sdf = new SimpleDateFormat(str);
		// time zone
		if (tz != null) {
			// A null zone keeps the JVM default time zone.
			sdf.setTimeZone(tz);
		}
		// count is epoch milliseconds; SimpleDateFormat formats a Number as a time in millis.
		return sdf.format(count);
	}

	public static String formated(String str, long count, String strTimeZone) {
		// A null name uses the default zone; TimeZone.getTimeZone gives GMT for an unknown ID.
		if (strTimeZone != null)
			return formated(str, count, TimeZone.getTimeZone(strTimeZone));
		else
			return formated(str, count);
	}

	public static String formated(String str, long count) {
		// date format
		SimpleDateFormat sdf = new SimpleDateFormat(str);
		return sdf.format(count);
	}

	public static long parse(String str, String strInputDateTime)
			throws Exception {
		// date format
		StrDateFormat sdf = new StrDateFormat(str);
		Date date = sdf.parse(strInputDateTime);
		long tm = date.getTime();
		return tm;
	}

	/**
	 * Formats a duration in ms. For example, 123456789 gives "1day 10:17:36.789", or
	 * "34:17:36.789" when flagPutDays is false.
	 */
	public static String timeLength(long count) {
		if (!flagLengthPutMillisecond) {
			// round-off under 1/1000s
			long s = count % ONE_SEC;
			if (s > nLengthRoundUpThreshold) { // compensation for whole
												// seconds
				count += ONE_SEC - s;
			}
		}
		// initalize
		int nDays = 0;
		long remainder = count;
		// the days
		nDays = (int) (remainder / ONE_DAY);
		remainder -= (nDays * ONE_DAY);
		// the hours
		int nHours = (int) (remainder / ONE_HOUR);
		remainder -= (nHours * ONE_HOUR);
		// the minutes
		int nMins = (int) (remainder / ONE_MIN);
		remainder -= (nMins * ONE_MIN);
		// the seconds
		int nSecs = (int) (remainder / ONE_SEC);
		// make time length string
		if (nDays > 0) {
			StringBuilder sb = new StringBuilder(19);
			if (!flagPutDays) { // event if > 24 (Exp:38:08:55)
				// Without a day prefix, hours keep counting past 24.
				nHours += nDays * 24;
			} else {
				// days
				if (nDays == 1) {
					sb.append("1day ");
				} else {
					sb.append(nDays);
					sb.append("days ");
				}
				// hours
				if (nHours < 10)
					sb.append('0');
			}
			sb.append(nHours);
			if (nMins < 10)
				sb.append(":0"); // control 2 display
			else
				sb.append(':');
			sb.append(nMins);
			if (nSecs < 10)
				sb.append(":0"); // control 2 display
			else
				sb.append(':');
			sb.append(nSecs);
			if (flagLengthPutMillisecond) {
				// put milliseconds
				long millisecs = remainder - (ONE_SEC * nSecs);
				// control 3 display
				if (millisecs < 10L)
					sb.append(".00");
				else if (millisecs < 100L)
					sb.append(".0");
				else
					sb.append('.');
				sb.append(millisecs);
			}
			return sb.toString();
		} else {
			// Under a day, hours are below 24, so a fixed two-digit field is enough: 3723004 gives
			// "01:02:03.004".
			byte[] buf;
			if (flagLengthPutMillisecond) {
				buf = new byte[12]; // 00:00:00.000
			} else {
				buf = new byte[8]; // 00:00:00
			}
			// hours
			if (nHours < 10) {
				buf[0] = '0';
				buf[1] = (byte) ('0' + nHours);
			} else {
				buf[0] = (byte) ('0' + (nHours / 10));
				buf[1] = (byte) ('0' + (nHours % 10));
			}
			buf[2] = ':';
			// minutes
			if (nMins < 10) {
				buf[3] = '0';
				buf[4] = (byte) ('0' + nMins);
			} else {
				buf[3] = (byte) ('0' + (nMins / 10));
				buf[4] = (byte) ('0' + (nMins % 10));
			}
			buf[5] = ':';
			// seconds
			if (nSecs < 10) {
				buf[6] = '0';
				buf[7] = (byte) ('0' + nSecs);
			} else {
				buf[6] = (byte) ('0' + (nSecs / 10));
				buf[7] = (byte) ('0' + (nSecs % 10));
			}
			if (flagLengthPutMillisecond) {
				buf[8] = '.';
				// milliseconds
				long millisecs = remainder - (ONE_SEC * nSecs);
				if (millisecs < 10L) {
					buf[9] = '0';
					buf[10] = '0';
					buf[11] = (byte) ('0' + millisecs);
				} else if (millisecs < 100L) {
					buf[9] = '0';
					buf[10] = (byte) ('0' + (millisecs / 10L));
					buf[11] = (byte) ('0' + (millisecs % 10L));
				} else {
					buf[9] = (byte) ('0' + (millisecs / 100L));
					buf[10] = (byte) ('0' + (millisecs / 10L % 10L));
					buf[11] = (byte) ('0' + (millisecs % 10L));
				}
			}
			return new String(buf);
		}
	}

	//
	// Informing (RFC1123) Date & Time
	//
	private static DateFormat dfRFC1123 = new StrDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z");

	/**
	 * get current date by RFC1123 format
	 * @return date time(RFC1123)
	 */
	public static synchronized String dateRFC1123() {
		// DateFormat is not thread-safe; every use of the shared formats goes through a
		// synchronized static method, which locks on the class.
		return dfRFC1123.format(System.currentTimeMillis());
	}

	/**
	 * get date by RFC1123 format
	 * @param millisec - millisecond
	 * @return date time(RFC1123)
	 */
	public static synchronized String dateRFC1123(long millisec) {
		return dfRFC1123.format(millisec);
	}

	/**
	 * parse date time(RFC1123 format)
	 * @param strDate - date string
	 * @return millisecond
	 * @throws Exception
	 */
	public static synchronized long parseRFC1123(String strDate)
			throws Exception {
		Date dt = dfRFC1123.parse(strDate);
		return dt.getTime();
	}

	//
	// Simple Date & Time
	//
	private static DateFormat dfSimple = new SimpleDateFormat(
			"MM/dd/yy HH:mm:ss.SSS");

	/**
	 * Simple Date format(MM/dd/yy HH:mm:ss.SSS)
	 * @return current date
	 */
	public static synchronized String dateSimple() {
		return dfSimple.format(System.currentTimeMillis());
	}

	/**
	 * Simple Date format(MM/dd/yy HH:mm:ss.SSS)
	 * @param millisec -  millisecond
	 * @return date time
	 */
	public static synchronized String dateSimple(long millisec) {
		return dfSimple.format(millisec);
	}

	/**
	 * Simple Date format(MM/dd/yy HH:mm:ss.SSS)
	 * @param d - date
	 * @return date time
	 */
	public static synchronized String dateSimple(Date d) {
		return dfSimple.format(d);
	}

	//
	// Date Stamp (as Date#toString format)
	//
	private static DateFormat dfDateStamp = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss zzz yyyy");

	/**
	 * dateStamp uses this millisecond variant.
	 */
	private static DateFormat dfDateStampWithMS = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss.SSS zzz yyyy");

	/**
	 * date stamp (Date#toString format(EEE MMM dd HH:mm:ss.SSS zzz yyyy))
	 * @return current date
	 */
	public static synchronized String dateStamp() {
		return dfDateStampWithMS.format(System.currentTimeMillis());
	}

	/**
	 * date stamp (Date#toString format(EEE MMM dd HH:mm:ss.SSS zzz yyyy))
	 * @param millisec - millisecond
	 * @return date time
	 */
	public static synchronized String dateStamp(long millisec) {
		return dfDateStampWithMS.format(millisec);
	}

	/**
	 * convert HHMM string to long millisecond
	 * @param hhmm - HHMM string
	 * @return millisecond(if error, return -1)
	 */
	public static long convHHMM(String hhmm) {
		// Accepts "HHMM" or "HH:MM" and returns the next time that hour and minute occur as epoch
		// ms, or -1 on bad input. A null argument throws NullPointerException.
		if ((hhmm.length() == 5) && (hhmm.charAt(2) == ':')) {
			// HH : mm format
			hhmm = hhmm.substring(0, 2) + hhmm.substring(3);
		} else if (hhmm.length() != 4) {
			return -1;
		}
		try {
			// Only hour and minute are set, so seconds and milliseconds carry over from now:
			// "0900" at 14:30:20 gives tomorrow at 09:00:20.
			Calendar cal = Calendar.getInstance();
			// set hour
			int hour = Integer.parseInt(hhmm.substring(0, 2));
			if ((hour < 0) || (hour > 23)) {
				return -1;
			}
			cal.set(Calendar.HOUR_OF_DAY, hour);
			// set minute
			int min = Integer.parseInt(hhmm.substring(2));
			if ((min < 0) || (min > 59)) {
				return -1;
			}
			cal.set(Calendar.MINUTE, min);
			// get time in millis
			long millis = cal.getTimeInMillis();
			// The current hour and minute are usually already past by this check, so they land on
			// the next day.
			if (millis < System.currentTimeMillis()) {
				// the time is next day
				millis += ONE_DAY;
			}
			return millis;
		} catch (Exception e) {
			return -1;
		}
	}

	private static long lastIdUniq = 0;

	/**
	 * A string unique in this process and unlikely to repeat elsewhere (Call-IDs, nonces): the
	 * current time in microseconds-like steps, never repeated, followed by random hex digits.
	 * @return unique id
	 */
	public static String idUniq() {
		long id;
		synchronized (StrDate.class) {
			id = System.currentTimeMillis() * 1000;
			if (id <= lastIdUniq) {
				id = lastIdUniq + 1;
			}
			lastIdUniq = id;
		}
		return Long.toHexString(id) + Long.toHexString(rndIdUniq.nextLong() & 0xffffffffffffL);
	}

	private static final java.security.SecureRandom rndIdUniq = new java.security.SecureRandom();

}
