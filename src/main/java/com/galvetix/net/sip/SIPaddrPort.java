package com.galvetix.net.sip;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.dns.AddrPortSrv;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.dns.ResolvedSrvRecord;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;

/**
 * Class For Parse SIP address
 */
public class SIPaddrPort extends AddrPort {
    /** Default SIP port number */
    public final static int SIP_PORT = 5060;

    /**
     * Port given to local-host targets parsed without an explicit port, and part of the
     * port-omission test. Setting it to anything but 5060 makes even 5060 print explicitly.
     */
    public static int portListener = SIP_PORT;

    static String nameSrvUDP = "_sip._udp.";

    static String nameSrvTCP = "_sip._tcp.";

    public AddrPortSrv apSrv = null;

    /**
     * Sets the listenerPort attribute of the SIPaddrPort class
     *
     * @param port The new listenerPort value
     */
    public static void setListenerPort(int port) {
        portListener = port;
    }

    /**
     * Gets the listenerPort attribute of the SIPaddrPort class
     *
     * @return The listenerPort value
     */
    public static int getListenerPort() {
        return portListener;
    }

    /**
     * Tells whether the port number can be omitted.
     *
     * @param port port number
     * @return true if the port is the default SIP port and the listener port
     */
    public static boolean beOmittedPort(int port) {
        // True only while the listener is also on 5060. With any other listener port, 5060 is
        // written out so it is not read back as the local default.
        return (port == SIP_PORT && port == portListener);
    }

    public boolean beOmittedPort() {
        return (port == SIP_PORT && port == portListener);
    }

    /**
     * Create a Address class.
     *
     * @exception Exception exception
     */
    public SIPaddrPort() throws Exception {
    }

    /**
     * Create a Address class from String.
     *
     * @param addrport Address and port number
     * @exception Exception exception
     */
    public SIPaddrPort(String addrport) throws Exception {
        set(addrport.trim());
    }

    /**
     * Create a Address class.
     *
     * @param ipaddr Address.
     * @param port Port number.
     * @exception Exception exception
     */
    public SIPaddrPort(String ipaddr, int port) throws Exception {
        set(ipaddr.trim(), port);
    }

    /**
     * Create a Address class from String; a host name without port is looked up by the SRV
     * record of the transport.
     *
     * @param addrport Address and port number
     * @param transport transport (UDP, TCP, TLS ...)
     * @exception Exception exception
     */
    public SIPaddrPort(String addrport, String transport) throws Exception {
        set(addrport.trim(), transport);
    }

    /**
     * Create a Address class.
     *
     * @param addr Address.
     * @param port Port number.
     * @exception Exception exception
     */
    public SIPaddrPort(InetAddress addr, int port) throws Exception {
        set(addr, port);
    }

    /**
     * Create a Address class.
     *
     * @param apGiven the apGiven
     * @exception Exception exception
     */
    public SIPaddrPort(AddrPort apGiven) throws Exception {
        set(apGiven);
    }

    /**
     * Set Address and port number.
     *
     * @param addrport Address and port number
     * @exception Exception exception
     */
    public void set(String addrport) throws Exception {
        set(addrport, null);
    }

    public void set(String addrport, String transport) throws Exception {
        int idx0;
        // Drops everything up to and including the first "sip:", so "<sip:h" becomes "h". A
        // "sips:" prefix does not match.
        if ((idx0 = addrport.indexOf("sip:")) >= 0) {
            addrport = addrport.substring(idx0 + 4);
        }
        // No colon means no port, so the port comes from SRV or from whether the host is local.
        int idx1 = addrport.indexOf(':');
        if (idx1 < 0) {
            // SRV is tried only for names that are not numeric addresses and have a dot after the
            // first character. Others go straight to getByName.
            if (!AddressCommon.isIpDigits(addrport) && addrport.indexOf('.') > 0) {
                // "example.com" is queried as "_sip._udp.example.com". The result stays in apSrv
                // and is null when nothing is found.
                ResolvedSrvRecord rsr = null;
                try {
                    rsr = DnsClient.resolveSRV(((transport == null || transport.equalsIgnoreCase("UDP"))
                            ? nameSrvUDP : nameSrvTCP), addrport);
                } catch (java.net.UnknownHostException e) {
                    // no SRV record: the name is looked up as a host below
                }
                apSrv = rsr != null ? rsr.getBestAddrPort() : null;
                if (apSrv != null) {
                    set(apSrv);
                    return;
                }
            }
            // Local targets take the listener port so they reach this process; remote ones get
            // 5060.
            InetAddress addrg = AddressCommon.getByName(addrport);
            if (AddressCommon.isLocalHost(addrg)) {
                set(addrg, portListener);
            } else {
                set(addrg, SIP_PORT);
            }
        } else {
            set(
                    AddressCommon.getByName(addrport.substring(0, idx1))
                    , Integer.parseInt(addrport.substring(idx1 + 1)));
        }
    }

