/*
 * Contract for a vendor payload that follows the vendor id: decode it from a byte range, report
 * its encoded length, write it back and print it.
 */
package com.galvetix.net.openflow.v1.packet.vendor;

public interface OfpVendorExtension {

    public String getVendorName();

    public void parse (byte[] buf, int offset, int end) throws Exception;

    public int getSize () throws Exception;

    public void compose (byte[] buf, int offset) throws Exception;

    public void dump (StringBuilder sb) throws Exception;

}
