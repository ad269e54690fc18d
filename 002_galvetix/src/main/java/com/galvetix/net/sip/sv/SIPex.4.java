package com.galvetix.net.sip.sv;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.PortMap;
import com.galvetix.net.PortMappingException;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.ipv6.AddressSelector;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexImpl;
import com.galvetix.net.sip.sv.rtp.RTPexJNI;
import com.galvetix.net.sip.sv.rtp.RTPexOpenFlow;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrUtil;
import java.net.Inet6Address;
import java.net.InetAddress;

public class SIPex extends SIPsession {

    public SIPsvListener listener = null;

    private void replaceSDP(SIPpacket packet, Sdp sdp, SessionStat stat, ClientStat senderStat) throws Exception {
        // Clearing every in-use flag first lets the cleanup at the end drop relays that this SDP
        // no longer mentions; only relays reached at the setFlagInUse call get marked again.
        if ((null != senderStat.tblRtpex) && (stat.flagRemoveRTPexNotInUse)) {
            senderStat.tblRtpex.clearFlagInUse();
        }
        InetAddress cnAddr = null;
        boolean bOnHold = false;
        SdpDescription dSession = sdp.takeSessionDesc();
        if (null != dSession) {
            // update $o (for B2BUA or NAT-Traversal)
            if (stat.flagB2B || (null != senderStat.tblRtpex)) {
                // Any parse failure leaves the $o line unchanged.
                try {
                    String value = dSession.getValue('o');
                    if (null != value) {
                        int pos = value.indexOf(" IN ");
                        if (0 > pos) {
                            pos = value.indexOf(" in ");
                        }
                        if (0 < pos) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(value.substring(0, pos + 4));
                            if (senderStat.other.apIF.isIPv6()) {
                                buf.append("IP6 ");
                                // SDP carries IPv6 addresses without brackets.
                                buf.append(AddressCommon.removeBracket(senderStat.other.strIFadr));
                            } else {
                                buf.append("IP4 ");
                                buf.append(senderStat.other.strIFadr);
                            }
                            dSession.replaceValue('o', buf.toString());
                        }
                    }
                } catch (Exception ignore) {
                    // ignore
                }
            }
            // update $c
            if (null != dSession.getValue('c')) {
                cnAddr = replaceSDPConnectInfo(dSession, stat, senderStat, packet, senderStat.strRtpIF);
                // A null connection address from the rewrite is treated as on hold.
                bOnHold = (null == cnAddr);
            }
            // update $m
            if (null != sdp.tblDescMedia) {
                RTPex rtp = null;
                for (int id = 0, idmax = sdp.tblDescMedia.size(); id < idmax; id++) {
                    MediaDescription dMedia = sdp.tblDescMedia.get(id);
                    if (null != dMedia) {
                        InetAddress rtpAddr = cnAddr;     // RTP destination address
                        InetAddress cnAddrMedia = cnAddr; // address taken from $c
                        int idRawRTP = 0;
                        boolean bRTPaddrUseRemoteAddr = false;
                        String port = null;               // port token of $m
                        int posCandidateAttr = -1;
                        String sval;
                        String rtpIF = senderStat.strRtpIF; // default value
                        String rtpPort = senderStat.strRtpPort; // default value
                        // replace RTP/RTCP interface and port per medianame
                        sval = stat.env.getStr(((senderStat.bSrc) ? "net.rtp.ifsrc." : "net.rtp.ifdst.") + dMedia.medianame);
                        if (null != sval) {
                            int pos = sval.indexOf(':');
                            if (0 <= pos) {
                                rtpIF = sval.substring(0, pos).trim();
                                rtpIF = (0 < rtpIF.length()) ? rtpIF : senderStat.strRtpIF;
                                rtpPort = sval.substring(pos + 1).trim();
                                rtpPort = (0 < rtpPort.length()) ? rtpPort : null;
                            } else {
                                rtpIF = sval.trim();
                                rtpIF = (0 < rtpIF.length()) ? rtpIF : null;
                            }
                        }
                        // rewrite $c within the media description
                        if (null != dMedia.getValue('c')) {
                            // A media-level $c overrides the session address and hold state for
                            // this media only.
                            rtpAddr = replaceSDPConnectInfo(dMedia, stat, senderStat, packet, rtpIF);
                            cnAddrMedia = rtpAddr;
                            bOnHold = (null == rtpAddr);
                        } else if ((null != rtpIF)
                                && ((null == senderStat.strRtpIF) || !rtpIF.equals(senderStat.strRtpIF))) {
                            // $c was not included; add new $c with (network=IN, address=rtpIF)
                            if (AddressCommon.isIPv6Digits(rtpIF)) {
                                dMedia.addValue('m', "c=IN IP6 " + AddressCommon.removeBracket(rtpIF));
                            } else {
                                dMedia.addValue('m', "c=IN IP4 " + rtpIF);
                            }
                        }
                        // update $m
                        String value = dMedia.getValue('m');
                        if (null != value) {
                            int posEnd = -1;
                            // "m=audio 49170/2 RTP/AVP 0" yields pos at the port, posEnd at the
                            // space before the transport, and port "49170". The rewrite later
                            // replaces the whole token between them.
                            int pos = value.indexOf(' ');
                            if (0 < pos) {
                                pos++;
                                int posStart = pos;
                                while (' ' == value.charAt(posStart)) {
                                    posStart++;
                                }
                                posEnd = value.indexOf(' ', posStart);
                                if (0 < posEnd) {
                                    port = value.substring(posStart, posEnd);
                                    int portStart = port.indexOf('/');
                                    if (0 < portStart) {
                                        port = port.substring(0, portStart);
                                    }
                                    // A port token that is not numeric throws
                                    // NumberFormatException out of replaceSDP. The SDP is then
                                    // left partly rewritten.
                                    idRawRTP = Integer.parseInt(port); // raw port
                                    // A zero port keeps the stream paused. posEnd is reset so no
                                    // branch below rewrites the port, and the m-line keeps its 0.
                                    if (0 == idRawRTP) { // port==0 means Media Stream Pausing
                                        bOnHold = true;
                                        posEnd = -1;
                                    }
                                }
                            }
                            // Local-UA port mapping needs all of these: the option enabled, a
                            // mapping router on the other side, the router controller ready, a
                            // private address known, a usable port, and a $c that points at this
                            // host.
                            if (stat.flagPortMap4UAlocal                            // mapping on SIDE-A
                                    && senderStat.other.bMappedRouter               // SIDE-B mapping router found
                                    && (null != Util.routerCtrl)                    // routerCtrl already created
                                    && (null != Util.routerCtrl.iaClientPrivate)    // private IP gathered
                                    && (0 < idRawRTP)                               // port > 0
                                    && (null != rtpAddr) && isLocalHost(rtpAddr, senderStat)) { // $c:ip --> localhost
                                // A mapping already cached for this private address and port is
                                // reused.
                                PortMap mapping = Util.routerCtrl.reallocCachedPort(stat,
                                        Util.routerCtrl.iaClientPrivate, idRawRTP);
                                if (null != mapping) {
                                    // there was mapping cached
                                    if (stat.bLoggingStatus) {
                                        StringBuilder buf = new StringBuilder();
                                        buf.append(stat.prefixLog).append(": portmap: localhost: cached: ");
                                        buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                        buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                        log.filewriteln(buf.toString());
                                    }
                                } else {
                                    // no cached port mapping
                                    int portInside = idRawRTP;
                                    int portMapped = idRawRTP;
                                    // If the raw port is already mapped, the search starts from
                                    // the last allocated external port instead of colliding with
                                    // the existing entry.
                                    if ((null != Util.routerCtrl.tablePortMapping) && (null != Util.routerCtrl.tablePortMapping.get("UDP", portMapped))) {
                                        portMapped = RTPexTable.portMappedLast;
                                    }
                                    // here, no mapping entry for $c:ip:port --> localhost:*
                                    mapping = Util.routerCtrl.makeCouplePortMapping(stat, "UDP", portMapped, stat.cntPortMapRetry, new AddrPort(Util.routerCtrl.iaClientPrivate, portInside));
                                    if (null != mapping) {
                                        // mapping OK
                                        RTPexTable.portMappedLast = mapping.portEx + 2;
                                        if (stat.bLoggingStatus) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(stat.prefixLog).append(": portmap: localhost: mapped: ");
                                            buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                            buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                            log.filewriteln(buf.toString());
                                        }
                                        listener.messageHandler(this, 6007L, mapping);
                                    } else {
                                        // map failed
                                        if (stat.bLoggingStatus) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(stat.prefixLog).append(": portmap: localhost: failed: ");
                                            log.filewriteln(buf.toString());
                                        }
                                        listener.messageHandler(this, 6008L, new Integer(portMapped));
                                        // Aborts the whole rewrite of this packet. Media lines
                                        // already handled keep their relays and mappings.
                                        if (stat.flagDropIfPortMapFailed) {
                                            throw new PortMappingException();
                                        }
                                    }
                                }
                                // The m-line port is rewritten only when a port was parsed and is
                                // not zero.
                                if ((null != mapping) && (0 < posEnd)) {
                                    StringBuilder buf = new StringBuilder(value.length() + 5);
                                    buf.append(value.substring(0, pos));
                                    buf.append(mapping.portEx);
                                    buf.append(value.substring(posEnd));
                                    dMedia.replaceValue('m', buf.toString());
                                }

                            } else if (null != senderStat.tblRtpex) {
                                // RTP relay
                                MediaIndex mIndex = sdp.tblDescMedia.getMediaIndex(dMedia);
                                // An existing relay found by media index is reused, so a re-INVITE
                                // keeps the same local ports.
                                rtp = senderStat.tblRtpex.get(mIndex, stat.modeMediaIndex, stat.algorithmMediaIndex);
                                if (null != rtp) {
                                    // re-use existing relay exec
                                    rtp.setMediaIndex(mIndex);
                                } else {
                                    // establish new Relay exec for UDP
                                    if (stat.flagOpenFlowRtpRelay) {
                                        // Relay kind by priority: OpenFlow, then native, then the
                                        // Java implementation.
                                        rtp = new RTPexOpenFlow(senderStat.bSrc);
                                    } else if (stat.flagNativeRTPex) {
                                        rtp = new RTPexJNI(stat.sid);
                                    } else {
                                        // default using java classes
                                        rtp = new RTPexImpl();
                                    }
                                    if (stat.flagAutoPortMapRTP                     // port mapping needed for responser RTP socket
                                            && senderStat.other.bMappedRouter                  // SIDE-B mapping router found
                                            && (null != Util.routerCtrl)            // routerCtrl already created
                                            && (null != Util.routerCtrl.iaClientPrivate)) {// private IP gathered
                                        PortMap mapping = null;
                                        // A cached mapping must be fetched before init, because
                                        // init receives it.
                                        if (Util.routerCtrl.bCacheMapping) {
                                            mapping = Util.routerCtrl.reallocCachedPort(stat);
                                        }
                                        rtp.init(stat, stat.env, log, mIndex, mapping, (short) (senderStat.other.apIF.isIPv6() ? 1 : 0));
                                        if (null != mapping) {
                                            rtp.setNeedCache(Util.routerCtrl.bCacheMapping);
                                            if (stat.bLoggingStatus) {
                                                StringBuilder buf = new StringBuilder();
                                                buf.append(stat.prefixLog).append(": portmap: server: cached: ");
                                                buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                                buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                                log.filewriteln(buf.toString());
                                            }
                                        } else {
                                            // The relay's local port exists only after init, so a
                                            // fresh mapping is made after init and handed back
                                            // through setPortMapped.
                                            int portInside = rtp.getLocalPort();
                                            int portMapped = portInside;
                                            if ((null != Util.routerCtrl.tablePortMapping) && (null != Util.routerCtrl.tablePortMapping.get("UDP", portMapped))) {
                                                portMapped = RTPexTable.portMappedLast;
                                            }
                                            mapping = Util.routerCtrl.makeCouplePortMapping(stat, "UDP", portMapped, stat.cntPortMapRetry, new AddrPort(Util.routerCtrl.iaClientPrivate, portInside));
                                            if (null != mapping) {
                                                rtp.setPortMapped(mapping.portEx);
                                                RTPexTable.portMappedLast = mapping.portEx + 2;
                                                if (Util.routerCtrl.bCacheMapping) {
                                                    // store wire-socket into mapping entry
                                                    rtp.setNeedCache(Util.routerCtrl.bCacheMapping);
                                                    // Storing the relay sockets in the mapping lets a
                                                    // later cached reuse take over the same sockets.
                                                    mapping.socket = rtp.getSocketObject();
                                                    if ((null != mapping.pair) && (null != rtp.getRTCPex())) {
                                                        mapping.pair.socket = rtp.getRTCPex().getSocketObject();
                                                    }
                                                }
                                                if (stat.bLoggingStatus) {
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(stat.prefixLog).append(": portmap: server: mapped: ");
                                                    buf.append(Util.routerCtrl.getExternalAddress().getHostAddress());
                                                    buf.append(':').append(mapping.portEx).append(" --> ").append(mapping.apInternal.toString());
                                                    log.filewriteln(buf.toString());
                                                }
                                                listener.messageHandler(this, 6007L, mapping);
                                            } else {
                                                if (stat.bLoggingStatus) {
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(stat.prefixLog).append(": portmap: server: failed: ");
                                                    log.filewriteln(buf.toString());
                                                }
                                                listener.messageHandler(this, 6008L, new Integer(portMapped));
                                                if (stat.flagDropIfPortMapFailed) {
                                                    throw new PortMappingException();
                                                }
                                            }
                                        }
                                    } else {
                                        rtp.init(stat, stat.env, log, mIndex, null, (short) (senderStat.other.apIF.isIPv6() ? 1 : 0));
                                    }
                                    rtp.addListener(this);
                                    senderStat.tblRtpex.add(rtp);
                                    // reciprocal link
                                    RTPex rtpSender = senderStat.other.tblRtpex.get(mIndex, stat.modeMediaIndex, stat.algorithmMediaIndex);
                                    // With mixed transports allowed, a peer is also looked up
                                    // under the other profile (AVP and SAVP). With
                                    // flagMixMediaTransport, the media name alone is tried as a
                                    // last resort.
                                    if ((null == rtpSender) && (stat.flagMixMediaTransportSAVP || stat.flagMixMediaTransport)) {
                                        if ("RTP/AVP".equals(dMedia.transportname)) {
                                            rtpSender = senderStat.other.tblRtpex.get(mIndex, "RTP/SAVP", stat.modeMediaIndex, stat.algorithmMediaIndex);
                                        } else if ("RTP/SAVP".equals(dMedia.transportname)) {
                                            rtpSender = senderStat.other.tblRtpex.get(mIndex, "RTP/AVP", stat.modeMediaIndex, stat.algorithmMediaIndex);
                                        }
                                        if ((null == rtpSender) && stat.flagMixMediaTransport) {
                                            rtpSender = senderStat.other.tblRtpex.get(dMedia.medianame);
                                        }
                                    }
                                    if (null != rtpSender) {
                                        rtp.setSender(rtpSender);
                                        rtpSender.setSender(rtp);
                                    }
                                    // Started only after init, registration and peer linking are
                                    // done.
                                    rtp.start();
                                }
                                rtp.setFlagInUse(); // flag in-use ON
                                // The advertised port becomes the relay's port, so the remote
                                // party sends media to this server.
                                if (0 < posEnd) {
                                    StringBuilder buf = new StringBuilder(value.length() + 5);
                                    buf.append(value.substring(0, pos));
                                    int portMapped = rtp.getPortMapped();
                                    buf.append(portMapped);
                                    buf.append(value.substring(posEnd));
                                    dMedia.replaceValue('m', buf.toString());
                                }
                                // replace a=alt:
                                if (stat.flagUseAltAttrib) {
                                    String sValueAlt = dMedia.getValue("a=alt:");
                                    if (null != sValueAlt) {
                                        int endPort = sValueAlt.lastIndexOf(' ');
                                        if (0 < endPort) {
                                            int endIPadr = sValueAlt.lastIndexOf(' ', endPort - 1);
                                            if (0 < endIPadr) {
                                                idRawRTP = Integer.parseInt(sValueAlt.substring(endPort + 1)); // raw port
                                                rtpAddr = InetAddress.getByName(sValueAlt.substring(endIPadr + 1, endPort));
                                                if (stat.flagDelAltAttrib) {
                                                    dMedia.removeValue("a=alt:");
                                                } else {
                                                    // Everything up to the address is kept, and the
                                                    // address and port are replaced with this side's
                                                    // interface and relay port.
                                                    StringBuilder buf = new StringBuilder();
                                                    buf.append(sValueAlt.substring(0, endIPadr + 1));
                                                    buf.append(senderStat.other.strIFadr).append(' ');
                                                    buf.append(rtp.getPortMapped());
                                                    dMedia.replaceValue("a=alt:", buf.toString());
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (stat.flagDelAltAttrib) {
                                        dMedia.removeValue("a=alt:");
                                    }
                                }

                                // A null address means on hold or no usable $c, so no target or
                                // ICE handling happens.
                                if (null != rtpAddr) {
                                    // Mode 1 always sends RTP to the SIP packet's source address,
                                    // and mode 0 decides by the rules below. Any other mode keeps
                                    // the SDP address.
                                    if (stat.modeRTPfollowRemoteAddr == 1) {
                                        rtpAddr = packet.apRemote.getInetAddr();
                                        bRTPaddrUseRemoteAddr = true;
                                    } else if (stat.modeRTPfollowRemoteAddr == 0) {
                                        // follow the remote addr or not
                                        boolean loInBody = AddressCommon.isGlobalAddress(rtpAddr);
                                        boolean laInBody = isLocalHost(rtpAddr, senderStat);
                                        boolean loInHeader = packet.apRemote.isGlobalAddress();
                                        boolean laInHeader = isLocalHost(packet.apRemote, senderStat);
                                        // The SIP source is a global, non-local address but the
                                        // body address is not global, so RTP goes to the packet
                                        // source and follows it.
                                        if (loInHeader && !laInHeader && !loInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                            bRTPaddrUseRemoteAddr = true;
                                        } else if (!loInHeader && loInBody && laInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                            bRTPaddrUseRemoteAddr = true;
                                        } else if (laInHeader && laInBody) {
                                            rtpAddr = packet.apRemote.getInetAddr();
                                        }
                                        // A sender known to be behind NAT always turns on follow
                                        // mode, whatever the address checks decided.
                                        if (senderStat.bInNAT || packet.bFromBehindNAT) {
                                            bRTPaddrUseRemoteAddr = true; // from behind NAT
                                        }
                                    }
                                    // build parameters for RTPex (bit 1: ICE, bit 2: rtcp-mux)
                                    long param = 0L;
                                    // parse media parameter $a=candidate, build parameter for ICE
                                    posCandidateAttr = dMedia.getIndexFromLast("a=candidate:");
                                    if (0 <= posCandidateAttr) {
                                        param |= 1L;
                                        // On the caller's request, ICE support is only recorded.
                                        // On the answer, once both sides offer ICE, the relay is
                                        // either closed or its RTP timeout is disabled.
                                        if (!stat.flagICEuseRTP) {
                                            if (senderStat.bSrc) {
                                                // to get the info from the Caller: request packet
                                                stat.bUACsupportsICE = true;
                                            } else if (stat.bUACsupportsICE) {
                                                if (stat.flagICEcloseRTP) {
                                                    // close RTPex because ICE is used at both UA
                                                    try {
                                                        // Both legs' relays are stopped and removed. A table
                                                        // that becomes empty is set to null, so later media
                                                        // lines in this SDP skip the relay branch and take
                                                        // the ordinary routing branch.
                                                        RTPex rSender = rtp.getSender();
                                                        rtp.toDie();
                                                        senderStat.tblRtpex.remove(rtp);
                                                        if (0 == senderStat.tblRtpex.size()) {
                                                            senderStat.tblRtpex = null;
                                                        }
                                                        if (null != rSender) {
                                                            rSender.toDie();
                                                            senderStat.other.tblRtpex.remove(rSender);
                                                            if (0 == senderStat.other.tblRtpex.size()) {
                                                                senderStat.other.tblRtpex = null;
                                                            }
                                                        }
                                                    } catch (Exception ide) {
                                                        log.println(stat.prefixLog + ":", ide, stat.loglevel, 8);
                                                    }
                                                    if (stat.bLoggingStatus) {
                                                        StringBuilder buf = new StringBuilder();
                                                        buf.append(stat.prefixLog).append(": Close RTPex because ICE is used at both UA: media=").append(dMedia.medianame);
                                                        log.filewriteln(buf.toString());
                                                    }
                                                } else {
                                                    // ICE instead, RTP-Timeout disabled
                                                    rtp.setSessionTimeOutTimer(0L);
                                                    RTPex rSender = rtp.getSender();
                                                    if (null != rSender) {
                                                        rSender.setSessionTimeOutTimer(0L);
                                                    }
                                                    if (stat.bLoggingStatus) {
                                                        StringBuilder buf = new StringBuilder();
                                                        buf.append(stat.prefixLog).append(": Disable RTP-timeout because ICE is used at both UA: media=").append(dMedia.medianame);
                                                        log.filewriteln(buf.toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // parse media parameter $a=rtcp-mux, build parameter for RTCP-MUX
                                    if (null != dMedia.getValue("a=rtcp-mux")) {
                                        param |= 2L;
                                    }
                                    // setTarget may return different bits than it was given. Any
                                    // difference drives the attribute changes below; with no new
                                    // target, outparam stays equal to param.
                                    long outparam = param;                          // returned parameters
                                    // parse media parameter $a=rtcp, store the address-port RTCP destination
                                    AddrPort apRTCPdest = null;
                                    String pvalue = dMedia.getValue("a=rtcp:");
                                    if (null != pvalue) {
                                        try {
                                            int posSP = StrUtil.indexOfOneOf(pvalue, " \t");
                                            if (0 < posSP) {    // "a=rtcp:port IN IP4 addr"
                                                String[] tokens = StrUtil.splitOneOf(pvalue, " \t");
                                                apRTCPdest = new AddrPort(tokens[3], Integer.parseInt(tokens[0].substring(7)));
                                            } else {            // "a=rtcp:port"
                                                apRTCPdest = new AddrPort(rtpAddr, Integer.parseInt(pvalue.substring(7)));
                                            }
                                        } catch (Exception ex) {
                                            if (stat.bLoggingStatus) {
                                                StringBuilder buf = new StringBuilder();
                                                buf.append(stat.prefixLog).append(": SDP: parse error: ").append(pvalue);
                                                log.filewriteln(buf.toString());
                                            }
                                        }
                                        // remove-a
                                        dMedia.removeValue("a=rtcp:");
                                    }
                                    if (0 < idRawRTP) {
                                        AddrPort apDest = rtp.getTarget(); // Current RTP target (Remote side)
                                        // The target is set the first time and again only when the
                                        // remote address or port has changed.
                                        if ((null == apDest) // first time
                                                || (idRawRTP != apDest.port) || !rtpAddr.equals(apDest.getInetAddr())) {
                                            // Make new target to use if IPadr or port changed
                                            if (rtpAddr instanceof Inet6Address) {
                                                // For IPv6 the scope id of the outgoing interface is
                                                // attached, so link-local targets can be reached.
                                                IFstat ifStat = AddressSelector.getSource(rtpAddr);
                                                if (null != ifStat) {
                                                    AddrPort ap = new AddrPort(rtpAddr, idRawRTP);
                                                    ap.setScopeID(((Inet6Address) ifStat.addr).getScopeId());
                                                    outparam = rtp.setTarget(ap, apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                                } else {
                                                    outparam = rtp.setTarget(new AddrPort(rtpAddr, idRawRTP), apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                                }
                                            } else {
                                                outparam = rtp.setTarget(new AddrPort(rtpAddr, idRawRTP), apRTCPdest, bRTPaddrUseRemoteAddr, param);
                                            }
                                        }
                                    }
                                    if (stat.bLoggingStatus) {
                                        StringBuilder buf = new StringBuilder();
                                        buf.append(stat.prefixLog).append(": RTPparam: IN=").append(Long.toBinaryString(param));
                                        buf.append("  OUT=").append(Long.toBinaryString(outparam));
                                        log.filewriteln(buf.toString());
                                    }
                                    // If some parameter was changed....
                                    if (outparam != param) {
                                        // Bit 1 is ICE. If the relay cleared it, the ICE
                                        // attributes of this and every later media line are
                                        // stripped by the flagICEattrRemove branch below, because
                                        // the flag is kept in stat.
                                        int iBfIN = (0 != (param & 1L)) ? 1 : 0;
                                        int iAfOUT = (0 != (outparam & 1L)) ? 1 : 0;
                                        if ((iBfIN != iAfOUT) && (0 == iAfOUT)) {
                                            // Should remove ICE attribute coming from the remote party
                                            stat.flagICEattrRemove = true;
                                        }
                                        // change a=rtcp-mux
                                        iBfIN = (0 != (param & 2L)) ? 1 : 0;
                                        iAfOUT = (0 != (outparam & 2L)) ? 1 : 0;
                                        if (iBfIN != iAfOUT) {
                                            if (0 != iAfOUT) {
                                                dMedia.addValue('a', "a=rtcp-mux");
                                            } else {
                                                dMedia.removeValue("a=rtcp-mux");
                                            }
                                        }
                                    }
                                }
                                // set on-hold mode
                                rtp.setOnHold(bOnHold);
                            } else if ((null != rtpPort) && (0 < posEnd)) {
                                // ordinaly routing
                                StringBuilder buf = new StringBuilder(value.length() + 5);
                                buf.append(value.substring(0, pos));
                                buf.append(rtpPort);
                                buf.append(value.substring(posEnd));
                                dMedia.replaceValue('m', buf.toString());
                            }
                        }
                        // A relay candidate "a=candidate:0 1 udp 1 <addr> <port> typ relay" is
                        // inserted at the last candidate's position. posCandidateAttr is set only
                        // in the relay branch when a target address exists, so nothing is added
                        // otherwise.
                        if (stat.flagICEaddInterfaceAsCndidate) {
                            // update (REWRITE) $a=cadidate:
                            if (0 <= posCandidateAttr) {
                                StringBuilder buf = new StringBuilder();
                                buf.append("a=candidate:0 1 udp 1 ");   // foundation of TURN-candidate: 0
                                String val = dMedia.getValue('c');
                                if (null == val) {
                                    val = dSession.getValue('c');
                                }
                                if (null != val) {
                                    // the part of $c after network type and address type
                                    buf.append(val.substring(val.indexOf(' ', val.indexOf(' ') + 1) + 1));
                                } else {
                                    buf.append(senderStat.other.strIFadr);
                                }
                                buf.append(' ');
                                if (null != rtp) {
                                    buf.append(rtp.getPortMapped());
                                } else {
                                    buf.append(port);
                                }
                                buf.append(" typ relay");
                                dMedia.add(posCandidateAttr, buf.toString());
                            }
                        } else if (stat.flagICEattrRemove) {
                            // In case of ICE, possibility to remove ICE-attribute
                            if (0 <= posCandidateAttr) {
                                dMedia.removeValue("a=candidate:");
                            }
                            dMedia.removeValue("a=remote-candidates");

                            dSession.removeValue("a=ice-lite");
                            dMedia.removeValue("ice-mismatch");
                            dSession.removeValue("a=ice-pwd");
                            dMedia.removeValue("a=ice-pwd");
                            dSession.removeValue("a=ice-ufrag");
                            dMedia.removeValue("a=ice-ufrag");

                            dSession.removeValue("a=ice-options");
                        } else if (stat.flagICEattrReplace) {
                            // In case of ICE, possibility to find and modify ICE-attribute
                            try {
                                String arr[] = dMedia.getValueArry("a=candidate:");
                                for (int i = 0; i < arr.length; i++) {
                                    String[] tokens = StrUtil.splitOneOf(arr[i], " \t");
                                    // (0="a=candidate:1"), (4=address), (5=port)
                                    // check if UDP-PORT matched
                                    if ((tokens.length > 5) && tokens[5].equals(port)
                                            // protocol: (2="UDP")
                                            && (3 == tokens[2].length())
                                            && (('U' == tokens[2].charAt(0)) || ('u' == tokens[2].charAt(0)))
                                            && (('D' == tokens[2].charAt(1)) || ('d' == tokens[2].charAt(1)))
                                            && (('P' == tokens[2].charAt(2)) || ('p' == tokens[2].charAt(2)))) {

                                        // handle "<$if:addr>" given by a UA
                                        String xHostAdr = tokens[4];
                                        if (stat.flagContentVariable) {
                                            if (xHostAdr.startsWith("<$if:")) {
                                                int lastChar = xHostAdr.length() - 1;
                                                if ('>' == xHostAdr.charAt(lastChar)) {
                                                    xHostAdr = xHostAdr.substring(5, lastChar);
                                                }
                                            }
                                        }
                                        // found UDP candidate line
                                        if (null != cnAddrMedia && cnAddrMedia.getHostAddress().equals(xHostAdr)) {
                                            // candidate address matches the address of $c
                                            dMedia.removeValue("a=candidate:");
                                            StringBuilder buf = new StringBuilder();
                                            buf.append(tokens[0]).append(' ');
                                            buf.append(tokens[1]).append(' ');
                                            buf.append(tokens[2]).append(' ');
                                            buf.append(tokens[3]).append(' '); // skip the address token
                                            String val = dMedia.getValue('c');
                                            if (null == val) {
                                                val = dSession.getValue('c');
                                            }
                                            if (null != val) {
                                                // the part of $c after network type and address type
                                                buf.append(val.substring(val.indexOf(' ', val.indexOf(' ') + 1) + 1));
                                            } else {
                                                buf.append(senderStat.other.strIFadr);
                                            }
                                            buf.append(' ');
                                            if (null != rtp) {
                                                buf.append(rtp.getPortMapped());
                                            } else {
                                                buf.append(port);
                                            }
                                            for (int k = 6; k < tokens.length; k++) { // skip the port token
                                                buf.append(' ');
                                                buf.append(tokens[k]);
                                            }
                                            dMedia.addValue('a', buf.toString());
                                            break; // only once at the first UDP candidate line
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (stat.bLoggingStatus) {
                                    StringBuilder buf = new StringBuilder();
                                    buf.append(stat.prefixLog).append(": Exception from the candidate replacement: ");
                                    log.filewriteln(buf.toString());
                                    log.println(ex, stat.loglevel, 16);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Relays still unmarked were not matched by any media line in this SDP and are removed
        // here. A PortMappingException thrown earlier skips this step.
        if ((null != senderStat.tblRtpex) && (stat.flagRemoveRTPexNotInUse)) {
            senderStat.tblRtpex.removeNotInUse();
        }
    }

}
