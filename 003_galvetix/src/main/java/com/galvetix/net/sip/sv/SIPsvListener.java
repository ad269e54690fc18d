package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.PacketEx;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.Authorization;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNclient;
import com.galvetix.net.stun.STUNexception;
import com.galvetix.str.StrDate;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * SIP Server Listener
 */
public class SIPsvListener extends SIPlistener
{	
	/** default path name of log-directory */
	public static final String DEFAULT_PATH_LOG = "log";	
	/** default file name of session-log */
	public static final String DEFAULT_FNAME_LOG_SESSION = "session";
	
	/** default file name of host-table */
	public static final String DEFAULT_FNAME_HOST_TABLE = "/etc/hosts";

	/** default file name of dial-plan-table */
	public static final String DEFAULT_FNAME_DIAL_PLAN 	= "etc/dialplan.tbl";
	
	/** default plugins package set into 'mng.plugins.pkg' when it is not given */
	public static final String PLUGIN_PKG_MANAGEMENT	= "com.galvetix.net.sip.sv.management.plugins";
	
	/** code of everything is a success */
	public static final int SC_SUCCESS 					= 0;

	/** environment-variables */
	public Envrnmt  env 		= null;

	/** log for the session */
	public Logging  logSession = null;

	/** rule table for the proxy */
	public RuleTable ruletbl   = null;

	/** dispatcher */
	public Dispatcher dispatcher = null;

	/** method of authentication, always create this instance */
	public Authorization auth = null;
	
	/**
	 * if set it true, the public address in the 'received' parameter of Via is cached by the STUN client
	 */
	boolean bAdjustIfReceived = true;

	/** doubleness enabled */
	boolean bDoubleness = false;
	
	/** address and port to send 'doubleness' packet */
	AddrPort apDoublenessSv = null;
	
	/** address and port on local point for 'doubleness' */
	AddrPort apDoublenessIF = null;

	/**
	 * 100-response enabled for any request
	 */
	boolean bResponse100All = true;
	
	/**
	 * CONSTRUCTOR
	 *
	 * @param env		current set of environment-variables.
	 * @param log		log-file
	 *
	 * @exception Exception if specified port numbers can not be open.
	 */
	public SIPsvListener(Envrnmt env, Logging log) throws Exception
	{
		this.env 	= env;
		this.log 	= log;

		//build productInfo if necessary
		if( ProductInfo.getProductName().length() == 0)
			SvInfo.set();
		
		//set to default locale
		Locale.setDefault(Locale.US);

		// Must run before the first log.println, because it creates loglevel and also sets
		// bDoubleness and apDoublenessSv, which are read further down.
		updateEnvironment();

		log.println("listener: start at "+(new Date(System.currentTimeMillis())), loglevel, 1);
		
		// remove default IPv6-socket shift
		System.setProperty( "java.net.preferIPv4Stack", "true");
		
		// get binding interface address
		String ifName = env.getStr("net.bind.interface");
		if( ifName != null)
		{
			try
			{
				PacketEx.setBindAddress( InetAddress.getByName( ifName));
			}
			catch(Exception e)
			{
				log.println("listener: warning: can not resolve bind interface '"+ifName+"'.", loglevel, 4);
			}
		}

		// open socket on the given port
		int local_port = env.getInt("net.sip.port.local", 5060);
		try
		{
			openSocket( local_port);
			// The timeout makes receive() return every interval (1000 ms by default), so run() can
			// re-check isRunning() and the deathbed condition even when no packets arrive.
			socket.setSoTimeout( env.getInt("net.sip.timeout", 1000));	//wake up every 1sec by default
		}
		catch(Exception e)
		{
			log.println("listener: error: can not open port="+local_port+".", loglevel, 2);
			throw e;
		}
		try
		{
			socket.setTrafficClass( env.getHex("net.sip.tos", 0x04));
		}
		catch(Exception e)
		{
			// If the configured TOS value is rejected, fall back to 0x04, and only log a failure
			// of that fallback.
			try
			{
				socket.setTrafficClass( 0x04);
			}
			catch( Exception e2){log.print(e2, loglevel, 8);}
		}
		
		//open log-file
		String sd = env.getFilePath("path.work", "file.log.directory", DEFAULT_PATH_LOG);
		if( sd == null || sd.length() == 0)
			sd = DEFAULT_PATH_LOG;
		String sf = env.getStr("file.log.session", DEFAULT_FNAME_LOG_SESSION);
		if( sf == null || sf.length() == 0)
			sf = DEFAULT_FNAME_LOG_SESSION;
		try
		{
			logSession = new Logging(sd, sf, true);
			log.println("listener: open session-log '"+logSession.getCurrentFileName()+"'.", loglevel, 1);
		}
		catch(Exception e)
		{
			log.println("listener: warning: can not open session-log.", loglevel, 4);
			// An empty Logging keeps logSession non-null, so callers never need a null check.
			logSession = new Logging();	//no session log
		}

		//loadup hostnames
		String fhost = env.getFilePath("path.work", "file.hosts.table", DEFAULT_FNAME_HOST_TABLE);
		if( fhost == null || fhost.length() == 0)
			fhost = DEFAULT_FNAME_HOST_TABLE;
		AddressCommon.setHosttable(fhost);
		
		//loadup packet-filter tables
		Util.init(env);

		//load up proxy dial-plan
		String sfile = env.getFilePath("path.work", "file.dialplan.table", DEFAULT_FNAME_DIAL_PLAN);
		if( sfile == null || sfile.length() == 0)
			sfile = DEFAULT_FNAME_DIAL_PLAN;
		try
		{
			ruletbl = new RuleTable(sfile);
			log.println("listener: open dial-plan '"+sfile+"'.", loglevel, 1);
		}
		catch( Exception e)
		{
			log.println("listener: warning: can not open dial-plan'"+sfile+"'.", loglevel, 4);
			// ruletbl stays null when the dial-plan cannot be loaded, and the listener starts
			// anyway.
			ruletbl = null;
		}

		if( loglevel.Require( 1))
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("listener: hostname=");
			sb.append(AddressCommon.nameLocal);
			sb.append("  listen-port=");
			sb.append(getLocalPort());
			sb.append("  feel=happy");

			sb.append("\nlistener: interface={ ");
			sb.append(Util.ifList(this));
			sb.append(" }\n");


			// apDoublenessSv is non-null here, because updateEnvironment() clears bDoubleness
			// whenever building the address fails.
			if( bDoubleness)
				sb.append("listener: doubleness="+apDoublenessSv.toString());
			
			log.println(sb.toString(), loglevel, 1);
		}

