/*
 * Serves the page that edits one SIP domain in the domain properties file. Each domain is stored
 * there as a run of numbered keys (domain0.*, domain1.*, and so on), kept in name order with no
 * gaps. exec takes the domain from the login or the request. It then shows a blank form, loads an
 * entry into info, or saves the submitted fields through updateDomain and hands off to the domain
 * list page. When updateDomain fails, info holds the submitted values and message holds the
 * reason.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DomainEdit extends SipAdminBase
{
//-- instance variables
  public DomainInfo info;
  /**
   * True while the page should show an empty add form. It is set for operation new and kept after
   * a failed add, so the user can correct the entry and resubmit.
   */
  public boolean bNew = false;
  /**
   * Text the form sends back in place of a stored password. updateDomain treats an exact match as
   * "leave the stored value unchanged".
   */
  public static String PASSWORD_MASK = "****";
  
//-- methods
  public DomainEdit()
  {
    super();
	setCheckScope("sipadmin");
    topic_number = TOPIC_CONFIGURATION_DOMAINS;
  }
  
  protected boolean exec() throws IOException
  {
	// Any earlier error other than the database-open one is shown at once. The database-open error
	// lets processing go on, with that message still set.
	if( message.length() > 0 && !message.equals(STR_ERROR_DATABASE_OPEN) )return true; // display error message
	if( strCriticalError.length() > 0)
	{
		message = strCriticalError;
		if( !message.equals(STR_ERROR_DATABASE_OPEN) )return true;
	}

  // A login bound to a domain always works on that domain. Only a login with no domain lets the
  // request choose, through operation new or the domain parameter.
  String domain = getLoginDomain();
  String op = getParam("operation", null);
  if( null == domain )
  {
    if( "new".equals(op) )
    {
      info = new DomainInfo();
      defaultValue(info); // set default value
      bNew = true;
      return true;
    }

    domain = getParam("domain").trim();
  }

  // operation: add/update, written only with the session's sync token
  if( ("update".equals(op) || "add".equals(op)) && !checkSyncToken() )
    return false; // forged or stale submission: do nothing
  if( "update".equals(op) )
  {
    // The operation is rewritten to disp before go, so the list page receives disp instead of
    // update. On failure, true redisplays this form with the info and message that updateDomain
    // set.
    if( updateDomain(false, domain) == true )
    {// operation: successed
    	setParam( "operation", "disp");
    	go("sipadmin.web.Domain");
  		return false;
    }
    return true;
  }
  else if( "add".equals(op) )
  {// operation: add
    boolean ret = updateDomain(true, domain);
    if( ret == true )
    {
    	setParam( "operation", "disp");
    	go("sipadmin.web.Domain");
  		return false;
    }
    bNew = true;
    return true;
  }
  else
  {
    readDomain(domain);
  }
  
  return true;
  }
  
  public boolean updateDomain(boolean bCheckNew, String domain) throws IOException
  {
  DomainInfo info = new DomainInfo();
  info.name = domain;
  info.realm = getParam("realm").trim();
  info.password  = getParam("password").trim();
  // A changed password is encoded with EasyCryptoUtil.enc. If the mask comes back, the
  // password_org parameter is stored as it is, without encoding it again.
  if( !PASSWORD_MASK.equals(info.password) )
	info.password = EasyCryptoUtil.enc(info.password);
  else
  	info.password = getParam("password_org");

  info.register = getParam("register").trim();
  info.register_authuser = getParam("register_authuser").trim();
  info.invite = getParam("invite").trim();
  info.invite_authuser = getParam("invite_authuser").trim();
  info.disabled = "on".equals(getParam("disabled",""))?true:false;

  if( !(info.name.length()>0) )
  {
    message = "Domain name is required.";
    this.info = info;
    return false;
  }

  return updateDomain(info, bCheckNew);
  }

  /**
   * Writes info into the domain table, replacing the entry with the same name or inserting a new
   * one. It then saves the file, pushes the change to a running server and logs it. It returns
   * false when the name is a duplicate under bCheckNew or the domain limit is reached.
   */
  public boolean updateDomain(DomainInfo info, boolean bCheckNew) throws IOException
  {
  Properties prop = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
  int index = -1;
  boolean bAddDomain = false;
  if( prop != null )
  {
    int i = 0;
    // The scan stops at the first missing or empty name, so with no match i ends equal to the
    // number of domains.
    for( ; ; i++ )
    {
      String name = prop.getProperty( "domain" + i + ".name" );
      if( name == null || !(name.length()>0) )
      {
        break;
      }
      
      if( name.equals(info.name) )
      {
        if( bCheckNew )
        {
          // error: bCheckNew = true : Already used
          message = "The domain name is already in use.";
          this.info = info;
          return false;
        }
        index = i;
        break;
      }
    }
    // not found: the domain is added, index is the current number of domains
    if( index < 0 )
    {
      index = i;
      bAddDomain = true;
    }
  }
  else
  {
    // With no file yet, the entry becomes domain0 in a new table. bAddDomain stays false, so the
    // limit and ordering steps below are skipped.
    index = 0;
    prop = new Properties();
  }
  
  // New domain: insert it in name order, shifting the following entries
  if( bAddDomain )
  {
      int count = maxDomains();  //-1 if there is no limit
      // index equals the current domain count. With a limit of 2 and two domains present, 2 <= 2
      // rejects a third. A limit of -1 fails 0 <= count, so any number is allowed.
      if( 0 <= count && count <= index )
      {
        message = "Academic, Personal, Evaluation, and Standard Editions restricted to 2 Domains.";
        this.info = info;
        return false;    
      }
  		
    // Finds the first entry whose name sorts at or after the new one and shifts it and all later
    // entries up by one. Example: with alpha and gamma stored, adding beta checks i=0 (alpha sorts
    // before it) and i=1 (gamma does not). domain1.* then moves to domain2.* and beta takes index
    // 1. If no entry sorts later, beta goes at the end.
    for(int i=0 ; ; )
    {
      String name = prop.getProperty( "domain" + i + ".name" );
      if( name == null || !(name.length()>0) )
      {
        index = i;
        break;
      }
    
      int compare = name.compareTo(info.name);
      if( compare >= 0 )
      {
        Properties prop2 = new Properties();
        Iterator it = prop.entrySet().iterator();
        while( it.hasNext() )
        {
          Map.Entry e = (Map.Entry)it.next();
          String key = (String)e.getKey();
          // The number is taken from the key part before the first dot, after the domain prefix.
          // Keys that do not parse fall back to -1, which is below any i, so they are copied
          // unchanged.
          int num = StringUtil.toInt( StringUtil.removeHead( StringUtil.getLeft(key, "."), "domain"), -1 );
          if( num >= i )
          {
            prop2.setProperty( "domain" + (num+1) + "." + StringUtil.getRight(key, ".") , (String)e.getValue() );
            continue;
          }
          prop2.setProperty( key, (String)e.getValue() );
        }
        prop = prop2;
        index = i;
        break;
      }
      i++;
    }
  }
  
  prop.setProperty( "domain" + index + ".name", info.name );
  prop.setProperty( "domain" + index + ".realm", info.realm );
  prop.setProperty( "domain" + index + ".password", info.password );
  prop.setProperty( "domain" + index + ".register", info.register );
  prop.setProperty( "domain" + index + ".register_authuser", info.register_authuser );
  prop.setProperty( "domain" + index + ".invite", info.invite );
  prop.setProperty( "domain" + index + ".invite_authuser", info.invite_authuser );
  prop.setProperty( "domain" + index + ".disabled", info.disabled + "" );

  faccess.saveProperties(getDomainPropertiesFileName(), prop, "");

  if( isServerActive() )
    mergeRunningPropertiesAndDomainAndUpdate();
  SystemLog.out.info( SystemLog.SETTINGS_CHANGED + " (Domain) - " + getLogString() );
  return true;
  }

  /**
   * Fills only the four authentication policy fields from the current properties, using off when a
   * key is absent. name, realm, password and disabled keep their existing values.
   */
  public static void defaultValue(DomainInfo info)
  {
    info.register = currentprop.getProperty("net.auth.request_r", "off");
    info.register_authuser = currentprop.getProperty("net.auth.policy2", "off");
    info.invite = currentprop.getProperty("net.auth.request_i", "off");
    info.invite_authuser = currentprop.getProperty("net.auth.policy4", "off");
  }
  
  /*
  Read the domain of the key. 
  If it was not found, set info as default value and set this.info .
  */
  public void readDomain(String domain) throws IOException
  {
  Properties prop = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
  if( prop == null )
  {
    message = "Could not read the properties file. " + getDomainPropertiesFileName();
    this.info = new DomainInfo(); defaultValue(this.info);
    return;
  }
  int index = 0;
  for(int i=0;;)
  {
    String name = prop.getProperty( "domain" + i + ".name" );
    if( name == null || !(name.length()>0) ) break;
    if( name.equals(domain) )
    {
      // Find the domain
      index = i;
      DomainInfo info = new DomainInfo();
      // Defaults are applied first, so any key missing from the stored entry falls back to them,
      // or to an empty realm and password.
      defaultValue(info);
      info.name = name;
      info.realm = prop.getProperty( "domain" + index + ".realm", info.realm );
      info.password = prop.getProperty( "domain" + index + ".password", info.password );
      info.register = prop.getProperty( "domain" + index + ".register", info.register );
      info.register_authuser = prop.getProperty( "domain" + index + ".register_authuser", info.register_authuser );
      info.invite = prop.getProperty( "domain" + index + ".invite", info.invite );
      info.invite_authuser = prop.getProperty( "domain" + index + ".invite_authuser", info.invite_authuser );
      info.disabled = StringUtil.toBoolean(prop.getProperty( "domain" + index + ".disabled", "false" ), false);

      this.info = info;
      return;
    }
    ++i;
  }
  // An unknown domain shows defaults with an empty name instead of an error.
  this.info = new DomainInfo(); defaultValue(this.info);
  return;
  }

}
