/*
 * Handles SIP REFER in both directions on top of the subscription layer. Outgoing transfers go
 * from doRefer to sendREFER, and their final responses come back through procREFER. Incoming
 * REFERs arrive through dispatch into procREFER, and refer-event SUBSCRIBE refreshes arrive
 * through procSUBSCRIBE. Progress is reported to the other side as NOTIFY requests with sipfrag
 * bodies built in doResponseReferred. Each transfer is a ReferRecord that addSubscribe and
 * removeSubscribe register and count. The client is asked for decisions and told of events only
 * while isRunning() holds.
 */
package com.galvetix.net.sip.ua.handler;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.message.Sipfrag;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.refer.ReferRecord;
import com.galvetix.net.sip.subscribe.refer.ReferRecordTable;

/**
 * The REFER Frame provides REFER's functions.
 */
public abstract class ReferFrame extends SubscribeFrame {

  /////////////////////////////////////////////////////
  // Property key names
  // net.sip.refer.auto.invite
  // net.sip.refer.{{scheme}}.timeout
  // net.sip.refer.response.reject.refer
  /////////////////////////////////////////////////////
  protected int cntRefer = 0; // count of the REFER requests in this block
  /**
   * cntRefer goes up in addSubscribe and down in removeSubscribe, and close resets it to 0;
   * cntTotalRefer only ever goes up.
   */
  protected int cntTotalRefer = 0; // count of total REFER requests in this block
  /**
   * Holds the last response built for an incoming REFER, so a repeated REFER is answered again
   * with the same packet.
   */
  protected SIPpacket sippacketResRefer = null; // responsed packet of a REFER
  public boolean bReferAutoInvite = true;
  public boolean bReferAutoCancel = true;
  public boolean bReferAutoNotify = true;
  /**
   * When false, a 100 progress report gives the substate "pending" instead of "active" in
   * doResponseReferred.
   */
  public boolean bActive100 = true;

  protected void init(){
    // Each flag keeps its current value as the default when its property is absent; all four are
    // read before super.init() runs.
    bReferAutoInvite = env.getFlag("net.sip.refer.auto.invite", bReferAutoInvite);
    bReferAutoCancel = env.getFlag("net.sip.refer.auto.cancel", bReferAutoCancel);
    bReferAutoNotify = env.getFlag("net.sip.refer.auto.notify", bReferAutoNotify);
    bActive100 = env.getFlag("net.sip.refer.active100", bActive100);
    super.init();
  }

  /**
   * Reports the frame's inherited bSubscriber flag.
   */
  public boolean isReferrer() {
    return bSubscriber;
  }
  public int getReferCount() {
    return cntRefer;
  }

  

  /////////////////////////////////////////////////////
  // REFER
  /////////////////////////////////////////////////////

  public long detectExpires(SubscribeRecord subrc) {
    // Gives the subscription lifetime in milliseconds; records that are not REFER records use the
    // inherited rule.
    if (! (subrc instanceof ReferRecord)) {
      return super.detectExpires(subrc);
    }
    ReferRecord rfrrc = (ReferRecord) subrc;
    String scheme = "sip";
    if (rfrrc.uri != null) {
      int i = rfrrc.uri.indexOf(':');
      // The scheme is the text before the first colon, lowercased. Because i must be above 0, a
      // URI with no colon, or one starting with a colon, keeps "sip".
      if (i > 0) scheme = rfrrc.uri.substring(0, i).toLowerCase();
    }
    if (scheme.equals("sip")
        && (rfrrc.method == null || rfrrc.method.equals("INVITE"))) {
      // A sip target with method INVITE or no method lives for the inviting plus the ringing
      // timeout: with the defaults, 60000 + 1200000 = 1260000 ms.
      return env.getLong("net.sip.timeout.inviting", InviteFrame.TIMEOUT_INVITING)
          + env.getLong("net.sip.timeout.ringing", InviteFrame.TIMEOUT_RINGING);
    } else {
      // Other cases read the property net.sip.refer.<scheme>.timeout; for "tel:123" this is
      // net.sip.refer.tel.timeout. The record's own expires is the default.
      StringBuilder sb = new StringBuilder("net.sip.refer.".length()
          + scheme.length() + ".timeout".length());
      sb.append("net.sip.refer.").append(scheme).append(".timeout");
      long timeout = env.getLong(sb.toString(), subrc.expires);
      // A negative result, for example a record expires of -1 with no property set, becomes one
      // minute.
      if (timeout < 0L) timeout = 60000L;
      return timeout;
    }
  }

