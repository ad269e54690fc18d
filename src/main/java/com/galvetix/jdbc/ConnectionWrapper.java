package com.galvetix.jdbc;

import com.galvetix.util.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection that wraps a pooled driver connection and tracks every statement and result set it
 * hands out, so close() can close them. On a SQLException most calls release this wrapper, fetch a
 * connection again and retry once.
 */
public class ConnectionWrapper implements Connection {

    /**
     * Replaced whenever a call is retried, and set to null by removeConnection and
     * closeConnection.
     */
    protected Connection con;
    protected final ConnectionManager cmn;

    /**
     * vecSt holds only StatementWrapper and vecRes only ResultSetWrapper, which the casts in
     * close() rely on. Each list is also its own lock.
     */
    protected final ArrayList vecSt  = new ArrayList();
    protected final ArrayList vecRes = new ArrayList();

    /**
     * Holds the last value given to setAutoCommit and starts false whatever the wrapped connection
     * says. commit and rollback are skipped while it is true, and several retries pass it to the
     * manager.
     */
    protected boolean bAutoCommit = false;
    
    protected final StackTraceElement [] ste;
    /**
     * Wall-clock milliseconds at construction, shown by getDebugString.
     */
    protected final long timeOpened;
    
    public ConnectionWrapper(ConnectionManager cmn, Connection con) {
	this.cmn = cmn;
	this.con = con;

	if (this.cmn.isDebugEnabled()) {
	    ste = new Throwable().getStackTrace();
	} else {
	    ste = null;
	}
	
	timeOpened = System.currentTimeMillis();
    }

    /**
     * Diagnostic text: the wrapped connection, the open time, then one stack frame per line when
     * ste is set.
     */
    public String getDebugString() {
	StringBuffer sb = new StringBuffer();
	sb.append("Connection:");
	sb.append(con);
	sb.append(new Date(timeOpened).toString());
	sb.append("\n");
	if (ste != null) {
	    for (int i=0; i < ste.length; i++) {
		sb.append(ste[i]);
		sb.append("\n");
	    }
	}
	return sb.toString();
    }

    public Connection getSourceConnection() {
	return con;
    }
    
    /**
     * Result sets are closed before statements, and an error from any one of them is swallowed so
     * the rest are still closed. This method never calls con.close() itself; the wrapper is handed
     * back to the manager last.
     */
    public void close() throws SQLException {
	synchronized (vecRes) {
	    for (int i = 0; i < vecRes.size(); i++) {
		try {
		    ((ResultSetWrapper) vecRes.get(i)).closeResultSet();
		} catch(Throwable t) {
		    //just closed the connection dont cares
		}
	    }
	    // Cleared only after the loop, so every registered wrapper was visited first.
	    vecRes.clear();
	}

	synchronized (vecSt) {
	    for (int i = 0; i < vecSt.size(); i++) {
		try {
		    ((StatementWrapper) vecSt.get(i)).closeStatement();
		} catch(Throwable t) {
		    //just closed the connection dont cares
		}
	    }
	    vecSt.clear();
	}

	//must be the last resource closed
	cmn.callbackReleaseConnection(this);
    }
    
    //only called to from the cmn to clean up this object
    public synchronized void removeConnection() {	
	// Drops the reference without closing it, so the physical connection stays open and stays with
	// the caller.
	con = null;
    }
    
    /**
     * con is set to null only after a successful close, so if close throws, a later call tries
     * again. Any throwable is swallowed.
     */
    public synchronized void closeConnection() {
	try {
	    if (con != null) {
		con.close();
		con = null;
	    }
	} catch(Throwable t) {
	    //dont want to kill main tread just close connection exception
	    //ignore
	}
    }
    
    /**
     * A wrapper collected without being released closes its connection; closeConnection never
     * throws, so finalization ends normally.
     */
    public void finalize() throws Throwable {
	closeConnection();
    }
    
