/*
 * Returns the registration monitor's report text from RegMonitorMain.report(), or "failed" if
 * producing it throws.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.impl.regmonitor.RegMonitorMain;

public class regmonreport extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
        try {
            return RegMonitorMain.report();
        }
        catch (Exception e) {
            return  "failed";
        }
	}
}
