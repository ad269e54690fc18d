package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;

/**
 * Session plug-in that redirects a session to another destination. This class
 * is an INVITE session so it can be applied to only INVITE transaction.
 * 
 * <p>
 * Configuration keys for this class:
 * 
 * <pre>
 * redirect.timer             - timer delay in seconds to send SIP response (default is 30 seconds)
 * redirect.response          - SIP response code to send (default is 301)
 * redirect.contact           - contact address to redirect to
 * </pre>
 * 
 * <p>
 * If redirect.timer is zero seconds, it responds with a SIP response immediately.
 * Whereas the value larger than zero is specified, it sends a CANCEL to the UAS if 
 * it has received a response and sends a response to the UAC after the delay.
 * If redirect.contact is NOT specified, no redirect response is sent.
 * The default response code is 301 if redirect.response is not set.
 */
public class redirect extends InviteSession
{
	/**
	 * default redirect response code
	 */
	public static final int RESCODE_REDIRECTION = 301;
	
	/**
	 * default wait time for the redirect (in seconds)
	 */
	public static final int TIME_WAIT_REDIRECTION = 30;
	
	/**
	 * Timer id is 0 + 301 = 301; procTimerUp acts only on this id.
	 */
	public static final long ID_TIMER_30X = 0 + RESCODE_REDIRECTION;

	public void procINVITE(ClientStat stat, SIPpacket ppRecv, boolean bReplica)
	{
		if(bReplica) {
			long redirectTimer = env.getInt("redirect.timer", TIME_WAIT_REDIRECTION);
			// A zero delay answers at once and returns before super.procINVITE, so the INVITE is
			// never forwarded.
			if(redirectTimer == 0) {	// send a response immediately
				changePhase(PHASE_CLOSING);
				// Marking a final response as received makes procTimerUp skip this session later.
				ss.bRecvFinalRes = true;
				send30x();
				return;
			} else {	// schedule a transaction time-out event
				setSchedule(ID_TIMER_30X, redirectTimer);
			}
		}

		super.procINVITE(stat, ppRecv, bReplica);
	}

	public void procTimerUp(long id)
	{
		// The redirect fires only while no final response has arrived and the phase is at most 3;
		// otherwise the timer does nothing.
		if (id == ID_TIMER_30X && ss.bRecvFinalRes == false && ss.ssph.phase <= PHASE_RINGING)
		{
			changePhase(PHASE_CLOSING);
			// If the destination has already responded, it is cancelled; otherwise the session
			// becomes a zombie. Either way the 30x then goes to the source.
			if (ss.bRecvRes) sendCANCEL(ss.csDst);
			else becomeZombie();
			send30x();
		}
	}
	
	public void send30x()
	{
		String contactto = env.getStr("redirect.contact");
		if (contactto != null)
		{
			int rescode = env.getInt("redirect.response", RESCODE_REDIRECTION);
			// Codes below 200 send nothing.
			if (rescode >= 200)
			{
				if (loglevel.Require(16))
					log.println("session." + ss.sid + ": send "+rescode+" for redirecting to "+contactto+"\n", loglevel, 16);
				// The contact is wrapped only when neither end has a bracket; e.g. sip:x becomes
				// <sip:x>.
				if( contactto.charAt(0)!='<' && contactto.charAt(contactto.length()-1)!='>' ) {
					contactto = new StringBuilder().append('<').append(contactto).append('>').toString();
				}
				try {
					sendResponse(ss.csSrc, ss.packetInitial, rescode, contactto, null);
				} catch(Exception e){
					log.println("session." + ss.sid + ": failed to send "+rescode+" for redirecting to "+contactto+": "+e+"\n", loglevel, 16);
				}
			}
		}
	}
}
