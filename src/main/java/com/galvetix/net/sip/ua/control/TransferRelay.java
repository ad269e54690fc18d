/*
 * Relays audio between two SIP calls by making each handler's RTP receiver pass its packets to the
 * other handler's RTP sender. The constructor calls doTranChat, which waits until all four RTP
 * stacks exist, clears them, wires the two pass-throughs and subscribes to both handlers.
 * doTranStop removes the wiring and the subscriptions. The inherited bTransferring flag gates both
 * stopping and buttIn, and buttIn injects bytes into one leg while briefly muting relay from the
 * other party.
 */
package com.galvetix.net.sip.ua.control;

import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.net.sip.ua.io.RtpOutputStream;
import com.galvetix.thread.MessageableListener;

import java.io.ByteArrayInputStream;

/**
 * The TransferRelay class represents call transfer with relay.
 * 
 */
public class TransferRelay extends Transfer implements MessageableListener {

	/**
	 * constructor for Transfer.<br>
	 * relay call transfer is started as soon as instantiate this class.
	 * 
	 * @param sh1 SIPhandler for PARTY 1.
	 * @param sh2 SIPhandler for PARTY 2.
	 * @throws Exception
	 */
	public TransferRelay(SIPhandler sh1, SIPhandler sh2) throws Exception {
		super(sh1, sh2);
		// doTranChat either throws or sets bTransferring, so a successfully constructed instance
		// is already transferring.
		doTranChat();
	}
	
