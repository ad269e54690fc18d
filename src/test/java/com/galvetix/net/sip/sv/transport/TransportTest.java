package com.galvetix.net.sip.sv.transport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.ondo.SvServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * With a keystore made for the run (key/keystore.jks), the server opens its TLS listener
 * (port + 1) and serves SIP over it, and its WS and WSS listeners answer the WebSocket upgrade.
 */
class TransportTest {
	@Test
	void tlsWsWssListenersServe() throws Exception {
		try (SvServer sv = new SvServer()) {
			Files.createDirectories(sv.work.resolve("key"));
			Process kt = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "sv", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
					"-validity", "2", "-storetype", "JKS", "-keystore", sv.work.resolve("key/keystore.jks").toString(),
					"-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
			kt.getInputStream().readAllBytes();
			assertTrue(kt.waitFor() == 0, "keytool");
			int ws = SvServer.freePort();
			sv.start("-l", "15", "-v", "net.sip.tls.use=true", "-v", "net.sip.ws.use=true", "-v", "net.sip.wss.use=true",
					"-v", "net.sip.ws.port=" + ws, "-v", "net.sip.wss.port=" + (ws + 1),
					"-v", "net.keystore.jks.password=secret1");

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);

			try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", sv.port + 1)) {
				String req = sv.options(3).replace("SIP/2.0/UDP 127.0.0.1:LPORT", "SIP/2.0/TLS 127.0.0.1:" + s.getLocalPort());
				String res = exchange(s, req);
				assertTrue(res.startsWith("SIP/2.0 ") && res.contains("CSeq: 3 OPTIONS"), res);
			}
			String upgrade = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: sip\r\n\r\n";
			try (Socket s = new Socket("127.0.0.1", ws)) {
				String res = exchange(s, upgrade);
				assertTrue(res.startsWith("HTTP/1.1 101") && res.contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), res);
			}
			try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", ws + 1)) {
				assertTrue(exchange(s, upgrade).startsWith("HTTP/1.1 101"));
			}
		}
	}

	static String exchange(Socket s, String text) throws Exception {
		s.setSoTimeout(5000);
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
		InputStream in = s.getInputStream();
		byte[] b = new byte[8192];
		int n = in.read(b);
		return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
	}
}
