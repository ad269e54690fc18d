/*
 * Parses an ICMP header: type, code and checksum in every case, plus identifier and sequence for
 * echo messages, and records where the message body starts and how many bytes it has up to the end
 * index.
 */
package com.galvetix.net.openflow.protocols;

public class IcmpHeader implements TransportLayerPayload {
	public static final int SIZE = 8;
	
	public byte type = 0x00;
	public byte code = 0x00;
	public int checksum = -1;
	public int identifier = -1;
	public int sequence = -1;
	public int idxData = -1;
	public int lenData = 0;

	@Override
	public void parse(byte[] b, int idxStart, int idxEnd) throws Exception {
		int idx = idxStart;
		// The body index is fixed at 8 bytes past the start whatever the type.
		idxData = idxStart + SIZE;
		type = b[idx++];
		code = b[idx++];
		checksum = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		
		// Types 0 and 8 are echo reply and echo request, whose second word holds identifier and
		// sequence; for other types both keep their previous values, -1 on a fresh object.
		if (type == 0x00 || type == 0x08) {
			identifier = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
			sequence = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		}
		
		// lenData stays unchanged, 0 on a fresh object, when the end index does not pass the body
		// start.
		if (idxEnd  > idxData)
			lenData = idxEnd - idxData;
	}

	@Override
	public void dump(StringBuilder strb) throws Exception {
		strb.append("Type: ").append(type).append("\r\n");
		strb.append("Code: ").append(code).append("\r\n");
		strb.append("Checksum: 0x").append(Integer.toHexString(checksum));
		if (type == 0x00 || type == 0x08) {
			strb.append("\r\n");
			strb.append("Identifier: 0x").append(Integer.toHexString(identifier)).append("\r\n");
			strb.append("Sequence: 0x").append(Integer.toHexString(sequence));
		}
		strb.append("\r\n");
		strb.append("Payload: ").append(lenData).append(" byte\r\n");
	}
	
	// impl. TransportLayerPayload
	
	@Override
	public int getDataIndex() {
		return idxData;
	}

}
