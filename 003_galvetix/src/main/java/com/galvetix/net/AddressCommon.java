package com.galvetix.net;

import java.net.InetAddress;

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
		return isNATrequiredIF(getLocalInterface(addr1), getLocalInterface(addr2));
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
		return !addr.isSiteLocalAddress() && !addr.isLoopbackAddress();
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
		iftable.append(new IFstat(0, addr));
	}
}
