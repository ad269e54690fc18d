package com.galvetix.sipadmin.web;

import com.galvetix.net.sip.sv.rule.RulePattern;

/**
 * A dial plan pattern as it was entered; ptnString keeps the text of a pattern that did not
 * compile (its pattern stays null), "" otherwise.
 */
public class RulePatternEx extends RulePattern
{
	public String ptnString = "";
}
