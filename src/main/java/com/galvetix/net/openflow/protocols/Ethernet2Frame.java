package com.galvetix.net.openflow.protocols;

import com.galvetix.str.StrUtil;

/**
 * Ethernet II Frame class<br>
 * <pre>
 * |<--           14 bytes                                   -->|
 * +------------+-----------+------------+------------+--------+
 * | Dst MAC(6) | Src MAC(6)| Ether Type | Data       | CRC    |
 * |            |           |   (2)      |  ....      | (4)    |
 * +------------+-----------+------------+------------+--------+
 * </pre>
 *
 */
public class Ethernet2Frame {
    /**
     * parse only dispatches on IPv4, ARP and IPv6. Any other type, PROTOCOL_AES included, leaves
     * no parsed payload.
     */
    public static int PROTOCOL_IPV4 = 0x0800;
    public static int PROTOCOL_ARP = 0x0806;
    public static int PROTOCOL_IPV6 = 0x86DD;
    public static int PROTOCOL_AES = 0x88DD;
    
    /**
     * Ethernet 2 header size (fixed size not containing padding).
     * <br> Dst MAC(6) + Src MAC(6) + Ether Type(2).
     */
    public static final int SIZE = 14;

    /** The MAC address of destination (6 bytes). */
    public byte[] dst_MAC_addr;
    /** The MAC address of source (6 bytes). */
    public byte[] src_MAC_addr;
    /** Type of Ethernet frame (2 bytes). For IP, ARP, etc. */
    public byte[] ether_type;

    /** Parsed network-layer payload (IPv4, IPv6 or ARP), or null. */
    public NetworkLayerPayload payloadNetworkLayer = null;


    /**
     * Parses the whole array as one frame.
     */
    public void parse(byte[] frameData) throws Exception {
        parse(frameData, 0, frameData.length);
    }

    /**
     * Parses binary data of Ethernet frame and sets up to Ethernet header.
     *
     * @param data        binary data of Ethernet 2 frame.
     * @param indexBegin
     * @param indexEnd
     */
    public void parse(byte[] data, int indexBegin, int indexEnd) throws Exception {
        // Reads the 14 header bytes without checking indexEnd, so fewer than 14 bytes throws.
        // indexEnd is an absolute index, not a length.
        int inext = indexBegin;

        this.dst_MAC_addr = new byte[6];
        this.dst_MAC_addr[0] = data[inext++];
        this.dst_MAC_addr[1] = data[inext++];
        this.dst_MAC_addr[2] = data[inext++];
        this.dst_MAC_addr[3] = data[inext++];
        this.dst_MAC_addr[4] = data[inext++];
        this.dst_MAC_addr[5] = data[inext++];

        this.src_MAC_addr = new byte[6];
        this.src_MAC_addr[0] = data[inext++];
        this.src_MAC_addr[1] = data[inext++];
        this.src_MAC_addr[2] = data[inext++];
        this.src_MAC_addr[3] = data[inext++];
        this.src_MAC_addr[4] = data[inext++];
        this.src_MAC_addr[5] = data[inext++];

        this.ether_type = new byte[2];
        this.ether_type[0] = data[inext++];
        this.ether_type[1] = data[inext++];

        // The payload is parsed only when bytes follow the header. A header-only frame leaves
        // payloadNetworkLayer untouched.
        if (indexEnd > inext) {
            // polymorphic parse.
            if (ether_type[0] == (byte) 0x08) {
                // For IPv4 and ARP the first EtherType byte is 0x08, and the second byte selects
                // between them.
                if (ether_type[1] == (byte) 0x00) {             // IP
                    payloadNetworkLayer = new IPv4Header();
                    payloadNetworkLayer.parse(data, inext, indexEnd);
                } else if (ether_type[1] == (byte) 0x06) {      // ARP
                    payloadNetworkLayer = new ArpHeader();
                    payloadNetworkLayer.parse(data, inext, indexEnd);
                }
            } else if (ether_type[0] == (byte) 0x86 && ether_type[1] == (byte) 0xDD) {         // IPv6
                payloadNetworkLayer = new IPv6Header();
                payloadNetworkLayer.parse(data, inext, indexEnd);
            } else {
                payloadNetworkLayer = null;
            }
        }
    }

    // +Protocol name resolve.
    public static String getProtocolName(int index16) {
        // Splits the 16-bit value into high and low bytes. For example, 0x86DD becomes 0x86 and
        // 0xDD. Bits above 16 are ignored.
        return getProtocolName((byte) (index16 >> 8), (byte) index16);
    }

    /**
     * The byte casts are needed because Java bytes are signed. 0x86 as an int is 134, but the
     * frame byte is -122, so an uncast compare would never match.
     */
    public static String getProtocolName(byte index16a, byte index16b) {
        // Commonly use layers
        if (index16a == (byte) 0x08) {
            if (index16b == (byte) 0x00) {          // IP
                return "IPv4";
            } else if (index16b == (byte) 0x06) {   // ARP
                return "ARP";
            }
        } else if (index16a == (byte) 0x86 && index16b == (byte) 0xDD) {
            return "IPv6";
        }

        // Returns null for any other type, so dump prints no name in brackets.
        return null;
    }

