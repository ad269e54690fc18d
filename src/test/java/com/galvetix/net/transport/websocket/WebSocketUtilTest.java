package com.galvetix.net.transport.websocket;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WebSocketUtilTest {

	@Test
	void acceptKeyAndMaskedFrame() throws Exception {
		// the sample handshake of RFC 6455
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", WebSocketUtil.convKey2Accept("dGhlIHNhbXBsZSBub25jZQ=="));
		assertEquals(24, WebSocketUtil.generateKey().length());
		// masked text frame "Hello"
		String s = WebSocketDebugger.parseFrame(com.galvetix.str.StrUtil.String2bytes("818537fa213d7f9f4d5158"));
		assertTrue(s.contains("Hello"), s);
	}
}
