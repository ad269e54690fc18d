/*
 * Loads a layered configuration, opens an optional event log, and builds a bounded notification
 * queue, a database handler, service plugins addressed by service ID, and application plugins
 * keyed by lower-case app ID. Callers register devices through the addDeviceRecord overloads and
 * hand notifications to queueNotification. The manager's own thread takes records in run and
 * passes each to sendNotification, which resolves target devices through the database handler and
 * selects the service plugin at index idService-1. Before the service plugin sends,
 * prepareCustomNotificationContent lets an application plugin fill in the content. toDie clears
 * the queue and interrupts the thread, and run then closes every plugin and the database handler.
 * The application-plugin map can grow at send time, and loadApplicationPlugin and listPlugins lock
 * on this while they use it.
 */
package com.galvetix.notification;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogWriter;
import com.galvetix.common.Logging;
import com.galvetix.common.ObjectStat;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.ThreadCommon;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * PushNotification Manager<br>
 * Loads service/application plugins and sends queued notifications from its own thread.<br>
 */
public class PushNotificationManager extends ThreadCommon {
    
	// Service Plugin Classes
    public static final String SRV_PLUGIN_APN = "com.galvetix.notification.plugins.service.Apn";
    /**
     * The two built-in classes are written into config slots 1 and 2 by loadServicePlugins, so Apn
     * always gets service ID 1 and Gcm always gets service ID 2.
     */
    public static final String SRV_PLUGIN_GCM = "com.galvetix.notification.plugins.service.Gcm";
    
    // Default INI file
    public static final String DEFAULT_FILENAME_INI = "etc/pn.ini";

    // Default logging name
    public static final String DEFAULT_FNAME_LOG_PN = "pn";

    /**
     * Every device-record read and write is delegated to this handler, which is closed at the end
     * of run.
     */
    PushNotificationDatabaseHandler dbHandler = null;
    /**
     * Index is service ID minus one. A slot whose plugin failed to load holds null, so the plugins
     * after it keep their IDs.
     */
    PushNotificationServicePlugin[] arrPluginServices = null;
    /**
     * Maps a lower-case app ID to an application plugin and stays null until the first plugin
     * registers. One plugin instance can appear under several IDs.
     */
    HashMap tblPluginApplications = null;

    /**
     * Bounded by pn.queue.size. Producers use the non-blocking offer, and only the run loop takes
     * from it.
     */
    private LinkedBlockingQueue queue = null;
    public static final int DEFAULT_SIZE_QUEUE = 1000;
    
    // For local log file
    protected Logging log = null;
    /**
     * Holds the settings every later step reads: either the caller's environment, or a duplicate
     * of it with pn.ini merged in.
     */
    protected Envrnmt env = null;

    // For logging-out
    public Logging logEvent = null;

    // LogWriter
    LogWriter logwriter = null;
    
