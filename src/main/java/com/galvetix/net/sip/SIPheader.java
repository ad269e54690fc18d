/*
 * Holds the SIP vocabulary as static constants: request method names with int codes derived from
 * them, header field names in their usual and lowercase spellings, option tags, header parameter
 * names and numeric status codes. The only behaviour turns a numeric status code into a full
 * status line. A static map is filled once during class initialization, and getResponsePhrase
 * reads it, building an "Unknown" line for any code the map lacks. No instance state exists, and
 * the map is complete before any lookup can run because the JVM finishes the static block before
 * the class can be used.
 */
package com.galvetix.net.sip;

import java.util.HashMap;

/**
 * Every member is static, so an instance carries no state; callers reference the constants and
 * getResponsePhrase through the class name.
 */
public class SIPheader {

    // Methods Type
    /** Methods::INVITE */
    public static final String _INVITE = "INVITE";
    /** Methods::ACK */
    public static final String _ACK = "ACK";
    /** Methods::BYE */
    public static final String _BYE = "BYE";
    /** Methods::CANCEL */
    public static final String _CANCEL = "CANCEL";
    /** Methods::REFER */
    public static final String _REFER = "REFER";
    /** Methods::NOTIFY */
    public static final String _NOTIFY = "NOTIFY";
    /** Methods::INFO */
    public static final String _INFO = "INFO";
    /** Methods::OPTIONS */
    public static final String _OPTIONS = "OPTIONS";
    /** Methods::UPDATE */
    public static final String _UPDATE = "UPDATE";
    /** Methods::REGISTER */
    public static final String _REGISTER = "REGISTER";
    /** Methods::SUBSCRIBE */
    public static final String _SUBSCRIBE = "SUBSCRIBE";
    /** Methods::MESSAGE */
    public static final String _MESSAGE = "MESSAGE";
    /** Methods::PUBLISH */
    public static final String _PUBLISH = "PUBLISH";
    /** Methods::PRACK */
    public static final String _PRACK = "PRACK";
    /** Methods::MANAGEMENT */
    public static final String _MANAGEMENT = "MANAGEMENT";
    /** Methods::MACK */
    public static final String _MACK = "MACK";
    /** Methods::MIDCTRL */
    public static final String _MIDCTRL = "MIDCTRL";

    /**
     * Each REQ_ value is the String.hashCode of the matching method name. That hash is fixed by
     * the Java platform, so the same name gives the same int on every JVM. The call makes these
     * fields non-constant expressions, so they cannot be switch case labels and must be compared
     * with == or an if chain. They are computed during class initialization in textual order,
     * after the literal strings they read.
     */
    public static final int REQ_INVITE	= _INVITE.hashCode();
    /**
     * A worked hash: "ACK" is 65*31*31 + 67*31 + 75 = 62465 + 2077 + 75 = 64617.
     */
    public static final int REQ_ACK		= _ACK.hashCode();
    /**
     * "BYE" gives 66*961 + 89*31 + 69 = 63426 + 2759 + 69 = 66254. The hash is case-sensitive, so
     * "bye".hashCode() is a different int and will not match this field.
     */
    public static final int REQ_BYE		= _BYE.hashCode();
    public static final int REQ_CANCEL	= _CANCEL.hashCode();
    public static final int REQ_REFER	= _REFER.hashCode();
    public static final int REQ_NOTIFY	= _NOTIFY.hashCode();
    public static final int REQ_INFO	= _INFO.hashCode();
    public static final int REQ_OPTIONS	= _OPTIONS.hashCode();
    public static final int REQ_UPDATE	= _UPDATE.hashCode();
    /**
     * A method token from a parsed message matches only if it is spelled exactly "REGISTER". Any
     * other case or stray whitespace changes the hash.
     */
    public static final int REQ_REGISTER= _REGISTER.hashCode();
    public static final int REQ_SUBSCRIBE= _SUBSCRIBE.hashCode();
    public static final int REQ_MESSAGE	= _MESSAGE.hashCode();
    public static final int REQ_PUBLISH	= _PUBLISH.hashCode();
    public static final int REQ_PRACK	= _PRACK.hashCode();
    /**
     * The hash is computed with int arithmetic that wraps on overflow, so longer names such as
     * this one can give any int, including a negative one. Code should not assume these values are
     * positive or ordered.
     */
    public static final int REQ_MANAGEMENT = _MANAGEMENT.hashCode();
    public static final int REQ_MACK	= _MACK.hashCode();
    /**
     * Two different strings can share a hashCode, and then their REQ_ values would compare equal.
     * When adding a method here, check that its value differs from every REQ_ value above.
     */
    public static final int REQ_MIDCTRL	= _MIDCTRL.hashCode();

