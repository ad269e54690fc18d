package com.galvetix.jdbc;

import com.galvetix.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class to be used in operating database.
 */
public class DbUtil {

    /**
     * Returns Connection to be destroyed with <I>auto commit</i>=true.
     * @param name the name of the config key
     * @param conf the properties that include name as a configuration key
     * @return the connection
     * @throws SQLException when the connection failed
     */
    public static Connection getConnection(String name, Properties conf)
	throws SQLException {
	return getConnection(name, conf, true);
    }

    /**
     * Returns Connection to be destroyed.
     * Name is defined at the key {name} of the configuration file (conf).
     * An exception is thrown when configuration file doesn't have the the key {<i>name</i>}.<BR><BR>
     * For example, below is the configuration file.  If you want to acquire a Connection of dialin db,
     * call getConnection("dialin", conf).
     * <PRE>
     * ...
     * dialin.driver=sun.jdbc.odbc.JdbcOdbcDriver
     * dialin.user=dbuser
     * dialin.password=dbpass
     * dialin.url=jdbc:odbc:dialin4
     * billing.driver=sun.jdbc.odbc.JdbcOdbcDriver
     * billing.user=dbuser
     * billing.password=dbpass
     * billing.url=jdbc:odbc:dialin4
     * ...
     * </PRE>
     * An exception is thrown when configuration file has a key named <i>driver</i> but it doesn't have a key named <i>url</i>.<BR><BR>
     * @param name the name of the config key
     * @param conf the properties that include name as a configuration key
     * @param autoCommit the property of autocommit for the new connection
     * @return the connection
     * @throws SQLException when the connection failed
     */
    public static Connection getConnection(String name, Properties conf, boolean autoCommit)
	throws SQLException {

	// Keys take the form "<name>.<prop>". For example, name "dialin" gives the prefix "dialin." of
	// length 7, so "dialin.user" is passed on as "user".
	String prefix = name + '.';
	int prefixLen = prefix.length();
	// A missing driver or url key makes getProperty return null, so trim throws
	// NullPointerException rather than SQLException.
	String driver = (conf.getProperty(prefix + "driver")).trim();
	String url    = (conf.getProperty(prefix + "url")).trim();

	// load driver
	try {
	    // Names starting with "interbase" are instantiated as well as loaded; other drivers must
	    // register themselves when their class loads.
	    if (driver.startsWith("interbase")) {
		(Class.forName(driver)).newInstance();
	    } else {
		Class.forName(driver);
	    }
	} catch (Exception e) {
	    throw new SQLException(
		new StringBuffer()
		    .append("JDBC Driver not found :")
		    .append(driver)
		    .append(";Name:")
		    .append(name)
		    .toString()
	    );
	}
	// ---------------------------------------------------------
	// connect
	Connection con = null;
	// Every prefixed key, including driver and url, is passed to the driver with the prefix
	// stripped and the value trimmed.
	Properties conProp = new Properties();
	// pick up all property with the prefix
	for (Iterator it = conf.entrySet().iterator(); it.hasNext();) {
	    Map.Entry ent = (Map.Entry) it.next();
	    String key = (String) ent.getKey();
	    if (key.startsWith(prefix)) {
		String propName  = key.substring(prefixLen);
		String propValue = ((String) ent.getValue()).trim();
		conProp.setProperty(propName, propValue);
	    }
	}

	// connect
	con = DriverManager.getConnection(url, conProp);
	// Set explicitly so the connection follows the argument whatever the driver default is.
	con.setAutoCommit(autoCommit);
	return con;
    }

    /**
     * Closes the db access objects.
     * @param st the statement
     * @param rs the result set
     */
    public static void close(Statement st, ResultSet rs) {
	// The result set is closed before its statement, and each close swallows errors so one failure
	// does not skip the other.
	try { if (rs != null) { rs.close(); } } catch(Throwable t) {}
	try { if (st != null) { st.close(); } } catch(Throwable t) {}
    }

    /**
     * Closes the db access object.
     * @param con the connection
     */
    public static void close(Connection con) {
	if (con == null) {
	    return;
	}

	try {
	    con.close();
	} catch(Throwable t) { }
    }

    /**
     * Converts the string for use in SQL by doubling each single quote (').
     * Returns an empty string for null.
     * @param str the input string
     * @return the converted string
     */
    public static String toDbString(String str) {
	if (str == null) {
	    return "";
	}

	// Doubles each single quote, so "it's" becomes "it''s".
	StringBuffer sb = new StringBuffer(str);
	StringUtil.replace(sb, "'", "''");
	return sb.toString();
    }
}
