package com.galvetix.net.openflow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** ofmon as a user runs it: etc/openflow.ini in the working dir, commands typed on stdin. */
class ofmonTest {

	@Test
	@Timeout(60)
	void showPrintsSwitchFeaturesAndQuitExits(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("etc"));
		Files.write(dir.resolve("etc/openflow.ini"),
				("of.switch.addr=" + System.getProperty("of.switch", "127.0.0.1:6633") + "\n").getBytes());
		String cp = System.getProperty("java.class.path") + File.pathSeparator
				+ new File(ofmon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path out = dir.resolve("out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
				"-cp", cp, ofmon.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try (OutputStream in = p.getOutputStream()) {
			// One line at a time, as typed: the console reads each line through a new reader.
			Thread.sleep(1500);
			in.write("show\n".getBytes());
			in.flush();
			String text = "";
			for (int i = 0; i < 100 && !text.contains("miss_send_len"); i++) {
				Thread.sleep(100);
				text = new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1);
			}
			assertTrue(text.contains("OFPT_FEATURES_REPLY") && text.contains("datapath_id:"), text);
			in.write("quit\n".getBytes());
			in.flush();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS), "ofmon did not quit");
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}
}
