/*
 * Holds one receiver's decoded audio in a 24000-byte ring buffer, each byte a sample with 127 as
 * the zero level. addBuffer_g711 writes G.711 input with reduced gain, drops some zero-level
 * samples depending on the backlog and turns quiet frames into silence. prepareRead marks a buffer
 * ready. The static getData_G711 then sums one 160-sample chunk of every ready buffer and µ-law
 * encodes it with soft limiting. endRead advances the read position by the 480 samples of three
 * chunks.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.sound.PcmUtil;
import com.galvetix.sound.UlawUtil;

/**
 * Buffers the PCM sound of a receiver for conference mixing.
 */
public class PCMBuffer{

    public static int BUFFER_SIZE      = 24000;

    public static int MIN_SIZE         = 1200; // 
    /**
     * Backlog per step of frameskip in addFrame: each 800 queued bytes lower it by one from 10.
     */
    public static int CUTDOWN1_RATE    = 800;  
    public static int CUTDOWN2_RATE    = 2400;
    public static int CUTDOWN3_RATE    = 4000; 
    /**
     * Gap between prepared reads, in the units of lasttime, after which prepareRead waits for
     * MIN_SIZE bytes again.
     */
    public static int TIME_NONSEQ      = 240;
    public static int FRAME            = 40;
    public final   byte[] fworkbuf     = new byte[FRAME];
    //
    public final   byte[] buf          = new byte[BUFFER_SIZE];
    public static int HIGHVOLUME       = 200;
    public static int LOWVOLUME        = 10;
    protected int posRead  = 0;
    protected int posWrite = 0;

    protected int currentstacksize = 0;
    /**
     * When set, queued data wraps past the end of buf and updateStackSize counts both parts.
     */
    protected boolean sep          = false; // buf has a separate

    protected long lasttime        = 0;

    protected static boolean bCutDown   = false;

    protected boolean bPreparedRead        = false;

    protected int     extragain           = 0;

    public void updateStackSize(){
        // Example: with sep, posRead 23000 and posWrite 1000 give 24000-23000+1000 = 2000 queued
        // bytes.
        if(sep)
            currentstacksize = BUFFER_SIZE-posRead+posWrite;
        else
            currentstacksize = posWrite-posRead;
    }

    /**
     * Wraps posWrite+offset once in either direction, so offset must lie within ±BUFFER_SIZE.
     */
    private int getWritePos(int offset){
        int i = posWrite+offset;

        if(BUFFER_SIZE<=i){
            i-=BUFFER_SIZE;
        }else if(i<0){
            i+=BUFFER_SIZE;
        }

        return i;
    }

    public synchronized void addBuffer_g711(byte[] scr, int scroffset, int len){
        updateStackSize();
        // Input that would overfill the ring is dropped whole. Bytes beyond a multiple of FRAME
        // are ignored, so 170 bytes give 4 frames.
        if(currentstacksize+len > BUFFER_SIZE) return;

        int nframe = len / FRAME;
        for(int i=0; i<nframe; i++){
            for(int j=0; j<FRAME; j++) fworkbuf[j] = UlawUtil.ulawToPcm2(scr[i*FRAME+j]);
            addFrame(fworkbuf, FRAME);
        }
    }

    private void addFrame(byte[] frame, int len){
        // Frames at or below LOWVOLUME are never copied; once CUTDOWN3_RATE bytes are queued they
        // become FRAME bytes of 127, otherwise they are dropped.
        int vol = PcmUtil.getVolume(fworkbuf, 0, len);
        if(vol<=LOWVOLUME){ // check silence
            if(CUTDOWN3_RATE<=currentstacksize){
                if(CUTDOWN2_RATE<=currentstacksize){
                    addSilence(len);        //All silence
                }else{
                    addSilence(len/2);      //1/2 silence
                }
            }
        }else{
            // volk is at most 0.5 because the subtracted term is at least 50; vol 1000 gives
            // (100-50)/100 = 0.5, which halves each sample's distance from 127.
            float volk = (100-Math.max(50, (vol-HIGHVOLUME)/100))/100f;

            // With 4000 bytes queued, frameskip is 10-5 = 5 and every sixth zero-level sample of
            // the frame is left out. From 8000 queued bytes it is 0 or below and every sample is
            // kept.
            int frameskip = 10-currentstacksize/CUTDOWN1_RATE;
            if(frameskip<=0){
                for(int i=0; i<frame.length; i++){
                    buf[posWrite] = (byte)((frame[i]-127)*volk+127);
                    posWrite++;
                    if(posWrite==BUFFER_SIZE) posWrite=0;
                }
            }else{
                int skipcount   = 0;
                int silencecode = 127;  //zero level
                for(int i=0; i<frame.length; i++){
                    if(silencecode==frame[i]){              //check silence
                        skipcount++;
                        if(skipcount>frameskip){
                            skipcount=0;
                            continue;                       //skip
                        }
                    }

                    buf[posWrite] = (byte)((frame[i]-127)*volk+127);
                    posWrite++;
                    if(posWrite==BUFFER_SIZE) posWrite=0;
                }
            }
        }
    }

