/*
 * Builds, parses and serializes messages made of a four-byte header (big-endian type and body
 * length), a 16-byte transaction ID and a list of Attribute objects. Outgoing messages use the
 * type constructor, and getData lays out the header, ID and attributes in a fresh array. Incoming
 * bytes go through the byte-array constructor. Callers match a reply to its request with
 * isSameTranID and read addresses with getAddrPort.
 */
package com.galvetix.net.stun;

import com.galvetix.net.AddrPort;
import com.galvetix.str.StrUtil;

import java.security.SecureRandom;
import java.util.ArrayList;

public class STUNpacket {

	public static final int STUN_PORT = 3478;
	public static final int PACKET_SIZE = 100;

	// message types
	public static final short MT_BIND_REQ = (short) 0x0001;
	public static final short MT_BIND_RES = (short) 0x0101;
	public static final short MT_BIND_ERR_RES = (short) 0x0111;
	public static final short MT_SH_SEC_REQ = (short) 0x0002;
	public static final short MT_SH_SEC_RES = (short) 0x0102;
	public static final short MT_SH_SEC_ERR_RES = (short) 0x0112;

	public short msgType = 0;
	public byte[] tranID = null;

	public static final int LEN_TRANS_ID = 16;

	public ArrayList listAttr = null;

	public STUNpacket(short msgType) throws Exception {
		this(msgType, null);
	}

	public STUNpacket(short msgType, byte[] tranID) throws Exception {
		// The type is range-checked against the smallest and largest named constants rather than
		// matched one by one.
		if (msgType < MT_BIND_REQ || msgType > MT_SH_SEC_ERR_RES) {
			throw new STUNexception("Invalid message type : " + msgType);
		}
		else {
			this.msgType = msgType;
		}
		// A null or wrong-length ID is replaced by 16 SecureRandom bytes, which gives each new
		// request an unpredictable ID for reply matching.
		if (tranID == null || tranID.length != LEN_TRANS_ID) {
			this.tranID = new byte[LEN_TRANS_ID];
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(this.tranID);
		}
		else {
			this.tranID = tranID;
		}
	}

	public STUNpacket(byte[] buffer) throws Exception {

		msgType = (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
		if (msgType < MT_BIND_REQ || msgType > MT_SH_SEC_ERR_RES) {
			throw new STUNexception("Invalid message type : " + msgType);
		}

		short msgLen = (short) (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
		tranID = new byte[LEN_TRANS_ID];
		System.arraycopy(buffer, 4, tranID, 0, LEN_TRANS_ID);

		// With a zero body length listAttr stays null, which getData and getAddrPort treat as an
		// empty list.
		if (msgLen > 0) {
			Attribute attr;
			listAttr = new ArrayList(3);
			int posdata = 0;
			do {
				// Attributes start after the 20-byte header. Each step advances by the masked
				// value length plus 4, e.g. an attribute of length 8 moves posdata from 0 to 12,
				// and the loop stops once posdata reaches msgLen.
				attr = new Attribute(buffer, posdata + 20);
				listAttr.add(attr);
				posdata += (attr.length & 0xFFFF) + 4;
			} while (posdata < msgLen);
		}

	}

	public boolean isSameTranID(STUNpacket packet) {
		for (int j = 0; j < LEN_TRANS_ID; j++) {
			if (tranID[j] != packet.tranID[j]) return false;
		}
		return true;
	}

	public byte[] getData() {

		int lenAttrs = 0;
		int sizeList = (listAttr == null) ? 0 : listAttr.size();
		byte[] buffer;

		if (sizeList == 0) {
			buffer = new byte[LEN_TRANS_ID + 4];
		}
		else {
			for (int jdx = 0; jdx < sizeList; jdx++) {
				Attribute eachAttr = (Attribute) listAttr.get(jdx);
				// The body length is the sum of each attribute's length plus 4; with no attributes
				// the buffer is just 20 bytes with a zero length field.
				lenAttrs += eachAttr.length + 4;
			}
			buffer = new byte[LEN_TRANS_ID + 4 + lenAttrs];
		}

		buffer[0] = (byte) ((msgType >> 8) & 0xFF);
		buffer[1] = (byte) (msgType & 0xFF);
		buffer[2] = (byte) ((lenAttrs >> 8) & 0xFF);
		buffer[3] = (byte) (lenAttrs & 0xFF);
		System.arraycopy(tranID, 0, buffer, 4, LEN_TRANS_ID);

		if (sizeList > 0) {
			int posdata = LEN_TRANS_ID + 4;
			for (int idx = 0; idx < sizeList; idx++) {
				Attribute attr = (Attribute) listAttr.get(idx);
				attr.getData(buffer, posdata);
				posdata += attr.length + 4;
			}
		}
		return buffer;
	}

	public AddrPort getAddrPort(short typeAddress) {
		Attribute attr;
		int sizeList = (listAttr == null) ? 0 : listAttr.size();
		for (int idx = 0; idx < sizeList; idx++) {
			attr = (Attribute) listAttr.get(idx);
			// The value is cast to AttrAddress, so typeAddress must name an attribute type that
			// the parser builds as AttrAddress.
			if (typeAddress == attr.type && attr.value != null) return ((AttrAddress) attr.value).addrport;
		}
		return null;
	}

	public String dump() {

		StringBuilder sb = new StringBuilder("================================\n");
		sb.append("msg-type = 0x0");
		sb.append(Integer.toHexString(msgType));
		sb.append('\n');
		sb.append("tran-ID = ");
		sb.append(StrUtil.bytes2String(tranID));
		sb.append('\n');
		if (listAttr != null && listAttr.size() > 0) {
			int size = listAttr.size();
			for (int idx = 0; idx < size; idx++) {
				sb.append(((Attribute) listAttr.get(idx)).dump());
			}
		}
		sb.append("================================\n");
		return sb.toString();
	}
}
