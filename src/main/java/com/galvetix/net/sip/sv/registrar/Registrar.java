package com.galvetix.net.sip.sv.registrar;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.keepalive.KeepAliver;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingRequestRecord;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingTable;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.util.Enumeration;
import java.util.Vector;

public class Registrar {

	////////////////////////////////
	//
	// constants
	//

	public static final String DEFAULT_DB_PLUGIN = "RegisteredSqlDB";

	public static final int DEFAULT_CACHE_SIZE = 2000;

	////////////////////////////////
	//
	// static members
	//

	// options:registration cache
	static RegisteredTable tblCache = null;
	static boolean flagCacheUse = true;
	static boolean flagCacheAddAwake = true;
	static int sizeCache = DEFAULT_CACHE_SIZE;

	// options:NAT environment (under the same local host)
	static boolean flagNATenv = true;
	static boolean flagAlwaysSIPURL = false;

	static boolean flagTryTELifSIPfail = false;
	static boolean flagTrySIPifTELfail = true;

	// options:transport WSS-without-Contact;transport=wss for WS
	//         RFC7118:REGISTER over WebsSocket
	//         true:This message SHOULD be treated as a request with the "wss" scheme
	static boolean flagFollowRFC7118WssWs = true;

	// registration database
	static RegisteredDB dbRegistered = null;

	// keepalive
	static KeepAliver keepaliver = null;

	static boolean flagMultipleDomain = false;
	static boolean flagLookTo = false;
	static boolean flagIgnoreTelSubsc = true;

	static boolean flagLookupArry = true;

	// configurations
	static Envrnmt env = null;

	// logging / log-level
	public static Logging log = null;

	public static LogLevel loglevel = null;

	public static boolean bLoggingSystem = false;
	public static boolean bLoggingStatus = false;
	public static boolean bLoggingWarning = false;

	static int portSv = SIPaddrPort.SIP_PORT;

	static SIPlistener listener = null;

	static WaitingTable tblWait4Reg = null;

	static boolean flagRemoveRecordBeforeAdd = false;


	////////////////////////////////
	//
	// initialization
	//

	public static void init(
			SIPlistener in_listener,
			int in_portSv,
			Envrnmt in_env,
			Logging in_log ) throws Throwable {

		listener = in_listener;
		portSv = in_portSv;
		env = in_env;
		log = in_log;

		// logging
		loglevel = new LogLevel(
			env.getInt( "net.registrar.loglevel.console", 0 ),
			env.getInt( "net.registrar.loglevel.file", 8 ) );
		if( log != null ) {
			bLoggingSystem = loglevel.Require( 1 );
			bLoggingStatus = loglevel.Require( 16 );
			bLoggingWarning = loglevel.Require( 4 );
		}
		if( bLoggingSystem ) log.filewriteln( "registrar: start" );

		// prepare cache table
		if( tblCache == null ) {
			tblCache = new RegisteredTable();
			flagCacheUse = env.getFlag( "net.registrar.cache.use", flagCacheUse );
			sizeCache = env.getInt( "net.registrar.cache.size", DEFAULT_CACHE_SIZE );
			flagCacheAddAwake = env.getFlag( "net.registrar.cache.awake", flagCacheAddAwake );
			if( bLoggingSystem ) {
				if( flagCacheUse ) log.filewriteln( "registrar: cache: alloc-size="+sizeCache );
				else log.filewriteln( "registrar: cache: not-use" );
			}
		}

		// prepare registration database
		if( dbRegistered == null ) {
			String plugin = env.getStr( "net.registrar.plugins", DEFAULT_DB_PLUGIN );
			if( plugin != null && plugin.length() > 0 ) {
				if( plugin.indexOf('.') < 0 ) plugin = "com.galvetix.net.sip.sv.registrar.plugins."+plugin;
				try {
					dbRegistered = (RegisteredDB)Class.forName( plugin ).newInstance();
					dbRegistered.init( env.pr, log, loglevel );
					if( bLoggingSystem ) log.filewriteln( "registrar: plugin="+plugin+" : loaded" );
				}catch( Throwable t ) {
					if( bLoggingSystem ) log.filewriteln( "registrar: plugin="+plugin+" : loading failed" );
					log.println( t, loglevel, 8 );
					throw t;
				}
			}else {
				if( bLoggingSystem ) log.filewriteln("registrar: no plugin");
			}
		}
		if( dbRegistered == null ) {
			flagCacheUse = true;
			sizeCache = 0; // no database: the cache has no upper limit.
		}

		// prepare keepalive if this server uses keepalive(registered-awake)
		if( keepaliver == null && env.getFlag( "net.registrar.awake.use", false ) ) {
			String sKeepAliverPlugin = env.getStrTrim( "net.registrar.awake.plugin", "com.galvetix.net.sip.sv.registrar.keepalive.KeepAliverDatabase" );
			try {
				// try load plugin of KeepAliver object
				keepaliver = (KeepAliver)Class.forName( sKeepAliverPlugin ).newInstance();
				keepaliver.init( listener, env );
				keepaliver.start();

				// enable keep-alive processing on SIPpacket
				SIPpacket.bUseKeepAliver = true;

				if( bLoggingSystem ) log.filewriteln( "registrar: keepaliver="+sKeepAliverPlugin+" : loaded" );
			}catch( Throwable t ) {
				if( bLoggingSystem ) log.filewriteln( "registrar: keepaliver="+sKeepAliverPlugin+" : failed" );
				log.println( t, loglevel, 8 );
			}
		}

		// prepare waiting-table for registration
		if( tblWait4Reg == null ) {
			tblWait4Reg = new WaitingTable( listener.timer, env.getInt( "net.registrar.waitreg.sizemax", WaitingTable.SIZE_MAX ) );
		}

		// misc.
		flagNATenv = env.getFlag( "net.registrar.natenv", flagNATenv );
		flagAlwaysSIPURL = env.getFlag( "net.registrar.url.sip", flagAlwaysSIPURL );
		flagTrySIPifTELfail = env.getFlag( "net.registrar.url.try.sip", flagTrySIPifTELfail );
		flagTryTELifSIPfail = env.getFlag( "net.registrar.url.try.tel", flagTryTELifSIPfail );
		flagFollowRFC7118WssWs = env.getFlag( "net.registrar.use-wss-for-wss", flagFollowRFC7118WssWs );

		// look table with domains or without domains: default is look without domains
		// e.g. look up by 'user@domain' or look up by 'user' whatever domains
		flagMultipleDomain = env.getFlag( "net.registrar.multipledomain", flagMultipleDomain );
		if( bLoggingSystem ) log.filewriteln( "registrar: multiple domains: "+(flagMultipleDomain?"on":"off") );

		// look also To: header field
		flagLookTo = env.getFlag( "net.registrar.look.to", flagLookTo );

		// ignore tel subscriber params (e.g. ';user=phone')
		flagIgnoreTelSubsc = env.getFlag( "net.registrar.telsubsc-param.ignore", flagIgnoreTelSubsc );

		flagLookupArry = env.getFlag( "net.registrar.lookup.array", flagLookupArry );

		// remove the old record (also from the database) before adding a new one
		flagRemoveRecordBeforeAdd = env.getFlag( "net.registrar.remove.before.add", flagRemoveRecordBeforeAdd );

		if( env.getFlag( "net.registrar.db.clear", false ) ) {
			clear();
		}
		else if( env.getFlag( "net.registrar.cache.recover", true ) ) {
			recover();
		}

	}

