package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.waittable.WaitingRequestRecord;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.rule.RuleTable;
import com.galvetix.net.sip.sv.session.SessionPlugin;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.str.StrDate;
import com.galvetix.thread.MessageableListener;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Per-session state of one proxied SIP transaction or dialog. It holds the source and destination
 * sides (csSrc, csDst), the matched rule, the loaded session plugin and the per-session policy
 * flags read from the environment in init(). The static counters are shared by all sessions and
 * are updated under the class lock.
 */
public class SessionStat extends SIPsessionRecord
{
	public boolean flagClosing   = false;           // true if this session will be destructed

	// The entry point
	public static int   cntActiveSession     = 0;   // active session count
	public static int   cntActiveInvite      = 0;   // active INVITE session count
	public static int   cntActiveInvitePeak  = 0;   // maximum active INVITE session count
	public static int   cntActiveSubscribe   = 0;   // active SUBSCRIBE session count
	public static int   cntSession           = 0;   // total session
	public static int   cntInvite            = 0;   // total INVITE session
	public static int   cntError             = 0;   // total error count
	public        long  cntPacket            = 0;   // packet count

	// Status
	public boolean  bInit;                      // true if once initialized
	public String   callid          = null;     // for original callid
	public int      hashMethod      = 0;    // method hash, for DB-holding
	public SIPex    sipex           = null;     // handled thread object
	public SessionStat  ssExPrev    = null;     // pluggable
	public SessionStat  ssExNext    = null;     // pluggable
	public RuleMatch    rulematch   = null;     // match status information
	public LogLevel     loglevel    = null;     // log level
	public String       prefixLog   = null;     // logging prefix
	public boolean      bLoggingDebug   = false;    // Logging for debug
	public boolean      bLoggingStatus  = false;    // Logging for status
	public boolean      bLoggingSystem  = false;    // Logging for system
	public boolean      bLoggingWarning = false;    // Logging for warning
	public boolean      bLoggingError   = false;    // Logging for error
	public SessionPlugin    ssplg   = null;     // plugin handling
	public int              senderEnd   = 0;    // last-sender end code
	public String           namePlugin  = null;     // for error identification
	public SessionPhase     ssph    = null;     // session status

	// Client status
	public ClientStat csSrc;                    // source status
	public ClientStat csDst;                    // destination status

	// Session Negotiation mode
	public boolean  bInitialPacket  = true;     // true if client forwarded already
	public String   idResendInitPacket = null;  // to avoid infinite retry
	public String   srcFrom         = null;     // original From URI
	public String   srcTo           = null;     // original To URI
	public String   srcFromPara     = null;     // ex. ";tag"
	public String   srcToPara       = null;     // ex. ";param"
	public String   dstFrom         = null;     // outgoing From URI
	public String   dstTo           = null;     // outgoing To URI
	public String   dstTransport    = null;     // destination transport mode
	public String   uriReqOutgoing  = null;     // outgoing request-URI

	// Transport control
	public boolean  flagTransportFollowReq      = false;
	public boolean  flagTransportPortListener   = true;
	public boolean  flagTransportCloseSession   = true;
	/**
	 * Set by init() only when the destination connection failed and no UDP fallback was taken. It
	 * stays null when the fallback rewrote rulematch.transport.
	 */
	Throwable       exTransport     = null;     // Transport exception to dest
	public boolean  bTransportConnectionFailed  = false;    // true if failed

	// for Spiral Hop
	public int      totalHopSpiral      = 0;    // total spirals
	public SessionStat  ssSpiralPrev    = null; // previous spiral session object

	// Retransmission status
	public boolean          bRecvRes        = false;    // true if need not waiting
	public boolean          bRecvFinalRes   = false;    // true if final-response is received
	public boolean          bRecvACK        = false;    // breceived ACK
	public boolean          bSentResSv      = false;    // any response on server-side
	public boolean          bSentFinalResSv = false;    // any response on server-side

	public boolean          bWaitRetry      = false;    // true if retrying now
	public boolean          bCancelReserved = false;    // true if CANCEL is received during retransmit
	public short            sCancelAccepted = 0;        // accepted phase (0:no, 1:reserve, 2:accepted)
	public boolean          bReserveTerminateClose  = false;    // true if session should be terminated by waiting timer

	public boolean          bClosed     = false;    // true if closed
	public int              phaseLast   = -1;       // phase left when the final phase was entered (-1: none)

	// Transport information
	public boolean  bSessionContinues  = false; // true if plugin wants session continuation
	public boolean  bIfaceLocalGlobal  = false; // true if LocalIF - GlobalIF

	public boolean  bIfaceBridgeLocal  = false; // true if LocalIF - LocalIF bridge
	public boolean  bIfaceBridgeAddrType = false;   // true if src & dst address type not match

	// Signaling usage condition
	public boolean  bKeyStatSetInit    = false; // true if caller
	public boolean  bKeyStatSetSpiralB2B = false;   // true if B2B-spiral new caller

	// Registrar
	public WaitingRequestRecord recRequestW4R = null;

	// Signaling policy
	public boolean  flagNATforce        = true;     // true if NAT processing is enforced
	public boolean  flagKeepURIparam    = false;    // true if keep original Request-URI parameters
	public boolean  flagKeepSubscParam  = true;     // true if remove same parameter with Event,Expires
	public boolean  flagAddRRoute       = true;     // true if Record-Route is added
	public boolean  flagAddRRouteLR     = true;     // true if lr parameter is added to Record-Route
	public boolean  flagReplRRoute      = true;     // true if Record-Route is replaced with routing-header
	public boolean  flagReplLastRRouteNAT = false;  // true if last Record-Route is replaced with routing-header
	public boolean  flagFollowRouteNAT  = true;     // true if Route header from NAT-ed request is followed
	public boolean  flagMultiRecordRoute = true;    // true if one more Record-Route is inserted
	public boolean  flagFtagRecordRoute = true;     // true if -caller and -callee in Record-Route
	public boolean  flagReqStatRoute    = false;    // true if Record-Route includes reqstat param
	public boolean  flagRRouteUseInitPort  = true;  // true if Record-Route uses initial request local-port
	public boolean  flagAcceptRouteSetAlways = false;    // true if route from recue and accept any Route header
	public boolean  flagAcceptRouteSetAnyINVITE = false; // true if route from recue and accept any Route header for INVITE
	public boolean  flagReplaceIfUnknown = false;   // true if Request-URI is replaced even domain is unknown
	public boolean  flagKeepOriginalRoute = false;  // true if Route header list is pre-existing
	public boolean  flagAddUserPhoneFromTelURI = true;  // true if user=phone is added if From/To user is matched from tel: URI
	public boolean  flagReplaceReqURIwithRoute  = true; // true if Request-URI is replaced with first found Route from recue
	public boolean  flagReplaceUniqCallID       = false;    // true if Call-ID is replaced
	public boolean  flagResendReliableToNonReliable = true; // true if resend reliable to non-reliable when 415 received
	public boolean  flagStopForwardIfCancelReceived = true; // true if stop forwarding if CANCEL is received
	public byte     modeReplaceUriMid               = 1;    // Request-URI replacement mode
	public boolean  flagRepContact      = true;     // true if replace Contact header with local address
	public boolean  flagRepContactNAT   = true;     // true if replace Contact header only in NAT condition
	public boolean  flagRepContactGlobal = true;    // true if replace Contact header only on global addr i/f
	public boolean  flagRepContactIfAddr = true;     // true if replace Contact by interface addr
	public boolean  flagRepContactOnlyIfAddr = true; // true if replace Contact only by interface addr
	public boolean  flagRepContactRegDB = true;     // true if replace Contact with registered-contact
	public boolean  flagRemoveDisplayName   = false;    // true if remove Display-Name in From/To header
	public boolean  flagContentVariable   = false;  // true if replace Content-Length with exact size
	public boolean  flagTakeSDPmultipart  = false;  // true if take SDP from multipart
	public boolean  flagMixMediaTransport = false;  // true if allow mix media transport (UDP/TCP)
	public boolean  flagMixMediaTransportSAVP = true; // true if allow mix media transport for SAVP case (opt)
	public boolean  flagRepSDPaddr      = true;     // true if replace c= and o= with local address
	public boolean  flagRepSDPaddrFarNAT = true;    // true if replace c= and o= with local address only at NAT-ed far end condition
	public boolean  flagUseAltAttrib    = true;     // true if replace to use specific transport m= attribute
	public boolean  flagDelAltAttrib    = true;     // true if remove m= attribute to avoid duplication
	public boolean  flagAutoPortMapRTP  = true;     // true if port mapped
	public boolean  flagRemoveRTPexNotInUse = true; // true if remove unused rtpex if the media-index does not match
	public boolean  flagNativeRTPex     = false;    // true if allow rtpex outside of range
	public boolean  flagICEattrRemove   = false;    // true if remove ICE attribute in SDP
	public boolean  flagICEattrReplace  = false;    // true to replace ICE attribute in SDP with alternative value
	public boolean  flagICEuseRTP       = false;    // true if use RTP without ICE
	public boolean  flagICEcloseRTP     = false;    // true if reject by 401 when RTP is not avaliable for ICE
	public boolean  flagICEaddInterfaceAsCndidate = false;  // true if local-interface is added as Candidate
	public boolean  bUACsupportsICE     = false;    // true if ICE was found but flagICEuseRTP was disabled
	public boolean  flagOpenFlowRtpRelay    = true; // true if openflow relay is used
	public boolean  flagPortMap4UAlocal = false;    // true if local mapped router
	public int      nPortMin4UA         = 1;        // local client port range (min)
	public int      nPortMax4UA         = 65535;    // local client port range (max)
	public boolean  flagDropIfPortMapFailed = true; // true if drop if failed to assign port
	public int      cntPortMapRetry     = 16;       // port map retry count
	public byte     modeRTPfollowRemoteAddr = Envrnmt.FLAG_AUTO;    // FLAG_AUTO,FLAG_DISABLE,FLAG_ENABLE
	public int      modeMediaIndex      = 255;      // 0 or 1 or 255 (255 = within 255 defer to ACK)
	public int      algorithmMediaIndex = 1;        // 0 or 1 (default is 1)
	public String   payloadTypesAudio   = null;     // audio payloadtype
	public String   payloadTypesVideo   = null;     // video payloadtype

