/*
 * Management plugin that closes listener sessions on demand. The first parameter chooses what to
 * close: "all" closes every session, "-k" followed by a key closes the session for that key, and
 * anything else is read as a numeric session id. Each close attempt is logged at level 1; success
 * is answered with RESULT_SUCCEEDED, while bad input or an unknown key or id gets a "failed: ..."
 * text.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

/**
 * manually close
 */
public class disconnect extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        if (param == null || param.length <= 0 || param[0].length() <= 0) {
            return "failed: no parameter"; // no sid
        }

        try {
            if (param[0].equals("all")) { // all
                listener.closeAllSession();
                log.println("disconnect: all", loglevel, 1);
                return RESULT_SUCCEEDED;
            } else if (param[0].equals("-k")) {
                if (param.length <= 1 || param[1].length() <= 0)
                    return "failed: invalid parameter";
                // closeSession returns false when no session matches, and that false becomes the
                // unknown-key reply.
                boolean isClosed = listener.closeSession(param[1]);
                log.println("disconnect: key = " + param[1], loglevel, 1);
                return isClosed ? RESULT_SUCCEEDED : "failed: unknown key '"
                        + param[1] + "'";
            } else { // sid
                long sid;
                try {
                    // A value such as "123" parses to sid 123, while "abc" ends here with invalid
                    // parameter.
                    sid = Long.parseLong(param[0]);
                } catch (Exception e) {
                    return "failed: invalid parameter";
                }
                boolean isClosed = listener.closeSession(sid);
                log.println("disconnect: sid = " + sid, loglevel, 1);
                return isClosed ? RESULT_SUCCEEDED : "failed: unknown sid " + sid;
            }
        } catch (Throwable e) {
            return "failed: error" + e.toString();
        }

    }
}
