package com.galvetix.net.sip.common;

import java.util.TimerTask;

//*********************************************************
//******** subclass(timer task) *************

/**
 * <code>SIPtimerTask</code> is a timer task that delivers a message to a SIP session.
 */
/* ********************************************************************* */

public class SIPtimerTask extends TimerTask {
	
	//*********************************************************
	//*** variable
	SIPlistener siplistener = null;
	long sid = -1;
	long msg = 0;
	Object param = null;

	//*********************************************************
	//*** method
	
	/**
	 * constructor
	 *
	 * @param	siplistener	listener
	 * @param	sid	session id
	 * @param	msg	message id
	  */
	public SIPtimerTask(SIPlistener siplistener, long sid, long msg){
		this.siplistener = siplistener;
		this.sid = sid;
		this.msg = msg;
	}

	/**
	 * constructor
	 *
	 * @param	siplistener	listener
	 * @param	sid	session id
	 * @param	msg	message id
	 * @param	param	parameter
	  */
	public SIPtimerTask(SIPlistener siplistener, long sid, long msg, Object param){
		this.siplistener = siplistener;
		this.sid = sid;
		this.msg = msg;
		this.param = param;
	}

	/* ********************************************************************* */
	@Override
	public void run(){
		SIPsessionImple session;
		try{
		  if(siplistener != null && siplistener.isExistence() && sid > 0){
		    if((session = siplistener.getSession(sid)) != null && session.isRunning()){
		    	try {
		    		session.messageHandler(session, msg, param);
		    	} catch(Throwable t) {
		    		t.printStackTrace();
		    		
		    	}
		    }
		  }
		} catch(Throwable t){
			
		}
	}
}
