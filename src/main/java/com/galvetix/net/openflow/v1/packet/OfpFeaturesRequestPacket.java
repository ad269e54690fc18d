/*
 * Builds the features request, which is only the 8-byte common header with message type 5 and
 * length 8; parse reads nothing because the message has no body.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;

public class OfpFeaturesRequestPacket extends OpenFlowV1Packet {

	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
	}

	@Override
	public byte[] compose() throws Exception {
		byte[] data = new byte[ 8 ];
		composeHeader( data, 0, (byte)5, 8 );
		return	data;
	}

}
