/*
 * Handles the dial plan rule edit page: exec loads the rule table from the rule file, splits off
 * the trailing default rules, and then acts on the operation parameter. The steps run in pairs
 * across requests. newedit shows a blank rule and sets operation to newupdate. updateedit loads
 * the named rule and sets operation to update. Those two submit steps validate the form and call
 * newUpdate or update, which write the table back. The static helpers convert between the stored
 * ';'-separated key="value" form and the one-entry-per-line text shown in the form.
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
	public static String NAME_CANNOT_OMITTED = "Rule name is required.";
	public static String INVALID_NAME = "Invalid characters were entered. (Rule name)";
	public static String NAME_ALRADY_ENTRYED = "The rule name is already in use.";
	public static String FILE_READERROR = "File read error.";
	public static String INVALID_CARACTOR = "Invalid characters were entered.";
	public static String DISABLE_ENTRY = "_disabled=true";
	public static String PATTERN_SYNTAX_ERROR = "Syntax Error in Pattern";
	/**
	 * User rules in table order, without the defaults. An index here is also the rule's index in
	 * the full table vector, because these entries are copied from its front.
	 */
	public Vector vec = new Vector();

	public RuleEx rule;
	public int position;
	/**
	 * The step the page form will submit next; exec rewrites it to newupdate or update before the
	 * page is shown.
	 */
	public String operation;
	public String rulename;
	/**
	 * The trailing default rules of the table, in table order; listRuleCount uses its length to
	 * leave them out of its count.
	 */
	public Rule[] ruleDefault;

	public DialPlanEdit() {
		setCheckScope("sipadmin");
		topic_number = TOPIC_DIAL_PLAN_EDIT;
	}

	protected boolean exec() throws IOException {
		if (message.length() > 0) {
			return true;
		}
		if (strCriticalError.length() > 0) {
			message = strCriticalError;
			return true;
		}

		try {
			RuleTable ruletable;
			ruletable = new RuleTable(getRuleFileName());

			// the last entries of the table are the default rules
			Vector vector = ruletable.getVector();
			// Example: a table of 7 entries with 2 defaults puts entries 5 and 6 here and copies
			// entries 0 to 4 into vec.
			ruleDefault = new Rule[RuleTable.defaultRules.length];
			for (int i = 0; i < RuleTable.defaultRules.length; ++i) {
				ruleDefault[i] = (Rule) vector.get(vector.size()
						- RuleTable.defaultRules.length + i);
			}
			for (int k = 0; k < vector.size() - RuleTable.defaultRules.length; ++k) {
				vec.add(vector.get(k));
			}

			// parameter
			operation = getParam("operation");
			if ("cancel".equals(operation)) {
				go("sipadmin.web.DialPlan");
				return false;
			}
			try {
				// position is 1-based. Only the update steps may omit it; it then stays 0, and
				// update() keeps the rule in its place.
				position = Integer.parseInt(getParam("position"));
			} catch (NumberFormatException e) {
				if (!"update".equals(operation)
						&& !"updateedit".equals(operation)) {
					sendError(HttpURLConnection.HTTP_NOT_FOUND);
					return false;
				}
			}
			// Trimmed here, and this trimmed value is the name given to every rule built from the
			// form.
			rulename = getParam("rulename", "").trim();

			// viewnew
			if ("newedit".equals(operation)) {
				// The new rule starts empty, and the form's next submit runs the newupdate step.
				this.rule = new RuleEx();
				operation = "newupdate";
				return true;
			}

			Rule u = null;
			int ind = -1;
			// Exact-match search by name; ind stays -1 when nothing matches.
			for (int j = 0; j < vec.size(); j++) {
				u = (Rule) vec.get(j);
				if (rulename.equals(u.name)) {
					ind = j;
					break;
				}
			}

			// viewedit
			if ("updateedit".equals(operation)) {
				if (ind < 0) {
					sendError(HttpURLConnection.HTTP_NOT_FOUND);
					return false;
				}
				// A rule read from the table is wrapped in a RuleEx when it is not one already, so
				// the page always works with a RuleEx.
				if (u instanceof RuleEx) {
					rule = (RuleEx) u;
				} else {
					rule = new RuleEx(u);
				}
				operation = "update";
				return true;
			}

			// newupdate
			if ("newupdate".equals(operation)) {
				
				if ( false == checkSyncToken() )
				// duplicate submission: do nothing
				{
					return false;
				}

				// The pattern check runs before the name checks, so a form with both a pattern
				// error and a duplicate name reports the pattern error.
				try {
					rule = (RuleEx) getRuleFromParam();
					if(rule.errorflag>0){
						message=PATTERN_SYNTAX_ERROR;
						return true;
					}
				} catch (Exception e) {
					// Any failure while building the rule keeps the page open with a rule that
					// holds only the name and description.
					message = INVALID_CARACTOR;
					rule = (RuleEx) getEmptyRule();
					return true;
				}
				if (ind >= 0) {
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
				// add
				return newUpdate(ruletable);
			}

			// update
			if ("update".equals(operation)) {

				if (false == checkSyncToken()) {
					// duplicate submission: do nothing
					return false;
				}

				// The lookup uses the same rulename that getRuleFromParam gives the rule, so this
				// step cannot rename a rule; the name must already exist.
				if (ind < 0) {
					sendError(HttpURLConnection.HTTP_NOT_FOUND);
					return false;
				}
				try {
					rule = (RuleEx) getRuleFromParam();
					if(rule.errorflag>0){
						message=PATTERN_SYNTAX_ERROR;
						return true;
					}
				} catch (Exception e) {
					message = INVALID_CARACTOR;
					rule = (RuleEx) getEmptyRule();
					return true;
				}
				return update(ruletable, ind);
			}

			// Any other operation value gets a 404.
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;

		} catch (Exception e) {
			// Any exception in the steps above, such as a failed table read, ends here: it is
			// logged, the operation is cleared and the user returns to the rule list with a
			// read-error message.
			Dump.out.error("", e);		
			message = FILE_READERROR;
			setParam("operation", "");
			go("sipadmin.web.DialPlan");
			return false;
		}
	}
	
	// number of user rules, moved back over trailing rules whose name starts with "{"
	public int listRuleCount(List vec)
	{
		// Example: with 5 user rules and 2 defaults the size is 7 and count starts at 5; if rules
		// 3 and 4 start with "{", count becomes 3. Index 0 is never tested, and a table with only
		// defaults gives 0.
		int count = vec.size() - ruleDefault.length;
		int i=count-1;
		while((i>0)&&(((Rule)vec.get(i)).name.startsWith("{"))){
			count=i;
			i--;
		}
		
		return count;
	}

	/**
	 * Inserts into the full table vector, so bounding by listRuleCount keeps the new rule ahead of
	 * the '{' rules and the defaults.
	 */
	private boolean newUpdate(RuleTable ruletable) throws IOException {
		Vector vector;
		vector = ruletable.getVector();
		
		int cnt=listRuleCount(vector);
		
		// A position past cnt inserts at index cnt. A position below 1
		// inserts at the top. Any other position inserts at its 1-based slot.
		if(cnt<position)
			vector.add(Math.max(0,cnt), rule);
		else if(position<1)
			vector.add(0,rule);
		else
			vector.add(position-1,rule);

		// The table is written, the change is logged and the user is forwarded to the rule list,
		// which is why this returns false.
		DialPlan.saveRuleTable(ruletable, getRuleFileName(), getRuleBackupFileName());
		
		SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());
		setParam("operation", "");
		go("sipadmin.web.DialPlan");
		return false;
	}

	/**
	 * Replaces the rule at ind, and moves it when position names a different slot.
	 */
	private boolean update(RuleTable ruletable, int ind) throws IOException {
		Vector vector;
		vector = ruletable.getVector();		
		
		int cnt=listRuleCount(vector);
		// ind counts only user rules, so an index at or past cnt means the named rule is one of
		// the trailing '{' rules, and the request gets a 500.
		if(cnt<=ind)
		{
			Dump.out.error("update index out of bound." + rulename);
			sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return false;
		}
		else
		{		
			// Example: ind 0, position 3, cnt 4 removes the rule at index 0 and inserts the edited
			// rule at index 2. Position 0, or position ind+1, replaces the rule in place.
			if(position>0 && position-1!=ind)
			{			
				Rule r = (Rule) vector.remove(ind);
				
				if(position<1)
					position=1;
				if(position>cnt)
					position=cnt;
				
				// Positions above cnt are clamped to cnt first, so the rule cannot land after the
				// '{' rules or the defaults.
				vector.add(position - 1, rule);
			}
			else 
			{
				vector.set(ind, rule);
			}
			Dump.out.debug("!set !" + ind + ";;" + rule.deploy + ";;;" + rule.description);
		}

		DialPlan.saveRuleTable(ruletable, getRuleFileName(), getRuleBackupFileName());
		
		SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());	
		setParam("operation", "");
		go("sipadmin.web.DialPlan");
		return false;
	}

	private Rule getRuleFromParam() throws Exception {
		String patterns, deploy, description;
		// Patterns and deploy come from multi-line text fields and are turned into the stored
		// single-line form. The disabled checkbox adds DISABLE_ENTRY to the patterns. The name
		// comes from the rulename field, so exec must set it first.
		patterns = fromPatternDisplay(getParam("patterns"), "on".equals(getParam("checkdisabled", "off")));
		deploy = fromDisplay(getParam("deploy"));
		description = getParam("description");
		RuleEx newRule = new RuleEx(new String[]{
			rulename, patterns, deploy, description
		});

	
		Dump.out.debug("@@@  getRuleFromParam() ...................");
		Dump.out.debug(newRule.deploy);
		Dump.out.debug(deploy);		

		return newRule;
	}

	/**
	 * Used after a parse failure. It keeps the name and description so the form can be shown
	 * again, with patterns and deploy left blank.
	 */
	private Rule getEmptyRule() throws Exception {
		String patterns, deploy, description;
		patterns = deploy = "";
		description = getParam("description");
		return new RuleEx(new String[]{
			rulename, patterns, deploy, description
		});
	}

	/**
	 * Turns a stored ';'-separated entry list into one display line per entry, the reverse
	 * direction of fromDisplay. An entry without '=' is shown as to=value, and a blank one is
	 * dropped. Values go through StrUtil.leaveOut with '"' before the text is unescaped.
	 */
	public static String[] toDisplay(String str) {
		String strarry[] = StrEscape.split(str, ';');
		java.util.ArrayList arrayOutput = new java.util.ArrayList();
		for (int i = 0; i < strarry.length; ++i) {
			StringBuffer buf = new StringBuffer();
			int pos = strarry[i].indexOf("=");
			if (pos < 0) {
				// a bare value is shown as the "to" entry
				String str2 = StrUtil.leaveOut('"', strarry[i]).trim();
				if (str2.length() > 0) {
					buf.append("to=");
					buf.append(str2);
					arrayOutput.add(unescapeVal(buf.toString()));
				}
			} else {
				buf.append(unescapeVal(strarry[i].substring(0, pos + 1)));
				String value = StrUtil.leaveOut('"', strarry[i]
						.substring(pos + 1));
				buf.append(value);
				arrayOutput.add(unescapeVal(buf.toString()));
			}
		}
		return (String[]) arrayOutput.toArray(new String[arrayOutput.size()]);
	}

	public static String escapeVal(String str) {
		// Backslashes are escaped first so the backslashes added before ',' and ';' are not
		// doubled. Example: a,b;c becomes a\,b\;c.
		return StringUtil.replace(StringUtil.replace(StringUtil.replace(str, "\\", "\\\\"), ",", "\\,"), ";", "\\;");
	}

	/**
	 * Reverses escapeVal: \\ becomes \, and \, and \; become , and ;.
	 */
	public static String unescapeVal(String str) {
		return StringUtil.replace(StringUtil.replace(StringUtil.replace(str, "\\\\", "\\"), "\\,", ","), "\\;", ";");
	}

	/**
	 * Builds the stored pattern string from the form's lines. Each line becomes key or
	 * key="value", the lines are joined with ';', and only the value is escaped. Example: the
	 * lines to=100 and from give to="100";from.
	 */
	public static String fromPatternDisplay(String str, boolean bDisabled) {
		
		StrBuf buf = new StrBuf(100);
		
		// A disabled rule is marked by a DISABLE_ENTRY line placed ahead of the user's lines.
		if(bDisabled){
		    buf.append("\n");
		    buf.append(DISABLE_ENTRY);
		    buf.append("\n");
		}
		buf.append(str);
		StringUtil.replace(buf, "\r\n", "\n");
		String strarry[] = StringUtil.separateToArray(buf.toString(),'\n');
		
		buf.setLength(0);
		for (int i = 0; i < strarry.length; ++i) {
			int pos = StrParse.seek(strarry[i], '=');
			// When no '=' is found, or the line starts with one, the whole line is kept as the
			// key.
			if(pos<=0)
				pos=strarry[i].length();
				
			if(buf.length()>0)
				buf.append(";");
			buf.append(strarry[i].substring(0, pos));
			if(pos!=strarry[i].length())
				buf.append("=\"").append(escapeVal(strarry[i].substring(pos+1))).append("\"");
		}
		
		return buf.toString();
	}


	/**
	 * Builds the stored deploy string from the form's lines like fromPatternDisplay, but escapes
	 * the key too and keeps only lines whose key passes the check below. A line without '=' is
	 * stored with an empty value, so abc becomes abc="".
	 */
	public static String fromDisplay(String str) {
		StrBuf buf = new StrBuf(100).append(str);
		StringUtil.replace(buf, "\r\n", "\n");
		String strarry[] = StringUtil.separateToArray(buf.toString(),'\n');
		buf.setLength(0);
		for (int i = 0; i < strarry.length; ++i) {
			int pos = strarry[i].indexOf("=");
			if(pos<=0)
				pos=strarry[i].length();
				
			// Example: &&dst=5 checks dst and $x=1 checks x, while &=1 is dropped because a prefix
			// needs at least one more character after it.
			String key=strarry[i].substring(0,pos);
			
			// keys may be prefixed with "$", "&" or "&&"; lines with other keys are dropped
			if(isCorrectValue(key) || 
				((key.charAt(0)=='$' ||key.charAt(0)=='&') && key.length()>=2 &&  
					(
						(key.charAt(1)=='&' && key.charAt(0)=='&' ? isCorrectValue(key.substring(2)) : isCorrectValue(key.substring(1)))
					)
				)
			) {
				// The ';' separator is written only before a non-empty key.
				if(buf.length()>0 && key.length()>0)
					buf.append(";");
				buf.append(escapeVal(key));
				if(pos!=strarry[i].length())
					buf.append("=\"").append(escapeVal(strarry[i].substring(pos+1))).append("\"");
				else if(pos!=0)
					buf.append("=\"\"");
			}
				
		}
		
		return buf.toString();
	}
	
	static public boolean isCorrectValue(String str)
	{
		// Null is rejected; otherwise each character is tested with CharCheckHalfLetterOrDigit.
		if(str==null)
			return false;
		return CharUtil.checkAllTrue(str, new CharCheckHalfLetterOrDigit());
	}
	
	/**
	 * Accepts only ASCII letters and digits plus '_', '-', '.' and '%', so any other character,
	 * non-ASCII letters included, fails.
	 */
	static class CharCheckHalfLetterOrDigit implements CharUtil.CharCheck
	{
		public boolean check(char c)
		{
			return ( ('a'<=c&&c<='z')||('A'<=c&&c<='Z')||('0'<=c&&c<='9')||c=='_'||c=='-'||c=='.'||c=='%');
		}
	}
	
}
