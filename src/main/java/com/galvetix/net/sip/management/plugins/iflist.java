/*
 * Management plugin that replies with the interface listing produced by the listener's util
 * object.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

/**
 * List interfaces
 */
public class iflist extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        return listener.util.listInterface();
    }
}
