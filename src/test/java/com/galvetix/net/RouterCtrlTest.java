package com.galvetix.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import standin.upnp.IgdRouter;

/**
 * RouterCtrl discovers the IGD stand-in on loopback, maps a port and removes it.
 */
class RouterCtrlTest {

	@Test
	void mapsAndDeletesPortOnRouter() throws Exception {
		IgdRouter igd = new IgdRouter("127.0.0.9");
		igd.start();
		try {
			RouterCtrl rc = new RouterCtrl();
			rc.setUseMulticast(false);
			rc.setMaxRetryTimeOut(1);
			assertTrue(rc.init(InetAddress.getLoopbackAddress()));
			assertEquals("127.0.0.9", rc.getExternalAddress().getHostAddress());
			PortMap pm = rc.makePortMapping(this, "UDP", 5060, 1);
			assertNotNull(pm);
			assertTrue(igd.mappings.containsKey("UDP:5060"));
			assertTrue(rc.tablePortMapping.makeList().contains("5060"), rc.tablePortMapping.makeList());
			assertTrue(rc.toDetailedString().contains("External Address:  127.0.0.9"), rc.toDetailedString());
			assertTrue(rc.deletePortMapping("UDP", 5060));
			assertTrue(igd.mappings.isEmpty());
			// deleting by list removes every mapping, although the router renumbers the rest after each delete
			for (int port = 5060; port < 5064; port++) {
				assertNotNull(rc.makePortMapping(this, "UDP", port, 1));
			}
			rc.deletePortMappingByList();
			assertTrue(igd.mappings.isEmpty(), igd.mappings.keySet().toString());
		} finally {
			igd.close();
		}
	}
}
