/*
 * Starts the user agent from the command line: init reads the arguments in two passes, loads the
 * environment file and opens a log file, then main runs a UaFrontEnd prompt on the shared env and
 * log until it returns. The first pass takes only -d and -f to find the environment file. The
 * second applies -p, -s, -a, -D and -v on top of the loaded values. Every outcome ends in exit,
 * which logs the code, closes the log and calls System.exit, and getLog hands the same Logging
 * object to other code.
 */
package com.galvetix.ondo;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.HostTableCanNotOpenException;
import com.galvetix.net.sip.ua.UaInfo;
import com.galvetix.net.sip.ua.impl.UaFrontEnd;
import com.galvetix.thread.ThreadCommon;

import java.net.BindException;

public class ua
{
	// EXITCODE for ua process
	public static final int EXITCODE_NORMAL_EXIT = 0;
	/**
	 * Same values as the server launcher uses for the shared failure cases; a POSIX parent sees
	 * -104 as 152.
	 */
	public static final int EXITCODE_BAD_PARAM_CMDLINE = -101;
	public static final int EXITCODE_CANNOT_OPEN_ENV = -102;
	public static final int EXITCODE_CANNOT_OPEN_HOSTTBL = -103;
	public static final int EXITCODE_CANNOT_OPEN_PORT = -104;
	public static final int EXITCODE_OTHER_ERROR = -200;

	public static final String DEFAULT_PATH_LOG = "log";
	public static final String DEFAULT_FNAME_LOG_SYSTEM = "ua";
	public static final String DEFAULT_FNAME_ENVIRONMENT = "etc/ua.ini";

	static Envrnmt env = null;
	static Logging log = null;
	static LogLevel loglevel = null;

	static void usage()
	{
		System.out.println("usage:\n" +
			"  ua [-option <param>]\n" +
			"options:\n" +
			"  -d <path>     : work directory\n" +
			"  -f <filename> : environment file\n" +
			"  -p <port>     : listening port\n" +
			"  -s <server>   : server address:port\n" +
			"  -a <account>  : SIP-URI as user account \n" +
			"  -v <variable=value> : environment definition\n"
		);
	}

