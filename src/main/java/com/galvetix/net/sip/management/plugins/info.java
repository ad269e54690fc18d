/*
 * Builds the plain-text report that the info management command returns, made of "key: value"
 * lines ended by CRLF, about the running SIP server or client. pluginMain works out whether the
 * inherited listener is a server (SIPsvListener) or a client (SIPuaListener), reads an optional
 * depth from the first argument and passes both to makeInfo. makeInfo hands depth 4, and depths 5
 * and 6 for a server, to short dedicated builders. For every other case it fills one StringBuilder
 * section by section, and each section is switched on or off by depth and type. Values are read at
 * call time from the configuration, static counters of the session, registrar, invite and RTP
 * classes, the listener's own fields and JVM system properties.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.net.sip.ua.SIPuaListener;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;

import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.Collection;

/**
 * Build-in Command Plug-in - (info).<br>
 * <br>
 * Prints information messages about the SIP server or client.<br>
 * <br>
 * [method-line]<br>
 * command: #info [depth]<br>
 */
public class info extends ManagementThread
{
	/**
	 * Type used when the listener is neither a server nor a client listener; makeInfo then reads
	 * the ua.* configuration keys and the InviteHandler counters, prints an empty
	 * registered-record value, and returns null for depth 6.
	 */
	public static final int TYPE_UNKNOWN = 0;
    /** type - (server) SIPsvListener */
    public static final int TYPE_SERVER  = 1;
    /** type - (client) SIPuaListener */
    public static final int TYPE_CLIENT  = 2;

	/**
	 * Entry point for the command: the returned string is the report itself, and any exception,
	 * such as a NumberFormatException from a non-numeric depth argument, is caught and turned into
	 * RESULT_FAILED.
	 */
	@Override
	public String pluginMain(String[] args) throws Exception
    {
        try
        {
            Object invite = null;
            int typ = TYPE_UNKNOWN;
            // The server check runs first, so a listener that matched both types would be reported
            // as a server.
            if (listener instanceof SIPsvListener) typ = TYPE_SERVER;
            else
            if (listener instanceof SIPuaListener) typ = TYPE_CLIENT;

            // Without arguments the depth is 0, the default report; only the first argument is
            // read, e.g. "#info 1" gives the fullest report and "#info 3" only the RTP port lines.
            int depth = 0;
            if (args != null && args.length >= 1)
                depth = Integer.parseInt(args[0]);
            return makeInfo(listener, env, typ, depth);
        }
        catch (Exception ex)
        {
            return RESULT_FAILED;
        }
    }





