package com.galvetix.net.openflow.v1.packet.action;

/**
 * Rewrites the TCP/UDP source port, using action type OFPAT_SET_TP_SRC.
 */
public class OfpActionTpSrc extends OfpActionTpPortBase
{
	//----------------
	// methods
	//----------------
	public OfpActionTpSrc()
	{
		super();
	}

	public OfpActionTpSrc(int port)
	{
		tp_port = port;
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeSub(OfpActionHeader.OFPAT_SET_TP_SRC, buf, off);
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("tp_src=");
		sb.append(tp_port);
	}
}
