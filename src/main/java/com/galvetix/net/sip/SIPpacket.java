package com.galvetix.net.sip;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Envrnmt;
import com.galvetix.common.ProductInfo;
import com.galvetix.common.buffer.ByteBufferReader;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.ContentLoader;
import com.galvetix.net.content.RawContent;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class contains a packet of SIP protocol.
 * (Common components for providing easy implementation of SIP protocol.)
 */
public class SIPpacket extends SIPobject
{
	/**
	 * The default size of maximum packet (65535 bytes).
	 * The oversized packet is to be deleted when the packet size is larger than
	 * this setting.
	 */
	public static final int PACKET_SIZE = 65535;
	/**
	 * The size of the maximum packet in UDP (1500 bytes).
	 */
	public static final int PACKET_SIZE_UDP = 1500;
	private static final int STRBUFSIZE_SIPPACKET = 1100;
	
	public static final short MAX_FORWARDS = 70;
	
	/** Flag of SIP header 'sign'. (SIP request) */
	public static final byte SIGN_REQUEST = 0;
	/** Flag of SIP header 'sign'. (SIP response) */
	public static final byte SIGN_RESPONSE = 1;
	
	/** Flag of 'constructor with packet duplicating mode'. (variables) */
	public static final byte DUPLICATE_VARIABLES = 1;
	/** Flag of 'constructor with packet duplicating mode'. (SIP headers) */
	public static final byte DUPLICATE_HEADERS = 2;
	/** Flag of 'constructor with packet duplicating mode'. (content data) */
	public static final byte DUPLICATE_CONTENT_DATA = 4;
	/** Flag of 'constructor with packet duplicating mode'. (content pointer) */
	public static final byte DUPLICATE_CONTENT_POINTER = 8;
	
	
	/**
	 * The default length of unique ID made from SIP call for the 'branch' parameter of "Via" header.
	 */
	public static final int LEN_BRANCH_ID = 14;
	
	/**
	 * The mode of invalid Contact's treatment.
	 * This means an exception is thrown.
	 */
	public static final byte MODE_INVALID_CONTACT_EXCEPTION = 0;
	/**
	 * The mode of invalid Contact's treatment.
	 * This means the Contact is replaced with the remote address and port.
	 */
	public static final byte MODE_INVALID_CONTACT_TUNE_REMOTE = 1;
	/** The mode of invalid Contact's treatment. This means to send 'as is'. */
	public static final byte MODE_INVALID_CONTACT_AS_IS = 2;
	
	
	
	/**
	 * Whether the response is sent to the source port of the packet
	 * when the packet comes from behind NAT.
	 */
	public static boolean 	 bResponsePort = true;
	/** Whether the response is sent to the source port for a sender behind the same NAT. */
	public static boolean 	 bResponsePortFromSameBehindNAT = true;
	/** Whether it is decided as 'from NAT' environment when the source port changes. */
	public static boolean 	 bNatIfPortDiffer = false;
	/** Whether the description of server's product information is to be hidden. */
	public static boolean 	 bHideServer = false;;
	
	/** The maximum size of packet. The oversized packet is to be deleted. */
	public static int 	 maxSizePacket = PACKET_SIZE;
	
	/**
	 * Whether the 'rport' parameter would be added in the Via header.
	 * The default value is 'false'.
	 */
	public static boolean 	 bAddRport = false;
	/**
	 * Whether the 'rport' parameter with the source port would be added to the Via header
	 * of a received request which has no 'rport' parameter.
	 * The default value is 'false'.
	 */
	public static boolean 	 bAddRportReceived = false;
	/**
	 * Whether the local host address is also checked for NAT.
	 * The default value is 'false'.
	 */
	public static boolean 	 bReceivedForLocalhost = false;
	
	/**
	 * This is the invalid Contact's treatment, set to remote address by default.
	 */
	public static byte   modeInvalidContactBehavior = MODE_INVALID_CONTACT_TUNE_REMOTE;
	
	public static boolean bKeyIgnoreURI = true;
	
	/** The ID to distinguish with other application. */
	public String    tagListener = StrID.tagUniq;
	/** The hash code of tagListener. */
	public int       hashTagListener = -1;
	/** The mode of duplicating. */
	public byte      modeDuplicate = 0;
	/** Request/Status line. */
	public String    request = null;
	/** Request method name. */
	public String    requestmethod = null;
	/** The hash code of request method name. */
	public int       hashrequest = 0;
	/** SIP request or response in SIGN_REQUEST or SIGN_RESPONSE. */
	public byte      sign = -1;
	/** Response code. */
	public int       responsecode = 0;
	/** Sequence number. */
	public long      seqnum = 0;
	/** AOR.(address of record) */
	public String    aor = null;
	/** Call-ID. */
	public String    callid = null;
	/** SIP session key (SIP signal).*/
	public KeyStat   keystat = null;
	public KeyStat   keystatPrevious = null;
	/** Remote address and port. */
	public AddrPort        apRemote = null;
	/** Responsable address and port. */
	public AddrPort        apResponsable = null;
	/** Contact address and port (original declaration). */
	public AddrPort			apContactOrg = null;
	/** Contact address and port. */
	public AddrPort			apContact = null;
	/** Send-to address and port. */
	public AddrPort 	apSent = null;
	/** Sent-by address and port. */
	public AddrPort        apSentBy = null;
	/** Whether it matches hint of NAT. */
	public boolean			bFromBehindNAT = false;
	/** Whether the packet is for debugging. */
	public static boolean bDebugMirroring = false;
	/** Whether the packet is mirroring. */
	public boolean    bMirroring = false;
	/** Time when X-Mirroring arrived. */
	public long 	 timeStampMirroring = 0;
	/** Whether keep-alive responses are detected. */
	public static boolean	 bUseKeepAliver = false;
	/** Device transport type. */
	public String    transport = "UDP";
	/**
	 * Connection holder to provide a channel between SIP systems.
	 * The engine of SIP communication is able to use generic interface
	 * by this variable without depending on the engine itself.
	 */
	public SIPtransportConnection  trancon = null;
	/** SIP header table. */
	public SIPheaderTable header = null;
	/** Whether the packet is stateful proxyed. */
	public int	 sph = 0;
	/** The content of the packet. */
	public Content   content = null;
	
	/** Exception at parsing time. */
	public Exception 	exception = null;
	
	/** Received time. */
	public long 	 timeStamp = 0;
	/** The timestamp of dispatching. */
	public long 	 timeStampDispatchIn = 0;
	
	/** The SIP session keeper (SIPsessionImple object). */
	public SIPsessionImple 	 ssi = null;
	
	/** The environment information under a SIP service. */
	public Envrnmt 	 env = null;
	
	/**
	 * The substitutive IP address and port to send the message
	 * when the destination is not defined.
	 */
	public AddrPort		apXdestination = null;
	
	/** The hash key of the request outside of the dialog. */
	public int 	 hashRequestOutsideDialog = 0;
	/** The SIP session keeper of the original dialog. */
	public SIPsessionImple 	 ssiOriginalDialog = null;
	
	/** Whether the response is for registration keep-alive . */
	public boolean   bKeepAliveResponse = false;
	
	/** Whether the packet is ignored forcibly. */
	public boolean   bBeIgnored = false;
	
	/** Whether the packet is dispatched by push notification. */
	public boolean   bPNdispatched = false;
	
	
	/**
	 * Whether a new reader is used.
	 */
	public static boolean   bNewReader = true;
	public int hashOriginalBranch = 0;
	
	
	
	/**
	 * SIP packet for default use.
	 */
	public SIPpacket()
	{
		header = new SIPheaderTable();
	}
	
	/**
	 * SIP packet for default use.
	 * 
	 * @param tagListener The ID to distinguish with other application.
	 */
	public SIPpacket(String tagListener)
	{
		this();
		this.tagListener = tagListener;
	}
	
	/**
	 * SIP packet for receiving from network.
	 * 
	 * @param packet received packet
	 */
	public SIPpacket(DatagramPacket packet) throws Exception
	{
		this (packet.getData(),
				packet.getLength(),
				new AddrPort(packet.getAddress(), packet.getPort()),
				null);
	}
	
	/**
	 * SIP packet for receiving from network.
	 * 
	 * @param packet received packet
	 * @param tagListener The ID to distinguish with other application.
	 */
	public SIPpacket(DatagramPacket packet, String tagListener) throws Exception
	{
		this (packet.getData(),
				packet.getLength(),
				new AddrPort(packet.getAddress(), packet.getPort()),
				tagListener);
	}
	
