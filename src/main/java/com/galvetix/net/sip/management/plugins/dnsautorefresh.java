/*
 * Management plugin that registers a host name for DnsClient's auto-refresh cache. When "-i" is
 * the second parameter, it also forces an immediate resolve and reports whether the cached address
 * changed. That path reads the cached address, calls addAutoRefreshHost with true, reads the
 * cached address again and compares the two. Without "-i", the host is only registered, with the
 * flag false.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.management.ManagementThread;

import java.net.InetAddress;

/**
 * DNS auto refresh enable or get
 */
public class dnsautorefresh extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            if (param == null || param.length < 1 || param[0] == null
                    || param[0].length() <= 0) {
                return RESULT_FAILED;
            }

            // Each reply starts with a status code: 1 means not changed, 2 means changed, and 3
            // means the refresh failed or found no address. In cases 1 and 2 the old and new
            // address lines follow.
            if (param.length >= 2 && "-i".equals(param[1])) { // get IP immediate

                StringBuilder builder = new StringBuilder();

                // old is null when the host had no cached entry yet. It is kept so that a failed
                // refresh can still show the previous address.
                InetAddress old = DnsClient.getAutoRefreshCachedIP(param[0]);
                try {
                    DnsClient.addAutoRefreshHost(env, param[0], true);
                } catch (Exception e) {
                    builder.append("3: ");
                    builder.append(e.toString());
                    builder.append("\r\n");
                    if (old != null) {
                        builder.append(old.getHostAddress());
                    }
                    return builder.toString();
                }

                InetAddress current = DnsClient.getAutoRefreshCachedIP(param[0]);
                if (current != null) {
                    // equals(null) is false, so a first resolve with no earlier entry reports "2:
                    // Changed" followed by "old: n/a".
                    if (current.equals(old)) {
                        builder.append("1: Not Changed\r\n");
                    } else {
                        builder.append("2: Changed\r\n");
                    }
                    if (old == null) {
                        builder.append("old: n/a\r\n");
                    } else {
                        builder.append("old: ");
                        builder.append(old.getHostAddress());
                        builder.append("\r\n");
                    }
                    builder.append("new: ");
                    builder.append(current.getHostAddress());
                    builder.append("\r\n");
                } else {
                    builder.append("3: Not Found\r\n");
                    if (old != null) {
                        builder.append(old.getHostAddress());
                    }
                }
                return builder.toString();
            } else { // define host

                // This path reports no address; only RESULT_SUCCEEDED or, through the catch below,
                // RESULT_FAILED comes back.
                DnsClient.addAutoRefreshHost(env, param[0], false);
                return RESULT_SUCCEEDED;
            }
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