	public boolean  flagMultiVia        = true;     // true if one more Via is inserted
	public boolean  flagPubAddrInVia    = false;    // true if Via contains global address
	public boolean  flagViaDebug        = false;    // true if Via-branch is replaced uniquely
	public boolean  flagAddRport        = com.galvetix.net.sip.SIPpacket.bAddRport;  //true if rport added
	public boolean  flagAdjustIF        = false;    // true if transport interface overwrite by rule
	public boolean  flagIgnoreNoInterface = true;   // true if No Interface rule response code will be ignored
	public boolean  flagIgnoreWrongReqURI = false;  // true if wrong Request-URI request code will be ignored
	public boolean  flag404UPDATEifUniqReqURI = false;  // true if answers 404 for UPDATE if Request-URI is unique
	public boolean  flagReParseVia      = false;    // true if SIP message is re-parsed if any Via-header was ignored
	public boolean  flagRejectCANCELAfterFinal = true;  // true if CANCEL after final response is rejected
	public boolean  flagHideLoopback    = true;     // true if Hide a loopback ip from a message except Via
	public boolean  flagHideLoopbackVia = false;    // true if Hide a loopback ip from Via of a message
	public boolean  flagThruAnonymousLocalhost = true;  // true if thru anonymous with localhost IP addr
	public boolean  flagAddRemoteIpIfSDP = false;   // true if add remote ip to message from outbound proxy
	public boolean  flagB2B             = false;    // true If B2BUA mode
	public boolean  flagSubscribeRefreshNoToTag = true; // true If SUBSCRIBE refresh request without To tag is accepted
	public boolean  flagAcctUniqCallID  = true;     // true if accounting makes use of call-idm-1
	public boolean  flagDumpStat        = false;    // ture if timeout dump is activated
	public int      limitHopCount       = 0;        // >0 if max-forwards limit is
	public int      sizeMTU             = SIPpacket.PACKET_SIZE_UDP;     // mtu size
	public boolean  flagCheckSizeMTU    = false;    // true if mtu check is enabled
	public boolean  flagReduceSizeIfMTU = true;     // true if all additional headers and sdp will be removed
	public static final int MAX_FAILOVER = -1;      // maximum failover (infinity)
	public boolean  flagFailoverDnsSrv  = true;     // true if failover by DNS-SRV is enabled
	public boolean  flagFailoverRegDB   = true;     // true if failover by REG-DB is enabled
	public int      maxFailover         = MAX_FAILOVER; // maximum failover count
	public int      cntFailover         = 0;        // current failover count
	public int      cntFailoverSrv      = 0;        // current DNS-SRV failover count
	public long     timerT1             = 500;      // T1-timer (msec)
	public long     timeWait            = 0;        // timeout

/**
 * Stays null unless "net.sip.header.ex.1" is configured. The extra-header table is only built when
 * the first numbered entry exists.
 */
public  SIPheaderTable  tblHeaders  = null;