	/**
	 * SIP packet for receiving from network.
	 * 
	 * @param packetByte BYTE array including some SIP packet.
	 * @param packetLength Packet size to judge that the packet is available.
	 * @param apRemote Source address and port to receive the packet.
	 */
	public SIPpacket(byte[] packetByte, int packetLength, AddrPort apRemote) throws Exception
	{
		this (packetByte, packetLength, apRemote, null);
	}
	
	/**
	 * SIP packet for receiving from network.
	 * 
	 * @param packetByte BYTE array including some SIP packet.
	 * @param packetLength Packet size to judge that the packet is available.
	 * @param apRemote Source address and port to receive the packet.
	 * @param tagListener The ID to distinguish with other application.
	 */
	public SIPpacket(byte[] packetByte, int packetLength, AddrPort apRemote, String tagListener
			) throws Exception
	{
		this (packetByte, packetLength, apRemote, tagListener, true);
	}
	
	/**
	 * SIP packet for receiving from network.
	 * 
	 * @param packetByte BYTE array including some SIP packet.
	 * @param packetLength Packet size to judge that the packet is available.
	 * @param apRemote Source address and port to receive the packet.
	 * @param tagListener The ID to distinguish with other application.
	 * @param blockingMode Whether the content is raw one when it is binary.
	 */
	public SIPpacket(byte[] packetByte, int packetLength, AddrPort apRemote, String tagListener, boolean blockingMode
			) throws Exception
	{
		header = new SIPheaderTable();
		
		this.tagListener = tagListener;
		this.apRemote = apRemote;
		
		String szString = new String(packetByte, 0, packetLength);
		
		int linenum = 0;
		int positionStart = 0;
		int positionEnd;
		String headerName = null;
		String headerVal = null;
		String strLine;
		
		while ( (positionEnd = szString.indexOf('\n', positionStart)) >= 0 )
		{
			strLine = szString.substring(positionStart, positionEnd);
			positionStart = positionEnd + 1;
			
			if (linenum == 0)
			{
				// Request/Status line
				putRequestLine(strLine.trim());
				
				if (sign == SIGN_REQUEST && aor == null)
					throw new InvalidSIPException("No AOR found");
			} else if (strLine.trim().length() == 0) {
				// Deal with last line
				if (headerVal != null)
				{
					header.add(headerName, headerVal);
				}
				
				String contentType = header.get("Content-Type", "content-type");
				if (contentType != null)
				{
					String contentLength = header.get("Content-Length", "content-length");
					if (contentLength != null)
					{
						int len = Integer.parseInt(contentLength);
						if (len > 0)
						{
							content = ContentLoader.load(contentType, blockingMode);
							int start = ByteUtil.indexOfBySimple(packetByte, ByteUtil.BLANKLINE, positionEnd - 3);
							if (start > 0 && start + 4 <= packetLength) {
								start += 4;
							} else {
								start = szString.substring(0, positionEnd + 1).getBytes().length;
							}
							if (len > packetLength - start)
								len = Math.max(0, packetLength - start);
							content.setData(packetByte, start, len);
						}
					}
				}
				// End of SIP header
				break;
			} else if ( (strLine.charAt(0) != ' ') && (strLine.charAt(0) != '\t') )
			{
				if (headerVal != null)
				{
					header.add(headerName, headerVal);
				}
				
				int index = strLine.indexOf(':');
				if (index > 0)
				{
					headerName = strLine.substring(0, index).trim();
					headerVal  = strLine.substring(index+1).trim();
				}
			} else {
				// Folded line: append to the previous header value
				if (headerVal != null)
				{
					String strData = strLine.trim();
					StringBuilder builder = new StringBuilder(headerVal.length() + strData.length() + 1);
					builder.append(headerVal);
					builder.append(' ');
					builder.append(strData);
					headerVal = builder.toString();
				}
			}
			
			linenum++;
		}
		
		analyzeBuf();
	}
	
	/**
	 * SIP packet read from a transport connection.
	 * 
	 * @param trancon For transmitting SIP protocol unified from other transports (UDP, TCP, TLS, etc).
	 */
	public SIPpacket(SIPtransportConnection trancon) throws Exception
	{
		this (trancon, null, true);
	}
	
	/**
	 * SIP packet read from a transport connection.
	 * 
	 * @param trancon For transmitting SIP protocol unified from other transports (UDP, TCP, TLS, etc).
	 * @param tagListener The ID to distinguish with other application.
	 */
	public SIPpacket(SIPtransportConnection trancon, String tagListener) throws Exception
	{
		this (trancon, tagListener, true);
	}
	
	/**
	 * SIP packet read from a transport connection.
	 * 
	 * @param trancon For transmitting SIP protocol unified from other transports (UDP, TCP, TLS, etc).
	 * @param tagListener The ID to distinguish with other application.
	 * @param blockingMode Whether the content is raw one when it is binary.
	 */
	public SIPpacket(SIPtransportConnection trancon, String tagListener, boolean blockingMode
			) throws Exception
	{
		if (bNewReader)
		{
			init (trancon.getRemoteAddrPort(),
					(ByteBufferReader)trancon.getReader(),
					tagListener, blockingMode, trancon);
		} else {
			init (trancon.getRemoteAddrPort(),
					(BufferedReader)trancon.getReader(),
					tagListener, blockingMode, trancon);
		}
	}
	
	/**
	 * SIP packet for TCP protocol.
	 * 
	 * @param apRemote Source address and port to receive the packet.
	 * @param bufReader Buffered reader for parsing SIP messages.
	 */
	public SIPpacket(AddrPort apRemote, ByteBufferReader bufReader, String tagListener
			, boolean blockingMode, SIPtransportConnection trancon) throws Exception
	{
		init (apRemote, bufReader, tagListener, blockingMode, trancon);
	}
	
	private void init(AddrPort apRemote, ByteBufferReader bufReader, String tagListener
			, boolean blockingMode, SIPtransportConnection trancon) throws Exception
	{
		if (bufReader == null)
			throw new Exception("The connection has been closed.");
		
		if (trancon != null)
		{
			if (!trancon.isConnected())
				throw new Exception("The connection has been closed.");
			
			this.trancon = trancon;
			transport = trancon.getTransportType();
		}
		
		this.tagListener = tagListener;
		this.apRemote = apRemote;
		
		header = new SIPheaderTable();

		String strLine;
		boolean bFound = true;
		int wholeLength = 0;
		
		String headerName = null;
		String headerVal = null;
		
		while ((strLine = bufReader.readLine()) != null)
		{
			wholeLength += strLine.length();
			
			if (wholeLength > maxSizePacket)
				// Don't accept the too large packet.
				throw new InvalidSIPException("Too large SIP packet (it is larger than " + wholeLength + ") [" +apRemote.toString() + "]");			
			
			if (bFound)
			{
				if ((strLine = strLine.trim()).length() == 0)
					// Have not got first line yet.
				{
					continue;
				}
				
				if (strLine.startsWith("SIP")
						|| strLine.substring(strLine.lastIndexOf(' ') + 1).startsWith("SIP") )
				{
					putRequestLine(strLine);
					bFound = false;
					
					if (sign == SIGN_REQUEST && aor == null)
						throw new InvalidSIPException("No AOR found");
				}
				continue;
			}
			else
			{
				if (strLine.trim().length() == 0)
				{
					// Deal with last line
					if (headerVal != null)
					{
						header.add(headerName, headerVal);
					}
					
					String contentType = header.get("Content-Type", "content-type");
					if (contentType != null)
					{
						String contentLength = header.get("Content-Length", "content-length");
						if (contentLength != null)
						{
							int len = Integer.parseInt(contentLength);
							if (len > 0)
							{							
								wholeLength += len;
								if (wholeLength > maxSizePacket)
									// Don't accept the too large packet.
									throw new InvalidSIPException("Too large SIP packet (it is larger than " + wholeLength + ") [" +apRemote.toString() + "]");			
								byte data[] = new byte[len];
								int readlen = bufReader.read(data, 0, len);
								
								content = ContentLoader.load(contentType, blockingMode);
								if (readlen == len)
									content.setData(data);
								else
									content.setData(data, 0, readlen);
							}
						}
					}
					// End of SIP header
					break;
				}
				
				if ( (strLine.charAt(0) != ' ') && (strLine.charAt(0) != '\t') )
				{
					if (headerVal != null)
					{
						header.add(headerName, headerVal);
					}
					
					int index = strLine.indexOf(':');
					if (index > 0)
					{
						headerName = strLine.substring(0, index).trim();
						headerVal  = strLine.substring(index+1).trim();
					}
				}
				else
				{
					// Folded line: append to the previous header value
					if (headerVal != null)
					{
						String strData = strLine.trim();
						StringBuilder builder = new StringBuilder(headerVal.length() + strData.length() + 1);
						builder.append(headerVal);
						builder.append(' ');
						builder.append(strData);
						headerVal = builder.toString();
					}
				}
			}
		}
		
		analyzeBuf();
	}
	
