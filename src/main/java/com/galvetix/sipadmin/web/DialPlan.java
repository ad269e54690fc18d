/*
 * Backs the dial-plan admin page. It loads the rule table file, sets aside the built-in default
 * rules kept at its end, and applies one request operation (move, copy, rename, delete, hide
 * toggle or server update) to the remaining user rules, then writes the file back with the
 * defaults appended again. Edit, import and export requests are forwarded or streamed before the
 * table is loaded. The static helpers turn rules and deploy strings into HTML fragments, coloring
 * keys by lowercase name lists that initPlanVals fills from properties. saveRuleTable replaces the
 * file through a temporary file and a backup, and its RuntimeException is what exec turns into
 * FAILED_SERVERUPDATE.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.CharUtilEx;
import com.galvetix.util.HtmlUtil;
import com.galvetix.util.HttpUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DialPlan extends SipAdminBase {

    /**
     * Texts put into message for the page; FAILED_SAMENAME is used when a copy or rename collides
     * with another user rule's name.
     */
    public static String FAILED_SERVERUPDATE = "Could not update the SIP Server settings.";
    public static String FAILED_SAMENAME = "The rule name is already in use.";

    /**
     * User rules in file order, without the trailing defaults; exec appends to it when it loads
     * the table, and every edit operation works on positions in it.
     */
    public Vector vec = new Vector();
    /**
     * The last RuleTable.defaultRules.length entries of the file, kept apart so that no operation
     * can move, rename or delete them.
     */
    public Rule [] ruleDefault;

    /**
     * Starts true; only the togglehide operation changes it, and only the exact parameter value
     * "true" keeps it set.
     */
    public boolean bHideDisabled = true;

    /**
     * Lowercase lists filled by initPlanVals from comma-separated properties; the display helpers
     * lowercase keys before comparing against them.
     */
    public static String [] patten_variables;
    public static String [] sipheaders;
    public static String [] deploy_variables;
    public static String [] deploy_exvariables;
    public static String [] value_onoff;

    public DialPlan () {
        setCheckScope("sipadmin");
        topic_number = TOPIC_DIAL_PLAN;
    }

    protected boolean exec() throws IOException {
        // A message or critical error present before exec runs stops all processing; the critical
        // error is copied into message so the page shows it.
        if (message.length() > 0) {
            return true;
        } else if (strCriticalError.length() > 0) {
            message = strCriticalError;
            return true;
        }
        
        // get params 
        String operation = getParam("operation", "");

        // Requests that hand off to another page or stream a file return false; all the others
        // return true.
        if ("updateedit".equals(operation) || "newedit".equals(operation)) {
            // Edit button
            go("sipadmin.web.DialPlanEdit");
            return false;
        }
        else if ("export".equals(operation)) {
            // Export button
            String filename = getRuleFileName();
            // The current rule file is sent as it is, with its own file name as the download name.
            File file = new File(filename);
            HttpUtil.downloaded(getResponse(), file, file.getName(), "application/tbl");
            return false;
        }
        else if ("import".equals(operation)) {
            // Import button
            go("sipadmin.web.DialPlanImport");
            return false;
        }

        try {
            RuleTable ruleTable = new RuleTable(getRuleFileName());
            String selectedRuleName = getParam("rulename", "");

            Vector vec2 = ruleTable.getVector();

            // get defaults
            ruleDefault = new Rule[RuleTable.defaultRules.length];
            for (int i = 0; i < RuleTable.defaultRules.length; i++) {
                ruleDefault[i] = (Rule)vec2.get(vec2.size()-RuleTable.defaultRules.length+i);
            }

            // get others
            for (int i = 0; i < vec2.size()-RuleTable.defaultRules.length; i++) {
                vec.add(vec2.get(i));
            }

            // get selected rule index
            int selectIndex = -1;
            for (int i = 0; i < vec.size(); i++) {
                if (selectedRuleName.equals(((Rule)vec.get(i)).name)) {
                    selectIndex = i;
                    break;
                }
            }

            if (operation.equals("togglehide")) {
                bHideDisabled = getParam("checkhide", "false").equals("true");
            } else if (operation.equals("updatenow")) {
                // updateRule's result only decides the message; the rule file is not rewritten on
                // this path.
                if (updateRule() == false) {
                    message = FAILED_SERVERUPDATE;
                }
            } else if (selectIndex >= 0) {
                // move up button
                if ("up".equals(operation)) {
                    // Moving the first rule up, or the last rule down below, leaves the order
                    // unchanged.
                    if (selectIndex > 0) {
                        Rule rDN = (Rule)vec.get(selectIndex);
                        Rule rUp = (Rule)vec.get(selectIndex -1);

                        vec.set(selectIndex, rUp);
                        vec.set(selectIndex-1, rDN);
                    }
                }
                // move down button
                else if ("down".equals(operation)) {
                    if (selectIndex < vec.size()-1) {
                        Rule rDN = (Rule)vec.get(selectIndex);
                        Rule rUp = (Rule)vec.get(selectIndex +1);

                        vec.set(selectIndex, rUp);
                        vec.set(selectIndex+1, rDN);
                    }
                }
                // Copy button
                else if ("copy".equals(operation)) {
                    // The new name is trimmed and cut to 20 characters before validation, so "
                    // Night route  " is checked as "Night route".
                    String newname = StringUtil.getLeft(getParam("newname").trim(), 20);
                    
                    if (!CharUtilEx.isHalfLetterOrDigitOrUnderScoreOrSpace(newname)) {
                        message = DialPlanEdit.INVALID_NAME;
                        return true;
                    }

                    // Names are compared case-sensitively against the user rules only; the default
                    // rules are not searched.
                    for (int i=0;i<vec.size();i++) {
                        if (((Rule)vec.get(i)).name.equals(newname) ) {
                            message = FAILED_SAMENAME;
                            return true;
                        }
                    }

                    Rule r = (Rule)vec.get(selectIndex);
                    // The copy is inserted directly below its source rule.
                    vec.add(selectIndex+1, copyRule(r, newname));
                }
                // Rename button
                else if ("rename".equals(operation)) {
                    String rename = StringUtil.getLeft(getParam("newname").trim(), 20);

                    if (!CharUtilEx.isHalfLetterOrDigitOrUnderScoreOrSpace(rename)) {
                        message = DialPlanEdit.INVALID_NAME;
                        return true;
                    }

                    // The selected rule itself is skipped, so renaming a rule to its current name
                    // passes.
                    for (int i=0;i<vec.size();i++) {
                        Rule r = (Rule)vec.get(i);
                        if (i!=selectIndex && r.name.equals(rename)) {
                            message = FAILED_SAMENAME;
                            return true;
                        }
                    }

                    Rule r = (Rule)vec.get(selectIndex);
                    r.name = rename;
                }
                // Delete button
                else if ("delete".equals(operation)) {
                    vec.remove(selectIndex);
                }
                
                // Save file
                vec2.clear();
                vec2.addAll(vec);
                for (int i = 0; i < ruleDefault.length; i++) {
                    vec2.add(ruleDefault[i]);
                }

                // A failed save sets FAILED_SERVERUPDATE and skips the settings-changed log entry.
                try {
                    saveRuleTable(ruleTable, getRuleFileName(), getRuleBackupFileName());
                } catch (RuntimeException se) {
                    message = FAILED_SERVERUPDATE;
                    return true;
                }

                SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());
            }
        } catch (Exception e) {
            Dump.out.error("", e);
        }
        return true;
    }

    private Rule copyRule(Rule r, String name) {
        // This is a shallow copy: deploy, description, the pattern array and the entries that
        // Rule keeps as fields ($request, $precheck, _disabled) are taken from the source rule.
        Rule r2 = new RuleEx(r);
        r2.name    = name;
        return r2;
    }

    /**
    * @param r Rule
    * @return HTML-escaped display string of each pattern of the rule
    */
    public static String[] toDisplayPatternStringArray(Rule r) {
        // $precheck and $request are fields of the rule, not patterns; they lead, as the table
        // file writes them. _disabled is the form's checkbox.
        List flags = new ArrayList();
        if (r.bPreCheck) flags.add("$precheck=true");
        if (r.nameMethod != null) flags.add(HtmlUtil.escape("$request=" + (r.requireMethod?"":"!") + "^" + r.nameMethod));
        // The array is sized for the flags plus one slot per pattern, so toArray copies the flags
        // to the front and the loop fills every remaining slot.
        String [] als = (String[])flags.toArray(new String[flags.size() + r.pattern.length]);
        StringBuffer pattern;
        for (int i = 0; i < r.pattern.length; i++) {
            pattern = new StringBuffer();
            // The key is unescaped from its stored form and then HTML-escaped for display.
            pattern.append(HtmlUtil.escape(DialPlanEdit.unescapeVal(r.pattern[i].key)));

            // A non-empty ptnString of a RulePatternEx is shown in place of the compiled regex
            // source; with neither, only the key is shown, and "!" marks a pattern that must not
            // match, as in "To=!^100".
            if (r.pattern[i] instanceof RulePatternEx && !((RulePatternEx)r.pattern[i]).ptnString.equals("")) {
                pattern.append("=");
                pattern.append(HtmlUtil.escape((r.pattern[i].require?"":"!") + ((RulePatternEx)r.pattern[i]).ptnString));
            }
            else if (r.pattern[i].pattern != null) {
                pattern.append("=");
                pattern.append(HtmlUtil.escape((r.pattern[i].require?"":"!") + DialPlanEdit.unescapeVal(r.pattern[i].pattern.pattern())));
            }
            als[flags.size() + i] = pattern.toString();
        }
        return als;
    }
    
    public static String toDisplayPatternStringExceptDisabled(Rule r) {
        StringBuffer text = new StringBuffer(100);
        // The leading entries of toDisplayPatternStringArray are the rule's $precheck and $request fields.
        String[] all = toDisplayPatternStringArray(r);
        // The leading entries, already HTML-escaped, are the flag entries; their count is the
        // array length minus the number of patterns.
        for (int i = 0; i < all.length - r.pattern.length; i++) {
            if (text.length() != 0) {
                text.append("<br>");
            }
            text.append(all[i]);
        }

        for (int i = 0; i < r.pattern.length; i++) {
            // Only a _disabled entry whose source is exactly "true" is left out; other _disabled
            // values are listed like any pattern, and this loop shows the compiled source, not
            // ptnString.
            if ("_disabled".equals(r.pattern[i].key) && "true".equals(r.pattern[i].pattern.pattern())) {
                continue;
            }
            if (text.length() != 0) {
                text.append("<br>");
            }
            text.append(toPatternDisplayKey(r.pattern[i].key));
            if (r.pattern[i].pattern != null) {
                text.append("=");
                text.append((r.pattern[i].require?"":"!") + 
                        toPatternDisplayVal(r.pattern[i].key, r.pattern[i].pattern.pattern()));
            }
        }
        return text.toString();
    }

    public static String toDisplayDeployString(String deploy) {
        // Each entry is split at its first '=', so "a=b=c" gives key "a" and value "b=c"; an entry
        // without '=' shows only its key.
        String[] ss = DialPlanEdit.toDisplay(deploy);
        StringBuffer text = new StringBuffer(100);
        int index;
        for (int i=0; i<ss.length; i++) {
            if (i != 0) text.append("<br>");

            index = ss[i].indexOf('=');
            if (index >= 0) {
                // has = 
                String key = ss[i].substring(0, index);
                String val = ss[i].substring(index+1);
                text.append(toDeployDisplayKey(key) + "=" + toDeployDisplayVal(key, val));
            }
			else {
                // no val, or wrong format
                text.append(toDeployDisplayKey(ss[i]));
            }
        }
        return text.toString();
    }

    public static boolean isContainsKey(String [] keys, String key) {
        // Only patten_variables is searched; the key counts as known when it equals a listed
        // variable or starts with one, so a listed "from" also matches "fromuser".
        key = key.toLowerCase();

        if (Util.getArrayIndexOf(patten_variables, key) >= 0) {
            return true;
        }
        else {
            // Reads patten_variables.length directly, so initPlanVals must have run before any
            // pattern key is displayed.
            for (int i=0; i<patten_variables.length; i++) {
                if (key.startsWith(patten_variables[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String toPatternDisplayKey(String key) {
        // Blue marks pattern variables, green known SIP headers, and red any other key.
        if (isContainsKey(patten_variables, key.toLowerCase())) {
            return "<font color=blue >" + HtmlUtil.escape(key) + "</font>";
        }
        // look for sipheader
        else if (Util.getArrayIndexOf(sipheaders, key.toLowerCase()) >= 0) {
            return "<font color=green >" + HtmlUtil.escape(key) + "</font>";
        }

        return "<font color=red >" + HtmlUtil.escape(key) + "</font>";
    }

    private static String toDeployDisplayKey(String key) {
        String key2 = key.toLowerCase();

        // look for deploy_variables
        if (Util.getArrayIndexOf(deploy_variables, key2) >= 0) {
            return "<font color=blue >" + HtmlUtil.escape(key) + "</font>";
        }
        // look for deploy_exvariables
        if (Util.getArrayIndexOf(deploy_exvariables, key2) >= 0) {
            return "<font color=blue >" + HtmlUtil.escape(key) + "</font>";
        }
        // look for sipheader
        else if (Util.getArrayIndexOf(sipheaders, key2) >= 0) {
            return "<font color=green >" + HtmlUtil.escape(key) + "</font>";
        }
        // look for sipheader
        else if (Util.getArrayIndexOf(sipheaders, key2) >= 0) {
            return "<font color=green >" + HtmlUtil.escape(key) + "</font>";
        }
        else if (key2.length() == 2 && key2.charAt(0) =='%'&& key2.charAt(1) >= '0' && key2.charAt(1) <= '9') {
            return HtmlUtil.escape(DialPlanEdit.unescapeVal(key));
        }
        // Unknown keys are unescaped before escaping, as the "%" digit case is; blue and green
        // keys are escaped as stored.
        return "<font color=red >" + HtmlUtil.escape(DialPlanEdit.unescapeVal(key)) + "</font>";
    }

    private static String toPatternDisplayVal(String key, String val) {
        val = DialPlanEdit.unescapeVal(val);
        String val2 = val;
        // For on/off keys one leading "^" is dropped and the rest must be a prefix of "true$" or
        // "false$": "^true$" passes, "^yes" is shown in red.
        if (Util.getArrayIndexOf(value_onoff, key.toLowerCase()) >= 0) {
            val2 = StringUtil.removeHead(val2, "^");
            if ("true$".startsWith(val2) || "false$".startsWith(val2)) {
                // Returned without escaping; an accepted value holds only an optional "^", letters
                // of true or false, and "$", which need no escaping.
                return val;
            }
            // wrong
            return "<font color=red >" + HtmlUtil.escape(val) + "</font>";
        }
        return HtmlUtil.escape(val);
    }

    private static String toDeployDisplayVal(String key, String val) {
        val = DialPlanEdit.unescapeVal(val);
        String val2 = val.toLowerCase();

        if (Util.getArrayIndexOf(value_onoff, key.toLowerCase()) >= 0) {
            // Deploy on/off values must be on, off, true or false, ignoring case; these plain
            // words are returned unescaped.
            if ("off".equals(val2) || "on".equals(val2) || "true".equals(val2) || "false".equals(val2)) {
                return val;
            }
            // wrong
            return "<font color=red >" + HtmlUtil.escape(val) + "</font>";
        }
        return HtmlUtil.escape(val);
    }

    public static void addKnownSIPheader(List als) {
        try {
            // Collects, lowercased, the values of SIPheader's public static String fields named
            // HEADER_*; any error ends the scan silently and keeps the names already added.
            Field [] fields = SIPheader.class.getFields();
            for (int i=0; i<fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType().equals(String.class) && fields[i].getName().startsWith("HEADER_")) {
                    als.add(((String)fields[i].get(null)).toLowerCase());
                }
            }
        } catch (Throwable t) {}
    }

    public static void initPlanVals(Properties props) {
        // Every list is lowercased as a whole string before splitting at commas, so lookups must
        // lowercase their keys.
        patten_variables = StringUtil.separateToArray(props.getProperty("dialplan.patten_variables", "").toLowerCase(), ",");

        String strSipHeaders = props.getProperty("dialplan.sipheaders","").toLowerCase();
        List als = new ArrayList();
        StringUtil.separate(als, strSipHeaders, ",");
        addKnownSIPheader(als);
        sipheaders = new String[als.size()];
        als.toArray(sipheaders);
        // Configured header names and those collected from SIPheader can overlap, so duplicates
        // are removed after merging.
        sipheaders = StringUtil.removeDuplicatedItems(sipheaders);

        deploy_variables = StringUtil.separateToArray(props.getProperty("dialplan.deploy_variables", "").toLowerCase(), ",");
        deploy_exvariables = StringUtil.separateToArray(props.getProperty("dialplan.deploy_exvariables", "").toLowerCase(), ",");
        value_onoff = StringUtil.separateToArray(props.getProperty("dialplan.value_onoff", "").toLowerCase(), ",");
    }

    public static boolean isDisabled(Rule r) {
        // A rule counts as disabled through its bDisabled field or through a pattern with key
        // _disabled and source exactly "true"; null patterns and patterns without a compiled regex
        // are skipped.
        if (r.bDisabled) {
            return true;
        }
        StringBuffer text = new StringBuffer(100);
        for (int i = 0; i < r.pattern.length; i++) {
            if (r.pattern[i]!=null && r.pattern[i].pattern != null) {
                Dump.out.debug(r.pattern[i].key + "=" + r.pattern[i].pattern.pattern());
                if ("_disabled".equals(r.pattern[i].key) && "true".equals(r.pattern[i].pattern.pattern())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, so saves from concurrent requests run one at a time.
     */
    public synchronized static void saveRuleTable(RuleTable ruleTable, String filename, String backupfilename) {
        File tmp = null;
        try {
            // The table is written to a temporary file first, so a failed write leaves the current
            // rule file untouched.
            tmp = File.createTempFile("dpn", "tmp", fTempDir);
            ruleTable.save(tmp.getAbsolutePath());
            File backup = new File(backupfilename);
            // The current file becomes the only backup, replacing any earlier one, before the
            // temporary file takes its name.
            backup.delete();
            File ruletable = new File(filename);
            ruletable.renameTo(backup);
            if (!tmp.renameTo(ruletable)) {
                // The current file is put back when the temporary file cannot take its name.
                backup.renameTo(ruletable);
                throw new IOException("Could not replace " + filename);
            }
        } catch (Exception e) {
            Dump.out.error("", e);
            throw new RuntimeException(e);
        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // a leftover from a failed step.
            if (tmp!=null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

}
