package com.galvetix.net.radius;

import com.galvetix.net.AddrPort;

/**
 * Holds the values for one RADIUS Accounting-Request, which AcctRequest reads. Fields are public
 * and unchecked. uriCaller, uriCalled and callid are sent unconditionally, so they must be set
 * before the request runs.
 */
public class AcctParam {

    // Acct-Status-Type attribute values
    public static final int ACCT_STAT_START   	 = 1;
    public static final int ACCT_STAT_STOP    	 = 2;
    /**
     * AcctRequest only accepts START and STOP. Any other status type makes it throw "Status-type
     * is invalid", and no packet is sent.
     */
    public static final int ACCT_STAT_INTERIM_UPDTAE = 3;
    public static final int ACCT_STAT_ACCOUNTING_ON  = 7;
    public static final int ACCT_STAT_ACCOUNTING_OFF = 8;

    // Acct-Terminate-Cause attribute values
    public static final int ACCT_TERM_CAUSE_USER_REQUEST   = 1;
    public static final int ACCT_TERM_CAUSE_LOST_CARRIER   = 2;
    public static final int ACCT_TERM_CAUSE_LOST_SERVICE   = 3;
    public static final int ACCT_TERM_CAUSE_IDLE_TIMEOUT   = 4;
    public static final int ACCT_TERM_CAUSE_SESSION_TIMEOUT= 5;
    public static final int ACCT_TERM_CAUSE_ADMIN_RESET    = 6;
    public static final int ACCT_TERM_CAUSE_ADMIN_REBOOT   = 7;
    public static final int ACCT_TERM_CAUSE_PORT_ERROR     = 8;
    public static final int ACCT_TERM_CAUSE_NAS_ERROR      = 9;
    public static final int ACCT_TERM_CAUSE_NAS_REQUEST    = 10;
    public static final int ACCT_TERM_CAUSE_NAS_REBOOT     = 11;
    public static final int ACCT_TERM_CAUSE_SERVICE_UNAVAILABLE = 15;
    public static final int ACCT_TERM_CAUSE_USER_ERROR     = 17;
    public static final int ACCT_TERM_CAUSE_HOST_REQUEST   = 18;

    // sip-method attribute value
    public static final int SIP_METHOD_INVITE      = 0;
    public static final int SIP_METHOD_BYE         = 1;
    public static final int SIP_METHOD_REGISTER    = 2;
    public static final int SIP_METHOD_CANCEL      = 3;
    public static final int SIP_METHOD_OPTIONS     = 4;
    public static final int SIP_METHOD_ACK         = 5;
    public static final int SIP_METHOD_SUBSCRIBE   = 6;
    public static final int SIP_METHOD_NOTIFY      = 7;

    /**
     * The default 0 is neither START nor STOP, so it must be set before sending.
     */
    public int typeStat = 0;           // Acct-Status-Type attribute of Accounting Request

    // -----------------------------------------------------------
    // Notes about username/uri
    //   Two settings are kept separately. Accounting-Username uses the
    //   caller username. Uri-Caller has the caller's uri without port number
    //   or URL Parameters. Uri-Called has the callee's uri, which the RADIUS
    //   back-end may use as a routing key. As well, VSA h323-remote-address
    //   can be another routing key like SRC-IP address for RADIUS server.
    // -----------------------------------------------------------

    public String nameUser = null;     // caller username not containing ":3000" or "sip:"
    /**
     * Sent as Calling-Station-ID in every request, so it must not be null.
     */
    public String uriCaller = null;    // caller URI not containing ":3000" or URL Parameters
    public String uriCalled = null;    // called URI not containing ":3000" or URL Parameters
    public String urlReqIncoming= null; // Request-URI of incoming Request, including any parameters
    public String urlReqOutgoing= null; // Request-URI of outgoing Request, including any parameters
    public String numSrcIn = null;     // the caller phone-number from R-URI+From or Authorization
    public String numSrcOut= null;     // the caller phone-number in R-URI+From changed by proxy
    public String numDstIn = null;     // the called phone-number in R-URI+From or Authorization
    public String numDstOut= null;     // the called phone-number in R-URI+From changed by proxy
    public AddrPort apSrc = null;      // incoming source IP-address and port
    public AddrPort apDst = null;      // outging destination IP-address and port (unknown if null)
    public long timeSessionStart = 0;  // session start time, as defined by call-id
    public long timeTalkStart = 0;     // talk start time. same as session start time if ringing=0.
    /**
     * For STOP this is the Event-Timestamp, sent in whole seconds (value / 1000).
     */
    public long timeTalkEnd = 0;       // talk end time. talk-start time if Acct-Stat=START
    /**
     * Read only for STOP. A value of 0 or less sends an Acct-Session-Time of 0.
     */
    public long lenSession = 0;        // call-duration in milliseconds (ringing+talk)
    /**
     * 0 sends a fixed PDD attribute, a positive value sends "pdd-time=sec.tenths", and any
     * negative value sends nothing.
     */
    public long lenPdd = -1;           // Post Dial Delay in milliseconds, -1 if unknown.
    // SIP method name, as defined by CSeq method.
    public String nameMethod = null;
    /**
     * Only the low byte is sent as SIP Method, so -1 goes out as 0xFF.
     */
    public int idMethod = -1;            // one of SIP_METHOD_*, -1 if not defined
    public int codeResponse = 0;         // SIP response code of the call, 0 if none.

    public String callid = null;         // SIP Call ID, which will be seen for incoming leg
    public String callidOriginal = null; // SIP Call ID, which was created for originating outgoing call
    /**
     * Sent as decimal text, and only when greater than 0.
     */
    public long cseq = 0;                // CSeq of the original request (SIP sequence)
    public String tagTo = null;          // tag of To header (callee's tag)
    public String tagFrom = null;        // tag of From header (caller's tag)
    /**
     * Sent only on STOP and only when non-zero. Only the low byte is kept.
     */
    public int causeTerminate = 0;       // one of ACCT_TERM_CAUSE_*, 0 if not specified.

}
