package com.galvetix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * Statement handed out by ConnectionWrapper. Each call goes to the wrapped statement; result sets
 * come back wrapped and registered with the connection, so that closing the connection closes
 * them. close() also tells the connection, closeStatement() (called by the connection) does not.
 */
public class StatementWrapper implements Statement {
	protected final ConnectionWrapper cw;
	protected final Statement st;

	public StatementWrapper(ConnectionWrapper cw, Statement st) {
		this.cw = cw;
		this.st = st;
	}

	public void closeStatement() throws SQLException {
		st.close();
	}

	public void close() throws SQLException {
		try {
			st.close();
		} finally {
			cw.callbackCloseStatement(this);
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(st) || st.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(st) ? iface.cast(st) : st.unwrap(iface);
	}

	public ResultSet executeQuery(String arg0) throws SQLException {
		ResultSet rs = st.executeQuery(arg0);
		return rs == null ? null : cw.createResultSetWrapper(rs);
	}

	public int executeUpdate(String arg0) throws SQLException {
		return st.executeUpdate(arg0);
	}

	public int getMaxFieldSize() throws SQLException {
		return st.getMaxFieldSize();
	}

	public void setMaxFieldSize(int arg0) throws SQLException {
		st.setMaxFieldSize(arg0);
	}

	public int getMaxRows() throws SQLException {
		return st.getMaxRows();
	}

	public void setMaxRows(int arg0) throws SQLException {
		st.setMaxRows(arg0);
	}

	public void setEscapeProcessing(boolean arg0) throws SQLException {
		st.setEscapeProcessing(arg0);
	}

	public int getQueryTimeout() throws SQLException {
		return st.getQueryTimeout();
	}

	public void setQueryTimeout(int arg0) throws SQLException {
		st.setQueryTimeout(arg0);
	}

	public void cancel() throws SQLException {
		st.cancel();
	}

	public SQLWarning getWarnings() throws SQLException {
		return st.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		st.clearWarnings();
	}

	public void setCursorName(String arg0) throws SQLException {
		st.setCursorName(arg0);
	}

	public boolean execute(String arg0) throws SQLException {
		return st.execute(arg0);
	}

	public ResultSet getResultSet() throws SQLException {
		ResultSet rs = st.getResultSet();
		return rs == null ? null : cw.createResultSetWrapper(rs);
	}

	public int getUpdateCount() throws SQLException {
		return st.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException {
		return st.getMoreResults();
	}

	public void setFetchDirection(int arg0) throws SQLException {
		st.setFetchDirection(arg0);
	}

	public int getFetchDirection() throws SQLException {
		return st.getFetchDirection();
	}

	public void setFetchSize(int arg0) throws SQLException {
		st.setFetchSize(arg0);
	}

	public int getFetchSize() throws SQLException {
		return st.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return st.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return st.getResultSetType();
	}

	public void addBatch(String arg0) throws SQLException {
		st.addBatch(arg0);
	}

	public void clearBatch() throws SQLException {
		st.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return st.executeBatch();
	}

	public Connection getConnection() throws SQLException {
		return cw;
	}

	public boolean getMoreResults(int arg0) throws SQLException {
		return st.getMoreResults(arg0);
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet rs = st.getGeneratedKeys();
		return rs == null ? null : cw.createResultSetWrapper(rs);
	}

	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return st.executeUpdate(arg0, arg1);
	}

	public boolean execute(String arg0, int arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	public boolean execute(String arg0, int[] arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return st.execute(arg0, arg1);
	}

	public int getResultSetHoldability() throws SQLException {
		return st.getResultSetHoldability();
	}

	public boolean isClosed() throws SQLException {
		return st.isClosed();
	}

	public void setPoolable(boolean arg0) throws SQLException {
		st.setPoolable(arg0);
	}

	public boolean isPoolable() throws SQLException {
		return st.isPoolable();
	}

	public void closeOnCompletion() throws SQLException {
		st.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return st.isCloseOnCompletion();
	}

}
