/*
 * Reads the 4-byte big-endian vendor id and passes the remaining bytes to the extension class
 * chosen by that id, or keeps them as raw data when the id matches no known class. getSize,
 * compose and dump then use whichever of ext or data is set, checking ext first.
 */
package com.galvetix.net.openflow.v1.packet.vendor;

import com.galvetix.net.openflow.packet.OpenFlowVendor;
import com.galvetix.str.StrUtil;

public class OfpVendorHeader implements OpenFlowVendor {

	/* struct ofp_vendor_header body:
	 *
	 * uint32_t vendor;
	 * uint32_t data[0];
	 */

	public long vendor_id = 0;
	public OfpVendorExtension ext = null;
	public byte[] data = null;

	/*
	 * parse OpenFlowVendor header
	 */
	public void parse (byte[] buf, int offset, int end) throws Exception {

		int pos = offset;

		vendor_id = ( ((long)(buf[pos++]) & 0xFF) << 24)
				| ( (buf[pos++] & 0xFF) << 16)
				| ( (buf[pos++] & 0xFF) << 8 )
				| ( buf[pos++] & 0xFF);
		// When nothing follows the id, ext and data keep their previous values, which are null on
		// a new object.
		if (end > pos) {
			if (vendor_id == OfpVendorNx.VENDOR_ID) {
				ext = new OfpVendorNx();
				ext.parse(buf, pos, end);
			} else if (vendor_id == OfpVendorPrivate.VENDOR_ID) {
				ext = new OfpVendorPrivate();
				ext.parse(buf, pos, end);
			} else {
				int datalen = end - pos;
				data = new byte[datalen];
				System.arraycopy(buf, pos, data, 0, datalen);
			}
		}
	}

	@Override
	public int getSize () throws Exception {
		int len;

		// Four bytes for vendor_id, plus the length of the extension or of the raw data.
		len = 4;
		if (ext != null) {
			len += ext.getSize();
		} else if (data != null) {
			len += data.length;
		}

		return len;
	}

	/*
	 * compose OFPT_VENDOR header
	 */
	public void compose (byte[] buf, int offset) throws Exception {
		int pos;

		pos = offset;
		buf[pos++] = (byte)(vendor_id >> 24);
		buf[pos++] = (byte)(vendor_id >> 16);
		buf[pos++] = (byte)(vendor_id >> 8);
		buf[pos++] = (byte)vendor_id;

		if (ext != null) {
			ext.compose(buf, pos);
		} else if (data != null) {
			System.arraycopy(data, 0, buf, pos, data.length);
		}
	}

	/*
	 * dump OFPT_VENDOR header
	 */
	@Override
	public void dump (StringBuilder sb) throws Exception {
		sb.append(String.format("vendor_id: 0x%08x", vendor_id));
		if (ext != null) {
			String extname = ext.getVendorName();
			// A null vendor name only drops the label in parentheses; the extension body is still
			// dumped.
			if (extname != null) {
				sb.append(" (");
				sb.append(extname);
				sb.append(")");
			}

			sb.append("\r\n<vendor-ext>----------------\r\n[class-ext]: ");
			sb.append(ext.getClass().getName());
			sb.append("\r\n");
			ext.dump(sb);
			sb.append("</vendor-ext>---------------");
		} else if (data != null) {
			sb.append("\r\ndata[");
			sb.append(data.length);
			sb.append("]: ");
			sb.append(StrUtil.bytes2String(data, ':'));
		}
		sb.append("\r\n");
	}

}
