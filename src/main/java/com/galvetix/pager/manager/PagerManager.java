/*
 * Static registry that builds pager handlers from numbered settings, starts each one as a thread,
 * and routes sends either to a default handler or to a handler looked up by its dest string. init
 * must run once before any send; it fills handlerDefault and, when a second handler setting
 * exists, tblHandler, then opens an optional event log. Each send overload writes one event line
 * through doWriteEventLog, on success or failure, whenever the event log is open, before returning
 * or rethrowing. close shuts the handlers down once, and makeHandlerList builds a status report
 * from each handler's statLine.
 */
package com.galvetix.pager.manager;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogWriter;
import com.galvetix.common.Logging;
import com.galvetix.pager.PagerException;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.handler.PagerHandlerBase;
import com.galvetix.str.AsciiCodeUtil;
import com.galvetix.str.StrDate;

import java.util.HashMap;

/**
 * Pager manager
 * 
 * Mainly for pager.ini settings
 * <ul>
 * 
 * <li>pager.handler [index] = [class],[dest],[options],[default]
 * <li>pager.log
 * </ul>
 */
public class PagerManager 
{
	public static final String DEFAULT_FNAME_LOG_PAGER = "pager";

	/**
	 * Once-only flags set under the class lock. Neither is ever reset, so neither init nor close
	 * runs twice.
	 */
	static boolean bInit = false;
	static boolean bClose = false;
	/**
	 * Stays null unless init was given a log and pager.log is on; every system-log write below is
	 * skipped while it is null.
	 */
	static Logging logSystem = null;
	static boolean flagLogDebug = false;

	/**
	 * Event log and its writer; sends only write event lines while logEvent is non-null.
	 */
	static Logging logEvent = null;
	static LogWriter logwriter = null;

	static PagerHandlerBase handlerDefault = null;
	/**
	 * Keyed by each handler's dest. It is only created when pager.handler.2 exists, so with a
	 * single handler setting no lookup by dest is possible.
	 */
	static HashMap<String, PagerHandlerBase> tblHandler = null;

	/**
	 * Initialize tasks
	 * 
	 * @param env
	 * 	runtime setting, such as settings defined in pager.ini
	 *  
	 * @param log
	 * 	system log
	 *  
	 * @throw Exception
	 * 	generic exception
	 */
	public static void init (final Envrnmt env, Logging log) throws Exception
	{
		// lock
		synchronized(PagerManager.class) {
			// bInit is set before any setup work, so a second call returns at once, even while the
			// first is still running or after it has thrown.
			if (bInit) {
				return;
			}
			bInit = true;
		}

		if (log != null && env.getFlag("pager.log", false)) {
			logSystem = log;
			flagLogDebug = env.getFlag("pager.log.debug", false);
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("\r\npager-mgr: Initializing: started: time=");
				sb.append(StrDate.dateSimple());
				logSystem.filewriteln(sb);
			}
			catch (Exception ign) {
			}
		}

		// A second handler setting means that handlers must be told apart by dest.
		if (env.getStrTrim("pager.handler.2") != null) {
			// we need table of pager handler
			tblHandler = new HashMap<String, PagerHandlerBase>();
		}

