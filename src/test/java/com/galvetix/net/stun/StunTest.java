package com.galvetix.net.stun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.common.Envrnmt;
import com.galvetix.ondo.SvServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * A12: with the STUN client on and the StunHandler registered for the non-SIP prefix 0x01, the
 * server asks a STUN server (a stand-in on loopback that maps to 203.0.113.5:40000) from its SIP
 * port; the binding response comes in on that port, the handler hands it on, and info and
 * stunlist show the mapped address.
 */
class StunTest {
	@Test
	void handlerTakesBindingResponse() throws Exception {
		try (SvServer sv = new SvServer(); DatagramSocket stun = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				byte[] b = new byte[512];
				try {
					while (true) {
						DatagramPacket dp = new DatagramPacket(b, b.length);
						stun.receive(dp);
						if (b[0] != 0 || b[1] != 1) continue;
						ByteBuffer r = ByteBuffer.allocate(32).putShort((short)0x0101).putShort((short)12).put(b, 4, 16)
								.putShort((short)1).putShort((short)8).put((byte)0).put((byte)1).putShort((short)40000)
								.put(InetAddress.getByName("203.0.113.5").getAddress());
						stun.send(new DatagramPacket(r.array(), 32, dp.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			sv.start("-v", "net.stun.use=true", "-v", "net.stun.server=127.0.0.1:" + stun.getLocalPort(),
					"-v", "net.stun.interval=1500",
					"-v", "net.nonsip.handler.1.plugin=com.galvetix.net.sip.sv.nonsip.plugins.StunHandler",
					"-v", "net.nonsip.handler.1.prefix=01");
			String ap = "127.0.0.1:" + sv.port;
			Thread.sleep(2000); // the entry of the start expires: info asks again from the running listener
			String out = SvServer.client("svctl", ap, "info");
			assertTrue(out.contains("203.0.113.5:40000"), out);
			out = SvServer.client("svctl", ap, "stunlist");
			assertTrue(out.contains(sv.port + " = 203.0.113.5:40000"), out);
		}
	}

	/**
	 * a resolve that gets no answer leaves no waiter for its port in the static table; after six such
	 * resolves the server is skipped, and asked again once net.stun.interval has passed
	 */
	@Test
	void resolvesWithoutAnswer() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Envrnmt env = new Envrnmt();
			env.setStr("net.stun.server", "127.0.0.1:" + silent.getLocalPort());
			env.setStr("net.stun.resend", "1");
			env.setStr("net.stun.interval", "300");
			sock.setSoTimeout(20);
			STUNclient client = new STUNclient(env);
			assertNull(client.resolve(sock, STUNclient.MODE_RECV));
			assertFalse(STUNclient.hashRecvPacket.containsKey(sock.getLocalPort()));
			for (int i = 1; i < 7; i++) client.resolve(sock, STUNclient.MODE_RECV); // the 7th is skipped
			Thread.sleep(400);
			client.resolve(sock, STUNclient.MODE_RECV);
			int n = 0;
			silent.setSoTimeout(200);
			try {
				while (true) {
					silent.receive(new DatagramPacket(new byte[512], 512));
					n++;
				}
			} catch (SocketTimeoutException e) {
			}
			assertEquals(7, n);
		}
	}
}
