/*
 * Management plugin that shows or sets the environment properties of either the listener (session
 * id 0) or one session. The parameters are a session id, an optional key and an optional value.
 * With a value, the key is set and echoed back; without one, every property whose name starts with
 * the key is listed, or all properties when no key is given. In the listing, values of names
 * ending in ".password" are masked.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.ua.SIPuaListener;

import java.util.Enumeration;
import java.util.Properties;

/**
 * show or set environment properties of the listener or a session
 */
public class env extends ManagementThread {
    @Override
    public String pluginMain(String[] param) throws Exception {
        long sid = 0;
        String key = null;
        String val = null;

        if (param != null) {
            if (param.length >= 1) {
                try {
                    // A non-numeric id leaves sid at 0 and so addresses the listener. Parsing uses
                    // int range, so an id beyond that range also falls back to 0.
                    sid = Integer.parseInt(param[0]);
                } catch (Exception e) {
                }
            }
            if (param.length >= 2) {
                key = param[1];
            }
            if (param.length >= 3) {
                val = param[2];
            }
        }

        Envrnmt env_obj = null;

        // Only SIPsvListener and SIPuaListener provide an env here; any other listener type is
        // refused.
        if (sid == 0) { // listener
            if (listener instanceof SIPsvListener)
                env_obj = ((SIPsvListener) listener).env;
            else if (listener instanceof SIPuaListener)
                env_obj = ((SIPuaListener) listener).env;
            else
                return "unknown listener" + "\r\n";
        } else {
            SIPsessionImple ss = listener.getSession(sid);
            if (ss == null)
                return "sid:" + sid + " is not found" + "\r\n";
            // SIPsessionRecord is tested before SIPsession, and a session of neither type is
            // refused.
            if (ss instanceof SIPsessionRecord)
                env_obj = ((SIPsessionRecord) ss).env;
            else if (ss instanceof SIPsession)
                env_obj = ((SIPsession) ss).env;
            else
                return "sid:" + sid + " is not SIPsession" + "\r\n";
        }

        if (env_obj == null || env_obj.pr == null)
            return "sid:" + sid + " has invalid-env-object" + "\r\n";

        // Setting a value needs all three parameters; with only a key, the call falls through to
        // listing that prefix.
        if (val != null) {
            env_obj.pr.setProperty(key, val);
            return key + " = " + val + "\r\n";
        }

        Properties pr = env_obj.pr;

        Enumeration e = pr.propertyNames();
        StringBuilder sb = new StringBuilder();
        while (e.hasMoreElements()) {

            String k = (String) e.nextElement();

            // indexOf(key) != 0 skips names that do not start with the key. For example, key
            // "sip." keeps "sip.port" and drops "log.sip.x".
            if (key != null && k.indexOf(key) != 0)
                continue;

            String v = pr.getProperty(k);
            sb.append(k);
            sb.append(" = ");
            if (k.endsWith(".password"))
                sb.append("<HIDE_THE_PASSWORD>");
            else
                sb.append(v);
            sb.append("\r\n");

        }
        return sb.toString();
    }
}
