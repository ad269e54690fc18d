/*
 * Stand-in for the jradius-client library (net.sourceforge.jradiusclient), which Maven Central
 * does not serve. Only the members that com.galvetix.net.radius calls.
 */
package net.sourceforge.jradiusclient;

/**
 * One RADIUS attribute (RFC 2865 section 5): type and value; on the wire type, length, value.
 */
public class RadiusAttribute {
	private final int type;
	private final byte[] value;

	public RadiusAttribute(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public byte[] getValue() {
		return value;
	}
}
