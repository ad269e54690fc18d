package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthCommon;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.register.Record;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.util.Util;

import java.net.DatagramPacket;
import java.util.regex.Matcher;

/**
 * This thread provides the function of REGISTER.
 */
public class register extends ManagementThread {
	//variables
	/**
	 * timeout milliseconds to wait for request/response packet arrival.
	 */
	final static long TIMEOUT_RECEIVE = 40000L; 
	/**
	 * interval milliseconds to resend a request to prevent overresending packet arrival.
	 */
	final static long TIME_INTERVAL_OVERRESEND = 0;
	/**
	 * looping counter to prevent over resending
	 */
	final static int MAX_CHALLENGE_TRY = 3;
	/**
	 * max registration counter of this REGISTER plugin
	 */
	final static int MAX_REGISTER_SESSION = -1;
	/**
	 * adjust "Expires" seconds
	 */
	final static int REGISTER_EXPIRES_SAVER_ADJUST = -1;

	/**
	 * packet from client
	 */
	SIPpacket packetReqLast = null;
	/**
	 * authresult object which will be returned by sipauth
	 */
	AuthResult authresult = null;
	
	String callidRequest = null;	//call-id of register request from client
	String username = null;	//subscriber url taken from To header
	long seqExpect = -1;	//seqnum of response packet

	int cntOkThruUpper = 0;
	int cntError = 0;

	long timeoutRecv = TIMEOUT_RECEIVE;	//timeout of receive in msec
	int maxTry = MAX_CHALLENGE_TRY;	//maximum try count of request

	boolean bAuthRelay = false;	//relay locally authorized credentials to thru/upper registrar
	boolean bErrorExit = true;	//stop and answer the client when thru/upper registration fails

	long expiresAdjust = REGISTER_EXPIRES_SAVER_ADJUST;	//adjust Expires header

	//number of running register sessions
	static int cntRegister = 0;
	

	/**
	 * Plugin Main
	 * 
	 */
	public void run() {
		//check limit
		int maxsession = env.getInt("net.registrar.maxsession", MAX_REGISTER_SESSION);
		// A negative maxsession, the default, disables the limit. An overflow code of 0 or less
		// closes without any response.
		if(!enterSession(maxsession)) {
			int code = env.getInt("net.registrar.response.overflow", 503);
			if(code > 0) {
				try {
					sendResponse(receive(), code, null, null, false);
				} catch(Exception ie) {}
			}
			close(null);
			return;
		}
		// The counter is raised together with the limit check and is lowered on every path out
		// of run, since all throwables from processing are caught.

		//log
		if(Registrar.loglevel.Require(1)) {
			StringBuffer buf = new StringBuffer();
			buf.append("register.").append(mid).append(": processing: rule=").append(rulematch.rulename);
			log.println(buf.toString(), Registrar.loglevel, 1);
		}

		//...main flow
		Throwable cause = null;
		SIPpacket packet = null;
		try {
			//1. receive request from client
			packet = receive();
			// Only a running SIPsvListener is accepted, because doRegister casts the listener to
			// it for authentication.
			if(listener instanceof SIPsvListener && listener.isRunning()) {
				doRegister(packet);
			} else {
				log.println("register."+mid+": failed: send response=403: invalid listener", Registrar.loglevel, 32);
				sendResponse(packet, 403, null, null, false);
			}
		} catch(Throwable e) {
			cause = e;
			//log
			log.print(cause, loglevel, 8);
			if(packet != null)
				log.print(packet.packetDump(), loglevel, 8);
		}
		log.println("register."+mid+": close", Registrar.loglevel, 1);

		//decrease session counter
		leaveSession();

		//...end
        close(cause);
	}

	private static synchronized boolean enterSession(int maxsession) {
		if(maxsession >= 0 && cntRegister >= maxsession) {
			return false;
		}
		cntRegister++;
		return true;
	}

	private static synchronized void leaveSession() {
		cntRegister--;
	}

