package com.galvetix.sipadmin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.web.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web admin as a new install meets it: a copy of the webapp in embedded Tomcat, driven by HTTP. */
class WebAdminTest {
	@TempDir
	static Path tmp;
	static Tomcat tomcat;
	static String gate;

	@BeforeAll
	static void start() throws Exception {
		Path src = Paths.get("001_com/src/main/webapp");
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path d = tmp.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(d); else Files.copy(p, d);
			}
		}
		// a free port for the embedded HSQLDB
		Path sv = tmp.resolve("WEB-INF/work/sv/sv.properties");
		try (ServerSocket ss = new ServerSocket(0)) {
			Files.writeString(sv, Files.readString(sv).replace("embedded.port=9001", "embedded.port=" + ss.getLocalPort()));
		}
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		tomcat = Launcher.start(tmp.toString(), 0);
		gate = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/gate";
	}

	@AfterAll
	static void stop() throws Exception {
		SipAdminBase.stopServer(false);
		SipAdminBase.shutdownHsqlServer();
		tomcat.stop();
		tomcat.destroy();
	}

	static String post(String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(gate).openConnection();
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.getOutputStream().write(params.getBytes("UTF-8"));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		return c.getResponseCode() + " " + b.toString("UTF-8");
	}

	@Test
	void d1LoginWrongPasswordAndChangePassword() throws Exception {
		assertTrue(post("bean=sipadmin.web.Login&userid=sa&passwd=wrong").contains("Login failed"));
		assertTrue(post("bean=sipadmin.web.ServerInvoker").startsWith("403"));
		assertTrue(post("bean=sipadmin.web.Login&userid=sa&passwd=sa").contains("id=\"status\""));
		post("bean=sipadmin.web.Configuration&operation=changepw&pw1=pw2new&pw2=pw2new");
		post("bean=sipadmin.web.Login");
		assertTrue(post("bean=sipadmin.web.ServerInvoker").startsWith("403"));
		assertTrue(post("bean=sipadmin.web.Login&userid=sa&passwd=pw2new").contains("id=\"status\""));
		assertTrue(Files.readString(tmp.resolve("WEB-INF/work/adp.dat")).contains("Login.PASSWORD"));
	}

	@Test
	void d2NewInstallMeetsTheLicencePages() throws Exception {
		String page = post("");
		assertTrue(page.contains("name=\"pid\""), page);
		assertTrue(post("bean=sipadmin.web.InputLicense&inputid=true&operation=input&pid=123").contains("Wrong product ID"));
		page = post("bean=sipadmin.web.InputLicense&inputid=true&operation=input&pid=GX00-1111-2222-3333");
		assertTrue(page.contains(SipAdminBase.LMURL), page);
		page = post("bean=sipadmin.web.ServerActivator&operation=license&result=failed");
		assertTrue(page.contains("Please go back and check the Product ID"), page);
		assertFalse(SipAdminBase.isValid());
		assertFalse(SipAdminBase.hasLicense());
	}
}
