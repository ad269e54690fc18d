/*
 * Chooses and checks local addresses for SIP signalling, using a shared interface table, a static
 * environment and an optional STUN client. init must run first: it stores the environment that
 * updateIfAddr and isRestrictInterface read. updateIfAddr then rebuilds the table from the
 * loopback host entries, the configured net.netN.interface entries and the restrictions, with a
 * local-host fallback. Each getLocalInterface overload follows one order: a table lookup for the
 * remote address, then the STUN mapped address when the remote is neither site-local nor loopback,
 * then the first table entry, then 127.0.0.1. The isLocalHost family compares addresses against
 * the table and the STUN mapped address.
 */
package com.galvetix.net.sip.util;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.PacketEx;
import com.galvetix.net.stun.STUNclient;
import com.galvetix.net.stun.STUNresult;

/**
 * ローカルInterfaceのアドレスを取得・判定する
 * クラスメソッド集
 *
 */
public class Util {

	/**
	 * Set by init and read by updateIfAddr and isRestrictInterface.
	 */
	static Envrnmt env = null;
	/**
	 * Null when STUN is turned off or its setup threw; every STUN step below is then skipped.
	 */
	public static STUNclient stunClient = null;

	public static void init (Envrnmt envrnmt)
	throws Exception
	{
		env = envrnmt;
		updateIfAddr();
	}

