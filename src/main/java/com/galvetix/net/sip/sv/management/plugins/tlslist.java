/*
 * Builds a text report of the open TLS-capable transport connections, or, when the first argument
 * is "-s", a one-line summary of connection counters. pluginMain dispatches to showStat or
 * makeList and turns any exception escaping makeList into "failed". makeList takes the listener's
 * connection array and nulls every entry that is not a TlsConnectionInterface. It then sorts the
 * survivors by local port and then tid, with the nulls pushed to the end. Finally it writes one
 * block per distinct connection, covering protocol, timing, addresses, cipher suite, sessions and
 * the registered User-Agent.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.transport.tls.SIPtlsConnection;
import com.galvetix.net.sip.sv.transport.wss.SIPwssConnection;
import com.galvetix.net.sip.transport.SIPtransportBase;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.transport.SIPtransportSocketConnection;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsConnectionInterface;
import com.galvetix.str.StrDate;
import com.galvetix.thread.MessagingTimerTask;
import com.galvetix.thread.ThreadCommon;

public class tlslist extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        // Only the first argument is examined; any later arguments are ignored.
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("-s")) {
            return showStat();
        }
        try {
            return makeList().toString();
        }
        catch (Exception e) {
            return "failed";
        }
    }
    
    public StringBuilder makeList() {
        final Object[] list = SIPtransportListener.getList();
        for (int i = 0; i < list.length; ++i) {
            // Entries are nulled instead of removed so the array keeps its length; the sort below
            // moves the nulls to the end.
            if (!(list[i] instanceof TlsConnectionInterface)) {
                list[i] = null;
            }
        }
        // Bubble sort that repeats passes until one makes no swap; for example ports [5061, null,
        // 5060] become [5061, 5060, null], then [5060, 5061, null], and a third pass confirms the
        // order.
        boolean sorted;
        do {
            sorted = true;
            for (int i = 0; i < list.length - 1; ++i) {
                // Swap when a null sits before a non-null, or when the left port is higher, or
                // when the ports are equal and the left tid is higher; the casts throw out to
                // pluginMain ("failed") if a TLS entry is not also a SIPtransportBase and a
                // ThreadCommon.
                if ( (list[i] == null && list[i+1] != null) ||
                     (list[i] != null && list[i+1] != null &&
                     ( ((SIPtransportBase)list[i]).getLocalAddrPort().port > ((SIPtransportBase)list[i+1]).getLocalAddrPort().port ||
                     ( ((SIPtransportBase)list[i]).getLocalAddrPort().port == ((SIPtransportBase)list[i+1]).getLocalAddrPort().port && ((ThreadCommon)list[i]).tid > ((ThreadCommon)list[i+1]).tid ))) ) {
                    final Object temp = list[i + 1];
                    list[i + 1] = list[i];
                    list[i] = temp;
                    sorted = false;
                }
            }
        } while (!sorted);
        final StringBuilder builder = new StringBuilder();
        // A single timestamp is taken so that every row's Length and Remain are measured from the
        // same instant.
        final long now = System.currentTimeMillis();
        for (int i = 0; i < list.length; ++i) {
            if (list[i] != null) {
                // The same object appearing twice has equal port and tid, so the sort leaves it
                // adjacent to itself and this reference check prints it once.
                if (i == 0 || (i >= 1 && list[i] != list[i-1])) {
                    try {
                        // A failing cast or call anywhere in this block is caught below, so one
                        // bad connection only marks its own block with " - Error".
                        final SIPtransportSocketConnection sipConnection = (SIPtransportSocketConnection)list[i];
                        // TID
                        builder.append("\nTID.");
                        builder.append(sipConnection.tid);
                        // Protocol
                        builder.append("\n  Protocol: ");
                        builder.append(sipConnection.getTransportType());
                        builder.append(" / ");
                        builder.append(((TlsConnectionInterface) sipConnection).getSSLProtocol());
                        // Start/Length/Remain
                        builder.append("\n  Start: ");
                        builder.append(StrDate.dateSimple(sipConnection.timeStart));
                        builder.append("  Length: ");
                        builder.append(StrDate.timeLength(now - sipConnection.timeStart));
                        final MessagingTimerTask rtimer = sipConnection.getTimertask();
                        if (rtimer != null) {
                            builder.append("  Remain: ");
                            // Remain is the raw millisecond difference, printed unformatted, and
                            // it is negative once the timer's finish time has passed.
                            builder.append(rtimer.timeFinish - now);
                        }
                        // Plugin
                        builder.append("\n  Plugin: ");
                        builder.append(sipConnection.getPluginName());
                        // Addr/Port
                        final AddrPort lap = sipConnection.getLocalAddrPort();
                        builder.append("\n  Local: ");
                        builder.append(lap);                        
                        builder.append("  Direction: ");
                        if (sipConnection.bServerMode) {
                            builder.append("Incoming");
                        }
                        else {
                            builder.append("Outgoing");
                        }
                        
                        builder.append("\n  Remote: ");
                        final AddrPort rap = sipConnection.getRemoteAddrPort();
                        builder.append(rap.toString());
                        // The followable address is shown only when it differs from the remote
                        // address.
                        final AddrPort fap = sipConnection.getFollowableAddrPort();
                        if (!fap.equals(rap)) {
                            builder.append("   Followable: ");
                            builder.append(fap.toString());
                        }
                        
                        // Suite
                        builder.append("\n  Suite: ");
                        builder.append(((TlsConnectionInterface)sipConnection).getCipherSuite());
                        // Session
                        builder.append("\n  Session: ");
                        String userAgent = null;
                        final Object[] sessions = sipConnection.getList();
                        for (int is = 0; is < sessions.length; ++is) {
                            // Each session entry is cast to String, and charAt(0) throws on an
                            // empty string; both failures land in the catch below.
                            final String str = (String)sessions[is];
                            builder.append(str);
                            builder.append(", ");
                            // sessions starting with '*' are registered users; take the User-Agent from the registrar
                            if (str.charAt(0) == '*') {
                                // The leading '*' is stripped before lookup; when several
                                // registered sessions match, the last one found supplies the
                                // User-Agent.
                                final RegisteredRecord record = Registrar.lookup(str.substring(1));
                                if (record != null) {
                                    userAgent = record.useragent;
                                }
                            }
                        }
                        if (userAgent != null) {
                            builder.append("\n  User-Agent: ");
                            builder.append(userAgent);
                        }
                    }
                    catch (Exception e) {
                        // The marker follows whatever part of the block was already written, the
                        // exception is logged at level 8, and the block still ends with a newline.
                        builder.append(" - Error");
                        log.println(e, this.loglevel, 8);
                    }
                    builder.append('\n');
                }
            }
        }
        return builder;
    }
    
    /**
     * Produces a single line such as "tls=2  wss=1  total=3", reading the three counters one after
     * another from SIPtlsConnection, SIPwssConnection and TlsCommon.
     */
    private String showStat() {
        final StringBuilder builder = new StringBuilder();
        builder.append("tls=");
        builder.append(SIPtlsConnection.getActiveCounter());
        builder.append("  wss=");
        builder.append(SIPwssConnection.getActiveCounter());
        builder.append("  total=");
        builder.append(TlsCommon.doGetCounter());
        return builder.toString();
    }
}
