/*
 * Reads and writes the fixed eight-byte header that starts each OpenFlow message: one byte of
 * version, one byte of type, a big-endian 16-bit length and a big-endian 32-bit transaction id.
 */
package com.galvetix.net.openflow;

public class OfpHeader {
	final public static int SIZE = 8;
	public byte version;
	public byte type;
	public int length;
	public long xid;

	//internal
	public int idxBegin;
	public int idxEnd;

	public OfpHeader() {
	}

	public void parse(byte[] data, int idx) throws Exception {
		version = data[idx++];
		type = data[idx++];
		length = ((data[idx++] & 0xFF) << 8) | (data[idx++] & 0xFF);
		// By now idx has moved past four bytes, so subtracting 4 gives the header's first byte,
		// and idxEnd adds the length measured from there.
		idxBegin = idx - 4;
 		idxEnd = idxBegin + length; // used specially
		// The 0xFFL mask widens the top byte to long, so an xid such as 0xFFFFFFFF stays positive
		// rather than sign-extending.
		xid = ((data[idx++] & 0xFFL) << 24) | ((data[idx++] & 0xFF) << 16) | ((data[idx++] & 0xFF) << 8) | (data[idx++] & 0xFF);
	}

	public void compose(byte[] data, int idx) throws Exception {
		// Writes the same layout that parse reads, keeping only the low 16 bits of length and the
		// low 32 bits of xid.
		data[idx++] = version;
		data[idx++] = type;
		data[idx++] = (byte)(length >> 8);
		data[idx++] = (byte)length;
		data[idx++] = (byte)(xid >> 24);
		data[idx++] = (byte)(xid >> 16);
		data[idx++] = (byte)(xid >> 8);
		data[idx++] = (byte)xid;
	}

	public void dump(StringBuilder txt) throws Exception {
		txt.append("version: " ).append(version)
		   .append("\r\n"
		   + "type: " ).append(type).append(" (").append(OpenFlowPacketParser.typeName(version, type)).append(")\r\n"
		   + "length: ").append(length).append("\r\n"
		   + "xid: ").append(xid).append(" (0x").append(Long.toHexString(xid)).append(")\r\n");
	}

}
