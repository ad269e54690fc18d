/*
 * Builds the hello message as a bare 8-byte header with message type 0, and ignores any body on
 * parse. Implementing OpenFlowHelloPacket lets it be handled through that interface.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.packet.OpenFlowHelloPacket;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;

public class OfpHelloPacket
extends OpenFlowV1Packet
implements OpenFlowHelloPacket {

	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
	}

	@Override
	public byte[] compose() throws Exception {
		byte[] data = new byte[ 8 ];
		composeHeader( data, 0, (byte)0, 8 );
		return	data;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
}
