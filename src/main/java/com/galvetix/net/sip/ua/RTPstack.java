/*
 * Fixed ring buffer of equal-sized packet slots: the producer fills buf[in] and calls incrementIn,
 * the consumer reads buf[out] and calls incrementOut, and in == out means empty. One slot stays
 * unused, so at most sizeStack - 1 packets are held; each instance takes a unique stid from a
 * class-locked counter.
 */
package com.galvetix.net.sip.ua;

public class RTPstack {
    final  public static int SURPLUS_FULL = 4;

    public static int stidLatest = 0;
    public int stid = 1;

    public int sizeStack = 0;
    public int sizePacket = 0;
    public int in = 0;
    public int out = 0;

    public byte[][] buf = null;
    public boolean[] valid = null;
    public int[] offsetData = null;
    public int[] sizeData = null;

    public boolean bAllocated = false;

    //###########################################################
    public RTPstack(int sizeStack, int sizePacket) {
        // stid
        synchronized (RTPstack.class) {
            stidLatest++;
            stid = stidLatest;
        }

        // alloc
        alloc(sizeStack, sizePacket);
    }

    public void alloc(int sizeStack, int sizePacket) {
        // alloc
        bAllocated = false;
        this.sizeStack = sizeStack;
        this.sizePacket = sizePacket;
        buf = new byte[this.sizeStack][this.sizePacket];
        valid = new boolean[this.sizeStack];
        offsetData = new int[this.sizeStack];
        sizeData = new int[this.sizeStack];

        clear();
        bAllocated = true;
    }

    public int getCurrentStackCount() {
        int cnt = in-out;
        // Index distance wrapped into range, e.g. size 10 with in 2 and out 7 gives -5 + 10 = 5.
        if (cnt < 0) cnt += sizeStack;
        return cnt;
    }

    public boolean isEmpty() {
        if (in == out) {
            return true;
        }
        return false;
    }

    public boolean isFull() {
        if (in > out) {
            if (out == 0 && in == sizeStack-1) return true;
        } else {
            if ((out - in) == 1) return true;
        }

        return false;
    }

    public boolean isAlmostFull() {
        if (in > out) {
            // True within SURPLUS_FULL + 1 slots of the usable limit: with size 50, in - out of 45
            // or more, or out - in of 5 or less once in has wrapped.
            if ((in - out) >= (sizeStack - SURPLUS_FULL - 1)) return true;
        } else {
            if (in < out && (out - in) <= SURPLUS_FULL + 1) return true;
        }

        return false;
    }

    /**
     * Discards everything queued by moving in onto out; slot bytes are left as they are.
     */
    public synchronized void clear() {
        in = out;
    }

    public synchronized void incrementOut() {
        // Refuses to pass in, so reading from an empty buffer cannot overtake the writer.
        if (in == out) return;
        int tmpout = out + 1;
        if (tmpout >= sizeStack) {
            tmpout = 0;
        }
        out = tmpout;
    }

    public synchronized void incrementIn() {
        int tmpin = in + 1;
        if (tmpin >= sizeStack) {
            tmpin = 0;
        }
        in = tmpin;
    }
}
