package com.galvetix.net.sip.ua.management;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.text.Plain;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPpacketInvoke;
import com.galvetix.net.sip.ua.UaInfo;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Invokes a MANAGEMENT packet.
 */
public class ManagementClient extends SIPpacketInvoke
{
    public final static String RESULT_SUCCEEDED = "succeeded";
    public final static String RESULT_FAILED = "failed";

    /**
     * A null log turns logging off. When log is set, loglevel must also be set, because it is read
     * without a check.
     */
    public static Logging log = null;
    public static LogLevel loglevel = null;
    /**
     * Created once when the class loads and shared by the From field of every MANAGEMENT request.
     */
    static String tagFrom = StrID.uniqTag(); // "from" tag.

    /**
     * Sets logger.
     */
    public static void setLogging(Logging log,
	    LogLevel loglevel)
    {
	ManagementClient.log = log;
	ManagementClient.loglevel = loglevel;
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param) throws Exception
    {
	return invokeManagementPacket(remoteNode, command, param, true);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param expectResponse whether a response packet is expected by the user agent
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    boolean expectResponse) throws Exception
    {
	return invokeManagementPacket(remoteNode, command, param, (Content)null, expectResponse);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param expectResponse whether a response packet is expected by the user agent
     * @param timerF timer value (millisecond)
     * @param retransMax maximum number of retransmissions of the request packet
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    boolean expectResponse,
	    int timerF, int retransMax) throws Exception
    {
	return invokeManagementPacket(remoteNode, command, param, (Content)null, expectResponse, timerF, retransMax);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    String content,
	    boolean expectResponse) throws Exception
    {
	// Default timing is a 3000 ms timerF and at most 6 retransmissions; the other short overloads
	// use the same values.
	return invokeManagementPacket(remoteNode, command, param, content, null, expectResponse, 3000, 6);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    String content,
	    String contentType,
	    boolean expectResponse) throws Exception
    {
	return invokeManagementPacket(remoteNode, command, param, content, contentType, expectResponse, 3000, 6);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @param timerF timer value (millisecond)
     * @param retransMax maximum number of retransmissions of the request packet
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    String content,
	    String contentType,
	    boolean expectResponse,
	    int timerF, int retransMax) throws Exception
    {
	Plain plain = null;
	// Null content sends the request without a body.
	if (content != null)
	{
	    plain = new Plain();
	    plain.setData(content, contentType);
	}
	return invokeManagementPacket(remoteNode, command, param, plain, expectResponse, timerF, retransMax);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    Content content,
	    boolean expectResponse) throws Exception
    {
	return invokeManagementPacket(remoteNode, command, param, content, expectResponse, 3000, 6);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @param timerF timer value (milliseconds)
     * @param retransMax maximum number of retransmissions of the request packet
     * @return value of response packet
     */
    public static String invokeManagementPacket(AddrPort remoteNode,
	    String command,
	    String param,
	    Content content,
	    boolean expectResponse,
	    int timerF, int retransMax) throws Exception
    {
	// Each call uses its own temporary socket, which is closed even when invoke throws.
	DatagramSocket socket = new DatagramSocket();
	try
	{
	    return invokeManagementPacket(socket, remoteNode, command, param, content, expectResponse, timerF, retransMax);
	}
	finally
	{
	    socket.close();
	}
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param socket datagram socket
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @return value of response packet
     */
    public static String invokeManagementPacket(DatagramSocket socket,
	    AddrPort remoteNode,
	    String command,
	    String param,
	    Content content,
	    boolean expectResponse) throws Exception
    {
	return invokeManagementPacket(socket, remoteNode, command, param, content, expectResponse, 3000, 6);
    }

    /**
     * Invokes a MANAGEMENT packet.
     *
     * @param socket datagram socket
     * @param remoteNode target node
     * @param command value of "Command" field at the header
     * @param param value of "Param" field at the header
     * @param content contents of the packet
     * @param expectResponse whether a response packet is expected by the user agent
     * @param timerF timer value (milliseconds)
     * @param retransMax maximum number of retransmissions of the request packet
     * @return value of response packet
     */
    public static String invokeManagementPacket(DatagramSocket socket,
	    AddrPort remoteNode,
	    String command,
	    String param,
	    Content content,
	    boolean expectResponse,
	    int timerF, int retransMax) throws Exception
    {
	// CSeq starts at 1 for MANAGEMENT and goes up by one for each MACK sent.
	int cseq = 1;

	SIPpacket packet = composeMANAGEMENTpacket(socket, remoteNode, command, param, content, cseq);
	SIPpacket pktResp = null;

	// Logging
	if (log != null)
	{
	    // Level 16 logs a one-line summary; level 32 logs the full packet text.
	    if (loglevel.Require(16))
	    {
		StringBuilder buf = new StringBuilder("send MANAGEMENT: command='");
		buf.append(command);
		if (param != null)
		{
		    buf.append("' param='");
		    buf.append(param);
		}
		buf.append('\'');
		log.println(buf.toString(), loglevel, 16);
	    }
	    if (loglevel.Require(32))
	    {
		StringBuilder buf = new StringBuilder("send ");
		buf.append(remoteNode.toString());
		buf.append(" at [");
		buf.append(StrDate.dateSimple());
		buf.append("] =======================================\r\n");
		buf.append(new String(packet.getData()));
		buf.append("\r\n/send ======================================\r\n");
		log.println(buf.toString(), loglevel, 32);
	    }
	}

	if (expectResponse) // A response expected by the user agent
	{
	    StringBuilder sb = new StringBuilder();
	    int respCode = 0;
	    // Provisional responses below 200 are answered with a MACK, which is then the packet sent
	    // next. Content from every response is gathered into sb.
	    while (true) // Until the final response or the error response
	    {
		pktResp = invoke(socket, remoteNode, packet, timerF, retransMax);
		// On no response respCode keeps its last value. If a provisional response came before the
		// silence, it stays below 200 and the gathered content is returned.
		if (pktResp == null || pktResp.sign == 0) break; // no response

		respCode = pktResp.responsecode;
		if (pktResp.content != null) sb.append(pktResp.content.toString());

		if (respCode >= 200) break; // final response or the error response

		// MACK
		cseq++;
		// The first MACK is built from the response. Later ones reuse it with only the CSeq
		// raised. Example: MANAGEMENT CSeq 1, then MACK CSeq 2, then the same MACK with CSeq 3.
		if (packet.hashrequest == SIPheader.REQ_MACK)
		{
		    packet.putCSeq(cseq, "MACK");
		}
		else packet = composeMACKpacket(socket, packet, pktResp, null, cseq);
	    }
	    // Code 0 means nothing was ever received.
	    if (respCode == 0) throw new SocketTimeoutException();
	    // Codes 300 and above are reported as an exception carrying the reason phrase, not as
	    // content.
	    if (respCode >= 300) throw new UnknownCommandException(SIPheader.getResponsePhrase(respCode));
	    return sb.toString();
	}
	else // No response expected by the user agent
	{
	    // Sent once with no retransmission; success is returned whether or not the node got it.
	    send(socket, remoteNode, packet);
	    return RESULT_SUCCEEDED;
	}
    }


    /**
     * Builds a MANAGEMENT request with a new Call-ID and the shared From tag. Nothing is sent
     * here.
     */
    public static SIPpacket composeMANAGEMENTpacket(DatagramSocket socket,
	    AddrPort remoteNode,
	    String command,
	    String param,
	    Content content,
	    int cseq) throws Exception
    {
	SIPpacket packet = new SIPpacket();

	// local interface
	final AddrPort localInterface = Util.getSimpleLocalInterface(remoteNode.getInetAddr(), socket);

	// URI
	String uriLocal = "sip:" + localInterface.toString();
	// Port 5060 is left out of the URI; any other port is written as host:port.
	String uriRemote = (remoteNode.port == 5060) ?
	    ("sip:" + remoteNode.szAddr) : // default port is left out
	    ("sip:" + remoteNode.toString()); // other ports are included

	// First line.
	StringBuilder buffer;
	// Extra capacity 19 = "MANAGEMENT " (11) + " SIP/2.0" (8).
	buffer = new StringBuilder(uriRemote.length() + 19);
	buffer.append("MANAGEMENT ");
	buffer.append(uriRemote);
	buffer.append(" SIP/2.0");

	packet.putRequestLine(buffer.toString());

	// CSeq
	packet.putCSeq(cseq, "MANAGEMENT");

	// "Command" field
	packet.header.add("Command", "command", command);

	// "Param" field
	if (param != null && param.length() > 0) packet.header.add("Param", "param", param);

	// "From" field
	buffer = new StringBuilder(uriLocal.length() + tagFrom.length() + 5);
	// Extra capacity 5 in the buffer above covers ";tag=".
	buffer.append(uriLocal);
	buffer.append(";tag=");
	buffer.append(tagFrom);
	packet.header.add("From", "from", buffer.toString());

	// "To" field
	packet.header.add("To", "to", uriRemote);

	// Call-ID
	packet.callid = StrID.uniqID();
	packet.header.add("Call-ID", "call-id", packet.callid);

	// Via
	packet.header.add(0, "Via", "via", SIPpacket.composeVia(localInterface, packet.calcBranchID()));

	// Contact
	packet.header.add("Contact", "contact", uriLocal);

	// User-Agent
	String productName = ProductInfo.getProductName();
	// UaInfo.set() is called only when no product name has been set yet, before the User-Agent
	// value is read.
	if (productName == null || productName.length() == 0)
	    UaInfo.set();
	packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());

	// content
	packet.content = content;

	return packet;
    }

    public static SIPpacket composeMACKpacket(
	    DatagramSocket socket,
	    SIPpacket packetDialog,
	    SIPpacket pktResp,
	    Content content,
	    int cseq) throws Exception
    {
	// The MACK keeps the Call-ID and top Via of the packet being acknowledged, and copies From and
	// To from the response, including any tag it carries.
	SIPpacket packet = new SIPpacket();

	// URI
	String uriRemote = SIPprotocol.getUri(pktResp.header.get("Contact", "contact"));
	// Falls back to the earlier packet's aor when the response has no usable Contact.
	if (uriRemote == null) uriRemote = packetDialog.aor;

	// First line.
	StringBuilder buffer = new StringBuilder(uriRemote.length() + 13);
	buffer.append("MACK ");
	buffer.append(uriRemote);
	buffer.append(" SIP/2.0");

	packet.putRequestLine(buffer.toString());

	// CSeq
	packet.putCSeq(cseq, "MACK");

	// "From" field
	packet.header.add("From", "from", pktResp.header.get("From", "from"));

	// "To" field
	packet.header.add("To", "to", pktResp.header.get("To", "to"));

	// Call-ID
	packet.callid = packetDialog.callid;
	packet.header.add("Call-ID", "call-id", packet.callid);

	// Via
	packet.header.add(0, "Via", "via", packetDialog.header.get("Via", "via"));

	// User-Agent
	packet.header.add("User-Agent", "user-agent", ProductInfo.getInfo());

	// content
	packet.content = content;

	return packet;
    }
}
