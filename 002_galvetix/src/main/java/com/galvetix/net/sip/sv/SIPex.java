package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.ErrorInfo;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ObjectStat;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import java.net.DatagramSocket;
import java.util.regex.Pattern;

public class SIPex extends SIPsession
{
	public static final byte DIRPAT_SRC_DST_REQ = 1;
	public static final byte DIRPAT_DST_SRC_RES = 2;
	public static final byte DIRPAT_DST_SRC_REQ = 3;
	public static final byte DIRPAT_SRC_DST_RES = 4;

	public static final int PRE_CREATE = 10;
	public static final int MAX_SESSION_STAT = 50;

	public static int cntActiveSIPex = 0;

	public boolean bPreCreated = false;

	public int totalSessionStat = 0;         // Debug: total #

	static byte[] byprefix = {'<', '$'};
	static Pattern ptnIfVariable = Pattern.compile("<\\$if:.*>");

	private SessionStat ssExLast = null;

	public SIPsvListener	listener = null;

	public boolean bLoggingStatus = false;
	public boolean bLoggingSystem = false;
	public boolean bLoggingWarning = false; 
	
	public void init(DatagramSocket socket, Envrnmt env, Logging log, SIPsvListener listener, Logging logSession, SIPthreadTable tblSIPthread)
	{
		this.callid = "sipex." + sid;
		this.env = env;
		this.log = log;
		this.listener = listener;
		this.logSession = logSession;
		this.tblSIPthread = tblSIPthread;

		// Class lock because the counter is shared by every instance.
		synchronized(SIPex.class) {
			cntActiveSIPex++;
		}

		this.loglevel = new LogLevel(env.getInt("net.sipex.loglevel.console", 0),
				env.getInt("net.sipex.loglevel.file", 10));
		
		this.bLoggingWarning = loglevel.Require(4);
		this.bLoggingStatus = loglevel.Require(16);
		this.bLoggingSystem = loglevel.Require(1);
		
		if(bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder(callid.length() + 9);
			sb.append(callid).append(": start\r\n");
			log.filewriteln(sb.toString());
		}

		openSocket(socket);

		// pre-created sipex threads may have their own priority setting
		int sipexPriority = -1;
		// A pre-created instance can first take its own setting, for example
		// net.sipex.3.thread.priority for sid 3.
		if(bPreCreated){
			StringBuilder sb = new StringBuilder(31);
			sb.append("net.sipex.").append(sid).append(".thread.priority");
			sipexPriority = env.getInt(sb.toString(),-1);
		}
		
		// -1 means no per-instance value was found, so the shared setting applies, defaulting to
		// 8.
		if(sipexPriority==-1){
			sipexPriority = env.getInt("net.sipex.thread.priority",8);
		}
		setPriority(sipexPriority);
		
		// Registered under callid, which is "sipex." followed by sid.
		tblSIPthread.put(callid, this);
	}

	@Override
	public synchronized void close()
	{
		if(bClosed)	return;

		SessionStat ssStat = ssExLast;
		SessionStat ssPrev = null;
		// Walks from the tail back; the previous link is saved first because closeSession unlinks
		// the session and nulls its ssExPrev and ssExNext.
		while(ssStat != null)
		{
			ssPrev = ssStat.ssExPrev;
			// Sessions already closed are skipped, but closeSession also returns early for them.
			if(ssStat.bClosed == false)
				closeSession(ssStat);

			ssStat = ssPrev;
		}

		// A logging failure is swallowed so that super.close() still runs.
		try {
			if(bLoggingSystem){
				StringBuilder sb = new StringBuilder();
				sb.append(callid).append(": close: total-sessions=").append(totalSessionStat).append("\r\n");
				log.filewriteln(sb.toString());
			}
		} catch(Throwable t) {}
			
		super.close();
	}

	@Override
	public void cleer()
	{
		ssExLast = null;
		super.clear();
	}

	public SessionStat createSession(SIPpacket spInvite, RuleMatch urlv, Envrnmt env) throws Throwable
	{
		long id = 0;
		// Locked on SIPthread.class so concurrent callers each get a distinct id.
		synchronized(SIPthread.class) {
			id = ++sidLatest;
		}

		SessionStat ssStat = new SessionStat(id, this, spInvite, urlv, env);

		if(bLoggingStatus){
			StringBuilder sb = new StringBuilder();
			sb.append(callid).append(": add:").append(ssStat.prefixLog).append(": ").append(StrDate.dateSimple());
			log.filewriteln(sb.toString());
		}
			

		// Appends the new session at the tail of the doubly linked list that close() walks
		// backwards.
		synchronized(this) {
			if(ssExLast != null) {
				ssExLast.ssExNext = ssStat;
				ssStat.ssExPrev = ssExLast;
			}
			ssExLast = ssStat;

			cntReferenced++;
			totalSessionStat++;
		}

		return ssStat;
	}

