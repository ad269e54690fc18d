/*
 * Runs a UDP SIP user agent: the constructor reads settings from Envrnmt, opens the socket, and
 * sets up logs, host table, key ring, proxy and DNS cache policy. If registration is allowed, it
 * starts the registration thread. run() then loops on the socket. STUN traffic goes to STUNclient,
 * packets with a known Call-ID go to their session, and new requests get a handler plugin or
 * ManagementThread that is stored in tblSession before it starts. Shutdown goes through
 * toOnDeathbed()/toDie(), which stop the register thread before sessions are closed, and run()
 * ends with close().
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.register.registerClientThread;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNclient;
import com.galvetix.net.stun.STUNexception;
import com.galvetix.secure.keyring.KeyRing;
import com.galvetix.str.StrDate;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.Date;
import java.util.Locale;

/**
 * In a User Agent, the SIPuaListener class is a sort of SIP-packet manager that
 * opens a new port and observes a network. An object that is made by this class
 * (a SIPuaListener object, in other words) passes incoming packets to their
 * sessions and, for a new request, creates a handler plugin (such as
 * InviteHandler) or a ManagementThread according to the request. It also
 * creates a registerClientThread object as needed.
 */
public class SIPuaListener extends SIPlistener {
    public static final String DEFAULT_PATH_LOG = "log";
    public static final String DEFAULT_FNAME_LOG_SESSION = "call";
    public static final String DEFAULT_FNAME_HOST_TABLE = "/etc/hosts";
    public static final String DEFAULT_FNAME_KEY_RING = "etc/keyring";

    public static final String PLUGIN_PKG_MANAGEMENT = "com.galvetix.net.sip.ua.management.plugins";

    public Envrnmt env = null;
    public Logging logSession = null;

    public AddrPort apProxy = null;
    public String uriProxy = null;

    public registerClientThread thRegister = null;
    public KeyRing keyring = null;

    /**
     * Starts true, but the constructor always replaces it with the "net.sip.adjustif" setting,
     * whose default is false.
     */
    boolean bAdjustIfReceived = true;