    /**
     * Returns con as it stands after the manager call. A failure becomes a SQLException with the
     * full original stack text in its message and an empty stack trace of its own.
     */
    protected Connection getConnection() throws SQLException {
	try {
	    cmn.getConnection(this);
	    return con;
	} catch(Exception e) {
	    SQLException sqle =  new SQLException(Util.getStackString(e));
	    sqle.setStackTrace(new StackTraceElement[0]);
	    throw sqle;
	}
    }

    /**
     * Called by a wrapper that closes itself, so close() will not close it again. Removing a
     * wrapper that is not in the list does nothing.
     */
    public void callbackCloseResultSet(ResultSetWrapper res) {
	synchronized (vecRes) {
	    vecRes.remove(res);
	}
    }

    public void callbackCloseStatement(StatementWrapper stw) {
	synchronized (vecSt) {
	    vecSt.remove(stw);
	}
    }

    public void addStatementWrapper(StatementWrapper stw) {
	synchronized (vecSt) {
	    vecSt.add(stw);
	}
    }

    public void addResultSetWrapper(ResultSetWrapper res) {
	synchronized (vecRes) {
	    vecRes.add(res);
	}
    }

    /**
     * Each result set gets its own registered wrapper, so close() reaches every one handed out.
     */
    public ResultSetWrapper createResultSetWrapper(ResultSet res) {
	ResultSetWrapper r = new ResultSetWrapper(this, res); //must be new rather than cache
	addResultSetWrapper(r);
	return r;
    }

    /**
     * Always throws. The message is msg, a colon, then the stack text of t; callers pass the SQL,
     * giving e.g. "SELECT 1:" followed by the trace.
     */
    public static void throwSQLException(Throwable t, String msg) throws SQLException {
	SQLException sqle =  new SQLException(msg + ":" + Util.getStackString(t));
	sqle.setStackTrace(new StackTraceElement[0]);
	throw sqle;
    }

    /**
     * Retry pattern: close() also closes every statement and result set already handed out by this
     * wrapper, not just the failed one. A second SQLException propagates unchanged.
     */
    public Statement createStatement() throws SQLException {
	Statement st = null;

	try {
	    st = con.createStatement();
	} catch(SQLException sqle) {
	    //retry one more times
	    close(); //close the st arrays and release the connection
	    // Stores whatever the manager left in con during getConnection.
	    con = getConnection(); //get a new conn && st
	    st = con.createStatement();
	}
	StatementWrapper stw = new StatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }
    
