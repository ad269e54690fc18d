/*
 * Follows one SIP subscription through seven phases: procSUBSCRIBE and procNOTIFY each take a
 * single request or response and move the inherited phase state via changePhase, while
 * getPhasePhrase turns a phase number into text. init must run first, because both handlers index
 * the timeOut and timeOutDefault arrays it creates. The handlers share the expires, event and id
 * fields and the result and error in ss.ssph. Every write to result first checks that it still
 * equals 6, so the first outcome recorded is the one kept.
 */
package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;
import com.galvetix.net.sip.sv.session.SessionPlugin;

/**
 *
 *  This class tracks the phases of a SUBSCRIBE and its NOTIFY requests.
 *
 */
public class SubscribeSession extends SessionPlugin {

    /**
     * Phases are ordered, so checks such as phase < PHASE_PROVISIONING only ever move a session
     * forward; MAX_PHASE sizes the per-phase arrays.
     */
    public static final int PHASE_INIT          = 0;    // before SUBSCRIBE
    public static final int PHASE_REQUESTING    = 1;    // SUBSCRIBE sent
    public static final int PHASE_PROVISIONING  = 2;    // response received
    public static final int PHASE_ESTABLISHED   = 3;    // 2xx
    public static final int PHASE_PENDING       = 4;    // NOTIFY /pending
    public static final int PHASE_ACTIVE        = 5;    // NOTIFY /active
    public static final int PHASE_TERMINATED    = 6;    // error response, NOTIFY /terminated
    public static final int MAX_PHASE           = 7;

    /**
     * Default timeouts in milliseconds; init lets the env keys override each one.
     */
    public static final long TIMEOUT_REQUESTING   = 60 * 1000;
    public static final long TIMEOUT_PROVISIONING = 60 * 1000;
    public static final long TIMEOUT_ESTABLISHED  = 120 * 1000;
    public static final long TIMEOUT_PENDING      = 120 * 1000;
    public static final long TIMEOUT_ACTIVE       = 120 * 1000;
    public static final long TIMEOUT_TERMINATED   = 60 * 1000;

    /**
     * Suffixes indexed by phase number, each with a leading space so it can follow "Subscribe" or
     * "Subscribe (event)".
     */
    protected static final String[] tblPhase = {
                                        " initializing",
                                        " requesting",
                                        " provisioning",
                                        " established",
                                        " pending",
                                        " active",
                                        " terminated"
                                        };

    /**
     * Last expiry seen, in milliseconds, from an Expires header or a Subscription-State expires
     * parameter; it is added to a phase's default timeout.
     */
    public long expires = 0;
    /**
     * Event type and id taken from the SUBSCRIBE; while either is null, procNOTIFY accepts any
     * value for it.
     */
    public String event = null;
    public String id    = null;

    /**
     * Configured per-phase timeouts; timeOut holds the values in use, which the handlers raise by
     * adding expires.
     */
    protected long[] timeOutDefault = null;

    /**
     *  Sets up the phase timeouts.
     */
    public void init() throws Exception {
        // The null check makes init fill the arrays only once, so a repeated call keeps timeouts
        // the handlers have already changed. Established, pending and active start at 0 so that
        // the first 2xx or NOTIFY sets them to default plus expires.
        if ( timePhase == null ) {
            timePhase      = new long[MAX_PHASE];
            timeOutDefault = new long[MAX_PHASE];
            timeOutDefault[PHASE_INIT]         = 0;
            timeOutDefault[PHASE_REQUESTING]   = env.getLong( "net.sip.subscribe.timeout.requesting", TIMEOUT_REQUESTING );
            timeOutDefault[PHASE_PROVISIONING] = env.getLong( "net.sip.subscribe.timeout.provisioning", TIMEOUT_PROVISIONING );
            timeOutDefault[PHASE_ESTABLISHED]  = env.getLong( "net.sip.subscribe.timeout.established", TIMEOUT_ESTABLISHED );
            timeOutDefault[PHASE_PENDING]      = env.getLong( "net.sip.subscribe.timeout.pending", TIMEOUT_PENDING );
            timeOutDefault[PHASE_ACTIVE]       = env.getLong( "net.sip.subscribe.timeout.active", TIMEOUT_ACTIVE );
            timeOutDefault[PHASE_TERMINATED]   = env.getLong( "net.sip.subscribe.timeout.terminated", TIMEOUT_TERMINATED );

            timeOut = new long[MAX_PHASE];
            timeOut[PHASE_INIT]         = timeOutDefault[PHASE_INIT];
            timeOut[PHASE_REQUESTING]   = timeOutDefault[PHASE_REQUESTING];
            timeOut[PHASE_PROVISIONING] = timeOutDefault[PHASE_PROVISIONING];
            timeOut[PHASE_ESTABLISHED]  = 0;
            timeOut[PHASE_PENDING]      = 0;
            timeOut[PHASE_ACTIVE]       = 0;
            timeOut[PHASE_TERMINATED]   = timeOutDefault[PHASE_TERMINATED];
        }
    }

