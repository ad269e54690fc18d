package com.galvetix.util.proptool;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads the entries of a settings template (WEB-INF/work/sv/tmpl/svconftmpl{N}.properties). The
 * entries are numbered from 1 up to the first number without a type; each has the attributes
 * "{n}.{name}":
 * <pre>
 * _title=SIP
 * 1.type=section
 * 1.caption=Ports
 * 2.type=number
 * 2.key=net.sip.port.local
 * 2.caption=SIP port
 * 2.comment=UDP and TCP port
 * 2.default=5060
 * 2.min=1
 * 2.max=65535
 * 3.type=select
 * 3.key=net.upnp.use
 * 3.options=Yes,No
 * 3.values=true,false
 * </pre>
 * Types: section, text, number, password, select. Attributes: key, caption, comment, default,
 * maxlength, min, max, options, values, pbx-hidden.
 */
public class PropertiesTemplateLoader {

	public static PropertyInfo[] load(Properties tmpl) {
		ArrayList list = new ArrayList();
		for (int n = 1; ; n++) {
			String prefix = n + ".";
			String type = tmpl.getProperty(prefix + "type");
			if (type == null)
				break;
			Properties p = new Properties();
			for (java.util.Iterator it = tmpl.keySet().iterator(); it.hasNext();) {
				String k = (String) it.next();
				if (k.startsWith(prefix))
					p.setProperty(k.substring(prefix.length()), tmpl.getProperty(k));
			}
			type = type.trim();
			if (TextPropertyInfo.TYPE.equals(type))
				list.add(new TextPropertyInfo(p));
			else if (NumberPropertyInfo.TYPE.equals(type))
				list.add(new NumberPropertyInfo(p));
			else if (PasswordPropertyInfo.TYPE.equals(type))
				list.add(new PasswordPropertyInfo(p));
			else if (SelectPropertyInfo.TYPE.equals(type))
				list.add(new SelectPropertyInfo(p));
			else if (SectionPropertyInfo.TYPE.equals(type))
				list.add(new SectionPropertyInfo(p));
			else
				throw new IllegalArgumentException("unknown type of entry " + n + ": " + type);
		}
		return (PropertyInfo[]) list.toArray(new PropertyInfo[list.size()]);
	}
}
