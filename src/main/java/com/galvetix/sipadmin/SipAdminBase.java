/*
 * Holds the shared static core of the admin web application: it prepares configuration files,
 * launches the SIP server and an embedded HSQLDB server as child JVMs, and relays management
 * commands to the running server. On the first init(), initApp loads config.properties into static
 * fields, normalizes and rewrites sv.properties, checks the license, rebuilds the dial plan, opens
 * the databases, arms auto-activation and a shutdown hook, and may start the server and the HA
 * manager. Each launch first writes sv_r.properties from sv.properties, domain.properties and
 * userconfig.properties, and then execSipServerSub waits for the child's start or exit line.
 * Status, session and command methods go through sendCommand to proxyaddress:serverlocalport and
 * record the outcome in bServerActive and bServerStatusError. Shared static state is guarded by
 * the Class object held in sipAdminBaseClass, which is the same monitor the static synchronized
 * methods use.
 */
package com.galvetix.sipadmin;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.common.SIPpacketInvoke;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.plugins.RegisteredSqlDB;
import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.management.joinClient;
import com.galvetix.net.usrdir.plugins.SqlUserDir;
import com.galvetix.sipadmin.alias.SqlAliasDB;
import com.galvetix.sipadmin.web.Configuration;
import com.galvetix.sipadmin.web.DialPlan;
import com.galvetix.sipadmin.web.Heartbeat;
import com.galvetix.sipadmin.web.Login;
import com.galvetix.sipadmin.web.RuleEx;
import com.galvetix.sipadmin.web.SessionListFilter;
import com.galvetix.siptool.haman.HaActionToPrimary;
import com.galvetix.siptool.haman.HaManager;
import com.galvetix.str.StrID;
import com.galvetix.util.Base64Util;
import com.galvetix.util.DateUtil;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.FileUtil;
import com.galvetix.util.HtmlUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.NetUtil;
import com.galvetix.util.PropertiesFileSafeAccess;
import com.galvetix.util.PropertiesUtil;
import com.galvetix.util.ReflectUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.util.Util;
import com.galvetix.util.project.UpdateUtil;
import com.galvetix.web.ParamUtil;
import com.galvetix.web.ScopeBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

public class SipAdminBase extends ScopeBean {
    /**
     * Number of milliseconds initApp sleeps at its very end, after the server and the HA manager
     * have been started.
     */
    public static long SLEEP_INITIALIZED = 1000;
    /**
     * These three values are passed in this order to the faccess constructor during class
     * initialization. Java passes them by value, so assigning new values later, for example
     * through the reflective config.properties load in initApp, does not reach faccess.
     */
    public static long WAIT_PROPERTIES_READ_WRITE = 5000;
    public static long REMOVE_PREVIOUS_LOCKFILE = 2000;
    public static int PROPERTIES_ACCESS_INTERVAL = 200;
    public static boolean PROPERTIES_RW_FORCE = true;
    /**
     * When this is true and the OS name begins with Win, execSipServerSub adds
     * -XX:+ForceTimeHighResolution to the server command line, unless startparam1 already carries
     * that flag.
     */
    public static boolean FORCE_TIME_HIGH_RESULUTION_ON_WINDOWS = true;
    /**
     * Shared accessor used for most properties-file reads and writes here. The exceptions are
     * setURString, checkInstalledURString, initDialPlan, updateConfig and the config.properties
     * load in initApp, which use Util or PropertiesUtil instead.
     */
    public static final PropertiesFileSafeAccess faccess = new PropertiesFileSafeAccess(WAIT_PROPERTIES_READ_WRITE, REMOVE_PREVIOUS_LOCKFILE, PROPERTIES_ACCESS_INTERVAL);
    /**
     * Filled by initProperties from c.properties. PDT, CRT, WST, VER and OCD are decrypted with
     * EasyCryptoUtil.dec. When its own key is absent, PN is taken from PDT with a fixed prefix
     * removed.
     */
    public static String PDT;
    public static String PN;
    public static String CRT;
    public static String WST;
    public static String OCD;
    public static String VER;
    public static String SHP;
    /**
     * Starts as a literal default, but initProperties replaces it with the decrypted SHP2 key, or
     * with null when that key is absent or blank. The value then feeds OssProductInfo.set and the
     * user-agent pattern of the dial-plan rule that initDialPlan inserts.
     */
    public static String SHP2 = "Examplesoft";
    /**
     * Host that management commands, REGISTER requests and join calls are sent to. The static
     * block sets the loopback default, and readProperties replaces it with net.bind.interface when
     * that name resolves.
     */
    private static String proxyaddress;
    public static String PDKEY;
    public static int WAITLOOPCOUNT_STARTSTOP;
    public static int SLEEP_STARTSTOP;
    /**
     * execSipServerSub reads the child's standard output until a line starts with one of these two
     * prefixes. On an exit line, the text after '=' is parsed as the numeric exit code.
     */
    public static String EXIT_PROCESS_PREFIX;
    public static String START_PROCESS_PREFIX;
    /**
     * Reasons execSipServerSub chooses by exit code: -101 selects BAD_PARAM_CMDLINE, -102
     * CANNOT_OPEN_ENV, -103 CANNOT_OPEN_HOSTTBL, -104 CANNOT_OPEN_PORT, -105 CANNOT_OPEN_REG_DB,
     * and any other code OTHER_ERROR. The _FORLOG variants go to the system log in place of the
     * screen text.
     */
    public static String EXITSTR_BAD_PARAM_CMDLINE;
    public static String EXITSTR_CANNOT_OPEN_ENV;
    public static String EXITSTR_CANNOT_OPEN_HOSTTBL;
    public static String EXITSTR_CANNOT_OPEN_PORT;
    public static String EXITSTR_CANNOT_OPEN_PORT_FORLOG;
    public static String EXITSTR_CANNOT_OPEN_REG_DB;
    public static String EXITSTR_CANNOT_OPEN_REG_DB_FORLOG;
    public static String EXITSTR_OTHER_ERROR;
    public static String ERROR_USER_REGISTRATION;
    /**
     * LMURL2 is the endpoint that the no-argument autoactivate() posts to.
     */
    public static String LMURL;
    public static String LMURL2;
    /**
     * Set at the start of initApp, before any other work, so a second call returns at once even
     * when the first call stopped early on a database error.
     */
    private static boolean bInit;
    public static boolean bInitDb;
    /**
     * Signals that database settings changed. startServer then closes the handles so initDatabase
     * reopens them with the new settings, and stopServer closes them after a successful shutdown.
     */
    public static boolean bChangedDb;
    /**
     * Set by several setup steps on fatal configuration, database or update conditions.
     * initDatabase writes its own message only while this is still empty.
     */
    public static String strCriticalError;
    /**
     * Empty after a successful start. Otherwise it holds the screen text chosen from the child's
     * exit code or exit text.
     */
    public static String strReasonOfServerNotLive;
    public static String strPortNotReady;
    /**
     * Number of hours added after the start of the next day when initDatabase first schedules the
     * daily defrag task.
     */
    public static int DEFRAG_HOUR;
    public static final int EVL_EXPIRE_DAYS = 30;
    /**
     * Help topic id of the current page. The constants below group related pages by tens, for
     * example configuration in the 20s, dial plan and alias in the 30s, and sessions in the 80s.
     */
    public int topic_number;
    public static final int TOPIC_UNKNOWN = 0;
    public static final int TOPIC_INVOKER = 10;
    public static final int TOPIC_CONFIGURATION_SYSTEM = 20;
    public static final int TOPIC_CONFIGURATION_GENERAL = 22;
    public static final int TOPIC_CONFIGURATION_RTP = 24;
    public static final int TOPIC_CONFIGURATION_DATABASE = 26;
    public static final int TOPIC_CONFIGURATION_PASSWORD = 28;
    public static final int TOPIC_CONFIGURATION_DOMAINS = 29;
    public static final int TOPIC_CONFIGURATION_ADVANCED = 27;
    public static final int TOPIC_CONFIGURATION_REDUNDANCY = 28;
    public static final int TOPIC_CONFIGURATION_HEARTBEAT = 29;
    public static final int TOPIC_DIAL_PLAN = 30;
    public static final int TOPIC_DIAL_PLAN_EDIT = 32;
    public static final int TOPIC_DIAL_PLAN_IMPORT = 36;
    public static final int TOPIC_ALIAS = 37;
    public static final int TOPIC_USING_ALIAS = 38;
    public static final int TOPIC_SYNTAX_ALIAS = 39;
    public static final int TOPIC_CALL_LOG = 40;
    public static final int TOPIC_REGISTERED = 50;
    public static final int TOPIC_REGISTERED_NEW = 52;
    public static final int TOPIC_RULE_PATTERN = 60;
    public static final int TOPIC_SERVER_STATUS = 70;
    public static final int TOPIC_SESSION = 80;
    public static final int TOPIC_SESSION_DETAILS = 82;
    public static final int TOPIC_USERS = 90;
    public static final int TOPIC_USERS_EDIT = 92;
    public static final int TOPIC_USERS_IMPORT = 94;
    public static final int TOPIC_UPDATE_SOFTWARE = 100;
    public static final int TOPIC_MANAGE_BACKUP_RESTORE = 102;
    /**
     * Per-instance error text. The command methods write the timeout or unknown-error text here
     * instead of throwing, and updateConfig copies the critical error into it.
     */
    public String message = "";
    /**
     * Set by StopTimer after it has stopped a running evaluation server.
     */
    public static String messageOneTime;
    /**
     * In-memory copy of sv.properties. initProperties, readProperties and addProperties replace
     * the object instead of editing it in place. sendCommand and ping treat null as "configuration
     * not loaded" and throw IllegalStateException.
     */
    public static Properties currentprop;
    /**
     * SIP port of the running server, also used as the management port. It is refreshed from
     * net.sip.port.local in initApp and before every launch, and falls back to
     * SIPaddrPort.SIP_PORT when the value is missing or not a number.
     */
    protected static int serverlocalport;
    public static final String STR_SCOPE = "sipadmin";
    public static final String LICENSE_SCOPE = "^^^^osslicense";
    public static String CONFIG_FILE_READ_ERROR;
    public static String CONFIG_FILE_COPY_ERROR;
    public static String CONFIG_FILE_WRITE_ERROR;
    public static String DIALPLAN_FILE_WRITE_ERROR;
    public static String STR_ERR_SOCKET_TIMEOUT;
    public static String STR_RESTART_AGAIN;
    public static String STR_FILE_WRITE_ERROR;
    public static String PLS_RESTART;
    public static String STR_ERR_UNKNOWN;
    public static String STR_ERR_DB_ERROR;
    /**
     * Last known server state: true after a start line or a successful command; false after a
     * shutdown, a timeout or a failed response. bServerStatusError records that the false came
     * from an error, and that is what makes checkAlive ping again.
     */
    public static boolean bServerActive;
    public static boolean bServerStatusError;
    public static String PROPERTY_HEADER;
    public static String STR_ERROR_DATABASE_OPEN;
    /**
     * Database handles opened together by initDatabase and closed and nulled together by closeDB.
     * dbAlias may stay null when opening it fails.
     */
    public static RegisteredSqlDB dbReg;
    protected static SqlUserDir dbUsers;
    protected static SqlAliasDB dbAlias;
    /**
     * Whether users are authenticated from the SQL user directory. readProperties recomputes it on
     * every call.
     */
    protected static boolean useAuthDb;
    protected static LogManager lm;
    protected static DateUtil dateUtil;
    /**
     * Handle of the embedded HSQLDB child process. Non-null means this class started it, which
     * enables defragmentation, the column rename in initDatabase and the SHUTDOWN COMPACT in
     * shutdownHsqlServer.
     */
    protected static Process processRegisteredHsql;
    public static String STR_SESSION_ACTIVE;
    public static String STR_SESSION_INTERFACE;
    /**
     * One Timer shared by the daily defrag task and the evaluation StopTimer, created lazily by
     * whichever needs it first.
     */
    private static Timer timer;
    /**
     * Single DefragTimerTask instance. A TimerTask can be scheduled only once, so initDatabase
     * schedules it only while timer is still null.
     */
    private static DefragTimerTask dtask;
    private static final long CHECK_IPADDRESS = -1702967296L;
    /**
     * runHsqlDatabase sets the flag true for the database whose settings caused the embedded
     * server to start, and false for the ones checked after it. defragdb and shutdownHsqlServer
     * consult these flags, and closeDB clears all three.
     */
    public static boolean DEFRAG_REG;
    public static boolean DEFRAG_USER;
    public static boolean DEFRAG_ALIAS;
    /**
     * Temporary upload directory. initApp empties it on startup and hands it to
     * ParamUtil.setTempFileDir.
     */
    public static File fTempDir;
    /**
     * Session attribute keys. SESSIONKEY_DOMAIN holds the domain of a domain-scoped login and is
     * absent for the administrator. The license and rollback keys tie an activation to the session
     * that started it.
     */
    public static final String SESSIONKEY_ACTIVATE = "SIPSERVER^^ACTIVATE";
    public static final String SESSIONKEY_DATE_LICENSE_BACKUP = "SIPSERVER^^LICENSE";
    public static final String SESSIONKEY_ROLLBACK_ACTIVATION = "SIPSERVER^^^RollbackActivationProcess";
    public static final String SESSIONKEY_DOMAIN = "SIPSERVER^^DOMAIN";
    /**
     * File name, inside the temp dir, of an uploaded archive that is waiting for activation.
     * checkLicenseAndWarVersion reads c.properties from it.
     */
    public static String ACTIVATE_FILENAME;
    /**
     * Set by init() when the servlet's initializer parameter names the PBX initializer. Most
     * license queries then return fixed answers without touching sw, and initApp does not create
     * sw.
     */
    public static boolean bPbx;
    public static boolean bAdvancedPBXOption;
    /**
     * Result of checkLicense in initApp, forced to false when that check throws. It gates
     * automatic server start and the HA manager.
     */
    public static boolean startauto;
    public static boolean tl;
    /**
     * True when newUserDataFile found no earlier user data file to back up. workOnActivate then
     * accepts a missing backup.
     */
    public static boolean initialinstall;
    /**
     * When true, adds -Djava.net.preferIPv4Stack=true to the server command line unless
     * startparam1 already sets that property.
     */
    public static boolean ADD_PREFER_IPV4;
    public static boolean CLEAR_INTERFACE_WHEN_UPNP_ENABLE;
    /**
     * Set only by setOemCode for the SX code. SAXASMALL and MAX_AUTH_USER carry its other two
     * arguments.
     */
    public static boolean SAXA;
    public static boolean SAXASMALL;
    public static int MAX_AUTH_USER;
    public static final Object updateLock;
    /**
     * Bounds of the evaluation stop delay drawn in execSipServer: 1800000 + 430200000 = 432000000,
     * so every draw falls between MIN_TIME_STOP and MAX_TIME_STOP.
     */
    public static final long MIN_TIME_STOP = 1800000L;
    public static final long MAX_TIME_STOP = 432000000L;
    /**
     * Pending evaluation stop task. execSipServer and stopServer copy it and set this field to
     * null before cancelling, so each task is cancelled once.
     */
    public static TimerTask ttStop;
    public static boolean TEST;
    /**
     * Created in initApp outside PBX mode. The license helpers call it unless a bPbx check returns
     * first.
     */
    public static SocketWrap sw;
    /**
     * Cache for getCurrentUserConfigProperties. It is valid while the file's modification time
     * equals lastModifiedUserConfig.
     */
    private static Properties propUserConfig;
    private static long lastModifiedUserConfig;
    /**
     * HA manager and its log stream. startHaManager sets both under the class lock, and
     * stopHaManager clears them.
     */
    public static HaManager haman;
    public static FileOutputStream haOut;
    /**
     * License type codes. readLicenseType maps the model code onto them, and execSipServerSub
     * passes the result after -e.
     */
    public static final short LC_EMPTY = -1;
    public static final short LC_NONE = 0;
    public static final short LC_STD = 1;
    public static final short LC_EVL = 2;
    public static final short LC_PSN = 3;
    public static final short LC_ACM = 4;
    public static final short LC_ADV = 5;
    public static final short LC_EVL_ADV = 6;
    /**
     * Holds 0 until initApp stores the result of readLicenseType: LC_EMPTY when no usable license
     * exists, and LC_STD in PBX mode.
     */
    public static short licensetype;
    public static long installtime;
    /**
     * Product id that was held just before newUserDataFile replaced the user data file.
     */
    public static String prev_pid;
    /**
     * Keys that makeRunningPropertiesFile converts into server keys and then removes from the
     * running copy.
     */
    public static final String[] PROPERTIES_KEY_FOR_WORK;
    /**
     * Compiled on first use by mergeRunningPropertiesAndDomainAndUpdate. It matches keys such as
     * net.net3.domain.
     */
    private static Pattern ptDomain;
    /**
     * Connect timeout, in milliseconds, for the activation POST.
     */
    public static int HTTP_ACTIVATE_TIMEOUT;
    /**
     * Length of a day and of an hour in milliseconds. They are mutable so initAutoActivate can
     * shrink them in test mode, and every activation delay computed below scales with them.
     */
    public static long ONE_DAY;
    public static long ONE_HOUR;
    public static boolean AUTOACTIVATE_TEST;
    /**
     * Timer for auto-activation tasks, created at class load. autoActivate replaces it after an
     * unexpected error.
     */
    public static Timer timerToActivate;
    /**
     * Static defaults are 30, 8 and 60. initAutoActivate overwrites them with 10, 4 and 10 on each
     * call outside PBX mode, and that call comes after the config.properties load in initApp.
     */
    public static int DAYS_AUTOACTIVATE_INTERVAL;
    public static int HOURS_AUTOACTIVATE_RETRY_INTERVAL;
    public static int DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE;
    /**
     * Together with ONE_DAY these shape the daily activation time. getMsecOfDayAutoActivate shifts
     * times above MSEC_OF_DAY_BRAKE_AUTOACTIVATE by MSEC_BRAKE_AUTOACTIVATE.
     */
    public static long MSEC_OF_DAY_BRAKE_AUTOACTIVATE;
    public static long MSEC_BRAKE_AUTOACTIVATE;
    /**
     * Offset within the day, in milliseconds, at which scheduled auto-activation runs. It is -1
     * until startAutoActivate computes it from the product id.
     */
    public static long MSEC_OF_DAY_AUTOACITIVATE;
    /**
     * Guard so that startAutoActivate arms the schedule at most once.
     */
    public static boolean AUTOACTIVATE;
    public static String UT_ENCODE;
    public static final short AUTOACTIVATION_STATUS_UNKNOWN = 0;
    public static final short AUTOACTIVATION_STATUS_ACTIVATED = 1;
    public static final short AUTOACTIVATION_STATUS_FAILED = 2;
    public static final short AUTOACTIVATION_STATUS_STOPPED = 3;
    /**
     * Holds one of the AUTOACTIVATION_STATUS values. STOPPED (3) blocks startServer and
     * execSipServer, and FAILED (2) comes with a deadline in dateStop.
     */
    public static short autoactivation_status;
    public static Date dateStop;
    public static String AUTOACTIVATE_ENCODE;
    // Lazily resolved class object, used as the shared lock
    static Class sipAdminBaseClass;
    
    /**
     * Each path getter below builds its result by string concatenation only; none checks that the
     * path exists. Log, template, license and activation-time paths hang off workPath(), and the
     * rest hang off the server root.
     */
    protected static String getLogDir() {
        return new StringBuffer().append(workPath()).append("/sv/log").toString();
    }
    
