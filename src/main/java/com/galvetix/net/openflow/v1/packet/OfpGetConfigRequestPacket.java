/*
 * Builds the get-config request, which is only the 8-byte common header with message type 7 and
 * length 8; parse reads nothing because the message has no body.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;

public class OfpGetConfigRequestPacket extends OpenFlowV1Packet {

	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
	}

	@Override
	public byte[] compose() throws Exception {
		byte[] data = new byte[ 8 ];
		composeHeader( data, 0, (byte)7, 8 );
		return	data;
	}

}
