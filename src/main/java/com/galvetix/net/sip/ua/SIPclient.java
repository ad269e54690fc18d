/*
 * Provides a call-control and event front end for a SIP user agent on top of SIPuaListener. Most
 * operations come in two forms: one takes a handler directly, and the other takes a numeric
 * session id that getHandler resolves before the cast and the call. Event callbacks from handlers
 * arrive with a HandlerPlugin, which sid() turns into an int, and are passed to int-keyed
 * overloads that do nothing unless a subclass overrides them. Join and management requests go to
 * the apProxy address and are refused when it is null. Incoming MESSAGE and MANAGEMENT packets are
 * surfaced as events before the base class handles them.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.subscribe.SubscribeTable;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.ReferFrame;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.management.joinClient;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;

public abstract class SIPclient extends SIPuaListener {

  public SIPclient(Envrnmt env, Logging log) throws Exception {
   super(env, log);
  }

  @Override
  public void close() {
    // Base teardown runs first, then the eventClose hook, which does nothing here unless a
    // subclass overrides it.
    super.close();
    eventClose();
  }

  /**
   * called on call start
   * @throws Exception
   */
  public SIPhandler doOffHookHandler() throws Exception {
    // Uses this client's own env field, so the new session is built from the client-wide settings
    // rather than a caller-supplied environment.
    return doOffHookHandler(env);
  }

  /**
   * start call with a new session
   * @param env
   * @throws Exception
   */
  public SIPhandler doOffHookHandler(Envrnmt env) throws Exception {
    // The session is created before doOffHook, so the returned handler already has the sid that
    // the long-keyed overloads expect.
    SIPhandler handler = makeNewSession(env);
    handler.doOffHook();
    return handler;
  }

  /**
   * start call
   */
  public long doOffHook() throws Exception {
    // The returned sid is the key for every sid-based method below, e.g. doOnHook(sid) or
    // getPhase(sid).
    return doOffHookHandler().sid;
  }

  /**
   * start call
   */
  public void doOffHook(InviteHandler handler) throws Exception {
    handler.doOffHook();
  }

  /**
   * start call
   */
  public void doOffHook(long sid) throws Exception {
    // Precondition: the sid must resolve to an InviteHandler; any other SIPhandler kind makes this
    // cast throw ClassCastException. The same holds for every other InviteHandler-cast lookup in
    // this class.
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doOffHook();
  }

  /**
   * end call
   * @param handler
   */
  public void doOnHook(InviteHandler handler) throws Exception {
    handler.doOnHook();
  }

  /**
   * end call
   * @param sid
   */
  public void doOnHook(long sid) throws Exception {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doOnHook();
  }

  /**
   * same as doOffHook
   */
  public long doTakeHandset() throws Exception {
    // Pure alias: the handset methods add no behaviour beyond the hook methods they call.
    return doOffHook();
  }
  /**
   * same as doOffHook
   */
  public void doTakeHandset(InviteHandler handler) throws Exception {
    doOffHook(handler);
  }
  /**
   * same as doOffHook
   */
  public void doTakeHandset(long sid) throws Exception {
    doOffHook(sid);
  }
  /**
   * same as doOnHook
   */
  public void doPutHandset(InviteHandler handler) throws Exception {
    doOnHook(handler);
  }
  /**
   * same as doOnHook
   */
  public void doPutHandset(long sid) throws Exception {
    doOnHook(sid);
  }

  /**
   * reject call
   * @param handler
   */
  public void doReject(InviteHandler handler) throws Exception {
    handler.doReject();
  }
  /**
   * reject call
   * @param sid
   */
  public void doReject(long sid) throws Exception {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doReject();
  }

  /**
   * dial number
   * @param handler
   * @param number
   */
  public void doDial(InviteHandler handler, String number) throws Exception {
    handler.doDial(number);
  }

   /**
   * dial number
   * @param sid
   * @param number
   */
  public void doDial(long sid, String number) throws Exception {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doDial(number);
  }

  /**
   * dial one number
   * @param handler
   * @param key
   */
  public void doPush(InviteHandler handler, char key) throws Exception {
    handler.doPush(key);
  }

  /**
   * dial one number
   * @param sid
   * @param key
   */
  public void doPush(long sid, char key) throws Exception {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doPush(key);
  }

  /**
   * send flash hook
   * @param handler
   * @throws Exception
   */
  public void doFlashHook(InviteHandler handler) throws Exception {
    handler.doFlashHook();
  }
  /**
   * send flash hook
   * @param sid
   * @throws Exception
   */
  public void doFlashHook(long sid) throws Exception {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doFlashHook();
  }

  /**
   * enable/disable to send the sound data to remote site.
   * @param handler
   * @param bMute
   *
   */
  public void doMuteInput(InviteHandler handler, boolean bMute) {
    handler.doMuteInput(bMute);
  }

  /**
   * enable/disable to send the sound data to remote site.
   * @param sid
   * @param bMute
   *
   */
  public void doMuteInput(long sid, boolean bMute) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doMuteInput(bMute);
  }

  /**
   * enable/disable to echo the sound data from remote site.
   * @param handler
   * @param bMute
   *
   */
  public void doMuteOutput(InviteHandler handler, boolean bMute) {
    handler.doMuteOutput(bMute);
  }
  /**
   * enable/disable to echo the sound data from remote site.
   * @param sid
   * @param bMute
   *
   */
  public void doMuteOutput(long sid, boolean bMute) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.doMuteOutput(bMute);
  }

  /**
   * join two talking sessions at the proxy (MANAGEMENT join)
   */
  public boolean doJoin(long sid, long sidYours) throws Exception {
    // The two-argument form is always a non-conference join.
    return doJoin(sid, sidYours, false);
  }

  public boolean doJoin(long sid, long sidYours, boolean bConference) throws Exception {
    // Fails before any session lookup, so a missing proxy is reported even when the session ids
    // are also bad.
    if (apProxy == null) { throw new Exception("proxy address as 'net.proxy' is empty."); }

    InviteHandler handler0 = (InviteHandler)getHandler(sid);
    InviteHandler handler1 = (InviteHandler)getHandler(sidYours);
    // Rejects an unknown id on either side, and also passing the same session twice, since a
    // session cannot be joined with itself.
    if ((handler0 == null) || (handler1 == null) || (handler0 == handler1)) {
      throw new Exception("Invalid session-id.");
    }

    // phase 4: talking
    if ((handler0.ssphase.phase != 4) || (handler1.ssphase.phase != 4)) {
      throw new Exception("they are NOT talking.");
    }

    // Beyond phase 4 (talking), both sessions must already have media, which is checked through
    // their RTP senders.
    if ((handler0.rtpSender == null) || (handler1.rtpSender == null)) {
      throw new Exception("they do NOT have RTP sessions.");
    }

    // Each session's statSide is flipped with getOppositeSide before sending, so the proxy
    // receives the opposite of this client's role in each call.
    int statSide0 = SIPsession.getOppositeSide(handler0.statSide);
    int statSide1 = SIPsession.getOppositeSide(handler1.statSide);

    // Sends both call-ids with their flipped sides and the conference flag, and returns
    // joinClient's boolean result unchanged.
    return joinClient.exec(apProxy, handler0.callid, statSide0, handler1.callid, statSide1, bConference);
  }

  /**
   * send Management Packet to the proxy
   * @param command
   * @param param
   * @throws Exception
   */
  public String doManagement(String command, String param) throws Exception {
    if(apProxy==null)
      throw new Exception("proxy address as 'net.proxy' is empty.");
    // Only the command is trimmed. The param is passed through as given and may be null, which is
    // the case when the string form finds no parameter.
    return ManagementClient.invokeManagementPacket(apProxy, command.trim(), param);
  }

  /**
   * send Management Packet to the proxy;
   * the text up to the first space is the command, the rest is the param
   */
  public String doManagement(String str) throws Exception {
    String command = null;
    String param = null;
    // Splits at the first space only. For example, "join 12 34" gives pos=4, command "join" and
    // param "12 34". With no space, or a space at index 0, the whole string becomes the command
    // and param stays null; a null str throws NullPointerException here.
    int pos = str.indexOf(' ');
    if(pos>0) {
      command = str.substring(0, pos).trim();
      param = str.substring(pos).trim();
    } else
      command = str;

    return doManagement(command, param);
  }

  public void setUserName(String userName) {
    // Writes to the shared Envrnmt, not to a session. The sid and plugin forms of setUserUrl below
    // change a single session instead.
    env.setStr("ua.user.name", userName);
  }
  public void setUserUrl(String url) {
    // Stored under the key "ua.user.sip" in the same shared environment as the user name.
    env.setStr("ua.user.sip", url);
  }
  public void setUserUrl(HandlerPlugin sa, String url) {
    sa.setUserUrl(url);
  }
  public void setUserUrl(long sid, String url) {
    // These user-URL accessors cast only to SIPhandler, so they work for any session kind, not
    // just InviteHandler sessions.
    SIPhandler ss = (SIPhandler)getHandler(sid);
    ss.setUserUrl(url);
  }
  public String getUserUrl(HandlerPlugin sa) {
    return sa.getUserUrl();
  }
  public String getUserUrl(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    return ss.getUserUrl();
  }
  public void setUserContactUrl(HandlerPlugin sa, String contactUrl) {
    sa.setUserContactUrl(contactUrl);
  }
  public void setUserContactUrl(long sid, String contactUrl) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    ss.setUserContactUrl(contactUrl);
  }
  public String getUserContactUrl(HandlerPlugin sa) {
    return sa.getUserContactUrl();
  }
  public String getUserContactUrl(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    return ss.getUserContactUrl();
  }

  public String getCallWith(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    // Returns the handler's headerUrlYou field as-is.
    return ss.headerUrlYou;
  }

  public int getCallSide(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    // This is the side value that doJoin flips with getOppositeSide before sending it to the
    // proxy.
    return ss.statSide;
  }

  public int getHook(long sid) {
    InviteHandler ss = (InviteHandler)getHandler(sid);
    // Unlike the neighbouring getters, this one needs an InviteHandler, because statHook exists
    // only on that type.
    return ss.statHook;
  }

  public int getPhase(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    // Phase 4 is the talking phase that doJoin requires.
    return ss.ssphase.phase;
  }

  public int getResultCode(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    // The result and error getters read the ssphase record that also holds the phase.
    return ss.ssphase.result;
  }

    public int getErrorCode(long sid) {
        SIPhandler ss = (SIPhandler)getHandler(sid);
        return ss.ssphase.error;
    }

  public long getTalkLength(long sid) {
    InviteHandler ss = (InviteHandler)getHandler(sid);
    return ss.getTalkLength();
  }

  public String getCallId(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    return ss.callid;
  }

  public int getMaxForwardsCallee(long sid) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    return ss.getMaxForwardsCallee();
  }

  public void setMaxForwards(long sid, int MaxForwards) {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    ss.setMaxForwards(MaxForwards);
  }

  public void doDisconnectAll() {
    // Delegates entirely to the inherited closeAllSession.
    closeAllSession();
  }

  /**
   * get the RTP receiver of the session
   */
  public RTPreceiverBase getRtpReceiver(InviteHandler handler) {
    // The field is returned directly and can be null; doJoin treats a null rtpSender as meaning
    // the session has no RTP session.
    return handler.rtpReceiver;
  }
  /**
   * get the RTP receiver of the session
   */
  public RTPreceiverBase getRtpReceiver(long sid) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    return handler.rtpReceiver;
  }

  /**
   * get the RTP sender of the session
   */
  public RTPsenderBase getRtpSender(InviteHandler handler) {
    return handler.rtpSender;
  }

  /**
   * get the RTP sender of the session
   */
  public RTPsenderBase getRtpSender(long sid) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    return handler.rtpSender;
  }


  /**
   * set the rank which means this RtpSession is important in comparing to other Session to some methods.
   * @param handler
   * @param priority larger is more important
   */
  public void setSessionPriority(InviteHandler handler, int priority) {
    handler.setSessionPriority(priority);
  }

  /**
   * set the rank which means this RtpSession is important in comparing to other Session to some methods.
   * @param sid
   * @param priority larger is more important
   */
  public void setSessionPriority(long sid, int priority) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.setSessionPriority(priority);
  }

  /**
   * define the DTMF method
   */
  public void setDTMFmethod(InviteHandler handler, int DTMFmethod) {
    // The meaning of the int is defined by InviteHandler; this facade only forwards it.
    handler.setDTMFmethod(DTMFmethod);
  }

  /**
   * define the DTMF method
   */
  public void setDTMFmethod(long sid, int DTMFmethod) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    handler.setDTMFmethod(DTMFmethod);
  }

  /**
   * get the DTMF method
   */
  public int getDTMFmethod(InviteHandler handler) {
    return handler.getDTMFmethod();
  }

  /**
   * get the DTMF method
   */
  public int getDTMFmethod(long sid) {
    InviteHandler handler = (InviteHandler)getHandler(sid);
    return handler.getDTMFmethod();
  }


  
  /**
   * get the Environment
   */
  public Envrnmt getEnvrnmt() {
    // Returns the live env object itself, so values written through setUserName or setUserUrl are
    // visible through it.
    return env;
  }

  /**
   * send PhoneAction to  remote site.
   */
  public void sendPhoneAction(HandlerPlugin sa, PhoneAction action) throws Exception {
    sa.sendPhoneAction(action);
  }
  /**
   * send PhoneAction to remote site.
   */
  public void sendPhoneAction(long sid, PhoneAction action) throws Exception {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    // Resolves the sid to any SIPhandler, whereas the plugin form calls the HandlerPlugin
    // directly.
    ss.sendPhoneAction(action);
  }

  /**
   * send PhoneAction to remote site.
   */
  public void sendPhoneAction(HandlerPlugin sa, String str) throws Exception {
    sa.sendPhoneAction(str);
  }
  /**
   * send PhoneAction to remote site.
   */
  public void sendPhoneAction(long sid, String str) throws Exception {
    SIPhandler ss = (SIPhandler)getHandler(sid);
    ss.sendPhoneAction(str);
  }

  @Override
  public boolean handlerMESSAGE(SIPpacket pac) throws Exception {
    // Only text bodies raise the event, with a null handler (sid 0) and the From URI taken from
    // either header capitalisation. The last argument is the negation of pac.checkExpired(). The
    // base handler runs for every MESSAGE, text or not.
    if(pac.content instanceof TextContent) {
      eventReceiveStrMessage(null, SIPprotocol.getUri(pac.header.get("From", "from")), pac.content.toString(), !pac.checkExpired());
    }
    return super.handlerMESSAGE(pac);
  }
  @Override
  public boolean handlerMANAGEMENT(SIPpacket pac) throws Exception {
    // eventManagement acts as a gate. The default true lets the base class handle the packet; an
    // override returning false stops base handling and makes this method return false.
    if(eventManagement(null, SIPprotocol.getUri(pac.header.get("From", "from")),
        pac.header.get("Command", "command"), pac.header.get("Param", "param"))) {
      return super.handlerMANAGEMENT(pac);
    }
    return false;
  }


  public void eventIncoming(HandlerPlugin sa, String remoteNumber, Sdp sdp) {
    // Each HandlerPlugin-form event below converts the handler with sid() and calls the matching
    // int-keyed overload, so subclasses only need to override the int forms.
    eventIncoming(sid(sa), remoteNumber, sdp);
  }

  public void eventStartRinging(HandlerPlugin sa, String remoteNumber,
      int statSide, Sdp sdp) {
    eventStartRinging(sid(sa), remoteNumber, statSide, sdp);
  }

  /**
   * called on recv ACK
   */
  public void eventRecvACK(HandlerPlugin sa, int statSide) {
    eventRecvACK(sid(sa), statSide);
  }

  public void eventStartTalking(HandlerPlugin sa, Sdp sdp) {
    eventStartTalking(sid(sa), sdp);
  }

  public void eventReINVITE(HandlerPlugin sa, Sdp sdp) {
    eventReINVITE(sid(sa), sdp);
  }

  public void eventResReINVITE(HandlerPlugin sa, int code, Sdp sdp) {
    eventResReINVITE(sid(sa), code, sdp);
  }

  public void eventEndTalking(HandlerPlugin sa, int reason) {
    eventEndTalking(sid(sa), reason);
  }

  public void eventPhoneAction(HandlerPlugin sa, PhoneAction pa) {
    eventPhoneAction(sid(sa), pa);
  }

  public void eventRtpSessionTimeOut(HandlerPlugin sa) {
    eventRtpSessionTimeOut(sid(sa));
  }

  public void eventPacketSendingTimeOut(HandlerPlugin sa, SIPpacket pac) {
    // The packet is dropped; the int form receives only the sid.
    eventPacketSendingTimeOut(sid(sa));
  }

  public void eventPacketReceivingTimeOut(HandlerPlugin sa, int type) {
    eventPacketReceivingTimeOut(sid(sa), type);
  }

  /**
   * Neither this event nor eventWarning has an int-keyed form; both are no-ops that a subclass can
   * override directly.
   */
  public void eventRecvResponse(HandlerPlugin sa, SIPpacket pac) {
  }
  public void eventWarning(HandlerPlugin sa, String message) {
  }

  public void eventReceiveStrMessage(HandlerPlugin sa, String from, String message, boolean bTimeout) {
    eventReceiveStrMessage(sid(sa), from, message, bTimeout);
  }

  public boolean eventManagement(HandlerPlugin sa, String from, String command, String param) {
    return eventManagement(sid(sa), from, command, param);
  }

  public void eventClose() {
  }

  /**
   * Session-id forms of the events above: each handler event calls its form here with the
   * session's sid (0 without a session); UaInterface and the telephony SipClient override them.
   */
  protected static int sid(HandlerPlugin sa) {
    // The long sid is narrowed to int, which keeps only its low 32 bits. For example, sid 7 stays
    // 7, and a null handler gives 0.
    return (sa != null) ? (int)sa.sid : 0;
  }

  public void eventIncoming(int sid, String remoteNumber, Sdp sdp) {}
  public void eventStartRinging(int sid, String remoteNumber, int statSide, Sdp sdp) {}
  public void eventRecvACK(int sid, int statSide) {}
  public void eventStartTalking(int sid, Sdp sdp) {}
  public void eventReINVITE(int sid, Sdp sdp) {}
  public void eventResReINVITE(int sid, int code, Sdp sdp) {}
  public void eventEndTalking(int sid, int reason) {}
  public void eventPhoneAction(int sid, PhoneAction pa) {}
  public void eventRtpSessionTimeOut(int sid) {}
  public void eventPacketSendingTimeOut(int sid) {}
  public void eventPacketReceivingTimeOut(int sid, int type) {}
  public void eventReceiveStrMessage(int sid, String from, String message, boolean bTimeout) {}
  public void eventHold(int sid, boolean bSet) {}
  public void eventAcceptedSDP(int sid, Sdp sdp) {}
  public void eventSessionTimerRefresh(int sid, int result) {}
  /**
   * The default true makes handlerMANAGEMENT go on to the base handling for every MANAGEMENT
   * packet.
   */
  public boolean eventManagement(int sid, String from, String command, String param) {
    return true;    //自動返事する
  }
  public KeyRecord eventAuthRequired(int sid, String user, String uri, String realm, String command, String param) {
    // The default returns no key record for authentication challenges; a subclass supplies
    // credentials by overriding this.
    return null;
  }

  public void eventSubscribeEstablished(int sid, int subId, Content content) {}
  public void eventSubscribeRefresh(int sid, int subId, Content content) {}
  public void eventUnsubscribe(int sid, int subId, Content content) {}
  public void eventSubscribeRejected(int sid, int subId, int result, Content content) {}
  public void eventNotifyRejected(int sid, int subId, int result, Content content) {}
  public void eventSubStateTerminate(int sid, int subId, Content content) {}
  public void eventSubStateUpdate(int sid, int subId, Content content) {}
  public void eventReferredStatUpdate(int sid, int referId, Content content, int statSdp) {}
  public void eventReferredStatClose(int sid, int referId, Content content, int statSdp) {}
  public void eventReferEstablished(int sid, int referId, Content content) {}
  public void eventReferCancelled(int sid, int referId) {}
  public void eventReferRejected(int sid, int referId, int result, Content content) {}
  public void eventReferEstablishing(int sid, int referId, String eventName, String url, String referTo, String referBy, Content content) {}
  /**
   * Default answers: false for subscribe and refer requests, and true for received NOTIFYs. What
   * each answer causes is decided by the handler code that calls these methods.
   */
  public boolean eventSubscribeRequired(int sid, int subId, String eventName, String url, String uri, Content content) {
    return false;
  }
  public boolean eventNotifyReceived(int sid, int subId, Content content) {
    return true;
  }
  public boolean eventReferRequired(int sid, int referId, String eventName, String url, String referTo, String referBy) {
    return false;
  }

