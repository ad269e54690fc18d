package com.galvetix.util.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextIntoTextFileTest {

	@Test
	void rewritesEveryJavaFileUnderTheFolder(@TempDir Path dir) throws Exception {
		Charset ms932 = Charset.forName("MS932");
		Path sub = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(sub.resolve("A.java"), "// HEADER\nclass A {} // 旧\n", ms932);
		Files.writeString(dir.resolve("src/b.txt"), "旧 and 旧", ms932);
		Path patch = dir.resolve("patch.txt");
		Files.writeString(patch, "/* Copyright */", ms932);

		TextIntoTextFile.main(new String[] {dir.resolve("src").toString(), "旧", "新"});
		TextFileIntoTextFile.main(new String[] {dir.resolve("src").toString(), "// HEADER", patch.toString()});

		assertEquals("/* Copyright */\nclass A {} // 新\n", Files.readString(sub.resolve("A.java"), ms932));
		assertEquals("旧 and 旧", Files.readString(dir.resolve("src/b.txt"), ms932));
	}
}
