/*
 * Holds one ARP cache entry: its state (resolving, not found or resolved), the OpenFlow port it
 * arrived on, and the MAC and IPv4 addresses read from an ARP packet. Resolved entries are filled
 * by update, which the port-and-bytes constructor also calls. ArpCacheTable sets timeExpired each
 * time the record is put, and toString uses it to print the remaining lifetime.
 */
package com.galvetix.net.openflow.protocols;

import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

public class ArpCacheRecord {
    public static byte   ARP_RESERVED = 0;
    public static byte   ARP_NOT_FOUND = 1;
    public static byte   ARP_RESOLVED = 2;

    /**
     * Starts as ARP_RESERVED, which toString and ArpCacheTable.getList print as resolving; update
     * switches it to ARP_RESOLVED.
     */
    public byte      type = ARP_RESERVED;
    /**
     * Absolute expiry time in milliseconds on the System.currentTimeMillis clock; it stays 0 until
     * ArpCacheTable.put stamps it, so an unstamped record reads as expired.
     */
    public long      timeExpired = 0;


    public int       port = -1;                  // injected port

    // in/out
    public byte[]    hw_addr = null;
    public byte[]    ip_addr = null;

    public byte[]    ctrl_hw_addr = null;
    public byte[]    ctrl_ip_addr = null;


    // For HashCache (LRU) internal processing
    public boolean  flagShared = false;

    public ArpCacheRecord(byte type) {
        this.type = type;
    }

    /**
     * Copies type, port and the first 6 MAC and 4 IP bytes into new arrays, so later writes to the
     * source arrays do not reach the copy; timeExpired, the ctrl addresses and flagShared keep
     * their defaults.
     */
    public ArpCacheRecord(ArpCacheRecord source) {
        this.type = source.type;
        this.port = source.port;

        if (source.hw_addr != null) {
            this.hw_addr = new byte[6];
            this.hw_addr[0] = source.hw_addr[0];
            this.hw_addr[1] = source.hw_addr[1];
            this.hw_addr[2] = source.hw_addr[2];
            this.hw_addr[3] = source.hw_addr[3];
            this.hw_addr[4] = source.hw_addr[4];
            this.hw_addr[5] = source.hw_addr[5];
        }

        if (source.ip_addr != null) {
            this.ip_addr = new byte[4];
            this.ip_addr[0] = source.ip_addr[0];
            this.ip_addr[1] = source.ip_addr[1];
            this.ip_addr[2] = source.ip_addr[2];
            this.ip_addr[3] = source.ip_addr[3];
        }
    }

    public ArpCacheRecord(int port, byte[] arp, int inext) throws Exception {
        update(port, arp, inext);
    }

    /**
     * Reads 28 bytes from inext: it skips 8, then fills hw_addr (6), ip_addr (4), ctrl_hw_addr (6)
     * and ctrl_ip_addr (4). With inext at an ARP header laid out as in ArpHeader, these are sender
     * MAC and IP, then target MAC and IP; inext 14, just past an Ethernet II header, reads bytes
     * 22 through 41. A short array throws after type and port are already set.
     */
    public void update(int port, byte[] arp, int inext) throws Exception {
        type = ARP_RESOLVED;
        this.port = port;

        int dnext = 0;

        inext += 8;
        hw_addr = new byte[6];
        hw_addr[dnext++] = arp[inext++];  // 0
        hw_addr[dnext++] = arp[inext++];  // 1
        hw_addr[dnext++] = arp[inext++];  // 2
        hw_addr[dnext++] = arp[inext++];  // 3
        hw_addr[dnext++] = arp[inext++];  // 4
        hw_addr[dnext++] = arp[inext++];  // 5

        dnext = 0;
        ip_addr = new byte[4];
        ip_addr[dnext++] = arp[inext++];  // 0
        ip_addr[dnext++] = arp[inext++];  // 1
        ip_addr[dnext++] = arp[inext++];  // 2
        ip_addr[dnext++] = arp[inext++];  // 3

        dnext = 0;
        ctrl_hw_addr = new byte[6];
        ctrl_hw_addr[dnext++] = arp[inext++];  // 0
        ctrl_hw_addr[dnext++] = arp[inext++];  // 1
        ctrl_hw_addr[dnext++] = arp[inext++];  // 2
        ctrl_hw_addr[dnext++] = arp[inext++];  // 3
        ctrl_hw_addr[dnext++] = arp[inext++];  // 4
        ctrl_hw_addr[dnext++] = arp[inext++];  // 5

        dnext = 0;
        ctrl_ip_addr = new byte[4];
        ctrl_ip_addr[dnext++] = arp[inext++];  // 0
        ctrl_ip_addr[dnext++] = arp[inext++];  // 1
        ctrl_ip_addr[dnext++] = arp[inext++];  // 2
        ctrl_ip_addr[dnext++] = arp[inext++];  // 3
    }

    @Override
    public String toString() {
        if (type == ARP_RESERVED) {
            return "type=Resolving";
        } else if (type == ARP_NOT_FOUND) {
            return "type=NotFound";
        } else if (type == ARP_RESOLVED) {
            StringBuilder sb = new StringBuilder();
            sb.append("type=Resolved");
            sb.append("  ip-addr=");
            sb.append(RawIpAddr.getStringIPaddr(ip_addr));
            sb.append("  mac-addr=");
            sb.append(StrUtil.bytes2String(hw_addr, ':'));
            sb.append("  of-port=");
            sb.append(port);
            sb.append("  remain=");
            // A zero or negative remain, which includes a record never stamped by a put, prints
            // expired instead of a duration.
            long remain = timeExpired - System.currentTimeMillis();
            if (remain > 0) {
                sb.append(StrDate.timeLength(remain));
            } else {
                sb.append("expired");
            }

            return sb.toString();
        }

        // Any type value other than the three constants lands here.
        return "type=Unknown";
    }
}
