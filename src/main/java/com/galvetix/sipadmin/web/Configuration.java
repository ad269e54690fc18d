/*
 * Builds the admin settings pages from numbered property template files and saves submitted values
 * into the server properties file. init loads the templates once per class into the static arrays
 * pia and ptitle, indexed by submenu number. On "store" or "update", exec reads each templated key
 * from the request, compacts the network interface list, validates and normalises each value and
 * encrypts the passwords. updateConfig then merges the result into the properties file after
 * moving the old file to a backup, and the form is reloaded from disk. "changepw" takes a separate
 * path through writePassword and readPassword.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.secure.Crypt;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;
import com.galvetix.util.proptool.PasswordPropertyInfo;
import com.galvetix.util.proptool.PropWrongValueException;
import com.galvetix.util.proptool.PropertiesTemplateLoader;
import com.galvetix.util.proptool.PropertyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Properties;

public class Configuration extends SipAdminBase
{
    /**
     * Computed once at class load from an empty Properties object.
     */
    public static String PW_NOT_MATCH = PasswordPropertyInfo
            .PW_NOT_MATCH(new Properties());

    public static String DEFAULT_PW_DISPLAY = PasswordPropertyInfo.DEFAULT_PW_DISPLAY;

    /**
     * One PropertyInfo array per submenu; ptitle holds the matching title at the same index.
     */
    public static PropertyInfo pia[][] = null;

    public static String[] ptitle = null;

    public static boolean bInit = false;

    public int nSubMenu = 0;

    public Properties prop = new Properties();

    /**
     * Index of the field whose value failed validation, set when a save is rejected.
     */
    public int nIndexForcus = 0;

    private static int nConfCount = 0;

    public static int getConfCount()
    {
        return Configuration.nConfCount;
    }

    private static String getTemplateFileName(int i)
    {
        return SipAdminBase.workPath() + "/sv/tmpl/svconftmpl" + i
                + ".properties";
    }

    public Configuration()
    {
        this.setCheckScope("sipadmin");
        this.topic_number = TOPIC_CONFIGURATION_SYSTEM;
    }

    private static void setConfigTemplate()
    {
        ArrayList<PropertyInfo[]> listPIA = new ArrayList<PropertyInfo[]>();
        ArrayList<String> listTitle = new ArrayList<String>();

        String strTitlePre = "";
        FileInputStream fis;

        // The loop ends only at the first missing template number, so a gap in the numbering stops
        // loading even if higher numbers exist.
        for (int i = 0;
        ; i++)
        {
            fis = null;
            try
            {
                fis = new FileInputStream(Configuration.getTemplateFileName(i));
                Properties prop = new Properties();
                prop.load(fis);

                PropertyInfo pi[] = PropertiesTemplateLoader.load(prop);
                String strTitle = prop.getProperty("_title", "");
                // Templates titled "Database" or with no title are skipped before the PBX rename
                // below, so a renamed "Database/Radius" is still kept.
                if ("Database".equals(strTitle) || "".equals(strTitle))
                {
                    continue;
                }

                if (SipAdminBase.bPbx)
                {
                    if ("Database/Radius".equals(strTitle))
                    {

                        strTitle = "Database";
                    }
                }

                // Only the previous kept title is compared, so titles A, A, B load as A, B, while
                // A, B, A keep all three.
                if (strTitlePre.equals(strTitle))
                {
                    continue;
                }

                listPIA.add(pi);
                listTitle.add(strTitle);

                strTitlePre = strTitle;

            }
            catch (FileNotFoundException e)
            {
                break;
            }
            catch (Exception e)
            {
                // skip a template that cannot be read and try the next one
                Dump.out.error("", e);
            }
            finally
            {
                IOUtil.close(fis);
            }
        }
        // The count and both arrays are set only after the loop, from the lists that were kept.
        Configuration.nConfCount = listPIA.size();
        Configuration.pia = new PropertyInfo[Configuration.nConfCount][];
        listPIA.toArray(Configuration.pia);
        Configuration.ptitle = new String[Configuration.nConfCount];
        listTitle.toArray(Configuration.ptitle);
    }

    public void init()
    {
        super.init();
        synchronized (Configuration.class)
        {
            if (Configuration.bInit)
            {
                return;
            }
            // bInit is set under the class lock before loading, so later instances reuse the
            // static arrays and never reload them.
            Configuration.nConfCount = 0;
            Configuration.bInit = true;
            Configuration.setConfigTemplate();
        }
    }

    /**
     * Compacts the net.netN.interface keys, from 1 up to the first missing number, so the
     * non-blank ones come first. Example: net1 "eth0", net2 " ", net3 "eth1" and no net4: every
     * key is first cleared, then net1 becomes "eth0", net2 becomes "eth1", and net3 stays "".
     */
    public static void specialConfiguration(Properties prop)
    {
        ArrayList<String> list = new ArrayList<String>();
        String value;
        String key;
        for (int i = 1;
        ; ++i)
        {
            // Read a propety.
            key = "net.net" + i + ".interface";
            value = prop.getProperty(key);
            if (value == null)
            {
                break;
            }
            value = value.trim();
            if (value.length() > 0)
            {
                list.add(value);
            }
            // Reset the property.
            prop.setProperty(key, "");
        }

        // Update non-blank list
        for (int i = 0; i < list.size(); i++)
        {
            prop.setProperty("net.net" + (i + 1) + ".interface", list.get(i));
        }
    }

    /**
     * Replaces the clear key p.password with an encrypted crypt.p.password. The clear key is
     * removed before any other check, so it does not reach updateConfig through prop.
     */
    public static void processPassword(Properties prop, String p)
    {
        String password = prop.getProperty(p + ".password");
        if (password == null)
        {
            return;
        }
        prop.remove(p + ".password");

        // check password
        if (DEFAULT_PW_DISPLAY.equals(password))
        {
            // The placeholder means the field was left unchanged, so no encrypted key is added and
            // the stored value stays as is.
            return;
        }

        try
        {
            password = Crypt.crypt(password);
            prop.setProperty("crypt." + p + ".password", password);
        }
        catch (Exception e)
        {
            // On failure only the log is written; the clear key is already gone, so no password
            // value for p is saved.
            Dump.out.error("", e);
        }
    }

    protected boolean exec() throws IOException
    {
        // The database-open error is let through, so an administrator can still reach the pages
        // and correct the database settings.
        if (this.message.length() > 0
                && !this.message.equals(SipAdminBase.STR_ERROR_DATABASE_OPEN))
        {
            return true;
        }

        if (this.strCriticalError.length() > 0)
        {
            this.message = this.strCriticalError;
            if (!this.message
                    .equals(SipAdminBase.STR_ERROR_DATABASE_OPEN))
            {
                return true;
            }
        }

        if (!this.isAdmin())
        {
            this.go("sipadmin.web.DomainEdit");
            return false;
        }

        // Check "operation"
        String op = this.getParam("operation", "");
        // A non-numeric submenu falls back to 0, the system page.
        this.nSubMenu = StringUtil.toInt(this.getParam("submenu", "0"), 0);
        // change topic
        switch (this.nSubMenu)
        {
        case 1:
            this.topic_number = TOPIC_CONFIGURATION_GENERAL;
            break;
        case 2:
            this.topic_number = TOPIC_CONFIGURATION_RTP;
            break;
        case 3:
            this.topic_number = TOPIC_CONFIGURATION_DATABASE;
            break;
        case 4:
            this.topic_number = TOPIC_CONFIGURATION_PASSWORD;
            break;
        default:
            this.topic_number = TOPIC_CONFIGURATION_SYSTEM;
        }
        if ("changepw".equals(op))
        {
            return this.changePassword();
        }
        else if (this.nSubMenu == Configuration.pia.length)
        {
            return true;
        }
        else if (this.nSubMenu > Configuration.pia.length || this.nSubMenu < 0)
        {
            Dump.out.error("submenu count " + this.nSubMenu
                    + " > pia count " + Configuration.pia.length);
            // Any other out-of-range submenu is logged and answered with 404.
            this.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }

        PropertyInfo pi[] = Configuration.pia[this.nSubMenu];

        // The class lock serialises the read, validate and write of the shared properties file
        // across requests.
        synchronized (Configuration.class)
        {
            if ("store".equals(op) || "update".equals(op))
            {
                String value;
                int i;
                for (i = 0; i < pi.length; i++)
                {
                    if (pi[i].hasValue())
                    {
                        value = this.getParam(pi[i].strKey, null);
                        if (value == null)
                        {
                            // A key missing from the request is saved as its template default.
                            this.prop.setProperty(pi[i].strKey, pi[i].getDefault());
                        }
                        else
                        {
                            this.prop.setProperty(pi[i].strKey, value.trim());
                        }
                    }
                }

                // Special Processing
                Configuration.specialConfiguration(this.prop);

                // The second pass runs after specialConfiguration, so validation sees the
                // compacted interface values. A null from toValue keeps the value already in prop.
                for (i = 0; i < pi.length; i++)
                {
                    if (pi[i].hasValue())
                    {
                        String oldv = this.prop.getProperty(pi[i].strKey);
                        try
                        {
                            value = pi[i].toValue(oldv, new Properties());
                            if (value != null)
                            {
                                this.prop.setProperty(pi[i].strKey, value);
                            }
                        }
                        catch (PropWrongValueException e)
                        {
                            this.nIndexForcus = i;
                            this.message = e.getMessage();
                            // Rejecting here returns before processPassword and updateConfig, so
                            // nothing is written.
                            return true;
                        }
                    }
                }

                // Run after validation, so the values that get encrypted have already been through
                // toValue.
                Configuration.processPassword(this.prop, "userdir");
                Configuration.processPassword(this.prop, "registered");
                Configuration.processPassword(this.prop, "alias");

                // updateConfig has already set message and strCriticalError on failure.
                if (!this.updateConfig(this.prop))
                {
                    return true;
                }

                if (this.nSubMenu == 3)
                {
                    // Submenu 3 is the database page; AliasList checks bChangedDb to refuse work
                    // until the server is active.
                    this.bChangedDb = true;
                }
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED
                        + " (Configuration) - " + this.getLogString());
                this.message = "Your settings were saved. Please restart the SIP Server to effect changes.";
            }
            // Reload the properties
            this.prop = this.readProperties();
        }

        if ("update".equals(op))
        {
            // Runs outside the class lock, after the file has been written.
            this.updateEnv();
            this.message = "Success. Your settings have been updated.";
        }
        return true;
    }

    /**
     * Deletes any old backup and loads the current file, then renames it to the backup name. It
     * writes the current file's keys overlaid with prop, so keys absent from prop keep their
     * stored values. If loading fails, no rename or write happens and false is returned.
     */
    protected boolean updateConfig(Properties prop)
    {
        File oldBackupFile = new File(
                getPropertiesBackupFileName());
        oldBackupFile.delete();
        Properties sysProp;
        FileOutputStream fos = null;

        try
        {
            sysProp = Util.loadProperties(getPropertiesFileName());
            // backup the Properties file
            File oldFile = new File(getPropertiesFileName());
            oldFile.renameTo(oldBackupFile);
        }
        catch (Exception e)
        {
            Dump.out.error("", e);
            this.strCriticalError = CONFIG_FILE_COPY_ERROR
                    + getPropertiesBackupFileName();
            this.message = this.strCriticalError;
            return false;
        }

        try
        {
            fos = new FileOutputStream(getPropertiesFileName());
            sysProp.putAll(prop);
            sysProp.store(fos, PROPERTY_HEADER);
        }
        catch (Exception e)
        {
            Dump.out.error("", e);
            this.strCriticalError = CONFIG_FILE_WRITE_ERROR
                    + getPropertiesFileName();
            this.message = this.strCriticalError;
            return false;
        }
        finally
        {
            IOUtil.flushAndClose(fos);
        }
        return true;
    }

    protected boolean changePassword() throws IOException
    {
        // Both fields still showing the placeholder is treated as no change; otherwise matching
        // values are written, read back and compared with Login.PASSWORD.
        String pw1 = this.getParam("pw1");
        String pw2 = this.getParam("pw2");

        // both fields still show the placeholder: nothing to change
        if (Configuration.DEFAULT_PW_DISPLAY.equals(pw1)
                && Configuration.DEFAULT_PW_DISPLAY.equals(pw2))
        {
            this.prop = this.readProperties();
            return true;
        }

        if (pw1.equals(pw2))
        {
            this.writePassword(pw1);
            this.readPassword();
            // A mismatch after readPassword means the written password did not take effect, which
            // is reported as an unknown critical error.
            if (!pw1.equals(Login.PASSWORD))
            {
                this.strCriticalError = STR_ERR_UNKNOWN;
                this.message = this.strCriticalError;
            }
        }
        else
        {
            this.message = Configuration.PW_NOT_MATCH;
        }
        this.prop = this.readProperties();
        return true;
    }

}
