package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * dns cache (a caches) remove
 */
public class dnsremove extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            if (param == null || param.length < 1) {
                return "failed";
            }
            boolean result = false;
            // "all", in any case, clears the whole cache. Otherwise only the named entry is
            // removed, and an unknown name yields "failed".
            if (param[0].equalsIgnoreCase("all")) {
                DnsClient.clearCache();
                return "succeeded";
            }
            result = DnsClient.removeCache(param[0]);
            if (result) {
                return "succeeded";
            } else {
                return "failed";
            }
        } catch (Exception e) {
            return "failed";
        }
    }
}
