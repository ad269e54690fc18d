package com.galvetix.secure.keyring;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyRingTest {

	@Test
	void savedKeyringReadsBackEncrypted(@TempDir Path dir) throws Exception {
		String file = dir.resolve("keyring").toString();
		KeyRing ring = new KeyRing();
		ring.put(new KeyRecord("example.com", "alice", "se,cr\\et"));
		ring.put("other", new KeyRecord("other", "bob", "pw2"));
		ring.save(file);
		assertFalse(Files.readString(dir.resolve("keyring")).contains("alice"), "stored encrypted");

		KeyRing back = new KeyRing();
		back.load(file);
		assertEquals(2, back.size());
		KeyRecord rec = back.get("example.com");
		assertEquals("alice", rec.username);
		assertEquals("se,cr\\et", rec.passwd);
		assertEquals("pw2", back.get("other").passwd);
	}
}
