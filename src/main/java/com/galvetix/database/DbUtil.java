/*
 * Opens a JDBC connection from properties whose keys start with a given name plus a dot, such as
 * "job.driver" and "job.url". It loads the driver class and passes every prefixed entry as a
 * connection property, with the prefix stripped and the value trimmed. The connection it returns
 * is in auto-commit mode.
 */
package com.galvetix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DbUtil {


	public DbUtil() {
	}


	public static Connection getConnection(String suffix, Properties pr)
	throws Throwable {
		Connection con = null;
		Properties cp;
		String prefix = suffix+'.';
		int prefix_len = prefix.length();

		// If either key is absent, getProperty returns null and trim throws a
		// NullPointerException.
		String jdbcDriver = pr.getProperty(prefix+"driver").trim();
		String jdbcUrl = pr.getProperty(prefix+"url").trim();
		if(jdbcDriver.startsWith("interbase")) {
			// the interbase driver is loaded by creating an instance
			Class.forName(jdbcDriver).newInstance();
		}
		else {
			Class.forName(jdbcDriver);
		}
		// start connection
		cp = new Properties();		// set connect properties
		Map.Entry entry;
		String key;
		for (Iterator it=pr.entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			// With suffix "job", "job.user" becomes "user"; "job.driver" and "job.url" are copied
			// as well, and each value must be a String for the cast and trim.
			if (key.startsWith(prefix)) {
				cp.setProperty(key.substring(prefix_len), ((String)entry.getValue()).trim());
			}
		}

		con = DriverManager.getConnection(jdbcUrl, cp);
		con.setAutoCommit(true);
		return con;
	}
}
