/*
 * Management plugin that passes its first two parameters to DnsClient.reportErrorSRV to mark an
 * SRV resolve result as an error. It replies RESULT_SUCCEEDED only when that call returns true.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * report an SRV resolve result as error
 */
public class dnssrverror extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            // With fewer than two parameters the call fails before DnsClient is reached; extra
            // parameters are ignored.
            if (param == null || param.length < 2) {
                return RESULT_FAILED;
            }
            if (DnsClient.reportErrorSRV(param[0], param[1])) {
                return RESULT_SUCCEEDED;
            } else {
                return RESULT_FAILED;
            }
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
