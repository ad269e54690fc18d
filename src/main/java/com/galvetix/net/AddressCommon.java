package com.galvetix.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

import com.galvetix.net.ipv6.AddressSelector;

/**
 * Resolves names through hosttable before DNS, and picks which local interface to use toward a
 * remote address.
 */
public class AddressCommon
{
	public static final String ADDR_LOOPBACK = "127.0.0.1";
	public static final String HOST_LOCAL    = "localhost";

	/**
	 * Each row holds the lowest address, the highest address and the mask of one private block.
	 * 192.168 is matched per /24, 172.16–31 per /16 and 10 per /8.
	 */
	static final int tblPrivateAddress[][][] = {{{192, 168,   0,   0}, {192, 168, 255, 255}, {255, 255, 255,   0}},
												{{172,  16,   0,   0}, {172,  31, 255, 255}, {255, 255,   0,   0}},
												{{ 10,   0,   0,   0}, { 10, 255, 255, 255}, {255,   0,   0,   0}}};
	/**
	 * Resolved once when the class loads, falling back to "localhost".
	 */
	public static String nameLocal = getLocalHostName();

	public static HostTable hosttable = new HostTable();
	public static IFtable   iftable   = new IFtable();

	private static String getLocalHostName()
	{
		String name;
		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			name = HOST_LOCAL;
		}
		return name;
	}

	/**
	 * array of IFstat.
	 */
	public static IFstat[] getIFarry() throws Exception {
		return iftable.getArray();
	}

	/**
	 * name host name or ip address of remote host.
	 * return the ip address of internet interface.
	 * 1). if remote is not private address, return the public interface that matches it best.
	 * 2). if remote is private address, return interface that has same address class. if not existence, return another private interface or the first interface.
	 * 3). if can't get local interface, return null.
	 */
	public static InetAddress getLocalInterface(String name) throws Exception {
		return getLocalInterface(getByName(name));
	}

	/**
	 * addr remote host address.
	 * return the ip address of internet interface.
	 * 1). if remote is not private address, return the public interface that matches it best.
	 * 2). if remote is private address, return interface that has same address class. if not existence, return another private interface or the first interface.
	 * 3). if can't get local interface, return null.
	 */
	public static InetAddress getLocalInterface(InetAddress addr) {
		// IPv6: source address selection over the IPv6 interfaces
		if (!(addr instanceof Inet4Address)) {
			IFstat ifs6 = AddressSelector.getSource(addr);
			return ifs6 != null ? ifs6.addr : null;
		}
		IFstat ifs[] = iftable.getArray();
		if (ifs.length == 0) return null;

		IFstat   backup = null;
		// 1st step: try to get same ip address interface that is in interface table
		if (addr.isLoopbackAddress()){
			for (int i = 0 ; i < ifs.length ; i ++){
				if (ifs[i].addr.isSiteLocalAddress()){
					return ifs[i].addr;
				} else {
					if (!ifs[i].addr.isLoopbackAddress()){
						backup = ifs[i];
					}
				}
			}
			if (backup != null){
				return backup.addr;
			}
			return addr;
		} else {
			// The remote is one of our own interfaces. A private address is returned as is; a
			// public one yields the first site-local interface if one exists.
			for (int i = 0 ; i < ifs.length ; i ++){
				if (addr.equals(ifs[i].addr)){
					if (addr.isSiteLocalAddress()){
						return addr;
					} else {
						for (int j = 0 ; j < ifs.length ; j ++){
							if (ifs[j].addr.isSiteLocalAddress()){
								return ifs[j].addr;
							}
						}
						return addr;
					}
				}
			}
		}

		// 2nd step: try to get same address class interface that is in interface table
		byte addr4b[] = addr.getAddress();
		int  addr4i[] = {addr4b[0]&0xff, addr4b[1]&0xff, addr4b[2]&0xff, addr4b[3]&0xff};
		for (int i = 0 ; i < tblPrivateAddress.length ; i ++){
			if (tblPrivateAddress[i][0][0] <= addr4i[0] && addr4i[0] <= tblPrivateAddress[i][1][0] &&
				tblPrivateAddress[i][0][1] <= addr4i[1] && addr4i[1] <= tblPrivateAddress[i][1][1] &&
				tblPrivateAddress[i][0][2] <= addr4i[2] && addr4i[2] <= tblPrivateAddress[i][1][2] &&
				tblPrivateAddress[i][0][3] <= addr4i[3] && addr4i[3] <= tblPrivateAddress[i][1][3]){

				int addarea4i[] = {addr4i[0]&tblPrivateAddress[i][2][0], addr4i[1]&tblPrivateAddress[i][2][1], addr4i[2]&tblPrivateAddress[i][2][2], addr4i[3]&tblPrivateAddress[i][2][3]};
				for (int j = 0 ; j < ifs.length ; j ++){
					if (ifs[j].addr.isSiteLocalAddress()){
						byte ifaddr4b[] = ifs[j].addr.getAddress();
						if ((ifaddr4b[0]&tblPrivateAddress[i][2][0]) == addarea4i[0] &&
							(ifaddr4b[1]&tblPrivateAddress[i][2][1]) == addarea4i[1] &&
							(ifaddr4b[2]&tblPrivateAddress[i][2][2]) == addarea4i[2] &&
							(ifaddr4b[3]&tblPrivateAddress[i][2][3]) == addarea4i[3]){
							return ifs[j].addr;
						} else {
							// Remembers the last site-local interface outside the remote's subnet.
							// With none, the first table entry is returned.
							backup = ifs[j];
						}
					}
				}
				if (backup != null){
					return backup.addr;
				} else{
					return ifs[0].addr;
				}
			}
		}

		// 3rd step: find the interface with the longest matched leading bytes
		int matchbits[] = new int[ifs.length];
		for (int i = 0 ; i < ifs.length ; i ++) matchbits[i] = -1;
		int count = 0;
		// count public interface number and count the matched leading bytes with remote address
		for (int i = 0 ; i < ifs.length ; i ++){
			if (!ifs[i].addr.isSiteLocalAddress() && !ifs[i].addr.isLoopbackAddress()){
				count ++;

				byte ifaddr4b[] = ifs[i].addr.getAddress();
				int matched;
				for (matched = 0 ; matched < 4 && (ifaddr4b[matched]&0xff) == addr4i[matched]; matched ++){}
				matchbits[i] = matched;
			}
		}
		// With no public interface, null is returned.
		if (count == 0) return null;
		// find the index of longest match
		int maxi = 0;
		for (int i = 1 ; i < ifs.length ; i ++){
			// Strict comparison keeps the earliest interface on ties.
			if (matchbits[i] > matchbits[maxi]) maxi = i;
		}

		return ifs[maxi].addr;
	}

	/**
	 * get IP address array from receiver hostname(string)
	 */
	public static InetAddress[] getAllByName(String hostname) throws Exception {
		// An IP literal is reverse-resolved first so entries in hosttable, which is keyed by name,
		// still apply.
		if (isIpDigits(hostname)) {
			hostname = InetAddress.getByName(hostname).getHostName();
		}

		// hosttable entries take precedence over DNS.
		InetAddress ary[] = hosttable.getArray(hostname);
		if (ary == null) {
			ary = InetAddress.getAllByName(hostname);
		}

		return ary;
	}

	/**
	 * get InetAddress from host name.
	 * up to first IP address that is in hosttable.
	 */
	public static InetAddress getByName(String host) throws Exception {
		// IP literals bypass hosttable.
		if (!isIpDigits(host)) {
			InetAddress addr = hosttable.getAddr(host);
			if (addr != null) {
				return addr;
			}
		}

		return InetAddress.getByName(host);
	}

	/*
	 * this method seems suitable to exist in AddrPort
	 */
	public static boolean isIpDigits(String str) {
		byte ary[] = str.getBytes();
		int start = 0;
		int i = 0;
		int len = ary.length;
		for (int step = 0; step < 3; step++) {
			do {
				if (i == len) {
					return false;
				}
				if (i != start && ary[i] == '.') {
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
			if ('0' <= ary[i] && ary[i] <= '9') {
				i++;
				continue;
			}
			return false;
		} while (true);
	}

	/**
	 * Is NAT required between 2 interfaces.
	 */
	public static boolean isNATrequiredIF(InetAddress IP1, InetAddress IP2){
		// Equal or loopback addresses never need NAT. Otherwise NAT is needed when either address
		// is private.
		if (IP1.equals(IP2)
			|| IP1.isLoopbackAddress() || IP2.isLoopbackAddress()){
			return false;
		}

		if (IP1.isSiteLocalAddress() || IP2.isSiteLocalAddress()){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is NAT required between 2 host.
	 */
	public static boolean isNATrequired(InetAddress addr1, InetAddress addr2) throws Exception{
		InetAddress if1 = getLocalInterface(addr1), if2 = getLocalInterface(addr2);
		if (if1 == null || if2 == null) return true;
		return isNATrequiredIF(if1, if2);
	}

	public static InetAddress[] sort(InetAddress[] list){
		int m = list.length;
		boolean complete = true;
		do {
			complete = true;
			for (int i = 0; i < m - 1; i++){
				if (list[i].getHostAddress().compareTo(list[i + 1].getHostAddress()) > 0){
					complete = false;

					InetAddress temp = list[i];
					list[i] = list[i + 1];
					list[i + 1] = temp;
				}
			}
		} while (!complete);

		return list;
	}

	/**
	 * True when any address is shared. An empty array always gives false.
	 */
	public static boolean haveSameAddr(InetAddress[] array1, InetAddress[] array2){
		for (int i = 0; i < array1.length; i++){
			for (int j = 0; j < array2.length; j++){
				if (array1[i].equals(array2[j])){
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isGlobalAddress(InetAddress addr) {
		return isGlobalAddress(addr, true);
	}

	/**
	 * @param addr - address
	 * @param bPattern - true: the net.internal-addr.pattern / net.external-addr.pattern settings
	 *                   decide first
	 * @return true when the address is neither private, link-local nor loopback
	 */
	public static boolean isGlobalAddress(InetAddress addr, boolean bPattern) {
		if (bPattern) {
			String text = addr.getHostAddress();
			if (isMatchedInternalAddr(text)) {
				return false;
			}
			if (isMatchedExternalAddr(text)) {
				return true;
			}
		}
		return !addr.isSiteLocalAddress() && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress();
	}

	private static Pattern patInternalAddr = null;
	private static Pattern patExternalAddr = null;

	private static Pattern compileAddrPattern(String szPattern) {
		if (szPattern != null) {
			szPattern = szPattern.trim();
			if (szPattern.length() > 0) {
				return Pattern.compile(szPattern);
			}
		}
		return null;
	}

	/** addresses matching this pattern count as internal (null or blank clears it) */
	public static void setInternalAddrPattern(String szPattern) {
		patInternalAddr = compileAddrPattern(szPattern);
	}

	/** addresses matching this pattern count as external (null or blank clears it) */
	public static void setExternalAddrPattern(String szPattern) {
		patExternalAddr = compileAddrPattern(szPattern);
	}

	public static boolean isMatchedInternalAddr(String szAddr) {
		Pattern p = patInternalAddr;
		return p != null && szAddr != null && p.matcher(szAddr).find();
	}

	public static boolean isMatchedExternalAddr(String szAddr) {
		Pattern p = patExternalAddr;
		return p != null && szAddr != null && p.matcher(szAddr).find();
	}

	/** warnings about the interface table (same segment on two interfaces), or null */
	public static String getWarning() {
		return iftable.getWarning();
	}

	/**
	 * Resolves a host name through hosttable first, then DNS (like getByName).
	 */
	public static InetAddress getByNameWithHost(String host) throws Exception {
		return getByName(host);
	}

	/*
	 * IPv4 as long (a.b.c.d = a*2^24 + b*2^16 + c*2^8 + d)
	 */

	/**
	 * @param szAddr - dotted IPv4 address
	 * @return the address as a long
	 * @throws IllegalArgumentException when it is not an IPv4 address
	 */
	public static long toLongV4(String szAddr) {
		String s = szAddr.trim();
		if (!isIPv4Digits(s)) {
			throw new IllegalArgumentException("not an IPv4 address: " + szAddr);
		}
		long v = 0;
		int start = 0;
		for (int i = 0; i < 4; i++) {
			int end = s.indexOf('.', start);
			if (end < 0) end = s.length();
			v = (v << 8) | Integer.parseInt(s.substring(start, end));
			start = end + 1;
		}
		return v;
	}

	/**
	 * @throws IllegalArgumentException when it is not an IPv4 address
	 */
	public static long toLongV4(InetAddress addr) {
		if (!(addr instanceof Inet4Address)) {
			throw new IllegalArgumentException("not an IPv4 address: " + addr);
		}
		byte[] b = addr.getAddress();
		return ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
	}

	/** long to dotted IPv4 text */
	public static String fromLongStringV4(long addr) {
		return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
	}

	/** true when low &lt;= addr &lt;= high */
	public static boolean isInRangeV4(long addr, long low, long high) {
		return low <= addr && addr <= high;
	}

	/**
	 * @param addr - address to test
	 * @param addrPrefix - network address
	 * @param prefix - prefix length (0..32)
	 * @return true when the first prefix bits of both are equal
	 */
	public static boolean isInRangePrefixV4(long addr, long addrPrefix, int prefix) {
		if (prefix < 0 || prefix > 32) {
			throw new IllegalArgumentException("prefix out of range: " + prefix);
		}
		long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
		return (addr & mask) == (addrPrefix & mask);
	}

	/** true for a dotted IPv4 address: four numbers 0..255 */
	public static boolean isIPv4Digits(String str) {
		if (str == null) return false;
		int len = str.length();
		int part = 0, digits = 0, value = 0;
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c == '.') {
				if (digits == 0 || ++part > 3) return false;
				digits = 0;
				value = 0;
			} else if ('0' <= c && c <= '9') {
				value = value * 10 + (c - '0');
				if (++digits > 3 || value > 255) return false;
			} else {
				return false;
			}
		}
		return part == 3 && digits > 0;
	}

	/** true for an IPv6 address, bare or in brackets, with an optional %scope */
	public static boolean isIPv6Digits(String str) {
		if (str == null || str.indexOf(':') < 0) return false;
		return parseIPv6(stripIPv6(str)[1]) != null;
	}

	/**
	 * true for an IP address with an optional port: "1.2.3.4", "1.2.3.4:5060", "[::1]:5060",
	 * "::1"; URI parameters after ';', '?' or '>' are ignored.
	 */
	public static boolean isIpDigitsPort(String str) {
		if (str == null) return false;
		int end = indexOfOneOf(str, ";?>", 0);
		if (end >= 0) str = str.substring(0, end);
		str = str.trim();
		String host = str;
		int port = indexOfPort(str, 0);
		if (port >= 0) {
			String p = str.substring(port + 1);
			if (p.length() == 0) return false;
			for (int i = 0; i < p.length(); i++) {
				if (p.charAt(i) < '0' || p.charAt(i) > '9') return false;
			}
			host = str.substring(0, port);
		}
		return isIPv4Digits(host) || isIPv6Digits(host);
	}

	private static int indexOfOneOf(String s, String chars, int start) {
		for (int i = start; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) return i;
		}
		return -1;
	}

	/**
	 * Index of the ':' before the port in the host part that starts at start ("host:port",
	 * "[v6]:port"); the host part ends at ';', '?', '>', '/' or white space.
	 * @return index, or -1 when there is no port (a bare IPv6 address has none)
	 */
	public static int indexOfPort(String str, int start) {
		int end = indexOfOneOf(str, ";?>/ \t\r\n", start);
		if (end < 0) end = str.length();
		if (start < end && str.charAt(start) == '[') {
			int close = str.indexOf(']', start);
			if (close < 0 || close >= end) return -1;
			return (close + 1 < end && str.charAt(close + 1) == ':') ? close + 1 : -1;
		}
		int colon = str.indexOf(':', start);
		if (colon < 0 || colon >= end) return -1;
		int next = str.indexOf(':', colon + 1);
		if (next >= 0 && next < end) return -1; // bare IPv6
		return colon;
	}

	public static final byte ADDR_TYPE_INVALID = -1;
	public static final byte ADDR_TYPE_NAME = 0;
	public static final byte ADDR_TYPE_IPV4 = 4;
	public static final byte ADDR_TYPE_IPV6 = 6;

	/**
	 * Kind of the host in a host part ("host", "host:port", "[v6]:port"; what follows ';' is
	 * ignored).
	 * @return ADDR_TYPE_IPV4, ADDR_TYPE_IPV6, ADDR_TYPE_NAME, or ADDR_TYPE_INVALID when empty
	 */
	public static byte getAddrType(String hostinfo) {
		int end = indexOfOneOf(hostinfo, ";?>/ \t\r\n", 0);
		String s = end >= 0 ? hostinfo.substring(0, end) : hostinfo;
		int port = indexOfPort(s, 0);
		if (port >= 0) s = s.substring(0, port);
		if (s.length() == 0) return ADDR_TYPE_INVALID;
		if (isIPv4Digits(s)) return ADDR_TYPE_IPV4;
		if (isIPv6Digits(s)) return ADDR_TYPE_IPV6;
		return ADDR_TYPE_NAME;
	}

	/** "[::1]" gives "::1"; text without brackets is returned as is */
	public static String removeBracket(String szAddr) {
		if (szAddr != null && szAddr.length() >= 2 && szAddr.charAt(0) == '[' && szAddr.charAt(szAddr.length() - 1) == ']') {
			return szAddr.substring(1, szAddr.length() - 1);
		}
		return szAddr;
	}

	/** splits "[addr%scope]" into {"[", "addr", "%scope]"} */
	private static String[] stripIPv6(String s) {
		String pre = "", post = "";
		if (s.length() > 0 && s.charAt(0) == '[') {
			int close = s.indexOf(']');
			if (close < 0) return new String[]{"", "", ""};
			pre = "[";
			post = s.substring(close);
			s = s.substring(1, close);
		}
		int pc = s.indexOf('%');
		if (pc >= 0) {
			post = s.substring(pc) + post;
			s = s.substring(0, pc);
		}
		return new String[]{pre, s, post};
	}

	/**
	 * @return the 8 groups (an embedded IPv4 tail takes the last two), or null if invalid
	 */
	private static int[] parseIPv6(String s) {
		int dbl = s.indexOf("::");
		if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) return null;
		String head = dbl >= 0 ? s.substring(0, dbl) : s;
		String tail = dbl >= 0 ? s.substring(dbl + 2) : "";
		int[] h = parseGroups(head);
		int[] t = parseGroups(tail);
		if (h == null || t == null) return null;
		if (h.length > 0 && h.length < 8 && head.indexOf('.') >= 0 && dbl >= 0) return null;
		int n = h.length + t.length;
		if (dbl < 0 ? n != 8 : n > 7) return null;
		int[] g = new int[8];
		System.arraycopy(h, 0, g, 0, h.length);
		System.arraycopy(t, 0, g, 8 - t.length, t.length);
		return g;
	}

	private static int[] parseGroups(String s) {
		if (s.length() == 0) return new int[0];
		String[] parts = s.split(":", -1);
		int n = parts.length;
		boolean v4 = parts[n - 1].indexOf('.') >= 0;
		int[] g = new int[v4 ? n + 1 : n];
		for (int i = 0; i < n; i++) {
			String p = parts[i];
			if (v4 && i == n - 1) {
				if (!isIPv4Digits(p)) return null;
				long v = toLongV4(p);
				g[i] = (int)(v >> 16);
				g[i + 1] = (int)(v & 0xffff);
				break;
			}
			if (p.length() == 0 || p.length() > 4) return null;
			int v = 0;
			for (int k = 0; k < p.length(); k++) {
				int d = Character.digit(p.charAt(k), 16);
				if (d < 0) return null;
				v = v * 16 + d;
			}
			g[i] = v;
		}
		return g;
	}

	/**
	 * Shortest text of an IPv6 address (RFC 5952: no leading zeros, the longest run of two or
	 * more zero groups as "::"), keeping brackets and %scope. Other text is returned as is.
	 */
	public static String shortenAddrStr(String szAddr) {
		if (szAddr == null || szAddr.indexOf(':') < 0) return szAddr;
		String[] parts = stripIPv6(szAddr);
		int[] g = parseIPv6(parts[1]);
		if (g == null) return szAddr;
		// a dotted IPv4 tail (e.g. ::ffff:1.2.3.4) stays dotted
		int nHex = parts[1].indexOf('.') >= 0 ? 6 : 8;
		int bestStart = -1, bestLen = 1;
		for (int i = 0; i < nHex; ) {
			if (g[i] != 0) { i++; continue; }
			int j = i;
			while (j < nHex && g[j] == 0) j++;
			if (j - i > bestLen) { bestStart = i; bestLen = j - i; }
			i = j;
		}
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 0; i < nHex; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if (sb.length() > parts[0].length() && sb.charAt(sb.length() - 1) != ':') sb.append(':');
			sb.append(Integer.toHexString(g[i]));
		}
		if (nHex == 6) {
			if (sb.charAt(sb.length() - 1) != ':') sb.append(':');
			sb.append(fromLongStringV4(((long)g[6] << 16) | g[7]));
		}
		sb.append(parts[2]);
		return sb.toString();
	}

	public static boolean isLocalHost(InetAddress addr) {
		if (addr.isLoopbackAddress()) {
			return true;
		}
		
		// An address is local when it is loopback or listed in the interface table.
		IFstat ifs = iftable.get(addr);
		return ifs != null;
	}

	public static boolean isSameHost(InetAddress addr1, InetAddress addr2){
		if (addr1.equals(addr2)){
			return true;
		}
		if (isLocalHost(addr1) && isLocalHost(addr2)) {
			return true;
		}

        String name1 = addr1.isLoopbackAddress() ? nameLocal : addr1.getHostName();
        String name2 = addr2.isLoopbackAddress() ? nameLocal : addr2.getHostName();
		if (name1.equals(name2)){
			return true;
		}

		// A failed lookup counts as a different host.
		try{
			InetAddress ary1[] = getAllByName(name1);
			if (ary1 == null){
				return false;
			}
			InetAddress ary2[] = getAllByName(name2);
			if (ary2 == null){
				return false;
			}

			return haveSameAddr(ary1, ary2);
		}catch(Exception e){};

		return false;
	}

	/**
	 * get one private address of target host.
	 */
	public static InetAddress getPrivateAddress(String host){
		// Returns the first site-local address in resolution order, or null if there is none or
		// the lookup fails.
		try{
			InetAddress ary[] = getAllByName(host);
			if (ary == null){
				return null;
			}
			for (int i = 0 ; i < ary.length ; i ++){
				if (ary[i].isSiteLocalAddress()){
					return ary[i];
				}
			}
		}catch(Exception e){};
		return null;

	}

	/*
	 * from here Methods to update hosts table and eth table. these methods are for server like.
	 */

	/**
	 * set host table file path
	 */
	public static void setHosttable(String fname) {
		// Only stores the path; the file is read by loadHosttable.
		hosttable.fname = fname;
	}

	/**
	 * read local hosts table file.
	 */
	public static void loadHosttable() throws Exception {
		hosttable.load();
	}

	public static void appendIF(IFstat ifs) {
		iftable.append(ifs);
	}

	public static void appendIF(InetAddress addr) {
		iftable.append(new IFstat(IFstat.METHOD_UNKNOWN, addr));
	}
}
