package com.galvetix.net.sip.sv.registrar.waittable;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.KeyStat;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;

/**
	Sub-Record (inside of WaitingRoom)
*/
public class WaitingRequestRecord {

	/**
		Waiter / Request(message)
	*/
	public SIPpacket sippacket = null;

	/**
		For Canceling
	*/
	protected KeyStat keystatCancel = null;

	/**
		for waiting timer
	*/
	protected WaitingTimerTask timertask = null;

	/**
		caller
	*/
	private WaitingTable tbl = null;

	/**
		for "all cancel / stop timers"
	*/
	protected WaitingUserRecord recUser = null;

	/**
		Method chain
	*/
	protected WaitingRequestRecord recRequestPrevious = null;

	/**
		Method chain
	*/
	protected WaitingRequestRecord recRequestNext = null;

	/**
		are all methods canceled and timers gone?
	*/
	private boolean bCanceled = false;


	/** constructor */
	public WaitingRequestRecord(WaitingTable tbl, SIPpacket sippacket, KeyStat stat) {
		this.tbl = tbl;
		this.sippacket = sippacket;
		if (stat != null) {
			this.keystatCancel = stat;
		}
		// One timer task per record; WaitingTable.putRequest schedules it, and cancel, stop and
		// wake paths cancel it.
		timertask = new WaitingTimerTask(this);
	}


	/**
		Timer Task entry
	*/
	public void timeoutRequest() {
		// Cancelling first takes the record out of the chain and the table before the timeout
		// callback runs.
		cancelRequest();
		timeoutRequestEx();
	}
	/** timer task, external method execution (inertial off) */
	private void timeoutRequestEx() {
		// Stateless
		if (this.sippacket.ssi == null) {
			// Only stateless requests (no session) get a MSG_TIMER_UP message; stateful ones time
			// out silently here.
			SIPsvListener.listener.messageHandler(SIPsvListener.listener, WaitingTable.MSG_TIMER_UP, this.sippacket);
		}
	}

	/**
		Cancel This Request
	*/
	public void cancelRequest() {
		synchronized (this) {
			// check is already canceled or not
			if (this.bCanceled) { return; }
			// Set before unlinking, so a second call from the timer or an explicit cancel returns at
			// once.
			this.bCanceled = true;

			// finalize
			this.timertask.cancel();
			if (this.keystatCancel != null) {
				this.tbl.removeRecord(this.keystatCancel);
			}
		}

		// remove this request from Request Chain
		while (true) {
			WaitingRequestRecord prev;
			synchronized (this) {
				prev = this.recRequestPrevious;
			}
			if (prev == null) {
				// Locks the user before this record, the same order as the user's own methods.
				synchronized (this.recUser) {
					synchronized (this) {
						if (this.recRequestPrevious != null) { continue; }
						// This record is the head, so the user's first pointer moves to the next record.
						if (this.recRequestNext != null) {
							// top of Chain (based on Table)
							synchronized (this.recRequestNext) {
								this.recUser.recRequestFirst = this.recRequestNext;
								this.recRequestNext.recRequestPrevious = null;
							}
						} else {
							// Chain has been cleared
							this.recUser.removeCallback();
						}
						return;
					}
				}
			}
			// Locks previous, this, then next, the same direction as the chain is walked.
			synchronized (prev) {
				synchronized (this) {
					if (this.recRequestPrevious != prev) { continue; }
					if (this.recRequestNext != null) {
						synchronized (this.recRequestNext) {
							prev.recRequestNext = this.recRequestNext;
							this.recRequestNext.recRequestPrevious = prev;
						}
					} else {
						prev.recRequestNext = null;
					}
					return;
				}
			}
		}
	}

	/** add another request at the end of Chain */
	public synchronized void addRequestRecord(WaitingRequestRecord record ) {
		// Walks to the tail recursively, so appending costs one call per record already in the
		// chain.
		if (this.recRequestNext == null) {
			this.recRequestNext = record;
			synchronized (this.recRequestNext) {
				this.recRequestNext.recRequestPrevious = this;
			}
		} else {
			this.recRequestNext.addRequestRecord(record);
		}
	}


	/**
		Cancel all timers and close Wake-Up
		(inertial off)
	*/
	protected synchronized void stopAllTimers() {
		// Does not set bCanceled, so wakeupAll, which follows, still wakes these records.
		if (this.bCanceled == false) {
			this.timertask.cancel();
			if (this.keystatCancel != null) {
				this.tbl.removeRecord(this.keystatCancel);
			}
		}
		if (this.recRequestNext != null) {
			this.recRequestNext.stopAllTimers();
		}
	}


	/**
		Wake Up Request

		@param record	User Record, kind of Waking signal
	*/
	public synchronized void wakeupAll(RegisteredRecord record) {
		// Cancelled records are skipped, but the walk still goes on to later records.
		if (this.bCanceled == false) {
			// wakeup
			wakeupEx(record);
		}
		if (this.recRequestNext != null) {
			this.recRequestNext.wakeupAll(record);
		}
	}
	private void wakeupEx(RegisteredRecord record) {
		// Stateless
		if (this.sippacket.ssi == null) {
			// Errors are swallowed so one failing request does not stop the rest of the chain
			// waking.
			try { SIPsvListener.listener.dispatch(this.sippacket); } catch (Exception e) {}

		// Stateful
		} else {
			try {
				SessionStat ssi = (SessionStat)this.sippacket.ssi;
				// Stateful: re-queues a copy of the session's initial packet, carrying the
				// RegisteredRecord, at the top of the session queue.
				SIPpacket ppcopy = ssi.packetInitial.duplicate();
				ppcopy.ssi = ssi;
				ppcopy.putObject(record);
				ssi.sipex.putToTop(ppcopy);
			} catch (Exception e) {}
		}
	}


	/**
		Cancel Others
		(inertial off)
	*/
	protected synchronized void cancelAllRequests() {
		if (this.bCanceled == false) {
			this.bCanceled = true;

			this.timertask.cancel();
			if (this.keystatCancel != null) {
				this.tbl.removeRecord(this.keystatCancel);
			}
			// Cancelled requests get the same callback as a timeout.
			this.timeoutRequestEx();	// callback as well
		}
		if (this.recRequestNext != null) {
			this.recRequestNext.cancelAllRequests();
		}
	}


	/**
		Make a list
	*/
	public synchronized StringBuilder makelist() {
		StringBuilder sb = new StringBuilder();

		// List Infomation
		sb.append(this.recUser.nameUser);
		sb.append(", ");
		sb.append(SIPprotocol.getUri(this.sippacket.header.get("From", "from")));
		sb.append(", ");
		sb.append(this.sippacket.requestmethod);
		sb.append(", ");
		if (this.sippacket.ssi != null) {
			sb.append(this.sippacket.ssi.getSID());
		} else {
			sb.append('-');
		}
		sb.append("\r\n");

		// Chain
		if (this.recRequestNext != null) {
			// One CRLF-terminated line per record, head first.
			sb.append(this.recRequestNext.makelist());
		}

		return sb;
	}


} // WaitingRequestRecord
