package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.stat.OfpStat;
import com.galvetix.net.openflow.v1.packet.stat.OfpStatParser;

/**
 * Body shared by stats request (16) and reply (17): 16-bit type, 16-bit flags, then the stat
 * chain, which OfpStatParser reads by type.
 */
public abstract class OfpStatsPacketBase extends OpenFlowV1Packet {

	public int		type	= 0;
	public int		flags	= 0;
	public OfpStat	stat	= null;

	public static final int		SIZE	= 12;

	public static final String[]	OFPST_names = {
		"OFPST_DESC"			// 0
		,"OFPST_FLOW"			// 1
		,"OFPST_AGGREGATE"		// 2
		,"OFPST_TABLE"			// 3
		,"OFPST_PORT"			// 4
		,"OFPST_QUEUE"			// 5
	};

	protected abstract byte getType();

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		type	= ((data[ idx++ ] & 0xff) << 8) | (data[ idx++ ] & 0xff);
		flags	= ((data[ idx++ ] & 0xff) << 8) | (data[ idx++ ] & 0xff);
		stat = null;
		if( header.idxEnd > idx ) {
			stat = OfpStatParser.parse( data, idx, header.idxEnd, type, getType() == 16 );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int len = SIZE;
		for( OfpStat st = stat; st != null; st = st.statNext ) {
			len += st.getSize();
		}
		byte[] data = new byte[ len ];
		composeHeader( data, 0, getType(), len );
		data[ 8 ] = (byte)(type >> 8);
		data[ 9 ] = (byte)type;
		data[ 10 ] = (byte)(flags >> 8);
		data[ 11 ] = (byte)flags;
		int idx = SIZE;
		for( OfpStat st = stat; st != null; st = st.statNext ) {
			st.compose( data, idx );
			idx += st.getSize();
		}
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "type: " ).append( type ).append( " (" );
		if( type >= 0 && type < OFPST_names.length ) {
			buf.append( OFPST_names[ type ] );
		} else if( type == 0xffff ) {
			buf.append( "OFPST_VENDOR" );
		}
		buf.append( ")\r\nflags: " ).append( flags ).append( "\r\n" );
		OfpStatParser.dumpStats( buf, stat );
	}
}
