package com.galvetix.net.openflow.v1.packet.common;

import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 ofp_phy_port, 48 bytes: port_no, hw_addr[6], name[16] (null-padded), then the
 * 32-bit config, state, curr, advertised, supported and peer words.
 */
public class OfpPhyPort {

	public int		port_no		= 0;
	public byte[]	hw_addr		= null;
	public byte[]	name		= null;
	public long		config		= 0;
	public long		state		= 0;
	public long		curr		= 0;
	public long		advertised	= 0;
	public long		supported	= 0;
	public long		peer		= 0;

	public static final int		SIZE	= 48;

	public void parse( byte[] buf, int p ) throws Exception {
		port_no = ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		hw_addr = new byte[ 6 ];
		System.arraycopy( buf, p, hw_addr, 0, 6 );
		p += 6;
		name = new byte[ 16 ];
		System.arraycopy( buf, p, name, 0, 16 );
		p += 16;
		config		= read32( buf, p );	p += 4;
		state		= read32( buf, p );	p += 4;
		curr		= read32( buf, p );	p += 4;
		advertised	= read32( buf, p );	p += 4;
		supported	= read32( buf, p );	p += 4;
		peer		= read32( buf, p );
	}

	public void compose( byte[] buf, int p ) throws Exception {
		buf[ p++ ] = (byte)(port_no >> 8);
		buf[ p++ ] = (byte)port_no;
		if( hw_addr != null ) System.arraycopy( hw_addr, 0, buf, p, 6 );
		p += 6;
		if( name != null ) System.arraycopy( name, 0, buf, p, Math.min( 16, name.length ) );
		p += 16;
		write32( buf, p, config );		p += 4;
		write32( buf, p, state );		p += 4;
		write32( buf, p, curr );		p += 4;
		write32( buf, p, advertised );	p += 4;
		write32( buf, p, supported );	p += 4;
		write32( buf, p, peer );
	}

	public void dump( StringBuilder sb ) throws Exception {
		sb.append( "port_no: " );
		OfpPort.portToString( port_no, sb );
		sb.append( "\r\nhw_addr: " );
		if( hw_addr != null ) sb.append( StrUtil.bytes2String( hw_addr, ':' ) );
		sb.append( "\r\nname: " );
		if( name != null ) sb.append( StrUtil.parseStringTillNull( name ) );
		sb.append( "\r\nconfig: 0x" ).append( Long.toHexString( config ) );
		sb.append( "\r\nstate: 0x" ).append( Long.toHexString( state ) );
		sb.append( "\r\ncurr: 0x" ).append( Long.toHexString( curr ) );
		sb.append( "\r\nadvertised: 0x" ).append( Long.toHexString( advertised ) );
		sb.append( "\r\nsupported: 0x" ).append( Long.toHexString( supported ) );
		sb.append( "\r\npeer: 0x" ).append( Long.toHexString( peer ) );
		sb.append( "\r\n" );
	}

	static long read32( byte[] b, int p ) {
		return	((b[ p ] & 0xffL) << 24) | ((b[ p + 1 ] & 0xff) << 16) | ((b[ p + 2 ] & 0xff) << 8) | (b[ p + 3 ] & 0xff);
	}

	static void write32( byte[] b, int p, long v ) {
		b[ p ] = (byte)(v >> 24);
		b[ p + 1 ] = (byte)(v >> 16);
		b[ p + 2 ] = (byte)(v >> 8);
		b[ p + 3 ] = (byte)v;
	}
}
