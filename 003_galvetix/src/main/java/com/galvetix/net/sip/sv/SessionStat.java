/*
 * Tracks one SIP session from its initial request until it may be closed. The constructor copies
 * the request and raises process-wide counters. It builds four linked ClientStat records from the
 * matched rule, reads per-session switches from the environment, and loads a SessionPlugin whose
 * timing seeds a SessionPhase. Callers poll isToClose(), which checks the phase, pending ACKs and
 * responses on all four records, a response-or-timeout condition and the plugin's own verdict.
 * close() lowers the active counters and calls the plugin's exit().
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.SessionPlugin;

public class SessionStat {

	//************************************//
	//    session: statistical data       //
	//************************************//
	
	// session counter (static)
	static public int cntActiveSession = 0;
	/**
	 * cntDec never touches cntSession or cntInvite, so these keep counting sessions already
	 * closed, while cntActiveSession and cntActiveInvite go back down.
	 */
	static public int cntSession = 0;
	static public int cntActiveInvite = 0;
	static public int cntInvite = 0;
    //session ID
	public int sid = 0;
	//SIP call-id
	public String callid = null;
	//packet counter in a session(flow)
	// workaround:
	// the counter is of the all session,
	// and the packet maybe received simultaneously
	public long cntPacket = 0;
	//encounter the response to an initial request
	public boolean bRecvRes = false;
	//encounter the final response to an initial request
	public boolean bRecvFinalRes = false;
	//rule
	public RuleMatch rulematch = null;
	//environment
	public Envrnmt env = null;
	//initial packet (copied)
	public SIPpacket packetInitial = null;
	//session plugin
	public SessionPlugin ssplg = null;
	//session state information
	public SessionPhase ssph = null;
	//client stat information
	public ClientStat csSrc = null;
	public ClientStat csDst = null;
	//switches for Rule: enable each function
	public boolean flagNATforce = true;
	/**
	 * Each switch starts with the default shown here, and the constructor replaces it with the
	 * environment value read under its own key.
	 */
	public boolean flagAddRRoute = true;
	public boolean flagAddRRouteLR = true;
	public boolean flagFollowRouteNAT = true;
	public boolean flagRepContact = true;
	public boolean flagRepContactNAT = true;
	public boolean flagRepSDPaddr = true;
	public boolean flagRepSDPaddrFarNAT = true;
	public boolean flagUseAltAttrib = true;
	public boolean flagDelAltAttrib = true;
	public boolean flagMultiVia = true;
	public boolean flagPubAddrInVia = false;
	public boolean flagAddRport = SIPpacket.bAddRport;
	public boolean flagDumpStat = false;
	//framework: timer T1
	public long timerT1 = 500;
	//limit hop count
	public int limitHopCount = 0;

	//counter decrement:
	public void cntDec() {
		//global resource counter
		cntActiveSession--;
		// Only a session whose copied initial request is an INVITE lowers cntActiveInvite, which
		// pairs with the constructor's conditional increment.
		if (packetInitial.hashrequest == SIPheader.REQ_INVITE) {
			cntActiveInvite--;
		}
	}


	//construction
	public SessionStat(
		SIPex sipex,
		SIPpacket packetin,
		String key,
		RuleMatch rm,
		Envrnmt eenv,
		Logging llog,
		LogLevel lloglevel)
		throws Exception {

		//global counter increment
		//session counter
		cntActiveSession++;
		// Counters are raised before the try block, so the catch below can lower the active ones
		// through cntDec when any later step throws.
		cntSession++;
		if (packetin.hashrequest == SIPheader.REQ_INVITE) {
			cntActiveInvite++;
			cntInvite++;
		}
		try {

			//callid
			this.callid = key;
			//rule
			this.rulematch = rm;
			//environment
			this.env = eenv;

			//initial packet (copied)
			this.packetInitial = packetin.duplicate();

			//client stat information
			csSrc = new ClientStat();
			// Each end links to the other through other and gets its own svside record, and the
			// two svside records point at each other in the same way; isToClose and dump inspect
			// all four.
			csDst = new ClientStat();
			csSrc.bSrc = true;
			csDst.bSrc = false;
			csSrc.other = csDst;
			csDst.other = csSrc;
			csSrc.svside = new ClientStat();
			csDst.svside = new ClientStat();
			csSrc.svside.other = csDst.svside;
			csDst.svside.other = csSrc.svside;

			//CallSrc
			csSrc.bInNAT = rulematch.flagNATfarEndSrc;
			// The source side's contact is the call source, while its last-sent addresses start at
			// the call destination; the destination side below mirrors this.
			csSrc.apContact = rulematch.apCallSrc;
			csSrc.apLastSent = rulematch.apCallDst;
			csSrc.apLastSentInvite = rulematch.apCallDst;
			csSrc.apIF = rulematch.apIFSrc;
			csSrc.strIFap = rulematch.apIFSrc.toString();
			csSrc.strIFadr = 
				rulematch.apIFSrc.inetaddr.getHostAddress();

			//CallDst
			csDst.bInNAT = rulematch.flagNATfarEndDst;
			csDst.apContact = rulematch.apCallDst;
			csDst.apLastSent = rulematch.apCallSrc;
			csDst.apLastSentInvite = rulematch.apCallSrc;
			csDst.apIF = rulematch.apIFDst;
			csDst.strIFap = rulematch.apIFDst.toString();
			csDst.strIFadr = 
				rulematch.apIFDst.inetaddr.getHostAddress();

			//switches for Rule
			flagNATforce =
				env.getFlag("net.nat.force", flagNATforce);
			// The value read under net.sip.addreordroute becomes the default for the
			// net.sip.addrecordroute lookup, with the current field as the innermost default; the
			// .lr switch is read the same way.
			flagAddRRoute =
				env.getFlag(
					"net.sip.addrecordroute",
					env.getFlag("net.sip.addreordroute", flagAddRRoute));
			flagAddRRouteLR =
				env.getFlag(
					"net.sip.addrecordroute.lr",
					env.getFlag("net.sip.addreordroute.lr", flagAddRRouteLR));
			flagFollowRouteNAT =
				env.getFlag("net.sip.followroute.nat", flagFollowRouteNAT);
			flagRepContact =
				env.getFlag("net.sip.replacecontact", flagRepContact);
			flagRepContactNAT =
				env.getFlag("net.sip.replacecontact.nat", flagRepContactNAT);
			flagRepSDPaddr =
				env.getFlag("net.sip.replacesdp.ipaddr.", flagRepSDPaddr);
			flagRepSDPaddrFarNAT = env.getFlag(
				"net.sip.replacesdp.ipaddr.farend",
				flagRepSDPaddrFarNAT);
			//SV supports the "a-alt" attribute.
			flagUseAltAttrib =
				env.getFlag("net.sip.sdp.a-alt.use", flagUseAltAttrib);
			flagDelAltAttrib =
				env.getFlag("net.sip.sdp.a-alt.del", flagDelAltAttrib);
			//multiple "via"
			flagMultiVia = env.getFlag("net.sip.via.multiple", flagMultiVia);
			flagPubAddrInVia =
				env.getFlag("net.sip.via.contain.public", flagPubAddrInVia);
			//"rport"
			flagAddRport = env.getFlag("net.sip.addrport", flagAddRport);
			//hop-count
			limitHopCount =
				env.getInt("net.sip.max-forwards-limit", 0);
			//frame: timer T1
			timerT1 = env.getLong("net.sip.timer.t1", timerT1);
			//dump statistical information
			flagDumpStat = env.getFlag("net.sip.log.dump.stat", flagDumpStat);

			//session plugin
			ssplg =
				SessionPlugin.load(
					this,
					sipex,
					packetin,
					env,
					llog,
					lloglevel,
					rulematch);
			
			//session state information
			ssph = new SessionPhase(ssplg.timePhase, ssplg.timeOut);
	
	
		} catch (Exception e) {
			// Only the active counters are lowered here; the original exception is then rethrown
			// unchanged to the caller.
			cntDec();
			throw e;
		}
	}


	//close the session
	public void close() {
		//global counter decrement
		cntDec();
		//close the session class object
		if (ssplg != null) {
			ssplg.exit();
		}
	}


	/**
	 * The terms are joined with &&, so ssplg.isToClose() is consulted only once every built-in
	 * condition holds. With timerT1 at its default 500, a session that never saw a response
	 * becomes closable 64*500 = 32000 ms after timePhase[0].
	 */
	public boolean isToClose() {
		boolean bClose =
			//phase result
			ssph.result != 6
				//|ack|-to-be-received
			&& csSrc.responseWaitACK == 0
			&& csDst.responseWaitACK == 0
			&& csSrc.svside.responseWaitACK == 0
			&& csDst.svside.responseWaitACK == 0
				//reply-list
			&& csSrc.tblWaitResponse.size() == 0
			&& csDst.tblWaitResponse.size() == 0
			&& csSrc.svside.tblWaitResponse.size() == 0
			&& csDst.svside.tblWaitResponse.size() == 0
				//response received or timeout (64*T1)
			&& (bRecvRes
				|| System.currentTimeMillis() > ssph.timePhase[0] + 64 * timerT1)
				//session's conditions
			&& ssplg.isToClose();

		// When net.sip.log.dump.stat is on, every poll logs the table, whether or not the session
		// closes.
		if (flagDumpStat) {
			dump(bClose);
		}

		return bClose;
	}

	/**
	 * Builds a text table of what keeps the session open, with columns for the source client,
	 * source svside, destination svside and destination client. Each column lists the
	 * pending-response keys, and a positive ACK-wait count is added as the last entry.
	 */
	private void dump(boolean closing) {
		StringBuffer s = new StringBuffer();

		s.append("session.");
		s.append(sid);
		s.append(": stat: result=");
		s.append(ssph.getResultPhrase());
		s.append("(");
		s.append(ssph.result);
		s.append(")  close=");
		s.append(closing);
		s.append('\n');

		String[][] columns = new String[4][];

		int num = csSrc.tblWaitResponse.size();
		if (csSrc.responseWaitACK > 0) { num++; }
		// maxlen starts at 1 so the table always has at least one row, blank when nothing is
		// pending.
		int maxlen = 1;
		columns[0] = new String[num];
		csSrc.tblWaitResponse.keySet().toArray(columns[0]);
		if (csSrc.responseWaitACK > 0) {
			columns[0][num - 1] = String.valueOf(csSrc.responseWaitACK);
		}
		if (num > maxlen) maxlen = num;

		num = csSrc.svside.tblWaitResponse.size();
		if (csSrc.svside.responseWaitACK > 0) { num++; }
		columns[1] = new String[num];
		csSrc.svside.tblWaitResponse.keySet().toArray(columns[1]);
		if (csSrc.svside.responseWaitACK > 0) {
			columns[1][num - 1] = String.valueOf(csSrc.svside.responseWaitACK);
		}
		if (num > maxlen) maxlen = num;

		num = csDst.svside.tblWaitResponse.size();
		if (csDst.svside.responseWaitACK > 0) { num++; }
		columns[2] = new String[num];
		csDst.svside.tblWaitResponse.keySet().toArray(columns[2]);
		if (csDst.svside.responseWaitACK > 0) {
			columns[2][num - 1] = String.valueOf(csDst.svside.responseWaitACK);
		}
		if (num > maxlen) maxlen = num;

		num = csDst.tblWaitResponse.size();
		if (csDst.responseWaitACK > 0) { num++; }
		columns[3] = new String[num];
		csDst.tblWaitResponse.keySet().toArray(columns[3]);
		if (csDst.responseWaitACK > 0) {
			columns[3][num - 1] = String.valueOf(csDst.responseWaitACK);
		}
		if (num > maxlen) maxlen = num;

		s.append(">  +-----+-----+-----+-----+\n");
		for (int i = 0; i < maxlen; i++) {
			s.append(">  ");
			for (int j = 0; j < 4; j++) {
				if (columns[j].length > i) {
					String cseq = columns[j][i];
					// Longer entries are cut to the three characters after the first space, so "12
					// INVITE" gives sp = 3 and prints "INV"; with no space sp is 0 and the first
					// three characters are kept.
					if (cseq.length() > 3) {
						int sp = cseq.indexOf(' ') + 1;
						cseq = cseq.substring(sp, sp + 3);
					}
					s.append("| ");
					s.append(cseq);
					s.append(' ');
				} else {
					s.append("|     ");
				}
			}
			s.append("|\n");
		}
		s.append(">  +-----+-----+-----+-----+\n");

		ssplg.sipex.log.println(s.toString(), ssplg.sipex.loglevel, 16);
	}
}