	/**
	 * SIP packet for TCP protocol.
	 * 
	 * @param apRemote Source address and port to receive the packet.
	 * @param bufReader Buffered reader for parsing SIP messages.
	 */
	private void init(AddrPort apRemote, BufferedReader bufReader, String tagListener
			, boolean blockingMode, SIPtransportConnection trancon) throws Exception
	{		
		if (trancon != null)
		{
			this.trancon = trancon;
			transport = trancon.getTransportType();
		}
		
		header = new SIPheaderTable();
		this.tagListener = tagListener;
		this.apRemote = apRemote;
		
		String strLine;
		boolean bFound = true;
		String headerName = null;
		String headerVal = null;
		int wholeLength = 0;
		
		if (bufReader == null)
			throw new Exception("The reader has been closed. [" +apRemote.toString() + "]");
		
		while ((strLine = bufReader.readLine()) != null)
		{
			if (strLine.length() > maxSizePacket)
				// Don't accept the too large packet.
				throw new InvalidSIPException("Too large SIP packet (it is larger than " + strLine.length() + ") [" +apRemote.toString() + "]");			
			
			if (bFound)
			{
				if ((strLine = strLine.trim()).length() == 0)
				{
					// Have not got first line yet.
					continue;
				}
				
				wholeLength = strLine.length();
				
				if (strLine.startsWith("SIP")
						|| strLine.substring(strLine.lastIndexOf(' ') + 1).startsWith("SIP") )
				{
					putRequestLine(strLine);
					bFound = false;
					
					if (sign == SIGN_REQUEST && aor == null)
						throw new InvalidSIPException("No AOR found");
				}
				continue;
			}
			else
			{
				if (strLine.trim().length() == 0)
				{
					// Deal with last line
					if (headerVal != null)
					{
						header.add(headerName, headerVal);
					}
					
					String contentType = header.get("Content-Type", "content-type");
					if (contentType != null)
					{
						String contentLength = header.get("Content-Length", "content-length");
						if (contentLength != null)
						{
							int len = Integer.parseInt(contentLength);
							if (len > 0)
							{
								wholeLength += len;
								if (wholeLength > maxSizePacket)
									// Don't accept the too large packet.
									throw new InvalidSIPException("Too large SIP packet (it is larger than " + wholeLength + ") [" +apRemote.toString() + "]");			
								
								byte data[] = new byte[len];
								int ch;
								int actualLength = len;
								for (int a = 0; a < len; a++)
								{
									ch = bufReader.read();
									if (ch == -1)
									{
										actualLength = a;
										break;
									}
									data[a] = (byte)ch;
								}
								
								if (actualLength != len)
								{
									byte[] buf = new byte[actualLength];
									System.arraycopy(data, 0, buf, 0, actualLength);
									data = buf;
								}
								
								content = ContentLoader.load(contentType, blockingMode);
								content.setData(data);
							}
						}
					}
					// End of SIP header
					break;
				}
				else
				{
					wholeLength += strLine.length();
					if (wholeLength > maxSizePacket)
						// Don't accept the too large packet.
						throw new InvalidSIPException("Too large SIP packet (it is larger than " + wholeLength + ") [" +apRemote.toString() + "]");			
				}
				
				if ( (strLine.charAt(0) != ' ') && (strLine.charAt(0) != '\t') )
				{
					if (headerVal != null)
					{
						header.add(headerName, headerVal);
					}
					
					int index = strLine.indexOf(':');
					if (index > 0)
					{
						headerName = strLine.substring(0, index).trim();
						headerVal  = strLine.substring(index+1).trim();
					}
				}
				else
				{
					// Folded line: append to the previous header value
					if (headerVal != null)
					{
						String strData = strLine.trim();
						StringBuilder builder = new StringBuilder(headerVal.length() + strData.length() + 1);
						builder.append(headerVal);
						builder.append(' ');
						builder.append(strData);
						headerVal = builder.toString();
					}
				}
			}
		}
		
		analyzeBuf();
	}
	
	/**
	 * SIP packet generator from an already split request line, headers and content.
	 */
	public SIPpacket(SIPtransportConnection trancon, String strRequestLine, SIPheaderTable headers, byte[] content, String tagListener, boolean blockingMode)
			throws Exception
	{
		this (trancon.getRemoteAddrPort(), strRequestLine, headers, content, tagListener, blockingMode, trancon);
	}
	
	/**
	 * SIP packet generator for relaying or delegate message from other type of transport.
	 */
	public SIPpacket(AddrPort apRemote, String strRequestLine, SIPheaderTable headers, byte[] content, String tagListener, boolean bBlocking)
			throws Exception
	{
		this (apRemote, strRequestLine, headers, content, tagListener, bBlocking, null);
	}
	
