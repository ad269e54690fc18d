package com.galvetix.ondo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.secure.keyring.KeyRing;
import com.galvetix.sound.dtmf.DtmfManager;
import com.galvetix.sound.dtmf.DtmfManagerTest;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job B: two UAs started as the README starts them call each other directly on loopback: dial,
 * answer, MANAGEMENT sessionlist, DTMF by RFC 2833 and by INFO, play a file into RTP and capture
 * it on the other side, hang up; k writes etc/keyring. Registered at the server, they call each
 * other through it, and X ends the calls but keeps them registered.
 */
public class uaTest {

	/** a UA process run as the README runs it, driven by its console */
	public static class Ua {
		public final Process p;
		final StringBuffer out = new StringBuffer();
		final Writer in;

		public Ua(Path work, int port, String... v) throws Exception {
			Files.createDirectories(work.resolve("etc"));
			Files.copy(Path.of("src/main/work/etc/ua.ini"), work.resolve("etc/ua.ini"));
			java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
					System.getProperty("java.home") + "/bin/java", "-cp", classPath(),
					"com.galvetix.ondo.ua", "-d", work.toString(), "-p", "" + port,
					"-v", "net.register.allow=false", "-v", "ua.user.sip=sip:u" + port + "@127.0.0.1:" + port));
			for (String s : v) { cmd.add("-v"); cmd.add(s); }
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			in = new OutputStreamWriter(p.getOutputStream());
			Thread t = new Thread(() -> {
				try (InputStream is = p.getInputStream()) {
					int c;
					while ((c = is.read()) >= 0) out.append((char) c);
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/** one console line; the console reads each line with a fresh reader, so lines go one by one */
		public void say(String line) throws Exception {
			in.write(line + "\n");
			in.flush();
			Thread.sleep(300);
		}

		public String await(String regex) throws Exception {
			Pattern pat = Pattern.compile(regex);
			for (int i = 0; i < 100; i++) {
				Matcher m = pat.matcher(out);
				if (m.find()) return m.groupCount() > 0 ? m.group(1) : m.group();
				Thread.sleep(100);
			}
			throw new AssertionError("no '" + regex + "' in:\n" + out);
		}
	}

	/** the class path of the test run, with the folders of the UA and of log4j (the JUnit launcher may hold them apart) */
	static String classPath() throws Exception {
		return System.getProperty("java.class.path") + File.pathSeparator
				+ new File(ua.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	@Timeout(60)
	void dialAnswerDtmfPlayCaptureHangUp(@TempDir Path dir) throws Exception {
		int pa = freePort(), pb = freePort();
		Ua a = new Ua(dir.resolve("a"), pa, "tel.dtmf.method=0");
		Ua b = new Ua(dir.resolve("b"), pb, "tel.dtmf.method=1");
		try {
			a.await("command>");
			b.await("command>");
			a.say("n");
			a.say("D");
			a.say("sip:u" + pb + "@127.0.0.1:" + pb);
			String sid = b.await("event: (\\d+): StartRinging: from=");
			b.say("s");
			b.say(sid);
			b.say("o");
			a.await("StartTalking");
			String list = ManagementClient.invokeManagementPacket(new AddrPort("127.0.0.1", pb), "sessionlist", null);
			assertTrue(list.contains("Talking"), list);

			a.say("5");
			b.await("DTMF='5' : attrib='RFC2833'");
			b.say("#");
			a.await("DTMF='#' : attrib='SIP'");

			File tones = dir.resolve("tones.ul").toFile(), cap = dir.resolve("cap.ul").toFile();
			Files.write(tones.toPath(), DtmfManagerTest.tones("42"));
			b.say("c");
			b.say(cap.getPath());
			a.say("p");
			a.say(tones.getPath());
			Thread.sleep(1500);
			b.say("c");

			a.say("X");
			b.await("EndTalking: result=Success");
			StringBuilder digits = new StringBuilder();
			OutputStream dec = DtmfManager.getDecoder(digits::append, new Properties());
			dec.write(Files.readAllBytes(cap.toPath()));
			assertEquals("42", digits.toString());
			for (String line : new String[] {"k", "1", "example.com", "alice", "pw"}) a.say(line);
			a.await("key of 'alice' is appended");
			KeyRing ring = new KeyRing();
			ring.load(dir.resolve("a/etc/keyring").toString());
			assertEquals("pw", ((KeyRecord) ring.get("example.com")).passwd);
			a.say("q");
			b.say("q");
			assertTrue(a.p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(0, a.p.exitValue());
		} finally {
			a.p.destroyForcibly();
			b.p.destroyForcibly();
		}
	}

	@Test
	@Timeout(60)
	void sdpExtensionLineOnceInAnswer(@TempDir Path dir) throws Exception {
		int pb = freePort();
		Ua b = new Ua(dir.resolve("b"), pb, "net.sdp.line.ex.audio.1=a=x-ext:1");
		try (SipPeer peer = new SipPeer("p", pb)) {
			b.await("command>");
			String uri = "sip:u" + pb + "@127.0.0.1:" + pb;
			peer.send(peer.request("INVITE", uri, "<" + uri + ">", "ext-" + pb, 1, "", null));
			String ringing = peer.expect("SIP/2.0 18", 5000);
			assertTrue(ringing != null && SipPeer.body(ringing).contains("a=x-ext:1"), ringing);
			String sid = b.await("event: (\\d+): StartRinging: from=");
			for (String line : new String[] {"s", sid, "o"}) b.say(line);
			String ok = peer.expect("SIP/2.0 200", 5000);
			assertEquals(1, SipPeer.body(ok).split("a=x-ext:1", -1).length - 1, ok);
		} finally {
			b.p.destroyForcibly();
		}
	}

	@Test
	@Timeout(60)
	void retryAfterHoldsTheNextDial(@TempDir Path dir) throws Exception {
		int pa = freePort();
		Ua a = new Ua(dir.resolve("a"), pa);
		try (SipPeer peer = new SipPeer("p", pa)) {
			a.await("command>");
			String uri = "sip:p@127.0.0.1:" + peer.port;
			for (String line : new String[] {"n", "D", uri}) a.say(line);
			String inv = peer.expect("INVITE ", 5000);
			assertTrue(inv != null, a.out.toString());
			peer.send(SipPeer.response(inv, "503 Service Unavailable", "Retry-After: 60\r\n", null));
			peer.expect("ACK ", 5000);
			for (String line : new String[] {"n", "D", uri}) a.say(line);
			assertEquals(null, peer.expect("INVITE ", 2000));
		} finally {
			a.p.destroyForcibly();
		}
	}

	@Test
	@Timeout(90)
	void disconnectAllKeepsRegistration(@TempDir Path dir) throws Exception {
		try (SvServer sv = new SvServer().start()) {
			String reg = "net.register.allow=true", proxy = "net.proxy=127.0.0.1:" + sv.port;
			Ua a = new Ua(dir.resolve("a"), freePort(), reg, proxy, "ua.regist.1.alias=sip:100@127.0.0.1");
			Ua b = new Ua(dir.resolve("b"), freePort(), reg, proxy, "ua.regist.1.alias=sip:200@127.0.0.1");
			try {
				a.await("'sip:100@127.0.0.1' = registered");
				b.await("'sip:200@127.0.0.1' = registered");
				for (String line : new String[] {"n", "d", "sip:200@127.0.0.1"}) a.say(line);
				String sid = b.await("event: (\\d+): StartRinging: from=");
				for (String line : new String[] {"s", sid, "o"}) b.say(line);
				a.await("StartTalking");
				a.say("X");
				b.say("X");
				b.await("EndTalking");
				for (String line : new String[] {"n", "d", "sip:100@127.0.0.1"}) b.say(line);
				a.await("StartRinging: from=sip:200@");
				String list = SvServer.client("svctl", "127.0.0.1:" + sv.port, "reglist");
				assertTrue(list.contains(",sip:100,") && list.contains(",sip:200,"), list);
			} finally {
				a.p.destroyForcibly();
				b.p.destroyForcibly();
			}
		}
	}
}
