package com.galvetix.net.openflow.v1.packet.common;

/**
 * OpenFlow 1.0 port numbers: physical ports up to OFPP_MAX, then the reserved ports.
 */
public class OfpPort {

	public static final int	OFPP_MAX		= 0xff00;
	public static final int	OFPP_IN_PORT	= 0xfff8;
	public static final int	OFPP_TABLE		= 0xfff9;
	public static final int	OFPP_NORMAL		= 0xfffa;
	public static final int	OFPP_FLOOD		= 0xfffb;
	public static final int	OFPP_ALL		= 0xfffc;
	public static final int	OFPP_CONTROLLER	= 0xfffd;
	public static final int	OFPP_LOCAL		= 0xfffe;
	public static final int	OFPP_NONE		= 0xffff;

	static final String[]	OFPP_names = {
		"IN_PORT", "TABLE", "NORMAL", "FLOOD", "ALL", "CONTROLLER", "LOCAL", "NONE"
	};

	/**
	 * Appends the port number, or the name of a reserved port (e.g. CONTROLLER).
	 */
	public static void portToString( int port, StringBuilder sb ) {
		if( port >= OFPP_IN_PORT && port <= OFPP_NONE ) {
			sb.append( OFPP_names[ port - OFPP_IN_PORT ] );
		} else {
			sb.append( port );
		}
	}
}
