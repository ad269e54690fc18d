/*
 * Repeatedly walks the registrar's in-memory cache table, sends a keepalive to each unexpired
 * record flagged for awake whose transport is UDP and whose interval has elapsed, and removes
 * expired records. Each record carries its own awake time and CSeq counter. The shared packet is
 * rewritten with that CSeq before each send, otherwise a packet is composed per record. The thread
 * then sleeps until the earliest pending record is due, at most one interval.
 */
package com.galvetix.net.sip.sv.registrar.keepalive;

import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.RegisteredTable;
import com.galvetix.net.sip.sv.registrar.Registrar;

import java.net.DatagramPacket;
import java.util.Enumeration;

public class KeepAliverCache extends KeepAliver {


    long periodInterval = DEFAULT_TIME_INTERVAL;
    String methodKeepAlive = null;
    RegisteredTable tblCache = null;


    @Override
    public void init() throws Exception {
        openSocket(listener.socket);
        periodInterval = env.getLong("net.registrar.awake.interval", periodInterval);
        methodKeepAlive = env.getStrTrim("net.registrar.awake.method", DEFAULT_METHOD);
        boolean bFlagCommonPacket = env.getFlag("net.registrar.awake.packet.common", true);
        // The common packet is prepared when the method is empty, giving the zero datagram, or
        // when the shared-packet flag is set.
        if (methodKeepAlive == null || methodKeepAlive.length() == 0 || bFlagCommonPacket) {
            prepareCommonPacket(methodKeepAlive, bFlagCommonPacket);
        }
        tblCache = Registrar.getCacheTable();
        if (tblCache == null) throw new Exception("No cache table");
        // Passes true to the registrar here, while the database variant passes false.
        Registrar.setFlagCacheAddAwake(true);
    }


    @Override
    public void run() {
        while (isRunning()) {
            try {
                long periodSleep;
                Enumeration enu = tblCache.elements();
                RegisteredRecord rec;
                long current;
                long diff;
                periodSleep = periodInterval;
                // One branch value is used for every per-record packet sent in this pass.
                String szBranch = Long.toHexString(System.currentTimeMillis());
                while (isRunning() && enu.hasMoreElements()) {
                    rec = (RegisteredRecord) enu.nextElement();
                    try {
                    current = System.currentTimeMillis();
                    // expires is in seconds and timeUpdate in milliseconds; for timeUpdate 1000000
                    // and expires 60 the record stays live until 1060000.
                    if (current < rec.timeUpdate + rec.expires * 1000L) {
                        if (rec.bAwake && rec.transport.equals("UDP")) {
                            // For timeAwake 50000, interval 10000 and current 55000, diff is 5000,
                            // which can shorten this pass's sleep to 5000.
                            diff = rec.timeAwake + periodInterval - current;
                            if (diff <= 0) {
                                // On a non-primary mirror the record is skipped without touching
                                // timeAwake or cntSeq, so it stays due.
                                if (listener.mirroring != null && !listener.mirroring.bPrimary) continue;
                                rec.timeAwake = current;
                                rec.cntSeq++;
                                if (rec.cntSeq > MAX_SEQ) rec.cntSeq = 1;
                                // The one shared packet is readdressed and its CSeq rewritten for
                                // each record; this only works because sends happen one after
                                // another on this thread.
                                if (packetCommon != null) {
                                    updateCommonPacket(rec.cntSeq);
                                    packetCommon.setAddress(rec.apMapped.getInetAddr());
                                    packetCommon.setPort(rec.apMapped.port);
                                    // Serializes the send with any other code that locks the
                                    // SIPpacketEx class object.
                                    synchronized(SIPpacketEx.class) {
                                        socket.send(packetCommon);
                                    }
                                } else {
                                    byte[] bufEach = composePacketBufferEach(methodKeepAlive, rec, szBranch);
                                    DatagramPacket packet = new DatagramPacket(bufEach, bufEach.length, rec.apMapped.getInetAddr(), rec.apMapped.port);
                                    synchronized(SIPpacketEx.class) {
                                        socket.send(packet);
                                    }
                                }
                            } else if (diff < periodSleep) periodSleep = diff;
                        }
                    } else tblCache.remove(rec);
                    } catch (Exception e) {}
                }
                sleep(periodSleep);
            } catch (Throwable tt) {}
        }
        close();
    }

}
