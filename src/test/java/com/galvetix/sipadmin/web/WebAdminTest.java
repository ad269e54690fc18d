package com.galvetix.sipadmin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.usrdir.plugins.SqlUserDir;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.web.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
	/** session cookie of the logged-in admin */
	static String admin;
	/** SIP port of the admin's settings */
	static int svPort;
	/** port of the admin's HSQLDB server */
	static int dbPort;

	@BeforeAll
	static void start() throws Exception {
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path d = tmp.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(d); else Files.copy(p, d);
			}
		}
		// free ports for the embedded HSQLDB and the SIP server
		Path sv = tmp.resolve("WEB-INF/work/sv/sv.properties");
		svPort = SvServer.freePort();
		try (ServerSocket ss = new ServerSocket(0)) {
			dbPort = ss.getLocalPort();
			Files.writeString(sv, Files.readString(sv).replace("embedded.port=9001", "embedded.port=" + dbPort)
					.replace("net.sip.port.local=5060", "net.sip.port.local=" + svPort));
		}
		// the JVMs the web admin starts (HSQLDB, SIP server) take this JVM's class path
		if (WebAdminTest.class.getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) WebAdminTest.class.getClassLoader()).getURLs())
				System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + Paths.get(u.toURI()));
		// a session log of an earlier day, counted when the web admin starts
		Path log = tmp.resolve("WEB-INF/work/sv/log/2026/12/session.20261215.log");
		Files.createDirectories(log.getParent());
		Files.writeString(log, "INVITE sip:100@x from alice\n");
		tomcat = Launcher.start(tmp.toString(), 0);
		gate = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/gate";
		String[] r = call(null, "bean=sipadmin.web.Login&userid=sa&passwd=sa", null);
		admin = r[0];
		assertTrue(r[1].contains("id=\"status\""), r[1]);
	}

	@AfterAll
	static void stop() throws Exception {
		SipAdminBase.shutdownHsqlServer();
		tomcat.stop();
		tomcat.destroy();
	}

	/** posts params (or a multipart body, type given) with the session cookie; gives {cookie, "status body"} */
	static String[] call(String cookie, String params, String type) throws Exception {
		return call(cookie, params.getBytes("UTF-8"), type);
	}

	static String[] call(String cookie, byte[] params, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(gate).openConnection();
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (type != null) c.setRequestProperty("Content-Type", type);
		c.getOutputStream().write(params);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		String set = c.getHeaderField("Set-Cookie");
		return new String[] {set != null ? set.split(";")[0] : cookie, c.getResponseCode() + " " + b.toString("UTF-8")};
	}

	static String post(String params) throws Exception {
		return call(admin, params, null)[1];
	}

	static String upload(String bean, String field, byte[] content, String more) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"bean\"\r\n\r\n" + bean + "\r\n" + more + "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"f\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		b.write(content);
		b.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return call(admin, b.toByteArray(), "multipart/form-data; boundary=XyZ")[1];
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	void wrongPasswordRefusedAndChangePassword() throws Exception {
		String[] r = call(null, "bean=sipadmin.web.Login&userid=sa&passwd=wrong", null);
		assertTrue(r[1].contains("Login failed"), r[1]);
		assertTrue(call(r[0], "bean=sipadmin.web.ServerInvoker", null)[1].startsWith("403"));
		post("bean=sipadmin.web.Configuration&operation=changepw&pw1=pw2new&pw2=pw2new");
		assertEquals("pw2new", Login.PASSWORD);
		assertTrue(Files.readString(tmp.resolve("WEB-INF/work/adp.dat")).contains("Login.PASSWORD"));
		post("bean=sipadmin.web.Configuration&operation=changepw&pw1=sa&pw2=sa");
	}

	@Test
	void newInstallMeetsTheLicencePages() throws Exception {
		String page = call(null, "", null)[1];
		assertTrue(page.contains("name=\"pid\""), page);
		String[] s = call(null, "bean=sipadmin.web.InputLicense&inputid=true&operation=input&pid=123", null);
		assertTrue(s[1].contains("Wrong product ID"));
		page = call(s[0], "bean=sipadmin.web.InputLicense&inputid=true&operation=input&pid=GX00-1111-2222-3333", null)[1];
		assertTrue(page.contains(SipAdminBase.LMURL), page);
		page = call(s[0], "bean=sipadmin.web.ServerActivator&operation=license&result=failed", null)[1];
		assertTrue(page.contains("Please go back and check the Product ID"), page);
		assertFalse(SipAdminBase.isValid());
		assertFalse(SipAdminBase.hasLicense());
	}

	@Test
	void serverWithoutLicenceIsLaunchedAndRefuses() throws Exception {
		assertTrue(post("bean=sipadmin.web.ServerInvoker&operation=start").contains("Illegal State"));
		assertTrue(Files.readString(tmp.resolve("WEB-INF/work/sv/log/system.log")).contains("(-101)"));
		assertTrue(post("bean=sipadmin.web.ServerStatus").contains("id=\"info\"></pre>"));
	}

	/** The server status and start pages against a SIP server started by hand on the admin's work directory and found by its ping. */
	@Test
	void serverStartedByHand() throws Exception {
		Process sv = new ProcessBuilder(SvServer.java("com.galvetix.ondo.sv", "-d", tmp.resolve("WEB-INF/work/sv").toString(),
				"-f", "sv.properties")).redirectErrorStream(true).redirectOutput(tmp.resolve("sv.out").toFile()).start();
		try (SipPeer bob = new SipPeer("bob", svPort); SipPeer alice = new SipPeer("alice", svPort);
				SipPeer carol = new SipPeer("carol", svPort)) {
			for (int i = 0; i < 60 && !SipAdminBase.ping(); i++) Thread.sleep(500);
			// the SIP page saved with the values it shows keeps the server in reach
			StringBuilder form = new StringBuilder("bean=sipadmin.web.Configuration&submenu=0&operation=store");
			Matcher f = Pattern.compile("name=\"(net\\.[^\"]+)\"\\s*value=\"([^\"]*)\"").matcher(post("bean=sipadmin.web.Configuration&submenu=0"));
			while (f.find()) form.append('&').append(f.group(1)).append('=').append(enc(f.group(2)));
			assertTrue(post(form.toString()).contains("Your settings were saved"), form.toString());
			String status = post("bean=sipadmin.web.ServerStatus");
			assertTrue(status.contains("listen-port: " + svPort), status);

			for (String u : new String[] {"100", "200"})
				post("bean=sipadmin.web.RegisterdList&urlalias=" + u + "&urloriginal=" + enc("sip:" + u + "@127.0.0.1:5099"));
			String list = post("bean=sipadmin.web.RegisterdList"), reg = SvServer.client("svctl", "127.0.0.1:" + svPort, "reglist");
			for (String r : new String[] {list, reg})
				assertTrue(r.contains("sip:100@127.0.0.1:5099") && r.contains("sip:200@127.0.0.1:5099"), r);
			assertTrue(list.contains("Total: 2"), list);

			String r = bob.register(null);
			assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
			for (SipPeer p : new SipPeer[] {alice, carol}) {
				p.send(p.request("INVITE", "sip:bob@127.0.0.1:" + svPort, "<sip:bob@127.0.0.1>", "call-" + p.user, 1, "", null));
				bob.send(SipPeer.response(bob.expect("INVITE ", 5000), "180 Ringing", "", null));
			}
			String sessions = post("bean=sipadmin.web.SessionList&fromfilter=alice");
			assertTrue(sessions.contains("sip:alice@127.0.0.1") && !sessions.contains("sip:carol@"), sessions);
		} finally {
			post("bean=sipadmin.web.ServerInvoker&operation=stop&enforce=true");
			if (!sv.waitFor(30, TimeUnit.SECONDS)) sv.destroyForcibly().waitFor();
		}
	}

	@Test
	void usersAddImportEditExportDelete() throws Exception {
		assertTrue(post("bean=sipadmin.web.SvUsersEdit&operation=new&uid=0&username=alice&password=pw1&password2=pw1"
				+ "&longname=Alice&email=a%40x.test&desc=&gid=0").contains("Update succeeded"));
		assertTrue(upload("sipadmin.web.SvUsersImport", "uploadfile", "bob,pwb,Bob,bob@x.test,d\n".getBytes("UTF-8"),
				"--XyZ\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\non\r\n").contains("updated 1; error 0"));
		Matcher m = Pattern.compile("uid=(\\d+)\">bob").matcher(post("bean=sipadmin.web.SvUsersList"));
		assertTrue(m.find());
		assertTrue(post("bean=sipadmin.web.SvUsersEdit&operation=update&uid=" + m.group(1) + "&username=bob&password="
				+ SvUsersEdit.DISP_PW + "&password2=" + SvUsersEdit.DISP_PW + "&longname=Bobby&email=&desc=&gid=0").contains("Update succeeded"));
		assertTrue(post("bean=sipadmin.web.SvUsersList&operation=export").contains("bob,pwb,Bobby"));
		String list = post("bean=sipadmin.web.SvUsersList&operation=delete&uid=" + m.group(1));
		assertTrue(list.contains(">alice<") && !list.contains(">bob<"), list);
	}

	@Test
	void usersImportKeepsMultibyteText() throws Exception {
		assertTrue(upload("sipadmin.web.SvUsersImport", "uploadfile", "dave,pwd,D\u00e4vid,d@x.test,d\n".getBytes("UTF-8"),
				"--XyZ\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\non\r\n").contains("updated 1; error 0"));
		String csv = post("bean=sipadmin.web.SvUsersList&operation=export");
		assertTrue(csv.contains("dave,pwd,D\u00e4vid"), csv);
	}

	@Test
	void usersImportOverwriteKeepsAUserItCannotReplace() throws Exception {
		String more = "--XyZ\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\non\r\n";
		assertTrue(upload("sipadmin.web.SvUsersImport", "uploadfile", "erin,pwe\n".getBytes("UTF-8"), more).contains("updated 1; error 0"));
		// a user written by an earlier run holds the uid that the next imported record gets
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + dbPort + "/userdir", "sa", "")) {
			c.createStatement().executeUpdate("INSERT INTO t_userdir VALUES(" + (SqlUserDir.getId() + 1) + ",'held','','','','',0,0,0)");
		}
		assertTrue(upload("sipadmin.web.SvUsersImport", "uploadfile", "erin,pwnew\n".getBytes("UTF-8"), more).contains("updated 0; error 1"));
		String csv = post("bean=sipadmin.web.SvUsersList&operation=export");
		assertTrue(csv.contains("erin,pwe"), csv);
	}

	@Test
	void advancedPagesStayClosedToANewInstall() throws Exception {
		assertTrue(post("bean=sipadmin.web.AliasList").contains("only available in Advanced Edition"));
		assertTrue(post("bean=sipadmin.web.Heartbeat&operation=ha_start").contains("Advanced Edition Only"));
		assertTrue(post("bean=sipadmin.web.HaAction&type=toprimary").startsWith("403"));
	}

	@Test
	void dialPlanRuleNeedsTheSyncToken() throws Exception {
		String form = post("bean=sipadmin.web.DialPlanEdit&operation=newedit&position=1");
		Matcher m = Pattern.compile("name=\"sst\" value=\"(\\w+)\"").matcher(form);
		assertTrue(m.find(), form);
		String rule = "bean=sipadmin.web.DialPlanEdit&operation=newupdate&rulename=to100&position=1&description=t"
				+ "&patterns=" + enc("To=^sip:100@") + "&deploy=" + enc("To=sip:alice@127.0.0.1");
		post(rule + "&sst=stale");
		Path tbl = tmp.resolve("WEB-INF/work/sv/etc/dialplan.tbl");
		assertFalse(Files.readString(tbl).contains("to100"));
		assertTrue(post(rule + "&sst=" + m.group(1)).contains("to100"));
		assertTrue(Files.readString(tbl).contains("\"to100\""));
		assertTrue(post("bean=sipadmin.web.DialPlan&operation=export").contains("\"to100\""));
	}

	@Test
	void dialPlanEditSaveAndCopyKeepEveryEntry() throws Exception {
		Path tbl = tmp.resolve("WEB-INF/work/sv/etc/dialplan.tbl");
		String entries = "_disabled=\"true\";$precheck=\"true\";$request=\"^INVITE\";To=\"sip:400@\";";
		// imp1 is the last user rule: the admin must count it as a rule to edit
		Files.writeString(tbl, "\"neg1\", $request=\"!^REGISTER\";To=\"sip:600@\";, $action=403, \"\"\n"
				+ "\"imp1\", " + entries + ", $action=403, \"\"\n", StandardOpenOption.APPEND);
		String form = post("bean=sipadmin.web.DialPlanEdit&operation=updateedit&rulename=imp1&position=1");
		Matcher m = Pattern.compile("(?s)name=\"sst\" value=\"(\\w+)\".*value=\"on\" checked>.*name=\"patterns\"[^>]*>(.*?)</textarea>").matcher(form);
		assertTrue(m.find(), form);
		post("bean=sipadmin.web.DialPlanEdit&operation=update&rulename=imp1&position=1&description=&checkdisabled=on&sst="
				+ m.group(1) + "&patterns=" + enc(m.group(2)) + "&deploy=" + enc("$action=403"));
		post("bean=sipadmin.web.DialPlan&operation=copy&rulename=imp1&newname=imp2");
		String text = Files.readString(tbl);
		assertTrue(text.contains("\"imp1\", " + entries + ", $action=\"403\"") && text.contains("\"imp2\", " + entries)
				&& text.contains("\"neg1\", $request=\"!^REGISTER\";"), text);
		// the list hides disabled rules by default; shown, they are greyed and carry their fields
		String list = post("bean=sipadmin.web.DialPlan");
		assertTrue(!list.contains(">imp1<") && list.matches("(?s).*>neg1</th>\\s*<td class=\"patterns\">\\$request=!\\^REGISTER<br>.*"), list);
		list = post("bean=sipadmin.web.DialPlan&operation=togglehide");
		assertTrue(list.matches("(?s).*class=disabled2 >\\d+</th>\\s*<th class=disabled >imp1</th>\\s*"
				+ "<td class=\"patterns\">\\$precheck=true<br>\\$request=\\^INVITE<br>.*"), list);
	}

	@Test
	void dialPlanUpdateWithEmptyPositionKeepsTheOrder() throws Exception {
		Path tbl = tmp.resolve("WEB-INF/work/sv/etc/dialplan.tbl");
		Files.writeString(tbl, "\"pos1\", To=\"sip:710@\";, $action=403, \"\"\n\"pos2\", To=\"sip:720@\";, $action=403, \"\"\n", StandardOpenOption.APPEND);
		Matcher m = Pattern.compile("name=\"sst\" value=\"(\\w+)\"").matcher(post("bean=sipadmin.web.DialPlanEdit&operation=updateedit&rulename=pos2&position=2"));
		assertTrue(m.find());
		post("bean=sipadmin.web.DialPlanEdit&operation=update&rulename=pos2&position=&description=&sst=" + m.group(1)
				+ "&patterns=" + enc("To=^sip:721@") + "&deploy=" + enc("$action=403"));
		String text = Files.readString(tbl);
		assertTrue(text.contains("sip:721@") && text.indexOf("\"pos1\"") < text.indexOf("\"pos2\""), text);
	}

	@Test
	void dialPlanRuleNameWithAQuoteKeepsItsLinks() throws Exception {
		Files.writeString(tmp.resolve("WEB-INF/work/sv/etc/dialplan.tbl"), "\"o'neil\", To=\"sip:730@\";, $action=403, \"\"\n", StandardOpenOption.APPEND);
		String list = post("bean=sipadmin.web.DialPlan");
		assertTrue(list.contains(">o&#39;neil</th>") && list.contains("del( 'o\\u0027neil' )"), list);
	}

	@Test
	void exConfigAndDomain() throws Exception {
		assertTrue(post("bean=sipadmin.web.ExConfig&exprop=" + enc("net.sip.timeout.ringing=90000\n")).contains("90000"));
		Matcher m = Pattern.compile("name=\"sst\" value=\"(\\w+)\"").matcher(post("bean=sipadmin.web.DomainEdit&operation=new"));
		assertTrue(m.find());
		String add = "bean=sipadmin.web.DomainEdit&operation=add&domain=example.test&realm=r1&password=p&password_org="
				+ "&register=&register_authuser=&invite=&invite_authuser=";
		Path dp = tmp.resolve("WEB-INF/work/sv/domain.properties");
		post(add);
		assertFalse(Files.exists(dp) && Files.readString(dp).contains("example.test"));
		assertTrue(post(add + "&sst=" + m.group(1)).contains(">example.test<"));
		assertTrue(Files.readString(dp).contains("domain0.name=example.test"));
	}

	@Test
	void logsBackupUpdateHelp() throws Exception {
		assertTrue(post("bean=sipadmin.web.LogViewer&ymd=20261215").contains("INVITE sip:100@x from alice"));
		assertTrue(post("bean=sipadmin.web.LogViewer&ymd=2026/../../../../x").startsWith("404"));
		String select = post("bean=sipadmin.web.LogSelect");
		assertTrue(select.contains("view('20261215')\" >1<"), select);
		assertTrue(post("bean=sipadmin.web.Manage&operation=backup").startsWith("200 PK"));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(jar)) {
			z.putNextEntry(new ZipEntry("update.txt"));
		}
		assertTrue(upload("sipadmin.web.Update", "updatejar", jar.toByteArray(), "").contains(Update.INVALID_FILE));
		assertTrue(post("bean=sipadmin.web.sipserverhelp&topic=10").contains("SIP Server Help"));
	}
}
