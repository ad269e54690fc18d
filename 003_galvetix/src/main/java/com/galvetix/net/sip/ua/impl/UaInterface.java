package com.galvetix.net.sip.ua.impl;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.SIPclient;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.str.StrDate;

/** UA interface class
 */
public class UaInterface
   extends SIPclient
{
  /**
   * While this is null, events are only logged and the front end is not called.
   */
  UaFrontEnd uafe;  // front-end
  LogLevel loglevelConsole;
  public int nShowRequire; // show log as required

  // constructor
  public UaInterface(Envrnmt env, Logging logger)
    throws Exception
  {
    super( env, logger );
    this.uafe = null;
    // Every event below is logged at this level together with nShowRequire.
    this.loglevelConsole = new LogLevel( loglevel.console, 0 );
    this.nShowRequire = 1;
  }


/// event handler ///

  /** SIP event - incoming call coming
   * @param sid : session-id
   * @param uri : calling URL
   */
  public void eventIncoming(int sid, String uri, Sdp sdp) {
    log.print( "\nevent: "+sid+": CallIncoming:", this.loglevelConsole, this.nShowRequire );
    log.println( "from="+SIPprotocol.getUri(uri), this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventIncoming( sid, uri, sdp );
    }
  }

  /** SIP event - start ringing
   * @param sid : session-id
   * @param uri : calling or called URL
   * @param side : side
   */
  public void eventStartRinging(int sid, String uri, int side, Sdp sdp) {
    log.print( "\nevent: "+sid+": StartRinging: ", this.loglevelConsole, this.nShowRequire );
    InviteHandler inviteHandler = (InviteHandler)getHandler(sid);
    // The to/from label depends on the handler's statSide, not on the side argument.
    if( inviteHandler.statSide == 0 ) {
      log.println( "to="+SIPprotocol.getUri(uri), this.loglevelConsole, this.nShowRequire );
    }
    else {
      log.println( "from="+SIPprotocol.getUri(uri), this.loglevelConsole, this.nShowRequire );
    }
    if( uafe != null ) {
      uafe.eventStartRinging( sid, uri, side, sdp );
    }
  }

  /** SIP event - receive ACK
   * @param sid : session-id
   * @param response : response code
   */
  public void eventRecvACK(int sid, int response) {
    // Only logged; the front end is not told about ACKs.
    log.println( "\nevent: "+sid+": ReceiveACK (response="+response+")",
                 this.loglevelConsole, this.nShowRequire );
  }

  /** SIP event - start talking
   * @param sid : session-id
   */
  public void eventStartTalking( int sid, Sdp res ) {
    log.println( "\nevent: "+sid+": StartTalking", this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventStartTalking(sid,res);
    }
  }

  /** SIP event - receive re-INVITE request
   * @param sid : session-id
   * @param res : SDP(in re-INVITE)
   */
  public void eventReINVITE(int sid, Sdp res) {
    log.println( "\nevent: "+sid+": re-INVITE", this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventReINVITE(sid,res);
    }
  }

  /** SIP event - receive response for re-INVITE
   * @param sid : session-id
   * @param result : request-result
   * @param res : SDP(in response)
   */
  public void eventResReINVITE(int sid, int result, Sdp res) {
    log.println( "\nevent: "+sid+": response for re-INVITE",
                 this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventResReINVITE(sid,result,res);
    }
  }

  /** SIP event - end-talking event
   * @param sid : session-id
   * @param result : result
   */
  public void eventEndTalking( int sid, int result ) {
    // If the session was already closed, the check or reads below throw. That is caught and logged
    // as "already closed", and the front end is still notified.
    InviteHandler inviteHandler = (InviteHandler)getHandler(sid);
    log.print( "\nevent: "+sid+": EndTalking: result="+InviteHandler.getResultPhrase(result)+'('+result+")",
               this.loglevelConsole, this.nShowRequire );
    try {
      // Hangs up first, before the talk length and error code are read.
      if( inviteHandler.isOffHook() ) {
        inviteHandler.doOnHook();
      }
      long length = inviteHandler.getTalkLength();
      // A length of 0 or less is not printed.
      if( length > 0 ) {
        log.print( " length="+StrDate.timeLength(length),
                   this.loglevelConsole, this.nShowRequire );
      }
      // A negative error value is not printed.
      if( inviteHandler.ssphase.error >= 0 ) {
        log.print( " error="+inviteHandler.ssphase.error,
                   this.loglevelConsole, this.nShowRequire );
      }
    }
    catch(Exception e) {
      log.print( " already closed", this.loglevelConsole, this.nShowRequire );
    }
    // Ends the line started by the print calls above.
    log.println( this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventEndTalking( sid, result );
    }
  }

  /** SIP event - PhoneAction received
   * @param sid : session-id
   * @param action : PhoneAction object
   */
  public void eventPhoneAction(int sid, PhoneAction action) {
    log.print( "\nevent: "+sid+": PhoneAction: ", this.loglevelConsole, this.nShowRequire );
    // A null action writes only the header. Nothing is passed to the front end for any action.
    if( action==null ) {
      // nop
    }
    else {
      if( action.action == null ) {
        log.print( "unknown-action", this.loglevelConsole, this.nShowRequire );
      }
      else {
        // Types 1, 2 and 3 print DTMF, message and key. Any other type is printed with its number.
        if( action.type == 1 ) {
          log.print( "DTMF", this.loglevelConsole, this.nShowRequire );
        }
        else if( action.type == 2 ) {
          log.print( "message", this.loglevelConsole, this.nShowRequire );
        }
        else if( action.type == 3 ) {
          log.print( "key", this.loglevelConsole, this.nShowRequire );
        }
        else {
          log.print( "unkown-action"+'('+action.type+')', this.loglevelConsole, this.nShowRequire );
        }
        log.print( "='"+action.action+'\'', this.loglevelConsole, this.nShowRequire );
      }
      if( action.attrib != null ) {
        log.print( " : attrib='"+action.attrib+'\'', this.loglevelConsole, this.nShowRequire );
      }
      log.println( this.loglevelConsole, this.nShowRequire );
    }
  }

  /** RTP time-out event
   * @param sid : session-id
   */
  public void eventRtpSessionTimeOut(int sid) {
  }

  /** Warning: UDP Packet sending fail event
   * @param sid : session-id
   */
  public void eventPacketSendingTimeOut(int sid) {
    log.println( "\nevent: "+sid+": PacketSendingTimeOut", this.loglevelConsole, this.nShowRequire );
  }

  /** Error: UDP Packet receiving time-out event
   * @param sid : session-id
   */
  public void eventPacketReceivingTimeOut(int sid, int phase) {
    log.println( "\nevent: "+sid+": PacketReceivingTimeOut: phase="+phase, this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventPacketReceivingTimeOut( sid, phase );
    }
  }

  /** accepted sdp event
   * @param sid : session-id
   * @param sdp : accepted sdp packet
   */
  public void eventAcceptedSDP(int sid, Sdp sdp) {
    log.println( "\nevent: "+sid+": eventAcceptedSDP:", this.loglevelConsole, this.nShowRequire );
    if( uafe != null ) {
      uafe.eventAcceptedSDP( sid, sdp );
    }
  }

  /** SIP event - receive string message
   * @param strMessage : incoming string message
   * - request of 'MESSAGE' using method body(MIME)
   * - response for 'MESSAGE'
   * @param isResponse : request(false) or response(true)
   */
  public void eventReceiveStrMessage( int sid, String uri, String strMessage, boolean isResponse ) {
    // this is the simple log debug method for Message
    StringBuffer sb = new StringBuffer();
    sb.append( "\nevent: " );
    sb.append( sid );
    sb.append( ": ReceiveStrMessage: from='" );
    sb.append( uri );
    sb.append( "' ========\n" );
    sb.append( strMessage );
    sb.append( "\n===================\n" );
    // The message body is logged between marker lines and not passed to the front end.
    log.println( sb.toString(), this.loglevelConsole, this.nShowRequire );

  }

  /** management information
   * @param sid : session-id
   * @param from : message from
   * @param command : command as string
   * @param param : parameter as string (null for empty)
   * @return true for applied, false for not-applied to peers
   */
  public boolean eventManagement(int sid, String from, String command, String param) {
    StringBuffer sb = new StringBuffer();
    sb.append( "\nevent: " ); sb.append( sid );
    sb.append( ": eventManagement: from='" );  sb.append( from );
    sb.append( "' command='" ); sb.append( command );
    if( param != null ) {
      sb.append( "' param='" );
      sb.append( param );
    }
    sb.append( '\'' );
    log.println( sb.toString(), this.loglevelConsole, this.nShowRequire );

    // Always reports the command as applied, whatever it is.
    return true;
  }

  /** closing event
   */
  public void eventClose() {
    log.println( "\nevent: close", this.loglevelConsole, this.nShowRequire );
  }

  /** got authentication required
   * @param sid : session-id
   * @return KeyRecord
   */
  public KeyRecord eventAuthRequired(int sid, String url, String realm, String nonce, String algorithm, String domain) {
    log.println("\nevent: AuthRequired from '" + url + "' for " + realm, this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      return uafe.eventAuthRequired(sid,url,realm,nonce,algorithm,domain);
    }
    // With no front end, no key is supplied for the authentication request.
    return null;
  }

  /** SIP event - change registration result
   * @param rc : RegisteredRecordClient object that change state
   */
  public void eventChangeRegisterResult(RegisteredRecordClient rc) {
    // rc.result indexes this table. Values 0 to 5 map in order, e.g. 2 prints "timeout". Any other
    // value throws ArrayIndexOutOfBoundsException.
    String results_client[] = {"unregistered", "registered", "timeout",
                               "fail_response", "fail_auth", "expired" };
    // Unlike the other events, this log call passes no console level.
    log.println("\nevent: ChangeRegisterResult: '"+rc.urlAlias+"' = "+
                results_client[rc.result] );
  }

  /** SIP event - hold/retrieve
   * @param sid : session-id
   */
  public void eventHold(int sid, boolean b) {
    log.println("\nevent: "+sid+(b?": On":": Off")+"-Hold", this.loglevelConsole, this.nShowRequire);
  }

  /** unknown request
   * @param request : got request packet
   * @return response-packet, or null for no-response
   */
  public SIPpacket eventUnknownRequest(int sid, SIPpacket request) {
    // Leaves unknown requests to the superclass's handling.
    return super.eventUnknownRequest(sid,request);
  }

  /** refer required
   * @param sid : SIP-session-id
   * @param id : refer-id
   * @param from : who request to refer, from-uri
   * @param uri : refer-to, target of refer
   * @param referTo : target-dialog-parameter
   * @param replaces : replaces-content parameter
   * @return true for allowing to refer, false to disallow
   */
  public boolean eventReferRequired(int sid, int id, String from, String uri, String referTo, String replaces) {
    log.println("\nevent: "+sid+": ReferRequired: uri="+uri, this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      return uafe.eventReferRequired(sid, id, from, uri, referTo, replaces);
    }
    // With no front end, every REFER is refused.
    return false;
  }

  /** refer-cancelled
   * @param sid : SIP-session-id
   * @param id : refer-id
   */
  public void eventReferCancelled(int sid, int id) {
    log.println("\nevent: "+sid+": ReferCancelled", this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      uafe.eventReferCancelled(sid, id);
    }
  }

  /** subscribe-required
   * @param sid : session-id
   * @param srid : SubscribeHandler's handler-id
   * @param from : from-uri
   * @param event : 'Event' as event-type
   * @param uriEvent : 'URI' as event-parameter
   * @param contBody : content
   * @return true : agreed, false : rejected
   */
  public boolean eventSubscribeRequired(int sid, int srid, String from, String event, String uriEvent, Content contBody) {
    log.println("\nevent: "+sid+": SubscribeRequired: srid="+srid+" event="+event, this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      return uafe.eventSubscribeRequired(sid, srid, from, event, uriEvent, contBody);
    }
    // With no front end, every subscription is rejected.
    return false;
  }

  /** subscribe refresh required
   * @param sid : session-id
   * @param srid : SubscribeHandler's handler-id
   * @param contBody : content
   */
  public void eventSubscribeRefresh(int sid, int srid, Content contBody) {
    log.println("\nevent: "+sid+": SubscribeRefresh: srid="+srid, this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      uafe.eventSubscribeRefresh(sid, srid, contBody);
    }
  }

  /** unsubscribe
   * @param sid : session-id
   * @param srid : SubscribeHandler's handler-id
   * @param contBody : content
   */
  public void eventUnsubscribe(int sid, int srid, Content contBody) {
    log.println("\nevent: "+sid+": Unsubscribe: srid="+srid, this.loglevelConsole, this.nShowRequire);
    if( uafe != null ) {
      uafe.eventUnsubscribe(sid, srid, contBody);
    }
  }

}
