/*
 * Adds sending to the RTP worker contract: setup from configuration, log and an optional socket, a
 * switch for silent packets while idle, and DTMF sending either in-band or as RFC 2833 telephone
 * events.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.telephony.Dtmf;

import java.net.DatagramSocket;

public interface RTPsenderBase extends RTPthreadBase {
    public void init(Envrnmt env, Logging log, DatagramSocket ds) throws Exception;

    // SILENT
    //##################################################################
    public void setSendSilentPacket(boolean bSendSilentPacket);
    public boolean getSendSilentPacket();

    // DTMFの送信
    //########################################################################
    public void sendDtmfInBand(Dtmf dtmf);
    public void sendDtmfRfc2833(Dtmf dtmf) throws Exception;
}
