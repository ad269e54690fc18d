package com.galvetix.common;

import com.galvetix.str.StrDate;
import com.galvetix.str.StrDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;

/**
	This is the class for simple logging.
*/
public class Logging
{
	/** Maximum size for a file. */
	public static final long SIZE_LIMIT_FILE = 16*1024*1024;	// max 16MB per file

	/** Actions for open log file operation. */
	public static final int ACT_OP_APPEND = 0;
	public static final int ACT_OP_OVERWRITE = 1;
	public static final int ACT_OP_RENAME = 2;

	/** Actions for overflow file operation. */
	public static final int ACT_OF_NONE = 0;
	public static final int ACT_OF_DELETE = 1;
	public static final int ACT_OF_RENAME = 2;
	public static final int ACT_OF_NOMORE = 3;

	File fo = null;
	FileOutputStream fosLog = null;

	String pathName = null;
	String fileName = null;

	long timeLastLogging = 0;
	String currentFileName = null;
	int cntRename = 1;
	int actOpen = ACT_OP_OVERWRITE;
	int actOverflow = ACT_OF_NOMORE;
	long sizeLimitFile = SIZE_LIMIT_FILE;

	TimeZone tzHere = TimeZone.getDefault();
	TimeZone tzGMT = StrDateFormat.tzGMT;

	/**
		Constructor for just string appending.
		Cannot save to file because of without file initialization.
	*/
	public Logging()
	{
		// fosLog stays null, so filewrite does nothing and output reaches the console only.
		fo = null;
		fosLog = null;
	}

	/**
		Creates new logging object.

		@param path saving directory
		@param fileName file name
		@exception Exception
	*/
	public Logging(String path, String fileName) throws Exception
	{
		init(path, fileName);
	}

	/**
		Creates new logging object.

		@param path saving path
		@param fileName file name
		@param append if true opens log file to append
	*/
	public Logging(String path, String fileName, boolean append) throws Exception
	{
		if (append) actOpen = ACT_OP_APPEND;
		init(path, fileName);
	}

	/**
		Creates new logging object.

		@param path saving path
		@param fileName file name
		@param actOpen the action of opening the log file.
	*/
	public Logging(String path, String fileName, int actOpen) throws Exception
	{
		this.actOpen = actOpen;
		init(path, fileName);
	}

	private void init(String path, String fileName) throws Exception
	{
		long currentTime = System.currentTimeMillis();
		if (tzHere.inDaylightTime(new Date(currentTime)))
		{
			// Midnight of the current local day, counted as if local time were GMT. Example:
			// 100,000,000 ms with a +32,400,000 ms offset gives 132,400,000, truncated to
			// 86,400,000.
			timeLastLogging = (currentTime + tzHere.getRawOffset() + tzHere.getDSTSavings()) / 86400000L * 86400000L;
		}
		else
		{
			timeLastLogging = (currentTime + tzHere.getRawOffset()) / 86400000L * 86400000L;
		}

		pathName = path.replace('\\', '/').trim();
		if (pathName.length() > 0 && !pathName.endsWith("/"))
		{
			pathName = new StringBuffer().append(pathName).append('/').toString();
		}
		this.fileName = fileName;

		openLogFile();
	}

	private void openLogFile() throws Exception
	{
		if (fosLog != null) closeLogFile();

		// Formatted in GMT because the offset is already added, so the names show the local date;
		// the directory is pathName plus year/month.
		String todaydir = StrDate.formated(new StringBuffer().append("'").append(pathName).append("'yyyy'/'MM").toString(), timeLastLogging, tzGMT);
		File fdir = new File(todaydir);
		if (!fdir.isDirectory())
		{
			fdir.mkdirs();
		}

		StringBuffer currentFileName = new StringBuffer();
		currentFileName.append(todaydir);
		currentFileName.append('/');
		currentFileName.append(fileName);
		currentFileName.append('.');
		currentFileName.append(StrDate.formated("yyyyMMdd", timeLastLogging, tzGMT));

		if (actOpen == ACT_OP_RENAME)
		{
			currentFileName.append('.');
			currentFileName.append(cntRename);
		}
		// The name is fileName.yyyyMMdd.log, or fileName.yyyyMMdd.N.log when renaming.
		currentFileName.append(".log");
		this.currentFileName = currentFileName.toString();

		if (actOpen == ACT_OP_RENAME) seekRenamedFile();

		boolean append = true;
		// Only overwrite truncates; append and rename both open for appending.
		if (actOpen == ACT_OP_OVERWRITE) append = false;

		fo = new File(this.currentFileName);
		fosLog = new FileOutputStream(this.currentFileName, append);
	}

	private void closeLogFile() throws IOException
	{
		if (fosLog != null)
		{
			fosLog.close();
			fosLog = null;
		}
	}

