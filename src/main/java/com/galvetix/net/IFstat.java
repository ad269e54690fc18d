/*
 * Holds one IP address together with what is known about it: bit flags for how it was found, an
 * interface name, the NetworkInterface, broadcast address, prefix length, a bind pattern and IPv6
 * scope and preference. Constructors build an entry from an address or a string to resolve. The
 * NetworkInterface constructor also fills the broadcast address and prefix length. merge folds a
 * second entry's details into this one, and toString renders the entry as one text line.
 */
package com.galvetix.net;

import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.str.StrUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * インターフェースつき IP Address
 */
public class IFstat {
	/**
	 * Each flag is a distinct single bit, so one value can record several sources at once; for
	 * example 0x0001 | 0x0020 = 0x0021 prints as "if,hosts" in toString.
	 */
	public static final int METHOD_UNKNOWN        = 0x0000;
	public static final int METHOD_ENV_IF         = 0x0001;
	public static final int METHOD_ENV_IF_DNS     = 0x0002; // DNS
	public static final int METHOD_ENV_DM         = 0x0004; // domain
	public static final int METHOD_API_INETADDR   = 0x0008; // InetAddress API
	public static final int METHOD_API_NETIF      = 0x0010; // NetworkInterface API
	public static final int METHOD_HOSTTABLE      = 0x0020; // host table
	public static final int METHOD_UPNP           = 0x0040; // UPnP
	public static final int METHOD_STUN           = 0x0080; // STUN
	public static final int METHOD_DHCP           = 0x0100; // derived from dhcp
	public static final int METHOD_SYSTEMIFNO     = 0x0200;
	public static final int METHOD_MIRRORING      = 0x0400;
	/**
	 * 取得方法
	 */
	public int method = METHOD_UNKNOWN;
	/**
	 * インターフェース名 eth0, wlan0, ...
	 */
	public String name = null;
	/**
	 * アドレス
	 */
	public InetAddress addr = null;
	/**
	 * ブロードキャストアドレス
	 */
	public InetAddress broadcast = null;
	/**
	 *  interface info
	 */
	public NetworkInterface netif = null;
	/**
	 * ネットワークアドレスの Prefix Length
	 */
	public int prefixlen = 0;
	/**
	 * bind 対象パターン
	 */
	public Pattern pattern = null;

	/**
	 * ラベル文字列
	 */
	public String label = null;

	///////////////////////
	// IPv6 related
	public int scope = 0;
	public boolean bPreferredAddress = true;  // 優先アドレス or 非推奨アドレス

	public int lenMatchedPrefix = -1;
	///////////////////////

	public IFstat() {
	}

	public IFstat(int method, InetAddress addr) {
		this.method = method;
		this.addr = addr;
	}

	public IFstat(int method, InetAddress addr, String name) {
		this.method = method;
		this.addr = addr;
		// The name is stored lowercase; a null name leaves the field null.
		if (name != null)
			this.name = name.toLowerCase();
	}

	public IFstat(int method, InetAddress addr, NetworkInterface netif) {
		this.method = method;
		this.addr = addr;
		if (netif != null) {
			this.netif = netif;
			// Broadcast and prefix length are taken from the interface entry whose address equals
			// addr; if none matches they stay null and 0, and if several match the last one wins.
			// addr must be non-null here whenever the list holds entries.
			List lstAddr = this.netif.getInterfaceAddresses();
			if (lstAddr != null) {
				for (Iterator it = lstAddr.iterator(); it.hasNext(); ) {
					InterfaceAddress ifAddr = (InterfaceAddress) it.next();

					if (ifAddr == null)
						continue;

					if (this.addr.equals(ifAddr.getAddress())) {
						broadcast = ifAddr.getBroadcast();
						prefixlen = ifAddr.getNetworkPrefixLength();
					}
				}
			}
		}
	}

	public IFstat(int method, String addr) throws Exception {
		this.method = method;
		// getByName accepts a literal address or a host name; a failed lookup throws out of the
		// constructor.
		this.addr = InetAddress.getByName(addr);
	}

	public IFstat(int method, String addr, String name) throws Exception {
		this.method = method;
		this.addr = InetAddress.getByName(addr);
		if (name != null)
			this.name = name.toLowerCase();
	}

