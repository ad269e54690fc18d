package com.galvetix.net.sip.management.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.ondo.SvServer;

import org.junit.jupiter.api.Test;

/**
 * With net.dns.server set to the dnsmasq of the tests (src/test/hosts/dnsmasq.conf,
 * 127.0.0.1:5353), dnslookup resolves a domain by its SIP SRV records (the best one,
 * localhost:5060) and dnscache / dnssrvcache list what DnsClient cached.
 */
class DnsCommandsTest {
	@Test
	void lookupBySrvAndCaches() throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start("-v", "net.dns.server=" + System.getProperty("dns.server", "127.0.0.1:5353"));
			String ap = "127.0.0.1:" + sv.port;
			String out = SvServer.client("svctl", ap, "dnslookup", "test.example");
			assertTrue(out.contains("\n127.0.0.1:5060"), out);
			out = SvServer.client("svctl", ap, "dnscache");
			assertTrue(out.contains("_sip._udp.test.example, Succeed"), out);
			out = SvServer.client("svctl", ap, "dnssrvcache");
			assertTrue(out.contains("_sip._udp.test.example, Succeed"), out);
		}
	}
}
