/*
 * Returns the list built by the web matching plugin's static makeList; arguments are ignored, and
 * any exception becomes "failed".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.rule.matching.plugins.web;

public class weberrorlist extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        String result;
        try {
            result = web.makeList();
        }
        catch (Exception e) {
            result = "failed";
        }
        return result;
    }
}
