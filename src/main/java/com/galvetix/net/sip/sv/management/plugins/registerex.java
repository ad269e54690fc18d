/*
 * Handles REGISTER requests in a management thread that starts only when SvInfo.edition is 5. init
 * places the thread in the listener's thread table under its callid, and run then repeatedly takes
 * stacked requests, decides whether authentication applies, checks credentials, updates the
 * Registrar and sends the reply. Each authentication outcome also updates the listener's block
 * list. While a request is being processed, the static counter register.cntRegister is raised
 * under the register.class lock.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.auth.AuthResult;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.register.Record;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.ServerJob;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.str.StrDate;

public class registerex extends ManagementThread {

	// mode of pre create
	public static final int PRE_CREATE = 0;
	public static final int MAX_STACKED = 10;
	/**
	 * The default receive wait in milliseconds. net.registrar.ex.timeout.receive overrides it, but
	 * only for threads that are not pre-created.
	 */
	static final long TIMEOUT_RECEIVE = 40000;  // 40sec
	// flags
	public boolean bPreCreated = false;
	/**
	 * Set in init to the callid followed by ": " and used as the prefix of every log line.
	 */
	String logPrefix = null;
	// metrics
	public int cntRequest = 0;
	/**
	 * The highest number of stacked packets observed at the start of any loop pass.
	 */
	public int cntPeakRequest = 0;

	/**
	 * Left at 0 for pre-created threads. For the others, a null receive after this wait ends run.
	 */
	long timeoutRecv = 0;
	// log level
	boolean bLoggingSystem = false;
	boolean bLoggingStatus = false;
	boolean bLoggingDetail = false;
	boolean bLoggingDebug = false;

	/**
	 * Returns false without initialising anything when the edition is not 5. The callid is
	 * overwritten after super.init, and the thread-table entry at the end uses that new value.
	 */
	public boolean init(String callid, String servername, SIPpacket receivepacket, SIPlistener lis, Envrnmt env, RuleMatch rulematch) throws Exception {
		// check
		if (SvInfo.edition != 5) {
			return false;
		}
		super.init(callid, servername, receivepacket, lis, env, rulematch);
		setPriority(env.getInt("net.registrar.thread.priority", 6));
		this.callid = "registerex." + mid;
		// The Registrar's log level is reused, and bits 1, 16, 32 and 64 are cached as the system,
		// status, detail and debug flags.
		loglevel = Registrar.loglevel;
		bLoggingSystem    = loglevel.Require(1);
		bLoggingStatus    = loglevel.Require(16);
		bLoggingDetail    = loglevel.Require(32);
		bLoggingDebug     = loglevel.Require(64);
		this.logPrefix = this.callid + ": ";
		if (bLoggingSystem) {
			log.filewriteln(logPrefix + "start: at " + StrDate.dateSimple());
		}
		if (!bPreCreated) {
			timeoutRecv = env.getLong("net.registrar.ex.timeout.receive", TIMEOUT_RECEIVE);
		}
		// add table
		lis.tblSIPthread.put(this.callid, this);
		return true;
	}

	public void run() {
		// Each pass handles one request. The counter raised before processing is lowered after it,
		// because the inner try catches every Exception.
		while (isRunning()) {
			SIPpacket request = null;
			SIPpacket response = null;
			try {
				// monitor
				int tmpStacked = sizeStackedPacket();
				if (cntPeakRequest < tmpStacked) {
					cntPeakRequest = tmpStacked;
				}
				// receive
				request = (SIPpacket)receiveSub(timeoutRecv);
				// A null receive means the wait expired. A pre-created thread keeps waiting, and
				// any other thread leaves the loop and closes.
				if (request == null) {
					if (!bPreCreated) break;
					continue;
				}
			}
			catch (Exception e) {
				// Receive failures are logged at level 64 and the loop carries on without touching
				// the counters.
				log.println(logPrefix, e, loglevel, 64);
				continue;
			}
			synchronized (register.class) {
				register.cntRegister++;
			}
			++cntRequest;
			try {
				if (bLoggingDebug) {
					dumpPacket(cntRequest, request);
				}
				// A null policy means this request needs no authentication.
				AuthPolicy ap = getAuthPolicy(request);
				AuthResult ar = null;
				if (ap != null) {
					// The result is null when the request carries no credentials header;
					// composeAuthResponse then issues a 401 challenge.
					ar = doAuthorization(ap, request);
					if (ar != null) {
						// notify
						if (ar.result == 1) {
							// A result of 1 clears the recorded failed attempts and any other
							// result adds one. Attempts are keyed by source address and username
							// when a user record is known, and by address alone otherwise.
							if (((SIPsvListener)listener).mgrBlockList != null) {
								if (ar.usrrecord != null) {
									((SIPsvListener)listener).mgrBlockList.removeAttempt(0, request.apRemote.getInetAddr(), ar.usrrecord.username);
								} else {
									((SIPsvListener)listener).mgrBlockList.removeAttemptIPaddr(0, request.apRemote.getInetAddr());				
								}
							}
						} else {
							if (((SIPsvListener)listener).mgrBlockList != null) {
								if (ar.usrrecord != null) {
									((SIPsvListener)listener).mgrBlockList.addAttempt(0, request.apRemote.getInetAddr(), ar.usrrecord.username);
								} else {
									((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(0, request.apRemote.getInetAddr());				
								}
							}
						}
					}
					// Any outcome other than success replaces the update with a challenge or a
					// rejection.
					if (ar == null || ar.result != 1) {
						// generate response
						response = composeAuthResponse(ap, ar, request);
					}
				}
				// ok. do update
				if (response == null) {
					// Reached only when no policy applies or authentication returned 1.
					response = doUpdate(ar, request);
				}
				// reply
				if (request.trancon != null && request.trancon.isClosed()) {
					if (bLoggingDetail) {
						log.filewriteln(logPrefix + request.trancon.getID() + "has been closed");
					}
					// transport already closed: drop the binding instead of replying
					String uriTo      = SIPprotocol.getUri(request.header.get("To", "to"));
					String uriContact = SIPprotocol.getUri(request.header.get("Contact", "contact"));
					// The binding is removed only for a request that was accepted, so a request
					// that failed authentication cannot drop a registration.
					if (uriTo != null && uriContact != null && (ap == null || (ar != null && ar.result == 1))) {
						Registrar.remove(uriTo, uriContact);
					}
				} else {
					sendSipPacket(response, request.apResponsable, false);
					if (bLoggingDebug) {
						dumpPacket(cntRequest, response);
					}
				}
			}
			catch (Exception e) {
				log.println(logPrefix, e, loglevel, 64);
			}
			synchronized (register.class) {
				register.cntRegister--;
			}
		}
		if (log != null) {
			if (bLoggingSystem) log.filewriteln(logPrefix + "close: at " + StrDate.dateSimple());
		}
		close();
	}

	/**
	 * The policy applies in three cases: the rule sets authentication ON; the rule sets AUTO and
	 * the request matches the policy; or forced register mode is on and the request comes from a
	 * non-local address. In every other case it returns null.
	 */
	AuthPolicy getAuthPolicy(SIPpacket request) {
		ServerJob sj = (ServerJob)request.ssi;
		AuthPolicy authpolicy = ((SIPsvListener)listener).auth.getAuthPolicy(sj.env, request);
		if (sj.rulematch.modeAuth == RuleMatch.MODE_ON) {
			return authpolicy;
		}
		if (sj.rulematch.modeAuth == RuleMatch.MODE_AUTO && ((SIPsvListener)listener).auth.checkRequestMatched(request, authpolicy)) {
			return authpolicy;
		}
		if (!AddressCommon.isLocalHost(request.apRemote.getInetAddr()) && ((SIPsvListener)listener).auth.isForcedRegisterMode()) {
			return authpolicy;
		}
		return null;
	}

	/**
	 * The Authorization header is used first, and Proxy-Authorization only when Authorization is
	 * absent.
	 */
	AuthResult doAuthorization(AuthPolicy ap, SIPpacket request) {
		AuthResult ar = null;
		String[] auth = request.header.getArray("Authorization", "authorization");
		if (auth == null) auth = request.header.getArray("Proxy-Authorization", "proxy-authorization");
		if (auth != null) {
			ar = ((SIPsvListener)listener).auth.authorization(request, auth, ap);
		}
		return ar;
	}

	/**
	 * A missing result, or result 0, 2, 4 or 7, gets a 401 carrying a new WWW-Authenticate
	 * challenge. Any other result uses its rejectcode together with its extra headers, or falls
	 * back to 403 when rejectcode is not positive; for example, result 3 with rejectcode 0 gives
	 * 403.
	 */
	SIPpacket composeAuthResponse(AuthPolicy ap, AuthResult ar, SIPpacket request) throws Exception {
		SIPpacket response = null;
		// results 0, 2, 4 and 7 (and no credentials at all) get a new challenge, the rest is rejected
		if (ar != null && ar.result != 0 && ar.result != 2 && ar.result != 7 && ar.result != 4) {
			if (ar.rejectcode > 0) {
				if (bLoggingDetail) {
					log.filewriteln(logPrefix + "failed: send response=" + ar.rejectcode + " (" + ar.result + ")");
				}
				response = composeResponsePacket(request, ar.rejectcode, null, null, ar.tblHeader);
			} else {
				if (bLoggingDetail) {
					StringBuilder buffer = new StringBuilder();
					buffer.append(logPrefix);
					buffer.append("failed: send response=403: ");
					buffer.append(ar.getResultPhrase());
					log.filewriteln(buffer.toString());
				}
				response = composeResponsePacket(request, 403, null, null);
			}
		} else {
			if (bLoggingDetail) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(logPrefix);
				buffer.append("failed: send response=401");
				if (ar != null) {
					buffer.append(": ");
					buffer.append(ar.getResultPhrase());
				}
				log.filewriteln(buffer.toString());
			}
			response = composeResponsePacket(request, 401, null, null);
			response.header.replace("WWW-Authenticate", "www-authenticate", ((SIPsvListener)listener).auth.generateAuthenticate(request, ap, ar));
		}
		return response;
	}

	/**
	 * A non-zero requested expiry is overwritten when net.registrar.adjust.expires is 0 or more,
	 * so 3600 becomes 600 with a setting of 600. Unregisters (expiry 0) are left alone.
	 */
	SIPpacket doUpdate(AuthResult ar, SIPpacket request) throws Exception {
		SIPpacket response = null;
		ServerJob sj = (ServerJob)request.ssi;
		// adjust expires(default)
		if (Record.getExpires(request) != 0) {
			long expires = sj.env.getInt("net.registrar.adjust.expires", -1);
			if (expires >= 0) {
				Record.setExpires(request, null, expires);
			}
		}
		if (ar != null && ar.param != null) {
			// with param
			response = Registrar.update(request, sj.env, null, ar.param);				
		} else {
			// no param
			response = Registrar.update(request, sj.env, null, null);
		}
		// On a 2xx response, the rule's response headers are applied. For a request that arrived
		// over a transport connection, the granted Expires value is moved out of the response and
		// into a silence timer on that connection.
		if (response != null && response.responsecode >= 200 && response.responsecode < 300) {
			sj.rulematch.setResHeaders(response);
			if (request.trancon != null) {
				String hexp = response.header.get("Expires", "expires");
				if (hexp != null) {
					// A non-numeric Expires value throws here; run logs the exception and sends no
					// reply.
					long expires = Long.parseLong(hexp);
					// observe session silence
					String uriTo      = SIPprotocol.getUri(request.header.get("To", "to"));
					String uriContact = SIPprotocol.getUri(request.header.get("Contact", "contact"));
					register.addSessionTransportTimer(false, request.trancon, uriTo, uriContact, expires);
					response.header.remove("Expires", "expires");
				}
			}
		}
		// A missing Registrar response is reported to the client as 408.
		if (response == null) {
			if (bLoggingDetail) {
				log.filewriteln(logPrefix + "failed: send response=408: register error as no response");
			}
			response = composeResponsePacket(request, 408, null, null);
		}
		return response;
	}


	/**
	 * Requests are logged with their source and the name of the rule that matched; responses are
	 * marked "send:". Both carry the running request number.
	 */
	void dumpPacket(int msgcnt, SIPpacket ppacket) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(logPrefix);
		buffer.append('#');
		buffer.append(msgcnt);
		buffer.append(' ');
		if (ppacket.bMirroring) {
			buffer.append("mirroring: ");
		}
		if (ppacket.sign == SIPpacket.SIGN_REQUEST) {
			buffer.append("recv from ");
			buffer.append(ppacket.apRemote.toString());
			buffer.append(": rule=\"");
			buffer.append(((ServerJob)ppacket.ssi).rulematch.rulename);
			buffer.append("\":");
		} else {
			buffer.append("send:");
		}
		buffer.append(ppacket.packetDump());
		log.filewriteln(buffer.toString());
	}

}
