/*
 * Signals a missing, truncated or badly fragmented client handshake packet.
 */
package com.galvetix.net.transport.websocket;

/**
 * WebSocketPacketException
 */
public class WebSocketPacketException extends Exception
{
	public WebSocketPacketException(String msg) {
		super(msg);
	}
}
