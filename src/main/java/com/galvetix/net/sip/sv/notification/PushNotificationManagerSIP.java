/*
 * Adapts the generic push-notification manager to SIP. It registers devices either from rule
 * settings or from a REGISTER record, and picks an app plugin class from the application id, the
 * user agent or the registration parameters. It also queues notifications built from rule
 * settings. dispatch runs registration and then queueing for one rule match, and doWriteEventLog
 * recovers the rule name from the queued record's extObject.
 */
package com.galvetix.net.sip.sv.notification;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.notification.PushNotificationAppPlugin;
import com.galvetix.notification.PushNotificationDeviceRecord;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.str.StrUtil;

public class PushNotificationManagerSIP extends PushNotificationManager {

    /**
     * Fully qualified plugin class names; determineApplicationPlugin returns one of these three or
     * null.
     */
    public static final String NAME_CLASS_PLUGIN_AGEPHONE = "com.galvetix.net.sip.sv.notification.plugins.app.AgePhonePN";
    public static final String NAME_CLASS_PLUGIN_LINPHONE = "com.galvetix.net.sip.sv.notification.plugins.app.LinphonePN";
    public static final String NAME_CLASS_PLUGIN_ZOIPER = "com.galvetix.net.sip.sv.notification.plugins.app.ZoiperPN";

    public PushNotificationManagerSIP(Envrnmt env, Logging log) throws Throwable {
        super(env, log);
    }

    public PushNotificationAppPlugin loadApplicationPlugin(
            String classname, String id) {
    	// A bare name without a dot gets the plugin package prefix, so "ZoiperPN" becomes the full
    	// ZoiperPN class name. A name that already contains a dot is passed on unchanged.
    	if (classname.indexOf('.') < 0) {
    		classname = "com.galvetix.net.sip.sv.notification.plugins.app." + classname;
    	}
        return super.loadApplicationPlugin(classname, id);
    }

    /**
     * Tries the application id prefix first, then the lowercased user agent prefix, then the
     * registration parameters, and returns null when nothing matches. For example, id
     * "com.example.app" with user agent "Zoiper-Android" becomes "zoiper-android" and yields the
     * Zoiper class.
     */
    public String determineApplicationPlugin(String id_app, String ua, RegisteredRecord r) {
    	String pclass = null;

    	// id_app must not be null; both callers here check it first. The prefix test is
    	// case-sensitive, which is why callers lowercase the id.
    	if (id_app.startsWith("com.ageet.agephone")) {
    		// AgePhone
    		pclass = NAME_CLASS_PLUGIN_AGEPHONE;
    	} else if (id_app.startsWith("org.linphone")) {
    		// Linphone
    		pclass = NAME_CLASS_PLUGIN_LINPHONE;
    	} else {
    		if (ua != null) {
    			// UserAgent
    			ua = ua.toLowerCase();
    			if (ua.startsWith("agephone")) {
    				// AgePhone
    				pclass = NAME_CLASS_PLUGIN_AGEPHONE;
    			} else if (ua.startsWith("linphone")) {
    				// Linphone
    				pclass = NAME_CLASS_PLUGIN_LINPHONE;
    			} else if (ua.startsWith("zoiper")) {
    				// Zoiper
    				pclass = NAME_CLASS_PLUGIN_ZOIPER;
    			}
    		}
    		// Registration parameters are consulted only when neither the id nor the user agent
    		// matched; pn-type wins when both parameters are present. The settings-based
    		// addDeviceRecord passes r as null, so this step never runs there.
    		if (pclass == null && r != null && r.param != null) {
    			// registration parameters
    			if (StrUtil.getParam(r.param, "pn-type") != null) {
    				// Linphone
    				pclass = NAME_CLASS_PLUGIN_LINPHONE;
    			} else if (StrUtil.getParam(r.param, "x-push-uri") != null) {
    				// Zoiper
    				pclass = NAME_CLASS_PLUGIN_ZOIPER;
    			}
    		}
    	}
    	return pclass;
    }

    // /////////////////////////////////////////
    // PN Notification
    // /////////////////////////////////////////

