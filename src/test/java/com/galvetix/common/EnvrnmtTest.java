package com.galvetix.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvrnmtTest {

	@Test
	void readsIniAsTheServerLoadsEtcSvIni(@TempDir Path dir) throws Exception {
		Path ini = dir.resolve("sv.ini");
		Files.writeString(ini, "net.sip.port.local = 5070\nlog.file=log/sv.log\nnet.relay=on\nnet.limit=15\n");
		Envrnmt env = new Envrnmt(ini.toString());
		env.setStr("path.work", "/opt/sv/");

		assertEquals(5070, env.getInt("net.sip.port.local", 5060));
		assertEquals("/opt/sv/log/sv.log", env.getFilePath("path.work", "log.file"));
		assertEquals("/abs/x", env.getFilePath("path.work", "no.such", "/abs/x"));
		assertTrue(env.getFlag("net.relay", false));
		assertEquals(3, env.getInt("net.limit", 3, 1, 10), "out of range gives the default");

		Files.writeString(ini, "other=1\n");
		env.load();
		assertNull(env.getStr("net.sip.port.local"), "reload drops keys removed from the file");
	}

	@Test
	void newLogfileInOverwriteModeKeepsTheDaysLines(@TempDir Path dir) throws Exception {
		Logging log = new Logging(dir.toString(), "t");
		log.filewrite("before\n");
		log.newLogfile();
		log.filewrite("after\n");
		log.close();
		String text = Files.readString(Path.of(log.getCurrentFileName()));
		assertTrue(text.startsWith("before\n") && text.endsWith("after\n"), text);
	}
}
