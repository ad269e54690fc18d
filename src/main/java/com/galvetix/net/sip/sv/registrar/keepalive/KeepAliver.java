/*
 * Sends periodic SIP keepalive requests over UDP to registered addresses, as an abstract thread
 * base whose subclasses decide which addresses get one and when. init stores the listener and
 * environment, takes the listener port, runs the subclass init and records the thread in the
 * listener's thread table. A packet is either composed per destination, with a Call-ID and tag
 * derived from the registered URL's hash, or built once as a shared packet. The shared packet's
 * CSeq bytes are rewritten in place before each send. updateCommonPacket only acts once
 * prepareCommonPacket has composed that shared buffer.
 */
package com.galvetix.net.sip.sv.registrar.keepalive;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.net.DatagramPacket;

public abstract class KeepAliver extends SIPthread {

    /**
     * Milliseconds: subclasses compare it with System.currentTimeMillis() differences and pass it
     * to sleep.
     */
    public static final int DEFAULT_TIME_INTERVAL = 10000; // 10 sec.
    public static final String DEFAULT_METHOD = "OPTIONS";
    /**
     * CSeq counters wrap back to 1 past this value, which keeps the number at most five digits,
     * the room updateCommonPacket has for rewriting it in place.
     */
    public static final int MAX_SEQ = 99999;

    SIPlistener listener = null;
    Envrnmt env = null;

    /**
     * Wraps bufPacketCommon itself, so in-place CSeq rewrites change what the next send carries
     * without building a new packet.
     */
    DatagramPacket packetCommon = null;
    byte[] bufPacketCommon = null;
    byte[] bufBranchCommon = null;
    /**
     * Stays -1 until composePacketBufferCommon runs, and updateCommonPacket does nothing while it
     * is not positive.
     */
    int idxCseq = -1;

    int portListen = SIPaddrPort.SIP_PORT;


    /**
     * Fields are set before the subclass init() runs because subclass init methods read listener
     * and env. The thread is then registered under its concrete class name, so another instance of
     * the same class takes over that key.
     */
    public void init(SIPlistener listener, Envrnmt env) throws Exception {
        this.listener = listener;
        this.env = env;
        bRemoval = false;
        if (env != null) {
            setPriority(env.getInt("net.registrar.awake.thread.priority", Thread.MIN_PRIORITY));
        }
        portListen = SIPaddrPort.getListenerPort();
        init();
        listener.tblSIPthread.put(getClass().getName(), this);
    }

    public abstract void init() throws Exception;



    @Override
    public void toOnDeathbed() {
        super.toOnDeathbed();
        // Wakes the thread from sleep so the run loop's isRunning() check is reached promptly; the
        // resulting InterruptedException is swallowed by the subclasses' catch blocks.
        interrupt();
    }

    @Override
    public void toDie() {
        super.toDie();
        interrupt();
    }


    public byte[] composePacketBufferEach(String method,
                                          RegisteredRecord rec, String szBranch) throws Exception {
        // Call-ID, tag and sending interface are filled only on a record's first keepalive and
        // then kept on the record, so later keepalives to it reuse the same dialog identifiers.
        if (rec.callid == null) {
            rec.szIFawake = listener.util.getLocalInterface(rec.apMapped.getInetAddr(), listener).toString();
            StringBuilder buff = new StringBuilder();
            buff.append(listener.tagListener).append('-').append(Integer.toHexString(rec.urlOriginal.hashCode()));
            rec.callid = buff.toString();
            rec.tag = Integer.toHexString(rec.callid.hashCode()) + listener.tagListener;
        }
        return composePacketBufferEachSub(method, // OPTIONS
                rec.apMapped, // sender
                rec.urlOriginal, // registered URL
                szBranch, // branch
                rec.callid, // call-id
                rec.tag, // from tag
                rec.szIFawake, // sender IP
                rec.cntSeq // cseq
        );
    }

    public byte[] composePacketBufferEach(String method,
                                          AddrPort apSender, String urlReg,
                                          String szBranch, long seq) throws Exception {
        // The hex in the Call-ID is taken from the raw hash, before idx is made non-negative, so a
        // negative hash shows as its two's-complement hex.
        int idx = urlReg.hashCode();
        StringBuilder buff = new StringBuilder();
        buff.append(listener.tagListener).append('-').append(Integer.toHexString(idx));
        String callid = buff.toString();
        String localtag = Integer.toHexString(callid.hashCode()) + listener.tagListener;
        String hostFrom = listener.util.getLocalInterface(apSender.getInetAddr(), listener).toString();
        if (idx < 0) idx *= -1;
        // Offsets the shared counter by the URL's hash so destinations get different CSeq numbers;
        // for example a hash of -20 gives idx 20, and seq 5 then yields CSeq 25. The result lies
        // in 0..99998.
        long pnum = (seq + idx) % MAX_SEQ;

        return composePacketBufferEachSub(method, // OPTIONS
                apSender, // sender
                urlReg, // registered URL
                szBranch, // branch
                callid, // call-id
                localtag, // from tag
                hostFrom, // sender IP
                pnum // cseq
        );
    }


