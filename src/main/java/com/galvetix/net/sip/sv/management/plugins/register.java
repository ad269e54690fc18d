/*
 * Handles one SIP REGISTER end to end. It picks the targets, which are the local registrar, the
 * AOR's own host ("thru") and a configured upper proxy. When the rule or policy asks for it, it
 * challenges the client. It then relays rewritten copies to the thru and upper servers and passes
 * their challenges back to the client. doRegister drives the flow, doRegisterUpperThruLoop relays
 * through composeAnotherRegister, and instance fields carry state between them: packetReqLast,
 * authresult, expiresAdjust, the success and error counters, and the Path flags. run hands a
 * leftover queued REGISTER back to the dispatcher.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.common.ResendStat;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.register.Record;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.net.UnknownHostException;

/**
 * Proxy REGISTER task
 */
public class register extends ManagementThread
{
/**
 * Default for timeoutRecv, the wait given to every receive call for a client re-request or a
 * server reply; doRegister overrides it from net.registrar.timeout.receive.
 */
final static long	TIMEOUT_RECEIVE			= 40000;
final static long	TIME_INTERVAL_OVERRESEND= 0;
/**
 * Default for maxTry. The local check rejects with 403 once cntChallengeTry reaches it, so with 3
 * the client gets challenges for counts 0, 1 and 2 and the fourth failed pass is refused; the
 * relay loop applies the same bound to its step counter.
 */
final static int	MAX_CHALLENGE_TRY 		= 3;		// authorization try
/**
 * Default for expiresAdjust; a negative value means the expiry in requests is left as sent.
 */
final static int	REGISTER_EXPIRES_SAVER_ADJUST	= -1;
/**
 * Default minimum expiry; only a positive configured value turns on the 423 Interval Too Brief
 * check.
 */
final static int	REGISTER_EXPIRES_MIN		= -1;

/**
 * Latest REGISTER from the client, replaced after every re-request; final responses go to it and
 * relayed copies are built from it.
 */
SIPpacket	packetReqLast		= null;
/**
 * Outcome of the last local credential check, or null if none was made; its param goes to
 * Registrar.update and its user record feeds credential relaying.
 */
AuthResult	authresult			= null;
/**
 * Local interface facing the client, set in doRegister; own Path and Service-Route entries are
 * built from it.
 */
AddrPort	apIfUA				= null;
/**
 * Local interface last used toward a thru or upper server, set in doRegisterUpperThru.
 */
AddrPort	apIfSV				= null;

/**
 * Call-ID of the client's request; receive uses it to pick out the client's re-requests.
 */
String		callidRequest		= null;
/**
 * User part of the To URI, set before any relay; upper From/To and rewritten Contact headers are
 * built from it.
 */
String		username	= null;
/**
 * Set to the CSeq of each relayed request while its reply is awaited, and reset to -1 once the
 * wait ends.
 */
long		seqExpect	= -1;			// request/reply sequence number (seqnum = -1 : unused)
/**
 * Number of relays that ended with a 2xx; if it is still zero after all relays, doRegister fails
 * the request.
 */
int			cntOkThruUpper= 0;
/**
 * Counts targets refused for lack of a global interface and server replies that are errors other
 * than 401/407; doRegister resets it after target selection, so later it counts only server
 * errors.
 */
int			cntError	= 0;

long		timeoutRecv	= TIMEOUT_RECEIVE;
int			maxTry		= MAX_CHALLENGE_TRY;
boolean		bAuthRelay	= false;
boolean		bErrorExit		= true;
boolean		bOrgUserName	= false;	// default:user name of To
boolean		bRemoveDisplayName	= false;// default:include display-name
boolean		bResponse100	= false;	// default:no 100 response
/**
 * Forced expiry written into requests when not negative. Each successful relay lowers it to the
 * server's granted expiry, e.g. 3600 configured and 600 granted gives 600.
 */
long		expiresAdjust	= REGISTER_EXPIRES_SAVER_ADJUST;

/**
 * Number of register tasks now inside run, changed under the class lock.
 */
public static int	cntRegister	= 0;

// Path
boolean		bPathExtension	= false;
/**
 * In B2B mode, relayed copies drop the client's Path headers, and the final response carries this
 * server's Path instead.
 */
boolean		bPathB2B		= false;	// true:B2BUA, false:proxy
boolean		bPathAdd200inB2B= true;		// add own Path to 200 in B2BUA mode
/**
 * Count of Path headers present before this server inserted its own at the top of a relayed copy;
 * -1 until that happens. The relay loop finds its own entry in the reply at index length -
 * idxMyPath - 1.
 */
int			idxMyPath		= -1;	// Top Lineは外部IP(Contactでも先頭)の為、最後から数えてマッチング

// Service-Route
boolean		bServiceRouteFromPath	= false;


// LoggingStatus
boolean		bLoggingSystem		= false;
boolean		bLoggingStatus		= false;

// LoggingDetail
boolean		bLoggingDetail	= false;

// LoggingDebug
boolean		bLoggingDebug	= false;


/**
 * To URI of the client, filled in when a thru or upper relay is made.
 */
public String	uriOriginalUser	= null;


/**
 * 初期化して、スレッド優先度を設定
 */
public boolean init
	(String				mid
	,String				tid
	,SIPpacket			ppacket
	,SIPlistener		listener
	,Envrnmt			env
	,RuleMatch			rulematch
	)throws Exception
{
	// Superclass init stores the ids, packet, listener, environment and rule; the thread priority
	// comes from net.registrar.thread.priority, default 6.
	super.init(mid, tid, ppacket, listener, env, rulematch);
	setPriority(env.getInt("net.registrar.thread.priority", 6));
	return true;
}


public void run ()
{
	// Many register tasks run at once, so the shared counter is changed under the class lock.
	synchronized (register.class) { cntRegister ++; }

	// LoggingCondition
	loglevel = Registrar.loglevel;
	// Log level bits 1, 16, 32 and 64 of the registrar's level become the four logging flags, read
	// once per task.
	bLoggingSystem = loglevel.Require(1);
	bLoggingStatus = loglevel.Require(16);
	bLoggingDetail = loglevel.Require(32);
	bLoggingDebug  = loglevel.Require(64);

	if (bLoggingSystem) {
		StringBuilder wk = new StringBuilder();
		wk.append("register.");
		wk.append(mid);
		wk.append(": processing: rule=");
		wk.append(rulematch.rulename);
		log.filewriteln(wk.toString());
	}
	Throwable	ex		= null;
	SIPpacket	packet	= null;
	try {
		packet = receive();			// super-class member
		// A listener that has stopped running gets a 603 reply instead of a registration.
		if ((listener != null) && listener.isRunning()) {
  			doRegister(packet);		// member
		}else{
			if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=603: listener is closed"); }
			sendResponse(packet, 603, null, null, false);
		}
	}catch (Throwable e) {
		// Any failure, errors included, is kept and passed to close so the task ends with its
		// cause.
		ex = e;
		log.print("register." +mid+ ": EX1: ", ex, loglevel, 8);
		if (packet!= null) { log.print(packet.packetDump(), loglevel, 8); }
	}

	// This task is closed at this point
	if (bLoggingSystem) { log.filewriteln("register." +mid+ ": close: at " +StrDate.dateSimple()); }
	// Decremented before close so the counter counts only tasks still working.
	synchronized (register.class) { cntRegister --; }
	close(ex);

	// 残packetはRegistrar Dispatcherへ返す
	if (sizeStackedPacket() > 0) {
		packet = receive();
		if (packet == null) { return; }
		if (packet.sign==SIPpacket.SIGN_REQUEST)
  			if (packet.hashrequest == SIPheader.REQ_REGISTER)
 			try {
 				// A dispatch failure is only logged, as the task is already closed.
 				SIPsvListener.listener.dispatcherPut(packet);
 			}catch (Exception e) {
 				log.print("register." +mid+ ": EX6: ", e, loglevel, 8);
			}
	}
}


/**
 * Processes one REGISTER. Returns false after an early rejection, which is mostly sent as an error
 * response, though timeouts and block-list limits send none. Returns true once processing
 * finishes, including when an exception was caught and turned into a 500.
 */
boolean doRegister (SIPpacket pkt) throws Exception
{
	if (bLoggingDebug) {
		StringBuilder wk = new StringBuilder();
		wk.append("register.");
		wk.append(mid);
		if (pkt.bMirroring) { wk.append(": mirroring"); }
		wk.append(": recv:");
		wk.append(pkt.packetDump());
		log.filewriteln(wk.toString());
	}
	// Property
	timeoutRecv	= env.getLong("net.registrar.timeout.receive", timeoutRecv);
	maxTry		= env.getInt("net.registrar.maxtry", maxTry);
	bAuthRelay	= env.getFlag("net.registrar.authrelay", bAuthRelay);
	bErrorExit	= env.getFlag("net.registrar.errorexit", bErrorExit);
	bOrgUserName	= env.getFlag("net.registrar.useoriginal.username", bOrgUserName);
	bRemoveDisplayName	= env.getFlag("net.registrar.remove.displayname", bRemoveDisplayName);
	bResponse100	= env.getFlag("net.registrar.response.100", bResponse100);
	bPathExtension	= env.getFlag("net.registrar.path", bPathExtension);
	bPathB2B		= env.getFlag("net.registrar.path.b2b", bPathB2B);
	bPathAdd200inB2B= env.getFlag("net.registrar.path.b2b.200", bPathAdd200inB2B);
	bServiceRouteFromPath = env.getFlag("net.registrar.service-route.path", bServiceRouteFromPath);

	// A value of 401 makes local challenges carry WWW-Authenticate; any other value sends 407 with
	// Proxy-Authenticate.
	int authRescode			= env.getInt("net.registrar.rescode.auth", 401);
	boolean upperAllow		= false;
	boolean upperNatAllow	= false;
	boolean upperCatchHere= false;
	// Whether the relayed Contact is kept as sent; forced to false when the client sits behind NAT
	// relative to the upper server.
	boolean upperKeepContact= env.getFlag("net.registrar.useoriginal", false);
	String upperUri		= null;
	String upperTransport = "UDP";
	AddrPort upperAp		= null;
	AddrPort upperIf		= null;		// interface listen to upper: default is [IfSV]

	boolean thruAllow		= false;
	boolean thruNatAllow	= false;
	boolean thruCatchHere= false;
	boolean thruKeepContact = env.getFlag("net.registrar.useoriginal", false);
	AddrPort thruIf		= null;		// interface listen to thru: default is [IfSV]

	// When set, a target with a global address is refused if this host has no global interface.
	boolean onlyGlobal	= env.getFlag("net.registrar.onlyglobal", false);

	// upper
	if (env.getFlag("net.registrar.upper.allow", false)) {
		upperAllow		= true;
		upperNatAllow	= env.getFlag("net.registrar.upper.nat.allow", true);
		upperCatchHere= env.getFlag("net.registrar.upper.catchhere", true);
		String wk	= env.getStr("net.registrar.upper.if");
		if (wk != null) {
			// An unparsable interface leaves upperIf null, and doRegisterUpperThru then chooses
			// the interface from the route.
			try {upperIf = new AddrPort(wk, listener.portListen); }catch(Exception e){}
		}

		// net.registrar.upper.addr takes precedence over net.registrar.upper.url.
		wk = env.getStr("net.registrar.upper.addr", env.getStr("net.registrar.upper.url"));
		if ((wk!=null) && (wk.length()>0)) {
			// Route: transport
			String wkTransport = SIPprotocol.getParam(wk, "transport");
			// The transport parameter is upper-cased, and UDP is used when it is absent.
			if (wkTransport != null) { wkTransport = wkTransport.toUpperCase(); } else { wkTransport = "UDP"; }
			// Route: pos
			int	pos = wk.indexOf(';');
			if (pos > 0) { wk = wk.substring(0, pos); }
			wk = wk.trim();
			// Route: sip:
			if (wk.startsWith("sip:")) { wk = wk.substring(4); }
			if (wk.length()>0) {
				try {
					AddrPort _apUpper = new SIPaddrPort(wk, wkTransport);
  					// An upper address that is this host on the listening port is handled here
  					// instead of being relayed to itself.
  					if (_apUpper.port==listener.portListen 
					 && Util.isLocalHost(_apUpper.getInetAddr())) {
  		  				upperCatchHere= true;
					}else{
						upperUri = wk;			// Upper Proxy
						upperTransport = wkTransport;
						upperAp	= _apUpper;
					}
				}catch (Exception e){	// maybe domain-name
					upperUri = null;
					log.print("register." +mid+ ": EX2: ", e, loglevel, 8);
				}
			}
		}
	}

	// thru
	if (env.getFlag("net.registrar.thru.allow", false)) {
		thruAllow		= true;
		thruNatAllow	= env.getFlag("net.registrar.thru.nat.allow", true);
		thruCatchHere	= env.getFlag("net.registrar.thru.catchhere", true);
		String wk	= env.getStr("net.registrar.thru.if");
		if (wk != null) {
			// As for the upper interface, a bad value leaves thruIf null for later selection.
			try {thruIf	= new AddrPort(wk, listener.portListen); }catch(Exception e){}
		}
	}

	// vars for auth check
	String contact	= pkt.header.get("Contact", "contact");
	AddrPort apContact = null;
	if (contact != null) {
		// A "*" or empty Contact removes all bindings and gives no address.
		if ((contact.equals("*")) || (contact.length()==0)) {	// All domain binding
			contact = null;
		}else{
			try {
				apContact = SIPaddrPort.toAddrPort(contact);
			}catch (UnknownHostException e){	// maybe domain-name
				if (bLoggingDetail) {
					StringBuilder wk = new StringBuilder();
					wk.append("register.");
					wk.append(mid);
					wk.append(": unknown host: ");
					wk.append(contact);
					log.filewriteln(wk.toString());
				}
			}catch (Exception e){
				if (bLoggingDetail) { log.print("register." +mid+ ": EX3: ", e, loglevel, 8); }
			}
		}
	}
	if (apContact == null) {
		// use via
		String wk= pkt.header.get("Via", "via");
		if (wk != null) {
			int pos = wk.indexOf(' ');
			if (pos > 0) {
				String via = null;
				pos ++;
				int p2 = wk.indexOf(';', pos);
				if (p2 > 0) { via = wk.substring(pos, p2).trim(); }
				else { via = wk.substring(pos).trim(); }
				// Names that fail the FQDN check are not parsed.
				if (via!=null && !DnsClient.isInvalidFQDN(via)) {
					try {
						apContact = new SIPaddrPort(via);
					}catch (Exception e) {
						log.print("register." +mid+ ": EX4: ", e, loglevel, 8);
					}
				}
			}
		}
	}
	String aor		= pkt.aor;
	AddrPort apAor	= null;
	// A destination set by the matching rule replaces the host of the AOR.
	if (rulematch.apCallDst != null) {
		apAor = rulematch.apCallDst;
	}else{
		try {
			apAor = SIPaddrPort.toAddrPort(aor);
		}catch (Exception e){	// maybe domain-name
			if (bLoggingDetail) {
				StringBuilder wk = new StringBuilder();
				wk.append("register.");
				wk.append(mid);
				wk.append(": unknown host: ");
				wk.append(aor);
				log.filewriteln(wk.toString());
			}
		}
	}
	// Target flags are ints holding 0 or 1 so they can be combined with | and &.
	int bTargetLocal= 0;
	int bTargetUpper= 0;
	int bTargetThru	= 0;

	boolean bUniqTransport	= false;		// using 1 connection(1 thread) per Username(Adress Of Record)
	RegisteredRecord record	= null;			// for response
	SIPtransportConnection tranconUpper	= null;
	SIPtransportConnection tranconThru	= null;

	String from		= pkt.header.get("From", "from");
	String to		= pkt.header.get("To", "to");
	// The To URI must have a user part before '@'; a missing or empty one gets 400.
	username		= SIPprotocol.getUri(to);
	int pos			= username.indexOf('@');
	if (pos <= 0) {
		try {
			if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=400: bad request"); }
			sendResponse(pkt, 400, null, null, false);
		}catch (Exception ex) {
		}
		return false;
	}
	username		= username.substring(0, pos);

	// The AOR names this host. With upper disabled only local registration is done; with it
	// enabled the request is registered locally if upperCatchHere is set, and is relayed upward
	// when an upper address is known.
	if (apAor!=null 
	 && listener.util.isLocalHostEx(apAor, this, pkt.trancon)) {
		if (upperAllow) { 
  			if (upperCatchHere) { bTargetLocal = 1; }	// localhost(local VPS)
  			if (upperAp != null) {
  				if (onlyGlobal && upperAp.isGlobalAddress() && (AddressCommon.iftable.getGlobal() == null)) {
  					cntError ++;
  					if (bLoggingStatus) {
 						StringBuilder wk = new StringBuilder();
						wk.append("register.");
						wk.append(mid);
						wk.append(": upper: not-allow : no global interface: ");
						wk.append(to);
						wk.append(" to ");
						wk.append(upperUri);
						log.filewriteln(wk.toString());
					}
  				}else{
  					// When NAT lies between the upper server and the client, the relay goes ahead
  					// only if NAT is allowed, and then the Contact is always rewritten.
  					if ((apContact!=null) && Util.isNATrequired(upperAp.getInetAddr(), apContact.getInetAddr())) {
  						if (upperNatAllow) { bTargetUpper = 1; upperKeepContact = false; }
  						else { if (bLoggingStatus) {
 								StringBuilder wk = new StringBuilder();
								wk.append("register.");
								wk.append(mid);
								wk.append(": upper: not-allow nat: ");
								wk.append(to);
								wk.append(" to ");
								wk.append(upperUri);
								log.filewriteln(wk.toString());
							}
  						}
  					}else{
  						bTargetUpper= 1;
  					}
  				}
  			} 
  		}else{
  			bTargetLocal = 1;		// localhost(local VPS)
  		}
	}else{
		// The AOR names another host; a local binding is kept when either enabled mode is set to
		// catch here.
		if ((upperAllow & upperCatchHere) || (thruAllow & thruCatchHere)) { bTargetLocal = 1; }	// localhost(local VPS)
		// Thru relays straight to the AOR's host under the same global-interface and NAT rules as
		// upper.
		if (thruAllow && (apAor != null)) {
			if (onlyGlobal && apAor.isGlobalAddress() && (AddressCommon.iftable.getGlobal() == null)) {
  				cntError ++;
  				if (bLoggingStatus) {
 					StringBuilder wk = new StringBuilder();
					wk.append("register.");
					wk.append(mid);
					wk.append(": thru: not-allow : no global interface: ");
					wk.append(to);
					wk.append(" to ");
					wk.append(aor);
					log.filewriteln(wk.toString());
				}
  			}else{
  				if ((apContact!=null) && Util.isNATrequired(apAor.getInetAddr(), apContact.getInetAddr())) {
  					if (thruNatAllow) { bTargetThru = 1; thruKeepContact= false; }
  					else { if (bLoggingStatus) {
 							StringBuilder wk = new StringBuilder();
							wk.append("register.");
							wk.append(mid);
							wk.append(": thru: not-allow nat: ");
							wk.append(to);
							wk.append(" to ");
							wk.append(aor);
							log.filewriteln(wk.toString());
						}
  					}
  				}else{
  					bTargetThru= 1;
  				}
  			}
		}else{
			if (bLoggingStatus) {
				StringBuilder wk = new StringBuilder();
				wk.append("register.");
				wk.append(mid);
				wk.append(": thru: not-allow: ");
				wk.append(to);
				wk.append(" to ");
				wk.append(aor);
				log.filewriteln(wk.toString());
			}
		}
		// The upper relay is also tried for foreign AORs, in addition to any thru relay.
		if (upperAllow) { 
  			if (upperAp != null) {
  				if (onlyGlobal && upperAp.isGlobalAddress() && (AddressCommon.iftable.getGlobal() == null)) {
  					cntError ++;
  					if (bLoggingStatus) {
 						StringBuilder wk = new StringBuilder();
						wk.append("register.");
						wk.append(mid);
						wk.append(": upper: not-allow : no global interface: ");
						wk.append(to);
						wk.append(" to ");
						wk.append(upperUri);
						log.filewriteln(wk.toString());
					}
  				}else{
  					if ((apContact!=null) && Util.isNATrequired(upperAp.getInetAddr(), apContact.getInetAddr())) {
  						if (upperNatAllow) { bTargetUpper = 1; upperKeepContact = false; }
  						else { if (bLoggingStatus) {
 								StringBuilder wk = new StringBuilder();
								wk.append("register.");
								wk.append(mid);
								wk.append(": upper: not-allow nat: ");
								wk.append(to);
								wk.append(" to ");
								wk.append(upperUri);
								log.filewriteln(wk.toString());
							}
  						}
  					}else{
  						bTargetUpper= 1;
  					}
  				}
  			}
		}
	}

	// error check
	if (cntError > 0) {
		// A refused target ends in 403 only when no thru or upper relay is left to try.
		if ((bTargetThru | bTargetUpper) == 0) {
			try {
				if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=403: no global address interface"); }
				sendResponse(pkt, 403, null, null, false);
				return false;
			}catch (Exception ex) {
			}
		}
	}
	cntError = 0;

	// Thru: 相手先がUpperと同一の場合は、Thruの処理だけでよい
	if (((bTargetUpper & bTargetThru) != 0) && apAor.equals(upperAp)) {
		bTargetUpper = 0;
	}

	try {
		// Set before the first possible reply so the catch block's 500 has a request to answer.
		packetReqLast = pkt;
		callidRequest = pkt.callid;
		// No local, thru or upper target is left, so the request is refused.
		if ((bTargetLocal | bTargetThru | bTargetUpper) == 0) {
			if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=403: no target registrar"); }
			sendResponse(pkt, 403, null, null, false);
			return false;
		}
		if (bLoggingStatus) {
			StringBuilder wk = new StringBuilder();
			wk.append("register.");
			wk.append(mid);
			wk.append(": target=");
			if (bTargetLocal != 0) { wk.append("local "); }
			if ((bTargetThru != 0) && (apAor!=null)) { wk.append("thru("); wk.append(apAor.toString()); wk.append(") "); }
			if ((bTargetUpper != 0) && (upperAp!=null)) { wk.append("upper("); wk.append(upperAp.toString()); wk.append(')'); }
			log.filewriteln(wk.toString());
		}

		if (((bTargetThru | bTargetUpper) != 0)) {
			// Max-Forwards: 0 or 1
			int maxForwards = pkt.getMaxForwards();
			// A relay would pass the hop limit. A missing header, which composeAnotherRegister
			// treats as -1 and replaces with the default, passes this check.
			if ((maxForwards==0) || (maxForwards==1)) {
				if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=483: too many hops"); }
				sendResponse(pkt, 483, null, null, false);
				return false;
			}
		
			// With one connection per AOR, any existing record is looked up to reuse its stored
			// connections. Shared connections and listener-port Contacts are then switched off in
			// the environment.
			bUniqTransport	= env.getFlag("net.registrar.uniq.transport", bUniqTransport);
			if (bUniqTransport) {
				record = Registrar.lookup(to);
				env.setFlag("net.registrar.transport.share.connection", false);
				env.setFlag("net.registrar.transport.contact.port.listener", false);
			}
		}

		// Policy is chosen once; it drives challenges and which realm's credentials are later
		// stripped.
		AuthPolicy policy = ((SIPsvListener)listener).auth.getAuthPolicy(env, pkt);	// Policy

		if (bTargetLocal != 0) {
	  		StringBuilder wk = new StringBuilder();
  			wk.append("register.");
  			wk.append(mid);
  			wk.append(": local: ");
  			String sPrefix = wk.toString();
			// Local authentication applies when the rule forces it, when the rule is in auto mode
			// and the request matches the policy, or when the sender is remote and forced register
			// mode is on.
			if ((rulematch.modeAuth==RuleMatch.MODE_ON)
			 ||((rulematch.modeAuth==RuleMatch.MODE_AUTO) && ((SIPsvListener)listener).auth.checkRequestMatched(pkt,policy))
			 ||(!AddressCommon.isLocalHost(pkt.apRemote.getInetAddr()) && ((SIPsvListener)listener).auth.isForcedRegisterMode())
			 ) {
				int		cntChallengeTry	= 0;
				String[] headers= null;
				boolean bWaitLastRequest=env.getFlag("net.registrar.wait.request", true);
				// Each pass checks the credentials of the current request. Success leaves the
				// loop; otherwise a challenge is sent and the client's next request becomes pkt
				// for the next pass.
				for (;;) {
					headers= pkt.header.getArray("Authorization", "authorization");
					if (headers==null) { headers = pkt.header.getArray("Proxy-Authorization", "proxy-authorization"); }
					if (headers==null) {
					}else{							// exist credential header
						try{
							authresult = ((SIPsvListener)listener).auth.authorization(pkt, headers, policy);	// Authorization
						}catch (Throwable th) {
							if (bLoggingDetail) {
  	  	  						StringBuilder _wk = new StringBuilder();
  	  	  						_wk.append("register.");
  	  	  						_wk.append(mid);
 	  	  						_wk.append(": auth: ex=");
 	  	  						_wk.append(th.toString());
  	  	  						log.filewriteln(_wk.toString());
							}
							throw th;
						}
						// Result 1 is success and clears recorded failures for this address, and
						// for the user when known.
						if (authresult.result == 1) {
							if (((SIPsvListener)listener).mgrBlockList!=null) {
								if (authresult.usrrecord != null) {
									((SIPsvListener)listener).mgrBlockList.removeAttempt(
										0, pkt.apRemote.getInetAddr(), authresult.usrrecord.username);
								}else{
									((SIPsvListener)listener).mgrBlockList.removeAttemptIPaddr(
										0, pkt.apRemote.getInetAddr());
								}
							} 
							break;
						}
						// A failed attempt is recorded; when the block list reports its limit, the
						// task ends with no reply.
						if (((SIPsvListener)listener).mgrBlockList!=null) {
							boolean bError = false;
							if (authresult.usrrecord != null) {
								bError = ((SIPsvListener)listener).mgrBlockList.addAttempt(
									0, pkt.apRemote.getInetAddr(), authresult.usrrecord.username);
							}else{
								bError = ((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(
									0, pkt.apRemote.getInetAddr());
							}
							if (bError) { return false; }
						}
						// Results 0, 2, 7 and 4 lead to a new challenge; any other result is
						// refused at once with the result's reject code and headers, or with 403
						// when it has none.
						if ((authresult.result != 0) 
						 && (authresult.result != 2)
						 && (authresult.result != 7)
						 && (authresult.result != 4)
						 ) {	// 種々エラー
							if (authresult.rejectcode > 0) {
								if (bLoggingDetail) {
									wk.setLength(sPrefix.length());
									wk.append("failed: send response=");
									wk.append(authresult.rejectcode);
									wk.append(" (");
									wk.append(authresult.result);
									wk.append(")");
  	  								log.filewriteln(wk.toString());
								}
								SIPpacket pktChallenge = this.composeResponsePacket(pkt, authresult.rejectcode, null, null, authresult.tblHeader);
		  						sendSipPacket(pktChallenge, pktChallenge.apResponsable, false);
								return false;
							}else{
								if (bLoggingDetail) {
								wk.setLength(sPrefix.length());
									wk.append("failed: send response=");
									wk.append(403);
									wk.append(": ");
									wk.append(authresult.getResultPhrase());
		  							log.filewriteln(wk.toString());
								}
								sendResponse(pkt, 403, null, null, false);
								return false;
							}
						}
					}

					// error or challenge
					if (cntChallengeTry >= maxTry) {
						if (((SIPsvListener)listener).mgrBlockList!=null) {
							boolean bError = false;
							if ((authresult!=null) && (authresult.usrrecord != null)) {
								bError = ((SIPsvListener)listener).mgrBlockList.addAttempt(
									0, pkt.apRemote.getInetAddr(), authresult.usrrecord.username);
							}else{
								bError = ((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(
									0, pkt.apRemote.getInetAddr());
							}
							if (bError) { return false; }
						}
						if (bLoggingDetail) {
							log.filewriteln(sPrefix+ "failed: send response=" +403+ ": challenge counter is overflow");
						}
						sendResponse(pkt, 403, null, null, false);
						return false;
					}
					if (bLoggingDetail) {
						wk.setLength(sPrefix.length());
						wk.append("failed: send response=");
						wk.append(authRescode);
						if (authresult!=null) {
							wk.append(": ");
							wk.append(authresult.getResultPhrase());
						}
		  				log.filewriteln(wk.toString());
					}
					SIPpacket pktChallenge;
					// The challenge header is built from the policy and the previous result, so a
					// retry can carry a fresh nonce state.
					if (authRescode == 401) {
						pktChallenge = composeResponsePacket(pkt, 401, null, null);
  		  				pktChallenge.header.replace("WWW-Authenticate", "www-authenticate", ((SIPsvListener)listener).auth.generateAuthenticate(pkt, policy, authresult));
					}else{
						pktChallenge = composeResponsePacket(pkt, 407, null, null);
  		  				pktChallenge.header.replace("Proxy-Authenticate", "proxy-authenticate", ((SIPsvListener)listener).auth.generateAuthenticate(pkt, policy, authresult));
					}
					if (bLoggingDebug) {
			  			wk.setLength(sPrefix.length());
						if (pktChallenge .bMirroring) { wk.append("mirroring: "); }
						wk.append("send: challenge:");
						wk.append(pktChallenge .packetDump());
	  					log.filewriteln(wk.toString());
					}
  					sendSipPacket(pktChallenge, pktChallenge.apResponsable, false);

					// wait request for next client-chalenge
					if (!bWaitLastRequest) {
						return false;
					}else{
						// Waits for a request with the client's Call-ID. A copy with the same CSeq
						// and method is a retransmission and gets the challenge again; a higher
						// CSeq or another method ends the wait. A timeout ends the task with no
						// reply.
						SIPpacket pkt2 = receive(timeoutRecv, callidRequest, 0, pkt.seqnum);
						for (;;) {
  							if (pkt2 == null) {
  								if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: timeout request from client"); }
  								return false;
  							}
  							if ((pkt2.seqnum > pkt.seqnum) || (pkt2.hashrequest != pkt.hashrequest)) {
								pkt = pkt2;
								break;
  							}
			 				sendSipPacket(pktChallenge, pkt2.apResponsable, false);	// resend challenge-resp
  						
  							// reload and retry
  							pkt2 = receive(timeoutRecv, callidRequest, 0, pkt.seqnum);
						}
						if (bLoggingDebug) {
			  				wk.setLength(sPrefix.length());
							if (pkt.bMirroring) { wk.append("mirroring: "); }
							wk.append("recv re-request:");
							wk.append(pkt.packetDump());
	  						log.filewriteln(wk.toString());
						}
						// Rule headers are reloaded from the new request.
						rulematch.setHeaders(pkt);	// reload
					}
					
					// A stop request while challenging is answered with 503.
					if (!this.isRunning()) {
						if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=" +503+ ": ending register process"); }
						sendResponse(pkt, 503, null, null, false);
						return false;
					}
					packetReqLast = pkt;	// save 
					
					cntChallengeTry++;
				}
			}
		}

		// check and set minimum expires
		Record recordReq = new Record();
		// An expiry of 0 is an unregister and skips the minimum and adjust checks.
		recordReq.analyzePacket(pkt);
		if (recordReq.expires != 0) {
			long	expiresMin	= env.getInt("net.registrar.min.expires", REGISTER_EXPIRES_MIN);
			// For example, a minimum of 60 and a requested 30 give 423 with "Min-Expires: 60".
			if ((expiresMin > 0) && (expiresMin > recordReq.expires)) {
				SIPpacket response = composeResponsePacket(pkt, 423, null, null);
				response.header.add("Min-Expires", "min-expires", Long.toString(expiresMin));
	  			if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=423: Interval Too Brief");}
  				sendSipPacket(response, response.apResponsable, false);
				return false;
			}
			// check and adjust expires as force and for use overwrite
			expiresAdjust	= env.getInt("net.registrar.adjust.expires", REGISTER_EXPIRES_SAVER_ADJUST);
			if (expiresAdjust >= 0) {
				Record.setExpires(pkt, null, expiresAdjust);
			}
		}

		// discard authorization headers
		((SIPsvListener)listener).auth.discardRealm("Authorization", policy.realm, this.packetReqLast.header);
		((SIPsvListener)listener).auth.discardRealm("Proxy-Authorization", policy.realm, this.packetReqLast.header);;
		apIfUA= listener.util.getLocalInterface(pkt.apResponsable.getInetAddr(), listener);
		AddrPort apSave = null;
		if (bTargetThru != 0) {
			uriOriginalUser = SIPprotocol.getUri(to);
			// apSave goes to Registrar.update as the interface used for the relay; when both
			// relays run, the upper one overwrites it.
			apSave= apAor;	// [IfSV]: used it the target of REGISTER to them
			StringBuilder wk = new StringBuilder();
			wk.append("register.");
			wk.append(mid);
			wk.append(": thru: ");
			String sPrefix = wk.toString();

			// Thru transport comes from the rule, else from the Request-URI transport parameter,
			// else UDP.
			String transport = "UDP";
			if (rulematch.transport != null) { transport = rulematch.transport; }
			else { String wkTransport = SIPprotocol.getParam(pkt.request, "transport");
				   if (wkTransport != null) { transport = wkTransport.toUpperCase(); }}
			// 開設済みのコネクションがあるかどうか
			if ((record!=null) && (record.tranconThru!=null)) {
				tranconThru = record.tranconThru;
				if (bLoggingDetail) { log.filewriteln(sPrefix+ "Use the stored transport: " +tranconThru.getID()); }
			}else{
  				// 必要に応じて transport を開設する
  				if (!transport.equals("UDP")) {
  					try{
  						tranconThru = obtainTransportConnection(sPrefix, apAor, transport);
  					}catch (Exception e){
						if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=603: no transport is obtained"); }
						sendResponse(packetReqLast, 603, null, null, false);
						return false;
  					}
					// tranconThru might be null
  					if (tranconThru == null) {
  						transport = "UDP";
  					}
  				}
			}
			// Thru keeps the client's AOR, Request-URI, From and To.
			if (!doRegisterUpperThru (sPrefix, apAor, thruIf, transport, tranconThru, aor, pkt.request, from, to, thruKeepContact, policy)) {
				return false;
			}
			
		}

		// Upper(AOR以外にREGISTER)
		if (bTargetUpper != 0) {
			if (uriOriginalUser == null) {
				uriOriginalUser = SIPprotocol.getUri(to);
			}
			apSave= upperAp;	// [IfSV]: used it the target of REGISTER to upper
			StringBuilder wk = new StringBuilder(upperUri.length()+21);
			wk.append("REGISTER"); wk.append(' ');
			wk.append("sip:");
			wk.append(upperUri);
			wk.append(' '); wk.append("SIP/2.0");
			String sRequest = wk.toString();
			wk = new StringBuilder(username.length()+upperUri.length()+1);
			wk.append(username);
			wk.append('@');
			wk.append(upperUri);
			String sT = wk.toString();
			String fromUpper = SIPprotocol.replaceUriLine(from, null, sT);
			String toUpper   = SIPprotocol.replaceUriLine(to, null, sT);

			wk = new StringBuilder();
			wk.append("register.");
			wk.append(mid);
			wk.append(": upper: ");
			String sPrefix = wk.toString();

			if ((record!=null) && (record.tranconUpper!=null)) {
				tranconUpper= record.tranconUpper;
				if (bLoggingDetail) { log.filewriteln(sPrefix+ "Use the stored transport: " +tranconUpper.getID()); }
			}else{
				// 必要に応じて transport を生成する
				if (!upperTransport.equals("UDP")) {
					try{
						tranconUpper = obtainTransportConnection(sPrefix, upperAp, upperTransport);
					}catch (Exception e){
						if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=603: no transport is obtained"); }
					   	sendResponse(packetReqLast, 603, null, null, false);
						return false;
					}
					// tranconUpper might be null
					if (tranconUpper==null) {
						upperTransport = "UDP";
					}
				}
			}

			// The upper relay is addressed to the upper server's own URI with the rewritten
			// From/To.
			if (!doRegisterUpperThru (sPrefix, upperAp, upperIf, upperTransport, tranconUpper, "sip:"+upperUri, sRequest, fromUpper, toUpper, upperKeepContact, policy)) {
				return false;
			}
		}

		// check for thru/upper
		if ((bTargetThru != 0) || (bTargetUpper != 0)) {
			// No relay succeeded. Counted server errors give 403; otherwise every relay timed out
			// and the client gets no final reply from here.
			if (cntOkThruUpper == 0) {
				if (cntError > 0) {
					if (bLoggingDetail) { log.filewriteln("register." +mid+ ": upper/thru: failed: send response=403: all registers are failed"); }
					sendResponse(packetReqLast, 403, null, null, false);
					return false;
				}else{
					// timeout error
					if (bLoggingDetail) { log.filewriteln("register." +mid+ ": upper/thru: failed: all registers are timeout"); }
					return false;
				}
			}
		}

		SIPpacket	response = null;
		if ((bTargetUpper != 0) || (bTargetThru != 0)) {
			// Writes the possibly lowered expiry into the latest request for the stored binding,
			// then re-reads Contact.
			if (expiresAdjust >= 0) {
				Record.setExpires(packetReqLast, recordReq.urlOriginal, expiresAdjust);
				contact	= packetReqLast.header.get("Contact", "contact");	// 更新
			}
		}

		String toFinal = null;
		if (bTargetLocal != 0) {
			if ((authresult!=null) && (authresult.param!=null)) {
				// The local registrar stores the binding and builds the reply; a null reply gives
				// 408 and a non-2xx reply is passed to the client unchanged.
				response = Registrar.update(packetReqLast, env, apSave, authresult.param);
			}else{
				response = Registrar.update(packetReqLast, env, apSave, null);
			}
			if (response==null) {
				if (bLoggingDetail) { log.filewriteln("register." +mid+ ": local: failed: send response=408: register error as no response"); }
				sendResponse(packetReqLast, 408, null, null, false);
				return false;
			}
			if ((response.responsecode < 200) || (response.responsecode >= 300)) {
				if (bLoggingDetail) {
					StringBuilder wk = new StringBuilder();
					wk.append("register.");
					wk.append(mid);
					wk.append(": local: failed: send response=");
					wk.append(response.responsecode);
					wk.append(": register error");
					log.filewriteln(wk.toString());
				}
	  			sendSipPacket(response, packetReqLast.apResponsable, false);
				return false;
			}
			// The connections just used are stored on the AOR record for reuse by later REGISTERs.
			if (bUniqTransport) {
				if ((tranconThru!=null) || (tranconUpper!=null)) {
					record = Registrar.lookup(to);
					if (record != null) {
						if (tranconThru != null) { record.tranconThru  = tranconThru; }
						if (tranconUpper != null) { record.tranconUpper = tranconUpper; }
					}
				}
			}

			// For a request that came over a connection, the granted expiry becomes a session
			// timer on it with the '*' key, and the Expires header is then removed. A non-numeric
			// value throws and ends in 500.
			if (trancon != null) {									// with transport
				String sExpire = response.header.get("Expires", "expires");
				if (sExpire != null)   {
					long	expires = Long.parseLong(sExpire);
						
					toFinal		= SIPprotocol.getUri(response.header.get("To", "to"));
					addSessionTransportTimer(false, trancon, toFinal, SIPprotocol.getUri(contact), expires);	// UDP以外のTransportのpool管理用
						
					response.header.remove("Expires", "expires");
				}
			}
		}else{
			// Without a local target, a plain 200 echoing the Contact is sent.
			response	= composeResponsePacket(packetReqLast, 200, contact, null);
  		}

		// for allow(require) header
		rulematch.setResHeaders(response);

		// Path
		if (bPathB2B || ((bTargetThru==0) && (bTargetUpper==0))) {
			if (bPathAdd200inB2B || (response.header.get("Path", "path")) != null) {
  				response.header.add("Path", "path", SIPaddrPort.composeRouteLR(apIfUA.toString()));
			}
			String[] pathWithReq = packetReqLast.header.getArray ("Path", "path");
			if (pathWithReq != null) {
  				response.header.add("Path", "path", pathWithReq);
				bPathExtension	= true;
			}
		}
		// Supported: path is advertised when Path is in use or the client supports it.
		if (bPathExtension || packetReqLast.header.isIncluded("Supported", "supported", "path")) {
			response.header.add("Supported", "supported", "path");
		}

		// Service-Route
		if (bServiceRouteFromPath && ((bTargetThru==0) && (bTargetUpper==0))) {
			String[] routeWithreq = packetReqLast.header.getArrayReverse ("Path", "path");
			
			if (routeWithreq != null) {
				response.header.add("Service-Route", "service-route", routeWithreq);
			}
  			response.header.add("Service-Route", "service-route", SIPaddrPort.composeRouteLR(apIfUA.toString()));
		}

		// response send
		if (bLoggingDebug) {
			StringBuilder wk = new StringBuilder();
			wk.append("register.");
			wk.append(mid);
			if (response.bMirroring) { wk.append(": mirroring"); }
			wk.append(": succeed: send:");
			wk.append(response.packetDump());
			log.filewriteln(wk.toString());
		}
  		sendSipPacket(response, packetReqLast.apResponsable, false);
		// If the client's connection closed during the send, the binding just made is removed
		// again.
		if ((response.trancon != null) && response.trancon.isClosed()) {
			if (toFinal == null) {
				toFinal  = response.header.get("To", "to");
			}
			if (contact == null) {
				contact	= response.header.get("Contact", "contact");
			}
			if ((toFinal!=null) && (contact!=null)) {
				Registrar.remove(SIPprotocol.getUri(toFinal), SIPprotocol.getUri(contact));
			}
		}
	}catch (Throwable ex) {
		log.print("register." +mid+ ": EX5: ", ex, loglevel, 8);
		// A 500 is sent unless the client's connection is already closed.
		if ((packetReqLast.trancon == null) || (!packetReqLast.trancon.isClosed())) {
			try {
				if (bLoggingDetail) { log.filewriteln("register." +mid+ ": failed: send response=500: internal error"); }
  				sendResponse(packetReqLast, 500, null, null, false);
			}catch (Exception ex2) {
			}
		}
	}
	return	true;
}


/**
 * Builds the copy of a client REGISTER sent to a thru or upper server. It changes the request
 * line, From and To, Max-Forwards, Path, Contact, Call-ID and Via on a duplicate, so the original
 * is left unchanged.
 */
SIPpacket composeAnotherRegister (AddrPort apThru, AddrPort apIfThru, SIPtransportConnection tranThru, SIPpacket original
						,String callidAnother
						,String uri
						,String from
						,String to
						,boolean bKeepContact
						) throws Exception
{
	SIPpacket pkt = original.duplicate();	// must rebuild transpoted host
	pkt.trancon	= tranThru;
	if (tranThru != null) { pkt.transport = tranThru.getTransportType(); }
	else { pkt.transport	= "UDP"; }

	String sIf;
	// With a connection and the listener-port flag, the interface text is built for the listener's
	// form; otherwise it is "ip:port".
	if ((tranThru != null) && env.getFlag("net.registrar.transport.contact.port.listener", true)) {
		sIf = SIPaddrPort.composeListenerInterface(pkt.transport, apIfThru.szAddr);
	}else{
		sIf = apIfThru.toString();	// "ip:port"
	}

	pkt.putRequestLine(uri);
	if (bRemoveDisplayName) { pkt.header.replace("From", "from", SIPprotocol.removeUserName(from)); }
	else { pkt.header.replace("From", "from", from); }
	if (bRemoveDisplayName) { pkt.header.replace("To", "to", SIPprotocol.removeUserName(to)); }
	else { pkt.header.replace("To", "to", to); }

	// MaxForwards
	int maxForwards = pkt.getMaxForwards();
	// A missing Max-Forwards gets the default; otherwise it drops by one, e.g. 70 becomes 69.
	if (maxForwards == -1) { maxForwards = SIPpacket.MAX_FORWARDS; }	
	else { maxForwards -- ; }
	pkt.header.replace("Max-Forwards", "max-forwards", Integer.toString(maxForwards));

	// Path
	pkt.header.remove("X-Destination", "x-destination");
	pkt.header.remove("Route", "route");

	// B2B mode drops the client's Path. In proxy mode, when Path is in use, this server's entry
	// goes on top and the Contact is kept, since Path carries the route back.
	if (bPathB2B) {
		pkt.header.remove("Path", "path");
	}
	else if (bPathExtension
 		  || pkt.header.isIncluded("Supported", "supported", "path")
  		  || (pkt.header.get("Path", "path")) != null
  		) {
		bPathExtension = true;
		// Taken before the insert, so it counts only the Path entries below this server's.
		idxMyPath= pkt.header.getCnt("Path", "path");
		if (tranThru != null) {
			pkt.header.insert("Path", "path", SIPaddrPort.composeRouteLR(sIf + ";transport=" +tranThru.getTransportType()));
		}else{
  			pkt.header.insert("Path", "path", SIPaddrPort.composeRouteLR(sIf + ";transport=udp"));
		}
  		bKeepContact = true;
	}

	// Contact: original contact from client
	String sReplaceContact = pkt.header.get("X-Replace-Contact", "x-replace-contact");
	// An X-Replace-Contact header replaces the Contact and is then removed.
	if (sReplaceContact!=null) {
		pkt.header.replace("Contact", "contact", sReplaceContact);
		pkt.header.remove("X-Replace-Contact", "x-replace-contact");
	}
	// Contact: ip address
	else if (!bKeepContact) {
		String contact = pkt.header.get("Contact", "contact");
		if ((contact!=null) && !(contact.equals("*"))) {
			String sDisplayName = SIPprotocol.getUserName(contact);
			contact = SIPprotocol.removeParam(contact, "transport");
			String sParam		= SIPprotocol.getUriParam(contact);

			StringBuilder _contact = new StringBuilder();
			if (!bRemoveDisplayName && (sDisplayName!=null && sDisplayName.length()>0)) {
				_contact.append('"');
				_contact.append(sDisplayName);
				_contact.append("\" ");
			}
			_contact.append('<');

			if (bOrgUserName) {		// original
				String sUri = SIPprotocol.getUri(contact);
				int pos = sUri.indexOf('@');
				if (pos > 0) { sUri = sUri.substring(0, pos); }
				_contact.append(sUri);
			}else{					// user name of To
				_contact.append(username);
			}

			_contact.append('@');
			_contact.append(sIf);
			if (sParam != null) { _contact.append(';'); _contact.append(sParam); }
			if (tranThru != null) { _contact.append(";transport=");_contact.append(tranThru.getTransportType()); }
			_contact.append('>');

			String sHeaderParam = SIPprotocol.getHeaderParam(contact);	// "<sip:addr;param;param>;headerparam;headerparam"から2つ目の";headerparam;headerparam"を取得する
			if (sHeaderParam != null) { _contact.append(';'); _contact.append(sHeaderParam); }

			pkt.header.replace("Contact", "contact", _contact.toString());
		}
	}

	// CallID
	pkt.callid = callidAnother;
	// A derived Call-ID lets replies be told apart from the client's dialog.
	pkt.header.replace("Call-ID", "call-id", callidAnother);

	// Via
	pkt.header.remove("Via", "via");	// remove all Via
	// Only this server's Via remains, with a new branch, so the server's replies come back here.
	pkt.header.add(0, "Via", "via", SIPpacket.composeVia(apIfThru.toString(), composeBranchID(pkt), SIPpacket.bAddRport, pkt.transport));
	
	return pkt;
}


/**
 * Builds the client-facing challenge with the server's status code and copies of its authenticate
 * headers.
 */
SIPpacket composeChallengeResponse (SIPpacket pktReq, SIPpacket pktChallenge) throws Exception
{
	SIPpacket resp = composeResponsePacket(pktReq, pktChallenge.responsecode, null, null);
	String[] header	= pktChallenge.header.getArray("WWW-Authenticate", "www-authenticate");
	if (header != null) {
		resp.header.remove("WWW-Authenticate", "www-authenticate");
		resp.header.add("WWW-Authenticate", "www-authenticate", header);
	}
	header	= pktChallenge.header.getArray("Proxy-Authenticate", "proxy-authenticate");
	if (header != null) {
		resp.header.remove("Proxy-Authenticate", "proxy-authenticate");
		resp.header.add("Proxy-Authenticate", "proxy-authenticate", header);
	}
	return resp;
}


/**
 * Picks the local interface (given, else the connection's local end, else by route) and derives
 * the upstream Call-ID. The finally block drops the '@'+tid session that obtainTransportConnection
 * added to the connection.
 */
boolean doRegisterUpperThru (String sPrefix, AddrPort apDst, AddrPort apIfSV, String transport, SIPtransportConnection tranconAnother, String uri, String request, String  from, String to, boolean keepContact, AuthPolicy policy) throws Exception
{
	if (apIfSV == null) {
		if (tranconAnother != null) {
			apIfSV = tranconAnother.getLocalAddrPort();
		}else{
			apIfSV = listener.util.getLocalInterface(apDst.getInetAddr(), listener);
		}
	}
	this.apIfSV= apIfSV;

	String callidAnother = SIPprotocol.composeAnotherCallID(packetReqLast.callid, apDst, apIfSV, listener.portListen);
	boolean bRes;
	try {
		bRes = doRegisterUpperThruLoop(sPrefix, apDst, apIfSV, transport, tranconAnother, callidAnother, uri, request, from, to, keepContact, policy);
	} finally {
	// destructor
	if (tranconAnother != null) {
		tranconAnother.removeSession('@' + Long.toString(tid));
	}
	}
	return bRes;
}


/**
 * Each step relays the current client request and waits for the final reply. A 2xx records
 * success, a reply other than 401/407 is an error, and 401/407 is answered with relayed
 * credentials or passed to the client for a re-request.
 */
boolean doRegisterUpperThruLoop (String sPrefix, AddrPort apDst, AddrPort apIfSV, String transport, SIPtransportConnection tranconAnother, String callidAnother, String uri, String request, String from, String to, boolean keepContact, AuthPolicy policy) throws Exception
{
	SIPpacket pktRequest = packetReqLast;	// 送信済みのREGISTERがある場合に使用
	SIPpacket pktChallenge = null;
	SIPpacket pktResponse = null;
	for (int step=0; ; step++) {
		if (!isRunning()) {
			if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=" +503+ ": ending register process"); }
			sendResponse(pktRequest, 503, null, null, false);
			return false;
		}
		SIPpacket pkt = composeAnotherRegister(apDst, apIfSV, tranconAnother, pktRequest, callidAnother, request, from, to, keepContact);
		// With credential relaying, the first copy goes one CSeq lower so the credentialed retry,
		// built from the same request, carries a higher CSeq.
		if ((step == 0) && bAuthRelay && (authresult != null)) {
			pkt.putCSeq (pkt.seqnum - 1, "REGISTER");
		}
		if (bLoggingDebug) {
			StringBuilder wk = new StringBuilder();
			wk.append(sPrefix);
			if (pkt.bMirroring) { wk.append("mirroring: "); }
			wk.append("send to server: to=");
			wk.append(apDst.toString());
			wk.append('(');
			wk.append(transport);
			wk.append(')');
			wk.append(pkt.packetDump());
			log.filewriteln(wk.toString());
		}
		seqExpect = pkt.seqnum;
		// The thread table maps the upstream Call-ID to this task only while a reply is awaited.
		// This lets the dispatcher hand the reply to this task. The key is removed right after the
		// wait, also when sending or receiving throws.
		listener.tblSIPthread.putKey(callidAnother, this);
		try {
			sendSipPacket(pkt, apDst, true);
			for (;;) {
				// Mode 1 receives replies for the upstream Call-ID and expected CSeq; provisional
				// replies below 200 are skipped.
				pktResponse = receive(timeoutRecv, callidAnother, 1, seqExpect);
				if (pktResponse == null) { break; }
				if (pktResponse.responsecode >= 200) { break; }
				// not break as 100 trying response
			}
			seqExpect = -1;	// preparation at not reception retransmission
		} finally {
			listener.tblSIPthread.removeKey(callidAnother);
		}

		if (pktResponse == null) {
			if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: timeout res from server"); }
			// On timeout, bErrorExit decides between 408 to the client and treating the relay as
			// done.
			if (bErrorExit) {
				if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=" +408+ ": response timeout"); }
				sendResponse(pktRequest, 408, null, null, false);
				return false;
			}else{
				return true;	// normal
			}
		}
		if (bLoggingDebug) {
			StringBuilder wk = new StringBuilder();
			wk.append(sPrefix);
			if (pktResponse.bMirroring) { wk.append("mirroring: "); }
			wk.append("recv res from server:");
			wk.append(pktResponse.packetDump());
			log.filewriteln(wk.toString());
		}
		if (bLoggingDetail) {
			StringBuilder wk = new StringBuilder();
			wk.append(sPrefix);
			wk.append("recv res=");
			wk.append(pktResponse.responsecode);
			wk.append(" from server");
			log.filewriteln(wk.toString());
		}
		if ((pktResponse.responsecode >= 200) && (pktResponse.responsecode < 300)) {
			cntOkThruUpper++;

			// update minimum expires
			Record recordUpper = new Record();
			recordUpper.urlOriginal = SIPprotocol.getUri(pkt.header.get("Contact", "contact"));
			recordUpper.analyzePacket(pktResponse);
			// Keeps the smallest granted expiry: -1 then 1800 gives 1800, and a later 600 gives
			// 600.
			if ((recordUpper.expires >= 0) 
			  && ((expiresAdjust < 0) || (expiresAdjust > recordUpper.expires))) {
				expiresAdjust = recordUpper.expires;
			}

			// P-Associated-URI
			String schHeader = pktResponse.header.get("P-Associated-URI", "p-associated-uri");
			if (schHeader != null) { rulematch.addHeaderResponse("P-Associated-URI", schHeader); }
	
			// Service-Route: may include private-ip
			boolean replaceIP	= !apIfSV.equalsInetAddr(apIfUA);
			schHeader = pktResponse.header.get("Service-Route", "service-route");
			if (schHeader != null) {
				if (replaceIP==true) {			// reload 
					// Comma-separated Service-Route entries given as IP digits that point at the
					// server-side interface are replaced with this server's client-side route.
					String[] routeWithreq = StrUtil.split(schHeader, ',');
					for (int j=0; j<routeWithreq.length;j++) {
						try {
                            if (!AddressCommon.isIpDigits(routeWithreq[j])) { continue; }
							AddrPort checkaddr = SIPaddrPort.toAddrPort(routeWithreq[j]);
							if (apIfSV.equalsInetAddr(checkaddr)) {
								routeWithreq[j]	= SIPaddrPort.composeRouteLR(apIfUA.toString());
							}
						}catch (Exception e){}
					}
					rulematch.addHeaderResponse("Service-Route", routeWithreq);
				}else{					// as is
					rulematch.addHeaderResponse("Service-Route", schHeader);
				}
			}
	
			// Path: replace private-ip to public-ip from private lan
			String[] routeWithreq	= pktResponse.header.getArray("Path", "path");
			if (routeWithreq != null) {
				if (!bPathB2B	// as is
				 && replaceIP==true	// checked already
				 && (idxMyPath>=0)		// Top Lineは外部IP(Contactでも先頭)の為、最後から数えてマッチング
				 ) {			// replace or adding
					// With idxMyPath 2 and a 4-entry reply, index 1 is checked and, if it is the
					// server-side interface, replaced with the client-side route.
					int idxPvlan = routeWithreq.length - idxMyPath -1;	// 最後から数えてマッチング(idxMyPath)
					if (idxPvlan >= 0) {
						AddrPort checkaddr = SIPaddrPort.toAddrPort(routeWithreq[idxPvlan]);
						if (apIfSV.equalsInetAddr(checkaddr)) {
							routeWithreq[idxPvlan] = SIPaddrPort.composeRouteLR(apIfUA.toString());
						}
					}
				}
  				rulematch.addHeaderResponse("Path", routeWithreq);
				bPathExtension	= true;
			}
		
			// addSessionTransport
			if (tranconAnother != null) {
				// Registers a '%' session on the relay connection for the granted expiry.
				addSessionTransportTimer(true, tranconAnother, SIPprotocol.getUri(pktResponse.header.get("To", "to")),
					SIPprotocol.getUri(pktResponse.header.get("Contact", "contact")), expiresAdjust);	// UDP以外のTransportのpool管理用
			}
			return true;
		}
		if ((pktResponse.responsecode != 401) && (pktResponse.responsecode != 407)) {	// error
			cntError++;
			if (bErrorExit) {
				if (bLoggingDetail) {
					StringBuilder wk = new StringBuilder();
					wk.append(sPrefix);
					wk.append("failed: send response=");
					wk.append(pktResponse.responsecode);
					wk.append(": error");
					log.filewriteln(wk.toString());
				}
				// The error code is passed on with any Retry-After and Min-Expires from the
				// server.
				pktChallenge = composeResponsePacket(pktRequest, pktResponse.responsecode, null, null);
				String replyInterval = pktResponse.header.get("Retry-After", "retry-after");
				if (replyInterval  != null) { pktChallenge.header.replace("Retry-After", "retry-after", replyInterval); }
				String replyMinInterval = pktResponse.header.get("Min-Expires", "min-expires");
				if (replyMinInterval  != null) { pktChallenge.header.replace("Min-Expires", "min-expires", replyMinInterval); }
				sendSipPacket(pktChallenge, pktRequest.apResponsable, false);
				return false;
			}else{
				return true;	// "ok" as normal completion
			}
		}
		// The same challenge bound applies upstream: with maxTry 3, a challenge at step 3 ends the
		// relay.
		if (step >= maxTry) {
			if (bErrorExit) {
				if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: send response=" +403+ ": challenge counter is overflow"); }
				sendResponse(pktRequest, 403, null, null, false);
				return false;
			}else{
				return true;	// "ok" as normal completion
			}
		}
		// relay authorization
		if ((step == 0) && bAuthRelay && (authresult!=null) && (authresult.usrrecord != null)) {
			if (bLoggingDetail) { log.filewriteln(sPrefix+ "relay auth-info: username=" +authresult.param.username); }
			String sAuth = pktResponse.header.get("WWW-Authenticate", "www-authenticate");
			if (sAuth == null) { sAuth = pktResponse.header.get("Proxy-Authenticate", "proxy-authenticate"); }
			if (sAuth != null) {
				AuthParam param = AuthParam.getInstance(sAuth);
				if (param != null) {
					param.response = AuthCommon.calcResponse(param, "MD5", "REGISTER", authresult.param.username, authresult.usrrecord.password, uri);
					if (pktResponse.responsecode == 401) {
						pktRequest.header.replace("Authorization", "authorization", param.composeCredential());
					}else{
						pktRequest.header.replace("Proxy-Authorization", "proxy-authorization", param.composeCredential());
					}
					continue;
				}
			}
		}
		// Otherwise the server's challenge goes to the client and the loop waits for its
		// re-request.
		pktChallenge = composeChallengeResponse(pktRequest, pktResponse);
		if (bLoggingDebug) {
			StringBuilder wk = new StringBuilder();
			wk.append(sPrefix);
			if (pktChallenge.bMirroring) { wk.append("mirroring: "); }
			wk.append("forward: challenge:");
			wk.append(pktChallenge.packetDump());
			log.filewriteln(wk.toString());
		}
		sendSipPacket(pktChallenge, pktRequest.apResponsable, false);

		SIPpacket pkt2 = receive(timeoutRecv, callidRequest, 0, pktRequest.seqnum);
		for (;;) {
  			if (pkt2 == null) {
  				if (bLoggingDetail) { log.filewriteln(sPrefix+ "failed: timeout request from client"); }
  				return false;
  			}
  			// As in doRegister, retransmissions get the challenge again and a higher CSeq or
  			// another method ends the wait.
  			if ((pkt2.seqnum > pktRequest.seqnum) || (pkt2.hashrequest != pktRequest.hashrequest)) {
				break;
  			}
  			sendSipPacket(pktChallenge, pkt2.apResponsable, false);	// resend challenge-resp
			// reload and retry
  			pkt2 = receive(timeoutRecv, callidRequest, 0, pktRequest.seqnum);
		}
		pktRequest = pkt2;
		if (bResponse100) {
			sendResponse(pktRequest, 100, null, null, false);
		}
		if (bLoggingDebug) {
			StringBuilder wk = new StringBuilder();
			wk.append(sPrefix);
			if (pktRequest.bMirroring) { wk.append("mirroring: "); }
			wk.append("recv re-request:");
			wk.append(pktRequest.packetDump());
			log.filewriteln(wk.toString());
		}

		// adjust expires of re-request
		Record recordUpper = new Record();
		recordUpper.analyzePacket(pktRequest);
		// An unregister keeps its zero expiry; other re-requests get the forced expiry.
		if (recordUpper.expires == 0) {				// un-register
			;
		}else{
			if (expiresAdjust >= 0) {
				Record.setExpires(pktRequest, null, expiresAdjust);
			}
		}
	
		rulematch.setHeaders(pktRequest);		// reload
		// The re-request becomes the base for the next relay step.
		packetReqLast = pktRequest;		// for send upper

		// discard authorization header for reset
		((SIPsvListener)listener).auth.discardRealm("Authorization", policy.realm, this.packetReqLast.header);
		((SIPsvListener)listener).auth.discardRealm("Proxy-Authorization", policy.realm, this.packetReqLast.header);;
	}
}


/**
 * Session key is '%' for relays or '*' for local, then the host, '/', and the connection's remote
 * address. A positive expiry in seconds is stored in milliseconds, e.g. 600 becomes 600000; zero
 * or less removes the session.
 */
static void addSessionTransportTimer (boolean bIn, SIPtransportConnection tranconAnother, String hostUpper, String contact, long expires)
{
	if ((tranconAnother == null) || (tranconAnother.isClosed())) { return; }
	AddrPort apUpper = tranconAnother.getRemoteAddrPort();
	if (apUpper == null) { return; }
	String address= apUpper.toString();

	StringBuilder sbKeyword = new StringBuilder(hostUpper.length()+address.length()+2);
	if (bIn) { sbKeyword.append('%'); }		// upper/thru
	else { sbKeyword.append('*'); }		// local
	sbKeyword.append(hostUpper);
	sbKeyword.append('/');
	sbKeyword.append(address);

	String sKeyword = sbKeyword.toString();
	if (expires > 0) { tranconAnother.addSession(sKeyword, expires * 1000, contact); }
	else { tranconAnother.removeSession(sKeyword); }
}


/**
 * Resends a pending packet when due, up to ten times, with the delay RESEND_INIT_TIMER shifted
 * left by the send count capped at 3, e.g. 2x, 4x, then 8x. After that the entry is cleared and a
 * send timeout is reported.
 */
public void resend (ResendStat resendstat) throws Exception
{
	if (resendstat == null) { return; }
	long	timeNow	= System.currentTimeMillis();

	// resend response
	if (timeNow >= resendstat.timeNext) {
		if (resendstat.counter < 10) {		// overflow return
			resendstat.counter ++;
			// Sends are serialized on the SIPpacketEx class lock.
			synchronized (SIPpacketEx.class)	{ socket.send(resendstat.packet); }
			resendstat.timeLast	= timeNow;
			int counterCalc = resendstat.counter;
			if (resendstat.counter >= 3) { counterCalc = 3; }	// maximum: be contained in slow network
			resendstat.timeNext	= resendstat.timeLast + (RESEND_INIT_TIMER << counterCalc);
		}else{						// packet include response-timeout in the last
			clearResendStat(resendstat.id);
			// error
			messageHandler(this, MSG_TIMEOUT_SENDPACKET, resendstat.sippacket);
		}
	}
}


public void close ()
{
	// Drops this task's packet and address references before the superclass closes.
	packetReqLast	= null;
	authresult		= null;
	apIfUA			= null;
	apIfSV			= null;
	super.close();
}


/**
 * Holds the class lock so non-UDP connections are created one at a time. Failure returns null when
 * net.registrar.transport.try.udp is set and rethrows otherwise.
 */
private SIPtransportConnection obtainTransportConnection (String sPrefix, AddrPort apThru, String transport) throws Exception
{
	synchronized (register.class) {	// other than UDP, serialize
		SIPtransportConnection tranconAnother = null;
		try{
			// transport connection キャッシュロック (1度に1コネクションのみ作れる事が保証される)
  			tranconAnother= SIPtransportListener.obtainConnection(
  				transport, apThru, env, env.getFlag("net.registrar.transport.share.connection", true));
			// Tags the connection with this task's id; doRegisterUpperThru removes the tag when
			// the relay ends.
			tranconAnother.addSession('@' + Long.toString(tid));// generate instancies of owning in Connection.
		}catch (Exception e){
			if (env.getFlag("net.registrar.transport.try.udp", false)) { 
				if (bLoggingDebug) {
	  				StringBuilder wk = new StringBuilder();
	  				wk.append(sPrefix);
	  				wk.append(transport);
	  				wk.append(" failed");
					wk.append(": ");
					wk.append(e.toString());
					log.filewriteln(wk.toString());
				}
				return null;
			}
			throw e;
		}
		return tranconAnother;
	}
}


public void sendSipPacket (SIPpacket pkt, AddrPort ap, int mode, int timeresend, int timeterm) throws Exception
{
	// Responses on a closed connection are logged and dropped, while requests always go to the
	// superclass send.
	if ((pkt.trancon!=null) && (pkt.sign!=SIPpacket.SIGN_REQUEST) && pkt.trancon.isClosed()) {
		if (bLoggingDetail) {
			StringBuilder wk = new StringBuilder();
			wk.append("register.");
			wk.append(mid);
			wk.append(": ");
			wk.append(pkt.trancon.getID());
			wk.append(" has been closed");
			log.filewriteln(wk.toString());
		}
		return; 
	}
	super.sendSipPacket(pkt, ap, mode, timeresend, timeterm);
}


}
