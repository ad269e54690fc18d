/*
 * Management plugin that replies with DnsClient's printable cache listing; an exception while
 * building it is answered with RESULT_FAILED.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * return dns cache list
 */
public class dnscache extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            return DnsClient.cacheList();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
