package com.galvetix.net.openflow.v1.packet.action;

/**
 * Header-only action of 8 bytes (header plus padding) with no body, so parse and dump have nothing to read or print.
 */
public class OfpActionStripVlan extends OfpAction
{
	//----------------
	// methods
	//----------------
	public OfpActionStripVlan()
	{
		super();
	}

	@Override
	public int getSize() throws Exception
	{
		return 8;
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_STRIP_VLAN, 8);
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("strip_vlan");
	}
}
