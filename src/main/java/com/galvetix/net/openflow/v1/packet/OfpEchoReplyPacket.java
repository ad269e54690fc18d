package com.galvetix.net.openflow.v1.packet;

/**
 * OpenFlow 1.0 echo reply, type 3; the same layout as the request.
 */
public class OfpEchoReplyPacket extends OfpEchoRequestPacket {

	@Override
	protected byte getType() {
		return	3;
	}
}