	public static void close() {
		if( dbRegistered != null ) {
			// close the database.
			try {
				dbRegistered.close();
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
			}
		}

		if( keepaliver != null ) {
			keepaliver.toDie();
		}
	}


	////////////////////////////////
	//
	// table/db operations
	//

	public static boolean clear() {
		tblCache.clear();

		boolean resultOfDB = true;
		if( dbRegistered != null ) {
			try {
				dbRegistered.clear(); // delete all records on database.
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
				resultOfDB = false;
			}
		}

		return resultOfDB;
	}

	/**
	 * *If net.registrar.cache.recover=true*
	 * Call first when starting or just after clear cache table.
	 * This tries to recover registered record in database to the cache.
	 */
	public static void recover() {
		if( flagCacheUse && dbRegistered != null ) {
			try {
				tblCache.clear(); // clear cache

				// counts all record to check abundance over cache.
				int nRecord = dbRegistered.getCount();
				if( sizeCache != 0 && sizeCache < nRecord ) {
					// get part of database records.
					dbRegistered.read( tblCache, nRecord-sizeCache, sizeCache );
				}else {
					// get all records from database.
					dbRegistered.readAll( tblCache );
				}

				// review the expiration of the loaded records
				tblCache.reviewExpire();

				if( bLoggingSystem )
					log.filewriteln( "registrar: recovered: "+tblCache.size()+" record(s)." );

			}catch( Exception e ) {
				log.println( "registrar: warning: can not recover because an exception has occurred.", loglevel, 4 );
				log.println( e, loglevel, 8 );
			}
		}
	}

	public static boolean appendRecord( RegisteredRecord in_record ) {
		if( flagRemoveRecordBeforeAdd ) {
			synchronized( Registrar.class ) {
				// Remove old record from the cache and the database
				removeRecord( in_record );
			}
		}else {
			tblCache.remove( in_record ); // Remove old record if exists, because adds new record under same keys
		}

		boolean resultOfTbl = true;
		if( flagCacheUse ) {
			synchronized( Registrar.class ) {
			boolean okToAdd = true;
			if( sizeCache > 0 && tblCache.size() >= sizeCache ) {
				okToAdd = tblCache.removeCacheNotAwake(); // remove 1 not awake record
			}
			if( okToAdd || (flagCacheAddAwake && in_record.bAwake) ) { // always add it if the record should be wake-up
				resultOfTbl = tblCache.add( in_record ); // adds new record
			}
			}
		}else {
			if( flagCacheAddAwake && in_record.bAwake ) { // maintains the keep-alive record on the cache (not the database)
				resultOfTbl = tblCache.add( in_record ); // adds new record
			}
		}

		boolean resultOfDB = true;
		if( dbRegistered != null ) {
			try {
				in_record.encodeParam();
				resultOfDB = dbRegistered.append( in_record );
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
				resultOfDB = false;
			}
		}

		return (resultOfTbl & resultOfDB);
	}

	public static boolean remove( String key_urlAlias, String key_urlOriginal ) {
		RegisteredRecord record = new RegisteredRecord();
		record.urlAlias = adjustUri( key_urlAlias );
		record.urlOriginal = key_urlOriginal;

		boolean result = removeRecord( record );

		if( bLoggingStatus ) {
			StringBuilder sb = new StringBuilder();
			sb.append( "registrar: deleted:" );
			if( !result ) sb.append( "error:" );
			sb.append( " '" );
			if( record.urlAlias != null ) sb.append( record.urlAlias );
			sb.append( "' as '" );
			if( record.urlOriginal != null ) sb.append( record.urlOriginal );
			sb.append( "' (" );
			sb.append( record.rid );
			sb.append( ')' );
			log.filewriteln( sb.toString() );
		}

		return result;
	}

	public static boolean removeRecord( RegisteredRecord in_record ) {

		// remove first on the cache
		tblCache.remove( in_record );

		boolean resultOfDB = true;
		if( dbRegistered != null ) {

			// remove on the database
			try {
				boolean bCorrectRemoved = dbRegistered.remove( in_record );

				// if the record can not remove, try to remove other record that has same ip-address and port of sender.
				if( flagNATenv && !bCorrectRemoved && in_record.apMapped != null ) {
					RegisteredRecord tmp = lookupByUser( in_record.urlAlias );
					if( tmp != null && in_record.apMapped.equals( tmp.apMapped ) ) {
						tblCache.remove( tmp );
						dbRegistered.remove( tmp );
					}
				}

			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
				resultOfDB = false;
			}
		}

		return resultOfDB;
	}

	/**
	 * @param packet only alias ('@' or 'tel:') will be checked in Request-URI or To:
	 */
	public static RegisteredRecord lookup( SIPpacket packet ) {
		RegisteredRecord result = null;

		if( packet.request.indexOf('@') > 0 || packet.request.indexOf("tel:") > 0 ) { // if look-key has address
			result = lookup( packet.request );
		}
		if( result == null && (flagLookTo || flagMultipleDomain) ) {
			result = lookup( packet.header.get("To","to") );
		}

		return result;
	}

	public static RegisteredRecord lookup( String in_userurl ) {
		if( in_userurl != null ) {
			String strLookTo = getUri( in_userurl );
			if( flagMultipleDomain ) {
				// for multiple domains, the key must contain the domain
				if( strLookTo.indexOf('@') > 0 ) {
					return lookupByUser( adjustUri( strLookTo ) );
				}
			}else {
				String sLookKey = null;
				int at = strLookTo.indexOf('@');
				if( at > 0 ) { // look by short user, 'user' of 'user@domain'
					sLookKey = strLookTo.substring( 0, at );
				}else if( strLookTo.indexOf("sip:")<0 && strLookTo.indexOf("tel:")<0 ) {
					sLookKey = "sip:"+strLookTo; // assume this user is 'user' not 'user@domain', and implicit conversation from 'user' to 'sip:user'
				}else {
					// this user is 'sip:user', 'tel:user' or not an address
					sLookKey = strLookTo;
				}
				if( sLookKey != null ) return lookupByUser( adjustUri( sLookKey ) );
			}
		}
		return null;
	}

