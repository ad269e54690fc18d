/*
 * Overrides the handler factory, so the base client's handlers carry the extended speak and listen
 * state.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.SIPhandler;

/**
 * SIP client whose handlers are SIPhandlerEx instances.
 */
public abstract class SIPclientEx extends SIPclient {
	public SIPclientEx( Envrnmt e, Logging l ) throws Exception {
		super( e, l );
	}
	
	public SIPhandler newSIPhandler() {
		return new SIPhandlerEx();
	}
}