	/**
	 * do register processing
	 * 
	 * @param packetReqClient request from client
	 * @return false when the registration ended with a failure
	 */
	boolean doRegister(SIPpacket packetReqClient) {

		//debug
		if(Registrar.loglevel.Require(64)) {
			log.println("register."+mid+": recv: "+packetReqClient.packetDump(), Registrar.loglevel, 64);
		}

		//...get environment at this moment
		AddrPort apUpperRegistrar = null;
		String strUpperRegistrar = null;

		//get TIMEOUT_RECEIVE
		timeoutRecv = env.getLong("net.registrar.timeout.receive", timeoutRecv);
		maxTry = env.getInt("net.registrar.maxtry", maxTry);
		bAuthRelay = env.getFlag("net.registrar.authrelay", bAuthRelay);
		bErrorExit = env.getFlag("net.registrar.errorexit", bErrorExit);

		//get useOriginal
		boolean bUseOriginal = env.getFlag("net.registrar.useoriginal", false);

		//upper registrar
		boolean bTargetUpper = false;
		boolean bUpperNatAllow = false;
		boolean bUpperCatchHere = false;
		boolean bUpperUseOriginal = bUseOriginal;
		boolean bUpperAllow = env.getFlag("net.registrar.upper.allow", false);
		if(bUpperAllow) {
			bUpperNatAllow = env.getFlag("net.registrar.upper.nat.allow", true);
			bUpperCatchHere = env.getFlag("net.registrar.upper.catchhere", true);
			apUpperRegistrar = null;
			strUpperRegistrar = env.getStr("net.registrar.upper.url");
			if(strUpperRegistrar != null && strUpperRegistrar.startsWith("sip:")) {
				strUpperRegistrar = strUpperRegistrar.substring(4);
			}
			if(strUpperRegistrar != null && strUpperRegistrar.length() > 0) {
				try {
					apUpperRegistrar = new SIPaddrPort(strUpperRegistrar);
					// An upper registrar URL that points back to this server is ignored, and
					// registration is handled locally.
					if(apUpperRegistrar.port == listener.portListen && Util.isLocalHost(apUpperRegistrar.inetaddr)) {
						//if the address of upper registrar is same address of this, don't regard as upper registrar
						bUpperCatchHere = true;
						strUpperRegistrar = null;
						apUpperRegistrar = null;
					}
				} catch (Exception e) {
					strUpperRegistrar = null;
					//log
					log.print(e, loglevel, 8);
				}
			}
		}

		//thru registrar
		boolean bTargetThru = false;
		boolean bThruNatAllow = false;
		boolean bThruCatchHere = false;
		boolean bThruUseOriginal = bUseOriginal;
		AddrPort apTarget = null;
		boolean bThruAllow = env.getFlag("net.registrar.thru.allow", false);
		if(bThruAllow) {
			bThruNatAllow = env.getFlag("net.registrar.thru.nat.allow", true);
			bThruCatchHere = env.getFlag("net.registrar.thru.catchhere", true);
		}

		//get contact record
		String urlContact = packetReqClient.header.get("Contact");
		AddrPort apContactRecord = null;
		if(urlContact != null) {
			// A wildcard or empty Contact sets urlContact to null, so a 200 composed without local
			// registration carries no Contact.
			if(urlContact.equals("*") || urlContact.length() == 0) {
				//delete all corresponding contact url
				urlContact = null;
			} else {
				try {
					apContactRecord = SIPaddrPort.toAddrPort(urlContact);
				} catch (Exception e) {
					//log
					log.print(e, loglevel, 8);
				}
			}
		}
		// Without a usable Contact, the Via sent-by address is used for the NAT checks.
		if(apContactRecord == null) {
			//if apContact is not detected, use Via sent-by
			String strVia = packetReqClient.header.get("Via");
			if(strVia != null) {
				//obtain Via URI from Via header
				Matcher matVia = SIPprotocol.patVia.matcher(strVia);
				if(matVia.find()) {
					try {
						apContactRecord = new SIPaddrPort(matVia.group(2));
					} catch (Exception e) {
						//log
						log.print(e, loglevel, 8);
					}
				}
			}
		}

		//get register target to = host
		String urlTarget = SIPprotocol.getUri(packetReqClient.request);
		try {
			if(rulematch.apCallDst != null) {
				apTarget = rulematch.apCallDst;
			} else {
				apTarget = SIPaddrPort.toAddrPort(urlTarget);
			}
		} catch (Exception e) {
			//log
			log.print(e, loglevel, 8);
		}

		//check target
		boolean bLocalReg = false;
		boolean bThruReg = false;
		boolean bUpperReg = false;

		String sFromHeader = packetReqClient.header.get("From");
		String sToHeader = packetReqClient.header.get("To");

		// The request is addressed to this server itself, i.e. local host and our listen port.
		if((apTarget != null) && (apTarget.port == listener.portListen) && Util.isLocalHost(apTarget.inetaddr)) {
			//do first thru simple process
			if(bUpperAllow) {
				if(bUpperCatchHere) {
					//if register to local
					bLocalReg = true;
				}
				if(apUpperRegistrar != null) {
					//if nat check
					if((apContactRecord != null) && Util.isNATrequired(apUpperRegistrar.inetaddr, apContactRecord.inetaddr)) {
						if(bUpperNatAllow) {
							//do upper thru
							bUpperReg = true;
							// A registration that needs NAT always gets a rewritten Contact,
							// whatever useoriginal says.
							bUpperUseOriginal = false;	//don't allow original in this plugin
						} else {
							if(Registrar.loglevel.Require(16)) {
								StringBuffer buf = new StringBuffer();
								buf.append("register.").append(mid).append(": upper: not-allow nat: ");
								buf.append(sToHeader).append(" to ").append(strUpperRegistrar);
								log.println(buf.toString(), Registrar.loglevel, 16);
							}
						}
					} else {
						//no nat required
						bUpperReg = true;
					}		
				}
			} else {
				//if register to local
				bLocalReg = true;
			}
		} else {
			//if not target to = host
			if((bUpperAllow&bUpperCatchHere)||(bThruAllow&bThruCatchHere)) {
				//if register to local
				bLocalReg = true;
			}
			// Registration to another host is allowed only when thru is enabled and the request
			// URI resolved to an address.
			if(bThruAllow && (apTarget != null)) {
				//if nat check
				if((apContactRecord != null) && Util.isNATrequired(apTarget.inetaddr, apContactRecord.inetaddr)) {
					if(bThruNatAllow) {
						//do thru registrar
						bThruReg = true;
						bThruUseOriginal = false;	//don't allow original in this plugin
					} else {
						if(Registrar.loglevel.Require(16)) {
							StringBuffer buf = new StringBuffer();
							buf.append("register.").append(mid).append(": thru: not-allow nat: ");
							buf.append(sToHeader).append(" to ").append(urlTarget);
							log.println(buf.toString(), Registrar.loglevel, 16);
						}
					}
				} else {
					//no nat required
					bThruReg = true;
				}		
			} else {
				if(Registrar.loglevel.Require(16)) {
					StringBuffer buf = new StringBuffer();
					buf.append("register.").append(mid).append(": thru: not-allow: ");
					buf.append(sToHeader).append(" to ").append(urlTarget);
					log.println(buf.toString(), Registrar.loglevel, 16);
				}
			}

			//if upper_registrar is not null, we must register this Registrar
			if(bUpperAllow && apUpperRegistrar != null) {
				//if nat check
				if((apContactRecord != null) && Util.isNATrequired(apUpperRegistrar.inetaddr, apContactRecord.inetaddr)) {
					if(bUpperNatAllow) {
						//do upper thru
						bUpperReg = true;
						bUpperUseOriginal = false;	//don't allow original in this plugin
					} else {
						if(Registrar.loglevel.Require(16)) {
							StringBuffer buf = new StringBuffer();
							buf.append("register.").append(mid).append(": upper: not-allow nat: ");
							buf.append(sToHeader).append(" to ").append(strUpperRegistrar);
							log.println(buf.toString(), Registrar.loglevel, 16);
						}
					}
				} else {
					//no nat required
					bUpperReg = true;
				}		
			}
		}

		// When the thru target and the upper registrar are the same address, only the thru
		// registration is sent.
		if((bUpperReg&bThruReg) && apTarget.equals(apUpperRegistrar)) {
			//if AddrPort of upper registrar and register target are matched, so upper user is server
			//so omit register to upper registrar
			bUpperReg = false;
		}

		try {
			this.packetReqLast = packetReqClient;

			this.callidRequest = packetReqClient.header.get("Call-ID");

			//validate
			if((!bLocalReg) && (!bThruReg) && (!bUpperReg)) {
				//...response 403
				log.println("register."+mid+": failed: send response=403: no target registrar", Registrar.loglevel, 32);
				sendResponse(packetReqClient, 403, null, null, false);
				return false;
			}

			if(Registrar.loglevel.Require(16)) {
				StringBuffer buf = new StringBuffer();
				buf.append("register.").append(mid);
				buf.append(": target=");
				if(bLocalReg) {
					buf.append("local ");
				}
				if(bThruReg) {
					buf.append("thru(").append(apTarget.toString()).append(") ");
				}
				if(bUpperReg) {
					buf.append("upper(").append(apUpperRegistrar.toString()).append(')');
				}
				log.println(buf.toString(), Registrar.loglevel, 16);
			}

			if(bThruReg | bUpperReg) {
				//check Max-Forwards if you chain register to upper
				int maxforward = packetReqClient.getMaxForwards();
				// A forwarded copy would leave with Max-Forwards 0 or less, so such requests are
				// answered with 483 here.
				if(maxforward == 0 || maxforward == 1) {
					//bad Max-Forwards
					log.println("register."+mid+": failed: send response=483: too many hops", Registrar.loglevel, 32);
					sendResponse(packetReqClient, 483, null, null, false);
					return false;
				}
			}

			//...authentication
			AuthPolicy policy = new AuthPolicy(env);

			if(bLocalReg) {
				//authenticate policy at local registration 
				String strLogQ = "register."+mid+": local: ";

				//modeAuth 1: always authenticate, 0: authenticate when the request matches the auth rules
				if(rulematch.modeAuth == 1
					|| ((rulematch.modeAuth == 0
						&& (((SIPsvListener)listener).auth).checkRequestMatched(packetReqClient, policy)))
				) {

					//authenticate existing subscriber
					int cntChallengeTry = 0;
					SIPpacket packetResChallenge = null;
					while(true) {
						//check Authorization
						String [] astrAuth = packetReqClient.header.getArray("Authorization");
						if(astrAuth != null) {
							//check Auth
							authresult = ((SIPsvListener)listener).auth.authorization(packetReqClient, astrAuth, policy);
							// 0 means authorized and 1 means a new challenge is needed. Any other
							// value is answered with 403 at once.
							if(authresult.result == 0) {
								//normal authorization
								break;	//continue
							}	else if(authresult.result != 1) {
								//irregular auth policy
								log.println(strLogQ+"failed: send response=403: auth policy irregularity ("+authresult.result+")", Registrar.loglevel, 32);
								sendResponse(packetReqClient, 403, null, null, false);
								return false;
							}
						}

						// The limit is checked after Authorization is evaluated, so valid
						// credentials on the last allowed retry are still accepted.
						if(cntChallengeTry >= maxTry) {
							//maximum retry counter is over 
							log.println(strLogQ+"failed: send response=403: challenge counter is overflow", Registrar.loglevel, 32);
							//send response
							sendResponse(packetReqClient, 403, null, null, false);
							return false;
						}

						//...request challenge
						packetResChallenge = composeResponsePacket(packetReqClient, 401, null, null);
						packetResChallenge.header.replace("WWW-Authenticate", ((SIPsvListener)listener).auth.generateAuthenticate(packetReqClient, policy));

						//debug
						if(Registrar.loglevel.Require(64)) {
							StringBuffer buf = new StringBuffer();
							buf.append(strLogQ).append("send: challenge: ").append(packetResChallenge.packetDump());
							log.println(buf.toString(), Registrar.loglevel, 64);
						}

						//send
						sendSipPacket(packetResChallenge, packetResChallenge.apResponsable, false);

						//recv re-request
						packetReqClient = receive(timeoutRecv, callidRequest, 0, packetReqClient.seqnum+1);
						if(packetReqClient == null) {
							//timeout receive
							log.println(strLogQ+"failed: timeout request from client", Registrar.loglevel, 32);
							return false;
						}

						if(Registrar.loglevel.Require(64)) {
							StringBuffer buf = new StringBuffer();
							buf.append(strLogQ).append("recv re-request: ").append(packetReqClient.packetDump());
							log.println(buf.toString(), Registrar.loglevel, 64);
						}

						//apply rulematch
						rulematch.setHeaders(packetReqClient);

						// If the process is ending, the re-request is answered with 503 instead of
						// being authenticated again.
						if(!isRunning()) {
							//process is ending
							log.println(strLogQ+"failed: send response=503: ending register process", Registrar.loglevel, 32);
							//send busy response
							sendResponse(packetReqClient, 503, null, null, false);
							return false;
						}

						//register request packet
						this.packetReqLast = packetReqClient;

						cntChallengeTry++;
					}

				}
			}

			//obtain subscriber
			username = Registrar.adjustUrl(SIPprotocol.getUri(sToHeader), true);

			//Obtain contact-record-url
			Record recReq = new Record();
			recReq.analyzePacket(packetReqClient);

			// An Expires of 0 removes the binding, so it is left unchanged rather than turned into
			// a refresh.
			if(recReq.expires != 0) {
				//not send expires=0 packet
				expiresAdjust = env.getInt("net.registrar.adjust.expires", REGISTER_EXPIRES_SAVER_ADJUST);
				if(expiresAdjust >= 0) {
					Record.setExpires(packetReqClient, null, expiresAdjust);
				}
			}

			//reset nonce
			((SIPsvListener)listener).auth.discardRealm("Authorization", policy.realm, packetReqLast.header);
			//reset nonce
			((SIPsvListener)listener).auth.discardRealm("Proxy-Authorization", policy.realm, packetReqLast.header);

			//register to thru target from top
			if(bThruReg) {
				String strLogQ = "register."+mid+": thru: ";
				if(!doRegisterUpperThru(strLogQ, apTarget, urlTarget, packetReqClient.request, sFromHeader, sToHeader, bThruUseOriginal, policy)) {
					return false;
				}
			}

			//register to upper registrar
			if(bUpperReg) {
				String strLogQ = "register."+mid+": upper: ";

				// The "sip:" prefix stripped from the configured URL is added back here.
				String strRequest = "REGISTER"+' '+"sip:"+strUpperRegistrar+' '+"SIP/2.0";
				//adjust To and From
				String strToDomain = SIPprotocol.getUri(sToHeader);	//previous to
				// The part of the To URI up to and including '@' is kept, and the rest is replaced
				// by the upper registrar. If there is no '@', idxAt is -1 and only the registrar
				// remains.
				int idxAt = strToDomain.indexOf('@');
				String strToNew = new StringBuffer().append(strToDomain.substring(0, idxAt+1)).append(strUpperRegistrar).toString();
				String nsFromHeader = SIPprotocol.replaceUriLine(sFromHeader, null, strToNew);
				String nsToHeader = SIPprotocol.replaceUriLine(sToHeader, null, strToNew);

				//send register
				if(!doRegisterUpperThru(strLogQ, apUpperRegistrar, "sip:"+strUpperRegistrar, strRequest, nsFromHeader, nsToHeader, bUpperUseOriginal, policy)) {
					return false;
				}
			}

			//check the result of register request to thru and upper target
			if((bThruReg | bUpperReg) && (cntOkThruUpper == 0)) {
				if(cntError > 0) {
					log.println("register."+mid+": upper/thru: failed: send response=403: all registers are failed", Registrar.loglevel, 32);
					sendResponse(packetReqLast, 403, null, null, false);
				} else {
					//all timeout
					log.println("register."+mid+": upper/thru: failed: all registers are timeout", Registrar.loglevel, 32);
				}
				return false;	//thru or upper registration failed
			} else {
				//store and response
				SIPpacket packetResponse = null;

				//...adjust expires just before response sending
				if((bUpperReg|bThruReg) && (expiresAdjust >= 0)) {
					//adjust Expires just before Response 200 is sent
					Record.setExpires(packetReqLast, recReq.urlOriginal, expiresAdjust);
				}

				if(bLocalReg) {
					//register to local registrar
					packetResponse = Registrar.update(packetReqLast, true);
					// A null result from Registrar.update is answered with 403. Any non-200 result
					// is sent to the client as it is.
					if(packetResponse == null) {
						//internal error
						log.println("register."+mid+": local: failed: send response=403: register error as no response", Registrar.loglevel, 32);
						//return register error
						sendResponse(packetReqLast, 403, null, null, false);
						return false;
					} else if(packetResponse.responsecode != 200) {
						//some register error ex. has wildcarded contact-record-url
						//debug
						if(Registrar.loglevel.Require(32)) {
							StringBuffer buf = new StringBuffer();
							buf.append("register.").append(mid).append(": local: failed: send response=").append(packetResponse.responsecode).append(": register error");
							log.println(buf.toString(), Registrar.loglevel, 32);
						}
						//send packet directly
						sendSipPacket(packetResponse, packetReqLast.apResponsable, false);
						return false;
					}
				} else {
					//compose "200 ok" only
					packetResponse = composeResponsePacket(packetReqLast, 200, urlContact, null);
				}

				//send response
				if(Registrar.loglevel.Require(64)) {
					log.println("register."+mid+": succeed: send: "+packetResponse.packetDump(), Registrar.loglevel, 64);
				}
				sendSipPacket(packetResponse, packetReqLast.apResponsable, false);

			}
		} catch (Exception e) {
			log.print(e, loglevel, 8);
			// Any exception after the request is parsed is answered with 500, and the method still
			// returns true.
			try {
				//...response 500
				log.println("register."+mid+": failed: send response=500: internal error", Registrar.loglevel, 32);
				sendResponse(packetReqLast, 500, null, null, false);
			} catch (Exception ee) {
			}
		}
		return true;
	}

