package com.galvetix.net.sip.sv.registrar.waittable;

import com.galvetix.net.sip.sv.registrar.RegisteredRecord;

/**
	Record (in Waiting-Room) for User
*/
public class WaitingUserRecord {


	/**
		user name, domain of "UserID@Domain"
	*/
	protected String nameUser = null;

	/**
		caller, usually, RegistrarServer
	*/
	private WaitingTable tbl = null;

	/**
		request chain
	*/
	protected WaitingRequestRecord recRequestFirst = null;


	/** @param nameUser    "UserID@Domain:port" */
	public WaitingUserRecord(WaitingTable tbl, String nameUser, WaitingRequestRecord recRequestFirst) {
		this.tbl = tbl;
		this.nameUser = nameUser;
		this.recRequestFirst = recRequestFirst;

		// for "all cancel / stop timer"
		this.recRequestFirst.recUser = this;
	}


	/**
		append the record at the end of request chain
	*/
	public synchronized void addRequestRecord(WaitingRequestRecord newrecord) {
		// Every record points back to its user so the head can be replaced, or the entry removed
		// when the chain empties.
		newrecord.recUser = this;
		this.recRequestFirst.addRequestRecord(newrecord);
	}


	/**
		wake up
	*/
	public synchronized void wakeup(RegisteredRecord record) {
		// Removed first, so new requests for this user start a fresh chain instead of joining one
		// being woken.
		this.tbl.removeRecord(this.nameUser);
		// Timers stop before waking, so no timeout fires during the wake-up.
		this.recRequestFirst.stopAllTimers();
		this.recRequestFirst.wakeupAll(record);
	}


	/**
		cancel
	*/
	public synchronized void cancel() {
		this.tbl.removeRecord(this.nameUser);
		this.recRequestFirst.cancelAllRequests();
	}

	/**
		remove callback / remove records in the table
	*/
	protected void removeCallback() {
		// Not synchronized; it is called from inside a request record's lock.
		this.tbl.removeRecord(this.nameUser);
	}


	/**
		make a list
	*/
	public synchronized StringBuilder makelist() {
		return this.recRequestFirst.makelist();
	}


} // WaitingUserRecord
