package com.galvetix.net.sip.sv.rule;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.FileResource;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrRegex;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule table<br>Load and save rule table file<br>Use to RULE PROC
 */
public class RuleTable extends FileResource {

	/**
	 * Creates RuleTable instance
	 * 
	 * @param fname Filename of rule file
	 */
	public RuleTable(String fname) throws Exception {
		load(fname);
	}

	/**
	 * Records the filename so that save() with no argument writes back to the same file.
	 */
	public void load(String fname) throws Exception {
		this.fname = fname;
		load();
	}

	/**
	 * Rebuilds the list from the file, then appends defaultRules, so default rules always end the
	 * list. save() relies on this. If the file can't be read, only the default rules remain.
	 */
	public void load() throws Exception {
		updateInfo();

		// Clearing first makes a reload replace the rules instead of adding to them.
		vecRule.clear();
		try {
			File fRule = new File(fname);
			FileReader frRule = new FileReader(fRule);
			LineNumberReader lnrRule = new LineNumberReader(frRule);
			String sLine;
			StringBuffer sbR = null;
			int lnLine = 0, iCom;
			while ((sLine = lnrRule.readLine()) != null) {
				lnLine++;
				// ignore comment
				if ((iCom = StrEscape.seek(sLine, '#')) >= 0) {
					sLine = sLine.substring(0, iCom);
				}
				if (sLine.length() > 0) {
					char ch = sLine.charAt(0);
					// CONTINUE-TO-NEXT / NEW-PROFILE
					if ((ch != ' ') && (ch != '\t')) {
						sLine = StrUtil.trim(sLine);
						if (sLine.length() > 0) {
							// NEW-PROFILE
							if (sbR != null) {
								String sRule = sbR.toString();
								try {
									vecRule.add(new Rule(StrParse
											.separate(sRule, ',')));
								} catch (Exception e) {
								}
							}
							// NEW_PROFILE
							sbR = new StringBuffer(sLine);
						}
						continue;
					}
					sLine = StrUtil.trim(sLine);
					// CONTINUE-TO-NEXT
					if ((sbR != null) && (sLine.length() > 0)) {
						// Continuation text is joined with no separator, so a split rule must
						// break where the parts can join directly, such as after a comma. Indented
						// lines before the first rule are ignored.
						sbR.append(sLine);
					}
				}
			}
			// The last rule has no following line to close it, so it is parsed here.
			if (sbR != null) {
				String sLines = sbR.toString();
				try {
					vecRule.add(new Rule(StrParse.separate(sLines, ',')));
				} catch (Exception e) {
				}
			}
			lnrRule.close();
			frRule.close();
		} catch (Exception e) { // no handling for rule file exception
		}

		// set default rules
		for (int i = 0; i < defaultRules.length; i++) {
			// Default rules come after the file rules. Matching stops at the first satisfied rule,
			// so a file rule can take precedence over a default one.
			vecRule.add(new Rule(StrParse.separate(defaultRules[i], ',')));
		}
	}

	/**
	 * Get rule match
	 * 
	 * @param ppacket SIP packet to match
	 * @param sipl    SIP listener
	 * @return Rule match information
	 */
	public RuleMatch getMatch(SIPpacket ppacket, SIPsvListener sipl)
			throws Exception {
		// Rules are tried in order. The first satisfied rule ends the search unless it sets
		// flagContinue; later satisfied rules are then merged into the same RuleMatch. Returns
		// null when nothing matches.
		RuleMatch rm = null;
		for (int iRule = 0; iRule < vecRule.size(); iRule++) {
			Rule rule = (Rule) vecRule.elementAt(iRule);
			boolean flagRuleSatisfied = false;
			ArrayList arrm = null;
			Matcher mt;
			// Every entry must match for the rule to hold. The flag is reset on each pass, so an
			// entry with no regex fails the whole rule. A rule with no entries never matches.
			for (int iP = 0; iP < rule.pattern.length; iP++) {
				flagRuleSatisfied = false;
				mt = null;
				String key;
				Pattern pattern;
				if (rule.pattern[iP].pattern == null) {
					break;
				}
				key = rule.pattern[iP].key;
				pattern = rule.pattern[iP].pattern;
				// Matchers from earlier entries let later keys and regexes refer to groups already
				// captured. A replaced regex is compiled anew on every call.
				if (arrm != null) {
					String key2 = StrRegex.replaceForwardReference(key, arrm);
					if (key2 != null) {
						key = key2;
					}
					key2 = StrRegex.replaceForwardReference(
							pattern.pattern(), arrm);
					if (key2 != null) {
						pattern = Pattern.compile(key2);
					}
				}
				String value = getValue(key, ppacket, sipl,
						(rm != null) ? rm.env : sipl.env);
				if (value == null) {
					break;
				}
				mt = pattern.matcher(value);
				flagRuleSatisfied = mt.find();
				if (!flagRuleSatisfied) {
					break;
				}
				if (arrm == null) {
					arrm = new ArrayList();
				}
				// Matchers are kept in entry order, because back references refer to them by
				// position.
				arrm.add(mt);
			}
			if (flagRuleSatisfied) {
				RuleMatch rmnew = new RuleMatch(ppacket, rule, arrm,
						(rm != null) ? rm.env : sipl.env, sipl);
				if (rm != null) {
					rm.merge(rmnew);
				} else {
					rm = rmnew;
				}
				if (!rmnew.flagContinue) {
					break;
				}
				rmnew.flagContinue = false;
			}
		}
		return rm;
	}

	/**
	 * Get rule vector
	 * 
	 * @return Rule vector
	 */
	public Vector getVector() {
		return vecRule;
	}

	/**
	 * Get rule size
	 * 
	 * @return Rule size
	 */
	public int size() {
		return vecRule.size();
	}

