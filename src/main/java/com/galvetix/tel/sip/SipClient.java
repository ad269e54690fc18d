/*
 * Connects SIP user-agent callbacks to SipTelephone objects so that caller threads can block on a
 * phone until the session reaches the state they need. For an outgoing call, call() goes off hook,
 * registers the phone under its new session id in hashSidPhone, dials, and waits on the phone's
 * monitor. For an incoming call, waitForRingingSession queues the phone in listWaitEntry, and
 * eventStartRinging then binds the first queued phone to the ringing session. The event methods
 * set flags on the phone while holding its monitor and call notify, and the waiting loops recheck
 * those flags and the phone's status after each wake-up. hashSidPhone, listWaitEntry and each
 * phone are guarded by their own monitors.
 */
package com.galvetix.tel.sip;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.lite.AryLst;
import com.galvetix.lite.HMap;
import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.SIPuri;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.net.sip.ua.management.joinClient;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.tel.CallParam;
import com.galvetix.tel.CoreResult;
import com.galvetix.tel.TelephoneInterface;
import com.galvetix.util.DummyException;

import java.util.Properties;

//
// Phone Action notify
// Ringing Start notify
// Establish Connection notify
// Disconnect notify
//
public class SipClient extends SIPclient {
	/**
	 * Receives authentication requests for session id 0 and changes to the registration result.
	 */
	protected final SipTelephoneProvider pvd;
	/**
	 * pvd is assigned before start() runs, so any callback that reaches pvd during startup finds
	 * it already set.
	 */
	protected SipClient(Envrnmt e, Logging res, SipTelephoneProvider pvd) throws Exception {
		super(e, res);
		this.pvd = pvd;
		this.start();
	}
	/**
	 * Parses uri into an address and port and compares its host with apProxy, logging the parse
	 * and compare times at debug level; any exception, including a parse failure, gives false.
	 */
	public boolean isProxyUri(String uri) {
		try {
			long t0 = System.currentTimeMillis();
			SIPaddrPort ap = SIPaddrPort.toAddrPort(uri);
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("isProxyUri " + ap + ":" + apProxy);
			}
			long t1 = System.currentTimeMillis();
			boolean b = apProxy.isSameHost(ap);
			long t2 = System.currentTimeMillis();
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("isProxyUri " + b + ":" + (t2 - t1) + ";" + (t1 - t0));
			}
			return b;
		} catch (Exception e) {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug(uri,e);
			}
			return false;
		}
	}
	/**
	 * Controls whether failures inside execOnHook are logged as errors.
	 */
	public static boolean DEBUG_ALLREADY_ONHOOK = true;
	/**
	 * Hooks on only when a handler still exists for the session and its statHook is not 1;
	 * exceptions are swallowed so the event callbacks that call this keep running.
	 */
	private void execOnHook(int sessionId) {
		try {
			SIPhandler h = (SIPhandler)getHandler(sessionId);
			if (h != null && h.statHook != 1) {
				this.doOnHook(sessionId);
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("dropCall onHook 2 " + sessionId);
				}
			}
		} catch (Exception e1) {
			if (DEBUG_ALLREADY_ONHOOK) {
				Dump.out.error("", e1);
			}
		}
	}
	public String toSipAddress(String address) {
		int index = address.indexOf('<');
		if (index >= 0) {
			return address; //OK <sip:.>
		}
		index = address.indexOf("@");
		if (index >= 0) {
			if (!address.startsWith("sip:")) {
				return "sip:" + address;
			}
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug(address);
			}
			return address;
		}
		index = address.indexOf(".");
		if (index >= 0) {
			if (!address.startsWith("sip:")) {
				return "sip:" + address;
			}
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug(address);
			}
			return address;
		}
		// bare user name: complete it with the proxy address
		String proxyURI = apProxy.toString();
		// The buffer is shared, so it is locked while in use and cleared first to drop content
		// left by earlier users.
		StrBuf buf = LibCache.getSharedStrBuf();
		synchronized (buf) {
			buf.setLength(0);
			buf.append(address); buf.append("@"); buf.append(proxyURI);
			// The prefix is inserted after the buffer is built; the test looks at the original
			// address, so "sip:alice" is not prefixed twice.
			if (!address.startsWith("sip:")) {
				buf.insert(0, "sip:");
			}
			return buf.toString();
		}
	}
	/**
	 * Puts the URI's user part in front as a quoted display name, so "sip:bob@host" becomes
	 * "\"bob\" sip:bob@host"; text that starts with neither '<' nor "sip:", or that does not
	 * parse, is returned trimmed and unchanged.
	 */
	public String addSipUriName(String uri) {
		if (uri == null) {
			return null;
		}
		uri = uri.trim();
		if (uri.length() == 0 || (uri.charAt(0) != '<'
				&& !uri.startsWith("sip:"))) {
			return uri;
		}
		SIPuri u = SIPuri.toURI(uri);
		if (u == null) {
			return uri;
		}
		StringBuffer b = new StringBuffer();
		b.append('"');	b.append(u.getUser());
		b.append("\" ");	b.append(uri);

		return b.toString();
	}
	public Object o = SIPprotocol.patURIName;
	//******************************************************************
	//Telephone: Telephone -> SipClient
	//******************************************************************
	// methods for off_hook/on_hook
	//******************************************************************
	public int call(SipTelephone phone, CallParam param) {
		// Returns OK once connectStart is seen, TIMEOUT or a mapped last result at the deadline,
		// DISCONNECT or a mapped last result when the wait ends early, and ERROR on an exception;
		// recvACK is preset true, so a later waitACK on this phone returns at once.
		try {
			phone.setConnectStart(false);
			phone.setRecvACK(true);
			// The phone is registered under the new session id before dialing, so ringing and
			// talking events for that id can find it.
			int sessionId = (int)doOffHook();
			phone.setSessionId(sessionId);
			synchronized (hashSidPhone) {
				hashSidPhone.put(new Integer(sessionId), phone);
			}
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("call SipClient " + param.getAddress() + "|" + param.getTimeout() + " : " + param.getMyAddress());
			}
			// A timeout of zero or less is not treated as endless here: the deadline has already
			// passed on the first loop pass after dialing.
			long MAX_DIAL_WAIT = param.getTimeout();
			long nt = System.currentTimeMillis() + MAX_DIAL_WAIT;
			String myAddress = addSipUriName(param.getMyAddress());
			setUserUrl(sessionId, myAddress);
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("call SipClient DoDial " + param.getTimeout());
			}
			setMaxForwards(sessionId, param.getMaxForwards());
			SIPhandler h = (SIPhandler)getHandler(sessionId);
			h.bACKthrow = param.getAckThrow();
			// When a transfer phone is given, this session's RTP receive target is copied from
			// that phone's live RTP sender; if the sender is gone the call still proceeds.
			SipTelephone phoneRecv = (SipTelephone)param.getTransferPhone();
			if (phoneRecv != null) {
				SIPhandler hRecv = phoneRecv.getSIPhandler();
				if (hRecv != null && hRecv.rtpSender != null) {
					h.apRtpRecv = ((RTPsender)hRecv.rtpSender).apTarget;
				} else {
					Dump.out.error("~~~~call SipClient audio target phone already closed ");
				}
			}
			String sipAddress = toSipAddress(param.getAddress());
			doDial(sessionId, sipAddress);
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("call SipClient DoDial exit " + param.getTimeout() + ":" + sipAddress);
			}
			// Waits in slices of at most 3000 ms; with 7500 ms left the slices are 3000, 3000 and
			// 1500.
			for(;;) {
				long w = nt - System.currentTimeMillis();
				if (w <= 0) {
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("!!!!!!!!!!! SipClient.call timeout:" + sessionId + ";" + param.getTimeout() + ":" + sipAddress);
					}
					// error
					if (phone.getLastResult() != CoreResult.CoreResultCode.OK) {
						if (phone.getLastResult() == CoreResult.CoreResultCode.ERROR) {
							return CoreResult.CoreResultCode.INVALID;
						}
						return phone.getLastResult();
					}
					return CoreResult.CoreResultCode.TIMEOUT;
				}
				long TIMEOUT_INTERVAL = 3000;
				TIMEOUT_INTERVAL = Math.min(TIMEOUT_INTERVAL, w);
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("&" + sessionId + ":" + sipAddress);
				}
				// wait needs the phone's monitor; eventStartTalking and the other notifiers wake
				// this thread early.
				synchronized (phone) {
					phone.wait(TIMEOUT_INTERVAL);
				}
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("&&" + sessionId + ":" + sipAddress);
				}
				// success
				if (phone.getConnectStart()) {
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("!!!!!!!!!!! call ok" + sessionId + ":" + sipAddress);
					}
					return CoreResult.CoreResultCode.OK;
				}
				// Stops waiting when the client stops or the phone's status leaves CALL.
				if (!isRunning() || phone.getStatus() != TelephoneInterface.Status.CALL) {
					break;
				}
				// continue waiting
			}
			// error
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("!!!!!!!!!!!" + phone.getStatus() + ":" + isRunning() + ":"  + sessionId + ":" + sipAddress);
			}
			// Same mapping as at the timeout, except that OK becomes DISCONNECT.
			if (phone.getLastResult() != CoreResult.CoreResultCode.OK) {
				if (phone.getLastResult() == CoreResult.CoreResultCode.ERROR) {
					return CoreResult.CoreResultCode.INVALID;
				}
				return phone.getLastResult();
			}
			return CoreResult.CoreResultCode.DISCONNECT;
		} catch (InterruptedException e) {
			Dump.out.error("" + param.getAddress(), e);
			return CoreResult.CoreResultCode.ERROR;
		} catch (Exception e) {
			Dump.out.error("" + param.getAddress(), e);
			return CoreResult.CoreResultCode.ERROR;
		}
	}
	/**
	 * FIFO queue of phones waiting for an incoming call; access is locked on the list itself.
	 */
	public AryLst listWaitEntry = new AryLst();
	/**
	 * When true, offHookAndWaitAnswer returns OK right after going off hook, without waiting for
	 * talking to start.
	 */
	public static boolean OFFHOOKANDNOWAITANSWER = false;
	/**
	 * One day in milliseconds (60*60*24*1000 = 86,400,000), the longest single wait in
	 * waitForRingingSession.
	 */
	public static long WAITCALLTIMEMAX = 60*60*24*1000L;
	public void rejectAnswer(SipTelephone phone) {
		try {
			// The reject code is copied from the phone's terminate code before doReject, so the
			// reject carries that code; failures are only logged.
			getHandler(phone.sessionId).setRejectCode(phone.getTerminateCode());
			this.doReject(phone.sessionId);
		} catch (Exception e) {
			Dump.out.error("", e);
		}
	}
	/**
	 * 
	 * @param phone
	 * @param MAX_WAIT
	 * @return 0 when talking starts, 3 on timeout, -10 on error, otherwise the phone's last result
	 */
	public int offHookAndWaitAnswer(SipTelephone phone, int MAX_WAIT) {
		long nt = System.currentTimeMillis() + MAX_WAIT;
		// MAX_WAIT of zero or less means there is no deadline.
		if (MAX_WAIT <= 0) {
			nt = Long.MAX_VALUE;
		}
		try {
			// off-hook
			try {
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("offHookAndWaitAnswer 4 off hook " + phone.sessionId);
				}
				this.doOffHook(phone.sessionId);
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("offHookAndWaitAnswer 5 off hook " + phone.sessionId);
				}
				if (OFFHOOKANDNOWAITANSWER) {
					return CoreResult.CoreResultCode.OK;
				}
			} catch (Exception e) {
				// If going off hook fails, the phone is marked disconnected with ERROR and waiting
				// threads are woken before ERROR is returned.
				Dump.out.error("", e);
				phone.disconnectNotify(CoreResult.CoreResultCode.ERROR);
				synchronized (phone) {
					phone.notify();
				}
				
				return CoreResult.CoreResultCode.ERROR;
			} 
			// wait talking
			for(;;) {
				long w = nt - System.currentTimeMillis();
				if (w <= 0) {
					// timeout !
					return CoreResult.CoreResultCode.TIMEOUT;
				}
				// Waits in slices of at most three minutes; MAX_WAIT of 200,000 ms gives 180,000
				// and then 20,000.
				long waitA = 3 * 60 * 1000; // 3 minutes;
				waitA = Math.min(waitA, w);
				synchronized (phone) {
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waita ...3");
					}
					// The flag is checked and the wait started inside the same lock, so a notify
					// sent between them cannot be missed.
					if (phone.getTalkStart()) {
						// talking
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("waita ...ok");
						}
						return CoreResult.CoreResultCode.OK;
					}
					// A status other than RINGING, or a stopped client, breaks out and returns the
					// phone's last result.
					if (!isRunning() || phone.getStatus() != TelephoneInterface.Status.RINGING) {
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("waita ...disconnect " + phone.getStatus());
						}
						break;
					}
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waita ..." + waitA);
					}
					phone.wait(waitA);
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waita ...loop " + listWaitEntry.size());
					}
				}
				// loop
			}
		} catch (InterruptedException e) {
			Dump.out.error("", e);
			return CoreResult.CoreResultCode.ERROR;
		}
		return phone.getLastResult();
	}
	public int waitACK(SipTelephone phone, int MAX_WAIT) {
		// Same waiting pattern as offHookAndWaitAnswer, but waits for eventRecvACK to set recvACK
		// while the phone's status stays CONNECT.
		long nt = System.currentTimeMillis() + MAX_WAIT;
		if (MAX_WAIT <= 0) {
			nt = Long.MAX_VALUE;
		}
		try {
			// wait ACK
			for(;;) {
				long w = nt - System.currentTimeMillis();
				if (w <= 0) {
					// timeout !
					return CoreResult.CoreResultCode.TIMEOUT;
				}
				long waitA = 3 * 60 * 1000; // 3 minutes;
				waitA = Math.min(waitA, w);
				synchronized (phone) {
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waitACK ...3");
					}
					if (phone.getRecvACK()) {
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("waitACK ...ok");
						}
						return CoreResult.CoreResultCode.OK;
					}
					if (!isRunning() || phone.getStatus() != TelephoneInterface.Status.CONNECT) {
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("waitACK ...disconnect " + phone.getStatus());
						}
						break;
					}
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waitACK ..." + waitA);
					}
					phone.wait(waitA);
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("waitACK ...loop " + listWaitEntry.size());
					}
				}
				// loop
			}
		} catch (InterruptedException e) {
			Dump.out.error("", e);
			return CoreResult.CoreResultCode.ERROR;
		}
		return phone.getLastResult();

	}
	public int waitForRingingSession(SipTelephone phone, int timeout) {
		try {
			// Clears flags and the session id left over from an earlier call; recvACK is set false
			// so a waitACK after answering waits for a real ACK.
			phone.setConnectStart(false);
			phone.setTalkStart(false);
			phone.setSessionId(0);
			phone.setRecvACK(false); // for ringing retry
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("lock ? " + phone);
			}
			// entry...
			synchronized (listWaitEntry) {
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("add listWaitEntry " + phone);
				}
				// The phone is queued before its status is checked; eventStartRinging takes phones
				// from this queue.
				listWaitEntry.add(phone);
			}
			// wait ringing
			if (isRunning() && phone.getStatus() == TelephoneInterface.Status.WAITCALL) {
				long nt = System.currentTimeMillis() + timeout;
				if (timeout <= 0) {
					nt = Long.MAX_VALUE;
				}
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug(" wait .." + nt);
				}
				// The phone's monitor is held across the loop; wait releases it so that event
				// threads can set connectStart and notify.
				synchronized (phone) {
					for(;;) {
						long w = nt - System.currentTimeMillis();
						if (w <= 0) {
							// timeout !
							phone.finishTalk();
							return CoreResult.CoreResultCode.TIMEOUT;
						}
						w = Math.min(WAITCALLTIMEMAX, w);
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("wait ..." + w);
						}
						// Checked before waiting, since connectStart may have been set before this
						// thread took the lock.
						if (phone.getConnectStart()) {
							return CoreResult.CoreResultCode.OK;
						}
						phone.wait(w);
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("wait ...3");
						}
						if (phone.getConnectStart()) {
							if (Dump.out.isDebugEnabled()) {
								Dump.out.debug("wait ...ok");
							}
							return CoreResult.CoreResultCode.OK;
						}
						// Any status other than WAITCALL ends the wait: the talk is finished and
						// the phone's last result is returned.
						if (!isRunning() || phone.getStatus() != TelephoneInterface.Status.WAITCALL) {
							if (Dump.out.isDebugEnabled()) {
								Dump.out.debug("wait ...disconnect " + phone.getStatus());
							}
							phone.finishTalk();
							return phone.getLastResult();
						}
						if (Dump.out.isDebugEnabled()) {
							Dump.out.debug("wait ...loop " + listWaitEntry.size());
						}
					}
				}
			}
		} catch (InterruptedException e) {
			Dump.out.error("", e);
			phone.finishTalk();
			return CoreResult.CoreResultCode.ERROR;
		} finally {
			try {
				synchronized (listWaitEntry) {
					// Removes every copy of the phone; if eventStartRinging already dequeued it,
					// remove returns false at once; a Throwable here is ignored.
					while (listWaitEntry.remove(phone)) {
					}
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("remove listWaitEntry " + phone);
					}
				}
			} catch (Throwable e1) {
				//no interrupt
			}
		}
		return CoreResult.CoreResultCode.DISCONNECT;
	}
	/**
	 * Maps a session id to its phone; call and eventStartRinging add entries and eventEndTalking
	 * removes them.
	 */
	private final HMap hashSidPhone = new HMap();
	public void eventRecvACK(int sessionId, int phase) {
		SipTelephone phone = null;
		synchronized (hashSidPhone) {
			// ACKs for sessions without a registered phone are ignored.
			phone = (SipTelephone)hashSidPhone.get(new Integer(sessionId));
		}
		if (phone == null) {
			return;
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("recv ACK:" + sessionId);
		}
		synchronized (phone) {
			phone.setRecvACK(true);
			phone.notify();
		}
	}
	/////////////////////////////////////////////////////
	//
	// Ringing -> [off-hook] => start talking
	//
	/////////////////////////////////////////////////////
	public void eventStartRinging(int sessionId, String callerId, int statSide, Sdp sdp) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("start ringing " + sessionId);
		}
		boolean rejectAcceptPhoneA = false;
		SipTelephone phone = null;
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("start ringing @" + sessionId);
		}
		synchronized (hashSidPhone) {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("start ringing @@" + sessionId);
			}
			// A phone already registered for this id means the session was dialed by call(), so
			// this ringing only records code 180 and bRecvRinging.
			phone = (SipTelephone)hashSidPhone.get(new Integer(sessionId));
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("start ringing @@" + sessionId + ":" + phone);
			}
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("ringing 1 " + sessionId);
		}
		if (phone != null) {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("ringing 1.5 " + sessionId);
			}
			phone.setTerminateCode(180);
			phone.bRecvRinging = true;
			return;
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("ringing 2 " + phone); // phone is null
		}
		// Incoming call: with no queued phone the session is rejected, otherwise the first queued
		// phone is offered the call.
		synchronized (listWaitEntry) {
			if (listWaitEntry.isEmpty()) {
				rejectAcceptPhoneA = true;
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("ringing 3 reject " + sessionId);
				}
			} else {
				phone = (SipTelephone)listWaitEntry.removeFirst();
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("ringing 3.1  " + sessionId + "remove listWaitEntry " + phone);
				}
				// If the phone declines via ringingEvent, it is put back at the end of the queue,
				// not the front, and the session is rejected.
				if (!phone.ringingEvent(callerId, getUserUrl(sessionId), getMaxForwardsCallee(sessionId))) {
					listWaitEntry.add(phone);
					rejectAcceptPhoneA = true;
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("ringing 33 reject " + sessionId);
					}
				}
			}
		}
		if (rejectAcceptPhoneA) {
			try {
				this.doReject(sessionId);
			} catch (Exception e) {
				Dump.out.error("", e);
			}
			return;
		}
		// The session id is set and the phone registered before going off hook, so the talking
		// event that follows can find the phone.
		synchronized (phone) {
			phone.setSessionId(sessionId);
		}
		synchronized (hashSidPhone) {
			hashSidPhone.put(new Integer(sessionId), phone);
		}
		// With auto off-hook, connectStart is set later by eventStartTalking; otherwise it is set
		// now so waitForRingingSession returns OK and its caller can answer or reject.
		if (phone.getAutoOffHookRinging()) {
			try {
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("ringing 4 off hook " + sessionId);
				}
				this.doOffHook(sessionId);
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("ringing 5 finish " + sessionId);
				}
			} catch (Exception e) {
				Dump.out.error("", e);
				phone.disconnectNotify(CoreResult.CoreResultCode.ERROR);
				synchronized (phone) {
					phone.notify();
				}
			} 
		} else {
			synchronized (phone) {
				phone.setConnectStart(true);
				phone.notify();
			}
		}
	}
	/////////////////////////////////////////////////////
	//
	// start talking -> drop call
	//
	/////////////////////////////////////////////////////
	public void dropCall(SipTelephone phone) {
		// Session id 0 means no session was bound, so there is nothing to hook on; the notify
		// always runs so waiters recheck the phone's status.
		int sess = phone.getSessionId();
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("dropCall onHook 1 " + sess, new DummyException());
		}
		if (sess != 0) {
			execOnHook(sess);
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("dropCall onHook 2.1 " + sess + ":" + Thread.currentThread().getName());
		}
		synchronized (phone) {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("dropCall onHook 2.2 " + sess);
			}
			phone.notify();
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("dropCall exit " + sess);
		}
	}
	public void eventStartTalking(int sessionId, Sdp sdp) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("start talking " + sessionId);
		}
		SipTelephone phone = null;
		synchronized (hashSidPhone) {
			phone = (SipTelephone)hashSidPhone.get(new Integer(sessionId));
		}
		// A talking event for an unknown session is hung up.
		if (phone == null) {
			// phone killing 
			execOnHook(sessionId);
			return;
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("start talking 3:" + sessionId);
		}
		// connectStart and talkStart are set together under the lock, which wakes call(),
		// offHookAndWaitAnswer or waitForRingingSession, whichever is waiting.
		synchronized (phone) {
			phone.setSessionId(sessionId);
			phone.setConnectStart(true);
			phone.setTalkStart(true);
			phone.notify();
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("start talking 4:" + sessionId);
		}
	}
	public void eventEndTalking(int sessionId, int ret) {
		SipTelephone phone = null;
		try {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("end talking " + sessionId);
			}
			synchronized (hashSidPhone) {
				// The mapping is removed first, so later events for this id find no phone; hook-on
				// runs unless a phone exists and is already marked disconnected.
				phone = (SipTelephone)hashSidPhone.remove(new Integer(sessionId));
			}
			if (phone == null || !phone.bDisconnected) {
				execOnHook(sessionId);
			}
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("end talking 5 " + sessionId);
			}
			if (phone != null) {
				SIPhandler h = (SIPhandler)getHandler(sessionId);
				int lastStatus;
				// ret 1 gives status 5 and ret 3 gives -10, both taking the terminate code from
				// the handler's error; any other ret gives -1 and leaves the terminate code as it
				// was.
				switch (ret) {
				case 1:
					// bye
					phone.setTerminateCode(h.ssphase.error);
					lastStatus = 5;
					break;
				case 3:
					// abnormal close
					phone.setTerminateCode(h.ssphase.error);
					lastStatus = -10;
					break;
				default:
					lastStatus = -1;
					break;
				}
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("end talking 5.1 " + sessionId);
				}
				phone.disconnectNotify(lastStatus);
				phone.eventEndTalking(h);
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("end talking 5.2 " + sessionId);
				}
			}
		} finally {
			// finishTalk and a final notify run even if the steps above throw, so threads waiting
			// on the phone are woken.
			try {
				if (phone != null) {
					phone.finishTalk();
					synchronized (phone) {
						phone.notify();
					}
				}
			} catch (Exception e) {
				Dump.out.error(e);
			}
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("end talking 7 " + sessionId);
		}
	}
	public void eventPhoneAction(int sessionId, PhoneAction action) {
		SipTelephone phone = null;
		synchronized (hashSidPhone) {
			phone = (SipTelephone)hashSidPhone.get(new Integer(sessionId));
		}
		// Actions for unknown sessions hang the session up; otherwise they are passed on to the
		// phone.
		if (phone == null) {
			execOnHook(sessionId);
			return;
		}
		phone.catchPhoneAction(action);
	}
	/**
	 * Both timeout events hang the session up with no other change to the phone.
	 */
	public void eventRtpSessionTimeOut(int sessionId) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("session timeout !!!!!!!!! " + sessionId, new Exception());
		}
		execOnHook(sessionId);
	}
	public void eventPacketSendingTimeOut(int sessionId) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("packet sending timeout !!!!!!!!! " + sessionId, new Exception());
		}
		execOnHook(sessionId);
	}
	public void eventReceiveStrMessage(int sessionId, String method, String callId, boolean byMessage) {
	}
	/**
	 * Receiving timeouts are only logged.
	 */
	public void eventPacketReceivingTimeOut(int sessionId, int phase) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("\nevent: " + sessionId  + ": PacketReceivingTimeOut: phase=" + phase);
		}
	}
	//******************************************************************
	public static boolean doJoin(SIPclient client1, int s1, SIPclient client2, int s2, boolean b) throws Exception {
		// Preconditions are checked in order: client1 has a proxy, both handlers exist and differ,
		// both are in phase 4, and both have RTP senders; each failure throws with its own
		// message.
		if (client1.apProxy == null) {
			throw new Exception("proxy address as 'net.proxy' is empty.");
		}
		SIPhandler h1 = (SIPhandler)client1.getHandler(s1);
		SIPhandler h2 = (SIPhandler)client2.getHandler(s2);
		if (h1 == null || h2 == null || h1 == h2) {
			throw new Exception("Invalid session-id.");
		}
		if (h1.ssphase.phase != 4 || h2.ssphase.phase != 4) {
			throw new Exception("they are NOT talking.");
		}
		if (h1.rtpSender == null || h2.rtpSender == null) {
			throw new Exception("they do NOT have RTP sessions.");
		}
		// For each session the side opposite its statSide is passed to joinClient.exec, which is
		// sent through client1's proxy.
		int h1to = SIPsession.getOppositeSide(h1.statSide);
		int h2to = SIPsession.getOppositeSide(h2.statSide);
		return joinClient.exec(client1.apProxy, 
				h1.callid, h1to, h2.callid, h2to, b);
	}
	//******************************************************************
	//  SIPclient -> SipTelephoneProvider
	//******************************************************************
	public KeyRecord eventAuthRequired(int id, String method, String key, String nonce, String userquery, String usernames) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("" + id + "'" + method + "'" + key + "'" + nonce + "'" + userquery + "'" + usernames);
		}
		KeyRecord kr = null;
		// Id 0 is handled by the provider; any other id goes to the phone registered for that
		// session, and an unknown id yields null.
		if (id == 0) {
			kr = pvd.eventAuth(method, key, nonce, userquery, usernames);
		} else {
			SipTelephone phone = null;
			synchronized (hashSidPhone) {
				phone = (SipTelephone)hashSidPhone.get(new Integer(id));
			}
			if (phone != null) {
				kr = phone.eventAuth(method, key, nonce, userquery, usernames);
			}
		}
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug(kr == null ? "kr=null" : "" + id + "'" + kr.realm + "'" + kr.username);
		}
		return kr;
	}
	public boolean eventManagement(int id, String type, String key, String value) {
		// Accepts every management event without acting on it.
		return true;
	}
	public void eventChangeRegisterResult(RegisteredRecordClient rrc) {
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug(rrc);
		}
		// Registration results are passed to the provider.
		pvd.eventChangeRegisterResult(rrc);
		if (Dump.out.isDebugEnabled()) {
			Dump.out.debug("exit eventChangeRegisterResult");
		}
	}
	public void eventClose() {
		// Closing the client prints "exit-code=0" and ends the whole JVM with status 0.
		Dump.out.info("sip client closed");
		System.out.println("exit-code=0");
		System.exit(0);
	}
	public void eventHold(int id, boolean hold) {
	}
	//******************************************************************
	/// create
	public static SipClient newSipClient(
			String strAgent,
			Properties prop,
			SipTelephoneProvider pvd
			) throws Exception {
		// The Envrnmt is built from prop, and the Logging gets strAgent + "logs" plus the
		// "file.log.system" property, which defaults to "sipclient".
		return new SipClient(
				new Envrnmt(prop),
				new Logging(strAgent + "logs", prop.getProperty("file.log.system", "sipclient")),
				pvd
		);
	}
}
