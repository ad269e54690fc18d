/*
 * Holds one resolved address together with the record name and TTL it came with, and renders them
 * as text.
 */
package com.galvetix.net.dns.resolver;

import com.galvetix.net.AddressCommon;

import java.net.Inet6Address;
import java.net.InetAddress;

public class ResolvedInetAddress {

	public InetAddress address = null;

	public String name = null;

	public long ttl = 0;

	public ResolvedInetAddress(InetAddress address, String name, long ttl) {
		this.address = address;
		this.name = name;
		this.ttl = ttl;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.address instanceof Inet6Address) {
			sb.append(AddressCommon.shortenAddrStr(this.address.getHostAddress()));
		} else {
			sb.append(this.address.getHostAddress());
		}
		sb.append(" (");
		sb.append(this.name);
		sb.append('/');
		sb.append(this.ttl);
		sb.append(')');
		return sb.toString();
	}
}
