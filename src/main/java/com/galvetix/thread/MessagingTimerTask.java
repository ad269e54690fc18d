package com.galvetix.thread;

/**
 * Call back by timer  
 */
public class MessagingTimerTask extends TimerTaskBase {

	/*********************************************************
                  C L A S S     M e m b e r s
	**********************************************************/
	MessageableListener listener = null;
	long msg = 0;
	Object param = null;

	/*********************************************************
                   C L A S S     I n i t i a l i z a t i o n
	**********************************************************/
	public MessagingTimerTask(MessageableListener listener, long msg) {
		this.listener = listener;
		this.msg = msg;
	}
	public MessagingTimerTask(MessageableListener listener, long msg, Object param) {
		this.listener = listener;
		this.msg = msg;
		this.param = param;
	}

	/*************************************************************
                      C L A S S     M e t h o d s
	**************************************************************/
	public void run() {
		try {
			// Nothing is delivered to a ThreadCommon target that is not in the running phase,
			// whether ready, on deathbed or dying.
			if (listener == null) return;
			// call back when well-run target
			if (listener instanceof ThreadCommon) {
				if (!((ThreadCommon)listener).isRunning()) return;
			}
		
			try {
				// The listener is passed as its own sender. Every Throwable is swallowed, because
				// an exception escaping a TimerTask ends the java.util.Timer thread.
				listener.messageHandler(listener, msg, param); // callback !?
			} catch (Throwable e) {}
		} catch (Throwable e) {}
	}
	
	public Object getParam() {
		return param;
	}
	
}
