/*
 * Answers "succeeded" once the listener is checked to be a SIP user-agent listener and the request
 * content, if any, has been turned into text; any exception answers "failed".
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.SIPuaListener;

public class packetlog extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
	try {
        if (!(listener instanceof SIPuaListener)) {
            return "failed";
        }

        Content data = getContent();
        if (data != null) {
            data.toString();
        }
        return  "succeeded";
    }
    catch (Exception e) {
        return  "failed";
    }
	}
}
