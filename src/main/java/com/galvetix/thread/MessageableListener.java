package com.galvetix.thread;

/** Receiver of the messages that a MessageableThread, a timer task or a session sends. */
public interface MessageableListener {
	/**
	 * @param sender - object that sent the message
	 * @param msgid - message code
	 * @param param - message parameter (may be null)
	 */
	public void messageHandler(Object sender, long msgid, Object param);
}
