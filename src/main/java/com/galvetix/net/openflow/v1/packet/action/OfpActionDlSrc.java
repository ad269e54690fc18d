/*
 * Sets the Ethernet source address: compose passes OFPAT_SET_DL_SRC to the shared composeSub, and
 * dumpLine prints dl_src= followed by the colon-separated bytes.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.str.StrUtil;

public class OfpActionDlSrc extends OfpActionDlAddrBase
{
	//----------------
	// methods
	//----------------
	public OfpActionDlSrc()
	{
		super();
	}

	public OfpActionDlSrc(byte[] mac_addr)
	{
		// Keeps the caller's array itself; composeSub later reads its first six bytes.
		dl_addr = mac_addr;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_DL_SRC, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("dl_src=");
		if (dl_addr != null) {
			sb.append(StrUtil.bytes2String(dl_addr, ':'));
		}
	}
}
