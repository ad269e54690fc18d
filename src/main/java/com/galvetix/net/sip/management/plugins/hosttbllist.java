/*
 * Management plugin that replies with the text list of AddressCommon's host table. run receives
 * the request, sends the list and closes, handing any failure to close.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * list host table
 */
public class hosttbllist extends ManagementThread {
    @Override
    public void run() {
        log.println("hosttbllist: processing.", loglevel, 1);
        Throwable t_abort = null;
        try {
            sendResponseSession(receive(), null, pluginMain());
        } catch (Throwable t) {
            t_abort = t;
        }
        close(t_abort);
    }

    public String pluginMain() {
        return AddressCommon.hosttable.makeList();
    }
}
