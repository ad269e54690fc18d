/*
 * Keeps a stats body it cannot interpret as an opaque byte copy, so the body can be measured,
 * written back unchanged and dumped.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.str.StrUtil;

public class OfpStatUnknown extends OfpStat {

    public byte[] body = null;

    @Override
    public void parse (byte[] buf, int offset, int end) throws Exception {
        int pos;

        // An empty or inverted range (end <= offset) leaves body null, so getSize returns 0 and
        // compose and dump write nothing.
        if (end > offset) {
            pos = offset;
            int bodylen = end - pos;
            body = new byte[bodylen];
            System.arraycopy(buf, pos, body, 0, bodylen);
        } else {
            body = null;
        }
    }

    @Override
    public int getSize () throws Exception {
        int len = 0;

        if (body != null) {
            len = body.length;
        }

        return len;
    }

    @Override
    public void compose (byte[] buf, int offset) throws Exception {
        int pos;

        // Writes exactly getSize() bytes starting at offset, so buf must have that much room.
        if (body != null) {
            pos = offset;
            int bodylen = body.length;
            System.arraycopy(body, 0, buf, pos, bodylen);
        }
    }

    @Override
    public void dump (StringBuilder sb) throws Exception {
        if (body != null) {
            sb.append("body[");
            sb.append(body.length);
            sb.append("]: ");
            sb.append(StrUtil.bytes2String(body, ':'));
            sb.append("\r\n");
        }
    }

}
