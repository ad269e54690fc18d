/*
 * Decodes the 40-byte fixed IPv6 header and parses the transport header that follows it, sharing
 * IPv4Header's protocol constants, names and payload loader. The next-header byte at offset 6 is
 * taken as the transport protocol, and the static helpers likewise treat the UDP or TCP header as
 * starting at offset 40 when they locate ports or the payload start.
 */
package com.galvetix.net.openflow.protocols;

import com.galvetix.net.AddressCommon;

import java.net.InetAddress;

public class IPv6Header implements NetworkLayerPayload {

	public static final int SIZE			= 40;
	
	public int lenPayload;
	public byte protocol;
	public byte[] addrSrc;
	public byte[] addrDst;
	public TransportLayerPayload payloadTransportLayer;
	
	public IPv6Header() {
		payloadTransportLayer = null;
	}

	@Override
	public void parse(byte[] b, int offset, int end) throws Exception {
		// Offsets 0 to 3 hold version, traffic class and flow label, which are not kept; payload
		// length is at offsets 4 and 5 and the next-header byte at 6.
		int index = offset + 4;
		lenPayload = ((b[index++] & 0xff) << 8) | (b[index++] & 0xff);
		protocol = b[index++];
		addrSrc = new byte[16];
		// The source address occupies offsets 8 to 23 and the destination 24 to 39.
		System.arraycopy(b, offset+8, addrSrc, 0, 16);
		addrDst = new byte[16];
		System.arraycopy(b, offset+24, addrDst, 0, 16);
		
		// A zero payload length leaves payloadTransportLayer null even if the buffer has more
		// bytes.
		if (lenPayload > 0) {
			payloadTransportLayer = IPv4Header.loadTransportLayerPayload(protocol, b, offset + SIZE, end);
		}
	}
	
	@Override
	public void dump(StringBuilder strb) throws Exception {
		strb.append("lenPayload: ").append(lenPayload).append("\r\n");
		strb.append("protocol: 0x").append(Integer.toHexString((int) protocol & 0xff));
		String name = IPv4Header.getProtocolName(protocol);
		if (name != null)
			strb.append(" (").append(name).append(")");
		strb.append("\r\n");
		strb.append("addrSrc: ");
		if (addrSrc != null) {
			// If the address cannot be converted, the exception is swallowed and the line is left
			// empty after its label.
			try {
				strb.append(AddressCommon.shortenAddrStr(InetAddress.getByAddress(addrSrc).getHostAddress()));
			} catch (Exception e) {}
		}
		strb.append("\r\n");
		strb.append("addrDst: ");
		if (addrDst != null) {
			try {
				strb.append(AddressCommon.shortenAddrStr(InetAddress.getByAddress(addrDst).getHostAddress()));
			} catch (Exception e) {}
		}
		if (payloadTransportLayer != null) {
			strb.append("\r\n");
			strb.append("<ipv6-payload>----------\r\n");
			strb.append("[class-payload]: ").append(payloadTransportLayer.getClass().getName()).append("\r\n");
			payloadTransportLayer.dump(strb);
			strb.append("</ipv6-payload>---------");
		}
		strb.append("\r\n");
	}
	
	@Override
	public TransportLayerPayload getTransportLayerPayload() {
		return payloadTransportLayer;
	}

    // ----------------------------------------
	// Static methods
    // ----------------------------------------

	public static boolean compareDestinationAddrPort(int protocol, byte[] addr, int port, byte[] pkt, int index, int len) throws Exception {
		// Same matching rules as the IPv4 version: -1 for protocol accepts UDP or TCP, and -1 for
		// port skips the port check.
		if ((protocol != pkt[index + 6]) && !(protocol == -1 && (pkt[index + 6] == IPv4Header.PROTOCOL_UDP || pkt[index + 6] == IPv4Header.PROTOCOL_TCP)))
			return false;

		for (int i=0; i<16; i++)
			if (addr[i] != pkt[index + 24 + i])
				return false;
		
		if (port == -1) return true;
		// 40 bytes of fixed header plus the 2-byte source port lands on the destination port.
		index += 42;
		int tmpport = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
		return (tmpport == port);
	}
	
    public static int getIndexApplicationLayer(byte[] data, int off, int len) {
    	if (data[off + 6] == IPv4Header.PROTOCOL_UDP) {
    		// The UDP payload begins after the fixed header and the 8-byte UDP header; TCP uses
    		// the data-offset nibble at byte 12 of its header, so 0x50 puts the payload at off +
    		// 60.
    		return off + IPv6Header.SIZE + 8;
    	} else if (data[off + 6] == IPv4Header.PROTOCOL_TCP) {
    		return off + IPv6Header.SIZE + ((data[off + IPv6Header.SIZE + 12] & 0xf0) >> 2);
    	} else {
    		return -1;
    	}
    }

    public static RawAddrPort getDestinationAddressPort(byte[] pkt, int index, int len) throws Exception {
    	byte proto = pkt[index + 6];
        if (proto != IPv4Header.PROTOCOL_UDP && proto != IPv4Header.PROTOCOL_TCP)
        	return null;

    	byte[] addr = new byte[16];    	
    	System.arraycopy(pkt, index+24, addr, 0, 16);
    	index += 42;
        int port = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
    	return new RawAddrPort(proto, addr, port);
    }

    public static RawAddrPort getSourceAddressPort(byte[] pkt, int index, int len) throws Exception {
    	byte proto = pkt[index + 6];
        if (proto != IPv4Header.PROTOCOL_UDP && proto != IPv4Header.PROTOCOL_TCP)
        	return null;

    	byte[] addr = new byte[16];    	
    	System.arraycopy(pkt, index+8, addr, 0, 16);
    	// The source port is the first field of the transport header at offset 40.
    	index += SIZE;
        int port = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
    	return new RawAddrPort(proto, addr, port);
    }
}