    /** Header:Accept */
    public static final String HEADER_ACCEPT = "Accept";
    /** Header:Accept-Encoding */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    /** Header:Accept-Language */
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    /** Header:Alert-Info */
    public static final String HEADER_ALERT_INFO = "Alert-Info";
    /** Header:Allow */
    public static final String HEADER_ALLOW = "Allow";
    /** Header:Allow-Events */
    public static final String HEADER_ALLOW_EVENTS = "Allow-Events";
    /** Header:Authentication-Info */
    public static final String HEADER_AUTHENTICATION_INFO = "Authentication-Info";
    /** Header:Authorization */
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /** Header:Call-Info */
    public static final String HEADER_CALL_INFO = "Call-Info";
    /** Header:Call-ID */
    public static final String HEADER_CALL_ID = "Call-ID";
    /** Header:Cisco-Guid */
    public static final String HEADER_CISCO_GUID = "Cisco-Guid";
    /** Header:Contact */
    public static final String HEADER_CONTACT = "Contact";
    /** Header:Content-Disposition */
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    /** Header:Content-Encoding */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    /** Header:Content-Language */
    public static final String HEADER_CONTENT_LANGUAGE = "Content-Language";
    /** Header:Content-Length */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    /** Header:Content-Type */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /** Header:CSeq */
    public static final String HEADER_CSEQ = "CSeq";
    /** Header:Date */
    public static final String HEADER_DATE = "Date";
    /** Header:Diversion */
    public static final String HEADER_DIVERSION = "Diversion";
    /** Header:Encryption */
    public static final String HEADER_ENTYPTION = "Encryption";
    /** Header:Error-Info */
    public static final String HEADER_ERROR_INFO = "Error-Info";
    /** Header:Event */
    public static final String HEADER_EVENT = "Event";
    /** Header:Expires */
    public static final String HEADER_EXPIRES = "Expires";
    /** Header:Extension-Header */
    public static final String HEADER_EXTENSION_HEADER = "Extension-Header";
    /** Header:From */
    public static final String HEADER_FROM = "From";
    /** Header:In-Reply-To */
    public static final String HEADER_IN_REPLY_TO = "In-Reply-To";
    /** Header:Max-Forwards */
    public static final String HEADER_MAX_FORWARDS = "Max-Forwards";
    /** Header:Mime-Version */
    public static final String HEADER_MIME_VERSION = "Mime-Version";
    /** Header:Min-Expires */
    public static final String HEADER_MIN_EXPIRES = "Min-Expires";
    /** Header:Min-SE */
    public static final String HEADER_MIN_SE = "Min-SE";
    /** Header:Organization */
    public static final String HEADER_ORGANIZATION = "Organization";
    /** Header:P-Asserted-Identity */
    public static final String HEADER_P_ASSERTED_IDENTITY = "P-Asserted-Identity";
    /** Header:P-Associated-URI */
    public static final String HEADER_P_ASSOCIATED_URI = "P-Associated-URI";
    /** Header:P-Behind-NAT */
    public static final String HEADER_P_BEHIND_NAT = "P-Behind-NAT";
    /** Header:P-hint */
    public static final String HEADER_P_HINT = "P-hint";
    /** Header:P-N-UAType */
    public static final String HEADER_P_N_UATYPE = "P-N-UAType";
    /** Header:P-NAT-Check */
    public static final String HEADER_P_NAT_CHECK = "P-NAT-Check";
    /** Header:P-RTP-Proxy */
    public static final String HEADER_P_RTP_PROXY = "P-RTP-Proxy";
    /** Header:RAck */
    public static final String HEADER_RACK = "RAck";
    /** Header:Param */
    public static final String HEADER_PARAM = "Param";
    /** Header:Path */
    public static final String HEADER_PATH = "Path";
    /** Header:Proxy-Authenticate */
    public static final String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";
    /** Header:Proxy-Authorization */
    public static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";
    /** Header:Proxy-Require */
    public static final String HEADER_PROXY_REQUIRE = "Proxy-Require";
    /** Header:Record-Route */
    public static final String HEADER_RECORD_ROUTE = "Record-Route";
    /** Header:Refer-To */
    public static final String HEADER_REFER_TO = "Refer-To";
    /** Header:Referred-By */
    public static final String HEADER_REFERRED_BY = "Referred-By";
    /** Header:Remote-Party-ID */
    public static final String HEADER_REMOTE_PARTY_ID = "Remote-Party-ID";
    /** Header:Reply-To */
    public static final String HEADER_REPLY_TO = "Reply-To";
    /** Header:Require */
    public static final String HEADER_REQUIRE = "Require";
    /** Header:Retry-After */
    public static final String HEADER_RETRY_AFTER = "Retry-After";
    /** Header:Route */
    public static final String HEADER_ROUTE = "Route";
    /** Header:RSeq */
    public static final String HEADER_RSEQ = "RSeq";
    /** Header:Reason */
    public static final String HEADER_REASON = "Reason";
    /** Header:Session-Expires */
    public static final String HEADER_SESSION_EXPIRES = "Session-Expires";
    /** Header:Server */
    public static final String HEADER_SERVER = "Server";
    /** Header:Service-Route */
    public static final String HEADER_SERVICE_ROUTE = "Service-Route";
    /** Header:Speers */
    public static final String HEADER_SPEERS = "Speers";
    /** Header:Subject */
    public static final String HEADER_SUBJECT = "Subject";
    /** Header:Subscription-State */
    public static final String HEADER_SUBSCRIPTION_STATE = "Subscription-State";
    /** Header:Supported */
    public static final String HEADER_SUPPORTED = "Supported";
    /** Header:Timestamp */
    public static final String HEADER_TIMESTAMP = "Timestamp";
    /** Header:To */
    public static final String HEADER_TO = "To";
    /** Header:Unsupported */
    public static final String HEADER_UNSUPPORTED = "Unsupported";
    /** Header:User-Agent */
    public static final String HEADER_USER_AGENT = "User-Agent";
    /** Header:Via */
    public static final String HEADER_VIA = "Via";
    /** Header:Warning */
    public static final String HEADER_WARNING = "Warning";
    /** Header:WWW-Authenticate */
    public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    /** Header:Command */
    public static final String HEADER_COMMAND = "Command";
    /** Header:Priority */
    public static final String HEADER_PRIORITY = "Priority";
    /** Header:Abandon-Timer */
    public static final String HEADER_ABANDON_TIMER = "Abandon-Timer";
    /** Header:X-Destination */
    public static final String HEADER_X_DESTINATION = "X-Destination";
    /** Header:X-Mirroring */
    public static final String HEADER_X_MIRRORING = "X-Mirroring";
    /** Header:X-Replace-Contact */
    public static final String HEADER_X_REPLACE_CONTACT = "X-Replace-Contact";
    /** Header:X-Keycode */
    public static final String HEADER_X_KEYCODE = "X-Keycode";
    /** Header:X-Remote */
    public static final String HEADER_X_REMOTE = "X-Remote";
    /** Header:X-Trust-IP */
    public static final String HEADER_X_TRUST_IP = "X-Trust-IP";
    /** Header:X-SDP-C */
    public static final String HEADER_X_SDP_C = "X-SDP-C";

