/*
 * Parses the 8-byte UDP header into its four 16-bit fields and records that the payload starts
 * right after it.
 */
package com.galvetix.net.openflow.protocols;

public class UdpHeader implements TransportLayerPayload {
	public static final int SIZE = 8;
	
	public int portSrc;
	public int portDst;
	public int length;
	public int checksum;
	
	public int idxData = -1;

	@Override
	public void parse(byte[] b, int idxStart, int idxEnd) throws Exception {
		int idx = idxStart;
		portSrc = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		portDst = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		length  = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		checksum = ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		
		// idx has advanced exactly 8 bytes, so the payload index is idxStart + SIZE; the end index
		// is not consulted.
		this.idxData = idx;
	}

	@Override
	public void dump(StringBuilder strb) throws Exception {
		strb.append("Source_port: ").append(portSrc).append("\r\n");
		strb.append("Destination_port: ").append(portDst).append("\r\n");
		strb.append("Length: ").append(length).append("\r\n");
		strb.append("Checksum: 0x").append(Integer.toHexString(checksum)).append("\r\n");
	}

	// impl. TransportLayerPayload
	
	public int getDataIndex() {
		return idxData;
	}

}
