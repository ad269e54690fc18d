/*
 * Decodes an IPv4 header from a byte array into length, protocol and address fields, then hands
 * the bytes after the header to a UDP, TCP or ICMP parser chosen by the protocol byte. dump and
 * getTransportLayerPayload report what the last parse stored. The static helpers work on a raw
 * packet without building an object: they read the protocol byte at offset 9 and the addresses at
 * offsets 12 and 16. They find a port by skipping the header length taken from the low nibble of
 * the first byte.
 */
package com.galvetix.net.openflow.protocols;

public class IPv4Header implements NetworkLayerPayload {

	/**
	 * Protocol numbers as they appear in the header's protocol byte; they are compared against
	 * that byte and mapped to names by getProtocolName.
	 */
	public static byte PROTOCOL_TCP					= 0x06; 
	public static byte PROTOCOL_UDP					= 0x11; 
	public static byte PROTOCOL_ICMP				= 0x01;
	public static byte PROTOCOL_ICMP6				= 0x3a;
	
	/**
	 * Header length in bytes: the IHL nibble times four, so 20 for a header without options.
	 */
	public int lenHeader;
	public int lenTotal;
	public byte protocol;
	public byte[] addrSrc;
	public byte[] addrDst;
	public TransportLayerPayload payloadTransportLayer;
	
	public IPv4Header() {
		payloadTransportLayer = null;
	}

	@Override
	public void parse(byte[] b, int idxStart, int idxEnd) throws Exception {
		int idx = idxStart;
		// The low nibble counts 32-bit words; a first byte of 0x45 gives 5 << 2 = 20 bytes.
		lenHeader	=  (b[idx] & 0x0f) << 2;
		idx += 2;
		lenTotal	= ((b[idx++] & 0xff) << 8) | (b[idx++] & 0xff);
		// Skips identification, flags/fragment offset and TTL (offsets 4 to 8) to land on the
		// protocol byte at offset 9; the next skip passes the checksum to reach the source address
		// at offset 12.
		idx += 5;
		protocol =  b[idx++];
		idx += 2;
		addrSrc = new byte[4];
		addrSrc[0] = b[idx++];
		addrSrc[1] = b[idx++];
		addrSrc[2] = b[idx++];
		addrSrc[3] = b[idx++];
		addrDst = new byte[4];
		addrDst[0] = b[idx++];
		addrDst[1] = b[idx++];
		addrDst[2] = b[idx++];
		addrDst[3] = b[idx++];
		
		// The payload is parsed only when the total length claims bytes beyond the header and the
		// buffer still has bytes past it; otherwise payloadTransportLayer stays null.
		if (lenTotal > lenHeader) {
			idx = idxStart + lenHeader;
			if (idx < idxEnd)
				payloadTransportLayer = loadTransportLayerPayload(protocol, b, idx, idxEnd);
		}
	}
	
	public static String getProtocolName(byte protocol) {
		if (protocol == PROTOCOL_ICMP)
			return "ICMP";
		if (protocol == PROTOCOL_TCP)
			return "TCP";
		if (protocol == PROTOCOL_UDP)
			return "UDP";
		if (protocol == PROTOCOL_ICMP6)
			return "ICMPv6";
		
		// Null for any other protocol number, so callers print the number alone.
		return null;
	}

	@Override
	public void dump(StringBuilder strb) throws Exception {
		strb.append("lenHeader: ").append(lenHeader).append("\r\n");
		strb.append("lenTotal: ").append(lenTotal).append("\r\n");
		strb.append("protocol: 0x").append(Integer.toHexString((int) protocol & 0xff));
		String name = getProtocolName(protocol);
		if (name != null)
			strb.append(" (").append(name).append(")");
		strb.append("\r\n");
		strb.append("addrSrc: ");
		if (addrSrc != null)
			strb.append(addrSrc[0] & 0xff).append('.').append(addrSrc[1] & 0xff).append('.').append(addrSrc[2] & 0xff).append('.').append(addrSrc[3] & 0xff);
		strb.append("\r\n");
		strb.append("addrDst: ");
		if (addrDst != null)
			strb.append(addrDst[0] & 0xff).append('.').append(addrDst[1] & 0xff).append('.').append(addrDst[2] & 0xff).append('.').append(addrDst[3] & 0xff);
		if (payloadTransportLayer != null) {
			strb.append("\r\n");
			strb.append("<ipv4-payload>----------\r\n");
			strb.append("[class-payload]: ").append(payloadTransportLayer.getClass().getName()).append("\r\n");
			payloadTransportLayer.dump(strb);
			strb.append("</ipv4-payload>---------");
		}
		strb.append("\r\n");
	}
	