    /**
     * information - make (e.g. for response)
     * 
     * @param listener SIPlistener
     * @param env Envrnmt
     * @param typ type
     * @param depth depth of the information
     */
    public static String makeInfo(SIPlistener listener, Envrnmt env, int typ, int depth) throws Exception
    {
        // depth:6 = <simple>
        if (depth == 6)
        {
            // Depth 6 is the simple summary built by makeInfo6; it exists only for servers, and
            // any other listener type gets null instead of a report.
            if (typ == TYPE_SERVER)
                return makeInfo6(listener, env);
            return null;
        }
        // Depth 4 is handled for every type, but makePerformanceInfo writes lines only for a
        // server, so a client gets an empty string.
        if (depth == 4)
            return makePerformanceInfo(listener, env, typ, depth);

        // depth:5 = <statistics dump>
        if (depth == 5 && typ == TYPE_SERVER)
            return ((SIPsvListener)listener).statDump();

        StringBuilder sb = new StringBuilder();

        //
        String pref = "";
        SIPsvListener server = null;
        SIPuaListener client = null;
        if (typ == TYPE_SERVER)
        {
            // Only the identity, time and life-length lines get this "server-" prefix; client
            // lines and all later keys are unprefixed.
            pref = "server-";
            // server stays null unless typ is TYPE_SERVER and client stays null unless it is
            // TYPE_CLIENT; later code dereferences each one only under the matching type check.
            server = (SIPsvListener)listener;
        }
        else
        if (typ == TYPE_CLIENT)
            client = (SIPuaListener)listener;

        // Taken once so that current-time and life-length are computed from the same instant.
        long now = System.currentTimeMillis();

        // name of product, ver, description, location, times
        if (depth != 2 && depth != 3)
        {
            sb.append(pref).append("product: ")
              .append(ProductInfo.getProductName())
              .append("\r\n");

            sb.append(pref).append("ver: ")
              .append(ProductInfo.getVersion())
              .append('/')
              .append(ProductInfo.getRevision())
              .append("\r\n");
            if (depth == 1)
            {
                sb.append("producted-date: ")
                  .append(ProductInfo.getDate())
                  .append("\r\n");
                sb.append("copyright: ")
                  .append(ProductInfo.getCopyright())
                  .append("\r\n");
            }

            sb.append(pref).append("name: ");
            // A server reads the sv.* keys; every other type, TYPE_UNKNOWN included, reads the
            // ua.* keys, with "" passed as the default.
            if (typ == TYPE_SERVER)
                sb.append(env.getStr("sv.name",""));
            else
                sb.append(env.getStr("ua.name",""));
            sb.append("\r\n");

            sb.append(pref).append("description: ");
            if (typ == TYPE_SERVER)
                sb.append(env.getStr("sv.description",""));
            else
                sb.append(env.getStr("ua.description",""));
            sb.append("\r\n");

            sb.append(pref).append("location: ");
            if (typ == TYPE_SERVER)
                sb.append(env.getStr("sv.location",""));
            else
                sb.append(env.getStr("ua.location",""));
            sb.append("\r\n");

            //
            sb.append(pref).append("startup-time: ")
              .append(StrDate.dateStamp(listener.timeStart))
              .append("\r\n");
            sb.append(pref).append("current-time: ")
              .append(StrDate.dateStamp(now))
              .append("\r\n");
        }

        //
        if (depth != 3)
            sb.append(pref).append("life-length: ")
              .append(StrDate.timeLength(now - listener.timeStart))
              .append("\r\n");

        //
        if (depth != 2 && depth != 3)
        {
            // Machine, port and transport lines share the gate of the identity block above: shown
            // for all depths except 2 and 3.
            sb.append("machine-name: ")
              .append(AddressCommon.nameLocal)
              .append("\r\n");

            // The proxy line is for clients at depth 1 only; client is non-null here because typ
            // is TYPE_CLIENT.
            if (depth==1&& typ==TYPE_CLIENT)
                sb.append("proxy: ")
                  .append(client.apProxy.toString())
                  .append("\r\n");

            // port, and transport
            int port = listener.getLocalPort();
            sb.append("listen-port: ").append(port).append("\r\n");

            // UDP on the listen port is written first, and any further transports from
            // getSupportList follow after a comma, e.g. port 5060 with a support list s gives
            // "transport: UDP(5060), s"; a null list leaves only the UDP entry.
            sb.append("transport: ")
              .append("UDP")
              .append('(')
              .append(port)
              .append(')');
            String support = SIPtransportListener.getSupportList();
            if (support != null)
                sb.append(", ").append(support);
            sb.append("\r\n");

            //
            if (typ == TYPE_SERVER)
            {
                // registrar & authorization mode - single | multiple domains
                boolean regMult = Registrar.isMultipleDomainMode();
                // Without an authorization object, authorization counts as single-domain.
                boolean authMult = false;
                if (server.auth != null)
                    authMult = server.auth.isMultipleDomainMode();
                // The line is written only when at least one is in multiple-domain mode; with both
                // it reads "multiple-domains: registrar authorization " with a trailing space.
                if (regMult || authMult)
                {
                    sb.append("multiple-domains: ");
                    if (regMult)  sb.append("registrar ");
                    if (authMult) sb.append("authorization ");
                    sb.append("\r\n");
                }
            }
        }

        // shortest info
        if (depth == 2)
        {
            // Depth 2 is the shortest report: after life-length it adds only the server's
            // dispatcher stack size, then the session counters, the session table size and the
            // thread and memory lines.
            if (typ == TYPE_SERVER)
                sb.append("stacked-packet: ")
                  .append(server.getStackSizeInDispatcher())
                  .append("\r\n");
        }
        else
        {
            // Outside depth 2 the dispatcher stack size is shown only at depth 1, and only for a
            // server.
            if (depth == 1&& typ==TYPE_SERVER)
                sb.append("stacked-packet: ")
                .append(server.getStackSizeInDispatcher())
                .append("\r\n");

            // RTP port ranges are listed at depth 1 and depth 3; depth 3 skips every other
            // section, so its whole report is these lines.
            if (depth == 1|| depth == 3)
            {
                // rtp port
                sb.append("rtp-port: ")
                  .append(env.getStr("net.rtp.port.min",""))
                  .append('-')
                  .append(env.getStr("net.rtp.port.max",""))
                  .append("\r\n");

                //
                for (MediaStat stat : (Collection<MediaStat>)RTPpacketEx.tblMediaStat.values())
                {
                    // One pair of lines per entry in RTPpacketEx.tblMediaStat, in the map's
                    // iteration order; a media name m reads the keys net.rtp.m.port.min and
                    // net.rtp.m.port.max.
                    sb.append("rtp-").append(stat.medianame).append("-port: ")
                      .append(env.getStr("net.rtp."+stat.medianame+".port.min",""))
                      .append('-')
                      .append(env.getStr("net.rtp."+stat.medianame+".port.max",""))
                      .append("\r\n");
                    sb.append("rtp-").append(stat.medianame).append("-bufsize: ")
                      .append(stat.sizeBuffer)
                      .append("\r\n");
                }
            }
            // Interface, binding, mapping, mirroring, user and directory lines are for every depth
            // except 2 and 3.
            if (depth != 3)
            {
                // Interface List
                sb.append("interface: ")
                .append(Util.ifList(listener))
                .append("\r\n");

                // The bind-interface line appears only when the inherited getBindAddress returns
                // an address.
                InetAddress ipBind = getBindAddress();
                if (ipBind != null)
                    sb.append("bind-interface: ")
                      .append(ipBind.getHostAddress())
                      .append("\r\n");

                // port-mapping
                if (listener.apMapped != null)
                    sb.append("port-mapped: ")
                      .append(listener.apMapped.toString())
                      .append("\r\n");

                // server - mirroring
                if (listener.mirroring != null)
                {
                    // Mirroring lines appear only when the listener has mirroring set; the switch
                    // time is shown only once it is positive, and the pair only when it is set.
                    sb.append("mirroring-role: ")
                      .append(listener.mirroring.bPrimary?"primary":"secondary")
                      .append("\r\n");
                    if (listener.mirroring.timeSwitched > 0)
                    sb.append("mirroring-switched: ")
                      .append(StrDate.dateStamp(listener.mirroring.timeSwitched))
                      .append("\r\n");
                    sb.append("mirroring-address: ")
                      .append(listener.mirroring.apAddr.toString())
                      .append("\r\n");
                    if (listener.mirroring.apPair != null)
                        sb.append("mirroring-pair: ")
                          .append(listener.mirroring.apPair.toString())
                          .append("\r\n");
                }

                // startup user, directory
                sb.append("startup-user: ")
                  .append(System.getProperty("user.name"))
                  .append("\r\n");
                sb.append("work-directory: ")
                  .append(System.getProperty("user.dir"))
                  .append("\r\n");
            }
        }

        // Everything below is skipped at depth 3; the session counters that follow appear at every
        // other depth.
        if (depth != 3)
        {
            // the number of active sessions
            sb.append("session-active: ");
            // A server counts INVITE sessions from SessionStat; any other type uses the
            // InviteHandler counters.
            if (typ == TYPE_SERVER)
                sb.append(SessionStat.cntActiveInvite);
            else
                sb.append(InviteHandler.cntActiveHandler);
            sb.append("\r\n");

            // the number of total sessions
            sb.append("session-total: ");
            if (typ == TYPE_SERVER)
                sb.append(SessionStat.cntInvite);
            else
                sb.append(InviteHandler.cntHandler);
            sb.append("\r\n");

            //
            if (typ == TYPE_SERVER)
            {
                // peak value of active session
                sb.append("session-peak: ")
                  .append(SessionStat.cntActiveInvitePeak)
                  .append("\r\n");

                // number of sessions per sec.
                sb.append("session-per-sec: ")
                  .append(((SIPsvListener)listener).tblSession.getInviteSessionPerSec())
                  .append("\r\n");

                // the number of active subscribe
                sb.append("subscribe-active: ");
                sb.append(SessionStat.cntActiveSubscribe);
                sb.append("\r\n");
            }
            else
            {
                // peak value of active session
                sb.append("session-peak: ")
                  .append(SIPhandler.cntActiveHandlerPeak)
                  .append("\r\n");
            }

            // Method:Command
            if (depth!=0  &&depth!=2)
            {
                // Command counters from the management base class show for every depth except 0
                // and 2, so a negative depth shows them too.
                sb.append("command-active: ");
                sb.append(cntActiveCommand);
                sb.append("\r\n");

                sb.append("command-total: ");
                // The total reported here is midLatest, taken as it stands.
                sb.append(midLatest);
                sb.append("\r\n");
            }

            //
            if (depth >= 1)
            {
                // The SIP thread table size needs depth 1 or more, so depth 2 shows it but depth 0
                // does not.
                sb.append("session-tbl-size: ");
                sb.append(listener.tblSIPthread.size());
                sb.append("\r\n");
            }

            // the number of packets has been received
            if (depth != 2)
            {
                sb.append("sip-packet-total: ");
                sb.append(listener.cntPacket);
                sb.append("\r\n");
            }

            // the number of remarkable records
            if (depth != 2)
            {
                // For a server the count comes from Registrar; at depth 1 or more, with an
                // authorization user directory, a user-dir-size line is added before the CRLF
                // written after both branches.
                sb.append("registered-record: ");
                if (typ == TYPE_SERVER)
                {
                    sb.append(Registrar.getSize());
                    if (depth >= 1&& server.auth != null &&
                        server.auth.usrdir != null)
                    {
                        sb.append("\r\n");
                        sb.append("user-dir-size: ");
                        // A failing directory count prints "error" rather than aborting the whole
                        // report.
                        try { sb.append(server.auth.usrdir.getCount()); }
                        catch (Exception ex) { sb.append("error"); }
                    }
                }
                else
                if (typ == TYPE_CLIENT)
                {
                    // A client without a register thread prints "-" as its count.
                    if (client.thRegister != null)
                        sb.append(client.thRegister.getSizeRegistered());
                    else
                        sb.append('-');
                    if (depth >= 1)
                    {
                        sb.append("\r\n");
                        sb.append("keyring-size: ");
                        // keyring-size gets its CRLF from the shared append after the type
                        // branches.
                        sb.append(client.getKeyRing().size());
                    }
                }
                sb.append("\r\n");
            }

            // OS environment
            if (depth != 2)
            {
                // OS and Java lines show for all depths except 2; depth 1 adds the architecture
                // and the VM version, vendor and Java home.
                sb.append("os-name: ")
                  .append(System.getProperty("os.name"))
                  .append("\r\n");
                sb.append("os-ver: ")
                  .append(System.getProperty("os.version"))
                  .append("\r\n");
                if (depth == 1)
                    sb.append("os-arch: ")
                      .append(System.getProperty("os.arch"))
                      .append("\r\n");

                sb.append("java-ver: ")
                  .append(System.getProperty("java.version"))
                  .append("\r\n");
                sb.append("java-vendor: ")
                  .append(System.getProperty("java.vendor"))
                  .append("\r\n");
                sb.append("java-vm-name: ")
                  .append(System.getProperty("java.vm.name"))
                  .append("\r\n");
                if (depth == 1)
                {
                    sb.append("java-vm-version: ")
                      .append(System.getProperty("java.vm.version"))
                      .append("\r\n");
                    sb.append("java-vm-vendor: ")
                      .append(System.getProperty("java.vm.vendor"))
                      .append("\r\n");

                    sb.append("java-home: ")
                      .append(System.getProperty("java.home"))
                      .append("\r\n");
                }
            }

            // Thread and memory lines need depth 1 or more, so the short depth-2 report includes
            // them but depth 0 does not.
            if (depth >= 1)
            {   // thread count & memory usage

                // activeCount is only an estimate, so the array sized from it may not match the
                // number of live threads.
                int cntth = Thread.activeCount();
                sb.append("thread-active-cnt: ");
                sb.append(cntth);
                sb.append("\r\n");

                Thread[] tab = new Thread[cntth];
                // enumerate fills at most cntth slots and returns how many it copied; if threads
                // ended in between, the count drops, e.g. 25 estimated and 23 copied gives "23
                // warning: 2 are in-valid".
                int cntth2 = Thread.enumerate(tab);
                sb.append("thread-valid-cnt: ");
                // Only the count is needed, so the array reference is dropped at once.
                tab = null;
                sb.append(cntth2);
                if (cntth > cntth2)
                    sb.append("  warning: ").append(cntth-cntth2).append(" are in-valid");
                sb.append("\r\n");

                // Two fixed decimals without grouping, in the default locale, so 3145728 bytes
                // used prints "3.00 MB  (3072.00 KB  3145728 Byte)".
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                nf.setGroupingUsed(false);

                Runtime rt = Runtime.getRuntime();
                long kb, total, free, used, max;
                total = rt.totalMemory();
                free  = rt.freeMemory();
                // Used memory is the heap currently taken from the system minus its free part;
                // max, read below, is the ceiling the heap may grow to.
                used  = total - free;

                //
                kb = used;
                sb.append("java-use-memory:   ")
                  .append(nf.format(((double)kb/1024)/1024))
                  .append(" MB  (")
                  .append(nf.format((double)kb/1024))
                  .append(" KB  ")
                  .append(kb)
                  .append(" Byte)")
                  .append("\r\n");
                kb = free;
                sb.append("java-free-memory:  ")
                  .append(nf.format(((double)kb/1024)/1024))
                  .append(" MB  (")
                  .append(nf.format((double)kb/1024))
                  .append(" KB  ")
                  .append(kb)
                  .append(" Byte)")
                  .append("\r\n");
                kb = total;
                sb.append("java-total-memory: ")
                  .append(nf.format(((double)kb/1024)/1024))
                  .append(" MB  (")
                  .append(nf.format((double)kb/1024))
                  .append(" KB  ")
                  .append(kb)
                  .append(" Byte)")
                  .append("\r\n");
                max = rt.maxMemory();
                kb = max;
                sb.append("java-max-memory:   ")
                  .append(nf.format(((double)kb/1024)/1024))
                  .append(" MB  (")
                  .append(nf.format((double)kb/1024))
                  .append(" KB  ")
                  .append(kb)
                  .append(" Byte)")
                  .append("\r\n");
            }

            //
            if (depth == 1)
            {
                // STUN lines are for depth 1 only; with no STUN client the line is just "stun-use:
                // off".
                sb.append("stun-use: ");
                if (Util.stunClient != null)
                {   // StunClient is enabled
                    sb.append("on").append("\r\n");
                    sb.append("stun-server: ");
                    if (Util.stunClient.apStunSv != null)
                        sb.append(Util.stunClient.apStunSv.toString());
                    else
                        sb.append('-');
                    sb.append("\r\n");
                    sb.append("stun-cache-size: ");
                    // The cache size line ends with the CRLF appended after the if/else, shared
                    // with the "off" case.
                    sb.append(Util.stunClient.cacheTable.size());
                }
                else // disabled
                    sb.append("off");
                sb.append("\r\n");
            }

            // router of NextHop
            if (depth != 2)
            {
                // The router line needs both a router controller and a non-null text from it.
                if (Util.routerCtrl != null)
                {
                    String proxRt = Util.routerCtrl.toString();
                    if (proxRt != null)
                        sb.append("router: ")
                          .append(proxRt)
                          .append("\r\n");
                }

                //
                if (typ == TYPE_SERVER)
                {
                    // Servers list administrator contacts from sv.admin.*, every other type lists
                    // user contacts from ua.user.*.
                    sb.append("admin-sip: ")
                    .append(env.getStr("sv.admin.sip",""))
                    .append("\r\n");
                    sb.append("admin-mail: ")
                    .append(env.getStr("sv.admin.mail",""))
                    .append("\r\n");
                }
                else
                {
                    sb.append("user-sip: ")
                    .append(env.getStr("ua.user.sip",""))
                    .append("\r\n");
                    sb.append("user-mail: ")
                    .append(env.getStr("ua.user.mail",""))
                    .append("\r\n");
                }
            }
        }

        return sb.toString();
    }


