package com.galvetix.ondo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A1: the server started as "sv -d work -p port -e 1" answers OPTIONS over UDP; a bad option and a
 * missing environment file end it with the documented exit codes. A7: svctl (UDP) and command
 * (TCP) run a management command against it.
 */
class SvTest {
	static SvServer sv;

	@BeforeAll
	static void start() throws Exception {
		sv = new SvServer().start("-e", "1");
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
	}

	@Test
	void clientsRunInfo() throws Exception {
		String ap = "127.0.0.1:" + sv.port;
		String out = SvServer.client("svctl", ap, "info");
		assertTrue(out.contains("listen-port: " + sv.port), out);
		out = SvServer.client("command", ap, "info");
		assertTrue(out.contains("transport: UDP(" + sv.port + "), TCP(" + sv.port + ")"), out);
	}
}