    /**
     * Constructor
     * 
     * @param _env - system environment
     * @param _log - for debug-logging (local)
     * @throws Throwable
     */
    public PushNotificationManager(Envrnmt _env, Logging _log) throws Throwable {
        // Stays the caller's environment unless the merge step below replaces it.
        Envrnmt env = _env;
        
        // Resolves the pn.ini location, falling back to DEFAULT_FILENAME_INI when no key is set.
        String fnConf = env.getFilePath("path.work", "pn.ini.file", DEFAULT_FILENAME_INI);
        if (fnConf != null) {
        	try {
        		// The merge goes into the result of duplicate(), not into _env itself. The
        		// assignment comes before loadMerge, so if the merge throws, env still refers to
        		// the duplicate.
        		env = _env.duplicate();
        		env.loadMerge(fnConf);
        	} catch (Exception e) {
                if (_log != null) {
                	// A missing pn.ini is expected and is logged as running on defaults. Any other
                	// error is logged with its text, and construction continues either way.
                	if (e instanceof FileNotFoundException) {
                		_log.filewriteln("pn: env : use default setting");
                	}
                	else {
                		_log.filewriteln("pn: env : error: " + e.toString());
                	}
                }
        	}
        }
        // From here on every setting is read from this.env, which may include pn.ini values.
        this.env = env;

        // The local debug log is kept only when pn.log is true. Otherwise log stays null and each
        // guarded log.filewriteln below is skipped, although the "pn: start" line still goes to
        // _log.
        if (env.getFlag("pn.log", false)) {
            this.log = _log;
        }
        if (_log != null) {
            _log.filewriteln("pn: start");
        }
        
        // Logging Pump (log-factory)
        if (this.env.getFlag("file.log.pn.enable", true)) {
            String _fname = this.env.getStr("file.log.pn", DEFAULT_FNAME_LOG_PN);
            // An empty configured name is treated the same as a missing one.
            if (_fname == null || _fname.length() == 0) {
                _fname = DEFAULT_FNAME_LOG_PN;
            }
            try {
                // The logging implementation is chosen by the file.log.pn.plugin setting and then
                // initialised with directory, base name, op byte and environment.
                this.logEvent = Logging.loadLoggingPlugin(this.env.getStr("file.log.pn.plugin"));
                this.logEvent.init(this.env.getFilePath("path.work", "file.log.directory", "log"), _fname, this.env.getByte("file.log.pn.op", (byte) 0), this.env);
                this.logEvent.setSizeLimit(this.env.getLong("file.log.pn.size", -2147483648L));
                // When no overflow action is configured, the plugin keeps the action it already
                // has.
                this.logEvent.setActOverflow(this.env.getByte("file.log.pn.overflow", this.logEvent.getActOverflow()));

                if (_log != null) {
                    _log.filewriteln("pn: open pn-log '" + this.logEvent.getCurrentFileName() + "'.");
                }
                //multithread writing
                this.logwriter = LogWriter.getLogWriter();
            }
            catch (Exception e) {
                // Failing to open the event log does not abort construction. Only a warning goes
                // to _log.
                if (_log != null) {
                    _log.filewriteln("pn: warning: can not open pn-log.");
                }
            }
        }
        
        // Thread Priority (default = 10)
        setPriority(this.env.getInt("pn.manager.thread.priority", 10));
        
        // Queue
        this.queue = new LinkedBlockingQueue(this.env.getInt("pn.queue.size", DEFAULT_SIZE_QUEUE));
        
        // Database-Handler
        this.dbHandler = new PushNotificationDatabaseHandler(this.env, _log);
        
        // Service-Plugin
        loadServicePlugins();
        
        // Application-Plugin
        loadApplicationPlugins();
    }
    
    /**
     * Load service-plugins<br>
     * 
     * @throws Exception
     */
    private void loadServicePlugins() throws Exception {
        // i is both the config key suffix and the service ID passed to init, which keeps list
        // position equal to ID minus one.
        int i = 1;
        String className = null;
        int cntError = 0;

        PushNotificationServicePlugin plugin = null;

        // Dynamic Loading Classes
        ArrayList list = new ArrayList();
        
        // Built-in ServicePlugins
        env.setStr("pn.srvplugin.class.1", SRV_PLUGIN_APN);
        // These writes replace whatever the config held for slots 1 and 2, so additional service
        // plugins must start at pn.srvplugin.class.3.
        env.setStr("pn.srvplugin.class.2", SRV_PLUGIN_GCM);

        // Scanning stops at the first missing index. With classes at 1, 2 and 4, slot 4 is never
        // read.
        while ((className = env.getStrTrim("pn.srvplugin.class." + i)) != null) {
            try {
                plugin = (PushNotificationServicePlugin) Class.forName(className).newInstance();
                
                // The 1-based index, cast to byte, becomes the plugin's service ID.
                plugin.init((byte)i, env.pr, this);
                
                if (log != null) {
                    log.filewriteln("pn: PushNotification-Service-Plugin: ["+i+"] loaded: " + className);
                }
            }
            catch (Throwable t) {
                // A failed load still adds null, so the indices of later plugins do not shift.
                plugin = null;
                cntError++;
                if (log != null) {
                    log.filewriteln("pn: PushNotification-Service-Plugin: ["+i+"] load: error: " + className + "  ex=" + t.toString());
                }
            }
            list.add(plugin);
            i++;
        }
        int size = list.size();
        // Construction fails only when every slot failed. For example, with 3 slots and 1 failure,
        // loading continues with a null slot.
        if (size == 0 || cntError == size) {
            if (log != null) {
                log.filewriteln("pn: PushNotification-Service-Plugin: No valid plugins");
            }
            throw new Exception("PushNotification: No valid Service Plugins");
        }

        // Loading succeeded
        arrPluginServices = new PushNotificationServicePlugin[list.size()];
        // The array length equals the number of slots scanned, which sets the upper bound for
        // valid service IDs.
        list.toArray(arrPluginServices);
    }
    