    /**
     * performance information
     * 
     * @param listener SIPlistener
     * @param env Envrnmt
     * @param typ type
     * @param depth depth of the information
     */
    static String makePerformanceInfo(SIPlistener listener, Envrnmt env, int typ, int depth) throws Exception
    {
        // Builds the depth-4 snapshot of dispatcher backlog, active sessions and active commands;
        // only a server gets lines, any other type gets an empty string.
        StringBuilder sb = new StringBuilder();

        //
        SIPsvListener server = null;
        if (typ == TYPE_SERVER)
        {
            server = (SIPsvListener)listener;

            // the number of packets has been stacked in Dispatcher
            sb.append("stacked-packet: ")
              .append(server.getStackSizeInDispatcher())
              .append("\r\n");

            // the number of active sessions
            sb.append("session-active: ");
            sb.append(SessionStat.cntActiveInvite);
            sb.append("\r\n");

            // Method:Command
            sb.append("command-active: ");
            sb.append(cntActiveCommand);
            sb.append("\r\n");
        }

        return sb.toString();
    }


    /**
     * information - make simple server information (depth 6)
     * 
     * @param listener SIPlistener
     * @param env Envrnmt
     */
    static String makeInfo6(SIPlistener listener, Envrnmt env) throws Exception
    {
        // Builds the depth-6 summary; makeInfo calls it only for a server, which the SIPsvListener
        // casts further down rely on.
        StringBuilder sb = new StringBuilder();

        //
        sb.append("server-product: ")
          .append(ProductInfo.getProductName())
          .append("\r\n")

          .append("server-ver: ")
          .append(ProductInfo.getVersion())
          .append('/')
          .append(ProductInfo.getRevision())
          .append("\r\n")

          .append("server-name: ")
          .append(env.getStr("sv.name",""))
          .append("\r\n")

          .append("server-description: ")
          .append(env.getStr("sv.description",""))
          .append("\r\n")

          .append("server-location: ")
          .append(env.getStr("sv.location",""))
          .append("\r\n")

          .append("server-uptime: ")
          .append(StrDate.timeLength(System.currentTimeMillis() - listener.timeStart))
          .append("\r\n");

            // port, and transport
            int port = listener.getLocalPort();
            // Port and transport lines match the general report's, e.g. port 5060 gives
            // "listen-port: 5060" then "transport: UDP(5060)".
            sb.append("listen-port: ").append(port)
              .append("\r\ntransport: UDP(").append(port).append(')');
            String support = SIPtransportListener.getSupportList();
            if (support != null)
                sb.append(", ").append(support);
            sb.append("\r\n");

        // Interface List
        sb.append("interface: ")
          .append(Util.ifList(listener));

        // From the interface line on, each line is written without its CRLF and the next one
        // starts with it, so separators stay right whether or not the optional bind, mapping and
        // mirroring lines appear.
        InetAddress ipBind = getBindAddress();
        if (ipBind != null)
            sb.append("\r\nbind-interface: ")
              .append(ipBind.getHostAddress());

        // port-mapping
        if (listener.apMapped != null)
            sb.append("\r\nport-mapped: ")
              .append(listener.apMapped.toString());

        // server - mirroring
        if (listener.mirroring != null)
        {
            sb.append("\r\nmirroring-role: ")
              .append(listener.mirroring.bPrimary?"primary":"secondary");
            if (listener.mirroring.timeSwitched > 0)
            sb.append("\r\nmirroring-switched: ")
              .append(StrDate.dateStamp(listener.mirroring.timeSwitched));
            sb.append("\r\nmirroring-address: ")
              .append(listener.mirroring.apAddr.toString());
            if (listener.mirroring.apPair != null)
                sb.append("\r\nmirroring-pair: ")
                  .append(listener.mirroring.apPair.toString());
        }

        // startup user
        sb.append("\r\nstartup-user: ")
          .append(System.getProperty("user.name"));

        // The counters follow in one chain that closes the report with its final CRLF after
        // registered-record.
        sb.append("\r\nsession-active: ").append(SessionStat.cntActiveInvite)
          .append("\r\nsession-total: ").append(SessionStat.cntInvite)
          .append("\r\nsession-peak: ").append(SessionStat.cntActiveInvitePeak)
          .append("\r\nsession-per-sec: ").append(((SIPsvListener)listener).tblSession.getInviteSessionPerSec())
          .append("\r\nsubscribe-active: ").append(SessionStat.cntActiveSubscribe)
          .append("\r\nsip-packet-total: ").append(listener.cntPacket)
          .append("\r\nstacked-packet: ").append(((SIPsvListener)listener).getStackSizeInDispatcher())
          .append("\r\nregistered-record: ").append(Registrar.getSize())
          .append("\r\n");

        return sb.toString();
    }

}