  /**
   * Creates the ReferRecord instance.
   *
   * @param ppacket The initiating request of this subscription session
   * @return The created ReferRecord instance
   */
  public ReferRecord newReferRecord(SIPpacket ppacket) {
    return new ReferRecord(this, ppacket);
  }


  /**
   * Only the active REFER count is reset; cntTotalRefer keeps its value.
   */
  public void close() {
    cntRefer = 0;
    super.close();
  }


  /**
   * Registers the record of the subscribe.
   */
  public void addSubscribe(SubscribeRecord subrc) {
    // The record is registered by the superclass first; only REFER records are then logged and
    // counted.
    super.addSubscribe(subrc);
    if (subrc instanceof ReferRecord) {
      ReferRecord rfrrc = (ReferRecord) subrc;
      if (loglevel.Require(16)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("refer-job.").append(rfrrc.srid).append(
            ": start: to=").append(rfrrc.uri);
        log.println(sb.toString(), loglevel, 16);
      }
      cntRefer++;
      cntTotalRefer++;
    }
  }

  /**
   * Unregisters the ReferRecord instance.
   */
  public void removeSubscribe(SubscribeRecord subrc) {
    // The count drops before the superclass unregisters the record. A rescode of 0 means no
    // response code was ever set through doResponseReferred or doTerminateSubscribe, so it is
    // logged as "not accepted".
    if (subrc instanceof ReferRecord) {
      ReferRecord rfrrc = (ReferRecord) subrc;
      cntRefer--;
      if (loglevel.Require(16)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("refer-job.").append(rfrrc.srid).append(
            ": end: ");
        if (rfrrc.rescode == 0) {
          sb.append("not accepted");
        } else {
          sb.append("res=").append(rfrrc.rescode);
        }
        log.println(sb.toString(), loglevel, 16);
      }
    }
    super.removeSubscribe(subrc);
  }

  /**
   * Receives the SIP packet and dispatches the process
   * for the packet by the request type.
   *
   * @param ppacket The received SIP packet to be processed
   */
  public void dispatch(SIPpacket ppacket) throws Exception {
    // A sign of 0 marks a request; any other value marks a response.
    boolean query = (ppacket.sign == 0) ? true : false;
    if (ppacket.hashrequest == SIPheader.REQ_REFER) {
      // REFER
      procREFER(query, ppacket);
    } else {
      super.dispatch(ppacket);
    }
  }

