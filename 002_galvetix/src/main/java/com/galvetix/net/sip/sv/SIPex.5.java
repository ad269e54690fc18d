package com.galvetix.net.sip.sv;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.radius.RadiusAcct;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;
import java.net.InetAddress;
import java.util.Enumeration;

public class SIPex extends SIPsession {

    // last of the chain of sessions, linked through ssExPrev
    private SessionStat ssExLast = null;

    public SIPsvListener listener = null;


    private void replacePayload(SIPpacket packet, Sdp content,
                                SessionStat ssi) throws Exception {
        // Only requests (sign 0) carrying a media table have their payload lists rewritten;
        // responses pass through untouched.
        if (packet.sign != 0 || content.tblDescMedia == null) return;

        int nMedia = content.tblDescMedia.size();

        for (int i = 0; i < nMedia; i++) {
            MediaDescription mediaDesc = content.tblDescMedia.get(i);
            String pt;
            if (mediaDesc == null) {
                continue;
            } else if ("audio".equals(mediaDesc.medianame)) {
                pt = ssi.payloadTypesAudio;
            } else if ("video".equals(mediaDesc.medianame)) {
                pt = ssi.payloadTypesVideo;
            } else {
                // Media other than audio and video take their list from the env key
                // "net.rtp.<medianame>.payloadtype", e.g. "net.rtp.application.payloadtype".
                StringBuilder sbDebug = new StringBuilder(mediaDesc.medianame
                        .length() + 20);
                sbDebug.append("net.rtp.");
                sbDebug.append(mediaDesc.medianame);
                sbDebug.append(".payloadtype");
                pt = ssi.env.getStr(sbDebug.toString());
            }
            // A missing or blank list leaves this media description as it was.
            if (pt == null) continue;
            pt = pt.trim();
            if (pt.length() <= 0) continue;

            // replace payload list of m line
            String line = mediaDesc.getValue('m');
            if (line != null) {
                // With a value such as "m=audio 49170 RTP/AVP 0 8", splitting on space, tab and
                // '=' makes the fourth token "RTP/AVP". Everything up to the separator after it is
                // kept, and the list from pt replaces the old one. With pt "18 101" the result is
                // "m=audio 49170 RTP/AVP 18 101".
                String[] params = StrUtil.splitOneOf(line, " \t=");
                int idx = line.indexOf(params[3]);
                if (idx > 0) {
                    mediaDesc.replaceValue('m', line.substring(0,
                            idx + params[3].length() + 1)
                            + pt);
                }
            }
            // add missing a=rtpmap lines
            String[] payloads = StrUtil.split(pt, ' ');
            for (int j = 0; j < payloads.length; j++) {
                // The key ends with a space so that "a=rtpmap:1 " cannot match an existing
                // "a=rtpmap:10 ..." line.
                StringBuilder sbDebug = new StringBuilder(payloads[j].length() + 10);
                sbDebug.append("a=rtpmap:");
                sbDebug.append(payloads[j]);
                sbDebug.append(' ');
                String key = sbDebug.toString();
                if (mediaDesc.getValue(key) == null) {
                    // A non-numeric entry in pt fails parseInt and is skipped. A payload type with
                    // no known name gets no rtpmap line.
                    try {
                        String val = PayloadTypes
                                .getPayloadTypeName(Integer.parseInt(payloads[j]));
                        if (val != null) {
                            mediaDesc.addValue('a', key + val);
                        }
                    } catch (Exception ignore) {
                    }

                }
            }
        }
    }

