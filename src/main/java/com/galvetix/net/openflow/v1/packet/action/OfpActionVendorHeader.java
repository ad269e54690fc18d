/*
 * Wraps a vendor action. The body after the 4-byte header is handed to OfpVendorHeader, and the
 * total size is that header plus whatever the vendor part reports.
 */
package com.galvetix.net.openflow.v1.packet.action;

import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorHeader;

public class OfpActionVendorHeader extends OfpAction
{
	public OfpVendorHeader vendorheader = null;

	//----------------
	// methods
	//----------------
	public OfpActionVendorHeader()
	{
		super();
	}

	@Override
	public int getSize() throws Exception
	{
		// Before parse, vendorheader is null, so the parser's length check compares len against 4
		// only.
		if (vendorheader != null) {
			return OfpActionHeader.SIZE + vendorheader.getSize();
		} else {
			return OfpActionHeader.SIZE;
		}
	}

	@Override
	public void parse(byte[] buf, int off) throws Exception
	{
		// Vendor Header Message
		if (header.len > OfpActionHeader.SIZE) {
			vendorheader = new OfpVendorHeader();
			// The vendor part is bounded by this action's len, so it cannot read into the next
			// action.
			vendorheader.parse(buf, off, off + (header.len - OfpActionHeader.SIZE));
		} else {
			vendorheader = null;
		}
	}

	@Override
	public void compose(byte[] buf, int off) throws Exception
	{
		int p_size = 0;

		if (vendorheader != null) {
			p_size = vendorheader.getSize();
		}

		// This len applies only when no header is set yet; an action from the parser keeps its
		// parsed header.
		composeHeader(buf, off, OfpActionHeader.OFPAT_VENDOR, OfpActionHeader.SIZE + p_size);
		off += 4;
		if (vendorheader != null) {
			vendorheader.compose(buf, off);
		}
	}

	@Override
	public void dump(StringBuilder sb) throws Exception
	{
		if (vendorheader != null) {
			vendorheader.dump(sb);
		}
	}

	@Override
	public void dumpLine(StringBuilder sb) throws Exception
	{
		sb.append("ofp_action_vendor_header");
	}
}
