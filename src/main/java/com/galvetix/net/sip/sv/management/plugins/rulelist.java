/*
 * Receives one request and replies with a text block for each rule in the listener's rule table. A
 * block shows the rule's name, flags and description, its hash, method and pattern conditions, its
 * deploy value, and its matched and evaluated counts. Disabled rules are left out unless "-d" is
 * given. A listener that is not a SIPsvListener gets an empty body.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.str.StrEscape;

public class rulelist extends ManagementThread {

	public void runImple() {
		Throwable th = null;
		log.println("rulelist: processing.", loglevel, 1);
		try {
			SIPpacket received = receive();
			StringBuilder buffer = new StringBuilder();
			if (listener instanceof SIPsvListener) {
				// "-d" also lists disabled rules
				boolean lf_disabled = true;
				// Passing "-d" as the first parameter makes disabled rules appear as well.
				if (param != null && param[0].equals("-d")) {
					lf_disabled = false;
				}
				Rule[] rules = ((SIPsvListener)listener).ruletbl.getList();
				int size = rules.length;
				for (int ii = 0; ii < size; ii++) {
					Rule rule = rules[ii];
					if (lf_disabled && rule.bDisabled) {
						continue;
					}
					if (rule.bPreCheck) {
						buffer.append("pre-");
					} else {
						buffer.append("rule-");
					}
					// The number is the rule's position in the full list, so hidden disabled rules
					// leave gaps; for example, with rule 2 disabled the blocks are numbered 1 and
					// 3.
					buffer.append(ii + 1);
					buffer.append(":  ");
					buffer.append(StrEscape.escape(rule.name));
					if (rule.bDisabled) {
						buffer.append(" (disabled) ");
					}
					if (rule.bDefault) {
						buffer.append(" (default) ");
					}
					if (rule.description != null && rule.description.length() > 0) {
						buffer.append(" (");
						buffer.append(StrEscape.escape(rule.description));
						buffer.append(')');
					}
					buffer.append('\n');
					if (rule.hashMethod != 0) {
						buffer.append("hash: ");
						buffer.append(rule.hashMethod);
						buffer.append('\n');
					}
					buffer.append("rule: ");
					if (rule.nameMethod != null) {
						// "=" shows a condition that must match and "=!" one that must not; the
						// patterns below use the same notation.
						if (rule.requireMethod) {
							buffer.append("$request = \"^");
						} else {
							buffer.append("$request =! \"^");
						}
						buffer.append(rule.nameMethod);
						buffer.append("\"; ");
					}
					for (int jj = 0; jj < rule.pattern.length; jj++) {
						buffer.append(rule.pattern[jj].key);
						// A key with no pattern is printed on its own.
						if (rule.pattern[jj].pattern != null) {
							if (rule.pattern[jj].require) {
								buffer.append(" = \"");
							} else {
								buffer.append(" =! \"");
							}
							buffer.append(StrEscape.escape(rule.pattern[jj].pattern.pattern()));
							buffer.append('"');
						}
						buffer.append("; ");
					}
					buffer.append('\n');
					buffer.append("deploy: ");
					buffer.append(rule.deploy);
					buffer.append('\n');
					buffer.append("counter: ");
					buffer.append(rule.cntMatched);
					buffer.append(" / ");
					buffer.append(rule.cntEvaled);
					buffer.append('\n');
					buffer.append("----------------------------------------------------------------\n");
				}
			}
			sendResponseSession(received, null, buffer.toString());
		}
		catch (Throwable threw) {
			th = threw;
		}
		// Called on both paths: with null after a normal reply, or with whatever was thrown.
		close(th);
	}

}