  /**
   * Processes the received REFER requests and responses.
   *
   * @param query Indicates whether the received packet is a request (or a
   *   response)
   * @param ppacket The received REFER SIP packet
   */
  public void procREFER(boolean query, SIPpacket ppacket) throws Exception {
    // Holds a record rejected on either path so it is unregistered once, at the end.
    ReferRecord toBeClosed = null;
    if (query) {
      // A REFER whose CSeq number equals seqRemoteLast is a repeat: the stored response is resent,
      // or a 400 is built when none exists. No new record is made.
      if (ppacket.seqnum == seqRemoteLast) {
        if (sippacketResRefer == null) {
          sippacketResRefer = composeResponsePacket(ppacket, 400, null, null);
        }
        if (sippacketResRefer != null) {
          sendSipPacket(sippacketResRefer, sippacketResRefer.apResponsable, false);
          // Drops this CSeq's entry from tblRecvMethod after resending.
          tblRecvMethod.remove(ppacket.header.get("CSeq", "cseq"));
        }
        return;
      }
      ReferRecord referrc = newReferRecord(ppacket);
      // A REFER without a usable target URI gets a 400 and is never registered, so no counter
      // changes.
      if (referrc.uri == null) {
        sippacketResRefer = composeResponsePacket(ppacket, 400, null, null);
        if (sippacketResRefer != null) {
          sendSipPacket(sippacketResRefer, sippacketResRefer.apResponsable, false);
        }
        return;
      }
      // The first REFER's id becomes idInit, which procSUBSCRIBE uses when an Event header carries
      // no id parameter.
      if (idInit == null) {
        idInit = referrc.id;
      }
      referrc.bSubscriber = false;
      addSubscribe(referrc);
      long expires = detectExpires(referrc);
      // The record keeps the larger of its own expires and the detected lifetime; -1 means unset
      // and is always replaced.
      if (referrc.expires == -1L || expires > referrc.expires) {
        referrc.expires = expires;
      }
      // The client decides whether to accept. When the frame is not running, eventReferRequired
      // returns false and the REFER is rejected.
      if (eventReferRequired(referrc)) {
        referrc.refresh();
        referrc.cntRequest++;
        referrc.bEstablished = true;
        // Acceptance runs in order: a 202 with our Contact, then a NOTIFY carrying sipfrag 100,
        // then the establishing event to the client.
        sippacketResRefer = composeResponsePacket(ppacket, 202, urlContactMine, null);
        if (sippacketResRefer != null) {
          sendSipPacket(sippacketResRefer, sippacketResRefer.apResponsable, false);
        }
        doResponseReferred(referrc, 100);
        eventReferEstablishing(referrc, ppacket.content);
      } else {
        // The reject code comes from configuration, default 403. Any value below 400 is forced to
        // 403, so a configured 202 still sends 403.
        int rescode = env.getInt("net.sip.refer.response.reject.refer",
            403);
        if (rescode < 400) rescode = 403;
        sippacketResRefer = composeResponsePacket(ppacket, rescode, null, null);
        if (sippacketResRefer != null) {
          sendSipPacket(sippacketResRefer, sippacketResRefer.apResponsable, false);
        }
        eventReferRejected(referrc, rescode, ppacket.content);
        toBeClosed = referrc;
      }
    } else {
      // REFER response
      if (ppacket.responsecode >= 200) {
        // Provisional responses are ignored. A final response is matched to its record by the CSeq
        // number that sendREFER stored in seqRequest; unknown numbers are dropped.
        ReferRecord referrc = ReferRecordTable.getSeqRequest(this, ppacket.seqnum);
        if (referrc == null) return;
        referrc.targetTag = SIPprotocol.getParam(ppacket.header.get("To", "to"), "tag");
        // On 2xx, the To tag has already been saved, the lifetime is refreshed, and
        // eventReferEstablished fires only once, guarded by bEstablished.
        if (ppacket.responsecode < 300) {
          String sExpires = ppacket.header.get("Expires", "expires");
          if (sExpires != null) {
            // Expires is in seconds, so "60" refreshes for 60000 ms; a non-numeric value throws
            // out of this method.
            referrc.refresh(Long.parseLong(sExpires) * 1000L);
          } else {
            referrc.refresh();
          }
          if (! referrc.bEstablished) {
            referrc.bEstablished = true;
            eventReferEstablished(referrc, ppacket.content);
          }
        } else {
          // Responses from 3xx to 6xx are logged, reported as rejections, and the record is
          // removed below.
          if (loglevel.Require(32)) {
            StringBuilder sb = new StringBuilder();
            sb.append(strLogPrefix);
            sb.append("Receive: REFER response: srid=")
              .append(referrc.srid)
              .append(" rescode=")
              .append(ppacket.responsecode)
              .append(" uri=")
              .append(referrc.uri);
            log.println(sb.toString(), loglevel, 32);
          }
          eventReferRejected(referrc, ppacket.responsecode, ppacket.content);
          toBeClosed = referrc;
        }
      }
    }
    // Unregistering happens after the client has been told of the rejection.
    if (toBeClosed != null) {
      removeSubscribe(toBeClosed);
    }
  }

