package com.galvetix.net.sip.sv.session;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;

/**
 * SingleRequest session plugin.</br>
 */
public class SingleRequest extends SessionPlugin {

	/**
	 * PHASE: client transaction initializing.
	 * 
	 */
	public static final int PHASE_INIT = 0;

	/**
	 * PHASE: client transaction requesting.
	 * 
	 */
	public static final int PHASE_REQUESTING = 1;

	/**
	 * PHASE: server transaction provisioning.
	 * 
	 */
	public static final int PHASE_PROVISIONING = 2;

	/**
	 * PHASE: server transaction finishing.
	 * 
	 */
	public static final int PHASE_FINISHING = 3;

	/**
	 * Max count of phase.
	 * 
	 */
	public static final int MAX_PHASE = 4;

	/**
	 * Timeout [msec] of client transaction requesting.
	 * 
	 */
	public static final long TIMEOUT_REQUESTING = 60 * 1000L;

	/**
	 * Timeout [msec] of server transaction provisioning.
	 * 
	 */
	public static final long TIMEOUT_PROVISIONING = 60 * 1000L;

	/**
	 * Timeout [msec] of server transaction finishing.
	 * 
	 */
	public static final long TIMEOUT_FINISHING = 60 * 1000L;

	/**
	 * Initializes phase timeouts from the parameters.
	 */
	public void init() throws Exception {
		// initialize time information once
		if (timePhase == null) {
			// timePhase doubles as the once-only guard. Timeouts are in ms and come from keys like
			// net.sip.invite.timeout.requesting, with a default of 60000.
			timePhase = new long[MAX_PHASE];
			StringBuffer sb = new StringBuffer("net.sip.");
			sb.append(ss.packetInitial.requestmethod.toLowerCase()).append(
					".timeout.");
			String sTO = sb.toString();
			timeOut = new long[MAX_PHASE];
			timeOut[PHASE_INIT] = 0; // no timeout
			timeOut[PHASE_REQUESTING] = env.getLong(sTO + "requesting",
					TIMEOUT_REQUESTING);
			timeOut[PHASE_PROVISIONING] = env.getLong(sTO + "provisioning",
					TIMEOUT_PROVISIONING);
			timeOut[PHASE_FINISHING] = env.getLong(sTO + "finishing",
					TIMEOUT_FINISHING);
		}
	}

	/**
	 * Get phase name.
	 * 
	 * @param phase
	 *            PHASE
	 * @return name of phase
	 */
	public String getPhasePhrase(int phase) {
		// phase must be 0 to 3. The name is the method followed by a phase name, for example
		// "INVITE Requesting".
		return new StringBuffer().append(ss.packetInitial.requestmethod)
				.append(tblPhase[phase]).toString();
	}

	/**
	 * Process event of SIP packet received from client.
	 * 
	 * @param cs
	 *            client state
	 * @param ppkt
	 *            SIP packet
	 * @param flagRequest
	 *            true if is request
	 * @return always true
	 */
	public boolean procPacket(ClientStat cs, SIPpacket ppkt,
			boolean flagRequest) {
		// Only packets of the initial transaction, identified by the same hashrequest, change the
		// state.
		if (ppkt.hashrequest == ss.packetInitial.hashrequest) {
			if (flagRequest) { // PHASE: Requesting
				changePhase(PHASE_REQUESTING);
			} else {
				// Any response moves the phase forward to provisioning, never back.
				if (ss.ssph.phase < PHASE_PROVISIONING) {
					changePhase(PHASE_PROVISIONING);
				}
				// result 6: session failure (not yet finished)
				if ((ss.ssph.result == 6)
						&& (ppkt.responsecode >= 200)) {
					if (ppkt.responsecode < 300) { // 2xx
						ss.ssph.result = 0; // success
					} else {
						ss.ssph.error = ppkt.responsecode;
						if (ppkt.responsecode == 486) {
							ss.ssph.result = 1; // busy
						} else if (ppkt.responsecode == 487) {
							ss.ssph.result = 2; // cancel
						} else {
							ss.ssph.result = 3; // failure
						}
					}
					changePhase(PHASE_FINISHING); // to finishing
				}
			}
		}
		return true;
	}

	private static final String[] tblPhase = { " Initializing",
			" Requesting", " Provisioning", " Finishing" };

}
