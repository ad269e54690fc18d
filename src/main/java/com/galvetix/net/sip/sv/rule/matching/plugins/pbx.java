/*
 * Static helpers take a parameter array, the current SIPpacket and Properties, and return strings
 * or booleans that serve as rule results when the SIP server handles traffic to and from a local
 * PBX. They classify packets by source address and port against the configured PBX in and out
 * ports, and they build header rewrite values such as From replacements, ringing timeouts and page
 * options. They also vet REGISTER requests aimed at a configured remote server and fetch user
 * properties over SOAP. Ports, compiled patterns and the command thread are cached lazily in
 * static fields, and reinit clears the ports and the thread. The phone registration methods queue
 * "phones.subscribe" command lines on a CommandThread, which sends them over UDP to the PBX
 * in-port.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.soap.SoapClient;
import com.galvetix.str.StrUtil;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pbx {

	/**
	 * When true, checktyped answers "g" for a sender with no mapped registration whose remote
	 * address is not global.
	 */
	public static boolean TYPED_ONLY_GLOBAL = false;
	
	/**
	 * UDP port the command thread binds. run() adds 2 after each failed bind, so the shifted value
	 * persists for later socket openings.
	 */
	public static int LOCAL_PORT = 9924;
	
	/** local PBX address **/
	public static String PBXADDRESS = "127.0.0.1";
	
	public static String _HTTP_PBX = "http://127.0.0.1:8080/pbx/";
	/**
	 * Default SOAP namespace. soapGet also appends "?wsdl" to it to form the endpoint URL.
	 */
	public static String _HTTP_WEBSRV    = _HTTP_PBX+"services/UserImpl";
	
	/** http connect timeout in mill second    */
    public static final int TIMEOUT_SOAPGET_CONNECT = 2000;
    /** http read data timeout in mill second  */
    public static final int TIMEOUT_SOAPGET_READ = 2000;
    
    public static Pattern ptnWireless = null;
    private static Pattern anonymousPattern = null;

    private static Pattern gwPattern = null;
    
    /**
     * Used with find(), so the To value must begin with a space, then contain "sip:" and an "@"
     * followed by one of the listed host prefixes. Group 1 is the matched prefix that
     * saxa_gw_register returns.
     */
    public static String SAXA_GW_PATTERN = "^ .*sip:.*@(analog-l.|isdn-l.|co1000-l.|br1000-l.|mf1000-...).*$";
    /**
     * Comma-separated answer for a non-gateway: status 503 with a Retry-After of 20.
     */
    public static String SAXA_NOT_GW = "503,_Retry-After,20";
    
    /**
     * Cached port strings, filled on first use and reset to null by reinit.
     */
    public static String portPbxIn = null;
    public static String portPbxOut = null;
    public static String portMsIn = null;
    
	/**
	 * Created lazily by initCommand and stopped and cleared by reinit.
	 */
	public static CommandThread pbxCommandThread = null;
	
	public static String INOCOVA = "INOCOVA";
	
	/**
	 * Capacity limit for CommandThread queues; put discards messages beyond it.
	 */
	public static int MAX_QUEUE_SIZE = 800;
	
	//---------------------------------------------------
	public static String soapGet(Properties p, String method, HashMap param) {
	    // The namespace doubles as the service base URL, so overriding pbx.soap.namespace also
	    // moves the endpoint.
	    String namespace = p.getProperty("pbx.soap.namespace", _HTTP_WEBSRV);
		final String _HTTP_WEBSRV_URL    = namespace + "?wsdl";
		
        // Timeout strings are parsed outside the try block, so a non-numeric value throws
        // NumberFormatException to the caller instead of yielding null.
        String str = p.getProperty("net.soapget.timeout.connect");
        int connectTimeout;
        if (str != null) {
            connectTimeout = Integer.parseInt(str);
        } else {
            connectTimeout = TIMEOUT_SOAPGET_CONNECT;
        }
        str = p.getProperty("net.soapget.timeout.read");
        int readTimeout;
        if (str != null) {
            readTimeout = Integer.parseInt(str);
        } else {
            readTimeout = TIMEOUT_SOAPGET_READ;
        }
        
		// Any exception while building the client, invoking or extracting the result makes the
		// method return null.
		try {
            SoapClient client = new SoapClient(_HTTP_WEBSRV_URL, connectTimeout, readTimeout);
            // The value is read from the result entry named after the method plus "Return", e.g.
            // "getUserPropertyReturn".
            String result = SIPprotocol.getParam(client.invoke(namespace, method, param).getResultList(), method + "Return");
            return result;
		} catch (Exception ex) {
			return null;
		}
	}
	//---------------------------------------------------
	public static String getuserproperty(String[] param, SIPpacket spacket, Properties p) throws Exception {
		// Both a user name and a property name are required. Shorter or null arrays give null
		// without a SOAP call.
		if(param==null||param.length<2 ||param[0]==null||param[1]==null){
			return null;
		}

		HashMap h = new HashMap();

		h.put("username",param[0]);
		
		h.put( "propertyname", param[1]);

		// E.g. {"200","ringtone"} invokes getUserProperty with username=200 and
		// propertyname=ringtone.
		return soapGet(p, "getUserProperty", h);
	}
	//================================================================================
	public static boolean isInAddrPort(String param, Properties p) throws Exception {
		if(param.startsWith(PBXADDRESS)&&param.endsWith(inport(null, null, p)) 
				   && param.charAt(PBXADDRESS.length())==':'){
			return true;
		}
		return false;
	}
	//================================================================================
	public static boolean isOutAddrPort(String param, Properties p) throws Exception {
		// Same test as isInAddrPort, using the out-port.
		if(param.startsWith(PBXADDRESS) && param.endsWith(outport(null, null, p)) 
				   && param.charAt(PBXADDRESS.length())==':'){
			return true;
		}
		return false;
	}
	//---------------------------------------------------
	public static boolean iswireless(String param, Properties p) throws Exception {
		// The pattern is compiled on the first call and reused, and reinit does not reset it. An
		// invalid configured regex falls back to the built-in default.
		if (ptnWireless == null) {
		    String regex = p.getProperty("pbx.wireless.pattern", ".*(DoCoMo|Wireless).*");
		    
		    try {
		        ptnWireless = Pattern.compile(regex);
		    } catch (Exception e) {
		        ptnWireless = Pattern.compile(".*(DoCoMo|Wireless).*");
		    }
		}		
		// find() means a match anywhere in the user-agent string is enough.
		return ptnWireless.matcher(param).find();
	}
	
	//================================================================================
	/**
	 * This method has three usage, which decides by the number of parameters (including 0).
	 * There are three usage as follows:
	 * <table border=1>
	 * <thead><tr><th>length of params</th><th>use of parameters</th></tr><thead>
	 * <tr><td>0</td>
	 *     <td>
	 *       parameter is not used.<br>
	 *       returns true when local IP address and port.
	 *     </td>
	 * </tr>
	 * <tr><td>1</td>
	 *     <td>
	 *       use the parameter for host address and port pair. <br>
	 *       example: parameter = "127.0.0.1:5060"
	 *     </td>
	 * </tr>
	 * <tr><td>others</td>
	 *     <td>
	 *       use only the first parameter for host address and port pair. <br>
	 *       example: parameter = new String[]{"127.0.0.1:5060"}
	 *     </td>
	 * </tr>
	 * </table>
	 */
	public static boolean src(String[] param, SIPpacket spacket, Properties env)  throws Exception {
		// Without an address argument, the packet's own remote address is checked: it must be
		// local, and then either X-PBX-Param is present or the port equals the PBX in or out port.
		if(param==null||param.length==0||param[0]==null){
			if(false == Util.isLocalHost(spacket.getAddrPortRemote().getInetAddr())){ return false; }
			
			// A local sender carrying X-PBX-Param counts as the PBX whatever its port.
			if(spacket.header.get("X-PBX-Param", "x-pbx-param") != null){ 
			    return true; 
			}
			
			// Ports are compared as decimal strings against the configured values.
			String str = Integer.toString(spacket.getAddrPortRemote().port);
			return( str.equals( outport(null, null, env) )
			 	 || str.equals( inport (null, null, env) ) );
		}
		String str = param[0];
		// lastIndexOf splits "host:port". No colon, or an empty host, gives false.
		int index = str.lastIndexOf(':');
		if (index <= 0) { return false; }
		
		if(false == Util.isLocalHost(str.substring(0,index))){ return false; }
		
		if(spacket.header.get("X-PBX-Param", "x-pbx-param") != null){ 
            return true; 
        }
		
		str = str.substring(index+1);
		return( str.equals( outport(null, null, env) ) 
			 || str.equals( inport (null, null, env) ) );
	}
	//================================================================================
	public static String page(String[] param, SIPpacket spacket, Properties env)  throws Exception {
		// With no mapped registration the answer is "&b,b". Otherwise page.header is used only
		// when X-PBX-Param contains "page", else "&a,a".
		RegisteredRecord rr=regdb.getRegRecord(null, spacket);
		if(rr==null||rr.apMapped==null){
			return "&b,b";
		}
		String param1 = rr.useragent;
		String rule = spacket.header.get("X-PBX-Param", "x-pbx-param");
		boolean toPage = rule != null && rule.indexOf("page") >= 0;
		return (toPage ? page.header(param1, spacket, env): "&a,a");
	}
	//================================================================================
	public static String tophone(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// Without a mapped registration the method returns null, with no timeout and no page
		// option.
		RegisteredRecord rr = regdb.getRegRecord(null, spacket);
		
		if(rr==null||rr.apMapped==null){
			return null;
		}
		String param1 = rr.useragent;
		// The caller's user agent chooses the ringing timeout: 30000 for wireless, 300000
		// otherwise, each overridable by property.
		boolean iswireless = iswireless(param1, p);
		String response = null;
		if (iswireless) {
			response = p.getProperty("pbx.wireless.ringing.timeout", "30000");
		} else {
			response = p.getProperty("pbx.tophone.ringing.timeout", "300000");
		}
			//can use this parameter for page.
		String rule = spacket.header.get("X-PBX-Param");
		boolean toPage = rule != null && rule.indexOf("page") >= 0;
		// E.g. a wireless caller without page and a non-anonymous From yields
		// "30000,&a,a,&replaceuri,false".
		response = response + ',' + (toPage ? page.header(param1, spacket, p): "&a,a");
		
		// Lazy compile under the class lock. The same field is shared with modifyfrom_out.
		synchronized (pbx.class) {
		    if (anonymousPattern == null) {
		        anonymousPattern = Pattern.compile(".*([Aa]nonymous|[Uu]navailable|[Cc]oine line).*");
		    }
		}
			
		String from = spacket.header.get("From");
		// matches() on the whole From value, but the surrounding ".*" makes it a substring test
		// for the listed words.
		if (anonymousPattern.matcher(from).matches()) {
			response = response + ',' + "From,\"Anonymous\" <sip:anonymous@anonymous.invalid>";
		} else {
			response = response + ',' + "&replaceuri,false";
			}
		return response;
	}
	//================================================================================
	public static String modifyfrom_out(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// param[0] is the From value. With no second parameter, or one containing the checked
		// marker, anonymous callers get the fixed anonymous From. Otherwise only the localhost
		// test applies.
		if (param.length <= 1 || param[1].indexOf("DoCoMo") >= 0) {
			synchronized (pbx.class) {
			    if (anonymousPattern == null) {
			        anonymousPattern = Pattern.compile(".*([Aa]nonymous|[Uu]navailable|[Cc]oine line).*");
			    }
			}
			if (anonymousPattern.matcher(param[0]).matches()) {
				return "From=\"Anonymous\" <sip:anonymous@anonymous.invalid>";
			} else if (param[0].indexOf("127.0.0.1") > 0) {
				return "&dummy=dummy";
			}
			return "&replaceuri=false";
		} else if (param[0].indexOf("127.0.0.1") > 0) {
			return "&dummy=dummy";
		}
		return "&replaceuri=false";
	}
	//================================================================================
	public static String external_in(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// A Privacy value of "emergency" (any case) overrides every other rewrite.
		if ("emergency".equalsIgnoreCase(spacket.header.get("Privacy", "privacy"))) {
			return "From=sip:emergency@localhost";
		}
		String to = SIPprotocol.getSubscriberParam( spacket.header.get("To", "to") );
		// Only a To subscriber parameter containing "FAX" (case-sensitive) leads to a rewrite.
		if (to == null || to.length() == 0 || to.indexOf("FAX") < 0) {
			return "&dummy=dummy";
		}
		String from = spacket.header.get("From", "from");
		// E.g. "<sip:100@pbx>" becomes "<sip:fax_100@pbx>".
		from = StrUtil.replaceAll(from, "<sip:", "<sip:fax_");
		return "From=" + from;
	}

	//================================================================================
	public static String modifyfrom_in(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// No parameters gives null, which is checked before the emergency rule.
		if (param == null || param.length == 0) {
			return null;
		}
		if ("emergency".equalsIgnoreCase(spacket.header.get("Privacy", "privacy"))) {
			return "sip:emergency@localhost";
		}
		
		String to = SIPprotocol.getSubscriberParam( spacket.header.get("To", "to") );
		boolean fax = to != null && to.indexOf("FAX") >= 0;

		String from = param[0];
		
		// An angle-bracket address is cut just after the first '>', dropping trailing header
		// parameters. E.g. "\"A\" <sip:100@h>;tag=x" becomes "\"A\" <sip:100@h>".
		int index = from.indexOf('>');
		if (index >= 0) {
			from = from.substring(0, index + 1);
			if (fax) { 
			    from = StrUtil.replaceAll(from, "<sip:",  "<sip:fax_"); 
			}
			return from;
		} 
		
		// A bare URI is cut at the first ';'. E.g. "sip:100@h;tag=x" becomes "sip:100@h", and in
		// the fax case the bare "sip:" is prefixed instead of "<sip:".
		index = from.indexOf(';');
		if (index >= 0) {
			from = from.substring(0, index);
			if (fax) { 
			    from = StrUtil.replaceAll(from, "sip:",  "sip:fax_"); 
			}
			return from;
		} else {
			if (fax) { from = StrUtil.replaceAll(from, "sip:",  "sip:fax_"); };
			return from;
		}
	}
	//================================================================================
	public static boolean notphone(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		RegisteredRecord rr = regdb.getRegRecord(param, spacket);
		// True ("not a phone") when there is no mapped registration, or when the mapped address is
		// not local.
		if (rr == null || rr.apMapped == null) { return true; }
		return (false == Util.isLocalHost(rr.apMapped.inetAddr));
	}
	//================================================================================
	public static String saxa_gw_register(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		spacket.getAddrPortRemote().toString();
		
		String to = spacket.header.get("To", "to");
		// Compiled once, so later changes to SAXA_GW_PATTERN are ignored.
		if (gwPattern == null) {
		    gwPattern = Pattern.compile(SAXA_GW_PATTERN);
		}
		Matcher m = gwPattern.matcher(to);
		if (false == m.find()) {
			return SAXA_NOT_GW;
		}
		// The registrar is queried with the full To value. A missing record or mapped address is
		// also treated as not a gateway.
		RegisteredRecord rr = Registrar.lookup(to);
		if (rr == null || rr.apMapped == null) {
			return SAXA_NOT_GW;
		}
		String type = m.group(1);
		return "register,&&gw." + rr.apMapped.getAddrPortStr() + "," + type;
	}
	//================================================================================
	public static String register(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		String myParam = spacket.header.get("X-PBX-Param", "x-pbx-param");
		// When X-PBX-Param is present it must carry the server-address option, otherwise 403. The
		// value runs to the next comma.
		if (myParam != null) {
			int index = myParam.indexOf("&pbx.type.d.server.addr=");
			if (index < 0) {
				return "403";
			}
			myParam = myParam.substring(index + "&pbx.type.d.server.addr=".length());
			index = myParam.indexOf(',');
			String server = index >= 0 ? myParam.substring(0, index) : myParam;
			String port;
			String addr;
			index = server.indexOf(':');
			if (index < 0) {
				addr = server;
				port = "5060";
				server = addr + ':' + port;
			} else {
				addr = server.substring(0, index);
				port = server.substring(index + 1);
			}
	
			// Host names are resolved to an IP string, and a resolution failure answers 403.
			if (!AddressCommon.isIpDigits(addr)) {
				try {
					server = AddressCommon.getByName(addr).getHostAddress() + ':' + port;
				} catch (Exception ex) {
					return "403";
				}
			}
			// Stored in the listener's shared environment, not in p.
			SIPsvListener.listener.env.setStr("pbx.type.d.server.addr", server);
		}
		
		String mySenderCheck = spacket.header.get("X-Reg-Check-Sender", "x-reg-check-sender");
		// A missing X-Reg-Check-Sender header gives mode "0". The mode is written to p for later
		// rule steps.
		String regRecCheck = mySenderCheck==null? "0": mySenderCheck;
		p.setProperty("register.record.attribute", regRecCheck);
	
		String contact=spacket.header.get("Contact", "contact");
		// In mode "2", a Contact with '>' is returned cut after it. Only a Contact without '>' is
		// saved for checktyped's initial-register comparison.
		if("2".equals(regRecCheck)) { 
			// form contact address as <sip:address!>
			int index = contact.indexOf('>');
			if(index>=0) return contact.substring(0,index+1);
			p.setProperty("pbx.type.d.registering.contact", contact);
		}
	
		return contact;
	}
	//================================================================================
	public static boolean registeredsender(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		String addr = regdb.addr(param, spacket, p);
		// Fast path: a sender equal to the PBX address plus in-port counts as registered without a
		// registry check.
		if (addr != null && addr.equals(PBXADDRESS+':'+inport(null, null, p))) {
			return true;
		}
		return regdb.registeredsender(param, spacket, p);
	}
	//================================================================================
	public static String checktyped(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// Answer codes: "n" no server configured, "r" registered sender, "g" non-global sender,
		// "false" Via host not matching the server, "t" registered elsewhere, "true" sender
		// differs from the server, "e" and "d" request sent by the server itself.
		String server = p.getProperty("pbx.type.d.server.addr");
	
		String requri = SIPprotocol.getUri( spacket.request );
		if(server==null) {
			return "n";
		}
	
		if (regdb.registeredsender(param, spacket, p)) {
			return "r";
		}
	
	
		String phoneRequest=p.getProperty("pbx.type.d.registering.contact");
		RegisteredRecord rr = regdb.getRegRecord(param, spacket);
	
		boolean flagInitialRegister = false;
		// An initial REGISTER is one with no record yet whose request URI equals the Contact that
		// register() saved.
		if(rr==null && phoneRequest!=null) 
		if(requri.equals(phoneRequest)) { 
			flagInitialRegister=true; 
		}
	
		// This branch handles senders with no mapped registration that are not an initial
		// register.
		if(flagInitialRegister==false && (rr==null||rr.apMapped==null) ) {
			if( TYPED_ONLY_GLOBAL && false == spacket.getAddrPortRemote().isGlobalAddress()){ return "g"; }
	
			String apper = getIpColonFromVia( spacket.header.get("Via", "via") );
			if(apper==null || false==server.startsWith(apper)) return "false";
	
			if(  false==server.equals(spacket.getAddrPortRemote().toString())  ) {
				return "true";
			}
			
			return "e"; // request came from the server itself
		}
		// rr is not null here: flagInitialRegister false combined with a null record or null
		// mapping would already have returned above.
		if(flagInitialRegister==false && server.startsWith(rr.apRegistrar.toString())==false ) {
			return "t";
		}
		String apper = getIpColonFromVia(spacket.header.get("Via", "via"));
		if(apper==null || server.startsWith(apper)==false) return "false";
	
		if(false==server.equals(spacket.getAddrPortRemote().toString())) {
			return "true";
		}
		else {
	
			// Side effect: sets the wrong-URI ignore flag in p and gives the packet a new
			// environment built from p.
			p.setProperty("net.sip.ignore.request.wrong-uri", "true"); 
			spacket.env = new Envrnmt(p);
			return "d"; // request came from the server itself
		}
	}


	/**
	 * The leading protocol token up to the first space is skipped. The result is the text up to
	 * and including the first ':' if it comes before any ';', otherwise the text up to ';' with
	 * ':' appended. E.g. "SIP/2.0/UDP host;branch=z" gives "host:". No space, or neither character
	 * present, gives null.
	 */
	public static String getIpColonFromVia(String s) {
		if(s == null){ return null; }
		int posStart;
		int posEnd; 
		char c;
	
		posStart = 0;
		posEnd = s.length();
		for( ; posStart < posEnd; posStart++){
			c = s.charAt(posStart);
			if(c > ' '){ break; }
		}
				
		int index = s.indexOf(' ', posStart);
		if(index < 0){  return null; }
		posStart = index + 1;
		int i = s.indexOf(':', posStart);
		index = s.indexOf(';', posStart);
	
		if(   (i >= 0)
		   && ((i < index) || (index < 0))   ){
			return s.substring(posStart, i + 1);
		}
			
		if(index >= 0){
			return (s.substring(posStart, index) + ':');
		}	   
		return null;
	}
    //================================================================================
	 public static String inport(String[] param, SIPpacket spacket, Properties p) throws Exception {
		// Read once and trimmed, then cached until reinit.
		if(portPbxIn==null) {
			portPbxIn = p.getProperty("pbx.in.port", "5052").trim();
		}
		return portPbxIn;
	 }
	//================================================================================
	 public static String outport(String[] param, SIPpacket spacket, Properties p)   throws Exception {
		if(portPbxOut==null) {
			portPbxOut = p.getProperty("pbx.out.port", "5054").trim();
		}
		return portPbxOut;
	}
	//================================================================================
	public static void initCommand(Properties p) throws Exception {
		// Uses the same lock as reinit, so thread creation and teardown cannot interleave.
		synchronized (CommandThread.class) {
			if(pbxCommandThread==null) {
				// Commands go to the PBX address at the in-port, and the constructor starts the
				// thread.
				pbxCommandThread = new CommandThread(PBXADDRESS, Integer.parseInt(inport(null, null, p)) );
			}
		}
	}
	//================================================================================
	public static boolean phoneregister(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// deregister inocova application
		String ua = spacket.header.get("User-Agent");
		// Only user agents starting with INOCOVA are processed. Any other request returns true
		// with no command sent.
		if(ua==null) return true;
		if( false == ua.startsWith(INOCOVA) ) { return true;}
	
		String expires = getExpires(spacket);
		String sipuri = SIPprotocol.getUri(spacket.header.get("To"));
		String to = sipurlToUser(sipuri);
	
		Registrar.lookup(sipuri);
	
		// An expires value of "0" means deregistration, which never adds an address.
		boolean doDeregister = "0".equals(expires);
		initCommand(p);
		String ipport=null;
		if(doDeregister==false) {
			// Unless pbx.phone.outbound.directmode is "false", a non-global remote address is
			// appended; a global address is not.
			if( false==("false".equals(p.getProperty("pbx.phone.outbound.directmode")) ) ) {
	    		if(spacket.apRemote.isGlobalAddress()) {}
	    		else {
				ipport=spacket.apRemote.getAddrPortStr(); 
	    		}
			}
		}
		
		// The initial capacity is only a sizing hint.
		StringBuffer buf = new StringBuffer(44+to.length());
		buf.append("phones.subscribe inocova "+expires+' '+to);
		if (ipport != null) {
			buf.append(" ").append(ipport);
		}

		pbxCommandThread.put(buf.toString());
		return true;
	}
	//================================================================================
	public static boolean phoneregister_nttcentrex(String[] param, SIPpacket spacket, Properties p)  throws Exception {
		// deregister nttcentrex application
		String expires = getExpires(spacket);
		String sipuri = SIPprotocol.getUri(spacket.header.get("To"));
		String to = sipurlToUser(sipuri);
	
		Registrar.lookup(sipuri);
	
		boolean doDeregister = "0".equals(expires);
		initCommand(p);
		// Unlike phoneregister, no user-agent filter applies, and the remote address is appended
		// for every non-zero expiry.
		String ipport = doDeregister ? null : spacket.apRemote.getAddrPortStr();

		StringBuffer buf = new StringBuffer(47+to.length());
		buf.append("phones.subscribe nttcentrex "+expires+' '+to);
		if (ipport != null) {
			buf.append(" ").append(ipport);
		}

		pbxCommandThread.put(buf.toString());
		return true;
	}
	//================================================================================
	private static String getExpires(SIPpacket spacket) {
		// The Expires header wins. Otherwise the digits after "expires=" in Contact are used, e.g.
		// ";expires=120" gives "120". A non-digit right after '=' gives an empty string.
		String expires = spacket.header.get("Expires");
		if (expires == null) {
			String contact = spacket.header.get("Contact");
			int index = contact == null ? -1 : contact.toLowerCase().indexOf("expires=");
			if (index >= 0) {
				int end = index + 8;
				while (end < contact.length() && Character.isDigit(contact.charAt(end))) end++;
				expires = contact.substring(index + 8, end);
			}
		}
		// without either, the registrar's default of one hour applies
		return expires == null ? "3600" : expires.trim();
	}
	//================================================================================
	public static String sipurlToUser(String sipuri) {
		// E.g. "sip:200@pbx" gives "200", "sip:200" gives "200", "tel:+8100" gives "+8100", and
		// any other text is cut at '@'.
		if(sipuri==null||sipuri.length()==0) return "";
	
		if(sipuri.startsWith("sip:")||sipuri.startsWith("sips:")) {
			// Starting after the first ':' handles both "sip:" and "sips:".
			int index0=sipuri.indexOf(":")+1;
			
			int index1=sipuri.indexOf("@");
			if(index1<0) {
				// This kind of URI does not contain the @ symbol.
				// Returns nothing when URI contains dot(.).

				if(sipuri.indexOf(".")>=0) return "";
				return sipuri.substring(index0);
			}
			return sipuri.substring(index0, index1);
		}

		else if(sipuri.startsWith("tel:")) {
			return sipuri.substring(4);
		}

		int i = sipuri.indexOf("@");
		return i >= 0 ? sipuri.substring(0, i) : sipuri;
	}
	//================================================================================
	public static void reinit() {
		// Stops the command thread and clears the cached ports so the next call rereads
		// Properties. Compiled patterns stay cached.
		synchronized (CommandThread.class) {
			if (pbxCommandThread != null) {
				pbxCommandThread.finish();
				pbxCommandThread = null;
			}
		
			portPbxIn = null;
			portPbxOut = null;
			portMsIn = null;
		}
	}
	
	/**
	 * A single consumer thread drains a FIFO of command lines, splits each at its first space into
	 * command and parameters, and sends them through ManagementClient on a UDP socket.
	 */
	public static class CommandThread extends Thread {
		private final AddrPort addrPort;
		
		/**
		 * Guarded by its own monitor, which also serves for wait and notify.
		 */
		private ArrayList queue = new ArrayList();
		
		/**
		 * volatile so that a finish() call from another thread is seen by the run loop.
		 */
		private volatile boolean running = true;
		
		public CommandThread(String host, int port) throws Exception {
			addrPort=new AddrPort(host, port);
			this.start();
		}
	
		/**
		 *  terminate
		 *
		 */
		public void finish() {
			// Wakes the waiting loop, which then exits and closes the socket. Messages still
			// queued are discarded.
			running = false;
			synchronized(queue) {
				queue.notify();
			}
		}
		
		public void put(String msg) {
			synchronized(queue) {
				// A full queue drops the message silently.
				if (queue.size() >= MAX_QUEUE_SIZE) return;
				queue.add(msg);
				queue.notify();
			}
		}
		
		public void run() {
			try {
				DatagramSocket socket = null;
				String msg;
				while (true) {
					synchronized(queue) {
						// The loop guards against spurious wakeups. The thread also ends when the
						// server listener stops running.
						while(running && SIPsvListener.listener.isRunning() && queue.size() == 0) {
							queue.wait();
						}
						
						if(!running || false == SIPsvListener.listener.isRunning()) {
							if (socket != null) socket.close();
							return;
						}
						
						msg = (String)queue.remove(0);
					}
					
					// E.g. "phones.subscribe inocova 3600 200" becomes command "phones.subscribe"
					// and param "inocova 3600 200".
					String command = msg.trim();
					String param = "";
					int index = command.indexOf(' ');
					if (index >= 0) {
						param = command.substring(index + 1);
						command = command.substring(0, index);
					}
					try {
						// The socket is opened on first use and reused for later sends.
						if (socket == null || socket.isClosed()) {
							// Bind retries have no limit: each failure adds 2 to LOCAL_PORT, e.g.
							// 9924 busy leads to 9926.
							while (true) {
								try {
									socket = new DatagramSocket(LOCAL_PORT);
									break;
								} catch (Exception ex) {
									LOCAL_PORT += 2;
								}
							}
						}
						// Send failures are swallowed, so that message is lost and the loop
						// continues.
						ManagementClient.invokeManagementPacket(
							socket, 
							addrPort, 
							command, 
							param, 
							null,  
							true);
					} catch(Exception e) {
					}
					
					// running is checked again after each send so finish() takes effect without
					// waiting for the next message.
					if (!running) {
						if (socket != null) socket.close();
						return;
					}
				} 	
			} catch(Exception e) {
				// Exceptions outside the per-message block, such as an interrupted wait, are
				// logged and end the thread.
				SIPsvListener.listener.log.print(e);
			}
		}
	}
}
