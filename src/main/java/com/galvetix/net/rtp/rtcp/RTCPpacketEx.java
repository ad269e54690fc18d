package com.galvetix.net.rtp.rtcp;

import com.galvetix.net.rtp.RTpacketEx;

/**
 * RTCP packet class: the thread and socket of an RTCP stream, counterpart of RTPpacketEx.
 */
public class RTCPpacketEx extends RTpacketEx {
}
