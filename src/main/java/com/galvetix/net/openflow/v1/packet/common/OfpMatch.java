package com.galvetix.net.openflow.v1.packet.common;

import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 ofp_match, 40 bytes. A new match has every field wildcarded (OFPFW_ALL); callers
 * clear a field's bit with XOR when they set it. nw_src/nw_dst carry a 6-bit count of wildcarded
 * low address bits at bits 8-13 and 14-19.
 */
public class OfpMatch {

	public static final int		SIZE		= 40;
	public static final long	OFPFW_ALL	= (1L << 22) - 1;

	public long		wildcards	= OFPFW_ALL;
	public int		in_port		= 0;
	public byte[]	dl_src		= null;
	public byte[]	dl_dst		= null;
	public int		dl_vlan		= 0;
	public byte		dl_vlan_pcp	= 0;
	public int		dl_type		= 0;
	public byte		nw_tos		= 0;
	public byte		nw_proto	= 0;
	public byte[]	nw_src		= null;
	public byte[]	nw_dst		= null;
	public int		tp_src		= 0;
	public int		tp_dst		= 0;

	public void parse( byte[] buf, int p ) throws Exception {
		wildcards	= ((buf[ p++ ] & 0xffL) << 24) | ((buf[ p++ ] & 0xff) << 16) | ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		in_port		= ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		dl_src		= copy( buf, p, 6 );	p += 6;
		dl_dst		= copy( buf, p, 6 );	p += 6;
		dl_vlan		= ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		dl_vlan_pcp	= buf[ p++ ];
		p++;	// pad1[1]
		dl_type		= ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		nw_tos		= buf[ p++ ];
		nw_proto	= buf[ p++ ];
		p += 2;	// pad2[2]
		nw_src		= copy( buf, p, 4 );	p += 4;
		nw_dst		= copy( buf, p, 4 );	p += 4;
		tp_src		= ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
		tp_dst		= ((buf[ p++ ] & 0xff) << 8) | (buf[ p++ ] & 0xff);
	}

	/**
	 * Writes the 40 bytes at p. Null addresses go out as zeros; an address longer than the field
	 * (e.g. IPv6) is cut to the field size.
	 */
	public void compose( byte[] buf, int p ) throws Exception {
		buf[ p++ ] = (byte)(wildcards >> 24);
		buf[ p++ ] = (byte)(wildcards >> 16);
		buf[ p++ ] = (byte)(wildcards >> 8);
		buf[ p++ ] = (byte)wildcards;
		buf[ p++ ] = (byte)(in_port >> 8);
		buf[ p++ ] = (byte)in_port;
		put( buf, p, dl_src, 6 );	p += 6;
		put( buf, p, dl_dst, 6 );	p += 6;
		buf[ p++ ] = (byte)(dl_vlan >> 8);
		buf[ p++ ] = (byte)dl_vlan;
		buf[ p++ ] = dl_vlan_pcp;
		buf[ p++ ] = 0;
		buf[ p++ ] = (byte)(dl_type >> 8);
		buf[ p++ ] = (byte)dl_type;
		buf[ p++ ] = nw_tos;
		buf[ p++ ] = nw_proto;
		buf[ p++ ] = 0;
		buf[ p++ ] = 0;
		put( buf, p, nw_src, 4 );	p += 4;
		put( buf, p, nw_dst, 4 );	p += 4;
		buf[ p++ ] = (byte)(tp_src >> 8);
		buf[ p++ ] = (byte)tp_src;
		buf[ p++ ] = (byte)(tp_dst >> 8);
		buf[ p++ ] = (byte)tp_dst;
	}

