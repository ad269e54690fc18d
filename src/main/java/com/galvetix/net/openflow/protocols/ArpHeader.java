package com.galvetix.net.openflow.protocols;

import com.galvetix.str.StrUtil;

/**
 * ARP also carries IP addresses, but this does not need to be the case. What makes the table mapping the link layer to the network layer is made
 * of two different hardware addresses along with two different protocol addresses. ARP is actually suitable for mapping a protocol address in one
 * space to a hardware address in another space.
 * <p>
 *  All ARP packets have a common header part:
 * <pre><code>
 *
 *		0                   1                                               7
 *		0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3
 *		+-------------------+-------------------+-------------------+-------------------+
 *		|             Hardware type             |         Protocol type (IP:0x0800) |
 *		+-------------------+-------------------+-------------------+-------------------+
 *		| HLEN (6 bytes)    | PLEN (4 bytes)    |            Operation (1,2)            |
 *		+-------------------+-------------------+-------------------+-------------------+
 *		|     Source hardware address (HLEN first bytes)            ...
 *		+-------------------+-------------------+-------------------+-------------------+
 *		|     Source protocol address (PLEN following bytes)        ..
 *		+-------------------+-------------------+-------------------+-------------------+
 *		|     Destination hardware address (HLEN first bytes)       ...
 *		+-------------------+-------------------+-------------------+-------------------+
 *		|     Destination protocol address (PLEN following bytes)   ...
 *		+-------------------+-------------------+-------------------+-------------------+
 *
 * </code></pre>
 * <p>
 * HLEN is the hardware address length (typically 6 bytes).<br>
 * PLEN is the network address length (typically 4 bytes).<br>
 * 'Operation' is 1 for a request packet, 2 for an answer
 *
 */
public class ArpHeader implements NetworkLayerPayload {
    /**
     * ARP packet size (fixed size not containing padding).
     */
    public static final int SIZE = 28;

    /**
     * Hardware type (16 bit). Ethernet numbers are (IEEE802 numbers)
     *
     * <pre>
     *  Value 	Meaning
     *   1      Ethernet
     *   2      Experimental Ethernet
     * </pre>
     */
    public int htype;

    /**
     * Protocol type.
     */
    public byte[] ptype;

    /**
     * Hardware address length (8 bit) (Hlen=6).
     */
    public byte hlen;

    /**
     * Protocol address length (8 bit) (PLEN).
     */
    public byte plen;

    /**
     * Operation (16 bit) ARP-request (1), ARP-response (2), RARP-request (3), RARP-response (4)
     */
    public int oper;

    /**
     * Hardware address length is 6 bytes (for Ethernet it is 48-bit length)
     */
    public byte[] sha;

    /**
     * Protocol address (depends on the protocol for which ARP request is generated. If ARP request is generated for IP, then the length is 4 bytes)
     */
    public byte[] spa;

    /**
     * Hardware address length is 6 bytes (for Ethernet it is 48-bit length)
     */
    public byte[] tha;

    /**
     * Protocol address (depends on the protocol for which ARP request is generated. If ARP request is generated for IP, then the length is 4 bytes)
     */
    public byte[] tpa;

    /**
     * OpenFlow port index. The index was injected by OpenFlow processing in Controller as own key. This is not specified by OpenFlow Network.
     */
    public int of_port = -1;

    /**
     * Parses binary data of an ARP packet and sets up this ARP header.
     *
     * @param data        binary data containing the ARP packet.
     * @param indexBegin
     * @param indexEnd
     */
    @Override
    public void parse(byte[] data, int indexBegin, int indexEnd) throws Exception {
        // Reads a fixed 28 bytes from indexBegin without checking indexEnd. hlen and plen are
        // stored but not used for sizing, so addresses are always read as 6 and 4 bytes. Shorter
        // data throws ArrayIndexOutOfBoundsException.
        int inext = indexBegin;

        // Big-endian 16-bit field. The & 0xFF stops sign extension, so bytes 0x00 0x01 give 1 and
        // 0xFF 0xFF gives 65535, not -1.
        this.htype = (((data[inext++] & 0xFF) << 8) | (data[inext++] & 0xFF));

        this.ptype = new byte[2];
        this.ptype[0] = data[inext++];
        this.ptype[1] = data[inext++];

        this.hlen = data[inext++];
        this.plen = data[inext++];

        // For example, bytes 0x00 0x02 give 2, which is a reply.
        this.oper = (((data[inext++] & 0xFF) << 8) | (data[inext++] & 0xFF));

        this.sha = new byte[6];
        this.sha[0] = data[inext++];
        this.sha[1] = data[inext++];
        this.sha[2] = data[inext++];
        this.sha[3] = data[inext++];
        this.sha[4] = data[inext++];
        this.sha[5] = data[inext++];

        this.spa = new byte[4];
        this.spa[0] = data[inext++];
        this.spa[1] = data[inext++];
        this.spa[2] = data[inext++];
        this.spa[3] = data[inext++];

        this.tha = new byte[6];
        this.tha[0] = data[inext++];
        this.tha[1] = data[inext++];
        this.tha[2] = data[inext++];
        this.tha[3] = data[inext++];
        this.tha[4] = data[inext++];
        this.tha[5] = data[inext++];

        this.tpa = new byte[4];
        this.tpa[0] = data[inext++];
        this.tpa[1] = data[inext++];
        this.tpa[2] = data[inext++];
        this.tpa[3] = data[inext++];
    }

