package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.HashCache;
import com.galvetix.common.LogWriter;
import com.galvetix.common.Logging;
import com.galvetix.str.StrEscape;

import java.util.Iterator;

/**
 * Report manager for blocking request.
 * <p>
 * Register report to a log file. If the same IP address was reported
 * within the restriction period, it won't be reported again because of spam prevention.
 *
 */
public class BlockedLogWriter {

	static final String	DEFAULT_FNAME_LOG_BLOCKED	= "blocked";

	static	final int		DEFAULT_PERIOD_IGNORE		= 32000;

	static final int		DEFAULT_SIZE_CACHE			= 128;

	Logging	logBlocked;
	LogWriter	logwriter;
	int		periodRestrict;
	HashCache	table;

/**
 * Constructor.
 *
 * @param env
 * @param opener Log object in a same log file. It can be null.
 * @throws Exception
 */
public BlockedLogWriter( final Envrnmt env, final Logging opener ) throws Exception
{
String	fname;

	logBlocked	= null;
	logwriter		= null;
	periodRestrict	= DEFAULT_PERIOD_IGNORE;
	table		= null;

	// A null or empty name falls back to "blocked".
	fname = env.getStr( "file.log.blocked", DEFAULT_FNAME_LOG_BLOCKED );
	if( (fname == null) || (fname.length() == 0) )
		fname = DEFAULT_FNAME_LOG_BLOCKED;

	// blocked-log
	logBlocked = Logging.loadLoggingPlugin(
			env.getStr( "file.log.blocked.plugin" ) );
	logBlocked.init(
		env.getFilePath( "path.work", "file.log.directory", "log" ),
		fname,
		env.getByte(
			"file.log.blocked.op",		(byte) 0),
		env
		);

	logBlocked.setSizeLimit(
		env.getLong(
			"file.log.blocked.size",
			-2147483648L )
	);

	logBlocked.setActOverflow(
		env.getByte( "file.log.blocked.overflow",
						logBlocked.getActOverflow()) );

	// opener may be null; it only receives the open notice.
	if( opener != null )
	{
		opener.filewriteln( "blockmgr: open blocked-log '" + logBlocked.getCurrentFileName() + "'." );
	}

	logwriter = LogWriter.getLogWriter();

	periodRestrict = env.getInt(
							"net.block.log.restrict.period",	DEFAULT_PERIOD_IGNORE );
	table	= new HashCache( env.getInt("net.block.log.cache.size", DEFAULT_SIZE_CACHE ) );

}

public synchronized void doReport( final String sAddr, final String info, final String code )
{
long		time;
Long	cacheItem;

	// if same IP address is in cache,
	// action will not be done
	time		= System.currentTimeMillis();
	cacheItem	= (Long )table.get( sAddr );
	if( cacheItem != null )
	{
		// The interval is in milliseconds: with the default 32000, an address reported at time t
		// is skipped through t+32000 inclusive. A skipped report does not refresh the timestamp.
		if( time <= (cacheItem.longValue() + periodRestrict) )
			return;
			// return without writing log
	}
	// The timestamp is stored before writing, so a failed write still suppresses repeats for the
	// period.
	table.put( sAddr, new Long(time) );

	// generate and write message
	doWriteLog( sAddr, info, code );
}

void doWriteLog( final String sAddr, final String info, final String code )
{
StringBuilder	str;

	try
	{
		str = new StringBuilder();

		str.append( System.currentTimeMillis() );

		str.append(", ");
		str.append(sAddr);
		str.append(", ");
		str.append(info);
		str.append(", ");
		str.append( StrEscape.escape( code ) );
		str.append( "\r\n" );
		logwriter.doPrint( logBlocked, str.toString() );
	}
	catch( Exception e )
	{
	}
}

public synchronized String makeList()
{
StringBuilder	str = new StringBuilder();

	for( Iterator it=table.keySet().iterator(); it.hasNext(); )
	{
		str.append( (String )it.next() );
		str.append( "\r\n" );
	}

return	str.toString();
}

}
