/*
 * Handles the user edit form. exec reads the operation parameter and dispatches to read, newdata,
 * update or delete. Each handler leaves the record in rc, the next form mode in operation and any
 * result text in message for the page to render. When a login domain is set, stored user names
 * carry an "@domain" suffix that is added before writing and stripped again before display, and
 * isInLoginDomain limits update and delete to users of that domain. A MAX_AUTH_USER value of zero
 * or more caps the number of users; reaching it sets bMaxAuthUser instead of showing or saving a
 * new user.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.net.usrdir.plugins.SqlUserDir;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.tel.sip.SipUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.proptool.PasswordPropertyInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

//##############################################################################################
public class SvUsersEdit extends SipAdminBase {
    //##############################################################################################

    public static String PW_NOT_MATCH = PasswordPropertyInfo.PW_NOT_MATCH(new Properties());

    public static String STR_EXPIRED_DATA = "The record has been deleted or expired.";

    public static String STR_ERR_UPDATE_FAILED = "Update failed.";

    public static String STR_SUCCESS = "Update succeeded.";

    public static String INVALID_NAME = "Invalid characters were entered.";
    public static String USER_EXIST1 = "User '";
    public static String USER_EXIST2 = "' already exist.";
    /**
     * Placeholder text; update compares the submitted password against it to compute the second
     * argument of dbUsers.update.
     */
    public static String DISP_PW = "**********";

    /**
     * Record the form displays; it can be null after a failed or foreign-domain lookup until exec
     * replaces it with a blank one.
     */
    public UserRecord rc;

    /**
     * Form mode after handling, set to "new" or "update" by each handler; it stays empty only when
     * the default branch stops at the user limit.
     */
    public String operation = "";
    public boolean bMaxAuthUser = false;
    //////////////////////////////////////////////////

    public SvUsersEdit() {
        setCheckScope("sipadmin");
        topic_number = TOPIC_USERS_EDIT;
    }

    /**
     * An already set message or critical error stops the handler before any database access. With
     * no recognised operation the form opens for a new user unless the limit is reached. For
     * example, MAX_AUTH_USER 10 with 10 stored users sets bMaxAuthUser and returns with rc still
     * null. A database error in that check is reported, but the form still opens in "new" mode.
     */
    protected boolean exec() throws IOException {
        if (message.length() > 0) {
            return true;
        }
        if (strCriticalError.length() > 0) {
            message = strCriticalError;
            return true;
        }

        String key = getParam("operation", "");
        if ("delete".equals(key)) delete();
        else if ("new".equals(key)) newdata();
        else if ("update".equals(key)) update();
        else if ("disp".equals(key)) read();
        else {
            try {
                if (MAX_AUTH_USER >= 0) {
                    if (MAX_AUTH_USER <= dbUsers.getCount()) {
                        bMaxAuthUser = true;
                        return true;
                    }

                }
            } catch (Exception e) {
                message = STR_ERR_DB_ERROR + " : " + e.getMessage();
                Dump.out.error("", e);
            }
            operation = "new";
        }

        // read may null rc for expired or foreign-domain records, and the default branch never
        // loads one, so a blank record is supplied for the form.
        if (rc == null) {
            rc = new UserRecord();
            initRc(rc);
        }
        return true;
    }

    /**
     * Parses the uid parameter. A missing or non-numeric value sends HTTP 404 and still returns 0,
     * so callers carry on with uid 0.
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

    /**
     * Builds rc from the submitted fields with the given uid and no expiry (timeexpire 0), then
     * validates it. On failure it sets message and returns false, leaving the submitted values in
     * rc for redisplay. A gid that does not parse becomes 0.
     */
    private boolean getFromParam(long uid) throws IOException {
        rc = new UserRecord();
        rc.uid = uid;
        rc.username = getParam("username");
        rc.longname = getParam("longname");
        rc.email = getParam("email");
        rc.password = getParam("password");
        rc.desc = getParam("desc");
        rc.gid = StringUtil.toLong(getParam("gid", "0"), 0);
        rc.timeexpire = 0;

        String password2 = getParam("password2");

        // check user name
        String user = StringUtil.replace(rc.username, "@", "");
        if ((!SipUtil.isUser(user)) || user.length() < rc.username.length() - 1 || rc.username.length() == 0) {
            message = INVALID_NAME + " (User Name)";
            return false;
        }
        if (!password2.equals(rc.password)) {
            message = PW_NOT_MATCH;
            return false;
        }
        if (!SipUtil.isPw(rc.password)) {
            message = INVALID_NAME + " (Password)";
            return false;
        }
        return true;
    }

    private void read() throws IOException {
        try {
            rc = dbUsers.lookup(uid());
            // A timeexpire of 0 means the record never expires; any other value earlier than the
            // current time marks it expired, and the form falls back to "new".
            if (rc == null || (rc.timeexpire < System.currentTimeMillis() && rc.timeexpire != 0)) {
                message = STR_EXPIRED_DATA;
                rc = null;
                operation = "new";
            } else operation = "update";
            String domain = getLoginDomain();
            if (domain != null && rc != null) {
                if (!rc.username.endsWith("@" + domain)) {
                    rc = null;
                    operation = "new";
                } else {
                    rc.username = StringUtil.removeBack(rc.username, "@" + domain);
                }
            }
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }
        // The directory can fail without throwing, so its running state is checked after the work
        // and its error text replaces the message.
        if (!dbUsers.isRunnig()) {
            message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
        }
    }

    /**
     * The uid comes from SqlUserDir.getId() before validation. After the limit check, the name is
     * qualified with the login domain, rejected if already taken, then appended. On success rc is
     * reloaded by uid so the form shows the stored values and switches to "update".
     */
    private void newdata() throws IOException {
        if (!getFromParam(SqlUserDir.getId())) {
            operation = "new";
            return;
        }
        try {
            if (MAX_AUTH_USER >= 0) {
                if (MAX_AUTH_USER <= dbUsers.getCount()) {
                    bMaxAuthUser = true;
                    return;
                }
            }
            String domain = getLoginDomain();
            if (domain != null) {
                if (!rc.username.endsWith("@" + domain)) {
                    if (rc.username.indexOf('@') >= 0) {
                        message = INVALID_NAME;
                        operation = "new";
                        return;
                    }
                    rc.username = rc.username + "@" + domain;
                }
            }
            // The duplicate lookup runs on the domain-qualified name, so it has to come after the
            // suffix is added.
            if (dbUsers.lookup(rc.username, "", "", "") != null) {
                message = USER_EXIST1 + rc.username + USER_EXIST2;

                operation = "new";
                return;
            }
            if (!dbUsers.append(rc)) {
                message = STR_ERR_UPDATE_FAILED;
                Dump.out.error(dbUsers.getError());
                operation = "new";
            } else {
                rc = dbUsers.lookup(rc.uid);
                operation = "update";
                message = STR_SUCCESS;
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (User Authentication) - " + getLogString());
            }
            // The suffix is stripped on every path that reaches here, so the form shows the short
            // name whether the append worked or not.
            if (domain != null) {
                rc.username = StringUtil.removeBack(rc.username, "@" + domain);
            }
            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
            }
        } catch (Throwable e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
        }

    }

    /**
     * Validation failures and domain mismatches keep the form in "update" mode. isInLoginDomain
     * checks the stored record for the uid, not the submitted name, so typing a local name does
     * not let a user of another domain be changed.
     */
    private void update() throws IOException {
        if (!getFromParam(uid())) {
            operation = "update";
            return;
        }

        try {
            if (!isInLoginDomain(rc.uid)) {
                message = STR_ERR_UPDATE_FAILED;
                operation = "update";
                return;
            }
            // This is false only when the submitted password equals the DISP_PW placeholder;
            // dbUsers.update receives it as its second argument.
            boolean bOkPw = !SvUsersEdit.DISP_PW.equals(rc.password);
            String domain = getLoginDomain();
            if (domain != null) {
                if (!rc.username.endsWith("@" + domain)) {
                    if (rc.username.indexOf('@') >= 0) {
                        message = INVALID_NAME;
                        operation = "update";
                        return;
                    }
                    rc.username = rc.username + "@" + domain;
                }
            }
            // A return of 0 is treated as nothing written.
            if (dbUsers.update(rc, bOkPw) == 0) {
                message = STR_ERR_UPDATE_FAILED;
                operation = "update";
            } else {
                rc = dbUsers.lookup(rc.uid);
                message = STR_SUCCESS;
                operation = "update";
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (User Authentication) - " + getLogString());
            }
            if (domain != null) {
                rc.username = StringUtil.removeBack(rc.username, "@" + domain);
            }
            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
            }
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
        }
    }

    /**
     * Removal is silently skipped for a uid outside the login domain, and the form returns to
     * "new" mode either way. A database exception keeps it in "update".
     */
    private void delete() throws IOException {
        try {
            long id = uid();
            if (isInLoginDomain(id)) {
                dbUsers.removeByUid(id);
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (User Authentication) - " + getLogString());
            }
            operation = "new";
        } catch (NumberFormatException e) {
            sendError(HttpURLConnection.HTTP_NOT_FOUND);
            operation = "update";
            return;
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            operation = "update";
            return;
        }
        if (!dbUsers.isRunnig()) {
            message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
        }
    }

    private boolean isInLoginDomain(long id) throws Exception {
        String domain = getLoginDomain();
        if (domain == null) return true;
        UserRecord r = dbUsers.lookup(id);
        return r != null && r.username != null && r.username.endsWith("@" + domain);
    }

    /**
     * Sets the text fields to empty strings and uid to 0 for a blank form; gid and timeexpire are
     * left as the new record has them.
     */
    private void initRc(UserRecord r) {
        r.desc = "";
        r.email = "";
        r.longname = "";
        r.password = "";
        r.username = "";
        r.uid = 0;
    }
}
