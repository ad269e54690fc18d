/*
 * Checked exception for malformed authentication headers.
 */
package com.galvetix.net.sip.auth;

public class AuthorizationException extends Exception {
	public AuthorizationException(String _msg) {
		super(_msg);
	}
}