	/** Close stream. */
	public void close() throws IOException
	{
		closeLogFile();
	}

	private void seekRenamedFile()
	{
		File fo = new File(this.currentFileName);
		if (!fo.exists()) return;

		// The dot found is the one before the counter, since ".log" is the last four characters.
		// "x.d.1.log" gives prefix "x.d.", then 2, 3, ... are tried until a name is free.
		int idone = this.currentFileName.lastIndexOf('.', this.currentFileName.length() - 5);
		String subName = this.currentFileName.substring(0, idone + 1);

		String newFileName;

		do
		{
			// cntRename keeps the last value used, so later openings continue from it until a new
			// day resets it to 1.
			cntRename++;
			StringBuffer sb = new StringBuffer();
			sb.append(subName);
			sb.append(cntRename);
			sb.append(".log");
			newFileName = sb.toString();
			fo = new File(newFileName);
		}
		while (fo.exists());

		this.currentFileName = newFileName;
	}

	/**
		Sets the limit for a single file.

		@param limit max size for a single file.
	*/
	public void setSizeLimit(long limit)
	{
		sizeLimitFile = limit;
	}

	/**
		Gets the limit for a single file.

		@return max size for a single file.
	*/
	public long getSizeLimit()
	{
		return sizeLimitFile;
	}

	/**
		Sets the action for overflow.

		@param act the action for overflow.
	*/
	public void setActOverflow(int act)
	{
		actOverflow = act;
	}

	/**
		Gets the action for overflow.

		@return the action for overflow.
	*/
	public int getActOverflow()
	{
		return actOverflow;
	}

	/** Get the current log file name. */
	public String getCurrentFileName()
	{
		return currentFileName;
	}

	/** Get output stream. */
	public OutputStream getOutStream()
	{
		return fosLog;
	}