    public SIPuaListener(Envrnmt e, Logging l) throws Exception {
        super();
        env = e;
        log = l;
        // Product info is filled with the user-agent values only if nothing has set a product name
        // before, so a value set earlier is kept.
        if (ProductInfo.getProductName().length() == 0)
            UaInfo.set();
        Locale.setDefault(Locale.US);

        // Console logging defaults to level 0 and file logging to 15; every log call below passes
        // a required level that is checked against these.
        loglevel = new LogLevel(env.getInt("net.listener.loglevel.console", 0),
                env.getInt("net.listener.loglevel.file", 15));

        log.println("listener: start at " + new Date(System.currentTimeMillis()), loglevel, 1);
        ManagementClient.setLogging(log, loglevel);

        if (env.getStr("mng.plugins.pkg") == null) {
            env.setStr("mng.plugins.pkg", PLUGIN_PKG_MANAGEMENT);
        }

        // These SIPpacket settings are static, so they change packet behaviour for the whole JVM,
        // not just for this listener.
        SIPpacket.bResponsePort = env.getFlag("net.sip.responseport", SIPpacket.bResponsePort);
        SIPpacket.bAddRport = env.getFlag("net.sip.addrport", true);
        SIPpacket.modeInvalidContactBehavior = env.getInt("net.sip.invalid.contact",
                SIPpacket.modeInvalidContactBehavior);
        SIPpacket.bReceivedForLocalhost = env.getFlag("net.sip.addreceivedforlocalhost",
                SIPpacket.bReceivedForLocalhost);
        SIPpacket.bResponsePortFromSameBehindNAT = env.getFlag("net.sip.responseport.samebehindnat",
                SIPpacket.bResponsePortFromSameBehindNAT);

        System.setProperty("java.net.preferIPv4Stack", "true");

        // Port 5060 is the default. If the port cannot be opened, the failure is logged and
        // rethrown, so no listener is built without a socket. The timeout (default 1000 ms) makes
        // receive() in run() return regularly so the loop condition is checked again.
        int port_local = env.getInt("net.sip.port.local", 5060);
        try {
            openSocket(port_local);
            socket.setSoTimeout(env.getInt("net.sip.timeout", 1000));
        } catch (Exception ex2) {
            log.println("listener: error: can not open port=" + port_local + ".", loglevel, 2);
            throw ex2;
        }
        try {
            // Applies the configured hex TOS value (default 0x04). If the platform rejects it,
            // 0x04 is tried instead, and a second failure is only logged.
            socket.setTrafficClass(env.getHex("net.sip.tos", 0x04));
        } catch (Exception ex) {
            try {
                socket.setTrafficClass(0x04);
            } catch (Exception ex1) {
                log.print(ex1, loglevel, 8);
            }
        }

        // Session Log
        String fname_log_path = env.getFilePath("path.work", "file.log.directory",
                DEFAULT_PATH_LOG);
        if (fname_log_path == null || fname_log_path.length() == 0)
            fname_log_path = DEFAULT_PATH_LOG;
        String fname_log_session = env.getStr("file.log.session", DEFAULT_FNAME_LOG_SESSION);
        if (fname_log_session == null || fname_log_session.length() == 0)
            fname_log_session = DEFAULT_FNAME_LOG_SESSION;

        // If the session log cannot be opened, a no-argument Logging is used instead, so
        // logSession is never null after construction.
        try {
            logSession = new Logging(fname_log_path, fname_log_session, true);
            log.println("listener: open session-log '" + logSession.getCurrentFileName() + "'.", loglevel, 1);
        } catch (Exception ex) {
            log.println("listener: warning: can not open session-log.", loglevel, 4);
            logSession = new Logging();
        }

        // Host Table
        String fname_hosttable = env.getFilePath("path.work", "file.hosts.table",
                DEFAULT_FNAME_HOST_TABLE);
        if (fname_hosttable == null || fname_hosttable.length() == 0)
            fname_hosttable = DEFAULT_FNAME_HOST_TABLE;
        AddressCommon.setHosttable(fname_hosttable);

        Util.init(env);

        // Key ring
        String fname_keyring = env.getFilePath("path.work", "file.keyring", DEFAULT_FNAME_KEY_RING);
        if (fname_keyring == null || fname_keyring.length() == 0)
            fname_keyring = DEFAULT_FNAME_KEY_RING;
        log.println("listener: keyring: created", loglevel, 1);
        // Load errors are ignored, and the KeyRing object stays as constructed, so a missing
        // key-ring file does not stop startup.
        keyring = new KeyRing();
        try {
            keyring.load(fname_keyring);
        } catch (Exception ex) {
        }

        if (loglevel.Require(1)) {

            StringBuffer sb = new StringBuffer();
            sb.append("listener: hostname=");
            sb.append(AddressCommon.nameLocal);
            sb.append("  listen-port=");
            sb.append(getLocalPort());

            sb.append("\nlistener: interface={ ");
            sb.append(Util.ifList(this));
            sb.append(" }");
            log.println(sb.toString(), loglevel, 1);
        }

        // call limit
        limitSession = env.getInt("net.session.limit", limitSession);
        if (limitSession == -1) {
            log.println("listener: session-limit=unlimited", loglevel, 1);
        } else {
            log.println("listener: session-limit=" + limitSession, loglevel, 1);
        }

        // SIP Proxy
        uriProxy = env.getStr("net.proxy");
        // An unparsable proxy URI clears uriProxy and leaves apProxy null, so the listener behaves
        // as if no proxy were configured.
        if (uriProxy != null && uriProxy.length() > 0) {
            try {
                apProxy = new SIPaddrPort(uriProxy);
            } catch (Exception ex3) {
                uriProxy = null;
            }
        }
        if (loglevel.Require(1)) {
            if (apProxy != null) {
                StringBuffer sb = new StringBuffer();
                sb.append("listener: proxy-sv=");
                sb.append(uriProxy);
                sb.append('(');
                sb.append(apProxy.toString());
                sb.append(')');
                log.println(sb.toString(), loglevel, 1);
            } else {
                log.println("listener: proxy-sv=none", loglevel, 1);
            }
        }

        // adjust if received
        bAdjustIfReceived = env.getFlag("net.sip.adjustif", false);

        // DNS cache
        String val;
        String key_dns = "networkaddress.cache.ttl";
        // These are the JVM-wide Security properties InetAddress uses to cache DNS results. An
        // explicit environment value overrides the inherited defaults PERIOD_DNS_CACHE and
        // PERIOD_DNS_CACHE_FAILED.
        val = env.getStr(key_dns);
        if (val == null)
            val = String.valueOf(PERIOD_DNS_CACHE);
        Security.setProperty(key_dns, val);
        // negative DNS cache
        key_dns = "networkaddress.cache.negative.ttl";
        val = env.getStr(key_dns);
        if (val == null)
            val = String.valueOf(PERIOD_DNS_CACHE_FAILED);
        Security.setProperty(key_dns, val);

        // Thread Priority
        setPriority(env.getInt("net.listener.priority", 5));

        // Register Client
        if (env.getFlag("net.register.allow", true)) {
            // The thread is started before registering() adds entries to it, and registering()
            // relies on thRegister being non-null, so it is only called inside this branch.
            thRegister = new registerClientThread((SIPclient) this, apProxy, env, log);
            thRegister.start();
            registering();
        }
    }

