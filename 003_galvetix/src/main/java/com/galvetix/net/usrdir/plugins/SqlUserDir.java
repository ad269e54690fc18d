/*
 * Stores user records in a JDBC table t_userdir and implements the UserDir lookup, append, remove
 * and count operations on it. init, or the Properties constructor, copies the "userdir.*" settings
 * into connection properties, loads the driver and connects, then creates the table and indexes on
 * first use if they are missing. Each data method locks on env, reopens the connection when con is
 * null, runs one statement and closes it. A failure in a data method is logged, recorded in
 * strError and countError, and closes the connection so the next call reconnects. Passwords pass
 * through Crypt unless net.userdir.cryptpw is false or off, and rows whose timeexpire has passed
 * are filtered out or deleted on lookup.
 */
package com.galvetix.net.usrdir.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserDirException;
import com.galvetix.net.usrdir.UserRecord;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SqlUserDir implements UserDir {
	private Properties env = null;
	Logging log = null;
	LogLevel loglevel = null;

	private Connection con = null;

	/**
	 * This flag is static, so the table check runs at most once per JVM across all instances. It
	 * is also set to true up front for any URL other than the local HSQLDB server, which skips the
	 * check there.
	 */
	private static boolean bTable = false;

	/**
	 * Controls whether passwords are encrypted with Crypt on write and decrypted on read.
	 * initConnection recomputes it from net.userdir.cryptpw.
	 */
	private boolean cryptpw = true;
    private String  driver;
    private String  url;
	/**
	 * Holds the last error text and a running error count. Every failure path updates them, and
	 * getError and getErrorCount return them.
	 */
	private String strError = "";
	private int countError = 0;

	/**
	 * Holds the last id handed out by getId; 0 means it has not been seeded yet.
	 */
	private static int lastid = 0;

	/**
	 * This constructor leaves env null, so init must run before any method that synchronizes on
	 * env.
	 */
	public SqlUserDir()throws Exception {
	}
	
	/**
	 * Connects at once from the given properties. No logger is set, so data-method failures are
	 * recorded only in strError and countError.
	 */
	public SqlUserDir(Properties prop)throws Exception{
	    env = prop;
	    Crypt.init ();
	    open ();
	}

	/**
	 * Reads settings from cfg.pr and builds the log level from net.userdir.loglevel.console
	 * (default 0) and net.userdir.loglevel.file (default 8). It then initializes Crypt and
	 * connects.
	 */
	public void init(Envrnmt cfg, Logging _log) throws Exception {
		env = cfg.pr;
		log = _log;
		loglevel = loglevel;
		loglevel = new LogLevel(cfg.getInt("net.userdir.loglevel.console", 0), cfg.getInt("net.userdir.loglevel.file", 8));
		log.println("sqlud: start", loglevel, 1);
		Crypt.init ();
		open ();
	}

	public void finallize()throws Throwable{
	    try{
		close ();
	    }catch (Throwable t) {};
	}
	    
	
	/**
	 * Synchronized on this, and does nothing when a connection already exists. The first call also
	 * runs the one-time table check.
	 */
	private synchronized void open ()throws Exception {
	    if (con != null)
		return;
	    
	    con = initConnection ("userdir");
	    initTable ();
	}

	/**
	 * Errors from Connection.close are ignored. Clearing con makes the next data call reconnect
	 * through getConnection.
	 */
	public void close ()throws Exception{
	    if (con == null)
		return;
    
	    try {
		con.close ();
	    }catch (Throwable tc) {};
	    con = null;
	}
    
	/**
	 * Probes the table with a count query. Any SQLException is taken to mean the table is missing,
	 * so the table and its three indexes are created; errors while creating are only printed. The
	 * unique index on uid makes an append with a duplicate uid fail.
	 */
	private void initTable () {
	    if (bTable || con == null)
		return ;
	    
	    // Set before the probe so that a failed probe or create is not repeated by later
	    // instances.
	    bTable = true;
	    String query = "SELECT count(*) FROM t_userdir";
	    synchronized(env){
		Statement st = null;
		ResultSet rs = null;
		try {
		    st = con.createStatement ();
		    rs = st.executeQuery (query);
		}catch ( SQLException se  ) {
		    // table is missing: create it
		    try{
			st.execute (
			    "CREATE cached TABLE t_userdir(" +
				"\tuid BIGINT," +
				"\tusername VARCHAR," +
				"\tlongname VARCHAR," +
				"\tpassword VARCHAR," +
				"\temail VARCHAR," +
				"\tdescription VARCHAR," +
				"\tgid BIGINT," +
				"\ttimeexpire BIGINT," +
				"\ttimemake BIGINT" +
				");" );
			st.execute ("CREATE UNIQUE INDEX idx_userdir_uid ON t_userdir( uid )");
			st.execute ("CREATE INDEX idx_userdir_username ON t_userdir( username )");
			st.execute ("CREATE INDEX idx_userdir_timeexpire ON t_userdir( timeexpire )");
		    }catch (Exception e){
			e.printStackTrace ();
		    }
		}finally {
		    closeStAndRs (st, rs);
		}
	    }
	}
    
	/**
	 * Builds JDBC connection properties from env entries under "<key>."; with key userdir,
	 * userdir.user=admin becomes user=admin. cryptpw stays true unless net.userdir.cryptpw is
	 * false or off (case-insensitive), so a missing setting means encryption. The defaults are the
	 * local HSQLDB server URL, the HSQLDB driver, user sa and an empty password.
	 */
	private Connection initConnection (String key)throws UserDirException {
	    Properties prop = new Properties ();
	    Properties kzf = env ;
	    String cp = env.getProperty ("net.userdir.cryptpw");
	    cryptpw = false == ("false".equalsIgnoreCase (cp) || "off".equalsIgnoreCase (cp));
        
	    String k;
	    Iterator it = kzf.entrySet ().iterator ();
	    // key now ends with the dot, so the driver and url lookups below read userdir.driver and
	    // userdir.url.
	    key += '.';
	    int kp = key.length ();
	    // copy "<key>.*" entries into the connection properties without the prefix
	    while (it.hasNext ()){
		Map.Entry e = (Map.Entry)it.next ();
		k = (String)e.getKey ();
		if (k.startsWith (key)) {
		    String v = ((String)e.getValue ()).trim ();
		    prop.setProperty (k.substring (kp), v);
		}
	    }
        
	    driver = env.getProperty (key + "driver", "");
	    url = env.getProperty (key + "url", "");
	    if (url == null || url.length () == 0)
		{
		    url = "jdbc:hsqldb:hsql://localhost";
		}
	    else
		{
		    url = url.trim ();
		}
	    // Only the local HSQLDB server URL gets the table check; for any other URL initTable
	    // returns without touching the database.
	    if (!url.startsWith ("jdbc:hsqldb:hsql://localhost"))
	    {
		bTable = true;
	    }
	    if (driver == null || driver.length () == 0)
		{
		    driver = "org.hsqldb.jdbcDriver";
		}
	    else
		{
		    driver = driver.trim ();
		}
	    if (null == prop.getProperty ("user"))
		{
		    prop.setProperty ("user", "sa");
		}
	    if (null == prop.getProperty ("password"))
		{
		    prop.setProperty ("password", "");
		}
	    // From here on env holds the connection properties. getConnection passes it to
	    // DriverManager, and every data method locks on this object.
	    env = prop;
	    return getConnection () ;
	}
    
	/**
	 * Reuses driver, url and env from initConnection, so reconnecting after close needs no
	 * configuration. Driver names starting with interbase are also instantiated; the others are
	 * only loaded by class name. Both failure paths set strError and countError before throwing
	 * UserDirException.
	 */
	private Connection getConnection ()throws UserDirException{
	    try{
		if (driver.startsWith ("interbase"))Class.forName (driver).newInstance ();
		else
		    Class.forName (driver);
	    }catch (Throwable t){
		strError = "JDBC Driver load error ." + t.getMessage ();
		countError++;
		throw new UserDirException ("JDBC Driver load error ." + t.getMessage ());
	    }
	    try {
		Connection tcon = DriverManager.getConnection (url, env);
		// With auto-commit on, each statement in the data methods takes effect without an explicit
		// commit.
		tcon.setAutoCommit (true);
		return tcon;
	    } catch ( Throwable t ) {
		strError = "Connection error " + url + ":" + t.getMessage ();
		countError++;
		throw new UserDirException ("Connection error " + url);
	    }
	}

	/**
	 * Closes the result set before its statement. Either one may be null, and close errors are
	 * ignored.
	 */
	private final static void closeStAndRs (Statement st, ResultSet rs){
	    if (rs != null)
		try {
		    rs.close ();
		}catch (Throwable t) {
		}
	    if (st != null)
		try {
		    st.close ();
		}catch (Throwable t) {
		}
	}

	/**
	 * Escapes a value for a single-quoted SQL literal by doubling its quotes, so it's becomes
	 * it''s. A null value yields an empty string.
	 */
	public final static String toDbString (String v) {
	    if (v == null)
		return "";
	    StringBuffer s = new StringBuffer (v);
	    replace (s, "'", "''");
	    return s.toString ();
	}

	/**
	 * Maps null to an empty string, so null fields are stored as empty text rather than as SQL
	 * NULL.
	 */
	private static String dbValue (String v) {
	    return v == null ? "" : v;
	}

	/**
	 * Replaces every occurrence of t with w in place. Moving p forward by the length of w skips
	 * the inserted text: replacing ' with '' in a'b gives a''b, and the search resumes at index 3
	 * instead of matching the new quotes.
	 */
	public static void replace (StringBuffer s, String t, String w) {
	    if (s == null) return;
	    int p = 0;
	    int tl = t.length ();
	    int wl = w.length ();
	    while ( (p = s.indexOf (t, p) ) >= 0)
		{
		    s.replace (p, p + tl, w);
		    p += wl;
		}
	}

	/**
	 * Returns the full stack trace as text for log lines, or [null] when given null.
	 */
	public static String getStackString (Throwable t) {
	    if (t == null) return "[null]";
	    StringWriter sw = new StringWriter ();
	    t.printStackTrace (new PrintWriter (sw));
	    return sw.toString ();
	}
    
	/**
	 * Static and synchronized, so successive calls from any instance return successive values. The
	 * first call seeds lastid from the current time in seconds minus a fixed offset.
	 */
	public static synchronized long getId () {
	    if (lastid == 0)
		lastid = (int)(System.currentTimeMillis () / 1000 - 946652400);
	    return lastid++;
	}
    
	/**
	 * Finds a user by exact username; ip, host and transport are not used. It returns null when no
	 * row matches, when the query fails, or when the row has expired. timeexpire is compared with
	 * System.currentTimeMillis, with 0 meaning no expiry, and an expired row is deleted via
	 * removeByUid.
	 */
	public UserRecord lookup(String name, String ip, String host, String transport) throws Exception {
		StringBuffer s = new StringBuffer (130);
		s.append (
		    "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE " + 
			"username=?");

		UserRecord r = null;
		synchronized(env){
		    PreparedStatement st = null;
		    ResultSet rs = null;

		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return null;
			}		
			st = con.prepareStatement (s.toString ());
			st.setString (1, dbValue (name));
		
			rs = st.executeQuery ();
			if (rs.next ()) {
			    r = new UserRecord ();
			    r.uid = rs.getLong (1);
			    r.username = rs.getString (2);
			    r.longname = rs.getString (3);
			    r.password = decrypt (rs.getString (4));
			    r.email = rs.getString (5);
			    r.desc = rs.getString (6);
			    r.gid = rs.getLong (7);
			    r.timeexpire = rs.getLong (8);
			    r.timemake = rs.getLong (9);
			}
			closeStAndRs (st, rs);
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.lookup failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st,rs);
			close ();
			strError = "SqlUserDir.lookup failed " + t.getMessage ();
			countError++;
		    }
		}
		if (r == null)return null;
		// This expiry check runs after the lock is released; removeByUid takes the lock again
		// itself.
		if (r.timeexpire != 0 && r.timeexpire < System.currentTimeMillis ()){
		    removeByUid (r.uid);
		    return null;
		}
		return r;
    }

	/**
	 * Works like the name lookup but is keyed by uid. Because uid is a long, it is appended to the
	 * SQL text directly.
	 */
	public UserRecord lookup(long uid) throws Exception
	{
		StringBuffer s = new StringBuffer (130);
		s.append (
		    "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE " + 
			"uid=");
		s.append (uid);
		
		UserRecord r = null;
		synchronized(env){
		    Statement st = null;
		    ResultSet rs = null;
		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return null;
			}
		
			st = con.createStatement ();
		
			rs = st.executeQuery (s.toString ());
			if (rs.next ()) {
			    r = new UserRecord ();

			    r.uid = rs.getLong (1);
			    r.username = rs.getString (2);
			    r.longname = rs.getString (3);
			    r.password = decrypt (rs.getString (4));
			    r.email = rs.getString (5);
			    r.desc = rs.getString (6);
			    r.gid = rs.getLong (7);
			    r.timeexpire = rs.getLong (8);
			    r.timemake = rs.getLong (9);
			}
		
			closeStAndRs (st, rs);
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.lookup failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, rs);
			close ();
			strError = "SqlUserDir.lookup failed " + t.getMessage ();
			countError++;
		    }
		}

		if (r == null)
		    return null;
		if (r.timeexpire != 0 && r.timeexpire < System.currentTimeMillis ())
		    {
			removeByUid (r.uid);
			return null;
		    }
		return r;
    }
    
	/**
	 * Appends to al up to limit unexpired rows whose username matches the LIKE pattern, in
	 * username order. The pattern is used as given, so the caller supplies any % or _ wildcards,
	 * and a limit of 0 or less adds nothing. On failure, al keeps the rows added so far.
	 */
	public void readByUserLike (ArrayList al, String username, int limit) throws Exception {
		StringBuffer s = new StringBuffer (130);
		s.append (
		    "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE " 
			+ "(timeexpire=0 OR timeexpire>=")
			.append (System.currentTimeMillis ())
			.append (") AND username like ? ORDER BY username");
		
		PreparedStatement st = null;
		ResultSet rs = null;

		synchronized(env){
		    try{
			if (con == null){
			    con = getConnection ();
			    if (con == null) return ;
			}
		
			st = con.prepareStatement (s.toString ());
			st.setString (1, dbValue (username));
		
			rs = st.executeQuery ();
			for (int i = 0;  i < limit && rs.next (); i++) {
			    UserRecord r = new UserRecord ();
				
			    r.uid = rs.getLong (1);
			    r.username = rs.getString (2);
			    r.longname = rs.getString (3);
			    r.password = decrypt (rs.getString (4));
			    r.email = rs.getString (5);
			    r.desc = rs.getString (6);
			    r.gid = rs.getLong (7);
			    r.timeexpire = rs.getLong (8);
			    r.timemake = rs.getLong (9);

			    al.add (r);
			}
			closeStAndRs (st, rs);
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.readByUserLike failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, rs);
			close ();
			strError = "SqlUserDir.readByUserLike failed " + t.getMessage ();
			countError++;
		    }
		}
    }

	/**
	 * Inserts one row, with the password run through crypt first. Returns true when a row was
	 * inserted. Returns false on any failure, such as a duplicate uid under the unique index,
	 * after closing the connection.
	 */
	public boolean append(UserRecord record) throws Exception
	{
		StringBuffer s = new StringBuffer (220);
		s.append (
		    "INSERT INTO t_userdir(" +
		    " uid,username,longname,password,email,description,gid,timeexpire,timemake" +
		    ")VALUES(?,?,?,?,?,?,?,?,?)");
		String pw = crypt (record.password);

		PreparedStatement st = null;
		synchronized(env){
		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return false;
			}
		
			st = con.prepareStatement (s.toString ());
			st.setLong (1, record.uid);
			st.setString (2, dbValue (record.username));
			st.setString (3, dbValue (record.longname));
			st.setString (4, dbValue (pw));
			st.setString (5, dbValue (record.email));
			st.setString (6, dbValue (record.desc));
			st.setLong (7, record.gid);
			st.setLong (8, record.timeexpire);
			st.setLong (9, record.timemake);
		
			int r = st.executeUpdate ();
			closeStAndRs (st, null);
			return r > 0;
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.append failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, null);
			close ();
			strError = "SqlUserDir.append failed " + t.getMessage ();
			countError++;
			return false;
		    }
		}
    }

	/**
	 * Deletes every row. It returns false both on failure and when the table was already empty,
	 * since then no rows are affected.
	 */
	public boolean removeAll() throws Exception {
		StringBuffer s = new StringBuffer (60);
		s.append ("DELETE FROM t_userdir");
		
		Statement st = null;
		synchronized(env){
		    try {
			
			if (con == null){
			    con = getConnection ();
			    if (con == null) return false;
			}
		
			st = con.createStatement ();
		
			int r = st.executeUpdate (s.toString ());
			closeStAndRs (st, null);
			return r > 0;
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.removeAll failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, null);
			close ();
			strError = "SqlUserDir.removeAll failed " + t.getMessage ();
			countError++;
			return false;
		    }
		}
    }
    
	/**
	 * Removes by username only; the record's uid is ignored.
	 */
	public boolean remove(UserRecord record) throws Exception
	{
		return remove (record.username);
    }
    
	/**
	 * Returns true when at least one row matched. Every row with that username is deleted, since
	 * the username index is not unique.
	 */
	public boolean remove(String name) throws Exception
	{
		StringBuffer s = new StringBuffer (60);
		s.append ("DELETE FROM t_userdir WHERE ");
		s.append ("username=?");

		PreparedStatement st = null;

		synchronized(env){
		    try {
			
			if (con == null){
			    con = getConnection ();
			    if (con == null) return false;
			}
			
			st = con.prepareStatement (s.toString ());
			st.setString (1, dbValue (name));
			
			int r = st.executeUpdate ();
			closeStAndRs (st, null);
			return r > 0;
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.remove failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, null);
			close ();
			strError = "SqlUserDir.remove failed " + t.getMessage ();
			countError++;
			return false;
		    }
		}
    }
    
	/**
	 * With encryption off, the value is stored as given.
	 */
	public String crypt (String s) throws Exception {
		return cryptpw? Crypt.crypt (s) : s;
    }
    
	/**
	 * A value that Crypt cannot decrypt comes back as a fixed placeholder string instead of an
	 * exception.
	 */
	public String decrypt (String s) throws Exception {
		if (cryptpw){
		    try{
			return Crypt.decrypt (s);
		    }catch (Exception e){
			return ("##########");
		    }
		}
		
		return s;
    }

	/**
	 * Updates the row that matches both uid and username; username and timemake are never changed.
	 * The password column is set only when updatePassword is true, which shifts every later
	 * parameter index by one: email is parameter 2 without it and 3 with it. Returns the number of
	 * affected rows, or 0 on failure.
	 */
	public int update(UserRecord r, boolean updatePassword) throws Exception
	{
		StringBuffer s = new StringBuffer (220);
		s.append ("UPDATE t_userdir SET ");

		s.append ("longname=?");
		String pw = null;
		if (updatePassword) {
			s.append (",");
			s.append ("password=?");
			pw = crypt(r.password);
		}
		s.append (",");
		s.append ("email=?");

		s.append (",description=?");
		s.append (",gid=?");
		s.append (",timeexpire=?");

		s.append (" WHERE uid=?");

		s.append (" AND username=?");


		PreparedStatement st = null;
		synchronized(env){
		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return 0;
			}
		
			st = con.prepareStatement (s.toString ());
			int i = 1;
			st.setString (i++, dbValue (r.longname));
			if (updatePassword)
			    st.setString (i++, dbValue (pw));
			st.setString (i++, dbValue (r.email));
			st.setString (i++, dbValue (r.desc));
			st.setLong (i++, r.gid);
			st.setLong (i++, r.timeexpire);
			st.setLong (i++, r.uid);
			st.setString (i++, dbValue (r.username));
		
			int a = st.executeUpdate ();
			closeStAndRs (st,null);
			return a;
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.update failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st,null);
			close ();
			strError = "SqlUserDir.update failed " + t.getMessage ();
			countError++;
			return 0;
		    }
		}
    }

	/**
	 * Because uid is a long, it goes into the SQL text directly. Returns true when a row was
	 * deleted.
	 */
	public boolean removeByUid(long uid) throws Exception
	{
		StringBuffer s = new StringBuffer (60);
		s.append ("DELETE FROM t_userdir WHERE ");
		s.append ("uid=");
		s.append (uid);

		Statement st = null;

		synchronized(env){
		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return false;
			}
			st = con.createStatement ();
		
			int r = st.executeUpdate (s.toString ());
			closeStAndRs (st, null);
			return r > 0;
		    }catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.removeByUid failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, null);
			close ();
			strError = "SqlUserDir.removeByUid failed " + t.getMessage ();
			countError++;
			return false;
		    }
		}
    }

	/**
	 * Counts only rows whose timeexpire is 0 (no expiry) or at or after the current time. Returns 0
	 * on failure.
	 */
	public int getCount()throws Exception {
		int i = 0;
		StringBuffer s = new StringBuffer (60);
		s.append ("SELECT count(*) FROM t_userdir WHERE timeexpire=0 OR timeexpire>=").append (System.currentTimeMillis ());

		Statement st = null;
		ResultSet rs = null;

		synchronized(env){
		    try {
			if (con == null){
			    con = getConnection ();
			    if (con == null) return 0;
			}
		
			st = con.createStatement ();
		
			rs = st.executeQuery (s.toString ());
			if (rs.next ()) {
			    i = rs.getInt (1);
			    closeStAndRs (st, rs);
			    return i;
			} else {
			    closeStAndRs (st, rs);
			    return 0;
			}
		    } catch (Throwable t) {
			if (log != null)
			    log.println ("SqlUserDir.getCount failed " + t.getMessage () + "\n" + getStackString (t));
			closeStAndRs (st, rs);
			close ();
			strError = "SqlUserDir.getCount failed " + t.getMessage ();
			countError++;
			return 0;
		    }
		}
    }

    /**
     * Runs any given SQL update on the shared connection and returns the affected row count. On
     * failure it returns 0 after closing the connection.
     */
    public int execUpdate (String sql)throws Exception{
	Statement st = null;
	synchronized(env){
	try{
	    if (con == null){
		con = getConnection ();
		if (con == null) return 0;
	    }
	    
	    st = con.createStatement ();
	    
	    int r = st.executeUpdate (sql);
	    closeStAndRs (st, null);
	    return r;
	}catch (Throwable t) {
	    if (log != null)
		log.println ("SqlUserDir.execUpdate failed " + t.getMessage () + "\n" + getStackString (t));
	    closeStAndRs (st, null);
	    close ();
	    strError = "SqlUserDir.execUpdate failed " + t.getMessage ();
	    countError++;
	    return 0;
	}
	}
    }
    
	public String getError () {return strError;}
	public int getErrorCount (){return countError;}

	/**
	 * Tries to reconnect when con is null. A failed attempt returns false instead of throwing.
	 */
	public boolean isRunnig () {
	    synchronized(env){
		if (con != null)
		    return true;
		
		try {
		    con = getConnection ();
		    if (con != null)
			return true;
		}catch (Exception e) {
		    return false;
		}
	    }
	    return false;
    }
    
	/**
	 * Issues HSQLDB's CHECKPOINT DEFRAG. If the database rejects it, the error is recorded and the
	 * connection closed like any other failure.
	 */
	public void defragHsql () throws Exception {
		Statement st = null;
		synchronized(env){
		try{
			if (con == null){
			    con = getConnection ();
			    if (con == null) return ;
			}
		
			st = con.createStatement ();
		
			st.executeUpdate ("CHECKPOINT DEFRAG");
			closeStAndRs (st, null);
		}catch (Throwable t) {
		    if (log != null)
			log.println ("SqlUserDir.defragHsql failed " + t.getMessage () + '\n' + getStackString (t));
		    strError = "SqlUserDir.defragHsql failed " + t.getMessage ();
		    countError++;
		    closeStAndRs (st, null);
		    close ();
		}
		}
    }


    /**
     * Return the driver class and URL as resolved by initConnection, after defaults and trimming.
     */
    public String getDriver (){return driver;}
    public String getURL () {return url;}
}
