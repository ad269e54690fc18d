/*
 * Answers with the text of the SIP user-agent listener's tblRetryAfter table, or "failed" when the
 * listener is another kind, the table is null or toString throws.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.SIPuaListener;

public class tblretryafter
        extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
        try {
            if (!(listener instanceof SIPuaListener)) {
                return "failed";
            }
            Object ra = ((SIPuaListener)listener).tblRetryAfter;
            if (ra == null) {
                return "failed";
            }
            return ra.toString();
        }
        catch (Exception e) {
            return "failed";
        }
	}
}
