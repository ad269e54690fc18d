/*
 * Opens or obtains a TLS connection to the address given in the first argument and returns the
 * peer's certificate chain as text. Later arguments can switch the environment flag
 * "net.sip.tls.accept.anycert" on (-aa) or off (-at) before connecting. The -d option selects each
 * certificate's own toString output instead of KeyStoreUtil.dumpCertificates. Failures come back
 * as strings beginning "error: ", and every result is logged at level 32.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.transport.tls.SIPtlsConnection;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.secure.KeyStoreUtil;

import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;

public class tlstest extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        String result;
        try {
            if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
                boolean textFormat = false;
                // Scanning starts at index 1 because index 0 is the destination; unknown options
                // are ignored, and when both -aa and -at are given the later one wins.
                for (int i = 1; i < args.length; ++i) {
                    if (args[i] != null && args[i].length() > 0) {
                        if (args[i].equals("-aa")) {
                            // The flag is set on this.env, the same object passed to
                            // obtainConnection below, so the choice is in place before the
                            // connection is requested.
                            env.setFlag("net.sip.tls.accept.anycert", true);
                        }
                        else if (args[i].equals("-at")) {
                            env.setFlag("net.sip.tls.accept.anycert", false);
                        }
                        else if (args[i].equals("-d")) {
                            textFormat = true;
                        }
                    }
                }
                log.println("tlstest: Making TLS connection: " + args[0], this.loglevel, 32);
                final AddrPort ap = new AddrPort(args[0]);
                // The last argument is the environment flag "net.sip.transport.share.connection",
                // with true given as the fallback.
                final SIPtransportConnection sipConnection = SIPtransportListener.obtainConnection("TLS", ap, this.env, this.env.getFlag("net.sip.transport.share.connection", true));
                if (sipConnection != null) {
                    // A session tag of '@' followed by this thread's tid (e.g. "@42") is attached
                    // while the certificates are read; the finally block removes it even if
                    // reading throws.
                    sipConnection.addSession('@' + Long.toString(this.tid));
                    try {
                    if (sipConnection instanceof SIPtlsConnection) {
                        log.println("tlstest: Connected: " + args[0], this.loglevel, 32);
                        final SSLSession sslSession = ((SIPtlsConnection)sipConnection).getSSLSession();
                        if (sslSession != null) {
                            // Under the standard SSLSession contract this throws
                            // SSLPeerUnverifiedException when the peer is unverified; the outer
                            // catch turns that into an "error: " result.
                            final Certificate[] certs = sslSession.getPeerCertificates();
                            if (certs != null) {
                                if (textFormat) {
                                    final StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < certs.length; ++i) {
                                        sb.append("Certificate-");
                                        // Headers are numbered from 1 and end with CRLF, and the
                                        // certificate texts follow each other with no separator.
                                        sb.append(i+1);
                                        sb.append("\r\n");
                                        sb.append(certs[i].toString());
                                    }
                                    result = sb.toString();
                                }
                                else {
                                    result = KeyStoreUtil.dumpCertificates(certs);
                                }
                            }
                            else {
                                result = "error: No Certificate";
                            }
                        }
                        else {
                            result = "error: No SSLsession";
                        }
                    }
                    else {
                        result = "error: Not TLS connection: " + sipConnection.toString();
                    }
                    }
                    finally {
                        sipConnection.removeSession('@' + Long.toString(this.tid));
                    }
                }
                else {
                    result = "error: No Connection is made";
                }
            }
            else {
                result = "error: No destination address/port";
            }
        }
        catch (Exception e) {
            // Catches failures from address parsing, connecting and certificate extraction alike,
            // reporting the exception message.
            result = "error: " + Logging.getExceptionMessage(e);
        }
        log.println("tlstest: " + result, this.loglevel, 32);
        return result;
    }
}
