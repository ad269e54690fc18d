/*
 * Management plugin that reports the state of the backend stores named by each argument and
 * returns one status block per argument. pluginMain loops over the arguments, passes each one to
 * doCheck, and joins the results with CRLF. doCheck chooses a branch by matching a prefix, then
 * builds a "Status:...;Error:..." line from the store it reaches through Registrar, the listener's
 * auth.usrdir, or the static alias running check. An exception anywhere in the loop replaces the
 * whole output with "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rule.matching.plugins.alias;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserRecord;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

public class dbinfo
	extends ManagementThread
{
	/**
	 * Extends UserDir with status queries. doCheck only reports connection state and error details
	 * when the configured user directory implements this interface.
	 */
	public interface UserDir2
		extends UserDir
	{
		public int update(UserRecord urec, boolean bInsert)
			throws Exception;

		public boolean removeAll()
			throws Exception;

		public boolean isRunning();
		public String getError();
		public int getErrorCount();

		/**
		*  Remove records for the specified alias.
		*/
		public boolean removeAll(String strAlias)
			throws Exception;

		public int readByUserLike3(ArrayList list, String username, String alias,
			String from, int offset, int limit)
			throws Exception;

		public boolean isOutprocess();

		public int export(PrintStream writer, String alias)
			throws Exception;

		public int export(PrintStream writer)
			throws Exception;
	}

	/**
	 * Status extension of RegisteredDB. doCheck reports "User Plugin" for a registered-DB
	 * implementation that does not provide it.
	 */
	public interface RegisteredDB2
		extends RegisteredDB
	{
		public boolean isRunning();
		public String getError();
		public int getErrorCount();
		public boolean isOutprocess();
	}


	public dbinfo()
	{
		super();
	}


	/**
	 * A trailing CRLF follows each argument's result. A null arg array throws in the for-each and
	 * is turned into "failed".
	 */
	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "failed";

		try {
			String argone = null;
			StringBuilder sb = new StringBuilder();

			for (String tmparg : arg) {
				sb.append(doCheck(tmparg));
				sb.append("\r\n");
			}
			ret = sb.toString();
		}
		catch( Exception e ) {
			ret = "failed";
		}

		return ret;
	}

	public String doCheck(String argone)
	{
		String ret = "failed";

		// The empty string must be rejected first, because every string starts with "" and it
		// would otherwise match the "registered" branch.
		if ((argone == null)
		 || (argone.length() <= 0))
		{
			ret = "failed"+"\r\n"+"\r\n";
		}
		else if ("registered".startsWith(argone))
		{
			RegisteredDB db = Registrar.getRegisteredDB();
			if (db instanceof RegisteredDB2) {
				RegisteredDB2 db2 = (RegisteredDB2)db;

				// Example: running, 2 errors, last error "timeout" gives
				// "Status:Connected;Error:2;Last Error:timeout". With an empty last error the line
				// ends "Error:2;".
				ret = "Status:"
				 + ((db2.isRunning()) ? "Connected" : "Disconnected")
				 + ";"
				 + "Error:"+db2.getErrorCount()
				 + ((db2.getError().length() > 0) ? (";Last Error:"+db2.getError()) : ";");
			}
			else {
				ret = "Status:User Plugin;\r\n";
			}
		}
		else if ("userdir".startsWith(argone))
		{
			// Assumes the inherited listener is a SIPsvListener. Any other listener type causes a
			// ClassCastException, which pluginMain turns into "failed".
			if (((SIPsvListener)listener).auth.usrdir instanceof UserDir2) {
				UserDir2 usrdir = (UserDir2)((SIPsvListener)listener).auth.usrdir;

				ret = "Status:"
				 + ((usrdir.isRunning()) ? "Connected" : "Disconnected")
				 + ";"
				 + "Error:"+usrdir.getErrorCount()
				 + ((usrdir.getError().length() > 0) ? (";Last Error:"+usrdir.getError()) : ";");
			}
			else {
				ret = "Status:User Plugin;\r\n";
			}
		}
		else if (argone.startsWith("alias")) {
			String s = null;
			long threshold = 5 * 1000;
			long spanSuspend;
			int dataThreshold;

			spanSuspend = 2 * 1000;
			dataThreshold = 200;

			Properties pr = SIPsvListener.listener.env.pr;

			boolean on = alias.isRunning(pr);
			String onString = on ? "Connected" : "Disconnected";
			String lastError = alias.getLastError();
			// Unlike the other branches, the last error is appended without a "Last Error:" label,
			// whether it is empty or not.
			ret = "Status:" + onString + ";Error:" + lastError;
		}
		else
		{
			ret = "failed"+"\r\n"+"Unknown argument "+argone+"\r\n";
		}

		return ret;
	}
}
