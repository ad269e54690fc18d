/*
 * Static front end for name lookup that holds one process-wide DnsResolver chosen once by init.
 * Lookups fall back to InetAddress when no resolver is set or it returns no record. init reads
 * settings from Envrnmt, picks the resolver, applies cache periods to both the resolver and the
 * JVM security properties, and registers hosts for periodic re-resolution. The nested
 * DnsAutoRefresher runs on the Timer given to init and keeps a host-to-address table filled
 * through refresh. getByName and refresh reject names ending in ".invalid" before any query.
 */
package com.galvetix.net.dns;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.dns.resolver.GalvetixDnsResolver;
import com.galvetix.net.dns.resolver.ResolvedInetAddress;

import java.net.InetAddress;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DnsClient
{
  /**
   * Set by the first init and never cleared, so later init calls do nothing, even with different
   * settings.
   */
  static boolean bInit = false;

  static DnsResolver resolver = null;
  /**
   * Set only by init. DnsAutoRefresher needs it to be non-null, otherwise registering a refresh
   * host throws.
   */
  static Timer timer = null;

  static DnsAutoRefresher refresher = null;
  
  /**
   * Kept in seconds because the auto-refresh interval is derived from it.
   */
  static int lenCacheTimeSucceed = 3600;

  public static void init() throws Exception
  {
    init( new Envrnmt(), null );
  }

  public static void init( Envrnmt env ) throws Exception
  {
    init( env, null );
  }

  /**
   * Init DnsClient
   *
   * Resolver:
   * 1. If env is null, or PID "net.dns.resolver.jndi" is true or not defined,
   *    use DnsResolverJNDI as DnsResolver object.
   * 2. Otherwise if "net.dns.resolver.galvetix" is true or not defined,
   *    DnsResolver object is GalvetixDnsResolver.
   * 3. Otherwise no DnsResolver object is used and
   *    InetAddress API is called internally.
   *
   *
   * PID:
   * "net.dns.resolver.jndi"               true / false ............ true
   * "net.dns.resolver.inetaddress.jndi"   true / false ............ false
   * "net.dns.resolver.galvetix"            true / false ............ true
   * "net.dns.logging"                     true / false ............ false
   * "net.dns.cache.period.succeed"        seconds (integer) ....... 3600
   * "net.dns.cache.period.unknown"        seconds (integer) ....... 600
   * "net.dns.cache.period.error"          seconds (integer) ....... 10
   * "net.dns.autorefresh.timer"           milli-seconds (long int)  -1
   * "net.dns.autorefresh.rate"            integer (percentage) .... 90
   * "net.dns.autorefresh.host.N"          FQDN (indexed)
   *  * N: index number starting from 1
   * "net.dns.server"                      IP address
   * "networkaddress.cache.ttl"            seconds (integer) ....... 3600
   * "networkaddress.cache.negative.ttl"   seconds (integer) ....... 600
   *  * These two PIDs are used when the "net.dns.cache.period.*" PIDs are not defined
   */
  public synchronized static void init( Envrnmt env, Logging log ) throws Exception
  {
    init( env, log, null );
  }

  public synchronized static void init( Envrnmt env, Logging log, Timer timer )
	  throws Exception
  {
    // The check and the set both happen inside this synchronized method, so concurrent callers
    // cannot both initialize.
    if( bInit ) return;
    bInit = true;
    
    // create & start DnsResolver object
    DnsClient.timer = timer;
    String servers = null;
    int idx;
    if( env != null ) {
      // Unless net.dns.logging is on, the log is dropped, so both the resolver and the start
      // message get none.
      if( !(env.getFlag( "net.dns.logging", false )) ) log = null;
      servers = env.getStrTrim( "net.dns.server" );
      // Sets system properties that select the JDK DNS name service for InetAddress and, when
      // servers are given, the servers it queries.
      if( env.getFlag( "net.dns.resolver.inetaddress.jndi", false ) ) {
	System.setProperty( "sun.net.spi.nameservice.provider.1", "dns,sun" );
	if( (servers != null) && (servers.length() > 0) )
	  System.setProperty( "sun.net.spi.nameservice.nameservers", servers );
      }
    }
    
    // A null env always gives the JNDI resolver. If both resolver flags are false, resolver stays
    // null and every lookup goes to InetAddress.
    if( (env == null) || env.getFlag( "net.dns.resolver.jndi", true ) )
      resolver = new DnsResolverJNDI( env, log, servers );
    else if( env.getFlag( "net.dns.resolver.galvetix", true ) )
      resolver = new GalvetixDnsResolver( env, log, servers );
    
    if( env != null ) {
      // Each period prefers the net.dns PID, then the JVM-style PID, then the default, so with
      // neither set the success period is 3600 seconds. The setters run after the resolver exists,
      // so they reach it too.
      int period = env.getInt( "net.dns.cache.period.succeed",
                     env.getInt( "networkaddress.cache.ttl", 3600 ) );
      setCacheTimeSucceed( period );
      
      period = env.getInt( "net.dns.cache.period.unknown",
                     env.getInt( "networkaddress.cache.negative.ttl", 600 ) );
      setCacheTimeUnknown( period );
      
      period = env.getInt( "net.dns.cache.period.error", 10 );
      setCacheTimeError( period );

      // Hosts are read as net.dns.autorefresh.host.1, .2 and so on, stopping at the first missing
      // index. A failure on one host, such as a null timer or a failed first lookup, is swallowed
      // and the loop moves on.
      String host = env.getStrTrim( "net.dns.autorefresh.host.1" );
      if( host != null ) {
	idx = 2;
	try {
	  while( true ) {
	    try { addAutoRefreshHost( env, host, true ); } catch( Exception e ) {}
	    host = env.getStrTrim( "net.dns.autorefresh.host." + idx++ );
	    if( host == null ) break;
	  }
	}
	catch( Exception e ) {}
      }
    }
    
    if( log != null ) {  
      StringBuilder sb = new StringBuilder();
      sb.append( "DnsClient: start: resolver=" );
      // Names the resolver class, or for the InetAddress fallback the provider property, followed
      // by the configured servers.
      if( resolver != null )
	{ sb.append( resolver.getClass().getName() ); }
      else {
	sb.append( "InetAddress " );
	sb.append( " provider=" );
        String p = System.getProperty( "sun.net.spi.nameservice.provider.1" );
        if( p != null ) sb.append( p );
	else sb.append( "default" );
      }
      sb.append( "  server=" );
      if( (servers != null) && (servers.length() > 0) )
	sb.append( servers );
      else sb.append( "default" );
      log.filewriteln( sb.toString() );
    }
  }

  public static void close()
  {
    // Closes only the resolver. The resolver reference, bInit and any scheduled refresher are left
    // as they are.
    if( resolver != null ) resolver.close();
  }

  public static DnsResolver getResolver()
  {
    return resolver;
  }

  public static synchronized void addAutoRefreshHost( Envrnmt env, String host, boolean isInitialResolve )
    throws Exception
  {
    // Created on first use with that call's env, and later calls' env is ignored. Its constructor
    // schedules it on the Timer.
    if( refresher == null )
      refresher = new DnsAutoRefresher( env );
    refresher.addHost( host, isInitialResolve );
  }

  public static synchronized InetAddress getAutoRefreshCachedIP( String host )
  {
    // Returns null for hosts never registered, and for hosts added without an initial lookup until
    // a timer run fills them. Keys are stored trimmed and lower-cased, but the argument is used as
    // given.
    if( refresher != null )
      return refresher.getCachedAddress( host );
    return null;
  }

  /**
   * get an IP address by force using the DNS (not Cache)
   */
  public static InetAddress refresh( String host )
    throws Exception
  {
    if( isInvalidFQDN( host ) )
      throw new DnsException( "It is \".invalid\" FQDN : " + host );

    // Takes the first entry of the resolver's record, which may be a plain InetAddress or a
    // ResolvedInetAddress. A null record, or an entry of another type, falls through to
    // InetAddress.getByName.
    if( resolver != null ) {
      ResolvedRecord rr = resolver.refresh( host );
      if( rr != null ) {
	Object obj = rr.get( 0 );
	if( obj instanceof InetAddress ) return (InetAddress)obj;
	if( obj instanceof ResolvedInetAddress ) return ((ResolvedInetAddress)obj).address;
      }
    }
    return java.net.InetAddress.getByName( host );
  }

  /**
   * @return an IP address of the host. 
   */
  public static InetAddress getByName( String host )
    throws Exception
  {
    if( isInvalidFQDN( host ) )
      throw new DnsException( "It is \".invalid\" FQDN : " + host );

    // Same extraction as refresh, but through resolve instead of refresh.
    if( resolver != null ) {
      ResolvedRecord rr = resolver.resolve( host );
      if( rr != null ) {
	Object obj = rr.get( 0 );
	if( obj instanceof InetAddress ) return (InetAddress)obj;
	if( obj instanceof ResolvedInetAddress ) return ((ResolvedInetAddress)obj).address;
      }
    }
    return java.net.InetAddress.getByName( host );
  }
  
  public static InetAddress[] getAllByName( String host )
    throws Exception
  {
    InetAddress ret[] = null;
    
    // Unlike getByName, no ".invalid" check is made here. An empty record returns an empty array,
    // not the InetAddress fallback, and entries of other types leave null slots.
    if( resolver != null ) {
      ResolvedRecord rr = resolver.resolve( host );
      if( rr != null ) {
        ArrayList list = rr.getList();
        // The record's list is locked while its size and entries are copied, so they match each
        // other.
        synchronized( list ) {
          int len = list.size();
          ret = new InetAddress[ len ];
          Object obj;
          for( int idx = 0; idx < len; idx++ ) {
            obj = list.get( idx );
            if( obj instanceof InetAddress )
              ret[ idx ] = (InetAddress)obj;
            else if( obj instanceof ResolvedInetAddress )
              ret[ idx ] = ((ResolvedInetAddress)obj).address;
          }
        }
      }
    }
    
    if( ret == null )
      ret = java.net.InetAddress.getAllByName( host );
    return ret;
  }

  public static ResolvedRecord resolve( String host )
    throws Exception
  {
    // Returns null when no resolver is configured; there is no InetAddress fallback here or in
    // resolveSRV.
    if( resolver != null ) return resolver.resolve( host );
    else return null;
  }

  public static ResolvedSrvRecord resolveSRV( String srv, String host )
    throws Exception
  {
    if( resolver != null ) return resolver.resolveSRV( srv, host );
    else return null;
  }

  public static String cacheList()
  {
    if( resolver != null ) return resolver.cacheList();
    else return null;
  }
  
  public static String cacheListSRV()
  {
    if( resolver != null ) return resolver.cacheListSRV();
    else return null;
  }
  
  public static void clearCache()
  {
    if( resolver != null ) resolver.removeAllCache();
  }

  public static boolean removeCache( String key )
  {
    if( resolver != null ) return resolver.removeCache( key );
    else return false;
  }
  
  public static boolean reportErrorSRV( String srv, String host ) 
  {
    if( resolver != null ) return resolver.reportErrorSRV( srv, host );
    else return false;
  }

  /**
   * Set Succeed cache time
   * @param seconds Succeed period in seconds
   */
  public static void setCacheTimeSucceed( int seconds ) 
  {
    // Stored first so that a refresher created later derives its interval from the new value. A
    // failure to set the security property is ignored.
    lenCacheTimeSucceed = seconds;
    try {
      Security.setProperty( "networkaddress.cache.ttl",
			    Integer.toString( seconds ) );
    }
    catch( Throwable t ) {}
    
    // The resolver takes milliseconds, so 3600 seconds is passed as 3600000.
    if( resolver != null ) resolver.setCacheTimeSucceed( seconds * 1000L );
  }
  
  /**
   * Set Unknown cache time
   * @param seconds Unknown period in seconds
   */
  public static void setCacheTimeUnknown( int seconds ) 
  {
    try {
      Security.setProperty( "networkaddress.cache.negative.ttl",
			    Integer.toString( seconds ) );
    }
    catch( Throwable t ) {}

    if( resolver != null ) resolver.setCacheTimeUnknown( seconds * 1000L );
  }
  
  /**
   * Set Error cache time
   * @param seconds Error period in seconds
   */
  public static void setCacheTimeError( int seconds ) 
  {
    // Only the resolver receives the error period, so with no resolver this call does nothing.
    if( resolver != null ) resolver.setCacheTimeError( seconds * 1000L );
  }

  public static void refreshCache()
  {
    if( resolver != null ) resolver.refreshCache();
  }
  
  public static boolean isInvalidFQDN( String fqdn )
  {
    char ch;
    // Checks case-insensitively whether the name ends in ".invalid" with at least one character
    // before the dot. For example, "host.INVALID" gives true, while ".invalid" alone gives idx 0
    // and false, and "host.invalid." with a trailing dot gives false.
    int idx = fqdn.length() - 8; // length of ".invalid"
    if( (idx > 0) && (fqdn.charAt( idx ) == '.') ) {
      idx++;
      if( ((ch = fqdn.charAt( idx )) == 'i') || (ch == 'I') ) {
	idx++;
	if( ((ch = fqdn.charAt( idx )) == 'n') || (ch == 'N') ) {
	  idx++;
	  if( ((ch = fqdn.charAt( idx )) == 'v') || (ch == 'V') ) {
	    idx++;
	    if( ((ch = fqdn.charAt( idx )) == 'a') || (ch == 'A') ) {
	      idx++;
	      if( ((ch = fqdn.charAt( idx )) == 'l') || (ch == 'L') ) {
		idx++;
		if( ((ch = fqdn.charAt( idx )) == 'i') || (ch == 'I') ) {
		  idx++;
		  if( ((ch = fqdn.charAt( idx )) == 'd') || (ch == 'D') ) {
		    return true;
		  }
		}
	      }
	    }
	  }
	}
      }
    }
    return false;
  }

  /**
   * Timer task holding a table from normalized host name to address. addHost and refreshAll change
   * the table under the task's own lock.
   */
  static class DnsAutoRefresher extends TimerTask
  {
    HashMap table = null;
    DnsAutoRefresher( Envrnmt env )
      throws Exception
    {
      if( timer == null )
	throw new Exception( "Timer object is not defiend." );
      table = new HashMap();
      // Without an explicit timer period, the interval in milliseconds is the success period times
      // the rate in percent. lenCacheTimeSucceed*10*rate equals seconds*1000*rate/100, so 3600
      // seconds at rate 90 gives 3240000 ms. The rate is read with bounds 1 and 100.
      long refresh = env.getLong( "net.dns.autorefresh.timer", -1L );
      if( refresh == -1L ) {
	int rate = env.getInt( "net.dns.autorefresh.rate", 90, 1, 100 );
	refresh = (DnsClient.lenCacheTimeSucceed * 10) * rate;
      }
      // The same value serves as the first delay and the repeat period; Timer.schedule throws if
      // it is negative for the delay, or not positive for the period.
      timer.schedule( this, refresh, refresh );
    }

    synchronized void addHost( String host, boolean isInitialResolve )
      throws Exception
    {
      // With isInitialResolve, the address is looked up now and a failure propagates without
      // adding the host. Otherwise a null entry is added only when the host is new, so an existing
      // address is kept.
      host = host.trim().toLowerCase();
      if( isInitialResolve )
	table.put( host, DnsClient.refresh( host ) );
      else {
	if( !(table.containsKey( host )) )
	  table.put( host, null );
      }
    }

    synchronized void refreshAll()
    {
      // put is called only on existing keys, which does not change the key set, so the HashMap
      // iterator stays valid. A failed lookup keeps the previous address.
      Iterator it = table.keySet().iterator();
      String host;
      while( it.hasNext() ) {
	host = (String)it.next();
	try {
	  table.put( host, DnsClient.refresh( host ) );
	}
	catch( Exception e ) {}
      }
    }

    public void run()
    {
      refreshAll();
    }

    InetAddress getCachedAddress( String host )
    {
      // Not synchronized, so it reads the table outside the task's lock.
      return (InetAddress)table.get( host );
    }
  }
}