	/** Write to file. */
	public void filewrite(String str)
	{
		if (fosLog != null)
		{
			long currentTime = System.currentTimeMillis();
			long wtimeLastLogging;
			if (tzHere.inDaylightTime(new Date(currentTime)))
			{
				wtimeLastLogging = (currentTime + tzHere.getRawOffset() + tzHere.getDSTSavings()) / 86400000L * 86400000L;
			}
			else
			{
				wtimeLastLogging = (currentTime + tzHere.getRawOffset()) / 86400000L * 86400000L;
			}

			try
			{
				// A new local day always starts a new file, before any size check.
				if (timeLastLogging != wtimeLastLogging)
				{
					timeLastLogging = wtimeLastLogging;
					cntRename = 1;
					closeLogFile();
					openLogFile();
				}
				else if (actOverflow > 0 && sizeLimitFile > 0 && fo.length() > sizeLimitFile)
				{
					// Size is checked before writing, so a file can pass the limit by one message.
					// A zero action or limit disables the check.
					timeLastLogging = wtimeLastLogging;
					closeLogFile();
					if (actOverflow == ACT_OF_DELETE)
					{
						// The full file is deleted and a new file of the same name is opened.
						fo.delete();
					}
					else if (actOverflow == ACT_OF_RENAME)
					{
						// From here on every opening, including those of later days, uses numbered
						// names.
						actOpen = ACT_OP_RENAME;
					}
					else if (actOverflow == ACT_OF_NOMORE)
					{
						// Returns with the stream closed and fosLog null, so every later write is
						// dropped until newLogfile opens a file again.
						return;
					}
					openLogFile();
				}
			}
			catch (Exception e)
			{
				// An error while switching files drops this message.
				return;
			}

			try
			{
				// Encoded with the platform default charset.
				fosLog.write(str.getBytes());
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Print empty string. */
	public void print()
	{
		print("");
	}

	/** Print Throwable e. */
	public void print(Throwable e)
	{
		print(getExceptionMessage(e));
	}

	/** Print String str, both terminal and file. */
	public void print(String str)
	{
		System.out.print(str);
		filewrite(str);
	}

	/** Print empty string. */
	public void print(LogLevel ll, int level)
	{
		print("", ll, level);
	}

	/** Print Throwable e. */
	public void print(Throwable e, LogLevel ll, int level)
	{
		print(getExceptionMessage(e), ll, level);
	}

	/** Print String str to terminal and file, as the log level allows. */
	public void print(String str, LogLevel ll, int level)
	{
		// Without a LogLevel the text goes to both console and file.
		if (ll == null)
		{
			System.out.print(str);
			filewrite(str);
		}
		else
		{
			if ((ll.console & level) != 0) System.out.print(str);
			if ((ll.file & level) != 0) filewrite(str);
		}
	}

	/** Print empty line. */
	public void println()
	{
		println("");
	}

	/** Print Throwable e. */
	public void println(Throwable e)
	{
		println(getExceptionMessage(e));
	}

	/** Print String str, both terminal and file. */
	public void println(String str)
	{
		System.out.println(str);
		// The file always gets "\r\n"; the console uses the platform line separator.
		filewrite(new StringBuffer().append(str).append("\r\n").toString());
	}

	/** Print empty line. */
	public void println(LogLevel ll, int level)
	{
		println("", ll, level);
	}

	/** Print Throwable e. */
	public void println(Throwable e, LogLevel ll, int level)
	{
		println(getExceptionMessage(e), ll, level);
	}

	/** Print String str to terminal and file, as the log level allows. */
	public void println(String str, LogLevel ll, int level)
	{
		if (ll == null)
		{
			System.out.println(str);
			filewrite(new StringBuffer().append(str).append("\r\n").toString());
		}
		else
		{
			if ((ll.console & level) != 0) System.out.println(str);
			if ((ll.file & level) != 0) filewrite(new StringBuffer().append(str).append("\r\n").toString());
		}
	}

	/**
		Get Exception Message.

		@param e Throwable (Exception)
		@return Message
	*/
	public static String getExceptionMessage(Throwable e)
	{
		StringBuffer buf = new StringBuffer();
		StackTraceElement ste[] = e.getStackTrace();
		buf.append(e.toString());
		for (int i = 0; i < ste.length; i++)
		{
			buf.append("\n    ");
			buf.append(ste[i].getClassName());
			buf.append('.');
			buf.append(ste[i].getMethodName());
			buf.append(" (");
			buf.append(ste[i].getFileName());
			buf.append(':');
			buf.append(ste[i].getLineNumber());
			buf.append(')');
		}
		buf.append('\n');
		return buf.toString();
	}

	/**
		Get Exception in one line message.

		@param e Throwable (Exception)
		@return Message
	*/
	public static String getExceptionLine(Throwable e)
	{
		StackTraceElement ste[] = e.getStackTrace();
		StringBuffer buf = new StringBuffer();
		// Requires a non-empty stack trace; ste[0] is the frame where the throwable was created.
		buf.append(ste[0].getClassName());
		buf.append('.');
		buf.append(ste[0].getMethodName());
		buf.append(" (");
		buf.append(ste[0].getFileName());
		buf.append(':');
		buf.append(ste[0].getLineNumber());
		buf.append(')');
		return buf.toString();
	}

	/**
		Get Exception multiple lines message.

		@param e Throwable (Exception)
		@return Message
	*/
	public static String getExceptionLine(Throwable e, int cntLines)
	{
		StringBuffer buf = new StringBuffer();
		StackTraceElement ste[] = e.getStackTrace();
		// Clamped to the trace length; zero or a negative count gives an empty string.
		if (cntLines > ste.length) cntLines = ste.length;
		for (int i = 0; i < cntLines; i++)
		{
			buf.append(ste[i].getClassName());
			buf.append('.');
			buf.append(ste[i].getMethodName());
			buf.append(" (");
			buf.append(ste[i].getFileName());
			buf.append(':');
			buf.append(ste[i].getLineNumber());
			buf.append(")\n");
		}
		return buf.toString();
	}

	/**
		Closes current file and makes new log file to continues logging.
		This method makes new log file after closing the current one.
	*/
	public void newLogfile() throws Exception
	{
		closeLogFile();
		// Overwrite mode reopens today's file for appending, so its earlier lines are kept.
		int act = actOpen;
		if (act == ACT_OP_OVERWRITE) actOpen = ACT_OP_APPEND;
		try
		{
			openLogFile();
		}
		finally
		{
			actOpen = act;
		}
	}

	/**
		Get trace string of current method calls.
	*/
	public static String trace()
	{
		return trace(new Exception());
	}

	/**
		Get trace string of current method calls.
	*/
	public static String trace(Throwable e)
	{
		StringBuffer buf = new StringBuffer();
		StackTraceElement ste[] = e.getStackTrace();
		// Walks from the outermost call to the innermost with simple class names, e.g. "Main.main
		// > Worker.run".
		int i = ste.length - 1;
		String clsName = ste[i].getClassName();
		int idot = clsName.lastIndexOf('.');
		if (idot > 0) clsName = clsName.substring(idot + 1);
		buf.append(clsName);
		buf.append('.');
		buf.append(ste[i].getMethodName());
		for (i--; i >= 0; i--)
		{
			clsName = ste[i].getClassName();
			// The innermost frame is skipped when its class ends with "Logging", which drops the
			// trace() call itself.
			if (i != 0 || !clsName.endsWith("Logging"))
			{
				idot = clsName.lastIndexOf('.');
				if (idot > 0) clsName = clsName.substring(idot + 1);
				buf.append(" > ");
				buf.append(clsName);
				buf.append('.');
				buf.append(ste[i].getMethodName());
			}
		}
		return buf.toString();
	}

}
