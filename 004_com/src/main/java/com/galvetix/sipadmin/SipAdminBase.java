/*
 * Shared static state and helpers behind the web admin pages of a SIP server. The class loads and
 * normalizes the properties files, launches the SIP server and an embedded HSQLDB server as child
 * JVM processes, and sends management commands to the running SIP server over UDP. initApp fixes
 * the startup order: the optional config.properties, then initProperties, temp and update folders,
 * license reading, admin password, dial plan, bind address and port, the log manager, the
 * databases, the shutdown hook and an optional auto start. The parsed properties, the management
 * address and port, the three database handles and the bServerActive/bServerStatusError pair are
 * static, so every page bean shares them; most changes to them synchronize on the class object.
 * The license activation helpers move the user data and license files to .bak backups and back
 * again, and track the pending rollback in the HTTP session.
 */
package com.galvetix.sipadmin;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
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
import com.galvetix.sipadmin.web.Login;
import com.galvetix.sipadmin.web.RuleEx;
import com.galvetix.sipadmin.web.SessionListFilter;
import com.galvetix.str.StrID;
import com.galvetix.util.DateUtil;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.FileUtil;
import com.galvetix.util.HtmlUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.PropertiesFileSafeAccess;
import com.galvetix.util.PropertiesUtil;
import com.galvetix.util.ReflectUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.util.Util;
import com.galvetix.util.project.UpdateUtil;
import com.galvetix.web.ParamUtil;
import com.galvetix.web.ScopeBean;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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
   * These values reach faccess below only when the class is initialized, because that static
   * initializer runs in textual order right after them; assigning them later, for example through
   * the reflective loader in initApp, does not change faccess.
   */
  public static long WAIT_PROPERTIES_READ_WRITE = 5000; // 5sec
  public static long REMOVE_PREVIOUS_LOCKFILE = 2000; // 2sec
  public static int PROPERTIES_ACCESS_INTERVAL = 200; // 200msec
  public static boolean PROPERTIES_RW_FORCE = true;
  public static boolean FORCE_TIME_HIGH_RESULUTION_ON_WINDOWS = true;

  /**
   * Shared helper for reading and writing properties files, with wait time, lock file removal
   * delay and retry interval taken from the three constants above. Most file access in this class
   * goes through it.
   */
  public final static PropertiesFileSafeAccess faccess =
      new PropertiesFileSafeAccess(WAIT_PROPERTIES_READ_WRITE, REMOVE_PREVIOUS_LOCKFILE, PROPERTIES_ACCESS_INTERVAL);

  /**
   * Product strings filled by initProperties from the template c.properties, each value decrypted
   * with EasyCryptoUtil. SHP2 keeps its initializer only until initProperties runs; it becomes
   * null there when the template has no non-blank SHP2 entry. initDialPlan later embeds it in a
   * rule condition.
   */
  public static String PDT;
  public static String PN;
  public static String CRT;
  public static String WST;
  public static String OCD;
  public static String VER;
  public static String SHP;
  public static String SHP2 = "Sipvendor";

  /**
   * Target address for management packets and REGISTER requests to the SIP server. initApp
   * replaces it with net.bind.interface when that name resolves; otherwise it stays the loopback
   * address.
   */
  private static String proxyaddress = "127.0.0.1";
  public static String PDKEY = "FROG";

  public static int WAITLOOPCOUNT_STARTSTOP = 2;
  public static int SLEEP_STARTSTOP = 2000;

  /**
   * execSipServerSub reads the child's output until a line begins with one of these prefixes. For
   * the exit prefix, the text after '=' is parsed as a status code, as in "sv: exit-code=-104".
   */
  public static String EXIT_PROCESS_PREFIX = "sv: exit-code=";
  public static String START_PROCESS_PREFIX = "sv: start-code=";
  /**
   * execSipServerSub maps exit codes to these texts: -101 command line, -102 environment file,
   * -103 host table, -104 port (with a shorter _FORLOG text for the log), -105 registered DB (also
   * with a _FORLOG text), and any other code to EXITSTR_OTHER_ERROR.
   */
  public static String EXITSTR_BAD_PARAM_CMDLINE = "Illegal State. ";
  public static String EXITSTR_CANNOT_OPEN_ENV = "Can not open the environment file. ";
  public static String EXITSTR_CANNOT_OPEN_HOSTTBL = "Can not open the host table. ";
  public static String EXITSTR_CANNOT_OPEN_PORT = "Can not open the listening port. Try restarting the machine.";
  public static String EXITSTR_CANNOT_OPEN_PORT_FORLOG = "Can not open the listening port.";
  public static String EXITSTR_CANNOT_OPEN_REG_DB =
      "Can not open the registered-DB. Check entries under Configuration | Database, then try restarting SIP Server.";
  public static String EXITSTR_CANNOT_OPEN_REG_DB_FORLOG = "Can not open the registered-DB.";
  public static String EXITSTR_OTHER_ERROR = "Unknown error. ";
  public static String ERROR_USER_REGISTRATION = "User registration error.";

  public static String LMURL = "http://www.vendor.example/license/activate.php";

  /**
   * bInit makes initApp a one-shot per class loader. bInitDb makes initDatabase skip the work
   * while the databases are open; closeDB clears it. bChangedDb asks startServer and stopServer to
   * close the databases so the next initDatabase reopens them with new settings.
   */
  private static boolean bInit = false;
  public static boolean bInitDb = false;
  public static boolean bChangedDb = false;

  /**
   * Set by initProperties, initApp and initDatabase when startup fails. initDatabase writes its
   * own message only while this is still empty, so an earlier configuration error is kept in that
   * case.
   */
  public static String strCriticalError =
      ""; // config file read error, database open error or other application errors

  public static String strReasonOfServerNotLive = "";
  public static String strPortNotReady = "Port not ready. Check firewall settings and conflicting applications, then restart machine.";

  /**
   * initDatabase schedules the first defrag run at the day after today, as returned by
   * dateUtil.toDate, plus this many hours.
   */
  public static int DEFRAG_HOUR = 3; // daily defrag hour {0..23}
  public static final int EVL_EXPIRE_DAYS = 30;

  public int topic_number = 0;

  public static final int TOPIC_UNKNOWN = 0;
  public static final int TOPIC_INVOKER = 10;
  public static final int TOPIC_CONFIGURATION_SYSTEM = 20;
  public static final int TOPIC_CONFIGURATION_GENERAL = 22;
  public static final int TOPIC_CONFIGURATION_RTP = 24;
  public static final int TOPIC_CONFIGURATION_DATABASE = 26;
  public static final int TOPIC_CONFIGURATION_PASSWORD = 28;
  public static final int TOPIC_CONFIGURATION_DOMAINS = 29;
  public static final int TOPIC_CONFIGURATION_ADVANCED = 27;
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

  public String message = "";
  /**
   * In-memory copy of sv.properties. initProperties, addProperties and readProperties each replace
   * it with a freshly loaded object. sendCommand and ping throw IllegalStateException while it is
   * null.
   */
  public static Properties currentprop = null;
  /**
   * UDP port of the SIP server, used for management commands, join and REGISTER. initApp and
   * execSipServer take it from net.sip.port.local, falling back to 5060.
   */
  protected static int serverlocalport = 0;

  public static final String STR_SCOPE = "sipadmin";
  public static final String LICENSE_SCOPE = "^^^^osslicense";

  public static String CONFIG_FILE_READ_ERROR = "Critical error has occurred! File read error:";
  public static String CONFIG_FILE_COPY_ERROR = "Critical error has occurred! File copy error:";
  public static String CONFIG_FILE_WRITE_ERROR = "Critical error has occurred! File write error:";
  public static String DIALPLAN_FILE_WRITE_ERROR = "DialPlan file write error:";

  public static String STR_ERR_SOCKET_TIMEOUT = "No response from SIP Server";
  public static String STR_RESTART_AGAIN = "You need to restart the computer again for the update to take effect.<BR> This is necessary to complete the database update.";
  public static String STR_FILE_WRITE_ERROR = "File write error.";
  public static String STR_ERR_UNKNOWN = "Unknown error ";
  public static String STR_ERR_DB_ERROR = "Database error ";

  public static boolean bServerActive = false;
  public static boolean bServerStatusError = false;

  public static String PROPERTY_HEADER = "SIP Server properties file";
  public static String STR_ERROR_DATABASE_OPEN =
      "Can not open database. Go to Configuration | Database to change settings. Otherwise, try rebooting the machine.";

  public static RegisteredSqlDB dbReg = null;
  protected static SqlUserDir dbUsers = null;
  protected static SqlAliasDB dbAlias = null;

  /**
   * Set by readProperties from the user directory plugin settings; see the priority order
   * described there.
   */
  protected static boolean useAuthDb = true;

  protected static LogManager lm = null;

  protected static DateUtil dateUtil = DateUtil.getInstance();

  /**
   * Handle of the embedded HSQLDB child process. A non-null value means this admin started the
   * database server itself, which is the condition for defragmenting, for the daily timer, for
   * SHUTDOWN COMPACT and for the column rename in initDatabase.
   */
  protected static Process processRegisteredHsql = null;

  public static String STR_SESSION_ACTIVE = "session-active";
  public static String STR_SESSION_INTERFACE = "interface";

  /**
   * One timer and one task instance. initDatabase creates the timer only while it is null, so the
   * task is scheduled at most once; a java.util.TimerTask cannot be scheduled a second time.
   */
  private static Timer timer = null;
  private static DefragTimerTask dtask = new DefragTimerTask();
  /**
   * Offset added to the decrypted timestamp in checkInstalledURString; the stored string counts as
   * current only while the sum is later than the present time.
   */
  private final static long CHECK_IPADDRESS = -1702967296L;

  /**
   * Set by runHsqlDatabase to mark which database triggered the start of the embedded server;
   * defragdb and shutdownHsqlServer act only on flagged databases. closeDB clears all three.
   */
  public static boolean DEFRAG_REG = true;
  public static boolean DEFRAG_USER = true;
  public static boolean DEFRAG_ALIAS = true;

  /**
   * Emptied by initApp at each startup and handed to ParamUtil as the upload directory, so
   * temporary uploads do not survive a restart.
   */
  public static File fTempDir = null;

  /**
   * SESSIONKEY_DATE_LICENSE_BACKUP holds the modification time of the user data backup as a
   * decimal string; SESSIONKEY_ROLLBACK_ACTIVATION holds the RollbackActivationProcess of the
   * activation in progress. Both are written by newUserDataFile and read by workOnActivate and the
   * restore methods.
   */
  public final static String SESSIONKEY_ACTIVATE = "SIPSERVER^^ACTIVATE";
  public final static String SESSIONKEY_DATE_LICENSE_BACKUP = "SIPSERVER^^LICENSE";
  public final static String SESSIONKEY_ROLLBACK_ACTIVATION = "SIPSERVER^^^RollbackActivationProcess";

  public final static String SESSIONKEY_DOMAIN = "SIPSERVER^^DOMAIN";

  /**
   * Name of the uploaded archive waiting for activation inside the temp directory. Because initApp
   * empties that directory, a pending upload is lost on restart.
   */
  public static String ACTIVATE_FILENAME = "a.tmp";

  /**
   * Set in init() before initApp runs, which matters because initApp, readPassword and most
   * license queries branch on it.
   */
  public static boolean bPbx = false; // if false=Ondo. if true=PBX. default is Ondo
  public static boolean bAdvancedPBXOption = false;

  public static boolean startauto = true;

  /**
   * tl is reset by restoreUserDataAndLicenseFileStatic.
   */
  public static boolean tl = false;
  /**
   * Set by newUserDataFile: true when no user data backup existed after the move, meaning there
   * was no earlier data file. workOnActivate accepts a missing backup only when this is true.
   */
  public static boolean initialinstall = false;

  public static boolean ADD_PREFER_IPV4 = true;

  public static boolean CLEAR_INTERFACE_WHEN_UPNP_ENABLE = false;

  /**
   * Set by setOemCode for the "SX" OEM code.
   */
  public static boolean SAXA = false;
  public static int MAX_AUTH_USER = -1;

  public final static Object updateLock = new Object();

  /**
   * License levels returned by readLicenseType. execSipServerSub passes the level to the server
   * after the -e option, with LC_EVL_ADV collapsed to LC_ADV.
   */
  public final static short LC_EMPTY = -1;
  public final static short LC_NONE = 0;
  public final static short LC_STD = 1;
  public final static short LC_EVL = 2;
  public final static short LC_PSN = 3;
  public final static short LC_ACM = 4;
  public final static short LC_ADV = 5;
  public final static short LC_EVL_ADV = 6;

  public static short licensetype = LC_NONE;

  public static long installtime = 0;
  /**
   * Product ID captured by newUserDataFile before the license files are replaced.
   */
  public static String prev_pid = "";

  // work-only keys, not passed to the running properties
  public final static String[] PROPERTIES_KEY_FOR_WORK = { "sipadmin.net.upnp.timer.period.sec",
      "sipadmin.net.portmap.cache.period.sec" };

  /**
   * Compiled lazily by mergeRunningPropertiesAndDomainAndUpdate; it matches keys such as
   * net.net1.domain.
   */
  private static Pattern ptDomain = null;

  protected static String getLogDir() {
    return workPath() + "/sv/log";
  }

  protected static String getPropertiesFileName() {
    // The server root comes from StringUtilEx.getOne over Dirs.DIR_SV_ROOT and the work path;
    // every sv root file name in this class is built the same way.
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/sv.properties";
  }

  protected static String getRunningPropertiesFileName() {
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/sv_r.properties";
  }

  protected static String getDomainPropertiesFileName() {
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/domain.properties";
  }

  protected static String getUserConfigPropertiesFileName() {
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/userconfig.properties";
  }

  protected static String getPropertiesBackupFileName() {
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/sv_back.properties";
  }

  private static String getCFileName() {
    return workPath() + "/sv/tmpl/c.properties";
  }

  private static String getURFileName() {
    return workPath() + "/sv/tmpl/ur.properties";
  }

  public static String getServerRootDir() {
    return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath());
  }

  protected static String getUpdateTempDir() {
    return getServerRootDir() + "/u";
  }

  public static String getBackupRestoreTempDir() {
    return getServerRootDir() + "/r";
  }

  public static String getZipTempDir() {
    return getServerRootDir() + "/z";
  }

  public static String getTempDir() {
    return getServerRootDir() + "/temp";
  }

  /**
   * An update is allowed unless a "build" directory exists under the web root.
   */
  public boolean canUpdateSystem() {
    return !new File(rootPath() + "/build").isDirectory();
  }

  public static String getRuleFileName() {
    return getServerRootDir() + "/etc/dialplan.tbl";
  }

  public static String getRuleBackupFileName() {
    return getRuleFileName() + "_back";
  }

  public static String getRuleVariablesPropFileName() {
    return getServerRootDir() + "/etc/dialplan_variables.properties";
  }

  public static boolean isServerActive() {
    return bServerActive;
  }

  public boolean isUseAutuDb() {
    return useAuthDb;
  }

  public static String getServerWorkPath() {
    return workPath() + "/sv";
  }

  public static String getUserLicenseFilename() {
    return workPath() + "/ulf.dat";
  }

  public static String getUserDataFilename() {
    return workPath() + "/udf.dat";
  }

  public static String getUserDataBackupFilenameForGetSignature() {
    return workPath() + "/udf2.dat";
  }

  public static String getBackupOfUserLicenseFilename() {
    return workPath() + "/ulf.bak";
  }

  public static String getBackupOfUserDataFilename() {
    return workPath() + "/udf.bak";
  }

  public static String getUploadFileNameWaitForActivating() {
    return getTempDir() + "/" + ACTIVATE_FILENAME;
  }

  /**
   * Only a missing key is filled in; a key present with an empty value is kept.
   */
  protected static void setIfNotExist(Properties prop, String key, String value) {
    if (prop.getProperty(key) == null) {
      prop.setProperty(key, value);
    }
  }

  /**
   * Domain logins store their domain in the session under SESSIONKEY_DOMAIN, so a session without
   * that key is treated as the top-level admin.
   */
  public boolean isAdmin() {
    return getSessionValue(SESSIONKEY_DOMAIN) == null;
  }

  public String getLoginDomain() {
    Object objdom = getSessionValue(SESSIONKEY_DOMAIN);
    return (String) objdom;
  }

  public String getLoginUserString() {
    if (isAdmin()) {
      return Login.USERID;
    } else {
      return Login.USERID + '@' + getLoginDomain();
    }
  }

  public String getLogString() {
    return "User:" + getLoginUserString() + "; " + "IP Address:" + getRequest().getRemoteAddr();
  }

  /**
   * Runs in two phases. The first reads the template c.properties and decrypts the product
   * strings. The second loads sv.properties, fills in derived defaults, forces fixed settings, and
   * writes the file back with a backup. A failure in either phase records strCriticalError and
   * returns at once, so the fields after the failing step keep their previous values.
   */
  protected static void initProperties() {
    FileOutputStream out = null;

    try {

      // If this yields null, the getProperty call below throws and the catch records a read error
      // for the template file.
      Properties prop = faccess.loadPropertiesNullIfNotExist(getCFileName());

      PDT = EasyCryptoUtil.dec(prop.getProperty("PDT"));
      PN = prop.getProperty("PN");
      // When the template has no PN entry, the product name is PDT with a fixed prefix removed
      // rather than a decrypted value.
      if (PN == null) {
        PN = StringUtil.replace(PDT, "OnDO ", "");
      } else {
        PN = EasyCryptoUtil.dec(PN);
      }
      CRT = EasyCryptoUtil.dec(prop.getProperty("CRT"));
      WST = EasyCryptoUtil.dec(prop.getProperty("WST"));
      VER = EasyCryptoUtil.dec(prop.getProperty("VER"));
      OCD = EasyCryptoUtil.dec(prop.getProperty("OCD"));
      // A blank SHP entry becomes null, so execSipServerSub adds no -product option for it.
      SHP = prop.getProperty("SHP");
      if (SHP != null) {
        SHP = SHP.trim();
        if (SHP.length() > 0) {
          SHP = EasyCryptoUtil.dec(SHP);
        } else {
          SHP = null;
        }
      }
      SHP2 = prop.getProperty("SHP2");
      if (SHP2 != null) {
        SHP2 = SHP2.trim();
        if (SHP2.length() > 0) {
          SHP2 = EasyCryptoUtil.dec(SHP2);
        } else {
          SHP2 = null;
        }
      }
    } catch (Exception e) {
      strCriticalError = CONFIG_FILE_READ_ERROR + getCFileName();
      Dump.out.error("", e);
      return;
    }

    try {
      // The values loaded here are normalized below and stored again, so sv.properties on disk
      // also gets the defaults and forced settings.
      currentprop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());

      // Every value is trimmed before the defaults are applied, so text comparisons such as
      // "on".equals later in the class are not thrown off by spaces in the file.
      for (Map.Entry<Object, Object> e : currentprop.entrySet()) {
        e.setValue(((String) e.getValue()).trim());
      }

      // userdir.enabled (default off)
      if (currentprop.getProperty("userdir.enabled") == null) {
        // The enabled flag is derived only when the key is absent: "on" requires both url and
        // driver to be non-empty. For example, a url with an empty driver gives "off".
        if (!(currentprop.getProperty("userdir.url", "")).equals("")
            && !(currentprop.getProperty("userdir.driver", "")).equals("")) {
          currentprop.setProperty("userdir.enabled", "on");
        } else {
          currentprop.setProperty("userdir.enabled", "off");
        }
      }

      // registered.enabled (default off)
      if (currentprop.getProperty("registered.enabled") == null) {
        if (!(currentprop.getProperty("registered.url", "")).equals("")
            && !(currentprop.getProperty("registered.driver", "")).equals("")) {
          currentprop.setProperty("registered.enabled", "on");
        } else {
          currentprop.setProperty("registered.enabled", "off");
        }
      }

      // process database passwords
      Configuration.processPassword(currentprop, "userdir");
      Configuration.processPassword(currentprop, "registered");
      Configuration.processPassword(currentprop, "alias");

      // delete non used parameters
      currentprop.remove("net.registrar.auth");
      currentprop.remove("net.sip.addreordroute");
      currentprop.remove("net.sip.timeout.inviting");
      currentprop.remove("net.sip.timeout.bye");

      // These console log levels are reset to 0 at every startup, whatever the file contains.
      currentprop.setProperty("mng.loglevel.console", "0");
      currentprop.setProperty("net.auth.loglevel.console", "0");
      currentprop.setProperty("net.listener.loglevel.console", "0");
      currentprop.setProperty("net.register.loglevel.console", "0");
      currentprop.setProperty("net.registrar.loglevel.console", "0");
      currentprop.setProperty("net.rtcp.loglevel.console", "0");
      currentprop.setProperty("net.rtp.loglevel.console", "0");
      currentprop.setProperty("net.sip.loglevel.console", "0");
      currentprop.setProperty("net.userdir.loglevel.console", "0");
      currentprop.setProperty("sv.loglevel.console", "0");
      currentprop.setProperty("ua.loglevel.console", "0");

      currentprop.setProperty("net.sip.addrecordroute", "on");

      // The four NAT related registrar options are forced to true at every startup.
      currentprop.setProperty("net.registrar.upper.nat.allow", "true");
      currentprop.setProperty("net.registrar.upper.catchhere", "true");
      currentprop.setProperty("net.registrar.thru.nat.allow", "true");
      currentprop.setProperty("net.registrar.thru.catchhere", "true");

      // when there is no net.registrar.maxsession,set 100
      String maxsession = currentprop.getProperty("net.registrar.maxsession");
      // An absent or empty maxsession becomes 100.
      if (maxsession == null || maxsession.length() == 0) {
        currentprop.setProperty("net.registrar.maxsession", "100");
      }

      // Unlike the keys around it, this one is defaulted only when absent; an empty value is kept
      // as it is.
      if ((currentprop.getProperty("net.rtp.relay.localhost")) == null) {
        currentprop.setProperty("net.rtp.relay.localhost", "on");
      }

      String adjustif = currentprop.getProperty("net.sip.adjustif");
      if (adjustif == null || adjustif.length() == 0) {
        currentprop.setProperty("net.sip.adjustif", "off");
      }
      String addrport = currentprop.getProperty("net.sip.addrport");
      if (addrport == null || addrport.length() == 0) {
        currentprop.setProperty("net.sip.addrport", "false");
      }
      String followroutenat = currentprop.getProperty("net.sip.followroute.nat");
      if (followroutenat == null || followroutenat.length() == 0) {
        currentprop.setProperty("net.sip.followroute.nat", "false");
      }

      // upnp exact port
      if (null == currentprop.getProperty("net.upnp.port.exact")) {
        currentprop.setProperty("net.upnp.port.exact", "false");
      }

      // Runs after all the defaults, so its changes are included in the file written below.
      Configuration.specialConfiguration(currentprop);

      // saving file
      File backupfile = new File(getPropertiesBackupFileName());
      File currentfile = new File(getPropertiesFileName());
      // The old backup is deleted and the current file renamed to become the backup before the new
      // content is written. If the write fails after the rename, the previous settings survive
      // only in sv_back.properties.
      backupfile.delete();
      currentfile.renameTo(backupfile);
      out = new FileOutputStream(getPropertiesFileName());
      currentprop.store(out, PROPERTY_HEADER);

    } catch (Exception e) {
      strCriticalError = CONFIG_FILE_READ_ERROR + getPropertiesFileName();
      Dump.out.error("", e);
      return;
    } finally {
      IOUtil.flushAndClose(out);
    }
  }

  /**
   * Reloads sv.properties, lays newProperties over it so the new values win for shared keys, and
   * writes it back through the same backup rotation as initProperties. Unlike initProperties, no
   * trimming or defaulting happens here.
   */
  public static void addProperties(Properties newProperties) {

    synchronized (SipAdminBase.class) {

      FileOutputStream out = null;

      try {
        currentprop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
        // currentprop is replaced before the write, so in-memory readers see the merged values
        // even if saving then fails.
        currentprop.putAll(newProperties);

        File backupfile = new File(getPropertiesBackupFileName());
        File currentfile = new File(getPropertiesFileName());
        backupfile.delete();
        currentfile.renameTo(backupfile);
        out = new FileOutputStream(getPropertiesFileName());
        currentprop.store(out, PROPERTY_HEADER);

      } catch (Exception e) {
        strCriticalError = CONFIG_FILE_READ_ERROR + getPropertiesFileName();
        Dump.out.error("", e);
        return;
      } finally {
        IOUtil.flushAndClose(out);
      }

    }

  }

  /**
   * Assumes initProperties or readProperties has already set currentprop.
   */
  public static String getCurrentProperty(String key) {
    synchronized (SipAdminBase.class) {
      return currentprop.getProperty(key);
    }
  }

  public static String getCurrentProperty(String key, String defaultValue) {
    synchronized (SipAdminBase.class) {
      return currentprop.getProperty(key, defaultValue);
    }
  }

  /**
   * Acts only for the OEM code "SX": it records the flag and user limit, then makes sure bit 2 of
   * net.auth.policy is set in sv.properties. currentprop is not updated here.
   */
  public static void setOemCode(String oem, int max_auth) throws IOException {

    if ("SX".equals(oem)) {
      SipAdminBase.SAXA = true;
      SipAdminBase.MAX_AUTH_USER = max_auth;
      synchronized (SipAdminBase.class) {
        Properties prop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
        int authpolicy = StringUtil.toInt(prop.getProperty("net.auth.policy"), 0);
        // For example, a stored policy of 5 becomes 7 and is saved, an absent value becomes 2, and
        // values 2 or 6 already have the bit, so nothing is written.
        if ((authpolicy & 2) == 0) {
          authpolicy |= 2;
          faccess.saveProperty(getPropertiesFileName(), "net.auth.policy", String.valueOf(authpolicy), "");
        }
      }
    }
  }

  /**
   * Loads the admin password for Login from adp.dat, trying the sv root first and then the work
   * path. A missing key, a missing file or any error falls back to a built-in default password.
   * PBX mode leaves Login.PASSWORD untouched.
   */
  protected static void readPassword() {
    if (bPbx) {
      return;
    }

    try {
      Properties prop = null;

      if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
        prop = faccess.loadPropertiesNullIfNotExist(Dirs.DIR_SV_ROOT + "/adp.dat");
      }

      // The work path file is tried only when the sv root file could not be loaded. If both fail,
      // the getProperty call below throws and the catch applies the default.
      if (prop == null) {
        prop = faccess.loadPropertiesNullIfNotExist(workPath() + "/adp.dat");
      }

      // The key is the Login class name plus ".PASSWORD"; the value is stored encrypted with
      // EasyCryptoUtil.
      String tempstr = prop.getProperty(Login.class.getName() + ".PASSWORD");

      if (tempstr != null) {
        Login.PASSWORD = EasyCryptoUtil.dec(tempstr);
      } else {
        Login.PASSWORD = "sa";
      }
    } catch (Exception e) {
      Dump.out.error("", e);
      Login.PASSWORD = "sa";
    }

  }

  /**
   * Updates the password entry and keeps the other entries of whichever adp.dat was loaded. The
   * file is saved in the sv root whenever DIR_SV_ROOT is set, even if it was read from the work
   * path, so later readPassword calls find it first.
   */
  protected static void writePassword(String pass) {

    try {
      Properties prop = null;

      if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
        prop = faccess.loadPropertiesNullIfNotExist(Dirs.DIR_SV_ROOT + "/adp.dat");
      }

      if (prop == null) {
        prop = faccess.loadPropertiesNullIfNotExist(workPath() + "/adp.dat");
      }

      if (prop == null) {
        prop = new Properties();
      }

      prop.setProperty(Login.class.getName() + ".PASSWORD", EasyCryptoUtil.enc(pass));

      // Mirrors the lookup order of readPassword, so the saved file is the first one read back.
      if (Dirs.DIR_SV_ROOT != null && Dirs.DIR_SV_ROOT.length() != 0) {
        faccess.saveProperties(Dirs.DIR_SV_ROOT + "/adp.dat", prop, "");
      } else {
        faccess.saveProperties(workPath() + "/adp.dat", prop, "");
      }
    } catch (Exception e) {
      Dump.out.error("", e);
    }
  }

  /**
   * Reloads currentprop from sv.properties, decides useAuthDb and returns a clone, so callers can
   * edit the result without touching the shared object. useAuthDb follows this priority: the
   * plugin named in userconfig.properties, then RADIUS being on (advanced licenses only), then the
   * plugin in sv.properties, then true. For example, a userconfig plugin of
   * plugin.radius.RadiusAuth gives false even when sv.properties names SqlUserDir.
   */
  protected static Properties readProperties() {
    Properties prop = null;

    try {
      currentprop = faccess.loadPropertiesNullIfNotExist(getPropertiesFileName());
      // path.work is added only in memory; it reaches the running properties through
      // makeRunningPropertiesFile but is not written back to sv.properties.
      currentprop.setProperty("path.work", getServerRootDir());

      String strUsrDirPlugins = currentprop.getProperty("net.usrdir.plugins");
      String strRadius = isAdvanced() ? currentprop.getProperty("tmp.radius.onoff", "off") : "off";

      Properties proptmp = faccess.loadPropertiesNullIfNotExist(getUserConfigPropertiesFileName());
      String strUsrDirPlugins2 = null;

      if (proptmp != null) {
        strUsrDirPlugins2 = proptmp.getProperty("net.usrdir.plugins");
      }

      // The database-backed user directory is recognized by its short or fully qualified class
      // name, with or without the "2" suffix; any other plugin disables useAuthDb.
      if (strUsrDirPlugins2 != null && strUsrDirPlugins2.length() > 0) {
        if (strUsrDirPlugins2.equals("SqlUserDir") || strUsrDirPlugins2.equals("SqlUserDir2")
            || strUsrDirPlugins2.equals("com.galvetix.net.usrdir.plugins.SqlUserDir")
            || strUsrDirPlugins2.equals("com.galvetix.net.usrdir.plugins.SqlUserDir2")) {
          useAuthDb = true;
        } else {
          useAuthDb = false;
        }
      } else if ("on".equals(strRadius)) {
        useAuthDb = false;
      } else {
        if (strUsrDirPlugins != null && strUsrDirPlugins.length() > 0) {
          if (strUsrDirPlugins.equals("SqlUserDir") || strUsrDirPlugins.equals("SqlUserDir2")
              || strUsrDirPlugins.equals("com.galvetix.net.usrdir.plugins.SqlUserDir")
              || strUsrDirPlugins.equals("com.galvetix.net.usrdir.plugins.SqlUserDir2")) {
            useAuthDb = true;
          } else {
            useAuthDb = false;
          }
        } else {
          useAuthDb = true;
        }
      }

      // On success the caller gets a copy; currentprop itself remains the shared instance.
      prop = (Properties) currentprop.clone();
    } catch (Exception e) {
      strCriticalError = CONFIG_FILE_READ_ERROR + getPropertiesFileName();
      prop = new Properties();
    }

    return prop;

  }

  /**
   * Defragments each database flagged as living in the embedded server. With expire set, expired
   * registrations are removed first. Each step has its own try, so a failure in one database does
   * not skip the others.
   */
  private static void defragdb(boolean expire) {
    if (DEFRAG_REG) {
      try {
        if (expire && dbReg != null) {
          dbReg.removeExpires();
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }

      try {
        if (dbReg != null) {
          dbReg.defragHsql();
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }
    }

    if (DEFRAG_USER) {
      try {
        if (dbUsers != null) {
          dbUsers.defragHsql();
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }
    }

    if (DEFRAG_ALIAS) {
      try {
        if (dbAlias != null) {
          dbAlias.defragHsql();
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }
    }

  }

  /**
   * Acts only when this admin started the embedded server. SHUTDOWN COMPACT is sent through the
   * first flagged handle (users, then registered, then alias), because the three databases share
   * one server process; the process is then destroyed.
   */
  public static void shutdownHsqlServer() {
    if (processRegisteredHsql != null) {
      try {
        // SHUTDOWN COMPACT is an HSQLDB statement that compacts the database files while shutting
        // the server down.
        if (DEFRAG_USER) {
          if (dbUsers != null) {
            dbUsers.execUpdate("SHUTDOWN COMPACT");
          }
        } else if (DEFRAG_REG) {
          if (dbReg != null) {
            dbReg.execUpdate("SHUTDOWN COMPACT");
          }
        } else if (DEFRAG_ALIAS) {
          if (dbAlias != null) {
            dbAlias.execUpdate("SHUTDOWN COMPACT");
          }
        }
        try {
          processRegisteredHsql.destroy();
        } catch (Throwable e) {
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }
      // Cleared even when shutdown or destroy failed, so later calls do not repeat the attempt.
      processRegisteredHsql = null;
    }
  }

  /**
   * One-time startup of the admin application; see the file overview for the order. bInit is set
   * first, so a failure part way through is not retried in the same class loader.
   */
  public static synchronized void initApp() {
    if (bInit) {
      return;
    }
    bInit = true;
    {
      // make initialized identifier even if exception occurs
      String initid = "brekekesipserver--" + rootPath();
      // The JVM-wide system property keyed by the web root blocks a second initialization after
      // the web application is reloaded in a new class loader, where bInit starts out false again.
      if (System.getProperty(initid) != null) {
        return;
      }
      System.setProperty(initid, initid);
    }

    if (false == bPbx) {
      SystemLog.out.info(SystemLog.WEBSERVER_START);
    }

    String workdir1 = getServerWorkPath();
    // Optional file; %WORK_PATH% in its values is replaced with the server work path before
    // ReflectUtil applies it. It is read before initProperties so its settings are in place for
    // the rest of startup.
    Properties propwork = PropertiesUtil.loadPropertiesNullIfNotExist(workdir1 + "/config.properties");
    try {
      if (propwork != null) {
        Util.replaceValueString(propwork, "%WORK_PATH%", workdir1);
        ReflectUtil.setStaticField(propwork, true);
      }
    } catch (Exception e) {
      Dump.out.error("", e);
    }
    // Must precede every step below that reads currentprop, SHP2 or the product strings.
    initProperties();

    OssProductInfo.set(SHP2);

    fTempDir = new File(getTempDir());

    // Staged update files are moved over the web root before anything else reads them.
    moveUpdateFiles();
    // Restores the user data and license backups left by an activation that did not finish, and
    // reloads the license from the restored file.
    restoreUserDataAndLicenseFileStatic();

    // The temp directory is emptied after moveUpdateFiles and the restore, which read from other
    // folders.
    FileUtil.makeEmptyDir(fTempDir);

    ParamUtil.setTempFileDir(fTempDir);

    try {
      initForDomainPropertiesIfNotExist();
    } catch (IOException e) {
      strCriticalError = EXITSTR_OTHER_ERROR + ":" + Util.getStackString(e);
    }

    // Outside PBX mode, a failed or throwing license check only disables auto start; the admin
    // pages keep working. In PBX mode startauto keeps its default of true.
    if (!bPbx) {
      SocketWrap.readLicenseFile(getUserLicenseFilename());

      try {
        startauto = checkLicense();
      } catch (Exception e) {
        startauto = false;
      }
    }

    // Read after the license file is loaded, because readLicenseType queries SocketWrap.
    licensetype = readLicenseType();

    readPassword();

    initDialPlan();

    try {
      // The bind interface is used only if it resolves; a value that does not resolve leaves
      // proxyaddress at the loopback address.
      String str = currentprop.getProperty("net.bind.interface");
      if (str != null) {
        InetAddress.getByName(str); // check for exception
        proxyaddress = str;
      }
    } catch (Exception e) {
      // do nothing
    }

    try {
      // An absent key makes parseInt(null) throw NumberFormatException, so the port becomes 5060.
      serverlocalport = Integer.parseInt(currentprop.getProperty("net.sip.port.local"));
    } catch (NumberFormatException e) {
      serverlocalport = 5060;
    }

    lm = new LogManager(getLogDir(), "session", "sv");

    // When the databases cannot be opened, neither the shutdown hook nor auto start is set up;
    // strCriticalError explains the failure.
    if (!initDatabase()) {
      return; // cannot start server
    }

    // The hook stops the SIP server and the embedded database when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());

    // Auto start needs sipadmin.startup set to "auto" and a passed license check.
    if ("auto".equals(currentprop.getProperty("sipadmin.startup")) && startauto) {
      execSipServer();
    }

    try {
      Thread.sleep(4000);
    } catch (Exception e) {
    }

    return;
  }

  /**
   * Checks only the SIP local UDP port. True means this JVM could bind the port, so while the SIP
   * server itself is running on it the result is false.
   */
  public boolean checkAllPorts() {
    int port;

    port = StringUtil.toInt(currentprop.getProperty("net.sip.port.local"), 5060);
    if (!checkUdpPort(port)) {
      return false;
    }
    return true;
  }

  // check the port by creating a datagram socket
  private boolean checkUdpPort(int port) {

    boolean bReturn = true;
    DatagramSocket dgs = null;

    try {
      // The socket is bound and closed at once just to probe the port; an IOException means the
      // port is taken or cannot be bound.
      dgs = new DatagramSocket(port);
      dgs.close();
      dgs = null;
    } catch (IOException e) {
      bReturn = false;
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(" checkUdpPort: busy port=" + port);
      }
    }

    return bReturn;
  }

  public void init() {
    super.init();

    // added for PBXadmin
    if ("com.galvetix.pbxadmin.web.PbxInitializer".equals(getServlet().getInitParameter("initializer"))) {
      // Switches the whole class into PBX mode before initApp reads bPbx.
      bPbx = true;
    }

    initApp();
    return;
  }

  /**
   * Returns at once if the server is known to be active. Otherwise it reopens the databases when
   * the settings changed and launches the server; execSipServer blocks until the child reports
   * start or exit. The result of initDatabase is not checked, so the launch goes ahead either way.
   */
  public boolean startServer() {
    synchronized (SipAdminBase.class) {
      if (bServerActive) {
        return bServerActive;
      }

      // bChangedDb is cleared only here; stopServer closes the databases but leaves the flag for
      // this method.
      if (bChangedDb) {
        closeDB();
        bChangedDb = false;
      }

      initDatabase();

      execSipServer();
    }

    return bServerActive;
  }

  public int getServerLocalPort() {
    return serverlocalport;
  }

  /**
   * Sends the management "shutdown" command, with "wait" as parameter when requested. Success
   * returns an empty string; a timeout marks the server inactive and returns the timeout text;
   * other errors return their stack text and leave the status flags as they were. The terminated
   * entry is written to the system log in each of these cases.
   */
  public static String stopServer(boolean wait) {
    synchronized (SipAdminBase.class) {
      try {
        String response = sendCommand("shutdown", wait ? "wait" : "");
        bServerActive = false;
        if (Dump.out.isDebugEnabled()) {
          Dump.out.debug(response);
        }
      } catch (SocketTimeoutException s) {
        // A timeout is taken to mean the server is already gone, so it is marked inactive.
        bServerActive = false;
        return STR_ERR_SOCKET_TIMEOUT;
      } catch (Exception e) {
        Dump.out.error("", e);
        return SipAdminBase.STR_ERR_UNKNOWN + " : " + Util.getStackString(e);
      } finally {
        SystemLog.out.info(SystemLog.SIPSV_TERMINATED);
      }
      bServerActive = false;
      bServerStatusError = false;
      // The databases are closed only when their settings changed, so the next startServer reopens
      // them.
      if (bChangedDb) {
        closeDB();
      }
    }

    return "";
  }

  /**
   * Clears bInitDb first so the next initDatabase rebuilds everything, shuts down the embedded
   * server, closes the three handles while ignoring errors, drops the references and clears the
   * DEFRAG flags.
   */
  private static boolean closeDB() {
    bInitDb = false;
    shutdownHsqlServer();
    if (dbReg != null) {
      try {
        dbReg.close();
      } catch (Throwable e) {
      }
    }
    if (dbUsers != null) {
      try {
        dbUsers.close();
      } catch (Throwable e) {
      }
    }
    if (dbAlias != null) {
      try {
        dbAlias.close();
      } catch (Throwable e) {
      }
    }
    dbReg = null;
    dbUsers = null;
    dbAlias = null;

    DEFRAG_REG = false;
    DEFRAG_USER = false;
    DEFRAG_ALIAS = false;

    return true;
  }

  /**
   * Pings only when the server is marked inactive and in error; while it is active, or stopped
   * without error, no packet is sent.
   */
  public static void checkAlive() {
    if (!bServerActive) {
      if (!bServerStatusError) {
        return;
      }
      ping();
    }
  }

  /**
   * The same management exchange as sendCommand with the "ping" command. A non-null response not
   * starting with "failed" marks the server active. A failed response, a timeout or another
   * exception marks it inactive with an error; only the last case is logged.
   */
  public static boolean ping() {
    try {
      String response = null;

      synchronized (SipAdminBase.class) {
        if (currentprop == null) {
          throw new IllegalStateException(CONFIG_FILE_READ_ERROR);
        }
        response =
            ManagementClient.invokeManagementPacket(new AddrPort(proxyaddress, serverlocalport), "ping", "", true);

        if (Dump.out.isDebugEnabled()) {
          Dump.out.debug("server response:" + response);
        }
      }

      // The SIP server signals command failure with a "failed" prefix; this check is repeated by
      // each command wrapper below.
      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return true;
      }
      bServerActive = false;
      bServerStatusError = true;
    } catch (SocketTimeoutException s) {
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      bServerActive = false;
      bServerStatusError = true;
    }

    return false;
  }

  /**
   * Asks the running server to reload its environment from the running properties file, so that
   * file must be written first, as mergeRunningPropertiesAndDomainAndUpdate does. A timeout marks
   * the server in error; other exceptions only set message.
   */
  public boolean updateEnv() {
    // update environment setting to sv
    try {
      String response = sendCommand("update", "env");

      if (response != null && !response.startsWith("failed")) {
        return true;
      }
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
    }

    return false;
  }

  public boolean updateRule() {
    // update rule data to sv
    try {
      String response = sendCommand("update", "rule");

      if (response != null && !response.startsWith("failed")) {
        return true;
      }
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
    }

    return false;
  }

  /**
   * Success refreshes the status flags to active; a failed response, a timeout or an exception
   * marks the server in error and returns an empty string.
   */
  public String dbinfo(String param) {
    String response = null;
    try {
      response = sendCommand("dbinfo", param);

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      }
      bServerActive = false;
      bServerStatusError = true;
      return "";
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("dbinfo timeout, listen port:" + serverlocalport, s);
      }
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return "";
  }

  public String info() {
    String response = null;
    try {
      response = sendCommand("info", "");

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      } else {
        bServerActive = false;
        bServerStatusError = true;
        return "";
      }
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("info timeout, listen port:" + serverlocalport, s);
      }
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }
    return "";
  }

  /**
   * Unlike info, a "failed" or null response returns an empty string without touching the status
   * flags.
   */
  public String disconnect(int port) {
    String response = null;
    try {
      response = sendCommand("disconnect", "" + port);

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      }
      return "";
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return "";
  }

  /**
   * Reads the session-active line from the info output; an empty or non-numeric value gives 0.
   */
  public int sessioncount() {
    try {
      String sessioncount = sessionInfo(STR_SESSION_ACTIVE);
      return (sessioncount.equals("")) ? 0 : Integer.parseInt(sessioncount);
    } catch (Throwable e) {
      return 0;
    }
  }

  public String sessioninterface() {
    return sessionInfo(STR_SESSION_INTERFACE);
  }

  /**
   * Looks up one "key: value" line in the info text and returns the trimmed value, or an empty
   * string when the key is absent or info failed.
   */
  private String sessionInfo(String sessionstr) {
    // The info text is split on "&#10;", the HTML entity for a line feed, so this relies on
    // HtmlUtil.toTableString encoding line breaks that way.
    String[] line = StringUtil.separateToArrayWithTrim(HtmlUtil.toTableString(info()), "&#10;");
    try {
      String str;
      for (int i = 0; i < line.length; i++) {
        str = StringUtil.getLeft(line[i], ":").trim();
        if (sessionstr.equals(str)) {
          // For the line "session-active: 3", the key has 14 characters, so the substring starts
          // at index 15 and trims to "3". Math.min keeps a line that ends right after the key from
          // going out of range.
          return line[i].substring(Math.min(str.length() + 1, line[i].length())).trim();
        }
      }
    } catch (Throwable e) {
      return "";
    }
    return "";
  }

  public String session(int sessionid) {
    String response = null;

    try {
      response = sendCommand("session", "" + sessionid);

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      }
      return "";
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("session timeout, listen port:" + serverlocalport, s);
      }
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return "";
  }

  /**
   * A response that is not a number throws NumberFormatException, which the generic catch turns
   * into 0 with the server marked in error.
   */
  public int sessionlistcount(SessionListFilter filter) {
    try {
      String response = sendCommand("sessionlistcount", "" + filter.getFilterString());

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;

        return Integer.parseInt(response);
      }
      return 0;
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return 0;
  }

  /**
   * Static variant for callers without a bean: it returns 0 for a failed response but -1 when an
   * exception occurs, so callers can tell the two apart.
   */
  public static int sessionlistcountStatic(SessionListFilter filter) {
    try {
      String response = sendCommand("sessionlistcount", "" + filter.getFilterString());

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;

        return Integer.parseInt(response);
      }
      return 0;
    } catch (SocketTimeoutException s) {
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      bServerActive = false;
      bServerStatusError = true;
    }

    return -1;
  }

  /**
   * The parameter is the first index, the last index, the literal INVITE and the filter text, for
   * example "0 19 INVITE " followed by the filter string for the first twenty entries.
   */
  public String sessionlist(int first, int last, SessionListFilter filter) {
    String response = null;

    try {
      // Uses the "sessionlist2" command, unlike the unfiltered overload below.
      response =
          sendCommand("sessionlist2", "" + first + " " + last + " INVITE "
              + filter.getFilterString());
      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      } else {
        return "";
      }
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return "";
  }

  public String sessionlist(int first, int last) {
    String response = null;

    try {
      response = sendCommand("sessionlist", "" + first + " " + last);

      if (response != null && !response.startsWith("failed")) {
        bServerActive = true;
        bServerStatusError = false;
        return response;
      } else {
        return "";
      }
    } catch (SocketTimeoutException s) {
      this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
      bServerActive = false;
      bServerStatusError = true;
    } catch (Exception e) {
      Dump.out.error("", e);
      this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
      bServerActive = false;
      bServerStatusError = true;
    }

    return "";
  }

  /**
   * Sends one management command to the SIP server at proxyaddress and serverlocalport and returns
   * the raw response. Holding the class lock lets only one exchange run at a time; exceptions,
   * including SocketTimeoutException, reach the caller.
   */
  public static String sendCommand(String command, String param) throws Exception {
    String response = null;

    // Callers that change proxyaddress, serverlocalport or currentprop under the same lock cannot
    // interleave with a command in flight.
    synchronized (SipAdminBase.class) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("command:" + command + ":" + param);
      }

      if (currentprop == null) {
        throw new IllegalStateException(CONFIG_FILE_READ_ERROR);
      }

      response =
          ManagementClient.invokeManagementPacket(new AddrPort(proxyaddress, serverlocalport), command, param, true);

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("server response:" + response);
      }
    }

    return response;
  }

  /**
   * Holds the class lock for the whole exchange, like sendCommand. Failures mark the server in
   * error and return false.
   */
  public boolean join(int sessionid, int factor, int divide, int compress) {
    synchronized (SipAdminBase.class) {
      try {
        return joinClient.exec(new AddrPort(proxyaddress, serverlocalport), sessionid, factor, divide, compress, true);
      } catch (SocketTimeoutException s) {
        this.message = SipAdminBase.STR_ERR_SOCKET_TIMEOUT;
        bServerActive = false;
        bServerStatusError = true;
      } catch (Exception e) {
        Dump.out.error("", e);
        this.message = SipAdminBase.STR_ERR_UNKNOWN + " : " + e.getMessage();
        bServerActive = false;
        bServerStatusError = true;
      }

      return false;
    }
  }

  /**
   * Builds the child JVM classpath in this order: WEB-INF/classes, the JDK tools.jar, this JVM's
   * own classpath, then common/classes, every file in common/lib and lib two levels above the web
   * root, every file in WEB-INF/lib, and finally java.ext.dirs. Earlier entries win when a class
   * is found twice. x is the platform path separator.
   */
  private static String getClassPathString(String home, String x) {
    String cp = rootPath() + "/WEB-INF/classes" + x + home + "/lib/tools.jar" + x + System.getProperty("java.class.path") + x;

    File rootfile = new File(rootPath());
    // Two levels up from the web root: for /srv/app/webapps/sip this is /srv/app, giving
    // /srv/app/common/classes.
    rootfile = rootfile.getParentFile();
    rootfile = rootfile.getParentFile();

    cp = cp + rootfile.getAbsolutePath() + "/common/classes" + x;

    File commonlib = new File(rootfile.getAbsolutePath() + "/common/lib");
    if (commonlib.isDirectory()) {
      File[] files = commonlib.listFiles();
      for (int i = 0; i < files.length; ++i) {
        cp = cp + files[i].getAbsolutePath() + x;
      }
    }

    File serverlib = new File(rootfile.getAbsolutePath() + "/lib");
    if (serverlib.isDirectory()) {
      File[] files = serverlib.listFiles();
      for (int i = 0; i < files.length; ++i) {
        cp = cp + files[i].getAbsolutePath() + x;
      }
    }

    File libfile = new File(rootPath() + "/WEB-INF/lib");
    if (libfile.isDirectory()) {
      File[] libfiles = libfile.listFiles();
      for (int i = 0; i < libfiles.length; ++i) {
        cp = cp + libfiles[i].getAbsolutePath() + x;
      }
    }

    // Every earlier entry ends with a separator, so this last entry is appended without one.
    cp = cp + System.getProperty("java.ext.dirs");

    return cp;
  }

  /**
   * Writes a fresh running properties file before each launch and rereads the port from
   * currentprop, which readProperties has just reloaded. If writing the file fails, the error is
   * logged and no process is started.
   */
  public static void execSipServer() {
    try {
      // The child server is started with the file this call generates, not with sv.properties
      // directly.
      makeRunningPropertiesFile();
      serverlocalport = StringUtil.toInt(currentprop.getProperty("net.sip.port.local"), 5060);
      execSipServerSub(getRunningPropertiesFileName(), getServerRootDir());
    } catch (IOException e) {
      Dump.out.error("", e);
    }
  }

  /**
   * Starts the SIP server as a separate JVM and blocks reading its standard output until it prints
   * a start or exit marker. The Process object is kept only in a local variable, so the child
   * keeps running without a handle held here.
   */
  private static void execSipServerSub(String propertyfn, String rootdir) {
    InputStream is = null;
    DataInputStream in = null;

    try {
      String osname = System.getProperty("os.name");

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("&&&&&&&&&&&&&  os.name=" + osname);
      }

      String x = ":";
      // Only the first three characters of os.name are compared, so any name starting with "Win"
      // selects the ';' separator.
      String os = osname.substring(0, Math.min(osname.length(), 3));
      if (os.equalsIgnoreCase("Win")) {
        x = ";";
      }

      Runtime runtime = Runtime.getRuntime();
      String home = System.getProperty("java.home", "");
      ArrayList params = new ArrayList(10);

      params.add(home + "/bin/java");
      // -Xrs keeps the JVM from handling some OS signals, so the child is not shut down along with
      // this process's console signals.
      params.add("-Xrs");

      String param1 = currentprop.getProperty("com.galvetix.sipadmin.startparam1");
      if (os.equalsIgnoreCase("Win")) {
        // Both JVM options are added only if startparam1 does not already contain them, so a value
        // there wins. For example, with "-Djava.net.preferIPv4Stack=false" in startparam1, the
        // true setting is not added.
        if (FORCE_TIME_HIGH_RESULUTION_ON_WINDOWS
            && (param1 == null || param1.indexOf("-XX:+ForceTimeHighResolution") < 0)) {
          params.add("-XX:+ForceTimeHighResolution");
        }
      }

      if (ADD_PREFER_IPV4) {
        if (param1 == null || param1.indexOf("-Djava.net.preferIPv4Stack=") < 0) {
          params.add("-Djava.net.preferIPv4Stack=true");
        }
      }

      params.add("-classpath");
      params.add(getClassPathString(home, x));

      // startparam1 tokens go before the main class name, so the JVM reads them as JVM options.
      if (param1 != null && param1.trim().length() > 0) {
        String[] ss = StringUtil.separateToArrayWithTrim(param1, " ");
        for (int i = 0; i < ss.length; ++i) {
          params.add(ss[i]);
        }
      }
      params.add("com.galvetix.ondo.sv");
      params.add("-f");
      params.add(propertyfn);
      params.add("-d");
      params.add(rootdir);

      String shp = SHP;
      short lic = licensetype;
      // Advanced licenses let sipadmin.productname override SHP as the product name. For
      // licensetype LC_EVL_ADV (6) with productname "X", the arguments become "-product X -e 5".
      if (licensetype == LC_ADV || licensetype == LC_EVL_ADV) {
        String sp = currentprop.getProperty("sipadmin.productname", "").trim();
        if (sp.length() > 0) {
          shp = sp;
        }
        lic = LC_ADV;
      }
      if (shp != null && shp.length() > 0) {
        params.add("-product");
        params.add(shp);
      }

      params.add("-e");
      // PBX mode passes LC_STD or LC_ADV according to bAdvancedPBXOption, whatever licensetype
      // holds.
      if (bPbx) {
        // pbxadmin

        if (bAdvancedPBXOption) {
          params.add("" + LC_ADV);
        } else {
          params.add("" + LC_STD);
        }
      } else {
        // ondo
        if (lic == LC_EVL_ADV) {
          lic = LC_ADV;
        }
        params.add("" + lic);
        // The extra "-o 1" pair is added only for a standard license when isDigitalk is true.
        if (lic == LC_STD && isDigitalk()) {
          params.add("-o");
          params.add("1"); // 1:digitalk
        }
      }

      // startparam2 tokens come after the server's own arguments, so they are passed to the server
      // program rather than to the JVM.
      String param2 = currentprop.getProperty("com.galvetix.sipadmin.startparam2");
      if (param2 != null && param2.trim().length() > 0) {
        String[] ss = StringUtil.separateToArrayWithTrim(param2, " ");
        for (int i = 0; i < ss.length; ++i) {
          params.add(ss[i]);
        }
      }

      String[] prm = new String[params.size()];
      params.toArray(prm);
      Process process = runtime.exec(prm);

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(StringUtil.join(prm, "\n"));
      }

      is = process.getInputStream();
      in = new DataInputStream(is);
      String readline = null;
      // Lines without either marker are logged at debug level and skipped.
      for (;;) {
        readline = in.readLine();
        // End of stream before any marker counts as a failed start; the status flags are left
        // unchanged in that case.
        if (readline == null) {
          if (Dump.out.isDebugEnabled()) {
            Dump.out.debug("SIP Server process: return null");
          }
          SystemLog.out.info(SystemLog.SIPSV_FAILED_TO_START + " ");
          return;
        }
        if (Dump.out.isDebugEnabled()) {
          Dump.out.debug("--" + readline);
        }
        if (readline == null || readline.startsWith(START_PROCESS_PREFIX)
            || readline.startsWith(EXIT_PROCESS_PREFIX)) {
          break;
        }
      }

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("SIP Server process:" + readline);
      }

      // The start marker marks the server active and clears any earlier reason for it not running.
      if (readline.startsWith(START_PROCESS_PREFIX)) {
        strReasonOfServerNotLive = "";
        bServerActive = true;
        bServerStatusError = false;
        SystemLog.out.info(SystemLog.SIPSV_STARTED + " - Version " + VER);
      } else {
        bServerActive = false;
        bServerStatusError = true;
        int statuscode = 0;
        // For "sv: exit-code=-104", the text right of '=' is "-104", which selects the port
        // message. Text that is not a number is logged as an unknown error together with the raw
        // code text.
        String codestr = StringUtil.getRight(readline, "=").trim();
        try {
          statuscode = Integer.parseInt(codestr);
        } catch (Exception e) {
          Dump.out.error("", e);
          strReasonOfServerNotLive =
              SystemLog.SIPSV_FAILED_TO_START + " " + EXITSTR_OTHER_ERROR + " (" + codestr + ")";
          SystemLog.out.info(SystemLog.SIPSV_FAILED_TO_START + " - Version " + VER + " " + EXITSTR_OTHER_ERROR + " ("
              + codestr + ")");
          return;
        }

        String logstr = "";
        // Each known code sets both the text shown to the user and a possibly shorter text for the
        // system log.
        switch (statuscode) {
        case -105:
          strReasonOfServerNotLive = EXITSTR_CANNOT_OPEN_REG_DB;
          logstr = EXITSTR_CANNOT_OPEN_REG_DB_FORLOG;
          break;
        case -104:
          strReasonOfServerNotLive = EXITSTR_CANNOT_OPEN_PORT;
          logstr = EXITSTR_CANNOT_OPEN_PORT_FORLOG;
          break;
        case -103:
          strReasonOfServerNotLive = EXITSTR_CANNOT_OPEN_HOSTTBL;
          logstr = strReasonOfServerNotLive;
          break;
        case -102:
          strReasonOfServerNotLive = EXITSTR_CANNOT_OPEN_ENV;
          logstr = strReasonOfServerNotLive;
          break;
        case -101:
          strReasonOfServerNotLive = EXITSTR_BAD_PARAM_CMDLINE;
          logstr = strReasonOfServerNotLive;
          break;
        default:
          strReasonOfServerNotLive = EXITSTR_OTHER_ERROR;
          logstr = strReasonOfServerNotLive;
        }
        SystemLog.out.fatal(SystemLog.SIPSV_FAILED_TO_START + " - Version " + VER + " " + logstr + " ("
            + codestr + ")");
      }
    } catch (Throwable e) {
      Dump.out.error("", e);
    } finally {
      IOUtil.close(in);
      IOUtil.close(is);
    }
  }

  /**
   * Registers a binding with the SIP server. The private overload returns null on a 200 response,
   * the status code as text for other responses, "Not responding." when no response arrives, and
   * the exception message or class name when sending fails.
   */
  protected String sendRegister(String strNameAlias, String strUrlAlias, long expires, int priority) throws Exception {
    return sendRegister(new RegisteredRecord(strNameAlias, strUrlAlias, expires, priority));
  }

  /**
   * Uses a fresh UDP socket on an ephemeral port for each call; it is closed in the finally block.
   */
  private String sendRegister(RegisteredRecord record) throws Exception {
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("sendRegister : " + record.nameAlias + ":" + record.nameOriginal + ":" + record.urlAlias + ":"
          + record.urlOriginal + ":" + record.acceptpattern + ":" + record.requester);
    }

    DatagramSocket dgs = null;

    try {
      dgs = new DatagramSocket();

      AddrPort peerip = new AddrPort(proxyaddress, serverlocalport);
      // The local address is the interface that Util.getLocalInterface picks for reaching the
      // server, paired with the socket's ephemeral port; it goes into the Via header.
      AddrPort ip = new AddrPort(com.galvetix.net.sip.util.Util.getLocalInterface(peerip.inetaddr), dgs.getLocalPort());
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("addr" + peerip + "'" + ip);
      }

      SIPpacket request = composeRegisterPacket(dgs, record, peerip, ip);

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(new String(request.getData()));
      }

      SIPpacket response = SIPpacketInvoke.invoke(dgs, peerip, request);
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(response == null ? "null" : "" + response.responsecode);
      }

      // A null response means nothing came back in time; any other status code is reported to the
      // caller as text.
      if (response == null) {
        return "Not responding.";
      } else if (response.responsecode == 200) {
        return null;
      } else {
        return String.valueOf(response.responsecode);
      }
    } catch (Exception e) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("", e);
      }
      String msg = e.getMessage();
      if (msg == null || msg.length() == 0) {
        return e.getClass().getName();
      } else {
        return msg;
      }
    } finally {
      if (dgs != null) {
        try {
          dgs.close();
        } catch (Throwable tmp) {
        }
      }
    }
  }

  /**
   * Builds a minimal SIP REGISTER aimed at the server address with CSeq 1, a new Call-ID and a Via
   * header naming the local socket. From and To carry the alias name and URL; only From gets a
   * tag.
   */
  private static SIPpacket composeRegisterPacket(DatagramSocket dgs, RegisteredRecord record,
      AddrPort peerip, AddrPort ownip) throws Exception {
    SIPpacket request = new SIPpacket();

    StringBuffer line = new StringBuffer();
    line.append("REGISTER").append(' ');
    line.append("sip:").append(peerip.toString()).append(' ');
    line.append("SIP/2.0");
    request.putRequestLine(line.toString());

    request.addValue("CSeq", "" + 1 + " " + "REGISTER");

    StringBuffer from = new StringBuffer();
    if (record.nameAlias != null && record.nameAlias.length() > 0) {
      from.append('"').append(record.nameAlias).append('"').append(' ');
    }
    from.append('<').append(record.urlAlias).append('>');
    // To is captured before the tag is appended, so it holds the display name and URL without a
    // tag.
    String to = from.toString();
    from.append(';');
    from.append("tag").append('=');
    // The tag joins the current time in milliseconds and the packet's hash code, for example
    // "1700000000000-12345678".
    from.append(String.valueOf(System.currentTimeMillis())).append('-').append(request.hashCode());

    request.addValue("From", from.toString());
    request.addValue("To", to);

    request.addValue("Call-ID", StrID.uniqID());

    StringBuffer via = new StringBuffer();
    via.append("SIP/2.0").append("/").append("UDP").append(' ');

    via.append(ownip.inetaddr.getHostAddress());
    via.append(':').append(dgs.getLocalPort());

    request.addValue("Via", via.toString());

    // Without an original URL the Contact is "*", the SIP wildcard that in RFC 3261 refers to
    // every binding of the address of record.
    String contact = "*";
    if (record.urlOriginal != null && record.urlOriginal.length() > 0) {
      StringBuffer sb = new StringBuffer();
      if (record.nameOriginal != null && record.nameOriginal.length() > 0) {
        sb.append('"').append(record.nameOriginal).append('"').append(' ');
      }
      sb.append('<').append(record.urlOriginal).append('>');

      // expires and q are appended only when acceptpattern does not already carry them, and
      // acceptpattern itself is appended last.
      if (record.acceptpattern == null || record.acceptpattern.indexOf("expires=") < 0) {
        sb.append(';');
        sb.append("expires").append('=');
        sb.append(record.expires);
      }
      if (record.acceptpattern == null || record.acceptpattern.indexOf("q=") < 0) {
        sb.append(';');
        sb.append("q").append('=');
        // q is priority divided by 1000 as a double: priority 500 gives "q=0.5" and 1000 gives
        // "q=1.0".
        sb.append((double) record.priority / 1000.);
      }
      if (record.acceptpattern != null && record.acceptpattern.length() > 0) {
        sb.append(';');
        sb.append(record.acceptpattern);
      }

      contact = sb.toString();
    }

    request.addValue("Contact", contact);

    // 70 is the initial Max-Forwards value that RFC 3261 recommends.
    request.addValue("Max-Forwards", String.valueOf(70));

    request.addValue("Expires", String.valueOf(record.expires));

    request.addValue("User-Agent", ProductInfo.getInfo());

    return request;
  }

  /**
   * Opens the registered, user and alias databases with currentprop, starting the embedded HSQLDB
   * server first when no external database is configured. Returns true at once while bInitDb is
   * set. An unexpected exception closes everything and returns false.
   */
  public static boolean initDatabase() {
    try {
      if (bInitDb) {
        return true;
      }

      // Set before the work so reentry is skipped; the failure paths reset it, directly or through
      // closeDB.
      bInitDb = true;

      if ((currentprop.getProperty("registered.class")) == null
          || (currentprop.getProperty("registered.class")).length() == 0) {
        currentprop.setProperty("registered.class", "com.galvetix.net.sip.sv.registrar.plugins.RegisteredSqlDB");
      }
      // On failure, a more specific message already in strCriticalError is kept; otherwise the
      // generic database message is recorded and logged.
      if (!runHsqlDatabase()) {
        if (strCriticalError == null || strCriticalError.length() == 0) {
          strCriticalError = STR_ERROR_DATABASE_OPEN;
          SystemLog.out.fatal(SystemLog.DATABASE_OPEN_ERROR);
        }
        bInitDb = false;
        return false;
      }

      dbReg = new RegisteredSqlDB(currentprop);
      dbUsers = new SqlUserDir(currentprop);
      // The alias database is optional; if it fails to open, dbAlias stays null and startup
      // continues.
      try {
        dbAlias = new SqlAliasDB(currentprop);
      } catch (Exception e) {
        dbAlias = null;
      }

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("open database!!");
      }

      try {
        // Defragmenting and the daily timer are set up only when this admin owns the embedded
        // server.
        if (processRegisteredHsql != null) {
          defragdb(true);
          if (timer == null) {
            timer = new Timer();
            // With DEFRAG_HOUR 3 and toDate returning midnight, the first run is at 03:00
            // tomorrow, and runs then repeat every 86,400,000 ms. scheduleAtFixedRate catches up
            // on missed runs after a delay.
            Date exec = dateUtil.addHour(dateUtil.addDate(dateUtil.toDate(new Date()), 1), DEFRAG_HOUR);
            timer.scheduleAtFixedRate(dtask, exec, 24 * 60 * 60 * 1000L); // every day
          }
        }
      } catch (Exception e) {
        strCriticalError = STR_ERR_UNKNOWN + ":" + Util.getStackString(e);
        Dump.out.error("", e);
      }

      // update t_userdir column name
      try {
        // Renames an older column of t_userdir; the exception raised once the column has already
        // been renamed is ignored.
        if (processRegisteredHsql != null) {
          dbUsers.execUpdate("ALTER TABLE t_userdir ALTER COLUMN desc RENAME TO description");
        }
      } catch (Exception e) {
        // ignore exception
      }

    } catch (Exception e) {
      Dump.out.error("", e);
      closeDB();
      return false;
    }

    return true;
  }

  /**
   * Checks the registered, user and (for advanced licenses only) alias databases in that order. A
   * database with a non-empty url or driver and enabled set to "on" is external; the first one
   * that is not starts the embedded server, and later checks reuse it. Each DEFRAG_ flag ends up
   * true only for the database whose check started the server. Returns false if the server cannot
   * be started.
   */
  private static boolean runHsqlDatabase() throws Exception {

    String url = currentprop.getProperty("registered.url", "").trim();
    String driver = currentprop.getProperty("registered.driver", "").trim();

    // A disabled database is treated as having no external settings, so it uses the embedded
    // server. enabled defaults to "on" when absent.
    if (!currentprop.getProperty("registered.enabled", "on").equalsIgnoreCase("on")) {
      url = "";
      driver = "";
    }

    int port = 0;
    // A missing or non-numeric embedded.port leaves port at 0, so no -port option is passed and
    // HSQLDB uses its own default port.
    String embport = currentprop.getProperty("embedded.port");
    try {
      port = Integer.parseInt(embport);
    } catch (NumberFormatException e) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("Invalid Embedded Port Number: " + embport);
      }
    }

    // For example, registered.url set with registered.enabled "on" keeps the registered database
    // external and starts nothing at this step.
    if ((url != null && url.length() != 0) || (driver != null && driver.length() != 0)) {
      DEFRAG_REG = false;
    } else {
      processRegisteredHsql = startHsqlDatabase("registered", port);
      if (processRegisteredHsql == null) {
        DEFRAG_REG = false;
        DEFRAG_USER = false;
        DEFRAG_ALIAS = false;
        return false;
      }
      DEFRAG_REG = true;
    }

    url = currentprop.getProperty("userdir.url", "").trim();
    driver = currentprop.getProperty("userdir.driver", "").trim();

    if (!currentprop.getProperty("userdir.enabled", "on").equalsIgnoreCase("on")) {
      url = "";
      driver = "";
    }

    // Once the server has been started by the registered check, the user database is not flagged
    // for defragmenting, even though it may also live in that server.
    if (processRegisteredHsql == null) {
      if ((url != null && url.length() != 0) || (driver != null && driver.length() != 0)) {
        DEFRAG_USER = false;
      } else {
        processRegisteredHsql = startHsqlDatabase("registered", port);
        if (processRegisteredHsql == null) {
          DEFRAG_REG = false;
          DEFRAG_USER = false;
          DEFRAG_ALIAS = false;
          return false;
        }
        DEFRAG_USER = true;
      }
    } else {
      DEFRAG_USER = false;
    }

    // The alias database is considered only for advanced licenses; otherwise DEFRAG_ALIAS keeps
    // its earlier value.
    if (isAdvanced()) {

      url = currentprop.getProperty("alias.url", "").trim();
      driver = currentprop.getProperty("alias.driver", "").trim();

      if (!currentprop.getProperty("alias.enabled", "on").equalsIgnoreCase("on")) {
        url = "";
        driver = "";
      }

      if (processRegisteredHsql == null) {
        if ((url != null && url.length() != 0) || (driver != null && driver.length() != 0)) {
          DEFRAG_ALIAS = false;
        } else {
          processRegisteredHsql = startHsqlDatabase("registered", port);
          if (processRegisteredHsql == null) {
            DEFRAG_REG = false;
            DEFRAG_USER = false;
            DEFRAG_ALIAS = false;
            return false;
          }
          DEFRAG_ALIAS = true;
        }
      } else {
        DEFRAG_ALIAS = false;
      }
    }

    return true;
  }

  /**
   * Launches org.hsqldb.Server as a child JVM on <root>/db/<database> and waits for its startup
   * output. The db folder is copied to db_tmp beforehand, and after a successful start db_tmp
   * replaces db_backup, so db_backup holds the data as it was just before the last successful
   * start. Any failure returns null.
   */
  private static Process startHsqlDatabase(String database, int port) throws Exception {
    try {
      String rootdir = getServerRootDir();

      File dbdir = new File(rootdir + "/db");
      File tmpdbdir = new File(rootdir + "/db_tmp");
      File bkpdbdir = new File(rootdir + "/db_backup");
      {
        // Any earlier db_tmp is removed first so the copy is not mixed with stale files.
        FileUtil.deleteDirOrFile(tmpdbdir);
        FileUtil.copyFolderOrFile(dbdir, tmpdbdir);
      }

      String osname = System.getProperty("os.name");

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("&&&&&&&&&&&&&  os.name=" + osname);
      }

      String x = ":";
      String os = osname.substring(0, Math.min(osname.length(), 3));
      if (os.equalsIgnoreCase("Win")) {
        x = ";";
      }

      Runtime runtime = Runtime.getRuntime();
      String home = System.getProperty("java.home", "");
      ArrayList params = new ArrayList(10);

      params.add(home + "/bin/java");
      params.add("-Xrs");

      params.add("-classpath");
      params.add(getClassPathString(home, x));

      String strparam = currentprop.getProperty("com.galvetix.sipadmin.hsqldb.startparam1");
      if (strparam != null && strparam.trim().length() > 0) {
        String[] ss = StringUtil.separateToArrayWithTrim(strparam, " ");
        for (int i = 0; i < ss.length; ++i) {
          params.add(ss[i]);
        }
      }
      params.add("org.hsqldb.Server");
      params.add("-database");
      params.add(rootdir + "/db/" + database);
      // The -port option is passed only for a non-zero port.
      if (port != 0) {
        params.add("-port");
        params.add(String.valueOf(port));
      }

      strparam = currentprop.getProperty("com.galvetix.sipadmin.hsqldb.startparam2");
      if (strparam != null && strparam.trim().length() > 0) {
        String[] ss = StringUtil.separateToArrayWithTrim(strparam, " ");
        for (int i = 0; i < ss.length; ++i) {
          params.add(ss[i]);
        }
      }

      String[] prm = new String[params.size()];
      params.toArray(prm);
      Process process = runtime.exec(prm);

      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(StringUtil.join(prm, "\n"));
      }

      InputStream is = null;
      DataInputStream in = null;
      try {
        is = process.getInputStream();
        in = new DataInputStream(is);

        String readline = null;
        // Output lines are read until one of three outcomes: end of stream, a line mentioning an
        // exception, or the startup line.
        for (;;) {
          readline = in.readLine();
          if (readline == null) {
            if (Dump.out.isDebugEnabled()) {
              Dump.out.debug("HSQLDB Server process: return null");
            }
            process.destroy();
            return null;
          }

          if (Dump.out.isDebugEnabled()) {
            Dump.out.debug("--" + readline);
          }

          // A line containing "Exception" counts as a failed start; the process is destroyed and
          // db_backup is left as it was.
          if (readline.indexOf("Exception") >= 0) {
            process.destroy();
            return null;
          }

          // A line containing "From command line" is taken as the sign that the server finished
          // reading its options and is up.
          if (readline.indexOf("From command line") >= 0) {
            break;
          }
        }
        Dump.out.info("hsql server start !!");

        // The backup is rotated only after a successful start.
        FileUtil.deleteDirOrFile(bkpdbdir);
        tmpdbdir.renameTo(bkpdbdir);
      } finally {
        IOUtil.close(in);
        IOUtil.close(is);
      }

      return process;

    } catch (Throwable e) {
      Dump.out.error("", e);
    }

    return null;
  }

  /**
   * True when a license file exists and its product ID passes matchLicense.
   */
  public static boolean hasLicense() {

    boolean b = false;
    if (SocketWrap.hasLicenseFile(getUserLicenseFilename())) {
      String pid = SocketWrap.getProductID();
      Dump.out.debug("PID=" + pid);
      b = matchLicense(pid);
    }

    return b;

  }

  /**
   * The product ID must start with the OEM code OCD and the product code must be "10". PBX mode is
   * always allowed.
   */
  public static boolean isSipServerAllowed() {
    if (bPbx) {
      return true;
    }

    String pid = SocketWrap.getProductID();

    if (!pid.startsWith(OCD)) {
      return false;
    }

    // 10: Ondo
    return SocketWrap.getProduct().equals("10");
  }

  /**
   * Valid when SocketWrap reports a result of 0; otherwise the grace period in licenseWait
   * decides.
   */
  public static boolean isValid() {
    if (bPbx) {
      return true;
    }

    if (SocketWrap.getLResult() == 0) {
      return true;
    }

    if (licenseWait()) {
      return true;
    }

    return false;
  }

  public static boolean isAcademic() {
    if (bPbx) {
      return false;
    }
    return SocketWrap.isAcademic();
  }

  public static boolean isPersonal() {
    if (bPbx) {
      return false;
    }
    return SocketWrap.isPersonal();
  }

  public static boolean isStandard() {
    if (bPbx) {
      return false;
    }
    return SocketWrap.isStandard();
  }

  public static boolean isAdvanced() {
    if (bPbx) {
      return bAdvancedPBXOption;
    }

    return SocketWrap.isAdvanced();
  }

  private static boolean isDigitalk() {
    return OCD.equals("DT");
  }

  /**
   * -1 means no limit; other configurations allow two domains.
   */
  public static int maxDomains() {
    if (isAdvanced()) {
      return -1; // infinite
    }

    if (isDigitalk()) {
      return -1; // infinite
    }

    return 2; // 2 = default+1 domain
  }

  public static boolean isEvalVersion() {
    if (bPbx) {
      return false;
    } else {
      return SocketWrap.isEvalVersion();
    }
  }

  public static boolean isEvalAdvanced() {
    if (bPbx) {
      return false;
    }
    return SocketWrap.isEvalAdvanced();
  }

  public static boolean isTempLicense() {
    if (bPbx) {
      return false;
    } else {
      return SocketWrap.isTemporaryLicense();
    }
  }

  public static String getFullProdName() {
    if (bPbx) {
      return "";
    } else {
      return SocketWrap.getFullProdName();
    }
  }

  public static String getProdName() {
    if (bPbx) {
      return "";
    } else {
      return SocketWrap.getProdName();
    }
  }

  public static String getModelName() {
    if (bPbx) {
      return "";
    } else {
      return SocketWrap.getModelName();
    }
  }

  public String getPID() {
    if (bPbx) {
      return "BR99999999999999";
    } else {
      return SocketWrap.getProductID();
    }
  }

  public static boolean isMultiPbx() {
    if (bPbx) {
      return false;
    } else {
      return SocketWrap.isMultiPbx();
    }
  }

  public static boolean isMs() {
    return OCD.equals("MS");
  }

  /**
   * Only the length is checked: after removing dashes at least 16 characters are required.
   * "ABCD-EFGH-IJKL-MNOP" passes with 16, while "AB-12" and the empty string fail.
   */
  protected static boolean matchLicense(String id) {
    if (id.length() == 0) {
      return false;
    }

    id = StringUtil.replace(id, "-", "");

    if (id.length() < 16) {
      return false;
    }

    return true;
  }

  public boolean forPbx() {
    return false;
  }

  /**
   * Rebuilds the special rules of the dial plan at startup. It loads the plan variables, restores
   * the rule file from its backup when missing, removes the built-in rules by name (including
   * older spellings), inserts a fresh no-authorization rule just before the default rules at the
   * end of the table, drops the first <share> rule and saves the table. Errors are only logged.
   */
  protected static void initDialPlan() {
    try {
      Properties prop = Util.loadPropertiesNullIfNotExist(getRuleVariablesPropFileName());
      if (prop == null) {
        prop = new Properties();
      }

      DialPlan.initPlanVals(prop);

      String rulefn = getRuleFileName();
      File ruleFile;
      // restore the dial plan from its backup if it is missing
      if (!(ruleFile = new File(rulefn)).isFile()) {
        // The backup is renamed rather than copied, so after this only the restored rule file
        // remains.
        new File(getRuleBackupFileName()).renameTo(ruleFile);
      }

      RuleTable table = new RuleTable(rulefn);

      Vector rules = table.getVector();

      // After a removal, i is decremented so the element that moved into slot i is checked as
      // well.
      for (int i = 0; i < rules.size(); i++) {
        Rule rule = (Rule) rules.get(i);

        if ("<management>".equals(rule.name)) {
          rules.remove(i);
          i--;
        } else if ("<no authoraization>".equals(rule.name)) {
          rules.remove(i);
          i--;
        } else if ("<no authorization>".equals(rule.name)) {
          rules.remove(i);
          i--;
        } else if ("{no authorization}".equals(rule.name)) {
          rules.remove(i);
          i--;
        } else if ("<outbound>".equals(rule.name)) {
          rules.remove(i);
          i--;
        }
      }

      // add the 'No Authorization' rule
      String registercond = "$request=\"^REGISTER\";";
      // The rule matches REGISTER requests from the local host whose User-Agent begins with SHP2,
      // and registers them without authentication while disabling forwarding to an upper
      // registrar. SHP2 is placed after '^' without escaping, so regular expression characters in
      // it take effect.
      registercond += "$localhost=true;";
      registercond += "user-agent=^" + SHP2;
      String registeraction = "$action=register;$auth=false;";
      registeraction += "&net.registrar.upper.allow=false";
      RuleEx ruleNoAuth = new RuleEx(new String[] { "{no authorization}", registercond, registeraction, "" });
      // The insert position assumes the default rules are the last entries of the table. With
      // fewer rules than defaults the index is negative, the insert throws, and the catch skips
      // the save.
      rules.add(rules.size() - RuleTable.defaultRules.length, ruleNoAuth);

      // remove the '<share>' rule
      for (int i = 0; i < rules.size(); i++) {
        // Only the first <share> rule is removed.
        if (((Rule) rules.get(i)).name.equals("<share>")) {
          rules.remove(i);
          break;
        }
      }

      table.save(getRuleFileName());
    } catch (Exception e) {
      Dump.out.error("", e);
    }

  }

  /**
   * Maps the license model code to a level for product "10": A0 evaluation, B0 personal, C0
   * academic, E0 advanced, F0 evaluation advanced, and any other model standard. No license,
   * another product code or an error gives LC_EMPTY. PBX mode is always LC_STD.
   */
  protected static short readLicenseType() {
    if (bPbx) {
      return LC_STD;
    } else {
      int level = LC_EMPTY;
      try {
        if (hasLicense()) {
          String model = SocketWrap.getModel();

          // 10 : Ondo
          if (SocketWrap.getProduct().equals("10")) {
            if (model.equals("A0")) {
              level = LC_EVL;
            } else if (model.equals("B0")) {
              level = LC_PSN;
            } else if (model.equals("C0")) {
              level = LC_ACM;
            } else if (model.equals("E0")) {
              level = LC_ADV;
            } else if (model.equals("F0")) {
              level = LC_EVL_ADV;
            } else {
              level = LC_STD;
            }
          }
        }
      } catch (Exception e) {
        Dump.out.error("", e);
      }
      // LC_EMPTY is -1, so callers can tell "no license" apart from LC_NONE.
      return (short) level;
    }
  }

  public boolean hasExpireDate() {
    if (bPbx) {
      return false;
    } else {
      return SocketWrap.hasExpireDate();
    }
  }

  public static boolean isExpired() {
    if (bPbx) {
      return false;
    } else {
      return SocketWrap.isExpired();
    }
  }

  /**
   * Negative values from SocketWrap are clamped to 0; PBX mode reports 10000.
   */
  public static long getDaysLeft() {
    if (bPbx) {
      return 10000;
    } else {
      long result = SocketWrap.getDaysLeft();
      if (result < 0) {
        result = 0;
      }
      return result;
    }
  }

  /**
   * Saves the string to ur.properties only after checkURString accepts it for the current host
   * address. The file is rewritten with just the string and the encrypted current time, so other
   * entries there, such as those used by licenseWait, are dropped.
   */
  public static boolean setURString(String ur) {
    try {
      // check
      if (!checkURString(ur)) {
        return false;
      }

      Properties prop = new Properties();
      prop.setProperty("ur", ur);

      // tr add
      prop.setProperty("tr", EasyCryptoUtil.enc(String.valueOf(System.currentTimeMillis())));

      Util.saveProperties(getURFileName(), prop, "");

      return true;
    } catch (Exception e) {
      Dump.out.error("", e);
    }

    return false;
  }

  /**
   * A missing file, tr or ur gives false. While the stored time plus the offset is still ahead of
   * now, the string is accepted as is; otherwise it is checked against the current host address
   * again and the time is renewed.
   */
  public static boolean checkInstalledURString() {
    try {
      Properties prop = Util.loadProperties(getURFileName());
      if (prop == null) {
        return false;
      }

      // tr check
      String tr = prop.getProperty("tr");
      if (tr == null) {
        return false;
      }

      // ur get
      String ur = prop.getProperty("ur");
      if (ur == null) {
        return false;
      }

      // validate tr
      if (Long.parseLong(EasyCryptoUtil.dec(tr)) + CHECK_IPADDRESS > System.currentTimeMillis()) {
        // Once the window has passed, a string made for another host address fails here, because
        // setURString revalidates it.
        return true;
      } else {
        // reenter ur string
        return setURString(ur);
      }

    } catch (Exception e) {
      Dump.out.error("", e);
    }

    return false;
  }

  public static boolean checkURString(String url) {
    try {
      String[] t = StringUtil.separateToArray(url, "-");

      if (t.length < 3) {
        Dump.out.error("setURString 1 ");
        return false;
      }

      long ur = Long.parseLong(t[0]);

      // An address without dots, such as an IPv6 text, makes toLongIPAddrHash throw, which the
      // catch below turns into false.
      long exp1 = toLongIPAddrHash(getIP()) + Long.parseLong(t[1]) * 2 + Long.parseLong(t[2]) * 3;

      return exp1 == ur;
    } catch (Exception e) {
      Dump.out.error("", e);
    }

    return false;
  }

  public static long toLongIPAddrHash(String strip) {

    long ret = 0;
    String[] addr = StringUtil.separateToArray(strip, ".");

    for (int i = 0; i < addr.length; ++i) {
      ret += Long.parseLong(addr[i]);
    }

    return ret;

  }

  public static String getIP() {
    try {
      InetAddress addr = InetAddress.getLocalHost();

      Dump.out.debug(addr.getHostAddress());

      return addr.getHostAddress();
    } catch (Exception e) {
      Dump.out.error("", e);
    }

    return "0.0.0.0";
  }

  public boolean restoreUserDataAndLicenseFile() {
    return restoreUserDataAndLicenseFile(getSession());
  }

  /**
   * Restores the backups and then invalidates the session's pending rollback, so that it takes no
   * further action. PBX mode does nothing and returns true.
   */
  public static boolean restoreUserDataAndLicenseFile(HttpSession session) {
    if (bPbx) {
      return true;
    }

    synchronized (SipAdminBase.class) {
      boolean ret = restoreUserDataAndLicenseFileStatic();

      if (session == null) {
        return ret;
      }

      RollbackActivationProcess sessionValue =
          (RollbackActivationProcess) session.getAttribute(SESSIONKEY_ROLLBACK_ACTIVATION);

      if (sessionValue != null) {
        sessionValue.invalidate();
      }

      return ret;
    }
  }

  /**
   * Moves each .bak file back over its current file, deleting the current file first, then reloads
   * the license. If both backups exist, the result is that of the license rename alone, because
   * bRes is overwritten.
   */
  public static boolean restoreUserDataAndLicenseFileStatic() {
    if (bPbx) {
      return true;
    }

    synchronized (SipAdminBase.class) {
      tl = false;

      File ud = new File(getBackupOfUserDataFilename());
      File ul = new File(getBackupOfUserLicenseFilename());

      boolean bRes = true;

      if (ud.isFile()) {
        File udCurrent = new File(getUserDataFilename());
        udCurrent.delete();

        bRes = ud.renameTo(udCurrent);

        if (!bRes) {
          Dump.out.error("Can not restore the UserDataFile " + getUserDataFilename());
        }
      }

      if (ul.isFile()) {
        File ulCurrent = new File(getUserLicenseFilename());
        ulCurrent.delete();

        // renameTo is used for the move, so a failure leaves the backup in place for the next
        // startup to retry.
        bRes = ul.renameTo(ulCurrent);

        if (!bRes) {
          Dump.out.error("Can not restore the UserLicenseFile " + getUserLicenseFilename());
        }
      }

      // The license is reloaded whether or not the renames succeeded.
      SocketWrap.readLicenseFile(getUserLicenseFilename());

      return bRes;
    }
  }

  /**
   * Writes an encrypted license file with fixed fields and an expiry date only if none exists.
   * Returns true also when the file already existed, and false only on a write error.
   */
  protected boolean newUserDataFile2() {
    try {
      File ul = new File(getUserLicenseFilename());

      if (!ul.isFile()) {
        // create the license file if there is none
        String pid_forhistory = "";

        pid_forhistory = "PID=MS42779245542837\n";
        String product_code = "10";
        String model_code = "D0";
        String mac_addr = "999999999999";
        String others = "Ver=2.2";

        StringBuffer filedata = new StringBuffer();

        filedata.append(pid_forhistory);
        filedata.append("ProductCode=" + product_code + "\n");
        filedata.append("ModelCode=" + model_code + "\n");
        filedata.append("MACADDR=" + mac_addr + "\n");
        filedata.append("Others=" + others + "\n");

        long currenttime = System.currentTimeMillis();

        filedata.append("DateCreated=" + String.valueOf(currenttime) + "\n");

        DateUtil date = DateUtil.getInstance();

        Date today = new Date(currenttime);
        // Expiry is the date from DateUtil.toDate for today plus SocketWrap.MSEXPIRE days, stored
        // in milliseconds.
        Date expiredate = date.addDate(date.toDate(today), SocketWrap.MSEXPIRE);
        long enddate = expiredate.getTime();

        filedata.append("ExpireDate=" + String.valueOf(enddate) + "\n");

        IOUtil.writeStringToFile(ul, EasyCryptoUtil.enc(filedata.toString()), "UTF8");
      }

      return true;

    } catch (IOException e) {
      Dump.out.error("", e);
    }

    return false;
  }

  /**
   * Starts an activation by moving the current user data and license files to their .bak names,
   * records the backup time and a new rollback object in the session, and asks SocketWrap.getUD to
   * create new user data. Returns whether a non-empty user data file exists afterwards.
   */
  protected boolean newUserDataFile(String flagstr, boolean fromuploadprocess) throws IOException {
    synchronized (SipAdminBase.class) {
      File ud = new File(getBackupOfUserDataFilename());
      File ul = new File(getBackupOfUserLicenseFilename());

      Dump.out.debug("newUserDataFile 1 " + flagstr);

      // Outside the upload flow, an existing backup means an activation is already pending, so
      // nothing is moved.
      if ((ud.exists() || ul.exists()) && !fromuploadprocess) {
        Dump.out.debug("newUserDataFile 2 " + flagstr);
        // should not happen
        return false;
      }

      prev_pid = SocketWrap.getProductID();

      File udCurrent = new File(getUserDataFilename());
      File ulCurrent = new File(getUserLicenseFilename());

      if (udCurrent.isFile()) {
        if (!udCurrent.renameTo(ud)) {
          if (!fromuploadprocess) {
            Dump.out.debug("newUserDataFile 4 " + flagstr);
            return false;
          } else {
            // In the upload flow a failed rename is tolerated when a backup already exists; the
            // current file is deleted instead so the old backup stays the rollback point.
            if (ud.isFile()) {
              if (false == udCurrent.delete()) {
                Dump.out.debug("newUserDataFile 3 " + flagstr);
                return false;
              }
            }
          }
        }
      }

      if (ulCurrent.isFile()) {
        if (!ulCurrent.renameTo(ul)) {
          if (!fromuploadprocess) {
            Dump.out.debug("newUserDataFile 6 " + flagstr);
            // Outside the upload flow, a failed license move puts the data file back, so both
            // files stay as they were.
            ud.renameTo(udCurrent);
            return false;
          } else {
            if (ul.isFile()) {
              if (false == ulCurrent.delete()) {
                Dump.out.debug("newUserDataFile 5 " + flagstr);
                return false;
              }
            }
          }
        }
      }

      // No data backup after the moves means there was no data file before, so this counts as an
      // initial install.
      if (!ud.isFile()) {
        initialinstall = true;
      } else {
        initialinstall = false;
      }
      Dump.out.debug("newUserDataFile 7 " + flagstr);

      // File.lastModified returns 0 for a missing file, so an initial install stores "0".
      setSessionValue(SESSIONKEY_DATE_LICENSE_BACKUP, String.valueOf(ud.lastModified()));

      RollbackActivationProcess sessionValue =
          (RollbackActivationProcess)getSessionValue(SESSIONKEY_ROLLBACK_ACTIVATION);

      if (sessionValue != null) {
        sessionValue.invalidate();
      }

      setSessionValue(SESSIONKEY_ROLLBACK_ACTIVATION, new RollbackActivationProcess(ud.lastModified()));

      // This call is expected to write the new user data file checked below.
      SocketWrap.getUD(flagstr);

      // Both conditions are read after getUD, so a missing or empty file gives false.
      return udCurrent.isFile() && udCurrent.length() > 0;
    }
  }

  /**
   * Moves both current files to their .bak names. If the license move fails, the data file is
   * moved back; a missing current data file fails at the first step.
   */
  protected boolean backupFiles() {
    synchronized (SipAdminBase.class) {
      Dump.out.debug("backupFiles 1 ");
      File udCurrent = new File(getUserDataFilename());
      File ulCurrent = new File(getUserLicenseFilename());
      File ud = new File(getBackupOfUserDataFilename());
      File ul = new File(getBackupOfUserLicenseFilename());

      if (!udCurrent.renameTo(ud)) {
        return false;
      }

      if (!ulCurrent.renameTo(ul)) {
        ud.renameTo(udCurrent);
        return false;
      }

      return true;
    }
  }

  /**
   * Moves the staged contents of the u folder over the web root, overwriting existing files;
   * nothing happens when the folder is absent.
   */
  private static void moveUpdateFiles() {
    File file1;
    {
      file1 = new File(getUpdateTempDir());
      if (!file1.isDirectory()) {
        return;
      }
    }

    File file2 = new File(rootPath());

    FileUtil.moveOverwriteFolderOrFile(file1, file2);
  }

  /**
   * Confirms the backup made by newUserDataFile in this session is still the same file: its
   * modification time must equal the time stored in the session. A missing backup is accepted only
   * on an initial install. Without the session value the check fails.
   */
  protected boolean workOnActivate() {
    if (bPbx) {
      return false;
    }

    synchronized (SipAdminBase.class) {
      String datestr = (String) getSessionValue(SESSIONKEY_DATE_LICENSE_BACKUP);

      if (datestr == null) {
        Dump.out.debug("could not find Session date information. ");
        return false;
      }

      File ud = new File(getBackupOfUserDataFilename());

      if (!ud.isFile()) {
        if (!initialinstall) {
          Dump.out.debug("could not find udf.bak file. " + ud.getAbsolutePath());
          return false;
        }
        return true;
      }

      // An unparsable session value becomes 1, which a real file time is very unlikely to equal.
      return (ud.lastModified() == StringUtil.toLong(datestr, 1));
    }
  }

  /**
   * Finishes an activation: where a new current file exists its backup is deleted, otherwise the
   * backup is moved back; the session's rollback is then invalidated.
   */
  protected void removeLicenseBackupFile() {
    synchronized (SipAdminBase.class) {
      File udCurrent = new File(getUserDataFilename());
      File ulCurrent = new File(getUserLicenseFilename());
      File ud = new File(getBackupOfUserDataFilename());
      File ul = new File(getBackupOfUserLicenseFilename());

      if (udCurrent.isFile()) {
        ud.delete();
      } else {
        ud.renameTo(udCurrent);
      }

      if (ulCurrent.isFile()) {
        ul.delete();
      } else {
        ul.renameTo(ulCurrent);
      }

      RollbackActivationProcess sessionValue =
          (RollbackActivationProcess) getSessionValue(SESSIONKEY_ROLLBACK_ACTIVATION);

      if (sessionValue != null) {
        sessionValue.invalidate();
      }
    }
  }

  /**
   * The four checks run in order and the first failure returns false: license present, product
   * allowed, license valid or in grace, and license version not older than the application.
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
   * Reads c.properties from inside the uploaded archive and compares its version with the licensed
   * version; false if the archive lacks that entry.
   */
  protected boolean checkLicenseAndWarVersion() throws IOException {
    String contents =
        UpdateUtil.getText(new File(getUploadFileNameWaitForActivating()), "WEB-INF/work/sv/tmpl/c.properties");
    if (contents == null) {
      return false;
    }
    return checkVersion(contents);
  }

  protected static boolean checkLicenseAndCurrentVersion() throws IOException {
    if (bPbx) {
      return true;
    } else {
      return checkVersion(IOUtil.readStringFromFile(new File(getCFileName()), "UTF8"));
    }
  }

  /**
   * Compares the decrypted VER from the given properties text with the licensed version, part by
   * part up to the shorter length; false only when the licensed part is lower at the first
   * difference. License 2.3 with application 2.4.1 fails (3 < 4), license 3.0 with 2.9 passes, and
   * license 2.3 with 2.3.5 passes because the extra part is ignored. If either version is missing,
   * the check passes.
   */
  protected static boolean checkVersion(String contents) throws IOException {
    synchronized (SipAdminBase.class) {
      Properties prop = new Properties();
      prop.load(new ByteArrayInputStream(contents.getBytes("UTF8")));

      String warversion = prop.getProperty("VER");

      if (warversion != null) {
        warversion = EasyCryptoUtil.dec(warversion);
      }

      String currentversion = SocketWrap.getVer();

      if (currentversion != null && warversion != null) {
        String[] currentv = StringUtil.separateToArrayWithTrim(currentversion, ".");
        String[] warv = StringUtil.separateToArrayWithTrim(warversion, ".");
        // Parts that are not numbers count as 0.
        for (int i = 0; i < Math.min(currentv.length, warv.length); ++i) {
          Dump.out.debug("CV:" + currentv[i] + "-" + warv[i]);
          if (StringUtil.toInt(currentv[i], 0) < StringUtil.toInt(warv[i], 0)) {
            return false;
          } else if (StringUtil.toInt(currentv[i], 0) > StringUtil.toInt(warv[i], 0)) {
            break;
          }
        }
        return true;
      }

      Dump.out.debug("v:" + currentversion + "-" + warversion);
      return true;
    }
  }

  /**
   * Keeps a copy of the current user data as udf2.dat for signing, then restores the backups. If
   * udf2.dat already exists nothing changes and the result is true; without a current data file
   * the backups are restored and the result is false.
   */
  public boolean restoreCurrentLicenseAndUdfBackup() {
    File ud = new File(getUserDataFilename());
    File ud2 = new File(getUserDataBackupFilenameForGetSignature());

    if (ud2.isFile()) {
      return true;
    }

    if (!ud.isFile()) {
      restoreUserDataAndLicenseFile();

      return false;
    }

    // The rename moves the current data file aside before the restore puts the backup in its
    // place.
    ud.renameTo(ud2);

    restoreUserDataAndLicenseFile();

    return true;
  }

  /**
   * Creates domain.properties with onoff=on only when the file is missing and sv.properties has
   * multiple domains on; an existing file is left alone.
   */
  private static void initForDomainPropertiesIfNotExist() throws IOException {
    // create domain.properties, if multiple domain is on
    if ((new File(getDomainPropertiesFileName())).isFile()) {
      return;
    }

    // Reads the raw key through get, so the value must be exactly "on".
    if ("on".equals(currentprop.get("net.registrar.multipledomain"))) {
      // turn on domain function
      Properties prop = new Properties();
      prop.setProperty("onoff", "on");
      faccess.saveProperties(getDomainPropertiesFileName(), prop, "");
    }
  }

  /*
   * sv.properties  ---> running.properties
   * domain.properties ---> added to running.properties.
   */
  private static void makeRunningPropertiesFile() throws IOException {

    // Builds the running properties from a fresh read of sv.properties: it converts the admin's
    // on/off keys into the numeric and boolean keys the server reads, removes work-only and "tmp."
    // keys, adds per-domain entries from domain.properties, fills in the embedded alias database
    // when alias is off, and finally lays userconfig.properties over the result.
    synchronized (SipAdminBase.class) {

      Properties propmain, propdomain, proptmp;

      propmain = readProperties();

      // Edits go to a clone, so currentprop and propmain stay as read and the later lookups in
      // propmain see the original "tmp." keys.
      propdomain = (Properties) propmain.clone();

      // authpolicy
      int pol1 = ("on".equals(propdomain.getProperty("net.auth.policy2")) ? 2 : 0);
      int pol2 = ("on".equals(propdomain.getProperty("net.auth.policy3")) ? 1 : 0);
      int pol3 = ("on".equals(propdomain.getProperty("net.auth.policy4")) ? 4 : 0);
      // Bits: policy2 is 2, policy3 is 1, policy4 is 4. With policy2 and policy4 on and policy3
      // off, the value is 6.
      propdomain.setProperty("net.auth.policy", String.valueOf(pol1 | pol2 | pol3));

      // authrequest
      pol1 = ("on".equals(propdomain.getProperty("net.auth.request_i")) ? 2 : 0);
      pol2 = ("on".equals(propdomain.getProperty("net.auth.request_r")) ? 1 : 0);
      pol3 = ("on".equals(propdomain.getProperty("net.auth.request_m")) ? 4 : 0);
      // Bits: request_i is 2, request_r is 1, request_m is 4; all three on gives 7.
      propdomain.setProperty("net.auth.request", String.valueOf(pol1 | pol2 | pol3));

      // ipfilter
      String tmpfilter = propdomain.getProperty("net.sip.ipfilter.type", "disable");
      // "allow" and "block" turn the filter on with opposite allow values; any other type,
      // including the default "disable", turns it off.
      if ("allow".equalsIgnoreCase(tmpfilter)) {
        propdomain.setProperty("net.sip.ipfilter.allow", "true");
        propdomain.setProperty("net.sip.ipfilter", "true");
      } else if ("block".equalsIgnoreCase(tmpfilter)) {
        propdomain.setProperty("net.sip.ipfilter.allow", "false");
        propdomain.setProperty("net.sip.ipfilter", "true");
      } else {
        propdomain.setProperty("net.sip.ipfilter", "false");
      }

      // portmap(net.portmap.cache.use, net.portmap.cache.period)
      // default: true, 24h(86400000:ms)
      tmpfilter = propdomain.getProperty("sipadmin.net.portmap.cache.period.sec");
      // Seconds are converted to milliseconds: "3600" gives 3600000, and a non-numeric value falls
      // back to 86400 seconds. When the key is absent, no period is written, but caching stays on.
      boolean bPortmapCache = true;
      if (tmpfilter != null) {
        int portmapperiod = StringUtil.toInt(tmpfilter.trim(), 60 * 60 * 24);
        propdomain.setProperty("net.portmap.cache.period", String.valueOf(portmapperiod * 1000));
        if (portmapperiod == 0) {
          bPortmapCache = false;
        }
      }
      // A cache size of 0 also turns the cache off.
      tmpfilter = propdomain.getProperty("net.portmap.cache.size");
      if (tmpfilter != null) {
        int size = StringUtil.toInt(tmpfilter.trim(), 24);
        if (size == 0) {
          bPortmapCache = false;
        }
      }
      propdomain.setProperty("net.portmap.cache.use", String.valueOf(bPortmapCache));

      // upnp(net.upnp.timer.use, net.upnp.timer.period)
      // default: 30sec
      int upnpperiod = StringUtil.toInt(propdomain.getProperty("sipadmin.net.upnp.timer.period.sec", "30").trim(), 30);
      // "45" gives use=true and period 45000; "0" turns the timer off without writing a period; a
      // non-numeric value falls back to 30 seconds.
      if (upnpperiod == 0) {
        propdomain.setProperty("net.upnp.timer.use", "false");
      } else {
        propdomain.setProperty("net.upnp.timer.use", "true");
        propdomain.setProperty("net.upnp.timer.period", String.valueOf(upnpperiod * 1000));
      }

      // The work-only keys are dropped after they have been converted above.
      for (int i = 0; i < PROPERTIES_KEY_FOR_WORK.length; ++i) {
        propdomain.remove(PROPERTIES_KEY_FOR_WORK[i]);
      }

      // Must run before the "tmp." keys are stripped below, because it reads tmp.radius.onoff from
      // the clone. 1812 and 1813 are the standard RADIUS authentication and accounting ports.
      if (isAdvanced()) {
        // for radius authorization (tmp.radius.onoff= on/off)
        if (propdomain.getProperty("tmp.radius.onoff", "off").equals("on")) {
          propdomain.setProperty("net.usrdir.plugins", "plugin.radius.RadiusAuth");
          propdomain.setProperty("radius.authport", propmain.getProperty("tmp.radius.authport", "1812"));
          propdomain.setProperty("radius.acctport", propmain.getProperty("tmp.radius.acctport", "1813"));
          propdomain.setProperty("radius.radiushost", propmain.getProperty("tmp.radius.radiushost", "localhost"));
          String shardsecret = propmain.getProperty("tmp.radius.sharedsecret");
          if (shardsecret != null && shardsecret.length() > 0) {
            propdomain.setProperty("radius.sharedsecret", shardsecret);
          }
        }
      }

      // property with 'tmp.' Key is just for work area, not for sv.properties
      for (Iterator it = propdomain.entrySet().iterator(); it.hasNext();) {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // entry set.
        Map.Entry e = (Map.Entry)it.next();
        if (((String)e.getKey()).startsWith("tmp.")) {
          it.remove();
        }
      }

      // special case: add ";transport=tcp" to net.registrar.upper.url
      if ("TCP".equals(propmain.getProperty("tmp.net.registrar.upper.protocol"))) {
        // The comparison ignores case, so a URL that already ends with ";TRANSPORT=TCP" is not
        // changed.
        String trans = ";transport=tcp";
        String strurl = propmain.getProperty("net.registrar.upper.url", "");
        if (strurl.toLowerCase().indexOf(trans) < 0) {
          propdomain.setProperty("net.registrar.upper.url", strurl + trans);
        }
      }

      // add domain properties
      proptmp = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
      // Domain settings are applied only when domain.properties exists; onoff accepts "true" or
      // "on".
      if (proptmp != null) {
        // The result is written to both the registrar and the auth multiple-domain keys.
        String onoff = ("true".equals(proptmp.getProperty("onoff", "false")) || "on".equals(proptmp.getProperty("onoff"))) ? "on" : "off";
        propdomain.setProperty("net.registrar.multipledomain", onoff);
        propdomain.setProperty("net.auth.multipledomain", onoff);
        if ("on".equals(onoff)) {
          int index = 0;
          // Domains are read as domain0, domain1 and so on up to the first missing or empty name.
          // Disabled ones are skipped, but the server numbering stays consecutive from 1: with
          // domain0 "a", domain1 "b" disabled and domain2 "c", the result is net.net1.domain=a and
          // net.net2.domain=c.
          int domainidx = 1;
          for (;;) {
            // read domain entries
            String d = proptmp.getProperty("domain" + index + ".name");
            // A gap in the numbering ends the scan, so domains listed after a gap are ignored.
            if (d == null || d.length() == 0) {
              break;
            }

            boolean disabled = StringUtil.toBoolean(proptmp.getProperty("domain" + index + ".disabled", "false"), false);
            if (disabled) {
              ++index;
              continue;
            }

            // net.net#.domain
            propdomain.setProperty("net.net" + domainidx + ".domain", d);
            ++domainidx;

            // net.auth.[domain].
            String strnet = "net.auth." + d + ".";

            // realm
            propdomain.setProperty(strnet + "realm", proptmp.getProperty("domain" + index + ".realm", ""));

            // authpolicy(register_authuser-->2, invite_authuser-->4)
            boolean bregauth, binvauth;
            // Per-domain flags fall back to the global flags from sv.properties when the domain
            // has no value of its own.
            bregauth =
                "on".equals(proptmp.getProperty("domain" + index + ".register_authuser", propmain
                    .getProperty("net.auth.policy2")));
            binvauth =
                "on".equals(proptmp.getProperty("domain" + index + ".invite_authuser", propmain
                    .getProperty("net.auth.policy4")));
            propdomain.setProperty(strnet + "policy", String.valueOf((bregauth ? 2 : 0) | (binvauth ? 4 : 0)));

            // authrequest(invite-->2,register-->1,message-->4)
            boolean binvite, bregist, bmessage;
            binvite =
                "on".equals(proptmp.getProperty("domain" + index + ".invite", propmain
                    .getProperty("net.auth.request_i")));
            bregist =
                "on".equals(proptmp.getProperty("domain" + index + ".register", propmain
                    .getProperty("net.auth.request_r")));
            bmessage = false;
            // bmessage is fixed to false, so the per-domain request value is at most 3.
            propdomain.setProperty(strnet + "request", String.valueOf((binvite ? 2 : 0) | (bregist ? 1 : 0)
                | (bmessage ? 4 : 0)));

            ++index;
          }
        }
      }

      // With alias.enabled absent or "off", the alias database is pointed at the embedded HSQLDB
      // server on the local host.
      String strDialmode = propmain.getProperty("alias.enabled", "off");

      if ("off".equals(strDialmode)) {

        // alias db disabled: use the embedded hsql
        String strport = propmain.getProperty("embedded.port", "").trim();
        if (strport.length() > 0) {
          strport = ":" + strport;
        }
        propdomain.setProperty("alias.url", "jdbc:hsqldb:hsql://127.0.0.1" + strport);
        propdomain.setProperty("alias.driver", "org.hsqldb.jdbcDriver");
        propdomain.setProperty("alias.user", "sa");
        propdomain.setProperty("alias.password", "");
        Configuration.processPassword(propdomain, "alias");
      }

      // userconfig.properties
      proptmp = faccess.loadPropertiesNullIfNotExist(getUserConfigPropertiesFileName());
      // Applied last, so userconfig.properties overrides every key set above.
      if (proptmp != null) {
        propdomain.putAll(proptmp);
      }

      // save running properties
      faccess.saveProperties(getRunningPropertiesFileName(), propdomain, "");
    }

  }

  /**
   * Updates the existing running properties file in place for a changed domain list and tells the
   * running server to reload. Unlike makeRunningPropertiesFile it does not touch the
   * multiple-domain switches, and per-domain defaults come from the running file itself.
   */
  protected void mergeRunningPropertiesAndDomainAndUpdate() throws IOException {
    if (ptDomain == null) {
      // Matches the whole key, for example net.net12.domain.
      ptDomain = Pattern.compile("net\\.net.*\\.domain");
    }

    synchronized (SipAdminBase.class) {

      Properties tmp, proptmp;

      tmp = faccess.loadPropertiesNullIfNotExist(getRunningPropertiesFileName());

      { // for the case: domain entry is changed

        // remove pre-exist domains
        ArrayList predo = new ArrayList();
        // Collects the old domain names while removing their net.netN.domain keys, so their
        // net.auth.<domain>. entries can be removed next.
        for (Iterator it = tmp.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry)it.next();
          String key = (String)e.getKey();
          if (ptDomain.matcher(key).matches()) {
            it.remove();
            predo.add((String)e.getValue());
          }
        }
        // The order of removal does not affect the result; it only walks the list of collected
        // names.
        for (int i = predo.size() - 1; i >= 0; --i) {
          String predomain = (String)predo.get(i);
          String predomain2 = "net.auth." + predomain + ".";
          for (Iterator it = tmp.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            if (((String)e.getKey()).startsWith(predomain2)) {
              it.remove();
            }
          }
        }
      }

      // add domain properties
      proptmp = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
      // The same per-domain expansion as in makeRunningPropertiesFile, applied to the running
      // file.
      if (proptmp != null) {
        String onoff = ("true".equals(proptmp.getProperty("onoff", "false")) || "on".equals(proptmp.getProperty("onoff"))) ? "on" : "off";
        if ("on".equals(onoff)) {
          int index = 0;
          int domainidx = 1;
          for (;;) {
            // read domain entries
            String d = proptmp.getProperty("domain" + index + ".name");
            if (d == null || d.length() == 0) {
              break;
            }

            boolean disabled = StringUtil.toBoolean(proptmp.getProperty("domain" + index + ".disabled", "false"), false);
            if (disabled) {
              ++index;
              continue;
            }

            // net.net#.domain
            tmp.setProperty("net.net" + domainidx + ".domain", d);
            ++domainidx;

            // net.auth.[domain].
            String strnet = "net.auth." + d + ".";

            // realm
            tmp.setProperty(strnet + "realm", proptmp.getProperty("domain" + index + ".realm", ""));

            // authpolicy(register_authuser-->2, invite_authuser-->4)
            boolean bregauth, binvauth;
            // Missing per-domain flags fall back to the global policy and request keys kept in the
            // running file.
            bregauth =
                "on".equals(proptmp.getProperty("domain" + index + ".register_authuser", tmp
                    .getProperty("net.auth.policy2")));
            binvauth =
                "on".equals(proptmp.getProperty("domain" + index + ".invite_authuser", tmp
                    .getProperty("net.auth.policy4")));
            tmp.setProperty(strnet + "policy", String.valueOf((bregauth ? 2 : 0) | (binvauth ? 4 : 0)));

            // authrequest(invite-->2,register-->1,message-->4)
            boolean binvite, bregist, bmessage;
            binvite =
                "on".equals(proptmp.getProperty("domain" + index + ".invite", tmp
                    .getProperty("net.auth.request_i")));
            bregist =
                "on".equals(proptmp.getProperty("domain" + index + ".register", tmp
                    .getProperty("net.auth.request_r")));
            bmessage = false;
            tmp.setProperty(strnet + "request", String.valueOf((binvite ? 2 : 0) | (bregist ? 1 : 0)
                | (bmessage ? 4 : 0)));

            ++index;
          }
        }
      }

      // save running properties
      faccess.saveProperties(getRunningPropertiesFileName(), tmp, "");
      // The result is not checked; a failure shows up in message and the status flags.
      updateEnv();
    }
  }

  /**
   * Tracks an evaluation grace period in ur.properties: "vv" holds the encrypted application
   * version and "dd" the encrypted end date. Returns true while the current date is before the end
   * date.
   */
  private static boolean licenseWait() {
    try {
      // When sdpadmin.ver is "2", no grace period is given.
      if ("2".equals(currentprop.get("sdpadmin.ver"))) {
        return false;
      }

      Properties prop = faccess.loadPropertiesNullIfNotExist(getURFileName());
      if (prop == null) {
        prop = new Properties();
      }
      // A vv that cannot be decrypted or belongs to another version is treated as missing below.
      String vv = prop.getProperty("vv");
      String dev = null;
      String dd = prop.getProperty("dd");
      try {
        if (vv != null) {
          dev = EasyCryptoUtil.dec(vv);
          if (!OssProductInfo.VERSION.equals(dev)) {
            dev = null;
          }
        }
      } catch (Exception e) {
        Dump.out.error("", e);
        // ignore
      }
      // For a version seen for the first time, the end date is set a random number of days ahead
      // and saved.
      if (dev == null) {
        // initialize
        prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
        // Math.random() is in [0, 1), so the cast gives 7 to 34 days.
        int expire = (int)(Math.random() * 28.0 + 7.0);
        prop.setProperty("dd", EasyCryptoUtil.enc(dateUtil.toYYYYMMDD(dateUtil.addDate(new Date(), expire))));
        faccess.saveProperties(getURFileName(), prop, "");

        // Past a fixed cutoff date no grace is granted, and the end date is rewritten to a date at
        // the start of the epoch so later calls fail too.
        boolean bb = new Date().before(dateUtil.fromYYYYMMDD("20101002"));
        if (!bb) {
          prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
          prop.setProperty("dd", EasyCryptoUtil.enc(dateUtil.toYYYYMMDD(new Date(15000))));
          faccess.saveProperties(getURFileName(), prop, "");
        }
        return bb;
      }

      // A known version without an end date is judged by the cutoff date alone.
      if (dd == null) {
        boolean bb = new Date().before(dateUtil.fromYYYYMMDD("20101002"));
        if (!bb) {
          prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
          prop.setProperty("dd", EasyCryptoUtil.enc(dateUtil.toYYYYMMDD(new Date(15000))));
          faccess.saveProperties(getURFileName(), prop, "");
        }
        return bb;
      }

      String d = EasyCryptoUtil.dec(dd);
      // Normal case: the grace period lasts until the stored date, and once it has passed the date
      // is replaced so it stays expired.
      boolean bb = new Date().before(dateUtil.fromYYYYMMDD(d));
      if (!bb) {
        prop.setProperty("vv", EasyCryptoUtil.enc(OssProductInfo.VERSION));
        prop.setProperty("dd", EasyCryptoUtil.enc(dateUtil.toYYYYMMDD(new Date(15000))));
        faccess.saveProperties(getURFileName(), prop, "");
      }
      return bb;
    } catch (Exception e) {
      Dump.out.error("", e);
    }
    // Reached only after an error; the result then depends on the cutoff date alone.
    return new Date().before(dateUtil.fromYYYYMMDD("20101002"));
  }

  /**
   * Registered by initApp after the databases open. It stops the SIP server without waiting, then
   * defragments without removing expired registrations and destroys the embedded server process
   * without sending SHUTDOWN COMPACT.
   */
  static class ShutdownHook extends Thread {
    public void run() {
      try {
        stopServer(false);
      } catch (Exception e) {
        Dump.out.error("", e);
      }

      // Only the embedded server this admin started is defragmented and destroyed.
      if (processRegisteredHsql != null) {
        try {
          defragdb(false);
          processRegisteredHsql.destroy();
        } catch (Exception e) {
          Dump.out.error("", e);
        }
      }

      if (!bPbx) {
        SystemLog.out.info(SystemLog.WEBSERVER_TERMINATED);
      }
    }
  }

  /**
   * Daily task scheduled by initDatabase. With an embedded server it defragments and removes
   * expired registrations; otherwise it only removes expired registrations from the external
   * registered database.
   */
  static class DefragTimerTask extends TimerTask {
    public void run() {
      if (processRegisteredHsql != null) {
        defragdb(true);
      } else {
        try {
          // If dbReg is null here, the resulting NullPointerException is caught and logged, and
          // the timer keeps running.
          dbReg.removeExpires();
        } catch (Exception e) {
          Dump.out.error("", e);
        }
      }
    }
  }

}
