/*
 * Resolves the log file named by the ymd parameter under the log manager's root directory. It
 * answers 404 when that path falls outside the directory, and otherwise either downloads the file
 * as CSV or lets the page render it.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.LogManager;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class LogViewer extends SipAdminBase
{
	public String file;
	public String ymd;
	public static String DL_CONTENTTYPE = "application/csv";
	
	public LogViewer()
	{
		setCheckScope("sipadmin");
	}
	
	protected boolean exec() throws IOException
	{
		String operation = getParam("operation", "html");
		ymd = getParam("ymd");
		file = LogManager.getFileName(lm.getRootdir(), ymd, lm.getPrefix());

		if (!isInsideDir(new File(String.valueOf(lm.getRootdir())), new File(file)))
		{
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;
		}

		if ("csv".equals(operation))
		{
			File f = new File(file);
			HttpUtil.downloaded(getResponse(), f, f.getName(), DL_CONTENTTYPE);
			return false;
		}
		return true;
	}

	private static boolean isInsideDir(File dir, File f) throws IOException
	{
		// Canonical paths resolve .. segments and links before the prefix test.
		String base = dir.getCanonicalPath();
		// Appending the separator stops a sibling such as /var/logs2 from matching the root
		// /var/logs by prefix alone.
		if (!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}
}
