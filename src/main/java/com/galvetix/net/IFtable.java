/*
 * Collects the host's non-loopback addresses as IFstat entries from three sources: a lookup of the
 * local name, the default-route interface, and an enumeration of network interfaces filtered by
 * interface name. IPv4 and IPv6 entries are kept in separate lists, and an address found more than
 * once is merged into one entry that combines the detection-method bits. Later calls can remove
 * method bits, names or addresses, re-resolve name-based entries, or move entries into a
 * restricted map. A sorted IPv4 array is cached lazily and cleared whenever the IPv4 list changes,
 * and most public methods synchronize on the instance.
 */
package com.galvetix.net;

import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.str.StrUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class has information of the network interfaces in the IP address format.  
 *
 */
public class IFtable {
	/**
	 * Kept in insertion order; lookups scan from the end, so the most recently added match wins.
	 */
	private ArrayList tblIPv4 = null;
	private ArrayList tblIPv6 = null;
	/**
	 * Created lazily by restrict or restrictAll; keys are address strings and values are the
	 * removed entries.
	 */
	private HashMap tblRestricted = null;
	/**
	 * getIPv4Array builds this cache, and every IPv4 add or remove sets it to null so the next
	 * call rebuilds it.
	 */
	private InetAddress[] arryCachedIPv4 = null;
	/**
	 * Set by append for any entry carrying METHOD_ENV_IF_DNS; updateByDNS does nothing while it is
	 * false.
	 */
	public boolean bFQDNcontained = false;

