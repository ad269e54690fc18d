/*
 * Sets the 802.1q priority in an 8-byte action: the header, one priority byte and 3 padding bytes,
 * which neither parse nor compose touch.
 */
package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionVlanPcp extends OfpAction
{
	public static final int
			SIZE = 4 + 1 + 3
			;
	//----------------
	// variables
	//----------------
	public byte vlan_pcp = 0;

	//----------------
	// methods
	//----------------
	public OfpActionVlanPcp()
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
		// off points just past the header, so this is the first body byte.
		vlan_pcp = buf[off];
		// Padding 3
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_SET_VLAN_PCP, SIZE);
		off += 4;
		// Only the priority byte is written after the header; the 3 padding bytes keep whatever
		// buf held.
		buf[off] = vlan_pcp;
		// Padding 3
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("vlan_pcp: ");
		// The byte prints as a signed decimal number.
		sb.append(vlan_pcp);
		sb.append("\r\n");
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("vlan_pcp=");
		sb.append(vlan_pcp);
	}
}
