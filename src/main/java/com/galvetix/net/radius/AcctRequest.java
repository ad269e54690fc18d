/*
 * Builds one RADIUS Accounting-Request from an AcctParam and sends it on its own thread. The
 * constructor runs the static init once per class, which loads logging levels, attribute options,
 * the RADIUS client pool and the NAS address from the Envrnmt that the first instance receives.
 * run() then adds the standard attributes, then the SIPPING attributes if that option is set, then
 * the type-26 vendor attributes and any VSAs defined in the configuration. It borrows a client
 * from RadiusClientCacheTable, sends the packet and reports the reply type to the optional
 * RadiusAcct callback. The client goes back to the table whether the send succeeds or fails.
 */
package com.galvetix.net.radius;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.sv.SIPsvListener;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import net.sourceforge.jradiusclient.RadiusAttribute;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.exception.RadiusException;

/**
 * Extends Thread, so callers use start() to send without blocking; calling run() directly does the
 * whole send on the caller's thread.
 */
public class AcctRequest extends Thread {
    Envrnmt env=null;
    Logging log=null;

    /**
     * These logging fields are static: init sets them and every instance and thread reads them.
     */
    static LogLevel loglevel=null;
    static boolean bLoggingDebug=false;
    static boolean bLoggingException=false;

    /**
     * Read and set only while the constructor holds the AcctRequest.class lock, so init runs once
     * even when threads race.
     */
    static boolean bInitialized = false;
    /**
     * Stays null when the interface lookup in init throws; NAS-IP-Address is then left out of
     * every packet.
     */
    static InetAddress iaNAS = null;            // local interface address toward the RADIUS server
    static String idNAS = null;                 // NAS Identifier attribute. not sent if null.
    /**
     * Used as the vendor id of every VSA that run() composes; radius.vendorid overrides this
     * default.
     */
    static int idVendor = 9;                    // Vendor-ID in VSA

    // Parameter to add standard SIPPING Accounting attributes.
    static boolean flagStandardSipping = true;
    // Parameter to indicate Accct-Session-Time will be in millisecond or second.
    static boolean flagAcctSessionTimeInMS = false;
    // Parameter to determine rounding-up threshold of milisecond to second for
    // calculation of Accct-Session-Time.
    // When the millisecond remainder is greater than this setting, Accct-Session-Time
    // will be round-upped to next second. 0 always rounds up.
    static int nAcctSessionTimeRoundUpperThreshold = 0;

    AcctParam param = null;
    RadiusAcct radiusacct = null;
    /**
     * Each instance gets its own SimpleDateFormat, so threads never share a formatter, which is
     * not thread-safe.
     */
    DateFormat df=null;

    public AcctRequest(AcctParam param, Envrnmt env, Logging log, RadiusAcct radiusacct) throws Exception {
	this.param = param;
	this.env = env;
	this.log = log;
	this.radiusacct = radiusacct;
	df=new SimpleDateFormat("HH:mm:ss.SSS zzz EEE MMM dd yyyy");

	// init is static synchronized and takes this same class lock again, which works because the
	// lock is re-entrant. Later constructors skip init, so the Envrnmt they pass changes no static
	// setting.
	synchronized (AcctRequest.class) {
	    if (!bInitialized) {
		init(env);
		bInitialized = true;
		if (bLoggingDebug) {
		    log.println("RadiusAcct: init", loglevel, 64);
		}
	    }
	}
    }

