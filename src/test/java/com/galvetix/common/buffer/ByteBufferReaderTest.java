package com.galvetix.common.buffer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ByteBufferReaderTest {

	@Test
	@Timeout(20)
	void fileModePrintsEachCrTerminatedRecordWithControlNames(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("tap.bin");
		Files.write(f, new byte[]{0x02, 'A', '1', '\r', 0x1b, 'B', '\r'});
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "ISO-8859-1"));
		try {
			ByteBufferReader.main(new String[]{"-f", f.toString()});
		} finally {
			System.setOut(old);
		}
		String text = out.toString("ISO-8859-1");
		assertTrue(text.contains("[<STX>A1<CR>]"), text);
		assertTrue(text.contains("[<ESC>B<CR>]"), text);
	}
}
