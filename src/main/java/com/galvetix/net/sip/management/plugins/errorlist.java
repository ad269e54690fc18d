/*
 * Management plugin that prints each entry of ErrorInfo's list between dashed separator lines, or
 * replies "no list" when the list is null or empty.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ErrorInfo;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * error tracking
 */
public class errorlist extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        try {
            Object[] list = ErrorInfo.getList();
            if (list == null || list.length == 0) {
                return "no list";
            }
            StringBuilder builder = new StringBuilder();

            builder.append("---------------------------\n");
            for (int i = 0; i < list.length; i++) {
                // Each entry is cast to String, so a non-string entry throws ClassCastException
                // and the whole reply becomes RESULT_FAILED.
                builder.append((String) list[i]);
                builder.append('\n');
                builder.append("---------------------------\n");
            }
            return builder.toString();
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }
}