	public static RegisteredRecord lookupByUser( String key_urlAlias ) {
		RegisteredRecord result = lookupByUserEx( key_urlAlias );
		if( result == null ) {
			// check TEL-URL when SIP-URL is not found
			if( key_urlAlias.startsWith( "sip:" ) && flagTryTELifSIPfail ) {
				key_urlAlias = key_urlAlias.substring( 4 );
				String sUser = key_urlAlias;
				String sDomain = null;
				int at = key_urlAlias.indexOf( '@' );
				if( at > 0 ) {
					sUser = key_urlAlias.substring( 0, at ); // without "sip:"
					sDomain = key_urlAlias.substring( at );  // with '@'
				}
				sUser = StrUtil.remveAllOneOf( sUser, "-.()" ); // remove '-','(',')','.' and expect that it will be a phone number
				StringBuilder sbTelUserUrl = new StringBuilder( 4+sUser.length()+(sDomain!=null?sDomain.length():0) );
				sbTelUserUrl.append( "tel:" );
				sbTelUserUrl.append( sUser );
				if( sDomain != null ) sbTelUserUrl.append( sDomain );
				result = lookupByUserEx( sbTelUserUrl.toString() );
			}
			// check SIP-URL when TEL-URL is not found
			else if( key_urlAlias.startsWith( "tel:" ) && flagTrySIPifTELfail ){
				key_urlAlias = "sip:"+key_urlAlias.substring( 4 );
				result = lookupByUserEx( key_urlAlias );
			}
		}
		return result;
	}

	public static RegisteredRecord lookupByUserEx( String key_urlAlias ) {
		RegisteredRecord result = null;
		if( flagCacheUse ) {
			result = tblCache.lookup( key_urlAlias );
			if( result == null && dbRegistered != null ) {
				try {
					result = dbRegistered.lookup( key_urlAlias );
					if( result != null ) {
						result.decodeParam(); // reorganize result
					}
				}catch( Exception e ) {
					log.println( e, loglevel, 8 );
				}
				if( result != null ) {
					synchronized( Registrar.class ) {
						RegisteredRecord cached = tblCache.lookup( key_urlAlias );
						if( cached != null ) result = cached;
						else caching( result );
					}
				}
			}
		}else { // if not use database cache, just only use the ram table cache
			if( dbRegistered != null ) {
				try {
					result = dbRegistered.lookup( key_urlAlias );
					if( result != null ) {
						result.decodeParam(); // reorganize result
					}
				}catch( Exception e ) {
					log.println( e, loglevel, 8 );
				}
				if( result != null && flagCacheAddAwake && result.bAwake ) { // maintains the keep-alive record on the cache (not the database)
					tblCache.remove( result ); // renew awake contents
					tblCache.add( result );  // adds new record
				}
			}
		}

		if( bLoggingStatus ) {
			StringBuilder sb = new StringBuilder();
			sb.append( "registrar: lookuped: '" );
			sb.append( key_urlAlias );
			sb.append( "' " );
			if( result != null && result.urlOriginal != null ) {
				sb.append( "as '" );
				sb.append( result.urlOriginal );
				sb.append( "' (" );
				sb.append( result.rid );
				sb.append( ')' );
			}
			else {
				sb.append( "is not found." );
			}
			log.filewriteln( sb.toString() );
		}

		return result;
	}

	/**
	 * adds the record into the cache table
	 * if the table size is over the limit size, remove old not-awake member
	 */
	synchronized static void caching( RegisteredRecord record ) {
		boolean okToAdd = true;
		if( sizeCache > 0 && tblCache.size() >= sizeCache ) {
			okToAdd = tblCache.removeCacheNotAwake(); // remove 1 not awake record
		}
		if( okToAdd ) {
			tblCache.add( record );
		}
	}

	public static RegisteredRecord lookupByContact( String in_userurl ) {
		try {
			RegisteredRecord result = null;
			if( flagCacheUse ) {
				RegisteredRecord tmp =  tblCache.lookupByContact(in_userurl);
				if( tmp != null ) return tmp;
				String keyalias = adjustUri( in_userurl );
				tmp = tblCache.lookup( keyalias );
				if( tmp != null && tmp.apMapped.equals(SIPaddrPort.toAddrPort(in_userurl)) ) {
					return tmp;
				}
				if( dbRegistered != null ) {
					
					// Contactヘッダを検索文字列として、データベースを検索
					try {
						tmp = dbRegistered.lookupByContact( in_userurl );
						if( tmp != null ) {
							tmp.decodeParam(); // reorganize result
						}
					}catch( Exception e ) {
						log.println( e, loglevel, 8 );
					}
					if( tmp != null ) {
						caching( tmp );
						return tmp;
					}
					
					// Contactヘッダのフロムアドレスを検索文字列として、データベースを検索
					try {
						tmp = dbRegistered.lookup( keyalias );
						if( tmp != null ) {
							tmp.decodeParam(); // reorganize result
						}
					}catch( Exception e ) {
						log.println( e, loglevel, 8 );
					}
					// Addr:Portが一致している場合のレコードを返す
					if( tmp != null && tmp.apMapped.equals(SIPaddrPort.toAddrPort(in_userurl)) ){
						caching( tmp );
						return tmp;
					}
				}
			}else {
				if( dbRegistered == null ) return null;

				// Contactヘッダを検索文字列として、データベースを検索
				try {
					result = dbRegistered.lookupByContact( in_userurl );
					if( result != null ) {
						result.decodeParam(); // reorganize result
					}
				}catch( Exception e ) {
					log.println( e, loglevel, 8 );
				}
				if( result != null ) {
					if( flagCacheAddAwake && result.bAwake ) { // maintains the keep-alive record on the cache (not the database)
						tblCache.remove( result ); // renew awake contents
						tblCache.add( result );  // adds new record
					}
					return result;
				}

				// Contactヘッダのフロムアドレスを検索文字列として、データベースを検索
				try {
					result = dbRegistered.lookup( adjustUri(in_userurl) );
					if( result != null ) {
						result.decodeParam(); // reorganize result
					}
				}catch( Exception e ) {
					log.println( e, loglevel, 8 );
				}
				// Addr:Portが一致している場合のレコードを返す
				if( result != null && result.apMapped.equals(SIPaddrPort.toAddrPort(in_userurl)) ){
					if( flagCacheAddAwake && result.bAwake ) { // maintains the keep-alive record on the cache (not the database)
						tblCache.remove( result ); // renew awake contents
						tblCache.add( result );  // adds new record
					}
					return result;
				}
			}

			return null;
		}catch( Exception e ) {
			log.println( e, loglevel, 8 );
		}
		return null;
	}