    /**
     * The retry here takes its connection from cmn.getConnection(bAutoCommit). Any second failure,
     * including a non-SQL exception, is rethrown as a SQLException prefixed with the SQL text.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
	PreparedStatement st = null;

	try {
	    st = con.prepareStatement(sql);
	} catch(SQLException sqle) {
	    //retry one more times
	    try {
		close(); //close the st arrays and release the connection
		con = cmn.getConnection(bAutoCommit); //get a new conn && st
		st = con.prepareStatement(sql);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	// A failed retry has already thrown, so st comes from a successful prepare.
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }
    
    public CallableStatement prepareCall(String sql) throws SQLException {
	CallableStatement st = null;
	
	try {
	    st = con.prepareCall(sql);
	} catch(SQLException sqle) {
	    try {
		//retry one more times
		close(); //close the st arrays and release the connection
		con = cmn.getConnection(bAutoCommit); //get a new conn && st
		st = con.prepareCall(sql);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	CallableStatementWrapper stw = new CallableStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }
    
    public String nativeSQL(String sql) throws SQLException {
	try {
	    return con.nativeSQL(sql);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close(); //close the st arrays and release the connection
		con = cmn.getConnection(bAutoCommit); //get a new conn && st	    
		return con.nativeSQL(sql);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	// Never reached: the retry either returns or throwSQLException throws. The compiler cannot see
	// that.
	return null;
    }
    
    /**
     * Set before the call, so the flag keeps the new value even if both attempts throw.
     */
    public void setAutoCommit(boolean arg0) throws SQLException {
	bAutoCommit = arg0;

	try {
	    con.setAutoCommit(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    con.setAutoCommit(arg0);
	}
    }
    
    public boolean getAutoCommit() throws SQLException {
	try {
	    return con.getAutoCommit();
	} catch(SQLException sqle) {
	    //retry one more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.getAutoCommit();
	}
    }

    /**
     * No-op while bAutoCommit is true. There is no retry, so a failure propagates directly; the
     * same holds for rollback().
     */
    public void commit() throws SQLException {
	if (bAutoCommit) {
	    return; //ignore it
	}
	con.commit();
    }
    
    public void rollback() throws SQLException {
	if (bAutoCommit) {
	    return; //ignore it
	}
	con.rollback();
    }

    public boolean isClosed() throws SQLException {
	try {
	    return con.isClosed();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.isClosed();
	}
    }

    
    public DatabaseMetaData getMetaData() throws SQLException {
	try {
	    return con.getMetaData();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.getMetaData();
	}
    }
    
    public void setReadOnly(boolean arg0) throws SQLException {
	try {
	    con.setReadOnly(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    con.setReadOnly(arg0);
	}
    }
    
    public boolean isReadOnly() throws SQLException {
	try {
	    return con.isReadOnly();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.isReadOnly();
	}
    }
    
    public void setCatalog(String arg0) throws SQLException {
	try {
	    con.setCatalog(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    con.setCatalog(arg0);
	}
    }

    public String getCatalog() throws SQLException {
	try {
	    return con.getCatalog();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.getCatalog();
	}
    }

    public void setTransactionIsolation(int arg0) throws SQLException {
	try {
	    con.setTransactionIsolation(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    con.setTransactionIsolation(arg0);
	}
    }

    public int getTransactionIsolation() throws SQLException {
	try {
	    return con.getTransactionIsolation();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st
	    return con.getTransactionIsolation();
	}
    }

    public SQLWarning getWarnings() throws SQLException {
	try {
	    return con.getWarnings();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st	    
	    return con.getWarnings();
	}
    }

    public void clearWarnings() throws SQLException {
	try {
	    con.clearWarnings();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    // After a retry only the connection is replaced; clearWarnings is not called on the new
	    // one.
	    con = getConnection(); //get a new conn && st	    
	}
    }

    public Statement createStatement(int arg0, int arg1) throws SQLException {
	Statement st = null;
	try {
	    st = con.createStatement(arg0, arg1);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn && st	    
	    st = con.createStatement(arg0, arg1);
	}
	StatementWrapper stw = new StatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    /**
     * These overloads retry through getConnection() rather than cmn.getConnection(bAutoCommit).
     */
    public PreparedStatement prepareStatement(String sql, int arg0, int arg1) throws SQLException {
	PreparedStatement st = null;
	try {
	    st = con.prepareStatement(sql, arg0, arg1);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn && st
		st = con.prepareStatement(sql, arg0, arg1);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);	
	return stw;
    }

    public CallableStatement prepareCall(String sql, int arg0, int arg1) throws SQLException {
	CallableStatement st = null;
	try {
	    st = con.prepareCall(sql, arg0, arg1);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareCall(sql, arg0, arg1);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	CallableStatementWrapper stw = new CallableStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public Map getTypeMap() throws SQLException {
	try {
	    return con.getTypeMap();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    return con.getTypeMap();
	}
    }

    public void setTypeMap(Map arg0) throws SQLException {
	try {
	    con.setTypeMap(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    con.setTypeMap(arg0);
	}
    }

    public void setHoldability(int arg0) throws SQLException {
	try {
	    con.setHoldability(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    con.setHoldability(arg0);
	}
    }

    public int getHoldability() throws SQLException {
	try {
	    return con.getHoldability();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    return con.getHoldability();
	}
    }

    /**
     * A savepoint returned after a retry belongs to the newly fetched connection.
     */
    public Savepoint setSavepoint() throws SQLException {
	try {
	    return con.setSavepoint();
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    return con.setSavepoint();
	}
    }

    public Savepoint setSavepoint(String arg0) throws SQLException {
	try {
	    return con.setSavepoint(arg0);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn &s t
	    return con.setSavepoint(arg0);
	}
    }

    /**
     * Unlike rollback(), this runs even while bAutoCommit is true and is never retried;
     * releaseSavepoint behaves the same.
     */
    public void rollback(Savepoint arg0) throws SQLException {
	con.rollback(arg0);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException {
	con.releaseSavepoint(arg0);
    }

    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
	Statement st = null;
	try {
	    st = con.createStatement(arg0, arg1, arg2);
	} catch(SQLException sqle) {
	    //retry 1 more time
	    close();
	    con = getConnection(); //get a new conn & st
	    st = con.createStatement(arg0, arg1, arg2);
	}
	StatementWrapper stw = new StatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public PreparedStatement prepareStatement(String sql, int arg0, int arg1, int arg2) throws SQLException {
	PreparedStatement st = null;
	try {
	    st = con.prepareStatement(sql, arg0, arg1, arg2);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareStatement(sql, arg0, arg1, arg2);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public CallableStatement prepareCall(String sql, int arg0, int arg1, int arg2) throws SQLException {
	CallableStatement st = null;
	try {
	    st = con.prepareCall(sql, arg0, arg1, arg2);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareCall(sql, arg0, arg1, arg2);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	CallableStatementWrapper stw = new CallableStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public PreparedStatement prepareStatement(String sql, int arg0) throws SQLException {
	PreparedStatement st = null;
	try {
	    st = con.prepareStatement(sql, arg0);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareStatement(sql, arg0);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public PreparedStatement prepareStatement(String sql, int[] args) throws SQLException {
	PreparedStatement st = null;
	try {
	    st = con.prepareStatement(sql, args);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareStatement(sql, args);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);
	return stw;
    }

    public PreparedStatement prepareStatement(String sql, String[] args) throws SQLException {
	PreparedStatement st = null;
	try {
	    st = con.prepareStatement(sql, args);
	} catch(SQLException sqle) {
	    try {
		//retry 1 more time
		close();
		con = getConnection(); //get a new conn &s t
		st = con.prepareStatement(sql, args);
	    } catch(Exception e) {
		throwSQLException(e, sql);
	    }
	}
	PreparedStatementWrapper stw = new PreparedStatementWrapper(this, st);
	addStatementWrapper(stw);
	
	return stw;
    }

	/**
	 * A negative timeout makes the JDBC call throw SQLException, which also triggers the release
	 * and retry.
	 */
	public boolean isValid(int timeout) throws SQLException {
		try {
			boolean result = con.isValid(timeout);
			return result;
		} catch (SQLException e) {
			//retry 1 more time
			close();
			con = getConnection(); //get a new conn & st
			return con.isValid(timeout);
		}
	}

	/**
	 * Reports no wrapped type; getSourceConnection is the way to reach the driver connection.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/**
	 * The client-info, create and schema methods below never touch con: setters do nothing and
	 * getters return null.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	public Properties getClientInfo() throws SQLException {
		return null;
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public Clob createClob() throws SQLException {
		return null;
	}

	public Blob createBlob() throws SQLException {
		return null;
	}

	public NClob createNClob() throws SQLException {
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}

	/**
	 * Ignores the executor and releases through close(), swallowing any exception.
	 */
	public void abort(Executor executor) throws SQLException {
		try {
			close();
		} catch (Exception e) {
		}
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return null;
	}

	/**
	 * Returns 0 without consulting con; setNetworkTimeout likewise ignores its arguments.
	 */
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
	}

	public void setSchema(String arg0) throws SQLException {
	}

}
