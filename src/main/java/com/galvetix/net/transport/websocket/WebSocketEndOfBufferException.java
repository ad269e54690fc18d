/*
 * A checked exception that carries a single int, idxLastHeader, set by its constructor.
 */
package com.galvetix.net.transport.websocket;

public class WebSocketEndOfBufferException extends Exception {

	public int  idxLastHeader = -1; //parseしたSIP headerの最終header 行の位置

	public WebSocketEndOfBufferException(int idxLastHeader) {
		this.idxLastHeader = idxLastHeader;
	}
}
