/*
 * Starts the server process: main prints the product banner, init reads the command line in two
 * passes, loads the environment file and opens the log, then main starts a SIPsvListener with the
 * shared env and log and waits on it. The first pass reads only -d and -f, which are needed to
 * find the environment file. The second pass applies every other option on top of the loaded
 * values, so command-line settings override the file. The static env, log and loglevel fields are
 * filled by init and read by main and exit. Every failure path ends in exit, which logs a summary
 * and calls System.exit with one of the EXITCODE values.
 */
package com.galvetix.ondo;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.HostTableCanNotOpenException;
import com.galvetix.net.SystemInfo;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.ThreadCommon;

import java.net.BindException;
import java.util.Properties;

public class sv
{
	// EXITCODE for sv process
	public static final int EXITCODE_NORMAL_EXIT = 0;
	/**
	 * Failure codes are negative, and on POSIX systems only the low 8 bits of the status survive,
	 * so the parent shell sees -101 as 155 and -200 as 56.
	 */
	public static final int EXITCODE_BAD_PARAM_CMDLINE = -101;
	public static final int EXITCODE_CANNOT_OPEN_ENV = -102;
	public static final int EXITCODE_CANNOT_OPEN_HOSTTBL = -103;
	public static final int EXITCODE_CANNOT_OPEN_PORT = -104;
	public static final int EXITCODE_CANNOT_OPEN_REG_DB = -105;
	public static final int EXITCODE_OTHER_ERROR = -200;

	public static final String DEFAULT_PATH_LOG = "log";
	public static final String DEFAULT_FNAME_LOG_SYSTEM = "sv";
	/**
	 * A relative name, so init prefixes it with the work directory when -d gives one.
	 */
	public static final String DEFAULT_FNAME_ENVIRONMENT = "etc/sv.ini";

	/**
	 * Shared by init, main and exit; exit checks log for null because it can run before the log is
	 * opened, for example on a command-line error during init.
	 */
	static Envrnmt env = null;
	static Logging log = null;
	static LogLevel loglevel = null;

	static void usage()
	{
		System.out.println("usage:\n" +
			"  sv [-option <param>]\n" +
			"options:\n" +
			"  -d <path>     : work directory\n" +
			"  -f <filename> : environment file\n" +
			"  -p <port>     : listening port\n" +
			"  -v <variable=value> : environment definition\n"
		);
	}

