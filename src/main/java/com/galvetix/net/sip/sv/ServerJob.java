/*
 * Ties a session record to the SIPthread that runs it and the RuleMatch chosen for it. State,
 * shutdown and name-matching calls are forwarded to those objects, and each answers false or does
 * nothing when its target is null.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.sv.rule.RuleMatch;

public class ServerJob extends SIPsessionRecord
{
	public SIPthread sipTh = null;
	public RuleMatch rulematch = null;
	
	public ServerJob(SIPthread sipTh, RuleMatch rulematch, Envrnmt env)
	{
		this.sipTh = sipTh;
		this.rulematch = rulematch;
		this.env = env;
	}
	public SIPthread getThread()	{ return sipTh; }
	public boolean isRunning()		{ return sipTh != null ? sipTh.isRunning() : false; }
	public void toOnDeathbed()		{ if (sipTh != null) sipTh.toOnDeathbed(); }
	/**
	 * An inherited sid of 1 defers to the thread's SID when a thread exists: sid 1 with a thread
	 * reporting 42 gives 42, while sid 7 gives 7.
	 */
	public long getSID()
	{
		return (sid == 1L) ? (sipTh != null ? sipTh.getSID() : sid) : sid;
	}
	public boolean isNameMatch(int ruleitemRegist, String keyID)
	{
		return rulematch != null ? rulematch.isNameMatch(ruleitemRegist, keyID) : false;
	}
}
