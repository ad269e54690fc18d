package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.StringUtil;

import java.io.IOException;
import java.util.Properties;

/**
 * Base of the heartbeat (redundancy) pages: reads etc/ha/ha.properties and the template
 * sv/tmpl/hatmpl.properties that names the settings of a heartbeat (ha.keys) and of an action
 * (ha.onfail.keys), with their labels (label.{key}).
 */
public class RedundancyBase extends SipAdminBase
{
	public Properties propHaTmpl = new Properties();

	protected Properties readHaProperties()
	{
		Properties propHa = null;
		try
		{ propHa = faccess.loadPropertiesNullIfNotExist(getHaPropFileName()); }
		catch(Exception e)
		{ Dump.out.error("",e); }
		if( null == propHa ) propHa = new Properties();
		return propHa;
	}

	protected Properties readHaTmpl()
	{
		Properties p = null;
		try
		{ p = faccess.loadPropertiesNullIfNotExist(getHaTmplFileName()); }
		catch(Exception e)
		{ Dump.out.error("",e); }
		propHaTmpl = (p == null) ? new Properties() : p;
		return propHaTmpl;
	}

	/** the setting names of the template list tmplKey */
	public String[] getKeys(String tmplKey)
	{
		String[] keys = StringUtil.separateToArrayWithTrim(propHaTmpl.getProperty(tmplKey, "id"), ',');
		return keys == null ? new String[] {"id"} : keys;
	}

	public String getLabel(String key)
	{
		return propHaTmpl.getProperty("label." + key, key);
	}

	/**
	 * Stores the posted settings keys under prefix + n + "." in ha.properties: n is the entry
	 * whose id is oldId, or a new one at the end when oldId is empty.
	 */
	protected void saveEntry(String prefix, String oldId, String[] keys) throws IOException
	{
		String fname = getHaPropFileName();
		Properties p = readHaProperties();
		int n = oldId.length() > 0 ? com.galvetix.util.PropertiesUtil.lookupNumberEntries(p, prefix, ".id", oldId, 1) : -1;
		if (n <= 0)
		{
			for (n = 1; p.getProperty(prefix + n + ".id") != null; n++);
		}
		for (int i = 0; i < keys.length; i++)
		{
			p.setProperty(prefix + n + "." + keys[i], getParam(keys[i], "").trim());
		}
		faccess.saveProperties(fname, p, "");
		Heartbeat.bHeartbeatChanged = true;
	}

	/** the settings keys of entry prefix + n whose id is id, empty when there is none */
	protected Properties loadEntry(Properties p, String prefix, String id, String[] keys)
	{
		Properties v = new Properties();
		int n = com.galvetix.util.PropertiesUtil.lookupNumberEntries(p, prefix, ".id", id, 1);
		for (int i = 0; n > 0 && i < keys.length; i++)
		{
			v.setProperty(keys[i], p.getProperty(prefix + n + "." + keys[i], ""));
		}
		return v;
	}
}