    public boolean addDeviceRecord(
            Envrnmt env, 
            String userAgent, 
            AddrPort apRemote, 
            String ruleName) {

        // parameters
        String username = env.getStrTrim("pn.reg.user");
        // Settings path: user, service, app and device must all be set, and the first one missing
        // returns false before anything is stored.
        if (username == null) { return false; }

        String idService = env.getStrTrim("pn.reg.service");
        if (idService == null) { return false; }

        String idApplication = env.getStrTrim("pn.reg.app");
        if (idApplication == null) { return false; }

        String idDevice = env.getStrTrim("pn.reg.device");
        if (idDevice == null) { return false; }

        // -1 marks payload size and counter as unset and is passed on unchanged to the base class.
        short INIT_SHORT = -1;
        short payloadSize = env.getShort("pn.reg.payloadsize", INIT_SHORT);
        short counter = env.getShort("pn.reg.counter", INIT_SHORT);

        String sound = env.getStrTrim("pn.reg.sound");

        // parameters
        String strExt = env.getStrTrim("pn.reg.ext");

        // ip address
        String ipAddress = null;
        // ipAddress stays null when no remote address is given.
        if (apRemote != null) { ipAddress = apRemote.getInetAddr().getHostAddress(); }

        // plugin
        String pluginApplication = env.getStrTrim("pn.reg.plugin.class");
        // An explicit pn.reg.plugin.class is used as is, without the bare-name prefixing.
        // Otherwise pn.reg.plugin.app supplies the id, and "-" there leaves no plugin; if it is
        // unset, pn.reg.app is used. For example, with pn.reg.app "org.linphone.phone" the result
        // is the Linphone class.
        if (pluginApplication == null) {
            String tmpApp = env.getStrTrim("pn.reg.plugin.app");
            if (tmpApp != null) {
                if (!tmpApp.equals("-")) { pluginApplication = tmpApp; }
            } else {
                pluginApplication = env.getStrTrim("pn.reg.app");
            }
            if (pluginApplication != null) {
                // No registration record is available here, so an unrecognised id and user agent
                // leave pluginApplication null.
                pluginApplication = determineApplicationPlugin(pluginApplication.toLowerCase(), userAgent, null);
            }
        }

        // add
        boolean isOK = false;
        try {
            // Any exception from the base registration is logged and reported as false.
            isOK = super.addDeviceRecord(
                    username, idService, idApplication, idDevice, counter, 
                    sound, pluginApplication, userAgent, ipAddress, payloadSize, strExt, 
                    ruleName);
        } catch (Exception e) {
            if (log != null) {
                log.filewriteln("pn: add: username=" + username + ": error: " + e.toString());
            }
            isOK = false;
        }

        return isOK;
    } // addDeviceRecord

    /**
     * REGISTER path. The application id comes from pn.reg.plugin.app, where "-" means none. If
     * that is unset, it comes from pn.reg.app, and failing that from the registration's app-id
     * parameter.
     */
    public boolean addDeviceRecord(RegisteredRecord r, Envrnmt env) {
        try {
            String idApplication = null;

            // Application ID (result)
            idApplication = env.getStrTrim("pn.reg.plugin.app");
            if (idApplication != null) {
                if (idApplication.equals("-")) {
                    idApplication = null;
                }
            } else {
                idApplication = env.getStrTrim("pn.reg.app");
                if (idApplication == null && r.param != null) {
                    idApplication = StrUtil.getParam(r.param, "app-id");
                }
            }

            // Plugin (temp)
            PushNotificationAppPlugin plugin = null;
            String pluginApplicationClassName = null;

            if (idApplication != null) {
                idApplication = idApplication.toLowerCase();

                // search: internal cache
                PushNotificationAppPlugin ppfa = super.pickApplicationPlugin(idApplication);
                if (ppfa != null) {
                    plugin = ppfa;
                    pluginApplicationClassName = plugin.getClass().getName();
                } else {
                    // search: config
                    pluginApplicationClassName = env.getStrTrim("pn.reg.plugin.class");
                    if (pluginApplicationClassName != null) {
                        // ok
                    } else {
                        // search: module
                        pluginApplicationClassName = determineApplicationPlugin(idApplication, r.useragent, r);
                    }
                    // load
                    if (pluginApplicationClassName != null) {
                        ppfa = loadApplicationPlugin(pluginApplicationClassName, idApplication);
                        plugin = ppfa;
                    }
                }
            }

            // parse REGISTER
            PushNotificationDeviceRecord pdrec = null;
            // Only a SIP-aware plugin can turn the REGISTER into a device record; any other
            // plugin, or none, leaves pdrec null.
            if (plugin instanceof PushNotificationSipAppPlugin) {
                pdrec = ((PushNotificationSipAppPlugin) plugin).parseREGISTER(r, env.pr);
            }

            // no record from a plugin: fall back to the configured parameters
            if (pdrec == null) {
                // The fallback uses the settings path, with the mapped address and "[register]" as
                // the rule name, so it still needs the pn.reg.* settings.
                return addDeviceRecord(env, r.useragent, r.apMapped, "[register]");
            }

            // A service id of 0 counts as missing, and an empty device id is rejected like a null
            // one.
            if (pdrec.idApp == null || pdrec.idDevice == null || pdrec.idDevice.length() == 0 || pdrec.username == null || pdrec.idService == 0) {
                if (log != null) {
                    String username = "n/a";
                    if (pdrec.username != null) {
                        username = pdrec.username;
                    }
                    log.filewriteln("pn: add: username=" + username + ": error: Missing Service-ID, Application-ID or Device-ID");
                }
                return false;
            }

            // The user agent and address from the registration replace whatever the plugin's parse
            // put in these fields.
            pdrec.useragent = r.useragent;
            pdrec.ipAddr = r.apMapped.getInetAddr().getHostAddress();

            // plugin
            if (pluginApplicationClassName != null) {
                // The class name overrides the parsed value only when one was resolved; otherwise
                // the plugin's own value stays.
                pdrec.pluginApplication = pluginApplicationClassName;
            }

            // add
            boolean isOK = false;
            try {
                isOK = super.addDeviceRecord(
                        pdrec, 
                        "[register]");
            } catch (Exception e) {
                if (log != null) {
                    log.filewriteln("pn: add: username=" + pdrec.username + ": error: " + e.toString());
                }
                isOK = false;
            }
            return isOK;

        } catch (Exception e) {
            // Catches failures anywhere else in this path and logs them against the registration's
            // alias URI.
            if (log != null) {
                log.filewriteln("pn: add: uri=" + r.urlAlias + "  ex=" + e.toString());
            }
            return false;
        }
    } // addDeviceRecord

