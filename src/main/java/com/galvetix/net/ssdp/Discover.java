/*
 * Locates a device by SSDP. The constructor builds one M-SEARCH datagram for a service type and
 * opens a socket on an ephemeral local port. doDiscover resends that datagram and waits for a
 * reply whose ST header equals the type, keeping the reply packet and its parsed headers for the
 * getters. close releases the socket.
 */
package com.galvetix.net.ssdp;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.str.StrUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class Discover
{
	public static final int PACKET_SIZE = 0xFFFF;
	/**
	 * Instance fields are initialized before the constructor body runs, so changing sizeBufPacket
	 * or timeoutReceiving afterwards neither resizes the buffer nor resets the socket timeout; use
	 * setReceivingTimeout for the latter.
	 */
	public int sizeBufPacket = PACKET_SIZE;
	public static final int RETRY_MAX = 3;
	public int maxRetry = RETRY_MAX;
	public static final int TIMEOUT_RECEIVING = 600;
	public int timeoutReceiving = TIMEOUT_RECEIVING;

	private String szServiceType = null;
	private HashMap headerResponse = null;
	private DatagramSocket socket = null;
	private DatagramPacket packetRequest = null;
	private DatagramPacket packetReceiveBuf = null;
	private DatagramPacket packetResponse = null;

	public Discover ( AddrPort aport, String szServiceType )
		throws Exception
	{
		this.szServiceType = szServiceType;
		String szProductName = ProductInfo.getProductName();
		StringBuilder sbRequest = new StringBuilder( 14+72+this.szServiceType.length() + (szProductName!=null ? (szProductName.length()+14) : 0) );
		sbRequest.append("M-SEARCH * HTTP/1.1\r\n");
		sbRequest.append("HOST: 239.255.255.250:1900\r\n");
		sbRequest.append("MAN: \"ssdp:discover\"\r\n");
		sbRequest.append("MX: 2\r\n");
		sbRequest.append("ST: ").append(this.szServiceType).append("\r\n");
		if ( szProductName!=null && szProductName.length()>0 )
		{
			sbRequest.append("User-Agent: ").append(szProductName).append("\r\n");
		}
		sbRequest.append("\r\n");

		// request packet
		byte[] aRequest = sbRequest.toString().getBytes();
		// getBytes uses the platform default charset; the packet goes to the address and port in
		// aport, whatever the HOST line says.
		packetRequest = new DatagramPacket( aRequest, aRequest.length, aport.getInetAddr(), aport.port );

		// response packet (buffer)
		packetReceiveBuf = new DatagramPacket(new byte[sizeBufPacket],sizeBufPacket);

		// socket
		socket = new DatagramSocket();
		socket.setSoTimeout( timeoutReceiving );
	}

	/**
	 * Zero and negative values are ignored, so this method never sets an unlimited (0) socket
	 * timeout.
	 */
	public void setReceivingTimeout ( int timeout )
		throws Exception
	{
		if ( timeout>0 )
		{
			timeoutReceiving = timeout;
			socket.setSoTimeout( timeoutReceiving );
		}
	}

	public void sendRequest ()
		throws Exception
	{
		socket.send( packetRequest );
	}

	/**
	 * Returns the shared receive buffer itself, or null on timeout; the next receive overwrites
	 * its data, including a packet already kept as the discovered response.
	 */
	public DatagramPacket receiveResponse ()
		throws Exception
	{
		DatagramPacket packet = null;
		try
		{
			socket.receive( packetReceiveBuf );
			packet = packetReceiveBuf;
		}
		catch ( SocketTimeoutException ste )
		{
			;
		}
		return packet;
	}

	/**
	 * Each round sends the request and waits one timeout, and a missing reply or one with a
	 * different ST counts as a round. With maxRetry 3 and 600 ms that is at most three sends and
	 * about 1.8 s of waiting; a maxRetry of 0 or less still makes one round.
	 */
	public boolean doDiscover ()
		throws Exception
	{
		int nRetry = 0;
		for ( ; ; )
		{
			socket.send( packetRequest );

			// receiving
			DatagramPacket packet = receiveResponse();

			// response received
			if ( packet!=null )
			{
				HashMap hmap = parseHeader( packet );
				String szST = (String) hmap.get("st");
				// success
				if ( szST!=null && szST.equals(szServiceType) )
				{
					packetResponse = packet;
					headerResponse = hmap;
					return true;
				}
			}

			// retry
			if ( ++nRetry>=maxRetry ) break;
		}

		return false;
	}

	/**
	 * Splits on '\r' and steps two characters past it, expecting CRLF line ends. E.g. "ST:
	 * upnp:rootdevice" gives key "st" and value "upnp:rootdevice" (split at the first colon),
	 * while a status line without a colon is skipped.
	 */
	private HashMap parseHeader ( DatagramPacket packet )
	{
		HashMap hmap = null;
		if ( packet!=null )
		{
			hmap = new HashMap();
			String szResponse = StrUtil.cutWhiteSpace(new String(packet.getData(),0,packet.getLength()));
			int iCut = 0;
			for ( int i=0; (i=szResponse.indexOf('\r',(iCut=i)))>=0; )
			{
				String szLine = szResponse.substring(iCut,i);
				i += 2;
				int iColon = szLine.indexOf(':');
				if ( iColon>0 )
				{
					String szHKey = szLine.substring(0,iColon).trim().toLowerCase();
					String szHData = szLine.substring(iColon+1).trim();
					hmap.put( szHKey, szHData );
				}
			}
		}
		return hmap;
	}

	public boolean isDiscovered ()
	{
		return ( packetResponse!=null );
	}

	public String getResponse ()
	{
		if ( packetResponse!=null )
		{
			return new String(packetResponse.getData(),0,packetResponse.getLength());
		}
		return null;
	}

	/**
	 * Keys are stored lower-case, so szField must be lower-case too, e.g. "location".
	 */
	public String getResponseHeader ( String szField )
	{
		if ( headerResponse!=null )
		{
			return (String) headerResponse.get(szField);
		}
		return null;
	}

	public InetAddress getDiscoveredAddress ()
	{
		if ( packetResponse!=null )
		{
			try { return packetResponse.getAddress(); } catch (Exception e) {;}
		}
		return null;
	}

	public void close ()
		throws Exception
	{
		socket.close();
	}
}
