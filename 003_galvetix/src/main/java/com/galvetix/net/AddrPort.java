/*
 * Holds an IP address and port pair. The pair can be built from "host:port" text, a host name and
 * port, an InetAddress, or another instance. Host names resolve through AddressCommon.getByName,
 * and isSameHost defers to AddressCommon. A static check tests text for dotted-digit form with an
 * optional port.
 */
package com.galvetix.net;

import java.net.InetAddress;
import java.util.regex.Pattern;

public class AddrPort
{
	public InetAddress inetaddr = null;
	public int   port     = 0;

	public static final Pattern patAddrPort = Pattern.compile("[0-9]{0,3}\\.[0-9]{0,3}\\.[0-9]{0,3}\\.[0-9:]+");

	//constructor
	public AddrPort() {
	}
	public AddrPort(String add_port) throws Exception {
		set(add_port);
	}
	public AddrPort(String host, int port) throws Exception {
		set(host, port);
	}
	public AddrPort(InetAddress addr, int port) throws Exception {
		set(addr, port);
	}
	public AddrPort(AddrPort src) throws Exception {
		set(src);
	}

	public void set(String add_port) throws Exception {
		int pos = add_port.indexOf(':');
		if (pos <= 0){
			throw new Exception("Invalid address. (':' is not found.)");
		}
		set(add_port.substring(0, pos), Integer.parseInt(add_port.substring(pos + 1)));
	}
	
	/**
	 * When host itself contains a colon past its first character, the text is parsed as
	 * "host:port" and the port argument is ignored.
	 */
	public void set(String host, int port) throws Exception {
		if (host.indexOf(':') > 0){
			set(host);
		} else {
			this.inetaddr = AddressCommon.getByName(host);
			this.port = port;
		}
	}
	
	public void set(InetAddress addr, int port) throws Exception {
		this.inetaddr = addr;
		this.port = port;
	}
	
	/**
	 * Rebuilds the address from src's raw bytes, so the copy carries no host name of its own.
	 * src.inetaddr must be non-null.
	 */
	public void set(AddrPort src) throws Exception {
		this.inetaddr = InetAddress.getByAddress(src.inetaddr.getAddress());
		this.port = src.port;
	}

	public boolean isValid() {
		if (inetaddr != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Overloads rather than overrides equals(Object). Ports are compared first, and this.inetaddr
	 * must be non-null once the ports match.
	 */
	public boolean equals(AddrPort target) {
		if (this == target){
			return true;
		}
		if (target == null) {
			return false;
		}
		if (this.port == target.port){
			if (this.inetaddr.equals(target.inetaddr)){
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString(){
		return new StringBuffer().append(inetaddr.getHostAddress()).append(':').append(port).toString();
	}

	public String toStringHostName() {
		return new StringBuffer().append(inetaddr.getCanonicalHostName()).append(':').append(port).toString();
	}

	public static boolean isIpDigitsPort(String str) {
		byte[] ary = str.getBytes();
		int start = 0;
		int i = 0;
		int len = ary.length;
		for (int step = 0; step < 3; step++) {
			do {
				if (i == len) {
					return false;
				}
				if (ary[i] == '.') {
					if (i == start) return false;
					i++;
					start = i;
					break;
				}
				if ('0' <= ary[i] && ary[i] <= '9') {
					i++;
					continue;
				}
				return false;
			} while (true);
		}
		do {
			if (i == len) {
				if (i == start) return false;
				return true;
			}
			if (ary[i] == ':') {
				if (i == start) return false;
				i++;
				start = i;
				break;
			}
			if ('0' <= ary[i] && ary[i] <= '9') {
				i++;
				continue;
			}
			return false;
		} while (true);
		do {
			if (i == len) {
				if (i == start) return false;
				return true;
			}
			if ('0' <= ary[i] && ary[i] <= '9') {
				i++;
				continue;
			}
			return false;
		} while (true);
	}

	/**
	 * Ports must match before the hosts are compared at all.
	 */
	public boolean isSameHost(AddrPort target) {
		if (this.port == target.port) return AddressCommon.isSameHost(this.inetaddr, target.inetaddr);
		return false;
	}

	public AddrPort duplicate() throws Exception {
		return new AddrPort(this);
	}
	
	public boolean isGlobalAddress() {
		return !inetaddr.isSiteLocalAddress() && !inetaddr.isLoopbackAddress();	
	}
}