	//---------------------------------------------------------------------//
	static void init(String[] arg)
		throws Exception
	{
		String pathWork = "";
		String fenvrnmt = ua.DEFAULT_FNAME_ENVIRONMENT;

		if (arg.length > 0) {
			for (int i=0; i<arg.length; i++) {

				if (arg[i].equals("-d")) {
					// The value is checked after the index moves past the flag, and a missing
					// value ends the process through exit, which never returns.
					i++;
					if (arg.length > i && arg[i].charAt(0) != '-') {
						pathWork = arg[i];
					} else {
						System.out.println("ua: error: -d: invalid work directory.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-f")) {
					i++;
					if (arg.length > i && arg[i].charAt(0) != '-') {
						fenvrnmt = arg[i];
					} else {
						System.out.println("ua: error: -f: invalid environment file name.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
			}
		}

		// open environment file.

		pathWork = pathWork.replace('\\', '/').trim();
		if (pathWork.length() > 0 && !pathWork.endsWith("/")) {
			pathWork = pathWork + '/';
		}

		fenvrnmt = fenvrnmt.replace('\\', '/').trim();
		// Relative names such as etc/ua.ini get the normalized work directory prefixed. Names
		// starting with '/' or a drive letter are used as given.
		if (fenvrnmt.charAt(0) != '/'
			&& (fenvrnmt.length() < 2 || fenvrnmt.charAt(1) != ':'))
		{
			fenvrnmt = pathWork + fenvrnmt;
		}

		try {
			env = new Envrnmt(fenvrnmt);
			System.out.println("ua: open env-file '" + fenvrnmt + "'.");
		} catch (Exception exc) {
			System.out.println("ua: error: can not open environment file '" + fenvrnmt + "'.");
			ua.exit(EXITCODE_CANNOT_OPEN_ENV);
		}
		// Only reached after a successful load, since a failed load ends in exit.
		env.setStr("path.work", pathWork);

		if (arg.length > 0) {
			for (int i=0; i<arg.length; i++) {

				if (arg[i].equals("-p")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						env.setStr("net.sip.port.local", arg[i]);
					} else {
						System.out.println("ua: error: -p: invalid port number.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-s")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						// -s and -a store their values under net.proxy and ua.regist.1.alias,
						// overriding any value loaded from the file.
						env.setStr("net.proxy", arg[i]);
					} else {
						System.out.println("ua: error: -s: invalid server address.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-a")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						env.setStr("ua.regist.1.alias", arg[i]);
					} else {
						System.out.println("ua: error: -a: invalid SIP-URI.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-d") || arg[i].equals("-f")) {
					// The values were consumed in the first pass and are only skipped here, so
					// they do not reach the unknown-argument branch.
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
					}
				}
				else
				if (arg[i].equals("-D")) { // debug mode
					ThreadCommon._DEBUG(true);
					System.out.println("-- DEBUG MODE --");
				}
				else
				if (arg[i].equals("-v")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;

						// a=b sets key a to b, splitting at the first '='. An argument with no '='
						// removes that key from env.pr.
						int p = arg[i].indexOf('=');
						if (p < 0) {
							env.pr.remove(arg[i]);
						} else {
							String envKey = arg[i].substring(0, p);
							String envValue = arg[i].substring(p+1);
							env.setStr(envKey, envValue);
						}
					} else {
						System.out.println("ua: error: -v: invalid parameter.");
						ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else {
					usage();
					ua.exit(EXITCODE_BAD_PARAM_CMDLINE);
				}
			}
		}

		// open log file.
		loglevel = new LogLevel(
			env.getInt("ua.loglevel.console", 7),
			env.getInt("ua.loglevel.file", 15)
		);

		// Null or empty settings fall back to log and ua.
		String pathLog = env.getFilePath("path.work", "file.log.directory", DEFAULT_PATH_LOG);
		if (pathLog == null || pathLog.length() == 0) {
			pathLog = DEFAULT_PATH_LOG;
		}
		String fnLog = env.getStr("file.log.system", DEFAULT_FNAME_LOG_SYSTEM);
		if (fnLog == null || fnLog.length() == 0) {
			fnLog = DEFAULT_FNAME_LOG_SYSTEM;
		}

		try {
			// A fixed Logging class is constructed here rather than a plugin. If anything in this
			// block throws, only a warning is printed and startup continues, with log null when
			// the constructor itself failed.
			log = new Logging(
				pathLog,
				fnLog,
				env.getByte("file.log.system.op", Logging.ACT_OP_RENAME)
			);

			UaInfo.set();

			StringBuilder sb = new StringBuilder();
			sb.append("\n\n================================================================================\n");

			sb.append(ProductInfo.getProductName()); sb.append("  ");
			sb.append(ProductInfo.getVersion()); sb.append('/');
			sb.append(ProductInfo.getRevision()); sb.append('\n');
			sb.append(ProductInfo.getCopyright());

			sb.append("\n================================================================================\n");
			// The banner is logged with a console level of 0 and the configured file level.
			log.println(sb.toString(), new LogLevel(0, loglevel.file), 1);

			log.println(
				"ua: open logging-file '"
				+ log.getCurrentFileName()
				+ "'."
				, loglevel, 1
			);

		} catch (Exception exc) {
			System.out.println("ua: warning: can not open log file.");
		}

	}
	//---------------------------------------------------------------------//
	static void exit(int rc)
	{
		// log is null when init ended before or while opening it, for example on a bad argument.
		// Then only System.exit runs and nothing is printed.
		if (log != null) {
			log.println("ua: exit-code=" + rc, loglevel, 1);
			try { log.close(); } catch (Exception exc) {}
		}

		System.exit(rc);
	}

	public static void main(String[] arg)
	{
		try {
			ua.init(arg);

			// prompt runs on the main thread; when it returns, the process exits with
			// EXITCODE_NORMAL_EXIT.
			new UaFrontEnd(env, log).prompt();

			ua.exit(EXITCODE_NORMAL_EXIT);

		} catch (BindException exc) {

			// Bind and host-table failures get their own codes. Any other throwable is logged at
			// level 8 when a log exists and ends with EXITCODE_OTHER_ERROR.
			ua.exit(EXITCODE_CANNOT_OPEN_PORT);

		} catch (HostTableCanNotOpenException exc) {

			ua.exit(EXITCODE_CANNOT_OPEN_HOSTTBL);

		} catch (Throwable t) {

			if (log != null) {
				try { log.print(t, loglevel, 8); } catch (Throwable tt) {}
			}
			ua.exit(EXITCODE_OTHER_ERROR);

		}
	}

	/**
	 * Get logging object.
	 */
	public static Logging getLog() {
		// Returns null before init has opened the log, or when opening it failed.
		return log;
	}

}