	public SIPpacket(AddrPort apRemote, String strRequestLine, SIPheaderTable headers, byte[] content, String tagListener, boolean bBlocking,
			SIPtransportConnection trancon)
			throws Exception
	{
		if (trancon != null)
		{
			this.trancon = trancon;
			transport = trancon.getTransportType();
		}
		
		this.apRemote = apRemote;
		this.header = headers;
		this.tagListener = tagListener;
		
		putRequestLine(strRequestLine);
		if (sign == SIGN_REQUEST && aor == null)
			throw new InvalidSIPException("No AOR found");		
		
		if (content != null)
		{
			String contentType = header.get("Content-Type", "content-type");
			if (contentType != null)
			{
				this.content = ContentLoader.load(contentType, bBlocking);
				this.content.setData(content);
			}
		}
		
		analyzeBuf();
	}
	
	
	@Override
	public String toString()
	{
		if (sign == SIGN_REQUEST)
			return request;
		
		StringBuilder builder = new StringBuilder();
		builder.append(responsecode);
		builder.append('-');
		builder.append(requestmethod);
		return builder.toString();
	}
	
	
	/**
	 * This method is to analyze and move some SIP information from buffered data to a route for efficient access.
	 * 
	 * @throws Exception If it detects an invalid SIP packet.
	 */
	public void analyzeBuf() throws Exception
	{
		timeStamp = System.currentTimeMillis();
		
		if (header.size() == 0)
		{
			throw new InvalidSIPException("No headers [" +apRemote.toString() + "]");
		}
		
		callid = header.get("Call-ID", "call-id");
		if (callid == null)
		{
			throw new InvalidSIPException("No Call-ID header [" +apRemote.toString() + "]");
		}
		
		if ((bUseKeepAliver) && (tagListener != null)
				&& (callid.startsWith(tagListener)) ) // Maybe it's a keep-alive
		{
			String param = SIPprotocol.getParam(header.get("From", "from"), "tag");
			if (param != null && param.endsWith(tagListener))
			{
				// Perhaps it's a keep-alive.
				bKeepAliveResponse = true;
				// Do not do other analyze to reduce CPU loading.
				return;
			}
		}
		
		String strCseq = header.get("CSeq", "cseq");
		
		if (strCseq != null)
		{
			int posSpace = strCseq.indexOf(' ');
			seqnum = Long.parseLong(strCseq.substring(0, posSpace));
			requestmethod = strCseq.substring(posSpace + 1).trim();
			
			if (requestmethod.indexOf(' ') > 0)
			{
				throw new InvalidSIPException("Bad CSeq: \"" + strCseq + "\" [" +apRemote.toString() + "]");
			}
			
			// The method of a request must match the one in CSeq
			if (sign == SIGN_REQUEST)
			{
				if (hashrequest != requestmethod.hashCode())
				{
					throw new InvalidSIPException("Invalid method name: " + requestmethod + " [" +apRemote.toString() + "]");
				}
			} else {
				hashrequest = requestmethod.hashCode();
			}
			
			StringBuilder builderCseq = new StringBuilder(requestmethod.length() + 5);
			builderCseq.append(seqnum);
			builderCseq.append(' ');
			builderCseq.append(requestmethod);
			header.replace("CSeq", "cseq", builderCseq.toString());
			
			String strMirroring = header.get("X-Mirroring", "x-mirroring");
			if (strMirroring != null)
			{
				bMirroring = true;
				
				String remoteaddr = SIPprotocol.getParam(strMirroring, "src");
				// Only a copy sent by the mirroring pair carries the source of the original packet.
				if (remoteaddr != null && SIPsvListener.listener != null && SIPsvListener.listener.mirroring != null
						&& SIPsvListener.listener.mirroring.apPair != null
						&& SIPsvListener.listener.mirroring.apPair.getInetAddr().equals(apRemote.getInetAddr()))
				{
					if (remoteaddr.indexOf(':') < 0)
					{
						StringBuilder builder1 = new StringBuilder(remoteaddr.length() + 6);
						builder1.append(remoteaddr);
						builder1.append(':');
						builder1.append(SIPaddrPort.SIP_PORT);
						remoteaddr = builder1.toString();
					}
					
					try {
						apRemote = new AddrPort(remoteaddr);
					} catch (Exception e)
					{}
				}
				
				remoteaddr = SIPprotocol.getParam(strMirroring, "transport");
				if (remoteaddr != null)
					transport = remoteaddr;
				
				remoteaddr = SIPprotocol.getParam(strMirroring, "time");
				if (remoteaddr != null)
					timeStampMirroring = Long.parseLong(remoteaddr);
				
				// Remove the information of mirroring. (this information is for debugging)
				if (!bDebugMirroring)
				{
					header.remove("X-Mirroring", "x-mirroring");
				}
			}
			
			String szContact = header.get("Contact", "contact");
			if ((szContact != null) && (!szContact.equals("*")) )
			{
				try {
					apContact = SIPaddrPort.toAddrPort(szContact);
					apContactOrg = apContact;
					
					if (apContact != null && !apContact.isValid())
					{
						// It is invalid IP address.
						StringBuilder builder = new StringBuilder();
						builder.append("Contact's IP address is not valid.(");
						builder.append(apContact.szAddr);
						builder.append(") [");
						builder.append(apRemote.toString());
						builder.append(']');
						String strExcMessage = builder.toString();
						apContact = null;
						throw new Exception(strExcMessage);
					}
				} catch (Exception e)
				{
					exception = e;
				}
			}
			
			// Via:  SIP/2.0/UDP 192.168.0.10:5060;rport;branch=z9hG4bKhjhs8ass877
			//                   =============
			String szVia = header.get("Via", "via");
			String szViaAddr = null;
			int viaport = SIPaddrPort.SIP_PORT;
			int spaceIndex, spaceIndex2;
			
			if (szVia != null)
			{
				int nSlashPos = szVia.indexOf('/');
				if (nSlashPos > 0)
				{
					nSlashPos = szVia.indexOf('/', nSlashPos+1);
					if (nSlashPos > 0)
					{
						nSlashPos += 1;
						spaceIndex = szVia.indexOf(' ', nSlashPos);
						if (spaceIndex > 0)
						{
							String trans = szVia.substring(nSlashPos, spaceIndex).toUpperCase();
							if (!trans.equals(transport))
								exception = new Exception("Transport doesn't match in Via: " + trans);
							
							spaceIndex2 = szVia.indexOf(';', spaceIndex + 1);
							if (spaceIndex2 > 0)
							{							
								szViaAddr = szVia.substring(spaceIndex + 1, spaceIndex2).trim();
							}
							else
								szViaAddr = szVia.substring(spaceIndex + 1).trim();    															
						}
					}
				}
				
				if (!transport.equals("UDP"))
					viaport = apRemote.port;
				
				if (!DnsClient.isInvalidFQDN(szViaAddr))
				{
					try {
						apSentBy = new SIPaddrPort(szViaAddr);
						viaport = apSentBy.port;
						
						if (!apSentBy.isValid())
							apSentBy = null;
						
					} catch (UnknownHostException e1)
					{
						if (!AddressCommon.isIpDigitsPort(szViaAddr))
						{
							spaceIndex = szViaAddr.indexOf(':');
							if (spaceIndex > 0)
							{
								viaport = Integer.parseInt(szViaAddr.substring(spaceIndex + 1));
								if (viaport > 65535 || viaport < 0)
								{
									StringBuilder builder = new StringBuilder();
									builder.append("Invalid Sent-By:  via=");
									builder.append(szVia);
									if (sign == SIGN_REQUEST)
									{
										builder.append("  method=");
										builder.append(requestmethod);
									}
									builder.append("  remote=");
									builder.append(apRemote.toString());
									throw new Exception(builder.toString());
								}
							}
						}
					} catch (Exception e2)
					{
						StringBuilder builder = new StringBuilder();
						builder.append("Invalid Sent-By:  via=");
						builder.append(szVia);
						if (sign == SIGN_REQUEST)
						{
							builder.append("  method=");
							builder.append(requestmethod);
						}
						builder.append("  remote=");
						builder.append(apRemote.toString());
						throw new Exception(builder.toString());
					}
				}
			}
			
			if (sign == SIGN_REQUEST)
			{
				apResponsable = new AddrPort(apRemote.szAddr, apRemote.inetAddr, viaport);
				if (szVia != null)
				{	
					if (tagListener != null)
					{
						//////////////// Stateful proxy check ////////////////
						Enumeration enuma = header.elements();
						KeyStat tmpkey = null;
						
						String hname;
						SIPheadVal	headval = null;
						
						while (enuma.hasMoreElements())
						{
							headval = (SIPheadVal)enuma.nextElement();
							
							if (headval != null)
							{
								hname = headval.name;
								if ("via".equals(hname))
								{
									tmpkey = parseBranchIDListener(headval.val);
									if (tmpkey != null)
									{
										// Check if it is invalid transaction.
										if (SIPsvListener.listener != null)										
										{
											SIPsessionRecord record = SIPsvListener.listener.tblSession.get(tmpkey);
											if (record == null || (record instanceof SessionStat
													&& ((SessionStat)record).totalHopSpiral == 1) )
											{
												// It is unknown or invalid transaction.
												sph = 0;
												tmpkey = null;
											}
										}
										
										if (tmpkey != null)
										{
											keystatPrevious = tmpkey;
											if (sph == 0)
												sph = 1;
											break;
										}
									}
								}
							}
						}
					} else {
						sph = 1;
					}
					
					int idx = StrUtil.indexOfIgnoreCase(szVia, ";rport");
					
					if (idx > 0)
					{
						spaceIndex = szVia.indexOf('=', idx+1);
						spaceIndex2 = szVia.indexOf(';', idx+1);
						if (spaceIndex >= 0 && spaceIndex2 > 0 && spaceIndex > spaceIndex2)
						{
							spaceIndex = -1;
						}
						
						if (spaceIndex < 0) // It has 'rport' parameter but no value.
						{
							StringBuilder builder = new StringBuilder(szVia.length() + 12);
							builder.append(szVia.substring(0, idx));
							builder.append(";rport=");
							builder.append(apRemote.port);
							if (spaceIndex2 > 0)
							{
								builder.append(szVia.substring(spaceIndex2));
							}
							szVia = builder.toString();
							apResponsable.port = apRemote.port;
							
						} else {    				
							String strParam = SIPprotocol.getParam(szVia, "rport");
							if (strParam != null)
								apResponsable.port = Integer.parseInt(strParam);
						}
					} else if (bAddRportReceived)
					{
						StringBuilder builder = new StringBuilder(szVia.length() + 12);
						builder.append(szVia);
						builder.append(";rport=");
						builder.append(apRemote.port);
						szVia = builder.toString();
						apResponsable.port = apRemote.port;
					}
					
					String strVia = SIPprotocol.removeParam(szVia, "received");
					
					if (   !transport.startsWith("WS") 
							&& ((apSentBy == null || !AddressCommon.isIpDigitsPort(szViaAddr)
							|| !apRemote.equalsInetAddr(apSentBy) )) )
					{
						StringBuilder builder = new StringBuilder(strVia.length() + 15);
						builder.append(strVia);
						builder.append(";received=");
						builder.append(apRemote.szAddr);
						strVia = builder.toString();
						
						if (apRemote.isGlobalAddress()) {
							if ( (bReceivedForLocalhost) ||
									(apSentBy != null && !Util.isLocalHost(apSentBy.getInetAddr()))
									|| !Util.isLocalHost(apRemote.getInetAddr()) )
								if (apSentBy != null && !apSentBy.isGlobalAddress())
								{
									header.replace("P-Behind-NAT", "p-behind-nat", "Yes");
									bFromBehindNAT = true;									
									if (bResponsePort)
										apResponsable.port = apRemote.port;
								} 
						} else {
							if (bResponsePortFromSameBehindNAT && bResponsePort
									&& (apSentBy != null && apSentBy.getInetAddr() != null)
									&& apSentBy.isGlobalAddress())
							{
								apResponsable.port = apRemote.port;
							}
						}
					} else {
						// NAT checking by the source port
						if (bNatIfPortDiffer && apSentBy != null && apRemote.isGlobalAddress()
								&& (apSentBy.szAddr.equals(apRemote.szAddr)
										&& apSentBy.port != apRemote.port) )
						{
							header.replace("P-Behind-NAT", "p-behind-nat", "Yes");
							bFromBehindNAT = true;								
							if (bResponsePort)
								apResponsable.port = apRemote.port;
						}
					}
					
					if (apContact != null)
					{
						if (apSentBy != null)
						{
							if (apContact.szAddr.equals(apSentBy.szAddr))
							{
								if (apContact.port == apSentBy.port)
									apContact = apResponsable.duplicate();
								else
									apContact = new AddrPort(apRemote.szAddr, apRemote.inetAddr, apContact.port);
							}
						}

						try {
							if (!apContact.isGlobalAddress())
							{
								// It may be not accepted on globalnet. (local or NAT contact address)
								if (bFromBehindNAT)
								{
									// NATted
									if (modeInvalidContactBehavior == MODE_INVALID_CONTACT_EXCEPTION)
										throw new Exception("'Contact: " + apContact.toString() + "' will be not reached. [" +apRemote.toString() + "]");
									else if (modeInvalidContactBehavior == MODE_INVALID_CONTACT_TUNE_REMOTE)
										apContact = apRemote.duplicate();
								} else if (apRemote.isGlobalAddress() && (!Util.isLocalHost(apContact.getInetAddr())
										|| !Util.isLocalHost(apRemote.getInetAddr()) ))
								{
									header.replace("P-Behind-NAT", "p-behind-nat", "Yes");
									bFromBehindNAT = true;
									apContact = apRemote.duplicate();
								}
							}
						} catch (Exception e2) {
							exception = e2;
						}
					}
					
					header.replace("Via", "via", strVia);
					
				} else {
					// Via doesn't exist
					if (apContact != null)
					{
						if (!apContact.isGlobalAddress() && apRemote.isGlobalAddress())
						{
							header.replace("P-Behind-NAT", "p-behind-nat", "Yes");
							bFromBehindNAT = true;
							apContact = apRemote.duplicate();
						} else if (Util.isLocalHost(apRemote.getInetAddr()) && Util.isLocalHost(apContact.getInetAddr()))
						{
							apContact = new AddrPort(apRemote.szAddr, apRemote.inetAddr, apContact.port);
						}
					}
				}
				
				keystat = new KeyStat(callid, 0, getKeyCode());
				
				String strRecordRoute = header.get("Record-Route", "record-route");
				if (strRecordRoute != null)
				{
					try {
						SIPaddrPort sapRecord = SIPaddrPort.toAddrPort(strRecordRoute);
						if (!sapRecord.isValid())
						{
							// It is invalid IP address.
							StringBuilder builder = new StringBuilder();
							builder.append("Record-Route's IP address is not valid.(");
							builder.append(sapRecord.szAddr);
							builder.append(") [");
							builder.append(apRemote.toString());
							builder.append(']');
							throw new Exception(builder.toString());
						}
					} catch (Exception e3)
					{
						exception = e3;
					}
				}
				
			} else {
				if (szVia != null)
				{
					if (tagListener != null)
					{
						KeyStat tmpkey = parseBranchIDListener(szVia);
						if (tmpkey != null)
						{
							keystat = tmpkey; // should backup the results which is detected already
							if (sph > 0) sph--;
						}
					}
				}
				
				apResponsable = apRemote.duplicate();
				if (apContact != null)
				{
					if (apRemote.isGlobalAddress() && !apContact.isGlobalAddress())
					{
						if (!bReceivedForLocalhost && Util.isLocalHost(apContact.getInetAddr())
								&& Util.isLocalHost(apRemote.getInetAddr()) )
						{
						} else {
							bFromBehindNAT = true;
							apContact = apRemote.duplicate();
						}
					} else if (Util.isLocalHost(apRemote.getInetAddr()) && Util.isLocalHost(apContact.getInetAddr()))
					{
						apContact = new AddrPort(apRemote.szAddr, apRemote.inetAddr, apContact.port);
					}
				}
			}
		} else {
			throw new InvalidSIPException("No CSeq [" +apRemote.toString() + "]");
		}
	}
	
