/*
 * Caches ARP records keyed by IP address in a HashCache of fixed capacity, giving each record a
 * lifetime fixed at construction. Every put stamps the record's timeExpired as now plus that
 * lifetime, and every get hides a record whose time has passed. getList prints all entries,
 * expired ones included, with their remaining time. All public methods are synchronized on the
 * table instance, so callers share one lock.
 */
package com.galvetix.net.openflow.protocols;

import com.galvetix.common.HashCache;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;
import java.util.Map;

public class ArpCacheTable {
    public static int DEFAULT_MAX_CAPACITY = 16;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, a value callers can pass as the constructor's expired
     * argument.
     */
    public static int DEFAULT_PERIOD_CACHE = 60 * 60 * 1000;  //one hour
    /**
     * The expiry, in milliseconds, given to this table's constructor.
     */
    private int lenCahce = 0;

    private HashCache <RawIpAddr, ArpCacheRecord> table = null;

    public ArpCacheTable(int capacity, int expired) {
        table = new HashCache<RawIpAddr, ArpCacheRecord>(capacity);
        this.lenCahce = expired;
    }

    /**
     * Returns null both for a missing key and for an entry whose timeExpired is not later than
     * now; the expired entry itself is not removed here.
     */
    public synchronized ArpCacheRecord get(RawIpAddr key) {
        ArpCacheRecord record = table.get(key);
        if (record != null) {
            if (record.timeExpired > System.currentTimeMillis()) {
                return record;
            }
        }

        return null;
    }

    public synchronized ArpCacheRecord get(byte[] ip_addr) throws Exception {
        RawIpAddr key = new RawIpAddr(ip_addr);
        return get(key);
    }

    public synchronized ArpCacheRecord get(InetAddress ip_addr) throws Exception {
        RawIpAddr key = new RawIpAddr(ip_addr.getAddress());
        return get(key);
    }

    /**
     * Mutates the passed record: with a lifetime of 3,600,000 ms, a put at time T sets timeExpired
     * to T + 3,600,000, and get returns it only while the clock is below that. Putting the same
     * record again restarts its lifetime.
     */
    public synchronized void put(RawIpAddr ip_addr, ArpCacheRecord record) throws Exception {
        record.timeExpired = this.lenCahce + System.currentTimeMillis();
        table.put(ip_addr, record);
    }

    public synchronized void put(byte[] ip_addr, ArpCacheRecord record) throws Exception {
        record.timeExpired = this.lenCahce + System.currentTimeMillis();
        RawIpAddr key = new RawIpAddr(ip_addr);
        table.put(key, record);
    }

    public synchronized void put(InetAddress ip_addr, ArpCacheRecord record) throws Exception {
        record.timeExpired = this.lenCahce + System.currentTimeMillis();
        RawIpAddr key = new RawIpAddr(ip_addr.getAddress());
        table.put(key, record);
    }

    public synchronized void clear() {
        table.clear();
    }

    /**
     * Writes one CRLF-terminated line per entry: the key, then MAC and port or a state word and a
     * dash, then the remaining time or Expired. Entries with a null value are skipped, and every
     * remaining time is measured against the single now taken before the loop.
     */
    public synchronized String getList() {
        StringBuilder sb = new StringBuilder();

        ArpCacheRecord record;
        long now = System.currentTimeMillis();
        Map.Entry<RawIpAddr, ArpCacheRecord> entry;
        for (Map.Entry<RawIpAddr, ArpCacheRecord> entrySet : table.entrySet()) {
            entry = entrySet;
            sb.append(entry.getKey().toString());
            sb.append(", ");
            record = entry.getValue();
            if (record != null) {
                if (record.type == ArpCacheRecord.ARP_RESERVED) {
                    sb.append("Resolving, -, ");
                } else if (record.type == ArpCacheRecord.ARP_NOT_FOUND) {
                    sb.append("Not Found, -, ");
                } else {
                    sb.append(StrUtil.bytes2String(record.hw_addr, ':'));
                    sb.append(", ");
                    sb.append(record.port);
                    sb.append(", ");
                }

                long remain = record.timeExpired - now;
                if (remain > 0) {
                    sb.append(StrDate.timeLength(remain));
                } else {
                    sb.append("Expired");
                }
                sb.append("\r\n");
            }
        }

        return sb.toString();
    }

}
