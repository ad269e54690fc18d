/*
 * Management plugin that replies with the class path text from VmStat, or with RESULT_FAILED when
 * reading it throws.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.VmStat;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * return uasv classpath
 */
public class classpath extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            return VmStat.getClassPath();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