	/**
	 * This method returns the source address and port of the packet.
	 * 
	 * @return  The source address of the packet.
	 */
	public AddrPort getAddrPortRemote()
	{
		return apRemote;
	}
	
	/**
	 * To decide that the packet includes the content. 
	 * 
	 * @return Whether the packet include the Content.
	 */
	public boolean containContent()
	{
		if(content == null)
			return false;
		return true;
	}

	/**
	 * Setup the Request-Line of SIP message. (packet) This is convenient to change
	 * method and response code with keeping the route. It will remain all route and dialog information.
	 */
	public void putRequestLine(String request)
	{
		this.request = request;
		
		byte preSign = sign;
		if (!this.request.startsWith("SIP")) {
			// The packet is SIP request.
			sign = SIGN_REQUEST;
			requestmethod = request.substring(0, request.indexOf(' '));
			hashrequest = requestmethod.hashCode();
			responsecode = 0;
			aor = SIPprotocol.getUri(this.request);
		} else {
			// The packet is SIP response.
			sign = SIGN_RESPONSE;
			int pos = this.request.indexOf(' ');
			int pos2;
			if ((pos2 = this.request.indexOf(' ', pos+1)) > 0)
				responsecode = Integer.parseInt(this.request.substring(pos+1, pos2));
			else
				responsecode = Integer.parseInt(this.request.substring(pos+1));
		}
		
		if (sign != preSign)
		{
			bFromBehindNAT = false;
			apSent = null;
		}
	}
	
