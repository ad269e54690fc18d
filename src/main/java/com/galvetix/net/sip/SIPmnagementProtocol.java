/*
 * Declares constants on top of SIPprotocol: the SIP version in bare and prefixed form, and the
 * lowercase names of the management commands.
 */
package com.galvetix.net.sip;

/**
 * SIPmnagementProtocol
 * SIP Management Protocol.
 */
public class SIPmnagementProtocol
	extends SIPprotocol
{
	public static final String SIP_VERSION = "2.0";
	/**
	 * Holds SIP_VERSION behind the protocol token, so both strings must change together.
	 */
	public static final String SIP_URI_VERSION = "SIP/2.0";

	/** SIP Management Command */
	public static final String COMMAND_DISCONNECT	= "disconnect";
	/**
	 * Every command name is lowercase, so a case-sensitive equals match needs lowercase input.
	 */
	public static final String COMMAND_JOIN			= "join";
	public static final String COMMAND_INFO			= "info";
	public static final String COMMAND_SESSION		= "session";
	public static final String COMMAND_SESSION_LIST	= "sessionlist";
	public static final String COMMAND_SHUTDOWN		= "shutdown";
	public static final String COMMAND_UPDATE		= "update";
	public static final String COMMAND_PING			= "ping";
	public static final String COMMAND_REGISTER		= "register";
}