    // - header keys
    /** Header:accept:lowerCase */
    public static final String HEADERKEY_ACCEPT = "accept";
    /** Header:accept-encoding:lowerCase */
    public static final String HEADERKEY_ACCEPT_ENCODING = "accept-encoding";
    /** Header:accept-language:lowerCase */
    public static final String HEADERKEY_ACCEPT_LANGUAGE = "accept-language";
    /** Header:alert-info:lowerCase */
    public static final String HEADERKEY_ALERT_INFO = "alert-info";
    /** Header:allow:lowerCase */
    public static final String HEADERKEY_ALLOW = "allow";
    /** Header:allow-events:lowerCase */
    public static final String HEADERKEY_ALLOW_EVENTS = "allow-events";
    /** Header:authentication-info:lowerCase */
    public static final String HEADERKEY_AUTHENTICATION_INFO = "authentication-info";
    /** Header:authorization:lowerCase */
    public static final String HEADERKEY_AUTHORIZATION = "authorization";
    /** Header:call-info:lowerCase */
    public static final String HEADERKEY_CALL_INFO = "call-info";
    /** Header:call-id:lowerCase */
    public static final String HEADERKEY_CALL_ID = "call-id";
    /** Header:cisco-guid:lowerCase */
    public static final String HEADERKEY_CISCO_GUID = "cisco-guid";
    /** Header:contact:lowerCase */
    public static final String HEADERKEY_CONTACT = "contact";
    /** Header:content-disposition:lowerCase */
    public static final String HEADERKEY_CONTENT_DISPOSITION = "content-disposition";
    /** Header:content-encoding:lowerCase */
    public static final String HEADERKEY_CONTENT_ENCODING = "content-encoding";
    /** Header:content-language:lowerCase */
    public static final String HEADERKEY_CONTENT_LANGUAGE = "content-language";
    /** Header:content-length:lowerCase */
    public static final String HEADERKEY_CONTENT_LENGTH = "content-length";
    /** Header:content-type:lowerCase */
    public static final String HEADERKEY_CONTENT_TYPE = "content-type";
    /** Header:cseq:lowerCase */
    public static final String HEADERKEY_CSEQ = "cseq";
    /** Header:date:lowerCase */
    public static final String HEADERKEY_DATE = "date";
    /** Header:diversion:lowerCase */
    public static final String HEADERKEY_DIVERSION = "diversion";
    /** Header:encryption:lowerCase */
    public static final String HEADERKEY_ENTYPTION = "encryption";
    /** Header:error-info:lowerCase */
    public static final String HEADERKEY_ERROR_INFO = "error-info";
    /** Header:event:lowerCase */
    public static final String HEADERKEY_EVENT = "event";
    /** Header:expires:lowerCase */
    public static final String HEADERKEY_EXPIRES = "expires";
    /** Header:extension-header:lowerCase */
    public static final String HEADERKEY_EXTENSION_HEADER = "extension-header";
    /** Header:from:lowerCase */
    public static final String HEADERKEY_FROM = "from";
    /** Header:in-reply-to:lowerCase */
    public static final String HEADERKEY_IN_REPLY_TO = "in-reply-to";
    /** Header:max-forwards:lowerCase */
    public static final String HEADERKEY_MAX_FORWARDS = "max-forwards";
    /** Header:mime-version:lowerCase */
    public static final String HEADERKEY_MIME_VERSION = "mime-version";
    /** Header:min-expires:lowerCase */
    public static final String HEADERKEY_MIN_EXPIRES = "min-expires";
    /** Header:min-se:lowerCase */
    public static final String HEADERKEY_MIN_SE = "min-se";
    /** Header:organization:lowerCase */
    public static final String HEADERKEY_ORGANIZATION = "organization";
    /** Header:p-asserted-identity:lowerCase */
    public static final String HEADERKEY_P_ASSERTED_IDENTITY = "p-asserted-identity";
    /** Header:p-associated-uri:lowerCase */
    public static final String HEADERKEY_P_ASSOCIATED_URI = "p-associated-uri";
    /** Header:p-behind-nat:lowerCase */
    public static final String HEADERKEY_P_BEHIND_NAT = "p-behind-nat";
    /** Header:p-hint:lowerCase */
    public static final String HEADERKEY_P_HINT = "p-hint";
    /** Header:p-n-uatype:lowerCase */
    public static final String HEADERKEY_P_N_UATYPE = "p-n-uatype";
    /** Header:p-nat-check:lowerCase */
    public static final String HEADERKEY_P_NAT_CHECK = "p-nat-check";
    /** Header:p-rtp-proxy:lowerCase */
    public static final String HEADERKEY_P_RTP_PROXY = "p-rtp-proxy";
    /** Header:rack:lowerCase */
    public static final String HEADERKEY_RACK = "rack";
    /** Header:param:lowerCase */
    public static final String HEADERKEY_PARAM = "param";
    /** Header:path:lowerCase */
    public static final String HEADERKEY_PATH = "path";
    /** Header:proxy-authenticate:lowerCase */
    public static final String HEADERKEY_PROXY_AUTHENTICATE = "proxy-authenticate";
    /** Header:proxy-authorization:lowerCase */
    public static final String HEADERKEY_PROXY_AUTHORIZATION = "proxy-authorization";
    /** Header:proxy-require:lowerCase */
    public static final String HEADERKEY_PROXY_REQUIRE = "proxy-require";
    /** Header:record-route:lowerCase */
    public static final String HEADERKEY_RECORD_ROUTE = "record-route";
    /** Header:refer-to:lowerCase */
    public static final String HEADERKEY_REFER_TO = "refer-to";
    /** Header:referred-by:lowerCase */
    public static final String HEADERKEY_REFERRED_BY = "referred-by";
    /** Header:remote-party-id:lowerCase */
    public static final String HEADERKEY_REMOTE_PARTY_ID = "remote-party-id";
    /** Header:reply-to:lowerCase */
    public static final String HEADERKEY_REPLY_TO = "reply-to";
    /** Header:require:lowerCase */
    public static final String HEADERKEY_REQUIRE = "require";
    /** Header:retry-after:lowerCase */
    public static final String HEADERKEY_RETRY_AFTER = "retry-after";
    /** Header:route:lowerCase */
    public static final String HEADERKEY_ROUTE = "route";
    /** Header:rseq:lowerCase */
    public static final String HEADERKEY_RSEQ = "rseq";
    /** Header:reason:lowerCase */
    public static final String HEADERKEY_REASON = "reason";
    /** Header:session-expires:lowerCase */
    public static final String HEADERKEY_SESSION_EXPIRES = "session-expires";
    /** Header:server:lowerCase */
    public static final String HEADERKEY_SERVER = "server";
    /** Header:service-route:lowerCase */
    public static final String HEADERKEY_SERVICE_ROUTE = "service-route";
    /** Header:speers:lowerCase */
    public static final String HEADERKEY_SPEERS = "speers";
    /** Header:subject:lowerCase */
    public static final String HEADERKEY_SUBJECT = "subject";
    /** Header:subscription-state:lowerCase */
    public static final String HEADERKEY_SUBSCRIPTION_STATE = "subscription-state";
    /** Header:supported:lowerCase */
    public static final String HEADERKEY_SUPPORTED = "supported";
    /** Header:timestamp:lowerCase */
    public static final String HEADERKEY_TIMESTAMP = "timestamp";
    /** Header:to:lowerCase */
    public static final String HEADERKEY_TO = "to";
    /** Header:unsupported:lowerCase */
    public static final String HEADERKEY_UNSUPPORTED = "unsupported";
    /** Header:user-agent:lowerCase */
    public static final String HEADERKEY_USER_AGENT = "user-agent";
    /** Header:via:lowerCase */
    public static final String HEADERKEY_VIA = "via";
    /** Header:warning:lowerCase */
    public static final String HEADERKEY_WARNING = "warning";
    /** Header:www-authenticate:lowerCase */
    public static final String HEADERKEY_WWW_AUTHENTICATE = "www-authenticate";
    /** Header:command:lowerCase */
    public static final String HEADERKEY_COMMAND = "command";
    /** Header:priority:lowerCase */
    public static final String HEADERKEY_PRIORITY = "priority";
    /** Header:abandon-timer:lowerCase */
    public static final String HEADERKEY_ABANDON_TIMER = "abandon-timer";
    /** Header:x-destination:lowerCase */
    public static final String HEADERKEY_X_DESTINATION = "x-destination";
    /** Header:x-mirroring:lowerCase */
    public static final String HEADERKEY_X_MIRRORING = "x-mirroring";
    /** Header:x-replace-contact:lowerCase */
    public static final String HEADERKEY_X_REPLACE_CONTACT = "x-replace-contact";
    /** Header:x-keycode:lowerCase */
    public static final String HEADERKEY_X_KEYCODE = "x-keycode";
    /** Header:x-remote:lowerCase */
    public static final String HEADERKEY_X_REMOTE = "x-remote";
    /** Header:x-trust-ip:lowerCase */
    public static final String HEADERKEY_X_TRUST_IP = "x-trust-ip";
    /** Header:x-sdp-c:lowerCase */
    public static final String HEADERKEY_X_SDP_C = "x-sdp-c";
    
