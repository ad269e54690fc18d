package com.galvetix.format.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "JsonByteParser <file> [key ...]": prints the size, the whole document indented, then each key's value. */
class JsonByteParserTest {

	@Test
	void mainPrintsDocumentAndRequestedValues(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("t.json");
		Files.write(f, "{\"a\":1,\"b\":[true,\"x\\u0041\"],\"c\":{\"d\":2.5}}".getBytes("UTF-8"));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			JsonByteParser.main(new String[]{f.toString(), "b", "a"});
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8").replace("\r", "");
		assertTrue(text.startsWith("size=42\n"), text);
		assertTrue(text.contains("\"c\": \n            {\n                \"d\": 2.5\n            }"), text);
		assertTrue(text.endsWith("}\n\"b\": [ true, \"xA\" ]\n\"a\": 1\n"), text);
	}

	@Test
	void parsesArrayDocumentAndFindsNonAsciiKey() throws Exception {
		assertEquals(java.util.Arrays.asList(1, 2), new JsonByteParser("[1,2]".getBytes("UTF-8")).parse());
		byte[] d = "{\"\u540d\u524d\":\"x\",\"b\":1}".getBytes("UTF-8");
		assertEquals("x", new JsonByteParser(d, d.length, false, "UTF-8").getStringValue("\u540d\u524d"));
	}

	@Test
	void mapKeyIsEscaped() throws Exception {
		assertEquals("{\"a\\\"b\":1}", JsonObject.toJson(java.util.Collections.singletonMap("a\"b", 1)));
	}
}