    public byte[] composePacketBufferEachSub(String method,
                                             AddrPort apSender, String urlReg,
                                             String szBranch, String callid, String localtag,
                                             String hostFrom, long pnum) throws Exception {

        // Only a capacity estimate for the builder, which still grows if the estimate is short.
        int vtSize = method.length() * 2 + urlReg.length() * 2 + hostFrom.length()
                * 2 + szBranch.length() + localtag.length()
                + callid.length() + StrUtil.stringSizeOfLong(pnum) + 132;
        StringBuilder buff = new StringBuilder(vtSize);
        // The request-URI and To header carry the registered URL, while Via and From carry the
        // local interface and listener port.
        buff.append(method).append(' ').append(urlReg) // request line
                .append(" SIP/2.0\r\n").append("Via: SIP/2.0/UDP ").append(hostFrom) // Via header
                .append(':').append(portListen).append(";branch=z9hG4bK").append(szBranch)
                .append("\r\n").append("CSeq: ").append(pnum).append(' ') // CSeq header
                .append(method)
                .append("\r\n").append("From: <sip:").append(hostFrom).append(">;tag=") // From header
                .append(localtag).append("\r\n").append("To: <") // To header
                .append(urlReg).append(">\r\n").append("Call-ID: ") // Call-ID header
                .append(callid).append("\r\n").append("Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
        // Encodes with the platform default charset.
        return buff.toString().getBytes();
    }

    public byte[] composePacketBufferCommon(String method) throws Exception {
        // One packet goes to every destination, so its request-URI, From and To all name a local
        // interface address rather than any registered URL.
        String hostFrom = AddressCommon.iftable.getAnyway().addr.getHostAddress();
        String localTag = StrID.uniqTag() + listener.tagListener;
        String szBranch = Long.toHexString(System.currentTimeMillis());
        // last bytes of the branch, used to pad the CSeq area when it is rewritten
        bufBranchCommon = new byte[4];
        // Copies the last four characters of the time-based branch, whose hex form is longer than
        // four characters. updateCommonPacket writes them back into the branch tail after shifting
        // the header left.
        szBranch.getBytes(szBranch.length() - bufBranchCommon.length, szBranch.length(), bufBranchCommon, 0);
        StringBuilder buff = new StringBuilder();
        buff.append(listener.tagListener).append('-').append(StrID.uniqID());
        String callid = buff.toString();

        int vtSize = hostFrom.length() * 4 + method.length() * 2 + szBranch.length() + localTag.length()
                + callid.length() + 138;
        StringBuilder sbPacket = new StringBuilder(vtSize);
        sbPacket.append(method) // KeepAlive method
                .append(" sip:").append(hostFrom).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/UDP ").append(hostFrom).append(':') // Via header
                .append(portListen).append(";branch=z9hG4bK").append(szBranch)
                .append("\r\n")
                .append("CSeq: ").append('1').append(' '); // CSeq header
        // position of the space right after the CSeq number
        idxCseq = sbPacket.length() - 1;
        // Max-Forwards is 1 here, against 70 in per-destination packets.
        sbPacket.append(method)
                .append("\r\n")
                .append("From: <sip:").append(hostFrom).append(">;tag=") // From header
                .append(localTag).append("\r\n")
                .append("To: <sip:") // To header
                .append(hostFrom).append(">\r\n")
                .append("Call-ID: ") // Call-ID header
                .append(callid).append("\r\n")
                .append("Max-Forwards: 1\r\nContent-Length: 0\r\n\r\n");

        return sbPacket.toString().getBytes();
    }


    public void prepareCommonPacket(String methodKeepAlive,
                                    boolean bFlagCommonPacket) throws Exception {
        // With no method a 4-byte zero datagram is sent instead. bufPacketCommon stays null, so
        // updateCommonPacket leaves it alone.
        if (methodKeepAlive == null || methodKeepAlive.length() == 0)
            packetCommon = new DatagramPacket(new byte[]{0, 0, 0, 0}, 4); // send empty UDP packet
        else if (bFlagCommonPacket) {
            bufPacketCommon = composePacketBufferCommon(methodKeepAlive);
            packetCommon = new DatagramPacket(bufPacketCommon, bufPacketCommon.length);
        }
    }

    /**
     * Keeps the packet length fixed by shifting the "\r\nCSeq: " text left so a longer number
     * fits, shortening the branch tail. For seq 123, len is 3: two saved branch bytes, eight
     * header bytes and three digits fill the 13 bytes ending just before the space after the
     * number.
     */
    public void updateCommonPacket(long seq) {
        if (bufPacketCommon != null && idxCseq > 0) {
            int len = StrUtil.stringSizeOfLong(seq);
            // The 13 bytes before idxCseq are four branch bytes, "\r\n", "CSeq: " and the single
            // initial digit.
            int idxSrc = idxCseq - 13;
            int i;
            // At most four bytes are copied, since len is at least 1, matching the size of
            // bufBranchCommon.
            for (i = 0; i < 5 - len; i++) bufPacketCommon[idxSrc + i] = bufBranchCommon[i];
            bufPacketCommon[idxSrc + i++] = 0x0d;   // \r
            bufPacketCommon[idxSrc + i++] = 0x0a;   // \n
            bufPacketCommon[idxSrc + i++] = 'C';    // C
            bufPacketCommon[idxSrc + i++] = 'S';    // S
            bufPacketCommon[idxSrc + i++] = 'e';    // e
            bufPacketCommon[idxSrc + i++] = 'q';    // q
            bufPacketCommon[idxSrc + i++] = ':';    // :
            bufPacketCommon[idxSrc + i++] = ' ';    // SP
            int idx = idxCseq;
            do {
                // Writes digits from the last one backwards, ending right before the space at
                // idxCseq.
                bufPacketCommon[--idx] = (byte) ('0' + seq % 10);
                seq /= 10;
            } while (seq > 0);
        }
    }

}