    // Extension	
	public static final String SUPPORTED_100REL = "100rel";
	/**
	 * Option tag as it would appear in a Supported or Require header value. It is kept apart from
	 * the header-name constants.
	 */
	public static final String SUPPORTED_TIMER = "timer";
    /**
     * Has the same string value as HEADERKEY_PATH. A comparison by value cannot tell the option
     * tag from the lowercase header name, so the surrounding context must decide which one is
     * meant.
     */
    public static final String SUPPORTED_PATH = "path";

    
    // Header Parameters
    public static final String PARAM_BRANCH = "branch";
    /**
     * Equal in value to HEADERKEY_EXPIRES. A parameter inside a header value and a whole header
     * share this spelling, so lookups must know whether they are scanning parameters or header
     * names.
     */
    public static final String PARAM_EXPIRES = "expires";
    public static final String PARAM_FTAG = "ftag";
    /**
     * In SIP route URIs this is a flag parameter usually written with no "=value" part. A parser
     * should accept it bare.
     */
    public static final String PARAM_LR = "lr";
    public static final String PARAM_HANDLING = "handling";
    /**
     * Two-letter parameter name, matched exactly as written.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_MADDR = "maddr";
    public static final String PARAM_METHOD = "method";
    public static final String PARAM_NPI = "npi";
    public static final String PARAM_PARTY = "party";
    /**
     * Parameter name used as given. Nothing in this class attaches behaviour to it.
     */
    public static final String PARAM_OTG = "otg";
    public static final String PARAM_PRIVACY = "privacy";
    public static final String PARAM_PHONE_CONTEXT = "phone-context";
    public static final String PARAM_PSTN_PARAMS = "pstn-params";
    /**
     * Contact preference parameter in SIP, whose value is a decimal between 0 and 1.
     */
    public static final String PARAM_Q = "q";
    /**
     * Same string as HEADERKEY_REASON, so the parameter and the header name coincide by value.
     */
    public static final String PARAM_REASON = "reason";
    /**
     * With rport below, this is a Via parameter that a receiving SIP element fills in with the
     * address and port it actually saw.
     */
    public static final String PARAM_RECEIVED = "received";
    public static final String PARAM_REFRESHER = "refresher";
    /**
     * Shares its spelling with HEADERKEY_RETRY_AFTER. Only the context of use separates the two.
     */
    public static final String PARAM_RETRY_AFTER = "retry-after";
    /**
     * In a SIP request this may appear with no value, asking the receiver to fill in the source
     * port in the response.
     */
    public static final String PARAM_RPORT = "rport";
    public static final String PARAM_SCREEN = "screen";
    public static final String PARAM_SCSID = "scsid";
    /**
     * SIP dialog identification parameter carried on From and To.
     */
    public static final String PARAM_TAG = "tag";
    public static final String PARAM_EPID = "epid";
    /**
     * URI and Via parameter naming the transport, such as udp or tcp in SIP.
     */
    public static final String PARAM_TRANSPORT = "transport";
    public static final String PARAM_TTL = "ttl";
    public static final String PARAM_USER = "user";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SRC = "src";
    public static final String PARAM_SENDER = "sender";
    public static final String PARAM_TIME = "time";
    /**
     * Two-letter parameter name, matched exactly as written.
     */
    public static final String PARAM_KC = "kc";

