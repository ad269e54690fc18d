/*
 * Abstract user-agent front end over SIPuaListener. Each call control or query takes a session id,
 * looks up its handler with getHandler and delegates, casting to InviteHandler for call-specific
 * operations. Incoming MESSAGE, management and unknown requests are first reported to overridable
 * event hooks, which can veto or replace the superclass handling. The event methods are empty or
 * return fixed defaults, so a subclass overrides only the ones it needs.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.management.joinClient;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;

public abstract class SIPclient extends SIPuaListener
{
	public SIPclient (Envrnmt env0, Logging log0)
	throws Exception
	{
		super (env0,log0);
	}

	/**
	 * The eventClose hook runs after the listener has been closed.
	 */
	public void close ()
	{
		super.close();
		eventClose();
	}

	// Dialog dependent

	public int doOffHook () throws Exception
	{
		// Creates a new session, takes it off hook and returns its id for later calls.
		SIPhandler handler = makeNewSession();
		handler.doOffHook();
		return handler.sid;
	}

	public void doOffHook (int sid) throws Exception
	{
		// A handler that is not an InviteHandler causes a ClassCastException here and in the other
		// casting methods.
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doOffHook();
	}

	public void doOnHook (int sid) throws Exception
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doOnHook();
	}

	public int doTakeHandset() throws Exception {
		return doOffHook();
	}

	public void doTakeHandset(int sid) throws Exception {
		doOffHook(sid);
	}

	public void doPutHandset(int sid) throws Exception {
		doOnHook(sid);
	}

	public void doReject (int sid) throws Exception
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doReject();
	}

	public void doDial (int sid, String url) throws Exception
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doDial(url);
	}

	public void doPush (int sid, char key) throws Exception
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doPush(key);
	}
	
	public void doFlashHook (int sid) throws Exception
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doFlashHook();
	}

	public void doMuteInput (int sid, boolean bNotUse)
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doMuteInput (bNotUse);
	}

	public void doMuteOutput (int sid, boolean bNotUse)
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		handler.doMuteOutput (bNotUse);
	}

	/**
	 * Delegates with bConference false.
	 */
	public boolean doJoin (int sid, int sidYours) throws Exception
	{
		return doJoin (sid,sidYours,false);
	}

	public boolean doJoin (int sid, int sidYours, boolean bConference)
	throws Exception
	{
		// Checks run in order: proxy address, two distinct handlers, both in phase 4, both with an
		// RTP sender; any failure throws.
		if (apProxy == null) { throw new Exception ("proxy address as 'net.proxy' is empty."); }

		InviteHandler handler0 = (InviteHandler)getHandler(sid);
		InviteHandler handler1 = (InviteHandler)getHandler(sidYours);
		if ((handler0 == null) || (handler1 == null) || (handler0 == handler1))
		{
			throw new Exception ("Invalid session-id.");
		}

		// phase 4: talking
		if ((handler0.ssphase.phase != 4) ||
			(handler1.ssphase.phase != 4))
		{
			throw new Exception ("they are NOT talking.");
		}

		if ((handler0.rtpSender == null) || (handler1.rtpSender == null))
		{
			throw new Exception ("they do NOT have RTP sessions.");
		}

		// joinClient identifies each call by its call-id together with the opposite of the
		// handler's own side.
		int statSide0 = SIPsession.getOppositeSide (handler0.statSide);
		int statSide1 = SIPsession.getOppositeSide (handler1.statSide);

		return joinClient.exec (apProxy,
		                        handler0.callid, statSide0,
		                        handler1.callid, statSide1,
		                        bConference);
	}

	public String doManagement (String command, String param) throws Exception
	{
		if (apProxy == null) { throw new Exception ("proxy address as 'net.proxy' is empty."); }
		return ManagementClient.invokeManagementPacket (apProxy,command.trim(),param);
	}

	public String doManagement (String input) throws Exception
	{
		// Splits at the first space: "restart now please" gives command "restart" and param "now
		// please". With no space, or only a leading one (blankAt 0), the whole input is the
		// command and param is null; the other overload trims the command.
		int blankAt = input.indexOf (' ');
		String command, param = null;

		if (blankAt > 0)
		{
			command = input.substring(0,blankAt).trim();
			param = input.substring(blankAt).trim();
		} else
		{
			command = input;
		}

		return doManagement (command,param);
	}

	public void setUserName (String name)
	{
		// Written to the shared environment, not to one session as the sid overloads do.
		env.setStr ("ua.user.name",name);
	}

	public void setUserUrl (String url)
	{
		env.setStr ("ua.user.sip",url);
	}
	
	public void setUserUrl (int sid, String url)
	{
		getHandler(sid).setUserUrl(url);
	}
	
	public String getUserUrl (int sid)
	{
		return getHandler(sid).getUserUrl();
	}

	/**
	 * Contactヘッダーのデータを上書きします．
	 */
	public void setUserContactUrl (int sid,String contactUrl)
	{
		getHandler(sid).setUserContactUrl(contactUrl);
	}

	public String getUserContactUrl (int sid)
	{
		return getHandler(sid).getUserContactUrl();
	}

	public String getCallWith (int sid)
	{
		SIPhandler handler = getHandler(sid);
		return handler.headerUrlYou;
	}
	
	public int getCallSide (int sid)
	{
		return getHandler(sid).statSide;
	}
	
	public int getHook (int sid)
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		return handler.statHook;
	}

	public int getPhase (int sid)
	{
		return getHandler(sid).ssphase.phase;
	}
	
	/**
	 * getter of result code of session-phase
	 * @param sid session ID
	 */
	public int getResultCode (int sid)
	{
		return getHandler(sid).ssphase.result;
	}

	/**
	 * getter of error code of session-phase
	 * @param sid session ID
	 */
	public int getErrorCode (int sid)
	{
		return getHandler(sid).ssphase.error;
	}
	
	public long getTalkLength (int sid)
	{
		InviteHandler handler = (InviteHandler)getHandler(sid);
		return handler.getTalkLength();
	}

	public String getCallId (int sid)
	{
		return getHandler(sid).callid;
	}

	public int getMaxForwardsCallee (int sid)
	{
		return getHandler(sid).getMaxForwardsCallee();
	}

	public void setMaxForwards (int sid, int max)
	{
		getHandler(sid).setMaxForwards(max);
	}
	
	// Dialog independent

	/**
	 * close all sessions
	 */
	public void doDisconnectAll ()
	{
		closeAllSession();
	}
	
	// Special Parameters

	public RTPreceiver getRtpReceiver (int sid)
	{
		return ((InviteHandler)getHandler(sid)).rtpReceiver;
	}
	
	public RTPsender getRtpSender (int sid)
	{
		return ((InviteHandler)getHandler(sid)).rtpSender;
	}

	public void setSessionPriority (int sid, int priority)
	{
		((InviteHandler)getHandler(sid)).setSessionPriority (priority);
	}
	
	public void setDTMFmethod (int sid, int method)
	{
		((InviteHandler)getHandler(sid)).setDTMFmethod(method);
	}
	
	public int getDTMFmethod (int sid)
	{
		return ((InviteHandler)getHandler(sid)).getDTMFmethod();
	}

	/**
	 * get environment object
	 * @return environment object
	 */
	public Envrnmt getEnvrnmt ()
	{
		return env;
	}

	public void sendPhoneAction (int sid, PhoneAction phoneAction) throws Exception
	{
		SIPhandler handler = getHandler(sid);
		handler.sendPhoneAction (phoneAction);
	}

	public void sendPhoneAction (int sid, String strXml) throws Exception
	{
		SIPhandler handler = getHandler(sid);
		handler.sendPhoneAction (strXml);
	}
	
	// overriding super class

	/**
	 * override message event method
	 */
	public boolean handlerMESSAGE (SIPpacket packet)
	throws Exception
	{
		// Only a text/plain body, matched by hash code, is reported to eventReceiveStrMessage,
		// with sid 0 and the sender URI taken from From; the packet then always goes on to the
		// superclass.
		if (packet.content.getContentCode() == "text/plain".hashCode())
		{
			eventReceiveStrMessage (
				0,
				SIPprotocol.getUri (packet.getValue ("From")),
				packet.content.toString(),
				!packet.checkExpired()
				);
		}
		
		return super.handlerMESSAGE (packet);
	}

	public boolean handlerMANAGEMENT (SIPpacket packet)
	throws Exception
	{
		// eventManagement acts as a veto: false skips the superclass handling and is returned.
		boolean bResult = eventManagement (
			0,
			SIPprotocol.getUri (packet.getValue ("From")),
			packet.getValue ("Command"),
			packet.getValue ("Param")
			);
		
		return bResult? super.handlerMANAGEMENT (packet): false;
	}

	public void handlerUnknownRequest (SIPpacket packet)
	throws Exception
	{
		// The hook supplies the response, and null means none is sent; the default
		// eventUnknownRequest answers 200, or gives null if composing fails.
		SIPpacket packetResponse = eventUnknownRequest (0,packet);
		if (packetResponse != null)
		{
			sendSipPacket (packetResponse,packet.apResponsable);
		}
	}

	// ------
	
	public void eventIncoming (int sid, String headerUrlYou, Sdp sdpReceived) {}
	/**
	 * These hooks do nothing by default; eventManagement returns true, eventAuthRequired returns
	 * null, and the refer and subscribe requests return false.
	 */
	public void eventStartRinging (int sid, String headerUrlYou, int answerCode, Sdp sdpReceived) {}
	public void eventRecvACK (int sid, int cmethod) {}
	public void eventStartTalking (int sid, Sdp sdpReceived) {}
	public void eventReINVITE (int sid, Sdp sdpReceived) {}
	public void eventResReINVITE (int sid, int answerCode, Sdp sdpReceived) {}
	public void eventEndTalking (int sid, int side) {}
	public void eventPhoneAction (int sid, PhoneAction phoneAction) {}
	public void eventRtpSessionTimeOut (int sid) {}
	public void eventPacketSendingTimeOut (int sid) {}
	public void eventPacketReceivingTimeOut(int sid, int side) {}
	public void eventRecvResponse (int sid, SIPpacket response) {}
	public void eventReceiveStrMessage (int sid, String from, String message, boolean bExpired) {}
	public boolean eventManagement(int sid, String from, String command, String param) { return true; }
	public void eventClose () {}
	public KeyRecord eventAuthRequired (int sid, String strRealm, String strNonce, String username, String uri, String method) { return null; }
	public void eventChangeRegisterResult (RegisteredRecordClient record) {}
	public void eventHold(int sid, boolean isOnHold) {}
	public void eventSDPupdated(int sid) {}
	public boolean eventReferRequired (
		int sid, int referId, String referTo, String referredBy, String replaces, String target
		) { return false; }
	public void eventReferCancelled (int sid, int referId) {}
	public boolean eventSubscribeRequired (int subscribeType, int subId, String event, String fromUri, String accept, Content body) { return false; }
	public void eventSubscribeEstablished (int subscribeType, int subId, Content useLater) {}
	public void eventSubscribeRejected (int subscribeType, int subId, int answerCode, Content body) {}
	public void eventSubscribeRefresh (int subscribeType, int subId, Content bodyUseless) {}
	public void eventUnsubscribe (int subscribeType, int subId, Content bodyUseless) {}
	public void eventAcceptedSDP(int sid, Sdp sdpAccepted) { }
	public SIPpacket eventUnknownRequest (int sid, SIPpacket request)
	{
		try
		{
			return composeResponsePacket (request,200,null,null);
		} catch (Exception ex)
		{
			return null;
		}
	}
}
