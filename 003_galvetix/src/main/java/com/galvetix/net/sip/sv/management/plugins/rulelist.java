/*
 * Management command that lists the server's rule table as text and sends it as the session
 * response. Each rule gets one block with its name, description, patterns and deploy value, and
 * any other listener type gets an empty reply.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.str.StrEscape;

import java.util.Vector;

public class rulelist extends ManagementThread {
	
	public void runImple() {

		log.println("rulelist: processing.", loglevel, 1);
		Throwable thrown = null;

		try {
			//receive mesage
			SIPpacket packetin = receive();

			//response
			StringBuffer s = new StringBuffer();

			if (listener instanceof SIPsvListener) {
				@SuppressWarnings("unchecked")
				Vector<Rule> v = ((SIPsvListener)listener).ruletbl.getVector();
				int n = v.size();
				// Rules are numbered from 1 in table order. A block reads rule-1  name (desc),
				// then rule: key="regex"; key; then deploy: value, and ends with a dashed
				// separator.
				for (int i = 0; i < n; i++) {
					Rule r = (Rule)v.elementAt(i);
					//header
					s.append("rule-"); s.append(i + 1);
					s.append("  "); s.append(StrEscape.escape(r.name));
					s.append(" ("); s.append(StrEscape.escape(r.description)); s.append(')');
					s.append('\n');
					//patterns
					s.append("rule: ");
					for (int k = 0; k < r.pattern.length; k++) {
						s.append(r.pattern[k].key);
						// A pattern entry with no regex prints its key alone; names, descriptions
						// and regex text pass through StrEscape.escape.
						if (r.pattern[k].pattern != null) {
							s.append("=\"");
							s.append(StrEscape.escape(r.pattern[k].pattern.pattern()));
							s.append('"');
						}
						s.append("; ");
					}
					s.append('\n');
					//plug-in
					s.append("deploy: "); s.append(r.deploy);
					s.append('\n');
					//separator
					s.append("----------------------------------------------------------------\n");
				}
			}

			//sending
			sendResponseSession(packetin, null, s.toString());

		} catch (Throwable e) { thrown = e; }

		//close
		close(thrown);
	}

}