		//initialize the registrar
		Registrar.init( this, portListen, env, log);
	
		dispatcher= new Dispatcher(this);
		
		auth = new Authorization(env, log);
	}

	public void updateEnvironment() throws Exception
	{
		//set log-level for console and file
		loglevel = new LogLevel( 
			env.getInt( "net.listener.loglevel.console", 0)
			, env.getInt( "net.listener.loglevel.file", 15)
			);

		// The current limit is kept when the key is absent.
		limitSession = env.getInt("net.session.limit", limitSession);
		
		// Writing the default back into env lets later readers of 'mng.plugins.pkg' see it.
		if( env.getStr( "mng.plugins.pkg") == null)
			env.setStr( "mng.plugins.pkg", PLUGIN_PKG_MANAGEMENT);
		
		// These SIPpacket fields are static, so the setting applies to every packet in the
		// process. A missing key keeps the current value.
		SIPpacket.bResponsePort = env.getFlag( "net.sip.responseport", SIPpacket.bResponsePort);
	
		//this sets the 'rport' parameter in the first 'Via' field of packet
		SIPpacket.bAddRport = env.getFlag( "net.sip.addrport", SIPpacket.bAddRport);

		//packet behavior when host part of Contact is invalid for connection
		SIPpacket.modeInvalidContactBehavior = env.getInt( "net.sip.invalid.contact", SIPpacket.modeInvalidContactBehavior);
		SIPpacket.bReceivedForLocalhost = env.getFlag( "net.sip.addreceivedforlocalhost", SIPpacket.bReceivedForLocalhost);

		//method to send response-packet when source port is from same IP-behind NAT
		SIPpacket.bResponsePortFromSameBehindNAT = env.getFlag( "net.sip.responseport.samebehindnat", SIPpacket.bResponsePortFromSameBehindNAT);

		//use the 'received' parameter of Via to learn the public address
		bAdjustIfReceived = env.getFlag( "net.sip.adjustif", true);

		bDoubleness = env.getFlag( "net.sip.doubleness.use", false);
		// Reset on every call, so turning doubleness off, or a bad server address, leaves no stale
		// addresses behind.
		apDoublenessSv = null;
		apDoublenessIF = null;
		if( bDoubleness)
		{
			try
			{
				apDoublenessSv = new SIPaddrPort( env.getStr( "net.sip.doubleness.server"));
				apDoublenessIF = Util.getLocalInterface( apDoublenessSv.inetaddr,
					env.getInt("net.sip.port.local", 5060));
			}
			catch( Exception e) { bDoubleness = false;}
		}

		//security properties for nameresolver
		String skey = "networkaddress.cache.ttl";
		// A value in the environment overrides the built-in DNS cache period; the JVM reads this
		// security property in seconds.
		String sval = env.getStr( skey);
		if( sval == null)
			sval = String.valueOf( PERIOD_DNS_CACHE);
		Security.setProperty( skey, sval);

		skey = "networkaddress.cache.negative.ttl";
		sval = env.getStr( skey);
		if( sval == null)
			sval = String.valueOf( PERIOD_DNS_CACHE_FAILED);
		Security.setProperty( skey, sval);
		
		setPriority( env.getInt("net.listener.priority", 5));	// default thread priority

		bResponse100All = env.getFlag( "net.sip.res100.all", bResponse100All);
	}

	public void close()
	{
		//close authentication
		try
		{
			// Each teardown step has its own try block, so one failure does not skip the rest;
			// super.close() always runs last.
			auth.close();
		}
		catch(Throwable e){}
		//close registrar
		try
		{
			Registrar.close();
		}
		catch(Throwable e){}

		//my teardown message
		try
		{
			if( loglevel.Require( 1))
			{
				StringBuffer sb = new StringBuffer();
				sb.append("listener: close: port=");
				sb.append(getLocalPort());

				sb.append("  life-length=");
				sb.append(StrDate.timeLength( System.currentTimeMillis()-this.timeStart));
				
				sb.append("  total-session=");
				sb.append(SessionStat.cntSession);

				sb.append('\n');
	
				log.println(sb.toString(), loglevel, 1);
			}
		}
		catch(Throwable e){}

		super.close();
	}

	public void run()
	{
		int length = env.getInt("net.sip.size", 2024);
		// The buffer is allocated once with 'net.sip.size' bytes (default 2024); a longer datagram
		// is truncated to this size.
		byte[] _bufRecv = new byte[length];
		DatagramPacket dpkt = new DatagramPacket( _bufRecv, _bufRecv.length);
		SIPpacket pkt = null;

		dispatcher.start();
		
		// keep receiving while running, or while dying until all sessions are gone
		while( isRunning() || (isOnDeathbed() && tblSession.size() > 0))
		{
			try
			{
				pkt = null;
				socket.receive( dpkt);	//get packet
				cntPacket ++;
				
				// STUN packets start with a byte of 0 or 1
				if( _bufRecv[0] <= 1)
				{
					// Java bytes are signed, so any first byte of 0x80 or above is also negative
					// and is routed here. SIP text starts with a printable ASCII character and
					// never matches.
					STUNclient.put( portListen, dpkt);
					continue;
				}

				if( loglevel.Require( 64))
					log.println("listener: debug: "+SIPpacket.packetDump(dpkt), loglevel, 64);
				// This is checked after the debug dump, so short packets still appear in the
				// level-64 log.
				if( dpkt.getLength() < 10)
					continue;	//too short to be a SIP packet

				//parse the packet, log and skip it if it is illegal
				try
				{
					pkt = new SIPpacket( socket, dpkt);
				}
				catch(Exception e)
				{
					log.print(e, loglevel, 8);
					log.println("listener: this is an illegal packet: "+SIPpacket.packetDump(dpkt), loglevel, 8);
					continue;
				}
				
				//check if it has valid headers
				if( (pkt.header.get("Call-ID") == null) || (pkt.header.get("From") == null) || 
					(pkt.header.get("To") == null) || (pkt.header.get("CSeq") == null))
				{
					// Only requests other than ACK get a 603; responses and ACKs are dropped
					// without a reply, since SIP never answers them.
					if(pkt.sign == 0 && pkt.hashrequest != SIPheader.REQ_ACK)	//include REGISTER
					{
						packetDump(pkt, "warning: illegal SIP packet", 4);
						sendResponse( pkt, 603, null, null, false);	//603:decline
					}
					continue;
				}

				// send a copy of the packet to the doubleness server
				if( bDoubleness)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(cntPacket);
					sb.append(";src="+pkt.apRemote.toString());
					sb.append(";via="+apDoublenessIF.toString());
					// The header exists only for the copy and is removed before the packet reaches
					// a session or the dispatcher. The order add, send, remove must be kept.
					pkt.header.add("Packet-Copy", sb.toString());
					sendSipPacket( pkt, apDoublenessSv, false);
					pkt.header.remove("Packet-Copy");
				}

				SIPthread thex = null;
	
				// Call-ID is known to be present here, because of the header check above.
				if((thex = tblSession.get(pkt.header.get("Call-ID"))) != null)
				{
					// scanning Via-address for current session
					if( bAdjustIfReceived && pkt.sign == 1 && Util.stunClient != null)
					{
						if( pkt.apSentBy != null
							&& Util.isLocalHost( pkt.apSentBy, this))
						{
							//check 'received'
							String sv = pkt.header.get("Via");
							String sr = SIPprotocol.getParam( sv, "received");
							if( sr != null && !Util.isRestrictInterface( sr))
							{
								AddrPort ap;
								ap = SIPpacket.analyzeViaAddress( sv);
								// The address is cached only when it does not belong to a local
								// interface, so just a public mapping is learned.
								if( AddressCommon.iftable.get( ap.inetaddr) == null)
									Util.stunClient.cachePut( portListen, ap); //add on public
							}
						}
					}

					//pass this packet to session
					thex.put( pkt);
				}
				//not belongs to any session packet comes for first time
				else if( pkt.sign == 0)
				{
					//reply-temp if command except from CANCEL, BYE and ACK (comes first)
					//no response for ACK but pass into
					if( pkt.hashrequest != SIPheader.REQ_CANCEL && pkt.hashrequest != SIPheader.REQ_BYE
							 && pkt.hashrequest != SIPheader.REQ_ACK)
					{
						// The provisional 100 is sent before dispatching. With bResponse100All
						// off, only INVITE gets it.
						if( bResponse100All || pkt.hashrequest == SIPheader.REQ_INVITE)
							sendResponse( pkt, 100, null, null, false);
					}

					//allocate dispatcher to treat SUBSCRIBE, REGISTER or OPTiONS or others
					//REGISTER:authentication, add registrar & OPTIONS:only response
					dispatcher.put(pkt);
				}
			}
			catch( SocketTimeoutException e)
			{}
			catch( STUNexception e)
			{
				log.print( e, loglevel, 8);
			}
			catch( Throwable e)
			{
				try
				{
					log.print( e, loglevel, 8);
					// A 500 goes out only when the packet is a request; a failing response is just
					// logged.
					if( pkt != null)
					{
						packetDump( pkt, "warning: exception: "+e.toString(), 4);
						if( pkt.sign == 0)
							sendResponse( pkt, 500, null, null, false);	//500:Server Internal Error
					}
				}
				catch( Throwable lastException)
				{}
			}
		}

		// The loop ends with sessions still open only if it did not end on the deathbed, so
		// toDie() closes any sessions that remain.
		if( isOnDeathbed())
		{
			try
			{
				toDie();
			}
			catch( Throwable e){}
		}
		
		try
		{
			// The dispatcher started in run() is stopped before close() releases the socket and
			// the registrar.
			dispatcher.toDie();
		}
		catch( Throwable e){}
		
		close();
	}

	/**
	 * dump a packet to the log
	 *
	 * @param pkt		SIP-packet to display dump.
	 * @param msg		message to indicate this.
	 * @param level		loglevel if output.
	 */
	public void packetDump( SIPpacket pkt, String msg, int level)
	{
		if( loglevel.Require( 32))
			log.println("listener: "+msg+'\n'+pkt.packetDump(), loglevel, 32);
		else if( loglevel.Require( level))
		{
			StringBuffer sb = new StringBuffer();
			sb.append("listener: ");
			sb.append(msg);
			sb.append(": f:");
			String s = SIPpacket.getUri(pkt.header.get("From"));
			if( s != null)
				sb.append(s);
			else
				sb.append("\"\"");
			sb.append(" t:");
			s = SIPpacket.getUri(pkt.header.get("To"));
			if( s != null)
				sb.append(s);
			else
				sb.append("\"\"");
			sb.append(" r:");
			sb.append(pkt.getAddrPortRemote().toString());
			sb.append(")\n");

			log.println( sb.toString(), loglevel, level);
		}
	}

	//method to get sequential start-number of key for thread which is managed by this
	public int getStartCode()
	{
		// Thread keys therefore start at zero.
		return SC_SUCCESS;	//generate in sequential code by starting from zero
	}

	//method to run just when 'being killed' before being dead
	public void toDie()
	{
		closeAllSession();
		
		super.toDie();
	}
	
	/**
	 * check if the user is still in an INVITE session regardless of Registrar data
	 * 
	 * @param	uri				user-id, or 'localpart@domain' of user
	 * @return					if having any session or not
	 */
	public boolean isTalking( String uri)
	{
		Enumeration enume = getSessionElements();
		while( enume.hasMoreElements())
		{
			SIPthread ct = null;
			// Null elements are skipped.
			if( (ct = (SIPthread)enume.nextElement()) == null)
				continue;

			//dive into SIPex
			SIPex se = null;
			// A thread may either be an SIPex itself or wrap one in thWrapped; anything else
			// cannot be an INVITE session here.
			if( ct instanceof SIPex)
				se = (SIPex)ct;
			else if( ct.thWrapped != null && (ct.thWrapped instanceof SIPex))
				se = (SIPex)(ct.thWrapped);
			else
				continue;

			SessionStat ss = null;
			if( (ss = se.getSessionStat()) == null)
				continue;
			if( ss.packetInitial.hashrequest == SIPheader.REQ_INVITE)
			{
				// Matching uses plain equals(), so the uri must be exactly the stored srcFrom or
				// dstTo string, including case.
				if( ss.rulematch.srcFrom.equals(uri) || ss.rulematch.dstTo.equals(uri))
					return true;
			}
		}
		return false;
	}

}
