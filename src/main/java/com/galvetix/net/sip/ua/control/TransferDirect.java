package com.galvetix.net.sip.ua.control;

import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.thread.MessageableListener;

/**
 * The TransferDirect class represents direct call transfer.<br>
 * 
 */
public class TransferDirect extends Transfer implements MessageableListener {
	
	/**
	 * constructor for Transfer.
	 * normal call transfer is started as soon as instantiate this class.
	 * 
	 * @param sh1 SIPhandler for PARTY 1.
	 * @param sh2 SIPhandler for PARTY 2.
	 * @throws Exception
	 */
	public TransferDirect(SIPhandler sh1, SIPhandler sh2) throws Exception {
		super(sh1, sh2);
		// The transfer starts inside the constructor, so a failed start throws out of construction
		// after transid has already been taken.
		doTranChat();
	}
	
	/**
	 * check whether or not the call session is prepared to start call transfer.
	 * 
	 * @param sh1 SIPhandler for PARTY 1.
	 * @param sh2 SIPhandler for PARTY 2.
	 */
	public static boolean isPrepared (SIPhandler sh1, SIPhandler sh2) {
		// Only null handlers are rejected here; unlike the relay variant, RTP senders and
		// receivers are not required.
		return (sh1 == null || sh2 == null ? false : true);
	}
	
	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#doTranChat()
	 */
	public void doTranChat() throws Exception {
		if (bTransferring)
			throw new TransferFailedException("already transferred");
		if (sh1 == null || sh2 == null)
			throw new TransferFailedException("Invalid handler");
		try {
			// Each side's media is muted, and the other party is re-INVITEd to send RTP straight
			// to this side's target, so media bypasses the UA. The INVITE is skipped when the
			// address already matches.
			if (sh2.rtpSender != null
					&& ((RTPsender)sh2.rtpSender).apTarget != null) {
				sh2.rtpSender.muteOn();
				sh2.rtpReceiver.muteOn();
				if (!sh2.rtpSender.getTarget().equals(sh1.apRtpRecv)) {
					sh1.apRtpRecv = sh2.rtpSender.getTarget();
					sh1.sendINVITE();
				}
			}
			if (sh1.rtpSender != null
					&& ((RTPsender)sh1.rtpSender).apTarget != null) {
				((RTPsender)sh1.rtpSender).muteOn();
				((RTPreceiver)sh1.rtpReceiver).muteOn();
				if (!((RTPsender)sh1.rtpSender).apTarget.equals(sh2.apRtpRecv)) {
					sh2.apRtpRecv = sh1.rtpSender.getTarget();
					sh2.sendINVITE();
				}
			}
			// Listeners are added only after both re-INVITEs succeed; any exception restores
			// both sides and becomes TransferFailedException with bTransferring left false.
			sh1.addListener(this);
			sh2.addListener(this);
		} catch (Exception e) {
			bTransferring = true;
			doTranStop(false, false);
			throw new TransferFailedException("Invalid handler "
					+ e.getMessage());
		}
		bTransferring = true;
	}

	/**
	 * @see com.galvetix.net.sip.ua.control.Transfer#doTranStop(boolean, boolean)
	 */
	public boolean doTranStop (boolean keep1, boolean keep2) {
		// The flag is cleared first, so a repeated stop returns false without sending INVITEs
		// again.
		if (!bTransferring) {
			return false;
		} else {
			bTransferring = false;
		}
		
		Exception e = null;
		
		try {
			if (sh1 != null) {
				sh1.removeListener(this);
				if (!keep1) {
					// Nulling apRtpRecv and re-INVITEing points the party's media back at the UA;
					// queued packets are dropped before unmuting.
					if (sh1.apRtpRecv != null) {
						sh1.apRtpRecv = null;
						sh1.sendINVITE();
					}
					if (sh1.rtpSender != null) {
						((RTPsender)sh1.rtpSender).stack.clear();
						sh1.rtpSender.muteOff();
					}
					if (sh1.rtpReceiver != null) {
						((RTPreceiver)sh1.rtpReceiver).stack.clear();
						sh1.rtpReceiver.muteOff();
					}
				}
			}
		} catch (Exception e1) { e=e1; }
		
		// A separate try lets sh2 still be restored when sh1 fails; only the last exception is
		// kept.
		try {
			if (sh2 != null) {
				sh2.removeListener(this);
				if (!keep2) {
					if (sh2.apRtpRecv != null) {
						sh2.apRtpRecv = null;
						sh2.sendINVITE();
					}
					if (sh2.rtpSender != null) {
						((RTPsender)sh2.rtpSender).stack.clear();
						sh2.rtpSender.muteOff();
					}
					if (sh2.rtpReceiver != null) {
						((RTPreceiver)sh2.rtpReceiver).stack.clear();
						sh2.rtpReceiver.muteOff();
					}
				}
			}
		} catch (Exception e2) { e=e2; }
		
		// Returns false on any exception or missing RTP object, even though the stop has already
		// taken effect.
		if (e != null || sh1 == null || sh1.rtpSender == null || sh1.rtpReceiver == null
				|| sh2 == null || sh2.rtpSender == null || sh2.rtpReceiver == null) {
			return false;
		}

		return true;
	}

	/**
	 * not allowed.
	 */
	public boolean buttIn(SIPhandler sh, byte[] bytes) throws Exception {
		throw new UnsupportedOperationException();
	}
	/**
	 * not allowed.
	 */
	public boolean buttIn(SIPhandler sh, byte[] bytes, int offset, int length) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * message handler that receives messages from SIPhandler.
	 * this handler stops the transfer when the SIP session is closed.
	 */
	public void messageHandler(Object sender, long what, Object body) {
		// Event 3010 stops the transfer; the superclass call then handles 3002.
		if (what == SIPhandler.MSG_EVENT_FAILED_RE_INVITE
				&& bTransferring) {
			doTranStop();
		}
		super.messageHandler(sender, what, body);
	}
}
