/*
 * Holds the TCP and SSL port constants for OpenFlow connections.
 */
package com.galvetix.net.openflow;

public class OfpCommon {
	public final static int OFP_TCP_PORT = 6633;
	public final static int OFP_SSL_PORT = 6633;
}
