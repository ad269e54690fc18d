/*
 * Lists, deletes and exports user directory entries for the admin page. exec forwards "disp" to
 * the SvUsersEdit page, handles "delete" and then falls through to the listing, and answers
 * "export" with a CSV download written to a fixed file under the server directory. The listing
 * searches a chosen field with a LIKE pattern, capped by max, and removes the login domain suffix
 * from names before they are shown. The login domain is also passed to the search and the export.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.sipadmin.Dirs;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.HttpUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.StringUtilEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

//##############################################################################################
public class SvUsersList extends SipAdminBase {
    //##############################################################################################

    public static String STR_ERR_UPDATE_FAILED = "Update failed.";

    //////////////////////////////////////////////////

    public String filter = "";
    /**
     * Search results for the page; left null when the listing is skipped or fails.
     */
    public UserRecord[] ur;
    /**
     * Row limit as text, parsed with a fallback of 100.
     */
    public String max = "100";
    public String field = "username";


    //////////////////////////////////////////////////

    public SvUsersList() {
        setCheckScope("sipadmin");
        topic_number = TOPIC_USERS;
    }

    /**
     * Export target built from Dirs.DIR_SV_ROOT and the server work path through
     * StringUtilEx.getOne, plus /etc/users.csv; every export reuses this one path.
     */
    public static String getRuleFileName() {
        return StringUtilEx.getOne(Dirs.DIR_SV_ROOT, getServerWorkPath()) + "/etc/users.csv";
    }

    public static String getRuleBackupFileName() {
        return SvUsersList.getRuleFileName() + "_back";
    }

    /**
     * @param savefile 保存するファイル
     * @return 書き出したユーザーの数
     */
    private int createUsersFile(String savefile) throws IOException {
        // When the directory is not running, only an empty file is written and 0 is returned. A
        // failure is reported only through message, which exec checks before sending the file.
        // Both streams are closed in finally.
        int length = 0;
        FileOutputStream fos = null;
        PrintStream ps = null;
        try {
            fos = new FileOutputStream(savefile);
            ps = new PrintStream(fos);
            if (dbUsers.isRunnig()) length = dbUsers.export(ps, getLoginDomain());
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
        }
        finally {
            if (ps != null) ps.close();
            if (fos != null) fos.close();
        }
        return length;
    }

    protected boolean exec() throws IOException {
        if (message.length() > 0) {
            return true;
        }
        if (strCriticalError.length() > 0) {
            message = strCriticalError;
            return true;
        }
        String key = getParam("operation", "");
        if ("disp".equals(key)) {
            go("sipadmin.web.SvUsersEdit");
            return false;
        }
        // No return follows, so after a delete the listing below is rebuilt and shown.
        if ("delete".equals(key)) {
            delete();
        }
        if ("export".equals(key)) {
            // Export is refused when database settings have changed and the server is not active.
            if (bChangedDb && !isServerActive()) {
                message = "Database settings have changed. Please start the SIP Server before continuing.";
                return true;
            }
            // All exports share one file path, so the class lock keeps one request from
            // overwriting the file while another is writing or sending it.
            synchronized (SvUsersList.class) {
                String savefile = getRuleFileName();
                createUsersFile(savefile);
                if (message.length() > 0) {
                    return true;
                }
                File file = new File(savefile);
                HttpUtil.downloaded(getResponse(), file, file.getName(), "application/csv");
            }
            return false;
        }

        // Under the same condition the page renders without querying, leaving ur null.
        if (bChangedDb && !isServerActive()) {
            return true;
        }

        filter = getParam("filter", null);
        max = getParam("max", "100");
        field = getParam("field", "username");
        // When no filter parameter is sent, max and field are reset to their defaults even if they
        // were sent. A filter of "ali" searches for "%ali%", and a non-numeric max falls back to
        // 100.
        if (filter == null) {
            filter = "";
            max = "100";
            field = "username";
        }
        ArrayList<UserRecord> list = new ArrayList<UserRecord>();
        String domain = getLoginDomain();
        try {
            dbUsers.readByUserLike3(list, "%" + filter + "%", field, domain, StringUtil.toInt(max, 100));
            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
                return true;
            }
            ur = new UserRecord[list.size()];
            list.toArray(ur);
            if (domain != null) {
                for (int i = 0; i < ur.length; i++) ur[i].username = StringUtil.removeBack(ur[i].username, "@" + domain);
            }
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + ":" + e.getMessage();
            Dump.out.error("", e);
            return true;
        }
        return true;
    }

    /**
     * A missing or non-numeric uid sends HTTP 404 and still returns 0.
     */
    private long uid() throws IOException {
        String st = getParam("uid", "");
        long ret = 0;
        try {
            ret = Long.parseLong(st);
        } catch (NumberFormatException e) {
            sendError(HttpURLConnection.HTTP_NOT_FOUND);
        }
        return ret;
    }

    private boolean isInLoginDomain(long id) throws Exception {
        String domain = getLoginDomain();
        if (domain == null) return true;
        UserRecord r = dbUsers.lookup(id);
        return r != null && r.username != null && r.username.endsWith("@" + domain);
    }

    /**
     * Removal is silently skipped for a uid outside the login domain. A database exception sets
     * message, and the listing still follows in exec.
     */
    private void delete() throws IOException {
        try {
            long id = uid();
            if (isInLoginDomain(id)) {
                dbUsers.removeByUid(id);
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (User Authentication) - " + getLogString());
            }
        } catch (NumberFormatException e) {
            sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }
        if (!dbUsers.isRunnig()) {
            message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
        }
    }
}