    static public synchronized void init(Envrnmt env) throws Exception {
	// Defaults are console level 0 and file level 8; run() logs at level 64 for debug output and
	// level 8 for errors.
	loglevel = new LogLevel(env.getInt("radius.acct.loglevel.console", 0),
				env.getInt("radius.acct.loglevel.file", 8));
	bLoggingDebug     = loglevel.Require(64);
	bLoggingException = loglevel.Require(8);

	flagStandardSipping = env.getFlag("radius.acct.standard.sipping", flagStandardSipping);
	flagAcctSessionTimeInMS = env.getFlag("radius.acct.acct-session-time.ms", flagAcctSessionTimeInMS);
	nAcctSessionTimeRoundUpperThreshold = env.getInt("radius.acct.acct-session-time.round-upper.threshold", nAcctSessionTimeRoundUpperThreshold);
	String radiushost = env.getStr("radius.radiushost", "localhost");
	// Sets up the shared client pool with the server host, auth port 1812 and accounting port 1813
	// unless configured otherwise, the shared secret and the socket timeout in milliseconds.
	RadiusClientCacheTable
	    .init(radiushost,
		  env.getInt("radius.authport", 1812),
		  env.getInt("radius.acctport", 1813),
		  env.getStr("radius.sharedsecret", ""),
		  env.getInt("radius.timeout.socket", 3000));
	RadiusClientCacheTable.setMaxCachedPort(env.getInt("radius.max.port.cached", 100));
	RadiusClientCacheTable.setMaxOpenedPort(env.getInt("radius.max.port.opened", 1024));
	// If the lookup throws, iaNAS keeps its previous value, which is null on the first call.
	try{
	    iaNAS = SIPsvListener.listener.util.getLocalInterface(AddressCommon.getByName(radiushost));
	} catch (Exception e) {}
	// When this is null, run() sends no NAS-Identifier attribute.
	idNAS = env.getStr("radius.nas.id");
	idVendor = env.getInt("radius.vendorid", idVendor);
    }

