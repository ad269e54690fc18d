/*
 * Holds one JDBC connection for a named job and runs SQL through it, reconnecting and retrying
 * once when the first attempt throws. The connection is opened from properties whose keys start
 * with the job name. Before connecting, the constructor fills in "<jobname>.password" from
 * "<jobname>.crypt.password" when only the crypted entry exists, and it writes this into the
 * caller's Properties object. The update and query methods are synchronized because a retry
 * replaces the shared connection field. Callers of executeSqlQuery must hand the result set to
 * closeStAndRs, which closes both the result set and its statement.
 */
package com.galvetix.database;

import com.galvetix.secure.Crypt;
import com.galvetix.str.StrUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class DbManager {

	private Connection con = null;
	private Properties pr = null;
	private String jobname = null;
	// mechanism to adjust SELECT syntax to database
	private boolean bSupportSelectTop = false;
	private static String JDBC_URL_HSQLDB = "jdbc:hsqldb:hsql:";
	private static String JDBC_URL_SQL_SERVER = "jdbc:sqlserver:";


	public DbManager(String jobname, Properties pr)
	throws Throwable {
		this.pr = pr;
		this.jobname = jobname;
		// check crypted password
		if (pr.getProperty(jobname+".password") == null) {
			String crpw = pr.getProperty(jobname+".crypt.password");
			if (crpw != null) {
				Crypt.init();
				pr.setProperty(jobname + ".password", Crypt.decrypt(crpw));
			}
		}
		// check "hsqldb" or "sqlserver" JDBC URL
		String dbUrl = pr.getProperty("pn.database.url");
		if(dbUrl != null && (StrUtil.startsWithIgnoreCase(dbUrl, JDBC_URL_HSQLDB) ||
				StrUtil.startsWithIgnoreCase(dbUrl, JDBC_URL_SQL_SERVER))) {
			bSupportSelectTop = true;
		}

		// connect database
		con = DbUtil.getConnection(jobname, pr);
	}


	public String getJobName() {
		return this.jobname;
	}

	public Connection getConnection() {
		return con;
	}

	public boolean isSupportSelectTop() {
		return bSupportSelectTop;
	}


	public synchronized void close() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
		}
		con = null;
	}


	public synchronized int executeSqlUpdate(String sql)
	throws Throwable {
		Statement st = null;
		int rcount = 0;		// updated line counts
		try {
			// first try
			st = con.createStatement();
			// Returns the row count directly; the finally block still closes the statement.
			return st.executeUpdate(sql);
		} catch (Exception e) {
			// second try
			if (con != null) {
				try {
					con.close();
				} catch (Exception e2) {
				}
			}
			// The old connection is closed quietly and a new one is opened from the same job
			// properties; any exception from this second attempt propagates to the caller.
			con = DbUtil.getConnection(jobname, pr);
			st = con.createStatement();
			return st.executeUpdate(sql);
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}


	public synchronized ResultSet executeSqlQuery(String sql)
	throws Throwable {
		// first try
		Statement st = null;
		ResultSet rs = null;
		try {
			// The statement is not kept in a local, so it stays open until closeStAndRs reaches it
			// through rs.getStatement().
			rs = con.createStatement().executeQuery(sql);
		} catch (Exception e) {
			// second try
			if (con != null) {
				try {
					con.close();
				} catch (Exception e2) {
				}
			}
			con = DbUtil.getConnection(jobname, pr);
			rs = con.createStatement().executeQuery(sql);
		}
		return rs;
	}


	/**
	 * Each step is wrapped on its own so a failure in one still lets the next run; the statement
	 * is fetched before the result set is closed, and a null rs does nothing.
	 */
	public void closeStAndRs(ResultSet rs) {
		Statement st = null;
		try {
			if (rs != null) {
				st = rs.getStatement();
			}
		} catch (Throwable e) {
		}
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Throwable e) {
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (Throwable e) {
		}
	}

}
