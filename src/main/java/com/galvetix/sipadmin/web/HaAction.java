/*
 * Answers remote heartbeat actions over HTTP. A caller whose address matches the ha.remote.pattern
 * regex from the HA properties has all its request parameters passed as Properties to
 * HaManager.execAction, which writes straight to the response. Every other caller gets 403, and so
 * does every caller when no pattern is set. exec returns false on every path.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.siptool.haman.HaManager;
import com.galvetix.util.IOUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

public class HaAction extends SipAdminBase
{
//-- methods
  protected boolean exec() throws IOException
  {
  	Properties propHa = faccess.loadPropertiesNullIfNotExist(getHaPropFileName());
  	String remote_pattern = null == propHa ? "" : propHa.getProperty("ha.remote.pattern", "");
  	
  	Pattern pattern = null;
  	if( remote_pattern.length() > 0 )
  	{
  		pattern = Pattern.compile( remote_pattern.trim() );
  	}
  	
  	// matches() requires the whole remote address to fit the pattern, not just part of it.
  	if( pattern != null && pattern.matcher(getRequest().getRemoteAddr()).matches() )
  	{
  		OutputStream os = getOutputStream();
  		PrintStream ps = new PrintStream(os, false, HaManager.REMOTE_ACTION_ENCODE);
  		
	  	try
	  	{
		  	Properties p = new Properties();
		  	
				for(Iterator it = getParams().keySet().iterator(); it.hasNext();)
				{
					String name = (String)it.next();
					String value = getParam(name, "");

					p.setProperty(name, value);
				}

	  		HaManager.execAction( p, ps );
	  	}
	    catch( Exception e )
	    {
	      // A failure in the action is logged and answered with 500. The finally block still
	      // flushes and closes the stream.
	      Dump.out.error("", e);
	      sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
	      return false;
	    }
	    finally
	    {
	      ps.flush();
	      IOUtil.flushAndClose(os);
	    }
  	}
  	else sendError(HttpURLConnection.HTTP_FORBIDDEN);
  	
    return false;
  }
  
  /**
   * Never returns null: a missing or unreadable file gives an empty table, and read errors are
   * logged.
   */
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
}
