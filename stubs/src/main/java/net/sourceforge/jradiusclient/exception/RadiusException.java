/*
 * Stand-in for the jradius-client library (net.sourceforge.jradiusclient), which Maven Central
 * does not serve. Only the members that com.galvetix.net.radius calls.
 */
package net.sourceforge.jradiusclient.exception;

public class RadiusException extends Exception {
	private static final long serialVersionUID = 1L;

	public RadiusException(String message) {
		super(message);
	}
}
