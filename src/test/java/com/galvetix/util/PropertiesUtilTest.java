package com.galvetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilTest {

	/** As the Heartbeat page deletes a heartbeat (ha{N}.*) or one of its actions (ha{N}.onfail{M}.*). */
	@Test
	void findsAndRemovesNumberedEntries() throws Exception {
		Properties p = new Properties();
		p.load(new StringReader("ha1.id=a\nha1.onfail1.id=x\nha1.onfail2.id=y\nha1.onfail2.url=u\n"
				+ "ha2.id=b\nha3.id=c\nha3.host=h3\nhash.id=keep\n"));

		assertEquals(2, PropertiesUtil.lookupNumberEntries(p, "ha", ".id", "b", 1));
		assertEquals(-1, PropertiesUtil.lookupNumberEntries(p, "ha", ".id", "zz", 1));
		assertEquals(2, PropertiesUtil.lookupNumberEntries(p, "ha1.onfail", ".id", "y", 1));

		PropertiesUtil.removeAndShiftNumberEntries(p, "ha1.onfail", 1, ".");
		PropertiesUtil.removeAndShiftNumberEntries(p, "ha", 2, ".");

		Properties want = new Properties();
		want.load(new StringReader("ha1.id=a\nha1.onfail1.id=y\nha1.onfail1.url=u\nha2.id=c\nha2.host=h3\nhash.id=keep\n"));
		assertEquals(new TreeMap<Object, Object>(want), new TreeMap<Object, Object>(p));
	}

	/** A load of a file not saved yet must not move the backup that the first save is writing. */
	@Test
	void firstSaveKeepsItsDataWhileTheFileIsRead(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < 500; i++) p.setProperty("key" + i, "value" + i);
		for (int round = 0; round < 20; round++) {
			String fn = dir.resolve("p" + round + ".properties").toString();
			Thread reader = new Thread(() -> { while (PropertiesUtil.loadPropertiesNullIfNotExist(fn) == null) { } });
			reader.setDaemon(true);
			reader.start();
			PropertiesUtil.saveProperties(fn, p, null);
			reader.join();
			assertTrue(p.equals(PropertiesUtil.loadPropertiesNullIfNotExist(fn)), "round " + round);
		}
	}
}
