package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.packet.OpenFlowEchoPacket;
import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.str.StrUtil;

/**
 * OpenFlow 1.0 echo request, type 2: the header followed by any data, which the reply carries back.
 */
public class OfpEchoRequestPacket
extends OpenFlowV1Packet
implements OpenFlowEchoPacket {

	public byte[]	data	= null;

	protected byte getType() {
		return	2;
	}

	@Override
	public void parse( byte[] buf, int idx ) throws Exception {
		int len = header.idxEnd - idx;
		data = null;
		if( len > 0 ) {
			data = new byte[ len ];
			System.arraycopy( buf, idx, data, 0, len );
		}
	}

	@Override
	public byte[] compose() throws Exception {
		int len = 8 + (data != null ? data.length : 0);
		byte[] buf = new byte[ len ];
		composeHeader( buf, 0, getType(), len );
		if( data != null ) {
			System.arraycopy( data, 0, buf, 8, data.length );
		}
		return	buf;
	}

	/**
	 * The echo reply (type 3) to this request: same xid and data.
	 */
	public OfpEchoReplyPacket composeReplyPacket() {
		OfpEchoReplyPacket reply = new OfpEchoReplyPacket();
		reply.data = data;
		if( header != null ) {
			reply.xidCompose = header.xid;
		}
		return	reply;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		if( data != null ) {
			buf.append( "data[" ).append( data.length ).append( "]: " );
			buf.append( StrUtil.bytes2String( data, ':' ) ).append( "\r\n" );
		}
	}
}
