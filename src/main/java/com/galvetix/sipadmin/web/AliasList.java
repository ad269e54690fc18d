/*
 * Serves the alias list page for the logged-in domain and handles its delete and CSV export
 * operations. exec reads the "operation" parameter first: "disp" redirects, "export" writes the
 * alias CSV and streams it as a download, and "delete" removes one record and then falls through
 * to the listing. The listing reads the filter, max and field parameters and queries dbAlias with
 * a LIKE pattern. It fills aliasrec with the "@domain" suffix removed from each name. exec returns
 * false after redirecting or streaming the file, and true when the page should be rendered with
 * message or aliasrec.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.sipadmin.alias.AliasRecord;
import com.galvetix.util.HttpUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.StringUtilEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class AliasList extends SipAdminBase
{
    public static String STR_ERR_UPDATE_FAILED = "Update failed.";

    /**
     * Public so the page can show the current search; exec resets filter, max and field together
     * when the request carries no filter parameter.
     */
    public String filter = "";

    /**
     * Assigned only when an advanced-edition query completes with the database running.
     */
    public com.galvetix.sipadmin.alias.AliasRecord[] aliasrec;

    /**
     * Kept as the raw request text; it is converted with a fallback of 100 only when the query
     * runs.
     */
    public String max = "100";

    public String field = "alias_name";

    public AliasList()
    {
        this.setCheckScope("sipadmin");
        this.topic_number = TOPIC_ALIAS;
    }

    public static String getAliasFileName()
    {
        // StringUtilEx.getOne chooses the base directory from the configured server root and the
        // work path; the backup name is derived from this same path.
        return StringUtilEx.getOne(com.galvetix.sipadmin.Dirs.DIR_SV_ROOT,
                SipAdminBase.getServerWorkPath()) + "/etc/alias.csv";
    }

    public static String getAliasBackupFileName()
    {
        return AliasList.getAliasFileName() + "_back";
    }

    /**
     * Truncates the file first, so an export when the database is not running leaves an empty
     * file. Export errors are logged and set the message, not thrown. Returns the count from export,
     * or 0 on either of these paths.
     */
    private int createAliasFile(String fileName) throws IOException
    {

        FileOutputStream fos = null;
        PrintStream ps = null;
        int sum = 0;
        try
        {
            fos = new FileOutputStream(fileName);
            ps = new PrintStream(fos);
            // When the database is not running nothing is written, so the truncated file stays
            // empty and sum stays 0.
            if (this.dbAlias.isRunnig())
            {
                sum = this.dbAlias.export(ps, this.getLoginDomain());

            }
        }
        catch (Exception e)
        {
            // A non-empty message is what exec checks after this call to stop before the download.
            this.message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
        }
        finally
        {

            // The PrintStream is closed before the underlying stream, so buffered output is
            // flushed first.
            if (ps != null)
            {
                ps.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
        return sum;
    }

    protected boolean exec() throws IOException
    {
        // A message already set before exec, for example during setup, is shown as is, and no
        // operation runs.
        if (this.message.length() > 0)
        {
            return true;
        }

        if (this.strCriticalError.length() > 0)
        {
            this.message = this.strCriticalError;
            return true;
        }

        // Check "operation"
        String op = this.getParam("operation", "");

        if ("disp".equals(op))
        {
            this.go("sipadmin.web.Alias");
            return false;
        }
        else if ("delete".equals(op))
        {
            // After the removal, control continues into the listing below, so the page shows the
            // list without the deleted entry.
            this.delete();
        }
        else if ("export".equals(op) && this.isAdvanced())
        {
            // bChangedDb marks changed database settings; until the server is active the export is
            // refused.
            if (this.bChangedDb && !this.isServerActive())
            {
                this.message = "Database settings have changed. Please start the SIP Server before continuing.";
                return true;
            }
            // The export uses one fixed file name, so the class lock keeps a second export from
            // rewriting the file while it is being streamed.
            synchronized (AliasList.class)
            {
                // create CSV file
                String fileName = AliasList.getAliasFileName();
                // The returned count is ignored; a failed export shows its message instead.
                createAliasFile(fileName);
                if (this.message.length() > 0)
                {
                    return true;
                }
                File file = new File(fileName);
                HttpUtil.downloaded(this.getResponse(),
                        file,
                        file.getName(),
                        "application/csv");
            }
            return false;
        }
        else if ("export".equals(op) && !this.isAdvanced())
        {
            this.message = "This feature is only available in Advanced Edition.";
            return true;
        }

        // Without a message, so the page renders with whatever it already shows.
        if (this.bChangedDb && !this.isServerActive())
        {
            return true;
        }

        this.filter = this.getParam("filter", null);
        this.max = this.getParam("max", "100");
        this.field = this.getParam("field", "alias_name");

        // A missing filter means a plain first visit; max and field are then also reset, so a
        // request that carries only max or field still gets the defaults.
        if (this.filter == null)
        {
            this.filter = "";
            this.max = "100";
            this.field = "alias_name";
        }

        ArrayList<AliasRecord> list = new ArrayList<AliasRecord>();
        String domain = this.getLoginDomain();

        // Get data from the Database
        if (this.isAdvanced())
        {
            try
            {
                // The filter is wrapped for a substring match, e.g. "ab" becomes "%ab%"; an empty
                // filter gives "%%", which matches every alias in the domain.
                this.dbAlias.readByAliasLike(list, "%" + this.filter + "%",
                        this.field, domain, StringUtil.toInt(this.max, 100));
                // Failure is checked through isRunnig after the query rather than only through
                // exceptions.
                if (this.dbAlias.isRunnig())
                {
                    aliasrec = new com.galvetix.sipadmin.alias.AliasRecord[list
                            .size()];
                    list.toArray(aliasrec);
                    if (domain != null)
                    {
                        for (int i = 0; i < aliasrec.length; i++)
                        {
                            // Only a trailing "@" + domain is removed, e.g. "alice@dom" with
                            // domain "dom" becomes "alice".
                            aliasrec[i].alias_name = StringUtil
                                    .removeBack(
                                            aliasrec[i].alias_name,
                                            "@" + domain);
                        }
                    }
                    return true;
                }
                else
                {
                    this.message = STR_ERR_DB_ERROR + " : "
                            + this.dbAlias.getError();
                    return true;
                }
            }
            catch (Exception e)
            {
                this.message = STR_ERR_DB_ERROR + ":" + e.getMessage();
                Dump.out.error("", e);
                return true;
            }
        }

        this.message = "This feature is only available in Advanced Edition.";
        return true;

    }

    private void delete() throws IOException
    {

        try
        {
            String alias_name = this.getParam("alias_name", "");
            String group_id = this.getParam("group_id", "");
            // The success log is written before the isRunnig check below, so it is written even
            // when that check then reports a database error.
            this.dbAlias.remove(alias_name, group_id);
            SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Alias) - "
                    + this.getLogString());
        }
        catch (Exception e)
        {
            this.message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }

        // remove can leave the database not running without throwing, so the state is checked
        // afterwards to report the error.
        if (!this.dbAlias.isRunnig())
        {
            this.message = STR_ERR_DB_ERROR + " : " + this.dbAlias.getError();
        }
    }
}
