package com.galvetix.secure;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain. Used by the TLS client where the peer
 * is not to be verified (verifyPeer false).
 */
public class X509NoValidationManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client is accepted
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server is accepted
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
