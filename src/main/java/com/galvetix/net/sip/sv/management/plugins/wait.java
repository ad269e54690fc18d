/*
 * Sleeps for the number of milliseconds given in the first argument and reports the start time,
 * the end time and the measured length. A missing argument, or one that Long.parseLong rejects,
 * produces an "error: " string.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.Logging;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.str.StrDate;

public class wait extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        String result;
        try {
            if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
                final long start = System.currentTimeMillis();
                sleep(Long.parseLong(args[0]));
                final long end = System.currentTimeMillis();
                final StringBuilder sb = new StringBuilder();
                sb.append("Start: ");
                sb.append(StrDate.dateSimple(start));
                sb.append("  End: ");
                sb.append(StrDate.dateSimple(end));
                sb.append("  Length: ");
                // Length is measured with the wall clock rather than echoed from the argument, so
                // it can exceed the requested time.
                sb.append(end - start);
                sb.append("ms");
                result = sb.toString();
            }
            else {
                result = "error: No argument";
            }
        }
        catch (Exception e) {
            result = "error: " + Logging.getExceptionMessage(e);
        }
        return result;
    }
}