	/**
	 * check whether or not the call session is prepared to start call transfer.
	 * 
	 * @param sh1 SIPhandler for PARTY 1.
	 * @param sh2 SIPhandler for PARTY 2.
	 */
	public static boolean isPrepared (SIPhandler sh1, SIPhandler sh2) {
		// Returns false if either handler, any of its four RTP objects, or any of their stacks is
		// null, so callers can check this before constructing and avoid doTranChat's wait loop.
		if (sh1 == null || sh1.rtpSender == null || ((RTPsender)sh1.rtpSender).stack == null
				|| sh1.rtpReceiver == null || ((RTPreceiver)sh1.rtpReceiver).stack == null
				|| sh2 == null || sh2.rtpSender == null || ((RTPsender)sh2.rtpSender).stack == null
				|| sh2.rtpReceiver == null || ((RTPreceiver)sh2.rtpReceiver).stack == null) {
			return false;
		}
		return true;
	}
		
	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#doTranChat()
	 */
	public void doTranChat() throws Exception {
		if (bTransferring)
			throw new TransferFailedException("already transferred");
		if (sh1 == null || sh1.rtpSender == null || sh1.rtpReceiver == null
				|| sh2 == null || sh2.rtpSender == null || sh2.rtpReceiver == null)
			throw new TransferFailedException("Invalid handler");
		try {
			// Polls every 20 ms until all four stacks exist; with no timeout, the loop ends only
			// when they appear or when either handler stops running.
			while (((RTPsender)sh1.rtpSender).stack == null
					|| ((RTPreceiver)sh1.rtpReceiver).stack == null
					|| ((RTPsender)sh2.rtpSender).stack == null
					|| ((RTPreceiver)sh2.rtpReceiver).stack == null) {
				if (sh1.isRunning() && sh2.isRunning()) {
					Thread.sleep(20L);
				} else {
					throw new TransferFailedException("Invalid handler: SIP session is closed.");
				}
			}
			((RTPsender)sh1.rtpSender).stack.clear();
			((RTPsender)sh2.rtpSender).stack.clear();
			((RTPreceiver)sh1.rtpReceiver).stack.clear();
			((RTPreceiver)sh2.rtpReceiver).stack.clear();
			Thread.sleep(20L);
			((RTPreceiver)sh1.rtpReceiver).setPassThru((RTPsender)sh2.rtpSender);
			((RTPreceiver)sh2.rtpReceiver).setPassThru((RTPsender)sh1.rtpSender);
			// Listeners are added only after both pass-throughs are wired.
			sh1.addListener(this);
			sh2.addListener(this);
		} catch (Exception e) {
			// Any failure, including an interrupted sleep or the closed-session case, becomes a
			// TransferFailedException; bTransferring stays false, so a later doTranStop returns
			// false at once.
			throw new TransferFailedException("Invalid handler "
					+ e.getMessage());
		}
		bTransferring = true;
	}

	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#doTranStop(boolean, boolean)
	 */
	public boolean doTranStop (boolean keep1, boolean keep2) {
		// Clearing the flag first makes a repeated call return false without touching the
		// handlers.
		if (!bTransferring) {
			return false;
		} else {
			bTransferring = false;
		}
		
		// Each handler is cleaned in its own try, so a failure on sh1 still lets sh2 be cleaned; e
		// keeps only the last exception.
		Exception e = null;
		if (sh1 != null && sh1.rtpSender != null && sh1.rtpReceiver != null) {
			try {
				((RTPsender)sh1.rtpSender).stack.clear();
				((RTPreceiver)sh1.rtpReceiver).stack.clear();
				((RTPreceiver)sh1.rtpReceiver).setPassThru(null);
				sh1.removeListener(this);
			} catch (Exception e1) { e=e1; }
		}
		if (sh2 != null && sh2.rtpSender != null && sh2.rtpReceiver != null) {
			try {
				((RTPsender)sh2.rtpSender).stack.clear();
				((RTPreceiver)sh2.rtpReceiver).stack.clear();
				((RTPreceiver)sh2.rtpReceiver).setPassThru(null);
				sh2.removeListener(this);
			} catch (Exception e2) { e=e2; }
		}
		// Returns true only when neither cleanup threw and both handlers have their sender and
		// receiver.
		if (e != null || sh1 == null || sh1.rtpSender == null || sh1.rtpReceiver == null
				|| sh2 == null || sh2.rtpSender == null || sh2.rtpReceiver == null) {
			return false;
		}
		return true;
	}

	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#buttIn(SIPhandler, byte[])
	 */
	public boolean buttIn(SIPhandler sh, byte[] bytes) throws Exception {
		if (!bTransferring)
			return false;
		RTPreceiver rtpReceiver = null;
		// For sh1, the muted receiver is sh2's, whose pass-through feeds sh1's sender, so relayed
		// audio stops during the injection.
		if (sh == sh1) {
			if (sh2 != null)
				rtpReceiver = (RTPreceiver)sh2.rtpReceiver;
		} else if (sh == sh2) {
			if (sh1 != null)
				rtpReceiver = (RTPreceiver)sh1.rtpReceiver;
		} else {
			// A handler that is neither party gets false and nothing is sent.
			return false;
		}
		((RTPsender)sh.rtpSender).stack.clear();
		if (rtpReceiver != null) {
			rtpReceiver.stack.clear();
			rtpReceiver.muteOn();
		}
		// The sender's stack is cleared before and after the write, and the other receiver is
		// unmuted in finally even if the write throws.
		try {
			(new RtpOutputStream((RTPsender)sh.rtpSender)).write(new ByteArrayInputStream(bytes));
			((RTPsender)sh.rtpSender).stack.clear();
		} finally {
			// Relaying from the other party resumes only after the write returns or fails.
			if (rtpReceiver != null) {
				rtpReceiver.stack.clear();
				rtpReceiver.muteOff();
			}
		}
		return true;
	}
	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#buttIn(SIPhandler, byte[], int, int)
	 */
	public boolean buttIn(SIPhandler sh, byte[] bytes, int offset, int length) throws Exception {
		// Same as the two-argument version, but only bytes from offset up to offset plus length
		// are written.
		if (!bTransferring)
			return false;
		RTPreceiver rtpReceiver = null;
		if (sh == sh1) {
			if (sh2 != null)
				rtpReceiver = (RTPreceiver)sh2.rtpReceiver;
		} else if (sh == sh2) {
			if (sh1 != null)
				rtpReceiver = (RTPreceiver)sh1.rtpReceiver;
		} else {
			return false;
		}
		((RTPsender)sh.rtpSender).stack.clear();
		if (rtpReceiver != null) {
			rtpReceiver.stack.clear();
			rtpReceiver.muteOn();
		}
		try {
			(new RtpOutputStream((RTPsender)sh.rtpSender)).write(new ByteArrayInputStream(bytes, offset, length));
			((RTPsender)sh.rtpSender).stack.clear();
		} finally {
			if (rtpReceiver != null) {
				rtpReceiver.stack.clear();
				rtpReceiver.muteOff();
			}
		}
		return true;
	}

}
