package com.galvetix.net.openflow.v1.packet.action;

/**
 * The 4-byte header that starts every action: a 16-bit type, then a 16-bit len, both big-endian.
 */
public class OfpActionHeader
{

	/**
	 * Output to switch port
	 */
	public static final int OFPAT_OUTPUT = 0;

	/**
	 * Set the 802.1q VLAN id
	 */
	public static final int OFPAT_SET_VLAN_VID = 1;

	/**
	 * Set the 802.1q priority
	 */
	public static final int OFPAT_SET_VLAN_PCP = 2;

	/**
	 * Strip the 802.1q header
	 */
	public static final int OFPAT_STRIP_VLAN = 3;

	/**
	 * Ethernet source address
	 */
	public static final int OFPAT_SET_DL_SRC = 4;

	/**
	 * Ethernet destination address
	 */
	public static final int OFPAT_SET_DL_DST = 5;

	/**
	 * IP source address
	 */
	public static final int OFPAT_SET_NW_SRC = 6;

	/**
	 * IP destination address
	 */
	public static final int OFPAT_SET_NW_DST = 7;

	/**
	 * IP ToS (DSCP field, 6 bits)
	 */
	public static final int OFPAT_SET_NW_TOS = 8;

	/**
	 * TCP/UDP source port
	 */
	public static final int OFPAT_SET_TP_SRC = 9;

	/**
	 * TCP/UDP destination port
	 */
	public static final int OFPAT_SET_TP_DST = 10;

	/**
	 * Output to queue
	 */
	public static final int OFPAT_ENQUEUE = 11;

	/**
	 * Vendor specified
	 */
	public static final int OFPAT_VENDOR = 0xffff;

	/**
	 * type 2 + len 2.
	 */
	public static final int
			SIZE = 2 + 2
			;

	/**
	 * Indexed by type for 0..11, so the order must match the constants. The last entry stands for
	 * OFPAT_VENDOR and must stay last.
	 */
	public static final String[] OFPAT_names =
	{
		"OFPAT_OUTPUT",
		"OFPAT_SET_VLAN_VID",
		"OFPAT_SET_VLAN_PCP",
		"OFPAT_STRIP_VLAN",
		"OFPAT_SET_DL_SRC",
		"OFPAT_SET_DL_DST",
		"OFPAT_SET_NW_SRC",
		"OFPAT_SET_NW_DST",
		"OFPAT_SET_NW_TOS",
		"OFPAT_SET_TP_SRC",
		"OFPAT_SET_TP_DST",
		"OFPAT_ENQUEUE",
		"OFPAT_VENDOR"
	};

	//------------------------
	// variables
	//------------------------
	/**
	 * Type of action
	 */
	public int type = 0;

	/**
	 * Length of action, including this header.
	 */
	public int len = 0;

	//----------------
	// methods
	//----------------
	public OfpActionHeader()
	{
	}

	/**
	 * Both fields are read as unsigned 16-bit values, range 0..65535.
	 */
	public void parse(byte[] buf, int off) throws Exception
	{
		// Type
		type = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);

		// Length
		len = (buf[off++] & 0xff)
				<< 8 | (buf[off++] & 0xff);
	}

	/**
	 * Only the low 16 bits of each field are written.
	 */
	public void compose(byte[] buf, int off) throws Exception
	{
		// Type
		buf[off++] = (byte) (type >> 8);
		buf[off++] = (byte) type;

		// Length
		buf[off++] = (byte) (len >> 8);
		buf[off++] = (byte) len;
	}

	public void dump(StringBuilder sb) throws Exception
	{
		sb.append("type: ");
		sb.append(type);
		sb.append(" (");
		if (type >= 0) {
			// Types 0..11 index the table directly. For example, 11 gives OFPAT_ENQUEUE, 12 gives
			// Unknown, and 0xffff gives OFPAT_VENDOR. A negative type prints empty parentheses.
			if (type < OFPAT_names.length - 1) {
				sb.append(OFPAT_names[type]);
			} else if (type == OFPAT_VENDOR) {
				sb.append(OFPAT_names[OFPAT_names.length - 1]);
			} else {
				// UNKNOWN
				sb.append("Unknown");
			}
		}
		sb.append(")\r\nlen: ");
		sb.append(len);
		sb.append("\r\n");
	}
}
