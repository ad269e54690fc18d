package com.galvetix.sipadmin.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * Edits one action ha{N}.onfail{M} of heartbeat hid (from Heartbeat: ha_add_action,
 * ha_edit_action with aid).
 */
public class HeartbeatActionSettings extends RedundancyBase
{
	public String hid = "";
	public String aid = "";
	public String[] keys;
	public Properties values = new Properties();

	public HeartbeatActionSettings()
	{
		super();
		setCheckScope("sipadmin");
		topic_number = TOPIC_CONFIGURATION_HEARTBEAT;
	}

	protected boolean exec() throws IOException
	{
		if( !isEnabledHeartbeat() )
		{
			go("sipadmin.web.Heartbeat");
			return false;
		}
		readHaTmpl();
		keys = getKeys("ha.onfail.keys");
		hid = getParam("hid", "");
		aid = getParam("aid", "");
		Properties propHa = readHaProperties();
		int n = com.galvetix.util.PropertiesUtil.lookupNumberEntries(propHa, "ha", ".id", hid, 1);
		if( n <= 0 )
		{
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;
		}
		String prefix = "ha" + n + ".onfail";
		String op = getParam("operation", "");
		if( "ha_save_action".equals(op) )
		{
			if( getParam("id", "").trim().length() == 0 )
			{
				message = "ID is required.";
				return true;
			}
			saveEntry(prefix, aid, keys);
			setParam("operation", "");
			go("sipadmin.web.Heartbeat");
			return false;
		}
		if( "ha_cancel".equals(op) )
		{
			setParam("operation", "");
			go("sipadmin.web.Heartbeat");
			return false;
		}
		if( aid.length() > 0 )
		{
			values = loadEntry(propHa, prefix, aid, keys);
		}
		return true;
	}
}