    @Override
    public void run() {
	// Declared outside the try so the borrowed client can be returned after the catch as well.
	RadiusClientCache cache = null;
	try {
	    // prepare Radius-packet (Accounting-Request)
	    RadiusPacket pr = new RadiusPacket(4);

	    // Radius attributes
	    String str;
	    
	    // Username (type=1)
	    // may be overridden with radius.acct.username parameter.
	    str = env.getStrTrim("radius.acct.username", null);
	    // Order of precedence: the radius.acct.username setting, then param.nameUser, then an
	    // empty value, so attribute 1 is always present.
	    if (str != null) {
		pr.setAttribute(new RadiusAttribute(1, str.getBytes()));
	    } else if (param.nameUser != null) {
		pr.setAttribute(new RadiusAttribute(1, param.nameUser.getBytes()));
	    } else {
		pr.setAttribute(new RadiusAttribute(1, "".getBytes()));
	    }

	    // NAS-IP-Address (Type=4)
	    if (iaNAS != null)  {
		pr.setAttribute(new RadiusAttribute(4, iaNAS.getAddress()));
	    }

	    // NAS-Port (Type=5)
	    int port = SIPsvListener.listener.portListen;
	    // NAS-Port carries the SIP listener's port as an integer attribute.
	    pr.setAttribute(new RadiusAttribute(5, RadiusUtil.intToBytes(port)));

	    // Service-Type (Type=6)
	    int typeService = env.getInt("radius.acct.servicetype", 1);
	    pr.setAttribute(new RadiusAttribute(6, RadiusUtil.intToBytes(typeService)));

	    // Framed-IP-Address (Type=8)
	    if (param.apSrc != null) {
		pr.setAttribute(new RadiusAttribute(8, param.apSrc.getInetAddr().getAddress()));
	    }

	    // Calling-Station-ID=uri-caller (Type=31)
	    pr.setAttribute(new RadiusAttribute(31, param.uriCaller.getBytes()));
	    // NAS-Identifier (Type=32)
	    if (idNAS != null) {
		pr.setAttribute(new RadiusAttribute(32, idNAS.getBytes()));
	    }
	    // Called-Station-ID=uri-called (Type=30)
	    pr.setAttribute(new RadiusAttribute(30, param.uriCalled.getBytes()));

	    // Accounting Status-Type (Type=40)
	    if (param.typeStat==AcctParam.ACCT_STAT_START || param.typeStat==AcctParam.ACCT_STAT_STOP) {
		// Only START and STOP are accepted. INTERIM, ACCOUNTING_ON and ACCOUNTING_OFF throw here,
		// and the catch then reports result 0 to the callback.
		pr.setAttribute(new RadiusAttribute(40, RadiusUtil.intToBytes(param.typeStat)));
	    } else {
		throw new Exception("Status-type is invalid");
	    }

	    // SIP Call ID (Type=44)
	    pr.setAttribute(new RadiusAttribute(44, param.callid.getBytes()));

	    // Accounting-Session-Time (Type=46)
	    if (param.typeStat==AcctParam.ACCT_STAT_STOP) {
		// Stays 0 when lenSession is 0 or negative.
		long sesstime = 0;
		if (param.lenSession > 0) {
		    if (flagAcctSessionTimeInMS) {
			sesstime = param.lenSession;
		    } else {
			// Converts to seconds and rounds up when the remainder exceeds the threshold. With
			// lenSession 61500 and threshold 0 the result is 61+1=62. With threshold 500 it is 61,
			// because 500>500 is false. With the millisecond flag set, 61500 is sent unchanged.
			sesstime = param.lenSession / 1000;
			if (param.lenSession % 1000 > nAcctSessionTimeRoundUpperThreshold) {
			    ++sesstime;
			}
		    }
		}
		pr.setAttribute(new RadiusAttribute(46,  RadiusUtil.longToBytes(sesstime)));
	    }

	    // Acct-Terminate-Cause (Type=49)
	    if (param.typeStat==AcctParam.ACCT_STAT_STOP && param.causeTerminate!=0) {
		// Builds a 4-byte big-endian value by hand, with only the low byte set. That is enough for
		// the ACCT_TERM_CAUSE_* values, which go up to 18.
		pr.setAttribute(new RadiusAttribute(49, new byte[] {0,0,0,(byte)param.causeTerminate}));
	    }

	    // Event-Timestamp (Type=55) when Accct-Stat=STOP.
	    // otherwise (Accct-Stat=START), then Event-Timestamp for
	    // talk start time.
	    long timestampEvent = 
		(param.typeStat==AcctParam.ACCT_STAT_STOP ?
		 param.timeTalkEnd : param.timeTalkStart);
	    // Timestamps are in milliseconds and are sent in whole seconds, truncated, so 1500 becomes
	    // 1. STOP uses the talk-end time and START uses the talk-start time.
	    pr.setAttribute(new RadiusAttribute(55, RadiusUtil.longToBytes(timestampEvent/1000)));

	    // --------------------------------------------------------
	    // standard SIPPING Accounting attributes
	    // --------------------------------------------------------
	    if (flagStandardSipping) {
		// SIP Method (Type=101)
		pr.setAttribute(new RadiusAttribute(101, new byte[] {0,0,0,(byte)param.idMethod}));
		// SIP Response-Code (Type=102)
		if (param.codeResponse>0)
		  pr.setAttribute(new RadiusAttribute(102, RadiusUtil.intToBytes(param.codeResponse)));
		// SIP CSeq of the original request (Type=103)
		if (param.cseq>0) 
		  pr.setAttribute(new RadiusAttribute(103, Long.toString(param.cseq).getBytes()));
		// SIP To Tag (Type=104)
		if (param.tagTo!=null) 
		  pr.setAttribute(new RadiusAttribute(104, param.tagTo.getBytes()));
		// SIP From Tag (Type=105)
		if (param.tagFrom!=null) 
		  pr.setAttribute(new RadiusAttribute(105, param.tagFrom.getBytes()));
		// Both Remote-Media attributes come from apSrc, the incoming source; AcctParam has no
		// separate media address.
		if (param.apSrc != null) {
		    // Remote-Media-Address (Type=108)
		    pr.setAttribute(new RadiusAttribute(108, param.apSrc.getInetAddr().getAddress()));
		    // Remote-Media-Port (Type=109)
		    pr.setAttribute(new RadiusAttribute(109, RadiusUtil.intToBytes(param.apSrc.port)));
		}
	    }

	    // --------------------------------------------------------
	    // Cisco-style SIP Accounting VSA
	    // --------------------------------------------------------
	    // Src-U-number-IN (Type=1)
	    if (param.numSrcIn != null) {
		// Each value in this group is a type-1 VSA whose text has the form "key=value". Several
		// type-26 attributes with the same VSA type are set one after another.
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("src-number-in="+param.numSrcIn).getBytes())));
	    }
	    // Src-U-number-OUT (Type=1)
	    if (param.numSrcOut != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("src-number-out="+param.numSrcOut).getBytes())));
	    }
	    // Dst-U-number-IN (Type=1)
	    if (param.numDstIn != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("dst-number-in="+param.numDstIn).getBytes())));
	    }
	    // Dst-U-number-OUT (Type=1)
	    if (param.numDstOut != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("dst-number-out="+param.numDstOut).getBytes())));
	    }

	    // SIP Status Code=sip-response-code (Type=1)
	    if (param.codeResponse>0)
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("sip-status-code="+param.codeResponse).getBytes())));

	    // PDD Time (Type=1)
	    if (param.lenPdd==0) {
		// A PDD of 0 uses a prebuilt attribute body; the default -1, meaning unknown, sends no PDD
		// at all.
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, RadiusUtil.ATTR_PDD_TIME_0)));
	    } else if (param.lenPdd > 0) {
		int sec = (int)(param.lenPdd/1000);
		// Keeps only the tenths digit. For example, lenPdd 2345 gives sec 2 and msb 3, so
		// "pdd-time=2.3"; 2045 gives "pdd-time=2.0".
		int msb = (int)((param.lenPdd - sec*1000) / 100); // ignore digits smaller than 100 msec
		StringBuilder sb=new StringBuilder();
		sb.append("pdd-time=");
		sb.append(sec);
		sb.append('.');
		sb.append(msb);
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, sb.toString().getBytes())));
	    }

	    // Original-Call-ID (Type=1)
	    if (param.callidOriginal != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)1, ("original-call-id="+param.callidOriginal).getBytes())));
	    }

	    // remote-media-address (Type=23)
	    if (param.apDst != null) {
		// Sent only when the outgoing destination is known (apDst not null).
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)23, ("h323-remote-address="+param.apDst.szAddr).getBytes())));
	    }

	    // connection-ID=conf-id (Type=24)
	    if (param.callidOriginal != null) {
		// The conference id is derived from callidOriginal through generateConfID, so it is sent
		// only together with original-call-id.
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)24, RadiusUtil.generateConfID(param.callidOriginal))));
	    }

	    // h323-setup-time (Type=25)
	    if (param.timeSessionStart > 0) {
		// The formatter treats the long as epoch milliseconds and renders it in the pattern set in
		// the constructor; a value of 0 means unset and is skipped.
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)25, ("h323-setup-time="+df.format(param.timeSessionStart)).getBytes())));
	    }

	    // h323-call-origin (Type=26) hard-corded for proxy
	    pr.setAttribute(new RadiusAttribute(26,
		    RadiusUtil.composeVSA(idVendor, (byte)26, RadiusUtil.ATTR_H323_CALL_ORIGIN_PROXY)));

	    // call-type (Type=27) hard-corded to VOIP for SIP
	    pr.setAttribute(new RadiusAttribute(26,
		    RadiusUtil.composeVSA(idVendor, (byte)27, RadiusUtil.ATTR_H323_CALL_TYPE_VOIP)));

	    // h323-connect-time (Type=28)
	    if (param.timeTalkStart > 0) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)28, ("h323-connect-time="+df.format(param.timeTalkStart)).getBytes())));
	    }

	    // h323-disconnect-time (Type=29)
	    if (param.timeTalkEnd > 0) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)29, ("h323-disconnect-time="+df.format(param.timeTalkEnd)).getBytes())));
	    }

	    // h323-disconnect-cause (Type=30) only when sip-response-code>0
	    if (param.codeResponse>0) {
		// A mapping result of 0 or less is left out. The cause is written in lowercase hex, so a
		// result of 31 is sent as "1f".
		int h323code = RadiusUtil.transSIP2Q931(param.codeResponse);
		if (h323code>0)
		    pr.setAttribute(new RadiusAttribute(26,
			    RadiusUtil.composeVSA(idVendor, (byte)30, ("h323-disconnect-cause="+Integer.toString(h323code,16)).getBytes())));
	    }

	    // call-id=SIP Call-ID (Type=141)
	    pr.setAttribute(new RadiusAttribute(26,
	    	    RadiusUtil.composeVSA(idVendor, (byte)141, ("call-id="+param.callid).getBytes())));

	    // session-protocol (Type=142) hard-corded to SIPv2
	    pr.setAttribute(new RadiusAttribute(26,
	    	    RadiusUtil.composeVSA(idVendor, (byte)142, RadiusUtil.ATTR_SESSION_PROTOCOL_SIPV2)));

	    // method (Type=143)
	    pr.setAttribute(new RadiusAttribute(26,
	    	    RadiusUtil.composeVSA(idVendor, (byte)143, ("method="+param.nameMethod).getBytes())));

	    // prev-hop-ip=src (Type=145)
	    if (param.apSrc != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)145, ("prev-hop-ip="+param.apSrc.getAddrPortStr()).getBytes())));
	    }

	    // incoming-req-uri=uri-req-incoming (Type=146)
	    if (param.urlReqIncoming != null) {
		// Unlike uriCaller and uriCalled, the Request-URI values keep their URL parameters.
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)146, ("incoming-req-uri="+param.urlReqIncoming).getBytes())));
	    }

	    // outgoing-req-uri=uri-req-outgoing (Type=147)
	    if (param.urlReqOutgoing != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)147, ("outgoing-req-uri="+param.urlReqOutgoing).getBytes())));
	    }

	    // next-hop-ip=dst (Type=148)
	    if (param.apDst != null) {
		pr.setAttribute(new RadiusAttribute(26,
			RadiusUtil.composeVSA(idVendor, (byte)148, ("next-hop-ip="+param.apDst.getAddrPortStr()).getBytes())));
	    }

	    // user-defined [optional] VSA
	    RadiusUtil.setVSA(env.pr, "radius.acct.vsa", pr);

	    // send packet to RADIUS accounting port
	    cache=RadiusClientCacheTable.get();
	    // The packet id is masked to an unsigned byte before hex formatting, so a negative byte
	    // such as -1 prints as "ff".
	    if (bLoggingDebug) {
		StringBuilder sb=new StringBuilder();
		sb.append("RadiusAcct: id=");
		sb.append(Integer.toHexString(pr.getPacketIdentifier() & 0xFF));
		sb.append("  port=");
		sb.append(cache.rc.getLocalPort());
		log.println(sb.toString(), loglevel, 64);
	    }
	    // Waits for the server's reply. A failure surfaces as an exception, which the catch below
	    // logs and reports.
	    RadiusPacket answer = cache.rc.account(pr);

	    if (radiusacct != null) {
		// Passes the status type sent and the reply's packet type, so the callback can tell START
		// replies from STOP replies.
		radiusacct.radiusresult(param.typeStat, answer.getPacketType());
	    }
	} catch (Exception e) {
	    // RadiusException messages are always logged; other exceptions are logged, with the
	    // exception itself, only when level 8 is enabled.
	    if (e instanceof RadiusException) {
		log.println("RadiusAcct: error: "+e.getMessage(), loglevel, 8);
	    } else {
		if (bLoggingException) {
		    log.println("RadiusAcct: exception: "+e.getMessage(), loglevel, 8);
		    log.println(e, loglevel, 8);
		}
	    }
	    if (radiusacct != null) {
		// A packet type of 0 tells the callback that no reply was received for this status type.
		radiusacct.radiusresult(param.typeStat, (byte)0);
	    }
	}

	// Runs after both success and failure. If RadiusClientCacheTable.get() itself threw, cache is
	// still null and nothing is returned.
	if (cache!=null) RadiusClientCacheTable.put(cache);
    }
    
}
