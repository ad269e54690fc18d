/*
 * Shared body for the two IP-address actions. Subclasses pass their action type to composeSub,
 * while parse, getSize and dump are common to both. The 8-byte layout is the 4-byte header
 * followed by a 4-byte address.
 */
package com.galvetix.net.openflow.v1.packet.action;

/**
 * Not to be used
 */
public abstract class OfpActionNwAddrBase extends OfpAction
{
	public static final int
			SIZE = 4 + 4
			;
	//----------------
	// variables
	//----------------
	/**
	 *  - IP address
	 */
	public byte[] nw_addr = null;

	//----------------
	// methods
	//----------------
	public OfpActionNwAddrBase()
	{
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	/**
	 * parsing action without type and length
	 */
	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Network address
		nw_addr = new byte[4];
		// off already points past the header, so these are bytes 4 to 7 of the action, in network
		// order.
		nw_addr[0] = buf[off++];
		nw_addr[1] = buf[off++];
		nw_addr[2] = buf[off++];
		nw_addr[3] = buf[off++];
	}


	/**
	 * composing action including type and length
	 */
	public void composeSub(int actionType, byte[] buf, int off) throws Exception
	{
		// Header
		super.composeHeader(buf, off, actionType, SIZE);
		// The address fills the remaining 4 bytes of SIZE; no padding follows.
		off += 4;

		// Network address
		if (nw_addr != null) {
			buf[off++] = nw_addr[0];
			buf[off++] = nw_addr[1];
			buf[off++] = nw_addr[2];
			buf[off++] = nw_addr[3];
		} else {
			// With no address set, zeros are written, so the wire carries 0.0.0.0.
			buf[off++] = 0;
			buf[off++] = 0;
			buf[off++] = 0;
			buf[off++] = 0;
		}
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("nw_addr: ");
		if (nw_addr != null) {
			// Masking with 0xff turns signed bytes into 0 to 255, so {-64, -88, 1, 1} prints as
			// 192.168.1.1.
			sb.append(nw_addr[0] & 0xff)
					.append('.').append(nw_addr[1] & 0xff)
					.append('.').append(nw_addr[2] & 0xff)
					.append('.').append(nw_addr[3] & 0xff);
		}
		sb.append("\r\n");
	}
}
