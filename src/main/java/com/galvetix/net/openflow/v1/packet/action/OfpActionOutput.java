/*
 * Output action of 8 bytes: the header, then a 16-bit port and a 16-bit max_len, both big-endian.
 * parse reads the two fields starting just past the header, compose writes header and fields, and
 * the dumps render the port through OfpPort.portToString.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.net.openflow.v1.packet.common.OfpPort;

public class OfpActionOutput extends OfpAction
{
	public static final int
			// ofp_action_header + port + max_len
			SIZE = 4 + 2 + 2
			;
	//----------------
	// variables
	//----------------
	public int port = 0;
	/**
	 * Maximum number of bytes to send, carried as 16 bits; compose writes only its low 16 bits.
	 */
	public int max_len = 0;

	//----------------
	// methods
	//----------------
	public OfpActionOutput()
	{
		super();
	}

	/**
	 * max_len stays 0 with this constructor.
	 */
	public OfpActionOutput(int port)
	{
		this.port = port;
	}

	public OfpActionOutput(int port, int max_len)
	{
		this.port = port;
		this.max_len = max_len;
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	/**
	 * Both fields are read as unsigned 16-bit values, so the port bytes ff fd give 65533.
	 */
	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Port
		port = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);

		// Max length
		max_len = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_OUTPUT, SIZE);
		// The header is 4 bytes, so port lands at bytes 4 to 5 and max_len at bytes 6 to 7.
		off += 4;

		// Port
		buf[off++] = (byte) (port >> 8);
		buf[off++] = (byte) port;

		// Max length
		buf[off++] = (byte) (max_len >> 8);
		buf[off++] = (byte) max_len;
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("port: ");
		OfpPort.portToString(port, sb);
		sb.append("\r\nmax_len: ");
		sb.append(max_len);
		sb.append("\r\n");
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("port=");
		OfpPort.portToString(port, sb);
		// max_len only matters for output to the controller port (0xfffd)
		if (port == 65533) {
			sb.append(" max_len=");
			sb.append(max_len);
		}
	}
}