    // Status Codes Type
    // -- 1xx - Information
    /** 1xx:Informational */
    public static final int _1xx_Informational = 100;
    /** Status-Codes:100:Trying */
    public static final int _100_Trying = 100;
    /** Status-Codes:180:Ringing */
    public static final int _180_Ringing = 180;
    /** Status-Codes:181:Call Is Being Forwarded */
    public static final int _181_Call_is_Being_Forwarded = 181;
    /** Status-Codes:182:Queued */
    public static final int _182_Queued = 182;
    /** Status-Codes:183:Session Progress */
    public static final int _183_Session_Progress = 183;
    // -- 2xx - Successful
    /** 2xx:Successful */
    public static final int _2xx_Successful = 200;
    /** Status-Codes:200:OK */
    public static final int _200_OK = 200;
    /** Status-Codes:202:Accepted */
    public static final int _202_Accepted = 202;
    // -- 3xx - Redirection
    /** Status-Codes:3xx:Redirection */
    public static final int _3xx_Redirection = 300;
    /** Status-Codes:300:Multiple Choices */
    public static final int _300_Multiple_Choices = 300;
    /** Status-Codes:301:Moved Permanently */
    public static final int _301_Moved_Permanently = 301;
    /** Status-Codes:302:Moved Temporarily */
    public static final int _302_Moved_Temporarily = 302;
    /** Status-Codes:303:See Other */
    public static final int _303_See_Other = 303;
    /** Status-Codes:305:Use Proxy */
    public static final int _305_Use_Proxy = 305;
    /** Status-Codes:380:Alternative Service */
    public static final int _380_Alternative_Service = 380;
    // -- 4xx - Request Failure
    /** Status-Codes:4xx:Request Failure */
    public static final int _4xx_Request_Failure = 400;
    /** Status-Codes:400:Bad Request */
    public static final int _400_Bad_Request = 400;
    /** Status-Codes:401:Unauthorized */
    public static final int _401_Unauthorized = 401;
    /** Status-Codes:402:Payment Required */
    public static final int _402_Payment_Required = 402;
    /** Status-Codes:403:Forbidden */
    public static final int _403_Forbidden = 403;
    /** Status-Codes:404:Not Found */
    public static final int _404_Not_Found = 404;
    /** Status-Codes:405:Method Not Allowed */
    public static final int _405_Method_Not_Allowed = 405;
    /** Status-Codes:406:Not Acceptable */
    public static final int _406_Not_Acceptable = 406;
    /** Status-Codes:407:Proxy Authentication Required */
    public static final int _407_Proxy_Authentication_Required = 407;
    /** Status-Codes:408:Request Timeout */
    public static final int _408_Request_Timeout = 408;
    /** Status-Codes:409:Conflict */
    public static final int _409_Conflict = 409;
    /** Status-Codes:410:Gone */
    public static final int _410_Gone = 410;
    /** Status-Codes:411:Length Required */
    public static final int _411_Length_Required = 411;
    /** Status-Codes:413:Request Entity Too Large */
    public static final int _413_Request_Entity_Too_Large = 413;
    /** Status-Codes:414:Request-URI Too Long */
    public static final int _414_Request_URI_Too_Long = 414;
    /** Status-Codes:415:Unsupported Media Type */
    public static final int _415_Unsupported_Media_Type = 415;
    /** Status-Codes:416:Unsupported URI Scheme */
    public static final int _416_Unsupported_URI_Scheme = 416;
    /** Status-Codes:420:Bad Extension */
    public static final int _420_Bad_Extension = 420;
    /** Status-Codes:421:Extension Required */
    public static final int _421_Extension_Required = 421;
    /** Status-Codes:422:Session Interval Too Small */
    public static final int _422_Session_Interval_Too_Small = 422;
    /** Status-Codes:423:Interval Too Brief */
    public static final int _423_Interval_Too_Brief = 423;
    /** Status-Codes:480:Temporarily Unavailable */
    public static final int _480_Temporarily_Unavailable = 480;
    /** Status-Codes:481:Call Leg/Transaction Does Not Exist */
    public static final int _481_Call_Leg = 481;
    /** Status-Codes:482:Loop Detected */
    public static final int _482_Loop_Detected = 482;
    /** Status-Codes:483:Too Many Hops */
    public static final int _483_Too_Many_Hops = 483;
    /** Status-Codes:484:Address Incomplete */
    public static final int _484_Address_Incomplete = 484;
    /** Status-Codes:485:Ambiguous */
    public static final int _485_Ambiguous = 485;
    /** Status-Codes:486:Busy Here */
    public static final int _486_Busy_Here = 486;
    /** Status-Codes:487:Request Terminated */
    public static final int _487_Request_Terminated = 487;
    /** Status-Codes:487:Request Cancelled (alias of 487) */
    public static final int _487_Request_Cancelled = 487;
    /** Status-Codes:488:Not Acceptable Here */
    public static final int _488_Not_Acceptable_Here = 488;
    /** Status-Codes:489:Bad Event */
    public static final int _489_Bad_Event = 489;
    /** Status-Codes:491:Request Pending */
    public static final int _491_Request_Pending = 491;
    /** Status-Codes:493:Undecipherable */
    public static final int _493_Undecipherable = 493;
    // -- 5xx - Server Failure
    /** Status-Codes:5xx:Server Failure */
    public static final int _5xx_Server_Failure = 500;
    /** Status-Codes:500:Server Internal Error */
    public static final int _500_Server_Internal_Error = 500;
    /** Status-Codes:501:Not Implemented */
    public static final int _501_Not_Implemented = 501;
    /** Status-Codes:502:Bad Gateway */
    public static final int _502_Bad_Gateway = 502;
    /** Status-Codes:503:Service Unavailable */
    public static final int _503_Service_Unavailable = 503;
    /** Status-Codes:504:Server Time-out */
    public static final int _504_Server_Time_out = 504;
    /** Status-Codes:505:Version Not Supported */
    public static final int _505_Version_Not_Supported = 505;
    /** Status-Codes:513:Message Too Large */
    public static final int _513_Message_Too_Large = 513;
    // -- 6xx - Global Failures
    /** Status-Codes:6xx:Global Failures */
    public static final int _6xx_Global_Failures = 600;
    /** Status-Codes:600:Busy Everywhere */
    public static final int _600_Busy_Everywhere = 600;
    /** Status-Codes:603:Decline */
    public static final int _603_Decline = 603;
    /** Status-Codes:604:Does Not Exist Anywhere */
    public static final int _604_Does_Not_Exist_Anywhere = 604;
    /** Status-Codes:606:Not Acceptable */
    public static final int _606_Not_Acceptable = 606;
    /** Status-Codes:0:Unknown */
    public static final int _0_Unknown = 0;

