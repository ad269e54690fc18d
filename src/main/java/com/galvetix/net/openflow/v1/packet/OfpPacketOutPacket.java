/*
 * Reads and writes the packet-out message, which tells a switch to send a packet. The message
 * holds a buffer id, an input port, the byte length of an action list, the actions, then any raw
 * frame bytes up to the end of the message. parse splits the body at actions_len; compose sizes
 * the buffer from actions_len and the data array and writes them back in the same order.
 * actions_len also serves as a cache of the chain length, which addAction clears.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.action.OfpAction;
import com.galvetix.net.openflow.v1.packet.action.OfpActionParser;
import com.galvetix.str.StrUtil;

public class OfpPacketOutPacket extends OpenFlowV1Packet {

	/**
	 * -1 is sent as ff ff ff ff; parse reads that value back as 4294967295, and the 32-bit mask in
	 * dump labels both None.
	 */
	public long			buffer_id	= -1;
	public int			in_port		= 65535;
	public int			actions_len	= 0;
	public OfpAction	action		= null;
	public byte[]		data		= null;

	/**
	 * 8-byte header + 4 buffer id + 2 in port + 2 actions_len; the actions start at this offset.
	 */
	public static final int		SIZE = 16;


	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		buffer_id =
		  (((long)data[ idx++ ] & 0xff) << 24)
		| (((long)data[ idx++ ] & 0xff) << 16)
		| (((long)data[ idx++ ] & 0xff) << 8)
		|  ((long)data[ idx++ ] & 0xff);
		in_port		= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		actions_len	= (((int)data[ idx++ ] & 0xff) << 8) | ((int)data[ idx++ ] & 0xff);
		// The action list is bounded by actions_len, not by the header end, so the frame bytes
		// after it are left for data.
		if( actions_len > 0 ) {
			action = OfpActionParser.parse( data, idx, idx + actions_len );
			idx += actions_len;
		} else {
			action = null;
		}
		// A message with no bytes after the actions sets data to null rather than to an empty
		// array.
		if( header.idxEnd > idx ) {
			int dataLen = header.idxEnd - idx;
			this.data = new byte[ dataLen ];
			System.arraycopy( data, idx, this.data, 0, dataLen );
		} else {
			this.data = null;
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int actionLen = 0;
		if( action != null ) {
			// actions_len is computed only when it is 0. A nonzero value, such as one left by
			// parse, is used as is for both the buffer size and the field. addAction resets it to 0
			// so that the chain length is computed again.
			if( actions_len == 0 ) {
				actions_len = action.getLinkedLength();
			}
			actionLen = actions_len;
		}
		int dataLen = 0;
		if( data != null ) {
			dataLen = data.length;
		}

		byte[] rawData = new byte[ SIZE + actionLen + dataLen ];
		// rawData.length already includes the header, actions and data; for example, 16 + 8 + 60 =
		// 84 for one 8-byte action and a 60-byte frame.
		composeHeader( rawData, 0, (byte)13, rawData.length );
		int idx = OfpHeader.SIZE;

		rawData[ idx++ ] = (byte)(buffer_id >> 24);
		rawData[ idx++ ] = (byte)(buffer_id >> 16);
		rawData[ idx++ ] = (byte)(buffer_id >> 8);
		rawData[ idx++ ] = (byte)buffer_id;
		rawData[ idx++ ] = (byte)(in_port >> 8);
		rawData[ idx++ ] = (byte)in_port;
		rawData[ idx++ ] = (byte)(actions_len >> 8);
		rawData[ idx++ ] = (byte)actions_len;

		if( action != null ) {
			action.composeActions( rawData, idx );
			// Advancing by actions_len places the frame right after the bytes the header announces
			// for the actions.
			idx += actions_len;
		}
		if( data != null ) {
			System.arraycopy( data, 0, rawData, idx, data.length );
		}

		return	rawData;
	}

	//////////////////////////////////////////////////
	//	Object Dump
	//////////////////////////////////////////////////

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "buffer_id: " );
		buf.append( buffer_id );
		if( (buffer_id & 0xffffffffL) == 0xffffffffL ) {
			buf.append( " (None)" );
		}
		buf.append( "\r\nin_port: " );			buf.append( in_port );
		buf.append( "\r\nactions_len: " );		buf.append( actions_len );
		buf.append( "\r\n" );
		if( action != null ) {
			action.dumpActions( buf );
		}
		if( data != null ) {
			// A fresh Ethernet2Frame is parsed on each dump; any failure drops the frame section
			// without an error.
			try {
				Ethernet2Frame frame = new Ethernet2Frame();
				frame.parse( data, 0, data.length );
				buf.append( "<ethernet2frame>------------\r\n" );
				frame.dump( buf );
				if( frame.payloadNetworkLayer == null ) {
					int otherLen = data.length - 14;
					if( otherLen > 0 ) {
						buf.append( "<ethernet-payload>----------" );
						buf.append( "\r\ndata[" );
						buf.append( otherLen );
						buf.append( "]: " );
						buf.append( StrUtil.bytes2String( data, 14, otherLen, ':' ) );
						buf.append( "\r\n</ethernet-payload>----------\r\n" );
					}
				}
				buf.append( "</ethernet2frame>-----------\r\n" );
			} catch( Exception ex ) {
			}
		}
	}

	//////////////////////////////////////////////////

	public void addAction( OfpAction act ) {
		// Clearing the cached length makes compose measure the longer chain instead of reusing an
		// old value.
		actions_len = 0;
		if( action != null ) {
			action.addAction( act );
		} else {
			action = act;
		}
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////

}
