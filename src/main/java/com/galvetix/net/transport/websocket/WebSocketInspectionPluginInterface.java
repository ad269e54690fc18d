package com.galvetix.net.transport.websocket;

import com.galvetix.common.Envrnmt;

/**
 * WebSocket client's credentials inspection plug-in interface 
 * 
 */
public interface WebSocketInspectionPluginInterface
{
	public void init(Envrnmt env);
	/**
	 * A return of 0 makes the handshake answer 400. Any other value is kept in resultInspection.
	 */
	public int doInspectRequest(WebSocketHandshakeStat wshDetail);
}
