/*
 * Drives the heartbeat configuration page. exec dispatches on the operation parameter to save the
 * auto-start flag or the remote address pattern, start, stop or restart the HA manager, delete a
 * heartbeat or one of its failure actions, download the log, or hand off to the settings pages.
 * Every path that renders this page first loads propHa and the templates. The delete methods
 * rewrite the HA properties under a file lock and set bHeartbeatChanged, which makes the page
 * remind the user to restart.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.util.HttpUtil;
import com.galvetix.util.PropertiesUtil;
import com.galvetix.util.SimpleFileLock;
import com.galvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class Heartbeat extends RedundancyBase
{
//-- instance variables

	public static boolean bHeartbeatChanged = false;
	public Properties propHa = null;
	public boolean bLog = false;

//-- methods
  public Heartbeat ()
  {
    super();
		setCheckScope("sipadmin");
    topic_number = TOPIC_CONFIGURATION_HEARTBEAT;
  }

	protected boolean exec() throws IOException
  {
	  if( message.length() > 0 && !message.equals(STR_ERROR_DATABASE_OPEN) )
	  {
		// Even when only an error is shown, propHa and the templates are loaded so the page can
		// still render.
		propHa = readHaProperties();
		readHaTmpl();
	    return true; // display error message
  	}
  	
	  if( strCriticalError.length() > 0)
	  {
		message = strCriticalError;
		if( !message.equals(STR_ERROR_DATABASE_OPEN) )
		{
			propHa = readHaProperties();
			readHaTmpl();
	    	return true;
		}
	  }

		try
		{
			if( !isEnabledHeartbeat() )
			{
				message = "Advanced Edition Only";
				propHa = readHaProperties();
				readHaTmpl();
				return true;
			}
			
	  	String op = getParam("operation", null);
	
		  // The operation names must match the form values exactly, including this spelling. A
		  // checkbox value of on is saved as true, and anything else, including a missing value,
		  // as false.
		  if( "upadate_autostart".equals(op) )
	  	{
	  		String autoStartSetting = getParam("ha.startup.auto", "");
	  		
				Properties props = new Properties();
				props.setProperty( "ha.startup.auto", autoStartSetting.equals("on") ? "true" : "false");
				faccess.mergeProperties( getHaPropFileName(), props, "");
	  	}
		  else if( "ha_start".equals(op) )
		  {
			  Properties p = faccess.loadPropertiesNullIfNotExist(getHaPropFileName());
  			// Starting needs a file with at least one key. Otherwise the request starts nothing
  			// and the page simply reloads.
  			if( null != p && p.size() > 0 ) startHaManager(p);
	  	}
		  else if( "ha_stop".equals(op) )
	  	{
				stopHaManager();
	  	}
		  else if( "ha_restart".equals(op) )
	  	{
				// A restart is a stop followed by a start with the file read again, so settings
				// saved since the last start are used.
				stopHaManager();
			  Properties p = faccess.loadPropertiesNullIfNotExist(getHaPropFileName());
  			if( null != p && p.size() > 0 ) startHaManager(p);
	  	}
		  else if( "ha_edit".equals(op) )
	  	{
	    	go("sipadmin.web.HeartbeatSettings");
    		return false;
	  	}
		  else if( "ha_new".equals(op) )
	  	{
	    	go("sipadmin.web.HeartbeatSettings");
    		return false;
	  	}
		  else if( "ha_delete".equals(op) )
	  	{
	    	deleteHeartbeat();
	  	}
		  else if( "ha_add_action".equals(op) )
	  	{
	    	go("sipadmin.web.HeartbeatActionSettings");
    		return false;
	  	}
		  else if( "ha_edit_action".equals(op) )
	  	{
	    	go("sipadmin.web.HeartbeatActionSettings");
    		return false;
	  	}
		  else if( "ha_delete_action".equals(op) )
	  	{
	    	deleteAction();
	    }
		  else if( "ha_dl_log".equals(op) )
	  	{
		  	File file = new File(getHaLogFileName());
		  	// false is returned because the response already carries the file.
		  	HttpUtil.downloaded(getResponse(), file, file.getName(), "text/plain");
		  	return false;
	  	}
		  else if( "ha_remote_pattern".equals(op) )
	  	{
				// The pattern is stored as entered; HaAction trims it when it compiles the regex.
				String ip_pattern = getParam("ha.remote.pattern");
				Properties props = new Properties();
				props.setProperty( "ha.remote.pattern", ip_pattern);
				faccess.mergeProperties( getHaPropFileName(), props, "");
	  	}
			
			File file = new File(getHaLogFileName());
			// A log of five bytes or less leaves bLog false.
			bLog = file.isFile() && file.length() > 5 ? true : false;
			propHa = readHaProperties();
			readHaTmpl();
			
		}
		finally
		{
			// This block runs on every exit from the try, including the hand-offs and the
			// download. The reminder can therefore replace an earlier message, such as the edition
			// notice.
			if( isHamanActive() && bHeartbeatChanged)
			{
				message = "Heartbeat settings changed.  Restart heartbeat to affect " +
									"changes.";
			}
		}

    return true;
  }

	  public void deleteHeartbeat() throws IOException
  	{	SimpleFileLock lock = null;
  		try
  		{
			  String hid = getParam("hid");
			  String fname = getHaPropFileName();
			  lock = faccess.waitLockEx(fname);
			  Properties propHa = Util.loadPropertiesNullIfNotExist(fname);
			  if( null == propHa )
			  {
			  	Dump.out.error("Redundancy.deleteHeartbeat() file not found."+fname);
			  	return;
			  }
			  
	  	  int heartbeatNum = 0; // number of ha.%%%
			  // Looks up the heartbeat number N whose ha<N>.id equals hid, counting from 1. A
			  // result of zero or below is treated as not found.
			  heartbeatNum = PropertiesUtil.lookupNumberEntries(propHa, "ha", ".id", hid, 1);
		  	if( heartbeatNum <= 0 )
		  	{
		  		Dump.out.error("Redundancy.deleteHeartbeat() could not find hid:"+hid);
		  		return;
		  	}
			  
			  PropertiesUtil.removeAndShiftNumberEntries( propHa, "ha", heartbeatNum, "." );
			  
			  faccess.savePropertiesInLock( fname, propHa, "");
	
			  bHeartbeatChanged = true;
	  	}
	  	catch( IOException e )
	  	{
	  		throw e;
	  	}
	  	finally
	  	{
	  		faccess.unlock(lock);
	  	}
  	}

	  /**
	   * Removes one failure action, identified by the hid and aid parameters, using the same lock,
	   * load and save sequence as deleteHeartbeat.
	   */
	  public void deleteAction() throws IOException
  	{	SimpleFileLock lock = null;
  		try
  		{
			  String hid = getParam("hid");
			  String aid = getParam("aid");

			  String fname = getHaPropFileName();
			  lock = faccess.waitLockEx(fname);
			  Properties propHa = Util.loadPropertiesNullIfNotExist(fname);
			  if( null == propHa ){
			  	Dump.out.error("Redundancy.deleteHeartbeat() file not found."+fname);
			  	return;
			  }
			  
	  	  int heartbeatNum = 0; // number of ha.%%%
  	    int actionNum = 0; // index of ha*.onfail starting from 1
	  		heartbeatNum = PropertiesUtil.lookupNumberEntries(propHa, "ha", ".id", hid, 1);
		  	if( heartbeatNum <= 0 )
		  	{
		  		Dump.out.error("Redundancy.deleteAction() could not find hid:"+hid);
		  		return;
		  	}
	    	// Actions are numbered under their heartbeat's own prefix. The lookup and removal
	    	// therefore act only on that heartbeat's actions, whose numbers again start from 1.
	    	String prefix = "ha" + heartbeatNum + ".onfail";
			  actionNum = PropertiesUtil.lookupNumberEntries(propHa, prefix, ".id", aid, 1);
		  	if( actionNum <= 0 )
		  	{
		  		Dump.out.error("Redundancy.deleteAction() could not find aid:"+hid+"/"+aid);
		  		return;
		  	}
			  
			  PropertiesUtil.removeAndShiftNumberEntries( propHa, prefix, actionNum, "." );
			  
			  faccess.savePropertiesInLock(fname, propHa, "");
	
			  bHeartbeatChanged = true;
	  	}
	  	catch( IOException e )
	  	{
	  		throw e;
	  	}
	  	finally
	  	{
	  		faccess.unlock(lock);
	  	}
  	}
}
