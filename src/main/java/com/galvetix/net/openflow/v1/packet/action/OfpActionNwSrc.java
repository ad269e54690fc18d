/*
 * Sets the IP source address. compose passes OFPAT_SET_NW_SRC to the shared composeSub, and
 * dumpLine prints nw_src= in dotted decimal.
 */
package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionNwSrc extends OfpActionNwAddrBase
{
	//----------------
	// methods
	//----------------
	public OfpActionNwSrc()
	{
		super();
	}

	public OfpActionNwSrc(byte[] ip_addr)
	{
		// Keeps the caller's array itself; composeSub later reads its first four bytes.
		nw_addr = ip_addr;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_NW_SRC, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("nw_src=");
		if (nw_addr != null) {
			// As in the base dump, masking prints each byte as 0 to 255.
			sb.append(nw_addr[0] & 0xff)
					.append('.').append(nw_addr[1] & 0xff)
					.append('.').append(nw_addr[2] & 0xff)
					.append('.').append(nw_addr[3] & 0xff);
		}
	}
}
