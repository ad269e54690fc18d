package com.galvetix.net.usrdir.plugins;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import org.hsqldb.Server;
import org.junit.jupiter.api.Test;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LoggingConsole;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.secure.Crypt;

class SqlUserDirTest {

	@Test
	void usersAreStoredEncryptedAndLookedUp() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Server db = new Server();
		db.setAddress("127.0.0.1");
		db.setPort(port);
		db.setDatabaseName(0, "userdir");
		db.setDatabasePath(0, "mem:userdir");
		db.setSilent(true);
		db.setNoSystemExit(true);
		db.start();
		SqlUserDir dir = new SqlUserDir();
		try {
			Properties pr = new Properties();
			pr.setProperty("embedded.host", "127.0.0.1");
			pr.setProperty("embedded.port", Integer.toString(port));
			dir.init(new Envrnmt(pr), new LoggingConsole());

			UserRecord u = new UserRecord();
			u.uid = 1;
			u.username = "alice@example.com";
			u.password = "s3cret";
			assertTrue(dir.append(u));
			UserRecord old = new UserRecord();
			old.uid = 2;
			old.username = "bob@example.com";
			old.password = "x";
			old.timeexpire = System.currentTimeMillis() - 1000;
			assertTrue(dir.append(old));

			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/userdir", "sa", "");
					ResultSet rs = c.createStatement().executeQuery("SELECT password FROM t_userdir WHERE uid=1")) {
				assertTrue(rs.next());
				assertNotEquals("s3cret", rs.getString(1));
				assertEquals("s3cret", Crypt.decrypt(rs.getString(1)));
			}

			assertEquals("s3cret", dir.lookup("alice@example.com", null, null, null).password);
			assertNull(dir.lookup("nobody@example.com", null, null, null));
			assertNull(dir.lookup("bob@example.com", null, null, null), "expired");
			assertEquals(1, dir.getCount(), "the expired user was removed");

			ArrayList list = new ArrayList();
			dir.readByUserLike3(list, "%ali%", "username", "example.com", 10);
			assertEquals(1, list.size());
			assertEquals("s3cret", ((UserRecord) list.get(0)).password);
		} finally {
			dir.close();
			db.stop();
		}
	}
}
