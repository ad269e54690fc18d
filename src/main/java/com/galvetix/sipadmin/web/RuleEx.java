package com.galvetix.sipadmin.web;

import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.net.sip.sv.rule.RulePattern;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A dial plan rule as the edit form handles it: a pattern that does not compile is kept as text
 * (RulePatternEx.ptnString) and counted in errorflag instead of failing the whole rule.
 */
public class RuleEx extends Rule
{
	/** number of patterns that did not compile */
	public int errorflag = 0;

	public RuleEx()
	{
		super();
	}

	public RuleEx(String field[]) throws Exception
	{
		super(field);
	}

	/** a copy of a rule read from the table */
	public RuleEx(Rule r)
	{
		super();
		name = r.name;
		deploy = r.deploy;
		description = r.description;
		pattern = r.pattern;
		listTarget = r.listTarget;
		bDefault = r.bDefault;
		bPreCheck = r.bPreCheck;
		bDisabled = r.bDisabled;
		nameMethod = r.nameMethod;
		hashMethod = r.hashMethod;
		requireMethod = r.requireMethod;
		bRuleSPS = r.bRuleSPS;
		flagDeployVariable = r.flagDeployVariable;
	}

	public void set(String field[]) throws Exception
	{
		try {
			super.set(field);
			return;
		} catch (PatternSyntaxException e) {
			// parsed again below without the patterns that do not compile
		}
		ArrayList bad = new ArrayList();
		StringBuffer good = new StringBuffer();
		String part[] = StrParse.separate(field[1], ';');
		for (int i = 0; i < part.length; i++) {
			int idx = StrParse.seek(part[i], '=');
			if (idx >= 0) {
				RulePatternEx rp = new RulePatternEx();
				rp.key = StrUtil.trim(part[i].substring(0, idx));
				String p = StrUtil.leaveOut('"', StrUtil.trim(part[i].substring(idx + 1)));
				if (p.indexOf("!") == 0) {
					rp.require = false;
					p = StrUtil.leaveOut('"', StrUtil.trim(p.substring(1)));
				}
				try {
					Pattern.compile(StrEscape.remind(p));
				} catch (PatternSyntaxException e) {
					rp.ptnString = p;
					bad.add(rp);
					errorflag++;
					continue;
				}
			}
			if (good.length() > 0)
				good.append(';');
			good.append(part[i]);
		}
		String f2[] = field.clone();
		f2[1] = good.toString();
		super.set(f2);
		RulePattern all[] = new RulePattern[pattern.length + bad.size()];
		System.arraycopy(pattern, 0, all, 0, pattern.length);
		for (int i = 0; i < bad.size(); i++)
			all[pattern.length + i] = (RulePattern) bad.get(i);
		pattern = all;
	}
}