  /**
   * Only SUBSCRIBE requests whose Event header contains "refer" anywhere are handled here; all
   * others and all responses go to the superclass.
   */
  public void procSUBSCRIBE(boolean query, SIPpacket ppacket) throws Exception {
    if (query) {
      String sEvent = ppacket.header.get("Event", "event");
      if (sEvent != null && sEvent.indexOf("refer") >= 0) {
        if (ppacket.seqnum == seqRemoteLast) {
          if (sippacketResSubscribe == null) {
            sippacketResSubscribe = composeResponsePacket(ppacket, 400, null, null);
          }
          if (sippacketResSubscribe != null) {
            sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
          }
          return;
        }
        ReferRecord referrc = null;
        // The record is found by the Event id parameter, falling back to idInit. With neither, the
        // lookup is skipped and the request gets a 403.
        String id = SIPprotocol.getParam(sEvent, "id");
        if (id == null) id = idInit;
        if (id != null) referrc = ReferRecordTable.get(this, id);
        // A known record is refreshed and answered 200; an unknown id gets 403 with no state
        // change.
        if (referrc != null) {
          // Receive (re-)REFER
          String sExpires = ppacket.header.get("Expires", "expires");
          if (sExpires != null) {
            referrc.refresh(Long.parseLong(sExpires) * 1000L);
          } else {
            referrc.refresh();
          }
          referrc.cntRequest++;
          referrc.seqRequest = ppacket.seqnum;
          sippacketResSubscribe = composeResponsePacket(ppacket, 200, urlContactMine, null);
          if (sippacketResSubscribe != null) {
            // The Expires header is given in whole seconds by integer division, so 90500 ms is
            // sent as "90"; zero or negative sends "0".
            if (referrc.expires > 0) {
              sippacketResSubscribe.header.add("Expires", "expires",
                  Long.toString(referrc.expires / 1000L));
            } else {
              sippacketResSubscribe.header.add("Expires", "expires", "0");
            }
            sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
          }
          // An expires of 0 is an unsubscribe and ends as a cancellation. Otherwise the client
          // supplies the code for the next progress NOTIFY, and a code of 0 or less is turned into
          // 200 by doResponseReferred.
          if (referrc.expires == 0L) {
            eventReferCancelled(referrc);
          } else {
            doResponseReferred(referrc, eventReferProgressRequired(referrc, ppacket.content));
          }
        } else {
          // No matching REFER record
          sippacketResSubscribe = composeResponsePacket(ppacket, 403, null, null);
          if (sippacketResSubscribe != null) {
            sendSipPacket(sippacketResSubscribe, sippacketResSubscribe.apResponsable, false);
          }
        }
      } else {
        super.procSUBSCRIBE(query, ppacket);
      }
    } else {
      // SUBSCRIBE response
      super.procSUBSCRIBE(query, ppacket);
    }
  }

  /**
   * Composes and sends an REFER request.
   *
   * @param referrc The target ReferRecord instance
   */
  public void sendREFER(ReferRecord referrc, Content content) throws Exception {
    // Only the first send registers the record, marked as subscriber and carrying our tag; later
    // sends reuse the registration.
    if (ReferRecordTable.get(referrc.srid) == null) {
      referrc.bSubscriber = true;
      addSubscribe(referrc);
      referrc.requesterTag = tagMine;
    }
    SIPpacket ppacket = composeRequestPacket("REFER");
    // The subscription id is the new request's CSeq number as text.
    referrc.id = Long.toString(ppacket.seqnum);
    if (idInit == null) {
      idInit = referrc.id;
    }
    if (referrc.contentTypeAccept != null) {
      ppacket.header.add("Accept", "accept", referrc.contentTypeAccept);
    }
    if (referrc.uri != null) {
      // A target without a scheme gets "sip:" and is wrapped in angle brackets, so "100@host"
      // becomes "<sip:100@host>".
      if (referrc.uri.indexOf(':') < 0) {
        referrc.uri = "sip:" + referrc.uri;
      }
      StringBuilder sb = new StringBuilder(referrc.uri.length() + 2);
      sb.append('<');
      sb.append(referrc.uri);
      sb.append('>');
      ppacket.header.add("Refer-To", "refer-to", sb.toString());
    }
    ppacket.content = content;
    referrc.cntRequest++;
    // seqRequest lets procREFER find this record when the final response arrives.
    referrc.seqRequest = ppacket.seqnum;
    sendSipPacket(ppacket, apTarget, true);
  }

  /**
   * Starts the subscribe session by the REFER method.
   *
   * @param uri The target URI for request
   * @return The number of this REFER request, or -1 on failure
   */
  public int doRefer(String uri) {
    return doRefer(uri, null, null);
  }
  public int doRefer(String uri, String method) {
    return doRefer(uri, method, null);
  }
  public int doRefer(String uri, Content content) {
    return doRefer(uri, null, content);
  }
  /**
   * Builds the record, applies the same expires rule as incoming REFERs, and refreshes it before
   * sending.
   */
  public int doRefer(String uri, String method, Content content) {
    ReferRecord referrc = new ReferRecord(this, uri, method, null);
    long expires = detectExpires(referrc);
    if (referrc.expires == -1L || expires > referrc.expires) {
      referrc.expires = expires;
    }
    referrc.refresh();
    // Any failure while sending is logged, and the caller gets -1 instead of the srid.
    try {
      sendREFER(referrc, content);
    } catch (Exception e) {
      log.println(e, loglevel, 8);
      return -1;
    }
    return referrc.srid;
  }