    // REPLACE Connect Info returns the instance of the retrieved SDP
    // ip-address object.
    private InetAddress replaceSDPConnectInfo(SdpDescription sd,
                                              SessionStat ssi, ClientStat csDst, SIPpacket packet,
                                              String szAlternateIFadr) throws Exception {
        // An X-SDP-C header takes precedence: its address is returned and the SDP c= line is left
        // unchanged.
        String str = packet.header.get("X-SDP-C", "x-sdp-c");
        if (str != null) {
            return InetAddress.getByName(str);
        }
        InetAddress ia = null;
        str = sd.getValue('c');
        if (str != null) {
            String[] tokens = StrUtil.split(str, ' ');
            if (tokens.length >= 3) {
                String strAdr = tokens[2];
                str = null;
                int idx = strAdr.indexOf('/');
                if (idx > 0) {
                    str = strAdr.substring(idx);
                    strAdr = strAdr.substring(0, idx);
                }
                String strIFadr = null;
                if (ssi.flagContentVariable && strAdr.startsWith("<$if:")) {
                    if (strAdr.charAt(strAdr.length() - 1) == '>') {
                        strAdr = strAdr.substring(5, strAdr.length() - 1);
                        strIFadr = csDst.other.strIFadr;
                    }
                }
                if (!strAdr.equals("0.0.0.0")
                        && !strAdr.endsWith(".invalid")) {
                    ia = InetAddress.getByName(strAdr);
                    if (strIFadr == null) strIFadr = detectBestAddr4RTP(ssi, csDst, packet.apRemote, ia, szAlternateIFadr);
                    if (strIFadr != null) {
                        StringBuilder sbDebug = new StringBuilder(7 + strIFadr.length() + (str != null ? str.length() : 0));
                        // IPv6 addresses are written with "IP6" and without brackets, as SDP
                        // expects.
                        if (AddressCommon.isIPv6Digits(strIFadr)) {
                            sbDebug.append("c=IN IP6 ");
                            sbDebug.append(AddressCommon.removeBracket(strIFadr));
                        } else {
                            sbDebug.append("c=IN IP4 ");
                            sbDebug.append(strIFadr);
                        }
                        if (str != null) {
                            sbDebug.append(str);
                        }
                        sd.replaceValue('c', sbDebug.toString());
                    }
                }
            }
        }
        return ia;
    }

    String detectBestAddr4RTP(SessionStat ssi, ClientStat csDst,
                              AddrPort apRemote, InetAddress defaultAddr, String szAlternateIFadr)
            throws Exception {
        // Order of precedence: the RTP proxy listener address, then the caller-supplied alternate,
        // then no rewrite unless flagRepSDPaddr is set.
        if (csDst.tblRtpex != null) {
            //rtpex=1
            return csDst.other.strIFadr;  //<- IP address of RTPproxy listener is: ClientStat.other.strIFadr
        } else if (szAlternateIFadr != null) {
            return szAlternateIFadr;
        } else if (!ssi.flagRepSDPaddr) {
            return null;
        }

        boolean isGlobalI = AddressCommon.isGlobalAddress(defaultAddr);
        boolean isLocalI = isLocalHost(defaultAddr, csDst);
        boolean isGlobalR = apRemote.isGlobalAddress();
        boolean isLocalR = isLocalHost(apRemote, csDst);

        InetAddress localAddress = null;
        // The remote is public and the SDP address is private, so the remote's own address is
        // used. This happens only when far-NAT rewriting is enabled or the two sides' contacts
        // differ.
        if (isGlobalR && !isLocalR && !isGlobalI) {
            // remote is global, SDP address is private
            if (ssi.flagRepSDPaddrFarNAT || !(csDst.other.apContact.szAddr.equals(csDst.apContact.szAddr))) {
                localAddress = apRemote.getInetAddr();
            }
        } else if (!isGlobalR && !isLocalR && isGlobalI && isLocalI) {
            // remote is private, SDP address is a global one of this host
            if (!(csDst.other.apContact.isGlobalAddress())) {
                localAddress = apRemote.getInetAddr();
            }
        } else if (isLocalI) {
            // SDP address is one of this host: use the interface of the other side
            localAddress = csDst.other.apIF.getInetAddr();
        }

        // A candidate equal to the current SDP address yields null, so no needless rewrite
        // happens.
        if (!defaultAddr.equals(localAddress) && localAddress != null) {
            return localAddress.getHostAddress();
        } else {
            return null;
        }
    }


    // dispose RTP proxy session
    public void toDieRTP(SessionStat ssi) {
        // doPreClose failures are swallowed so the other side's proxy is still closed.
        if (ssi.csSrc != null) {
            if (ssi.csSrc.tblRtpex != null) {
                try {
                    ssi.csSrc.tblRtpex.doPreClose();
                } catch (Throwable tex) {
                }
            }
        }
        if (ssi.csDst != null) {
            if (ssi.csDst.tblRtpex != null) {
                try {
                    ssi.csDst.tblRtpex.doPreClose();
                } catch (Throwable tex) {
                }
            }
        }
    }