	private void initSessionStat(SessionStat ssStat, SIPpacket spInvite) throws Throwable
	{
		synchronized(ssStat)
		{
			// A session already closing or closed is not initialised; the rest of the method still
			// runs.
			if(ssStat.flagClosing || ssStat.bClosed) return;

			ssStat.init(spInvite);
		}

		if(ssStat.bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ssStat.prefixLog).append(": sipex.").append(this.sid).append(": start: from=<");
			sb.append(ssStat.srcFrom).append("> to=<").append(ssStat.dstTo).append(">\r\n");
			log.filewriteln(sb.toString());
		}

		if(ssStat.bLoggingDebug)
			log.filewriteln(ssStat.toString());

		changePhase(ssStat, 0);

		ssStat.ssplg.initEvent();

		addSessionTransport(ssStat.csDst.trancon, ssStat);

		createRTPsessions(ssStat);

		if(ssStat.bLoggingSystem)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ssStat.prefixLog).append(": System Used Memory = ").append(ObjectStat.getUsedMemorySize());
			log.filewriteln(sb.toString());							
		}
	}

	public void closeSession(SessionStat ssStat)
	{
		synchronized(ssStat)
		{
			// flagClosing is set under the session lock, so a second or concurrent call returns
			// here and teardown runs once.
			if(ssStat.flagClosing || ssStat.bClosed) return;

			ssStat.flagClosing = true;

			// Each teardown step has its own try, so one failure is logged and the remaining steps
			// still run.
			try{
				if(Util.routerCtrl != null)
				{
					if(ssStat.flagPortMap4UAlocal){
						Util.routerCtrl.deletePortMapping(ssStat, ssStat.nPortMin4UA, ssStat.nPortMax4UA);
					}
					else{
						Util.routerCtrl.deletePortMapping(ssStat);
					}
				}
			} catch(Throwable t) {
				try {
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				ssStat.sendMessage(7001L, Long.toString(ssStat.sid));
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S5", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				listener.tblSession.remove(ssStat);
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S6", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				closeRTPsessions(ssStat);
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S7", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}

			try {
				clearAllResendStat(ssStat);
			} catch(Throwable t) {
		        try{
		            ErrorInfo.addError("S8", t);
		            log.println(ssStat.prefixLog+":", t, ssStat.loglevel, 8);
		        }catch(Throwable t1){}
			}

			try {
				ssStat.close();
			} catch(Throwable t) {
				try {
					ErrorInfo.addError("S9", t);
					log.println(ssStat.prefixLog + ":", t, ssStat.loglevel, 8);
				} catch(Throwable t1) {}
			}
		}

		// unlink the session from the list
		synchronized(this) {

			if(ssStat.ssExPrev != null)
				ssStat.ssExPrev.ssExNext = ssStat.ssExNext;

			if(ssStat.ssExNext != null)
				ssStat.ssExNext.ssExPrev = ssStat.ssExPrev;

			// Removing the tail moves ssExLast back to the previous session, or to null when the
			// list becomes empty.
			if(ssStat == ssExLast)
				ssExLast = ssStat.ssExPrev;

			ssStat.ssExPrev = null;
			ssStat.ssExNext = null;

			// Balances the increment in createSession.
			cntReferenced--;
		}

		if(ssStat.bLoggingSystem)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				sb.append(ssStat.prefixLog).append(": sipex."+sid+": close:");
				if(ssStat.ssph != null)
				{
					sb.append(" result=");
					sb.append(ssStat.ssph.getResultPhrase());

					if(ssStat.ssph.error > 0)
						sb.append(" error=").append(ssStat.ssph.error);

					// Talk length is logged only for invite sessions whose phase 5 time is set.
					if((ssStat.ssplg instanceof InviteSession) && (ssStat.ssph.timePhase[5] > 0L))
					{
                		long lenTime = ((InviteSession)ssStat.ssplg).getTalkLength();
                		sb.append(" length=").append(StrDate.timeLength(lenTime));
                	}

					sb.append(" total-pkt=").append(ssStat.cntPacket);
				}
				sb.append(" at ").append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewriteln(sb.toString());
			}
			catch(Throwable t) {}
		}

		// Cleared last because the log above still reads ssph, ssplg and cntPacket.
		synchronized(ssStat) {
			ssStat.clear();
		}
	}

	@Override
	public void messageHandler(Object sender, long event, Object data)
	{
		if(isRunning() == true) 
		{
			if(event == 2000L)
			{
				if(data instanceof RTPex)
				{
					RTPex rtpex = (RTPex)data;
					MediaStat mstat = rtpex.getMediaStat();

					if(mstat != null && mstat.medianame.equals("audio"))
					{
						SessionStat ssStat = (SessionStat)rtpex.getParent();

						RTPex rtpex0 = ssStat.csSrc.tblRtpex.get("audio");
						RTPex rtpex1 = ssStat.csDst.tblRtpex.get("audio");

						// The result is set to RTP Timeout only when neither audio side still has
						// time left; a missing side counts as timed out.
						if((rtpex0 == null || rtpex0.getSessionTimeOutTimer() <= 0L)
							 && (rtpex1 == null || rtpex1.getSessionTimeOutTimer() <= 0L))
						{
							ssStat.ssph.setResultPhrase("RTP Timeout");
							toOnDeathbed(ssStat);
						}
					}
				}
			}
		}

		super.messageHandler(sender, event, data);
	}
}
