/*
 * Returns Registrar.listWaitingTable's text unchanged; arguments are ignored, and exceptions
 * propagate to the caller.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.registrar.Registrar;

public class waitreglist extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        return Registrar.listWaitingTable();
    }
}