	/**
	 * Save rule table to file<br>
	 * Except default rule
	 */
	public void save() throws Exception {
		save(fname);
	}

	/**
	 * Save rule table to file<br>
	 * Except default rule
	 * 
	 * @param fnameNew Filename of new rule table file
	 */
	public void save(String fnameNew) throws Exception {
		updateInfo();

		// The default rules are the last defaultRules.length entries, so only the rules before
		// them are written.
		int numRule = vecRule.size() - defaultRules.length;
		StringBuffer sb = new StringBuffer();
		for (int iRule = 0; iRule < numRule; iRule++) {
			Rule rule = (Rule) vecRule.elementAt(iRule);
			// Each line has the form "name", key="regex"; key; , deploy, "description". Every
			// pattern entry ends with ';'.
			sb.append('\"');
			sb.append(StrEscape.escape(rule.name));
			sb.append("\", ");
			for (int iP = 0; iP < rule.pattern.length; iP++) {
				sb.append(rule.pattern[iP].key);
				if (rule.pattern[iP].pattern != null) {
					sb.append("=\"");
					sb
							.append(StrEscape
									.escape(rule.pattern[iP].pattern.pattern()));
					sb.append('\"');
				}
				sb.append(';');
			}
			sb.append(", ");
			sb.append(rule.deploy);
			sb.append(", \"");
			sb.append(StrEscape.escape(rule.description));
			sb.append("\"\n");
		}
		FileOutputStream fos = new FileOutputStream(fnameNew);
		// getBytes() uses the platform default charset.
		fos.write(sb.toString().getBytes());
		fos.close();
	}

	/**
	 * Get matching value for preliminary or special variable
	 * 
	 * @param key   Matching variable name
	 * @param ppkt  SIP packet
	 * @param sipl  SIP listener
	 * @param param Rule parameters
	 * @return Matching value proper to preliminary or special variable
	 */
	public String getValue(String key, SIPpacket ppkt, SIPsvListener sipl,
			Envrnmt param) {
		String value = null;
		// The first character of the key picks the source: '$' a special variable, '&' a
		// parameter, '"' a literal, anything else a packet field. An empty key throws
		// StringIndexOutOfBoundsException.
		if (key.charAt(0) == '$') {
			value = getSpecialValue(key.substring(1), ppkt, sipl, param);
		} else if (key.charAt(0) == '&') {
			value = param.getStr(key.substring(1));
		} else if (key.charAt(0) == '\"') {
			String s2;
			// A literal without a closing quote runs to the end of the key.
			if (key.charAt(key.length() - 1) == '\"') {
				s2 = key.substring(1, key.length() - 1);
			} else {
				s2 = key.substring(1);
			}
			value = StrEscape.remind(s2);
		} else {
			value = ppkt.getValue(key);
		}
		return value;
	}

	/**
	 * Get matching value for special variable
	 * 
	 * @param key   Matching variable name
	 * @param ppkt  SIP packet
	 * @param sipl  SIP listener
	 * @param param Rule parameters
	 * @return Matching value proper to special variable
	 */
	public String getSpecialValue(String key, SIPpacket ppkt,
			SIPsvListener sipl, Envrnmt param) {
		String param2[] = null;
		// In name(args) form, the arguments lie between the first '(' and the last ')'. They are
		// split on commas, and each one is resolved again through getValue. A '(' at index 0
		// doesn't start an argument list.
		int iS1 = key.indexOf('(');
		if (iS1 > 0) {
			int iS2 = key.lastIndexOf(')');
			if (iS2 > iS1) {
				String sParam = key.substring(iS1 + 1, iS2).trim();
				key = key.substring(0, iS1).trim();
				if (sParam.length() > 0) {
					iS1 = StrParse.seek(sParam, ',');
					if (iS1 >= 0) {
						param2 = StrParse.separate(sParam, ',');
					} else {
						param2 = new String[1];
						param2[0] = sParam;
					}
					for (int iP = 0; iP < param2.length; iP++) {
						param2[iP] = getValue(param2[iP].trim(), ppkt, sipl,
								param);
					}
				}
			}
		}
		// The lower-cased name selects the MatchingVariable method. Any lookup or invocation
		// failure gives null.
		String sMname = key.toLowerCase();
		String value = null;
		try {
			Object[] aso = new Object[4];
			aso[0] = param2;
			aso[1] = ppkt;
			aso[2] = sipl;
			aso[3] = param.pr;
			value = (String) (MatchingVariable.class).getMethod(sMname,
					paraClass).invoke(this, aso);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Turns ClassNotFoundException into an unchecked error so it can be used in static
	 * initializers.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}

	/**
	 * Rules
	 */
	Vector vecRule = new Vector();

	/**
	 * paraClass must list these four types in the same order as the aso array built in
	 * getSpecialValue.
	 */
	static Class stringArrayClass, sipPacketClass, sipListenerClass,
			propertiesClass;

	// parameter types of MatchingVariable methods
	static Class[] paraClass = { (stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;"))
			: stringArrayClass,
			(sipPacketClass == null) ? (sipPacketClass = classForName("com.galvetix.net.sip.SIPpacket"))
					: sipPacketClass,
			(sipListenerClass == null) ? (sipListenerClass = classForName("com.galvetix.net.sip.common.SIPlistener"))
					: sipListenerClass,
			(propertiesClass == null) ? (propertiesClass = classForName("java.util.Properties"))
					: propertiesClass, };

	/**
	 * Table of default rules
	 */
	public static String[] defaultRules = {
			"\"register\", $request=\"^REGISTER\", $action=register",
			"\"outbound\", $outbound=true,",
			"\"management\", $request=\"^MANAGEMENT\"; Command=\"(.+)\"; $localhost=true, $action=%1", };

}
