/*
 * Keeps alias records (alias name, group id, entity name) in a JDBC table named t_alias and offers
 * lookups, inserts, deletes, updates, counts, CSV export and pattern searches over it.
 * Construction or init stores the configuration properties and calls open, which builds a
 * connection from the "alias."-prefixed keys and, for an HSQLDB server URL, creates the table and
 * its indexes when a probe query fails. The data methods lock on env, reconnect when con is null,
 * and retry once with a fresh connection after an SQLException. Any other failure is logged,
 * closes the connection and is recorded in strError and countError. SQL text is built by
 * concatenation, with single quotes doubled by toDbString.
 */
package com.galvetix.sipadmin.alias;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/** aliasテーブルに対するSQL操作のクラス */
public class SqlAliasDB
	implements
	AliasDB
{
	
	/** jdbcプロパティ */
	private Properties env = null;
	
	/** log出力 */
	Logging log = null;
	
	/** ログレベル */
	LogLevel loglevel = null;
	
	/** jdbc接続オブジェクト */
	private Connection con = null;
	
	/** テーブル作成済みか */
	private boolean bTable = false;
	
	/** jdbcドライバ */
	private String driver = "";
	
	/** jdbc接続URL */
	private String url = "";
	
	/** 直近のエラー */
	private String strError = "";
	
	/** エラー件数 */
	private int countError = 0;
	
	/** 引数なしのコンストラクタ */
	public SqlAliasDB () throws Exception
	{
	}
	
	/** プロパティを指定してオブジェクトを生成する */
	public SqlAliasDB (Properties prop) throws Exception
	{
		// env must be set before open, because initConnection reads its entries; log stays null on
		// this path, so failures are only recorded in strError and countError.
		env = prop;
		
		open();
	}
	
	/** 初期化 */
	public void init (Envrnmt e, Logging l) throws Exception
	{
		// e.pr is the property source that open filters by the "alias." prefix.
		env = e.pr;
		log = l;
		// Console level defaults to 0 and file level to 8; every error message in this class is
		// printed at level 8.
		loglevel = new LogLevel(e.getInt("net.userdir.loglevel.console", 0), e.getInt("net.userdir.loglevel.file", 8));
		
        // l must be non-null here, or a NullPointerException is thrown before open runs.
        log.println("sqlalias: start", loglevel, 1);
		open();
	}
	
	/**
	 * connection をcloseします。
	 * 
	 * @throws Throwable
	 */
	public void finallize () throws Throwable
	{
		// Any throwable from close is swallowed, so this plain public method can be called
		// repeatedly without failing.
		try{ this.close(); }catch(Throwable t){}
	}
	
	/** aliasテーブルに対するdbのコネクションをひらきます */
	private synchronized void open() throws Exception
	{
		// Returns early when a connection already exists, so a second open neither reconnects nor
		// rechecks the table.
		if( con!=null )
			return;
		// The "alias" prefix selects keys such as alias.url, alias.driver and alias.user.
		con = initConnection("alias");
		// The table check needs the live connection; it is skipped when initConnection has already
		// set bTable for a URL that is not an HSQLDB server.
		this.initTable();
	}
	
	/** コネクションを開放します。 */
	public void close() throws Exception
	{
		if( con==null )
			return;
		// If con.close throws, the return in the catch still runs the finally, so con is cleared
		// either way and nothing propagates.
		try{
			con.close();
		}catch( Throwable t )
		{
			return;
		}
		finally{
			con = null;
		}
	}
	
	/** テーブルの存在チェック、まだなければ作成 */
	private void initTable()
	{
		// bTable is set before the probe, so the check and creation run at most once per object,
		// even when creation fails.
		if( bTable || con==null ) return;
		bTable = true;
		// The count query is only a probe: if it fails even after one reconnect, the table is
		// taken to be missing.
		final String strSql = "SELECT count(*) FROM t_alias";
		// After initConnection, env holds the filtered property object, so this lock is the same
		// one the data methods take.
		synchronized(env){
			java.sql.Statement st = null;
		    java.sql.ResultSet rs = null;
		    try {
                st = con.createStatement();
                try{
			        rs = st.executeQuery(strSql);
                }catch(SQLException e){
                    try{
                        // If reconnecting throws, con keeps its previous value and the retry below
                        // runs on that connection.
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
			        rs = st.executeQuery(strSql);
                }
			} catch (SQLException e) {
                // The CREATE statements run on the statement whose probe failed; CACHED is HSQLDB
                // table syntax.
                try{
				    // テーブルがないので作成する
				    st.execute("CREATE cached TABLE t_alias " +
						       "(" +
						       "\talias_name VARCHAR," +
						       "\tgroup_id VARCHAR," +
						       "\tentity_name VARCHAR" +
						       ");" );
				    // The unique index on (alias_name, group_id) makes a second insert of the same
				    // pair fail, so append returns false.
				    st.execute("CREATE UNIQUE INDEX idx_aliasdb_alias ON t_alias( alias_name, group_id )");
				    st.execute("CREATE INDEX idx_aliasdb_entity ON t_alias( entity_name )");
				} catch ( Exception ex ) {
					// Creation errors go to standard error, not to log, and leave bTable true.
					ex.printStackTrace();
				}
			} finally{
			    // Runs whether the probe succeeded or the table was created.
			    closeStAndRs(st, rs);
            }
		}
	}
	
	/**
	 * jdbc接続の初期化をします
	 * 
	 * @param prename
	 * @return コネクション
	 * @throws AliasDBException
	 *             接続に失敗した場合
	 */
	private Connection initConnection(String prename) throws AliasDBException
	{
		// Builds a new property set holding only the prefixed keys, with the prefix stripped and
		// values trimmed; for example "alias.user" = " admin " becomes "user" = "admin".
		java.util.Properties p = new java.util.Properties();
		final java.util.Properties prop = env;
		java.util.Iterator it = prop.entrySet().iterator();
		// The dot is part of the prefix, so a key like "aliasx.user" is not copied.
		final String st = prename+'.';
		final int l = st.length();
		while( it.hasNext() )
		{
			java.util.Map.Entry e = (java.util.Map.Entry)it.next();
			// Keys and values are cast to String, so a non-String entry makes this throw
			// ClassCastException.
			String k = (String)e.getKey();
			if( k.startsWith(st) )
			{
				String v = (String)e.getValue();
				p.setProperty(k.substring(l),v.trim());
			}
		}
		// An encrypted password under "crypt.alias.password" is used only when no plain
		// "alias.password" was given; a decryption failure becomes an AliasDBException.
		if( p.getProperty("password")==null )
		{
			String cpwd = prop.getProperty("crypt."+prename+".password");
			if( cpwd != null )
			{
				try{
					p.setProperty("password",com.galvetix.secure.Crypt.decrypt(cpwd));
				}catch(Exception e){ throw new AliasDBException("Password error ."+cpwd +" "+ e.getMessage()); }
			}
		}
		// "enabled" defaults to "on"; any other value discards the configured driver and URL, and
		// later the user and password.
		boolean bJdbc = (env.getProperty(prename+".enabled","on").equalsIgnoreCase("on")? true : false);
		if( bJdbc )
		{
			driver = env.getProperty(prename+".driver","");
			url = env.getProperty(prename+".url","");
		}
		else
		{
			driver = "";
			url = "";
		}
		if( url==null || url.length()==0 )
		{
			String port = env.getProperty("embedded.port","").trim();
			if( port.length()>0 )
			{
				port = ":"+port;
			}
			String host = env.getProperty("embedded.host","").trim();
			if( host.length()>0 )
			{
				url = "jdbc:hsqldb:hsql://"+host+port;
			}
			else
			{
				url = "jdbc:hsqldb:hsql://127.0.0.1"+port;
			}
		}
		else
		{
			url = url.trim();
		}
		// Only HSQLDB server URLs keep the table check; any other URL sets bTable so initTable
		// returns at once, and the table must already exist there.
		if( !url.startsWith("jdbc:hsqldb:hsql:") )
		{
			// 常にtable creatingをcheckしないで済むように
			this.bTable = true;
		}
		if( driver==null || driver.length()==0 )
		{
			// With no driver configured, the HSQLDB driver class is loaded.
			driver = "org.hsqldb.jdbcDriver";
		}
		else
		{
			driver = driver.trim();
		}
		// When JDBC is disabled, or no user is set, the user becomes "sa"; the password is handled
		// the same way below and becomes empty.
		if( !bJdbc || null == p.getProperty("user") || p.getProperty("user").length()==0 )
		{
			p.setProperty("user","sa");
		}
		if( !bJdbc || null == p.getProperty("password") || p.getProperty("password").length()==0 )
		{
			p.setProperty("password","");
		}
		// From here on env is the filtered set: getConnection passes it to DriverManager, and
		// synchronized(env) locks this object.
		env = p;
		return getConnection();
	}
	
	private Connection getConnection() throws AliasDBException
	{
		try
		{
			// Driver names with this prefix are also instantiated; the others are only loaded,
			// which lets the class register itself with DriverManager.
			if( driver.startsWith("interbase") )
				Class.forName(driver).newInstance();
			else
				Class.forName(driver);
		}catch(Throwable t)
		{
			// Load failures update strError and countError before throwing, so callers that
			// swallow the exception still leave a trace.
			strError = "JDBC Driver load error ."+t.getMessage();
			countError++;
			throw new AliasDBException("JDBC Driver load error ."+t.getMessage());
		}
		try{
			// env supplies user, password and any other stripped "alias." keys as connection
			// properties.
			Connection con = DriverManager.getConnection(url,env);
			// Auto-commit means each statement commits on its own; no method here groups
			// statements into a transaction.
			con.setAutoCommit(true);
			// The result is not stored here; instead a different previous connection is closed, so
			// the caller must assign the result to con.
			if( this.con != null && this.con != con ){
				try{ this.con.close(); }catch(Throwable x){}
			}
			return con;
		}catch(Throwable t)
		{
			strError = "Connection error "+url+":"+t.getMessage();
			countError++;
			// The thrown message omits the cause's text, which is kept only in strError.
			throw new AliasDBException("Connection error "+url);
		}
	}
	
	private final static void closeStAndRs(java.sql.Statement st, java.sql.ResultSet rs)
	{
		// Closes the result set before its statement; either may be null, and close errors are
		// ignored.
		try{ if( rs != null ) rs.close() ;
		}catch(Throwable t){}
		try{ if( st != null ) st.close() ;
		}catch(Throwable t){}
	}
	
	/** dbに対してinsertする時用変換 */
	public final static String toDbString( String s )
	{
		// A null field becomes an empty string, so it is stored as '' rather than SQL NULL.
		if( s==null ) return "";
		String x = "\'";
		String y = "\'\'";
		StringBuffer buf = new StringBuffer(s);
		// Doubles each single quote; for example, O'Neil becomes O''Neil inside the quoted
		// literal.
		replace(buf,x,y);
		return buf.toString();
	}
	
	/** StringBufferの置換 */
	public static void replace( StringBuffer sbuf, String x, String y )
	{
		if( sbuf==null ) return;
		int p = 0;
		while( true )
		{
			// Searching from p skips text that was already replaced; for "a'b" with x="'" and
			// y="''", the match at 1 is replaced, p becomes 3, and the next search ends the loop,
			// giving "a''b".
			p = sbuf.indexOf(x,p);
			if( p<0 ) break;
			sbuf.replace(p,p+x.length(),y);
			p += y.length();
		}
	}
	
	/** t_aliasのカラム名に一致すればそのカラム名を、一致しなければnullを返します。 */
	private static String toColumnName( String column )
	{
		if( column==null ) return null;
		final String c = column.trim();
		// Only these three names can reach the SQL text as a column; the match ignores case after
		// trimming, so " Group_ID " yields "group_id".
		final String[] cols = { "alias_name", "group_id", "entity_name" };
		for( int i=0; i<cols.length; i++ )
		{
			if( cols[i].equalsIgnoreCase(c) ) return cols[i];
		}
		return null;
	}
	
	/** 例外のスタックトレースを文字列にします。 */
	public static String getStackString( Throwable t )
	{
		// Returns the marker "[null]" instead of failing on a null throwable.
		if( t==null ) return "[null]";
		java.io.StringWriter sw = new java.io.StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * aliasテーブルから1件読み込み 対象データがない場合はnullを返す
	 * @param alias_name
	 */
	public AliasRecord lookup(String alias_name) throws Exception
	{
		StringBuffer sb = new StringBuffer(130);
		// Matches the alias name in any group.
		sb.append("SELECT alias_name, group_id, entity_name FROM t_alias WHERE alias_name='");
		sb.append(toDbString(alias_name));
		sb.append("'");
		
		AliasRecord rec = null;
		synchronized(env){
			java.sql.Statement st = null;
		    java.sql.ResultSet rs = null;
		    try {
			    // A closed connection, for example after an earlier failure, is reopened on
			    // demand.
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return null;
					}
			    }
			    st = this.con.createStatement();
                try{
                    // On the first SQLException the connection is replaced and the query is tried
                    // once more; a second failure falls to the outer catch.
                    rs = st.executeQuery(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    rs = st.executeQuery(sb.toString());
                }
			    // Only the first row is read; with no ORDER BY, the query does not fix which row
			    // is returned when several groups hold this alias name.
			    if ( rs.next() ) {
				    rec = new AliasRecord();
				    rec.alias_name = rs.getString(1);
				    rec.group_id = rs.getString(2);
				    rec.entity_name = rs.getString(3);
			    }
			    closeStAndRs(st, rs);
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.lookup failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, rs);
			    this.close();
			    strError = "SqlAliasDB.lookup failed "+ o.getMessage();
			    countError++;
			} 
		}	    
		
		if( rec == null )
		    return null;
		return rec;
	}

	/**
	 * aliasテーブルから1件読み込み 対象データがない場合はnullを返す
	 * @param group_id
	 * @param alias_name
	 */
	public AliasRecord lookup(String group_id, String alias_name) throws Exception
	{
		StringBuffer sb = new StringBuffer(130);
		// Matches the exact (alias_name, group_id) pair, which the unique index allows at most
		// once.
		sb.append("SELECT alias_name, group_id, entity_name FROM t_alias WHERE alias_name='");
		sb.append(toDbString(alias_name));
		sb.append("' and group_id='");
		sb.append(toDbString(group_id));
		sb.append("'");
		
		AliasRecord rec = null;
		synchronized(env){
		    java.sql.Statement st = null;
		    java.sql.ResultSet rs = null;
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return null;
					}
			    }
			    st = this.con.createStatement();
                try{
			        rs = st.executeQuery(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    rs = st.executeQuery(sb.toString());
                }
			    if ( rs.next() ) {
				    rec = new AliasRecord();
				    rec.alias_name = rs.getString(1);
				    rec.group_id = rs.getString(2);
				    rec.entity_name = rs.getString(3);
			    }
                closeStAndRs(st, rs);
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.lookup failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, rs);
			    this.close();
			    strError = "SqlAliasDB.lookup failed "+ o.getMessage();
			    countError++;
			} 
		}	    
		
		if( rec == null )
		    return null;
		return rec;
	}

	/**
	 * aliasテーブルに1件追加 重複データなど失敗した場合はfalseを返します。
	 * @param alias
	 */
	public boolean append( AliasRecord alias ) throws Exception
	{
		StringBuffer sb = new StringBuffer(220);
		// Null fields are written as empty strings by toDbString.
		sb.append("INSERT INTO t_alias(alias_name,group_id,entity_name)VALUES(");
		sb.append("'");
		sb.append(toDbString(alias.alias_name));
		sb.append("','");
		sb.append(toDbString(alias.group_id));
		sb.append("','");
		sb.append(toDbString(alias.entity_name));
		sb.append("'");
		sb.append(')');
		
		java.sql.Statement st = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return false;
					}
			    }

			    st = this.con.createStatement();
			    int cnt = 0;
                try{
			        // A duplicate pair fails here, fails again after reconnecting, and ends in the
			        // catch, which returns false and closes the connection.
			        cnt = st.executeUpdate(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    cnt = st.executeUpdate(sb.toString());
                }
			    closeStAndRs(st, null);
			    // Returns true only when a row was inserted.
			    return cnt > 0;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.append failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, null);
			    this.close();
			    strError = "SqlAliasDB.append failed "+ o.getMessage();
			    countError++;
			    return false;
			} 
		}
	}
	
	
	/**
	 * aliasテーブルから全件削除 対象データがない場合は何もせず終了
	 */
	public boolean removeAll() throws Exception
	{
		StringBuffer sb = new StringBuffer(60);
		sb.append("DELETE FROM t_alias");
		java.sql.Statement st = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return false;
					}
			    }
			    st = this.con.createStatement();
			    int cnt = 0;
                try{
			        // Returns true only if at least one row was deleted, so an empty table yields
			        // false.
			        cnt = st.executeUpdate(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    cnt = st.executeUpdate(sb.toString());
                }
			    closeStAndRs(st, null);
			    return cnt > 0;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.removeAll failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, null);
			    this.close();
			    strError = "SqlAliasDB.removeAll failed "+ o.getMessage();
			    countError++;
			    return false;
			} 
		}
	}

	/**
	 * aliasテーブルからgroup id指定で全件削除 対象データがない場合は何もせず終了
	 * 
	 * @param group_id
	 */
	public boolean removeAll(String group_id) throws Exception
	{
		StringBuffer sb = new StringBuffer(60);
		// Selects by the alias_name suffix "@" plus group_id, not by the group_id column; for
		// example, group "g1" gives like '%@g1'. toDbString doubles quotes only, so % or _ in
		// group_id act as LIKE wildcards.
		sb.append("DELETE FROM t_alias WHERE alias_name like '%@");
		sb.append(toDbString(group_id));
		sb.append("'");
		java.sql.Statement st = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return false;
					}
			    }
			    st = this.con.createStatement();
			    int cnt = 0;
                try{
			        cnt = st.executeUpdate(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    cnt = st.executeUpdate(sb.toString());
                }
			    closeStAndRs(st, null);
			    return cnt > 0;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.removeAll failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, null);
			    this.close();
			    strError = "SqlAliasDB.removeAll failed "+ o.getMessage();
			    countError++;
			    return false;
			} 
		}
	}
	
	/**
	 * aliasテーブルから1件削除 対象データがない場合は何もせず終了
	 * @param alias
	 */
	public boolean remove(AliasRecord alias) throws Exception
	{
		// A null alias throws NullPointerException here.
		return this.remove( alias.alias_name, alias.group_id );
	}

	/**
	 * aliasテーブルから1件削除 対象データがない場合は何もせず終了 
	 * @param alias_name
	 * @param group_id
	 */
	public boolean remove(String alias_name, String group_id) throws Exception
	{
		StringBuffer sb = new StringBuffer(60);
		// Deletes only the exact pair; false means no row matched or the delete failed.
		sb.append("DELETE FROM t_alias WHERE ");
		sb.append("alias_name='");
		sb.append(toDbString(alias_name));
		sb.append("' and group_id='");
		sb.append(toDbString(group_id));
		sb.append("'");
		java.sql.Statement st = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return false;
					}
			    }
			    st = this.con.createStatement();
			    int cnt = 0;
                try{
			        cnt = st.executeUpdate(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    cnt = st.executeUpdate(sb.toString());
                }
			    closeStAndRs(st, null);
			    return cnt > 0;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.remove failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, null);
			    this.close();
			    strError = "SqlAliasDB.remove failed "+ o.getMessage();
			    countError++;
			    return false;
			} 
		}
	}

	/**
	 * aliasテーブルから1件更新 対象データがない場合は何もせず終了
	 * @param alias
	 * @return 処理した件数
	 */
	public int update( AliasRecord alias ) throws Exception
	{
		StringBuffer sb = new StringBuffer(220);
		sb.append("UPDATE t_alias SET alias_name='");
		sb.append(toDbString(alias.alias_name));
		sb.append("',group_id='");
		sb.append(toDbString(alias.group_id));
		sb.append("',entity_name='");
		sb.append(toDbString(alias.entity_name));
		// The WHERE clause uses alias_name alone, so every row with that name, in any group, is
		// rewritten with the new group_id and entity_name.
		sb.append("' WHERE");
		sb.append(" alias_name='");
		sb.append(toDbString(alias.alias_name));
		sb.append("'");
		java.sql.Statement st = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return 0;
					}
			    }
			    st = this.con.createStatement();
			    int cnt = 0;
				try{
			        cnt = st.executeUpdate(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    cnt = st.executeUpdate(sb.toString());
                }
			    closeStAndRs(st, null);
			    // Returns the number of rows changed; 0 covers both no match and failure.
			    return cnt;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.update failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, null);
			    this.close();
			    strError = "SqlAliasDB.update failed "+ o.getMessage();
			    countError++;
			} 
		} 
		return 0;
	}

	/**
	 * aliasテーブルに登録されている件数
	 * @return 件数
	 */
	public int getCount() throws Exception
	{
	    int ret = 0;
		StringBuffer sb = new StringBuffer(60);
		sb.append("SELECT count(*) FROM t_alias ");
		java.sql.Statement st = null;
        java.sql.ResultSet rs = null;
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return 0;
					}
			    }
			    st = this.con.createStatement();
                try{
			        rs = st.executeQuery(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
			        rs = st.executeQuery(sb.toString());
                }
			    if ( rs.next() ) {
			        // Returns the count from the single-row result; failures also end in 0, so 0
			        // alone does not mean empty.
			        ret = rs.getInt(1);
                    closeStAndRs(st, rs);
				    return ret;
				}
                closeStAndRs(st, rs);
				return 0;
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.getCount failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, rs);
			    this.close();
			    strError = "SqlAliasDB.getCount failed "+ o.getMessage();
			    countError++;
			} 
		}	    
		return 0;
	}
	
	/**
	 * delete / create table などの実行
	 * @return 処理した件数
	 */
	public int execUpdate(final String strSql) throws Exception
	{
		java.sql.Statement st = null;
		synchronized(env){
		try {
			if ( this.con == null ) {
			    this.con = getConnection();
				if ( this.con == null ) {
				    return 0;
				}
			}
			st = this.con.createStatement();
			int cnt = 0;
			try{
                // Runs the caller's SQL unchanged; JDBC reports 0 for statements that return
                // nothing, such as CREATE TABLE.
                cnt = st.executeUpdate(strSql);
            }catch(SQLException e){
                try{
                    con = getConnection();
                }catch(Throwable t){
                    if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                }
                //re-try
                st = con.createStatement();
                cnt = st.executeUpdate(strSql);
            }
			this.closeStAndRs(st, null);
			return cnt;
		} catch ( Throwable o ) {
		    if(log != null) log.println("SqlAliasDB.execUpdate failed "+ o.getMessage() + '\n' + 
		                                getStackString(o), loglevel, 8);
			strError = "SqlAliasDB.execUpdate failed "+ o.getMessage();
			countError++;
			this.closeStAndRs(st, null);
			this.close();
		} 
		}
		return 0;
	}
	
	/** エラーメッセージ */
	public String getError()
	{
		// Holds the most recent error message; nothing shown here clears it.
		return strError;
	}
	
	/** 累計エラー数 */
	public int getErrorCount()
	{
		// Only grows; each recorded failure adds one.
		return countError;
	}
	
	/** dbに接続できるか */
    public boolean isRunnig(){
        // Gives the same result as isRunning.
        return isRunning();
    }
	
	/** dbに接続できるか */
    public boolean isRunning(){
        synchronized(env){
            // Reports true whenever a connection object exists, without testing that it still
            // works.
            if( this.con != null ){
                return true;
            }
            try{
                // Tries to connect and swallows any exception, so a failed attempt simply returns
                // false.
                this.con = getConnection();
                if( this.con != null ){
                    return true;
                }
            }catch(Exception e){
            }
            return false;
        }
    }
    
	/** HsqlDB用 defrag */
	public void defragHsql() throws Exception
	{
		java.sql.Statement st = null;
		synchronized(env){
		try {
			if ( this.con == null ) {
			    this.con = getConnection();
				if ( this.con == null ) {
				    return;
				}
			}
			st = this.con.createStatement();
            try{
    			// CHECKPOINT DEFRAG is an HSQLDB statement; failures are only logged and recorded,
    			// not thrown.
    			st.executeUpdate("CHECKPOINT DEFRAG");
            }catch(SQLException e){
                try{
                    con = getConnection();
                }catch(Throwable t){
                    if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                }
                //re-try
                st = con.createStatement();
    			st.executeUpdate("CHECKPOINT DEFRAG");
            }
			this.closeStAndRs(st, null);
		} catch ( Throwable o ) {
		    if(log != null) log.println("SqlAliasDB.defragHsql failed "+ o.getMessage() + '\n' + 
		                                getStackString(o), loglevel, 8);
			strError = "SqlAliasDB.defragHsql failed "+ o.getMessage();
			countError++;
			this.closeStAndRs(st, null);
			this.close();
		} 
		}
	}
	
	/**
	 * Returns the driver resolved by initConnection; it is empty before a connection has been
	 * built.
	 */
	public String getDriver() {
		return this.driver;
	}
	
	/**
	 * Returns the resolved URL; it is empty before a connection has been built.
	 */
	public String getURL() {
		return this.url;
	}

	/**
	 * aliasテーブルから全件読み込み(CSV)
	 * @param	ps
	 * @return		件数
	 */
	public int export(PrintStream ps) throws Exception {
		// A null group exports every row with names unchanged.
		return export(ps, null);
	}
	/**
	 * group_id指定の場合はサフィックスを削除する
     * @param	ps
     * @param	group_id
	 * @return 件数
	 */
	public int export(PrintStream ps, String group_id) throws Exception {
		int cnt = 0;
		StringBuffer sb = new StringBuffer(130);
		sb.append("SELECT alias_name, group_id, entity_name FROM t_alias ");
		if ( group_id != null ) {
			// Uses the same alias_name suffix filter as removeAll(group_id).
			sb.append(" WHERE alias_name like '%@");
			sb.append(toDbString(group_id));
			sb.append("'");
		}

		synchronized(env) {
			java.sql.Statement st = null;
		    java.sql.ResultSet rs = null;
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
						// This exception is caught by the catch below, so the caller receives a
						// count, not the exception.
						throw new Exception("Failed to get connection.");
					}
			    }
			    st = this.con.createStatement();
                try{
					rs = st.executeQuery(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
                    rs = st.executeQuery(sb.toString());
                }
				while ( rs.next() ) {
					cnt++;
					String s = "";
					s = rs.getString(1);
					if ( group_id != null ) {
						// Strips "@" plus group_id; for example, "bob@g1" with group "g1" keeps
						// 6-(2+1)=3 characters, "bob".
						s = s.substring(0, s.length()-(group_id.length()+1));
					}
					// Writes alias,group,entity without quoting; a comma inside a value is not
					// escaped, and a null column prints as "null".
					s += ",";
					s += rs.getString(2)+",";
					s += rs.getString(3);
					ps.println(s);
				}
			    closeStAndRs(st, rs);
			} catch ( Throwable o ) {
			    if(log != null) log.println("SqlAliasDB.lookup failed "+ o.getMessage() + "\n" + 
			    		getStackString(o), loglevel, 8);
			    closeStAndRs(st, rs);
			    this.close();
			    strError = "SqlAliasDB.lookup failed "+ o.getMessage();
			    countError++;
			}
		}
		return cnt;
	}

	/**
	 * 条件読み込み
	 * 指定したカラムがパターンにlikeで一致するレコードを、alias_name順に最大count件読み込みます。
	 * like_group_idを指定した場合は、alias_nameが '@'+like_group_id で終わるものに限定します。
	 * @param al 読み込んだレコードを追加するリスト
	 * @param pattern likeのパターン
	 * @param column 検索対象のカラム名
	 * @param like_group_id
	 * @param count 最大件数
	 * @throws Exception
	 */
	public void readByAliasLike(ArrayList al, String pattern, String column, String like_group_id, int count) throws Exception
	{
		// An unknown column adds nothing to al and sends no query.
		final String columnName = toColumnName(column);
		if ( columnName == null ) {
			if(log != null) log.println("SqlAliasDB.readByAliasLike failed unknown column "+ column, loglevel, 8);
			strError = "SqlAliasDB.readByAliasLike failed unknown column "+ column;
			countError++;
			return;
		}
		StringBuffer sb = new StringBuffer(130);
		sb.append("SELECT alias_name,group_id, entity_name FROM t_alias WHERE ");
		sb.append(columnName);
		sb.append(" like '");
		// pattern is used as a LIKE pattern as given; only single quotes are doubled.
		sb.append(toDbString(pattern));
		sb.append("'");
		if ( like_group_id != null ) {
			sb.append(" AND alias_name like '%@");
			sb.append(toDbString(like_group_id));
			sb.append("'");
		}
		// Ordering by alias_name makes the first count rows the lowest names in the database's
		// sort order.
		sb.append(" ORDER BY alias_name");
		java.sql.Statement st = null;
		java.sql.ResultSet rs = null;
		
		synchronized(env){
		    try {
			    if ( this.con == null ) {
			        this.con = getConnection();
					if ( this.con == null ) {
					    return;
					}
			    }
			    st = this.con.createStatement();
                try{
			        rs = st.executeQuery(sb.toString());
                }catch(SQLException e){
                    try{
                        con = getConnection();
                    }catch(Throwable t){
                        if(log != null) log.println("failed to re-establish db connection "+ t.getMessage() + "\n" + getStackString(t), loglevel, 8);
                    }
                    //re-try
                    st = con.createStatement();
			        rs = st.executeQuery(sb.toString());
                }
				// Reads at most count rows; a count of zero or less adds nothing.
				for( int k=0; k<count; k++ ){
					if ( rs.next() ) {
						AliasRecord rec = new AliasRecord();
						rec.alias_name = rs.getString(1);
						rec.group_id = rs.getString(2);
						rec.entity_name = rs.getString(3);
						// Records are appended to the caller's list, which is never cleared, so
						// earlier contents stay.
						al.add(rec);
					} else break;
				}
			    closeStAndRs(st, rs);
			     
			} catch ( Throwable o ) {
			    // On failure, records added before the error stay in al and the connection is
			    // closed.
			    if(log != null) log.println("SqlAliasDB.readByAliasLike failed "+ o.getMessage() + "\n" + 
			                                getStackString(o), loglevel, 8);
			    closeStAndRs(st, rs);
			    this.close();
			    strError = "SqlAliasDB.readByAliasLike failed "+ o.getMessage();
			    countError++;
			}
		    
		}
	}

}