	////////////////////////////////
	//
	// registration
	//

	// RFC3261
	public static SIPpacket updateNEW( SIPpacket in_packet, Envrnmt env, AddrPort ap_registrar, AuthParam authparam ) {
		SIPpacket ret = null;
		try {

			String uToOrig = in_packet.header.get( "To", "to" );
			String urlAlias = adjustUri( getUri( uToOrig ) );
			// 各 Contact を個別に登録する。 Contact: * はエイリアスの登録を削除する。
			String[] ucontact = in_packet.header.getArray( "Contact", "contact" );
			if( ucontact != null && ucontact.length > 0 ) {
				String username = SIPprotocol.getUserName( uToOrig );
				// Expires ヘッダは expires パラメータの無い Contact に適用される (RFC3261)
				long expires = 3600; // Expires ヘッダが無い場合は、1時間とする。
				String uExpires = in_packet.header.get( "Expires", "expires" );
				if( uExpires != null ) try { expires = Long.parseLong( uExpires ); } catch( Exception e ) {}
				String path = in_packet.header.getConcat( "Path", "path" );
				String useragent = in_packet.header.get( "User-Agent", "user-agent" );
				String trustip = in_packet.header.getConcat( "X-Trust-IP", "x-trust-ip" );
				String attribute = env.getStr( "register.record.attribute" );
				// remote requester address(register only)
				String requester = in_packet.apRemote.toString();

				// fixed mapped address:port, if configured
				AddrPort apRouted = null;
				String sAddrPort = env.getStr( "register.contact.addrport" );
				if( sAddrPort != null ) {
					try { apRouted = new SIPaddrPort( sAddrPort ); } catch( Exception e ) {}
				}else if( env.getFlag( "register.contact.remote", false ) ) {
					apRouted = in_packet.apRemote; // auto
				}

				for( int i=0; i<ucontact.length; i++ ) {
					RegisteredRecord record = new RegisteredRecord();
					record.urlAlias = urlAlias;
					// display name of the To header
					record.nameAlias = username;
					record.expires = expires;
					if( !ucontact[i].equals( "*" ) ) {
						record.urlOriginal = SIPprotocol.getUri( ucontact[i] );

						// if exists contact specify expires, modify the expires with the param.
						record.acceptpattern = SIPprotocol.getHeaderParam( ucontact[i] ); // modify at q and expires
						if( record.acceptpattern != null ) {
							String sExpires = SIPprotocol.getParam( record.acceptpattern, "expires" );
							if( sExpires != null ) {
								try{ record.expires = Long.parseLong( sExpires ); }catch( Exception e ) {}
								record.acceptpattern = SIPprotocol.removeParam( record.acceptpattern, "expires" );
							}
							if( record.expires > 0 ) {
								String sQValue = SIPprotocol.getParam( record.acceptpattern, "q" );
								if( sQValue != null ) {
									try {
										int pos = sQValue.indexOf( '.' );
										if( pos >= 0 ) {
											int iQdecimal = 0;
											int iQnatural = 0;
											// only decimals which length <= 3 (multiple 1000)
											if( sQValue.length() - 1 > pos ) {
												iQdecimal = Integer.parseInt( (sQValue+"00").substring( pos+1, pos+4 ) );
											}
											if( pos > 0 ) { // natural
												iQnatural = Integer.parseInt( sQValue.substring( 0, pos ) );
											}
											record.priority = (iQnatural * 1000) + iQdecimal;
										}else {
											record.priority = Integer.parseInt( sQValue ) * 1000;
										}
									}catch( Exception e ) {}
									record.acceptpattern = SIPprotocol.removeParam( record.acceptpattern, "q" );
								}
								record.acceptpattern = record.acceptpattern.trim();
								if( record.acceptpattern.length() > 0 && record.acceptpattern.charAt( 0 ) == ';' ) {
									record.acceptpattern = record.acceptpattern.substring( 1 );
								}
							}
						}

						if( record.expires == 0 ) {
							// replace
							boolean result_dr = removeRecord( record );
							if( bLoggingStatus ) {
								StringBuilder sb = new StringBuilder();
								sb.append( "registrar: deleted:" );
								if( !result_dr ) sb.append( "error:" );
								sb.append( " '" );
								sb.append( record.urlAlias );
								sb.append( "' as '" );
								sb.append( record.urlOriginal );
								sb.append( "' (" );
								sb.append( record.rid );
								sb.append( ')' );
								log.filewriteln( sb.toString() );
							}
						}else {
							record.apRegistrar = ap_registrar;
							record.authparam = authparam;
							record.pathlist = path;
							record.useragent = useragent;
							record.attribute = attribute;
							record.requester = requester;
							if( trustip != null ) record.setTrustIP(trustip);

							// Contact: "Name" sip:U@H;param1=xxx;param2=yyy
							record.nameOriginal = SIPprotocol.getUserName( ucontact[i] );
							record.param = SIPprotocol.getUriParam( ucontact[i] );
							String transport_uri = SIPprotocol.getParam( record.param,"transport" );
							if( transport_uri != null ) {
								record.transport = transport_uri.toUpperCase();
								if( flagFollowRFC7118WssWs && record.transport.equals( "WS" ) && in_packet.transport.toUpperCase().equals( "WSS" ) ) {
									// transport=WS over a WSS connection is treated as WSS (RFC7118)
									record.transport = "WSS";
								}
							}else {
								// if not exists contact specify transport, modify param of the transport.
								// Contact: <sip:U@H:5060>;transport=UDP
								String transport_param = SIPprotocol.getParam( record.acceptpattern, "transport" );
								if( transport_param != null ) {
									record.transport = transport_param.toUpperCase();
									if( flagFollowRFC7118WssWs && record.transport.equals( "WS" ) && in_packet.transport.toUpperCase().equals( "WSS" ) ) {
										// transport=WS over a WSS connection is treated as WSS (RFC7118)
										record.transport = "WSS";
									}
								}else {
									// use packet transport
									record.transport = in_packet.transport.toUpperCase();
								}
							}
							if( apRouted != null ) {
								record.apMapped = apRouted;
							}else {
								// mapped address:port gotten at Contact header first.
								record.apMapped = SIPaddrPort.toAddrPort( record.urlOriginal );

								if( listener.util.isLocalHost( record.apMapped, listener ) ) {
									log.println( "registrar: error: Contact address is pointing to the server.", loglevel, 2 );
									continue;
								}

								// nat adjust
								if( (in_packet.bFromBehindNAT && env.getFlag( "register.contact.adjust.nat", true )) || env.getFlag( "register.contact.adjust", false ) ) {
									if( record.apMapped.equals( SIPaddrPort.toAddrPort( in_packet.header.get( "Contact", "contact" ) ) ) ) {
										// apContact is the contact destination, this can be the source of the packet for that destination.
										if( !record.apMapped.isGlobalAddress() ) {
											// the destination is private, the packet will NOT reach there, so change the destination to its source.
											record.apMapped = in_packet.apRemote;
										}else {
											// the destination is global address, the destination can also be the packet arrived in behind NAT.
											record.apMapped = in_packet.apContact;
										}
										record.bAwake = in_packet.bFromBehindNAT;
									}else if( record.apMapped.equals( in_packet.apSentBy ) ) {
										// this record address is equal to the sent-by param in the received packet
										record.apMapped = in_packet.apResponsable;
									}
								}

								// local contact: replace by the packet source
								if( Util.isLocalHost( record.apMapped.getInetAddr() ) ) {
									// local contact, if the packet from local, replace the contact by packet source address
									if( Util.isLocalHost( in_packet.apRemote.getInetAddr() )
											|| (record.apMapped.isGlobalAddress() && !in_packet.apRemote.isGlobalAddress()) ) {
										record.apMapped = new AddrPort( in_packet.apRemote.szAddr, in_packet.apRemote.inetAddr, record.apMapped.port ); // replace with port of contact
									}
								}else if( !record.apMapped.isGlobalAddress() && in_packet.apRemote.isGlobalAddress() ) {
									// the destination is private, the packet from global cannot reach there
									if( !record.apMapped.isGlobalAddress() ) {
										if( bLoggingWarning ) {
											StringBuilder sb = new StringBuilder();
											sb.append( "registrar: : warning: '" );
											sb.append( record.urlOriginal );
											sb.append( "' is in far-end-NAT and can not be reached." );
											log.filewriteln( sb.toString() );
										}
										continue;
									}
									record.bAwake = true;
								}
							}
							record.bAwake = env.getFlag( "register.keep-alive", record.bAwake );
							if( !record.bAwake ) {
								record.bAwake = env.getFlag( "register.contact.nat", record.bAwake ); // nat-mode
							}

							boolean result_ur = appendRecord( record );

							if( bLoggingStatus ) {
								StringBuilder sb = new StringBuilder();
								sb.append( "registrar: registed(" );
								sb.append( record.expires );
								sb.append( "):" );
								if( !result_ur ) sb.append( "error:" );
								sb.append( " '" );
								sb.append( record.urlAlias );
								sb.append( "' as '" );
								sb.append( record.urlOriginal );
								sb.append( " at " );
								sb.append( record.apMapped.toString() );
								sb.append( '(' );
								sb.append( record.transport );
								if( record.bAwake ) sb.append( "/NAT" );
								if( record.pathlist != null ) {
									String path0 = record.pathlist;
									int idx = path0.indexOf( ',' );
									if( idx > 0 ) path0 = path0.substring( 0, idx );
									sb.append( " path=" );
									sb.append( path0 );
								}
								sb.append( ")' (" );
								sb.append( record.rid );
								sb.append( ')' );
								log.filewriteln( sb.toString() );
							}

						}

					}else {
						// replace
						boolean result_dr = removeRecord( record );
						if( bLoggingStatus ) {
							StringBuilder sb = new StringBuilder();
							sb.append( "registrar: deleted:" );
							if( !result_dr ) sb.append( "error:" );
							sb.append( " '" );
							sb.append( record.urlAlias );
							sb.append( "' (" );
							sb.append( record.rid );
							sb.append( ')' );
							log.filewriteln( sb.toString() );
						}
					}
				}
			} else if( ucontact != null && ucontact.length > 0 ) { //単独の処理
				String uContact = ucontact[0]; //コンタクト文の処理

				RegisteredRecord record = new RegisteredRecord();
				record.urlAlias = urlAlias;
				if( !uContact.equals( "*" ) ) {
					record.urlOriginal = SIPprotocol.getUri( uContact );
					record.acceptpattern = SIPprotocol.getHeaderParam( uContact );
					long expires = -1;
					// expires: the Expires header if present, else 3600
					if( expires < 0 ) {
						String uExpires = in_packet.header.get( "Expires", "expires" );
						if( uExpires != null ) {
							try { expires = Long.parseLong( uExpires ); }catch( Exception e ) {}
						}
					}
					if( expires >= 0 ) {
						record.expires = expires; // might be 0 (delete)
					}else {
						record.expires = 3600; // if no expires, default is one hour.
					}

					// set the display name only when not deleting
					if( record.expires > 0 ) {
						record.nameAlias = SIPprotocol.getUserName( uToOrig );
					}
				}else {
					// replace
					boolean result_dr = removeRecord( record );
					if( bLoggingStatus ) {
						StringBuilder sb = new StringBuilder();
						sb.append( "registrar: deleted:" );
						if( !result_dr ) sb.append( "error:" );
						sb.append( " '" );
						sb.append( record.urlAlias );
						sb.append( "' (" );
						sb.append( record.rid );
						sb.append( ')' );
						log.filewriteln( sb.toString() );
					}
				}

			} //if 単独の処理

			int rcode = 200;

			ret = in_packet.composeResponse( rcode, null, null );

			// when finished, respond
			if( rcode == 200 ) {
				String[] contactor = composeContactHeader( urlAlias ); //現在登録されているすべての contact
				if( contactor != null ) {
					ret.header.add( "Contact", "contact", contactor );
					if( contactor.length == 1 ) {
						ret.header.add( "Expires", "expires", SIPprotocol.getParam( contactor[0], "expires" ) );
					}
				}
				// rfc3261 it might be a good idea to include a Date header field(set current time)
				ret.header.add( "Date", "date", StrDate.dateRFC1123() );
			}
		} catch( Exception e ) {
			try {
				log.println( e, loglevel, 8 );
				ret = in_packet.composeResponse( 403, null, null );
			} catch( Exception e1 ) {
				ret = null;
			}
		}
		return ret;
	}

