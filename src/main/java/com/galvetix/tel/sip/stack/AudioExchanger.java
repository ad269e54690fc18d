/*
 * Relays RTP audio between SIP handlers. Each handler lists the receivers it hears (exSpeaker) and
 * the senders that hear it (exListener), and addHandler and removeHandler rewire these lists under
 * the instance lock, replacing the hdls array rather than editing it. For each received packet,
 * exec either forwards it directly to a listener that hears exactly one speaker, rewriting
 * sequence, timestamp and SSRC, or queues its PCM for mixing. One shared background thread,
 * started when the class is initialised, calls sendConfPackets on every registered instance about
 * every 60 ms. Each listener with several speakers then gets three mixed 160-byte G.711 packets
 * built from the speakers' PCMBuffers.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.Lst;
import com.galvetix.util.Util;

import java.net.DatagramPacket;
import java.util.Arrays;

public class AudioExchanger{
    public static int PAYLOADTYPE_ILBC = 97;

//////////////////////////////////////////////////////////////////
// AudioExchanger members
//////////////////////////////////////////////////////////////////
    private final int            ASIZE  = 8;

//////////////////////////////////////////////////////////////////
// static
//////////////////////////////////////////////////////////////////
    // Sending thread
    private static final ConfPacketSendingThread sendthread = 
        new ConfPacketSendingThread();


    /** for confroom calling */
    protected SIPhandlerEx[] hdls = new SIPhandlerEx[0];
    protected final AryLst lTmpSpeakers = new AryLst(ASIZE);

    /** 
     * Constructor. 
     */
    public AudioExchanger(){
        // Registers with the single shared ConfPacketSendingThread, so its next cycle includes
        // this instance's conference listeners.
        sendthread.addAutioEx(this);
    }

    /** for change paths calling (lock) */
    public synchronized void addHandler(SIPhandlerEx sh){
        // Links the new handler sh with each existing handler h0 in both directions. When sh
        // speaks and h0 listens, sh's receiver joins h0.exSpeaker and h0's sender is collected for
        // sh.exListener. When sh listens and h0 speaks, sh's sender joins h0.exListener and h0's
        // receiver is collected for sh.exSpeaker. Example: h0 speaks and listens and sh only
        // listens, so h0.exListener gains sh's sender, sh.exSpeaker becomes [h0's receiver] and
        // sh.exListener stays empty.
        AryLst newlspeaker = new AryLst();
        AryLst newllistener = new AryLst();
        for(int i=hdls.length-1; i>=0; i--){
            SIPhandlerEx h0 = hdls[i];

            if(sh.exSpeak && h0.exListen){
                // Arrays grow by copying into a new array and swapping the reference, so a thread
                // that already read the old array keeps a complete one.
                RTPreceiverEx[] prece = new RTPreceiverEx[h0.exSpeaker.length+1];
                System.arraycopy(h0.exSpeaker, 0, prece, 0, h0.exSpeaker.length);
                prece[prece.length-1] = (RTPreceiverEx) sh.rtpReceiver;
                h0.exSpeaker = prece;
                newlspeaker.add(h0.rtpSender);
            }

            if(sh.exListen && h0.exSpeak){
                RTPsenderEx[] prsend = new RTPsenderEx[h0.exListener.length+1];
                System.arraycopy(h0.exListener, 0, prsend, 0, h0.exListener.length);
                prsend[prsend.length-1] = (RTPsenderEx)sh.rtpSender;
                h0.exListener = prsend;
                ((RTPsenderEx)h0.rtpSender).initEx();
                newllistener.add(h0.rtpReceiver);
            }

            // A handler hearing more than one receiver is fed by mixing, so initPCMBuffer is
            // called on each of those receivers; handlers hearing a single receiver are forwarded
            // directly by exec and skip this.
            if(h0.exSpeaker.length>1){
                for(int j=h0.exSpeaker.length-1; j>=0; j--)
                    h0.exSpeaker[j].initPCMBuffer();
            }
        }

        // sh's own lists are rebuilt from the collected peers, replacing whatever it held before.
        sh.exListener = new RTPsenderEx[newlspeaker.size()];
        newlspeaker.toArray(sh.exListener);
        sh.exSpeaker = new RTPreceiverEx[newllistener.size()];
        newllistener.toArray(sh.exSpeaker);
        if(sh.exSpeaker.length>1){
            for(int i=sh.exSpeaker.length-1; i>=0; i--)
                sh.exSpeaker[i].initPCMBuffer();
        }

        if(sh.exSpeak) ((RTPsenderEx)sh.rtpSender).initEx();

        SIPhandlerEx[] hdlstmp = new SIPhandlerEx[hdls.length+1];
        System.arraycopy(hdls, 0, hdlstmp, 0, hdls.length);
        hdlstmp[hdlstmp.length-1] = sh;

        // sh is published in hdls only after its own lists are built.
        hdls = hdlstmp;
    }

    /** Removes the handler and its paths from the other handlers.
     */
    public synchronized void removeHandler(SIPhandlerEx sh){
        // An unknown handler is only logged; its paths are still cleared and its sender and
        // receiver are still filtered out of every remaining handler.
        int idx = Util.getArrayIndexOf(hdls, sh);
        if(idx<0){
            Dump.out.error("AudioExchanger#removeHandler 1 "+
                                                    sh);
        }else{
            SIPhandlerEx[] tmphdls = new SIPhandlerEx[hdls.length-1];
            System.arraycopy(hdls, 0, tmphdls, 0, idx);
            System.arraycopy(hdls, idx+1, tmphdls, idx, hdls.length-(idx+1));
            hdls = tmphdls;
        }

        // clear paths
        sh.exListener = new RTPsenderEx[0];
        sh.exSpeaker = new RTPreceiverEx[0];

        // remove its sender/receiver from the remaining handlers
        for(int i=hdls.length-1; i>=0; i--){
            SIPhandlerEx h0 = hdls[i];

            // Filters sh's sender out of h0.exListener; j2 counts removed entries as a negative
            // shift, so kept entries move left. Example: [a, s, b] with s removed gives j2=-1 and
            // rses [a, b, null], which is copied to length 2 as [a, b]. The array is replaced only
            // when something was removed.
            RTPsenderEx[] rses = new RTPsenderEx[h0.exListener.length];
            int j2=0;
            for(int j=0; j<h0.exListener.length; j++){
                if(h0.exListener[j]==sh.rtpSender){
                    j2--;
                }else{
                    rses[j+j2] = h0.exListener[j];
                }
            }
            if(j2!=0)   h0.exListener = Arrays.copyOf(rses, rses.length+j2);

            RTPreceiverEx rers[] = new RTPreceiverEx[h0.exSpeaker.length];
            j2 = 0;
            for(int j=0; j<h0.exSpeaker.length; j++){
                if(h0.exSpeaker[j]==sh.rtpReceiver){
                    j2--;
                }else{
                    rers[j+j2] = h0.exSpeaker[j];
                }
            }
            if(j2!=0)   h0.exSpeaker = Arrays.copyOf(rers, rers.length+j2);
        }
    }


    /** Main. */
    public void exec(RTPreceiverEx receiver){
        // Handles one received packet. A sender whose handler hears exactly one receiver gets the
        // packet directly. For senders whose handler hears several, the packet is decoded into the
        // receiver's PCMBuffer only once (first_mix), however many such senders there are.
        // Example: three listeners hearing 1, 2 and 3 speakers give one pathThru call and one
        // createPCMData call.
        RTPsenderEx[] senders = receiver.sh.exListener;
        boolean first_mix = true;
        for(int i=0; i<senders.length; i++){
            try{
                int sz = senders[i].sh.exSpeaker.length;
                if(sz==1){
                    pathThru(receiver, senders[i]);
                }else if(1<=sz && first_mix){
                    first_mix = false;
                    createPCMData(receiver);
                }
            }catch(java.io.IOException ioe){
                Dump.out.error("", ioe);
                removeHandler(senders[i].sh);
            }catch(Throwable exx){
                Dump.out.error("", exx);
                removeHandler(senders[i].sh);
            }
        }
    }

    /** Stores received data for mixing. Subclasses may override this. */
    public void createPCMData(RTPreceiverEx rpr){
        makePCMData_fromG711(rpr);
    }

    /** to PCMBuffer. (createPCMData()) */
    public void makePCMData_fromG711(RTPreceiverEx scr){
        // idxTmp selects the ring slot in the receiver's stack holding the packet just received,
        // with offsetData and sizeData giving its payload start and length.
        int idx = scr.idxTmp;
        scr.pcmBuf.addBuffer_g711(scr.stack.buf[idx], 
                scr.stack.offsetData[idx], 
                scr.stack.sizeData[idx]);
    }

    /** to Sender. */
    public void pathThru(RTPreceiverEx scr, RTPsenderEx dst) 
        throws java.io.IOException{
        pathThru_G711_G711(scr, dst);
    }

    /** to Sender. (pathThru()) */
    public void pathThru_G711_G711(RTPreceiverEx scr, RTPsenderEx dst)
        throws java.io.IOException{
        // Forwards the received packet to dst, rewriting its RTP header in place from dst's state:
        // sequence in bytes 2-3, timestamp in 4-7 and SSRC in 8-11. The listener therefore sees
        // one continuous stream. The first packet fixes timestampOffset so the outgoing timestamp
        // continues from dst.timestamp plus one payload. Example: incoming 5000, dst.timestamp
        // 1000 and sizePayload 160 give offset 3840 and outgoing 1160, with the marker bit set. An
        // offset that works out to 0 counts as unset and is computed again on the next packet.
        int idx = scr.idxTmp;
        int timestmp1 = scr.timestamp;

        byte[]inbuf        = scr.stack.buf[idx];
        DatagramPacket sp  = scr.rtppacket;

        // src.size==240 -> 160 160(split)

        // no target or currently sending
        if(dst.apTarget==null || dst.bSending) return;

        // A 240-byte payload (30 ms at G.711's 8000 one-byte samples per second) is regrouped into
        // 160-byte packets, so two consecutive inputs become three outputs, tracked by dst.idx30.
        // Example: inputs at T and T+240 go out as three packets. The first is T (bytes 0-159 of
        // the first input). The second is T+160 (bytes 160-239 of the first plus 0-79 of the
        // second). The third is T+320 (bytes 80-239 of the second).
        if(scr.stack.sizeData[idx]==240){   // 240 bytes: resent as 160-byte packets
            if(dst.idx30==0){ // 1st: send the first 160 bytes, keep the rest for the next timing
                dst.idx30 = 1;
                dst.cntPacket ++;
                // The sequence number counts as a 16-bit big-endian value: low byte 3 wraps from
                // 0xff to 0 and carries into byte 2.
                if(dst.bufHeader[3]==(byte)0xff){ dst.bufHeader[2]++; dst.bufHeader[3] = 0; }
                else { dst.bufHeader[3]++; }
                inbuf[2] = dst.bufHeader[2];
                inbuf[3] = dst.bufHeader[3];

                if(dst.timestampOffset==0){ //timestampOffset rounding(if 0 0)
                    dst.timestampOffset = timestmp1 - dst.timestamp - dst.sizePayload;
                    inbuf[1] |= 0x80; //marker
                }
                dst.timestamp = timestmp1 - dst.timestampOffset;
                // The timestamp is written big-endian, most significant byte first.
                inbuf[4] = (byte)((dst.timestamp&~0x00ffffff)>>24); //timestamp(1ch)
                inbuf[5] = (byte)((dst.timestamp&0x00ff0000)>>16);
                inbuf[6] = (byte)((dst.timestamp&0x0000ff00)>> 8);
                inbuf[7] = (byte)((dst.timestamp&0x000000ff)>> 0);

                inbuf[8] = dst.bufHeader[8];
                inbuf[9] = dst.bufHeader[9];
                inbuf[10] = dst.bufHeader[10];
                inbuf[11] = dst.bufHeader[11];

                // Sending only the header plus 160 bytes leaves the last 80 payload bytes in the
                // receiver's stack slot, where the next 240-byte packet reads them through
                // idxPrev.
                sp.setLength(scr.stack.offsetData[idx]+160);
                        // header+160
                sp.setAddress(dst.apTarget.getInetAddr());
                sp.setPort(dst.apTarget.port);
                dst.socket.send(sp);

            }else{  // 2:round this timing
                dst.idx30 = 0;
                dst.bufPacket[0] = dst.bufHeader[0];
                dst.bufPacket[1] = dst.bufHeader[1];
                // send 160 & 160(split)
                dst.cntPacket ++;
                // The previous ring slot, wrapping to the last slot from index 0, is read as the
                // earlier 240-byte packet.
                int idxPrev = idx-1;
                if(idxPrev<0) idxPrev = scr.stack.sizeStack-1;
                // latest
                if(dst.bufHeader[3]==(byte)0xff){ dst.bufHeader[2]++; dst.bufHeader[3] = 0; }
                else { dst.bufHeader[3]++; }
                dst.bufPacket[2] = dst.bufHeader[2];
                dst.bufPacket[3] = dst.bufHeader[3];
                if(dst.timestampOffset==0){ //timestampOffset rounding(if 0 0)
                    dst.timestampOffset = timestmp1 - dst.timestamp - dst.sizePayload;
                    dst.bufPacket[1] |= 0x80;
                }
                // This packet starts 80 samples before the current input, at the earlier packet's
                // byte 160.
                dst.timestamp = timestmp1 - dst.timestampOffset-80; //80timestamp
                dst.bufPacket[4] = (byte)((dst.timestamp&~0x00ffffff)>>24); //timestamp(1ch)
                dst.bufPacket[5] = (byte)((dst.timestamp&0x00ff0000)>>16);
                dst.bufPacket[6] = (byte)((dst.timestamp&0x0000ff00)>> 8);
                dst.bufPacket[7] = (byte)((dst.timestamp&0x000000ff)>> 0);

                dst.bufPacket[8] = dst.bufHeader[8];
                dst.bufPacket[9] = dst.bufHeader[9];
                dst.bufPacket[10] = dst.bufHeader[10];
                dst.bufPacket[11] = dst.bufHeader[11];
                System.arraycopy(scr.stack.buf[idxPrev], scr.stack.offsetData[idxPrev]+160, 
                        dst.bufPacket, 12, 80);
                System.arraycopy(inbuf, scr.stack.offsetData[idx], 
                        dst.bufPacket, 80+12, 80);

                // Built in dst.bufPacket rather than in place, because its payload comes from two
                // receiver slots.
                sp = new DatagramPacket(dst.bufPacket, 0, 80*2+12);
                sp.setAddress(dst.apTarget.getInetAddr());
                sp.setPort(dst.apTarget.port);
                dst.socket.send(sp);

                // now latest
                dst.cntPacket ++;
                if(dst.bufHeader[3]==(byte)0xff){ dst.bufHeader[2]++; dst.bufHeader[3] = 0; }
                else { dst.bufHeader[3]++; }
                dst.bufPacket[2] = dst.bufHeader[2];
                dst.bufPacket[3] = dst.bufHeader[3];
                // +80
                dst.timestamp = timestmp1 - dst.timestampOffset+80;
                dst.bufPacket[4] = (byte)((dst.timestamp&~0x00ffffff)>>24); //timestamp(1ch)
                dst.bufPacket[5] = (byte)((dst.timestamp&0x00ff0000)>>16);
                dst.bufPacket[6] = (byte)((dst.timestamp&0x0000ff00)>> 8);
                dst.bufPacket[7] = (byte)((dst.timestamp&0x000000ff)>> 0);

                // Bytes 80-239 of the current input, 160 bytes, reuse the same packet buffer,
                // keeping header bytes 0-1 and 8-11 set above.
                System.arraycopy(inbuf,scr.stack.offsetData[idx]+80, 
                                dst.bufPacket,12, 
                                240-80);

                sp.setData(dst.bufPacket, 0, 160+12);
                sp.setAddress(dst.apTarget.getInetAddr());
                sp.setPort(dst.apTarget.port);
                dst.socket.send(sp);
            }
        }else{
            // Any other payload size is forwarded as one packet with only the header rewritten.
            dst.cntPacket ++;

            if(dst.bufHeader[3]==(byte)0xff){ dst.bufHeader[2]++; dst.bufHeader[3] = 0; }
            else { dst.bufHeader[3]++; }
            inbuf[2] = dst.bufHeader[2];
            inbuf[3] = dst.bufHeader[3];

            if(dst.timestampOffset==0){ //timestampOffset rounding(if 0 0)
                dst.timestampOffset = timestmp1 - dst.timestamp - dst.sizePayload;
                inbuf[1] |= 0x80;
            }
            dst.timestamp = timestmp1 - dst.timestampOffset;
            inbuf[4] = (byte)((dst.timestamp&~0x00ffffff)>>24); //timestamp(1ch)
            inbuf[5] = (byte)((dst.timestamp&0x00ff0000)>>16);
            inbuf[6] = (byte)((dst.timestamp&0x0000ff00)>> 8);
            inbuf[7] = (byte)((dst.timestamp&0x000000ff)>> 0);

            inbuf[8] = dst.bufHeader[8];
            inbuf[9] = dst.bufHeader[9];
            inbuf[10] = dst.bufHeader[10];
            inbuf[11] = dst.bufHeader[11];
            sp.setAddress(dst.apTarget.getInetAddr());
            sp.setPort(dst.apTarget.port);
            dst.socket.send(sp);
        }
    }

    /** Called from ConfPacketSendingThread */
    public void sendConfPackets(long lasttick) throws java.io.IOException{
        // Reads hdls once without the lock; addHandler and removeHandler replace the array rather
        // than editing it, so this loop works over one array. Only handlers hearing more than one
        // receiver get mixed packets, because single-speaker listeners are fed by pathThru.
        SIPhandlerEx[] hs = hdls;
        for(int i=hs.length-1; i>=0; i--)
            if(hs[i].exSpeaker.length>1)
                sendConfPackets(hs[i], lasttick);
    }

    /** to Sender. (sendConfPackets()) */
    public void sendConfPackets(SIPhandlerEx confroom, long lasttick)
                                        throws java.io.IOException{
        sendConfPacket_G711(confroom, lasttick);
    }

    /** to Sender. */
    public void sendConfPacket_G711(SIPhandlerEx confroom, long lasttick)
        throws java.io.IOException{
                
        // Sends three consecutive 160-byte packets per call to the conference listener, each
        // filled by PCMBuffer.getData_G711 with chunk index offset 0, 1 and 2. The first time,
        // timestampOffset is set to 1 only as a started flag, the timestamp jumps by 6000 and the
        // marker bit is set. Later packets clear the marker. Each packet then advances the
        // timestamp by sizePayload; at 160, one call adds 480.
        RTPsenderEx dst = (RTPsenderEx) confroom.rtpSender;

        byte[]  outbuf = dst.bufPacket;
        DatagramPacket sp = new DatagramPacket(outbuf, 0, 160+12);

        if(dst.apTarget==null || dst.bSending) return;

        outbuf[0] = dst.bufHeader[0];
        outbuf[1] = dst.bufHeader[1];

        // three packets per sending cycle
        for(int offset=0; offset<3; offset++){
            dst.cntPacket ++;

            if(dst.bufHeader[3]==(byte)0xff){ dst.bufHeader[2]++; dst.bufHeader[3] = 0; }
            else { dst.bufHeader[3]++; }
            outbuf[2] = dst.bufHeader[2];
            outbuf[3] = dst.bufHeader[3];

            if(dst.timestampOffset==0){ //timestampOffset rounding(if 0 0)
                dst.timestampOffset = 1;
                dst.timestamp += 6000;
                outbuf[1] |= 0x80;
            }else{
                outbuf[1] &=~ 0x80;
            }

            dst.timestamp = dst.timestamp+dst.sizePayload;
            outbuf[4] = (byte)((dst.timestamp&~0x00ffffff)>>24); //timestamp(1ch)
            outbuf[5] = (byte)((dst.timestamp&0x00ff0000)>>16);
            outbuf[6] = (byte)((dst.timestamp&0x0000ff00)>> 8);
            outbuf[7] = (byte)((dst.timestamp&0x000000ff)>> 0);

            outbuf[8] = dst.bufHeader[8];
            outbuf[9] = dst.bufHeader[9];
            outbuf[10] = dst.bufHeader[10];
            outbuf[11] = dst.bufHeader[11];

            sp.setAddress(dst.apTarget.getInetAddr());
            sp.setPort(dst.apTarget.port);

            PCMBuffer.getData_G711(
                        confroom.exSpeaker, dst, 
                        12, offset);

            dst.socket.send(sp);
        }
    }



    /** Periodically sends the conference packets of every registered exchanger. */
    static class ConfPacketSendingThread extends Thread{
        /**
         * Registry of exchangers; addAutioEx and removeAutioEx lock on this thread object.
         */
        private Lst lstEx = new Lst(8);
        public ConfPacketSendingThread(){
            super();
            // Starting from the constructor means the one static instance begins running when
            // AudioExchanger is first initialised.
            start();
        }

        public void run(){
            int ecnt=0;
            try{
                while(lstEx.size()==0) sleep(100L);   // wait for the first exchanger
            }catch(Exception exx){}

            // The first deadline is 60 ms after the first exchanger appears. Each cycle then adds
            // exactly 60 ms, so the schedule follows fixed slots rather than drifting with
            // processing time.
            long rete = (System.currentTimeMillis())+(40+20);

            while(true){
                try{
                    long  mst    = System.currentTimeMillis();
                    // Sleeps only when more than 15 ms remain, so a late loop runs cycles
                    // back-to-back until it reaches its deadlines again.
                    if(rete-mst>15) sleep(rete-mst);

                    // every audioexchanger
                    for(int i=lstEx.size()-1; i>=0; i--){
                        AudioExchanger exdone = null;
                        try{
                            exdone = (AudioExchanger) lstEx.get(i);
                        }catch(Exception xx1){
                            // If fetching an entry fails, the remaining exchangers are skipped for
                            // this cycle.
                            break;  // jump over
                        }

                        try{
                            exdone.sendConfPackets(rete);
                        }catch(Exception xx2){
                            Dump.out.error("", xx2);
                        }
                    }
                } catch (Throwable thr) {
                    // ecnt is never reset, so each failure waits 500 ms longer than the previous
                    // one; the third error sleeps 1500 ms.
                    ecnt++;
                    Dump.out.error("", thr);
                    try{
                        sleep(500*ecnt);
                    }catch(Exception xx){}
                }

                rete+=60;
            }
        }

        public synchronized void addAutioEx(AudioExchanger ex){
            lstEx.add(ex);
        }
        public synchronized void removeAutioEx(AudioExchanger ex){
            lstEx.remove(ex);
        }
    }

}
