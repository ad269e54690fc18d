package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.common.OfpPhyPort;
import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 features reply, type 6: 32 fixed bytes (datapath_id, n_buffers, n_tables,
 * capabilities, actions) followed by 48-byte port descriptions.
 */
public class OfpFeaturesReplyPacket extends OpenFlowV1Packet {

	public byte[]		datapath_id		= null;
	public long			n_buffers		= 0;
	public byte			n_tables		= 0;
	public long			capabilities	= 0;
	public long			actions			= 0;
	public OfpPhyPort[]	ports			= null;

	public static final int		SIZE	= 32;

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		datapath_id = new byte[ 8 ];
		System.arraycopy( data, idx, datapath_id, 0, 8 );
		idx += 8;
		n_buffers		= readUint32( data, idx );		idx += 4;
		n_tables		= data[ idx ];					idx += 4;	// n_tables + pad[3]
		capabilities	= readUint32( data, idx );		idx += 4;
		actions			= readUint32( data, idx );		idx += 4;
		int n = (header.idxEnd - idx) / OfpPhyPort.SIZE;
		ports = new OfpPhyPort[ n ];
		for( int i=0; i<n; i++ ) {
			ports[ i ] = new OfpPhyPort();
			ports[ i ].parse( data, idx );
			idx += OfpPhyPort.SIZE;
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int n = (ports != null ? ports.length : 0);
		int len = SIZE + n * OfpPhyPort.SIZE;
		byte[] data = new byte[ len ];
		composeHeader( data, 0, (byte)6, len );
		int idx = OfpHeader.SIZE;
		if( datapath_id != null ) {
			System.arraycopy( datapath_id, 0, data, idx, 8 );
		}
		idx += 8;
		writeUint32( data, idx, n_buffers );		idx += 4;
		data[ idx ] = n_tables;					idx += 4;
		writeUint32( data, idx, capabilities );	idx += 4;
		writeUint32( data, idx, actions );			idx += 4;
		for( int i=0; i<n; i++ ) {
			ports[ i ].compose( data, idx );
			idx += OfpPhyPort.SIZE;
		}
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "datapath_id: 0x" );
		if( datapath_id != null ) {
			buf.append( StrUtil.bytes2String( datapath_id ) );
		}
		buf.append( "\r\nn_buffers: " ).append( n_buffers );
		buf.append( "\r\nn_tables: " ).append( n_tables & 0xff );
		buf.append( "\r\ncapabilities: 0x" ).append( Long.toHexString( capabilities ) );
		buf.append( "\r\nactions: 0x" ).append( Long.toHexString( actions ) );
		buf.append( "\r\n" );
		if( ports != null ) {
			for( int i=0; i<ports.length; i++ ) {
				buf.append( "<port-" ).append( i + 1 ).append( ">--------------------\r\n" );
				ports[ i ].dump( buf );
				buf.append( "</port-" ).append( i + 1 ).append( ">-------------------\r\n" );
			}
		}
	}

	static long readUint32( byte[] data, int idx ) {
		return	((data[ idx ] & 0xffL) << 24) | ((data[ idx + 1 ] & 0xff) << 16)
			| ((data[ idx + 2 ] & 0xff) << 8) | (data[ idx + 3 ] & 0xff);
	}

	static void writeUint32( byte[] data, int idx, long v ) {
		data[ idx ] = (byte)(v >> 24);
		data[ idx + 1 ] = (byte)(v >> 16);
		data[ idx + 2 ] = (byte)(v >> 8);
		data[ idx + 3 ] = (byte)v;
	}
}
