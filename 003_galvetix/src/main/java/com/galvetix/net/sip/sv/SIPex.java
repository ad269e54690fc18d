/*
 * Relays SIP dialogs between two clients, one thread per SIPex, with one SessionStat per Call-ID
 * kept in tblSStat. runImple waits for packets using the nearest session deadline. It works out
 * which side a packet came from, rewrites Via, Route, Record-Route, Contact, From, To, the request
 * URI and SDP bodies, records pending transactions, and forwards the packet over the socket.
 * Per-side ClientStat objects are linked through other and svside; their tblWaitResponse tables
 * and responseWaitACK values let requests, responses and ACKs the proxy makes itself be matched
 * with those it forwards. Optional per-media RTPex relays get their targets from the rewritten
 * SDP, and timeouts or disconnects end sessions with error responses. init must run before
 * addSession, because the session table is created there.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.SessionRejectException;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

public class SIPex extends SIPsession
{
	/**
	 * Sessions keyed by Call-ID string. addSession fills it, and runImple looks each received
	 * packet up by its Call-ID header and drops packets that have no entry.
	 */
	public HashMap tblSStat				= null;
	/**
	 * Counts every session ever added and is never decremented; close logs it as total-session.
	 */
	public int cntSStat					= 0;

	/**
	 * Direction patterns set in runImple from the From header. SRC_DST_REQ is a request from the
	 * source side, and DST_SRC_RES is a response from the destination side. The value is also
	 * appended to generated branch IDs.
	 */
	static public final int DIRPAT_SRC_DST_REQ			= 1;
	static public final int DIRPAT_DST_SRC_RES			= 2;
	static public final int DIRPAT_DST_SRC_REQ			= 3;
	static public final int DIRPAT_SRC_DST_RES			= 4;

	/**
	 * Fallback initial capacity for tblSStat when net.sip.ex.session.max is not configured.
	 */
	static public final int MAX_SESSION_THREAD				= 1;

	/**
	 * Assigns the loggers and session table, opens the socket and allocates tblSStat. Any failure
	 * is logged at level 8 if logging is already set up, then rethrown to the caller.
	 */
	public void init(DatagramSocket socket,
					 Envrnmt env,
					 Logging log,
					 Logging logSession,
					 SIPthreadTable tblSession) throws Exception
	{
		try {
			this.log = log;
			this.logSession = logSession;
			this.tblSession = tblSession;
			// Console level defaults to 0 and file level to 10 when the keys are missing.
			this.loglevel = new LogLevel(env.getInt("net.sip.loglevel.console", 0),
										 env.getInt("net.sip.loglevel.file", 10));

			if (this.loglevel.Require(1)) {
				StringBuffer sb = new StringBuffer();
				
				sb.append("sipex.");
				sb.append(this.sid);
				sb.append(": start\n");
				this.log.println(sb.toString(), loglevel, 1);
			}

			openSocket(socket);

			// Runs the relay thread at minimum priority.
			this.setPriority(Thread.MIN_PRIORITY);

			tblSStat = new HashMap(env.getInt("net.sip.ex.session.max", MAX_SESSION_THREAD));
		}  catch (Exception e) {
			// log or loglevel may still be null if the failure happened before or while they were
			// assigned, so the exception is only printed when both exist.
			if (log != null && loglevel != null)
				log.print(e, loglevel, 8);
			throw e;
		}
	}

	/**
	 * Registers a new session under callid, logs it, then prepares RTP tables and enters phase 0.
	 * SessionRejectException is passed up without logging, and every other exception is logged at
	 * level 8 before being rethrown.
	 */
	public void addSession(SIPpacket packet, String callid, RuleMatch rulematch, Envrnmt env) throws Exception
	{
		try {
			SessionStat ssStat;

			ssStat = new SessionStat(this, packet, callid, rulematch, env, this.log, this.loglevel);
			// The session takes this relay's sid, so session log lines and relay log lines share
			// one identifier.
			ssStat.sid = this.sid;
			tblSStat.put(callid, ssStat);
			this.cntSStat++;

			if (loglevel.Require(1)) {
				StringBuffer sb = new StringBuffer();
				
				sb.append("session.");
				sb.append(ssStat.sid);
				sb.append(": start: from=<");
				sb.append(rulematch.srcFrom);
				sb.append("> to=<");
				sb.append(rulematch.dstTo);
				sb.append(">\n");
				this.log.println(sb.toString(), loglevel, 1);
			}

			if (loglevel.Require(64)) {
				StringBuffer sb = new StringBuffer();
				
				sb.append("session.");
				sb.append(ssStat.sid);
				sb.append(": information:\n    starttime     = ");
				sb.append(new Date(System.currentTimeMillis()));
				sb.append("\n    plugin        = ");
				sb.append(ssStat.ssplg.getClass().getName());
				sb.append("\n    request       = ");
				sb.append(packet.request);
				
				this.log.println(sb.toString(), loglevel, 64);
				this.log.println(rulematch.toString(), loglevel, 64);
			}

			// RTP tables must exist before any SDP is processed, because replaceSDP relays media
			// only when tblRtpex is non-null. changePhase to 0 has an effect only if the stored
			// phase is still below 0.
			createRTPsessions(ssStat);
			changePhase(ssStat, 0);
		} catch (SessionRejectException sre) {
			throw sre;
		} catch (Exception e) {
			this.log.print(e, loglevel, 8);
			throw e;
		}
	}

	/**
	 * Ends one session: unregisters its Call-ID, logs a summary, closes the SessionStat and then
	 * its RTP relay tables. A null argument does nothing.
	 */
	public void closeSession(SessionStat ssStat)
	{
		if (ssStat == null)
			return;
		removeCallid(ssStat.callid);

		if (this.loglevel.Require(1)) {
			try {
				StringBuffer sb = new StringBuffer();
			
				sb.append("session.");
				sb.append(ssStat.sid);
				sb.append(": close:");
				if (ssStat.ssph != null) {
					sb.append(" result=");
					sb.append(ssStat.ssph.getResultPhrase());
					if (ssStat.ssph.error > 0) {
						sb.append(" error=");
						sb.append(ssStat.ssph.error);
					}

					try {
						// Talk length is reported only for invite-type plugins whose phase 5 has a
						// recorded time. Any throwable while computing it is swallowed so the
						// close line is still written.
						if (ssStat.ssplg instanceof InviteSession && ssStat.ssph.timePhase[5] > 0) {
							sb.append(" talk-len=");
							sb.append(StrDate.timeLength(((InviteSession)ssStat.ssplg).getTalkLength()));
						}
					} catch (Throwable t) {
					}

					sb.append(" total-pkt=");
					sb.append(ssStat.cntPacket);
				}
				sb.append(" at ");
				sb.append(new Date(System.currentTimeMillis()));
				sb.append('\n');
				this.log.println(sb.toString(), this.loglevel, 1);
			} catch (Exception e)  {
				this.log.println(e, loglevel, 1);
			}
		}
		ssStat.close();
		closeRTPsessions(ssStat);
	}
	/**
	 * Close for SIPex
	 */
	public void close()
	{
		// Closes each session in the table, then logs the lifetime count. Throwables are logged,
		// and super.close runs afterward in every case.
		try {
			if (tblSStat != null)  {
				Iterator it = tblSStat.values().iterator();
				
				while (it.hasNext()) {
					SessionStat ssStat;
	
					ssStat = (SessionStat)it.next();
					closeSession(ssStat);
				}
			}
			if (this.loglevel.Require(1)) {
				StringBuffer sb = new StringBuffer();
				
				sb.append("sipex.");
				sb.append(this.sid);
				sb.append(": close: total-session=");
				sb.append(this.cntSStat);
				sb.append('\n');
				this.log.println(sb.toString(), loglevel, 1);
			}
		} catch (Throwable t) {
			this.log.print(t, this.loglevel, 8);
		}	
		super.close();
	}
	/**
	 * This is an event listener for RTPex objects.
	 * 
	 */
	public void messageHandler(Object obj, long msgCode, Object msgObj)
	{
		// Acts only while running. A message code of 2000 from an audio RTPex means that relay
		// reported; when the audio relays on both sides are absent or their session timers are at
		// or below 0, the whole relay is taken to the deathbed.
		if (this.isRunning()) {
			if (msgCode == 2000L && msgObj instanceof RTPex) {
				RTPex rtpex = (RTPex)msgObj;
				
				if (rtpex.mediaStat != null && rtpex.mediaStat.medianame.equals("audio")) {
					RTPex rtpexSrc, rtpexDst;
					SessionStat ssStat;
					
					// The RTPex parent is the SessionStat passed to rtpex.init in replaceSDP, so
					// the cast recovers its session.
					ssStat = (SessionStat)rtpex.parent;
					rtpexSrc = (RTPex)ssStat.csSrc.tblRtpex.get("audio");
					rtpexDst = (RTPex)ssStat.csDst.tblRtpex.get("audio");
					if ((rtpexSrc == null || rtpexSrc.getSessionTimeOutTimer() <= 0)
					&& (rtpexDst == null || rtpexDst.getSessionTimeOutTimer() <= 0)) {
						toOnDeathbed();
					}
				}
			}
		}
		// The event is always passed on to the superclass handler, whether or not it was acted on
		// here.
		super.messageHandler(obj, msgCode, msgObj);
	}
	/**
	 * @throws Exception
	 */
	private void createRTPsessions(SessionStat ssStat) throws Exception
	{
		// Relay tables are created only for INVITE-initiated sessions and never when modeRTPrelay
		// is 2. Any one of NAT mode 1, relay mode 1 or the net.rtp.relay flag enables them, and
		// both sides always get a table together.
		if (ssStat.packetInitial.hashrequest == SIPheader.REQ_INVITE
		&&  ssStat.rulematch.modeRTPrelay != 2) {
			if (ssStat.rulematch.modeNAT == 1
			||  ssStat.rulematch.modeRTPrelay == 1
			||  ssStat.env.getFlag("net.rtp.relay", false)) {
				ssStat.csSrc.tblRtpex = new RTPexTable();
				ssStat.csDst.tblRtpex = new RTPexTable();
			}
		}
	}

	private void closeRTPsessions(SessionStat ssStat)
	{
		// Either table may be null when relaying was not enabled, so each is checked separately.
		if (ssStat.csSrc.tblRtpex != null)
			ssStat.csSrc.tblRtpex.close();
		if (ssStat.csDst.tblRtpex != null)
			ssStat.csDst.tblRtpex.close();
	}
	/**
	 * @param ssStat
	 * @param packet
	 * @param name
	 * @param newUri
	 * @param newName
	 * @param direction
	 */
	private void replaceHeader(SessionStat ssStat, SIPpacket packet, String name, String newUri, String newName, int direction)
	{
		// Rewrites the URI of header name to newUri, optionally with display name newName, and
		// writes it back only if some rule chose to replace it. If the header is missing, nothing
		// happens.
		String oldval;

		oldval = packet.header.get(name);
		if (oldval != null)  {
			boolean bReplace;

			bReplace = false;
			// modeReplaceURL 1 always replaces. Mode 0 replaces only in NAT mode 1 when the source
			// interface is private and the destination interface is global.
			if (ssStat.rulematch.modeReplaceURL == 1) {
				oldval = SIPprotocol.replaceUriLine(oldval, newName, newUri);
				bReplace = true;
			} else if (ssStat.rulematch.modeReplaceURL == 0) {	
				if (ssStat.rulematch.modeNAT == 1) {
					if(!ssStat.rulematch.apIFSrc.isGlobalAddress() &&  ssStat.rulematch.apIFDst.isGlobalAddress()) {
						// For packets coming from the destination side, the header is replaced
						// when newUri does not parse to a global address. For source-side packets,
						// the test is made on the existing header value instead. A parse failure
						// counts as not global.
						if (direction != DIRPAT_SRC_DST_REQ && direction != DIRPAT_SRC_DST_RES) {
							AddrPort ap = null;

							try {
								ap = SIPaddrPort.toAddrPort(newUri);
							} catch(Exception e) {
							}
							if (ap == null || ap.isGlobalAddress() == false) {
								oldval = SIPprotocol.replaceUriLine(oldval, newName, newUri);
								bReplace = true;
							}
						} else {
							AddrPort ap = null;

							try {
								ap = SIPaddrPort.toAddrPort(oldval);
							} catch(Exception e) {
							}
							if (ap == null || ap.isGlobalAddress() == false) {
								oldval = SIPprotocol.replaceUriLine(oldval, newName, newUri);
								bReplace = true;
							}
						}
					}
				}
			}
			if (direction != DIRPAT_SRC_DST_REQ && direction != DIRPAT_SRC_DST_RES) {
				if (bReplace == false && (newUri.indexOf("127.0.0.1") > 0 || newUri.indexOf("localhost") > 0)) {
					oldval = SIPprotocol.replaceUriLine(oldval, newName, newUri);
					bReplace = true;
				}
			} else {
				String uri;
				int offset;
				
				// For source-side packets, a loopback host in the current URI is swapped for the
				// destination interface, and everything after the host is dropped. For example,
				// sip:alice@localhost:5060 has offset 10, so it becomes sip:alice@ followed by
				// csDst.strIFap.
				uri = SIPprotocol.getUri(oldval);
				offset = uri.indexOf("127.0.0.1");
				if (offset > 0 || (offset = uri.indexOf("localhost")) > 0) {
					oldval = SIPprotocol.replaceUriLine(oldval, newName, uri.substring(0, offset) + ssStat.csDst.strIFap);
					bReplace = true;
				}
			}

			if (bReplace)
				packet.header.replace(name, oldval);
		}
	}
	/**
	 * @param ssStat
	 * @param cliSide
	 * @param packet
	 */
	private void replaceContact(SessionStat ssStat, ClientStat cliSide, SIPpacket packet)
	{
		// Replaces the Contact URI with a registrar alias or with the other side's public address.
		// The result is cached per side in uriContact and uriReplacedContact, so it is only
		// recomputed when the Contact URI changes. Exceptions are logged and leave the header
		// untouched.
		String value;

		value = packet.header.get("Contact");
		if (value != null) {
			try {
				String uri;

				uri = SIPprotocol.getUri(value);
				{
					SIPaddrPort apContact = null;
					
					// A new Contact URI resets the cache. The registrar is consulted when
					// replacement is forced, or in NAT mode when the contact is private but the
					// packet goes to a global destination.
					if (cliSide.uriContact == null || !cliSide.uriContact.equals(uri))  {
						RegisteredRecord regrecord;
						
						cliSide.uriContact = uri;
						apContact = SIPaddrPort.toAddrPort(value);
						if (ssStat.flagRepContact
						||  (ssStat.flagRepContactNAT &&
							 !apContact.isGlobalAddress() && cliSide.apPacketDst.isGlobalAddress())) {

							regrecord = Registrar.lookupByContact(uri);
							if (regrecord != null) {
								// A registration marked awake flags this side as behind NAT, which
								// later makes replaceSDP force RTP relaying.
								if (regrecord.bAwake == true)
									cliSide.bInNAT = true;
								// An alias that already holds a user part is used as is. Otherwise
								// the other side's interface address and port are appended after
								// an @.
								if (regrecord.urlAlias.indexOf('@') > 0) {
									cliSide.uriReplacedContact = regrecord.urlAlias;
								} else {
									cliSide.uriReplacedContact = regrecord.urlAlias + '@' + cliSide.other.strIFap;
								}
							} else {
								cliSide.uriReplacedContact = null;
							}
						}
					}
					// Fallback when no alias applies and the other side faces a global network: a
					// private Contact that belongs to this host is rewritten to the other
					// interface's address, keeping the user part and port. For example,
					// sip:bob@P:5070 becomes sip:bob@X:5070, where X is other.strIFadr.
					if (cliSide.uriReplacedContact == null &&
						cliSide.other.apIF.isGlobalAddress() == true) {

						if (apContact == null)
							apContact= SIPaddrPort.toAddrPort(value);
						if (apContact.isGlobalAddress() == false
						&& isLocalHost(apContact.inetaddr, cliSide) == true) {
							StringBuffer sb;
							int offset;
							
							sb = new StringBuffer();
							offset = uri.indexOf('@');
							if (offset < 0)
								sb.append("sip:");
							else
								sb.append(uri.substring(0, offset + 1));
							sb.append(cliSide.other.strIFadr);
							sb.append(':');
							sb.append(apContact.port);
							cliSide.uriReplacedContact = sb.toString();
						}
					}
	
					if (cliSide.uriReplacedContact != null) {
						value = SIPprotocol.replaceUriLine(value, null, cliSide.uriReplacedContact);
						packet.header.replace("Contact", value);
					}
				}
			} catch (Exception e) {
				this.log.print(e, loglevel, 8);
			}
		}
	}
	/**
	 * @param cliSide
	 * @param packet
	 */
	private void replaceRecordRoute(ClientStat cliSide, SIPpacket packet)
	{
		// Rewrites Record-Route entries that name this proxy on the arriving side so that they
		// name the other side's interface. Only entries whose name field equals the lowercase
		// record-route are examined, and each parse failure is logged and skipped.
		SIPheadVal sval;
		Enumeration enu;
		String pattern;

		sval = null;
		enu = packet.header.elements();
		pattern = "record-route";
		while(enu.hasMoreElements())  {
			sval = (SIPheadVal)enu.nextElement();
			if (sval != null && pattern.equals(sval.name)) {
				try {
					SIPaddrPort apRecord = SIPaddrPort.toAddrPort(sval.val);

					// Entries that already name the other interface are left alone. Otherwise, one
					// matching this side's interface or any local address is rewritten.
					if (!cliSide.other.apIF.equals(apRecord) && (cliSide.apIF.equals(apRecord) || Util.isLocalHost(apRecord, this))) {
						sval.val = SIPprotocol.replaceUriLine(sval.val, null, "sip:" + cliSide.other.strIFap);
					}
				} catch (Exception e) {
					this.log.print(e, loglevel, 8);
				}
			}
		}
	}
	/**
     * @param packet
     * @param ssStat
     * @param cliSide
     * @throws Exception
	 */
	private void replaceSDP(SIPpacket packet, SessionStat ssStat, ClientStat cliSide) throws Exception
	{
		// Rewrites an SDP body in place. With relaying or forced NAT it changes the o and c
		// addresses, sets up RTPex relays and their targets, and handles alt attributes. For
		// requests it also applies configured payload-type lists.
		Sdp sdp;
		HashMap tbl;
		SdpDescription descMedia;
		String val;
	
		sdp = (Sdp)packet.content;
		if (cliSide.tblRtpex != null || ssStat.flagNATforce) {
			InetAddress inaddr;
			SdpDescription descSession;
			boolean bOnHold;
	
			bOnHold = false;
			inaddr = null;
			// The session-level o line ends in an address. That address is rewritten to the other
			// interface when relaying, or to whatever detectBestAddr4RTP chooses otherwise.
			descSession = sdp.takeSessionDesc();
			if (descSession != null) {
				val = descSession.getValue("o");
				if (val != null) {
					int idx;

					idx = val.lastIndexOf(' ');
					if (idx > 0) {
						inaddr = InetAddress.getByName(val.substring(idx + 1));
						if (cliSide.tblRtpex != null) {
							val = val.substring(0, idx + 1) + cliSide.other.strIFadr;
							descSession.replaceValue("o", val);
						} else  {
							InetAddress iaddr;
	
							iaddr = detectBestAddr4RTP(ssStat, cliSide, packet.apRemote, inaddr);
							if (iaddr != null) {
								val = val.substring(0, idx + 1) + iaddr.getHostAddress();
								descSession.replaceValue("o", val);
							}
						}
					}
				}
				if (descSession.getValue("c") != null) {
					inaddr = replaceSDPConnectInfo(descSession, ssStat, cliSide, packet);
					bOnHold = (inaddr == null);
				}
		
				tbl = sdp.takeMediaDesc();
				if (tbl != null) {
					Iterator it;

					it = tbl.values().iterator();
					while (it.hasNext()) {
						descMedia = (SdpDescription)it.next();
						InetAddress iaddr;
						boolean bRelay = false;
	
						// Each media description starts from the session-level address and may
						// override it with its own c line.
						iaddr = inaddr;
						if (descMedia.getValue("c") != null) {
							iaddr = replaceSDPConnectInfo(descMedia, ssStat, cliSide, packet);
							bOnHold = (iaddr == null);
						}
						if (cliSide.tblRtpex != null) {
							int rtpport;
							int idx;
		
							val = descMedia.getValue("m");
							// Only RTP/AVP media are relayed. The RTPex for a media name is
							// created once per side and reused for later SDP bodies, such as
							// re-INVITEs.
							if (val != null && val.indexOf("RTP/AVP") > 0) {
								RTPex rtpex;
								RTPex rtpexOther;
		
								rtpport = 0;
								rtpex = (RTPex)cliSide.tblRtpex.get(descMedia.medianame);
								if (rtpex == null)  {
									rtpex = new RTPex();
									rtpex.init(ssStat, ssStat.env, this.log, descMedia.medianame);
									rtpex.addListener(this);
									// A new relay is paired both ways with the other side's relay
									// of the same media, if one exists, so that each forwards to
									// the other. The other side's table is non-null because
									// createRTPsessions creates both tables together.
									rtpexOther = (RTPex)cliSide.other.tblRtpex.get(descMedia.medianame);
									if (rtpexOther != null) {
										rtpex.setSender(rtpexOther);
										rtpexOther.setSender(rtpex);
									}
									rtpex.start();
									cliSide.tblRtpex.put(descMedia.medianame, rtpex);
								}
								// The port is the second field of the m line. For "audio 49170
								// RTP/AVP 0" the field runs from index 6 to 11. Port 0 marks hold;
								// any other port is replaced with the relay's local port.
								idx = val.indexOf(' ');
								if (idx > 0) {
									++idx;
									int idx2;
									
									idx2 = val.indexOf(' ', idx);
									if (idx2 > 0) {
										rtpport = Integer.parseInt(val.substring(idx, idx2));
										if (rtpport == 0) {
											bOnHold = true;
										} else {
											val = val.substring(0, idx) + rtpex.getLocalPort() + val.substring(idx2);
											descMedia.replaceValue("m", val);
										}
									}
								}
								// When alt attributes are in use, the last two fields give the
								// media address and port, which override the target. The attribute
								// is then deleted or rewritten to point at the other interface and
								// the relay port.
								if (ssStat.flagUseAltAttrib) {
									val = descMedia.getValue("a=alt");
									if (val != null) {
										idx = val.lastIndexOf(' ');
										if (idx > 0) {
											int idx2;
											
											idx2 = val.lastIndexOf(' ', idx - 1);
											if (idx2 > 0) {
												// the last two fields are the address and the port
												rtpport = Integer.parseInt(val.substring(idx + 1));
												iaddr = InetAddress.getByName(val.substring(idx2 + 1, idx));
												if (ssStat.flagDelAltAttrib) {
													descMedia.removeValue("a=alt");
												} else {
													val = val.substring(0, idx2 + 1) + cliSide.other.strIFadr + " " + rtpex.getLocalPort();
													descMedia.replaceValue("a=alt", val); 
												}
											}
										}
									}
								} else if (ssStat.flagDelAltAttrib) {
									descMedia.removeValue("a=alt");
								}
								// Picks the real RTP target. A global non-local sender announcing
								// a private address, or a private sender announcing a local global
								// one, is reached at its packet source address with relaying on.
								// When both sender and target are local, the source address is
								// used but the relay flag is left unchanged.
								if (iaddr != null) {
									boolean flagLocalTarget;
									boolean flagLocalSender;
									boolean flagGlobalTarget;
									boolean flagGlobalSender;

									flagGlobalTarget = AddressCommon.isGlobalAddress(iaddr);
									flagLocalTarget = isLocalHost(iaddr, cliSide);
									flagGlobalSender = packet.apRemote.isGlobalAddress();
									flagLocalSender = isLocalHost(packet.apRemote.inetaddr, cliSide);

									if (flagGlobalSender && !flagLocalSender && !flagGlobalTarget) {
										iaddr = packet.apRemote.inetaddr;
										bRelay = true;
									} else if (!flagGlobalSender && flagGlobalTarget && flagLocalTarget) {
										iaddr = packet.apRemote.inetaddr;
										bRelay = true;
									} else if (flagLocalSender && flagLocalTarget) {
										iaddr = packet.apRemote.inetaddr;
									}

									// A side flagged by the registrar as behind NAT, or a packet
									// that came from behind NAT, always forces relaying.
									if (cliSide.bInNAT || packet.bFromBehindNAT) {
										bRelay = true;
									}
									// The target is reset only for a non-zero port that differs
									// from the current target address or port, so repeated
									// identical SDP keeps the existing relay target.
									if (rtpport > 0 && (rtpex.apTarget == null || rtpport != rtpex.apTarget.port || !iaddr.equals(rtpex.apTarget.inetaddr))) {
										rtpex.setTarget(new AddrPort(iaddr, rtpport), bRelay);
									}
								}
								rtpex.bOnHold = bOnHold;
							}
						}
					}
				}
			}
		}

		// Only request SDP gets the configured payload list. For example,
		// net.rtp.audio.payloadtype "0 8" turns "audio 5004 RTP/AVP 0 8 101" into "audio 5004
		// RTP/AVP 0 8". The offset idx plus 8 skips RTP/AVP and the space after it.
		if (packet.sign == 0) {
			tbl = sdp.takeMediaDesc();
			if (tbl != null) {
				Iterator it;
				int idx;
			
				it = tbl.values().iterator();
				while (it.hasNext()) {
					descMedia = (SdpDescription)it.next();  
					val = ssStat.env.getStr("net.rtp." + descMedia.medianame + ".payloadtype");
					if (val != null && (val = val.trim()).length() > 0) {
						String val2;
						String[] arr;
						int cnt;
						
						val2 = descMedia.getValue("m");
						if (val2 != null) {
							idx = val2.indexOf("RTP/AVP");
							if (idx > 0) {
								descMedia.replaceValue("m", val2.substring(0, idx + 8) + val);
							}
						}

						arr = val.split(" ");
						for (cnt = 0; cnt < arr.length; ++cnt) {
							// Adds an a=rtpmap line for each configured payload that lacks one,
							// using the known name for its number. Non-numeric entries, or numbers
							// without a known name, are skipped silently.
							val2 = "a=rtpmap:" + arr[cnt] + " ";

							if (descMedia.getValue(val2) == null) {
								try {
									val2 = PayloadTypes.getPayloadTypeName(Integer.parseInt(arr[cnt]));
									if (val2 != null) {
										descMedia.addValue("a", "a=rtpmap:" + arr[cnt] + " " + val2);
									}
								} catch(Exception e) {
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * @param desc
	 * @param ssStat
	 * @param cliSide
	 * @param packet
	 * @return
	 * @throws Exception
	 */
	InetAddress replaceSDPConnectInfo(SdpDescription desc, SessionStat ssStat, ClientStat cliSide, SIPpacket packet) throws Exception
	{
		InetAddress iaddr;
		String val;
		
		iaddr = null;
		val = desc.getValue("c");
		if (val != null) {
			int idx;

			idx = val.lastIndexOf(' ');
			if (idx > 0) {
				String val2;
				String val3;
				int idx2;
				
				val2 = val.substring(idx + 1);
				val3 = "";
				idx2 = val2.indexOf('/');
				if (idx2 > 0) {
					val3 = val2.substring(idx2);
					val2 =  val2.substring(0, idx2);
				}
				if (val2.equals("0.0.0.0") == false) {
					iaddr = InetAddress.getByName(val2);
					// With relaying, the address always becomes the other side's interface.
					// Without it, the address is only changed when detectBestAddr4RTP proposes a
					// different one.
					if (cliSide.tblRtpex != null)  {
						val = val.substring(0, idx + 1) + cliSide.other.strIFadr + val3;
						desc.replaceValue("c", val);
					} else  {						
						InetAddress iaddr2;

						iaddr2 =  detectBestAddr4RTP(ssStat, cliSide, packet.apRemote, iaddr);
						if (iaddr2 != null) {
							val  = val.substring(0, idx + 1) + iaddr2.getHostAddress() + val3;
							desc.replaceValue("c", val);
						}
					}
				}
			}
		}
		return iaddr;
	}
	/**
	 * @param ssStat
	 * @param cliSide
	 * @param apSender
	 * @param iaddr
	 * @return
	 * @throws Exception
	 */
	InetAddress detectBestAddr4RTP(SessionStat ssStat, ClientStat cliSide, AddrPort apSender, InetAddress iaddr) throws Exception
	{
		// Proposes a replacement media address, or null when rewriting is disabled or the choice
		// equals the announced address iaddr.
		InetAddress iaddrChanged;
		
		if (ssStat.flagRepSDPaddr == false)
			return null;
		
		iaddrChanged = null;
		{
			boolean flagLocalTarget;
			boolean flagLocalSender;
			boolean flagGlobalTarget;
			boolean flagGlobalSender;

			flagGlobalTarget = AddressCommon.isGlobalAddress(iaddr);
			flagLocalTarget = isLocalHost(iaddr, cliSide);
			flagGlobalSender = apSender.isGlobalAddress();
			flagLocalSender = isLocalHost(apSender.inetaddr, cliSide);

			// A global, non-local sender announcing a private address is behind NAT, so its source
			// address is used. This happens only when far-NAT rewriting is on or the two sides'
			// contacts are on different hosts.
			if (flagGlobalSender && !flagLocalSender &&  !flagGlobalTarget) {
				if (ssStat.flagRepSDPaddrFarNAT || !cliSide.other.apContact.inetaddr.equals(cliSide.apContact.inetaddr))
					iaddrChanged = apSender.inetaddr;
			} else if (!flagGlobalSender && !flagLocalSender && flagGlobalTarget && flagLocalTarget) {
				if (cliSide.other.apContact.isGlobalAddress() == false) {
					iaddrChanged = apSender.inetaddr;
				}
			} else if (flagLocalTarget) {
				iaddrChanged = cliSide.other.apIF.inetaddr;
			}
	
			if (iaddr.equals(iaddrChanged))
				iaddrChanged = null;
		}
		return iaddrChanged;
	}
	/**
	 * @param ssStat
	 */
	public void toDieRTP(SessionStat ssStat)
	{
		// Moves both relay tables of one session into their preclose stage; missing tables are
		// skipped.
		if (ssStat.csSrc.tblRtpex != null)
			ssStat.csSrc.tblRtpex.preclose();
		if (ssStat.csDst.tblRtpex != null)
			ssStat.csDst.tblRtpex.preclose();
	}

	/**
	 * Applies the per-session RTP preclose to every session in the table.
	 */
	public void toDieRTP()
	{
		SessionStat ssStat;
		Iterator it;

		ssStat = null;
		it = tblSStat.values().iterator();
		while(it.hasNext()) {
			ssStat = (SessionStat)it.next();
			toDieRTP(ssStat);
		}
	}

	/**
	 * RTP relays are preclosed before the thread itself is told to die.
	 */
	public void toDie()
	{
		toDieRTP();
		super.toDie();
	}

	/**
	 * Tears down every session still at result 6, setting result 5 (disconnect). A session with no
	 * response yet gets 603 and becomes a zombie. One with only provisional responses gets 603 and
	 * a plugin termination. One with a final response is terminated if it has not reached its last
	 * phase. Each is then moved to the last phase and its RTP preclosed.
	 */
	public void toOnDeathbed()
	{
		Iterator it;
		
		it = tblSStat.values().iterator();
		while(it.hasNext()) {
			SessionStat ssStat;
			
			ssStat = (SessionStat)it.next();
			if (ssStat.ssph.result == 6) {
				ssStat.ssph.result = 5;
				if (this.loglevel.Require(16)) {
					StringBuffer sb = new StringBuffer();
					
					sb.append("session.");
					sb.append(ssStat.sid);
					sb.append(": termination: reason=disconnect\n");
					this.log.println(sb.toString(), loglevel, 16);
				}
				try {
					if (ssStat.bRecvRes == false) {
						ssStat.ssph.error = 603;
						sendResponse(ssStat, ssStat.csSrc, ssStat.packetInitial, ssStat.ssph.error, null, null);
						ssStat.ssph.bZombie = true;
						// The zombie keeps the session alive for timerT1 times 64 in the last
						// phase. For example, a T1 of 500 gives 32000 ms for late retransmissions.
						ssStat.ssph.timeOut[ssStat.ssph.timeOut.length - 1] = ssStat.timerT1 * 64L;
					} else  {
						if (ssStat.bRecvFinalRes == false) {
							ssStat.ssph.error = 603;
							sendResponse(ssStat, ssStat.csSrc, ssStat.packetInitial, ssStat.ssph.error, null, null);
							ssStat.ssplg.sendTerminate();
						} else if (ssStat.ssph.phase < ssStat.ssph.timeOut.length - 1) {
							ssStat.ssplg.sendTerminate();
						}
					}
					changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
				} catch (Exception e) {
					this.log.print(e, this.loglevel, 8);
				}

				toDieRTP(ssStat);
			}
		}
		super.toOnDeathbed();
	}
	/**
	 * @param ssStat
	 * @param nextPhase
	 */
	public void changePhase(SessionStat ssStat, int nextPhase)
	{
		// Phases only move forward; asking for the current or an earlier phase does nothing.
		if (ssStat.ssph.phase < nextPhase) { 
			if (this.loglevel.Require(1)) {
				StringBuffer sb = new StringBuffer();

				sb.append("session.");
				sb.append(ssStat.sid);
				sb.append(": phase=");
				sb.append(nextPhase);
				sb.append(": ");
				sb.append(ssStat.ssplg.getPhasePhrase(nextPhase));
				if (ssStat.ssph.bZombie) {
					sb.append(" (zombie)");
				}
				this.log.println(sb.toString(), loglevel, 1);
			}
			ssStat.ssph.changePhase(nextPhase);
			// Wakes the blocked receive so runImple recomputes the wait from the new phase
			// timeout. The interrupted receive returns null and the loop continues.
			interruptReceive();
		}
	}
	/**
	 * main thread of SessionEX
	 * 
	 */
	public void runImple()
	{
		// Main relay loop. It waits for the session with the nearest deadline, handles timeouts,
		// classifies and rewrites each received packet, updates transaction state and forwards it.
		// close runs when the loop exits or fails.
		try {
			SIPpacket ppacketReceived = null;
			SIPpacket packetSend = null;
			SIPpacket packetBackup = null;
			boolean flagSend = false;
			boolean bInvoke = false;
			int colonIndex;
			SessionStat ssStat = null;
			ClientStat cliStat = null;
			SessionPhase ssPhase = null;
			int direction = -1;
			String sipuri;
			String value;
			String brPrefix = "b0";

			try {
				// The branch suffix is "b" plus the product revision in hex. For example, revision
				// 255 gives "bff"; an unparsable revision keeps "b0".
				brPrefix = "b" + Integer.toHexString(Integer.parseInt(ProductInfo.getRevision()));
			} catch (Exception e) {
			}
	
			while (isExistence()) {
				try {
					// Leaves the loop once the session handled last has been flagged to close.
					if (ssStat != null && ssStat.isToClose())
						break;
					cliStat = null;
					ssPhase = null;
					ppacketReceived = null;
					ssStat = getSessionStatComing();
					{
						// Waits no longer than the remaining time of the chosen session's current
						// phase.
						ppacketReceived = receiveSub(ssStat.ssph.getTimerRemain());
						if (ppacketReceived == null) {
							if (isInterruptedReceive()) {
								continue;
							} else if (isRunning() && ssStat.ssph.result == 6) {
								if (ssStat.bRecvRes && ssStat.bRecvFinalRes) {
									ssStat.ssplg.procRecvTimeOut();
								} else {
									changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
									ssStat.ssph.result = 4;
									if (this.loglevel.Require(16)) {
										StringBuffer sb = new StringBuffer();
	
										sb.append("session.");
										sb.append(ssStat.sid);
										sb.append(": termination: reason=timeout\n");
										this.log.println(sb.toString(), this.loglevel, 16);
									}
									if (ssStat.bRecvRes == false) {
										ssStat.ssph.error = 504; 
										sendResponse(ssStat, ssStat.csSrc, ssStat.packetInitial,  ssStat.ssph.error, null, null);										ssStat.ssph.bZombie = true;
										ssStat.ssph.timeOut[ssStat.ssph.timeOut.length - 1] = ssStat.timerT1 * 64L;
									} else {
										ssStat.ssph.error = 408; 
										sendResponse(ssStat, ssStat.csSrc, ssStat.packetInitial, ssStat.ssph.error, null, null);
										ssStat.ssplg.sendTerminate();
									}
								}
								ssStat.ssph.timeLast = System.currentTimeMillis();
								continue;
							} else {
								// A null packet that is neither interrupted nor an active-session
								// timeout ends the thread.
								toDie();
								continue;
							}	
						}
					}
					
					ssStat = (SessionStat)tblSStat.get(ppacketReceived.header.get("Call-ID"));
					if (ssStat == null)
						continue;
	
					if (this.loglevel.Require(64)) {
						StringBuffer sb = new StringBuffer();
	
						sb.append("session.");
						sb.append(ssStat.sid);
						sb.append(": receive: from=");
						sb.append(ppacketReceived.apRemote.toString());
						sb.append('\n');
						sb.append(ppacketReceived.packetDump());

						this.log.println(sb.toString(), loglevel, 64);
					}

					cntPacket++;
					ssStat.cntPacket++;

					{
						SIPheaderTable htblReceived;
						String cseq;
						String from;
						String taglocal;
						RequestPacketStat branchStat;
		
						packetSend = ppacketReceived;
						htblReceived = ppacketReceived.header;
						ssPhase = ssStat.ssph;
						cseq = htblReceived.get("CSeq");
						from = htblReceived.get("From");
						taglocal = SIPpacket.getParam(from, "tag");
						ssPhase.timeLast = System.currentTimeMillis();
		
						// The packet comes from the source side when its From tag equals the
						// rule's tag, or, without a rule tag, when From contains the source or
						// destination From URI after its first character. cliStat is always the
						// side the packet arrived from, and cliStat.other is the side it goes to.
						if ((ssStat.rulematch.tagFrom != null && ssStat.rulematch.tagFrom.equals(taglocal) )
						||  (ssStat.rulematch.tagFrom == null && 
							(from.indexOf(ssStat.rulematch.srcFrom) > 0 || from.indexOf(ssStat.rulematch.dstFrom) > 0))) {
							if (ppacketReceived.sign == 0) {
								direction = DIRPAT_SRC_DST_REQ;
								cliStat = ssStat.csSrc;
							} else {
								direction = DIRPAT_DST_SRC_RES;
								cliStat = ssStat.csDst;
							}
						} else {
							if (ppacketReceived.sign == 0) {
								direction = DIRPAT_DST_SRC_REQ;
								cliStat = ssStat.csDst;
							} else {
								direction = DIRPAT_SRC_DST_RES;
								cliStat = ssStat.csSrc;
							}
						}
						// Remembers the latest Contact address seen from this side; later requests
						// toward this side are sent there.
						if (ppacketReceived.apContact != null)
							cliStat.apContact = ppacketReceived.apContact;

						if (ppacketReceived.sign == 0) {
							boolean bReqRejected;
							boolean bReqRoute;
							
							// A copy taken before rewriting, so error responses such as 482, 483
							// or 500 are built from the request as received.
							packetBackup = packetSend.duplicate(1);
							branchStat = new RequestPacketStat(ppacketReceived);
							cliStat.apPacketDst = cliStat.other.apContact;
							bReqRoute = false;
							bReqRejected = false;
	
							// bInvoke: whether the session plugin processes this request
							if (packetSend.seqnum > cliStat.seq) {
								if (packetSend.hashrequest == SIPheader.REQ_ACK || packetSend.hashrequest == SIPheader.REQ_CANCEL) {
									bInvoke = false;
								} else {
									bInvoke = true;
									cliStat.seq = packetSend.seqnum;
									cliStat.other.svside.seq = cliStat.seq;
									if (packetSend.hashrequest == SIPheader.REQ_INVITE) {
										cliStat.seqInvite = packetSend.seqnum;
										cliStat.other.svside.seqInvite = cliStat.seqInvite;
									}
								}
							} else if (packetSend.seqnum == cliStat.seqInvite
							&&  ((packetSend.hashrequest == SIPheader.REQ_ACK && cliStat.svside.responseWaitACK > 0)
							||   (packetSend.hashrequest == SIPheader.REQ_CANCEL && cliStat.tblWaitResponse.get(cseq) == null))) {
								bInvoke = true;
							} else {
								bInvoke = false;
							}
							// An ACK for an INVITE whose final response on the other side was 300
							// or above is the ACK of a rejected INVITE.
							if (packetSend.hashrequest == SIPheader.REQ_ACK && cliStat.seqInvite == packetSend.seqnum
							&&  cliStat.other.responseWaitACK >= 300) {
									bReqRejected = true;
							}
			
			 				// The ACK of a rejected INVITE and a CANCEL of the INVITE reuse the
			 				// INVITE's branch ID. Every other request gets a new one ending in
			 				// brPrefix, a dot and the direction, for example "bff.1".
			 				if (bReqRejected || (packetSend.hashrequest == SIPheader.REQ_CANCEL && cliStat.seqInvite == packetSend.seqnum)) { 
								cliStat.branchID = cliStat.branchIDinvite; 
							} else {
								cliStat.branchID = packetSend.calcBranchID(AddressCommon.nameLocal) +
														brPrefix + '.' + direction;
								if (packetSend.hashrequest == SIPheader.REQ_INVITE) { 
									cliStat.branchIDinvite = cliStat.branchID; 
								}
							}

							// A Via carrying this side's branch ID and naming one of this proxy's
							// addresses means the request has come back through this proxy. It is
							// answered with 482 unless it is an ACK, and an active initial request
							// from the source also ends the session with result 3.
							if (checkLoop(cliStat, packetSend) == false) {
								if (this.loglevel.Require(1)) {
									StringBuffer sb = new StringBuffer();
									
									sb.append("session.");
									sb.append(ssStat.sid);
									sb.append(": failed: loop detected from " + packetSend.apRemote.toString());
									this.log.println(sb.toString(), this.loglevel, 1);
								}
								if (packetSend.hashrequest != SIPheader.REQ_ACK) {
									sendResponse(ssStat, cliStat, packetBackup, 482, null, null);
									if (ssStat.packetInitial.seqnum == packetSend.seqnum
									&&  ssStat.packetInitial.hashrequest == packetSend.hashrequest
									&&  direction ==  DIRPAT_SRC_DST_REQ 
									&&  ssPhase.result == 6) {
										changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
										ssPhase.result = 3;
										ssPhase.error = 482;
										cliStat.other.svside.tblWaitResponse.remove(ssStat.packetInitial.header.get("CSeq"));
										// Setting responseWaitACK on the other side lets the
										// caller's ACK for this 482 be absorbed instead of
										// forwarded.
										cliStat.other.responseWaitACK = ssPhase.error;
									}
								}
								continue;
							}
		
							// sipuri holds the tail of the request line from its last space, such
							// as " SIP/2.0", so the request line can be rebuilt around a new URI.
							sipuri = packetSend.request.substring(packetSend.request.lastIndexOf(' '));
							// A maddr parameter either names this proxy, in which case the request
							// URI is rebuilt from the host without the parameter, or becomes the
							// next-hop address. The port comes after the last colon only when that
							// colon lies beyond the "sip:" scheme; otherwise the listen port is
							// used.
							if ((value = SIPprotocol.getParam(packetSend.request, "maddr")) != null) {
								try {
									InetAddress iaddr;
									
									iaddr = InetAddress.getByName(value);
									if (iaddr != null)  {
										String strHostname;
										int numPort;
	
										strHostname = SIPprotocol.getUri(packetSend.request);
										numPort = this.portListen;
										if ((colonIndex = strHostname.lastIndexOf(':')) > 4) {
											try {
												numPort = Integer.parseInt(strHostname.substring(colonIndex + 1));
												strHostname = strHostname.substring(0, colonIndex);
											} catch(Exception e)  {
												this.log.print(e, this.loglevel, 8);
											}
										}
									
										AddrPort apMaddr = new AddrPort(iaddr, numPort);
										if (isThisListener(apMaddr, cliStat)) {
											packetSend.request = packetSend.requestmethod + ' ' + strHostname + sipuri;
										} else {
											cliStat.apPacketDst = apMaddr;
										}
									}
								} catch (Exception e) {
									this.log.print(e, loglevel, 8);
								}
							}
		
							// In single-Via mode, the received Via list is saved in branchStat and
							// removed, to be restored on the response. In multi-Via mode with
							// public addresses, a private local top Via heading to a global
							// destination gets received set to the other interface address.
							if (!ssStat.flagMultiVia) {
								branchStat.arrVia = htblReceived.getArray("Via");
								htblReceived.remove("Via");
							} else if (ssStat.flagPubAddrInVia) {
								value = htblReceived.get("Via");
								if (value != null) {
									AddrPort apVia;
									
									apVia = SIPpacket.analyzeViaAddress(value);
									if (apVia.isGlobalAddress() == false
									&&  cliStat.apPacketDst.isGlobalAddress()
									&&  isLocalHost(apVia.inetaddr, cliStat)) {
										branchStat.arrVia = htblReceived.getArray("Via");
										value = SIPprotocol.removeParam(value, "received")+";received="+cliStat.other.strIFadr;
										htblReceived.replace("Via", value);
									}

								}
							}
							// The proxy's own Via, carrying the other interface and the branch ID
							// chosen above, goes on top.
							value = SIPpacket.composeVia(cliStat.other.strIFap, cliStat.branchID, ssStat.flagAddRport);
							htblReceived.insert("Via", value);
		
							if (direction == DIRPAT_SRC_DST_REQ) {
								Enumeration en;
								
								// Requests from the source side get the rule's extra headers, and
								// From and To are mapped to the destination identities.
								en = ssStat.rulematch.header.elements();
								while (en.hasMoreElements()) {
									SIPheadVal sval;
									Object obj;
									
									obj = en.nextElement();
									sval = (SIPheadVal)obj;
									htblReceived.replace(sval.key, sval.val);
								}
								replaceHeader(ssStat, packetSend, "From", ssStat.rulematch.dstFrom, ssStat.rulematch.dstFromName, direction);
								replaceHeader(ssStat, packetSend, "To", ssStat.rulematch.dstTo, ssStat.rulematch.dstToName, direction);

								// Only the initial request may set phase 1's timeout from
								// Abandon-Timer. A value of "30" gives 30000 ms and "1500ms" gives
								// 1500 ms. Values of zero or below are ignored, and a non-numeric
								// value throws into the loop's error handler.
								if (ssStat.packetInitial.seqnum == packetSend.seqnum
									&&  ssStat.packetInitial.hashrequest == packetSend.hashrequest) {

									value = htblReceived.get("Abandon-Timer");
									if (value != null) {
										long longicValue;
										boolean bUnitMS;
										
										bUnitMS = false;
										if (value.endsWith("ms")) {
											bUnitMS = true;
											value = value.substring(0, value.length() - 2);
										}
										longicValue = Long.parseLong(value);
										if (longicValue > 0) {
											if (bUnitMS) {
												ssPhase.timeOut[1] = longicValue;
											} else {
												ssPhase.timeOut[1] = longicValue * 1000;
											}
										}
									}
								}
							} else {
								// Requests from the destination side get From and To mapped back
								// to the source identities, with no display names.
								replaceHeader(ssStat, packetSend, "From", ssStat.rulematch.srcTo, null, direction);
								replaceHeader(ssStat, packetSend, "To", ssStat.rulematch.srcFrom, null, direction);
							}
							// A top Route naming this proxy is consumed here.
							if ((value = htblReceived.get("Route")) != null && isThisListener(SIPpacket.analyzeRouteAddress(value), cliStat)) {
								htblReceived.discard("Route");
							}
							// When the request URI is this proxy's own interface, the last Route
							// becomes the new request URI and is removed. bReqRoute then keeps the
							// URI from being overwritten later.
							if (SIPprotocol.getUri(packetSend.request).equals("sip:" + cliStat.strIFap)
							&&  (value = htblReceived.getLast("Route")) != null) {
								packetSend.request = packetSend.requestmethod + ' ' + SIPprotocol.getUri(value) + sipuri;
								htblReceived.discardLast("Route");
								bReqRoute = true;
							}
							// Record-routing mode. A stale last Route naming this proxy without lr
							// is dropped. The next hop follows the top Route unless this side is
							// behind NAT and the route is private or loopback; flagFollowRouteNAT
							// lifts that limit, and a local route address is mapped to the other
							// interface.
							if (ssStat.flagAddRRoute) {
								if ((value = htblReceived.getLast("Route")) != null && value.indexOf(";lr") < 0
								&&  isThisListener(SIPpacket.analyzeRouteAddress(value), cliStat)) {
									htblReceived.discardLast("Route");
								}
								if ((value = htblReceived.get("Route")) != null) {
									AddrPort apRouter;

									apRouter = SIPpacket.analyzeRouteAddress(value);
									if (ssStat.flagFollowRouteNAT || cliStat.bInNAT == false || apRouter.inetaddr.isSiteLocalAddress() == false && apRouter.inetaddr.isLoopbackAddress() == false) {
										cliStat.apPacketDst = apRouter;
										if (isLocalHost(cliStat.apPacketDst.inetaddr, cliStat)) {
											cliStat.apPacketDst.inetaddr = cliStat.other.apIF.inetaddr;
										}
									}
			
									// A strict-routing next hop without lr takes the request URI's
									// place, and the old request URI is appended as the last
									// Route.
									if (value.indexOf(";lr") < 0) {
										String ruriTmp;
										
										ruriTmp = SIPprotocol.getUri(packetSend.request);
										packetSend.request = packetSend.requestmethod + ' ' + SIPprotocol.getUri(value) + sipuri;
										htblReceived.discard("Route");
										htblReceived.add("Route", "<" + ruriTmp + '>');
										bReqRoute = true;
									}
								}
								if (ssStat.flagAddRRouteLR) {
									htblReceived.insert("Record-Route", "<sip:" + cliStat.other.strIFap +";lr>");
								} else {
									htblReceived.insert("Record-Route", "<sip:" + cliStat.other.strIFap + '>');
								}
							}
							if (cliStat.tag == null)
								cliStat.tag = taglocal;

							// The ACK of a rejected INVITE and a CANCEL of the INVITE must go
							// where that INVITE was sent.
							if (bReqRejected || (packetSend.hashrequest == SIPheader.REQ_CANCEL && cliStat.seqInvite == packetSend.seqnum)) { 
								cliStat.apPacketDst = cliStat.apLastSentInvite; 
							}
							cliStat.apLastSent = cliStat.apPacketDst;
							if (packetSend.hashrequest == SIPheader.REQ_INVITE)
								cliStat.apLastSentInvite = cliStat.apLastSent;
								
							replaceContact(ssStat, cliStat, packetSend);
							// Without a route-derived URI, the request URI is chosen from the
							// other side's learned Contact. Source requests fall back to the
							// rule's destination contact or To until the sequence moves past the
							// initial request or a non-rejected ACK is sent. Destination requests
							// fall back to the source From.
							if (bReqRoute == false) {
								if (direction == DIRPAT_SRC_DST_REQ) {
									if (cliStat.other.uriContact != null
									&&  (ssStat.packetInitial.seqnum != cliStat.seq || (packetSend.hashrequest == SIPheader.REQ_ACK && bReqRejected == false))) {
										packetSend.request = packetSend.requestmethod + ' ' + cliStat.other.uriContact + sipuri;
									} else {
										if (ssStat.rulematch.dstContact != null) {
											packetSend.request = packetSend.requestmethod + ' ' + ssStat.rulematch.dstContact + sipuri;
										} else {
											packetSend.request = packetSend.requestmethod + ' ' + ssStat.rulematch.dstTo + sipuri;
										}

									}
								} else {
									if (cliStat.other.uriContact == null) {
										packetSend.request = packetSend.requestmethod + ' ' + ssStat.rulematch.srcFrom + sipuri;
									} else {
										packetSend.request = packetSend.requestmethod + ' ' + cliStat.other.uriContact + sipuri;
									}
								}
							}
							
						} else {
							// A response goes back to where the matching request came from, if
							// recorded, or else to the other side's Contact.
							branchStat = (RequestPacketStat)cliStat.svside.tblWaitResponse.get(cseq);
							if (branchStat != null && branchStat.apResponse != null) {
								cliStat.apPacketDst = branchStat.apResponse;
							} else {
								cliStat.apPacketDst = cliStat.other.apContact;
							}
		
							if (ppacketReceived.apSentBy != null) {
								String valueRport;

								sipuri = htblReceived.get("Via");
								AddrPort apVia;
									
								// When the top Via is this proxy's, a usable received parameter
								// tells which public address this side sees. The interface strings
								// and the other side's replaced contact are updated to that
								// address, keeping the contact's port.
								if (isThisListener(ppacketReceived.apSentBy, cliStat)) {
									if ((valueRport = SIPprotocol.getParam(sipuri, "received")) != null && Util.isRestrictInterface(valueRport) == false )  {
										apVia = SIPpacket.analyzeViaAddress(sipuri);
										cliStat.apIF = apVia;
										cliStat.strIFap = cliStat.apIF.toString();
										cliStat.strIFadr = cliStat.apIF.inetaddr.getHostAddress();
										if (cliStat.other.uriReplacedContact != null) {
											SIPaddrPort apContact;
									
											apContact = SIPaddrPort.toAddrPort(cliStat.other.uriReplacedContact);
											if (apContact.inetaddr.equals(cliStat.apIF.inetaddr) == false) {
												StringBuffer sb;
												int idx;
											
												sb = new StringBuffer();
												idx = cliStat.other.uriReplacedContact.indexOf('@');
												if (idx < 0) {
													sb.append("sip:");
												} else {
													sb.append(cliStat.other.uriReplacedContact.substring(0, idx + 1));
												}
												sb.append(cliStat.strIFadr);
												sb.append(':');
												sb.append(apContact.port);
												cliStat.other.uriReplacedContact = sb.toString();
											}											
										}
									}
									// Restores the Vias saved when the request was forwarded. For
									// the initial INVITE's responses, they come from the initial
									// packet instead. Otherwise the top Via is discarded and
									// sipuri takes the value that discard returns.
									if (branchStat != null && branchStat.arrVia != null) {
										htblReceived.remove("Via");
										htblReceived.add(0, "Via", branchStat.arrVia);
										sipuri = branchStat.arrVia[0];
									} else if (ppacketReceived.hashrequest == SIPheader.REQ_INVITE && ssStat.packetInitial.seqnum == ppacketReceived.seqnum && DIRPAT_DST_SRC_RES == direction && (ssStat.flagMultiVia == false || ssStat.flagPubAddrInVia)) {
										String[] arrVia;
										
										arrVia = ssStat.packetInitial.header.getArray("Via");
										htblReceived.remove("Via");
										htblReceived.add(0, "Via", arrVia);
										sipuri = arrVia[0];
									} else  {
										sipuri = htblReceived.discard("Via");
									}
								}
		
								if (sipuri != null) {
									apVia = SIPpacket.analyzeViaAddress(sipuri);
									if (apVia != null) {
										// The next Via decides the response destination unless
										// response-port mode is on and that Via points at the
										// current, non-local destination without rport.
										if (!SIPpacket.bResponsePort  || !apVia.inetaddr.equals(cliStat.apPacketDst.inetaddr) || (isLocalHost(apVia.inetaddr, cliStat)) || sipuri.indexOf(";rport") > 0) {								
											cliStat.apPacketDst = apVia;
										}
									}
								}
							}
		
							replaceRecordRoute(cliStat, packetSend);
							replaceContact(ssStat, cliStat, packetSend);
							// Responses reverse the From/To mapping used for the request they
							// answer.
							if (direction == DIRPAT_DST_SRC_RES) {
								replaceHeader(ssStat, packetSend, "From", ssStat.rulematch.srcFrom, null, direction);
								replaceHeader(ssStat, packetSend, "To", ssStat.rulematch.srcTo, null, direction);
							} else {
								replaceHeader(ssStat, packetSend, "From", ssStat.rulematch.dstTo, ssStat.rulematch.dstToName, direction);
								replaceHeader(ssStat, packetSend, "To", ssStat.rulematch.dstFrom, ssStat.rulematch.dstFromName, direction);
							}

							if (cliStat.tag == null)
								cliStat.tag = SIPpacket.getParam(htblReceived.get("To"), "tag");
							
						}
		
						if (packetSend.content != null)  {
							if (this.loglevel.Require(16)) {
								StringBuffer sb = new StringBuffer();
	
								sb.append("session.");
								sb.append(ssStat.sid);
								sb.append(": content-type=");
								sb.append(packetSend.content.getContentType());
								sb.append("  plugin=");
								sb.append(packetSend.content.getClass().getName());
								sb.append('\n');
								this.log.println(sb.toString(), loglevel, 16);
							}
							// Content codes are compared as the hash of the MIME type, so only SDP
							// bodies are rewritten.
							if (packetSend.content.getContentCode() == "application/sdp".hashCode())
								replaceSDP(packetSend, ssStat, cliStat);
						}
		
						if (this.loglevel.Require(16)) {
							StringBuffer sb = new StringBuffer();
		
							sb.append("session.");
							sb.append(ssStat.sid);
							sb.append(": ");
							if (packetSend.bDontRoute)
								sb.append("dont-route ");
							sb.append("pkt=");
							sb.append(ssStat.cntPacket);
							sb.append(" dp=");
							sb.append(direction);
							sb.append(" st=");
							sb.append(this.stackPacket.size());
							sb.append(' ');
							if (direction == DIRPAT_SRC_DST_REQ || direction == DIRPAT_SRC_DST_RES) {
								sb.append(ssStat.rulematch.srcFrom);
								sb.append('(');
								sb.append(packetSend.apRemote.toString());
								sb.append(") --> ");
								sb.append(ssStat.rulematch.dstTo);
								sb.append('(');
								sb.append(cliStat.apPacketDst.toString());
								sb.append(')');
							} else {
								sb.append(ssStat.rulematch.dstTo);
								sb.append('(');
								sb.append(packetSend.apRemote.toString());
								sb.append(") --> ");
								sb.append(ssStat.rulematch.srcFrom);
								sb.append('(');
								sb.append(cliStat.apPacketDst.toString());
								sb.append(')');
							}
							sb.append("\n    send=\"");
							sb.append(packetSend.request);
							sb.append("\"\n");
							
							this.log.println(sb.toString(), this.loglevel, 16);
						}

						// The request is recorded as pending on its arriving side before the
						// plugin runs. The plugin can stop forwarding by returning false or by
						// removing that pending entry.
						if (packetSend.sign == 0) {
							if (packetSend.hashrequest != SIPheader.REQ_ACK)
								cliStat.tblWaitResponse.put(cseq, branchStat);
							flagSend = true;
							if (bInvoke) {
								flagSend = ssStat.ssplg.invokeProc(cliStat, packetSend);
								if (flagSend && packetSend.hashrequest != SIPheader.REQ_ACK) {
									if (cliStat.tblWaitResponse.get(cseq) == null) {
										flagSend = false;
									}
								}
							}
							ssPhase.timeLast = System.currentTimeMillis();
							// An INVITE's ACK is forwarded when the other side awaited one. If
							// only the proxy awaited it, because the proxy itself sent the final
							// response, the ACK is absorbed here.
							if (packetSend.hashrequest == SIPheader.REQ_ACK && cliStat.seqInvite == packetSend.seqnum) {
								if (cliStat.other.responseWaitACK > 0) {
									cliStat.svside.responseWaitACK = 0;
									if (flagSend) {
										cliStat.other.responseWaitACK = 0;
									}
								} else if (cliStat.svside.responseWaitACK > 0) {
									cliStat.svside.responseWaitACK = 0;
									continue;
								}
							}
							if (flagSend == false) {
								continue;
							}
							// A CANCEL of the initial request before any response is answered with
							// 200 and never forwarded. An active session also ends with result 2,
							// sending 487 for the INVITE and becoming a zombie.
							if (packetSend.hashrequest == SIPheader.REQ_CANCEL 
							&&  ssStat.packetInitial.seqnum == packetSend.seqnum
							&&  ssStat.bRecvRes == false
							&&  direction ==  DIRPAT_SRC_DST_REQ ) { 
								sendResponse(ssStat, cliStat, packetBackup, 200, null, null);
								if (ssPhase.result == 6) {
									changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
									ssPhase.result = 2;
									ssPhase.error = 487;
									sendResponse(ssStat, cliStat, ssStat.packetInitial, ssPhase.error, null, null);
									ssStat.ssph.bZombie = true;
									ssStat.ssph.timeOut[ssStat.ssph.timeOut.length - 1] = ssStat.timerT1 * 64L;
								}
								continue;
							}
	
							value = htblReceived.get("Max-Forwards");
							if (value != null)  {
								
								// The request is rejected with 483 when Max-Forwards minus one is
								// at or below limitHopCount; for example, 1 with a limit of 0
								// fails. Otherwise Max-Forwards is decremented.
								if (Integer.parseInt(value) - 1 <= ssStat.limitHopCount) {
									if (this.loglevel.Require(1)) {
										StringBuffer sb = new StringBuffer();
										
										sb.append("session.");
										sb.append(ssStat.sid);
										sb.append(": failed: too many hops from " + packetSend.apRemote.toString());
										this.log.println(sb.toString(), this.loglevel, 1);
									}
									if (packetSend.hashrequest != SIPheader.REQ_ACK)  {
										sendResponse(ssStat, cliStat, packetBackup, 483, null, null);
										if (ssStat.cntPacket == 1  && ssPhase.result == 6) {
											changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
											ssPhase.result = 3;
											ssPhase.error = 483;
										}
									}
									continue;
								} else {
									htblReceived.replace("Max-Forwards", String.valueOf(Integer.parseInt(value) - 1));
								}
							}
		
							// The forwarded request is also recorded as pending on the other
							// side's proxy-side table, where the responses coming back will look
							// for it.
							if (packetSend.hashrequest != SIPheader.REQ_ACK)  {
								cliStat.other.svside.tblWaitResponse.put(cseq, branchStat);
							}
						} else {
							// A final INVITE response sets the arriving side as waiting for the
							// ACK.
							if (packetSend.hashrequest == SIPheader.REQ_INVITE && packetSend.responsecode >= 200) {
								cliStat.responseWaitACK = packetSend.responsecode;
							}
							flagSend = true;
							{
								// The plugin sees responses to requests this side has pending with
								// the proxy, and the destination's responses to the initial
								// INVITE.
								if (cliStat.svside.tblWaitResponse.get(cseq) != null) {
									flagSend = ssStat.ssplg.invokeProc(cliStat, packetSend);
								} else if (packetSend.hashrequest == SIPheader.REQ_INVITE && ssStat.packetInitial.seqnum == packetSend.seqnum && DIRPAT_DST_SRC_RES == direction) {
									flagSend = ssStat.ssplg.invokeProc(cliStat, packetSend);
								}
								if (ssStat.packetInitial.hashrequest == packetSend.hashrequest
								&&   ssStat.packetInitial.seqnum == packetSend.seqnum) {
									ssStat.bRecvRes = true;
									if (packetSend.responsecode >= 200)
										ssStat.bRecvFinalRes = true;
								}
								ssPhase.timeLast = System.currentTimeMillis();
								// A 100 from the destination for the initial sequence number is
								// absorbed and not forwarded.
								if ((ssStat.packetInitial.seqnum == packetSend.seqnum
								&&   DIRPAT_DST_SRC_RES == direction && packetSend.responsecode == 100)) {
									continue;
								}
							}	
							// For a request forwarded from the other side, a final response clears
							// the pending entries, and when forwarded for an INVITE it makes the
							// proxy wait for the caller's ACK.
							if (cliStat.other.tblWaitResponse.get(cseq) != null) {
								if (packetSend.responsecode >= 200) {
									cliStat.svside.tblWaitResponse.remove(cseq);
									if (flagSend) {
										cliStat.other.tblWaitResponse.remove(cseq);
									}
									if (flagSend && packetSend.hashrequest == SIPheader.REQ_INVITE) {
										cliStat.other.svside.responseWaitACK = packetSend.responsecode;
									}
								}
							} else if (cliStat.svside.tblWaitResponse.get(cseq) != null) {
								if (packetSend.responsecode >= 200) {
									cliStat.svside.tblWaitResponse.remove(cseq);
									if (packetSend.hashrequest == SIPheader.REQ_INVITE && 0 < cliStat.responseWaitACK) {
										sendACK(ssStat, cliStat, packetSend);
									}
								}
								continue;	
							}
						}
						if (flagSend == false) {
							continue;
						}
						
						// The first packet of a session goes through sendPacket with its flag set;
						// later packets go straight to the socket. bDontRoute marks the packet as
						// sent.
						if (!packetSend.bDontRoute) {
							byte[] data;
							DatagramPacket dpacket;

							data = packetSend.getData();
							dpacket = new DatagramPacket(data, data.length, cliStat.apPacketDst.inetaddr, cliStat.apPacketDst.port);
							try {
								if (ssStat.cntPacket == 1) {
									sendPacket(dpacket, true);
								} else {
									socket.send(dpacket);
								}
								packetSend.bDontRoute = true;
							} catch (NoRouteToHostException e) {
								{
									StringBuffer sb = new StringBuffer();
									
									sb.append("session.");
									sb.append(ssStat.sid);
									sb.append(": failed: send: to=");
									sb.append(cliStat.apPacketDst.toString());
									sb.append(' ');
									sb.append(e.getMessage());
									this.log.println(sb.toString(), this.loglevel, 16);
								}
								if (packetSend.sign == 0 && packetSend.hashrequest != SIPheader.REQ_ACK) {
									try {
										sendResponse(ssStat, cliStat, packetBackup, 500, null, null);
									} catch (Exception ee) {
									}
									cliStat.other.svside.tblWaitResponse.remove(cseq);
									if (ssStat.cntPacket == 1 && ssPhase.result == 6) {
										changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
										ssPhase.result = 3;
										ssPhase.error = 500;
									}
									continue;
								}
							}
						}
						if (this.loglevel.Require(64)) {
							StringBuffer sb = new StringBuffer();

							sb.append("session.");
							sb.append(ssStat.sid);
							sb.append(": send: to=");
							sb.append(cliStat.apPacketDst.toString());
							sb.append('\n');
							sb.append(packetSend.packetDump());

							this.log.println(sb.toString(), this.loglevel, 64);
						}
					}
				} catch (Throwable t) {
					if (this.loglevel.Require(4)) {
						StringBuffer sb = new StringBuffer();

						if (ssStat != null) {
							sb.append("session.");
							sb.append(ssStat.sid);
							sb.append(": warning: exception: ");
							sb.append(t.toString());
							sb.append("\n    ");
							if (direction == DIRPAT_DST_SRC_REQ || direction == DIRPAT_DST_SRC_RES) {
								sb.append(ssStat.rulematch.dstTo);
								sb.append(" --> ");
								sb.append(ssStat.rulematch.srcFrom);
							} else  {
								sb.append(ssStat.rulematch.srcFrom);
								sb.append(" --> ");
								sb.append(ssStat.rulematch.dstTo);
							}
							if (ppacketReceived !=  null && ppacketReceived.request != null) {
								sb.append("\n    send=\"");
								sb.append(ppacketReceived.request);
								sb.append('"');
							}
						} else {
							sb.append("sipex.");
							sb.append(this.sid);
							sb.append(": warning: exception: ");
							sb.append(t.toString());
							sb.append("\n    ");
						}
						this.log.println(sb.toString(), this.loglevel, 4);
					}

					this.log.print(t, this.loglevel, 8);
					this.log.print("\n", this.loglevel, 8);

					toDie();
					if (ssPhase == null && ssStat != null)
						ssPhase = ssStat.ssph;

					if (ssPhase != null && ssPhase.result == 6) {
						changePhase(ssStat, ssStat.ssph.timeOut.length - 1);
						ssPhase.result = 3;
						ssPhase.error = 500;
						if (ppacketReceived != null  &&  ppacketReceived.sign == 0
						&&   ppacketReceived.hashrequest != SIPheader.REQ_ACK) {
							if (packetBackup == null)
								packetBackup = ppacketReceived;
							try {
								sendResponse(ssStat, cliStat, packetBackup, 500, null, null);
							} catch (Throwable tt) {
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			try {
				if (this.loglevel.Require(4)) {
					StringBuffer sb = new StringBuffer();
				
					sb.append("sipex.");
					sb.append(this.tid);
					sb.append(": warning: exception: ");
					sb.append(t.toString());
				
					this.log.println(sb.toString(), this.loglevel, 4);
				}

				this.log.print(t, this.loglevel, 8);
				this.log.print("\n", this.loglevel, 8);
			} catch (Throwable tt) {
			}
		}
		// Runs after the loop ends or fails, closing every session and the socket side.
		close();
	}
	/**
	 * @param cliStat
	 * @param packet
	 * @return
	 */
	private boolean checkLoop(ClientStat cliStat, SIPpacket packet) throws Exception
	{
		// Returns false when any Via carries this side's current branch ID and its host, taken
		// from group 2 of the Via pattern, is an address of this proxy. Otherwise it returns true.
		Enumeration en;
		String hval;
		String pattern;
		
		en = packet.header.elements();
		pattern = "via";
		while (en.hasMoreElements()) {
			SIPheadVal sval;
			Object obj;
			
			obj = en.nextElement();
			sval = (SIPheadVal)obj;
			if (sval != null && pattern.equals((String)sval.name)) {
				hval = SIPpacket.getParam(sval.val, "branch");
				if (hval != null && hval.equals(cliStat.branchID)) {
					SIPaddrPort apHost;
					Matcher mat;
					
					mat = SIPprotocol.patVia.matcher(sval.val);
					if (mat.find()) {
						apHost = new SIPaddrPort(mat.group(2));
						if (isThisListener(apHost, cliStat)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * @param appTarget
	 * @param cliStat
	 * @return
	 */
	private boolean isThisListener(AddrPort appTarget, ClientStat cliStat)
	{
		// True when the address and port equal either side's interface, or when Util considers
		// them local to this relay.
		if (!cliStat.apIF.equals(appTarget)
		&&  !cliStat.other.apIF.equals(appTarget)
		&&	!Util.isLocalHost(appTarget, this)) {
			return false;
		}
		return true;
	}
	/**
	 * @param iaddr
	 * @param cliStat
	 * @return
	 */
	private boolean isLocalHost(InetAddress iaddr, ClientStat cliStat)
	{
		// Same test as isThisListener, but comparing only the IP address, without the port.
		if (!cliStat.apIF.inetaddr.equals(iaddr)
		&&  !cliStat.other.apIF.inetaddr.equals(iaddr)
		&&	!Util.isLocalHost(iaddr)) 
			return false;
		return true;
	}	
	/**
	 * @return
	 */
	public HashMap getSessionStatTable()
	{
		// Returns the live map itself, so callers see and affect the same session entries.
		return tblSStat;
	}
	/**
	 * @return
	 */
	public SessionStat getSessionStat()
	{
		// Returns the first session in hash iteration order, or null when the table is empty.
		Iterator it; 
		
		it = tblSStat.values().iterator(); 
		if (it.hasNext()) {
			return((SessionStat)it.next()); 
		}
		return(null);
	}
	/**
	 * @return
	 */
	private SessionStat getSessionStatComing()
	{
		Iterator it;
		long dif;
		long tlast;
		long mintime;
		SessionStat ssStat, sstmp;

		// Picks the session whose current phase expires soonest. The remaining time is timeLast
		// plus that phase's timeout minus now; for example, 1000 plus 5000 minus 4000 leaves 2000
		// ms. The result is null for an empty table.
		it = tblSStat.values().iterator();
		sstmp = null;
		tlast = 0;
		mintime = Long.MAX_VALUE; 
		dif = System.currentTimeMillis();
		while (it.hasNext()) {
			ssStat = (SessionStat)it.next();
			tlast = ssStat.ssph.timeLast + ssStat.ssph.timeOut[ssStat.ssph.phase] - dif;
			if (tlast < mintime) {
				mintime = tlast;
				sstmp = ssStat;
			}
		}

		return sstmp;
	}
	/**
	 * @param ssStat
	 * @param cliStat
	 * @param resPacket
	 */
	public void sendACK(SessionStat ssStat, ClientStat cliStat, SIPpacket resPacket)
	{
		SIPpacket ackPacket;
		AddrPort apSendto;
		String ruriDstTo;
		
		// Provisional responses never get an ACK.
		if (resPacket.responsecode < 200)
			return;
		cliStat.responseWaitACK = 0;
		ackPacket = new SIPpacket();
		apSendto = null;
		// A 2xx ACK is a new transaction with a new branch, sent to the side's Contact. A non-2xx
		// ACK reuses the INVITE's branch and goes to the address that INVITE was sent to.
		if (resPacket.responsecode < 300) {
			cliStat.svside.branchID = ackPacket.calcBranchID(AddressCommon.nameLocal);
			apSendto = cliStat.apContact; 
		} else {
			cliStat.svside.branchID = cliStat.other.branchIDinvite;
			apSendto = cliStat.other.apLastSentInvite;
		}
		// The request URI is this side's learned Contact when known. The fallback is the rule's
		// source From, or the rule's destination To, which is also used for a non-2xx answer to
		// the initial request on the destination side.
		if (cliStat.bSrc) {
			if (cliStat.uriContact == null)
				ruriDstTo = ssStat.rulematch.srcFrom;
			else
				ruriDstTo = cliStat.uriContact;
		} else {
			if (cliStat.uriContact == null || (ssStat.packetInitial.seqnum == resPacket.seqnum && resPacket.responsecode >= 300)) {
				ruriDstTo = ssStat.rulematch.dstTo;
			} else {
				ruriDstTo = cliStat.uriContact;
			}
		}
								
		ackPacket.putRequestLine("ACK " + ruriDstTo + ' ' + "SIP/2.0");

		ackPacket.header.add("Via", SIPpacket.composeVia(cliStat.strIFap, cliStat.svside.branchID, ssStat.flagAddRport));
		ackPacket.header.add("From", resPacket.header.get("From"));
		ackPacket.header.add("To", resPacket.header.get("To"));
		ackPacket.header.add("Max-Forwards", String.valueOf(70));
		ackPacket.header.add("Call-ID", ssStat.callid);
		ackPacket.header.add("User-Agent", ProductInfo.getInfo());
	  	// The ACK reuses the response's CSeq number with the ACK method and copies From and To,
	  	// which include the tags.
	  	ackPacket.putCSeq(resPacket.seqnum, "ACK");
	  		
		try {
			sendSipPacket(ssStat, cliStat, ackPacket, apSendto); 
		} catch (Exception e) {
			this.log.println(e, loglevel, 8);
		}
	}
	/**
	 * @param ssStat
	 * @param cliStat
	 * @param ppacket
	 * @param apSendto
	 * @throws Exception
	 */
	public void sendSipPacket(SessionStat ssStat, ClientStat cliStat, SIPpacket ppacket, AddrPort apSendto) throws Exception
	{
		// Keeps transaction state for packets the proxy itself generates. A non-ACK request is
		// recorded as pending on the proxy-side table under its CSeq. A final response clears the
		// pending request, and for an INVITE it marks the proxy as waiting for the ACK that
		// runImple will absorb.
		if (cliStat != null) {
			if (ppacket.sign ==  0) {
				if (ppacket.hashrequest == SIPheader.REQ_ACK) {
					cliStat.responseWaitACK = 0;
				} else {
					RequestPacketStat branch;
				
					branch = new RequestPacketStat(ppacket);
					cliStat.svside.tblWaitResponse.put(ppacket.header.get("CSeq"), branch);  
				}
			} else {
				if (ppacket.responsecode >= 200) {

					String cseq;

					cseq = ppacket.header.get("CSeq");
					cliStat.tblWaitResponse.remove(cseq);
					if (ppacket.hashrequest == SIPheader.REQ_INVITE)
						cliStat.svside.responseWaitACK = ppacket.responsecode;
				}
			}
		} 
		
		if (ssStat != null && this.loglevel.Require(64)) {
			StringBuffer sb = new StringBuffer();
			
			sb.append("session.");
			sb.append(ssStat.sid);
			sb.append(": send: to=");
			sb.append(apSendto.toString());
			sb.append('\n');
			sb.append(ppacket.packetDump());
			this.log.println(sb.toString(), loglevel, 64);
		}

		super.sendSipPacket(ppacket, apSendto);

		// Sending refreshes the session's last activity time, which pushes back its phase deadline
		// in getSessionStatComing.
		ssStat.ssph.timeLast = System.currentTimeMillis();
	}
	/**
	 * @param ssStat
	 * @param cliStat
	 * @param packet
	 * @param responseCode
	 * @param reasonPhrase
	 * @param content
	 */
	public void sendResponse(SessionStat ssStat, ClientStat cliStat, SIPpacket packet, int responseCode, String reasonPhrase, Content content) throws Exception
	{
		SIPpacket ppacket;
   
		// The response is built from the given request and sent to that packet's response address,
		// passing through the same bookkeeping as other packets the proxy originates.
		ppacket = packet.composeResponse(responseCode, reasonPhrase, content);
		sendSipPacket(ssStat, cliStat, ppacket, ppacket.apResponsable);
	}
}
