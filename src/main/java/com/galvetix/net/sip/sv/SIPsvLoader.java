/*
 * Boots the SIP server. The constructor fills in product info, loads the environment file, applies
 * the caller's overrides and sets up logging. start then builds and starts a SIPsvListener and
 * turns its failures into the ERRORCODE values. stop asks the listener to shut down and join waits
 * for it; both do nothing until start has created the listener. Callers construct the loader, call
 * start, then stop and join.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.HostTableCanNotOpenException;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.ondo.sv;

import java.net.BindException;

/**
 *
 *  SIP server starter class
 *
 *
 */
public class SIPsvLoader {

    /**
     *  succeed
     */
    public static final int ERRORCODE_SUCCEED = 0;
    
    /**
     *  fatal error -- cannot open environment file
     */
    public static final int ERRORCODE_CANNOT_OPEN_ENV = -102;

    /**
     *  fatal error -- cannot open host table
     */
    public static final int ERRORCODE_CANNOT_OPEN_HOSTTBL = -103;

    /**
     *  fatal error -- cannot open SIP port
     */
    public static final int ERRORCODE_CANNOT_OPEN_PORT = -104;
    
    /**
     *  fatal error -- cannot open Registered DB
     */
    public static final int ERRORCODE_CANNOT_OPEN_REG_DB = -105;
    
    /**
     *  fatal error -- other errors
     */
    public static final int ERRORCODE_OTHER_ERROR = -200;
    

    public static final String DEFAULT_FNAME_ENVIRONMENT = "etc/sv.ini";
    public static final String DEFAULT_PATH_LOG = "log";
    public static final String DEFAULT_FNAME_LOG_SYSTEM = "sv";

    SIPsvListener	svListener = null;

    Envrnmt env = null;
    Logging	log = null;
    LogLevel loglevel = null;



