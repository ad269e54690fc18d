package com.galvetix.net.transport.websocket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * WebSocketClient's handshake and "Hello" frame against a peer on loopback made of the
 * transport's own server side (WebSocketServerHandshake, WebSocketFrameHandler), which echoes.
 */
class WebSocketClientTest {

	@Test
	void handshakesAndSendsMessage() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(5000);
					assertNotNull(WebSocketServerHandshake.doHttpHandshake(null, s.getInputStream(), s.getOutputStream(), null, null));
					WebSocketFrameHandler h = new WebSocketFrameHandler(false, s.getInputStream(), s.getOutputStream(), null);
					String msg = new String(h.receiveFrame());
					h.sendTextFrame(msg);
					return msg;
				} catch (Exception e) {
					return e.toString();
				}
			});
			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buf, true));
			try {
				WebSocketClient.main(new String[] {"ws://127.0.0.1:" + ss.getLocalPort() + "/sip"});
			} finally {
				System.setOut(out);
			}
			assertTrue(buf.toString().contains("HANDSHAKE: Succeed"), buf.toString());
			assertEquals("Hello", received.get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void emptyFinalFrameEndsMessage() throws Exception {
		// "Hi" in a text frame without FIN, then an empty continuation frame with FIN
		WebSocketFrameHandler h = new WebSocketFrameHandler(true,
				new ByteArrayInputStream(new byte[] {0x01, 0x02, 'H', 'i', (byte) 0x80, 0x00}), null, null);
		assertEquals("Hi", new String(h.receiveFrame()));
		assertFalse(h.isFinalFrame());
		assertArrayEquals(new byte[0], h.receiveFrame());
		assertTrue(h.isFinalFrame());
	}

	@Test
	void streamEndInsideFrameHeaderIsRaised() throws Exception {
		WebSocketFrameHandler h = new WebSocketFrameHandler(true, new ByteArrayInputStream(new byte[] {(byte) 0x81}), null, null);
		assertNull(h.receiveFrame());
		assertThrows(SocketException.class, h::receiveFrame);
	}
}