///////////////////////////////////////
//  event for Auth
///////////////////////////////////////
  /**
   * called when sends REGISTER
   * @param command
   * @param rrc
   */
  public KeyRecord eventAuthRequiredRegister(final String command, RegisteredRecordClient rrc) {
    // Like eventAuthRequired, the register form returns no key record unless overridden.
    return null;
  }

  /**
   * called when send requests which needs authentication
   * @param sa
   */
  public KeyRecord eventAuthRequired(HandlerPlugin sa, final String user, final String uri, final String realm, final String command, final String param) {
    return eventAuthRequired(sid(sa), user, uri, realm, command, param);
  }

  /**
   * called when finish to un/register
   * @param rrc
   */
  public void eventChangeRegisterResult(RegisteredRecordClient rrc) {
  }

///// hold

  public void eventHold(HandlerPlugin handler, boolean bSet, SIPpacket msgHold) {
    // The hold packet itself is not passed on; the int form receives only the sid and the flag.
    eventHold(sid(handler), bSet);
  }

///// SUBSCRIBE

  public boolean eventSubscribeRequired(HandlerPlugin plugin, int subId, String eventName, String url, String uri, Content content) {
    return eventSubscribeRequired(sid(plugin), subId, eventName, url, uri, content);
  }

  public void eventSubscribeEstablished(HandlerPlugin plugin, int subId, Content content) {
    eventSubscribeEstablished(sid(plugin), subId, content);
  }

  public void eventSubscribeRefresh(HandlerPlugin plugin, int subId, Content content) {
    eventSubscribeRefresh(sid(plugin), subId, content);
  }

  public void eventUnsubscribe(HandlerPlugin plugin, int subId, Content content) {
    eventUnsubscribe(sid(plugin), subId, content);
  }

  public void eventSubscribeRejected(HandlerPlugin plugin, int subId, int result, Content content) {
    eventSubscribeRejected(sid(plugin), subId, result, content);
  }

  public boolean eventNotifyReceived(HandlerPlugin plugin, int subId, Content content) {
    return eventNotifyReceived(sid(plugin), subId, content);
  }

  public void eventNotifyRejected(HandlerPlugin plugin, int subId, int result, Content content) {
    eventNotifyRejected(sid(plugin), subId, result, content);
  }

  public void eventSubStateTerminate(HandlerPlugin plugin, int subId, Content content) {
    eventSubStateTerminate(sid(plugin), subId, content);
  }

  public void eventSubStateUpdate(HandlerPlugin plugin, int subId, Content content) {
    eventSubStateUpdate(sid(plugin), subId, content);
  }

  /**
   * Has no int-keyed form and does nothing here.
   */
  public void eventSubRefreshFailure(HandlerPlugin plugin, int subId) {

  }

