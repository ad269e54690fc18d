package com.galvetix.net.sip.sv;
import com.galvetix.common.ErrorInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketTooBigException;
import com.galvetix.net.PortMappingException;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.multipart.Mixed;
import com.galvetix.net.dns.AddrPortSrv;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.common.RejectException;
import com.galvetix.net.sip.common.ResendStat;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Session thread that relays SIP packets between the caller and callee sides of a SessionStat,
 * rewriting headers and routing on the way.
 */
public class SIPex extends SIPsession {

	/**
	 * Keeps the loop alive while idle.
	 */
	public boolean bPreCreated = false;

	public SIPsvListener listener = null;

	public boolean bLoggingWarning = false;

	/**
	 * Each packet is bound to its session, rewritten and sent on. Per-packet errors are caught,
	 * and close() runs when the loop ends.
	 */
	@Override
	public void runImple() {
		try {

			SIPpacket packet = null;
			SIPpacket packetSend = null;
			// direction of the packet in the session: 1 and 3 are requests, 2 and 4 are responses
			int direction = -1;
			boolean bResend = false;
			boolean bInvite = false;
			boolean matchNum = false;
			String topMost = null;
			SessionStat ss = null;
			ClientStat csSrc = null;

			while (isExistence()) {
				try {
					if (ss != null && !ss.bClosed && ss.isToClose()) {
						closeSession(ss);
					}
					// The loop ends once this is the only reference, nothing is queued and the
					// session was not pre-created.
					if (this.cntReferenced == 1 && this.sizeStackedPacket() == 0 && false == bPreCreated) {
						break;
					}

					csSrc = null;
					// set when the initial request is resent to a failover destination
					boolean failedOver = false;
					ss = getSessionStatComing();
					long sessionTimeout = 0L;
					if (ss != null) {
						sessionTimeout = ss.timeWait;
					}

					// The wait is bounded by the pending session's timeWait; with no session the
					// timeout stays 0.
					packet = (SIPpacket) receiveSub(sessionTimeout);
					if (packet == null) {
						if (isInterruptedReceive()) {
							continue;
						}

						// Timeouts are handled only while the session result is still 6; otherwise
						// the session is closed.
						if (isRunning() && ss.ssph != null && ss.ssph.result == 6) {

							// With both a response and a final response received, the timeout is
							// left to the plugin. Its errors are ignored so the loop keeps
							// running.
							if (ss.bRecvRes && ss.bRecvFinalRes) {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog)
											.append(": packet receiving timeout\r\n").toString());
								}
								try {
									ss.ssplg.procRecvTimeOut();
								} catch (Throwable th) {
								}
							} else {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": termination: reason=timeout\r\n").toString());
								}
								// No response at all means the destination did not answer. The SRV
								// entry is reported as failing before failover is tried.
								if (!ss.bRecvRes) {
									SIPaddrPort sap = null;
									AddrPortSrv apSrv = null;
									if (ss.csDst.apContact instanceof SIPaddrPort) {
										sap = (SIPaddrPort) ss.csDst.apContact;
										if (sap.apSrv != null) {
											apSrv = sap.apSrv;
											apSrv.reportError();
										}
									}

									// maxFailover -1 means unlimited; otherwise at most
									// maxFailover resends, e.g. 2 allows cntFailover 0 and 1 to
									// fail over.
									if (ss.maxFailover == -1 || ss.maxFailover > ss.cntFailover) {
										RegisteredRecord regrec;
										boolean bRegisterFailover = false;
										// Failover sources in order: a registrar record with a
										// different rid, then the next DNS SRV entry, then the
										// next contact target. Only non-SRV failover resets
										// cntFailoverSrv.
										if (ss.flagFailoverRegDB && ss.rulematch.rid >= 0
												&& (regrec = Registrar.lookup(ss.packetInitial)) != null
												&& regrec.rid != ss.rulematch.rid) {
											failedOver = true;
											ss.cntFailoverSrv = 0;
											ss.resetRegisterRecord(regrec);
											bRegisterFailover = true;
										} else if (ss.flagFailoverDnsSrv && apSrv != null
												&& (apSrv.getListSize() - 1 > ss.cntFailoverSrv)) {
											AddrPortSrv apSrvNew = null;
											try {
												apSrvNew = apSrv.getNextSrv();
											} catch (Throwable th) {
											}
											if (apSrvNew != null) {
												sap.apSrv = apSrvNew;
												sap.set(apSrvNew);
												failedOver = true;
												ss.cntFailoverSrv++;
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
															": failover by DNS SRV: new destination = ").append(
															apSrvNew.toString()).append("\r\n").toString());
												}
											}
										} else {
											AddrPort ap = ss.csDst.apContact.getNext();
											if (ap != null) {
												ss.csDst.apContact = ap;
												failedOver = true;
												ss.cntFailoverSrv = 0;
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
															": failover by multiple-targets:"
																	+ " new destination = ").append(ap.toString())
															.append("\r\n").toString());
												}
											}
										}
										// The failover resend reuses the normal path. A copy of
										// the initial request is bound to the session through ssi,
										// so it is taken as received below and its
										// bResend/bInitialPacket state lets it through.
										if (failedOver) {
											packet = ss.packetInitial.duplicate();
											packet.ssi = ss;
											ss.cntFailover++;
											// Registrar failover leaves the interface fields
											// alone. Other failovers pick the local interface for
											// the new destination and restart the phase timer.
											if (!bRegisterFailover) {
												ss.bInitialPacket = true;
												ss.csDst.apIF = listener.util.getLocalInterface(ss.csDst.apContact
														.getInetAddr(), this);
												ss.csDst.strIFap = ss.csDst.apIF.toString();
												ss.csDst.strIFapInvite = ss.csDst.strIFap;
												ss.csDst.strIFadr = ss.csDst.apIF.szAddr;
												ss.csDst.strIFapListener = ss.composeListenerInterface(ss.csDst);
												ss.ssph.timePhase[1] = System.currentTimeMillis();
											}
										}
									}

									// No failover target is left. 504 is sent only if the initial
									// request's CSeq is still waiting for a response on the caller
									// side.
									if (packet == null) {
										changePhaseFinal(ss);
										ss.ssph.result = 4;
										if (ss.csSrc.tblWaitResponse.get(ss.packetInitial.header.get("CSeq", "cseq")) != null) {
											ss.ssph.error = 504;
											sendResponse(ss, ss.csSrc, ss.packetInitial, ss.ssph.error, null, null);
										}
										becomeZombie(ss);
										// The zombie lasts 64*T1, e.g. 32000 ms with T1 = 500 ms.
										ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = 64L * ss.timerT1;
									}
								} else {
									// A provisional response arrived but no final one: the caller
									// gets 408 and the plugin ends the session.
									changePhaseFinal(ss);
									ss.ssph.result = 4;
									ss.ssph.error = 408;
									sendResponse(ss, ss.csSrc, ss.packetInitial, ss.ssph.error, null, null);
									ss.ssplg.sendTerminate();
								}
							}
							ss.ssph.timeLast = System.currentTimeMillis();
						} else if (ss != null) {
							closeSession(ss);
						}
						if (packet == null) {
							continue;
						}
					}

					if (packet.ssi != null) {
						ss = (SessionStat) packet.ssi;
						// A closing session hands new requests to the dispatcher and drops
						// responses.
						if (ss.flagClosing) {
							if (packet.sign == 0) {
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": Subsequent request: Dispatcher [1]\r\n").toString());
								}
								listener.dispatcherPut(packet);
							}
							continue;
						}
						// The first packet builds the session. If the session was built but the
						// setup failed, a plugin rejection code or 603 is sent through the
						// session. If the session was never built, a plain 603 is sent, unless the
						// sender's connection closed.
						if (!ss.bInit) {
							try {
								initSessionStat(ss, packet);
							} catch (Throwable th) {
								if (ss.bInit) {
									changePhase(ss, 1);
									if (th instanceof RejectException) {
										int errorCode = ((RejectException) th).getCode();
										if (ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
													": send response=").append(String.valueOf(errorCode)).append(
													": rejected by session-plugin").toString());
										}
										sendFinalResponse(errorCode, "Rejected by SessionPlugin", ss, ss.csSrc,
												packet, true);
									} else {
										log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
										if (ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
													": send response=603: session making error").toString());
										}
										sendFinalResponse(603, "Session Making Error", ss, ss.csSrc, packet, true);
									}
									continue;
								} else {
									ErrorInfo.addError("S1", th);
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": send response=603: SessionStat: ").append(th.toString())
												.toString());
									}
									if (packet.trancon != null && packet.trancon.isClosed()) {
										if (ss.bLoggingWarning || ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": Warning: Transport connection has been closed (1): ")
													.append(packet.trancon.getPluginName()).toString());
										}
									} else {
										super.sendResponse(packet, 603, null, null, false);
									}
									continue;
								}
							}
							// A transport error during setup gives 603 with "transport:message".
							// Ordinary connection errors are not logged with a stack trace.
							if (ss.exTransport != null) {
								changePhase(ss, 1);
								if (!(ss.exTransport instanceof ConnectException)
										&& !(ss.exTransport instanceof SocketTimeoutException)
										&& !(ss.exTransport instanceof BindException)
										&& !(ss.exTransport instanceof NoRouteToHostException)
										&& !(ss.exTransport instanceof SSLPeerUnverifiedException)) {
									log.println(ss.prefixLog + ":", ss.exTransport, ss.loglevel, 8);
								}
								if (ss.bLoggingStatus) {
									StringBuilder sb = new StringBuilder();
									sb.append(ss.prefixLog).append(": send response=603: transport=")
											.append(ss.rulematch.transport);
									if (ss.rulematch.apCallDst != null) {
										sb.append("  dest=").append(ss.rulematch.apCallDst.toString());
									}
									sb.append(" : ").append(ss.exTransport.toString());
									log.filewriteln(sb.toString());
								}
								sendFinalResponse(603, new StringBuilder().append(ss.rulematch.transport).append(':')
										.append(ss.exTransport.getMessage()).toString(), ss, ss.csSrc, packet, true);
								continue;
							}
						}
						// A closed session passes a new INVITE or SUBSCRIBE to the dispatcher and
						// repeats the earlier CANCEL answer. It absorbs ACK and MACK and answers
						// anything else with 481.
						if (ss.bClosed) {
							if (packet.sign == 0) {
								if (packet.hashrequest == SIPheader.REQ_INVITE
										|| packet.hashrequest == SIPheader.REQ_SUBSCRIBE) {
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": Subsequent request: Dispatcher [2]\r\n").toString());
									}
									listener.dispatcherPut(packet);
									if (ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": warning: put a stacked packet in the dispatcher.\r\n")
												.toString());
									}
								} else if (packet.hashrequest == SIPheader.REQ_CANCEL) {
									if (ss.sCancelAccepted > 0) {
										super.sendResponse(packet, ss.sCancelAccepted, null, null, false);
									}
								} else if (packet.hashrequest != SIPheader.REQ_ACK
										&& packet.hashrequest != SIPheader.REQ_MACK) {
									super.sendResponse(packet, 481, null, null, false);
								}
							}
							continue;
						}
						// In phase 0, requests newer than the initial request are skipped.
						if (ss.ssph.phase == 0 && packet.seqnum > ss.packetInitial.seqnum) {
							continue;
						}
						if (packet.hashrequest == SIPheader.REQ_MIDCTRL) {
							try {
								procMidSessionControl(ss, packet);
							} catch (Throwable th) {
							}
							continue;
						}

						this.cntPacket++;
						ss.cntPacket++;
						addSessionTransport(packet.trancon, ss);
						SIPheaderTable header = packet.header;
						SessionPhase ssph = ss.ssph;

						String cseqHead = header.get("CSeq", "cseq");
						String from = header.get("From", "from");
						String head = SIPprotocol.getParam(from, "tag");
						ssph.timeLast = System.currentTimeMillis();

						// Decides which side sent the packet. A From tag equal to the caller's tag
						// or to the server-side tag toward the callee means the caller's dialog:
						// request 1, response 2. Until the caller tag is known, the raw From is
						// matched against srcFrom/dstFrom instead.
						if ((head != null && (head.equals(ss.csSrc.tag) || head.equals(ss.csDst.svside.tag)))
								|| (ss.csSrc.tag == null && (from.indexOf(ss.srcFrom) >= 0 || from
										.indexOf(ss.dstFrom) >= 0))) {
							if (packet.sign == 0) {
								csSrc = ss.csSrc;
								direction = 1;
							} else {
								csSrc = ss.csDst;
								direction = 2;
							}
						} else if (packet.sign == 0) {
							if (head != null
									&& packet.header.get("To", "to").indexOf("tag=") < 0
									&& ss.csSrc.uriContact != null
									&& ss.csSrc.uriContact.equalsIgnoreCase(SIPprotocol
											.getUri(packet.header.get("Contact", "contact")))) {
								csSrc = ss.csSrc;
								direction = 1;
								ss.csSrc.tag = head;
							} else {
								csSrc = ss.csDst;
								direction = 3;
							}
						} else {
							csSrc = ss.csSrc;
							direction = 4;
						}
						if (!failedOver && ss.bLoggingDebug) {
							StringBuilder sb = new StringBuilder();
							sb.append(ss.prefixLog);
							if (packet.bMirroring) {
								sb.append(": mirroring");
							}
							sb.append(": receive: from=").append(csSrc.bSrc ? "UAC:" : "UAS:")
									.append(packet.apRemote.toString()).append('(').append(packet.transport);
							if (packet.trancon != null) {
								sb.append('/').append(packet.trancon.getID());
							}
							sb.append(')').append(packet.packetDump());
							log.filewriteln(sb.toString());
						}

						RequestPacketStat rps;
						if (packet.sign == 0) {
							if (packet.obj != null) {
								Object obj = packet.getObject();
								if (obj instanceof RegisteredRecord) {
									if (ss.bRecvRes) {
										continue;
									}
									ss.resetRegisterRecord((RegisteredRecord) obj);
								}
							}
							if (csSrc.modeResponseDest > 0 && csSrc.transport.equals("UDP")) {
								packet.adjustResponseDestination(csSrc.modeResponseDest);
							}
							// packetSend is an unmodified copy used to answer the sender on
							// errors.
							packetSend = packet.duplicate((byte) 3);
							// Same method and CSeq as the initial request from the caller: a
							// retransmission or a failover copy.
							bResend = (ss.hashMethod == packet.hashrequest)
									&& (ss.packetInitial.seqnum == packet.seqnum)
									&& (direction == 1);

							// An ACK cannot be answered, so a bad ACK only marks the session to
							// close.
							if (packet.exception != null) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									sendFinalResponse(400, "Invalid SIP packet", ss, csSrc, packetSend, bResend);
									continue;
								}
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP packet");
							}

							// BYE and CANCEL do not update the sender's contact.
							if (packet.hashrequest != SIPheader.REQ_BYE
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								if (packet.apContactOrg != null)
									csSrc.apContactOrg = packet.apContactOrg;
								if (packet.apContact != null)
									csSrc.apContact = packet.apContact;
							}

							if (ss.bInitialPacket) {
								ss.ssph.timePhase[1] = System.currentTimeMillis();
								// The replaced Call-ID is keyed so the other side's packets find
								// this session.
								if (ss.flagReplaceUniqCallID) {
									KeyStat keystat = new KeyStat(csSrc.other.callid,
											ss.hashMethodOutsideDialog, packet.keystat.getKeyCode());
									listener.tblSession.put(keystat, ss);
									if (listener.bLogKeyStat) {
										log.filewrite(new StringBuilder().append(ss.prefixLog).append(
												": KS:NEW-B2B: ").append(packet.sph).append("//")
												.append(packet.aor).append(" = ").append(
														keystat.toString()).append("/SD\n\n")
												.toString());
									}
								}
							} else if (bResend) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": ignore ").append(packet.requestmethod).append(
											": it is resent initial request packet").toString());
								}
								// Once the initial request is out, a caller retransmission is
								// dropped; the earlier send handles retransmission.
								continue;
							}

							rps = new RequestPacketStat(packet);

							boolean bResendViaFrom = false;
							boolean matchRequestUri = false;
							boolean bReqUriSet = false;
							csSrc.apPacketDst = csSrc.other.apContact;
							matchNum = false;

							if (packet.hashrequest == SIPheader.REQ_ACK) {
								if (csSrc.svside.seqWaitACK == packet.seqnum
										&& csSrc.svside.responseWaitACK > 0) {
									matchNum = true;
									if (csSrc.other.responseWaitACK >= 300
											|| csSrc.svside.responseWaitACK >= 300) {
										bResendViaFrom = true;
										matchRequestUri = true;
										if (ss.packetInitial.seqnum == packet.seqnum) {
											ss.bWaitRetry = true;
											becomeZombie(ss);
										}
									}
								}
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									continue;
								}
							} else if (packet.hashrequest == SIPheader.REQ_CANCEL) {

								if (ss.sCancelAccepted > 0) {
									sendResponse(ss, csSrc, packetSend, ss.sCancelAccepted, null, null);
									continue;
								}
								// CANCEL needs an INVITE with the same CSeq number waiting for a
								// response, keyed like "1 INVITE".
								if (csSrc.tblWaitResponse.get(packet.seqnum + " INVITE") == null) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: ignore ").append(packet.requestmethod)
												.append(": there are no related INVITE").toString());
									}
									sendResponse(ss, csSrc, packetSend, 481, null, null);
									continue;
								}

								// A repeated CANCEL, already recorded, does not reach the plugin
								// again.
								if (csSrc.tblWaitResponse.get(cseqHead) == null) {
									matchNum = true;
								}
								matchRequestUri = true;
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									sendResponse(ss, csSrc, packetSend, 481, null, null);
									continue;
								}
							} else {
								if (!checkRequestUri(ss, csSrc, packet, matchRequestUri)) {
									if (packet.hashrequest == SIPheader.REQ_INVITE) {
										sendResponse(ss, csSrc, packetSend, 404, null, null);
										continue;
									} else if (packet.hashrequest == SIPheader.REQ_UPDATE
											&& ss.flag404UPDATEifUniqReqURI) {
										sendResponse(ss, csSrc, packetSend, 404, null, null);
										continue;
									} else {
										sendResponse(ss, csSrc, packetSend, 481, null, null);
										continue;
									}
								}
								// Only a higher CSeq counts as new; it is copied to the other
								// side's server-side counters.
								if (packet.seqnum > csSrc.seq) {
									matchNum = true;
									csSrc.seq = packet.seqnum;
									csSrc.other.svside.seq = csSrc.seq;
									if (packet.hashrequest == SIPheader.REQ_INVITE) {
										csSrc.seqInvite = packet.seqnum;
										csSrc.other.svside.seqInvite = csSrc.seqInvite;
									}
									// A new, higher-CSeq request after the session went zombie
									// waiting for a retry, while in the last phase, restarts the
									// session in place. The old initial request's branch key is
									// removed, the new one is registered, the per-call flags and
									// callee tag are reset, and the phase returns to 0.
									if (ss.bWaitRetry) {
										ss.bWaitRetry = false;
										if (ss.ssph.phase == ss.ssph.timeOut.length - 1) {

											if (packet.hashrequest == SIPheader.REQ_INVITE) {
												String sBranch = SIPprotocol.getParam(
														ss.packetInitial.header.get("Via", "via"), "branch");
												if (sBranch != null) {
													int oldKeyCode = SIPpacket.getKeyCode(sBranch.hashCode(),
															ss.packetInitial.aor, null);
													KeyStat oldStatRemove = new KeyStat(ss.packetInitial.callid,
															ss.hashMethodOutsideDialog, oldKeyCode);
													listener.tblSession.removeKeyStat(oldStatRemove);
													if (listener.bLogKeyStat) {
														log.filewrite(new StringBuilder().append(
																ss.prefixLog).append(": KS:REMOVE: ")
																.append(ss.packetInitial.sph).append("//")
																.append(ss.packetInitial.aor).append(" = ")
																.append(oldStatRemove.toString())
																.append("/CANCEL\n\n").toString());
													}
												}
												sBranch = SIPprotocol.getParam(packet.header.get("Via", "via"),
														"branch");
												if (sBranch != null) {
													int newKeyCode = SIPpacket.getKeyCode(sBranch.hashCode(),
															packet.aor, null);
													KeyStat keyStatP = new KeyStat(packet.callid,
															ss.hashMethodOutsideDialog, newKeyCode);
													listener.tblSession.put(keyStatP, ss);
													if (listener.bLogKeyStat) {
														log.filewrite(new StringBuilder().append(
																ss.prefixLog).append(": KS:NEW-INIT: ")
																.append(packet.sph).append("//")
																.append(packet.aor).append(" = ")
																.append(keyStatP.toString()).append(
																		"/CANCEL\n\n").toString());
													}
												}
											}

											ss.bSessionContinues = true;

											ss.packetInitial = packet.duplicate();
											ss.bRecvACK = false;
											ss.bRecvRes = false;
											ss.bRecvFinalRes = false;
											ss.bReserveTerminateClose = false;
											ss.csDst.tag = null;
											ss.ssph.bZombie = false;
											ss.ssph.setResultPhrase(null);
											ss.doIncRouteConcurrent();
											changePhaseForce(ss, 0);

											ss.bInitialPacket = true;
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder()
														.append(ss.prefixLog)
														.append(": Subsequent request: Re-Initialize the session\r\n")
														.toString());
											}
										}
									}
								}
							}

							// With a unique Call-ID the tag toward the other side is derived from
							// tag plus Call-ID.
							if (csSrc.tag == null || bResend) {
								csSrc.tag = head;
								if (ss.flagReplaceUniqCallID) {
									csSrc.other.svside.tag = StrID.uniqTag(csSrc.tag + csSrc.callid);
								} else {
									csSrc.other.svside.tag = csSrc.tag;
								}
							}

							String srcReqLine;
							String srcSubscriberParam;
							String srcURIparam;
							// srcReqLine is the tail from the last space on, e.g. " SIP/2.0" for
							// "INVITE sip:a@h SIP/2.0", leading space included. On a resend with a
							// rule request line, that line replaces the packet's own.
							if (ss.rulematch.requestline != null && (bResend || bResendViaFrom)) {
								if (bResend) {
									packet.request = ss.rulematch.requestline;
									packet.aor = SIPprotocol.getUri(packet.request);
								}
								srcReqLine = ss.rulematch.requestline.substring(ss.rulematch.requestline.lastIndexOf(' '));
								srcSubscriberParam = SIPprotocol.getSubscriberParam(ss.rulematch.requestline);
								srcURIparam = SIPprotocol.getHeaderParam(ss.rulematch.requestline);
							} else {
								srcReqLine = packet.request.substring(packet.request.lastIndexOf(' '));
								srcSubscriberParam = SIPprotocol.getSubscriberParam(packet.request);
								srcURIparam = SIPprotocol.getHeaderParam(packet.request);
								String str = SIPprotocol.replaceTransport(srcURIparam, csSrc.other.transport);
								if (str != null) {
									srcURIparam = str;
								}
							}

							if (ss.rulematch.flagUserSetDest && (bResend || bResendViaFrom)) {
								srcURIparam = SIPprotocol.removeParam(srcURIparam, "maddr");
							} else {
								String maddr = SIPprotocol.getParam(srcURIparam, "maddr");
								if (maddr != null) {
									try {
										InetAddress ia = InetAddress.getByName(maddr);
										if (ia != null) {
											String mes = packet.aor;
											int port = this.portListen;
											// The port follows the last ':' only beyond index 4,
											// so the colon in "sip:" is skipped. "sip:a@h:5070"
											// gives port 5070 and "sip:a@h"; otherwise portListen
											// is used. A bad port is logged and the default is
											// kept.
											int phr = mes.lastIndexOf(':');
											if (phr > 4) {
												try {
													port = Integer.parseInt(mes.substring(phr + 1));
													mes = mes.substring(0, phr);
												} catch (Exception ex) {
													log.print(ss.prefixLog + ":", ex, ss.loglevel, 8);
												}
											}
											AddrPort ap = new AddrPort(ia, port);
											// maddr naming this server rewrites the request URI
											// without the port. Any other host becomes the
											// destination.
											if (isThisListener(ap, csSrc)) {
												packet.request = SIPprotocol.composeRequestLine(
														packet.requestmethod, mes, srcSubscriberParam,
														srcURIparam, srcReqLine);
												packet.aor = SIPprotocol.getUri(packet.request);
											} else {
												csSrc.apPacketDst = ap;
											}
										}
									} catch (Exception ex) {
										log.print(ss.prefixLog + ":", ex, ss.loglevel, 8);
									}
								}
							}

							// Without multi-Via, the incoming Vias are removed and kept in
							// rps.arrVia, so the response can restore them. An ACK gets no
							// response, so its Vias are not kept.
							if (!ss.flagMultiVia) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									rps.arrVia = header.getArray("Via", "via");
								}
								header.remove("Via", "via");
							} else if (ss.flagPubAddrInVia) {
								String via = header.get("Via", "via");
								if (via != null) {
									AddrPort ap = SIPpacket.analyzeViaAddress(via);
									if (ap != null && !ap.isGlobalAddress() && csSrc.apPacketDst.isGlobalAddress()
											&& isLocalHost(ap, csSrc)) {
										if (packet.hashrequest != SIPheader.REQ_ACK) {
											rps.arrVia = header.getArray("Via", "via");
										}
										String str = SIPprotocol.removeParam(via, "received");
										StringBuilder sb = new StringBuilder(str.length()
												+ csSrc.other.strIFadr.length() + 10);
										sb.append(str);
										sb.append(";received=");
										sb.append(csSrc.other.strIFadr);
										header.replace("Via", "via", sb.toString());
									}
								}
							} else if (ss.flagHideLoopbackVia) {
								if (packet.hashrequest != SIPheader.REQ_ACK) {
									rps.arrVia = header.getArray("Via", "via");
								}
								replaceVia(ss, csSrc, packet);
							}

							if (direction == 1) {
								if (ss.rulematch.tblHeaderReq != null) {
									header.replace(ss.rulematch.tblHeaderReq);
								}
								replaceHeaderHu(ss, csSrc, packet, "From", ss.rulematch.huDstFrom);
								replaceHeaderHu(ss, csSrc, packet, "To", ss.rulematch.huDstTo);

								if (ss.packetInitial.seqnum == packet.seqnum
										&& ss.hashMethod == packet.hashrequest) {
									// Abandon-Timer on the initial request sets timeOut[1] and is
									// not forwarded. "30" gives 30000 ms and "500ms" gives 500;
									// values of 0 or less are ignored.
									String str = header.get("Abandon-Timer", "abandon-timer");
									if (str != null) {
										header.remove("Abandon-Timer", "abandon-timer");
										boolean bMs = false;
										if (str.endsWith("ms")) {
											bMs = true;
											str = str.substring(0, str.length() - 2);
										}
										long tm = Long.parseLong(str);
										if (tm > 0L) {
											if (bMs) {
												ssph.timeOut[1] = tm;
											} else {
												ssph.timeOut[1] = tm * 1000L;
											}
										}
									}
								}

							} else {
								// Requests from the callee side carry the session's From/To
								// swapped.
								replaceHeader(ss, csSrc, packet, "From", ss.srcTo + ss.srcToPara, null);
								replaceHeader(ss, csSrc, packet, "To", ss.srcFrom + ss.srcFromPara, null);
							}

							// A resend toward a rule destination or route set replaces Route with
							// the rule's route set. With flagKeepOriginalRoute, the rule set goes
							// in at the first Route's position, after a top Route pointing here is
							// dropped.
							if (bResend && (ss.rulematch.flagUserSetDest || ss.rulematch.szRouteSet != null)) {
								if (ss.flagKeepOriginalRoute == false) {
									header.remove("Route", "route");
									if (ss.rulematch.szRouteSet != null) {
										header.add("Route", "route", ss.rulematch.szRouteSet);
									}
								} else if (ss.rulematch.szRouteSet != null) {
									int index = header.getIndex("Route", "route");
									if (index >= 0) {
										String route = header.get("Route", "route");
										if (route != null) {
											if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
												header.discard("Route", "route");
											}
										}
										header.add(index, "Route", "route", ss.rulematch.szRouteSet);
									} else {
										header.add("Route", "route", ss.rulematch.szRouteSet);
									}
								}
							}
							String route = header.get("Route", "route");
							if (route != null) {
								if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
									header.discard("Route", "route");
								}
							}

							// A request URI naming this server means the previous hop used strict
							// routing. The last Route becomes the request URI, and a contact this
							// server rewrote is mapped back to the real one.
							String aor = packet.aor;
							if (aor.equals("sip:" + csSrc.strIFapListener)
									|| aor.equals("sip:" + csSrc.strIFap)
									|| aor.equals("sip:" + csSrc.strIFadr + ':' + csSrc.portInit)) {

								String lastRoute = header.getLast("Route", "route");
								if (lastRoute != null) {
									String str = SIPprotocol.removeParam(SIPprotocol.getUriAndParam(lastRoute), "lr");
									if (csSrc.other.uriReplacedContact != null
											&& str.equalsIgnoreCase(csSrc.other.uriReplacedContact)
											|| csSrc.other.uriReplacedContactOrg != null
											&& str.equalsIgnoreCase(csSrc.other.uriReplacedContactOrg)) {
										str = csSrc.other.uriContact;
									}
									packet.request = SIPprotocol.composeRequestLine(
											packet.requestmethod, str,
											(ss.flagKeepSubscParam) ? srcSubscriberParam : null,
											(ss.flagKeepURIparam) ? srcURIparam : null, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
									header.discardLast("Route", "route");
									bReqUriSet = true;
								}
							}

							route = header.getLast("Route", "route");
							if (route != null && StrUtil.indexOfIgnoreCase(route, ";lr") < 0) {
								if (isThisListener(SIPpacket.analyzeRouteAddress(route), csSrc)) {
									header.discardLast("Route", "route");
								}
							}

							// A client behind NAT whose last Record-Route equals its sent-by
							// address has that entry tied to its observed address. Optionally the
							// header is rewritten to that address.
							if (packet.bFromBehindNAT && packet.apSentBy != null) {
								String recordRoute = header.getLast("Record-Route", "record-route");
								if (recordRoute != null) {
									AddrPort ap = SIPpacket.analyzeRouteAddress(recordRoute);
									if (ap.equals(packet.apSentBy)) {
										csSrc.apRoute = packet.apRemote;
										csSrc.apRouteOrg = ap;
										if (ss.flagReplLastRRouteNAT) {
											header.discardLast("Record-Route", "record-route");
											header.add("Record-Route", "record-route",
													SIPprotocol.replaceUriLine(recordRoute, null,
															"sip:" + csSrc.apRoute.toString()));
										}
									}
								}
							}

							if (bResend || ss.flagAcceptRouteSetAlways
									|| (ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest == SIPheader.REQ_INVITE)) {
								String[] arrRoute = header.getArray("Record-Route", "record-route");
								if (arrRoute != null) {
									csSrc.arrRoute = arrRoute;
									if (ss.flagReqStatRoute) {
										rps.arrRoute = arrRoute;
									}
								}
							}

							if (ss.flagReqStatRoute && rps.arrRoute == null) {
								rps.arrRoute = header.getArray("Record-Route", "record-route");
							}

							// Without multiple Record-Route, this server hides the path.
							// Record-Route is dropped, and the other side's stored route set is
							// sent as Route.
							if (!ss.flagMultiRecordRoute && !bResendViaFrom) {
								header.remove("Record-Route", "record-route");
								if (csSrc.other.arrRoute != null) {
									header.add("Route", "route", csSrc.other.arrRoute);
								}
							}

							route = header.get("Route", "route");
							if (route != null) {
								AddrPort ap = SIPpacket.analyzeRouteAddress(route);

								// The top Route picks the next hop unless the sender is behind NAT
								// with a private route address and flagFollowRouteNAT is off. A
								// route to this host goes to the other side's interface instead.
								if (ss.flagFollowRouteNAT || !csSrc.bInNAT || ap.isGlobalAddress()) {
									if (ap.equals(csSrc.other.apContactOrg)) {
										csSrc.apPacketDst = csSrc.other.apContact;
									} else {
										if (csSrc.other.apRouteOrg != null && ap.equals(csSrc.other.apRouteOrg)) {
											ap = csSrc.other.apRoute;
										}
										csSrc.apPacketDst = ap;
									}
									if (isLocalHost(csSrc.apPacketDst, csSrc)) {
										csSrc.apPacketDst = new AddrPort(csSrc.other.apIF);
									}
								}
								// A strict route (no ;lr) is consumed. With
								// flagReplaceReqURIwithRoute it becomes the request URI, and the
								// old URI, un-replaced, is appended as the last Route.
								if (StrUtil.indexOfIgnoreCase(route, ";lr") < 0) {
									header.discard("Route", "route");
									if (ss.flagReplaceReqURIwithRoute) {
										String str = packet.aor;
										packet.request = SIPprotocol.composeRequestLine(
												packet.requestmethod, SIPprotocol.getUriAndParam(route),
												(ss.flagKeepSubscParam) ? srcSubscriberParam : null,
												(ss.flagKeepURIparam) ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
										bReqUriSet = true;
										if (csSrc.other.uriReplacedContact != null
												&& str.equalsIgnoreCase(csSrc.other.uriReplacedContact)) {
											str = csSrc.other.uriContact;
										}
										StringBuilder sb = new StringBuilder(str.length() + 2);
										sb.append('<');
										sb.append(str);
										sb.append('>');
										header.add("Route", "route", sb.toString());
									}
								}
							}

							if (ss.flagAddRRoute) {
								// Capacity estimate: 6 for "<sip:" and ">", 14 for ";transport="
								// plus three letters, 4 for ";kc=", 3 for ";lr". ftag is not
								// counted; the builder grows as needed.
								int capacity = csSrc.other.strIFapListener.length() + 6;
								if (!csSrc.other.transport.equals("UDP")) {
									capacity += 14;
								}
								String kcHex = null;
								if (ss.csSrc.hopSpiral > 0) {
									kcHex = Integer.toHexString(csSrc.keycodeBase != 0 ? csSrc.keycodeBase : csSrc.keycode);
									capacity = capacity + 4 + kcHex.length();
								}
								if (ss.flagAddRRouteLR) {
									capacity += 3;
								}
								StringBuilder sb = new StringBuilder(capacity);
								sb.append('<');
								sb.append("sip:");
								sb.append(csSrc.other.strIFapListener);
								if (!csSrc.other.transport.equals("UDP")) {
									sb.append(";transport=");
									sb.append(csSrc.other.transport.toLowerCase());
								}
								if (kcHex != null) {
									sb.append(";kc=");
									sb.append(kcHex);
								}
								if (ss.flagFtagRecordRoute) {
									sb.append(";ftag=");
									sb.append(csSrc.svside.tag);
								}
								if (ss.flagAddRRouteLR) {
									sb.append(";lr>");
								} else {
									// A Record-Route without ;lr gets a session key on this
									// listener URI, so later strict-routed requests find the
									// session.
									sb.append('>');
									packet.keystat = addNewKeyStat(ss, csSrc, csSrc.other.callid,
											csSrc.svside.tag, "sip:" + csSrc.strIFapListener,
											csSrc.hopSpiral);
								}
								header.insert("Record-Route", "record-route", sb.toString());
							}

							try {
								replaceContact(ss, csSrc, packet);
							} catch (IllegalArgumentException e) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": failed: invalid SIP port number").toString());
								}
								sendFinalResponse(603, "Invalid SIP port", ss, csSrc, packetSend, bResend);
								continue;
							}

							if (csSrc.other.hopSpiral >= 0 && header.get("Contact", "contact") != null) {
								KeyStat keystat = addNewKeyStat(ss, csSrc);
								if (keystat != null) {
									packet.keystat = keystat;
								}
							}

							header.remove("X-Destination", "x-destination");
							String referTo = header.get("Refer-To", "refer-to");
							if (referTo != null) {
								try {
									SIPaddrPort sap = SIPaddrPort.toAddrPort(referTo);
									// A Refer-To aimed at this server through a different
									// interface is pointed at the other side's listener. The user
									// part is kept, e.g. "sip:bob@" + listener. A failure is
									// logged and the header stays as is.
									if (!csSrc.other.apIF.equals(sap) && isThisListener(sap, csSrc)) {
										String uri = SIPprotocol.getUri(referTo);
										int at = uri.indexOf('@');
										String userPart;
										if (at > 0) {
											userPart = uri.substring(0, at + 1);
										} else {
											userPart = "sip:";
										}
										StringBuilder sb = new StringBuilder(userPart.length()
												+ csSrc.other.strIFapListener.length());
										sb.append(userPart);
										sb.append(csSrc.other.strIFapListener);
										header.replace("Refer-To", "refer-to",
												SIPprotocol.replaceUriLine(referTo, null, sb.toString()));
									}
								} catch (Throwable th) {
									log.println(new StringBuilder().append(ss.prefixLog)
											.append(": failed: Unresolvable Refer-To URI: ")
											.append(SIPprotocol.getUri(referTo)).append(": ")
											.append(th.toString()).toString(), ss.loglevel, 16);
								}
							}

							// Request URI when routing did not set it. From the caller: the callee
							// contact, then the rule request line on a resend, then the rule's
							// dstContact, then the converted URI. From the callee: the caller
							// contact, else the caller's From.
							if (!bReqUriSet) {
								if (direction == 1) {
									if (csSrc.other.uriContact != null && !bResend && !bResendViaFrom) {
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												csSrc.other.uriContact,
												ss.flagKeepSubscParam ? srcSubscriberParam : null,
												ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else if (ss.rulematch.requestline != null && (bResend || bResendViaFrom)) {
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												SIPprotocol.getUri(ss.rulematch.requestline), srcSubscriberParam,
												srcURIparam, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else if (ss.rulematch.dstContact != null) {
										if (SIPprotocol.getParam(ss.rulematch.dstContact, "transport") != null) {
											srcURIparam = SIPprotocol.removeParam(srcURIparam, "transport");
										}
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
												ss.rulematch.dstContact,
												ss.flagKeepSubscParam ? srcSubscriberParam : null,
												ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									} else {
										String str = packet.aor;
										if (csSrc.other.urltype != null) {
											str = SIPprotocol.convURLtype(csSrc.other.urltype, str,
													csSrc.other.strIFapListener, true, ss.flagAddUserPhoneFromTelURI);
										}
										packet.request = SIPprotocol.composeRequestLine(packet.requestmethod, str,
												null, srcURIparam, srcReqLine);
										packet.aor = SIPprotocol.getUri(packet.request);
									}
								} else if (csSrc.other.uriContact != null) {
									packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
											csSrc.other.uriContact, ss.flagKeepSubscParam ? srcSubscriberParam : null,
											ss.flagKeepURIparam ? srcURIparam : null, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
								} else {
									packet.request = SIPprotocol.composeRequestLine(packet.requestmethod,
											ss.srcFrom + ss.srcFromPara, srcSubscriberParam, srcURIparam, srcReqLine);
									packet.aor = SIPprotocol.getUri(packet.request);
								}
							}

							// CANCEL and a non-2xx ACK must carry the INVITE's branch and go to
							// the INVITE's destination. So the values saved when the INVITE was
							// sent are reused instead of composing a new branch.
							if (matchRequestUri) {
								csSrc.apPacketDst = csSrc.apLastSentInvite;
								csSrc.apLastSent = csSrc.apPacketDst;
								csSrc.branchID = csSrc.branchIDinvite;
								header.insert("Via", "via",
										SIPpacket.composeVia(csSrc.other.strIFapInvite, csSrc.branchID,
												ss.flagAddRport, csSrc.other.transport));
							} else {
								csSrc.apLastSent = csSrc.apPacketDst;
								if (!ss.flagMultiVia) {
									String via = packetSend.header.get("Via", "via");
									if (via != null) {
										String sBranch = SIPprotocol.getParam(via, "branch");
										if (sBranch != null) {
											packet.hashOriginalBranch = sBranch.hashCode();
										}
									}
								}
								// A null branch ID means the request looped back; the sender gets
								// 482.
								String branchID = composeBranchID(packet, ss, csSrc);
								if (branchID == null) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: loop detected from ").append(
												packet.apRemote.toString()).toString());
									}
									sendFinalResponse(482, "Loop Detected", ss, csSrc, packetSend, bResend);
									continue;
								}
								csSrc.branchID = branchID;
								if (ss.flagMultiVia) {
									header.insert("Via", "via",
											SIPpacket.composeVia(csSrc.other.strIFap, csSrc.branchID, ss.flagAddRport,
													csSrc.other.transport));
								} else {
									// Without multi-Via the new Via is the only one, at index 0.
									header.add(0, "Via", "via",
											SIPpacket.composeVia(csSrc.other.strIFap, csSrc.branchID, ss.flagAddRport,
													csSrc.other.transport));
								}
								// Saved for a later CANCEL or ACK of this INVITE (see
								// matchRequestUri above).
								if (packet.hashrequest == SIPheader.REQ_INVITE) {
									csSrc.apLastSentInvite = csSrc.apPacketDst;
									csSrc.branchIDinvite = csSrc.branchID;
									csSrc.other.strIFapInvite = csSrc.other.strIFap;
								}
							}

						} else {
							// A response must match a request recorded on the server side under
							// the same CSeq header. Unmatched responses are dropped silently.
							rps = csSrc.svside.tblWaitResponse.get(cseqHead);
							if (rps == null) {
								if (ss.bLoggingSystem) {
									log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
											": failed: no request: CSeq=").append(cseqHead).append(
											"  res=").append(packet.responsecode).toString());
								}
								continue;
							}
							csSrc.apPacketDst = rps.apResponse;

							if (packet.exception != null && !(packet.exception instanceof UnknownHostException)) {
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP packet");
							}

							ssph.timeLastResponse = ssph.timeLast;

							if (packet.responsecode < 300 && packet.hashrequest != SIPheader.REQ_BYE
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								if (packet.apContactOrg != null)
									csSrc.apContactOrg = packet.apContactOrg;
								if (packet.apContact != null)
									csSrc.apContact = packet.apContact;
							}
							bInvite = ss.hashMethod == packet.hashrequest
									&& ss.packetInitial.seqnum == packet.seqnum && direction == 2;

							// The callee To tag is taken from the first response above 100.
							// Responses to the initial request refresh it until a final one
							// arrives.
							if (!ss.bRecvFinalRes && packet.responsecode > 100 && (csSrc.tag == null || bInvite)) {
								csSrc.tag = SIPprotocol.getParam(header.get("To", "to"), "tag");
								if (ss.flagReplaceUniqCallID) {
									csSrc.other.svside.tag = StrID.uniqTag(csSrc.tag + csSrc.callid);
								} else {
									csSrc.other.svside.tag = csSrc.tag;
								}
							}

							if (packet.apSentBy != null) {
								topMost = header.get("Via", "via");
								if (ss.flagAdjustIF) {
									String received = SIPprotocol.getParam(topMost, "received");
									if (received != null && !listener.util.isRestrictInterface(received)) {
										AddrPort ap = SIPpacket.analyzeViaAddress(topMost);
										if (ap != null) {
											csSrc.apIF = ap;
											csSrc.strIFap = csSrc.apIF.toString();
											csSrc.strIFadr = csSrc.apIF.szAddr;
											if (csSrc.other.uriReplacedContact != null
													&& !SIPaddrPort.toAddrPort(csSrc.other.uriReplacedContact).szAddr
															.equals(csSrc.apIF.szAddr)) {
												int at = csSrc.other.uriReplacedContact.indexOf('@');
												String userPart;
												if (at > 0) {
													userPart = csSrc.other.uriReplacedContact.substring(0, at + 1);
												} else {
													userPart = "sip:";
												}
												StringBuilder sb = new StringBuilder(userPart.length()
														+ csSrc.strIFapListener.length());
												sb.append(userPart);
												sb.append(csSrc.strIFapListener);
												csSrc.other.uriReplacedContact = sb.toString();
											}
										}
									}
								}

								// The saved original Vias are restored. topMost becomes the Via
								// the response is sent to.
								if (rps.arrVia != null) {
									header.remove("Via", "via");
									header.add(0, "Via", "via", rps.arrVia);
									topMost = rps.arrVia[0];
								} else {
									topMost = header.discard("Via", "via");
								}
								if (ss.flagReParseVia && topMost != null) {
									AddrPort ap = SIPpacket.analyzeViaAddress(topMost);
									if (ap != null) {
										if (!SIPpacket.bResponsePort || csSrc.apPacketDst != null
												&& !ap.szAddr.equals(csSrc.apPacketDst.szAddr)
												|| isLocalHost(ap, csSrc)
												|| StrUtil.indexOfIgnoreCase(topMost, ";rport") > 0) {
											csSrc.apPacketDst = ap;
										}
									}
								}
							}

							// Route set learned from responses. With multiple Record-Route,
							// entries that belong to the other side's route set are dropped, plus
							// one more for this server's own entry. For example, 5 reversed
							// entries with 2 on the other side keep 5-2-1 = 2 entries, copied from
							// index 3. If that count is 0 or less, the previous route set stays.
							// Without the other side's route set, only the first entry is dropped,
							// and a single entry yields an empty array. A 2xx response with no
							// Record-Route clears the route set.
							if (ss.flagAcceptRouteSetAlways
									|| ss.flagAcceptRouteSetAnyINVITE && packet.hashrequest == SIPheader.REQ_INVITE
									|| ss.packetInitial.seqnum == packet.seqnum && !csSrc.bSrc
									&& packet.hashrequest != SIPheader.REQ_CANCEL) {
								String[] routeReverse = header.getArrayReverse("Record-Route", "record-route");
								if (routeReverse != null) {
									if (ss.flagMultiRecordRoute) {
										if (csSrc.other.arrRoute != null) {
											int cnt = routeReverse.length - csSrc.other.arrRoute.length - 1;
											if (cnt > 0) {
												csSrc.arrRoute = new String[cnt];
												System.arraycopy(routeReverse, csSrc.other.arrRoute.length + 1,
														csSrc.arrRoute, 0, csSrc.arrRoute.length);
											}
										} else {
											int cnt = routeReverse.length - 1;
											csSrc.arrRoute = new String[cnt];
											if (cnt > 0) {
												System.arraycopy(routeReverse, 1, csSrc.arrRoute, 0,
														csSrc.arrRoute.length);
											}
										}
									} else {
										csSrc.arrRoute = routeReverse;
									}
								} else if (packet.responsecode >= 200 && packet.responsecode < 300) {
									csSrc.arrRoute = null;
								}
							}

							// Without multiple Record-Route, only this server's own entry
							// survives. For 180-299 it is re-added together with the stored route
							// set, so the receiver sees a route through this server.
							if (!ss.flagMultiRecordRoute) {
								String route = header.getLast("Record-Route", "record-route");
								if (route != null && route.indexOf(csSrc.strIFapListener) >= 0) {
									header.discardLast("Record-Route", "record-route");
								} else {
									route = null;
								}
								header.remove("Record-Route", "record-route");
								if (packet.responsecode >= 180 && packet.responsecode <= 299) {
									if (route != null) {
										header.add("Record-Route", "record-route", route);
									}
									if (ss.flagReqStatRoute) {
										if (rps.arrRoute != null) {
											header.add("Record-Route", "record-route", rps.arrRoute);
										}
									} else if (csSrc.other.arrRoute != null) {
										header.add("Record-Route", "record-route", csSrc.other.arrRoute);
									}
								}
							}

							try {
								if (ss.flagMultiRecordRoute) {
									replaceResponseRecordRoute(ss, csSrc, packet);
								}
								replaceContact(ss, csSrc, packet);
							} catch (IllegalArgumentException e) {
								ss.bReserveTerminateClose = true;
								ss.ssph.setResultPhrase("Invalid SIP port");
							}
							// From and To revert to the original request's headers, with this
							// side's tag placed into To.
							packet.header.replace("From", "from", rps.headerFrom);
							String toTag = ss.flagReplaceUniqCallID ? csSrc.other.svside.tag : csSrc.tag;
							if (bInvite) {
								if (toTag != null) {
									rps.headerTo = SIPprotocol.replaceTag(rps.headerTo, toTag);
								}
							} else if (toTag != null && StrUtil.indexOfIgnoreCase(rps.headerTo, "tag=") < 0) {
								StringBuilder sb = new StringBuilder(rps.headerTo.length() + toTag.length() + 5);
								sb.append(rps.headerTo);
								sb.append(";tag=");
								sb.append(toTag);
								rps.headerTo = sb.toString();
							}
							packet.header.replace("To", "to", rps.headerTo);
						}

						// SDP rewrite failures: port allocation or mapping gives 486, others 603.
						// A request is rejected; a response still goes through and the session is
						// marked to close.
						if (packet.content != null) {
							int contentCode = packet.content.getContentCode();
							if (contentCode == Sdp.CONTENT_TYPE_HASH || contentCode == Mixed.CONTENT_TYPE_HASH) {

								if (ss.flagAddRemoteIpIfSDP) {
									header.add("X-Remote", "x-remote", packet.apRemote.toString());
								}

								if (csSrc.tblRtpex != null || ss.flagNATforce
										|| ss.payloadTypesAudio != null || ss.payloadTypesVideo != null
										|| ss.flagTakeSDPmultipart) {
									packet.duplicateContent();

									Sdp sdp = (Sdp) Content.getContent(packet.getContent(), "application/sdp");
									if (sdp != null) {
										try {
											if (csSrc.tblRtpex != null || ss.flagNATforce) {
												replaceSDP(packet, sdp, ss, csSrc);
											}

											if (ss.payloadTypesAudio != null || ss.payloadTypesVideo != null) {
												replacePayload(packet, sdp, ss);
											}
										} catch (Throwable th) {
											int errorCode;
											String phrase;
											if (th instanceof BindException) {
												errorCode = 486;
												phrase = "Port Allocation failed";
											} else if (th instanceof PortMappingException) {
												errorCode = 486;
												phrase = "Port Mapping failed";
											} else {
												errorCode = 603;
												phrase = "Invalid SDP";
												log.print(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (packet.sign == 0) {
												sendFinalResponse(errorCode, phrase, ss, csSrc, packetSend, bResend);
												continue;
											}
											ss.ssph.setResultPhrase(phrase);
											ss.bReserveTerminateClose = true;
										}

										if (ss.flagTakeSDPmultipart) {
											packet.content = sdp;
										}
									}
								}

								if (ss.flagContentVariable) {
									replaceSDPcontentVariable(packet.content, ss, csSrc);
								}
							}

							if (ss.bLoggingStatus) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog)
										.append(": content-type=").append(
												packet.content.getContentType()).append("  plugin=")
										.append(packet.content.getClass().getName()).append("\r\n")
										.toString());
							}
						}

						packet.header.remove("X-SDP-C", "x-sdp-c");

						if (ss.flagReplaceUniqCallID) {
							header.replace("Call-ID", "call-id", csSrc.other.callid);
						}

						// With a fixed address, the first destination is pinned and reused for
						// every later packet to that side.
						if (csSrc.other.flagFixedAddrPort) {
							if (csSrc.other.apFixedAddrPort == null) {
								csSrc.other.apFixedAddrPort = csSrc.apPacketDst;
							} else {
								csSrc.apPacketDst = csSrc.other.apFixedAddrPort;
							}
						}

						if (ss.bLoggingStatus) {
							StringBuilder sb = new StringBuilder();
							sb.append(ss.prefixLog);
							if (packet.bMirroring) {
								sb.append(": mirroring");
							}
							sb.append(": pkt=").append(ss.cntPacket).append(" dp=").append(direction)
									.append(" st=").append(sizeStackedPacket()).append(' ');
							if (direction != 1 && direction != 4) {
								sb.append(ss.dstTo).append('(').append(packet.apRemote.toString())
										.append(") --> ").append(ss.srcFrom).append('(')
										.append(csSrc.apPacketDst != null ? csSrc.apPacketDst.toString() : "server")
										.append(')');
							} else {
								sb.append(ss.srcFrom).append('(').append(packet.apRemote.toString())
										.append(") --> ").append(ss.dstTo).append('(')
										.append(csSrc.apPacketDst != null ? csSrc.apPacketDst.toString() : "server")
										.append(')');
							}
							sb.append("\r\n    send=\"").append(packet.request).append("\"\r\n");
							log.filewriteln(sb.toString());
						}

						boolean invokeSucceeded = true;

						// The request is recorded before the plugin runs. If the plugin removes
						// the entry, the request is treated as consumed and not forwarded.
						if (packet.sign == 0) {
							if (packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_MACK) {
								csSrc.tblWaitResponse.put(cseqHead, rps);
							}
							if (matchNum) {
								try {
									invokeSucceeded = ss.ssplg.invokeProc(csSrc, packet);
								} catch (Throwable th) {
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
								}
								if (invokeSucceeded && packet.hashrequest != SIPheader.REQ_ACK
										&& csSrc.tblWaitResponse.get(cseqHead) == null) {
									invokeSucceeded = false;
								}
							}
							ssph.timeLast = System.currentTimeMillis();

							// An ACK for a response from the other side clears both waits; the far
							// side's wait is cleared only if the plugin succeeded. An ACK for a
							// response generated here is absorbed.
							if (packet.hashrequest == SIPheader.REQ_ACK) {
								ss.bRecvACK = true;
								if (csSrc.other.responseWaitACK > 0) {
									csSrc.svside.responseWaitACK = 0;
									csSrc.svside.seqWaitACK = 0L;
									if (invokeSucceeded) {
										csSrc.other.responseWaitACK = 0;
										csSrc.other.seqWaitACK = 0L;
									}
								} else if (csSrc.svside.responseWaitACK > 0 || csSrc.svside.bIgnoreACK) {
									csSrc.svside.responseWaitACK = 0;
									csSrc.svside.seqWaitACK = 0L;
									csSrc.svside.bIgnoreACK = true;
									if (ss.bLoggingWarning || ss.bLoggingStatus) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": Accept ACK and doesn't forward it").toString());
									}
									continue;
								}
							}
							if (invokeSucceeded == false) {
								continue;
							}
							// CANCEL of the initial request. Before any response: 200, then 487 on
							// the INVITE. After a provisional response: 200 and termination. After
							// a final response: 481.
							if (packet.hashrequest == SIPheader.REQ_CANCEL
									&& ss.packetInitial.seqnum == packet.seqnum && direction == 1) {
								if (ss.bRecvRes) {
									if (!ss.bRecvFinalRes) {
										sendResponse(ss, csSrc, packetSend, 200, null, null);
										ss.sCancelAccepted = 200;
										ss.ssplg.sendTerminate(packet);
										ss.senderEnd = 1;
										if (ssph.result == 6) {
											ssph.result = 2;
										}
									} else {
										// With flagRejectCANCELAfterFinal the 481 is not
										// remembered and no CANCEL goes onward.
										if (ss.flagRejectCANCELAfterFinal) {
											sendResponse(ss, csSrc, packetSend, 481, null, null);
										} else {
											sendResponse(ss, csSrc, packetSend, 481, null, null);
											ss.sCancelAccepted = 481;
											if (ss.ssplg instanceof InviteSession) {
												((InviteSession) ss.ssplg).sendCANCEL(ss.csDst, packet);
												ss.ssph.timeOut[ss.ssph.phase] = 64L * ss.timerT1;
											}
										}
									}
									continue;
								}
								sendResponse(ss, csSrc, packetSend, 200, null, null);
								ss.sCancelAccepted = 200;
								if (ssph.result == 6) {
									changePhaseFinal(ss);
									ssph.result = 2;
									ssph.error = 487;
									sendResponse(ss, csSrc, ss.packetInitial, ssph.error, null, null);
									becomeZombie(ss);
									ss.ssph.timeOut[ss.ssph.timeOut.length - 1] = 64L * ss.timerT1;
								}
								continue;
							}

							// Max-Forwards is decremented, e.g. 70 becomes 69. A result at or
							// below limitHopCount is answered with 483.
							String maxForwards = header.get("Max-Forwards", "max-forwards");
							if (maxForwards != null) {
								int hops = Integer.parseInt(maxForwards) - 1;
								if (hops <= ss.limitHopCount) {
									if (ss.bLoggingSystem) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
												": failed: too many hops from ").append(
												packet.apRemote.toString()).toString());
									}
									sendFinalResponse(483, "Too many hops", ss, csSrc, packetSend, bResend);
									continue;
								}
								header.replace("Max-Forwards", "max-forwards", Integer.toString(hops));
							}

							// Recorded on the receiving side's server side, where the matching
							// response is looked up.
							if (packet.hashrequest != SIPheader.REQ_ACK && packet.hashrequest != SIPheader.REQ_MACK) {
								csSrc.other.svside.tblWaitResponse.put(cseqHead, rps);
							}
						} else {
							if (packet.hashrequest == SIPheader.REQ_INVITE && packet.responsecode >= 200) {
								csSrc.responseWaitACK = packet.responsecode;
								csSrc.seqWaitACK = packet.seqnum;
							}
							// The plugin sees a response only while its request is active, and
							// always for responses to the initial INVITE.
							if (rps.timeExpire == 0L || (packet.hashrequest == SIPheader.REQ_INVITE
									&& ss.packetInitial.seqnum == packet.seqnum && direction == 2)) {
								try {
									invokeSucceeded = ss.ssplg.invokeProc(csSrc, packet);
								} catch (Throwable th) {
									log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
								}
							}

							if (packet.bBeIgnored) {
								continue;
							}

							if (bInvite) {
								ss.bRecvRes = true;
								if (ss.recRequestW4R != null) {
									ss.recRequestW4R.cancelRequest();
									ss.recRequestW4R = null;
								}

								if (!ss.bKeyStatSetSpiralB2B && ss.flagReplaceUniqCallID
										&& ss.csSrc.svside.tag != null && ss.csDst.svside.tag != null
										&& ss.totalHopSpiral > 1) {
									ss.bKeyStatSetSpiralB2B = true;
									KeyStat keystatSD = new KeyStat(ss.csSrc.callid, ss.hashMethodOutsideDialog,
											SIPpacket.getKeyCode(0, ss.csDst.uriReplacedContact, ss.csSrc.svside.tag));
									listener.tblSession.put(keystatSD, ss);
									if (listener.bLogKeyStat) {
										StringBuilder sb = new StringBuilder();
										sb.append(ss.prefixLog).append(": KS:NEW-B2B-SPIRAL: 0").append('/');
										if (ss.csDst.tag != null) {
											sb.append(ss.csSrc.svside.tag);
										}
										sb.append('/');
										sb.append(ss.csDst.uriReplacedContact).append(" = ");
										sb.append(keystatSD.toString());
										sb.append("/SD");
										log.filewriteln(sb.toString());
									}

									KeyStat keystatDS = new KeyStat(ss.csDst.callid, ss.hashMethodOutsideDialog,
											SIPpacket.getKeyCode(0, ss.csSrc.uriReplacedContact, ss.csDst.svside.tag));
									listener.tblSession.put(keystatDS, ss);
									if (listener.bLogKeyStat) {
										StringBuilder sb = new StringBuilder();
										sb.append(ss.prefixLog).append(": KS:NEW-B2B-SPIRAL: 0").append('/');
										if (ss.csSrc.tag != null) {
											sb.append(ss.csDst.svside.tag);
										}
										sb.append('/');
										sb.append(ss.csSrc.uriReplacedContact).append(" = ");
										sb.append(keystatDS.toString());
										sb.append("/DS\r\n");
										log.filewriteln(sb.toString());
									}
								}

								if (packet.responsecode >= 200) {
									ss.bRecvFinalRes = true;

									String agent = packet.header.get("Server", "server");
									if (agent == null) {
										agent = packet.header.get("User-Agent", "user-agent");
									}

									if (agent != null) {
										ss.csDst.nameUserAgent = agent;
									}
								} else if (packet.responsecode == 100 && !ss.bSessionContinues) {
									continue;
								}
								ss.rulematch.setResHeaders(packet);
								// After a final failure the ACK has to reach this session, so a
								// key is added for it.
								if (packet.responsecode >= 300) {
									addNewKeyStat(ss, csSrc, csSrc.other.callid,
											ss.flagReplaceUniqCallID ? csSrc.other.svside.tag : csSrc.tag,
											ss.packetInitial.aor, csSrc.other.hopSpiral);
								}
							}

							if (bInvite && ss.flagMultiRecordRoute && ss.totalHopSpiral > 1
									&& csSrc.other.hopSpiral == 0) {
								KeyStat keystat = new KeyStat(packet.callid, ss.hashMethodOutsideDialog, 0);
								listener.tblSession.put(keystat, ss);
								if (listener.bLogKeyStat) {
									log.filewrite(new StringBuilder().append(ss.prefixLog)
											.append(": KS:NEW-ROUTE: = ").append(keystat.toString())
											.append("\n\n").toString());
								}
							}

							if (csSrc.other.hopSpiral >= 0 && header.get("Contact", "contact") != null) {
								addNewKeyStat(ss, csSrc);
								if (ss.flagSubscribeRefreshNoToTag && packet.hashrequest == SIPheader.REQ_SUBSCRIBE) {
									addNewKeyStat(ss, csSrc, csSrc.other.callid, null,
											csSrc.uriReplacedContact != null ? csSrc.uriReplacedContact
													: SIPprotocol.getUri(csSrc.uriContact), csSrc.other.hopSpiral);
								}
							}

							ssph.timeLast = System.currentTimeMillis();
							ssph.timeLastResponse = ssph.timeLast;
							// A request not recorded on the other side was generated or absorbed
							// here. Its response ends at this server, and an INVITE final response
							// is ACKed locally.
							if (csSrc.other.tblWaitResponse.get(cseqHead) == null) {
								if (packet.responsecode >= 200) {
									if (rps.timeExpire == 0L) {
										// A final response keeps the request entry for 70000 ms
										// (70 s) after the packet timestamp, so retransmissions
										// can still be matched. sizeActive is decremented only
										// once, on the transition away from 0.
										rps.timeExpire = packet.timeStamp + 70000L;
										csSrc.svside.tblWaitResponse.sizeActive--;
									}
									if (packet.hashrequest == SIPheader.REQ_INVITE && csSrc.responseWaitACK > 0
											&& ss.ssplg instanceof InviteSession) {
										((InviteSession) ss.ssplg).sendACK(csSrc, packet);
									}
								}
								continue;
							}
							if (packet.responsecode >= 200) {
								if (rps.timeExpire == 0L) {
									rps.timeExpire = packet.timeStamp + 70000L;
									csSrc.svside.tblWaitResponse.sizeActive--;
									if (invokeSucceeded) {
										csSrc.other.tblWaitResponse.sizeActive--;
									}
								}
								if (invokeSucceeded && packet.hashrequest == SIPheader.REQ_INVITE) {
									csSrc.other.svside.responseWaitACK = packet.responsecode;
									csSrc.other.svside.seqWaitACK = packet.seqnum;
								}
							}
						}
						if (invokeSucceeded == false) {
							continue;
						}

						if (ss.tblHeaders != null && direction == 1) {
							packet.header.replace(ss.tblHeaders);
						}
						// The env key "rescode.<code>" maps a status code to another one before
						// sending.
						int rescode = ss.env.getInt("rescode." + packet.responsecode, -1);
						if (rescode > 0) {
							packet.putRequestLine(rescode);
						}

						if (csSrc.apPacketDst == null) {
							if (ss.bLoggingError) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog)
										.append(": error: no destination address\r\n")
										.append("  rule=\"").append(ss.rulematch.rulename)
										.append("\"  cs=").append(csSrc.bSrc ? "src" : "dst")
										.append("  packet=\"").append(packet.request).append("\"\r\n")
										.append("  apCallSrc=")
										.append(ss.rulematch.apCallSrc != null ? ss.rulematch.apCallSrc.toString() : "null")
										.append("  apCallDst=")
										.append(ss.rulematch.apCallDst != null ? ss.rulematch.apCallDst.toString() : "null")
										.append("\r\n").toString());
							}
							continue;
						}

						if (ss.bLoggingDebug) {
							log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": processtime=")
									.append(System.currentTimeMillis() - packet.timeStamp).append("\r\n").toString());
						}

						// After a reserved CANCEL, caller-side packets are held back until a final
						// response arrives.
						if (csSrc.bSrc && ss.bCancelReserved && !ss.bRecvFinalRes) {
							if (ss.bLoggingDebug) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
										": Warning: Not forward becaude CANCEL has been received")
										.append("\r\n").toString());
							}
						} else if (listener.mirroring != null && !listener.mirroring.bPrimary) {
							if (ss.bLoggingDebug) {
								log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
										": mirroring: send: to=").append(csSrc.bSrc ? "UAS:" : "UAC:")
										.append(csSrc.apPacketDst.toString())
										.append('(').append(csSrc.other.transport)
										.append(')').append(packet.packetDump())
										.toString());
							}
						} else {
							try {
								String transport;
								if (packet.sign == 0) {
									transport = csSrc.other.transport;
								} else if (topMost != null) {
									// The transport comes from the Via protocol, e.g. "SIP/2.0/TCP
									// host" gives "TCP".
									int pos = topMost.lastIndexOf('/') + 1;
									transport = topMost.substring(pos, topMost.indexOf(' ', pos)).trim()
											.toUpperCase();
								} else {
									transport = csSrc.other.transport;
								}
								if (transport.equals("UDP")) {
									if (ss.bLoggingDebug) {
										log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": send: to=")
												.append(csSrc.bSrc ? "UAS:" : "UAC:")
												.append(csSrc.apPacketDst.toString()).append("(UDP)")
												.append(packet.packetDump()).toString());
									}

									if (csSrc.other.apIF.isIPv6()) {
										csSrc.apPacketDst.setScopeID(csSrc.other.apIF.getScopeID());
									}

									// The initial UDP send uses retransmission and the optional
									// MTU check. When it is too big and reduction is allowed,
									// multi-Via and Record-Route are turned off, the wait entries
									// are dropped, and the initial request is queued again to be
									// rebuilt.
									if (ss.bInitialPacket) {
										try {
											if (ss.flagCheckSizeMTU) {
												sendUdpPacket(packet, csSrc.apPacketDst, 1, 0, 0, ss.sizeMTU);
											} else {
												sendUdpPacket(packet, csSrc.apPacketDst, 1, 0, 0, -1);
											}
											ss.bInitialPacket = false;
											ss.idResendInitPacket = ResendStat.getID(packet, true);
											ss.uriReqOutgoing = packet.aor;
										} catch (PacketTooBigException e) {
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": error: Packet Too Big: ").append(e.toString()).toString());
											}

											if (!ss.flagReduceSizeIfMTU || !(ss.flagMultiVia
													| ss.flagMultiRecordRoute | ss.flagAddRRoute)) {
												sendFinalResponse(603, "Packet Too Big", ss, csSrc, packetSend, bResend);
												continue;
											}
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": Disable Multiple Via/Record-Route to reduce the size of packet")
														.toString());
											}
											ss.flagMultiVia = false;
											ss.flagMultiRecordRoute = false;
											ss.flagAddRRoute = false;
											csSrc.other.svside.tblWaitResponse.remove(cseqHead);
											csSrc.tblWaitResponse.remove(cseqHead);
											ss.packetInitial.ssi = ss;
											put(ss.packetInitial);
										}
									} else if (ss.flagResendReliableToNonReliable && packet.trancon != null
											&& isResendable(packet)) {
										if (packet.sign == 1) {
											packet.aor = rps.aor;
										}
										sendUdpPacket(packet, csSrc.apPacketDst,
												isResendable(packet) ? 1 : 0, 0, 0, -1);
									} else if (!sendListenerToListener(packet, csSrc.apPacketDst)) {
										byte[] data = packet.getData();
										DatagramPacket packetDatagram = new DatagramPacket(data, data.length,
												csSrc.apPacketDst.getInetAddr(), csSrc.apPacketDst.port);
										// The shared socket send is serialized.
										synchronized (SIPpacketEx.class) {
											socket.send(packetDatagram);
										}
										if (ss.bLoggingStatus && ss.sizeMTU > 0 && data.length > ss.sizeMTU) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": error: Packet Too Big: packet_size=")
													.append(data.length).toString());
										}
									}
								} else {
									if (ss.bInitialPacket) {
										ss.bInitialPacket = false;
									}
									// A response must return on the request's own connection; if
									// that connection closed, the response is dropped.
									if (packet.sign == 1 && rps.trancon != null && rps.trancon.isClosed()) {
										if (ss.bLoggingWarning || ss.bLoggingStatus) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": Warning: Transport connection has been closed (2): ")
													.append(rps.trancon.getPluginName())
													.toString());
										}
										continue;
									}
									SIPtransportConnection tcpObt;
									if (packet.sign == 1 && rps.trancon != null && !rps.trancon.isClosed()) {
										tcpObt = rps.trancon;
									} else if (csSrc.other.trancon != null
											&& !csSrc.other.trancon.isClosed()
											&& csSrc.other.trancon.getTransportType().equals(transport)
											&& (csSrc.apPacketDst.equals(csSrc.other.trancon.getRemoteAddrPort())
													|| packet.sign == 0 && ss.flagTransportFollowReq
													&& csSrc.apPacketDst.equals(csSrc.other.trancon.getFollowableAddrPort()))) {
										tcpObt = csSrc.other.trancon;
									} else {
										try {
											tcpObt = SIPtransportListener.obtainConnection(transport,
													csSrc.apPacketDst, ss.env);
										} catch (Throwable th) {
											if (!(th instanceof ConnectException)
													&& !(th instanceof SocketTimeoutException)
													&& !(th instanceof BindException)
													&& !(th instanceof NoRouteToHostException)) {
												log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (ss.bLoggingWarning || ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder()
														.append(ss.prefixLog)
														.append(": Warning: Transport connection can not be established: destination=")
														.append(csSrc.apPacketDst.toString())
														.append('/').append(transport).toString());
											}
											// A connection failure gets 503 only for requests that
											// expect a response.
											if (packet.sign == 0
													&& packet.hashrequest != SIPheader.REQ_ACK
													&& packet.hashrequest != SIPheader.REQ_MACK) {
												if (ss.bLoggingStatus) {
													log.filewriteln(new StringBuilder()
															.append(ss.prefixLog)
															.append(": send response=503: transport: ")
															.append(transport).append(": ")
															.append(th.toString()).append(": remote=")
															.append(csSrc.apPacketDst.toString())
															.append("\r\n").toString());
												}
												csSrc.other.svside.tblWaitResponse.remove(cseqHead);
												sendFinalResponse(503, transport + "-connection refused", ss, csSrc,
														packetSend, bResend);
											}
											continue;
										}
										// A new connection may use another local address. The
										// interface, Record-Route, Contact and Via are rebuilt
										// from it.
										csSrc.other.trancon = tcpObt;
										addSessionTransport(tcpObt, ss);
										if (ss.env.getFlag(csSrc.other.bSrc ? "net.sip.transport.interface.uac"
												: "net.sip.transport.interface.uas", false)) {
											csSrc.other.apIF = csSrc.other.trancon.getLocalAddrPort();
										} else {
											AddrPort apRequest = csSrc.other.trancon.getLocalAddrPort();
											if (apRequest.equalsInetAddr(csSrc.other.bSrc ? ss.rulematch.apIFSrc
													: ss.rulematch.apIFDst)) {
												csSrc.other.apIF = apRequest;
											} else {
												csSrc.other.apIF = csSrc.other.bSrc ? ss.rulematch.apIFSrc
														: ss.rulematch.apIFDst;
											}
										}
										csSrc.other.strIFap = csSrc.other.apIF.toString();
										csSrc.other.strIFapInvite = csSrc.other.strIFap;
										csSrc.other.strIFadr = csSrc.other.apIF.szAddr;
										csSrc.other.strIFapListener = ss.composeListenerInterface(csSrc.other);
										String recordRoute = packet.header.get("Record-Route", "record-route");
										if (recordRoute != null) {
											if (ss.flagRRouteUseInitPort && packet.sign == 1 && !csSrc.bSrc) {
												StringBuilder sb = new StringBuilder(csSrc.other.strIFadr.length() + 6);
												sb.append(csSrc.other.strIFadr);
												sb.append(':');
												sb.append(csSrc.other.portInit);
												packet.header.replace("Record-Route", "record-route",
														SIPprotocol.replaceHostInfo(recordRoute, sb.toString()));
											} else {
												packet.header.replace("Record-Route", "record-route",
														SIPprotocol.replaceHostInfo(recordRoute,
																csSrc.other.strIFapListener));
											}
										}
										if (ss.flagRepContact) {
											if (csSrc.uriReplacedContact != null) {
												if (csSrc.uriReplacedContactOrg == null) {
													csSrc.uriReplacedContactOrg = csSrc.uriReplacedContact;
												}
												csSrc.uriReplacedContact = SIPprotocol.replaceHostInfo(
														csSrc.uriReplacedContact, csSrc.other.strIFapListener);
												addNewKeyStat(ss, csSrc);
											}
											String contact = packet.header.get("Contact", "contact");
											if (contact != null) {
												packet.header.replace("Contact", "contact",
														SIPprotocol.replaceHostInfo(contact, csSrc.other.strIFapListener));
											}
										}
										if (packet.sign == 0) {
											String via = packet.header.get("Via", "via");
											if (via != null) {
												packet.header.replace("Via", "via",
														SIPprotocol.replaceVia(via, csSrc.other.strIFap));
											}
										}

										if (ss.bLoggingDebug && tcpObt.cntPacket == 0L) {
											log.filewriteln(new StringBuilder()
													.append(ss.prefixLog)
													.append(": new ")
													.append(transport)
													.append(" interface: server=")
													.append(tcpObt.getLocalAddrPort().toString())
													.append(" remote=")
													.append(tcpObt.getRemoteAddrPort().toString())
													.append("\r\n")
													.toString());
										}
									}
									if (tcpObt != null) {
										if (ss.bLoggingDebug) {
											log.filewriteln(new StringBuilder().append(ss.prefixLog).append(": send: to=")
													.append(csSrc.bSrc ? "UAS:" : "UAC:")
													.append(csSrc.apPacketDst.toString())
													.append('(').append(transport).append('/')
													.append(tcpObt.getID()).append(')')
													.append(packet.packetDump()).toString());
										}
										try {
											tcpObt.send(packet);
										} catch (Throwable th) {
											if (!(th instanceof SIPtransportException) && !(th instanceof SocketException)) {
												log.println(ss.prefixLog + ":", th, ss.loglevel, 8);
											}
											if (ss.bLoggingStatus) {
												log.filewriteln(new StringBuilder().append(ss.prefixLog).append(
														": send response=603: send: ").append(transport)
														.append(':').append(th.toString()).toString());
											}
											csSrc.other.svside.tblWaitResponse.remove(cseqHead);
											sendFinalResponse(603, transport + ": Socket Error", ss,
													csSrc, packetSend, bResend);
											continue;
										}
									}
								}
							} catch (NoRouteToHostException e) {
								ErrorInfo.addError("S2", e);
								if (ss.bLoggingStatus) {
									log.filewriteln(new StringBuilder()
											.append(ss.prefixLog)
											.append(": failed: send: to=")
											.append(csSrc.apPacketDst.toString())
											.append(' ')
											.append(e.getMessage())
											.toString());
								}

								if (packet.sign == 0 && packet.hashrequest != SIPheader.REQ_ACK
										&& packet.hashrequest != SIPheader.REQ_MACK) {
									csSrc.other.svside.tblWaitResponse.remove(cseqHead);
									sendFinalResponse(500, "Sending Error", ss, csSrc, packetSend, bResend);
									continue;
								}
							}
						}
						log.packetDump(3, packet, csSrc.apPacketDst);
						// A deferred close is applied only after the packet has gone out, for an
						// InviteSession in phase 5.
						if (ss.bReserveTerminateClose && ss.ssplg instanceof InviteSession && ss.ssph.phase == 5) {
							ss.bReserveTerminateClose = false;
							toOnDeathbed(ss);
						}
					}

				} catch (Throwable th) {
					try {
						ErrorInfo.addError("S3", th);
						if (ss != null) {
							ss.bReserveTerminateClose = true;
							if (ss.bLoggingWarning) {
								try {
									StringBuilder sb = new StringBuilder();
									sb.append(ss.prefixLog).append(": warning: exception: ").append(th.toString());
									sb.append("\r\n    ");
									if (direction != 2 && direction != 3) {
										sb.append(ss.srcFrom).append(" --> ").append(ss.dstTo);
									} else {
										sb.append(ss.dstTo).append(" --> ").append(ss.srcFrom);
									}
									if (packet != null && packet.request != null) {
										sb.append("\r\n    send=\"").append(packet.request).append('"');
									}
									log.filewriteln(sb.toString());
								} catch (Exception ex) {
								}
							}
							log.println(ss.prefixLog + ":", th, ss.loglevel, 8);

							ss.ssph.setResultPhrase("Error: " + th.toString());
							toOnDeathbed(ss);
							if (ss.ssph != null && ss.ssph.result == 6) {
								changePhaseFinal(ss);
								ss.ssph.setResultPhrase("Internal Error");
								ss.ssph.result = 3;
								ss.ssph.error = 500;
								ss.bRecvFinalRes = true;
								if (packet != null && packet.sign == 0
										&& packet.hashrequest != SIPheader.REQ_ACK) {
									if (packetSend == null) {
										packetSend = packet;
									}
									try {
										sendResponse(ss, csSrc, packetSend, 500, null, null);
									} catch (Throwable th2) {
									}
								}
							}
							continue;
						}
						if (bLoggingWarning) {
							log.filewriteln(new StringBuilder().append(this.callid).append(
									": warning: exception: ").append(th.toString()).toString());
						}
						log.println(th, loglevel, 8);
						log.print(listener.statDump(), loglevel, 8);
					} catch (Throwable thx) {
					}
				}
			}

		} catch (Throwable th) {
			try {
				ErrorInfo.addError("S4", th);
				if (bLoggingWarning) {
					log.filewriteln(new StringBuilder().append(this.callid).append(
							": warning: exception: ").append(th.toString()).toString());
				}
				log.println(th, loglevel, 8);
				log.print(listener.statDump(), loglevel, 8);
			} catch (Throwable thx) {
			}

		}

		close();
	}

}
