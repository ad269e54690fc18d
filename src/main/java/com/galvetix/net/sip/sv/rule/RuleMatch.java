/*
 * Holds the outcome of matching a SIP packet against routing rules: source and destination
 * addresses with their local interfaces, rewritten From/To URIs, extra request and response
 * headers, and tri-state NAT, RTP-relay, authentication and URI-replacement modes. Four
 * constructors fill it: a field copy, a post-check from a known final destination, a matched Rule
 * whose deploy text is parsed into key=value settings, and a registered user record. Several
 * matches are folded together with merge, where values a rule set explicitly take priority over
 * derived ones. setHeaders and setResHeaders then apply the result to packets, and clearPre drops
 * per-transaction references before the object is stored.
 */
package com.galvetix.net.sip.sv.rule;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPheaderURI;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrRegex;
import com.galvetix.str.StrUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class RuleMatch{
/**
 * Values for the mode* fields. MODE_AUTO lets the constructors and merge derive the mode from
 * addresses and NAT flags, while MODE_ON and MODE_OFF come from rule settings parsed by
 * StrUtil.detectFlagOrAuto.
 */
public static final byte MODE_AUTO=0;
public static final byte MODE_ON=1;
public static final byte MODE_OFF=2;

/**
 * merge joins names with " & ", and the registered-user constructor builds the name from the
 * record's alias, original URL and transport.
 */
public String rulename=null;
public int id;
public static int idLast=1;

/**
 * The source address and transport are read from this packet, as is the NAT flag; clearPre strips
 * its transaction state.
 */
public SIPpacket sippacket = null;
/** source address used in the rule. */
public AddrPort apCallSrc = null;
/** indicates "apCallSrc" is localhost when "true". */
public boolean bCallSrcLocalHost=false;
/** interface of "apCallSrc". */
public AddrPort apIFSrc = null;
/** destination address used in the rule. */
public AddrPort apCallDst = null;
/** indicates "apCallDst" is localhost when "true". */
public boolean bCallDstLocalHost=false;
/** interface of "apCallDst". */
public AddrPort apIFDst = null;
/** Contact (URI+param) to set destination. */
public String dstContact=null;
/** Rewritten URI-in-From header. */
public SIPheaderURI huDstFrom=null;
/** Request header values. */
public SIPheaderTable tblHeaderReq=null;
/** Rewritten URI-in-To header. */
public SIPheaderURI huDstTo=null;
/** Response header value. */
public SIPheaderTable tblHeaderRes=null;
/** Envrnment value. */
public Envrnmt env=null;

/** Forking destination. */
public AddrPort apFork=null;
/** Flag for setting Envrnment value. */
public boolean bUpdatedEnv=false;

// temporary variable while reading "SvRule" for a packet.
public String session=null;
/**
 * Set by $goto; $session, $request and $routeset fill the neighbouring fields.
 */
public String gotoRule=null;
public String requestline=null;
public String transport=null;
/**
 * Full comma-separated route set kept by setRouteSet, while only its first route becomes
 * apCallDst.
 */
public String szRouteSet=null;
/**
 * -1 means unset, so merge copies only other values.
 */
public long sidSIPex=-1;
/**
 * Copied from a registered record by setRegisterRecord.
 */
public int rid = -1;
public String useragentRegistred=null;


/**
 * Text of $action when it is not a numeric response code in 200..606.
 */
public String action=null;
public String param=null;
/**
 * 0 means no response code; a non-zero value makes the matched-rule constructor skip destination
 * resolution.
 */
public int rescode=0;
public AddrPort apTarget=null;


/**
 * Set by $wait4reg.
 */
public String userWait4Reg=null;

public byte modeRTPrelay=MODE_AUTO;
public byte modeNAT=MODE_AUTO;
public byte modeAuth=MODE_AUTO;
public byte modeRepFrom=MODE_AUTO;
public byte modeRepTo=MODE_AUTO;

/** NAT is required for REMOTE user. */
public boolean flagNATfarEndSrc=false;
/** NAT is required for REMOTE user. */
public boolean flagNATfarEndDst=false;
/** In case that interfaces of caller's and callee's are different. */
public boolean flagNATnearEnd=false;
/**
 * merge only ever changes these two from true to false, so a single merged rule that clears them
 * wins.
 */
public boolean flagAccept=true;
public boolean flagReturn100=true;
/** Set "true" when the destination is taken from the To URI and is not this server. */
public boolean flagOutbound=false;
/** Set "true" when SIP packet is forwarded to other rule. */
public boolean flagContinue=false;


public AuthResult authresult=null;
/**
 * Lines accumulated by logging, joined with CRLF.
 */
public String messageLog=null;
public boolean flagLogDump=false;

public long timeDone=0;

/**
 * Each flagUserSet* records that a rule explicitly set the matching mode or value, so merge copies
 * it across and the automatic derivations may yield to it.
 */
public boolean flagUserSetRTPrelay=false;
public boolean flagUserSetNAT=false;
public boolean flagUserSetAuth=false;
public boolean flagUserSetRepFrom=false;
public boolean flagUserSetRepTo=false;
public boolean flagUserSetUriFrom=false;
public boolean flagUserSetUriTo=false;

public boolean flagUserSetDest=false;
public boolean flagUserSetTransport=false;
public boolean flagUserSetIFSrc=false;
public boolean flagUserSetIFDst=false;

public boolean bPNsendNotification=false;

/**
 * Filled by $routename; isNameMatch searches it for any edition other than 0.
 */
public HashSet<String> setRouteName=null;
/**
 * Filled by addNameMatch; isNameMatch searches it for edition 0.
 */
public HashSet<String> setSPSrule=null;


/**
 * constructor for creating duplication
 * @param m original
 */
public RuleMatch(RuleMatch m){
	// Most fields are shared by reference with the original, and fields not listed, such as
	// useragentRegistred, keep their defaults.
	rulename=m.rulename;

	sippacket=m.sippacket;
	apCallSrc=m.apCallSrc;
	bCallSrcLocalHost=m.bCallSrcLocalHost;
	apIFSrc=m.apIFSrc;
	apCallDst=m.apCallDst;
	bCallDstLocalHost=m.bCallDstLocalHost;
	apIFDst=m.apIFDst;
	dstContact=m.dstContact;
	tblHeaderReq=m.tblHeaderReq;
	tblHeaderRes=m.tblHeaderRes;
	env=m.env;
	apFork=m.apFork;
	bUpdatedEnv=m.bUpdatedEnv;

	action=m.action;
	param=m.param;
	rescode=m.rescode;
	apTarget=m.apTarget;
	rid=m.rid;
	flagAccept=m.flagAccept;
	flagReturn100=m.flagReturn100;

	session=m.session;
	gotoRule=m.gotoRule;
	requestline=m.requestline;
	transport=m.transport;
	szRouteSet=m.szRouteSet;
	sidSIPex=m.sidSIPex;

	userWait4Reg=m.userWait4Reg;

	modeRTPrelay=m.modeRTPrelay;
	modeNAT=m.modeNAT;
	modeRepFrom=m.modeRepFrom;
	modeRepTo=m.modeRepTo;

	modeAuth=m.modeAuth;

	flagUserSetRTPrelay=m.flagUserSetRTPrelay;
	flagUserSetNAT=m.flagUserSetNAT;
	flagUserSetAuth=m.flagUserSetAuth;
	flagUserSetRepFrom=m.flagUserSetRepFrom;
	flagUserSetRepTo=m.flagUserSetRepTo;

	flagUserSetUriFrom=m.flagUserSetUriFrom;
	flagUserSetUriTo=m.flagUserSetUriTo;

	flagUserSetDest=m.flagUserSetDest;
	flagUserSetTransport=m.flagUserSetTransport;
	flagUserSetIFSrc=m.flagUserSetIFSrc;
	flagUserSetIFDst=m.flagUserSetIFDst;

	flagNATfarEndSrc=m.flagNATfarEndSrc;
	flagNATfarEndDst=m.flagNATfarEndDst;
	flagNATnearEnd=m.flagNATnearEnd;

	flagOutbound=m.flagOutbound;
	flagContinue=m.flagContinue;
	authresult=m.authresult;

	flagLogDump=m.flagLogDump;
	messageLog=m.messageLog;

	// duplicate gives the copy its own URI holders, because merge modifies them in place and
	// clearPre clears them.
	if(m.huDstFrom!=null) huDstFrom=m.huDstFrom.duplicate();
	if(m.huDstTo!=null) huDstTo=m.huDstTo.duplicate();

	// Cloning gives the copy a separate set, so addAll in merge on the copy does not grow the
	// original's set; the raw cast is an unchecked conversion.
	if(m.setRouteName!=null) setRouteName=(HashSet)m.setRouteName.clone();
	if(m.setSPSrule!=null) setSPSrule=(HashSet)m.setSPSrule.clone();
} // RuleMatch(RuleMatch)

/**
 * constructor for post-check.
 * @param pkt SIP packet
 * @param n rule name
 * @param ap final-destination
 * @param e environment data
 * @param l SIP listener
 */
public RuleMatch(SIPpacket pkt, String n, AddrPort ap, Envrnmt e, SIPsvListener l) throws Exception{
	rulename=n;

	sippacket=pkt;
	env=e;
	// This must run before apIFDst and isNATrequiredIF, which read apIFSrc and bCallSrcLocalHost.
	setBySipPacket(sippacket,l);

	apCallDst=ap;
	// ap must be non-null, since its address is read here.
	bCallDstLocalHost=Util.isLocalHost(apCallDst.getInetAddr());
	apIFDst=l.util.getLocalInterface(apCallDst.getInetAddr(),l);
	flagNATfarEndSrc=sippacket.bFromBehindNAT;
	// flagNATfarEndDst is still false here, so only source-side NAT or differing interfaces can
	// switch modeNAT on below.
	flagNATnearEnd=isNATrequiredIF(l);

	if(flagNATfarEndSrc || flagNATfarEndDst || flagNATnearEnd) modeNAT=MODE_ON;

	// modeRTPrelay changes only when one end is local and the other global; otherwise it stays
	// MODE_AUTO.
	setModeRTPrelay();
} // RuleMatch(SIPpacket,String,AddrPort,Envrnmt,SIPsvListener)

/**
 * constructor for a matched rule.
 * @param pkt SIP packet
 * @param r matched SvRule
 * @param futureReplace values for forward references
 * @param e environment data
 * @param l SIP listener
 */
public RuleMatch(SIPpacket pkt, Rule r, ArrayList futureReplace, Envrnmt e, SIPsvListener l) throws Exception{
	rulename=r.name;
	sippacket=pkt;
	env=e;

	// Pre-check rules skip the packet-derived source fields and all destination resolution below.
	// In them every plain key, From and To included, becomes a request header.
	if(!r.bPreCheck) setBySipPacket(sippacket,l);

	// read deploy
	String rawDefine=replaceReference(r,env,futureReplace);
	// The deploy text, after variables and forward references are substituted, is split at ';'
	// into key=value items; for example "$rtp=on; X-Tag=1" yields the $rtp variable and a request
	// header X-Tag.
	String[] param=StrParse.separate(rawDefine,';');
	for(int ix=0;ix<param.length;ix++){
		String str=param[ix].trim();
		if(str.length()>0){
			// Items without '=' are ignored.
			int stop=StrParse.seek(str,'=');
			if(stop>=0){
				String key=str.substring(0,stop).trim();
				String val=str.substring(stop+1).trim();
				val=StrEscape.remind(StrUtil.leaveOut('"',val));

				// The key's first characters pick the target: '$' a control variable, "&&" both
				// the per-call and the listener environment, '&' only the per-call one, '_' a
				// response header. "&&" must be tested before '&' or it would be taken as a
				// single-ampersand key.
				if(key.charAt(0)=='$') dispatchVariable(key,val);
				else if(key.startsWith("&&")){
					key=key.substring(2).trim();
					if(key.length()>0){
						if(env!=null){
							env.setStr(key,val);
							bUpdatedEnv=true;
						}
						// The listener environment is updated even when the per-call env is null.
						l.env.setStr(key,val);
					}
				}else if(key.charAt(0)=='&'){
					if(env!=null){		// not a "forward reference"
						key=key.substring(1).trim();
						if(key.length()>0){
							env.setStr(key,val);
							bUpdatedEnv=true;
						}
					}
				}else if(key.charAt(0)=='_'){
					key=key.substring(1).trim();

					// "Server" and "User-Agent" may only be set in edition 5
					if(SvInfo.edition!=5
							&& (key.equalsIgnoreCase("Server") || key.equalsIgnoreCase("User-Agent")) ){
						continue;
					}
					
					// Created lazily, so null means no response headers are added.
					if(tblHeaderRes==null) tblHeaderRes=new SIPheaderTable();
					tblHeaderRes.add(key,val);
				}else if( r.bPreCheck ){
					if(tblHeaderReq==null) tblHeaderReq=new SIPheaderTable();
					tblHeaderReq.add(key,val);
				}else if(key.equalsIgnoreCase("From")){
					if(huDstFrom==null) huDstFrom=new SIPheaderURI();
					// A whole From or To value replaces the stored URI holder's contents; the
					// "From/" and "To/" forms below set one part through parse.
					huDstFrom.set(val,true);
				}else if(key.equalsIgnoreCase("To")){
					if(huDstTo==null) huDstTo=new SIPheaderURI();
					huDstTo.set(val,true);
				}else if(StrUtil.startsWithIgnoreCase(key,"From/")){
					if(huDstFrom==null) huDstFrom=new SIPheaderURI();
					// substring(5) drops "From/"; for example "From/user" passes "user" to parse.
					huDstFrom.parse(key.substring(5),val);

				}else if(StrUtil.startsWithIgnoreCase(key,"To/")){
					if(huDstTo==null) huDstTo=new SIPheaderURI();
					// substring(3) drops "To/".
					huDstTo.parse(key.substring(3),val);

				}
				else{
					if(tblHeaderReq==null) tblHeaderReq=new SIPheaderTable();
					tblHeaderReq.add(key,val);
				}
			}
		}
	} // for(ix)

	// Counts only when the holder ends up with a URI, not when the rule set other parts only.
	if(huDstFrom!=null && huDstFrom.uri!=null) flagUserSetUriFrom=true;
	if(huDstTo!=null && huDstTo.uri!=null){
		flagUserSetUriTo=true;
		flagUserSetDest=true;

		// a URI ending with '@' gets "localhost" as host
		if(huDstTo.uri.endsWith("@")) huDstTo.uri=huDstTo.uri+"localhost";
		// For example "sip:alice@" becomes "sip:alice@localhost" before it is stored as the
		// contact.
		dstContact=huDstTo.getUriAndParam();
	}

	if(!r.bPreCheck){
		if(rescode==0){
			AddrPort ap=null;
			// The listener's destination from the packet is used unless the rule set one itself;
			// thanks to the short-circuit, parseXdestination is not even called in that case.
			if(flagUserSetDest==false && (ap=l.parseXdestination(sippacket))!=null){
				apCallDst=ap;
				bCallDstLocalHost=Util.isLocalHost(apCallDst.getInetAddr());
			}else if(apCallDst==null && huDstTo!=null && huDstTo.uri!=null){
				flagOutbound=true;

				apCallDst=huDstTo.toAddrPort(transport);
				// A positive port means the host is local. If it equals the URI's port, the
				// request targets this server itself, so flagOutbound is cleared and the
				// destination dropped; a different port keeps it as a localhost destination.
				int port=l.util.getLocalHostPort(apCallDst,l);
				if(port>0){
					if(port==apCallDst.port){
						flagOutbound=false;
						apCallDst=null;
					}else{
						bCallDstLocalHost=true;
					}
				}
			}
		}



		// A $ifdst setting is kept; only a missing interface is derived from the destination.
		if(apIFDst==null && apCallDst!=null) apIFDst=l.util.getLocalInterface(apCallDst.getInetAddr(),l);

		flagNATfarEndSrc=sippacket.bFromBehindNAT;
		flagNATnearEnd=isNATrequiredIF(l);

		// NAT is switched on when the rule did not explicitly fix it or left it at auto.
		// flagUserSetNAT is then reset so merge treats the value as derived.
		if( (modeNAT==MODE_AUTO || flagUserSetNAT==false)
			&& (flagNATfarEndSrc || flagNATnearEnd) ){
			modeNAT=MODE_ON;
			flagUserSetNAT=false;
		}
		// apCallDst must be known, since setModeRTPrelay reads it.
		if( (modeRTPrelay==MODE_AUTO || flagUserSetRTPrelay==false)
			&& apCallDst!=null ){
			setModeRTPrelay();
			flagUserSetRTPrelay=false;
		}
		// A From URI rewritten by the rule turns From replacement on, unless $replaceuri set the
		// mode explicitly.
		if(flagUserSetUriFrom==true && flagUserSetRepFrom==false){
			modeRepFrom=MODE_ON;
			flagUserSetRepFrom=true;
		}
		if(flagUserSetUriTo==true && flagUserSetRepTo==false){
			modeRepTo=MODE_ON;
			flagUserSetRepTo=true;
		}
	}
} // RuleMatch(SIPpacket,Rule,ArrayList,Envrnmt,SIPsvListener)

/**
 * constructor for registered user
 * @param pkt sip packet from outside
 * @param guest registered user-agent information
 * @param e environment data
 * @param l SIP listener
 * @param i matched rule
 */
public RuleMatch(SIPpacket pkt,RegisteredRecord guest,Envrnmt e, SIPsvListener l, RuleMatch i) throws Exception{
	env=e;

	sippacket=pkt;

	StringBuilder buf=new StringBuilder(guest.urlAlias.length()+guest.urlOriginal.length()+13);
	buf.append("registered=");
	buf.append(guest.urlAlias);
	buf.append('(');
	buf.append(guest.urlOriginal);
	buf.append('/');
	buf.append(guest.transport);
	buf.append(')');
	// For example alias A, original B and transport UDP give "registered=A(B/UDP)".
	rulename=buf.toString();

	setBySipPacket(sippacket,l);

	AddrPort ap=null;
	// If the earlier match i set the destination, or the listener finds none in the packet, the
	// registered address is used. It is computed once from urlOriginal and cached in
	// guest.apMapped.
	if((i!=null && i.flagUserSetDest) || (ap=l.parseXdestination(sippacket))==null){
		if(guest.apMapped==null) guest.apMapped = SIPaddrPort.toAddrPort(guest.urlOriginal);
		apCallDst=guest.apMapped;
	}else{
		apCallDst=ap;
	}
	// This must precede setRegisterRecord, which combines it into modeNAT.
	flagNATfarEndSrc=sippacket.bFromBehindNAT;

	// sets rid, transport, apIFDst, dstContact, huDstTo, NAT and RTP relay modes
	setRegisterRecord(guest,l);
} // RuleMatch(SIPpacket,RegisteredRecord,Envrnmt,SIPsvListener,RuleMatch)

/**
 * Reads parameter of packet
 * @param pkt sip packet
 * @param l sip listener
 */
private void setBySipPacket(SIPpacket pkt, SIPsvListener l) throws Exception {
	// apResponsable must be non-null.
	apCallSrc=pkt.apResponsable;
	bCallSrcLocalHost=Util.isLocalHost(apCallSrc.getInetAddr());
	apIFSrc=l.util.getLocalInterface(apCallSrc.getInetAddr(),l);

	// A transport parameter in the request line overrides the packet's transport; for example
	// ";transport=tcp" gives "TCP".
	transport=SIPprotocol.getParam(pkt.request,"transport");
	if(transport!=null) transport=transport.toUpperCase(); else transport=pkt.transport;
} // setBySipPacket(SIPpacket,SIPsvListener)

private void dispatchVariable(String s, String v) throws Exception{
	// Variable names are case-insensitive but values are not; unknown names are ignored.
	s=s.toLowerCase();

	if(s.equals("$accept")) flagAccept=StrUtil.detectFlag(v,flagAccept);
	else if(s.equals("$return100")) flagReturn100=StrUtil.detectFlag(v,flagReturn100);
	else if(s.equals("$action")){
		// A numeric value in 200..606 becomes a response code, and action stays as it was. For
		// example "486" sets rescode, while "100" or "1x" falls through and is stored as action
		// text.
		char first=v.charAt(0);
		if(first>='0' && first<='9'){
			try{
				int r=Integer.parseInt(v);
				if(r>=200 && r<=606){
					rescode=r;
					return;
				}
			}catch(Exception e){}
		}

		action=v;
	}else if(s.equals("$response")){
		// Unlike $action, $response accepts any integer; a non-numeric value leaves rescode
		// unchanged.
		try{ rescode=Integer.parseInt(v); }catch(Exception e){}
	}
	else if(s.equals("$target")){
		// The flag is set before parsing, so it stays set even if parsing throws.
		flagUserSetDest=true;
		// A comma list is chained onto its first target with addNext. Every element is parsed as a
		// URI when the whole value contains "sip:" or "tel:".
		if(v.indexOf(',')>=0){
			String[] list=StrUtil.split(v,',');
			SIPaddrPort target0=null, target1;
            boolean tmpPubAddr = false;
            for(int i=0,imax=list.length;i<imax;i++){
				try{
					if(v.indexOf("sip:")>=0 || v.indexOf("tel:")>=0) target1=SIPaddrPort.toAddrPort(list[i]);
					else target1=new SIPaddrPort(list[i]);
					if(target0==null){
						target0=target1;
						
                        // check pubAddr의 연속.
                        if ( SvInfo.edition != 5 ) {
                            // For editions other than 5 only the first target is kept.
                            break;
                        }
                        
                        // target0(SIPaddrPort) => Contact URI(global address) 
                        tmpPubAddr = target0.isGlobalAddress();
                    }
					else{
						target0.addNext(target1);
                        
                        // check pubAddr의 연속.
                        if ( tmpPubAddr != target1.isGlobalAddress() ) {
                            if ( target1.isGlobalAddress() ) {
                                modeNAT=MODE_ON;
                            } else {
                                modeNAT=MODE_ON;
                            }
                        }
                    }
				}catch(Exception e){}
			}
			apTarget=target0;
			apCallDst=target0;
		}else{
			if(v.indexOf("sip:")>=0 || v.indexOf("tel:")>=0) apTarget=SIPaddrPort.toAddrPort(v);
			else apTarget=new SIPaddrPort(v);
			apCallDst=apTarget;
		}
		// Computed from whichever target ended up in apCallDst.
		bCallDstLocalHost=Util.isLocalHost(apCallDst.getInetAddr());
	}else if(s.equals("$auth")){
		modeAuth=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		flagUserSetAuth=true;
	}else if(s.equals("$replaceuri") || s.equals("$replaceurl")){
		// $replaceuri and $replaceurl set both From and To replacement at once.
		modeRepFrom=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		modeRepTo=modeRepFrom;
		flagUserSetRepFrom=true;
		flagUserSetRepTo=true;
	}else if(s.equals("$replaceuri.from")){
		modeRepFrom=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		flagUserSetRepFrom=true;
	}else if(s.equals("$replaceuri.to")){
		modeRepTo=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		flagUserSetRepTo=true;
	}else if(s.equals("$rtp")){
		modeRTPrelay=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		flagUserSetRTPrelay=true;
	}else if(s.equals("$nat")){
		modeNAT=StrUtil.detectFlagOrAuto(v,MODE_AUTO);
		flagUserSetNAT=true;
	}
	else if(s.equals("$continue") || s.equals("$contiue")) flagContinue=StrUtil.detectFlag(v,false);
	else if(s.equals("$session")) session=v;
	else if(s.equals("$goto")) gotoRule=v;
	else if(s.equals("$routename")){
		if(setRouteName==null) setRouteName=new HashSet<String>();
		setRouteName.add(v);
	}else if(s.equals("$request")) requestline=v;
	else if(s.equals("$transport")){
		flagUserSetTransport=true;
		transport=v.toUpperCase();
	}else if(s.equals("$routeset")) setRouteSet(v);
	else if(s.equals("$urltype") || s.equals("$uritype")){
		v=v.toLowerCase();
		// Only "sip" or "tel" is stored, with a colon added; for example "TEL" becomes "tel:".
		if(v.equals("sip") || v.equals("tel")) env.setStr("net.sip.urltype.uas",v+':');
	}
	else if(s.equals("$b2bua")) env.setStr("net.sip.b2bua", StrUtil.detectFlag(v,false)?"true":"false");
	else if(s.equals("$wait4reg")) userWait4Reg=v;
	else if(s.equals("$ifdst") || s.equals("$if")){
		if(v.length()>0){
			// The "&N" form reads env key "net.netN.interface"; for example "&2" reads
			// "net.net2.interface". An index of 0 or less is ignored, and a non-number throws
			// RuleSyntaxException.
			if(v.charAt(0)=='&'){
				int idx=0;
				try{ idx=Integer.parseInt(v.substring(1)); }catch(Exception e){ throw new RuleSyntaxException("$ifdst: Unkown network-interface."); }
				if(idx>0){
					StringBuilder buf=new StringBuilder(19);
					buf.append("net.net");
					buf.append(idx);
					buf.append(".interface");
					v=env.getStr(buf.toString());
					// The new interface takes apIFSrc's port.
					apIFDst=new SIPaddrPort(v,apIFSrc.port);
					flagUserSetIFDst=true;
				}
			}else{
				apIFDst=new SIPaddrPort(v,apIFSrc.port);
				flagUserSetIFDst=true;
			}
		}
	}else if(s.equals("$ifsrc") && v.length()>0){
		if(v.charAt(0)=='&'){
			int idx=0;
			try{ idx=Integer.parseInt(v.substring(1)); }catch(Exception e){ throw new RuleSyntaxException("$ifsrc: Unkown network-interface."); }
			if(idx>0){
				StringBuilder buf=new StringBuilder(19);
				buf.append("net.net");
				buf.append(idx);
				buf.append(".interface");
				v=env.getStr(buf.toString());
				apIFSrc=new SIPaddrPort(v,apIFSrc.port);
				flagUserSetIFSrc=true;
			}
		}else{
			apIFSrc=new SIPaddrPort(v,apIFSrc.port);
			flagUserSetIFSrc=true;
		}
	}
	else if(s.equals("$param")) param=v;
	else if(s.equals("$fork")) apFork=new SIPaddrPort(v);
	else if(s.equals("$log")) logging(v);
	else if(s.equals("$dump")) flagLogDump=StrUtil.detectFlag(v,flagLogDump);
	else if(s.equals("$sipex")){
		try{ sidSIPex=Integer.parseInt(v); }catch(Exception e){}
	}
	else if(s.equals("$echo")) System.out.println(v);
} // dispatchVariable


static public String mode2str(byte mode){
	// Any value other than MODE_ON or MODE_OFF yields "auto".
	if (mode == MODE_ON) return ("on");
    if (mode == MODE_OFF) return ("off");
	return ("auto");
}

/**
 * Integrates the information of another matched rule into this one.
 * @param m matched rule to merge
 * @param l SIP listener - to check "flagNATnearEnd".
 */
public void merge(RuleMatch m, SIPsvListener l){
	// The merge rule throughout: non-null or set values of m override ours, explicitly set modes
	// are copied together with their flags, flagAccept and flagReturn100 can only be cleared, and
	// name sets are unioned.
	if(m.sippacket!=null) sippacket=m.sippacket;
	if(m.rulename!=null){
		// rulename must be non-null here; for example "A" merged with "B" gives "A & B".
		StringBuilder buf=new StringBuilder(rulename.length()+m.rulename.length()+3);
		buf.append(rulename);
		buf.append(" & ");
		buf.append(m.rulename);
		rulename=buf.toString();
	}

	if(m.apCallSrc!=null){
		apCallSrc=m.apCallSrc;
		bCallSrcLocalHost=m.bCallSrcLocalHost;
	}
	// Interfaces are overridden only when m set them explicitly.
	if(m.flagUserSetIFSrc){
		flagUserSetIFSrc=true;
		if(m.apIFSrc!=null) apIFSrc=m.apIFSrc;
	}
	if(m.flagUserSetIFDst){
		flagUserSetIFDst=true;
		if(m.apIFDst!=null) apIFDst=m.apIFDst;
	}
	if(m.dstContact!=null) dstContact=m.dstContact;

	if(m.tblHeaderReq!=null){
		// m's entries are applied onto our table with replace. When ours is null, m's table object
		// is shared instead.
		if(tblHeaderReq!=null) tblHeaderReq.replace(m.tblHeaderReq);
		else tblHeaderReq=m.tblHeaderReq;
	}
	if(m.tblHeaderRes!=null){
		if(tblHeaderRes!=null) tblHeaderRes.replace(m.tblHeaderRes);
		else tblHeaderRes=m.tblHeaderRes;
	}
	if(m.env!=null) env=m.env;
	if(m.apFork!=null) apFork=m.apFork;
	if(m.bUpdatedEnv) bUpdatedEnv=m.bUpdatedEnv;

	if(m.action!=null) action=m.action;
	if(m.param!=null) param=m.param;
	if(m.userWait4Reg!=null) userWait4Reg=m.userWait4Reg;
	// 0 means unset, so a later match cannot reset a response code.
	if(m.rescode!=0) rescode=m.rescode;
	if(m.session!=null) session=m.session;
	if(m.requestline!=null) requestline=m.requestline;
	if(m.flagUserSetTransport){
		flagUserSetTransport=true;
		if(m.transport!=null) transport=m.transport;
	}
	if(m.szRouteSet!=null) szRouteSet=m.szRouteSet;
	if(m.sidSIPex!=-1) sidSIPex=m.sidSIPex;

	// The destination is overridden only when m set it explicitly.
	if(m.flagUserSetDest){
		flagUserSetDest=true;
		if(m.apCallDst!=null){
			apCallDst=m.apCallDst;
			bCallDstLocalHost=m.bCallDstLocalHost;
		}
	}

	if(m.flagUserSetRepFrom){
		flagUserSetRepFrom=true;
		modeRepFrom=m.modeRepFrom;
	}
	if(m.flagUserSetUriFrom) flagUserSetUriFrom=true;
	if(m.huDstFrom!=null){
		if(huDstFrom!=null) huDstFrom.merge(m.huDstFrom);
		else huDstFrom=m.huDstFrom;
	}

	if(m.flagUserSetRepTo){
		flagUserSetRepTo=true;
		modeRepTo=m.modeRepTo;
	}
	if(m.flagUserSetUriTo) flagUserSetUriTo=true;
	if(m.huDstTo!=null){
		if(huDstTo!=null) huDstTo.merge(m.huDstTo);
		else huDstTo=m.huDstTo;
	}

	if(m.flagUserSetRTPrelay){
		flagUserSetRTPrelay=true;
		modeRTPrelay=m.modeRTPrelay;
	}
	// The RTP mode is derived again when it is not user-fixed or is auto and both ends are known.
	if( (flagUserSetRTPrelay==false || modeRTPrelay==MODE_AUTO) && apCallDst!=null && apCallSrc!=null ){
		setModeRTPrelay();
	}

	// NAT Traversal
	if(apIFSrc!=null && apIFDst!=null) flagNATnearEnd=isNATrequiredIF(l);
	else if(m.flagNATnearEnd) flagNATnearEnd=true;
	if(m.flagNATfarEndSrc) flagNATfarEndSrc=true;
	if(m.flagNATfarEndDst) flagNATfarEndDst=true;
	if(m.flagUserSetNAT){
		flagUserSetNAT=true;
		modeNAT=m.modeNAT;
	}
	// NAT is turned on if any of the three NAT flags holds, unless a rule fixed the mode to on or
	// off.
	if( (flagUserSetNAT==false || modeNAT==MODE_AUTO)
		&& (flagNATfarEndSrc || flagNATfarEndDst || flagNATnearEnd) ){
		modeNAT=MODE_ON;
	}

	if(m.flagAccept==false) flagAccept=false;
	if(m.flagReturn100==false) flagReturn100=false;
	if(m.flagOutbound) flagOutbound=true;

	if(m.flagUserSetAuth){
		flagUserSetAuth=true;
		modeAuth=m.modeAuth;
	}
	if(m.authresult!=null) authresult=m.authresult;

	// Log text is appended, not replaced.
	if(m.messageLog!=null) logging(m.messageLog);
	if(m.flagLogDump) flagLogDump=true;

	// When our set is null, m's set object is shared rather than copied.
	if(setRouteName!=null){
		if(m.setRouteName!=null) setRouteName.addAll(m.setRouteName);
	}else if(m.setRouteName!=null) setRouteName=m.setRouteName;
	if(setSPSrule!=null){
		if(m.setSPSrule!=null) setSPSrule.addAll(m.setSPSrule);
	}else if(m.setSPSrule!=null) setSPSrule=m.setSPSrule;
} // merge(RuleMatch,SIPsvListener)

public void setHeaders(SIPpacket pkt){
	// From and To are rewritten only when their replacement mode is on; request headers are always
	// applied.
	if(modeRepFrom==MODE_ON && huDstFrom!=null) pkt.header.replace("From","from",huDstFrom.toString());
	if(modeRepTo==MODE_ON && huDstTo!=null) pkt.header.replace("To","to",huDstTo.toString());

	if(tblHeaderReq!=null) pkt.header.replace(tblHeaderReq);
} // setHeaders(SIPpacket)

public void setResHeaders(SIPpacket pkt){
	if(tblHeaderRes!=null) pkt.header.replace(tblHeaderRes);
}

/**
 * Figure out if NAT is required or not between the source and destination interfaces.
 * @param listener SIP listener
 */
public boolean isNATrequiredIF(SIPsvListener listener){
	if(apIFSrc!=null && apIFDst!=null){
		// When the source is local, NAT counts only if the destination interface is the listener's
		// mapped address, and likewise in the other direction. AddressCommon then decides from the
		// two interface addresses.
		if((bCallSrcLocalHost==false || apIFDst.equals(listener.apMapped))
			&& (bCallDstLocalHost==false || apIFSrc.equals(listener.apMapped))
			&& AddressCommon.isNATrequiredIF(apIFSrc.getInetAddr(),apIFDst.getInetAddr())){
			return true;
		}
	}
	return false;
} // isNATrequiredIF(SIPsvListener)

public void logging(String add){
	if(messageLog!=null){
		StringBuilder buf=new StringBuilder(messageLog.length()+add.length()+2);
		buf.append(messageLog);
		buf.append("\r\n");
		buf.append(add);
		messageLog=buf.toString();
	}else messageLog=add;
}

private void setModeRTPrelay(){
	// one end is localhost and the other one is a global address
	if( bCallSrcLocalHost==true && bCallDstLocalHost==false && apCallDst.isGlobalAddress()
		|| bCallDstLocalHost==true && bCallSrcLocalHost==false && apCallSrc.isGlobalAddress()){
		// Defaults to false when the key is absent; env must be non-null.
		if(env.getFlag("net.rtp.relay.localhost",false)){
			modeRTPrelay=MODE_ON;
		}else{
			modeRTPrelay=MODE_OFF;
		}
	}
}

public void addHeaderResponse(String key, String val){
	if(tblHeaderRes==null) tblHeaderRes=new SIPheaderTable();
	tblHeaderRes.add(key,val);
}

public void addHeaderResponse(String key, String[] vals){
	if(tblHeaderRes==null) tblHeaderRes=new SIPheaderTable();
	tblHeaderRes.add(key,vals);
}

public void setRouteSet(String routeset) throws Exception{
	// For example "sip:proxyA;transport=tcp,sip:proxyB" keeps the whole text, sends to the first
	// route and sets transport "TCP". A comma at index 0 leaves the whole text as the top route.
	szRouteSet=routeset;
	String topRoute=routeset;
	int comma=topRoute.indexOf(',');
	if(comma>0) topRoute=topRoute.substring(0,comma); // use the first route of a comma separated route set.
	apCallDst=SIPaddrPort.toAddrPort(topRoute);

	String v=SIPprotocol.getParam(topRoute,"transport");
	if(v!=null) transport=v.toUpperCase();
	flagUserSetDest=true;
}

/**
 * delete message before storing.
 */
public void clearPre(){
	// Destination, rule name, contact, modes and flags survive; references to transaction state,
	// environment and interfaces are dropped.
	if(sippacket!=null){
		sippacket.keystat=null;
		sippacket.keystatPrevious=null;
		sippacket.trancon=null;
		sippacket.exception=null;
		sippacket.env=null;
	}

	apCallSrc=null;
	apIFSrc=null;
	apIFDst=null;
	env=null;

	apTarget=null;
	apFork=null;

	authresult=null;

	// clear empties the object itself, so any match that received the same holder by reference in
	// merge sees it emptied too.
	if(huDstFrom!=null){
		huDstFrom.clear();
		huDstFrom=null;
	}

	if(huDstTo!=null){
		huDstTo.clear();
		huDstTo=null;
	}

	if(tblHeaderReq!=null){
		tblHeaderReq.clear();
		tblHeaderReq=null;
	}
	
	if(tblHeaderRes!=null){
		tblHeaderRes.clear();
		tblHeaderRes=null;
	}

	if(setRouteName!=null){
		setRouteName.clear();
		setRouteName=null;
	}
	if(setSPSrule!=null){
		setSPSrule.clear();
		setSPSrule=null;
	}
}

private String replaceReference(Rule r, Envrnmt env, ArrayList futureReplace){
	// Variables are replaced only when the rule allows them, and forward references always; a null
	// result from either step means unchanged.
	String ans=r.deploy;
	if(r.flagDeployVariable){
		String repVar=replaceVariable(ans,env);
		if(repVar!=null) ans=repVar;
	}
	String repForward=StrRegex.replaceForwardReference(ans,futureReplace);
	if(repForward!=null) ans=repForward;
	return ans;
}

/**
 * @return null: nothing changed
 */
private String replaceVariable(String source, Envrnmt env){
	int prev=0;
	int start=0, stop=0;
	boolean changed=false;

	StringBuilder buf=new StringBuilder(source.length());

	// Scans for "%{key}" pairs with StrEscape.seek, replacing each by the rule table's value. For
	// example "a%{x}b" with x = "1" gives "a1b", and a null value drops the reference. An unclosed
	// "%{" ends the scan and the rest is copied as it is.
	while( (start=StrEscape.seek(source,"%{",prev))>=0
		&& (stop=StrEscape.seek(source,'}',start+1))>0 ){
		String key=source.substring(start+2,stop).trim();
		String val=SIPsvListener.listener.ruletbl.getValue(null,key,sippacket,env,this);
		buf.append(source.substring(prev,start));
		if(val!=null) buf.append(val);

		// Scanning resumes after the closing brace, so replaced values are not scanned again.
		prev=stop+1;
		changed=true;
	}

	if(changed){
		buf.append(source.substring(prev));
		return buf.toString();
	}else{
		return null;
	}
} // replaceVariable(String,Envrnmt)

public void setRegisterRecord(RegisteredRecord guest, SIPsvListener l) throws Exception{
	// set rid
	rid=guest.rid;

	useragentRegistred=guest.useragent;
	transport=guest.transport;
	// A registered Path list becomes the route set unless net.sip.path is false. This can replace
	// apCallDst, which is why the localhost flag and interface are computed afterwards.
	if(guest.pathlist!=null && env.getFlag("net.sip.path",true)) setRouteSet(guest.pathlist);

	// set "apIFDst".
	bCallDstLocalHost=Util.isLocalHost(apCallDst.getInetAddr());
	apIFDst=l.util.getLocalInterface(apCallDst.getInetAddr(),l);

	// set header field.
	dstContact=guest.urlOriginal;
	// For example URL U with parameter P gives contact "U;P".
	if(guest.param!=null && guest.param.length()>0){
		StringBuilder buf=new StringBuilder(dstContact.length()+guest.param.length()+1);
		buf.append(dstContact);
		buf.append(';');
		buf.append(guest.param);
		dstContact=buf.toString();
	}

	// An alias with '@' past its first character is used as it is. Otherwise the destination
	// interface's host is appended, with the port left out when beOmittedPort allows it; for
	// example "1001" gives "1001@" followed by that host.
	if(guest.urlAlias.indexOf('@')>0){
		huDstTo=new SIPheaderURI(guest.urlAlias,true);
	}else{
		StringBuilder buf=new StringBuilder(guest.urlAlias.length()+16);
		buf.append(guest.urlAlias);
		buf.append('@');
		if( SIPaddrPort.beOmittedPort(apIFDst.port) ) buf.append(apIFDst.szAddr);
		else buf.append(apIFDst.toString());
		huDstTo=new SIPheaderURI(buf.toString(),true);
	}

	// NAT Traversal
	flagNATfarEndDst=guest.bAwake;
	flagNATnearEnd=isNATrequiredIF(l);
	if( flagNATfarEndSrc || flagNATfarEndDst || flagNATnearEnd ) modeNAT=MODE_ON;

	setModeRTPrelay();
} // setRegisterRecord(RegisteredRecord,SIPsvListener)

public String toString(){
	StringBuilder buf=new StringBuilder();
	// For example rule="R1", followed by "  sid=" and the session id when the packet has session
	// info.
	buf.append("rule=");
	buf.append('\"');
	buf.append(rulename);
	buf.append('\"');
	if(sippacket!=null && sippacket.ssi!=null){
		buf.append("  sid=");
		buf.append(sippacket.ssi.getSID());
	}
	return buf.toString();
}

public void addNameMatch(String name){
	if(setSPSrule==null) setSPSrule=new HashSet<String>();
	setSPSrule.add(name);
}

/**
 * @param edition 0 to look in the SPS rule names, otherwise in the route names
 * @param nameMatch name to look for
 * @return true if matching-name is found. 
 */
public boolean isNameMatch(int edition, String nameMatch){
	if(edition==0){
		return (setSPSrule!=null && setSPSrule.contains(nameMatch));
	}
	return (setRouteName!=null && setRouteName.contains(nameMatch));
}
}
