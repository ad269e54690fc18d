/*
 * Composes a get-config reply by passing message type 8 to composeSub; all other behaviour comes
 * from OfpConfigPacketBase.
 */
package com.galvetix.net.openflow.v1.packet;

public class OfpGetConfigReplyPacket extends OfpConfigPacketBase {

	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public byte[] compose() throws Exception {
		return	composeSub( (byte)8 );
	}


	//////////////////////////////////////////////////
	/////////////////////////////////////////////////
}