    /**
     * Dumps this Ethernet 2 frame to string.
     *
     * @param buff  the string-buffer to append logs.
     */
    public void dump(StringBuilder buff) throws Exception {
        buff.append("MAC_dst: ");
        if (this.dst_MAC_addr != null) {
            buff.append(StrUtil.bytes2String(this.dst_MAC_addr, ':'));
        }
        buff.append("\r\nMAC_src: ");
        if (this.src_MAC_addr != null) {
            buff.append(StrUtil.bytes2String(this.src_MAC_addr, ':'));
        }
        buff.append("\r\nether_type: ");
        if (this.ether_type != null) {
            buff.append(StrUtil.bytes2String(this.ether_type, ':'));
            String proc = getProtocolName(ether_type[0], ether_type[1]);
            if (proc != null) {
                buff.append(" (");
                buff.append(proc);
                buff.append(")");
            }
        }

        // polymorphic processing.
        if (this.payloadNetworkLayer != null) {
            buff.append("\r\n<ethernet-payload>----------\r\n[class-payload]: ");
            buff.append(payloadNetworkLayer.getClass().getName());
            buff.append("\r\n");

            // The payload dump is framed by ethernet-payload markers, so it can be told apart from
            // the frame header lines.
            this.payloadNetworkLayer.dump(buff);

            buff.append("</ethernet-payload>---------");
        }

        buff.append("\r\n");
    }

    /**
     * Compares destination address and port.
     * <br> The address and port are provided from destination or source.
     *
     * @param port           the port of source or destination (0~ 65535).
     * @param address        the address of source or destination (4bytes for IPv4, 16bytes for IPv6).
     * @param addressOffset  offset index address to start extraction (= 0, usually).
     * @param frame          the source frame to judge a packet has been sent to or sent from "address:port".
     * @param start          offset index frame to start extraction (= 0, usually).
     * @param end            offset index frame to end extraction (= array length, usually).
     *
     * @return the result of the comparison in the IPv4 or IPv6 header, or false for other frames.
     */
    public static boolean compareDestinationAddrPort(int port, byte[] address, int addressOffset, byte[] frame, int start, int end) throws Exception {
        // Polymorphic routings.
        if (frame[start + 12] == (byte) 0x08 && frame[start + 13] == (byte) 0x00) {         // IP
            // The EtherType sits at frame offsets 12 and 13, after the two MACs. The address
            // length must match the family, 4 for IPv4 and 16 for IPv6. Otherwise the result is
            // false even for an IP frame. The IP header is read from start + 14.
            if (address.length == 4) {
                return IPv4Header.compareDestinationAddrPort(port, address, addressOffset, frame, start + SIZE, end);
            }
        } else if (frame[start + 12] == (byte) 0x86 && frame[start + 13] == (byte) 0xDD) {  // IPv6
            if (address.length == 16) {
                return IPv6Header.compareDestinationAddrPort(port, address, addressOffset, frame, start + SIZE, end);
            }
        }

        return false;
    }

    /**
     * Returns index of application layer. The layer-4 payload and above.
     *
     * @param data
     * @param offset        offset index data to start extraction (= 0, usually).
     * @param indexEndData
     *
     * @return index of application layer.
     */
    public static int getIndexApplicationLayer(byte[] data, int offset, int indexEndData) {
        // Polymorphic routings.
        if (data[offset + 12] == (byte) 0x08 && data[offset + 13] == (byte) 0x00) {         // IP
            return IPv4Header.getIndexApplicationLayer(data, offset + SIZE, indexEndData);
        } else if (data[offset + 12] == (byte) 0x86 && data[offset + 13] == (byte) 0xDD) {  // IPv6
            return IPv6Header.getIndexApplicationLayer(data, offset + SIZE, indexEndData);
        }

        // The result is -1 for any frame that is neither IPv4 nor IPv6, ARP included.
        return -1;
    }

    /**
     * The result is null for non-IP frames. At least 14 bytes must exist from offset, and
     * indexEndData is passed on unchanged as the absolute end.
     */
    public static RawAddrPort getDestinationAddressPort(byte[] data, int offset, int indexEndData) throws Exception {
        // Polymorphic routings.
        if (data[offset + 12] == (byte) 0x08 && data[offset + 13] == (byte) 0x00) {         // IP
            return IPv4Header.getDestinationAddressPort(data, offset + SIZE, indexEndData);
        } else if (data[offset + 12] == (byte) 0x86 && data[offset + 13] == (byte) 0xDD) {  // IPv6
            return IPv6Header.getDestinationAddressPort(data, offset + SIZE, indexEndData);
        }

        return null;
    }

    /**
     * This behaves the same as getDestinationAddressPort but returns the source side.
     */
    public static RawAddrPort getSourceAddressPort(byte[] data, int offset, int indexEndData) throws Exception {
        // Polymorphic routings.
        if (data[offset + 12] == (byte) 0x08 && data[offset + 13] == (byte) 0x00) {         // IP
            return IPv4Header.getSourceAddressPort(data, offset + SIZE, indexEndData);
        } else if (data[offset + 12] == (byte) 0x86 && data[offset + 13] == (byte) 0xDD) {  // IPv6
            return IPv6Header.getSourceAddressPort(data, offset + SIZE, indexEndData);
        }

        return null;
    }

    /**
     * Parses and dumps an Ethernet frame given as a hex string in the first argument.
     *
     * @param args
     */
    public static void main(String args[]) {
        // Runs only with a non-empty first argument. Any parse error is printed, not thrown.
        if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
            try {
                byte[] frame = StrUtil.String2bytes(args[0]);

                Ethernet2Frame ethernetFrame = new Ethernet2Frame();
                ethernetFrame.parse(frame);

                StringBuilder sb = new StringBuilder();
                ethernetFrame.dump(sb);
                System.out.println(sb);

                // Prints the address and port only for IPv4 and IPv6 frames, since other frames
                // give null.
                RawAddrPort ap = getDestinationAddressPort(frame, 0, frame.length);
                if (ap != null) {
                    System.out.println("\r\nAddress-port: " + ap.toString());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