	/**
	 * Setup the Request-Line of SIP message. (packet) This is convenient to change
	 * method and response code with keeping the route. It will remain all route and dialog information.
	 * 
	 * @param responsecode Response code.
	 */
	public void putRequestLine(int responsecode)
	{
		if (sign == SIGN_REQUEST)
		{
			bFromBehindNAT = false;
			apSent = null;
		}
		
		this.request = SIPheader.getResponsePhrase(responsecode);
		this.sign = SIGN_RESPONSE;
		this.responsecode = responsecode;
	}
	
	
	/**
	 * Setup the CSeq header.
	 */
	public void putCSeq(long seq, String method)
	{
		StringBuilder builder = new StringBuilder(method.length() + 5);
		builder.append(seq);
		builder.append(' ');
		builder.append(method);
		header.replace("CSeq", "cseq", builder.toString());
		this.seqnum = seq;
		this.requestmethod = method;
		this.hashrequest = method.hashCode();
	}
	
	
	/**
	 * Setup the To header.
	 */
	public String putTo(String to, String tagvalue)
	{
		if (to.indexOf(';') < 0)
		{
			if (to.indexOf('<') < 0)
			{
				StringBuilder builder = new StringBuilder(tagvalue == null ? to.length() + 2 : to.length() + tagvalue.length() + 7);
				builder.append('<');
				builder.append(to);
				builder.append('>');
				if (tagvalue != null)
				{
					builder.append(";tag=");
					builder.append(tagvalue);
				}
				to = builder.toString();
			} else if (tagvalue != null)
			{
				StringBuilder builder = new StringBuilder(to.length() + tagvalue.length() + 5);
				builder.append(to);
				builder.append(";tag=");
				builder.append(tagvalue);
				to = builder.toString();
			}
		} else {
			to = SIPprotocol.replaceTag(to, tagvalue);
		}
		
		header.replace("To", "to", to);
		return to;
	}
	
	
	/**
	 * It is to return the packet string.
	 */
	public byte[] getData()
	{
		StringBuilder szHeaderName = new StringBuilder(STRBUFSIZE_SIPPACKET);
		SIPheadVal headval;
		
		szHeaderName.append(request); szHeaderName.append("\r\n");
		
		Object[] harray = header.getArray();
		for (int i=0, len=header.getArrayCount(); i<len; i++)
		{
			headval = (SIPheadVal)harray[i];
			{
				if (headval != null && headval.val != null && headval.val.length() > 0 &&
						!headval.name.equals("content-length")
						&& !headval.name.equals("content-type"))
				{
					szHeaderName.append(headval.key);
					szHeaderName.append(':');
					szHeaderName.append(' ');
					szHeaderName.append(headval.val);
					szHeaderName.append("\r\n");
				}
			}
		}
		
		byte[] ret;
		
		if(content != null)
		{
			byte[] data = content.getData();
			
			szHeaderName.append("Content-Type");
			szHeaderName.append(':');
			szHeaderName.append(' ');
			szHeaderName.append(content.getContentType());
			String tmp = content.getParam();
			if (tmp != null)
			{
				szHeaderName.append(';');
				szHeaderName.append(tmp);
			}
			szHeaderName.append("\r\n");
			
			szHeaderName.append("Content-Length");
			szHeaderName.append(':');
			szHeaderName.append(' ');
			szHeaderName.append(data.length);
			szHeaderName.append("\r\n\r\n");
			
			byte[] headerArray = szHeaderName.toString().getBytes();
			ret = new byte[headerArray.length + data.length];
			
			System.arraycopy(headerArray, 0, ret, 0, headerArray.length);
			System.arraycopy(data, 0, ret, headerArray.length, data.length);
		}
		else
		{
			szHeaderName.append("Content-Length");
			szHeaderName.append(':');
			szHeaderName.append(' ');
			szHeaderName.append('0');
			szHeaderName.append("\r\n\r\n");
			ret = szHeaderName.toString().getBytes();
		}
		return ret;
	}
	
	
	/**
	 * The method is to duplicate the packet and everything. But never be able to replicate
	 * a reader or a writer of the packet.
	 */
	public SIPpacket duplicate() throws Exception
	{
		return duplicate ( (byte)(DUPLICATE_VARIABLES | DUPLICATE_HEADERS | DUPLICATE_CONTENT_DATA) );
	}
	
	
	/**
	 * The method is to duplicate the packet and everything. But never be able to replicate
	 * a reader or a writer of the packet.
	 * 
	 * @param mode  The mode of duplicate.
	 */
	public SIPpacket duplicate(byte mode) throws Exception
	{
		SIPpacket p = new SIPpacket (tagListener);
		p.modeDuplicate	= mode;
		
		p.request		= this.request;
		p.requestmethod	= this.requestmethod;
		p.hashrequest		= this.hashrequest;
		p.sign			= this.sign;
		p.responsecode	= this.responsecode;
		p.seqnum		= this.seqnum;
		p.aor			= this.aor;
		p.callid		= this.callid;
		
		if ((mode & DUPLICATE_VARIABLES) != 0)
		{
			if (this.apRemote != null)
				p.apRemote = this.apRemote.duplicate();
			if (this.apResponsable != null)
				p.apResponsable = this.apResponsable.duplicate();
			
			if (this.apContactOrg != null)
				p.apContactOrg = this.apContactOrg.duplicate();
			if (this.apContact != null)
				p.apContact = this.apContact.duplicate();
			
			if (this.apSent != null)
				p.apSent = this.apSent.duplicate();
			if (this.apSentBy != null)
				p.apSentBy = this.apSentBy.duplicate();
			p.bFromBehindNAT = this.bFromBehindNAT;
			p.bMirroring = this.bMirroring;
			
			p.timeStamp = this.timeStamp;
			p.timeStampDispatchIn = this.timeStampDispatchIn;
			
			p.transport = this.transport;
			p.trancon = this.trancon;
		}
		
		if ((mode & DUPLICATE_HEADERS) != 0)
		{
			p.header = header.duplicate();
			
			p.sph = this.sph;
			p.keystat = this.keystat;
			p.keystatPrevious = this.keystatPrevious;
		}
		
		if (this.content != null && (mode & (DUPLICATE_CONTENT_DATA | DUPLICATE_CONTENT_POINTER)) != 0)
		{
			if ((mode & DUPLICATE_CONTENT_DATA) != 0)
				p.content = this.content.duplicate();
			else
				p.content = this.content;
		} else {
			p.header.remove("Content-Type", "content-type");
			p.header.replace("Content-Length", "content-length", "0");
		}
		
		return p;
	}
	
	
	/**
	 * It is to return the packet dump.
	 */
	public String packetDump()
	{
		StringBuilder strBuf = new StringBuilder(STRBUFSIZE_SIPPACKET);
		
		strBuf.append(" at ");
		strBuf.append(StrDate.dateSimple());
		strBuf.append('\r'); strBuf.append('\n');
		
		strBuf.append("==============================================\r\n");
		strBuf.append(new String(getData()));
		
		strBuf.append("\r\n==============================================\r\n");
		
		return strBuf.toString();
	}
	
	
	/**
	 * It is to return the packet dump.
	 */
	public static String packetDump(DatagramPacket packet)
	{
		StringBuilder strBuf = new StringBuilder(STRBUFSIZE_SIPPACKET);
		
		strBuf.append("remote=");
		InetAddress addr = packet.getAddress();
		if (addr instanceof Inet6Address)
		{
			strBuf.append('[');
			strBuf.append(addr.getHostAddress());
			strBuf.append(']');
		} else {
			strBuf.append(addr.getHostAddress());
		}
		strBuf.append(':');
		strBuf.append(packet.getPort());
		
		strBuf.append(" at ");
		strBuf.append(StrDate.dateSimple());
		strBuf.append('\r'); strBuf.append('\n');
		
		strBuf.append("==============================================\r\n");
		strBuf.append(new String(packet.getData(), 0, packet.getLength() ));
		
		strBuf.append("\r\n==============================================\r\n");
		
		return strBuf.toString();
	}
	
	
	/**
	 * Add value of the header.
	 */
	public void addValue(String headerName, String headerVal)
	{
		header.add(headerName, headerVal);
	}
	
	
	/**
	 * Get the header value.
	 */
	public String getValue(String headerName)
	{
		return header.get(headerName);
	}
	
	
	/**
	 * Remove value of the header.
	 */
	public boolean removeValue(String headerName)
	{
		return header.remove(headerName);
	}
	
	
	/**
	 * Insert value of the header.
	 */
	public void insertValue(String headerName, String headerVal)
	{
		header.insert(headerName, headerVal);
	}
	
	
	/**
	 * Replace value of the header.
	 */
	public void replaceValue(String headerName, String headerVal)
	{
		header.replace(headerName, headerVal);
	}
	
	
	/**
	 * Remove value of the header.
	 */
	public String discardValue(String headerName)
	{
		return header.discard(headerName);
	}
	
	
	/**
	 * It returns value of Max-Forwards.
	 * 
	 * @return value of Max-Forwards. (-1 if invalid)
	 */
	public int getMaxForwards()
	{
		String strForwards = header.get("Max-Forwards", "max-forwards");
		
		if (strForwards != null)
		{
			try { return Integer.parseInt(strForwards); }
			catch (Exception e) { return -1; }
		} else {
			return -1;
		}
	}
	
	
	/**
	 * It is to check if the packet is expired.
	 * 
	 * @return It is true if the packet has expired. before/after deadline.
	 */
	public boolean checkExpired()
	{
		String strExpires = header.get("Expires", "expires");
		if (strExpires != null)
		{
			String strDate = header.get("Date", "date");
			if (strDate != null)
			{
				try {
					long expires = Long.parseLong(strExpires) * 1000;
					long lDate   = StrDate.parseRFC1123(strDate);
					
					return lDate + expires < System.currentTimeMillis();
				}
				catch (Exception e) { return false; }
			}
		}
		return false;
	}
	
	
	/**
	 * It is to analyze Via header.
	 */
	public static AddrPort analyzeViaAddress(String strVia) throws Exception
	{
		AddrPort ap = null;
		
		// Via: SIP/2.0/UDP 192.168.0.10:5060;rport;branch=z9hG4bKhjhs8ass877
		//                  =============
		int posAddr = strVia.indexOf(' ');
		int port = SIPaddrPort.SIP_PORT;
		int pos;
		
		boolean isInvalidFQDN = false;
		
		if (posAddr > 0)
		{
			String hostname = null;
			if ((pos = strVia.indexOf(';', posAddr + 1)) > 0)
				hostname = strVia.substring(posAddr + 1, pos).trim();
			else
				hostname = strVia.substring(posAddr + 1).trim();
			
			isInvalidFQDN = DnsClient.isInvalidFQDN(hostname);
			
			if (!isInvalidFQDN)
			{
				try {
					ap = new SIPaddrPort(hostname);
				} catch (Exception e1) {}				
			}
			
			if (ap != null)
			{
				port = ap.port;
			} else {
				port = SIPaddrPort.getListenerPort();
				pos = hostname.indexOf(':');
				
				if (hostname.charAt(0) == '[') // Is IPv6 address? (such as [3ffe:2900:::3] )
				{
					if ((pos = hostname.indexOf(']')) < 0)
					{
						throw new Exception("Invalid address. (']' is not found.)");
					}
					
					if (pos+3 <= hostname.length() && hostname.charAt(pos+1) == ':')
					{
						try {
							port = Integer.parseInt(hostname.substring(pos+2));
						} catch (Exception e2) {}
					}
				} else {
					if (pos >= 0 && hostname.indexOf(':', pos+1) < 0)
					{
						try {
							port = Integer.parseInt(hostname.substring(pos+1));
						} catch (Exception e3) {}
					}
				}
			}
			
			String tmp = SIPprotocol.getParam(strVia, "maddr");
			if (tmp != null)
			{
				try { ap = new AddrPort(tmp, port); } catch (Exception e7) {}
			}
			
			if (ap == null || tmp == null)
			{
				tmp = SIPprotocol.getParam(strVia, "received");
				if (tmp != null)
				{
					try { ap = new AddrPort(tmp, port); } catch (Exception e8) {}
				}
			}
			
			if (ap != null)
			{
				tmp = SIPprotocol.getParam(strVia, "rport");
				if (tmp != null && tmp.length() > 0)
				{
					try { ap.port = Integer.parseInt(tmp); } catch (Exception e9) {}
				}
			}
		}
		
		if (ap == null && !isInvalidFQDN)
			throw new UnknownHostException(strVia);
		
		return ap;
	}
	
	
	/**
	 * It is to analyze Route header.
	 */
	public static AddrPort analyzeRouteAddress(String strRoute) throws Exception
	{
		AddrPort ap = SIPaddrPort.toAddrPort(strRoute);
		
		String strParam = SIPprotocol.getParam(strRoute, "maddr");
		
		if (strParam != null)
		{
			try { ap = new AddrPort(strParam, ap.port); } catch (Exception e5) {}
		}
		
		if (!ap.isValid())
			// It is invalid IP address.
			throw new Exception("Route's IP address is not valid. (" +ap.szAddr+ ')');
		
		return ap;
	}
	
	
	/**
	 * It is to convert address and port to 'host' or 'sent-by ' format.
	 * 
	 * @param  ap  Address and port (SIP server).
	 * @param  branchid  ID of the via.
	 * @return The result of composing the via hostport.
	 */
	public static String composeVia(AddrPort ap, String branchid)
	{
		return composeVia (ap.toString(), branchid);
	}
	
