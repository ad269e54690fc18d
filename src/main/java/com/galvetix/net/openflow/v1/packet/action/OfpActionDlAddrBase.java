/*
 * Shared body for the two Ethernet-address actions. Subclasses pass their action type to
 * composeSub, while parse, getSize and dump are common to both. The 16-byte layout is the 4-byte
 * header, a 6-byte MAC address, then 6 bytes that neither parse nor composeSub touch.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.str.StrUtil;

/**
 * Not to be used
 */
public abstract class OfpActionDlAddrBase extends OfpAction
{
	public static final int
			SIZE = 4 + 6 + 6
			;
	//----------------
	// variables
	//----------------
	public byte[] dl_addr = null;

	//----------------
	// methods
	//----------------
	public OfpActionDlAddrBase()
	{
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		int mac_length = 6;

		// Mac Address
		dl_addr = new byte[mac_length];
		// off already points past the header, because OfpActionParser calls parse with start +
		// OfpActionHeader.SIZE.
		dl_addr[0] = buf[off++];
		dl_addr[1] = buf[off++];
		dl_addr[2] = buf[off++];
		dl_addr[3] = buf[off++];
		dl_addr[4] = buf[off++];
		dl_addr[5] = buf[off++];
	}

	public void composeSub(int actionType, byte[] buf, int off) throws Exception
	{
		int length = 6;

		// Header
		super.composeHeader(buf, off, actionType, SIZE);
		// composeHeader keeps a header that is already set, so an action read by the parser is
		// written back with its parsed type and len rather than actionType and SIZE.
		off += 4;

		// Mac Address
		if (dl_addr != null) {
			buf[off++] = dl_addr[0];
			buf[off++] = dl_addr[1];
			buf[off++] = dl_addr[2];
			buf[off++] = dl_addr[3];
			buf[off++] = dl_addr[4];
			buf[off++] = dl_addr[5];
		} else {
			// With no address set, six zero bytes are written, so the wire carries
			// 00:00:00:00:00:00.
			for (int i = 0; i < length; i++) {
				buf[off++] = 0;
			}
		}
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("dl_addr: ");
		if (dl_addr != null) {
			sb.append(StrUtil.bytes2String(dl_addr, ':'));
		}
		sb.append("\r\n");
	}
}
