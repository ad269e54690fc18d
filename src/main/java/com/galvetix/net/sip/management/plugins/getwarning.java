/*
 * Management plugin that replies with the listener's warnings, one per CRLF-terminated line, or
 * with "No Warnings" when the listener returns null.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

/**
 * list warnings of the listener
 */
public class getwarning extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        String[] warnings = listener.getWarning();
        if (warnings != null) {
            StringBuilder sb = new StringBuilder();
            // An empty array produces an empty reply rather than "No Warnings".
            for (String s : warnings) {
                sb.append(s);
                sb.append("\r\n");
            }
            return sb.toString();
        } else {
            return "No Warnings";
        }
    }
}
