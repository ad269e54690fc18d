/*
 * Wraps a vendor statistics body as an OfpVendorHeader and hands parse, size, compose and dump to
 * it. An empty body leaves no header, so the stat measures 0 bytes and writes and prints nothing.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorHeader;

public class OfpVendorStat extends OfpStat {

    public OfpVendorHeader vendorheader = null;

    @Override
    public void parse (byte[] buf, int offset, int end) throws Exception {
        // A non-empty range must hold at least the 4-byte vendor id that OfpVendorHeader reads.
        if (end > offset) {
            vendorheader = new OfpVendorHeader();
            vendorheader.parse(buf, offset, end);
        } else {
            vendorheader = null;
        }
    }

    @Override
    public int getSize () throws Exception {
        int len = 0;

        if (vendorheader != null) {
            len = vendorheader.getSize();
        }

        return len;
    }

    @Override
    public void compose (byte[] buf, int offset) throws Exception {
        if (vendorheader != null) {
            vendorheader.compose(buf, offset);
        }
    }

    @Override
    public void dump (StringBuilder sb) throws Exception {
        if (vendorheader != null) {
            vendorheader.dump(sb);
        }
    }

}
