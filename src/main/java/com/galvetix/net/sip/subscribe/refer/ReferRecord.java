/*
 * Specialises the subscription record for the REFER event package and adds the target URI, method,
 * URI parameters and headers of the referral. Outbound constructors set the handle, event and
 * target directly, and one of them appends a URL-encoded Replaces header. For an inbound REFER,
 * parsePacket sets the event and id, reads Refer-To through parseReferTo, and then lets the base
 * class fill in the dialog and the other headers.
 */
package com.galvetix.net.sip.subscribe.refer;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.subscribe.SubscribeRecord;

import java.net.URLEncoder;

public class ReferRecord extends SubscribeRecord {
    
    /**
     * Also used as the event value, and by ReferRecordTable to count refer records.
     */
    public static final String EVENT_PACKAGE_NAME = "refer";

    public String uri           = null;
    public String method        = null;
    /**
     * When set from Refer-To, the value starts with ';'.
     */
    public String param         = null; // parameters for the method
    public String header        = null; // headers for the method

    public int rescode          = 0;

    // session handle
    public SIPsession hRefer    = null;

    public ReferRecord() {
        super();
        init();
        event = "refer";
    }

    // for outbound REFER
    public ReferRecord(Object hRequester, String uri, String method) {
        super();
        init();

        this.hRequester     = hRequester;
        this.event          = EVENT_PACKAGE_NAME;
        // Progress of a referral is reported as message/sipfrag bodies.
        this.contentTypeAccept = "message/sipfrag";

        this.uri            = uri;
        this.method         = method;
    }

    // for outbound REFER with Replaces
    public ReferRecord(
        Object hRequester, String uri, String replaces, String method)
    {
        super();
        init();

        this.hRequester     = hRequester;
        this.event          = EVENT_PACKAGE_NAME;
        this.contentTypeAccept = "message/sipfrag";
        
        this.method         = method;
        if (replaces != null) {
            // For example, uri "sip:a@h" with replaces "x@y;to-tag=1" gives
            // "sip:a@h?Replaces=x%40y%3Bto-tag%3D1".
            StringBuilder uriBuf = new StringBuilder();
            uriBuf.append(uri);
            uriBuf.append("?Replaces=");
            try {
                uriBuf.append(URLEncoder.encode(replaces, "UTF-8"));
            }
            catch (Exception ex) {
                // If encoding fails, the Replaces value is appended unencoded.
                uriBuf.append(replaces);
            }
            this.uri = uriBuf.toString();
        }
        else {
            this.uri        = uri;
        }
    }

    // for REFER from the peer
    public ReferRecord(Object hRequester, SIPpacket ppacket)
    {
        super();
        init();

        this.hRequester = hRequester;

        parsePacket(ppacket);
    }

    @Override
    public void parsePacket(SIPpacket ppacket)
    {
        if (ppacket.sign == SIPpacket.SIGN_REQUEST &&
            ppacket.hashrequest == SIPheader.REQ_REFER) {
            
            // REFER from the peer
            event           = EVENT_PACKAGE_NAME;

            // id is the CSeq number of the REFER
            id              = Long.toString(ppacket.seqnum);

            // Runs before super.parsePacket, so an Event header in the request can still override
            // event and id, and an Accept header can override this content type.
            contentTypeAccept = "message/sipfrag";

            parseReferTo(ppacket.header.get("Refer-To", "refer-to"));
        }

        super.parsePacket(ppacket);
    }

    public void parseReferTo(String address)
    {
        if (address != null) {

            int posLT = address.indexOf('<');
            // The search for '>' starts after '<', and the brackets are stripped only when '<' was
            // found.
            int posGT = address.indexOf('>', posLT + 1);

            if (posLT >= 0 && posGT > 0) {
                // name-addr
                address = address.substring(posLT + 1, posGT);
            }

            this.param = SIPprotocol.getHeaderParam(address);
            if (this.param != null) {
                // The leading ';' gives the first parameter the same form as the rest before
                // getParam looks up "method".
                this.param = ';' + this.param;
            }
            
            this.method = SIPprotocol.getParam(this.param, "method");

            int posH = address.indexOf('?');
            if (posH > 0) {
                // headers part of the URI
                this.header = address.substring(posH + 1);
                // The header part is cut at the first ';', so "sip:b@h?Replaces=x;y" gives header
                // "Replaces=x"; a '?' at index 0 is ignored.
                int posSemi = this.header.indexOf(';');
                if (posSemi > 0) {
                    this.header = this.header.substring(0, posSemi);
                }
            }

            // Any address containing "sip:" is treated as a SIP URI, and method defaults to
            // INVITE; any other address is kept whole as the uri, and method stays whatever the
            // parameters gave, which may be null.
            if (address.indexOf("sip:") >= 0) {
                this.uri = SIPprotocol.getUri(address);
                if (this.method == null) {
                    this.method = "INVITE";
                }
            }
            else {
                this.uri = address; // URL
            }

        }
    }
}