	// RFC3261: Register and Behaviour)
	public static SIPpacket update( SIPpacket in_packet, Envrnmt env, AddrPort ap_registrar, AuthParam authparam ) {
		SIPpacket ret = null;
		try {
			RegisteredRecord record = new RegisteredRecord();

			record.analyzePacket( in_packet );
			record.apRegistrar = ap_registrar;

			record.attribute = env.getStr( "register.record.attribute" );

			// Path header
			String []ps = in_packet.header.getArray( "Path", "path" );
			if( ps != null ) {
				StringBuilder buf = new StringBuilder( 120 );
				int lastidx = ps.length - 1;
				for( int i = 0; i < lastidx ; i++ ) {
					buf.append( ps[i] );
					buf.append( ',' );
				}
				buf.append( ps[lastidx] );
				record.pathlist = buf.toString();
			}

			// authorization
			record.authparam = authparam;

			// To: field
			String uTo = in_packet.header.get( "To", "to" );
			record.nameAlias = SIPprotocol.getUserName( uTo );
			record.urlAlias = getUri( uTo );
			// User-Agent field
			record.useragent = in_packet.header.get( "User-Agent", "user-agent" );

			// remote requester address(register only)
			record.requester = in_packet.apRemote.toString();

			// X-Trust-IP field
			String trustip = in_packet.header.getConcat( "X-Trust-IP", "x-trust-ip" );
			if( trustip != null )
				record.setTrustIP(trustip);
			
			int rcode = 200;
			if( record.expires < 0 ) record.expires = 3600;
			if( record.urlOriginal != null ) {
				// mapped address:port is the address of next hop.
				//   it will use to be sent to the address:port.

				// it is the option to fix the mapped address:port.
				String sAddrPort = env.getStr( "register.contact.addrport" );
				if( sAddrPort != null ) {
					try { record.apMapped = new SIPaddrPort( sAddrPort ); } catch( Exception e ) {}
				}
				if( env.getFlag( "register.contact.remote", false ) ) {
					record.apMapped = in_packet.apRemote; // auto
				}

				if( record.apMapped == null ) {
					// mapped address:port gotten at Contact header first.
					record.apMapped = SIPaddrPort.toAddrPort( record.urlOriginal );
					if( record.apMapped == null ) {
						// no address found in the contact: use the packet source. last chance.
						record.apMapped = in_packet.apRemote;
					}

					if( listener.util.isLocalHost( record.apMapped, listener ) ) {
						log.println( "registrar: error: Contact address is pointing to the server.", loglevel, 2 );
						rcode = 400;
						return in_packet.composeResponse( rcode, null, null );
					}

					boolean bGlobalAddress = record.apMapped.isGlobalAddress();

					// nat adjust
					if( (in_packet.bFromBehindNAT && env.getFlag( "register.contact.adjust.nat", true )) || env.getFlag( "register.contact.adjust", false ) ) {
						if( record.apMapped.equals( SIPaddrPort.toAddrPort( in_packet.header.get( "Contact", "contact" ) ) ) ) {
							// apContact is the contact destination, this can be the source of the packet for that destination.
							if( !record.apMapped.isGlobalAddress() ) {
								// the destination is private, the packet will NOT reach there, so change the destination to its source.
								record.apMapped = in_packet.apRemote;
							}else {
								// the destination is global address, the destination can also be the packet arrived in behind NAT.
								record.apMapped = in_packet.apContact;
							}
							record.bAwake = in_packet.bFromBehindNAT;
						}else if( record.apMapped.equals( in_packet.apSentBy ) ) {
							// this record address is equal to the sent-by param in the received packet
							record.apMapped = in_packet.apResponsable;
						}
					}

					if( Util.isLocalHost( record.apMapped.getInetAddr() ) ) {
						// local contact, if the packet from local, replace the contact by packet source address
						if( Util.isLocalHost( in_packet.apRemote.getInetAddr() )
								|| (record.apMapped.isGlobalAddress() && !in_packet.apRemote.isGlobalAddress()) ) {
							record.apMapped = new AddrPort( in_packet.apRemote.szAddr, in_packet.apRemote.inetAddr, record.apMapped.port ); // replace with port of contact
						}
					}else if( !bGlobalAddress && in_packet.apRemote.isGlobalAddress() ) {
						// the destination is private, the packet from global cannot reach there
						if( !record.apMapped.isGlobalAddress() ) {
							if( bLoggingWarning ) {
								StringBuilder sb = new StringBuilder();
								sb.append( "registrar: : warning: '" );
								sb.append( record.urlOriginal );
								sb.append( "' is in far-end-NAT and can not be reached." );
								log.filewriteln( sb.toString() );
							}
							rcode = 403; // FORBIDDEN
							return in_packet.composeResponse( rcode, null, null );
						}
						record.bAwake = true;
					}
				}

				record.bAwake = env.getFlag( "register.keep-alive", record.bAwake );
				if( !record.bAwake ) {
					record.bAwake = env.getFlag( "register.contact.nat", record.bAwake ); // nat-mode
				}

			}

			String enbl_alias = in_packet.header.get( "Contact", "contact" );
			if( enbl_alias != null ) {
				if( env.getFlag( "net.registrar.usealias.username", true ) ) {
					boolean resultOfUpdate = update( record );
					if( !resultOfUpdate ) rcode = 403/*FORBIDDEN*/;
				}

				if( env.getFlag( "net.registrar.useoriginal.username", false ) &&
						record.urlOriginal != null ) {
					int pos = record.urlOriginal.indexOf( '@' );
					if( pos > 0 ) {
						// register also under the user part of the contact
						RegisteredRecord record_alt = (RegisteredRecord)record.clone();
						record_alt.urlAlias = record_alt.urlOriginal.substring( 0, pos );
						boolean resultOfUpdate = update( record_alt );
						if( !resultOfUpdate ) rcode = 403/*FORBIDDEN*/;
						record = record_alt;
					}
				}
			}

			ret = in_packet.composeResponse( rcode, null, null );

			// when finished, respond
			if( rcode == 200 ) {
				ret.header.add( "Contact", "contact", composeContactHeader( record ) );
				ret.header.add( "Expires", "expires", Long.toString( record.expires ) );
				// rfc3261 it might be a good idea to include a Date header field(set current time)
				ret.header.add( "Date", "date", StrDate.dateRFC1123() );

				// for PushNotification
				if( env.getFlag( "pn.sip.register", true ) && ((SIPsvListener)listener).mgrPushNotification!=null ) {
					((SIPsvListener)listener).mgrPushNotification.addDeviceRecord( record, env );
				}

				if( record.expires > 0 ) {
					tblWait4Reg.wakeup( record );
				}

			}
		} catch( Exception e ) {
			try {
				log.println( e, loglevel, 8 );
				ret = in_packet.composeResponse( 403, null, null );
			} catch( Exception e1 ) {
				ret = null;
			}
		}
		return ret;
	}

