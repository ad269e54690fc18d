/*
 * Reads and writes the flow-removed message, which a switch sends when a flow entry goes away. It
 * carries the entry's match, cookie and priority, the reason for removal, how long the entry
 * lived, its idle timeout and its packet and byte counters. Unlike flow-mod, this message has no
 * variable tail, so parse reads a fixed run of fields from the given offset and compose always
 * builds an 88-byte message. The counters stay as raw 8-byte arrays and are turned into unsigned
 * decimal only by the two dump methods.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.str.StrUtil;

import java.math.BigInteger;

public class OfpFlowRemovedPacket extends OpenFlowV1Packet {

	public OfpMatch		match			= null;
	public byte[]		cookie			= null;
	public int			priority		= 0;
	public byte			reason			= 0;
	public long			duration_sec	= 0;
	public long			duration_nsec	= 0;
	public int			idle_timeout	= 0;
	public byte[]		packet_count	= null;
	public byte[]		byte_count		= null;

	/**
	 * 8-byte header + 40 match + 8 cookie + 2 priority + 1 reason + 1 pad + 4 + 4 durations + 2
	 * idle timeout + 2 pad + 8 + 8 counters.
	 */
	public static final int		SIZE = 88;

	public static final byte		OFPRR_IDLE_TIMEOUT	= 0;
	public static final byte		OFPRR_HARD_TIMEOUT	= 1;
	public static final byte		OFPRR_DELETE		= 2;


	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		match = new OfpMatch();
		match.parse( data, idx );
		// idx is passed by value, so the 40 bytes of the match are skipped here.
		idx += 40;	// ofp_match

		cookie = new byte[ 8 ];
		cookie[ 0 ] = data[ idx++ ];
		cookie[ 1 ] = data[ idx++ ];
		cookie[ 2 ] = data[ idx++ ];
		cookie[ 3 ] = data[ idx++ ];
		cookie[ 4 ] = data[ idx++ ];
		cookie[ 5 ] = data[ idx++ ];
		cookie[ 6 ] = data[ idx++ ];
		cookie[ 7 ] = data[ idx++ ];
		priority		= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		reason			= data[ idx++ ];
		// Skipping the pad byte keeps the following 32-bit durations at their proper offsets.
		idx++;	// pad[ 1 ]
		// Assembled into a long so the unsigned 32-bit value stays positive; ff ff ff ff gives
		// 4294967295.
		duration_sec	= (((long)data[ idx++ ] & 0xff) << 24)
		| (((long)data[ idx++ ] & 0xff) << 16)
		| (((long)data[ idx++ ] & 0xff) << 8)
		|  ((long)data[ idx++ ] & 0xff);
		duration_nsec	= (((long)data[ idx++ ] & 0xff) << 24)
		| (((long)data[ idx++ ] & 0xff) << 16)
		| (((long)data[ idx++ ] & 0xff) << 8)
		|  ((long)data[ idx++ ] & 0xff);
		idle_timeout	= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		idx += 2;	// pad[ 2 ]

		// The counters are 64-bit unsigned, and a Java long cannot hold values above 2^63-1, so
		// they are kept as raw big-endian bytes.
		packet_count = new byte[ 8 ];
		packet_count[ 0 ] = data[ idx++ ];
		packet_count[ 1 ] = data[ idx++ ];
		packet_count[ 2 ] = data[ idx++ ];
		packet_count[ 3 ] = data[ idx++ ];
		packet_count[ 4 ] = data[ idx++ ];
		packet_count[ 5 ] = data[ idx++ ];
		packet_count[ 6 ] = data[ idx++ ];
		packet_count[ 7 ] = data[ idx++ ];

		byte_count = new byte[ 8 ];
		byte_count[ 0 ] = data[ idx++ ];
		byte_count[ 1 ] = data[ idx++ ];
		byte_count[ 2 ] = data[ idx++ ];
		byte_count[ 3 ] = data[ idx++ ];
		byte_count[ 4 ] = data[ idx++ ];
		byte_count[ 5 ] = data[ idx++ ];
		byte_count[ 6 ] = data[ idx++ ];
		byte_count[ 7 ] = data[ idx++ ];

	}

	@Override
	public byte[] compose() throws Exception {
		// The size is fixed, so the header length is always 88 whatever the fields hold.
		byte[] data = new byte[ SIZE ];
		composeHeader( data, 0, (byte)11, SIZE );
		int idx = OfpHeader.SIZE;

		// A null match leaves 40 zero bytes.
		if( match != null ) {
			match.compose( data, idx );
		}
		idx += 40;	// ofp_match

		if( cookie != null ) {
			data[ idx++ ] = cookie[ 0 ];
			data[ idx++ ] = cookie[ 1 ];
			data[ idx++ ] = cookie[ 2 ];
			data[ idx++ ] = cookie[ 3 ];
			data[ idx++ ] = cookie[ 4 ];
			data[ idx++ ] = cookie[ 5 ];
			data[ idx++ ] = cookie[ 6 ];
			data[ idx++ ] = cookie[ 7 ];
		} else {
			for( int i=0; i<8; i++ ) {
				data[ idx++ ] = (byte)0;
			}
		}

		data[ idx++ ] = (byte)(priority >> 8);
		data[ idx++ ] = (byte)priority;
		data[ idx++ ] = reason;
		// Pad bytes are skipped rather than written; they stay zero from the new array.
		idx++;	// pad[ 1 ]
		// Only the low 32 bits of each duration are sent, high byte first.
		data[ idx++ ] = (byte)(duration_sec >> 24);
		data[ idx++ ] = (byte)(duration_sec >> 16);
		data[ idx++ ] = (byte)(duration_sec >> 8);
		data[ idx++ ] = (byte)duration_sec;
		data[ idx++ ] = (byte)(duration_nsec >> 24);
		data[ idx++ ] = (byte)(duration_nsec >> 16);
		data[ idx++ ] = (byte)(duration_nsec >> 8);
		data[ idx++ ] = (byte)duration_nsec;
		data[ idx++ ] = (byte)(idle_timeout >> 8);
		data[ idx++ ] = (byte)idle_timeout;
		idx += 2;	// pad[ 2 ]

		// A null counter is sent as eight zero bytes.
		if( packet_count != null ) {
			data[ idx++ ] = packet_count[ 0 ];
			data[ idx++ ] = packet_count[ 1 ];
			data[ idx++ ] = packet_count[ 2 ];
			data[ idx++ ] = packet_count[ 3 ];
			data[ idx++ ] = packet_count[ 4 ];
			data[ idx++ ] = packet_count[ 5 ];
			data[ idx++ ] = packet_count[ 6 ];
			data[ idx++ ] = packet_count[ 7 ];
		} else {
			for( int i=0; i<8; i++ ) {
				data[ idx++ ] = (byte)0;
			}
		}

		if( byte_count != null ) {
			data[ idx++ ] = byte_count[ 0 ];
			data[ idx++ ] = byte_count[ 1 ];
			data[ idx++ ] = byte_count[ 2 ];
			data[ idx++ ] = byte_count[ 3 ];
			data[ idx++ ] = byte_count[ 4 ];
			data[ idx++ ] = byte_count[ 5 ];
			data[ idx++ ] = byte_count[ 6 ];
			data[ idx++ ] = byte_count[ 7 ];
		} else {
			for( int i=0; i<8; i++ ) {
				data[ idx++ ] = (byte)0;
			}
		}

		return	data;
	}

	//////////////////////////////////////////////////
	//	Object Dump
	//////////////////////////////////////////////////

	public void dumpLine( StringBuilder buf ) throws Exception {
		buf.append( "reason=" );
		// An unknown reason code leaves nothing after "reason="; byte_count is not part of this
		// one-line form.
		if( reason == OFPRR_IDLE_TIMEOUT ) buf.append( "Idle_Timeout" );
		else if( reason == OFPRR_HARD_TIMEOUT ) buf.append( "Hard_Timeout" );
		else if( reason == OFPRR_DELETE ) buf.append( "Delete" );
		buf.append( "  packet_count=" );
		if( packet_count != null ) {
			// BigInteger reads the bytes as an unsigned big-endian value. A counter with its top bit
			// set prints positive; all 0xff prints 2^64-1.
			buf.append( new BigInteger( 1, packet_count ).toString() );
		}
		if( match != null ) {
			buf.append( ": match: " );
			match.dumpLine( buf );
		}
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		if( match != null ) {
			buf.append( "<match>---------------------\r\n" );
			match.dump( buf );
			buf.append( "</match>--------------------" );
		}
		if( cookie != null ) {
			buf.append( "\r\ncookie: 0x" );
			buf.append( StrUtil.bytes2String( cookie ) );
		}
		buf.append( "\r\npriority: " );		buf.append( priority );
		// Printed as hex without a 0x prefix; reason 2 prints "2 (OFPRR_DELETE)".
		buf.append( "\r\nreason: " );			buf.append( Integer.toHexString( (int)reason & 0xff ) );
		if( reason == OFPRR_IDLE_TIMEOUT ) buf.append( " (OFPRR_IDLE_TIMEOUT)" );
		else if( reason == OFPRR_HARD_TIMEOUT ) buf.append( " (OFPRR_HARD_TIMEOUT)" );
		else if( reason == OFPRR_DELETE ) buf.append( " (OFPRR_DELETE)" );
		buf.append( "\r\nduration_sec: " );	buf.append( duration_sec );
		buf.append( "\r\nduration_nsec: " );	buf.append( duration_nsec );
		buf.append( "\r\nidle_timeout: " );	buf.append( idle_timeout );
		buf.append( "\r\npacket_count: " );
		if( packet_count != null ) {
			buf.append( new BigInteger( 1, packet_count ).toString() );
		}
		buf.append( "\r\nbyte_count: " );
		if( byte_count != null ) {
			buf.append( new BigInteger( 1, byte_count ).toString() );
		}
		buf.append( "\r\n" );
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////

}
