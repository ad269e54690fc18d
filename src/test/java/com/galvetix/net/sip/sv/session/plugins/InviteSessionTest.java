package com.galvetix.net.sip.sv.session.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * An INVITE to a registered user reaches its contact, 200/ACK/BYE pass, and with the relay on
 * the SDP points at the server, which relays RTP; a CANCEL before the answer reaches the callee, and
 * only until he answers it. The CDRsample session plugin named by a
 * rule logs the call events, and the session log gets the call's record.
 */
class InviteSessionTest {
	/** Calls bob from alice through the server; returns the SDP port alice got in the 200. */
	static int call(SvServer sv, DatagramSocket rtpAlice, DatagramSocket rtpBob) throws Exception {
		try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
			String r = bob.register(null);
			assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
			String uri = "sip:bob@127.0.0.1:" + sv.port;
			String to = "<sip:bob@127.0.0.1>";
			String type = "Content-Type: application/sdp\r\n";
			alice.send(alice.request("INVITE", uri, to, "c1", 1, type, sdp(rtpAlice.getLocalPort())));
			String inv = bob.expect("INVITE ", 5000);
			assertNotNull(inv, "INVITE at the contact");
			assertTrue(inv.startsWith("INVITE sip:bob@127.0.0.1:" + bob.port), inv);
			bob.send(SipPeer.response(inv, "200 OK", "Contact: <sip:bob@127.0.0.1:" + bob.port + ">\r\n" + type,
					sdp(rtpBob.getLocalPort())));
			String ok = alice.fin(5000);
			assertTrue(ok != null && ok.startsWith("SIP/2.0 200"), String.valueOf(ok));
			String ack = alice.request("ACK", uri, SipPeer.header(ok, "To"), "c1", 1, "", null);
			alice.send(ack);
			assertNotNull(bob.expect("ACK ", 5000), "ACK at the contact");
			int portRelay = port(SipPeer.body(ok));
			if (portRelay != rtpBob.getLocalPort()) {
				// the relay forwards alice's RTP to the port bob gave
				byte[] b = new byte[172];
				b[0] = (byte)0x80;
				rtpAlice.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), portRelay));
				rtpBob.setSoTimeout(5000);
				rtpBob.receive(new DatagramPacket(new byte[2048], 2048));
			}
			alice.send(alice.request("BYE", uri, SipPeer.header(ok, "To"), "c1", 2, "", null));
			String bye = bob.expect("BYE ", 5000);
			assertNotNull(bye, "BYE at the contact");
			bob.send(SipPeer.response(bye, "200 OK", "", null));
			r = alice.fin(5000);
			assertTrue(r != null && r.startsWith("SIP/2.0 200") && r.contains("BYE"), String.valueOf(r));
			return portRelay;
		}
	}

	static String sdp(int port) {
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	static int port(String sdp) {
		Matcher m = Pattern.compile("m=audio (\\d+)").matcher(sdp);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	void callWithRtpRelay() throws Exception {
		try (SvServer sv = new SvServer(); DatagramSocket ra = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket rb = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			sv.start("-v", "net.rtp.relay=true");
			int p = call(sv, ra, rb);
			assertTrue(p != rb.getLocalPort() && p > 0, "SDP rewritten to the relay: " + p);
		}
	}

	@Test
	void cdrPluginLogsTheCall() throws Exception {
		try (SvServer sv = new SvServer(); DatagramSocket ra = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket rb = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Files.write(sv.work.resolve("etc/dialplan.tbl"),
					"\"cdr\", $request=\"^INVITE\", $session=CDRsample, \"\"\n".getBytes());
			sv.start();
			assertEquals(rb.getLocalPort(), call(sv, ra, rb), "no relay");
			String log = "", session = "";
			for (int i = 0; i < 50 && !(log.contains("CDRsample.eventSessionEnd") && session.contains("sip:alice@")); i++) {
				Thread.sleep(100);
				StringBuilder sb = new StringBuilder();
				try (Stream<Path> s = Files.walk(sv.work.resolve("log"))) {
					for (Path f : (Iterable<Path>)s::iterator)
						if (Files.isRegularFile(f)) {
							String text = new String(Files.readAllBytes(f));
							if (f.getFileName().toString().startsWith("session.")) session = text;
							sb.append(text);
						}
				}
				log = sb.toString();
			}
			assertTrue(log.contains("CDRsample.eventSessionStart") && log.contains("CDRsample.eventTalkStart")
					&& log.contains("CDRsample.eventSessionEnd"), "CDR records in log/");
			assertTrue(session.contains("sip:alice@127.0.0.1"), "session log: " + session);
		}
	}

	@Test
	void cancelBeforeAnswer() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
				assertTrue(bob.register(null).startsWith("SIP/2.0 200"));
				String uri = "sip:bob@127.0.0.1:" + sv.port;
				String inv0 = alice.request("INVITE", uri, "<sip:bob@127.0.0.1>", "x1", 1, "", null);
				alice.send(inv0);
				String inv = bob.expect("INVITE ", 5000);
				assertNotNull(inv, "INVITE at the contact");
				bob.send(SipPeer.response(inv, "180 Ringing", "", null));
				assertNotNull(alice.expect("SIP/2.0 180", 5000), "180 relayed");
				alice.send(inv0.replaceFirst("^INVITE", "CANCEL").replace("1 INVITE", "1 CANCEL").replace("Contact: <sip:alice@127.0.0.1:" + alice.port + ">\r\n", ""));
				String cancel = bob.expect("CANCEL ", 5000);
				assertNotNull(cancel, "CANCEL at the contact");
				bob.send(SipPeer.response(cancel, "200 OK", "", null));
				bob.send(SipPeer.response(inv, "487 Request Terminated", "", null));
				String r1 = alice.fin(5000), r2 = alice.fin(5000);
				String both = r1 + "\n" + r2;
				assertTrue(both.contains("SIP/2.0 200") && both.contains("CSeq: 1 CANCEL") && both.contains("SIP/2.0 487"), both);
				assertNull(bob.expect("CANCEL ", 2500), "CANCEL resent after its 200");
			}
		}
	}

	@Test
	void inviteWithCSeqZero() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
				assertTrue(bob.register(null).startsWith("SIP/2.0 200"));
				// CSeq 0 is a valid sequence number
				alice.send(alice.request("INVITE", "sip:bob@127.0.0.1:" + sv.port, "<sip:bob@127.0.0.1>", "z1", 0, "", null));
				assertNotNull(bob.expect("INVITE ", 5000), "INVITE with CSeq 0 at the contact");
			}
		}
	}

	@Test
	void bodyAfterMultibyteHeaderWithBareLineFeeds() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
				assertTrue(bob.register(null).startsWith("SIP/2.0 200"));
				String body = sdp(4000);
				String req = alice.request("INVITE", "sip:bob@127.0.0.1:" + sv.port, "\"B\u00f6b M\u00fcller\" <sip:bob@127.0.0.1>", "u1", 1,
						"Content-Type: application/sdp\r\n", body);
				// header lines end in a bare LF, and the display name has two-byte characters
				alice.send(req.substring(0, req.indexOf("\r\n\r\n")).replace("\r\n", "\n") + "\n\n" + body);
				String inv = bob.expect("INVITE ", 5000);
				assertNotNull(inv, "INVITE at the contact");
				assertTrue(SipPeer.body(inv).startsWith("v=0") && inv.endsWith("a=rtpmap:0 PCMU/8000\r\n"), inv);
			}
		}
	}
}
