/*
 * Keeps an action of unrecognised type as raw bytes, so it can be dumped and written back
 * unchanged.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.str.StrUtil;

public class OfpActionUnknown extends OfpAction
{
	//----------------
	// variables
	//----------------
	/**
	 * In case action specified unknown for this parser, store binary data here
	 */
	public byte[] data = null;

	//----------------
	// methods
	//----------------
	public OfpActionUnknown()
	{
		super();
	}

	@Override
	public int getSize() throws Exception
	{
		// Before parse, data is null, so the parser's length check sees only the 4-byte header
		// size.
		if (data != null) {
			return OfpActionHeader.SIZE + data.length;
		} else {
			return OfpActionHeader.SIZE;
		}
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Action except header
		if (header.len > OfpActionHeader.SIZE) {
			// With len 12, for example, 8 body bytes are copied and getSize then returns 12.
			int size = header.len - OfpActionHeader.SIZE;

			data = new byte[size];
			System.arraycopy(buf, off, data, 0, size);
		} else {
			data = null;
		}
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		// A header is required because the type cannot be derived otherwise. It is set by
		// OfpActionParser before parse.
		if (header != null) {
			header.compose(buf, off);
			off += 4;
		} else {
			throw new OpenFlowException("No header for Unknown Action Type");
		}
		if (data != null) {
			System.arraycopy(data, 0, buf, off, data.length);
		}
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		if (data != null) {
			// The leading line break separates the data from the header lines that dumpActions
			// prints just before.
			sb.append("\r\ndata[").append(data.length).append("]: ").append(StrUtil.bytes2String(data, ':'));
		}
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		if (data != null) {
			sb.append("data[").append(data.length).append("]: ").append(StrUtil.bytes2String(data, ':'));
		}
	}
}