	/**
	*	@param pathBase : base path for "etc/" "log/" directories (set null for no base)
	*	@param fnameEnvirontment : environment file name (set null for default name "etc/sv.ini")
	*/
	public SIPsvLoader(String pathBase, String fnameEnvirontment, int localPort, int edition, int oemCode, String strProductName)
		throws Exception
	{
		// Runs first so the product defaults exist before the edition, OEM code and product name
		// overrides below replace them.
		SvInfo.set();
		
		if (pathBase == null)				pathBase = "";
		if (fnameEnvirontment == null)		fnameEnvirontment = DEFAULT_FNAME_ENVIRONMENT;
		// Names starting with '/' or with a drive letter such as "C:..." are kept; other names get
		// pathBase prepended with no separator added. For example, base "/opt/sv/" with the
		// default name gives "/opt/sv/etc/sv.ini".
		if (fnameEnvirontment.charAt(0) != '/' && fnameEnvirontment.charAt(1) != ':')
											fnameEnvirontment = pathBase + fnameEnvirontment;

		env = new Envrnmt(fnameEnvirontment);
		// Stored so later relative file lookups, such as the log directory below, resolve under
		// the same base.
		env.setStr("path.work", pathBase);
		// Only positive values override; zero or negative arguments keep whatever the environment
		// file holds.
		if (localPort > 0)	env.setInt("net.sip.port.local", localPort);
		if (edition > 0)	SvInfo.setEdition(edition);
		if (oemCode > 0)	SvInfo.setOemCode(oemCode);
		if (strProductName != null)	SvInfo.setProductName(strProductName);

		// log setting
		String strCategory = env.getStr("log.categories");
		if (strCategory != null)	sv.setLoggingByCategory(strCategory, env.pr);
		// When the keys are absent, the console level defaults to 0 and the file level to 15.
		loglevel = new LogLevel(
				env.getInt("sv.loglevel.console", 0),
				env.getInt("sv.loglevel.file", 15));

		String pathLog = env.getFilePath("path.work", "file.log.directory", DEFAULT_PATH_LOG);
		// Falls back to the default directory when the key is missing and also when it resolves to
		// an empty string.
		if (pathLog == null || pathLog.length() == 0)	pathLog = DEFAULT_PATH_LOG;
		String nameFileLogSystem = env.getStr("file.log.system", DEFAULT_FNAME_LOG_SYSTEM);
		if (nameFileLogSystem == null || nameFileLogSystem.length() == 0)	nameFileLogSystem = DEFAULT_FNAME_LOG_SYSTEM;
		// Any exception while loading the plugin or writing the banner is swallowed. Construction
		// still succeeds, but log may be null or only partly set up, which is why start checks log
		// for null.
		try {
			log = Logging.loadLoggingPlugin(env.getStr("file.log.plugin"));

			log.init(pathLog, nameFileLogSystem, env.getByte("file.log.system.op", Logging.ACT_OP_RENAME), env);
			log.setSizeLimit(env.getLong("file.log.system.size", Logging.SIZE_LIMIT_FILE));
			log.setActOverflow(env.getByte("file.log.system.overflow", log.getActOverflow()));

			StringBuilder sb = new StringBuilder();
			sb.append("\r\n");
			sb.append("================================================================================\r\n");
			sb.append(SvInfo.getProductName());
			sb.append("  ");
			sb.append(SvInfo.getVersion());
			sb.append('/');
			sb.append(SvInfo.getRevision());
			if (strProductName == null || strProductName.startsWith("Examplesoft")) {
				sb.append("\r\n");
				sb.append(SvInfo.getCopyright());
			}
			sb.append("\r\n");
			sb.append("================================================================================\r\n");
			sb.append("\r\n");
			// The banner is written to the file at any log level; the detailed system lines below
			// are produced only when level 1 is required.
			log.filewrite(sb.toString());
			if (loglevel.Require(1)) {
				sb.setLength(0);
				sb.append("sv: ");
				sb.append(SvInfo.getProductName());
				sb.append(' ');
				sb.append(SvInfo.getVersion());
				sb.append('/');
				sb.append(SvInfo.getRevision());
				sb.append("\r\n");
				sb.append("sv: '");
				sb.append(env.getStr("sv.name", ""));
				sb.append("' at '");
				sb.append(env.getStr("sv.location", ""));
				sb.append("\r\n");
				sb.append("sv: os=");
				sb.append(System.getProperty("os.name"));
				sb.append(" (");
				sb.append(System.getProperty("os.arch"));
				sb.append(':');
				sb.append(System.getProperty("os.version"));
				sb.append(")  java=");
				sb.append(System.getProperty("java.version"));
				sb.append(" (");
				sb.append(System.getProperty("java.vendor"));
				sb.append(")");
				sb.append("\r\n");
				// Memory figures are the byte counts the JVM reports at load time.
				Runtime rt = Runtime.getRuntime();
				sb.append("sv: total.mem=");
				sb.append(Long.toString(rt.totalMemory()));
				sb.append("  free.mem=");
				sb.append(Long.toString(rt.freeMemory()));
				sb.append("  cpu=");
				sb.append(Integer.toString(rt.availableProcessors()));
				sb.append("\r\n");
				log.println(sb.toString(), loglevel, 1);
			}
		} catch (Exception ex) {}
	}



	/**
	 * Returns ERRORCODE_SUCCEED (0) once the listener is started, otherwise a negative code. The
	 * catches run from specific to Throwable, so a BindException gives -104 rather than -200.
	 */
	public int start()
	{
		// start core-thread
		if (log != null)	log.println("sv: starting", loglevel, 1);
		int errorcode = ERRORCODE_SUCCEED;

		try {
			svListener = new SIPsvListener(env, log);
			svListener.start();
		}
		catch (BindException bex) {
			errorcode = ERRORCODE_CANNOT_OPEN_PORT;
		}
		catch (HostTableCanNotOpenException htex) {
			errorcode = ERRORCODE_CANNOT_OPEN_HOSTTBL;
		}
		catch (RegisteredDBCanNotOpenException redex) {
			errorcode = ERRORCODE_CANNOT_OPEN_REG_DB;
		}
		catch (Throwable th) {
			if (log != null) {
				// Only unexpected failures are logged, at level 8, and a failure while logging is
				// ignored so the error code is still returned.
				try {	log.print(th, loglevel, 8);
				}catch (Throwable thx) {}
			}
			errorcode = ERRORCODE_OTHER_ERROR;
		}

		return errorcode;
	}



	public void stop()
	{
		// Only signals shutdown and returns at once; call join to wait until the listener has
		// ended.
		if (svListener != null)	svListener.toOnDeathbed();
	}



	public void join()
		throws Exception
	{
		// Blocks until the listener thread ends; with no listener it returns immediately.
		if (svListener != null)	svListener.join();
	}
}
