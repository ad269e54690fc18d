/*
 * Handles one request of the alias edit page. exec reads the operation parameter and then creates,
 * updates, deletes or displays one alias record, leaving the page state in rc, operation and
 * message. Each handler first rebuilds rc from request parameters. When the user has a login
 * domain, it appends "@domain" to a bare alias name and rejects a name carrying another domain.
 * After the database call the domain is stripped again for display, and a stopped alias database
 * replaces message with its error; operation tells the page whether to show the new-record form or
 * the edit form.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.sipadmin.alias.AliasRecord;
import com.galvetix.util.StringUtil;

import java.io.IOException;

public class Alias extends SipAdminBase {

    public String operation = "";
    public AliasRecord rc;
    public boolean bMaxAuthUser = false; // flag of max user value
    public static String STR_EXPIRED_DATA = "The record has been deleted or expired.";
    public static String STR_ERR_UPDATE_FAILED = "Update failed.";
    public static String STR_SUCCESS = "Update succeeded.";
    public static String INVALID_NAME = "Invalid characters were entered.";
    public static String ALIAS_EXIST1 = "Alias '";
    public static String ALIAS_EXIST2 = "' already exist.";

    public Alias() {
        setCheckScope("sipadmin");
        topic_number = TOPIC_ALIAS;
    }

    protected boolean exec() throws IOException {

        // A message already present before exec skips all operations and is shown as is.
        if (message.length() > 0) {
            return true;
        }
        
        if (strCriticalError.length() > 0) {
            message = strCriticalError;
            return true;
        }
        
        /* check operation */
        String s = getParam("operation", "");
        if ("delete".equals(s)) {
            delete();
        } else if ("new".equals(s)) {
            this.newdata();
        } else if ("update".equals(s)) {
            this.update();
        } else if ("disp".equals(s)) {
            this.read();
        } else {
            // A missing or unknown operation shows the blank new-record form.
            operation = "new";
        }

        /* create the rc if not */
        if (rc == null) {
            // Handlers may leave rc null, for example after a delete or a failed lookup, so a
            // blank record gives the page empty fields to show.
            rc = new AliasRecord();
            this.initRc(rc);
        }

        return true;
    }

    private boolean getFromParam() throws IOException {

        // rc is replaced even when validation fails, so the form redisplays the group and entity
        // that were entered.
        rc = new AliasRecord();

        rc.alias_name = getParam("alias_name", "");
        rc.group_id = getParam("group_id", "");
        rc.entity_name = getParam("entity_name", "");

        // Only the alias name is required; the group and entity may be empty.
        if (rc.alias_name.length() == 0) {
            message = INVALID_NAME + " (Alias Name)";
            return false;
        }

        return true;
    }

    private void newdata() throws IOException {
        if (!getFromParam()) {
            operation = "new";
            return;
        }
        
        try {
            String d = this.getLoginDomain();
            if (d != null) {
                if (!this.rc.alias_name.endsWith("@" + d)) {
                    if (this.rc.alias_name.indexOf('@') >= 0) {
                        this.message = INVALID_NAME;
                        this.operation = "new";
                        return;
                    }
                    this.rc.alias_name += ("@" + d);
                }
            }

            AliasRecord rcAlias;
            // An existing record for this group and alias name blocks the insert.
            rcAlias = this.dbAlias.lookup(rc.group_id, rc.alias_name);
            if (rcAlias != null) {
                message = ALIAS_EXIST1 + rc.alias_name + ALIAS_EXIST2;
                operation = "new";
                return;
            }
            boolean res = this.dbAlias.append(rc);
            if (!res) {
                message = STR_ERR_UPDATE_FAILED;
                operation = "new";

            } else {
                // Reloads the stored record by name so the page shows what the database holds. The
                // result may be null, which is why rc is checked before the domain is stripped.
                rc = this.dbAlias.lookup(rc.alias_name);
                operation = "update";
                message = STR_SUCCESS;
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Alias) - " + getLogString());
            }
            
            if (d != null && rc != null) {
                this.rc.alias_name = StringUtil.removeBack(this.rc.alias_name, "@" + d);
            }
            
            // Checked after the operation so that a stopped database overrides the success text.
            if(!this.dbAlias.isRunnig()){
                message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
            }

        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }

    }

    private void update() throws IOException {
        if (!getFromParam()) {
            operation = "update";
            return;
        }

        try {
            String d = this.getLoginDomain();
            if (d != null) {
                if (!this.rc.alias_name.endsWith("@" + d)) {
                    if (this.rc.alias_name.indexOf('@') >= 0) {
                        this.message = INVALID_NAME;
                        this.operation = "update";
                        return;
                    }
                    this.rc.alias_name += ("@" + d);
                }
            }

            // A count of 0 is reported as a failed update and keeps the edit form.
            int cnt = this.dbAlias.update(rc);
            if (cnt == 0) {
                message = STR_ERR_UPDATE_FAILED;
                operation = "update";
            } else {
                rc = this.dbAlias.lookup(rc.alias_name);
                message = STR_SUCCESS;
                operation = "update";
                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Alias) - " + getLogString());
            }
            
            if (d != null) {
                this.rc.alias_name = StringUtil.removeBack(this.rc.alias_name, "@" + d);
            }
            
            if(!this.dbAlias.isRunnig()){
                message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
            }

        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }

    }

    private void delete() throws IOException {

        if (!getFromParam()) {
            operation = "new";
            return;
        }
        
        try {
            String d = this.getLoginDomain();
            if (d != null) {
                if (!this.rc.alias_name.endsWith("@" + d)) {
                    if (this.rc.alias_name.indexOf('@') >= 0) {
                        this.message = INVALID_NAME;
                        this.operation = "new";
                        return;
                    }
                    this.rc.alias_name += ("@" + d);
                }
            }
            // After removal, rc becomes null and operation "new", so exec shows a blank form.
            this.dbAlias.remove(rc.alias_name, rc.group_id);
            rc = null;
            operation = "new";
            SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Alias) - " + getLogString());
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            // On failure, operation stays "update" so the user remains on the edit form.
            operation = "update";
            return;
        }
        
        if(!this.dbAlias.isRunnig()){
            message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
        }
        
    }

    private void read() throws IOException {
        if (!getFromParam()) {
            operation = "new";
            return;
        }

        try {
            // The lookup uses the alias name alone, so the group_id parameter plays no part in
            // display.
            rc = this.dbAlias.lookup(rc.alias_name);
            operation = "update";
            if (rc == null) {
                message = STR_EXPIRED_DATA;
                operation = "new";
            }
            String d = this.getLoginDomain();
            if (d != null && rc != null) {
                // A record outside the login domain is hidden: rc is dropped and the blank form is
                // shown without a message.
                if(!rc.alias_name.endsWith("@" + d)){
                    rc = null;
                    operation = "new";
                } else {
                    rc.alias_name = StringUtil.removeBack(rc.alias_name, "@" + d);
                }
            }
        } catch (Exception e) {
            message = STR_ERR_DB_ERROR + " : " + e.getMessage();
            Dump.out.error("", e);
            return;
        }
        
        if(!this.dbAlias.isRunnig()){
            message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
        }
        
    }

    private void initRc(AliasRecord rc) {

        rc.alias_name = "";
        rc.group_id = "";
        rc.entity_name = "";

    }

}
