package com.galvetix.net.openflow.v1.packet;

import com.galvetix.net.openflow.v1.OpenFlowV1Packet;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorHeader;

/**
 * OpenFlow 1.0 vendor message, type 4: the vendor header (id and extension) after the header.
 */
public class OfpVendorPacket extends OpenFlowV1Packet {

	public OfpVendorHeader	vendorheader	= null;

	@Override
	public void parse( byte[] data, int idx ) throws Exception {
		vendorheader = new OfpVendorHeader();
		vendorheader.parse( data, idx, header.idxEnd );
	}

	@Override
	public byte[] compose() throws Exception {
		int len = 8 + (vendorheader != null ? vendorheader.getSize() : 0);
		byte[] data = new byte[ len ];
		composeHeader( data, 0, (byte)4, len );
		if( vendorheader != null ) {
			vendorheader.compose( data, 8 );
		}
		return	data;
	}

	@Override
	public void dump( StringBuilder buf ) throws Exception {
		super.dump( buf );
		if( vendorheader != null ) {
			vendorheader.dump( buf );
		}
	}
}
