package com.galvetix.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The pool behind one pool id of Driver. It keeps idle physical connections to the real URL and
 * hands them out inside ConnectionWrapper.
 * <p>
 * Properties: url (the real URL), name, driver (class to load), user, password,
 * initialconnection (opened at once, default 0), maxpooledconnection (idle ones kept, default
 * 10), maxconnection (open at the same time, default no limit), autocommit (default true).
 */
public class ConnectionManager {

	protected final String url;
	protected final String name;
	protected final Properties connProp = new Properties();
	protected final int maxPooled;
	protected final int maxConnection;
	protected final boolean bAutoCommit;

	/**
	 * Idle physical connections; the last one returned is handed out first.
	 */
	protected final ArrayList idle = new ArrayList();

	/**
	 * Physical connections handed out and not yet released.
	 */
	protected int nUsed = 0;

	public ConnectionManager(Properties p) throws SQLException {
		url = p.getProperty("url");
		name = p.getProperty("name", url);
		String driver = p.getProperty("driver");
		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("driver not found: " + driver);
			}
		}
		if (p.getProperty("user") != null)
			connProp.setProperty("user", p.getProperty("user"));
		if (p.getProperty("password") != null)
			connProp.setProperty("password", p.getProperty("password"));
		maxPooled = toInt(p.getProperty("maxpooledconnection"), 10);
		maxConnection = toInt(p.getProperty("maxconnection"), Integer.MAX_VALUE);
		bAutoCommit = !"false".equalsIgnoreCase(p.getProperty("autocommit", "true").trim());

		int initial = toInt(p.getProperty("initialconnection"), 0);
		synchronized (idle) {
			for (int i = 0; i < initial && i < maxPooled; i++) {
				idle.add(open());
			}
		}
	}

	private static int toInt(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	protected Connection open() throws SQLException {
		return DriverManager.getConnection(url, connProp);
	}

	/**
	 * An idle connection when fresh is false, else a newly opened one; counted as in use.
	 */
	protected Connection take(boolean fresh) throws SQLException {
		synchronized (idle) {
			if (nUsed >= maxConnection)
				throw new SQLException("pool " + name + ": all " + maxConnection + " connections are in use");
			Connection c = null;
			while (!fresh && c == null && idle.size() > 0) {
				c = (Connection) idle.remove(idle.size() - 1);
				try {
					if (c.isClosed())
						c = null;
				} catch (SQLException e) {
					c = null;
				}
			}
			if (c == null)
				c = open();
			nUsed++;
			return c;
		}
	}

	/**
	 * A pooled connection in a new wrapper, with the pool's autocommit setting.
	 */
	public Connection getConnection() throws SQLException {
		ConnectionWrapper cw = new ConnectionWrapper(this, take(false));
		cw.setAutoCommit(bAutoCommit);
		return cw;
	}

	/**
	 * A newly opened physical connection, for a wrapper that retries after a failure.
	 */
	public Connection getConnection(boolean autoCommit) throws SQLException {
		Connection c = take(true);
		c.setAutoCommit(autoCommit);
		return c;
	}

	/**
	 * Gives cw a newly opened physical connection, for a retry after a failure.
	 */
	public void getConnection(ConnectionWrapper cw) throws SQLException {
		Connection c = take(true);
		c.setAutoCommit(cw.bAutoCommit);
		synchronized (cw) {
			cw.con = c;
		}
	}

	/**
	 * Takes the physical connection out of cw and keeps it idle, or closes it when it is closed
	 * already or maxpooledconnection are idle.
	 */
	public void callbackReleaseConnection(ConnectionWrapper cw) {
		Connection c = cw.getSourceConnection();
		if (c == null)
			return;
		cw.removeConnection();
		boolean keep;
		synchronized (idle) {
			nUsed--;
			try {
				keep = !c.isClosed() && idle.size() < maxPooled;
			} catch (SQLException e) {
				keep = false;
			}
			if (keep)
				idle.add(c);
		}
		if (!keep) {
			try {
				c.close();
			} catch (SQLException e) {
			}
		}
	}

	public boolean isDebugEnabled() {
		return com.galvetix.util.Dump.getCategory().isDebugEnabled();
	}
}