  public  boolean bRouteName = false;
  public  Pattern patternOutsideDialog  = null;
  public  int  hashMethodOutsideDialog  = 0;
  public  SessionStat  ssOriginalDialog = null;

//--------------------------------------------------------------------------------
public SessionStat( long sid, SIPex sipex, SIPpacket ppacket, RuleMatch rulematch, Envrnmt e ) throws Throwable
{
  // The constructor only registers the session in the global counters. The rest of the state is
  // built later by init(), so bInit stays false until that call completes.
  this.sid      = sid;
  this.sipex    = sipex;
  this.rulematch= rulematch;
  this.env      = e;

  prefixLog = "session." + this.sid;
  hashMethod= ppacket.hashrequest;
  hashMethodOutsideDialog = ppacket.hashRequestOutsideDialog;

  // Addup the TOTAL session
  synchronized( SessionStat.class ){
    cntActiveSession++;
    cntSession++;
    if ( hashMethod == com.galvetix.net.sip.SIPheader.REQ_INVITE ){
      cntActiveInvite++;
      cntInvite++;
      if ( cntActiveInvite > cntActiveInvitePeak ){
        cntActiveInvitePeak = cntActiveInvite;
      }
    }else if ( hashMethod == com.galvetix.net.sip.SIPheader.REQ_SUBSCRIBE ){
      cntActiveSubscribe++;
    }
  }

  // Env
  flagStopForwardIfCancelReceived = e.getFlag( "net.sip.stop-forward.after-cancel", flagStopForwardIfCancelReceived );
}

//--------------------------------------------------------------------------------
public void init( SIPpacket ppacket ) throws Exception
{
String s;

  callid    = ppacket.callid;

  // Logging (level must be initialized before plugin reference)
  loglevel = new LogLevel(
    env.getInt( "net.sip.loglevel.console", 0 ),
    env.getInt( "net.sip.loglevel.file",    10 ) );
  bLoggingDebug   = loglevel.Require( 64 );
  bLoggingStatus  = loglevel.Require( 16 );
  bLoggingSystem  = loglevel.Require( 1 );
  bLoggingWarning = loglevel.Require( 4 );
  bLoggingError   = loglevel.Require( 2 );

  // Get prior ss to check same session repeats (only on request)
  if ( ppacket.keystatPrevious != null ){
    // Looks up the session of the previous spiral hop of the same call, if the packet carries one.
    // getFirstSessionStat() and setTotalHopSpiral() later walk this chain.
    ssSpiralPrev = (SessionStat)sipex.listener.tblSession.get( ppacket.keystatPrevious );
  }

  // Duplicate incoming packet for information
  packetInitial = ppacket.duplicate();

  // original session stat
  if ( ppacket.ssiOriginalDialog instanceof SessionStat ){
    this.ssOriginalDialog = (SessionStat)ppacket.ssiOriginalDialog;
  }

  // Src address/tag
  s = ppacket.header.get( "From", "from" );
  // The URI and its parameters are stored separately. The parameters keep a leading ';' so they
  // can be appended as is. With no parameters the field is "", not null.
  srcFrom = SIPprotocol.getUri( s );
  srcFromPara = SIPprotocol.getUriParam( s );
  if ( srcFromPara != null ) srcFromPara = ';' + srcFromPara;
  else srcFromPara = "";

  // Dst address/tag
  s = ppacket.header.get( "To", "to" );
  srcTo = SIPprotocol.getUri( s );
  srcToPara = SIPprotocol.getUriParam( s );
  if ( srcToPara != null ) srcToPara = ';' + srcToPara;
  else srcToPara = "";

  // Captured Dst address/tag
  if ( rulematch.huDstFrom != null && rulematch.huDstFrom.uri != null )
    dstFrom = rulematch.huDstFrom.uri;
  else dstFrom = srcFrom;

  // Captured Dst address/tag
  if ( rulematch.huDstTo != null && rulematch.huDstTo.uri != null )
    dstTo = rulematch.huDstTo.uri;
  else dstTo = srcTo;

  // for openflow destination address
  if ( rulematch.apIFDst == null ){
    rulematch.apIFDst = sipex.listener.util.getLocalInterface( rulematch.apCallDst.getInetAddr(), sipex );
  }

  // Initiate transport i/f
  csSrc = new ClientStat();
  csDst = new ClientStat();
  csSrc.bSrc  = true;
  csDst.bSrc  = false;
  csSrc.callid= callid;
  csDst.callid= callid;
  csSrc.tag   = SIPprotocol.getParam( ppacket.header.get( "From", "from" ), "tag" );
  csSrc.other = csDst;
  csDst.other = csSrc;

  // Initiate svside for auth
  csSrc.svside = new ClientStat();
  csDst.svside = new ClientStat();
  csSrc.svside.other = csDst.svside;
  csDst.svside.other = csSrc.svside;

  // initiate src interface and contact
  csSrc.hopSpiral = ppacket.sph;
  csSrc.bInNAT= rulematch.flagNATfarEndSrc;
  csSrc.apContact = rulematch.apCallSrc;
  csSrc.apContactOrg = ppacket.apContactOrg;
  csSrc.apLastSent = rulematch.apCallDst;
  csSrc.apLastSentInvite = rulematch.apCallDst;
  csSrc.uriAlias  = srcFrom;

  // Friendly-Find(b)
  csSrc.transport = ppacket.transport;
  // On a connection-oriented transport the connection's own local address is used when it shares
  // the IP of the rule's interface. Otherwise the rule's interface is kept.
  if ( !csSrc.transport.equals( "UDP" ) ){
    csSrc.trancon = ppacket.trancon;
    if ( env.getFlag( "net.sip.transport.interface.uac", false ) ){
      csSrc.apIF    = csSrc.trancon.getLocalAddrPort();
    }else{
      AddrPort apCon = csSrc.trancon.getLocalAddrPort();
      if ( apCon.equalsInetAddr( rulematch.apIFSrc ) ){
        csSrc.apIF = apCon;
      }else{
        csSrc.apIF = rulematch.apIFSrc;
        // A TLS connection on the listener port gets the next port up (for example 5060 becomes
        // 5061). No copy is made, so the port change also shows on rulematch.apIFSrc.
        if ( csSrc.apIF.port == SIPaddrPort.portListener &&
             csSrc.transport.equals( "TLS" ) ){
          csSrc.apIF.port++;
        }
      }
    }
  }else{
    csSrc.apIF = rulematch.apIFSrc;
  }
  // Friendly-Find(e)
  csSrc.bGlobalIF = csSrc.apIF.isGlobalAddress();
  csSrc.strIFap   = csSrc.apIF.toString();
  csSrc.strIFapInvite = csSrc.strIFap;
  csSrc.strIFadr  = csSrc.apIF.szAddr;
  csSrc.portInit  = csSrc.apIF.port;
    // Keycode Base Codeing
    if( ppacket.keystat != null ){
      csSrc.keycode = ppacket.keystat.getKeyCode();
    }
    csSrc.keycodeBase = csSrc.keycode;
  csSrc.nameUserAgent = ppacket.header.get( "User-Agent", "user-agent" );

  // initiate dst interface and contact
  csDst.bInNAT= rulematch.flagNATfarEndDst;
  csDst.apContact = rulematch.apCallDst;
  csDst.apLastSent = rulematch.apCallSrc;
  csDst.apLastSentInvite = rulematch.apCallSrc;
  csDst.uriAlias  = srcTo;
  csDst.nameUserAgent = rulematch.useragentRegistred;     // may get unknown name
  dstTransport    = csDst.transport = rulematch.transport;
  // Obtains or shares an outgoing connection to the destination. A failure does not abort init():
  // the session falls back to UDP and the rule name gets a "-failed" suffix, for example "r1 &
  // TCP-failed".
  if ( !dstTransport.equals( "UDP" ) ){
    try{
      csDst.trancon = SIPtransportListener.obtainConnection( dstTransport, csDst.apContact, env,
        env.getFlag( "net.sip.transport.share.connection", true ) );
      if ( env.getFlag( "net.sip.transport.interface.uas", false ) ){
        csDst.apIF      = csDst.trancon.getLocalAddrPort();
      }else{
        AddrPort apCon = csDst.trancon.getLocalAddrPort();
        if ( apCon.equalsInetAddr( rulematch.apIFDst ) ){
          csDst.apIF = apCon;
        }else{
          csDst.apIF = rulematch.apIFDst;
          if ( csDst.apIF.port == SIPaddrPort.portListener &&
               csDst.transport.equals( "TLS" ) ){
            csDst.apIF.port++;
          }
        }
      }
      csDst.bGlobalIF = csDst.apIF.isGlobalAddress();
      csDst.strIFap   = csDst.apIF.toString();
      csDst.strIFapInvite = csDst.strIFap;
      csDst.strIFadr  = csDst.apIF.szAddr;
      csDst.portInit  = csDst.apIF.port;
    }catch( Throwable ex ){
      bTransportConnectionFailed = true;
      StringBuilder sbRuleName = new StringBuilder( rulematch.rulename.length() + rulematch.transport.length() + 10 );
      sbRuleName.append( rulematch.rulename ).append( " & " ).append( rulematch.transport ).append( "-failed" );
      rulematch.rulename = sbRuleName.toString();
      csDst.transport = "UDP";
      dstTransport    = csDst.transport;
      csDst.trancon   = null;
      // The fallback is adopted into the rule only for plain connectivity failures, and only when
      // UDP retry is enabled or the rule's session name starts with "failover". For any other
      // failure the exception is kept in exTransport.
      if ( ( env.getFlag( "net.sip.transport.try.udp", false ) ||
             ( rulematch != null && rulematch.session != null && rulematch.session.startsWith( "failover" ) ) ) &&
           ( ex instanceof java.net.ConnectException ||
             ex instanceof java.net.SocketTimeoutException ||
             ex instanceof java.net.BindException ||
             ex instanceof java.net.NoRouteToHostException ||
             ex instanceof javax.net.ssl.SSLPeerUnverifiedException
             ) ){
        rulematch.transport = dstTransport;
      }else{
        exTransport = ex;
      }
    }
  }
  // This block runs both for a configured UDP destination and after the fallback above has
  // switched dstTransport to "UDP". Either way the destination interface then comes from the rule.
  if ( dstTransport.equals( "UDP" ) ){
    csDst.apIF      = rulematch.apIFDst;
    csDst.bGlobalIF = csDst.apIF.isGlobalAddress();
    csDst.strIFap   = csDst.apIF.toString();
    csDst.strIFapInvite = csDst.strIFap;
    csDst.strIFadr  = csDst.apIF.szAddr;
    csDst.portInit  = csDst.apIF.port;
  }
  // Bridge flags: bIfaceLocalGlobal means a local source interface with a global destination
  // interface. bIfaceBridgeLocal means two different local interfaces. bIfaceBridgeAddrType means
  // one side is IPv4 and the other IPv6.
  bIfaceLocalGlobal = ( !csSrc.bGlobalIF && csDst.bGlobalIF );
  bIfaceBridgeLocal = ( !csSrc.bGlobalIF && !csDst.bGlobalIF &&
                        !( csSrc.apIF.equalsInetAddr( csDst.apIF ) ) );
  bIfaceBridgeAddrType = ( csSrc.apIF.isIPv6() != csDst.apIF.isIPv6() );
  if ( sipex.listener.apMapped != null ){
    if ( sipex.listener.apMapped.equals( csSrc.apIF ) ) csSrc.bMappedRouter = true;
    if ( sipex.listener.apMapped.equals( csDst.apIF ) ) csDst.bMappedRouter = true;
  }

  // Various B2B mode switch
  flagB2B           = env.getFlag( "net.sip.b2bua", flagB2B );
  // B2BUA mode only changes defaults. The environment keys read below still override each of these
  // flags.
  if ( flagB2B ){
    flagMultiVia          = false;        // false as B2BUA origin
    flagMultiRecordRoute  = false;        // false as B2BUA origin
    flagAddRRoute         = false;        // false as B2BUA origin
    flagReqStatRoute      = true;
    flagRepContact        = true;
    flagRepContactNAT     = true;
    flagReplaceUniqCallID = true;         // true as default
  }
  // When the original dialog replaced its Call-ID, this session reuses the Call-ID of the opposite
  // side instead of making a new one. That keeps a single mapping in both directions.
  if ( ssOriginalDialog != null && ssOriginalDialog.flagReplaceUniqCallID ){
    flagReplaceUniqCallID = true;
    if ( callid.equals( ssOriginalDialog.csSrc.callid ) ) csDst.callid = ssOriginalDialog.csDst.callid;
    else csDst.callid = ssOriginalDialog.csSrc.callid;
  }else{
    flagReplaceUniqCallID = env.getFlag( "net.sip.replace.callid", flagReplaceUniqCallID );
    if ( flagReplaceUniqCallID ){
      csDst.callid = SIPprotocol.composeAnotherCallID( callid, csDst.apContact, csDst.apIF );
    }
  }
  flagKeepURIparam      = env.getFlag( "net.sip.keep.uri-param", flagKeepURIparam );
  flagKeepSubscParam    = env.getFlag( "net.sip.keep.subsc-param", flagKeepSubscParam );
  // The inner lookup of the second key supplies the default for the first key. So
  // "net.sip.addrecordroute" wins whenever it is set.
  flagAddRRoute         = env.getFlag( "net.sip.addrecordroute", env.getFlag( "net.sip.addreordroute", flagAddRRoute ) );
  flagAddRRouteLR       = env.getFlag( "net.sip.addrecordroute.lr", env.getFlag( "net.sip.addreordroute.lr", flagAddRRouteLR ) );
  flagReplRRoute        = env.getFlag( "net.sip.replacerecordroute", flagReplRRoute );
  flagReplLastRRouteNAT = env.getFlag( "net.sip.replacerecordroute.nat", flagReplLastRRouteNAT );
  flagFollowRouteNAT    = env.getFlag( "net.sip.followroute.nat", flagFollowRouteNAT );
  flagMultiRecordRoute  = env.getFlag( "net.sip.recordroute.multiple", flagMultiRecordRoute );
  flagReqStatRoute      = env.getFlag( "net.sip.recordroute.reqstat", flagReqStatRoute );
  flagAcceptRouteSetAlways = env.getFlag( "net.sip.routeset.accept.always", flagAcceptRouteSetAlways );
  flagAcceptRouteSetAnyINVITE = env.getFlag( "net.sip.routeset.accept.invite", flagAcceptRouteSetAnyINVITE );
  flagReplaceIfUnknown  = env.getFlag( "net.sip.replace.unknown", flagReplaceIfUnknown );
  flagRRouteUseInitPort = env.getFlag( "net.sip.recordroute.use.initport", flagRRouteUseInitPort );
  flagKeepOriginalRoute = env.getFlag( "net.sip.route.keep.preexisting", flagKeepOriginalRoute );
  flagAddUserPhoneFromTelURI = env.getFlag( "net.sip.add.userphone",
                                            flagAddUserPhoneFromTelURI );
  flagReplaceReqURIwithRoute = env.getFlag( "net.sip.replace.requri.route.nolr",
                                            flagReplaceReqURIwithRoute );
  modeReplaceUriMid     = env.getByte( "net.sip.replace.uri.mid", modeReplaceUriMid );
  csSrc.flagFixedAddrPort = env.getFlag( "net.sip.fixed.addrport.uac", csSrc.flagFixedAddrPort );
  csDst.flagFixedAddrPort = env.getFlag( "net.sip.fixed.addrport.uas", csDst.flagFixedAddrPort );
  csSrc.modeResponseDest = env.getByte( "net.sip.mode.resdest.uac", csSrc.modeResponseDest );
  csDst.modeResponseDest = env.getByte( "net.sip.mode.resdest.uas", csDst.modeResponseDest );
  csSrc.urltype           = env.getStr( "net.sip.urltype.uac", csSrc.urltype );
  csDst.urltype           = env.getStr( "net.sip.urltype.uas", csDst.urltype );
  flagFailoverDnsSrv    = env.getFlag( "net.sip.failover.dns.srv", flagFailoverDnsSrv );
  flagFailoverRegDB     = env.getFlag( "net.sip.failover.register", flagFailoverRegDB );
  maxFailover           = env.getInt( "net.sip.failover.max", maxFailover );
  flagRepContact        = env.getFlag( "net.sip.replacecontact", flagRepContact );
  flagRepContactNAT     = env.getFlag( "net.sip.replacecontact.nat", flagRepContactNAT );
  flagRepContactGlobal  = env.getFlag( "net.sip.replacecontact.global", flagRepContactGlobal );
  flagRepContactIfAddr  = env.getFlag( "net.sip.replacecontact.ifaddr", flagRepContactIfAddr );
  flagRepContactOnlyIfAddr = env.getFlag( "net.sip.replacecontact.only.ifaddr", flagRepContactOnlyIfAddr );
  flagRepContactRegDB   = env.getFlag( "net.sip.replacecontact.regdb", flagRepContactRegDB );
  flagRemoveDisplayName   = env.getFlag( "net.sip.remove.displayname", flagRemoveDisplayName );
  // WebSocket sources default to no forced NAT handling, whatever the field held before. Only the
  // ".ws" key can turn it on.
  if ( csSrc.transport.equals( "WS" ) ){
    flagNATforce = env.getFlag( "net.nat.force.ws", false );
  }else{
    flagNATforce  = env.getFlag( "net.nat.force", flagNATforce );
  }
  flagContentVariable   = env.getFlag( "net.sip.content.variable", flagContentVariable );
  flagTakeSDPmultipart  = env.getFlag( "net.sip.replacesdp.multipart", flagTakeSDPmultipart );
  flagMixMediaTransport = env.getFlag( "net.sip.sdp.mix.transport", flagMixMediaTransport );
  flagMixMediaTransportSAVP = env.getFlag( "net.sip.sdp.mix.transport.savp", flagMixMediaTransportSAVP );
  flagRepSDPaddr        = env.getFlag( "net.sip.replacesdp.ipaddr", flagRepSDPaddr );
  flagRepSDPaddrFarNAT  = env.getFlag( "net.sip.replacesdp.ipaddr.farend", flagRepSDPaddrFarNAT );
  flagUseAltAttrib      = env.getFlag( "net.sip.sdp.a-alt.use", flagUseAltAttrib );
  flagDelAltAttrib      = env.getFlag( "net.sip.sdp.a-alt.del", flagDelAltAttrib );
  flagAutoPortMapRTP    = env.getFlag( "net.rtp.portmap.auto", flagAutoPortMapRTP );
  flagRemoveRTPexNotInUse = env.getFlag( "net.rtp.remove.notinuse", flagRemoveRTPexNotInUse );
  flagNativeRTPex       = env.getFlag( "net.rtp.native", flagNativeRTPex );
  flagICEattrRemove     = env.getFlag( "net.rtp.remove.ice", flagICEattrRemove );
  // Removing ICE attributes takes precedence, so no other ICE option is read when it is on.
  // Replacing ICE turns on RTP-with-ICE by default, but "net.rtp.with.ice" can still turn it off.
  if ( !flagICEattrRemove ){
    flagICEattrReplace    = env.getFlag( "net.rtp.replace.ice", flagICEattrReplace );
    if ( flagICEattrReplace ) flagICEuseRTP = true;
    flagICEuseRTP         = env.getFlag( "net.rtp.with.ice", flagICEuseRTP );
    flagICEcloseRTP       = env.getFlag( "net.rtp.close.ice", flagICEcloseRTP );
    flagICEaddInterfaceAsCndidate = env.getFlag( "net.rtp.add.candidate.ice", flagICEaddInterfaceAsCndidate );
  }
  flagDropIfPortMapFailed = env.getFlag( "net.rtp.portmap.fail.drop", flagDropIfPortMapFailed );
  cntPortMapRetry       = env.getInt( "net.rtp.portmap.retry.cnt", cntPortMapRetry );
  modeRTPfollowRemoteAddr = env.getFlagOrAuto( "net.rtp.follow.remoteaddr", modeRTPfollowRemoteAddr );
  flagPortMap4UAlocal   = env.getFlag( "net.rtp.portmap.ua.local", flagPortMap4UAlocal );
  // The client port range is read only when local port mapping is enabled. Otherwise it keeps
  // 1..65535.
  if ( flagPortMap4UAlocal ){
    nPortMin4UA         = env.getInt( "net.rtp.portmap.ua.port.min", nPortMin4UA );
    nPortMax4UA         = env.getInt( "net.rtp.portmap.ua.port.max", nPortMax4UA );
  }
  // With a mapped router on either side and local port mapping enabled, the rule's RTP relay mode
  // is set to 2.
  if ( flagPortMap4UAlocal && ( csSrc.bMappedRouter || csDst.bMappedRouter ) ){
    rulematch.modeRTPrelay = RuleMatch.MODE_OFF;
  }
  modeMediaIndex        = env.getInt( "net.rtp.mediaindex.mode", modeMediaIndex );
  algorithmMediaIndex   = env.getInt( "net.rtp.mediaindex.algorithm", algorithmMediaIndex );
  payloadTypesAudio     = env.getStr( "net.rtp.audio.payloadtype" );
  payloadTypesVideo     = env.getStr( "net.rtp.video.payloadtype" );
  // Must run after the interfaces are set. It only fills the RTP interface and port when the key
  // is configured.
  setRTPaddrPort( csSrc, "net.rtp.ifsrc" );
  setRTPaddrPort( csDst, "net.rtp.ifdst" );
  flagOpenFlowRtpRelay  = env.getFlag( "net.rtp.openflow.use", flagOpenFlowRtpRelay );
  // The OpenFlow relay is used only when the key allows it, a manager exists, and that manager
  // reports packet relay as enabled.
  if( flagOpenFlowRtpRelay && sipex.listener.mgrOpenFlow != null ){
    flagOpenFlowRtpRelay = sipex.listener.mgrOpenFlow.isEnablePacketRelay();
  }else{
    flagOpenFlowRtpRelay = false;
  }
  flagMultiVia          = env.getFlag( "net.sip.via.multiple", flagMultiVia );
  flagPubAddrInVia      = env.getFlag( "net.sip.via.contain.public", flagPubAddrInVia );
  flagViaDebug          = env.getFlag( "net.sip.via.debug", flagViaDebug );
  flagHideLoopback      = env.getFlag( "net.sip.hide.loopback", flagHideLoopback );
  flagHideLoopbackVia   = env.getFlag( "net.sip.hide.loopback.via", flagHideLoopbackVia );
  flagThruAnonymousLocalhost = env.getFlag( "net.sip.thru.anonymous", flagThruAnonymousLocalhost );
  flagAddRemoteIpIfSDP  = env.getFlag( "net.sip.ifsdp.add.remoteip", flagAddRemoteIpIfSDP );
  flagAddRport          = env.getFlag( "net.sip.addrport", flagAddRport );
  flagAdjustIF  = env.getFlag( "net.sip.adjustif.session", flagAdjustIF );
  flagIgnoreNoInterface = env.getFlag( "net.sip.ignore.response.no-interface", flagIgnoreNoInterface );
  flagIgnoreWrongReqURI = env.getFlag( "net.sip.ignore.request.wrong-uri", flagIgnoreWrongReqURI );
  flag404UPDATEifUniqReqURI = env.getFlag( "net.sip.update-request.uniq-uri.404", flag404UPDATEifUniqReqURI );
  flagReParseVia        = env.getFlag( "net.sip.reparse.via", flagReParseVia );
  flagRejectCANCELAfterFinal = env.getFlag( "net.sip.cancel.reject.afterfinal", flagRejectCANCELAfterFinal );
  flagTransportFollowReq = env.getFlag( "net.sip.transport.follow.request", flagTransportFollowReq );
  flagTransportPortListener = env.getFlag( "net.sip.transport.contact.port.listener", flagTransportPortListener );
  // Must follow the read of flagTransportPortListener, which composeListenerInterface() depends
  // on.
  csSrc.strIFapListener = composeListenerInterface( csSrc );
  csDst.strIFapListener = composeListenerInterface( csDst );
  flagTransportCloseSession = env.getFlag( "net.sip.transport.no-connection.no-session", flagTransportCloseSession );
  flagSubscribeRefreshNoToTag = env.getFlag( "net.sip.subscribe.accept.nototag", flagSubscribeRefreshNoToTag );
  flagAcctUniqCallID    = env.getFlag( "net.sip.acct.uniq.call-id", flagAcctUniqCallID );
  flagResendReliableToNonReliable = env.getFlag( "net.sip.resend.reliable", flagResendReliableToNonReliable );
  limitHopCount         = env.getInt( "net.sip.max-forwards-limit", 0 );
  sizeMTU               = env.getInt( "net.sip.mtu.size", sizeMTU );
  flagCheckSizeMTU      = env.getFlag( "net.sip.mtu.flag.check", flagCheckSizeMTU );
  flagReduceSizeIfMTU   = env.getFlag( "net.sip.mtu.flag.reduce", flagReduceSizeIfMTU );

  // Set T1 Timer by environment setting
  timerT1 = env.getLong( "net.sip.timer.t1", timerT1 );
  sipex.setT1( timerT1 );

  if ( env.getStr( "net.sip.header.ex.1" ) != null ){
    tblHeaders = new SIPheaderTable();
    tblHeaders.setFromEnv( env, "net.sip.header.ex." );
  }

  // Dump timeout OR not
  flagDumpStat = env.getFlag( "net.sip.log.dump.stat", flagDumpStat );

  // initialize pattern for session outside diaog
  s = env.getStr( "net.sip.outside.dialog.pattern" );
  // A pattern that names SUBSCRIBE or REFER but not NOTIFY also gets "|^NOTIFY" appended, so the
  // NOTIFYs those requests produce match too. For example "^SUBSCRIBE" becomes
  // "^SUBSCRIBE|^NOTIFY".
  if ( s != null ){
    if ( ( s.indexOf( "SUBSCRIBE" ) >= 0 || s.indexOf( "REFER" ) >= 0 ) &&
          s.indexOf( "NOTIFY" ) < 0 ) s = s + "|^NOTIFY";

    // Compile
    patternOutsideDialog = Pattern.compile( s );
  }

  // Get Plugin from class information
  ssplg = SessionPlugin.load( this, sipex, ppacket, env, sipex.log, loglevel, rulematch );
  namePlugin = ssplg.getClass().getName();

  // Phase initialization for timeout length
  ssph = new SessionPhase( ssplg.timePhase, ssplg.timeOut );

  // Session initialized
  bInit = true;
}

//--------------------------------------------------------------------------------
  @Override
  public synchronized void close()
  {
    if ( bClosed ) return;
    bClosed = true;

    // Verify the session result
    if ( ssph != null && ssph.result > 0 &&
         ssph.error != 401 && ssph.error != 407 ){
      synchronized( SessionStat.class ){
        cntError++;
      }
    }

    // Discounts the TOTAL session
    synchronized( SessionStat.class ){
      cntActiveSession--;
      // The active counters are clamped so they never go below zero.
      if ( cntActiveSession < 0 ) cntActiveSession = 0;
      if ( hashMethod == com.galvetix.net.sip.SIPheader.REQ_INVITE ){
        cntActiveInvite--;
        if ( cntActiveInvite < 0 ) cntActiveInvite = 0;
      }else if ( hashMethod == com.galvetix.net.sip.SIPheader.REQ_SUBSCRIBE ){
        cntActiveSubscribe--;
      }
    }

    // Exit plugin
    if ( ssplg != null ){
      // A failure in the plugin's exit is only logged, so super.close() still runs.
      try{
        ssplg.exit();
      }catch( Throwable ex ){
        sipex.log.println( ex, loglevel, 8 );
      }
    }

    // Close record
    super.close();
  }

//--------------------------------------------------------------------------------
public void clear()
{
  try{
    this.sipex          = null;
    this.ssExPrev       = null;
    this.ssExNext       = null;
    this.ssph           = null;
    this.exTransport    = null;
    this.ssSpiralPrev   = null;
    if ( csSrc != null ){
      csSrc.clear();
      csSrc = null;
    }
    if ( csDst != null ){
      csDst.clear();
      csDst = null;
    }
    if ( ssplg != null ){
      ssplg.clear();
      ssplg = null;
    }
    if ( tblHeaders != null ){
      tblHeaders.clear();
      tblHeaders = null;
    }
    if ( rulematch != null ){
      rulematch.clearPre();
    }
  }catch( Throwable ex ){
  }
}

// returns true if the session can be closed
  public boolean isToClose()
  {
    try{
      long timeNow = System.currentTimeMillis();
      boolean flag = (
        ssph.result != SessionPhase.RESULT_UNDEFINED &&
        ( bRecvACK ||
          ( csSrc.responseWaitACK == 0 && csDst.responseWaitACK == 0 &&
            csSrc.svside.responseWaitACK == 0 && csDst.svside.responseWaitACK == 0 ) ) &&
        csSrc.tblWaitResponse.sizeActive == 0 && csDst.tblWaitResponse.sizeActive == 0 &&
        csSrc.svside.tblWaitResponse.sizeActive == 0 && csDst.svside.tblWaitResponse.sizeActive == 0 &&
        ( !bWaitRetry || timeNow > ssph.timeLastResponse + 64L * timerT1 ) &&
        ( bRecvFinalRes || bSentFinalResSv ||
          timeNow > ssph.timePhase[1] + 64L * timerT1 ) &&
        ssplg.isToClose() );

      if ( flagDumpStat ){
        dump( flag );
      }else{
        csSrc.tblWaitResponse.refresh();
        csDst.tblWaitResponse.refresh();
        csSrc.svside.tblWaitResponse.refresh();
        csDst.svside.tblWaitResponse.refresh();
      }
      return flag;
    }catch( Throwable ex ){
      // Anything
      return true;
    }
  }
  /**
   * Writes the close decision and a four-column table of the pending waits to the log file. The
   * columns are src, src.svside, dst.svside and dst. In each column the last extra cell holds the
   * response code still waiting for ACK.
   */
  private void dump( boolean flag )
  {
    StringBuilder buf  = new StringBuilder();
    buf.append( prefixLog ).append( ": stat: result=" ).
      append( ssph.getResultPhrase() ).append( '(' ).append( ssph.result ).
      append( ")  close=" ).append( flag );
    if ( !flag && bWaitRetry && System.currentTimeMillis() < ssph.timeLastResponse + 64L * timerT1 ){
      buf.append( " ( wait-retry )" );
    }
    buf.append( "\r\n" );


    String[] ss1;
    String[] ss2;
    String[] ss3;
    String[] ss4;

    int size1  = csSrc.tblWaitResponse.sizeActive;
    int size2  = csSrc.svside.tblWaitResponse.sizeActive;
    int size3  = csDst.svside.tblWaitResponse.sizeActive;
    int size4  = csDst.tblWaitResponse.sizeActive;

    ss1   = new String[size1 + ( csSrc.responseWaitACK > 0 ? 1:0 )];
    csSrc.tblWaitResponse.listActive( ss1 );
    if ( csSrc.responseWaitACK > 0 ) ss1[ss1.length - 1] = Integer.toString( csSrc.responseWaitACK );

    // Count the max
    int max = 1;
    if ( ss1.length > max ) max = ss1.length;

    ss2   = new String[size2 + ( csSrc.svside.responseWaitACK > 0 ? 1:0 )];
    csSrc.svside.tblWaitResponse.listActive( ss2 );
    if ( csSrc.svside.responseWaitACK > 0 ) ss2[ss2.length - 1] = Integer.toString( csSrc.svside.responseWaitACK );
    if ( ss2.length > max ) max = ss2.length;

    ss3  = new String[size3 + ( csDst.svside.responseWaitACK > 0 ? 1:0 )];
    csDst.svside.tblWaitResponse.listActive( ss3 );
    if ( csDst.svside.responseWaitACK > 0 ) ss3[ss3.length - 1] = Integer.toString( csDst.svside.responseWaitACK );
    if ( ss3.length > max ) max = ss3.length;

    ss4  = new String[size4 + ( csDst.responseWaitACK > 0 ? 1:0 )];
    csDst.tblWaitResponse.listActive( ss4 );
    if ( csDst.responseWaitACK > 0 ) ss4[ss4.length - 1] = Integer.toString( csDst.responseWaitACK );
    if ( ss4.length > max ) max = ss4.length;

    // Takes summary
    buf.append( ">  +--------------+--------------+--------------+--------------+\r\n" );
    for ( int i = 0; i < max; i++ ){
      buf.append( ">  " );
      for ( int j = -1; ++j < 4; ){
        String[] arrt = ( j == 0 ? ss1 : (j == 1 ? ss2 : (j == 2 ? ss3 : ss4 )));
        if ( arrt.length > i ){
          String sgot = arrt[i];
          // Cells are padded with spaces and then cut to 12 characters to keep the columns
          // aligned. Longer entries are truncated.
          sgot = ( sgot + "            " ).substring( 0, 12 );
          buf.append( "| " ).append( sgot ).append( ' ' );
        }else buf.append( "|              " );
      }
      buf.append( "|\r\n" );
    }
    buf.append( ">  +--------------+--------------+--------------+--------------+\r\n" );

    String s;
    // The footer shows active/total entries per column, in the same column order.
    s = csSrc.tblWaitResponse.sizeActive + "/" + csSrc.tblWaitResponse.size() + "            ";
    buf.append( ">              " ).append( s.substring( 0, 12 ) );

    s = csSrc.svside.tblWaitResponse.sizeActive + "/" + csSrc.svside.tblWaitResponse.size() + "            ";
    buf.append( "   " ).append( s.substring( 0, 12 ) );

    s = csDst.svside.tblWaitResponse.sizeActive + "/" + csDst.svside.tblWaitResponse.size() + "            ";
    buf.append( "   " ).append( s.substring( 0, 12 ) );

    s = csDst.tblWaitResponse.sizeActive + "/" + csDst.tblWaitResponse.size() + "            ";
    buf.append( "   " ).append( s.substring( 0, 12 ) );

    buf.append( "\r\n" );
    if ( csSrc.arrRoute != null ){
      String[] h  = csSrc.arrRoute;
      int sz = h.length;
      buf.append( ">  UAC-route: " );
      for ( int j = -1; ++j < sz; ){
        if ( h[j] != null ) buf.append( h[j] ).append( ',' );
      }
      buf.append( "\r\n" );
    }
    if ( csDst.arrRoute != null ){
      String[] h  = csDst.arrRoute;
      int sz = h.length;
      buf.append( ">  UAS-route: " );
      for ( int j = -1; ++j < sz; ){
        if ( h[j] != null ) buf.append( h[j] ).append( ',' );
      }
      buf.append( "\r\n" );
    }

    // Take resend stat (may happens very long)
    String sResend = sipex.listResendStat( sid );
    if ( sResend.length() > 0 ){
      buf.append( ">  ResendStat: " ).append( sResend ).append( "\r\n" );
    }

    sipex.log.filewriteln( buf.toString() );
  }

// get root session object
  public SessionStat getFirstSessionStat()
  {
    SessionStat ss = this;
    while ( ss.ssSpiralPrev != null ){
      ss = ss.ssSpiralPrev;
    }
    return ss;
  }

//--------------------------------------------------------------------------------
private void setRTPaddrPort( ClientStat cs, String name )
{
  int idx;
String sgot;
  sgot = env.getStr( name );
  if ( sgot != null ){
    idx = sgot.indexOf( ':' );
    if ( idx >= 0 ){
      cs.strRtpIF  = sgot.substring( 0, idx ).trim();
      cs.strRtpPort= sgot.substring( idx + 1 ).trim();
      if ( cs.strRtpPort.length() == 0 ) cs.strRtpPort = null;
    }else cs.strRtpIF = sgot.trim();
    if ( cs.strRtpIF.length() == 0 ) cs.strRtpIF = null;
  }
}

//--------------------------------------------------------------------------------
public String toString()
{
StringBuilder buf;

  buf = new StringBuilder();

  // Summary Information
  buf.append( prefixLog ); buf.append( ": information:" ).append( "\r\n" );
  buf.append( "    starttime     = " ).append( StrDate.dateSimple() ).append( "\r\n" );

  // Shows three stamps with the milliseconds between them: receipt, dispatch and rule-matching
  // done.
  buf.append( "    timestamps    = " ).append( StrDate.dateSimple( packetInitial.timeStamp ) ).append( " (" ).
  append( ( packetInitial.timeStampDispatchIn - packetInitial.timeStamp ) ).append( ") " ).
  append( StrDate.dateSimple( packetInitial.timeStampDispatchIn ) ).append( " (" ).
  append( ( rulematch.timeDone - packetInitial.timeStampDispatchIn ) ).append( ") " ).
  append( StrDate.dateSimple( rulematch.timeDone ) ).append( "\r\n" );

  // Displayed 1-based, while hopSpiral itself is 0-based.
  buf.append( "    spiral-hop    = " ).append( csSrc.hopSpiral + 1 );

  if ( ssSpiralPrev != null ){
    buf.append( "\r\n" );
    buf.append( "    previous-sid  = " ).append( ssSpiralPrev.sid );
  }
  if ( ssOriginalDialog != null ){
    buf.append( "\r\n" );
    buf.append( "    original-sid  = " ).append( ssOriginalDialog.sid );
  }

  buf.append( "\r\n" );
  buf.append( "    plugin        = " ).append( ssplg.getClass().getName() );

  buf.append( "\r\n" );
  buf.append( "    request       = " ).append( packetInitial.request );

  buf.append( "\r\n" );
  buf.append( "    rulename      = " ).append( rulematch.rulename );

  buf.append( "\r\n" );
  buf.append( "    org:From:     = " ).append( srcFrom );
  buf.append( "\r\n" );
  buf.append( "    new:From:     = " ).append( dstFrom );
  buf.append( "\r\n" );
  buf.append( "    org:To:       = " ).append( srcTo );
  buf.append( "\r\n" );
  buf.append( "    new:To:       = " ).append( dstTo );
  buf.append( "\r\n" );
  buf.append( "    src:addr/port = " ).append( packetInitial.apRemote.toString() ).
      append( " (" ).append( csSrc.transport ).append( ' ' ).append( rulematch.apCallSrc.isGlobalAddress() ? "global" : "local" ).
      append( "-addr" ).
      append( rulematch.bCallSrcLocalHost ? " if" : "" ).append( ')' );

  if ( !packetInitial.apRemote.equals( csSrc.apContact ) ){
  buf.append( "\r\n" );
  buf.append( "    src:contact   = " ).append( csSrc.apContact.toString() );
  }

  buf.append( "\r\n" );
  buf.append( "    src:interface = " ).
      append( csSrc.apIF.getAddrScopePortStr() ).append( " (" ).
      append( csSrc.transport ).append( ' ' ).
      append( csSrc.bGlobalIF ? "global" : "local" ).
      append( "-addr)" );

  if ( csSrc.trancon != null ){
    buf.append( "\r\n" );
    buf.append( "    src:con:plugin= " ).append( csSrc.trancon.getPluginName() );
    buf.append( " (if:" ).append( csSrc.trancon.getLocalAddrPort().toString() ).append( ')' );
  }

  buf.append( "\r\n" );
  buf.append( "    dst:addr/port = " ).append( rulematch.apCallDst.getAddrPortStr() ).
      append( " (" ).append( dstTransport ).append( ' ' ).
      append( rulematch.apCallDst.isGlobalAddress() ? "global" : "local" ).
      append( "-addr" ).append( rulematch.bCallDstLocalHost ? " if" : "" ).append( ')' );
  if(rulematch.apCallDst instanceof SIPaddrPort) {
      SIPaddrPort sAP = (SIPaddrPort)rulematch.apCallDst;
      if( sAP.apSrv != null ){
        buf.append( "  " ).append( sAP.apSrv.toString() );
      }
  }

  // Dump Failover IP Address
  if ( rulematch.apCallDst.getNext() != null ){
    buf.append( "\r\n" );
    buf.append( "    dst:multiple  = " ).append( rulematch.apCallDst.listFailOverAddr() );
  }

  buf.append( "\r\n" );
  buf.append( "    dst:interface = " ).
      append( csDst.apIF.getAddrScopePortStr() ).append( " (" ).
      append( dstTransport ).append( ' ' ).
      append( csDst.bGlobalIF ? "global" : "local" ).
      append( "-addr)" );

  if ( csDst.trancon != null ){
    buf.append( "\r\n" );
    buf.append( "    dst:con:plugin= " ).append( csDst.trancon.getPluginName() );
    buf.append( " (if:" ).append( csDst.trancon.getLocalAddrPort().toString() ).append( ')' );
  }

  if ( csSrc.nameUserAgent != null ){
    buf.append( "\r\n" );
    buf.append( "    uac:user-agent= " ).append( csSrc.nameUserAgent );

    // Show User-Agent from Websocket Handshake
    if ( csSrc.trancon instanceof com.galvetix.net.sip.sv.transport.ws.WebSocketConnection ){
      com.galvetix.net.transport.websocket.WebSocketHandshakeStat wss = ((com.galvetix.net.sip.sv.transport.ws.WebSocketConnection)csSrc.trancon).getHandshakeResult();
      if ( wss != null ){
        buf.append( "\r\n" );
        buf.append( "    uac:http-agent= " );
        if ( wss.szUserAgent != null ){
          buf.append( wss.szUserAgent );
        }else buf.append( "unknown" );
      }
    }
  }
  if ( csDst.nameUserAgent != null ){
    buf.append( "\r\n" );
    buf.append( "    uas:user-agent= " ).append( csDst.nameUserAgent );

    // Show User-Agent from Websocket Handshake
    if ( csDst.trancon instanceof com.galvetix.net.sip.sv.transport.ws.WebSocketConnection ){
      com.galvetix.net.transport.websocket.WebSocketHandshakeStat wss = ((com.galvetix.net.sip.sv.transport.ws.WebSocketConnection)csDst.trancon).getHandshakeResult();
      if ( wss != null ){
        buf.append( "\r\n" );
        buf.append( "    uas:http-agent= " );
        if ( wss.szUserAgent != null ){
          buf.append( wss.szUserAgent );
        }else buf.append( "unknown" );
      }
    }
  }

  buf.append( "\r\n" );
  buf.append( "    mode:B2BUA    = " ).append( flagB2B ? "on" : "off" );
  buf.append( "\r\n" );
  buf.append( "    mode:RTPrelay = " ).append( RuleMatch.mode2str( rulematch.modeRTPrelay ) );
  if ( rulematch.flagUserSetRTPrelay ) buf.append( "  (user-required)" );
  buf.append( "\r\n" );
  buf.append( "    mode:Auth     = " ).append( RuleMatch.mode2str( rulematch.modeAuth ) );
  if ( rulematch.flagUserSetAuth ) buf.append( "  (user-required)" );
  buf.append( "\r\n" );
  buf.append( "    mode:NAT      = " ).append( RuleMatch.mode2str( rulematch.modeNAT ) );
  if ( rulematch.modeNAT == RuleMatch.MODE_ON &&
       ( rulematch.flagNATfarEndSrc ||
         rulematch.flagNATfarEndDst ||
         rulematch.flagNATnearEnd ) ){
    buf.append( "  {" );
    if ( rulematch.flagNATnearEnd ) buf.append( " Near-End-NAT" );
    if ( rulematch.flagNATfarEndSrc ) buf.append( " Src-Far-End-NAT" );
    if ( rulematch.flagNATfarEndDst ) buf.append( " Dst-Far-End-NAT" );
    buf.append( " }" );
  }
  if ( rulematch.flagUserSetNAT ) buf.append( "  (user-required)" );
  if ( rulematch.sippacket.apXdestination != null ){
    buf.append( "\r\n" );
    buf.append( "    X-Destination = " ).append( rulematch.sippacket.apXdestination.toString() );
  }

  buf.append( "\r\n" );
  return buf.toString();
}

//--------------------------------------------------------------------------------
private void setTotalHopSpiral( SIPpacket ppacket )
{
  if ( totalHopSpiral == 0 ){

    // Take self-Record-Route count
    totalHopSpiral = ppacket.sph + 1;

    // Sets to other
    if ( totalHopSpiral > 1 ){
      SessionStat ss = ssSpiralPrev;
      while ( ss != null ){
        ss.totalHopSpiral = totalHopSpiral;
        ss = ss.ssSpiralPrev;
      }
    }
  }
}

// Implements the MessageableListener

//--------------------------------------------------------------------------------
public SIPthread getThread() { return this.sipex; }

//--------------------------------------------------------------------------------
public boolean isRunning()
{
  // A session runs only while its thread runs and it is not yet ready to close.
  return sipex.isRunning() && !isToClose();
}

//--------------------------------------------------------------------------------
public void toOnDeathbed()
{
  sipex.toOnDeathbed( this );
}

//--------------------------------------------------------------------------------
public void put( SIPpacket ppacket )
{
  // A CANCEL request does not stop the session here. It only reserves cancellation, and only when
  // stop-forward-after-cancel is enabled.
  if ( ppacket.sign == SIPpacket.SIGN_REQUEST ){
    if ( ppacket.hashrequest == com.galvetix.net.sip.SIPheader.REQ_CANCEL &&
         flagStopForwardIfCancelReceived ){
      bCancelReserved = true;
    }
  }else if ( !bKeyStatSetInit ){

    // add KeyStat mapping
    if ( ppacket.responsecode > 100 && ppacket.responsecode < 300 &&
         packetInitial.hashrequest == ppacket.hashrequest &&
         packetInitial.seqnum == ppacket.seqnum ){

      // Verify match or not
      String tagTmp = SIPprotocol.getParam( ppacket.header.get( "From", "from" ), "tag" );
      if ( tagTmp != null && ( tagTmp.equals( csSrc.tag ) || tagTmp.equals( csDst.svside.tag ) ) ){
        bKeyStatSetInit = true;

        // Gets the total spiral count
		if ( totalHopSpiral == 0 ) {
			setTotalHopSpiral(ppacket);
			// For a request that can open a dialog, a total of 1 is replaced by the count of
			// Record-Route entries that point to this listener.
			if (totalHopSpiral == 1 && hashMethodOutsideDialog != 0) {
				totalHopSpiral = getSpiralHopFromRecordRoute(ppacket);
			}

	        if ( bLoggingDebug ){
		      StringBuilder  buf  = new StringBuilder();
		      buf.append( prefixLog ).append( ": total_spiral_hops=" ).append( totalHopSpiral );
		      sipex.log.filewriteln( buf.toString() );
	        }
		}

        // Set Destination-SessionStat
        // Override dst-hop-spiral calc on atxfer or failover scenario
        if( csDst.hopSpiral < 0 ){
          csDst.hopSpiral = totalHopSpiral - csSrc.hopSpiral - 1;
        }
        String useruri = csSrc.uriReplacedContact != null ? csSrc.uriReplacedContact : SIPprotocol.getUri( csSrc.uriContact ); // Get the replaced origin
        int keycodeNew = SIPpacket.getKeyCode( csDst.hopSpiral, useruri, tagTmp );
        KeyStat ksNew = new KeyStat( ppacket.callid, hashMethodOutsideDialog, keycodeNew );
        if ( sipex.listener.bLogKeyStat ){
          StringBuilder buf = new StringBuilder();
          buf.append( this.prefixLog ).append( ": KS:NEW-SS: ").append( csDst.hopSpiral ).append( '/' );
          if ( tagTmp != null ) buf.append( tagTmp ); buf.append( '/' ).append( useruri ).
              append( " = " ).append( ksNew.toString() ).append( "/DS\n\n" );
          sipex.log.filewrite( buf.toString() );
        }
        csSrc.keycode = keycodeNew;
        // From here on, packets carrying this key are routed to this session.
        sipex.listener.tblSession.put( ksNew, this );
      }
    }
  }

  // Handled by me
  ppacket.ssi = this;
  sipex.put( ppacket );
}

//--------------------------------------------------------------------------------
public synchronized void doIncRouteConcurrent()
{
	if (!bRouteName && rulematch.setRouteName != null) {
		int cnt;
		String rn;

		for (Object s : rulematch.setRouteName) {
			rn = (String) s;
			cnt = RuleTable.doIncRouteConcurrent(rn);
			if (bLoggingSystem) {
				StringBuilder buf = new StringBuilder();
				buf.append(prefixLog);
				buf.append(": route: ");
				buf.append(rn);
				buf.append(": concurrent=");
				buf.append(cnt);
				sipex.log.filewriteln(buf.toString());
			}
		}
		bRouteName = true;
	}
}
//--------------------------------------------------------------------------------
public synchronized void doDecRouteConcurrent()
{
	if (bRouteName && rulematch.setRouteName != null) {
		for (Object s : rulematch.setRouteName) {
			RuleTable.doDecRouteConcurrent((String) s);
		}
		bRouteName = false;
	}
}

//--------------------------------------------------------------------------------
public String composeListenerInterface( ClientStat cs )
{
  if ( flagTransportPortListener && cs.trancon != null ){
    return SIPaddrPort.composeListenerInterface( cs.transport, cs.strIFadr );
  }else return cs.strIFap;
}

//--------------------------------------------------------------------------------
// counts the Record-Route headers that point to this listener
private int getSpiralHopFromRecordRoute( SIPpacket ppacket )
{
	Enumeration e = ppacket.header.elements();
	SIPheadVal headval  = null;
	String     key      = "record-route";
	int        ret      = 0;

	while ( e.hasMoreElements() ){
	  headval = (SIPheadVal) e.nextElement();

	  if ( headval != null && key.equals( headval.name ) ){
        try{
          if ( sipex.isThisListener( SIPaddrPort.toAddrPort( headval.val ), csDst ) ) ret++;
        }catch ( Exception ex ) { }
	  }
	}

	return ret;
}

// Implements MessageableListener

//--------------------------------------------------------------------------------
public synchronized void removeListener( MessageableListener listener )
{
  super.removeListener( listener );

  // Generates close event
  if ( listener instanceof SIPtransportConnection ){
    if ( bLoggingWarning ){
      StringBuilder buf = new StringBuilder();
      buf.append( prefixLog ).append( ": Transport-closed: " ).
        append( ((SIPtransportConnection)listener).getID() );
      AddrPort ap = ((SIPtransportConnection)listener).getRemoteAddrPort();
      if ( ap != null ){
        buf.append( '(' ).append( ap.toString() ).append( ")\n" );
      }else buf.append( "(n/a)\n" );
      sipex.log.filewriteln( buf.toString() );
    }
    if ( flagTransportCloseSession &&
         csSrc != null && csSrc.trancon != null &&
         csDst != null && csDst.trancon != null ){

      // Identify all closed or not
      boolean flagclose = true;
      synchronized( this ){
        Iterator it = listMessageableListener.iterator();
        while ( it.hasNext() ){
          MessageableListener handledListener = (MessageableListener)it.next();
          if ( handledListener instanceof SIPtransportConnection &&
              !( (SIPtransportConnection)handledListener ).isClosed() ){
            flagclose = false;  // any active
          }
        }
      }

      // Close the session
      if ( flagclose ){
        if ( bLoggingWarning ){
          StringBuilder buf = new StringBuilder();
          buf.append( prefixLog ).append( ": All-Transport-closed" );
          sipex.log.filewriteln( buf.toString() );
        }
        // For a call, a talk-end event is raised as if a BYE had arrived, before the session moves
        // to its final phase with result 3.
        if ( ssplg!= null && ssplg instanceof InviteSession ){
          try{
            ((InviteSession)ssplg).launchEventTalkEnd( null, "BYE", csSrc.svside.seq );
          }catch( Exception ex ){
            sipex.log.println( ex, loglevel, 8 );
          }
        }
        sipex.changePhaseFinal( this );
        ssph.setResultPhrase( "Connection loss from UAC/UAS" );
        ssph.result = SessionPhase.RESULT_FAILURE;
      }
    }
  }
}

//--------------------------------------------------------------------------------
public void resetRegisterRecord( RegisteredRecord record ) throws Exception
{
  if ( record.apMapped == null ) record.apMapped =
    SIPaddrPort.toAddrPort( record.urlOriginal );
  rulematch.apCallDst = record.apMapped;
  rulematch.setRegisterRecord( record, sipex.listener );

  if ( rulematch.huDstTo != null && rulematch.huDstTo.uri != null )
    dstTo = rulematch.huDstTo.uri;

  csSrc.apLastSent = rulematch.apCallDst;
  csSrc.apLastSentInvite = rulematch.apCallDst;
  csDst.bInNAT      = rulematch.flagNATfarEndDst;
  csDst.apContact   = rulematch.apCallDst;
  csDst.nameUserAgent = rulematch.useragentRegistred;     // identify User-Agent
  csDst.transport   = rulematch.transport;
  dstTransport      = csDst.transport;
  csDst.apIF      = rulematch.apIFDst;
  csDst.bGlobalIF = csDst.apIF.isGlobalAddress();
  csDst.strIFap   = csDst.apIF.toString();
  csDst.strIFapInvite = csDst.strIFap;
  csDst.strIFadr  = csDst.apIF.szAddr;
  csDst.portInit  = csDst.apIF.port;
  csDst.strIFapListener = composeListenerInterface( csDst );
  bIfaceLocalGlobal = ( !csSrc.bGlobalIF && csDst.bGlobalIF );
  bIfaceBridgeLocal = ( !csSrc.bGlobalIF && !csDst.bGlobalIF && !( csSrc.apIF.equalsInetAddr( csDst.apIF ) ) );
  bIfaceBridgeAddrType = ( csSrc.apIF.isIPv6() != csDst.apIF.isIPv6() );
  // Restarting phase 1 also restarts the 64*T1 final-response wait in isToClose(). Setting
  // bInitialPacket makes the initial request go out again.
  ssph.timePhase[1] = System.currentTimeMillis();

  bInitialPacket  = true;
  if ( bLoggingStatus ){
    StringBuilder  buf  = new StringBuilder();
    buf.append( prefixLog ).append(
      ": update the destination address/port with new register-record = " ).
      append( csDst.apContact.toString() ).append( "\r\n" );
    sipex.log.filewriteln( buf.toString() );
  }
}

//--------------------------------------------------------------------------------
public long getTimeoutExpire()
{
  long t;
  if ( ssph.timeOut[ssph.phase] == 0 ) t = 0;
  else{
    if ( ssplg.flagTimeExpand != null ){
      if ( ssplg.flagTimeExpand[ssph.phase] ) t = ( ssph.timeLast + ssph.timeOut[ssph.phase] );
      else t = ( ssph.timePhase[ssph.phase] + ssph.timeOut[ssph.phase] );
    }else{
      // Without plugin flags, the expiry slides only after a final response and only in a phase
      // other than the last.
      if ( bRecvFinalRes && ssph.phase != ssph.timeOut.length - 1 ){
        t = ( ssph.timeLast + ssph.timeOut[ssph.phase] );
      }else t = ( ssph.timePhase[ssph.phase] + ssph.timeOut[ssph.phase] );
    }
  }
  return t;
}

//--------------------------------------------------------------------------------
// API interface
//--------------------------------------------------------------------------------

@Override
public boolean isNameMatch( int modeMatch, String nameRuleMatch )
{
  // A session with no rule never matches.
  return ( rulematch != null ? rulematch.isNameMatch( modeMatch, nameRuleMatch ) : false );
}

}
