/*
 * Holds a protocol number, a 4- or 16-byte address and a port as a hashable key that can be
 * compared with AddrPort and converted to it. Hashing, equality and text formatting are delegated
 * to RawIpAddr's static helpers.
 */
package com.galvetix.net.openflow.protocols;

import com.galvetix.net.AddrPort;

import java.net.InetAddress;

// ================================================================
// RawAddrPort class
// ================================================================

public class RawAddrPort {
	
	public byte protocol;	// IP protocol number (e.g. TCP or UDP)
	public byte[] address;	// raw IPv4 / IPv6 address
	public int port;		// port number

	/**
	 * Rejects a null address and any length other than 4 or 16; the caller's array is kept as is,
	 * so later changes to it alter this key.
	 */
	public RawAddrPort(byte protocol, byte[] address, int port) throws Exception {
		if (address == null) {
			throw new Exception("Invalid byte array: null data");
		} else if ((address.length != 4) && (address.length != 16)) {
			throw new Exception("Invalid byte array: length=" + address.length);
		} else if (this.port < 0 && this.port > 65535) {
			throw new Exception("Invalid port number");
		}
		this.protocol = protocol;
		this.address = address;
		this.port = port;
	}
	
	public int hashCode()
	{
		// Port shifted left by 8, ORed with the unsigned protocol byte and the address hash; equal
		// objects get equal hashes because all three inputs are compared in equals.
		return (this.port << 8) | (this.protocol & 0xff) | RawIpAddr.hashCode(address);
	}

	public boolean equals(Object rhs)
	{
		if (rhs instanceof RawAddrPort) {
			RawAddrPort rhsAddrPort = (RawAddrPort) rhs;
			return ((this.port == rhsAddrPort.port) &&
					(this.protocol == rhsAddrPort.protocol) &&
					 RawIpAddr.equals(this.address, rhsAddrPort.address));
		} else if (rhs instanceof AddrPort) {
			// Against an AddrPort only the port and address bytes are compared; the protocol plays
			// no part.
			AddrPort rhsAddrPort = (AddrPort) rhs;
			return ((this.port == rhsAddrPort.port) && RawIpAddr.equals(this.address, rhsAddrPort.getInetAddr().getAddress()));
		} else {
			return false;
		}
	}

	public String toString()
	{
		StringBuilder strb = new StringBuilder();
		strb.append(RawIpAddr.getStringIPaddr(this.address)).append(':').append(this.port);
		
		String name = IPv4Header.getProtocolName(this.protocol);
		if (name != null)
			strb.append(" (").append(name).append(')');
	
		return strb.toString();
	}

	public AddrPort toAddrPort() throws Exception {
		return new AddrPort(InetAddress.getByAddress(this.address), port);
	}
}