    private void addSilence(int len){
        // Example: posWrite 23990 and len 40 fill 23990-23999 and 0-29, leaving posWrite at 30.
        int indexe = Math.min(posWrite+len, PCMBuffer.BUFFER_SIZE);
        int indexs = Math.max(posWrite+len-PCMBuffer.BUFFER_SIZE, 0);

        for(int i=posWrite; i<indexe; i++) buf[i] = 127;
        for(int i=0; i<indexs; i++) buf[i] = 127;

        posWrite = getWritePos(len);
    }


    public synchronized void prepareRead(long lasttime){
        updateStackSize();
        // A buffer becomes readable only with at least 480 bytes queued. After a gap of
        // TIME_NONSEQ or more since its last prepared read, it must first build up MIN_SIZE bytes.
        // lasttime is stamped only on success.
        if(currentstacksize<480 //GRAN*2
            || ( (lasttime-this.lasttime) >= TIME_NONSEQ
                    && currentstacksize<MIN_SIZE)){ // time has passed or not
            return;
        }

        bPreparedRead = true;
        this.lasttime = lasttime;
    }

    public synchronized void endRead(){
        bPreparedRead = false;

        // Consumes exactly the three 160-byte chunks read at offsets 0, 160 and 320.
        posRead += 480; //GRAN*2
        if(posRead>=BUFFER_SIZE) posRead-=BUFFER_SIZE;
    }



    

    /** Get data and store to sender.(Called from AudioExchanger#sendConfPacket_G711) */
    public static boolean getData_G711(RTPreceiverEx[] pcmbufs, RTPsenderEx dsts, 
                                            int offset, int offadd){
        // Reads chunk offadd (posRead+offadd*160) of each ready buffer into the first 160 entries
        // of mixbuf. The first ready buffer overwrites them and each later one adds to them.
        // Buffers not prepared contribute nothing.
        int cntRead = 0;
        for(int i=0; i<pcmbufs.length; i++){
            PCMBuffer pcmbuf = pcmbufs[i].pcmBuf;

            if(pcmbuf.bPreparedRead){
                if(cntRead>0){
                    pcmbuf.readBufferMix(dsts.mixbuf, offadd*160, 160);
                }else{
                    pcmbuf.readBuffer(dsts.mixbuf, offadd*160, 160);
                }
                cntRead++;
            }
        }

        copyBuf_G711(dsts.mixbuf, dsts.bufPacket, offset);
        return true;
    }

    /** Called from getData_G711() */
    protected static void copyBuf_G711(short[] inbuf, byte[] outbuf, int offset){
        // Samples beyond ±90 keep 40% of the excess and are capped at ±127, then shifted back to
        // the 127-centred form for µ-law. Example: 140 becomes 90+50*0.4 = 110, and 300 becomes
        // 174, capped to 127.
        int tone=90;
        for(int i=0; i<inbuf.length; i++){
            short inb = inbuf[i];
            if(inb>tone){
                inb = (short)(tone+(inb-tone)*0.4);
                if(inb>127) inb=Byte.MAX_VALUE;
            }else if(inb<-tone){
                inb = (short)(-tone+(inb+tone)*0.4);
                if(-127>inb) inb=-Byte.MAX_VALUE;
            }

            outbuf[i] = UlawUtil.pcm2Ulaw(
                        (byte)(inb+127));
        }
    }

    protected void readBufferMix(short[] inbuf, int off, int len){
        // Adds len samples, taken as signed distances from 127, starting off past posRead. A start
        // past the end is wrapped first, and a span crossing the end continues from index 0.
        // Example: posRead 23900, off 0 and len 160 read 23900-23999, then 0-59.
        int posReadS = posRead+off;
        int posReadE = posReadS+len;
        int posReadS2 = 0;
        int posReadE2 = 0;
        if(posReadS>=BUFFER_SIZE){
            posReadS -= BUFFER_SIZE;
            posReadE = posReadS+len;
        }else if(posReadE>BUFFER_SIZE){
            posReadS2 = 0;
            posReadE2 = posReadE-BUFFER_SIZE;
            posReadE = BUFFER_SIZE;
        }

        int j=0;
        for(int i=posReadS; i<posReadE; i++ ) inbuf[j++] += (short)(buf[i]-127);

        for(int i=posReadS2; i<posReadE2; i++) inbuf[j++] += (short)(buf[i]-127);
    }

    protected void readBuffer(short[] inbuf, int off, int len){
        // Same wrapping as readBufferMix, but it overwrites inbuf, which getData_G711 uses for the
        // first ready speaker.
        int posReadS = posRead+off;
        int posReadE = posReadS+len;
        int posReadS2 = 0;
        int posReadE2 = 0;
        if(posReadS>=BUFFER_SIZE){
            posReadS -= BUFFER_SIZE;
            posReadE = posReadS+len;
        }else if(posReadE>BUFFER_SIZE){
            posReadS2 = 0;
            posReadE2 = posReadE-BUFFER_SIZE;
            posReadE = BUFFER_SIZE;
        }

        int j=0;
        for(int i=posReadS; i<posReadE; i++ ) inbuf[j++] = (short)(buf[i]-127);

        for(int i=posReadS2; i<posReadE2; i++) inbuf[j++] = (short)(buf[i]-127);
    }
}
