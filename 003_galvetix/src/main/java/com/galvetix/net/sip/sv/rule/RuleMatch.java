/*
 * Holds the routing decision for one SIP request: where it came from, where it goes, which From/To
 * and extra headers to write, and auto/on/off modes for RTP relay, NAT, URL replacement and
 * authentication. One constructor builds it from a matched rule's deploy text, the other from a
 * registrar record; both call init and then setBySipPacket before deriving destination fields.
 * merge folds a later match into an earlier one, with non-null fields of the later one winning.
 * setHeaders writes the result into a packet, and toString renders it for logs.
 */
package com.galvetix.net.sip.sv.rule;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.PacketEx;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrRegex;
import com.galvetix.str.StrUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class RuleMatch {

	/**
	 * Either the rule's name or "registered=alias(original)" for registrar matches; merge appends
	 * other names with " & ".
	 */
	public String rulename;

	/**
	 * Tag parameter of the incoming From header.
	 */
	public String tagFrom;

	public String tagTo;

	/**
	 * The packet's apResponsable, i.e. the address the request is answered to.
	 */
	public AddrPort apCallSrc;

	/**
	 * True when Util.isLocalHost says apCallSrc belongs to this host.
	 */
	public boolean bCallSrcLocalHost;

	/**
	 * Local interface address facing the source, paired with the port of the local socket the
	 * packet arrived on.
	 */
	public AddrPort apIFSrc;

	public String srcFrom;

	public String srcTo;

	public String srcContact;

	/**
	 * Forwarding address, set by $target, derived from the To URI, or taken from a registrar
	 * record; null means no forwarding address was found.
	 */
	public AddrPort apCallDst;

	public boolean bCallDstLocalHost;

	/**
	 * Local interface toward the destination; $if sets it with apIFSrc's port.
	 */
	public AddrPort apIFDst;

	/**
	 * From URI to write out; when the rule gives none, it is built from srcFrom's user part and
	 * apIFDst.
	 */
	public String dstFrom;

	public String dstTo;

	public String dstContact;

	public String dstFromName;

	public String dstToName;

	/**
	 * Extra headers from deploy keys that are not $, & or From/To; setHeaders replaces each one in
	 * the packet.
	 */
	public SIPheaderTable header;

	// ------------------------------------------------------
	// for environment variable
	// ------------------------------------------------------

	public Envrnmt env;

	// ------------------------------------------------------
	// for fork call
	// ------------------------------------------------------

	public AddrPort apFork;

	// ------------------------------------------------------
	// action
	// ------------------------------------------------------

	public String action;

	// ------------------------------------------------------
	// $session
	// ------------------------------------------------------

	public String session;

	// ------------------------------------------------------
	// for RtpRelay
	// ------------------------------------------------------

	/** mode:0 auto / mode:1 on / mode:2 off(RTPrelay OFF) */
	public int modeRTPrelay;

	// ------------------------------------------------------
	// for NAT 
	// ------------------------------------------------------

	/** mode:0 auto / mode:1 on / mode:2 off */
	public int modeNAT;

	// ------------------------------------------------------
	// for URL replacement
	// ------------------------------------------------------

	/** mode:0 auto / mode:1 on(replace) / mode:2 off(no-replace) */
	public int modeReplaceURL;

	// ------------------------------------------------------
	// for Auth
	// ------------------------------------------------------

	public int modeAuth;

	// ------------------------------------------------------
	// FLAG
	// ------------------------------------------------------

	/** mode:RTPrelay was set by user or not. */
	public boolean flagUserSetRTPrelay;

	/** mode NAT was set by user or not. */
	public boolean flagUserSetNAT;

	/** mode:ReplaceURL was set by user or not. */
	public boolean flagUserSetReplaceURL;

	/**
	 * Set when the rule contains $auth.
	 */
	public boolean flagUserSetAuth;

	/** far-end source is NATed or not */
	public boolean flagNATfarEndSrc;

	/** far-end destination is NATed or not */
	public boolean flagNATfarEndDst;

	/** near-end is NATed or not */
	public boolean flagNATnearEnd;

	/** $continue flag */
	public boolean flagContinue;

	// ------------------------------------------------------
	// Auth Result
	// ------------------------------------------------------

	public AuthResult authresult;

	// ------------------------------------------------------
	// Mode
	// ------------------------------------------------------

	public final static int MODE_AUTO = 0;
	public final static int MODE_ON   = 1;
	/**
	 * detectMode can also return any parsed integer, so mode fields are not limited to these three
	 * values.
	 */
	public final static int MODE_OFF  = 2;

	// ------------------------------------------------------
	// Constructor 
	// ------------------------------------------------------

	/** copy constructor */
	public RuleMatch(RuleMatch t)
	{
		// Plain field assignment, so the header table, environment and address objects are shared
		// with t, not duplicated.
		rulename = t.rulename;

		tagFrom = t.tagFrom;
		tagTo = t.tagTo;

		apCallSrc = t.apCallSrc;
		bCallSrcLocalHost = t.bCallSrcLocalHost;
		apIFSrc = t.apIFSrc;

		srcFrom = t.srcFrom;
		srcTo = t.srcTo;
		srcContact = t.srcContact;

		apCallDst = t.apCallDst;
		bCallDstLocalHost = t.bCallDstLocalHost;
		apIFDst = t.apIFDst;

		dstFrom = t.dstFrom;
		dstTo = t.dstTo;
		dstContact = t.dstContact;

		dstFromName = t.dstFromName;
		dstToName = t.dstToName;

		header = t.header;

		env = t.env;

		apFork = t.apFork;

		action = t.action;

		session = t.session;

		modeRTPrelay = t.modeRTPrelay;
		modeNAT = t.modeNAT;
		modeReplaceURL = t.modeReplaceURL;
		modeAuth = t.modeAuth;

		flagUserSetRTPrelay = t.flagUserSetRTPrelay;
		flagUserSetNAT = t.flagUserSetNAT;
		flagUserSetReplaceURL = t.flagUserSetReplaceURL;
		flagUserSetAuth = t.flagUserSetAuth;

		flagNATfarEndSrc = t.flagNATfarEndSrc;
		flagNATfarEndDst = t.flagNATfarEndDst;
		flagNATnearEnd = t.flagNATnearEnd;

		flagContinue = t.flagContinue;

		authresult = t.authresult;
	}

	/** builds a match from a rule's deploy part */
	public RuleMatch(SIPpacket pk, Rule r, ArrayList aRgroup, Envrnmt env, PacketEx packetEx) throws Exception
	{
		// init creates the empty header table that the deploy loop adds to.
		init();

		this.rulename = r.name;

		// Must run before parsing, because $if and $ifsrc read apIFSrc.port, which is set here.
		setBySipPacket(pk);

		// Inserts the regex groups captured when the rule matched into the deploy text; a null
		// result falls back to the raw text.
		String deploy = StrRegex.replaceForwardReference(r.deploy, aRgroup);
		if (deploy==null) deploy = r.deploy;
		
		// environment variables
		this.env = new Envrnmt((Properties) env.pr.clone());

		// token list of same rank 
		String[] items = StrParse.separate(deploy, ';');

		// parse items
		int len = items.length;
		int find;
		String item, key, value;
		boolean bTo = false;
		for (int i=0; i<len; i++)
		{
			item = StrUtil.trim(items[i]);
			// Empty items, such as the one after a trailing ';', are skipped.
			if (item.length()<=0) continue;

			// find '=' delimiter
			find = StrParse.seek(item, '=');
			// Items without '=' are silently ignored.
			if (find<0) continue;

			// key/value check
			key   = StrUtil.trim(item.substring(0,find));
			value = StrEscape.remind(StrUtil.leaveOut('\"', StrUtil.trim(item.substring(find + 1))));

			if (key.charAt(0)=='$') // for inside variable
			{
				dispatchVariable(key,value);
			}
			else
			if (key.charAt(0)=='&') // for environment variable 
			{
				// Because env was cloned from the caller's properties, an &name=value setting
				// changes only this match's environment.
				key = key.substring(1).trim();
				if (key.length()>0) this.env.setStr(key,value);
			}
			else
			if (key.equalsIgnoreCase("From"))
			{
				dstFrom = SIPprotocol.getUri(value);
				dstFromName = SIPprotocol.getUserName(value);
				// An empty display name becomes null unless the value starts with "", so an
				// explicit empty name is kept.
				if (dstFromName.length()==0 && value.indexOf("\"\"")!=0) dstFromName = null;
			}
			else
			if (key.equalsIgnoreCase("To"))
			{
				// Remembered so that URL replacement is switched on later.
				bTo = true;

				// An empty To stays empty, which skips the address derivation below because it
				// requires a non-empty dstTo.
				if (value.length()==0) 
				{
					dstTo = value;
					dstToName = null;
				}
				else
				{
					dstTo = SIPprotocol.getUri(value);
					dstToName = SIPprotocol.getUserName(value);
					if (dstToName.length()==0 && value.indexOf("\"\"")!=0) dstToName = null;
				}
			}
			else
			{
				// SIP headers
				header.add(key,value);
			}
		}

		// for call-destination IP address
		if (this.apCallDst==null &&
			dstTo!=null && dstTo.length()>0)
		{
			try
			{
				apCallDst = SIPaddrPort.toAddrPort(dstTo);

				// check local host or not
				int port = Util.getLocalHostPort(apCallDst,packetEx);
				// When getLocalHostPort returns a positive port equal to the destination port, the
				// destination is dropped; a different port keeps it and marks it as this host.
				if (port>0) // local address || local host
				{
					if (port==apCallDst.port)
					{
						apCallDst = null;
					}
					else
					{
						this.bCallDstLocalHost = true;
					}
				}
			}
			catch (UnknownHostException ex)
			{
				// An unresolvable host leaves no destination instead of failing the match.
				apCallDst = null;
				bCallDstLocalHost = false;
			}
		}

		// for local-net interface (IP) Address
		if (this.apIFDst == null && this.apCallDst != null)
		{
			// Without $if, the interface is chosen from the destination address.
			this.apIFDst = Util.getLocalInterface(this.apCallDst.inetaddr,packetEx);
		}
		if (this.dstFrom == null && this.srcFrom != null && this.apIFDst != null)
		{
			find = this.srcFrom.indexOf('@');
			String sipuri;
			if (find>=0) sipuri = this.srcFrom.substring(0,find+1);
			else sipuri = "sip:";

			if (this.apIFDst.port==5060)
				this.dstFrom = sipuri + this.apIFDst.inetaddr.getHostAddress();
			else
				this.dstFrom = sipuri + this.apIFDst.toString();
		}

		// for fully qualified domain name in To header 
		if (!this.env.getFlag("net.sip.packet.fqdn",true) &&
			dstTo!=null && dstTo.length()>0)
		{
			// Runs only when net.sip.packet.fqdn is false (the default is true); the To host is
			// then rewritten to IP digits.
			this.dstTo = SIPaddrPort.toIpDigitsUrl(dstTo);
		}

		// NAT modes
		this.flagNATfarEndSrc = pk.bFromBehindNAT;
		this.flagNATnearEnd = isNATrequiredIF();
		// NAT becomes ON when the mode is auto or not user-set and either end needs it; a user-set
		// ON or OFF is kept.
		if ((this.modeNAT==MODE_AUTO || !this.flagUserSetNAT) && 
			(this.flagNATfarEndSrc || this.flagNATnearEnd))
		{
			this.modeNAT = MODE_ON;
			// Cleared so toString does not show the forced mode as user-required.
			this.flagUserSetNAT = false;
		}

		// RTPrelay mode
		if ( (this.modeRTPrelay==MODE_AUTO || !this.flagUserSetRTPrelay) &&
			 this.apCallDst!=null &&
			 ((this.bCallSrcLocalHost && !this.bCallDstLocalHost && this.apCallDst.isGlobalAddress()) ||
			  (this.bCallDstLocalHost && !this.bCallSrcLocalHost && this.apCallSrc.isGlobalAddress())) )
		{
			// Reached when exactly one end is this host and the other is a global address; relay
			// is then ON only if net.rtp.relay.localhost is true (default false).
			if (this.env.getFlag("net.rtp.relay.localhost",false)) this.modeRTPrelay = MODE_ON;
			else this.modeRTPrelay = MODE_OFF;
			this.flagUserSetRTPrelay = false;
		}

		// URL replace mode
		if (bTo && (this.modeReplaceURL==MODE_AUTO || !this.flagUserSetReplaceURL))
		{
			// A To key in the deploy forces URL replacement ON unless the user fixed the mode.
			this.modeReplaceURL = MODE_ON;
			this.flagUserSetReplaceURL = false;
		}
	}

	/* builds a match for a registered record */
	public RuleMatch(SIPpacket pk, RegisteredRecord r, Envrnmt env, PacketEx packetEx) throws Exception
	{
		// The environment is used as given, not cloned, so it is shared with the caller.
		init();

		// environment variables
		this.env = env;

		StringBuffer sb = new StringBuffer();
		sb.append("registered=");
		sb.append(r.urlAlias);
		sb.append('(');
		sb.append(r.urlOriginal);
		sb.append(')');
		this.rulename = sb.toString();

		setBySipPacket(pk);

		// The mapped address is resolved once and cached on the record, so later matches reuse it.
		if (r.apMapped==null) r.apMapped = SIPaddrPort.toAddrPort(r.urlOriginal);
		apCallDst = r.apMapped;
		bCallDstLocalHost = Util.isLocalHost(apCallDst.inetaddr);
		apIFDst = Util.getLocalInterface(this.apCallDst.inetaddr,packetEx);
		// Same From derivation as the rule constructor, but unconditional; it expects a From
		// header and a resolvable interface.
		int find = srcFrom.indexOf('@');
		String sipuri;
		if (find>=0) sipuri = srcFrom.substring(0,find+1);
		else sipuri = "sip:";
		if (apIFDst.port == 5060)
			dstFrom = sipuri + apIFDst.inetaddr.getHostAddress();
		else
			dstFrom = sipuri + apIFDst.toString();
		// The record's original URL becomes the Contact, and the alias plus the local interface
		// becomes the To.
		dstContact = r.urlOriginal;
		dstTo = r.urlAlias + "@" + apIFDst.toString();

		this.flagNATfarEndSrc = pk.bFromBehindNAT;
		// The record's bAwake flag counts as the destination-side far-end NAT flag.
		this.flagNATfarEndDst = r.bAwake;
		this.flagNATnearEnd = isNATrequiredIF();
		// No user modes exist here, so any NAT flag switches NAT ON directly.
		if (this.flagNATfarEndSrc || this.flagNATfarEndDst || this.flagNATnearEnd) this.modeNAT = MODE_ON;
		if ((this.bCallSrcLocalHost && !this.bCallDstLocalHost && this.apCallDst.isGlobalAddress()) ||
			(this.bCallDstLocalHost && !this.bCallSrcLocalHost && this.apCallSrc.isGlobalAddress()))
		{
			if (this.env.getFlag("net.rtp.relay.localhost",false)) this.modeRTPrelay = MODE_ON;
			else this.modeRTPrelay = MODE_OFF;
		}
	}

	/**
	 * Resets every field to null, false or MODE_AUTO and gives the match its own empty header
	 * table.
	 */
	private void init()
	{
		rulename = null;

		tagFrom = null;
		tagTo = null;

		apCallSrc = null;
		bCallSrcLocalHost = false;
		apIFSrc = null;

		srcFrom = null;
		srcTo = null;
		srcContact = null;

		apCallDst = null; // address of Call
		bCallDstLocalHost = false;
		apIFDst = null; // address of Interface

		dstFrom = null;
		dstTo = null;
		dstContact = null;
		dstFromName = null;
		dstToName = null;
		header = new SIPheaderTable();

		env = null;

		apFork = null;

		action = null;

		session = null;

		modeRTPrelay = MODE_AUTO;
		modeNAT = MODE_AUTO;
		modeReplaceURL = MODE_AUTO;
		modeAuth = MODE_AUTO;

		flagUserSetRTPrelay = false;
		flagUserSetNAT = false;
		flagUserSetReplaceURL = false;
		flagUserSetAuth = false;

		flagNATfarEndSrc = false;
		flagNATfarEndDst = false;
		flagNATnearEnd = false;

		flagContinue = false;

		authresult = null;
	}

	private void setBySipPacket(SIPpacket pk) throws Exception
	{
		// The request URI is the default destination, kept when the deploy text has no To key.
		dstTo = SIPpacket.getUri(pk.request);
		String from = pk.header.get("From"); // get the value
		srcFrom = SIPpacket.getUri(from);
		tagFrom = SIPpacket.getParam(from,"tag");
		apCallSrc = pk.apResponsable;
		bCallSrcLocalHost = Util.isLocalHost(apCallSrc.inetaddr);
		String to = pk.header.get("To");
		if (to!=null) srcTo = SIPpacket.getUri(to);
		// The port of the socket that received the packet is kept here and reused when $if or
		// $ifsrc replace only the address.
		apIFSrc = new AddrPort(Util.getLocalInterface(apCallSrc.inetaddr),pk.getAddrPortLocal().port);
	}

	// -----------------------------------------------------------
	// for variables
	// -----------------------------------------------------------

	private void dispatchVariable(String key, String value) throws Exception
	{
		// Keys are compared in lower case, so "$Target" works; values keep their case.
		key = key.toLowerCase();
		if (key.equals("$action"))
		    action = value;
		else
		if (key.equals("$target"))
		{
			// A value containing "sip:" is parsed as a URI, anything else as a plain address.
			if (value.indexOf("sip:")>=0) apCallDst = SIPaddrPort.toAddrPort(value);
			else apCallDst = new SIPaddrPort(value);
			
			bCallDstLocalHost = com.galvetix.net.sip.util.Util.isLocalHost(this.apCallDst.inetaddr);
		}
		else if(key.equals("$rtp"))
		{
			modeRTPrelay = detectMode(value);
			flagUserSetRTPrelay = true;
		}
		else if(key.equals("$auth"))
		{	
			modeAuth = detectMode(value);
			flagUserSetAuth = true;
		}
		else if(key.equals("$nat"))
		{
			modeNAT = detectMode(value);
			flagUserSetNAT = true;
		}
		else if(key.equals("$replaceuri") || key.equals("$replaceurl"))
		{	
			modeReplaceURL = detectMode(value);
			flagUserSetReplaceURL = true;
		}
		else if(key.equals("$session"))
		{
			session = value;
		}
		else
		if (key.equals("$ifdst") || key.equals("$if"))
		{
			if (value.length()>0)
			{
				// "&N" selects configured network N: "$if=&2" reads env key net.net2.interface; a
				// non-numeric N raises RuleSyntaxException, and N of 0 or less is ignored.
				if (value.charAt(0)=='&')
				{
					// parse network number
					int net=0;
					try { net = Integer.parseInt(value.substring(1)); }
					catch (Exception ex) { throw new RuleSyntaxException("$ifdst: Unkown network-interface."); }
					if (net>0)
					{
						String nw = env.getStr("net.net"+net+".interface");
						apIFDst = new AddrPort(nw, apIFSrc.port);
					}
				}
				else apIFDst = new AddrPort(value, apIFSrc.port);
			}
		}
		else
		if (key.equals("$ifsrc") && value.length()>0)
		{
			if (value.charAt(0)=='&')
			{
				// parse network number
				int net=0;
				try { net = Integer.parseInt(value.substring(1)); }
				catch (Exception ex) { throw new RuleSyntaxException("$ifsrc: Unkown network-interface."); }
				if (net>0)
				{
					String nw = env.getStr("net.net"+net+".interface");
					// Only the address changes; the receiving port is kept.
					apIFSrc = new AddrPort(nw, apIFSrc.port);
				}
			}
			else apIFSrc = new AddrPort(value, apIFSrc.port);
		}
		else
		if (key.equals("$continue") || key.equals("$contiue"))
		{
			// Both spellings are accepted; unrecognised values fall back to false.
			flagContinue = StrUtil.detectFlag(value,false);
		}
		else
		if (key.equals("$fork"))
		{
			apFork = new SIPaddrPort(value);
		}
		else
		if (key.equals("$echo"))
		{
			// Printed at parse time, each time the rule is applied.
			System.out.println(value);
		}
	}

	/**
	* Detect auto/on/off mode or a numeric mode
	* @exception Exception to notice syntax error
	* @return the mode
	*/
	public int detectMode(String value) throws Exception
	{
		// Case-insensitive: "ON" gives 1, "false" gives 2, "7" gives 7, and "maybe" raises
		// RuleSyntaxException.
		int mode;
		String value_s = value.toLowerCase();
		if(value_s.equals("auto"))
			mode = MODE_AUTO;
		else if(value_s.equals("on") || value_s.equals("true"))
			mode = MODE_ON;
		else if(value_s.equals("off") || value_s.equals("false"))
			mode = MODE_OFF;
		else
			try
			{
				mode  = Integer.parseInt(value_s);
			}
			catch(Exception e)
			{
				throw new RuleSyntaxException("Invalid mode.");
			}
		
		return mode;
	}

	/* change from int to string for log */
	public String mode2str(int i)
	{
		// Any value other than 1 or 2, including parsed numbers like 7, prints as "auto".
		if(i==MODE_ON) return "on";
		else if(i==MODE_OFF) return "off";
		else return "auto";
	}

	/**
	 * Fields of src that are set override this match; flags and modes follow the rules below, and
	 * the auto decisions are recomputed from the merged addresses.
	 */
	public void merge(RuleMatch src)
	{
		if (src.rulename!=null)
			this.rulename += " & " + src.rulename;

		if (src.apCallSrc!=null)
		{
			this.apCallSrc = src.apCallSrc;
			bCallSrcLocalHost = src.bCallSrcLocalHost;
		}
		if (src.apIFSrc!=null)
		{
			this.apIFSrc = src.apIFSrc;
		}

		if (src.srcFrom!=null)
			this.srcFrom = src.srcFrom;
		if (src.srcTo!=null)
			this.srcTo = src.srcTo;
		if (src.srcContact!=null)
			this.srcContact = src.srcContact;

		if (src.tagFrom!=null)
			this.tagFrom = src.tagFrom;
		if (src.tagTo!=null)
			this.tagTo = src.tagTo;

		if (src.apCallDst!=null)
		{
			this.apCallDst = src.apCallDst;
			bCallDstLocalHost = src.bCallDstLocalHost;
		}
		if (src.apIFDst!=null)
		{
			this.apIFDst = src.apIFDst;
		}

		if (src.dstFrom!=null)
		{
			this.dstFrom = src.dstFrom;
			// A display name is taken only together with its URI, and only when non-null.
			if (src.dstFromName!=null) this.dstFromName = src.dstFromName;
		}
		if (src.dstTo!=null)
		{
			this.dstTo = src.dstTo;
			if (src.dstToName!=null)	this.dstToName = src.dstToName;
		}

		if (src.dstContact!=null)
			this.dstContact = src.dstContact;

		// Both constructors create a table, so src's headers normally replace this table entirely
		// rather than being combined.
		if (src.header!=null)
			this.header = src.header;

		if (src.env!=null)
			this.env = src.env;

		if (src.apFork!=null)
			this.apFork = src.apFork;

		if (src.action!=null)
			this.action = src.action;

		if (src.session!=null)
			this.session = src.session;

		// merge for relay
		if (src.flagUserSetRTPrelay)
		{
			this.flagUserSetRTPrelay = true;
			this.modeRTPrelay = src.modeRTPrelay;
		}                               
		// Unlike the constructors, this auto rule also requires apCallSrc to be non-null.
		if ((!this.flagUserSetRTPrelay) || this.modeRTPrelay==MODE_AUTO) // set auto-rule
		{
		 if ( this.apCallDst!=null &&
			  this.apCallSrc!=null &&
			  ((this.bCallSrcLocalHost && !this.bCallDstLocalHost && this.apCallDst.isGlobalAddress()) || 
			   (this.bCallDstLocalHost && !this.bCallSrcLocalHost && this.apCallSrc.isGlobalAddress())) )
		 {
		 	if (this.env.getFlag("net.rtp.relay.localhost",false))
				this.modeRTPrelay = MODE_ON;
			else
				this.modeRTPrelay = MODE_OFF;
		 }
		}

		// Near-end NAT is recomputed from the merged interfaces when both are known; otherwise
		// src's flag can only turn it on.
		if (this.apIFSrc!=null && this.apIFDst!=null)
		{
			this.flagNATnearEnd = isNATrequiredIF();
		}
		else
		if (src.flagNATnearEnd) this.flagNATnearEnd = true;
		if (src.flagNATfarEndSrc) this.flagNATfarEndSrc = true;
		if (src.flagNATfarEndDst) this.flagNATfarEndDst = true;
		if (src.flagUserSetNAT)
		{
			this.flagUserSetNAT = true;
			this.modeNAT = src.modeNAT;
		}
		// Far-end flags only ever turn on, so NAT stays ON once any match needed it, unless the
		// user fixed a non-auto mode.
		if ((!this.flagUserSetNAT || this.modeNAT==MODE_AUTO) &&
			(this.flagNATfarEndSrc || this.flagNATfarEndDst || this.flagNATnearEnd))
		{
			this.modeNAT = MODE_ON;
		}

		// merge for replaceURL
		if (src.modeReplaceURL!=MODE_AUTO)
			this.modeReplaceURL = src.modeReplaceURL;

		// merge for authentication
		if (src.flagUserSetAuth)
		{
			this.flagUserSetAuth = true;
			this.modeAuth = src.modeAuth;
		}
		if (src.authresult!=null) this.authresult = src.authresult;
	}

	public void setHeaders(SIPpacket pk)
	{
		// OFF returns early, so extra headers are not written either; AUTO skips the From/To
		// rewrite but still writes extra headers.
		if (modeReplaceURL==MODE_OFF) return;

		if (modeReplaceURL==MODE_ON)
		{
			String line;

			if (dstFrom!=null)
			{
				line = SIPprotocol.replaceUriLine(pk.header.get("From"), dstFromName, dstFrom);
				pk.header.replace("From",line);
			}
			if (dstTo!=null)
			{
				line = SIPprotocol.replaceUriLine(pk.header.get("To"), dstToName, dstTo);
				pk.header.replace("To",line);
			}
		}

		Enumeration enumeration = header.elements();
		while (enumeration.hasMoreElements())
		{
			SIPheadVal vl = (SIPheadVal)enumeration.nextElement();
			// Each collected header replaces the packet's header of the same key.
			pk.header.replace(vl.key, vl.val);
		}
	}

	/**
	* Information text for log 
	* @return Contained information of each variables
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("    rulename      = ");
		sb.append(rulename);

		sb.append("\n    org:From:     = ");
		sb.append(srcFrom);
		sb.append("\n    new:From:     = ");
		sb.append(dstFrom);

		sb.append("\n    org:To:       = ");
		sb.append(srcTo);
		sb.append("\n    new:To:       = ");
		sb.append(dstTo);

		sb.append("\n    src:addr/port = ");
		// Source fields are used without null checks; setBySipPacket has already read them.
		// Destination fields may print as "null".
		sb.append(apCallSrc.toString());
		sb.append(" (");
		sb.append(apCallSrc.isGlobalAddress() ? "global" : "local");
		sb.append("-addr");
		if (bCallSrcLocalHost) sb.append(" if");
		sb.append(")");


		sb.append("\n    src:interface = ");
		sb.append(apIFSrc.toString());
		sb.append(" (");
		sb.append(apIFSrc.isGlobalAddress() ? "global" : "local");
		sb.append("-addr)");

		sb.append("\n    dst:addr/port = ");
		sb.append(apCallDst);
		if (apCallDst!=null)
		{
			sb.append(" (");
			sb.append(apCallDst.isGlobalAddress() ? "global" : "local");
			sb.append("-addr");
			if (bCallDstLocalHost) sb.append(" if");
			sb.append(")");
		}

		sb.append("\n    dst:interface = ");
		sb.append(apIFDst);
		if (apIFDst!=null)
		{
			sb.append(" (");
			sb.append(apIFDst.isGlobalAddress() ? "global" : "local");
			sb.append("-addr)");
		}

		sb.append("\n    mode:RTPrelay = ");
		sb.append(mode2str(modeRTPrelay));
		if (flagUserSetRTPrelay) sb.append("  (user-required)");

		sb.append("\n    mode:RepURL   = ");
		sb.append(mode2str(modeReplaceURL));
		if (flagUserSetReplaceURL) sb.append("  (user-required)");

		sb.append("\n    mode:Auth     = ");
		sb.append(mode2str(modeAuth));
		if (flagUserSetAuth) sb.append("  (user-required)");

		sb.append("\n    mode:NAT      = ");
		sb.append(mode2str(modeNAT));
		// NAT reasons are listed only when NAT is ON and at least one flag caused it.
		if (this.modeNAT==MODE_ON && (
			this.flagNATfarEndSrc ||
			this.flagNATfarEndDst ||
			this.flagNATnearEnd))
		{
			sb.append("  {");
			if (this.flagNATnearEnd) sb.append(" Near-End-NAT");
			if (this.flagNATfarEndSrc) sb.append(" Src-Far-End-NAT");
			if (this.flagNATfarEndDst) sb.append(" Dst-Far-End-NAT");
			sb.append(" }");
		}
		if (flagUserSetNAT) sb.append("  (user-required)");
		sb.append('\n');

		return sb.toString();
	}

	// -----------------------------------------------------------
	// For NAT 
	// -----------------------------------------------------------

	private boolean isNATrequiredIF()
	{
		// False when either interface is unknown or either end is this host; otherwise
		// AddressCommon.isNATrequiredIF decides from the two interface addresses.
		return (this.apIFSrc!=null && this.apIFDst!=null) &&
			   (!this.bCallSrcLocalHost && !this.bCallDstLocalHost) &&
			   (AddressCommon.isNATrequiredIF(apIFSrc.inetaddr,apIFDst.inetaddr));
	}
}