	public static void updateIfAddr()
	throws Exception
	{
		try {
			// An existing client is kept and re-run through init(env) rather than replaced.
			if (env.getFlag("net.stun.use", false)) {
				// STUN manipulator
				if (stunClient == null) {
					stunClient = new STUNclient(env);
				} else {
					stunClient.init(env);
				}
			} else {
				stunClient = null;
			}
		} catch (Exception exc) {
			stunClient = null;
		}
		
		// loopback
		AddressCommon.iftable.eraseMethod(2);
		// Together with the erase of method 2 entries just before it, this makes repeated calls
		// replace the addresses listed for nameLocal instead of adding them again.
		AddressCommon.loadHosttable();
		java.net.InetAddress[] arrAddr = AddressCommon.hosttable.getArray(AddressCommon.nameLocal);
		if (arrAddr != null) {
			for (int i = 0; i < arrAddr.length; i++) {
				AddressCommon.iftable.append(new IFstat(
					2, arrAddr[i]));
			}
		}

		// static config
		AddressCommon.iftable.eraseMethod(9);
		String ifName = null;
		int i = 1;
		// Reads net.net1.interface, net.net2.interface and so on until a key is missing or empty.
		// Text from the first ':' on is dropped. Literal IP addresses become method 1 entries, and
		// other names become method 8 entries that keep the name. An entry that fails to build is
		// skipped.
		while ((ifName = env.getStr("net.net" + i + ".interface")) != null
				&& !(ifName.length()==0)) {
			int idx = ifName.indexOf(':');
			if (idx > 0) {
				ifName = ifName.substring(0, idx);
			}
			try {
				if (AddressCommon.isIpDigits(ifName)) {
					AddressCommon.iftable.append(new IFstat(
						1,
						ifName
						));
				} else {
					// host name
					AddressCommon.iftable.append(new IFstat(
						8,
						ifName, ifName));
				}
			} catch (Exception e) {
				// do nothing
			}
			i ++;
		}

		// remove restriction interfaces
		i = 1;
		// Restricted addresses are erased after all the additions, so a restriction removes a
		// configured interface with the same address. Names that do not resolve are ignored.
		while ((ifName = env.getStr("net.net" + i + ".interface-restrict")) != null
				&& !(ifName.length()==0)) {
			try {
				AddressCommon.iftable.eraseAddr(
						java.net.InetAddress.getByName(ifName));
			} catch (Exception e) {
				// do nothing
			}
			i ++;
		}

		// no interface: register the local host
		if (AddressCommon.iftable.size() == 0) {
			// Adds nameLocal when nothing else was added, so the first-entry fallback in
			// getLocalInterface has something to use unless this append also fails.
			try {
				AddressCommon.iftable.append(new IFstat(
					4, AddressCommon.nameLocal));
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * 接続先に対して使うべきローカルインターフェースのアドレスを調べる
	 *
	 * @param toRemoteA 接続先のInetAddress
	 * @return 選択すべきローカルインターフェースのInetAddress
	 * @throws Exception
	 *
	 */
	public static java.net.InetAddress getLocalInterface (java.net.InetAddress toRemoteA)
	throws Exception
	{
		java.net.InetAddress ret = AddressCommon.getLocalInterface(toRemoteA);
		if (ret == null) {
			// STUN is asked only for remotes that are neither site-local nor loopback. STUN errors
			// are swallowed, and the code falls through to the table.
			if (stunClient != null && !toRemoteA.isSiteLocalAddress()
					&& !toRemoteA.isLoopbackAddress()) {
				try {
					STUNresult resolve = stunClient.resolve();
					if (resolve != null) {
						ret = resolve.apMapped.inetaddr;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (ret == null) {
				if (AddressCommon.iftable.size() > 0) {
					ret = ((IFstat)AddressCommon.iftable.firstElement()).addr;
				} else {
					ret = java.net.InetAddress.getByName("127.0.0.1");
				}
			}
		}
		return ret;
	}

	/**
	 * Same order as the address-only overload. A table hit or a fallback pairs its address with
	 * port, while a STUN hit returns the mapped address and port from resolve(port).
	 */
	public static AddrPort getLocalInterface (
			java.net.InetAddress toRemoteA, int port)
	throws Exception
	{
		java.net.InetAddress ret = AddressCommon.getLocalInterface(toRemoteA);
		AddrPort apLocal = null;
		if (ret != null) {
			apLocal = new AddrPort(ret, port);
		} else {
			if (stunClient != null && !toRemoteA.isSiteLocalAddress() && !toRemoteA.isLoopbackAddress()) {
				try {
					STUNresult resolve = stunClient.resolve(port);
					if (resolve != null) {
						apLocal = resolve.apMapped;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (apLocal == null) {
				if (AddressCommon.iftable.size() > 0) {
					apLocal = new AddrPort(((IFstat)AddressCommon.iftable.firstElement()).addr, port);
				} else {
					apLocal = new AddrPort("127.0.0.1", port);
				}
			}
		}
		return apLocal;
	}

	/**
	 * The port comes from the socket's local port, and STUN is resolved through this same socket.
	 */
	public static AddrPort getLocalInterface (
			java.net.InetAddress toRemoteA, java.net.DatagramSocket socket)
	throws Exception
	{
		java.net.InetAddress ret = AddressCommon.getLocalInterface(toRemoteA);
		AddrPort apLocal = null;
		if (ret != null) {
			apLocal = new AddrPort(ret, socket.getLocalPort());
		} else {
			if (stunClient != null && !toRemoteA.isSiteLocalAddress() && !toRemoteA.isLoopbackAddress()) {
				try {
					STUNresult resolve = stunClient.resolve(socket, 0);
					if (resolve != null) {
						apLocal = resolve.apMapped;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (apLocal == null) {
				if (AddressCommon.iftable.size() > 0) {
					apLocal = new AddrPort(((IFstat)AddressCommon.iftable.firstElement()).addr, socket.getLocalPort());
				} else {
					apLocal = new AddrPort("127.0.0.1", socket.getLocalPort());
				}
			}
		}
		return apLocal;
	}

	/**
	 * Uses the packet's listen port, and resolves STUN through resolveByStun with the packet's
	 * socket.
	 */
	public static AddrPort getLocalInterface (java.net.InetAddress toRemoteA, PacketEx pkt)
	throws Exception
	{
		java.net.InetAddress ret = AddressCommon.getLocalInterface(toRemoteA);
		AddrPort apLocal = null;
		if (ret != null) {
			apLocal = new AddrPort(ret, pkt.portListen);
		} else {
			if (stunClient != null && !toRemoteA.isSiteLocalAddress() && !toRemoteA.isLoopbackAddress()) {
				try {
					STUNresult resolve = resolveByStun(pkt);
					if (resolve != null) {
						apLocal = resolve.apMapped;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (apLocal == null) {
				if (AddressCommon.iftable.size() > 0) {
					apLocal = new AddrPort(((IFstat)AddressCommon.iftable.firstElement()).addr, pkt.portListen);
				} else {
					apLocal = new AddrPort("127.0.0.1", pkt.portListen);
				}
			}
		}
		return apLocal;
	}

	/** NAT requiredがあるか調べる<br>
	 *  各アドレスに対するローカルインターフェースからNAT間の判定を行う
	 * @param remoteAddrA Address．接続先
	 * @param remoteAddrB Address．Invite先（転送先のアドレス）
	 * @return RemoteA，RemoteB間にNAT boundaryがあるか否か
	 */
	public static boolean isNATrequired (java.net.InetAddress remoteAddrA, java.net.InetAddress remoteAddrB)
	{
		// Records that A's interface came from STUN, which the B branch checks.
		boolean bStunA = false;
		java.net.InetAddress ifA = AddressCommon.getLocalInterface(remoteAddrA);
		if (ifA == null) {
			if (stunClient != null
					&& !remoteAddrA.isSiteLocalAddress() && !remoteAddrA.isLoopbackAddress()) {
				try {
					STUNresult resolve = stunClient.resolve();
					if (resolve != null) {
						ifA = resolve.apMapped.inetaddr;
						bStunA = true;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (ifA == null && AddressCommon.iftable.size() > 0) {
				ifA = ((IFstat)AddressCommon.iftable.firstElement()).addr;
			}
		}

		java.net.InetAddress ifB = AddressCommon.getLocalInterface(remoteAddrB);
		if (ifB == null) {
			if (stunClient != null && !remoteAddrB.isSiteLocalAddress()
					&& !remoteAddrB.isLoopbackAddress()) {
				// If A already needed STUN, and B is public and has no table interface, true is
				// returned without a second STUN query.
				if (bStunA) {
					return true;
				}
				try {
					STUNresult resolve = stunClient.resolve();
					if (resolve != null) {
						ifB = resolve.apMapped.inetaddr;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
			if (ifB == null && AddressCommon.iftable.size() > 0) {
				ifB = ((IFstat)AddressCommon.iftable.firstElement()).addr;
			}
		}

		// ifA or ifB can still be null here when nothing matched and the table is empty.
		return AddressCommon.isNATrequiredIF(ifA, ifB);
	}

	/** Global Addressを返す
	 * @return InetAddress Global Address
	 * @throws Exception
	 */
	public static java.net.InetAddress getGlobalInterface ()
	throws Exception {
		java.net.InetAddress ret = null;
		// A global table entry wins. STUN is tried only when there is none, and null is returned
		// if both fail.
		IFstat ifstat = AddressCommon.iftable.getGlobal();
		if (ifstat != null) {
			ret = ifstat.addr;
		} else {
			if (stunClient != null) {
				try {
					STUNresult resolve = stunClient.resolve();
					if (resolve != null) {
						ret = resolve.apMapped.inetaddr;
					}
				} catch (Exception stun_exc) {
					// do none
				}
			}
		}
		return ret;
	}

	/**
	 * 自分のホストアドレスかどうか判定する
	 * <p>
	 * サーバのアドレスかどうか判定します．
	 *
	 * @param   gw    検索対象のアドレス
	 * @return  自分のローカルアドレスの場合は true．
	 */
	public static boolean isLocalHost (String gw)
	{
		boolean bret = false;
		// A matching method 8 entry, as configured host names are stored, counts as local and has
		// its address refreshed from DNS. Otherwise gw is resolved and checked by address.
		IFstat ifstat = AddressCommon.iftable.getName(gw, 8);
		if (ifstat != null) {
			bret = true;
			// host name in table may be added dynamically
			// we need to update address from DNS
			updateInterfaceByDNS(ifstat);
		} else {
			try {
				bret = isLocalHost(AddressCommon.getByName(gw));
			} catch (Exception unkHost) {
				// do none
			}
		}
		return bret;
	}

	public static boolean isLocalHost (String gw, PacketEx pkt)
	{
		// A null or empty gw is taken as local.
		if (gw == null || gw.length() == 0) {
			return true;
		}
		boolean bret = false;
		String hostname = gw;
		String portname = null;
		// Splits at the last ':': "host:5070" gives hostname "host" and portname "5070". With a
		// table hit, the port must equal pkt.portListen; with no port, any table hit is local.
		int idxPort = gw.lastIndexOf(':');
		if (idxPort > 0) {
			hostname = gw.substring(0, idxPort);
			portname = gw.substring(idxPort + 1);
		}
		IFstat ifstat = AddressCommon.iftable.getName(hostname, 8);
		if (ifstat != null) {
			// host name in table may be changed dynamically
			// we need to update address from DNS
			updateInterfaceByDNS(ifstat);

			if (portname != null) {
				if (Integer.parseInt(portname) == pkt.portListen) {
					bret = true;
				}
			} else {
				bret = true;
			}
		} else {
			try {
				if (portname != null) {
					// With a port, the whole "host:port" string is parsed into an AddrPort, so
					// both address and port are compared.
					bret = isLocalHost(new AddrPort(gw), pkt);
				} else {
					bret = isLocalHost(AddressCommon.getByName(gw));
				}
			} catch (Exception unkHost) {
				// do none
			}
		}
		return bret;
	}

	/**
	 * 自分のホストアドレスかどうか判定する
	 * <p>
	 * サーバのアドレスかどうか判定します．
	 *
	 * @param   gw    検索対象のアドレス
	 * @return  自分のローカルアドレスの場合は true．
	 */
	public static boolean isLocalHost (java.net.InetAddress gw)
	{
		if (AddressCommon.isLocalHost(gw)) {
			return true;
		}
		if (stunClient != null) {
			try {
				STUNresult resolve = stunClient.resolve();
				if (resolve != null && resolve.apMapped.inetaddr.equals(gw)) {
					return true;
				}
			} catch (Exception stun_exc) {
				// do none
			}
		}
		return false;
	}

	public static boolean isLocalHost (AddrPort gw, PacketEx pkt)
	{
		// Local here needs both the listen port and a local address. The STUN branch instead
		// compares the whole mapped address and port.
		if (gw.port == pkt.portListen
				&& AddressCommon.isLocalHost(gw.inetaddr)) {
			return true;
		}
		if (stunClient != null) {
			try {
				STUNresult resolve = resolveByStun(pkt);
				if (resolve != null && resolve.apMapped.equals(gw)) {
					return true;
				}
			} catch (Exception stun_exc) {
				// do none
			}
		}
		return false;
	}

	public static int getLocalHostPort (AddrPort gw, PacketEx pkt)
	{
		// Returns the listen port for a local address, or the STUN-mapped port when the mapped
		// address matches. Otherwise it returns -1.
		if (AddressCommon.isLocalHost(gw.inetaddr)) {
			return pkt.portListen;
		}
		if (stunClient != null) {
			try {
				STUNresult resolve = resolveByStun(pkt);
				if (resolve != null && resolve.apMapped.inetaddr.equals(gw.inetaddr)) {
					return resolve.apMapped.port;
				}
			} catch (Exception stun_exc) {
				// do none
			}
		}
		return -1;
	}

	public static boolean isRestrictInterface (String gw) {
		// Matches the net.ip-gw value, or any net.netN.interface-restrict value, by exact string.
		// The scan stops at the first missing or empty index, so if net.net1 is unset, net.net2 is
		// never checked.
		String arg = env.getStr("net.ip-gw");
		if (arg != null && arg.equals(gw)) {
			return true;
		}
		String ifName = null;
		int i = 1;
		while ((ifName = env.getStr("net.net" + i + ".interface-restrict")) != null
				&& !(ifName.length()==0)) {
			if (ifName.equals(gw)) {
				return true;
			}
			i ++;
		}
		return false;
	}

	public static STUNresult resolveByStun (PacketEx pkt)
	throws Exception
	{
		if (Util.stunClient != null) {
			// The second argument is 1 when pkt.isExistence() is true, and 0 otherwise.
			return Util.stunClient.resolve(pkt.socket, pkt.isExistence()?1:0);
		} else {
			return null;
		}
	}

	public static String ifList (PacketEx pkt) {
		String ifList = AddressCommon.iftable.toString();
		if (stunClient != null) {
			try {
				STUNresult resolve = resolveByStun(pkt);
				// The STUN address is appended only when the table lacks it. Its port is shown
				// only when it differs from the listen port.
				if (resolve != null && AddressCommon.iftable.get(resolve.apMapped.inetaddr) == null) {
					if (resolve.apMapped.port == pkt.portListen) {
						ifList = ifList + ", " + resolve.apMapped.inetaddr.getHostAddress();
					} else {
						ifList = ifList + ", " + resolve.apMapped.toString();
					}
				}
			} catch (Exception exc) {
				// do none
			}
		}
		return ifList;
	}

	public static void updateInterfaceByDNS(IFstat ifstat) {
		java.net.InetAddress addr = null;
		try {
			// A failed lookup leaves addr null, and the entry stays unchanged.
			addr = java.net.InetAddress.getByName(ifstat.name);
		} catch (Exception exc) {
			// do none
		}
		if (addr != null && !addr.equals(ifstat.addr)) {
			// When the method is neither 8 nor 12, the new address is added as a separate method 8
			// entry. The old entry keeps its address but loses bits 4 and 8 and its name: method
			// 13 becomes 13 - 12 = 1.
			if (ifstat.method != 8
				&& ifstat.method != 12) {
				IFstat newIFstat = new IFstat(8, addr, ifstat.name);
				AddressCommon.iftable.append(newIFstat);
				// drop the host name bits from the old entry
				ifstat.method = ifstat.method - (ifstat.method & 0xc);
				ifstat.name = null;
			} else {
				// Otherwise the entry moves to the new address. If another entry already holds
				// that address, the old address is erased instead, and that other entry gains bit
				// 8 and the name.
				IFstat newIFstat = AddressCommon.iftable.get(addr);
				if (newIFstat == null) {
					ifstat.addr = addr;
				} else {
					AddressCommon.iftable.eraseAddr(ifstat.addr);
					newIFstat.method = newIFstat.method | 8;
					newIFstat.name = ifstat.name;
				}
			}
		}
	}

}
