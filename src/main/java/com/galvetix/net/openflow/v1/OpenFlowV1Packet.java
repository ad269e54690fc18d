package com.galvetix.net.openflow.v1;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.OpenFlowPacket;

/**
 * Parent of the OpenFlow 1.0 messages (Ofp*Packet). parse reads the body after the 8-byte header,
 * which the parser has already set into header.
 */
public abstract class OpenFlowV1Packet extends OpenFlowPacket {

	/**
	 * The size of the body that follows the header, as OpenFlowPacketParser steps over it after the
	 * header.
	 */
	@Override
	public int getSize() throws Exception {
		return header.length - OfpHeader.SIZE;
	}
}
