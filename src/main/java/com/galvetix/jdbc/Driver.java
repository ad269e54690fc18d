package com.galvetix.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC database driver for connection pool.
 * This creates an entry of ConnectionManager for the entry of the pool id.
 */
public class Driver implements java.sql.Driver {
    
    /**
     * Stores the manager for each pool.
     * The key is <i>poolid</i> of each pool.
     */
    protected static HashMap hIdCman = new HashMap(4);
    
    static {
	// register itself
	try {
	    // Loading the class registers one instance with DriverManager; a registration failure is
	    // ignored.
	    DriverManager.registerDriver(new Driver());
	} catch (SQLException sqle) {
	}
    }

    /**
     * Constructs a driver for the connection pool.
     */
    public Driver() throws SQLException {
    }
    
    /**
     * The URL prefix of the connection pool
     */
    public static final String URL_PREFIX = "jdbc:galvetix:connectionpool:"; 
    
    /**
     * Returns the major version No of this driver
     */
    public int getMajorVersion() {
	return 1;
    }

    /**
     * Returns the minor version No of this driver
     */
    public int getMinorVersion() {
	return 0;
    }

    
    /**
     * Returns true when this driver is JDBC Compliant driver
     */
    public boolean jdbcCompliant() {
	return true;
    }
    
    /**
     * Returns true when the url is acceptable
     * @param s the URL
     * @return true when the url is accepted
     */
    public boolean acceptsURL(String s) throws SQLException {
	return s.startsWith(URL_PREFIX);
    }
    
    /**
     * Returns Connection
     * @param s the url
     * @param prop the property container
     * @return the connection
     * @throws SQLException when the connection failed
     */
    public Connection connect(String s, Properties prop) throws SQLException {
	
	// Returning null for a URL this driver does not accept lets DriverManager try the next driver,
	// as java.sql.Driver requires.
	if (!acceptsURL(s)) {
	    return null;
	}

	// The pool id is the "poolid" property, or else the full URL. Calls with the same id share one
	// manager, and properties passed in later calls for that id are ignored.
	String poolid = getPoolID(s, prop);
	ConnectionManager cman;
	synchronized (hIdCman) {
	cman = (ConnectionManager) hIdCman.get(poolid);
	
	if (cman == null) {
	    // prepare parameter
	    Properties p = (Properties) prop.clone();
	    // Strips the prefix, so "jdbc:galvetix:connectionpool:jdbc:odbc:x" gives "jdbc:odbc:x".
	    String url = s.substring(URL_PREFIX.length());
	    p.setProperty("url", url);
	    p.setProperty("name", poolid);
	    cman = new ConnectionManager(p);
	    hIdCman.put(poolid, cman);
	}
	}
	return cman.getConnection();
    }
    
    /**
     * Returns DriverPropertyInfo of this driver.
     * @param param1 the URL
     * @param original the original property
     * @return the info array
     */
    public DriverPropertyInfo[] getPropertyInfo(String param1, Properties original) throws SQLException {
	// Eight entries in a fixed order, and only driver is marked required. Values come straight
	// from the caller's properties and are null when absent.
	DriverPropertyInfo[] dinfo = new DriverPropertyInfo[8];

	DriverPropertyInfo info_driver = new DriverPropertyInfo("driver", null);
	info_driver.value = original.getProperty("driver");
	info_driver.required = true;
	dinfo[0] = info_driver;
	
	DriverPropertyInfo info_user = new DriverPropertyInfo("user", null);
	info_user.value = original.getProperty("user");
	info_user.required = false;
	dinfo[1] = info_user;

	DriverPropertyInfo info_password = new DriverPropertyInfo("password", null);
	info_password.value = original.getProperty("password");
	info_password.required = false;
	dinfo[2] = info_password;
	
	DriverPropertyInfo info_id = new DriverPropertyInfo("poolid", null);
	info_id.value = original.getProperty("poolid");
	info_id.required = false;
	dinfo[3] = info_id;	
	
	DriverPropertyInfo info_initial = new DriverPropertyInfo("initialconnection", null);
	info_initial.value = original.getProperty("initialconnection");
	info_initial.required = false;
	dinfo[4] = info_initial;
	
	DriverPropertyInfo info_maxpooled = new DriverPropertyInfo("maxpooledconnection", null);
	info_maxpooled.value = original.getProperty("maxpooledconnection");
	info_maxpooled.required = false;
	dinfo[5] = info_maxpooled;

	DriverPropertyInfo info_max = new DriverPropertyInfo("maxconnection", null);
	info_max.value = original.getProperty("maxconnection");
	info_max.required = false;
	dinfo[6] = info_max;

	DriverPropertyInfo info_auto = new DriverPropertyInfo("autocommit", null);
	info_auto.value = original.getProperty("autocommit");
	info_auto.required = false;
	dinfo[7] = info_auto;

	return dinfo;
    }

    /**
     * Returns PoolID by retrieving from the property container. 
     * @param url the url
     * @param property the property container
     * @return the url when <i>poolid</i> has not been defined in the property container
     */
    private String getPoolID(String url, Properties property) {
	// Null Properties is accepted here and falls back to the URL.
	if (property != null) {
	    String poolid = property.getProperty("poolid");
	    if (poolid != null) {
		return poolid;
	    }
	}
	
	// unless defined, poolid = url
	return url;
    }

    /**
     * This driver offers no parent logger and always throws.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException();
    }
    
    public static void main(String[] args) throws Exception {

    }
}
