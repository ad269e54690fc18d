package com.galvetix.ondo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test fixture: HSQLDB in server mode in this JVM with the databases registered, userdir, block and pn
 * (schemas from sql/), a work directory copied from src/main/work, and the SIP server
 * started as its users start it, "java com.galvetix.ondo.sv -d work -p port [args]", in a child JVM.
 */
public class SvServer implements AutoCloseable {
	public static final Path TEMPLATE = Paths.get("src/main/work");

	public final Path work;
	public final int dbPort;
	public int port;
	org.hsqldb.Server hsql;
	Process proc;

	/** Starts HSQLDB and copies the work directory; the SIP server is started by start(). */
	public SvServer() throws Exception {
		work = Files.createTempDirectory("sv");
		copy(TEMPLATE, work);
		dbPort = freePort();
		hsql = new org.hsqldb.Server();
		hsql.setLogWriter(null);
		hsql.setErrWriter(null);
		hsql.setSilent(true);
		hsql.setNoSystemExit(true);
		hsql.setPort(dbPort);
		hsql.setAddress("127.0.0.1");
		String[] names = {"registered", "userdir", "block", "pn"};
		for (int i = 0; i < names.length; i++) {
			hsql.setDatabaseName(i, names[i]);
			hsql.setDatabasePath(i, "mem:" + names[i] + dbPort);
		}
		hsql.start();
		for (String n : names)
			sql(n, new String(Files.readAllBytes(work.resolve("sql/" + n + ".sql")), StandardCharsets.UTF_8));
	}

	/** Runs statements (';'-separated, "--" comments) on a database; failing ones are skipped. */
	public void sql(String db, String text) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + dbPort + "/" + db, "sa", "");
				Statement st = c.createStatement()) {
			StringBuilder sb = new StringBuilder();
			for (String line : text.split("\n"))
				if (!line.trim().startsWith("--")) sb.append(line).append('\n');
			for (String s : sb.toString().split(";")) {
				if (s.trim().length() == 0) continue;
				try { st.execute(s); } catch (Exception e) {}
			}
		}
	}

	/** Command line of a child JVM running main class cls with this test's class path. */
	public static List<String> java(String cls, String... args) {
		StringBuilder cp = new StringBuilder(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl instanceof java.net.URLClassLoader)
			for (java.net.URL u : ((java.net.URLClassLoader)cl).getURLs())
				try { cp.append(File.pathSeparatorChar).append(Paths.get(u.toURI())); } catch (Exception e) {}
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp.toString(), cls));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Runs "sv -d work args..." to its end and returns the exit code (0-255). */
	public int runToExit(String... args) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList("-d", work.toString()));
		a.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(java("com.galvetix.ondo.sv", a.toArray(new String[0])))
				.redirectErrorStream(true).redirectOutput(work.resolve("sv.out").toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("sv did not exit");
		}
		return p.exitValue();
	}

	/** Runs a client main class (svctl, command ...) to its end and returns what it printed. */
	public static String client(String cls, String... args) throws Exception {
		Process p = new ProcessBuilder(java(cls, args)).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return new String(out, StandardCharsets.UTF_8);
	}

	/** Starts the SIP server on a free port with embedded.port set to HSQLDB and waits until it answers OPTIONS. */
	public SvServer start(String... args) throws Exception {
		port = freePort();
		List<String> a = new ArrayList<>(Arrays.asList("-d", work.toString(), "-p", Integer.toString(port),
				"-v", "embedded.port=" + dbPort));
		a.addAll(Arrays.asList(args));
		proc = new ProcessBuilder(java("com.galvetix.ondo.sv", a.toArray(new String[0])))
				.redirectErrorStream(true).redirectOutput(work.resolve("sv.out").toFile()).start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (!proc.isAlive()) throw new AssertionError("sv exited: " + proc.exitValue() + "\n" + output());
			if (send(options(1), 500) != null) return this;
		}
		throw new AssertionError("sv does not answer\n" + output());
	}

	public String output() throws Exception {
		File f = work.resolve("sv.out").toFile();
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** An OPTIONS request to the server with the given CSeq ("LPORT" is put in by send). */
	public String options(int cseq) {
		return "OPTIONS sip:127.0.0.1:" + port + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:LPORT;branch=z9hG4bK-t" + cseq + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:test@127.0.0.1>;tag=t" + cseq + "\r\n"
				+ "To: <sip:127.0.0.1:" + port + ">\r\n"
				+ "Call-ID: options-" + cseq + "-" + System.nanoTime() + "@127.0.0.1\r\n"
				+ "CSeq: " + cseq + " OPTIONS\r\n"
				+ "Content-Length: 0\r\n\r\n";
	}

	/**
	 * Sends one UDP datagram to the server, with "LPORT" replaced by the local port, and returns
	 * the first answer, or null after timeout ms.
	 */
	public String send(String text, int timeout) throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			s.setSoTimeout(timeout);
			byte[] b = text.replace("LPORT", Integer.toString(s.getLocalPort())).getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
			byte[] r = new byte[65536];
			DatagramPacket dp = new DatagramPacket(r, r.length);
			s.receive(dp);
			return new String(r, 0, dp.getLength(), StandardCharsets.UTF_8);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** A port free for both UDP and TCP on 127.0.0.1 (and port + 1 for TLS). */
	public static int freePort() throws Exception {
		for (int i = 0; i < 50; i++) {
			int p;
			try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				p = ss.getLocalPort();
			}
			try (DatagramSocket d = new DatagramSocket(p, InetAddress.getByName("127.0.0.1"));
					ServerSocket t = new ServerSocket(p + 1, 1, InetAddress.getByName("127.0.0.1"))) {
				return p;
			} catch (Exception e) {
			}
		}
		throw new IllegalStateException("no free port");
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>)s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t);
			}
		}
	}

	@Override
	public void close() throws Exception {
		if (proc != null) {
			proc.destroy();
			if (!proc.waitFor(10, TimeUnit.SECONDS)) proc.destroyForcibly();
		}
		if (hsql != null) hsql.stop();
		try (Stream<Path> s = Files.walk(work)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