    /**
     *
     *  Returns the text for a phase.
     *
     *  @param phase <code>int</code> phase number
     *
     *  @return text for the phase
     */
    public String getPhasePhrase( int phase ) {
        // For example, event "presence" and phase 5 give "Subscribe (presence) active".
        if ( event != null ) {
            return new StringBuffer().append( "Subscribe (" ).append( event ).append( ')' ).append( tblPhase[phase] ).toString();
        }
        return new StringBuffer().append( "Subscribe" ).append( tblPhase[phase] ).toString();
    }

    /**
     *  Handles a SUBSCRIBE request or response.
     *
     *  @param stat client state
     *  @param ppacket packet
     *  @param request true for a request, false for a response
     */
    public void procSUBSCRIBE( ClientStat stat, SIPpacket ppacket, boolean request ) {

        if (request) {
            // SUBSCRIBE request

            // Expires: header

            String expires = (String) ppacket.header.get( "Expires" );
            // The header value is in seconds and is stored in milliseconds; a non-numeric value
            // throws NumberFormatException out of this method.
            if ( expires != null ) {
                this.expires = Long.parseLong(expires) * 1000;
            }

            // Event: header
            //   subscription-id (option)

            String event = (String) ppacket.header.get( "Event" );
            if ( event != null ) {
                // i > 0 means parameters follow; "presence;id=7" gives event "presence" and id
                // "7", while a header beginning with ';' is stored whole.
                int i = event.indexOf( ';' );
                if ( i > 0 ) {
                    this.event = event.substring( 0, i ).trim();
                    String id = SIPpacket.getParam( event, "id" );
                    if ( id != null ) {
                        this.id = id;
                    }
                } else {
                    this.event = event;
                }
            }

            // Every SUBSCRIBE request, a later refresh included, calls changePhase with the
            // requesting phase.
            changePhase( PHASE_REQUESTING );

        } else {
            // response to SUBSCRIBE

            if ( ss.packetInitial.seqnum != ppacket.seqnum || stat.bSrc ) {

                // Reached for a response whose CSeq differs from the initial packet, or when
                // stat.bSrc is set; here only a 481 is acted on, apart from the expiry handling
                // further down.
                if ( ppacket.responsecode == 481 ) {
                    // Failure code 481 means "Subscription does not exist".
                    changePhase( PHASE_TERMINATED );
                    ss.ssph.error = ppacket.responsecode;
                    if ( ss.ssph.result == 6 ) {
                                ss.ssph.result = 3;      // error

                    }
                }
            } else {
                // The first response lifts the phase to provisioning; a later one never moves it
                // back.
                if ( ss.ssph.phase < PHASE_PROVISIONING ) {
                    changePhase( PHASE_PROVISIONING );
                }

                if ( ppacket.responsecode >= 200 ) {
                    // final response

                    if ( ppacket.responsecode < 300 ) {

                        // 2xx
                        // Successful

                        if ( ss.ssph.phase < PHASE_ESTABLISHED ) {
                            // The check stops a late 2xx from pulling a pending or active session
                            // back to established.
                            changePhase( PHASE_ESTABLISHED );
                        }
                    } else {
                        // 3xx ...
                        // Abnormal Termination

                        changePhase( PHASE_TERMINATED );
                        ss.ssph.error = ppacket.responsecode;
                        if ( ss.ssph.result == 6 ) {

                            // 486 maps to result 1, 487 to 2, and any other code of 300 or more to
                            // 3.
                            if ( ppacket.responsecode == 486 ) {
                                ss.ssph.result = 1;   // busy
                            } else if ( ppacket.responsecode == 487 ) {
                                ss.ssph.result = 2;   // request terminated
                            } else {
                                ss.ssph.result = 3;   // error

                            }
                        }
                    }
                }
            }
            // Runs for both branches above. For example, Expires 3600 while established with a
            // default of 120000 gives a timeout of 3720000 ms; without Expires, only a phase whose
            // timeout is still 0 gets default plus the last stored expires.
            if ( ppacket.responsecode >= 200 && ppacket.responsecode < 300 ) {
                // Expires: header

                String expires = (String) ppacket.header.get( "Expires" );
                if ( expires != null ) {
                    this.expires = Long.parseLong(expires) * 1000;
                    timeOut[ ss.ssph.phase ] = timeOutDefault[ ss.ssph.phase ] + this.expires;
                } else if ( timeOut[ ss.ssph.phase ] == 0 ) {
                    timeOut[ ss.ssph.phase ] = timeOutDefault[ ss.ssph.phase ] + this.expires;
                }
            }
        }
    }