	/**
	 * Returns null for protocols other than UDP, TCP and ICMP, ICMPv6 included; IPv6Header reuses
	 * this with its next-header byte.
	 */
	public static TransportLayerPayload loadTransportLayerPayload(byte protocol, byte[] b, int idxStart, int idxEnd) throws Exception {
		TransportLayerPayload p = null;
		if (protocol == PROTOCOL_UDP) {
			p = new UdpHeader();
			p.parse(b, idxStart, idxEnd);
		} else if (protocol == PROTOCOL_TCP) {
			p = new TcpHeader();
			p.parse(b, idxStart, idxEnd);
		} else if (protocol == PROTOCOL_ICMP) {
			p = new IcmpHeader();
			p.parse(b, idxStart, idxEnd);
		}
		return p;
	}
	
	@Override
	public TransportLayerPayload getTransportLayerPayload() {
		return payloadTransportLayer;
	}

    // ----------------------------------------
	// Static methods
    // ----------------------------------------

	public static boolean compareDestinationAddrPort(int protocol, byte[] addr, int port, byte[] pkt, int index, int len) throws Exception {
		// A protocol of -1 acts as a wildcard that accepts UDP or TCP; any other value must equal
		// the protocol byte at offset 9 exactly.
		if ((protocol != pkt[index+9]) && !(protocol == -1 && (pkt[index+9] == PROTOCOL_UDP || pkt[index+9] == PROTOCOL_TCP)))
			return false;

		// Moves to the destination address at offset 16; after the four compares index sits at
		// offset 20.
		index += 16;
		if (addr[0] != pkt[index++]) return false;
		if (addr[1] != pkt[index++]) return false;
		if (addr[2] != pkt[index++]) return false;
		if (addr[3] != pkt[index++]) return false;
		// A port of -1 skips the port check and matches on protocol and address only.
		if (port == -1) return true;
		// index - 20 points back at the first header byte; with a 20-byte header index becomes
		// start + 20 + 20 - 18 = start + 22, the destination port that follows the 2-byte source
		// port.
		index += ((pkt[index - 20] & 0x0f) << 2) - 18;
		int tmpport = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
		return (tmpport == port);
	}
	
    public static int getIndexApplicationLayer(byte[] data, int off, int len) {
    	// Returns the offset where the UDP or TCP payload begins, or -1 for any other protocol;
    	// UDP adds its fixed 8 bytes after the IP header.
    	if (data[off + 9] == PROTOCOL_UDP) {
    		return off + ((data[off] & 0x0f) << 2) + 8;
    	} else if (data[off + 9] == PROTOCOL_TCP) {
    		int iStart = off + ((data[off] & 0x0f) << 2);
    		// The TCP data offset is the high nibble of TCP header byte 12 in 32-bit words;
    		// masking with 0xf0 and shifting right by 2 yields bytes directly, so 0x50 gives 20.
    		return iStart + ((data[iStart + 12] & 0xf0) >> 2);
    	} else {
    		return -1;
    	}
    }

    public static RawAddrPort getDestinationAddressPort(byte[] pkt, int index, int len) throws Exception {
    	// Null unless UDP or TCP, since only those are read as having ports at the start of the
    	// transport header.
    	byte proto = pkt[index + 9];
        if (proto != PROTOCOL_UDP && proto != PROTOCOL_TCP)
        	return null;

    	byte[] addr = new byte[4];    	
    	addr[0] = pkt[index + 16];
    	addr[1] = pkt[index + 17];
    	addr[2] = pkt[index + 18];
    	addr[3] = pkt[index + 19];

    	// Skips the IP header plus the 2-byte source port so the next read is the destination
    	// port.
    	index += (((pkt[index] & 0x0f) << 2) + 2);
        int port = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
    	
    	return new RawAddrPort(proto, addr, port);
    }

    public static RawAddrPort getSourceAddressPort(byte[] pkt, int index, int len) throws Exception {
    	byte proto = pkt[index + 9];
        if (proto != PROTOCOL_UDP && proto != PROTOCOL_TCP)
        	return null;

    	byte[] addr = new byte[4];    	
    	addr[0] = pkt[index + 12];
    	addr[1] = pkt[index + 13];
    	addr[2] = pkt[index + 14];
    	addr[3] = pkt[index + 15];

    	// The source port is the first field after the IP header, so no extra skip is needed.
    	index += ((pkt[index] & 0x0f) << 2);
        int port = ((pkt[index++] & 0xff) << 8) | (pkt[index++] & 0xff);
    	
    	return new RawAddrPort(proto, addr, port);
    }
}
