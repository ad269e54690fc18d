package com.galvetix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * PreparedStatement handed out by ConnectionWrapper; see StatementWrapper.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
	protected final PreparedStatement pst;

	public PreparedStatementWrapper(ConnectionWrapper cw, PreparedStatement st) {
		super(cw, st);
		this.pst = st;
	}

	public ResultSet executeQuery() throws SQLException {
		ResultSet rs = pst.executeQuery();
		return rs == null ? null : cw.createResultSetWrapper(rs);
	}

	public int executeUpdate() throws SQLException {
		return pst.executeUpdate();
	}

	public void setNull(int arg0, int arg1) throws SQLException {
		pst.setNull(arg0, arg1);
	}

	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		pst.setBoolean(arg0, arg1);
	}

	public void setByte(int arg0, byte arg1) throws SQLException {
		pst.setByte(arg0, arg1);
	}

	public void setShort(int arg0, short arg1) throws SQLException {
		pst.setShort(arg0, arg1);
	}

	public void setInt(int arg0, int arg1) throws SQLException {
		pst.setInt(arg0, arg1);
	}

	public void setLong(int arg0, long arg1) throws SQLException {
		pst.setLong(arg0, arg1);
	}

	public void setFloat(int arg0, float arg1) throws SQLException {
		pst.setFloat(arg0, arg1);
	}

	public void setDouble(int arg0, double arg1) throws SQLException {
		pst.setDouble(arg0, arg1);
	}

	public void setBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
		pst.setBigDecimal(arg0, arg1);
	}

	public void setString(int arg0, String arg1) throws SQLException {
		pst.setString(arg0, arg1);
	}

	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		pst.setBytes(arg0, arg1);
	}

	public void setDate(int arg0, Date arg1) throws SQLException {
		pst.setDate(arg0, arg1);
	}

	public void setTime(int arg0, Time arg1) throws SQLException {
		pst.setTime(arg0, arg1);
	}

	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		pst.setTimestamp(arg0, arg1);
	}

	public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		pst.setAsciiStream(arg0, arg1, arg2);
	}

	public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		pst.setUnicodeStream(arg0, arg1, arg2);
	}

	public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		pst.setBinaryStream(arg0, arg1, arg2);
	}

	public void clearParameters() throws SQLException {
		pst.clearParameters();
	}

	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		pst.setObject(arg0, arg1, arg2);
	}

	public void setObject(int arg0, Object arg1) throws SQLException {
		pst.setObject(arg0, arg1);
	}

	public boolean execute() throws SQLException {
		return pst.execute();
	}

	public void addBatch() throws SQLException {
		pst.addBatch();
	}

	public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
		pst.setCharacterStream(arg0, arg1, arg2);
	}

	public void setRef(int arg0, Ref arg1) throws SQLException {
		pst.setRef(arg0, arg1);
	}

	public void setBlob(int arg0, Blob arg1) throws SQLException {
		pst.setBlob(arg0, arg1);
	}

	public void setClob(int arg0, Clob arg1) throws SQLException {
		pst.setClob(arg0, arg1);
	}

	public void setArray(int arg0, Array arg1) throws SQLException {
		pst.setArray(arg0, arg1);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return pst.getMetaData();
	}

	public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
		pst.setDate(arg0, arg1, arg2);
	}

	public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
		pst.setTime(arg0, arg1, arg2);
	}

	public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
		pst.setTimestamp(arg0, arg1, arg2);
	}

	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		pst.setNull(arg0, arg1, arg2);
	}

	public void setURL(int arg0, URL arg1) throws SQLException {
		pst.setURL(arg0, arg1);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return pst.getParameterMetaData();
	}

	public void setRowId(int arg0, RowId arg1) throws SQLException {
		pst.setRowId(arg0, arg1);
	}

	public void setNString(int arg0, String arg1) throws SQLException {
		pst.setNString(arg0, arg1);
	}

	public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		pst.setNCharacterStream(arg0, arg1, arg2);
	}

	public void setNClob(int arg0, NClob arg1) throws SQLException {
		pst.setNClob(arg0, arg1);
	}

	public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
		pst.setClob(arg0, arg1, arg2);
	}

	public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
		pst.setBlob(arg0, arg1, arg2);
	}

	public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
		pst.setNClob(arg0, arg1, arg2);
	}

	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		pst.setSQLXML(arg0, arg1);
	}

	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		pst.setObject(arg0, arg1, arg2, arg3);
	}

	public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		pst.setAsciiStream(arg0, arg1, arg2);
	}

	public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		pst.setBinaryStream(arg0, arg1, arg2);
	}

	public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		pst.setCharacterStream(arg0, arg1, arg2);
	}

	public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
		pst.setAsciiStream(arg0, arg1);
	}

	public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
		pst.setBinaryStream(arg0, arg1);
	}

	public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
		pst.setCharacterStream(arg0, arg1);
	}

	public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
		pst.setNCharacterStream(arg0, arg1);
	}

	public void setClob(int arg0, Reader arg1) throws SQLException {
		pst.setClob(arg0, arg1);
	}

	public void setBlob(int arg0, InputStream arg1) throws SQLException {
		pst.setBlob(arg0, arg1);
	}

	public void setNClob(int arg0, Reader arg1) throws SQLException {
		pst.setNClob(arg0, arg1);
	}

}