	public static boolean update( String key_urlAlias, String new_urlOriginal ) {
		return update( key_urlAlias, new_urlOriginal, 3600, 1000 ); // expires=3600, priority=1000
	}
	public static boolean update( String key_urlAlias, String new_urlOriginal, long new_expires, int priority ) {
		return update( new RegisteredRecord( key_urlAlias, new_urlOriginal, new_expires, priority ) );
	}
	public static boolean update( String key_urlAlias, String new_urlOriginal,
			String new_nameAlias, String new_nameOriginal, String new_param, long new_expires, int priority ) {
		return update( new RegisteredRecord( key_urlAlias, new_urlOriginal,
				new_nameAlias, new_nameOriginal, new_param, new_expires, priority ) );
	}
	public static boolean update( RegisteredRecord in_record ) {
		boolean result = true;
		in_record.urlAlias = adjustUri( in_record.urlAlias );
		if( in_record.expires > 0
				&& in_record.urlAlias != null && in_record.urlAlias.length() > 0
				&& in_record.urlOriginal != null && in_record.urlOriginal.length() > 0
				&& !in_record.urlOriginal.equals( "*" ) ) {
			appendRecord( in_record );
		}else if( in_record.expires == 0 ) {
			removeRecord( in_record );
		}else {
			result = false;
		}

		if( bLoggingStatus ) {
			StringBuilder sb = new StringBuilder();
			sb.append( "registrar: " );
			if( in_record.expires > 0 ) {
				sb.append( "registed(" );
				sb.append( in_record.expires );
				sb.append( "):" );
			}else if( in_record.expires == 0 ) {
				sb.append( "deleted:" );
			}
			if( !result ) sb.append( "error:" );
			sb.append( " '" );
			if( in_record.urlAlias != null ) sb.append( in_record.urlAlias );
			sb.append( "' as '" );
			if( in_record.urlOriginal != null ) {
				sb.append( in_record.urlOriginal );
				sb.append( " at " );
				sb.append( in_record.apMapped.toString() );
				sb.append( '(' );
				sb.append( in_record.transport );
				if( in_record.bAwake ) sb.append( "/NAT" );
				sb.append( ')' );
			}
			if( in_record.pathlist != null ) {
				String path0 = in_record.pathlist;
				int idx = path0.indexOf( ',' );
				if( idx > 0 ) path0 = path0.substring( 0, idx );
				sb.append( " path=" );
				sb.append( path0 );
			}
			sb.append( "' (" );
			sb.append( in_record.rid );
			sb.append( ')' );
			log.filewriteln( sb.toString() );
		}

		return result;
	}
	public static String adjustUri( String key_urlAlias ) {
		if( flagMultipleDomain ) {
			// if key_urlAlias contains domain and the domain contains the server port, drop the port
			int idxport = SIPprotocol.indexOfPort( key_urlAlias );
			if( idxport > 0 ) {
				try {
					int port = Integer.parseInt( key_urlAlias.substring( idxport+1 ) );
					if( port == portSv ) key_urlAlias = key_urlAlias.substring( 0, idxport );
				}catch( Exception e ) {}
			}
			if( key_urlAlias.startsWith("tel:" ) ) {
				// if domain exists, can not remove it
				int at_pos = key_urlAlias.indexOf('@');
				if( at_pos > 0 ) {
					String sUser = key_urlAlias.substring( 0, at_pos );
					String sDomain = key_urlAlias.substring( at_pos );
					sUser = StrUtil.remveAllOneOf( sUser, "-.()" ); // remove '-','(',')','.' and expect that it will be a phone number
					key_urlAlias = sUser + sDomain;
				}
				// unificate to SIP-URL
				if( flagAlwaysSIPURL ) key_urlAlias = "sip:" + key_urlAlias.substring(4);
			}
		}else {
			// for this domain, must drop texts after '@'
			int pos = key_urlAlias.indexOf('@');
			if( pos > 0 ) key_urlAlias = key_urlAlias.substring( 0, pos );
			if( key_urlAlias.startsWith("tel:" ) ) {
				key_urlAlias = StrUtil.remveAllOneOf( key_urlAlias, "-.()" ); // remove '-','(',')','.' and expect that it will be a phone number
				// unificate to SIP-URL
				if( flagAlwaysSIPURL ) key_urlAlias = "sip:" + key_urlAlias.substring(4);
			}
		}
		return key_urlAlias;
	}


