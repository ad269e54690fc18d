package com.galvetix.ondo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server started as "sv -d work -p port -l 1" (UDP and TCP) answers OPTIONS over UDP; a
 * bad option, a missing environment file or hosts table, a port in use and no registered DB end
 * it with the documented exit codes. svctl (UDP) and command (TCP) run a management command
 * against it; svctl -f replays a trace log.
 */
class SvTest {
	static SvServer sv;

	@BeforeAll
	static void start() throws Exception {
		sv = new SvServer().start("-l", "1");
	}

	@AfterAll
	static void stop() throws Exception {
		if (sv != null) sv.close();
	}

	@Test
	void answersOptions() throws Exception {
		String res = sv.send(sv.options(2), 5000);
		assertTrue(res != null && res.startsWith("SIP/2.0 "), String.valueOf(res));
		assertTrue(res.contains("CSeq: 2 OPTIONS"), res);
	}

	@Test
	void exitCodes() throws Exception {
		assertEquals(-101 & 0xff, sv.runToExit("-z"), "bad option");
		assertEquals(-102 & 0xff, sv.runToExit("-f", "etc/none.ini"), "missing environment file");
		int port = SvServer.freePort(), db = SvServer.freePort();
		assertEquals(-103 & 0xff, sv.runToExit("-p", "" + port, "-v", "file.hosts.table=etc/none"), "missing hosts table");
		assertEquals(-105 & 0xff, sv.runToExit("-p", "" + port, "-v", "embedded.port=" + db), "no registered DB");
		try (DatagramSocket taken = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
			assertEquals(-104 & 0xff, sv.runToExit("-p", "" + port), "port in use");
		}
	}

	@Test
	void clientsRunInfo() throws Exception {
		String ap = "127.0.0.1:" + sv.port;
		String out = SvServer.client("svctl", ap, "info");
		assertTrue(out.contains("listen-port: " + sv.port), out);
		out = SvServer.client("command", ap, "info");
		assertTrue(out.contains("transport: UDP(" + sv.port + "), TCP(" + sv.port + ")"), out);
		// -f replays the requests of a server trace log, here twice, recording what comes back
		Path trace = sv.work.resolve("trace.log"), rec = sv.work.resolve("rec.txt");
		String sep = "==============================================\n";
		Files.write(trace, ("svlistener: debug: remote=127.0.0.1:5070\n" + sep
				+ sv.options(7).replace("LPORT", "5070").replace("@", "-%1@") + sep).getBytes(StandardCharsets.UTF_8));
		out = SvServer.client("svctl", ap, "-f", trace.toString(), "-c", "2", "-m", "4", "-l", rec.toString());
		assertTrue(out.contains("finished"), out);
		String r = new String(Files.readAllBytes(rec), StandardCharsets.UTF_8);
		assertTrue(r.contains("<recv>\nSIP/2.0 ") && r.contains("Call-ID: options-7-"), r);
	}
}
