package com.galvetix.net.sip.sv.registrar.waittable;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
	Table of Waiting Requests
	(converted to Record Chain)

	sipcl1 --- [ INVITE sipcl2 ] --->
	sipcl1 --- [ REGISTER sipcl1 ] --->
											sipcl2 --- [ REGISTER sipcl2 ] --->

	[ Robo + sipcl1 : INVITE ] ------+
										[ Robo - sipcl2 : REGISTER ]
	[ Robo + sipcl1 : REGISTER ] --+
*/
public class WaitingTable {

	/** Event Message for Waking-Up time */
	public static final long MSG_TIMER_UP  = 8001L;

	/** the actual wake-up time to be counted as time-out */
	public static final long TIME_WAIT = 32000L;

	/** Max. number of Registered Users who can wake up when receiving messages (default)　*/
	public static final int SIZE_MAX = 2000;


	/** max. number of Registered Users who can wake up when receiving messages */
	private int sizeMax = SIZE_MAX;

	/** Timer */
	private java.util.Timer timer = null;

	/** List */
	private HashMap tblRecord = new HashMap();		// KeyStat - Record (Req, Wake)

	/** Constructor */
	public WaitingTable(Timer timer, int sizeMax) {
		this.timer = timer;
		this.sizeMax = sizeMax;
	}


	/**
		Add a new Request

		@param nameUser	user name ("sip:" is prefixed when no scheme is given)
		@param sippacket	waiting request
		@param lngwait	waiting time until time-out

		@return WaitingRequestRecord, or null if the same record has been already registered (judged by sessionKey)
	*/
	public WaitingRequestRecord putRequest(String nameUser, SIPpacket sippacket, long lngwait) throws Exception {
		// Makes "user@host" and "sip:user@host" the same key.
		if (nameUser.indexOf(':') < 0) { nameUser = "sip:" + nameUser; }

		// KeyStat (for Cancel)
		KeyStat stat = null;
		// Only INVITE gets a KeyStat; other requests are never checked for duplicates and cannot
		// be cancelled one by one.
		if (sippacket.hashrequest == SIPheader.REQ_INVITE) {
			String branch = SIPprotocol.getParam(sippacket.header.get("Via", "via"), "branch");
			// Session key comes from the Via branch hash and the AOR.
			int sessionkey = SIPpacket.getKeyCode(branch.hashCode(), sippacket.aor, null);
			stat = new KeyStat(sippacket.callid, sippacket.hashRequestOutsideDialog, sessionkey);
		}


		// New Record
		WaitingUserRecord recUser = null;
		WaitingRequestRecord recRequest = new WaitingRequestRecord(this, sippacket, stat);
		while (true) {
			// The map holds two kinds of entry: user name to WaitingUserRecord, and KeyStat to
			// WaitingRequestRecord.
			synchronized (this.tblRecord) {
				// Is the same record already registered?
				if ((stat != null) && (this.tblRecord.get(stat) != null)) {
					return null;
				}

				// Check # of records
				recUser = (WaitingUserRecord)this.tblRecord.get(nameUser);
				if (recUser == null) {
					// The size counts KeyStat entries too, so waiting INVITEs leave room for fewer
					// than sizeMax users. The limit applies only to a new user.
					if (this.tblRecord.size() >= this.sizeMax) {
						throw new Exception("Reached the limit");
					}
					WaitingUserRecord reclast = new WaitingUserRecord(this, nameUser, recRequest);
					this.tblRecord.put(nameUser, reclast);
					if (stat != null) {
						this.tblRecord.put(stat, recRequest);
					}
					break;
				}
			} // synchronized (this.tblRecord)

			// User before table, as in wakeup and cancel; the chain cannot be removed while joining it.
			synchronized (recUser) {
				synchronized (this.tblRecord) {
					if (this.tblRecord.get(nameUser) != recUser) { continue; }
				}
				recUser.addRequestRecord(recRequest);
				if (stat != null) {
					synchronized (this.tblRecord) {
						this.tblRecord.put(stat, recRequest);
					}
				}
				break;
			}
		}

		// Wake Up
		this.timer.schedule(recRequest.timertask, lngwait);

		return recRequest;
	}


	/**
		Wake up a User / All requests

		@param record RegisteredRecord
	*/
	public void wakeup(RegisteredRecord record) {
		WaitingUserRecord reclast = null;
		synchronized (this.tblRecord) {
			// Looked up by urlAlias, which must match the name after the "sip:" prefixing in
			// putRequest.
			reclast = (WaitingUserRecord)this.tblRecord.get(record.urlAlias);
		}
		if (reclast != null) {
			reclast.wakeup(record);
		}
	}


	/**
		Cancel
	*/
	public void cancel(String nameUser) {
		WaitingUserRecord reclast = null;
		synchronized (this.tblRecord) {
			reclast = (WaitingUserRecord)this.tblRecord.get(nameUser);
		}
		if (reclast != null) {
			reclast.cancel();
		}
	}


	/**
		Remove Record / Part of Table
		(from Chain when Session Keys are set)
	*/
	protected void removeRecord(Object obj) {
		synchronized (this.tblRecord) {
			// obj is either a user name or a KeyStat.
			this.tblRecord.remove(obj);
		}
	}


	/**
		Cancel　Individual Requests
	*/
	public SIPpacket cancelRequest(KeyStat stat) {
		WaitingRequestRecord recRequest = null;
		synchronized (this.tblRecord) {
			recRequest = (WaitingRequestRecord)this.tblRecord.get(stat);
		}
		if (recRequest != null) {
			// cancelRequest removes the KeyStat entry, so a second call with the same key returns
			// null.
			recRequest.cancelRequest();
			return recRequest.sippacket;
		}
		return null;
	}


	/**
		Make a list
	*/
	public String makelist() {
		Iterator i;
		// The entries are copied under the table lock and listed outside it, since listing locks
		// each user record and a user record takes the table lock inside its own (wakeup, cancel).
		synchronized (this.tblRecord) {
			i = new ArrayList(this.tblRecord.entrySet()).iterator();
		}
		int cntUser = 0;
		int cntRequest = 0;
		Object obj = null;
		Map.Entry e = null;
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append("# UserName, Requester, Method, SID");
		sb.append("\r\n");

		// Contents
		while (i.hasNext()) {
			e = (Map.Entry)i.next();
			obj = e.getValue();
			// KeyStat entries are only counted; their records are printed through their user's
			// chain.
			if (obj instanceof WaitingUserRecord) {
				sb.append(((WaitingUserRecord)obj).makelist());
				cntUser ++;
			} else {
				cntRequest ++;
			}
		}

		// Footer
		sb.append("## UserRecord=");
		sb.append(cntUser);
		sb.append("  RequestRecord=");
		sb.append(cntRequest);
		sb.append("\r\n");

		return sb.toString();
	}


} // WaitingTable