	/**
	 * compose new REGISTER request to thru other SIP registrar
	 * 
	 * @param apTarget registrar to send to
	 * @param packet request from client
	 * @return new request packet
	 * @throws Exception
	 */
    SIPpacket composeAnotherRegister(AddrPort apTarget, SIPpacket packet, String strRequest, String sFromHeader, String sToHeader, boolean bUseOriginal) throws Exception {

		//create new packet
		SIPpacket packetNew = packet.duplicate();

		//set interface of outgoing
		AddrPort apLocal = Util.getLocalInterface(apTarget.inetaddr, listener);

		//replace request
		packetNew.putRequestLine(strRequest);

		//replace From and To
		packetNew.header.replace("From", sFromHeader);
		packetNew.header.replace("To", sToHeader);

		//replace Max-Forward
		int max_forward = packetNew.getMaxForwards();
		// A missing Max-Forwards (-1) becomes 70, and any other value is decremented, e.g. 5
		// becomes 4. doRegister has already answered 0 or 1 with 483, so a decremented value here
		// is at least 1.
		if(max_forward == -1) {
			max_forward = 70;
		} else {
			--max_forward;
		}
		packetNew.header.replace("Max-Forwards", String.valueOf(max_forward));

		//delete Via
		packetNew.header.remove("Via");
		//compute branch
		String sSent = packetNew.calcBranchID(AddressCommon.nameLocal);
		//append Via
		packetNew.header.add(0, "Via", SIPpacket.composeVia(apLocal, sSent));

		if(!bUseOriginal) {

			//replace contact
			String sTarget = packetNew.header.get("Contact");
			String sContactPath = "";
			if(sTarget != null) {
				//replace contact line only
				int idxPath = sTarget.indexOf(';');
				if(idxPath > 0) {
					//strip url-params
					sContactPath = sTarget.substring(idxPath);
					//extract exact url-param
					int idxEnd = sContactPath.indexOf('>');
					if(idxEnd > 0) {
						if(idxEnd == (sContactPath.length()-1)) {
							sContactPath = sContactPath.substring(0, idxEnd);
						} else {
							sContactPath = new StringBuffer().append(sContactPath.substring(0, idxEnd)).append(sContactPath.substring(idxEnd+1)).toString();
						}
					}
				}
			}
			StringBuffer buf = new StringBuffer();
			// username is set in doRegister before any call to this method.
			buf.append('<').append(username).append('@').append(apLocal.toString()).append('>').append(sContactPath);
			packetNew.header.replace("Contact", buf.toString());

		}

		//replace Call-ID
		packetNew.header.replace("Call-ID", new StringBuffer().append(Integer.toHexString(apTarget.toString().hashCode())).append('-').append(packetNew.header.get("Call-ID")).toString());

		//return
		return packetNew;
    }