///// REFER

  public void eventReferredStatUpdate(HandlerPlugin plugin, int referId, Content content, int statSdp) {
    eventReferredStatUpdate(sid(plugin), referId, content, statSdp);
  }

  public void eventReferredStatClose(HandlerPlugin plugin, int referId, Content content, int statSdp) {
    eventReferredStatClose(sid(plugin), referId, content, statSdp);
  }

  public boolean eventReferRequired(HandlerPlugin plugin, int referId, String eventName,
                                   String url, String referTo, String referBy) {
    return eventReferRequired(sid(plugin), referId, eventName, url, referTo, referBy);
  }

  public void eventReferEstablishing(HandlerPlugin plugin, int referId, String eventName,
                                   String url, String referTo, String referBy, Content content) {
    // Auto-dial happens only when the refer record exists, its requester is a ReferFrame with
    // bReferAutoInvite set, and its uri begins with "sip:" or "tel:". A requester of any other
    // type makes this cast throw.
    ReferRecord rr = (ReferRecord)SubscribeTable.get(referId);
    if(rr!=null && rr.hRequester!=null
       && ((ReferFrame)rr.hRequester).bReferAutoInvite
       && (rr.uri.startsWith("sip:") || rr.uri.startsWith("tel:"))
      )
    {
      SIPhandler ss = null;
      try {
        // Uses the no-argument makeNewSession, then goes off-hook and dials by referId rather than
        // by a number string.
        ss = makeNewSession();
        ss.doOffHook();
        ss.doDial(referId);
      } catch(Exception e) {
        // ss is non-null only once the session exists, so a failure in makeNewSession closes
        // nothing. Otherwise the half-started session is cancelled and closed. The exception is
        // logged and not rethrown.
        if(ss!=null) {
          ss.cancel();
          ss.close();
        }
        log.println(e);
        log.println();
      }
    }
    // The user-level event fires whether auto-dial was skipped, succeeded or failed.
    eventReferEstablishing(sid(plugin), referId, eventName, url, referTo, referBy, content);
  }

  public void eventReferEstablished(HandlerPlugin plugin, int referId, Content content) {
    eventReferEstablished(sid(plugin), referId, content);
  }

  public void eventReferCancelled(HandlerPlugin plugin, int referId) {
    eventReferCancelled(sid(plugin), referId);
  }

  public void eventReferRejected(HandlerPlugin plugin, int referId, int result, Content content) {
    eventReferRejected(sid(plugin), referId, result, content);
  }

  public int eventReferProgressRequired(HandlerPlugin plugin, int referId, Content content) {
    // Always answers 183, the SIP "Session Progress" code, regardless of the content.
    return 183;
  }

  public void eventAcceptedSDP(HandlerPlugin plugin, Sdp sdp) {
    eventAcceptedSDP(sid(plugin), sdp);
  }

///// SessionTimer
  public void eventSessionTimerRefresh(HandlerPlugin plugin, int result) {
    // Forwards the refresh result code unchanged to the int-keyed form.
    eventSessionTimerRefresh(sid(plugin), result);
  }

///// Misc

  public void eventExtIPchanged(String oldIp, String newIp) {

  }

}