    /**
     * Maps each known numeric status code to the complete status line, including the "SIP/2.0"
     * prefix and reason text, not the phrase alone. It is package-private and not final. After the
     * static block nothing in this class writes to it, so later calls only read it.
     */
    static HashMap<Integer, String> tblStatusCode = null;
    static {
        // The JVM runs a static block once and blocks other threads from using the class until it
        // ends. The map is therefore fully built before getResponsePhrase can first read it. The
        // monitor on SIPheader.class is also held during the fill, so any other code that
        // synchronizes on the class object waits until it is done.
        synchronized (SIPheader.class) {
            // A fresh map is created here and replaces the null from the field declaration. Keys
            // are autoboxed Integers and compare by value.
            tblStatusCode = new HashMap<Integer, String>();
            // _1xx_Informational and _100_Trying are both 100, so either constant resolves to this
            // Trying line.
            tblStatusCode.put(100, "SIP/2.0 100 Trying");
            tblStatusCode.put(180, "SIP/2.0 180 Ringing");
            tblStatusCode.put(181, "SIP/2.0 181 Call is Being Forwarded");
            tblStatusCode.put(182, "SIP/2.0 182 Queued");
            tblStatusCode.put(183, "SIP/2.0 183 Session Progress");
            // _2xx_Successful equals 200, so passing the class constant yields the OK line.
            tblStatusCode.put(200, "SIP/2.0 200 OK");
            tblStatusCode.put(202, "SIP/2.0 202 Accepted");
            // _3xx_Redirection is also 300 and resolves to Multiple Choices.
            tblStatusCode.put(300, "SIP/2.0 300 Multiple Choices");
            tblStatusCode.put(301, "SIP/2.0 301 Moved Permanently");
            tblStatusCode.put(302, "SIP/2.0 302 Moved Temporarily");
            tblStatusCode.put(303, "SIP/2.0 303 See Other");
            tblStatusCode.put(305, "SIP/2.0 305 Use Proxy");
            tblStatusCode.put(380, "SIP/2.0 380 Alternative Service");
            // _4xx_Request_Failure is 400 and resolves to Bad Request.
            tblStatusCode.put(400, "SIP/2.0 400 Bad Request");
            tblStatusCode.put(401, "SIP/2.0 401 Unauthorized");
            tblStatusCode.put(402, "SIP/2.0 402 Payment Required");
            tblStatusCode.put(403, "SIP/2.0 403 Forbidden");
            tblStatusCode.put(404, "SIP/2.0 404 Not Found");
            tblStatusCode.put(405, "SIP/2.0 405 Method Not Allowed");
            tblStatusCode.put(406, "SIP/2.0 406 Not Acceptable");
            tblStatusCode.put(407, "SIP/2.0 407 Proxy Authentication Required");
            tblStatusCode.put(408, "SIP/2.0 408 Request Timeout");
            tblStatusCode.put(409, "SIP/2.0 409 Conflict");
            tblStatusCode.put(410, "SIP/2.0 410 Gone");
            tblStatusCode.put(411, "SIP/2.0 411 Length Required");
            tblStatusCode.put(413, "SIP/2.0 413 Request Entity Too Large");
            tblStatusCode.put(414, "SIP/2.0 414 Request-URI Too Long");
            tblStatusCode.put(415, "SIP/2.0 415 Unsupported Media Type");
            tblStatusCode.put(416, "SIP/2.0 416 Unsupported URI Scheme");
            tblStatusCode.put(420, "SIP/2.0 420 Bad Extension");
            tblStatusCode.put(421, "SIP/2.0 421 Extension Required");
            tblStatusCode.put(422, "SIP/2.0 422 Session Interval Too Small");
            tblStatusCode.put(423, "SIP/2.0 423 Interval Too Brief");
            // Codes 477, 478 and 479 have entries here but no matching numeric constant among the
            // status fields above. Callers obtain these lines by passing the literal number.
            tblStatusCode.put(477, "SIP/2.0 477 Unfortunately error on sending to next hop occured");
            tblStatusCode.put(478, "SIP/2.0 478 Unresolveable_destination");
            tblStatusCode.put(479, "SIP/2.0 479 Regretfuly, we were not able to process the URI");
            tblStatusCode.put(480, "SIP/2.0 480 Temporarily Unavailable");
            tblStatusCode.put(481, "SIP/2.0 481 Call Leg/Transaction Does Not Exist");
            tblStatusCode.put(482, "SIP/2.0 482 Loop Detected");
            tblStatusCode.put(483, "SIP/2.0 483 Too Many Hops");
            tblStatusCode.put(484, "SIP/2.0 484 Address Incomplete");
            tblStatusCode.put(485, "SIP/2.0 485 Ambiguous");
            tblStatusCode.put(486, "SIP/2.0 486 Busy Here");
            // _487_Request_Terminated and _487_Request_Cancelled share 487. The map holds one
            // string per key, so both give "Request Terminated", and a second put for 487 would
            // replace this text.
            tblStatusCode.put(487, "SIP/2.0 487 Request Terminated");
            tblStatusCode.put(488, "SIP/2.0 488 Not Acceptable Here");
            tblStatusCode.put(489, "SIP/2.0 489 Bad Event");
            tblStatusCode.put(491, "SIP/2.0 491 Request Pending");
            tblStatusCode.put(493, "SIP/2.0 493 Undecipherable");
            // _5xx_Server_Failure is 500 and resolves to this line.
            tblStatusCode.put(500, "SIP/2.0 500 Server Internal Error");
            tblStatusCode.put(501, "SIP/2.0 501 Not Implemented");
            tblStatusCode.put(502, "SIP/2.0 502 Bad Gateway");
            tblStatusCode.put(503, "SIP/2.0 503 Service Unavailable");
            tblStatusCode.put(504, "SIP/2.0 504 Server Time-out");
            tblStatusCode.put(505, "SIP/2.0 505 Version Not Supported");
            tblStatusCode.put(513, "SIP/2.0 513 Message Too Large");
            // _6xx_Global_Failures is 600 and resolves to Busy Everywhere.
            tblStatusCode.put(600, "SIP/2.0 600 Busy Everywhere");
            tblStatusCode.put(603, "SIP/2.0 603 Decline");
            tblStatusCode.put(604, "SIP/2.0 604 Does Not Exist Anywhere");
            // Codes not put here, such as _0_Unknown or any code outside the list, fall through to
            // the generated line in getResponsePhrase.
            tblStatusCode.put(606, "SIP/2.0 606 Not Acceptable");
        }
    }