    /**
     * Load Application-Plugin<br>
     * If Appplication-Plugin throws an exception, log and continue to next plugin<br>
     */
    private void loadApplicationPlugins() {
        // System entries load first and user entries second. Because put replaces, a user entry
        // with the same app ID overrides the system plugin.
        String className = null;
        String appID = null;
        PushNotificationAppPlugin plugin = null;
        
        // System
        for (int i = 1; (className = env.getStrTrim("pn.appplugin.sys.class."+i)) != null; i++) {
            // An entry with no app ID is skipped without instantiating its class.
            appID = env.getStrTrim("pn.appplugin.sys.appid."+i);
            if (appID != null) {
                // Keys are stored lower-case because pickApplicationPlugin lower-cases before
                // lookup.
                appID = appID.toLowerCase();
                
                try {
                    plugin = (PushNotificationAppPlugin) Class.forName(className).newInstance();
                    plugin.init(env.pr);
                    
                    if (tblPluginApplications == null) {
                        tblPluginApplications = new HashMap();
                    }
                    
                    // Several IDs can share one instance. For example, "a1; A2;;" becomes "a1;
                    // a2;;" and splits into "a1" and " a2" (trailing empties are dropped by
                    // split), and each trimmed non-empty ID maps to the same plugin.
                    if (appID.indexOf(';') < 0) {
                        tblPluginApplications.put(appID, plugin);
                    }
                    else {
                        String[] ids = appID.split(";");
                        String id = null;
                        for (int j=0; j<ids.length; j++) {
                            id = ids[j].trim();
                            if (id.length() > 0) {
                                tblPluginApplications.put(id, plugin);
                            }
                        }
                    }

                    if (log != null) {
                        log.filewriteln("pn: PushNotification-App-Plugin: loaded: " + className);
                    }
                }
                catch (Exception t) {
                    if (log != null) {
                        log.filewriteln("pn: PushNotification-App-Plugin: loaded: error: " + className + "  ex=" + t.toString());
                    }
                }
            }
        }
        
        // User
        for (int i = 1; (className = env.getStrTrim("pn.appplugin.class."+i)) != null; i++) {
            // Same procedure as the system section, using the pn.appplugin.* keys.
            appID = env.getStrTrim("pn.appplugin.appid."+i);
            if (appID != null) {
                appID = appID.toLowerCase();
                
                try {
                    plugin = (PushNotificationAppPlugin) Class.forName(className).newInstance();
                    plugin.init(env.pr);
                    
                    if (tblPluginApplications == null) {
                        tblPluginApplications = new HashMap();
                    }

                    if (appID.indexOf(';') < 0) {
                        tblPluginApplications.put(appID, plugin);
                    }
                    else {
                        String[] ids = appID.split(";");
                        String id = null;
                        for (int j=0; j<ids.length; j++) {
                            id = ids[j].trim();
                            if (id.length() > 0) {
                                tblPluginApplications.put(id, plugin);
                            }
                        }
                    }

                    if (log != null) {
                        log.filewriteln("pn: PushNotification-App-Plugin: loaded: " + className);
                    }
                }
                catch (Exception t) {
                    if (log != null) {
                        log.filewriteln("pn: PushNotification-App-Plugin: loaded: error: " + className + "  ex=" + t.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Load Application-plugin
     *
     * @param fname - plugin class name
     * @param appID
     * @return the loaded plugin, or null on error
     */
    public PushNotificationAppPlugin loadApplicationPlugin(String fname, String appID) {
        // Called at send time when no plugin is registered for an app ID. Each call creates and
        // initialises a fresh instance, and the lock is held only while the map is updated.
        PushNotificationAppPlugin plugin = null;
        try {
            plugin = (PushNotificationAppPlugin) Class.forName(fname).newInstance();
            plugin.init(env.pr);
            
            synchronized(this) {
                if (tblPluginApplications == null) {
                    tblPluginApplications = new HashMap();
                }

                // Replaces any plugin already registered under this lower-case ID.
                tblPluginApplications.put(appID.toLowerCase(), plugin);

                if (log != null) {
                    log.filewriteln("pn: PushNotification-App-Plugin: loaded-dynamically: " + fname + "  AppID=" + appID);
                }
            }
        }
        catch (Exception t) {
            // Returns null on failure with nothing registered, so the next send for this app ID
            // tries the load again.
            plugin = null;
            if (log != null) {
                log.filewriteln("pn: PushNotification-App-Plugin: loaded-dynamically: error: " + fname + "  AppID=" + appID + "  ex=" + t.toString());
            }
        }
        return plugin;
    }
    
    /**
     * Get Application-Plugin
     * 
     * @param appID
     * @return
     */
    public PushNotificationAppPlugin pickApplicationPlugin(String appID) {
        // appID must be non-null. The lookup is lower-cased, and the result is null when no
        // application plugin has ever been loaded.
        if (tblPluginApplications != null) {
            return (PushNotificationAppPlugin) tblPluginApplications.get(appID.toLowerCase());
        }
        return null;
    }
    
    /**
     * Pending notifications are dropped rather than sent before the thread is told to stop.
     */
    @Override
    public void toDie() {
        // Cleaning Queue
        this.queue.clear();

        super.toDie();
        
        // Skip sleeping
        try {
            // Interrupting wakes the run loop if it is blocked in take(). The InterruptedException
            // is caught there, and the loop then re-checks isRunning.
            this.interrupt();
        } catch (Throwable e) {}
    }
        
    /**
     * Runs on the manager thread after the run loop ends. A service plugin whose close throws is
     * logged and skipped, so the remaining plugins and the database handler still close.
     */
    private void close() {
        for (PushNotificationServicePlugin plugin : this.arrPluginServices) {
            try {
                if (plugin != null) {
                    plugin.close();
                }
            } catch (Throwable e) {
                if (this.log != null) {
                    // plugin is non-null here because the exception can only come from close()
                    // inside the null check.
                    this.log.filewriteln("pn: PushNotification-Server-Plugin: ["+plugin.getServiceID()+"] close: error: " + ObjectStat.getClassName(plugin) + "  ex=" + e.toString());
                }
            }
        }
        
        this.dbHandler.close();
        
        if (this.log != null) {
            this.log.filewriteln("pn: close");
        }
    }

    /**
     * Add new-device-ID record
     * 
     * @param PushNotificationDeviceRecord
     * @return - boolean
     * @throws Exception
     */
    public boolean addDeviceRecord(PushNotificationDeviceRecord rec) throws Exception {
        // Same as the variant with eventInfo, passing null, so the event log line gets an empty
        // last column.
        return addDeviceRecord(rec.username, rec.idService, rec.idApp, rec.idDevice, rec.counter, rec.sound, rec.pluginApplication, rec.useragent, rec.ipAddr, rec.sizeMaxPayload, rec.ext, null);
    }

    /**
     * Add new-device-ID record
     * 
     * @param PushNotificationDeviceRecord
     * @param eventInfo
     * @return - boolean
     * @throws Exception
     */
    public boolean addDeviceRecord(PushNotificationDeviceRecord rec, String eventInfo) throws Exception {
        return addDeviceRecord(rec.username, rec.idService, rec.idApp, rec.idDevice, rec.counter, rec.sound, rec.pluginApplication, rec.useragent, rec.ipAddr, rec.sizeMaxPayload, rec.ext, eventInfo);
    }

    /**
     * Add new-device-ID record
     * 
     * @param username
     * @param serviceName
     * @param idApp
     * @param idDevice
     * @param counter
     * @param sound
     * @param pluginApplication
     * @param useragent
     * @param ipAddr
     * @param sizeMaxPayload
     * @param ext
     * @param eventInfo
     * @return  - boolean
     * @throws Exception
     */
    public boolean addDeviceRecord(String username, String serviceName, String idApp, String idDevice, short counter, String sound, String pluginApplication, String useragent, String ipAddr, short sizeMaxPayload, String ext, String eventInfo) throws Exception {
        // Converts the name first. For example, "iOS" becomes 1, and an unknown name throws before
        // any validation happens.
        byte idService = PushNotificationManager.nameServiceToId(serviceName);
        return addDeviceRecord(username, idService, idApp, idDevice, counter, sound, pluginApplication, useragent, ipAddr, sizeMaxPayload, ext, eventInfo);
    }

    /**
     * Add new-device-ID record
     * 
     * @param username
     * @param idService
     * @param idApp
     * @param idDevice
     * @param counter
     * @param sound
     * @param pluginApplication
     * @param useragent
     * @param ipAddr
     * @param sizeMaxPayload
     * @param ext
     * @param eventInfo
     * @return - boolean
     * @throws Exception
     */
    public boolean addDeviceRecord(String username, byte idService, String idApp, String idDevice, short counter, String sound, String pluginApplication, String useragent, String ipAddr, short sizeMaxPayload, String ext, String eventInfo) throws Exception {
        // Valid IDs run from 1 to the number of service slots. An ID of 0, which nameServiceToId
        // can return, is rejected here.
        if (idService < 1 || idService > arrPluginServices.length) {
            throw new PushNotificationException("Invalid Service ID: " + idService);
        }
        
        PushNotificationServicePlugin plugin = arrPluginServices[idService-1];
        if (plugin == null) {
            throw new PushNotificationException("ServicePlugin doesn't exist");
        }
        
        // The app ID is lower-cased before the plugin checks it and before it is stored, so
        // lookups match regardless of case.
        String _idApp = idApp.toLowerCase();
        if (!plugin.checkApplicationID(_idApp)) {
            throw new PushNotificationException("Invalid  ApplicationID: " + _idApp);
        }
        
        // An event line is written only when the handler returns 1. Any positive result makes this
        // method return true.
        byte r = dbHandler.addDeviceRecord(username, idService, _idApp, idDevice, counter, sound, pluginApplication, useragent, ipAddr, sizeMaxPayload, ext);
        if (logEvent != null && r == 1) { // Added only
            doWriteEventLog(username, idService, _idApp, idDevice, "Added the record", eventInfo);
        }
        
        return (r > 0);
    }

    /**
     * Remove record(s)
     * 
     * @param idDevice
     * @return
     */
    public boolean removeDeviceRecord(String idDevice) {
        // Device-record queries and updates from here down pass straight to the database handler,
        // without the service or app-ID checks that addDeviceRecord applies.
        return dbHandler.removeDeviceRecord(idDevice);
    }

    /**
     * Remove record(s)
     * 
     * @param idService
     * @param idDevice
     * @return
     */
    public boolean removeDeviceRecord(byte idService, String idDevice) {
        return dbHandler.removeDeviceRecord(idService, idDevice);
    }
    
    /**
     * Get a record
     * 
     * @param idDevice
     * @return - PushNotificationDeviceRecord
     */
    public PushNotificationDeviceRecord getDeviceRecord(String idDevice) {
        return dbHandler.getDeviceRecord(idDevice);
    }

    /**
     * Get a record
     * 
     * @param idService
     * @param idDevice
     * @return - PushNotificationDeviceRecord
     */
    public PushNotificationDeviceRecord getDeviceRecord(byte idService, String idDevice) {
        return dbHandler.getDeviceRecord(idService, idDevice);
    }
    
    /**
     * Get device records
     * 
     * @param username
     * @return - ArrayList
     */
    public ArrayList getDeviceRecords(String username) {
        return dbHandler.getDeviceRecords(username);
    }
    
    /**
     * Get all records
     * 
     * @param null
     * @return - ArrayList
     */
    public ArrayList getAllDeviceRecords() {
        return dbHandler.getAllDeviceRecords();
    }
    
    /**
     * Update device-ID
     * 
     * @param idService
     * @param oldDeviceId
     * @param newDeviceId
     * @return true if deviceID is updated
     */
    public boolean updateDeviceID(byte idService, String oldDeviceId, String newDeviceId) {
        return dbHandler.updateDeviceID(idService, oldDeviceId, newDeviceId);
    }
    
    public boolean isExistingUser(String username) {
        return dbHandler.isExistingUser(username);
    }
    
    /**
     * Queue a notification
     * 
     * @param QueueRecord
     * @return false if the queue is full and the notification is dropped
     */
    public boolean queueNotification(PushNotificationQueueRecord queueRecord) {
        // Queued timestamp
        queueRecord.timeStamp = System.currentTimeMillis();
        
        // Queuing
        return this.queue.offer(queueRecord);
    }
    
    /**
     * Queue a notification
     * 
     * @param username
     * @param message
     * @return false if the queue is full and the notification is dropped
     */
    public boolean queueNotification(String username, String message) {
        // Each convenience overload builds a record and goes through queueNotification(record),
        // which stamps the queue time and offers without blocking.
        return queueNotification(new PushNotificationQueueRecord(username, message));
    }

    /**
     * Queue a notification
     * 
     * @param username
     * @param message
     * @param idMessage
     * @param idApp
     * @param idDevice
     * @param timeExpiration
     * @param badge
     * @param priority
     * @param sound
     * @return false if the queue is full and the notification is dropped
     */
    public boolean queueNotification(String username, String message, String idMessage, String idApp, String idDevice, long timeExpiration, short badge, short priority, String sound) {
        return queueNotification(new PushNotificationQueueRecord(username, message, idMessage, idApp, idDevice, timeExpiration, badge, priority, sound));
    }
    
    /**
     * Queue a notification
     * 
     * @param idService
     * @param username
     * @param idApp
     * @param title
     * @param idDevice
     * @param message
     * @param idAppPlugin
     * @param category
     * @param timeExpiration
     * @param badge
     * @param priority
     * @param sound
     * @return false if the queue is full and the notification is dropped
     */
    public boolean queueNotification(byte idService, String username, String idApp, String title, String idDevice, String message, String idAppPlugin, String category, long timeExpiration, short badge, short priority, String sound) {
        // title and category are set after construction because this constructor does not take
        // them.
        PushNotificationQueueRecord rec = new PushNotificationQueueRecord(idService, username, idApp, idDevice, message, idAppPlugin, timeExpiration, badge, priority, sound);
        rec.title = title;
        rec.category = category;
        return queueNotification(rec);
    }
    
    /**
     * Do notification
     * 
     * @param queueRecord
     */
    public void sendNotification(PushNotificationQueueRecord queueRecord) {
        // A username selects all of that user's devices. Without one, a positive idService
        // together with idDevice selects a single device, and any other record is dropped
        // silently.
        if (queueRecord.username != null) {
            if (queueRecord.username.indexOf(',') >= 0) {
                // Multi-usernames
                String[] names = StrUtil.split(queueRecord.username, ',');
                for (String username : names) {
                    sendNotification(new PushNotificationQueueRecord(queueRecord, username.trim()));
                }
                return;
            }

            // Getting device-records
            ArrayList records = dbHandler.getDeviceRecords(queueRecord.username);
            // null means the user is unknown. An empty list sends nothing and logs nothing.
            if (records == null) {
                if (this.log != null) {
                    this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+":  error: Unknown User: username="+queueRecord.username);
                }
                return;
            }
        
            PushNotificationDeviceRecord deviceRecord = null;
            PushNotificationServicePlugin plugin = null;
            PushNotificationQueueRecord _queueRecord = null;
            int size = records.size();
            for (int i=0; i<size; i++) {
                deviceRecord = (PushNotificationDeviceRecord) records.get(i);
            
                // Bad service IDs are checked per device, so one broken record skips only that
                // device and the loop continues.
                if (deviceRecord.idService < 1 || deviceRecord.idService > arrPluginServices.length) {
                    if (this.log != null) {
                        this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+": error: Invalid Service ID: " + deviceRecord.toString());
                    }
                    if (logEvent != null) {
                        doWriteEventLog(deviceRecord, "Sending Failed: Invalid Service ID", queueRecord);
                    }
                    continue;
                }
                
                plugin = arrPluginServices[deviceRecord.idService-1];
                if (plugin == null) {
                    if (this.log != null) {
                        this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+": error: ServicePlugin doesn't exist: " + deviceRecord.toString());
                    }
                    if (logEvent != null) {
                        doWriteEventLog(deviceRecord, "Sending Failed: Unknown ServicePlugin", queueRecord);
                    }
                    continue;
                }
                
                // the last device reuses the original record, others get a copy
                if (i == (size-1)) {
                    // Each device needs its own recordDevice and its own prepared content, which
                    // is why all devices except the last get copies.
                    _queueRecord = queueRecord;
                }
                else {
                    _queueRecord = new PushNotificationQueueRecord(queueRecord);
                }
                _queueRecord.recordDevice = deviceRecord;
                prepareCustomNotificationContent(_queueRecord);
                plugin.sendNotification(_queueRecord);
            }
        }
        else if (queueRecord.idService > 0 && queueRecord.idDevice != null) {
            PushNotificationDeviceRecord deviceRecord = dbHandler.getDeviceRecord(queueRecord.idService, queueRecord.idDevice);
            if (deviceRecord == null) {
                if (this.log != null) {
                    this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+":  error: Unknown Device: Service-ID="+queueRecord.idService+"  Device-ID="+queueRecord.idDevice);
                }
                return;
            }
            
            if (deviceRecord.idService < 1 || deviceRecord.idService > arrPluginServices.length) {
                if (this.log != null) {
                    this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+": error: Invalid Service ID: " + deviceRecord.toString());
                }
                if (logEvent != null) {
                    doWriteEventLog(deviceRecord, "Sending Failed: Invalid Service ID", queueRecord);
                }
                return;
            }
            
            PushNotificationServicePlugin plugin = arrPluginServices[deviceRecord.idService-1];
            if (plugin == null) {
                if (this.log != null) {
                    this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+": error: ServicePlugin doesn't exist: " + deviceRecord.toString());
                }
                if (logEvent != null) {
                    doWriteEventLog(deviceRecord, "Sending Failed: Unknown ServicePlugin", queueRecord);
                }
                return;
            }
            // The owner's username is filled in from the device record so that later stages see
            // the same fields as on the username path.
            queueRecord.username = deviceRecord.username;
            queueRecord.recordDevice = deviceRecord;
            prepareCustomNotificationContent(queueRecord);
            plugin.sendNotification(queueRecord);
        }
    }
    
