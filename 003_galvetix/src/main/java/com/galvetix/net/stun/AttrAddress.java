/*
 * Reads and writes the 8-byte STUN address attribute value: a zero byte, a family byte, a
 * big-endian port and a 4-byte IPv4 address. setData fills family and addrport from a received
 * buffer, getData writes them back at the same offsets, and dump prints the address.
 */
package com.galvetix.net.stun;

import com.galvetix.net.AddrPort;

import java.net.InetAddress;

/**
 * STUN の Address タイプのアトリビュート値<br>
 *  - [size] 8 byte fixed
 * <pre>
 *    <b>MAPPED-ADDRESS</b>
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |0 0 0 0 0 0 0 0|    Family     |           Port                |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *    |                         IP Address                            |
 *    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */

public class AttrAddress extends AttrValue {

	/** IPv4 の Family 番号 */
	public static final byte PF_IPv4 = 1;

	/** Family */
	public byte family = 0x00;
	/** IPアドレスとポート */
	public AddrPort addrport = null;

////////////////////////////////////////////////////////////////////////
//
//  メソッド
//
////////////////////////////////////////////////////////////////////////

    public void setData(byte[] buff, int pos) throws Exception
    {
		family = buff[pos+1];
		// Each byte is masked with 0xff to stop sign extension, so bytes 0x0D, 0x96 give (13 << 8)
		// | 150 = 3478 rather than a negative value.
		int port =
			((int)buff[pos+2] & 0x00ff) << 8 |
			((int)buff[pos+3] & 0x00ff);
		byte[] bytesIP = new byte[4];
		System.arraycopy(buff, pos+4, bytesIP, 0, 4);
		// Four bytes are read whatever family says.
		InetAddress inetaddr = InetAddress.getByAddress(bytesIP);
		addrport = new AddrPort(inetaddr, port);
    }

    public void getData(byte[] buff, int pos)
    {
		buff[pos]   = (byte)0x00;
		buff[pos+1] = family;
		buff[pos+2] = (byte)(addrport.port >> 8 & 0x00ff);
		buff[pos+3] = (byte)(addrport.port      & 0x00ff);
		// getData needs addrport to be set first, or it throws NullPointerException.
		System.arraycopy(addrport.inetaddr.getAddress(), 0, buff, pos+4, 4);
    }

	public String dump()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("addrport = ").append(addrport.toString()).append('\n');
		return sb.toString();
	}
}
