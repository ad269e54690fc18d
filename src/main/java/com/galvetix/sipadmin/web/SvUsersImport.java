/*
 * Imports users from an uploaded CSV file. exec reads it line by line, applies a quick check on
 * the email column and the column count, then passes each line to overwrite or nooverwrite. Those
 * methods parse the line with toRecord and write it to the user directory. The overwrite and
 * initdelete checkboxes choose whether existing users are replaced, and whether the domain's users
 * (or all users when there is no login domain) are removed first. successcount, errorcount and
 * firsterrorline accumulate across lines and feed the final message; domain must be set from the
 * login before toRecord runs, since toRecord qualifies names with it.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.LibCache;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.net.usrdir.plugins.SqlUserDir;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.web.FileData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

//##############################################################################################
public class SvUsersImport extends SipAdminBase {
    //##############################################################################################

    public boolean overwrite;
    public boolean initdelete;
    /**
     * One-based number of the first line counted as an error; 0 while there is none.
     */
    public int firsterrorline = 0;
    public int errorcount = 0;
    /**
     * Lines that added a user; skipped existing users and empty lines are not counted.
     */
    public int successcount = 0;
    public boolean bSuccess = false;

    public static int ERROR_MAX = 21;

    /**
     * Login domain captured in exec for toRecord; null means names are used as written.
     */
    private String domain;

    public static String INVALID_FILE = "Import failed. The file was invalid.";
    public static String STR_SUCCESS = "Import succeeded.";
    public static String STR_UNKNOWN_ERROR = "Unknown error.";


    public static String STR_COMMENT =
            "Select a CSV file. <BR><BR>"
                    + " File format: &nbsp;&nbsp;User,[Password],[Name],[Email Address],[Description]";


    //////////////////////////////////////////////////

    public SvUsersImport() {
        setCheckScope("sipadmin");
        topic_number = TOPIC_USERS_IMPORT;
    }

    protected boolean exec() throws IOException {
        if (message.length() > 0) {
            return true;
        }
        if (strCriticalError.length() > 0) {
            message = strCriticalError;
            return true;
        }

        FileData fd = getFileDataParam("uploadfile", null);
        // A checkbox posts "on" only when ticked, so any other value, or none, means false.
        overwrite = "on".equals(getParam("overwrite", null));
        initdelete = "on".equals(getParam("initdelete", null));

        // 何も選択してなかった場合
        if (fd == null) {
            return true;
        }
        File file = fd.getFile();
        FileInputStream fin = null;
        DataInputStream din = null;

        domain = getLoginDomain();
        try {
            // ファイルが無い or 空
            if (file == null || !file.isFile() || file.length() == 0) {
                message = INVALID_FILE;
                return true;
            }

            // Existing users are removed before the file is parsed, so they are gone even if every
            // line later fails.
            if (initdelete) {
                deleteAll();
            }
            fin = new FileInputStream(file);
            din = new DataInputStream(fin);
            BufferedReader reader = new BufferedReader(new InputStreamReader(din));
            String line = null;
            int lineCount = 0;
            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
                return true;
            }
            // The file is decoded with the platform's default charset, so multibyte text is kept.
            while (null != (line = reader.readLine())) {
                boolean ret = true;
                // This plain comma split is used only for the pre-checks; toRecord parses the line
                // again with quote handling.
                String[] str = line.split(",");
                int length = str.length;
                // メールアドレス欄の簡易チェック
                if (length >= 4 && !str[3].equals("")) {
                    String strTemp = escapeDquote(str[3]);
                    int idxat = strTemp.indexOf("@");
                    if (idxat > 0) {
                        if (strTemp.indexOf(".", idxat) > 0) {
                            ret = true;
                        } else ret = false;
                    } else ret = false;
                }
                // Six or more columns exceed the five-column format and count as an error without
                // touching the directory.
                if (length >= 6) ret = false;
                if (ret) {
                    if (overwrite) ret = overwrite(line);
                    else ret = nooverwrite(line);
                }
                lineCount++;
                if (!ret) {
                    if (errorcount == 0) firsterrorline = lineCount;
                    errorcount++;
                }
            }
            SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (User Authentication) - " + getLogString());

            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
                return true;
            }
            message = STR_SUCCESS + " -- updated " + successcount + "; error " + errorcount
                    + (errorcount > 0 ? (". First error line no. " + firsterrorline) : ".");
        } catch (Throwable e) {
            // A message that is already set, such as the one deleteAll sets before throwing, is
            // kept instead of the generic text.
            if (message == null || message.length() == 0) {
                Dump.out.error("", e);
                message = STR_UNKNOWN_ERROR + ": " + e.getMessage();
            }
            return true;
        }
        finally {
            // Runs on each exit from the try, so the uploaded file is removed whether the import
            // worked or not.
            if (file != null) {
                file.delete();
            }
            IOUtil.close(fin);
            IOUtil.close(din);
        }
        return true;
    }


    /**
     * Removes only the login domain's users when a domain is set. A database exception is logged,
     * stored in message and rethrown so exec stops before importing. A stopped directory only sets
     * message, and exec's own running check then ends the import.
     */
    private void deleteAll() throws Exception {
        try {
            if (domain != null) dbUsers.removeAll(domain);
            else dbUsers.removeAll();
            if (!dbUsers.isRunnig()) {
                message = STR_ERR_DB_ERROR + " : " + dbUsers.getError();
            }
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            throw new Exception(message);
        }
    }

    /**
     * "xxx"→xxx
     */
    public static String escapeDquote(String st) {
        // Strips one pair of enclosing double quotes; a lone '"' or an unquoted value is returned
        // unchanged.
        if (st.length() > 1 && st.charAt(0) == '"' && st.charAt(st.length() - 1) == '"') return st.substring(1, st.length() - 1);
        return st;
    }

    /**
     * ユーザーCSV→ユーザー
     */
    public UserRecord toRecord(String line) {
        // Fields come from StringUtilEx.separateByCommaAndEscape into a list taken from LibCache.
        // Missing trailing columns leave their fields empty: "carol,secret" yields username carol,
        // password secret, and an empty name, email and description. Each parsed line gets a fresh
        // uid from SqlUserDir.getId().
        AryLst lst = LibCache.getAryLstLCache(0);
        StringUtilEx.separateByCommaAndEscape(lst, line);
        int size = lst.size();
        if (size == 0) {
            lst.clear();
            return null;
        }

        UserRecord user = new UserRecord();
        user.username = escapeDquote((String) lst.get(0));
        if (domain != null) {
            if (!user.username.endsWith("@" + domain)) {
                if (user.username.indexOf('@') < 0) {  // 他ドメイン指定は不可
                    user.username = user.username + "@" + domain;
                } else return null;
            }
        }
        user.email = "";
        user.longname = "";
        user.password = "";
        user.desc = "";
        user.uid = SqlUserDir.getId();


        // With no login domain, an empty first column returns null here; with one, the name has
        // already become "@domain" and passes this check.
        if (user.username.length() == 0) {
            lst.clear();
            return null;
        }

        if (size == 1) {
            lst.clear();
            return user;
        }
        user.password = escapeDquote((String) lst.get(1));

        if (size == 2) {
            lst.clear();
            return user;
        }
        user.longname = escapeDquote((String) lst.get(2));

        if (size == 3) {
            lst.clear();
            return user;
        }
        user.email = escapeDquote((String) lst.get(3));

        if (size == 4) {
            lst.clear();
            return user;
        }
        user.desc = escapeDquote((String) lst.get(4));

        lst.clear();
        return user;
    }

    /**
     * 上書き
     */
    public boolean overwrite(String line) throws Exception {
        // An empty line counts as neither success nor error. Replacing means appending and then
        // removing the existing user by its uid, so the user's uid changes and a failed append
        // keeps the existing user.
        if (line.length() == 0) return true;

        UserRecord user = toRecord(line);
        if (user == null) return false;
        // Looked up before the append so that old refers to the record that existed before this
        // line.
        UserRecord old = dbUsers.lookup(user.username, "", "", "");
        if (dbUsers.append(user)) {
            if (old != null) dbUsers.removeByUid(old.uid);
            successcount++;
            return true;
        }
        return false;
    }

    /**
     * 既存は省く
     */
    public boolean nooverwrite(String line) throws Throwable {
        // An existing user makes the line return true without raising successcount, so it counts
        // as neither updated nor an error.
        if (line.length() == 0) return true;

        UserRecord user = toRecord(line);
        if (user == null) return false;
        if (dbUsers.lookup(user.username, "", "", "") != null) return true;  // 既存ユーザーは無視

        if (dbUsers.append(user)) {
            successcount++;
            return true;
        }
        return false;
    }
}
