package com.galvetix.net.block;

import com.galvetix.common.HashCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * List manager class for cached list.
 * <p>
 * Keys are stored as the IP address or username followed by
 * the record type (0: IP address, 1: user).
 */
public class CachedBlockList {

public static final int	DEFAULT_SIZE_CACHE = 512;

	private HashCache	table;

/**
 * constructor.
 *
 * @param sizeCache  maximum number of cached records
 */
public CachedBlockList( final int sizeCache ) {
	table = new HashCache( sizeCache );
}

/**
 * @param type  type of record
 * @param key
 * @param value
 */
public synchronized void add( final int type, final String key, final boolean value )
{
	// The boolean is autoboxed, so the stored value is the same Boolean type that the addBlocked
	// and addNotBlocked variants store.
	table.put( key + type, value );
}

public synchronized void addBlocked( final int type, final String key )
{
	table.put( key + type, Boolean.TRUE );
}
public synchronized void addBlockedIPaddr( final String key )
{
	table.put( key + 0, Boolean.TRUE );
}
public synchronized void addBlockedUser( final String key )
{
	table.put( key + 1, Boolean.TRUE );
}

public synchronized void addNotBlocked( final int type, final String key )
{
	table.put( key + type, Boolean.FALSE );
}
public synchronized void addNotBlockedIPaddr( final String key )
{
	table.put( key + 0, Boolean.FALSE );
}
public synchronized void addNotBlockedUser( final String key )
{
	table.put( key + 1, Boolean.FALSE );
}

/**
 * Returns null when the key is absent, so callers such as BlockListManager.doQueryIPaddr can tell
 * "never checked" apart from "not blocked" and fall through to the database.
 */
public synchronized Boolean get( final int type, final String key )
{
	return (Boolean)table.get( key + type );
}
public synchronized Boolean getIPaddr( final String key )
{
	return (Boolean)table.get( key + 0 );
}
public synchronized Boolean getUser( final String key )
{
	return (Boolean)table.get( key + 1 );
}

public synchronized void remove( final int type, final String key ) {

	table.remove( key + type );
}

public synchronized boolean exist( final int type, final String key ) {

	return table.containsKey( key + type );
}
/**
 * Unlike get, an absent key and a FALSE entry both give false here, so this cannot be used to
 * decide whether a database lookup is still needed.
 */
public synchronized boolean isBlocked( final int type, final String key ) {

Boolean	result;

	result = (Boolean )table.get( key + type );
	if( result != null )
		return result.booleanValue();

	return false;
}
public synchronized boolean isBlockedIPaddr( final String ip ) {

Boolean	result;

	result = (Boolean )table.get( ip + 0 );
	if( result != null )
		return result.booleanValue();

	return false;
}
public synchronized boolean isBlockedUser( final String user ) {

Boolean	result;

	result = (Boolean )table.get( user + 1 );
	if( result != null )
		return result.booleanValue();

	return false;
}

/**
 * Generate a report.
 *
 * @return report string
 */
public synchronized String makeList()
{
Map.Entry entry;
String	key;
Boolean	value;
int		len;
char	typeChar;
StringBuilder	str;

	str = new StringBuilder();
	str.append( "# IP-Address|Username, Type, Flag\r\n" );

	for( Iterator it=table.entrySet().iterator(); it.hasNext(); )
	{
		entry = (Map.Entry )it.next();
		key = (String )entry.getKey();

		len = key.length() -1;
		typeChar = key.charAt( len );

		str.append( key.substring(0,len) );
		str.append( ", " );
		str.append( typeChar );
		str.append( ", " );

		value = (Boolean )entry.getValue();
		if( value.booleanValue() )
			str.append( "blocked" );
		else
			str.append( "not-blocked" );

		str.append( "\r\n" );
	}

	return str.toString();
}

/// called from BlockListManager.updatePolicy()
public synchronized String[] getPolicyAllowedList(
		PolicyList policyList, boolean removeListFlag )
{
ArrayList list;
Map.Entry entry;
String	key;
Boolean	value;
PolicyRule	policyRule;
String[]	allowedList;
String  addrIP;
int 	len;

	list = new ArrayList();

	for( Iterator it=table.entrySet().iterator(); it.hasNext(); )
	{
		entry = (Map.Entry )it.next();
		key = (String )entry.getKey();

		// Only keys whose last character is '0' are IP records; user records end in '1' and are
		// skipped.
		len = key.length() - 1;
		// only IP address records
		if( key.charAt(len) != '0' )
			continue;

		value = (Boolean )entry.getValue();
		if( value.booleanValue() == true ) {

			addrIP = key.substring( 0, len );
			policyRule  = policyList.checkPolicy( addrIP );
			// An address is collected only when it is cached as blocked and the policy has a
			// matching rule that allows it; no matching rule leaves the address alone.
			if( policyRule != null && policyRule.flagBlock == false ) {
				list.add( addrIP );
			}

		}
	}

	// Returns null, not an empty array, when nothing matched.
	allowedList = null;
	len = list.size();
	if( len > 0 ) {

		allowedList = new String[len];
		list.toArray( allowedList );

		if( removeListFlag == true ) {
			for( int i = 0; i < allowedList.length; i++ ) {
				// Appending the char '0' rebuilds the same key that addBlockedIPaddr built with
				// key + 0.
				table.remove( allowedList[i] + '0' );
			}
		}
	}

	return allowedList;
}
}

// end of CachedBlockList.java