	////////////////////////////////
	//
	// get record count
	//

	public static int getSize() {
		if( dbRegistered != null ) {
			try {
				return dbRegistered.getCount();
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
			}
		}

		return tblCache.size();
	}


	////////////////////////////////
	//
	// export
	//
	public static String makeList( boolean bForCache, boolean brief ) {
		Vector vec = null;
		if( bForCache || dbRegistered == null ) {
			vec = tblCache;
		}else {
			vec = new Vector();
			try {
				dbRegistered.readAll( vec );
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
				vec = tblCache;
			}
		}

		Enumeration enm = vec.elements();
		StringBuilder buf = new StringBuilder();
		int count = 0;
		long expires;
		long timeNow = System.currentTimeMillis();
		if( vec == tblCache ) buf.append( "# from cache table\n" ); else buf.append( "# from registered-DB\n" );
		while( enm.hasMoreElements() ) {
			RegisteredRecord record = (RegisteredRecord) enm.nextElement();
			record.decodeParam();

			// make only not expired list
			if( timeNow < (record.timeUpdate + record.expires*1000 ) ) {
				count++;

				buf.append( record.rid );
				buf.append( ',' );
				buf.append( record.urlAlias );
				buf.append( ',' );
				buf.append( record.urlOriginal );
				buf.append( ',' );
				if( !brief ) {
					buf.append( record.expires );
					buf.append( ',' );
					buf.append( StrDate.dateStamp( record.timeUpdate ) );
					buf.append( ',' );
					// remaining seconds
					expires = record.timeUpdate/1000 + record.expires - timeNow/1000;
					buf.append( expires );
					buf.append( ',' );
				}else {
					buf.append( ' ' );
					buf.append( record.apMapped.toString() );
					buf.append( ", " );
				}

				if( record.bAwake ) {
					buf.append( "aw-on" );
				}else {
					buf.append( "aw-off" );
				}
				buf.append( ',' );
				// SIP/UDP
				if( record.transport != null ) {
					buf.append( record.transport );
				}else {
					buf.append( '-' );
				}
				buf.append( ',' );
				if( record.pathlist != null ) {
					String path0 = record.pathlist;
					int idx = path0.indexOf( ',' );
					if( idx > 0 ) path0 = path0.substring( 0, idx );
					buf.append( path0 );
				}

				buf.append( '\n' );
			}
		}
		buf.append( "total are " );
		buf.append( count );
		buf.append( " record(s)" );
		buf.append( '\n' );

		return buf.toString();
	}


