package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;

/**
 * The switch configuration body shared by get-config reply and set-config: 16-bit flags and
 * 16-bit miss_send_len, 12 bytes with the header.
 */
public abstract class OfpConfigPacketBase extends OpenFlowV1Packet {

	public int		flags			= 0;
	public int		miss_send_len	= 128;

	public static final int		SIZE	= 12;

	public static final String[]	OFPC_FRAG_names = {
		"OFPC_FRAG_NORMAL"		// 0
		,"OFPC_FRAG_DROP"		// 1
		,"OFPC_FRAG_REASM"		// 2
	};

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		flags			= ((data[ idx++ ] & 0xff) << 8) | (data[ idx++ ] & 0xff);
		miss_send_len	= ((data[ idx++ ] & 0xff) << 8) | (data[ idx++ ] & 0xff);
	}

	protected byte[] composeSub( byte type ) throws Exception {
		byte[] data = new byte[ SIZE ];
		composeHeader( data, 0, type, SIZE );
		data[ 8 ] = (byte)(flags >> 8);
		data[ 9 ] = (byte)flags;
		data[ 10 ] = (byte)(miss_send_len >> 8);
		data[ 11 ] = (byte)miss_send_len;
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "flags: " ).append( flags );
		if( (flags & 3) < OFPC_FRAG_names.length ) {
			buf.append( " (" ).append( OFPC_FRAG_names[ flags & 3 ] ).append( ')' );
		}
		buf.append( "\r\nmiss_send_len: " ).append( miss_send_len ).append( "\r\n" );
	}
}