    /**
     * Dumps this ARP header object to string.
     *
     * @param buff  the string-buffer to append logs.
     */
    @Override
    public void dump(StringBuilder buff) throws Exception {
        buff.append("Hardware_type: ");
        buff.append(htype);

        buff.append("\r\nProtocol_type: ");
        if (this.ptype != null) {
            buff.append(StrUtil.bytes2String(this.ptype, ':'));
            // ARP protocol types use EtherType values, so the Ethernet name table applies here.
            // For example, 08:00 is shown as IPv4.
            String proc = Ethernet2Frame.getProtocolName(ptype[0], ptype[1]);
            if (proc != null) {
                buff.append(" (");
                buff.append(proc);
                buff.append(")");
            }
        }

        buff.append("\r\nHardware_address_length: ");
        buff.append(hlen);

        buff.append("\r\nProtocol_address_length: ");
        buff.append(plen);

        buff.append("\r\nOperation: ");
        buff.append(oper);
        if (oper == 1) {
            buff.append(" (request)");
        } else if (oper == 2) {
            buff.append(" (reply)");
        }

        buff.append("\r\nSender_hardware_address: ");
        if (this.sha != null) {
            buff.append(StrUtil.bytes2String(this.sha, ':'));
        }

        buff.append("\r\nSender_protocol_address: ");
        if (this.spa != null) {
            // Masking prints each octet as 0 to 255. Without it, byte -64 would print as -64
            // instead of 192.
            buff.append(
                    (this.spa[0] & 0xFF)).append(".").append(
                    (this.spa[1] & 0xFF)).append(".").append(
                    (this.spa[2] & 0xFF)).append(".").append(
                    (this.spa[3] & 0xFF));
        }

        buff.append("\r\nTarget_hardware_address: ");
        if (this.tha != null) {
            buff.append(StrUtil.bytes2String(this.tha, ':'));
        }

        buff.append("\r\nTarget_protocol_address: ");
        if (this.tpa != null) {
            buff.append(
                    (this.tpa[0] & 0xFF)).append(".").append(
                    (this.tpa[1] & 0xFF)).append(".").append(
                    (this.tpa[2] & 0xFF)).append(".").append(
                    (this.tpa[3] & 0xFF));
        }

        // The OpenFlow port is printed only once it has been set. The default -1 means none was
        // injected.
        if (this.of_port >= 0) {
            buff.append("\r\nOpenFlow_port: ");
            buff.append(of_port);
        }

        buff.append("\r\n");
    }

    /**
     * Gets payload in transport layer. Upper layer is absent.
     *
     * @return null.
     */
    @Override
    public TransportLayerPayload getTransportLayerPayload() {
        // ARP carries no transport layer, so this is always null.
        return null;
    }

    /**
     * Composes a byte array of ARP request frame.
     *
     * @param MAC_src source MAC address.
     * @param IP_src source IPv4 address.
     * @param IP_dst destination IPv4 address.
     *
     * @return the byte array of ARP request frame.
     */
    public static byte[] composeArpRequest(byte[] MAC_src, byte[] IP_src, byte[] IP_dst) {
        // 14 bytes of Ethernet header plus 28 bytes of ARP make 42. The rest is zero padding up to
        // the 60-byte minimum frame length, which excludes the CRC. MAC_src needs at least 6 bytes
        // and both IP arrays at least 4.
        int size = 60; // minimum size of Ethernet frame.
        byte[] request = new byte[size];

        // The destination is broadcast so every host on the segment receives the request. The ARP
        // body starts at offset 14.
        int inext = 0;

        // + MAC dst (all ff);
        request[inext++] = (byte) 0xff;
        request[inext++] = (byte) 0xff;
        request[inext++] = (byte) 0xff;
        request[inext++] = (byte) 0xff;
        request[inext++] = (byte) 0xff;
        request[inext++] = (byte) 0xff;

        // + MAC address
        request[inext++] = MAC_src[0];
        request[inext++] = MAC_src[1];
        request[inext++] = MAC_src[2];
        request[inext++] = MAC_src[3];
        request[inext++] = MAC_src[4];
        request[inext++] = MAC_src[5];

        // + Ethernet-Type (ARP)
        request[inext++] = 8;
        request[inext++] = 6;

        // + Hardware type (Eth).
        request[inext++] = 0;
        request[inext++] = 1;

        // + Protocol type (IP)
        request[inext++] = 8;
        request[inext++] = 0;

        // + Hardware size
        request[inext++] = 6;

        // + Protocol size
        request[inext++] = 4;

        // + Opcode (request)
        request[inext++] = 0;
        request[inext++] = 1;

        // + Sender MAC address
        request[inext++] = MAC_src[0];
        request[inext++] = MAC_src[1];
        request[inext++] = MAC_src[2];
        request[inext++] = MAC_src[3];
        request[inext++] = MAC_src[4];
        request[inext++] = MAC_src[5];

        // + Sender IP address
        request[inext++] = IP_src[0];
        request[inext++] = IP_src[1];
        request[inext++] = IP_src[2];
        request[inext++] = IP_src[3];

        // + Target MAC address (zero)
        request[inext++] = 0;
        // The target MAC is zero because it is the address the request asks for.
        request[inext++] = 0;
        request[inext++] = 0;
        request[inext++] = 0;
        request[inext++] = 0;
        request[inext++] = 0;

        // + Target IP address
        request[inext++] = IP_dst[0];
        request[inext++] = IP_dst[1];
        request[inext++] = IP_dst[2];
        request[inext++] = IP_dst[3];

        // Pads bytes 42 to 59 with zeros.
        for (; inext < request.length; inext++) {
            request[inext] = 0;
        }

        return request;
    }
}
