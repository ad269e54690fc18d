package com.galvetix.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class AddressCommonTest {

	@Test
	void ipv4RangesAsTheDialPlanAndPolicyListUseThem() throws Exception {
		long a = AddressCommon.toLongV4(" 192.168.1.20 ");
		assertEquals(0xC0A80114L, a);
		assertEquals(a, AddressCommon.toLongV4(InetAddress.getByName("192.168.1.20")));
		assertEquals("192.168.1.20", AddressCommon.fromLongStringV4(a));
		assertEquals("255.255.255.255", AddressCommon.fromLongStringV4(AddressCommon.toLongV4("255.255.255.255")));

		assertTrue(AddressCommon.isInRangeV4(a, AddressCommon.toLongV4("192.168.1.20"), AddressCommon.toLongV4("192.168.1.30")));
		assertFalse(AddressCommon.isInRangeV4(a, AddressCommon.toLongV4("192.168.1.21"), AddressCommon.toLongV4("192.168.1.30")));

		assertTrue(AddressCommon.isInRangePrefixV4(a, AddressCommon.toLongV4("192.168.1.0"), 24));
		assertFalse(AddressCommon.isInRangePrefixV4(a, AddressCommon.toLongV4("192.168.2.0"), 24));
		assertTrue(AddressCommon.isInRangePrefixV4(a, AddressCommon.toLongV4("10.0.0.0"), 0));
		assertFalse(AddressCommon.isInRangePrefixV4(a, AddressCommon.toLongV4("192.168.1.21"), 32));
		assertThrows(IllegalArgumentException.class, () -> AddressCommon.isInRangePrefixV4(a, 0, 33));
		assertThrows(IllegalArgumentException.class, () -> AddressCommon.toLongV4("192.168.1.256"));
		assertThrows(IllegalArgumentException.class, () -> AddressCommon.toLongV4("example.com"));
	}

	@Test
	void addressTextParsing() throws Exception {
		assertTrue(AddressCommon.isIPv4Digits("10.0.0.1"));
		assertFalse(AddressCommon.isIPv4Digits("10.0.0"));
		assertFalse(AddressCommon.isIPv4Digits("10.0.0.1."));
		assertTrue(AddressCommon.isIPv6Digits("[fe80::1%2]"));
		assertFalse(AddressCommon.isIPv6Digits("1:2:3:4:5:6:7:8:9"));
		assertFalse(AddressCommon.isIPv6Digits("localhost"));

		assertEquals("[::1]", AddressCommon.shortenAddrStr("[0:0:0:0:0:0:0:1]"));
		assertEquals("2001:db8::1:0:0:1", AddressCommon.shortenAddrStr("2001:0db8:0:0:1:0:0:1"));
		assertEquals("fe80::1%eth0", AddressCommon.shortenAddrStr("fe80:0:0:0:0:0:0:1%eth0"));
		assertEquals("1:0:2::", AddressCommon.shortenAddrStr("1:0:2:0:0:0:0:0"));
		assertEquals("[::ffff:10.0.0.1]", AddressCommon.shortenAddrStr("[0:0:0:0:0:ffff:10.0.0.1]"));
		assertEquals("example.com", AddressCommon.shortenAddrStr("example.com"));

		String uri = "sip:bob@[::1]:5070;transport=udp";
		assertEquals(uri.indexOf("]:") + 1, AddressCommon.indexOfPort(uri, uri.indexOf('@') + 1));
		assertEquals(-1, AddressCommon.indexOfPort("host;x=a:b", 0));
		assertEquals(-1, AddressCommon.indexOfPort("fe80::1", 0));
		assertTrue(AddressCommon.isIpDigitsPort("10.0.0.1:5060;transport=tcp"));
		assertTrue(AddressCommon.isIpDigitsPort("[::1]"));
		assertFalse(AddressCommon.isIpDigitsPort("example.com:5060"));
		assertEquals(AddressCommon.ADDR_TYPE_IPV4, AddressCommon.getAddrType("10.0.0.1:5060"));
		assertEquals(AddressCommon.ADDR_TYPE_IPV6, AddressCommon.getAddrType("[::1]:5060"));
		assertEquals(AddressCommon.ADDR_TYPE_NAME, AddressCommon.getAddrType("example.com;lr"));
		assertEquals("::1", AddressCommon.removeBracket("[::1]"));

		// AddrPort parses through these
		AddrPort ap = new AddrPort("[0:0:0:0:0:0:0:1]:5061");
		assertEquals("[::1]", ap.szAddr);
		assertEquals(5061, ap.port);
		assertTrue(ap.isIPv6());
		assertEquals("127.0.0.1", new AddrPort("localhost:5060").szAddr);
		ap = new AddrPort("[fe80::1%2]:5060");
		ap.set("10.0.0.1", 5060);
		assertFalse(ap.isIPv6());
		assertEquals("10.0.0.1", ap.getInetAddr().getHostAddress());
	}

	@Test
	void addressPatternsDecideGlobal() throws Exception {
		InetAddress pub = InetAddress.getByName("203.0.113.5");
		assertTrue(AddressCommon.isGlobalAddress(pub));
		assertFalse(AddressCommon.isGlobalAddress(InetAddress.getByName("192.168.0.1")));
		assertFalse(AddressCommon.isGlobalAddress(InetAddress.getByName("169.254.0.1")));
		assertFalse(new AddrPort("[fe80::1]", 5060).isGlobalAddress());
		assertTrue(new AddrPort("[2001:db8::1]", 5060).isGlobalAddress());
		try {
			AddressCommon.setInternalAddrPattern("^203\\.0\\.113\\.");
			assertFalse(AddressCommon.isGlobalAddress(pub));
			assertTrue(AddressCommon.isGlobalAddress(pub, false));
			assertFalse(new AddrPort("203.0.113.5", 5060).isGlobalAddress());
		} finally {
			AddressCommon.setInternalAddrPattern(null);
		}
	}
}