    /**
     * Translation Address and port number to String.
     *
     * @return String that records 'ip:port' or 'ip'
     */
    public String toString() {
        // Same omission rule as beOmittedPort.
        if (port == SIP_PORT && port == portListener) {
            return getInetAddr().getHostAddress();
        } else {
            return getInetAddr().getHostAddress() + ':' + port;
        }
    }

    /**
     * Translation Address and port number to String.
     *
     * @return String that records 'host:port' or 'host'
     */
    public String toStringHostName() {
        // getCanonicalHostName may do a reverse DNS lookup and falls back to the numeric address
        // when no name is found.
        if (port == SIP_PORT && port == portListener) {
            return getInetAddr().getCanonicalHostName();
        } else {
            return getInetAddr().getCanonicalHostName() + ':' + port;
        }
    }

    /**
     * Translation URI to SIPaddrPort.
     *
     * @param addr address that holds the uri
     * @return SIPaddrPort
     * @exception Exception exception
     */
    public static SIPaddrPort toAddrPort(String addr) throws Exception {
        return toAddrPort(addr, null);
    }

    public static SIPaddrPort toAddrPort(String addr, String transport) throws Exception {
        String uri = SIPprotocol.getUri(addr);

        String addrport1;
        int idx = uri.indexOf('@');
        // An '@' at index 0 counts as absent. Without '@', the first four characters are taken to
        // be "sip:".
        if (idx > 0) {
            addrport1 = uri.substring(idx + 1);
        } else {
            addrport1 = uri.substring(4);
        }
        SIPaddrPort ap;
        // check maddr
        String maddr = SIPprotocol.getParam(addr, "maddr");
        if (maddr != null) {
            idx = addrport1.indexOf(':');
            if (idx > 0) {
                ap = new SIPaddrPort(maddr, Integer.parseInt(addrport1.substring(idx + 1)));
            } else {
                ap = new SIPaddrPort(maddr, transport);
            }
        } else {
            ap = new SIPaddrPort(addrport1, transport);
        }

        return ap;
    }

    /**
     * Replaces the host part of the sip uri in the string with its resolved address.
     */
    public static String toIpDigitsUri(String uri) throws Exception {
        int idx, idx1, idx2;

        // "<sip:" is searched first so that a "sip:" in a display name before the bracket is not
        // taken.
        if ((idx = uri.indexOf( "<sip:")) >= 0) {
            idx += 5;
        } else if ((idx = uri.indexOf("sip:")) >= 0) {
            idx += 4;
        } else
            return uri;

        idx1 = uri.indexOf( '@', idx);
        // The host part ends at the first of '>', ';', space, '?', ')', tab or newline.
        idx2 = StrUtil.indexOfOneOf( uri, ">; ?)\t\n", idx);
        String addrort2;
        if (idx2 > 0) {
            // An '@' ends the user part only if it comes before that terminator, so an '@' in
            // parameters is ignored.
            idx = (( idx1 >= 0) && (idx1 < idx2)) ? idx1 + 1 : idx;
            addrort2 = uri.substring( idx, idx2);
            return uri.substring( 0, idx) + (new SIPaddrPort( addrort2)).toString() + uri.substring( idx2);
        }
        // With no terminator, the host part runs to the end of the string.
        idx = ( idx1 >= 0) ? idx1 + 1 : idx;
        addrort2 = uri.substring( idx);
        return uri.substring( 0, idx) + (new SIPaddrPort( addrort2)).toString();
    }

    /**
     * Route header value with the loose-routing parameter: "&lt;sip:addr;lr&gt;".
     */
    public static String composeRouteLR(String addr) {
        return "<sip:" + addr + ";lr>";
    }

    /**
     * "addr:port" of the listener of the transport on the interface address, the port left out
     * where it may be omitted.
     */
    public static String composeListenerInterface(String transport, String addr) {
        int p = portListener;
        SIPtransportListener tl = (transport != null) ? SIPtransportListener.getTransportListener(transport) : null;
        if (tl != null && tl.getLocalAddrPort() != null) p = tl.getLocalAddrPort().port;
        return beOmittedPort(p) ? addr : addr + ':' + p;
    }

    /**
     * Drops the port of the host part of a SIP URL when it may be omitted.
     */
    public static String omitPortIfPossible(String url) {
        int idx = SIPprotocol.indexOfPort(url);
        if (idx > 0) {
            int end = StrUtil.indexOfOneOf(url, ">;?", idx);
            if (end < 0) end = url.length();
            try {
                if (beOmittedPort(Integer.parseInt(url.substring(idx + 1, end))))
                    return url.substring(0, idx) + url.substring(end);
            } catch (NumberFormatException e) {
            }
        }
        return url;
    }

}
