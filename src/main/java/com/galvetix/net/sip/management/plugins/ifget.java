/*
 * Management plugin that looks up the local interface address for the first parameter through
 * AddressCommon and replies with its text form. It replies "NG" when the parameter is missing or
 * no interface is found.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.management.ManagementThread;

import java.net.InetAddress;

/**
 * get interface
 */
public class ifget extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        if (param == null || param.length < 1) {
            return "NG";
        }

        InetAddress ifaddr = AddressCommon.getLocalInterface(param[0]);
        if (ifaddr != null) {
            return ifaddr.getHostAddress();
        } else {
            return "NG";
        }
    }
}
