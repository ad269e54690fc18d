/*
 * Handles the dial plan rule editor page: it loads the rule table, splits off the trailing default
 * rules, and then branches on the "operation" parameter. "newedit" and "updateedit" prepare a
 * RuleEx for the form and switch the operation to "newupdate" or "update" for the next submit.
 * Those two then rebuild the rule from the posted fields, insert it or replace it in the table,
 * save the file with a backup and hand off to the dial plan list. The static helpers convert
 * between the stored "key=\"value\";..." form and the one-entry-per-line text shown in the form.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.lite.StrBuf;
import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrUtil;
import com.galvetix.util.CharUtil;
import com.galvetix.util.CharUtilEx;
import com.galvetix.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DialPlanEdit extends SipAdminBase {

    static public String NAME_CANNOT_OMITTED = "Rule name is required.";

    static public String INVALID_NAME = "Invalid characters were entered. (Rule name)";
    static public String NAME_ALRADY_ENTRYED = "The rule name is already in use.";
    static public String FILE_READERROR = "File read error.";
    static public String INVALID_CARACTOR = "Invalid characters were entered.";
    static public String DISABLE_ENTRY = "_disabled=true";

    static public String PATTERN_SYNTAX_ERROR = "Syntax Error in Pattern";

    // --------------------------------------------------------------------
    // call back parameters (input)
    // --------------------------------------------------------------------
    public RuleEx rule;
    public int position; // 1-based insertion position
    public String operation; // update / updateedit / newupdate / newedit
    public String rulename; // original rulename

    // --------------------------------------------------------------------
    // view_parameter (output)
    // --------------------------------------------------------------------
    public Rule[] ruleDefault;
    /**
     * The user rules only, meaning every table entry before the defaults, in table order; indexes
     * here match those in the full table.
     */
    public Vector vec;

    public DialPlanEdit() {
        vec = new Vector();

        setCheckScope("sipadmin");
        topic_number = TOPIC_DIAL_PLAN_EDIT;
    }

    /**
     * Returns true to render this page with rule and message, and false once go or sendError has
     * already answered the request.
     */
    protected boolean exec() throws IOException {

        //----------------------------
        // when a critical error occurs, everything else thrown up 
        //----------------------------

        if (message.length() > 0) return true;

        if (0 < strCriticalError.length()) {
            message = strCriticalError;
            return true;
        }

        //----------------------------
        // creating a list of rules first
        //----------------------------

        try {
            // With 10 entries and 3 defaults, entries 7, 8 and 9 go to ruleDefault and entries 0
            // to 6 go to vec.
            RuleTable ruletable = new RuleTable(getRuleFileName());
            Vector ruleAll = ruletable.getVector();
            this.ruleDefault = new Rule[RuleTable.defaultRules.length];
            for (int i = 0; i < RuleTable.defaultRules.length; i++) {
                ruleDefault[i] = (Rule) ruleAll.get(ruleAll.size() - RuleTable.defaultRules.length + i);
            }
            for (int i = 0; i < ruleAll.size() - RuleTable.defaultRules.length; i++) {
                vec.add(ruleAll.get(i));
            }

            //----------------------------
            // getting initial parameters
            //----------------------------
            operation = getParam("operation");
            if ("cancel".equals(operation)) {
                go("sipadmin.web.DialPlan");
                return false;
            }

            try {
                // When position is missing or not a number, only update and updateedit go on, with
                // position left at 0, which keeps an updated rule in its place. Other operations get
                // 404.
                position = Integer.parseInt(getParam("position"));
            } catch (NumberFormatException e) {
                if (!"update".equals(operation) && !"updateedit".equals(operation)) {
                    sendError(HttpURLConnection.HTTP_NOT_FOUND);
                    return false;
                }
            }
            rulename = getParam("rulename", "").trim();

            //----------------------------
            // new rule (moving to edit mode automatically!)
            //----------------------------
            if ("newedit".equals(operation)) {
                rule = new RuleEx();
                operation = "newupdate";
                return true;
            }

            // When the name is not found, oldrule is left as the last entry, but it is only read
            // when index is 0 or more.
            int index = -1;
            Rule oldrule = null;
            for (int i = 0; i < vec.size(); i++) {
                oldrule = (Rule) vec.get(i);
                if (rulename.equals(oldrule.name)) {
                    index = i;
                    break;
                }
            }

            if ("updateedit".equals(operation)) {
                if (index < 0) {
                    sendError(HttpURLConnection.HTTP_NOT_FOUND);
                    return false;
                }

                // Entries read from the table may already be RuleEx; others are wrapped so the
                // form has the RuleEx fields.
                if (oldrule instanceof RuleEx) {
                    rule = (RuleEx) oldrule;
                } else {
                    rule = new RuleEx(oldrule);
                }
                operation = "update";

                return true;
            }

            //----------------------------
            // processing registration
            //----------------------------

            if ("newupdate".equals(operation)) {

                try {
                    // The rule's name comes from the rulename parameter, not from a form field, so
                    // for "update" the stored name cannot change.
                    rule = (RuleEx) getRuleFromParam();

                    if (rule.errorflag > 0) {
                        message = PATTERN_SYNTAX_ERROR;
                        return true;
                    }
                } catch (Exception e) {
                    // Any failure while parsing the posted fields redisplays the form with an
                    // empty pattern and deploy but keeps the name and description.
                    message = INVALID_CARACTOR;
                    rule = (RuleEx) getEmptyRule();
                    return true;
                }

                // The duplicate check runs after parsing, so the form is shown again with what the
                // user entered.
                if (index >= 0) {
                    message = NAME_ALRADY_ENTRYED;
                    return true;
                }

                if (rule.name.length() == 0) {
                    message = NAME_CANNOT_OMITTED;
                    return true;
                }
                if (!CharUtilEx.isHalfLetterOrDigitOrUnderScoreOrSpace(rule.name)) {
                    message = INVALID_NAME;
                    return true;
                }

                return newUpdate(ruletable);
            }

            //----------------------------
            // update
            //----------------------------

            if ("update".equals(operation)) {
                if (index < 0) {
                    sendError(HttpURLConnection.HTTP_NOT_FOUND);
                    return false;
                }
                try {
                    rule = (RuleEx) getRuleFromParam();

                    if (rule.errorflag > 0) {
                        message = PATTERN_SYNTAX_ERROR;
                        return true;
                    }
                } catch (Exception e) {
                    message = INVALID_CARACTOR;
                    rule = (RuleEx) getEmptyRule();
                    return true;
                }
                return update(ruletable, index);
            
            }
            sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        } catch (Exception e) {
            // Failures reading the rule table or saving it land here, and the user goes back to
            // the list with FILE_READERROR.
            Dump.out.error("", e);
            message = FILE_READERROR;
            setParam("operation", "");
            go("sipadmin.web.DialPlan");
            return false;
        }
    }

    /**
     * Returns the index where the trailing run of "{"-named user rules begins, scanning back from
     * the last non-default entry and never looking at index 0. With 10 entries and 3 defaults the
     * scan starts at 6; if 6 and 5 start with "{" and 4 does not, the result is 5. With no user
     * rules the result is 0.
     */
    public int listRuleCount(List vec) {
        int idx = vec.size() - ruleDefault.length;
        for (int i = idx - 1; i > 0; i--) {
            if (((Rule) vec.get(i)).name.startsWith("{"))
                idx = i;
            else
                break;
        }
        return idx;
    }

    /**
     * Inserts into the full table vector, defaults included, so the new rule always goes before
     * the defaults and before any trailing "{" rules. With max 5, position 7 inserts at index 5,
     * position 0 inserts at index 0, and position 3 inserts at index 2.
     */
    private boolean newUpdate(RuleTable ruletable) throws IOException {

        //----------------------------
        // registration: inserting into ordered position
        //----------------------------
        Vector ruleAll = ruletable.getVector();
        
        int max = listRuleCount(ruleAll);

        if (max < position) {
            // Math.max guards against a negative max when the table holds fewer entries than there
            // are defaults.
            ruleAll.add(Math.max(0, max), rule);
        } else if (position < 1) {
            ruleAll.add(0, rule);
        } else {
            ruleAll.add(position - 1, rule);
        }

        //----------------------------
        // list saving
        //----------------------------
        DialPlan.saveRuleTable(ruletable, getRuleFileName(), getRuleBackupFileName());

        SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());

        // return to main screen
        setParam("operation", "");
        go("sipadmin.web.DialPlan");
        return false;
    }

    /**
     * @param orgerpos 0～vec.size()
     *
     */
    private boolean update(RuleTable ruletable, int orgerpos) throws IOException {
        Vector ruleAll = ruletable.getVector();
        int max = listRuleCount(ruleAll);

        // A rule inside the trailing "{" run, or among the defaults, cannot be updated here and
        // gets a 500 response.
        if (max <= orgerpos) {
            Dump.out.error("update index out of bound." + rulename);
            sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
            return false;
        } else {
            //----------------------------
            // updating the order
            //----------------------------

            if (position > 0 && position - 1 != orgerpos) {
                Rule olditem = (Rule) ruleAll.remove(orgerpos);
                if (position < 1) position = 1;
                if (position > max) position = max;
                ruleAll.add(position - 1, this.rule);
            }
            // updating the contents
            else {
                ruleAll.set(orgerpos, this.rule);
            }

            Dump.out.debug("!set !" + orgerpos + ";;" + rule.deploy + ";;;" + rule.description);
        }

        //----------------------------
        // list saving
        //----------------------------
        DialPlan.saveRuleTable(ruletable, getRuleFileName(), getRuleBackupFileName());

        SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());

        // return to main screen
        setParam("operation", "");
        go("sipadmin.web.DialPlan");
        return false;
    }

    /**
     * creates a RuleEx structure istance out of parameters
     *
     */
    private Rule getRuleFromParam() throws Exception {

        // With "checkdisabled" on, the DISABLE_ENTRY line is prepended to the patterns before
        // encoding.
        String patterns = getParam("patterns");
        patterns = fromPatternDisplay(patterns ,"on".equals(getParam("checkdisabled", "off")));
        String deploy = getParam("deploy");
        deploy = fromDisplay(deploy);
        String description = getParam("description");

        String[] values = new String[] { this.rulename, patterns, deploy, description };

        RuleEx r = new RuleEx(values);
        
        Dump.out.debug("@@@  getRuleFromParam() ...................");
        Dump.out.debug(r.deploy);
        Dump.out.debug(deploy);

        return r;
    }

    /**
     * Used after a parse failure so the form can redisplay the name and description without the
     * content that failed.
     */
    private Rule getEmptyRule() throws Exception {

        String description = getParam("description");
        String[] values = new String[] { this.rulename, "", "", description };

        RuleEx r = new RuleEx(values);

        return r;
    }
    
    /**
     * Turns a stored deploy string into one line per entry for the form. Each ';'-separated
     * element is split at its first '='; the key part is unescaped and the value part goes through
     * StrUtil.leaveOut with '"'. An element without '=' that is not blank becomes a "to=" line,
     * and a blank one is dropped.
     */
    public static String[]  toDisplay(String deploy)
    {
        String[] elem = StrEscape.split(deploy, ';');
        ArrayList param = new ArrayList();
        StringBuffer b;
        int tmp;
        for (int i = 0; i < elem.length; i++) {
            b = new StringBuffer();
            tmp = elem[i].indexOf("=");
            if (tmp < 0) {
                // a value without a key is shown as "to="
                String to = StrUtil.leaveOut('"', elem[i]).trim();
                if(to.length() > 0){
                    b.append("to=");
                    b.append(to);
                    param.add(unescapeVal(b.toString()));
                }
                continue;
            }

            // The key includes the '=' and is unescaped here and once more with the whole line.
            b.append(unescapeVal(elem[i].substring(0, tmp + 1)));

            b.append(StrUtil.leaveOut('"', elem[i].substring(tmp + 1)));
            param.add(unescapeVal(b.toString()));
        }
        
        return (String[]) param.toArray(new String[param.size()]);
        
    }


    /**
     * The backslash is doubled first so that the backslashes added for ',' and ';' are not doubled
     * again. For example, "a,b;c" becomes "a\,b\;c".
     */
    public static String escapeVal(String s) {
        s = StringUtil.replace(s, "\\", "\\\\"); // "\" -> "\\"
        s = StringUtil.replace(s, ",", "\\,"); // "," -> "\,"
        s = StringUtil.replace(s, ";", "\\;"); // ";" -> "\;"
        return s;
    }

    /**
     * Reverses escapeVal's replacements; for example, "a\;b" becomes "a;b".
     */
    public static String unescapeVal(String s) {
        s = StringUtil.replace(s, "\\\\", "\\"); // "\\" -> "\"
        s = StringUtil.replace(s, "\\,", ","); // "\," -> ","
        s = StringUtil.replace(s, "\\;", ";"); // "\;" -> ";"
        return s;
    }
       
    /**
     * Joins the form's pattern lines into one ';'-separated string. Each line is split at the
     * position StrParse.seek returns for '='. The key is copied as is and the value is escaped and
     * quoted, so "From=a;b" becomes From="a\;b". A line without '=', or one that starts with '=',
     * is kept whole as a bare key.
     */
    public static String fromPatternDisplay(String str, boolean flg) {
        StrBuf sb = new StrBuf(100);
        
        // flg puts DISABLE_ENTRY on its own line ahead of the user's lines, so it is encoded like
        // any other line.
        if(flg){
            sb.append("\n");
            sb.append(DISABLE_ENTRY);
            sb.append("\n");
        }
        
        sb.append(str);

        // CRLF from browser form posts is normalised, so each line splits cleanly on "\n".
        StringUtil.replace(sb, "\r\n", "\n");
        String params[] = StringUtil.separateToArray(sb.toString(), "\n");
        sb.setLength(0);
        for (int i = 0; i < params.length; i++) {
            int sep = StrParse.seek(params[i], '=');
            if (sep <= 0) {
                sep = params[i].length();
            }
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(params[i].substring(0, sep));
            if (sep != params[i].length()) {
                sb.append("=\"");
                sb.append(escapeVal(params[i].substring(sep + 1)));
                sb.append("\"");
            }
        }
        return sb.toString();
    } 
    
    /**
     * Converts newline-separated key=value lines into a semicolon-separated list.
     * Lines whose key contains invalid characters are dropped.
     * @param str
     * @return
     */
    public static String fromDisplay(String str) {
        StrBuf sb = new StrBuf(100);
        sb.append(str);

        StringUtil.replace(sb, "\r\n", "\n");
        String params[] = StringUtil.separateToArray(sb.toString(), "\n");
        sb.setLength(0);
        for (int i = 0; i < params.length; i++) {
            int sep = params[i].indexOf("=");
            if (sep <= 0) {
                sep = params[i].length();
            }
            String key = params[i].substring(0, sep);
            if (isCorrectValue(key) || //
                    ((key.charAt(0) == '$' || key.charAt(0) == '&') && isCorrectValue(key.substring(1)))) {
                // An empty key adds no separator, so blank lines do not produce empty ';' entries.
                if (sb.length() > 0 && key.length() > 0) {
                    sb.append(";");
                }
                sb.append(escapeVal(key));
                if (sep != params[i].length()) {
                    sb.append("=\"");
                    sb.append(escapeVal(params[i].substring(sep + 1)));
                    sb.append("\"");
                }
                else if(sep !=0){
                    sb.append("=\"\"");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Accepts only ASCII letters, digits and the characters _ - . %; null is rejected.
     */
    public static boolean isCorrectValue(String value) {
        if (value == null) {
            return false;
        }
        class CharCheckHalfLetterOrDigit implements CharUtil.CharCheck {
            public boolean check(char ch) {
                if ('a' <= ch && ch <= 'z') {
                    return true;
                }
                if ('A' <= ch && ch <= 'Z') {
                    return true;
                }
                if ('0' <= ch && ch <= '9') {
                    return true;
                }
                switch (ch) {
                case '_':
                case '-':
                case '.':
                case '%':
                    return true;
                }
                return false;
            }
        }
        return CharUtil.checkAllTrue(value, new CharCheckHalfLetterOrDigit());
    }
}
