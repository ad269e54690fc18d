package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.str.StrUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class rfc3264handler extends InviteSession
{
	static final String VERSION_PLUGIN = "1.2";
	
	// 'true': forward re-INVITEs, 'false': answer re-INVITEs locally
	public boolean flagForwardReINVITE = true;
	
	// flag for sorting media payload numbers ('true': sort, 'false': no sort)
	boolean flagSortPayloadType = true;
	
	// URI assigned in Contact header of INVITE
	String uriUacContact = null;

	// URI assigned in Contact header of 2xx response
	String uriUasContact = null;

	// SDP body assigned in INVITE
	Sdp sdpUacContent = null;

	// SDP body assigned in 2xx response
	Sdp sdpUasContent = null;
		
	// SDP attribute in a offer. (0 means no attribute existence in SDP)
	int attrUacOffer = 0;
	
	// SDP attribute in a offer. (0 means no attribute existence in SDP)
	int attrUasOffer = 0;

	// SDP conversion mode
	public boolean flagConversion = false;
	
	// the address specified in the c attribute in UAC
	String szConnectAddrUAC = null;
	
	// the address specified in the c attribute in UAS
	String szConnectAddrUAS = null;
	
	/**
	 * Direction codes as stored in attrUacOffer and attrUasOffer; ATTR_NONE means no direction
	 * attribute was found.
	 */
	static final int ATTR_NONE = 0;
	static final int ATTR_SENDRECV = 1;
	static final int ATTR_SENDONLY = 2;
	static final int ATTR_RECVONLY = 3;
	static final int ATTR_INACTIVE = 4;
	
	/**
	 * Shared by all instances, compiled once under the class lock by the first init that selects
	 * convert mode, and used only in that mode; group 1 takes the rest of the first IPv4
	 * connection line, without its line break since '.' does not match one.
	 */
	static Pattern patCattr = null;

	// true if status logging is enabled
	boolean bLogStatus = false;

	public void init() throws Exception
	{
		super.init();

		// Environment flags give the defaults, a mode word in arg[1] then overrides them, and an
		// unknown word leaves them as they are.
		flagForwardReINVITE = env.getFlag("net.sip.rfc3264handler.forward.reinvite", flagForwardReINVITE);
		flagSortPayloadType = env.getFlag("net.sip.rfc3264handler.pt.sort", flagSortPayloadType);
		
		// SDP conversion mode
		if(arg!=null && arg.length>1) {
			if(arg[1].equalsIgnoreCase("forward")) {
				flagForwardReINVITE = true;
			} else if(arg[1].equalsIgnoreCase("block")) {
				flagForwardReINVITE = false;
			} else if(arg[1].equalsIgnoreCase("convert")) {
				// Convert mode is checked first in procINVITE, so flagForwardReINVITE no longer
				// matters once this is set.
				flagConversion = true;
				synchronized(rfc3264handler.class) {
					if(patCattr==null) {
						patCattr = Pattern.compile("c=IN *IP4 *(.+)");
					}
				}
			}
		}
		bLogStatus = loglevel.Require(16);
		
		if( bLogStatus )
		{
			StringBuilder sbLog = new StringBuilder();
			sbLog.append(ss.prefixLog);
			sbLog.append(": rfc3264handler: version=");
			sbLog.append(VERSION_PLUGIN);
			sbLog.append(": ");
			sbLog.append(" mode=");
			if(flagConversion) {
				sbLog.append("convert");
			} else if(flagForwardReINVITE) {
				sbLog.append("forward");
			} else {
				sbLog.append("block");
			}
			log.println(sbLog.toString(), loglevel, 16);
		}
	}
	
	public void procINVITE(ClientStat stat, SIPpacket sp, boolean bReplica)
	{
		String sPrintLog = null;

		boolean fSelf = false;
		
		// fSelf is true only for a packet with the initial INVITE's CSeq number that comes from
		// the source client when bReplica is set, or from the other client when it is not; any
		// other packet, such as a re-INVITE with a new CSeq number, leaves it false.
		if (ss.packetInitial.seqnum == sp.seqnum)
		{
			if (bReplica) fSelf = stat.bSrc;
			else fSelf = !stat.bSrc;
		}
		
		// Conversion Mode
		if(flagConversion) {
			
			try {
				// -> Sdp
				Sdp sdpTemp = (Sdp) Content.getContent(sp.getContent(), "application/sdp");
				if(sdpTemp != null) {
					
					// Content -> String
					String sdpBody = sdpTemp.toString();
					
					// Sdp translation
					Matcher matcherCT = patCattr.matcher(sdpBody);
					if(matcherCT.find()) {
						
						String addr = matcherCT.group(1);
						
						if(addr.equals("0.0.0.0")) {
							
							// SRC -> UAC / DST -> UAS
							if(stat.bSrc) {
								if(szConnectAddrUAC != null) {
									addr = "c=IN IP4 " + szConnectAddrUAC;
									sdpBody = matcherCT.replaceFirst(addr);
								}
							} else {
								if(szConnectAddrUAS != null) {
									addr = "c=IN IP4 " + szConnectAddrUAS;
									sdpBody = matcherCT.replaceFirst(addr);
								}
							}

							if(sdpBody.indexOf("a=sendonly") < 0) {
								sdpBody = sdpBody + "a=sendonly\r\n";
							}
							
							// String -> Content
							sdpTemp.setData(sdpBody.getBytes());
							
						} else {
							
							// SRC -> UAC / DST -> UAS
							if(stat.bSrc) {
								// Only the first non-zero address from each side is kept, so later
								// address changes are not remembered.
								if(szConnectAddrUAC == null) {
									szConnectAddrUAC = addr;
								}
							} else {
								if(szConnectAddrUAS == null) {
									szConnectAddrUAS = addr;
								}
							}
							
							if(sdpBody.indexOf("a=sendrecv") < 0) {
								sdpBody = sdpBody + "a=sendrecv\r\n";
							}
							
							// String -> Content
							sdpTemp.setData(sdpBody.getBytes());
						}
					}
				}
			}
			catch(Exception e) {
				if( bLogStatus )
				{
					sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Exception: ").append(e.toString()).toString();
					log.println(sPrintLog, loglevel, 16);
				}
			}
		} else {
			MediaDescription ma = null;
			Sdp sdp = null;
			
			// initial-INVITE: Accept only initial INVITE body
			if((flagForwardReINVITE || fSelf) && sp.content!=null) {
				try {
					// Content -> Sdp
					sdp = (Sdp)Content.getContent(sp.getContent(), "application/sdp");
					if(sdp!=null) {
						// Audio
						ma = sdp.takeMediaDesc("audio");
						if(ma!=null) {
							// sort payload type number
							if(flagSortPayloadType) {
								String sNewMval = doSortPayloadType(ma.getValue('m'));
								if(sNewMval != null) {
									ma.replaceValue('m', sNewMval);
								}
							}
							
							// add configured audio attributes
							int rmaId = 1;
							// Reads sdp.audio.a.1, sdp.audio.a.2 and on until the first missing
							// key, so a gap ends the list; an attribute already in the audio
							// description is not added twice.
							for(String sId ; (sId = ss.env.getStr("sdp.audio.a."+rmaId))!=null ; rmaId++) {
								sId = sId.trim();

								sId = new StringBuilder().append("a=").append(sId).toString();
								if (ma.getValue(sId) == null) ma.addValue('a', sId);
							}
							
							// Media-level direction wins; the session level is consulted only when
							// the audio description has none.
							int attr = getDirectionAttribute(ma);
							if(attr == ATTR_NONE)	attr = getDirectionAttribute(sdp.takeSessionDesc());
							if(bReplica) {
								// Direction Attribute
								if(attr == ATTR_NONE) {
									attr = ATTR_SENDRECV;
									ma.addValue('a', "a=sendrecv");
									if(bLogStatus) {
										sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: add \"a=sendrecv\" in request.").toString();
										log.println(sPrintLog, loglevel, 16);
									}
								}
								if(stat.bSrc) 
									attrUacOffer = attr;
								else 
									attrUasOffer = attr;

							} else {
								// A response with no direction gets the answer to the other side's
								// recorded offer, so a response from the source side answers
								// attrUasOffer: an offer recorded as sendonly yields a=recvonly,
								// and with no recorded offer (0) nothing is added.
								if(attr == ATTR_NONE) {
									if(stat.bSrc) {
										String sAttr = getAnswerAttribute(attrUasOffer);
										if(sAttr != null) {
											ma.addValue('a', sAttr);
											if(bLogStatus) {
												sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: add \"" + sAttr + "\" in response.").toString();
												log.println(sPrintLog, loglevel, 16);
											}
										}
									} else {
										String sAttr = getAnswerAttribute(attrUacOffer);
										if(sAttr != null) {
											ma.addValue('a', sAttr);
											if(bLogStatus) {
												sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: add \"" + sAttr + "\" in response.").toString();
												log.println(sPrintLog, loglevel, 16);
											}
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e) {
					if( bLogStatus )
					{
						sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Exception: ").append(e.toString()).toString();
						log.println(sPrintLog, loglevel, 16);
					}
				}
			}

			// BLOCK Mode ?
			if(! flagForwardReINVITE) {
				// re-INVITE: Accept Only first dialog.
				if(!fSelf) {
					// re-INVITE-request: answer it locally with the first dialog's Contact and SDP.
					if(bReplica) {
						// A re-INVITE is answered with the other side's Contact and SDP saved from
						// the initial transaction, its direction set to the answer of this
						// offer's; the return below skips super.procINVITE for this packet.
						int attr = getDirectionAttribute(sp);
						// Send 200-OK with first dialog's Contact, SDP
						try {
							if( bLogStatus )
							{
								sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Send: 200 OK to ").append(stat.bSrc ? "UAC" : "UAS").toString();
								log.println(sPrintLog, loglevel, 16);
							}
							if(stat.bSrc) {
								sendResponseReINVITE(ss, stat, sp, 200, uriUasContact, composeSdpAnswer(sdpUasContent, attr));
							} else {
								sendResponseReINVITE(ss, stat, sp, 200, uriUacContact, composeSdpAnswer(sdpUacContent, attr));
							}
						} catch (Exception e) {
							if( bLogStatus )
							{
								sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Exception: ").append(e.toString()).toString();
								log.println(sPrintLog, loglevel, 16);
							}
						}
					}
					return ;
				}
				// initial INVITE and its response: save Contact and SDP of the first dialog.
				else {
					// Saved per side for the local re-INVITE answers above; when the packet had no
					// SDP, sdp is null and composeSdpBase stores null, so later answers carry no
					// body.
					String sContact = sp.header.get("Contact", "contact");
					try {
						if(bReplica) {
							uriUacContact = sContact;
							sdpUacContent = composeSdpBase(sdp);
						} else {
							uriUasContact = sContact;
							sdpUasContent = composeSdpBase(sdp);
						}
					} catch (Exception e) {
						if( bLogStatus )
						{
							sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Exception: ").append(e.toString()).toString();
							log.println(sPrintLog, loglevel, 16);
						}
					}
				}
			}
		}

		// Call Super-Class processing
		super.procINVITE(stat, sp, bReplica);
	}

	public void sendResponseReINVITE(SessionStat ss, ClientStat stat, SIPpacket request, int sc, String contact, Content body) throws Exception
	{
		// The response carries this client's server-side tag and has its Record-Route headers
		// removed before sipex sends it.
		SIPpacket packet = request.composeResponse(sc, contact, body, null, stat.svside.tag);
		packet.header.discard("Via", "via");
		packet.header.remove("Record-Route", "record-route");
		
		sipex.sendSipPacket(ss, stat, packet, packet.apResponsable);
	}
	
	/**
	 * Returns ATTR_NONE when there is no body, no SDP part or no audio media, or when parsing
	 * throws; otherwise media-level direction, falling back to session level.
	 */
	int getDirectionAttribute(SIPpacket sp)
	{
		if(sp.content != null) {
			try {
				Content c = Content.getContent(sp.getContent(), "application/sdp");
				if(c == null)	return ATTR_NONE;
					
				// Content -> Sdp
				Sdp sdpTemp = (Sdp)c;

				MediaDescription ma = sdpTemp.takeMediaDesc("audio");
				if(ma == null)	return ATTR_NONE;
				
				int attr = getDirectionAttribute(ma);
				
				if(attr == ATTR_NONE)	attr = getDirectionAttribute(sdpTemp.takeSessionDesc());
				
				return attr;
			} catch(Exception e) {
				if( bLogStatus )
				{
					String sPrintLog = new StringBuilder().append(ss.prefixLog).append(": rfc3264handler: Exception: ").append(e.toString()).toString();
					log.println(sPrintLog, loglevel, 16);
				}
			}
		}
		return ATTR_NONE;
	}
	
	int getDirectionAttribute(SdpDescription sdp)
	{	
		// If several direction attributes are present, the first in the order sendrecv, sendonly,
		// recvonly, inactive wins.
		if(sdp.getValue("a=sendrecv") != null)	return ATTR_SENDRECV;
		if(sdp.getValue("a=sendonly") != null)	return ATTR_SENDONLY;
		if(sdp.getValue("a=recvonly") != null)	return ATTR_RECVONLY;
		if(sdp.getValue("a=inactive") != null)	return ATTR_INACTIVE;
		
		return ATTR_NONE;
	}
	
	String getAnswerAttribute(int attr)
	{
		// sendonly and recvonly swap while sendrecv and inactive stay the same; ATTR_NONE or any
		// other code gives null.
		if(attr == ATTR_SENDRECV)	return "a=sendrecv";
		if(attr == ATTR_SENDONLY)	return "a=recvonly";
		if(attr == ATTR_RECVONLY)	return "a=sendonly";
		if(attr == ATTR_INACTIVE)	return "a=inactive";
		
		return null;
	}
	
	
	/**
	 * Strips every direction attribute from the duplicate at audio and session level so that
	 * composeSdpAnswer can later add exactly one.
	 */
	Sdp composeSdpBase(Sdp c) throws Exception
	{
		if(c == null)	return null;
		
		// Sdp Duplication
		Sdp dupSdp = (Sdp)c.duplicate();
		
		// Direction Oerator (remove all direction attributes.)
		SdpDescription ma = dupSdp.takeMediaDesc("audio");
		if(ma != null) {
			ma.removeValue("a=sendrecv");
			ma.removeValue("a=recvonly");
			ma.removeValue("a=sendonly");
			ma.removeValue("a=inactive");
		}
		SdpDescription se = dupSdp.takeSessionDesc();
		if(se != null) {
			se.removeValue("a=sendrecv");
			se.removeValue("a=recvonly");
			se.removeValue("a=sendonly");
			se.removeValue("a=inactive");
		}
		
		return dupSdp;
	}
	
	/**
	 * Each call starts from the saved base SDP and adds the answer direction to the duplicate's
	 * audio description; with no audio media or no answer direction the duplicate is returned as
	 * is.
	 */
	Sdp composeSdpAnswer(Sdp c, int attr) throws Exception
	{
		if(c == null)	return null;
		
		// Sdp Duplication
		Sdp dupSdp = (Sdp)c.duplicate();
		
		MediaDescription ma = dupSdp.takeMediaDesc("audio");
		
		if(ma != null) {
			// Direction Oerator (Set direction attribute)
			String sAnswer = getAnswerAttribute(attr);
			if(sAnswer != null) {
				ma.addValue('a', sAnswer);
			}
		}
		return dupSdp;
	}
	
	/**
	 * Bubble-sorts the payload numbers of an m= value numerically, leaving its first three fields
	 * in place, and returns the rebuilt value, or null when there are fewer than two payload
	 * numbers or they were already in order; for example payloads 8 0 18 become 0 8 18. A
	 * non-numeric payload makes Integer.parseInt throw to the caller, whose catch logs it.
	 */
	static String doSortPayloadType(String mval)
	{
		String[] pt = StrUtil.split(mval, ' ');
		int n = pt.length;
		if(n<5)	return null;

		boolean bChanged = false;
		for (boolean bSorted = false ; !bSorted ;) {
			bSorted = true;
			for (int i=3 ; i<n-1 ; i++)
			{
				if(Integer.parseInt(pt[i]) > Integer.parseInt(pt[i+1])) {
					bSorted = false;
					bChanged = true;
					// swap
					String sTemp = pt[i];
					pt[i] = pt[i+1];
					pt[i+1] = sTemp;
				}
			}
		}
		if(bChanged) {
			StringBuilder sb = new StringBuilder();
			int i;
			for (i=0 ; i<n-1 ; i++)
				sb.append(pt[i]).append(' ');
			sb.append(pt[i]);
			return sb.toString();
		}
		
		return null;
	}
}
