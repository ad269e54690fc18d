/*
 * Sets the IP type-of-service byte in an 8-byte action: the header, one ToS byte and 3 padding
 * bytes, which compose leaves unwritten.
 */
package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionNwTos extends OfpAction
{
	public static final int
			SIZE = 4 + 1 + 3
			;
	//----------------
	// variables
	//----------------
	public byte nw_tos = 0;

	//----------------
	// methods
	//----------------
	public OfpActionNwTos()
	{
		super();
	}

	public OfpActionNwTos(byte tos)
	{
		nw_tos = tos;
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Type of service
		nw_tos = (byte) (buf[off] & 0xff);
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_SET_NW_TOS, SIZE);
		off += 4;

		// Type of service
		buf[off++] = (byte) (nw_tos & 0xff);
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		// Formatting a byte with %02x prints it unsigned, so (byte) 0xb8 shows as 0xb8 and not as
		// a negative value.
		sb.append(String.format("nw_tos: 0x%02x\r\n", nw_tos));
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append(String.format("nw_tos=0x%02x", nw_tos));
	}
}
