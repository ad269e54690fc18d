/*
 * Keeps the state of one SIP event subscription, which can be built from explicit values or filled
 * from a SIP packet. parsePacket reads the From/To, Expires, Event, Accept and Subscription-State
 * headers into public fields, converting second counts to milliseconds. The refresh methods and
 * getRemaindTime turn the stored expiry into an absolute deadline and report the seconds left.
 * Each instance gets a numeric srid from a static counter, and SubscribeTable uses that srid as
 * the record's key.
 */
package com.galvetix.net.sip.subscribe;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;

public class SubscribeRecord
{
    /**
     * Shared by all instances and only read or changed inside init under the class lock, so
     * successive records get srid 1, 2, 3 and so on.
     */
    static int sridLast = 0;

    public static final long DEFAULT_EXPIRES    = 60000; // msec

    // key of SubscribeRecord in SubscribeTable
    public int srid             = 1;

    public boolean bSubscriber      = true;
    
    // Event Package Name
    public String event         = null;             // event

    public String id            = null;             // id

    public String contentTypeAccept = null;         // content-type

    // SIP Dialog state
    public long seqRequest      = 0;
    public long seqNotify       = 0;

    /**
     * Lifetime in milliseconds; -1 means it has not been set, and getRemaindTime treats any value
     * of 0 or less as no time left.
     */
    public long expires         = -1;
    /**
     * Only the value constructor sets this, to the caller's original request.
     */
    public long expiresRequest  = - 1; // requested Expires
    /**
     * Absolute wall-clock deadline in milliseconds, computed as expires plus currentTimeMillis; it
     * stays 0 until a refresh or a positive constructor expiry.
     */
    public long timeExpired     = 0;
    /**
     * Milliseconds taken from the Subscription-State retry-after parameter; it is reset to 0 when
     * a non-terminated state omits it.
     */
    public long retryafter      = 0;

    public boolean bFetch       = false;

    // For Subscription-State header of NOTIFY
    public String substate      = "pending";        // active, pending, terminated
    /**
     * Filled only when the Subscription-State value is terminated and carries parameters.
     */
    public String reason        = null;
    
    // SIP dialog
    public String requesterUri      = null;
    public String requesterTag      = null;
    public String targetUri         = null;
    public String targetTag         = null;

    // handle of subscriber
    public Object hRequester = null;

    public int cntRequest = 0;
    public boolean bEstablished = false;

    protected void init()
    {
        // sridLast is static, so the lock is on the class rather than on this instance; without
        // it, two threads creating records could read the same counter value and share an srid.
        synchronized (SubscribeRecord.class) {
            sridLast ++;
            srid = sridLast;
        }
    }

    public SubscribeRecord()
    {
        init();
    }

    public SubscribeRecord(
        Object hRequester,
        String event, String id, String contentTypeAccept,
        long expires)
    {
        init();

        this.hRequester = hRequester;

        this.event = event;
        this.id = id;
        this.contentTypeAccept = contentTypeAccept;

        this.expires = expires;
        this.expiresRequest = expires;
        // An expiry of zero or below leaves timeExpired at 0, so getRemaindTime reports 0 for such
        // a record.
        if (this.expires > 0) {
            this.timeExpired = this.expires + System.currentTimeMillis();
        }
    }

    public SubscribeRecord(Object hRequester, SIPpacket ppacket)
    {
        init();

        this.hRequester = hRequester;

        parsePacket(ppacket);
    }

