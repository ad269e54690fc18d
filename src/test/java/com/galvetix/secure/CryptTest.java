package com.galvetix.secure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CryptTest {

	@Test
	void valuesItWroteReadBack() throws Exception {
		Crypt.init();
		String plain = "pa,ss\\wörd=1";
		String c1 = Crypt.crypt(plain);
		String c2 = Crypt.crypt(plain);
		assertNotEquals(plain, c1);
		assertFalse(c1.contains("\n"), "one line, as KeyRing and the ini files store it");
		assertNotEquals(c1, c2, "random IV");
		assertEquals(plain, Crypt.decrypt(c1));
		assertEquals(plain, Crypt.decrypt(c2));
		assertEquals("", Crypt.decrypt(Crypt.crypt("")));
	}

	@Test
	void plainTextIsRejected() {
		// callers (SqlUserDir, Envrnmt.getPassword) fall back when decrypt throws
		assertThrows(Exception.class, () -> Crypt.decrypt("secret"));
		assertThrows(Exception.class, () -> Crypt.decrypt("c2VjcmV0IHNlY3JldCBzZWNyZXQgc2VjcmV0"));
	}
}
