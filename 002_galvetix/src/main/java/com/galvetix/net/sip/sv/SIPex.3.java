package com.galvetix.net.sip.sv;
import com.galvetix.net.AddrPort;
import com.galvetix.net.dns.AddrPortSrv;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderURI;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.str.StrUtil;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class SIPex extends SIPsession {

	// reference to the SIPsvListener
	public SIPsvListener listener = null;

	//======================================================================================================
	/**
	 * it creates RTP session.
	 */
	private void createRTPsessions(SessionStat ss) throws Exception {
		// Relay tables are made only for INVITE, and never when modeRTPrelay is 2. Any one of the
		// NAT, relay, bridge or configuration conditions enables them for both sides.
		if( ss.packetInitial.hashrequest==SIPheader.REQ_INVITE && ss.rulematch.modeRTPrelay!=2 ) {
			if( ss.rulematch.modeNAT==1
			|| ss.rulematch.modeRTPrelay==1
			|| ss.bIfaceBridgeAddrType
			|| ss.env.getFlag("net.rtp.relay", false)
			) {
				ss.csSrc.tblRtpex = new RTPexTable();
				ss.csDst.tblRtpex = new RTPexTable();
			}
		}
	}

	//======================================================================================================
	/**
	 * it closes RTP session.
	 */
	private void closeRTPsessions(SessionStat ss) {
		// Each side is closed, cleared and then nulled, so a second call does nothing.
		if( ss.csSrc!=null && ss.csSrc.tblRtpex!=null ) {
			ss.csSrc.tblRtpex.doClose();
			ss.csSrc.tblRtpex.clear();
			ss.csSrc.tblRtpex = null;
		}
		if( ss.csDst!=null && ss.csDst.tblRtpex!=null ) {
			ss.csDst.tblRtpex.doClose();
			ss.csDst.tblRtpex.clear();
			ss.csDst.tblRtpex = null;
		}
	}

	//======================================================================================================
	/**
	 * it replaces To/From/RequestURI header.
	 */
	private void replaceHeader(SessionStat ss, ClientStat cs, SIPpacket packet, String headername, String strIFapListener, String hostListening) throws Exception {
		int select = 0;
		boolean needReplace = false;
		boolean bReplaced = false;
		boolean bFrom = headername.equals("From");
		String contents = SIPprotocol.removeUriParam(packet.header.get(headername));
		byte modeRep = ss.modeReplaceUriMid;
		if( modeRep==0 ) {
			modeRep = bFrom ? ss.rulematch.modeRepTo : ss.rulematch.modeRepFrom;
		}
		if( modeRep==1 ) {
			needReplace = true;
		} else if( modeRep==0 ) {
			if( ss.bIfaceLocalGlobal && ss.rulematch.modeNAT==1 ) {
				AddrPort ap = null;
				try {
					ap = SIPaddrPort.toAddrPort(strIFapListener);
					if( !ap.isGlobalAddress() ) {
						needReplace = true;
					}
				} catch( Exception e ) {
					// An address that cannot be parsed is replaced only when flagReplaceIfUnknown
					// is set.
					if( ss.flagReplaceIfUnknown ) {
						needReplace = true;
					}
				}
			} else if( ss.bIfaceBridgeLocal ) {
				AddrPort ap = null;
				try {
					ap = SIPaddrPort.toAddrPort(contents);
					if( (!ap.isGlobalAddress()) ) {
						// In bridge mode, a local address is replaced when the interface that
						// reaches it is not the other side's interface.
						if( !listener.util.getLocalInterface(ap.getInetAddr(), this).equalsInetAddr(cs.other.apIF) ) {
							needReplace = true;
						}
					}
				} catch( Exception e ) {
					if( ss.flagReplaceIfUnknown ) {
						needReplace = true;
					}
				}
			}
		}
		if( select==0 ) {
			if( cs.bSrc ) {
				if( !needReplace ) {
					strIFapListener=SIPprotocol.getUri(contents);
				}
				// For Loopback Hiding
				int idx = 0;
				if( ss.flagHideLoopback
				&&  !(ss.flagThruAnonymousLocalhost && strIFapListener.equalsIgnoreCase("sip:anonymous@localhost"))
				&&  ( (idx=strIFapListener.indexOf("127.0.0.1"))>0
				 ||   (idx=strIFapListener.indexOf("localhost"))>0
				)) {
					strIFapListener = strIFapListener.substring(0, idx) + ss.csDst.strIFapListener;
					needReplace = true;
				}
			} else {
				// For Loopback Hiding
				if( !needReplace ) {
					if( ss.flagHideLoopback
					&&  ( strIFapListener.indexOf("127.0.0.1")>0
					 || strIFapListener.indexOf("localhost") >0
					) ) {
						needReplace = true;
					} else {
						strIFapListener=SIPprotocol.getUri(contents);
					}
				}
			}
			// The URL type is always converted on the source side, and on the other side only when
			// no replacement is already pending.
			if((null != cs.other.urltype) && (cs.bSrc ||(false == needReplace))){
				String tmpStr = SIPprotocol.convURLtype(cs.other.urltype, strIFapListener, cs.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
				if (!strIFapListener.equalsIgnoreCase(tmpStr)) {
					strIFapListener =tmpStr;
					needReplace=true;
				}
			}
		}
		if( !bFrom ) {
			// Only To and Request-URI keep a transport parameter. It is rewritten to the other
			// side's transport, and bReplaced is set so the plain replacement below is skipped.
			if( (StrUtil.indexOfIgnoreCase(contents, ";transport=")>0) ) {
				String tmpValue = SIPprotocol.getUriParam(contents);
				if(null != tmpValue) {
					tmpValue = SIPprotocol.replaceTransport(tmpValue, cs.other.transport);
					StringBuilder tmpSb = new StringBuilder(strIFapListener.length() + tmpValue.length() +1);
					tmpSb.append(strIFapListener);
					tmpSb.append(';');
					tmpSb.append(tmpValue);
					strIFapListener = tmpSb.toString();
					tmpValue = SIPprotocol.removeUriParam(contents);
					contents = SIPprotocol.replaceUriLine(tmpValue, hostListening, strIFapListener);
					bReplaced = true;
				}
			}
		}
		if( !bReplaced && needReplace ) {
			contents = SIPprotocol.replaceUriLine(contents, hostListening, strIFapListener);
			bReplaced = true;
		}
		if( ss.flagReplaceUniqCallID ) {
			int idx = contents.indexOf(';');
			if( idx>0 ) {
				// has parameters
				int idxTag = StrUtil.indexOfIgnoreCase(contents, "tag", idx);
				if( idxTag>0 ) {
					// has tag
					int idxValue = contents.indexOf('=', idxTag+1);
					if( idxValue>0 ) {
						// has tag=
						idxValue += 1;
						// The tag value ends at the first '@', ';' or '>' after '='.
						int idx2 = StrUtil.indexOfOneOf(contents, "@;>", idxValue);
						// From takes the server-side tag; other headers take the peer's tag.
						String tag = (bFrom) ? cs.other.svside.tag : cs.other.tag;
						if( null!=tag ) {
							StringBuilder tmpSb = new StringBuilder(contents.length() + tag.length());
							tmpSb.append(contents.substring(0, idxValue));
							// replace tag value
							tmpSb.append(tag);
							if( idx2>0 ) {
								// has part behind tag value
								tmpSb.append(contents.substring(idx2));
							}
							contents = tmpSb.toString();
						} else {
							// Without a tag to insert, everything from the first ';' through the
							// old tag value is removed, including any parameters before the tag.
							if( idx2>0 ) {
								// strip from the first ';' through the tag value
								contents = contents.substring(0, idx)
										+ contents.substring(idx2);
							} else {
								contents = contents.substring(0, idx); // strip from the first ';'
							}
						}
						bReplaced = true;
					}
				} else {
					// has not tag
					if( bFrom ) {
						// The extra 5 characters are for ";tag=".
						StringBuilder tmpSb = new StringBuilder(contents.length() + cs.other.svside.tag.length() + 5);
						tmpSb.append(contents);
						tmpSb.append(";tag=");
						tmpSb.append(cs.other.svside.tag);
						contents = tmpSb.toString();
						bReplaced = true;
					}
				}
			} else {
				// has not tag
				if( bFrom ) {
					StringBuilder tmpSb = new StringBuilder(contents.length() + cs.other.svside.tag.length() + 5);
					tmpSb.append(contents);
					tmpSb.append(";tag=");
					tmpSb.append(cs.other.svside.tag);
					contents = tmpSb.toString();
					bReplaced = true;
				}
			}
		}
		if( cs.bSrc && ss.flagRemoveDisplayName ) {
			bReplaced = true;
		}
		if( bReplaced ) {
			packet.header.replace(headername, contents);
		}
	}

	//======================================================================================================
	/**
	 * it replaces To/From/RequestURI header.
	 */
	private void replaceHeaderHu(SessionStat ss, ClientStat cs, SIPpacket packet, String headername, SIPheaderURI shuURI_real) throws Exception {
		boolean bChanged = false;
		boolean bFrom = headername.equals("From");
		byte modeRep = bFrom ? ss.rulematch.modeRepFrom : ss.rulematch.modeRepTo;
		SIPheaderURI shu = new SIPheaderURI(packet.header.get(headername));
		// Mode 2 skips address replacement and merging, but URL type, transport, tag and display
		// name are still applied.
		if( modeRep!=2 ) {
			// A shuURI_real carrying a URI suppresses address replacement; it is merged in
			// afterwards.
			if( (shuURI_real==null) || (shuURI_real.uri==null) ) {
				boolean needReplace = false;
				if( ss.bIfaceLocalGlobal ) {
					// replace a local address
					AddrPort ap = null;
					try {
						ap = shu.toAddrPort();
						if( (!ap.isGlobalAddress()) ) {
							needReplace = true;
						}
					} catch( Exception e ) {
						if( ss.flagReplaceIfUnknown ) {
							needReplace = true;
						}
					}
				} else if( ss.bIfaceBridgeLocal ) {
					// replace a local address not reachable through this interface
					AddrPort ap = null;
					try {
						// try to match rulematch.apCallDst
						// if uri(hu) is like "alias@<rulematch.apCallDst.ap>"
						if( (ss.rulematch.apCallDst instanceof SIPaddrPort) ) {
							SIPaddrPort sap = (SIPaddrPort) ss.rulematch.apCallDst;
							AddrPortSrv apSrv = sap.apSrv;
							if( apSrv!=null && apSrv.record!=null ) {
								// strip the fixed-length service prefix of the hostname
								String aliashost = apSrv.record.hostname.substring(10);
								String host = null;
								int istart = shu.uri.indexOf('@');
								// A URI without '@' leaves host null, so the alias check fails and
								// the URI itself is parsed.
								if( istart>0) {
									host = shu.uri.substring(istart+1);
								}
								if( aliashost.equalsIgnoreCase(host) ) {
									ap = ss.rulematch.apCallDst;
								}
							}
						}
						if( ap==null ) {
							ap = shu.toAddrPort();
						}
						if( !ap.isGlobalAddress()
						&& !listener.util.getLocalInterface(ap.getInetAddr(), this).equalsInetAddr(cs.other.apIF)
						) {
							needReplace = true;
						}
					} catch( Exception e ) {
						if( ss.flagReplaceIfUnknown ) {
							needReplace = true;
						}
					}
				}
				// For Loopback Hiding
				if( !needReplace
				&&  ss.flagHideLoopback
				&&  !(ss.flagThruAnonymousLocalhost && shu.uri.equalsIgnoreCase("sip:anonymous@localhost"))
				&&  ((shu.uri.indexOf("127.0.0.1")>0)||(shu.uri.indexOf("localhost")>0))
				) {
					needReplace = true;
				}
				if( needReplace ) {
					bChanged = true;
					String uriPrefix;
					int j = shu.uri.indexOf('@');
					if( j>=0 ) {
						uriPrefix = shu.uri.substring(0, j+1);
					} else {
						uriPrefix = "sip:";
					}
					// When the listener port may be omitted, only the interface address is
					// written.
					if( SIPaddrPort.beOmittedPort(cs.other.apIF.port) ) {
						// use strIPadrOfListener, omit port
						shu.uri = uriPrefix + cs.other.strIFadr;
					} else {
						// use strIPadrOfListener:portOfListener
						shu.uri = uriPrefix + cs.other.strIFapListener;
					}
				}
			}
			if( shuURI_real!=null ) {
				shu.merge(shuURI_real);
				bChanged = true;
			}
		}
		if((null != cs.other.urltype)){
			String tmpStr = SIPprotocol.convURLtype(cs.other.urltype, shu.uri, cs.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
			if( !shu.uri.equalsIgnoreCase(tmpStr) ) {
				shu.uri =tmpStr;
				bChanged = true;
			}
		}
		// for Transport-protocol service
		if( !bFrom && shu.getUriParam("transport")!=null ) {
			shu.putUriParam("transport", cs.other.transport);
			bChanged = true;
		}
		// From always gets the server-side tag; other headers get the peer's tag, or null when it
		// has none.
		if( ss.flagReplaceUniqCallID ) {
			if( bFrom ) {
				shu.putHeaderParam("tag", cs.other.svside.tag);
			} else {
				if( cs.other.tag!=null ) {
					shu.putHeaderParam("tag", cs.other.tag);
				} else {
					shu.putHeaderParam("tag", null);
				}
			}
			bChanged = true;
		}
		if( ss.flagRemoveDisplayName ) {
			shu.displayname = null;
			bChanged = true;
		}
		// The header is rewritten when any step changed it or when the parsed header flags it.
		if( bChanged || shu.flagNeedRepalce ) {
			packet.header.replace(headername, shu.toString());
		}
	}

	//======================================================================================================
	/**
	 * it replaces the address of Contact header.
	 */
	private void replaceContact(SessionStat ss, ClientStat cs, SIPpacket packet) throws Exception {
		if( packet.sign==1
		&&  packet.responsecode>=300 && packet.responsecode<=399 ) {
			// 3xx (redirection) responses keep their Contact header
			return;
		}
		String contents = packet.header.get("Contact", "contact");
		SIPaddrPort apContactListener = null;
		if( contents!=null ) {
			String uriAndParam = SIPprotocol.getUriAndParam(contents);
			if( uriAndParam==null ) {
				// format error thus return with not replace.
				return;
			} else if( uriAndParam.equals("*") ) {
				return;
			}
			try {
				// The replacement is recomputed only when the Contact differs from the cached one;
				// otherwise the earlier cs.uriReplacedContact is reused below.
				if( cs.uriContact==null ||
					!cs.uriContact.equalsIgnoreCase(uriAndParam) ) {

					try {
						apContactListener = SIPaddrPort.toAddrPort(contents);
					} catch( Exception e ) {
						log.println(ss.prefixLog + ": " + e.toString(), loglevel, 8);
						if( !(e instanceof UnknownHostException) ) {	// no stack trace for unknown hosts
							log.print(ss.prefixLog+":", e, loglevel, 8);
						}
					}

					// Only requests and responses below 300 update the cache, so an error response
					// does not replace the remembered Contact.
					if( packet.sign==0 || packet.responsecode<300 ) {
						cs.uriContact = uriAndParam;
					}

					// && binds tighter than ||, so flagRepContact alone is enough. The NAT variant
					// also needs a local or unparsable Contact and a global packet destination.
					if( ss.flagRepContact
					||  ss.flagRepContactNAT
					&&  (apContactListener==null || !apContactListener.isGlobalAddress())
					&&  cs.apPacketDst.isGlobalAddress()
					) {
						if( ss.flagRepContactIfAddr ) {
							// replace IP address and port
							int i = uriAndParam.indexOf('@');
							if( i>0 ) {
								cs.uriReplacedContact = uriAndParam.substring(0, i+1)
													+ cs.other.strIFapListener;
							} else {
								cs.uriReplacedContact = "sip:"
													+ cs.other.strIFapListener;
							}
						} else if( ss.flagRepContactOnlyIfAddr ) {
							// replace entire URL string
							cs.uriReplacedContact = "sip:"
												+ cs.other.strIFapListener;
						} else if( ss.flagRepContactRegDB ) {
							// replace with the alias registered for this contact
							RegisteredRecord rcrd = Registrar.lookupByContact(SIPprotocol.getUri(uriAndParam));
							if( rcrd!=null ) {
								if( rcrd.bAwake ) {
									cs.bInNAT = true;
								}
								if( rcrd.urlAlias.indexOf('@')>0 ) {	// like "sip:user@network1"
									cs.uriReplacedContact = rcrd.urlAlias;
								} else {								// like "sip:user"
									StringBuilder tmpSb = new StringBuilder(rcrd.urlAlias.length()+cs.other.strIFapListener.length()+1);
									tmpSb.append(rcrd.urlAlias);
									tmpSb.append('@');
									tmpSb.append(cs.other.strIFapListener);
									cs.uriReplacedContact = tmpSb.toString();
								}
							}
						}
						// Fallback when none of the modes above produced a value.
						if( (cs.uriReplacedContact==null)
						&&  ( ss.flagRepContactGlobal
						  ||  apContactListener==null
						  ||  (apContactListener!=null && !apContactListener.isGlobalAddress())
					   	)) {
							// replace IP address, port, user part(alias)
							String uriPrefix = null;
							int j;
							if( (cs.uriContact!=null)
							&&  ((j=cs.uriContact.indexOf('@'))>0) ) {
								uriPrefix = uriAndParam.substring(0, j+1);
							} else {
								j = cs.uriAlias.indexOf('@');
								if( j>0 ) {
									uriPrefix = cs.uriAlias.substring(0, j+1);
								} else {
									uriPrefix = "sip:";
								}
							}
							StringBuilder tmpSb = new StringBuilder(uriPrefix.length()+cs.other.strIFapListener.length());
							tmpSb.append(uriPrefix);
							tmpSb.append(cs.other.strIFapListener);
							cs.uriReplacedContact = tmpSb.toString();
						}
					}
				}
				if( cs.uriReplacedContact==null ) {
					// a local Contact address sent out through the global interface
					if( cs.other.bGlobalIF ) {
						if( apContactListener==null ) {
							try {
								apContactListener = SIPaddrPort.toAddrPort(contents);
							} catch( Exception e ) {
								log.println(ss.prefixLog + ": " + e.toString(), loglevel, 8);
								if( !(e instanceof UnknownHostException) ) {	// no stack trace for unknown hosts
									log.print(ss.prefixLog+":", e, loglevel, 8);
								}
							}
						}
						if( apContactListener==null
						||  (!apContactListener.isGlobalAddress() && isLocalHost(apContactListener, cs)) ) {
							int j = uriAndParam.indexOf('@');
							String strPrefix;
							if( j<0 ) {
								strPrefix = "sip:";
							} else {
								strPrefix = uriAndParam.substring(0, j+1);
							}
							// The extra 6 characters leave room for ':' and a port of up to 5
							// digits.
							StringBuilder tmpSb = new StringBuilder(strPrefix.length() + cs.other.strIFadr.length() + 6);
							tmpSb.append(strPrefix);
							tmpSb.append(cs.other.strIFadr);
							tmpSb.append(':');
							if( apContactListener!=null ) {
								tmpSb.append(apContactListener.port);
							} else {
								// When the Contact could not be parsed, the port this session
								// listens on is used.
								tmpSb.append(portListen);
							}
							cs.uriReplacedContact = tmpSb.toString();
						}
					}
				}
				if( cs.uriReplacedContact != null ) {
					// maddr and transport are dropped from the old Contact so they cannot
					// contradict the new address; transport is added back only for non-UDP links.
					String contactNoParam = SIPprotocol.removeParam(contents, "maddr");
					contactNoParam = SIPprotocol.removeParam(contactNoParam, "transport");
					if( cs.other.transport.equals("UDP") ) {
						packet.header.replace("Contact", "contact",
							SIPprotocol.replaceUriLine(contactNoParam, null, cs.uriReplacedContact));
					} else {
						packet.header.replace("Contact", "contact",
							SIPprotocol.replaceUriLine(contactNoParam, null, cs.uriReplacedContact + ";transport=" + cs.other.transport.toLowerCase()));
					}
				}
			} catch( Exception e ) {
				// IllegalArgumentException propagates; other failures are logged and the Contact
				// is left unchanged.
				if( e instanceof IllegalArgumentException ) {
					throw e;
				}
				log.print(e, loglevel, 8);
			}
		}
	}

	//======================================================================================================
	/**
	 * it replaces the Record-Route header of a response that points to this listener.
	 */
	private void replaceResponseRecordRoute(SessionStat ss, ClientStat cs, SIPpacket packet) throws Exception {
		Enumeration e = packet.header.elements();
		SIPheadVal head = null;
		String recordroute = "record-route";
		// Starts at -1 so the first Record-Route header counts as 0; after the increment the value
		// is the number of Record-Route headers above the current one.
		int nCountSameDirectionRoute = -1;
		while( e.hasMoreElements() ) {
			head = (SIPheadVal)e.nextElement();
			if( head!=null && recordroute.equals(head.name) ) {
				try {
					nCountSameDirectionRoute++;
					AddrPort apUri = SIPaddrPort.toAddrPort(head.val);
					if(isThisListener(apUri, cs)) {
						String strKeycodeOfRoute = SIPprotocol.getParam(head.val, "kc");
						// An entry is ours when there is no spiral hop and it carries no kc
						// parameter, or when its kc value read as hex equals keycodeBase (for
						// example "1f" gives 31).
						if( (cs.other.hopSpiral==0 && strKeycodeOfRoute==null) ||
							(strKeycodeOfRoute!=null && StrUtil.hex2int(strKeycodeOfRoute)==cs.other.keycodeBase) ) {

							// drop the Route Set entries before this listener
							if( (cs.arrRoute!=null)
							&&  ( ss.flagAcceptRouteSetAlways
							  ||  (ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest==SIPheader.REQ_INVITE)
							  ||  (ss.packetInitial.seqnum==packet.seqnum && !cs.bSrc) ) ) {
								// Keeps only the last nCountSameDirectionRoute entries. For
								// example, with 5 entries and a match on the third Record-Route
								// (count 2), indices 0..2 are nulled and indices 3 and 4 become
								// the new array. A count of 0 leaves no route set.
								for( int i=cs.arrRoute.length-nCountSameDirectionRoute-1; i>=0; --i ) {
									cs.arrRoute[i] = null;
								}
								if( nCountSameDirectionRoute>0 ) {
									String[] tmp = new String[nCountSameDirectionRoute];
									System.arraycopy(cs.arrRoute, cs.arrRoute.length-nCountSameDirectionRoute, tmp, 0, nCountSameDirectionRoute);
									cs.arrRoute = tmp;
								} else {
									cs.arrRoute = null;
								}
							}

							if( ss.flagReplRRoute ) {
								String strIFapWithSchemePrefix;
								if( ss.flagRRouteUseInitPort && !cs.bSrc ) {
									StringBuilder tmpSb = new StringBuilder(cs.other.strIFadr.length()+10);
									tmpSb.append("sip:");
									tmpSb.append(cs.other.strIFadr);
									tmpSb.append(':');
									tmpSb.append(cs.other.portInit);
									strIFapWithSchemePrefix = tmpSb.toString();
								} else {
									strIFapWithSchemePrefix = "sip:" + cs.other.strIFapListener;
								}
								// correct the "transport" parameter in the Record-Route header
								String contacturi = SIPprotocol.getUriParam(head.val);
								String keycode = SIPprotocol.getParam(contacturi, "transport");
								boolean needReplaceUri = false;
								if( keycode!=null ) {
									if( !keycode.equalsIgnoreCase(cs.other.transport) ) {
										// need replace transport parameter
										//  e.g. header has ";transport=TCP" but with UDP client.
										contacturi = SIPprotocol.removeParam(contacturi, "transport");
										needReplaceUri = true;
									}
								} else if( !cs.other.transport.equals("UDP") ) {
									// need append transport parameter
									//  e.g. without ";transport=" param but has TCP client.
									needReplaceUri = true;
								}
								if( needReplaceUri ) {
									if( contacturi.length()>0 ) {
										StringBuilder tmpSb = new StringBuilder(contacturi.length()+14);
										tmpSb.append(contacturi);
										tmpSb.append(";transport=");
										tmpSb.append(cs.other.transport.toLowerCase());
										contacturi = tmpSb.toString();
									} else {
										// With no other parameters left, no leading ';' is added,
										// because the separator is inserted when joining below.
										contacturi = "transport=" + cs.other.transport.toLowerCase();
									}
									StringBuilder tmpSb = new StringBuilder(strIFapWithSchemePrefix.length()+contacturi.length()+1);
									tmpSb.append(strIFapWithSchemePrefix);
									tmpSb.append(';');
									tmpSb.append(contacturi);
									strIFapWithSchemePrefix = tmpSb.toString();
									// The original parameters are dropped here because the rebuilt
									// URI already carries them, with the corrected transport.
									contacturi = SIPprotocol.removeUriParam(head.val);
								} else {
									contacturi = head.val;
								}
								head.val = SIPprotocol.replaceUriLine(contacturi, null, strIFapWithSchemePrefix);
							}
							// Only the first Record-Route that points to this listener is trimmed
							// and rewritten.
							break;
						}
					}
				} catch( Exception exc ) {
					log.print(exc, loglevel, 8);
					// IllegalArgumentException propagates to the caller; any other failure is
					// logged and the scan moves on to the next header.
					if( exc instanceof IllegalArgumentException ) {
						throw exc;
					}
				}
			}
		}
	}

}
