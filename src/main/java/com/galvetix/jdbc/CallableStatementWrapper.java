package com.galvetix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement handed out by ConnectionWrapper; see StatementWrapper.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {
	protected final CallableStatement cst;

	public CallableStatementWrapper(ConnectionWrapper cw, CallableStatement st) {
		super(cw, st);
		this.cst = st;
	}

	public void registerOutParameter(int arg0, int arg1) throws SQLException {
		cst.registerOutParameter(arg0, arg1);
	}

	public void registerOutParameter(int arg0, int arg1, int arg2) throws SQLException {
		cst.registerOutParameter(arg0, arg1, arg2);
	}

	public boolean wasNull() throws SQLException {
		return cst.wasNull();
	}

	public String getString(int arg0) throws SQLException {
		return cst.getString(arg0);
	}

	public boolean getBoolean(int arg0) throws SQLException {
		return cst.getBoolean(arg0);
	}

	public byte getByte(int arg0) throws SQLException {
		return cst.getByte(arg0);
	}

	public short getShort(int arg0) throws SQLException {
		return cst.getShort(arg0);
	}

	public int getInt(int arg0) throws SQLException {
		return cst.getInt(arg0);
	}

	public long getLong(int arg0) throws SQLException {
		return cst.getLong(arg0);
	}

	public float getFloat(int arg0) throws SQLException {
		return cst.getFloat(arg0);
	}

	public double getDouble(int arg0) throws SQLException {
		return cst.getDouble(arg0);
	}

	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
		return cst.getBigDecimal(arg0, arg1);
	}

	public byte[] getBytes(int arg0) throws SQLException {
		return cst.getBytes(arg0);
	}

	public Date getDate(int arg0) throws SQLException {
		return cst.getDate(arg0);
	}

	public Time getTime(int arg0) throws SQLException {
		return cst.getTime(arg0);
	}

	public Timestamp getTimestamp(int arg0) throws SQLException {
		return cst.getTimestamp(arg0);
	}

	public Object getObject(int arg0) throws SQLException {
		return cst.getObject(arg0);
	}

	public BigDecimal getBigDecimal(int arg0) throws SQLException {
		return cst.getBigDecimal(arg0);
	}

	public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
		return cst.getObject(arg0, arg1);
	}

	public Ref getRef(int arg0) throws SQLException {
		return cst.getRef(arg0);
	}

	public Blob getBlob(int arg0) throws SQLException {
		return cst.getBlob(arg0);
	}

	public Clob getClob(int arg0) throws SQLException {
		return cst.getClob(arg0);
	}

	public Array getArray(int arg0) throws SQLException {
		return cst.getArray(arg0);
	}

	public Date getDate(int arg0, Calendar arg1) throws SQLException {
		return cst.getDate(arg0, arg1);
	}

	public Time getTime(int arg0, Calendar arg1) throws SQLException {
		return cst.getTime(arg0, arg1);
	}

	public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
		return cst.getTimestamp(arg0, arg1);
	}

	public void registerOutParameter(int arg0, int arg1, String arg2) throws SQLException {
		cst.registerOutParameter(arg0, arg1, arg2);
	}

	public void registerOutParameter(String arg0, int arg1) throws SQLException {
		cst.registerOutParameter(arg0, arg1);
	}

	public void registerOutParameter(String arg0, int arg1, int arg2) throws SQLException {
		cst.registerOutParameter(arg0, arg1, arg2);
	}

	public void registerOutParameter(String arg0, int arg1, String arg2) throws SQLException {
		cst.registerOutParameter(arg0, arg1, arg2);
	}

	public URL getURL(int arg0) throws SQLException {
		return cst.getURL(arg0);
	}

	public void setURL(String arg0, URL arg1) throws SQLException {
		cst.setURL(arg0, arg1);
	}

	public void setNull(String arg0, int arg1) throws SQLException {
		cst.setNull(arg0, arg1);
	}

	public void setBoolean(String arg0, boolean arg1) throws SQLException {
		cst.setBoolean(arg0, arg1);
	}

	public void setByte(String arg0, byte arg1) throws SQLException {
		cst.setByte(arg0, arg1);
	}

	public void setShort(String arg0, short arg1) throws SQLException {
		cst.setShort(arg0, arg1);
	}

	public void setInt(String arg0, int arg1) throws SQLException {
		cst.setInt(arg0, arg1);
	}

	public void setLong(String arg0, long arg1) throws SQLException {
		cst.setLong(arg0, arg1);
	}

	public void setFloat(String arg0, float arg1) throws SQLException {
		cst.setFloat(arg0, arg1);
	}

	public void setDouble(String arg0, double arg1) throws SQLException {
		cst.setDouble(arg0, arg1);
	}

	public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
		cst.setBigDecimal(arg0, arg1);
	}

	public void setString(String arg0, String arg1) throws SQLException {
		cst.setString(arg0, arg1);
	}

	public void setBytes(String arg0, byte[] arg1) throws SQLException {
		cst.setBytes(arg0, arg1);
	}

	public void setDate(String arg0, Date arg1) throws SQLException {
		cst.setDate(arg0, arg1);
	}

	public void setTime(String arg0, Time arg1) throws SQLException {
		cst.setTime(arg0, arg1);
	}

	public void setTimestamp(String arg0, Timestamp arg1) throws SQLException {
		cst.setTimestamp(arg0, arg1);
	}

	public void setAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
		cst.setAsciiStream(arg0, arg1, arg2);
	}

	public void setBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
		cst.setBinaryStream(arg0, arg1, arg2);
	}

	public void setObject(String arg0, Object arg1, int arg2, int arg3) throws SQLException {
		cst.setObject(arg0, arg1, arg2, arg3);
	}

	public void setObject(String arg0, Object arg1, int arg2) throws SQLException {
		cst.setObject(arg0, arg1, arg2);
	}

	public void setObject(String arg0, Object arg1) throws SQLException {
		cst.setObject(arg0, arg1);
	}

	public void setCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
		cst.setCharacterStream(arg0, arg1, arg2);
	}

	public void setDate(String arg0, Date arg1, Calendar arg2) throws SQLException {
		cst.setDate(arg0, arg1, arg2);
	}

	public void setTime(String arg0, Time arg1, Calendar arg2) throws SQLException {
		cst.setTime(arg0, arg1, arg2);
	}

	public void setTimestamp(String arg0, Timestamp arg1, Calendar arg2) throws SQLException {
		cst.setTimestamp(arg0, arg1, arg2);
	}

	public void setNull(String arg0, int arg1, String arg2) throws SQLException {
		cst.setNull(arg0, arg1, arg2);
	}

	public String getString(String arg0) throws SQLException {
		return cst.getString(arg0);
	}

	public boolean getBoolean(String arg0) throws SQLException {
		return cst.getBoolean(arg0);
	}

	public byte getByte(String arg0) throws SQLException {
		return cst.getByte(arg0);
	}

	public short getShort(String arg0) throws SQLException {
		return cst.getShort(arg0);
	}

	public int getInt(String arg0) throws SQLException {
		return cst.getInt(arg0);
	}

	public long getLong(String arg0) throws SQLException {
		return cst.getLong(arg0);
	}

	public float getFloat(String arg0) throws SQLException {
		return cst.getFloat(arg0);
	}

	public double getDouble(String arg0) throws SQLException {
		return cst.getDouble(arg0);
	}

	public byte[] getBytes(String arg0) throws SQLException {
		return cst.getBytes(arg0);
	}

	public Date getDate(String arg0) throws SQLException {
		return cst.getDate(arg0);
	}

	public Time getTime(String arg0) throws SQLException {
		return cst.getTime(arg0);
	}

	public Timestamp getTimestamp(String arg0) throws SQLException {
		return cst.getTimestamp(arg0);
	}

	public Object getObject(String arg0) throws SQLException {
		return cst.getObject(arg0);
	}

	public BigDecimal getBigDecimal(String arg0) throws SQLException {
		return cst.getBigDecimal(arg0);
	}

	public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
		return cst.getObject(arg0, arg1);
	}

	public Ref getRef(String arg0) throws SQLException {
		return cst.getRef(arg0);
	}

	public Blob getBlob(String arg0) throws SQLException {
		return cst.getBlob(arg0);
	}

	public Clob getClob(String arg0) throws SQLException {
		return cst.getClob(arg0);
	}

	public Array getArray(String arg0) throws SQLException {
		return cst.getArray(arg0);
	}

	public Date getDate(String arg0, Calendar arg1) throws SQLException {
		return cst.getDate(arg0, arg1);
	}

	public Time getTime(String arg0, Calendar arg1) throws SQLException {
		return cst.getTime(arg0, arg1);
	}

	public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
		return cst.getTimestamp(arg0, arg1);
	}

	public URL getURL(String arg0) throws SQLException {
		return cst.getURL(arg0);
	}

	public RowId getRowId(int arg0) throws SQLException {
		return cst.getRowId(arg0);
	}

	public RowId getRowId(String arg0) throws SQLException {
		return cst.getRowId(arg0);
	}

	public void setRowId(String arg0, RowId arg1) throws SQLException {
		cst.setRowId(arg0, arg1);
	}

	public void setNString(String arg0, String arg1) throws SQLException {
		cst.setNString(arg0, arg1);
	}

	public void setNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
		cst.setNCharacterStream(arg0, arg1, arg2);
	}

	public void setNClob(String arg0, NClob arg1) throws SQLException {
		cst.setNClob(arg0, arg1);
	}

	public void setClob(String arg0, Reader arg1, long arg2) throws SQLException {
		cst.setClob(arg0, arg1, arg2);
	}

	public void setBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
		cst.setBlob(arg0, arg1, arg2);
	}

	public void setNClob(String arg0, Reader arg1, long arg2) throws SQLException {
		cst.setNClob(arg0, arg1, arg2);
	}

	public NClob getNClob(int arg0) throws SQLException {
		return cst.getNClob(arg0);
	}

	public NClob getNClob(String arg0) throws SQLException {
		return cst.getNClob(arg0);
	}

	public void setSQLXML(String arg0, SQLXML arg1) throws SQLException {
		cst.setSQLXML(arg0, arg1);
	}

	public SQLXML getSQLXML(int arg0) throws SQLException {
		return cst.getSQLXML(arg0);
	}

	public SQLXML getSQLXML(String arg0) throws SQLException {
		return cst.getSQLXML(arg0);
	}

	public String getNString(int arg0) throws SQLException {
		return cst.getNString(arg0);
	}

	public String getNString(String arg0) throws SQLException {
		return cst.getNString(arg0);
	}

	public Reader getNCharacterStream(int arg0) throws SQLException {
		return cst.getNCharacterStream(arg0);
	}

	public Reader getNCharacterStream(String arg0) throws SQLException {
		return cst.getNCharacterStream(arg0);
	}

	public Reader getCharacterStream(int arg0) throws SQLException {
		return cst.getCharacterStream(arg0);
	}

	public Reader getCharacterStream(String arg0) throws SQLException {
		return cst.getCharacterStream(arg0);
	}

	public void setBlob(String arg0, Blob arg1) throws SQLException {
		cst.setBlob(arg0, arg1);
	}

	public void setClob(String arg0, Clob arg1) throws SQLException {
		cst.setClob(arg0, arg1);
	}

	public void setAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
		cst.setAsciiStream(arg0, arg1, arg2);
	}

	public void setBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
		cst.setBinaryStream(arg0, arg1, arg2);
	}

	public void setCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
		cst.setCharacterStream(arg0, arg1, arg2);
	}

	public void setAsciiStream(String arg0, InputStream arg1) throws SQLException {
		cst.setAsciiStream(arg0, arg1);
	}

	public void setBinaryStream(String arg0, InputStream arg1) throws SQLException {
		cst.setBinaryStream(arg0, arg1);
	}

	public void setCharacterStream(String arg0, Reader arg1) throws SQLException {
		cst.setCharacterStream(arg0, arg1);
	}

	public void setNCharacterStream(String arg0, Reader arg1) throws SQLException {
		cst.setNCharacterStream(arg0, arg1);
	}

	public void setClob(String arg0, Reader arg1) throws SQLException {
		cst.setClob(arg0, arg1);
	}

	public void setBlob(String arg0, InputStream arg1) throws SQLException {
		cst.setBlob(arg0, arg1);
	}

	public void setNClob(String arg0, Reader arg1) throws SQLException {
		cst.setNClob(arg0, arg1);
	}

	public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
		return cst.getObject(arg0, arg1);
	}

	public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
		return cst.getObject(arg0, arg1);
	}

}