    /**
     * Close all ports, release resources and finish handling.
     */
    public void close() {
        try {
            // The Throwable catch keeps a logging failure from skipping super.close(). The session
            // total is the InviteHandler.cntHandler counter.
            if (loglevel.Require(1)) {
                StringBuffer sb = new StringBuffer();
                sb.append("listener: close: port=");
                sb.append(getLocalPort());
                sb.append("  life-length=");
                sb.append(StrDate.timeLength(System.currentTimeMillis() - timeStart));
                sb.append("  total-session=");
                sb.append(InviteHandler.cntHandler);sb.append('\n');
                log.println(sb.toString(), loglevel, 1);
            }
        } catch (Throwable th) {
        }
        super.close();
    }

    /**
     * Observe a network. Each received SIP packet is passed to the session
     * having its Call-ID; a new request without a session gets a newly made
     * handler.
     */
    public void run() {
        // A datagram longer than this buffer (default 2024 bytes) is cut to the buffer length by
        // DatagramPacket.
        final byte[] buf = new byte[env.getInt("net.sip.size", 2024)];
        DatagramPacket dpk = new DatagramPacket(buf, buf.length);
        SIPpacket pk = null;
        SIPthread thSession = null;

        // && binds tighter than ||, so the loop runs while the listener is running, or while it is
        // dying and sessions remain in tblSession.
        while (this.isRunning() || this.isOnDeathbed() && tblSession.size() > 0) {
            try {
                pk = null;
                socket.receive(dpk);

                cntPacket++;
                // STUN packets go to the STUN client
                if (buf[0] <= 1) {
                    STUNclient.put(portListen, dpk);
                    continue;
                }

                if (loglevel.Require(64)) {
                    log.println("listener: debug: " + SIPpacket.packetDump(dpk), loglevel, 64);
                }

                // Datagrams shorter than 10 bytes are dropped without a reply.
                if (dpk.getLength() < 10)
                    continue;

                // make new packet and get key text from header
                try {
                    pk = new SIPpacket(socket, dpk);
                } catch (Exception ex) {
                    log.print(ex, loglevel, 8);
                    log.println("listener: this is an illegal packet: " + SIPpacket.packetDump(dpk), loglevel, 8);
                    continue;
                }

                String callid = pk.header.get("Call-ID");

                // A packet missing Call-ID, From, To or CSeq cannot be routed. When sign is 0 and
                // the method is not ACK it gets a 603; otherwise it is dropped silently.
                if (callid == null || pk.header.get("From") == null
                        || pk.header.get("To") == null
                        || pk.header.get("CSeq") == null) {
                    if (pk.sign == 0 && pk.hashrequest != SIPheader.REQ_ACK) {
                        packetDump(pk, "warning: illegal SIP packet", 4);
                        sendResponse(pk, 603, null, null, false);
                    }
                    continue;
                }

                thSession = tblSession.get(callid);

                // SIP-session exists?
                if (thSession != null) { // in the case of there is the session
                    // For a packet with sign 1 whose sent-by is a local host, a non-restricted
                    // "received" value in Via is used. If the Via address is not a local
                    // interface, it is cached in the STUN client for this port.
                    if (bAdjustIfReceived
                            && pk.sign == 1
                            && Util.stunClient != null
                            && pk.apSentBy != null
                            && Util.isLocalHost(pk.apSentBy, this)) {               
                        String viavalue = pk.header.get("Via");
                        String oldreceived = SIPprotocol.getParam(viavalue, "received");
                        if (oldreceived != null && !Util.isRestrictInterface(oldreceived)) {
                            AddrPort apsentby = SIPpacket.analyzeViaAddress(viavalue);
                            if (AddressCommon.iftable.get(apsentby.inetaddr) == null)
                                Util.stunClient.cachePut(portListen, apsentby);
                            apsentby = null;
                        }
                        oldreceived = null;
                        viavalue = null;
                    }
                    thSession.put(pk);
                    thSession = null;
                }

                else { // in the case of there is no session

                    // Packets without a session are handled only when sign is 0 and the method is
                    // not ACK; everything else is dropped.
                    if (pk.sign == 0 && pk.hashrequest != SIPheader.REQ_ACK) {
                        
                        // A CANCEL or BYE without a session, or any new request while the listener
                        // is dying, gets 481 and no session is created.
                        if (this.isOnDeathbed() || pk.hashrequest == SIPheader.REQ_CANCEL
                            || pk.hashrequest == SIPheader.REQ_BYE) {
                            sendResponse(pk, 481, null, null, false);
                            continue;
                        }
                        // 100 is sent before a handler exists, so even requests later rejected
                        // with 503, 486 or 603 first receive 100.
                        sendResponse(pk, 100, null, null, false);

                        // make a SIPhandler instance

                        if (pk.hashrequest == SIPheader.REQ_MANAGEMENT) {
                            // MANAGEMENT
                            if (handlerMANAGEMENT(pk)) {
                                try {
                                    // thSession is still null from the table lookup, so a false
                                    // handlerMANAGEMENT(), a load exception or a null result all
                                    // end in the 503 below.
                                    thSession = ManagementThread.load(callid, pk, this, env, null);
                                } catch (Exception ex) {
                                }
                            }
                            if (thSession == null) {
                                packetDump(pk, "warning: Unkown management command.", 4);
                                sendResponse(pk, 503, null, null, false);
                                continue;
                            }
                        } else {
                            if (pk.hashrequest == SIPheader.REQ_MESSAGE) {
                                // MESSAGE
                                handlerMESSAGE(pk);
                                continue;
                            } else {
                                // With limit 2 and two active sessions, 2 >= 2 holds and the
                                // request gets 486; a limit of -1 skips the count check.
                                if (!this.isRunning() || limitSession != -1 && SIPsession.cntActiveSession >= limitSession) {
                                    packetDump(pk, "warning: session limit over flow", 4);
                                    sendResponse(pk, 486, null, null, false);
                                    continue;
                                }

                                // make a Handler
                                thSession = loadHandler(pk);
                                // No plugin class for the method means handlerUnknownRequest(),
                                // which by default replies 200.
                                if (thSession == null) {
                                    handlerUnknownRequest(pk);
                                    continue;
                                }

                                // open SIP session
                                try {
                                    ((HandlerPlugin) thSession).open(callid, socket, env, log, logSession, tblSession,
                                            (SIPclient) this, 1);
                                } catch (Exception ex) {
                                    // The handler is cancelled and closed because open() failed
                                    // before it was put in tblSession, so nothing else would
                                    // release it.
                                    thSession.cancel();
                                    thSession.close();
                                    packetDump(pk, "warning: session making error", 4);
                                    sendResponse(pk, 603, null, null, false);
                                    continue;
                                }
                            }
                        }

                        if (thSession == null) {
                            packetDump(pk, "warning: SIP session is invalid", 4);
                            sendResponse(pk, 603, null, null, false);
                        } else {
                            // The session is stored before it starts and before the first packet
                            // is queued, so later packets with the same Call-ID find it.
                            tblSession.put(callid, thSession);
                            thSession.start();
                            thSession.put(pk);
                            thSession = null;
                        }
                    }
                }

            } catch (SocketTimeoutException ex0) {
                // TIMEOUT: Nothing to do because of UDP nature.
            } catch (STUNexception ex0) {
                log.print(ex0, loglevel, 8);
            } catch (Throwable t) {
                try {
                    log.print(t, loglevel, 8);

                    // A null pk means the failure came before parsing, so there is nothing to
                    // answer; otherwise a request with sign 0 gets 500.
                    if (pk == null)
                        continue;

                    // Send Error Message
                    packetDump( pk, "warning: exception: "+t.toString(), 4 );

                    if( pk.sign == 0 )
                        sendResponse(pk, 500, null, null, false);

                } catch (Throwable th) {
                }
            }

        }

        // A listener that left the loop while dying finishes its shutdown first; close() runs in
        // every case.
        if (this.isOnDeathbed()) {
            try {
                toDie();
            } catch (Throwable ex6) {
            }
        }
        close();
    }

