package com.galvetix.net.sip.ua.control;

import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.thread.MessageableListener;
import com.galvetix.thread.MessageableThread;

/**
 * The Transfer class represents the call transfer.
 * 
 */
public abstract class Transfer implements MessageableListener {
	
	/** number of instantiated Transfer class. */
	public static int transidLatest = 0;
	
	/** unique ID of this Transfer. */
	public int transid = 1;
	/** SIPhandler representing PARTY 1. */
	public SIPhandler sh1 = null;
	/** SIPhandler representing PARTY 2. */
	public SIPhandler sh2 = null;
	
	/** indicate the status that transferring is in progress. */
	protected boolean bTransferring = false;

	/**
	 * constructor for Transfer.<br>
	 * unique ID of this Transfer is generated.
	 * 
	 * @param sh1 SIPhandler to set to sh1.
	 * @param sh2 SIPhandler to set to sh2.
	 * @throws Exception
	 */
	public Transfer(SIPhandler sh1, SIPhandler sh2) throws Exception {
		this.sh1 = sh1;
		this.sh2 = sh2;		
		// The class lock makes the increment atomic, so concurrent constructors never share a
		// transid: the first Transfer gets 1, the next 2.
		synchronized (Transfer.class) {
			this.transid = ++transidLatest;
		}
	}
	
	/** returns true if transferring is in progress. */
	public boolean isTransferring () {
		return bTransferring;
	}
		
	/**
	 * do processing of normal call transfer which connects between sh1 and sh2 based on RTP.
	 * 
	 * @throws Exception
	 */
	public abstract void doTranChat() throws Exception;

	/**
	 * stop processing of call transfer.
	 * 
	 * @param keep1 specify whether or not to keep call between sh1 and UA.
	 * @param keep2 specify whether or not to keep call between sh2 and UA.
	 */
	public abstract boolean doTranStop (boolean keep1, boolean keep2);
	
	/**
	 * stop processing of call transfer.
	 */
	public boolean doTranStop () {
		// Passing false for both asks the subclass to keep neither call between its party and the
		// UA.
		return doTranStop(false, false);
	}
	
	/**
	 * message handler that receives messages from SIPhandler.
	 * on a fatal error event from sh1 or sh2, this stops listening to that handler.
	 */
	public void messageHandler(Object sender, long what, Object body) {
		// Only event 3002 from one of this transfer's own handlers detaches it. The instanceof
		// check guards the cast. bTransferring is left unchanged.
		if (what == SIPhandler.MSG_EVENT_END_TALKING
			&& (sender == sh1 || sender == sh2)
			&& sender instanceof MessageableThread) {
			((MessageableThread)sender).removeListener(this);
		}
	}
	
	/**
	 * release all relation with SIPhandlers.
	 */
	public void release () {
		// Unlike doTranStop, this touches no RTP state; it only clears the flag and drops both
		// listeners.
		bTransferring = false;
		if (sh1 != null)
			sh1.removeListener(this);
		if (sh2 != null)
			sh2.removeListener(this);
	}
	
	/**
	 * Insert audio bytes to the call of the SIPhandler.
	 * 
	 * @param sh target SIPhandler.
	 * @param bytes to insert.
	 */
	public abstract boolean buttIn (SIPhandler sh, byte[] bytes) throws Exception;
	
	/**
	 * Insert audio bytes to the call of the SIPhandler.
	 * 
	 * @param sh target SIPhandler.
	 * @param bytes to insert.
	 * @param offset offset of the bytes.
	 * @param length length of the bytes.
	 */
	public abstract boolean buttIn (SIPhandler sh, byte[] bytes,
			int offset, int length) throws Exception;

}
