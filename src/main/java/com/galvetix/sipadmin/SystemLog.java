/*
 * Holds the admin tool's log4j logger and the fixed texts logged through it, plus a helper that
 * turns a message into one line of at most MESSAGE_MAXLENGTH characters.
 */
package com.galvetix.sipadmin;

import com.galvetix.util.StringUtil;

import org.apache.log4j.Logger;

public class SystemLog {

    public static int MESSAGE_MAXLENGTH = 90;

    public static String WEBSERVER_START = "Web Server initializing.";
    public static String WEBSERVER_TERMINATED = "Web Server terminating.";
    public static String SIPSV_STARTED = "SIP Server successfully started.";
    public static String SIPSV_FAILED_TO_START = "SIP Server failed to start.";
    public static String SIPSV_TERMINATED = "SIP Server terminated.";
    public static String DATABASE_OPEN_ERROR = "Can not open database.";
    public static Logger out = Logger.getLogger("com.galvetix.sipadmin.log.SIPADMIN");

    public static String SETTINGS_CHANGED = "Setting has been updated. ";
    public static String SIPSERVER_UPDATED = "SIP Server was updated.";
    public static String DISCONNECT_COMMAND = "The session was disconnected from Admintool.";
    public static String LICENSE_INVALID = "License is not valid.";
    public static String LICENSE_AUTO_ACTIVATED = "License was activated automatically.";
    public static String LICENSE_STOP = "SIP Server stopped: the license could not be activated.";

    /**
     * The $CODE$, $SIPURI$ and $IPADDR$ tokens are literal text here; this class does not
     * substitute them.
     */
    public static String UA_RAGISTER_FAILED = "Register failed.(Code:" + "$CODE$"
            + ") - UA:" + "$SIPURI$" + "(" + "$IPADDR$" + ")";

    public static String UA_SUBSCRIBE_FAILED = "Subscribe failed.(Code:" + "$CODE$"
            + ") - UA:" + "$SIPURI$" + "(" + "$IPADDR$" + ")";

    /**
     * Truncates the message to MESSAGE_MAXLENGTH and replaces line breaks with spaces.
     */
    public static String format(String str) {
        // Truncation happens before line breaks are replaced, so the limit counts original
        // characters. A 100-character message keeps its first 90, and each CRLF among them becomes
        // one space, so the result can be shorter than 90.
        str = StringUtil.replace(str.substring(0, Math.min(str.length(), MESSAGE_MAXLENGTH)), "\r\n", " ");
        str = StringUtil.replace(str, "\n", " ");
        return str;
    }

}
