/*
 * Management plugin that forwards OpenFlow commands to OpenFlowManageInterpreter.dispatch. Leading
 * parameters that start with '-' are options: a timeout in the form -t= or --timeout=, and verbose
 * logging. Everything from the first non-option parameter onward is passed on as the command and
 * its arguments.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.openflow.handler.OpenFlowManageInterpreter;
import com.galvetix.net.sip.management.ManagementThread;

/**
 * management command for OpenFLow
 */
public class dpctl extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        if (param == null || param.length <= 0) {
            return "Error: Insufficient argument";
        }
        int i, timeout = 3000;
        boolean bVerbose = false;
        // Scanning stops at the first parameter that does not start with '-'. An unparsable
        // timeout value is ignored, so the 3000 default stays.
        for (i = 0; i < param.length && param[i] != null
                && param[i].charAt(0) == '-'; i++) {
            if (param[i].startsWith("-t=") || param[i].startsWith("--timeout=")) {
                try {
                    timeout = Integer.parseInt(param[i].substring(param[i]
                            .indexOf('=') + 1));
                } catch (Exception e) {
                }
            } else if (param[i].equals("-v") || param[i].equals("--verbose")) {
                bVerbose = true;
            }
        }
        // At least two parameters must remain after the options. For example, {"-v", "a", "b"}
        // leaves i at 1 and passes because 2 < 3, while {"-v", "a"} is rejected.
        if ((i + 1) >= param.length) {
            return "Error: Insufficient argument";
        }
        try {
            String[] args = new String[param.length - i];
            System.arraycopy(param, i, args, 0, args.length);
            // The log is handed to the interpreter only in verbose mode; otherwise null is passed.
            return OpenFlowManageInterpreter.dispatch(args, null, timeout,
                    bVerbose ? log : null);
        } catch (Throwable t) {
            return "Error: " + t.toString();
        }
    }
}
