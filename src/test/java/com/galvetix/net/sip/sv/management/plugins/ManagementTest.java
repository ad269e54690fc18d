package com.galvetix.net.sip.sv.management.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import org.junit.jupiter.api.Test;

/**
 * Management commands over the MANAGEMENT method: reglist, regclear, sessionlist, dbinfo,
 * rulelist, update and shutdown.
 */
class ManagementTest {
	@Test
	void commands() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start();
			AddrPort ap = new AddrPort("127.0.0.1", sv.port);
			try (SipPeer bob = new SipPeer("bob", sv.port)) {
				String r = bob.register(null);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
				String contact = "sip:bob@127.0.0.1:" + bob.port;
				String res = ManagementClient.invokeManagementPacket(ap, "reglist", "");
				assertTrue(res.contains(contact), res);
				res = ManagementClient.invokeManagementPacket(ap, "regclear", "");
				res = ManagementClient.invokeManagementPacket(ap, "reglist", "");
				assertTrue(!res.contains(contact), "cleared: " + res);
			}
			String res = ManagementClient.invokeManagementPacket(ap, "sessionlist", "");
			assertTrue(res != null && res.contains("No Session"), String.valueOf(res));
			res = ManagementClient.invokeManagementPacket(ap, "dbinfo", "registered userdir");
			assertTrue(res.matches("(?s)Status:Connected;.*Status:Connected;.*"), res);
			res = ManagementClient.invokeManagementPacket(ap, "rulelist", "");
			assertTrue(res.contains("{management}") && res.contains("pre-"), res);
			res = ManagementClient.invokeManagementPacket(ap, "update", "");
			assertTrue(res.contains("env: succeeded") && res.contains("ruletbl: succeeded"), res);
			ManagementClient.invokeManagementPacket(ap, "shutdown", "");
			for (int i = 0; i < 100 && sv.send(sv.options(9), 200) != null; i++);
			assertTrue(sv.send(sv.options(10), 1000) == null, "stopped");
		}
	}

	@Test
	void commandOverTcpPrintsMultibyteBody() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start("-l", "1", "-v", "sv.name=Zürich");
			String out = SvServer.client("command", "127.0.0.1:" + sv.port, "env", "0 sv.name");
			assertTrue(out.startsWith("sv.name = Zürich\r\n") && out.indexOf('\0') < 0, out);
		}
	}
}