	/**
	 * It is to convert address and port to 'host' or 'sent-by ' format.
	 * 
	 * @param  addrport  'host' or 'sent-by ' type string (SIP server).
	 * @param  branchid  ID of the via.
	 * @return The result of composing the via hostport.
	 */
	public static String composeVia(String addrport, String branchid)
	{
		return composeVia(addrport, branchid, bAddRport, null);
	}
	
	/**
	 * It is to convert address and port to 'host' or 'sent-by ' format.
	 * 
	 * @param  addrport  'host' or 'sent-by ' type string (SIP server).
	 * @param  branchid  ID of the via.
	 * @param addRport Whether 'rport' will be added (Requiring if the server can send a response using the Via address and port).
	 * @return The result of composing the via hostport.
	 */
	public static String composeVia(String addrport, String branchid, boolean addRport)
	{
		return composeVia (addrport, branchid, addRport, "UDP");
	}
	
	/**
	 * It is to convert address and port to 'host' or 'sent-by ' format.
	 * 
	 * @param  addrport  'host' or 'sent-by ' type string (SIP server).
	 * @param  branchid  ID of the via.
	 * @param addRport Whether 'rport' will be added (Requiring if the server can send a response using the Via address and port).
	 * @param transportType Type of Via's transport.
	 * @return The result of composing the via hostport.
	 */
	public static String composeVia(String addrport, String branchid, boolean addRport, String transportType)
	{
		StringBuilder builder = new StringBuilder(addrport.length() + branchid.length() + 26);
		builder.append("SIP");
		builder.append('/');
		builder.append('2');
		builder.append('.');
		builder.append('0');
		builder.append('/');
		if (transportType == null)
			builder.append("UDP");
		else
			builder.append(transportType.toUpperCase());
		builder.append(' ');
		builder.append(addrport);
		
		if (addRport)
			builder.append(";rport");
		
		builder.append(";branch=");
		builder.append(branchid);
		
		return builder.toString();
	}
	
	
	/**
	 * It is to compose response packet from the original request.
	 * The parameters not given inherits data from self.
	 * 
	 * @param szResCode Reason code of response.
	 * @param contact Contact address. If it is omitted, the Contact header will be not composed.
	 * @param body Main message's body.
	 * @return The result of composing response.
	 */
	public SIPpacket composeResponse(int szResCode, String contact, Content body) throws Exception
	{
		return composeResponse (szResCode, contact, body, null);
	}
	
	/**
	 * It is to compose response packet from the original request.
	 * The parameters not given inherits data from self.
	 * 
	 * @param szResCode Reason code of response.
	 * @param contact Contact address. If it is omitted, the Contact header will be not composed.
	 * @param body Main message's body.
	 * @param modHeader The original header will be completely replaced with a new header data.
	 * @return The result of composing response.
	 */
	public SIPpacket composeResponse(int szResCode
			, String contact
			, Content body
			, Hashtable modHeader) throws Exception
	{
		return composeResponse (szResCode, contact, body, modHeader, null);
	}
	
	/**
	 * It is to compose response packet from the original request.
	 * The parameters not given inherits data from self.
	 * 
	 * @param szResCode Reason code of response.
	 * @param contact Contact address. If it is omitted, the Contact header will be not composed.
	 * @param body Main message's body.
	 * @param modHeader The original header will be completely replaced with a new header data.
	 * @param mustTag Tag of the To header which is specified in particular.
	 * @return The result of composing response.
	 */
	public SIPpacket composeResponse(int szResCode
			, String contact
			, Content body
			, Hashtable modHeader
			, String mustTag
	) throws Exception
	{
		SIPpacket response = duplicate(DUPLICATE_VARIABLES);
		SIPheaderTable responseheader = response.header;
		response.putRequestLine(szResCode);
		
		this.header.copy("Via", "via", responseheader);		
		response.sph = this.sph;
		
		if ((szResCode >= 180) && (szResCode <= 299))
		{
			this.header.copy("Record-Route", "record-route", responseheader);
		}
		
		responseheader.add("From", "from", this.header.get("From", "from"));
		
		String refcallid = null;
		if (this.callid != null)
			refcallid = this.callid;
		else
			refcallid = this.header.get("Call-ID", "call-id");
		
		String strCseq = this.header.get("CSeq", "cseq");
		
		String strTo = this.header.get("To", "to");
		
		// Generate the To-tag
		if ((szResCode != 100) && (strTo != null) && (StrUtil.indexOfIgnoreCase(strTo, ";tag=") < 0))
		{
			StringBuilder builder = new StringBuilder(strTo.length() + 15);
			builder.append(strTo);
			builder.append(";tag=");
			
			if (mustTag != null)
			{
				builder.append(mustTag);
			} else {
				String viahead = this.header.get("Via", "via");
				StringBuilder builder1 = new StringBuilder(refcallid.length() + strCseq.length() + viahead.length());
				builder1.append(refcallid);
				builder1.append(strCseq);
				builder1.append(viahead);
				
				builder.append(StrID.uniqTag(builder1.toString()));
			}
			
			strTo = builder.toString();
		}
		
		responseheader.add("To", "to", strTo);
		
		responseheader.add("Call-ID", "call-id", refcallid);
		
		responseheader.add("CSeq", "cseq", strCseq);
		
		if (contact != null)
		{
			if (contact.indexOf('<') < 0 && contact.indexOf('>') < 0)
			{
				StringBuilder builder = new StringBuilder(contact.length() + 2);
				builder.append('<');
				builder.append(contact);
				builder.append('>');
				responseheader.add("Contact", "contact", builder.toString());
			}
			else
				responseheader.add("Contact", "contact", contact);
		}
		
		String strEvent = this.header.get("Event", "event");
		if (strEvent != null)
		{
			responseheader.add("Event", "event", strEvent);
		}
		
		if (!bHideServer) responseheader.add("Server", "server", ProductInfo.getInfo());
		
		response.content = body;
		
		if (modHeader != null)
			responseheader.replace(modHeader);
		
		return response;
	}
	
	
	/**
	 * It is to obtain the Received-time.
	 */
	public long getReceivedTime()
	{
		if (timeStampMirroring > 0)
			return timeStampMirroring;
		
		return timeStamp;
	}
	
	/**
	 * It is to parse the raw content with the loader of its content type.
	 */
	public void parseContent() throws Exception
	{
		if (this.content instanceof RawContent)
		{
			Content tmp = ContentLoader.load
					(this.content.getContentType(), this.content.getParam(), true);
			tmp.setData(((RawContent)this.content).data);
			this.content = tmp;
		}
	}


	/**  It is to obtain the Content.
	 *
	 * @return Content of the packet.
	 */
	public Content getContent() throws Exception
	{
		parseContent();
		return this.content;
	}


	/**  It is to duplicate Content if it is only shared by pointer.
	 */	
	public void duplicateContent() throws Exception
	{
		if (this.content != null && (modeDuplicate & DUPLICATE_CONTENT_POINTER) != 0)
		{			
			this.content = this.content.duplicate();
			modeDuplicate = (byte)((modeDuplicate ^ DUPLICATE_CONTENT_POINTER) | DUPLICATE_CONTENT_DATA);
		}
	}
	
	/**
	 * It is to get SIP session key (SIP signal).
	 */
	public int getKeyCode()
	{
		if (hashrequest == SIPheader.REQ_CANCEL)
		{
			String strPort = SIPprotocol.getParam(header.get("Via", "via"), "branch");
			if (strPort != null)
				return getKeyCode(strPort.hashCode(), aor, null);
		}
		
		return getKeyCode(sph, aor, SIPprotocol.getParam(header.get("To", "to"), "tag") );
	}
	
