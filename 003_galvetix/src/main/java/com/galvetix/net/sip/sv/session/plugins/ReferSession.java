package com.galvetix.net.sip.sv.session.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.ClientStat;

import java.util.HashMap;

/**
 *
 *  This class tracks the phases of a <code>REFER</code>
 *  <BR>and of the <code>NOTIFY</code> requests that report on it.
 *
 */

public class ReferSession extends SubscribeSession {

    /**
     * Indexed by the PHASE_ constants, so the order must match their values 0 to 6; this table
     * hides the inherited one and is read only by getPhasePhrase below.
     */
    private static final String[] tblPhase = {
                                        "Refer initializing",
                                        "Refer requesting",
                                        "Refer provisioning",
                                        "Refer established",
                                        "Refer pending",
                                        "Refer active",
                                        "Refer terminated"
                                        };

    /**
     * Maps the CSeq of each REFER that carries Refer-To, as a Long, to that header value; apart
     * from a 481 to a NOTIFY, the session reaches terminated only once this table is empty.
     */
    protected HashMap tblReferTo = null;
    /**
     * CSeq of the first REFER that had Refer-To; 0 means none is recorded yet, so a REFER with
     * CSeq 0 is never taken as the first.
     */
    protected long seqnumInit = 0;

    /**
     *  Sets up the phase timeouts and the Refer-To table.
     */
    public void init() throws Exception {

        // The timeout arrays are built once, but the Refer-To table below is replaced on every
        // call, which drops any tracked REFERs.
        if ( timePhase == null ) {
            timePhase      = new long[MAX_PHASE];
            timeOutDefault = new long[MAX_PHASE];
            timeOutDefault[PHASE_INIT]         = 0;
            timeOutDefault[PHASE_REQUESTING]   = env.getLong( "net.sip.refer.timeout.requesting", TIMEOUT_REQUESTING );
            timeOutDefault[PHASE_PROVISIONING] = env.getLong( "net.sip.refer.timeout.provisioning", TIMEOUT_PROVISIONING );
            timeOutDefault[PHASE_ESTABLISHED]  = env.getLong( "net.sip.refer.timeout.established", TIMEOUT_ESTABLISHED );
            timeOutDefault[PHASE_PENDING]      = env.getLong( "net.sip.refer.timeout.pending", TIMEOUT_PENDING );
            timeOutDefault[PHASE_ACTIVE]       = env.getLong( "net.sip.refer.timeout.active", TIMEOUT_ACTIVE );
            timeOutDefault[PHASE_TERMINATED]   = env.getLong( "net.sip.refer.timeout.terminated", TIMEOUT_TERMINATED );

            timeOut = new long[MAX_PHASE];
            timeOut[PHASE_INIT]         = timeOutDefault[PHASE_INIT];
            timeOut[PHASE_REQUESTING]   = timeOutDefault[PHASE_REQUESTING];
            timeOut[PHASE_PROVISIONING] = timeOutDefault[PHASE_PROVISIONING];
            // Zero marks these timeouts as unset; they are filled in from expires when the 2xx or
            // a NOTIFY arrives.
            timeOut[PHASE_ESTABLISHED]  = 0;
            timeOut[PHASE_PENDING]      = 0;
            timeOut[PHASE_ACTIVE]       = 0;
            timeOut[PHASE_TERMINATED]   = timeOutDefault[PHASE_TERMINATED];
        }
        tblReferTo  = new HashMap();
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
        // A phase outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return tblPhase[phase];
    }

