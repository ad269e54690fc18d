/*
 * Sets the IP destination address. compose passes OFPAT_SET_NW_DST to the shared composeSub, and
 * dumpLine prints nw_dst= in dotted decimal.
 */
package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionNwDst extends OfpActionNwAddrBase
{
	//----------------
	// methods
	//----------------
	public OfpActionNwDst()
	{
		super();
	}

	public OfpActionNwDst(byte[] ip_addr)
	{
		// Keeps the caller's array itself; composeSub later reads its first four bytes.
		nw_addr = ip_addr;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_NW_DST, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("nw_dst=");
		if (nw_addr != null) {
			// As in the base dump, masking prints each byte as 0 to 255.
			sb.append(nw_addr[0] & 0xff)
					.append('.').append(nw_addr[1] & 0xff)
					.append('.').append(nw_addr[2] & 0xff)
					.append('.').append(nw_addr[3] & 0xff);
		}
	}
}
