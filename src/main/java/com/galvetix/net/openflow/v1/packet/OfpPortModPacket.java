package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 port-mod message, type 15: port_no, hw_addr, then the 32-bit config, mask and
 * advertise words (kept as 4 bytes each, null is 0) and 4 pad bytes; 32 bytes in all.
 */
public class OfpPortModPacket extends OpenFlowV1Packet {

	public int		port_no		= 0;
	public byte[]	hw_addr		= null;
	public byte[]	config		= null;
	public byte[]	mask		= null;
	public byte[]	advertise	= null;

	public static final int		SIZE	= 32;

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		port_no = ((data[ idx++ ] & 0xff) << 8) | (data[ idx++ ] & 0xff);
		hw_addr = copy( data, idx, 6 );		idx += 6;
		config = copy( data, idx, 4 );		idx += 4;
		mask = copy( data, idx, 4 );		idx += 4;
		advertise = copy( data, idx, 4 );
	}

	@Override
	public byte[] compose() throws Exception {
		byte[] data = new byte[ SIZE ];
		composeHeader( data, 0, (byte)15, SIZE );
		data[ 8 ] = (byte)(port_no >> 8);
		data[ 9 ] = (byte)port_no;
		if( hw_addr != null ) System.arraycopy( hw_addr, 0, data, 10, 6 );
		if( config != null ) System.arraycopy( config, 0, data, 16, 4 );
		if( mask != null ) System.arraycopy( mask, 0, data, 20, 4 );
		if( advertise != null ) System.arraycopy( advertise, 0, data, 24, 4 );
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "port_no: " ).append( port_no );
		buf.append( "\r\nhw_addr: " );	if( hw_addr != null ) buf.append( StrUtil.bytes2String( hw_addr, ':' ) );
		buf.append( "\r\nconfig: 0x" );	if( config != null ) buf.append( StrUtil.bytes2String( config ) );
		buf.append( "\r\nmask: 0x" );		if( mask != null ) buf.append( StrUtil.bytes2String( mask ) );
		buf.append( "\r\nadvertise: 0x" );	if( advertise != null ) buf.append( StrUtil.bytes2String( advertise ) );
		buf.append( "\r\n" );
	}

	static byte[] copy( byte[] data, int idx, int len ) {
		byte[] b = new byte[ len ];
		System.arraycopy( data, idx, b, 0, len );
		return	b;
	}
}
