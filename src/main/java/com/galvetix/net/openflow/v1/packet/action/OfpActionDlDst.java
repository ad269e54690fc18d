/*
 * Sets the Ethernet destination address: compose passes OFPAT_SET_DL_DST to the shared composeSub,
 * and dumpLine prints dl_dst= followed by the colon-separated bytes.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.str.StrUtil;

public class OfpActionDlDst extends OfpActionDlAddrBase
{
	//----------------
	// methods
	//----------------
	public OfpActionDlDst()
	{
		super();
	}

	public OfpActionDlDst(byte[] mac_addr)
	{
		// Keeps the caller's array itself; composeSub later reads its first six bytes.
		dl_addr = mac_addr;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_DL_DST, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("dl_dst=");
		if (dl_addr != null) {
			sb.append(StrUtil.bytes2String(dl_addr, ':'));
		}
	}
}
