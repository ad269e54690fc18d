package com.galvetix.net.block.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An address blocked by blockctrl is told by the system notification plugin to the admin
 * (alert) and, with of.use, to the Open vSwitch of the tests
 * (127.0.0.1:6633), which gets a drop flow for it. The query plugins (WebLookup) run only in the
 * licensed advanced edition, which a test does not claim.
 */
class BlockPluginsTest {
	static final String ADDR = "192.0.2.7";

	static String flows() throws Exception {
		Process p = new ProcessBuilder("ovs-ofctl", "-O", "OpenFlow10", "dump-flows", "tcp:127.0.0.1:6633").redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void blockedAddressIsNotifiedAndDropped() throws Exception {
		try (SvServer sv = new SvServer(); SipPeer other = new SipPeer("other", 0)) {
			sv.start("-v", "net.block.use=true", "-v", "of.use=true", "-v", "net.block.notification.openflow.use=true",
					"-v", "net.block.notification.alert.use=true", "-v", "sipadmin.mng.port=" + other.port);
			AddrPort ap = new AddrPort("127.0.0.1", sv.port);
			ManagementClient.invokeManagementPacket(ap, "blockctrl", "add addr " + ADDR);
			String m = other.expect("MANAGEMENT ", 5000);
			assertTrue(m != null && m.contains("alert") && m.contains("address=" + ADDR), m + sv.output());
			String res = ManagementClient.invokeManagementPacket(ap, "blockquery", ADDR);
			assertTrue(res.contains("Block"), res);
			String f = flows();
			for (int i = 0; i < 30 && !f.contains("nw_src=" + ADDR); i++, f = flows()) Thread.sleep(100);
			assertTrue(f.contains("nw_src=" + ADDR) && f.contains("actions=drop"), f);
			ManagementClient.invokeManagementPacket(ap, "blockctrl", "remove addr " + ADDR);
			for (int i = 0; i < 30 && f.contains("nw_src=" + ADDR); i++, f = flows()) Thread.sleep(100);
			assertTrue(!f.contains("nw_src=" + ADDR), f);
		}
	}
}
