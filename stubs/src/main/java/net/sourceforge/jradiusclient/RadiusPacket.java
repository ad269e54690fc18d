/*
 * Stand-in for the jradius-client library (net.sourceforge.jradiusclient), which Maven Central
 * does not serve. Only the members that com.galvetix.net.radius calls.
 */
package net.sourceforge.jradiusclient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RADIUS packet (RFC 2865/2866): code, identifier and attributes in the order they were set.
 * Several attributes of one type (e.g. Vendor-Specific) are all kept.
 */
public class RadiusPacket {
	private static int nextIdentifier = (int) (System.nanoTime() & 0xff);

	private final int type;
	private final int identifier;
	private final List<RadiusAttribute> attributes = new ArrayList<>();

	public RadiusPacket(int type) {
		this.type = type;
		synchronized (RadiusPacket.class) {
			identifier = nextIdentifier;
			nextIdentifier = (nextIdentifier + 1) & 0xff;
		}
	}

	RadiusPacket(int type, int identifier) {
		this.type = type;
		this.identifier = identifier;
	}

	public void setAttribute(RadiusAttribute attr) {
		attributes.add(attr);
	}

	/** The first attribute of that type, or null. */
	public RadiusAttribute getAttribute(int attrType) {
		for (RadiusAttribute a : attributes) {
			if (a.getType() == attrType) return a;
		}
		return null;
	}

	public Collection<RadiusAttribute> getAttributes() {
		return attributes;
	}

	public byte getPacketType() {
		return (byte) type;
	}

	public int getPacketIdentifier() {
		return identifier;
	}

	/** The attributes on the wire; a value over 253 bytes is an error. */
	byte[] encodeAttributes() throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RadiusAttribute a : attributes) {
			byte[] v = a.getValue();
			if (v.length > 253) throw new java.io.IOException("attribute " + a.getType() + " too long");
			out.write(a.getType());
			out.write(v.length + 2);
			out.write(v);
		}
		return out.toByteArray();
	}
}