    /**
     * Runs only when no custom content is set yet. The app ID comes from idAppPlugin, or from the
     * device's idApp when that is null, and the value "-" skips preparation entirely. recordDevice
     * must already be set, and both callers set it.
     */
    void prepareCustomNotificationContent(PushNotificationQueueRecord queueRecord) {
        if (queueRecord.custom == null) {
            String appID = queueRecord.idAppPlugin;
            if (appID == null) {
                appID = queueRecord.recordDevice.idApp;
            }
            else if (appID.equals("-")) { // skip by plugin
                return;
            }
            if (appID != null) {
                PushNotificationAppPlugin app = pickApplicationPlugin(appID);
                if (app == null) {
                    if (queueRecord.recordDevice.pluginApplication != null && queueRecord.recordDevice.pluginApplication.length() > 0) {
                        // When no plugin is registered, the device record's plugin class is loaded
                        // and registered under this app ID, so later sends find it without loading
                        // again.
                        app = loadApplicationPlugin(queueRecord.recordDevice.pluginApplication, appID);
                    }
                }
                if (app != null) {
                    try {
                        // A failure in the app plugin is logged only. The notification is still
                        // passed to the service plugin afterwards.
                        app.prepareNotification(queueRecord.recordDevice.idService, queueRecord);
                    }
                    catch (Exception e) {
                        if (this.log != null) {
                            this.log.filewriteln("pn: send: idMsg="+queueRecord.idMessage+": error: AppPlugin : " + e.toString());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Thread runner
     */
    @Override
    public void run() {
        PushNotificationQueueRecord queueRecord = null;

        // take() blocks until a record arrives. Any Throwable from sending is logged and the loop
        // continues, so one bad record does not stop the thread.
        while (isRunning()) {
            try {
                queueRecord = (PushNotificationQueueRecord) this.queue.take();
                sendNotification(queueRecord);
            }
            catch (Throwable t) {
                if (this.log != null) {
                    this.log.filewriteln("pn: send: error: " + t.toString());
                }
            }
        }

        // Shutdown of plugins and the database handler happens here, on this thread, after the
        // loop exits.
        close();
    }
    
    /**
     * Convert a service-name to ID
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public static byte nameServiceToId(String name) throws Exception {
        // single digit
        if (name.length() == 1) {
            // A single digit maps directly. For example, "2" becomes 2 and "0" becomes 0, which
            // callers such as addDeviceRecord later reject.
            char ch = name.charAt(0);
            if (ch >= '0' && ch <= '9') {
                return (byte)(ch - '0');
            }
        }
        byte id = 0;
        name = name.toLowerCase();

        // known service name
        if (name.equals("apple") || name.equals("apn") || name.equals("ios")) {
            id = 1;
        }
        else if (name.equals("google") || name.equals("gcm") || name.equals("android")) {
            id = 2;
        }
        else if (name.equals("wp") || name.startsWith("windows") || name.startsWith("microsft")) {
            id = 3;
        }
        else { // assuming it is a number, otherwise throw an exception
            try {
                // Any other text must parse as a byte. For example, "12" gives 12, while "300" or
                // "abc" throws PushNotificationException.
                id = Byte.parseByte(name);
            }
            catch (Exception e) {
                throw new PushNotificationException("Unknown Service: "+name);
            }
        }

        return id;
    }

    /**
     * Check if the service has feedback
     * 
     * @param idService
     * @param appID
     * @return
     * @throws Exception
     */
    public boolean checkFeedbackService(byte idService, String appID) throws Exception {
        // Same service-ID range and null-slot checks as addDeviceRecord.
        if (idService < 1 || idService > arrPluginServices.length) {
            throw new PushNotificationException("Invalid Service ID: " + idService);
        }
        
        PushNotificationServicePlugin plugin = arrPluginServices[idService-1];
        if (plugin == null) {
            throw new PushNotificationException("ServicePlugin doesn't exist");
        }
        
        return plugin.checkFeedbackService(appID.toLowerCase());
    }
    
    /**
     * List-up plugins
     * 
     * @param null
     * @return String
     */
    public String listPlugins() {
        // Service plugins are listed with their 1-based ID, skipping null slots. The app map is
        // then listed under the same lock that loadApplicationPlugin uses.
        StringBuilder response = new StringBuilder();

        if (arrPluginServices != null) {
            // Service Plugins
            response.append("SERVICE PLUGINS\r\n");
            for (int i=0; i<arrPluginServices.length; i++) {
                if (arrPluginServices[i] != null) {
                    response.append(arrPluginServices[i].getClass().getName());
                    response.append(" [Hash=");
                    // The identity hash in hex tells instances apart, so one plugin registered
                    // under several app IDs shows the same hash on each line.
                    response.append(Integer.toHexString(System.identityHashCode(arrPluginServices[i])));
                    response.append("  Service-ID=");
                    response.append(i+1);
                    response.append("]\r\n");
                }
            }
        }
        
        synchronized (this) {
        if (tblPluginApplications != null) {
            // App Plugins
            response.append("\r\nAPPLICATION PLUGINS (size=");
            // The size counts app IDs, not distinct plugin instances.
            response.append(tblPluginApplications.size());
            response.append(")\r\n");
            Map.Entry entry;
            Object obj;
            for (Iterator it=tblPluginApplications.entrySet().iterator(); it.hasNext(); ) {
                entry = (Map.Entry) it.next();
                obj = entry.getValue();
                if (obj != null) {
                    response.append(obj.getClass().getName());
                    response.append(" [Hash=");
                    response.append(Integer.toHexString(System.identityHashCode(obj)));
                    response.append("  App-ID=");
                    response.append((String) entry.getKey());
                    response.append("]\r\n");
                }
            }
        }
        }
        
        return response.toString();
    }
    
    /**
     * List-up connections
     * 
     * @param null
     * @return String
     */
    public String listConnections() {
        // Relies on arrPluginServices being set, which a successful construction guarantees
        // because loadServicePlugins either assigns it or throws.
        StringBuilder response = new StringBuilder();
        
        // Service Plugins
        for (int i=0; i<arrPluginServices.length; i++) {
            if (arrPluginServices[i] != null) {
                response.append("\r\nServiceID=");
                response.append(i+1);
                response.append("  ServicePlugIn=");
                response.append(arrPluginServices[i].getClass().getName());
                response.append("\r\n========================================\r\n");
                // A plugin with no debug information shows "n/a" between its separator lines.
                String s = arrPluginServices[i].debugInfo();
                if (s != null) {
                    response.append(s);
                }
                else {
                    response.append("n/a\r\n");
                }
                response.append("========================================\r\n");
            }
        }
        
        return response.toString();
    }
    
    /**
     * Status
     * 
     * @param null
     * @return String
     */
    public String status() {
        StringBuilder response = new StringBuilder();
        
        // "Active" is reported without any check, followed by each loaded service plugin's
        // non-null status text in ID order.
        response.append("Status: Active\r\n");
        
        // Service Plugins
        for (int i=0; i<arrPluginServices.length; i++) {
            if (arrPluginServices[i] != null) {
                String s = arrPluginServices[i].status();
                if (s != null) {
                    response.append(s);
                }
            }
        }
        
        return response.toString();
    }
    
    /*****
     * log-out
     *****/
    
    public void doWriteEventLog(PushNotificationDeviceRecord deviceRecord, String msg, PushNotificationQueueRecord pnRec) {
        // Writes the device's identity fields with the message, and the last column is left empty.
        doWriteEventLog(deviceRecord.username, deviceRecord.idService, deviceRecord.idApp, deviceRecord.idDevice, msg, null);
    }
    
    public void doWriteEventLog(String username, byte service, String appid, String devid, String msg, String ext) {
        try {
            // A line looks like "<millis>, user, 1, app, dev, msg, " followed by CRLF, with ext
            // appended before the CRLF when present. A null username, app ID, device ID or message
            // throws here, and the catch below drops that line.
            StringBuilder buf = new StringBuilder(26 + username.length() + appid.length() + devid.length() + msg.length());
            buf.append(System.currentTimeMillis());
            buf.append(", ");
            buf.append(username);
            buf.append(", ");
            buf.append(service);
            buf.append(", ");
            buf.append(appid);
            buf.append(", ");
            buf.append(devid);
            buf.append(", ");
            buf.append(msg);  // message or error message
            buf.append(", ");
            if (ext != null) {
                buf.append(ext);
            }
            buf.append("\r\n");
            // Hands the finished line and the target event log to the shared LogWriter. Any
            // exception is swallowed, so event logging never fails the caller.
            logwriter.doPrint(logEvent, buf.toString());   // multi thread write log (logging pump)
        }
        catch (Exception e) {
        }
    }
}