    /**
     * Requires both a user and a message; without either, it returns without touching
     * bPNsendNotification.
     */
    public void queueNotification(RuleMatch r) {
        String username = r.env.getStrTrim("pn.notify.user");
        if (username == null) { return; }

        String message = r.env.getStrTrim("pn.notify.message");
        if (message == null) { return; }

        String b = r.env.getStrTrim("pn.notify.button");
        String s = r.env.getStrTrim("pn.notify.sound");
        String i = r.env.getStrTrim("pn.notify.image");
        // -1 leaves expiry, counter and priority unset for the base class.
        long e = r.env.getLong("pn.notify.expires", -1);
        short counter = r.env.getShort("pn.notify.counter", (short) -1);
        short pri = r.env.getShort("pn.notify.priority", (short) -1);
        String custom = r.env.getStrTrim("pn.notify.custom");

        PushNotificationQueueRecord record = new PushNotificationQueueRecord(
                username, message, b, s, i, e, counter, pri, custom);
        record.category = r.env.getStrTrim("pn.notify.category");
        record.title = r.env.getStrTrim("pn.notify.title");
        // When the flag is absent, the record's own default value is kept.
        record.content_available = r.env.getFlag("pn.notify.content_available", record.content_available);
        record.dry_run = r.env.getFlag("pn.notify.dry_run", record.dry_run);
        record.collapsekey = r.env.getStrTrim("pn.notify.collapse_key");
        record.idAppPlugin = r.env.getStrTrim("pn.notify.plugin.app");
        if (record.idAppPlugin != null) {
            // Lowercased, as the REGISTER path lowercases application ids before looking up
            // plugins.
            record.idAppPlugin = record.idAppPlugin.toLowerCase();
        }

        // Keeping the rule match lets doWriteEventLog recover the rule name later.
        record.extObject = r;
        // Set only when the notification has been queued.
        r.bPNsendNotification = super.queueNotification(record);
    } // queueNotification

    public void dispatch(RuleMatch r) {
        // The registration result is ignored, so the notification is queued even when registration
        // fails, for example when pn.reg.user is unset.
        addDeviceRecord(r.env, r.sippacket.header.get("User-Agent", "user-agent"), r.sippacket.apRemote, r.rulename);
        queueNotification(r);
    }

    public void doWriteEventLog(PushNotificationDeviceRecord pdrec, String errMsg, PushNotificationQueueRecord pqrec) {
        String rulename = null;
        // The rule name comes from a RuleMatch or a plain String in extObject; any other value,
        // including null, logs with a null rule name.
        if (pqrec.extObject instanceof RuleMatch) {
            rulename = ((RuleMatch) pqrec.extObject).rulename;
            doWriteEventLog(
                    pdrec.username,
                    pdrec.idService,
                    pdrec.idApp,
                    pdrec.idDevice,
                    errMsg,
                    rulename);
        } else if (pqrec.extObject instanceof String) {
            rulename = (String) pqrec.extObject;
            doWriteEventLog(
                    pdrec.username,
                    pdrec.idService,
                    pdrec.idApp,
                    pdrec.idDevice,
                    errMsg,
                    rulename);
        } else {
            doWriteEventLog(
                    pdrec.username,
                    pdrec.idService,
                    pdrec.idApp,
                    pdrec.idDevice,
                    errMsg,
                    null);
        }
    } // doWriteEventLog

}
