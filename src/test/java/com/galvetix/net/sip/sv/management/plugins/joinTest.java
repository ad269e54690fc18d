package com.galvetix.net.sip.sv.management.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.joinClient;
import com.galvetix.ondo.SvServer;
import com.galvetix.ondo.uaTest;
import com.galvetix.ondo.uaTest.Ua;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * UA a talks to b and to c through the server with the RTP relay on, then joins the two
 * sessions with "j"; what b plays reaches c and back. An unknown Call-ID fails.
 */
class joinTest {
	@Test
	@Timeout(120)
	void joinRelaysTheTwoParties(@TempDir Path dir) throws Exception {
		try (SvServer sv = new SvServer()) {
			sv.start("-v", "net.rtp.relay=true");
			Ua[] ua = new Ua[3];
			int[] port = new int[3];
			try {
				for (int i = 0; i < 3; i++) {
					port[i] = uaTest.freePort();
					ua[i] = new Ua(dir.resolve("u" + i), port[i], "net.register.allow=true", "net.proxy=127.0.0.1:" + sv.port,
							"ua.regist.1.alias=sip:u" + port[i] + "@127.0.0.1");
					ua[i].await("= registered");
				}
				String sid = null;
				for (int i = 1; i < 3; i++) {
					ua[0].say("n");
					ua[0].say("d");
					ua[0].say("sip:u" + port[i] + "@127.0.0.1");
					if (sid == null) sid = ua[0].await("event: (\\d+): StartRinging: to=");
					ua[i].say("s");
					ua[i].say(ua[i].await("event: (\\d+): StartRinging: from="));
					ua[i].say("o");
					ua[i].await("StartTalking");
				}
				ua[0].say("j");
				ua[0].say(sid);
				ua[0].await("joinning 'sip:u" + port[2] + "@127.0.0.1' & 'sip:u" + port[1] + "@127.0.0.1'");

				byte[] sound = new byte[16000];
				for (int i = 0; i < sound.length; i++) sound[i] = (byte)(i * 7 % 200);
				Path play = Files.write(dir.resolve("play.ul"), sound);
				for (int i = 1; i < 3; i++) {
					ua[i].say("c");
					ua[i].say(dir.resolve("cap" + i + ".ul").toString());
				}
				for (int i = 1; i < 3; i++) {
					ua[i].say("p");
					ua[i].say(play.toString());
				}
				Thread.sleep(2500);
				for (int i = 1; i < 3; i++) {
					ua[i].say("c");
					byte[] cap = Files.readAllBytes(dir.resolve("cap" + i + ".ul"));
					int frames = 0;
					for (int k = 0; k + 160 <= cap.length; k += 160)
						if (new String(sound, "ISO-8859-1").contains(new String(Arrays.copyOfRange(cap, k, k + 160), "ISO-8859-1"))) frames++;
					assertTrue(frames >= 50, "frames of the other party's file at u" + i + ": " + frames + " of " + cap.length + " bytes");
				}
				assertFalse(joinClient.exec(new AddrPort("127.0.0.1", sv.port), "nosuch@127.0.0.1", 0, "nosuch@127.0.0.1", 1, false));
			} finally {
				for (Ua u : ua)
					if (u != null) u.p.destroyForcibly();
			}
		}
	}
}