		int idxPagerHandler = 1;
		String setting = null;
		// Indexes run from 1 and stop at the first missing or empty setting. If pager.handler.3 is
		// missing, for example, pager.handler.4 and later are never read.
		while ((setting = env.getStrTrim("pager.handler." + idxPagerHandler)) != null && setting.length() > 0) {
			String classname = null;
			String dest = null;
			String option = null;
			boolean flagDefault = false;
			PagerHandlerBase handler = null;

			// each field is taken only when followed by a comma
			int pos1 = setting.indexOf(',');
			// "cls,host:5000,opt,Default," yields all four fields, while "cls,host:5000" yields
			// only classname because dest has no comma after it. A comma at index 0 falls to the
			// else branch, and the whole setting becomes the class name.
			if (pos1 > 0) {
				// classname
				classname = setting.substring(0, pos1).trim();
				pos1++;

				int pos2 = setting.indexOf(',', pos1);
				if (pos2 > 0) {
					//-> dest
					dest = setting.substring(pos1, pos2).trim();
					pos2++;

					int pos3 = setting.indexOf(',', pos2);
					if (pos3 > 0) {
						option = setting.substring(pos2, pos3).trim();
						pos3++;

						int pos4 = setting.indexOf(',', pos3);
						if (pos4 > 0) {
							// possible default
							String strDefault = setting.substring(pos3, pos4).trim();
							// Matched case-insensitively; any other word leaves the handler
							// non-default.
							if (strDefault.equalsIgnoreCase("Default") == true) {
								flagDefault = true;
							}
						}
					}
				}
			}
			else {
				classname = setting.trim();
			}

			try {
				// The class needs a public no-argument constructor and must extend
				// PagerHandlerBase. Otherwise the Throwable catch below logs the failure, and the
				// loop moves on to the next index.
				handler = (PagerHandlerBase)Class.forName(classname).newInstance();
				// Registration happens before initSystem and start. A handler whose init or start
				// throws therefore stays in the table and may still be the default.
				if (tblHandler != null) {
					// A repeated dest replaces the earlier entry, and a null dest is stored under
					// the null key.
					tblHandler.put(dest, handler);
				}
				// With no table, the single handler becomes the default. With a table, the last
				// handler marked Default wins, and if none is marked, handlerDefault stays null.
				if (tblHandler == null || flagDefault) {
					handlerDefault = handler;
				}
				handler.initSystem(dest, option, env, logSystem, flagLogDebug);
				// start thread
				handler.start();
				if (logSystem != null) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("pager-mgr: Handler: started: class=");
						sb.append(classname);
						sb.append(" dest=");
						sb.append(dest);
						sb.append(" TID=");
						sb.append(handler.getId());
						logSystem.filewriteln(sb);
					}
					catch (Exception ign) {
					}
				}
			}
			catch (Throwable t) {
				// An error from one handler is only logged; the loop continues with the next
				// index.
				if (logSystem != null) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("pager-mgr: Handler: failed: class=");
						sb.append(classname);
						sb.append(" ex=");
						sb.append(t.toString());
						sb.append(" dest=");
						sb.append(dest);
						logSystem.filewriteln(sb);
					}
					catch (Exception ign) {
					}
				}
			}
			idxPagerHandler ++;
		}

		// init fails only when nothing usable was registered: no default and an empty or absent
		// table. A table with handlers but no default passes, and the default-handler sends then
		// throw.
		if (handlerDefault == null && (tblHandler == null || tblHandler.size() == 0)) {
			if (logSystem != null) {
				try {
					logSystem.filewriteln("pager-mgr: Error: No PagerHandler");
				}
				catch (Exception ign) {
				}
			}
			throw new Exception("No Pager Handler");
		}

		// The event log is on unless file.log.pager.enable is false; an empty file name falls back
		// to "pager".
		if (env.getFlag("file.log.pager.enable", true)) {
			// logging event
			String fname = env.getStr("file.log.pager", DEFAULT_FNAME_LOG_PAGER);
			if (fname == null || fname.length() == 0) {
				fname = DEFAULT_FNAME_LOG_PAGER;
			}
			try {
				logEvent = Logging.loadLoggingPlugin(env.getStr("file.log.pager.plugin"));
				logEvent.init(env.getFilePath("path.work", "file.log.directory", "log"), fname, 
						env.getByte("file.log.pager.op", (byte)0), env);
				logEvent.setSizeLimit(env.getLong("file.log.pager.size", -2147483648L));
				logEvent.setActOverflow(env.getByte("file.log.pager.overflow", logEvent.getActOverflow()));
				if (logSystem != null) {
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("pager-mgr: open pager-log '");
						sb.append(logEvent.getCurrentFileName());
						sb.append("'.");
						logSystem.filewriteln(sb);
					}
					catch (Exception ign) {
					}
				}
				// Fetched last, so any earlier failure in this block leaves logwriter null and
				// only a warning is logged.
				logwriter = LogWriter.getLogWriter();
			} 
			catch (Exception e) {
				if (logSystem != null) {
					try {
						logSystem.filewriteln("pager-mgr: Warning: can not open Pager-log.");
					}
					catch (Exception ign) {
					}
				}
			}
		}

		if (logSystem != null) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("pager-mgr: Initializing: finished: time=");
				sb.append(StrDate.dateSimple());
				logSystem.filewriteln(sb);
			}
			catch (Exception ign) {
			}
		}
	}

	/**
	 * close
	 */
	public static void close ()
	{
		synchronized(PagerManager.class) {
			// Guarded like init but with its own flag, so close runs even if init never did.
			if (bClose) {
				return; // already
			}
			bClose = true;
		}

		// When a table exists, only its values are closed; otherwise only the default is closed.
		if (tblHandler != null && tblHandler.size() > 0) {
			for (PagerHandlerBase handler : tblHandler.values()) {
				try {
					handler.close();
				}
				catch (Exception ign) {
				}
			}
		}
		else if (handlerDefault != null) {
			try {
				handlerDefault.close();
			}
			catch (Exception ign) {
			}
		}
	}

	/**
	 * Whether initialization is already done or not
	 * @return
	 * 	true => initialization is already done
	 */
	public static synchronized boolean isInit ()
	{
		// Synchronized on the class, the same lock that init and close take for their flags.
		return bInit;
	}

	/**
	 * Whether closing is already done or not
	 * @return
	 * 	true => closing is already done
	 */
	public static synchronized boolean isClosed ()
	{
		return bClose;
	}

	/**
	 * Whether debug flag or not
	 * @return
	 * 	true => debugging
	 */
	public static boolean isLogDebug ()
	{
		return flagLogDebug;
	}

	/**
	 * Writes one comma-separated line per send to the event log and discards every exception, so
	 * logging cannot change a send's outcome. With a result, the fields are timeQueued,
	 * timeSentMsg, timeRecvRes, pagerId, msg, mid, dest, protocol, code and phrase, and null
	 * strings print as "null".
	 */
	public static void doWriteEventLog (final String pagerId, final String msg, final String dest, final PagerResult result, String detail)
	{
		try {
			StringBuilder buf = null;
			if (result != null) {
				String str = String.valueOf(result.mid);
				// The capacity is a size hint made from the string lengths plus a fixed 66; the
				// builder grows if the hint is short.
				int lenBuf = 66 + str.length();
				if (pagerId != null) {
					lenBuf += pagerId.length();
				}
				if (msg != null) {
					lenBuf += msg.length();
				}
				if (dest != null) {
					lenBuf += dest.length();
				}
				if (result.protocol != null) {
					lenBuf += result.protocol.length();
				}
				if (result.resultphrase != null) {
					lenBuf += result.resultphrase.length();
				}
				 
				buf = new StringBuilder(lenBuf);
				buf.append(result.timeQueued);
				buf.append(", ");
				buf.append(result.timeSentMsg);
				buf.append(", ");
				buf.append(result.timeRecvRes);
				buf.append(", ");
				buf.append(pagerId);
				buf.append(", ");
				buf.append(msg);
				buf.append(", ");
				buf.append(str);
				buf.append(", ");
				buf.append(dest);
				buf.append(", ");
				buf.append(result.protocol);
				buf.append(", ");
				buf.append(result.code);
				buf.append(", ");
				buf.append(result.resultphrase);
				buf.append("\r\n");
			}
			else {
				// Without a result, the line reports code 214 with empty time and mid fields. For
				// example, pagerId "123", msg "hi", dest "d" and no detail give "<now>,,, 123,
				// hi,, d, -, 214, Internal Error".
				if (detail == null) {
					detail = "Internal Error";
				}
				int lenBuf = 34;
				if (pagerId != null) {
					lenBuf += pagerId.length();
				}
				if (msg != null) {
					lenBuf += msg.length();
				}
				if (dest != null) {
					lenBuf += dest.length();
				}
				if (detail != null) {
					lenBuf += detail.length();
				}
				buf = new StringBuilder(lenBuf);
				buf.append(System.currentTimeMillis());
				buf.append(",,, ");
				buf.append(pagerId);
				buf.append(", ");
				buf.append(msg);
				buf.append(",, ");
				buf.append(dest);
				buf.append(", -, ");
				buf.append(PagerResult.RESULT_OTHER_INTERNAL_ERROR);
				buf.append(", ");
				buf.append(detail);
				buf.append("\r\n");
			}
			logwriter.doPrint(logEvent, buf.toString());
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Send page message, with default handler, string
	 * 
	 * @param pagerId
	 * 	destination pager-id
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeout
	 * 	timeout
	 * 
	 * @return
	 * 	result
	 * 
	 * @throws Exception
	 * 	error
	 */
	public static PagerResult doSendMessage (final String pagerId, final String msg, final long timeout) throws Exception
	{
		// A missing default or any handler exception is logged with the exception message as
		// detail and rethrown unchanged. A handler that returns null is logged as code 214
		// "Internal Error", and the null is returned.
		PagerResult result = null;

		try {
			if (handlerDefault == null) {
				throw new PagerException("No default Pager Handler");
			}
			result = handlerDefault.doSendMessage(pagerId, msg, timeout);
		}
		catch (Exception e) {
			if (logEvent != null) {
				doWriteEventLog(pagerId, msg, (handlerDefault != null ? handlerDefault.getDestination() : null), null, e.getMessage());
			}
			throw e;
		}
		if (logEvent != null) {
			doWriteEventLog(pagerId, msg, handlerDefault.getDestination(), result, null);
		}

		return result;
	}

	/**
	 * Send page message, with default handler, byte array
	 * 
	 * @param pagerId
	 * 	destination pager-id
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeout
	 * 	timeout
	 * 
	 * @return
	 * 	result
	 * 
	 * @throws Exception
	 * 	error
	 */
	public static PagerResult doSendMessage (final String pagerId, final byte[] msg, final long timeout) throws Exception
	{
		PagerResult result = null;

		try {
			if (handlerDefault == null) {
				throw new PagerException("No default Pager Handler");
			}
			result = handlerDefault.doSendMessage(pagerId, msg, timeout);
		}
		catch (Exception e) {
			if (logEvent != null) {
				// The bytes are turned into text with AsciiCodeUtil only for the log line; the
				// handler receives the byte array itself.
				doWriteEventLog(pagerId, AsciiCodeUtil.toString(msg), (handlerDefault != null ? handlerDefault.getDestination() : null), null, e.getMessage());
			}
			throw e;
		}
		if (logEvent != null) {
			doWriteEventLog(pagerId, AsciiCodeUtil.toString(msg), handlerDefault.getDestination(), result, null);
		}

		return result;
	}

	/**
	 * Send page message, with handler for dest, string
	 * 
	 * @param dest
	 * 	pager handler dest name
	 * 
	 * @param pagerId
	 * 	destination pager-id
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeout
	 * 	timeout
	 * 
	 * @return
	 * 	result
	 * 
	 * @throws Exception
	 * 	error
	 */
	public static PagerResult doSendMessage (final String dest, final String pagerId, final String msg, final long timeout) throws Exception
	{
		// A null dest falls back to the default-handler overload, which does its own logging.
		if (dest == null) {
			return doSendMessage(pagerId, msg, timeout);
		}
		
		PagerResult result = null;

		try {
			// Without a table, which is the single-handler setup, every non-null dest fails here
			// even though a default handler exists.
			if (tblHandler == null) {
				throw new PagerException("No Pager Handler table");
			}
			PagerHandlerBase handler = tblHandler.get(dest);
			if (handler == null) {
				throw new PagerException("No Pager Handler for " + dest);
			}
			result = handler.doSendMessage(pagerId, msg, timeout);
		}
		catch (Exception e) {
			if (logEvent != null) {
				doWriteEventLog(pagerId, msg, dest, null, e.getMessage());
			}
			throw e;
		}
		if (logEvent != null) {
			doWriteEventLog(pagerId, msg, dest, result, null);
		}

		return result;
	}
	
	/**
	 * Send page message, with handler for dest, byte array
	 * 
	 * @param dest
	 * 	pager handler dest name
	 * 
	 * @param pagerId
	 * 	destination pager-id
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeout
	 * 	timeout
	 * 
	 * @return
	 * 	result
	 * 
	 * @throws Exception
	 * 	error
	 */
	public static PagerResult doSendMessage (final String dest, final String pagerId, final byte[] msg, final long timeout) throws Exception
	{
		// Same routing and logging as the string form, with the bytes converted to text only for
		// the event line.
		if (dest == null) {
			return doSendMessage(pagerId, msg, timeout);
		}
		
		PagerResult result = null;

		try {
			if (tblHandler == null) {
				throw new PagerException("No Pager Handler table");
			}
			PagerHandlerBase handler = tblHandler.get(dest);
			if (handler == null) {
				throw new PagerException("No Pager Handler for " + dest);
			}
			result = handler.doSendMessage(pagerId, msg, timeout);
		}
		catch (Exception e) {
			if (logEvent != null) {
				doWriteEventLog(pagerId, AsciiCodeUtil.toString(msg), dest, null, e.getMessage());
			}
			throw e;
		}
		if (logEvent != null) {
			doWriteEventLog(pagerId, AsciiCodeUtil.toString(msg), dest, result, null);
		}

		return result;
	}

	public static PagerHandlerBase getHandler (String dest)
	{
		PagerHandlerBase handler = null;
		// Without a table, any dest returns the default. With a table, "-" selects the default,
		// and any other value is looked up, giving null when it is absent.
		if (tblHandler == null || dest.equals("-")) {
			handler = handlerDefault;
		}
		else {
			handler = tblHandler.get(dest);
		}
		return handler;
	}

	public static String makeHandlerList (boolean flagVerbose)
	{
		// Lists the non-default handlers first, one per line, then the default prefixed with "*,
		// ". It returns null when there is no default, and any lines already built are discarded.
		StringBuilder sb = new StringBuilder();
		if (tblHandler != null && tblHandler.size() > 0) {
			for (PagerHandlerBase h : tblHandler.values()) {
				if (h == handlerDefault) {
					continue;
				}
				// A failing non-default statLine is skipped, but any text it appended before
				// failing stays in the buffer.
				try {
					h.statLine(sb, flagVerbose);
					sb.append("\r\n");
				}
				catch (Exception ign) {
				}
			}
		}
		
		if (handlerDefault != null) {
			sb.append("*, ");
			handlerDefault.statLine(sb, flagVerbose);
			sb.append("\r\n");
			return sb.toString();
		}
		else {
			return null;
		}
	}
}