    /**
     * Returns a full status line ready to start a response, for example 486 gives "SIP/2.0 486
     * Busy Here". It first reads the static table. When that misses, it builds a generic line from
     * the number so that the result is never null. The method only reads shared state, so
     * concurrent calls need no locking as long as nothing modifies tblStatusCode.
     */
    public static String getResponsePhrase(int statusCode) {
        // The int is autoboxed to Integer for the lookup. Any int is a valid key; unmatched values
        // give null rather than an exception.
        String resp = tblStatusCode.get(statusCode);
        // A hit returns the stored string itself, so the table text is used exactly as written
        // above.
        if (resp != null)
            return resp;

        // The initial capacity of 19 fits "SIP/2.0" plus a space (8 chars), a three-digit code (3)
        // and " Unknown" (8). Longer output, such as a four-digit or negative code, makes the
        // builder grow.
        StringBuilder sb = new StringBuilder(19);
        sb.append("SIP/2.0");
        // A char append adds the separator without creating a string.
        sb.append(' ');
        // Writes the code in plain decimal with no padding. For example, 7 becomes "SIP/2.0 7
        // Unknown", 0 becomes "SIP/2.0 0 Unknown" and -1 becomes "SIP/2.0 -1 Unknown".
        sb.append(statusCode);
        // The leading space separates the number from the word, so 299 yields "SIP/2.0 299
        // Unknown".
        sb.append(" Unknown");
        // A new string is built on every miss, and nothing is cached back into tblStatusCode, so
        // repeated unknown codes allocate each time.
        return sb.toString();
    }

}
