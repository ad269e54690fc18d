/*
 * Abstract base for OpenFlow messages, where subclasses implement parse and compose. Messages read
 * from one buffer are chained through packetNext, and the header supplies each message's size and
 * the first part of its dump.
 */
package com.galvetix.net.openflow;

import com.galvetix.common.MathUtil;
import com.galvetix.net.openflow.handler.OpenFlowHandlerPlugin;
import com.galvetix.net.openflow.protocols.RawAddrPort;

public abstract class OpenFlowPacket {
	public OpenFlowPacket packetNext = null;
	public OfpHeader header = null;
	public long xidCompose = 0;

	public long lenReplyProcess = 0;

	//necessary for controller
	// internal plgHandler to identify the object
	public OpenFlowHandlerPlugin plgHandler = null;
	public RawAddrPort rapPlugin = null;

	abstract public void parse(byte[] data, int idx) throws Exception;
	abstract public byte[] compose() throws Exception;

	/**
	 * Needs the header to be set, and returns its length field, which counts the eight header
	 * bytes.
	 */
	public int getSize() throws Exception {
		return header.length;
	}

	public OpenFlowPacket() {
	}

	/**
	 * The header is built only on the first call, with version 1 and either xidCompose or a random
	 * id from 0 to 16777215. Later calls write that same header again and ignore the type and len
	 * they are given.
	 */
	public void composeHeader(byte[] data, int idx, byte type, int len) throws Exception {
		if (header == null) {
			header = new OfpHeader();
			header.version = 1;
			header.type = type;
			header.length = len;
			if (xidCompose != 0) {
				header.xid = xidCompose;
			} else {
				header.xid = MathUtil.rand() & 0xFFFFFF;
			}
		}

		header.compose(data, idx);
	}
	
	/**
	 * Fails when neither parse nor composeHeader has created a header.
	 */
	public void dump(StringBuilder txt) throws Exception {
		if (header == null) {
			throw (new OpenFlowException("OfpHeader object is not created yet."));
		}
		txt.append("[class-packet]: ").append(getClass().getName()).append("\r\n"
		   + "<header>").append("--------------------").append("\r\n");
		header.dump(txt);
		txt.append("</header>").append("-------------------").append("\r\n");
	}
}
