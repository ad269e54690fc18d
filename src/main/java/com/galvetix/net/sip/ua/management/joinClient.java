package com.galvetix.net.sip.ua.management;

import com.galvetix.net.AddrPort;

/**
 * Asks the proxy by a MANAGEMENT "join" request to join two of its sessions (RTP of both sides
 * relayed to each other, or a conference).
 */
public class joinClient
{
    public static final String COMMAND = "join";

    /**
     * Joins the sessions by their Call-IDs and the side of each to join.
     */
    public static boolean exec(AddrPort proxy, String callid0, int side0,
	    String callid1, int side1, boolean bConference) throws Exception
    {
	return exec(proxy, callid0 + " " + side0 + " " + callid1 + " " + side1 + " " + bConference);
    }

    /**
     * Joins the sessions by four numbers of the server's sessions.
     */
    public static boolean exec(AddrPort proxy, int id0, int id1, int id2, int id3,
	    boolean bConference) throws Exception
    {
	return exec(proxy, id0 + " " + id1 + " " + id2 + " " + id3 + " " + bConference);
    }

    static boolean exec(AddrPort proxy, String param) throws Exception
    {
	String res = ManagementClient.invokeManagementPacket(proxy, COMMAND, param, true);
	return res != null && !res.trim().startsWith(ManagementClient.RESULT_FAILED);
    }
}
