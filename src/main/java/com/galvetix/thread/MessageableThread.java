package com.galvetix.thread;

import java.util.ArrayList;

/** Thread dealing with MessageableListener */
public class MessageableThread extends ThreadCommon 
						implements MessageableListener {

	/**************************************************************************
                       C L A S S    M e m b e r    V a r i a b l e s
	***************************************************************************/
	private ArrayList listMessageableListener = null;
	
	/**************************************************************************
                    C L A S S    I n i t i a l i z a t i o n
    ***************************************************************************/
	/** Constructor */
	public MessageableThread() {
		super();
	}

	/**************************************************************************
						 C L A S S    M e t h o d s
	***************************************************************************/
	public synchronized void addListener(MessageableListener listener) {
		// The list is created on first use and again after close(); a listener that is already
		// present is not added twice.
		if (listMessageableListener == null) {
			listMessageableListener = new ArrayList();
		}
		if (!listMessageableListener.contains(listener)) {
			listMessageableListener.add(listener);
		}
	}

	public synchronized void removeListener(MessageableListener listener) {
		if (listMessageableListener != null) {
			listMessageableListener.remove(listener);
		}
	}

	public synchronized int countListeners() {
		if (listMessageableListener == null) {
			return 0;
		}
		return listMessageableListener.size();
	}

	public synchronized void close() {
		if (listMessageableListener != null) {
			listMessageableListener.clear();
			listMessageableListener = null;
		}
	}

	/**
	 * Listeners see this thread as the sender.
	 */
	protected void sendMessage(long msgid) {
		sendMessage(msgid, null);
	}

	protected synchronized void sendMessage(long msgid, Object param) {
		if (listMessageableListener == null) {
			return;
		}
		// The callbacks work on a snapshot, so removing a listener inside a callback does not
		// disturb this loop. They run newest first while this object's lock is held.
		Object listeners[] = listMessageableListener.toArray();

		MessageableListener listener;
		for (int i = listeners.length - 1; i >= 0; i--) {
			listener = (MessageableListener)listeners[i];
			if (listener != null) {
				try {
					listener.messageHandler(this, msgid, param); // callback.
				} catch (Exception ex) {
				}
			}
		}
	}

	/**************************************************************************
				MessageableListener Interface Methods
	***************************************************************************/
	/*
	 *	Overwrite this if messages are sent from this.
	 */
	public void messageHandler(Object sender, long msgid, Object param) {
	}
}
