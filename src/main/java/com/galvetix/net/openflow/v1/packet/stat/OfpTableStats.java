/*
 * Decodes and encodes the fixed 64-byte table statistics record laid out in the struct comment,
 * most significant byte first. parse reads one record and, while bytes remain before end, builds
 * the next record recursively and links it through statNext, so a body covering several tables
 * becomes a chain. getSize and compose cover only this one record, so a caller writing a chain
 * must walk statNext itself. dump prints one record in detail, while listTables prints a one-line
 * summary for every record in the chain.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.str.StrUtil;

import java.math.BigInteger;

public class OfpTableStats extends OfpStat {

    /* struct ofp_table_stats body:
     *
     * uint8_t table_id;
     * uint8_t pad[3];
     * char name[32];
     * uint32_t wildcards;
     * uint32_t max_entries;
     * uint32_t active_count;
     * uint64_t lookup_count;
     * uint64_t matched_count;
     */

    public byte  table_id = 0;
    /**
     * Raw 32-byte name field; dump and listTables read it only up to the first null byte.
     */
    public byte[] name = null;             // 32-bytes length
    /**
     * The unsigned 32-bit fields are held in long so that values above 0x7FFFFFFF stay positive.
     */
    public long wildcards = 0;
    public long max_entries = 0;
    public long active_count = 0;
    /**
     * The 64-bit counters stay as 8 raw big-endian bytes and are read as unsigned BigInteger
     * values only when printed.
     */
    public byte[] lookup_count = null;     // 64-bits length. use BigInteger
    public byte[] matched_count = null;

    public static final int OFP_MAX_TABLE_NAME_LEN = 32;

    @Override
    public void parse (byte[] buf, int offset, int end) throws Exception {
        int pos;

        pos = offset;
        table_id = buf[pos++];
        // Skips the three pad bytes after table_id.
        pos += 3;
        name = new byte[OFP_MAX_TABLE_NAME_LEN];
        System.arraycopy(buf, pos, name, 0, OFP_MAX_TABLE_NAME_LEN);
        pos += OFP_MAX_TABLE_NAME_LEN;
        // The first byte is widened to long before shifting, so a top byte of 0x80 or above does
        // not turn the value negative; for example, bytes FF 00 00 01 give 4278190081.
        wildcards = ( ((long)(buf[pos++]) & 0xFF) << 24)
                | ( (buf[pos++] & 0xFF) << 16)
                | ( (buf[pos++] & 0xFF) << 8 )
                | ( buf[pos++] & 0xFF);
        max_entries = ( ((long)(buf[pos++]) & 0xFF) << 24)
                | ( (buf[pos++] & 0xFF) << 16)
                | ( (buf[pos++] & 0xFF) << 8 )
                | ( buf[pos++] & 0xFF);
        active_count = ( ((long)(buf[pos++]) & 0xFF) << 24)
                | ( (buf[pos++] & 0xFF) << 16)
                | ( (buf[pos++] & 0xFF) << 8 )
                | ( buf[pos++] & 0xFF);
        lookup_count = new byte[8];
        lookup_count[0] = buf[pos++];
        lookup_count[1] = buf[pos++];
        lookup_count[2] = buf[pos++];
        lookup_count[3] = buf[pos++];
        lookup_count[4] = buf[pos++];
        lookup_count[5] = buf[pos++];
        lookup_count[6] = buf[pos++];
        lookup_count[7] = buf[pos++];
        matched_count = new byte[8];
        matched_count[0] = buf[pos++];
        matched_count[1] = buf[pos++];
        matched_count[2] = buf[pos++];
        matched_count[3] = buf[pos++];
        matched_count[4] = buf[pos++];
        matched_count[5] = buf[pos++];
        matched_count[6] = buf[pos++];
        matched_count[7] = buf[pos++];

        // Any bytes left after one 64-byte record start another record, so end - offset should be
        // a multiple of 64; for example, a 128-byte body yields two linked records.
        if (end > pos) {
            statNext = new OfpTableStats();
            statNext.parse(buf, pos, end);
        }
    }

    @Override
    public int getSize () throws Exception {
        int len = 0;

        // 1 + 3 + 32 + 4 + 4 + 4 + 8 + 8 = 64 bytes, counting this record only and not the linked
        // ones.
        len = 1 + 3 + OFP_MAX_TABLE_NAME_LEN + 4 + 4 + 4 + 8 + 8;

        return len;
    }

    @Override
    public void compose (byte[] buf, int offset) throws Exception {
        int pos;
        int i;

        pos = offset;
        buf[pos++] = table_id;
        // The pad bytes are skipped, not written, so they keep whatever buf already held.
        pos += 3;
        // A non-null name is copied for exactly 32 bytes, so it must be at least that long; a null
        // name is written as 32 zero bytes.
        if (name != null) {
            System.arraycopy(name, 0, buf, pos, OFP_MAX_TABLE_NAME_LEN);
            pos += OFP_MAX_TABLE_NAME_LEN;
        } else {
            for (i = 0; i < OFP_MAX_TABLE_NAME_LEN; i++) {
                buf[pos++] = 0;
            }
        }
        // Writes the low 32 bits of each long, most significant byte first.
        buf[pos++] = (byte)(wildcards >> 24);
        buf[pos++] = (byte)(wildcards >> 16);
        buf[pos++] = (byte)(wildcards >> 8);
        buf[pos++] = (byte)wildcards;
        buf[pos++] = (byte)(max_entries >> 24);
        buf[pos++] = (byte)(max_entries >> 16);
        buf[pos++] = (byte)(max_entries >> 8);
        buf[pos++] = (byte)max_entries;
        buf[pos++] = (byte)(active_count >> 24);
        buf[pos++] = (byte)(active_count >> 16);
        buf[pos++] = (byte)(active_count >> 8);
        buf[pos++] = (byte)active_count;
        // A null counter is written as eight zero bytes, so the record stays 64 bytes long.
        if (lookup_count != null) {
            buf[pos++] = lookup_count[0];
            buf[pos++] = lookup_count[1];
            buf[pos++] = lookup_count[2];
            buf[pos++] = lookup_count[3];
            buf[pos++] = lookup_count[4];
            buf[pos++] = lookup_count[5];
            buf[pos++] = lookup_count[6];
            buf[pos++] = lookup_count[7];
        } else {
            for (i = 0; i < 8; i++) {
                buf[pos++] = 0;
            }
        }
        if (matched_count != null) {
            buf[pos++] = matched_count[0];
            buf[pos++] = matched_count[1];
            buf[pos++] = matched_count[2];
            buf[pos++] = matched_count[3];
            buf[pos++] = matched_count[4];
            buf[pos++] = matched_count[5];
            buf[pos++] = matched_count[6];
            buf[pos++] = matched_count[7];
        } else {
            for (i = 0; i < 8; i++) {
                buf[pos++] = 0;
            }
        }
    }

    @Override
    public void dump (StringBuilder sb) throws Exception {
        sb.append("table_id: ");
        // Masking with 0xFF prints the id as unsigned hex; for example, a byte of -1 prints "ff".
        sb.append(Integer.toHexString(table_id & 0xFF));
        sb.append("\r\nname: ");
        sb.append(StrUtil.parseStringTillNull(name));
        sb.append("\r\nwildcards: 0x");
        sb.append(Long.toHexString(wildcards));
        // Only the exact value 0x003fffff gets the OFPFW_ALL label; any other mask is shown as hex
        // alone.
        if (wildcards == 0x003fffff) {
            sb.append(" (OFPFW_ALL)");
        }
        sb.append("\r\nmax_entries: ");
        sb.append(max_entries);
        sb.append("\r\nactive_count: ");
        sb.append(active_count);
        sb.append("\r\nlookup_count: ");
        if (lookup_count != null) {
            // Signum 1 makes the eight bytes an unsigned value, so a counter of all 0xFF bytes
            // prints 18446744073709551615 rather than -1.
            sb.append(new BigInteger(1, lookup_count).toString());
        }
        sb.append("\r\nmatched_count: ");
        if (matched_count != null) {
            sb.append(new BigInteger(1, matched_count).toString());
        }
        sb.append("\r\n");
    }

    /**
     * Prints one summary line per record, starting at this record and following statNext until it
     * is null. The cast assumes every linked stat is an OfpTableStats, which holds for chains
     * built by parse.
     */
    public void listTables (StringBuilder sb) throws Exception {
        OfpTableStats curtbl = this;
        int i = 1;

        do {
            sb.append("table=");
            sb.append(Integer.toHexString(curtbl.table_id & 0xff));
            if (curtbl.name != null) {
                sb.append('(');
                sb.append(StrUtil.parseStringTillNull(curtbl.name));
                sb.append(')');
            }
            sb.append("  active=");
            sb.append(curtbl.active_count);
            sb.append("  lookup=");
            if (curtbl.lookup_count != null) {
                sb.append(new BigInteger(1, curtbl.lookup_count).toString());
            }
            sb.append("  matched=");
            if (curtbl.matched_count != null) {
                sb.append(new BigInteger(1, curtbl.matched_count).toString());
            }
            sb.append("\r\n");
            curtbl = (OfpTableStats) curtbl.statNext;
        	i++;
        } while (curtbl != null);
    }

}
