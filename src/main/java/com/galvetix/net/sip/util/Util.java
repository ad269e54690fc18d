/*
 * Maintains the shared table of local interface addresses (AddressCommon.iftable) from environment
 * settings and answers which local address and port stand for this host toward a given peer. The
 * constructor runs updateIfAddr, which rebuilds domain and host-table entries and configured
 * interfaces, sets up router control and the STUN client, then applies restrictions and IPv6
 * deprecation state. The lookup methods share one fallback order: AddressCommon.getLocalInterface,
 * then the STUN-mapped address when the peer is global, then the first table entry, then loopback.
 * The instance variants then swap in the listener's router-mapped address when address and listen
 * port match. The static fields are shared by every instance.
 */
package com.galvetix.net.sip.util;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.DomainStat;
import com.galvetix.net.DomainTable;
import com.galvetix.net.IFstat;
import com.galvetix.net.PacketEx;
import com.galvetix.net.PortMap;
import com.galvetix.net.PortMapTable;
import com.galvetix.net.RouterCtrl;
import com.galvetix.net.RouterCtrlTimerTask;
import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.net.ipv6.IPv6Info;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.stun.STUNclient;
import com.galvetix.net.stun.STUNresult;
import com.galvetix.str.StrUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class Util {
    /**
     * Created, re-initialised or set to null only in updateSTUNsetting; while null, every STUN
     * fallback below is skipped and lookups go straight to the table or loopback.
     */
    public static STUNclient stunClient = null;

    /**
     * Created lazily by updateUPnPsetting when net.upnp.use is set, and closed and nulled when it
     * is turned off or by close(); updatePortMapping dereferences it without a null check.
     */
    public static RouterCtrl routerCtrl = null;

    /**
     * Periodic task scheduled on listener.timer; creation is guarded by a null check, so repeated
     * updates keep the one existing task instead of stacking new ones.
     */
    public static RouterCtrlTimerTask taskRouterCtrl = null;

    /**
     * Domain names read from net.netN.domain; the object survives updates but is cleared at the
     * start of each rebuild.
     */
    public static DomainTable tblDomain = null;

    SIPlistener listener = null;

    Envrnmt env = null;

    /**
     * Number of updateIfAddr calls so far; a value of 1 makes updateUPnPsetting try a port mapping
     * on the first pass even when net.upnp.update is off.
     */
    int cntUpdate = 0;

    /**
     * True when a TCP or TLS transport listener is registered; it decides whether TCP mappings are
     * created and deleted next to the UDP one. It is computed once here and not refreshed by later
     * updates.
     */
    boolean bTCP = false;

    public Util(SIPlistener listener, Envrnmt env)
            throws Exception {

        this.listener = listener;
        this.env = env;

        // Must be set before updateIfAddr runs, because updateUPnPsetting and updatePortMapping
        // read it.
        bTCP = SIPtransportListener.getTransportListener("TCP") != null
                || SIPtransportListener.getTransportListener("TLS") != null;

        if (this.env.getFlag("net.interface.update", true)) {
            updateIfAddr();
        }
    }

    /**
     * The timer task is cancelled before the controller is closed, since the task was built around
     * routerCtrl; both statics are nulled so a later update recreates them from scratch.
     */
    public void close() {
        if (taskRouterCtrl != null) {
            taskRouterCtrl.cancel();
            taskRouterCtrl = null;
        }

        if (routerCtrl != null) {
            routerCtrl.close();
            routerCtrl = null;
        }
    }

    public void updateIfAddr()
            throws Exception {
        cntUpdate++;

        // AddressSelector failures are swallowed so the rest of the address refresh still runs.
        if (IPv6Info.use) {
            try {
                AddressSelector.init(env);
            } catch (Exception e) {
            }
        }

        // The address patterns are re-read on every update, so changed environment values take
        // effect without a restart.
        AddrPort.setPatternLocalhost(env
                .getStr("net.addrport.localhost.pattern"));

        AddressCommon.setExternalAddrPattern(env
                .getStr("net.external-addr.pattern"));

        AddressCommon.setInternalAddrPattern(env
                .getStr("net.internal-addr.pattern"));

        // The domain table and host table are rebuilt first because updateIfAddrMultipleDomain
        // reads tblDomain and appends to AddressCommon.hosttable.
        updateMultipleDomainTable();
        updateIfAddrHostTable();

        // In mirroring mode only the mirror address plus configured entries and restrictions are
        // applied; domains, router control, STUN and the fallback entry below are skipped.
        if (listener.mirroring != null) {
            updateIfAddrMirroring();
        } else {
            updateIfAddrAdd();
            updateIfAddrMultipleDomain();

            updateUPnPsetting();
            updateSTUNsetting();

            // Restrictions run after every add step so they also apply to entries added by
            // domains, router mapping and host-table lookups.
            updateIfAddrRestrict();

            // Guarantees at least one entry so the lookups' "first table entry" fallback has
            // something to return; if this append throws, the table stays empty and those lookups
            // fall back to loopback.
            if (AddressCommon.iftable.size() == 0) {
                try {
                    AddressCommon.iftable.append(new IFstat(8,
                            AddressCommon.nameLocal));
                } catch (Exception e) {
                }
            }
        }

        // Deprecation state and the IPv6 sort run last so they cover every entry appended above;
        // DAD errors are ignored and the sort still happens.
        if (IPv6Info.use) {
            try {
                updateIfDADstate();
            } catch (Exception e) {
            }

            AddressCommon.iftable.sortArryV6();
        }
    }

    /**
     * Requires routerCtrl to be non-null. Earlier entries tagged 64 are erased first, so at most
     * the result of this call remains. On success the listener's apMapped becomes external gateway
     * address plus mapped port and the gateway address is added to the table. Example: portListen
     * 5060 mapped to external 5062 gives apMapped gateway:5062, and the timer task is focused on
     * 5062. When the gateway address cannot be read, the mappings are deleted again and -1 is
     * returned.
     */
    public int updatePortMapping()
            throws Exception {
        AddressCommon.iftable.eraseMethod(64);

        if (env.getFlag("net.upnp.port.del.first", true)) {

            routerCtrl.deletePortMapping("UDP", listener.portListen);

            if (bTCP) {
                routerCtrl.deletePortMapping("TCP", listener.portListen);
            }
        }

        int ret = -1;
        // With TCP the int-returning overload maps both transports; otherwise only UDP is mapped
        // and the external port comes from the returned PortMap.
        if (bTCP) {
            ret = routerCtrl.makePortMapping(listener, listener.portListen,
                    env.getFlag("net.upnp.port.exact", true));
        } else {
            PortMap pm = routerCtrl.makePortMapping(listener, "UDP",
                    listener.portListen, env
                            .getFlag("net.upnp.port.exact", true));
            if (pm != null) {
                ret = pm.portEx;
            }
        }

        if (ret > 0) {
            InetAddress addrGW = routerCtrl.getExternalAddress();

            if (addrGW != null) {

                listener.apMapped = new AddrPort(addrGW, ret);
                AddressCommon.iftable
                        .append(new IFstat(64, addrGW));

                if (taskRouterCtrl != null) {
                    taskRouterCtrl.setFocusPort(ret);
                }

                return ret;
            }

            // Rolls back the mapping just made, so a mapping without a known external address is
            // not left on the router.
            routerCtrl
                    .deletePortMapping("UDP", listener.portListen);

            if (bTCP) {
                routerCtrl
                        .deletePortMapping("TCP", listener.portListen);
            }
        }

        return -1;
    }

    /**
     * Walks the fallback chain: routing lookup, then STUN (only when addrTo is global, using a
     * plain resolve without a socket), then the first table entry, then "localhost". STUN errors
     * are ignored, so the result is never null unless the final name lookup throws.
     */
    public static InetAddress getLocalInterface(InetAddress addrTo)
            throws Exception {
        InetAddress addr = AddressCommon.getLocalInterface(addrTo);
        if (addr == null) {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    STUNresult result = stunClient.resolve();
                    if (result != null) {
                        addr = result.apMapped.getInetAddr();
                    }
                } catch (Exception e) {
                }
            }

            if (addr == null) {
                if (AddressCommon.iftable.size() > 0) {
                    addr = AddressCommon.iftable.get(0).addr;
                } else {
                    addr = InetAddress.getByName("localhost");
                }

            }

        }
        return addr;
    }

    /**
     * Same chain as the static version but returns an address and port; a STUN result carries its
     * own mapped port, which can differ from portSrc. Afterwards, when portSrc is the listen port
     * and the address text equals apMapped's, apMapped replaces the result. Example: listening on
     * 5060 with apMapped at port 5062 yields port 5062, not 5060.
     */
    public AddrPort getLocalInterface(InetAddress addrTo, int portSrc)
            throws Exception {
        InetAddress addr = AddressCommon.getLocalInterface(addrTo);
        AddrPort ap = null;

        if (addr != null) {
            ap = new AddrPort(addr, portSrc);
        } else {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    STUNresult result = stunClient.resolve(portSrc);
                    if (result != null) {
                        ap = result.apMapped;
                    }
                } catch (Exception e) {
                }
            }

            if (ap == null) {
                if (AddressCommon.iftable.size() > 0) {
                    ap = new AddrPort(AddressCommon.iftable.get(0).addr,
                            portSrc);
                } else {
                    ap = new AddrPort("127.0.0.1", portSrc);
                }

            }

        }

        if (listener != null && listener.apMapped != null
                && listener.portListen == portSrc
                && listener.apMapped.szAddr.equals(ap.szAddr)) {
            ap = listener.apMapped;
        }

        return ap;
    }

    /**
     * Static socket variant: the port is the socket's local port and STUN probes through that same
     * socket in MODE_RECV; unlike the instance variants it never substitutes the listener's
     * apMapped.
     */
    public static AddrPort getSimpleLocalInterface(InetAddress addrTo,
            DatagramSocket sock)
            throws Exception {
        InetAddress addr = AddressCommon.getLocalInterface(addrTo);
        AddrPort ap = null;

        if (addr != null) {
            ap = new AddrPort(addr, sock.getLocalPort());
        } else {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    STUNresult result = stunClient.resolve(sock, STUNclient.MODE_RECV);
                    if (result != null) {
                        ap = result.apMapped;
                    }
                } catch (Exception e) {
                }
            }

            if (ap == null) {
                if (AddressCommon.iftable.size() > 0) {
                    ap = new AddrPort(AddressCommon.iftable.get(0).addr, sock
                            .getLocalPort());
                } else {
                    ap = new AddrPort("127.0.0.1", sock.getLocalPort());
                }

            }

        }

        return ap;
    }

    /**
     * Instance socket variant: same chain as getSimpleLocalInterface, plus the apMapped
     * substitution when the socket's local port is the listen port.
     */
    public AddrPort getLocalInterface(InetAddress addrTo, DatagramSocket sock)
            throws Exception {
        InetAddress addr = AddressCommon.getLocalInterface(addrTo);
        AddrPort ap = null;

        if (addr != null) {
            ap = new AddrPort(addr, sock.getLocalPort());
        } else {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    STUNresult result = stunClient.resolve(sock, STUNclient.MODE_RECV);
                    if (result != null) {
                        ap = result.apMapped;
                    }
                } catch (Exception e) {
                }
            }

            if (ap == null) {
                if (AddressCommon.iftable.size() > 0) {
                    ap = new AddrPort(AddressCommon.iftable.get(0).addr, sock
                            .getLocalPort());
                } else {
                    ap = new AddrPort("127.0.0.1", sock.getLocalPort());
                }
            }

        }

        if (listener != null && listener.apMapped != null
                && listener.portListen == sock.getLocalPort()
                && listener.apMapped.szAddr.equals(ap.szAddr)) {
            ap = listener.apMapped;
        }

        return ap;
    }

    /**
     * Packet variant: the port comes from pex.portListen and STUN goes through resolveByStun, so
     * the probe uses the packet's socket and existence-based mode.
     */
    public AddrPort getLocalInterface(InetAddress addrTo, PacketEx pex)
            throws Exception {
        InetAddress addr = AddressCommon.getLocalInterface(addrTo);
        AddrPort ap = null;

        if (addr != null) {
            ap = new AddrPort(addr, pex.portListen);
        } else {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    STUNresult result = resolveByStun(pex);
                    if (result != null) {
                        ap = result.apMapped;
                    }
                } catch (Exception e) {
                }
            }

            if (ap == null) {
                if (AddressCommon.iftable.size() > 0) {
                    ap = new AddrPort(AddressCommon.iftable.get(0).addr,
                            pex.portListen);
                } else {
                    ap = new AddrPort("127.0.0.1", pex.portListen);
                }
            }

        }

        if (listener != null && listener.apMapped != null
                && listener.portListen == pex.portListen
                && listener.apMapped.szAddr.equals(ap.szAddr)) {
            ap = listener.apMapped;
        }

        return ap;
    }

    /**
     * Finds the local interface used toward each end, then lets AddressCommon.isNATrequiredIF
     * compare them. When the from side is only known via STUN, isBehindNAT is set, and a global,
     * unroutable to side then returns true at once without a second STUN query. Either local
     * address can stay null when the table is empty.
     */
    public static boolean isNATrequired(InetAddress addrFrom, InetAddress addrTo) {

        InetAddress addrLocalFrom = AddressCommon
                .getLocalInterface(addrFrom);
        boolean isBehindNAT = false;
        if (addrLocalFrom == null) {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrFrom)) {
                try {
                    STUNresult result = stunClient.resolve();
                    if (result != null) {

                        addrLocalFrom = result.apMapped.getInetAddr();
                        isBehindNAT = true;
                    }
                } catch (Exception e) {
                }
            }

            if (addrLocalFrom == null) {
                if (AddressCommon.iftable.size() > 0) {
                    addrLocalFrom = AddressCommon.iftable.get(0).addr;
                }
            }

        }

        InetAddress addrLocalTo = AddressCommon.getLocalInterface(addrTo);
        if (addrLocalTo == null) {

            if (stunClient != null
                    && AddressCommon.isGlobalAddress(addrTo)) {
                try {
                    if (isBehindNAT) {
                        return true;
                    }
                    STUNresult result = stunClient.resolve();
                    if (result != null) {

                        addrLocalTo = result.apMapped.getInetAddr();
                    }
                } catch (Exception e) {
                }
            }

            if (addrLocalTo == null) {
                if (AddressCommon.iftable.size() > 0) {
                    addrLocalTo = AddressCommon.iftable.get(0).addr;
                }
            }
        }

        return AddressCommon.isNATrequiredIF(addrLocalFrom, addrLocalTo);
    }

    /**
     * Prefers a global entry already in the table; otherwise asks STUN for the mapped address.
     * Returns null when neither is available or STUN fails.
     */
    public static InetAddress getGlobalInterface()
            throws Exception {

        InetAddress addrGlobal = null;

        IFstat ifgl = AddressCommon.iftable.getGlobal();
        if (ifgl != null) {
            addrGlobal = ifgl.addr;

        } else {

            if (stunClient != null) {
                try {
                    STUNresult result = stunClient.resolve();
                    if (result != null) {
                        addrGlobal = result.apMapped.getInetAddr();
                    }
                } catch (Exception e) {
                }
            }

        }

        return addrGlobal;
    }

    /**
     * Parses host as a SIP address and resolves it; any parse or lookup failure answers false
     * rather than throwing.
     */
    public static boolean isLocalHost(String host) {
        try {
            return isLocalHost((new SIPaddrPort(host)).getInetAddr());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLocalHost(String host, PacketEx pex) {
        // A missing or empty host is treated as referring to this host.
        if (host == null || host.length() == 0) {
            return true;
        }

        try {
            // Any colon after the first character, including those in an IPv6 literal, sends the
            // text to AddrPort parsing so the port takes part in the comparison.
            if (host.lastIndexOf(':') > 0) { // address with port
                return isLocalHost(new AddrPort(host), pex);
            }
            return isLocalHost(new SIPaddrPort(host), pex);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Local-table match first; otherwise true only when the STUN-mapped address equals addr. STUN
     * errors or a null result give false.
     */
    public static boolean isLocalHost(InetAddress addr) {
        if (AddressCommon.isLocalHost(addr)) {
            return true;
        }

        if (stunClient != null) {
            try {
                STUNresult result = stunClient.resolve();
                if (result == null) return false;
                return (result.apMapped.getInetAddr().equals(addr));
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * A local table address counts only when its port is the packet's listen port; otherwise the
     * exact apMapped address and port, then the STUN mapping for the packet's socket, must equal
     * ap.
     */
    public boolean isLocalHost(AddrPort ap, PacketEx pex) {
        if (ap.port == pex.portListen
                && AddressCommon.isLocalHost(ap
                        .getInetAddr())) {
            return true;
        }

        if (listener != null && listener.apMapped != null
                && listener.portListen == pex.portListen
                && listener.apMapped.equals(ap)) {
            return true;
        }

        if (stunClient != null) {
            try {
                STUNresult result = resolveByStun(pex);
                if (result == null) return false;
                return (result.apMapped.equals(ap));
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Like isLocalHost(AddrPort, PacketEx), but the local-address test also accepts the listener
     * port of an open transport connection; a null or closed conn falls back to the packet's
     * listen port alone.
     */
    public boolean isLocalHostEx(AddrPort ap, PacketEx pex,
            SIPtransportConnection conn) {
        if (ap.port == pex.portListen
                || (conn != null
                        && !conn.isClosed() && conn.getListenerAddrtPort().port == ap.port)) {
            if (AddressCommon.isLocalHost(ap
                    .getInetAddr())) {
                return true;
            }
        }

        if (listener != null && listener.apMapped != null
                && listener.portListen == pex.portListen
                && listener.apMapped.equals(ap)) {
            return true;
        }

        if (stunClient != null) {
            try {
                STUNresult result = resolveByStun(pex);
                if (result == null) return false;
                return (result.apMapped.equals(ap));
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns the packet's listen port for a local address, the STUN-mapped port when the mapped
     * address text matches, and -1 otherwise; apMapped is not consulted.
     */
    public int getLocalHostPort(AddrPort ap, PacketEx pex) {
        if (AddressCommon.isLocalHost(ap
                .getInetAddr())) {
            return pex.portListen;
        }

        if (stunClient != null) {
            try {
                STUNresult result = resolveByStun(pex);
                if (result != null && result.apMapped.szAddr.equals(ap.szAddr)) {
                    return result.apMapped.port;
                }
            } catch (Exception e) {
            }
        }

        return -1;
    }

    /**
     * Restricted either in the interface table or by exact string equality with net.ip-gw; the
     * gateway value is compared as text, not resolved.
     */
    public boolean isRestrictInterface(String addr) {
        if (AddressCommon.iftable.isRestricted(addr)) {
            return true;
        }

        String s = env.getStr("net.ip-gw");
        if (s != null && s.equals(addr)) {
            return true;
        }

        return false;
    }

    /**
     * Mode 1 is passed when the packet reports existence, otherwise 0; returns null instead of
     * throwing when STUN is off.
     */
    public static STUNresult resolveByStun(PacketEx pex)
            throws Exception {
        if (stunClient != null) {
            return stunClient.resolve(pex.socket, pex.isExistence() ? 1 : 0);
        }

        return null;
    }

    /**
     * Appends the STUN-mapped address only when the table does not already hold it. The bare
     * address is shown when the mapped port equals the listen port, otherwise the full AddrPort
     * text, so a port change stays visible.
     */
    public static String ifList(PacketEx pex) {
        String ret = AddressCommon.iftable.toString();

        if (stunClient != null) {
            try {
                STUNresult result = resolveByStun(pex);
                if (result != null) {
                    if (AddressCommon.iftable.get(result.apMapped.getInetAddr()) == null) {
                        if (result.apMapped.port == pex.portListen) {
                            ret += (", " + result.apMapped.szAddr);
                        } else {
                            ret += (", " + result.apMapped.toString());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * All existing entries are restricted first, then the mirror's address is added under tag
     * 1024, followed by configured interfaces and restrictions.
     */
    public void updateIfAddrMirroring() {
        AddressCommon.iftable.restrictAll();
        AddressCommon.iftable.append(new IFstat(1024,
                listener.mirroring.apAddr.getInetAddr()));

        updateIfAddrAdd();
        updateIfAddrRestrict();
    }

    /**
     * Swaps in a new environment before re-reading configured interfaces, so later updates also
     * use it.
     */
    public void updateIfAddrAdd(Envrnmt env) {
        this.env = env;
        updateIfAddrAdd();
    }

    /**
     * Erases entries tagged 256 and re-adds one from net.dhcp.interface; when the key is unset no
     * such entry remains.
     */
    public void updateDhcpAddr() {
        AddressCommon.iftable.eraseMethod(256);

        String value = env.getStr("net.dhcp.interface");
        if (value != null) {
            try {
                AddressCommon.iftable.append(new IFstat(
                        256, value));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Erases entries tagged 259 before re-reading configuration, so repeated calls do not pile up
     * duplicates.
     */
    void updateIfAddrAdd() {
        AddressCommon.iftable
                .eraseMethod(259);

        String value;
        // Reads net.net1.interface, net.net2.interface and so on, stopping at the first missing or
        // blank key; with net1 and net3 but no net2 only net1 is read. value is trimmed inside the
        // condition.
        for (int id = 1; (value = env.getStr("net.net" + id + ".interface")) != null
                && (value = value.trim()).length() > 0; id++) {
            try {
                IFstat ifstat;
                // Numeric addresses get tag 1; anything else gets tag 2 with the text passed as
                // both arguments.
                if (AddressCommon.isIpDigits(value)) {
                    ifstat = new IFstat(1,
                            value);
                } else {
                    ifstat = new IFstat(2, value,
                            value);
                }

                // value is reused for the optional pattern; the loop condition reassigns it before
                // the next id, so this does not affect iteration. A failing entry or bad pattern
                // skips only that id.
                value = env.getStrTrim("net.net" + id + ".interface-pattern");
                if (value != null && value.length() > 0) {
                    ifstat.setPattern(Pattern.compile(value));
                }

                AddressCommon.iftable.append(ifstat);
            } catch (Exception e) {
            }
        }

        value = env.getStr("net.dhcp.interface");
        if (value != null) {
            try {
                AddressCommon.iftable.append(new IFstat(
                        256, value));
            } catch (Exception e) {
            }
        }

        if (AddressCommon.iftable.size() > 1) {
            AddressCommon.iftable.eraseAddr("127.0.0.1");
        }
    }

    /**
     * Uses the same numbered scheme as the interface keys and also stops at the first gap; a value
     * that cannot be restricted is ignored.
     */
    void updateIfAddrRestrict() {
        String value;
        for (int id = 1; (value = env.getStr("net.net" + id
                + ".interface-restrict")) != null
                && (value = value.trim()).length() > 0; id++) {
            try {
                AddressCommon.iftable.restrict(value);
            } catch (Exception e) {
            }
        }
    }

    public void updateMultipleDomainTable() {
        if (tblDomain != null) {
            tblDomain.clear();
        }

        // The table is created only when net.net1.domain exists; without it the cleared table
        // stays empty.
        if (env.getStr("net.net" + 1 + ".domain") != null) {
            if (tblDomain == null) {
                tblDomain = new DomainTable();
            }

            String value;
            for (int id = 1; (value = env.getStrTrim("net." + "net" + id
                    + ".domain")) != null
                    && value.length() > 0; id++) {

                // A ":port" suffix is stripped, e.g. "example.org:5060" becomes "example.org"; a
                // colon at index 0 is left in place because sep must be positive.
                int sep = value.indexOf(':');
                if (sep > 0) {
                    value = value.substring(0, sep);
                }

                tblDomain.put(new DomainStat(value));
            }
        }
    }

    /**
     * Reloads the host table, then, when the flag is on, replaces entries tagged 32 with every
     * address the host table lists for AddressCommon.nameLocal.
     */
    void updateIfAddrHostTable()
            throws Exception {
        AddressCommon.loadHosttable();

        if (env.getFlag("net.hosttable.interface", true)) {
            AddressCommon.iftable.eraseMethod(32);

            InetAddress[] addrs = AddressCommon.hosttable
                    .getArray(AddressCommon.nameLocal);
            if (addrs != null) {
                for (int i = 0; i < addrs.length; i++) {
                    AddressCommon.iftable.append(new IFstat(
                            32, addrs[i]));
                }
            }
        }
    }

    void updateUPnPsetting()
            throws Exception {
        if (env.getFlag("net.upnp.use", false)) {
            if (routerCtrl == null) {
                routerCtrl = new RouterCtrl();
            }

            // The controller is configured before routerCtrl.init runs. Timeouts default to 2000,
            // the cache size to 24, and the cache period to 24*60*60*1000 = 86,400,000 ms.
            routerCtrl.setUseMulticast(env.getFlag("net.upnp.multicast", false));
            routerCtrl.setGetDefaultGatewayAuto(env.getFlag("net.gateway.auto",
                    true));

            routerCtrl.setTimeoutSoapConnect(env.getInt(
                    "net.upnp.timeout.soap.connect", 2000));
            routerCtrl.setTimeoutSoapRead(env.getInt(
                    "net.upnp.timeout.soap.read", 2000));
            routerCtrl.setTimeoutDescConnect(env.getInt(
                    "net.upnp.timeout.desc.connect", 2000));
            routerCtrl.setTimeoutDescRead(env.getInt(
                    "net.upnp.timeout.desc.read", 2000));

            routerCtrl.setCachePortMapping(env.getFlag("net.portmap.cache.use",
                    true));
            PortMapTable.setCacheSize(env.getInt("net.portmap.cache.size", 24));
            PortMapTable.setCachePeriod(env.getLong(
                    "net.portmap.cache.period", 24 * 60 * 60 * 1000));

            // The retry defaults are the client's current values, so an unset key leaves them
            // unchanged.
            routerCtrl.setMaxRetryTimeOut(env.getInt(
                    "net.upnp.timeout.retry.max", routerCtrl.upnpClient
                            .getMaxRetryTimeOut()));
            routerCtrl.setWaitTimeRetryTimeOut(env.getLong(
                    "net.upnp.timeout.retry.timer", routerCtrl.upnpClient
                            .getWaitTimeRetryTimeOut()));

            // A blank or missing net.ip-gw passes null to init.
            InetAddress addrGW = null;
            String value = env.getStr("net.ip-gw");
            if (value != null) {
                value = value.trim();
                if (value.length() > 0) {
                    addrGW = AddressCommon.getByName(value);
                }
            }
            routerCtrl.init(addrGW);

            if (env.getFlag("net.upnp.timer.use", false)) {
                // The first run comes after one period (30000 by default) and repeats every
                // period. An existing task is kept, so a changed period does not reach it.
                long period = env.getLong("net.upnp.timer.period", 30000);
                if (taskRouterCtrl == null) {
                    try {
                        taskRouterCtrl = new RouterCtrlTimerTask(routerCtrl,
                                listener, listener.portListen, bTCP);
                        // If creating or scheduling the task throws, the field is reset so a later
                        // update can try again.
                        listener.timer.schedule(taskRouterCtrl, period, period);
                    } catch (Exception e) {
                        taskRouterCtrl = null;
                    }
                }
            } else {
                if (taskRouterCtrl != null) {
                    taskRouterCtrl.cancel();
                    taskRouterCtrl = null;
                }
            }
        } else { // UPnP disabled
            if (taskRouterCtrl != null) {
                taskRouterCtrl.cancel();
                taskRouterCtrl = null;
            }
            if (routerCtrl != null) {
                routerCtrl.close();
                routerCtrl = null;
            }
        }

        // routerCtrl is non-null here only when the feature is enabled. Mapping runs on the first
        // update or when net.upnp.update is set, and its failures do not stop the remaining steps.
        if (routerCtrl != null && listener != null) {
            if (cntUpdate == 1
                    || env.getFlag("net.upnp.update", false)) {
                try {
                    updatePortMapping();

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * An existing client is re-initialised rather than replaced. Any exception during construction
     * or init leaves STUN disabled instead of half-configured.
     */
    void updateSTUNsetting() {
        try {
            if (env.getFlag("net.stun.use", false)) {

                if (stunClient == null) {

                    stunClient = new STUNclient(env);

                } else {
                    stunClient.init(env);
                }

            } else {
                stunClient = null;
            }
        } catch (Exception e) {
            stunClient = null;
        }
    }

    public void updateIfAddrMultipleDomain() {
        // The erase happens before the empty check, so domain entries from a previous update are
        // removed even when no domains are configured any more.
        AddressCommon.iftable
                .eraseMethod(4);

        if (tblDomain == null || tblDomain.size() <= 0) {
            return;
        }

        // The fallback is chosen once before the loop: a global entry, otherwise a private one.
        IFstat ifgl = AddressCommon.iftable.getGlobal();
        if (ifgl == null) {
            ifgl = AddressCommon.iftable.getPrivate();
        }

        for (Enumeration it = tblDomain.elements(); it.hasMoreElements();) {
            DomainStat domain = (DomainStat) it.nextElement();

            // Each domain name is resolved into a tag 4 entry and recorded in the host table. If
            // that fails, the name is mapped to the fallback address instead, and it is skipped
            // when no fallback exists.
            try {
                IFstat ifadd = new IFstat(4,
                        domain.name, domain.name);
                AddressCommon.iftable.append(ifadd);

                AddressCommon.hosttable.appendAddr(domain.name, ifadd.addr);

            } catch (Exception e) {

                if (ifgl != null) {
                    AddressCommon.hosttable.appendAddr(domain.name,
                            ifgl.addr);
                }

            }
        }
    }

    /**
     * Replaces the environment before re-reading deprecation state, so later updates also use it.
     */
    public void updateIfDADstate(Envrnmt env)
            throws Exception {
        this.env = env;
        updateIfDADstate();
    }

    /**
     * Optional OS query first, then each net.netN.deprecated address found in the table is marked
     * not preferred. The scan stops at the first gap, and unresolvable or unknown addresses are
     * ignored.
     */
    public void updateIfDADstate()
            throws Exception {

        if (env.getFlag("net.ipv6.dadstat.system", true)) {
            updateIfDADstateSystem();
        }

        String value;
        for (int id = 1; (value = env.getStr("net.net" + id
                + ".deprecated")) != null
                && (value = value.trim()).length() > 0; id++) {
            try {
                IFstat ifstat = AddressCommon.iftable
                        .get(InetAddress.getByName(value));
                if (ifstat != null) {
                    ifstat.bPreferredAddress = false;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only runs on Windows. It reads netsh output line by line: "Deprecated" addresses are marked
     * not preferred and "Invalid" ones are removed from the table. Lines that are blank, start
     * with a dash, or begin with "Addr" or "Interface" are skipped, as is any line that does not
     * split into exactly five fields.
     */
    void updateIfDADstateSystem()
            throws Exception {
        String os = System.getProperty("os.name");
        if (os.indexOf("Windows") < 0) {
            return;
        }

        String cmd = "netsh interface ipv6 show address";
        // Runtime.exec with a single string splits the command on whitespace.
        Process p = Runtime.getRuntime().exec(cmd);

        InputStream is = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);

        try {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.length() <= 0
                    || line.charAt(0) == '-'
                    || line.startsWith("Addr")
                    || line.startsWith("Interface")) {
                continue;
            }

            String[] argv = StrUtil.splitOneOf(line, " \t");
            // argv[1] = address state, argv[4] = address
            if (argv.length != 5) {
                continue;
            }

            // A bad address in one line is ignored so the remaining lines are still processed.
            try {
                if (argv[1].equals("Deprecated")) {
                    IFstat ifstat = AddressCommon.iftable.get(InetAddress
                            .getByName(argv[4]));
                    if (ifstat != null) {
                        ifstat.bPreferredAddress = false;
                    }
                } else if (argv[1].equals("Invalid")) {
                    AddressCommon.iftable.eraseAddr(InetAddress
                            .getByName(argv[4]));
                }
            } catch (Exception e) {
            }
        }

        } finally {
        // The process is destroyed and every stream closed even when reading throws, so no child
        // process or handle is left behind.
        p.destroy();
        reader.close();
        isr.close();
        is.close();
        p.getErrorStream().close();
        p.getOutputStream().close();
        }
    }

    /**
     * The listener is passed where a PacketEx is expected, so the STUN query uses the listener's
     * own socket. The mapped address is appended temporarily under tag 128 so it shows in the
     * listing, and all tag 128 entries are erased afterwards.
     */
    public String listInterface() {
        if (stunClient != null) {
            try {
                STUNresult result = resolveByStun(listener);
                if (result != null) {
                    AddressCommon.iftable.append(new IFstat(
                            128,
                            result.apMapped.getInetAddr()));
                }
            } catch (Exception e) {
            }
        }

        StringBuilder sb = new StringBuilder();

        int cn = AddressCommon.iftable.size();
        for (int i = 0; i < cn; i++) {
            // Entry texts are concatenated as produced, with no separator added here.
            sb.append(AddressCommon.iftable.get(i).toString());
        }

        sb.append("total: ").append(cn).append("\r\n");

        if (stunClient != null) {
            AddressCommon.iftable
                    .eraseMethod(128);
        }

        // The restricted list is appended only when the table reports one.
        String addr = AddressCommon.iftable.listRestricted();
        if (addr != null) {
            sb.append("restricted: ").append(addr);
        }

        return sb.toString();
    }

}
