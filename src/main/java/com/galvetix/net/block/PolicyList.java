/*
 * Reads a comma-separated rule table into an array of PolicyRule and reports which rule, if any,
 * covers an address. The constructor resolves the file path and calls load, which can run again to
 * replace the array. checkPolicy returns the first match in table order, and makeList prints the
 * rules in the same four-field layout. The methods are synchronized, so a check never sees a
 * half-built array.
 */
package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddressCommon;
import com.galvetix.str.StrEscape;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicyList {
	public static final String DEFAULT_FILE_NAME = "etc/filterpolicy.tbl";

	private Envrnmt env = null;
	private String szFileName = null;
	private PolicyRule[] arryPolicy = null;

	public PolicyList( Envrnmt penv) throws Exception {
		env = penv;
		szFileName = penv.getFilePath("path.work",
											"net.block.policy.file",
											DEFAULT_FILE_NAME);
		this.load();
	}
	public synchronized void load() throws Exception {
		InputStreamReader isr = new InputStreamReader( 
					new FileInputStream(szFileName), "UTF-8");
		LineNumberReader in = new LineNumberReader(isr);
		String buffer = null;
		ArrayList listP = new ArrayList();
		PolicyRule elm;
		try {
		while ((buffer = in.readLine()) != null) {
			// Any parse error on this line, such as an empty field or a bad regex, drops only this
			// line and reading goes on.
			try {
				int value;
				// Text from the position that seek reports for '#' onward is treated as a comment
				// and cut off.
				if ((value = StrEscape.seek(buffer, '#')) >= 0) {
					buffer = buffer.substring(0, value);
				}
				if (buffer.length() <= 0) {
					continue;
				}
				String sp[] = StrEscape.split(buffer, ',');
				// The fields are title, block flag, kind and value; lines with fewer fields are
				// skipped.
				if (sp.length < 4) {
					continue;
				}
				elm = new PolicyRule();

				elm.title = StrEscape.remind(sp[0].trim());
				// A flag of '0' means block, and makeList writes a blocking rule back as 0.
				elm.flagBlock = sp[1].trim().charAt(0) == '0';

				char id = sp[2].trim().charAt(0);
				if (id == '0') {
					elm.pattern = Pattern.compile(StrEscape.remind(sp[3]).trim());
				} else if (id == '1') {									/* create range    */
					String s1 = StrEscape.remind(sp[3]);
					int i1 = s1.indexOf('-');
					if (i1 > 0) {
						elm.inRange = AddressCommon.toLongV4(s1.substring(0, i1));
						elm.outRange = AddressCommon.toLongV4(s1.substring(i1+1));
					} else {
						elm.inRange = AddressCommon.toLongV4(s1);
						elm.outRange = elm.inRange;
					}
				} else if (id == '2') {
					elm.inRange = 
						AddressCommon.toLongV4(StrEscape.remind(sp[3]).trim());
					// An outRange of -1 marks kind 2, an exact single address, for checkPolicy and
					// makeList.
					elm.outRange = -1;
				}
				listP.add(elm);
			} catch (Exception exp) {
			}
		}
		} finally {
			in.close();
			isr.close();
		}
		// The optional ipfilter regex from settings is added after all file rules, so it is
		// checked last; an empty pattern adds nothing.
		if (env.getFlag("net.sip.ipfilter", false)) {
			try {
				elm = new PolicyRule();
				elm.title = "ipfilter";
				elm.flagBlock = ! env.getFlag("net.sip.ipfilter.allow", true);
				String s1 = env.getStr("net.sip.ipfilter.pattern");
				if (s1 != null  &&  s1.length() > 0) {
					elm.pattern = Pattern.compile(s1);
					listP.add(elm);
				}
			} catch (Exception exp) {
			}
		}
		arryPolicy = new PolicyRule[listP.size()];
		listP.toArray(arryPolicy);
	}
	public synchronized String makeList() {
		StringBuilder bufs = new StringBuilder();
		for (PolicyRule elm : arryPolicy) {
			bufs.append(StrEscape.escape(elm.title));
			bufs.append(elm.flagBlock ? ", 0, " : ", 1, ");
			if (elm.pattern != null) {
				bufs.append("0, ");
				bufs.append(elm.pattern.pattern());
			} else if (elm.outRange >= 0) {
				bufs.append("1, ");
				bufs.append(AddressCommon.fromLongStringV4(elm.inRange));
				bufs.append('-');
				bufs.append(AddressCommon.fromLongStringV4(elm.outRange));
			} else {
				bufs.append("2, ");
				bufs.append(AddressCommon.fromLongStringV4(elm.inRange));
			}
			bufs.append("\r\n");
		}
		return bufs.toString();
	}
	public synchronized PolicyRule checkPolicy(String paddr) {
		for (PolicyRule elm : arryPolicy) {
			if (elm.pattern == null) {
				// paddr is parsed again for each address rule; if parsing throws, that rule is
				// skipped.
				if (elm.outRange >= 0) {
					try {
						long value = AddressCommon.toLongV4(paddr);
						if (AddressCommon.isInRangeV4(value, elm.inRange, elm.outRange)) {
							return elm;
						}
					} catch (Exception exp) {
					}
				} else {
					try {
						long value = AddressCommon.toLongV4(paddr);
						if (value == elm.inRange) {
							return elm;
						}
					} catch (Exception exp) {
					}
				}
			} else {
				Matcher m = elm.pattern.matcher(paddr);
				// find matches anywhere in the address, so a pattern needs anchors to match whole
				// addresses only.
				if (m.find()) {
					return elm;
				}
			}
		}
		return null;
	}
}
