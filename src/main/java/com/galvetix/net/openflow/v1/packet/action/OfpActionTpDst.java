package com.galvetix.net.openflow.v1.packet.action;

/**
 * Rewrites the TCP/UDP destination port, using action type OFPAT_SET_TP_DST.
 */
public class OfpActionTpDst extends OfpActionTpPortBase
{
	//----------------
	// methods
	//----------------
	public OfpActionTpDst()
	{
		super();
	}

	public OfpActionTpDst(int port)
	{
		tp_port = port;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_TP_DST, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("tp_dst=");
		sb.append(tp_port);
	}
}
