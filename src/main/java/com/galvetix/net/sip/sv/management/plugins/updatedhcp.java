/*
 * Replaces the DHCP entry in the interface table with one built from the first argument, which
 * must be non-empty. Any existing DHCP entry's address is erased first; only the append is
 * guarded, so "failed" means a missing argument or a failed append.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.sip.management.ManagementThread;

public class updatedhcp extends ManagementThread
{
    @Override
    public String pluginMain(final String[] args) throws Exception {
        String result;
        if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
            final IFstat stat = AddressCommon.iftable.getMethod(IFstat.METHOD_DHCP);
            if (stat != null) {
                AddressCommon.iftable.eraseAddr(stat.addr);
            }
            try {
                AddressCommon.iftable.append(new IFstat(IFstat.METHOD_DHCP, args[0]));
                result = "succeeded";
            }
            catch (Exception e) {
                result = "failed";
            }
        }
        else {
            result = "failed";
        }
        return result;
    }
}