    /**
     * Create, open and start a new local session.
     */
    public SIPhandler makeNewSession() throws Exception {
        // Local sessions are keyed by a generated id instead of a received Call-ID and are opened
        // with mode 0, whereas incoming handlers in run() use 1.
        String sessionid = StrDate.idUniq();
        
        SIPhandler thhandler = newSIPhandler();

        // open the session
        try {
            // On an open() failure the handler is released and the exception is rethrown, so a
            // caller never gets a half-opened session.
            thhandler.open(sessionid, socket, env, log, logSession, tblSession, (SIPclient) this, 0);
        } catch (Exception ex) {
            thhandler.cancel();
            thhandler.close();
            throw ex;
        }

        tblSession.put(sessionid, thhandler);
        thhandler.start();

        return thhandler;
    }

    /**
     * Handle MESSAGE request from a listener-object.
     * 
     * <P>
     * Overwrite this method on your plugin
     * 
     */
    public boolean handlerMESSAGE(SIPpacket pkt) throws Exception {
        // By default every MESSAGE is accepted with 200.
        sendResponse(pkt, 200, null, null, false);
        return true;

    }

    /**
     * Handle MANAGEMENT request from a listener-object.
     * 
     * <P>
     * Overwrite this method on your plugin
     * 
     */
    public boolean handlerMANAGEMENT(SIPpacket pkt) throws Exception {
        // Returning false makes run() reply 503 instead of loading a ManagementThread.
        return true;
    }