  /**
   * Sends a response notification to the referred program.
   *
   * @param srid The number of this REFER request
   * @param rescode The response code
   */
  public void doResponseReferred(int srid, int rescode) {
    ReferRecord referrc = ReferRecordTable.get(srid);
    doResponseReferred(referrc, rescode);
  }
  /**
   * A null record is ignored, so an unknown srid sends nothing.
   */
  public void doResponseReferred(ReferRecord referrc, int rescode) {
    if (referrc == null) return;
    // A code of 0 or less means 200. The mapping is: 100 with bActive100 off gives "pending";
    // other 1xx give "active"; 200 and above give "terminated". Its reason is noresource for 2xx,
    // timeout for 408, and rejected for anything else, so 486 gives rejected.
    if (rescode <= 0) rescode = 200;
    if (! bActive100 && rescode == 100) {
      referrc.substate = "pending";
    } else if (rescode < 200) {
      referrc.substate = "active";
    } else {
      referrc.substate = "terminated";
      if (rescode < 300) {
        referrc.reason = "noresource";
      } else {
        if (rescode == 408) {
          referrc.reason = "timeout";
        } else {
          referrc.reason = "rejected";
        }
      }
    }
    referrc.rescode = rescode;
    try {
      // The NOTIFY body is a sipfrag of the code; send failures are logged, not thrown.
      sendNOTIFY(referrc, new Sipfrag(rescode));
    } catch (Exception e) {
      log.println(e, loglevel, 8);
    }
  }
  /**
   * Accept maps to 200 and decline maps to 603.
   */
  public void doResponseReferred(int srid, boolean bAccept) {
    doResponseReferred(srid, (bAccept) ? 200 : 603);
  }
  /**
   * Code 408 gives the reason "timeout".
   */
  public void doTimeoutReferred(int srid) {
    doResponseReferred(srid, 408);
  }

  public boolean doTerminateSubscribe(SubscribeRecord subrc, Content content) {
    if (subrc instanceof ReferRecord) {
      ReferRecord rfrrc = (ReferRecord) subrc;
      // Ending a REFER subscription always sends a sipfrag 603 body, replacing any content passed
      // in.
      rfrrc.rescode = 603;
      content = new Sipfrag(rfrrc.rescode);
    }
    return super.doTerminateSubscribe(subrc, content);
  }


  public int eventReferProgressRequired(ReferRecord referrc, Content content) {
    return client.eventReferProgressRequired(this, referrc.srid, content);
  }

