/*
 * Parses the fixed 20-byte part of a TCP header into ports, sequence and acknowledgement numbers,
 * data offset, flags and window, and records the payload start as the start index plus the data
 * offset; the end index is not consulted.
 */
package com.galvetix.net.openflow.protocols;

public class TcpHeader implements TransportLayerPayload {
	
	public int portSrc;
	public int portDst;
	public long numSequence;
	public long numAck;
	public byte offsetData;
	public int flags;
	public int sizeWindows;
	
	public int idxData = -1;

	@Override
	public void parse(byte[] b, int idxStart, int idxEnd) throws Exception {
		int idx = idxStart;
		portSrc = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		portDst = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		// The top byte is masked with 0xffL so the shift happens in long arithmetic and the 32-bit
		// value stays unsigned, e.g. four 0xff bytes read as 4294967295.
		numSequence = ((b[idx++] & 0xffL) << 24) | ((b[idx++] & 0xff) << 16) |
				((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		numAck = ((b[idx++] & 0xffL) << 24) | ((b[idx++] & 0xff) << 16) |
				((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		// Data offset in bytes: the high nibble counts 32-bit words, and >> 2 instead of >> 4
		// multiplies by four, so 0x50 gives 20; the largest value, 60, fits in a byte.
		offsetData = (byte) ((b[idx] & 0xf0) >> 2);
		// Flags take the low nibble of byte 12 and all of byte 13, 12 bits in total.
		flags =  ((b[idx++] & 0x0f) << 8) | (b[idx++] & 0xff);
		sizeWindows = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		idxData = idxStart + offsetData;
	}

	@Override
	public void dump(StringBuilder strb) throws Exception {
		strb.append("Source_port: ").append(portSrc).append("\r\n");
		strb.append("Destination_port: ").append(portDst).append("\r\n");
		strb.append("Seq_num: ").append(numSequence).append("\r\n");
		strb.append("Ack_num: ").append(numAck).append("\r\n");
		strb.append("Data_offset: ").append(offsetData).append("\r\n");
		strb.append("Flags: ").append(Integer.toHexString(flags)).append("\r\n");
		strb.append("Window_Size: ").append(sizeWindows).append("\r\n");
	}
	
	// impl. TransportLayerPayload
	
	public int getDataIndex() {
		return idxData;
	}

}
