package com.galvetix.net.sip.ua.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Phone_action;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthreadTable;
import com.galvetix.net.sip.common.SessionPhase;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.secure.keyring.KeyRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;
import java.util.regex.Matcher;

public abstract class HandlerPlugin
  extends SIPsession
{

  public static final String PLUGIN_PKG_SESSION = "com.galvetix.net.sip.ua.handler.plugins";
  
  public static final String ALLOW_REQUEST
    = "INVITE,ACK,BYE,CANCEL,INFO,MESSAGE,REFER,NOTIFY,SUBSCRIBE";

  

  public static final long MSG_EVENT_RECV_TIMEOUT = 3100;

  public static final long MSG_EVENT_RECV_PHONEACTION = 3101;
  
  

  static final int MAX_AUTH_CHALLENGE = 3;

  static final long TIMER_ABANDON = 15*1000;  // default abandon timer (msec)

  

  public SIPclient client = null;

  /**
   * The local dialog tag is the creation time in milliseconds plus this object's hash code.
   */
  public String tagMine  = System.currentTimeMillis() +"-"+ hashCode();
  public String tagYou   = null;

  public String urlMine  = null;
  public String urlYou   = null;
  public String urlContactMine = null;
  public String urlContactYou  = null;

  public String headerUrlMine = null;
  public String headerUrlYou  = null;

  public AddrPort apMine = null;  // my server sock address

  public String strAllowRequest = ALLOW_REQUEST;

  public int statSide  = -1;  // 1=new session started by the peer

  public Hashtable tblSentMethod = new Hashtable(); // send request
  public Hashtable tblRecvMethod = new Hashtable(); // recv request

  public AddrPort apTarget = null; // where request packet is sent

  public String[] arrRoute = null;  // Route header of Request packet ...

  public int maxForwards  = 70;  // Max-Forwards header - Loop detection
  public SIPpacket sippacketYourInitial = null;

  public String brachIdAccept   = null;

  protected int maxAuthChallenge = MAX_AUTH_CHALLENGE;  // maximum number of challenge for authentication
  protected int cntChallenge     = 0;                   // number of challenge for authentication
  protected KeyRecord keyrecLast = null;

  public long timerT1     = 500;  // retransmission timer T1 (msec)
  public long timerAbandon = TIMER_ABANDON;
  
  public String strLogPrefix = null;  // log prefix

  public abstract void open(String sid, DatagramSocket dgramSocket, Envrnmt env, Logging log, Logging loglevel, SIPthreadTable table, final SIPclient client, int sessionTimeoutType) throws Exception;

  /**
   * called from SIPclientthread
   */
  public void close()
  {
    // Errors in the summary log are swallowed so that super.close always runs.
    try
    {
      // print summary log
      if (loglevel.Require(1))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(strLogPrefix);

        if(ssphase != null)
        {
          sb.append("close: result=");
          sb.append(ssphase.getResultPhrase());

          if (ssphase.error > 0)
          {
            sb.append(" error=");
            sb.append(ssphase.error);
          }
        }

        sb.append(" total.pkt=");
        sb.append(cntPacket);
        sb.append('\n');
        log.println(sb.toString(), loglevel, 1);
      }
    } catch(Throwable e) {}

    super.close();
  }


  protected void init()
  {
    // Each value may be overridden from the environment, and the current field is used as the
    // default.
    timerT1 = env.getLong("net.sip.timer.t1", timerT1);

    timerAbandon = env.getLong("net.sip.timer.abandon", timerAbandon);

    maxAuthChallenge = env.getInt("net.sip.authchallenge.max", maxAuthChallenge);
  }

  /**
   * overridden from SIPsession class
   */
  public void messageHandler(Object sender,long msgid,Object obj)
  {
    // Message 1000 sent to itself signals a send timeout for the carried DatagramPacket. If
    // parsing fails, the timeout is still reported with a null packet. The message is always
    // passed on to super.
    if (isRunning() && (sender == this) && (msgid == 1000))
    {
      SIPpacket sp = null;

      if (obj != null) try
      {
        sp = new SIPpacket(socket, (DatagramPacket)obj);
      }
      catch (Exception never) {}

      eventPacketSendingTimeOut(sp);
    }
    super.messageHandler(sender, msgid, obj);
  }

  /**
   * called from finishing dialog process
   * @param context new phase
   * @param nError result code, set only if the current result is still 6
   */
  public void changePhaseTerminated(int context, int nError)
  {
    // keep an already decided result
    if ( ssphase.result == 6 )
      ssphase.result = nError;

    changePhase(context);
  }

  /**
   * overridden from SIPsession class
   */
  public void changePhase(int context)
  {
    if (context != ssphase.phase && loglevel.Require(1))
    {
      StringBuffer sb = new StringBuffer();
      sb.append(strLogPrefix);
      sb.append("phase=");
      sb.append(context);
      log.println(sb.toString(), loglevel, 1);
    }
    super.changePhase(context);
  }

  /**
   * called from eventRequestSpontaneous(...) and eventResponse(...)
   */
  public void dispatch(SIPpacket sp) throws Exception
  {
    // Only sign 0 is a request. Responses other than to INFO get no handling here.
    final boolean METHOD_REQUEST  = (sp.sign==0);

    if ( sp.hashrequest == SIPheader.REQ_INFO )
      procINFO(METHOD_REQUEST, sp);
    else if ( METHOD_REQUEST )  // OPTION, MESSAGE, etc.
      procUnknownRequest(sp);
  }

  /**
   * try to get value of Max-Forwards header in initial request received
   * @return -1=error, otherwise, value of Max-Forwards header in initial request
   */
  public int getMaxForwardsCallee()
  {
    if ( sippacketYourInitial != null )
    {
      // The value is -1 when there is no initial packet, no header, or text that is not an
      // integer.
      String strInt = sippacketYourInitial.header.get("Max-Forwards");
      if ( strInt != null ) try
      {
        return Integer.parseInt(strInt);
      }
      catch (Exception ignore) {}
    }
    return -1;
  }

  public void setMaxForwards(int nValue)
  {
    // Negative values are ignored and the previous limit is kept. Zero is accepted.
    if ( nValue >= 0 )
      maxForwards = nValue;
  }

  public void setAllowRequests(String strList)
  {
    strAllowRequest = strList;
  }

  public String getAllowRequests()
  {
    return strAllowRequest;
  }

  public void setUserUrl(String strHeaderUrl)
  {
    headerUrlMine = strHeaderUrl;
  }

  public String getUserUrl()
  {
    return headerUrlMine;
  }

  public void setUserContactUrl(String strUrl)
  {
    // Only the URI part of the given value is kept.
    urlContactMine = SIPprotocol.getUri(strUrl);
  }

  public String getUserContactUrl()
  {
    return urlContactMine;
  }

  public static String getResultPhrase(int nResultCode)
  {
    return SessionPhase.getResultPhrase(nResultCode);
  }

  public boolean checkClearResendable(SIPpacket sipPacketReceived)
  {
    // stop resending the request packet once a response to it is received
    if ( (sipPacketReceived.sign == 1) && (tblSentMethod.size() > 0) )
    {
      // The match is on the exact CSeq header string, number and method together.
      String strCSeqReceived  = sipPacketReceived.header.get("CSeq");
      if ( tblSentMethod.get(strCSeqReceived) != null )
        return true;
    }
    return false;
  }

  //--------------------------------------------------------------------------------
  //  override methods
  //--------------------------------------------------------------------------------
  /**
   * called to receive a SIP packet from peer directly
   * @param msecTimeout receive timeout (msec)
   * @return null=error occurrence or expired msecTimeout
   */
  public SIPpacket receive(long msecTimeout)
  {
    final SIPpacket sp = super.receive(msecTimeout);

    if ( sp != null )
    {
      // This counter is shared with sendSipPacket, so its value is the total of both directions.
      cntPacket++;

      // dump SIP packets received from peer
      if (loglevel.Require(64))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(strLogPrefix);
        sb.append("receive: ");
        sb.append(sp.packetDump());
        log.println(sb.toString(), loglevel, 64);
      }

      if ( loglevel.Require(16) )
      {
        StringBuffer sb = new StringBuffer();
        sb.append(strLogPrefix);
        sb.append("pkt=");
        sb.append(cntPacket);
        sb.append(" recv=\"");
        sb.append(sp.request);
        sb.append('"');
        log.println(sb.toString(), loglevel, 16);
      }

      SIPheaderTable header = sp.header;

      // note value of the Contact URI of peer
      String urlContact = SIPpacket.getUri(header.get("Contact"));
      if ( urlContact != null )
        urlContactYou = urlContact;

      if ( sp.sign == 0 )
      {
        // ACK is never recorded, because nothing is sent back to it. This keeps isSentResponse and
        // composeResponsePacket from expecting a reply.
        if ( sp.hashrequest != SIPheader.REQ_ACK )
          tblRecvMethod.put(header.get("CSeq"), sp.request);

        apTarget = sp.apContact;

        // Record-Route on an ACK is ignored unless net.sip.routeset.accept.always is set. Any
        // other request with Record-Route replaces the route set.
        if ( (sp.hashrequest != SIPheader.REQ_ACK) || env.getFlag("net.sip.routeset.accept.always", false) )
        {
          String arrRecordRoute[] = header.getArray("Record-Route");
          if ( arrRecordRoute != null )
            arrRoute = arrRecordRoute;
        }

        // if new session method ...
        if ( (cntPacket == 1)&&(statSide == 1) )
        {
          sippacketYourInitial = sp;

          headerUrlYou = header.get("From");

          String strTag = SIPpacket.getParam(headerUrlYou, "tag");
          if ( strTag != null )
            tagYou = strTag;

          urlYou = SIPpacket.getUri(headerUrlYou);

          headerUrlMine = header.get("To");

          // Any tag the peer put in To is replaced by tagMine, otherwise tagMine is appended. This
          // makes our From in later requests carry our own tag.
          Matcher matcherTag = SIPprotocol.patURITag.matcher(headerUrlMine);
          if ( matcherTag.find() )
            headerUrlMine = matcherTag.replaceFirst(";tag=" + tagMine);
          else
            headerUrlMine += ";tag=" + tagMine;

          urlMine = SIPpacket.getUri(headerUrlMine);

          // initialize apMine | server sock-addr used for my Via:
          try { apMine = Util.getLocalInterface(apTarget.inetaddr, client); } catch (Exception ign) {}

          // initialize urlContactMine
          if ( (urlContactMine == null) && (client.thRegister != null) )
          {
            // A Contact URI from our own registration for urlMine is preferred over one built from
            // the local interface.
            final RegisteredRecordClient regrec = client.thRegister.getRecord(urlMine);
            if ( regrec != null )
            {
              urlContactMine = regrec.urlOriginal;  // set My Contact URI from registration ...
            }
            else
            {
              urlContactMine = "sip:"+ apMine.toString();  // set default value
            }
          }
        }
      }
      else if ( tblSentMethod.get(header.get("CSeq")) != null )  // response to a request sent by us
      {
        // Route sets are taken in reverse order from responses to our own requests, except when
        // hashrequest is INVITE. That case leaves arrRoute unchanged here.
        if ( sp.hashrequest != SIPheader.REQ_INVITE )
        {
          // note the Record-Route value of the reversed order of the peer
          String arrRecordRoute[] = header.getArrayReverse("Record-Route");
          if ( arrRecordRoute != null )
            arrRoute = arrRecordRoute;
        }

        // The client is told only about responses whose CSeq matches a request still in
        // tblSentMethod.
        client.eventRecvResponse(sid, sp);
      }

    }
    return sp;
  }

  /**
   * overridden from SIPsession class
   */
  public boolean isSentResponse(SIPpacket sipPacketReceived)
  {
    // if Request packet then
    if ( sipPacketReceived.sign == 0 )
    {
      // if Reponse packet corresponding to Request packet exists then
      String strCSeqReceived  = sipPacketReceived.header.get("CSeq");
      // An entry stays until a final response is composed. Responses and untracked requests such
      // as ACK always count as answered.
      if ( tblRecvMethod.get(strCSeqReceived) != null )
        return false;  // not yet sent
    }
    return true;
  }

  /**
   * called to send a SIP packet directly
   * @param spSending
   * @throws Exception
   */
  public void sendSipPacket(SIPpacket spSending) throws Exception
  {
    // Requests go to apTarget with resending. Responses go to the address stored in the packet
    // without resending.
    if ( spSending.sign == 0 ) // if Request packet then
      sendSipPacket(spSending, apTarget, true);  // resend
    else  // else Response packet
      sendSipPacket(spSending, spSending.apResponsable, false);
  }

  /**
   * called to send a SIP packet directly
   * @param spSending
   * @param apsockaddrDistinct
   * @param resend whether resending SIP packet when time-out after sending SIP packet
   * @throws Exception
   */
  public void sendSipPacket(SIPpacket spSending, AddrPort apsockaddrDistinct, boolean resend) throws Exception
  {
    if ( spSending.sign == 0 )
    {
      // Requests other than ACK are stored by their CSeq value. checkClearResendable and receive
      // use this to recognise matching responses.
      if ( spSending.hashrequest != SIPheader.REQ_ACK )  // backup for resending INVITE packet ...
        tblSentMethod.put(spSending.header.get("CSeq"), spSending);
    }
    else
    {
      // Every outgoing response carries our tag in To, replacing a different tag if present. A To
      // that already holds ";tag=<tagMine>" is left alone.
      String tagMine_ = ";tag=" + tagMine;

      String strHeaderTo  = spSending.header.get("To");

      // if tag is not added to To
      if ( strHeaderTo.indexOf(tagMine_) < 0 )
      {
        Matcher matcherTag = SIPprotocol.patURITag.matcher(strHeaderTo);
        if ( matcherTag.find() )
          strHeaderTo = matcherTag.replaceFirst(";tag=" + tagMine);
        else
          strHeaderTo += tagMine_;
        spSending.header.replace("To", strHeaderTo);
      }
    }

    // dump SIP packets sent to peer
    if (loglevel.Require(64))
    {
      StringBuffer sb = new StringBuffer();
      sb.append(strLogPrefix);
      sb.append("send: dst= ");
      sb.append(apsockaddrDistinct.toString());
      sb.append(' ');
      sb.append(spSending.packetDump());
      log.println(sb.toString(), loglevel, 64);
    }

    // Counted before the send, so a packet that then fails to send is still counted.
    cntPacket++;
    super.sendSipPacket(spSending,apsockaddrDistinct, resend);
  }

  // ************************************************************************************************
  //  public methods
  // ************************************************************************************************
  //--------------------------------------------------------------------------------
  //  for Session
  //--------------------------------------------------------------------------------

  /**
   * called to compose a Request packet of its dialog
   * @param sipMethodReq ("REGISTER", "BYE", ...)
   * @return a Request packet
   */
  public SIPpacket composeRequestPacket(String sipMethodReq)
  {
    return composeRequestPacket(sipMethodReq, null);
  }

  /**
   * called to compose a Request packet of its dialog
   * @param sipMethodReq ("REGISTER", "BYE", ...)
   * @param authparam set authentication information to this packet, or NULL value
   * @return a Request packet
   */
  public SIPpacket composeRequestPacket(String sipMethodReq, AuthParam authparam)
  {
    // Methods are identified by String.hashCode against the SIPheader constants.
    final int hashReq = sipMethodReq.hashCode();

    // ACK and CANCEL packets do not increment CSeq
    if ( (hashReq != SIPheader.REQ_ACK) && (hashReq != SIPheader.REQ_CANCEL) )
      seqLocal++;

    final SIPpacket sipPacketCompose = new SIPpacket();
    String urlTarget;
    // The peer Contact URI is preferred as the request target, falling back to the From URI of the
    // peer.
    if ( urlContactYou != null )
      urlTarget = urlContactYou;
    else
      urlTarget = urlYou;

    sipPacketCompose.header.add("From", headerUrlMine);
    // putTo returns the To value that was used, and headerUrlYou keeps it for later requests.
    headerUrlYou = sipPacketCompose.putTo(headerUrlYou, tagYou);

    // if dialog is active then
    if ( arrRoute != null )
    {
      // Without ";lr" the first Route entry is a strict router. It becomes the Request-URI, the
      // remaining entries follow, and the remote target goes last. For example, routes [A, B] with
      // target T give Request-URI A and Route B, <T>.
      if ( arrRoute[0].indexOf(";lr") < 0 )  // not Loose-Routing
      {
        for ( int i = 1; i < arrRoute.length; i++ )
          sipPacketCompose.header.add("Route", arrRoute[i]);

        sipPacketCompose.header.add("Route", "<"+ urlTarget +">");

        urlTarget = SIPprotocol.getUri(arrRoute[0]);
      }
      else  // Loose-Routing
      {
        for ( int i = 0; i < arrRoute.length; i++ )
          sipPacketCompose.header.add("Route", arrRoute[i]);
      }
    }

    sipPacketCompose.header.add("Max-Forwards", String.valueOf(maxForwards));

    // A Contact with neither '@' nor '.' is taken as a bare user part and completed with apMine.
    // The field itself is changed, so this happens at most once.
    if ( (urlContactMine.indexOf('@') < 0) && (urlContactMine.indexOf('.') < 0) )
      urlContactMine += '@' + apMine.toString();  // complete SIP URI of Contact header

    sipPacketCompose.header.add("Contact", "<"+ urlContactMine +">");

    sipPacketCompose.header.add("Call-ID", callid);
    sipPacketCompose.header.add("User-Agent", ProductInfo.getInfo());

    sipPacketCompose.putRequestLine(sipMethodReq +" "+ urlTarget +
      " "+ "SIP/2.0");

    sipPacketCompose.putCSeq(seqLocal, sipMethodReq);

    // insert My SIP address into the SIP packet | get a branch ID
    String strViaReq = sipPacketCompose.calcBranchID(AddressCommon.nameLocal);

    // Index 0 places our Via above any other Via header.
    sipPacketCompose.header.add(0, "Via", SIPpacket.composeVia(apMine, strViaReq));

    // set Authorization header to compose a Request packet
    if ( authparam != null )
    {
      if ( authparam.bProxyAuth )
        sipPacketCompose.header.add("Proxy-Authorization", authparam.toString());
      else
        sipPacketCompose.header.add("Authorization", authparam.toString());
    }

    // note Target address of the packet method sendSipPacket(...)
    try
    {
      // Composing a request also moves apTarget: it becomes the first Route entry, or else the
      // peer Contact. Later calls to sendSipPacket(request) go there. If that address cannot be
      // parsed, the error is logged and the previous apTarget is kept.
      AddrPort apTargetNext = apTarget;

      // set top of Route header to the target address
      if ( arrRoute != null )
        apTargetNext = SIPaddrPort.toAddrPort(arrRoute[0]);
      else if ( urlContactYou != null )
        apTargetNext = SIPaddrPort.toAddrPort(urlContactYou);

      apTarget = apTargetNext;
    }
    catch (Exception except)
    {
      log.println(except, loglevel, 4);
    }

    return sipPacketCompose;
  }


  /**
   * called to send the Response packet of the request packet
   * @param sipPacketRequest Request packet
   * @param code status code
   * @throws Exception
   */
  public void sendResponse(SIPpacket sipPacketRequest, int code) throws Exception
  {
    SIPpacket sipPacketResponse = composeResponsePacket(sipPacketRequest, code, urlContactMine, null);
    if ( sipPacketResponse != null )
      sendSipPacket(sipPacketResponse, sipPacketResponse.apResponsable);
  }

  /**
   * called to compose the Response packet of the request packet
   * @param sipPacketRequest Request packet
   * @param code status code
   * @param content body content, may be NULL value
   * @return the Response packet of the request packet
   * @throws Exception
   */
  public SIPpacket composeResponsePacket(SIPpacket sipPacketRequest,
    int code, Content content) throws Exception
  {
    return composeResponsePacket(sipPacketRequest, code, urlContactMine, content);
  }

  /**
   * override method for another application of Content processing
   * @param reqMsg request packet
   * @param code status code
   * @param urlContact My Contact URI what is inserted to Contact header of Response packet
   * @param content body content, may be NULL value
   * @return the Response packet of the request packet
   * @throws Exception
   */
  public SIPpacket composeResponsePacket(SIPpacket reqMsg,
    int code, String urlContact, Content content) throws Exception
  {
    String cseq_ =  reqMsg.header.get("CSeq");
    // remove one response packet from table contains the request and responses
    if ( tblRecvMethod.get(cseq_) == null )
      return null;  // failed to compose the response already sent

    // Provisional responses (below 200) keep the entry so a final response can still follow. A
    // final response removes it, so repeats return null.
    if ( code >= 200 )  // remove the record of the request packet corresponding to real response (excluded provisional response)
      tblRecvMethod.remove(cseq_);

    return super.composeResponsePacket(reqMsg, code, urlContact, content);
  }

  //--------------------------------------------------------------------------------
  //  for INFO method packet
  //--------------------------------------------------------------------------------
  /**
   * main method to send INFO request, supposed to call from some plugin application.
   * @param cnt Phone_action instance etc.
   */
  public void sendINFO(Content cnt)
    throws Exception
  {
    final SIPpacket sipPacketCompose = composeRequestPacket("INFO");
    sipPacketCompose.content = cnt;  // set content and composes packet if necessary
    // INFO is resent on timeout unless net.sip.info.resend is false.
    sendSipPacket(sipPacketCompose, apTarget, env.getFlag("net.sip.info.resend", true));
  }

  //--------------------------------------------------------------------------------
  //  for EVENT
  //--------------------------------------------------------------------------------
  /**
   * event for time-out when sending the packet.
   * @param sipPacketSending the packet was failed to send because of time-out expired, may be null
   */
  public void eventPacketSendingTimeOut(SIPpacket sipPacketSending)
  {
    if ( isRunning() )
    {
      if (loglevel.Require(32))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(strLogPrefix);
        sb.append("PacketSendingTimeOut: ");

        if ( sipPacketSending != null )
        {
          if ( sipPacketSending.sign == 0 )
          {
            sb.append("request=");
            sb.append(sipPacketSending.request);
          }
          else
          {
            sb.append("response=");
            sb.append(sipPacketSending.responsecode);
            sb.append('(');
            sb.append(sipPacketSending.header.get("CSeq"));
            sb.append(')');
          }
        }
        log.println(sb.toString(), loglevel, 32);
      }

      client.eventPacketSendingTimeOut(sid);
    }
  }

  /**
   * event for time-out when receiving the packet.
   */
  public void eventPacketReceivingTimeOut()
  {
    if ( isRunning() )
    {
      if (loglevel.Require(32))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(strLogPrefix);
        sb.append("PacketReceivingTimeOut");
        log.println(sb.toString(), loglevel, 32);
      }
      client.eventPacketReceivingTimeOut(sid, ssphase.phase);
    }
  }

  public void eventPhoneAction(PhoneAction pa)
  {
    // The message is posted even when the session is no longer running. Only the client callback
    // depends on isRunning.
    sendMessage(MSG_EVENT_RECV_PHONEACTION, pa);
    if ( isRunning() )
      client.eventPhoneAction(sid, pa);
  }

  // ************************************************************************************************
  //  protected methods
  // ************************************************************************************************
  public void procUnknownRequest(SIPpacket sipPacketReq) throws Exception
  {
    // other methods - 200 OK
    sendResponse(sipPacketReq, 200);
  }


  protected void procINFO(boolean METHOD_REQUEST, SIPpacket sipPacketReq) throws Exception
  {
    if ( METHOD_REQUEST )
    {
      sendResponse(sipPacketReq, 200, urlContactMine, null, false);

      // process only received packet first
      if ( (sipPacketReq.seqnum > seqRemoteLast) && (sipPacketReq.content != null) )
      {
        final int contenthash = sipPacketReq.content.getContentCode();

        // dial phone
        if ( contenthash == "application/phone-action".hashCode() )
        {
          final Phone_action pa = (Phone_action)sipPacketReq.content;

          PhoneAction action = pa.getAction();
          if ( action != null )
            eventPhoneAction(action);
        }
      }
    }
  }

  // ************************************************************************************************
  //  public methods
  // ************************************************************************************************
  // -------------------------------------------------------------------------------
  //  application methods
  // -------------------------------------------------------------------------------

  /**
   * send INFO request with application/phone-action content.
   *
   * @throws java.lang.Exception
   */
  public void sendPhoneAction(PhoneAction paSending) throws Exception
  {
    // send INFO with application/phone-action
    final Phone_action pc = new Phone_action();
    pc.setAction(paSending);
    sendINFO(pc);
  }

  /**
   * send INFO request with application/phone-action content.
   *
   * @param strCode action string, sent with PhoneAction.type=2
   * @throws Exception
   */
  public void sendPhoneAction(String strCode) throws Exception
  {
    PhoneAction pa = new PhoneAction();
    pa.type   = 2;
    pa.action = strCode;
    sendPhoneAction(pa);
  }


  //--------------------------------------------------------------------------------
  //  for closing the session
  //--------------------------------------------------------------------------------
  public void toDie()
  {
    // Errors from doDisconnect are only logged so the session still dies.
    try { doDisconnect(); } catch (Exception except) { log.println(except, loglevel, 4); }
    super.toDie();
  }
  public void toOnDeathbed()
  {
    try { doDisconnect(); } catch (Exception except) { log.println(except, loglevel, 4); }
    super.toOnDeathbed();
  }
  /**
   * The default does nothing, and subclasses override it to tear down their dialog.
   */
  public void doDisconnect() throws Exception {}

  //--------------------------------------------------------------------------------
  //  for setting the timers
  //--------------------------------------------------------------------------------
  public void setAbandonTimer(long timerABANDON)
  {
    timerAbandon = timerABANDON;
  }
}
