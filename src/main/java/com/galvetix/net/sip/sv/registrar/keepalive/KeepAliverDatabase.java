/*
 * Every interval, asks the registrar's database plugin to refresh, passing this thread so the
 * plugin can call sendKeepAlive for the addresses it holds. All destinations in a round share one
 * CSeq counter and branch timestamp. The counter advances only after a round in which at least one
 * keepalive was attempted, and the shared packet is then rewritten for the next round. A
 * non-primary mirror skips the refresh entirely.
 */
package com.galvetix.net.sip.sv.registrar.keepalive;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.Registrar;

import java.net.DatagramPacket;

public class KeepAliverDatabase extends KeepAliver {

    long periodInterval = DEFAULT_TIME_INTERVAL;
    String methodKeepAlive = null;
    RegisteredDB pluginDatabase = null;
    String szTimeStamp = null;
    long seq = 1;
    boolean bSentKeepAlive = false;

    @Override
    public void init() throws Exception {
        openSocket(listener.socket);
        periodInterval = env.getLong("net.registrar.awake.interval", periodInterval);
        methodKeepAlive = env.getStrTrim("net.registrar.awake.method", DEFAULT_METHOD);
        boolean bFlagCommonPacket = env.getFlag("net.registrar.awake.packet.common", true);
        if (methodKeepAlive == null || methodKeepAlive.length() == 0 || bFlagCommonPacket) {
            prepareCommonPacket(methodKeepAlive, bFlagCommonPacket);
        }
        pluginDatabase = Registrar.getDatabasePlugin();
        if (pluginDatabase == null) throw new Exception("No database plugn");
        Registrar.setFlagCacheAddAwake(false);
    }


    @Override
    public void run() {
        long current = System.currentTimeMillis();
        while (isRunning()) {
            try {
                long diff, now = System.currentTimeMillis();
                // current marks the start of the last round, so the first round happens one full
                // interval after the thread starts. If woken at 4000 ms into a 10000 ms interval,
                // the thread sleeps 6000 more.
                diff = current + periodInterval - now;
                if (diff <= 0) {
                    current = System.currentTimeMillis();
                    diff = periodInterval;
                    if (listener.mirroring == null || listener.mirroring.bPrimary) {
                        // Used as the branch in per-destination packets for the whole round.
                        szTimeStamp = Long.toHexString(System.currentTimeMillis());
                        bSentKeepAlive = false;
                        // the plugin calls sendKeepAlive() for each registered address
                        pluginDatabase.refresh(this);
                        if (bSentKeepAlive) {
                            seq++;
                            if (seq > MAX_SEQ) seq = 1;
                            // The shared packet is rewritten only after the round, so the first
                            // round sends the CSeq 1 it was built with.
                            if (packetCommon != null) updateCommonPacket(seq);
                        }
                    }
                }
                sleep(diff);
            } catch (Throwable tt) {}
        }
        close();
    }

    public void sendKeepAlive(AddrPort apSender, String urlReg) {
        try {
            // Set before sending, so a failed send still counts as a keepalive for advancing seq.
            bSentKeepAlive = true;
            if (packetCommon != null) {
                packetCommon.setAddress(apSender.getInetAddr());
                packetCommon.setPort(apSender.port);
                synchronized(SIPpacketEx.class) {
                    socket.send(packetCommon);
                }
            } else {
                byte[] bufEach = composePacketBufferEach(methodKeepAlive, apSender, urlReg, szTimeStamp, seq);
                DatagramPacket packet = new DatagramPacket(bufEach, bufEach.length, apSender.getInetAddr(), apSender.port);
                synchronized(SIPpacketEx.class) {
                    socket.send(packet);
                }
            }
        } catch (Throwable tt) {}
    }

}
