package com.galvetix.net.sip.sv.registrar.plugins;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.sv.management.plugins.dbinfo;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.keepalive.KeepAliverDatabase;
import com.galvetix.secure.Crypt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RegisteredSqlDB implements dbinfo.RegisteredDB2 {

	/**
	 * Holds the caller's configuration until initConnection overwrites it with the prefix-stripped
	 * connection properties. After that it is the Properties object passed to DriverManager, so
	 * user and password live here.
	 */
	private Properties env=null;

	private Logging log=null;

	/**
	 * Passed to every log.println call, always together with the level argument 8.
	 */
	private LogLevel loglevel=null;

	/**
	 * Highest key seen in any read, raised with Math.max, and incremented by append before each
	 * insert. For example, if reads saw keys up to 41, the next append inserts 42.
	 */
	private long skey=0;

	/**
	 * Shared connection for every operation; null means closed, and each operation reopens it
	 * through getConnection.
	 */
	private Connection con=null;

	/**
	 * Set on the first initTable call, so the column probing runs at most once per instance even
	 * if it fails partway.
	 */
	private boolean bTable=false;

	/**
	 * Stays true only while the URL uses the jdbc:hsqldb:hsql: server form; it gates the
	 * awake/mappedport probe and all ALTER TABLE statements.
	 */
	private boolean bHsqldb=true;

	/**
	 * Both are resolved by initConnection and reused by getConnection on every reconnect;
	 * getDriver and getURL report them.
	 */
	private String url="", driver="";

	/**
	 * Message of the most recent failure, exposed by getError; only failure paths write it.
	 */
	private String strError="";

	/**
	 * Running failure count exposed by getErrorCount; the code here only increments it.
	 */
	private int countError=0;
	
	/**
	 * True once initTable has shown that the useragent column can be queried or has added it. It
	 * selects the 15-column SQL forms in reads and append instead of the 13-column ones.
	 */
	private boolean availableUseragentAndParam=false;

	@Override
	public void init(Properties prop,Logging log,LogLevel loglevel) throws Exception {
		this.env=prop;
		this.log=log;
		this.loglevel=loglevel;
		Crypt.init();
		open();
	}
	
	/**
	 * Leaves the object unconnected, with env, log and driver unset; init supplies the properties
	 * and opens the connection.
	 */
	public RegisteredSqlDB() throws Exception {
		
	}

	/**
	 * コンストラクタ データベースに接続する。
	 * 
	 * @param prop
	 *            propertyファイル
	 */
	public RegisteredSqlDB(Properties prop) throws Exception {
		
		// log stays null on this path, so failures are recorded only in strError and countError.
		this.env=prop;
		Crypt.init();
		open();
		
	}

	/**
	 * Closes the connection and swallows any Throwable, so finalize never propagates an error.
	 */
	public void finallize() throws Throwable {
		try {
			close();
		} catch (Throwable t) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		finallize();
	}

	private synchronized void open() throws Exception {
		// A second call while connected does nothing, so repeated init or open calls keep the
		// existing connection.
		if (con != null) {
			return;
		} else {
			Date date=new Date(System.currentTimeMillis() + 86400000L);
			Calendar cal=Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 3);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		// initTable needs the connection, so initConnection must run first. A connection failure
		// throws out of open before any column probing.
		this.con=initConnection("registered");
		initTable();
	}

	/**
	 * データベースの初期化を行う 不足しているカラムを追加する。
	 * 
	 */
	private void initTable() {
		if (bTable) return;
		// The flag is set before any work, so a failure below never causes a second attempt on
		// this instance.
		bTable=true;
		try {
			// Only reached when con was closed in the meantime; an exception here is logged but
			// the code below still runs.
			if (con == null) {
				con=getConnection();
				if (con == null) {
					return;
				}
			}
		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.clear failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.clear failed " + t.getMessage();
			countError++;
		}
		// The probe selects awake only to test whether the column exists; the WHERE clause just
		// keeps the result small and its rows are ignored. Any SQLException that survives the
		// retry is taken to mean the columns are missing.
		if (bHsqldb) {
			String t_registered_sql0;
			t_registered_sql0="SELECT awake FROM t_registered WHERE skey=0 AND awake=0";

			synchronized (this) {
				Statement stmt=null;
				ResultSet rs=null;
				try {
					stmt=con.createStatement();
					// The first failure may come from a dead connection. The code therefore
					// reconnects and reruns the probe once, and a second SQLException reaches the
					// outer catch.
					try {
						rs=stmt.executeQuery(t_registered_sql0);
					} catch (SQLException ex1) {
						// retry once with a fresh connection
						closeStAndRs(stmt, null);
						try {
							reconnect();
						} catch (Throwable ex2) {
							if (log != null) {
								log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
							}
						}
						stmt=con.createStatement();
						rs=stmt.executeQuery(t_registered_sql0);
					}
				} catch (SQLException ex1) {
					// the columns are missing, add them
					try {
						// Both ALTERs run on the same statement in order. If one throws, the
						// remaining statements are skipped and the exception is only logged.
						stmt.execute("ALTER TABLE t_registered ADD COLUMN mappedport VARCHAR");
						stmt.execute("ALTER TABLE t_registered ADD COLUMN awake INT");
						stmt.execute("");
					} catch (Exception ex) {
						if (log != null) {
							log.println(ex, loglevel, 8);
						}
					}
				} finally {
					closeStAndRs(stmt, rs);
				}

			}
		}

		// This probe runs for every database, not just HSQLDB, and decides between the 13- and
		// 15-column SQL used everywhere else.
		String t_registered_sql1;
		t_registered_sql1="SELECT useragent FROM t_registered WHERE skey=0 AND useragent=0";

		synchronized (this) {
			Statement stmt=null;
			ResultSet rs=null;
			try {
				stmt=con.createStatement();
				try {
					rs=stmt.executeQuery(t_registered_sql1);
				} catch (SQLException ex1) {
					// retry once with a fresh connection
					closeStAndRs(stmt, null);
					try {
						reconnect();
					} catch (Throwable ex2) {
						if (log != null) {
							log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
						}
					}
					stmt=con.createStatement();
					rs=stmt.executeQuery(t_registered_sql1);
				}
				// Reached only after one of the two probe attempts returned a result set.
				availableUseragentAndParam=true;
			} catch (SQLException ex1) {
				//hsqldbのみ対応（他DB用のALTER文は未実装）
				if(bHsqldb){
					try {
						stmt.execute("ALTER TABLE t_registered ADD COLUMN useragent VARCHAR");
						stmt.execute("ALTER TABLE t_registered ADD COLUMN param VARCHAR");
						stmt.execute("");
						availableUseragentAndParam=true;
					} catch (Exception ex) {
						if (log != null) {
							log.println(ex, loglevel, 8);
						}
					}
				}
			} finally {
				closeStAndRs(stmt, rs);
			}

		}

	}

	private Connection initConnection(String name) throws RegisteredDBCanNotOpenException {
		// Collects every env entry whose key starts with the given name and a dot, strips that
		// prefix and trims the value. For example, registered.user=admin becomes user=admin. Keys
		// and values are cast to String.
		Properties prop=new Properties();
		
		Iterator<?> it=env.entrySet().iterator();
		String prefix=name + '.';
		int len=prefix.length();
		String key;
		while (it.hasNext()) {
			Map.Entry<?, ?> entry=(Map.Entry<?, ?>) it.next();
			key=(String) entry.getKey();
			if (key.startsWith(prefix)) {
				prop.setProperty(key.substring(len), ((String) entry.getValue()).trim());
			}
		}

		// Used only when no plain password was configured: crypt.registered.password is decrypted.
		// A decryption failure aborts the connection with RegisteredDBCanNotOpenException.
		if (prop.getProperty("password") == null) {
			
			String val=env.getProperty("crypt." + name + ".password");
			
			if (val != null) {
				try {
					prop.setProperty("password", Crypt.decrypt(val));
				} catch (Exception ex) {
					throw new RegisteredDBCanNotOpenException("Password error ." + val + " " + ex.getMessage());
				}
			}
		}

		// registered.enabled defaults to on. Any other value ignores the configured driver and url
		// and falls back to the embedded HSQLDB server URL below.
		boolean external=(env.getProperty(name + ".enabled", "on").equalsIgnoreCase("on"));
		if (external) {
			driver=env.getProperty(name + ".driver", "");
			url=env.getProperty(name + ".url", "");
		} else {
			driver="";
			url="";
		}
		if (url == null || url.length() == 0) {
			String port=env.getProperty("embedded.port", "").trim();
			if (port.length() > 0) {
				port=":" + port;
			}
			String host=env.getProperty("embedded.host", "").trim();
			if (host.length() > 0) {
				this.url="jdbc:hsqldb:hsql://" + host + port + "/registered";
			} else {
				this.url="jdbc:hsqldb:hsql://127.0.0.1" + port + "/registered";
			}
		} else {
			url=url.trim();
		}

		// Any other URL clears bHsqldb, including in-process jdbc:hsqldb:mem: and
		// jdbc:hsqldb:file: URLs.
		if (!url.startsWith("jdbc:hsqldb:hsql:")) {
			bHsqldb=false;
		}

		if (driver == null || driver.length() == 0) {
			driver="org.hsqldb.jdbcDriver";
		} else {
			driver=driver.trim();
		}
		
		// When enabled is off, or no user is set, the user becomes sa. The password rule below
		// works the same way and empties the password, even one just decrypted, when enabled is
		// off.
		if (!external || null == prop.getProperty("user") || prop.getProperty("user").length() == 0) {
			prop.setProperty("user", "sa");
		}
		
		if (!external || null == prop.getProperty("password") || prop.getProperty("password").length() == 0) {
			prop.setProperty("password", "");
		}

		// From here on env holds only the connection properties, which getConnection passes to
		// DriverManager on this and every later reconnect.
		this.env=prop;
		return getConnection();
	}

	/** Replaces con with a new connection and closes the old one. */
	private void reconnect() throws RegisteredDBCanNotOpenException {
		// The new connection is opened before the old one is closed. If getConnection throws, con
		// still holds the old connection, and the caller's retry runs on it.
		Connection newCon=getConnection();
		closeConnection(con);
		this.con=newCon;
	}

	/**
	 * データベース接続オブジェクト取得 データベースに接続し、接続情報のクラスを返す。
	 * 
	 * @return 接続情報（Connection）
	 */
	protected Connection getConnection() throws RegisteredDBCanNotOpenException {
		try {
			// Loads the driver class on every call. For driver names starting with "interbase" it
			// also creates an instance of it.
			if (driver.startsWith("interbase")) {
				Class<?> iddrv=Class.forName(driver);
				iddrv.newInstance();
			} else {
				Class.forName(driver);
			}
		} catch (Throwable t) {
			strError="JDBC Driver load error ." + t.getMessage();
			countError++;
			throw new RegisteredDBCanNotOpenException("JDBC Driver load error ." + t.getMessage());
		}

		try {
			// env supplies user, password and any other prefix-stripped settings to the driver.
			return DriverManager.getConnection(url, env);
		} catch (Throwable t) {
			strError="Connection error:" + url + ":" + t.getMessage();
			countError++;
			if (log != null) {
				log.println(t, loglevel, 8);
			}
			throw new RegisteredDBCanNotOpenException("Connection error " + url);
		}
	}

	@Override
	public synchronized void close() {
		// con is nulled in finally even when close throws, so the next operation opens a fresh
		// connection.
		if (con == null) return;
		try {
			con.close();
			con=null;
		} catch (Throwable t) {
		} finally {
			con=null;
		}
	}

	@Override
	public synchronized void clear() {

		Statement stmt=null;

		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}

			stmt=con.createStatement();
			String sql="DELETE FROM t_registered";
			int n=0;
			// Shared retry pattern: an SQLException closes the statement, reconnect swaps in a
			// fresh connection (a reconnect failure is only logged) and the statement runs once
			// more. A second failure goes to the outer catch, which closes con.
			try {
				n=stmt.executeUpdate(sql);
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				n=stmt.executeUpdate(sql);
			}

			closeStAndRs(stmt, null);

		} catch (Throwable t) {
			closeStAndRs(stmt, null);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.clear failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.clear failed " + t.getMessage();
			countError++;
		}

	}

	/**
	 * Renders a Throwable's full stack trace as text for the log lines; a null Throwable gives
	 * "[null]".
	 */
	public static String getStackString(Throwable t) {
		if (t == null) return "[null]";
		StringWriter sw=new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	@Override
	public synchronized int getCount() throws Exception {
		// Empty search text and type add no filter, so this counts every unexpired row.
		return this.getCount("", "");
	}

	/**
	 * Counts rows whose expirestime is not yet past. A strType of "user", "uri" or "requester"
	 * adds a LIKE on urlalias, urloriginal or requester with the search wrapped in %, so "100"
	 * with "user" matches urlalias LIKE '%100%'. strType is read outside the try block, so a null
	 * type throws NullPointerException to the caller.
	 */
	public synchronized int getCount(String strSearch, String strType) throws Exception {

		int n=0;
		PreparedStatement stmt=null;

		StringBuilder sql=new StringBuilder(60);
		sql.append("SELECT count(*) FROM t_registered WHERE expirestime>=");
		// The current time in milliseconds is written into the SQL, so a row expiring exactly now
		// still counts.
		sql.append(System.currentTimeMillis());
		
		String d_string="%" + (strSearch == null ? "" : strSearch) + "%";
		// An empty array makes prepare bind nothing when no filter type matched.
		String[] params=new String[0];
		//"UserName"が選ばれた場合
		if(strType.equals("user")){
			sql.append(" and urlalias like ?");
			params=new String[] {d_string};
		//"URI"か選ばれた場合		
		}else if(strType.equals("uri")){
			sql.append(" and urloriginal like ?");
			params=new String[] {d_string};
		//"requester"が選ばれた場合		
		}else if(strType.equals("requester")){
			sql.append(" and requester like ?");
			params=new String[] {d_string};
		}
		
		ResultSet rs=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return 0;
			}
			stmt=prepare(sql.toString(), params);
			try {
				rs=stmt.executeQuery();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), params);
				rs=stmt.executeQuery();
			}

			if (rs.next()) {
				// count(*) yields one row. Errors fall through to the final return 0, so a failure
				// looks like an empty table.
				n=rs.getInt(1);
				closeStAndRs(stmt, rs);
				return n;
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.getCount failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.getCount failed " + t.getMessage();
			countError++;
		}
		return 0;
	}

	@Override
	public synchronized void readAll(Vector rows) throws Exception {

		removeExpires();

		int n=0;
		Statement stmt=null;
		StringBuilder sql=new StringBuilder(130);
		if(availableUseragentAndParam){
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake, useragent, param FROM t_registered WHERE expirestime>=");
		}else{
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake FROM t_registered WHERE expirestime>=");			
		}
		sql.append(System.currentTimeMillis());
		sql.append(" ORDER BY skey");
		ResultSet rs=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}
			stmt=con.createStatement();
			try {
				rs=stmt.executeQuery(sql.toString());
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				rs=stmt.executeQuery(sql.toString());
			}

			while (rs.next()) {
				RegisteredRecord row=new RegisteredRecord();
				skey=Math.max(skey, rs.getLong("skey"));
				row.nameAlias=rs.getString("namealias");
				row.nameOriginal=rs.getString("nameoriginal");
				row.urlAlias=rs.getString("urlalias");
				row.urlOriginal=rs.getString("urloriginal");
				row.acceptpattern=rs.getString("acceptpattern");
				// A NULL acceptpattern becomes an empty string, so callers can match against it
				// without a null check.
				row.acceptpattern=(row.acceptpattern == null ? "" : row.acceptpattern);
				row.requester=rs.getString("requester");
				row.expires=rs.getLong("expires");
				row.priority=rs.getInt("priority");
				row.timeUpdate=rs.getLong("timeupdate");

				// Any failure while parsing mappedport, including a NULL column, leaves apMapped
				// null instead of dropping the row.
				try {
					row.apMapped=new SIPaddrPort(rs.getString("mappedport"));
				} catch (Exception ex) {
					row.apMapped=null;
				}

				// Only the value 1 means awake. JDBC reads SQL NULL as 0, so NULL, other values
				// and read errors all give false.
				try {
					row.bAwake=rs.getInt("awake") == 1;
				} catch (Exception ex) {
					row.bAwake=false;
				}

				// Without the optional columns both fields are empty strings, never null.
				if(availableUseragentAndParam){
					row.useragent=rs.getString("useragent");
					row.param=rs.getString("param");
				}else{
					row.useragent="";
					row.param="";
				}
				rows.addElement(row);
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.readAll failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			countError++;
			strError="RegisteredSqlDB.readAll failed " + t.getMessage();
		}

	}

	@Override
	public synchronized void read(Vector rows, int start, int length) throws Exception {
		read(rows, start, length, "", "");
	}

	/**
	 * Pages through the unexpired rows in skey order, using the same optional filter as getCount.
	 * It skips start rows and collects until cur passes endRow = start + length - 1. For example,
	 * start 10 and length 5 add rows 10 to 14, counted from 0. Unlike readAll it does not delete
	 * expired rows first.
	 */
	public synchronized void read(Vector rows, int start, int length, String strSearch, String strType) throws Exception {

		PreparedStatement stmt=null;
		StringBuilder sql=new StringBuilder(130);
		if(availableUseragentAndParam){
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake, useragent, param FROM t_registered WHERE expirestime>=");
		}else{
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake FROM t_registered WHERE expirestime>=");			
		}
		sql.append(System.currentTimeMillis());
		
		String d_string="%" + (strSearch == null ? "" : strSearch) + "%";
		String[] params=new String[0];
		//"UserName"が選ばれた場合
		if(strType.equals("user")){
			sql.append(" and urlalias like ?");
			params=new String[] {d_string};
		//"URI"か選ばれた場合		
		}else if(strType.equals("uri")){
			sql.append(" and urloriginal like ?");
			params=new String[] {d_string};
		//"requester"が選ばれた場合		
		}else if(strType.equals("requester")){
			sql.append(" and requester like ?");
			params=new String[] {d_string};
		}
		sql.append(" ORDER BY skey");

		

		ResultSet rs=null;

		try {
			int cur=0;
			int endRow=start + length - 1;
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}
			stmt=prepare(sql.toString(), params);
			try {
				rs=stmt.executeQuery();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), params);
				rs=stmt.executeQuery();
			}

			// A length of 0 makes endRow smaller than start, so no row is added.
			while (rs.next() && cur <= endRow) {
				if (cur < start) {
					cur++;
					continue;
				} else {

					RegisteredRecord row=new RegisteredRecord();
					skey=Math.max(skey, rs.getLong("skey"));
					row.nameAlias=rs.getString("namealias");
					row.nameOriginal=rs.getString("nameoriginal");
					row.urlAlias=rs.getString("urlalias");
					row.urlOriginal=rs.getString("urloriginal");
					row.acceptpattern=rs.getString("acceptpattern");
					row.acceptpattern=(row.acceptpattern == null ? "" : row.acceptpattern);
					row.requester=rs.getString("requester");
					row.expires=rs.getLong("expires");
					row.priority=rs.getInt("priority");
					row.timeUpdate=rs.getLong("timeupdate");

					try {
						row.apMapped=new SIPaddrPort(rs.getString("mappedport"));
					} catch (Exception ex) {
						row.apMapped=null;
					}

					try {
						row.bAwake=(rs.getInt("awake") == 1);
					} catch (Exception ex) {
						row.bAwake=false;
					}

					if(availableUseragentAndParam){
						row.useragent=rs.getString("useragent");
						row.param=rs.getString("param");
					}else{
						row.useragent="";
						row.param="";
					}
					rows.addElement(row);
					cur++;
				}
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.read failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.read failed " + t.getMessage();
			countError++;
		}
	}

	@Override
	public synchronized RegisteredRecord lookupByContact(String uri) throws Exception {

		int n=0;
		PreparedStatement stmt=null;
		StringBuilder sql=new StringBuilder(130);
		if(availableUseragentAndParam){
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake, useragent, param FROM t_registered WHERE urloriginal=?");
		}else{
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake FROM t_registered WHERE urloriginal=?");			
		}
		sql.append(" AND expirestime>=");
		sql.append(System.currentTimeMillis());
		sql.append(" ORDER BY timeupdate DESC");
		ResultSet rs=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return null;
			}
			stmt=prepare(sql.toString(), uri);
			try {
				rs=stmt.executeQuery();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), uri);
				rs=stmt.executeQuery();
			}


			while (rs.next()) {
				RegisteredRecord row=new RegisteredRecord();
				skey=Math.max(skey, rs.getLong("skey"));
				row.nameAlias=rs.getString("namealias");
				row.nameOriginal=rs.getString("nameoriginal");
				row.urlAlias=rs.getString("urlalias");
				row.urlOriginal=rs.getString("urloriginal");
				row.acceptpattern=rs.getString("acceptpattern");
				row.acceptpattern=(row.acceptpattern == null ? "" : row.acceptpattern);
				row.requester=rs.getString("requester");
				row.expires=rs.getLong("expires");
				row.priority=rs.getInt("priority");
				row.timeUpdate=rs.getLong("timeupdate");

				try {
					row.apMapped=new SIPaddrPort(rs.getString("mappedport"));
				} catch (Exception ex) {
					row.apMapped=null;
				}

				try {
					row.bAwake=rs.getInt("awake") == 1;
				} catch (Exception ex) {
					row.bAwake=false;
				}
				
				if(availableUseragentAndParam){
					row.useragent=rs.getString("useragent");
					row.param=rs.getString("param");
				}else{
					row.useragent="";
					row.param="";
				}

				closeStAndRs(stmt, rs);
				return row;
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.lookupByContact failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.lookupByContact failed " + t.getMessage();
			countError++;
		}
		return null;
	}

	@Override
	public synchronized RegisteredRecord lookup(String user) throws Exception {

		int n=0;
		PreparedStatement stmt=null;
		StringBuilder sql=new StringBuilder(130);
		if(availableUseragentAndParam){
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake, useragent, param FROM t_registered WHERE urlalias=?");
		}else{
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake FROM t_registered WHERE urlalias=?");			
		}
		sql.append(" AND expirestime>=");
		sql.append(System.currentTimeMillis());
		sql.append(" ORDER BY timeupdate DESC");
		ResultSet rs=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return null;
			}
			stmt=prepare(sql.toString(), user);
			try {
				rs=stmt.executeQuery();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), user);
				rs=stmt.executeQuery();
			}

			if (rs.next()) {
				RegisteredRecord row=new RegisteredRecord();
				skey=Math.max(skey, rs.getLong("skey"));
				row.nameAlias=rs.getString("namealias");
				row.nameOriginal=rs.getString("nameoriginal");
				row.urlAlias=rs.getString("urlalias");
				row.urlOriginal=rs.getString("urloriginal");
				row.acceptpattern=rs.getString("acceptpattern");
				row.acceptpattern=(row.acceptpattern == null ? "" : row.acceptpattern);
				row.requester=rs.getString("requester");
				row.expires=rs.getLong("expires");
				row.priority=rs.getInt("priority");
				row.timeUpdate=rs.getLong("timeupdate");

				try {
					row.apMapped=new SIPaddrPort(rs.getString("mappedport"));
				} catch (Exception ex) {
					row.apMapped=null;
				}

				try {
					row.bAwake=rs.getInt("awake") == 1;
				} catch (Exception ex) {
					row.bAwake=false;
				}

				if(availableUseragentAndParam){
					row.useragent=rs.getString("useragent");
					row.param=rs.getString("param");
				}else{
					row.useragent="";
					row.param="";
				}

				closeStAndRs(stmt, rs);
				return row;
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.lookup failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.lookup failed " + t.getMessage();
			countError++;
		}
		return null;
	}

	@Override
	public synchronized boolean append(RegisteredRecord rec) throws Exception {
		// The key is taken before the insert runs, so a failed insert still uses up that key.
		skey++;
		StringBuilder sql=new StringBuilder(220);
		if(availableUseragentAndParam){
			sql.append("INSERT INTO t_registered( skey,namealias,nameoriginal,urlalias,urloriginal,acceptpattern,requester,expires,priority,timeupdate,expirestime,mappedport,awake,useragent,param)VALUES(");
		}else{
			sql.append("INSERT INTO t_registered( skey,namealias,nameoriginal,urlalias,urloriginal,acceptpattern,requester,expires,priority,timeupdate,expirestime,mappedport,awake)VALUES(");
		}
		sql.append(skey);
		// Numbers are written into the SQL text directly; strings are bound as parameters through
		// prepare.
		sql.append(",?,?,?,?,?,?,");
		sql.append(rec.expires);
		sql.append(',');
		sql.append(rec.priority);
		sql.append(',');
		sql.append(rec.timeUpdate);
		sql.append(',');
		// expirestime treats expires as seconds and timeUpdate as milliseconds. For example,
		// expires 3600 with timeUpdate 5000 gives 3605000, and reads then keep the row while the
		// clock is at or below that value.
		sql.append(((rec.expires * 1000L) + rec.timeUpdate));
		sql.append(",?,");
		
		// A missing mapped address is stored as an empty string, which readAll later fails to
		// parse, giving a null apMapped.
		String mapped=(rec.apMapped != null) ? rec.apMapped.toString() : "";

		sql.append((rec.bAwake) ? '1' : '0');
	
		String[] params;
		// The array order must match the ? placeholders: the six name, URL, pattern and requester
		// strings, then mapped, then useragent and param when those columns exist.
		if(availableUseragentAndParam){
			sql.append(",?,?)");
			params=new String[] {rec.nameAlias, rec.nameOriginal, rec.urlAlias, rec.urlOriginal, rec.acceptpattern, rec.requester, mapped, rec.useragent, rec.param};
		}else{
			sql.append(')');
			params=new String[] {rec.nameAlias, rec.nameOriginal, rec.urlAlias, rec.urlOriginal, rec.acceptpattern, rec.requester, mapped};
		}
		

		PreparedStatement stmt=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return false;
			}
			stmt=prepare(sql.toString(), params);
			int n=0;
			try {
				n=stmt.executeUpdate();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), params);
				n=stmt.executeUpdate();
			}

			closeStAndRs(stmt, null);
			// Returns true whenever executeUpdate completes, without checking the affected row
			// count.
			return true;

		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.add failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.add failed " + t.getMessage();
			countError++;
			closeStAndRs(stmt, null);
			close();
		}
		return false;
	}

	/**
	 * Deletes rows whose expirestime is strictly before now, the complement of the >= test used by
	 * the reads.
	 */
	public synchronized void removeExpires() throws Exception {
		String sql="DELETE FROM t_registered WHERE expirestime<" + System.currentTimeMillis();
		Statement stmt=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}
			stmt=con.createStatement();
			int n=0;
			try {
				n=stmt.executeUpdate(sql);
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				n=stmt.executeUpdate(sql);
			}

			closeStAndRs(stmt, null);
		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.removeExpires failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.removeExpires failed " + t.getMessage();
			countError++;
			closeStAndRs(stmt, null);
			close();
		}
	}

	/**
	 * Sends the HSQLDB CHECKPOINT DEFRAG command whatever bHsqldb says, with the same retry and
	 * failure handling as the other updates.
	 */
	public synchronized void defragHsql() throws Exception {
		String sql="CHECKPOINT DEFRAG";
		Statement stmt=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}
			stmt=con.createStatement();
			int n=0;
			try {
				n=stmt.executeUpdate(sql);
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				n=stmt.executeUpdate(sql);
			}

			closeStAndRs(stmt, null);
		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.defragHsql failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.defragHsql failed " + t.getMessage();
			countError++;
			closeStAndRs(stmt, null);
			close();
		}
	}

	@Override
	public synchronized boolean remove(RegisteredRecord rec) throws Exception {
		StringBuilder sql=new StringBuilder(60);
		sql.append("DELETE FROM t_registered");
		ArrayList<String> paramList=new ArrayList<String>();
		if (rec.urlAlias != null) {
			sql.append(" WHERE urlalias=?");
			paramList.add(rec.urlAlias);
		}
		if (rec.urlOriginal != null) {
			if (rec.urlAlias == null) {
				sql.append(" WHERE urloriginal=?");
			} else {
				sql.append(" AND urloriginal=?");
			}
			paramList.add(rec.urlOriginal);
		}
		String[] params=paramList.toArray(new String[paramList.size()]);
		PreparedStatement stmt=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return false;
			}
			stmt=prepare(sql.toString(), params);
			int n=0;
			try {
				n=stmt.executeUpdate();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), params);
				n=stmt.executeUpdate();
			}

			closeStAndRs(stmt, null);
			return (n > 0);
		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.remove failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.remove failed " + t.getMessage();
			countError++;
			closeStAndRs(stmt, null);
			close();
		}
		return false;
	}

	private PreparedStatement prepare(String sql, String... params) throws SQLException {
		// Binds the parameters 1-based in order and replaces null with "". A null lookup key
		// therefore matches empty columns rather than nothing.
		PreparedStatement ps=con.prepareStatement(sql);
		for (int i=0; i < params.length; i++) {
			ps.setString(i + 1, params[i] == null ? "" : params[i]);
		}
		return ps;
	}

	/**
	 * Stmt, Rsの開放 Rs、Stmtを開放する。
	 * 
	 * @param stmt
	 *            ステートメント（Statement）
	 * @param rs
	 *            リクエーストの結果（ResultSet）
	 */
	private final static void closeStAndRs(Statement stmt, ResultSet rs) {
		//
		// 例外は全て無視する
		//
		try {
			// The result set is closed before its statement, and each close ignores failures, so
			// cleanup never throws.
			if (rs != null) rs.close();
		} catch (Throwable tx) {
		}
		try {
			if (stmt != null) stmt.close();
		} catch (Throwable tx) {
		}
	}

	/**
	 * コネクション接続解除 コネクション接続状態を解除する。
	 * 
	 * @param con
	 *            接続情報（Connection）
	 */
	private final static void closeConnection(Connection con) {
		//
		// 例外は全て無視する
		//
		if (con == null) return;
		try {
			con.close();
		} catch (Throwable tx) {
		}
	}

	/**
	 * DB用ストリング DBのストリング用のエスケープ文字に変換
	 * 
	 * @param str
	 *            ストリング
	 * @return String
	 */
	public static final String toDbString(String str) {
		// Doubles each single quote for use inside an SQL string literal; for example, O'Neil
		// becomes O''Neil, and null becomes "".
		if (str == null) return "";
		StringBuilder sb=new StringBuilder(str);
		replace(sb, "'", "''");
		return sb.toString();
	}

	/**
	 * ストリングの置換
	 * 
	 * @param sb
	 *            ストリングバッファ
	 * @param str1
	 *            置換される文字列
	 * @param str2
	 *            置換する文字列
	 */
	public static void replace(StringBuilder sb, String str1, String str2) {
		if (sb == null) return;
		int n=0;
		while (true) {
			// The search resumes after the inserted text, so a replacement that contains str1 is
			// not matched again. For example, ' becomes '' and the scan continues past both
			// quotes.
			n=sb.indexOf(str1, n);
			if (n < 0) return;
			sb.replace(n, n + str1.length(), str2);
			n+=str2.length();
		}
	}

	/**
	 * アップデート操作
	 * 
	 * @param sql
	 *            SQL文
	 * @return 更新件数（失敗時は0）
	 */
	public synchronized int execUpdate(String sql) throws Exception {
		Statement stmt=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return 0;
			}
			stmt=con.createStatement();
			int n=0;
			try {
				n=stmt.executeUpdate(sql);
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				n=stmt.executeUpdate(sql);
			}

			closeStAndRs(stmt, null);
			return n;
		} catch (Throwable t) {
			if (log != null) {
				log.println("RegisteredSqlDB.execUpdate failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.execUpdate failed " + t.getMessage();
			countError++;
			closeStAndRs(stmt, null);
			close();
		}
		return 0;
	}

	/**
	 * ＤＢエラーメッセージ取得
	 * 
	 * @return エラーメッセージ
	 */
	public String getError() {
		return strError;
	}

	public int getErrorCount() {
		return countError;
	}

	public synchronized boolean isRunnig() {
		// When closed, it tries to open a connection; any exception gives false and leaves con
		// null.
		if (con != null) return true;
		try {
			con=getConnection();
			if (con != null) return true;
		} catch (Exception ex) {
		}
		return false;
	}

	public boolean isRunning() {
		return isRunnig();
	}

	/**
	 * True when the database runs in another process (an HSQLDB server or another DBMS), false for
	 * an in-process HSQLDB (mem: or file:).
	 */
	public boolean isOutprocess() {
		return !url.startsWith("jdbc:hsqldb:mem:") && !url.startsWith("jdbc:hsqldb:file:");
	}

	/**
	 * ドライバ名称 返却
	 * 
	 * @return ドライバ名称
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * URL名称 返却
	 * 
	 * @return URL名称
	 */
	public String getURL() {
		return url;
	}

	@Override
	public synchronized RegisteredRecord[] lookupArry(String user) throws Exception {
		PreparedStatement stmt=null;
		StringBuilder sql=new StringBuilder(130);
		if(availableUseragentAndParam){
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake, useragent, param FROM t_registered WHERE urlalias=?");
		}else{
			sql.append("SELECT skey, namealias, nameoriginal, urlalias, urloriginal, acceptpattern, requester, expires, priority, timeupdate, expirestime, mappedport, awake FROM t_registered WHERE urlalias=?");			
		}
		sql.append(" AND expirestime>=");
		sql.append(System.currentTimeMillis());
		sql.append(" ORDER BY timeupdate DESC");
		ResultSet rs=null;
		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return null;
			}
			stmt=prepare(sql.toString(), user);
			try {
				rs=stmt.executeQuery();
			} catch (SQLException ex1) {
				// retry once with a fresh connection
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=prepare(sql.toString(), user);
				rs=stmt.executeQuery();
			}

			ArrayList<RegisteredRecord> list=new ArrayList<RegisteredRecord>();
			while (rs.next()) {
				RegisteredRecord row=new RegisteredRecord();
				skey=Math.max(skey, rs.getLong("skey"));
				row.nameAlias=rs.getString("namealias");
				row.nameOriginal=rs.getString("nameoriginal");
				row.urlAlias=rs.getString("urlalias");
				row.urlOriginal=rs.getString("urloriginal");
				row.acceptpattern=rs.getString("acceptpattern");
				row.acceptpattern=(row.acceptpattern == null ? "" : row.acceptpattern);
				row.requester=rs.getString("requester");
				row.expires=rs.getLong("expires");
				row.priority=rs.getInt("priority");
				row.timeUpdate=rs.getLong("timeupdate");

				try {
					row.apMapped=new SIPaddrPort(rs.getString("mappedport"));
				} catch (Exception ex) {
					row.apMapped=null;
				}

				try {
					row.bAwake=(rs.getInt("awake") == 1);
				} catch (Exception ex) {
					row.bAwake=false;
				}

				if(availableUseragentAndParam){
					row.useragent=rs.getString("useragent");
					row.param=rs.getString("param");
				}else{
					row.useragent="";
					row.param="";
				}
				list.add(row);
			}
			closeStAndRs(stmt, rs);
			RegisteredRecord[] arry=new RegisteredRecord[list.size()];
			list.toArray(arry);
			return arry;
		} catch (Throwable t) {
			closeStAndRs(stmt, rs);
			close();
			if (log != null) {
				log.println("RegisteredSqlDB.lookup failed " + t.getMessage() + '\n' + getStackString(t), loglevel, 8);
			}
			strError="RegisteredSqlDB.lookup failed " + t.getMessage();
			countError++;
		}
		return null;
	}

	/**
	 * 定期送信対象レコードへKeepAlivePacket送信
	 * 
	 * @param handler
	 *            キープアライヴ送信先
	 */
	@Override
	public synchronized void refresh(KeepAliverDatabase handler) throws Exception {
		StringBuilder sql=new StringBuilder(137);
		sql.append("SELECT mappedport, urloriginal FROM t_registered ");
		sql.append("WHERE awake=1 AND ");
		sql.append("acceptpattern LIKE '%__transport=UDP%' AND ");
		sql.append("expirestime>=");
		sql.append(System.currentTimeMillis());
		String sqlstr=sql.toString();

		Statement stmt=null;
		ResultSet rs=null;

		try {
			if (con == null) {
				con=getConnection();
				if (con == null) return;
			}

			stmt=con.createStatement();
			try {
				rs=stmt.executeQuery(sqlstr);
			} catch (SQLException ex1) {
				// give it another chance
				closeStAndRs(stmt, null);
				try {
					reconnect();
				} catch (Throwable ex2) {
					if (log != null) {
						log.println("failed to re-establish db connection " + ex2.getMessage() + "\n" + getStackString(ex2), loglevel, 8);
					}
				}
				stmt=con.createStatement();
				rs=stmt.executeQuery(sqlstr);
			}

			while (rs.next()) {
				try {
					handler.sendKeepAlive(new SIPaddrPort(rs.getString("mappedport")), rs.getString("urloriginal"));
				} catch (Exception ex) {
					// not to throw it when invalid record exists
				}
			}

			closeStAndRs(stmt, rs);

		} catch (Throwable t) {
			// This failure path closes con and records the error but writes nothing to the log.
			closeStAndRs(stmt, rs);
			close();
			countError++;
			strError="RegisteredSqlDB.readAll failed " + t.getMessage();
		}
	}
}
