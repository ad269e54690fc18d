package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;

/**
 * OpenFlow 1.0 barrier request: only the 8-byte header with type 18 (OFPT_BARRIER_REQUEST).
 */
public class OfpBarrierRequestPacket extends OpenFlowV1Packet {

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
	}

	@Override
	public byte[] compose() throws Exception {
		byte[] data = new byte[ 8 ];
		composeHeader( data, 0, (byte)18, 8 );
		return	data;
	}
}
