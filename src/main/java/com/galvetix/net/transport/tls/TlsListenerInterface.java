/*
 * Lets a TLS listener return a text dump of its settings.
 */
package com.galvetix.net.transport.tls;

public interface TlsListenerInterface
{
    public abstract String dumpTLSinfo();
}
