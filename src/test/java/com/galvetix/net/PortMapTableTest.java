package com.galvetix.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class PortMapTableTest {

	@Test
	void cachedCoupleIsHandedToTheNextOwner() throws Exception {
		Object first = new Object(), next = new Object();
		PortMapTable t = new PortMapTable();
		PortMap rtp = new PortMap(first, "UDP", 10000, new AddrPort("192.168.0.2", 20000));
		PortMap rtcp = new PortMap(first, "UDP", 10001, new AddrPort("192.168.0.2", 20001));
		rtp.pair = rtcp;
		rtcp.pair = rtp;
		t.add(rtp);
		t.add(rtcp);
		assertEquals(20001, t.get("udp", 10001).port);
		assertNull(t.get("TCP", 10001));

		t.setcache(first);
		assertEquals(2, t.cntCache);
		assertNull(t.reallocCachedPort(next, InetAddress.getByName("192.168.0.2"), 20002));
		assertSame(rtp, t.reallocCachedPort(next, InetAddress.getByName("192.168.0.2"), 20000));
		assertSame(next, rtcp.owner);
		assertEquals(0, t.cntCache);
		assertNull(t.reallocCachedPort(new Object()), "taken maps are no longer cached");

		t.setcache(next);
		t.delete("UDP", 10001);
		assertEquals(1, t.cntCache);
		assertEquals(1, t.size());
	}
}