	public void dump( StringBuilder sb ) throws Exception {
		sb.append( "wildcards: 0x" ).append( Long.toHexString( wildcards ) );
		sb.append( "\r\nin_port: " );		OfpPort.portToString( in_port, sb );
		sb.append( "\r\ndl_src: " );		mac( sb, dl_src );
		sb.append( "\r\ndl_dst: " );		mac( sb, dl_dst );
		sb.append( "\r\ndl_vlan: " ).append( dl_vlan );
		sb.append( "\r\ndl_vlan_pcp: " ).append( dl_vlan_pcp );
		sb.append( "\r\ndl_type: 0x" ).append( Integer.toHexString( dl_type ) );
		sb.append( "\r\nnw_tos: " ).append( nw_tos & 0xff );
		sb.append( "\r\nnw_proto: " ).append( nw_proto & 0xff );
		sb.append( "\r\nnw_src: " );		ip( sb, nw_src );
		sb.append( "\r\nnw_dst: " );		ip( sb, nw_dst );
		sb.append( "\r\ntp_src: " ).append( tp_src );
		sb.append( "\r\ntp_dst: " ).append( tp_dst );
		sb.append( "\r\n" );
	}

	/**
	 * One line with only the fields that are not wildcarded, in the flow syntax that dpctl reads
	 * (e.g. "dl_type=0x0800,nw_src=10.0.0.1"); "any" when every field is wildcarded.
	 */
	public void dumpLine( StringBuilder sb ) throws Exception {
		int len = sb.length();
		if( (wildcards & 0x1L) == 0 ) { sb.append( "in_port=" ); OfpPort.portToString( in_port, sb ); sb.append( ',' ); }
		if( (wildcards & 0x2L) == 0 ) sb.append( "dl_vlan=" ).append( dl_vlan ).append( ',' );
		if( (wildcards & 0x100000L) == 0 ) sb.append( "dl_vlan_pcp=" ).append( dl_vlan_pcp ).append( ',' );
		if( (wildcards & 0x4L) == 0 ) { sb.append( "dl_src=" ); mac( sb, dl_src ); sb.append( ',' ); }
		if( (wildcards & 0x8L) == 0 ) { sb.append( "dl_dst=" ); mac( sb, dl_dst ); sb.append( ',' ); }
		if( (wildcards & 0x10L) == 0 ) sb.append( "dl_type=0x" ).append( String.format( "%04x", dl_type ) ).append( ',' );
		int bits = (int)((wildcards >> 8) & 0x3f);
		if( bits < 32 ) { sb.append( "nw_src=" ); ip( sb, nw_src ); if( bits > 0 ) sb.append( '/' ).append( 32 - bits ); sb.append( ',' ); }
		bits = (int)((wildcards >> 14) & 0x3f);
		if( bits < 32 ) { sb.append( "nw_dst=" ); ip( sb, nw_dst ); if( bits > 0 ) sb.append( '/' ).append( 32 - bits ); sb.append( ',' ); }
		if( (wildcards & 0x20L) == 0 ) sb.append( "nw_proto=" ).append( nw_proto & 0xff ).append( ',' );
		if( (wildcards & 0x200000L) == 0 ) sb.append( "nw_tos=" ).append( nw_tos & 0xff ).append( ',' );
		if( (wildcards & 0x40L) == 0 ) sb.append( "tp_src=" ).append( tp_src ).append( ',' );
		if( (wildcards & 0x80L) == 0 ) sb.append( "tp_dst=" ).append( tp_dst ).append( ',' );
		if( sb.length() > len ) {
			sb.setLength( sb.length() - 1 );
		} else {
			sb.append( "any" );
		}
	}

	static byte[] copy( byte[] buf, int p, int len ) {
		byte[] b = new byte[ len ];
		System.arraycopy( buf, p, b, 0, len );
		return	b;
	}

	static void put( byte[] buf, int p, byte[] v, int len ) {
		if( v != null ) {
			System.arraycopy( v, 0, buf, p, Math.min( len, v.length ) );
		} else {
			for( int i=0; i<len; i++ ) buf[ p + i ] = 0;
		}
	}

	static void mac( StringBuilder sb, byte[] v ) {
		if( v != null ) sb.append( StrUtil.bytes2String( v, ':' ) );
	}

	static void ip( StringBuilder sb, byte[] v ) {
		if( v != null && v.length >= 4 ) {
			sb.append( v[ 0 ] & 0xff ).append( '.' ).append( v[ 1 ] & 0xff ).append( '.' )
			  .append( v[ 2 ] & 0xff ).append( '.' ).append( v[ 3 ] & 0xff );
		}
	}
}
