/*
 * Management plugin that lists the name of each DomainStat in Util.tblDomain, one per line, and
 * replies RESULT_FAILED when the table is missing or empty.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.DomainStat;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.util.Util;

import java.util.Enumeration;

/**
 * return domain list
 */
public class domainlist extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            if (Util.tblDomain == null || Util.tblDomain.size() <= 0) {
                return RESULT_FAILED;
            }
            Enumeration e = Util.tblDomain.elements();
            StringBuilder builder = new StringBuilder();
            while (e.hasMoreElements()) {
                // Null entries are skipped rather than printed, so the reply can hold fewer lines
                // than the table size.
                DomainStat d = (DomainStat) e.nextElement();
                if (d != null) {
                    builder.append(d.name);
                    builder.append("\n");
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