	public IFtable() {		
		tblIPv4 = new ArrayList();
		tblIPv6 = new ArrayList();

		// detect local IPv4
		try {
			InetAddress addrs[] = InetAddress.getAllByName(AddressCommon.nameLocal);
			for (InetAddress addr: addrs) {
				if (!addr.isLoopbackAddress() && !addr.isMulticastAddress() && addr.getAddress()[0] != (byte) 0) {
					append(new IFstat(IFstat.METHOD_API_INETADDR, addr));
				}
			}
		} catch (Exception e) {
		}

		// detect where the default route is running
		try {
			// If this address was already found by the name lookup, append merges the method bits
			// into the existing entry.
			InetAddress addr = SystemInfo.getAddrInterface();
			if (addr != null) {
				append(new IFstat(IFstat.METHOD_SYSTEMIFNO, addr));
			}
		} catch (Exception e) {
		}

		// detect all interface
		if (StrUtil.detectFlag(System.getProperty("galvetix.net.interface.ni.use"), true)) {

			// Filtering by built-in name rules and the optional regex pattern are configured
			// independently through system properties.
			boolean bFilter = StrUtil.detectFlag(System.getProperty("galvetix.net.interface.ni.filter.use"), true);
			String str = System.getProperty("galvetix.net.interface.ni.filter.pattern");
			Pattern pattern = null;
			if (str != null) {
				pattern = Pattern.compile(str.trim());
			}

			try {
				for (NetworkInterface ni: Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for  (InetAddress addr: Collections.list(ni.getInetAddresses())) {
						if (!addr.isLoopbackAddress() && !addr.isMulticastAddress()) {

							// With both filtering and the pattern off, every non-loopback,
							// non-multicast interface address is accepted.
							if (!bFilter && pattern == null) {
								append(new IFstat(IFstat.METHOD_API_NETIF, addr, ni));
								continue;
							}

							if (isUsableInterface(ni, bFilter, pattern)) {
								append(new IFstat(IFstat.METHOD_API_NETIF, addr, ni));
							} 
							else {
								// Also removes the address if the earlier local-name or
								// default-route steps added it, so a rejected interface leaves no
								// entry.
								eraseAddr(addr);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns warning messages if any.
	 * @return warning messages if any, or null
	 */
	public String getWarning() {
		StringBuilder sb = new StringBuilder();

		InetAddress[] addrs = getIPv4Array();
		int i, l = addrs.length;
		byte[] bytesPrevious, bytesTarget;
		boolean bSameSegment;

		for (i = 1; i < l; i++) {

			bSameSegment = false;
			bytesPrevious = addrs[i-1].getAddress();
			if ((bytesPrevious[0]&0xFF) == 192 && (bytesPrevious[1]&0xFF) == 168) {
				bytesTarget = addrs[i].getAddress();
				if ((bytesTarget[0]&0xFF) == 192 && (bytesTarget[1]&0xFF) == 168 && bytesPrevious[2] == bytesTarget[2]) {
					bSameSegment = true;
				}
			} 
			else if ((bytesPrevious[0]&0xFF) == 172 && (bytesPrevious[1] & 0xF0) == 16) {
				bytesTarget = addrs[i].getAddress();
				if ((bytesTarget[0]&0xFF) == 172 && bytesPrevious[1] == bytesTarget[1]) {
					bSameSegment = true;
				} 
			} 
			else if ((bytesPrevious[0]&0xFF) == 10) {
				bytesTarget = addrs[i].getAddress();
				if ((bytesTarget[0]&0xFF) == 10) {
					bSameSegment = true;
				}
			}

			if (bSameSegment) {
				sb.append("Same Segment: ");
				sb.append(addrs[i-1].getHostAddress());
				sb.append(" & ");
				sb.append(addrs[i].getHostAddress());
				sb.append(".  ");
				// Skips the second member of a reported pair; with three addresses in one segment,
				// only the first two are reported.
				i++;
			}
		}

		if (sb.length() == 0) {
			return null;
		}

		sb.insert(0, "if: ");
		return sb.toString();
	}

	static boolean isUsableInterface(NetworkInterface ni, boolean bFilter, Pattern pattern) {
		// On Windows the display name is tested; elsewhere the short interface name is used, and
		// the pattern rejects the interface if it matches anywhere in that name.
		boolean isTargetOS = System.getProperty("os.name").indexOf("Windows") >= 0;

		String text;
		if (isTargetOS) {
			text = ni.getDisplayName();
			if (bFilter) {
				if(text.indexOf("ISATAP") >= 0) {
					return false;
				}
				if(text.indexOf("Teredo Tunneling") >= 0) {
					return false;
				}
			}
			if (pattern != null) {
				if (pattern.matcher(text).find()) {
					return false;
				}
			}
		} 
		else {
			text = ni.getName();
			if (bFilter) {
				if (text.startsWith("lo")) {
					return false;
				}
				if (text.startsWith("virbr")) {
					return false;
				}
				if (text.startsWith("pan")) {
					return false;
				}
				if (text.startsWith("awdl")) {
					return false;
				}
			}
			if (pattern != null) {
				if (pattern.matcher(text).find()) {
					return false;
				}
			}
		}

		return true;
	}

	public int size() {
		return tblIPv4.size() + tblIPv6.size();
	}

	/**
	 * Appends the specified IFstat to this list.
	 * 
	 * @param o
	 *            the object to be appended
	 */
	public synchronized void append(IFstat o) {
		// Merges into an entry with an equal address; a new entry is added only when none exists.
		IFstat ot = get(o.addr);
		if (ot != null) {
			ot.merge(o);
		} 
		else {
			if (o.addr instanceof Inet4Address) {
				arryCachedIPv4 = null;
				tblIPv4.add(o);
			} 
			else {
				tblIPv6.add(o);
			}
		}
		if ((o.method & IFstat.METHOD_ENV_IF_DNS) != 0) {
			bFQDNcontained = true;
		}

		// Appending an address lifts any restriction stored under its host-address string.
		if (tblRestricted != null) {
			tblRestricted.remove(o.addr.getHostAddress());
		}		
	}

	/**
	 * @param addr
	 * @return matched IFstat in the array, or null when not found
	 */
	public synchronized IFstat get(InetAddress addr) {
		ArrayList tbl;
		if (addr instanceof Inet4Address) {
			tbl = tblIPv4;
		} 
		else {
			tbl = tblIPv6;
		}
		for (int i = tbl.size() - 1; i >= 0; i--) {
			IFstat obj = (IFstat) tbl.get(i);
			if (addr.equals(obj.addr)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * @param idx index of an IFstat of the head
	 * @return matched IFstat in the array, or null when not found
	 */
	public synchronized IFstat get(int idx) {
		// Indexes run over IPv4 entries first, then IPv6; with three IPv4 entries, idx 4 returns
		// the second IPv6 entry, and an out-of-range index throws from ArrayList.
		int cnt4v = tblIPv4.size();
		if (idx < cnt4v) {
			return (IFstat) tblIPv4.get(idx);
		}
		return (IFstat) tblIPv6.get(idx - cnt4v);
	}

	/**
	 * @return most recently added private IP
	 */
	public synchronized IFstat getPrivate() {
		for (int i = tblIPv4.size() - 1; i >= 0; i--) {
			IFstat ifs = (IFstat) tblIPv4.get(i);
			if (!AddressCommon.isGlobalAddress(ifs.addr)) {
				return ifs;
			}
		}
		return null;
	}

	/**
	 * @return most recently added global IP
	 */
	public synchronized IFstat getGlobal() {
		for (int i = tblIPv4.size() - 1; i >= 0; i--) {
			IFstat ifs = (IFstat) tblIPv4.get(i);
			if (AddressCommon.isGlobalAddress(ifs.addr)) {
				return ifs;
			}
		}
		return null;
	}

	/**
	 * This method picks up a global address from the table if exists. 
	 * If not, it looks up for private address.
	 * @return an address that seems the best among the list
	 */
	public synchronized IFstat getAnyway() {
		if (tblIPv4.size() == 0) {
			return null;
		}
		IFstat ifs = getGlobal();
		if (ifs != null) {
			return ifs;
		}
		// With no global address, falls back to the first-inserted IPv4 entry, not the most
		// recently added one.
		return (IFstat) tblIPv4.get(0);
	}

	/**
	 * @param addr
	 * @return removed ele, or null if the address not found
	 */
	public synchronized IFstat eraseAddr(InetAddress addr) {
		ArrayList tbl;
		if (addr instanceof Inet4Address) {
			tbl = tblIPv4;
		} 
		else {
			tbl = tblIPv6;
		}

		for (int i = tbl.size() - 1; i >= 0; i--) {
			IFstat obj = (IFstat) tbl.get(i);
			if (addr.equals(obj.addr)) {
				if (addr instanceof Inet4Address) {
					arryCachedIPv4 = null;
				}
				return (IFstat) tbl.remove(i);
			}
		}
		return null;
	}

	/**
	 * @param addr
	 * @return removed ele, or null if the address not found
	 */
	public IFstat eraseAddr(String addr) {
		// Unparsable or unresolvable strings yield null instead of an exception.
		try {
			return eraseAddr(InetAddress.getByName(addr));
		} 
		catch (Exception ex) {
		}
		return null;
	}

	public synchronized void eraseMethod(int method) {
		// for FQDN
		if ((method & IFstat.METHOD_ENV_IF_DNS) != 0) {
			bFQDNcontained = false;
		}

		int i;
		IFstat ifs;
		for (i = tblIPv4.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv4.get(i);
			// Clears only the given bits; for example, a mask of 0b0011 with method 0b0110 becomes
			// 0b0001, and an entry left equal to METHOD_UNKNOWN is removed.
			ifs.method ^= ifs.method & method;
			if (ifs.method == IFstat.METHOD_UNKNOWN) {
				arryCachedIPv4 = null;
				tblIPv4.remove(i);
			}
		}
		for (i = tblIPv6.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv6.get(i);
			ifs.method ^= ifs.method & method;
			if (ifs.method == IFstat.METHOD_UNKNOWN) {
				tblIPv6.remove(i);
			}
		}
	}

	public synchronized void eraseName(String name) {
		// Only the argument is lower-cased; stored names must already match exactly.
		name = name.toLowerCase();
		int i;
		IFstat ifs;
		for (i = tblIPv4.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv4.get(i);
			if (name.equals(ifs.name)) {
				arryCachedIPv4 = null;
				tblIPv4.remove(i);
			}
		}

		for (i = tblIPv6.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv6.get(i);
			if (name.equals(ifs.name)) {
				tblIPv6.remove(i);
			}
		}
	}

	public synchronized void clear() {
		tblIPv6.clear();
		tblIPv4.clear();
		arryCachedIPv4 = null;
	}

	public synchronized void clearIPv6() {
		// The IPv4 cache is left alone because it holds no IPv6 addresses.
		tblIPv6.clear();
	}

	public synchronized void updateByDNS() {
		if (!bFQDNcontained) {
			return;
		}
		int i;
		IFstat ifs;
		for (i = tblIPv4.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv4.get(i);
			updateByDNS(ifs);
		}
		for (i = tblIPv6.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv6.get(i);
			updateByDNS(ifs);
		}
	}

	public synchronized void updateByDNS(IFstat ifs) {
		if ((ifs.method & IFstat.METHOD_ENV_IF_DNS) == 0) {
			return;
		}

		InetAddress addr = null;
		try {
			// Resolution failure, or an address that has not changed, leaves the entry untouched.
			addr = AddressCommon.getByName(ifs.name);
		} catch (Exception ign) {
		}

		if (addr == null || addr.equals(ifs.addr)) {
			return;
		}

		IFstat ifsIP;
		// An entry whose mask is exactly METHOD_ENV_IF_DNS or 10 is retargeted: it takes the new
		// address, or yields its name and DNS bit to an entry that already has that address and is
		// then removed.
		if (ifs.method == IFstat.METHOD_ENV_IF_DNS
				|| ifs.method == 10) {
			ifsIP = get(addr);
			if (ifsIP == null) {
				if (addr instanceof Inet4Address) {
					arryCachedIPv4 = null;
				}
				ifs.addr = addr;
			} 
			else {
				eraseAddr(ifs.addr);
				ifsIP.method |= IFstat.METHOD_ENV_IF_DNS;
				ifsIP.name = ifs.name;
			}
		} 
		else {
			// An entry also found by other methods keeps its address; the name moves to a new
			// DNS-only entry (merged by append if present), and the bits of 10 and the name are
			// cleared from the old one.
			append(new IFstat(IFstat.METHOD_ENV_IF_DNS, addr, ifs.name));
			ifs.method ^= ifs.method
			& 10;
			ifs.name = null;
		}
	}

	/**
	 * @return the IPv4 entries in table order (IPv6 ones: getIPv6Array)
	 */
	public synchronized IFstat[] getArray() {
		// Returns a fresh array in insertion order, unlike the sorted, shared IPv4 cache.
		IFstat ifstats[] = new IFstat[tblIPv4.size()];
		return (IFstat[]) tblIPv4.toArray(ifstats);
	}

	public synchronized InetAddress[] getIPv4Array() {
		if (arryCachedIPv4 == null) {
			int i, l = tblIPv4.size();
			arryCachedIPv4 = new InetAddress[l];
			for (i = l - 1; i >= 0; i--) {
				arryCachedIPv4[i] = ((IFstat) tblIPv4.get(i)).addr;
			}
			// sort
			int ltemp = l - 1;
			boolean flag;
			InetAddress iatemp;
			do {
				flag = true;
				for (i = 0; i < ltemp; i++) {
					if (arryCachedIPv4[i].getHostAddress().compareTo(arryCachedIPv4[i + 1].getHostAddress()) > 0) {
						flag = false;
						// swap
						iatemp = arryCachedIPv4[i];
						arryCachedIPv4[i] = arryCachedIPv4[i + 1];
						arryCachedIPv4[i + 1] = iatemp;
					}
				}
			} while (!flag);
		}
		return arryCachedIPv4;
	}

	public synchronized IFstat[] getIPv6Array() {
		int i, l = tblIPv6.size();
		IFstat ifstats[] = new IFstat[l];
		for (i = 0; i < l; i++) {
			ifstats[i] = (IFstat) tblIPv6.get(i);
		}
		return ifstats;
	}

	/**
	 * Sets label and scope of each IPv6 address and orders them by scope, largest first.  
	 */
	public synchronized void sortArryV6() {
		int i, l = tblIPv6.size();
		IFstat ifs;
		for (i = 0; i < l; i++) {
			ifs = (IFstat) tblIPv6.get(i);
			ifs.label = AddressSelector.getLabel(ifs.addr);
			ifs.scope = AddressSelector.getScope(ifs.addr);
		}
		// sort
		int ltemp = l - 1;
		boolean flag;
		do {
			flag = true;
			for (i = 0; i < ltemp; i++) {
				// Orders by descending scope; equal scopes are never swapped, so their relative
				// order is kept.
				if (((IFstat) tblIPv6.get(i)).scope < ((IFstat) tblIPv6.get(i + 1)).scope) {
					flag = false;
					Collections.swap(tblIPv6, i, i + 1);
				}
			}
		} while (!flag);
	}

	/**
	 * This method outputs the list like "1.2.3.4, 5.6.7.8".
	 */
	public synchronized String toString() {
		// Sorted IPv4 addresses come first, then IPv6 in table order; an empty table yields an
		// empty string.
		InetAddress addrs[] = getIPv4Array();
		int i, li = addrs.length, lj = tblIPv6.size();
		StringBuilder sb = new StringBuilder(66);
		if (li > 0) {
			int lk = li - 1;
			for (i = 0; i < lk; i++) {
				sb.append(addrs[i].getHostAddress());
				sb.append(", ");
			}
			sb.append(addrs[i].getHostAddress());
		}
		if (lj > 0) {
			if (li > 0) {
				sb.append(", ");
			}
			lj -= 1;
			for (i = 0; i < lj; i++) {
				sb.append(((IFstat) tblIPv6.get(i)).addr.getHostAddress());
				sb.append(", ");
			}
			sb.append(((IFstat) tblIPv6.get(i)).addr.getHostAddress());
		}

		return sb.toString();
	}

	public synchronized void restrict(String addr) {
		// Stores the entry under the string exactly as passed, which append later removes only if
		// it equals getHostAddress.
		IFstat ifs = eraseAddr(addr);
		if (ifs != null) {
			if (tblRestricted == null) {
				tblRestricted = new HashMap();
			}
			tblRestricted.put(addr, ifs);
		}
	}

	public synchronized void restrictAll() {
		int i;
		// Moves every entry into the restricted map, leaving both lists empty.
		if ((i = tblIPv4.size() - 1) >= 0) {
			arryCachedIPv4 = null;
			if (tblRestricted == null) {
				tblRestricted = new HashMap();
			}
			for (; i >= 0; i--) {
				IFstat ifs = (IFstat) tblIPv4.get(i);
				tblIPv4.remove(i);
				tblRestricted.put(ifs.addr.getHostAddress(), ifs);
			}
		}
		if ((i = tblIPv6.size() - 1) >= 0) {
			if (tblRestricted == null) {
				tblRestricted = new HashMap();
			}
			for (; i >= 0; i--) {
				IFstat ifs = (IFstat) tblIPv6.get(i);
				tblIPv6.remove(i);
				tblRestricted.put(ifs.addr.getHostAddress(), ifs);
			}
		}
	}

	public synchronized boolean isRestricted(String addr) {
		return tblRestricted != null && tblRestricted.get(addr) != null;
	}

	public synchronized String listRestricted() {
		if (tblRestricted == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(31);

		for (Iterator iter = tblRestricted.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			sb.append(name).append(',');
		}
		return sb.toString();
	}

	public synchronized IFstat getMethod(int method) {
		int i;
		IFstat ifs;
		for (i = tblIPv4.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv4.get(i);
			// An entry matches only if it has every requested bit; IPv4 entries are searched
			// first, newest first.
			if ((ifs.method & method) == method) {
				return ifs;
			}
		}
		for (i = tblIPv6.size() - 1; i >= 0; i--) {
			ifs = (IFstat) tblIPv6.get(i);
			if ((ifs.method & method) == method) {
				return ifs;
			}
		}
		return null;
	}

	public IFstat findMatched(InetAddress addr) {
		return findMatched(addr.getHostAddress());
	}

	public synchronized IFstat findMatched(String addr) {
		for (Iterator it = tblIPv4.iterator(); it.hasNext();) {
			IFstat ifs = (IFstat) it.next();
			// Returns the first entry in insertion order, IPv4 before IPv6, whose own pattern is
			// found in the address text.
			if (ifs.pattern != null && ifs.pattern.matcher(addr).find()) {
				return ifs;
			}
		}
		for (Iterator it = tblIPv6.iterator(); it.hasNext();) {
			IFstat ifs = (IFstat) it.next();
			if (ifs.pattern != null && ifs.pattern.matcher(addr).find()) {
				return ifs;
			}
		}
		return null;
	}
}
