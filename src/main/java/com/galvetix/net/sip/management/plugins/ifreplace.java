/*
 * Management plugin that changes the address stored for an interface. The first parameter is
 * resolved to the current address, which is the key into AddressCommon.iftable; the second
 * parameter is resolved to the new address.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.sip.management.ManagementThread;

import java.net.InetAddress;

/**
 * replace an interface's address
 */
public class ifreplace extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        if (param == null || (param.length <= 1) || (param[0] == null)
                || (param[0].length() <= 0) || (param[1] == null)
                || (param[1].length() <= 0))
            return RESULT_FAILED;

        try {
            IFstat ifstat = AddressCommon.iftable
                    .get(InetAddress.getByName(param[0]));
            if (ifstat == null) {
                return RESULT_FAILED;
            }
            // Only the addr field of the IFstat changes, and the table entry stays under the old
            // address key. A new name that cannot be resolved throws before the assignment, so
            // nothing is changed.
            ifstat.addr = InetAddress.getByName(param[1]);
            return RESULT_SUCCEEDED;
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
