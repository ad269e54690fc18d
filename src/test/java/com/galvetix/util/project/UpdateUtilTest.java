package com.galvetix.util.project;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.util.regex.RegexBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateUtilTest {

	static void put(JarOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF8"));
		out.closeEntry();
	}

	/** As the admin's Update screen runs it: script from the jar, message, then the update. */
	@Test
	void appliesTheUpdateScriptOfAJar(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("update.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			put(out, "update.txt", "# update script\n"
					+ "^message$\tRestart after the update\n"
					+ "^update\\.txt$\tignore\n"
					+ "^WEB-INF/keep\\.txt$\tnooverwrite\n"
					+ "^WEB-INF/lib/.*$\tlastoverwrite\n"
					+ "^.*$\toverwrite\n");
			put(out, "WEB-INF/a.txt", "new a");
			put(out, "WEB-INF/keep.txt", "new keep");
			put(out, "WEB-INF/new.txt", "new file");
			put(out, "WEB-INF/lib/x.jar", "new lib");
			put(out, "../outside.txt", "evil");
		}
		Path root = Files.createDirectories(dir.resolve("root/app"));
		Files.createDirectories(root.resolve("WEB-INF"));
		Files.writeString(root.resolve("WEB-INF/a.txt"), "old a");
		Files.writeString(root.resolve("WEB-INF/keep.txt"), "old keep");
		File tmp = dir.resolve("u").toFile();

		String script = UpdateUtil.getText(jar, "update.txt");
		assertNull(UpdateUtil.getText(jar, "WEB-INF/work/sv/tmpl/c.properties"));
		RegexBatch rb = UpdateUtil.toRegexBatch(script);
		assertEquals("Restart after the update", UpdateUtil.getMessage(rb));

		String[] failed = UpdateUtil.jarUpdate(jar, root.toFile(), tmp, rb);

		assertArrayEquals(new String[] {"../outside.txt"}, failed);
		assertFalse(Files.exists(dir.resolve("root/outside.txt")));
		assertEquals("new a", Files.readString(root.resolve("WEB-INF/a.txt")));
		assertEquals("old keep", Files.readString(root.resolve("WEB-INF/keep.txt")));
		assertEquals("new file", Files.readString(root.resolve("WEB-INF/new.txt")));
		assertFalse(Files.exists(root.resolve("update.txt")));
		assertFalse(Files.exists(root.resolve("WEB-INF/lib/x.jar")), "lastoverwrite waits in the temp dir");
		assertEquals("new lib", Files.readString(tmp.toPath().resolve("WEB-INF/lib/x.jar")));
	}
}
