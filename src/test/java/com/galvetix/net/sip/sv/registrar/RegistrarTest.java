package com.galvetix.net.sip.sv.registrar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * REGISTER with digest auth against a user of the user directory is challenged, then
 * accepted; the contact lands in t_registered and the reglist command shows it. The keep-alive
 * plug-in sends to the contacts the database marks awake.
 */
class RegistrarTest {
	@Test
	void registerWithDigestAuth() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.sql("userdir", "INSERT INTO t_userdir VALUES(1,'alice','Alice','secret','','',0,0,0)");
			sv.start("-v", "net.auth.request=1", "-v", "net.userdir.cryptpw=off");
			try (SipPeer alice = new SipPeer("alice", sv.port)) {
				String uri = "sip:127.0.0.1:" + sv.port;
				alice.send(alice.request("REGISTER", uri, "<sip:alice@127.0.0.1>", "r1", 1, "", null));
				String r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 401"), String.valueOf(r));
				alice.send(alice.request("REGISTER", uri, "<sip:alice@127.0.0.1>", "r1", 2,
						SipPeer.digest(r, "REGISTER", uri, "alice", "wrong"), null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 401"), "wrong password: " + r);
				// the parameters may come in any order, cnonce ahead of nonce too
				alice.send(alice.request("REGISTER", uri, "<sip:alice@127.0.0.1>", "r1", 3,
						SipPeer.digest(r, "REGISTER", uri, "alice", "secret").replace("nonce=", "cnonce=\"0a4f113b\", nonce="), null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), "cnonce first: " + r);

				r = alice.register("secret");
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
				String contact = "sip:alice@127.0.0.1:" + alice.port;
				try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + sv.dbPort + "/registered", "sa", "");
						ResultSet rs = c.createStatement().executeQuery("SELECT urloriginal FROM t_registered")) {
					assertTrue(rs.next() && rs.getString(1).contains(contact), "stored");
				}
				String list = ManagementClient.invokeManagementPacket(new AddrPort("127.0.0.1", sv.port), "reglist", "");
				assertTrue(list.contains(contact), list);
			}
		}
	}

	@Test
	void keepAliveToRegisteredContact() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start("-v", "net.registrar.awake.use=true", "-v", "register.keep-alive=true",
					"-v", "net.registrar.awake.interval=300");
			try (SipPeer bob = new SipPeer("bob", sv.port)) {
				bob.send(bob.request("REGISTER", "sip:127.0.0.1:" + sv.port, "<sip:bob@127.0.0.1>", "k1", 1,
						"Contact: <sip:bob@127.0.0.1:" + bob.port + ">;ob;transport=UDP\r\n", null).replaceFirst("Contact: [^\r]*\r\n", ""));
				String r = bob.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
				assertTrue(bob.expect("OPTIONS ", 5000) != null, "keep-alive from the registrar");
			}
		}
	}

	@Test
	void mirrorCopySourceCountsOnlyFromThePair() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			try (SipPeer carol = new SipPeer("carol", sv.port)) {
				// no mirroring pair is set, so this is no mirror copy: its src is not the source
				carol.send(carol.request("REGISTER", "sip:127.0.0.1:" + sv.port, "<sip:carol@127.0.0.1>", "m1", 1,
						"X-Mirroring: 1;src=127.0.0.2:5070\r\n", null));
				String requester = null;
				for (int i = 0; i < 50 && requester == null; i++, Thread.sleep(100))
					try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + sv.dbPort + "/registered", "sa", "");
							ResultSet rs = c.createStatement().executeQuery("SELECT requester FROM t_registered")) {
						if (rs.next()) requester = rs.getString(1);
					}
				assertTrue(requester != null && requester.startsWith("127.0.0.1:"), "stored source: " + requester);
			}
		}
	}

	@Test
	void trustListWithNoIPv4EntryTrustsNoAddress() {
		RegisteredRecord rec = new RegisteredRecord();
		rec.setTrustIP("2001:db8::1");
		assertFalse(rec.isInTrustedIPrange(AddressCommon.toLongV4("192.0.2.1")));
	}
}
