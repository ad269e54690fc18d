/*
 * Returns DnsClient's SRV cache listing as this plugin's reply, or "failed" if building it throws.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * return srv cache list
 */
public class dnssrvcache extends ManagementThread {
    /**
     * The param array is never read, so any arguments, including null, give the same listing.
     */
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            return DnsClient.cacheListSRV();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
