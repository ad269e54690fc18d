package com.galvetix.net.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * After the configured number of requests that match nothing, the sender's address (a
 * loopback one other than 127.0.0.1, which is never blocked) is blocked: blockstat lists it and
 * t_blocked_ip holds it, until blockctrl removes it.
 */
class BlockListManagerTest {
	/** Whether the block list part of a blockstat -d report holds the address. */
	static boolean blocked(String stat) {
		return stat.substring(stat.indexOf("CachedBlockList")).contains("127.0.0.2");
	}

	/** Whether t_blocked_ip holds 127.0.0.2, waiting up to 5 s for the database writer to make it so. */
	static boolean stored(SvServer sv, boolean expected) throws Exception {
		boolean stored = !expected;
		for (int i = 0; i < 50 && stored != expected; i++) {
			Thread.sleep(100);
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + sv.dbPort + "/block", "sa", "");
					ResultSet rs = c.createStatement().executeQuery("SELECT blocked_ip_addr FROM t_blocked_ip")) {
				stored = rs.next() && "127.0.0.2".equals(rs.getString(1));
			}
		}
		return stored;
	}

	@Test
	void blocksAfterFailedAttempts() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start("-v", "net.block.use=true", "-v", "net.block.accept.local-ip=false",
					"-v", "net.block.tracking.notfound.count=3");
			AddrPort ap = new AddrPort("127.0.0.1", sv.port);
			try (SipPeer eve = new SipPeer("eve", sv.port, "127.0.0.2")) {
				for (int i = 1; i <= 4; i++) {
					eve.send(eve.request("INVITE", "sip:nobody@127.0.0.1:" + sv.port, "<sip:nobody@127.0.0.1>", "b" + i, 1, "", null));
					String r = eve.fin(5000);
					assertTrue(r != null && r.startsWith("SIP/2.0 404"), String.valueOf(r));
					if (i == 2) {
						String stat = ManagementClient.invokeManagementPacket(ap, "blockstat", "-d");
						assertTrue(stat.startsWith("Status: Active") && !blocked(stat), "not yet: " + stat);
					}
				}
			}
			String stat = ManagementClient.invokeManagementPacket(ap, "blockstat", "-d");
			assertTrue(blocked(stat), stat);
			assertTrue(stored(sv, true), "stored in t_blocked_ip");

			ManagementClient.invokeManagementPacket(ap, "blockctrl", "remove addr 127.0.0.2");
			stat = ManagementClient.invokeManagementPacket(ap, "blockstat", "-d");
			assertTrue(!blocked(stat), "removed by blockctrl: " + stat);
			assertTrue(!stored(sv, false), "removed from t_blocked_ip");
		}
	}
}
