/*
 * Tracks a session made of one request and its final response. A packet whose request hash matches
 * the initial request sets the requesting phase, or the provisional phase if it is a response. The
 * first final response seen while the result is 6 sets the result and moves to finishing. Phase
 * timeouts come from configuration keys named after the request method.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.session.SessionPlugin;

/**
 * Plugin for a single request and its final response.
 */
public class SingleRequest extends SessionPlugin
{
	public static final int PHASE_INIT = 0;
	public static final int PHASE_REQUESTING = 1;
	public static final int PHASE_PROVISIONAL = 2;
	public static final int PHASE_FINISHING = 3;

	public static final int MAX_PHASE = 4;

	public static final long TIMEOUT_REQUESTING = 60000;
	public static final long TIMEOUT_PROVISIONAL = 60000;
	public static final long TIMEOUT_FINISHING = 60000;

	private final static String[] tblPhase = {" Initializing", " Requesting", " Provisional", " Finishing"};

	public void init() throws Exception
	{
		if (timePhase == null)
		{
			timePhase = new long[MAX_PHASE];
			// Keys come from the lower-cased method, e.g. MESSAGE gives
			// net.sip.message.timeout.requesting; 17 is the length of "net.sip." plus ".timeout.".
			StringBuilder buf = new StringBuilder(ss.packetInitial.requestmethod.length() + 17);
			buf.append("net.sip.");
			buf.append(ss.packetInitial.requestmethod.toLowerCase());
			buf.append(".timeout.");
			String prefix = buf.toString();
			timeOut = new long[MAX_PHASE];
			timeOut[PHASE_INIT] = 800;
			timeOut[PHASE_REQUESTING] = env.getLong(prefix + "requesting", TIMEOUT_REQUESTING);
			timeOut[PHASE_PROVISIONAL] = env.getLong(prefix + "provisional", TIMEOUT_PROVISIONAL);
			timeOut[PHASE_FINISHING] = env.getLong(prefix + "finishing", TIMEOUT_FINISHING);
		}
	}

	public String getPhasePhrase(int nPhase)
	{
		return ss.packetInitial.requestmethod + tblPhase[nPhase];
	}

	public boolean procPacket(ClientStat stat, SIPpacket ppacket, boolean bRequest)
	{
		if (ppacket.hashrequest == ss.packetInitial.hashrequest)
		{
			if (bRequest)
			{
				changePhase(PHASE_REQUESTING);
			}
			else
			{
				// The check keeps a late response from sending a finishing session back to
				// provisional.
				if (ss.ssph.phase < PHASE_PROVISIONAL)
				{
					changePhase(PHASE_PROVISIONAL);
				}
				// A final response is applied only while the result is still 6, so later finals
				// leave the result and error as they are.
				if (ss.ssph.result == 6)
				{
					if (ppacket.responsecode >= 200)
					{
						if (ppacket.responsecode < 300)
						{
							ss.ssph.result = 0;
						}
						else
						{
							// A failing final keeps its code in error. 486 gives result 1, 487
							// gives 2 and any other code of 300 or above gives 3, while 2xx gives
							// 0.
							ss.ssph.error = ppacket.responsecode;
							if (ppacket.responsecode == 486)
							{
								ss.ssph.result = 1;
							}
							else if (ppacket.responsecode == 487)
							{
								ss.ssph.result = 2;
							}
							else
							{
								ss.ssph.result = 3;
							}
						}
						changePhase(PHASE_FINISHING);
					}
				}
			}
		}
		// Returns true for every packet, matched or not.
		return true;
	}
}