	/**
	 * compose response to send challenge
	 * 
	 * @param packetReq
	 * @param packetResRemote
	 * @return
	 * @throws Exception
	 */
	SIPpacket composeChallengeResponse(SIPpacket packetReq, SIPpacket packetResRemote) throws Exception {
		//compose response
		SIPpacket packetRes = composeResponsePacket(packetReq, packetResRemote.responsecode, null, null);

		//copy WWW-Authenticate
		String [] astrAuth = packetResRemote.header.getArray("WWW-Authenticate");
		if(astrAuth != null) {
			// Every challenge header from the remote server replaces those on the composed
			// response.
			packetRes.header.remove("WWW-Authenticate");
			packetRes.header.add("WWW-Authenticate", astrAuth);
		}

		//copy Proxy-Authenticate
		astrAuth = packetResRemote.header.getArray("Proxy-Authenticate");
		if(astrAuth != null) {
			packetRes.header.remove("Proxy-Authenticate");
			packetRes.header.add("Proxy-Authenticate", astrAuth);
		}

		//return
		return packetRes;
	}

	/**
	 * register to a thru target or upper registrar, relaying challenges to the client
	 * 
	 * @return false when processing must stop
	 */
	boolean doRegisterUpperThru(String strLogQ, AddrPort apTarget, String urlTarget, String strRequest, String sFromHeader, String sToHeader, boolean bUseOriginal, AuthPolicy policy) throws Exception {
		int cntChallengeTry = 0;
		SIPpacket packetReqClient = this.packetReqLast;
		SIPpacket packetResChallenge = null;
		SIPpacket packetResRemote = null;
		while(isRunning()) {
			SIPpacket packetReq = composeAnotherRegister(apTarget, packetReqClient, strRequest, sFromHeader, sToHeader, bUseOriginal);
			// On the first try with relayed credentials, the CSeq is lowered by one. The retry
			// that carries the relayed Authorization then goes out with the client's own CSeq, one
			// higher than the first try on the same Call-ID.
			if(cntChallengeTry == 0 && bAuthRelay && authresult != null) {
				//set cseq of authorized request
				packetReq.putCSeq(packetReq.seqnum-1, "REGISTER");
			}

			//debug
			if(Registrar.loglevel.Require(64)) {
				StringBuffer buf = new StringBuffer();
				buf.append(strLogQ).append("send to server: ").append(packetReq.packetDump());
				log.println(buf.toString(), Registrar.loglevel, 64);
			}

			//hold seqnum
			seqExpect = packetReq.seqnum;

			//register callback
			String callid = packetReq.header.get("Call-ID");
			// The Call-ID is entered into tblSession so that responses carrying it are routed to
			// this thread. It is removed once the wait has ended, by a final response, a timeout
			// or an error.
			listener.tblSession.put(callid, this);

			try {
				//send request
				sendSipPacket(packetReq, apTarget, true);

				//receive final response
				do {
					packetResRemote = receive(timeoutRecv, callid, 1, seqExpect);
				} while((packetResRemote != null) && (packetResRemote.responsecode < 200));

				//unhold seqnum
				seqExpect = -1;
			} finally {
				//clear callback
				listener.tblSession.remove(callid);
			}

			if(packetResRemote == null) {
				//failed timeout
				log.println(new StringBuffer().append(strLogQ).append("failed: timeout res from server").toString(), Registrar.loglevel, 32);
				// If bErrorExit is false, a timeout returns true without counting an error, so the
				// remaining targets are still tried.
				if(bErrorExit) {
					return false;
				} else {
					return true;
				}
			}

			//debug
			if(Registrar.loglevel.Require(64)) {
				StringBuffer buf = new StringBuffer();
				buf.append(strLogQ).append("recv res from server: ").append(packetResRemote.packetDump());
				log.println(buf.toString(), Registrar.loglevel, 64);
			}

			//check Response Code
			if(Registrar.loglevel.Require(32)) {
				StringBuffer buf = new StringBuffer();
				buf.append(strLogQ).append("recv res=").append(packetResRemote.responsecode).append(" from server");
				log.println(buf.toString(), Registrar.loglevel, 32);
			}

			if(packetResRemote.responsecode == 200) {
				//register succeed
				cntOkThruUpper++;

				//check expires
				Record recResContact = new Record();
				//obtain contact-record-url
				recResContact.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri(packetReq.header.get("Contact")));
				recResContact.analyzePacket(packetResRemote);
				// expiresAdjust keeps the smallest Expires granted. Starting from -1, a 200 with
				// 3600 sets it to 3600, and a later 200 with 1800 lowers it to 1800. doRegister
				// writes this value into the client's request before storing it and answering.
				if(recResContact.expires >= 0 && (expiresAdjust < 0 || expiresAdjust > recResContact.expires)) {
					expiresAdjust = recResContact.expires;
				}
				return true;
			} else if(packetResRemote.responsecode == 401 || packetResRemote.responsecode == 407) {
				///receive authentication challenge
				//check max-count
				if(cntChallengeTry >= maxTry) {
					//maximum retry counter is over
					if(bErrorExit) {
						log.println(new StringBuffer().append(strLogQ).append("failed: send response=403: challenge counter is overflow").toString(), Registrar.loglevel, 32);
						//send response
						sendResponse(packetReqLast, 403, null, null, false);
						return false;
					} else {
						return true;
					}
				}
				// Stored credentials are relayed only once, on the first challenge. A second
				// challenge is passed on to the client.
				if(cntChallengeTry == 0 && bAuthRelay && authresult != null) {
					//relay auth-info
					if(Registrar.loglevel.Require(32)) {
						log.println(new StringBuffer().append(strLogQ).append("relay auth-info: username=").append(authresult.param.username).toString(), Registrar.loglevel, 32);
					}
					String header = packetResRemote.header.get("WWW-Authenticate");
					if(header == null) {
						header = packetResRemote.header.get("Proxy-Authenticate");
					}
					if(header != null) {
						AuthParam param = AuthParam.getInstance(header);
						if(param != null) {
							//calc md5
							param.response = AuthCommon.calcResponse(param, "MD5", "REGISTER", authresult.param.username, authresult.password, urlTarget);
							//relay auth-info
							if(packetResRemote.responsecode == 401) {
								// packetReqClient is still the same object as packetReqLast here,
								// so the credentials written into it reach the next request built
								// by composeAnotherRegister.
								packetReqLast.header.replace("Authorization", param.toString());
							} else {
								packetReqLast.header.replace("Proxy-Authorization", param.toString());
							}
							// continue skips the counter increment at the end of the loop, so the
							// counter is raised here.
							cntChallengeTry++;
							continue;
						}
					}
				}
				////pass authentication to UA
				packetResChallenge = composeChallengeResponse(packetReqLast, packetResRemote);

				//debug
				if(Registrar.loglevel.Require(64)) {
					StringBuffer buf = new StringBuffer();
					buf.append(strLogQ).append("send: challenge: ").append(packetResChallenge.packetDump());
					log.println(buf.toString(), Registrar.loglevel, 64);
				}

				//send challenge
				sendSipPacket(packetResChallenge, packetReqLast.apResponsable, false);

				//receive re-request with authentication
				packetReqClient = receive(timeoutRecv, callidRequest, 0, packetReqLast.seqnum+1);
				if(packetReqClient == null) {
					//timeout receive
					log.println(new StringBuffer().append(strLogQ).append("failed: timeout request from client").toString(), Registrar.loglevel, 32);
					return false;
				}
				//send trying
				sendResponse(packetReqClient, 100, null, null, false);

				//received re-request
				if(Registrar.loglevel.Require(64)) {
					StringBuffer buf = new StringBuffer();
					buf.append(strLogQ).append("recv re-request: ").append(packetReqClient.packetDump());
					log.println(buf.toString(), Registrar.loglevel, 64);
				}

				//find contact
				Record recReq = new Record();
				recReq.analyzePacket(packetReqClient);
				//adjust contact
				if(recReq.expires != 0) {
					//not send expires=0 packet
					if(expiresAdjust >= 0) {
						Record.setExpires(packetReqClient, null, expiresAdjust);
					}
				}

				//apply rulematch with this header
				rulematch.setHeaders(packetReqClient);

				//register request packet
				packetReqLast = packetReqClient;

				//reset nonce
				((SIPsvListener)listener).auth.discardRealm("Authorization", policy.realm, packetReqLast.header);
				//reset nonce
				((SIPsvListener)listener).auth.discardRealm("Proxy-Authorization", policy.realm, packetReqLast.header);

			} else {
				//other error
				cntError++;
				if(bErrorExit) {
					if(Registrar.loglevel.Require(32)) {
						StringBuffer buf = new StringBuffer();
						buf.append(strLogQ).append("failed: send response=").append(packetResRemote.responsecode).append(": error");
						log.println(buf.toString(), Registrar.loglevel, 32);
					}
					//pass response code to client
					sendResponse(packetReqLast, packetResRemote.responsecode, null, null, false);
					return false;
				} else {
					return true;
				}
			}

			//fall through
			cntChallengeTry++;

			//...end of loop
		}
		//not running
		log.println(new StringBuffer().append(strLogQ).append("failed: send response=503: ending register process").toString(), Registrar.loglevel, 32);
		//send busy response
		sendResponse(packetReqLast, 503, null, null, false);
		return false;
	}

	/**
	 * resend pending packet
	 * 
	 * @exception Exception
	 */
	public void resend() throws Exception {
		if(resendPacket == null) {
			//nothing to resend
			return;
		}
	
		long curTime = System.currentTimeMillis();
		if(curTime >= resendNextTime) {
			// After 10 retransmissions the packet is given up and the message handler is told
			// instead.
			if(resendCounter < 10) {
				++resendCounter;
				socket.send(resendPacket);

				resendLastTime = curTime;
				// The retransmit interval doubles from T1 = 500 ms and is capped at 2^3. After the
				// 1st send the wait is 1000 ms, after the 2nd 2000 ms, and from the 3rd on 4000
				// ms.
				int pos = resendCounter<3 ? resendCounter : 3;

				//SIP RFC
				resendNextTime = resendLastTime + (long)(500.0 * Math.pow(2, pos));	//T1 * 2^pos

			} else {
				//Over 10 times retransmission
				DatagramPacket dpacket = resendPacket;
				// The pending packet is cleared before the handler runs, so a later resend() call
				// returns early and does not send it again.
				clearResendable();

				//call message handler
				messageHandler(this, 1000L, dpacket);
			}
		}
	}

	/**
	 * check threadblock by SIP response packet
	 * 
	 * @param packet
	 * @return
	 */
	public boolean checkClearResendable(SIPpacket packet) {
		// A response matches only if its CSeq equals seqExpect, which doRegisterUpperThru sets
		// just before forwarding a REGISTER and resets to -1 once the final response has arrived.
		return (packet.sign == 1 && packet.seqnum == seqExpect);
	}

}