	////////////////////////////////
	//
	// attribute
	//
	public static RegisteredDB getRegisteredDB() {
		return dbRegistered;
	}
	public static boolean isMultipleDomainMode() {
		return flagMultipleDomain;
	}


	////////////////////////////////
	//
	// utility
	//
	static String[] composeContactHeader( RegisteredRecord record ) {
		if( record != null ) return composeContactHeader( record.urlAlias );
		else return null;
	}
	static String[] composeContactHeader( String key_urlAlias ) {
		if( key_urlAlias != null ) {
			RegisteredRecord []records = lookupArry( key_urlAlias, false );
			if( records != null && records.length > 0 ) {
				String []result = new String[records.length];
				int c = records.length;
				long timeNow = System.currentTimeMillis();
				StringBuilder sb = null;
				for( int i = 0; i < c; i++ ) {
					RegisteredRecord record = records[i];

					if( record != null && record.urlOriginal != null && record.urlOriginal.length() > 0 ) {

						// Contact: "Nickname" <SIP URL>;expires=xxx;q=x.xxx
						sb = new StringBuilder(100);
						if( record.nameOriginal != null && record.nameOriginal.length() > 0 ) {
							sb.append( '\"' ); sb.append( record.nameOriginal ); sb.append( '\"' ); sb.append( ' ' );
						}
						sb.append( '<' ); sb.append( record.urlOriginal );

						// uri params go inside the brackets
						if( record.param != null && record.param.length() > 0 ) {
							sb.append( ';' ); sb.append( record.param );
						}
						sb.append( '>' );

						// expires
						if( record.acceptpattern == null || StrUtil.indexOfIgnoreCase( record.acceptpattern, "expires=" ) < 0 ) {
							long lifeTime = record.expires - ( timeNow-record.timeUpdate/*[msec]*/ )/1000;
							if( lifeTime <= 0 ) lifeTime = 0;
							sb.append( ";expires=" ); sb.append( lifeTime );
						}
						// priority(q)
						if( record.acceptpattern == null || StrUtil.indexOfIgnoreCase( record.acceptpattern, "q=" ) < 0 ) {
							sb.append( ";q=" ); sb.append( record.getQvalue() );
						}

						if( record.acceptpattern != null && record.acceptpattern.length() > 0 ) {
							// removes internal parameters (starting with ';__')
							String acceptpattern = record.acceptpattern;
							int findex = acceptpattern.indexOf(";__");
							if( findex >= 0 ) acceptpattern = acceptpattern.substring( 0, findex );
							if( acceptpattern.length() > 0 ) {
								sb.append( ';' );
								sb.append( acceptpattern );
							}
						}

						result[i] = sb.toString();
					}
				}
				return result;
			}
		}
		return null;
	}
	static String getUri( String in_uri ){
		// depends on net.registrar.telsubsc-param.ignore
		String uri = SIPprotocol.getUri( in_uri );
		if( flagIgnoreTelSubsc ) uri = SIPprotocol.removeSubscriberParam( uri );
		return uri.toLowerCase();
	}


	////////////////////////
	//
	// lookup
	//
	public static RegisteredRecord[] lookupArry( String in_userurl, boolean flagDecodeParam ) {
		if( in_userurl != null ) {
			if( flagMultipleDomain ) {
				String strLookTo = getUri( in_userurl ); // unification and lowercase
				// for multiple domains, the key must contain "@"
				if( strLookTo.indexOf('@') > 0 ) return lookupByUserArry( adjustUri( strLookTo ), flagDecodeParam );
			}else {
				String sLookKey = null;
				if( in_userurl.indexOf('@') >= 0 ) { // look by short user, 'user' of 'user@domain'
					String strLookTo = getUri( in_userurl ); // unification and lowercase
					int at = strLookTo.indexOf('@');
					if( at > 0 ) { // '@' exists and the user part is not empty
						String sDomain = strLookTo.substring( at+1 );
						if( listener.util.isLocalHost( sDomain, listener ) ) {
							// look by short user
							sLookKey = strLookTo.substring( 0, at );
						}
					}
				}else if( in_userurl.indexOf("sip:")<0 && in_userurl.indexOf("tel:")<0 ) {
					// implicit conversation from 'user' to 'sip:user'
					sLookKey = "sip:"+in_userurl; // assume this user is 'user' not 'user@domain'
				}else {
					// this user is 'sip:user', 'tel:user' or not an address
					sLookKey = in_userurl;
				}
				if( sLookKey != null ) {
					return lookupByUserArry( adjustUri( sLookKey ), flagDecodeParam );
				}
			}
		}
		return null;
	}

	public static RegisteredRecord[] lookupByUserArry( String key_urlAlias, boolean bDecodeParam ) {
		RegisteredRecord []result = null; // fail-safe
		if( flagLookupArry && dbRegistered != null ) {
			try {
				result = dbRegistered.lookupArry( key_urlAlias );
			}catch( Exception e ) {
				log.println( e, loglevel, 8 );
			}
			if( bDecodeParam && result != null ) {
				for( int i = result.length-1; i >= 0; i-- ) {
					result[i].decodeParam(); // reorganize result
				}
			}
		}else {
			RegisteredRecord tmp = lookupByUser( key_urlAlias );
			if( tmp != null ) {
				result = new RegisteredRecord[1];
				result[0] = tmp;
			}
		}

		return result;
	}


	////////////////////////////////
	//
	// Waiting table for registration, returns the waiting-request-key
	//

	public static WaitingRequestRecord putWait4Register( String sByeXcallid, SIPpacket in_pkt, long lifeTime ) throws Exception {
		return tblWait4Reg.putRequest( sByeXcallid, in_pkt, lifeTime );
	}


	////////////////////////////////
	//
	// listing
	//

	public static String listWaitingTable() {
		return tblWait4Reg.makelist();
	}


	////////////////////////////////
	//
	// cancellation
	//

	public static SIPpacket cancelWaitingRequest( KeyStat ks ) {
		return tblWait4Reg.cancelRequest( ks );
	}


	////////////////////////////////
	//
	// object
	//

	public static RegisteredTable getCacheTable() {
		return tblCache;
	}
	public static RegisteredDB getDatabasePlugin() {
		return dbRegistered;
	}


	////////////////////////////////
	//
	// enabler
	//
	public static void setFlagCacheAddAwake( boolean flagCacheAddAwake ) {
		Registrar.flagCacheAddAwake = flagCacheAddAwake;
	}

}
