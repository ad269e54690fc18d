package com.galvetix.secure;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.galvetix.common.Envrnmt;

/**
 * Key store helpers for the TLS transports: makes the JKS key store from a PKCS#12 file or
 * from a PEM key and certificate, loads and prints certificates.
 */
public class KeyStoreUtil {
	/** alias of the key entry made from a PEM key and certificate */
	public static final String ALIAS_PEM = "server";

	/**
	 * Makes the JKS key store fileJKS when it does not exist yet, from
	 * &lt;prefix&gt;.p12.file (password &lt;prefix&gt;.p12.password, else strDefaultPass) or from
	 * &lt;prefix&gt;.key.file and &lt;prefix&gt;.cert.file (PEM), all under path.work.
	 *
	 * @param env - settings
	 * @param prefix - prefix of the setting keys, e.g. "net.keystore"
	 * @param fileJKS - JKS file
	 * @param strDefaultPass - password of the PKCS#12 file when none is set
	 * @param pass - password of the JKS file and its keys
	 * @return 1: the JKS file exists already, 2: made from PKCS#12, 3: made from PEM,
	 *         0: no source found (nothing made)
	 */
	public static int doConvertToJKS(Envrnmt env, String prefix, String fileJKS, String strDefaultPass, char[] pass)
			throws Exception {
		if (fileJKS != null && new File(fileJKS).isFile()) {
			return 1;
		}
		String fileP12 = env.getFilePath("path.work", prefix + ".p12.file");
		if (fileP12 != null && new File(fileP12).isFile()) {
			String p12pass = env.getPassword(prefix + ".p12.password", strDefaultPass);
			char[] chP12 = p12pass != null ? p12pass.toCharArray() : pass;
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(fileP12)) {
				p12.load(in, chP12);
			}
			KeyStore jks = KeyStore.getInstance("JKS");
			jks.load(null, pass);
			for (Enumeration<String> en = p12.aliases(); en.hasMoreElements();) {
				String alias = en.nextElement();
				if (p12.isKeyEntry(alias)) {
					Key key = p12.getKey(alias, chP12);
					jks.setKeyEntry(alias, key, pass, p12.getCertificateChain(alias));
				} else {
					jks.setCertificateEntry(alias, p12.getCertificate(alias));
				}
			}
			store(jks, fileJKS, pass);
			return 2;
		}
		String fileKey = env.getFilePath("path.work", prefix + ".key.file");
		String fileCert = env.getFilePath("path.work", prefix + ".cert.file");
		if (fileKey != null && fileCert != null && new File(fileKey).isFile() && new File(fileCert).isFile()) {
			PrivateKey key = readPemPrivateKey(fileKey);
			Collection<? extends Certificate> certs;
			try (InputStream in = new FileInputStream(fileCert)) {
				certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			}
			KeyStore jks = KeyStore.getInstance("JKS");
			jks.load(null, pass);
			jks.setKeyEntry(ALIAS_PEM, key, pass, certs.toArray(new Certificate[0]));
			store(jks, fileJKS, pass);
			return 3;
		}
		return 0;
	}

	private static void store(KeyStore ks, String file, char[] pass) throws Exception {
		File f = new File(file);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, pass);
		}
	}

	/** unencrypted PEM key: "PRIVATE KEY" (PKCS#8) or "RSA PRIVATE KEY" (PKCS#1) */
	static PrivateKey readPemPrivateKey(String file) throws Exception {
		String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.US_ASCII);
		boolean pkcs1 = text.indexOf("-----BEGIN RSA PRIVATE KEY-----") >= 0;
		int begin = text.indexOf(pkcs1 ? "-----BEGIN RSA PRIVATE KEY-----" : "-----BEGIN PRIVATE KEY-----");
		if (begin < 0) {
			throw new Exception("no unencrypted private key in " + file);
		}
		begin = text.indexOf('\n', begin) + 1;
		int end = text.indexOf("-----END", begin);
		byte[] der = Base64.getMimeDecoder().decode(text.substring(begin, end));
		if (pkcs1) {
			der = wrapPkcs1(der);
		}
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
		Exception last = null;
		for (String alg : new String[]{"RSA", "EC", "DSA"}) {
			try {
				return KeyFactory.getInstance(alg).generatePrivate(spec);
			} catch (Exception e) {
				last = e;
			}
		}
		throw last;
	}

	/** PKCS#1 RSA key into a PKCS#8 structure */
	private static byte[] wrapPkcs1(byte[] pkcs1) {
		byte[] algId = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
		byte[] version = {0x02, 0x01, 0x00};
		byte[] octet = derHeader(0x04, pkcs1.length);
		int bodyLen = version.length + algId.length + octet.length + pkcs1.length;
		byte[] seq = derHeader(0x30, bodyLen);
		byte[] out = new byte[seq.length + bodyLen];
		int p = 0;
		for (byte[] part : new byte[][]{seq, version, algId, octet, pkcs1}) {
			System.arraycopy(part, 0, out, p, part.length);
			p += part.length;
		}
		return out;
	}

	private static byte[] derHeader(int tag, int len) {
		if (len < 0x80) return new byte[]{(byte)tag, (byte)len};
		if (len < 0x100) return new byte[]{(byte)tag, (byte)0x81, (byte)len};
		if (len < 0x10000) return new byte[]{(byte)tag, (byte)0x82, (byte)(len >> 8), (byte)len};
		return new byte[]{(byte)tag, (byte)0x83, (byte)(len >> 16), (byte)(len >> 8), (byte)len};
	}

	/**
	 * @param fileJKS - JKS file
	 * @param password - its password
	 * @return the certificate chain of every entry
	 */
	public static Certificate[][] loadCertificate(String fileJKS, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(fileJKS)) {
			ks.load(in, password != null ? password.toCharArray() : null);
		}
		ArrayList<Certificate[]> list = new ArrayList<Certificate[]>();
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			String alias = en.nextElement();
			Certificate[] chain = ks.getCertificateChain(alias);
			if (chain == null && ks.getCertificate(alias) != null) {
				chain = new Certificate[]{ks.getCertificate(alias)};
			}
			if (chain != null) {
				list.add(chain);
			}
		}
		return list.toArray(new Certificate[0][]);
	}

	public static String dumpCertificateChain(Certificate[][] chains) {
		return dumpCertificateChain(chains, "");
	}

	/** every chain, each line starting with prefix */
	public static String dumpCertificateChain(Certificate[][] chains, String prefix) {
		StringBuilder sb = new StringBuilder();
		if (chains == null) {
			return sb.toString();
		}
		for (int i = 0; i < chains.length; i++) {
			sb.append(prefix).append("Chain-").append(i + 1).append("\r\n");
			sb.append(dumpCertificates(chains[i], prefix));
		}
		return sb.toString();
	}

	public static String dumpCertificates(Certificate[] certs) {
		return dumpCertificates(certs, "");
	}

	/** subject, issuer, serial number and validity of each certificate, lines starting with prefix */
	public static String dumpCertificates(Certificate[] certs, String prefix) {
		StringBuilder sb = new StringBuilder();
		if (certs == null) {
			return sb.toString();
		}
		for (int i = 0; i < certs.length; i++) {
			sb.append(prefix).append("Certificate-").append(i + 1).append(": ").append(certs[i].getType()).append("\r\n");
			if (certs[i] instanceof X509Certificate) {
				X509Certificate x = (X509Certificate) certs[i];
				sb.append(prefix).append("  Subject: ").append(x.getSubjectX500Principal().getName()).append("\r\n");
				sb.append(prefix).append("  Issuer: ").append(x.getIssuerX500Principal().getName()).append("\r\n");
				sb.append(prefix).append("  Serial: ").append(x.getSerialNumber().toString(16)).append("\r\n");
				sb.append(prefix).append("  Valid: ").append(x.getNotBefore()).append(" - ").append(x.getNotAfter()).append("\r\n");
				sb.append(prefix).append("  Signature: ").append(x.getSigAlgName()).append("\r\n");
			}
		}
		return sb.toString();
	}

	/** CN of the subject, or null */
	public static String getCommonName(X509Certificate cert) {
		try {
			LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
			for (Rdn rdn : name.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
