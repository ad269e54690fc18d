/*
 * Management plugin that requests a JVM garbage collection and reports free and total heap in KB
 * before and after it, plus the differences. It overrides run to receive the request, reply with
 * the report and close, instead of using the parameterized pluginMain.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

import java.text.NumberFormat;

/**
 * request garbage collection for the jvm
 */
public class gc extends ManagementThread {
    @Override
    public void run() {
        log.println("gc: processing.", loglevel, 1);
        Throwable tabort = null;
        try {
            // Any failure from receive, from the report or from sending the reply is captured and
            // passed to close, so close runs on every path.
            sendResponseSession(receive(), null, pluginMain());
        } catch (Throwable t) {
            tabort = t;
        }
        close(tabort);
    }

    public String pluginMain() {
        StringBuilder sb = new StringBuilder();
        Runtime r = Runtime.getRuntime();
        NumberFormat nf = NumberFormat.getNumberInstance();

        // Values use exactly two decimals and no grouping, so 1536000 bytes prints as 1500.00 KB.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(false);
        long tmpFree1 = r.freeMemory();
        long tmpTotal1 = r.totalMemory();
        sb.append("before: free=");
        sb.append(nf.format((double) tmpFree1 / 1024));
        sb.append(" KB  total=");
        sb.append(nf.format((double) tmpTotal1 / 1024));
        sb.append(" KB\n");
        // System.gc is only a request, so the after values may barely change. A negative free
        // difference means free memory fell.
        System.gc();
        long tmpFree2 = r.freeMemory();
        long tmpTotal2 = r.totalMemory();
        sb.append("after:  free=");
        sb.append(nf.format((double) tmpFree2 / 1024));
        sb.append(" KB  total=");
        sb.append(nf.format((double) tmpTotal2 / 1024));
        sb.append(" KB\n");
        sb.append("differ: free=");
        sb.append(nf.format((double) (tmpFree2 - tmpFree1) / 1024));
        sb.append(" KB  total=");
        sb.append(nf.format((double) (tmpTotal2 - tmpTotal1) / 1024));
        sb.append(" KB\n");
        return sb.toString();
    }
}
