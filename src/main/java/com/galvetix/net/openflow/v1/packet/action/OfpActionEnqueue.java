/*
 * Enqueue action of 16 bytes: header, a 16-bit port, 6 pad bytes and a 32-bit queue id, all
 * big-endian. parse starts just past the header and compose writes the header first, so both skip
 * the same 6-byte gap before the queue id.
 */
package com.galvetix.net.openflow.v1.packet.action;

public class OfpActionEnqueue extends OfpAction
{
	public static final int
			// ofp_action_header + port + pad + queue_id
			SIZE = OfpActionHeader.SIZE + 2 + 6 + 4
			;
	//----------------
	// variables
	//----------------
	/**
	 *  - Port that queue belongs
	 */
	public int port = 0;
	/**
	 *  - ID of queue
	 */
	public long queue_id = 0;

	//----------------
	// methods
	//----------------
	public OfpActionEnqueue()
	{
		super();
	}

	@Override
	public int getSize() throws Exception
	{
		return SIZE;
	}

	/**
	 * The queue id is read as an unsigned 32-bit value into a long, so the bytes 80 00 00 01 give
	 * 2147483649 rather than a negative number.
	 */
	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Port
		port = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);

		// Pad
		off += 6;

		// Queue ID
		queue_id = (buf[off++] & 0x000000ffL)
				<< 24 | (buf[off++] & 0x000000ffL)
				<< 16 | (buf[off++] & 0x000000ffL)
				<< 8 | (buf[off++] & 0x000000ffL);
	}

	/**
	 * Only the low 16 bits of port and the low 32 bits of queue_id are written. The pad bytes are
	 * skipped, not zeroed, so they keep whatever buf already held.
	 */
	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		composeHeader(buf, off, OfpActionHeader.OFPAT_ENQUEUE, SIZE);
		off += 4;

		// Port
		buf[off++] = (byte) (port >> 8);
		buf[off++] = (byte) port;

		// Pad
		off += 6;

		// Queue ID
		buf[off++] = (byte) (int) (queue_id >> 24);
		buf[off++] = (byte) (int) (queue_id >> 16);
		buf[off++] = (byte) (int) (queue_id >> 8);
		buf[off++] = (byte) (int) queue_id;
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("port: ");
		sb.append(port);
		sb.append("\r\nqueue_id: ");
		sb.append(queue_id);
		sb.append("\r\n");
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("port=");
		sb.append(port);
		sb.append(" queue_id=");
		sb.append(queue_id);
	}
}
