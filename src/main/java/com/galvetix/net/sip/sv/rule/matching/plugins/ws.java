/*
 * Rule-matching plugin functions that each return one field of the WebSocket opening handshake
 * recorded on the connection a SIP packet arrived over: resource name, host, origin, user agent or
 * cookie. Every function returns null when the packet's transport is not a WebSocketConnection or
 * no handshake result is available. None of them reads strs or properties.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.transport.ws.WebSocketConnection;
import com.galvetix.net.transport.websocket.WebSocketHandshakeStat;

import java.util.Properties;

/**
 * WebSocket status functions
 * ws.resource, ws.host, ws.origin, ws.useragent, ws.cookie
 */


public class ws
{
    /**
     * Returns the handshake's resource name; the same guard pattern repeats in every function
     * below.
     */
    public static String resource(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        String fVal = null;
        if (packet.trancon != null && packet.trancon instanceof WebSocketConnection)
        {
            WebSocketConnection wsCon = (WebSocketConnection)packet.trancon;
            // A null handshake result leaves fVal null rather than throwing.
            WebSocketHandshakeStat stat = wsCon.getHandshakeResult();
            if (stat != null)
            {
                fVal = stat.szResourceName;
            }
        }
        return fVal;
    }

    /**
     * Returns the host recorded from the handshake.
     */
    public static String host(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        String fVal = null;
        if (packet.trancon != null && packet.trancon instanceof WebSocketConnection)
        {
            WebSocketConnection wsCon = (WebSocketConnection)packet.trancon;
            WebSocketHandshakeStat stat = wsCon.getHandshakeResult();
            if (stat != null)
            {
                fVal = stat.szHost;
            }
        }
        return fVal;
    }

    /**
     * Returns the origin recorded from the handshake.
     */
    public static String origin(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        String fVal = null;
        if (packet.trancon != null && packet.trancon instanceof WebSocketConnection)
        {
            WebSocketConnection wsCon = (WebSocketConnection)packet.trancon;
            WebSocketHandshakeStat stat = wsCon.getHandshakeResult();
            if (stat != null)
            {
                fVal = stat.szOrigin;
            }
        }
        return fVal;
    }

    /**
     * Returns the user agent recorded from the handshake.
     */
    public static String useragent(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        String fVal = null;
        if (packet.trancon != null && packet.trancon instanceof WebSocketConnection)
        {
            WebSocketConnection wsCon = (WebSocketConnection)packet.trancon;
            WebSocketHandshakeStat stat = wsCon.getHandshakeResult();
            if (stat != null)
            {
                fVal = stat.szUserAgent;
            }
        }
        return fVal;
    }

    /**
     * Returns the cookie text recorded from the handshake.
     */
    public static String cookie(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        String fVal = null;
        if (packet.trancon != null && packet.trancon instanceof WebSocketConnection)
        {
            WebSocketConnection wsCon = (WebSocketConnection)packet.trancon;
            WebSocketHandshakeStat stat = wsCon.getHandshakeResult();
            if (stat != null)
            {
                fVal = stat.szCookie;
            }
        }
        return fVal;
    }

}
