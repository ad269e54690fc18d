package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.packet.OpenFlowErrorPacket;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 error message, type 1: 16-bit type, 16-bit code, then the data (at least 64 bytes
 * of the failed request).
 */
public class OfpErrorPacket
extends OpenFlowV1Packet
implements OpenFlowErrorPacket {

	public int		type	= 0;
	public int		code	= 0;
	public byte[]	data	= null;

	public static final String[]	OFPET_names = {
		"OFPET_HELLO_FAILED"			// 0
		,"OFPET_BAD_REQUEST"			// 1
		,"OFPET_BAD_ACTION"				// 2
		,"OFPET_FLOW_MOD_FAILED"		// 3
		,"OFPET_PORT_MOD_FAILED"		// 4
		,"OFPET_QUEUE_OP_FAILED"		// 5
	};

	@Override
	public void parse( byte[] buf, int idx ) throws Exception {
		type	= ((buf[ idx++ ] & 0xff) << 8) | (buf[ idx++ ] & 0xff);
		code	= ((buf[ idx++ ] & 0xff) << 8) | (buf[ idx++ ] & 0xff);
		int len = header.idxEnd - idx;
		if( len > 0 ) {
			data = new byte[ len ];
			System.arraycopy( buf, idx, data, 0, len );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int len = 12 + (data != null ? data.length : 0);
		byte[] buf = new byte[ len ];
		composeHeader( buf, 0, (byte)1, len );
		buf[ 8 ] = (byte)(type >> 8);
		buf[ 9 ] = (byte)type;
		buf[ 10 ] = (byte)(code >> 8);
		buf[ 11 ] = (byte)code;
		if( data != null ) {
			System.arraycopy( data, 0, buf, 12, data.length );
		}
		return	buf;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append( "type=" ).append( type );
		if( type >= 0 && type < OFPET_names.length ) {
			sb.append( " (" ).append( OFPET_names[ type ] ).append( ')' );
		}
		sb.append( " code=" ).append( code );
		return	sb.toString();
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( getMessage() ).append( "\r\n" );
		if( data != null ) {
			buf.append( "data[" ).append( data.length ).append( "]: " );
			buf.append( StrUtil.bytes2String( data, ':' ) ).append( "\r\n" );
		}
	}
}
