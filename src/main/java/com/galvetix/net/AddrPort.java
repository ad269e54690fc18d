/*
 * Holds one transport address as normalised text plus a port, with an optional cached InetAddress
 * and IPv6 scope id. The set overloads fill these from "host:port" text, from a host and a port,
 * or from an InetAddress. IPv6 text is kept lower-case in brackets, with any "%scope" moved into
 * scopeId, while IPv4 literals and "localhost" need no lookup. getInetAddr resolves lazily from
 * szAddr and scopeId whenever inetAddr is null, and several setters clear it so that a changed
 * scope takes effect. Instances chain through apNext as a fail-over list, and the localhost
 * pattern is static and shared by all instances.
 */
package com.galvetix.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddrPort {
	/**
	 * Initial capacity of the builder in listFailOverAddr; the builder still grows past it when
	 * needed.
	 */
	public static final int STRBUFSIZE_IPADDR_PORT = 21;

	public String szAddr        = null;
	public int    port          = 0;
	/**
	 * -1 means no scope id was given. getInetAddr treats any value >= 0 as IPv6 and appends it as
	 * "%n".
	 */
	public int    scopeId       = -1;
	/**
	 * Lookup cache; null makes the next getInetAddr call resolve szAddr again.
	 */
	public InetAddress inetAddr      = null;
	public boolean     bIPv6         = false;
	/**
	 * Next fail-over address; null ends the chain.
	 */
	public AddrPort    apNext        = null;
	/**
	 * Shared by every instance; null disables the match in set(String, int).
	 */
	protected static Pattern patLocalhost  = null;

	public AddrPort() {
	}

	public AddrPort(String szAddrPort) throws Exception {
		set(szAddrPort);
	}

	public AddrPort(String szAddr, int port) throws Exception {
		set(szAddr, port);
	}

	public AddrPort(InetAddress inetAddr, int port) throws Exception {
		set(inetAddr, port);
	}

	public AddrPort(String szAddrInit, InetAddress inetAddr, int port) throws Exception {
		set(szAddrInit, inetAddr, port);
	}

	public AddrPort(AddrPort ap) {
		set(ap);
	}

	/**
	 * Splits at the index returned by AddressCommon.indexOfPort and parses everything after it as
	 * the port, so "localhost:5060" becomes host "localhost" and port 5060. A port that is not a
	 * number throws NumberFormatException.
	 */
	public void set(String szAddrPort) throws Exception { // ex."localhost:5060"
		int offset = AddressCommon.indexOfPort(szAddrPort, 0);
		if(offset >= 0) {
			set(szAddrPort.substring(0, offset), Integer.parseInt(szAddrPort.substring(offset+1)));
		} else {
			throw new Exception("Invalid address.(port is not found.) : "+szAddrPort);
		}
	}

	public void set(String szAddr, int port) throws Exception { // ex."localhost", 5060
		if(szAddr.charAt(0) == '[') { // IPv6
			int offset;
			if((offset=szAddr.indexOf(']', 1)) < 0) {
				throw new Exception("Invalid address. (']' is not found.)");
			}
			// A port written after the bracket wins over the port argument: "[::1]:5060" with port
			// 0 recurses as ("[::1]", 5060). At least one character must follow the ':'.
			if((offset+3)<=szAddr.length() && szAddr.charAt(offset+1)==':') {
				set(szAddr.substring(0, offset+1), Integer.parseInt(szAddr.substring(offset+2)));
				return;
			}
		} else {
			int offset = szAddr.indexOf(':');
			if(offset >= 0) {
				// One colon means "host:port". Two or more mean a bare IPv6 literal, which is put
				// in brackets so the code below sees a single form.
				if(szAddr.indexOf(':', offset+1)< 0) { // IPv4
					set(szAddr.substring(0, offset), Integer.parseInt(szAddr.substring(offset+1)));
					return;
				} else { // IPv6
					szAddr = "[" + szAddr + "]";
					inetAddr = null;
				}
			}
		}
		if(port > 65535 || port <= 0) {
			throw new IllegalArgumentException("Port out of range:"+port);
		}
		// The flags are reset because the same object can be filled again by a later set call.
		bIPv6 = false;
		scopeId = -1;
		if(AddressCommon.isIPv6Digits(szAddr) == true) { // IPv6
			this.szAddr = AddressCommon.shortenAddrStr(szAddr.toLowerCase());
			int offset;
			// strip scope id
			if((offset=this.szAddr.indexOf('%'))>0) {
				try {
					// The scope runs from after '%' to before the closing ']', so "[fe80::1%2]"
					// gives 2. A scope that does not parse leaves -1 but is still dropped from
					// szAddr.
					scopeId = Integer.parseInt(this.szAddr.substring(offset+1, this.szAddr.length()-1));
				} catch(Exception ex) {
				}
				this.szAddr = this.szAddr.substring(0, offset) + "]";
				inetAddr = null;
			}
			// IPv4-mapped address "[::ffff:...]"
			int size = this.szAddr.length();
			if(size > 7 && this.szAddr.charAt(1)==':' && this.szAddr.charAt(2)==':' &&
				this.szAddr.charAt(3)=='f' && this.szAddr.charAt(4)=='f' && this.szAddr.charAt(5)=='f' && this.szAddr.charAt(6)=='f' &&
				this.szAddr.charAt(7)==':') {
				// After "[::ffff:", the address counts as IPv6 only when the rest has no ':' or at
				// least two and isIPv4Digits rejects it. For a dotted remainder that isIPv4Digits
				// accepts, bIPv6 stays false while the bracketed text is kept.
				if(((offset=this.szAddr.indexOf(':', 8)) < 0 || this.szAddr.indexOf(':', offset+1) > 0) && // other IPv6
					AddressCommon.isIPv4Digits(this.szAddr.substring(8, size-1)) == false) // and non IPv4
				{
					bIPv6 = true;
				}
			} else {
				bIPv6 = true;
			}
		} else {
			if(AddressCommon.isIPv4Digits(szAddr) == true) { // IPv4
				this.szAddr = szAddr;
				inetAddr = null;
			} else if(szAddr.equals("localhost")) { // IPv4
				this.szAddr = "127.0.0.1";
				inetAddr = null;
			} else {
				Matcher matcher = null;
				// Names matched by the configured pattern are treated as loopback, like
				// "localhost", without any lookup.
				if(patLocalhost!=null && (matcher=patLocalhost.matcher(szAddr))!=null && matcher.find()) { // IPv4
					this.szAddr = "127.0.0.1";
					inetAddr = null;
				} else {
					// Only host names reach a lookup. An IPv6 result is kept as the cache along
					// with its scope. An IPv4 result is dropped and resolved again from the dotted
					// text when it is next needed.
					inetAddr = AddressCommon.getByNameWithHost(szAddr);
					if(inetAddr instanceof Inet6Address) {
						bIPv6 = true;
						scopeId = ((Inet6Address)inetAddr).getScopeId();
						this.szAddr = "[" + AddressCommon.shortenAddrStr(inetAddr.getHostAddress()) + "]";
						int offset;
						if((offset=this.szAddr.indexOf('%'))>0) {
							this.szAddr = this.szAddr.substring(0, offset) + "]";
						}
					} else {
						this.szAddr = inetAddr.getHostAddress(); // IPv4
						inetAddr = null;
					}
				}
			}
		}
		this.port = port;
	}

	public void set(InetAddress inetAddr, int port) throws Exception {
		int offset;
		// The range is checked before any field changes, so a rejected call leaves this object as
		// it was.
		if(port > 65535 || port <= 0) {
			throw new IllegalArgumentException("Port out of range:"+port);
		}
		this.inetAddr = inetAddr;
		this.port = port;
		if(inetAddr instanceof Inet6Address) {
			bIPv6 = true;
			scopeId = ((Inet6Address)inetAddr).getScopeId();
			// The host address text can carry a "%..." suffix; the scope is already taken from
			// getScopeId, so the text is cut at '%'.
			szAddr = "[" + AddressCommon.shortenAddrStr(this.inetAddr.getHostAddress()) + "]";
			if((offset=this.szAddr.indexOf('%'))>0) {
				this.szAddr = this.szAddr.substring(0, offset) + "]";
			}
		} else {
			szAddr = this.inetAddr.getHostAddress(); // IPv4
			bIPv6 = false;
			scopeId = -1;
		}
	}

	public void set(String szAddrInit, InetAddress inetAddr, int port) throws Exception {
		if(port > 65535 || port <= 0) {
			throw new IllegalArgumentException("Port out of range:"+port);
		}
		this.inetAddr = inetAddr;
		this.port = port;
		if(inetAddr instanceof Inet6Address) {
			bIPv6 = true;
			scopeId = ((Inet6Address)inetAddr).getScopeId();
			// The caller's text is used in place of the InetAddress's own form. IPv6 text is
			// bracketed if needed and shortened, while IPv4 text is stored exactly as given.
			if(szAddrInit.charAt(0)!='[') {
				szAddr = "[" + AddressCommon.shortenAddrStr(szAddrInit.toLowerCase()) + "]";
			} else {
				szAddr = AddressCommon.shortenAddrStr(szAddrInit.toLowerCase());
			}
			int offset;
			if((offset=szAddr.indexOf('%'))>0) {
				szAddr = szAddr.substring(0, offset) + "]";
			}
		} else {
			szAddr = szAddrInit;
			bIPv6 = false;
			scopeId = -1;
		}
	}

	/**
	 * Copies the address fields but not apNext, so a copy starts its own fail-over chain; the
	 * InetAddress reference is shared.
	 */
	public void set(AddrPort ap) {
		szAddr = ap.szAddr;
		inetAddr = ap.inetAddr;
		port = ap.port;
		bIPv6 = ap.bIPv6;
		scopeId = ap.scopeId;
	}

	/**
	 * Takes an AddrPort parameter, so it is chosen only when the argument's static type is
	 * AddrPort; equals(Object) stays the inherited identity check. When the texts differ, the
	 * resolved addresses are compared, which may start a lookup on either side.
	 */
	public boolean equals(AddrPort ap) {
		if(this == ap) return true;
		if(ap != null &&
		   this.port == ap.port &&
		   this.bIPv6 == ap.bIPv6)
		{
			if(szAddr.equals(ap.szAddr) == true) {
				return true;
			} else {
				// IPv6 addr, possible to be equalized
				// by shortening the addr string.
				return getInetAddr().equals(ap.getInetAddr());
			}
		}
		return false;
	}

	/**
	 * Same comparison as equals(AddrPort) but without the port.
	 */
	public boolean equalsInetAddr(AddrPort ap) {
		if(this == ap) return true;
		if(ap != null &&
		   this.bIPv6 == ap.bIPv6)
		{
			if(szAddr.equals(ap.szAddr) == true) {
				return true;
			} else {
				// IPv6 addr, possible to be equalized
				// by shortening the addr string.
				return getInetAddr().equals(ap.getInetAddr());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getAddrPortStr();
	}

	public String getAddrPortStr() {
		StringBuilder sb = new StringBuilder(szAddr.length() + 8);
		sb.append(szAddr);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}

	public String getAddrScopePortStr() {
		if(bIPv6 == true) {
			int scopeId = getScopeID();
			StringBuilder sb = new StringBuilder(szAddr.length() + 8);
			// "[fe80::1]" with scope 3 and port 5060 gives "[fe80::1%3]:5060"; scope 0 leaves the
			// text unchanged.
			if(scopeId > 0) {
				sb.append(szAddr.substring(0, szAddr.length()-1));
				sb.append('%');
				sb.append(scopeId);
				sb.append(']');
			} else {
				sb.append(szAddr);
			}
			sb.append(':');
			sb.append(port);
			return sb.toString();
		} else {
			return getAddrPortStr();
		}
	}

	public int getScopeID() {
		// A stored positive scope wins. Otherwise an IPv6 address asks the resolved InetAddress,
		// and anything else reports 0.
		if(scopeId > 0) return scopeId;
		if(bIPv6 == true) {
			return ((Inet6Address)getInetAddr()).getScopeId();
		}
		return 0;
	}

	public void setScopeID(int scopeId) {
		if(bIPv6 == true && this.scopeId != scopeId) {
			this.scopeId = scopeId;
			inetAddr = null;	// reinitialize InetAddress instance for
							// reflecting scope id
		}
	}

	public String toStringHostName() {
		// getCanonicalHostName can perform a reverse lookup, so this call can block on the
		// network.
		String str = getInetAddr().getCanonicalHostName();
		StringBuilder sb = new StringBuilder(str.length() + 6);
		sb.append(str);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}

	public boolean isSameHost(AddrPort ap) {
		if(equals(ap)==true) return true;
		// Same-port addresses whose text differs are compared as hosts by
		// AddressCommon.isSameHost; a different port always gives false.
		if(this.port == ap.port) {
			return AddressCommon.isSameHost(getInetAddr(), ap.getInetAddr());
		}
		return false;
	}

	public AddrPort duplicate() {
		return new AddrPort(this);
	}

	public boolean isGlobalAddress() {
		if(AddressCommon.isMatchedInternalAddr(szAddr)) {
			return false;
		}
		if(AddressCommon.isMatchedExternalAddr(szAddr)) {
			return true;
		}
		// Once the internal and external lists do not decide, unbracketed text not starting with '1'
		// counts as global.
		return (szAddr.charAt(0)!='1' && szAddr.charAt(0)!='[')||AddressCommon.isGlobalAddress(getInetAddr(), false);
	}

	public void addNext(AddrPort apNext) {
		// Appends at the tail by walking the chain. At each step the argument is dropped if it is
		// the very object already linked next, so an instance already in the chain after this node
		// is not added twice.
		if(this.apNext == null) {
			this.apNext = apNext;
		} else {
			if (this.apNext != apNext){
				this.apNext.addNext(apNext);
			}
		}
	}

	public AddrPort getNext() {
		return apNext;
	}

	public String listFailOverAddr() {
		AddrPort apPrimary = this, ap = null;
		StringBuilder stringBuilder = new StringBuilder(STRBUFSIZE_IPADDR_PORT);
		// Every entry, including the last, is followed by ", ", as in "a:1, b:2, ".
		for(ap=apPrimary; ap != null; ap=ap.apNext) {
			stringBuilder.append(ap.toString());
			stringBuilder.append(", ");
		}
		return stringBuilder.toString();
	}
	public boolean isIPv6() {
		return bIPv6;
	}

	public boolean isValid() {
		if(bIPv6 == true || szAddr.charAt(0)=='[') {
			return isValid(getInetAddr());
		}
		return !szAddr.equals("0.0.0.0");
	}

	public static boolean isValid(InetAddress inetAddr) {
		if(inetAddr != null) {
			byte[] abyte = inetAddr.getAddress();
			for(int i=0; i<abyte.length; i++) {
				if(abyte[i] != 0) return true;
			}
		}
		return false;
	}

	public InetAddress getInetAddr() {
		if(inetAddr == null) {
			try {
				// Lookup failures are swallowed and leave null, so callers can get null; the next
				// call tries again.
				if(scopeId >= 0) { // IPv6
					inetAddr = InetAddress.getByName(szAddr.substring(1, szAddr.length()-1) + '%' + scopeId);
				} else {
					inetAddr = InetAddress.getByName(szAddr);
				}
			} catch(Exception ex) {
			}
		}
		return inetAddr;
	}

	public static void setPatternLocalhost(String szPattern) {
		// A null or blank pattern clears the setting. The change affects only later set calls, not
		// addresses already stored.
		if(szPattern != null) {
			szPattern = szPattern.trim();
			if(szPattern.length() > 0) {
				patLocalhost = Pattern.compile(szPattern);
				return;
			}
		}
		patLocalhost = null;
	}
}
