/*
 * Exposes the negotiated protocol, cipher suite and session of a TLS connection.
 */
package com.galvetix.net.transport.tls;

import javax.net.ssl.SSLSession;

public interface TlsConnectionInterface
{
    public abstract String getSSLProtocol();

    public abstract String getCipherSuite();

    public abstract SSLSession getSSLSession();

}