	/**
	 * 追加情報のマージ<br>
	 * 取得方法、インターフェース名、パターン、インターフェース、ブロードキャストアドレス、Prefix Length
	 */
	public void merge(IFstat ifs) {
		// Source flags accumulate by OR, while other fields are replaced only when the incoming
		// value is set; prefixlen needs a positive value, so an unknown 0 never erases a known
		// length. addr, scope, label and bPreferredAddress are not merged.
		method |= ifs.method;
		if (ifs.name != null)
			name = ifs.name;
		if (ifs.pattern != null)
			pattern = ifs.pattern;
		if (ifs.netif != null)
			netif = ifs.netif;
		if (ifs.broadcast != null)
			broadcast = ifs.broadcast;
		if (ifs.prefixlen > 0)
			prefixlen = ifs.prefixlen;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// "G:" marks an address AddressCommon treats as global, "P:" any other.
		if (AddressCommon.isGlobalAddress(addr))
			sb.append("G:");
		else
			sb.append("P:");
		String addrStr = addr.getHostAddress();
		if (addrStr.length() < 15)
			addrStr = (addrStr + "        ").substring(0, 15);
		sb.append(addrStr);
		sb.append(" : ");
		String strMethod = "";
		// Set flags are listed in bit order, comma-separated; if none is set the text becomes
		// "unknown".
		if ((method & METHOD_ENV_IF) != 0)
			strMethod = "if";
		if ((method & METHOD_ENV_IF_DNS) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "dns";
		}
		if ((method & METHOD_ENV_DM) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "domain";
		}
		if ((method & METHOD_API_INETADDR) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "apiI";
		}
		if ((method & METHOD_API_NETIF) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "apiN";
		}
		if ((method & METHOD_HOSTTABLE) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "hosts";
		}
		if ((method & METHOD_UPNP) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "upnp";
		}
		if ((method & METHOD_STUN) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "stun";
		}
		if ((method & METHOD_DHCP) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "dhcp";
		}
		if ((method & METHOD_SYSTEMIFNO) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "sys";
		}
		if ((method & METHOD_MIRRORING) != 0) {
			if (strMethod.length() > 0)
				strMethod += ',';
			strMethod += "mirroring";
		}

		if (strMethod.length() == 0)
			sb.append("unknown");
		else
			sb.append(strMethod);

		sb.append(": ");
		if (name != null) {
			sb.append('[');
			sb.append(name);
			sb.append(']');
		}
		if (netif != null) {
			sb.append("  (");
			String strIfName = netif.getName();
			sb.append(strIfName);
			String strDispName = netif.getDisplayName();
			if (strDispName != null && !strIfName.equals(strDispName)) {
				sb.append(" \"");
				sb.append(strDispName);
				sb.append("\"");
			}
			// Each interface query is wrapped on its own, so a failure only leaves that item out
			// of the line.
			try {
				byte[] aryMacAddr = netif.getHardwareAddress();
				if (aryMacAddr != null) {
					// MAC アドレスあり
					sb.append(" MAC=");
					sb.append(StrUtil.bytes2String(aryMacAddr, ':'));
				}
			} catch (Exception ex) {
			}
			try {
				int nMtu = netif.getMTU();
				sb.append(" MTU=");
				sb.append(nMtu);
			} catch (Exception ex) {
			}
			try {
				if (netif.isPointToPoint())
					sb.append(" P2P");
			} catch (Exception ex) {
			}
			if (broadcast != null) {
				sb.append(" Broadcast=");
				sb.append(broadcast.getHostAddress());
			}

			// Prefixlen is printed even when no matching interface address was found, in which
			// case it shows 0.
			sb.append(" Prefixlen=");
			sb.append(prefixlen);

			sb.append(')');
		}

		// Scope and Preferred/Deprecated are shown only for IPv6 addresses.
		if (addr instanceof Inet6Address) {
			sb.append("  IPv6=<");
			sb.append(AddressSelector.getScopePhrase(scope));
			sb.append(", ");
			if (bPreferredAddress)
				sb.append("Preferred");
			else
				sb.append("Deprecated");
			sb.append('>');
		}

		if (pattern != null) {
			sb.append(" \"");
			sb.append(pattern.pattern());
			sb.append('"');
		}
		// Each entry ends with CRLF, so entries can be concatenated into a multi-line listing.
		sb.append("\r\n");
		return sb.toString();
	}
}
