/*
 * Builds the HTTP/1.1 WebSocket upgrade request from the inherited stat fields and
 * szExtendedHeader, and holds whether the server's accept value matched. composeRequestPacket
 * returns null unless both resource name and host are set. Otherwise it emits the GET line, Host,
 * Connection, Upgrade and version 13 headers, the optional Origin, User-Agent, protocol and
 * extension headers, a fresh key, and the extra header block.
 */
package com.galvetix.net.transport.websocket;

public class WebSocketClientHandshake extends WebSocketHandshake {

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Data
	///////////////////////////////////////////////////////////////////////////////////////////////
	public boolean flagMatchedAccpet = false;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Method
	///////////////////////////////////////////////////////////////////////////////////////////////
	public byte[] composeRequestPacket() throws Exception {
		if (stat.szResourceName == null || stat.szHost == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("GET ");//Method
		sb.append(stat.szResourceName);//Resource-Name
		
		sb.append(" HTTP/1.1");//Version
		sb.append("\r\n");

		sb.append("Host: "); sb.append(stat.szHost);
		sb.append("\r\nConnection: "); sb.append("Upgrade");
		sb.append("\r\nUpgrade: "); sb.append("websocket");
		sb.append("\r\n");

		if (stat.szOrigin != null) {
			sb.append("Origin: "); sb.append(stat.szOrigin);
			sb.append("\r\n");
		}
		
		if (stat.szUserAgent != null) {
			sb.append("User-Agent: "); sb.append(stat.szUserAgent);
			sb.append("\r\n");
		}
		
		sb.append("Sec-WebSocket-Version: ");
		sb.append(13);
		sb.append("\r\n");

		// Every call makes a new key and stores its expected accept value in stat, so a response
		// must be checked against the latest call.
		stat.szSecWebSocketKey = WebSocketUtil.generateKey();
		stat.szSecWebSocketAccept = WebSocketUtil.convKey2Accept(stat.szSecWebSocketKey);
		sb.append("Sec-WebSocket-Key: "); sb.append(stat.szSecWebSocketKey);
		sb.append("\r\n");
		
		if (stat.szSecWebSocketProtocol != null) {
			sb.append("Sec-WebSocket-Protocol: "); sb.append(stat.szSecWebSocketProtocol);
			sb.append("\r\n");
		}

		if (stat.szSecWebSocketExtensions != null) {
			sb.append("Sec-WebSocket-Extensions: "); sb.append(stat.szSecWebSocketExtensions);
			sb.append("\r\n");
		}

		if (szExtendedHeader != null) {
			sb.append(szExtendedHeader);
		}
		
		sb.append("\r\n");//最後の空行
		// getBytes uses the platform default charset.
		return sb.toString().getBytes();
	}
}