    /**
     *  Handles a REFER request or response.
     *
     *  @param stat client state
     *  @param ppacket packet
     *  @param request true for a request, false for a response
     */
    public void procREFER( ClientStat stat, SIPpacket ppacket, boolean request ) {

        if (request) {
            // REFER request

            // Expires: header

            String expires = (String) ppacket.header.get( "Expires" );
            if ( expires != null ) {
                // Expires is given in seconds and stored in milliseconds, e.g. 60 becomes 60000; a
                // non-numeric value throws NumberFormatException.
                this.expires = Long.parseLong(expires) * 1000;
            }

            // Refer-To: header

            String refer_to = (String) ppacket.header.get( "Refer-To" );
            if ( refer_to != null ) {
                // Keying by CSeq keeps several REFERs in one session apart; a repeated CSeq
                // replaces the earlier entry.
                this.tblReferTo.put( new Long( ppacket.seqnum ), refer_to);
                if ( this.seqnumInit == 0 ) {
                    this.seqnumInit = ppacket.seqnum;
                }
            }
            // The phase moves to requesting even when Refer-To is absent and nothing was tracked.
            changePhase( PHASE_REQUESTING );

        } else {
            // response to REFER
            if ( ss.ssph.phase < PHASE_PROVISIONING ) {
                // The phase only moves forward here, so a late response cannot pull the session
                // back from established or later.
                changePhase( PHASE_PROVISIONING );
            }

            // Provisional 1xx responses stop after provisioning.
            if ( ppacket.responsecode >= 200 ) {
                // final response

                if ( ppacket.responsecode < 300 ) {
                    // 2xx
                    // Successful

                    // Expires: header

                    String expires = (String) ppacket.header.get( "Expires" );
                    if ( expires != null ) {
                        this.expires = Long.parseLong(expires) * 1000;
                        // Sets the timeout of the established phase entered below, e.g. an
                        // established default of 60000 plus Expires 120 gives 180000 ms.
                        timeOut[ PHASE_ESTABLISHED ] = timeOutDefault[ PHASE_ESTABLISHED ] + this.expires;
                    } else if ( timeOut[ PHASE_ESTABLISHED ] == 0 ) {
                        // Without Expires, a timeout that is already set is kept; a zero one gets
                        // the default plus the last known expires.
                        timeOut[ PHASE_ESTABLISHED ] = timeOutDefault[ PHASE_ESTABLISHED ] + this.expires;
                    }
                    changePhase( PHASE_ESTABLISHED );

                } else {
                    // 3xx ...
                    // Abnormal Termination

                    if ( this.tblReferTo.remove( new Long( ppacket.seqnum ) ) != null &&
                         this.tblReferTo.size() == 0 ) {

                        // Reached only when the failed CSeq was tracked and no other REFER
                        // remains; a failure for an untracked CSeq changes nothing.
                        changePhase( PHASE_TERMINATED );
                        ss.ssph.error = ppacket.responsecode;
                        // 6 means no outcome yet, so the first outcome sticks, while error is
                        // overwritten on every such failure.
                        if ( ss.ssph.result == 6 ) {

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
        }
    }

    /**
     *  Handles a NOTIFY request or response that belongs to a REFER.
     *
     *  @param stat client state
     *  @param ppacket packet
     *  @param request true for a request, false for a response
     */
    public void procNOTIFY( ClientStat stat, SIPpacket ppacket, boolean request ) {

        if ( request ) {
            // NOTIFY request

            // Event: header
            //   id (option) gives the CSeq of the REFER
            long seqnum = this.seqnumInit;
            // Without an id parameter the NOTIFY is matched to the first REFER, e.g. "refer;id=2"
            // picks CSeq 2; a non-numeric id throws NumberFormatException.
            String event = (String) ppacket.header.get( "Event" );
            if ( event != null ) {
                String id = SIPpacket.getParam( event, "id" );
                if ( id != null ) {
                    seqnum = Long.parseLong( id );
                }
            }
            Long lSeq = new Long( seqnum );

            // A NOTIFY for an untracked CSeq is ignored, timers included.
            if ( this.tblReferTo.get( lSeq ) != null ) {
                // NOTIFY for a known REFER

                // Subscription-State: header
                //   active/pending/terminated (mandatory)
                //   expires (option)
                //   reason (option)

                String subscription_state = (String) ppacket.header.get( "Subscription-State" );
                if ( subscription_state != null ) {

                    String state    = null;
                    String reason   = null;
                    boolean hasExpires = false;

                    // Parameters are read only when a ';' appears after position 0;
                    // "active;expires=60" gives state "active" and expires 60000, while a value
                    // with no parameters is used untrimmed.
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
                        changePhase( PHASE_ACTIVE );
                    } else if ( state.equals( "pending" ) ) {
                        changePhase( PHASE_PENDING );
                    } else if ( state.equals( "terminated" ) ) {

                        // Only this REFER ends; the session stays open while others remain
                        // tracked.
                        this.tblReferTo.remove( lSeq );

                        if ( this.tblReferTo.size() == 0 ) {
                            changePhase( PHASE_TERMINATED );

                            // termination reason

                            if ( ss.ssph.result == 6 ) {
                                // Reason timeout maps to result 4; any other or missing reason
                                // counts as completed.
                                if ( reason != null && reason.equals( "timeout" ) ) {
                                    ss.ssph.result = 4;  // timeout
                                } else {
                                    ss.ssph.result = 0;  // completed
                                }
                            }
                        }
                    }

                    // expires-timer

                    if ( hasExpires || timeOut[ ss.ssph.phase ] == 0 ) {
                        // Applies to the phase after the change above, e.g. the active default of
                        // 120000 plus expires=60 gives 180000 ms; an unrecognised state still
                        // updates the current phase's timer.
                        timeOut[ ss.ssph.phase ] = timeOutDefault[ ss.ssph.phase ] + this.expires;
                    }
                }
            }
        } else {
            // response to NOTIFY

            if ( ppacket.responsecode == 481 ) {
                // Failure code 481 means "Subscription does not exist".
                changePhase( PHASE_TERMINATED );
                // A 481 ends the session even while other REFERs remain in the table, which is
                // left as it is.
                ss.ssph.error = ppacket.responsecode;
                if ( ss.ssph.result == 6 ) {
                            ss.ssph.result = 3;      // error

                }
            }
        }
    }
}
