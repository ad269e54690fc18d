/*
 * Adds per-call speak and listen flags, both on by default, and initially empty arrays of extended
 * senders and receivers.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.net.sip.ua.SIPhandler;

public class SIPhandlerEx extends SIPhandler {
	public boolean exSpeak = true;
	public boolean exListen = true;
	public RTPsenderEx[] exListener = new RTPsenderEx[0];
	public RTPreceiverEx[] exSpeaker = new RTPreceiverEx[0];
}
