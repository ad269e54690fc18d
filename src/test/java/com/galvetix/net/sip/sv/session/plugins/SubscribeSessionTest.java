package com.galvetix.net.sip.sv.session.plugins;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import org.junit.jupiter.api.Test;

/**
 * SUBSCRIBE/NOTIFY and REFER to a registered user pass through the server's session plugins.
 */
class SubscribeSessionTest {
	@Test
	void subscribeNotifyAndRefer() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
				String r = bob.register(null);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
				String uri = "sip:bob@127.0.0.1:" + sv.port;
				alice.send(alice.request("SUBSCRIBE", uri, "<sip:bob@127.0.0.1>", "s1", 1,
						"Event: presence\r\nExpires: 60\r\n", null));
				String sub = bob.expect("SUBSCRIBE ", 5000);
				assertNotNull(sub, "SUBSCRIBE at the contact");
				bob.send(SipPeer.response(sub, "200 OK", "Expires: 60\r\nContact: <sip:bob@127.0.0.1:" + bob.port + ">\r\n", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));

				// bob notifies within the dialog, through the route the server gave
				String target = SipPeer.header(sub, "Contact").replaceAll("^.*<|>.*$", "");
				String route = SipPeer.header(sub, "Record-Route");
				bob.send("NOTIFY " + target + " SIP/2.0\r\n"
						+ "Via: SIP/2.0/UDP 127.0.0.1:" + bob.port + ";branch=z9hG4bK-n1\r\n"
						+ (route != null ? "Route: " + route + "\r\n" : "")
						+ "Max-Forwards: 70\r\n"
						+ "From: " + SipPeer.header(r, "To") + "\r\n"
						+ "To: " + SipPeer.header(sub, "From") + "\r\n"
						+ "Call-ID: " + SipPeer.header(sub, "Call-ID") + "\r\n"
						+ "CSeq: 1 NOTIFY\r\n"
						+ "Contact: <sip:bob@127.0.0.1:" + bob.port + ">\r\n"
						+ "Event: presence\r\nSubscription-State: active;expires=60\r\nContent-Length: 0\r\n\r\n");
				String notify = alice.expect("NOTIFY ", 5000);
				assertNotNull(notify, "NOTIFY at the subscriber");
				alice.send(SipPeer.response(notify, "200 OK", "", null));
				r = bob.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 200") && r.contains("NOTIFY"), String.valueOf(r));

				alice.send(alice.request("REFER", uri, "<sip:bob@127.0.0.1>", "f1", 1,
						"Refer-To: <sip:carol@127.0.0.1>\r\n", null));
				String refer = bob.expect("REFER ", 5000);
				assertTrue(refer != null && refer.contains("Refer-To:"), "REFER at the contact: " + refer);
				bob.send(SipPeer.response(refer, "202 Accepted", "Contact: <sip:bob@127.0.0.1:" + bob.port + ">\r\n", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 202"), String.valueOf(r));
			}
		}
	}
}
