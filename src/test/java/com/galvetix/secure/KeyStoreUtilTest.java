package com.galvetix.secure;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvetix.common.Envrnmt;

class KeyStoreUtilTest {

	@Test
	void jksIsMadeOnceFromPkcs12(@TempDir Path dir) throws Exception {
		java.nio.file.Files.createDirectories(dir.resolve("key"));
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "sv",
				"-dname", "CN=sv.example.com,O=test", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", dir.resolve("key/keystore.p12").toString(), "-storepass", "p12pass").inheritIO().start();
		assertEquals(0, p.waitFor());

		Envrnmt env = new Envrnmt();
		env.setStr("path.work", dir.toString());
		env.setStr("net.keystore.p12.file", "key/keystore.p12");
		String jks = dir.resolve("key/keystore.jks").toString();
		assertEquals(2, KeyStoreUtil.doConvertToJKS(env, "net.keystore", jks, "p12pass", "jkspass".toCharArray()));
		assertEquals(1, KeyStoreUtil.doConvertToJKS(env, "net.keystore", jks, "p12pass", "jkspass".toCharArray()));

		Certificate[][] chains = KeyStoreUtil.loadCertificate(jks, "jkspass");
		assertEquals(1, chains.length);
		assertEquals("sv.example.com", KeyStoreUtil.getCommonName((X509Certificate) chains[0][0]));
		assertTrue(KeyStoreUtil.dumpCertificateChain(chains, "tls: ").contains("tls:   Subject: CN=sv.example.com"));
	}
}