	/**
	 * It is to get SIP session key (SIP signal).
	 * 
	 * @return SIP session key.
	 */
	public static int getKeyCode(int sph, String aor, String totag)
	{
		StringBuilder builder;
		if (bKeyIgnoreURI || aor == null)
			aor = "";
		else {
			// Remove the port number
			int pos = SIPprotocol.indexOfPort (aor);
			if (pos > 0)
				aor = aor.substring (0, pos);
		}
		if (totag == null)
		{
			builder = new StringBuilder(aor.length() + 3);
			builder.append(sph);
			builder.append(aor.toLowerCase());
		} else {
			builder = new StringBuilder(aor.length() + totag.length() + 3);
			builder.append(sph);
			builder.append(aor.toLowerCase());
			builder.append(totag);
		}
		
		return builder.toString().hashCode();
	}
	
	
	/**
	 * It is to calculate a Branch-ID.
	 * 
	 * @return Branch-ID.
	 */
	public String calcBranchID()
	{
		int totag = 0;
		
		String strParam = SIPprotocol.getParam(header.get("To", "to"), "tag");
		if (strParam != null)
			totag = strParam.hashCode();
		
		strParam = SIPprotocol.getParam(header.get("From", "from"), "tag");
		if (strParam != null)
			totag += strParam.hashCode();
		
		if (callid == null)
			callid = header.get("Call-ID", "call-id");
		if (callid != null)
			totag += callid.hashCode();
		
		if (hashOriginalBranch != 0) {
			totag += hashOriginalBranch;
		} else {
			String strVia = header.get("Via", "via");
			String strBranch = null;
			
			if (strVia != null) {
				if ((strBranch = SIPprotocol.getParam(strVia, "branch")) != null) {
					totag += strBranch.hashCode();
				}
				else
				{
					int pos;
					if ((pos = strVia.indexOf(';')) > 0)
					{
						totag += strVia.substring(0, pos).trim().hashCode();
					} else {
						totag += strVia.hashCode();
					}
				}
			}
		}
		
		if (aor != null)
		{
			totag += aor.hashCode();
		}
		
		totag += seqnum;
		totag = totag + (seqnum != 0 ? (int)(totag / seqnum) : 0);
		
		String strHash = Integer.toHexString(totag);
		int totalLen = 7 + strHash.length();
		if (tagListener != null)
			totalLen += tagListener.length();
		
		StringBuilder strBuf = new StringBuilder(totalLen);
		
		strBuf.append("z9hG4bK");
		
		if (tagListener != null)
			strBuf.append(tagListener);
		strBuf.append(strHash);
		
		return strBuf.toString();
	}
	
	
	/**
	 * It is to make branch-ID for Stateful proxy.
	 * 
	 * @param histlimit Value appended in hexadecimal after the Branch-ID.
	 * @param interval Value added to the hash of tagListener for the next field.
	 * @param histcount Value added to the hash of tagListener for the last field. (0 to omit it)
	 * @return Branch-ID and a description which is made by Stateful proxy.
	 */
	public String composeBranchIDListener(int histlimit, int interval, int histcount)
	{
		if (hashTagListener == -1 && tagListener != null)
			hashTagListener = tagListener.hashCode();
		
		String branch = calcBranchID();
		String spHistLimit = Integer.toHexString(histlimit);
		String strTag = Integer.toHexString(hashTagListener + interval);
		String spHistCount = null;
		
		StringBuilder strBuf;
		if (histcount == 0)
			strBuf = new StringBuilder(branch.length() + spHistLimit.length() + strTag.length() + 2);
		else {
			spHistCount = Integer.toHexString(hashTagListener + histcount);
			strBuf = new StringBuilder(branch.length() + spHistLimit.length() + spHistCount.length() + strTag.length() + 3);
		}
		strBuf.append(branch);
		strBuf.append('-');
		strBuf.append(spHistLimit);
		strBuf.append('-');
		strBuf.append(strTag);
		
		if (spHistCount != null)
		{
			strBuf.append('-');
			strBuf.append(spHistCount);
		}
		
		return strBuf.toString();
	}
	
	/**
	 * It is to parse Branch-ID of the packet if branch-id is made by ourselves.
	 * 
	 * @param strVia Via parameter string.
	 * @return Sepcified key of the packet.
	 */
	private KeyStat parseBranchIDListener(String strVia)
	{
		if (hashTagListener == -1 && tagListener != null)
			hashTagListener = tagListener.hashCode();
		
		KeyStat key = null;
		String strBranchID = SIPprotocol.getParam(strVia, "branch");
		
		if (strBranchID != null && strBranchID.startsWith(tagListener, 7))
		{    			
			int nPos1 = -1, nPos2 = -1, nPos3 = 0, nPos4 = 0;
			int len = strBranchID.length();
			
			if ((nPos4 = strVia.indexOf('/')) > 0)
				if ((nPos4 = strVia.indexOf('/', nPos4+1)) > 0)
				{
					nPos3 = strVia.indexOf(' ', nPos4+1);
					nPos4 = strVia.indexOf(';', nPos3);
					String viahost = null;
					
					if (nPos4 > 0)
						viahost = strVia.substring(nPos3, nPos4).trim();
					else
						viahost = strVia.substring(nPos3).trim();
					
					try
					{
						if (!Util.isLocalHost(new SIPaddrPort(viahost).getInetAddr()))
							return null;
						
						nPos4 = 0;
						
						if ((nPos1 = strBranchID.indexOf('-', 8)) > 0) // + Len("z9hG4bK")
						{
							if ((nPos2 = strBranchID.indexOf('-', nPos1+1)) > 0)
							{
								if ((nPos4 = strBranchID.indexOf(';', nPos2+1)) < 0)
									nPos4 = len;
								String strTagListener;
								if ((nPos3 = strBranchID.indexOf('-', nPos2+1)) > 0 && nPos3 < nPos4)
								{
									strTagListener = strBranchID.substring(nPos2+1, nPos3);
									nPos4 = StrUtil.hex2int(strBranchID.substring(nPos3+1, nPos4)) - hashTagListener;
								} else {
									strTagListener = strBranchID.substring(nPos2+1, nPos4);
									nPos4 = 0;
								}
								
								key = new KeyStat(
										callid,
										nPos4,
										StrUtil.hex2int
										(strBranchID.substring(nPos1+1,nPos2)));
								                                                                 
								sph = StrUtil.hex2int(strTagListener) - hashTagListener;
							}
						}
					}
					catch (Exception e) { return null; }
				}
		}
		
		return key;
	}
	
	/**
	 * It is to adjust the destination address and port of the response.
	 */
	public void adjustResponseDestination(byte destination)
	{		
		if (destination == 1)
		{
			apResponsable = apSentBy.duplicate();
		} else if (destination == 2)
		{
			apResponsable = apSentBy.duplicate();
			apResponsable.port = apRemote.port;
		} else if (destination == 3)
		{
			apResponsable = apRemote.duplicate();
			apResponsable.port = apSentBy.port;
		} else if (destination == 4)
		{
			apResponsable = apRemote.duplicate();
		}				
	}



	/**
	 * It is to return the value of URI (AOR).
	 *
	 * @param  strAddress  String of getting address.
	 * @return URI of addressing.
	 */

	public static String getUri(String strAddress)
	{
		return SIPprotocol.getUri(strAddress);
	}


	/**
	 * Parses a SIP packet from the given file and prints it.
	 */

	public static void main(String[] args)
	{
		if (args != null && args.length > 0)
		{
			try {
				FileInputStream in = new FileInputStream(args[0]);
				ByteBufferReader bb = new ByteBufferReader(in, 2000);
				
				SIPpacket packet = new SIPpacket (new SIPaddrPort("localhost"), bb, null, true, null);	
				System.out.println(packet.packetDump());
				
				if (packet.content != null)
				{
					System.out.println ("Content-Type=" +packet.content.getContentType() + "  plugin=" +packet.content.getClass().getName());
				}
				
				if (packet.keystat != null)
					System.out.println ("keystat=" +packet.keystat.toString());
				else
					System.out.println ("keystat=n/a");
				
				if (packet.hashrequest == SIPheader.REQ_INVITE)
				{
					String strPort = SIPprotocol.getParam(packet.header.get("Via", "via"), "branch");
					if (strPort != null)
					{
						int key = SIPpacket.getKeyCode(strPort.hashCode(), packet.aor, null);
						KeyStat keystatCancel = new KeyStat (packet.callid, packet.hashRequestOutsideDialog, key);
						System.out.println ("keystat.CANCEL=" +keystatCancel.toString());
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
