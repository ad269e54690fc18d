package com.galvetix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverTest {

	@Test
	void poolsHsqldbConnectionsThroughTheWrappers() throws Exception {
		Class.forName("com.galvetix.jdbc.Driver");
		Properties p = new Properties();
		p.setProperty("driver", "org.hsqldb.jdbcDriver");
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		p.setProperty("maxpooledconnection", "1");
		String url = "jdbc:galvetix:connectionpool:jdbc:hsqldb:mem:pooltest";

		Connection c = DriverManager.getConnection(url, p);
		assertTrue(c instanceof ConnectionWrapper);
		Connection physical = ((ConnectionWrapper) c).getSourceConnection();
		Statement st = c.createStatement();
		st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
		PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
		assertTrue(ps instanceof PreparedStatementWrapper);
		ps.setInt(1, 1);
		ps.setString(2, "alice");
		assertEquals(1, ps.executeUpdate());
		assertSame(c, ps.getConnection());
		c.close();

		// the physical connection went back to the pool and is handed out again
		Connection c2 = DriverManager.getConnection(url, p);
		assertSame(physical, ((ConnectionWrapper) c2).getSourceConnection());

		// a failed call is retried once on a fresh connection
		physical.close();
		ResultSet rs = c2.createStatement().executeQuery("SELECT name FROM t WHERE id = 1");
		assertTrue(rs instanceof ResultSetWrapper);
		assertTrue(rs.next());
		assertEquals("alice", rs.getString(1));
		assertNotSame(physical, ((ConnectionWrapper) c2).getSourceConnection());
		c2.close();
		assertNull(((ConnectionWrapper) c2).getSourceConnection());
	}
}
