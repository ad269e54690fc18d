/*
 * Management plugin that resolves a SIP address string, trimmed, through SIPaddrPort and replies
 * with the text of the resulting AddrPort. An optional second parameter repeats the resolve that
 * many times, and only the last result is kept.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * DNS lookup
 */
public class dnslookup extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            if (param == null || param.length < 1 || param[0] == null
                    || param[0].length() <= 0) {
                return RESULT_FAILED;
            }
            int loop = 1;
            if (param.length >= 2 && param[1] != null) {
                // A non-numeric count throws here and the outer catch returns RESULT_FAILED. A
                // count of 0 or less skips the loop, leaves res null and also returns
                // RESULT_FAILED.
                loop = Integer.parseInt(param[1]);
            }
            AddrPort res = null;
            try {
                for (int i = 0; i < loop; i++) {
                    res = new SIPaddrPort(param[0].trim());
                }
            } catch (Exception e) {
                return "Failed: " + e.toString();
            }
            if (res == null) {
                return RESULT_FAILED;
            }
            return res.toString();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
