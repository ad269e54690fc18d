package com.galvetix.sipadmin.web;

import java.io.IOException;
import java.util.Properties;

/**
 * Edits one heartbeat ha{N} of ha.properties (from Heartbeat: ha_edit with hid, ha_new).
 */
public class HeartbeatSettings extends RedundancyBase
{
	public String hid = "";
	public String[] keys;
	public Properties values = new Properties();

	public HeartbeatSettings()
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
		keys = getKeys("ha.keys");
		hid = getParam("hid", "");
		String op = getParam("operation", "");
		if( "ha_save".equals(op) )
		{
			if( getParam("id", "").trim().length() == 0 )
			{
				message = "ID is required.";
				return true;
			}
			saveEntry("ha", hid, keys);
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
		if( hid.length() > 0 )
		{
			values = loadEntry(readHaProperties(), "ha", hid, keys);
		}
		return true;
	}
}
