/*
 * Parses and serializes one attribute as a four-byte header of big-endian type and length followed
 * by its value. The constructor reads the header, then picks the value class by type: AttrAddress
 * for the four address types, AttrChgRequest for a change request, and plain AttrValue for any
 * other type. The chosen value then parses itself from offset + 4. getData writes the header and
 * hands the body to the value at the same offset, and dump prints the type in hex followed by the
 * value's dump.
 */
package com.galvetix.net.stun;

public class Attribute {

	public static final short AT_MAPPED_ADDRESS = 0x0001;
	public static final short AT_RESPONSE_ADDRESS = 0x0002;
	public static final short AT_CHANGE_REQUEST = 0x0003;
	public static final short AT_SOURCE_ADDRESS = 0x0004;
	public static final short AT_CHANGED_ADDRESS = 0x0005;
	public static final short AT_USERNAME = 0x0006;
	public static final short AT_PASSWORD = 0x0007;
	public static final short AT_MESSAGE_INTEGRITY = 0x0008;
	public static final short AT_ERROR_CODE = 0x0009;
	public static final short AT_UNKNOWN_ATTRIBUTES = 0x000A;
	public static final short AT_REFLECTED_FROM = 0x000B;

	public short type = 0;
	public short length = 0;
	public AttrValue value = null;

	public Attribute(byte[] buffer, int offset) throws Exception {
		type = (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
		// length stays a signed short here; STUNpacket's parser masks it with 0xFFFF when stepping
		// to the next attribute.
		length = (short) (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
		if (type == AT_MAPPED_ADDRESS || type == AT_RESPONSE_ADDRESS
				|| type == AT_CHANGED_ADDRESS || type == AT_SOURCE_ADDRESS) {
			value = new AttrAddress();
		} else if (type == AT_CHANGE_REQUEST) {
			value = new AttrChgRequest();
		} else {
			value = new AttrValue();
		}
		value.setData(buffer, offset + 4);
	}

	public void getData(byte[] attrBuffer, int offset) {
		attrBuffer[offset] = (byte) ((type >> 8) & 0xFF);
		attrBuffer[offset + 1] = (byte) (type & 0xFF);
		attrBuffer[offset + 2] = (byte) ((length >> 8) & 0xFF);
		attrBuffer[offset + 3] = (byte) (length & 0xFF);
		value.getData(attrBuffer, offset + 4);
	}

	public String dump() {
		StringBuilder sb = new StringBuilder("--------------------------------\n");
		sb.append("attr-type = 0x0");
		sb.append(Integer.toHexString(type));
		sb.append('\n');
		sb.append(value.dump());
		return sb.toString();
	}
}
