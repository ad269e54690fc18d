/*
 * Reads and writes an address attribute value laid out as one zero byte, a family byte, a
 * big-endian port and four IPv4 address bytes, eight bytes from the given offset. setData fills
 * family and addrport from that layout, getData writes them back the same way, and dump prints
 * addrport.
 */
package com.galvetix.net.stun;

import com.galvetix.net.AddrPort;

import java.net.InetAddress;

public class AttrAddress extends AttrValue {

	public static final byte PF_IPv4 = (byte) 0x01;

	public byte family = 0;
	public AddrPort addrport = null;

	public AttrAddress() {
	}

	public void setData(byte[] buffer, int offset) throws Exception {
		family = buffer[offset + 1];
		// Masking each byte with 0xFF keeps the port unsigned, e.g. bytes 0x1F and 0x90 give 8080.
		int port = ((buffer[offset + 2] & 0xFF) << 8)
				| (buffer[offset + 3] & 0xFF);

		byte[] bytes4IPaddr = new byte[4];
		System.arraycopy(buffer, offset + 4, bytes4IPaddr, 0, 4);
		InetAddress ip = InetAddress.getByAddress(bytes4IPaddr);

		addrport = new AddrPort(ip, port);
	}

	public void getData(byte[] attrBuffer, int offset) {
		attrBuffer[offset] = 0;
		attrBuffer[offset + 1] = family;
		attrBuffer[offset + 2] = (byte) ((addrport.port >> 8) & 0xFF);
		attrBuffer[offset + 3] = (byte) (addrport.port & 0xFF);
		byte[] bytesIPaddr = addrport.getInetAddr().getAddress();
		System.arraycopy(bytesIPaddr, 0, attrBuffer, offset + 4, 4);
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("addrport = ");
		sb.append(addrport.toString());
		sb.append('\n');
		return sb.toString();
	}

}