  /**
   * Receives REFER's error responses.
   *
   * @param rescode The REFER response code (3xx - 6xx)
   * @param content The content of the received SIP response packet
   */
  public void eventSubscribeRejected(SubscribeRecord subrc, int rescode, Content content) {
    // Rejections of REFER records go to the REFER handler; other subscriptions use the inherited
    // one.
    if (subrc instanceof ReferRecord) {
      ReferRecord referrc = (ReferRecord) subrc;
      eventReferRejected(referrc, rescode, content);
    } else {
      super.eventSubscribeRejected(subrc, rescode, content);
    }
  }
  public void eventReferRejected(ReferRecord referrc, int rescode, Content content) {
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferRejected: srid=")
          .append(referrc.srid)
          .append(" rescode=")
          .append(rescode)
          .append(" uri=")
          .append(referrc.uri);
        log.println(sb.toString(), loglevel, 32);
      }
      client.eventReferRejected(this, referrc.srid, rescode, content);
    }
  }


  public void eventSubStateUpdate(SubscribeRecord subrc, Content content) {
    if (subrc instanceof ReferRecord) {
      ReferRecord referrc = (ReferRecord) subrc;
      eventReferredStatUpdate(referrc, content);
    } else {
      super.eventSubStateUpdate(subrc, content);
    }
  }
  public void eventReferredStatUpdate(ReferRecord referrc, Content content) {
    // The response code is read only from a body whose content code equals the hash of
    // "message/sipfrag"; otherwise it stays -1.
    int rescode = -1;
    if (content != null
        && content.getContentCode() == "message/sipfrag".hashCode()) {
      rescode = ((Sipfrag) content).getResponseCode();
    }
    // A final code of 200 or more closes the refer: the close event fires first, then the record
    // is removed whether or not the frame is running.
    if (rescode >= 200) {
      eventReferredStatClose(referrc, content);
      removeSubscribe(referrc);
      return;
    }
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferredStatUpdate: srid=")
          .append(referrc.srid)
          .append(" uri=")
          .append(referrc.uri);
        sb.append(" rescode=").append(rescode);
        log.println(sb.toString(),
            loglevel, 32);
      }
      client.eventReferredStatUpdate(this, referrc.srid, content, rescode);
    }
  }

  public void eventSubStateTerminate(SubscribeRecord subrc, Content content) {
    if (subrc instanceof ReferRecord) {
      ReferRecord referrc = (ReferRecord) subrc;
      eventReferredStatClose(referrc, content);
    } else {
      super.eventSubStateTerminate(subrc, content);
    }
  }
  public void eventReferredStatClose(ReferRecord referrc, Content content) {
    if (isRunning()) {
      // As in eventReferredStatUpdate, the code is -1 unless the body is a sipfrag.
      int rescode = -1;
      if (content != null
          && content.getContentCode() == "message/sipfrag".hashCode()) {
        rescode = ((Sipfrag) content).getResponseCode();
      }
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferredStatClose: srid=")
          .append(referrc.srid)
          .append(" uri=")
          .append(referrc.uri);
        sb.append(" rescode=").append(rescode);
        log.println(sb.toString(), loglevel, 32);
      }
      client.eventReferredStatClose(this, referrc.srid, content, rescode);
    }
  }

  /**
   * Notifies the event of a received REFER request
   */
  public boolean eventReferRequired(ReferRecord referrc) {
    // Returns false when the frame is not running, so procREFER rejects the REFER.
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferRequired: srid=")
          .append(referrc.srid);
        if (referrc.method != null) {
          sb.append(" method=").append(referrc.method);
        }
        sb.append(" uri=").append(referrc.uri);
        log.println(sb.toString(),
            loglevel, 32);
      }
      return client.eventReferRequired(this, referrc.srid,
          referrc.method, referrc.uri, referrc.header, referrc.param);
    }
    return false;
  }

  public void eventReferEstablishing(ReferRecord referrc, Content content) {
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferEstablishing: srid=")
          .append(referrc.srid)
          .append(" uri=").append(referrc.uri);
        log.println(sb.toString(),
            loglevel, 32);
      }
      client.eventReferEstablishing(this, referrc.srid,
          referrc.method, referrc.uri, referrc.header, referrc.param,
          content);
    }
  }

  /**
   * Notifies the event that REFER requests are established.
   *
   * @param content Additional contents of the accepting response packet
   */
  public void eventReferEstablished(ReferRecord referrc, Content content) {
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferEstablished: srid=")
          .append(referrc.srid)
          .append(" uri=").append(referrc.uri);
        log.println(sb.toString(),
            loglevel, 32);
      }
      client.eventReferEstablished(this, referrc.srid, content);
    }
  }

  /**
   * Notifies the event that REFER requests are disconnected.
   */
  public void eventReferCancelled(ReferRecord referrc) {
    if (isRunning()) {
      if (loglevel.Require(32)) {
        StringBuilder sb = new StringBuilder();
        sb.append(strLogPrefix);
        sb.append("ReferCanceled: srid=")
          .append(referrc.srid)
          .append(" uri=").append(referrc.uri);
        log.println(sb.toString(),
            loglevel, 32);
      }
      client.eventReferCancelled(this, referrc.srid);
    }
    // The auto-cancel step runs even when the frame is not running. It disconnects the handler in
    // hRefer, if any, and logs any exception.
    if (bReferAutoCancel) {
      try {
        if (referrc.hRefer != null) ((HandlerPlugin) referrc.hRefer).doDisconnect();
      } catch (Exception e) {
        log.println(e);
        log.println();
      }
    }
  }
}
