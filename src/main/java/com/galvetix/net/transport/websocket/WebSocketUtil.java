/*
 * Holds the default WebSocket ports, the protocol version and the two key operations of the
 * opening handshake. generateKey makes a client key from random bytes. convKey2Accept derives the
 * server's Sec-WebSocket-Accept value from such a key. main prints one key/accept pair from the
 * command line.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.MathUtil;
import com.galvetix.str.MsgDigest;

import javax.xml.bind.DatatypeConverter;

/**
 * WebSocketUtil
 */
public class WebSocketUtil
{
	public static final int WS_PORT_LISTEN = 80;
	public static final int WSS_PORT_LISTEN = 443;
	/**
	 * Also the lowest client version receiveHttpRequest accepts, and the value it advertises in
	 * its 426 and sub-protocol 400 responses.
	 */
	public static final int VERSION_WEBSOCKET = 13;
		
	/**
	 * generate Sec-Web-Socket-Key
	 * @return String
	 */
	public static String generateKey()
	{
		// 16 random bytes Base64-encode to a 24-character key.
		byte[] buff = new byte[16];
		MathUtil.getRandomObject().nextBytes(buff);
		return DatatypeConverter.printBase64Binary(buff);
	}
	
	/**
	 * calculate Sec-WebSocket-Accept value from Sec-WebSocket-Key value
	 * @param szKey
	 * @return String
	 */
	public static String convKey2Accept(String szKey) throws Exception  {		
		// Appends the fixed GUID that the WebSocket handshake defines, digests the result with
		// MsgDigest.calcDigestSHAByte and Base64-encodes the digest bytes.
		String szCalc = szKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		return DatatypeConverter.printBase64Binary(MsgDigest.calcDigestSHAByte(szCalc));
	}
	
	/*
	 * main
	 */
	public static void main(String[] args)
	{
		String szKey = null;
		// Uses the first argument as the key when one is given; otherwise it generates a fresh
		// key.
		if(args != null && args.length > 0 && args[0] != null) {
			szKey = args[0];
		} else {
			szKey = generateKey();
		}
		
		try {
			System.out.println("Sec-WebSocket-Key= " + szKey);
			String szAccept = convKey2Accept(szKey);
			System.out.println("Sec-WebSocket-Accept = " + szAccept);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
