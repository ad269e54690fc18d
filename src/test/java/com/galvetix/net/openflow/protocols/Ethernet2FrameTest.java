package com.galvetix.net.openflow.protocols;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.str.StrUtil;

import org.junit.jupiter.api.Test;

class Ethernet2FrameTest {

	@Test
	void decodesUdpFrameAndDestination() throws Exception {
		byte[] frame = StrUtil.String2bytes("00000000000200000000000108004500001c000100004011f96d0a0000010a000002300030390008abcd");
		Ethernet2Frame f = new Ethernet2Frame();
		f.parse(frame);
		StringBuilder sb = new StringBuilder();
		f.dump(sb);
		assertTrue(sb.toString().contains("addrDst: 10.0.0.2"), sb.toString());
		assertTrue(sb.toString().contains("Destination_port: 12345"), sb.toString());
		assertEquals("10.0.0.2:12345 (UDP)", Ethernet2Frame.getDestinationAddressPort(frame, 0, frame.length).toString());
	}
}
