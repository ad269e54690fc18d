/*
 * Holds the header values a client sent in its WebSocket opening request, and decides whether they
 * form a complete upgrade request. WebSocketServerHandshake.receiveHttpRequest fills the fields
 * and reads isFulfilled to choose between a 101 upgrade and the plain HTTP fallbacks. toString
 * renders the collected values, one per line. Every field starts null and stays null when its
 * header was absent, and both methods test for that.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.str.StrUtil;

/**
 * WebSocket Client's request information through the initial HTTP connection
 */
public class WebSocketHandshakeStat
{
	/**
	 * Request-URI copied as-is from the request line, such as "/chat"; a value of exactly "/"
	 * selects the 200 page when the request is not a valid upgrade.
	 */
	public String szResourceName = null;
	public String szHost = null;
	public String szOrigin = null;
	public String szUserAgent = null;
	public String szConnection = null;
	public String szUpgrade = null;
	public String szCookie = null;
	public String szSecWebSocketVersion = null;
	public String szSecWebSocketKey = null;
	public String szSecWebSocketAccept = null;
	public String szSecWebSocketProtocol = null;
	public String szSecWebSocketExtensions = null;
	
	/**
	 * Plugin verdict that doHttpHandshake copies in for 101 responses only. It is -1 when no
	 * plugin is configured; otherwise it is the plugin's non-zero result, because a result of 0
	 * turns the response into a 400.
	 */
	public int resultInspection = 0;
	
	public boolean isFulfilled()
	{
		// The checks run in order and the first missing piece returns false, so a request without
		// a resource name or Host fails before the key and version are examined.
		if(szResourceName != null && szHost != null) {
			//HTTP GETmethod
		} else {
			return false;
		}
		
		if(szSecWebSocketKey == null || szSecWebSocketVersion == null) {
			//Sec-WebSocket-Key: and Sec-WebSocket-Version: are required at least
			return false;
		}
		// receiveHttpRequest stores Connection and Upgrade lowercased and comma-joined, which is
		// why lowercase literals are used here and each is looked up as one token in a
		// ','-separated list.
		if(StrUtil.isOneOfThem("upgrade", szConnection, ',') && StrUtil.isOneOfThem("websocket", szUpgrade, ',')) {
			//Upgrade: websocket
			//Connection: Upgrade
		} else {
			return false;
		}
		
		return true;
	}
	
	/*
	 * Provide formatted client's request information 
	 */
	@Override
	public String toString()
	{
		// Appends "Name = value\r\n" for each non-null field in a fixed order, so an instance with
		// nothing set yields an empty string.
		StringBuilder sbInfo = new StringBuilder();		
		if(this.szResourceName != null) {
			sbInfo.append("Resource-Name = ");
			sbInfo.append(this.szResourceName);
			sbInfo.append("\r\n");
		}
		
		if(this.szHost != null) {
			sbInfo.append("Host = ");
			sbInfo.append(this.szHost);
			sbInfo.append("\r\n");
		}
		
		if(this.szOrigin != null) {
			sbInfo.append("Origin = ");
			sbInfo.append(this.szOrigin);
			sbInfo.append("\r\n");
		}
		
		if(this.szUserAgent != null) {
			sbInfo.append("User-Agent = ");
			sbInfo.append(this.szUserAgent);
			sbInfo.append("\r\n");
		}
		
		if(this.szConnection != null) {
			sbInfo.append("Connection = ");
			sbInfo.append(this.szConnection);
			sbInfo.append("\r\n");
		}
		
		if(this.szUpgrade != null) {
			sbInfo.append("Upgrade = ");
			sbInfo.append(this.szUpgrade);
			sbInfo.append("\r\n");
		}

		if(this.szSecWebSocketVersion != null) {
			sbInfo.append("Sec-WebSocket-Version = ");
			sbInfo.append(this.szSecWebSocketVersion);
			sbInfo.append("\r\n");
		}
		
		if(this.szSecWebSocketKey != null) {
			sbInfo.append("Sec-WebSocket-Key = ");
			sbInfo.append(this.szSecWebSocketKey);
			sbInfo.append("\r\n");
		}

		if(this.szSecWebSocketAccept != null) {
			sbInfo.append("Sec-WebSocket-Accept = ");
			sbInfo.append(this.szSecWebSocketAccept);
			sbInfo.append("\r\n");
		}
		
		if(this.szSecWebSocketProtocol != null) {
			sbInfo.append("Sec-WebSocket-Protocol = ");
			sbInfo.append(this.szSecWebSocketProtocol);
			sbInfo.append("\r\n");
		}
		
		if(this.szSecWebSocketExtensions != null) {
			sbInfo.append("Sec-WebSocket-Extensions = ");
			sbInfo.append(this.szSecWebSocketExtensions);
			sbInfo.append("\r\n");
		}
		
		if(this.szCookie != null) {
			sbInfo.append("Cookie = ");
			sbInfo.append(this.szCookie);
			sbInfo.append("\r\n");
		}
		
		return sbInfo.toString();
	}
}
