/*
 * Reads and writes a flow-mod message: a 40-byte match, a fixed 24-byte block of cookie, command,
 * timeouts, priority, buffer id, out port and flags, then an optional chain of actions that runs
 * to the end of the message. parse fills the public fields from bytes starting just after the
 * header and hands the tail to OfpActionParser. compose does the reverse and sizes the buffer from
 * the action chain. Fields can also be set directly, and actions appended with addAction, before
 * compose.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.action.OfpAction;
import com.galvetix.net.openflow.v1.packet.action.OfpActionParser;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.net.openflow.v1.packet.common.OfpPort;
import com.galvetix.str.StrUtil;

public class OfpFlowModPacket extends OpenFlowV1Packet {

	public OfpMatch		match		= null;
	public byte[]		cookie		= null;
	public int			command		= 0;
	public int			idle_timeout = 0;
	public int			hard_timeout = 0;
	/**
	 * Defaults to PRIORITY_MIDDLE, so a flow built without setting a priority gets 32768.
	 */
	public int			priority	= 32768;
	/**
	 * -1 is written as the four bytes ff ff ff ff, the all-ones buffer id that dump labels None.
	 */
	public long			buffer_id	= -1;
	public int			out_port	= 0;
	public int			flags		= 0;
	public OfpAction	action		= null;

	/**
	 * 8-byte header + 40-byte match + 24 bytes of fixed fields; the actions start at this offset.
	 */
	public static final int		SIZE		= 72;

	public static final int	OFPFF_SEND_FLOW_REM		= 1;
	public static final int	OFPFF_CHECK_OVERLAP		= (1 << 1);
	public static final int	OFPFF_EMERG				= (1 << 2);

	public static final int	OFPFC_ADD				= 0;
	public static final int	OFPFC_MODIFY				= 1;
	public static final int	OFPFC_MODIFY_STRICT		= 2;
	public static final int	OFPFC_DELETE				= 3;
	public static final int	OFPFC_DELETE_STRICT		= 4;

	public static final int PRIORITY_HIGHEST	= 65535;
	public static final int PRIORITY_MIDDLE		= 32768;


	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		match = new OfpMatch();
		match.parse( data, idx );
		// idx is passed by value, so this method has to step past the 40-byte match itself.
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
		command			= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		idle_timeout	= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		hard_timeout	= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		priority		= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		// Read as an unsigned 32-bit value, so ff ff ff ff becomes 4294967295 here rather than -1;
		// dump masks to 32 bits, so both values print None.
		buffer_id		= (((long)data[ idx++ ] & 0xff) << 24)
		| (((long)data[ idx++ ] & 0xff) << 16)
		| (((long)data[ idx++ ] & 0xff) << 8)
		|  ((long)data[ idx++ ] & 0xff);
		out_port		= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		flags			= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);

		// Any bytes between the fixed fields and the end recorded in the header form the action
		// list; if the message is exactly 72 bytes, action keeps whatever value it already had.
		if( header.idxEnd > idx ) {
			action = OfpActionParser.parse( data, idx, header.idxEnd );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int actionLen = 0;
		if( action != null ) {
			// The chain length sets both the buffer size and the header length, so it has to equal
			// the number of bytes composeActions writes below.
			actionLen = action.getLinkedLength();
		}

		byte[] data = new byte[ SIZE + actionLen ];
		composeHeader( data, 0, (byte)14, SIZE + actionLen );
		int idx = OfpHeader.SIZE;

		// A null match leaves its 40 bytes as the zeros of the new array.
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

		// Each 16-bit field is written high byte first and truncated to its low 16 bits; priority
		// 65535 becomes ff ff.
		data[ idx++ ] = (byte)(command >> 8);
		data[ idx++ ] = (byte)command;
		data[ idx++ ] = (byte)(idle_timeout >> 8);
		data[ idx++ ] = (byte)idle_timeout;
		data[ idx++ ] = (byte)(hard_timeout >> 8);
		data[ idx++ ] = (byte)hard_timeout;
		data[ idx++ ] = (byte)(priority >> 8);
		data[ idx++ ] = (byte)priority;
		data[ idx++ ] = (byte)(buffer_id >> 24);
		data[ idx++ ] = (byte)(buffer_id >> 16);
		data[ idx++ ] = (byte)(buffer_id >> 8);
		data[ idx++ ] = (byte)buffer_id;
		data[ idx++ ] = (byte)(out_port >> 8);
		data[ idx++ ] = (byte)out_port;
		data[ idx++ ] = (byte)(flags >> 8);
		data[ idx++ ] = (byte)flags;

		// Actions are written right after flags, at offset 72.
		if( action != null ) {
			action.composeActions( data, idx );
		}
		return	data;
	}

	//////////////////////////////////////////////////
	//	Object Dump
	//////////////////////////////////////////////////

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
		buf.append( "\r\ncommand: " );		buf.append( command );
		buf.append( " (" );
		// An out-of-range command prints empty parentheses; for example, command 7 gives "7 ()".
		if( command >= 0 && command < OFPFC_names.length ) {
			buf.append( OFPFC_names[ command ] );
		}
		buf.append( ")" );
		buf.append( "\r\nidle_timeout: " );	buf.append( idle_timeout );
		if( idle_timeout == 0 ) {
			buf.append( " (Unlimited)" );
		}
		buf.append( "\r\nhard_timeout: " );	buf.append( hard_timeout );
		if( hard_timeout == 0 ) {
			buf.append( " (Unlimited)" );
		}
		buf.append( "\r\npriority: " );		buf.append( priority );
		buf.append( "\r\nbuffer_id: " );		buf.append( buffer_id );
		if( (buffer_id & 0xffffffffL) == 0xffffffffL ) {
			buf.append( " (None)" );
		}
		buf.append( "\r\nout_port: " );
		OfpPort.portToString( out_port, buf );
		buf.append( "\r\nflags: " );			buf.append( flags );
		buf.append( "\r\n" );
		if( action != null ) {
			action.dumpActions( buf );
		}
	}

	//////////////////////////////////////////////////

	public void addAction( OfpAction act ) {
		// The first action added becomes the head of the chain, and each later one is passed to
		// the head to be linked on.
		if( action != null ) {
			action.addAction( act );
		} else {
			action = act;
		}
	}

	//////////////////////////////////////////////////

	public static final String[]	OFPFC_names = {
		"OFPFC_ADD"					// 0
		,"OFPFC_MODIFY"				// 1
		,"OFPFC_MODIFY_STRICT"		// 2
		,"OFPFC_DELETE"				// 3
		,"OFPFC_DELETE_STRICT"		// 4
	};
	//////////////////////////////////////////////////
}