	//---------------------------------------------------------------------//
	static void init(String[] arg)
		throws Exception
	{
		// Empty means no work directory, and the prefixing below then leaves file names unchanged.
		String pathWork = "";
		String fenvrnmt = sv.DEFAULT_FNAME_ENVIRONMENT;

		if (arg.length > 0) {
			// First pass: only -d and -f are read here, because the environment file must be
			// located and loaded before any other option can be stored in it. All other arguments
			// are left for the second pass.
			for (int i=0; i<arg.length; i++) {

				if (arg[i].equals("-d")) {
					// The index moves past the flag before the value is checked, so a missing
					// value or one starting with '-' is rejected and exit ends the process.
					i++;
					if (arg.length > i && arg[i].charAt(0) != '-') {
						pathWork = arg[i];
					} else {
						System.out.println("sv: error: -d: invalid work directory.");
						// exit never returns because it calls System.exit, so parsing stops here.
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-f")) {
					i++;
					if (arg.length > i && arg[i].charAt(0) != '-') {
						fenvrnmt = arg[i];
					} else {
						System.out.println("sv: error: -f: invalid environment file name.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
			}
		}

		// open environment file.

		pathWork = pathWork.replace('\\', '/').trim();
		// Backslashes become slashes and a trailing slash is added, so C:\work becomes C:/work/
		// and can be used as a plain prefix.
		if (pathWork.length() > 0 && !pathWork.endsWith("/")) {
			pathWork = pathWork + '/';
		}

		fenvrnmt = fenvrnmt.replace('\\', '/').trim();
		// A name counts as absolute if it starts with '/' or has a drive letter, as in
		// D:/etc/sv.ini. Otherwise the work directory is prefixed, so etc/sv.ini with -d /opt/sv
		// becomes /opt/sv/etc/sv.ini.
		if (fenvrnmt.charAt(0) != '/'
			&& (fenvrnmt.length() < 2 || fenvrnmt.charAt(1) != ':'))
		{
			fenvrnmt = pathWork + fenvrnmt;
		}

		try {
			env = new Envrnmt(fenvrnmt);
			System.out.println("sv: open env-file '" + fenvrnmt + "'.");
		} catch (Exception exc) {
			System.out.println("sv: error: can not open environment file '" + fenvrnmt + "'.");
			sv.exit(EXITCODE_CANNOT_OPEN_ENV);
		}
		// Reached only with env loaded, because a failed load ends in exit. The normalized work
		// directory is stored under the key that getFilePath receives as its first argument below.
		env.setStr("path.work", pathWork);

		String componentName = null;
		if (arg.length > 0) {
			// Second pass: each option except -d and -f writes into env or a static setting, so it
			// overrides what the file loaded. An option that takes a value first checks that the
			// next argument exists and does not start with '-'. Any unknown argument, including a
			// stray value, prints usage and exits.
			for (int i=0; i<arg.length; i++) {

				if (arg[i].equals("-p")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						env.setStr("net.sip.port.local", arg[i]);
					} else {
						System.out.println("sv: error: -p: invalid port number.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-d") || arg[i].equals("-f")) {
					// Their values were taken in the first pass; they are only skipped here so
					// they are not treated as unknown arguments.
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
					}
				}
				else
				if (arg[i].equals("-e")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						// A non-numeric value makes Integer.parseInt throw. The exception leaves
						// init and is caught in main, which exits with EXITCODE_OTHER_ERROR; the
						// same holds for -o, -x and -l.
						SvInfo.setEdition(Integer.parseInt(arg[i]));
					} else {
						System.out.println("sv: error: -e: invalid parameter.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-o")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						SvInfo.setOemCode(Integer.parseInt(arg[i]));
					} else {
						System.out.println("sv: error: -o: invalid parameter.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-x")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;
						TlsCommon.setControl(Integer.parseInt(arg[i]));
					} else {
						System.out.println("sv: error: invalid parameter.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-l")) { // protocol mode
					if (arg.length > i + 1 && arg[i + 1].charAt(0) != '-') {
						i++;
						SvInfo.modeProtocol = Integer.parseInt(arg[i]);
					} else {
						System.out.println("sv: error: invalid parameter.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-D")) { // debug mode
					// -D takes no value, so the index is not advanced.
					ThreadCommon._DEBUG(true);
					System.out.println("-- DEBUG MODE --");
				}
				else
				if (arg[i].equals("-product")) {
					if (arg.length > i + 1 && arg[i + 1].charAt(0) != '-') {
						i++;
						componentName = arg[i];
						SvInfo.setProductName(componentName);
					} else {
						System.out.println("sv: error: -product: invalid product name.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else
				if (arg[i].equals("-v")) {
					if (arg.length > i+1 && arg[i+1].charAt(0) != '-') {
						i++;

						// Splits at the first '=': a=b=c sets key a to b=c, and a= sets a to an
						// empty string. An argument with no '=' removes that key from env.pr
						// instead.
						int p = arg[i].indexOf('=');
						if (p < 0) {
							env.pr.remove(arg[i]);
						} else {
							String envKey = arg[i].substring(0, p);
							String envValue = arg[i].substring(p+1);
							env.setStr(envKey, envValue);
						}
					} else {
						System.out.println("sv: error: -v: invalid parameter.");
						sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
					}
				}
				else {
					usage();
					sv.exit(EXITCODE_BAD_PARAM_CMDLINE);
				}
			}
		}

		// set instance using prefix "system.interface.*".
		if (!env.getFlag("system.info.use", true)) {
			// system.info.use defaults to true, so SystemInfo is disabled only when the file or a
			// -v option sets it false. When it is enabled but system.interface.file is absent,
			// SystemInfo.init is not called at all.
			SystemInfo.disable();
		} else {
			String fhost = env.getStr("system.interface.file");
			if (fhost != null) {
				SystemInfo.init(
					fhost,
					env.getStr("system.interface.patn"),
					env.getStr("system.gateway.file"),
					env.getStr("system.gateway.patn")
				);
			}
		}

		// set category to properties for sv.
		String categories = env.getStr("log.categories");
		// Category switches are written into env.pr before the log level and logging plugin are
		// configured, so they are already present when those settings are read below. Category 8,
		// for example, sets sv.loglevel.file to 255.
		if (categories != null) {
			setLoggingByCategory(categories, env.pr);
		}

		// open log file.
		loglevel = new LogLevel(
			env.getInt("sv.loglevel.console", 0),
			env.getInt("sv.loglevel.file", 15)
		);

		// Null or empty results fall back to the defaults, so the log always gets a directory and
		// a base name.
		String pathLog = env.getFilePath("path.work", "file.log.directory", DEFAULT_PATH_LOG);
		if (pathLog == null || pathLog.length() == 0) {
			pathLog = DEFAULT_PATH_LOG;
		}
		String fnLog = env.getStr("file.log.system", DEFAULT_FNAME_LOG_SYSTEM);
		if (fnLog == null || fnLog.length() == 0) {
			fnLog = DEFAULT_FNAME_LOG_SYSTEM;
		}

		try {
			// The plugin class comes from file.log.plugin. Any exception while loading or
			// configuring it only prints a warning and startup continues; log stays null if the
			// load itself failed.
			log = Logging.loadLoggingPlugin(env.getStr("file.log.plugin"));
			log.init(
				pathLog,
				fnLog,
				env.getByte("file.log.system.op", Logging.ACT_OP_RENAME),
				env
			);
			log.setSizeLimit(env.getLong("file.log.system.size", Logging.SIZE_LIMIT_FILE));
			// The plugin's current overflow action is passed as the default, so it stays unless
			// file.log.system.overflow is set.
			log.setActOverflow(env.getByte("file.log.system.overflow", log.getActOverflow()));
			log.setHeaderFlag(true);

			StringBuilder sb = new StringBuilder();
			sb.append("\r\n\r\n================================================================================\r\n");
			sb.append(ProductInfo.getProductName()); sb.append("  ");
			sb.append(ProductInfo.getVersion()); sb.append('/');
			sb.append(ProductInfo.getRevision());
			if (componentName == null || componentName.startsWith("Galvetix")) {
				sb.append("\r\n"); sb.append(ProductInfo.getCopyright());
			}
			sb.append("\r\n================================================================================\r\n");
			// Logged with a console level of 0 and the configured file level; main has already
			// printed the product line to standard output.
			log.println(sb.toString(), new LogLevel(0, loglevel.file), 1);

			log.println(
				"sv: open logging-file: '"
				+ log.getCurrentFileName()
				+ "'",
				loglevel, 1
			);

			log.println(
				"sv: logging-plugin: "
					+ log.getClass().getName()
				, loglevel, 1
			);

		} catch (Exception exc) {
			System.out.println("sv: warning: can not open log file.");
		}

	}

	//---------------------------------------------------------------------//
	static void exit(int rc)
	{
		// Printed to standard output first, so the code is visible even when no log was opened.
		System.out.println("sv: exit-code=" + rc);

		if (log != null) {
			log.println("sv: exit-code=" + rc, loglevel, 1);
			log.println("sv: exit-time=" + StrDate.dateSimple(), loglevel, 1);
			Runtime rt = Runtime.getRuntime();
			StringBuilder sb = new StringBuilder();
			sb.append("sv: total.mem=");
			sb.append(Long.toString(rt.totalMemory()));
			sb.append("  free.mem=");
			sb.append(Long.toString(rt.freeMemory()));
			sb.append("  thread=");
			sb.append(Long.toString(Thread.activeCount()));
			log.println(sb.toString(), loglevel, 1);
			log.println("sv: Sayonara!", loglevel, 1);
			// A failure to close is ignored so that System.exit is still reached.
			try { log.close(); } catch (Exception exc) {}
		}

		System.exit(rc);
	}

	//---------------------------------------------------------------------//
	public static void main(String[] arg)
	{
		SvInfo.set();

		StringBuilder sb = new StringBuilder();
		sb.append(ProductInfo.getProductName()); sb.append("  ");
		sb.append(ProductInfo.getVersion()); sb.append('/');
		sb.append(ProductInfo.getRevision());
		System.out.println(sb.toString());
		System.out.println(ProductInfo.getCopyright());
		System.out.println();

		try {
			sv.init(arg);

			// init sets loglevel before it tries to open the log, so loglevel is non-null here
			// even if opening the log failed.
			if (loglevel.Require(1)) {

				// print system information and vm-version to log.
				sb.setLength(0);
				sb.append("sv: '");
				sb.append(env.getStr("sv.name", ""));
				sb.append("' at '");
				sb.append(env.getStr("sv.location", ""));
				sb.append("' is starting...\r\n");

				sb.append("sv: os=");
				sb.append(System.getProperty("os.name"));
				sb.append(" (");
				sb.append(System.getProperty("os.arch"));
				sb.append(':');
				sb.append(System.getProperty("os.version"));
				sb.append(')');

				String dist = SystemInfo.getDistribution();
				if (dist != null) {
					sb.append("  distribution=");
					sb.append(dist);
				}

				String javaversion = System.getProperty("java.version");
				String javaname = System.getProperty("java.vm.name");
				String javavender = System.getProperty("java.vendor");
				sb.append("\r\nsv: java=");
				sb.append(javaversion);
				sb.append(" (");
				sb.append(javaname);
				sb.append(", ");
				sb.append(javavender);
				sb.append(")\r\n");
				sb.append("sv: java-home=");
				sb.append(System.getProperty("java.home"));
				sb.append("\r\n");

				// An OpenJDK VM name gives one warning. Otherwise, a vendor string containing
				// neither Oracle nor Sun gives the other, so at most one of the two is added.
				int o = StrUtil.indexOfIgnoreCase(javaname, "OpenJDK");
				if (o >= 0) {
					sb.append("sv: warning: VM is OpenJDK.\r\n");
				} else if (StrUtil.indexOfIgnoreCase(javavender, "Oracle") < 0
					&& StrUtil.indexOfIgnoreCase(javavender, "Sun") < 0) {
					sb.append("sv: warning: Java vendor is not Oracle/Sun.\r\n");
				}

				Runtime rt = Runtime.getRuntime();
				sb.append("sv: total.mem=");
				sb.append(Long.toString(rt.totalMemory()));
				sb.append("  free.mem=");
				sb.append(Long.toString(rt.freeMemory()));
				sb.append("  cpu=");
				sb.append(Integer.toString(rt.availableProcessors()));
				sb.append("\r\n");

				// Address details are added only when the log level also requires 64 and
				// SystemInfo returns a non-null string.
				if (loglevel.Require(64)) {
					String addrInfo = SystemInfo.getAddressInfo();
					if (addrInfo != null) {
						sb.append("sv: ");
						sb.append(addrInfo);
						sb.append("\r\n");
					}
				}

				log.println(sb.toString(), loglevel, 1);
			}

			// The listener receives the same env and log that init prepared, including the
			// command-line overrides.
			SIPsvListener listener = new SIPsvListener(env, log);
			listener.start();

			String[] warning = listener.getWarning();
			sb.setLength(0);
			sb.append("sv: start-code=");
			// A null warning array yields start-code 0. Otherwise start-code 1 is followed by the
			// warning count and one line per warning.
			if (warning == null) {
				sb.append("0\r\n");
			} else {
				sb.append("1\r\n");
				sb.append("sv: Warning-Total: ");
				sb.append(warning.length);
				sb.append("\r\n");
				for (String line : warning) {
					sb.append("sv: Warning: ");
					sb.append(line);
					sb.append("\r\n");
				}
			}
			log.println(sb.toString());

			// main blocks in join until the listener finishes, then records its final phase and
			// exits with EXITCODE_NORMAL_EXIT.
			listener.join();
			log.println("sv: listener-phase=" + listener.getPhase(), loglevel, 1);

			sv.exit(EXITCODE_NORMAL_EXIT);

		} catch (BindException exc) {

			// Known startup failures map to their own exit codes. Any other throwable is logged at
			// level 8 when a log exists and ends with EXITCODE_OTHER_ERROR.
			sv.exit(EXITCODE_CANNOT_OPEN_PORT);

		} catch (HostTableCanNotOpenException exc) {

			sv.exit(EXITCODE_CANNOT_OPEN_HOSTTBL);

		} catch (RegisteredDBCanNotOpenException exc) {

			sv.exit(EXITCODE_CANNOT_OPEN_REG_DB);

		} catch (Throwable t) {

			if (log != null) {
				try { log.print(t, loglevel, 8); } catch (Throwable tt) {}
			}
			sv.exit(EXITCODE_OTHER_ERROR);

		}
	}

	/**
	 * set categories to properties.<br>
	 * @param categories space separated category numbers
	 * @param pr properties to update
	 */
	public static void setLoggingByCategory(String categories, Properties pr)
	{
		// Only the first character of each space-separated token selects a category, so 13 acts as
		// 1 while "1 3" enables both. Unknown characters are ignored, and a repeated category sets
		// the same values again.
		String[] cat = StrUtil.split(categories, ' ');
		for (String s : cat) {
			switch (s.charAt(0)) {
				case '1': // Transport & TLS
					// Each loglevel key set in this method gets 255, and each flag gets true.
					pr.setProperty("net.listener.loglevel.file", "255");
					pr.setProperty("net.tcp.loglevel.file", "255");
					pr.setProperty("net.sip.tls.log.reject", "true");
					pr.setProperty("net.tls.log.dump.info", "true");
					pr.setProperty("net.tls.loglevel.file", "255");
					pr.setProperty("net.ws.loglevel.file", "255");
					pr.setProperty("net.sip.wss.log.dump.info", "true");
					pr.setProperty("net.sip.wss.log.reject", "true");
					pr.setProperty("net.wss.loglevel.file", "255");
					
					break;
				case '2': // Dialplan & Access
					pr.setProperty("dialplan.debug.log", "true");
					pr.setProperty("net.webget.log", "true");
					pr.setProperty("net.soapget.log", "true");
					break;
				case '3': // Session
					pr.setProperty("net.sip.log.dump.stat", "true");
					pr.setProperty("net.sip.loglevel.file", "255");
					pr.setProperty("net.rtp.loglevel.file", "255");
					pr.setProperty("net.rtcp.loglevel.file", "255");
					break;
				case '4': // Registrar
					pr.setProperty("net.registrar.loglevel.file", "255");
					break;
				case '5': // Block
					pr.setProperty("net.block.database.log.error", "true");
					pr.setProperty("net.block.log.server.enable", "true");
					pr.setProperty("net.block.notification.others.log", "true");
					pr.setProperty("net.block.query.weblookup.log", "true");
					break;
				case '6': // Push Notification
					pr.setProperty("pn.log", "true");
					pr.setProperty("pn.database.log.error", "true");
					pr.setProperty("pn.apn.log", "true");
					pr.setProperty("pn.apn.log.message", "true");
					pr.setProperty("pn.gcm.log", "true");
					pr.setProperty("pn.gcm.log.message", "true");
					break;
				case '7': // AAA
					pr.setProperty("radius.acct.loglevel.file", "255");
					pr.setProperty("net.userdir.loglevel.file", "255");
					pr.setProperty("net.auth.loglevel.file", "255");
					break;
				case '8': // Network analysis
					pr.setProperty("net.dns.logging", "true");
					pr.setProperty("net.sipex.loglevel.file", "255");
					pr.setProperty("sv.loglevel.file", "255");	// for sv.
					break;
				case '9':
					pr.setProperty("of.log", "true");
					break;
				default:
					break;
			}
		}
	}
}
