/*
 * Decodes a vendor payload made of a 16-bit type, a 16-bit length and a value that takes every
 * remaining byte in the range.
 */
package com.galvetix.net.openflow.v1.packet.vendor;

import com.galvetix.str.StrUtil;

public class OfpVendorPrivate implements OfpVendorExtension {

    /**
     * OfpVendorHeader compares its vendor_id against this value to select this class.
     */
    public static final long VENDOR_ID = 11329096;

    public int pvo_type = 0;
    public int pvo_len  = 0;
    public byte[] pvo_value = null;

    @Override
    public String getVendorName() {
        return "Private";
    }

    @Override
    public void parse (byte[] buf, int offset, int end) throws Exception {
        int pos;

        pos = offset;
        // Both fields are big-endian and masked, so they range from 0 to 65535; for example, bytes
        // 00 02 00 08 give type 2 and length 8.
        pvo_type = ((buf[pos++] & 0xff) << 8) | (buf[pos++] & 0xff);
        pvo_len = ((buf[pos++] & 0xff) << 8) | (buf[pos++] & 0xff);
        // The value is bounded by end, not by pvo_len; the length field is stored as read and is
        // not checked against it.
        if (end > pos) {
            int datalen = end - pos;
            pvo_value = new byte[datalen];
            System.arraycopy(buf, pos, pvo_value, 0, datalen);
        }
    }

    @Override
    public int getSize () throws Exception {
        int len = 0;

        // The size counts the actual value bytes, not pvo_len.
        len = 4;
        if (pvo_value != null) {
            len += pvo_value.length;
        }

        return len;
    }

    @Override
    public void compose (byte[] buf, int offset) throws Exception {
        int pos;

        pos = offset;
        // Only the low 16 bits of each int are written.
        buf[pos++] = (byte) (pvo_type >> 8);
        buf[pos++] = (byte) pvo_type;
        buf[pos++] = (byte) (pvo_len >> 8);
        buf[pos++] = (byte) pvo_len;
        if (pvo_value != null) {
            System.arraycopy(pvo_value, 0, buf, pos, pvo_value.length);
        }
    }

    @Override
    public void dump (StringBuilder sb) throws Exception {
        sb.append("pvo_type: ");
        sb.append(pvo_type);
        sb.append("\r\npvo_len: ");
        sb.append(pvo_len);
        if (pvo_value != null) {
            sb.append("\r\npvo_value[");
            sb.append(pvo_value.length);
            sb.append("]: ");
            sb.append(StrUtil.bytes2String(pvo_value, ':'));
        }
        sb.append("\r\n");
    }

}