    /**
     * sv.properties, the file the admin pages edit, as opposed to sv_r.properties, which
     * makeRunningPropertiesFile derives for the server.
     */
    protected static String getPropertiesFileName() {
        return new StringBuffer().append(StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath())).append("/sv.properties").toString();
    }
    
    /**
     * The file handed to the server process with -f.
     */
    protected static String getRunningPropertiesFileName() {
        return new StringBuffer().append(StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath())).append("/sv_r.properties").toString();
    }
    
    protected static String getDomainPropertiesFileName() {
        return new StringBuffer().append(StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath())).append("/domain.properties").toString();
    }
    
    protected static String getUserConfigPropertiesFileName() {
        return new StringBuffer().append(StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath())).append("/userconfig.properties").toString();
    }
    
    /**
     * Each rewrite of sv.properties first deletes this backup and then renames the current file to
     * it.
     */
    protected static String getPropertiesBackupFileName() {
        return new StringBuffer().append(StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath())).append("/sv_back.properties").toString();
    }
    
    /**
     * Template holding the encrypted product fields that initProperties reads and the VER value
     * that checkLicenseAndCurrentVersion compares.
     */
    private static String getCFileName() {
        return new StringBuffer().append(workPath()).append("/sv/tmpl/c.properties").toString();
    }
    
    /**
     * Holds ur and tr, written by setURString, and vv and dd, used by licenseWait.
     */
    private static String getURFileName() {
        return new StringBuffer().append(workPath()).append("/sv/tmpl/ur.properties").toString();
    }
    
    public static String getServerRootDir() {
        return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath());
    }
    
    /**
     * Directory whose contents moveUpdateFiles copies over the web root during initApp.
     */
    protected static String getUpdateTempDir() {
        return new StringBuffer().append(getServerRootDir()).append("/u").toString();
    }
    
    public static String getBackupRestoreTempDir() {
        return new StringBuffer().append(getServerRootDir()).append("/r").toString();
    }
    
    public static String getZipTempDir() {
        return new StringBuffer().append(getServerRootDir()).append("/z").toString();
    }
    
    public static String getTempDir() {
        return new StringBuffer().append(getServerRootDir()).append("/temp").toString();
    }

    /**
     * A build directory under the web root disables system update; otherwise update is allowed.
     */
    public boolean canUpdateSystem(){
        File fBuild = new File(new StringBuffer().append(rootPath()).append("/build").toString());
        if(fBuild.isDirectory()){
            return false;
        }else{
            return true;
        }
    }
    
    public static String getRuleFileName() {
        return new StringBuffer().append(getServerRootDir()).append("/etc/dialplan.tbl").toString();
    }
    
    /**
     * initDialPlan renames this _back file into place when dialplan.tbl is missing.
     */
    public static String getRuleBackupFileName() {
        return new StringBuffer().append(getRuleFileName()).append("_back").toString();
    }
    
    public static String getRuleVariablesPropFileName() {
        return new StringBuffer().append(getServerRootDir()).append("/etc/dialplan_variables.properties").toString();
    }
    
    public static String getHaPropDir() {
        return new StringBuffer().append(getServerRootDir()).append("/etc/ha").toString();
    }
    
    /**
     * When ha.properties is missing, initHaManager stops the HA manager.
     */
    public static String getHaPropFileName() {
        return new StringBuffer().append(getHaPropDir()).append("/ha.properties").toString();
    }
    
    public static String getHaLogFileName() {
        return new StringBuffer().append(getLogDir()).append("/ha/ha.log").toString();
    }
    
    public static String getHaTmplFileName() {
        return new StringBuffer().append(workPath()).append("/sv/tmpl/hatmpl.properties").toString();
    }
    
    public static boolean isServerActive() {
        return bServerActive;
    }
    
    public boolean isUseAutuDb() {
        return useAuthDb;
    }
    
    public static String getServerWorkPath() {
        return new StringBuffer().append(workPath()).append("/sv").toString();
    }
    
    /**
     * The user license file (ulf) and the user data file (udf) each have a .bak counterpart.
     * newUserDataFile and backupFiles fill the .bak files, and restoreUserDataAndLicenseFileStatic
     * and removeLicenseBackupFile consume them.
     */
    public static String getUserLicenseFilename() {
        return new StringBuffer().append(workPath()).append("/ulf.dat").toString();
    }
    
    public static String getUserDataFilename() {
        return new StringBuffer().append(workPath()).append("/udf.dat").toString();
    }
    
    /**
     * Used by restoreCurrentLicenseAndUdfBackup to park the current udf.
     */
    public static String getUserDataBackupFilenameForGetSignature() {
        return new StringBuffer().append(workPath()).append("/udf2.dat").toString();
    }
    
    public static String getBackupOfUserLicenseFilename() {
        return new StringBuffer().append(workPath()).append("/ulf.bak").toString();
    }
    
    public static String getBackupOfUserDataFilename() {
        return new StringBuffer().append(workPath()).append("/udf.bak").toString();
    }
    
    /**
     * Temporary pair used by autoactivate; both files are deleted again when it finishes.
     */
    public static String getAutoUserLicenseFilename() {
        return new StringBuffer().append(getTempDir()).append("/ulf.dat").toString();
    }
    
    public static String getAutoUserDataFilename() {
        return new StringBuffer().append(getTempDir()).append("/udf.dat").toString();
    }

    public static String getUploadFileNameWaitForActivating() {
        return new StringBuffer().append(getTempDir()).append("/").append(ACTIVATE_FILENAME).toString();
    }
    
    /**
     * ut.dat holds encrypted text with the last activation time and, optionally, a comma followed
     * by the first failure time.
     */
    private static String getLicenseActivateTimeFile() {
        return new StringBuffer().append(workPath()).append("/ut.dat").toString();
    }
    
    /**
     * Leaves an existing value untouched even when it is an empty string; only a missing key
     * receives val.
     */
    protected static void setIfNotExist(final Properties prop, final String key, final String val) {
        if (prop.getProperty(key) == null) {
            prop.setProperty(key, val);
        }
    }
    
    /**
     * Domain-scoped logins store their domain under SESSIONKEY_DOMAIN, so the absence of that key
     * marks the administrator.
     */
    public boolean isAdmin() {
        return this.getSessionValue("SIPSERVER^^DOMAIN") == null;
    }
    
    public String getLoginDomain() {
        return (String)this.getSessionValue("SIPSERVER^^DOMAIN");
    }
    
    /**
     * An administrator login shows just Login.USERID. A domain login with USERID u and domain d
     * shows u@d.
     */
    public String getLoginUserString() {
        if (this.isAdmin()) {
            return Login.USERID;
        }
        return new StringBuffer().append(Login.USERID).append('@').append(this.getLoginDomain()).toString();
    }
    
    /**
     * Audit text combining the login string with the request's remote address.
     */
    public String getLogString() {
        return new StringBuffer().append("User:").append(this.getLoginUserString()).append("; IP Address:").append(this.getRequest().getRemoteAddr()).toString();
    }
    
    /**
     * Runs in two phases. The first reads c.properties into the product fields; on any failure it
     * records a critical error and returns without touching sv.properties. The second reloads
     * sv.properties, normalizes and extends it, and stores it back, keeping the previous file as
     * sv_back.properties.
     */
    protected static void initProperties() {
        Properties prop_c = null;
        FileOutputStream out = null;
        try {
            prop_c = faccess.loadPropertiesNullIfNotExist(getCFileName());
            SipAdminBase.PDT = EasyCryptoUtil.dec(prop_c.getProperty("PDT"));
            SipAdminBase.PN = prop_c.getProperty("PN");
            if (SipAdminBase.PN == null) {
                SipAdminBase.PN = StringUtil.replace(SipAdminBase.PDT, "OnDO ", "");
            }
            else {
                SipAdminBase.PN = EasyCryptoUtil.dec(SipAdminBase.PN);
            }
            SipAdminBase.CRT = EasyCryptoUtil.dec(prop_c.getProperty("CRT"));
            SipAdminBase.WST = EasyCryptoUtil.dec(prop_c.getProperty("WST"));
            SipAdminBase.VER = EasyCryptoUtil.dec(prop_c.getProperty("VER"));
            SipAdminBase.OCD = EasyCryptoUtil.dec(prop_c.getProperty("OCD"));
            SipAdminBase.SHP = prop_c.getProperty("SHP");
            // SHP and SHP2 are decrypted only when non-blank after trimming, and a blank value
            // becomes null. For SHP, a null value means execSipServerSub adds no -product argument
            // unless an advanced product name is configured.
            if (SipAdminBase.SHP != null) {
                SipAdminBase.SHP = SipAdminBase.SHP.trim();
                if (SipAdminBase.SHP.length() > 0) {
                    SipAdminBase.SHP = EasyCryptoUtil.dec(SipAdminBase.SHP);
                }
                else {
                    SipAdminBase.SHP = null;
                }
            }
            SipAdminBase.SHP2 = prop_c.getProperty("SHP2");
            if (SipAdminBase.SHP2 != null) {
                SipAdminBase.SHP2 = SipAdminBase.SHP2.trim();
                if (SipAdminBase.SHP2.length() > 0) {
                    SipAdminBase.SHP2 = EasyCryptoUtil.dec(SipAdminBase.SHP2);
                }
                else {
                    SipAdminBase.SHP2 = null;
                }
            }
        }
        catch (Exception e2) {
            // The message names c.properties so the administrator can see which file failed.
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_READ_ERROR).append(getCFileName()).toString();
            Dump.out.error("", e2);
            return;
        }
        try {
            // readProperties also refreshes proxyaddress and useAuthDb. Its clone becomes the new
            // currentprop, and the loop then trims every value in place.
            SipAdminBase.currentprop = readProperties();
            for (final Map.Entry ent : SipAdminBase.currentprop.entrySet()) {
                ent.setValue(((String)ent.getValue()).trim());
            }
            // An absent enabled switch is derived: on when both url and driver are non-empty, and
            // off otherwise. For example, a url with an empty driver gives off. An explicit value,
            // even an empty one, is kept.
            if (SipAdminBase.currentprop.getProperty("userdir.enabled") == null) {
                if (!SipAdminBase.currentprop.getProperty("userdir.url", "").equals("") && !SipAdminBase.currentprop.getProperty("userdir.driver", "").equals("")) {
                    SipAdminBase.currentprop.setProperty("userdir.enabled", "on");
                }
                else {
                    SipAdminBase.currentprop.setProperty("userdir.enabled", "off");
                }
            }
            if (SipAdminBase.currentprop.getProperty("registered.enabled") == null) {
                if (!SipAdminBase.currentprop.getProperty("registered.url", "").equals("") && !SipAdminBase.currentprop.getProperty("registered.driver", "").equals("")) {
                    SipAdminBase.currentprop.setProperty("registered.enabled", "on");
                }
                else {
                    SipAdminBase.currentprop.setProperty("registered.enabled", "off");
                }
            }
            Configuration.processPassword(SipAdminBase.currentprop, "userdir");
            Configuration.processPassword(SipAdminBase.currentprop, "registered");
            Configuration.processPassword(SipAdminBase.currentprop, "alias");
            // These keys are dropped on every start, so editing them in sv.properties has no
            // lasting effect.
            SipAdminBase.currentprop.remove("net.registrar.auth");
            SipAdminBase.currentprop.remove("net.sip.addreordroute");
            SipAdminBase.currentprop.remove("net.sip.timeout.inviting");
            SipAdminBase.currentprop.remove("net.sip.timeout.bye");
            // The console log levels and the four NAT registrar switches below are overwritten on
            // every start, whatever the file held.
            SipAdminBase.currentprop.setProperty("mng.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.auth.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.listener.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.register.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.registrar.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.rtcp.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.rtp.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.sip.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.userdir.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("sv.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("ua.loglevel.console", "0");
            SipAdminBase.currentprop.setProperty("net.registrar.upper.nat.allow", "true");
            SipAdminBase.currentprop.setProperty("net.registrar.upper.catchhere", "true");
            SipAdminBase.currentprop.setProperty("net.registrar.thru.nat.allow", "true");
            SipAdminBase.currentprop.setProperty("net.registrar.thru.catchhere", "true");
            // These defaults apply when a key is missing or empty. net.rtp.relay.localhost and
            // net.upnp.port.exact are filled only when missing, so an empty value for them stays
            // empty.
            final String maxsession = SipAdminBase.currentprop.getProperty("net.registrar.maxsession");
            if (maxsession == null || maxsession.length() == 0) {
                SipAdminBase.currentprop.setProperty("net.registrar.maxsession", "100");
            }
            if (SipAdminBase.currentprop.getProperty("net.rtp.relay.localhost") == null) {
                SipAdminBase.currentprop.setProperty("net.rtp.relay.localhost", "on");
            }
            final String adjustif = SipAdminBase.currentprop.getProperty("net.sip.adjustif");
            if (adjustif == null || adjustif.length() == 0) {
                SipAdminBase.currentprop.setProperty("net.sip.adjustif", "off");
            }
            final String addrport = SipAdminBase.currentprop.getProperty("net.sip.addrport");
            if (addrport == null || addrport.length() == 0) {
                SipAdminBase.currentprop.setProperty("net.sip.addrport", "false");
            }
            final String followroutenat = SipAdminBase.currentprop.getProperty("net.sip.followroute.nat");
            if (followroutenat == null || followroutenat.length() == 0) {
                SipAdminBase.currentprop.setProperty("net.sip.followroute.nat", "false");
            }
            if (null == SipAdminBase.currentprop.getProperty("net.upnp.port.exact")) {
                SipAdminBase.currentprop.setProperty("net.upnp.port.exact", "false");
            }
            Configuration.specialConfiguration(SipAdminBase.currentprop);
            // Rotation: the old backup is deleted, the current file becomes the backup, and a new
            // file is written. If store fails after the rename, the previous contents survive only
            // in sv_back.properties.
            final File fileOld = new File(getPropertiesBackupFileName());
            final File fileCurrent = new File(getPropertiesFileName());
            fileOld.delete();
            fileCurrent.renameTo(fileOld);
            out = new FileOutputStream(getPropertiesFileName());
            SipAdminBase.currentprop.store(out, SipAdminBase.PROPERTY_HEADER);
        }
        catch (Exception e) {
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_READ_ERROR).append(getPropertiesFileName()).toString();
            Dump.out.error("", e);
        }
        finally {
            IOUtil.flushAndClose(out);
        }
    }
    
    /**
     * Reloads sv.properties from disk before merging, so only what is on disk plus prop gets
     * stored, and keys in prop win on a clash. The reloaded object becomes currentprop, and the
     * file is rotated to its backup before writing.
     */
    public static void addProperties(final Properties prop) {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            FileOutputStream out = null;
            try {
                SipAdminBase.currentprop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
                SipAdminBase.currentprop.putAll(prop);
                final File fileOld = new File(getPropertiesBackupFileName());
                final File fileCurrent = new File(getPropertiesFileName());
                fileOld.delete();
                fileCurrent.renameTo(fileOld);
                out = new FileOutputStream(getPropertiesFileName());
                SipAdminBase.currentprop.store(out, SipAdminBase.PROPERTY_HEADER);
            }
            catch (Exception e) {
                SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_READ_ERROR).append(getPropertiesFileName()).toString();
                Dump.out.error("", e);
            }
            finally {
                IOUtil.flushAndClose(out);
            }
        }
    }
    
    /**
     * Reading under the class lock keeps callers from seeing an object that addProperties has just
     * reloaded but not yet merged.
     */
    public static String getCurrentProperty(final String key) {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            return SipAdminBase.currentprop.getProperty(key);
        }
    }
    
    public static String getCurrentProperty(final String key, final String defaultValue) {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            return SipAdminBase.currentprop.getProperty(key, defaultValue);
        }
    }
    
    /**
     * Acts only for the SX OEM code. It sets bit 0x2 in the stored net.auth.policy when that bit
     * is clear, so 5 becomes 7 while 6 is left alone, and for this code it also stores
     * net.sip.timeout.expand.ringing=true. Both writes go straight to sv.properties, not to
     * currentprop.
     */
    public static void setOemCode(final String oemcode, final int max_auth_user_per_domain, final boolean wins_small) throws IOException {
        if ("SX".equals(oemcode)) {
            SipAdminBase.SAXA = true;
            SipAdminBase.SAXASMALL = wins_small;
            SipAdminBase.MAX_AUTH_USER = max_auth_user_per_domain;
            Class lock;
            if (SipAdminBase.sipAdminBaseClass == null) {
                lock = classForName("com.galvetix.sipadmin.SipAdminBase");
                SipAdminBase.sipAdminBaseClass = lock;
            }
            else {
                lock = SipAdminBase.sipAdminBaseClass;
            }
            synchronized (lock) {
                final Properties prop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
                final int policy = StringUtil.toInt(prop.getProperty("net.auth.policy"), 0);
                if ((policy & 0x2) == 0x0) {
                    final int policy_new = policy | 0x2;
                    faccess.saveProperty(getPropertiesFileName(), "net.auth.policy", String.valueOf(policy_new), "");
                }
                faccess.saveProperty(getPropertiesFileName(), "net.sip.timeout.expand.ringing", "true", "");
            }
        }
    }
    
    /**
     * When the JVM property <appName>.process.status reads software.updated, the critical error is
     * set to PLS_RESTART before the base request handling runs.
     */
    protected boolean execMain() throws IOException {
        if ("software.updated".equals(System.getProperty(new StringBuffer().append(this.getAppName()).append(".process.status").toString()))) {
            SipAdminBase.strCriticalError = SipAdminBase.PLS_RESTART;
        }
        return super.execMain();
    }
    
    /**
     * Skipped in PBX mode. The encrypted password is read from adp.dat under Dirs.DIR_SV_ROOT when
     * that is set, falling back to workPath() when that file does not exist. A missing key or any
     * failure leaves Login.PASSWORD at a built-in default.
     */
    protected static void readPassword() {
        if (SipAdminBase.bPbx) {
            return;
        }
        try {
            Properties prop = null;
            if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
                prop = faccess.loadPropertiesNullIfNotExist(new StringBuffer().append(Dirs.DIR_SV_ROOT).append("/adp.dat").toString());
            }
            if (prop == null) {
                prop = faccess.loadPropertiesNullIfNotExist(new StringBuffer().append(workPath()).append("/adp.dat").toString());
            }
            final String en = prop.getProperty("com.galvetix.sipadmin.web.Login.PASSWORD");
            if (en != null) {
                Login.PASSWORD = EasyCryptoUtil.dec(en);
            }
            else {
                Login.PASSWORD = "sa";
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
            Login.PASSWORD = "sa";
        }
    }
    
    /**
     * Loads adp.dat from the same two places as readPassword, or starts empty, but saves to
     * Dirs.DIR_SV_ROOT whenever that is set. A file found only under workPath() is therefore
     * written, with the new value, to the root location. Unlike readPassword, this method does not
     * check bPbx.
     */
    protected static void writePassword(final String pw) {
        try {
            Properties prop = null;
            if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
                prop = faccess.loadPropertiesNullIfNotExist(new StringBuffer().append(Dirs.DIR_SV_ROOT).append("/adp.dat").toString());
            }
            if (prop == null) {
                prop = faccess.loadPropertiesNullIfNotExist(new StringBuffer().append(workPath()).append("/adp.dat").toString());
            }
            if (prop == null) {
                prop = new Properties();
            }
            final String en = EasyCryptoUtil.enc(pw);
            prop.setProperty("com.galvetix.sipadmin.web.Login.PASSWORD", en);
            if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
                faccess.saveProperties(new StringBuffer().append(Dirs.DIR_SV_ROOT).append("/adp.dat").toString(), prop, "");
            }
            else {
                faccess.saveProperties(new StringBuffer().append(workPath()).append("/adp.dat").toString(), prop, "");
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
    }
    
    /**
     * Loads sv.properties into currentprop, adds path.work, and returns a clone, so callers can
     * change the result without touching currentprop. As side effects it sets proxyaddress and
     * useAuthDb. On failure it records a critical error and returns an empty Properties, and
     * currentprop may already have been replaced.
     */
    protected static Properties readProperties() {
        try {
            SipAdminBase.currentprop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
            SipAdminBase.currentprop.setProperty("path.work", getServerRootDir());
            String strUsrDirPlugins = null;
            String radiusOnOff = "off";
            strUsrDirPlugins = SipAdminBase.currentprop.getProperty("net.usrdir.plugins");
            if (isAdvanced()) {
                radiusOnOff = SipAdminBase.currentprop.getProperty("tmp.radius.onoff", "off");
            }
            Properties propUserConfig = null;
            propUserConfig = faccess.loadPropertiesNullIfNotExist(getUserConfigPropertiesFileName());
            String configuser = null;
            String bindInterface = null;
            if (propUserConfig != null) {
                configuser = propUserConfig.getProperty("net.usrdir.plugins");
                bindInterface = propUserConfig.getProperty("net.bind.interface");
            }
            // A bind interface in userconfig.properties wins over the one in sv.properties. It
            // becomes proxyaddress only if InetAddress.getByName resolves it; otherwise the error
            // is logged and the previous address is kept.
            try {
                if (bindInterface == null) {
                    bindInterface = SipAdminBase.currentprop.getProperty("net.bind.interface");
                }
                if (bindInterface != null) {
                    InetAddress.getByName(bindInterface);
                    SipAdminBase.proxyaddress = bindInterface;
                }
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
            // Precedence for useAuthDb: the userconfig plugin name, then RADIUS switched on
            // (advanced licenses only), then the sv.properties plugin name, then true. Only the
            // four SqlUserDir spellings count as the SQL directory. For example, with no
            // userconfig, an advanced license and tmp.radius.onoff=on, the result is false even if
            // sv.properties names SqlUserDir.
            if (configuser != null && configuser.length() > 0) {
                if (configuser.equals("SqlUserDir") || configuser.equals("SqlUserDir2") || configuser.equals("com.galvetix.net.usrdir.plugins.SqlUserDir") || configuser.equals("com.galvetix.net.usrdir.plugins.SqlUserDir2")) {
                    SipAdminBase.useAuthDb = true;
                }
                else {
                    SipAdminBase.useAuthDb = false;
                }
            }
            else if ("on".equals(radiusOnOff)) {
                SipAdminBase.useAuthDb = false;
            }
            else if (strUsrDirPlugins != null && strUsrDirPlugins.length() > 0) {
                if (strUsrDirPlugins.equals("SqlUserDir") || strUsrDirPlugins.equals("SqlUserDir2") || strUsrDirPlugins.equals("com.galvetix.net.usrdir.plugins.SqlUserDir") || strUsrDirPlugins.equals("com.galvetix.net.usrdir.plugins.SqlUserDir2")) {
                    SipAdminBase.useAuthDb = true;
                }
                else {
                    SipAdminBase.useAuthDb = false;
                }
            }
            else {
                SipAdminBase.useAuthDb = true;
            }
            return (Properties)SipAdminBase.currentprop.clone();
        }
        catch (Exception e) {
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_READ_ERROR).append(getPropertiesFileName()).toString();
            Dump.out.error("", e);
            return new Properties();
        }
    }
    
    /**
     * Each step has its own try, so a failure on one database does not skip the others. With
     * remove true, expired registrations are purged before the registration store is compacted.
     */
    private static void defragdb(final boolean remove) {
        if (SipAdminBase.DEFRAG_REG) {
            try {
                if (remove && SipAdminBase.dbReg != null) {
                    SipAdminBase.dbReg.removeExpires();
                }
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
            try {
                if (SipAdminBase.dbReg != null) {
                    SipAdminBase.dbReg.defragHsql();
                }
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
        }
        if (SipAdminBase.DEFRAG_USER) {
            try {
                if (SipAdminBase.dbUsers != null) {
                    SipAdminBase.dbUsers.defragHsql();
                }
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
        }
        if (SipAdminBase.DEFRAG_ALIAS) {
            try {
                if (SipAdminBase.dbAlias != null) {
                    SipAdminBase.dbAlias.defragHsql();
                }
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
        }
    }
    
    /**
     * Sends SHUTDOWN COMPACT through one handle, chosen by the DEFRAG flags in the order user,
     * registration, alias, and then destroys the child. If the statement throws, the destroy is
     * skipped, but the handle is still cleared afterwards.
     */
    public static void shutdownHsqlServer() {
        if (SipAdminBase.processRegisteredHsql != null) {
            try {
                if (SipAdminBase.DEFRAG_USER) {
                    if (SipAdminBase.dbUsers != null) {
                        SipAdminBase.dbUsers.execUpdate("SHUTDOWN COMPACT");
                    }
                }
                else if (SipAdminBase.DEFRAG_REG) {
                    if (SipAdminBase.dbReg != null) {
                        SipAdminBase.dbReg.execUpdate("SHUTDOWN COMPACT");
                    }
                }
                else if (SipAdminBase.DEFRAG_ALIAS && SipAdminBase.dbAlias != null) {
                    SipAdminBase.dbAlias.execUpdate("SHUTDOWN COMPACT");
                }
                try {
                    SipAdminBase.processRegisteredHsql.destroy();
                }
                catch (Throwable t) {}
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
            SipAdminBase.processRegisteredHsql = null;
        }
    }
    
    /**
     * Being static synchronized, this shares the class monitor with the lock blocks. bInit makes
     * it run once per loaded class, and a system property keyed by the web root makes it run once
     * per JVM for that root, even if the class is loaded again.
     */
    public static synchronized void initApp() {
        if (SipAdminBase.bInit) {
            return;
        }
        SipAdminBase.bInit = true;
        final String uniq = new StringBuffer().append("brekekesipserver--").append(rootPath()).toString();
        if (System.getProperty(uniq) != null) {
            return;
        }
        System.setProperty(uniq, uniq);
        if (false == SipAdminBase.bPbx) {
            SystemLog.out.info(SystemLog.WEBSERVER_START);
        }
        // config.properties is applied to static fields by reflection, with %WORK_PATH% replaced
        // by the server work path, before any later step reads those fields.
        final Properties config = PropertiesUtil.loadPropertiesNullIfNotExist(new StringBuffer().append(getServerWorkPath()).append("/config.properties").toString());
        try {
            if (config != null) {
                Util.replaceValueString(config, "%WORK_PATH%", getServerWorkPath());
                ReflectUtil.setStaticField(config, true);
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
        // sw is created before any of the license helpers that initApp calls. In PBX mode it is
        // left null, because those helpers return before using it.
        if (!SipAdminBase.bPbx) {
            SipAdminBase.sw = new SocketWrap(getUserDataFilename(), getUserLicenseFilename());
        }
        initProperties();
        OssProductInfo.set(SipAdminBase.SHP2);
        SipAdminBase.fTempDir = new File(getTempDir());
        // Order matters here: pending update files are moved over the web root and the license
        // backups are restored before the temp dir is emptied and the license is checked.
        moveUpdateFiles();
        restoreUserDataAndLicenseFileStatic();
        FileUtil.makeEmptyDir(SipAdminBase.fTempDir);
        ParamUtil.setTempFileDir(SipAdminBase.fTempDir);
        try {
            initForDomainPropertiesIfNotExist();
        }
        catch (IOException e3) {
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.EXITSTR_OTHER_ERROR).append(":").append(Util.getStackString(e3)).toString();
        }
        // A license check that throws counts as no license, so automatic start and HA stay off.
        if (!SipAdminBase.bPbx) {
            try {
                SipAdminBase.startauto = checkLicense();
            }
            catch (Exception e2) {
                SipAdminBase.startauto = false;
            }
        }
        SipAdminBase.licensetype = readLicenseType();
        readPassword();
        initDialPlan();
        // The port falls back to SIPaddrPort.SIP_PORT when net.sip.port.local is missing or not a
        // number.
        try {
            SipAdminBase.serverlocalport = Integer.parseInt(SipAdminBase.currentprop.getProperty("net.sip.port.local"));
        }
        catch (NumberFormatException e5) {
            SipAdminBase.serverlocalport = SIPaddrPort.SIP_PORT;
        }
        // The ha log directory is created here so that startHaManager can open ha/ha.log.
        final File f = new File(new StringBuffer().append(getLogDir()).append("/ha").toString());
        f.mkdirs();
        SipAdminBase.lm = new LogManager(getLogDir(), "session", "sv");
        // When the databases cannot be opened, auto-activation, the shutdown hook, server start
        // and HA are all skipped. bInit stays true, so this is not retried.
        if (!initDatabase()) {
            return;
        }
        initAutoActivate();
        // The hook stops the server and the HSQLDB child when the web JVM exits.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        // The server starts automatically only when sipadmin.startup is auto and the license check
        // passed.
        if ("auto".equals(SipAdminBase.currentprop.getProperty("sipadmin.startup"))) {
            if (SipAdminBase.startauto) {
                execSipServer();
            }
        }
        // Assigned on every initApp that gets this far, even when the HA manager is not started.
        HaActionToPrimary.firstaction = new ToPrimary();
        if (SipAdminBase.startauto) {
            initHaManager();
        }
        try {
            Thread.sleep(SipAdminBase.SLEEP_INITIALIZED);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns true only when the UDP port in net.sip.port.local (default SIPaddrPort.SIP_PORT) can
     * be bound; that single probe decides the result.
     */
    public boolean checkAllPorts() {
        int failedPortCount = 0;
        final int port_udp = StringUtil.toInt(SipAdminBase.currentprop.getProperty("net.sip.port.local"), SIPaddrPort.SIP_PORT);
        failedPortCount += (this.checkUdpPort(port_udp) ? 0 : 1);
        if (failedPortCount == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Probes the port by binding and closing a DatagramSocket. While the server itself holds the
     * port, this reports it as busy.
     */
    private boolean checkUdpPort(final int port) {
        boolean result = true;
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket(port);
            sock.close();
        }
        catch (IOException e) {
            result = false;
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append(" checkUdpPort: busy port=").append(port).toString());
            }
        }
        return result;
    }
    
    /**
     * bPbx is decided before initApp runs. Because initApp runs once, the first bean to initialize
     * fixes PBX mode for the process.
     */
    public void init() {
        super.init();
        if ("com.galvetix.pbxadmin.web.PbxInitializer".equals(this.getServlet().getInitParameter("initializer"))) {
            SipAdminBase.bPbx = true;
        }
        initApp();
    }
    
    /**
     * Status STOPPED refuses any start. Under the lock: an already active server returns true at
     * once; changed database settings close the handles so initDatabase reopens them; then the
     * server is launched, and the result is the state execSipServerSub left behind.
     */
    public boolean startServer() {
        if (SipAdminBase.autoactivation_status == 3) {
            return false;
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            if (SipAdminBase.bServerActive) {
                return SipAdminBase.bServerActive;
            }
            if (SipAdminBase.bChangedDb) {
                closeDB();
                SipAdminBase.bChangedDb = false;
            }
            initDatabase();
            execSipServer();
            return SipAdminBase.bServerActive;
        }
    }
    
    /**
     * Creates the ha directory if needed. With no ha.properties, or on any error, the HA manager
     * is stopped; it is started only when ha.startup.auto is true.
     */
    public static void initHaManager() {
        try {
            final File dir = new File(getHaPropDir());
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            final Properties prop = faccess.loadPropertiesNullIfNotExist(getHaPropFileName());
            if (prop == null) {
                stopHaManager();
                return;
            }
            final boolean needrun = StringUtil.toBoolean(prop.getProperty("ha.startup.auto", "false"), false);
            if (needrun) {
                startHaManager(prop);
            }
        }
        catch (Exception e) {
            stopHaManager();
            Dump.out.error("", e);
        }
    }
    
    /**
     * Does nothing without an advanced license or when a manager already exists. The HA log is
     * opened with a plain FileOutputStream, so earlier content is replaced. On failure,
     * stopHaManager closes whatever was opened.
     */
    public static void startHaManager(final Properties prop) {
        if (!isEnabledHeartbeat()) {
            return;
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            if (SipAdminBase.haman != null) {
                return;
            }
            try {
                SipAdminBase.haOut = new FileOutputStream(getHaLogFileName());
                SipAdminBase.haman = new HaManager(prop, new PrintStream(SipAdminBase.haOut));
                if (Dump.out.isDebugEnabled()) {
                    Dump.out.debug(new StringBuffer().append("Heartbeat is starting ...").append(prop).toString());
                }
                SipAdminBase.haman.start();
                Heartbeat.bHeartbeatChanged = false;
            }
            catch (Exception e) {
                Dump.out.error("", e);
                stopHaManager();
            }
        }
    }
    
    /**
     * Stops and clears haman when present, and in every call closes and clears haOut, so it can
     * also tidy up after a half-finished start.
     */
    public static void stopHaManager() {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            if (SipAdminBase.haman != null) {
                SipAdminBase.haman.stop();
                SipAdminBase.haman = null;
            }
            IOUtil.flushAndClose(SipAdminBase.haOut);
            SipAdminBase.haOut = null;
        }
    }
    
    /**
     * True only while a manager exists and reports that it is running.
     */
    public static boolean isHamanActive() {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            return SipAdminBase.haman != null && SipAdminBase.haman.isRunning();
        }
    }
    
    public int getServerLocalPort() {
        return SipAdminBase.serverlocalport;
    }
    
    /**
     * Sends shutdown under the lock, with the argument wait when needwait is set. A timeout
     * returns STR_ERR_SOCKET_TIMEOUT after marking the server inactive; other errors return the
     * unknown-error text with a stack trace. Both paths skip the cleanup below, while the finally
     * block logs the termination in every case. The response text is only logged, not checked.
     */
    public static String stopServer(final boolean needwait) {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            try {
                final String response = sendCommand("shutdown", needwait ? "wait" : "");
                SipAdminBase.bServerActive = false;
                if (Dump.out.isDebugEnabled()) {
                    Dump.out.debug(response);
                }
            }
            catch (SocketTimeoutException e) {
                SipAdminBase.bServerActive = false;
                return SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            }
            catch (Exception e2) {
                Dump.out.error("", e2);
                return new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(Util.getStackString(e2)).toString();
            }
            finally {
                SystemLog.out.info(SystemLog.SIPSV_TERMINATED);
            }
            // Cleanup after a successful send: the status flags are reset, any pending evaluation
            // stop is cancelled, and the databases are closed if their settings changed.
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = false;
            final TimerTask tmp = SipAdminBase.ttStop;
            SipAdminBase.ttStop = null;
            if (tmp != null) {
                try {
                    tmp.cancel();
                }
                catch (Exception ex) {}
            }
            if (SipAdminBase.bChangedDb) {
                closeDB();
            }
            return "";
        }
    }
    
    /**
     * bInitDb is cleared first, and the HSQLDB child is shut down while the handles still exist,
     * because shutdownHsqlServer issues its statement through them. Close errors are swallowed,
     * and the result is always true.
     */
    private static boolean closeDB() {
        SipAdminBase.bInitDb = false;
        shutdownHsqlServer();
        if (SipAdminBase.dbReg != null) {
            try {
                SipAdminBase.dbReg.close();
            }
            catch (Throwable t) {}
        }
        if (SipAdminBase.dbUsers != null) {
            try {
                SipAdminBase.dbUsers.close();
            }
            catch (Throwable t2) {}
        }
        if (SipAdminBase.dbAlias != null) {
            try {
                SipAdminBase.dbAlias.close();
            }
            catch (Throwable t3) {}
        }
        SipAdminBase.dbReg = null;
        SipAdminBase.dbUsers = null;
        SipAdminBase.dbAlias = null;
        SipAdminBase.DEFRAG_REG = false;
        SipAdminBase.DEFRAG_USER = false;
        SipAdminBase.DEFRAG_ALIAS = false;
        return true;
    }
    
    /**
     * Pings only when the last failure was an error. A server stopped on purpose has
     * bServerStatusError false and is left alone.
     */
    public static void checkAlive() {
        if (!SipAdminBase.bServerActive && SipAdminBase.bServerStatusError) {
            ping();
        }
    }
    
    /**
     * Any response that does not start with failed counts as alive. The management exchange runs
     * under the lock and the flag updates happen after it. A null currentprop throws inside the
     * lock and ends up as an error result.
     */
    public static boolean ping() {
        try {
            final String command = "ping";
            Object response = null;
            Class lock;
            if (SipAdminBase.sipAdminBaseClass == null) {
                lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
            }
            else {
                lock = SipAdminBase.sipAdminBaseClass;
            }
            synchronized (lock) {
                if (SipAdminBase.currentprop == null) {
                    throw new IllegalStateException(SipAdminBase.CONFIG_FILE_READ_ERROR);
                }
                response = ManagementClient.invokeManagementPacket(new AddrPort(SipAdminBase.proxyaddress, SipAdminBase.serverlocalport), command, "", true);
                if (Dump.out.isDebugEnabled()) {
                    Dump.out.debug(new StringBuffer().append("server response:").append(response).toString());
                }
            }
            if (response != null && !((String)response).startsWith("failed")) {
                SipAdminBase.bServerActive = true;
                SipAdminBase.bServerStatusError = false;
                return true;
            }
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
            return false;
        }
        catch (SocketTimeoutException e) {
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return false;
    }
    
    /**
     * Asks the server to reload its environment with update env. A failed or missing response
     * returns false without changing the status flags; a timeout marks the server inactive with an
     * error; other errors only set message.
     */
    public boolean updateEnv() {
        try {
            final String response = sendCommand("update", "env");
            if (response == null || response.startsWith("failed")) {
                return false;
            }
            return true;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
        }
        return false;
    }
    
    /**
     * Works like updateEnv, but asks the server to reload its dial-plan rules with update rule.
     */
    public boolean updateRule() {
        try {
            final String response = sendCommand("update", "rule");
            if (response == null || response.startsWith("failed")) {
                return false;
            }
            return true;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
        }
        return false;
    }
    
    /**
     * Unlike updateEnv, a failed or missing response here also marks the server inactive with an
     * error, and success marks it active. Any failure returns an empty string.
     */
    public String dbinfo(final String command) {
        try {
            final String response = sendCommand("dbinfo", command);
            if (response == null || response.startsWith("failed")) {
                SipAdminBase.bServerActive = false;
                SipAdminBase.bServerStatusError = true;
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("dbinfo timeout, listen port:").append(SipAdminBase.serverlocalport).toString(), e);
            }
        }
        catch (Exception e3) {
            Dump.out.error("", e3);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e3.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * Returns the raw info text that sessionInfo parses, with the same status handling as dbinfo.
     */
    public String info() {
        try {
            final String response = sendCommand("info", "");
            if (response == null || response.startsWith("failed")) {
                SipAdminBase.bServerActive = false;
                SipAdminBase.bServerStatusError = true;
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("info timeout, listen port:").append(SipAdminBase.serverlocalport).toString(), e);
            }
        }
        catch (Exception e3) {
            Dump.out.error("", e3);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e3.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * A failed response returns an empty string without changing the status flags; exceptions mark
     * the server inactive with an error.
     */
    public String disconnect(final int id) {
        try {
            final String response = sendCommand("disconnect", new StringBuffer().append("").append(id).toString());
            if (response == null || response.startsWith("failed")) {
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * A missing entry gives 0, and an unparsable value is caught and also gives 0.
     */
    public int sessioncount() {
        try {
            final String value = this.sessionInfo(SipAdminBase.STR_SESSION_ACTIVE);
            if (value.equals("")) {
                return 0;
            }
            return Integer.parseInt(value);
        }
        catch (Throwable t) {
            return 0;
        }
    }
    
    public String sessioninterface() {
        return this.sessionInfo(SipAdminBase.STR_SESSION_INTERFACE);
    }
    
    /**
     * Splits the info text into lines at &#10; after HtmlUtil.toTableString, and returns the text
     * after key length + 1 on the first line whose key matches. For the line session-active: 3 the
     * key has 14 characters, so the value is substring(15).trim(), which is 3.
     */
    private String sessionInfo(final String info) {
        final String result = HtmlUtil.toTableString(this.info());
        final String[] line = StringUtil.separateToArrayWithTrim(result, "&#10;");
        try {
            for (int i = 0; i < line.length; ++i) {
                final String key = StringUtil.getLeft(line[i], ":").trim();
                if (info.equals(key)) {
                    return line[i].substring(Math.min(key.length() + 1, line[i].length())).trim();
                }
            }
            return "";
        }
        catch (Throwable t) {
            return "";
        }
    }
    
    /**
     * Unlike info, a failed response returns an empty string and leaves the status flags
     * untouched.
     */
    public String session(final int id) {
        try {
            final String response = sendCommand("session", new StringBuffer().append("").append(id).toString());
            if (response == null || response.startsWith("failed")) {
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("session timeout, listen port:").append(SipAdminBase.serverlocalport).toString(), e);
            }
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * A non-numeric reply throws NumberFormatException inside the try. That lands in the generic
     * handler, which sets message, marks the server inactive and returns 0.
     */
    public int sessionlistcount(final SessionListFilter filter) {
        try {
            final String response = sendCommand("sessionlistcount", new StringBuffer().append("").append(filter.getFilterString()).toString());
            if (response == null || response.startsWith("failed")) {
                return 0;
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return Integer.parseInt(response);
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return 0;
    }
    
    /**
     * Static twin that does not set message. It returns 0 for a failed reply but -1 when the
     * exchange or the number parse throws, so callers can tell the two cases apart.
     */
    public static int sessionlistcountStatic(final SessionListFilter filter) {
        try {
            final String response = sendCommand("sessionlistcount", new StringBuffer().append("").append(filter.getFilterString()).toString());
            if (response == null || response.startsWith("failed")) {
                return 0;
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return Integer.parseInt(response);
        }
        catch (SocketTimeoutException e) {
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return -1;
    }
    
    /**
     * The argument is start, max, the literal INVITE, then the filter string. For example, start
     * 0, max 50 and filter f send 0 50 INVITE f with the command sessionlist2.
     */
    public String sessionlist(final int start, final int max, final SessionListFilter filter) {
        try {
            final String response = sendCommand("sessionlist2", new StringBuffer().append("").append(start).append(" ").append(max).append(" INVITE ").append(filter.getFilterString()).toString());
            if (response == null || response.startsWith("failed")) {
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * Unfiltered listing: start 0 and max 50 send the command sessionlist with the argument 0 50.
     */
    public String sessionlist(final int start, final int max) {
        try {
            final String response = sendCommand("sessionlist", new StringBuffer().append("").append(start).append(" ").append(max).toString());
            if (response == null || response.startsWith("failed")) {
                return "";
            }
            SipAdminBase.bServerActive = true;
            SipAdminBase.bServerStatusError = false;
            return response;
        }
        catch (SocketTimeoutException e) {
            this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
        }
        return "";
    }
    
    /**
     * The class lock serializes every management exchange made by this class, so only one request
     * is in flight at a time. The null check on currentprop stops commands before configuration
     * has loaded. This variant passes option through to ManagementClient.
     */
    public static String sendCommand(final String command, final String arg, final String option) throws Exception {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("command:").append(command).append(":").append(arg).toString());
            }
            if (SipAdminBase.currentprop == null) {
                throw new IllegalStateException(SipAdminBase.CONFIG_FILE_READ_ERROR);
            }
            final String response = ManagementClient.invokeManagementPacket(new AddrPort(SipAdminBase.proxyaddress, SipAdminBase.serverlocalport), command, arg, option, true);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("server response:").append(response).toString());
            }
            return response;
        }
    }
    
    /**
     * Two-argument form used by most callers, with the same lock and checks but no option.
     */
    public static String sendCommand(final String command, final String arg) throws Exception {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("command:").append(command).append(":").append(arg).toString());
            }
            if (SipAdminBase.currentprop == null) {
                throw new IllegalStateException(SipAdminBase.CONFIG_FILE_READ_ERROR);
            }
            final String response = ManagementClient.invokeManagementPacket(new AddrPort(SipAdminBase.proxyaddress, SipAdminBase.serverlocalport), command, arg, true);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("server response:").append(response).toString());
            }
            return response;
        }
    }
    
    /**
     * Joins two sessions through joinClient under the same lock as sendCommand. Any exception
     * leads to false and sets message and the error flags.
     */
    public boolean join(final int id1, final int id2, final int replaceTmpid, final int replaceTmpid2) {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            try {
                return joinClient.exec(new AddrPort(SipAdminBase.proxyaddress, SipAdminBase.serverlocalport), id1, id2, replaceTmpid, replaceTmpid2, true);
            }
            catch (SocketTimeoutException e) {
                this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
                SipAdminBase.bServerActive = false;
                SipAdminBase.bServerStatusError = true;
            }
            catch (Exception e2) {
                Dump.out.error("", e2);
                this.message = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(" : ").append(e2.getMessage()).toString();
                SipAdminBase.bServerActive = false;
                SipAdminBase.bServerStatusError = true;
            }
        }
        return false;
    }
    
    /**
     * Entry order: web classes, tools.jar of the running Java, the current class path,
     * <project>/common/classes, each file in <project>/common/lib, <project>/lib and WEB-INF/lib,
     * and finally java.ext.dirs, where <project> is two levels above rootPath(). Each entry,
     * non-jar files included, is followed by separator, in whatever order listFiles returns.
     */
    private static String getClassPathString(final String javahome, final String separator) {
        String retclasses = new StringBuffer().append(rootPath()).append("/WEB-INF/classes").append(separator).append(javahome).append("/lib/tools.jar").append(separator).append(System.getProperty("java.class.path")).append(separator).toString();
        final File projectRoot = new File(rootPath()).getParentFile().getParentFile();
        retclasses = new StringBuffer().append(retclasses).append(projectRoot.getAbsolutePath()).append("/common/classes").append(separator).toString();
        final File common_lib = new File(new StringBuffer().append(projectRoot.getAbsolutePath()).append("/common/lib").toString());
        if (common_lib.isDirectory()) {
            final File[] flist = common_lib.listFiles();
            for (int i = 0; i < flist.length; ++i) {
                retclasses = new StringBuffer().append(retclasses).append(flist[i].getAbsolutePath()).append(separator).toString();
            }
        }
        final File lib = new File(new StringBuffer().append(projectRoot.getAbsolutePath()).append("/lib").toString());
        if (lib.isDirectory()) {
            final File[] flist2 = lib.listFiles();
            for (int i = 0; i < flist2.length; ++i) {
                retclasses = new StringBuffer().append(retclasses).append(flist2[i].getAbsolutePath()).append(separator).toString();
            }
        }
        final File WEB_INF_pf = new File(new StringBuffer().append(rootPath()).append("/WEB-INF/lib").toString());
        if (WEB_INF_pf.isDirectory()) {
            final File[] flist3 = WEB_INF_pf.listFiles();
            for (int i = 0; i < flist3.length; ++i) {
                retclasses = new StringBuffer().append(retclasses).append(flist3[i].getAbsolutePath()).append(separator).toString();
            }
        }
        retclasses = new StringBuffer().append(retclasses).append(System.getProperty("java.ext.dirs")).toString();
        return retclasses;
    }
    
    /**
     * Does nothing when auto-activation has stopped the product. Any pending evaluation stop is
     * cancelled first, so a restart does not inherit an old timer; then the running properties
     * file is rebuilt and the port refreshed before the launch.
     */
    public static void execSipServer() {
        try {
            if (SipAdminBase.autoactivation_status == 3) {
                return;
            }
            final TimerTask tmp = SipAdminBase.ttStop;
            SipAdminBase.ttStop = null;
            if (tmp != null) {
                try {
                    tmp.cancel();
                }
                catch (Exception ex) {}
            }
            // makeRunningPropertiesFile calls readProperties, so proxyaddress and useAuthDb are
            // refreshed before the launch as well.
            makeRunningPropertiesFile();
            SipAdminBase.serverlocalport = StringUtil.toInt(SipAdminBase.currentprop.getProperty("net.sip.port.local"), SIPaddrPort.SIP_PORT);
            execSipServerSub(getRunningPropertiesFileName(), getServerRootDir());
            // Evaluation licenses get stopped again after a random delay
            if (!SipAdminBase.bPbx && isEvalVersion() && (System.currentTimeMillis() > 1288508400000L || SipAdminBase.TEST)) {
                final StopTimer task = new StopTimer();
                if (SipAdminBase.timer == null) {
                    SipAdminBase.timer = new Timer();
                }
                // The stop is armed only once the current time passes the fixed millisecond
                // threshold in the condition, or in TEST mode. TEST draws 20000 to 120000 ms in
                // place of the normal range. The task goes on the shared timer that also carries
                // the daily defrag.
                long wait = 1800000L + (long)(4.302E8 * Math.random());
                if (SipAdminBase.TEST) {
                    wait = 20000L + (long)(100000.0 * Math.random());
                }
                SipAdminBase.ttStop = task;
                SipAdminBase.timer.schedule(task, wait);
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
    }
    
    /**
     * Builds the server command line, starts the process, and blocks until the child prints a
     * start or exit line on standard output.
     */
    private static void execSipServerSub(final String propfilename, final String svworkdir) {
        InputStream in = null;
        BufferedReader din = null;
        try {
            final String osname = System.getProperty("os.name");
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("&&&&&&&&&&&&&  os.name=").append(osname).toString());
            }
            // Windows is recognised by os.name beginning with Win, ignoring case. It switches the
            // class path separator to ';' and allows the high-resolution timer flag.
            String separator = ":";
            if (osname.substring(0, Math.min(osname.length(), 3)).equalsIgnoreCase("Win")) {
                separator = ";";
            }
            final Runtime rtime = Runtime.getRuntime();
            final String javahome = System.getProperty("java.home", "");
            final ArrayList cmdArray = new ArrayList(10);
            cmdArray.add(new StringBuffer().append(javahome).append("/bin/java").toString());
            cmdArray.add("-Xrs");
            // Argument order: java -Xrs, optional JVM flags, -classpath, the startparam1 words,
            // the main class, -f with the running file, -d with the work dir, optional -product,
            // -e with the license type, optional -o 1, then the startparam2 words.
            final String startparam1 = SipAdminBase.currentprop.getProperty("com.galvetix.sipadmin.startparam1");
            if (osname.substring(0, Math.min(osname.length(), 3)).equalsIgnoreCase("Win") && SipAdminBase.FORCE_TIME_HIGH_RESULUTION_ON_WINDOWS && (startparam1 == null || startparam1.indexOf("-XX:+ForceTimeHighResolution") < 0)) {
                cmdArray.add("-XX:+ForceTimeHighResolution");
            }
            if (SipAdminBase.ADD_PREFER_IPV4 && (startparam1 == null || startparam1.indexOf("-Djava.net.preferIPv4Stack=") < 0)) {
                cmdArray.add("-Djava.net.preferIPv4Stack=true");
            }
            cmdArray.add("-classpath");
            cmdArray.add(getClassPathString(javahome, separator));
            if (startparam1 != null && startparam1.trim().length() > 0) {
                final String[] ss = StringUtil.separateToArrayWithTrim(startparam1, ' ');
                for (int i = 0; i < ss.length; ++i) {
                    cmdArray.add(ss[i]);
                }
            }
            cmdArray.add("com.galvetix.ondo.sv");
            cmdArray.add("-f");
            cmdArray.add(propfilename);
            cmdArray.add("-d");
            cmdArray.add(svworkdir);
            String prod = SipAdminBase.SHP;
            short ltype = SipAdminBase.licensetype;
            // License types 5 and 6 are both sent as 5, and for them a non-blank
            // sipadmin.productname replaces SHP as the -product value. For example, licensetype 6
            // with product name P sends -product P -e 5.
            if (SipAdminBase.licensetype == 5 || SipAdminBase.licensetype == 6) {
                final String prodname = SipAdminBase.currentprop.getProperty("sipadmin.productname", "").trim();
                if (prodname.length() > 0) {
                    prod = prodname;
                }
                ltype = 5;
            }
            if (prod != null && prod.length() > 0) {
                cmdArray.add("-product");
                cmdArray.add(prod);
            }
            cmdArray.add("-e");
            // PBX mode ignores licensetype and sends 5 with the advanced option, and 1 without it.
            // Outside PBX mode, a type 1 license with OCD DT also gets -o 1.
            if (SipAdminBase.bPbx) {
                if (SipAdminBase.bAdvancedPBXOption) {
                    cmdArray.add(String.valueOf(5));
                }
                else {
                    cmdArray.add(String.valueOf(1));
                }
            }
            else {
                if (ltype == 6) {
                    ltype = 5;
                }
                cmdArray.add(String.valueOf(ltype));
                if (ltype == 1 && isDigitalk()) {
                    cmdArray.add("-o");
                    cmdArray.add("1");
                }
            }
            final String startparam2 = SipAdminBase.currentprop.getProperty("com.galvetix.sipadmin.startparam2");
            if (startparam2 != null && startparam2.trim().length() > 0) {
                final String[] ss = StringUtil.separateToArrayWithTrim(startparam2, " ");
                for (int i = 0; i < ss.length; ++i) {
                    cmdArray.add(ss[i]);
                }
            }
            final String[] cmdArray2 = new String[cmdArray.size()];
            cmdArray.toArray(cmdArray2);
            final Process p = rtime.exec(cmdArray2);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(StringUtil.join(cmdArray2, "\n"));
            }
            in = p.getInputStream();
            din = new BufferedReader(new InputStreamReader(in));
            String line = null;
            // Reads until a line starts with START_PROCESS_PREFIX or EXIT_PROCESS_PREFIX. End of
            // stream means the child finished without either; that is logged as a failed start and
            // leaves the status flags unchanged.
            do {
                if ((line = din.readLine()) == null) {
                    if (Dump.out.isDebugEnabled()) {
                        Dump.out.debug("SIP Server process: return null");
                    }
                    SystemLog.out.info(new StringBuffer().append(SystemLog.SIPSV_FAILED_TO_START).append(" ").toString());
                    return;
                }
                if (Dump.out.isDebugEnabled()) {
                    Dump.out.debug(new StringBuffer().append("--").append(line).toString());
                }
            } while (line != null && !line.startsWith(SipAdminBase.START_PROCESS_PREFIX) && !line.startsWith(SipAdminBase.EXIT_PROCESS_PREFIX));
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("SIP Server process:").append(line).toString());
            }
            if (line.startsWith(SipAdminBase.START_PROCESS_PREFIX)) {
                SipAdminBase.strReasonOfServerNotLive = "";
                SipAdminBase.bServerActive = true;
                SipAdminBase.bServerStatusError = false;
                SystemLog.out.info(new StringBuffer().append(SystemLog.SIPSV_STARTED).append(" - Version ").append(SipAdminBase.VER).toString());
                return;
            }
            // An exit line such as sv: exit-code=-104 yields -104 from the text after '='. That
            // shows EXITSTR_CANNOT_OPEN_PORT and logs the shorter _FORLOG text. Non-numeric text
            // is reported as other error, together with the raw value.
            SipAdminBase.bServerActive = false;
            SipAdminBase.bServerStatusError = true;
            final String exitString = StringUtil.getRight(line, "=").trim();
            int exitCode = 0;
            try {
                exitCode = Integer.parseInt(exitString);
            }
            catch (Exception e) {
                Dump.out.error("", e);
                SipAdminBase.strReasonOfServerNotLive = new StringBuffer().append(SystemLog.SIPSV_FAILED_TO_START).append(" ").append(SipAdminBase.EXITSTR_OTHER_ERROR).append(" (").append(exitString).append(")").toString();
                SystemLog.out.info(new StringBuffer().append(SystemLog.SIPSV_FAILED_TO_START).append(" - Version ").append(SipAdminBase.VER).append(" ").append(SipAdminBase.EXITSTR_OTHER_ERROR).append(" (").append(exitString).append(")").toString());
                return;
            }
            String logmsg = "";
            switch (exitCode) {
                case -102: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_CANNOT_OPEN_ENV;
                    logmsg = SipAdminBase.strReasonOfServerNotLive;
                    break;
                }
                case -101: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_BAD_PARAM_CMDLINE;
                    logmsg = SipAdminBase.strReasonOfServerNotLive;
                    break;
                }
                case -104: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_CANNOT_OPEN_PORT;
                    logmsg = SipAdminBase.EXITSTR_CANNOT_OPEN_PORT_FORLOG;
                    break;
                }
                case -103: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_CANNOT_OPEN_HOSTTBL;
                    logmsg = SipAdminBase.strReasonOfServerNotLive;
                    break;
                }
                case -105: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_CANNOT_OPEN_REG_DB;
                    logmsg = SipAdminBase.EXITSTR_CANNOT_OPEN_REG_DB_FORLOG;
                    break;
                }
                default: {
                    SipAdminBase.strReasonOfServerNotLive = SipAdminBase.EXITSTR_OTHER_ERROR;
                    logmsg = SipAdminBase.strReasonOfServerNotLive;
                    break;
                }
            }
            SystemLog.out.fatal(new StringBuffer().append(SystemLog.SIPSV_FAILED_TO_START).append(" - Version ").append(SipAdminBase.VER).append(" ").append(logmsg).append(" (").append(exitString).append(")").toString());
        }
        catch (Throwable t) {
            Dump.out.error("", t);
        }
        finally {
            // Closing the child's standard output ends only this reader; the child process is not
            // stopped by it.
            IOUtil.close(din);
            IOUtil.close(in);
        }
    }
    
    /**
     * Returns null on 200 OK. Otherwise it returns an error text: Not responding. when nothing
     * came back, the response code as a string, or the exception's message or class name.
     */
    protected String sendRegister(final String nickname, final String originalRequestURI, final long expire, final int q) throws Exception {
        return this.sendRegister(new RegisteredRecord(nickname, originalRequestURI, expire, q));
    }
    
    /**
     * Uses a fresh UDP socket on an ephemeral port, with the local interface that routes to the
     * server as the client address. The socket is closed in finally whether or not a reply
     * arrived.
     */
    private String sendRegister(final RegisteredRecord record) throws Exception {
        if (Dump.out.isDebugEnabled()) {
            Dump.out.debug(new StringBuffer().append("sendRegister : ").append(record.nameAlias).append(":").append(record.nameOriginal).append(":").append(record.urlAlias).append(":").append(record.urlOriginal).append(":").append(record.acceptpattern).append(":").append(record.requester).toString());
        }
        String err = null;
        DatagramSocket sockv = null;
        try {
            sockv = new DatagramSocket();
            final AddrPort serveraddr = new AddrPort(SipAdminBase.proxyaddress, SipAdminBase.serverlocalport);
            final AddrPort clientaddr = new AddrPort(com.galvetix.net.sip.util.Util.getLocalInterface(serveraddr.getInetAddr()), sockv.getLocalPort());
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("addr").append(serveraddr).append("'").append(clientaddr).toString());
            }
            final SIPpacket request = composeRegisterPacket(sockv, record, serveraddr, clientaddr);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new String(request.getData()));
            }
            final SIPpacket response = SIPpacketInvoke.invoke(sockv, serveraddr, request);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug((response == null) ? "null" : new StringBuffer().append("").append(response.responsecode).toString());
            }
            if (response == null) {
                err = "Not responding.";
            }
            else if (response.responsecode != SIPheader._200_OK) {
                err = String.valueOf(response.responsecode);
            }
        }
        catch (Exception e) {
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug("", e);
            }
            final String reason = e.getMessage();
            if (reason == null || reason.length() == 0) {
                err = e.getClass().getName();
            }
            else {
                err = reason;
            }
        }
        finally {
            if (sockv != null) {
                try {
                    sockv.close();
                }
                catch (Throwable t) {}
            }
        }
        return err;
    }
    
    /**
     * Builds the request line REGISTER sip:<server> SIP/2.0 with CSeq 1. From and To carry the
     * same alias URI, and From adds a tag made of the current millis and the packet hash. A record
     * without urlOriginal sends Contact: *, the SIP wildcard form.
     */
    private static SIPpacket composeRegisterPacket(final DatagramSocket sockv, final RegisteredRecord record, final AddrPort serveraddr, final AddrPort clientaddr) throws Exception {
        final SIPpacket packet = new SIPpacket();
        final StringBuffer requestLine = new StringBuffer();
        requestLine.append("REGISTER");
        requestLine.append(" ");
        requestLine.append("sip:");
        requestLine.append(serveraddr.toString());
        requestLine.append(" ");
        requestLine.append("SIP/2.0");
        packet.putRequestLine(requestLine.toString());
        packet.putCSeq(1L, "REGISTER");
        final StringBuffer tmp = new StringBuffer();
        if (record.nameAlias != null && record.nameAlias.length() > 0) {
            tmp.append("\"");
            tmp.append(record.nameAlias);
            tmp.append("\" ");
        }
        tmp.append("<");
        tmp.append(record.urlAlias);
        tmp.append(">");
        final String toStr = tmp.toString();
        tmp.append(";tag=");
        tmp.append(String.valueOf(System.currentTimeMillis()));
        tmp.append("-");
        tmp.append(packet.hashCode());
        packet.addValue("From", tmp.toString());
        packet.addValue("To", toStr);
        packet.callid = StrID.uniqID();
        packet.addValue("Call-ID", packet.callid);
        packet.addValue("Via", new StringBuffer().append("SIP/2.0/UDP ").append(clientaddr.inetAddr.getHostAddress()).append(":").append(sockv.getLocalPort()).toString());
        String contactStr;
        if (record.urlOriginal != null && record.urlOriginal.length() > 0) {
            final StringBuffer tmpcb = new StringBuffer();
            if (record.nameOriginal != null && record.nameOriginal.length() > 0) {
                tmpcb.append("\"");
                tmpcb.append(record.nameOriginal);
                tmpcb.append("\" ");
            }
            tmpcb.append("<");
            tmpcb.append(record.urlOriginal);
            tmpcb.append(">");
            // expires and q are appended only when acceptpattern lacks them, and q is
            // record.priority / 1000.0, so 500 gives q=0.5. Example: name n, URL sip:u@h, expires
            // 3600, priority 1000 and no pattern give "n" <sip:u@h>;expires=3600;q=1.0.
            if (record.acceptpattern == null || record.acceptpattern.indexOf("expires=") < 0) {
                tmpcb.append(";");
                tmpcb.append("expires=");
                tmpcb.append(record.expires);
            }
            if (record.acceptpattern == null || record.acceptpattern.indexOf("q=") < 0) {
                tmpcb.append(";");
                tmpcb.append("q=");
                tmpcb.append(record.priority / 1000.0);
            }
            if (record.acceptpattern != null && record.acceptpattern.length() > 0) {
                tmpcb.append(";");
                tmpcb.append(record.acceptpattern);
            }
            contactStr = tmpcb.toString();
        }
        else {
            contactStr = "*";
        }
        packet.addValue("Contact", contactStr);
        packet.addValue("Max-Forwards", String.valueOf(70));
        packet.addValue("Expires", String.valueOf(record.expires));
        packet.addValue("User-Agent", ProductInfo.getInfo());
        return packet;
    }
    
    /**
     * Idempotent through bInitDb; a failure clears the flag again so the next call retries.
     * registered.class defaults to RegisteredSqlDB, then runHsqlDatabase starts the embedded
     * server if needed before the three handles are opened. A failure to open the alias store
     * leaves dbAlias null without failing the whole call.
     */
    public static boolean initDatabase() {
        try {
            if (SipAdminBase.bInitDb) {
                return true;
            }
            SipAdminBase.bInitDb = true;
            final String s = SipAdminBase.currentprop.getProperty("registered.class");
            if (s == null || s.length() == 0) {
                SipAdminBase.currentprop.setProperty("registered.class", "com.galvetix.net.sip.sv.registrar.plugins.RegisteredSqlDB");
            }
            if (!runHsqlDatabase()) {
                // An earlier, more specific critical error is kept; the generic open error is set
                // and logged only when none is present.
                if (SipAdminBase.strCriticalError == null || SipAdminBase.strCriticalError.length() == 0) {
                    SipAdminBase.strCriticalError = SipAdminBase.STR_ERROR_DATABASE_OPEN;
                    SystemLog.out.fatal(SystemLog.DATABASE_OPEN_ERROR);
                }
                SipAdminBase.bInitDb = false;
                return false;
            }
            SipAdminBase.dbReg = new RegisteredSqlDB(SipAdminBase.currentprop);
            SipAdminBase.dbUsers = new SqlUserDir(SipAdminBase.currentprop);
            try {
                SipAdminBase.dbAlias = new SqlAliasDB(SipAdminBase.currentprop);
            }
            catch (Exception e3) {
                SipAdminBase.dbAlias = null;
            }
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug("open database!!");
            }
            try {
                // With the embedded server running, the stores are compacted right away and a
                // daily defrag is scheduled. Its first run is at dateUtil.toDate(now) plus one day
                // plus DEFRAG_HOUR hours, repeating every 86400000 ms. Because dtask is a single
                // TimerTask, it is scheduled only while timer is still null.
                if (SipAdminBase.processRegisteredHsql != null) {
                    defragdb(true);
                    if (SipAdminBase.timer == null) {
                        SipAdminBase.timer = new Timer();
                        final Date d = SipAdminBase.dateUtil.toDate(new Date());
                        final Date d2 = SipAdminBase.dateUtil.addDate(d, 1L);
                        final Date d3 = SipAdminBase.dateUtil.addHour(d2, SipAdminBase.DEFRAG_HOUR);
                        SipAdminBase.timer.scheduleAtFixedRate(SipAdminBase.dtask, d3, 86400000L);
                    }
                }
            }
            catch (Exception e) {
                SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.STR_ERR_UNKNOWN).append(":").append(Util.getStackString(e)).toString();
                Dump.out.error("", e);
            }
            try {
                if (SipAdminBase.processRegisteredHsql != null) {
                    // Renames the column desc to description in t_userdir on the embedded
                    // database. Any error, for example when the column was already renamed, is
                    // ignored, so this can run on every open.
                    SipAdminBase.dbUsers.execUpdate("ALTER TABLE t_userdir ALTER COLUMN desc RENAME TO description");
                }
            }
            catch (Exception ex2) {}
            return true;
        }
        catch (Exception e2) {
            // Any failure closes whatever was opened and clears bInitDb through closeDB.
            Dump.out.error("", e2);
            closeDB();
            return false;
        }
    }
    
    /**
     * A store counts as embedded when both its url and its driver are empty, or when its enabled
     * switch is not on. The checks run in the order registered, userdir, then alias for advanced
     * licenses. The first embedded store starts the single server, and later ones see
     * processRegisteredHsql already set. For example, an external registered DB with an embedded
     * userdir gives DEFRAG_REG false and DEFRAG_USER true.
     */
    private static boolean runHsqlDatabase() throws Exception {
        String userurl = SipAdminBase.currentprop.getProperty("registered.url", "").trim();
        String userdriver = SipAdminBase.currentprop.getProperty("registered.driver", "").trim();
        if (!SipAdminBase.currentprop.getProperty("registered.enabled", "on").equalsIgnoreCase("on")) {
            userurl = "";
            userdriver = "";
        }
        // A missing or non-numeric embedded.port becomes 0, which makes startHsqlDatabase omit the
        // -port argument.
        int hsqlport = 0;
        final String e_port = SipAdminBase.currentprop.getProperty("embedded.port");
        try {
            hsqlport = Integer.parseInt(e_port);
        }
        catch (NumberFormatException e) {
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("Invalid Embedded Port Number: ").append(e_port).toString());
            }
            hsqlport = 0;
        }
        if ((userurl == null || userurl.length() == 0) && (userdriver == null || userdriver.length() == 0)) {
            SipAdminBase.processRegisteredHsql = startHsqlDatabase("registered", hsqlport);
            if (SipAdminBase.processRegisteredHsql == null) {
                SipAdminBase.DEFRAG_REG = false;
                SipAdminBase.DEFRAG_USER = false;
                SipAdminBase.DEFRAG_ALIAS = false;
                return false;
            }
            SipAdminBase.DEFRAG_REG = true;
        }
        else {
            SipAdminBase.DEFRAG_REG = false;
        }
        userurl = SipAdminBase.currentprop.getProperty("userdir.url", "").trim();
        userdriver = SipAdminBase.currentprop.getProperty("userdir.driver", "").trim();
        if (!SipAdminBase.currentprop.getProperty("userdir.enabled", "on").equalsIgnoreCase("on")) {
            userurl = "";
            userdriver = "";
        }
        if (SipAdminBase.processRegisteredHsql == null) {
            if ((userurl == null || userurl.length() == 0) && (userdriver == null || userdriver.length() == 0)) {
                SipAdminBase.processRegisteredHsql = startHsqlDatabase("registered", hsqlport);
                if (SipAdminBase.processRegisteredHsql == null) {
                    SipAdminBase.DEFRAG_REG = false;
                    SipAdminBase.DEFRAG_USER = false;
                    SipAdminBase.DEFRAG_ALIAS = false;
                    return false;
                }
                SipAdminBase.DEFRAG_USER = true;
            }
            else {
                SipAdminBase.DEFRAG_USER = false;
            }
        }
        else {
            SipAdminBase.DEFRAG_USER = false;
        }
        if (isAdvanced()) {
            userurl = SipAdminBase.currentprop.getProperty("alias.url", "").trim();
            userdriver = SipAdminBase.currentprop.getProperty("alias.driver", "").trim();
            if (!SipAdminBase.currentprop.getProperty("alias.enabled", "on").equalsIgnoreCase("on")) {
                userurl = "";
                userdriver = "";
            }
            if (SipAdminBase.processRegisteredHsql == null) {
                if ((userurl == null || userurl.length() == 0) && (userdriver == null || userdriver.length() == 0)) {
                    SipAdminBase.processRegisteredHsql = startHsqlDatabase("registered", hsqlport);
                    if (SipAdminBase.processRegisteredHsql == null) {
                        SipAdminBase.DEFRAG_REG = false;
                        SipAdminBase.DEFRAG_USER = false;
                        SipAdminBase.DEFRAG_ALIAS = false;
                        return false;
                    }
                    SipAdminBase.DEFRAG_ALIAS = true;
                }
                else {
                    SipAdminBase.DEFRAG_ALIAS = false;
                }
            }
            else {
                SipAdminBase.DEFRAG_ALIAS = false;
            }
        }
        return true;
    }
    
    /**
     * Copies db to db_tmp before launching. Only after the server reports that it started is
     * db_tmp renamed to db_backup, replacing the old backup, so db_backup holds the files as they
     * were before the last successful start.
     */
    private static Process startHsqlDatabase(final String dbname, final int port) throws Exception {
        try {
            final String svworkdir = getServerRootDir();
            final File f = new File(new StringBuffer().append(svworkdir).append("/db").toString());
            final File f_tmp = new File(new StringBuffer().append(svworkdir).append("/db_tmp").toString());
            final File f_backup = new File(new StringBuffer().append(svworkdir).append("/db_backup").toString());
            // Any earlier db_tmp is deleted first so the copy starts from an empty target.
            FileUtil.deleteDirOrFile(f_tmp);
            FileUtil.copyFolderOrFile(f, f_tmp);
            final String osname = System.getProperty("os.name");
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(new StringBuffer().append("&&&&&&&&&&&&&  os.name=").append(osname).toString());
            }
            String classpathseparator = ":";
            if (osname.substring(0, Math.min(osname.length(), 3)).equalsIgnoreCase("Win")) {
                classpathseparator = ";";
            }
            final Runtime rtime = Runtime.getRuntime();
            final String javahome = System.getProperty("java.home", "");
            final ArrayList cmdArray = new ArrayList(10);
            cmdArray.add(new StringBuffer().append(javahome).append("/bin/java").toString());
            cmdArray.add("-Xrs");
            cmdArray.add("-classpath");
            cmdArray.add(getClassPathString(javahome, classpathseparator));
            final String startparam1 = SipAdminBase.currentprop.getProperty("com.galvetix.sipadmin.hsqldb.startparam1");
            if (startparam1 != null && startparam1.trim().length() > 0) {
                final String[] ss = StringUtil.separateToArrayWithTrim(startparam1, ' ');
                for (int i = 0; i < ss.length; ++i) {
                    cmdArray.add(ss[i]);
                }
            }
            cmdArray.add("org.hsqldb.Server");
            cmdArray.add("-database.0");
            cmdArray.add(new StringBuffer().append(svworkdir).append("/db/").append(dbname).toString());
            // one database for each name the clients use: registered, userdir, block, and the unnamed one for alias
            cmdArray.add("-dbname.0");
            cmdArray.add(dbname);
            // For dbname registered the arguments begin -database.0 <root>/db/registered -dbname.0
            // registered, followed by indices 1 to 3 for userdir, block and alias under <root>/db.
            final String[] others = { "userdir", "block", "alias" };
            for (int i = 0; i < others.length; ++i) {
                cmdArray.add("-database." + (i + 1));
                cmdArray.add(new StringBuffer().append(svworkdir).append("/db/").append(others[i]).toString());
                cmdArray.add("-dbname." + (i + 1));
                cmdArray.add(i < 2 ? others[i] : "");
            }
            if (port != 0) {
                cmdArray.add("-port");
                cmdArray.add(String.valueOf(port));
            }
            final String startparam2 = SipAdminBase.currentprop.getProperty("com.galvetix.sipadmin.hsqldb.startparam2");
            if (startparam2 != null && startparam2.trim().length() > 0) {
                final String[] ss = StringUtil.separateToArrayWithTrim(startparam2, " ");
                for (int i = 0; i < ss.length; ++i) {
                    cmdArray.add(ss[i]);
                }
            }
            final String[] cmdArray2 = new String[cmdArray.size()];
            cmdArray.toArray(cmdArray2);
            final Process p = rtime.exec(cmdArray2);
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(StringUtil.join(cmdArray2, "\n"));
            }
            InputStream in = null;
            DataInputStream din = null;
            try {
                in = p.getInputStream();
                din = new DataInputStream(in);
                String line = null;
                // Scans the child's output. A line containing Exception kills the child and
                // returns null; a line containing From command line means the server is up. End of
                // stream also kills the child and returns null.
                while ((line = din.readLine()) != null) {
                    if (Dump.out.isDebugEnabled()) {
                        Dump.out.debug(new StringBuffer().append("--").append(line).toString());
                    }
                    if (line.indexOf("Exception") >= 0) {
                        p.destroy();
                        return null;
                    }
                    if (line.indexOf("From command line") >= 0) {
                        Dump.out.info("hsql server start !!");
                        FileUtil.deleteDirOrFile(f_backup);
                        f_tmp.renameTo(f_backup);
                        return p;
                    }
                }
                if (Dump.out.isDebugEnabled()) {
                    Dump.out.debug("HSQLDB Server process: return null");
                }
                p.destroy();
            }
            finally {
                IOUtil.close(din);
                IOUtil.close(in);
            }
        }
        catch (Throwable t) {
            Dump.out.error("", t);
        }
        return null;
    }
    
    /**
     * PBX mode passes without checking. Otherwise the license file must exist, and its product id
     * must pass matchLicense.
     */
    public static boolean hasLicense() {
        if (SipAdminBase.bPbx) {
            return true;
        }
        if (SocketWrap.hasLicenseFile(getUserLicenseFilename())) {
            final String pid = SipAdminBase.sw.getProductID();
            Dump.out.debug(new StringBuffer().append("PID=").append(pid).toString());
            return matchLicense(pid);
        }
        return false;
    }
    
    /**
     * Both conditions must hold: the product id starts with OCD, and the product code is 10.
     */
    public static boolean isSipServerAllowed() {
        if (SipAdminBase.bPbx) {
            return true;
        }
        final String pid = SipAdminBase.sw.getProductID();
        if (!pid.startsWith(SipAdminBase.OCD)) {
            return false;
        }
        final String pcode = SipAdminBase.sw.getProduct();
        if (!pcode.equals("10")) {
            return false;
        }
        return true;
    }
    
    /**
     * A license result of 0 passes; anything else falls back to the grace period in licenseWait.
     */
    public static boolean isValid() {
        if (SipAdminBase.bPbx) {
            return true;
        }
        if (SipAdminBase.sw.getLResult() == 0) {
            return true;
        }
        return licenseWait();
    }
    
    public static boolean isAcademic() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isAcademic();
    }
    
    public static boolean isPersonal() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isPersonal();
    }
    
    public static boolean isStandard() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isStandard();
    }
    
    /**
     * In PBX mode, advanced features follow bAdvancedPBXOption instead of sw.
     */
    public static boolean isAdvanced() {
        if (SipAdminBase.bPbx) {
            return SipAdminBase.bAdvancedPBXOption;
        }
        return SipAdminBase.sw.isAdvanced();
    }
    
    /**
     * Heartbeat (HA) and mirroring are both gated on the advanced check.
     */
    public static boolean isEnabledHeartbeat() {
        return isAdvanced();
    }
    
    public static boolean isEnabledMirroring() {
        return isAdvanced();
    }
    
    public static boolean isGalvetix() {
        return SipAdminBase.OCD.equals("BR");
    }
    
    private static boolean isDigitalk() {
        return SipAdminBase.OCD.equals("DT");
    }
    
    /**
     * Returns -1 for advanced licenses or OCD DT, and 2 otherwise.
     */
    public static int maxDomains() {
        if (isAdvanced()) {
            return -1;
        }
        if (isDigitalk()) {
            return -1;
        }
        return 2;
    }
    
    public static boolean isEvalVersion() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isEvalVersion();
    }
    
    public static boolean isEvalAdvanced() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isEvalAdvanced();
    }
    
    public static boolean isTempLicense() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isTemporaryLicense();
    }
    
    public static String getFullProdName() {
        if (SipAdminBase.bPbx) {
            return "";
        }
        return SipAdminBase.sw.getFullProdName();
    }
    
    public static String getProdName() {
        if (SipAdminBase.bPbx) {
            return "";
        }
        return SipAdminBase.sw.getProdName();
    }
    
    public static String getModelName() {
        if (SipAdminBase.bPbx) {
            return "";
        }
        return SipAdminBase.sw.getModelName();
    }
    
    /**
     * PBX mode reports a fixed product id instead of asking sw.
     */
    public String getPID() {
        if (SipAdminBase.bPbx) {
            return "BR99999999999999";
        }
        return SipAdminBase.sw.getProductID();
    }
    
    public static boolean isMultiPbx() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isMultiPbx();
    }
    
    public static boolean isMs() {
        return SipAdminBase.OCD.equals("MS");
    }
    
    /**
     * Checks length only. AB12-3456-7890-1234 becomes 16 characters once the dashes are removed,
     * so it matches; an empty id fails at once.
     */
    protected static boolean matchLicense(final String pid) {
        if (pid.length() == 0) {
            return false;
        }
        final String match = StringUtil.replace(pid, "-", "");
        return match.length() >= 16;
    }
    
    public boolean forPbx() {
        return false;
    }
    
    /**
     * Loads the dial-plan variables (empty if the file is missing) and restores dialplan.tbl from
     * its _back copy when absent. It then strips the built-in rules by name, inserts a fresh {no
     * authorization} REGISTER rule, drops the first <share> rule and saves. On every start these
     * rules are rebuilt, replacing any edits made to them.
     */
    protected static void initDialPlan() {
        try {
            Properties prop = Util.loadPropertiesNullIfNotExist(getRuleVariablesPropFileName());
            if (prop == null) {
                prop = new Properties();
            }
            DialPlan.initPlanVals(prop);
            final String ruleFileName = getRuleFileName();
            final File file = new File(ruleFileName);
            if (!file.isFile()) {
                new File(getRuleBackupFileName()).renameTo(file);
            }
            final RuleTable table = new RuleTable(ruleFileName);
            final Vector v = table.getVector();
            for (int i = 0; i < v.size(); ++i) {
                final Rule rule = (Rule)v.get(i);
                if ("<management>".equals(rule.name)) {
                    // Decrementing i after each removal re-checks the element that slid into this
                    // slot, so adjacent matches are not skipped.
                    v.remove(i);
                    --i;
                }
                else if ("<no authoraization>".equals(rule.name)) {
                    v.remove(i);
                    --i;
                }
                else if ("<no authorization>".equals(rule.name)) {
                    v.remove(i);
                    --i;
                }
                else if ("{no authorization}".equals(rule.name)) {
                    v.remove(i);
                    --i;
                }
                else if ("<outbound>".equals(rule.name)) {
                    v.remove(i);
                    --i;
                }
            }
            // The new rule matches REGISTER requests from localhost whose user-agent starts with
            // SHP2, and skips authentication for them. It is inserted just before the trailing
            // RuleTable.defaultRules entries; for example, 10 rules with 2 defaults put it at
            // index 8.
            final RuleEx rule2 = new RuleEx(new String[] { "{no authorization}", new StringBuffer().append("$request=\"^REGISTER\";$localhost=true;user-agent=^").append(SipAdminBase.SHP2).toString(), "$action=register;$auth=false;&net.registrar.upper.allow=false", "" });
            v.add(v.size() - RuleTable.defaultRules.length, rule2);
            for (int j = 0; j < v.size(); ++j) {
                final Rule rule3 = (Rule)v.get(j);
                if (rule3.name.equals("<share>")) {
                    v.remove(j);
                    break;
                }
            }
            table.save(getRuleFileName());
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
    }
    
    /**
     * PBX mode returns LC_STD. Without a license, or with a product code other than 10, the result
     * is LC_EMPTY (-1). Model A0 gives LC_EVL, B0 LC_PSN, C0 LC_ACM, E0 LC_ADV, F0 LC_EVL_ADV, and
     * any other model LC_STD.
     */
    protected static short readLicenseType() {
        if (SipAdminBase.bPbx) {
            return SipAdminBase.LC_STD;
        }
        short ret = -1;
        try {
            if (hasLicense()) {
                final String code = SipAdminBase.sw.getModel();
                final String product = SipAdminBase.sw.getProduct();
                if (product.equals("10")) {
                    if (code.equals("A0")) {
                        ret = 2;
                    }
                    else if (code.equals("B0")) {
                        ret = 3;
                    }
                    else if (code.equals("C0")) {
                        ret = 4;
                    }
                    else if (code.equals("E0")) {
                        ret = 5;
                    }
                    else if (code.equals("F0")) {
                        ret = 6;
                    }
                    else {
                        ret = 1;
                    }
                }
            }
            return ret;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return ret;
        }
    }
    
    public boolean hasExpireDate() {
        if (SipAdminBase.bPbx) {
            return false;
        }
        return SipAdminBase.sw.hasExpireDate();
    }
    
    public static boolean isExpired() {
        return !SipAdminBase.bPbx && SipAdminBase.sw.isExpired();
    }
    
    /**
     * PBX mode reports 10000; negative counts are clamped to 0.
     */
    public static long getDaysLeft() {
        long ret = 0L;
        if (SipAdminBase.bPbx) {
            return 10000L;
        }
        ret = SipAdminBase.sw.getDaysLeft();
        if (ret < 0L) {
            ret = 0L;
        }
        return ret;
    }
    
    /**
     * Stores the string only after checkURString accepts it, together with the current time
     * encrypted as tr, and writes both through Util.saveProperties.
     */
    public static boolean setURString(final String urstring) {
        try {
            if (!checkURString(urstring)) {
                return false;
            }
            final Properties prop = new Properties();
            prop.setProperty("ur", urstring);
            prop.setProperty("tr", EasyCryptoUtil.enc(String.valueOf(System.currentTimeMillis())));
            Util.saveProperties(getURFileName(), prop, "");
            return true;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Needs both tr and ur in ur.properties. While tr plus the fixed offset in the condition is
     * later than now, the stored value is accepted. Otherwise it is validated again through
     * setURString, which also renews tr.
     */
    public static boolean checkInstalledURString() {
        try {
            final Properties urProp = Util.loadProperties(getURFileName());
            if (urProp == null) {
                return false;
            }
            final String tr = urProp.getProperty("tr");
            if (tr == null) {
                return false;
            }
            final String ur = urProp.getProperty("ur");
            if (ur == null) {
                return false;
            }
            final long time_uploaded_ur = Long.parseLong(EasyCryptoUtil.dec(tr));
            if (time_uploaded_ur + -1702967296L > System.currentTimeMillis()) {
                return true;
            }
            return setURString(ur);
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Expects at least three dash-separated numbers a-b-c. It accepts when a equals the sum of the
     * local address's octets plus 2b plus 3c: with an octet sum of 371, b=5 and c=2, a must be
     * 371+10+6 = 387, so 387-5-2 passes. Any parse error rejects.
     */
    public static boolean checkURString(final String urstring) {
        try {
            final String[] ss = StringUtil.separateToArray(urstring, '-');
            if (ss.length < 3) {
                Dump.out.error("setURString 1 ");
                return false;
            }
            final long u_info = Long.parseLong(ss[0]);
            final long ip_hashval = toLongIPAddrHash(getIP()) + Long.parseLong(ss[1]) * 2L + Long.parseLong(ss[2]) * 3L;
            return ip_hashval == u_info;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Plain sum of the dotted parts; for example, parts 10, 0, 0 and 5 give 15.
     */
    public static long toLongIPAddrHash(final String ipstring) {
        long sum = 0L;
        final String[] ss = StringUtil.separateToArray(ipstring, '.');
        for (int i = 0; i < ss.length; ++i) {
            sum += Long.parseLong(ss[i]);
        }
        return sum;
    }
    
    public static String getIP() {
        try {
            final InetAddress adr = InetAddress.getLocalHost();
            Dump.out.debug(adr.getHostAddress());
            return adr.getHostAddress();
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return "0.0.0.0";
        }
    }
    
    public boolean restoreUserDataAndLicenseFile() {
        return restoreUserDataAndLicenseFile(this.getSession());
    }
    
    /**
     * After restoring the files it invalidates any rollback process stored in the given session;
     * with a null session it only restores.
     */
    public static boolean restoreUserDataAndLicenseFile(final HttpSession session) {
        if (SipAdminBase.bPbx) {
            return true;
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final boolean result = restoreUserDataAndLicenseFileStatic();
            if (session == null) {
                return result;
            }
            final RollbackActivationProcess rollback = (RollbackActivationProcess)session.getAttribute("SIPSERVER^^^RollbackActivationProcess");
            if (rollback != null) {
                rollback.invalidate();
            }
            return result;
        }
    }
    
    /**
     * Each backup that exists replaces its current file by delete then rename, and sw rereads the
     * license afterwards. When both backups exist, the returned flag is the result of the later
     * rename; each failure is logged.
     */
    public static boolean restoreUserDataAndLicenseFileStatic() {
        if (SipAdminBase.bPbx) {
            return true;
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            SipAdminBase.tl = false;
            final File file_udf_old = new File(getBackupOfUserDataFilename());
            final File file_ulf_old = new File(getBackupOfUserLicenseFilename());
            boolean ok = true;
            if (file_udf_old.isFile()) {
                final File file_udf = new File(getUserDataFilename());
                file_udf.delete();
                ok = file_udf_old.renameTo(file_udf);
                if (!ok) {
                    Dump.out.error(new StringBuffer().append("Can not restore the UserDataFile ").append(getUserDataFilename()).toString());
                }
            }
            if (file_ulf_old.isFile()) {
                final File file_ulf = new File(getUserLicenseFilename());
                file_ulf.delete();
                ok = file_ulf_old.renameTo(file_ulf);
                if (!ok) {
                    Dump.out.error(new StringBuffer().append("Can not restore the UserLicenseFile ").append(getUserLicenseFilename()).toString());
                }
            }
            SipAdminBase.sw.readLicenseFile();
            return ok;
        }
    }
    
    /**
     * Writes a license file only when none exists. It contains fixed fields, the creation time and
     * an ExpireDate of dateUtil.addDate(today, SocketWrap.MSEXPIRE), encrypted with EasyCryptoUtil
     * and saved as UTF8.
     */
    protected boolean newUserDataFile2() {
        try {
            final File ulf = new File(getUserLicenseFilename());
            if (!ulf.isFile()) {
                String strulf = "";
                strulf = new StringBuffer().append(strulf).append("PID=MS42779245542837\n").toString();
                strulf = new StringBuffer().append(strulf).append("ProductCode=10\n").toString();
                strulf = new StringBuffer().append(strulf).append("ModelCode=D0\n").toString();
                strulf = new StringBuffer().append(strulf).append("MACADDR=999999999999\n").toString();
                strulf = new StringBuffer().append(strulf).append("Others=Ver=2.2\n").toString();
                final long now = System.currentTimeMillis();
                strulf = new StringBuffer().append(strulf).append("DateCreated=").append(String.valueOf(now)).append("\n").toString();
                final DateUtil dutil = DateUtil.getInstance();
                final Date nowdate = new Date(now);
                final Date today = dutil.toDate(nowdate);
                final Date datemsexpire = dutil.addDate(today, SocketWrap.MSEXPIRE);
                strulf = new StringBuffer().append(strulf).append("ExpireDate=").append(String.valueOf(datemsexpire.getTime())).append("\n").toString();
                final String strulf_enc = EasyCryptoUtil.enc(strulf);
                IOUtil.writeStringToFile(ulf, strulf_enc, "UTF8");
            }
            return true;
        }
        catch (IOException e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Moves the current user data and license files to their .bak names, and has SocketWrap.getUD
     * write a new data file for productid. Without overwrite, it refuses when a backup already
     * exists or a rename fails, moving the data file back if only the license move failed. With
     * overwrite, a failed rename is tolerated unless a backup is present and deleting the current
     * file also fails. Success means a non-empty new data file.
     */
    protected boolean newUserDataFile(final String productid, final boolean overwrite) throws IOException {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final File file_udf_old = new File(getBackupOfUserDataFilename());
            final File file_ulf_old = new File(getBackupOfUserLicenseFilename());
            Dump.out.debug(new StringBuffer().append("newUserDataFile 1 ").append(productid).toString());
            if ((file_udf_old.exists() || file_ulf_old.exists()) && !overwrite) {
                Dump.out.debug(new StringBuffer().append("newUserDataFile 2 ").append(productid).toString());
                return false;
            }
            SipAdminBase.prev_pid = SipAdminBase.sw.getProductID();
            final File file_udf = new File(getUserDataFilename());
            final File file_ulf = new File(getUserLicenseFilename());
            if (file_udf.isFile() && !file_udf.renameTo(file_udf_old)) {
                if (!overwrite) {
                    Dump.out.debug(new StringBuffer().append("newUserDataFile 4 ").append(productid).toString());
                    return false;
                }
                if (file_udf_old.isFile() && false == file_udf.delete()) {
                    Dump.out.debug(new StringBuffer().append("newUserDataFile 3 ").append(productid).toString());
                    return false;
                }
            }
            if (file_ulf.isFile() && !file_ulf.renameTo(file_ulf_old)) {
                if (!overwrite) {
                    Dump.out.debug(new StringBuffer().append("newUserDataFile 6 ").append(productid).toString());
                    file_udf_old.renameTo(file_udf);
                    return false;
                }
                if (file_ulf_old.isFile() && false == file_ulf.delete()) {
                    Dump.out.debug(new StringBuffer().append("newUserDataFile 5 ").append(productid).toString());
                    return false;
                }
            }
            if (!file_udf_old.isFile()) {
                SipAdminBase.initialinstall = true;
            }
            else {
                SipAdminBase.initialinstall = false;
            }
            Dump.out.debug(new StringBuffer().append("newUserDataFile 7 ").append(productid).toString());
            // The backup's timestamp goes into the session (0 when no backup exists, as
            // File.lastModified gives) so that workOnActivate can later confirm the same backup is
            // still in place. Any older rollback process is invalidated and replaced.
            this.setSessionValue("SIPSERVER^^LICENSE", String.valueOf(file_udf_old.lastModified()));
            final RollbackActivationProcess rollback_old = (RollbackActivationProcess)this.getSessionValue("SIPSERVER^^^RollbackActivationProcess");
            if (rollback_old != null) {
                rollback_old.invalidate();
            }
            this.setSessionValue("SIPSERVER^^^RollbackActivationProcess", new RollbackActivationProcess(file_udf_old.lastModified()));
            SocketWrap.getUD(productid, file_udf.getAbsolutePath());
            return file_udf.isFile() && file_udf.length() > 0L;
        }
    }
    
    /**
     * Both files move to .bak or neither does: if the license move fails, the data file is moved
     * back. A missing data file makes the first rename fail, and the result is false.
     */
    protected boolean backupFiles() {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            Dump.out.debug("backupFiles 1 ");
            final File file_udf = new File(getUserDataFilename());
            final File file_ulf = new File(getUserLicenseFilename());
            final File file_udf_old = new File(getBackupOfUserDataFilename());
            final File file_ulf_old = new File(getBackupOfUserLicenseFilename());
            if (!file_udf.renameTo(file_udf_old)) {
                return false;
            }
            if (!file_ulf.renameTo(file_ulf_old)) {
                file_udf_old.renameTo(file_udf);
                return false;
            }
            return true;
        }
    }
    
    /**
     * Copies the contents of the u directory over the web root, overwriting files; nothing happens
     * when that directory is absent.
     */
    private static void moveUpdateFiles() {
        final File fUpdate = new File(getUpdateTempDir());
        if (!fUpdate.isDirectory()) {
            return;
        }
        FileUtil.moveOverwriteFolderOrFile(fUpdate, new File(rootPath()));
    }
    
    /**
     * Confirms that the activation belongs to this session: the udf.bak timestamp must equal the
     * one newUserDataFile stored. A missing backup passes only on an initial install, and a
     * missing session value fails. An unparsable session value becomes 1 before the comparison.
     */
    protected boolean workOnActivate() {
        if (SipAdminBase.bPbx) {
            return false;
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final String sessionval = (String)this.getSessionValue("SIPSERVER^^LICENSE");
            if (sessionval == null) {
                Dump.out.debug("could not find Session date information. ");
                return false;
            }
            final File file_udf_old = new File(getBackupOfUserDataFilename());
            if (!file_udf_old.isFile()) {
                if (SipAdminBase.initialinstall) {
                    return true;
                }
                Dump.out.debug(new StringBuffer().append("could not find udf.bak file. ").append(file_udf_old.getAbsolutePath()).toString());
                return false;
            }
            else {
                final long lastmodified = file_udf_old.lastModified();
                return lastmodified == StringUtil.toLong(sessionval, 1L);
            }
        }
    }
    
    /**
     * Commits or undoes each file separately: when the new file exists its backup is deleted,
     * otherwise the backup is renamed back into place. The session's rollback process is
     * invalidated either way.
     */
    protected void removeLicenseBackupFile() {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final File file_udf = new File(getUserDataFilename());
            final File file_ulf = new File(getUserLicenseFilename());
            final File file_udf_old = new File(getBackupOfUserDataFilename());
            final File file_ulf_old = new File(getBackupOfUserLicenseFilename());
            if (file_udf.isFile()) {
                file_udf_old.delete();
            }
            else {
                file_udf_old.renameTo(file_udf);
            }
            if (file_ulf.isFile()) {
                file_ulf_old.delete();
            }
            else {
                file_ulf_old.renameTo(file_ulf);
            }
            final RollbackActivationProcess rollback_old = (RollbackActivationProcess)this.getSessionValue("SIPSERVER^^^RollbackActivationProcess");
            if (rollback_old != null) {
                rollback_old.invalidate();
            }
        }
    }
    
    /**
     * Checks in order that the license is present, the product is allowed, the license is valid or
     * within its grace period, and the license version is not older than the installed template.
     * The first failing check returns false.
     */
    protected static boolean checkLicense() throws IOException {
        if (!hasLicense()) {
            return false;
        }
        if (!isSipServerAllowed()) {
            return false;
        }
        if (!isValid()) {
            return false;
        }
        if (false == checkLicenseAndCurrentVersion()) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads c.properties from inside the uploaded archive waiting for activation; when there is no
     * such entry, the result is false.
     */
    protected boolean checkLicenseAndWarVersion() throws IOException {
        final String tmpl = UpdateUtil.getText(new File(getUploadFileNameWaitForActivating()), "WEB-INF/work/sv/tmpl/c.properties");
        if (tmpl == null) {
            return false;
        }
        return checkVersion(tmpl);
    }
    
    protected static boolean checkLicenseAndCurrentVersion() throws IOException {
        if (SipAdminBase.bPbx) {
            return true;
        }
        return checkVersion(IOUtil.readStringFromFile(new File(getCFileName()), "UTF8"));
    }
    
    /**
     * Compares the license version from sw with the template's decrypted VER part by part,
     * counting non-numeric parts as 0. It returns false only when the license is lower at the
     * first differing part: 2.3 against 2.4.1 gives false, 3.0 against 2.9 gives true, and 2.4
     * against 2.4.1 gives true because only the shorter length is compared. If either value is
     * missing, the result is true.
     */
    protected static boolean checkVersion(final String tmpl) throws IOException {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            Properties cfile = new Properties();
            cfile.load(new ByteArrayInputStream(tmpl.getBytes("UTF8")));
            String v = cfile.getProperty("VER");
            if (v != null) {
                v = EasyCryptoUtil.dec(v);
            }
            String cv = SipAdminBase.sw.getVer();
            if (cv == null || v == null) {
                Dump.out.debug(new StringBuffer().append("v:").append(cv).append("-").append(v).toString());
                return true;
            }
            final String[] cvary = StringUtil.separateToArrayWithTrim(cv, '.');
            final String[] vary = StringUtil.separateToArrayWithTrim(v, '.');
            for (int i = 0; i < Math.min(cvary.length, vary.length); ++i) {
                Dump.out.debug(new StringBuffer().append("CV:").append(cvary[i]).append("-").append(vary[i]).toString());
                if (StringUtil.toInt(cvary[i], 0) < StringUtil.toInt(vary[i], 0)) {
                    return false;
                }
                if (StringUtil.toInt(cvary[i], 0) > StringUtil.toInt(vary[i], 0)) {
                    return true;
                }
            }
            return true;
        }
    }
    
    /**
     * If udf2.dat already exists, nothing is changed and the result is true. Otherwise the current
     * data file, if any, is parked as udf2.dat and the backups are restored; the result says
     * whether a file was parked.
     */
    public boolean restoreCurrentLicenseAndUdfBackup() {
        final File file_udf = new File(getUserDataFilename());
        final File file_udf_2 = new File(getUserDataBackupFilenameForGetSignature());
        if (file_udf_2.isFile()) {
            return true;
        }
        if (file_udf.isFile()) {
            file_udf.renameTo(file_udf_2);
            restoreUserDataAndLicenseFile();
            return true;
        }
        restoreUserDataAndLicenseFile();
        return false;
    }
    
    /**
     * Acts only when domain.properties is missing: if net.registrar.multipledomain is on in
     * currentprop, it creates the file with onoff=on.
     */
    private static void initForDomainPropertiesIfNotExist() throws IOException {
        final File f = new File(getDomainPropertiesFileName());
        if (f.isFile()) {
            return;
        }
        if ("on".equals(SipAdminBase.currentprop.get("net.registrar.multipledomain"))) {
            final Properties prop = new Properties();
            prop.setProperty("onoff", "on");
            SipAdminBase.faccess.saveProperties(getDomainPropertiesFileName(), prop, "");
        }
    }
    
    /**
     * Derives sv_r.properties under the class lock from a fresh readProperties copy, which also
     * refreshes currentprop, proxyaddress and useAuthDb. Admin switches become the bit masks and
     * flags the server reads, tmp.* keys are dropped, and per-domain keys come from
     * domain.properties. userconfig.properties then overrides the result, and the mirroring
     * settings are applied last.
     */
    private static void makeRunningPropertiesFile() throws IOException {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final Properties orgprop = readProperties();
            // prop is a second clone, so orgprop keeps the original values, including the tmp.*
            // keys, for reads after the sweep below.
            final Properties prop = (Properties)orgprop.clone();
            // net.auth.policy in the running file is rebuilt from the policy2, policy3 and policy4
            // switches, replacing any stored value. For example, policy2 and policy4 on give
            // POLICY_DENY_DIFFER_USER_AS_TO | POLICY_DENY_DIFFER_USER_AS_FROM. The request mask is
            // built the same way from request_i, request_r and request_m.
            int policy_code2 = 0;
            policy_code2 |= ("on".equals(prop.getProperty("net.auth.policy2")) ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO : 0);
            policy_code2 |= ("on".equals(prop.getProperty("net.auth.policy3")) ? AuthPolicy.POLICY_DENY_NO_FQDN : 0);
            policy_code2 |= ("on".equals(prop.getProperty("net.auth.policy4")) ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM : 0);
            prop.setProperty("net.auth.policy", String.valueOf(policy_code2));
            int request_code = 0;
            request_code |= ("on".equals(prop.getProperty("net.auth.request_i")) ? AuthPolicy.REQUEST_INVITE : 0);
            request_code |= ("on".equals(prop.getProperty("net.auth.request_r")) ? AuthPolicy.REQUEST_REGISTER : 0);
            request_code |= ("on".equals(prop.getProperty("net.auth.request_m")) ? AuthPolicy.REQUEST_MESSAGE : 0);
            prop.setProperty("net.auth.request", String.valueOf(request_code));
            // allow and block both switch the filter on, with net.sip.ipfilter.allow set to true
            // or false. Any other value, including the default disable, switches it off.
            final String ipfiltertype = prop.getProperty("net.sip.ipfilter.type", "disable");
            if ("allow".equalsIgnoreCase(ipfiltertype)) {
                prop.setProperty("net.sip.ipfilter.allow", "true");
                prop.setProperty("net.sip.ipfilter", "true");
            }
            else if ("block".equalsIgnoreCase(ipfiltertype)) {
                prop.setProperty("net.sip.ipfilter.allow", "false");
                prop.setProperty("net.sip.ipfilter", "true");
            }
            else {
                prop.setProperty("net.sip.ipfilter", "false");
            }
            // The cache period is given in seconds and stored in milliseconds, so 600 becomes
            // 600000 and an unparsable value becomes 86400000. A period or size of 0 sets
            // net.portmap.cache.use to false.
            boolean use_cache = true;
            final String cacheperiod = prop.getProperty("sipadmin.net.portmap.cache.period.sec");
            if (cacheperiod != null) {
                final int cacheperiodsec = StringUtil.toInt(cacheperiod.trim(), 86400);
                prop.setProperty("net.portmap.cache.period", String.valueOf(cacheperiodsec * 1000));
                if (cacheperiodsec == 0) {
                    use_cache = false;
                }
            }
            final String cacheSize = prop.getProperty("net.portmap.cache.size");
            if (cacheSize != null) {
                final int cacheSizeValue = StringUtil.toInt(cacheSize.trim(), 24);
                if (cacheSizeValue == 0) {
                    use_cache = false;
                }
            }
            prop.setProperty("net.portmap.cache.use", String.valueOf(use_cache));
            // The UPnP timer period defaults to 30 s, stored as 30000 ms; a value of 0 disables
            // the timer instead of setting a period.
            final int timerperiod = StringUtil.toInt(prop.getProperty("sipadmin.net.upnp.timer.period.sec", "30").trim(), 30);
            if (timerperiod == 0) {
                prop.setProperty("net.upnp.timer.use", "false");
            }
            else {
                prop.setProperty("net.upnp.timer.use", "true");
                prop.setProperty("net.upnp.timer.period", String.valueOf(timerperiod * 1000));
            }
            for (int i = 0; i < SipAdminBase.PROPERTIES_KEY_FOR_WORK.length; ++i) {
                prop.remove(SipAdminBase.PROPERTIES_KEY_FOR_WORK[i]);
            }
            // The RADIUS settings are copied from orgprop before the tmp.* sweep below removes
            // their source keys. Ports default to 1812 and 1813 and the host to localhost, and the
            // shared secret is set only when non-empty.
            if (isAdvanced()) {
                final String radiusOnOff = prop.getProperty("tmp.radius.onoff", "off");
                if (radiusOnOff.equals("on")) {
                    prop.setProperty("net.usrdir.plugins", "plugin.radius.RadiusAuth");
                }
                prop.setProperty("radius.authport", orgprop.getProperty("tmp.radius.authport", "1812"));
                prop.setProperty("radius.acctport", orgprop.getProperty("tmp.radius.acctport", "1813"));
                prop.setProperty("radius.radiushost", orgprop.getProperty("tmp.radius.radiushost", "localhost"));
                final String shared_secret = orgprop.getProperty("tmp.radius.sharedsecret");
                if (shared_secret != null && shared_secret.length() > 0) {
                    prop.setProperty("radius.sharedsecret", shared_secret);
                }
            }
            // Every remaining tmp.* key is removed from the running copy; later steps read such
            // keys from orgprop.
            final Iterator it = prop.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry ent = (Map.Entry)it.next();
                final String key = (String)ent.getKey();
                if (key.startsWith("tmp.")) {
                    it.remove();
                }
            }
            // With TCP chosen for the upper registrar, ;transport=tcp is appended unless the URL
            // already contains it in any letter case; for example, sip:r becomes
            // sip:r;transport=tcp.
            if ("TCP".equals(orgprop.getProperty("tmp.net.registrar.upper.protocol"))) {
                final String sipTransport = ";transport=tcp";
                String upperurl = orgprop.getProperty("net.registrar.upper.url", "");
                final String upperurlC = upperurl.toLowerCase();
                if (upperurlC.indexOf(sipTransport) < 0) {
                    final StringBuffer succ = new StringBuffer();
                    succ.append(upperurl).append(sipTransport);
                    prop.setProperty("net.registrar.upper.url", succ.toString());
                }
            }
            // domain.properties with onoff true or on enables the domain list. Entries domain0,
            // domain1 and so on are read until the first missing name. Disabled entries are
            // skipped but the server numbering stays dense, so domain0 a, a disabled domain1 b and
            // domain2 c give net.net1.domain=a and net.net2.domain=c. Each enabled domain gets
            // realm, policy and request keys, and unset per-domain switches fall back to the
            // global ones. Message authentication is never requested per domain.
            final Properties multiprop = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
            if (multiprop != null) {
                final String onoff = ("true".equals(multiprop.getProperty("onoff", "false")) || "on".equals(multiprop.getProperty("onoff"))) ? "on" : "off";
                prop.setProperty("net.registrar.multipledomain", onoff);
                prop.setProperty("net.auth.multipledomain", onoff);
                int j = 1;
                final boolean is_on = "on".equals(onoff);
                if (is_on) {
                    int k = 0;
                    while (true) {
                        final String domainkey = new StringBuffer().append("domain").append(k).append(".").append("name").toString();
                        final String domain = multiprop.getProperty(domainkey);
                        if (domain == null || domain.length() == 0) {
                            break;
                        }
                        final String disabled = new StringBuffer().append("domain").append(k).append(".").append("disabled").toString();
                        final String disabledval = multiprop.getProperty(disabled, "false");
                        if (!StringUtil.toBoolean(disabledval, false)) {
                            prop.setProperty(new StringBuffer().append("net.net").append(j).append(".domain").toString(), domain);
                            ++j;
                            final String auth_domain_prefix = new StringBuffer().append("net.auth.").append(domain).append(".").toString();
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix).append("realm").toString(), multiprop.getProperty(new StringBuffer().append("domain").append(k).append(".").append("realm").toString(), ""));
                            final String ss_register_authuser = new StringBuffer().append("domain").append(k).append(".").append("register_authuser").toString();
                            final boolean register_on = "on".equals(multiprop.getProperty(ss_register_authuser, orgprop.getProperty("net.auth.policy2")));
                            final String ss_invite_authuser = new StringBuffer().append("domain").append(k).append(".").append("invite_authuser").toString();
                            final boolean invite_on = "on".equals(multiprop.getProperty(ss_invite_authuser, orgprop.getProperty("net.auth.policy4")));
                            final int domain_policy_code = (register_on ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO : 0) | (invite_on ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM : 0);
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix).append("policy").toString(), String.valueOf(domain_policy_code));
                            final String ss_request_i = new StringBuffer().append("domain").append(k).append(".").append("invite").toString();
                            final boolean request_i_on = "on".equals(multiprop.getProperty(ss_request_i, orgprop.getProperty("net.auth.request_i")));
                            final String ss_request_r = new StringBuffer().append("domain").append(k).append(".").append("register").toString();
                            final boolean request_r_on = "on".equals(multiprop.getProperty(ss_request_r, orgprop.getProperty("net.auth.request_r")));
                            final boolean request_m_on = false;
                            final int domain_request_code = (request_i_on ? AuthPolicy.REQUEST_INVITE : 0) | (request_r_on ? AuthPolicy.REQUEST_REGISTER : 0) | (request_m_on ? AuthPolicy.REQUEST_MESSAGE : 0);
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix).append("request").toString(), String.valueOf(domain_request_code));
                        }
                        ++k;
                    }
                }
            }
            // When alias.enabled is off or absent, the alias store is pointed at the embedded
            // HSQLDB on the loopback address, with :port appended only when embedded.port is
            // non-empty, using fixed embedded credentials.
            if ("off".equals(orgprop.getProperty("alias.enabled", "off"))) {
                String port = orgprop.getProperty("embedded.port", "").trim();
                if (port.length() > 0) {
                    port = new StringBuffer().append(":").append(port).toString();
                }
                prop.setProperty("alias.url", new StringBuffer().append("jdbc:hsqldb:hsql://127.0.0.1").append(port).toString());
                prop.setProperty("alias.driver", "org.hsqldb.jdbcDriver");
                prop.setProperty("alias.user", "sa");
                prop.setProperty("alias.password", "");
                Configuration.processPassword(prop, "alias");
            }
            // userconfig.properties is merged last, so its keys override everything computed above
            // except the mirroring adjustment.
            final Properties propUserConfig = faccess.loadPropertiesNullIfNotExist(getUserConfigPropertiesFileName());
            if (propUserConfig != null) {
                prop.putAll(propUserConfig);
            }
            // Mirroring is forced off without an advanced license. In PBX mode with mirroring on,
            // only REGISTER requests are mirrored.
            if (false == isEnabledMirroring()) {
                prop.setProperty("net.sip.mirroring.use", "false");
            }
            else if (SipAdminBase.bPbx && "true".equals(prop.getProperty("net.sip.mirroring.use"))) {
                prop.setProperty("net.sip.mirroring.pattern", "^REGISTER");
            }
            faccess.saveProperties(getRunningPropertiesFileName(), prop, "");
        }
    }
    
    /**
     * Refreshes only the domain part of sv_r.properties. It removes every net.netN.domain key and
     * the net.auth.<domain>.* keys of those domains, rebuilds them from domain.properties as
     * makeRunningPropertiesFile does, saves, and asks the running server to reload through
     * updateEnv. Here the per-domain defaults come from the running file itself, and the
     * multipledomain switches are left as they are.
     */
    protected void mergeRunningPropertiesAndDomainAndUpdate() throws IOException {
        if (SipAdminBase.ptDomain == null) {
            SipAdminBase.ptDomain = Pattern.compile("net\\.net.*\\.domain");
        }
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final Properties prop = SipAdminBase.faccess.loadPropertiesNullIfNotExist(getRunningPropertiesFileName());
            final ArrayList arylist = new ArrayList();
            final Iterator it = prop.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry ent = (Map.Entry)it.next();
                final String key = (String)ent.getKey();
                if (SipAdminBase.ptDomain.matcher(key).matches()) {
                    it.remove();
                    arylist.add((String)ent.getValue());
                }
            }
            for (int i = arylist.size() - 1; i >= 0; --i) {
                final String domain = (String)arylist.get(i);
                final String auth_domain_prefix = new StringBuffer().append("net.auth.").append(domain).append(".").toString();
                final Iterator it2 = prop.entrySet().iterator();
                while (it2.hasNext()) {
                    final Map.Entry ent2 = (Map.Entry)it2.next();
                    final String key2 = (String)ent2.getKey();
                    if (key2.startsWith(auth_domain_prefix)) {
                        it2.remove();
                    }
                }
            }
            final Properties multiprop = SipAdminBase.faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
            if (multiprop != null) {
                final String onoff = ("true".equals(multiprop.getProperty("onoff", "false")) || "on".equals(multiprop.getProperty("onoff"))) ? "on" : "off";
                int j = 1;
                final boolean is_on = "on".equals(onoff);
                if (is_on) {
                    int k = 0;
                    while (true) {
                        final String domainkey = new StringBuffer().append("domain").append(k).append(".").append("name").toString();
                        final String domain2 = multiprop.getProperty(domainkey);
                        if (domain2 == null || domain2.length() == 0) {
                            break;
                        }
                        final String disabled = new StringBuffer().append("domain").append(k).append(".").append("disabled").toString();
                        final String disabledval = multiprop.getProperty(disabled, "false");
                        if (!StringUtil.toBoolean(disabledval, false)) {
                            prop.setProperty(new StringBuffer().append("net.net").append(j).append(".domain").toString(), domain2);
                            ++j;
                            final String auth_domain_prefix2 = new StringBuffer().append("net.auth.").append(domain2).append(".").toString();
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix2).append("realm").toString(), multiprop.getProperty(new StringBuffer().append("domain").append(k).append(".").append("realm").toString(), ""));
                            final String ss_register_authuser = new StringBuffer().append("domain").append(k).append(".").append("register_authuser").toString();
                            final boolean register_on = "on".equals(multiprop.getProperty(ss_register_authuser, prop.getProperty("net.auth.policy2")));
                            final String ss_invite_authuser = new StringBuffer().append("domain").append(k).append(".").append("invite_authuser").toString();
                            final boolean invite_on = "on".equals(multiprop.getProperty(ss_invite_authuser, prop.getProperty("net.auth.policy4")));
                            final int domain_policy_code = (register_on ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_TO : 0) | (invite_on ? AuthPolicy.POLICY_DENY_DIFFER_USER_AS_FROM : 0);
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix2).append("policy").toString(), String.valueOf(domain_policy_code));
                            final String ss_request_i = new StringBuffer().append("domain").append(k).append(".").append("invite").toString();
                            final boolean request_i_on = "on".equals(multiprop.getProperty(ss_request_i, prop.getProperty("net.auth.request_i")));
                            final String ss_request_r = new StringBuffer().append("domain").append(k).append(".").append("register").toString();
                            final boolean request_r_on = "on".equals(multiprop.getProperty(ss_request_r, prop.getProperty("net.auth.request_r")));
                            final boolean request_m_on = false;
                            final int domain_request_code = (request_i_on ? AuthPolicy.REQUEST_INVITE : 0) | (request_r_on ? AuthPolicy.REQUEST_REGISTER : 0) | (request_m_on ? AuthPolicy.REQUEST_MESSAGE : 0);
                            prop.setProperty(new StringBuffer().append(auth_domain_prefix2).append("request").toString(), String.valueOf(domain_request_code));
                        }
                        ++k;
                    }
                }
            }
            faccess.saveProperties(getRunningPropertiesFileName(), prop, "");
            this.updateEnv();
        }
    }
    
    /**
     * Grace-period check that isValid uses when the license result is not 0; sdpadmin.ver 2
     * disables the grace. ur.properties keeps vv, the version the grace was granted for, and dd,
     * its deadline, both encrypted.
     */
    public static boolean licenseWait() {
        try {
            if ("2".equals(SipAdminBase.currentprop.get("sdpadmin.ver"))) {
                return false;
            }
            Properties prop = null;
            prop = faccess.loadPropertiesNullIfNotExist(getURFileName());
            if (prop == null) {
                prop = new Properties();
            }
            final String vv_enc = prop.getProperty("vv");
            String vv_str = null;
            String dd_str = null;
            final String dd_enc = prop.getProperty("dd");
            if (vv_enc != null) {
                try {
                    vv_str = EasyCryptoUtil.dec(vv_enc);
                    if (!OssProductInfo.VERSION.equals(vv_str)) {
                        vv_str = null;
                    }
                }
                catch (Exception e4) {
                    Dump.out.error("", e4);
                }
            }
            // For a new or changed version, a fresh deadline 7 to 34 days ahead is saved, computed
            // as (int)(7 + 28 * random). This call, however, answers only by the fixed YYYYMMDD
            // limit. When that limit has passed, the saved deadline is at once replaced by new
            // Date(15000L), which is already past, so later calls fail as well.
            if (vv_str == null) {
                prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
                prop.setProperty("dd", EasyCryptoUtil.enc(SipAdminBase.dateUtil.toYYYYMMDD(SipAdminBase.dateUtil.addDate(new Date(), (int)(7.0 + 28.0 * Math.random())))));
                faccess.saveProperties(getURFileName(), prop, "");
                boolean ret = false;
                final Date now = new Date();
                final Date limit = SipAdminBase.dateUtil.fromYYYYMMDD("20101002");
                ret = now.before(limit);
                if (!ret) {
                    prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
                    prop.setProperty("dd", EasyCryptoUtil.enc(SipAdminBase.dateUtil.toYYYYMMDD(new Date(15000L))));
                    faccess.saveProperties(getURFileName(), prop, "");
                }
                return ret;
            }
            // Version present but no deadline: the answer again depends only on the fixed limit,
            // and the past deadline is written when that limit has passed.
            if (dd_enc == null) {
                boolean ret2 = false;
                final Date now = new Date();
                final Date limit = SipAdminBase.dateUtil.fromYYYYMMDD("20101002");
                ret2 = now.before(limit);
                if (!ret2) {
                    prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
                    prop.setProperty("dd", EasyCryptoUtil.enc(SipAdminBase.dateUtil.toYYYYMMDD(new Date(15000L))));
                    faccess.saveProperties(getURFileName(), prop, "");
                }
                return ret2;
            }
            // Normal case: true while now is before the stored deadline. Once the deadline has
            // passed, it is replaced by the past one.
            dd_str = EasyCryptoUtil.dec(dd_enc);
            boolean ret3 = false;
            final Date now = new Date();
            final Date limit = SipAdminBase.dateUtil.fromYYYYMMDD(dd_str);
            ret3 = now.before(limit);
            if (!ret3) {
                prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
                prop.setProperty("dd", EasyCryptoUtil.enc(SipAdminBase.dateUtil.toYYYYMMDD(new Date(15000L))));
                faccess.saveProperties(getURFileName(), prop, "");
            }
            return ret3;
        }
        catch (Exception e3) {
            // Any error falls back to the fixed limit without writing anything.
            Dump.out.error("", e3);
            boolean ret4 = false;
            final Date now2 = new Date();
            final Date limit2 = SipAdminBase.dateUtil.fromYYYYMMDD("20101002");
            ret4 = now2.before(limit2);
            return ret4;
        }
    }
    
    /**
     * Rewrites sv.properties as the old contents merged with newprop, keeping the old file as the
     * backup. The old backup is deleted first, and a read error then returns before anything new
     * is written. currentprop is not updated here.
     */
    protected boolean updateConfig(final Properties newprop) {
        final File fileBackup = new File(getPropertiesBackupFileName());
        fileBackup.delete();
        Properties oldprop;
        try {
            oldprop = Util.loadProperties(getPropertiesFileName());
            new File(getPropertiesFileName()).renameTo(fileBackup);
        }
        catch (Exception e2) {
            Dump.out.error("", e2);
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_COPY_ERROR).append(getPropertiesBackupFileName()).toString();
            this.message = SipAdminBase.strCriticalError;
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getPropertiesFileName());
            oldprop.putAll(newprop);
            oldprop.store(out, SipAdminBase.PROPERTY_HEADER);
        }
        catch (Exception e) {
            Dump.out.error("", e);
            SipAdminBase.strCriticalError = new StringBuffer().append(SipAdminBase.CONFIG_FILE_WRITE_ERROR).append(getPropertiesFileName()).toString();
            this.message = SipAdminBase.strCriticalError;
            return false;
        }
        finally {
            IOUtil.flushAndClose(out);
        }
        return true;
    }
    
    /**
     * Overlays mirror_prop onto sv_r.properties, saves it, and asks the running server to reload
     * it.
     */
    protected void mergeRunningPropertiesAndMirrorAndUpdate(final Properties mirror_prop) throws IOException {
        Class lock;
        if (SipAdminBase.sipAdminBaseClass == null) {
            lock = (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase"));
        }
        else {
            lock = SipAdminBase.sipAdminBaseClass;
        }
        synchronized (lock) {
            final Properties prop = SipAdminBase.faccess.loadPropertiesNullIfNotExist(getRunningPropertiesFileName());
            prop.putAll(mirror_prop);
            SipAdminBase.faccess.saveProperties(getRunningPropertiesFileName(), prop, "");
            this.updateEnv();
        }
    }
    
    public static String getUserDataString(final String filename) {
        return new Base64Util().encode(filename);
    }
    
    public boolean putUserLicenseString(final String str) {
        final String filename = getUserLicenseFilename();
        return new Base64Util().decode(filename, str);
    }
    
    /**
     * The old temp file is deleted first, so a leftover file cannot count as success.
     */
    protected static boolean newAutoUserDataFile(final String productid) throws IOException {
        final String autoUdfFileName = getAutoUserDataFilename();
        final File tmpfile = new File(autoUdfFileName);
        tmpfile.delete();
        SocketWrap.getUD(productid, autoUdfFileName);
        return tmpfile.isFile() && tmpfile.length() > 0L;
    }
    
    /**
     * Clears seconds and milliseconds (Calendar fields 13 and 14), so 10:42:37.512 becomes
     * 10:42:00.000.
     */
    public static Date minuteclear(final Date datein) {
        final Calendar lCal = Calendar.getInstance(SipAdminBase.dateUtil.getLocale());
        lCal.setTime(datein);
        lCal.set(13, 0);
        lCal.set(14, 0);
        return lCal.getTime();
    }
    
    /**
     * In test mode a day lasts one minute, so the start of a day is the start of the current
     * minute.
     */
    public static Date beginningOfTheDay(final Date datein) {
        if (SipAdminBase.AUTOACTIVATE_TEST) {
            return minuteclear(datein);
        }
        return SipAdminBase.dateUtil.toDate(datein);
    }
    
    /**
     * Test mode shrinks a day to 60000 ms and an hour to 2500 ms. The interval, retry and
     * stop-after-failure values are then set to 10 days, 4 hours and 10 days. The schedule starts
     * only when sw says auto-activation is needed and checkLicense passes.
     */
    public static void initAutoActivate() {
        if (SipAdminBase.bPbx) {
            return;
        }
        if (SipAdminBase.AUTOACTIVATE_TEST) {
            SipAdminBase.ONE_DAY = 60000L;
            SipAdminBase.ONE_HOUR = 2500L;
            SipAdminBase.MSEC_OF_DAY_BRAKE_AUTOACTIVATE = 5L * SipAdminBase.ONE_HOUR;
            SipAdminBase.MSEC_BRAKE_AUTOACTIVATE = 1L * SipAdminBase.ONE_HOUR;
        }
        SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL = 10;
        SipAdminBase.HOURS_AUTOACTIVATE_RETRY_INTERVAL = 4;
        SipAdminBase.DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE = 10;
        if (false == SipAdminBase.sw.needsAutoActivation()) {
            return;
        }
        try {
            if (false == checkLicense()) {
                return;
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return;
        }
        startAutoActivate();
    }
    
    /**
     * Runs at most once, guarded by AUTOACTIVATE. If today is before the next due day, a task is
     * scheduled for that day plus the per-product time of day; otherwise activation runs right now
     * on this thread. With no recorded activation, getTimeLastActivate gives 0, so the due day
     * lies far in the past and activation runs immediately.
     */
    private static void startAutoActivate() {
        final Class lock;
        synchronized (lock = ((SipAdminBase.sipAdminBaseClass == null) ? (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase")) : SipAdminBase.sipAdminBaseClass)) {
            try {
                if (SipAdminBase.AUTOACTIVATE) {
                    return;
                }
                SipAdminBase.AUTOACTIVATE = true;
                SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE = getMsecOfDayAutoActivate(SipAdminBase.sw.getProductID());
                final Date next = getNextActivateDate();
                final Date today = beginningOfTheDay(new Date());
                if (today.before(next)) {
                    final TimerTaskToActivate task = new TimerTaskToActivate();
                    // The delay is clamped to the range from 0 to MSEC_OF_DAY_AUTOACITIVATE plus
                    // (interval + 1) days; with an interval of 10 that is the time of day plus
                    // 950400000 ms.
                    long milliSecondFromNow = next.getTime() + SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE - System.currentTimeMillis();
                    if (milliSecondFromNow < 0L) {
                        milliSecondFromNow = 0L;
                    }
                    if (milliSecondFromNow > SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1) * SipAdminBase.ONE_DAY) {
                        milliSecondFromNow = (long)(SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1.0) * SipAdminBase.ONE_DAY);
                    }
                    SipAdminBase.timerToActivate.schedule(task, milliSecondFromNow);
                    return;
                }
                autoActivate();
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
        }
    }
    
    /**
     * On success the status becomes ACTIVATED and the next run is scheduled with the same clamped
     * delay; the 3 s sleep then runs while the class lock is held. On failure the stop deadline
     * counts from the day of the first recorded failure. With 10 days and a first failure on day
     * F, date_stop is F + 11 days. Once today is after it, the status becomes STOPPED and the
     * server is stopped; before that the status is FAILED and a retry follows after the retry
     * interval.
     */
    public static void autoActivate() {
        final Class lock;
        synchronized (lock = ((SipAdminBase.sipAdminBaseClass == null) ? (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase")) : SipAdminBase.sipAdminBaseClass)) {
            try {
                final boolean success = autoactivate();
                if (success) {
                    SipAdminBase.autoactivation_status = 1;
                    SystemLog.out.info(SystemLog.LICENSE_AUTO_ACTIVATED);
                    SipAdminBase.dateStop = null;
                    final Date next = getNextActivateDate();
                    final TimerTaskToActivate task = new TimerTaskToActivate();
                    long milliSecondFromNow = next.getTime() + SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE - System.currentTimeMillis();
                    if (milliSecondFromNow < 0L) {
                        milliSecondFromNow = 0L;
                    }
                    if (milliSecondFromNow > SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1) * SipAdminBase.ONE_DAY) {
                        milliSecondFromNow = (long)(SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1.0) * SipAdminBase.ONE_DAY);
                    }
                    SipAdminBase.timerToActivate.schedule(task, milliSecondFromNow);
                    Thread.sleep(3000L);
                }
                else {
                    final long time_failed = getTimeActivationFailed();
                    final Date date_failed = beginningOfTheDay(new Date(time_failed));
                    final Date date_stop = new Date(date_failed.getTime() + (SipAdminBase.DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE + 1) * SipAdminBase.ONE_DAY);
                    final Date date_now = beginningOfTheDay(new Date());
                    if (date_now.after(date_stop)) {
                        SipAdminBase.dateStop = null;
                        SipAdminBase.autoactivation_status = 3;
                        stopByActivationFailure();
                    }
                    else {
                        SipAdminBase.dateStop = date_stop;
                        SipAdminBase.autoactivation_status = 2;
                        final TimerTaskToActivate task2 = new TimerTaskToActivate();
                        SipAdminBase.timerToActivate.schedule(task2, SipAdminBase.HOURS_AUTOACTIVATE_RETRY_INTERVAL * SipAdminBase.ONE_HOUR);
                    }
                }
            }
            catch (Exception e) {
                // Unexpected errors mark the status STOPPED, cancel the whole timer (dropping its
                // pending tasks), create a new timer and schedule a retry after the retry
                // interval.
                Dump.out.error("", e);
                SipAdminBase.autoactivation_status = 3;
                try {
                    SipAdminBase.timerToActivate.cancel();
                    SipAdminBase.timerToActivate = new Timer();
                    final TimerTaskToActivate task3 = new TimerTaskToActivate();
                    SipAdminBase.timerToActivate.schedule(task3, SipAdminBase.HOURS_AUTOACTIVATE_RETRY_INTERVAL * SipAdminBase.ONE_HOUR);
                }
                catch (Exception e2) {
                    Dump.out.error("", e2);
                }
            }
        }
    }
    
    /**
     * -2 means stopped and -1 means no failure is pending. Otherwise the result is the whole days
     * left before dateStop, truncated, so 2.7 days left gives 2. A FAILED status without a
     * deadline is treated as stopped and stops the server.
     */
    public static int getAutoActivationStatus() {
        if (SipAdminBase.autoactivation_status == 3) {
            return -2;
        }
        if (2 == SipAdminBase.autoactivation_status) {
            final Date date = SipAdminBase.dateStop;
            if (date == null) {
                SipAdminBase.autoactivation_status = 3;
                stopByActivationFailure();
                return -2;
            }
            return (int)((date.getTime() - System.currentTimeMillis()) / SipAdminBase.ONE_DAY);
        }
        else {
            return -1;
        }
    }
    
    /**
     * Posts to LMURL2 with operation auto and no extra fields.
     */
    protected static boolean autoactivate() {
        return autoactivate(SipAdminBase.LMURL2, "blicense.web.BLActivate", "auto", null);
    }
    
    /**
     * Stops the server without waiting when it is running, and logs the license stop in either
     * case.
     */
    private static void stopByActivationFailure() {
        try {
            if (isServerActive()) {
                stopServer(false);
            }
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
        SystemLog.out.fatal(SystemLog.LICENSE_STOP);
    }
    
    // Derives a per-product time of day for auto activation from the product id
    private static long getMsecOfDayAutoActivate(final String pid) {
        // Worked numbers with the default lengths: the low 24 bits of the hash over pid repeated
        // three times give r in [0, 1), since exactly 1.0 wraps to 0. The result is 79200000 * r +
        // 1800000 ms, and results above 5 hours get one more hour added. r = 0.5 gives 41400000,
        // then 45000000 ms (12.5 h), and no result lands after 5 h and up to 6 h.
        final StringBuffer s3 = new StringBuffer();
        for (int i = 0; i < 3; ++i) {
            s3.append(pid);
        }
        final int hash = s3.toString().hashCode() & 0xFFFFFF;
        final double ratio = hash / 1.6777215E7;
        double r;
        for (r = ratio; r >= 1.0; --r) {}
        long ret = (long)((SipAdminBase.ONE_DAY / 24L * 23L - SipAdminBase.MSEC_BRAKE_AUTOACTIVATE) * r);
        ret += SipAdminBase.ONE_HOUR / 2L;
        if (ret > SipAdminBase.MSEC_OF_DAY_BRAKE_AUTOACTIVATE) {
            ret += SipAdminBase.MSEC_BRAKE_AUTOACTIVATE;
        }
        return ret;
    }
    
    /**
     * Reloads only when the file's modification time differs from the cached one. A failed load
     * keeps the old cache and the old time, so the next call tries again.
     */
    public static synchronized Properties getCurrentUserConfigProperties() throws IOException {
        final long time = SipAdminBase.faccess.lastModified(getUserConfigPropertiesFileName());
        if (SipAdminBase.lastModifiedUserConfig == time) {
            return SipAdminBase.propUserConfig;
        }
        try {
            SipAdminBase.propUserConfig = SipAdminBase.faccess.loadPropertiesNullIfNotExist(getUserConfigPropertiesFileName());
            SipAdminBase.lastModifiedUserConfig = time;
        }
        catch (Exception e) {
            Dump.out.error("", e);
        }
        return SipAdminBase.propUserConfig;
    }
    
    /**
     * Start of the day of the last activation plus DAYS_AUTOACTIVATE_INTERVAL days, so a last
     * activation on day L with an interval of 10 gives L + 10.
     */
    public static synchronized Date getNextActivateDate() {
        final long lastactivate = getTimeLastActivate();
        final Date date_lastactivate = beginningOfTheDay(new Date(lastactivate));
        final Date next = new Date(date_lastactivate.getTime() + SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL * SipAdminBase.ONE_DAY);
        return next;
    }
    
    /**
     * Decrypts ut.dat and parses the part before the comma. A value in the future is clamped to
     * now, and a missing or unreadable file gives 0.
     */
    public static synchronized long getTimeLastActivate() {
        try {
            final String times_text = EasyCryptoUtil.dec(IOUtil.readStringFromFile(new File(getLicenseActivateTimeFile()), SipAdminBase.UT_ENCODE));
            final String time_activate_last_text = StringUtil.getLeft(times_text, ",");
            final long time_activate_last = Long.parseLong(time_activate_last_text);
            if (time_activate_last <= System.currentTimeMillis()) {
                return time_activate_last;
            }
            return System.currentTimeMillis();
        }
        catch (Exception e) {
            return 0L;
        }
    }
    
    /**
     * Reads the same file but parses the part after the comma; a future value is clamped to now,
     * and any error gives 0.
     */
    public static synchronized long getTimeActivationFailed() {
        try {
            final String times_text = EasyCryptoUtil.dec(IOUtil.readStringFromFile(new File(getLicenseActivateTimeFile()), SipAdminBase.UT_ENCODE));
            final String time_activate_fail_text = StringUtil.getRight(times_text, ",");
            final long time_activate_failed = Long.parseLong(time_activate_fail_text);
            if (time_activate_failed <= System.currentTimeMillis()) {
                return time_activate_failed;
            }
            return System.currentTimeMillis();
        }
        catch (Exception e) {
            return 0L;
        }
    }
    
    /**
     * Rewrites ut.dat with only the activation time, so any recorded failure time is dropped.
     */
    public static synchronized boolean setTimeLastActivate() {
        try {
            IOUtil.writeStringToFile(new File(getLicenseActivateTimeFile()), EasyCryptoUtil.enc(String.valueOf(System.currentTimeMillis())), SipAdminBase.UT_ENCODE);
            return true;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Keeps the last activation time and records now as the failure time.
     */
    public static synchronized boolean setTimeActivationFailed() {
        try {
            final long time_activate_last = getTimeLastActivate();
            final String str = new StringBuffer().append(String.valueOf(time_activate_last)).append(',').append(String.valueOf(System.currentTimeMillis())).toString();
            IOUtil.writeStringToFile(new File(getLicenseActivateTimeFile()), EasyCryptoUtil.enc(str), SipAdminBase.UT_ENCODE);
            return true;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Writes a failure time only when none is recorded, so the stop deadline counts from the
     * earliest recorded failure.
     */
    public static synchronized boolean setTimeActivationFailedIfFirstFail() {
        try {
            if (getTimeActivationFailed() > 0L) {
                return true;
            }
            final long time_activate_last = getTimeLastActivate();
            final String str = new StringBuffer().append(String.valueOf(time_activate_last)).append(',').append(String.valueOf(System.currentTimeMillis())).toString();
            IOUtil.writeStringToFile(new File(getLicenseActivateTimeFile()), EasyCryptoUtil.enc(str), SipAdminBase.UT_ENCODE);
            return true;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            return false;
        }
    }
    
    /**
     * Creates a temporary user data file, then POSTs bean, any prop entries (values URL-encoded,
     * keys as given), the encoded user data and operation, and saves the reply as a temporary
     * license. A second SocketWrap on the temp pair must read that license, report result 0 and
     * product 10, and find it is not temporary. The finally block records the success or first
     * failure in ut.dat and deletes both temp files, so the downloaded license is checked here but
     * not installed.
     */
    public static boolean autoactivate(final String u, final String bean, final String operation, final Properties prop) {
        Reader reader_from_server = null;
        Reader reader_to_file = null;
        InputStream in = null;
        boolean success = false;
        try {
            newAutoUserDataFile(SipAdminBase.sw.getProductID());
            final URL url = new URL(u);
            final HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
            urlCon.setConnectTimeout(SipAdminBase.HTTP_ACTIVATE_TIMEOUT);
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            final String agentname = ProductInfo.getProductName();
            if (agentname != null && agentname.length() > 0) {
                urlCon.setRequestProperty("User-Agent", agentname);
            }
            String param = new StringBuffer().append("bean=").append(bean).toString();
            if (prop != null) {
                for (final Map.Entry ent : prop.entrySet()) {
                    param = new StringBuffer().append(param).append("&").append(ent.getKey()).append("=").append(NetUtil.encodeURLParam((String)ent.getValue(), SipAdminBase.AUTOACTIVATE_ENCODE)).toString();
                }
            }
            param = new StringBuffer().append(param).append("&userdata=").append(NetUtil.encodeURLParam(getUserDataString(getAutoUserDataFilename()), SipAdminBase.AUTOACTIVATE_ENCODE)).toString();
            param = new StringBuffer().append(param).append("&operation=").append(operation).toString();
            // The body is encoded with AUTOACTIVATE_ENCODE, the same charset used for the
            // URL-encoded values.
            final byte[] data = param.getBytes(SipAdminBase.AUTOACTIVATE_ENCODE);
            final DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
            printout.write(data, 0, data.length);
            in = urlCon.getInputStream();
            // The reply is written unchanged to the temporary license path. An HTTP error status
            // makes getInputStream throw, and that lands in the catch as a failure.
            final File file = new File(getAutoUserLicenseFilename());
            IOUtil.writeToFile(file, in);
            final SocketWrap sw2 = new SocketWrap(getAutoUserDataFilename(), getAutoUserLicenseFilename());
            if (!sw2.readLicenseFile()) {
                SystemLog.out.error(new StringBuffer().append(SystemLog.LICENSE_INVALID).append(" (Bad License)").toString());
                return false;
            }
            if (sw2.getLResult() != 0) {
                SystemLog.out.error(new StringBuffer().append(SystemLog.LICENSE_INVALID).append(" (Bad License)").toString());
                return false;
            }
            if (true) {
                final String pcode2 = sw2.getProduct();
                if (!pcode2.equals("10")) {
                    SystemLog.out.error(new StringBuffer().append(SystemLog.LICENSE_INVALID).append(" (Product Code)").toString());
                    return false;
                }
            }
            // A temporary license in the reply is rejected.
            if (sw2.isTemporaryLicense()) {
                SystemLog.out.error(new StringBuffer().append(SystemLog.LICENSE_INVALID).append(" (MAC does not match)").toString());
                return false;
            }
            return success = true;
        }
        catch (Exception e) {
            Dump.out.error("", e);
            SystemLog.out.error(SystemLog.format(new StringBuffer().append(SystemLog.LICENSE_INVALID).append(" - ").append(Util.getStackString(e)).toString()));
            return false;
        }
        finally {
            if (success) {
                setTimeLastActivate();
            }
            else {
                setTimeActivationFailedIfFirstFail();
            }
            IOUtil.close(reader_to_file);
            IOUtil.close(reader_from_server);
            IOUtil.close(in);
            new File(getAutoUserDataFilename()).delete();
            new File(getAutoUserLicenseFilename()).delete();
        }
    }
    
    /**
     * Called with this class's own name, so it returns SipAdminBase's Class, the same monitor the
     * static synchronized methods use. A missing class surfaces as NoClassDefFoundError.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
        }
    }
    
    static {
        // Assignment order matters: ONE_DAY and ONE_HOUR are set before the MSEC_* fields that
        // multiply ONE_HOUR, and dtask and timerToActivate are each created once here at class
        // load.
        SipAdminBase.proxyaddress = "127.0.0.1";
        SipAdminBase.PDKEY = "FROG";
        SipAdminBase.WAITLOOPCOUNT_STARTSTOP = 2;
        SipAdminBase.SLEEP_STARTSTOP = 2000;
        SipAdminBase.EXIT_PROCESS_PREFIX = "sv: exit-code=";
        SipAdminBase.START_PROCESS_PREFIX = "sv: start-code=";
        SipAdminBase.EXITSTR_BAD_PARAM_CMDLINE = "Illegal State. ";
        SipAdminBase.EXITSTR_CANNOT_OPEN_ENV = "Can not open the environment file. ";
        SipAdminBase.EXITSTR_CANNOT_OPEN_HOSTTBL = "Can not open the host table. ";
        SipAdminBase.EXITSTR_CANNOT_OPEN_PORT = "Can not open the listening port. Try restarting the machine.";
        SipAdminBase.EXITSTR_CANNOT_OPEN_PORT_FORLOG = "Can not open the listening port.";
        SipAdminBase.EXITSTR_CANNOT_OPEN_REG_DB = "Can not open the registered-DB. Check entries under Configuration | Database, then try restarting SIP Server.";
        SipAdminBase.EXITSTR_CANNOT_OPEN_REG_DB_FORLOG = "Can not open the registered-DB.";
        SipAdminBase.EXITSTR_OTHER_ERROR = "Unknown error. ";
        SipAdminBase.ERROR_USER_REGISTRATION = "User registration error.";
        SipAdminBase.LMURL = "http://www.examplesoft.example/license/activate.php";
        SipAdminBase.LMURL2 = "http://www.examplesoft.example/license/autoactivate.php";
        SipAdminBase.bInit = false;
        SipAdminBase.bInitDb = false;
        SipAdminBase.bChangedDb = false;
        SipAdminBase.strCriticalError = "";
        SipAdminBase.strReasonOfServerNotLive = "";
        SipAdminBase.strPortNotReady = "Port not ready. Check firewall settings and conflicting applications, then restart machine.";
        SipAdminBase.DEFRAG_HOUR = 3;
        SipAdminBase.messageOneTime = null;
        SipAdminBase.currentprop = null;
        SipAdminBase.CONFIG_FILE_READ_ERROR = "Critical error has occurred! File read error:";
        SipAdminBase.CONFIG_FILE_COPY_ERROR = "Critical error has occurred! File copy error:";
        SipAdminBase.CONFIG_FILE_WRITE_ERROR = "Critical error has occurred! File write error:";
        SipAdminBase.DIALPLAN_FILE_WRITE_ERROR = "DialPlan file write error:";
        SipAdminBase.STR_ERR_SOCKET_TIMEOUT = "No response from SIP Server";
        SipAdminBase.STR_RESTART_AGAIN = "You need to restart the computer again for the update to take effect.<BR> This is necessary to complete the database update.";
        SipAdminBase.STR_FILE_WRITE_ERROR = "File write error.";
        SipAdminBase.PLS_RESTART = "Please restart the computer the SIP Server is installed on.";
        SipAdminBase.STR_ERR_UNKNOWN = "Unknown error ";
        SipAdminBase.STR_ERR_DB_ERROR = "Database error ";
        SipAdminBase.bServerActive = false;
        SipAdminBase.bServerStatusError = false;
        SipAdminBase.PROPERTY_HEADER = "SIP Server properties file";
        SipAdminBase.STR_ERROR_DATABASE_OPEN = "Can not open database. Go to Configuration | Database to change settings. Otherwise, try rebooting the machine.";
        SipAdminBase.dbReg = null;
        SipAdminBase.dbUsers = null;
        SipAdminBase.dbAlias = null;
        SipAdminBase.useAuthDb = true;
        SipAdminBase.lm = null;
        SipAdminBase.dateUtil = DateUtil.getInstance();
        SipAdminBase.processRegisteredHsql = null;
        SipAdminBase.STR_SESSION_ACTIVE = "session-active";
        SipAdminBase.STR_SESSION_INTERFACE = "interface";
        SipAdminBase.timer = null;
        SipAdminBase.dtask = new DefragTimerTask();
        // The defrag flags start true and are settled by runHsqlDatabase on the first database
        // open.
        SipAdminBase.DEFRAG_REG = true;
        SipAdminBase.DEFRAG_USER = true;
        SipAdminBase.DEFRAG_ALIAS = true;
        SipAdminBase.fTempDir = null;
        SipAdminBase.ACTIVATE_FILENAME = "a.tmp";
        SipAdminBase.bPbx = false;
        SipAdminBase.bAdvancedPBXOption = false;
        SipAdminBase.startauto = true;
        SipAdminBase.tl = false;
        SipAdminBase.initialinstall = false;
        SipAdminBase.ADD_PREFER_IPV4 = true;
        SipAdminBase.CLEAR_INTERFACE_WHEN_UPNP_ENABLE = false;
        SipAdminBase.SAXA = false;
        SipAdminBase.SAXASMALL = false;
        SipAdminBase.MAX_AUTH_USER = -1;
        updateLock = new Object();
        SipAdminBase.ttStop = null;
        SipAdminBase.TEST = false;
        SipAdminBase.haman = null;
        SipAdminBase.haOut = null;
        SipAdminBase.licensetype = 0;
        SipAdminBase.installtime = 0L;
        SipAdminBase.prev_pid = "";
        PROPERTIES_KEY_FOR_WORK = new String[] { "sipadmin.net.upnp.timer.period.sec", "sipadmin.net.portmap.cache.period.sec" };
        SipAdminBase.ptDomain = null;
        SipAdminBase.HTTP_ACTIVATE_TIMEOUT = 120000;
        SipAdminBase.ONE_DAY = 86400000L;
        SipAdminBase.ONE_HOUR = 3600000L;
        SipAdminBase.AUTOACTIVATE_TEST = false;
        SipAdminBase.timerToActivate = new Timer();
        SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL = 30;
        SipAdminBase.HOURS_AUTOACTIVATE_RETRY_INTERVAL = 8;
        SipAdminBase.DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE = 60;
        SipAdminBase.MSEC_OF_DAY_BRAKE_AUTOACTIVATE = 5L * SipAdminBase.ONE_HOUR;
        SipAdminBase.MSEC_BRAKE_AUTOACTIVATE = 1L * SipAdminBase.ONE_HOUR;
        SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE = -1L;
        SipAdminBase.AUTOACTIVATE = false;
        SipAdminBase.UT_ENCODE = "UTF8";
        SipAdminBase.autoactivation_status = 0;
        SipAdminBase.dateStop = null;
        SipAdminBase.AUTOACTIVATE_ENCODE = "UTF8";
    }
    
    /**
     * HA hook registered in initApp. On a switch to primary it logs to the HA stream and sends the
     * role-change command with argument 0. Each println holds the stream's lock, so these lines do
     * not interleave with other writers that lock it. Errors from sendCommand propagate to the
     * caller.
     */
    public static class ToPrimary implements HaActionToPrimary.ToPrimaryInterface
    {
        public void switchToPrimary(final Properties propFor, final PrintStream out) throws Exception {
            synchronized (out) {
                out.println("SIP Server switches to primary.");
            }
            final String response = SipAdminBase.sendCommand("chnagerole", "0");
            synchronized (out) {
                out.println(response);
            }
        }
    }
    
    /**
     * Evaluation stop: if the server is running it is stopped without waiting and messageOneTime
     * is set; nothing happens when the server is already down.
     */
    static class StopTimer extends TimerTask
    {
        public void run() {
            if (SipAdminBase.isServerActive()) {
                SipAdminBase.stopServer(false);
                SipAdminBase.messageOneTime = "Thank you for trying this Examplesoft product!\r\nPlease note that this trial version will stop intermittently like this until you upgrade to the full license. By restarting the SIP server, you should be able to go back to the trial again. If you wish to continue using SIP server without additional stoppages, please upgrade your evaluation version. For details, please visit http://wiki.examplesoft.example/wiki/sip-server-eval-info.\r\nThank you!";
            }
        }
    }
    
    /**
     * On JVM exit: stops the server, compacts the embedded stores without purging expired
     * registrations, and kills the HSQLDB child. Unlike shutdownHsqlServer, no SHUTDOWN COMPACT is
     * sent.
     */
    static class ShutdownHook extends Thread
    {
        public void run() {
            try {
                SipAdminBase.stopServer(false);
            }
            catch (Exception e) {
                Dump.out.error("", e);
            }
            if (SipAdminBase.processRegisteredHsql != null) {
                try {
                    defragdb(false);
                    SipAdminBase.processRegisteredHsql.destroy();
                }
                catch (Exception e) {
                    Dump.out.error("", e);
                }
            }
            if (!SipAdminBase.bPbx) {
                SystemLog.out.info(SystemLog.WEBSERVER_TERMINATED);
            }
        }
    }
    
    /**
     * Daily task: a full defrag with an expiry purge when the embedded server runs. Otherwise only
     * expired registrations are removed, and a null dbReg ends in the catch and is logged.
     */
    static class DefragTimerTask extends TimerTask
    {
        public void run() {
            if (SipAdminBase.processRegisteredHsql != null) {
                defragdb(true);
            }
            else {
                try {
                    SipAdminBase.dbReg.removeExpires();
                }
                catch (Exception e) {
                    Dump.out.error("", e);
                }
            }
        }
    }
    
    /**
     * If the next due day has not come and the status is not FAILED, a new task is scheduled with
     * the same clamped delay, and this run ends after a 3 s pause under the lock. A FAILED status
     * or a reached due day runs autoActivate, so during a failure each firing retries regardless
     * of the due day.
     */
    static class TimerTaskToActivate extends TimerTask
    {
        public void run() {
            final Class lock;
            synchronized (lock = ((SipAdminBase.sipAdminBaseClass == null) ? (SipAdminBase.sipAdminBaseClass = classForName("com.galvetix.sipadmin.SipAdminBase")) : SipAdminBase.sipAdminBaseClass)) {
                final Date next = getNextActivateDate();
                final Date today = beginningOfTheDay(new Date());
                if (today.before(next) && 2 != SipAdminBase.autoactivation_status) {
                    long milliSecondFromNow = next.getTime() + SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE - System.currentTimeMillis();
                    if (milliSecondFromNow < 0L) {
                        milliSecondFromNow = 0L;
                    }
                    if (milliSecondFromNow > SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1) * SipAdminBase.ONE_DAY) {
                        milliSecondFromNow = (long)(SipAdminBase.MSEC_OF_DAY_AUTOACITIVATE + (SipAdminBase.DAYS_AUTOACTIVATE_INTERVAL + 1.0) * SipAdminBase.ONE_DAY);
                    }
                    final TimerTaskToActivate task = new TimerTaskToActivate();
                    SipAdminBase.timerToActivate.schedule(task, milliSecondFromNow);
                    try {
                        Thread.sleep(3000L);
                    }
                    catch (Exception ex) {}
                }
                else {
                    SipAdminBase.autoActivate();
                }
            }
        }
    }
}
