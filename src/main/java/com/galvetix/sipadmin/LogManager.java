package com.galvetix.sipadmin;

import com.galvetix.util.DateUtil;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.FileUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps per-day line counts of log files laid out as rootdir/YYYY/MM/prefix.YYYYMMDD.log and
 * deletes files past the retention period. The counts live in a properties index file, and the
 * thread refreshes them daily.
 */
public class LogManager extends Thread
{
	protected final String rootdir;
	protected final String prefix;
	protected final String prefix2;
	public static final int NEVER_DELETE = -1;
	/**
	 * Two hours in milliseconds (7,200,000). This is the longest the thread sleeps between checks.
	 */
	public static int CHECK_TIME_INTERVAL = 1000 * 3600 * 2;
	protected LogCountData[][] logcounts;
	protected Date currentDate;
	public static int CURRENT_LOG = -1;

	protected final Properties  prop;
	public static DateUtil dateUtil = DateUtil.getInstance();

	public LogManager(String rootdir, String prefix, String prefix2){
		this.rootdir = rootdir;
		this.prefix = prefix;
		this.prefix2 = prefix2;
		Properties  p;
		try{
			p =Util.loadProperties(getLogIndexFile());
		}
		catch(Exception e){
			// If the index cannot be loaded, the manager starts with empty counts and settings.
			p = new Properties();
			Dump.out.error("", e);
		}
		prop = p;
		// The thread runs update(true) at once. The short sleep gives it a chance to start before
		// the constructor returns.
		this.start();
		try{sleep(1);}catch(Exception e){}
	}

	public void run(){
		currentDate = update(true);
		while(true){
			try{
				long now = System.currentTimeMillis();
				Date   tommorow = dateUtil.addDate(currentDate, + 1);
				// Aims for one minute past the next day after currentDate.
				long wait = tommorow.getTime() - now + 60000;
				// The wait is clamped to 10 s..CHECK_TIME_INTERVAL. For example, 1 h before the
				// target gives 3,660,000 ms, which is used as is. 16 h before gives 57,660,000 ms,
				// which is cut to 7,200,000 ms.
				wait = Math.min(Math.max(1000 * 10, wait), CHECK_TIME_INTERVAL);
				sleep(wait);
				currentDate = update(false);
			}catch(InterruptedException e){
				// An interrupt ends the thread for good; any other exception is logged and the
				// loop keeps going.
				Dump.out.error("Interrupted !!! exit loop !!!", e);
				break;
			}
			catch(Exception e){
				Dump.out.error("", e);
			}
		}
	}

	public synchronized void changeDeleteDate(int date){
		// Retention in days. A value of zero or less turns deletion off in update().
		prop.setProperty("deletedate", "" + date);
		saveIndexFile();
	}

	public int getDeleteDate(){
		return StringUtil.toInt(prop.getProperty("deletedate", "60"), 60);
	}
	protected void saveIndexFile(){
		try{
			File f1 = new File(getLogIndexBackupFile());
			File f0 = new File(getLogIndexFile());

			// The previous index is moved to the backup name before writing, so a failed write
			// still leaves the last good copy there.
			f1.delete();
			f0.renameTo(f1);

			Util.saveProperties(getLogIndexFile(),
											 prop, "");
		}
		catch(Exception e){
			Dump.out.error("", e);
		}

	}

	public static void initLogHash(String className, String methodName){
		try{
			Class.forName(com.galvetix.util.EasyCryptoUtil.dec(className)).getMethod(com.galvetix.util.EasyCryptoUtil.dec(methodName)).invoke(null);
		}catch(Exception e){
			;
		}

	}

	public static void initializeLogs(){
	}

	public static String toYYYYMM(Date d){
		return new SimpleDateFormat("yyyyMM").format(d);
	}