    /**
     * Return the handler having 'idx'.
     */
    public HandlerPlugin getHandler(int idx) {

        return (HandlerPlugin) super.getSession(idx);
    }

    public registerClientThread getRegisterClient() {
        return thRegister;
    }

    public KeyRing getKeyRing() {
        return keyring;
    }

    void registering() {
        String sbname;
        String sname = null;
        String name = null;
        String registrar = null;

        // The user name is taken from "ua.user.sip", then "ua.user.name", then the OS user name.
        // The default registrar is "ua.regist.registrar", or else the proxy.
        sname = env.getStr("ua.user.sip");
        if (sname != null && sname.length() > 0)
            sname = SIPprotocol.getUserName(sname);
        if (sname == null || sname.length() == 0) {
            sname = env.getStr("ua.user.name");
            if (sname == null || sname.length() == 0)
                sname = System.getProperty("user.name");
        }
        registrar = env.getStr("ua.regist.registrar");
        if (registrar == null || registrar.length() == 0)
            registrar = env.getStr("net.proxy");

        SIPaddrPort appTarget = null;
        if (registrar != null && registrar.length() > 0) {
            try {
                appTarget = new SIPaddrPort(registrar);
            } catch (Exception ex) {
            }
        }

        long gTime = env.getLong("ua.regist.expires", 3600L);
        int rateTime = env.getInt("net.register.time.resend.rate", 100);
        // Entries are read as ua.regist.1, ua.regist.2 and so on. The loop stops at the first
        // missing or empty alias, so a gap ends the list.
        for (int iList = 1; (name = env.getStr("ua.regist." + iList + ".alias")) != null
                && name.length() > 0; iList++) {
            sbname = env.getStr("ua.regist." + iList + ".name", sname);
            long gTime_i = env.getLong("ua.regist." + iList + ".expires", gTime);
            int rateTime_i = env.getInt("ua.regist." + iList + ".resend.rate", rateTime);
            String name_contact = env.getStr("ua.regist." + iList + ".contact");
            if (name_contact == null || name_contact.length() == 0) {
                // For alias "user@host", the contact defaults to "user" and the registrar to
                // "host". An alias with no '@', or one starting with '@', keeps the whole alias as
                // contact and falls back to the shared registrar.
                int idx_at = name.indexOf('@');
                if (idx_at > 0)
                    name_contact = name.substring(0, idx_at);
                else
                    name_contact = name;
            }

            String name_registrar = env.getStr("ua.regist." + iList + ".registrar");
            if (name_registrar == null || name_registrar.length() == 0) {
                int idx_at = name.indexOf('@');
                if (idx_at > 0)
                    name_registrar = name.substring(idx_at + 1);
                else
                    name_registrar = registrar;
            }

            // A per-entry target that is missing or unparsable falls back to the shared target
            // parsed from the registrar, which may itself be null.
            SIPaddrPort appTarget_i = null;
            String target = env.getStr("ua.regist." + iList + ".target");
            if (target != null && target.length() > 0) {
                try {
                    appTarget_i = new SIPaddrPort(target);
                } catch (Exception ex1) {
                }
            }
            if (appTarget_i == null)
                appTarget_i = appTarget;

            thRegister.append(sbname, name, name_contact, gTime_i, rateTime_i, name_registrar, appTarget_i);
        }
    }

