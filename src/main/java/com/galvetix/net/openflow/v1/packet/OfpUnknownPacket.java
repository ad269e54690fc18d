package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.str.StrUtil;

/**
 * A message whose type has no class of its own (e.g. OFPT_SET_CONFIG, OFPT_PORT_STATUS,
 * OFPT_BARRIER_REPLY). The body is kept as raw bytes and composed back with the parsed header.
 */
public class OfpUnknownPacket extends OpenFlowV1Packet {

	public byte[]	body	= null;

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		int len = header.idxEnd - idx;
		if( len > 0 ) {
			body = new byte[ len ];
			System.arraycopy( data, idx, body, 0, len );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int len = 8 + (body != null ? body.length : 0);
		byte[] data = new byte[ len ];
		composeHeader( data, 0, header.type, len );
		if( body != null ) {
			System.arraycopy( body, 0, data, 8, body.length );
		}
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		if( body != null ) {
			buf.append( "data[" ).append( body.length ).append( "]: " );
			buf.append( StrUtil.bytes2String( body, ':' ) ).append( "\r\n" );
		}
	}
}