    /**
     *  Handles a NOTIFY request or response.
     *
     *  @param stat client state
     *  @param ppacket packet
     *  @param request true for a request, false for a response
     */
    public void procNOTIFY( ClientStat stat, SIPpacket ppacket, boolean request ) {

        if ( request ) {
            // NOTIFY request

            // Event: header
            //   subscription-id (option)

            String event = this.event;
            // Starts from the subscription's own event and id, so a NOTIFY with no Event header
            // matches.
            String id = this.id;
            String event2 = (String) ppacket.header.get( "Event" );
            if ( event2 != null ) {
                int i = event2.indexOf( ';' );
                if ( i > 0 ) {
                    event = event2.substring( 0, i ).trim();
                    String id2 = SIPpacket.getParam( event2, "id" );
                    if ( id2 != null ) {
                        id = id2;
                    }
                } else {
                    event = event2;
                }
            }

            // event and id must match the subscription

            if ( (this.event == null || event == null || this.event.equals( event )) &&
                 (this.id == null || id == null || this.id.equals( id )) ) {

                // Subscription-State: header
                //   active/pending/terminated (mandatory)
                //   expires (option)
                //   reason (option)

                String subscription_state = (String) ppacket.header.get( "Subscription-State" );
                // Reached only when the NOTIFY's event and id equal the subscription's or one side
                // is null; a NOTIFY without Subscription-State changes nothing.
                if ( subscription_state != null ) {

                    String state    = null;
                    String reason   = null;
                    boolean hasExpires = false;

                    // "active;expires=600;reason=x" gives state "active", expires 600000 and
                    // reason "x"; without a ';' the whole header is compared untrimmed.
                    int i = subscription_state.indexOf( ';' );
                    if ( i > 0 ) {
                        state   = subscription_state.substring( 0, i ).trim();
                        String expires = SIPpacket.getParam( subscription_state, "expires" );
                        if ( expires != null ) {
                            this.expires = Long.parseLong(expires) * 1000;
                            hasExpires = true;
                        }
                        reason  = SIPpacket.getParam( subscription_state, "reason" );
                    } else {
                        state = subscription_state;
                    }

                    // state

                    if ( state.equals( "active" ) ) {
                        // An unrecognized state changes no phase but still reaches the timer
                        // update below.
                        changePhase( PHASE_ACTIVE );
                    } else if ( state.equals( "pending" ) ) {
                        changePhase( PHASE_PENDING );
                    } else if ( state.equals( "terminated" ) ) {
                        changePhase( PHASE_TERMINATED );

                        // termination reason

                        if ( ss.ssph.result == 6 ) {
                            // A "timeout" reason records result 4; any other or missing reason
                            // records 0.
                            if ( reason != null && reason.equals( "timeout" ) ) {
                                ss.ssph.result = 4;  // timeout
                            } else {
                                ss.ssph.result = 0;  // completed
                            }
                        }
                    }

                    // expires-timer

                    if ( hasExpires || timeOut[ ss.ssph.phase ] == 0 ) {
                        // Updates the timeout of the phase just entered; with established default
                        // 120000 and expires=600, pending would get the pending default plus
                        // 600000.
                        timeOut[ ss.ssph.phase ] = timeOutDefault[ ss.ssph.phase ] + this.expires;
                    }
                }
            }
        } else {
            // response to NOTIFY

            if ( ppacket.responsecode == 481 ) {
                // Failure code 481 means "Subscription does not exist".
                changePhase( PHASE_TERMINATED );
                // A 481 to any NOTIFY ends the session without the event and id check that
                // requests get, recording error 481 and, if still undecided, result 3.
                ss.ssph.error = ppacket.responsecode;
                if ( ss.ssph.result == 6 ) {
                            ss.ssph.result = 3;      // error

                }
            }
        }
    }
}
