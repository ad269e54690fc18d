/*
 * Reads and writes the packet-in message, which carries a frame from a switch to the controller
 * together with its buffer id, total length, input port and reason. parse fills the fixed fields
 * and copies the bytes that follow them, up to the header's end, into an OfpPacketInData that
 * points back to this packet. compose writes the same layout with that data appended. dump decodes
 * the copied bytes as an Ethernet II frame on demand, and the interface methods expose the data,
 * the input port and whether the reason is an action.
 */
package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.OfpPacketInData;
import com.galvetix.net.openflow.packet.OpenFlowPacketInPacket;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.str.StrUtil;

public class OfpPacketInPacket
extends OpenFlowV1Packet
implements OpenFlowPacketInPacket {

	/**
	 * BUFFER_ID_NONE (-1) means no buffered packet; parse maps the wire value ff ff ff ff onto it.
	 */
	public long			buffer_id	= BUFFER_ID_NONE;
	public int			total_len	= 0;
	public int			in_port		= 0;
	public byte			reason		= 0;

	public OfpPacketInData packetInData	= null;

	/**
	 * 8-byte header + 4 buffer id + 2 total length + 2 in port + 1 reason + 1 pad.
	 */
	public static final int		SIZE		= 18;

	public static final byte	OFPR_NO_MATCH	= 0;
	public static final byte	OFPR_ACTION		= 1;

	public static final long	BUFFER_ID_NONE	= -1L;


	//////////////////////////////////////////////////
	//	Packet Parser and Composer
	//////////////////////////////////////////////////

	@Override
	public void parse( byte[] rawData, int idx ) throws Exception {
		buffer_id =
		  (((long)rawData[ idx++ ] & 0xff) << 24)
		| (((long)rawData[ idx++ ] & 0xff) << 16)
		| (((long)rawData[ idx++ ] & 0xff) <<  8)
		|  ((long)rawData[ idx++ ] & 0xff);
		// Without this step the unmasked read would give 4294967295, and the BUFFER_ID_NONE checks
		// in dump would not match.
		if( buffer_id == 0xffffffffL ) {
			buffer_id = BUFFER_ID_NONE;
		}

		total_len	= (((int)rawData[ idx++ ] & 0xff) << 8) | ((int)rawData[ idx++ ] & 0xff);
		in_port		= (((int)rawData[ idx++ ] & 0xff) << 8) | ((int)rawData[ idx++ ] & 0xff);
		reason		= rawData[ idx++ ];
		idx++;	// pad[ 1 ]
		// The copied length comes from the header end, not from total_len, so it can be shorter
		// than total_len; when total_len is 0, nothing is copied and packetInData keeps its
		// previous value.
		if( total_len > 0 ) {
			int dataLen = header.idxEnd - idx;
			packetInData = new OfpPacketInData();
			packetInData.packet = this;
			packetInData.data = new byte[ dataLen ];
			System.arraycopy( rawData, idx, packetInData.data, 0, dataLen );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		// The size and header length follow the data array actually held, while total_len is
		// written as it was set.
		int dataLen = 0;
		if( packetInData != null && packetInData.data != null ) {
			dataLen = packetInData.data.length;
		}
		byte[] rawData = new byte[ SIZE + dataLen ];
		composeHeader( rawData, 0, (byte)10, SIZE + dataLen );
		int idx = OfpHeader.SIZE;

		// BUFFER_ID_NONE is sent as ff ff ff ff, which parse turns back into -1.
		rawData[ idx++ ] = (byte)(buffer_id >> 24);
		rawData[ idx++ ] = (byte)(buffer_id >> 16);
		rawData[ idx++ ] = (byte)(buffer_id >> 8);
		rawData[ idx++ ] = (byte)buffer_id;
		rawData[ idx++ ] = (byte)(total_len >> 8);
		rawData[ idx++ ] = (byte)total_len;
		rawData[ idx++ ] = (byte)(in_port >> 8);
		rawData[ idx++ ] = (byte)in_port;
		rawData[ idx++ ] = reason;
		idx++;	// pad[ 1 ]
		if( packetInData != null && packetInData.data != null ) {
			System.arraycopy( packetInData.data, 0, rawData, idx, packetInData.data.length );
		}
		return	rawData;
	}

	//////////////////////////////////////////////////
	/////////////////////////////////////////////////

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		buf.append( "buffer_id: " );
		buf.append( buffer_id );
		if( buffer_id == BUFFER_ID_NONE ) {
			buf.append( " (None)" );
		}
		buf.append( "\r\ntotal_len: " );			buf.append( total_len );
		buf.append( "\r\nin_port: " );			buf.append( in_port );
		buf.append( "\r\nreason: 0x" );		buf.append( Integer.toHexString( (int)reason & 0xff ) );
		if( reason == OFPR_NO_MATCH ) buf.append( " (OFPR_NO_MATCH)" );
		else if( reason == OFPR_ACTION ) buf.append( " (OFPR_ACTION)" );
		if( packetInData != null && packetInData.data != null ) {
			buf.append( "\r\ndata: " );
			buf.append( packetInData.data.length );
			buf.append( " byte" );
			// The frame is decoded only when dump first needs it, then reused; any failure while
			// decoding or dumping ends the data section silently, so the output may stop partway.
			try {
				if( packetInData.payloadEthernetFrame == null ) {
					packetInData.parsePayload();
				}
				buf.append( "\r\n<ethernet2frame>------------\r\n" );
				packetInData.payloadEthernetFrame.dump( buf );
				if( packetInData.payloadEthernetFrame.payloadNetworkLayer == null ) {
					// 14 is the Ethernet II header (6-byte destination, 6-byte source, 2-byte
					// type); when no network layer was recognized, the bytes after it are printed
					// raw.
					int otherLen = packetInData.data.length - 14;
					if( otherLen > 0 ) {
						buf.append( "<ethernet-payload>----------" );
						buf.append( "\r\ndata[" );
						buf.append( otherLen );
						buf.append( "]: " );
						buf.append( StrUtil.bytes2String( packetInData.data, 14, otherLen, ':' ) );
						buf.append( "\r\n</ethernet-payload>----------\r\n" );
					}
				}
				buf.append( "</ethernet2frame>-----------" );
			} catch( Exception ex ) {
			}
		} else {
			buf.append( "\r\ndata: 0 byte" );
		}
		buf.append( "\r\n" );
	}


	/**
	 * Checks the whole copied frame, from offset 0 to its length; a packet without data never
	 * matches.
	 */
	public boolean compareDestinationAddrPort( int protocol, byte[] dstAddr, int dstPort ) throws Exception {
		if( packetInData != null && packetInData.data != null ) {
			return	Ethernet2Frame.compareDestinationAddrPort( protocol, dstAddr, dstPort, packetInData.data, 0, packetInData.data.length );
		}
		return	false;
	}


	//////////////////////////////////////////////////
	//	OpenFlowPacketInPacket Implement
	//////////////////////////////////////////////////

	/**
	 * Packet-In-Data to inner network-data
	 * @return Packet-In-Data
	 */
	@Override
	public OfpPacketInData getData() {
		return	packetInData;
	}

	/**
	 * this packet reason is 'action or not'
	 * @return true if it's action reason
	 */
	@Override
	public boolean isActionReason() {
		// Only OFPR_ACTION counts; OFPR_NO_MATCH and any other code return false.
		return	reason == OFPR_ACTION;
	}

	/**
	 * get input-port
	 * @return input-port
	 */
	@Override
	public int getInPort() {
		return	in_port;
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
}
