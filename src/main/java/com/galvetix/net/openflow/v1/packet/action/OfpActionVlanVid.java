package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionVlanVid extends OfpAction
{
	/**
	 * Header 4 + vid 2 + padding 2 = 8 bytes.
	 */
	public static final int
			SIZE = 4 + 2 + 2
			;
	//----------------
	// variables
	//----------------
	public int vlan_vid = 0;

	//----------------
	// methods
	//----------------
	public OfpActionVlanVid()
	{
		super();
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		vlan_vid = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);
		// Padding 2
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_SET_VLAN_VID, SIZE);
		off += 4;
		buf[off++] = (byte) (vlan_vid >> 8);
		buf[off++] = (byte) vlan_vid;
		// Padding 2
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("vlan_vid: ");
		sb.append(vlan_vid);
		sb.append("\r\n");
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("vlan_vid=");
		sb.append(vlan_vid);
	}
}
