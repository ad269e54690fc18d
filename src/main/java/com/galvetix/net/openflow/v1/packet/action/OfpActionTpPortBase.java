package com.galvetix.net.openflow.v1.packet.action;

/**
 * Not to be used
 */
public abstract class OfpActionTpPortBase extends OfpAction
{
	/**
	 * Header 4 + port 2 + padding 2 = 8 bytes.
	 */
	public static final int
			SIZE = 4 + 2 + 2
			;
	//----------------
	// variables
	//----------------
	public int tp_port = 0;

	//----------------
	// methods
	//----------------
	public OfpActionTpPortBase()
	{
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	/**
	 * parsing action without type and length
	 */
	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// TCP/UDP port
		tp_port = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);

		// Padding 2
	}

	/**
	 * composing action including type and length
	 */
	public void composeSub(int actionType, byte[] buf, int off) throws Exception
	{

		// Header
		super.composeHeader(buf, off, actionType, SIZE);
		off += 4;

		// TCP/UDP port
		buf[off++] = (byte) (tp_port >> 8);
		// Only the low 16 bits of tp_port are sent. The two padding bytes after it are left as
		// they are in buf.
		buf[off++] = (byte) tp_port;

		// Padding 2
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("tp_port: ");
		sb.append(tp_port);
		sb.append("\r\n");
	}
}