    // dispose RTP proxy session
    synchronized public void toDieRTP() {
        // Walks the chain from the newest session back through ssExPrev.
        SessionStat ssi = ssExLast;
        while (ssi != null) {
            toDieRTP(ssi);
            ssi = ssi.ssExPrev;
        }
    }

    // dispose
    @Override
    public void toDie() {
        // stop RTP traffic
        toDieRTP();
        super.toDie();
    }

    // prepare for death
    public void toOnDeathbed(SessionStat ssi) {
        if (ssi == null || ssi.ssph == null)
            return;
        try {
            // Only for result 6 is a disconnect signalled and the session driven to its final
            // phase. Any other result just wakes the session thread.
            if (ssi.ssph.result == 6) {
                try {
                    sendMidSessionControl(ssi, "disconnect");
                } catch (Throwable thx) {
                }
                // In a spiral the whole chain is ended from its first session, which re-enters
                // toOnDeathbed there.
                if (ssi.ssSpiralPrev != null && listener.bSpiralRemoveFromInit) {
                    // spiral: delegate to the first session
                    SessionStat ssiq = ssi.getFirstSessionStat();
                    ssiq.toOnDeathbed(); // re-entrance
                } else {
                    ssi.ssph.result = 5;
                    if (ssi.bLoggingStatus) {
                        try {
                            StringBuilder sbFile = new StringBuilder();
                            sbFile.append(ssi.prefixLog);
                            sbFile.append(": termination: reason=disconnect: ");
                            sbFile.append(StrDate.dateSimple());
                            log.filewriteln(sbFile.toString());
                        } catch (Exception e) {
                        }
                    }
                    // The last timeOut slot is the final phase, so any lower phase means the
                    // session is still running.
                    if (ssi.ssph.phase < ssi.ssph.timeOut.length - 1) {
                        // SS still alive
                        if (!ssi.bRecvRes) { // response has not arrived at caller side
                            try {
                                ssi.ssph.error = 603;
                                sendResponse(ssi, ssi.csSrc, ssi.packetInitial, ssi.ssph.error, null, null);
                            } catch (Exception ex) {
                                try {
                                    log.println(ssi.prefixLog + ":", ex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                            // No response reached the caller. The session is turned into a zombie
                            // and kept for 64 * T1, e.g. 32000 when T1 is 500.
                            becomeZombie(ssi);
                            ssi.ssph.timeOut[ssi.ssph.timeOut.length - 1] = 64L * ssi.timerT1;
                        } else if (!ssi.bRecvFinalRes) { // final response has not arrived at caller side
                            try {
                                ssi.ssph.error = 603;
                                sendResponse(ssi, ssi.csSrc, ssi.packetInitial, ssi.ssph.error, null, null);
                            } catch (Exception ex) {
                                try {
                                    log.println(ssi.prefixLog + ":", ex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                            try {
                                ssi.ssplg.sendTerminate();
                            } catch (Throwable tex) {
                                try {
                                    log.println(ssi.prefixLog + ":", tex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }

                        } else {
                            try {
                                ssi.ssplg.sendTerminate();
                            } catch (Throwable tex) {
                                try {
                                    log.println(ssi.prefixLog + ":", tex, ssi.loglevel, 8);
                                } catch (Exception ke) {
                                }
                            }
                        }
                        changePhaseFinal(ssi);
                        toDieRTP(ssi);
                    }
                }
            } else {
                // A zero timeout is never picked by getSessionStatComing, which needs a value
                // above 0. Setting 1 makes the receive loop handle this session at once.
                if (ssi.ssph.timeOut[ssi.ssph.phase] == 0L) {
                    // set minimum timeout to wake up the receiver
                    ssi.ssph.timeOut[ssi.ssph.phase] = 1L;
                    interruptReceive();
                }
                interrupt();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public synchronized void toOnDeathbed() {
        // A closed session is not torn down a second time.
        if (bClosed) {
            return;
        }
        SessionStat ssi = ssExLast;
        while (ssi != null) {
            toOnDeathbed(ssi);
            ssi = ssi.ssExPrev;
        }
        super.toOnDeathbed();
    }

    public void changePhaseFinal(SessionStat ssi) {
        if (ssi.recRequestW4R != null) {
            ssi.recRequestW4R.cancelRequest();
            ssi.recRequestW4R = null;
        }
        if (ssi.ssph == null)
            return;
        try {
            changePhase(ssi, ssi.ssph.timeOut.length - 1);
        } catch (Exception ex) {
        }
    }

    synchronized public void changePhase(SessionStat ssi, int phase) {
        if (ssi.ssph == null) {
            return;
        }
        // Moving to an earlier or equal phase is ignored.
        if (ssi.ssph.phase < phase) // only move forward
            changePhaseForce(ssi, phase);
    }

    synchronized public void changePhaseForce(SessionStat ssi, int phase) {
        if (ssi.ssph != null) {
            if (ssi.bLoggingSystem)
                try {
                    StringBuilder sbFile = new StringBuilder();
                    sbFile.append(ssi.prefixLog);
                    sbFile.append(": phase=");
                    sbFile.append(phase);
                    sbFile.append(": ");
                    sbFile.append(ssi.ssplg.getPhasePhrase(phase));
                    if (ssi.ssph.bZombie) {
                        sbFile.append(" (zombie)");
                    }
                    log.filewriteln(sbFile.toString());
                } catch (Exception e) {
                }
            try {
                // Entering the final phase stops resending the initial packet. phaseLast keeps the
                // phase being left, unless it already equals the target.
                if (phase == ssi.ssph.timeOut.length - 1 && ssi.idResendInitPacket != null) {
                    clearResendStat(ssi.idResendInitPacket);
                    ssi.idResendInitPacket = null;
                    if (ssi.phaseLast != phase)
                        ssi.phaseLast = ssi.ssph.phase;
                }
                ssi.ssph.changePhase(phase);
            } catch (Exception ex) {
            }
        }
        // Runs even without ssph, so the receive loop recomputes its next wakeup.
        interruptReceive();
    }

    public void becomeZombie(SessionStat ssi) {
        // Becoming a zombie happens at most once per session.
        if (ssi.ssph == null || ssi.ssph.bZombie)
            return;
        if (ssi.bLoggingSystem) {
            try {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                sbFile.append(": status: Zombie at ");
                sbFile.append(ssi.ssplg.getPhasePhrase(ssi.ssph.phase));
                log.filewriteln(sbFile.toString());
            } catch (Exception e) {
            }
        }
        ssi.ssph.bZombie = true;
        try {
            ssi.ssplg.procZombie();
        } catch (Throwable ex) {
            // ignore
        }
    }

    //return true if looping is detected
    private boolean checkLoop(SIPpacket packet, String branch) {
        Enumeration eHeader = packet.header.elements();
        Object val = null;
        String name = "via";
        String param = "branch=" + branch;
        SIPheadVal entryH;
        while (eHeader.hasMoreElements()) {
            entryH = (SIPheadVal) eHeader.nextElement();
            if (entryH != null && name.equals(entryH.name)) {
                // A Via header already holding this branch means the request came back through
                // this server.
                if (entryH.val.indexOf(param) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isThisListener(AddrPort ap, ClientStat csDst) {
        // A router-mapped client also counts as this listener when the router's private client
        // address and the interface port match.
        if (csDst.bMappedRouter && ap.port == csDst.apIF.port
                && Util.routerCtrl != null
                && Util.routerCtrl.iaClientPrivate != null
                && ap.szAddr.equals(Util.routerCtrl.szClientPrivate)) {
            return true;
        } else if ((ap.szAddr.equals(csDst.apIF.szAddr)
                && (ap.port == portListen
                || ap.port == portListen + 1
                || ap.port == csDst.apIF.port
                || ap.port == csDst.portInit
        ))
                || (ap.szAddr.equals(csDst.other.apIF.szAddr)
                && (ap.port == portListen
                || ap.port == portListen + 1
                || ap.port == csDst.other.apIF.port
                || ap.port == csDst.other.portInit))
                ||  // MSR loop over the InterDomainRouter
                listener.util.isLocalHostEx(ap, this, csDst.trancon)) {
            return true;
        } else {
            return false;
        }
    }


    // true if the address belongs to this host
    private boolean isLocalHost(InetAddress ia, ClientStat csDst) {
        if (csDst.apIF.getInetAddr().equals(ia) || csDst.other.apIF.getInetAddr().equals(ia) || Util.isLocalHost(ia)) {
            return true;
        } else {
            return false;
        }
    }

    // true if the address belongs to this host
    private boolean isLocalHost(AddrPort ap, ClientStat csDst) {
        if (csDst.apIF.equalsInetAddr(ap) || csDst.other.apIF.equalsInetAddr(ap) || Util.isLocalHost(ap.getInetAddr())) {
            return true;
        } else {
            return false;
        }
    }

    // returns the session whose timeout expires first and sets its wait time
    synchronized private SessionStat getSessionStatComing() {
        // Scans every chained session for the earliest expiring timer; a zero or negative timeout
        // means no timer.
        long tiOutMin = Long.MAX_VALUE;
        long tiOut = Long.MAX_VALUE;
        SessionStat ssi = ssExLast;
        SessionStat ssiMin = null;
        while (ssi != null) {
            if (ssi.ssph != null && ssi.ssph.phase >= 0 && ssi.ssph.timeOut[ssi.ssph.phase] > 0) {
                tiOut = ssi.getTimeoutExpire();
                if (tiOut < tiOutMin) {
                    tiOutMin = tiOut;
                    ssiMin = ssi;
                }
            }
            ssi = ssi.ssExPrev;
        }
        if (ssiMin != null) {
            ssiMin.timeWait = tiOutMin - System.currentTimeMillis();
            // An overdue timer gets a wait of 1 rather than zero or a negative value, so it fires
            // promptly.
            if (ssiMin.timeWait <= 0L)
                ssiMin.timeWait = 1L;
            return ssiMin;
        } else {
            return null;
        }
    }

    public void sendSipPacket(SessionStat ssi, ClientStat csDst, SIPpacket packet, AddrPort ap) throws Exception {
        // A secondary mirror updates dialog state and logs but does not put the packet on the
        // wire.
        boolean flagSent = listener.mirroring == null || listener.mirroring.bPrimary; // do not send if secondary
        if (csDst != null) {
            if (packet.sign == 0) {
                // An outgoing ACK clears the ACK wait on the destination. Other requests are
                // recorded by CSeq so the matching response can be found.
                if (packet.hashrequest == SIPheader.REQ_ACK) {
                    ssi.bRecvACK = true;
                    csDst.responseWaitACK = 0;
                    csDst.seqWaitACK = 0L;
                } else {
                    csDst.svside.tblWaitResponse.put(packet.header.get("CSeq", "cseq"), new RequestPacketStat(packet));
                }
            } else {
                String cseq = packet.header.get("CSeq", "cseq");
                // The env key "rescode.<code>" remaps a response code. For example "rescode.486"
                // set to 600 sends 600 instead. The default -1, or 0, keeps the code.
                int replaceResCodeTo = ssi.env.getInt("rescode." + packet.responsecode, -1);
                if (replaceResCodeTo > 0) {
                    packet.putRequestLine(replaceResCodeTo);
                }
                // Only a final response (200 or above) clears the pending request. For INVITE it
                // also arms the ACK wait and indexes the session under the callee's To tag.
                if (csDst.tblWaitResponse.get(cseq) != null && packet.responsecode >= 200) {
                    csDst.tblWaitResponse.remove(cseq);
                    if (packet.hashrequest == SIPheader.REQ_INVITE) {
                        csDst.svside.responseWaitACK = packet.responsecode;
                        csDst.svside.seqWaitACK = packet.seqnum;
                        String calleeTag = SIPprotocol.getParam(packet.header.get("To", "to"), "tag");
                        addNewKeyStat(ssi, csDst.other, csDst.callid, calleeTag, ssi.packetInitial.aor, csDst.hopSpiral);
                        // Failed INVITEs (400 or above) close accounting here when
                        // bAcctStopOnFailure is set.
                        if (listener.bAcctStopOnFailure && packet.responsecode >= 400) {
                            RadiusAcct.sendStop(ssi, ((InviteSession) ssi.ssplg).eventStat, packet);
                        }
                    }
                }
            }
        }
        if (flagSent) {
            packet.ssi = ssi;
            if (csDst != null) {
                packet.trancon = csDst.trancon;
            }
            try {
                super.sendSipPacket(packet, ap);
            } catch (SIPtransportException e) {
                return;
            }
        }
        if (ssi != null) {
            if (ssi.bLoggingDebug) {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                if (!flagSent) {
                    sbFile.append(": mirroring");
                }
                sbFile.append(": send: to=");
                if (csDst != null) {
                    sbFile.append((csDst.bSrc ? ("UAC:") : ("UAS:")));
                }
                sbFile.append(ap.toString());
                sbFile.append('(');
                sbFile.append((csDst != null ? (csDst.transport) : ("UDP")));
                sbFile.append(')');
                sbFile.append(packet.packetDump());
                log.filewriteln(sbFile.toString());
            }
            // ssph must be set whenever a session is passed in.
            ssi.ssph.timeLast = System.currentTimeMillis();
        }
    }

    public void sendResponse(SessionStat ssi, ClientStat csTo, SIPpacket requestPacket, int responseCode, String reasonPhrase, Content content) throws Exception {
        // Nothing is sent once the session is closed.
        if (ssi.bClosed) {
            return;
        }
        SIPpacket packetRes;
        packetRes = requestPacket.composeResponse(responseCode, reasonPhrase, content, null, csTo.svside.tag);
        sendSipPacket(ssi, csTo, packetRes, packetRes.apResponsable);
    }

    protected KeyStat addNewKeyStat(SessionStat ssi, ClientStat csFrom) {
        // A replaced contact wins over the Contact URI. Without either, no key is indexed and null
        // is returned.
        String aor = (csFrom.uriReplacedContact != null ? csFrom.uriReplacedContact : SIPprotocol.getUri(csFrom.uriContact));
        if ((aor) != null) {
            return addNewKeyStat(ssi, csFrom, csFrom.other.callid,
                    (ssi.flagReplaceUniqCallID ? (csFrom.other.svside.tag) : csFrom.tag),
                    aor, csFrom.other.hopSpiral);
        } else {
            return null;
        }
    }

    protected KeyStat addNewKeyStat(SessionStat ssi, ClientStat csFrom, String callid2, String fromtag, String aor2, int hop) {
        int keycode = SIPpacket.getKeyCode(hop, aor2, fromtag);
        KeyStat ks = new KeyStat(callid2, ssi.hashMethodOutsideDialog, keycode);
        // The session table is updated only when the key code is new for this client. The first
        // code seen becomes keycodeBase, where 0 means not yet set.
        if (keycode != csFrom.keycode && keycode != csFrom.keycodeBase) {
            if (listener.bLogKeyStat) {
                StringBuilder sbFile = new StringBuilder();
                sbFile.append(ssi.prefixLog);
                if (listener.tblSession.get(ks) == null) {
                    sbFile.append(": KS:NEW: ");
                } else {
                    sbFile.append(": KS:UPDATE: ");
                }
                sbFile.append(hop);
                sbFile.append('/');
                if (fromtag != null) {
                    sbFile.append(fromtag);
                }
                sbFile.append('/');
                sbFile.append(aor2);
                sbFile.append(" = ");
                sbFile.append(ks.toString());
                if (csFrom.bSrc) {
                    sbFile.append("/DS\n\n");
                } else {
                    sbFile.append("/SD\n\n");
                }
                log.filewrite(sbFile.toString());
            }
            csFrom.keycode = keycode;
            if (csFrom.keycodeBase == 0)
                csFrom.keycodeBase = keycode;
            listener.tblSession.put(ks, ssi);
        }
        return ks;
    }

    public void sendFinalResponse(int error, String reason, SessionStat ssi, ClientStat csFrom, SIPpacket packet, boolean weakReq) throws Exception {
        sendFinalResponse(error, reason, ssi, csFrom, packet, weakReq, false);
    }

}
