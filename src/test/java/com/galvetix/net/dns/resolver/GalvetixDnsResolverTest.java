package com.galvetix.net.dns.resolver;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.dns.DnsException;
import com.galvetix.net.dns.DnsResolverJNDI;
import com.galvetix.net.dns.ResolvedRecord;

import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

/**
 * The resolver against the dnsmasq that .ci/run starts with src/test/hosts/dnsmasq.conf (127.0.0.1:5353).
 */
class GalvetixDnsResolverTest {

	@Test
	void resolvesAandSrvRecords() throws Exception {
		Envrnmt env = new Envrnmt();
		env.setInt("net.dns.resolver.port.local", 0);
		env.setInt("net.dns.resolver.timeout", 500);
		env.setInt("net.dns.resolver.retry", 1);
		GalvetixDnsResolver resolver = new GalvetixDnsResolver(env, null, System.getProperty("dns.server", "127.0.0.1:5353"));
		try {
			assertTrue(resolver.resolve("sip2.test.example").getListString().startsWith("127.0.0.2 "));
			ResolvedRecord srv = resolver.resolveSRV("_sip._udp.", "test.example");
			assertEquals(2, srv.size());
			assertTrue(srv.getListString().contains("[SRV 10 60 5060 localhost]"), srv.getListString());
		} finally {
			resolver.close();
		}
	}

	/** the JNDI resolver built without settings asks the system's DNS (any answer or failure but a missing context) */
	@Test
	void jndiResolverWithoutSettingsQueries() throws Exception {
		try {
			new DnsResolverJNDI().resolve("nohost.test.example");
		} catch (UnknownHostException e) {
		} catch (DnsException e) {
			assertFalse(e.getRootCause() instanceof NullPointerException, e.toString());
		}
	}
}
