/*
 * Management plugin that removes DNS cache entries. "all", in any letter case, clears the whole
 * cache; any other parameter removes that single entry by name.
 */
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
                return RESULT_FAILED;
            }
            boolean result = false;
            // A null first parameter throws at equalsIgnoreCase, and the catch below turns that
            // into RESULT_FAILED.
            if (param[0].equalsIgnoreCase("all")) {
                DnsClient.clearCache();
                return RESULT_SUCCEEDED;
            }
            result = DnsClient.removeCache(param[0]);
            if (result) {
                return RESULT_SUCCEEDED;
            } else {
                return RESULT_FAILED;
            }
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