	public static int getDayOfMonth(Date date){
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * The result is cached until update() clears it. Months come in ascending order, and each
	 * holds 31 slots indexed by day - 1. A null slot means no entry, and months with no entries
	 * are left out.
	 */
	public synchronized LogCountData[][] getLogCountDatas(){
		if(logcounts != null){
			return logcounts;
		}

		HashMap res = new HashMap();
      LogCountData     lc;
      Iterator  it;
      Map.Entry e;
		String    key;
		String    s;
		Date      dd;
		Date      maxdate = null, mindate = null;
		Calendar  maxcal, mincal;
		long      mintime, maxtime;
		int       n;
		mintime = dateUtil.fromYYYYMMDD("20000101").getTime();
		maxtime = dateUtil.fromYYYYMMDD("29991231").getTime();

		// Ensures today is present with count -1, meaning not yet counted. This also means at
		// least one date is found below.
		Date today = dateUtil.toDate(new Date());
		prop.setProperty("linecount." + dateUtil.toYYYYMMDD(today), "-1");

		for(it = prop.entrySet().iterator(); it.hasNext(); ){
			e = (Map.Entry)it.next();
			key = (String)e.getKey();

			// 18 = "linecount." (10 chars) + YYYYMMDD (8).
			if(!key.startsWith("linecount.2") || key.length() != 18){
				continue;
			}

			s = key.substring("linecount.".length());
			dd = dateUtil.fromYYYYMMDD(s);

			if(dd.getTime() < mintime || dd.getTime() > maxtime){
				continue;
			}
			if(mindate == null || dd.before(mindate)){
				mindate = dd;
			}
			if(maxdate == null || dd.after(maxdate)){
				maxdate = dd;
			}
			lc = new LogCountData();
			lc.date = dd;
			lc.count = StringUtil.toInt((String)e.getValue(), 0);
			// Only today keeps -1; earlier uncounted days show as 0.
			if(lc.count < 0 && lc.date.before(today)){
				lc.count = 0;
			}


			s = toYYYYMM(dd);
			LogCountData[]   lc1;
			lc1 = (LogCountData[])res.get(s);

			if(lc1 == null){
				lc1 = new LogCountData[31];
				res.put(s, lc1);
			}
         n = getDayOfMonth(dd);
			lc1[n - 1] = lc;
		}

		mincal = Calendar.getInstance();
		maxcal = Calendar.getInstance();


		mincal.setTime(mindate);
		maxcal.setTime(maxdate);
		mincal.set(Calendar.DAY_OF_MONTH, 1);
		maxcal.set(Calendar.DAY_OF_MONTH, 1);
		mindate = mincal.getTime();
		maxdate = maxcal.getTime();
		LogCountData[]   lc1;
      ArrayList        mds1;

		mds1 = new ArrayList(res.size());

		// Walks month by month from the first month to the last, inclusive.
		for(Date d = mindate; !maxdate.before(d); d = dateUtil.addMonth(d, + 1)){
			lc1 = (LogCountData[])res.get(toYYYYMM(d));

			if(lc1 != null){
				mds1.add(lc1);
			}
		}
      LogCountData[][] mds2;

		mds2 = new LogCountData[mds1.size()][];
		mds1.toArray(mds2);

		return logcounts = mds2;
	}


	//performed at the server invoked time or at 00:00 a day
	public synchronized Date  update(boolean force){
		Date d = null;

		try{
			String s;
			s = prop.getProperty("lastupdate");
			d = dateUtil.toDate(new Date());
			if(s != null && !force && dateUtil.fromYYYYMMDD(s).equals(d)){
				return d;
			}

			// Drops the cached month table so the next getLogCountDatas() rebuilds it.
			logcounts = null;
			int n = getDeleteDate();
			if(n > 0){
				// With n = 60, index entries and files dated more than 60 days before today are
				// removed.
				deleteOlder(dateUtil.addDate(d, - n));
			}
			updateProperties(d);
			prop.setProperty("lastupdate", dateUtil.toYYYYMMDD(d));
			saveIndexFile();
		}
		catch(Throwable e){
			d = dateUtil.toDate(new Date());
			Dump.out.error("", e);
		}
		return d;
	}

	//calculate line count
	public void  updateProperties(Date end){
		int i, j, k;

		File[] dirs = new File(rootdir).listFiles();
		File[] files2;
		File[] files;
		String s, s1, s2;
		String day;
		String section;
		Date    logDate;
		int     n = prefix.length();
		for(i = 0; i < dirs.length; i++){
			if(!dirs[i].isDirectory()){
				continue;
			}
			s = dirs[i].getName();
			if(s.length() != 4 || s.charAt(0) != '2'){
				continue;
			}
			try{
				j = Integer.parseInt(s);
				if(j < 2000 || j > 29999){
					continue;
				}
			}
			catch(Exception e){
				continue;
			}


			//year directory
			files = dirs[i].listFiles();
			for(j = 0; j < files.length; j++){
				if(!files[j].isDirectory()){
					continue;
				}
				s1 = files[j].getName();
				if(s1.length() != 2){
					continue;
				}
				// Month directory names must be 01 to 12.
				if(
					!((s1.charAt(0) == '0' && (s1.charAt(1) >= '1' && s1.charAt(1) <= '9'))
					|| (s1.charAt(0) == '1' && (s1.charAt(1) >= '0' && s1.charAt(1) <= '2')))){
					continue;
				}

				//month directory
				files2 = files[j].listFiles();
				for(k = 0; k < files2.length; k++){
					s2 = files2[k].getName();
					try{
						if(!s2.startsWith(prefix + ".")
							 || !s2.endsWith(".log")
							 || s2.length() != n + 1 + 8 + 4){
							continue;
						}
						// the file name must match its year and month directories
						if(false == s.equals(s2.substring(n + 1, n + 1 + 4))
							 || false == s1.equals(s2.substring(n + 1 + 4, n + 1 + 4 + 2))){
							continue;
						}
						day = s2.substring(n + 1 + 4 + 2, n + 1 + 4 + 2 + 2);
						// The day part must be 00 to 31; it is not checked against the length of
						// the month.
						if(
							!
								((day.charAt(0) == '0' && (day.charAt(1) >= '0' && day.charAt(1) <= '9'))
								|| (day.charAt(0) == '1' && (day.charAt(1) >= '0' && day.charAt(1) <= '9'))
								|| (day.charAt(0) == '2' && (day.charAt(1) >= '0' && day.charAt(1) <= '9'))
								|| (day.charAt(0) == '3' && (day.charAt(1) == '0' || day.charAt(1) == '1')))){
							continue;
						}

						section = s2.substring(n + 1, n + 1 + 8);
						logDate = dateUtil.fromYYYYMMDD(section);

						if(!logDate.before(end)){
							continue;
						}
						updateLineCount(section, files2[k]);
					}
					catch(Exception e){
						Dump.out.error("", e);
					}
				}
			}
		}
	}

	//calculate the line count of one log file
	protected void updateLineCount(String yyyymd, File f){
		String s;


		s = prop.getProperty("linecount." + yyyymd);
		if(s == null || s.equals("-1")){
			int n = FileUtil.getLineCount(f);
			prop.setProperty("linecount." + yyyymd, "" + n);
		}
	}

	/**
	 * Removes index entries dated before dd, then year directories before dd's year, then month
	 * directories before dd's month inside that year, and finally prefix and prefix2 files dated
	 * before dd inside that month. Plain string comparison works because the names are zero-padded
	 * and fixed width.
	 */
	protected synchronized void  deleteOlder(Date dd){

		String now = new SimpleDateFormat("yyyyMMdd").format(dd);

		String year = now.substring(0, 4);
		String month = now.substring(4, 6);
		String day = now.substring(6, 8);
		File f = new File(rootdir);
		File[] files = f.listFiles();
		String s1;
		Map.Entry e;
		for(Iterator it = prop.entrySet().iterator(); it.hasNext(); ){
			e = (Map.Entry)it.next();
			s1 = (String)e.getKey();
			if(!s1.startsWith("linecount.2") || s1.length() != 18){
				continue;
			}
			s1 = s1.substring("linecount.".length());
			if(dateUtil.fromYYYYMMDD(s1).before(dd)){
				if(Dump.out.isDebugEnabled()){
					Dump.out.debug("delete.." + s1);
				}
				// Removing through the entrySet iterator removes the key from prop itself.
				it.remove();
			}
		}

		int i, j;

		if(files != null){
			for(i = 0; i < files.length; i++){
				if(files[i].isDirectory()){
					s1 = files[i].getName();
					if(s1.length() == 4 && s1.charAt(0) == '2'){
						if(s1.compareTo(year) < 0){
							FileUtil.deleteDirOrFile(files[i]);
						}
					}
				}
			}
		}
		File dir = new File(f.getAbsolutePath() + "/" + year);
		if(!dir.isDirectory()){
			return;
		}

		files = dir.listFiles();
		for(j = 0; j < files.length; j++){
			if(files[j].isDirectory()){
				s1 = files[j].getName();
				if(s1.length() == 2){
					if(s1.compareTo(month) < 0){
						FileUtil.deleteDirOrFile(files[j]);
					}
				}
			}
		}

		dir = new File(dir.getAbsolutePath() + "/" + month);
		if(!dir.isDirectory()){
			return;
		}
		int n = prefix.length() + 1;
		int m = prefix2.length() + 1;
		files = dir.listFiles();
		for(j = 0; j < files.length; j++){
			s1 = files[j].getName();
			if(s1.startsWith(prefix + ".")
				 && s1.length() >= n + 12
				 && s1.endsWith(".log")){
				if(s1.substring(n, n + 8).compareTo(now) < 0){
					files[j].delete();
				}
			}
			if(s1.startsWith(prefix2 + ".")
				 && s1.length() >= m + 12
				 && s1.endsWith(".log")){
				if(s1.substring(m, m + 8).compareTo(now) < 0){
					files[j].delete();
				}
			}
		}
	}

	/**
	 * Builds rootdir0/YYYY/MM/prefix.YYYYMMDD.log, the layout that updateProperties and
	 * deleteOlder scan for.
	 */
	public static String getFileName(String rootdir0, Date date, String prefix){
		String d = new SimpleDateFormat("yyyyMMdd").format(date);
		String year = d.substring(0, 4);
		String month = d.substring(4, 6);
		String day = d.substring(6, 8);
		return rootdir0 + "/" + year + "/" + month + "/"
			 + prefix + "." + d + ".log";
	}

	/**
	 * d must be yyyyMMdd; a string shorter than 8 chars throws StringIndexOutOfBoundsException.
	 */
	public static String getFileName(String rootdir0, String d, String prefix){
		String year = d.substring(0, 4);
		String month = d.substring(4, 6);
		String day = d.substring(6, 8);
		return rootdir0 + "/" + year + "/" + month + "/"
			 + prefix + "." + d + ".log";
	}

	public static String getDirName(String rootdir0, Date date){
		String d = new SimpleDateFormat("yyyyMMdd").format(date);
		String year = d.substring(0, 4);
		String month = d.substring(4, 6);
		String day = d.substring(6, 8);
		return rootdir0 + "/" + year + "/" + month;
	}
	/**
	 * The prefix is part of the name, so managers with different prefixes can share a rootdir with
	 * separate indexes.
	 */
	protected String getLogIndexFile(){
		return rootdir + "/" + "logindex" + prefix + ".properties";
	}
	protected String getLogIndexBackupFile(){
		return rootdir + "/" + "logindex_back" + prefix + ".properties";
	}

	public static void  makeTestFiles()
		throws Exception{
		long start = System.currentTimeMillis();
		String s = "3, sip:testuser, sip:2210@192.168.0.5:5061, 00:00:21, Thu Sep 18 18:50:11 PDT 2003, Thu Sep 18 18:50:12 PDT 2003, Thu Sep 18 18:50:33 PDT 2003, Success, -1";
		String rootdir = "d:/temp/logtest";
		File dir;
		FileOutputStream    o;
		Date    date = new Date();
		Date    date1 = dateUtil.addDate(date, - 1000);
		int     count = 0;
		while(true){
			// Dates advance alternately by 1 and 2 days from 1000 days back up to today, and files
			// get 1 to 30 lines in a cycle.
			date1 = dateUtil.addDate(date1, (count % 2) + 1);
			if(date.before(date1)){
				break;
			}

			dir = new File(getDirName(rootdir, date1));
			if(!dir.isDirectory()){
				dir.mkdirs();
			}

			o = new FileOutputStream(getFileName(rootdir, date1, "session"));
			for(int j = 0; j < (count % 30) + 1; j++){
				o.write((s + "\r\n").getBytes());
			}
			o.close();

			o = new FileOutputStream(getFileName(rootdir, date1, "sv"));
			for(int j = 0; j < (count % 30) + 1; j++){
				o.write((s + "\r\n").getBytes());
			}
			o.close();

			count++;
		}
		System.out.println("exit:" + (System.currentTimeMillis() - start));
	}

	public static void  main(String[] args)
		throws Exception{
	}


	public String getPrefix(){
		return prefix;
	}

	public String getPrefix2(){
		return prefix2;
	}

	public String getRootdir(){
		return rootdir;
	}


	/**
	 * A count of -1 means the day has not been counted yet.
	 */
	public static class LogCountData{
		public Date  date;
		public int   count;
	}
}
