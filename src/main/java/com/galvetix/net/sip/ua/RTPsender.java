/*
 * Sends an outgoing RTP stream over UDP on its own thread. Callers fill payload slots of a ring
 * buffer through putStack, and runImple drains one slot per packet time, stamping the shared
 * sequence number and timestamp into each header before sending it to the target. While the buffer
 * is empty it waits in 200 ms steps and, when enabled, sends an occasional silent packet. init
 * must run first to open the socket and seed the header, and runImple builds the buffers once a
 * target exists. sendDtmfRfc2833 injects telephone-event packets into the same sequence under
 * lockSequence.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.rtp.RTPpacket;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.telephony.Dtmf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class RTPsender extends RTPuaPacketEx implements RTPsenderBase {
    final public static int TIME_PERIOD_PRESEND = 0;

    /**
     * Timestamp seen on the previous idle pass; if it differs from timestamp, something was sent
     * since, so the idle count restarts.
     */
    protected int timestampForSilent = 0;
    /**
     * Consecutive idle passes with an unchanged timestamp; a silent packet goes out once it passes
     * 6.
     */
    protected int cntForSentSilent = 0;
    /**
     * True while queued packets are being sent, false once the loop finds the buffer empty with
     * silent packets enabled.
     */
    public boolean bSending = false;

    /**
     * Header template: byte 0 and the SSRC in bytes 8-11 are copied into every outgoing buffer,
     * and bytes 2-3 hold the running sequence number shared by voice, silent and DTMF packets.
     */
    public byte[] bufHeader = null;
    /**
     * Running RTP timestamp, seeded from bytes 4-7 of the composed header and advanced by
     * sizePayload per packet.
     */
    public int timestamp = 0;
    public int packettime = 20;
    /**
     * Payload bytes per packet and also the timestamp step, at 8 per millisecond: the default 20
     * ms gives 160.
     */
    public int sizePayload = packettime * 8;

    public byte byteSilence = -1; // PCMU

    /**
     * 16-byte telephone-event packet: a 12-byte header followed by event code, volume with end
     * flag, and a 16-bit duration.
     */
    protected byte[] bufTelEvent = null;
    protected DatagramPacket rtppacketTelEvent = null;

    public boolean bSendSilentPacket = true;

    /**
     * Guards the sequence bytes of bufHeader and timestamp, which the sender thread and
     * sendDtmfRfc2833 callers both advance.
     */
    private final Object lockSequence = new Object();


    // INIT
    //##################################################################
    public void init (Envrnmt env, Logging log, DatagramSocket ds) throws Exception {
        // env and log are assigned through the class name, so they are shared by every instance
        // and a later init overwrites them.
        RTPsender.env = env;
        RTPsender.log = log;

        loglevel = new LogLevel(env.getInt("net.rtp.loglevel.console", 0), env.getInt("net.rtp.loglevel.file", 8));
        // Without a supplied socket one is opened on a port from the configured range; otherwise
        // the given socket is used.
        if (ds == null) {
            int portmin = env.getInt("net.rtp.port.min", RTPpacket.RTP_PORT_MIN);
            int portmax = env.getInt("net.rtp.port.max", RTPpacket.RTP_PORT_MAX);
            openSocket(portmin, portmax, 2);
        } else {
            openSocket(ds);
        }

        if (loglevel.Require(1)) {
            StringBuilder sb = new StringBuilder();
            sb.append("RTP "); sb.append("sender: "); sb.append("start: "); sb.append("tid="); sb.append(tid); sb.append(' ');
            sb.append("port="); sb.append(getLocalPort()); sb.append('\n');
            log.println(sb.toString(), loglevel, 1);
        }


        // The traffic class is read as hex and skipped when 0 or less; if the platform rejects it,
        // TOS_RTP is tried and a second failure is ignored.
        int TOS = env.getHexInt("net.rtp.tos", TOS_RTP);
        if (TOS > 0) {
            try {
                socket.setTrafficClass(TOS);
            } catch (Exception e) {
                try { socket.setTrafficClass(TOS_RTP); } catch (Exception e2) { }
            }
        }

        bufHeader = new byte[12];
        RTPpacket.composeHeaders(bufHeader, 0);
        // Reads bytes 4-7 back as a big-endian int so the running timestamp starts from what
        // composeHeaders wrote; each byte is masked after shifting because Java bytes sign-extend.
        timestamp = ((((int) bufHeader[4])<<24) & 0xFF000000) | ((((int) bufHeader[5])<<16) & 0x00FF0000) | ((((int) bufHeader[6])<<8) & 0x0000FF00) | (((int) bufHeader[7]) & 0x000000FF);

        setResponsePort(true);
    }

    // CLOSE
    //##################################################################
    public void close() {
        // Logging failures are swallowed so super.close() is always reached.
        try {
            if (loglevel.Require(1)) {
                StringBuilder sb = new StringBuilder();
                sb.append("RTP "); sb.append("sender: "); sb.append("close: "); sb.append("tid="); sb.append(tid); sb.append('\n');
                sb.append(" "); sb.append(" "); sb.append(" "); sb.append(" "); sb.append("total="); sb.append(cntPacket); sb.append(' ');
                sb.append("packet/sec="); sb.append(getPacketPerSec()); sb.append('\n');
                log.println(sb.toString(), loglevel, 1);
            }
        } catch (Throwable e) { }

        super.close();
    }

    // MAIN THREAD
    //##################################################################
    public void runImple() {
        // stack
        stack = new RTPstack(env.getInt("net.rtp.stack", STACK_SIZE), 12+sizePayload);

        // timer and wait
        while (isExistence() && apTarget == null) {
            // Polls every 30 ms until a target is set or the thread stops existing.
            try { sleep(30); } catch (Exception e) { }
        }

        // Woken by shutdown rather than a target: nothing is built, so the socket is closed
        // without sending.
        if (!isRunning()) {
            close();
            return;
        }

        // DTMF
        bufTelEvent = new byte[16];
        // The event packet shares byte 0 and the SSRC with the voice stream but carries its own
        // payload type; sequence and timestamp are filled per send.
        bufTelEvent[0] = bufHeader[0];
        bufTelEvent[1] = PayloadTypes.PT_TELEPHONE_EVENT;
        bufTelEvent[8] = bufHeader[8];
        bufTelEvent[9] = bufHeader[9];
        bufTelEvent[10] = bufHeader[10];
        bufTelEvent[11] = bufHeader[11];
        rtppacketTelEvent = new DatagramPacket(bufTelEvent, 16);
        rtppacketTelEvent.setAddress(apTarget.getInetAddr());
        rtppacketTelEvent.setPort(apTarget.port);

        // payload
        if (payloadType == -1) {
            payloadType = 0;
        }
        if (payloadType == 0) {
            byteSilence = -1;
        } else if (payloadType == 8) {
            byteSilence = 85;
        }

        // Each slot gets its constant header bytes once, so putStack only writes payload from
        // offset 12; bAllocated is false while slots are rewritten, and clear() drops anything
        // queued earlier.
        stack.bAllocated = false;
        for (int i=0; i<stack.sizeStack; i++) {
            stack.buf[i][0] = bufHeader[0];
            stack.buf[i][1] = (byte) payloadType;
            stack.buf[i][8] = bufHeader[8];
            stack.buf[i][9] = bufHeader[9];
            stack.buf[i][10] = bufHeader[10];
            stack.buf[i][11] = bufHeader[11];
        }
        stack.clear();
        stack.bAllocated = true;

        // One reusable silent packet whose payload composeSilence generates for the chosen payload
        // type.
        byte[] bufSilent = new byte[stack.sizePacket];
        bufSilent[0] = bufHeader[0];
        bufSilent[1] = (byte) payloadType;
        bufSilent[8] = bufHeader[8];
        bufSilent[9] = bufHeader[9];
        bufSilent[10] = bufHeader[10];
        bufSilent[11] = bufHeader[11];
        RTPpacket.composeSilence(payloadType, bufSilent, 12, sizePayload);
        DatagramPacket packet = new DatagramPacket(bufSilent, stack.sizePacket);
        packet.setAddress(apTarget.getInetAddr());
        packet.setPort(apTarget.port);

        // timeRun is the scheduled send time of the last packet; starting at 0 makes the first
        // active packet look late and take the resync path.
        long tsSleep = 0;
        long timeRun = 0;
        int cntError = 0;

        byte[] buf = null;
        while (isRunning()) {
            try {
                // While muted nothing is sent or dequeued, so queued payload waits.
                if (bMute) {
                    // sleep
                    sleep(10);
                    continue;
                }

                if (!stack.isEmpty()) {
                    // send an active packet

                    buf = stack.buf[stack.out];

                    bSending = true;
                    cntForSentSilent = 0;

                    cntPacket++;

                    // The sequence is a 16-bit counter split over bytes 2-3; a low byte of -1
                    // (0xFF) wraps to 0 and carries into the high byte, e.g. 0x12FF becomes
                    // 0x1300.
                    synchronized (lockSequence) {
                    // sequence and timestamp
                    if (bufHeader[3] == -1) {
                        bufHeader[3] = 0;
                        bufHeader[2] = (byte) (((int) bufHeader[2]) + 1);
                    } else {
                        bufHeader[3] = (byte) (((int) bufHeader[3]) + 1);
                    }
                    timestamp +=  sizePayload;

                    packet.setData(buf);

                    // time check
                    long timeNow = System.currentTimeMillis();
                    // Milliseconds until this packet is due: with packettime 20 and the last
                    // packet scheduled at 1000, a now of 1010 gives 10.
                    tsSleep = packettime - (timeNow - timeRun);

                    // More than 80 ms late, e.g. now 1110 against 1000 gives -90: the schedule
                    // restarts from now, the timestamp jumps 60000, the sequence advances 2 more
                    // with the same carry rule, and the marker bit flags the break.
                    if (tsSleep < -80) {
                        // too late: resynchronize and mark the packet
                        timeRun = timeNow;
                        timestamp += 60000;

                        // sequence
                        if (bufHeader[3] == -1) {
                            bufHeader[3] = 1;
                            bufHeader[2] = (byte) (((int) bufHeader[2]) + 1);
                        } else if (bufHeader[3] == -2) {
                            bufHeader[3] = 0;
                            bufHeader[2] = (byte) (((int) bufHeader[2]) + 1);
                        } else {
                            bufHeader[3] = (byte) (((int) bufHeader[3]) + 2);
                        }

                        buf[1] |= 0x80;
                    } else {
                        // On time or slightly late, the schedule advances by exactly one packet
                        // time, so small delays are caught up rather than accumulated.
                        timeRun += packettime;
                    }

                    buf[2] = bufHeader[2];
                    buf[3] = bufHeader[3];
                    buf[4] = (byte) ((timestamp & 0xFF000000) >> 24);
                    buf[5] = (byte) ((timestamp & 0x00FF0000) >> 16);
                    buf[6] = (byte) ((timestamp & 0x0000FF00) >> 8);
                    buf[7] = (byte) ( timestamp & 0x000000FF);
                    }
                    // Waits of 17 ms or less are skipped and the packet goes out at once.
                    if (tsSleep > 17) {
                        sleep(tsSleep);
                    }

                    // send
                    if (bCheckResponsePort) {
                        // The target is re-read only when the flag was raised, so a changed target
                        // takes effect on the next send.
                        bCheckResponsePort = false;
                        packet.setAddress(apTarget.getInetAddr());
                        packet.setPort(apTarget.port);
                    }
                    socket.send(packet);

                    // The marker is cleared after sending because the slot is reused for later
                    // payloads.
                    buf[1] &= 0x7F;
                    stack.incrementOut();
                } else {
                    // send a silent packet

                    if (bSendSilentPacket) {
                        bSending = false;

                        // Traced from a timestamp change: the first idle pass only records it, the
                        // next seven count 1 to 7, and the eighth sends a silent packet, so with
                        // the 200 ms sleep about one every 1.6 s of silence.
                        if (timestampForSilent != timestamp) {
                            timestampForSilent = timestamp;
                            cntForSentSilent = 0;
                        } else {
                            cntForSentSilent++;
                            if (cntForSentSilent > 6) {
                                cntForSentSilent = 0;
                                timestampForSilent = timestamp;

                                cntPacket++;

                                synchronized (lockSequence) {
                                // sequence
                                if (bufHeader[3] == -1) {
                                    bufHeader[3] = 0;
                                    bufHeader[2] = (byte) (((int) bufHeader[2]) + 1);
                                } else {
                                    bufHeader[3] = (byte) (((int) bufHeader[3]) + 1);
                                }
                                // timestamp
                                timestamp += sizePayload;

                                bufSilent[2] = bufHeader[2];
                                bufSilent[3] = bufHeader[3];
                                bufSilent[4] = (byte) ((timestamp & 0xFF000000) >> 24);
                                bufSilent[5] = (byte) ((timestamp & 0x00FF0000) >> 16);
                                bufSilent[6] = (byte) ((timestamp & 0x0000FF00) >> 8);
                                bufSilent[7] = (byte) ( timestamp & 0x000000FF);
                                }

                                packet.setData(bufSilent);

                                // The next active packet is timed from this silent one, so with a
                                // 20 ms packet time it takes the resync path if it comes over 100
                                // ms later.
                                timeRun = System.currentTimeMillis();

                                if (bCheckResponsePort) {
                                    bCheckResponsePort = false;
                                    packet.setAddress(apTarget.getInetAddr());
                                    packet.setPort(apTarget.port);
                                }
                                socket.send(packet);
                            }
                        }
                    }
                    // Runs on every empty pass, sent or not, so newly queued payload may wait up
                    // to 200 ms.
                    sleep(200);
                }

                cntError = 0;
            } catch (Throwable e) {
                try{
                    // A closed or missing socket ends the loop at once; other failures are logged
                    // and retried until 255 in a row, and a failure inside this handling also ends
                    // it.
                    if (socket == null || socket.isClosed()) {
                        break;
                    } else {
                        if (loglevel.Require(8)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("RTP " + "sender: packet." + cntPacket + ": ERROR: tid=" + tid + "\n");
                            sb.append(Logging.getExceptionMessage(e));
                            log.println(sb.toString(), loglevel, 8);
                        }

                        cntError++;

                        if (cntError < 255) continue;
                    }
                } catch (Throwable e2) { }

                break;
            }
        }
        close();
    }

    // PACKETTIME
    //##################################################################
    public void setPacketTime(int packettime) {
        // Slot and silent packet sizes are fixed from sizePayload when runImple starts, so a later
        // change leaves those buffers at the old size.
        this.packettime = packettime;
        sizePayload = this.packettime * 8;
    }

    // Payload Size
    //##################################################################
    public int getPayloadSize() {
        return sizePayload;
    }

    // PUT DATA
    //##################################################################
    public void putStack(byte[] buf) {
        // Copies payload after the 12-byte header of the slot at in, then publishes it by
        // advancing in; buf must fit in sizePayload bytes and runImple must have created the
        // stack.
        System.arraycopy(buf, 0, stack.buf[stack.in], 12, buf.length);
        stack.incrementIn();
    }

    public void putStack(byte[] buf, int offset, int length) {
        System.arraycopy(buf, offset, stack.buf[stack.in], 12, length);
        stack.incrementIn();
    }

    // INBAND DTMF, RFC2833 DTMF
    //##################################################################
    public void sendDtmfInBand(Dtmf dtmf) {
        // RESERVE
    }

    public void sendDtmfRfc2833(Dtmf dtmf) throws Exception {
        // Needs bufTelEvent from runImple; the marker bit marks only the first event packet and is
        // cleared after that send by rewriting byte 1.
        bufTelEvent[1] |= 0x80;

        // One timestamp step for the whole event: all six packets carry it because they describe
        // the same tone.
        synchronized (lockSequence) {
            // timestamp
            timestamp +=  sizePayload;
            bufTelEvent[4] = (byte) ((timestamp & 0xFF000000) >> 24);
            bufTelEvent[5] = (byte) ((timestamp & 0x00FF0000) >> 16);
            bufTelEvent[6] = (byte) ((timestamp & 0x0000FF00) >> 8);
            bufTelEvent[7] = (byte) ( timestamp & 0x000000FF);
        }

        bufTelEvent[12] = (byte) dtmf.code;
        bufTelEvent[13] = (byte) dtmf.volume;
        // Duration in timestamp units at 8 per millisecond, written as 16 bits big-endian, e.g.
        // 100 ms gives 800 = 0x0320; only the low 16 bits are kept.
        int duration = dtmf.duration * 8;
        bufTelEvent[14] = (byte) ((duration & 0xFF00) >> 8);
        bufTelEvent[15] = (byte) ( duration & 0x00FF);

        // Six packets 20 ms apart, each taking the next number from the shared counter, so they
        // interleave with voice packets from the sender thread.
        for (int i=0; i<6; i++) {
            cntPacket++;

            synchronized (lockSequence) {
                if (bufHeader[3] == -1) {
                    bufHeader[3] = 0;
                    bufHeader[2] = (byte) (((int) bufHeader[2]) + 1);
                } else {
                    bufHeader[3] = (byte) (((int) bufHeader[3]) + 1);
                }

                bufTelEvent[2] = bufHeader[2];
                bufTelEvent[3] = bufHeader[3];
            }

            // From the fourth packet on, the end bit is set in the volume byte, so the last three
            // mark the event finished; byte 13 is rewritten on the next call.
            if (i == 3) {
                bufTelEvent[13] |= 0x80;
            }

            socket.send(rtppacketTelEvent);

            if (i == 0) {
                bufTelEvent[1] = PayloadTypes.PT_TELEPHONE_EVENT;
            }
            sleep(20);
        }
    }

    // SILENT
    //##################################################################
    public void setSendSilentPacket(boolean bSendSilentPacket) {
        this.bSendSilentPacket = bSendSilentPacket;
    }
    public boolean getSendSilentPacket() {
        return bSendSilentPacket;
    }

    public void setTimeoutSessionTimer(long timeout) {
        timeoutSessionTimer = timeout;
    }

    public long getTimeoutSessionInitial() {
        return timeoutSessionInitial;
    }

    // MUTE
    //##################################################################
    public boolean getMute() {
        return bMute;
    }
}