    public void parsePacket(SIPpacket ppacket)
    {
        String remoteFromHeader;
        String remoteToHeader;

        // get From/To header of SIP request or response
        if (ppacket.hashrequest == SIPheader.REQ_NOTIFY) {
            // SIP NOTIFY from Notifier
            this.seqNotify = ppacket.seqnum;
            // A NOTIFY is sent by the notifier, so its To header names the subscribing side; the
            // swap keeps requester and target meaning the same roles as for a SUBSCRIBE.
            remoteFromHeader = ppacket.header.get("To", "to");
            remoteToHeader =
                ppacket.header.get("From", "from");
        }
        else {
            // SIP request or response
            this.seqRequest = ppacket.seqnum;
            remoteFromHeader = ppacket.header.get("From", "from");
            remoteToHeader = ppacket.header.get("To", "to");
        }

        // SIP dialog
        this.requesterUri = SIPprotocol.getUri(remoteFromHeader);
        this.requesterTag = SIPprotocol.getParam(remoteFromHeader, "tag"); // maybe null
        this.targetUri = SIPprotocol.getUri(remoteToHeader);
        this.targetTag = SIPprotocol.getParam(remoteToHeader, "tag"); // maybe null

        // Expires:
        String expireHeader = ppacket.header.get("Expires", "expires");
        if (expireHeader != null) {
            // Expires is given in seconds, so "3600" becomes 3600000 ms; a non-numeric value makes
            // parseLong throw NumberFormatException.
            this.expires = Long.parseLong(expireHeader) * 1000;
            if (this.expires == 0) {
                // Expires 0 marks a one-time fetch rather than a lasting subscription.
                this.bFetch = true;
            }
        }

        // Event: header for SUBSCRIBE or responses of SUBSCRIBE
        if (ppacket.sign == SIPpacket.SIGN_REQUEST) {
            // Only requests are read here, so a response keeps the event and id already stored.
            String event = ppacket.header.get("Event", "event");
            if (event != null) {
                int pos = event.indexOf(';');
                // For "presence;id=7", event becomes "presence" and id comes from getParam; with
                // no ';' the whole value is stored, and with a leading ';' (pos 0) the whole value
                // is also stored and id is left unchanged.
                if (pos > 0) {
                    this.event = event.substring(0, pos).trim();
                    this.id = SIPprotocol.getParam(event, "id");
                }
                else {
                    this.event = event;
                }
            }
        }

        // Accept: header
        String sAccecpt = ppacket.header.get("Accept", "accept");
        // A missing Accept header keeps any earlier value, such as one set by a constructor.
        if (sAccecpt != null) {
            this.contentTypeAccept = sAccecpt;
        }

        // Subscription-State: header for NOTIFY
        if (ppacket.hashrequest == SIPheader.REQ_NOTIFY && ppacket.sign == SIPpacket.SIGN_REQUEST) {
            String substate = ppacket.header.get("Subscription-State", "subscription-state");
            if (substate != null) {
                int pos = substate.indexOf(';');
                // For "active;expires=600;retry-after=30" this gives substate "active", expires
                // 600000 and retryafter 30000; "terminated;reason=timeout" sets only the reason
                // and leaves expires unchanged.
                if (pos > 0) {
                    // active/pending/terminated
                    this.substate = substate.substring(0, pos).trim();
                    if (this.substate.equals("terminated")) {
                        this.reason = SIPprotocol.getParam(substate, "reason");
                    }
                    else {
                        // expires
                        String expires = SIPprotocol.getParam(substate, "expires");
                        if (expires != null) {
                            this.expires = Long.parseLong(expires) * 1000;
                        }

                        // retry-after
                        String retryafter = SIPprotocol.getParam(substate, "retry-after");
                        if (retryafter != null) {
                            this.retryafter = Long.parseLong(retryafter) * 1000;
                        }
                        else {
                            this.retryafter = 0;
                        }
                    }
                }
                else {
                    // value without parameters
                    this.substate = substate;
                }
            }
        }
    }

    public void refresh()
    {
        // Restarts the lifetime from now, using the current expires.
        this.timeExpired = this.expires + System.currentTimeMillis();
    }
    
    public void refresh(long expires)
    {
        // -1 means "keep the current lifetime" and only restarts the deadline.
        if (expires != -1)
            this.expires = expires;
        
        this.timeExpired = this.expires + System.currentTimeMillis();
    }

    public void refresh(SubscribeRecord inserted)
    {
        // Adopts the lifetime of a newly received record for the same subscription.
        refresh(inserted.expires);
    }

    public long getRemaindTime()
    {
        // Returns whole seconds, truncated: 59999 ms left gives 59, and a deadline already passed
        // gives 0.
        if (this.expires > 0) {
            long timeRemain = this.timeExpired - System.currentTimeMillis();
            if (timeRemain > 0) {
                return timeRemain / 1000;
            }
        }
        return 0;
    }

    /**
     * Always answers a new subscription with 202.
     */
    public int getSubscribeInitResponseCode()
    {
        // 202 Accepted
        return 202;
    }

    public Content getSubscribeResponseContent()
    {
        // By default a SUBSCRIBE response carries no body.
        return null;
    }
}
