/*
 * Holds a vendor payload as a raw 4-byte subtype followed by an uninterpreted data tail, and
 * writes back exactly the bytes it decoded.
 */
package com.galvetix.net.openflow.v1.packet.vendor;

import com.galvetix.str.StrUtil;

public class OfpVendorNx implements OfpVendorExtension {

    /**
     * OfpVendorHeader compares its vendor_id against this value to pick this class.
     */
    public static final long VENDOR_ID = 8992; /* 0x00002320 */

    /**
     * Kept as four raw bytes in wire order, not converted to a number.
     */
    public byte[] subtype = null;  // 32-bit size
    public byte[] data    = null;

    @Override
    public String getVendorName () {
        return "Nicira";
    }

    @Override
    public void parse (byte[] buf, int offset, int end) throws Exception {
        int pos;

        // Four bytes are read before end is checked, so the range must hold at least four; with
        // exactly four bytes, data stays null.
        pos = offset;
        subtype = new byte[4];
        subtype[0] = buf[pos++];
        subtype[1] = buf[pos++];
        subtype[2] = buf[pos++];
        subtype[3] = buf[pos++];
        if (end > pos) {
            int datalen = end - pos;
            data = new byte[datalen];
            System.arraycopy(buf, pos, data, 0, datalen);
        }
    }

    @Override
    public int getSize () throws Exception {
        int len = 0;

        len = 4;
        if (data != null) {
            len += data.length;
        }

        return len;
    }

    @Override
    public void compose (byte[] buf, int offset) throws Exception {
        int pos;

        pos = offset;
        // A null subtype is written as four zero bytes, which keeps the fixed 4 counted by getSize
        // correct in both cases.
        if (subtype != null) {
            buf[pos++] = subtype[0];
            buf[pos++] = subtype[1];
            buf[pos++] = subtype[2];
            buf[pos++] = subtype[3];
        } else {
            buf[pos++] = 0;
            buf[pos++] = 0;
            buf[pos++] = 0;
            buf[pos++] = 0;
        }
        if (data != null) {
            System.arraycopy(data, 0, buf, pos, data.length);
        }
    }

    @Override
    public void dump (StringBuilder sb) throws Exception {
        sb.append("subtype: ");
        if (subtype != null) {
            sb.append(StrUtil.bytes2String(subtype, ':'));
        }
        if (data != null) {
            boolean printStr = false;
            // Only subtypes 00:00:00:00 and 00:00:00:01 have their data printed as text up to the
            // first null byte, between rule lines; any other subtype, or a null one, gets a byte
            // listing prefixed with the length.
            if (subtype != null && subtype[0] == 0 && subtype[1] == 0 && subtype[2] == 0 && (subtype[3] == 0 || subtype[3] == 1)) {
                printStr = true;
                sb.append("\r\n----------------------------\r\n");
                sb.append(StrUtil.parseStringTillNull(data));
                sb.append("\r\n----------------------------");
            }
            if (!printStr) {
                sb.append("\r\ndata[");
                sb.append(data.length);
                sb.append("]: ");
                sb.append(StrUtil.bytes2String(data, ':'));
            }
        }
        sb.append("\r\n");
    }

}
