package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.block.plugins.QueryPluginManager;
import com.galvetix.net.block.plugins.SystemNotificationPluginManager;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.str.StrDate;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.Calendar;

/**
 * List management class.
 * <p>
 * This class manages blocked list and
 * provide methods to get those list.
 * There are also some methods that is
 * closely connected with IP restriction.
 */
public class BlockListManager {

public static final String		DEFAULT_FILENAME_INI	= "etc/blocklist.ini";

	long				timeStart;
	long				cntBlockedTotal;
	long				cntBlockedToday;
	long				cntBlockedYesterday;
	int					dayOfMonth;
	PolicyList			listPolicy;
	AttemptTrackingTable		tblTracking;
	CachedBlockList		tblCache;
	BlockDatabaseInterface	dbHandler;
	QueryPluginManager		mgrQueryPlugin;
	boolean				flagBlockUser;
	boolean				flagAcceptLocalIPaddr;
public	SystemNotificationPluginManager		managerSysNotification;

	Logging				log;
	BlockedLogWriter		logWriterBlocked;


/**
 * Constructor.
 * <p>
 * Load configuration of this block manager
 * and initialize sub modules.
 *
 * @param logObj OPTIONAL. Logging object for temporary.
 */
public BlockListManager( Envrnmt env, Logging logObj )
{
	timeStart	= 0;
	cntBlockedTotal	= 0;
	cntBlockedToday	= 0;
	cntBlockedYesterday= 0;
	dayOfMonth	= 0;
	listPolicy		= null;
	tblTracking	= null;
	tblCache		= null;
	dbHandler		= null;
	mgrQueryPlugin	= null;
	flagBlockUser	= false;
	flagAcceptLocalIPaddr	= true;

	managerSysNotification = null;

	log			= null;
	logWriterBlocked	= null;

	timeStart = System.currentTimeMillis();

	// load configuration file
	{
		final String	key	= "net.block.ini.file";
		String	fname = env.getFilePath( "path.work", key, DEFAULT_FILENAME_INI );
		if( fname != null )
		{
			try
			{
				// The merged file is applied to the object returned by duplicate, and all later
				// settings in this constructor are read from it. A load failure leaves env as that
				// duplicate with defaults.
				env = env.duplicate();
				env.loadMerge( fname );
			}
			catch( Exception e )
			{
				// can not load configuration file
				if( logObj != null )
				{
					// A missing file is not an error: the defaults from the caller's settings are
					// used. This message goes to logObj even when the server log is disabled
					// below.
					if( e instanceof FileNotFoundException )
						logObj.filewriteln( "blockmgr: env : use default setting" );
					else
						logObj.filewriteln( "blockmgr: env : error: " + e.toString() );
				}
			}
		}
	}

	// server log is used only when enabled in configuration
	if( env.getFlag("net.block.log.server.enable", false ) )
		log		= logObj;

	if( log != null )
		log.filewriteln( "blockmgr: start" );


	// log writer
	if( env.getFlag("net.block.log.blocked.enable", true ) )
	{
		try
		{
			logWriterBlocked = new BlockedLogWriter( env, log );
		}
		catch( Exception e )
		{
			if( log != null )
				log.filewriteln( "blockmgr: warning: can not open blocked-log." );
		}
	}

	// module for policy list
	{
		try
		{
			listPolicy = new PolicyList( env );
		}
		catch( Exception e )
		{
			if( log != null )
				log.filewriteln( "blockmgr: policy-list: error: " + e.toString() );
		}
	}

	// module for attempt tracking table
	tblTracking	= new AttemptTrackingTable( this, env );

	// module for cached block list
	{
		final int	cacheSize = env.getInt( "net.block.cache.size", CachedBlockList.DEFAULT_SIZE_CACHE );
		tblCache	= new CachedBlockList( cacheSize );
	}

	// module for database handler
	dbHandler	= null;
	if( env.getFlag("net.block.database.enable", true ) )
	{
		doLoadDatabaseHandlerPlugin( env );
	}

	// RBL query plugin
		if(					(SvInfo.edition == 5)
						&&	(env.getStrTrim("net.block.query.plugin.system.1" ) != null
							|| env.getStrTrim("net.block.query.plugin.1" ) != null) )
		{
				try
				{
					mgrQueryPlugin = new QueryPluginManager( this, env, log );
					mgrQueryPlugin.start();
				}
				catch( Exception e )
				{
					// can not load plugin module
					if( log != null )
						log.filewriteln( "blockmgr: Query-Plugin: error: " + e.toString() );
				}
		}

	// block by user-ID or not?
	flagBlockUser = env.getFlag(
		"net.block.user", flagBlockUser );

	// When true (default), non-global addresses are never tracked or reported as blocked.
	flagAcceptLocalIPaddr = env.getFlag(
		"net.block.accept.local-ip", flagAcceptLocalIPaddr );
}

/**
 * Release this manager object.
 * <p>
 * Release or stop all sub object and release this object.
 */
public void close()
{

	if( dbHandler != null )
		dbHandler.toDie();

	if( mgrQueryPlugin != null )
		mgrQueryPlugin.toDie();

	if( log != null )
		log.filewriteln( "blockmgr: close" );

}

public void updatePolicy()
{
		if( listPolicy != null ) {

			try
			{
				listPolicy.load();
			}
			catch( Exception e )
			{
				if( log != null )
					log.filewriteln( "blockmgr: policy-list: error: " + e.toString() );
				return;
			}

			// Addresses cached as blocked that the reloaded policy now allows are dropped from the
			// cache by getPolicyAllowedList. They are then passed to removeArrayOpenFlow.
			if( managerSysNotification != null ) {
				String[] allowedList =
					tblCache.getPolicyAllowedList( listPolicy, true );
				if( allowedList != null && allowedList.length > 0 )
				{
					managerSysNotification.removeArrayOpenFlow( allowedList );
				}
			}

		}
}

public boolean addAttempt( final int type, final InetAddress addr, final String username )
{

	// Non-global addresses return false without touching the tracking table. With user blocking
	// on, attempts are tracked per address and user together.
	if( (flagAcceptLocalIPaddr == true) && (!AddressCommon.isGlobalAddress(addr)) )
		return false;

	return (flagBlockUser ?
			tblTracking.add( type, addr.getHostAddress(), username ) :
			tblTracking.addIPaddr( type, addr.getHostAddress() ) );
}

public boolean addAttemptIPaddr( final int type, final InetAddress addr )
{

	if( (flagAcceptLocalIPaddr == true) && (!AddressCommon.isGlobalAddress(addr)) )
		return false;

	return tblTracking.addIPaddr( type, addr.getHostAddress() );
}

public boolean addAttemptIPaddr( final int type, final InetAddress addr, final String username )
{

	if( (flagAcceptLocalIPaddr == true) && (!AddressCommon.isGlobalAddress(addr)) )
		return false;

	return tblTracking.addIPaddr( type, addr.getHostAddress(), username );
}

public boolean addAttemptUser( final int type, final String username )
{

	// User attempts are ignored unless net.block.user is enabled.
	if( flagBlockUser == false )
		return false;

	return tblTracking.addUser( type, username );
}

public void removeAttempt( final int type, final InetAddress addr, final String username )
{
	if( flagBlockUser )
		tblTracking.remove( type, addr.getHostAddress(), username );
	else
		tblTracking.removeIPaddr( type, addr.getHostAddress() );
}

public void removeAttemptIPaddr( final int type, final InetAddress addr )
{
	tblTracking.removeIPaddr( type, addr.getHostAddress() );
}

public void addBlockIPaddrAndReport( final AddrPort addr, final String user, final String code )
{
	addBlockIPaddr( addr.szAddr, code );

	doReportBlockIPaddr( addr.toString(), user, code );
}

public void removeBlockIPaddr( final String addrIP, boolean cacheOnly )
{

	// type 0: IP address
	if( tblCache.isBlockedIPaddr( addrIP ) )
		tblCache.remove( 0, addrIP );

	if( (cacheOnly == false) && (dbHandler != null) )
		dbHandler.removeIPaddr( addrIP );
}

public void removeBlockUser( final String username, boolean cacheOnly )
{

	// type 1: user
	if( tblCache.isBlockedUser( username ) )
		tblCache.remove( 1, username );

	if( (cacheOnly == false) && (dbHandler != null) )
		dbHandler.removeUser( username );
}

public void addBlockIPaddr( final String addrIP, final String code )
{
	addBlockIPaddr( addrIP, code, false );
}

public void addBlockIPaddr( final String addrIP, final String code, boolean cacheOnly )
{
	// Only this exact literal is exempt; other loopback forms go through the normal path.
	if( "127.0.0.1".equals(addrIP) )
		return;

	// An address already cached as blocked is neither written to the database nor logged again.
	// This includes one cached from a database hit in doQueryIPaddr.
	if( tblCache.isBlockedIPaddr( addrIP ) == false )
	{
		tblCache.addBlockedIPaddr( addrIP );

		if( (cacheOnly == false) && (dbHandler != null) )
			dbHandler.addIPaddr( addrIP, code );

		if( log != null )
		{
			StringBuilder	str = new StringBuilder();
			str.append( "blockmgr: add-IP-address: ");
			str.append( addrIP );
			str.append( " (");
			str.append( code );
			str.append( ')' );

			log.filewriteln( str );
		}
	}
}

public void addBlockUser( final String username )
{
	addBlockUser( username, false );
}

public void addBlockUser( final String username, boolean cacheOnly )
{

	if( flagBlockUser == false )
		return;

	if( tblCache.isBlockedUser( username ) == false )
	{
		tblCache.addBlockedUser( username );

		if( (cacheOnly == false) && (dbHandler != null) )
			dbHandler.addUser( username );

		if( log != null )
			log.filewriteln( "blockmgr: add-user: " + username );
	}
}

////////////////////////////////////////////////////////////////
// check
////////////////////////////////////////////////////////////////

/**
 * Check the policy list for the specified address.
 *
 * @return 2 if blocked by policy, 1 if allowed by policy, 0 if no rule matched.
 */
public int doCheckPolicy( final String addrIP )
{
	PolicyRule	rule;

	if( listPolicy != null )
	{
		rule = listPolicy.checkPolicy( addrIP );
		if( rule != null )
		{
			if( rule.flagBlock )
				return 2;
			else
				return 1;
		}
	}

	return 0;
}

/**
 * Query specified address is blocked or not.
 * <p>
 * This method query to internal and external resource to decide specified address should be black-listed.
 * If specified address is black-listed, this method returns reason to block.
 *
 * @param addrIP	IP address to be checked.
 * @return	Reason to block in String format. If specified address wasn't found in any black list,
 * returns null value.
 *
 */
public String doQueryIPaddr( final String addrIP )
{
	Boolean			result;
	PolicyRule	rule;


	// check policy list
	if( listPolicy != null )
	{
		rule = listPolicy.checkPolicy( addrIP );
		if( rule != null )
		{
			if( rule.flagBlock )
				return "Policy: " + rule.title;
			else
				return null;
		}
	}

	// query local cache
	{
		result = tblCache.getIPaddr( addrIP );
		if( result != null )
		{
			if( result.booleanValue() )
				return "Cached-Block-List";

			return	null;
		}
	}

	// query blocklist database
	if( dbHandler != null )
	{
		if( dbHandler.isBlockedIPaddr(addrIP) )
		{
			tblCache.addBlockedIPaddr( addrIP );

			return	"Block-List";
		}

		// Database answers are cached both ways, so later queries for this address stop at the
		// cache.
		tblCache.addNotBlockedIPaddr( addrIP );
	}

	// external RBL query
	if( mgrQueryPlugin != null )
	{
		// The result of doQuery is not consulted; this call still returns null and allows the
		// address.
		mgrQueryPlugin.doQuery( addrIP );
	}

	return null;	// allow IP address
}

/**
 * Query specified address is blocked or not.
 * <p>
 * If specified IP address is in blocked list, report this query to log destination.
 *
 * @param	addr Source address of incoming packet such as SIP packet.
 * @param	port Source port of incoming packet such as SIP packet.
 * @param	user Information written to the blocked-log.
 * @return
 *	<code>false</code> : Specified address is not in blocked list. It can be accept.<br>
 *	<code>true</code>	: Specified address is in blocked list. It should be drop.
 */
public boolean isBlockedIPaddr( final InetAddress addr, final int port, final String user )
{
	if( (flagAcceptLocalIPaddr == true) && (!AddressCommon.isGlobalAddress(addr)) )
		return false;

	String    addrIP   = addr.getHostAddress();
	String	code = doQueryIPaddr( addrIP );

	if( code != null ) {

		StringBuilder	str = new StringBuilder();
		str.append( addrIP );
		str.append(':');
		str.append( port );
		doReportBlockIPaddr( str.toString(), user, code );

		if( managerSysNotification != null ) {
			managerSysNotification.doOpenFlowBlock( addr.getAddress() );
		}

		return true;
	}

	return false;
}


/**
 * Query specified USER is blocked or not.
 * <p>
 * If specified USER is in blocked list, report this query to log destination.
 *
 * @param	user User to be checked.
 * @param	addr Source address of incoming packet such as SIP packet.
 * @param	port Source port of incoming packet such as SIP packet.
 * @param	comment Information written to the blocked-log.
 * @return
 *	<code>false</code> : Specified user is not in blocked list. It can be accept.<br>
 *	<code>true</code>	: Specified user is in blocked list. It should be drop.
 */
public boolean isBlockedUser( final String user, final InetAddress addr, final int port, final String comment )
{
	return isBlockedUser( user, addr.getHostAddress(), port, comment );
}


/**
 * Blocked-user hits are written to the blocked-log but do not increment the blocked-packet
 * counters.
 */
public boolean isBlockedUser( final String user, final String addrIP, final int port, final String comment )
{
Boolean	result;
StringBuilder	str;

	if( flagBlockUser == false )
		return false;

	// local cache
	result	= tblCache.getUser( user );
	if( result != null )
	{
		if( result.booleanValue() )
		{
			if( logWriterBlocked != null )
			{
				str	= new StringBuilder();
				str.append( addrIP );
				str.append(':');
				str.append(port );

				logWriterBlocked.doReport( str.toString(), comment, "Cached-Block-List: user=" + user );
			}
			return	true;
		}

		return	false;
	}

	// not blocked in local cache
	if( dbHandler != null )
	{
		if( dbHandler.isBlockedUser(user) )
		{
			tblCache.addBlockedUser( user );

			if( logWriterBlocked != null )
			{
				str	= new StringBuilder();
				str.append( addrIP );
				str.append(':');
				str.append(port );

				logWriterBlocked.doReport( str.toString(), comment, "Block-List: user=" + user );
			}

			return	true;
		}

		tblCache.addNotBlockedUser( user );
	}

	return false;
}

public void doReportBlockIPaddr( final String sAddr, final String info, final String code )
{

	if( logWriterBlocked != null )
	{
		logWriterBlocked.doReport( sAddr, info, code );
	}

	// The day is read and the counters are updated under the lock.
	synchronized( this )
	{
		final int		curDayOfMonth = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
		cntBlockedTotal++;

		// dayOfMonth starts at 0 and DAY_OF_MONTH is 1 to 31, so the first report always rolls
		// over, leaving yesterday at 0. A change of day moves today's count to yesterday.
		if( dayOfMonth != curDayOfMonth )
		{
			dayOfMonth		= curDayOfMonth;

			cntBlockedYesterday	= cntBlockedToday;
			cntBlockedToday	= 0;
		}

		cntBlockedToday++;
	}
}


////////////////////////////////////////////////////////////////
// report
////////////////////////////////////////////////////////////////

/** get count of blocked packets. */
synchronized public long getCounter()
{
	return	cntBlockedTotal;
}

/**
 * Print status of this manager.
 *
 * @param detail If <code>true</code>, show detailed report contains contents of list.
 * @return Report string which contains current status of blocking.
 */
public String makeReport( final boolean detail )
{
int dbCount;
StringBuilder	str = new StringBuilder();

	if( detail == false )
	{
		synchronized( this )
		{
			final int	curDayOfMonth = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
			if( dayOfMonth != curDayOfMonth )
			{
				dayOfMonth		= curDayOfMonth;

				cntBlockedYesterday	= cntBlockedToday;
				cntBlockedToday	= 0;
			}

			str.append( "Blocked-Packets-Total: " );
			str.append( cntBlockedTotal );
			str.append( "\r\n" );

			str.append( "Blocked-Packets-Today: " );
			str.append( cntBlockedToday );
			str.append( "\r\n" );

			str.append( "Blocked-Packets-Yesterday: " );
			str.append( cntBlockedYesterday );
			str.append( "\r\n" );


			str.append( "Active-Attempt-Tracking: " );
			str.append( tblTracking.size() );
			str.append( "\r\n" );
		}

		if( dbHandler != null )
		{
			dbCount = dbHandler.getCount();

			str.append( "Stored-IP-Database: " );
			// A negative count is shown as "DB error".
			if( dbCount >= 0 )
			{
				str.append( dbHandler.getCount() );
				str.append( "\r\n" );
			}
			else
				str.append( "DB error\r\n" );
		}
	}
	else
	{
		str.append( "================================================================\r\n" );
		str.append( "General\r\n" );
		str.append( "---------------------------------------------------------------- \r\n" );
		str.append( "Length: " );
		str.append( StrDate.timeLength(System.currentTimeMillis() - timeStart) );
		str.append( "\r\n" );
		// The detailed report embeds the summary. Each section below catches its own exception and
		// appends its text, so one failing module does not drop the rest.
		str.append( makeReport(false) );
		str.append( "================================================================\r\n" );

		if( listPolicy != null )
		{
			try{
				str.append( "================================================================\r\n" );
				str.append( "PolicyList\r\n" );
				str.append( "---------------------------------------------------------------- \r\n" );
				str.append( listPolicy.makeList() );
				str.append( "================================================================\r\n" );
			}catch( Exception e )
			{
				str.append( e.toString() );
			}
		}

		try{
			str.append( "================================================================\r\n" );
			str.append( "AttemptTrackingTable\r\n" );
			str.append( "---------------------------------------------------------------- \r\n" );
			str.append( tblTracking.makeList() );
			str.append( "================================================================\r\n" );
		}catch( Exception e )
		{
			str.append( e.toString() );
		}

		if( mgrQueryPlugin != null )
		{
			try{
				str.append( "================================================================\r\n" );
				str.append( "QueryPluginManager\r\n" );
				str.append( "---------------------------------------------------------------- \r\n" );
				str.append( mgrQueryPlugin.makeList() );
				str.append( "================================================================\r\n" );
			}catch( Exception e )
			{
				str.append( e.toString() );
			}
		}

		try{
			str.append( "================================================================\r\n" );
			str.append( "CachedBlockList\r\n" );
			str.append( "---------------------------------------------------------------- \r\n" );
			str.append( tblCache.makeList() );
			str.append( "================================================================\r\n" );
		}catch( Exception e )
		{
			str.append( e.toString() );
		}

		if( logWriterBlocked != null )
		{
			try{
				str.append( "================================================================\r\n" );
				str.append( "BlockedLogWriter\r\n" );
				str.append( "---------------------------------------------------------------- \r\n" );
				str.append( logWriterBlocked.makeList() );
				str.append( "================================================================\r\n" );
			}catch( Exception e )
			{
				str.append( e.toString() );
			}
		}
	}

	return str.toString();
}

////////////////////////////////////////////////////////////////
// database handler plugin
////////////////////////////////////////////////////////////////

private void doLoadDatabaseHandlerPlugin( final Envrnmt env )
{
BlockDatabaseInterface	db;
String	classname;

	// create database handler
	try
	{
		// An empty or missing class name disables the database without an error message.
		classname = env.getStrTrim( "net.block.database.plugin", "com.galvetix.net.block.BlockDatabaseHandler" );
		if( (classname == null) || (classname.length() == 0) )
			return;

		db = (BlockDatabaseInterface )Class.forName( classname ).newInstance();
		if( log != null )
			log.filewriteln( "blockmgr: database: plugin=" + classname + " : loaded" );

		db.init( env, log );

		if (db instanceof BlockDatabaseHandler) {
			SystemNotificationPluginManager    sysNotifyManager =
				((BlockDatabaseHandler)db).getSystemNotificationManager();
			// The notification manager is used only for a BlockDatabaseHandler and only when
			// OpenFlow is supported. It is kept even though no handler is set if start then
			// throws.
			if (SystemNotificationPluginManager.supportOpenFlow()) {
				managerSysNotification = sysNotifyManager;
			}
		}

		db.start();
		// Assigned only after init and start succeed. Any Throwable, including class loading
		// errors, leaves dbHandler null and all database steps are skipped.
		dbHandler	= db;
	}
	catch( Throwable e )
	{
		if( log != null )
			log.filewriteln( "blockmgr: database: error: " + e.toString() );
	}

}

synchronized public long getCounterBlockedToday()
{
    return ( dayOfMonth == Calendar.getInstance().get( Calendar.DAY_OF_MONTH ) ) ? cntBlockedToday : 0;
}

}
