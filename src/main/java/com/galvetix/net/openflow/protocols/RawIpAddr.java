/*
 * Wraps a raw 4-byte IPv4 or 16-byte IPv6 address copied out of a buffer, and offers static hash,
 * equality and string helpers that work on bare byte arrays so RawAddrPort can reuse them. Both
 * constructors throw for null input or any size other than 4 or 16, so a constructed instance
 * holds exactly 4 or 16 bytes.
 */
package com.galvetix.net.openflow.protocols;

import com.galvetix.net.AddressCommon;

import java.net.Inet6Address;

// ================================================================
// RawIpAddr class
// ================================================================

public class RawIpAddr {

	/**
	 * A copy of length 4 or 16 made by the constructors.
	 */
	byte[] address;	// raw IPv4 / IPv6 address

	/**
	 * Copies length bytes starting at offset; length alone decides IPv4 or IPv6, and the array
	 * must hold offset + length bytes or an ArrayIndexOutOfBoundsException results.
	 */
	public RawIpAddr(byte[] data, int offset, int length) throws Exception {
		if (data != null) {
			if (length == 4) {
				this.address = new byte[4];
				this.address[0] = data[offset++];
				this.address[1] = data[offset++];
				this.address[2] = data[offset++];
				this.address[3] = data[offset++];
			} else if (length == 16) {
				this.address = new byte[16];
				this.address[0] = data[offset++];
				this.address[1] = data[offset++];
				this.address[2] = data[offset++];
				this.address[3] = data[offset++];
				this.address[4] = data[offset++];
				this.address[5] = data[offset++];
				this.address[6] = data[offset++];
				this.address[7] = data[offset++];
				this.address[8] = data[offset++];
				this.address[9] = data[offset++];
				this.address[10] = data[offset++];
				this.address[11] = data[offset++];
				this.address[12] = data[offset++];
				this.address[13] = data[offset++];
				this.address[14] = data[offset++];
				this.address[15] = data[offset++];
			} else {
				throw new Exception("Invalid byte array: length=" + data.length);
			}
		} else {
			throw new Exception("Invalid byte array: null data");
		}
	}

	/**
	 * Copies the whole array, whose length must be 4 or 16.
	 */
	public RawIpAddr(byte[] data) throws Exception {
		if (data != null) {
			if (data.length == 4) {
				this.address = new byte[4];
				this.address[0] = data[0];
				this.address[1] = data[1];
				this.address[2] = data[2];
				this.address[3] = data[3];
			} else if (data.length == 16) {
				this.address = new byte[16];
				this.address[0] = data[0];
				this.address[1] = data[1];
				this.address[2] = data[2];
				this.address[3] = data[3];
				this.address[4] = data[4];
				this.address[5] = data[5];
				this.address[6] = data[6];
				this.address[7] = data[7];
				this.address[8] = data[8];
				this.address[9] = data[9];
				this.address[10] = data[10];
				this.address[11] = data[11];
				this.address[12] = data[12];
				this.address[13] = data[13];
				this.address[14] = data[14];
				this.address[15] = data[15];
			} else {
				throw new Exception("Invalid byte array: length=" + data.length);
			}
		} else {
			throw new Exception("Invalid byte array: null data");
		}
	}
	
	@Override
	public int hashCode()
	{
		return RawIpAddr.hashCode(this.address);
	}

	/**
	 * For 4 bytes the bytes are packed into one int by shifting; for 16 bytes each 4-byte group is
	 * formed the same way and the four groups are summed. Any length other than 4 takes the
	 * 16-byte branch.
	 */
	public static int hashCode(byte[] address) {
		if (address.length == 4)
			return (address[0] << 24) | (address[1] << 16) | (address[2] << 8) | address[3];
		else
			return (address[0] << 24) + (address[1] << 16) + (address[2] << 8) + address[3] +
				   (address[4] << 24) + (address[5] << 16) + (address[6] << 8) + address[7] +
				   (address[8] << 24) + (address[9] << 16) + (address[10] << 8) + address[11] +
				   (address[12] << 24) + (address[13] << 16) + (address[14] << 8) + address[15];
	}

	@Override
	public boolean equals(Object rhs)
	{
		if (rhs instanceof RawIpAddr)
			return RawIpAddr.equals(this.address, ((RawIpAddr) rhs).address);
		else
			return false;
	}

	/**
	 * Addresses of different lengths are never equal, so an IPv4 address does not match its
	 * IPv4-mapped IPv6 form; bytes are compared from the last one backwards.
	 */
	public static boolean equals(byte[] l, byte[] r) {
		if ((l.length == 4) && (r.length == 4)) {
			return (l[3] == r[3]) && (l[2] == r[2]) && (l[1] == r[1]) && (l[0] == r[0]);
		} else if ((l.length == 16) && (r.length == 16)) {
			return (l[15] == r[15]) && (l[14] == r[14]) && (l[13] == r[13]) && (l[12] == r[12]) &&
					(l[11] == r[11]) && (l[10] == r[10]) && (l[9] == r[9]) && (l[8] == r[8]) &&
					(l[7] == r[7]) && (l[6] == r[6]) && (l[5] == r[5]) && (l[4] == r[4]) &&
					(l[3] == r[3]) && (l[2] == r[2]) && (l[1] == r[1]) && (l[0] == r[0]);
		} else {
			return false;
		}
	}

	@Override
	public String toString()
	{
		return RawIpAddr.getStringIPaddr(this.address);
	}

	public static String getStringIPaddr(byte[] address) {

		if (address.length == 4) {
			// IPv4
			StringBuilder strb = new StringBuilder(16);
			// Bytes are masked with 0xff so they print unsigned, e.g. byte -64 prints as 192.
			strb.append(address[0] & 0xff).append('.').append(address[1] & 0xff).append('.').append(address[2] & 0xff).append('.').append(address[3] & 0xff);
			return strb.toString();
		} else if (address.length == 16) {
			// IPv6
			try {
				StringBuilder strb = new StringBuilder(40);
				// IPv6 text goes through AddressCommon.shortenAddrStr and is wrapped in brackets,
				// matching the host:port style RawAddrPort.toString builds.
				strb.append('[').append(AddressCommon.shortenAddrStr(Inet6Address.getByAddress(address).getHostAddress())).append(']');
				return strb.toString();
			} catch (Exception e) {}

		}
		// Null for lengths other than 4 and 16, or when the IPv6 conversion throws.
		return null;
	}
	
	/**
	 * Reads straight from a buffer; the IPv6 case copies the 16 bytes into a new array and reuses
	 * the array-based formatter, while other lengths return null without reading.
	 */
	public static String getStringIPaddr(byte[] data, int offset, int length) {
		if (length == 4) {
			// IPv4
			StringBuilder strb = new StringBuilder(16);
			strb.append(data[offset++] & 0xff).append('.').append(data[offset++] & 0xff).append('.').append(data[offset++] & 0xff).append('.').append(data[offset++] & 0xff);
			return strb.toString();
		} else if (length == 16) {
			// IPv6
			byte[] address = new byte[16];
			address[0] = data[offset++];
			address[1] = data[offset++];
			address[2] = data[offset++];
			address[3] = data[offset++];
			address[4] = data[offset++];
			address[5] = data[offset++];
			address[6] = data[offset++];
			address[7] = data[offset++];
			address[8] = data[offset++];
			address[9] = data[offset++];
			address[10] = data[offset++];
			address[11] = data[offset++];
			address[12] = data[offset++];
			address[13] = data[offset++];
			address[14] = data[offset++];
			address[15] = data[offset++];
			return getStringIPaddr(address);
		} else {
			return null;
		}
	}

}