    public void packetDump(SIPpacket pk, String msg, int lv) {
        // At level 32 the full packet is dumped whatever lv is. Otherwise only a one-line summary
        // is written, and only if lv is enabled. A missing From or To URI is shown as "".
        if (loglevel.Require(32)) {
            StringBuffer sb = new StringBuffer("listener: ");
            sb.append(msg);sb.append('\n');
            sb.append(pk.packetDump());
            log.println(sb.toString(), loglevel, 32);
        } else if (loglevel.Require(lv)) {
            StringBuffer sb = new StringBuffer("listener: ");
            sb.append(msg);
            sb.append(": from=<");
            String from = SIPpacket.getUri(pk.header.get("From"));
            if (from != null)
                sb.append(from);
            else
                sb.append("\"\"");
            sb.append("> to=<");
            String to = SIPpacket.getUri(pk.header.get("To"));
            if (to != null)
                sb.append(to);
            else
                sb.append("\"\"");
            from = null;
            to = null;
            sb.append("> remote=");
            sb.append('(');
            sb.append(pk.getAddrPortRemote().toString());
            sb.append(")\n");

            log.println(sb.toString(), loglevel, lv);
        }
    }

    public void toDie() {
        // The register thread is told to stop first and is given up to 30 seconds to finish before
        // the base shutdown runs and all sessions are closed.
        if (thRegister != null) {
            thRegister.toOnDeathbed();
            try {
                thRegister.join(30000L);
            } catch (Exception ex) {
            }
        }
        super.toDie();
        closeAllSession();
    }

    public void toOnDeathbed() {
        if (thRegister != null) {
            thRegister.toOnDeathbed();
            try {
                thRegister.join(30000L);
            } catch (Exception ex) {
            }
        }
        super.toOnDeathbed();
        closeAllSession();
    }

    /**
     * Handle unknown request from a listener-object.
     * 
     * <P>
     * Overwrite this method on your plugin
     * 
     */
    public void handlerUnknownRequest(SIPpacket pk) throws Exception {
        // By default an unknown method is logged at level 16 and still answered with 200.
        packetDump(pk, "warning: unknown request '" + pk.request + "'", 16);
        sendResponse(pk, 200, null, null, false);
    }

    /**
     * Sessions made locally by makeNewSession() are always InviteHandler instances unless a
     * subclass overrides this.
     */
    protected SIPhandler newSIPhandler() {
        return new InviteHandler();
    }

    /**
     * The class name is built from the request line: "INVITE sip:... SIP/2.0" gives
     * "InviteHandler", keeping the first character and lowercasing the rest of the method. It is
     * looked up in the configured package, then in the default package if the two differ. A
     * request line with no space makes substring() throw, and run() answers that with 500.
     */
    protected HandlerPlugin loadHandler(SIPpacket pk) {
        HandlerPlugin thhandler = null;
        String defaultpkg = "com.galvetix.net.sip.ua.handler.plugins"; 
        String pkg = env.getStr("net.sip.handler.plugins.pkg", defaultpkg);

        // class name from the request method, e.g. "INVITE ..." -> "InviteHandler"
        String name = new StringBuffer(2)
                .append(pk.request.charAt(0))
                .append(pk.request.substring(1, pk.request.indexOf(' ')).toLowerCase())
                .append("Handler").toString();

        String classname;
        if (pkg != null) {
            classname = new StringBuffer(2).append(pkg).append('.').append(name).toString();
        } else {
            classname = name;
        }

        try {
            thhandler = (HandlerPlugin) Class.forName(classname).newInstance();
        } catch (Throwable ex) {
        }
        if (thhandler != null) {
            return thhandler;
        }
        if (!defaultpkg.equals(pkg)) {
            try {
                classname = new StringBuffer(2).append(defaultpkg).append('.').append(name).toString();
                thhandler = (HandlerPlugin) Class.forName(classname).newInstance();
            } catch (Throwable ex2) {
            }
        }

        return thhandler;
    }

}
